/*
 * Runs one queued row as a background task. dispatchEvent can begin a user transaction, then lets
 * the subclass load and execute the row, deletes the row, commits, and wakes the parent dispatcher
 * if it is short of executors or has buffered items. On failure the transaction is rolled back.
 * The row is then deleted on a user abort, marked poisoned, or given a later next_retry_date, each
 * through its own local connection that is committed separately. Subclasses supply the table, the
 * retry count, the backoff, an extra SET clause with its bindings, and the row execution itself.
 * PCH counters bracket each attempt when PCH is running.
 */
package com.fentanix.engine.queueitem;

import com.fentanix.api.constants.DatabaseType;
import com.fentanix.api.engine.EventExternalFailureException;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.perflog.Perflog;
import com.fentanix.apiimpl.smm.PCH;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.dbpersist.DBContext;
import com.fentanix.engine.dbpersist.DBStatement;
import com.fentanix.engine.tasks.TaskManager;
import com.fentanix.engine.tasks.WorkerBackgroundTask;
import com.fentanix.pch.Duration;
import com.fentanix.pch.Event;

import java.sql.Date;
import java.sql.SQLException;
import java.text.MessageFormat;

import javax.transaction.Status;
import javax.transaction.UserTransaction;

/**
 * This class is used to execute queue items. This abstract
 * class takes care of transaction management and marking of rows for later
 * retry.
 */

public abstract class QueueExecutor extends WorkerBackgroundTask {
    /**
     * Shared perf log that collects timings for execute, transaction begin, commit, dispatch and
     * delete.
     */
    static Perflog perfLogger = Perflog.Instance();
    protected Id queueId;
    /**
     * The cause of the most recent failed dispatch, returned by getThrowable.
     */
    private Throwable throwable;
    /**
     * Set only while handling a failure: true when the cause is, or wraps, an
     * EventExternalFailureException or carries the EVENT_EXTERNAL_FAILURE code.
     */
    private boolean bExternalFailure;	// any EventExternalFailureException
    /**
     * Together with getRetryCount this decides between scheduling a retry and poisoning the row.
     */
    protected boolean bInitialExecution; // Whether this is the first time this item is being attempted.

    /**
     * Read from config with a default of true. When it is false, an E_TRANSACTION_STATE_UNKNOWN
     * failure poisons the row instead of retrying it.
     */
    protected static final boolean RETRY_INDOUBT_TRANSACTION = ConfigValueLookup
	.getValueAsBoolean("com.fentanix.engine.queueitem.RetryIndoubtTransaction", true);

    /**
     * MessageFormat template. {0} is the qualified table, and {1} is the subclass's extra SET
     * assignments, which must end with a comma and a space because next_retry_date follows. {2} is
     * the database's current-UTC function and {3} is its span for the backoff seconds. object_id
     * is bound last.
     */
    private static final String UPDATE_QUEUE_ITEM = "UPDATE {0} " +
            "SET {1} next_retry_date = {2} + {3}, lease_expiry_date = NULL " +
            "WHERE object_id = ?";

    /**
     * Clears both next_retry_date and the lease. The log calls this state poisoned.
     */
    private static final String UPDATE_QUEUE_POISONED_ITEM = "UPDATE {0} " +
	    "SET {1} next_retry_date = NULL, lease_expiry_date = NULL " +
            "WHERE object_id = ?";

    protected abstract String getTableName();
    protected abstract boolean shouldStartTransaction();
    protected abstract int getDatabaseTimeoutSeconds();
    protected abstract void loadAndExecuteQueuedRow();
    protected abstract int getBackoffSeconds();
    protected abstract String getAdditionalSet();
    protected abstract void addOutBindings(DBStatement ex);
    protected abstract void updatePCH(boolean isError);
    /**
     * A value above 1 always allows a retry. A value of 1 allows one only on the initial attempt,
     * and 0 or less never does.
     */
    protected abstract int getRetryCount();

    //this is the hook for any data pre-processing.
    //it is called at the start of dispatchEvent, before
    //any transaction is started. Override if necessary.
    protected void preprocessQueuedRow() {

    }
	
    protected QueueExecutor(Id queueId, boolean bInitial) {
        this.queueId = queueId;
        this.bInitialExecution = bInitial;
    }
    
    /**
     * The id and argument are not used. The method only times the whole dispatch for the perf log.
     */
    @Override
    public void execute(Id id, String argument)
    {
        long t1 = System.currentTimeMillis();
        dispatchEvent();
        perfLogger.countIn(getClass().getName() + ": execute", System.currentTimeMillis() - t1, true);
    }
    
