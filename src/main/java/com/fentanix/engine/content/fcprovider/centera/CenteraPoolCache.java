package com.fentanix.engine.content.fcprovider.centera;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.smm.PCH;
import com.fentanix.apiimpl.util.Base64;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.content.FCDConfigParamUtils;
import com.fentanix.engine.gcd.GCDAttribute;
import com.fentanix.engine.gcd.GCDAttributeId;
import com.fentanix.engine.gcd.GCDObject;
import com.fentanix.engine.util.Logger;
import com.fentanix.engine.util.Semaphore;
import com.fentanix.pch.Event;
import com.fentanix.pch.Meter;
import com.filepool.fplibrary.FPLibraryException;
import com.filepool.fplibrary.FPPool;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * This class contains static helper methods to encapsulate all of the
 * basic access to FCProvider content platform.
 */

public class CenteraPoolCache {
    /**
     * Constant for determine if the open of Centera Pool is through XML Sitemap.
     */
    private static final String POOL_CONN_XML_STRING = "sitemap:";
    
    /**
     * Constant for determine if the open of Centera Pool is through a File.
     */
    private static final String POOL_CONN_FILE_STRING = "file:";

    /**
     * For the invalid/empty server capability value.
     */
    static final String invalidServerCapabilityValue = "N/A";

    private final static Logger logger = Logger.getLogger(
            CenteraPoolCache.class,
            SubSystem.FixedContentProvider);

    /**
     * Global Map of Centera Pools. The upper-cased connection string is the key to the map
     */
    private static Map cachedItems = Collections.synchronizedMap(new HashMap());

    /**
     * Configured number of claims for each read semaphore created here.
     */
    private static Map readSemaphoreSizes = Collections.synchronizedMap(new WeakHashMap());

    /**
     * Event for when a Centera Pool was created and added to the cache.
     */
    private static Event poolAddedToCacheEvent;

    /**
     * Meter counter for the current number of cached item.
     */
    private static Meter cachedPoolAccountMeter;

    /**
     * Private Constructor
     */
    private CenteraPoolCache() {
    }

    /**
     * Used by individual read/write/delete request to get access to the pool
     * cached for cluster connection string on a specific object store
     * 
     * @param connectionStr
     * @param poolOptions
     * @return pool cache item
     */
    public static CenteraPoolCacheItem openPool(String connectionStr, CenteraConfigurations poolOptions) {
        if (logger.isDetailTraceEnabled()) {
            logger.traceDetail("Open Centera pool with concurrentReaderCount: "
                    + poolOptions.getMaxConcurrentReaders());

        }

        // Resolve "file:" and "sitemap:" indirection before the lookup, so the cache key is the
        // final cluster address. A file is therefore reread on every open, and two stores whose
        // indirections resolve to the same address share one pool.
        connectionStr = preprocessConnetionStr(connectionStr);
        // A hit already increments the reference count. The passed options are ignored for a
        // cached pool, and only updatePool applies new options to it.
        CenteraPoolCacheItem poolCacheItem = getPoolFromCache(connectionStr);
        if (poolCacheItem == null) {

            // Pool creation runs outside the class lock, so two threads may both build a pool for
            // the same address. addPoolItemToCache keeps the first and closes the other.
            poolCacheItem = createNewPool(connectionStr, poolOptions);

            // Adding does not touch the reference count. That is why the pool is looked up again
            // below.
            addPoolItemToCache(connectionStr, poolCacheItem);

            // update the meter for the current number of cached pool
            getCachedPoolCounterMeter().setValue(getPoolSize());

            // After adding the connection string and pool, get pool from the table which will have incremented the reference count.
            // We do this so that every thread that retrieves the pool always has a referenceCount > 0. If we return the same
            // poolCacheItem after adding, then there is a scenario were once thread can add the pool and then get and
            // release it before the row is updated.
            poolCacheItem = getPoolFromCache(connectionStr);
        }

        if (logger.isDetailTraceEnabled()) {
            logger.traceDetail("Opened Centera Pool. " + poolCacheItem);
        }

        return poolCacheItem;
    }

    /**
     * Pushes the options onto the live pool, then rebuilds its info from what the library reports.
     * This may swap in a new read semaphore.
     */
    public static void updatePool(CenteraPoolCacheItem poolCacheItem, CenteraConfigurations poolOptions) {
        logger.traceDetail("Updating Centera Pool configuration");
        setPoolConfigs(poolCacheItem.getPool(), poolOptions);

        setPoolInfo(poolCacheItem, poolOptions);

        if (logger.isDetailTraceEnabled()) {
            logger.traceDetail("Finished updating Centera Pool. " + poolCacheItem);
        }
    }

