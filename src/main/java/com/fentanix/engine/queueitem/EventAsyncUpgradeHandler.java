package com.fentanix.engine.queueitem;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.smm.TimerMeasurement;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.dbpersist.DBContext;
import com.fentanix.engine.dbpersist.DBResult;
import com.fentanix.engine.dbpersist.DBStatement;
import com.fentanix.engine.dbpersist.DBStatementSelect;
import com.fentanix.engine.util.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * Handles one chunk of an asynchronous upgrade history.
 * Payload for one chunk is a row from AsyncUpgradeQueueItem table
 */
class EventAsyncUpgradeHandler
{
    private static final Logger logger = AsyncUpgradeQueueItemHandler.logger;

    /** The magic object_id for indicating that transfer has completed */
    private static final Id COMPLETED_ID = new Id("{22222222-2222-2222-2222-222222222222}");
    /** The batch size (transfer up to the smaller of this many rows, or through the end of the source table) */
    private static final int BATCH_SIZE = ConfigValueLookup.getValueAsInt("eventTableUpgradeBatchSize", 250);
    /** Cached insert SQL */
    private static final Map<Id, String> insertSqls = new HashMap<Id, String>();

    /** The objectStoreId for the ObjectStore whose Event table is being upgraded */
    private Id osId;
    /** The object_id for the row that was most recently copied, or zero if none have been copied, or COMPLETED_ID if the transfer is done */
    private Id continueId;
    /** The total number of rows transferred during this chunk */
    private long chunkRows = 0;
    /** The persisted QueuedObjectClass that we were called with */
    private String queuedObjectClass;

    /** Parent that created me */
    private AsyncUpgradeQueueItemHandler parent;
    /** SQL for doing row inserts */
    private String insertSql;

    /**
     * Initialize.
     *
     * @param parent The AsyncUpgradeQueueItemHandler that created this
     * @param osId The object_id for the ObjectStore whose Event table is being upgraded
     * @param queuedObjectClass The persisted QueuedObjectClass that we were called with
     * @param queuedObjectId The object_id of the row that was our payload
     */
    public EventAsyncUpgradeHandler(AsyncUpgradeQueueItemHandler parent, Id osId, String queuedObjectClass, Id queuedObjectId)
    {
        this.parent = parent;
        this.osId = osId;
        // A zero id marks the first chunk and is what makes run log the start message;
        // COMPLETED_ID makes run drop LegacyEvent instead of copying.
        this.continueId = queuedObjectId;
        this.queuedObjectClass = queuedObjectClass;

        // compute the insert SQL (doesn't change; only depends on the ObjStore ID)
        insertSql = insertSqls.get(osId);
        // The SQL is built once per object store and shared by every later handler for that store
        // through the static map; the column list it holds is fixed when it is first built.
        if (insertSql == null)
        {
            StringBuffer insert = new StringBuffer();
            StringBuffer columns = new StringBuffer();

            // get a DB context
            DBContext dbc = CallState.getCallContext().getDBContext(osId);

            // get the column names of the Event table from ColumnDefinition
            DBStatementSelect selectColumns = new DBStatementSelect(dbc);
            try
            {
                selectColumns.addToSelectList("column_name");
                selectColumns.setFromClause(selectColumns.getQualifiedDBObjectName("ColumnDefinition"));
                selectColumns.appendWhereClauseWithBinding("dbg_table_name = ?", "Event");
                DBResult columnsRes = selectColumns.execute();

                // gather that into a string
                while (columnsRes.nextRow())
                {
                    String columnName = columnsRes.getString("column_name");

                    // make sure the column exists in the old table
                    if (!columnExists("LegacyEvent", columnName))
                        continue;

                    // this column may be supported in the old and new table, go ahead and copy it
                    if (columns.length() > 0)
                        columns.append(", ");
                    columns.append(columnName);
                }
                columnsRes.close();
            }
            finally
            {
                selectColumns.close();
            }

            // now build the query:
            // INSERT INTO <newtable> ( column [, column ] * )
            // SELECT column [ column ]* FROM <oldtable>
            // WHERE object_id = ?

            insert.append("INSERT INTO ").append(dbc.getQualifiedDBObjectName("Event"));
            // The same column list feeds both the INSERT target and the SELECT, so values line up
            // by position.
            insert.append(" (").append(columns).append(") ");

            insert.append("SELECT ").append(columns);
            insert.append(" FROM ").append(dbc.getQualifiedDBObjectName("LegacyEvent"));
            // Each execution copies exactly the one LegacyEvent row whose object_id is bound, so
            // upgradeChunk binds one id per batch entry.
            insert.append(" WHERE object_id = ?");

            // save that, as it never changes
            insertSql = insert.toString();
            insertSqls.put(osId, insertSql);
        }
    }