    /**
     * Has three phases: set up an optional transaction, dispatch and commit inside a try, and on
     * any Throwable roll back and record the failure. The PCH duration is ended in a finally
     * block.
     */
    private void dispatchEvent() {
        preprocessQueuedRow();
        UserTransaction transaction = null;
        long transactionStartTime = -1;

        // The queue row is processed only if dispatchRow is true,
        // i.e. the transaction (if one is needed) was started.
        boolean dispatchRow = false;

        try {
            if (getLogger().isDetailTraceEnabled()) {
                getLogger().traceDetail("Entering QueueExecutor.dispatchEvent()");
            }

            long t1 = System.currentTimeMillis();
            // Start user transaction.
            if (true == shouldStartTransaction()) {
                // Start transaction
                transaction = CallState.getCallContext().getUserTransaction();
                int dbTimeout = getDatabaseTimeoutSeconds();
                // Zero leaves the transaction timeout at whatever the transaction manager already
                // uses.
                if (0 != dbTimeout) {
                    transaction.setTransactionTimeout(dbTimeout);
                }
                transaction.begin();
                transactionStartTime = System.currentTimeMillis();
                // The row is dispatched only once begin has succeeded.
                dispatchRow = true;

                if (getLogger().isDetailTraceEnabled()) {
                    getLogger().traceDetail("Started user transaction");
                }
            } else {
                dispatchRow = true;
            }
            perfLogger.countIn(getClass().getName() + ": begin transaction", System.currentTimeMillis() - t1, true);
        } catch (Throwable t) {
            getLogger().error("Failed setting up context for " + getTableName() + " row " + queueId, t);

            // If there was a transaction, we just return
            if (true == shouldStartTransaction()) {
                return;
            }
        }

        // update the PCH values
        Duration pchQueueItemProcessingDuration = null;
        boolean pchFailed = false;

        try {
            // Update the PCH stats
            pchQueueItemProcessingDuration = beginUpdatePCH();

            // Load and dispatch the row if we are ok to do so
            if (true == dispatchRow) {
                // Execution and the row delete share the call context's DB context, so commit
                // makes both permanent and a rollback leaves the row queued.
                dispatchQueuedRow();
            }

            // Commit transaction as last step.
            long t1 = System.currentTimeMillis();
            if (null != transaction) {
                transaction.commit();
                // Nulled after a successful commit, so a later failure (notifying or closing) does
                // not try to roll back committed work.
                transaction = null;
            }
            perfLogger.countIn(getClass().getName() + ": commit transaction", System.currentTimeMillis() - t1, true);

            // Notify dispatcher if no executors are available or there are items in buffer.
            QueueDispatcher parentDispatcher = (QueueDispatcher) getParentTask();
            // The dispatcher is woken early only when it has no free executors or still holds
            // buffered items. Otherwise it is left alone.
            if (parentDispatcher != null && (!parentDispatcher.areExecutorsAvailable() || !parentDispatcher.isItemBufferEmpty())) {
                hasEnded = true;
                QueueDispatcher.notifyDispatcher(getObjectStoreId(), parentDispatcher.getClass());
                if (getLogger().isDetailTraceEnabled()) {
                    getLogger().traceDetail("Notifying queue dispatcher with available executor thread");
                }
            }

            CallState.getCallContext().close();

            if (getLogger().isDetailTraceEnabled()) {
                getLogger().traceDetail("Leaving QueueExecutor.dispatchEvent()");
            }
        } catch (Throwable t) {
            // Marks the attempt failed, so endUpdatePCH records a failure event instead of a
            // success.
            pchFailed = true;
            int retryCount;
            try {
                retryCount = getRetryCount();
            } catch (Exception e) {
                // If the retry count can't be read, treat it as final.
                retryCount = -1;
            }

            // Retryable failures are logged as warnings and final ones as errors. For example,
            // retryCount 3 gives a warning, 1 on a first attempt gives a warning, and 1 on a later
            // attempt or 0 or -1 gives an error.
            if ((retryCount != 1 || true == bInitialExecution) && retryCount > 0) {
                getLogger().warn("Failed dispatching " + getTableName() + " row " + queueId, t);
            } else {
                // The message itself will include the row identifier
                getLogger().error("Failed dispatching " + getTableName() + " row " + queueId, t);
            }
	    // Save the firing exception for getThrowable()
	    throwable = t;

            if (null != transaction) {
                try {
                    // setRollbackOnly is skipped once the status is already rolled back. Any error
                    // here is only logged, so failure handling goes on.
                    if (transaction.getStatus() != Status.STATUS_ROLLEDBACK) {
                    	transaction.setRollbackOnly();
                    }
                    transaction.rollback();
                } catch (Throwable th) {
                    getLogger().error("Failed aborting transaction for " + getTableName() + " row " + queueId, th);
                }
            }
            try {
                CallState.getCallContext().close();
            } catch (Throwable th) {
                getLogger().error("Failed closing call context for " + getTableName() + " row " + queueId, th);
            }

            // The transaction reference is still set here because only a commit clears it. For
            // example, a 120-second timeout and 125000 ms elapsed logs "125 seconds".
            if (null != transaction && (System.currentTimeMillis() - transactionStartTime > getDatabaseTimeoutSeconds() * 1000)) {
                getLogger().warn("Transaction timed out while executing queue item: " + queueId
                    + ". Execution time: " + (System.currentTimeMillis() - transactionStartTime) / 1000 + " seconds.");
            }

	    bExternalFailure = false;
	    // -1 means no wait time came from the failure, so dispatchFailed falls back to
	    // getBackoffSeconds().
	    int backoffTime = -1;
	    if (t instanceof com.fentanix.api.engine.EventExternalFailureException) {
		bExternalFailure = true;
		EventExternalFailureException expt = (EventExternalFailureException) t;
		backoffTime = expt.getWaitTimeInSecond();
	    }
	    else if ( t instanceof EngineRuntimeException){
		EngineRuntimeException ere = (EngineRuntimeException) t;
		if ( ere.getExceptionCode().equals( ExceptionCode.EVENT_EXTERNAL_FAILURE ) ){
		    bExternalFailure = true;
		    // The code alone carries no wait time, so a fixed 30 seconds is used.
		    backoffTime = 30;
		}
		else if ( (ere.getCause() != null) &&
		    (ere.getCause() instanceof com.fentanix.api.engine.EventExternalFailureException) ) {
		    bExternalFailure = true;
		    com.fentanix.api.engine.EventExternalFailureException expt =
			(com.fentanix.api.engine.EventExternalFailureException) ere.getCause();
		    backoffTime = expt.getWaitTimeInSecond();
		}
	    }

	    // On a user abort the queued item is deleted.
            if (t instanceof EngineRuntimeException) {
                EngineRuntimeException ere = (EngineRuntimeException) t;
                if (ere.getExceptionCode().equals(ExceptionCode.EVENT_USER_ABORT)) {
                    // The dispatch work was rolled back, so the delete runs in a separate local
                    // transaction, and nothing is rescheduled.
                    deleteAbortedQueuedRow();
                    return;
                }
                if ( (ere.getExceptionCode().equals(ExceptionCode.E_TRANSACTION_STATE_UNKNOWN))  && !RETRY_INDOUBT_TRANSACTION) {
                    // With in-doubt retries disabled, the row is poisoned without checking the
                    // retry count.
                    dispatchFailedNoRetry(queueId);
		    return;
		} 
		// Any other failure goes to dispatchFailed, using the backoff chosen above.
		dispatchFailed (backoffTime, queueId);
            } else {
		dispatchFailed(backoffTime, queueId);
	    }

        } finally {
            // Run end update pch routine
            endUpdatePCH(pchFailed, pchQueueItemProcessingDuration);
        }
    }

