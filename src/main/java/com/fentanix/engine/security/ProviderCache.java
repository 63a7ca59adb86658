package com.fentanix.engine.security;

import com.fentanix.api.core.ObjectReference;
import com.fentanix.api.property.Properties;
import com.fentanix.api.security.Group;
import com.fentanix.api.security.SecurityPrincipal;
import com.fentanix.api.security.User;
import com.fentanix.apiimpl.core.SecurityPrincipalImpl;
import com.fentanix.apiimpl.perflog.Perflog;
import com.fentanix.apiimpl.util.CacheEntry;
import com.fentanix.apiimpl.util.ConcurrentCache;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.context.DomainContext;
import com.fentanix.engine.gcd.GCD;
import com.fentanix.engine.gcd.GCDAttributeId;
import com.fentanix.engine.gcd.GCDObject;
import com.fentanix.engine.gcd.GCDObjectType;
import com.fentanix.engine.gcd.ServerConfigHelper;
import com.fentanix.engine.util.Logger;

/**
 * Provider Cache Class 
 *
 */
public class ProviderCache {
    private static Logger logger        = Logger.getLogger(ProviderCache.class, SubSystem.Security);
    private static Perflog perfLogger  = Perflog.Instance();
    
    public static final int DEFAULT_CACHE_TTL = 60 * 60; // 60 minutes
    public static final int DEFAULT_CACHE_SIZE = 8192;

    /**
     * A single JVM-wide switch. When false, every add method stores nothing and every lookup
     * returns null or false.
     */
    private static boolean cachingEnabled = !ConfigValueLookup.getValueAsBoolean("com.fentanix.engine.security.DisableProviderCache", false);

    private static boolean gTraceExcessive = ConfigValueLookup.getValueAsBoolean("com.fentanix.engine.security.TraceExcessive", false);

    private ConcurrentCache mapSidToUAT = null;
    private ConcurrentCache mapNameToNoUAT = null;
    private ConcurrentCache mapNameToSid = null;
    private GCDObject cacheConfig = null;
    private ConcurrentCache mapSidToSecurityPrincipal = null; 
    private ConcurrentCache mapNameToParentsInfo = null;
    private String domainName = null;
    
