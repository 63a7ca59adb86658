/*
 * Answers user and group lookups, realm resolution and paged name searches against one or more
 * LDAP directories through JNDI. initialize fills the property-to-attribute maps and resolves the
 * configured directories into the realm array, which every later call walks in order, so it must
 * run before any other public method. Each lookup opens its own pooled InitialLdapContext with
 * getContext, runs a filter through execSearch or execGetAttributesEx, turns hits into UserInfo or
 * GroupInfo, and closes the enumeration and context in a finally block. Paged searches sort on a
 * name attribute and hand back a continuation made of a ten-digit duplicate count followed by the
 * last attribute value.
 */
package com.fentanix.engine.security;

import com.fentanix.api.constants.PrincipalSearchAttribute;
import com.fentanix.api.constants.PrincipalSearchSortType;
import com.fentanix.api.engine.DirectoryInfo;
import com.fentanix.api.engine.DirectoryMigrationProvider;
import com.fentanix.api.engine.DirectoryServiceProvider;
import com.fentanix.api.engine.GroupInfo;
import com.fentanix.api.engine.PrincipalInfo;
import com.fentanix.api.engine.PrincipalInfoSet;
import com.fentanix.api.engine.RealmInfo;
import com.fentanix.api.engine.UserInfo;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.smm.PCH;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.util.Logger;
import com.fentanix.pch.Duration;
import com.fentanix.pch.Meter;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.naming.AuthenticationException;
import javax.naming.CompositeName;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.SizeLimitExceededException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapReferralException;
import javax.naming.ldap.SortControl;
import javax.naming.ldap.SortKey;

