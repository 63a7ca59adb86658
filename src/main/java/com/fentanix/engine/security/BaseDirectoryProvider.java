/*
 * Implements the LDAP lookup logic shared by concrete directory providers. initialize lets the
 * subclass turn configured directories into realms, each named by the naming context that best
 * contains its user base DN, and later lookups walk mRealmInfoArr in order. Lookups by DN, short
 * name, SID or UPN adapt the realm's configured filter at its {0} slot, open a context with
 * getContext, search, convert the first entry to UserInfo or GroupInfo and close the enumeration
 * and context in finally. Sorted searches page through a continueFrom string made of a ten digit
 * duplicate count plus the last sort value. hasFailoverSupport routes connections and searches
 * through mLdapHelper.
 */
package com.fentanix.engine.security;

import com.fentanix.api.constants.PrincipalSearchAttribute;
import com.fentanix.api.constants.PrincipalSearchSortType;
import com.fentanix.api.engine.DirectoryContext;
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
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.util.Logger;
import com.fentanix.pch.Duration;
import com.fentanix.pch.Meter;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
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
 * This class provides the directory service provider common logic for the specific LDAP directory service providers.
 * 
 */

public abstract class BaseDirectoryProvider implements DirectoryServiceProvider, DirectoryMigrationProvider
{
    private static final Logger logger = Logger.getLogger(BaseDirectoryProvider.class, SubSystem.Security);

    // Directory schema attributes, subclass should override if necessary
    protected String ATTR_CN = "";
    /**
     * While ATTR_DISTINGUISHED_NAME equals this value, the code treats the provider as having no
     * DN attribute. Searches that only test existence then request objectClass instead,
     * getSearchAttributes adds no DN attribute, and a unique id configured as "dn" is not
     * rewritten.
     */
    protected String DUMMY_ATTR_DISTINGUISHED_NAME = "<DUMMY>";
    protected String ATTR_DISTINGUISHED_NAME = DUMMY_ATTR_DISTINGUISHED_NAME;
    /**
     * Compared, ignoring case, with the configured unique id attribute. On a match, getIdAttribute
     * packs the value through getPackedDefaultSid and getSearchableSid turns SIDs back into filter
     * text through getDefaultSearchableSid.
     */
    protected String DEFAULT_ATTR_OBJECT_SID = "";
    protected String ATTR_MEMBER_OF = "";
    /**
     * Member attributes read by convertToGroupInfo. getSearchAttributes requests the unique member
     * attribute only when it is non-blank, and requests ATTR_MEMBER whenever Users or Groups are
     * asked for.
     */
    protected String ATTR_UNIQUE_MEMBER = "";
    protected String ATTR_MEMBER = "";
    /**
     * Fallback attribute for UPN lookups in getPrincipal, used when the system property
     * com.fentanix.engine.security.UPNAttribute is missing or blank.
     */
    protected String ATTR_EMAIL = "";

    /**
     * The objectClass attribute name. It widens the DN lookup filter in getPrincipalByDNEx,
     * detects dynamic groups, and is the single requested attribute when no DN attribute exists.
     */
    protected String ATTR_OBJECT_CLASS = "";
    protected String ATTR_ENTRY_PERSON = "";
    protected String ATTR_ENTRY_GROUP_OF_NAMES = "";
    protected String ATTR_ENTRY_GROUP_OF_UNIQUE_NAMES = "";
    /**
     * Root DSE attribute read in createRealmForDirInfo to list the server's naming contexts.
     */
    protected String NAMING_CONTEXTS = "";

    // Duplicates length
    protected int DUPLICATES_LENGTH = 10;

    // LDAP referral attribute
    protected String SECURITY_SUPPORT_REFERRAL = "";

    // Attribute maps to be set in subclass
    protected Map mUserPropertyToAttributeMap = new HashMap();
    /**
     * Both maps translate property names such as "MemberOfGroups" or "Name" into attribute names
     * for getAttributeName. initialize adds the "MemberOfGroups" entry when the membership filter
     * names an attribute.
     */
    protected Map mGroupPropertyToAttributeMap = new HashMap();

    // RealmInfo array
    protected RealmInfo[] mRealmInfoArr;

    /**
     * When true, getContext asks JNDI to follow referrals and also sets the manage-referral
     * environment flag.
     */
    protected boolean mSupportReferral = false;
    /**
     * When true, addParentGroups reads parent groups from the entry's membership attribute instead
     * of searching every realm. A subclass can set it, or initialize sets it from an <attribute>
     * membership filter.
     */
    protected boolean mIsMembershipAttr = false;

    /**
     * Makes convertToGroupInfo try ATTR_UNIQUE_MEMBER before ATTR_MEMBER when reading a group's
     * members.
     */
    protected boolean hasAttrUniqueMemebr = false;

    /**
     * A unique id attribute whose name matches this value, ignoring case, is treated as binary
     * without consulting configuration.
     */
    protected String binarySidAttributeName = null;

    // Whether extra backslashes are added when escaping search values
    protected boolean addAdditionalBackSlashes = false;

    /**
     * Enables the shortcut in getPrincipal and isSidInThisRealm that treats the SID text as a DN
     * whenever the realm's unique id attribute is a DN.
     */
    protected boolean checkSidAttrDN = false;

    // if usePrincipalByDNEx is set to true then principals are looked up by DN with an object scope search
    // so that unwanted search is avoided on the directory server side.
    protected boolean usePrincipalByDNEx = false;

    // if serverSideSortControlDisabled is set to true, searches are run without the server side sort control
    // and the results are sorted on the client side
    protected boolean serverSideSortControlDisabled = false;

    /**
     * Selects the mLdapHelper based connection and search paths. When false, contexts and searches
     * are made directly, and host and port are passed along for tracing and metrics.
     */
    protected boolean hasFailoverSupport = false;

    /**
     * When true, a DESCENDING sort request makes searchPrincipals throw
     * SECURITY_SORT_TYPE_DESCENDING_NOT_SUPPORTED instead of building a descending sort key.
     */
    protected boolean descendingNotSupported = false;

    // To give dynamic group Support
    protected boolean hasSupportForDynamicGroups = false;

    // To give Paged search Support
    protected boolean hasSupportForPagedSearch = false;

    /**
     * Makes getSearchableSecurityId put a backslash before every hex pair, so byte 0x0f becomes
     * \0f.
     */
    protected boolean hasBackSlashInSid = false;

    /**
     * Byte positions, between 8 and 23, after whose hex pair getSearchableSecurityId writes a
     * dash. An empty array means no dashes.
     */
    Integer[] sidDashindexes = new Integer[0];

    /**
     * Fallback LDAP page size. _searchPrincipals overwrites it on every call with getLdapPageSize,
     * so a later unparsable property keeps the last resolved size rather than 999.
     */
    protected int defaultLdapPageSize = 999;

    /**
     * Used whenever hasFailoverSupport is true, so a subclass that sets that flag must also set
     * this helper.
     */
    protected LdapHelper mLdapHelper;

    /**
     * Prefix used in trace and error messages.
     */
    protected String DIRECTORY_PROVIDER_NAME = "BaseDirectory";

