/*
 * Decommissions the LCSE index data of one object store: a one-time setup step, then a chain of
 * queued async upgrade items that clean up IndexRequests in batches. initiate copies every
 * VerityCollection id into IndexPairs and deletes the old VerityCollection and Verity IndexArea
 * rows. It then queues the first item at Id.ZERO_ID and sets bit 16 in DDState. Each queued item
 * builds a handler with the last processed target id and calls run. upgradeChunk advances that
 * cursor through one batch, and run then either queues the next item from the new cursor or calls
 * parent.finish.
 */
package com.fentanix.engine.cbr;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.constants.Constants;
import com.fentanix.apiimpl.core.GlobalIdentity;
import com.fentanix.apiimpl.core.RepositoryIdentity;
import com.fentanix.apiimpl.property.PropertiesImpl;
import com.fentanix.apiimpl.property.PropertyEngineObjectImpl;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.cbr.spi.IndexPairsCache;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.dbpersist.DBContext;
import com.fentanix.engine.dbpersist.DBInBindingList;
import com.fentanix.engine.dbpersist.DBResult;
import com.fentanix.engine.dbpersist.DBStatement;
import com.fentanix.engine.dbpersist.DBStatementDelete;
import com.fentanix.engine.dbpersist.DBStatementInsert;
import com.fentanix.engine.dbpersist.DBStatementSelect;
import com.fentanix.engine.dbpersist.DBStatementUpdate;
import com.fentanix.engine.persist.PersisterBase;
import com.fentanix.engine.queueitem.AsyncUpgradeQueueItemHandler;
import com.fentanix.engine.queueitem.QueueItemManager;
import com.fentanix.engine.util.Logger;

import java.util.HashSet;

public class DecommissionLCSEAsyncHandler
{
    protected static final Logger logger = Logger.getLogger(DecommissionLCSEAsyncHandler.class, SubSystem.CBR);

    /**
     * Caps how many IndexRequests rows one chunk reads, which bounds the work done by each queue
     * item; configurable, defaulting to 500.
     */
    private static final int BATCH_SIZE = ConfigValueLookup.getValueAsInt("decommissionLCSEBatchSize", 500); 

    private AsyncUpgradeQueueItemHandler parent;
    /**
     * Paging cursor: only rows with a larger target_id are read. upgradeChunk replaces it with the
     * last target_id read, or with null once no rows remain, which ends the chain.
     */
    private Id lastObjId;
    private Id osId;


    public DecommissionLCSEAsyncHandler(
            AsyncUpgradeQueueItemHandler parent, 
            Id osId, 
            String lastObjClass, 
            Id lastObjId)
    {
        this.parent = parent;
        this.osId = osId;
        this.lastObjId = lastObjId;
    }

    /**
     * upgradeChunk must run first because it moves lastObjId, and that value then decides whether
     * another item is queued.
     */
    public void run()
    {
        if (logger.isDetailTraceEnabled())
            logger.traceDetail("Decommission LCSE Async Handler - run starting");

        upgradeChunk();

        if (lastObjId != null)
        {
            // The new item carries the updated cursor, so the next handler resumes right after
            // this batch.
            queueAsyncJob(16, osId, "CmVerityIndexRequest", lastObjId);
        }
        else
        {
            parent.finish(osId, 16);
            if (logger.isDetailTraceEnabled())
                logger.traceDetail("Decommission LCSE Async Handler - run finished");
      }
    }