    /**
     * Closes all pools in the cache, and clears the cache.
     */
    public static synchronized void closePoolCache() {
        // Every pool is closed before the map is cleared, under the class lock shared with the
        // other mutating methods.
        Iterator it = cachedItems.keySet().iterator();

        while (it.hasNext()) {
            String key = (String) it.next();
            CenteraPoolCacheItem item = (CenteraPoolCacheItem) cachedItems.get(key);
            item.closePool();
        }

        // all pools are closed, so we can clear the map
        cachedItems.clear();

        // set the meter for the current number of cached pool to zero
        getCachedPoolCounterMeter().setValue(0L);

        if (logger.isDetailTraceEnabled()) {
            logger.traceDetail("Closed Centera pool cache.");
        }
    }

    /**
     * Closes and removes the CenteraPool stored under the specified key from the cache.
     * 
     * @param key
     */
    public static synchronized void removePoolFromCache(String key) {
        // A null key skips removal, but the meter is still refreshed.
        if (key != null) {
            CenteraPoolCacheItem item = (CenteraPoolCacheItem) cachedItems.get(key);
            if (item == null) {
                logger.traceDetail("Centera pool for cluster: " + key + " has already been removed from cache");
                return;
            }
            // The pool is closed no matter what its reference count is.
            item.closePool();
            cachedItems.remove(key);
            logger.traceDetail("Removed Centera pool for cluster: " + key + " from cache");
        }

        // update the meter for the current number of cached pool
        getCachedPoolCounterMeter().setValue(getPoolSize());
    }

    /**
     * Increments the reference count for the pool that is passed in.
     * 
     * @param pool
     */
    public static synchronized void addRef(CenteraPoolCacheItem pool) {
        // Goes through addRefCount under the class lock, so it cannot interleave with release or a
        // cache lookup.
        addRefCount(pool);
    }

    /**
     * @return number of cached pools
     */
    static synchronized int getPoolSize() {
        return cachedItems.size();
    }

    /**
     * Add pool item to table.
     * 
     * @param connectionString
     * @param item
     */
    private static synchronized void addPoolItemToCache(String connectionString, CenteraPoolCacheItem item) {
        // Upper-casing must match getPoolFromCache, because addresses differing only in case share
        // one entry.
        String key = connectionString.toUpperCase();

        // The first insert wins, and the caller then receives that entry from the follow-up
        // lookup.
        if (!cachedItems.containsKey(key)) {
            // No instance of CenteraPool exists yet for this connection string
            cachedItems.put(key, item);

            // post event ADD pool item
            getPoolAddedToCacheEvent().recordEvent();

            if (logger.isDetailTraceEnabled())
                logger.traceDetail("Added new Centera pool for cluster :'" + item.getPoolInfo().getFpPoolInfo().getClusterName() + "' to pool cache");
        }
        else {
            // Pool item already exists (add to cache race condition), so close
            // this instance. Set the item to null so we don't increment the
            // ref count.
            String clusterName = item.getPoolInfo().getFpPoolInfo().getClusterName();

            // The losing pool is closed directly. A close failure is only logged, so the caller
            // still gets the cached pool.
            try {
                item.getPool().Close();
                logger.traceDetail("Closed new Centera pool for cluster :'" + clusterName);
            } catch (FPLibraryException e) {
                logger.error("Failed to close Centera pool for cluster" + clusterName
                        + " (Centera error code: " + e.getErrorCode() + ")", e);
                EngineRuntimeException ex = new EngineRuntimeException(e,
                        ExceptionCode.E_UNEXPECTED_EXCEPTION, null,
                        ExceptionContext.CONTENT_FAILED_CLOSE_CENTERA_POOL, new Object[] {clusterName});
                logger.logError(ex);
            }
            item = null;
        }
    }
    
    /**
     * @return event for when a cached pool is added
     */
    private static Event getPoolAddedToCacheEvent()
    {
        // Looked up once on first use and reused afterwards.
        if (poolAddedToCacheEvent == null)
        {
            poolAddedToCacheEvent = PCH.lookupEventByServer(
                    "Centera FCD", "Pools Added to Cache");
        }
        return poolAddedToCacheEvent;
    }
    