    // Update the PCH data items. Called once the item is about to be dispatched. PCH Data is updated only when enabled.
    protected Duration beginUpdatePCH() {
        // Returns null when PCH is not running. Otherwise it starts the attempt duration and
        // counts one attempt.
        Duration pchQueueItemProcessingDuration = null;

        if (PCH.isRunning) {
            // Get the pch duration item
            pchQueueItemProcessingDuration = PCH.lookupDurationByServer(
                "Queue Item Processing", "Attempts", "Duration");

            // ... and start it
            pchQueueItemProcessingDuration.start();

            // Get the pch event item
            Event pchQueueItemsProcessingAttempts =
                PCH.lookupEventByServer("Queue Item Processing", "Attempts");

            //... and record an event (number of items being processed)
            pchQueueItemsProcessingAttempts.recordEvent();
        }

        return pchQueueItemProcessingDuration;
    }

    /**
     * Calls the subclass hook, then records either a failure event or a per-object-store success
     * event, and stops the duration. Exceptions are only logged, so PCH problems never change the
     * dispatch outcome.
     */
    protected void endUpdatePCH(boolean pchFailed, Duration pchQueueItemProcessingDuration) {
        if (PCH.isRunning) {
            try {
                // Call abstract method to do actual updates. Here for specific PCH categories.
                updatePCH(pchFailed);

                // If there was a failure, record an event
                if (pchFailed) {
                    // Get the pch event failure item
                    Event pchQueueItemsProcessingAttemptsFailed =
                        PCH.lookupEventByServer("Queue Item Processing",
                            "Attempts Failed");

                    //... and record a failure event (number of items *in error*)
                    pchQueueItemsProcessingAttemptsFailed.recordEvent();
                } else {
                    // Get the pch event success item
                    Event queueItemsProcessed =
                        PCH.lookupEventByObjectStore(getObjectStoreName(), "Queue Items",
                            "Items Process-Succeeded");

                    //... and record a success event (number of items *processed successfully*)
                    queueItemsProcessed.recordEvent();
                }

                // Stop duration
                pchQueueItemProcessingDuration.stop();
            } catch (Exception e) {
                getLogger().exception(e);
            }
        }
    }

