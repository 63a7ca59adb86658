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
import com.fentanix.apiimpl.smm.TimerMeasurement;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.util.DirectoryServerHost;
import com.fentanix.engine.util.Logger;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.naming.AuthenticationException;
import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.SizeLimitExceededException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.LdapReferralException;
import javax.naming.ldap.PagedResultsResponseControl;
import javax.naming.ldap.SortControl;
import javax.naming.ldap.SortKey;

public class ActiveDirectoryProvider implements DirectoryServiceProvider, DirectoryMigrationProvider
{
    private static final Logger logger = Logger.getLogger(ActiveDirectoryProvider.class, SubSystem.Security);

    private static final boolean throwLdapReferral = ConfigValueLookup.getValueAsBoolean(
            "com.fentanix.security.ad.throwLdapReferral", false);
    private static final String DEFAULT_ATTR_OBJECT_SID = "objectSid";
    private static final String ATTR_SID_HISTORY = "sidHistory";
    private static final String ATTR_SID_NEW_AND_OLD = DEFAULT_ATTR_OBJECT_SID + " " + ATTR_SID_HISTORY;
    private static final String ATTR_SAM_ACCOUNT_NAME = "samAccountName";
    private static final String ATTR_DISTINGUISHED_NAME = "distinguishedName";
    private static final String ATTR_MEMBER_OF = "memberOf";
    private static final String ATTR_MEMBER = "member";
    private static final String ATTR_CN = "cn";
    private static final String ATTR_EMAIL = "mail";
    private static final String ATTR_OBJECT_CLASS = "objectClass";
    private static final String ATTR_MIGRATED_SID = "com.fentanix.security.UseMigratedUniqueID";
    private static final String ATTR_PRIMARY_GROUP_ID = "primaryGroupID";
    private static final String ATTR_GROUP_TYPE = "groupType";

    private static final String FILTER_PRIMARY_GROUP_ID = "((primaryGroupID={0}))";
    private static final String FILTER_SID_HISTORY = "(sidHistory={0})";
    
    private static final int DUPLICATES_LENGTH = 10;

    private static final int CONTAIN_NONE = 0;
    private static final int CONTAIN_MEMBER = 1;
    private static final int CONTAIN_MEMBER_OF = 2;
    private static final int CONTAIN_BOTH = 3;

    private static final int LOCAL_GROUP_MEMBERSHIP = 1;
    private static final int EXTERNAL_FOREST_MEMBERSHIP = 2;

    private static final String ConfigurationNamingContext = "configurationNamingContext";
    private static final String DefaultNamingContext = "defaultNamingContext";
    private static final String RootDomainNamingContext = "rootDomainNamingContext";
    private static final String DnsHostName = "dnsHostName";
    private static final String NCName = "ncName";
    private static final String IsGlobalCatalogReady = "isGlobalCatalogReady";
    private static final String UPN_SHORT_NAME = "com.fentanix.engine.security.UPNShortName";

    private final Map mUserPropertyToAttributeMap = new HashMap();
    private final Map mGroupPropertyToAttributeMap = new HashMap();

    private static boolean gPrintMemberCount = false;
    private static int gDNCount = 0;

    private Map mRealmInfoMap;
    private ADRealmInfo[] mRealmInfoArr;
    private Map mForestMap;
    private List[] mForestArr;
    private Map mSidRealmMap;
    private List mDomainDNs = new ArrayList();
    private LdapHelper mLdapHelper;
    private boolean allDefaultSid = true;
    private boolean mAllowEmailOrUPNShortNames = false;

    public ActiveDirectoryProvider()
    {
        createFailoverHandler();
    }

