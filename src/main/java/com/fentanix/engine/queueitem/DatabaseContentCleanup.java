/*
 * Background task that deletes stale rows from the database-backed content areas of one object
 * store. execute walks the store's content areas, keeps only DatabaseContentArea entries, and for
 * each runs two deletes: temporary content rows that were never referenced, then whole uploads
 * whose newest chunk has outlived the configured lifetime. Each delete takes its own connection
 * from ContentQueueDispatcher, turns auto-commit off, commits only if the statement ran, otherwise
 * rolls back, and then closes the connection. The lifetime is shared instance state set by
 * initialize, so initialize must run before execute. selectAbandonedUploads runs the upload query
 * as a read-only trace listing.
 */
package com.fentanix.engine.queueitem;

import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.content.BaseContentArea;
import com.fentanix.engine.content.ContentStorage;
import com.fentanix.engine.content.DatabaseContentArea;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.dbpersist.DBContext;
import com.fentanix.engine.dbpersist.DBResult;
import com.fentanix.engine.dbpersist.DBStatementDelete;
import com.fentanix.engine.dbpersist.DBStatementSelect;
import com.fentanix.engine.tasks.WorkerBackgroundTask;
import com.fentanix.engine.util.Logger;

import java.util.Date;
import java.util.Iterator;

public class DatabaseContentCleanup extends WorkerBackgroundTask
{
    /**
     * Age limit fed to both deletes through the database's time-span function; if initialize was
     * never called it stays 0, so the cutoff equals the current time and every matching row older
     * than now qualifies.
     */
    private long tempRowLifetime;

    /**
     * Platform line separator, used only to put each traced row of selectAbandonedUploads on its
     * own line.
     */
    private static final String NL = System.getProperty("line.separator");
    private static Logger logger = Logger.getLogger(
            DatabaseContentCleanup.class, SubSystem.ContentStorage);

    /**
     * Must be called before the task executes, because doCleanup reads the value on every run.
     */
    public void initialize(long lifeTime)
    {
        tempRowLifetime = lifeTime;
    }

    @Override
    protected void execute(Id objectStoreId, String name)
    {
        try
        {
            if (logger.isDetailTraceEnabled())
            {
                logger.traceDetail("DatabaseContentCleanup.execute OsId=["
                                   + objectStoreId + "] " + name);
            }

            // Non-database content areas are skipped, so an object store with none of them does no
            // database work.
            Iterator iter = (ContentStorage.getContentAreaList(objectStoreId)).iterator();
            while (iter.hasNext())
            {
                // An exception escaping doCleanup, such as one from getDBConnection, which is
                // called outside the deletes' own try blocks, ends the loop, so later areas wait
                // for the next run.
                BaseContentArea ca = (BaseContentArea) iter.next();
                if (ca instanceof DatabaseContentArea)
                {
                    doCleanup((DatabaseContentArea) ca);
                }
            }
        }
        catch (Throwable t)
        {
            // Trace and swallow exceptions - background thread
            logger.error("DatabaseContentCleanup thread failed to execute properly", t);
        }
        finally
        {
            // Runs whether or not the cleanup succeeded, so the call context of this background
            // thread is released after every execution.
            CallState.getCallContext().close();
        }
    }

    private void doCleanup(DatabaseContentArea ca)
    {
        // Content rows are cleaned before upload chunks; the two steps use separate connections
        // and transactions, so a failure in the first does not stop the second.
        cleanupAbandonedContent(getTaskId(), getTaskName(), ca, tempRowLifetime);
        
        if (logger.isDetailTraceEnabled())
        {
        }
        
        cleanupAbandonedUploads(getTaskId(), getTaskName(), ca, tempRowLifetime);
    }