    private void upgradeChunk()
    {
        if (logger.isDetailTraceEnabled())
             logger.traceDetail("Decommission LCSE Async Handler  - upgrade chunk starting");

        DBContext dbc = CallState.getCallContext().getDBContext(osId);
        DBStatementSelect select = new DBStatementSelect(dbc);
        DBStatement deleteStmt = new DBStatement(dbc);
        // One statement is reused for the whole batch: each call to addInBinding and addBatch
        // queues one delete of every row of a target that has a non-null element_sequence_number.
        deleteStmt.addSQL("delete from " + deleteStmt.getQualifiedDBObjectName("IndexRequests") + " where target_id = ? and element_sequence_number is not null ");
       
        try
        {
            // Taking the top N rows ordered by target_id with "target_id > ?" gives keyset paging.
            // For example, if the 500th row has target_id X, the next chunk starts strictly after
            // X.
            select.setTopN(BATCH_SIZE);
            select.setOracleHint("FIRST_ROWS(1)");
            select.addToSelectList("target_id");
            select.addToSelectList("operation");
            select.addToSelectList("element_sequence_number");
            select.setFromClause(select.getQualifiedDBObjectName("IndexRequests"));
            DBInBindingList whereVals = new DBInBindingList();           
            whereVals.add(lastObjId);
            String where = " target_id > ? ";
            select.setWhereClauseWithBindings(where, whereVals);
            select.appendOrderBy("target_id");
            if (logger.isDetailTraceEnabled())
                logger.traceDetail("Decommission LCSE Async Handler - executing batch select:" + select.getSQL());
            DBResult res = select.execute();
            if (logger.isDetailTraceEnabled())
                logger.traceDetail("Decommission LCSE Async Handler - done executing batch select");
            int deleteCount = 0;

            int operation = 0;
            Id target_id = null;
            boolean foundRows = false;
            // Only need to delete if the target is not pending a delete,
            // since the delete will take care of the rest of the rows for this target. 
            HashSet<Id> targetDelete = new HashSet<Id>();
            while (res.nextRow()){             
                foundRows = true;
                target_id = res.getId(0);
                Integer elementSequenceNumber = res.getInteger(2);
                operation = res.getInt(1);
                // A qualifying row needs a non-null sequence number, an operation other than 3,
                // and a target not yet queued. The set keeps each target to one batched delete,
                // since that delete already covers all of the target's matching rows.
                if (elementSequenceNumber != null && operation != 3 && targetDelete.contains(target_id) == false)
                {  
                    deleteStmt.addInBinding(target_id);
                    deleteStmt.addBatch();
                    deleteCount++;
                    targetDelete.add(target_id);
                }
            }
            res.close();
            select.close();
            select = null;

            // If rows were read but none qualified, target_id keeps the last row's id and paging
            // continues. Only a chunk with no rows at all clears the cursor.
            if (deleteCount > 0)
            {
                if (logger.isDetailTraceEnabled())
                    logger.traceDetail("Decommission LCSE Async Handler  - executing delete:" + deleteStmt.getSQL());
                deleteStmt.executeBatch();
                if (logger.isDetailTraceEnabled())
                    logger.traceDetail("Decommission LCSE Async Handler  - done executing update");
            }
            else if (foundRows == false)
            {
                target_id = null;
            }
            // Because of the ordering, the last row read carries the largest target_id in the
            // batch.
            this.lastObjId = target_id;
        }
        finally
        {
            // Statements that were closed in the normal path were set to null, so this block
            // closes only what an exception left open.
            if (select != null)
                select.close();
            if (deleteStmt != null)
                deleteStmt.close();
            if (logger.isDetailTraceEnabled())
                logger.traceDetail("Decommission LCSE Async Handler  - upgrade chunk done");
      }
    }

    /**
     * The copy into IndexPairs must finish before VerityCollection is deleted; otherwise the
     * collection ids would be lost. Steps 5 and 6 then start the async chain and mark it started.
     */
    public static void initiate(Id osId, String objectStoreName)
    {
        DBContext dbContext = CallState.getCallContext().getDBContext(osId);
        // 1. Ensure IndexPairs table exists
        if (!PersisterBase.tableExists(dbContext, "IndexPairs"))
            IndexPairsCache.createIndexPairsTable(dbContext, objectStoreName);
        // 2. For each row in VerityCollection, make sure
        // there is an identical row in IndexPairs
        DBStatement stmt = new DBStatement(dbContext);
        String sql = "SELECT object_id FROM " + stmt.getQualifiedDBObjectName("VerityCollection");
        stmt.addSQL(sql);
        try
        {
            DBResult res = stmt.execute();
            while (res.nextRow())
            {
                Id collectionId = res.getId(0);
                // Rows with a null object_id are skipped, so they get no IndexPairs entry.
                if (collectionId == null)
                    continue;
                DBStatementInsert istmt = new DBStatementInsert(dbContext);
                try
                {
                    istmt.setTableName("IndexPairs");
                    istmt.addInsertValue("dual_id", collectionId);
                    istmt.addInsertValue("verity_id", collectionId);
                    istmt.execute();
                }
                catch (EngineRuntimeException ere)
                {
                    // A duplicate key means the pair is already present, so that row is skipped
                    // and a repeated run of initiate can get past it. Any other database error is
                    // rethrown.
                    if (ere.getExceptionCode()==ExceptionCode.DB_NOT_UNIQUE)
                        continue;
                    else
                        throw ere;
                }
                finally
                {
                    if (istmt != null)
                        istmt.close();
                }
            }
        }
        finally
        {
            if (stmt != null)
                stmt.close();
        }

        // 3. Delete all rows in VerityCollection
        DBStatementDelete dstmt = new DBStatementDelete(dbContext);
        dstmt.setTableName("VerityCollection");
        try
        {
            DBResult res = dstmt.execute();
            int updateCount = res.getUpdateCount();
            if (logger.isSummaryTraceEnabled())
                logger.traceSummary("LCSE decomission deleted " + updateCount + " rows from VerityCollection");
        }
        finally
        {
            if (dstmt != null)
                dstmt.close();
        }
        // 4. Delete the Verity index area rows in IndexArea
        dstmt = new DBStatementDelete(dbContext);
        dstmt.setTableName("IndexArea");
        // Only IndexArea rows of the Verity index area class are removed; other index areas are
        // kept.
        dstmt.appendWhereClauseWithBinding("object_class_id = ?", Constants.Class_VerityIndexArea);
        try
        {
            DBResult res = dstmt.execute();
            int updateCount = res.getUpdateCount();
            if (logger.isSummaryTraceEnabled())
                logger.traceSummary("LCSE decomission deleted " + updateCount + " rows from IndexArea");
        }
        finally
        {
            if (dstmt != null)
                dstmt.close();
        }
        // 5. Queue an async request
        queueAsyncJob(16, osId, "CmVerityIndexRequest", Id.ZERO_ID);
        // 6. Update DDState with one more bit
        updateDDStateToStarted(osId, 16);
    }