public class OIDProvider
    implements DirectoryServiceProvider, DirectoryMigrationProvider
{
    private static final Logger logger = Logger.getLogger(
        OIDProvider.class, SubSystem.Security);

    /**
     * Key under which each entry's own DN is stored in its Attributes. Name, DistinguishedName and
     * MemberOfGroups all map to it. It is also compared with a realm's unique-id attribute to
     * detect realms that use the DN itself as the id.
     */
    private static final String ATTR_DISTINGUISHED_NAME = "dn";

    /**
     * Id attribute name that gets its own byte conversion: getIdAttribute turns its value into
     * bytes with convertSidString, and getSearchableSid turns bytes back into a search value with
     * getSearchableSecurityId.
     */
    private static final String DEFAULT_ATTR_OBJECT_SID = "orclguid";

    /**
     * Group member attribute read first by convertToGroupInfo. getSearchAttributes always requests
     * it together with the plain member attribute whenever Groups or Users is asked for.
     */
    private static final String ATTR_UNIQUE_MEMBER = "uniqueMember";

    /**
     * Fallback member attribute, read only when the group entry has no uniqueMember values.
     */
    private static final String ATTR_MEMBER = "member";

    private static final String ATTR_EMAIL = "mail";
    
    private static final String ATTR_OBJECT_CLASS = "objectClass";

    /**
     * Width of the zero-padded duplicate count at the front of a continuation string.
     * getNumberString pads to it, and both searchPrincipals and getPrincipalList split the
     * continuation at it.
     */
    private static final int DUPLICATES_LENGTH = 10;

    
    /**
     * User property name to LDAP attribute name, filled in initialize. getAttributeName reads it
     * for every property other than Id, ShortName and DisplayName, and an unmapped property yields
     * null.
     */
    private final Map mUserPropertyToAttributeMap = new HashMap();

    /**
     * Group counterpart of the user map, read by getAttributeName when isGroup is true.
     */
    private final Map mGroupPropertyToAttributeMap = new HashMap();

    /**
     * Realms resolved in initialize. Every lookup visits them in array order, so that order
     * decides which realm's match is returned first and which realm wins getRealmByUniqueId.
     */
    private RealmInfo[] mRealmInfoArr;

    private String mSidFilter;

    /**
     * When true, getContext asks JNDI to follow referrals and to send the manage-referral control;
     * when false, neither property is set.
     */
    private boolean mSupportReferral = false;

    /**
     * Upper bound on the entries asked of the server in one paged round. _searchPrincipals caps
     * each request size at it, and searchPrincipals sizes the count limit from it.
     */
    private int defaultLdapPageSize = 1010;
    
    
    /**
     * Wraps any throwable other than EngineRuntimeException as E_UNEXPECTED_EXCEPTION, so callers
     * see only engine exceptions; the trace blocks before and after run only when summary tracing
     * is on.
     */
    public void initialize(DirectoryInfo[] dirInfos)
    {
        try
        {
            if( logger.isSummaryTraceEnabled() )
            {
                StringBuffer buf = new StringBuffer(512);
                buf.append("OIDProvider: DirectortyConfiguration array: ");
                buf.append("(size="+ dirInfos.length).append(")");
                for( int i = 0; i < dirInfos.length; i++ )
                {
                    DirectoryInfo di = dirInfos[i];
                    String cred = di.getCredential();
                    // Only whether the credential is null is written to the trace; the credential
                    // text itself is never logged.
                    String password = ((null == cred)? "<Empty>" : "<...>");
                    buf.append("\n\t ----- ");
                    buf.append("\n\t ProviderClass: " +di.getProvider().getClass().getName());
                    buf.append("\n\t Host: " +di.getHost());
                    buf.append("\n\t Port: " +di.getPort());
                    buf.append("\n\t Principal: " +di.getPrincipal());
                    buf.append("\n\t Credential: " +password);
                    buf.append("\n\t IsSSLEnable: " +di.isSSLEnabled());
                    buf.append("\n\t SSLSocketFactory: " +di.getSSLSocketFactory());
                    buf.append("\n\t UserBaseDN: " +di.getUserBaseDN());
                    buf.append("\n\t UserSearchFilter: " +di.getUserSearchFilter());
                    buf.append("\n\t UserShortNameAttribute: " +di.getUserShortNameAttribute());
                    buf.append("\n\t UserDisplayNameAttribute: " +di.getUserDisplayNameAttribute());
                    buf.append("\n\t UserUniqueIdAttribute: " +di.getUserUniqueIDAttribute());
                    buf.append("\n\t GroupBaseDN: " +di.getGroupBaseDN());
                    buf.append("\n\t GroupSearchFilter: " +di.getGroupSearchFilter());
                    buf.append("\n\t GroupMembershipSearchFilter: " +di.getGroupMembershipFilter());
                    buf.append("\n\t GroupShortNameAttribute: " +di.getGroupShortNameAttribute());
                    buf.append("\n\t GroupDisplayNameAttribute: " +di.getGroupDisplayNameAttribute());
                    buf.append("\n\t GroupUniqueIdAttribute: " +di.getGroupUniqueIDAttribute());
                    buf.append("\n\t RestrictMembershipToConfiguredRealms: " +di.isRestrictMembershipToConfiguredRealms());
                }
                logger.traceSummary(buf.toString());   
            }
            // Name and MemberOfGroups map to the DN key as well, so a user's Name equals its DN,
            // and requesting MemberOfGroups adds the DN to the returned attributes.
            mUserPropertyToAttributeMap.put("Name",ATTR_DISTINGUISHED_NAME);
            mUserPropertyToAttributeMap.put("DistinguishedName",ATTR_DISTINGUISHED_NAME);
            mUserPropertyToAttributeMap.put("Email",ATTR_EMAIL);
            mUserPropertyToAttributeMap.put("MemberOfGroups",ATTR_DISTINGUISHED_NAME);

            mGroupPropertyToAttributeMap.put("Name",ATTR_DISTINGUISHED_NAME);
            mGroupPropertyToAttributeMap.put("DistinguishedName",ATTR_DISTINGUISHED_NAME);            
            mGroupPropertyToAttributeMap.put("MemberOfGroups",ATTR_DISTINGUISHED_NAME);
            // Groups and Users map to uniqueMember here, but getSearchAttributes handles these two
            // names itself and adds both member attributes.
            mGroupPropertyToAttributeMap.put("Groups", ATTR_UNIQUE_MEMBER);
            mGroupPropertyToAttributeMap.put("Users", ATTR_UNIQUE_MEMBER);

            mSidFilter = "(" + DEFAULT_ATTR_OBJECT_SID + "={0})";

            // Checks a candidate base DN against the directory's top-level entries. It returns the
            // part after the last comma when that text equals one of the normalized names listed
            // under the root, and null otherwise.
            ProviderUtil.RealmDNValidator rootDSEValidator = new ProviderUtil.RealmDNValidator()
            {
                public String validate(DirectoryInfo dirInfo, String baseDN)
                        throws NamingException
                {
                    InitialLdapContext context = null;
                    ArrayList rootObjList = new ArrayList();
                    NamingEnumeration entries = null;
                    String minNC = null;

                    try
                    {
                        // The binary-attribute list given to the context includes the default id
                        // attribute, so its values come back as byte arrays if it is configured as
                        // a user or group id.
                        context = getContext(dirInfo.getHost(), dirInfo.getPort(),
                                dirInfo.getPrincipal(), dirInfo.getCredential(), dirInfo.isSSLEnabled(),
                                ProviderUtil.getBinaryAttributesNames(
                                    dirInfo.getUserUniqueIDAttribute(),
                                    dirInfo.getGroupUniqueIDAttribute(), DEFAULT_ATTR_OBJECT_SID
                                ));

                        String[] returningAtt = new String[]{DEFAULT_ATTR_OBJECT_SID};
                        SearchControls controls = new SearchControls();
                        // A one-level search under the empty name returns only the immediate
                        // children of the directory root, which are the naming contexts this check
                        // compares against.
                        controls.setSearchScope(SearchControls.ONELEVEL_SCOPE);
                        controls.setReturningAttributes(returningAtt);

                        entries = context.search("",
                            "(|(objectClass=country)(objectClass=domain)(objectClass=organization))", controls);

                        // Each child's full name is normalized before it is stored, so the later
                        // contains check compares against normalized forms.
                        while( entries != null && entries.hasMore() ) 
                        {
                            SearchResult res = (SearchResult)entries.next();
                            rootObjList.add(ProviderUtil.normalizeDN(res.getNameInNamespace()));
                        }
                    }
                    finally
                    {
                        // Errors from closing are dropped so that an exception thrown by the
                        // search itself reaches the caller in place of one raised while closing.
                        try
                        {
                            closeResources(entries, context);
                        }
                        catch (NamingException ne)
                        {
                            //do nothing...preserve error in catch block
                        }
                    }

                    // Takes the last RDN of the base DN. For example, "ou=people,o=acme" gives
                    // "o=acme". With no comma, lastIndexOf returns -1 and the whole base DN is
                    // used. contains compares with equals, so the match is exact.
                    String suffixDN = baseDN.substring(baseDN.lastIndexOf(",") + 1);
                    if( rootObjList.contains(suffixDN) ) minNC = suffixDN;
                    return minNC;
                }
            };

            mRealmInfoArr = ProviderUtil.resolveRealmInfos(dirInfos, rootDSEValidator, false);
              
            if( logger.isSummaryTraceEnabled() )
            {
                StringBuffer buf = new StringBuffer(512);
                buf.append("OIDProvider: resolved RealmInfo array: ");
                buf.append("(size="+ mRealmInfoArr.length).append(")");
                for( int i = 0; i < mRealmInfoArr.length; i++ )
                {
                    RealmInfo ri = mRealmInfoArr[i];
                    String cred = ri.getCredential();
                    String password = ((null == cred)? "<Empty>" : "<...>");
                    buf.append("\n\t ----- ");
                    buf.append("\n\t ProviderClass: " +ri.getProvider().getClass().getName());
                    buf.append("\n\t Host: " +ri.getHost());
                    buf.append("\n\t Port: " +ri.getPort());
                    buf.append("\n\t Principal: " +ri.getPrincipal());
                    buf.append("\n\t Credential: " +password);
                    buf.append("\n\t IsSSLEnable: " +ri.isSSLEnabled());
                    buf.append("\n\t SSLSocketFactory: " +ri.getSSLSocketFactory());
                    buf.append("\n\t UserBaseDN: " +ri.getUserBaseDN());
                    buf.append("\n\t UserSearchFilter: " +ri.getUserSearchFilter());
                    buf.append("\n\t UserShortNameAttribute: " +ri.getUserShortNameAttribute());
                    buf.append("\n\t UserDisplayNameAttribute: " +ri.getUserDisplayNameAttribute());
                    buf.append("\n\t UserUniqueIdAttribute: " +ri.getUserUniqueIDAttribute());
                    buf.append("\n\t GroupBaseDN: " +ri.getGroupBaseDN());
                    buf.append("\n\t GroupSearchFilter: " +ri.getGroupSearchFilter());
                    buf.append("\n\t GroupMembershipSearchFilter: " +ri.getGroupMembershipFilter());
                    buf.append("\n\t GroupShortNameAttribute: " +ri.getGroupShortNameAttribute());
                    buf.append("\n\t GroupDisplayNameAttribute: " +ri.getGroupDisplayNameAttribute());
                    buf.append("\n\t GroupUniqueIdAttribute: " +ri.getGroupUniqueIDAttribute());
                    buf.append("\n\t RestrictMembershipToConfiguredRealms: " +ri.isRestrictMembershipToConfiguredRealms());
                }
                logger.traceSummary(buf.toString());   
            }
        }
        catch( EngineRuntimeException e )
        {
            // Engine exceptions pass through unwrapped so their codes and context survive.
            throw e;
        }
        catch( Throwable t )
        {
            throw new EngineRuntimeException( t, ExceptionCode.E_UNEXPECTED_EXCEPTION,
                null );
        }
    }

    
    /**
     * Returns the provider's own array, which is null until initialize has run.
     */
    public RealmInfo[] getRealmInfos()
    {
        return mRealmInfoArr;
    }

    
    /**
     * For each realm in order, tests the id first as a user id and then as a group id. The first
     * realm where either search finds an entry supplies the name, and null means no realm holds
     * it. Each test may open its own connection, so a miss costs two searches per realm.
     */
    public String getRealmByUniqueId(byte[] principalSid)
        throws NamingException
    {
        for( int i = 0; i < mRealmInfoArr.length; i++ )
        {
            RealmInfo realmInfo = mRealmInfoArr[i];

            if (isSidInThisRealm(realmInfo, principalSid, false))
            {
                return realmInfo.getRealmName();
            }
            
            if (isSidInThisRealm(realmInfo, principalSid, true))
            {
                return realmInfo.getRealmName();
            }            
        }

        return null;
    }


    public UserInfo getUserByDN( String userDN, String[] requestedProperties )
        throws NamingException
    {
        // The realm is the configured realm whose name is the longest suffix of the DN, and no
        // match is not an error here. A DN outside every realm returns null without contacting any
        // server.
        RealmInfo realmInfo = getRealmInfoByPrincipalDN(userDN, false);
        if (realmInfo==null)
            return null;

        PrincipalInfo pi = getPrincipalByDN( realmInfo, userDN, requestedProperties, false);
        return (UserInfo)pi;
    }


    /**
     * A UPN is matched exactly like a short name, through the realm's user search filter.
     */
    public UserInfo getUserByUPN( String upn, String[] requestedProperties )
        throws NamingException
    {
        return getUserByShortName( upn, requestedProperties );
    }

    
    public UserInfo getUserByShortName(  String userShortName,  String[] requestedProperties  )
            throws NamingException
    {
        // Queries realms in order and keeps the first user found. A second matching realm ends the
        // loop with an error log.
        PrincipalInfo pi = getPrincipalByShortName( userShortName, requestedProperties, false );
        return (UserInfo)pi;
    }


    public UserInfo[] getUsersByShortName(  String userShortName,  String[] requestedProperties  )
            throws NamingException
    {
        // Gathers matches from every realm in realm order; the result is empty, not null, when
        // nothing matches.
        List plist = getPrincipalsByShortName( userShortName, requestedProperties, false );
        return (UserInfo[])plist.toArray(new UserInfo[plist.size()]);
    }
    

    public UserInfo getUserByUniqueId(  byte[] uid,  String[] requestedProperties  )
            throws NamingException
    {
        // Returns the first realm's match; unlike the short-name lookup, later realms are not
        // checked for a second match.
        PrincipalInfo pi = getPrincipalBySid( uid, requestedProperties, false);
        return (UserInfo)pi;
    }


    public GroupInfo getGroupByDN( String groupDN, String[] requestedProperties )
        throws NamingException
    {
        // Same realm selection as getUserByDN. convertToGroupInfo calls this for each group member
        // to decide whether that member is a group.
        RealmInfo realmInfo = getRealmInfoByPrincipalDN(groupDN, false);
        if (realmInfo==null)
            return null;

        PrincipalInfo pi = getPrincipalByDN( realmInfo, groupDN, requestedProperties, true);
        return (GroupInfo)pi;
    }

    
    public GroupInfo getGroupByUPN(  String groupUPN,  String[] requestedProperties  )
            throws NamingException
    {
        // Group UPNs are matched as group short names, as for users.
        return getGroupByShortName( groupUPN, requestedProperties );
    }

    
    public GroupInfo getGroupByShortName(  String groupShortName,  String[] requestedProperties  )
            throws NamingException
    {
        PrincipalInfo pi = getPrincipalByShortName( groupShortName, requestedProperties, true);
        return (GroupInfo)pi;
    }

    
    public GroupInfo[] getGroupsByShortName(  String groupShortName,  String[] requestedProperties  )
            throws NamingException
    {
        List plist = getPrincipalsByShortName( groupShortName, requestedProperties, true );
        return (GroupInfo[])plist.toArray(new GroupInfo[plist.size()]);
    }

    
    public GroupInfo getGroupByUniqueId(  byte[] uid,  String[] requestedProperties  )
            throws NamingException
    {
        PrincipalInfo pi = getPrincipalBySid( uid, requestedProperties, true );
        return (GroupInfo)pi;
    }

    
    /**
     * realmDN must fall under a configured realm, otherwise getRealmInfoByPrincipalDN throws
     * E_OBJECT_NOT_FOUND. Pass null continueFrom for the first page and the returned continuation
     * for the next page.
     */
    public PrincipalInfoSet searchUsers( String realmDN, String searchPattern,
            PrincipalSearchAttribute searchProperty, PrincipalSearchSortType sort, int pageSize,
            String[] requestedProperties, String continueFrom )
            throws NamingException
    {
        return _searchPrincipals( realmDN, searchProperty, sort, searchPattern,
            requestedProperties, pageSize, continueFrom, false );
    }


    public PrincipalInfoSet searchGroups( String realmDN, String searchPattern,
            PrincipalSearchAttribute searchProperty, PrincipalSearchSortType sort, int pageSize,
            String[] requestedProperties, String continueFrom )
            throws NamingException
    {
        return _searchPrincipals( realmDN, searchProperty, sort, searchPattern,
            requestedProperties, pageSize, continueFrom, true );
    }


    /**
     * Reads one entry by DN and converts it. It returns null when the DN is outside the realm's
     * base for the requested kind, when the entry fails the realm filter, or when the server
     * reports the name missing. Other naming errors propagate to the caller.
     */
    private PrincipalInfo getPrincipalByDN( RealmInfo realmInfo, String principalDN, 
        String[] requestedProperties, boolean isGroup) throws NamingException
    {
        String baseDN;
        String baseFilter;

        if( isGroup )
        {
           baseDN = realmInfo.getGroupBaseDN();
           baseFilter = realmInfo.getGroupSearchFilter();
        }
        else
        {
           baseDN = realmInfo.getUserBaseDN();
           baseFilter = realmInfo.getUserSearchFilter();
        }

        // The base DN must be a suffix of the principal DN.
        String normBaseDN = ProviderUtil.normalizeDN(baseDN);
        String normPrincipalDN = ProviderUtil.normalizeDN(principalDN);
        // Only entries under the configured user or group base are read. With base
        // "ou=people,o=acme", "cn=bob,ou=people,o=acme" passes, while "cn=bob,ou=staff,o=acme"
        // returns null with no server call.
        if (normPrincipalDN.endsWith(normBaseDN) == false)
            return null;

        // Renames the {0} term to objectClass and fills in "*", turning it into a presence test.
        // For example, "(&(objectClass=person)(uid={0}))" becomes
        // "(&(objectClass=person)(objectClass=*))". The object-scope read then succeeds only when
        // the entry satisfies the rest of the realm filter, which is how users and groups are told
        // apart.
        baseFilter = updateFilter(baseFilter, ATTR_OBJECT_CLASS);
        String filter = MessageFormat.format( baseFilter, new Object[] { "*" } );

        String[] searchAttributes = getSearchAttributes(realmInfo, requestedProperties, null, isGroup);

        InitialLdapContext context = null;
        try
        {
            context = getContext( realmInfo.getHost(), realmInfo.getPort(),
                realmInfo.getPrincipal(), realmInfo.getCredential(),
                realmInfo.isSSLEnabled(),
                ProviderUtil.getBinaryAttributesNames(realmInfo.getUserUniqueIDAttribute(), realmInfo.getGroupUniqueIDAttribute(), null) ) ;

            Attributes entry = execGetAttributesEx( context, principalDN, filter, searchAttributes, 
            		realmInfo.getHost(), realmInfo.getPort());
            if (entry == null)
                return null;
            
            // The result type follows isGroup and not the entry's object classes; the realm filter
            // has already screened the entry.
            if( isGroup )
            {
                return convertToGroupInfo( context, realmInfo, requestedProperties, entry );
            }
            else
            {
                return convertToUserInfo( context, realmInfo, requestedProperties, entry );
            }
        }
        catch( NameNotFoundException ex )
        {
            // A missing entry counts as not found: the exception is traced and the method falls
            // through to return null. The context is still closed by the finally block.
            if( logger.isModerateTraceEnabled() )
            {
                StringBuffer buf = new StringBuffer();
                buf.append( "Cannot find principal '" );
                buf.append( principalDN );
                buf.append( "'\n" );
                buf.append( ex.toString() );
                logger.traceModerate( buf.toString() );
            }
        }
        finally
        {
            closeResources( null, context );
        }   
        return null;
    }


    private PrincipalInfo getPrincipalByShortName( String shortName,
        String[] requestedProperties, boolean isGroup ) throws NamingException
    {
        // Holds the first realm's match. When a second realm also matches, the method logs
        // SECURITY_TOO_MANY_MATCHES, returns the first match and skips any remaining realms.
        PrincipalInfo firstFound = null;
        for( int i = 0; i < mRealmInfoArr.length; i++ )
        {
            PrincipalInfo pi = getPrincipal( mRealmInfoArr[i], shortName,
                requestedProperties, isGroup, PrincipalNameFormat.ShortName);
            if( pi != null )
            {
                if( firstFound != null )
                {
                    if( logger.isErrorEnabled() )
                    {
                        String principal = ( isGroup ? "Group" : "User" );
                        // The logged criteria name the attribute of the realm that produced the
                        // second match.
                        String attrName = ( isGroup ? mRealmInfoArr[i]
                            .getGroupShortNameAttribute() : mRealmInfoArr[i]
                            .getUserShortNameAttribute() );
                        String criteria = "Attribute= " + attrName + ", Value= "
                            + shortName;
                        logger.error( "",
                            new EngineRuntimeException(
                                ExceptionCode.SECURITY_TOO_MANY_MATCHES,
                                new Object[] { principal, criteria } ) );
                    }
                    return firstFound;
                }
                firstFound = pi;
            } //if pi
        } //for
        return firstFound;
    }
  

    private List getPrincipalsByShortName( String shortName,  String[] requestedProperties, boolean isGroup )
        throws NamingException
    {
        // Matches from every realm are appended in realm order; a DN found in two realms appears
        // twice.
        List list = new ArrayList();
        for( int i = 0; i < mRealmInfoArr.length; i++ )
        {
            List ps = getPrincipalsByShortNameEx( mRealmInfoArr[i], shortName,
                requestedProperties, isGroup );

            if (ps != null && ps.size() != 0)
                list.addAll(ps);                
        }
        return list;
    }

    
    private PrincipalInfo getPrincipalBySid( byte[] sid,
        String[] requestedProperties, boolean isGroup )
        throws NamingException
    {
        // Realms are tried in order and the first non-null result is returned without searching
        // the rest.
        for( int i = 0; i < mRealmInfoArr.length; i++ )
        {
            RealmInfo realmInfo = mRealmInfoArr[i];
            PrincipalInfo pi = getPrincipal( realmInfo, sid, requestedProperties,
                isGroup, PrincipalNameFormat.SID );
            if( pi != null )
            {
                return pi;
            }
        }
        return null;
    }


    private PrincipalInfo getPrincipalByUPN( String upn,
        String[] requestedProperties, boolean isGroup ) throws NamingException
    {
        // Same first-wins rule as the short-name lookup: a second matching realm is logged as too
        // many matches and the first result is returned.
        PrincipalInfo firstFound = null;
        for( int i = 0; i < mRealmInfoArr.length; i++ )
        {
            PrincipalInfo pi = getPrincipal( mRealmInfoArr[i], upn,
                requestedProperties, isGroup, PrincipalNameFormat.UPN );
            if( pi != null )
            {
                if( firstFound != null )
                {
                    if( logger.isErrorEnabled() )
                    {
                        String principal = ( isGroup ? "Group" : "User" );
                        String criteria = "Attribute= UPN, Value= " + upn;
                        logger.error( "",
                            new EngineRuntimeException(
                                ExceptionCode.SECURITY_TOO_MANY_MATCHES,
                                new Object[] { principal, criteria } ) );
                    }
                    return firstFound;
                }
                firstFound = pi;
            }
        }
        return firstFound;
    }


    /**
     * Builds a filter for one realm from the name format and returns the first hit converted, or
     * null when nothing matches. The SID format can skip the search entirely when the realm uses
     * the DN as the id, in which case the id bytes are turned back into a DN and read directly.
     */
    private PrincipalInfo getPrincipal( RealmInfo realmInfo, Object principal,
        String[] requestedProperties, boolean isGroup, PrincipalNameFormat nameFormat )
        throws NamingException
    {
        String baseDN;
        String baseFilter;

        if( isGroup == true)
        {
           baseDN = realmInfo.getGroupBaseDN();
           baseFilter = realmInfo.getGroupSearchFilter();
        }
        else
        {
           baseDN = realmInfo.getUserBaseDN();
           baseFilter = realmInfo.getUserSearchFilter();
        }

        // retrieve the filter based on name format
        String filter = null;
        if( nameFormat == PrincipalNameFormat.ShortName )
        {
            // Short names are escaped before being put into the realm filter, so a name such as
            // "a*b" is matched literally as "a\2Ab" rather than as a wildcard.
            Object[] searchArgs =
            { escapeForSearch((String)principal) };
            filter = MessageFormat.format( baseFilter, searchArgs );
        }
        else if( nameFormat == PrincipalNameFormat.SID )
        {
            // For realms whose id attribute is "dn", the id bytes encode the DN, so
            // getSearchableSid recovers that DN and getPrincipalByDN reads it.
            if (isSidAttributeDN(realmInfo, isGroup))
            {
                String principalDN = getSearchableSid(realmInfo, isGroup, (byte[])principal);
                return getPrincipalByDN ( realmInfo, principalDN, requestedProperties, isGroup);
            }
            else
            {
                String attrname = isGroup? realmInfo.getGroupUniqueIDAttribute(  ) :
                                    realmInfo.getUserUniqueIDAttribute(  ) ;
                // The {0} term is renamed to the id attribute. For example,
                // "(&(objectClass=person)(cn={0}))" with id attribute "guid" becomes
                // "(&(objectClass=person)(guid={0}))". {0} is then filled with the searchable form
                // of the id bytes, which is not escaped.
                baseFilter = updateFilter(baseFilter, attrname);
                Object[] searchArgs = {getSearchableSid(realmInfo,isGroup,(byte[])principal)};
                filter = MessageFormat.format(baseFilter,searchArgs);
            }
        }
        else if( nameFormat == PrincipalNameFormat.DN )
        {
            // DN lookups rename the {0} term to the DN key and match the escaped DN text against
            // it.
            baseFilter = updateFilter(baseFilter, ATTR_DISTINGUISHED_NAME);
            Object[] searchArgs =
           { escapeForSearch( (String)principal ) };
            filter = MessageFormat.format( baseFilter, searchArgs );  
        }
        else if( nameFormat == PrincipalNameFormat.UPN )
        {
            // The UPN attribute comes from a system property read on every call. A missing or
            // blank value falls back to the mail attribute, and surrounding spaces are trimmed
            // before use.
            String upnAttrName = System.getProperty("com.fentanix.engine.security.UPNAttribute");
            if (upnAttrName == null || upnAttrName.trim().length() == 0)
            {
                upnAttrName = ATTR_EMAIL;
            }
            baseFilter = updateFilter(baseFilter, upnAttrName.trim());
            Object[] searchArgs =
            { escapeForSearch( (String)principal ) };
            filter = MessageFormat.format( baseFilter, searchArgs );
        }        
        else
            throw new RuntimeException( "Unsupported PrincipalNameFormat type" );

        String[] searchAttributes = getSearchAttributes(realmInfo, requestedProperties, null, isGroup);

        SearchControls controls = ProviderUtil.createSearchControlsEx(searchAttributes);

        InitialLdapContext context = null;
        NamingEnumeration entries = null;

        try
        {
            context = getContext( realmInfo.getHost(), realmInfo.getPort(),
                realmInfo.getPrincipal(), realmInfo.getCredential(),
                realmInfo.isSSLEnabled(),
                ProviderUtil.getBinaryAttributesNames(realmInfo.getUserUniqueIDAttribute(), realmInfo.getGroupUniqueIDAttribute(), null) ) ;
            
            entries = execSearch( context, baseDN, filter, controls, 
            		realmInfo.getHost(), realmInfo.getPort() );
            // No hits, or a null enumeration, means not found; the finally block still closes both
            // resources.
            if( entries == null || !entries.hasMore(  ))
                return null;

            SearchResult sr = (SearchResult)entries.next(  );

            // The DN is added to the attributes only if the server did not return it, so the
            // conversion can read DistinguishedName and Name.
            Attributes entry = getEntryWithDN( sr );

            // A second hit is only logged; the first entry in server order is still returned, and
            // the check runs only when error logging is on.
            if( entries.hasMore(  ) && logger.isErrorEnabled() )
            {
                String principalType = isGroup ? "Group"
                                               : "User";
                String criteria = "filter= " + filter;
                logger.error( "",
                    new EngineRuntimeException(
                        ExceptionCode.SECURITY_TOO_MANY_MATCHES,
                        new Object[]
                        { principalType, criteria } ) );
            }

            if( isGroup )
            {
                return convertToGroupInfo( context, realmInfo, requestedProperties,
                    entry );
            }
            else
            {
                return convertToUserInfo( context, realmInfo, requestedProperties,
                    entry );
            }
        }
        finally
        {
            closeResources( entries, context );
        }
    }


    /**
     * Returns every hit in one realm, converted, in server order; it returns an empty list rather
     * than null when nothing matches.
     */
    private List getPrincipalsByShortNameEx( RealmInfo realmInfo, String shortName,
        String[] requestedProperties, boolean isGroup ) throws NamingException
    {
        List list = new ArrayList();

        String baseDN;
        String baseFilter;

        if( isGroup )
        {
           baseDN = realmInfo.getGroupBaseDN();
           baseFilter = realmInfo.getGroupSearchFilter();
        }
        else
        {
           baseDN = realmInfo.getUserBaseDN();
           baseFilter = realmInfo.getUserSearchFilter();
        }

        String filter = null;

        Object[] searchArgs =
        { escapeForSearch( shortName ) };
        filter = MessageFormat.format( baseFilter, searchArgs );

        String[] searchAttributes = getSearchAttributes(realmInfo, requestedProperties, null, isGroup);

        SearchControls controls = ProviderUtil.createSearchControlsEx(searchAttributes);

        InitialLdapContext context = null;
        NamingEnumeration entries = null;
        PrincipalInfo pi = null;

        try
        {
            context = getContext( realmInfo.getHost(), realmInfo.getPort(),
                realmInfo.getPrincipal(), realmInfo.getCredential(),
                realmInfo.isSSLEnabled(),
                ProviderUtil.getBinaryAttributesNames(realmInfo.getUserUniqueIDAttribute(), realmInfo.getGroupUniqueIDAttribute(), null) ) ;

            entries = execSearch( context, baseDN, filter, controls, 
            		realmInfo.getHost(), realmInfo.getPort());
            if( entries == null || !entries.hasMore(  ))
                return list;

            while (entries.hasMore())
            {
                SearchResult sr = (SearchResult)entries.next(  );
                String entryDN = sr.getNameInNamespace();
                Attributes entry = sr.getAttributes();
                // Unlike getEntryWithDN, this always replaces the DN key with the entry's full
                // name from the search result.
                entry.put(ATTR_DISTINGUISHED_NAME, entryDN);

                if( isGroup )
                {
                    pi = convertToGroupInfo( context, realmInfo, requestedProperties, entry );
                }
                else
                {
                    pi = convertToUserInfo( context, realmInfo, requestedProperties, entry );
                }
                list.add(pi);
            }
                return list;            
        }
        finally
        {
            closeResources( entries, context );
        }
    }

    /**
     * True when the unique-id attribute for the requested kind is "dn", compared
     * case-insensitively; the other kind's setting is ignored.
     */
    private boolean isSidAttributeDN(RealmInfo realmInfo, boolean isGroup)
    {
        boolean isSidDn = false;
        String uSid = realmInfo.getUserUniqueIDAttribute();
        String gSid = realmInfo.getGroupUniqueIDAttribute();
        if( isGroup && ( ATTR_DISTINGUISHED_NAME.equalsIgnoreCase(gSid) ||
             ATTR_DISTINGUISHED_NAME.equalsIgnoreCase(gSid) ) )
        {
            isSidDn = true;
        }

        if( !isGroup && ( ATTR_DISTINGUISHED_NAME.equalsIgnoreCase(uSid) ||
             ATTR_DISTINGUISHED_NAME.equalsIgnoreCase(uSid) ) )
        {
            isSidDn = true;
        }

        return isSidDn;
    }
    
    /**
     * Reports whether an entry with this id exists in the realm. In DN-id realms it reads the
     * decoded DN with no extra properties. Otherwise it searches under the realm name for the id
     * attribute and requests only the DN. Any exception while building the search value means "not
     * in this realm" rather than an error.
     */
    private boolean isSidInThisRealm(RealmInfo realmInfo, byte[] sid, boolean isGroup)
        throws NamingException
    {
        if (isSidAttributeDN(realmInfo, isGroup))
        {
            String principalDN = getSearchableSid(realmInfo, isGroup, sid);
            String[] searchArgs=new String[0];
            PrincipalInfo prin = getPrincipalByDN( realmInfo, principalDN, searchArgs, isGroup);
            if( prin != null )
            {
                return true;
            }
            else
                return false;
        }

        // The search starts at the realm name rather than at the user or group base DN, so the
        // realm filter and base DN play no part here.
        String baseDN = realmInfo.getRealmName();

        String filter = null;
        if (isGroup == false)
        {
            // A bare equality filter on the id attribute; the realm's object-class filter is not
            // added.
            String mSidFilter = "(" + realmInfo.getUserUniqueIDAttribute() + "={0})";    
            try
            {
                Object[] searchArgs = { getSearchableSid(realmInfo, false, sid) };
                filter = MessageFormat.format( mSidFilter, searchArgs );
            }
            catch(Exception e)
            {
                return false;
            }
        }
        else
        {
            String groupFilter = "(" + realmInfo.getGroupUniqueIDAttribute() + "={0})";
            try
            {
                Object[] gsearchArgs = { getSearchableSid(realmInfo, true, sid) };
                filter = MessageFormat.format( groupFilter, gsearchArgs );
            }
            catch(Exception e)
            {
                return false;
            }
        }

        String[] searchAttributes = new String[] { ATTR_DISTINGUISHED_NAME };

        SearchControls controls = ProviderUtil.createSearchControlsEx(searchAttributes);

        InitialLdapContext context = null;
        NamingEnumeration entries = null;

        try
        {
            context = getContext( realmInfo.getHost(), realmInfo.getPort(),
                realmInfo.getPrincipal(), realmInfo.getCredential(),
                realmInfo.isSSLEnabled(),
                ProviderUtil.getBinaryAttributesNames(realmInfo.getUserUniqueIDAttribute(), realmInfo.getGroupUniqueIDAttribute(), null) ) ;

            entries = execSearch( context, baseDN, filter, controls,
                realmInfo.getHost(), realmInfo.getPort());
            // Only the presence of a first hit matters; no entry is converted.
            if( !entries.hasMore(  ) )
                return false;            
            return true;        
        }
        finally
        {
            closeResources( entries, context );
        }
    }

    /**
     * Fills one caller page of pageSize principals from as many server rounds as needed. Each
     * round asks for the remainder, capped at defaultLdapPageSize, and resumes from the previous
     * round's continuation. For example, with pageSize 2500 and full rounds, the requests are
     * 1010, 1010 and 480. The loop stops early when a round returns no continuation.
     */
    private PrincipalInfoSet _searchPrincipals( String realmDN, PrincipalSearchAttribute searchProperty,
            PrincipalSearchSortType sort, String searchPattern,
            String[] requestedProperties, int pageSize, String continueFrom, boolean isGroup )
            throws NamingException
    {
        PrincipalInfoSet newPrins = new PrincipalInfoSet();

        List list = new ArrayList();
        PrincipalInfoSet prins = null;
        int totalNumberOfRecordGot = 0;
        int requestSize = 0;
        do
        {
            // From the second round on, the incoming continuation is replaced by the one the
            // previous round returned.
            if( prins != null )
                continueFrom = prins.getContinueFrom();
            // With pageSize 0 a single round asks for zero entries; getPrincipalList then reads
            // only the first entry to build a continuation and returns an empty page.
            requestSize = pageSize - totalNumberOfRecordGot;
            if( requestSize > defaultLdapPageSize )
                requestSize = defaultLdapPageSize;
            prins = searchPrincipals( realmDN, searchProperty, sort,
                searchPattern, requestedProperties, requestSize, continueFrom,
                isGroup );
            // Collect the principals of this page
            list.addAll( Arrays.asList( prins.getPrincipalInfos(  ) ) );
            totalNumberOfRecordGot = list.size(  );
        }
        while( ( totalNumberOfRecordGot < pageSize )
            && ( prins.getContinueFrom(  ) != null ) );

        // Set group, continueFrom and PrincipalInfos
        newPrins.setGroup( isGroup );
        // The caller receives the last round's continuation, which is null once the results are
        // exhausted.
        newPrins.setContinueFrom( prins.getContinueFrom(  ) );
        newPrins.setPrincipalInfos( (PrincipalInfo[])list.toArray(
            new PrincipalInfo[list.size(  )] ) );

        return newPrins;
    }

    /**
     * Runs one sorted, bounded search in the realm that contains realmDN and delegates page
     * cutting to getPrincipalList. The continuation moves the filter's lower bound (upper bound
     * for descending) to the last value seen, and its count says how many entries sharing that
     * value to skip.
     */
    private PrincipalInfoSet searchPrincipals( String realmDN, PrincipalSearchAttribute searchProperty,
                    PrincipalSearchSortType sort, String searchPattern, String[] requestedProperties,
                    int requestSize, String continueFrom, boolean isGroup) throws NamingException
    {
        // forceMatch is true, so a realmDN outside every configured realm throws instead of
        // returning null.
        RealmInfo realmInfo = getRealmInfoByPrincipalDN( realmDN, true );

        String baseDN;
        String baseFilter;

        if( isGroup == true )
        {
            baseDN = realmInfo.getGroupBaseDN();
            baseFilter = realmInfo.getGroupSearchFilter();
        }
        else
        {
            baseDN = realmInfo.getUserBaseDN();
            baseFilter = realmInfo.getUserSearchFilter();
        }

        // Retrieve the proper shortname or display name search attribute
        String searchAttribute = ProviderUtil.getShortNameAttribute( realmInfo, isGroup );
        if( PrincipalSearchAttribute.DISPLAY_NAME == searchProperty )
        {
            searchAttribute = ProviderUtil.getDisplayNameAttribute( realmInfo, isGroup );
            baseFilter = updateFilter(baseFilter, searchAttribute);
        }

        // Proceed with the search
        String filter;
        // Existing "\5C" sequences are doubled and parentheses are escaped, but "*" stays a
        // wildcard. For example, "sm(i)th*" becomes "sm\28i\29th*", and the whole pattern then
        // fills {0}.
        searchPattern = escapeParentheses(addBackslash(searchPattern));
        Object[] searchArgs =
        { searchPattern };
        filter = MessageFormat.format( baseFilter, searchArgs );

        String[] searchAttributes = getSearchAttributes(
            realmInfo, requestedProperties, searchAttribute, isGroup);

        SearchControls searchCtrls = new SearchControls();
        searchCtrls.setSearchScope( SearchControls.SUBTREE_SCOPE );
        searchCtrls.setReturningAttributes( searchAttributes );

        InitialLdapContext context = null;
        NamingEnumeration entries = null;
        String finalFilter = null;

        try
        {
            context = getContext( realmInfo.getHost(), realmInfo.getPort(),
                realmInfo.getPrincipal(), realmInfo.getCredential(),
                realmInfo.isSSLEnabled(),
                ProviderUtil.getBinaryAttributesNames(realmInfo.getUserUniqueIDAttribute(), realmInfo.getGroupUniqueIDAttribute(), null) ) ;

            try
            {
                boolean isAscendingSort = true;
                if( sort == PrincipalSearchSortType.DESCENDING )
                {
                    isAscendingSort = false;
                }

                // Create a critical sort control based on searchAttribute
                Control sortCtrl = new SortControl( new SortKey[] { new SortKey( searchAttribute, isAscendingSort, null ) },
                    true );

                Control[] serverCtrls = new Control[] { sortCtrl };
                context.setRequestControls( serverCtrls );

                // 1st page is a special case
                int begDupPos = 1;
                String continueString = null;
                if( continueFrom != null )
                {
                    // A continuation splits into a count and a value. For example,
                    // "0000000003smith" gives begDupPos 3 and the value "smith". The input must be
                    // a string produced by getPrincipalList.
                    String dups = continueFrom.substring( 0, DUPLICATES_LENGTH );
                    begDupPos = Integer.parseInt( dups );
                    continueString = continueFrom.substring( DUPLICATES_LENGTH );

                    // escape continueString, which is taken directly from an LDAP attribute value
                    continueString = escapeForSearch(continueString);
                }

                if( continueString == null )
                {
                   finalFilter = filter;
                }     
                else
                {
                    // The bound includes the continuation value itself, so entries sharing it are
                    // returned again and the first begDupPos - 1 of them are skipped. For example,
                    // "(&(cn=s*)(cn>=smith))".
                    if( isAscendingSort )
                    {
                        Object[] args =
                        { filter, searchAttribute, continueString };
                        finalFilter = MessageFormat.format( "(&{0}({1}>={2}))", args );
                    }
                    else
                    {
                        Object[] args =
                        { filter, searchAttribute, continueString };
                        finalFilter = MessageFormat.format( "(&{0}({1}<={2}))", args );
                    }
                }

                // one extra entry shows whether a further page exists
                searchCtrls.setCountLimit(begDupPos - 1 + defaultLdapPageSize + 1);
                if( logger.isModerateTraceEnabled() )
                {
                    StringBuffer msg = new StringBuffer();
                    msg.append( "OID searchPrincipals: searchAttribute=" + searchAttribute );
                    msg.append( "; pageSize = " + defaultLdapPageSize );
                    msg.append( "; requestSize = " + requestSize );
                    msg.append( "; continueFrom = " + continueFrom );
                    msg.append( "; continueString = " + continueString );
                    msg.append( "; finalFilter = " + finalFilter );
                    msg.append( "; count limit = " + (begDupPos+defaultLdapPageSize) );
                    logger.traceModerate( msg.toString() );
                }
            }
            catch( IOException ioex )
            {
                throw new RuntimeException( ioex );
            }

            // Perform the search with the required controls
            //
            entries = execSearch( context, baseDN, finalFilter, searchCtrls, 
            		realmInfo.getHost(), realmInfo.getPort() );
            // Entries are converted while the context is still open, because group conversion and
            // MemberOfGroups make further calls. The finally block closes everything only after
            // the page is built.
            return getPrincipalList( context, realmInfo, requestedProperties, entries,
                requestSize, continueFrom, searchAttribute, isGroup );
        }
        finally
        {
            closeResources( entries, context );
        }
    }

    /**
     * Walks the sorted results and tracks how many consecutive entries share the sort value, so a
     * page boundary can fall inside a run of equal values. For example, with values a, b, b, b, c
     * and requestingSize 2, the first page returns a and the first b and gives "0000000002b". The
     * next page skips one b, returns two b's and gives "0000000001c".
     */
    private PrincipalInfoSet getPrincipalList( InitialLdapContext context,
                    RealmInfo realmInfo, String[] requestedProperties, NamingEnumeration entries,
                    int requestingSize, String continueFrom,
                    String searchAttribute, boolean isGroup) throws NamingException
    {
        // The first part of the continueFrom string has the duplicate count we
        // should skip.
        int begDupPos = 1;
        String begDupStr = null;
        if( continueFrom != null )
        {
            // Parsed the same way as in searchPrincipals, so both methods agree on how many
            // entries to skip.
            String dups = continueFrom.substring( 0, DUPLICATES_LENGTH );
            begDupPos = Integer.parseInt( dups );
            begDupStr = continueFrom.substring( DUPLICATES_LENGTH );
        }

        // The thisDup... things will be used to calculate the new continueFrom
        // string.
        //
        String prevDupStr = null;
        String thisDupStr = null;
        // Position of the current entry within its run of equal sort values, counted from one; it
        // becomes the count part of the next continuation.
        int thisDupNum = 1;
        String newContinueFrom = null;

        // Create a list for holding our matches.
        //
        List list = new ArrayList(  );
        int i = 0;
        try
        {
            // i is 1 based to make things cleaner.
            //
            for( i = 1; i <= begDupPos + requestingSize && entries.hasMore(  ); i++ )
            {
                SearchResult entryResult = (SearchResult)entries.next(  );

                // i also counts the reads that are skipped, so the loop bound adds the
                // begDupPos - 1 skipped reads and a page that resumes at begDupPos can still
                // return up to requestingSize principals.
                if( i < begDupPos )
                {
                    continue;
                }

                Attributes entry = entryResult.getAttributes();
                // Entries that came back without a DN attribute get the full name from the search
                // result, so conversion can read DistinguishedName.
                if(null == entry.get(ATTR_DISTINGUISHED_NAME))
                {
                    entry.put(ATTR_DISTINGUISHED_NAME, entryResult.getNameInNamespace());
                }

                // Grab the value of the searchAttribute from this object so that
                // we can handle duplicate values.
                //
                thisDupStr = ProviderUtil.getRequiredAttribute( entry, searchAttribute );

                // The first unskipped entry starts at begDupPos rather than 1, because begDupPos -
                // 1 equal values came before it on earlier pages.
                if( i == begDupPos )
                {
                    // First one in group
                    //
                    thisDupNum = begDupPos;
                }
                else if( thisDupStr.equalsIgnoreCase( prevDupStr ) )
                {
                    // Duplicate, set prior
                    //
                    thisDupNum++ ;
                }
                else
                {
                    //
                    // First with this search attribute
                    //
                    thisDupNum = 1;
                }
                prevDupStr = thisDupStr;

                // The read that follows requestingSize unskipped reads is never returned. Its value
                // and run count become the continuation, so a null continuation means this page
                // reached the end of the results.
                if( i == begDupPos + requestingSize )
                {
                    // First one in next pagesize, create partial duplicate
                    //
                    String newDupNum = getNumberString( thisDupNum);
                    // The count already includes this entry, so the next page skips the entries
                    // before it in the run and starts with this one.
                    newContinueFrom = newDupNum + thisDupStr;
                    break;
                }

                // Add the result to the list if we have not gone past
                // pageSize...
                //
                PrincipalInfo pi = null;
                if( isGroup )
                {
                    pi = convertToGroupInfo( context, realmInfo, requestedProperties, entry );
                }
                else
                {
                    pi = convertToUserInfo( context, realmInfo, requestedProperties, entry );
                }
                if( pi != null )
                {
                    list.add( pi );
                }
            } //for
        }
        catch( SizeLimitExceededException ex )
        {
            String newDupNum = getNumberString( thisDupNum);
            newContinueFrom =  newDupNum + thisDupStr;
            if( !list.isEmpty() ) list.remove(list.size()-1);

            if( logger.isModerateTraceEnabled() )
            {
                logger.traceModerate("OID search Exceeded OID Directory server-side limit, this means more entries are available " + ex.getMessage());
            }
        }
        catch( LdapReferralException rex )
        {
            // no need to process referral when return partial results
        }

        if( logger.isModerateTraceEnabled() )
        {
            logger.traceModerate("ContinueFrom: "+ newContinueFrom);
        }

        // A system property read on every call can echo the continuation to standard output,
        // independent of trace settings.
        String printContString = System
        .getProperty( "com.fentanix.engine.security.PrintContinuationString" );
        if( printContString != null
            && printContString.equalsIgnoreCase( "true" ) )
        {
            System.out.println( "ContinueFrom: " + newContinueFrom );
        }
        PrincipalInfoSet piSet = new PrincipalInfoSet();
        piSet.setGroup( isGroup );
        piSet.setContinueFrom( newContinueFrom );
        piSet.setPrincipalInfos( (PrincipalInfo[])list
            .toArray( new PrincipalInfo[list.size(  )] ) );

        return piSet;
    }

    /**
     * Left-pads the run count with zeros to the fixed width. For example, 3 becomes "0000000003".
     * A non-negative int has at most ten digits, so the result is always exactly ten characters.
     */
    private static String getNumberString(int num)
    {
        String s = String.valueOf(num);
        int zeroCount = DUPLICATES_LENGTH - s.length();
        StringBuffer buf = new StringBuffer(64);
        for(int i=0; i< zeroCount; i++)
        {
            buf.append('0');
        }
        buf.append(s);
        return buf.toString();
    }

    /**
     * Every field is read through getAttributeName, so the attribute used depends on the realm for
     * ShortName, DisplayName and Id and on the user map for the rest. The id is read with a
     * required-attribute call. MemberOfGroups costs one membership search per realm and runs only
     * when requested.
     */
    private UserInfo convertToUserInfo( InitialLdapContext context,
        RealmInfo realmInfo, String[] requestedProperties, Attributes userEntry )
        throws NamingException
    {
        UserInfo userInfo = new UserInfo();
        String propName = null;
  
        propName = "DistinguishedName";
        // Reads the DN key that the search code stored in the entry, so this always holds the
        // entry's full name.
        String userDN = getAttribute( realmInfo, userEntry, propName, false );
        userInfo.setDistinguishedName(userDN);

        userInfo.setId( getIdAttribute( realmInfo, userEntry, false) );

        propName = "ShortName";
        userInfo.setShortName( getAttribute( realmInfo, userEntry, propName, false) );

        propName = "DisplayName";
        userInfo.setDisplayName( getAttribute( realmInfo, userEntry, propName, false) );

        propName = "Email";
        userInfo.setEmailAddress( getAttribute( realmInfo, userEntry, propName, false) );

        propName = "Name";
        userInfo.setName( getAttribute( realmInfo, userEntry, propName, false) );

        // Set optional properties
        //
        if( ProviderUtil.needProperty(requestedProperties, "MemberOfGroups" ) )
        {
            addParentGroups( realmInfo, userInfo, userDN, false);
        }
        return userInfo;
    }


    /**
     * Fills a GroupInfo and, when Users or Groups is requested, sorts each member DN by looking it
     * up with getGroupByDN. A member that resolves as a group under the group base and filter
     * counts as a group, and any other member in a configured realm counts as a user. Each member
     * costs a connection and a read.
     */
    private GroupInfo convertToGroupInfo( InitialLdapContext context,
        RealmInfo realmInfo, String[] requestedProperties, Attributes groupEntry )
        throws NamingException
    {
        // See which properties need to be expanded
        //
        boolean needParentGroups = ProviderUtil.needProperty( requestedProperties, "MemberOfGroups" );
        boolean needMemberUsers = ProviderUtil.needProperty( requestedProperties, "Users" );
        boolean needMemberGroups = ProviderUtil.needProperty( requestedProperties, "Groups" );

        GroupInfo groupInfo = new GroupInfo();
        String propName = null;

        // only the short name is needed to check whether a member is a group
        String[] newRequestedProeprties = { "ShortName" };

        propName = "DistinguishedName";
        String groupDN = getAttribute( realmInfo, groupEntry, propName, true );
        groupInfo.setDistinguishedName(groupDN);

        // If we need members, retrieve and populate the member users & groups
        // from the group's uniqueMember (or member) attribute.
        List memberUsers = null;
        List memberGroups = null;
        if( needMemberUsers || needMemberGroups )
        {
            Attribute memberAttr = groupEntry.get(ATTR_UNIQUE_MEMBER);
            // member is used only when uniqueMember is absent or empty; when both exist, member
            // values are ignored.
            if( memberAttr == null || memberAttr.size() == 0 )
            {
                memberAttr = groupEntry.get(ATTR_MEMBER);
            }

            if( memberAttr != null && memberAttr.size() > 0 )
            {
                memberUsers = new ArrayList(  );
                memberGroups = new ArrayList(  );

                NamingEnumeration memberValueList = memberAttr.getAll(  );
                while( memberValueList.hasMore(  ) )
                {
                    String memberDN = (String)memberValueList.next(  );

                    if( memberDN == null )
                        continue;

                    // A member whose DN falls under no configured realm is skipped with an info
                    // log when the group's realm restricts membership. Otherwise it aborts the
                    // whole conversion with E_OBJECT_NOT_FOUND.
                    RealmInfo memRealmInfo = getRealmInfoByPrincipalDN(memberDN, false);
                    if (memRealmInfo==null) {
                        if (realmInfo.isRestrictMembershipToConfiguredRealms()) {
                            if (logger.isInfoEnabled()) {
                                String msg = MessageFormat.format("Cannot find configured realm in FEM for member ({0}), when resolving this member from group ({1}).", 
                                                                  memberDN, groupDN);
                                logger.info(msg);                            
                            }
                            continue;
                        }
                        else {
                            String msg = MessageFormat.format("for member [{0}] (when resolving this member from group [{1}])",
                                                              memberDN, groupDN);
                            throw new EngineRuntimeException(ExceptionCode.E_OBJECT_NOT_FOUND, null,
                                                             ExceptionContext.SECURITY_REALM_NOT_FOUND,
                                                             new Object[]{msg});                        
                        }
                    }

                    try
                    {
                        // Because getGroupByDN returns null for DNs outside the group base or
                        // failing the group filter, such members land in the user list.
                        if( getGroupByDN( memberDN, newRequestedProeprties ) != null )
                        {
                            memberGroups.add( memberDN );
                        }
                        else
                        {
                            memberUsers.add( memberDN );
                        }
                    }
                    catch( NameNotFoundException ex )
                    {
                        // A group member cannot be found. Log this.
                        if( logger.isInfoEnabled() )
                        {
                            StringBuffer buf = new StringBuffer();
                            buf.append( "Group '" );
                            buf.append( groupDN );
                            buf.append( "' contains member '" );
                            buf.append( memberDN );
                            buf
                                .append( "'. Cannot find this member in LDAP server." );
                            logger.info( buf.toString(  ), ex );
                        }
                    }
                }
            }
        }

        String[] attrValues = null;
        groupInfo.setId( getIdAttribute( realmInfo, groupEntry, true ) );

        propName = "ShortName";
        groupInfo.setShortName( getAttribute( realmInfo, groupEntry, propName, true) );

        propName = "DisplayName";
        groupInfo.setDisplayName( getAttribute( realmInfo, groupEntry, propName, true) );

        propName = "Name";
        groupInfo.setName( getAttribute( realmInfo, groupEntry, propName, true) );



        // Set the optional properties needed.
        //
        if( needParentGroups )
        {
            addParentGroups( realmInfo, groupInfo, groupDN,true);
        }
        // Groups and Users are set only when requested and the group had member values; otherwise
        // they stay unset rather than empty.
        if( needMemberGroups && memberGroups != null )
        {
            attrValues = (String[])memberGroups.toArray( new String[memberGroups
                .size(  )] );
            groupInfo.setGroups( attrValues );
        }
        if( needMemberUsers && memberUsers != null )
        {
            attrValues = (String[])memberUsers.toArray( new String[memberUsers.size(  )] );
            groupInfo.setUsers( attrValues );
        }
        return groupInfo;
    }


    /**
     * Searches every configured realm for groups that list entryDN as a member, not only the
     * principal's own realm, and stores the parent DNs in realm order.
     */
    private void addParentGroups( RealmInfo realmInfo, PrincipalInfo principalInfo, String entryDN,
            boolean isGroup)
            throws NamingException
    {
        List list = new LinkedList();
        int len = mRealmInfoArr.length;
        for( int i = 0; i < len; i++ )
        {
            addParentGroupsEx( mRealmInfoArr[i], list, entryDN, isGroup);
        }
        final String[] arr = (String[])list.toArray( new String[list.size(  )] );
        principalInfo.setMemberOfGroups(arr);
    }

    private void addParentGroupsEx( RealmInfo realmInfo, List list, String entryDN, boolean isGroup )
            throws NamingException
    {
        String baseDN = realmInfo.getGroupBaseDN();

        // The DN is escaped with a single "\5C" per backslash. For example, "cn=a\,b" becomes
        // "cn=a\5C,b". It is then placed into the realm's membership filter, and matches are
        // looked for under the group base.
        Object[] searchArgs = {escapeForSearch(entryDN, 1)};
        String filter = MessageFormat.format(realmInfo.getGroupMembershipFilter(), searchArgs);

        String[] searchAttributes = new String[] { ATTR_DISTINGUISHED_NAME };

        SearchControls controls = ProviderUtil.createSearchControlsEx(searchAttributes);

        InitialLdapContext context = null;
        NamingEnumeration entries = null;

        try
        {
            context = getContext( realmInfo.getHost(), realmInfo.getPort(),
                realmInfo.getPrincipal(), realmInfo.getCredential(),
                realmInfo.isSSLEnabled(),
                ProviderUtil.getBinaryAttributesNames(realmInfo.getUserUniqueIDAttribute(), realmInfo.getGroupUniqueIDAttribute(), null) ) ;

            entries = execSearch( context, baseDN, filter, controls,
                realmInfo.getHost(), realmInfo.getPort());
            while( entries != null && entries.hasMore(  ) )
            {
                // Only each parent's full name is collected; no parent entry is converted.
                String parentDN = ( (SearchResult)entries.next(  ) )
                    .getNameInNamespace(  );
                list.add( parentDN );
            }
        }
        finally
        {
            closeResources( entries, context );
        }
    }

    /**
     * Maps the property to an attribute name for this realm and kind, then reads that attribute's
     * value from the entry.
     */
    private String getAttribute(RealmInfo realmInfo,
                                Attributes entry, String propName, boolean isGroup) throws NamingException
    {
        String attrName = getAttributeName(realmInfo, propName, isGroup);
        String attrValue = ProviderUtil.getAttribute(entry,attrName);
        return attrValue;
    }

    /**
     * The id is read in one of three ways, chosen by the realm's id attribute. Binary attributes
     * go through bytesToSidFormat, the default id attribute goes through convertSidString, and any
     * other string or DN goes through stringToSidFormat. getSearchableSid applies the matching
     * reverse choice.
     */
    private byte[] getIdAttribute(RealmInfo realmInfo,
                                    Attributes entry, boolean isGroup) throws NamingException
    {
        String propName = "Id";
        String sidAttrName = getAttributeName(realmInfo, propName, isGroup);
        boolean isSidAttrBinary = ProviderUtil.isSidAttributeBinary(sidAttrName, isGroup, null);
        byte[] sid = null;

        if( isSidAttrBinary)
        {
            byte[] idByteArr = ProviderUtil.getRequiredByteAttribute(entry, sidAttrName);
            sid = ProviderUtil.bytesToSidFormat(idByteArr);
        }
        else
        {
            // Any casing of "dn" in the configuration is replaced by the exact key the search code
            // used when it stored the DN.
            if (ATTR_DISTINGUISHED_NAME.equalsIgnoreCase(sidAttrName) )
            {
                sidAttrName = ATTR_DISTINGUISHED_NAME;
            }

            String idStr = ProviderUtil.getRequiredAttribute(entry, sidAttrName);
            if( DEFAULT_ATTR_OBJECT_SID.equalsIgnoreCase(sidAttrName) )
            {
                sid = convertSidString(idStr);
            }
            else //DN or String GUID
            {
                sid = ProviderUtil.stringToSidFormat(idStr);
            }
        }
        return sid;
    }

    /**
     * Id, ShortName and DisplayName come from the realm configuration for the given kind. Every
     * other property is looked up in the user or group map, and an unknown property yields null.
     */
    private String getAttributeName(RealmInfo realmInfo,
                                String propName, boolean isGroup)
    {
        String attrName = null;

        if( "Id".equals(propName) )
        {
            attrName = ProviderUtil.getSidAttribute(realmInfo, isGroup);
        }
        else if( "ShortName".equals(propName) )
        {
            attrName = ProviderUtil.getShortNameAttribute(realmInfo, isGroup);
        }
        else if( "DisplayName".equals(propName) )
        {
            attrName = ProviderUtil.getDisplayNameAttribute(realmInfo, isGroup);
        }
        else if(isGroup)
        {
            attrName = (String)mGroupPropertyToAttributeMap.get(propName);
        }
        else
        {
            attrName = (String)mUserPropertyToAttributeMap.get(propName);
        }

        return attrName;
    }

    protected InitialLdapContext getContext(String host, String port,
        String principal, String credential, boolean isSSLEnabled,
        String[] binaryAttrs )
        throws NamingException
    {
        // A plain ldap URL is built from host and port; with SSL enabled the same URL is used and
        // the ssl security protocol property is set.
        String ldapUrl = "ldap://"+ host +":"+ port +"/";
        Hashtable env = new Hashtable();
        env.put( javax.naming.Context.INITIAL_CONTEXT_FACTORY,
            "com.sun.jndi.ldap.LdapCtxFactory" );
        env.put( javax.naming.Context.PROVIDER_URL, ldapUrl );
        env.put( javax.naming.Context.SECURITY_AUTHENTICATION, "simple" );
        env.put( javax.naming.Context.SECURITY_PRINCIPAL, principal );
        env.put( javax.naming.Context.SECURITY_CREDENTIALS, credential );
        env.put( "java.naming.ldap.version", "3" );
        // Attributes named here are returned as byte arrays rather than strings. The property is
        // set only when the list yields a value.
        String bv = ProviderUtil.getSpaceSeperatedBinaryAttributes(binaryAttrs);
        if (bv != null)
        {
            env.put( "java.naming.ldap.attributes.binary", bv );
        }
        if( isSSLEnabled )
        {
            env.put( javax.naming.Context.SECURITY_PROTOCOL, "ssl" );
        }

        if (mSupportReferral)
        {
            env.put( javax.naming.Context.REFERRAL, "follow");
            env.put( "java.naming.ldap.control.manageReferral", "true");
        }

        // JNDI connection pooling is turned on, so closing a context returns its connection to the
        // pool instead of dropping it; the per-call open and close pattern relies on this.
        env.put( "com.sun.jndi.ldap.connect.pool", "true");

        // PCH meters
        Meter pchLdapConnectionRequestsInProgress = null;
        Duration pchLdapConnectionDuration = null;

        InitialLdapContext ctx = null;
        long sTime = 0;
        long eTime = 0;
        boolean isTimerTraceEnabled = logger.isTimerTraceEnabled();
        try
        {
            if (isTimerTraceEnabled)
            {
                sTime = ProviderUtil.nanoTime();
            }
            
            // The in-progress meter is raised before the connect and lowered in the finally block,
            // so it returns to its prior value whether or not the connect succeeds.
            if(PCH.isRunning)
            {
                StringBuffer buf = new StringBuffer();
                buf.append("DirectoryServer").append('-').append(host).append(':').append(port);
                String providerName = buf.toString();

                pchLdapConnectionRequestsInProgress = PCH.lookupMeterByServerCategory(providerName, "LDAP Connection", "Requests In Progress");
                pchLdapConnectionDuration = PCH.lookupDurationByServerCategory(providerName, "LDAP Connection", "Requests", "Duration");

                pchLdapConnectionRequestsInProgress.incrementValue(1);
                pchLdapConnectionDuration.start();
            }
            
            ctx = new InitialLdapContext( env,null );
        }
        catch( AuthenticationException e )
        {
            // Bind failures become SECURITY_LDAP_AUTHENTICATION_FAILED with the principal and root
            // cause; other naming errors propagate unchanged.
            throw new EngineRuntimeException( e,
            		ExceptionCode.SECURITY_LDAP_AUTHENTICATION_FAILED,
                new Object[]
                { "getContext", principal, ProviderUtil.getRootCause(e)} );
        }
        finally
        {
            if(PCH.isRunning)
            {
               pchLdapConnectionDuration.stop(true);
               pchLdapConnectionRequestsInProgress.incrementValue(-1);
            }

            // Connect time is logged only when timer tracing was on at the start, with the start
            // time taken before the meter lookups.
            if(isTimerTraceEnabled)
            {
                eTime = ProviderUtil.nanoTime();
                ProviderUtil.logTime(sTime, eTime, logger, "connect to directory service", ldapUrl);
            }
        }
        return ctx;
    }

    // Convert an orclguid hex string into a 24 byte sid with a fixed
    // 8 byte header; dashes in the string are skipped
    //
    private byte[] convertSidString( String sidString )
    {
        byte[] sid = new byte[24];

        sid[0] = 1;
        sid[1] = 4;
        sid[2] = 0;
        sid[3] = 0;
        sid[4] = 0;
        sid[5] = 0;
        sid[6] = 0;
        sid[7] = 0x61;

        int idx = 0;
        int offset = 8;
        // Two hex digits fill each byte from offset 8 onward. For example, "0A1B" sets bytes 8 and
        // 9 to 0x0A and 0x1B and leaves the rest zero.
        while( idx < sidString.length() )
        {
            if( '-' == sidString.charAt( idx ) )
            {
                idx++;
                continue;
            }

            int twoHexString = Integer.parseInt(
                sidString.substring( idx, idx + 2 ), 16 );

            sid[offset] = (byte)twoHexString;
            offset++;
            idx += 2;
        }

        return sid;        
    }

    /**
     * Builds the attribute list to request from the requested properties, an optional sort
     * attribute and three fixed entries. The set removes duplicates, so the returned order is
     * unspecified.
     */
    private String[] getSearchAttributes( RealmInfo realmInfo, String[] requestedProperties,
        String addOnAttribute, boolean isGroup )
    {
        // Set includes a final array of search attributes.
        Set set = new HashSet();

        // Add requested properties
        for( int i = 0; i < requestedProperties.length; i++ )
        {
            String propertyName = requestedProperties[i];
            String attrName = getAttributeName(realmInfo, propertyName, isGroup);
            // Groups and Users request both member attributes, because convertToGroupInfo falls
            // back from one to the other.
            if( "Groups".equalsIgnoreCase( propertyName ) 
                || "Users".equalsIgnoreCase( propertyName ))
            {
               set.add(ATTR_UNIQUE_MEMBER);
               set.add(ATTR_MEMBER);
            }
            else if( attrName != null )
            {
                set.add(attrName);
            }
        }

        // Add the attribute for sort if necessary
        if( addOnAttribute != null )
        {
            set.add( addOnAttribute );
        }

        String idAttr = isGroup?
                        realmInfo.getGroupUniqueIDAttribute( ):
                        realmInfo.getUserUniqueIDAttribute( );
        // The id attribute, the DN key and objectClass are always requested, even when
        // requestedProperties is empty, because conversion reads the id and DN unconditionally.
        set.add(idAttr);
        set.add(ATTR_DISTINGUISHED_NAME);
        set.add(ATTR_OBJECT_CLASS);

        String [] attributes = new String[ set.size( )];
        attributes = (String[])set.toArray( attributes );
        return attributes;
    }


    private static String updateFilter(String filter, String attrName)
    {
        // replace the attribute name of the term that holds {0}
        int pos = filter.indexOf("{0}");
        if( -1 != pos )
        {
            // For example, "(&(objectClass=person)(cn={0}))" with "mail" becomes
            // "(&(objectClass=person)(mail={0}))". Only the first {0} term changes, and a filter
            // without {0}, '=' or '(' before it is returned unchanged.
            int endAttr = filter.lastIndexOf('=', pos);
            if( -1 != endAttr )
            {
                int startAddr = filter.lastIndexOf('(', pos );
                if( -1 != startAddr )
                {
                    filter = filter.substring(0,startAddr+1) + attrName + filter.substring(endAttr);
                }
            }
        }
        return filter;
    }

    // Convert 24 length byte array to hex string
    protected static String getSearchableSecurityId( byte[] bytes )
    {
        // We have to return null here for non-24 length byte arrays.
        //
        if( bytes.length != 24 )
            return null;

        // Only the bytes after the 8 byte header are written out
        //
        StringBuffer sb = new StringBuffer( 35 );
        // Each byte after the header becomes two lowercase hex digits, so 24 bytes give 32
        // characters. For example, 0x0A becomes "0a". This reverses convertSidString apart from
        // dashes and letter case.
        for( int idx = 8; idx < bytes.length; idx++ )
        {
            // Convert signed byte to unsigned
            //
            int b = bytes[idx] & 0xFF;
            if( b < 16 )
            {
                sb.append( '0' );
            }
            sb.append( Integer.toHexString( b ) );
        }
        return sb.toString(  );
    }

    /**
     * Turns id bytes into the text used in a search filter for this realm and kind, using the
     * reverse of the conversion getIdAttribute applied when the id was read.
     */
    public String getSearchableSid(RealmInfo realmInfo,
                                boolean isGroup, byte[] sid)
    {
        String sidstr = null;
        String attrname = isGroup?
                        realmInfo.getGroupUniqueIDAttribute( ) :
                        realmInfo.getUserUniqueIDAttribute( );

        if( ProviderUtil.isSidAttributeBinary(attrname, isGroup, null) )
        {
            sidstr = ProviderUtil.getSearchableSidForBinarySidAttribute(sid);
        }
        else if( DEFAULT_ATTR_OBJECT_SID.equalsIgnoreCase(attrname) )
        {
            sidstr = getSearchableSecurityId(sid);
        }
        else
        {
            sidstr = ProviderUtil.getSearchableSidForStringSidAttribute(sid);
        }

        return sidstr;
    }


    /**
     * The enumeration is closed before the context, and either may be null.
     */
    protected void closeResources( NamingEnumeration e, InitialLdapContext c )
        throws NamingException
    {
        if( e != null )
        {
            e.close(  );
        }
        if( c != null )
        {
            c.close(  );
        }
    }

    /**
     * Runs one search and returns the open enumeration; the caller must close it. The meters and
     * timer cover only the call that starts the search, not the later reading of results.
     */
    private NamingEnumeration execSearch( InitialLdapContext context, String baseDN, String filter,
        SearchControls controls, String host, String port)
        throws NamingException
    {
        // PCH meters
        Meter pchLdapSearchRequestsInProgress = null;
        Duration pchLdapSearchDuration = null;

        NamingEnumeration enumResults = null;

        String query = null;
        long sTime = 0;
        long eTime = 0;
        boolean isSummaryTraceEnabled = logger.isSummaryTraceEnabled();
        boolean isTimerTraceEnabled = logger.isTimerTraceEnabled();

        try {
            if( isSummaryTraceEnabled || isTimerTraceEnabled ) 
            {
                query = MessageFormat.format( "Host: {0}; Port: {1}; BaseDN: {2}; Filter: {3}",
                                              host, port, baseDN, filter );

                if( isSummaryTraceEnabled ) 
                {
	                  String searchAttrs =
	                      ProviderUtil.arrayToString( controls.getReturningAttributes(  ) );
	                  String msg = MessageFormat.format( "{0}; SearchAttributes: {1}",
	                                                     query, searchAttrs );
	                  logger.traceSummary( msg );
                }

                if (isTimerTraceEnabled) {
                    sTime = ProviderUtil.nanoTime();
                }
            }

            if(PCH.isRunning)
            {
                StringBuffer buf = new StringBuffer();
                buf.append("DirectoryServer").append('-').append(host).append(':').append(port);
                String providerName = buf.toString();

                pchLdapSearchRequestsInProgress = PCH.lookupMeterByServerCategory(providerName, "LDAP Search", "Requests In Progress");
                pchLdapSearchDuration = PCH.lookupDurationByServerCategory(providerName, "LDAP Search", "Requests", "Duration");

                pchLdapSearchRequestsInProgress.incrementValue(1);
                pchLdapSearchDuration.start();
            }

            // baseDN is placed as a single component of a composite name, so JNDI passes the whole
            // DN to LDAP instead of splitting it at slashes.
            CompositeName name = new CompositeName();
            name.add( baseDN );
            
            enumResults = context.search( name, filter, controls );
        }
        finally
        {
            if(PCH.isRunning)
            {
                pchLdapSearchDuration.stop(true);
                pchLdapSearchRequestsInProgress.incrementValue(-1);
            }

            if (isTimerTraceEnabled)
            {
                eTime = ProviderUtil.nanoTime();
                ProviderUtil.logTime(sTime, eTime, logger, "run LDAP query", query);
            }
        }

        return enumResults;
    }

    private Attributes execGetAttributes2( InitialLdapContext context, String baseDN, 
        String[] searchAttributes, String host, String port)
        throws NamingException
    {
        // PCH meters
        Meter pchLdapSearchRequestsInProgress = null;
        Duration pchLdapSearchDuration = null;

        Attributes attr = null;

        try {
            if( logger.isSummaryTraceEnabled() ) 
            {
                String searchAttrs =
                      ProviderUtil.arrayToString( searchAttributes );
                String msg = MessageFormat.format( 
                    "Host: {0}; Port: {1}; BaseDN: {2}; Filter: <execGetAttributes>; SearchAttributes: {3}",
                    host, port, baseDN, searchAttrs );
                logger.traceSummary( msg );
            }

            if(PCH.isRunning)
            {
                StringBuffer buf = new StringBuffer();
                buf.append("DirectoryServer").append('-').append(host).append(':').append(port);
                String providerName = buf.toString();

                pchLdapSearchRequestsInProgress = PCH.lookupMeterByServerCategory(providerName, "LDAP Search", "Requests In Progress");
                pchLdapSearchDuration = PCH.lookupDurationByServerCategory(providerName, "LDAP Search", "Requests", "Duration");

                pchLdapSearchRequestsInProgress.incrementValue(1);
                pchLdapSearchDuration.start();
            }

            CompositeName name = new CompositeName();
            name.add( baseDN );
            attr = context.getAttributes(name, searchAttributes);
            return attr;
        }
        finally
        {
            if(PCH.isRunning)
            {
                pchLdapSearchDuration.stop(true);
                pchLdapSearchRequestsInProgress.incrementValue(-1);
            }
        }
    }

    /**
     * Reads one entry by DN with an object-scope search, so the filter decides whether that entry
     * qualifies. It returns null when the entry fails the filter. The enumeration is closed here,
     * while the context remains the caller's to close.
     */
    private Attributes execGetAttributesEx( InitialLdapContext context, String entryDN, String filter, 
        String[] searchAttributes, String host, String port)
        throws NamingException
    {
        // PCH meters
        Meter pchLdapSearchRequestsInProgress = null;
        Duration pchLdapSearchDuration = null;

        NamingEnumeration entries = null;

        String query = null;
        long sTime = 0;
        long eTime = 0;
        boolean isSummaryTraceEnabled = logger.isSummaryTraceEnabled();
        boolean isTimerTraceEnabled = logger.isTimerTraceEnabled();

        try {
            if( isSummaryTraceEnabled || isTimerTraceEnabled ) 
            {
                query = MessageFormat.format( "Host: {0}; Port: {1}; EntryDN: {2}; Filter: {3}",
                                              host, port, entryDN, filter );

                if( isSummaryTraceEnabled ) 
                {
                  String searchAttrs =
                      ProviderUtil.arrayToString( searchAttributes );
                  String msg = MessageFormat.format( "{0}; SearchAttributes: {1}",
                                                     query, searchAttrs );
                  logger.traceSummary( msg );
                }

                if (isTimerTraceEnabled) 
                {
                    sTime = ProviderUtil.nanoTime();
                }
            }

            if(PCH.isRunning)
            {
                StringBuffer buf = new StringBuffer();
                buf.append("DirectoryServer").append('-').append(host).append(':').append(port);
                String providerName = buf.toString();

                pchLdapSearchRequestsInProgress = PCH.lookupMeterByServerCategory(providerName, "LDAP Search", "Requests In Progress");
                pchLdapSearchDuration = PCH.lookupDurationByServerCategory(providerName, "LDAP Search", "Requests", "Duration");

                pchLdapSearchRequestsInProgress.incrementValue(1);
                pchLdapSearchDuration.start();
            }

            // Object scope limits the search to the entry named by entryDN itself.
            SearchControls controls = ProviderUtil.createSearchControls(searchAttributes, SearchControls.OBJECT_SCOPE);

            CompositeName name = new CompositeName();
            name.add( entryDN );

            // Issue the LDAP search for the entry.
            //
            try
            {
                entries = context.search( name, filter, controls );
            }
            finally
            {
                // Meters and timing stop right after the search call, before any result is read.
                if(PCH.isRunning)
                {
                    pchLdapSearchDuration.stop(true);
                    pchLdapSearchRequestsInProgress.incrementValue(-1);
                }

                if(isTimerTraceEnabled)
                {
                    eTime = ProviderUtil.nanoTime();
                    ProviderUtil.logTime(sTime, eTime, logger, "run LDAP query", query);
                }
            }

            if( entries == null || !entries.hasMore(  ) )
            {
                return null;
            }

            SearchResult entryResult = (SearchResult)entries.next(  );
            return getEntryWithDN( entryResult );
        }
        finally
        {
            closeResources(entries, null);
        }
    }

    /**
     * Returns the entry's attributes with the DN added under the DN key only when the server did
     * not return one.
     */
    private Attributes getEntryWithDN( SearchResult entryResult )
        throws NamingException
    {
        Attributes entry = entryResult.getAttributes();
        String entryDN = entryResult.getNameInNamespace();
        // If the object DN is not in the attributes list, add it
        //
        if( entry.get( ATTR_DISTINGUISHED_NAME ) == null )

            entry.put( ATTR_DISTINGUISHED_NAME, entryDN );

        return entry;
    }

    private RealmInfo getRealmInfoByPrincipalDN( String principalDN,  boolean forceMatch )
    {
        // Picks the realm whose name is the longest suffix of principalDN
        principalDN = ProviderUtil.normalizeDN(principalDN);
        // minPos starts past the end of the DN so any real match position is smaller. The smallest
        // start position belongs to the longest realm name. For example, for
        // "cn=bob,ou=people,o=acme", realm "ou=people,o=acme" starts at 7 and beats "o=acme" at
        // 17.
        int minPos = principalDN.length()+1;
        int minIndex = -1; 
        for( int i = 0; i < mRealmInfoArr.length; i++ )
        {
            String realmDN = mRealmInfoArr[i].getRealmName();
            // Realm names are lowercased before matching, while the DN goes through normalizeDN.
            if( realmDN != null ) realmDN = realmDN.toLowerCase();
            int pos = principalDN.lastIndexOf(realmDN);
            if(  principalDN.endsWith(realmDN) && pos >= 0 && pos < minPos)
            {
                minPos = pos;
                minIndex = i;
            }
        }

        // Callers that need a realm pass forceMatch true and get E_OBJECT_NOT_FOUND; others get
        // null for an unmatched DN.
        if( minIndex == -1 && forceMatch == true )
        {
            // This realm wasn't found, so throw an error.
            //
            throw new EngineRuntimeException(
                ExceptionCode.E_OBJECT_NOT_FOUND, null,
                ExceptionContext.SECURITY_REALM_NOT_FOUND,
                new Object[]{" for security principal '"+ principalDN +"'" } );
        }

        if( minIndex >= 0 )
        {
            return mRealmInfoArr[minIndex];
        }
        return null;
    }


    /**
     * Escapes with two "\5C" per backslash; addParentGroupsEx calls the two-argument form with
     * one.
     */
    public static String escapeForSearch( String search )
    {
        return escapeForSearch(search, 2);
    }

    // Performs escaping of the characters with special meanings in
    // LDAP search filters.
    //
    // We need to escape the standard special characters of:
    // * ( ) and \
    // and we need to escape the special character # so
    // binary characters can be represented.
    //
    public static String escapeForSearch( String search, int bsCount )
    {
        // The first pass only checks for special characters, so a string with none is returned as
        // the same object with no buffer built.
        boolean needsEscaping = false;

        // See if we have to do any translation in the first place
        //
        int len = search.length(  );
        for( int idx = 0; idx < len && false == needsEscaping; idx++ )
        {
            switch( search.charAt( idx ) )
            {
                case '#':
                case '(':
                case ')':
                case '*':
                case '\\':
                    needsEscaping = true;
                    break;
            }
        }

        // If we don't need to escape anything, we're done.
        //
        if( true == needsEscaping )
        {
            // Start with a buffer three times the original string size (to make
            // sure there's enough room).
            //
            StringBuffer sb = new StringBuffer( search.length(  ) * 3 );

            // Now, translate the characters.
            //
            for( int idx = 0; idx < len; idx++ )
            {
                char ch = search.charAt( idx );
                switch( ch )
                {
                    case '#':
                        sb.append( "\\23" );
                        break;
                    case '(':
                        sb.append( "\\28" );
                        break;
                    case ')':
                        sb.append( "\\29" );
                        break;
                    case '*':
                        sb.append( "\\2A" );
                        break;
                    case '\\':
                        // bsCount sets how many "\5C" replace each backslash. For example, "a\b"
                        // gives "a\5C\5Cb" with 2 and "a\5Cb" with 1.
                        for( int i = 0; i < bsCount; i++ )
                            sb.append( "\\5C" );
                        break;
                    default:
                        sb.append( ch );
                        break;
                }
            }

            // We're done, get the translated string.
            //
            search = sb.toString(  );
        }

        // Return the result.
        //
        return search;
    }

    // Escapes the filter grouping characters ( and ) while leaving the
    // wildcard * of a search pattern in place.
    //
    private static String escapeParentheses(String pattern)
    {
        // Unlike escapeForSearch, "*", "#" and backslash pass through unchanged, so wildcards in a
        // search pattern keep working.
        if (pattern == null)
            return null;

        StringBuffer sb = new StringBuffer(pattern.length() * 3);
        for (int idx = 0; idx < pattern.length(); idx++)
        {
            char ch = pattern.charAt(idx);
            if (ch == '(')
                sb.append("\\28");
            else if (ch == ')')
                sb.append("\\29");
            else
                sb.append(ch);
        }
        return sb.toString();
    }

    /**
     * Doubles every "\5C" already present in the name, for example "a\5Cb" becomes "a\5C\5Cb". It
     * returns the name itself when there is none, and null for a null or empty name.
     */
    public static String addBackslash(String name)
    {
        if (name == null || name.length()==0)
           return null;

        String subStr = "\\5C";
        if (name.indexOf(subStr) < 0)
            return name;

        int subLen = subStr.length();
        int nameLen = name.length();
        StringBuffer buf = new StringBuffer();
        String segment = null;
        int curr = 0;
        int prev = 0;
        do
        {
            // Copies the text between occurrences and writes each found "\5C" twice, advancing
            // past it; the loop ends when no further occurrence remains or the end of the name is
            // reached.
            curr = name.indexOf(subStr, prev);
            if (curr < 0)
            {
                segment = name.substring(prev);
                if (segment != null && segment.length() > 0)
                    buf.append(segment);
                break;
            }

            segment = name.substring(prev,curr);
            if (segment != null && segment.length() > 0)
                buf.append(segment);
            
            buf.append(subStr).append(subStr);
            prev = curr+subLen;
        }
        while( prev <nameLen );

        String newName = buf.toString();
        return newName;
   }     
}
