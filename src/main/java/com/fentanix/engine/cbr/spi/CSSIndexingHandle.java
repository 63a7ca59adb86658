/*
 * Wraps one text-search index, identified by an indexation id, for an indexing batch. The
 * constructor takes a snapshot from CSEIndexAreaCache and sets the deleted, full, replacing and
 * unavailable flags, which canSubmitUpdate combines. Server, connection, collection, admin and
 * index processor are resolved lazily in a chain: getServer picks an index server,
 * getCSEConnection gets a connection from it, getCollection uses the server, and getIndexProcessor
 * uses both connection and collection. Lease handling reads and writes the TextIndex row in a
 * local transaction under an update lock, then copies the lease and status into the handle's index
 * data, the per-server index cache and the object store's index area cache. close returns the
 * collection and clears the collection, connection, admin, processor and counters, but keeps the
 * selected server.
 */
package com.fentanix.engine.cbr.spi;

import com.fentanix.api.admin.CmTextSearchIndex;
import com.fentanix.api.admin.CmTextSearchIndexArea;
import com.fentanix.api.constants.IndexingStatus;
import com.fentanix.api.constants.ResourceStatus;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.smm.PerformanceTimer;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.cbrspi.CSEAdmin;
import com.fentanix.engine.cbrspi.CSECollection;
import com.fentanix.engine.cbrspi.CSEConnection;
import com.fentanix.engine.cbrspi.CSEIndexProcessing;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.dbpersist.DBContext;
import com.fentanix.engine.dbpersist.DBResult;
import com.fentanix.engine.dbpersist.DBStatementSelect;
import com.fentanix.engine.dbpersist.DBStatementUpdate;
import com.fentanix.engine.metadatacache.ObjectStoreCache;
import com.fentanix.engine.util.Logger;

import java.util.Date;

public class CSSIndexingHandle
{
    // Tracing/Logging
    protected static final Logger logger = Logger.getLogger(CSSIndexingHandle.class, SubSystem.CBR);

    /**
     * Multiplier on the lease interval, used only when triggerRebalancing extends the lease; read
     * once at class load, default 2.
     */
    protected static final int indexFailureLeaseFactor = ConfigValueLookup.getValueAsInt("com.fentanix.cbr.indexFailureLeaseFactor", 2);
    // Index related
    private Id collectionId = null;
    private Id indexAreaId = null;
    private boolean isDeleted = false;
    private boolean isFull = false;
    private boolean isReplacing = false;
    private boolean isUnavailable = false;
    private ResourceStatus resourceStatus = null;

    private ObjectStoreCache objectStoreCache = null;

    private volatile TextSearchIndexData tsIndexData = null;

    /**
     * Milliseconds spent in updateLease, summed over every call on this handle; close does not
     * reset it.
     */
    private volatile long leaseProcessingTime = 0;

    // TS Server related
    private volatile TextSearchServerData tsServer = null;
    private CSEConnection conn = null;
    private CSEAdmin cseAdmin = null;
    private CSEIndexProcessing cseIndexProcesser = null;
    private CSECollection coll = null;
    private volatile TextSearchIndexCache tsIndexCache = null;

    private double currentSize = 0;

    private long currentObjCount = 0;

    // Miscellaneous
    private volatile long leaseExpiryTime = 0;
    /**
     * Milliseconds the first getServer call spent picking a server; stays 0 until a server is
     * picked.
     */
    private long indexServerSelDur = 0;

    protected int getServerRetries = 2;