    public synchronized void initialize(DirectoryInfo[] dirInfos)
    {
        try
        {
            if (logger.isSummaryTraceEnabled()) logger.traceSummary(
                    "Initializing " + this.getClass().getSimpleName());
            long startTime = 0, endTime = 0;
            if (logger.isTimerTraceEnabled()) startTime = TimerMeasurement.getMillis();

            mUserPropertyToAttributeMap.put("DistinguishedName", ATTR_DISTINGUISHED_NAME);
            mUserPropertyToAttributeMap.put("Email", ATTR_EMAIL);
            mUserPropertyToAttributeMap.put("MemberOfGroups", ATTR_MEMBER_OF);

            mGroupPropertyToAttributeMap.put("DistinguishedName", ATTR_DISTINGUISHED_NAME);
            mGroupPropertyToAttributeMap.put("MemberOfGroups", ATTR_MEMBER_OF);
            mGroupPropertyToAttributeMap.put("Groups", ATTR_MEMBER);
            mGroupPropertyToAttributeMap.put("Users", ATTR_MEMBER);

            resolveRealmInfos(dirInfos);
            resolveForests();
            resolveRealmSIDs();
            resolveTrusts();
            resolveAllowEmailOrUPNShortNames();

            // determine allDefaultSid
            for (int i = 0; i < mRealmInfoArr.length; i++)
            {
                ADRealmInfo realmInfo = mRealmInfoArr[i];
                if (!isUniqueIdObjectSid(realmInfo.getUserUniqueIDAttribute())
                        || !isUniqueIdObjectSid(realmInfo.getGroupUniqueIDAttribute()))
                {
                    allDefaultSid = false;
                    break;
                }
            }
            if (logger.isTimerTraceEnabled())
            {
                endTime = TimerMeasurement.getMillis();
                logger.traceTimer("Initialization time: ", startTime, endTime);
            }
            if (logger.isSummaryTraceEnabled())
            {
                for (int i = 0; i < mRealmInfoArr.length; i++)
                {
                    logger.traceSummary(mRealmInfoArr[i].toString());
                }
            }

            String printMemberCountStr = System
                    .getProperty("com.fentanix.engine.security.PrintMemberCount");
            gPrintMemberCount = "true".equalsIgnoreCase(printMemberCountStr);
        }
        catch (EngineRuntimeException e)
        {
            e.printStackTrace();
            throw e;
        }
        catch (Throwable t)
        {
            t.printStackTrace();
            throw new EngineRuntimeException(t, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
        }
    }

    public RealmInfo[] getRealmInfos()
    {
        return mRealmInfoArr;
    }

    public String getRealmByUniqueId(byte[] principalSid) throws NamingException
    {
        if (allDefaultSid)
        {
            return getRealmByTrueObjectSid(principalSid);
        }

        for (int i = 0; i < mRealmInfoArr.length; i++)
        {
            ADRealmInfo realmInfo = mRealmInfoArr[i];
            // check for user
            if (isSidInThisRealm(realmInfo, principalSid, false))
            {
                return realmInfo.getRealmName();
            }
            // check for group
            if (isSidInThisRealm(realmInfo, principalSid, true))
            {
                return realmInfo.getRealmName();
            }
        }
        return null;
    }

    private String getRealmByTrueObjectSid(byte[] principalSid) throws NamingException
    {
        ADRealmInfo realmInfo = getRealmInfoByPrincipalSid(principalSid, false);
        if (realmInfo != null)
        {
            return realmInfo.getRealmName();
        }

        String sidAttrName = System.getProperty(ATTR_MIGRATED_SID);
        if ("true".equalsIgnoreCase(sidAttrName))
        {
            return getRealmBySidHistory(principalSid);
        }
        return null;
    }

    public String getSearchableSid(RealmInfo realmInfo, boolean isGroup, byte[] sid)
    {
        String sidstr = null;
        String attrname = isGroup ? realmInfo.getGroupUniqueIDAttribute() : realmInfo.getUserUniqueIDAttribute();
        if (ProviderUtil.isSidAttributeBinary(attrname, isGroup, DEFAULT_ATTR_OBJECT_SID))
        {
            if (DEFAULT_ATTR_OBJECT_SID.equalsIgnoreCase(attrname))
            {
                sidstr = convertSidToSearchableSid(sid);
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

    private boolean isSidInThisRealm(ADRealmInfo realmInfo, byte[] sid, boolean isGroup) throws NamingException
    {
        String baseDN = realmInfo.getRealmName();
        String filter = null;

        if (!isGroup)
        {
            String mSidFilter = "(" + realmInfo.getUserUniqueIDAttribute() + "={0})";
            if (realmInfo.getUserUniqueIDAttribute().equalsIgnoreCase("dn"))
            {
                mSidFilter = "(distinguishedName={0})";
            }
            try
            {
                Object[] searchArgs = { getSearchableSid(realmInfo, false, sid) };
                filter = MessageFormat.format(mSidFilter, searchArgs);
            }
            catch (Exception e)
            {
                return false;
            }
        }
        else
        {
            String groupFilter = "(" + realmInfo.getGroupUniqueIDAttribute() + "={0})";
            if (realmInfo.getGroupUniqueIDAttribute().equalsIgnoreCase("dn"))
            {
                groupFilter = "(distinguishedName={0})";
            }
            try
            {
                Object[] gsearchArgs = { getSearchableSid(realmInfo, true, sid) };
                filter = MessageFormat.format(groupFilter, gsearchArgs);
            }
            catch (Exception e)
            {
                return false;
            }
        }

        String[] searchAttributes = new String[] { ATTR_DISTINGUISHED_NAME, DEFAULT_ATTR_OBJECT_SID };
        SearchControls controls = ProviderUtil.createSearchControlsEx(searchAttributes);

        DirectoryContext context = null;
        NamingEnumeration entries = null;
        try
        {
            context = getContext(realmInfo.getHost(), realmInfo.getPort(), realmInfo.getPrincipal(), realmInfo
                    .getCredential(), realmInfo.isSSLEnabled(), ProviderUtil.getBinaryAttributesNames(realmInfo
                    .getUserUniqueIDAttribute(), realmInfo.getGroupUniqueIDAttribute(), DEFAULT_ATTR_OBJECT_SID));
            entries = execSearch(context, baseDN, filter, controls);
            if (entries.hasMore())
            {
                return true;
            }
        }
        catch (LdapReferralException rex)
        {
            return false;
        }
        finally
        {
            closeResources(entries, context);
        }
        return false;
    }

    private String getRealmBySidHistory(byte[] principalSid) throws NamingException
    {
        String baseDN = "";
        String sidString = convertSidToSearchableSid(principalSid);
        Object[] searchArgs = { sidString };
        String filter = MessageFormat.format(FILTER_SID_HISTORY, searchArgs);
        String[] searchAttributes = new String[] { ATTR_DISTINGUISHED_NAME };
        for (int i = 0; i < mForestArr.length; i++)
        {
            ADRealmInfo forestInfo = (ADRealmInfo)mForestArr[i].get(0);
            Attributes entry = getEntry(sidString, forestInfo, baseDN, filter, searchAttributes,
                    SearchControls.SUBTREE_SCOPE, true);
            if (entry != null)
            {
                String principalDN = ProviderUtil.getRequiredAttribute(entry, ATTR_DISTINGUISHED_NAME);
                principalDN = ProviderUtil.normalizeDN(principalDN);

                int realmIndex = principalDN.indexOf("dc="); // at least have dc= component
                String realmDN = principalDN.substring(realmIndex);
                return realmDN;
            }
        }
        return null;
    }

    public UserInfo getUserByDN(String userDN, String[] requestedProperties) throws NamingException
    {
        ADRealmInfo realmInfo = getRealmInfoFromPrincipalName(userDN, false);
        if (realmInfo == null)
        {
            return null;
        }
        PrincipalInfo pi = getPrincipalByDN(realmInfo, userDN, requestedProperties, false);
        return (UserInfo)pi;
    }

    public UserInfo getUserByUPN(String userUPN, String[] requestedProperties) throws NamingException
    {
        if (mAllowEmailOrUPNShortNames)
        {
            return getUserByShortName(userUPN, requestedProperties);
        }
        ADRealmInfo realmInfo = getRealmInfoFromPrincipalName(userUPN, false);
        if (realmInfo == null)
        {
            return null;
        }
        PrincipalInfo pi = getPrincipalByUPN(realmInfo, userUPN, requestedProperties, false);
        return (UserInfo)pi;
    }

    public UserInfo getUserByShortName(String userName, String[] requestedProperties) throws NamingException
    {
        PrincipalInfo pi = getPrincipalByShortName(userName, requestedProperties, false);
        return (UserInfo)pi;
    }

    public UserInfo[] getUsersByShortName(String userName, String[] requestedProperties) throws NamingException
    {
        List plist = getPrincipalsByShortName(userName, requestedProperties, false);
        return (UserInfo[])plist.toArray(new UserInfo[plist.size()]);
    }

    public UserInfo getUserByUniqueId(byte[] uid, String[] requestedProperties) throws NamingException
    {
        PrincipalInfo pi = getPrincipalBySid(uid, requestedProperties, false);
        return (UserInfo)pi;
    }

    public GroupInfo getGroupByDN(String groupDN, String[] requestedProperties) throws NamingException
    {
        ADRealmInfo realmInfo = getRealmInfoFromPrincipalName(groupDN, false);
        if (realmInfo == null)
        {
            return null;
        }
        PrincipalInfo pi = getPrincipalByDN(realmInfo, groupDN, requestedProperties, true);
        return (GroupInfo)pi;
    }

    public GroupInfo getGroupByUPN(String groupUPN, String[] requestedProperties) throws NamingException
    {
        if (mAllowEmailOrUPNShortNames)
        {
            return getGroupByShortName(groupUPN, requestedProperties);
        }
        ADRealmInfo realmInfo = getRealmInfoFromPrincipalName(groupUPN, false);
        if (realmInfo == null)
        {
            return null;
        }
        PrincipalInfo pi = getPrincipalByUPN(realmInfo, groupUPN, requestedProperties, true);
        return (GroupInfo)pi;
    }

    public GroupInfo getGroupByShortName(String groupShortName, String[] requestedProperties) throws NamingException
    {
        PrincipalInfo pi = getPrincipalByShortName(groupShortName, requestedProperties, true);
        return (GroupInfo)pi;
    }

    public GroupInfo[] getGroupsByShortName(String groupShortName, String[] requestedProperties) throws NamingException
    {
        List plist = getPrincipalsByShortName(groupShortName, requestedProperties, true);
        return (GroupInfo[])plist.toArray(new GroupInfo[plist.size()]);
    }

    public GroupInfo getGroupByUniqueId(byte[] uid, String[] requestedProperties) throws NamingException
    {
        PrincipalInfo pi = getPrincipalBySid(uid, requestedProperties, true);
        return (GroupInfo)pi;
    }

    public PrincipalInfoSet searchUsers(String realmName, String searchPattern, PrincipalSearchAttribute searchProperty,
            PrincipalSearchSortType sort, int pageSize, String[] requestedProperties, String continueFrom)
            throws NamingException
    {
        return _searchPrincipals(realmName, searchProperty, sort, searchPattern, requestedProperties, pageSize,
                continueFrom, false);
    }

    public PrincipalInfoSet searchGroups(String realmName, String searchPattern, PrincipalSearchAttribute searchProperty,
            PrincipalSearchSortType sort, int pageSize, String[] requestedProperties, String continueFrom)
            throws NamingException
    {
        return _searchPrincipals(realmName, searchProperty, sort, searchPattern, requestedProperties, pageSize,
                continueFrom, true);
    }

    private void createFailoverHandler()
    {
        String className = this.getClass().getSimpleName();
        mLdapHelper = new LdapHelper(className);
    }

    private List resolveDirectoryInfosToADRealmInfos(DirectoryInfo[] dirInfos) throws NamingException
    {
        // If there are directory infos for both a DC and its GC, we remove the DC
        // directory info and keep that of the GC.
        // Therefore, we build a nested map with forest Dn's mapped to a map for
        // their domain maps. At the end we remove all the DC domains if we find a
        // corresponding GC.
        Map mapMap = new LinkedHashMap();

        for (int i = 0; i < dirInfos.length; i++)
        {
            DirectoryInfo dirInfo = dirInfos[i];

            DirectoryContext context = null;
            Attributes rootDSEattrs = null;
            String dcHost = null;
            String dcPort = null;
            String dcPrin = null;
            String dcCred = null;
            String dcUrl = null;
            String gcHost = null;
            String gcPort = null;
            String gcPrin = null;
            String gcCred = null;
            String gcUrl = null;
            boolean isSSLEnabled = dirInfo.isSSLEnabled();
            String url = ProviderUtil.getURL(dirInfo.getHost(), dirInfo.getPort());
            boolean isGC = isGC(url, isSSLEnabled);

            try
            {
                context = getContext(dirInfo.getHost(), dirInfo.getPort(), dirInfo.getPrincipal(), dirInfo
                        .getCredential(), isSSLEnabled, ProviderUtil.getBinaryAttributesNames(
                        dirInfo.getUserUniqueIDAttribute(), dirInfo.getGroupUniqueIDAttribute(), DEFAULT_ATTR_OBJECT_SID));
                rootDSEattrs = execGetAttributes(
                    context, "", new String[] { ConfigurationNamingContext, DefaultNamingContext,
                        RootDomainNamingContext, DnsHostName }, false);
            }
            finally
            {
                closeResources(null, context);
            }

            String thisDomainDN = ProviderUtil.getRequiredAttribute(rootDSEattrs, DefaultNamingContext);
            String thisForestDN = ProviderUtil.getRequiredAttribute(rootDSEattrs, RootDomainNamingContext);
            String configurationDN = ProviderUtil.getRequiredAttribute(rootDSEattrs, ConfigurationNamingContext);
            String thisDNSHostName = ProviderUtil.getRequiredAttribute(rootDSEattrs, DnsHostName);

            if (isGC)
            {
                gcHost = dirInfo.getHost();
                gcPort = dirInfo.getPort();
                gcPrin = dirInfo.getPrincipal();
                gcCred = dirInfo.getCredential();
                gcUrl = ProviderUtil.getURL(gcHost, gcPort);

                DirectoryServerHost dcServerHost = getLocalDCHost(thisDNSHostName, dirInfo.isSSLEnabled());
                dcHost = dcServerHost.host;
                dcPort = dcServerHost.port;
                dcPrin = dirInfo.getPrincipal();
                dcCred = dirInfo.getCredential();
                dcUrl = ProviderUtil.getURL(dcHost, dcPort);
            }
            else
            {
                dcHost = dirInfo.getHost();
                dcPort = dirInfo.getPort();
                dcPrin = dirInfo.getPrincipal();
                dcCred = dirInfo.getCredential();
                dcUrl = ProviderUtil.getURL(dcHost, dcPort);

                gcHost = dirInfo.getGCHost();
                gcPort = dirInfo.getGCPort();
                gcPrin = dirInfo.getPrincipal();
                gcCred = dirInfo.getCredential();
                if (gcHost != null && gcHost.trim().length() > 0)
                {
                    gcUrl = ProviderUtil.getURL(gcHost, gcPort);
                }
            }

            ADRealmInfo adRealmInfo = new ADRealmInfo(thisDomainDN, this, dcHost, dcPort, dcUrl, dcPrin, dcCred,
                    dirInfo.isSSLEnabled(), dirInfo.getSSLSocketFactory(), dirInfo.getUserBaseDN(), dirInfo
                            .getUserSearchFilter(), dirInfo.getUserShortNameAttribute(), dirInfo
                            .getUserDisplayNameAttribute(), dirInfo.getUserUniqueIDAttribute(),
                    dirInfo.getGroupBaseDN(), dirInfo.getGroupSearchFilter(), dirInfo.getGroupMembershipFilter(),
                    dirInfo.getGroupShortNameAttribute(), dirInfo.getGroupDisplayNameAttribute(),
                    dirInfo.getGroupUniqueIDAttribute(), dirInfo.isRestrictMembershipToConfiguredRealms(), dirInfo
                            .getADConnectionTimeout(), dirInfo.getADReturnNameAsDN(), dirInfo
                            .getADSearchCrossForestGroupMembership(), dirInfo.getADAllowEmailOrUPNShortNames(), dirInfo
                            .getADDNSSite(), thisForestDN, gcHost, gcPort, gcUrl, gcPrin, gcCred, null, null, isGC,
                    configurationDN, thisDNSHostName, null);

            // For the maps, keys are in all lower case for searching purpose
            Object forestKey = thisForestDN.toLowerCase();
            String domainKey = thisDomainDN.toLowerCase();
            Map forestMap = (Map)mapMap.get(forestKey);
            if (forestMap == null)
            {
                // The forest map keeps the domains in the order they were added.
                forestMap = new LinkedHashMap();
                forestMap.put(domainKey, adRealmInfo);
                mapMap.put(forestKey, forestMap);
            }
            else
            {
                // Only one realmInfo for each domain DN (key) is allowed.
                if (forestMap.containsKey(domainKey) == false)
                {
                    forestMap.put(domainKey, adRealmInfo);
                }
            }
        }

        // If we found any Global Catalogs for any forest, then we need to remove
        // the rest of that forest's resolved info and just keep the global catalog
        // ones.
        Iterator it = mapMap.values().iterator();
        while (it.hasNext())
        {
            Map forestMap = (Map)it.next();

            Iterator listIt = forestMap.values().iterator();
            while (listIt.hasNext())
            {
                ADRealmInfo realmInfo = (ADRealmInfo)listIt.next();
                if (realmInfo.isGC())
                {
                    // This overrides those domains that listed a regular DC host
                    // first and now we want to only keep the GC (which we will
                    // determine the correct DC hosts for each domain from).
                    forestMap.clear();
                    forestMap.put(realmInfo.getRealmName(), realmInfo);
                    break;
                }
            }
        }

        List allRealmInfos = new ArrayList();
        it = mapMap.values().iterator();
        while (it.hasNext())
        {
            Map forestMap = (Map)it.next();
            allRealmInfos.addAll(forestMap.values());
        }

        return allRealmInfos;
    }

    private void resolveRealmInfos(DirectoryInfo[] dirInfos) throws NamingException
    {
        List rawADRealmInfoList = resolveDirectoryInfosToADRealmInfos(dirInfos);

        // The LinkedHashMap keeps the realm infos in the order they were resolved.
        Map realmInfoMap = new LinkedHashMap();
        Iterator it = rawADRealmInfoList.iterator();
        while (it.hasNext())
        {
            ADRealmInfo rawADrealmInfo = (ADRealmInfo)it.next();

            if (rawADrealmInfo.isGC())
            {
                resolveRealmInfosFromGC(rawADrealmInfo, realmInfoMap);
            }
            else
            {
                resolveRealmInfoFromDC(rawADrealmInfo, realmInfoMap);
            }
        }

        mRealmInfoMap = realmInfoMap;
        Collection vals = mRealmInfoMap.values();
        mRealmInfoArr = (ADRealmInfo[])vals.toArray(new ADRealmInfo[vals.size()]);
    }

    private void resolveRealmInfoFromDC(ADRealmInfo rawADrealmInfo, Map realmInfoMap) throws NamingException
    {
        String thisDomainDN = rawADrealmInfo.getRealmName();
        String thisForestDN = rawADrealmInfo.getForestName();

        String dcHost = null;
        String dcPort = null;
        String dcUrl = null;
        String gcHost = null;
        String gcPort = null;
        String gcUrl = null;

        DirectoryServerHost dsHost = null;
        if ((rawADrealmInfo.getGCUrl() != null) && (rawADrealmInfo.getGCUrl().trim().length() > 0))
        {
            gcHost = rawADrealmInfo.getGCHost();
            gcPort = rawADrealmInfo.getGCPort();
            gcUrl = rawADrealmInfo.getGCUrl();

            dcHost = rawADrealmInfo.getHost();
            dcPort = rawADrealmInfo.getPort();
            dcUrl = rawADrealmInfo.getUrl();
        }
        else
        {
            // Find the realm's main DC---this is the one that is at least on the
            // same site.
            if (rawADrealmInfo.getADDNSSite() != null)
            {
                dsHost = getDChost(rawADrealmInfo, thisDomainDN, false);
            }

            if (dsHost != null)
            {
                dcHost = dsHost.host;
                dcPort = dsHost.port;
            }
            else
            {
                dcHost = rawADrealmInfo.getHost();
                dcPort = rawADrealmInfo.getPort();
            }
            dcUrl = ProviderUtil.getURL(dcHost, dcPort);

            DirectoryServerHost gcServerHost = getGCHostForDCResolution(rawADrealmInfo, dcHost);
            gcHost = gcServerHost.host;
            gcPort = gcServerHost.port;
            gcUrl = ProviderUtil.getURL(gcHost, gcPort);
        }

        List incomingTrustDomains = new ArrayList();
        List outgoingTrustDomains = new ArrayList();
        getExternalTrustDomains(rawADrealmInfo, incomingTrustDomains, outgoingTrustDomains);

        String[] searchAttributes = new String[] { DEFAULT_ATTR_OBJECT_SID };
        DirectoryContext context = null;
        byte[] thisDomainSid = null;
        try
        {
            context = getContext(rawADrealmInfo.getHost(), rawADrealmInfo.getPort(), rawADrealmInfo.getPrincipal(),
                    rawADrealmInfo.getCredential(), rawADrealmInfo.isSSLEnabled(),
                    new String[] { DEFAULT_ATTR_OBJECT_SID });
            Attributes entry = execGetAttributes(context, thisDomainDN, searchAttributes);

            thisDomainSid = ProviderUtil.getRequiredByteAttribute(entry, DEFAULT_ATTR_OBJECT_SID);
        }
        catch (LdapReferralException rex)
        {
            // No-op, the domain sid stays null and is reported below.
        }
        finally
        {
            closeResources(null, context);
        }

        if (thisDomainSid == null)
        {
            throw new RuntimeException("Null domain sid for domain: " + thisDomainDN);
        }

        ADRealmInfo realmInfo = new ADRealmInfo(thisDomainDN, this, dcHost, dcPort, dcUrl, rawADrealmInfo
                .getPrincipal(), rawADrealmInfo.getCredential(), rawADrealmInfo.isSSLEnabled(), rawADrealmInfo
                .getSSLSocketFactory(), rawADrealmInfo.getUserBaseDN(), rawADrealmInfo.getUserSearchFilter(),
                rawADrealmInfo.getUserShortNameAttribute(), rawADrealmInfo.getUserDisplayNameAttribute(), rawADrealmInfo
                        .getUserUniqueIDAttribute(), rawADrealmInfo.getGroupBaseDN(), rawADrealmInfo
                        .getGroupSearchFilter(), rawADrealmInfo.getGroupMembershipFilter(), rawADrealmInfo
                        .getGroupShortNameAttribute(), rawADrealmInfo.getGroupDisplayNameAttribute(), rawADrealmInfo
                        .getGroupUniqueIDAttribute(), rawADrealmInfo.isRestrictMembershipToConfiguredRealms(),
                rawADrealmInfo.getADConnectionTimeout(), rawADrealmInfo.getADReturnNameAsDN(), rawADrealmInfo
                        .getADSearchCrossForestGroupMembership(), rawADrealmInfo.getADAllowEmailOrUPNShortNames(),
                rawADrealmInfo.getADDNSSite(), thisForestDN, gcHost, gcPort, gcUrl, rawADrealmInfo.getPrincipal(),
                rawADrealmInfo.getCredential(), incomingTrustDomains, outgoingTrustDomains, false, null, null,
                thisDomainSid);
        
        realmInfoMap.put(thisDomainDN.toLowerCase(), realmInfo);
    }

    private void resolveRealmInfosFromGC(ADRealmInfo rawGCrealmInfo, Map realmInfoMap) throws NamingException
    {
        List domainDNList = getAllDomainDNs(rawGCrealmInfo);

        String[] searchAttributes = new String[] { DEFAULT_ATTR_OBJECT_SID };
        DirectoryContext context = null;
        try
        {
            context = getContext(rawGCrealmInfo.getGCHost(), rawGCrealmInfo.getGCPort(), rawGCrealmInfo.getGCPrincipal(),
                    rawGCrealmInfo.getGCCredential(), rawGCrealmInfo.isSSLEnabled(),
                    new String[] { DEFAULT_ATTR_OBJECT_SID });

            int len = domainDNList.size();
            for (int i = 0; i < len; i++)
            {
                String thisDomainDN = (String)domainDNList.get(i);

                Attributes entry = execGetAttributes(context, thisDomainDN, searchAttributes);
                byte[] thisDomainSid = ProviderUtil.getRequiredByteAttribute(entry, DEFAULT_ATTR_OBJECT_SID);

                String dcHost = null;
                String dcPort = null;
                String dcUrl = null;
                String gcHost = null;
                String gcPort = null;
                String gcUrl = null;

                DirectoryServerHost dcServerHost = getDChost(rawGCrealmInfo, thisDomainDN, true);
                dcHost = dcServerHost.host;
                dcPort = dcServerHost.port;
                dcUrl = ProviderUtil.getURL(dcHost, dcPort);

                DirectoryServerHost gcServerHost = null;
                if (rawGCrealmInfo.getADDNSSite() != null)
                {
                    gcServerHost = getGCHostForGCResolution(rawGCrealmInfo);
                }

                if (gcServerHost==null) {
                    gcServerHost = new DirectoryServerHost();
                    gcServerHost.host = rawGCrealmInfo.getGCHost();
                    gcServerHost.port = rawGCrealmInfo.getGCPort();
                }

                gcHost = gcServerHost.host;
                gcPort = gcServerHost.port;
                gcUrl = ProviderUtil.getURL(gcHost, gcPort);

                ADRealmInfo domainRealmInfo = new ADRealmInfo(thisDomainDN, this, dcHost, dcPort, dcUrl,
                        rawGCrealmInfo.getGCPrincipal(), rawGCrealmInfo.getGCCredential(),
                        rawGCrealmInfo.isSSLEnabled(), rawGCrealmInfo.getSSLSocketFactory(), thisDomainDN,
                        rawGCrealmInfo.getUserSearchFilter(), rawGCrealmInfo.getUserShortNameAttribute(),
                        rawGCrealmInfo.getUserDisplayNameAttribute(), rawGCrealmInfo.getUserUniqueIDAttribute(),
                        thisDomainDN, rawGCrealmInfo.getGroupSearchFilter(), rawGCrealmInfo.getGroupMembershipFilter(),
                        rawGCrealmInfo.getGroupShortNameAttribute(), rawGCrealmInfo.getGroupDisplayNameAttribute(),
                        rawGCrealmInfo.getGroupUniqueIDAttribute(), rawGCrealmInfo
                                .isRestrictMembershipToConfiguredRealms(), rawGCrealmInfo.getADConnectionTimeout(),
                        rawGCrealmInfo.getADReturnNameAsDN(), rawGCrealmInfo.getADSearchCrossForestGroupMembership(),
                        rawGCrealmInfo.getADAllowEmailOrUPNShortNames(), rawGCrealmInfo.getADDNSSite(), rawGCrealmInfo
                                .getForestName(), gcHost, gcPort, gcUrl, rawGCrealmInfo.getGCPrincipal(),
                        rawGCrealmInfo.getGCCredential(), null, null, false, null, null, thisDomainSid);

                // Now find all the external domains trusted by this one
                List incomingTrustDomains = new ArrayList();
                List outgoingTrustDomains = new ArrayList();
                getExternalTrustDomains(domainRealmInfo, incomingTrustDomains, outgoingTrustDomains);
                domainRealmInfo.setIncomingTrustDomains(incomingTrustDomains);
                domainRealmInfo.setOutgoingTrustDomains(outgoingTrustDomains);

                realmInfoMap.put(thisDomainDN.toLowerCase(), domainRealmInfo);
            }
        }
        catch (LdapReferralException rex)
        {
            // No-op, since we found nothing to resolve under this host
        }
        finally
        {
            closeResources(null, context);
        }
    }

    private List getAllDomainDNs(ADRealmInfo rawGCrealmInfo) throws NamingException
    {
        String baseDN = "CN=Partitions," + rawGCrealmInfo.getConfigurationDN();
        String filter = "(&(objectclass=crossRef)(systemFlags=3))";
        SearchControls controls = new SearchControls();
        controls.setSearchScope(SearchControls.ONELEVEL_SCOPE);
        controls.setReturningAttributes(new String[] { NCName });

        DirectoryContext context = null;
        NamingEnumeration entries = null;
        List domainDNs = new ArrayList();
        try
        {
            context = getContext(rawGCrealmInfo.getHost(), rawGCrealmInfo.getPort(), rawGCrealmInfo.getPrincipal(),
                    rawGCrealmInfo.getCredential(), rawGCrealmInfo.isSSLEnabled(), ProviderUtil
                            .getBinaryAttributesNames(rawGCrealmInfo.getUserUniqueIDAttribute(), rawGCrealmInfo
                                    .getGroupUniqueIDAttribute(), DEFAULT_ATTR_OBJECT_SID));

            entries = execSearch(context, baseDN, filter, controls);
            while (entries.hasMore())
            {
                Attributes domainEntry = ((SearchResult)entries.next()).getAttributes();
                String ncName = ProviderUtil.getRequiredAttribute(domainEntry, NCName);
                domainDNs.add(ncName);
            }
        }
        catch (LdapReferralException rex)
        {
            // No-op
        }
        finally
        {
            closeResources(entries, context);
        }

        return domainDNs;
    }

    private DirectoryServerHost getLocalDCHost(String dnsHost, boolean isSSLEnabled) throws NamingException
    {
        DirectoryServerHost dcHost = new DirectoryServerHost();
        if (isSSLEnabled)
        {
            dcHost.host = dnsHost;
            dcHost.port = "636";
        }
        else
        {
            dcHost.host = dnsHost;
            dcHost.port = "389";
        }

        return dcHost;
    }

    private void getExternalTrustDomains(RealmInfo rawRealmInfo, List incomingTrustDomains, List outgoingTrustDomains)
            throws NamingException
    {
        if (rawRealmInfo.getADSearchCrossForestGroupMembership() == false)
        {
            return;
        }

        String baseDN = "CN=System," + rawRealmInfo.getRealmName();
        String filter = "(objectCategory=trustedDomain)";
        SearchControls controls = ProviderUtil.createSearchControls(new String[] { "trustPartner", "trustDirection",
                "trustAttributes" }, SearchControls.ONELEVEL_SCOPE);

        DirectoryContext context = null;
        NamingEnumeration entries = null;
        try
        {
            context = getContext(rawRealmInfo.getHost(), rawRealmInfo.getPort(), rawRealmInfo.getPrincipal(),
                    rawRealmInfo.getCredential(), rawRealmInfo.isSSLEnabled(), ProviderUtil
                            .getBinaryAttributesNames(rawRealmInfo.getUserUniqueIDAttribute(), rawRealmInfo
                                    .getGroupUniqueIDAttribute(), DEFAULT_ATTR_OBJECT_SID));

            entries = execSearch(context, baseDN, filter, controls);
            while (entries.hasMore())
            {
                Attributes trustDomainAttrs = ((SearchResult)entries.next()).getAttributes();

                String trustAttributes = ProviderUtil.getRequiredAttribute(trustDomainAttrs, "trustAttributes");

                try
                {
                    int trustAttributesInt = Integer.parseInt(trustAttributes);
                    if ((trustAttributesInt & 0x8) == 0x8)
                    {
                        // skip the transitive forest trust
                        continue;
                    }
                }
                catch (Exception e)
                {
                    if (logger.isWarnEnabled())
                    {
                        logger.warn("Failed verifying trustAttributes: ", e);
                    }
                    // skip this trust
                    continue;
                }

                String trustedDomainDNSname = ProviderUtil.getRequiredAttribute(trustDomainAttrs, "trustPartner");

                String trustedDomainDN = ProviderUtil.convertRealmDNSName2RealmDN(trustedDomainDNSname);

                String trustDirection = ProviderUtil.getRequiredAttribute(trustDomainAttrs, "trustDirection");

                if ("3".equals(trustDirection))
                {
                    incomingTrustDomains.add(trustedDomainDN);
                    outgoingTrustDomains.add(trustedDomainDN);
                }
                else if ("2".equals(trustDirection))
                {
                    outgoingTrustDomains.add(trustedDomainDN);
                }
                else if ("1".equals(trustDirection))
                {
                    incomingTrustDomains.add(trustedDomainDN);
                }
            }
        }
        catch (LdapReferralException rex)
        {
            // No-op
        }
        finally
        {
            closeResources(entries, context);
        }
    }

    private boolean isGC(String url, boolean sslEnabled) throws NamingException
    {
        String[] urlArr = ProviderUtil.parseUrl(url);
        if (urlArr.length == 1)
        {
            String port = ProviderUtil.getFirstPort(url);
            if ("3268".equals(port) && !sslEnabled)
            {
                return true;
            }
            else if ("3269".equals(port) && sslEnabled)
            {
                return true;
            }
        }
        return false;
    }

    private DirectoryServerHost getGCHostForGCResolution(ADRealmInfo rawGCrealmInfo) throws NamingException
    {
    	
        String currDomainDN = rawGCrealmInfo.getForestName();
        String currDomainDNSname = ProviderUtil.getDNSnameFromDN(currDomainDN);
        
        DirectoryServerHost[] dsHosts = null;
        DirectoryServerHost host = null;

        DirectoryContext context = null;
        try
        {
            context = getContext(rawGCrealmInfo.getHost(), rawGCrealmInfo.getPort(), rawGCrealmInfo.getPrincipal(),
                    rawGCrealmInfo.getCredential(), rawGCrealmInfo.isSSLEnabled(), ProviderUtil
                            .getBinaryAttributesNames(rawGCrealmInfo.getUserUniqueIDAttribute(), rawGCrealmInfo
                                    .getGroupUniqueIDAttribute(), DEFAULT_ATTR_OBJECT_SID));

            if (rawGCrealmInfo.getADDNSSite() != null)
            {
                dsHosts = getGChostFromAD(context, rawGCrealmInfo, currDomainDNSname, true);
                host = getActiveHost(currDomainDN, dsHosts, rawGCrealmInfo, true);
            }
        }
        catch (LdapReferralException rex)
        {
            // No-op
        }
        finally
        {
            closeResources(null, context);
        }

        return host;
    }
    
    private DirectoryServerHost getGCHostForDCResolution(ADRealmInfo rawRealmInfo, String currDCHost)
            throws NamingException
    {
		String firstHost = ProviderUtil.getFirstHost(currDCHost);		
		DirectoryServerHost gcHost = null;		
		String gcPort = rawRealmInfo.isSSLEnabled() ? "3269" : "3268"; 
		
		if (thisHostHasGC(firstHost, gcPort, rawRealmInfo))
		{
			gcHost = new DirectoryServerHost();
			gcHost.host = firstHost;
			gcHost.port = gcPort;
			if (logger.isInfoEnabled())
			{
				String msg = MessageFormat.format("Connected to GC on current host: {0}", gcHost.host);
				logger.info(msg);
			}
			return gcHost;	
		}
    
        String currDomainDN = rawRealmInfo.getRealmName();
        String currDomainDNSname = ProviderUtil.getDNSnameFromDN(currDomainDN);
        String rootDomainDN = rawRealmInfo.getForestName();
        String rootDomainDNSname = ProviderUtil.getDNSnameFromDN(rootDomainDN);
        
        DirectoryServerHost[] gcHostArr = null;        
        DirectoryContext context = null;
        try
        {
        	context = getContext(rawRealmInfo.getHost(), rawRealmInfo.getPort(), rawRealmInfo.getPrincipal(),
                    rawRealmInfo.getCredential(), rawRealmInfo.isSSLEnabled(),
                    ProviderUtil.getBinaryAttributesNames(rawRealmInfo.getUserUniqueIDAttribute(), 
                    		rawRealmInfo.getGroupUniqueIDAttribute(), DEFAULT_ATTR_OBJECT_SID));

            if (rawRealmInfo.getADDNSSite() != null)
			{
				gcHostArr = getGChostFromAD(context, rawRealmInfo, currDomainDNSname, true);
				gcHost = getActiveHost(currDomainDN, gcHostArr, rawRealmInfo, true);
	        	if (gcHost!=null) {
					if (logger.isInfoEnabled())
					{
						String msg = MessageFormat.format("Connected to global catalog server [{0}:{1}] from current domain: {2}", gcHost.host, gcHost.port, currDomainDNSname);
						logger.info(msg);
					}
					return gcHost;
	        	}
			}
            gcHostArr = getGChostFromAD(context, rawRealmInfo, currDomainDNSname, false);
			gcHost = getActiveHost(currDomainDN, gcHostArr, rawRealmInfo, true);

			
        	if (gcHost!=null) {
				if (logger.isInfoEnabled())
				{
					String msg = MessageFormat.format("Connected to global catalog server [{0}:{1}] from current domain: {2}", gcHost.host, gcHost.port, currDomainDNSname);
					logger.info(msg);
				}
				return gcHost;
        	}

			if (currDomainDNSname.equalsIgnoreCase(rootDomainDNSname))
			{
				throw new RuntimeException("Can't find global catalog server for domain " + currDomainDNSname);
			}
			
			StringBuffer buf = new StringBuffer();
			buf.append("Trying to find global catalog servers in the current domain '");
			buf.append(currDomainDNSname);
			buf.append("' failed. Skip this domain and try root domain.");
			logger.info(buf.toString());

			closeResources(null, context);
			context = getContext(rawRealmInfo.getHost(), rawRealmInfo.getPort(), rawRealmInfo.getPrincipal(),
			        rawRealmInfo.getCredential(), rawRealmInfo.isSSLEnabled(),
			        ProviderUtil.getBinaryAttributesNames(rawRealmInfo.getUserUniqueIDAttribute(), 
			        		rawRealmInfo.getGroupUniqueIDAttribute(), DEFAULT_ATTR_OBJECT_SID));
			if (rawRealmInfo.getADDNSSite() != null)
			{

				gcHostArr = getGChostFromAD(context, rawRealmInfo, rootDomainDNSname, true);
				gcHost = getActiveHost(rootDomainDN, gcHostArr, rawRealmInfo, true);

	        	if (gcHost!=null) {
					if (logger.isInfoEnabled())
					{
						String msg = MessageFormat.format("Connected to global catalog server [{0}:{1}] from root domain: {2}", gcHost.host, gcHost.port, rootDomainDNSname);
						logger.info(msg);
					}
					return gcHost;
	        	}
			}

			gcHostArr = getGChostFromAD(context, rawRealmInfo, rootDomainDNSname, false);

			gcHost = getActiveHost(rootDomainDN, gcHostArr, rawRealmInfo, true);
			if (gcHost!=null)
			{
				if (logger.isInfoEnabled())
				{
					String msg = MessageFormat.format("Connected to global catalog server [{0}:{1}] from root domain: {2}", gcHost.host, gcHost.port, rootDomainDNSname);
					logger.info(msg);
				}
			}
			else
			{
				throw new RuntimeException("Can't find global catalog server for domain " + rootDomainDNSname);
			}
        }
		catch (LdapReferralException rex)
		{
		    return null;
		}
		finally
		{
		    closeResources(null, context);
		}

        return gcHost;
    }

    private DirectoryServerHost[] getGChostFromAD(DirectoryContext context, ADRealmInfo rawRealmInfo,
            String currDomainDNSname, boolean withinTheSite) throws NamingException
    {
        StringBuffer buf = new StringBuffer();
        String dnsSite = rawRealmInfo.getADDNSSite();
        if (withinTheSite && (dnsSite != null))
        {
            buf.append("CN=");
            buf.append(dnsSite);
            buf.append(',');
        }
        buf.append("CN=Sites,");
        buf.append(rawRealmInfo.getConfigurationDN());
        String baseDN = buf.toString();
        
        String filter = "(&(objectClass=server)(dNSHostName=*" + currDomainDNSname + "))";
        SearchControls controls = ProviderUtil.createSearchControlsEx(new String[] { "dNSHostName", "serverReference",
                "distinguishedName" });

        NamingEnumeration entries = null;
        List dsHostList = new ArrayList();
        try
        {
            entries = execSearch(context, baseDN, filter, controls);

            while (entries.hasMore())
            {
                Attributes serverEntry = ((SearchResult)entries.next()).getAttributes();
                String dnsHostName = ProviderUtil.getRequiredAttribute(serverEntry, "dNSHostName");
                int pos = dnsHostName.indexOf('.');
                dnsHostName.substring(0, pos);
                String thisDomainDNSname = dnsHostName.substring(pos+1);
                
                String serverReference = ProviderUtil.getAttribute(serverEntry, "serverReference");
                if (serverReference == null)
                {
                    continue;
                }
                serverReference = serverReference.toLowerCase();

                if (!thisDomainDNSname.equalsIgnoreCase(currDomainDNSname) ||
                		serverReference.indexOf("ou=domain controllers") < 0)
                {
                	continue;
                }
                
                // Make sure that the returned server has the global catalog enabled on it.
                String dn = ProviderUtil.getRequiredAttribute(serverEntry, "distinguishedName");
                baseDN = "CN=NTDS Settings," + dn;                

                Attributes settingAttrs = execGetAttributes(context, baseDN, new String[] { "options" });
                String val = ProviderUtil.getAttribute(settingAttrs, "options");
                if (val != null)
                {
                    val = val.trim();
                }
                if (val != null && val.equals("1"))
                {                
                    DirectoryServerHost h = new DirectoryServerHost();
                    if (rawRealmInfo.isSSLEnabled())
                    {
                        h.host = dnsHostName;
                        h.port = "3269";
                    }
                    else
                    {
                        h.host = dnsHostName;
                        h.port = "3268";
                    }
                    dsHostList.add(h);
                }
            }
        }
        catch (LdapReferralException rex)
        {
            // No-op
        }
        finally
        {
            closeResources(entries, null);
        }

        return (DirectoryServerHost[])dsHostList.toArray(new DirectoryServerHost[dsHostList.size()]);
    }

    private DirectoryServerHost getDChost(ADRealmInfo rawRealmInfo, String domainDN, boolean mustFindOne)
            throws NamingException
    {
        String domainDNSname = ProviderUtil.getDNSnameFromDN(domainDN);

        DirectoryServerHost[] dsHosts = null;
        DirectoryServerHost host = null;
        DirectoryContext context = null;

        try
        {
        	context = getContext(rawRealmInfo.getHost(), rawRealmInfo.getPort(), rawRealmInfo.getPrincipal(),
                    rawRealmInfo.getCredential(), rawRealmInfo.isSSLEnabled(),
                    ProviderUtil.getBinaryAttributesNames(rawRealmInfo.getUserUniqueIDAttribute(), 
                    		rawRealmInfo.getGroupUniqueIDAttribute(), DEFAULT_ATTR_OBJECT_SID));

            if (rawRealmInfo.getADDNSSite() != null)
			{
				dsHosts = getDChostFromAD(context, rawRealmInfo, domainDNSname, true);
				host = getActiveHost(domainDN, dsHosts, rawRealmInfo, false);
				if (host!=null) {
					if (logger.isInfoEnabled())
					{
						String msg = MessageFormat.format("Connected to domain controller [{0}:{1}] in domain: {2}", host.host, host.port, domainDNSname);
						logger.info(msg);
					}
					return host;
				}
			}
			if (!mustFindOne)
			{
				return null;
			}
			dsHosts = getDChostFromAD(context, rawRealmInfo, domainDNSname, false);

			host = getActiveHost(domainDN, dsHosts, rawRealmInfo, false);
			if (host == null)
			{
				throw new RuntimeException("Can't find active domain controller for domain " + domainDNSname);
			}

			if (logger.isInfoEnabled())
			{
				String msg = MessageFormat.format("Connected to domain controller [{0}:{1}] in domain: {2}", host.host, host.port, domainDNSname);
				logger.info(msg);
			}
		}
		finally
		{
		    closeResources(null, context);
		}

        return host;
    }

    private DirectoryServerHost[] getDChostFromAD(DirectoryContext context, ADRealmInfo rawRealmInfo,
            String currDomainDNSname, boolean withinTheSite) throws NamingException
    {
        StringBuffer buf = new StringBuffer();
        String dnsSite = rawRealmInfo.getADDNSSite();
        if (withinTheSite && (dnsSite != null))
        {
            buf.append("CN=");
            buf.append(dnsSite);
            buf.append(',');
        }
        buf.append("CN=Sites,");
        buf.append(rawRealmInfo.getConfigurationDN());
        String baseDN = buf.toString();

        String filter = "(&(objectClass=server)(dNSHostName=*" + currDomainDNSname + "))";
        SearchControls controls = ProviderUtil.createSearchControlsEx(new String[] { "dNSHostName", "serverReference",
                "distinguishedName" });

        NamingEnumeration entries = null;
        List dsHostList = new ArrayList();
        try
        {
            entries = execSearch(context, baseDN, filter, controls);

            while (entries.hasMore())
            {
                Attributes serverEntry = ((SearchResult)entries.next()).getAttributes();
                String dnsHostName = ProviderUtil.getRequiredAttribute(serverEntry, "dNSHostName");
                int pos = dnsHostName.indexOf('.');
                dnsHostName.substring(0, pos);
                String thisDomainDNSname = dnsHostName.substring(pos+1);
                
                String serverReference = ProviderUtil.getAttribute(serverEntry, "serverReference");
                if (serverReference == null)
                {
                    continue;
                }
                serverReference = serverReference.toLowerCase();

                if (serverReference.indexOf("ou=domain controllers") < 0)
                {
                    continue;
                }
               
                if (!thisDomainDNSname.equalsIgnoreCase(currDomainDNSname))
                {
                	continue;
                }

                DirectoryServerHost h = new DirectoryServerHost();
                if (rawRealmInfo.isSSLEnabled())
                {
                    h.host = dnsHostName;
                    h.port = "636";
                }
                else
                {
                    h.host = dnsHostName;
                    h.port = "389";
                }
                dsHostList.add(h);
            }
        }
        catch (LdapReferralException rex)
        {
            // No-op
        }
        finally
        {
            closeResources(entries, null);
        }

        return (DirectoryServerHost[])dsHostList.toArray(new DirectoryServerHost[dsHostList.size()]);
    }

    private DirectoryServerHost getActiveHost(String domainDN, DirectoryServerHost[] dsHosts,
            ADRealmInfo rawRealmInfo, boolean isGC) throws NamingException
    {
        if ((dsHosts == null) || (dsHosts.length == 0))
        {
            return null;
        }

        int timeout = rawRealmInfo.getADConnectionTimeout();
        String hostType = isGC ? " global catalog server " : " domain controller ";

        String filter = "(objectClass=domain)";
        String[] searchAttributes = new String[] { ATTR_DISTINGUISHED_NAME };
        SearchControls controls = new SearchControls();
        controls.setSearchScope(SearchControls.OBJECT_SCOPE);
        controls.setReturningAttributes(searchAttributes);
        controls.setTimeLimit(timeout);

        for (int i = 0; i < dsHosts.length; i++)
        {
            DirectoryServerHost dsHost = dsHosts[i];

            DirectoryContext context = null;
            NamingEnumeration enumResults = null;
            Attributes newAttributes = null;
            String url = ProviderUtil.getURL(dsHost.host, dsHost.port);
            try
            {
                try
                {
                    context = getContext(dsHost.host, dsHost.port, rawRealmInfo.getPrincipal(), rawRealmInfo
                            .getCredential(), rawRealmInfo.isSSLEnabled(), ProviderUtil.getBinaryAttributesNames(
                            rawRealmInfo.getUserUniqueIDAttribute(), rawRealmInfo.getGroupUniqueIDAttribute(),
                            DEFAULT_ATTR_OBJECT_SID), timeout);

                    enumResults = execSearch(context, domainDN, filter, controls);
                    if (enumResults.hasMore())
                    {
                        return dsHost;
                    }
                }
                catch (Exception ex)
                {
                    StringBuffer buf = new StringBuffer();
                    buf.append("Failed connecting to");
                    buf.append(hostType);
                    buf.append(dsHost.host);
                    buf.append(':');
                    buf.append(dsHost.port);
                    buf.append(". Skip this one and find next");
                    buf.append(hostType);
                    buf.append("in domain '");
                    buf.append(ProviderUtil.getDNSnameFromDN(domainDN));
                    buf.append("'");
                    logger.info(buf.toString());
                }
            }
            finally
            {
                closeResources(enumResults, context);
            }
        }

        return null;
    }
    
	private boolean thisHostHasGC(String currentHost, String gcPort, ADRealmInfo rawRealmInfo) throws NamingException
    {
		boolean currentHostHasGC = false;
		String url = ProviderUtil.getURL(currentHost, gcPort);		
		int timeout = rawRealmInfo.getADConnectionTimeout();		
		NamingEnumeration enumResults = null;

		DirectoryContext context = null;
		try
		{
			context = getContext(currentHost, gcPort, rawRealmInfo.getPrincipal(), rawRealmInfo.getCredential(),
			        rawRealmInfo.isSSLEnabled(), ProviderUtil.getBinaryAttributesNames(
			                rawRealmInfo.getUserUniqueIDAttribute(), rawRealmInfo.getGroupUniqueIDAttribute(),
			                DEFAULT_ATTR_OBJECT_SID), timeout);
			currentHostHasGC = true;
		}
		catch (Exception ex)
		{
			currentHostHasGC = false;
			StringBuffer buf = new StringBuffer();
			buf.append("Trying to connect to global catalog on the current host '");
			buf.append(currentHost);
			buf.append(':');
			buf.append(gcPort);
			buf.append("' failed. Skip this host and try current domain.");
			logger.info(buf.toString());
		}
		finally
		{
			closeResources(enumResults, context);
		}
		
		return currentHostHasGC;
	}

    private void resolveForests()
    {
        mForestMap = new LinkedHashMap();
        for (int i = 0; i < mRealmInfoArr.length; i++)
        {
            ADRealmInfo realmInfo = mRealmInfoArr[i];
            String forestKey = realmInfo.getForestName().toLowerCase();

            List forestList = (List)mForestMap.get(forestKey);
            if (forestList == null)
            {
                forestList = new ArrayList();
                forestList.add(realmInfo);
                mForestMap.put(forestKey, forestList);
            }
            else
            {
                forestList.add(realmInfo);
            }
        }

        Collection vals = mForestMap.values();
        mForestArr = (List[])vals.toArray(new List[vals.size()]);
    }

    private void resolveRealmSIDs() throws NamingException
    {
        mSidRealmMap = new HashMap();

        for (int i = 0; i < mRealmInfoArr.length; i++)
        {
            ADRealmInfo realmInfo = mRealmInfoArr[i];

            byte[] realmSidBin = realmInfo.getDomainSID();
            String realmSidStr = convertSidToSearchableSid(realmSidBin);

            // For the map, keys are in all lower case for searching purpose
            mSidRealmMap.put(realmSidStr.toLowerCase(), realmInfo);
        }
    }

    private void resolveTrusts() throws NamingException
    {
        resolveTransitiveForestTrusts();

        for (int i = 0; i < mRealmInfoArr.length; i++)
        {
            ADRealmInfo thisRealmInfo = mRealmInfoArr[i];
            String thisForestDN = thisRealmInfo.getForestName();
            List trustDomainDNlist = null;

            trustDomainDNlist = thisRealmInfo.getIncomingTrustDomains();
            filterTrusts(thisRealmInfo, thisForestDN, trustDomainDNlist, true);

            trustDomainDNlist = thisRealmInfo.getOutgoingTrustDomains();
            filterTrusts(thisRealmInfo, thisForestDN, trustDomainDNlist, false);

        }
    }

    private void filterTrusts(ADRealmInfo thisRealmInfo, String thisForestDN, List trustDomainDNlist,
            boolean incomingTrust)
    {
        if (trustDomainDNlist == null)
        {
            return;
        }

        // keep the order
        Set newTrustDomainSet = new LinkedHashSet();
        Set incomingTrustForestSet = null;
        if (incomingTrust)
        {
            incomingTrustForestSet = new LinkedHashSet();
        }

        Iterator it = trustDomainDNlist.iterator();
        while (it.hasNext())
        {
            String trustDomainDN = it.next().toString();
            trustDomainDN = trustDomainDN.toLowerCase();
            ADRealmInfo trustRealmInfo = (ADRealmInfo)mRealmInfoMap.get(trustDomainDN);
            if (trustRealmInfo == null)
            {
                // trust domain is not in our configured realms
                continue;
            }

            String trustForestDN = trustRealmInfo.getForestName().toLowerCase();
            if (thisForestDN.equalsIgnoreCase(trustForestDN))
            {
                // trust domain is in this same thisForestDN, not external
                continue;
            }

            newTrustDomainSet.add(trustDomainDN);

            if (incomingTrust)
            {
                // collect the forests of the incoming trust domains
                incomingTrustForestSet.add(trustForestDN);
            }
        }

        List newTrustDomainList = new ArrayList();
        it = newTrustDomainSet.iterator();
        while (it.hasNext())
        {
            newTrustDomainList.add(it.next());
        }

        if (incomingTrust)
        {
            thisRealmInfo.setIncomingTrustDomains(newTrustDomainList);

            String[] forestArr = (String[])incomingTrustForestSet
                    .toArray(new String[incomingTrustForestSet.size()]);
            thisRealmInfo.setIncomingTrustForests(forestArr);
        }
        else
        {
            thisRealmInfo.setOutgoingTrustDomains(newTrustDomainList);
        }
    }

    private void resolveTransitiveForestTrusts() throws NamingException
    {
        // get the transitive forest trusts for each domain
        String filter = "(&(objectCategory=trustedDomain)(trustAttributes:"
                + "1.2.840.113556.1.4.803:=8))";
        SearchControls controls = ProviderUtil.createSearchControls(
                new String[] { "trustPartner", "trustDirection" }, SearchControls.ONELEVEL_SCOPE);

        for (int i = 0; i < mForestArr.length; i++)
        {
            ADRealmInfo forestInfo = (ADRealmInfo)mForestArr[i].get(0);
            String thisForestDN = forestInfo.getForestName();
            List thisForestList = (List)mForestMap.get(thisForestDN.toLowerCase());
            String baseDN = "CN=System," + thisForestDN;

            DirectoryContext context = null;
            NamingEnumeration entries = null;
            try
            {
                context = getContext(forestInfo.getGCHost(), forestInfo.getGCPort(), forestInfo.getPrincipal(),
                        forestInfo.getCredential(), forestInfo.isSSLEnabled(), ProviderUtil
                                .getBinaryAttributesNames(forestInfo.getUserUniqueIDAttribute(), forestInfo
                                        .getGroupUniqueIDAttribute(), DEFAULT_ATTR_OBJECT_SID));

                entries = execSearch(context, baseDN, filter, controls);
                while (entries.hasMore())
                {
                    Attributes forestTrustEntry = ((SearchResult)entries.next()).getAttributes();
                    String trustedForestDNSname = ProviderUtil.getRequiredAttribute(forestTrustEntry,
                            "trustPartner");
                    String trustedForestDN = ProviderUtil.convertRealmDNSName2RealmDN(trustedForestDNSname)
                            .toLowerCase();
                    List trustedForestDomainList = (List)mForestMap.get(trustedForestDN);
                    if (trustedForestDomainList == null)
                    {
                        // trust domain is not in our configured realms
                        continue;
                    }

                    String trustDirection = ProviderUtil.getRequiredAttribute(forestTrustEntry,
                            "trustDirection");

                    Iterator thisIt = thisForestList.iterator();
                    while (thisIt.hasNext())
                    {
                        ADRealmInfo thisRealm = (ADRealmInfo)thisIt.next();
                        List thisTrusts = null;
                        if ("1".equals(trustDirection))
                        {
                            // incoming
                            thisTrusts = thisRealm.getIncomingTrustDomains();
                            if (thisTrusts == null)
                            {
                                thisTrusts = new ArrayList();
                            }
                            addTransitiveForestTrust(thisTrusts, trustedForestDomainList);
                            thisRealm.setIncomingTrustDomains(thisTrusts);
                        }
                        else if ("2".equals(trustDirection))
                        {
                            // outgoing
                            thisTrusts = thisRealm.getOutgoingTrustDomains();
                            if (thisTrusts == null)
                            {
                                thisTrusts = new ArrayList();
                            }
                            addTransitiveForestTrust(thisTrusts, trustedForestDomainList);
                            thisRealm.setOutgoingTrustDomains(thisTrusts);
                        }
                        else if ("3".equals(trustDirection))
                        {
                            // bi-directional
                            // add incoming first
                            thisTrusts = thisRealm.getIncomingTrustDomains();
                            if (thisTrusts == null)
                            {
                                thisTrusts = new ArrayList();
                            }
                            addTransitiveForestTrust(thisTrusts, trustedForestDomainList);
                            thisRealm.setIncomingTrustDomains(thisTrusts);

                            // then add outgoing
                            thisTrusts = thisRealm.getOutgoingTrustDomains();
                            if (thisTrusts == null)
                            {
                                thisTrusts = new ArrayList();
                            }
                            addTransitiveForestTrust(thisTrusts, trustedForestDomainList);
                            thisRealm.setOutgoingTrustDomains(thisTrusts);
                        }
                    }
                }
            }
            catch (LdapReferralException rex)
            {
                // No-op
            }
            finally
            {
                closeResources(entries, context);
            }
        }
    }

    private void addTransitiveForestTrust(List thisTrusts, List trustedForestDomainList)
    {
        Iterator foreignIt = trustedForestDomainList.iterator();
        while (foreignIt.hasNext())
        {
            ADRealmInfo foreignRealm = (ADRealmInfo)foreignIt.next();
            String foreignRealmDN = foreignRealm.getRealmName();
            thisTrusts.add(foreignRealmDN);
        }
    }

    private void resolveAllowEmailOrUPNShortNames()
    {
        mAllowEmailOrUPNShortNames = false;

        // first look for system property: -Dcom.filenet.engine.security.UPNShortName=true|false
        String upnShortName = System.getProperty(UPN_SHORT_NAME);
        if (upnShortName != null)
        {
            mAllowEmailOrUPNShortNames = !"false".equalsIgnoreCase(upnShortName);
        }
        else
        {
            // determine mAllowEmailOrUPNShortNames as to whether all domains have it set true
            int countUPNShortNames = 0;
            for (int i = 0; i < mRealmInfoArr.length; i++)
            {
                ADRealmInfo realmInfo = mRealmInfoArr[i];
                if (realmInfo.getADAllowEmailOrUPNShortNames())
                {
                    countUPNShortNames++;
                }
            }

            if (countUPNShortNames == 0)
            {
                mAllowEmailOrUPNShortNames = false;
            }
            else if (countUPNShortNames == mRealmInfoArr.length)
            {
                mAllowEmailOrUPNShortNames = true;
            }
            else
            {
                logger.error("[ActiveDirectoryProvider] initialization - some realms have "
                + "AllowEmailOrUPNShortNames set true and some have it set false - forcing this false");
            }
        }
    }

    private PrincipalInfo getPrincipalByShortName(String principalShortName, String[] requestedProperties,
            boolean isGroup) throws NamingException
    {
        PrincipalInfo firstEntry = null;
        // Search from GC of all forests
        int forestLen = mForestArr.length;
        for (int i = 0; i < forestLen; i++)
        {
            List domainsInThisForest = mForestArr[i];
            ADRealmInfo forestInfo = (ADRealmInfo)domainsInThisForest.get(0);
            
            List<PrincipalInfo> piList = getPrincipalsByShortNameEx(forestInfo, principalShortName, requestedProperties, isGroup, true);
            if (piList != null && piList.size() > 0) {
            	PrincipalInfo pi = piList.get(0);            	
	            if (firstEntry != null)
	            {
	                // more than one found
	                if (logger.isErrorEnabled())
	                {
	                    String principal = isGroup ? "Group" : "User";
	                    String attrName = isGroup ? forestInfo.getGroupShortNameAttribute() : forestInfo
	                            .getUserShortNameAttribute();
	                    String criteria = "Attribute= " + attrName + ", Value= " + principalShortName;
	                    logger.error("", new EngineRuntimeException(ExceptionCode.SECURITY_TOO_MANY_MATCHES,
	                            new Object[] { principal, criteria }));
	                }
	                return firstEntry;
	            }
	            firstEntry = pi;
            }
        }
        return firstEntry;
    }

    private List getPrincipalsByShortName(String principalShortName, String[] requestedProperties,
            boolean isGroup) throws NamingException
    {
        List list = new ArrayList();

        // Search from GC of each forest
        int forestLen = mForestArr.length;
        for (int i = 0; i < forestLen; i++)
        {
            List domainsInThisForest = mForestArr[i];
            ADRealmInfo forestInfo = (ADRealmInfo)domainsInThisForest.get(0);
            
            List<PrincipalInfo> piList = getPrincipalsByShortNameEx(forestInfo, principalShortName, requestedProperties, isGroup, false);
            if (piList != null && piList.size() > 0) {
            	list.addAll(piList);
            }
        }
        return list;
    }
    
    private List<PrincipalInfo> getPrincipalsByShortNameEx(ADRealmInfo forestInfo, 
    		String principalShortName, String[] requestedProperties, boolean isGroup, boolean requireUnique)  throws NamingException {
    	
    	String[] searchAttributes = getSearchAttributes(forestInfo, requestedProperties, null, isGroup);
        // Get entries from GCs.
        List<Attributes> entryList = getEntriesByShortNameFromGC(forestInfo, principalShortName, searchAttributes, isGroup);      
        if (entryList == null || entryList.size() == 0) {
        	return null;
        }
        
        if (entryList.size() > 1) {
            if (logger.isDetailTraceEnabled())
            {
                String principal = isGroup ? "Group" : "User";
                String attrName = isGroup ? forestInfo.getGroupShortNameAttribute() : forestInfo
                        .getUserShortNameAttribute();
                String msg = MessageFormat
                        .format(
                                "Found more than one {0} short name matches: ({1},{2}) in forest ({3}) from GC",
                                (Object[]) new String[] { principal, attrName, principalShortName,
                                        forestInfo.getGCUrl() });
                logger.traceDetail(msg);
            }
        }

        List<PrincipalInfo> piList = new ArrayList<PrincipalInfo>(2);
        // Normally, there should be only one entryResult.
        int listLen = entryList.size();
        for (int i = 0; i < listLen; i++)
        {
            Attributes entry = entryList.get(i);
            String principalDN = (String)entry.get(ATTR_DISTINGUISHED_NAME).get();
            ADRealmInfo localRealmInfo = getRealmInfoFromPrincipalName(principalDN);

            // Get the real entry from local domain controller.
            PrincipalInfo principalInfo = getPrincipalByDNFromLocalDomain(entry, localRealmInfo,
                    principalDN, requestedProperties, isGroup);
            if (principalInfo != null)
            {
                if (logger.isDetailTraceEnabled())
                {
                    String msg = MessageFormat.format("Found: ({0}) from local domain: ({1})",
                            (Object[]) new String[] { principalDN, localRealmInfo.getUrl() });
                    logger.traceDetail(msg);
                }

                piList.add(principalInfo);
            }
            else
            {
                if (logger.isDetailTraceEnabled())
                {
                    String msg = MessageFormat.format(
                            "Principal: ({0}) is outside of configured realm: ({1}) principal size: ({2})",
                            principalDN, localRealmInfo.getUrl(), Integer.toString(piList.size()));
                    logger.traceDetail(msg);
                }
            }
            if (requireUnique && piList.size() >= 1)
            {
                break;
            }
        }
        return piList;
    }
    

    private PrincipalInfo getPrincipalByDN(ADRealmInfo realmInfo, String principalDN,
            String[] requestedProperties, boolean isGroup) throws NamingException
    {
        if (gPrintMemberCount)
        {
            if (gDNCount > 2000000000)
            {
                gDNCount = 1;
            }
            else
            {
                gDNCount++;
            }
            if (gDNCount % 100 == 0)
            {
                System.out.println(MessageFormat.format("DN {0}: {1}", new Object[] {
                        Integer.valueOf(gDNCount), principalDN }));
            }
        }

        String[] searchAttributes = getSearchAttributes(realmInfo, requestedProperties, null, isGroup);

        DirectoryContext context = null;
        PrincipalInfo principalInfo = null;
        Attributes entry = null;
        try
        {
            context = getContext(realmInfo.getHost(), realmInfo.getPort(), realmInfo.getPrincipal(), realmInfo
                    .getCredential(), realmInfo.isSSLEnabled(), ProviderUtil.getBinaryAttributesNames(realmInfo
                    .getUserUniqueIDAttribute(), realmInfo.getGroupUniqueIDAttribute(), DEFAULT_ATTR_OBJECT_SID));

            entry = getPrincipalByDNex(context, realmInfo, principalDN, searchAttributes, isGroup);
            if (entry == null)
            {
                return null;
            }

            // Check principal object type
            if (isGroup == false)
            {
                Attribute objClassAttr = entry.get(ATTR_OBJECT_CLASS);
                if (attributeContainsValue(objClassAttr, "computer"))
                {
                    // Presume a computer account is never used as a user.
                    return null;
                }
            }

            addGCmembership(realmInfo, entry, searchAttributes, isGroup);

            if (realmInfo.getADSearchCrossForestGroupMembership())
            {
                addForeignGroupMembership(realmInfo, entry, searchAttributes, isGroup);
            }

            if (isGroup)
            {
                if (isBuiltinGroup(entry) == false)
                {
                    principalInfo = convertToGroupInfo(context, realmInfo, requestedProperties, entry);
                }
            }
            else
            {
                processPrimaryGroupId(context, realmInfo, entry);

                principalInfo = convertToUserInfo(context, realmInfo, requestedProperties, entry);
            }
        }
        catch (LdapReferralException rex)
        {
            // No-op, since we found no entries to return from this DC.
        }
        finally
        {
            closeResources(null, context);
        }

        return principalInfo;
    }

    private Attributes getPrincipalByDNex(DirectoryContext context, ADRealmInfo realmInfo, String principalDN,
            String[] searchAttributes, boolean isGroup) throws NamingException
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
        if (normPrincipalDN.endsWith(normBaseDN) == false)
        {
            return null;
        }

        baseFilter = updateFilter(baseFilter, ATTR_DISTINGUISHED_NAME);
        Object[] searchArgs = { ProviderUtil.escapeForSearchEx(principalDN) };
        String filter = MessageFormat.format(baseFilter, searchArgs);

        SearchControls controls = ProviderUtil.createSearchControlsEx(searchAttributes);

        NamingEnumeration enumResults = null;
        Attributes entry = null;
        try
        {
            enumResults = execSearch(context, baseDN, filter, controls);

            if (enumResults.hasMore() == false)
            {
                return null;
            }
            SearchResult searchResult = (SearchResult)enumResults.next();
            entry = searchResult.getAttributes();

            if (entry == null)
            {
                return null;
            }
            logEntry(entry);
        }
        catch (LdapReferralException rex)
        {
            // No-op, since we found no entries to return from this DC.
        }
        finally
        {
            closeResources(enumResults, null);
        }

        return entry;
    }

    private List<Attributes> getEntriesByShortNameFromGC(ADRealmInfo forestInfo,
            String principalName, String[] oldSearchAttributes, boolean isGroup) throws NamingException
    {
        List<Attributes> entryList = new ArrayList<Attributes>(2);
        String baseDN = "";
        String baseFilter;
        if (isGroup)
        {
            baseFilter = forestInfo.getGroupSearchFilter();
        }
        else
        {
            baseFilter = forestInfo.getUserSearchFilter();
        }
        Object[] searchArgs = { ProviderUtil.escapeForSearchEx(principalName) };
        String filter = MessageFormat.format(baseFilter, searchArgs);

        // Adjust the search attributes to include ones appropriate for this method.
        String[] searchAttributes = new String[] { ATTR_DISTINGUISHED_NAME };
        int containMembership = containMembership(oldSearchAttributes);
        if (containMembership == CONTAIN_MEMBER)
        {
            searchAttributes = new String[] { ATTR_DISTINGUISHED_NAME, ATTR_MEMBER };
        }
        else if (containMembership == CONTAIN_MEMBER_OF)
        {
            searchAttributes = new String[] { ATTR_DISTINGUISHED_NAME, ATTR_MEMBER_OF };
        }
        else if (containMembership == CONTAIN_BOTH)
        {
            searchAttributes = new String[] { ATTR_DISTINGUISHED_NAME, ATTR_MEMBER,
                    ATTR_MEMBER_OF };
        }

        SearchControls controls = ProviderUtil.createSearchControlsEx(searchAttributes);

        DirectoryContext context = null;
        NamingEnumeration entries = null;
        try
        {
            context = getContext(forestInfo.getGCHost(), forestInfo.getGCPort(), forestInfo
                    .getGCPrincipal(), forestInfo.getGCCredential(), forestInfo.isSSLEnabled(),
                    ProviderUtil.getBinaryAttributesNames(forestInfo.getUserUniqueIDAttribute(),
                            forestInfo.getGroupUniqueIDAttribute(), DEFAULT_ATTR_OBJECT_SID));

            entries = execSearch(context, baseDN, filter, controls);
            while ((entries != null) && entries.hasMore())
            {
                SearchResult searchResult = (SearchResult)entries.next();
                Attributes entry = searchResult.getAttributes();
                
                String principalDN = (String)entry.get(ATTR_DISTINGUISHED_NAME).get();
                if (principalDN == null || principalDN.length() == 0) {
                	continue;
                }

                // entry from configured realm?
                ADRealmInfo entryRealmInfo = getRealmInfoFromPrincipalName(principalDN, false);
                if (entryRealmInfo == null) {
                    continue;
                }
                
                entryList.add(entry);
            }
        }
        catch (LdapReferralException rex)
        {
            // No-op, since we found no entries to return from this DC.
        }
        finally
        {
            closeResources(entries, context);
        }

        return entryList;
    }

    private PrincipalInfo getPrincipalByDNFromLocalDomain(Attributes oldEntry, ADRealmInfo realmInfo,
            String principalDN, String[] requestedProperties, boolean isGroup) throws NamingException
    {
        String[] searchAttributes = getSearchAttributes(realmInfo, requestedProperties, null, isGroup);

        DirectoryContext context = null;
        PrincipalInfo principalInfo = null;
        Attributes entry = null;
        try
        {
            context = getContext(realmInfo.getHost(), realmInfo.getPort(), realmInfo.getPrincipal(), realmInfo
                    .getCredential(), realmInfo.isSSLEnabled(), ProviderUtil.getBinaryAttributesNames(realmInfo
                    .getUserUniqueIDAttribute(), realmInfo.getGroupUniqueIDAttribute(), DEFAULT_ATTR_OBJECT_SID));

            entry = getPrincipalByDNex(context, realmInfo, principalDN, searchAttributes, isGroup);
            if (entry == null)
            {
                return null;
            }

            // Check principal object type
            if (isGroup == false)
            {
                Attribute objClassAttr = entry.get(ATTR_OBJECT_CLASS);
                if (attributeContainsValue(objClassAttr, "computer"))
                {
                    // A computer account is never used as a user.
                    return null;
                }
            }

            // add group membership from the oldEntry
            int containMembership = containMembership(searchAttributes);
            if (containMembership == CONTAIN_MEMBER)
            {
                ProviderUtil.copyAttribute(entry, oldEntry, ATTR_MEMBER);
            }
            else if (containMembership == CONTAIN_MEMBER_OF)
            {
                ProviderUtil.copyAttribute(entry, oldEntry, ATTR_MEMBER_OF);
            }
            else if (containMembership == CONTAIN_BOTH)
            {
                ProviderUtil.copyAttribute(entry, oldEntry, ATTR_MEMBER);
                ProviderUtil.copyAttribute(entry, oldEntry, ATTR_MEMBER_OF);
            }

            if (realmInfo.getADSearchCrossForestGroupMembership())
            {
                addForeignGroupMembership(realmInfo, entry, searchAttributes, isGroup);
            }

            if (isGroup)
            {
                if (isBuiltinGroup(entry) == false)
                {
                    principalInfo = convertToGroupInfo(context, realmInfo, requestedProperties, entry);
                }
            }
            else
            {
                processPrimaryGroupId(context, realmInfo, entry);
                principalInfo = convertToUserInfo(context, realmInfo, requestedProperties, entry);
            }
        }
        catch (LdapReferralException rex)
        {
            // No-op, since we found no entries to return from this DC.
        }
        finally
        {
            closeResources(null, context);
        }

        return principalInfo;
    }

    boolean attributeContainsValue(Attribute attr, String value) throws NamingException
    {
        NamingEnumeration values = attr.getAll();
        while (values.hasMore())
        {
            Object val = values.next();

            if (value.equalsIgnoreCase(val.toString()))
            {
                return true;
            }
        }
        return false;
    }

    private void addForeignGroupMembership(ADRealmInfo thisRealmInfo, Attributes childEntry, String[] oldSearchAttributes,
            boolean isGroup) throws NamingException
    {
        if (mForestMap.size() <= 1)
        {
            // only one forest is configured
            // no need to search for foreign group membership
            return;
        }
        int containMembership = containMembership(oldSearchAttributes);
        if ((containMembership == CONTAIN_NONE) || (containMembership == CONTAIN_MEMBER))
        {
            // no need to search for foreign domain member-of
            return;
        }

        String[] trustForests = thisRealmInfo.getIncomingTrustForests();
        for (int i = 0; (trustForests != null) && (i < trustForests.length); i++)
        {
            String trustForestDN = trustForests[i];
            List forestList = (List)mForestMap.get(trustForestDN);
            // using the 1st one as the forest info
            ADRealmInfo forestInfo = (ADRealmInfo)forestList.get(0);
            addForeignGroupMembershipFromOuterForest(forestInfo, thisRealmInfo, childEntry);
        }
    }

    private void addForeignGroupMembershipFromOuterForest(ADRealmInfo forestInfo,
            ADRealmInfo thisRealmInfo, Attributes childEntry) throws NamingException
    {
        byte[] childSidBin = ProviderUtil.getRequiredByteAttribute(childEntry, DEFAULT_ATTR_OBJECT_SID);
        String childSidStr = convertSidToSearchableSid(childSidBin);

        String baseDN = "";
        String baseFilter = "(&(objectClass=foreignSecurityPrincipal)({0}={1}))";
        Object[] searchArgs = { DEFAULT_ATTR_OBJECT_SID, childSidStr };
        String filter = MessageFormat.format(baseFilter, searchArgs);

        String[] searchAttributes = new String[] { ATTR_DISTINGUISHED_NAME };

        SearchControls controls = ProviderUtil.createSearchControlsEx(searchAttributes);

        DirectoryContext context = null;
        NamingEnumeration entries = null;
        try
        {
            context = getContext(forestInfo.getGCHost(), forestInfo.getGCPort(), forestInfo
                    .getGCPrincipal(), forestInfo.getGCCredential(), forestInfo.isSSLEnabled(),
                    ProviderUtil.getBinaryAttributesNames(forestInfo.getUserUniqueIDAttribute(),
                            forestInfo.getGroupUniqueIDAttribute(), DEFAULT_ATTR_OBJECT_SID));

            entries = execSearch(context, baseDN, filter, controls);
            while (entries.hasMore())
            {
                SearchResult searchResult = (SearchResult)entries.next();
                Attributes foreignEntry = searchResult.getAttributes();

                String foreignPrincipalDN = ProviderUtil.getRequiredAttribute(foreignEntry, ATTR_DISTINGUISHED_NAME);
                String foreignDomainDN = getRealmFromName(foreignPrincipalDN);

                if (thisRealmInfo.isIncomingTrustDomain(foreignDomainDN) == false)
                {
                    continue;
                }

                ADRealmInfo foreignDomainRealmInfo = getRealmInfoFromPrincipalName(foreignPrincipalDN);
                addForeignParentGroup(foreignDomainRealmInfo, childEntry, foreignPrincipalDN);
            }
        }
        catch (LdapReferralException rex)
        {
            // No-op
        }
        finally
        {
            closeResources(entries, context);
        }
    }

    private void addForeignParentGroup(ADRealmInfo foreignDomainRealmInfo, Attributes childEntry,
            String foreignPrincipalDN) throws NamingException
    {
        String baseDN = foreignDomainRealmInfo.getGroupBaseDN();
        String baseFilter = foreignDomainRealmInfo.getGroupSearchFilter();
        baseFilter = updateFilter(baseFilter, ATTR_MEMBER);
        Object[] searchArgs = { ProviderUtil.escapeForSearchEx(foreignPrincipalDN) };
        String filter = MessageFormat.format(baseFilter, searchArgs);

        String[] searchAttributes = new String[] { ATTR_DISTINGUISHED_NAME };

        SearchControls controls = ProviderUtil.createSearchControlsEx(searchAttributes);

        DirectoryContext context = null;
        NamingEnumeration entries = null;
        try
        {
            context = getContext(foreignDomainRealmInfo.getHost(), foreignDomainRealmInfo.getPort(),
                    foreignDomainRealmInfo.getPrincipal(), foreignDomainRealmInfo.getCredential(),
                    foreignDomainRealmInfo.isSSLEnabled(), ProviderUtil.getBinaryAttributesNames(
                            foreignDomainRealmInfo.getUserUniqueIDAttribute(), foreignDomainRealmInfo
                                    .getGroupUniqueIDAttribute(), DEFAULT_ATTR_OBJECT_SID));

            entries = execSearch(context, baseDN, filter, controls);
            while (entries.hasMore())
            {
                SearchResult searchResult = (SearchResult)entries.next();
                Attributes thisEntry = searchResult.getAttributes();

                ProviderUtil.copyAttribute(childEntry, thisEntry, ATTR_MEMBER_OF, ATTR_DISTINGUISHED_NAME);
            }
        }
        catch (LdapReferralException rex)
        {
            // No-op
        }
        finally
        {
            closeResources(entries, context);
        }
    }

    private int containMembership(String[] searchAttrs)
    {
        boolean containMember = false;
        boolean containMemberOf = false;
        for (int i = 0; i < searchAttrs.length; i++)
        {
            String attr = searchAttrs[i];
            if (ATTR_MEMBER.equals(attr))
            {
                containMember = true;
            }
            if (ATTR_MEMBER_OF.equals(attr))
            {
                containMemberOf = true;
            }
        }
        if (containMember && containMemberOf)
        {
            return CONTAIN_BOTH;
        }
        else if (containMember)
        {
            return CONTAIN_MEMBER;
        }
        else if (containMemberOf)
        {
            return CONTAIN_MEMBER_OF;
        }
        return CONTAIN_NONE;
    }

    private void addGCmembership(ADRealmInfo realmInfo, Attributes entry, String[] oldSearchAttributes,
            boolean isGroup) throws NamingException
    {
        if (isGroup == true && isBuiltinGroup(entry) == true)
        {
            // No need to search for "Builtin" group's member-of from GC.
            return;
        }

        int containMembership = containMembership(oldSearchAttributes);
        if (containMembership == CONTAIN_NONE)
        {
            return;
        }

        // Get membership from GC of THIS forest
        String baseDN = (String)entry.get(ATTR_DISTINGUISHED_NAME).get();

        String[] searchAttributes = null;
        if (containMembership == CONTAIN_MEMBER)
        {
            searchAttributes = new String[] { ATTR_MEMBER };
        }
        else if (containMembership == CONTAIN_MEMBER_OF)
        {
            searchAttributes = new String[] { ATTR_MEMBER_OF };
        }
        else if (containMembership == CONTAIN_BOTH)
        {
            searchAttributes = new String[] { ATTR_MEMBER, ATTR_MEMBER_OF };
        }

        Attributes attrs = getEntry(baseDN, realmInfo, baseDN, null, searchAttributes,
                SearchControls.OBJECT_SCOPE, true);
        if (containMembership == CONTAIN_MEMBER)
        {
            ProviderUtil.copyAttribute(entry, attrs, ATTR_MEMBER);
        }
        else if (containMembership == CONTAIN_MEMBER_OF)
        {
            ProviderUtil.copyAttribute(entry, attrs, ATTR_MEMBER_OF);
        }
        else if (containMembership == CONTAIN_BOTH)
        {
            ProviderUtil.copyAttribute(entry, attrs, ATTR_MEMBER);
            ProviderUtil.copyAttribute(entry, attrs, ATTR_MEMBER_OF);
        }
    }

    private PrincipalInfo getPrincipalByUPN(ADRealmInfo realmInfo, String principalUPN,
            String[] requestedProperties, boolean isGroup) throws NamingException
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

        // PrincipalName: user@example.com - get first part: user
        String shortName = getShortNameFromUPN(principalUPN);
        if (null == shortName)
        {
            return null;
        }

        Object[] searchArgs = { ProviderUtil.escapeForSearchEx(shortName) };
        String filter = MessageFormat.format(baseFilter, searchArgs);

        String[] searchAttributes = getSearchAttributes(realmInfo, requestedProperties, null, isGroup);

        SearchControls controls = ProviderUtil.createSearchControlsEx(searchAttributes);

        DirectoryContext context = null;
        NamingEnumeration entries = null;
        Attributes entry = null;
        PrincipalInfo principalInfo = null;
        try
        {
            context = getContext(realmInfo.getHost(), realmInfo.getPort(), realmInfo.getPrincipal(), realmInfo
                    .getCredential(), realmInfo.isSSLEnabled(), ProviderUtil.getBinaryAttributesNames(realmInfo
                    .getUserUniqueIDAttribute(), realmInfo.getGroupUniqueIDAttribute(), DEFAULT_ATTR_OBJECT_SID));

            entries = execSearch(context, baseDN, filter, controls);

            if (entries.hasMore())
            {
                SearchResult searchResult = (SearchResult)entries.next();
                entry = searchResult.getAttributes();
            }
            if (entry == null)
            {
                return null;
            }
            logEntry(entry);

            addGCmembership(realmInfo, entry, searchAttributes, isGroup);

            if (realmInfo.getADSearchCrossForestGroupMembership())
            {
                addForeignGroupMembership(realmInfo, entry, searchAttributes, isGroup);
            }

            if (isGroup)
            {
                if (isBuiltinGroup(entry) == false)
                {
                    principalInfo = convertToGroupInfo(context, realmInfo, requestedProperties, entry);
                }
            }
            else
            {
                processPrimaryGroupId(context, realmInfo, entry);
                principalInfo = convertToUserInfo(context, realmInfo, requestedProperties, entry);
            }

            if (entries.hasMore() && logger.isErrorEnabled())
            {
                String principal = isGroup ? "Group" : "User";
                String criteria = "filter= " + filter;
                logger.error("", new EngineRuntimeException(ExceptionCode.SECURITY_TOO_MANY_MATCHES,
                        new Object[] { principal, criteria }));
            }
        }
        catch (LdapReferralException rex)
        {
            // No-op, since we found no entries to return from this DC.
        }
        finally
        {
            closeResources(entries, context);
        }

        return principalInfo;
    }

    private PrincipalInfo getPrincipalBySid(byte[] sid, String[] requestedProperties, boolean isGroup)
            throws NamingException
    {
        PrincipalInfo pInfo = getPrincipalBySid_sid(sid, requestedProperties, isGroup);
        if (pInfo != null)
        {
            return pInfo;
        }

        if (allDefaultSid == false)
        {
            return null;
        }

        for (int i = 0; i < mRealmInfoArr.length; i++)
        {
            ADRealmInfo realmInfo = mRealmInfoArr[i];

            pInfo = getPrincipalBySid_sidHistory(realmInfo, sid, requestedProperties, isGroup);
            if (pInfo != null)
            {
                return pInfo;
            }
        }
        return null;
    }

    private PrincipalInfo getPrincipalBySid_sid(byte[] sid, String[] requestedProperties, boolean isGroup)
            throws NamingException
    {
        if (allDefaultSid)
        {
            ADRealmInfo realmInfo = getRealmInfoByPrincipalSid(sid, false);
            return getPrincipalInRealmBySid_sid(realmInfo, sid, requestedProperties, isGroup);
        }

        // Some realm uses a unique id attribute other than objectSid, so search every realm
        for (int i = 0; i < mRealmInfoArr.length; i++)
        {
            ADRealmInfo realmInfo = mRealmInfoArr[i];

            PrincipalInfo pi = getPrincipalInRealmBySid_sid(realmInfo, sid, requestedProperties, isGroup);
            if (pi != null)
            {
                return pi;
            }
        }
        return null;
    }

    private PrincipalInfo getPrincipalInRealmBySid_sid(ADRealmInfo realmInfo, byte[] sid,
            String[] requestedProperties, boolean isGroup) throws NamingException
    {
        if (realmInfo == null)
        {
            return null;
        }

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

        String attrname = isGroup ? realmInfo.getGroupUniqueIDAttribute() : realmInfo.getUserUniqueIDAttribute();
        if ("dn".equalsIgnoreCase(attrname))
        {
            attrname = ATTR_DISTINGUISHED_NAME;
        }

        baseFilter = updateFilter(baseFilter, attrname);

        String sidStr = getSearchableSid(realmInfo, isGroup, sid);
        Object[] searchArgs = { sidStr };
        String filter = MessageFormat.format(baseFilter, searchArgs);

        String[] searchAttributes = getSearchAttributes(realmInfo, requestedProperties, null, isGroup);

        SearchControls controls = ProviderUtil.createSearchControlsEx(searchAttributes);

        DirectoryContext context = null;
        NamingEnumeration enumResults = null;
        PrincipalInfo principalInfo = null;
        try
        {
            context = getContext(realmInfo.getHost(), realmInfo.getPort(), realmInfo.getPrincipal(), realmInfo
                    .getCredential(), realmInfo.isSSLEnabled(), ProviderUtil.getBinaryAttributesNames(realmInfo
                    .getUserUniqueIDAttribute(), realmInfo.getGroupUniqueIDAttribute(), DEFAULT_ATTR_OBJECT_SID));
            enumResults = execSearch(context, baseDN, filter, controls);
            
            Attributes entry = null;
            if (enumResults.hasMore())
            {
                SearchResult searchResult = (SearchResult)enumResults.next();
                entry = searchResult.getAttributes();
            }
            logEntry(entry);

            if (entry == null)
            {
                return null;
            }

            addGCmembership(realmInfo, entry, searchAttributes, isGroup);

            if (realmInfo.getADSearchCrossForestGroupMembership())
            {
                addForeignGroupMembership(realmInfo, entry, searchAttributes, isGroup);
            }

            if (isGroup)
            {
                if (isBuiltinGroup(entry) == false)
                {
                    principalInfo = convertToGroupInfo(context, realmInfo, requestedProperties, entry);
                }
            }
            else
            {
                processPrimaryGroupId(context, realmInfo, entry);
                principalInfo = convertToUserInfo(context, realmInfo, requestedProperties, entry);
            }

            if (enumResults.hasMore())
            {
                String principal = isGroup ? "Group" : "User";
                String criteria = "filter= " + filter;
                logger.error("", new EngineRuntimeException(ExceptionCode.SECURITY_TOO_MANY_MATCHES,
                        new Object[] { principal, criteria }));
            }
        }
        catch (LdapReferralException rex)
        {
            // No-op, since we found no entries to return from this DC.
        }
        finally
        {
            closeResources(enumResults, context);
        }

        return principalInfo;
    }

    private PrincipalInfo getPrincipalBySid_sidHistory(ADRealmInfo realmInfo, byte[] sid,
            String[] requestedProperties, boolean isGroup) throws NamingException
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

        baseFilter = updateFilter(baseFilter, ATTR_SID_HISTORY);
        String sidStr = convertSidToSearchableSid(sid);
        Object[] searchArgs = { sidStr };
        String filter = MessageFormat.format(baseFilter, searchArgs);

        String[] searchAttributes = getSearchAttributes(realmInfo, requestedProperties, null, isGroup);

        SearchControls controls = ProviderUtil.createSearchControlsEx(searchAttributes);

        DirectoryContext context = null;
        NamingEnumeration enumResults = null;
        PrincipalInfo principalInfo = null;
        try
        {
            context = getContext(realmInfo.getHost(), realmInfo.getPort(), realmInfo.getPrincipal(), realmInfo
                    .getCredential(), realmInfo.isSSLEnabled(), new String[] { DEFAULT_ATTR_OBJECT_SID,
                    ATTR_SID_HISTORY });

            enumResults = execSearch(context, baseDN, filter, controls);
            
            Attributes entry = null;
            if (enumResults.hasMore())
            {
                SearchResult searchResult = (SearchResult)enumResults.next();
                entry = searchResult.getAttributes();
            }
            if (entry == null)
            {
                return null;
            }
            logEntry(entry);

            addGCmembership(realmInfo, entry, searchAttributes, isGroup);

            if (realmInfo.getADSearchCrossForestGroupMembership())
            {
                addForeignGroupMembership(realmInfo, entry, searchAttributes, isGroup);
            }

            if (isGroup)
            {
                if (isBuiltinGroup(entry) == false)
                {
                    principalInfo = convertToGroupInfo(context, realmInfo, requestedProperties, entry);
                }
            }
            else
            {
                processPrimaryGroupId(context, realmInfo, entry);
                principalInfo = convertToUserInfo(context, realmInfo, requestedProperties, entry);
            }

            if (enumResults.hasMore() && logger.isErrorEnabled())
            {
                String principal = isGroup ? "Group" : "User";
                String criteria = "filter= " + filter;
                logger.error("", new EngineRuntimeException(ExceptionCode.SECURITY_TOO_MANY_MATCHES,
                        new Object[] { principal, criteria }));
            }
        }
        catch (LdapReferralException rex)
        {
            // No-op, since we found no entries to return from this DC.
        }
        finally
        {
            closeResources(enumResults, context);
        }

        return principalInfo;
    }

    private PrincipalInfoSet _searchPrincipals(String realmDN, PrincipalSearchAttribute searchProperty,
            PrincipalSearchSortType sort, String searchPattern, String[] requestedProperties, int pageSize,
            String continueFrom, boolean isGroup) throws NamingException
    {
        // ldap MaxPageSize = 1000
        int defaultLdapPageSize = 999;

        if (pageSize <= defaultLdapPageSize)
        {
            return searchPrincipals(realmDN, searchProperty, sort, searchPattern, requestedProperties,
                    pageSize, continueFrom, isGroup);
        }

        int count;
        int reminder;
        int ldapPageSize;
        ldapPageSize = defaultLdapPageSize;

        PrincipalInfoSet newPrins = new PrincipalInfoSet();
        List list = new ArrayList();
        count = pageSize / ldapPageSize;

        PrincipalInfoSet prins = null;
        boolean isDone = false;
        for (int i = 0; i < count; i++)
        {
            if (prins != null)
            {
                continueFrom = prins.getContinueFrom();
            }
            prins = searchPrincipals(realmDN, searchProperty, sort, searchPattern, requestedProperties,
                    ldapPageSize, continueFrom, isGroup);
            list.addAll(Arrays.asList(prins.getPrincipalInfos()));

            if (prins.getContinueFrom() == null)
            {
                isDone = true;
                break;
            }
        }

        reminder = pageSize % ldapPageSize;
        if ((reminder != 0) && !isDone)
        {
            prins = searchPrincipals(realmDN, searchProperty, sort, searchPattern, requestedProperties,
                    reminder, (prins == null) ? continueFrom : prins.getContinueFrom(), isGroup);
            list.addAll(Arrays.asList(prins.getPrincipalInfos()));
        }

        newPrins.setGroup(isGroup);
        newPrins.setContinueFrom(prins.getContinueFrom());
        newPrins
                .setPrincipalInfos((PrincipalInfo[])list.toArray(new PrincipalInfo[list.size()]));

        return newPrins;
    }

    private PrincipalInfoSet searchPrincipals(String realmDN, PrincipalSearchAttribute searchProperty,
            PrincipalSearchSortType sort, String searchPattern, String[] requestedProperties, int pageSize,
            String continueFrom, boolean isGroup) throws NamingException
    {
        // Remove spaces and convert to lower case
        realmDN = ProviderUtil.normalizeDN(realmDN).toLowerCase();
        ADRealmInfo realmInfo = getRealmInfoFromPrincipalName(realmDN);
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

        Object[] searchArgs = { escapeSearchPattern(searchPattern) };
        String filter = MessageFormat.format(baseFilter, searchArgs);
        String[] searchAttributes = getSearchAttributes(realmInfo, requestedProperties, searchAttribute,
                isGroup);

        SearchControls searchCtrls = new SearchControls();
        searchCtrls.setSearchScope(SearchControls.SUBTREE_SCOPE);
        searchCtrls.setReturningAttributes(searchAttributes);
        DirectoryContext context = null;
        NamingEnumeration entries = null;
        String finalFilter = null;
        try
        {
            context = getContext(realmInfo.getHost(), realmInfo.getPort(), realmInfo.getPrincipal(), realmInfo
                    .getCredential(), realmInfo.isSSLEnabled(), ProviderUtil.getBinaryAttributesNames(realmInfo
                    .getUserUniqueIDAttribute(), realmInfo.getGroupUniqueIDAttribute(), DEFAULT_ATTR_OBJECT_SID));

            try
            {
                boolean isAscendingSort = true;
                if (sort == PrincipalSearchSortType.DESCENDING)
                {
                    isAscendingSort = false;
                }
                
                Control sortCtrl = new SortControl(new SortKey[] { new SortKey(searchAttribute, isAscendingSort, null) }, true);
                Control[] serverCtrls = new Control[] { sortCtrl };
                
                context.setRequestControls(serverCtrls);
                
                int begDupPos = 1;
                String continueString = null;
                if (continueFrom != null)
                {
                    // extract DUPLICATES_LENGTH's first part
                    String dups = continueFrom.substring(0, DUPLICATES_LENGTH);
                    begDupPos = Integer.parseInt(dups);
                    continueString = continueFrom.substring(DUPLICATES_LENGTH);
                    continueString = ProviderUtil.escapeForSearchEx(continueString);
                }

                if (continueString == null)
                {
                    finalFilter = filter;
                }
                else
                {
                    if (isAscendingSort)
                    {
                        Object[] args = { filter, searchAttribute, continueString };
                        finalFilter = MessageFormat.format("(&{0}({1}>={2}))", args);
                    }
                    else
                    {
                        Object[] args = { filter, searchAttribute, continueString };
                        finalFilter = MessageFormat.format("(&{0}({1}<={2}))", args);
                    }
                }

                searchCtrls.setCountLimit(begDupPos - 1 + pageSize + 1);
            }
            catch (IOException ioex)
            {
                throw new RuntimeException(ioex);
            }

            entries = execSearch(context, baseDN, finalFilter, searchCtrls);

            return getPrincipalList(context, realmInfo, requestedProperties, entries, pageSize, continueFrom,
                    searchAttribute, isGroup);
        }
        finally
        {
            closeResources(entries, context);
        }
    }

    private static String escapeSearchPattern(String pattern)
    {
        if (pattern == null)
        {
            return null;
        }
        StringBuffer buf = new StringBuffer(pattern.length() + 8);
        for (int i = 0; i < pattern.length(); i++)
        {
            char c = pattern.charAt(i);
            if (c == '(')
            {
                buf.append("\\28");
            }
            else if (c == ')')
            {
                buf.append("\\29");
            }
            else if (c == '\u0000')
            {
                buf.append("\\00");
            }
            else
            {
                buf.append(c);
            }
        }
        return buf.toString();
    }

    private static byte[] getContinuationCookie(String continueFrom)
    {
        if (continueFrom == null)
        {
            return new byte[0];
        }
        
        List list = new ArrayList();
        
        int len = continueFrom.length();
        for (int i = 0; i < len; i += 2)
        {
            byte b = (byte)Integer.parseInt(continueFrom.substring(i, i + 2), 16);
            
            list.add(new Byte(b));
        }
        
        byte[] arr = new byte[list.size()];
        for (int i = 0; i < arr.length; i++)
        {
            Byte bo = (Byte)list.get(i);
            
            arr[i] = bo.byteValue();
        }
        
        return arr;
    }
    
    private static String getContinuationString(Control[] controls) throws NamingException
    {
        byte[] cookie = null;
        
        if (controls != null)
        {
            for (int i = 0; i < controls.length; i++)
            {
                if (controls[i] instanceof PagedResultsResponseControl)
                {
                    PagedResultsResponseControl prrc = (PagedResultsResponseControl) controls[i];
                    
                    cookie = prrc.getCookie();
                    
                    break;
                }
            }
        }
        
        if (cookie == null)
        {
            return null;
        }
        
        StringBuffer buf = new StringBuffer();
        
        for (int i = 0; i < cookie.length; i++)
        {
            int b = cookie[i] & 0xFF;
            
            if (b < 0x10)
            {
                buf.append('0');
            }

            buf.append(Integer.toHexString(b));
        }
        
        return buf.toString();
    }
    
    private void processPrimaryGroupId(DirectoryContext context, ADRealmInfo realmInfo, Attributes attrs)
            throws NamingException
    {
        String primaryGroupIdString = ProviderUtil.getRequiredAttribute(attrs, ATTR_PRIMARY_GROUP_ID);
        int primaryGroupId = Integer.parseInt(primaryGroupIdString);

        byte[] userSid = ProviderUtil.getRequiredByteAttribute(attrs, DEFAULT_ATTR_OBJECT_SID);
        byte[] primaryGroupSidBinary = getPrimaryGroupSid(userSid, primaryGroupId);
        String primaryGroupSid = convertSidToSearchableSid(primaryGroupSidBinary);

        String baseFiltr = updateFilter(realmInfo.getGroupSearchFilter(), DEFAULT_ATTR_OBJECT_SID);
        Object[] searchArgs = { primaryGroupSid };
        String filter = MessageFormat.format(baseFiltr, searchArgs);
        
        String[] searchAttributes = new String[] { ATTR_DISTINGUISHED_NAME };
        
        SearchControls controls = ProviderUtil.createSearchControlsEx(searchAttributes);

        NamingEnumeration enumResults = null;
        try
        {
            enumResults = execSearch(context, realmInfo.getRealmName(), filter, controls);

            String primaryGroupDN = null;
            if (enumResults.hasMore())
            {
                SearchResult entry = (SearchResult)enumResults.next();
                Attributes resultAttrs = entry.getAttributes();
                primaryGroupDN = ProviderUtil.getRequiredAttribute(resultAttrs, ATTR_DISTINGUISHED_NAME);
            }

            // add primary groupID dn to memberOf
            Attribute memberOfAttr = attrs.get(ATTR_MEMBER_OF);
            if (memberOfAttr == null)
            {
                attrs.put(ATTR_MEMBER_OF, primaryGroupDN);
            }
            else if (memberOfAttr.contains(primaryGroupDN) == false)
            {
                memberOfAttr.add(primaryGroupDN);
            }
            // remove primaryGroupID attribute
            attrs.remove(ATTR_PRIMARY_GROUP_ID);
        }
        catch (LdapReferralException rex)
        {
            if ( throwLdapReferral )
            {
                throw rex;
            }
        }
        finally
        {
            closeResources(enumResults, null);
        }
    }

    private PrincipalInfoSet getPrincipalList(DirectoryContext context, ADRealmInfo realmInfo,
            String[] requestedProperties, NamingEnumeration entries, int pageSize, String continueFrom,
            String searchAttribute, boolean isGroup) throws NamingException
    {
        int begDupPos = 1;
        String begDupStr = null;
        if (continueFrom != null)
        {
            // extract DUPLICATES_LENGTH's first part
            String dups = continueFrom.substring(0, DUPLICATES_LENGTH);
            begDupPos = Integer.parseInt(dups);
            begDupStr = continueFrom.substring(DUPLICATES_LENGTH);
        }

        String prevDupStr = null;
        String thisDupStr = null;
        int thisDupNum = 1;
        String newContinueFrom = null;

        List list = new ArrayList();
        int i = 0;
        int entryCount = begDupPos - 1 + pageSize + 1;
        try
        {
            for (i = 1; (i <= entryCount) && (entries.hasMore()); i++)
            {
                SearchResult entryResult = (SearchResult)entries.next();
                if (i >= begDupPos)
                {
                    Attributes entry = entryResult.getAttributes();
                    
                    if (entry != null)
                    {
                        thisDupStr = ProviderUtil.getRequiredAttribute(entry, searchAttribute);

                        if (i == begDupPos)
                        {
                            thisDupNum = begDupPos;
                        }
                        else if (thisDupStr.equalsIgnoreCase(prevDupStr))
                        {
                            thisDupNum++;
                        }
                        else
                        {
                            thisDupNum = 1;
                        }
                        prevDupStr = thisDupStr;
                        if (i == entryCount)
                        {
                            // the last entry, thisDupStr should be continueFrom.
                            String newDupNum = getNumberString(thisDupNum);
                            newContinueFrom = newDupNum + thisDupStr;
                        }
                        else
                        {
                            PrincipalInfo pi = null;
                            if (isGroup)
                            {
                                if (isBuiltinGroup(entry) == false)
                                {
                                    pi = convertToGroupInfo(context, realmInfo, requestedProperties, entry);
                                }
                            }
                            else
                            {
                                processPrimaryGroupId(context, realmInfo, entry);
                                pi = convertToUserInfo(context, realmInfo, requestedProperties, entry);
                            }
                            if (pi != null)
                            {
                                list.add(pi);
                            }
                        }
                    }
                }
            }
        }
        catch (SizeLimitExceededException ex)
        {
            // limit was breached. In this case, return what was collected so far.
            logger.error("Exceeded Active Directory server-side limit " + i, ex);
        }
        catch (LdapReferralException rex)
        {
            // No-op
        }

        if (logger.isModerateTraceEnabled())
        {
            logger.traceModerate("ContinueFrom: " + newContinueFrom);
        }
        String printContString = System.getProperty("com.fentanix.engine.security.PrintContinuationString");
        if (printContString != null && printContString.equalsIgnoreCase("true"))
        {
            System.out.println("ContinueFrom: " + newContinueFrom);
        }

        PrincipalInfoSet piSet = new PrincipalInfoSet();
        piSet.setGroup(isGroup);
        piSet.setContinueFrom(newContinueFrom);
        piSet
                .setPrincipalInfos((PrincipalInfo[])list.toArray(new PrincipalInfo[list.size()]));

        return piSet;
    }

    private static String getNumberString(int num)
    {
        String s = String.valueOf(num);
        int zeroCount = DUPLICATES_LENGTH - s.length();
        
        StringBuffer buf = new StringBuffer(64);
        for (int i = 0; i < zeroCount; i++)
        {
            buf.append('0');
        }
        buf.append(s);

        return buf.toString();
    }

    private UserInfo convertToUserInfo(DirectoryContext context, ADRealmInfo realmInfo, 
            String[] requestedProperties, Attributes userEntry) throws NamingException
    {
        ADUserInfo userInfo = new ADUserInfo();

        String propName = null;
        String attrValue = null;
        
        userInfo.setId(getIdAttribute(realmInfo, userEntry, false));
        userInfo.setSidHistory(getSidHistory(realmInfo, userEntry));

        propName = "ShortName";
        userInfo.setShortName(getAttribute(realmInfo, userEntry, propName, false));

        propName = "DisplayName";
        userInfo.setDisplayName(getAttribute(realmInfo, userEntry, propName, false));

        propName = "DistinguishedName";
        String userDN = getAttribute(realmInfo, userEntry, propName, false);
        userInfo.setDistinguishedName(userDN);

        propName = "Email";
        userInfo.setEmailAddress(getAttribute(realmInfo, userEntry, propName, false));

        if (mAllowEmailOrUPNShortNames == true || realmInfo.getADReturnNameAsDN() == true)
        {
            String dn = ProviderUtil.getRequiredAttribute(userEntry, ATTR_DISTINGUISHED_NAME);
            userInfo.setName(dn);
        }
        else
        {
            // Set user name with UPN style form instead of DN form
            propName = "ShortName";
            attrValue = getAttribute(realmInfo, userEntry, propName, false);
            if (attrValue != null)
            {
                String realmDNSname = ProviderUtil.getDNSnameFromDN(realmInfo.getRealmName());
                userInfo.setName(attrValue + '@' + realmDNSname);
            }
        }

        if (needProperty(requestedProperties, "MemberOfGroups"))
        {            
            List<String> attrValues = getParentDNs(context, realmInfo, userEntry, userDN, false);
            userInfo.setMemberOfGroupList(attrValues);
        }

        return userInfo;
    }

    private GroupInfo convertToGroupInfo(DirectoryContext context, ADRealmInfo realmInfo,
            String[] requestedProperties, Attributes groupEntry) throws NamingException
    {
        boolean needParentGroups = needProperty(requestedProperties, "MemberOfGroups");
        boolean needMemberUsers = needProperty(requestedProperties, "Users");
        boolean needMemberGroups = needProperty(requestedProperties, "Groups");      

        boolean isTimerTraceEnabled = logger.isTimerTraceEnabled();
        ADGroupInfo groupInfo = new ADGroupInfo();
        groupInfo.setIsList(true);

        String propName = null;
        String attrValue = null;

        propName = "DistinguishedName";
        String groupDN = getAttribute(realmInfo, groupEntry, propName, true);
        groupInfo.setDistinguishedName(groupDN);

        // Member values are fetched in ranges so large groups are handled
        List members = null;
        if (needMemberUsers || needMemberGroups)
        {
            int memberCount = 0;

            long sTime = 0;
            long eTime = 0;
            if (isTimerTraceEnabled && gPrintMemberCount)
            {
                sTime = ProviderUtil.nanoTime();
            }
            
            LinkedHashSet list = null;
            try
            {
                list = getLargeAttrValues(context, realmInfo, groupEntry, groupDN, ATTR_MEMBER);
            }
            finally
            {
                if (isTimerTraceEnabled && gPrintMemberCount)
                {
                    eTime = ProviderUtil.nanoTime();
            
                    int numMembers = list == null ? 0 : list.size();
                    ProviderUtil.logTime(sTime, eTime, logger, "fetch a number of members", String.valueOf(numMembers));

                    sTime = ProviderUtil.nanoTime();
                }
            }
            
            // Skip deleted members and resolve foreign security principals
            if (list != null && list.size() > 0)
            {
                members = new LinkedList();
                Iterator it = list.iterator();
                while (it.hasNext())
                {
                    if (gPrintMemberCount && (memberCount % 100 == 0))
                    {
                        System.out.println(MessageFormat.format("Member count: {0}", new Object[] {
                                Integer.valueOf(memberCount) }));
                    }

                    String memberDN = (String)(it.next());
                    if (memberDN != null)
                    {
                        String lcMemberDN = memberDN.toLowerCase();
                        int pos = lcMemberDN.indexOf("del:");
                        if (pos < 0)
                        {
                            ADRealmInfo memRealmInfo = getRealmInfoFromPrincipalName(memberDN,false);
                            if (memRealmInfo == null)
                            {
                                // The member realm has not been configured in FEM.
                                String memberRealmDN = getRealmFromName(memberDN);
                                String memberRealmDNS = ProviderUtil.getDNSnameFromDN(memberRealmDN);
                                if (realmInfo.isRestrictMembershipToConfiguredRealms() == false)
                                {
                                    String msg = MessageFormat.format("{0} (when resolving member [{1}] from group [{2}])", 
                                            (Object[]) new String[] {memberRealmDNS, memberDN, groupDN});
                                    throw new EngineRuntimeException(
                                            ExceptionCode.E_OBJECT_NOT_FOUND, null, ExceptionContext.SECURITY_REALM_NOT_FOUND, new Object[] {msg});
                                }
                                else
                                {
                                    if (logger.isDetailTraceEnabled())
                                    {
                                        String msg = MessageFormat.format("Domain ({0}) is not configured in FEM, when resolving member ({1}) from group ({2})", 
                                                (Object[]) new String[] {memberRealmDNS, memberDN, groupDN});
                                        logger.traceDetail(msg);
                                    }
                                }
                            }
                            else if (isForeignSecurityPrincipal(memberDN) == true)
                            {
                                if (realmInfo.getADSearchCrossForestGroupMembership())
                                {
                                    String foreignPrincipalDN = getForeignSecurityPrincipal(realmInfo,
                                            memberDN, groupDN);
                                    if (foreignPrincipalDN != null)
                                    {
                                        members.add(foreignPrincipalDN);
                                    }
                                }
                            }
                            else
                            {
                                members.add(memberDN);
                            }
                        }
                    }
                    memberCount++;
                }
            }
            if (isTimerTraceEnabled && gPrintMemberCount)
            {
                eTime = ProviderUtil.nanoTime();
    
                ProviderUtil.logTime(sTime, eTime, logger, "process a number of members", String.valueOf(memberCount));
            }
        }

        groupInfo.setId(getIdAttribute(realmInfo, groupEntry, true)); 
        groupInfo.setSidHistory(getSidHistory(realmInfo, groupEntry));

        propName = "ShortName";
        groupInfo.setShortName(getAttribute(realmInfo, groupEntry, propName, true));

        propName = "DisplayName";
        groupInfo.setDisplayName(getAttribute(realmInfo, groupEntry, propName, true));

        if (mAllowEmailOrUPNShortNames == true || realmInfo.getADReturnNameAsDN() == true)
        {
            String dn = ProviderUtil.getRequiredAttribute(groupEntry, ATTR_DISTINGUISHED_NAME);
            groupInfo.setName(dn);
        }
        else
        {
            propName = "ShortName";
            attrValue = getAttribute(realmInfo, groupEntry, propName, true);
            if (attrValue != null)
            {
                String realmDNSname = ProviderUtil.getDNSnameFromDN(realmInfo.getRealmName());
                groupInfo.setName(attrValue + '@' + realmDNSname);
            }
        }

        if (needParentGroups)
        {
            List parentGroupDNs = getParentDNs(context, realmInfo, groupEntry, groupDN, true);
            groupInfo.setMemberOfGroupList(parentGroupDNs);
        }

        if (needMemberUsers || needMemberGroups)
        {
            List memberList = ((members == null) || members.isEmpty()) ? null : members;
            groupInfo.setMemberList(memberList);
        }

        return groupInfo;
    }
    
    private List<String> getParentDNs(DirectoryContext context, ADRealmInfo realmInfo, Attributes entry, String principalDN, boolean isGroup) throws NamingException
    {    	
        List<String> parentDNList = new LinkedList<String>();
       
        // get all member-of values
        LinkedHashSet list = getLargeAttrValues(context, realmInfo, entry, principalDN, ATTR_MEMBER_OF);        
        
        Iterator it = list.iterator();
        while (it.hasNext())
        {
            String parentDN = (String)(it.next());
            if (parentDN == null)
            {
                continue;
            }

            // parent group from configured realm?
            ADRealmInfo parentRealmInfo = getRealmInfoFromPrincipalName(parentDN, false);
            if (parentRealmInfo == null)
            {
                String parentRealmDN = getRealmFromName(parentDN);
                String parentRealmDNS = ProviderUtil.getDNSnameFromDN(parentRealmDN);
                if (realmInfo.isRestrictMembershipToConfiguredRealms() == false)
                {
                    String principal = isGroup ? "group" : "user";
                    String msg = MessageFormat.format("{0} (when resolving parent group [{1}] from {2} [{3}])",
                            (Object[]) new String[] { parentRealmDNS, parentDN, principal, principalDN });
                    throw new EngineRuntimeException(ExceptionCode.E_OBJECT_NOT_FOUND, null,
                            ExceptionContext.SECURITY_REALM_NOT_FOUND, new Object[] { msg });
                }
                else if (logger.isDetailTraceEnabled())
                {
                    String principal = isGroup ? "group" : "user";
                    String msg = MessageFormat
                            .format(
                                    "Domain ({0}) is not configured in FEM, when resolving parent group ({1}) from {2} ({3})",
                                    (Object[]) new String[] { parentRealmDNS, parentDN, principal, principalDN });
                    logger.traceDetail(msg);
                }
                continue;
            }

            parentDNList.add(parentDN);
        }
       
        return parentDNList;
    }

    private static boolean isForeignSecurityPrincipal(String memberDN)
    {
        int startPos = memberDN.indexOf('=', memberDN.indexOf(',') + 1) + 1;
        int endPos = memberDN.indexOf(',', startPos + 1);
        String secondComponent = memberDN.substring(startPos, endPos);

        return "ForeignSecurityPrincipals".equalsIgnoreCase(secondComponent);
    }

    private LinkedHashSet getLargeAttrValues(DirectoryContext context, ADRealmInfo realmInfo, Attributes entry, String entryDN, String attrName) throws NamingException
    {
        LinkedHashSet list = new LinkedHashSet();

        Attribute attr = entry.get(attrName);
        if (attr != null && attr.size() > 0)
        {
            NamingEnumeration vals = attr.getAll();
            while (vals.hasMore())
            {
                Object val = vals.next();
                
                if (val != null)
                {
                    list.add(val);
                }
            }
        }
        
        int start = 0;
        int end = 999;
        
        String range = composeRange(attrName, Integer.toString(start), Integer.toString(end));
        int count = addLargeValues(list, context, realmInfo, entryDN, range);

        while (count >= 1000)
        {
            start += 1000;
            end += 1000;

            range = composeRange(attrName, Integer.toString(start), Integer.toString(end));
            count = addLargeValues(list, context, realmInfo, entryDN, range);
            if (count == 0)
            {
                range = composeRange(attrName, Integer.toString(start), "*");
                count = addLargeValues(list, context, realmInfo, entryDN, range);
                break;
            }
        }

        return list;
    }
    
    private static String composeRange(String attrName, String start, String end)
    {
        return MessageFormat.format("{0};range={1}-{2}", new Object[] {attrName, start, end});
    }
    
    private int addLargeValues(LinkedHashSet list, DirectoryContext context, ADRealmInfo realmInfo, String entryDN, String range) throws NamingException
    {
        int count = 0;
        
        String[] searchAttributes = new String[] {range};
            
        try
        {
            Attributes entry = execGetAttributes(context, entryDN, searchAttributes);                
            Attribute attr = entry.get(range);
            if (attr != null && attr.size() > 0)
            {
                NamingEnumeration vals = attr.getAll();
                while (vals.hasMore())
                {
                    Object val = vals.next();

                    if (val != null)
                    {
                        list.add(val);
                    }
                    count++;
                }
            }
        }
        catch (LdapReferralException rex)
        {
            // No-op
        }

        return count;
    }
        
    private static boolean needProperty(String[] requestedProperties, String proptyName)
    {
        int len = requestedProperties.length;
        for (int i = 0; i < len; i++)
        {
            if (proptyName.equalsIgnoreCase(requestedProperties[i]))
            {
                return true;
            }
        }
        return false;
    }

    private String getForeignSecurityPrincipal(ADRealmInfo realmInfo, String memberDN, String groupDN)
            throws NamingException
    {
        DirectoryContext context = null;
        byte[] foreignSidBin = null;
        String foreignSidStr = null;
        try
        {
            context = getContext(realmInfo.getHost(), realmInfo.getPort(), realmInfo.getPrincipal(), realmInfo
                    .getCredential(), realmInfo.isSSLEnabled(), new String[] { DEFAULT_ATTR_OBJECT_SID });

            Attributes attrs = execGetAttributes(context, memberDN, new String[] { DEFAULT_ATTR_OBJECT_SID });
            
            foreignSidBin = ProviderUtil.getRequiredByteAttribute(attrs, DEFAULT_ATTR_OBJECT_SID);
            foreignSidStr = convertSidToSearchableSid(foreignSidBin);
        }
        finally
        {
            closeResources(null, context);
            context = null;
        }

        ADRealmInfo foreignRealmInfo = getRealmInfoByPrincipalSid(foreignSidBin, false);
        if (foreignRealmInfo == null)
        {
            if (realmInfo.isRestrictMembershipToConfiguredRealms() == false)
            {
                String msg = MessageFormat.format("for foreign member ({0}) from group ({1})", 
                        (Object[]) new String[] {memberDN, groupDN});
                throw new EngineRuntimeException(ExceptionCode.E_OBJECT_NOT_FOUND, null,
                        ExceptionContext.SECURITY_REALM_NOT_FOUND, new Object[] {msg});
            }
            else
            {
                if (logger.isDetailTraceEnabled())
                {
                    String msg = MessageFormat.format("Foreign domain is not configured in FEM, when resolving member ({0}) from group ({1})", 
                            (Object[]) new String[] {memberDN, groupDN});
                    logger.traceDetail(msg);
                }
                return null;
            }
        }
        if (!realmInfo.isOutgoingTrustDomain(foreignRealmInfo.getRealmName()))
        {
            return null;
        }

        String searchFilter = "(objectSid=" + foreignSidStr + ")";
        String[] searchAttributes = new String[] { ATTR_DISTINGUISHED_NAME };

        Attributes foreignEntry = getEntry(foreignSidStr, foreignRealmInfo, foreignRealmInfo
                .getRealmName(), searchFilter, searchAttributes, SearchControls.SUBTREE_SCOPE);

        if (foreignEntry == null)
        {
            return null;
        }

        return ProviderUtil.getAttribute(foreignEntry, ATTR_DISTINGUISHED_NAME);
    }

    private String[] getSearchAttributes(RealmInfo realmInfo, String[] requestedProperties,
            String addOnAttribute, boolean isGroup)
    {
        Set set = new HashSet();

        for (int i = 0; i < requestedProperties.length; i++)
        {
            String propName = requestedProperties[i];
            String attrName = getAttributeName(realmInfo, propName, isGroup);
            if (attrName != null)
            {
                set.add(attrName);
            }
        }

        if (addOnAttribute != null)
        {
            set.add(addOnAttribute);
        }

        String idAttr = isGroup ? realmInfo.getGroupUniqueIDAttribute() : realmInfo.getUserUniqueIDAttribute();
        set.add(idAttr);

        // add additional attributes
        set.add(DEFAULT_ATTR_OBJECT_SID);
        set.add(ATTR_SID_HISTORY);
        set.add(ATTR_DISTINGUISHED_NAME);
        set.add(ATTR_OBJECT_CLASS);
        if (isGroup == false)
        {
            set.add(ATTR_PRIMARY_GROUP_ID);
        }
        if (isGroup == true)
        {
            set.add(ATTR_GROUP_TYPE);
        }

        String[] attributes = new String[set.size()];
        return (String[])set.toArray(attributes);
    }

    private Attributes getEntry(String searchAttr, ADRealmInfo realmInfo, String baseDN,
            String searchFilter, String[] searchAttributes, int searchScope) throws NamingException
    {
        return getEntry(searchAttr, realmInfo, baseDN, searchFilter, searchAttributes, searchScope,
                false);
    }

    private Attributes getEntry(String searchAttr, ADRealmInfo realmInfo, String baseDN,
            String searchFilter, String[] searchAttributes, int searchScope, boolean isGC)
            throws NamingException
    {
        DirectoryContext context = null;
        NamingEnumeration entries = null;
        Attributes attrs = null;
        String host = null;
        String port = null;
        try
        {
            if (isGC)
            {
                host = realmInfo.getGCHost();
                port = realmInfo.getGCPort();
            }
            else
            {
                host = realmInfo.getHost();
                port = realmInfo.getPort();
            }
            context = getContext(host, port, realmInfo.getPrincipal(), 
                			realmInfo.getCredential(), realmInfo.isSSLEnabled(),
                			ProviderUtil.getBinaryAttributesNames(realmInfo.getUserUniqueIDAttribute(), 
		                			realmInfo.getGroupUniqueIDAttribute(), DEFAULT_ATTR_OBJECT_SID));
            
            if (searchScope == SearchControls.OBJECT_SCOPE)
            {
                attrs = execGetAttributes(context, baseDN, searchAttributes);
            }
            else if (searchScope == SearchControls.SUBTREE_SCOPE)
            {
                SearchControls controls = new SearchControls();
                controls.setSearchScope(searchScope);
                controls.setReturningAttributes(searchAttributes);
                entries = execSearch(context, baseDN, searchFilter, controls);

                if (entries.hasMore())
                {
                    SearchResult entry = (SearchResult)entries.next();
                    attrs = entry.getAttributes();
                    if (entries.hasMore() && logger.isErrorEnabled())
                    {
                        // more than one found
                        String principal = "principal= " + baseDN;
                        String criteria = "filter= " + searchFilter;
                        logger.error("", new EngineRuntimeException(
                                ExceptionCode.SECURITY_TOO_MANY_MATCHES, new Object[] { principal,
                                        criteria }));
                    }
                }
            }
        }
        catch (LdapReferralException rex)
        {
            // No-op, since we found no entry from this DC
        }
        finally
        {
            closeResources(entries, context);
        }

        return attrs;
    }

    private String getAttribute(RealmInfo realmInfo, Attributes entry, String propName,
            boolean isGroup) throws NamingException
    {
        String attrName = getAttributeName(realmInfo, propName, isGroup);
        String attrValue = ProviderUtil.getAttribute(entry, attrName);
        return attrValue;
    }
    
    // The id attribute could be a binary or string based attribute
    private byte[] getIdAttribute(RealmInfo realmInfo, Attributes entry, boolean isGroup) throws NamingException
    {
    	String propName = "Id";
    	String sidAttrName = getAttributeName(realmInfo, propName, isGroup);
    	byte[] sid;
    	
    	boolean isSidAttrBinary = ProviderUtil.isSidAttributeBinary(sidAttrName, isGroup, DEFAULT_ATTR_OBJECT_SID);
    	if (isSidAttrBinary == true)
	    {
	        byte[] idByteArr = ProviderUtil.getRequiredByteAttribute(entry, sidAttrName);
	        if (DEFAULT_ATTR_OBJECT_SID.equalsIgnoreCase(sidAttrName))
	        {
	        	sid = idByteArr;
	        } 
	        else
	        {
	        	sid = ProviderUtil.bytesToSidFormat(idByteArr);
	        }
	    }
	    else
	    {
	    	if ("dn".equalsIgnoreCase(sidAttrName))
	    	{
	    		sidAttrName = ATTR_DISTINGUISHED_NAME;   		
	    	}
	        String idStr = ProviderUtil.getRequiredAttribute(entry, sidAttrName);
	        sid = ProviderUtil.stringToSidFormat(idStr);
	    }
    	return sid;
    }
    
    private String[] getMultiValueAttribute(RealmInfo realmInfo, Attributes entry, String propName, boolean isGroup) throws NamingException
    {
        List attrValues = new ArrayList();
        String attrName = getAttributeName(realmInfo, propName, isGroup);
        Attribute oldAttr = entry.get(attrName);
        if (oldAttr != null)
        {
            NamingEnumeration oldValueList = oldAttr.getAll();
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
    
    private List<byte[]> getSidHistory(RealmInfo realmInfo, Attributes entry) throws NamingException
    {
        List<byte[]> sidHistory = new LinkedList<byte[]>();
        if (allDefaultSid == false) 
        {
        	return sidHistory;
        }
        
        String attrName = ATTR_SID_HISTORY;
        
        Attribute oldAttr = entry.get(attrName);
        if (oldAttr != null) 
        {
            NamingEnumeration list = oldAttr.getAll();
            
            while (list.hasMore())
            {
                Object oldValue = list.next();
                if (oldValue != null)
                {
                	sidHistory.add((byte[])oldValue);
                }
            }
        }
        
        return sidHistory;
    }

    private String getAttributeName(RealmInfo realmInfo, String propName, boolean isGroup)
    {
        String attrName = null;
        if ("Id".equals(propName))
        {
            attrName = ProviderUtil.getSidAttribute(realmInfo, isGroup);
        }
        else if ("ShortName".equals(propName) || "Name".equals(propName))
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
            {
                attrName = (String)mGroupPropertyToAttributeMap.get(propName);
            }
            else
            {
                attrName = (String)mUserPropertyToAttributeMap.get(propName);
            }
        }
        
        return attrName;
    }

    protected DirectoryContext getContext(String host, String port, String principal, 
    		String credential, boolean isSSLEnabled, String[] binaryAttrs) throws NamingException
    {
        return getContext(host, port, principal, credential, isSSLEnabled, binaryAttrs, -1);
    }

    /**
     * @param timeout -  A negative time value for timeout means the platform default. A zero value means specifies no
     * timeout. A positive means to specify number of milliseconds to wait for a connection to be established. This
     * applies only to non-SSL connections.
     */
    private DirectoryContext getContext(String host, String port, String principal,
            String credential, boolean isSSLEnabled, String[] binaryAttrs, int timeout) 
        throws NamingException
    {
        Hashtable env = new Hashtable();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.SECURITY_AUTHENTICATION, "simple");
        env.put(Context.SECURITY_PRINCIPAL, principal);
        env.put(Context.SECURITY_CREDENTIALS, credential);
        env.put("java.naming.ldap.version", "3");
        if (isSSLEnabled)
        {
            env.put(Context.SECURITY_PROTOCOL, "ssl");
        }

        // Referrals are thrown as LdapReferralException so that callers can handle partial results.
        env.put(Context.REFERRAL, "throw");        
        
        // add the 'objectSid' and 'sidHistory' attributes to return binary format
        if (binaryAttrs == null)
        {
            env.put("java.naming.ldap.attributes.binary", ATTR_SID_NEW_AND_OLD);
        }
        else
        {
            String binaryStr = ProviderUtil.getSpaceSeperatedBinaryAttributes(binaryAttrs);
            if (binaryStr == null)
            {
                env.put("java.naming.ldap.attributes.binary", ATTR_SID_NEW_AND_OLD);
            }
            else
            {
                if (binaryStr.toUpperCase().contains(DEFAULT_ATTR_OBJECT_SID.toUpperCase()) == false)
                {
                    binaryStr += ' ' + DEFAULT_ATTR_OBJECT_SID;
                }
                if (binaryStr.toUpperCase().contains(ATTR_SID_HISTORY.toUpperCase()) == false)
                {
                    binaryStr += ' ' + ATTR_SID_HISTORY;
                }
                env.put("java.naming.ldap.attributes.binary", binaryStr);
            }
        }
        
        boolean inPingMode = (timeout >= 0);

        if (timeout >= 0)
        {
            if (!isSSLEnabled)
            {
                env.put("com.sun.jndi.ldap.connect.timeout", String.valueOf(timeout));
            }
        }
        else
        {
            env.put("com.sun.jndi.ldap.connect.pool", "true");
        }

        DirectoryContext ctx = null;
        try
        {
            ctx = mLdapHelper.getContext(env, host, port, principal, credential, isSSLEnabled, inPingMode);                    
        }
        catch (AuthenticationException e)
        {
            throw new EngineRuntimeException(e, ExceptionCode.SECURITY_LDAP_AUTHENTICATION_FAILED, new Object[] {"getContext", principal, ProviderUtil.getRootCause(e)});
        }

        return ctx;
    }

    private static boolean isUniqueIdObjectSid(String uniqueIdAttribute)
    {
        if (DEFAULT_ATTR_OBJECT_SID.equalsIgnoreCase(uniqueIdAttribute))
        {
            return true;
        }
        return false;
    }

    private static boolean isDN(String name)
    {
        return (-1 != name.indexOf('='));
    }

    private static String updateFilter(String filter, String attrName)
    {
        int pos = filter.indexOf("{0}");
        if (-1 != pos)
        {
            int endAttr = filter.lastIndexOf('=', pos);
            if (-1 != endAttr)
            {
                int startAddr = filter.lastIndexOf('(', pos);
                if (-1 != startAddr)
                {
                    filter = filter.substring(0, startAddr + 1) + attrName + filter.substring(endAttr);
                }
            }
        }

        return filter;
    }
    
    private static byte[] addAuthorityToWindowsSid(byte[] orgSid, int subAuthority)
    {
        byte[] newSid = new byte[orgSid.length + 4];

        for (int idx = 0; idx < orgSid.length; idx++)
        {
            newSid[idx] = orgSid[idx];
        }

        // increment sub authority count
        newSid[1] = (byte)(newSid[1] + 1);
        newSid[orgSid.length] = (byte)(subAuthority & 0xFF);
        newSid[orgSid.length + 1] = (byte)((subAuthority >> 8) & 0xFF);
        newSid[orgSid.length + 2] = (byte)((subAuthority >> 16) & 0xFF);
        newSid[orgSid.length + 3] = (byte)((subAuthority >> 24) & 0xFF);

        return newSid;
    }

    private static byte[] getPrimaryGroupSid(byte[] userSid, int subAuthority)
    {
        byte[] newSid = new byte[userSid.length];

        int newSidLen = userSid.length - 4;
        for (int i = 0; i < newSidLen; i++)
        {
            newSid[i] = userSid[i];
        }

        newSid[newSidLen] = (byte)(subAuthority & 0xFF);
        newSid[newSidLen + 1] = (byte)((subAuthority >> 8) & 0xFF);
        newSid[newSidLen + 2] = (byte)((subAuthority >> 16) & 0xFF);
        newSid[newSidLen + 3] = (byte)((subAuthority >> 24) & 0xFF);

        return newSid;
    }
    
    private boolean isBuiltinGroup(Attributes attrs) throws NamingException
    {
        Attribute attr = attrs.get(ATTR_GROUP_TYPE);
        if (null != attr)
        {
            int groupType = Integer.parseInt((String)attr.get(0));
            if (0 != (1 & groupType))
            {
                return true;
            }
        }
        return false;
    }

    protected String getShortNameFromUPN(String principalUPN) throws NamingException
    {
        // (position) value check
        // 0) - quit if no '@'
        // 1) - last '@'
        // 2) + trim DNS host name
        // 3) + upn short name = trimmed userPrincipalName - UPN DNS name

        int pos1 = principalUPN.lastIndexOf('@');
        if (pos1 < 0)
        {
            return principalUPN;
        }
        // DNS host name, like domain.com
        int pos2 = principalUPN.indexOf('.', pos1);
        if (pos2 < 0)
        {
            return principalUPN;
        }
        return principalUPN.substring(0, pos1);
    }

    protected void closeResources(NamingEnumeration e, DirectoryContext c) throws NamingException
    {
        if (e != null)
        {
            e.close();
        }
        if (c != null)
        {
            c.close();
        }
    }

    private NamingEnumeration execSearch(DirectoryContext ctx, String baseDN, String filter, SearchControls controls) 
            throws NamingException
    {
    	return mLdapHelper.search(ctx, baseDN, filter, controls, false);
    }

    private Attributes execGetAttributes(DirectoryContext ctx, String principalDN, String[] searchAttributes) 
            throws NamingException
    {
    	return execGetAttributes(ctx, principalDN, searchAttributes, true);
    }
    
    private Attributes execGetAttributes(DirectoryContext ctx, String principalDN, String[] searchAttributes, boolean useCompositeName) 
            throws NamingException
    {
    	return mLdapHelper.getAttributes(ctx, principalDN, searchAttributes, useCompositeName);
    }

    private ADRealmInfo getRealmInfoFromPrincipalName(String principalName)
    {
        return getRealmInfoFromPrincipalName(principalName, true);
    }

    private ADRealmInfo getRealmInfoFromPrincipalName(String principalName, boolean forceMatch)
    {
        String realmDN = getRealmFromName(principalName);
        return getRealmInfoFromRealmDN(realmDN, forceMatch, principalName);
    }

    private ADRealmInfo getRealmInfoFromRealmDN(String realmDN, boolean forceMatch, String principalName)
    {
        ADRealmInfo realmInfo = null;
        if (realmDN != null)
        {
            // For the map, keys are in all lower case for searching purpose
            realmInfo = (ADRealmInfo)mRealmInfoMap.get(realmDN.toLowerCase());
        }
        if (forceMatch && (realmInfo == null))
        {
            throw new EngineRuntimeException(ExceptionCode.E_OBJECT_NOT_FOUND, null,
                    ExceptionContext.SECURITY_REALM_NOT_FOUND, new Object[] { realmDN != null ? realmDN
                            : principalName });
        }

        return realmInfo;
    }

    private byte[] getRealmSidFromPrincipalSid(byte[] principalSid)
    {
        // Get the SID of the domain, strip off rid (last 4 bytes), leave domain SID
        int len = principalSid.length - 4;
        byte[] realmSid = new byte[len];
        for (int i = 0; i < len; i++)
        {
            realmSid[i] = principalSid[i];
        }
        --realmSid[1];
        return realmSid;
    }

    private ADRealmInfo getRealmInfoByPrincipalSid(byte[] principalSid, boolean required)
        throws NamingException
    {
        byte[] realmSidBin = getRealmSidFromPrincipalSid(principalSid);
        String realmSidStr = convertSidToSearchableSid(realmSidBin).toLowerCase();

        // For the map, keys are in all lower case for searching purpose
        ADRealmInfo realmInfo = (ADRealmInfo)mSidRealmMap.get(realmSidStr);
        if ((realmInfo == null) && required)
        {
            throw new EngineRuntimeException(ExceptionCode.E_OBJECT_NOT_FOUND, null, ExceptionContext.SECURITY_REALM_NOT_FOUND,
                    new Object[] { "for SID " + realmSidStr });
        }
        return realmInfo;
    }
    
    private String getRealmFromName(String name)
    {
        if (null == name)
        {
            return null;
        }

        int pos = -1;
        pos = name.indexOf('=');
        if (pos >= 0)
        {
            // Distinguished name?
            String normalizedDN = ProviderUtil.normalizeDN(name);
            pos = normalizedDN.indexOf("dc=");
            if (pos >= 0)
            {
                return normalizedDN.substring(pos);
            }
        }

        if (!mAllowEmailOrUPNShortNames)
        {
            // Altered/Email form?
            pos = name.lastIndexOf('@');
            if (pos >= 0)
            {
                name = name.substring(pos + 1);

                StringBuffer dn = new StringBuffer(name.length() + 30);
                int start = 0;
                pos = name.indexOf('.');
                while (pos >= 0)
                {
                    dn.append("DC=");
                    dn.append(name.substring(start, pos));
                    dn.append(',');
                    start = pos + 1;
                    pos = name.indexOf('.', start);
                }
                dn.append("DC=");
                dn.append(name.substring(start));

                return dn.toString();
            }
        }

        return null;
    }

    protected static String convertSidToSearchableSid(byte[] sid)
    {
        StringBuffer sb = new StringBuffer(2 * sid.length);
        for (int idx = 0; idx < sid.length; idx++)
        {
            sb.append("\\");
            sb.append(Integer.toHexString((sid[idx] & 0xF0) >> 4).toUpperCase());
            sb.append(Integer.toHexString((sid[idx] & 0x0F)).toUpperCase());
        }
        return sb.toString();
    }

    private static void logEntry(Attributes entry) throws NamingException
    {
        if (!logger.isDetailTraceEnabled())
        {
            return;
        }

        if (entry == null)
        {
            logger.traceModerate("Returned entry is null.");
        }
        else if (entry.size() <= 0)
        {
            logger.traceModerate("Returned entry is empty.");
        }
        else
        {
            StringBuffer buf = new StringBuffer();
            buf.append("Entry attributes: \n");

            NamingEnumeration attrs = entry.getAll();
            while (attrs.hasMore())
            {
                Attribute attr = (Attribute)attrs.next();

                if (attr != null && attr.size() > 0)
                {
                    String attrId = attr.getID();

                    buf.append("\t");
                    buf.append(attrId);
                    buf.append(": {");

                    boolean firstElement = true;
                    NamingEnumeration attrVals = attr.getAll();
                    while (attrVals.hasMore())
                    {
                        Object val = attrVals.next();
                        if (val == null)
                        {
                            continue;
                        }

                        if (!firstElement)
                        {
                            buf.append(", ");
                        }
                        firstElement = false;

                        if (DEFAULT_ATTR_OBJECT_SID.equalsIgnoreCase(attrId)
                                || ATTR_SID_HISTORY.equalsIgnoreCase(attrId))
                        {
                            SecurityId secId = new SecurityId((byte[])val);
                            val = secId;
                        }

                        buf.append(val.toString());
                    }
                    buf.append("}\n");
                }
            }
            logger.traceDetail(buf.toString());
        }
    }
}
