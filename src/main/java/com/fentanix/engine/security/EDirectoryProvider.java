/*
 * Looks up users and groups in LDAP directories through JNDI, across one or more configured
 * realms. initialize fills the property-to-attribute maps and resolves each directory into a
 * RealmInfo. The realm's name is a DN suffix checked against the directory's root entries.
 * initialize must run before any lookup, because every lookup reads mRealmInfoArr.
 * Single-principal lookups either pick one realm by the longest realm-name suffix of a DN or try
 * every realm in configured order; each opens a fresh InitialLdapContext through getContext and
 * turns entries into UserInfo or GroupInfo. Paged searches use either a server-side sort control
 * with a continuation token or, when a system property turns that off, one count-limited search
 * sorted in memory.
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
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.AuthenticationException;
import javax.naming.CompositeName;
import javax.naming.Context;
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

/**
 * The fields are assigned only in the constructor and in initialize; every lookup method reads
 * them without reassigning them.
 */
public class EDirectoryProvider implements DirectoryServiceProvider, DirectoryMigrationProvider
{
    private static final Logger logger = Logger.getLogger(EDirectoryProvider.class, SubSystem.Security);

    private final static String ATTR_CN = "cn";

    /**
     * Key under which getEntryWithDN and getPrincipalList store each entry's full name. Name and
     * DistinguishedName both map to it, so reading either property returns the entry's DN.
     */
    private final static String ATTR_DISTINGUISHED_NAME = "DN";
    /**
     * When a realm's unique-ID attribute equals this name, ignoring case, IDs are built by
     * convertSidString and searched through getSearchableSecurityId. The name is also passed in
     * every getContext call as a binary attribute.
     */
    private final static String DEFAULT_ATTR_OBJECT_SID = "guID";
    /**
     * getSearchAttributes adds this attribute to every group search, whatever properties were
     * requested.
     */
    private final static String ATTR_UID = "uid";
    private final static String ATTR_OBJECT_CLASS = "objectClass";
    private final static String ATTR_ENTRY_PERSON = "person";
    private final static String ATTR_ENTRY_GROUP_OF_NAMES = "groupOfNames";
    private final static String ATTR_ENTRY_GROUP_OF_UNIQUE_NAMES = "groupOfUniqueNames";
    /**
     * Default attribute for the MemberOfGroups property. initialize replaces it in both maps when
     * the first realm's membership filter has the form <attribute>.
     */
    private final static String ATTR_MEMBER_OF = "groupMembership";
    /**
     * getMember reads values of member as user DNs and values of groupMember (below) as group DNs.
     */
    private final static String ATTR_MEMBER = "member";
    private final static String ATTR_GROUP_MEMBER = "groupMember";
    private final static String ATTR_EMAIL = "mail";

    private final static String ATTR_SHORT_NAME = "cn";
    private final static String ATTR_SN = "sn";

    /**
     * Width of the zero-padded duplicate counter that starts every continuation token.
     * getNumberString(3) gives "0000000003", and the token "0000000003smith" parses back to
     * counter 3 and value "smith".
     */
    private final static int DUPLICATES_LENGTH = 10;
    /**
     * Maps property names to attribute names for the user case. getAttributeName falls back to
     * this map for every property except Id, ShortName and DisplayName. The group map below also
     * carries Groups and Users.
     */
    private final Map mUserPropertyToAttributeMap = new HashMap();
    private final Map mGroupPropertyToAttributeMap = new HashMap();

    /**
     * Realms in the order the directories were configured, with later duplicates of a user base DN
     * dropped. Every loop over realms follows this order, so on ties the earlier or later realm
     * wins as each method decides.
     */
    private RealmInfo[] mRealmInfoArr;

    /**
     * True when the membership filter was written as <attribute>. Parent groups are then read from
     * that attribute on the entry itself instead of being searched for in every realm.
     */
    private boolean mIsMembershipAttr = false;
    /**
     * Selects searchPrincipals (sort control with continuation tokens) or
     * searchPrincipals_withoutSSS (one page, sorted in memory).
     */
    private boolean mSSSUsage = true;//Default usage. Can be changed by setting system property "com.fentanix.security.ldap.serversidesortcontrol.usage" to false.
    
    public EDirectoryProvider()
    {
        // Only the text false, in any case, turns the sort control off. A missing property or any
        // exception while reading it leaves the default true.
        try{
            String arg = System.getProperty("com.fentanix.security.ldap.serversidesortcontrol.usage");
            if("false".equalsIgnoreCase(arg))
                mSSSUsage = false;
        }catch(Exception e){};
        
        if(logger.isInfoEnabled())
        {
            logger.info("eDirectory.SSS.usage="+mSSSUsage);
        }
    }