    protected static void cleanupAbandonedContent(Id objectStoreId, String taskName,
            DatabaseContentArea ca, long tempRowLifetime)
    {
        boolean commitWork = false;
        DBStatementDelete sql = null;
        
        final boolean isLog = logger.isDetailTraceEnabled();
        
        // A null connection makes the method return without deleting or logging anything.
        DBContext dbContext = ContentQueueDispatcher.getDBConnection(objectStoreId, taskName);
        
        if (dbContext != null)
        {
            try
            {
                // Auto-commit is off so the delete becomes visible only through the explicit
                // commit in the finally block.
                dbContext.setAutoCommit(false);

                sql = new DBStatementDelete(dbContext);
                sql.setTableName(ca.getTableName());

                // clean up any abandoned temporary may-be perma rows that were never referenced:
                sql.appendWhere("element_id like 'T%'");
                // The cutoff is computed by the database's own clock, so rows qualify only when
                // create_date is older than the database's current time minus the lifetime.
                sql.appendWhereClause("AND",
                        "create_date < (" + dbContext.getCurrentDateFunction() + " - "
                                + dbContext.getTimeSpan(tempRowLifetime) + ")");
                // Only rows whose refcount is NULL match; a row with refcount 0 or any other value
                // is kept, because NULL never compares equal to a number in SQL.
                sql.appendWhereClause("AND", "refcount IS NULL");
                
                DBResult updResult = sql.execute();
                int rows = updResult.getUpdateCount();
                if (isLog)
                {
                    logger.traceDetail("deleted " + rows
                            + " abandoned database storage content elements"
                            + ", SQL=" + sql.getSQL());
                }
                // Set only after execute returns, so any earlier failure leaves this false and the
                // finally block rolls back instead of committing.
                commitWork = true;
            }
            catch (Throwable t)
            {
                // Swallow and trace error - background task
                logger.error(
                        "Attempt to delete abandoned database content elements failed", t);
            }
            finally
            {
                // The statement is closed before the commit or rollback, and is null if its
                // constructor failed.
                if (sql != null)
                {
                    sql.close();
                }
                
                if (commitWork)
                {
                    dbContext.commitConnection();
                    if (isLog)
                    {
                        logger.traceDetail("committed database storage delete operation");
                    }
                }
                else
                {
                    dbContext.rollbackConnection();
                    if (isLog)
                    {
                        logger.traceDetail("rolledback database storage delete operation");
                    }
                }
                
                try
                {
                    // Closing has its own try so a close failure is logged instead of escaping the
                    // background task.
                    dbContext.close();
                }
                catch (Throwable t)
                {
                    //  Swallow and trace error - background task
                    logger.error(
                            "Attempt to close database connection failed after deleting abandoned database content elements", t);
                }
            }
        }
    }

    protected static void cleanupAbandonedUploads(Id objectStoreId, String taskName,
            DatabaseContentArea ca, long tempRowLifetime)
    {
        boolean commitWork = false;
        DBStatementDelete sql = null;
        
        final boolean isLog = logger.isDetailTraceEnabled();
        
        DBContext dbContext = ContentQueueDispatcher.getDBConnection(objectStoreId, taskName);
        
        if (dbContext != null)
        {
            try
            {
                dbContext.setAutoCommit(false);

                sql = new DBStatementDelete(dbContext);
                sql.setTableName(ca.getUploadTableName());

                // The raw subquery text below needs the qualified table name because, unlike
                // setTableName, it is not passed through the statement builder.
                String qualifiedUploadTableName = sql.getQualifiedDBObjectName(ca.getUploadTableName());
                
                // Deletes all chunks of every upload whose newest chunk is older than the
                // lifetime; no window function is used.
                String whereClause= 
                    "element_id IN (select distinct(CU.element_id)" +
                    " FROM " + qualifiedUploadTableName + " CU" +
                    " WHERE " + dbContext.getCurrentDateFunction() + " - " + dbContext.getTimeSpan(tempRowLifetime) +
                    " > (SELECT MAX(create_date) FROM " + qualifiedUploadTableName + " CM" +
                    " WHERE CU.element_id = CM.element_id group by CM.element_id))";
                sql.appendWhere(whereClause);
                
                logger.traceDetail("DatabaseContentCleanup.cleanupAbandonedUploads: sql="+sql.toString());

                
                DBResult updResult = sql.execute();
                int rows = updResult.getUpdateCount();
                if (isLog)
                {
                    logger.traceDetail("DatabaseContentCleanup.cleanupAbandonedUploads: deleted " + rows
                            + " abandoned database upload chunks");
                }
                // A zero update count still commits; only an exception leads to a rollback.
                commitWork = true;
            }
            catch (Throwable t)
            {
                // Swallow and trace error - background task
                logger.error(
                        "DatabaseContentCleanup.cleanupAbandonedUploads: Attempt to delete abandoned database upload chunks failed", t);
            }
            finally
            {
                if (sql != null)
                {
                    sql.close();
                }
                
                // Commit, rollback and close follow the same order as in cleanupAbandonedContent,
                // so each call leaves the connection closed once commit or rollback has returned.
                if (commitWork)
                {
                    dbContext.commitConnection();
                    if (isLog)
                    {
                        logger.traceDetail("DatabaseContentCleanup.cleanupAbandonedUploads: committed database storage delete operation");
                    }
                }
                else
                {
                    dbContext.rollbackConnection();
                    if (isLog)
                    {
                        logger.traceDetail("DatabaseContentCleanup.cleanupAbandonedUploads: rolledback database storage delete operation");
                    }
                }
                
                try
                {
                    dbContext.close();
                }
                catch (Throwable t)
                {
                    //  Swallow and trace error - background task
                    logger.error(
                            "DatabaseContentCleanup.cleanupAbandonedUploads: Attempt to close database connection failed after deleting abandoned database upload chunks", t);
                }
            }
        }
    }
    