    /**
      * Process and then queue next chunk if necessary.
      */
    public void run()
    {
        if (logger.isDetailTraceEnabled())
            logger.traceDetail("Event Table Upgrade - run starting");

        // get before-time
        long begin = 0;
        AsyncUpgradeStats stats = null;
        if (logger.isTimerTraceEnabled())
        {
            begin = TimerMeasurement.getMillis();
            stats = AsyncUpgradeQueueItemHandler.getAsyncUpgradeStatsCache(osId);
        }

        // log start if necessary
        if (logger.isInfoEnabled() && Id.ZERO_ID.equals(continueId))
            logger.info("Event Table Upgrade for ObjectStore " + osId + " is starting.");

        // if work to do...
        if (!COMPLETED_ID.equals(continueId))
        {
            // transfer this chunk
            upgradeChunk();

            // queue the next chunk
            queueNextChunk();

            // log timing
            if (stats != null && logger.isTimerTraceEnabled())
            {
                // The stats object comes from a per-object-store cache, so time and row totals
                // accumulate across chunks rather than per run.
                stats.totalEventTime += (TimerMeasurement.getMillis() - begin);
                stats.totalEventRows += chunkRows;
                String timerMsg = "Event Table Upgrade for ObjectStore " + osId + ": Processing time = " + stats.totalEventTime
                    + " ms, Total rows processed = " + stats.totalEventRows;
                // This skips the average when no rows have been counted yet, which would otherwise
                // divide by zero.
                if (stats.totalEventRows > 0)
                    timerMsg += ", Average = " + (double) stats.totalEventTime / (double) stats.totalEventRows + " ms per row processed";
                logger.traceTimer(timerMsg);
            }

            if (logger.isDetailTraceEnabled())
                logger.traceDetail("Event Table Upgrade - run done");
        }
        // else, work is all done, just let go of it

        else
        {
            // all done, just drop the old table
            dropLegacyEventTable();

            // done
            parent.finish(osId, 8);
            if (logger.isInfoEnabled())
                logger.info("Event Table Upgrade for ObjectStore " + osId + " completed.");
        }
    }

    /**
      * Queue the next chunk.
      */
    private void queueNextChunk()
    {
        if (logger.isDetailTraceEnabled())
            logger.traceDetail("Event Table Upgrade - queue next chunk starting");

        // queue it using the AsyncUpgradeQueueItem table
        AsyncUpgradeQueueItemHandler.queueNextChunk(8, osId, queuedObjectClass, continueId, null);

        if (logger.isDetailTraceEnabled())
            logger.traceDetail("Event Table Upgrade - queue next chunk done");
    }

    /**
      * Check for the existance of a column in a table.
      *
      * @param tableName The table name
      * @param columnName The column name
      */
    private boolean columnExists(String tableName, String columnName)
    {
        // get a DB context
        DBContext dbContext = CallState.getCallContext().getDBContext(osId);

        DBStatementSelect stmt = new DBStatementSelect(dbContext);

        // attempt to access the column; ignore the result
        try
        {
            // select the column name from the given table, but add a false predicate so no rows are returned
            stmt.addToSelectList(columnName);
            stmt.setFromClause(stmt.getQualifiedDBObjectName(tableName));
            // The always-false predicate returns no rows. Executing it only proves that the table
            // and column can be referenced.
            stmt.appendWhere("0=1");
            stmt.setFetchSize(1);

            // execute
            stmt.execute();
            return true;
        }

        // catch Engine exceptions about missing columns/tables
        catch (EngineRuntimeException e)
        {
            // A missing column or a missing table both mean the column cannot be copied. Any other
            // database error still propagates.
            if (ExceptionCode.DB_COLUMN_DOES_NOT_EXIST.equals(e.getExceptionCode()))
                return false;
            if (ExceptionCode.DB_OBJECT_DOES_NOT_EXIST.equals(e.getExceptionCode()))
                return false;

            throw e;
        }

        // always close the statement
        finally
        {
            stmt.close();
        }
    }

