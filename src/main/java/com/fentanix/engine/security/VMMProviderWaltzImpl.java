/*
 * Exposes a directory services provider (DSProvider) through the engine's principal lookup
 * contract: public methods take SIDs, DNs, short names, UPNs or search patterns and return
 * UserInfo, GroupInfo or PrincipalInfoSet objects. Each public method converts its input, for
 * example SID bytes to a searchable id string, and hands it to a private _Waltz helper. It
 * rethrows EngineRuntimeException unchanged and wraps any other Throwable as
 * E_UNEXPECTED_EXCEPTION. The helpers call wz* wrappers, which put performance counters, timing
 * and detail trace around one DSProvider call, and then build info objects that may include parent
 * groups, parent communities and members. Parent community lookups share a process-wide
 * TokenHelper: after an out-of-service failure it suppresses further community lookups until a
 * retry time passes, and memberships are marked incomplete meanwhile. initialize must run before
 * getRealmByUniqueId, which walks the realm array that initialize sets.
 */
package com.fentanix.engine.security;

import com.fentanix.api.constants.PrincipalSearchAttribute;
import com.fentanix.api.constants.PrincipalSearchSortType;
import com.fentanix.api.engine.DirectoryInfo;
import com.fentanix.api.engine.DirectoryServiceProvider;
import com.fentanix.api.engine.GroupInfo;
import com.fentanix.api.engine.PrincipalInfo;
import com.fentanix.api.engine.PrincipalInfoSet;
import com.fentanix.api.engine.RealmInfo;
import com.fentanix.api.engine.UserInfo;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.apiimpl.smm.PCH;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.apiimpl.util.SIDConversion;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.util.Logger;
import com.fentanix.pch.Duration;
import com.fentanix.pch.Meter;
import com.ibm.connections.directory.services.DSProvider;
import com.ibm.connections.directory.services.DSProviderFactory;
import com.ibm.connections.directory.services.data.DSGroupEntityCollection;
import com.ibm.connections.directory.services.data.DSObject;
import com.ibm.connections.directory.services.exception.DSOutOfServiceException;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;

import javax.naming.NamingException;

/**
 * VMM Provider implementation to use Waltz API calls.
 */
public class VMMProviderWaltzImpl 
{
    // Constants.
    private final static Logger logger = Logger.getLogger(VMMProviderWaltzImpl.class, SubSystem.Security);

    // PCH connector plugin server name.
    private static final String pchProviderName = "VMM Provider - Waltz API Calls";
    /**
     * Template for the DN of a community, which the directory does not supply: the community id is
     * substituted in, so id "abc" yields "lotusCommId=abc,dc=CollaborationRealm". Its suffix
     * matches the single realm name built in resolveRealmInfos_Waltz, and createGroupInfo_Waltz
     * and addParentGroups_Waltz both use it, so a community's DN is the same whichever path
     * produced it.
     */
    private static final String commDN = "lotusCommId=%s,dc=CollaborationRealm";

    // Waltz entity types used below: 0 = user, 1 = group, 32 = ROLE_BASED_LOGICAL_COMMUNITY_ENTITY.
    // Waltz roles used below: 1 = owner, 2 = member, 3 = owner and member.
    
    private static final String DISABLE_RECURSIVE_PARENT = 
        "ibm.filenet.security.connectionsProvider.disableRecursiveParentCall";
	/**
	 * Config key that chooses how getUserByShortName resolves a short name.
	 */
	private static final String SEARCH_BY_LOGIN_NAME = "ibm.filenet.security.searchByWaltzLoginName";
	/**
	 * Read once when the class loads, defaulting to false. True sends short-name lookups to one
	 * exact account login-name match; false runs a login-name substring search and keeps only
	 * case-insensitive exact matches.
	 */
	private static final boolean SearchByLoginName = ConfigValueLookup.getValueAsBoolean(SEARCH_BY_LOGIN_NAME, false);

    // Resolved RealmInfos, guarded by mRealmInfoArrayLock while being resolved.
    private final Object mRealmInfoArrayLock = new Object();
    /**
     * Stays null until initialize runs, and getRealmInfos returns null while it is null. Once set
     * it holds one realm, and later resolve calls return this same array instead of rebuilding it.
     */
    private RealmInfo[] mRealmInfoArr = null;

    // Member fields.
    private DSProvider mDSProvider;
    /**
     * Holds the boolean read from the DISABLE_RECURSIVE_PARENT config key, or false if that lookup
     * throws. It is copied onto every built UserInfo and GroupInfo through
     * setContainNestedParentGroups, and it is also passed as the recursion flag when parent groups
     * are searched.
     */
    private boolean mContainNestedParentGroup = false;
    /**
     * Simulated community-service state, read and flipped only while the outage system property is
     * "true" in addParentGroups_Waltz.
     */
    private boolean mCommunityServiceDown = false;
    /**
     * Earliest time, in milliseconds, at which the simulated outage state may flip next. It is
     * first set to construction time plus ten minutes.
     */
    private long mTestChangeTime;
    /**
     * Ten minutes in milliseconds, 600,000, the spacing between flips of the simulated outage.
     */
    private final long mMinutes10 = 10 * 60 * 1000;
    
    // Helper to maintain a token.
    private static class TokenHelper
    {
        /**
         * Single shared instance: the retry state lives in a static singleton, so a community
         * outage seen through one provider instance suppresses community lookups for every
         * instance in the JVM.
         */
        private static final TokenHelper mTokenHelper = new TokenHelper();
        
        /**
         * Starts true so the first parent-community lookup is attempted. It is volatile so a
         * failure or success recorded by one thread is seen by the others without locking.
         */
        private volatile boolean mIsTokenComplete = true; 
        /**
         * Zero means isExpired is true from the start. After the first failure it holds an
         * absolute time in milliseconds before which community lookups are skipped.
         */
        private volatile long mEarliestRetryTime = 0;
        /**
         * Retry interval in milliseconds, read once from ProviderUtil.tokenRetryTTL when the
         * singleton is built.
         */
        private long mRetryTTL = ProviderUtil.tokenRetryTTL;
        
        public static TokenHelper getInstance()
        {
        	// Returns the one shared instance, so every caller reads and updates the same retry
        	// state.
        	return mTokenHelper;
        }
        
        public long getRetryTTL() 
        { 
            // Exposes the retry interval that setEarliestRetryTime adds to the current time.
            return mRetryTTL; 
        }
        
        public boolean isTokenComplete()
        {
            // True after the last community lookup succeeded or before any was made; false after
            // an out-of-service failure.
            return mIsTokenComplete;
        }
        
        public void setTokenComplete(boolean isTokenComplete)
        {
            // Called with true on a successful community lookup and with false inside the failure
            // handler.
            mIsTokenComplete = isTokenComplete;
        }
        
        public long getEarliestRetryTime()
        {
            // Absolute time in milliseconds; compare it with System.currentTimeMillis, as
            // isExpired does.
            return mEarliestRetryTime;
        }
        
        public void setEarliestRetryTime(long now)
        {
            // The argument is the current time, and the stored value is that time plus the TTL.
            // For example, now = 1,000,000 and TTL = 60,000 store 1,060,000, and isExpired stays
            // false until the clock reaches that value.
            mEarliestRetryTime = now + mRetryTTL;
        }
        
        public boolean isExpired()
        {
            // Wall-clock time, the same base the failure handler passes to setEarliestRetryTime,
            // so the two values compare directly.
            long now = System.currentTimeMillis();
            
            // This is not specially synchronized with setEarliestRetryTime().
            return (now >= mEarliestRetryTime);
        }
    }
    
    // WaltzGroupMember helper.
    private static class WaltzGroupMember
    {
        /**
         * Member entities of type 0 (users). This stays null when users were not requested or the
         * group has no members at all.
         */
        public DSObject [] memberUsers = null;
        /**
         * Member entities of type 1 (groups). This stays null when groups were not requested or
         * the group has no members at all.
         */
        public DSObject [] memberGroups = null;
    }

    // Methods.
    /**
     * Constructor
     * 
     * @param fromVmmProvider  true if CE server will use this class.
     */
    public VMMProviderWaltzImpl(boolean fromVmmProvider)
    {
        // Fetches the profile provider once. Every helper below passes this same instance to the
        // wz* wrappers.
        mDSProvider = DSProviderFactory.INSTANCE.getProfileProvider();
        
        try
        {
            // The lookup sits in a try so that a bad or unreadable config value leaves the flag
            // false instead of failing construction.
            mContainNestedParentGroup = 
                ConfigValueLookup.getValueAsBoolean(DISABLE_RECURSIVE_PARENT, false);
        }
        catch (Exception ee)
        {
            mContainNestedParentGroup = false;
        }
        
        // Announces, only when the caller says the CE server is the user, that this implementation
        // will serve principal lookups.
        if (logger.isInfoEnabled()
            && fromVmmProvider)
        {
            String s = "CE server will use VMMProviderWaltzImpl to retrieve principals.";
            logger.info(s);
        }
        
        if (logger.isInfoEnabled())
        {
            // Logs both config switches at info level so the effective settings can be seen in the
            // log.
            String s = DISABLE_RECURSIVE_PARENT + "=" + mContainNestedParentGroup;
            logger.info(s);
            
            s = SEARCH_BY_LOGIN_NAME + "=" + SearchByLoginName;
            logger.info(s);
        }
        
        // Schedules the first simulated-outage flip ten minutes after construction. It only
        // matters while the outage system property is "true".
        mTestChangeTime = System.currentTimeMillis() + mMinutes10;
    }
    