    /**
     * Fills the maps before resolving realms, then applies the MemberOfGroups override afterwards
     * so it replaces the default entry. Only the first realm's membership filter is looked at, and
     * because the maps are shared the override applies to every realm.
     */
    @Override
    public void initialize(DirectoryInfo[] dirInfos)
    {
        try
        {
            mUserPropertyToAttributeMap.put("Name", ATTR_DISTINGUISHED_NAME);
            mUserPropertyToAttributeMap.put("DisplayName", ATTR_CN);
            mUserPropertyToAttributeMap.put("ShortName", ATTR_SHORT_NAME);
            mUserPropertyToAttributeMap.put("DistinguishedName", ATTR_DISTINGUISHED_NAME);
            mUserPropertyToAttributeMap.put("Email", ATTR_EMAIL);
            mUserPropertyToAttributeMap.put("MemberOfGroups", ATTR_MEMBER_OF);

            mGroupPropertyToAttributeMap.put("Name", ATTR_DISTINGUISHED_NAME);
            mGroupPropertyToAttributeMap.put("DisplayName", ATTR_CN);
            mGroupPropertyToAttributeMap.put("ShortName", ATTR_SHORT_NAME);
            mGroupPropertyToAttributeMap.put("DistinguishedName", ATTR_DISTINGUISHED_NAME);
            mGroupPropertyToAttributeMap.put("MemberOfGroups", ATTR_MEMBER_OF);
            // Groups and Users map to the same two attributes that getMember reads. Requesting
            // those properties therefore makes getSearchAttributes fetch the member lists.
            mGroupPropertyToAttributeMap.put("Groups", ATTR_GROUP_MEMBER);
            mGroupPropertyToAttributeMap.put("Users", ATTR_MEMBER);
            // Contacts every configured directory once to validate its base DN. A realm that
            // cannot be validated raises realm-not-found, and no provider state is left half set,
            // because the array is assigned only after all realms resolve.
            mRealmInfoArr = resolveRealmInfos(dirInfos, EDIRECTORY_REALM_DN_VALIDATOR,
                false);

            // Index 0 always exists here, because resolveRealmInfos throws when no realm results.
            String membershipFilter = mRealmInfoArr[0].getGroupMembershipFilter();
            if (membershipFilter == null) membershipFilter = "";

            membershipFilter = membershipFilter.trim();       // chop the leading and trailing white spaces

            int flen = membershipFilter.length();
            // Example: "<groupMembership>" has length 17 and is bracketed, so the attribute
            // groupMembership is used. "<>" has length 2 and fails the check. A search filter such
            // as "(member={0})" leaves the provider in search mode.
            if (flen > 2 && (membershipFilter.charAt(0) == '<') && (membershipFilter.charAt(flen - 1) == '>'))
            {
                String membershipAttr = membershipFilter.substring(1, flen - 1);
                mUserPropertyToAttributeMap.put("MemberOfGroups", membershipAttr);
                mGroupPropertyToAttributeMap.put("MemberOfGroups", membershipAttr);
                mIsMembershipAttr = true;
            }
       }catch (EngineRuntimeException e)
        {
            // Engine exceptions pass through unchanged. Anything else, including a NamingException
            // from the directory, is wrapped as an unexpected-exception error below.
            throw e;
        }
        catch (Throwable t)
        {
            throw new EngineRuntimeException(t, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
        }
    }
    /**
     * One validator instance is shared by all providers; it holds no state.
     */
    private static final RealmDNValidator EDIRECTORY_REALM_DN_VALIDATOR
        = new RealmDNValidator();

    /**
     * resolveRealmInfos receives the validator as a parameter, so a subclass overriding validate
     * replaces the directory check.
     */
    static class RealmDNValidator
    {
        /**
         * Lists the entries one level below the directory root and returns the last RDN of baseDN
         * if it is one of them, else null. Example: with base "ou=users,o=org1" and a root entry
         * o=org1, it returns "o=org1".
         */
        String validate(EDirectoryProvider prov, DirectoryInfo dirInfo,
            String baseDN) throws NamingException
        {
            InitialLdapContext context = null;
            ArrayList rootObjList = new ArrayList();
            NamingEnumeration entries = null;
            String minNC = null;
            try
            {
                // Binds with the directory's own configured account, using the same
                // binary-attribute list as every other lookup.
                context = prov.getContext(dirInfo.getHost(), dirInfo.getPort(),
                    dirInfo.getPrincipal(), dirInfo.getCredential(),
                    dirInfo.isSSLEnabled(),
                    ProviderUtil.getBinaryAttributesNames(dirInfo.getUserUniqueIDAttribute(),
                        dirInfo.getGroupUniqueIDAttribute(), DEFAULT_ATTR_OBJECT_SID));
                // Only the entry names are read below, so a single attribute is requested per
                // entry.
                String returningAtt [] = {"guID"};
                SearchControls controls = new SearchControls();
                controls.setSearchScope(SearchControls.ONELEVEL_SCOPE);
                controls.setReturningAttributes(returningAtt);

                // An empty name addresses the directory root. Only country, domain and
                // organization entries are candidates for a realm root.
                entries = context.search("", "(|(objectClass=country)"
                    + "(objectClass=domain)(objectClass=organization))", controls);

                while(entries !=null && entries.hasMore())
                {
                    SearchResult res = (SearchResult)entries.next();
                    // Normalized in the same way as the base DN, so the contains check below
                    // compares like with like.
                    rootObjList.add(ProviderUtil.normalizeDN(res.getNameInNamespace()));
                }

            }
            finally
            {
                // Runs even when the search fails, so the pooled connection is always handed back.
                prov.closeResources(entries, context);
            }
            // With no comma, lastIndexOf gives -1, and the whole base DN is taken as its own
            // suffix.
            String suffixDN = baseDN.substring(baseDN.lastIndexOf(",") +1);
            if(rootObjList.contains(suffixDN))
            {
                minNC = suffixDN;
            }
            return minNC;
        }
    }

    /**
     * Validates each directory, drops repeated user base DNs, and gives each realm a name long
     * enough to tell it apart from realms sharing a DN suffix. The returned array keeps configured
     * order. isTest turns logged configuration errors into IllegalArgumentException.
     */
    RealmInfo[] resolveRealmInfos(DirectoryInfo[] dirInfos, RealmDNValidator rdv,
        boolean isTest) throws NamingException
    {
        int dirCnt = dirInfos.length;
        List realmInfoList = new ArrayList(dirCnt);
        // Create comparator that orders the DNs from right to left.
        Map realmInfoMap = new TreeMap(new Comparator()
        {
            @Override
            public int compare(Object o1, Object o2)
            {
                String s1 = (String)o1;
                String s2 = (String)o2;
                int inx1 = s1.length();
                int inx2 = s2.length();
                int minInx = (inx1 < inx2) ? inx1 : inx2;
                while(minInx-- > 0)
                {
                    char c1 = s1.charAt(--inx1);
                    char c2 = s2.charAt(--inx2);
                    if(c1 != c2)
                    {
                        return c1 - c2;
                    }
                }
                // Reached when one string is a suffix of the other. The shorter one sorts first;
                // for example "o=x" sorts before "ou=a,o=x".
                return inx1 - inx2;
            }
        }
        );
        for (int i = 0; i < dirCnt; i++)
        {
            DirectoryInfo dirInfo = dirInfos[i];
            final String baseDN = ProviderUtil.normalizeDN(dirInfo.getUserBaseDN());
            // The root entry name returned here becomes the initial realm name. qualifyRealmName
            // may lengthen it later.
            final String minNC = rdv.validate(this, dirInfo, baseDN);
            if(minNC == null)
            {
                throw new EngineRuntimeException(ExceptionCode.E_OBJECT_NOT_FOUND,
                        null, ExceptionContext.SECURITY_REALM_NOT_FOUND, new Object[]
                        {" for base DN '" + baseDN + "'"});
            }
            RealmInfo realmInfo = new RealmInfo(minNC, dirInfo.getProvider(),
                dirInfo.getHost(), dirInfo.getPort(), dirInfo.getPrincipal(),
                dirInfo.getCredential(), dirInfo.isSSLEnabled(), dirInfo.getSSLSocketFactory(),
                dirInfo.getUserBaseDN(), dirInfo.getUserSearchFilter(), dirInfo.getUserShortNameAttribute(),
                dirInfo.getUserDisplayNameAttribute(), dirInfo.getUserUniqueIDAttribute(),
                dirInfo.getGroupBaseDN(), dirInfo.getGroupSearchFilter(),
                dirInfo.getGroupMembershipFilter(), dirInfo.getGroupShortNameAttribute(),
                dirInfo.getGroupDisplayNameAttribute(), dirInfo.getGroupUniqueIDAttribute(),
                dirInfo.isRestrictMembershipToConfiguredRealms());
            // The first realm with a given base DN wins. Later ones are logged and left out of
            // both the map and the returned list.
            if(!realmInfoMap.containsKey(baseDN))
            {
                realmInfoMap.put(baseDN, realmInfo);
                realmInfoList.add(realmInfo);
            }
            else
            {
                logger.error("The same user base DN '" + baseDN
                    + "' is used in two realms. The second realm is ignored.");
                if (isTest)
                    throw new IllegalArgumentException();
            }
        }
        // There is no default realm -- an exception must be thrown on lookup.

        // Try to qualify each realm name with minimum distinguishing DN suffix.
        // This is done to avoid accidental inversion of realm precedence
        // by qualified realm names: if a realm root is a prefix of DN of
        // another realm, it needs to receive a disambiguating suffix.
        if(realmInfoMap.size() == 0)
        {
            // Reached only when dirInfos is empty, since every other path either adds a realm or
            // throws.
            throw new EngineRuntimeException(ExceptionCode.E_FAILED, null);
        }
        // Walks the sorted realms in adjacent pairs. For each pair it finds the rightmost
        // differing character, backs up to the comma before it, and qualifies the earlier realm
        // with the longer of the suffixes needed against its left and right neighbours.
        Iterator it = realmInfoMap.entrySet().iterator();
        Map.Entry ent = (Map.Entry)it.next();
        String baseDN1 = (String)ent.getKey();
        RealmInfo info1 = (RealmInfo)ent.getValue();
        // min1 carries over from the previous pair. It becomes min0 so the earlier realm's suffix
        // also separates it from the realm before it.
        int min1 = baseDN1.length();
        if(it.hasNext())
        {
            do
            {
                ent = (Map.Entry)it.next();
                String baseDN2 = (String)ent.getKey();
                RealmInfo info2 = (RealmInfo)ent.getValue();
                int min0 = min1;
                min1 = baseDN1.length();
                int min2 = baseDN2.length();
                assert (min1 > 0 && min2 > 0);
                // Afterwards min1 and min2 point at the rightmost mismatch, or reach 0 when one DN
                // is a suffix of the other.
                while((min1 > 0) && (min2 > 0))
                {
                    char charAt = baseDN1.charAt(--min1);
                    if(charAt == baseDN2.charAt(--min2))
                    {
                        continue;
                    }
                    break;
                }
                // True when baseDN1 is a whole comma-bounded suffix of baseDN2, as with "o=x" and
                // "ou=b,o=x". Users of the outer realm then also lie under the inner one.
                if(min1 == 0 && min2 > 0 && baseDN2.charAt(min2 - 1) == ',')
                {
                    logger.error("One realm's user base DN '" + baseDN2 +
                        "' is entirely contained within another realm's user base DN '" +
                        baseDN1 + "'. This might lead to duplicate shortnames.");
                    if (isTest)
                        throw new IllegalArgumentException();
                }
                // Moves left to the comma before the differing RDN, or to -1 when there is none.
                // The substring after that comma starts at a full RDN.
                while(baseDN1.charAt(min1) != ',')
                {
                    if(--min1 < 0)
                    {
                        break;
                    }
                }
                while(baseDN2.charAt(min2) != ',')
                {
                    if(--min2 < 0)
                    {
                        break;
                    }
                }
                // The smaller index gives the longer suffix. Example: "ou=a,o=x" against
                // "ou=b,o=x" differ at 'a', backing up reaches -1, and the whole "ou=a,o=x"
                // becomes the qualifier.
                int theMin = (min1 < min0) ? min1 : min0;
                qualifyRealmName(info1, baseDN1.substring(theMin + 1), isTest);
                // The right member of this pair becomes the left member of the next. Its min1 is
                // the suffix start it needs against the realm just qualified.
                baseDN1 = baseDN2;
                info1 = info2;
                min1 = min2;
            }
            while(it.hasNext());
        }
        else
        {
            // A single realm is qualified with its last RDN only.
            min1 = baseDN1.lastIndexOf(',');
        }
        // Qualifies the last realm in sorted order, which has only a left neighbour.
        qualifyRealmName(info1, baseDN1.substring(min1 + 1), isTest);

        // Built from the list and not from the TreeMap, so callers see realms in configured order.
        return (RealmInfo[])realmInfoList.toArray(new RealmInfo[realmInfoList.size()]);
    }

    /**
     * Replaces the realm name only when the qualifier is longer, so a name is never shortened. It
     * then checks that the group base DN lies under the realm name and only logs when it does not,
     * unless isTest is set.
     */
    private static void qualifyRealmName(RealmInfo info, String qualName, boolean isTest)
    {
        String realmName = info.getRealmName();
        if(realmName.length() < qualName.length())
        {
            realmName = qualName;
            info.setRealmName(realmName);
        }

        //validation for the realm name
        boolean isNotOk = true;

        String groupBaseDN = info.getGroupBaseDN();
        groupBaseDN = ProviderUtil.normalizeDN(groupBaseDN);

        // Example: realm "o=x" with group base "ou=groups,o=x" passes, because the character
        // before the match is a comma. "ou=groups,xo=x" ends with "o=x" but fails that boundary
        // test.
        if(groupBaseDN.endsWith(realmName))
        {
            int lenRealmName = realmName.length();
            int lenGroupBaseDN = groupBaseDN.length();

            if(lenRealmName == lenGroupBaseDN ||
            groupBaseDN.charAt(lenGroupBaseDN-lenRealmName - 1) == ',')
            {
                isNotOk = false;
            }
        }

        if(isNotOk)
        {
            final String msg = "A realm's group base DN '" + groupBaseDN + "' is not a " +
            "subtree of the realm's DN '" + realmName + "'. " +
            "This will make DN lookups for the group fail.";

            logger.error(msg);
            if (isTest)
                throw new IllegalArgumentException();
        }
    }

    /**
     * Returns the field itself, not a copy, and null before initialize has run.
     */
    @Override
    public RealmInfo[] getRealmInfos()
    {
        return mRealmInfoArr;
    }

    /**
     * Each realm is tested first as a user ID and then as a group ID, and the first realm with a
     * match wins. Every test is a separate directory round trip, so a miss costs two searches per
     * realm.
     */
    @Override
    public String getRealmByUniqueId(byte[] principalSid) throws NamingException
    {
        for(int i = 0; i < mRealmInfoArr.length; i++)
        {
            RealmInfo realmInfo = mRealmInfoArr[i];
            if(isSidInThisRealm(realmInfo, principalSid, false))
            {
                return realmInfo.getRealmName();
            }
            else if(isSidInThisRealm(realmInfo, principalSid, true))
            {
                return realmInfo.getRealmName();
            }
        }
        return null;
    }

    /**
     * Returns null when no realm name is a suffix of the DN, or when the DN lies outside that
     * realm's user base DN.
     */
    @Override
    public UserInfo getUserByDN(String userDN, String[] requestedProperties)
        throws NamingException
    {
        RealmInfo realmInfo = getRealmInfoByPrincipalDN(userDN, false);
        if (realmInfo == null)
            return null;
        PrincipalInfo pi = getPrincipalByDN(realmInfo, userDN, requestedProperties, false);
        return (UserInfo)pi;
    }

    /**
     * A UPN is looked up exactly like a short name, through the configured short-name filter.
     */
    @Override
    public UserInfo getUserByUPN(String upn, String[] requestedProperties)
    throws NamingException
    {
        return getUserByShortName(upn, requestedProperties);
    }

    @Override
    public UserInfo getUserByShortName(String userShortName, String[] requestedProperties)
        throws NamingException
    {
        PrincipalInfo pi = getPrincipalByShortName(userShortName, requestedProperties, false);
        return (UserInfo)pi;
    }

    /**
     * Unlike getUserByShortName, returns every match from every realm, in realm order; the result
     * is empty, not null, when nothing matches.
     */
    public UserInfo[] getUsersByShortName(String userShortName, String[] requestedProperties)
    throws NamingException
    {
        List plist = getPrincipalsByShortName(userShortName, requestedProperties, false);
        return (UserInfo[])plist.toArray(new UserInfo[plist.size()]);
    }

    /**
     * Searches realms in order and returns the first realm's match.
     */
    @Override
    public UserInfo getUserByUniqueId(byte[] uid, String[] requestedProperties)
        throws NamingException
    {
        PrincipalInfo pi = getPrincipalBySid(uid, requestedProperties, false);
        return (UserInfo)pi;
    }

    /**
     * Group base DN and group filter are used, otherwise as getUserByDN.
     */
    @Override
    public GroupInfo getGroupByDN(String groupDN, String[] requestedProperties)
        throws NamingException
    {
        RealmInfo realmInfo = getRealmInfoByPrincipalDN(groupDN, false);
        if (realmInfo == null)
            return null;
        PrincipalInfo pi = getPrincipalByDN(realmInfo, groupDN, requestedProperties, true);
        return (GroupInfo)pi;
    }

    @Override
    public GroupInfo getGroupByUPN(String groupUPN, String[] requestedProperties)
    throws NamingException
    {
        return getGroupByShortName(groupUPN, requestedProperties);
    }

    @Override
    public GroupInfo getGroupByShortName(String groupShortName, String[] requestedProperties)
        throws NamingException
    {
        PrincipalInfo pi = getPrincipalByShortName(groupShortName, requestedProperties, true);
        return (GroupInfo)pi;
    }

    public GroupInfo[] getGroupsByShortName(String groupShortName, String[] requestedProperties)
    throws NamingException
    {
        List plist = getPrincipalsByShortName(groupShortName, requestedProperties, true);
        return (GroupInfo[])plist.toArray(new GroupInfo[plist.size()]);
    }

    @Override
    public GroupInfo getGroupByUniqueId(byte[] uid, String[] requestedProperties)
        throws NamingException
    {
        PrincipalInfo pi = getPrincipalBySid(uid, requestedProperties, true);
        return (GroupInfo)pi;
    }

    @Override
    public PrincipalInfoSet searchUsers(String realmDN,
        String searchPattern, PrincipalSearchAttribute searchProperty,
        PrincipalSearchSortType sort, int pageSize,
        String[] requestedProperties, String continueFrom)
        throws NamingException
    {
        // The search pattern and search property swap places here relative to the public
        // signature.
        return _searchPrincipals(realmDN, searchProperty, sort,
            searchPattern, requestedProperties, pageSize,
            continueFrom, false);
    }

    @Override
    public PrincipalInfoSet searchGroups(String realmDN,
        String searchPattern, PrincipalSearchAttribute searchProperty,
        PrincipalSearchSortType sort, int pageSize,
        String[] requestedProperties, String continueFrom)
        throws NamingException
    {
        return _searchPrincipals(realmDN, searchProperty, sort,
            searchPattern, requestedProperties, pageSize,
            continueFrom, true);
    }

    /**
     * Returns null without contacting the directory when the DN is not under the base DN.
     * Otherwise it reads the entry with the base filter reduced to an objectClass presence test,
     * so only entries that also pass the configured filter are returned.
     */
    private PrincipalInfo getPrincipalByDN(RealmInfo realmInfo, String principalDN,
        String[] requestedProperties, boolean isGroup)
        throws NamingException
    {
        String baseDN;
        String baseFilter;
        if (isGroup)
        {
            baseDN = realmInfo.getGroupBaseDN();
            baseFilter = realmInfo.getGroupSearchFilter();
        }
        else
        {
            baseDN = realmInfo.getUserBaseDN();
            baseFilter = realmInfo.getUserSearchFilter();
        }

        String normBaseDN = ProviderUtil.normalizeDN(baseDN);
        String normPrincipalDN = ProviderUtil.normalizeDN(principalDN);
        if (!normPrincipalDN.endsWith(normBaseDN))
            return null;

        // See updateFilter: "(&(objectClass=person)(cn={0}))" becomes
        // "(&(objectClass=person)(objectClass={0}))", and formatting with "*" turns the last term
        // into a presence test.
        baseFilter = updateFilter(baseFilter, ATTR_OBJECT_CLASS);

        String filter = MessageFormat.format(baseFilter, "*");
        String [] searchAttributes = getSearchAttributes(realmInfo, requestedProperties,
            null, isGroup);
        InitialLdapContext context = null;
        try{
            context = getContext(realmInfo.getHost(), realmInfo.getPort(),
            realmInfo.getPrincipal(), realmInfo.getCredential(),
            realmInfo.isSSLEnabled(),ProviderUtil.getBinaryAttributesNames(realmInfo.getUserUniqueIDAttribute(),
                realmInfo.getGroupUniqueIDAttribute(), DEFAULT_ATTR_OBJECT_SID));

            // Searches with the principal DN as the search base instead of reading attributes
            // directly, so the filter can still reject entries of the wrong type.
            Attributes entry = execGetAttributesEx(context, principalDN, filter,
                searchAttributes, realmInfo.getHost(),realmInfo.getPort());
            // An entry that exists but fails the filter gives null, just as a missing entry does.
            if(entry == null) return null;

            if (isGroup)
                return convertToGroupInfo(context, realmInfo, requestedProperties, entry,null,null);
            else
                return convertToUserInfo(context, realmInfo, requestedProperties, entry,null,null);
        }
        catch (NameNotFoundException ex)
        {
            // A missing DN is a normal miss, traced only at moderate level, not an error.
            if (logger.isModerateTraceEnabled())
            {
                final StringBuffer buf = new StringBuffer();
                buf.append("Cannot find principal '");
                buf.append(principalDN);
                buf.append("'\n");
                buf.append(ex.toString());
                logger.traceModerate(buf.toString());
            }
            return null;
        }
        finally
        {
            // Only the context is closed here; execGetAttributesEx closes its own enumeration.
            closeResources(null,context);
        }
    }

    /**
     * Queries every realm even after a hit. With matches in several realms it logs
     * too-many-matches and keeps the last one; for example, hits in realms 0 and 2 return realm
     * 2's principal.
     */
    private PrincipalInfo getPrincipalByShortName(String principalShortName, String[] requestedProperties,
        boolean isGroup) throws NamingException
    {
        PrincipalInfo foundEntry = null;

        for (int i = 0; i < mRealmInfoArr.length; i++)
        {
            RealmInfo realmInfo = mRealmInfoArr[i];
            PrincipalInfo entry = getPrincipal(realmInfo, principalShortName, requestedProperties, isGroup, PrincipalNameFormat.ShortName);
            if (entry == null)
                continue;
            if (foundEntry != null && logger.isErrorEnabled())
            {
                final String principal = isGroup ? "Group" : "User";
                final String attrName = isGroup ? realmInfo.getGroupShortNameAttribute() : realmInfo.getUserShortNameAttribute();
                final String criteria = "Attribute= " + attrName + ", Value= " + principalShortName;
                logger.error("", new EngineRuntimeException(
                    ExceptionCode.SECURITY_TOO_MANY_MATCHES,
                    new Object [] {principal, criteria}));
            }
            foundEntry = entry;
        }
        return foundEntry;
    }

    /**
     * Collects every match from every realm. A realm with no match adds nothing.
     */
    private List getPrincipalsByShortName(String shortName, String[] requestedProperties,
        boolean isGroup) throws NamingException
    {
        List list = new ArrayList();
        for (int i = 0; i < mRealmInfoArr.length; i++)
        {
            List ps = getPrincipalsByShortNameEx(mRealmInfoArr[i], shortName, requestedProperties, isGroup);
            if (ps != null && ps.size() != 0)
                list.addAll(ps);
        }
        return list;
    }

    /**
     * Stops at the first realm that holds the ID.
     */
    private PrincipalInfo getPrincipalBySid(byte[] sid, String[] requestedProperties,
        boolean isGroup) throws NamingException
    {
        for (int i = 0; i < mRealmInfoArr.length; i++)
        {
            RealmInfo realmInfo = mRealmInfoArr[i];
            PrincipalInfo entry = getPrincipal(realmInfo, sid, requestedProperties, isGroup, PrincipalNameFormat.SID);
            if (entry != null)
                return entry;
        }
        return null;
    }

    /**
     * Unlike the short-name lookup, stops at the second match, logs it and returns the first.
     */
    private PrincipalInfo getPrincipalByUPN(String upn, String[] requestedProperties,
        boolean isGroup) throws NamingException
    {
        PrincipalInfo firstFound = null;

        for (int i = 0; i < mRealmInfoArr.length; i++)
        {
            PrincipalInfo pi = getPrincipal(mRealmInfoArr[i], upn,
                requestedProperties, isGroup, PrincipalNameFormat.UPN);
            if (pi != null)
            {
                if(firstFound != null)
                {
                    if(logger.isErrorEnabled())
                    {
                        String principal = isGroup ? "Group" : "User";
                        String criteria = "Attribute= UPN, Value= " + upn;
                        logger.error("", new EngineRuntimeException(
                            ExceptionCode.SECURITY_TOO_MANY_MATCHES,
                            new Object[] {principal, criteria}));
                    }
                    return firstFound;
                }
                firstFound = pi;
            }
        }
        return firstFound;
    }

    /**
     * Builds a filter for the name format and returns the first search result from the realm's
     * base DN, logging when more than one entry matches. For a DN-valued unique ID, the SID is
     * turned into a DN and read directly instead.
     */
    private PrincipalInfo getPrincipal(RealmInfo realmInfo,
        Object principal, String[] requestedProperties,
        boolean isGroup, PrincipalNameFormat nameFormat) throws NamingException
    {
        String baseDN;
        String baseFilter;

        if (isGroup)
        {
            baseDN = realmInfo.getGroupBaseDN();
            baseFilter = realmInfo.getGroupSearchFilter();
        }
        else
        {
            baseDN = realmInfo.getUserBaseDN();
            baseFilter = realmInfo.getUserSearchFilter();
        }

        String filter;

        if (nameFormat == PrincipalNameFormat.ShortName)
        {
            // The short name is escaped before it replaces {0}, so filter delimiters in it cannot
            // change the filter's structure.
            Object[] searchArgs = {ProviderUtil.escapeForSearchEx((String) principal)};
            filter = MessageFormat.format(baseFilter, searchArgs);

        }
        else if (nameFormat == PrincipalNameFormat.SID)
        {
            if(isSidAttributeDN(realmInfo, isGroup))
            {
                // Here the SID bytes encode the DN itself; getPrincipalByDN then checks that the
                // DN is under this realm's base.
                String principalDN = getSearchableSid(realmInfo, isGroup, (byte[])principal);
                return getPrincipalByDN(realmInfo, principalDN, requestedProperties, isGroup);
            }
            else
            {
                String attrname = isGroup ? realmInfo.getGroupUniqueIDAttribute() : realmInfo.getUserUniqueIDAttribute();

               // Repoints the {0} term of the configured filter at the unique-ID attribute and
               // keeps the rest of the filter.
               baseFilter = updateFilter(baseFilter, attrname);
            }
            Object[] searchArgs = {getSearchableSid(realmInfo,isGroup,(byte[])principal)};
            filter = MessageFormat.format(baseFilter,searchArgs);
        }
        else if (nameFormat == PrincipalNameFormat.UPN)
        {
            // Read on every call. An unset or blank property falls back to the mail attribute, and
            // the value is trimmed before use.
            String upnAttrName = System.getProperty("com.fentanix.engine.security.UPNAttribute");
            if (upnAttrName == null || upnAttrName.trim().length() == 0)
                upnAttrName = ATTR_EMAIL;
            baseFilter = updateFilter(baseFilter, upnAttrName.trim());
            Object[] searchArgs = {ProviderUtil.escapeForSearchEx((String) principal)};
            filter = MessageFormat.format(baseFilter, searchArgs);
        }
        else
        {
            throw new RuntimeException("Unsupported PrincipalNameFormat type");
        }

        // Requested properties decide which attributes come back. The ID attribute and objectClass
        // are added in every case.
        String [] searchAttributes = getSearchAttributes(realmInfo, requestedProperties,
            null, isGroup);
        SearchControls controls = ProviderUtil.createSearchControlsEx(searchAttributes);

        InitialLdapContext context = null;
        NamingEnumeration entries = null;
        SearchResult entryResult = null;
        Attributes entry = null;
        String entryDN = null;

        try
        {
            context = getContext(realmInfo.getHost(), realmInfo.getPort(),
            realmInfo.getPrincipal(), realmInfo.getCredential(),
            realmInfo.isSSLEnabled(),ProviderUtil.getBinaryAttributesNames(realmInfo.getUserUniqueIDAttribute(),
                realmInfo.getGroupUniqueIDAttribute(), DEFAULT_ATTR_OBJECT_SID));

            entries = execSearch(context, baseDN, filter, controls,
                realmInfo.getHost(),realmInfo.getPort());
            // No result means not found in this realm, and the caller moves on to the next realm.
            if(entries == null || !entries.hasMore()) return null;
            entryResult = (SearchResult)entries.next();
            // Adds the DN key so the Name and DistinguishedName properties can be read from the
            // entry.
            entry = getEntryWithDN(entryResult);

            // Only logs. The first entry in server order is still returned.
            if (entries.hasMore() && logger.isErrorEnabled())
            {
                final String principalType = isGroup ? "Group" : "User";
                final String criteria = "filter= " + filter;
                logger.error("", new EngineRuntimeException(
                    ExceptionCode.SECURITY_TOO_MANY_MATCHES,
                    new Object [] {principalType, criteria}));
            }
            if (isGroup)
                return convertToGroupInfo(context, realmInfo, requestedProperties, entry,null,null);
            else
                return convertToUserInfo(context, realmInfo, requestedProperties, entry,null,null);
        }
        finally
        {
            closeResources(entries, context);
        }
    }

    /**
     * Same filter as the short-name case of getPrincipal, but converts every result. A search with
     * no results yields an empty list.
     */
    private List getPrincipalsByShortNameEx(RealmInfo realmInfo, String shortName, String[] requestedProperties,
        boolean isGroup) throws NamingException
    {
        final List list = new ArrayList();
        String baseDN;
        String baseFilter;
        if (isGroup)
        {
            baseDN = realmInfo.getGroupBaseDN();
            baseFilter = realmInfo.getGroupSearchFilter();
        }
        else
        {
            baseDN = realmInfo.getUserBaseDN();
            baseFilter = realmInfo.getUserSearchFilter();
        }
        Object[] searchArgs = {ProviderUtil.escapeForSearchEx(shortName)};
        final String filter = MessageFormat.format(baseFilter, searchArgs);
        String[] searchAttributes = getSearchAttributes(realmInfo, requestedProperties,
            null, isGroup);
        final SearchControls controls = ProviderUtil.createSearchControlsEx(searchAttributes);
        InitialLdapContext context = null;
        NamingEnumeration  entries = null;
        SearchResult entryResult = null;
        Attributes entry = null;
        PrincipalInfo pi = null;
        try
        {
            context = getContext(realmInfo.getHost(), realmInfo.getPort(),
                realmInfo.getPrincipal(), realmInfo.getCredential(),
                realmInfo.isSSLEnabled(),ProviderUtil.getBinaryAttributesNames(realmInfo.getUserUniqueIDAttribute(),
                realmInfo.getGroupUniqueIDAttribute(), DEFAULT_ATTR_OBJECT_SID));

            entries = execSearch(context, baseDN, filter, controls,
                realmInfo.getHost(),realmInfo.getPort());
            if(entries == null || !entries.hasMore()) return list;

            while(entries.hasMore())
            {
                entryResult = (SearchResult)entries.next();
                entry = getEntryWithDN(entryResult);

                if(isGroup)
                    pi = convertToGroupInfo(context, realmInfo, requestedProperties, entry,null,null);
                else
                    pi = convertToUserInfo(context, realmInfo, requestedProperties, entry,null,null);
                list.add(pi);
            }
            return list;
        }
        finally
        {
            closeResources(entries, context);
        }
    }

    /**
     * Changes the result's own Attributes in place and keeps any DN value already present.
     */
    private Attributes getEntryWithDN(SearchResult entryResult)
        throws NamingException
    {
        final Attributes entry = entryResult.getAttributes();
        final String entryDN = entryResult.getNameInNamespace();
        if (entry.get(ATTR_DISTINGUISHED_NAME) == null)
            entry.put(ATTR_DISTINGUISHED_NAME, entryDN);
        return entry;
    }

    /**
     * Chooses one of three encodings of the ID bytes for use in a filter. The guID case returns
     * null unless the array has 24 bytes; see getSearchableSecurityId.
     */
    public String getSearchableSid(RealmInfo realmInfo, boolean isGroup, byte[] sid)
    {
        String sidstr = null;
        String attrname = isGroup ? realmInfo.getGroupUniqueIDAttribute() : realmInfo.getUserUniqueIDAttribute();

        if(ProviderUtil.isSidAttributeBinary(attrname, isGroup, DEFAULT_ATTR_OBJECT_SID))
        {
            if(DEFAULT_ATTR_OBJECT_SID.equalsIgnoreCase(attrname))
            {
                sidstr = getSearchableSecurityId(sid);
            }
            else
            {
                sidstr = ProviderUtil.getSearchableSidForBinarySidAttribute(sid);
            }
        }
        else
        {
            sidstr = ProviderUtil.getSearchableSidForStringSidAttribute(sid);
        }
        return sidstr;
    }

    /**
     * True when the configured unique-ID attribute is dn, compared without case.
     */
    private boolean isSidAttributeDN(RealmInfo realmInfo, boolean isGroup)
    {
        boolean isSidDn = false;
        String uSid = realmInfo.getUserUniqueIDAttribute();
        String gSid = realmInfo.getGroupUniqueIDAttribute();
        if(isGroup && ("dn".equalsIgnoreCase(gSid) || "DN".equalsIgnoreCase(gSid)) )
            isSidDn = true;
        if(!isGroup && ("dn".equalsIgnoreCase(uSid) || "DN".equalsIgnoreCase(uSid)))
            isSidDn = true;
        return  isSidDn;
    }

    /**
     * Checks whether the ID exists under this realm. For a DN-valued ID this is a DN lookup;
     * otherwise it is a subtree search from the realm name. Failures while encoding the ID count
     * as not present instead of propagating.
     */
    private boolean isSidInThisRealm(RealmInfo realmInfo, byte[] sid, boolean isGroup) throws NamingException
    {
        if(isSidAttributeDN(realmInfo,isGroup))
        {
            String principalDN = getSearchableSid(realmInfo, isGroup, sid);
            // No properties are requested; only the existence of the entry matters.
            String[] searchArgs = new String[0];
            PrincipalInfo prin = getPrincipalByDN(realmInfo, principalDN, searchArgs, isGroup);
            if(prin != null)
                return true;
            return false;
        }
        String filter = null;
        if(!isGroup)
        {
            // Uses a bare equality filter on the ID attribute and not the configured user filter,
            // so any entry type holding the value counts.
            final String mSidFilter = "(" + realmInfo.getUserUniqueIDAttribute() + "={0})";
            try{
                Object[] searchArgs = {getSearchableSid(realmInfo,false,sid)};
                filter = MessageFormat.format(mSidFilter,searchArgs);
            }catch (Exception e) {
                // Any failure while building the filter, such as an encoding error, makes the ID
                // count as not in this realm.
                return false;
            }
        }
        else
        {
            final String groupFilter = "(" + realmInfo.getGroupUniqueIDAttribute() + "={0})";
            try{
                Object[] gsearchArgs = {getSearchableSid(realmInfo,true,sid)};
                filter = MessageFormat.format(groupFilter,gsearchArgs);
            }catch (Exception e) {
                return false;
            }
        }
        InitialLdapContext context = null;
        NamingEnumeration entries = null;
        try
        {
            context = getContext(realmInfo.getHost(), realmInfo.getPort(),
            realmInfo.getPrincipal(), realmInfo.getCredential(),
            realmInfo.isSSLEnabled(),ProviderUtil.getBinaryAttributesNames(realmInfo.getUserUniqueIDAttribute(),
            realmInfo.getGroupUniqueIDAttribute(), DEFAULT_ATTR_OBJECT_SID));
            String returningAtt [] = {"guID"};
            SearchControls controls = new SearchControls();
            controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
            controls.setReturningAttributes(returningAtt);
            // Searches from the realm name and not the base DN, so entries anywhere under the
            // realm root match.
            entries = execSearch(context, realmInfo.getRealmName(), filter, controls,
                realmInfo.getHost(),realmInfo.getPort());
            if (!entries.hasMore())
                return false;
            return true;
        }
        finally
        {
            closeResources(entries, context);
        }
    }

    /**
     * Reads the DN first, because the member checks and the parent-group search both need it.
     * Member lists and parent groups are filled only when requested. Name fields go through the
     * four-argument getAttribute, so the multi-valued cn choice in getAttributeValue is not
     * applied to groups.
     */
    private GroupInfo convertToGroupInfo(InitialLdapContext context, RealmInfo realmInfo,
        String[] requestedProperties, Attributes groupEntry,String ContinueFrm, String searchPattern) throws NamingException
    {
        final boolean needParentGroups = ProviderUtil.needProperty(requestedProperties,"MemberOfGroups");
        final boolean needMemberUsers = ProviderUtil.needProperty(requestedProperties, "Users");
        final boolean needMemberGroups = ProviderUtil.needProperty(requestedProperties, "Groups");

        final GroupInfo groupInfo = new GroupInfo();

        String propName = null;
        String[] newRequestedProeprties = {"ShortName" };
        propName = "DistinguishedName";
        String entryDN = getAttribute(realmInfo, groupEntry, propName, true);
        groupInfo.setDistinguishedName(entryDN);

        List memberUsers = null;
        List memberGroups = null;
        // getMember can throw realm-not-found and abort the whole conversion; see there.
        if (needMemberUsers)
            memberUsers = getMember(realmInfo, groupEntry, entryDN, ATTR_MEMBER);
        if (needMemberGroups)
            memberGroups = getMember(realmInfo, groupEntry, entryDN, ATTR_GROUP_MEMBER);

        String[] attrValues;
        // May cost an extra search when the guID value is missing from the entry; see getGuid.
        groupInfo.setId(getIdAttribute(realmInfo, groupEntry, context, true));

        propName = "ShortName";
        groupInfo.setShortName(getAttribute(realmInfo, groupEntry, propName, true));
        propName = "DisplayName";
        groupInfo.setDisplayName(getAttribute(realmInfo, groupEntry, propName, true));
        propName = "Name";
        groupInfo.setName(getAttribute(realmInfo, groupEntry, propName,true));
        if (needParentGroups)
            addParentGroups(realmInfo, groupInfo, entryDN, groupEntry, true);

        // A null list means the attribute was absent, so the property stays unset and does not
        // become an empty array.
        if (needMemberGroups && memberGroups != null)
        {
            attrValues = (String[])memberGroups.toArray(new String[memberGroups.size()]);
            groupInfo.setGroups(attrValues);
        }
        if (needMemberUsers && memberUsers != null)
        {
            attrValues = (String[])memberUsers.toArray(new String[memberUsers.size()]);
            groupInfo.setUsers(attrValues);
        }
        return groupInfo;
    }

    /**
     * Returns the member DNs that fall under some configured realm, or null when the attribute is
     * missing or empty. A member outside every realm is skipped when the realm restricts
     * membership to configured realms, and throws realm-not-found otherwise.
     */
    private List getMember(RealmInfo realmInfo, Attributes groupEntry, String entryDN, String memberAttributeName) throws NamingException
    {
        final Attribute memberAttr = groupEntry.get(memberAttributeName);
        if (memberAttr == null || memberAttr.size() <= 0)
            return null; // a group may have no member attribute at all
        final boolean isModerateTraceEnabled = logger.isModerateTraceEnabled();
        final List memberList = new ArrayList();
        NamingEnumeration members = memberAttr.getAll();

        while (members.hasMore())
        {
            // Values are cast to String, so the member attributes must not be in the
            // binary-attribute list.
            String memberDN = (String)members.next();
            if (memberDN == null)
            {
                continue;
            }
            // Realm choice is by DN suffix only; no directory call is made per member.
            final RealmInfo memRealmInfo = getRealmInfoByPrincipalDN(memberDN, false);
            if (memRealmInfo == null)
            {
                if (realmInfo.isRestrictMembershipToConfiguredRealms())
                {
                    if (isModerateTraceEnabled)
                    {
                        final String msg = MessageFormat.format("Cannot find configured realm in FEM for member ({0}), when resolving this member from group ({1}).", memberDN, entryDN);
                        logger.traceModerate(msg);
                    }
                    continue;
                }
                else
                {
                    // Without the restriction, one unresolvable member fails the lookup of the
                    // whole group.
                    final String msg = MessageFormat.format("for member [{0}] (when resolving this member from group [{1}])", memberDN, entryDN);
                    throw new EngineRuntimeException(ExceptionCode.E_OBJECT_NOT_FOUND, null,
                        ExceptionContext.SECURITY_REALM_NOT_FOUND, new Object[]{msg});
                }
            }
            memberList.add(memberDN);
        }
        return memberList;
    }

    /**
     * In attribute mode, reads the parent DNs straight from the entry, which holds them because
     * getSearchAttributes includes the attribute. Otherwise it runs the membership search in every
     * realm's group base and joins the results in realm order.
     */
    private void addParentGroups(RealmInfo childRealmInfo, PrincipalInfo principalInfo, String entryDN,
            Attributes entry, boolean isGroup) throws NamingException
    {
        String[] arr = null;
        if(mIsMembershipAttr)
        {
            arr = getMultiValueAttribute(childRealmInfo, entry, "MemberOfGroups", isGroup);
        }
        else
        {
            final int len = mRealmInfoArr.length;
            final List list = new ArrayList();
            for(int i = 0; i < len; i++)
            {
                addParentGroupsEx(list, mRealmInfoArr[i], entryDN, isGroup);
            }
            arr = (String[])list.toArray(new String[list.size()]);
        }
        // Set in every case, so a principal with no parents gets an empty array and not null.
        principalInfo.setMemberOfGroups(arr);
    }

    /**
     * Fills the {0} of the realm's membership filter with the escaped child DN and adds the full
     * name of every matching group to parentGroupList. Each call opens and closes its own context.
     */
    private void addParentGroupsEx(List parentGroupList, RealmInfo realmInfo, String entryDN,
        boolean isGroup) throws NamingException
    {
        final String baseDN = realmInfo.getGroupBaseDN();
        Object[] searchArgs= {ProviderUtil.escapeForSearchEx(entryDN)};
        final String filter = MessageFormat.format(realmInfo.getGroupMembershipFilter(), searchArgs);
        int totalResults = 0;
        List list = new ArrayList();

        NamingEnumeration entries = null;
        InitialLdapContext newCtx = null;
        try
        {
            // Only the entry names are used, so a single small attribute is returned per group.
            String[] returnedAtts = {"objectClass"};
            SearchControls searchCtls = ProviderUtil.createSearchControlsEx(returnedAtts);

            newCtx = getContext(realmInfo.getHost(), realmInfo.getPort(),
                realmInfo.getPrincipal(), realmInfo.getCredential(),
                realmInfo.isSSLEnabled(),ProviderUtil.getBinaryAttributesNames(realmInfo.getUserUniqueIDAttribute(),
                realmInfo.getGroupUniqueIDAttribute(), DEFAULT_ATTR_OBJECT_SID));

            entries = execSearch(newCtx, baseDN, filter, searchCtls,
                realmInfo.getHost(),realmInfo.getPort());
            while(entries != null && entries.hasMore())
            {
                SearchResult entryResult = (SearchResult)entries.next();
                final String parentDN = entryResult.getNameInNamespace();
                parentGroupList.add(parentDN);
            }
        }
        finally
        {
           closeResources(entries, newCtx);
        }
        final String[] arr = (String[])list.toArray(new String[list.size()]);
    }

    /**
     * Resolves the property to an attribute name and returns the attribute's first value through
     * ProviderUtil.getAttribute.
     */
    private String getAttribute(RealmInfo realmInfo, Attributes entry, String propName, boolean isGroup) throws NamingException {
        String attrName = getAttributeName(realmInfo, propName, isGroup);
        String attrValue = ProviderUtil.getAttribute(entry, attrName);
        return attrValue;
    }

    /**
     * The ID is read first, then the name fields. These go through getAttributeValue with the
     * paging arguments, so a multi-valued cn can yield the value that matches the search. Parent
     * groups are added last and only when requested.
     */
    private UserInfo convertToUserInfo(InitialLdapContext context, RealmInfo realmInfo,
        String[] requestedProperties, Attributes userEntry, String ContinueFrm, String searchPattern) throws NamingException
    {
        final UserInfo userInfo = new UserInfo();

        String propName = null;

        propName = "Id";
        userInfo.setId(getIdAttribute(realmInfo, userEntry, context, false));

        propName = "ShortName";
        // When short name or display name map to cn and a search pattern is given, the stored
        // value can be the lower-cased alternate cn chosen by getAttributeValue.
        userInfo.setShortName(getAttribute(realmInfo, userEntry, propName,false, ContinueFrm, searchPattern));

        propName = "DisplayName";
        userInfo.setDisplayName(getAttribute(realmInfo, userEntry, propName, false, ContinueFrm, searchPattern));

        propName = "DistinguishedName";
        userInfo.setDistinguishedName(getAttribute(realmInfo, userEntry, propName, false, ContinueFrm, searchPattern));

        propName = "Email";
        userInfo.setEmailAddress(getAttribute(realmInfo, userEntry, propName, false, ContinueFrm, searchPattern));
        propName = "Name";
        userInfo.setName(getAttribute(realmInfo, userEntry, propName, false, ContinueFrm, searchPattern));

        // propName is still Name, which maps to the DN key, so this reads the entry's full DN and
        // skips the paging-specific cn choice.
        String entryDN = getAttribute(realmInfo, userEntry, propName, false);
        if (ProviderUtil.needProperty(requestedProperties, "MemberOfGroups"))
        {
            addParentGroups(realmInfo, userInfo, entryDN, userEntry, false);
        }
        return userInfo;
    }

    private String getAttribute(RealmInfo realmInfo, Attributes entry, String propName,
    boolean isGroup, String ContinueFrm, String searchPattern) throws NamingException
    {
        String attrName = getAttributeName(realmInfo, propName, isGroup);
        String attrValue = getAttributeValue(entry, realmInfo,attrName, ContinueFrm, searchPattern);

        return attrValue;
    }

    /**
     * Returns the first value of the attribute, except for a cn with several values during a
     * pattern search. There it compares the first and last values, lower-cased, against the
     * pattern and the continuation value. It may return the text "null" or "retainContinueFrm",
     * which getPrincipalList treats as skip and keep-token markers.
     */
    private String getAttributeValue(Attributes entry, RealmInfo realmInfo,
        String attrName, String ContinueFrm, String searchPattern) throws NamingException
    {
        String attrvalue =null;
        // The marker text "null", not a null reference, is returned when no branch below picks a
        // value.
        String returnValue = "null";
        Attribute attr = entry.get(attrName);
        // The comparison is exact, so only the attribute named in lower case as cn gets the
        // special handling.
        if(attr != null && attrName.equals(ATTR_CN))
        {
            if(attr.size() > 1 && searchPattern != null)
            {
                final String realCN = ((String)attr.get(0)).toLowerCase();
                final String otherNameCN = ((String)attr.get(attr.size()-1)).toLowerCase();

                // Example: pattern "j*" becomes the regex "j.*". For the values "Smith" and
                // "Jones", only "jones" matches, and with no continuation "jones" is returned.
                final String pattern = getSearchPattern(searchPattern);
                final Pattern p = Pattern.compile(pattern);
                final Matcher realCNMatcher = p.matcher(realCN);
                final Matcher otherNameMatcher = p.matcher(otherNameCN.toLowerCase());

                //First attribute value entry is retained in CN, other than CN attributes are appended.
                //But if ContinueFrm is null, find lexicographical minimum of them and return that.
                //Else calculation of ContinueFrm is supposed to occur only with lowest value in set of
                //returned values, return that. Returning ContinueFrm if none of both catch that.
                //We use pattern to prohibit invalid CN values from partipating in search.
                if(ContinueFrm == null)
                {
                    // When both values match, the lexically smaller one is returned, so the entry
                    // sorts under the value the server sort most likely placed it by.
                    if(realCNMatcher.matches() && otherNameMatcher.matches())
                    {
                        if(realCN.compareTo(otherNameCN) < 0)
                            returnValue = realCN;
                        else
                            returnValue = otherNameCN;
                    }
                    else if(realCNMatcher.matches())
                        returnValue = realCN;
                    else
                        returnValue = otherNameCN;
                }
                else if(ContinueFrm != null)
                {
                    ContinueFrm = ContinueFrm.toLowerCase();
                    //We calculate lexicographical range between other attribute values and the first
                    //value in mutli-valued set. This makes sure, that continueString is bracketing other entries box.
                    //If bracketing is proper, then we return lexicographical minimum in the box . Else ContinueFrom.
                    String minCN = null;
                    String maxCN = null;
                    // Example: values "beta" and "delta" with continuation "charlie" give
                    // "retainContinueFrm", since the continuation lies between them. With
                    // continuation "alpha" the result is "beta".
                    if(realCNMatcher.matches() && otherNameMatcher.matches())
                    {
                        minCN = (realCN.compareTo(otherNameCN) < 0) ? realCN : otherNameCN;
                        maxCN = (realCN.compareTo(otherNameCN) > 0) ? realCN : otherNameCN;
                        if((minCN.compareTo(ContinueFrm) < 0) && (ContinueFrm.compareTo(maxCN) < 0))
                            returnValue = "retainContinueFrm";
                        else
                            returnValue = minCN;
                    }
                    else if(realCNMatcher.matches())
                    {
                        // A single matching value at or after the continuation is returned. One
                        // before it means the entry belongs to an earlier page.
                        if((realCN.toLowerCase()).compareTo(ContinueFrm.toLowerCase()) >= 0)
                            returnValue = realCN;
                        else if(realCN.toLowerCase().compareTo(ContinueFrm.toLowerCase()) <0)
                            returnValue = "retainContinueFrm";
                    }
                    else if(otherNameMatcher.matches())
                    {
                        if((otherNameCN.toLowerCase()).compareTo(ContinueFrm.toLowerCase()) >=0)
                            returnValue = otherNameCN;
                        else if((ContinueFrm.toLowerCase()).compareTo(otherNameCN.toLowerCase()) >0)
                            returnValue = "retainContinueFrm";
                    }
                }
                // In this branch the result is lower-cased, while the plain path below returns the
                // value as stored.
                return returnValue;
            }
        }

        // A missing attribute returns null; the first value is cast to String.
        if(null != attr)
            return (String)attr.get(0);
        return attrvalue;
    }

    /**
     * Turns a filter pattern into a regex only through its stars. "*son" becomes ".*son", "smi*"
     * becomes "smi.*", "smith" becomes "smith.*", and null becomes ".*", which matches everything.
     */
    private String getSearchPattern(String patternStr)
    {
        String pattern = ".*";
        if(patternStr != null)
        {
            if(patternStr.indexOf("*")==0)
                pattern = ".*"+patternStr.substring(1, patternStr.length());
            else if(patternStr.indexOf("*") > 0)
                pattern = patternStr.substring(0,patternStr.lastIndexOf("*")).concat(".*");
            else
                pattern = patternStr.concat(".*");
        }
        return pattern;
    }

    /**
     * Produces the ID bytes stored on the principal. A guID value is packed by convertSidString
     * into a 24-byte form, other binary IDs go through bytesToSidFormat, and string IDs go through
     * stringToSidFormat.
     */
    private byte[] getIdAttribute(RealmInfo realmInfo, Attributes entry,
        InitialLdapContext ctxt, boolean isGroup) throws NamingException
    {
        String propName = "Id";
        final String sidAttrName = getAttributeName(realmInfo, propName, isGroup);

        boolean isSidAttrBinary = ProviderUtil.isSidAttributeBinary(sidAttrName, isGroup, DEFAULT_ATTR_OBJECT_SID);

        final byte[] sid;

        if (isSidAttrBinary)
        {
            if(DEFAULT_ATTR_OBJECT_SID.equalsIgnoreCase(sidAttrName))
            {
                //The guID may be missing from the entry; getGuid then reads it from the directory again.
                final byte[] idByteArr = getGuid(entry, sidAttrName, ctxt, realmInfo, isGroup);
                sid = convertSidString(idByteArr);
            }
            else
            {
                // A missing binary ID here is not re-read from the directory, unlike the guID
                // case.
                final byte[] idByteArr = ProviderUtil.getRequiredByteAttribute(entry, sidAttrName);
                sid = ProviderUtil.bytesToSidFormat(idByteArr);
            }
        }
        else
        {
            final String idStr = ProviderUtil.getRequiredAttribute(entry, sidAttrName);
            sid = ProviderUtil.stringToSidFormat(idStr);
        }
        return sid;
    }

    /**
     * Reads the guID from the entry, and when that fails with EngineRuntimeException, searches for
     * the entry again by its first RDN. If the search returns several entries, the last one's
     * value is kept.
     */
    private byte[] getGuid(Attributes entry, String attrName, InitialLdapContext ctxt, RealmInfo realmInfo, boolean isGroup) throws NamingException
    {
        byte[] idStr = null;
        try{
            idStr = ProviderUtil.getRequiredByteAttribute(entry, attrName);
        }catch(EngineRuntimeException e){
            final NamingEnumeration results = recheckCtxt(entry, attrName, ctxt, realmInfo, isGroup);
            while(results.hasMore()){
                final SearchResult entryResult = (SearchResult)results.next();
                final Attributes attrs = entryResult.getAttributes();
                idStr = ProviderUtil.getRequiredByteAttribute(attrs, attrName);
            }
        }
        return idStr;
    }

    /**
     * Same retry as getGuid, for the value of the search attribute used in paging, passing the
     * pattern and continuation to getAttributeValue.
     */
    private String chckRequiredAttriubute(Attributes entry, String attrName, InitialLdapContext ctxt, RealmInfo realmInfo, boolean isGroup, String searchPattern, String ContinueFrom) throws NamingException{

        String result = null;
        try
        {
            result = getAttributeValue(entry, realmInfo, attrName, ContinueFrom, searchPattern);
        }
        catch(EngineRuntimeException e)
        {
            final NamingEnumeration enumaration = recheckCtxt(entry, attrName, ctxt, realmInfo, isGroup);
            while(enumaration.hasMore()){
                final SearchResult entryResult = (SearchResult)enumaration.next();
                final Attributes attrs = entryResult.getAttributes();
                result = getAttributeValue(attrs, realmInfo, attrName, ContinueFrom, searchPattern);
            }
        }
        return result;
    }

    /**
     * Searches the realm's base DN subtree for entries whose configured filter matches the value
     * of the entry's first RDN, returning only attrName. It runs on the caller's context, which
     * keeps any request controls set on it.
     */
    private NamingEnumeration recheckCtxt(Attributes entry, String attrName, InitialLdapContext ctxt, RealmInfo realmInfo, boolean isGroup) throws NamingException
    {
        String returningAtt[] = {attrName};
        String baseDN = isGroup ? realmInfo.getGroupBaseDN() : realmInfo.getUserBaseDN();
        String baseFilter = isGroup ? realmInfo.getGroupSearchFilter() : realmInfo.getUserSearchFilter();
        final String searchString = getAttribute(realmInfo, entry, "DistinguishedName", isGroup, null, null);
        String dnString [] = searchString.split(",");
        final String searchString1 = dnString[0];

        // Example: DN "cn=user1,ou=users,o=x" gives the RDN "cn=user1". Removing the first "cn"
        // and then the first "=" leaves "user1", which fills {0} of the base filter.
        String searchString11 = searchString1.replaceFirst("cn", "");
        searchString11 = searchString11.replaceFirst("=", "");
        Object[] values = {searchString11};
        String filter = MessageFormat.format(baseFilter, values);

        final SearchControls searchCtrls = new SearchControls();
        searchCtrls.setSearchScope(SearchControls.SUBTREE_SCOPE);
        searchCtrls.setReturningAttributes(returningAtt);
        return ctxt.search(baseDN, filter, searchCtrls);
    }

    /**
     * Id, ShortName and DisplayName come from the realm configuration through ProviderUtil. Every
     * other property comes from the shared map, and an unknown property gives null.
     */
    private String getAttributeName(RealmInfo realmInfo, String propName, boolean isGroup)
    {
        String attrName = null;
        if ("Id".equals(propName))
        {
            attrName = ProviderUtil.getSidAttribute(realmInfo, isGroup);
        }
        else if ("ShortName".equals(propName))
        {
            attrName = ProviderUtil.getShortNameAttribute(realmInfo, isGroup);
        }
        else if ("DisplayName".equals(propName))
        {
            attrName = ProviderUtil.getDisplayNameAttribute(realmInfo, isGroup);
        }
        else
        {
            if (isGroup)
                attrName = (String)mGroupPropertyToAttributeMap.get(propName);
            else
                attrName = (String)mUserPropertyToAttributeMap.get(propName);
        }
        return attrName;
    }

    private String[] getMultiValueAttribute(RealmInfo realmInfo, Attributes entry,
            String propName, boolean isGroup) throws NamingException
    {
        final String attrName = getAttributeName(realmInfo, propName, isGroup);
        return getMultiValueAttribute(entry, attrName);
    }

    /**
     * Gathers every non-null value of the attribute, in the order the enumeration returns them. A
     * missing attribute gives an empty array.
     */
    private String[] getMultiValueAttribute(Attributes entry, String attrName)
        throws NamingException
    {
        final List attrValues = new ArrayList();
        final Attribute oldAttr = entry.get(attrName);

        if (oldAttr != null)
        {
            final NamingEnumeration oldValueList = oldAttr.getAll();
            while (oldValueList.hasMore())
            {
                Object oldValue = oldValueList.next();
                if (oldValue != null)
                {
                    attrValues.add(oldValue);
                }
            }
        }
        return (String[])attrValues.toArray(new String[attrValues.size()]);
    }

    private PrincipalInfoSet _searchPrincipals(String realmDN,
        PrincipalSearchAttribute searchProperty, PrincipalSearchSortType sort,
        String searchPattern, String[] requestedProperties, int pageSize,
        String continueFrom, boolean isGroup) throws NamingException
    {
        if(mSSSUsage)
            return searchPrincipals(realmDN, searchProperty, sort, searchPattern, requestedProperties, pageSize, continueFrom, isGroup);
        else
            return searchPrincipals_withoutSSS(realmDN, searchProperty, sort, searchPattern, requestedProperties, pageSize, continueFrom, isGroup);

    }

    /**
     * Runs a sorted, paged search. The server sorts by the search attribute, and the continuation
     * token tells where the previous page stopped. When conversion skips entries and the page is
     * short, it searches again from the new token and merges, until the page is full or no token
     * is left.
     */
    private PrincipalInfoSet searchPrincipals(String realmDN, PrincipalSearchAttribute searchProperty,
            PrincipalSearchSortType sort, String searchPattern, String[] requestedProperties,
            int pageSize, String continueFrom, boolean isGroup)
            throws NamingException
    {
        // forceMatch makes an unknown realm DN throw realm-not-found instead of returning null.
        final RealmInfo realmInfo = getRealmInfoByPrincipalDN(realmDN, true);
        final String baseDN;
        String baseFilter;
        if (isGroup)
        {
            baseDN = realmInfo.getGroupBaseDN();
            baseFilter = realmInfo.getGroupSearchFilter();
        }
        else
        {
            baseDN = realmInfo.getUserBaseDN();
            baseFilter = realmInfo.getUserSearchFilter();
        }

        String searchAttribute = ProviderUtil.getShortNameAttribute(realmInfo, isGroup);
        // For a display-name search, the {0} term of the configured filter is repointed at the
        // display-name attribute, and the server sorts on that attribute too.
        if (PrincipalSearchAttribute.DISPLAY_NAME == searchProperty)
        {
            searchAttribute = ProviderUtil.getDisplayNameAttribute(realmInfo, isGroup);
            baseFilter = updateFilter(baseFilter, searchAttribute);
        }

        // Stars are kept as wildcards; only parentheses and NUL are escaped.
        Object[] searchArgs = {escapeSearchPattern(searchPattern)};
        String filter = MessageFormat.format(baseFilter, searchArgs);
        // The sort attribute is always returned, so chckRequiredAttriubute can read it for the
        // continuation token.
        String[] searchAttributes = getSearchAttributes(realmInfo, requestedProperties,
            searchAttribute, isGroup);
        SearchControls searchCtrls = new SearchControls();
        searchCtrls.setSearchScope(SearchControls.SUBTREE_SCOPE);
        searchCtrls.setReturningAttributes(searchAttributes);

        InitialLdapContext context = null;
        NamingEnumeration entries = null;
        String finalFilter = null;
        try
        {
            context = getContext(realmInfo.getHost(), realmInfo.getPort(),
                        realmInfo.getPrincipal(), realmInfo.getCredential(),
                        realmInfo.isSSLEnabled(), ProviderUtil.getBinaryAttributesNames(
                        realmInfo.getUserUniqueIDAttribute(),
                        realmInfo.getGroupUniqueIDAttribute(), DEFAULT_ATTR_OBJECT_SID));
            try
            {
                boolean isAscendingSort = true;
                // Only ascending order is served; the sort key below is built from
                // isAscendingSort, which stays true.
                if(sort == PrincipalSearchSortType.DESCENDING)
                    throw new EngineRuntimeException(
                        ExceptionCode.SECURITY_SORT_TYPE_DESCENDING_NOT_SUPPORTED,
                        PrincipalSearchSortType.DESCENDING);

                // The control is marked critical, so a server without sort support fails the
                // search instead of returning entries in an unsorted order.
                final Control sortCtrl = new SortControl(new SortKey[]{
                       new SortKey(searchAttribute, isAscendingSort, null)}, true);

                final Control[] serverCtrls = {sortCtrl};
                // Request controls stay on the context, so every later search through it,
                // including the refill searches below and recheckCtxt, is also sorted.
                context.setRequestControls(serverCtrls);
                int begDupPos = 1;

                String continueString = null;
                if(continueFrom != null)
                {
                    // Example: token "0000000002smith" gives begDupPos 2 and value "smith". The
                    // filter gets "(cn>=smith)", and for a page size of 10 the count limit is
                    // (2-1)+10+1 = 12, so the one "smith" entry already returned can be skipped.
                    String dups = continueFrom.substring(0, DUPLICATES_LENGTH);
                    begDupPos = Integer.parseInt(dups);
                    continueString = continueFrom.substring(DUPLICATES_LENGTH);

                    //Some of the entries might have other than alphanumeric values as their searchAttribute values.
                    //They can leak into the entries here as values, even though our search filter has semantics,
                    //that prohibits such entries from being returned from the server .  Escaping the value here
                    //will prohibit the entries from entering into returned entries after <= queries .
                    continueString = ProviderUtil.escapeForSearchEx(continueString);
                }

                if(continueString == null)
                    finalFilter = filter;
                else
                {
                    // Appends a greater-or-equal bound on the sort attribute to the original
                    // filter, so the search starts again at the last value shown.
                    if(isAscendingSort)
                    {
                        Object[] args = {filter, searchAttribute, continueString};
                        finalFilter = MessageFormat.format("(&{0}({1}>={2}))", args);
                    }
                }
                // search with the >= leaking values
                // because we want to find ALL remaining entries INCLUDING all "duplicates";
                // one extra entry is fetched to determine continueFrom
                searchCtrls.setCountLimit( (begDupPos-1) + pageSize + 1);
            }
            catch(IOException ioex)
            {
                throw new RuntimeException(ioex);
            }

            // The first page runs with the filter and count limit built above.
            entries = execSearch(context, baseDN, finalFilter, searchCtrls,
                        realmInfo.getHost(),realmInfo.getPort());
            PrincipalInfoSet pinfoSet = null;

            // Page size and fetch size are equal for the first pass.
            pinfoSet = getPrincipalList(context, realmInfo, requestedProperties,
                    entries,  pageSize, pageSize, continueFrom, searchAttribute, isGroup,
                    searchPattern);

            // A page comes back short when getPrincipalList skipped entries through the marker
            // values. In that case, further searches start from the returned token.
            if(pinfoSet.getPrincipalInfos() != null && pinfoSet.getPrincipalInfos().length < pageSize)
            {
                String oldString = null;
                int loop = 1;
                while( pinfoSet.getPrincipalInfos().length < pageSize && (pinfoSet.getContinueFrom() != null ))
                {
                    int begDupPos = 1;
                    PrincipalInfoSet pinfoSetLoop = null;
                    final int sizeToBring = pageSize - pinfoSet.getPrincipalInfos().length;
                    // A token equal to the text null falls back to the caller's original
                    // continueFrom.
                    final String continueFrmLoop = pinfoSet.getContinueFrom().equals("null")? continueFrom : pinfoSet.getContinueFrom();

                    String continueString = null;
                    if(continueFrmLoop != null)
                    {
                        String dups = continueFrmLoop.substring(0, DUPLICATES_LENGTH);
                        begDupPos = Integer.parseInt(dups);
                        continueString = continueFrmLoop.substring(DUPLICATES_LENGTH);
                        continueString = ProviderUtil.escapeForSearchEx(continueString);

                        // The same value coming back without progress widens the next fetch
                        // window. loop counts how many times in a row that happened.
                        if(continueString.equals(oldString))
                           loop++;
                        oldString = continueString;
                    }
                    Object args [] = {filter, searchAttribute, continueString};
                    finalFilter = MessageFormat.format("(&{0}({1}>={2}))",args);
                    // Example: page size 10 with 7 already collected asks for 3 more, fetching 10
                    // entries with a limit of 11. After one round without progress on the same
                    // token, it fetches 20 with a limit of 21.
                    final int entriesSize = pageSize * loop;
                    searchCtrls.setCountLimit((begDupPos-1) + entriesSize + 1);
                    final NamingEnumeration entriesLoop = execSearch(context, baseDN,
                        finalFilter, searchCtrls, realmInfo.getHost(),realmInfo.getPort());

                    try
                    {
                        pinfoSetLoop = getPrincipalList(context, realmInfo, requestedProperties,
                            entriesLoop,  sizeToBring, entriesSize, continueFrmLoop, searchAttribute, isGroup, searchPattern);
                    }
                    finally
                    {
                        // Only this round's enumeration is closed; the context is reused and
                        // closed in the outer finally.
                        closeResources(entriesLoop, null);
                    }
                    final int initialSize = pinfoSet.getPrincipalInfos().length;
                    int postSize = 1;
                    pinfoSet = mergerPrincipalInfos(pinfoSet, pinfoSetLoop, pageSize);
                    postSize = pinfoSet.getPrincipalInfos().length;
                    // Any progress resets the window to one page.
                    if( (postSize - initialSize)>0 ) { loop = 1; }
                }
             }
            return pinfoSet;
        }
        finally
        {
            closeResources(entries, context);
        }
    }

    /**
     * Runs one search limited to pageSize entries and sorts that page in memory. continueFrom does
     * not narrow the filter, and the result carries no continuation token.
     */
    private PrincipalInfoSet searchPrincipals_withoutSSS(String realmDN,
            PrincipalSearchAttribute searchProperty, PrincipalSearchSortType sort,
            String searchPattern, String[] requestedProperties, int pageSize,
            String continueFrom, boolean isGroup) throws NamingException
        {
            final RealmInfo realmInfo = getRealmInfoByPrincipalDN(realmDN, true);
            String baseDN;
            String baseFilter;
            if (isGroup)
            {
                baseDN = realmInfo.getGroupBaseDN();
                baseFilter = realmInfo.getGroupSearchFilter();
            }
            else
            {
                baseDN = realmInfo.getUserBaseDN();
                baseFilter = realmInfo.getUserSearchFilter();
            }
            String searchAttribute = ProviderUtil.getShortNameAttribute(realmInfo, isGroup);
            if (PrincipalSearchAttribute.DISPLAY_NAME == searchProperty)
            {
                searchAttribute = ProviderUtil.getDisplayNameAttribute(realmInfo, isGroup);
                baseFilter = updateFilter(baseFilter, searchAttribute);
            }
            Object[] searchArgs = {escapeSearchPattern(searchPattern)};
            String filter = MessageFormat.format(baseFilter, searchArgs);
            String[] searchAttributes = getSearchAttributes(realmInfo, requestedProperties, searchAttribute, isGroup);
            SearchControls searchCtrls = new SearchControls();
            searchCtrls.setSearchScope(SearchControls.SUBTREE_SCOPE);
            searchCtrls.setReturningAttributes(searchAttributes);
            // Caps the server's result count, so at most one page of entries is returned.
            searchCtrls.setCountLimit(pageSize);
            InitialLdapContext context = null;
            NamingEnumeration entries = null;
            try
            {
                context = getContext(realmInfo.getHost(), realmInfo.getPort(),
                    realmInfo.getPrincipal(), realmInfo.getCredential(),
                    realmInfo.isSSLEnabled(), ProviderUtil.getBinaryAttributesNames(
                    realmInfo.getUserUniqueIDAttribute(),
                        realmInfo.getGroupUniqueIDAttribute(), DEFAULT_ATTR_OBJECT_SID));
                entries = execSearch(context, baseDN, filter, searchCtrls,
                        realmInfo.getHost(), realmInfo.getPort());
                return getPrincipalList_withoutSSS(context, realmInfo, requestedProperties, entries,
                        pageSize, pageSize, continueFrom, searchAttribute, isGroup, searchPattern, searchProperty, sort);
            }
        finally
        {
            closeResources(entries, context);
        }
    }

    /**
     * Converts up to pageSize entries and sorts them with PrincipalComparator when ascending or
     * descending order is requested. Only the entries of this page are sorted relative to each
     * other.
     */
    private PrincipalInfoSet getPrincipalList_withoutSSS(InitialLdapContext context, RealmInfo realmInfo,
                String[] requestedProperties, NamingEnumeration entries,
                int pageSize, int sizeToFetch, String continueFrom, String searchAttribute,
                boolean isGroup, String searchPattern,final PrincipalSearchAttribute psa,final PrincipalSearchSortType pss) throws NamingException{

        final List list = new ArrayList();
        final int entryCount = pageSize;
        for(int i=1; (i <= entryCount) && entries.hasMore(); i++) {
            final SearchResult entryResult = (SearchResult)entries.next();
            final Attributes entry = getEntryWithDN(entryResult);
            PrincipalInfo pi = null;
            if (isGroup)
                pi = convertToGroupInfo(context, realmInfo, requestedProperties, entry,continueFrom,searchPattern);
            else
                pi = convertToUserInfo(context, realmInfo, requestedProperties, entry, continueFrom,searchPattern);
            list.add(pi);
        }
        if(pss != null && (pss.equals(PrincipalSearchSortType.ASCENDING) || pss.equals(PrincipalSearchSortType.DESCENDING)) )
        {
            Collections.sort(list, new PrincipalComparator(psa,pss,isGroup));
        }
        final PrincipalInfoSet piSet = new PrincipalInfoSet();
        piSet.setGroup(isGroup);
        piSet.setPrincipalInfos((PrincipalInfo[])list.toArray(new PrincipalInfo[list.size()]));
        return piSet;
    }

    /**
     * Concatenates parent and child into a new set. The child's token wins when the child has any
     * entries, a non-null token, or no entries at all. Example: 7 entries with token A plus 3 with
     * token B give 10 entries with token B.
     */
    private PrincipalInfoSet mergerPrincipalInfos(PrincipalInfoSet parent, PrincipalInfoSet child, int pageSize){

        final PrincipalInfoSet infoSet = new PrincipalInfoSet();
        // The array is sized for both inputs; the early break below only applies when that
        // combined size equals pageSize.
        final int setSize = parent.getPrincipalInfos().length + child.getPrincipalInfos().length;
        PrincipalInfo[] infoObj =  new PrincipalInfo[setSize];
        infoSet.setGroup(child.isGroup());
        int loop = 0;
        for(loop =0; loop < parent.getPrincipalInfos().length; loop++){
            infoObj[loop] = parent.getPrincipalInfos()[loop];
            infoSet.setContinueFrom(parent.getContinueFrom());
        }
        int childLoop = 0;
        for(childLoop = 0; childLoop < child.getPrincipalInfos().length; childLoop++){
            infoObj[parent.getPrincipalInfos().length + childLoop] = child.getPrincipalInfos()[childLoop];
            infoSet.setContinueFrom(child.getContinueFrom());
            if(infoObj.length == pageSize && infoObj[pageSize-1] != null) break;
        }
        if(child != null && (child.getContinueFrom() != null || child.getPrincipalInfos().length == 0))
             infoSet.setContinueFrom(child.getContinueFrom());
        infoSet.setPrincipalInfos(infoObj);
        return infoSet;
    }

    /**
     * Reads entries from the sorted enumeration into a DN-keyed map. It skips the duplicates the
     * token says were already shown, and sets the next token from the first entry not added.
     */
    private PrincipalInfoSet getPrincipalList(InitialLdapContext context, RealmInfo realmInfo,
                String [] requestedProperties, NamingEnumeration entries,
                int pageSize, int sizeToFetch, String continueFrom, String searchAttribute,
                boolean isGroup, String searchPattern) throws NamingException {
        int begDupPos = 1;
        String begDupStr = null;
        // With no token, counting starts at 1 and nothing is skipped.
        if(continueFrom != null)
        {
            String dups = continueFrom.substring(0, DUPLICATES_LENGTH);
            begDupPos = Integer.parseInt(dups);
            begDupStr = continueFrom.substring(DUPLICATES_LENGTH);
        }
        String prevDupStr = null;
        String thisDupStr = null;
        int thisDupNum = 1;
        String previousDN = "";
        String currentDN = "";
        String newContinueFrom = null;
        // Access order is off, so the values keep the order in which DNs were first added, which
        // is the server sort order.
        final Map principalsByDn =  new  LinkedHashMap(50,(float)0.5, false);
        int i = 0;
        // Example: page 3, first call, sorted values a, b, b, b, c. entryCount is 4; a, b, b are
        // added, and the fourth entry b yields the token "0000000003b". The next call skips 2
        // entries of the b results and starts with the third b.
        final int entryCount = (begDupPos - 1) + sizeToFetch + 1;
        try
        {
            for(i=1; (i <= entryCount) && entries.hasMore(); i++)
            {
                try
                {
                    final SearchResult entryResult = (SearchResult)entries.next();

                    // Entries before begDupPos are the same-valued ones already returned on the
                    // previous page; they are read only to advance the enumeration.
                    if(i >= begDupPos)
                    {
                        Attributes entry = entryResult.getAttributes();
                        currentDN = entryResult.getNameInNamespace();
                        // Overwrites the DN key on every entry, unlike getEntryWithDN, which keeps
                        // an existing value.
                        entry.put(ATTR_DISTINGUISHED_NAME, currentDN);
                        // previousDN changes only when an entry is added, so repeated results for
                        // the same DN reuse the value computed for the first one.
                        if(!currentDN.equals(previousDN))
                        {
                            thisDupStr = chckRequiredAttriubute(entry, searchAttribute, context, realmInfo, isGroup, searchPattern, begDupStr);
                            // The "null" marker means no value matched the pattern; the entry is
                            // dropped, but it still uses up one of the entryCount slots.
                            if(thisDupStr.equals("null"))
                                continue;
                            else if(thisDupStr.equals("retainContinueFrm"))
                            {
                                if(i == entryCount)
                                {
                                    newContinueFrom = continueFrom; //Returned values of list do not span until continueFrom...  continueFrom remains the same.
                                    principalsByDn.clear(); //clear the list
                                }
                                continue;
                            }
                        }

                        // Counts how many consecutive entries share the same sort value, ignoring
                        // case. The first kept entry starts at begDupPos, so a token like
                        // "0000000003b" continues the run of b values.
                        if(i == begDupPos)
                            thisDupNum = begDupPos;
                        else if(thisDupStr.equalsIgnoreCase(prevDupStr))
                            ++thisDupNum;
                        else
                            thisDupNum = 1;

                        prevDupStr = thisDupStr;

                        // The extra entry past the page is not added; it only fixes the next
                        // token.
                        if (i == entryCount)
                        {
                            String newDupNum = getNumberString(thisDupNum);
                            newContinueFrom = newDupNum + thisDupStr;
                        }
                        else
                        {
                            // Reached when sizeToFetch is larger than pageSize, as in the refill
                            // searches. The entry that would overflow the page becomes the token.
                            if(principalsByDn.size() == pageSize)
                            {
                                //  we have all we need,
                                String newDupNum = getNumberString(thisDupNum);
                                newContinueFrom = newDupNum + thisDupStr;
                                break;
                            }

                            PrincipalInfo pi;
                            if (isGroup)
                                pi = convertToGroupInfo(context, realmInfo, requestedProperties, entry, continueFrom,searchPattern);
                            else
                                pi = convertToUserInfo(context, realmInfo, requestedProperties, entry, continueFrom,searchPattern);
                            previousDN = currentDN;

                            // The same DN seen again merges member lists for groups. For users the
                            // first conversion is kept.
                            if(principalsByDn.get(currentDN)==null)
                                principalsByDn.put(currentDN,pi);
                            else 
			    {
                                if (isGroup)
                                {
                                     final GroupInfo previous = (GroupInfo)principalsByDn.get(currentDN);
                                     final PrincipalInfo mergedPrincipal = mergeGroupInfo(pi,previous);
                                     principalsByDn.put(currentDN,mergedPrincipal);
                                }
			    }
                        }
                    }
                }
                catch(Throwable e){
                    throw e;
		}
            }
        }
        catch(SizeLimitExceededException ex)
        {
		// The server stopped sending entries, so the entries collected so far are returned with
		// whatever token was set up to this point.
		logger.error("Exceeded Edirectory Directory server-side limit "+i,ex);
        }
        catch (LdapReferralException rex)
        {
        }
        if(logger.isModerateTraceEnabled())
        {
            logger.traceModerate("ContinueFrom: " + newContinueFrom);
        }

        // When this system property is true, the token is also written to standard output.
        final String printContString = System.getProperty("com.fentanix.engine.security.PrintContinuationString");
        if (printContString != null && printContString.equalsIgnoreCase("true"))
        {
            System.out.println("ContinueFrom: " + newContinueFrom);
        }

        final PrincipalInfoSet piSet = new PrincipalInfoSet();
        piSet.setGroup(isGroup);
        piSet.setContinueFrom(newContinueFrom);
        piSet.setPrincipalInfos((PrincipalInfo[]) principalsByDn.values().toArray(new PrincipalInfo[principalsByDn.size()]));
        return piSet;
    }

    /**
     * Left-pads with zeros to DUPLICATES_LENGTH; 12 gives "0000000012". A positive int has at most
     * ten digits, so it always fits.
     */
    private static String getNumberString(int num)
    {
        final String s = String.valueOf(num);
        final int zeroCount = DUPLICATES_LENGTH - s.length();
        final StringBuffer buf = new StringBuffer(64);
        for (int i = 0; i < zeroCount; i++)
        {
            buf.append('0');
        }
        buf.append(s);
        return buf.toString();
    }

    /**
     * Appends current's user list after previous's, keeping duplicates. Every other field of
     * previous is filled from current only when it is null. previous itself is changed and
     * returned.
     */
    private GroupInfo mergeGroupInfo(PrincipalInfo currentPrincipal, GroupInfo previous){
        final GroupInfo current = (GroupInfo)currentPrincipal;
        if(current.getUsers() != null){
            if(previous.getUsers() == null) previous.setUsers(new String[0]);
            final String[] allListUsers = new String[previous.getUsers().length+current.getUsers().length];
            int previousIter = 0;
            for(previousIter = 0; previousIter<previous.getUsers().length; previousIter++)
                allListUsers[previousIter] = previous.getUsers()[previousIter];
            for(int currentIter = 0; currentIter < current.getUsers().length; currentIter++)
                allListUsers[previousIter+currentIter] = current.getUsers()[currentIter];

            previous.setUsers(allListUsers);
        }

        if(previous.getDisplayName() == null && current.getDisplayName() != null) previous.setDisplayName(current.getDisplayName());
        if(previous.getDistinguishedName() == null && current.getDistinguishedName() != null) previous.setDistinguishedName(current.getDistinguishedName());
        if(previous.getGroups() == null && current.getGroups() != null) previous.setGroups(current.getGroups());
        if(previous.getId() == null && current.getId() != null) previous.setId(current.getId());
        if(previous.getMemberOfGroups() == null && current.getMemberOfGroups() != null) previous.setMemberOfGroups(current.getMemberOfGroups());
        if(previous.getName() == null && current.getName() != null) previous.setName(current.getName());
        if(previous.getShortName() == null && current.getShortName() != null) previous.setShortName(current.getShortName());

        return previous;
    }

    /**
     * Opens a new context with a simple bind for each call, using the JNDI connection pool and the
     * LDAP v3 protocol. The URL always has the ldap scheme, and SSL is requested through the
     * security-protocol setting.
     */
    private InitialLdapContext getContext(String host, String port, String principal, String credential, boolean isSSLEnabled, String[] binaryAttrs) throws NamingException
    {
        final String ldapUrl = "ldap://" + host + ":" + port + "/";
        final Hashtable env = new Hashtable();
        env.put (Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, ldapUrl);
        env.put (Context.SECURITY_AUTHENTICATION, "simple");
        env.put (Context.SECURITY_PRINCIPAL, principal);
        env.put (Context.SECURITY_CREDENTIALS, credential);
        // Listed attributes come back from JNDI as byte arrays instead of strings, which the ID
        // conversions rely on.
        String bv = ProviderUtil.getSpaceSeperatedBinaryAttributes(binaryAttrs);
        if (bv != null)
           env.put("java.naming.ldap.attributes.binary", bv);

        env.put("java.naming.ldap.version", "3");
        // JNDI pools SSL connections only when the JVM-wide pool protocol setting includes ssl;
        // otherwise SSL binds open new connections.
        env.put("com.sun.jndi.ldap.connect.pool", "true");

        if(isSSLEnabled)
        {
           env.put (Context.SECURITY_PROTOCOL,"ssl");
        }

        env.put("com.sun.jndi.ldap.connect.pool", "true");

        InitialLdapContext  ctx = null;
        long sTime = 0L;
        long eTime = 0L;
        Meter pchLdapConnectionRequestsInProgress = null;
        Duration pchLdapConnectionDuration = null;
        boolean isTimerTraceEnabled = logger.isTimerTraceEnabled();

        try
        {
            if (isTimerTraceEnabled)
                sTime = ProviderUtil.nanoTime();
            // The in-progress meter is raised here and lowered in finally, so a failed bind still
            // balances it.
            if (PCH.isRunning)
            {
                final StringBuffer buf = new StringBuffer();
                buf.append("DirectoryServer").append('-').append(host).append(':').append(port);
                final String providerName = buf.toString();
                pchLdapConnectionRequestsInProgress = PCH.lookupMeterByServerCategory(providerName, "LDAP Connection", "Requests In Progress");
                pchLdapConnectionDuration = PCH.lookupDurationByServerCategory(providerName, "LDAP Connection", "Requests", "Duration");

                pchLdapConnectionRequestsInProgress.incrementValue(1L);
                pchLdapConnectionDuration.start();
            }
            ctx = new InitialLdapContext(env,null);
        }
        catch ( AuthenticationException e)
        {
            // A bad bind becomes an engine authentication error that carries the principal and the
            // root cause. Other naming errors propagate unchanged.
            throw new EngineRuntimeException(e, ExceptionCode.SECURITY_LDAP_AUTHENTICATION_FAILED, new Object[]{"getContext", principal, ProviderUtil.getRootCause(e)});
        }
        finally
        {
            if (PCH.isRunning)
            {
                pchLdapConnectionDuration.stop(true);
                pchLdapConnectionRequestsInProgress.incrementValue(-1L);
            }
            if (isTimerTraceEnabled)
            {
                eTime = ProviderUtil.nanoTime();
                ProviderUtil.logTime(sTime, eTime, logger, "connect to directory service", ldapUrl);
            }
        }
        return ctx;
    }

    /**
     * Copies the guID bytes into a 24-byte array after a fixed 8-byte header. Fewer than 16 input
     * bytes leave trailing zeros; more than 16 throw ArrayIndexOutOfBoundsException.
     * getSearchableSecurityId reads the same bytes back from offset 8.
     */
    private byte[] convertSidString(byte[] guidOctetString)
    {
        final byte[] sid = new byte [24];
        sid[0] = 1;
        sid[1] = 4;
        sid[2] = 0;
        sid[3] = 0;
        sid[4] = 0;
        sid[5] = 0;
        sid[6] = 0;
        sid[7] = 97;
        int offset = 8;
        for(int idx=0; idx<guidOctetString.length; idx++)
        {
            sid[offset] = guidOctetString[idx];
            offset++;
        }
        return sid;
    }


    /**
     * Builds the returned-attribute list from the requested properties plus the search attribute,
     * the ID attribute, uid for groups and objectClass. A set removes duplicates, so the order of
     * the list is not fixed. requestedProperties must not be null; isSidInThisRealm passes an
     * empty array for that reason.
     */
    private String[] getSearchAttributes(RealmInfo realmInfo, String[] requestedProperties,
        String searchAttribute, boolean isGroup)
    {
        final Set set = new HashSet();
        for (int i = 0; i < requestedProperties.length; i++)
        {
            String propName = requestedProperties[i];
            // skip membership attribute if not required
            if (!mIsMembershipAttr && "MemberOfGroups".equals(propName))
                continue;
            // Properties unknown to getAttributeName give null and are left out instead of being
            // sent as attribute names.
            Object attrName = getAttributeName(realmInfo, propName, isGroup);
            if (attrName != null)
                set.add(attrName);
        }

        if (searchAttribute != null)
            set.add(searchAttribute);

        String idAttr = isGroup ? realmInfo.getGroupUniqueIDAttribute()
                                : realmInfo.getUserUniqueIDAttribute();

        // The ID attribute is always fetched, because every conversion reads it through
        // getIdAttribute.
        set.add(idAttr);

        if(isGroup)
        {
            set.add(ATTR_UID);
        }
        //Always return objectclass attribute so that, the returned entry can be checked against objectclass filter.
        set.add(ATTR_OBJECT_CLASS);
        final String[] attributes = new String[set.size()];
        return (String[])set.toArray(attributes);
    }

    // Encodes filter delimiters in a search pattern; '*' wildcards are kept.
    private static String escapeSearchPattern(String pattern)
    {
        // Example: "a(b)*" becomes "a\28b\29*". A null pattern stays null.
        if (pattern == null)
            return null;
        final StringBuffer buf = new StringBuffer(pattern.length());
        for (int i = 0; i < pattern.length(); i++)
        {
            final char c = pattern.charAt(i);
            switch (c)
            {
                case '(': buf.append("\\28"); break;
                case ')': buf.append("\\29"); break;
                case '\0': buf.append("\\00"); break;
                default: buf.append(c);
            }
        }
        return buf.toString();
    }

    /**
     * Replaces the attribute name of the filter term that contains {0}. For example,
     * "(&(objectClass=person)(cn={0}))" with attribute mail becomes
     * "(&(objectClass=person)(mail={0}))". A filter without {0}, '=' or '(' before it comes back
     * unchanged.
     */
    private static String updateFilter(String filter, String attrName)
    {
        // replace the attribute name of the filter term that holds {0}
        int pos = filter.indexOf("{0}");

        if(-1 != pos)
          {
          // Both searches go backwards from {0}, so they find the '=' and '(' of the term holding
          // the placeholder and not earlier terms.
          int endAttr = filter.lastIndexOf('=', pos);
          if(-1 != endAttr)
          {
            int startAddr = filter.lastIndexOf('(', pos);
          if(-1 != startAddr)
              filter = filter.substring(0, startAddr + 1) + attrName +
                filter.substring(endAttr);
            }
          }
          return filter;
    }

    /**
     * Returns null unless the array has exactly 24 bytes. Otherwise it escapes bytes 8 to 23 as
     * backslash plus two lower-case hex digits, so byte 0x0A becomes "\0a" and the result is 48
     * characters.
     */
    protected static String getSearchableSecurityId(byte[] guID)
    {
        if (guID.length != 24)
            return null;

        final StringBuffer sb = new StringBuffer(35);
        for(int idx=8; idx <guID.length; idx++)
        {
            // Masking keeps negative bytes in the range 0 to 255, so 0xFF gives "ff" and not a
            // negative number.
            final int b = guID[idx] & 0xFF;
            sb.append("\\");
            if (b < 16)
                sb.append('0');
            sb.append(Integer.toHexString(b));
        }
        return sb.toString();
    }

    /**
     * The enumeration is closed before the context, and either argument may be null.
     */
    protected void closeResources(NamingEnumeration e, InitialLdapContext c) throws NamingException{
        if(e != null) e.close();
        if(c != null) c.close();
    }

    /**
     * Runs one search and records its timing and meter data. Wrapping baseDN as a single
     * CompositeName component makes JNDI pass the whole DN to the server unparsed. Results are
     * read lazily after this returns, so the measured time covers only the initial call.
     */
    private NamingEnumeration execSearch(InitialLdapContext context, String baseDN, String filter,
                SearchControls controls, String host, String port) throws NamingException{
        Meter pchLdapSearchRequestsInProgress = null;
        Duration pchLdapSearchDuration = null;
        NamingEnumeration enumResults = null;
        String query = null;
        long sTime = 0L;
        long eTime = 0L;
        boolean isSummaryTraceEnabled = logger.isSummaryTraceEnabled();
        boolean isTimerTraceEnabled = logger.isTimerTraceEnabled();

        try
        {
            // The query text is built only when some trace level needs it.
            if (isSummaryTraceEnabled || isTimerTraceEnabled)
            {
                query = MessageFormat.format("Host: {0}; Port: {1}; BaseDN: {2}; Filter: {3}", host, port, baseDN, filter);
                if (isSummaryTraceEnabled)
                {
                    String searchAttrs = ProviderUtil.arrayToString(controls.getReturningAttributes());
                    String msg = MessageFormat.format("{0}; SearchAttributes: {1}", query, searchAttrs);
                    logger.traceSummary(msg);
                }
                if (isTimerTraceEnabled)
                    sTime = ProviderUtil.nanoTime();
            }
            if (PCH.isRunning)
            {
                final StringBuffer buf = new StringBuffer();
                buf.append("DirectoryServer").append('-').append(host).append(':').append(port);
                final String providerName = buf.toString();
                pchLdapSearchRequestsInProgress = PCH.lookupMeterByServerCategory(providerName, "LDAP Search", "Requests In Progress");
                pchLdapSearchDuration = PCH.lookupDurationByServerCategory(providerName, "LDAP Search", "Requests", "Duration");

                pchLdapSearchRequestsInProgress.incrementValue(1L);
                pchLdapSearchDuration.start();
            }
            CompositeName name = new CompositeName();
            name.add(baseDN);
            enumResults = context.search(name,filter,controls);
        }
        finally
        {
            if (PCH.isRunning)
            {
                pchLdapSearchDuration.stop(true);
                pchLdapSearchRequestsInProgress.incrementValue(-1L);
            }
            if (isTimerTraceEnabled)
            {
                eTime = ProviderUtil.nanoTime();
                ProviderUtil.logTime(sTime, eTime, logger, "run LDAP query", query);
            }
        }
        return enumResults;
      }

    /**
     * Reads the listed attributes of one entry by name with getAttributes, with the same meter
     * handling as execSearch but no timing log.
     */
    private Attributes execGetAttributes2(InitialLdapContext context, String baseDN,
                String[] searchAttributes, String host, String port) throws NamingException{
            Meter pchLdapSearchRequestsInProgress = null;
            Duration pchLdapSearchDuration = null;
            try
            {
                if (logger.isSummaryTraceEnabled())
                {
                    String searchAttrs = ProviderUtil.arrayToString(searchAttributes);
                    String msg = MessageFormat.format("Host: {0}; Port: {1}; BaseDN: {2}; Filter: <execGetAttributes>; SearchAttributes: {3}", host, port, baseDN, searchAttrs);
                    logger.traceSummary(msg);
                }
                if (PCH.isRunning)
                {
                    final StringBuffer buf = new StringBuffer();
                    buf.append("DirectoryServer").append('-').append(host).append(':').append(port);
                    final String providerName = buf.toString();
                    pchLdapSearchRequestsInProgress = PCH.lookupMeterByServerCategory(providerName, "LDAP Search", "Requests In Progress");
                    pchLdapSearchDuration = PCH.lookupDurationByServerCategory(providerName, "LDAP Search", "Requests", "Duration");

                    pchLdapSearchRequestsInProgress.incrementValue(1L);
                    pchLdapSearchDuration.start();
                }
                final CompositeName name = new CompositeName();
                name.add(baseDN);
                return context.getAttributes(name, searchAttributes);
            }
            finally
            {
                if (PCH.isRunning)
                {
                    pchLdapSearchDuration.stop(true);
                    pchLdapSearchRequestsInProgress.incrementValue(-1L);
                }
            }
    }

     /**
      * Searches with the entry's own DN as the base and returns its attributes with the DN key
      * added, or null when the filter rejects the entry. The meters stop as soon as the search
      * call returns, before any result is read.
      */
     private Attributes execGetAttributesEx(InitialLdapContext context, String entryDN,
                String filter, String[] searchAttributes, String host, String port)
                throws NamingException
    {
            Meter pchLdapSearchRequestsInProgress = null;
            Duration pchLdapSearchDuration = null;
            NamingEnumeration entries = null;
            String query = null;
            long sTime = 0L;
            long eTime = 0L;
            boolean isSummaryTraceEnabled = logger.isSummaryTraceEnabled();
            boolean isTimerTraceEnabled = logger.isTimerTraceEnabled();

            try{
                if (isSummaryTraceEnabled || isTimerTraceEnabled)
                {
                    query = MessageFormat.format("Host: {0}; Port: {1}; EntryDN: {2}; Filter: {3}", host, port, entryDN, filter);
                    if (isSummaryTraceEnabled)
                    {
                        String searchAttrs = ProviderUtil.arrayToString(searchAttributes);
                        String msg = MessageFormat.format("{0}; SearchAttributes: {1}", query, searchAttrs);
                        logger.traceSummary(msg);
                    }
                    if (isTimerTraceEnabled)
                        sTime = ProviderUtil.nanoTime();
                }
                if (PCH.isRunning)
                {
                    final StringBuffer buf = new StringBuffer();
                    buf.append("DirectoryServer").append('-').append(host).append(':').append(port);
                    final String providerName = buf.toString();
                    pchLdapSearchRequestsInProgress = PCH.lookupMeterByServerCategory(providerName, "LDAP Search", "Requests In Progress");
                    pchLdapSearchDuration = PCH.lookupDurationByServerCategory(providerName, "LDAP Search", "Requests", "Duration");

                    pchLdapSearchRequestsInProgress.incrementValue(1L);
                    pchLdapSearchDuration.start();
                }
                final SearchControls controls = ProviderUtil.createSearchControls(searchAttributes, 0);
                final CompositeName name = new CompositeName();
                name.add(entryDN);
                try{
                    entries = context.search(name, filter, controls);
                }finally{
                    if (PCH.isRunning)
                    {
                        pchLdapSearchDuration.stop(true);
                        pchLdapSearchRequestsInProgress.incrementValue(-1L);
                    }
                    if (isTimerTraceEnabled)
                    {
                        eTime = ProviderUtil.nanoTime();
                        ProviderUtil.logTime(sTime, eTime, logger, "run LDAP query", query);
                    }
                }
                // Only the first result is used.
                if(entries == null || !entries.hasMore()) return null;
                final SearchResult entryResult = (SearchResult)entries.next();
                final Attributes entry = getEntryWithDN(entryResult);

                return entry;
            }finally{
                 // The caller's context stays open; only this method's enumeration is closed.
                 closeResources(entries,null);
            }
        }

    /**
     * Picks the realm whose lower-cased name is the longest suffix of the normalized DN. Example:
     * for "cn=a,ou=b,o=x" with realms "o=x" and "ou=b,o=x", the second wins. With no match it
     * returns null, or throws realm-not-found when forceMatch is set.
     */
    private RealmInfo getRealmInfoByPrincipalDN(String principalDN, boolean forceMatch)
    {
        principalDN = ProviderUtil.normalizeDN(principalDN);
        // find the longest realm name that forms a suffix of the principal DN

        final int minPos0 = principalDN.length() + 1;
        int minPos = minPos0;
        int minIndex = -1;
        for (int i = 0; i < mRealmInfoArr.length; i++)
        {
            String realmDN = mRealmInfoArr[i].getRealmName();
            if(realmDN != null)
                realmDN = realmDN.toLowerCase();

            // Together with endsWith, pos is the DN length minus the realm length, so a smaller
            // pos means a longer realm name.
            int pos = principalDN.lastIndexOf(realmDN);
            if(principalDN.endsWith(realmDN) && pos >= 0 && pos < minPos)
            {
                minPos = pos;
                minIndex = i;
            }
        }

        if (minIndex == -1 && forceMatch)
        {
            throw new EngineRuntimeException(ExceptionCode.E_OBJECT_NOT_FOUND,
                null, ExceptionContext.SECURITY_REALM_NOT_FOUND,
                new Object[]{" for security principal '" +  principalDN  + "'"});
        }
        if (minIndex >= 0)
            return mRealmInfoArr[minIndex];
        return null;
    }

}