    // Lists the abandoned upload chunks in the detail trace without deleting them.
    protected static void selectAbandonedUploads(Id objectStoreId, String taskName,
            DatabaseContentArea ca, long tempRowLifetime)
    {
        boolean commitWork = false;
        DBStatementSelect sql = null;
        
        final boolean isLog = logger.isDetailTraceEnabled();
        
        DBContext dbContext = ContentQueueDispatcher.getDBConnection(objectStoreId, taskName);
        
        if (dbContext != null)
        {
            DBResult res = null;
            try
            {
                // Auto-commit is switched off even though only a select runs, so the method ends
                // with the same commit or rollback as the delete methods.
                dbContext.setAutoCommit(false);
                
                String qualifiedTableName = dbContext.getQualifiedDBObjectName(ca.getUploadTableName());
                
                String selectList = "CU.element_id, CU.create_date";
                String fromClause = qualifiedTableName + " CU ";
                // Unlike the delete, the cutoff is a bound parameter and not the database date
                // function, so it depends on the application server's clock.
                String whereClause =
                    "? > (SELECT MAX(create_date) FROM " + qualifiedTableName + " CM" +
                    " WHERE CU.element_id = CM.element_id group by CM.element_id)";
            
                sql = new DBStatementSelect(dbContext, selectList, fromClause, whereClause);
                
                // tempRowLifetime is in seconds
                long timespan = System.currentTimeMillis() - (tempRowLifetime * 1000);
                sql.addWhereInBinding(new java.util.Date(timespan));
                
                res = sql.execute();

                int count = 0;
                StringBuffer logBuf = new StringBuffer();
                // Every row is read to count the matches, but row details are collected only when
                // detail tracing is enabled.
                while (res.nextRow())
                {
                    ++count;
                    // Column 0 holds element_id and column 1 holds create_date, following the
                    // order of selectList.
                    Id element_id = res.getId(0);
                    java.util.Date create_date = res.getDate(1);
                    if(isLog)
                    {
                        logBuf.append(NL + "   id=" + element_id + ";  create_date=" + create_date);
                    }
                }
                if (isLog)
                {
                    logger.traceDetail("DatabaseContentCleanup.selectAbandonedUploads: sql="+sql.toString() + logBuf.toString());
                }
                
                commitWork = true;
            }
            catch (Throwable t)
            {
                // Swallow and trace error - background task
                logger.error(
                        "DatabaseContentCleanup.selectAbandonedUploads: Attempt to delete abandoned database upload chunks failed", t);
            }
            finally
            {
                if (sql != null)
                {
                    sql.close();
                }
                
                if (commitWork)
                {
                    dbContext.commitConnection();
                    if (isLog)
                    {
                        logger.traceDetail("DatabaseContentCleanup.selectAbandonedUploads: committed database storage delete operation");
                    }
                }
                else
                {
                    dbContext.rollbackConnection();
                    if (isLog)
                    {
                        logger.traceDetail("DatabaseContentCleanup.selectAbandonedUploads: rolledback database storage delete operation");
                    }
                }
                
                try
                {
                    dbContext.close();
                }
                catch (Throwable t)
                {
                    //  Swallow and trace error - background task
                    logger.error(
                            "DatabaseContentCleanup.selectAbandonedUploads: Attempt to close database connection failed after deleting abandoned database upload chunks", t);
                }
            }
        }
    }

    @Override
    protected String getName(Id objectStoreId, String name)
    {
        // Combines the task name and object store id, so runs for different object stores have
        // distinguishable names.
        return "DatabaseContentCleanup: " + name + " - " + objectStoreId;
    }

    @Override
    protected Logger getLogger()
    {
        // Returns the shared static logger of the content storage subsystem, the same one the
        // cleanup methods write to.
        return logger;
    }
}
