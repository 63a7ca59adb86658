/*
 * Scheduled per-object-store task that reads the first DDState row and uses its epoch values to
 * invalidate in-process caches. Each unitOfWork run queries DDState and flushes the whole object
 * store cache when its epoch Id or schema revision no longer matches. Otherwise it only refreshes
 * the time skew. It then passes the remaining epochs to the folder, storage area, storage policy,
 * action, conversion, SQL translation, subscription, external mapping and index area caches. The
 * last index area epoch seen is kept per instance, so CBR dispatchers are checked only when it
 * changes. Every run returns the configured interval in milliseconds.
 */
package com.fentanix.engine.metadatacache;

import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.cbr.CBRConfiguration;
import com.fentanix.engine.cbr.IndexAreaCache;
import com.fentanix.engine.cbr.spi.CSEIndexAreaCache;
import com.fentanix.engine.content.StorageAreaCache;
import com.fentanix.engine.content.StoragePolicyCache;
import com.fentanix.engine.content.replication.ConnectivityTask;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.conversion.ContentConversionActionCache;
import com.fentanix.engine.dbpersist.DBContext;
import com.fentanix.engine.dbpersist.DBResult;
import com.fentanix.engine.dbpersist.DBStatement;
import com.fentanix.engine.gcd.GCDObject;
import com.fentanix.engine.queueitem.SubscriptionCache;
import com.fentanix.engine.retrieve.FolderCache;
import com.fentanix.engine.retrieve.SQLTranslationCache;
import com.fentanix.engine.tasks.ScheduledObjectStoreTask;
import com.fentanix.engine.tasks.TaskManager;
import com.fentanix.engine.util.ActionCache;
import com.fentanix.engine.util.Logger;

import java.util.Date;

/**
 * Cache Update Dispatcher
 * 
 * Check DDState table, Update Folder cache, Storage area cache and Storage policy cache epochs.
 */
public class CacheUpdateDispatcher extends ScheduledObjectStoreTask {
    private static Logger logger = Logger.getLogger(CacheUpdateDispatcher.class, SubSystem.MetaDataCache);

    @Override
    protected boolean canUseObjectStoreDuringUpgrade()
    {
        return true;
    }

    @Override
    protected String getName(Id osId, String osName)
    {
        return "CacheUpdateDispatcher: " + osName;
    }

    @Override
    protected Logger getLogger()
    {
        return logger;
    }

    /**
     * Read once at class load; the default of 120 seconds makes unitOfWork return 120000.
     */
    public static final int cacheUpdateIntervalSecs = ConfigValueLookup.getValueAsInt("com.fentanix.engine.CacheUpdateInterval", 120);

    /**
     * Survives across runs of this task instance; 0 means no index area epoch has been seen yet.
     */
    int prevIndexAreaCacheEpochId = 0;

