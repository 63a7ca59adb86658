package com.fentanix.engine.queueitem.classloader;

import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.gcd.GCDAttributeId;
import com.fentanix.engine.gcd.GCDObject;
import com.fentanix.engine.gcd.GCDObjectType;
import com.fentanix.engine.gcd.ServerConfigHelper;
import com.fentanix.engine.util.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * Abstracts cache entries into a code module ID.  In turn,
 * these cache entries are hashed by object store ID in this
 * single class, which is used by the CodeModuleClassLoader.
 */
public class CodeModuleCache extends Cache
{
    /** Logger for CacheModle item traces */
    private static final Logger logger              = Logger.getLogger(ContentCache.class, SubSystem.CodeModule);

    /**
     * Default time-to-live of a cache entry in seconds, used when the
     * GCD value is missing.
     */
    public static final int         DEFAULT_CACHE_EXPIRY_SECONDS    = 86400;

    /**
     * Object store ID associated with this code module cache item 
     */
    private Id                      objectStoreId;

    /**
     * Code module ID associated with this code module cache item
     */
    private Id                      codeModuleId;

    /**
     * Table from object store IDs to maps of code module IDs to cache entries.
     */
    private final static HashMap            osCodeModuleCache           = new HashMap();

    /**
     * Cache for resolved classes.
     */

    private HashMap                 nameToResolvedClassMap          = new HashMap();

    /**
     * Cache for resolved system classes
     */

    private static HashMap          systemNameToResolvedClassMap    = new HashMap();

    /**
     * Content cache instance for class loader
     */
    private ContentCache            contentCache                    = null;

    /**
     * Returns the number of seconds before an entry gets automatically discarded
     * from the system.
     */
    protected static long getCacheTTL()
    {
        // The default of 86400 seconds is 24 hours.
        return getGCDValue(
            GCDAttributeId.CODE_MODULE_CACHE_ENTRY_TTL,
            "code module cache TTL (Time-To-Live) value",
            DEFAULT_CACHE_EXPIRY_SECONDS);
    }

    /**
     * Returns an integer based on schemaId.<br>
     *
     * If can't be found, returns default value.
     *
     */
    public static int getGCDValue(
        GCDAttributeId schemaId,
        String schemaDescription,
        int defValue)
    {
        int result;

        GCDObject gcdObject = getConfigurationObject();
        // A missing configuration object and a missing attribute both fall back to defValue with a
        // warning. The configuration is read again on every call.
        Integer value       = (gcdObject != null) ? gcdObject.getValue(schemaId, (Integer)null) : null;

        if (null == value)
        {
            logger.warn("Missing required GCD value: " + schemaDescription);
            result = defValue;
        }
        else
        {
            result = value.intValue();
        }

        return result;
    }

    /**
     * Returns the server cache configuration object.
     */
    private static GCDObject getConfigurationObject()
    {
        GCDObject scc;
        try {
            // Any Throwable, including Errors, is treated as "no configuration", so callers get
            // defaults.
            scc = ServerConfigHelper.getConfigObject(
                GCDObjectType.SERVER_CACHE_CONFIGURATION);
        }
        catch (Throwable t)
        {
            logger.error("Server throws exception while loading server cache configuration: "
                    + t.getMessage());
            scc = null;
        }
        return scc;
    }

    /**
     * Manually removes and cleans the cache entry of the specified code module,
     * regardless of its ttl.
     */
    public synchronized static void removeCache(
        Id objectStoreId,
        Id cmId
        )
    {
        // A null module ID is ignored. The entry is cleaned before it leaves the map, so its
        // content cache is released.
        if (cmId != null)
        {
            HashMap cmMap = (HashMap)osCodeModuleCache.get(objectStoreId);
            CodeModuleCache cm;
            if (cmMap != null && (cm=(CodeModuleCache)cmMap.get(cmId)) != null)
            {
                cm.clean();
                cmMap.remove(cmId);
            }
        }
    }