    /**
     * @return Meter counter for number of cached pool.
     */
    private static Meter getCachedPoolCounterMeter()
    {
        if (cachedPoolAccountMeter == null)
        {
            cachedPoolAccountMeter = PCH.lookupMeterByServer(
                    "Centera FCD",
                    "Cached Pool");
        }
        return cachedPoolAccountMeter;
    }

    /**
     * Get pool from hash table
     * 
     * @param connectionString
     * @return pool cached for the connection string
     */
    private static synchronized CenteraPoolCacheItem getPoolFromCache(String connectionString) {
        String key = connectionString.toUpperCase();
        CenteraPoolCacheItem cachedPool = (CenteraPoolCacheItem) cachedItems.get(key);

        if (cachedPool != null) {
            // Counting under the class lock keeps the lookup and the increment atomic with respect
            // to addRef and release.
            addRefCount(cachedPool);

            if (logger.isDetailTraceEnabled())
                logger.traceDetail("Get Centera pool from pool cache");
        }

        return cachedPool;
    }

    /**
     * Create new pool cache item.
     * 
     * @param connStr
     *            Centera connection String
     * @param configs
     * @return pool cache item
     */
    private static CenteraPoolCacheItem createNewPool(String connStr, CenteraConfigurations configs) {
        if (logger.isDetailTraceEnabled()) {
            logger.traceDetail("Need to Create new Centera pool.");
        }

        // Only an unset (null) value gets the default. Setting either value to an empty string
        // skips registration entirely.
        String appName = ConfigValueLookup.getValue("Content.CenteraAppName", null);
        String appVers = ConfigValueLookup.getValue("Content.CenteraAppVers", null);

        if (appName == null) {
            appName = "FileNet-CEMP";
        }
        if (appVers == null) {
            appVers = "4.0.0";
        }
        if ((appName.length() > 0) && (appVers.length() > 0)) {
            // Any failure, even a non-library Throwable, is logged and ignored, so opening the
            // pool still proceeds.
            try {
                // pre-register the application/version
                FPPool.RegisterApplication(appName, appVers);
                logger.traceDetail("registered application with Centera server: "
                        + appName + " " + appVers);
            } catch (FPLibraryException e) {
                logger.warn("FPPool.RegisterApplication threw an FPLibraryException exception, "
                        + "ignored - application not registered: "
                        + e.getErrorString()
                        + " (Centera error code: " + e.getErrorCode() + ")");
            } catch (Throwable t) {
                logger.warn("FPPool.RegisterApplication threw an exception, ignored "
                        + "- application not registered: " + t.getLocalizedMessage());
            }
        } else {
            logger.traceModerate("not registering application with Centera, app-name/version is blank");
        }

        FPPool pool = null;
        try {
            // The pool is opened with the address in its original case. Only the cache key is
            // upper-cased.
            pool = new FPPool(connStr);
        } catch (FPLibraryException e) {
            logger.error("Failed to open Centera pool (Centera error code: " + e.getErrorCode() + ")", e);
            throw new EngineRuntimeException(e, ExceptionCode.CONTENT_FCP_CENTERA_OPEN_POOL_FAILED, null);
        }

        if (pool == null) {
            throw new EngineRuntimeException(ExceptionCode.CONTENT_FCP_CENTERA_OPEN_POOL_FAILED);
        }

        // Options are applied before setPoolInfo runs, so the values read back reflect what the
        // library accepted.
        setPoolConfigs(pool, configs);

        // The default of 15 is written back into the caller's configs, so setPoolInfo copies 15
        // and its semaphore check finds no change for a new pool.
        if (configs.getMaxConcurrentReaders() == null) {
            configs.setMaxConcurrentReaders(new Integer(15));
        }
        Semaphore sem = new Semaphore(configs.getMaxConcurrentReaders().intValue());
        readSemaphoreSizes.put(sem, configs.getMaxConcurrentReaders());

        CenteraPoolCacheItem cacheItem = new CenteraPoolCacheItem(connStr, pool, sem);
        setPoolInfo(cacheItem, configs);

        return cacheItem;
    }

    /**
     * Decrement the reference count for the pool that is passed in.
     * 
     * @param pool
     */
    static synchronized void release(CenteraPoolCacheItem pool) {
        // A null item is ignored. Reaching zero does not evict the pool. Within this class,
        // removal happens only in removePoolFromCache and closePoolCache.
        if (pool != null) {
            pool.setReferenceCount(pool.getReferenceCount() - 1);
        }
    }