    static {
        // Static initializers run in textual order, so cachingEnabled and logger are already set
        // when this block runs. The flag is read once per class load, so changing the property
        // later has no effect.
        if (false == cachingEnabled)
        {
            logger.warn("SecurityProvider cache is disabled. To enable caching, " +
            		"remove JVM property 'com.fentanix.engine.security.DisableProviderCache'" +
            		" or set to false.");
        }
    }

    
    /**
     * Construct a ProviderCache for specified domain.
     * @param domName
     */
    protected ProviderCache(String domName) {
    	// domName becomes a prefix, as in "dom-Sid To SecurityPrincipal Cache", so caches of
    	// different domains get distinct names.
    	domainName = domName;
    	String pref = domName + '-';
    	
    	if (GCD.domainExists()) {
    		cacheConfig = ServerConfigHelper.getConfigObject(GCDObjectType.SERVER_CACHE_CONFIGURATION);
    		int principalCacheTTL = cacheConfig.getIntegerValue(GCDAttributeId.PRINCIPAL_CACHE_ENTRY_TTL, 0, DEFAULT_CACHE_TTL);
    		int principalCacheMaxSize = cacheConfig.getIntegerValue(GCDAttributeId.PRINCIPAL_CACHE_MAX_ENTRIES, 0, DEFAULT_CACHE_SIZE);
    		int tokenCacheTTL = cacheConfig.getIntegerValue(GCDAttributeId.USER_TOKEN_CACHE_ENTRY_TTL, 0, DEFAULT_CACHE_TTL);
    		int tokenCacheMaxSize = cacheConfig.getIntegerValue(GCDAttributeId.USER_TOKEN_CACHE_MAX_ENTRIES, 0, DEFAULT_CACHE_SIZE);
    		// One SID is stored under several names: login, short, distinguished, Name and Email.
    		// So this map is sized at four times the principal limit, e.g. 8192 -> 32768 entries.
    		mapNameToSid = new ConcurrentCache(false, principalCacheTTL, 4*principalCacheMaxSize, null, pref+"Principal Name To Sid Cache" , pref+"SecurityProviderCache" , true);
    		mapSidToSecurityPrincipal = new ConcurrentCache(false, principalCacheTTL, principalCacheMaxSize, null , pref+"Sid To SecurityPrincipal Cache", pref+"SecurityProviderCache" , true); 
    		mapSidToUAT = new ConcurrentCache(false, tokenCacheTTL, tokenCacheMaxSize, null , pref+"Principal To SidList Cache" , pref+"SecurityProviderCache" , true);
    		// Created without the name arguments the other caches get.
    		mapNameToNoUAT = new ConcurrentCache(false, tokenCacheTTL, tokenCacheMaxSize);
    		mapNameToParentsInfo = new ConcurrentCache(false, tokenCacheTTL, tokenCacheMaxSize, null , pref+"Name To Principal With Parents Cache", pref+"SecurityProviderCache" , true);

            if (logger.isSummaryTraceEnabled()) {
                String domainPart=String.format("Domain=%s; ",domName);
                logger.traceSummary(domainPart + "PrincipalCacheTTL = " + principalCacheTTL);
                logger.traceSummary(domainPart + "PrincipalCacheMaxSize = " + principalCacheMaxSize);
                logger.traceSummary(domainPart + "UserTokenCacheTTL = " + tokenCacheTTL);
                logger.traceSummary(domainPart + "UserTokenCacheMaxSize = " + tokenCacheMaxSize);
            }
    	} else {
    		// No domain available: fall back to default cache settings
    		cacheConfig = null;
    		mapSidToUAT = new ConcurrentCache(false, DEFAULT_CACHE_TTL, DEFAULT_CACHE_SIZE, null , pref+"Principal To SidList Cache" , pref+"SecurityProviderCache" , true); 
    		// TTL 0 here, while the domain branch gives this map the token TTL. expireOldUAT
    		// treats TTL 0 as TTL checking disabled.
    		mapNameToNoUAT = new ConcurrentCache(false, 0, DEFAULT_CACHE_SIZE);
    		// Same 4x name-to-SID ratio as the domain branch: 8192 * 4 = 32768.
    		mapNameToSid = new ConcurrentCache(false, DEFAULT_CACHE_TTL, DEFAULT_CACHE_SIZE*4, null , pref+"Principal Name To Sid Cache" , pref+"SecurityProviderCache" , true); 
    		mapSidToSecurityPrincipal = new ConcurrentCache(false, DEFAULT_CACHE_TTL, DEFAULT_CACHE_SIZE, null , pref+"Sid To SecurityPrincipal Cache", pref+"SecurityProviderCache" , true); 
    		mapNameToParentsInfo = new ConcurrentCache(false, DEFAULT_CACHE_TTL, DEFAULT_CACHE_SIZE, null , pref+"Name To Principal With Parents Cache", pref+"SecurityProviderCache" , true);

            if (logger.isSummaryTraceEnabled()) {
                String domainPart=String.format("Domain=%s; ",domName);
                logger.traceSummary(domainPart + "PrincipalCacheTTL = " + DEFAULT_CACHE_TTL);
                logger.traceSummary(domainPart + "PrincipalCacheMaxSize = " + DEFAULT_CACHE_SIZE);
                logger.traceSummary(domainPart + "UserTokenCacheTTL = " + DEFAULT_CACHE_TTL);
                logger.traceSummary(domainPart + "UserTokenCacheMaxSize = " + DEFAULT_CACHE_SIZE);
            }
    	}


    }
    
    /**
     * Returns the ProviderCache for the current domain.
     * @return ProviderCache instance
     */
	protected static ProviderCache getCurrent() {
		// The cache is owned by the domain's directory context. No instance is kept here.
		return getInstance(DomainContext.getCurrent());
	}

    /**
     * Returns the ProviderCache for the master domain.
     * @return ProviderCache instance
     */
	protected static ProviderCache getMaster() {
		return getInstance(DomainContext.getMaster());
	}

    /**
     * Returns the ProviderCache for the specified domain.
     * @return ProviderCache instance
     */
    protected static ProviderCache getInstance(DomainContext domCtx)
    {
        return domCtx.getDirectoryContext().getProviderCache();
    }