    private void dispatchQueuedRow() {
        long t1 = System.currentTimeMillis();

        // load and execute the queue row
        loadAndExecuteQueuedRow();

        // The delete uses the same object-store DB context as the row execution, so it joins the
        // user transaction when one was started.
        DBContext dbcnxt = CallState.getCallContext().getDBContext(getObjectStoreId());
        deleteQueuedRow(dbcnxt);
        perfLogger.countIn(getClass().getName() + ": dispatchQueuedRow()", System.currentTimeMillis() - t1, true);
    }

    /**
     * The delete is matched exactly on object_id with a 60-second statement timeout, and on MSSQL
     * it adds a ROWLOCK hint. A failure while closing the statement is logged and not rethrown.
     */
    protected void deleteQueuedRow(DBContext dbcnxt) {
        long t1 = System.currentTimeMillis();
    	DBStatement statement = null;          
        try {
            statement = new DBStatement(dbcnxt);
            // Delete the row by precise match on object_id
            statement.setTimeout(60);
            if ( dbcnxt.getDBType() == DatabaseType.MSSQL ){
            	statement.addSQL("DELETE FROM " + statement.getQualifiedDBObjectName(getTableName()) +  " with(ROWLOCK)  WHERE object_id = ?");
            }else{ 
            	statement.addSQL("DELETE FROM " + statement.getQualifiedDBObjectName(getTableName()) +  " WHERE object_id = ?");
            }
            statement.addInBinding(queueId);
            statement.execute();
        } finally {
            if (null != statement) {
                try {
                    statement.close();
                } catch (Throwable th) {
                    getLogger().error("Failed closing dispatch statement for " + queueId, th);
                }
            }
        }
        perfLogger.countIn(getClass().getName() + ": delete queue item", System.currentTimeMillis() - t1, true);
    }
    
    /**
     * Uses a fresh local transaction and commits it explicitly. Failures are logged, and the
     * connection is closed in every case.
     */
    private void deleteAbortedQueuedRow() {
        DBContext dbContext = null;

        try
        {
            dbContext = getLocalDBConnection();
            deleteQueuedRow(dbContext);
            dbContext.commitConnection();
        }
        catch(Throwable t)
        {
            getLogger().error("Failed deleting aborted queued item " + queueId, t);
        }
        finally
        {
            closeDBConnection(dbContext);
        }
    }

    private void dispatchFailedNoRetry(Id queueId) {
        DBContext dbContext = null;
        DBStatement statement = null;
        
	try {
            dbContext = getLocalDBConnection();
            statement = new DBStatement(dbContext);
            statement.setTimeout(60);
            final int DEFAULTPOISONTOKEN = -9999;
	    // Written into retry_count, and epoch_id is incremented, as the poison marker for in-doubt
	    // transactions.
	    int retryCount = DEFAULTPOISONTOKEN; 
	    String sqlString;
	    getLogger().info("dispatchFailed: marked queue item: " + queueId + " as \"poisoned\" due to indoubt trasnaction and will not retry further." );
	    String[] args = {statement.getQualifiedDBObjectName(getTableName()), "retry_count = " + retryCount + ", epoch_id = epoch_id + 1," + " modify_date = ?, "}; 
	    sqlString = MessageFormat.format(UPDATE_QUEUE_POISONED_ITEM, (Object[]) args);
	    statement.addSQL( sqlString );
	    // Bindings follow placeholder order: modify_date in the SET clause first, then object_id
	    // in the WHERE clause.
	    statement.addInBinding(new Date(System.currentTimeMillis()));
            statement.addInBinding(queueId);
            statement.execute();
            dbContext.commitConnection();
	} catch (Throwable t) {
			getLogger().error( "Failed updating queue item indoubt transaction state " + queueId, t );
	} finally {
            if (null != statement) {
                try {
			statement.close();
		} catch (Throwable th) {
                	getLogger().error("Failed closing statement " + queueId, th);
		}
            }

            closeDBConnection(dbContext);
        }
    }