    /**
     * Set some Centera pool options.
     * 
     * @param pool
     * @param configs
     */
    private static void setPoolConfigs(FPPool pool, CenteraConfigurations configs) {
        // try to set Centera pool options
        // these options belong to the pool - they are set per connection string
        setPoolOptionIgnoreError(pool, "buffersize", configs.getBufferSize());
        // Null values are skipped, leaving the library's setting. Failures only log a warning.
        setPoolOptionIgnoreError(pool, "timeout", configs.getTimeout());
        setPoolOptionIgnoreError(pool, "multiclusterfailover", configs.getEnableMulticastFailOver());
        setPoolOptionIgnoreError(pool, "collisionavoidance", configs.getDefaultCollisionAvoidance());
        setPoolOptionIgnoreError(pool, "prefetchsize", configs.getPrefetchSize());
    }

    /**
     * Get pool infomation
     * 
     * @param cacheItem
     */
    private static void setPoolInfo(CenteraPoolCacheItem cacheItem, CenteraConfigurations originalConfigs) {
        // A fresh info object replaces the old one at the end, so holders of the previous info
        // keep seeing the old values.
        CenteraPoolInfo poolInfo = new CenteraPoolInfo();

        FPPool fpPool = cacheItem.getPool();

        try {
            // On failure the library pool info stays unset and setup continues.
            poolInfo.setFpPoolInfo(fpPool.getPoolInfo());
        } catch (FPLibraryException e) {
            logger.error("Failed to retrieve pool information from Centera (Centera error code: "
                    + e.getErrorCode() + ")", e);
            EngineRuntimeException ex = new EngineRuntimeException(e,
                    ExceptionCode.E_UNEXPECTED_EXCEPTION, null,
                    ExceptionContext.CONTENT_CENTERA_POOL_INFO, null);
            logger.logError(ex);
        }

        // Library-held values are read back rather than trusted from the input. Fields the library
        // cannot report are copied from the caller's configs below.
        CenteraConfigurations readConfigs = readPoolOptions(fpPool);

        // fill in the fields that we can't read
        readConfigs.setDumpRawCclipToTempFile(originalConfigs
                .isDumpRawCclipToTempFile());
        
        // getMaxConcurrentReaders must be non-null here because it is unboxed below. createNewPool
        // guarantees this for new pools, and callers of updatePool must supply it.
        readConfigs.setMaxConcurrentReaders(
                originalConfigs.getMaxConcurrentReaders());
        
        readConfigs.setMaxReaderSemaphoreWaitTime(
                originalConfigs.getMaxReaderSemaphoreWaitTime());

        readConfigs.setDefaultRetentionPassThru(
                originalConfigs.isDefaultRetentionPassThru());

        readConfigs.setNeverDeleteClipsOrContent(
        		originalConfigs.isNeverDeleteClipsOrContent());
        
        readConfigs.setBlodWriteCollisionAvoidanceFlag(
        		originalConfigs.getBlobWriteCollisionAvoidanceFlag());
        
        readConfigs.setBlobReadAheadSize(
        		originalConfigs.getBlobReadAheadSize());
        
        readConfigs.setAudiedDeletePrefix(
        		originalConfigs.getAudiedDeletePrefix());
        
        readConfigs.setEmbeddedDataThreshold(
        		originalConfigs.getEmbeddedDataThreshold());
         
        readConfigs.setLoggingEnabled(
        		originalConfigs.isLoggingEnabled());
        
        readConfigs.setLogConfigFile(
        		originalConfigs.getLogConfigFile());

        poolInfo.setConfigurations(readConfigs);

        // recreate the Semaphore if the number of concurrent readers changed.
        Semaphore readSemaphore = cacheItem.getReadSemaphore();
        // This compares the total the semaphore was created with, not its currently available
        // claims, so readers holding claims do not cause a needless replacement.
        Integer semSize = (Integer) readSemaphoreSizes.get(readSemaphore);
        int currentMax = (semSize != null) ? semSize.intValue() : readSemaphore.availableClaims();
        if (currentMax != readConfigs.getMaxConcurrentReaders().intValue()) {
            logger.traceDetail(
                    "Updating Centera concurrent readers to " + readConfigs.getMaxConcurrentReaders() );

            readSemaphore = new Semaphore(readConfigs.getMaxConcurrentReaders().intValue());
            readSemaphoreSizes.put(readSemaphore, readConfigs.getMaxConcurrentReaders());
            cacheItem.setReadSemaphore(readSemaphore);
        }

        // Each capability that cannot be read comes back as "N/A" instead of failing the open.
        CenteraServerCapabilities capabilities = readServerCapabilities(fpPool);
        poolInfo.setServerCapabilities(capabilities);

        cacheItem.setPoolInfo(poolInfo);
    }