    /**
     * If no index exists for the id, only isDeleted is set, so indexAreaId, resourceStatus and
     * tsIndexData can stay null; any other EngineRuntimeException propagates to the caller.
     */
    public CSSIndexingHandle(ObjectStoreCache osc, Id indexationId)
    {
        objectStoreCache = osc;
        collectionId = indexationId;
        try
        {
            Id objectStoreId = osc.getObjectStoreId();
            tsIndexData = CSEIndexAreaCache.getTextSearchIndexData(objectStoreId, indexationId);
            resourceStatus = tsIndexData.getResourceStatus();
            isUnavailable = resourceStatus.equals(ResourceStatus.UNAVAILABLE);
            isReplacing = tsIndexData.getIndexingStatus() == IndexingStatus.REPLACING;
            CmTextSearchIndex tsIndex = CSEIndexAreaCache.getTextSearchIndex(objectStoreId, indexationId);
            CmTextSearchIndexArea ia = CSEIndexAreaCache.getIndexAreaByIndexationId(objectStoreId, indexationId);
            indexAreaId = ia.get_Id();
            // A null or negative limit disables the size check. Reaching the limit exactly counts
            // as full, e.g. 1000 KB used with a 1000 KB maximum.
            if(ia.get_MaxSizePerIndexKbytes() != null && ia.get_MaxSizePerIndexKbytes() >= 0.0 &&
                    tsIndex.get_IndexSizeKbytes() >= ia.get_MaxSizePerIndexKbytes())
            {
                isFull = true;
            }
            // The object-count limit is checked only if the size limit has not already marked the
            // index full; e.g. 500 indexed objects with a maximum of 500 counts as full.
            if(!isFull && ia.get_MaxObjectsPerIndex() != null && ia.get_MaxObjectsPerIndex() >= 0.0 &&
                    tsIndex.get_IndexedObjectCount() >= ia.get_MaxObjectsPerIndex())
            {
                isFull = true;
            }
        }
        catch(EngineRuntimeException ere)
        {
            // Only the no-index-found code is absorbed; every other failure aborts construction.
            if(ere.getExceptionCode() != ExceptionCode.CBR_TS_NO_INDEX_FOUND_FOR_INDEXATION_ID)
            {
                throw ere;
            }
            // No index exists for this indexation id; treat it as deleted
            isDeleted = true;
        }
    }

    /**
     * Return the CSEAdmin object associated with this indexing handle
     */
    public CSEAdmin getAdmin()
    {
        // Created from the connection on first use and kept until close.
        if (cseAdmin == null)
        {
            cseAdmin = CSEManager.getAdmin(getCSEConnection());
        }
        return cseAdmin;
    }

    public CSEIndexProcessing getIndexProcessor()
    {
        // Getting the processor also forces server selection and the collection lookup; once it
        // exists, hasIndexingStarted returns true until close.
        if (cseIndexProcesser == null)
        {
            CSEConnection conn = getCSEConnection();
            cseIndexProcesser = CSEManager.getIndexProcessor(conn, objectStoreCache.getObjectStoreId(), getCollection());
        }
        return cseIndexProcesser;
    }

    public boolean hasIndexingStarted()
    {
        return cseIndexProcesser != null;
    }

    public ResourceStatus getResourceStatus()
    {
        return resourceStatus;
    }

    public boolean isDeleted()
    {
        return isDeleted;
    }

    public boolean isFull()
    {
        return isFull;
    }

    public boolean isReplacing()
    {
        return isReplacing;
    }

    public boolean isUnavailable()
    {
        return isUnavailable;
    }

    public boolean canSubmitUpdate()
    {
        // True only when all four flags are false; isReplacing can change after construction
        // because updateLease refreshes it.
        return !isDeleted && !isFull && !isReplacing && !isUnavailable;
    }

    public CSECollection getCollection()
    {
        if (coll == null)
        {
            // Fetched with the selected server, so the first call here may also trigger server
            // selection.
            coll = CSEManager.getCollection(getServer(), objectStoreCache.getObjectStoreId(), collectionId);
        }
        // Guards against CSEManager returning null, turning it into an access-failed error that
        // carries the indexation id.
        if (coll == null)
        {
            throw new EngineRuntimeException(ExceptionCode.CBR_TS_ACCESSING_INDEX_FAILED, collectionId);
        }
        return coll;
    }

    public TextSearchServerData getServer()
    {
        // The server is picked once per handle; close does not clear tsServer, so later calls
        // reuse the same server. The same step loads the matching index cache and times the
        // selection.
        if(tsServer == null)
        {
            PerformanceTimer pt = new PerformanceTimer(true);
            tsServer = CSSActiveIndexingCache.pickIndexServer(objectStoreCache.getObjectStoreId(), indexAreaId, collectionId);
            tsIndexCache = CSSActiveIndexingCache.getTextSearchIndexCache(tsServer.getObjectId(), collectionId);
            indexServerSelDur = (long)(pt.getElapsedTime(true));
        }
        return tsServer;
    }