    private void dispatchFailed(int backoffTime, Id queueId) {
        DBContext dbContext = null;
        DBStatement statement = null;
        
        try {
            dbContext = getLocalDBConnection();
            statement = new DBStatement(dbContext);
            statement.setTimeout(60);
            String sqlString;
  	    // A wait time taken from an external failure overrides the subclass backoff. -1 selects
  	    // getBackoffSeconds().
  	    int backoffSeconds = backoffTime < 0 ? getBackoffSeconds() : backoffTime;
            int retryCount;
	    try {
		retryCount = getRetryCount();
	    } catch (Exception e) {
	        // If the retry count can't be read, don't retry.
	    	retryCount = -1;
	    }

            // Same retry rule as the logging in dispatchEvent. A retry sets next_retry_date to now
            // plus the backoff, and otherwise the row is poisoned.
            if ((retryCount != 1 || true == bInitialExecution) && retryCount > 0) {
                // Mark the queue item with next retry time
                getLogger().info( "dispatchFailed: Ignoring queue item: " + queueId + " for " + backoffSeconds + " seconds.");
                String[]  args = {statement.getQualifiedDBObjectName( getTableName()), getAdditionalSet(), dbContext.getCurrentUTCDateFunction(), dbContext.getTimeSpan(backoffSeconds) };
                sqlString = MessageFormat.format(UPDATE_QUEUE_ITEM, (Object[]) args);
            } else {
                // Mark the queue item as a poison item by eliminating the retry date
                getLogger().info( "dispatchFailed: marked queue item: " + queueId + " as \"poisoned\" and will not retry further." );
                String[] args = {statement.getQualifiedDBObjectName( getTableName()), getAdditionalSet()};
                sqlString = MessageFormat.format(UPDATE_QUEUE_POISONED_ITEM, (Object[]) args);
            }
            
            statement.addSQL(sqlString);
	    // The subclass bindings for its SET placeholders must come before object_id, because the
	    // SET clause precedes the WHERE clause.
	    addOutBindings(statement);
            statement.addInBinding(queueId);
            statement.execute();
            // NOTE: The dbContext is committed before notifying the dispatcher.
            dbContext.commitConnection();
            QueueDispatcher parentDispatcher = (QueueDispatcher) getParentTask();
            if (parentDispatcher != null) {
                QueueDispatcher.notifyDispatcher(getObjectStoreId(), parentDispatcher.getClass());
            }
        } catch (Throwable t) {
            // A failed update is only logged. The finally block still closes the statement and the
            // connection, and the row keeps its previous state.
            getLogger().error("Failed updating next retry date " + queueId, t);
            return;
        } finally {
            if (null != statement) {
                try {
                    statement.close();
                } catch (Throwable th) {
                    getLogger().error("Failed closing statement " + queueId, th);
                }
            }

            closeDBConnection(dbContext);
        }
    }

    /**
     * Opens a local transaction for this object store. The caller must commit and pass the context
     * to closeDBConnection.
     */
    protected DBContext getLocalDBConnection() throws SQLException {
        DBContext dbContext = CallState.getCallContext().beginLocalTransaction(getObjectStoreId());
        return dbContext;
    }
    
	/**
	 * Accepts null, and logs close errors instead of throwing.
	 */
	protected void closeDBConnection(DBContext dbContext) {
        try {
            if (null != dbContext) {
                // Closing either return it to Pool or closes physical
                // connection
                dbContext.close();
            }
        } catch (Throwable th) {
            getLogger().error("Failed closing the database connection", th);
        }
	}

    /**
     * The task's id doubles as the object store id, and its name as the store name.
     */
    protected Id getObjectStoreId() {
        return getTaskId();
    }

    protected String getObjectStoreName() {
        return getTaskName();
    }

    protected Id getQueueId() {
        return queueId;
    }

    protected boolean isExternalFailure() {
	return bExternalFailure;
    }

    // Retrieve the exception that caused the last dispatch to fail
    protected Throwable getThrowable() {
	return throwable;
    }

    // notify dispatcher and log exception if found
    protected void notifyDispatcher(QueueDispatcher dispatcher) {
        try {
            synchronized (dispatcher) {
                TaskManager.runTaskNow(dispatcher);
            }
        } catch (Throwable t) {
            getLogger().warn("Failed to notify dispatcher from queue executor", t);
        }
    }
}