    /**
     * Read some (pool wide) options and store them into a configuration object.
     * 
     * @param fpPool
     * @return configuration object
     */
    private static CenteraConfigurations readPoolOptions(FPPool fpPool) {

        CenteraConfigurations configs = new CenteraConfigurations();

        configs.setBufferSize(getPoolOptionIgnoreError(fpPool, "buffersize"));
        configs.setTimeout(getPoolOptionIgnoreError(fpPool, "timeout"));
        configs.setEnableMulticastFailOver(getPoolOptionIgnoreError(fpPool, "multiclusterfailover"));
        configs.setDefaultCollisionAvoidance(getPoolOptionIgnoreError(fpPool, "collisionavoidance"));
        configs.setPrefetchSize(getPoolOptionIgnoreError(fpPool, "prefetchsize"));
        // These are process-wide library options read with the static call, so every cached pool
        // reports the same values. They are only read here, never set.
        configs.setMaxConnections(getPoolGlobalOptionIgnoreError(fpPool, "maxconnections"));
        configs.setRetryCount(getPoolGlobalOptionIgnoreError(fpPool, "retrycount"));
        configs.setRetrySleep(getPoolGlobalOptionIgnoreError(fpPool, "retrysleep"));
        configs.setClusterNonAvailTime(getPoolGlobalOptionIgnoreError(fpPool, "clusternonavailtime"));
        configs.setOpenStrategy(getPoolGlobalOptionIgnoreError(fpPool, "openstrategy"));
        configs.setMulticlusterReadStrategy(getPoolGlobalOptionIgnoreError(fpPool, "multicluster_read_strategy"));
        configs.setMulticlusterWriteStrategy(getPoolGlobalOptionIgnoreError(fpPool, "multicluster_write_strategy"));
        configs.setMulticlusterDeleteStrategy(getPoolGlobalOptionIgnoreError(fpPool, "multicluster_delete_strategy"));
        configs.setMulticlusterExistsStrategy(getPoolGlobalOptionIgnoreError(fpPool, "multicluster_exists_strategy"));
        configs.setMulticlusterQueryStrategy(getPoolGlobalOptionIgnoreError(fpPool, "multicluster_query_strategy"));

        return configs;
    }

    /**
     * Read server capability.
     * 
     * @param fpPool
     * @return object to store all the capability information
     */
    private static CenteraServerCapabilities readServerCapabilities(FPPool fpPool) {

        CenteraServerCapabilities capabilities = new CenteraServerCapabilities();

        // cluster capability
        capabilities.setRead(getServerCapabilityIgnoreError(fpPool, "read", "allowed"));
        capabilities.setWrite(getServerCapabilityIgnoreError(fpPool, "write", "allowed"));
        capabilities.setPurge(getServerCapabilityIgnoreError(fpPool, "purge", "allowed"));
        capabilities.setDelete(getServerCapabilityIgnoreError(fpPool, "delete", "allowed"));
        capabilities.setExist(getServerCapabilityIgnoreError(fpPool, "exist", "allowed"));
        capabilities.setClipEnum(getServerCapabilityIgnoreError(fpPool, "clip-enumeration", "allowed"));

        // retention period capability
        capabilities.setRetention(getServerCapabilityIgnoreError(fpPool, "retention", "default"));
        capabilities.setFixedRetentionMax(getServerCapabilityIgnoreError(fpPool, "retention", "fixedmaximum"));
        capabilities.setFixedRetentionMin(getServerCapabilityIgnoreError(fpPool, "retention", "fixedminimum"));
        capabilities.setVariableRetentionMax(getServerCapabilityIgnoreError(fpPool, "retention", "variablemaximum"));
        capabilities.setVariableRetentionMin(getServerCapabilityIgnoreError(fpPool, "retention", "variableminimum"));

        // others
        capabilities.setEventBasedRetention(getServerCapabilityIgnoreError(fpPool, "compliance", "ebr"));
        capabilities.setBlobNaming(getServerCapabilityIgnoreError(fpPool, "blobnaming", "supported-schemes"));
        capabilities.setPrivilegedDelete(getServerCapabilityIgnoreError(fpPool, "privileged-delete", "allowed"));

        capabilities.setMonitor(getServerCapabilityIgnoreError(fpPool, "monitor", "allowed"));
        capabilities.setDeletionLogging(getServerCapabilityIgnoreError(fpPool,"deletionlogging","supported"));
        return capabilities;
    }

