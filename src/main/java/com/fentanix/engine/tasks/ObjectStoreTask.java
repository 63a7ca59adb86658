/*
 * Abstract background task that adds an upgrade-time flag read once from configuration and a
 * helper that repairs the DDState table. fixDDSTATE opens one local transaction for the given
 * object store and queues one UPDATE per column name. It runs them together and commits. Any
 * failure is logged as a warning and swallowed, and the finally block closes the statements and
 * rolls back when the commit was not reached.
 */
package com.fentanix.engine.tasks;

import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.engine.dbpersist.DBContext;
import com.fentanix.engine.dbpersist.DBStatementList;
import com.fentanix.engine.util.Logger;

public abstract class ObjectStoreTask extends BackgroundTask
{
    /**
     * Read once when the class loads; the false argument is the result when the key is not
     * configured.
     */
    static final boolean allowTasksEarlyMDCacheLoad = ConfigValueLookup.getValueAsBoolean("com.fentanix.engine.upgrade.TasksCanUseObjectStore", false);

    /**
     * Return true if the concrete instance can use the object store during upgrade.
     */
    protected boolean canUseObjectStoreDuringUpgrade()
    {
        return allowTasksEarlyMDCacheLoad;
    }

    protected void fixDDSTATE(Logger logger, Id objectStoreId, String[] colNames)
    {
        // colNames must be non-null: a null array throws here, before the try, so that error
        // reaches the caller instead of being logged.
        logger.traceDetail(getTaskName() + " fixDDSTATE, columns: " + colNames.length);

        DBContext dbContext = null;
        DBStatementList stmts = null;
        // errctx names the current step so the catch can say where the update failed.
        String errctx = "obtain database connection";

        try {
            // get connection and start transaction
            dbContext = beginLocalTransaction(objectStoreId);
            if (dbContext == null) {
                logger.warn(getTaskName() + " failed to obtain database context, unable to update DDSTATE table state");
                // Nothing was opened, so returning here needs no rollback.
                return;
            }

            stmts = new DBStatementList(dbContext);

            for (int ci=0; ci < colNames.length; ci++)
            {
                // set each column to 1 where it has no value yet
                errctx = "build database update statements (" + colNames[ci] + ")";
                // For colNames {"A"} this gives "UPDATE <qualified DDState> SET A = 1 WHERE A IS
                // NULL", so rows already holding a value are left alone and repeated calls change
                // nothing more.
                String sql = "UPDATE " + stmts.getDBContext().getQualifiedDBObjectName("DDState") +
                    " SET " + colNames[ci] + " = 1 WHERE " + colNames[ci] + " IS NULL";

                logger.traceDetail(getTaskName() + " SQL: " + sql);

                stmts.createStatement().addSQL(sql);
            }

            errctx = "execute update statements";
            stmts.executeAndCheckStatements();

            logger.traceDetail(getTaskName() + " update of DDSTATE table completed");

            commitLocalTransaction();
            // Clearing dbContext after a successful commit is what stops the finally block from
            // rolling back; if the commit throws, it stays set and the work is rolled back.
            dbContext = null;

            logger.traceDetail(getTaskName() + " commit of DDSTATE transaction completed");
        }
        catch (Throwable t)
        {
            logger.warn(getTaskName() + " failed to " + errctx +
                        ", ignore DDSTATE table update", t);
        }
        finally {
            // Close and rollback errors are swallowed so they cannot replace the warning already
            // logged.
            if (stmts != null) try {stmts.close();} catch (Throwable t2) {}
            if (dbContext != null) try {rollbackLocalTransaction();} catch (Throwable t2) {}
        }
    }
}