    /**
     * Updates the time to live for principal cache entries.
     * @param ttl
     */
    protected void setPrincipalCacheTTL(int ttl) {
    	// Both principal maps share one TTL. The token maps are set separately in
    	// setTokenCacheTTL.
    	mapNameToSid.setTTL(ttl);
    	mapSidToSecurityPrincipal.setTTL(ttl);
        if (logger.isSummaryTraceEnabled()) {
            logger.traceSummary("Principal Cache TTL is set to " + ttl + " for Domain " + domainName);
        }
    }
    
    /**
     * Updates the maximum size for principal cache entries.
     * @param maxSize
     */
    protected void setPrincipalCacheMaxSize(int maxSize) {
    	// Keeps the 4x name-to-SID ratio used at construction, so resizing does not shrink the
    	// alias map relative to principals.
    	mapNameToSid.setMaxEntries(maxSize*4);
    	mapSidToSecurityPrincipal.setMaxEntries(maxSize);
        if (logger.isSummaryTraceEnabled()) {
            logger.traceSummary("Principal Cache Max Entries is set to " + maxSize + " for Domain " + domainName);
        }
    }
    
    
    /**
     * Updates the time to live for User Token cache entries.
     * @param ttl
     */
    protected void setTokenCacheTTL(int ttl) {
    	mapSidToUAT.setTTL(ttl);
    	mapNameToNoUAT.setTTL(ttl);
    	mapNameToParentsInfo.setTTL(ttl);
        if (logger.isSummaryTraceEnabled()) {
            logger.traceSummary("User Token Cache TTL is set to " + ttl + " for Domain " + domainName);
        }
    }
    
    /**
     * Updates the maximum size for User Access Token cache entries.
     * @param maxSize
     */
    protected void setTokenCacheMaxSize(int maxSize) {
    	// All three token-side maps share one size limit.
    	mapSidToUAT.setMaxEntries(maxSize);
    	mapNameToNoUAT.setMaxEntries(maxSize);
    	mapNameToParentsInfo.setMaxEntries(maxSize);
        if (logger.isSummaryTraceEnabled()) {
            logger.traceSummary("User Token Cache Max Entries is set to " + maxSize + " for Domain " + domainName);
        }
    }
    
    /**
     * Add the group into the cache using the directory friendly name as the external reference.
     * @param groupName
     * @param group
     */
    protected void addGroup(String groupName, Group group) {
        if (true == cachingEnabled)
        {
            // The object identity string is the SID. The principal and every alias are keyed by
            // it.
            ObjectReference or = group.getObjectReference();

            // Add the group to the principal cache
            String sidStr = or.getObjectIdentity();
            SecurityId sid = new SecurityId(sidStr);
            // The principal goes in before its names, so a name found in mapNameToSid can usually
            // be resolved by SID.
            addPrincipalById( sid, group);
            addSecurityId(groupName, sid);

            // Add group short name as alias
            Properties props = group.getProperties();
            if ( props.isPropertyPresent("ShortName") && group.get_ShortName() != null ) {
                addSecurityId(group.get_ShortName(), sid);
            }
            // Add group distingushed name as alias
            if ( props.isPropertyPresent("DistinguishedName") && group.get_DistinguishedName() != null ) {
                addSecurityId(group.get_DistinguishedName(), sid);
            }
            // Add group name as alias
            if ( props.isPropertyPresent("Name") && group.get_Name() != null ) {
                addSecurityId(group.get_Name(), sid);
            }
        }
    }

    /**
     * Retrieve the group from cache by using the direct friendly name.
     * @param groupName
     * @return Group or null if not found or invalid
     */
    protected Group getGroup(String groupName) {
        if (false == cachingEnabled) {
            return null;
        }

        Group group = null;
        SecurityId sid = getSecurityId(groupName);
        if (null == sid) {
            return null;
        }

        // A name cached for a User yields null here. The instanceof check keeps callers from
        // getting the wrong principal type.
        SecurityPrincipal principal = getPrincipalById(sid, null);
        if ( principal instanceof Group )
            group = (Group) principal;

        return group;
    }
    