    /**
      * Copies a chunk of event rows from the old Event table to the new.
      */
    private void upgradeChunk()
    {
        if (logger.isDetailTraceEnabled())
            logger.traceDetail("Event Table Upgrade - upgrade chunk starting");

        // get a DB context
        DBContext dbc = CallState.getCallContext().getDBContext(osId);

        // build insert and select statements
        DBStatementSelect select = new DBStatementSelect(dbc);
        DBStatement insert = new DBStatement(dbc);
        DBStatement delete = new DBStatement(dbc);
        try
        {
            // get a list of object_ids from LegacyEvent for this chunk
            select.setTopN(BATCH_SIZE);
            select.addToSelectList("object_id");
            select.setFromClause(select.getQualifiedDBObjectName("LegacyEvent"));

            // execute it
            if (logger.isDetailTraceEnabled())
                logger.traceDetail("Event Table upgradeChunk - executing select: " + select.getSQL());
            DBResult res = select.execute();

            // set up the row insert query with the insert SQL we built upon construction
            insert.addSQL(insertSql);

            // set up the row delete query for the old table
            delete.addSQL("DELETE FROM " + delete.getQualifiedDBObjectName("LegacyEvent") + " WHERE object_id = ?");

            // iterate through the result set adding it to batch inserts and deletes
            int count = 0;
            Id object_id = null;
            while (res.nextRow())
            {
                // get object_id
                object_id = res.getId(0);

                // insert the row
                insert.addInBinding(object_id);
                insert.addBatch();

                // delete the row
                delete.addInBinding(object_id);
                delete.addBatch();

                // count it
                count++;
            }

            // empty out and toss the select
            res.close();
            select.close();
            // Nulled so the finally block does not close it a second time.
            select = null;
            if (logger.isDetailTraceEnabled())
                logger.traceDetail("Event Table upgradeChunk - done executing select");

            // An empty chunk executes no batches and then falls through to mark the transfer
            // complete.
            if (count > 0)
            {
                // execute the batch inserts
                if (logger.isDetailTraceEnabled())
                    logger.traceDetail("Event Table upgradeChunk - executing " + count + " batch inserts:" + insert.getSQL());
                // Inserts run before deletes, so a row leaves LegacyEvent only after the batch
                // copying it has executed.
                insert.executeBatch();
                if (logger.isDetailTraceEnabled())
                    logger.traceDetail("Event Table upgradeChunk - done executing batch inserts");

                // execute the batch deletes
                if (logger.isDetailTraceEnabled())
                    logger.traceDetail("Event Table upgradeChunk - executing " + count + " batch deletes:" + delete.getSQL());
                delete.executeBatch();
                if (logger.isDetailTraceEnabled())
                    logger.traceDetail("Event Table upgradeChunk - done executing batch deletes");
            }

            // determine continuation point
            if (count < BATCH_SIZE)
                continueId = COMPLETED_ID;
            else
                continueId = object_id;

            // save #rows transferred
            chunkRows += count;
        }

        // make sure the query is shutdown
        finally
        {
            if (select != null)
                select.close();
            if (insert != null)
                insert.close();
            if (delete != null)
                delete.close();
            if (logger.isDetailTraceEnabled())
                logger.traceDetail("Event Table upgradeChunk - upgrade chunk done");
        }
    }

    /**
      * Drops the LegacyEvent table.
      */
    private void dropLegacyEventTable()
    {
        // get a DB context
        DBContext dbc = CallState.getCallContext().beginLocalTransaction(osId);

        // log it
        if (logger.isDetailTraceEnabled())
            logger.traceDetail("Event Table Upgrade - dropping LegacyEvent table");

        // create statement
        DBStatement stmt = new DBStatement(dbc, true);

        try
        {
            // create the drop table statement
            String sql = "drop table " + stmt.getQualifiedDBObjectName("LegacyEvent");
            stmt.addSQL(sql);

            // execute
            if (logger.isSummaryTraceEnabled())
                logger.traceSummary(sql);
            stmt.execute();

            // all done
            dbc.commitConnection();
            if (logger.isDetailTraceEnabled())
                logger.traceDetail("Event Table Upgrade - LegacyEvent table dropped");
        }
        catch (Throwable t)
        {
            logger.error("Event Table Upgrade - Can't drop LegacyEvent table for osId " + osId, t);
            try
            {
                // A failed rollback is only logged, so the original drop failure is the one
                // rethrown.
                dbc.rollbackConnection();
            }
            catch (Throwable t1)
            {
                logger.error("Event Table Upgrade - Can't rollback transaction", t1);
            }
            // Any Throwable, including Errors, is rethrown as DB_UNEXPECTED_SQL_RESULT with the
            // original as cause.
            throw new EngineRuntimeException(t, ExceptionCode.DB_UNEXPECTED_SQL_RESULT, null);
        }
        finally
        {
            stmt.close();
            dbc.close();
        }
    }
}