    /**
     * Convert the connection String to cluster address if necessary.
     * Currently, we have two ways to do this: (1) through an external file
     * containing the connection string (2) through the XML site map definition.
     * 
     * @param connStr
     *            the original connection string in the administration console
     * @return The cluster address to create the Centera pool
     */
    private static String preprocessConnetionStr(String connStr) {

        // should we get connection string from external file
        if ((connStr != null) && // connStr is not empty
                (connStr.length() >= POOL_CONN_FILE_STRING.length()) && // connStr is long enough to contain the string
                (connStr.substring(0, POOL_CONN_FILE_STRING.length()).equalsIgnoreCase(POOL_CONN_FILE_STRING))) { // connStr starts with the string
            logger.traceDetail("Get Centera connection String from external file.");

            // the actual connection file comes after the string
            BufferedReader bfr = null;
            // Everything after the prefix is the path as written, e.g. "file:C:\conn.txt" gives
            // "C:\conn.txt". The prefix match is case-insensitive.
            String fileName = connStr.substring(POOL_CONN_FILE_STRING.length());
            try {
                FileInputStream fs = new FileInputStream(fileName);
                // The file must be UTF-16. Without a byte-order mark, Java reads it as big-endian.
                bfr = new BufferedReader(new InputStreamReader(fs, "UTF-16"));
                StringBuffer sb = new StringBuffer();
                String res = null;
                // Lines are rejoined with "\n", so CRLF endings become LF. Lines "a" and "b" give
                // "a\nb" once the trailing newline is dropped.
                while ((res = bfr.readLine()) != null) {
                    sb.append(res);
                    sb.append("\n");
                }
                // delete the extra '\n' at the end
                if (sb.length() >= 1) {
                    // An empty file leaves an empty string, which is rejected further down.
                    sb.deleteCharAt(sb.length() - 1);
                }
                connStr = new String(sb);

            } catch (FileNotFoundException e) {
                throw new EngineRuntimeException(e,
                        ExceptionCode.CONTENT_FCP_CENTERA_LOAD_POOL_FILE_FAILED,
                        new Object[] { fileName });
            } catch (IOException e) {
                throw new EngineRuntimeException(e,
                        ExceptionCode.CONTENT_FCP_CENTERA_LOAD_POOL_FILE_FAILED,
                        new Object[] { fileName });
            } finally {
                // close the file
                if (bfr != null) {
                    try {
                        // Close failures are swallowed so they neither mask the read result nor
                        // the exception already thrown.
                        bfr.close();
                    } catch (IOException e1) {
                    }
                }
            }
        }

        // The following code converts a siteMap xml formatted connection
        // string to the actual connection string
        if ((connStr != null) && // connStr is not empty
                (connStr.length() >= POOL_CONN_XML_STRING.length()) && // connStr is long enough to contain the string
                (connStr.substring(0, POOL_CONN_XML_STRING.length()).equalsIgnoreCase(POOL_CONN_XML_STRING))) { // connStr starts with the string
            // This runs after the file step, so a file whose content starts with "sitemap:" is
            // also resolved through the site map.
            logger.traceDetail("Get Centera connection String SiteMap XML.");
            String xml = connStr.substring(POOL_CONN_XML_STRING.length());
            connStr = getConnStrFromSiteMap(xml);
        }

        // One check covers null input, an empty file and an empty site map value.
        if ((connStr == null) || (connStr.length() == 0)) {
            throw new EngineRuntimeException(
                    ExceptionCode.CONTENT_FCP_CENTERA_OPEN_POOL_FAILED,
                    new Object[] { connStr });
        }

        return connStr;
    }

    /**
     * Set a pool option. If we fail to set the option then log a warning, but
     * continue.
     * 
     * @param pool
     * @param option
     * @param value
     */
    private static void setPoolOptionIgnoreError(FPPool pool, String option, Integer value) {
        try {
            if (value != null) {
                pool.setOption(option, value);
                logger.traceModerate("Centera:SetIntOption " + option + " to: " + value);
            }
        } catch (FPLibraryException e) {
            logger.warn("Failed to set Centera pool " + option +
                    " to: " + value + " (Centera error code: " + e.getErrorCode() + ")");
        }
    }