    /**
     * Add the user into the cache using the direct friendly name as the external reference.
     * @param userName
     * @param user
     */
    protected void addUser(String userName, User user) {
        if (true == cachingEnabled)
        {
            ObjectReference or = user.getObjectReference();

            // Add the user to the principal cache
            String sidStr = or.getObjectIdentity();
            SecurityId sid = new SecurityId(sidStr);
            addPrincipalById( sid, user);
            addSecurityId(userName, sid);

            // Add user shortname as alias
            Properties props = user.getProperties();
            if ( props.isPropertyPresent("ShortName") && user.get_ShortName() != null ) {
                addSecurityId(user.get_ShortName(), sid);
            }
            // Add user distingushed name as alias
            if ( props.isPropertyPresent("DistinguishedName") && user.get_DistinguishedName() != null ) {
                addSecurityId(user.get_DistinguishedName(), sid);
            }
            // Add user name as alias
            if ( props.isPropertyPresent("Name") && user.get_Name() != null ) {
                addSecurityId(user.get_Name(), sid);
            }
            // Add user email as alias
            if ( props.isPropertyPresent("Email") && user.get_Email() != null ) {
                addSecurityId(user.get_Email(), sid);
            }
        }
    }

    /**
     * Retrieve the user from cache.
     * @param userName
     * @return User or null if not found or invalid
     */
    protected User getUser(String userName) {
        if (false == cachingEnabled) {
            return null;
        }

        User user = null;
        SecurityId sid = getSecurityId(userName);
        if (null == sid) {
            return null;
        }

        SecurityPrincipal principal = getPrincipalById(sid, null);
        if ( principal instanceof User )
            user = (User) principal;

        return user;
    }

    /**
     * Retreive the UAT from the cache using the user's SecurityId for lookup.
     * @param userSid
     * @return UserAccessToken or null if invalid
     */
    protected UserAccessToken getUAT(SecurityId userSid) {
        return getUATInternal(userSid);
    }
    
    /**
     * Returns true if principal was previously found to be unknown.
     * @param principalName
     * @return boolean value.
     */
    protected boolean isNegativeForUAT(String principalName) {
        // The name is looked up exactly as given. It is not lower-cased, unlike the name-to-SID
        // keys, so the case must match addNegativeForUAT.
        if (cachingEnabled)
            return (null != mapNameToNoUAT.find(principalName));
        
        // Caching disabled.
        return false;
    }
    
    /*
     * Marks the cache entry for the specified user token as expired if older than the given number of seconds.
     * Protected against multiple threads calling it simultaneously for same userSid.
     */
    protected synchronized void expireOldUAT(SecurityId userSid, int olderThanSeconds) 
    {
    	ProviderCacheEntry ce = (ProviderCacheEntry) mapSidToUAT.find(userSid);
    	// Creation time is recovered as expiry minus TTL, which only works while ttl > 0.
    	int ttl = mapSidToUAT.getTTL();
    	
    	if (ce != null && ttl > 0) {
    		// Example: ttl 3600, entry created 90 s ago, so expiry = created + 3,600,000 ms. Age =
    		// now - (expiry - 3,600,000) = 90,000 ms. ttl * 1000L is computed in long to avoid int
    		// overflow.
    		long age = (System.currentTimeMillis() - (ce.getExpiry() - (ttl * 1000L)));
    		// With olderThanSeconds 60, the 90,000 ms entry exceeds 60,000 ms and is expired.
    		boolean isToBeExpired = (age > (olderThanSeconds * 1000L));
    		if (isToBeExpired)
    			ce.setExpiry(1);
    		if (logger.isDetailTraceEnabled())
    			logger.traceDetail("@ExpireUAT(" + olderThanSeconds + ") " + (isToBeExpired?"expired":"did not expire") +
    					" the " + ((age+500)/1000L) + " second old UAT for user " + 
    					((UserAccessToken)ce.getValue()).getShortname() + " SID " + userSid + " @" + System.identityHashCode(ce));
    	} 
    	else {
            if (logger.isDetailTraceEnabled())
    			logger.traceDetail("@ExpireUAT(" + olderThanSeconds + ") ignored because " +
    					(ce == null ? "the UAT for SID " + userSid + " was not cached" : "the UAT cache has TTL checking disabled"));
    	}
    }

