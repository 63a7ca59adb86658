/*
 * Deletes old sweep result rows as a background worker task. execute repeatedly calls _execute,
 * which takes one purge item from the recorder and deletes that item's SweepResult rows. The
 * deleted rows match the item's controlling object id and class and have an iteration number below
 * the item's floor. Each item runs in its own local transaction, committed on success and rolled
 * back on failure. The loop ends only when the recorder returns no item; isEnding is then set
 * under classLock. When an item carries a PCH event, the delete is timed and the deleted row count
 * is recorded.
 */
package com.fentanix.engine.sweep;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.smm.PCH;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.dbpersist.DBContext;
import com.fentanix.engine.dbpersist.DBStatement;
import com.fentanix.engine.tasks.WorkerBackgroundTask;
import com.fentanix.engine.util.Logger;
import com.fentanix.pch.Duration;
import com.fentanix.pch.Event;

/**
 * Purge sweep failures.
 */
public class SweepFailurePurge extends WorkerBackgroundTask
{
    private static Logger logger = Logger.getLogger(SweepFailurePurge.class, SubSystem.SweepFramework);
    private SweepFailureRecorder recorder = null;
    private Id objectStoreId    = null;
    private boolean isEnding   = false;
    /**
     * String literals are interned, so every instance synchronizes on the same monitor when
     * guarding isEnding.
     */
    private String classLock = "SweepFailurePurge$lock";

    /**
     * Constructor for SweepFailurePurge.
     * @param recorder supplies the items to purge
     * @param objectStoreId object store holding the sweep results
     */
    public SweepFailurePurge(SweepFailureRecorder recorder, Id objectStoreId)
    {
        this.recorder = recorder;
        this.objectStoreId = objectStoreId;
    }

    /**
     * Gets the name of the purge task.
     */
    protected String getName(Id id, String name)
    {
        return( "SweepFailurePurge: " + name + " - " + id );
    }

    protected Logger getLogger()
    {
        return( logger );
    }

    /**
     * Processes purge items until none remain.
     */
    protected void execute(Id id, String name)
    {
        boolean continueProcessing = true;

        while( continueProcessing )
        {
            // An exception from one pass is logged and the loop asks the recorder for the next
            // item; only a false return, meaning no item, stops the loop.
            try
            {
                if(!(_execute(id, name)) )
                {
                    continueProcessing = false;
                }
            }
            catch( Throwable t )
            {
                //-- catch all exceptions in case we're running in a thread
                //-- this will avoid problems with uncaught exceptions
                logger.error("SweepFailurePurge._execute failed", t);
            }
        }

        // isEnding becomes true only after the loop has drained all purge items.
        synchronized( classLock )
        {
            isEnding = true;
        }

        return;
    }