    public long getIndexServerSelectionDuration()
    {
        return indexServerSelDur;
    }

    public TextSearchIndexCache getTsIndexCache()
    {
        // Normally already filled by getServer; otherwise it is loaded for the selected server,
        // selecting one if needed.
        if(tsIndexCache == null)
        {
            tsIndexCache = CSSActiveIndexingCache.getTextSearchIndexCache(getServer().getObjectId(), collectionId);
        }
        return tsIndexCache;
    }

    public TextSearchIndexData getTsIndexData()
    {
        return tsIndexData;
    }

    public double checkCurrentSize()
    {
        // Committed size divided by 1024, e.g. 2048 gives 2.0; the value is also kept in
        // currentSize until close resets it.
        currentSize = (double)getCollection().getCommittedSize()/1024.0;
        return currentSize;
    }

    public long fetchCurrentObjCount()
    {
        // Stores the collection's count so getCurrentObjCount can return it; that getter returns 0
        // until this runs or after close.
        currentObjCount = getCollection().getNumberOfObjects();
        return currentObjCount;
    }

    public long getCurrentObjCount()
    {
        return currentObjCount;
    }

    public Id getIndexAreaId()
    {
        return indexAreaId;
    }

    public Id getIndexationId()
    {
        return collectionId;
    }

    public ResourceStatus checkResourceStatus()
    {
        // Refreshes resourceStatus from the index held in CSEIndexAreaCache; isUnavailable is not
        // recomputed here.
        CmTextSearchIndex tsIndex = CSEIndexAreaCache.getTextSearchIndex(objectStoreCache.getObjectStoreId(), collectionId);
        resourceStatus = tsIndex.get_ResourceStatus();
        return resourceStatus;
    }

    public void close()
    {
        cseIndexProcesser = null;
        cseAdmin = null;
        // The collection is returned with the current connection, so this must run before conn is
        // cleared below.
        if(coll != null)
        {
            CSEManager.returnCollection(conn, collectionId, coll);
        }
        coll = null;
        conn = null;
        currentSize = 0;
        currentObjCount = 0;
        isFull = false;
        // Resetting the lease to 0 makes the next checkLeaseExpiry reload it from the index cache.
        leaseExpiryTime = 0;
    }

    /**
     * Synchronized with triggerRebalancing, so at most one updateLease runs at a time on a handle.
     */
    public synchronized void checkLeaseExpiry()
    {
        if(leaseExpiryTime == 0)
        {
            // Initialize the leaseExpiry based on what is cached
            leaseExpiryTime = getTsIndexCache().leaseExpiryTime.getTime();
        }
        // Decided on the local copy of the lease; updateLease checks again against the database
        // value before writing.
        if(shouldUpdateLease(leaseExpiryTime))
        {
            updateLease(false);
        }
    }

    private CSEConnection getCSEConnection()
    {
        if(conn == null)
        {
            conn = getServer().getCSEConnection();
        }
        return conn;
    }

    /**
     * Always writes: the lease is extended by the interval times indexFailureLeaseFactor and
     * indexing_status is set.
     */
    public synchronized void triggerRebalancing()
    {
        // Extend the lease by the failure lease factor and update the indexing status in the database
        updateLease(true);
    }