    /**
     * Add SID for the principal into the cache using the secondary key as the name.
     * @param principalName
     * @param sid
     */
    protected void addSecurityId(String principalName, SecurityId sid) 
    {
        if (true == cachingEnabled)
        {
            // Name keys are lower-cased on both add and find, so lookups ignore case. A null name
            // is passed to the cache unchanged.
            if (principalName != null) {
                principalName = principalName.toLowerCase();
            }
            
            mapNameToSid.add(new ProviderCacheEntry(principalName, sid));
        }
    }

    /**
     * Add the UAT & authorization info for a user. Also adds SIDs for user's ShortName and LoginName.
     * 
     * @param uat is the UserAccessToken that was created for this user
     * @param loginName is the login name used for authentication
     * @param isLoinNameSid boolean. When true indicates that the loginName is a SecurityId
     */
    protected void addUAT(UserAccessToken uat, String loginName, boolean isLoinNameSid) {
        if (true == cachingEnabled)
        {
            // Add a mapping from userSid to uat cache
            SecurityId userSid = uat.getUserSid();
            ProviderCacheEntry ce;
            String principalName;
            
            // The short name is always mapped to the SID, even when no login name is given.
            principalName = uat.getShortname();
            if (principalName != null) {
                principalName = principalName.toLowerCase();
            }
            ce = new ProviderCacheEntry(principalName, userSid);
            mapNameToSid.add(ce);
            
            // Add the loginName-userSid mapping to the security id cache.
            if (loginName != null) {
                loginName = loginName.toLowerCase();
                // If login name is not a security id and differs from the short name, add mapping by login name
                if (false == isLoinNameSid && false == loginName.equals(principalName)) {
                    ce = new ProviderCacheEntry(loginName, userSid);
                    mapNameToSid.add(ce);
                }
            }
            
            // The token is added after the name mappings.
            ce = new ProviderCacheEntry(userSid, uat);
            mapSidToUAT.add(ce);
        }
    }
    
    /**
     * Marks a principal for which no UAT exists.
     * @param principalName
     */
    protected void addNegativeForUAT(String principalName) {
        if (cachingEnabled)
            mapNameToNoUAT.add(new ProviderCacheEntry(principalName, null));
    }

    /**
     * Retrieve the user SID from cache using the name if found.
     * @param principalName
     * @return SecurityId or null if not found or invalid
     */
    protected SecurityId getSecurityId(String principalName) {
        SecurityId sid = null;

        if (true == cachingEnabled)
        {
            if (principalName != null) {
                principalName = principalName.toLowerCase();
            }
            
        	// Finds the SID for a lower-cased name. Every add stores names lower-cased.
        	CacheEntry ce = mapNameToSid.find(principalName);
            if (ce != null) {
                sid = (SecurityId)ce.getValue();
            }
        }

        return sid;
    }

    /**
     * Retrieve the UAT from cache using the user SID.
     * @param userSid
     * @return UserAccessToken (UAT) or null if not found or invalid
     */
    private UserAccessToken getUATInternal(SecurityId userSid) {
        UserAccessToken uat = null;

        if (true == cachingEnabled)
        {
            // SID keys are not case-folded; only names are.
            CacheEntry ce = mapSidToUAT.find(userSid);
            if (ce != null) {
                uat = (UserAccessToken)ce.getValue();
            }
        }
        return uat;
    }

    /**
     * Retrieve the SecurityPrincipal from cache by using its SID. A wrapper is used to return the 
     * reason of the cache miss, preventing an extra cache lookup.
     * 
     * @param sid
     * @param wrapper
     * 			if not null, sets the reasonWhyMissed to the enum value for the reason of the cache miss
     * @return SecurityPrincipal
     */
    protected SecurityPrincipal getPrincipalById(SecurityId sid, LDAPCacheMissCaseWrapper wrapper) {
    	// Elapsed ms and the hit flag are counted, including calls made while caching is disabled.
    	long t1 = System.currentTimeMillis();
    	SecurityPrincipal principal = getPrincipalByIdInternal(sid, wrapper);
	   	perfLogger.countIn("ProviderCache::getPrincipalById", System.currentTimeMillis()-t1, (null != principal));
        return principal;
    }
    
    /**
     * Retrieve the string property value for the cached principal. A wrapper is used to return the 
     * reason of the cache miss, preventing an extra cache lookup.
     *
     * @param sid 
     * @param propName
     * @param wrapper
     * 			if not null, sets the reasonWhyMissed to the enum value for the reason of the cache miss
     * @return property value String or null
     */
    protected String getStringPropertyById(SecurityId sid, String propName, LDAPCacheMissCaseWrapper wrapper) {
        return getStringPropertyInternal(sid, propName, wrapper);
    }