    /**
     * Check timed-out cache and clean up.
     */
    public synchronized static void checkExpiredCache()
    {
        // Keys are copied to arrays so entries can be removed while looping without a
        // ConcurrentModificationException.
        Object[] keySet = osCodeModuleCache.keySet().toArray();
        HashMap map;
        for (int i=0; i<keySet.length; i++)
        {
            map = (HashMap)osCodeModuleCache.get(keySet[i]);
            Object[] ks = map.keySet().toArray();
            for (int j=0; j<ks.length; j++)
            {
                // Stale entries are cleaned and dropped. Empty per-store maps stay in the table.
                if (true == ((CodeModuleCache)map.get(ks[j])).isStale())
                {
                    ((CodeModuleCache)map.get(ks[j])).clean();
                    map.remove(ks[j]);
                    logger.traceDetail("Removed stale code module cache ID: " + ks[j]);
                }
            }
            // Keys are copied again so the URI check runs only on entries that survived the stale
            // pass.
            ks = map.keySet().toArray();
            for (int j=0; j<ks.length; j++)
            {
                ((CodeModuleCache)map.get(ks[j])).getContentCache().checkExpiredURICache();
            }
        }
    }

    /**
     * Reset everything in the cache
     */
    protected synchronized static void resetCache()
    {
        Object[] keySet = osCodeModuleCache.keySet().toArray();
        HashMap map;
        for (int i=0; i<keySet.length; i++)
        {
            map = (HashMap)osCodeModuleCache.get(keySet[i]);
            Object[] ks = map.keySet().toArray();
            for (int j=0; j<ks.length; j++)
            {
                ((CodeModuleCache)map.get(ks[j])).clean();
                map.remove(ks[j]);
            }
            // Each store's map is removed only after all its entries are cleaned.
            osCodeModuleCache.remove(keySet[i]);
        }
        // System classes are shared by every store, so they are cleared once at the end.
        systemNameToResolvedClassMap.clear();
    }

    /**
     * Gets your very own cache if hit, or create your very own if miss.
     */
    public synchronized static CodeModuleCache get(Id objectStoreId, Id cmId)
    {
        // A null module ID returns null; callers treat that as "no caching".
        CodeModuleCache cm = null;
        Map cmMap=null;
        if (cmId != null)
        {
            // A null object store ID is a valid key, because HashMap accepts null keys.
            cmMap = (HashMap)osCodeModuleCache.get(objectStoreId);
            if (cmMap==null)
            {
                cmMap = new HashMap();
                osCodeModuleCache.put(objectStoreId, cmMap);
            }
            if ((cm=(CodeModuleCache)cmMap.get(cmId)) == null)
            {
                cm = new CodeModuleCache(objectStoreId, cmId);
                cmMap.put(cmId, cm);
            }
            else
            {
                // A hit renews the TTL, so an entry expires only after a full TTL with no get.
                cm.resetTTL(getCacheTTL());
                if (cm.contentCache != null)
                    cm.contentCache.updateFileCacheTimeStamp();
            }
        }
        return cm;
    }

    private CodeModuleCache(Id osId, Id cmId)
    {
        // The TTL is set before the content cache is built, so the entry has an expiry from the
        // start.
        super.resetTTL(getCacheTTL());
        this.objectStoreId  = osId;
        this.codeModuleId   = cmId;

        updateContentCache();
    }

    /**
     * Based on the current code module ID, create a new content cache.
     */
    private void updateContentCache()
    {
        contentCache = new ContentCache(objectStoreId, codeModuleId);
    }

    /**
     * Manually clean the cache.  Be safe..note that if someone else is using this, bad things
     * could happen.
     */
    public void clean()
    {
        if (contentCache != null)
            contentCache.clean();
    }

    /**
     * Get current CodeModuleId
     */
    public Id getCodeModuleId()
    {
        return codeModuleId;
    }

    /**
     * Get a resolved class from this code module cache.  Might return null
     */
    public Class getResolvedClass (String className)
    {
        return (Class)nameToResolvedClassMap.get(className);
    }

    /**
     * Put a resolved class in this code module cache.
     */
    public synchronized void putResolvedClass(String className, Class classObj)
    {
        // Locks this entry, the same lock resolveFromCodeModuleCache holds around its check and
        // put.
        nameToResolvedClassMap.put(className, classObj);
    }

    /**
     * Get a resolved class from the system class cache.
     */
    static synchronized Class getSystemResolvedClass (String className)
    {
        return (Class)systemNameToResolvedClassMap.get(className);
    }

    /**
     * Put a resolved class in the system class cache
     */
    static synchronized void putSystemResolvedClass(String className, Class cl)
    {
        // Locks the class, the same lock that the static get, removeCache and checkExpiredCache
        // hold.
        systemNameToResolvedClassMap.put(className, cl);
    }

    /**
     * Get a content cache associated with this code module cache.
     */
    public ContentCache getContentCache()
    {
        return contentCache;
    }
}