    /**
     * Wraps the queued object's id, class and the owning object store in a RepositoryIdentity and
     * stores it as the QueuedObject property with the upgrade type. The item is then submitted as
     * an AsyncUpgradeQueueItem under the current principal's name.
     */
    public static void queueAsyncJob(
            int asyncUpgradeType, 
            Id objectStoreId,
            String queuedObjectClass, 
            Id queuedObjectId)
    {
        GlobalIdentity objectStore = new GlobalIdentity("ObjectStore", objectStoreId);
        RepositoryIdentity ri = new RepositoryIdentity(
                queuedObjectClass, objectStore, queuedObjectId);
        PropertiesImpl props = new PropertiesImpl();
        props.put(new PropertyEngineObjectImpl("QueuedObject", ri, CallState.getCallContext().getConnection(), (byte)7));
        props.putValue("AsyncUpgradeType", asyncUpgradeType);
        QueueItemManager.submitQueueItem(
            "AsyncUpgradeQueueItem",
            objectStoreId, 
            CallState.getCallContext().getSecurityContext().getPrincipal().getName(),
            props);
    }

    /**
     * Reads async_upgrade_state, ORs in the given bit and writes the result back. For example, a
     * current value of 3 with bit 16 becomes 19, and a bit that is already set leaves the value
     * unchanged. If DDState has no row, it throws DB_NO_RESULT.
     */
    private static void updateDDStateToStarted(Id objectStoreId, int asyncUpgradeTypeCompleted)
    {
        DBContext dbc = CallState.getCallContext().getDBContext(objectStoreId);

        // add asyncUpgradeTypeCompleted to the async_upgrade_state in DDState for the specified objectstore.
        DBStatementSelect select = new DBStatementSelect(dbc);
        DBStatementUpdate update = new DBStatementUpdate(dbc);
        try
        {
            // select the current state
            select.addToSelectList("async_upgrade_state");
            select.setFromClause(select.getQualifiedDBObjectName("DDState"));
            // The update lock keeps another caller from changing the state between this read and
            // the write below, so no bit set by someone else is lost.
            select.setUseUpdateLock(true);
            DBResult res = select.execute();
            if (res.nextRow() == false)
                throw new EngineRuntimeException(ExceptionCode.DB_NO_RESULT);
            int curVal = res.getInt(0);

            // add asyncUpgradeTypeCompleted to the current row
            int newState = curVal | asyncUpgradeTypeCompleted;

            // update the current row with the newState
            update.setTableName("DDState");
            // The update has no where clause, so it writes newState to every row of DDState.
            update.appendUpdateClause("async_upgrade_state = ?");
            update.addUpdateInBinding(new Integer(newState));
            update.execute();
            res.close();
            select.close();
            select = null;
            update.close();
            update = null;
        }
        finally
        {
            if (select != null)
                select.close();
            if (update != null)
                update.close();
        }

    }
}