    /**
     * Retrieve the string property value for the cached principal.
     * @param name principal name
     * @param propName
     * @return property value String or null
     */
    protected String getStringPropertyByName(String name, String propName) {
        SecurityId sid = getSecurityId(name);
        if (sid == null) {
            return null;
        }

        return getStringPropertyInternal(sid, propName, null);
    }

    /**
     * Add the principal into the cache using its SecurityId as the external
     * reference.
     * @param sid
     * @param principal
     */
    protected void addPrincipalById(SecurityId sid, SecurityPrincipal principal) {
        if (true == cachingEnabled)
        {
        	// The previous value is read only to trace a replacement. The add below overwrites it
        	// either way.
        	CacheEntry ce = mapSidToSecurityPrincipal.find(sid);
            Object prev = null;
            if (ce != null)
            {
                prev = ce.getValue();
            }
            // principal may be null, which stores a negative entry. getPrincipalByIdInternal
            // reports it as NegativeCacheEntry.
            mapSidToSecurityPrincipal.add(new ProviderCacheEntry(sid, principal));
            if ((null != prev) && logger.isDetailTraceEnabled())
            {
                logger.traceDetail("Replacing principal in cache for " + sid);
            }
        }
    }

    /**
     * Add principal into the cache using both its SecurityId and all it's
     * aliases.
     * @param sid
     * @param principal
     */
    protected void addPrincipalByName(SecurityId sid, SecurityPrincipal principal) {
        if (false == cachingEnabled)
            return;
        
        if (sid == null) {
            return;
        }

        // Runs before the null check, so a null principal still records a negative entry for sid.
        addPrincipalById(sid, principal);
        if (principal != null) {
            ObjectReference or = principal.getObjectReference();
            String sidStr = or.getObjectIdentity();
            SecurityId principalSid = new SecurityId(sidStr);
            
            // If security ids are not same, do not cache the aliases
            if (false == sid.equals(principalSid)) {
                return;
            }
            
            // Add the principal's aliases
            Properties props = principal.getProperties();
            
            // Both present and non-null are required. A present but null property adds no alias.
            if (props.isPropertyPresent("ShortName") && props.getStringValue("ShortName") != null) {
                addSecurityId(props.getStringValue("ShortName"), sid);
            }
            if (props.isPropertyPresent("DistinguishedName") && props.getStringValue("DistinguishedName") != null) {
                addSecurityId(props.getStringValue("DistinguishedName"), sid);
            }
            if (props.isPropertyPresent("Name") && props.getStringValue("Name") != null) {
                addSecurityId(props.getStringValue("Name"), sid);
            }
            if (props.isPropertyPresent("Email") && props.getStringValue("Email") != null)
            {
                addSecurityId(props.getStringValue("Email"), sid);
            }
        }
    }

    /**
     * Retrieve the SecurityPrincipal from the cache using its SecurityId for lookup.
     * 
     * @param sid
     * @param wrapper
     * 			if not null, sets the reasonWhyMissed to the enum value for the reason of the cache miss
     * @return SecurityPrincipal or null if invalid
     */
    private SecurityPrincipal getPrincipalByIdInternal(SecurityId sid, LDAPCacheMissCaseWrapper wrapper) {
        if (false == cachingEnabled) {
        	if (wrapper!=null) {
        		wrapper.setLdapCacheMissCase(LDAPCacheMissCase.CacheDisabled);
        	}
            return null;
        }
        
        CacheEntry ce = mapSidToSecurityPrincipal.find(sid);
        if (ce == null) {
        	if (wrapper!=null) {
        		wrapper.setLdapCacheMissCase(LDAPCacheMissCase.NotInPositiveCache);
        	}
            return null;
        }
        
        // Is it a negative cache entry?
        SecurityPrincipalImpl principal = (SecurityPrincipalImpl)ce.getValue();
        if (principal == null) {
        	if (wrapper!=null) {
        		wrapper.setLdapCacheMissCase(LDAPCacheMissCase.NegativeCacheEntry);
        	}
            return null;
        }
        
        if (gTraceExcessive && logger.isDetailTraceEnabled()) {
        	logger.traceDetail("Return cached principal for (" + sid + ")");
        }
        
        return principal;
    }