    /**
     * Deletes the sweep results below the iteration floor of the next purge item.
     * Returns false when there is no item to purge.
     */
    protected boolean _execute(Id id, String name)
    {
        // get trace option
        boolean detailTrace = logger.isDetailTraceEnabled();

        if( detailTrace )
        {
            logger.traceDetail("SweepFailurePurge._execute, id=" + id + ", name=" + name);
        }

        // retrieve the next item to purge
        SweepFailureRecorder.PurgeItem item = recorder.getPurgeItem();

        // A null item means the recorder has nothing left, which ends the loop in execute.
        if( item == null )
        {
            // No items to return
            return false;
        }
        if( detailTrace  )
        {
            logger.traceDetail("PurgeItem " +
                               "ControllingObjectId=" + item.getControllingObjectId() +
                               ", ControllingClassId=" + item.getControllingClassId() +
                               ", IterationFloor=" + item.getIterationFloor());
        }
        
        // Get PCH Events.
        Event pchRecordsPurged = item.getPchRecordsPurged();
        Duration pchRecordsPurgedDuration = null;
        // Both the event and its "Duration" timer are optional; each later use checks for null.
        if( pchRecordsPurged != null )
        {
            pchRecordsPurgedDuration = 
                PCH.lookupDurationByEvent(pchRecordsPurged, "Duration");
        }
        if( pchRecordsPurgedDuration != null )
        {
            pchRecordsPurgedDuration.start();
        }

        long startTm = System.currentTimeMillis();
        StringBuffer sql = new StringBuffer(2048);
        // The context is obtained before the try; if this throws, getDBContext has already closed
        // any partially opened context.
        DBContext dbContext = getDBContext(objectStoreId);

        try
        {

            // Get SQL text.
            sql.append("DELETE FROM ");
            sql.append(dbContext.getQualifiedDBObjectName("SweepResult"));
            sql.append(" WHERE controlling_object_id = ?");
            sql.append(" AND controlling_object_id_class = ?");
            // The floor is concatenated into the text while the ids are bound as parameters. Rows
            // strictly below the floor are removed: floor 10 deletes iterations up to 9 and keeps
            // 10.
            sql.append(" AND iteration_number < " + item.getIterationFloor());
            
            if( detailTrace )
            {
                logger.traceDetail("SQL: " + sql.toString());
            }

            // Execute delete.
            DBStatement stmt = new DBStatement(dbContext);
            stmt.addSQL(sql.toString());
            stmt.addInBinding(item.getControllingObjectId());
            stmt.addInBinding(item.getControllingClassId());

            int rowCount = stmt.executeCount();
            // Auto-commit is off, so this explicit commit is what makes the delete permanent.
            dbContext.commitConnection();

            // Record trace timings.
            if( logger.isTimerTraceEnabled() )
            {
                logger.traceTimer("purged " + rowCount + " sweep results, policy=" + 
                    item.getControllingObjectId() + " ", startTm, System.currentTimeMillis());
            }
            
            // PCH Events.
            if( pchRecordsPurgedDuration != null )
            {
                pchRecordsPurgedDuration.stop();
            }
            if( pchRecordsPurged != null )
            {
                // Records the number of rows deleted for this item.
                pchRecordsPurged.recordEvent(rowCount);
            }
        }
        catch( Throwable t )
        {
            logger.error( "database statement failed, sql="+sql, t );

            if( detailTrace )
            {
                logger.traceDetail("rollback failed transaction");
            }
            try
            {
                // A rollback failure is only logged, so the original error is still the one
                // thrown.
                dbContext.rollbackConnection();
            }
            catch( Throwable rollbackError )
            {
                logger.error( "failed to rollback the DB Context after error", rollbackError );
            }
            
            // The cause is checked first, so an EngineRuntimeException wrapped by another
            // throwable is rethrown unwrapped. Any other failure is wrapped as
            // E_UNEXPECTED_EXCEPTION.
            if( t.getCause() instanceof EngineRuntimeException )
            {
                throw (EngineRuntimeException)t.getCause();
            }
            if( t instanceof EngineRuntimeException )
            {
                throw (EngineRuntimeException)t;
            }
            throw new EngineRuntimeException(t, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
        }
        finally
        {
            //-- cleanup dbContext
            dbContext.close();
        }

        // True makes execute request another purge item.
        return true;
    }

    protected boolean isEnding()
    {
        boolean val = false;
        
        // Reads the flag under the same lock that execute uses to set it.
        synchronized( classLock )
        {
            val = isEnding;
        }
        return( val );
    }

    /**
     * Gets a local transaction database context for the object store.
     */
    private DBContext getDBContext(Id objectStoreId)
    {
        DBContext dbContext = null;

        try
        {
            // get the database context
            dbContext = CallState.getCallContext().beginLocalTransaction(objectStoreId);

            // turn off auto commit
            dbContext.setAutoCommit(false);
            return( dbContext );
        }
        catch( Throwable t )
        {
            logger.error( "SweepFailurePurge failed to get database context", t );
            // Closes a context opened before setAutoCommit failed, then translates the error the
            // same way _execute does.
            if( dbContext != null )
            {
                dbContext.close();
            }
            if( t.getCause() instanceof EngineRuntimeException )
            {
                throw (EngineRuntimeException)t.getCause();
            }
            if( t instanceof EngineRuntimeException )
            {
                throw (EngineRuntimeException)t;
            }
            throw new EngineRuntimeException(t, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
        }
    }

} //-- end of class