    @Override
    public long unitOfWork(Id osId, GCDObject config)
    {
        DBStatement stmt = null;
        try {
            DBContext dbContext = CallState.getCallContext().getDBContext(osId);

            stmt = new DBStatement(dbContext);

            // The columns are read back by position 0 to 10, so their order here must match the
            // getters below. The database clock is read in the same query, so the skew is measured
            // against the server's time.
            stmt.addSQL("select id" + ", folder_cache_epoch" + ", index_area_epoch" + ", storage_area_epoch" + ", storage_policy_epoch"
                    + ", sql_translation_epoch" + ", external_md_epoch" + ", schema_revision_string"
                    + ", event_action_epoch, " + dbContext.getCurrentUTCDateFunction()
                    + ", subscription_epoch" + " from " + stmt.getQualifiedDBObjectName("DDState"));

            DBResult res = stmt.execute();
            // An empty result skips every flush, but the normal interval is still returned.
            if (!res.nextRow()) {
                // No DDState row: nothing to update, try again after the regular interval
            } else {
                Id newMetadataCacheEpochId = res.getId(0);
                int newFolderCacheEpochId = res.getInt(1);
                int newIndexAreaCacheEpochId = res.getInt(2);
                int newStorageAreaCacheEpochId = res.getInt(3);
                int newStoragePolicyCacheEpochId = res.getInt(4);
                int newSQLTranslationCacheEpochId = res.getInt(5);
                Id newExternalMappingCacheEpochId = res.getId(6);
                String schemaRevisionDB = res.getString(7);
                int newActionCacheEpochId = res.getInt(8);
                java.util.Date currentUTCDateTime = res.getDate(9);
                int newSubscriptionEpochId = res.getInt(10);

                ObjectStoreCache osc = ObjectStoreCache.getObjectStoreCache(osId);

                // Flush on epoch or schema revision change, otherwise just update the time skew.
                if (!osc.getEpochId().equals(newMetadataCacheEpochId)) {
                    ObjectStoreCache.flushCache(osId);
                } else if (ObjectStoreCache
                        .isInvalidSchemaRevision(ObjectStoreCache.getObjectStoreSchemaRevision(), schemaRevisionDB)) {
                    ObjectStoreCache.flushCache(osId);
                } else {
                    // The skew is only refreshed when no full flush happened in this run.
                    osc.updateTimeSkew(currentUTCDateTime);
                }

				// Update folder cache. 
				FolderCache fc = FolderCache.getFolderCache(dbContext);
				if (fc.getEpochId() != newFolderCacheEpochId) {
					FolderCache.removeFolderCache(dbContext);
				}

				// Update storage area cache. 
				StorageAreaCache.flushCache(osId, newStorageAreaCacheEpochId);
                // Connectivity is notified on every run with the storage area epoch, whether or
                // not that epoch changed.
                ConnectivityTask.notifyConnectorChange(osId, newStorageAreaCacheEpochId);
				
				// Update storage policy cache. 
				StoragePolicyCache.flushCache(osId, newStoragePolicyCacheEpochId);

                // update the action cache if need be
                ActionCache.flushIfStale(osId, newActionCacheEpochId);
                // update the conversion action cache if need be
                ContentConversionActionCache.flushCache(osId, newActionCacheEpochId);

                // Update sql translation cache. 
				SQLTranslationCache.flushCache(osId, newSQLTranslationCacheEpochId);
				
				SubscriptionCache.flushCache(osId, newSubscriptionEpochId);

                // Update external MD
                if (newExternalMappingCacheEpochId == null) {
                    // A NULL column is compared as the initial external alias epoch rather than as
                    // null.
                    newExternalMappingCacheEpochId = ExternalMappingCache.initialExternalAliasEpochId;
                }

                ExternalMappingCache emc = ExternalMappingCache.getExternalMappingCache(osId, ObjectStoreCache.zeroId);

                if (!emc.getEpochId().equals(newExternalMappingCacheEpochId)) {
                    ExternalMappingCache.flushCache(osId);
                }
                // Update index area cache; the K2 cache only if the Verity jar is installed.
                if (CBRConfiguration.isK2VerityJarInstalled()) {
                    IndexAreaCache.flushCache(osId, newIndexAreaCacheEpochId);
                }

                // Unlike the K2 index cache, this cache is flushed whether or not the Verity jar
                // is installed.
                CSEIndexAreaCache.flushCache(osId, newIndexAreaCacheEpochId);

                // check dispatcher task for index propagation
                if (prevIndexAreaCacheEpochId == 0 || newIndexAreaCacheEpochId != prevIndexAreaCacheEpochId) {
                    // For example, prev 0 and new 5 runs the check and stores 5. A later 5 skips
                    // the check, and 6 runs it again. If the epoch itself is 0, prev stays 0 and
                    // the check runs on every pass.
                    prevIndexAreaCacheEpochId = newIndexAreaCacheEpochId;
                    TaskManager.checkCBRDispatchers(osId, getTaskName());
                }
            }
        } catch (Throwable e) {
            // Any Throwable, including Errors, is logged and swallowed, so the interval below is
            // still returned after a failure.
            logger.error("Cache update dispatcher for object store " + osId + " got exception:" + e.getMessage(), e);
		} finally {
			if (stmt != null) {
				stmt.close();
			}
			stmt = null;
			// The call context is closed on every run, after the statement, including runs that
			// failed.
			CallState.getCallContext().close();
		}
        return cacheUpdateIntervalSecs * 1000;
    }

}