    /**
     * Retrieve the string property for the cached SecurityPrincipal using its SecurityId.
     * 
     * @param sid 
     * @param propName
     * @param wrapper
     * 			if not null, sets the reasonWhyMissed to the enum value for the reason of the cache miss
     * @return property value String or null if invalid
     */
    private String getStringPropertyInternal(SecurityId sid, String propName, LDAPCacheMissCaseWrapper wrapper) {
        SecurityPrincipal principal = getPrincipalByIdInternal(sid, wrapper);
        if (principal == null) {
            return null;
        }
        
        // A property that is present but null returns null without setting a miss reason. Only an
        // absent property is reported as MissingProperties.
        if (principal.getProperties().isPropertyPresent(propName)) {
            return principal.getProperties().getStringValue(propName);
        }
        
        // The principal has been cached without the required property.
        if (wrapper!=null) {
            // Lets the caller tell a cached principal lacking this property from an uncached one,
            // so it can reload instead of treating null as the value.
            wrapper.setLdapCacheMissCase(LDAPCacheMissCase.MissingProperties);
        }
        return null;
    }

    /**
     * Retrieve the ParentInfo(distinguishedName and containerList) from the cache using user/group name as the key.
     * @param principalName
     * @return ParentsInfo or null if not found
     */
    protected ParentsInfo getParentsInfo(String principalName) 
    {
        ParentsInfo parentsInfo = null;

        if (true == cachingEnabled) {
            if (principalName != null) {
                principalName = principalName.toLowerCase();
            }
            
            CacheEntry ce = mapNameToParentsInfo.find(principalName);
            if (ce != null) {
                parentsInfo = (ParentsInfo)ce.getValue();
            }
        }
        
        if (logger.isDetailTraceEnabled()) {
            if (parentsInfo == null) {
                // Traces the lower-cased name when caching is enabled.
                logger.traceDetail("*** " + principalName + " is not found in parentsInfo cache");
            }
            else {
                logger.traceDetail("*** Found '" + principalName + "' from parentsInfo cache.");
            }
        }
        return parentsInfo;
    }

    /**
     * Adds a ParentsInfo (distinguishedName, containerList) to the cache. This method is used to cache the 
     * parent information of groups and user. Ex:if we do object search, and returns the parentsInfo attribute
     * for the objects, we can use this method to cache.
     * 
     * @param principalName
     * @param parentsInfo
     */
    protected void addParentsInfo(String principalName, ParentsInfo parentsInfo) 
    {
        // Null ParentsInfo is never cached, so this map holds no negative entries. A miss always
        // returns null.
        if (true == cachingEnabled && parentsInfo != null) 
        {
            if (logger.isDetailTraceEnabled()) {
                logger.traceDetail("*** Adding '" + principalName + "' to ParentsInfo map in provider cache.");
            }
            if (principalName != null) {
                principalName = principalName.toLowerCase();
            }
            mapNameToParentsInfo.add(new ProviderCacheEntry(principalName, parentsInfo));
        }
    }
    
    /**
     *  Dump the basic cache info.
     *  @return String
     */
    public String dumpCacheInfo()
    {
        String lineS = System.getProperty("line.separator");
        StringBuffer buf = new StringBuffer ();
        buf.append(lineS);
        // The column header must match the field order returned by ConcurrentCache.dumpInfo.
        buf.append("provider caches : max/ttl  idMapSize/valueMapSize/lruQueueSize CacheAttempts/CacheHits/CacheExpiries"+lineS);
        buf.append("   mapSidToUAT \t\t" + mapSidToUAT.dumpInfo() + lineS);
        buf.append("   mapNameToNoUAT \t" + mapNameToNoUAT.dumpInfo() + lineS);
        buf.append("   mapNameToSid \t" + mapNameToSid.dumpInfo() + lineS);
        buf.append("   mapSidToSecurityPrincipal " + mapSidToSecurityPrincipal.dumpInfo() + lineS);
        buf.append("   mapNameToParentsInfo " + mapNameToParentsInfo.dumpInfo() + lineS);
        return buf.toString();
    }
}