    /**
     * Logs the configured directories with credentials masked, then lets the subclass build
     * mRealmInfoArr through initializeProvider. After that it derives the membership attribute and
     * logs the resolved realms. Any exception other than EngineRuntimeException is wrapped as
     * E_UNEXPECTED_EXCEPTION, including a NullPointerException from a null dirInfos.
     */
    @Override
    public void initialize(DirectoryInfo[] dirInfos)
    {        
        try {
            // Trace DirectoryInfo settings
            if (logger.isSummaryTraceEnabled()) {
                StringBuffer buf = new StringBuffer(512);
                buf.append(DIRECTORY_PROVIDER_NAME + ": DirectortyConfiguration array: ");
                buf.append("(size=" + dirInfos.length).append(")");
                for (int i = 0; i < dirInfos.length; i++) {
                    DirectoryInfo di = dirInfos[i];
                    String cred = di.getCredential();
                    // Only whether a credential exists is logged, never its value.
                    String password = (cred == null ? "<Empty>" : "<...>");
                    buf.append("\n\t ----- ");
                    buf.append("\n\t ProviderClass: " + di.getProvider().getClass().getName());
                    buf.append("\n\t Host: " + di.getHost());
                    buf.append("\n\t Port: " + di.getPort());
                    buf.append("\n\t Principal: " + di.getPrincipal());
                    buf.append("\n\t Credential: " + password);
                    buf.append("\n\t IsSSLEnable: " + di.isSSLEnabled());
                    buf.append("\n\t SSLSocketFactory: " + di.getSSLSocketFactory());
                    buf.append("\n\t UserBaseDN: " + di.getUserBaseDN());
                    buf.append("\n\t UserSearchFilter: " + di.getUserSearchFilter());
                    buf.append("\n\t UserShortNameAttribute: " + di.getUserShortNameAttribute());
                    buf.append("\n\t UserDisplayNameAttribute: " + di.getUserDisplayNameAttribute());
                    buf.append("\n\t UserUniqeIdAttribute: " + di.getUserUniqueIDAttribute());
                    buf.append("\n\t GroupBaseDN: " + di.getGroupBaseDN());
                    buf.append("\n\t GroupSearchFilter: " + di.getGroupSearchFilter());
                    buf.append("\n\t GroupMembershipSearchFilter: " + di.getGroupMembershipFilter());
                    buf.append("\n\t GroupShortNameAttribute: " + di.getGroupShortNameAttribute());
                    buf.append("\n\t GroupDisplayNameAttribute: " + di.getGroupDisplayNameAttribute());
                    buf.append("\n\t RestrictMembershipToConfiguredRealms: " + di.isRestrictMembershipToConfiguredRealms());
                    buf.append("\n\t GroupUniqueIdAttribute: " + di.getGroupUniqueIDAttribute());
                }
                logger.traceSummary(buf.toString());
            }

            // Must run first: the code below reads mRealmInfoArr[0], so initializeProvider has to
            // leave at least one realm in the array.
            initializeProvider(dirInfos);

            // A membership filter of the form <attribute> names the membership attribute directly
            if (!mIsMembershipAttr) {
                String membershipFilter = mRealmInfoArr[0].getGroupMembershipFilter();
                if (membershipFilter == null) {
                    membershipFilter = "";
                }

                membershipFilter = membershipFilter.trim();
                int flen = membershipFilter.length();
                // A filter written as <attribute>, such as "<memberOf>" (length 10, first char
                // '<', last char '>'), yields "memberOf". That name is mapped for both users and
                // groups under "MemberOfGroups", so addParentGroups reads it directly. The check
                // flen > 2 rejects "<>", which has nothing between the brackets. The first realm's
                // filter decides this for all realms.
                if (flen > 2 && membershipFilter.charAt(0) == '<' && membershipFilter.charAt(flen - 1) == '>') {
                    String membershipAttr = membershipFilter.substring(1, flen - 1);
                    mUserPropertyToAttributeMap.put("MemberOfGroups", membershipAttr);
                    mGroupPropertyToAttributeMap.put("MemberOfGroups", membershipAttr);
                    mIsMembershipAttr = true;
                }
            }

            // Trace resolved RealmInfo settings
            if (logger.isSummaryTraceEnabled()) {
                StringBuffer buf = new StringBuffer(512);
                buf.append(DIRECTORY_PROVIDER_NAME + ": resolved RealmInfo array: ");
                buf.append("(size=" + mRealmInfoArr.length).append(")");
                for (int i = 0; i < mRealmInfoArr.length; i++) {
                    RealmInfo ri = mRealmInfoArr[i];
                    String cred = ri.getCredential();
                    String password = (cred == null ? "<Empty>" : "<...>");
                    buf.append("\n\t ----- ");
                    buf.append("\n\t ProviderClass: " + ri.getProvider().getClass().getName());
                    buf.append("\n\t Host: " + ri.getHost());
                    buf.append("\n\t Port: " + ri.getPort());
                    buf.append("\n\t Principal: " + ri.getPrincipal());
                    buf.append("\n\t Credential: " + password);
                    buf.append("\n\t IsSSLEnable: " + ri.isSSLEnabled());
                    buf.append("\n\t SSLSocketFactory: " + ri.getSSLSocketFactory());
                    buf.append("\n\t UserBaseDN: " + ri.getUserBaseDN());
                    buf.append("\n\t UserSearchFilter: " + ri.getUserSearchFilter());
                    buf.append("\n\t UserShortNameAttribute: " + ri.getUserShortNameAttribute());
                    buf.append("\n\t UserDisplayNameAttribute: " + ri.getUserDisplayNameAttribute());
                    buf.append("\n\t GroupBaseDN: " + ri.getGroupBaseDN());
                    buf.append("\n\t GroupSearchFilter: " + ri.getGroupSearchFilter());
                    buf.append("\n\t GroupMembershipSearchFilter: " + ri.getGroupMembershipFilter());
                    buf.append("\n\t GroupShortNameAttribute: " + ri.getGroupShortNameAttribute());
                    buf.append("\n\t GroupDisplayNameAttribute: " + ri.getGroupDisplayNameAttribute());
                    buf.append("\n\t RestrictMembershipToConfiguredRealms: " + ri.isRestrictMembershipToConfiguredRealms());
                }
                logger.traceSummary(buf.toString());
            }

        }
        catch (EngineRuntimeException e) {
            throw e;
        }
        catch (Throwable t) {
            // Other failures, checked NamingException included, surface as EngineRuntimeException,
            // so callers only handle one exception type.
            throw new EngineRuntimeException(t, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
        }
    }

    /**
     * Connects to each directory, reads its root DSE naming contexts and picks the one that is the
     * longest suffix of the normalized user base DN. Example: base DN "ou=users,dc=corp,dc=com"
     * with contexts "dc=corp,dc=com" (found at position 9) and "dc=com" (position 17) selects the
     * first, because the smaller position wins. The map keeps input order and the first
     * DirectoryInfo for each naming context. A directory with no matching context aborts with
     * SECURITY_REALM_NOT_FOUND.
     */
    protected Map createRealmForDirInfo(DirectoryInfo[] dirInfos) throws NamingException
    {
        Map dirInfoMap = new LinkedHashMap();

        for (int i = 0; i < dirInfos.length; i++) {
            DirectoryInfo dirInfo = dirInfos[i];

            DirectoryContext cntxt = null;
            Attributes rootSuffixEntry = null;
            try {
                cntxt = getContext(dirInfo.getHost(), dirInfo.getPort(), dirInfo.getPrincipal(), dirInfo.getCredential(),
                        dirInfo.isSSLEnabled(), null);

                // Both branches read the root DSE, which is the entry with the empty name. The
                // failover path goes through mLdapHelper without a composite name.
                if (hasFailoverSupport) {
                    // Get root DSE
                    rootSuffixEntry = execGetAttributes(cntxt, "", new String[] { NAMING_CONTEXTS }, false);
                }
                else {
                    // Get root DSE
                    rootSuffixEntry = cntxt.getInitialLdapContext().getAttributes("",
                            new String[] { NAMING_CONTEXTS });
                }
            }
            finally {
                // Close the connection
                closeResources(null, cntxt);
            }

            // Adjust the base DN in case it is different from the naming context
            String baseDN = dirInfo.getUserBaseDN();
            baseDN = ProviderUtil.normalizeDN(baseDN);
            // Starting one past the DN length means any real match position is smaller, so the
            // first suffix found always replaces the initial value.
            int minPos = baseDN.length() + 1;
            String minNC = null;

            // Resolve the naming context from attribute values
            Attribute namingContextsAttr = rootSuffixEntry.get(NAMING_CONTEXTS);
            // Each naming context value is read as a string, and null values are skipped below.
            NamingEnumeration values = namingContextsAttr.getAll();

            while (values.hasMore()) {
                String nc = (String) values.next();

                if (nc == null) {
                    continue;
                }

                // Normalize the naming context value
                nc = ProviderUtil.normalizeDN(nc);
                int pos = baseDN.lastIndexOf(nc);

                // endsWith makes the match a true suffix, and lastIndexOf gives its start, so a
                // longer suffix has a smaller position.
                if (pos >= 0 && baseDN.endsWith(nc)) {
                    // Select the root naming context so that all the groups/users are searched
                    if (pos < minPos) {
                        minPos = pos;
                        minNC = nc;
                    }
                }
            } // next

            if (minNC == null) {
                throw new EngineRuntimeException(ExceptionCode.E_OBJECT_NOT_FOUND, null, ExceptionContext.SECURITY_REALM_NOT_FOUND,
                        new Object[] { " for base DN '" + baseDN + "'" });
            }

            if (logger.isSummaryTraceEnabled()) {
                logger.traceSummary(" Found Security Realm: " + minNC);
            }

            // Keep the first directory info found for this naming context
            if (!dirInfoMap.containsKey(minNC)) {
                dirInfoMap.put(minNC, dirInfo);
            }

        }

        return dirInfoMap;
    }

    /**
     * Builds one RealmInfo for each naming context from its DirectoryInfo, named by that naming
     * context. The binary SID flags and binary attribute list are resolved on each RealmInfo
     * before it is stored, keeping insertion order.
     */
    protected Map createRealmInfos(Map dirInfoMap) throws NamingException
    {
        Map realmInfoMap = new LinkedHashMap();
        Iterator keyIter = dirInfoMap.keySet().iterator();
        while (keyIter.hasNext()) {
            String minNC = (String) keyIter.next();
            DirectoryInfo dirInfo = (DirectoryInfo) dirInfoMap.get(minNC);
            RealmInfo realmInfo = new RealmInfo(minNC, dirInfo.getProvider(), dirInfo.getHost(), dirInfo.getPort(),
                    dirInfo.getPrincipal(), dirInfo.getCredential(), dirInfo.isSSLEnabled(), dirInfo.getSSLSocketFactory(),
                    dirInfo.getUserBaseDN(), dirInfo.getUserSearchFilter(), dirInfo.getUserShortNameAttribute(),
                    dirInfo.getUserDisplayNameAttribute(), dirInfo.getUserUniqueIDAttribute(), dirInfo.getGroupBaseDN(),
                    dirInfo.getGroupSearchFilter(), dirInfo.getGroupMembershipFilter(), dirInfo.getGroupShortNameAttribute(),
                    dirInfo.getGroupDisplayNameAttribute(), dirInfo.getGroupUniqueIDAttribute(),
                    dirInfo.isRestrictMembershipToConfiguredRealms());
            setBinaryAttrs(realmInfo, binarySidAttributeName);
            // Put the RealmInfo if absent (after resolving the IsSIDBinary flags)
            if (!realmInfoMap.containsKey(minNC)) {
                realmInfoMap.put(minNC, realmInfo);
            }
        }

        return realmInfoMap;
    }

    /**
     * Runs the two steps above. The returned array follows the order of dirInfos, keeping the
     * first directory for each naming context.
     */
    protected RealmInfo[] resolveRealmInfos(DirectoryInfo[] dirInfos) throws NamingException
    {
        Map dirInfoMap = createRealmForDirInfo(dirInfos);
        Map realmInfoMap = createRealmInfos(dirInfoMap);
        Collection values = realmInfoMap.values();
        return (RealmInfo[]) values.toArray(new RealmInfo[values.size()]);

    }

    /**
     * Helper method to determine if a SID attribute is Binary or String based. The attribute is binary if it matches
     * the known binary SID attribute name. Otherwise the configuration properties
     * com.fentanix.engine.security.userUniqueIdAttributeIsBinary (for users) and
     * com.fentanix.engine.security.groupUniqueIdAttributeIsBinary (for groups) decide; if they are missing or
     * not "true"/"false", the attribute is treated as String.
     */
    protected boolean isSidBinary(String attrName, boolean isGroup, String knownBinarySidAttributeName)
    {
        // If the attribute name matches the known binary attribute name then it is binary
        if (knownBinarySidAttributeName != null && knownBinarySidAttributeName.equalsIgnoreCase(attrName))
            return true;

        // Use any overiding value
        String value = null;
        // The user or group property is chosen by isGroup. The value is trimmed and compared
        // ignoring case, so " TRUE " counts as true.
        if (!isGroup) {
            value = ConfigValueLookup.lookupValue("com.fentanix.engine.security.userUniqueIdAttributeIsBinary");
        }
        else {
            value = ConfigValueLookup.lookupValue("com.fentanix.engine.security.groupUniqueIdAttributeIsBinary");
        }
        // A missing setting means a string attribute, with a detail trace explaining how to
        // override it.
        if (value == null) {
            if (logger.isDetailTraceEnabled()) {
                String msg = "Treating attribute " + attrName + " as String. If this is considered wrong, please override it by setting "
                        + "com.fentanix.engine.security.userUniqueIdAttributeIsBinary" + " and " + "com.fentanix.engine.security.groupUniqueIdAttributeIsBinary"
                        + " property to \"true\" or \"false\"";
                logger.traceDetail(msg);
            }
            return false;
        }

        value = value.trim();
        if (value.equalsIgnoreCase("true")) {
            return true;
        }
        else if (value.equalsIgnoreCase("false")) {
            return false;
        }

        // Any other text, such as "yes", also falls back to string, after a summary trace.
        if (logger.isSummaryTraceEnabled()) {
            String msg = "There is a typo in com.fentanix.engine.security.userUniqueIdAttributeIsBinary and/or com.fentanix.engine.security.groupUniqueIdAttributeIsBinary settings (accepted value true|false). System proceeds with treating "
                    + attrName + " as String";
            logger.traceSummary(msg);
        }
        return false;
    }

    /**
     * Sets the user and group binary flags, then builds the space separated list that getContext
     * passes as java.naming.ldap.attributes.binary, so JNDI returns those attributes as byte
     * arrays. The set holds a shared attribute only once when users and groups use the same binary
     * attribute. With no binary attribute, the string is null and getContext adds no binary
     * setting.
     */
    protected void setBinaryAttrs(RealmInfo realmInfo, String binarySidAttributeName)
    {
        // Resolve user/group unique Binary attributes
        realmInfo.setIsUserSidBinary(isSidBinary(realmInfo.getUserUniqueIDAttribute(), false, binarySidAttributeName));
        realmInfo.setIsGroupSidBinary(isSidBinary(realmInfo.getGroupUniqueIDAttribute(), true, binarySidAttributeName));

        // Space separated list of attributes that are expected to be returned as binary values

        // Pump this data to JNDI layer
        Set bAttrs = new HashSet();
        if (realmInfo.isUserSidBinary()) {
            bAttrs.add(realmInfo.getUserUniqueIDAttribute());
        }
        if (realmInfo.isGroupSidBinary()) {
            bAttrs.add(realmInfo.getGroupUniqueIDAttribute());
        }

        if (!bAttrs.isEmpty()) {
            StringBuffer buf = new StringBuffer(50);
            for (Iterator it = bAttrs.iterator(); it.hasNext();) {
                buf.append((String) it.next());
                if (it.hasNext())
                    buf.append(' ');
            }
            realmInfo.setBinaryAttrsString(buf.toString());
        }
        else {
            realmInfo.setBinaryAttrsString(null);
        }
    }

    @Override
    public RealmInfo[] getRealmInfos()
    {
        return mRealmInfoArr;
    }

    /**
     * Probes each realm in array order, first as a user and then as a group, and returns the name
     * of the first realm that holds the SID. Returns null when none does. Each probe opens its own
     * connection, so a realm that misses costs two searches.
     */
    @Override
    public String getRealmByUniqueId(byte[] principalSid) throws NamingException
    {
        for (int i = 0; i < mRealmInfoArr.length; i++) {
            RealmInfo realmInfo = mRealmInfoArr[i];

            // Try to find the sid as a user
            if (isSidInThisRealm(realmInfo, principalSid, false)) {
                return realmInfo.getRealmName();
            }

            // Try to find the sid as a group
            if (isSidInThisRealm(realmInfo, principalSid, true)) {
                return realmInfo.getRealmName();
            }
        }

        return null;
    }

    /**
     * A DN outside every realm yields null instead of an exception, because forceMatch is false.
     */
    @Override
    public UserInfo getUserByDN(String userDN, String[] requestedProperties) throws NamingException
    {
        // Figure out the related RealmInfo
        RealmInfo realmInfo = getRealmInfoByPrincipalDN(userDN, false, false);
        if (realmInfo == null) {
            return null;
        }

        PrincipalInfo pi = getPrincipalByDN(realmInfo, userDN, requestedProperties, /* isGroup= */false);
        return (UserInfo) pi;
    }

    /**
     * Shares the short name lookup, so the UPN is matched through the configured short name
     * filter, not through the UPN attribute.
     */
    @Override
    public UserInfo getUserByUPN(String upn, String[] requestedProperties) throws NamingException
    {
        // User short name is used for finding user principal by UPN
        return getUserByShortName(upn, requestedProperties);
    }

    @Override
    public UserInfo getUserByShortName(String userShortName, String[] requestedProperties) throws NamingException
    {
        PrincipalInfo pi = getPrincipalByShortName(userShortName, requestedProperties, false);
        return (UserInfo) pi;
    }

    /**
     * Unlike getUserByShortName, returns every match from every realm, in realm order, without
     * logging duplicates. Returns an empty array when nothing matches.
     */
    public UserInfo[] getUsersByShortName(String userShortName, String[] requestedProperties) throws NamingException
    {
        List plist = getPrincipalsByShortName(userShortName, requestedProperties, false);
        return (UserInfo[]) (plist.toArray(new UserInfo[plist.size()]));
    }

    /**
     * The first realm that finds the SID wins.
     */
    @Override
    public UserInfo getUserByUniqueId(byte[] uid, String[] requestedProperties) throws NamingException
    {
        PrincipalInfo pi = getPrincipalBySid(uid, requestedProperties, false);
        return (UserInfo) pi;
    }

    @Override
    public GroupInfo getGroupByDN(String groupDN, String[] requestedProperties) throws NamingException
    {
        // Figure out the related RealmInfo
        RealmInfo realmInfo = getRealmInfoByPrincipalDN(groupDN, false, true);
        if (realmInfo == null) {
            return null;
        }

        PrincipalInfo pi = getPrincipalByDN(realmInfo, groupDN, requestedProperties, /* isGroup= */true);
        return (GroupInfo) pi;
    }

    @Override
    public GroupInfo getGroupByUPN(String groupUPN, String[] requestedProperties) throws NamingException
    {
        // Group short name is used for finding group principal by UPN
        return getGroupByShortName(groupUPN, requestedProperties);
    }

    @Override
    public GroupInfo getGroupByShortName(String groupShortName, String[] requestedProperties) throws NamingException
    {
        PrincipalInfo pi = getPrincipalByShortName(groupShortName, requestedProperties, true);
        return (GroupInfo) pi;
    }

    public GroupInfo[] getGroupsByShortName(String groupShortName, String[] requestedProperties) throws NamingException
    {
        List plist = getPrincipalsByShortName(groupShortName, requestedProperties, true);
        return (GroupInfo[]) (plist.toArray(new GroupInfo[plist.size()]));
    }

    @Override
    public GroupInfo getGroupByUniqueId(byte[] uid, String[] requestedProperties) throws NamingException
    {
        PrincipalInfo pi = getPrincipalBySid(uid, requestedProperties, true);
        return (GroupInfo) pi;
    }

    /**
     * Users and groups share _searchPrincipals; only the isGroup flag differs.
     */
    @Override
    public PrincipalInfoSet searchUsers(String realmDN, String searchPattern, PrincipalSearchAttribute searchProperty,
            PrincipalSearchSortType sort, int pageSize, String[] requestedProperties, String continueFrom) throws NamingException
    {
        return _searchPrincipals(realmDN, searchProperty, sort, searchPattern, requestedProperties, pageSize, continueFrom,
                /* isGroup= */false);
    }

    @Override
    public PrincipalInfoSet searchGroups(String realmDN, String searchPattern, PrincipalSearchAttribute searchProperty,
            PrincipalSearchSortType sort, int pageSize, String[] requestedProperties, String continueFrom) throws NamingException
    {
        return _searchPrincipals(realmDN, searchProperty, sort, searchPattern, requestedProperties, pageSize, continueFrom,
                /* isGroup= */true);
    }

    /**
     * Chooses between an object-scope read at the DN itself (usePrincipalByDNEx) and a search
     * under the realm base DN with the DN substituted into the filter.
     */
    protected PrincipalInfo getPrincipalByDN(RealmInfo realmInfo, String principalDN, String[] requestedProperties, boolean isGroup)
            throws NamingException
    {
        if (usePrincipalByDNEx) {
            return getPrincipalByDNEx(realmInfo, principalDN, requestedProperties, isGroup);
        }
        else {
            return getPrincipal(realmInfo, principalDN, requestedProperties, isGroup, PrincipalNameFormat.DN);
        }
    }

    // Use SearchControls.OBJECT_SCOPE to avoid unwanted search
    protected PrincipalInfo getPrincipalByDNEx(RealmInfo realmInfo, String principalDN, String[] requestedProperties, boolean isGroup)
            throws NamingException
    {
        // Reads the entry at principalDN itself with an object-scope search. This happens only
        // when its normalized DN ends with the normalized base DN; otherwise the method returns
        // null without contacting the server.
        String baseDN = null;
        String baseFilter = null;

        if (isGroup) {
            baseDN = realmInfo.getGroupBaseDN();
            baseFilter = realmInfo.getGroupSearchFilter();
        }
        else {
            baseDN = realmInfo.getUserBaseDN();
            baseFilter = realmInfo.getUserSearchFilter();
        }

        // Check if the principal DN belongs to the base DN
        String normBaseDN = ProviderUtil.normalizeDN(baseDN);
        String normPrincipalDN = ProviderUtil.normalizeDN(principalDN);
        if (!normPrincipalDN.endsWith(normBaseDN)) {
            return null;
        }

        // Get filter to find the object by having asterisk as a substitute of object classes
        baseFilter = updateFilter(baseFilter, ATTR_OBJECT_CLASS);
        // updateFilter swaps the name attribute for objectClass and "*" fills the slot, so the
        // configured filter keeps its other clauses but matches any name. Example:
        // "(&(objectClass=person)(uid={0}))" becomes "(&(objectClass=person)(objectClass=*))".
        String filter = MessageFormat.format(baseFilter, "*");

        // Get search attributes
        String[] searchAttributes = getSearchAttributes(realmInfo, requestedProperties, null, isGroup);

        DirectoryContext context = null;
        try {
            context = getContext(realmInfo.getHost(), realmInfo.getPort(), realmInfo.getPrincipal(), realmInfo.getCredential(),
                    realmInfo.isSSLEnabled(), realmInfo.getBinaryAttrsString());

            // Get entry with OBJECT_SCOPE to avoid unwanted search
            Attributes entry = null;
            // The failover path uses the private four-argument execGetAttributesEx through
            // mLdapHelper. The other path passes host and port for tracing and metrics.
            if (hasFailoverSupport) {
                // Get entry from LDAP server with OBJECT_SCOPE to avoid unwanted search
                entry = execGetAttributesEx(context, principalDN, filter, searchAttributes);
            }
            else {
                // Get entry from LDAP server with OBJECT_SCOPE to avoid unwanted search
                entry = execGetAttributesEx(context, principalDN, filter, searchAttributes, realmInfo.getHost(), realmInfo.getPort());
            }

            if (entry == null) {
                return null;
            }

            // Conversion happens inside try because it still uses the open context. The finally
            // block closes the context only afterwards.
            if (isGroup) {
                return convertToGroupInfo(context, realmInfo, requestedProperties, entry);
            }
            else {
                return convertToUserInfo(context, realmInfo, requestedProperties, entry, null, null);
            }
        }
        catch (NameNotFoundException ex) {
            // A DN that does not exist on the server is reported as not found (null) rather than
            // as an error.
            if (logger.isModerateTraceEnabled()) {
                StringBuffer buf = new StringBuffer();
                buf.append("Cannot find principal '");
                buf.append(principalDN);
                buf.append("'\n");
                buf.append(ex.toString());
                logger.traceModerate(buf.toString());
            }

            return null;
        }
        finally {
            // Close the connection
            closeResources(null, context);
        }
    }

    /**
     * Queries every realm with the short name filter and keeps the first hit. A second hit in a
     * later realm logs SECURITY_TOO_MANY_MATCHES and returns the first hit at once, so the
     * remaining realms are not queried. Returns null when no realm matches.
     */
    protected PrincipalInfo getPrincipalByShortName(String shortName, String[] requestedProperties, boolean isGroup) throws NamingException
    {

        // There should be only one found through all security realms (if found)
        // Security principal short name MUST be unique
        PrincipalInfo firstFound = null;

        for (int i = 0; i < mRealmInfoArr.length; i++) {
            // Get entry from the corresponding security realm
            PrincipalInfo pi = getPrincipal(mRealmInfoArr[i], shortName, requestedProperties, isGroup, PrincipalNameFormat.ShortName);
            if (pi != null) {
                // Found a match, that's enough unless there are more
                // to be matched
                if (firstFound != null) {
                    // Log error and return first found principal
                    if (logger.isErrorEnabled()) {
                        String principal = (isGroup ? "Group" : "User");
                        // Names the short name attribute of the realm that produced the second
                        // match, for use in the error text.
                        String attrName = (isGroup ? mRealmInfoArr[i].getGroupShortNameAttribute()
                                : mRealmInfoArr[i].getUserShortNameAttribute());
                        String criteria = "Attribute= " + attrName + ", Value= " + shortName;
                        logger.error("", new EngineRuntimeException(ExceptionCode.SECURITY_TOO_MANY_MATCHES, new Object[] { principal, criteria }));
                    }

                    return firstFound;
                }

                firstFound = pi;
            }
        }

        return firstFound;
    }

    // Return all found principals whose shortname match shortName exactly.
    private List getPrincipalsByShortName(String shortName, String[] requestedProperties, boolean isGroup) throws NamingException
    {
        // Collects the matches of every realm in realm order. A null or empty result from a realm
        // adds nothing.
        List list = new ArrayList();
        for (int i = 0; i < mRealmInfoArr.length; i++) {
            List ps = getPrincipalsByShortNameEx(mRealmInfoArr[i], shortName, requestedProperties, isGroup);
            if (ps != null && ps.size() != 0)
                list.addAll(ps);
        }
        return list;
    }

    /**
     * Stops at the first realm whose search returns a principal.
     */
    protected PrincipalInfo getPrincipalBySid(byte[] sid, String[] requestedProperties, boolean isGroup) throws NamingException
    {
        for (int i = 0; i < mRealmInfoArr.length; i++) {
            RealmInfo realmInfo = mRealmInfoArr[i];

            // Get entry from the corresponding security realm
            PrincipalInfo pi = getPrincipal(realmInfo, sid, requestedProperties, isGroup, PrincipalNameFormat.SID);

            if (pi != null) {
                // Return the first found as there cannot be more than one member
                return pi;
            }
        }

        return null;
    }

    // There should be only one found through all security realms (if found)
    // Security principal UPN SHOULD be unique, but duplicate UPNs can happen.
    // We use the first found one and log error as if there were more than one.
    private PrincipalInfo getPrincipalByUPN(String upn, String[] requestedProperties, boolean isGroup) throws NamingException
    {
        PrincipalInfo firstFound = null;

        for (int i = 0; i < mRealmInfoArr.length; i++) {
            // Get entry from the corresponding security realm
            PrincipalInfo pi = getPrincipal(mRealmInfoArr[i], upn, requestedProperties, isGroup, PrincipalNameFormat.UPN);
            if (pi != null) {
                // Found a match, that's enough unless there are more
                // to be matched
                if (firstFound != null) {
                    // Log error and return first found principal
                    if (logger.isErrorEnabled()) {
                        String principal = (isGroup ? "Group" : "User");
                        String criteria = "Attribute= UPN, Value= " + upn;
                        logger.error("", new EngineRuntimeException(ExceptionCode.SECURITY_TOO_MANY_MATCHES, new Object[] { principal, criteria }));
                    }

                    return firstFound;
                }

                firstFound = pi;
            }
        }

        return firstFound;
    }

    /**
     * Builds a realm-specific filter for the given name format, runs one search under the user or
     * group base DN and converts the first entry. Example: with filter
     * "(&(objectClass=person)(uid={0}))", ShortName "bob" gives "(&(objectClass=person)(uid=bob))"
     * after escaping. SID, DN and UPN first replace uid with the id, DN or UPN attribute through
     * updateFilter. Several hits log SECURITY_TOO_MANY_MATCHES but still return the first; no hit
     * gives null.
     */
    protected PrincipalInfo getPrincipal(RealmInfo realmInfo, Object principal, String[] requestedProperties, boolean isGroup,
            PrincipalNameFormat nameFormat) throws NamingException
    {
        String baseDN = null;
        String baseFilter = null;

        if (isGroup) {
            baseDN = realmInfo.getGroupBaseDN();
            baseFilter = realmInfo.getGroupSearchFilter();
        }
        else {
            baseDN = realmInfo.getUserBaseDN();
            baseFilter = realmInfo.getUserSearchFilter();
        }

        // Get the search filter customized to find the principal(s)
        String filter = null;
        if (nameFormat == PrincipalNameFormat.ShortName) {
            Object[] searchArgs = { escapeForSearch((String) principal) };
            filter = MessageFormat.format(baseFilter, searchArgs);
        }
        else if (nameFormat == PrincipalNameFormat.SID) {
            // With checkSidAttrDN set and a DN-valued unique id, the SID text is itself a DN, so a
            // DN lookup replaces the search.
            if (checkSidAttrDN && isSidAttributeDN(realmInfo, isGroup)) {
                String principalDN = getSearchableSid(realmInfo, isGroup, (byte[]) principal);
                return getPrincipalByDN(realmInfo, principalDN, requestedProperties, isGroup);
            }

            // if Attribute used for Sid Mapping is "dn" then use its complete name "distinguished name"
            String attrname = null;
            attrname = (isGroup ? realmInfo.getGroupUniqueIDAttribute() : realmInfo.getUserUniqueIDAttribute());
            // A configured "dn" becomes the provider's DN attribute only when one exists. Without
            // one, the name stays "dn".
            if ("dn".equalsIgnoreCase(attrname) && !ATTR_DISTINGUISHED_NAME.equals(DUMMY_ATTR_DISTINGUISHED_NAME)) {
                attrname = ATTR_DISTINGUISHED_NAME;
            }
            baseFilter = updateFilter(baseFilter, attrname);
            Object[] searchArgs = { getSearchableSid(realmInfo, isGroup, (byte[]) principal) };
            filter = MessageFormat.format(baseFilter, searchArgs);
        }
        else if (nameFormat == PrincipalNameFormat.DN) {
            // If we have a principal dn then update the filter to fetch by dn
            baseFilter = updateFilter(baseFilter, ATTR_DISTINGUISHED_NAME);
            Object[] searchArgs = { escapeForSearch((String) principal) };
            filter = MessageFormat.format(baseFilter, searchArgs);
        }
        else if (nameFormat == PrincipalNameFormat.UPN) {
            // UPN attribute can be configured and made to be different from email attribute.
            String upnAttrName = System.getProperty("com.fentanix.engine.security.UPNAttribute");
            if (upnAttrName == null || upnAttrName.trim().length() == 0) {
                upnAttrName = ATTR_EMAIL;
            }

            baseFilter = updateFilter(baseFilter, upnAttrName.trim());
            Object[] searchArgs = { escapeForSearch((String) principal) };
            filter = MessageFormat.format(baseFilter, searchArgs);
        }
        else {
            throw new RuntimeException("Unsupported PrincipalNameFormat type");
        }

        // Get the search attributes that needed by the caller
        String[] searchAttributes = getSearchAttributes(realmInfo, requestedProperties, null, isGroup);

        // Search controls
        SearchControls controls = ProviderUtil.createSearchControlsEx(searchAttributes);

        DirectoryContext context = null;
        NamingEnumeration entries = null;
        try {
            context = getContext(realmInfo.getHost(), realmInfo.getPort(), realmInfo.getPrincipal(), realmInfo.getCredential(),
                    realmInfo.isSSLEnabled(), realmInfo.getBinaryAttrsString());

            // Search directory for an object
            if (hasFailoverSupport) {
                entries = execSearch(context, baseDN, filter, controls);
            }
            else {
                entries = execSearch(context, baseDN, filter, controls, realmInfo.getHost(), realmInfo.getPort());
            }

            // Null and empty results both mean not found.
            if (entries == null || !entries.hasMore()) {
                return null;
            }
            // Get entry will DN if necessary
            SearchResult sr = (SearchResult) entries.next();
            // getEntryWithDN makes sure the DN attribute is present even when the server did not
            // return it.
            Attributes entry = getEntryWithDN(sr);

            // Only one entry is allowed
            if (entries.hasMore()) {
                // Log error but continue
                if (logger.isErrorEnabled()) {
                    String principalType = (isGroup ? "Group" : "User");
                    String criteria = "filter= " + filter;
                    logger.error("", new EngineRuntimeException(ExceptionCode.SECURITY_TOO_MANY_MATCHES, new Object[] { principalType, criteria }));
                }
            }
            // Set to the first found entry only
            if (isGroup) {
                return convertToGroupInfo(context, realmInfo, requestedProperties, entry);
            }
            else {
                return convertToUserInfo(context, realmInfo, requestedProperties, entry, null, null);
            }
        }
        finally {
            // Close the enumeration and connection
            closeResources(entries, context);
        }
    }

    /**
     * True when the realm's user or group unique id attribute, chosen by isGroup, is "dn" or the
     * provider's DN attribute name. Both comparisons ignore case.
     */
    protected boolean isSidAttributeDN(RealmInfo realmInfo, boolean isGroup)
    {
        boolean isSidDn = false;
        String uSid = realmInfo.getUserUniqueIDAttribute();
        String gSid = realmInfo.getGroupUniqueIDAttribute();
        if (isGroup && ("dn".equalsIgnoreCase(gSid) || ATTR_DISTINGUISHED_NAME.equalsIgnoreCase(gSid))) {
            isSidDn = true;
        }
        if (!isGroup && ("dn".equalsIgnoreCase(uSid) || ATTR_DISTINGUISHED_NAME.equalsIgnoreCase(uSid))) {
            isSidDn = true;
        }
        return isSidDn;
    }

    // Return all found UserInfo whose shortname match shortName exactly.
    private List getPrincipalsByShortNameEx(RealmInfo realmInfo, String shortName, String[] requestedProperties, boolean isGroup)
            throws NamingException
    {

        // Uses the same filter as a ShortName lookup in getPrincipal but keeps every entry.
        // Returns an empty list, not null, when nothing matches.
        List list = new ArrayList();

        // Get entry from the corresponding security realm
        String baseDN = null;
        String baseFilter = null;

        if (isGroup) {
            baseDN = realmInfo.getGroupBaseDN();
            baseFilter = realmInfo.getGroupSearchFilter();
        }
        else {
            baseDN = realmInfo.getUserBaseDN();
            baseFilter = realmInfo.getUserSearchFilter();
        }

        // Get the search filter customized to find the principal(s)
        String filter = null;
        Object[] searchArgs = { escapeForSearch(shortName) };
        filter = MessageFormat.format(baseFilter, searchArgs);

        // Get the search attributes that needed by the caller
        String[] searchAttributes = getSearchAttributes(realmInfo, requestedProperties, null, isGroup);

        // Search controls
        SearchControls controls = ProviderUtil.createSearchControlsEx(searchAttributes);

        DirectoryContext context = null;
        NamingEnumeration entries = null;
        PrincipalInfo pi = null;
        try {
            context = getContext(realmInfo.getHost(), realmInfo.getPort(), realmInfo.getPrincipal(), realmInfo.getCredential(),
                    realmInfo.isSSLEnabled(), realmInfo.getBinaryAttrsString());

            // Search directory for an object
            if (hasFailoverSupport) {
                entries = execSearch(context, baseDN, filter, controls);
            }
            else {
                entries = execSearch(context, baseDN, filter, controls, realmInfo.getHost(), realmInfo.getPort());
            }

            if (entries == null || !entries.hasMore()) {
                return list;
            }

            // Add all found entries
            while (entries.hasMore()) {
                // Get entry will DN if necessary
                SearchResult sr = (SearchResult) entries.next();
                Attributes entry = getEntryWithDN(sr);

                if (isGroup) {
                    pi = convertToGroupInfo(context, realmInfo, requestedProperties, entry);
                }
                else {
                    pi = convertToUserInfo(context, realmInfo, requestedProperties, entry);
                }
                list.add(pi);
            }

            return list;
        }
        finally {
            closeResources(entries, context);
        }
    }

    /**
     * if checkSidAttrDN is enabled and the sid attribute is DN then this method checks the principal existence by DN,
     * else we search for the sid attribute using the search filter.
     */
    protected boolean isSidInThisRealm(RealmInfo realmInfo, byte[] sid, boolean isGroup) throws NamingException
    {
        // With the DN shortcut, existence is checked by a DN lookup with no requested properties.
        // An empty array is passed because getSearchAttributes iterates over it.
        if (checkSidAttrDN && isSidAttributeDN(realmInfo, isGroup)) {
            String principalDN = getSearchableSid(realmInfo, isGroup, sid);
            String[] requestedProperties = new String[0];
            PrincipalInfo prin = getPrincipalByDN(realmInfo, principalDN, requestedProperties, isGroup);
            // prin is not null
            if (prin != null)
                return true;
            else
                return false;
        }

        String baseDN = null;
        if (isGroup) {
            baseDN = realmInfo.getGroupBaseDN();
        }
        else {
            baseDN = realmInfo.getUserBaseDN();
        }

        String filter;
        try {
            // Any failure while building the filter, such as rendering the SID as text, is taken
            // as "not in this realm" rather than thrown.
            filter = getSearchFilter(realmInfo, sid, isGroup);
        }
        catch (Exception e) {
            return false;
        }

        // We don't care about the attributes, we just want to know if the SID is in this realm
        // so use the distinguished name attribute when it exists, if not use objectClass
        String[] searchAttributes = new String[1];
        // Only existence matters, so a single small attribute is requested to keep the response
        // short.
        if (!ATTR_DISTINGUISHED_NAME.equals(DUMMY_ATTR_DISTINGUISHED_NAME)) {
            searchAttributes[0] = ATTR_DISTINGUISHED_NAME;
        }
        else {
            searchAttributes[0] = ATTR_OBJECT_CLASS;
        }

        // Use controls that only need to one or two attributes
        SearchControls controls = ProviderUtil.createSearchControlsEx(searchAttributes);

        DirectoryContext context = null;
        NamingEnumeration entries = null;
        try {
            context = getContext(realmInfo.getHost(), realmInfo.getPort(), realmInfo.getPrincipal(), realmInfo.getCredential(),
                    realmInfo.isSSLEnabled(), realmInfo.getBinaryAttrsString());

            // Search directory for an object
            if (hasFailoverSupport) {
                entries = execSearch(context, baseDN, filter, controls);
            }
            else {
                entries = execSearch(context, baseDN, filter, controls, realmInfo.getHost(), realmInfo.getPort());
            }

            // One hit is enough. The enumeration is closed in finally without reading further
            // entries.
            if (!entries.hasMore()) {
                return false;
            }

            return true;
        }
        finally {
            // Close the resources
            closeResources(entries, context);
        }

    }

    /**
     * Builds "(attr={0})" from the realm's user or group unique id attribute only, ignoring the
     * configured search filter, and fills in the searchable SID text. Example: attribute
     * "employeeNumber" and SID text "12ab" give "(employeeNumber=12ab)". A configured "dn" is
     * replaced by ATTR_DISTINGUISHED_NAME.
     */
    protected String getSearchFilter(RealmInfo realmInfo, byte[] sid, boolean isGroup) throws Exception
    {
        String filter = null;
        if (isGroup == false) {
            String mSidFilter = "(" + realmInfo.getUserUniqueIDAttribute() + "={0})";

            if (realmInfo.getUserUniqueIDAttribute().equalsIgnoreCase("dn")) {
                mSidFilter = "(" + ATTR_DISTINGUISHED_NAME + "={0})";
            }
            // Get the search filter customized to find the principal(s)
            try {
                Object[] searchArgs = { getSearchableSid(realmInfo, /* isGroup= */false, sid) };
                filter = MessageFormat.format(mSidFilter, searchArgs);
            }
            catch (Exception e) {
                throw e;
            }
        }
        else {
            String groupFilter = "(" + realmInfo.getGroupUniqueIDAttribute() + "={0})";

            if (realmInfo.getGroupUniqueIDAttribute().equalsIgnoreCase("dn")) {
                groupFilter = "(" + ATTR_DISTINGUISHED_NAME + "={0})";
            }
            try {
                Object[] gsearchArgs = { getSearchableSid(realmInfo, /* isGroup= */true, sid) };
                filter = MessageFormat.format(groupFilter, gsearchArgs);
            }
            catch (Exception e) {
                throw e;
            }
        }

        return filter;
    }

    /*
     * Servers have a limit on the number of principals that can be returned for one search. The page size is read from
     * the system property com.fentanix.engine.security.MaxLdapPageSize, falling back to
     * com.fentanix.security.ldap.search.size.limit, and otherwise keeps the current default.
     */
    protected int getLdapPageSize()
    {
        // Reads the newer property first, and the older one only when the newer is missing or
        // empty. A value that does not parse as an int keeps the current default. Example:
        // MaxLdapPageSize="500" returns 500, while "abc" returns defaultLdapPageSize unchanged.
        int maxPageSize = defaultLdapPageSize;
        String strMaxPageSize = System.getProperty("com.fentanix.engine.security.MaxLdapPageSize");
        // added for back compatibility with old system property.
        if (strMaxPageSize == null || strMaxPageSize.length() == 0) {
            strMaxPageSize = System.getProperty("com.fentanix.security.ldap.search.size.limit");
        }
        if (strMaxPageSize != null && strMaxPageSize.length() > 0) {
            try {
                maxPageSize = Integer.parseInt(strMaxPageSize);
            }
            catch (NumberFormatException nfe) {
                // do nothing
            }
        }
        return maxPageSize;
    }

    // Return search results in chunks with pagesize = ldapPageSize where
    // ldapPageSize is read from system properties
    protected PrincipalInfoSet _searchPrincipals(String realmDN, PrincipalSearchAttribute searchProperty, PrincipalSearchSortType sort,
            String searchPattern, String[] requestedProperties, int pageSize, String continueFrom, boolean isGroup) throws NamingException
    {
        // The resolved size is stored in the shared field, so it also serves as the fallback for
        // the next call.
        defaultLdapPageSize = getLdapPageSize();

        // check if server side sort control is disabled
        if (serverSideSortControlDisabled) {
            // Without server side sort, paging by continueFrom is not used; this path returns at
            // most pageSize principals, sorted on the client.
            return searchPrincipalsWithOutSSS(realmDN, searchProperty, sort, searchPattern, requestedProperties, pageSize, continueFrom,
                    isGroup);
        }

        // A page that fits in one LDAP request is served by a single searchPrincipals call.
        if (pageSize <= defaultLdapPageSize) {
            return searchPrincipals(realmDN, searchProperty, sort, searchPattern, requestedProperties, pageSize, continueFrom, isGroup);
        }
        // Directory servers have a limit on the number of princpals that can be returned for one search, ldapPageSize holds
        // the number of princpals allowed per search to loop in those environment.
        int ldapPageSize = defaultLdapPageSize;
        PrincipalInfoSet newPrins = new PrincipalInfoSet();
        List list = new ArrayList();
        int count = 0;
        // Larger pages are split into requests. Example: pageSize 2500 with ldapPageSize 999 gives
        // count 2 full requests and a reminder of 502, so up to 999 + 999 + 502 principals. Each
        // request continues from the continuation of the previous one.
        count = pageSize / ldapPageSize;
        PrincipalInfoSet prins = null;
        // if we get all the results in the earlier iterations then no need to search anymore.
        boolean isDone = false;
        for (int i = 0; i < count; i++) {
            // loop as many times as required to return all the results but set ldapPageSize
            // as the limit for each search.
            if (prins != null) {
                // Each later chunk resumes where the previous one stopped; the first chunk uses
                // the caller's continueFrom.
                continueFrom = prins.getContinueFrom();
            }
            prins = searchPrincipals(realmDN, searchProperty, sort, searchPattern, requestedProperties, ldapPageSize, continueFrom, isGroup);
            if (prins != null) {
                list.addAll(Arrays.asList(prins.getPrincipalInfos()));
            }

            // if we got results less than page size then we don't have to look
            // for anymore results.
            if (prins == null || prins.getPrincipalInfos().length < ldapPageSize || prins.getContinueFrom() == null) {
                // A short chunk or a missing continuation means the directory has no more entries,
                // so the remainder request is skipped.
                isDone = true;
                break;
            }
        }

        // The remainder covers what the full chunks could not. Example: 2500 % 999 = 502. A page
        // that is an exact multiple of the chunk size needs no extra request.
        int reminder = pageSize % ldapPageSize;
        // if non zero pagesize is left and we are not done then get the remaining ones.
        if (reminder != 0 && !isDone) {
            // The remainder request continues after the last full chunk.
            prins = searchPrincipals(realmDN, searchProperty, sort, searchPattern, requestedProperties, reminder, (prins == null) ? continueFrom
                    : prins.getContinueFrom(), isGroup);
            list.addAll(Arrays.asList(prins.getPrincipalInfos()));
        }

        newPrins.setGroup(isGroup);
        // The combined set carries the continuation of the last request made, so a caller can ask
        // for the next page from there.
        newPrins.setContinueFrom(prins.getContinueFrom());// to figure out if we have more to read from the
        // directory server from the getMore() side.
        newPrins.setPrincipalInfos((PrincipalInfo[]) list.toArray(new PrincipalInfo[list.size()]));
        return newPrins;
    }

    // Search without server side sorting
    protected PrincipalInfoSet searchPrincipalsWithOutSSS(String realmDN, PrincipalSearchAttribute searchProperty,
            PrincipalSearchSortType sort, String searchPattern, String[] requestedProperties, int pageSize, String continueFrom, boolean isGroup)
            throws NamingException
    {
        // Figure out the associated RealmInfo
        RealmInfo realmInfo = getRealmInfoByPrincipalDN(realmDN, /* forceMatch= */true, isGroup);

        // Get base DN and filter
        String baseDN = null;
        // Resolves the realm from realmDN with forceMatch, so an unknown realm throws
        // SECURITY_REALM_NOT_FOUND. It then searches with the configured filter and no sort
        // control.
        String baseFilter = null;
        if (isGroup) {
            baseDN = realmInfo.getGroupBaseDN();
            baseFilter = realmInfo.getGroupSearchFilter();
        }
        else {
            baseDN = realmInfo.getUserBaseDN();
            baseFilter = realmInfo.getUserSearchFilter();
        }

        // Get the searh attribute, search filter and search parameters
        String searchAttribute = ProviderUtil.getShortNameAttribute(realmInfo, isGroup);

        // Update the search attribute with the searchProperty if not null
        // Note: we assume that all user/group entries in directory
        // contain the attribute
        if (PrincipalSearchAttribute.DISPLAY_NAME == searchProperty) {
            // Display name searches swap the filter's attribute and make the display name the
            // attribute that is returned and matched.
            searchAttribute = ProviderUtil.getDisplayNameAttribute(realmInfo, isGroup);
            baseFilter = updateFilter(baseFilter, searchAttribute);
        }

        // Update the filter by searching passed in search property
        Object[] searchArgs = { escapeFilterPattern(searchPattern) };
        // escapeFilterPattern escapes parentheses and NUL but leaves '*', so the pattern stays a
        // wildcard match.
        String filter = MessageFormat.format(baseFilter, searchArgs);

        // Get the search attributes that needed by the caller
        String[] searchAttributes = getSearchAttributes(realmInfo, requestedProperties, searchAttribute, isGroup);

        SearchControls searchCtrls = ProviderUtil.createSearchControlsEx(searchAttributes);

        DirectoryContext context = null;
        NamingEnumeration entries = null;

        String finalFilter = null;
        try {
            context = getContext(realmInfo.getHost(), realmInfo.getPort(), realmInfo.getPrincipal(), realmInfo.getCredential(),
                    realmInfo.isSSLEnabled(), realmInfo.getBinaryAttrsString());

            finalFilter = filter;
            // The server stops after pageSize entries. continueFrom is passed on, but this path
            // sets no continuation string.
            searchCtrls.setCountLimit(pageSize);
            // Search directory for an object
            if (hasFailoverSupport) {
                entries = execSearch(context, baseDN, finalFilter, searchCtrls);
            }
            else {
                entries = execSearch(context, baseDN, finalFilter, searchCtrls, realmInfo.getHost(), realmInfo.getPort());
            }

            return getPrincipalListWithOutSSS(context, realmInfo, requestedProperties, entries, pageSize, continueFrom, searchAttribute, isGroup,searchProperty,sort);
        }
        finally {
            // Close the resources
            closeResources(entries, context);
        }
    }

    /**
     * Converts up to pageSize entries in server order, then sorts them in memory with
     * PrincipalComparator when ASCENDING or DESCENDING is requested. Any other sort type keeps
     * server order. No continuation string is set on the result.
     */
    private PrincipalInfoSet getPrincipalListWithOutSSS(DirectoryContext context, RealmInfo realmInfo, String[] requestedProperties,
            NamingEnumeration entries, int pageSize, String continueFrom, String searchAttribute, boolean isGroup, PrincipalSearchAttribute psa, PrincipalSearchSortType pss) throws NamingException
    {
        List list = new ArrayList();
        int entryCount = pageSize;
        int i = 0;
        for (i = 1; i <= entryCount; i++) {
            if (!entries.hasMore()) {
                break;
            }

            SearchResult entryResult = null;
            entryResult = (SearchResult) entries.next();

            // Get entry will DN if necessary
            Attributes entry = getEntryWithDN(entryResult);
            PrincipalInfo pi = null;
            if (isGroup) {
                pi = convertToGroupInfo(context, realmInfo, requestedProperties, entry);
            }
            else {
                pi = convertToUserInfo(context, realmInfo, requestedProperties, entry);
            }

            list.add(pi);
        }
        // lets provide client side sort here as the server side is not doing it
        if (pss != null && (pss.equals(PrincipalSearchSortType.ASCENDING) || pss.equals(PrincipalSearchSortType.DESCENDING))) {
            Collections.sort(list, new PrincipalComparator(psa, pss, isGroup));
        }
        PrincipalInfoSet piSet = new PrincipalInfoSet();
        piSet.setGroup(isGroup);
        piSet.setPrincipalInfos((PrincipalInfo[]) list.toArray(new PrincipalInfo[list.size()]));
        return piSet;
    }

    // Searches principals with a server side sort control; continueFrom holds a duplicate count
    // followed by the sort value to continue from.
    protected PrincipalInfoSet searchPrincipals(String realmDN, PrincipalSearchAttribute searchProperty, PrincipalSearchSortType sort,
            String searchPattern, String[] requestedProperties, int pageSize, String continueFrom, boolean isGroup) throws NamingException
    {
        // Figure out the associated RealmInfo
        RealmInfo realmInfo = getRealmInfoByPrincipalDN(realmDN, /* forceMatch= */true, isGroup);

        // Get base DN and filter
        String baseDN = null;
        // Flow: choose the base DN and filter, optionally switch to the display name attribute,
        // build the restart filter from continueFrom, set a critical sort control and a count
        // limit, and search. getPrincipalList then cuts the page and computes the next
        // continuation. forceMatch makes an unknown realm throw.
        String baseFilter = null;
        if (isGroup) {
            baseDN = realmInfo.getGroupBaseDN();
            baseFilter = realmInfo.getGroupSearchFilter();
        }
        else {
            baseDN = realmInfo.getUserBaseDN();
            baseFilter = realmInfo.getUserSearchFilter();
        }

        // Get the searh attribute, search filter and search parameters
        String searchAttribute = ProviderUtil.getShortNameAttribute(realmInfo, isGroup);

        // Update the search attribute with the searchProperty if not null
        // Note: we assume that all user/group entries in directory
        // contain the attribute
        if (PrincipalSearchAttribute.DISPLAY_NAME == searchProperty) {
            searchAttribute = ProviderUtil.getDisplayNameAttribute(realmInfo, isGroup);
            baseFilter = updateFilter(baseFilter, searchAttribute);
        }
        // Add backslahses for special characters if we want.
        if (addAdditionalBackSlashes) {
            // Doubles each "\5C" sequence in the pattern before escaping, so "a\5Cb" becomes
            // "a\5C\5Cb".
            searchPattern = addBackslash(searchPattern);
        }

        // Update the filter by searching passed in search property
        Object[] searchArgs = { escapeFilterPattern(searchPattern) };
        String filter = MessageFormat.format(baseFilter, searchArgs);

        // Get the search attributes that needed by the caller
        String[] searchAttributes = getSearchAttributes(realmInfo, requestedProperties, searchAttribute, isGroup);

        SearchControls searchCtrls = ProviderUtil.createSearchControlsEx(searchAttributes);

        DirectoryContext context = null;
        NamingEnumeration entries = null;

        String finalFilter = null;
        try {
            context = getContext(realmInfo.getHost(), realmInfo.getPort(), realmInfo.getPrincipal(), realmInfo.getCredential(),
                    realmInfo.isSSLEnabled(), realmInfo.getBinaryAttrsString());

            try {
                boolean isAscendingSort = true;

                // Build search control for sort, failing if descending sort is not supported
                if (sort == PrincipalSearchSortType.DESCENDING) {
                    if (descendingNotSupported) {
                        throw new EngineRuntimeException(ExceptionCode.SECURITY_SORT_TYPE_DESCENDING_NOT_SUPPORTED,
                                PrincipalSearchSortType.DESCENDING);
                    }
                    else {
                        isAscendingSort = false;
                    }
                }

                // Marked critical, so the server must sort by the search attribute or fail the
                // request. This ordering is what makes the >= or <= restart filter return the
                // right entries.
                Control sortCtrl = new SortControl(new SortKey[] { new SortKey(searchAttribute, isAscendingSort, null) }, Control.CRITICAL);
                Control[] serverCtrls = { sortCtrl };
                context.setRequestControls(serverCtrls);

                // Without continueFrom the page starts at entry 1 with no restart clause.
                int begDupPos = 1;
                String continueString = null;
                if (continueFrom != null) {
                    // Get the number of duplicates
                    String dups = continueFrom.substring(0, DUPLICATES_LENGTH);
                    begDupPos = Integer.parseInt(dups);
                    // Get the continue string
                    continueString = continueFrom.substring(DUPLICATES_LENGTH);
                    // escape the continue string for use in the filter
                    continueString = escapeForSearch(continueString);
                }

                // Add the internal filter if continueFrom string is not empty
                if (continueString == null) {
                    finalFilter = filter;
                }
                else if (isAscendingSort) {
                    Object[] args = { filter, searchAttribute, continueString };
                    // Ascending restart. Example: filter "(cn=a*)", attribute cn and value "smith"
                    // give "(&(cn=a*)(cn>=smith))", so the first entries returned are those
                    // sharing the last value of the previous page.
                    finalFilter = MessageFormat.format("(&{0}({1}>={2}))", args);
                }
                else {
                    Object[] args = { filter, searchAttribute, continueString };
                    // Descending order uses <=, so the restart point is again at the front of the
                    // sorted results.
                    finalFilter = MessageFormat.format("(&{0}({1}<={2}))", args);
                }

                // Add 1 more count limit(so that ContinueFrom has value) and count the
                // duplicates linearly
                searchCtrls.setCountLimit(begDupPos - 1 + pageSize + 1);

                // The count limit set above covers begDupPos - 1 skipped duplicates, pageSize kept
                // entries and one look-ahead entry. Example: 2 - 1 + 10 + 1 = 12. The trace prints
                // the same total as begDupPos + pageSize.
                if (logger.isModerateTraceEnabled()) {
                    StringBuffer msg = new StringBuffer();
                    msg.append(DIRECTORY_PROVIDER_NAME + " searchPrincipals: searchAttribute=" + searchAttribute);
                    msg.append("; pageSize = " + pageSize);
                    msg.append("; continueFrom = " + continueFrom);
                    msg.append("; continueString = " + continueString);
                    msg.append("; finalFilter = " + finalFilter);
                    msg.append("; count limit = " + (begDupPos + pageSize));
                    logger.traceModerate(msg.toString());
                }
            }
            catch (IOException ioex) {
                // The SortControl constructor can throw IOException while encoding the control; it
                // is rethrown unchecked.
                throw new RuntimeException(ioex);
            }

            // Search directory for an object
            if (hasFailoverSupport) {
                entries = execSearch(context, baseDN, finalFilter, searchCtrls);
            }
            else {
                entries = execSearch(context, baseDN, finalFilter, searchCtrls, realmInfo.getHost(), realmInfo.getPort());
            }

            PrincipalInfoSet pinfoSet = null;
            // getPrincipalList skips, keeps and looks ahead within the enumeration returned here.
            pinfoSet = getPrincipalList(context, realmInfo, requestedProperties, entries, pageSize, continueFrom, searchAttribute, isGroup);

            // A subclass hook may replace the set; the base version returns it unchanged.
            if (hasSupportForPagedSearch) {
                pinfoSet = searchPrincipalsByPage(searchPattern, requestedProperties, pageSize, continueFrom, isGroup, realmInfo, baseDN,
                        searchAttribute, filter, searchCtrls, context, pinfoSet);
            }

            return pinfoSet;
        }
        finally {
            // Close the reources
            closeResources(entries, context);
        }
    }

    /**
     * Hook for directory-specific paged searching. The base version returns pinfoSet as it is, so
     * providers without paging keep the sort-and-continue result.
     */
    protected PrincipalInfoSet searchPrincipalsByPage(String searchPattern, String[] requestedProperties, int pageSize, String continueFrom,
            boolean isGroup, RealmInfo realmInfo, String baseDN, String searchAttribute, String filter, SearchControls searchCtrls,
            DirectoryContext context, PrincipalInfoSet pinfoSet) throws NamingException
    {
        // By default same value is given and it can be overridden in directory specific subclass
        return pinfoSet;
    }

    /**
     * Adds the entry's full name from getNameInNamespace under ATTR_DISTINGUISHED_NAME when the
     * server did not return it, so later reads of the DN property find it. A value the server
     * returned is left untouched.
     */
    protected Attributes getEntryWithDN(SearchResult entryResult) throws NamingException
    {
        Attributes entry = entryResult.getAttributes();

        // Add DN if necessary
        String entryDN = entryResult.getNameInNamespace();
        if(entry.get(ATTR_DISTINGUISHED_NAME) == null){
            entry.put(ATTR_DISTINGUISHED_NAME, entryDN);
        }
        return entry;
    }

    /**
     * Walks at most begDupPos - 1 + pageSize + 1 entries. Entries before begDupPos are skipped,
     * the next pageSize are converted, and the last one is only read to form newContinueFrom.
     * Example: begDupPos 3 and pageSize 10 give entryCount 13; entries 1 and 2 are skipped, 3 to
     * 12 are returned, and entry 13 with value "smith" at duplicate number 2 yields
     * "0000000002smith". Fewer entries leave newContinueFrom null.
     */
    protected PrincipalInfoSet getPrincipalList(DirectoryContext context, RealmInfo realmInfo, String[] requestedProperties,
            NamingEnumeration entries, int pageSize, String continueFrom, String searchAttribute, boolean isGroup) throws NamingException
    {
        int begDupPos = 1;
        String begDupStr = null;
        if (continueFrom != null) {
            // Get the number of duplicates
            String dups = continueFrom.substring(0, DUPLICATES_LENGTH);
            begDupPos = Integer.parseInt(dups);
            // Get the continue string
            begDupStr = continueFrom.substring(DUPLICATES_LENGTH);
        }

        // prevDupStr and thisDupNum track the run of equal sort values, so the continuation can
        // say how many entries with that value to skip.
        String prevDupStr = null;
        String thisDupStr = null;
        int thisDupNum = 1;
        String newContinueFrom = null;

        List list = new ArrayList();
        int i = 0;
        // Same total as the count limit set in searchPrincipals, so the loop and the server stop
        // at the same entry.
        int entryCount = begDupPos - 1 + pageSize + 1;
        try {

            for (i = 1; i <= entryCount; i++) {
                if (!entries.hasMore()) {
                    break;
                }

                SearchResult entryResult = (SearchResult) entries.next();

                // Skip the duplicates at the begining
                if (i < begDupPos) {
                    continue;
                }

                // Get entry will DN if necessary
                Attributes entry = getEntryWithDN(entryResult);

                // Get the search attribute value
                thisDupStr = ProviderUtil.getRequiredAttribute(entry, searchAttribute);

                // Counts how many consecutive entries so far share the value, ignoring case. The
                // first kept entry starts at begDupPos, counting the skipped entries before it. A
                // new value resets the count to 1.
                if (i == begDupPos) {
                    thisDupNum = begDupPos;
                }
                else if (thisDupStr.equalsIgnoreCase(prevDupStr)) {
                    thisDupNum++;
                }
                else {
                    thisDupNum = 1;
                }

                prevDupStr = thisDupStr;

                // The look-ahead entry is not returned. Its duplicate number and value become the
                // continuation, so the next call restarts exactly at this entry.
                if (i == entryCount) {
                    // This is the extra one for ContinueFrom
                    String newDupNum = getNumberString(thisDupNum);
                    newContinueFrom = newDupNum + thisDupStr;
                }
                else {
                    // Populate this entry
                    PrincipalInfo pi = null;
                    if (isGroup) {
                        pi = convertToGroupInfo(context, realmInfo, requestedProperties, entry);
                    }
                    else {
                        pi = convertToUserInfo(context, realmInfo, requestedProperties, entry);

                    }

                    // A null conversion result is dropped instead of being added to the page.
                    if (pi != null) {
                        list.add(pi);
                    }

                }
            }
        }
        catch (SizeLimitExceededException ex) {
            // A server size limit ends the page early. Entries read so far are returned, and the
            // error is logged with the loop position.
            logger.error("Exceeded " + DIRECTORY_PROVIDER_NAME + " Directory server-side limit " + i, ex);
        }
        catch (LdapReferralException rex) {
            // A referral may be returned at the end of the search results;
            // the results already received before reaching here are kept.
        }
        if (logger.isModerateTraceEnabled()) {
            logger.traceModerate("ContinueFrom: " + newContinueFrom);
        }

        // Print the continue string to standard output if requested.
        String printContString = System.getProperty("com.fentanix.engine.security.PrintContinuationString");
        // Debug aid: with this system property set to true, the continuation is also printed to
        // standard output.
        if (printContString != null && printContString.equalsIgnoreCase("true")) {
            System.out.println("ContinueFrom: " + newContinueFrom);
        }

        PrincipalInfoSet piSet = new PrincipalInfoSet();
        piSet.setGroup(isGroup);
        piSet.setContinueFrom(newContinueFrom);
        piSet.setPrincipalInfos((PrincipalInfo[]) (list.toArray(new PrincipalInfo[list.size()])));
        return piSet;
    }

    /**
     * Left-pads with zeros to at least ten digits, so 3 becomes "0000000003". A number with ten or
     * more digits is returned as is, because zeroCount is then zero or negative.
     */
    protected static String getNumberString(int num)
    {
        // Convert to string
        String s = String.valueOf(num);

        // Pad with '0' to 10 digits at least
        int zeroCount = 10 - s.length();
        StringBuffer buf = new StringBuffer(64);
        for (int i = 0; i < zeroCount; i++) {
            buf.append('0');
        }
        buf.append(s);

        return buf.toString();
    }

    /**
     * Converts without search context, so a multi-valued cn resolves to its first value.
     */
    protected UserInfo convertToUserInfo(DirectoryContext context, RealmInfo realmInfo, String[] requestedProperties, Attributes userEntry) throws NamingException
    {
        return convertToUserInfo(context, realmInfo, requestedProperties, userEntry, null, null);
    }

    /**
     * Fills the DN, id, short name, display name, email and name through getAttribute, passing the
     * continuation and search pattern for the cn choice. Parent groups are added only when
     * MemberOfGroups is requested. The DN is read first because addParentGroups searches with it.
     */
    protected UserInfo convertToUserInfo(DirectoryContext context, RealmInfo realmInfo, String[] requestedProperties, Attributes userEntry, String ContinueFrm, String searchPattern) throws NamingException
    {
        UserInfo userInfo = new UserInfo();

        String propName = null;

        propName = "DistinguishedName";
        String userDN = getAttribute(realmInfo, userEntry, propName, /* isGroup= */false, ContinueFrm, searchPattern);
        userInfo.setDistinguishedName(userDN);
        userInfo.setId(getIdAttribute(realmInfo, userEntry, context, /* isGroup= */false));

        propName = "ShortName";
        userInfo.setShortName(getAttribute(realmInfo, userEntry, propName, /* isGroup= */false, ContinueFrm, searchPattern));

        // Set the standard user properties
        propName = "DisplayName";
        userInfo.setDisplayName(getAttribute(realmInfo, userEntry, propName, /* isGroup= */false, ContinueFrm, searchPattern));
        propName = "Email";
        userInfo.setEmailAddress(getAttribute(realmInfo, userEntry, propName, /* isGroup= */false, ContinueFrm, searchPattern));
        propName = "Name";
        userInfo.setName(getAttribute(realmInfo, userEntry, propName,/* isGroup= */false, ContinueFrm, searchPattern));

        // Set the optional parent groups if requested.
        if (ProviderUtil.needProperty(requestedProperties, "MemberOfGroups")) {
            addParentGroups(context, realmInfo, userInfo, userDN, userEntry, /*isGroup=*/false);
        }
        return userInfo;
    }

    /**
     * Builds a GroupInfo. Member DNs are resolved only when Users or Groups are requested, and
     * each member is classified by a group lookup. For dynamic groups, members from
     * execDynamicQuery are added. Scalar properties and parent groups are filled last.
     */
    protected GroupInfo convertToGroupInfo(DirectoryContext context, RealmInfo realmInfo, String[] requestedProperties, Attributes groupEntry)
            throws NamingException
    {
        boolean needParentGroups = ProviderUtil.needProperty(requestedProperties, "MemberOfGroups");

        boolean needMemberUsers = ProviderUtil.needProperty(requestedProperties, "Users");
        boolean needMemberGroups = ProviderUtil.needProperty(requestedProperties, "Groups");

        GroupInfo groupInfo = new GroupInfo();

        String propName = null;

        // Member classification asks only for the short name, to keep each lookup small.
        String[] newRequestedProeprties = { "ShortName" };
        // Get the search attributes
        propName = "DistinguishedName";
        String groupDN = getAttribute(realmInfo, groupEntry, propName, /* isGroup= */true);
        groupInfo.setDistinguishedName(groupDN);

        List memberUsers = null;
        List memberGroups = null;
        // First, get any members if they are requested
        if (needMemberUsers || needMemberGroups) {
            Attribute memberAttr = null;
            // Get member list from the attribute(s)
            // Check if "uniqueMember" is supported
            if (hasAttrUniqueMemebr) {
                memberAttr = groupEntry.get(ATTR_UNIQUE_MEMBER);
            }

            // check if member is not null
            if (memberAttr == null || memberAttr.size() == 0) {
                memberAttr = groupEntry.get(ATTR_MEMBER);
            }

            // Try the unique member attribute if not found yet
            if (memberAttr == null) {
                memberAttr = groupEntry.get(ATTR_UNIQUE_MEMBER);
            }

            if (memberAttr != null && memberAttr.size() > 0) {
                memberUsers = new ArrayList();
                memberGroups = new ArrayList();
                NamingEnumeration memberValueList = memberAttr.getAll();
                while (memberValueList.hasMore()) {
                    String memberDN = (String) memberValueList.next();
                    if (memberDN == null) {
                        continue;
                    }

                    // Get the RealmInfo for this member
                    RealmInfo memRealmInfo = null;
                    try {
                        // Members are matched to realms without forceMatch, so a member outside
                        // every configured realm comes back as null and is handled below.
                        memRealmInfo = getRealmInfoByPrincipalDN(memberDN, /* forceMatch= */false, /* isGroup= */true);
                    }
                    catch (EngineRuntimeException ex) {
                        if (logger.isInfoEnabled()) {
                            String msg = MessageFormat.format("Cannot find configured realm in FEM for member DN ({0}), when resolving this member from group ({1}).", memberDN, groupDN);
                            logger.info(msg);
                        }

                        continue; // Member DN is out of the configured realm
                    }

                    if (memRealmInfo == null) {
                        // A member outside all realms is skipped when the group's realm restricts
                        // membership to configured realms. Otherwise the whole conversion fails
                        // with SECURITY_REALM_NOT_FOUND.
                        if (realmInfo.isRestrictMembershipToConfiguredRealms()) {
                            if (logger.isModerateTraceEnabled()) {
                                String msg = MessageFormat.format("Cannot find configured realm in FEM for member ({0}), when resolving this member from group ({1}).", memberDN, groupDN);
                                logger.traceModerate(msg);
                            }
                            continue; // memberDN will not be included.
                        }
                        else {
                            String msg = MessageFormat.format("for member [{0}] (when resolving this member from group [{1}])", memberDN, groupDN);
                            throw new EngineRuntimeException(ExceptionCode.E_OBJECT_NOT_FOUND, null, ExceptionContext.SECURITY_REALM_NOT_FOUND,
                                    new Object[] { msg });
                        }
                    }

                    try {

                        // A member found as a group is listed as a group; anything else is listed
                        // as a user. Each member costs one directory lookup with its own
                        // connection.
                        if (getGroupByDN(memberDN, newRequestedProeprties) != null) {
                            // add to group list
                            memberGroups.add(memberDN);
                        }
                        else {
                            memberUsers.add(memberDN);
                        }
                    }
                    catch (NameNotFoundException ex) {
                        // A member missing from the server is logged and left out of both lists.
                        if (logger.isInfoEnabled()) {
                            StringBuffer buf = new StringBuffer();
                            buf.append("Group '");
                            buf.append(groupDN);
                            buf.append("' contains member '");
                            buf.append(memberDN);
                            buf.append("'. Cannot find this member in LDAP server.");
                            logger.info(buf.toString(), ex);
                        }
                    }

                }// while loop for getAll .ends
            }
            // for a dynamic group,
            // run the dynamic group query to get the list of users and groups
            if (hasSupportForDynamicGroups && realmInfo.getSearchDynamicGroup()) {
                //Objectclass->String List
                Attribute thisObjClassAttr = ProviderUtil.getMandatoryAttribute(groupEntry, ATTR_OBJECT_CLASS);
                // Only groups whose objectClass values include one of the realm's dynamic group
                // classes run the dynamic query. The hook fills member DNs and their objectClass
                // attributes in parallel lists.
                if (isDynamicGroup(realmInfo.getDynamicGroupObjectClassList(), thisObjClassAttr)) {
                    //target dnlist and objectcass matching list
                    List dynMemberList = new ArrayList();
                    List objClassAttrList = new ArrayList();
                    execDynamicQuery(realmInfo, groupEntry, dynMemberList, groupDN, objClassAttrList, ATTR_OBJECT_CLASS);
                    int memLen = dynMemberList.size();
                    if (memLen > 0) {

                        if (memberUsers == null) {
                            memberUsers = new ArrayList();
                        }
                        if (memberGroups == null) {
                            memberGroups = new ArrayList();
                        }
                        for (int i = 0; i < memLen; i++) {
                            String dynMemberDN = (String) dynMemberList.get(i);
                            Attribute objClassAttr = (Attribute) objClassAttrList.get(i);
                            try {

                                // Dynamic members are tested as users first, the reverse of static
                                // members. Any failure only traces and drops the member.
                                if (getUserByDN(dynMemberDN, newRequestedProeprties) != null) {
                                    memberUsers.add(dynMemberDN);
                                }
                                else { // not found as a user, so treat it as a group
                                    memberGroups.add(dynMemberDN);
                                }
                            }
                            catch (Exception ex) {
                                if (logger.isDetailTraceEnabled()) {
                                    StringBuffer buf = new StringBuffer();
                                    buf.append("Group '");
                                    buf.append(groupDN);
                                    buf.append("' contains member '");
                                    buf.append(dynMemberDN);
                                    buf.append("'. Cannot find this member in LDAP server. \n");
                                    logger.traceDetail(buf.toString() + ex.toString());
                                }
                            }
                        }
                    }

                }
                //Filter for uniqueness if not already unique
                if (memberUsers != null)
                    memberUsers = filterDNList(memberUsers);
                // Duplicates from the static and dynamic sources are removed only in this dynamic
                // branch, by comparing normalized DNs.
                if (memberGroups != null)
                    memberGroups = filterDNList(memberGroups);

            }

        }

        // Now, set the scalar properties
        String[] attrValues = null;

        // The context passed in must be open when the id uses the default object id attribute,
        // because that path reads its LDAP context.
        groupInfo.setId(getIdAttribute(realmInfo, groupEntry, context, /* isGroup= */true));

        propName = "ShortName";
        groupInfo.setShortName(getAttribute(realmInfo, groupEntry, propName, /* isGroup= */true));

        propName = "DisplayName";
        groupInfo.setDisplayName(getAttribute(realmInfo, groupEntry, propName, /* isGroup= */true));

        propName = "Name";
        groupInfo.setName(getAttribute(realmInfo, groupEntry, propName, /* isGroup= */true));

        if (needParentGroups) {
            addParentGroups(context, realmInfo, groupInfo, groupDN, groupEntry, /*isGroup=*/true);
        }

        // Now, set the membership properties
        if (needMemberGroups) {
            // Member arrays are set only when requested and resolved; otherwise the group's lists
            // are left unset.
            if (memberGroups != null) {
                attrValues = (String[]) memberGroups.toArray(new String[memberGroups.size()]);
                groupInfo.setGroups(attrValues);
            }
        }

        if (needMemberUsers) {
            if (memberUsers != null) {
                attrValues = (String[]) memberUsers.toArray(new String[memberUsers.size()]);
                groupInfo.setUsers(attrValues);
            }
        }

        return groupInfo;
    }

    // Subclasses override this to run the dynamic group query and fill in the member list
    protected void execDynamicQuery(RealmInfo realmInfo, Attributes groupEntry, List dynMemberList, String groupDN, List objClassAttrList,
            String objectClassAttrName) throws NamingException
    {

    }

    /**
     * Returns a new list with null entries and repeated normalized DNs removed, keeping the first
     * spelling and the original order. Example: ["cn=a", "cn=b", "cn=a"] becomes ["cn=a", "cn=b"].
     * Null or empty input is returned as is.
     */
    protected List filterDNList(List list)
    {
        if (list == null || list.size() == 0)
            return list;
        HashSet set = new HashSet();
        ArrayList filteredList = new ArrayList(list.size());
        int len = list.size();
        for (int i = 0; i < len; i++) {
            String dn = (String) list.get(i);
            if (dn == null)
                continue;
            String normDN = ProviderUtil.normalizeDN(dn);
            if (!set.contains(normDN)) {
                set.add(normDN);
                filteredList.add(dn);
            }
        }
        return filteredList;
    }

    /**
     * True when the objectClass attribute contains any non-null class from the configured list. A
     * null attribute is never dynamic.
     */
    protected boolean isDynamicGroup(List dynamicObjectClassList, Attribute objClassAttr) throws NamingException
    {
        if (objClassAttr == null)
            return false;
        Iterator ocIter = dynamicObjectClassList.iterator();
        while (ocIter.hasNext()) {
            Object ocObj = ocIter.next();
            if (ocObj == null)
                continue;
            String oc = (String) ocObj;
            if (ProviderUtil.AttributeContains(objClassAttr, oc))
                return true;
        }
        return false;
    }

    /**
     * No entry is passed, so this overload always searches the realms for parents.
     */
    protected void addParentGroups(RealmInfo realmInfo, PrincipalInfo principalInfo, String entryDN, boolean isGroup) throws NamingException
    {
        addParentGroups(null, realmInfo, principalInfo, entryDN, null, isGroup);
    }

    /**
     * Uses the membership attribute on the entry when it is enabled and an entry is at hand.
     * Otherwise it searches every configured realm, not just the child's, with that realm's
     * membership filter. The result, possibly empty, replaces the principal's memberOf list.
     */
    protected void addParentGroups(DirectoryContext ctx, RealmInfo childRealmInfo, PrincipalInfo principalInfo, String entryDN, Attributes entry, boolean isGroup) throws NamingException
    {
        String[] arr = null;
        if (mIsMembershipAttr && entry != null) {
            arr = getMultiValueAttribute(childRealmInfo, entry, "MemberOfGroups", isGroup);
        }
        else {
            int len = mRealmInfoArr.length;
            List list = new ArrayList();
            for (int i = 0; i < len; i++) {
                addParentGroupsEx(list, mRealmInfoArr[i], entryDN, isGroup);
            }
            arr = (String[]) list.toArray(new String[list.size()]);
        }
        principalInfo.setMemberOfGroups(arr);
    }

    private String[] getMultiValueAttribute(RealmInfo realmInfo, Attributes entry, String propName, boolean isGroup) throws NamingException
    {
        String attrName = getAttributeName(realmInfo, propName, isGroup);
        return getMultiValueAttribute(entry, attrName);
    }

    /**
     * Collects the non-null values of one attribute as strings. A missing attribute gives an empty
     * array. The values must be strings, or storing them into the String array fails.
     */
    private String[] getMultiValueAttribute(Attributes entry, String attrName) throws NamingException
    {
        List attrValues = new ArrayList();
        Attribute oldAttr = entry.get(attrName);
        if (oldAttr != null) {
            NamingEnumeration oldValueList = oldAttr.getAll();
            while (oldValueList.hasMore()) {
                Object oldValue = oldValueList.next();
                if (oldValue != null)
                    attrValues.add(oldValue);
            }
        }
        return (String[]) attrValues.toArray(new String[attrValues.size()]);
    }

    /**
     * Substitutes the escaped child DN into the realm's membership filter, such as "(member={0})"
     * with "cn=alice,ou=users,dc=x", and searches under the group base DN. Each hit adds its DN to
     * the list; with dynamic group support, dynamic parents go to addDynamicParentGroups instead.
     * The escaping level follows addAdditionalBackSlashes.
     */
    protected void addParentGroupsEx(List list, RealmInfo realmInfo, String entryDN, boolean isGroup) throws NamingException
    {
        // Get search filter and replace the parameter with entry DN
        String baseDN = realmInfo.getGroupBaseDN();
        String[] searchArgs = new String[1];
        if (addAdditionalBackSlashes) {
            searchArgs[0] = ProviderUtil.escapeForSearch(entryDN, 1);
        }
        else {
            searchArgs[0] = ProviderUtil.escapeForSearchEx(entryDN);
        }
        String filter = MessageFormat.format(realmInfo.getGroupMembershipFilter(), (Object[]) searchArgs);

        // Perform search on the realm, as we only need the DN request only the DN attribute
        // when it exists, otherwise objectClass
        String[] searchAttributes = new String[1];
        if (!ATTR_DISTINGUISHED_NAME.equals(DUMMY_ATTR_DISTINGUISHED_NAME)) {
            searchAttributes[0] = ATTR_DISTINGUISHED_NAME;
        }
        else {
            searchAttributes[0] = ATTR_OBJECT_CLASS;
        }

        SearchControls controls = ProviderUtil.createSearchControlsEx(searchAttributes);
        if (logger.isModerateTraceEnabled()) {
            logger.traceModerate("Search group membership - filter: " + filter + " baseDN: " + baseDN);
        }

        DirectoryContext context = null;
        NamingEnumeration entries = null;
        try {
            context = getContext(realmInfo.getHost(), realmInfo.getPort(), realmInfo.getPrincipal(), realmInfo.getCredential(),
                    realmInfo.isSSLEnabled(), realmInfo.getBinaryAttrsString());

            // Search directory for an object
            if (hasFailoverSupport)
                entries = execSearch(context, baseDN, filter, controls);
            else
                entries = execSearch(context, baseDN, filter, controls, realmInfo.getHost(), realmInfo.getPort());

            while (entries != null && entries.hasMore()) {
                // Get the parent DN
                SearchResult entryResult = (SearchResult) entries.next();
                String parentDN = null;
                // The parent DN comes from the returned attribute when a real DN attribute exists
                // and no extra escaping is used. Otherwise it comes from the entry's full name.
                if (!ATTR_DISTINGUISHED_NAME.equals(DUMMY_ATTR_DISTINGUISHED_NAME) && !addAdditionalBackSlashes) {
                    Attributes entry = entryResult.getAttributes();
                    parentDN = ProviderUtil.getRequiredAttribute(entry, ATTR_DISTINGUISHED_NAME);
                }
                else {
                    parentDN = entryResult.getNameInNamespace();
                }

                // Dynamic parent groups are expanded instead of being added directly
                if (hasSupportForDynamicGroups) {
                    //Objectclass->String List
                    Attributes entry = entryResult.getAttributes();
                    Attribute objClassAttr = entry.get(ATTR_OBJECT_CLASS);
                    // With dynamic group support, only hits that carry objectClass values are
                    // added. Dynamic ones are expanded only when the realm enables dynamic group
                    // search.
                    if (objClassAttr != null && objClassAttr.size() != 0) {
                        if (isDynamicGroup(realmInfo.getDynamicGroupObjectClassList(), objClassAttr)) {
                            if (realmInfo.getSearchDynamicGroup()) {
                                addDynamicParentGroups(list, realmInfo, parentDN, entryDN);
                            }
                        }
                        else {
                            list.add(parentDN);
                        }
                    }

                }
                else
                    list.add(parentDN);
            }

        }
        finally {
            closeResources(entries, context);
        }
    }

    // Subclasses override this to add the dynamic parent groups of the child entry
    protected void addDynamicParentGroups(List parentGroupList, RealmInfo realmInfo, String parentDynamicGroupDN, String childEntryDN)
            throws NamingException
    {

    }

    /**
     * Maps the property to its attribute and returns the first value through ProviderUtil, without
     * any cn preference.
     */
    protected String getAttribute(RealmInfo realmInfo, Attributes entry, String propName, boolean isGroup) throws NamingException
    {
        String attrName = getAttributeName(realmInfo, propName, isGroup);
        String attrValue = ProviderUtil.getAttribute(entry, attrName);

        // Return attr value or null
        return attrValue;
    }

    /**
     * Same mapping, but a multi-valued cn may be chosen by the search pattern and the continuation
     * value.
     */
    protected String getAttribute(RealmInfo realmInfo, Attributes entry, String propName, boolean isGroup, String ContinueFrm, String searchPattern) throws NamingException
    {
        String attrName = getAttributeName(realmInfo, propName, isGroup);
        String attrValue = getAttributeValue(entry, realmInfo, attrName, ContinueFrm, searchPattern);

        // Return attr value or null
        return attrValue;
    }

    /**
     * Returns the first value unless the attribute is cn, has several values and a search pattern
     * is given. In that case the first and last cn values, lowercased, are matched against a
     * regular expression from getSearchPattern. Without a continuation, the lexically smaller
     * matching value wins, or the last value when the first does not match. Example: pattern "jo"
     * becomes "jo.*"; "john" and "joe" both match, and "joe" is returned.
     */
    protected String getAttributeValue(Attributes entry, RealmInfo realmInfo, String attrName, String ContinueFrm, String searchPattern) throws NamingException
    {
        String attrvalue = null;
        String returnValue = "null";
        Attribute attr = entry.get(attrName);
        // for CN attribute, prefer to return the CN that matches the search filter criteria
        if (attr == null || !attrName.equals("cn") || attr.size() <= 1 || searchPattern == null) {
            if (null != attr) {
                return (String) attr.get(0);
            }
            else
                return attrvalue;
        }
        // if there are multiple values for CN of the user, return the CN that matches the search pattern
        // criteria and return the smaller value when both match
        String realCN = ((String) (attr.get(0))).toLowerCase();
        String otherNameCN = ((String) (attr.get(attr.size() - 1))).toLowerCase();

        // get pattern that contains the wild card '*' characters
        String pattern = getSearchPattern(searchPattern);

        Pattern p = Pattern.compile(pattern);
        Matcher realCNMatcher = p.matcher(realCN);
        Matcher otherNameMatcher = p.matcher(otherNameCN.toLowerCase());

        if (ContinueFrm == null) {
            if (realCNMatcher.matches() && otherNameMatcher.matches()) {
                if (realCN.compareTo(otherNameCN) < 0)
                    returnValue = realCN;
                else
                    returnValue = otherNameCN;
            }
            else if (realCNMatcher.matches())
                returnValue = realCN;
            else
                returnValue = otherNameCN;
            return returnValue;

        }
        else if (ContinueFrm != null) {
            // With a continuation value, the marker text "retainContinueFrm" is returned when the
            // matching values straddle it, or when the single match lies below it. Otherwise the
            // match at or above it is returned, or the smaller of two. Example: "ann" and "zoe"
            // both match with continuation "kim", so the marker is returned.
            ContinueFrm = ContinueFrm.toLowerCase();
            String minCN = null;
            String maxCN = null;
            if (realCNMatcher.matches() && otherNameMatcher.matches()) {
                minCN = (realCN.compareTo(otherNameCN) < 0) ? realCN : otherNameCN;
                maxCN = (realCN.compareTo(otherNameCN) > 0) ? realCN : otherNameCN;
                if (minCN.compareTo(ContinueFrm) < 0 && ContinueFrm.compareTo(maxCN) < 0) {
                    returnValue = "retainContinueFrm";
                }
                else {
                    returnValue = minCN;
                }
            }
            else if (realCNMatcher.matches()) {
                if (realCN.toLowerCase().compareTo(ContinueFrm.toLowerCase()) >= 0) {
                    returnValue = realCN;
                }
                else if (realCN.toLowerCase().compareTo(ContinueFrm.toLowerCase()) < 0)
                    returnValue = "retainContinueFrm";
            }
            else if (otherNameMatcher.matches()) {
                if (otherNameCN.toLowerCase().compareTo(ContinueFrm.toLowerCase()) >= 0)
                    returnValue = otherNameCN;
                else if ((ContinueFrm.toLowerCase().compareTo(otherNameCN.toLowerCase())) > 0)
                    returnValue = "retainContinueFrm";
            }
            return returnValue;

        }
        return returnValue;

    }

    /**
     * Turns a search pattern into a regex. A leading '*' becomes ".*" with the rest kept ("*smith"
     * gives ".*smith"). A pattern with a later '*' is cut at its last '*' and gets ".*" ("bo*b"
     * gives "bo.*"). A pattern without '*' gets ".*" appended ("john" gives "john.*"). Null gives
     * ".*".
     */
    private String getSearchPattern(String patternStr)
    {
        String pattern = ".*"; // default pattern matcher
        if (patternStr != null) {
            if (patternStr.indexOf("*") == 0) {
                // e.g., *jo*h*ki*
                pattern = ".*" + patternStr.substring(1, patternStr.length());
            }
            else if (patternStr.indexOf("*") > 0) {
                // e.g., bo*bo*bb*
                pattern = patternStr.substring(0, patternStr.lastIndexOf("*")).concat(".*");
            }
            else {
                // e.g., john
                pattern = patternStr.concat(".*");
            }
        }

        return pattern;
    }

    /**
     * Picks the packing by attribute: the default object id attribute goes through
     * getPackedDefaultSid, a binary attribute through ProviderUtil.bytesToSidFormat, and anything
     * else through ProviderUtil.stringToSidFormat. A configured "dn" reads
     * ATTR_DISTINGUISHED_NAME, which getEntryWithDN fills in.
     */
    protected byte[] getIdAttribute(RealmInfo realmInfo, Attributes entry, DirectoryContext ctxt, boolean isGroup) throws NamingException
    {
        byte[] sid;
        String propName = "Id";
        String sidAttrName = getAttributeName(realmInfo, propName, isGroup);
        if ("dn".equalsIgnoreCase(sidAttrName))
            sidAttrName = ATTR_DISTINGUISHED_NAME;

        boolean isSidAttrBinary = isGroup ? realmInfo.isGroupSidBinary() : realmInfo.isUserSidBinary();
        if (DEFAULT_ATTR_OBJECT_SID.equalsIgnoreCase(sidAttrName)) { // the directory's default object id attribute
            sid = getPackedDefaultSid(entry, DEFAULT_ATTR_OBJECT_SID, ctxt.getInitialLdapContext(), realmInfo, isGroup);
        }
        else if (isSidAttrBinary) {
            sid = getPackedCustomBinarySid(entry, sidAttrName);
        }
        else {
            sid = getPackedCustomSid(entry, sidAttrName);
        }
        return sid;
    }

    // Parse Custom-Binary -Attr with special Unpacker methods
    protected byte[] getPackedCustomBinarySid(Attributes entry, String sidAttrName) throws NamingException
    {
        // The attribute is required, and its raw bytes are packed by ProviderUtil.
        byte[] idByteArr = ProviderUtil.getRequiredByteAttribute(entry, sidAttrName);
        return (ProviderUtil.bytesToSidFormat(idByteArr));
    }

    // Parse the default object id attribute
    protected byte[] getPackedDefaultSid(Attributes entry, String sidAttrName, InitialLdapContext ctxt, RealmInfo realmInfo, boolean isGroup)
            throws NamingException
    {
        // Reads the attribute as text and packs it with convertSidString, so the value must be hex
        // pairs with optional dashes.
        String reqAttr = ProviderUtil.getRequiredAttribute(entry, sidAttrName);
        return convertSidString(reqAttr);
    }

    // Parse Custom-String (Non-Default, non Binary) -Attr with special Unpacker methods
    protected byte[] getPackedCustomSid(Attributes entry, String sidAttrName) throws NamingException
    {

        String reqAttr = ProviderUtil.getRequiredAttribute(entry, sidAttrName);
        return (ProviderUtil.stringToSidFormat(reqAttr));
    }

    /**
     * Id, ShortName and DisplayName come from the realm configuration through ProviderUtil. Any
     * other property is looked up in the user or group map, giving null when unmapped.
     */
    protected String getAttributeName(RealmInfo realmInfo, String propName, boolean isGroup)
    {
        String attrName = null;
        if ("Id".equals(propName)) {
            attrName = ProviderUtil.getSidAttribute(realmInfo, isGroup);
        }
        else if ("ShortName".equals(propName)) {
            attrName = ProviderUtil.getShortNameAttribute(realmInfo, isGroup);
        }
        else if ("DisplayName".equals(propName)) {
            attrName = ProviderUtil.getDisplayNameAttribute(realmInfo, isGroup);
        }
        else {
            // Other properties are in the corresponding maps
            if (isGroup) {
                attrName = (String) mGroupPropertyToAttributeMap.get(propName);
            }
            else {
                attrName = (String) mUserPropertyToAttributeMap.get(propName);
            }
        } // end -else
        return attrName;
    }

    /**
     * Opens a new JNDI LDAP context on each call, with simple bind, LDAP v3 and JNDI connection
     * pooling, adding the binary attribute list, SSL and referral settings when they apply.
     * Callers own the returned context and close it through closeResources. A failed bind becomes
     * SECURITY_LDAP_AUTHENTICATION_FAILED; other NamingExceptions propagate.
     */
    protected DirectoryContext getContext(String host, String port, String principal, String credential, boolean isSSLEnabled,
            String binaryAttrs) throws NamingException
    {

        String ldapUrl = "ldap://" + host + ":" + port + "/";
        // now the context creation with all the environment property
        Hashtable env = new Hashtable();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory"); // LDAP context factory
        env.put(Context.PROVIDER_URL, ldapUrl);
        env.put(Context.SECURITY_AUTHENTICATION, "simple");
        env.put(Context.SECURITY_PRINCIPAL, principal);
        env.put(Context.SECURITY_CREDENTIALS, credential);

        // set the java ldap version be used.
        env.put("java.naming.ldap.version", "3");

        // enable connection pooling
        env.put("com.sun.jndi.ldap.connect.pool", "true");
        if (binaryAttrs != null)
            env.put("java.naming.ldap.attributes.binary", binaryAttrs);

        // SSL is asked for through the security protocol setting only; the URL keeps the ldap
        // scheme and the configured port.
        if (isSSLEnabled) {
            // use a secure connection
            env.put(Context.SECURITY_PROTOCOL, "ssl");
        }

        if (mSupportReferral) {
            env.put(Context.REFERRAL, "follow");
            env.put("java.naming.ldap.control.manageReferral", "true");
        }

        Meter pchLdapConnectionRequestsInProgress = null;
        Duration pchLdapConnectionDuration = null;

        DirectoryContext ctx = null;
        long sTime = 0;
        long eTime = 0;
        boolean isTimerTraceEnabled = logger.isTimerTraceEnabled();
        try {
            if (isTimerTraceEnabled) {
                sTime = ProviderUtil.nanoTime();
            }
            // Connection metrics are keyed by "DirectoryServer-host:port". The in-progress meter
            // is raised here and lowered in finally, so it balances even when the connect fails.
            if (PCH.isRunning) {
                StringBuffer buf = new StringBuffer();
                buf.append("DirectoryServer").append('-').append(host).append(':').append(port);
                String providerName = buf.toString();
                pchLdapConnectionRequestsInProgress = PCH.lookupMeterByServerCategory(providerName, "LDAP Connection", "Requests In Progress");
                pchLdapConnectionDuration = PCH.lookupDurationByServerCategory(providerName, "LDAP Connection", "Requests", "Duration");
                pchLdapConnectionRequestsInProgress.incrementValue(1);
                pchLdapConnectionDuration.start();
            }
            // The failover path lets mLdapHelper pick the connection; otherwise a DirectoryContext
            // is built directly from the environment.
            if (hasFailoverSupport) {
                // Get directory context
                ctx = mLdapHelper.getContext(env, host, port, principal, credential, isSSLEnabled);
            }
            else {
                // Connect to the realm
                ctx = new DirectoryContext(env, host, port, principal, credential, isSSLEnabled);
            }
        }
        catch (AuthenticationException e) {
            throw new EngineRuntimeException(e, ExceptionCode.SECURITY_LDAP_AUTHENTICATION_FAILED, new Object[] { "getContext", principal,
                    ProviderUtil.getRootCause(e) });
        }
        finally {
            if (PCH.isRunning) {
                pchLdapConnectionDuration.stop(true);
                pchLdapConnectionRequestsInProgress.incrementValue(-1);
            }
            if (isTimerTraceEnabled) {
                eTime = ProviderUtil.nanoTime();
                ProviderUtil.logTime(sTime, eTime, logger, "connect to directory service", ldapUrl);
            }
        }
        return ctx;
    }

    // The converted sid string is packed into a 24 byte sid object:
    // 8-bytes : Header (bytes[0] - bytes[7])
    // 16-bytes : hex values of the sid string (bytes[8] - bytes[23]), dashes are skipped
    protected byte[] convertSidString(String sidString)
    {
        // Packs a hex SID string into 24 bytes: a fixed 8-byte header followed by one byte per hex
        // pair, with dashes skipped. Example: "0a1b-2c" fills bytes 8, 9 and 10 with 0x0a, 0x1b
        // and 0x2c and leaves the rest zero. More than 16 pairs run past the array and throw
        // ArrayIndexOutOfBoundsException.
        byte[] sid = new byte[24];
        sid[0] = (byte) 0x01;
        sid[1] = (byte) 0x04;
        sid[2] = (byte) 0x00;
        sid[3] = (byte) 0x00;
        sid[4] = (byte) 0x00;
        sid[5] = (byte) 0x00;
        sid[6] = (byte) 0x00;
        sid[7] = (byte) 0x61; // final char

        // Parse the sid chars
        int idx = 0;
        int offset = 8;
        // A dash is recognised only at a pair boundary, and the index advances by two for every
        // pair.
        while (idx < sidString.length()) {
            if ('-' == sidString.charAt(idx)) {
                idx++;
                continue;
            }

            sid[offset] = (byte) Integer.parseInt(sidString.substring(idx, idx + 2), 16);
            offset++;
            idx += 2;
        }
        return sid;
    }

    protected byte[] convertSidString(byte guidOctetString[])
    {

        // Same header as the string form, followed by the raw bytes copied from offset 8. Input
        // longer than 16 bytes runs past the array.
        byte[] sid = new byte[24];
        sid[0] = (byte) 0x01; // version
        sid[1] = (byte) 0x04; //count
        sid[2] = (byte) 0x00;
        sid[3] = (byte) 0x00;

        // IdentifierAuthority
        sid[4] = (byte) 0x00;
        sid[5] = (byte) 0x00;
        sid[6] = (byte) 0x00;
        sid[7] = (byte) 0x61; // taking it as 'a' 97

        int offset = 8;
        for (int idx = 0; idx < guidOctetString.length; idx++) {

            sid[offset] = guidOctetString[idx];
            offset++;
        }

        return sid;
    }

    // Get the search attributes to be used by search
    protected String[] getSearchAttributes(RealmInfo realmInfo, String[] requestedProperties, String addOnAttribute, boolean isGroup)
    {
        // Builds the set of attributes to request: the mapped attribute for each requested
        // property (member attributes, plus dynamic group attributes when enabled, for "Users" or
        // "Groups"), the add-on search attribute, the unique id attribute, cn when set, and the DN
        // attribute when real. The set drops repeats and its order is unspecified.
        // requestedProperties must be non-null.
        Set set = new HashSet();

        // Add properties requested by caller
        for (int i = 0; i < requestedProperties.length; i++) {
            String propertyName = requestedProperties[i];
            String attrName = getAttributeName(realmInfo, propertyName, isGroup);

            // Special case for group members
            if ("Groups".equalsIgnoreCase(propertyName) || "Users".equalsIgnoreCase(propertyName)) {
                // Add member attribute
                if (ATTR_UNIQUE_MEMBER.trim().length() > 0)
                    set.add(ATTR_UNIQUE_MEMBER);
                set.add(ATTR_MEMBER);
                if (hasSupportForDynamicGroups && realmInfo.getSearchDynamicGroup()) {
                    // dynamic group attributes
                    set.add((realmInfo).getDynamicGroupMemberAttribute());
                    set.add((realmInfo).getDynamicGroupQueryAttribute());

                }
            }
            else {
                // Add corresponding attribute
                if (attrName != null) {
                    set.add(attrName);
                }
            }
        }

        // Add the add-on attribute
        if (addOnAttribute != null) {
            set.add(addOnAttribute);
        }

        // Add the unique id attribute
        String idAttr;
        if (isGroup) {
            idAttr = realmInfo.getGroupUniqueIDAttribute();
        }
        else {
            idAttr = realmInfo.getUserUniqueIDAttribute();
        }
        // The unique id attribute is always requested, because every conversion reads the id.
        set.add(idAttr);

        // Add LDAP CN
        if (ATTR_CN.trim().length() > 0) {
            set.add(ATTR_CN);
        }

        // Add DN attribute
        if (!ATTR_DISTINGUISHED_NAME.equals(DUMMY_ATTR_DISTINGUISHED_NAME)) {
            set.add(ATTR_DISTINGUISHED_NAME);
        }

        String[] attributes = new String[set.size()];
        return (String[]) set.toArray(attributes);
    }

    // Update LDAP attribute filter for searches
    protected static String updateFilter(String filter, String attrName)
    {
        // Replaces the attribute name in the clause that holds {0}. It finds {0}, then the last
        // '=' and the last '(' before it, and splices attrName between them. Example:
        // "(&(objectClass=person)(uid={0}))" with "mail" gives
        // "(&(objectClass=person)(mail={0}))". A filter without {0}, or without '=' or '(' before
        // it, is returned unchanged.
        int pos = filter.indexOf("{0}");
        if (-1 != pos) {
            int endAttr = filter.lastIndexOf('=', pos);
            if (-1 != endAttr) {
                int startAddr = filter.lastIndexOf('(', pos);
                if (-1 != startAddr) {
                    // Replace by the short name attr value
                    filter = filter.substring(0, startAddr + 1) + attrName + filter.substring(endAttr);
                }
            }
        }
        return filter;
    }

    protected void setSidDashIndexes(Integer[] dashes)
    {
        sidDashindexes = dashes;
    }

    /**
     * Renders bytes 8 to 23 of a packed 24-byte SID as two-digit lowercase hex, optionally
     * prefixed with backslashes and split by dashes at sidDashindexes. Any other length returns
     * null. Example: bytes 0x0a and 0xff give "0aff", or "\0a\ff" with hasBackSlashInSid. Without
     * dashes and backslashes, this reverses convertSidString.
     */
    protected String getSearchableSecurityId(byte[] bytes)
    {
        if (bytes.length != 24)
            return null;
        StringBuffer sb = new StringBuffer(35);
        for (int idx = 8; idx < bytes.length; idx++) {
            int b = (bytes[idx] & 0xFF);
            if (hasBackSlashInSid) {
                sb.append("\\");
            }
            if (b < 16) //pad with 0 as in 0f instead of f, 0 present in string sid format
                sb.append('0');
            sb.append(Integer.toHexString(b));

            // idx is boxed to Integer, so the membership test compares values.
            if (sidDashindexes.length > 0 && Arrays.asList(sidDashindexes).contains(idx))
                sb.append("-");
        }

        return sb.toString();
    }

    /**
     * Chooses how a packed SID becomes filter text by the same rule as getIdAttribute: default
     * object id attribute, binary attribute, or string attribute.
     */
    public String getSearchableSid(RealmInfo realmInfo, boolean isGroup, byte[] sid)
    {
        String sidstr = null;

        String attrname = null;
        attrname = (isGroup ? realmInfo.getGroupUniqueIDAttribute() : realmInfo.getUserUniqueIDAttribute());
        if (DEFAULT_ATTR_OBJECT_SID.equalsIgnoreCase(attrname)) {
            sidstr = getDefaultSearchableSid(sid);
        }
        else if (isGroup ? realmInfo.isGroupSidBinary() : realmInfo.isUserSidBinary()) {
            sidstr = getSearchableSidForBinarySidAttribute(sid);
        }
        else {
            sidstr = getSearchableSidForStringSidAttribute(sid);
        }
        return sidstr;
    }

    protected String getDefaultSearchableSid(byte[] sid)
    {
        return getSearchableSecurityId(sid);
    }

    protected String getSearchableSidForBinarySidAttribute(byte[] sid)
    {
        return ProviderUtil.getSearchableSidForBinarySidAttribute(sid);
    }

    protected String getSearchableSidForStringSidAttribute(byte[] sid)
    {
        return ProviderUtil.getSearchableSidForStringSidAttribute(sid);
    }

    /**
     * Closes the enumeration before its context; either may be null.
     */
    protected void closeResources(NamingEnumeration e, DirectoryContext c) throws NamingException
    {
        // Close the enumeration and connection
        if (e != null) {
            e.close();
        }

        if (c != null) {
            c.close();
        }
    }

    /**
     * Runs a search directly on the context's InitialLdapContext, tracing the query and timing
     * when enabled and updating the search metrics. The base DN is wrapped in a one-component
     * CompositeName, so JNDI does not parse '/' in it as a composite separator. The enumeration is
     * returned open, and the caller closes it.
     */
    protected NamingEnumeration execSearch(DirectoryContext cntxt, String baseDN, String filter, SearchControls controls, String host,
            String port) throws NamingException
    {
        Meter pchLdapSearchRequestsInProgress = null;
        Duration pchLdapSearchDuration = null;
        NamingEnumeration enumResults = null;
        String query = null;
        long sTime = 0;
        long eTime = 0;
        boolean isModerateTraceEnabled = logger.isModerateTraceEnabled();
        boolean isTimerTraceEnabled = logger.isTimerTraceEnabled();
        //get the InitialLdapContext classed object from the directory context
        InitialLdapContext context = cntxt.getInitialLdapContext();
        try {
            if (isModerateTraceEnabled || isTimerTraceEnabled) {
                query = MessageFormat.format("Host: {0}; Port: {1}; BaseDN: {2}; Filter: {3}", host, port, baseDN, filter);
                if (isModerateTraceEnabled) {
                    String searchAttrs = ProviderUtil.arrayToString(controls.getReturningAttributes());
                    String msg = MessageFormat.format("{0}; SearchAttributes: {1}", query, searchAttrs);
                    logger.traceModerate(msg);
                }
                if (isTimerTraceEnabled) {
                    sTime = ProviderUtil.nanoTime();
                }
            }
            if (PCH.isRunning) {
                StringBuffer buf = new StringBuffer();
                buf.append("DirectoryServer").append('-').append(host).append(':').append(port);
                String providerName = buf.toString();
                pchLdapSearchRequestsInProgress = PCH.lookupMeterByServerCategory(providerName, "LDAP Search", "Requests In Progress");
                pchLdapSearchDuration = PCH.lookupDurationByServerCategory(providerName, "LDAP Search", "Requests", "Duration");
                pchLdapSearchRequestsInProgress.incrementValue(1);
                pchLdapSearchDuration.start();
            }

            CompositeName name = new CompositeName();
            // Search directory for an object
            name.add(baseDN);
            enumResults = context.search(name, filter, controls);
        }
        finally {
            if (PCH.isRunning) {
                pchLdapSearchDuration.stop(true);
                pchLdapSearchRequestsInProgress.incrementValue(-1);
            }
            if (isTimerTraceEnabled) {
                eTime = ProviderUtil.nanoTime();
                ProviderUtil.logTime(sTime, eTime, logger, "run LDAP query", query);
            }
        }
        return enumResults;
    }

    /**
     * Failover path: delegates to mLdapHelper with a composite name.
     */
    protected NamingEnumeration execSearch(DirectoryContext ctx, String baseDN, String filter, SearchControls controls) throws NamingException
    {
        return execSearch(ctx, baseDN, filter, controls,/*useCompositeName=*/true);
    }

    // have another execSearch taking boolean to decide if we want to use compositeName
    protected NamingEnumeration execSearch(DirectoryContext ctx, String baseDN, String filter, SearchControls controls, boolean useCompositeName)
    throws NamingException
    {
        return mLdapHelper.search(ctx, baseDN, filter, controls,useCompositeName);
    }

    // have an overloaded execGetAttributes taking boolean to decide if we want to use compositeName
    protected Attributes execGetAttributes(DirectoryContext ctx, String principalDN, String[] searchAttributes, boolean useCompositeName)
    throws NamingException
    {
        return mLdapHelper.getAttributes(ctx, principalDN, searchAttributes, useCompositeName);
    }

    // Reads the attributes of an entry directly on the context, without LdapHelper
    private Attributes execGetAttributes2(DirectoryContext cntxt, String baseDN, String[] searchAttributes, String host, String port)
            throws NamingException
    {
        //get the InitialLdapContext classed object from the directory context
        InitialLdapContext context = cntxt.getInitialLdapContext();
        Meter pchLdapSearchRequestsInProgress = null;
        Duration pchLdapSearchDuration = null;
        Attributes attr = null;
        try {
            if (logger.isModerateTraceEnabled()) {
                String searchAttrs = ProviderUtil.arrayToString(searchAttributes);
                String msg = MessageFormat.format("Host: {0}; Port: {1}; BaseDN: {2}; Filter: <execGetAttributes>; SearchAttributes: {3}", host,
                        port, baseDN, searchAttrs);
                logger.traceModerate(msg);
            }
            if (PCH.isRunning) {
                StringBuffer buf = new StringBuffer();
                buf.append("DirectoryServer").append('-').append(host).append(':').append(port);
                String providerName = buf.toString();
                pchLdapSearchRequestsInProgress = PCH.lookupMeterByServerCategory(providerName, "LDAP Search", "Requests In Progress");
                pchLdapSearchDuration = PCH.lookupDurationByServerCategory(providerName, "LDAP Search", "Requests", "Duration");
                pchLdapSearchRequestsInProgress.incrementValue(1);
                pchLdapSearchDuration.start();
            }
            CompositeName name = new CompositeName();
            name.add(baseDN);
            attr = context.getAttributes(name, searchAttributes);
            return attr;
        }
        finally {
            if (PCH.isRunning) {
                pchLdapSearchDuration.stop(true);
                pchLdapSearchRequestsInProgress.incrementValue(-1);
            }
        }
    }

    // Added this method to get all attributes for the object(entry)
    // whose DN is supplied.
    private Attributes execGetAttributesEx(DirectoryContext ctx, String entryDN, String filter, String[] searchAttributes)
            throws NamingException
    {
        // Failover variant of the object-scope read. It searches only the entry at entryDN through
        // execSearch and returns its attributes with the DN added, or null when the filter does
        // not match. Only the enumeration is closed; the context stays with the caller.
        NamingEnumeration entries = null;
        try {
            // Perform search on the realm, searching with SearchControls.OBJECT_SCOPE will enable
            // query on the specified entry
            SearchControls controls = ProviderUtil.createSearchControls(searchAttributes, SearchControls.OBJECT_SCOPE);

            entries = execSearch(ctx, entryDN, filter, controls,/*useCompositeName=*/true);

            if (entries == null || !entries.hasMore()) {
                return null;
            }

            // Get entry will DN if necessary
            SearchResult entryResult = (SearchResult) entries.next();          
            return getEntryWithDN(entryResult);
        }
        finally {
            // Close the enumeration
            closeResources(entries, null);
        }
    }

    // This method is added to get the attributes of the entry whose DN is supplied.
    protected Attributes execGetAttributesEx(DirectoryContext cntxt, String entryDN, String filter, String[] searchAttributes, String host,
            String port) throws NamingException
    {
        // Direct object-scope read with tracing and metrics. The metrics stop right after the
        // search call, before the result is read. Returns the entry with its DN added, or null,
        // and closes only the enumeration.
        Meter pchLdapSearchRequestsInProgress = null;
        Duration pchLdapSearchDuration = null;
        NamingEnumeration entries = null;
        String query = null;
        long sTime = 0;
        long eTime = 0;
        boolean isModerateTraceEnabled = logger.isModerateTraceEnabled();
        boolean isTimerTraceEnabled = logger.isTimerTraceEnabled();
        //get the InitialLdapContext classed object from the directory context
        InitialLdapContext context = cntxt.getInitialLdapContext();
        try {
            if (isModerateTraceEnabled || isTimerTraceEnabled) {
                query = MessageFormat.format("Host: {0}; Port: {1}; EntryDN: {2}; Filter: {3}", host, port, entryDN, filter);
                if (isModerateTraceEnabled) {
                    String searchAttrs = ProviderUtil.arrayToString(searchAttributes);                    
                    String msg = MessageFormat.format("Host: {0}; Port: {1}; EntryDN: {2}; Filter: {3}; Query: {4}; SearchAttributes: {5}", host,
                            port, entryDN, filter, query, searchAttrs);
                    logger.traceModerate(msg);
                }
                if (isTimerTraceEnabled) {
                    sTime = ProviderUtil.nanoTime();
                }
            }
            if (PCH.isRunning) {
                StringBuffer buf = new StringBuffer();
                buf.append("DirectoryServer").append('-').append(host).append(':').append(port);
                String providerName = buf.toString();
                pchLdapSearchRequestsInProgress = PCH.lookupMeterByServerCategory(providerName, "LDAP Search", "Requests In Progress");
                pchLdapSearchDuration = PCH.lookupDurationByServerCategory(providerName, "LDAP Search", "Requests", "Duration");
                pchLdapSearchRequestsInProgress.incrementValue(1);
                pchLdapSearchDuration.start();
            }
            SearchControls controls = ProviderUtil.createSearchControls(searchAttributes, SearchControls.OBJECT_SCOPE);
            CompositeName name = new CompositeName();
            // Search directory for an object
            name.add(entryDN);
            try {
                entries = context.search(name, filter, controls);
            }
            finally {
                if (PCH.isRunning) {
                    pchLdapSearchDuration.stop(true);
                    pchLdapSearchRequestsInProgress.incrementValue(-1);
                }
                if (isTimerTraceEnabled) {
                    eTime = ProviderUtil.nanoTime();
                    ProviderUtil.logTime(sTime, eTime, logger, "run LDAP query", query);
                }
            }
            if (entries == null || !entries.hasMore()) {
                return null;
            }

            // Get entry will DN if necessary
            SearchResult entryResult = (SearchResult) entries.next();            
            return getEntryWithDN(entryResult);
        }
        finally {
            // Close the enumeration
            closeResources(entries, null);
        }
    }

    /**
     * The base version ignores isGroup.
     */
    protected RealmInfo getRealmInfoByPrincipalDN(String principalDN, boolean forceMatch, boolean isGroup)
    {
        return getRealmInfoByPrincipalDN(principalDN, forceMatch);
    }

    /**
     * Returns the realm whose name is the longest suffix of the normalized principal DN, comparing
     * against the realm name in lower case. Example: "cn=bob,ou=users,dc=corp,dc=com" with realms
     * "dc=corp,dc=com" (position 16) and "dc=com" (position 24) picks the first. No match returns
     * null, or throws SECURITY_REALM_NOT_FOUND when forceMatch is set.
     */
    protected RealmInfo getRealmInfoByPrincipalDN(String principalDN, boolean forceMatch)
    {
        // Normalize the principal DN

        principalDN = ProviderUtil.normalizeDN(principalDN);

        int minPos = principalDN.length() + 1;
        int minIndex = -1;
        for (int i = 0; i < mRealmInfoArr.length; i++) {
            String realmDN = mRealmInfoArr[i].getRealmName();
            if (realmDN != null)
                realmDN = realmDN.toLowerCase();
            int pos = principalDN.lastIndexOf(realmDN);
            if (principalDN.endsWith(realmDN) && pos >= 0 && pos < minPos) {
                minPos = pos;
                minIndex = i;
            }
        }

        if (minIndex == -1 && forceMatch) {
            throw new EngineRuntimeException(ExceptionCode.E_OBJECT_NOT_FOUND, null, ExceptionContext.SECURITY_REALM_NOT_FOUND,
                    new Object[] { " for security principal '" + principalDN + "'" });
        }
        else if (minIndex >= 0) {
            return mRealmInfoArr[minIndex];
        }
        else {
            return null;
        }
    }

    /**
     * Converts an entry to a user or a group without search context for the cn choice.
     */
    protected PrincipalInfo getNewEntry(DirectoryContext context, RealmInfo realmInfo, String[] requestedProperties, Attributes entry,
            boolean isGroup) throws NamingException
    {
        if (isGroup) {
            return convertToGroupInfo(context, realmInfo, requestedProperties, entry);
        }
        else {
            return convertToUserInfo(context, realmInfo, requestedProperties, entry);
        }
    }

    /**
     * Subclass setup: it must fill mRealmInfoArr, for example through resolveRealmInfos, along
     * with any attribute names and flags, before initialize reads them.
     */
    protected abstract void initializeProvider(DirectoryInfo[] dirInfos);

    /**
     * Escapes a value for an LDAP filter through ProviderUtil, using escape level 2 when
     * addAdditionalBackSlashes is set.
     */
    public String escapeForSearch(String search)
    {
        if (addAdditionalBackSlashes) {
            return ProviderUtil.escapeForSearch(search, 2);
        }
        return ProviderUtil.escapeForSearchEx(search);
    }

    // Escapes the filter delimiters in a search pattern, keeping wildcards and escape sequences
    private static String escapeFilterPattern(String pattern)
    {
        // Replaces '(', ')' and NUL with the filter hex escapes \28, \29 and \00. It leaves '*'
        // and backslashes, so wildcards and existing escapes still work. Example: "a(b)*" becomes
        // "a\28b\29*". Null stays null.
        if (pattern == null) {
            return null;
        }
        StringBuffer buf = new StringBuffer(pattern.length() + 8);
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            if (c == '(') {
                buf.append("\\28");
            }
            else if (c == ')') {
                buf.append("\\29");
            }
            else if (c == '\0') {
                buf.append("\\00");
            }
            else {
                buf.append(c);
            }
        }
        return buf.toString();
    }

    // Doubles every escaped backslash sequence in the name
    public static String addBackslash(String name)
    {
        // Doubles each occurrence of the three characters "\5C", so "ab\5Ccd" becomes
        // "ab\5C\5Ccd". A name without it is returned as is, and null or empty input returns null.
        if (name != null && name.length() != 0) {
            String subStr = "\\5C";
            if (name.indexOf(subStr) < 0) {
                return name;
            }
            int subLen = subStr.length();
            int nameLen = name.length();
            StringBuffer buf = new StringBuffer();
            String segment = null;
            int curr = 0;
            int prev = 0;
            do {
                curr = name.indexOf(subStr, prev);
                if (curr < 0) {
                    segment = name.substring(prev);
                    if (segment != null && segment.length() > 0) {
                        buf.append(segment);
                    }
                    break;
                }
                segment = name.substring(prev, curr);
                if (segment != null && segment.length() > 0) {
                    buf.append(segment);
                }
                buf.append(subStr).append(subStr);
                prev = curr + subLen;
            } while (prev < nameLen);
            String newName = buf.toString();
            return newName;
        }
        return null;
    }
}