    /**
     * Failures are logged and rolled back, not thrown, so callers continue with the previous lease
     * values.
     */
    private void updateLease(boolean triggerRebalancing)
    {
        // Update leaseExpiryTime if it is within 1/2 of a lease time span from expiring
        PerformanceTimer leaseProcessingTimer = new PerformanceTimer(true);
        DBContext dbContext = CallState.getCallContext().beginLocalTransaction(objectStoreCache.getObjectStoreId());
        DBStatementSelect selStmt = null;
        DBStatementUpdate updateStmt = null;
        boolean rollback = true;
        try
        {
            selStmt = new DBStatementSelect(dbContext);
            selStmt.addToSelectList("current_index_server");
            selStmt.addToSelectList("lease_expiry_time");
            selStmt.addToSelectList("indexing_status");
            selStmt.appendFromClause(selStmt.getQualifiedDBObjectName("TextIndex"));
            selStmt.appendWhereClauseWithBinding("object_id = ?", collectionId);
            // The update lock holds the row from this read until commit or rollback, so the
            // read-check-write sequence below sees no concurrent change to the row.
            selStmt.setUseUpdateLock(true);
            DBResult res = selStmt.execute();
            if(!res.nextRow())
            {
                throw new EngineRuntimeException(ExceptionCode.DB_NO_RESULT);
            }
            Id indexServerFromDB = res.getId(0);
            Date leaseExpiryFromDB = res.getDate(1);
            int indexingStatusFromDB = res.getInt(2);
            IndexingStatus indexingStatus = IndexingStatus.getInstanceFromInt(indexingStatusFromDB);


            // A null server in the row is accepted; a different server aborts the whole update.
            if(indexServerFromDB != null && !indexServerFromDB.equals(tsServer.getObjectId()))
            {
                // Should not be possible for the indexation to be assigned to a different server!!!
                throw new EngineRuntimeException(ExceptionCode.CBR_TS_UNEXPECTED_SERVER_FOR_INDEX,
                        new Object[]{tsServer.getObjectId(), String.valueOf(indexServerFromDB), collectionId});
            }

            if(leaseExpiryFromDB == null)
            {
                throw new EngineRuntimeException(ExceptionCode.CBR_TS_MISSING_INDEX_LEASE_EXPIRY_TIME,
                        new Object[]{collectionId});
            }

            Date updatedLeaseExpiry = null;
            long leaseExpiryFromDBTime = leaseExpiryFromDB.getTime();
            // The lease is rewritten when rebalancing is requested, when the row is already
            // REBALANCING, or when the database lease has expired or has less than half an
            // interval left.
            if(triggerRebalancing || indexingStatus == IndexingStatus.REBALANCING || shouldUpdateLease(leaseExpiryFromDBTime)) 
            {
                if(!triggerRebalancing && indexingStatus == IndexingStatus.REBALANCING)
                {
                    String indexName = getTsIndexData().getTsIndex().get_IndexName();
                    String indexAreaName = getTsIndexData().getTsIndexArea().get_DisplayName();
                    logger.info("Index will be rebalanced to a new CSS server when all of the in-progress indexing for it is complete. "
                            + "Object Store:" + objectStoreCache.getObjectStoreName() 
                            + " Current Index:" + indexName
                            + " IndexArea:" + indexAreaName
                            + " Current CSS Server:" + tsServer.toDetailString());
                }

                int leaseFactor = triggerRebalancing ? indexFailureLeaseFactor : 1;
                // With an interval of 60000 ms, the new expiry is now plus 60000 ms, or now plus
                // 120000 ms when rebalancing with the default factor of 2.
                long newLeaseTime = (System.currentTimeMillis() + (CSEIndexAreaCache.getLeaseExpiryTimeInterval()) * leaseFactor);
                updatedLeaseExpiry = new Date(newLeaseTime);
                updateStmt = new DBStatementUpdate(dbContext);
                updateStmt.setTableName("TextIndex");
                updateStmt.addInsertOrUpdateValue("lease_expiry_time", updatedLeaseExpiry);
                if(triggerRebalancing)
                {
                    updateStmt.addInsertOrUpdateValue("indexing_status", Integer.valueOf(2));
                }
                updateStmt.appendWhereClauseWithBinding("object_id = ?", collectionId);
                int updateCount = updateStmt.executeCount();
                // object_id identifies exactly one row; any other count throws, which rolls back
                // the transaction.
                if(updateCount != 1)
                {
                    throw new EngineRuntimeException(ExceptionCode.E_INVALID_ARGUMENT,
                            "Return from update/insert object counts for TextIndex did not have count of 1");
                }
                updateStmt.close();
                updateStmt = null;
                if (logger.isDetailTraceEnabled())
                {
                    logger.traceDetail("updateLease: Successfully updated the leaseExpiryTime [" + CSEIndexAreaCache.dateFormatter.format(updatedLeaseExpiry) + "] for index [" + collectionId + "].");
                }
            }
         
            // Close out the select statement
            selStmt.close();
            selStmt = null;
            // Commit comes before any cache is touched, so caches only receive values that were
            // committed; if commit throws, rollback is still true.
            dbContext.commitConnection(); // Commit the transaction
            rollback = false;
            if(updatedLeaseExpiry != null)
            {
                // If the lease value was updated, update the cached lease value,
                // the current_index_server value, indexing_status, as well as related local references, and any IndexAreaCache
                // objects responsible for holding these values
                leaseExpiryTime = updatedLeaseExpiry.getTime();
                // The server and status written to the caches are the values read from the row at
                // the start of this call.
                tsIndexCache.setCurrentIndexServer(indexServerFromDB);
                tsIndexCache.setIndexingStatus(indexingStatusFromDB);
                tsIndexCache.setLeaseExpiryTime(updatedLeaseExpiry);
                tsIndexData.setCurrentIndexServer(indexServerFromDB);
                tsIndexData.setIndexingStatus(indexingStatus);
                tsIndexData.setLeaseExpiryTime(updatedLeaseExpiry);
                CSEIndexAreaCache iac = CSEIndexAreaCache.getCSEIndexAreaCacheForObjectStore(tsIndexData.getObjectStoreId());
                iac.updateIndexServerAndLease(tsIndexData.getIndexationId(), tsIndexData);
            }
            else if (leaseExpiryFromDBTime != leaseExpiryTime)
            {
                // Sync up the cached lease expiry time with leaseExpiryFromDB if these are different
                if (logger.isDetailTraceEnabled())
                {
                    logger.traceDetail("updateLease: syncing cached leaseExpiryTime " + leaseExpiryTime + " with leaseExpiryFromDb " + leaseExpiryFromDBTime);
                }
                // No write happened but the row's lease differs from the local copy, so the local
                // copy, index data, index area cache and index cache adopt the database value.
                leaseExpiryTime = leaseExpiryFromDBTime;
                tsIndexData.setLeaseExpiryTime(leaseExpiryFromDB);
                tsIndexData.setIndexingStatus(indexingStatus);
                CSEIndexAreaCache iac = CSEIndexAreaCache.getCSEIndexAreaCacheForObjectStore(tsIndexData.getObjectStoreId());
                iac.updateIndexServerAndLease(tsIndexData.getIndexationId(), tsIndexData);
                tsIndexCache.setLeaseExpiryTime(leaseExpiryFromDB);
                tsIndexCache.setIndexingStatus(indexingStatusFromDB);
            }
            // Refreshed on every successful read, so canSubmitUpdate can turn false during a
            // batch.
            isReplacing = indexingStatus == IndexingStatus.REPLACING;
        }
        catch (Exception e)
        {
            // Logs the indexation id, or the object store name when no index data is held.
            logger.warn("CSEIndexProcessor could not update lease for index: " +
                    (tsIndexData != null ? tsIndexData.getIndexationId() : "null ObjectStore:" + objectStoreCache.getObjectStoreName()), e);
        }
        finally
        {
            if(updateStmt != null)
            {
                updateStmt.close();
            }
            if(selStmt != null)
            {
                selStmt.close();
            }
            // Reached on any failure before commit; rolling back also releases the row's update
            // lock.
            if(rollback)
            {
                dbContext.rollbackConnection();
            }
            dbContext.close();
        }
        // Time is added even when the update failed.
        leaseProcessingTime += (long)leaseProcessingTimer.getElapsedTime(true);
        if (logger.isDetailTraceEnabled())
        {
            logger.traceDetail("updateLease was performed during an indexing batch call duration=" + leaseProcessingTime + " ms");
        }
    }

    public long getTotalLeaseProcessingTime()
    {
        return leaseProcessingTime;
    }

    /**
     * E.g. with a 60000 ms interval: 25000 ms left is under 30000, so true; 40000 ms left gives
     * false; a passed expiry gives true.
     */
    private boolean shouldUpdateLease(long expiration)
    {
        long currentTime = System.currentTimeMillis();
        long interval = CSEIndexAreaCache.getLeaseExpiryTimeInterval();
        if (currentTime > expiration || (expiration - currentTime) < (interval / 2))
        {
            // we have either overshot or approaching point where we are at risk of inflight
            // indexing failing on a lease expiration error.
            return true;
        }
        return false;
    }

}