    /**
     * Get a pool option. If we fail to get the option then log a warning but
     * continue.
     * 
     * @param pool
     * @param option
     * @return value return the option value.
     */
    private static Integer getPoolOptionIgnoreError(FPPool pool, String option) {
        try {
            // Returns null on failure so the config field stays unset.
            return new Integer(pool.getOption(option));
        } catch (FPLibraryException e) {
            logger.warn("Failed to get Centera pool " + option +
                    " value (Centera error code: " + e.getErrorCode() + ").");
            return null;
        }
    }

    /**
     * Get a Centera global pool option. If we fail to get the option then log a
     * warning but continue.
     * 
     * @param pool
     * @param option
     * @return value return the option value.
     */
    private static Integer getPoolGlobalOptionIgnoreError(FPPool pool, String option) {
        try {
            return new Integer(FPPool.getGlobalOption(option));
        } catch (FPLibraryException e) {
            logger.warn("Failed to get Centera pool " + option + " value" +
                    " (Centera error code: " + e.getErrorCode() + ").");
            return null;
        }
    }

    /**
     * Get a pool capability. If we fail to get the capability then log a
     * warning but continue, and return the invalid value.
     * 
     * @param pool
     * @param capabilityName
     * @param capabilityAttrName
     * @return value the capability value
     */
    static String getServerCapabilityIgnoreError(FPPool pool, String capabilityName, String capabilityAttrName) {
        try {
            // On failure the caller sees "N/A" rather than an exception.
            return pool.getCapability(capabilityName, capabilityAttrName);
        } catch (FPLibraryException e) {
            logger.warn("Failed to get Centera cluster capability " + capabilityName + ": " + capabilityAttrName +
                    " (Centera error code: " + e.getErrorCode() + ").");
            return CenteraPoolCache.invalidServerCapabilityValue;
        }
    }