    /**
     * Resolves the realm array once and stores it, then at summary trace lists each realm's name
     * and provider class. It must run before getRealmByUniqueId, which dereferences the array
     * without a null check.
     */
    public void initialize(DirectoryInfo[] dirInfos, DirectoryServiceProvider provider)
    {
        try
        {
            // Resolve RealmInfos.
            this.mRealmInfoArr = resolveRealmInfos_Waltz(dirInfos, provider);
            
            // Trace the resolved RealmInfos.
            if (logger.isSummaryTraceEnabled())
            {
                // Builds one multi-line trace message so the whole realm list appears as a single
                // log entry.
                StringBuffer buf = new StringBuffer(512);
                buf.append("Resolved RealmInfo array: ");
                buf.append("(size=" + mRealmInfoArr.length).append(")");
                for (int i = 0; i < mRealmInfoArr.length; i++)
                {
                    RealmInfo ri = mRealmInfoArr[i];
                    buf.append("\n\t ----- ");
                    buf.append("\n\t RealmName: " + ri.getRealmName());
                    // The provider's runtime class is logged because the same RealmInfo shape can
                    // carry different provider implementations.
                    buf.append("\n\t ProviderClass: " + ri.getProvider().getClass().getName());
                }
                logger.traceSummary(buf.toString());
            }
        }
        catch(EngineRuntimeException ere)
        {
            // Engine exceptions pass through unchanged so their specific codes reach the caller;
            // only other Throwables are wrapped below as E_UNEXPECTED_EXCEPTION. Every public
            // method here repeats this pair of catch blocks.
            throw ere;
        }
        catch(Throwable t)
        {
            throw new EngineRuntimeException(t, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
        }
    }
    
    /**
     * Returns a copy of the resolved RealmInfos, or null if not resolved.
     */
    public RealmInfo[] getRealmInfos()
    {
        if (mRealmInfoArr == null)
            return null;
        
        int len = mRealmInfoArr.length;
        // The new array holds the same RealmInfo objects. Callers can reorder or replace entries
        // in their copy without touching mRealmInfoArr, but they share the realm objects
        // themselves.
        RealmInfo[] arr = new RealmInfo[len];
        for (int i = 0; i < len; i++)
        {
            arr[i] = mRealmInfoArr[i];
        }
        
        return arr;
    }
    
    public String getRealmByUniqueId(byte[] principalSid) throws NamingException
    {
        try
        {
            // Realms are tried in array order and the first one that claims the SID wins, so null
            // is returned only when no realm recognises it. With the single realm built here, the
            // result is "dc=CollaborationRealm" or null.
            for (int i = 0; i < mRealmInfoArr.length; i++)
            {
                RealmInfo dsp = this.mRealmInfoArr[i];
                if (isSidInThisRealm_Waltz(dsp, principalSid))
                {
                    return dsp.getRealmName();
                }
            }
            
            return null;
        }
        catch(EngineRuntimeException ere)
        {
            throw ere;
        }
        catch(Throwable t)
        {
            throw new EngineRuntimeException(t, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
        }
    }
    
    public UserInfo getUserByUniqueId(byte[] sid, String[] requestedProperties) throws NamingException
    {
        try
        {
            // Turns the SID bytes into the string id form the directory searches on. The same id
            // string is then used for the role check and for the lookup.
            String waltzId = ProviderUtil.getSearchableSidForStringSidAttribute(sid);
            // Community role ids name communities rather than users, so they never reach the user
            // lookup.
            if (ProviderUtil.isCommunityRoleID(waltzId))
            {
                return null;  // Member role is skipped.
            }
            
            // The helper returns null when nothing matches or when the match is not a user (type
            // 0).
            return getUserByUniqueId_Waltz(waltzId, requestedProperties);
        }
        catch(EngineRuntimeException ere)
        {
            throw ere;
        }
        catch(Throwable t)
        {
            // With detail trace on, the whole stack trace of the unexpected failure is written to
            // the trace before wrapping, because the wrapped exception alone may be logged without
            // it.
            if (logger.isDetailTraceEnabled())
            {
                StringWriter sw = new StringWriter();
                try
                {
                    // The PrintWriter has auto-flush on; the explicit flush and close follow
                    // before the text is read.
                    PrintWriter pw = new PrintWriter(sw, true);
                    t.printStackTrace(pw);
                    sw.flush();
                    sw.close();
                }
                catch (Throwable ie)
                {
                    // A failure while capturing the trace is only printed to standard error, so
                    // the original exception is still the one wrapped and thrown.
                    ie.printStackTrace();
                }
                String s = sw.toString();
                logger.traceDetail(s);
            }
            throw new EngineRuntimeException(t, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
        }
    }
    
    public UserInfo getUserByShortName(String userShortName, String[] requestedProperties) throws NamingException
    {
        try
        {
            // The flag is fixed at class load, so every instance uses the same short-name strategy
            // for the life of the JVM.
            if (SearchByLoginName)
            {
            	return getUserByShortName_LoginName(userShortName, requestedProperties);
            }
            else
            {
            	return getUserByShortName_Waltz(userShortName, requestedProperties);
            }
        }
        catch(EngineRuntimeException ere)
        {
            throw ere;
        }
        catch(Throwable t)
        {
            throw new EngineRuntimeException(t, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
        }
    }

    public UserInfo getUserByDN(String userDN, String[] requestedProperties) throws NamingException
    {
        try
        {
            // A community DN is recognised by its form and answered with null before any directory
            // call, so it is never sent to the user DN search.
            if (ProviderUtil.isCommunityDN(userDN))
            {
                return null;  // A community DN is not a user.
            }
            
            return getUserByDN_Waltz(userDN, requestedProperties);
        }
        catch(EngineRuntimeException ere)
        {
            throw ere;
        }
        catch(Throwable t)
        {
            throw new EngineRuntimeException(t, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
        }
    }

    public UserInfo getUserByUPN(String upn, String[] requestedProperties) throws NamingException
    {
        try
        {
            // The UPN is matched exactly against the user's email address, and a non-user result
            // gives null.
            return getUserByUPN_Waltz(upn, requestedProperties);
        }
        catch(EngineRuntimeException ere)
        {
            throw ere;
        }
        catch(Throwable t)
        {
            throw new EngineRuntimeException(t, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
        }
    }
    
    public GroupInfo getGroupByUniqueId(byte[] sid, String[] requestedProperties) throws NamingException
    {
        try
        {
            String waltzId = ProviderUtil.getSearchableSidForStringSidAttribute(sid);
            // false lets the helper decide from the id itself: community role ids are looked up as
            // communities, and all other ids as groups.
            return getGroupByUniqueId_Waltz(waltzId, requestedProperties, false);
        }
        catch(EngineRuntimeException ere)
        {
            throw ere;
        }
        catch(Throwable t)
        {
            throw new EngineRuntimeException(t, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
        }
    }

    public GroupInfo getGroupByShortName(String groupShortName, String[] requestedProperties) throws NamingException
    {
        try
        {
            return getGroupByShortName_Waltz(groupShortName, requestedProperties);
        }
        catch(EngineRuntimeException ere)
        {
            throw ere;
        }
        catch(Throwable t)
        {
            throw new EngineRuntimeException(t, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
        }
    }
    
    public GroupInfo getGroupByDN(String groupDN, String[] requestedProperties) throws NamingException
    {
        try
        {
            // Community DNs have no directory DN to search, so the id is taken back out of the DN
            // and looked up by id instead.
            if (ProviderUtil.isCommunityDN(groupDN))
            {
                String waltzId = ProviderUtil.getIdFromCommDn(groupDN);
                // true forces the community branch even if the extracted id would not pass the
                // role-id check.
                return getGroupByUniqueId_Waltz(waltzId, requestedProperties, true);
            }
            else
            {
                // Any other DN gets an exact group DN search, and the result is kept only if its
                // type is group (1).
                return getGroupByDN_Waltz(groupDN, requestedProperties);
            }
        }
        catch(EngineRuntimeException ere)
        {
            throw ere;
        }
        catch(Throwable t)
        {
            throw new EngineRuntimeException(t, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
        }
    }
    
    public GroupInfo getGroupByUPN(String groupUPN, String[] requestedProperties) throws NamingException
    {
        // Group UPNs get the same treatment as short names: a case-insensitive exact match on the
        // group name.
        return getGroupByShortName(groupUPN, requestedProperties);
    }
    
    public PrincipalInfoSet searchUsers(String realmDN, 
                                        String searchPattern,
                                        PrincipalSearchAttribute searchProperty,
                                        PrincipalSearchSortType sort,
                                        int pageSize,
                                        String[] requestedProperties, 
                                        String continueFrom) throws NamingException
    {
        try
        {
            // realmDN and continueFrom are passed along, and the result never carries a
            // continuation token.
            return searchUsers_Waltz(realmDN, searchPattern, searchProperty, sort, 
                                     pageSize, requestedProperties, continueFrom);
        }
        catch(EngineRuntimeException ere)
        {
            throw ere;
        }
        catch(Throwable t)
        {
            throw new EngineRuntimeException(t, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
        }
    }

    public PrincipalInfoSet searchGroups(String realmDN, 
                                         String searchPattern,
                                         PrincipalSearchAttribute searchProperty,
                                         PrincipalSearchSortType sort,
                                         int pageSize,
                                         String[] requestedProperties, 
                                         String continueFrom) throws NamingException
    {
        try
        {
            // Same delegation as searchUsers, but routed to the group search, which always
            // searches names of type 1.
            return searchGroups_Waltz(realmDN, searchPattern, searchProperty, sort, 
                                      pageSize, requestedProperties, continueFrom);
        }
        catch(EngineRuntimeException ere)
        {
            throw ere;
        }
        catch(Throwable t)
        {
            throw new EngineRuntimeException(t, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
        }
    }

    public GroupInfo getGroupMembershipByUniqueId(byte[] sid, String[] requestedProperties) throws NamingException
    {
        try
        {
            String waltzId = ProviderUtil.getSearchableSidForStringSidAttribute(sid);
            // Community role ids get no membership answer; null tells the caller nothing was
            // resolved.
            if (ProviderUtil.isCommunityRoleID(waltzId))
            {
                return null;  // Member role is skipped.
            }
            
            // Both forms of the id are passed on: the raw SID bytes become the id of the returned
            // GroupInfo, and the string id drives the parent search.
            return getGroupMembershipByUniqueId_Waltz(sid, waltzId, requestedProperties);
        }
        catch(EngineRuntimeException ere)
        {
            throw ere;
        }
        catch(Throwable t)
        {
            throw new EngineRuntimeException(t, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
        }
    }
    
    ///////////////////////////////////////////////////////////////////////////////////////
    //// Helper methods that use Waltz APIs.
    ///////////////////////////////////////////////////////////////////////////////////////
    
    private PrincipalInfoSet searchGroups_Waltz(String realmDN, 
                                                String searchPattern,
                                                PrincipalSearchAttribute searchProperty,
                                                PrincipalSearchSortType sort,
                                                int pageSize,
                                                String[] requestedProperties, 
                                                String continueFrom) throws Exception
    {
        // The default result is an empty group set with no continuation token. It is returned
        // unchanged when no search property is given or when nothing survives filtering.
        PrincipalInfoSet piSet = new PrincipalInfoSet();
        piSet.setGroup(true);
        piSet.setContinueFrom(null);
        piSet.setPrincipalInfos(new PrincipalInfo[0]);

        // Waltz search does not support exact search with substring query, 
        // so handle exact group short name / display name search here.
        if (searchProperty == null ||
            searchProperty == PrincipalSearchAttribute.NONE )
        {
            return piSet;   // Empty.
        }
        
        // If use exact name
        
        boolean isExactMatch = false;
        // A pattern without '*' counts as an exact name. For example, "Sales" is exact while
        // "Sal*" is a substring search; a null pattern is never exact.
        if (searchPattern!=null && searchPattern.indexOf('*')==-1)
        {
            isExactMatch = true;
        }
                
        // For exact match, search without limit and filter the result here.
        
        int limit = pageSize;
        if (isExactMatch) 
        {
            // With pageSize as the server limit, the server could return that many substring hits
            // such as "Sales West" and crowd out the exact "Sales". So exact searches fetch
            // everything and let the loop below cap the count.
            limit =  0;
        }
        
        // Call DS provider.
        
        ArrayList<DSObject> dsObjList = new ArrayList<DSObject>();
        // Groups are always searched by name with object type 1, whichever of SHORT_NAME or
        // DISPLAY_NAME was asked for.
        DSObject [] groups = wzSearchDSObjectByNameSubstringQuery(mDSProvider, searchPattern, 
                                                                 1, limit);
        
        // Get filtered groups.
        
        if (groups!=null && groups.length>0)
        {
            // Example with pageSize 2 and results [Sales, sales, Sales West, SALES]: the first two
            // are kept, "Sales West" fails the equality check, and the loop stops before SALES
            // because two matches are already held. A pageSize of 0 or less means no cap.
            for (int i=0; i<groups.length; i++)
            {
                DSObject grp = groups[i];
                if (grp == null) continue;
                
                if (isExactMatch)
                {
                    // Stop once pageSize matches are collected.
                    if (pageSize>0 && dsObjList.size()>=pageSize) break;
                   
                    String groupName = grp.get_name();
                    if (searchPattern!=null && searchPattern.equalsIgnoreCase(groupName))
                    {
                        dsObjList.add(grp);
                    }
                }
                else
                {
                    // Substring searches keep every non-null result, since the server already
                    // applied pageSize as its limit.
                    dsObjList.add(grp);
                }
            }
        }
        
        // If no valid, return the empty piSet.
        
        if (dsObjList.isEmpty()) 
        {
            return piSet;
        }
        
        // Create GroupInfo and sort ...
        
        ArrayList<GroupInfo> giList = new ArrayList<GroupInfo>();
        int len = dsObjList.size();
        for (int i=0; i<len; i++)
        {
            DSObject dsObj = dsObjList.get(i);
            // Each group is built with the requested properties, so asking for members or parents
            // here costs extra directory calls per result.
            GroupInfo gi = createGroupInfo_Waltz(dsObj, requestedProperties, false);
            giList.add(gi);
        }
                
        // Sorting happens only for ASCENDING or DESCENDING; any other sort value keeps the order
        // the server returned.
        if (sort==PrincipalSearchSortType.ASCENDING ||
            sort==PrincipalSearchSortType.DESCENDING)
        {
            boolean isGroup = true;
            Collections.sort(giList, new PrincipalComparator(searchProperty, sort, isGroup));
        }
        
        // Return.
        
        PrincipalInfo [] piArr = giList.toArray(new PrincipalInfo[giList.size()]);
        piSet.setPrincipalInfos(piArr);
        
        return piSet;
    }
    
    /**
     * Runs the user counterpart of searchGroups_Waltz. SHORT_NAME searches login names and
     * DISPLAY_NAME searches names of type 0, and any other property makes no call, so the result
     * stays empty.
     */
    public PrincipalInfoSet searchUsers_Waltz(String realmDN, 
                                              String searchPattern,
                                              PrincipalSearchAttribute searchProperty,
                                              PrincipalSearchSortType sort,
                                              int pageSize,
                                              String[] requestedProperties, 
                                              String continueFrom) throws Exception
    {
        PrincipalInfoSet piSet = new PrincipalInfoSet();
        piSet.setGroup(false);
        piSet.setContinueFrom(null);
        piSet.setPrincipalInfos(new PrincipalInfo[0]);
        
        if (searchProperty == null ||
            searchProperty == PrincipalSearchAttribute.NONE )
        {
            return piSet;   // Empty.
        }
        
        // If use exact name
        
        boolean isExactMatch = false;
        // Exact when the pattern has no '*', as in the group search, and for the same reason the
        // server limit is dropped to 0 below.
        if (searchPattern!=null && searchPattern.indexOf('*')==-1)
        {
            isExactMatch = true;
        }
        
        // For exact match, search without limit and filter the result here.
        
        int limit = pageSize;
        if (isExactMatch) 
        {
            limit =  0;
        }
        
        // Call DS provider.
        
        ArrayList<DSObject> dsObjList = new ArrayList<DSObject>();
        DSObject [] users = null;
        if (searchProperty == PrincipalSearchAttribute.SHORT_NAME)
        {
            // Login-name substring search for SHORT_NAME; exact matches are later compared against
            // get_principal.
            users = wzSearchUserByLoginNameSubstringQuery(mDSProvider, searchPattern, limit);
        }
        else if (searchProperty == PrincipalSearchAttribute.DISPLAY_NAME)
        {
            // Name substring search for users (type 0) for DISPLAY_NAME; exact matches are later
            // compared against get_name.
            users = wzSearchDSObjectByNameSubstringQuery(mDSProvider, searchPattern, 
                                                         0, limit);
        }

        // Get filtered users.
        
        if (users!=null && users.length>0)
        {
            for (int i=0; i<users.length; i++)
            {
                DSObject user = users[i];
                if (user == null) continue;
                
                if (isExactMatch)
                {
                    // Stop once pageSize matches are collected.
                    if (pageSize>0 && dsObjList.size()>=pageSize) break;
                   
                    // The compared value follows the search property: the login principal for
                    // SHORT_NAME, the display name for DISPLAY_NAME. The empty default is replaced
                    // by one of these, because only those two properties produce any users.
                    String name = "";
                    if (searchProperty == PrincipalSearchAttribute.SHORT_NAME)
                    {
                        name = user.get_principal();
                    }
                    else if (searchProperty == PrincipalSearchAttribute.DISPLAY_NAME)
                    {
                        name = user.get_name();
                    }

                    // The comparison ignores case, so "jdoe" matches a principal stored as "JDoe".
                    if (searchPattern!=null && searchPattern.equalsIgnoreCase(name))
                    {
                        dsObjList.add(user);
                    }
                }
                else
                {
                    dsObjList.add(user);
                }
            }
        }
        
        // If no valid, return the empty piSet.
        
        if (dsObjList.isEmpty()) 
        {
            return piSet;
        }
        
        // Create UserInfo and sort ...
        
        ArrayList<UserInfo> uiList = new ArrayList<UserInfo>();
        int len = dsObjList.size();
        for (int i=0; i<len; i++)
        {
            DSObject user = dsObjList.get(i);
            if (user == null) continue;

            // Building each UserInfo may add a parent group and community lookup per user when
            // MemberOfGroups is requested.
            UserInfo ui = createUserInfo_Waltz(user, requestedProperties);
            uiList.add(ui);
        }
                
        if (sort==PrincipalSearchSortType.ASCENDING ||
            sort==PrincipalSearchSortType.DESCENDING)
        {
            boolean isGroup = false;
            // The comparator is told these are users, and it orders by the same property that was
            // searched.
            Collections.sort(uiList, new PrincipalComparator(searchProperty, sort, isGroup));
        }
        
        // Return.
        
        PrincipalInfo [] piArr = uiList.toArray(new PrincipalInfo[uiList.size()]);
        piSet.setPrincipalInfos(piArr);
        
        return piSet;
    }
    
    /**
     * Finds a user by login name without an exact server query: it fetches every substring match
     * (limit 0) and keeps those whose principal equals the name ignoring case. It returns null
     * when none match.
     */
    private UserInfo getUserByShortName_Waltz(String userShortName, String[] requestedProperties) 
        throws Exception
    {
        ArrayList<DSObject> dsObjList = new ArrayList<DSObject>();
        // Limit 0 is passed so that an exact match cannot be cut off by a server-side limit.
        DSObject [] users = wzSearchUserByLoginNameSubstringQuery(mDSProvider, userShortName, 0);
        
        if (users!=null && users.length>0)
        {
            for (int i=0; i<users.length; i++)
            {
                DSObject user = users[i];
                if (user == null) continue;

                String shortName = user.get_principal();     
                if (userShortName!=null && userShortName.equalsIgnoreCase(shortName))
                {
                    dsObjList.add(user);
                }
            }
                      
            // If no valid, return the null.
            
            if (dsObjList.isEmpty()) 
            {
                return null;
            }
            
            // Several exact matches are logged as SECURITY_TOO_MANY_MATCHES, but the method still
            // returns the first in server order instead of failing.
            if (dsObjList.size() > 1)
            {
                EngineRuntimeException ere = new EngineRuntimeException(
                    ExceptionCode.SECURITY_TOO_MANY_MATCHES, 
                    new Object[]{"User", "UserShortName", userShortName});
                logger.error("", ere);
            }
            
            DSObject user = dsObjList.get(0);
            if (user == null)
            {
                return null;   // i.e. hasn't matched.
            }
            return createUserInfo_Waltz(user, requestedProperties);
        }
          
        return null;
    }

    /**
     * Resolves a short name with one exact account login-name query. Because an account is not
     * always a user, the result's type is checked before building a UserInfo.
     */
    private UserInfo getUserByShortName_LoginName(String userShortName, String[] requestedProperties) 
        throws Exception
    {
    	DSObject dsObj = wzSearchAccountByExactLoginUserNameMatch(mDSProvider, userShortName);
    	if (dsObj == null)
    	{
    		return null;
    	}
    	
        // Only type 0 (user) is accepted; any other account type gives null, with a detail trace
        // of the type found.
        if (dsObj.get_type() != 0)
        {
        	if (logger.isDetailTraceEnabled())
        	{
        		String s = String.format("Object type is %d. It is not a user. Returning null.", 
        			dsObj.get_type());
        		logger.traceDetail(s);
        	}
        	return null;
        }
        
        return this.createUserInfo_Waltz(dsObj, requestedProperties);
    }

    
    /**
     * Finds a group by name: every group whose name contains the input is fetched (type 1, limit
     * 0), and only case-insensitive exact name matches are kept. Duplicates are logged and the
     * first match is returned.
     */
    private GroupInfo getGroupByShortName_Waltz(String groupShortName, String[] requestedProperties) 
        throws Exception
    {
        // Waltz search does not support exact search with substring query, 
        // so handle exact group short name / display name search here.
        
        ArrayList<DSObject> dsObjList = new ArrayList<DSObject>();
        DSObject [] groups = wzSearchDSObjectByNameSubstringQuery(mDSProvider, groupShortName, 
                                                                 1, 0);
        if (groups!=null && groups.length>0)
        {
            for (int i=0; i<groups.length; i++)
            {
                DSObject grp = groups[i];
                if (grp == null) continue;  

                String groupName = grp.get_name();
                // A null groupShortName never matches, so the method returns null for it after the
                // search.
                if (groupShortName!=null && groupShortName.equalsIgnoreCase(groupName))
                {
                    dsObjList.add(grp);
                }                
            }
        }

        // If no valid, return the null.
        
        if (dsObjList.isEmpty()) 
        {
            return null;
        }
        
        // Duplicate names are reported at error level but do not stop the lookup; callers get the
        // first match in server order.
        if (dsObjList.size() > 1)
        {
            EngineRuntimeException ere = new EngineRuntimeException(
                ExceptionCode.SECURITY_TOO_MANY_MATCHES, 
                new Object[]{"Group", "GroupShortName", groupShortName});
            logger.error("", ere);
        }     
        
        DSObject grp = dsObjList.get(0);
        if (grp == null)
        {
            return null;   // i.e. hasn't matched.
        }
        
        return createGroupInfo_Waltz(grp, requestedProperties, false);
    }

    /**
     * Looks up the id as a user (type 0) and builds a UserInfo only if the returned object really
     * is a user.
     */
    private UserInfo getUserByUniqueId_Waltz(String waltzId, String[] requestedProperties) 
        throws Exception
    {
        DSObject dsObj = wzSearchDSObjectByExactIdMatch(mDSProvider, waltzId, 0);
        if (dsObj == null)
        {
        	return null;
        }
        // The type is checked again on the result even though type 0 was requested, so a non-user
        // object never becomes a UserInfo.
        if (dsObj.get_type() != 0)
        {
        	if (logger.isDetailTraceEnabled())
        	{
        		String s = String.format("Object type is %d. It is not a user. Returning null.", 
        			dsObj.get_type());
        		logger.traceDetail(s);
        	}
        	return null;
        }
        
        return this.createUserInfo_Waltz(dsObj, requestedProperties);
    }
    
    /**
     * Exact DN lookup for users; null means no entry or not a user.
     */
    private UserInfo getUserByDN_Waltz(String dn, String[] requestedProperties) 
        throws Exception
    {
        DSObject dsObj = wzSearchUserByExactDNMatch(mDSProvider, dn);
        if (dsObj == null)
        {
        	return null;
        }
        if (dsObj.get_type() != 0)
        {
        	if (logger.isDetailTraceEnabled())
        	{
        		String s = String.format("Object type is %d. It is not a user. Returning null.", 
        			dsObj.get_type());
        		logger.traceDetail(s);
        	}
        	return null;
        }

        return this.createUserInfo_Waltz(dsObj, requestedProperties);
    }

    /**
     * Exact DN lookup for groups; only objects of type 1 become a GroupInfo, and the GroupInfo is
     * built as a plain group, not a community.
     */
    private GroupInfo getGroupByDN_Waltz(String dn, String[] requestedProperties) 
        throws Exception
    {
        DSObject dsObj = wzSearchGroupByExactDNMatch(mDSProvider, dn);
        if (dsObj == null)
        {
            return null;
        }
        if (dsObj.get_type() != 1)
        {
            if (logger.isDetailTraceEnabled())
            {
                String s = String.format("Object type is %d. It is not a group. Returning null.", 
                    dsObj.get_type());
                logger.traceDetail(s);
            }
            return null;
        }

        return createGroupInfo_Waltz(dsObj, requestedProperties, false);
    }
    
    /**
     * Exact email lookup standing in for UPN; a non-user result gives null.
     */
    private UserInfo getUserByUPN_Waltz(String upn, String[] requestedProperties) 
        throws Exception
    {
        DSObject dsObj = wzSearchUserByExactEmailMatch(mDSProvider, upn);
        if (dsObj == null)
        {
        	return null;
        }
        if (dsObj.get_type() != 0)
        {
        	if (logger.isDetailTraceEnabled())
        	{
        		String s = String.format("Object type is %d. It is not a user. Returning null.", 
        			dsObj.get_type());
        		logger.traceDetail(s);
        	}
        	return null;
        }

        return this.createUserInfo_Waltz(dsObj, requestedProperties);
    }
    
    /**
     * Chooses a community or a group lookup by id. In the community branch an out-of-service error
     * gives null, so an unreachable community service looks the same as "not found". In the group
     * branch the same error propagates and the public caller wraps it.
     */
    private GroupInfo getGroupByUniqueId_Waltz(String waltzId, String[] requestedProperties,
    		boolean isCommunityIdForSure) 
        throws Exception
    {
        if (isCommunityIdForSure || ProviderUtil.isCommunityRoleID(waltzId))
        {
            DSObject dsObj = null;
            try
            {
                // Type 32 asks for a role-based logical community entity.
                dsObj = wzSearchDSObjectByExactIdMatch(mDSProvider, waltzId, 32);
            }
            catch (DSOutOfServiceException ex)
            {
                return null;  // Connections services is down.
            }
                   
            if (dsObj == null)
            {
            	return null;
            }
            
            // Anything other than a community entity is rejected, even when the id came from a
            // community DN.
            if (dsObj.get_type() != 32)
            {
            	if (logger.isDetailTraceEnabled())
            	{
            		String s = String.format(
            			"Object type is %d. It is not a ROLE_BASED_LOGICAL_COMMUNITY_ENTITY. Returning null.", 
            			dsObj.get_type());
            		logger.traceDetail(s);
            	}
            	return null;
            }
            
            // true builds the community form: a synthesized DN and name, and no parent or member
            // lookups.
            return createGroupInfo_Waltz(dsObj, requestedProperties, true);
        }
        else
        {
            // A non-role id is looked up as a plain group of type 1.
            DSObject dsObj = wzSearchDSObjectByExactIdMatch(mDSProvider, waltzId, 1);
            if (dsObj == null)
            {
                return null;
            }
            if (dsObj.get_type() != 1)
            {
                if (logger.isDetailTraceEnabled())
                {
                    String s = String.format("Object type is %d. It is not a group. Returning null.", 
                        dsObj.get_type());
                    logger.traceDetail(s);
                }
                return null;
            }
             

            return createGroupInfo_Waltz(dsObj, requestedProperties, false);
        }
    }
    
    /**
     * Builds a minimal GroupInfo that carries only the caller's SID and, if MemberOfGroups is
     * requested, its parent groups. No name or DN is set.
     */
    private GroupInfo getGroupMembershipByUniqueId_Waltz(byte [] sid, String waltzId, 
                                                         String[] requestedProperties) 
        throws Exception
    {
        GroupInfo groupInfo = new GroupInfo();
        groupInfo.setId(sid);
        groupInfo.setContainNestedParentGroups(this.mContainNestedParentGroup);
        
        // MemberOfGroups.
        
        if (ProviderUtil.needProperty(requestedProperties, "MemberOfGroups"))
        {
            // Parent communities are not included here (last argument false), so the answer lists
            // only parent groups and membership completeness is not set.
            addParentGroups_Waltz(waltzId, groupInfo, true, false);
        }
        
        return groupInfo;
    }
    
    /**
     * Checks whether the id exists at all. Community role ids are tried only as communities; other
     * ids are tried as a user first and then as a group, so up to two directory calls are made.
     * Directory errors propagate.
     */
    private boolean isSidInThisRealm_Waltz(RealmInfo realmInfo, byte[] sid) 
        throws Exception
    {
        String waltzId = ProviderUtil.getSearchableSidForStringSidAttribute(sid);
        DSObject dsObj = null;
        
        // Community role.
        if (ProviderUtil.isCommunityRoleID(waltzId))
        {
            dsObj = wzSearchDSObjectByExactIdMatch(mDSProvider, waltzId, 32);
            if (dsObj != null)
            {
                return true;
            }
        }
        
        else
        {
            // User principal.
            dsObj = wzSearchDSObjectByExactIdMatch(mDSProvider, waltzId, 0);
            if (dsObj != null)
            {
                return true;
            }
            
            // Group principal.
            dsObj = null;  // clear.
            dsObj = wzSearchDSObjectByExactIdMatch(mDSProvider, waltzId, 1);
            if (dsObj != null)
            {
                return true;
            }   
        }
        
        return false;
    }
    
    /**
     * Maps a user entity to a UserInfo. The DN serves as both distinguished name and name, the
     * directory id becomes the SID, and the principal and name become the short and display names.
     */
    private UserInfo createUserInfo_Waltz(DSObject user, String[] requestedProperties) 
        throws Exception
    {
        UserInfo userInfo = new UserInfo();
        
        String userDN = user.get_dn();
        userInfo.setDistinguishedName(userDN);
        
        // The Waltz id is converted to the SID format.
        
        String waltzId = user.get_id();            
        // The string id is converted back to SID bytes so it matches the form callers pass to
        // getUserByUniqueId.
        byte [] sid = ProviderUtil.stringToSidFormat(waltzId);  
        userInfo.setId(sid);
        
        String shortName = user.get_principal();
        userInfo.setShortName(shortName);
        
        String displayName = user.get_name();
        userInfo.setDisplayName(displayName);
        
        String email = user.get_email();
        userInfo.setEmailAddress(email);
        
        userInfo.setName(userDN);
        
        user = null;  // clear.
        
        // Copies the same config flag that decides whether parent searches recurse.
        userInfo.setContainNestedParentGroups(this.mContainNestedParentGroup);
         
        // MemberOfGroups.
        
        if (ProviderUtil.needProperty(requestedProperties, "MemberOfGroups"))
        {
            // For users, parent communities are included as well as parent groups, which involves
            // the shared TokenHelper outage state.
            addParentGroups_Waltz(waltzId, userInfo, false, true);
        }
        
        return userInfo;
    }
    
    /**
     * Maps a group or community entity to a GroupInfo. Communities get a DN built from commDN and
     * a synthetic name, while plain groups use the directory's DN and name. Parent and member
     * lookups run only for plain groups and only when requested.
     */
    private GroupInfo createGroupInfo_Waltz(DSObject group, String[] requestedProperties, 
                                            boolean isCommunity) 
        throws Exception
    {
        String waltzId = group.get_id();
        
        // dn
        String dn = null;
        if (isCommunity)
        {
            // Example: community id "c1" gives DN "lotusCommId=c1,dc=CollaborationRealm".
            dn = String.format(commDN, waltzId);
        }
        else
        {
            dn = group.get_dn();
        }
        
        // shortname and displayname
        String waltzName = null;
        if (isCommunity)
        {
            // A private community's real name is replaced by "Community-<id>". A public one gets
            // "<name>-<id>", so two communities sharing the name "Design" still get different
            // names through their id suffixes.
            if (group.is_privacy())
            {
                waltzName = String.format("Community-%s", waltzId);
            }
            else
            {
                String s = group.get_name(); 
                waltzName = String.format("%s-%s", s, waltzId);
            }
        }
        else
        {
            waltzName = group.get_name();
        }
        
        // The requested-property checks are made once, and they decide which of the extra
        // directory calls below are made.
        boolean needParentGroups = ProviderUtil.needProperty(requestedProperties, 
            "MemberOfGroups");
        boolean needMemberUsers = ProviderUtil.needProperty(requestedProperties, 
            "Users");
        boolean needMemberGroups = ProviderUtil.needProperty(requestedProperties, 
            "Groups");
        
        GroupInfo groupInfo = new GroupInfo();
        
        // The id becomes SID bytes, matching what getGroupByUniqueId expects back.
        byte [] sid = ProviderUtil.stringToSidFormat(waltzId);      
        groupInfo.setId(sid);
        groupInfo.setDistinguishedName(dn);
        groupInfo.setShortName(waltzName);
        // The same computed value is used for both short name and display name.
        groupInfo.setDisplayName(waltzName);
        groupInfo.setName(dn);
        groupInfo.setContainNestedParentGroups(this.mContainNestedParentGroup);
        
        // MemberOfGroups.
        
        if (needParentGroups && !isCommunity)
        {
            addParentGroups_Waltz(waltzId, groupInfo, true, true);
        }
        
        // Users & Groups.
                     
        if ( (needMemberUsers || needMemberGroups) && !isCommunity )
        {
            addMembers_Waltz(waltzId, groupInfo, needMemberUsers, needMemberGroups);
        }
        
        return groupInfo;
    }
    
    private void addMembers_Waltz(String groupId, GroupInfo groupInfo, 
                                  boolean needMemberUsers, boolean needMemberGroups) 
        throws Exception
    {
        // Role 2 asks for plain members, matching the role legend at the top of the class.
        WaltzGroupMember gm = 
            wzSearchMembersByGroupEntityId(mDSProvider, groupId, 
                                           2, needMemberUsers, 
                                           needMemberGroups);
        
        // Users.
        
        if (needMemberUsers && gm.memberUsers!=null && gm.memberUsers.length>0)
        {
            int len = gm.memberUsers.length;
            String[] dnArr = new String[len];
            for (int i = 0; i < len; i++)
            {
                DSObject dsObj = gm.memberUsers[i];
                // Member users are reported by DN, in the order the directory returned them.
                dnArr[i] = dsObj.get_dn();
            }
            
            groupInfo.setUsers(dnArr);
        }
        
        // Groups.
        
        if (needMemberGroups && gm.memberGroups!=null && gm.memberGroups.length>0)
        {
            int len = gm.memberGroups.length;
            String[] dnArr = new String[len];
            for (int i = 0; i < len; i++)
            {
                DSObject dsObj = gm.memberGroups[i];
                dnArr[i] = dsObj.get_dn();
            }
            
            groupInfo.setGroups(dnArr);
        }
    }
    
    /**
     * Collects a principal's parent SIDs in a LinkedHashMap keyed by string SID, so an entry
     * reached twice, for example through recursion, is kept once with its first DN. Parent groups
     * are added first, then parent communities when requested, then the fixed test community when
     * its system property is set. The keys become MemberOfGroups.
     */
    private void addParentGroups_Waltz(String waltzId, PrincipalInfo principalInfo, 
                                       boolean isGroup, boolean includeParentCommunity) 
        throws Exception
    {
        // Build a map as string SID / objectDN pair.
        // The map keeps insertion order: parent groups first, then parent communities.

        LinkedHashMap<String, ProviderUtil.SidDnPair> map = new LinkedHashMap<String, ProviderUtil.SidDnPair>();

        // 1) Parent group entities.

        boolean waltzRecursion = this.mContainNestedParentGroup;
        // Role 2 (member) and object type 1 (group). Whether nested parents are followed depends
        // on mContainNestedParentGroup.
        DSObject [] groupArr = wzSearchGroupEntitiesByMemberId(mDSProvider, waltzId,
                                         2, 
                                         1, waltzRecursion);   
        
        if (groupArr != null && groupArr.length>0)
        {
            int ArrLen = groupArr.length;
            for (int i = 0; i < ArrLen; i++)
            {
                DSObject group = groupArr[i];
                if (group == null) continue;
                
                // One non-group result aborts the whole lookup; the public callers turn this
                // RuntimeException into E_UNEXPECTED_EXCEPTION.
                if (group.get_type() != 1)
                {
                    throw new RuntimeException("Returned object is not a group.");
                }
                
                String dn = group.get_dn();
                String wid = group.get_id();
                // The map key is the string SID form of the directory id, so duplicates are caught
                // whatever DN each copy reports.
                String sid = SIDConversion.ldapIdToSid(wid);
                
                if (!map.containsKey(sid))
                {
                    ProviderUtil.SidDnPair pair = new ProviderUtil.SidDnPair(sid, dn);
                    map.put(sid, pair);
                }
            }
        }
        
        // 2) Parent Community entities.
        
        if (includeParentCommunity)
        {
        	// The community lookup runs only if the last one succeeded or the retry time has
        	// passed; otherwise the else branch skips the directory entirely.
        	TokenHelper th = TokenHelper.getInstance();
        	if (th.isTokenComplete() || th.isExpired())
        	{
                try
                {
                    // Test hook: toggles a simulated service outage every ten minutes.
                    String test = System.getProperty("ibm.filenet.security.connections.outage", "false");
                    // The property is read on every call, so the simulated outage can be switched
                    // on or off while running.
                    if ("true".equalsIgnoreCase(test))
                    {                        
                        long now = System.currentTimeMillis();
                        // The state flips on the first call at or after mTestChangeTime, and the
                        // next flip is scheduled ten minutes after that call. For example, a call
                        // at t+601,000 flips to down and sets the next flip for t+1,201,000.
                        if (now >= mTestChangeTime)
                        {
                            mTestChangeTime = now + mMinutes10;
                            
                            // Toggle
                            
                            mCommunityServiceDown = !mCommunityServiceDown;                            
                        }
                        if (mCommunityServiceDown)
                        {
                            // While simulated down, the real call is skipped and the same
                            // exception the directory would raise is thrown, so the failure path
                            // below runs as in a real outage.
                            throw new DSOutOfServiceException("Test exception.");
                        }
                    }
                    
                    // Role 3 (owner and member) and type 2 (community), always recursive, so
                    // communities are found whichever way the principal belongs to them.
                    DSObject[] commArr =
                    	wzSearchGroupEntitiesByMemberId(mDSProvider, waltzId,
                                                     3,
                                                     2, true);
                    
                    if (commArr != null && commArr.length > 0)
                    {
                        int ArrLen = commArr.length;
                        for (int i = 0; i < ArrLen; i++)
                        {
                            DSObject community = commArr[i];
                            if (community == null) continue;
                            
                            // Only community entities of type 32 are accepted; any other type
                            // aborts the lookup as with groups.
                            if (community.get_type() != 32)
                            {
                                throw new RuntimeException(
                                    "Returned object is not a ROLE_BASED_LOGICAL_COMMUNITY_ENTITY.");
                            }
                            
                            String wid = community.get_id();
                            // The DN is built from the id instead of read from the entity,
                            // matching the DN that createGroupInfo_Waltz gives the same community.
                            String dn = String.format(commDN, wid);
                            String sid = SIDConversion.ldapIdToSid(wid); 
                            
                            if (!map.containsKey(sid))
                            {                               
                                ProviderUtil.SidDnPair pair = new ProviderUtil.SidDnPair(sid, dn);
                                map.put(sid, pair);								
                            }
                        }
                    }
                    
                    // On success the principal is marked complete, and the shared token is reset
                    // so later callers again query communities.
                    principalInfo.setCompleteMembership(true);
                    th.setTokenComplete(true);
                }
                catch (DSOutOfServiceException ex)
                {
                	// Locks this instance while marking the failure, so the expiry check and the
                	// setting of the retry time run as one step among threads of this provider.
                	synchronized (this)
                    {
	                	// Example: with the retry time still 0, a failure at t=5,000 finds the
	                	// token expired and sets the retry time to 5,000 + TTL. A second failure
	                	// at 5,010 finds it not yet expired and leaves that time unchanged.
	                	long now = System.currentTimeMillis();
	                	
	                	// The principal still carries its parent groups, but it is flagged
	                	// incomplete with the failure time so callers know communities are
	                	// missing.
	                	principalInfo.setCompleteMembership(false);
	                	principalInfo.setFailTime(now);
	                	th.setTokenComplete(false);
	                	
	                	// The retry time is only extended once the previous one has expired.
	                	
	                	if (th.isExpired())
	                	{
		                	th.setEarliestRetryTime(now);
	                	}
                	}
                }
        	}
        	else
        	{
                // While lookups are suppressed, each principal is marked incomplete with the
                // current time, and its parent groups are still returned.
                principalInfo.setCompleteMembership(false);
                principalInfo.setFailTime(System.currentTimeMillis());
        	}
        }
            
        // 3) Test hook: adds a fixed community as parent.
        String test = System.getProperty("ibm.filenet.security.vmm.test", "false");
        // When this system property is "true", the fixed community id below is added as an extra
        // parent after all real ones, unless it is already present.
        if ("true".equalsIgnoreCase(test))
        {
        	String wid = "$IC-C-O-654eca84-16e4-4af7-9e14-2ebe6c440510";
            // Built the same way as real community entries: DN from commDN, key from the SID
            // conversion of the id.
            String dn = String.format(commDN, wid);
            String sid = SIDConversion.ldapIdToSid(wid); 
            
            if (!map.containsKey(sid))
            {                               
                ProviderUtil.SidDnPair pair = new ProviderUtil.SidDnPair(sid, dn);
                map.put(sid, pair);
            }
        }
        
        // Lists each kept SID/DN pair in map order, and only when there is at least one.
        if (logger.isDetailTraceEnabled())
        {
            Iterator<ProviderUtil.SidDnPair> it = map.values().iterator();
            if (it.hasNext())
            {
                logger.traceDetail("Parent groups:");
                while(it.hasNext())
                {
                    String s = it.next().toString();
                    logger.traceDetail("    " + s);
                }
            }
        }
        
        // Keys come out in insertion order: parent groups, then communities, then the test entry.
        // With no parents the result is an empty array, never null.
        Set<String> sidSet = map.keySet();
        String[] sidArr = sidSet.toArray(new String[sidSet.size()]);
        principalInfo.setMemberOfGroups(sidArr);
    }
    
    /**
     * Resolves the RealmInfos; a single Connections realm is created on first call.
     * 
     * @param dirInfos
     * @param provider
     * @return Resolved RealmInfos.
     * @throws NamingException 
     */
    private RealmInfo[] resolveRealmInfos_Waltz(DirectoryInfo[] dirInfos, 
                                        DirectoryServiceProvider provider) 
        throws NamingException
    {
        // The lock makes the check-and-create atomic, so concurrent initialize calls build at most
        // one realm array.
        synchronized (this.mRealmInfoArrayLock)
        {
            // A null or empty array is replaced by one fixed realm. A populated array is kept, so
            // later calls return the first one built.
            if (this.mRealmInfoArr == null || mRealmInfoArr.length == 0)
            {
                // Fixed realm "dc=CollaborationRealm" for the Connections directory.
                
                RealmInfo ri = 
                new RealmInfo("dc=CollaborationRealm", provider,
                              "ConnectionsHost", "ConnectionsPort", 
                              "ConnectionsPrincipal", "ConnectionsCredential", false, null, 
                              "ConnectionsUserBaseDN", "ConnectionsUserSearchFilter",
                              "ConnectionsUserShortNameAttribute", 
                              "ConnectionsUserDisplayNameAttribute",
                              "ConnectionsUserUniqueIDAttribute",
                              "ConnectionsGroupBaseDN", "ConnectionsGroupSearchFilter",
                              "ConnectionsGroupMembershipFilter", 
                              "ConnectionsGroupShortNameAttribute",
                              "ConnectionsGroupDisplayNameAttribute",
                              "ConnectionsGroupUniqueIDAttribute",
                              false);
                
                this.mRealmInfoArr = new RealmInfo[]{ri};
            }
        }
        
        return this.mRealmInfoArr;
    }
    
    ///////////////////////////////////////////////////////////////////////////////////////
    //// WRAPPER methods for Waltz APIs, adding PCH and trace.
    ///////////////////////////////////////////////////////////////////////////////////////
    
    /**
     * Instantiates the DSProvider.
     * 
     * @return The DSProvider instance.
     * @see com.ibm.connections.directory.services.DSProviderFactory#getProfileProvider()
     */
    private DSProvider wzGetProfileProvider()
    {
        DSProvider dsProvider = null;
        
        // Initializes variables for Waltz API.
        
        Meter pchRequestsInProgress = null;     // PCH_SCRIPT_REQUESTS_IN_PROGRESS
        Duration pchRequestDuration = null;     // PCH_SCRIPT_DURATION

        String wzMethod = "getProfileProvider";      
        long sTime = 0;
        long eTime = 0;
        boolean isTimerTraceEnabled = logger.isTimerTraceEnabled();
        
        // No entry trace.
        
        try
        {
            // Initializes timer trace.

            if (isTimerTraceEnabled)
            {
                sTime = ProviderUtil.nanoTime();
            }  
            
            // Initializes PCH.
            
            if (PCH.isRunning)
            {
                pchRequestsInProgress = PCH.lookupMeterByServerCategory
                    (pchProviderName, wzMethod, "Requests In Progress");
                pchRequestDuration    = PCH.lookupDurationByServerCategory
                    (pchProviderName, wzMethod, "Requests", "Duration");
                
                pchRequestsInProgress.incrementValue(1); 
                pchRequestDuration.start();               
            }
            
            // Calls the Waltz API.
            
            dsProvider = DSProviderFactory.INSTANCE.getProfileProvider();
        }
        finally
        {
            if (PCH.isRunning)
            {
                if (pchRequestDuration != null)
                    pchRequestDuration.stop(true);
                if (pchRequestsInProgress != null)
                    pchRequestsInProgress.incrementValue(-1);
            }
            
            // Exit timer trace.
            
            if (isTimerTraceEnabled)
            {
                eTime = ProviderUtil.nanoTime();
                ProviderUtil.logTime(sTime, eTime, logger, "call Waltz API", wzMethod);               
            } 
            
            // No exit trace.
        }
        
        return dsProvider;
    }
    
    /**
     * Searches user entities by exact DN match.
     * 
     * @param dsProvider
     * @param dn
     * @return Matched DSObject, or null if no matching user.
     * @throws DSOutOfServiceException
     * @throws Exception
     * @see com.ibm.connections.directory.services.DSProvider#searchUserByExactDNMatch(java.lang.String)
     */
    private DSObject wzSearchUserByExactDNMatch(DSProvider dsProvider, String dn) 
                    throws Exception
    {
        // Wraps one exact user DN query. It traces the input, starts timing and the PCH counters,
        // makes the call, and in finally undoes the counters, logs the time and traces the output
        // even when the call throws. Exceptions propagate and null means no match. The other wz*
        // wrappers follow this same pattern.
        DSObject dsObj = null;
        
        // Initializes variables for Waltz API.
        
        Meter pchRequestsInProgress = null;     // PCH_SCRIPT_REQUESTS_IN_PROGRESS
        Duration pchRequestDuration = null;     // PCH_SCRIPT_DURATION

        String wzMethod = "searchUserByExactDNMatch";      
        long sTime = 0;
        long eTime = 0;
        // The trace flags are captured once, so the entry and exit traces stay paired even if
        // logging levels change during the call.
        boolean isDetailTraceEnabled = logger.isDetailTraceEnabled();
        boolean isTimerTraceEnabled = logger.isTimerTraceEnabled();
                
        try
        {
            // Traces inputs.
            
            if (isDetailTraceEnabled)
            {
                String s = String.format("Input of %s: userDN=[%s]", wzMethod, dn);
                logger.traceDetail(s);
            }

            // Initializes timer trace.

            if (isTimerTraceEnabled)
            {
                sTime = ProviderUtil.nanoTime();
            }   
            
            // Initializes PCH.
            
            if (PCH.isRunning)
            {
                // The counters are looked up inside the try, so a failed lookup still reaches
                // finally, where the null checks skip stopping anything that was never started.
                pchRequestsInProgress = PCH.lookupMeterByServerCategory
                    (pchProviderName, wzMethod, "Requests In Progress");
                pchRequestDuration    = PCH.lookupDurationByServerCategory
                    (pchProviderName, wzMethod, "Requests", "Duration");
                
                pchRequestsInProgress.incrementValue(1); 
                pchRequestDuration.start();               
            }
            
            // Calls the Waltz API. 
            
            dsObj = dsProvider.searchUserByExactDNMatch(dn);    
        }
        finally
        {
            if (PCH.isRunning)
            {
                // PCH.isRunning is read again here. The null checks cover PCH starting after
                // entry, when nothing was started, as well as a lookup that failed.
                if (pchRequestDuration != null)
                    pchRequestDuration.stop(true);
                if (pchRequestsInProgress != null)
                    pchRequestsInProgress.incrementValue(-1);
            }
            
            // Exit timer trace.
            
            if (isTimerTraceEnabled)
            {
                eTime = ProviderUtil.nanoTime();
                // sTime was set only when the captured timer flag was true, and this uses the same
                // flag, so a real start time is always paired with an end time.
                ProviderUtil.logTime(sTime, eTime, logger, "call Waltz API", wzMethod);               
            }
            
            // Exit trace.
            
            if (isDetailTraceEnabled)
            {               
                // dsObj is still null here either when nothing matched or when the call threw.
                String msg = (dsObj == null) ? "null" : dsObj.toString();
                String s = String.format("Output of %s: DSObject=%s", wzMethod, msg);
                logger.traceDetail(s);
            } 
        }
        
        return dsObj;
    }
    
    /**
     * Searches exact matching request in IDs of Waltz entities.
     * 
     * @param dsProvider
     * @param id
     * @param objType 
     * @return DSObject.
     * @throws DSOutOfServiceException
     * @throws Exception
     * @see com.ibm.connections.directory.services.DSProvider#searchDSObjectByExactIdMatch
     */
    private DSObject wzSearchDSObjectByExactIdMatch(DSProvider dsProvider, String id, 
                                                   int objType) 
                    throws Exception
    {
        // Exact id lookup restricted to objType. The trace names types 0, 1 and 32 and prints any
        // other type as its number.
        DSObject dsObj = null;
        
        // Initializes variables for Waltz API.
        
        Meter pchRequestsInProgress = null;     // PCH_SCRIPT_REQUESTS_IN_PROGRESS
        Duration pchRequestDuration = null;     // PCH_SCRIPT_DURATION

        String wzMethod = "searchDSObjectByExactIdMatch";      
        long sTime = 0;
        long eTime = 0;
        boolean isTimerTraceEnabled = logger.isTimerTraceEnabled();
        boolean isDetailTraceEnabled = logger.isDetailTraceEnabled();
        
        try
        {
            // Traces inputs.
            
            if (isDetailTraceEnabled)
            {
                // The type name exists only for the trace; the number itself is what the directory
                // receives.
                String typeName = null;
                if (objType == 0)
                {
                    typeName = "User";
                }
                else if (objType == 1)
                {
                    typeName = "Group";
                }
                else if (objType == 32)
                {
                    typeName = "ROLE_BASED_LOGICAL_COMMUNITY_ENTITY";
                }
                else
                {
                    typeName = String.valueOf(objType);
                }
                
                String s = String.format("Input of %s: Id=[%s]; ObjectType=%s", 
                    wzMethod, id, typeName);
                logger.traceDetail(s);
            }
                        
            // Initializes timer trace.

            if (isTimerTraceEnabled)
            {
                sTime = ProviderUtil.nanoTime();
            }    
            
            // Initializes PCH.
            
            if (PCH.isRunning)
            {
                pchRequestsInProgress = PCH.lookupMeterByServerCategory
                    (pchProviderName, wzMethod, "Requests In Progress");
                pchRequestDuration    = PCH.lookupDurationByServerCategory
                    (pchProviderName, wzMethod, "Requests", "Duration");
                
                pchRequestsInProgress.incrementValue(1); 
                pchRequestDuration.start();               
            }
            
            // Calls the Waltz API. 
            
            dsObj = dsProvider.searchDSObjectByExactIdMatch(id, objType);       
        }
        finally
        {
            if (PCH.isRunning)
            {
                if (pchRequestDuration != null)
                    pchRequestDuration.stop(true);
                if (pchRequestsInProgress != null)
                    pchRequestsInProgress.incrementValue(-1);
            }
            
            // Exit timer trace.
            
            if (isTimerTraceEnabled)
            {
                eTime = ProviderUtil.nanoTime();
                ProviderUtil.logTime(sTime, eTime, logger, "call Waltz API", wzMethod);                
            }
            
            // Exit trace.
            
            if (isDetailTraceEnabled)
            {               
                // Prints the entity or "null" so a miss shows in the trace as well as a hit.
                String msg = (dsObj == null) ? "null" : dsObj.toString();
                String s = String.format("Output of %s: DSObject=%s", wzMethod, msg);
                logger.traceDetail(s);
            } 
        }
                
        return dsObj;
    }
    
    /**
     * Searches exact matching Email in users of Waltz.
     * 
     * @param dsProvider
     * @param upn
     * @return User DSObject whose Email exactly matches upn parameter.
     * @throws DSOutOfServiceException
     * @throws Exception
     * @see com.ibm.connections.directory.services.DSProvider#searchUserByExactEmailMatch(java.lang.String)
     */
    private DSObject wzSearchUserByExactEmailMatch(DSProvider dsProvider, String upn) 
                    throws Exception
    {
        // Exact email lookup for users; the upn argument goes straight to the email query.
        DSObject dsObj = null;
        
        // Initializes variables for Waltz API.
        
        Meter pchRequestsInProgress = null;     // PCH_SCRIPT_REQUESTS_IN_PROGRESS
        Duration pchRequestDuration = null;     // PCH_SCRIPT_DURATION

        String wzMethod = "searchUserByExactEmailMatch";      
        long sTime = 0;
        long eTime = 0;
        boolean isTimerTraceEnabled = logger.isTimerTraceEnabled();
        boolean isDetailTraceEnabled = logger.isDetailTraceEnabled();
                
        try
        {
            // Traces inputs.
            
            if (isDetailTraceEnabled)
            {
                String s = String.format("Input of %s: Email=[%s]", wzMethod, upn);
                logger.traceDetail(s);
            }
            
            // Initializes timer trace.

            if (isTimerTraceEnabled)
            {
                sTime = ProviderUtil.nanoTime();
            }  
            
            // Initializes PCH.
            
            if (PCH.isRunning)
            {
                pchRequestsInProgress = PCH.lookupMeterByServerCategory
                    (pchProviderName, wzMethod, "Requests In Progress");
                pchRequestDuration    = PCH.lookupDurationByServerCategory
                    (pchProviderName, wzMethod, "Requests", "Duration");
                
                pchRequestsInProgress.incrementValue(1); 
                pchRequestDuration.start();               
            }
            
            // Calls the Waltz API. 
            
            dsObj = dsProvider.searchUserByExactEmailMatch(upn);    
        }
        finally
        {
            if (PCH.isRunning)
            {
                if (pchRequestDuration != null)
                    pchRequestDuration.stop(true);
                if (pchRequestsInProgress != null)
                    pchRequestsInProgress.incrementValue(-1);
            }
            
            // Exit timer trace.
            
            if (isTimerTraceEnabled)
            {
                eTime = ProviderUtil.nanoTime();
                ProviderUtil.logTime(sTime, eTime, logger, "call Waltz API", wzMethod);               
            }
            
            // Exit trace.
            
            if (isDetailTraceEnabled)
            {               
                // As in the other exact wrappers, null stands for no match or a failed call.
                String msg = (dsObj == null) ? "null" : dsObj.toString();
                String s = String.format("Output of %s: DSObject=%s", wzMethod, msg);
                logger.traceDetail(s);
            } 
        }
        
        return dsObj;
    }
    
    /**
     * Searches exact matching loginUserName in users of Waltz.
     * 
     * @param dsProvider
     * @param loginName
     * @return User DSObject whose loginName exactly matches loginName parameter.
     * @throws DSOutOfServiceException
     * @throws Exception
     * @see com.ibm.connections.directory.services.DSProvider#searchUserByExactLoginUserNameMatch(java.lang.String, java.lang.String)
     */
    private DSObject wzSearchUserByExactLoginUserNameMatch(DSProvider dsProvider, String loginName) 
                    throws Exception
    {
        DSObject dsObj = null;
        String orgId = null;
        
        // Initializes variables for Waltz API.
        
        Meter pchRequestsInProgress = null;     // PCH_SCRIPT_REQUESTS_IN_PROGRESS
        Duration pchRequestDuration = null;     // PCH_SCRIPT_DURATION

        String wzMethod = "searchUserByExactLoginUserNameMatch";      
        long sTime = 0;
        long eTime = 0;
        boolean isTimerTraceEnabled = logger.isTimerTraceEnabled();
        boolean isDetailTraceEnabled = logger.isDetailTraceEnabled();
                
        try
        {
            // Traces inputs.
            
            if (isDetailTraceEnabled)
            {
                String s = String.format("Input of %s: loginUserName=[%s]; orgId=[%s]", 
                    wzMethod, loginName, orgId);
                logger.traceDetail(s);
            }          
            
            // Initializes timer trace.

            if (isTimerTraceEnabled)
            {
                sTime = ProviderUtil.nanoTime();
            }  
            
            // Initializes PCH.
            
            if (PCH.isRunning)
            {
                pchRequestsInProgress = PCH.lookupMeterByServerCategory
                    (pchProviderName, wzMethod, "Requests In Progress");
                pchRequestDuration    = PCH.lookupDurationByServerCategory
                    (pchProviderName, wzMethod, "Requests", "Duration");
                
                pchRequestsInProgress.incrementValue(1); 
                pchRequestDuration.start();               
            }
            
            // Calls the Waltz API. 
            
            dsObj = dsProvider.searchUserByExactLoginUserNameMatch(loginName, orgId);    
        }
        finally
        {
            if (PCH.isRunning)
            {
                if (pchRequestDuration != null)
                    pchRequestDuration.stop(true);
                if (pchRequestsInProgress != null)
                    pchRequestsInProgress.incrementValue(-1);
            }
            
            // Exit timer trace.
            
            if (isTimerTraceEnabled)
            {
                eTime = ProviderUtil.nanoTime();
                ProviderUtil.logTime(sTime, eTime, logger, "call Waltz API", wzMethod);               
            }
            
            // Exit trace.
            
            if (isDetailTraceEnabled)
            {               
                String msg = (dsObj == null) ? "null" : dsObj.toString();
                String s = String.format("Output of %s: DSObject=%s", wzMethod, msg);
                logger.traceDetail(s);
            } 
        }
        
        return dsObj;
    }
    
    /**
     * Searches exact matching loginUserName in accounts of Waltz.
     * 
     * @param dsProvider
     * @param loginName
     * @return DSObject whose loginName exactly matches loginName parameter.
     * @throws DSOutOfServiceException
     * @throws Exception
     * @see com.ibm.connections.directory.services.DSProvider#searchAccountByExactLoginUserNameMatch(java.lang.String)
     */
    private DSObject wzSearchAccountByExactLoginUserNameMatch(DSProvider dsProvider, String loginName) 
                    throws Exception
    {
        // Exact login-name lookup over all accounts. No type filter is applied here;
        // getUserByShortName_LoginName checks for type 0 itself.
        DSObject dsObj = null;
        
        // Initializes variables for Waltz API.
        
        Meter pchRequestsInProgress = null;     // PCH_SCRIPT_REQUESTS_IN_PROGRESS
        Duration pchRequestDuration = null;     // PCH_SCRIPT_DURATION

        String wzMethod = "searchAccountByExactLoginUserNameMatch";      
        long sTime = 0;
        long eTime = 0;
        boolean isTimerTraceEnabled = logger.isTimerTraceEnabled();
        boolean isDetailTraceEnabled = logger.isDetailTraceEnabled();
                
        try
        {
            // Traces inputs.
            
            if (isDetailTraceEnabled)
            {
                String s = String.format("Input of %s: loginUserName=[%s]", 
                    wzMethod, loginName);
                logger.traceDetail(s);
            }          
            
            // Initializes timer trace.

            if (isTimerTraceEnabled)
            {
                sTime = ProviderUtil.nanoTime();
            }  
            
            // Initializes PCH.
            
            if (PCH.isRunning)
            {
                // Counters are keyed by the API method name, so each wrapped directory method gets
                // its own in-progress meter and duration.
                pchRequestsInProgress = PCH.lookupMeterByServerCategory
                    (pchProviderName, wzMethod, "Requests In Progress");
                pchRequestDuration    = PCH.lookupDurationByServerCategory
                    (pchProviderName, wzMethod, "Requests", "Duration");
                
                pchRequestsInProgress.incrementValue(1); 
                pchRequestDuration.start();               
            }
            
            // Calls the Waltz API. 
            
            dsObj = dsProvider.searchAccountByExactLoginUserNameMatch(loginName);    
        }
        finally
        {
            if (PCH.isRunning)
            {
                if (pchRequestDuration != null)
                    pchRequestDuration.stop(true);
                if (pchRequestsInProgress != null)
                    pchRequestsInProgress.incrementValue(-1);
            }
            
            // Exit timer trace.
            
            if (isTimerTraceEnabled)
            {
                eTime = ProviderUtil.nanoTime();
                ProviderUtil.logTime(sTime, eTime, logger, "call Waltz API", wzMethod);               
            }
            
            // Exit trace.
            
            if (isDetailTraceEnabled)
            {               
                String msg = (dsObj == null) ? "null" : dsObj.toString();
                String s = String.format("Output of %s: DSObject=%s", wzMethod, msg);
                logger.traceDetail(s);
            } 
        }
        
        return dsObj;
    }
    
    /**
     * Searches group entities by exact DN match.
     * 
     * @param dsProvider
     * @param dn
     * @return Matched DSObject, or null if no matching group.
     * @throws DSOutOfServiceException
     * @throws Exception
     * @see com.ibm.connections.directory.services.DSProvider#searchGroupByExactDNMatch(java.lang.String)
     */
    private DSObject wzSearchGroupByExactDNMatch(DSProvider dsProvider, String dn) 
                    throws Exception
    {
        // Exact DN lookup for groups; the result's type is checked by getGroupByDN_Waltz.
        DSObject dsObj = null;
        
        // Initializes variables for Waltz API.
        
        Meter pchRequestsInProgress = null;     // PCH_SCRIPT_REQUESTS_IN_PROGRESS
        Duration pchRequestDuration = null;     // PCH_SCRIPT_DURATION

        String wzMethod = "searchGroupByExactDNMatch";      
        long sTime = 0;
        long eTime = 0;
        boolean isDetailTraceEnabled = logger.isDetailTraceEnabled();
        boolean isTimerTraceEnabled = logger.isTimerTraceEnabled();
                
        try
        {
            // Traces inputs.
            
            if (isDetailTraceEnabled)
            {
                String s = String.format("Input of %s: GroupDN=[%s]", wzMethod, dn);
                logger.traceDetail(s);
            }
            
            // Initializes timer trace.

            if (isTimerTraceEnabled)
            {
                sTime = ProviderUtil.nanoTime();
            }  
            
            // Initializes PCH.
            
            if (PCH.isRunning)
            {
                pchRequestsInProgress = PCH.lookupMeterByServerCategory
                    (pchProviderName, wzMethod, "Requests In Progress");
                pchRequestDuration    = PCH.lookupDurationByServerCategory
                    (pchProviderName, wzMethod, "Requests", "Duration");
                
                pchRequestsInProgress.incrementValue(1); 
                pchRequestDuration.start();               
            }
            
            // Calls the Waltz API. 
            
            dsObj = dsProvider.searchGroupByExactDNMatch(dn);    
        }
        finally
        {
            if (PCH.isRunning)
            {
                if (pchRequestDuration != null)
                    pchRequestDuration.stop(true);
                if (pchRequestsInProgress != null)
                    pchRequestsInProgress.incrementValue(-1);
            }
            
            // Exit timer trace.
            
            if (isTimerTraceEnabled)
            {
                eTime = ProviderUtil.nanoTime();
                ProviderUtil.logTime(sTime, eTime, logger, "call Waltz API", wzMethod);               
            }
            
            // Exit trace.
            
            if (isDetailTraceEnabled)
            {                
                String msg = (dsObj == null) ? "null" : dsObj.toString();
                String s = String.format("Output of %s: DSObject=%s", wzMethod, msg);
                logger.traceDetail(s);
            } 
        }
        
        return dsObj;
    }
        
    /**
     * Searches Waltz entities whose name contains a substring of input name.
     * 
     * @param dsProvider
     * @param name
     * @param objType 
     * @param limit
     * @return Entity arrays.
     * @throws DSOutOfServiceException
     * @throws Exception
     * @see com.ibm.connections.directory.services.DSProvider#searchDSObjectByNameSubstringQuery
     */
    private DSObject[] wzSearchDSObjectByNameSubstringQuery
                        (DSProvider dsProvider, String name, int objType, int limit)
        throws Exception
    {
        // Substring name search of the given object type. The limit passes straight through, and
        // callers use 0 when they filter for exact matches themselves, as in the group short-name
        // lookup and exact searches.
        DSObject[] principals = null;
        
        // Initializes variables for Waltz API.
        
        Meter pchRequestsInProgress = null;     // PCH_SCRIPT_REQUESTS_IN_PROGRESS
        Duration pchRequestDuration = null;     // PCH_SCRIPT_DURATION

        String wzMethod = "searchDSObjectByNameSubstringQuery";      
        long sTime = 0;
        long eTime = 0;
        boolean isDetailTraceEnabled = logger.isDetailTraceEnabled();
        boolean isTimerTraceEnabled = logger.isTimerTraceEnabled();
                
        try
        {
            // Traces inputs.
            
            if (isDetailTraceEnabled)
            {
                // Only user and group names are spelled out, since callers here pass type 0 or 1.
                String typeName = null;
                if (objType == 0)
                {
                    typeName = "User";
                }
                else if (objType == 1)
                {
                    typeName = "Group";
                }
                else
                {
                    typeName = String.valueOf(objType);
                }
                
                String s = String.format("Input of %s: Name=[%s]; ObjectType=%s; limit=%d", 
                    wzMethod, name, typeName, limit);
                logger.traceDetail(s);
            }
            
            // Initializes timer trace.

            if (isTimerTraceEnabled)
            {
                sTime = ProviderUtil.nanoTime();
            }  
            
            // Initializes PCH.
            
            if (PCH.isRunning)
            {
                pchRequestsInProgress = PCH.lookupMeterByServerCategory
                    (pchProviderName, wzMethod, "Requests In Progress");
                pchRequestDuration    = PCH.lookupDurationByServerCategory
                    (pchProviderName, wzMethod, "Requests", "Duration");
                
                pchRequestsInProgress.incrementValue(1); 
                pchRequestDuration.start();               
            }
            
            // Calls the Waltz API. 
            
            principals = dsProvider.searchDSObjectByNameSubstringQuery(name, objType, limit, null); 
        }
        finally
        {
            if (PCH.isRunning)
            {
                if (pchRequestDuration != null)
                    pchRequestDuration.stop(true);
                if (pchRequestsInProgress != null)
                    pchRequestsInProgress.incrementValue(-1);
            }
            
            // Exit timer trace.
            
            if (isTimerTraceEnabled)
            {
                eTime = ProviderUtil.nanoTime();
                ProviderUtil.logTime(sTime, eTime, logger, "call Waltz API", wzMethod);                
            }
            
            // Exit trace.
            
            if (isDetailTraceEnabled)
            {              
                String s = String.format("Output of %s:", wzMethod);
                logger.traceDetail(s);
                
                // Results are numbered from 1 in the trace, and null entries appear as "null"
                // instead of being skipped.
                if (principals == null || principals.length == 0)
                {
                    logger.traceDetail("<Empty>");
                }
                else
                {
                    int len = principals.length;
                    for (int i = 0; i < len; i++)
                    {
                        DSObject dsObj = principals[i];
                        String ss = (dsObj == null) ? "null" : dsObj.toString();
                        String msg = String.format("\t%d) %s", i + 1, ss);
                        logger.traceDetail(msg);
                    }
                }
            }
        }
    
        return principals;
    }
    
    /**
     * Searches parent group entities of the member by its ID.
     *
     * @param dsProvider
     * @param id
     * @param role 
     * @param objType  2 for communities, otherwise groups.
     * @param recursion 
     * @return Parent group entity array.
     * @throws DSOutOfServiceException
     * @throws Exception
     * @see com.ibm.connections.directory.services.DSProvider#searchGroupEntitiesByMemberId
     */
    private DSObject[] wzSearchGroupEntitiesByMemberId
                                (DSProvider dsProvider, String id, int role, int objType, boolean recursion)
        throws Exception
    {
        // Fetches the containers of a member id. From the returned collection, type 2 takes the
        // role-based community entities and any other type takes the group entities for the given
        // role. A null collection gives null.
        DSObject[] parentGroups = null;
        
        // Initializes variables for Waltz API.
        
        Meter pchRequestsInProgress = null;     // PCH_SCRIPT_REQUESTS_IN_PROGRESS
        Duration pchRequestDuration = null;     // PCH_SCRIPT_DURATION

        String wzMethod = "searchGroupEntitiesByMemberId";      
        long sTime = 0;
        long eTime = 0;
        boolean isDetailTraceEnabled = logger.isDetailTraceEnabled();
        boolean isTimerTraceEnabled = logger.isTimerTraceEnabled();
                
        try
        {
            // Traces inputs.
            
            if (isDetailTraceEnabled)
            {
                String roleName = null;
                // Role 1 is owner, 2 member and 3 both, matching the legend at the top of the
                // class; others print as numbers.
                if (role == 2)
                {
                    roleName = "MEMBER";
                }
                else if (role == 1)
                {
                    roleName = "OWNER";
                }
                else if (role == 3)
                {
                    roleName = "ALL";
                }
                else
                {
                    roleName = String.valueOf(role);
                }
                
                String typeName = null;
                if (objType == 0)
                {
                    typeName = "User";
                }
                else if (objType == 1)
                {
                    typeName = "Group";
                }
                else if (objType == 2)
                {
                    typeName = "Community";
                }
                else
                {
                    typeName = String.valueOf(objType);
                }
                
                String s = String.format("Input of %s: Id=[%s]; Role=%s; Type=%s; Recursion=%s", 
                    wzMethod, id, roleName, typeName, String.valueOf(recursion));
                logger.traceDetail(s);
            }
            
            // Initializes timer trace.

            if (isTimerTraceEnabled)
            {
                sTime = ProviderUtil.nanoTime();
            }  
            
            // Initializes PCH.
            
            if (PCH.isRunning)
            {
                pchRequestsInProgress = PCH.lookupMeterByServerCategory
                    (pchProviderName, wzMethod, "Requests In Progress");
                pchRequestDuration    = PCH.lookupDurationByServerCategory
                    (pchProviderName, wzMethod, "Requests", "Duration");
                
                pchRequestsInProgress.incrementValue(1); 
                pchRequestDuration.start();               
            }
            
            // Calls the Waltz API.
            
            DSGroupEntityCollection groupColl = 
                dsProvider.searchGroupEntitiesByMemberId(id, role, objType, recursion); 
            
            if (groupColl != null)
            {
                // Communities and groups come out of the same collection through different
                // getters, so objType decides which list the caller receives.
                if (objType == 2)
                {
                    parentGroups = groupColl.getRoleBasedLogicalCommunityEntities();
                }
                else
                {
                    // The same role used in the query selects which group list is returned, for
                    // example role 2 for member groups.
                    parentGroups = groupColl.getGroupEntitiesByRole(role);
                }
            }
        }
        finally
        {
            if (PCH.isRunning)
            {
                if (pchRequestDuration != null)
                    pchRequestDuration.stop(true);
                if (pchRequestsInProgress != null)
                    pchRequestsInProgress.incrementValue(-1);
            }
            
            // Exit timer trace.
            
            if (isTimerTraceEnabled)
            {
                eTime = ProviderUtil.nanoTime();
                ProviderUtil.logTime(sTime, eTime, logger, "call Waltz API", wzMethod);             
            }
            
            // Exit trace.
            
            if (isDetailTraceEnabled)
            {              
                String s = String.format("Output of %s:", wzMethod);
                logger.traceDetail(s);
                
                if (parentGroups == null || parentGroups.length == 0)
                {
                    logger.traceDetail("<Empty>");
                }
                else
                {
                    int len = parentGroups.length;
                    for (int i = 0; i < len; i++)
                    {
                        DSObject dsObj = parentGroups[i];
                        String ss = (dsObj == null) ? "null" : dsObj.toString();
                        String msg = String.format("\t%d) %s", i + 1, ss);
                        logger.traceDetail(msg);
                    }
                }
            }
        }
        
        return parentGroups;
    }
    
    /**
     * Search for user / group members of the group entity by its ID.
     * 
     * @param dsProvider
     * @param id
     * @param role
     * @param needMemberUsers 
     * @param needMemberGroups
     * @return WaltzGroupMember.
     * @throws DSOutOfServiceException
     * @throws Exception
     * @see com.ibm.connections.directory.services.DSProvider#searchMembersByGroupEntityId
     */
    private WaltzGroupMember wzSearchMembersByGroupEntityId
                                 (DSProvider dsProvider, String id, int role, 
                                  boolean needMemberUsers, boolean needMemberGroups)
        throws Exception
    {
        // The holder is created before the call, so a search with no members returns it with both
        // arrays null instead of returning null.
        WaltzGroupMember gm = new WaltzGroupMember();
        
        // Initializes variables for Waltz API.
        
        Meter pchRequestsInProgress = null;     // PCH_SCRIPT_REQUESTS_IN_PROGRESS
        Duration pchRequestDuration = null;     // PCH_SCRIPT_DURATION

        String wzMethod = "searchMembersByGroupEntityId";     
        long sTime = 0;
        long eTime = 0;
        boolean isDetailTraceEnabled = logger.isDetailTraceEnabled();
        boolean isTimerTraceEnabled = logger.isTimerTraceEnabled();
                
        try
        {
            if (isDetailTraceEnabled)
            {
                String roleName = null;
                // The role name is used only in the trace; the number goes to the directory.
                if (role == 2)
                {
                    roleName = "MEMBER";
                }
                else if (role == 1)
                {
                    roleName = "OWNER";
                }
                else if (role == 3)
                {
                    roleName = "ALL";
                }
                else
                {
                    roleName = String.valueOf(role);
                }         
                
                String s = String.format("Input of %s: Id=[%s]; Role=%s", wzMethod, id, roleName);
                logger.traceDetail(s);
            }
            
            // Initializes timer trace.
            
            if (isTimerTraceEnabled)
            {
                sTime = ProviderUtil.nanoTime();
            }   
            
            // Initializes PCH.
            
            if (PCH.isRunning)
            {
                pchRequestsInProgress = PCH.lookupMeterByServerCategory
                    (pchProviderName, wzMethod, "Requests In Progress");
                pchRequestDuration    = PCH.lookupDurationByServerCategory
                    (pchProviderName, wzMethod, "Requests", "Duration");
                
                pchRequestsInProgress.incrementValue(1); 
                pchRequestDuration.start();               
            }
            
            // Calls the Waltz API.
            
            DSObject[] memberArr = 
                dsProvider.searchMembersByGroupEntityId(id, role, 1, 0L, false); 
            
            // One call returns all members, which are then split by type: 0 into memberUsers and 1
            // into memberGroups. Members of any other type are dropped.
            if (memberArr != null && memberArr.length>0)
            {
                // Users.                 
                if (needMemberUsers)
                    gm.memberUsers = DSObject.getSubsetByType(memberArr, 0);
                // Groups.
                if (needMemberGroups)
                    gm.memberGroups = DSObject.getSubsetByType(memberArr, 1);
            }
        }
        finally
        {
            if (PCH.isRunning)
            {
                if (pchRequestDuration != null)
                    pchRequestDuration.stop(true);
                if (pchRequestsInProgress != null)
                    pchRequestsInProgress.incrementValue(-1);
            }
            
            // Exit timer trace.
            
            if (isTimerTraceEnabled)
            {
                eTime = ProviderUtil.nanoTime();
                ProviderUtil.logTime(sTime, eTime, logger, "call Waltz API", wzMethod);       
            }
            
            // Exit trace.
            
            if (isDetailTraceEnabled)
            {              
                String s = String.format("Output of %s:", wzMethod);
                logger.traceDetail(s);
                
                // MemberUsers.
                if (needMemberUsers)
                {
                    // Only the requested member kinds are traced, matching which arrays may have
                    // been filled.
                    logger.traceDetail("MemberUsers:");
                    if (gm.memberUsers == null || gm.memberUsers.length == 0)
                    { 
                        logger.traceDetail("<Empty>");
                    }
                    else
                    {
                        int len = gm.memberUsers.length;
                        for (int i = 0; i < len; i++)
                        {
                            DSObject dsObj = gm.memberUsers[i];
                            String ss = (dsObj == null) ? "null" : dsObj.toString();
                            String msg = String.format("\t%d) %s", i + 1, ss);
                            logger.traceDetail(msg);
                        }
                    }
                }
                // MemberGroups.
                if (needMemberGroups)
                {
                    logger.traceDetail("MemberGroups:");
                    if (gm.memberGroups == null || gm.memberGroups.length == 0)
                    { 
                        logger.traceDetail("<Empty>");
                    }
                    else
                    {
                        int len = gm.memberGroups.length;
                        for (int i = 0; i < len; i++)
                        {
                            DSObject dsObj = gm.memberGroups[i];
                            String ss = (dsObj == null) ? "null" : dsObj.toString();
                            String msg = String.format("\t%d) %s", i + 1, ss);
                            logger.traceDetail(msg);
                        }
                    }
                }
            } 
        }
        
        return gm;
    }
    
    /**
     * Searches user entities whose user name contains a substring of input userName
     * parameter.
     * 
     * @param dsProvider
     * @param name 
     * @param limit
     * @return Users whose user name contains a substring of input userName.
     * @throws DSOutOfServiceException
     * @throws Exception
     * @see com.ibm.connections.directory.services.DSProvider#searchUserByLoginNameSubstringQuery(java.lang.String, int)
     */
    private DSObject[] wzSearchUserByLoginNameSubstringQuery
                           (DSProvider dsProvider, String name, int limit) 
        throws Exception
    {
        // Login-name substring search for users. getUserByShortName_Waltz passes limit 0 and
        // filters for exact matches itself.
        DSObject[] principals = null;
        
        // Initializes variables for Waltz API.
        
        Meter pchRequestsInProgress = null;     // PCH_SCRIPT_REQUESTS_IN_PROGRESS
        Duration pchRequestDuration = null;     // PCH_SCRIPT_DURATION

        String wzMethod = "searchUserByLoginNameSubstringQuery";     
        long sTime = 0;
        long eTime = 0;
        boolean isDetailTraceEnabled = logger.isDetailTraceEnabled();
        boolean isTimerTraceEnabled = logger.isTimerTraceEnabled();
        
        try
        {
            if (isDetailTraceEnabled)
            {
                String s = String.format("Input of %s: Name=[%s]; limit=%d", 
                    wzMethod, name, limit);
                logger.traceDetail(s);
            }
            
            // Initializes timer trace.
            
            if (isTimerTraceEnabled)
            {
                sTime = ProviderUtil.nanoTime();
            }    
            
            // Initializes PCH.
            
            if (PCH.isRunning)
            {
                pchRequestsInProgress = PCH.lookupMeterByServerCategory
                    (pchProviderName, wzMethod, "Requests In Progress");
                pchRequestDuration    = PCH.lookupDurationByServerCategory
                    (pchProviderName, wzMethod, "Requests", "Duration");
                
                pchRequestsInProgress.incrementValue(1); 
                pchRequestDuration.start();               
            }
            
            // Calls the Waltz API. 
            
            principals = dsProvider.searchUserByLoginNameSubstringQuery(name, limit);    
        }
        finally
        {
            if (PCH.isRunning)
            {
                if (pchRequestDuration != null)
                    pchRequestDuration.stop(true);
                if (pchRequestsInProgress != null)
                    pchRequestsInProgress.incrementValue(-1);
            }
            
            // Exit timer trace.
            
            if (isTimerTraceEnabled)
            {
                eTime = ProviderUtil.nanoTime();
                ProviderUtil.logTime(sTime, eTime, logger, "call Waltz API", wzMethod);
            }
            
            // Exit trace.
            
            if (isDetailTraceEnabled)
            {              
                String s = String.format("Output of %s:", wzMethod);
                logger.traceDetail(s);
                
                // Traces "<Empty>" both for a null result and for an empty array, so the two look
                // alike in the log.
                if (principals == null || principals.length == 0)
                {
                    logger.traceDetail("<Empty>");
                }
                else
                {
                    int len = principals.length;
                    for (int i = 0; i < len; i++)
                    {
                        DSObject dsObj = principals[i];
                        String ss = (dsObj == null) ? "null" : dsObj.toString();
                        String msg = String.format("\t%d) %s", i + 1, ss);
                        logger.traceDetail(msg);
                    }
                }
            }
        }
         
        return principals;
    }
    
} // end of VMMProviderWaltzImpl class