    /**
     * @param xml
     * @return connectionString
     */
    private static String getConnStrFromSiteMap(String xml) {
        // Picks the POOL_ADDRESS value whose index matches the local host's site in
        // PROV_SITE_DEFINITION, falling back to index 0.
        String connStr = null;

        // get the GCDObject from XML.
        GCDObject siteMap = FCDConfigParamUtils.convertXMLToGCDObject(xml);

        // get the connection string from the object.
        GCDAttribute connStrAttr = siteMap.getAttribute(GCDAttributeId.POOL_ADDRESS);
        // A site map without any POOL_ADDRESS values cannot yield an address.
        if ((connStrAttr == null) ||
                (connStrAttr.getValuesCount() == 0)) {
            throw new EngineRuntimeException(
                    ExceptionCode.CONTENT_FCP_CENTERA_PROCESS_SITEMAP_FAILED,
                    null,
                    ExceptionContext.CONTENT_FCP_CENTERA_NO_CONN_STR,
                    null);
        }

        // get the site definition table (the order is same with connection
        // string.
        GCDAttribute siteAttr = siteMap.getAttribute(GCDAttributeId.PROV_SITE_DEFINITION);
        // Site definition values run parallel to POOL_ADDRESS values by index.
        if ((siteAttr == null) ||
                (siteAttr.getValuesCount() == 0)) {
            throw new EngineRuntimeException(
                    ExceptionCode.CONTENT_FCP_CENTERA_PROCESS_SITEMAP_FAILED,
                    null,
                    ExceptionContext.CONTENT_FCP_CENTERA_NO_SITE_DEFINITION,
                    null);
        }

        // get the computer name
        String localHostName = null;
        try {
            // If the host name cannot be resolved, the site search is skipped and index 0 is used.
            localHostName = InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            // If we can't get the local hostname, just use the first
            // connection String.
            localHostName = null;
        }

        // try to get the ID in site map for which we will use the connection
        // string
        String siteName = null;

        Set idSet = siteMap.getAttributeIdSet();
        Iterator it = idSet.iterator();

        if ((localHostName != null) && (localHostName.length() > 0)) {
            boolean find = false;

            // go through for attribute id.
            while (it.hasNext() && !find) {
                // The first matching attribute in the set's iteration order wins.
                GCDAttributeId id = (GCDAttributeId) it.next();

                // site mapping ids are between the site definition id and 999
                if ((id.getId() >= GCDAttributeId.PROV_SITE_DEFINITION.getId()) &&
                    (id.getId() <= 999)) {
                    // go through for site mapping
                    GCDAttribute siteMappingAttr = siteMap.getAttribute(id);
                    // Only string-typed values are compared, and host names match
                    // case-insensitively.
                    for (int i = 0; i < siteMappingAttr.getValuesCount(); i++) {
                        // value type 1 is a string value
                        if (siteMappingAttr.getValueType(i) == GCDAttribute.VALUE_TYPE_STRING) {
                            String computerName = siteMappingAttr.getStringValue(i);
                            if (localHostName.equalsIgnoreCase(computerName)) {
                                // The mapping attribute's name is the site name looked up below.
                                siteName = siteMappingAttr.getName();
                                logger.traceDetail(
                                        "Find local computer name in site map for site: " + siteName + ".");
                                find = true;
                                break;
                            }
                        }
                    }
                }
            }
        }

        // get connection string. We use the default (i.e. the fist one) if we
        // cannot get the local siteName
        int connectionStringIndex = 0;
        if ((siteName != null) && (siteName.length() > 0)) {
            // find the real one for the particular site
            for (int i = 0; i < siteAttr.getValuesCount(); i++) {
                // Site names match case-sensitively. With site definitions ["East","West"] and
                // site "West", index 1 selects the second address.
                if ((siteAttr.getValueType(i) == GCDAttribute.VALUE_TYPE_STRING) &&
                    (siteName.equals(siteAttr.getStringValue(i)))) {
                    connectionStringIndex = i;
                    break;
                }
            }
        }

        // check array bond
        if (connectionStringIndex >= connStrAttr.getValuesCount()) {
            // The chosen site has no matching connection string, e.g. index 2 with only two
            // addresses.
            throw new EngineRuntimeException(
                    ExceptionCode.CONTENT_FCP_CENTERA_PROCESS_SITEMAP_FAILED,
                    null,
                    ExceptionContext.CONTENT_FCP_CENTERA_NO_SITE_DEFINITION,
                    null);
        }
        // Only a string-typed address can be used as a connection string.
        if (connStrAttr.getValueType(connectionStringIndex) != GCDAttribute.VALUE_TYPE_STRING) {
            throw new EngineRuntimeException(
                    ExceptionCode.CONTENT_FCP_CENTERA_PROCESS_SITEMAP_FAILED,
                    null,
                    ExceptionContext.CONTENT_FCP_CENTERA_WRONG_CONNSTR_TYPE,
                    null);
        }

        // get the final value
        connStr = connStrAttr.getStringValue(connectionStringIndex);

        // flag 4 marks a Base64 encoded value
        if ((connStr != null) && (connStr.length() > 0) &&
                ((connStrAttr.getFlags() & 4L) != 0L)) {
            // decode the Base64 string
            try {
                // convert from UnicodeLE
                // decode base 64 string from storage.
                connStr = new String(Base64.decode(connStr), "UTF-16LE");
            } catch (IOException e) {
                throw new EngineRuntimeException(e,
                        ExceptionCode.CONTENT_FCP_CENTERA_PROCESS_SITEMAP_FAILED,
                        null,
                        ExceptionContext.CONTENT_FCP_CENTERA_BASE64_DECODE_FAILED,
                        null);
            }
        }

        // This may still be empty. openPool rejects that in preprocessConnetionStr.
        return connStr;
    }

    /**
     * Update the reference count for the pool that is passed in. This will
     * reset the reference counter if it goes over the Interger boundary.
     * 
     * @param cachedPool
     */
    private static void addRefCount(CenteraPoolCacheItem cachedPool) {
        // protect the referenceCount, don't want it to go over the Interger boundary
        if (cachedPool.getReferenceCount() == Integer.MAX_VALUE) {
            // On overflow the count restarts, so MAX_VALUE becomes 0 and then 1 after the
            // increment below. The count therefore never wraps negative.
            cachedPool.setReferenceCount(0);
        }
        
        // Callers already hold the class lock, which makes this read-modify-write atomic.
        cachedPool.setReferenceCount(cachedPool.getReferenceCount() + 1);

        // protect the usageCount, don't want it to go over the Interger boundary
        if (cachedPool.getUsageCount() == Integer.MAX_VALUE) {
            // Same wrap rule as the reference count: MAX_VALUE becomes 1.
            cachedPool.setUsageCount(0);
        }
        
        // increment the usage count so we can tell when a pool is being heavily used.
        cachedPool.setUsageCount(cachedPool.getUsageCount() + 1);
    }
}
