package com.fentanix.engine.publish;

import com.fentanix.api.core.Factory;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.publishing.PublishRequest;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.core.PublishRequestImpl;
import com.fentanix.apiimpl.perflog.Perflog;
import com.fentanix.apiimpl.smm.PCH;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.dbpersist.DBContext;
import com.fentanix.engine.dbpersist.DBStatement;
import com.fentanix.engine.queueitem.QueueExecutor;
import com.fentanix.engine.util.Logger;
import com.fentanix.pch.Duration;
import com.fentanix.pch.Event;

import java.sql.Date;

import javax.transaction.UserTransaction;

/**
 * This object is responsible to execute a single Queued Publish Request.
 * 
 */
public class PublishRequestExecutor extends QueueExecutor 
{

    protected static final int BACKOFF_MULTIPLIER = 2;

    private static final int MAXLEN_ERROR_DESCRIPTION = 255;
    
    private final static Logger logger = 
        Logger.getLogger(PublishRequestExecutor.class,SubSystem.Publish);
    private static Perflog perfLogger = Perflog.Instance();
    
    private PublishRequestImpl pubRequest = null;
    
    private Id publishRequestClassId;
    
    private int retryCount;
    
    private int databaseTimeout;
    
    private int databaseTimeoutDITA;
    
    private int maxRetryCount;
    
    /* Separate transaction used for publishing, started by
     * beginPublishTransaction.
     */
    private UserTransaction transaction = null;
    
    /**
     * Creates an executor for a single queued publish request.
     */
    public PublishRequestExecutor(Id objectID, 
                                  Id className, 
                                  int retry,
                                  int timeout,
                                  int timeoutDITA,
                                  int maxRetry, 
                                  boolean initialExecution)
    {
        super(objectID, initialExecution);
        
        publishRequestClassId = className;
        retryCount = retry;
        databaseTimeout = timeout;
        databaseTimeoutDITA = timeoutDITA;
        maxRetryCount = maxRetry;
    }

    /**
     * This is a helper method to generate an execution name string
     * 
     * @param objectID
     * @param queueRowId
     * @return Name of execution as a string.
     */
    protected String getName(Id objectID, String queueRowId)
    {
        return "PublishRequestExecutor - " + queueRowId + " - " + objectID;
    }

    /**
     * Returns the catagory logger for the appropriate sub-system.
     */
    protected Logger getLogger()
    {
        return logger;
    }

    /**
     * Returns the name of the queue that the handler will be retrieved from
     */
    protected String getTableName()
    {
        return "PublishRequest";
    }

    /**
     * Returns false so that no transaction is started for the queued row;
     * publishing uses its own transaction (see beginPublishTransaction).
     */
    protected boolean shouldStartTransaction()
    {
        // The queue row is updated outside any transaction started on its behalf.
        return false;
    }

    /**
     * Database timeout for the QueueExecutor activity.
     */
    protected int getDatabaseTimeoutSeconds() 
    {
        return this.databaseTimeout;
    }

    /**
     * Database timeout used for DITA publishing.
     */
    protected int getDatabaseTimeoutSecondsDITA() 
    {
        return this.databaseTimeoutDITA;
    }

    
    /**
     * Begins the publish transaction.
     * Subclasses must call this before using the transaction 
     * object. */
    protected void beginPublishTransaction()
    {
        this.transaction = 
            CallState.getCallContext().getUserTransaction();

        try
        {
            // Any Throwable, Errors included, is rethrown as EngineRuntimeException, and the same
            // holds for rollback and commit below.
            this.transaction.begin();
        }
        catch (Throwable t)
        {
            throw new EngineRuntimeException(t, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);   
        }
    }

    /**
     * Rolls back any current publish transaction if any exists. */
    protected void rollbackPublishTransaction()
    {
        try
        {
            // The check is only for a non-null transaction, so a rollback without an earlier begin
            // does nothing.
            if (inPublishTransaction())
            {
                this.transaction.rollback();
            }
        }
        catch (Throwable t)
        {
            throw new EngineRuntimeException(t, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);   
        }

    }

    /**
     * Commits any current publish transaction if any exists */
    protected void commitPublishTransaction()
    {
        try
        {
            if (inPublishTransaction())
            {
                this.transaction.commit();
            }
        }
        catch (Throwable t)
        {
            throw new EngineRuntimeException(t, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);   
        }
    }

    /**
     * Convenience method to test whether the execution
     * is currently in a publish transaction.
     */
    protected boolean inPublishTransaction()
    {
        return this.transaction != null;
    }
    
    /**
     * Convenience method to test whether shouldStop is true.
     */
    protected boolean shouldStopPublishing()
    {
        return shouldStop();
    }
    
    /**
     * Delete the queue row from the database
     */
    protected void deleteTheQueuedRow()
    {
        deleteQueuedRow(CallState.getCallContext().getDBContext(getObjectStoreId()));
    }
    
    protected void dispatchQueuedRow()
    {
        long t1 = System.currentTimeMillis();
        
        // An exception here skips the timing below, so only completed dispatches are recorded.
        loadAndExecuteQueuedRow();
        
        perfLogger.countIn(getClass().getName() + ": dispatchQueuedRow()",
                           (System.currentTimeMillis() - t1), true);

    }
    
    
    /**
     * Obtains the handler for the loaded publish request with security
     * checking disabled, then has the handler execute the request.
     */
    @Override
    protected void loadAndExecuteQueuedRow()
    {
        
        // The return value is the previous state, which the finally block restores once the
        // handler lookup is done.
        boolean isSecurityDisabled = CallState.getCallContext().setSecurityCheckingDisabled(true);

        PublishRequestHandlerBase handler = null;
        try
        {
            handler = PublishRequestHandlerFactory.getHandler(pubRequest, this);
        }
        finally
        {
            // restore the security checking state.
            CallState.getCallContext().setSecurityCheckingDisabled(isSecurityDisabled);
        }
        
        // A null handler means nothing is executed and no error is raised.
        if (handler != null)
        {
            // The initiating user is required only when a handler exists, because executeAs runs
            // under that identity.
            if(null == pubRequest.get_InitiatingUser())
            {
                throw new IllegalArgumentException("Calling user name is missing from publish request!");
            }
            handler.executeAs(pubRequest);
        }
    }
    
    /**
     * @return PublishRequest instance
     */
    private PublishRequest loadPublishRequest() 
    { 

        ObjectStore os =  Factory.ObjectStore.getInstance(CallState.getCallContext().getDomain(),getObjectStoreId());
        return (PublishRequest)os.fetchObject(publishRequestClassId.toString(), getQueueId().toString(), null);
    }

    @Override
    protected int getBackoffSeconds()
    {
        // 30 seconds, doubled once for every step from retryCount up to maxRetryCount
        long backoff = 30;
        // The delay is 30 seconds doubled once for each retry still left. For example, retryCount
        // 3 and maxRetryCount 5 give two doublings, or 120 seconds. When retryCount is at or above
        // maxRetryCount the loop does not run and the delay stays at 30.
        for (long numRetries = retryCount; numRetries < maxRetryCount; numRetries++)
            backoff *= 2;
        return (int) backoff;
    }
    
    @Override
    protected String getAdditionalSet()
    {
        Throwable t = getThrowable();
        String updateRetryCount = "";
        // The retry counter is decremented only on re-executions, so the first attempt does not
        // use up a retry.
        if (!bInitialExecution)
            updateRetryCount = "retry_count = retry_count - 1, ";
        // The placeholders here must match the bindings added in addOutBindings, in the same
        // order. modify_date comes first, then publishing_status, error_code and error_description
        // on failure. Each fragment ends with ", " so that more assignments can follow it in the
        // SET list.
        if (t == null)
        {
            return  updateRetryCount
                    + "epoch_id = epoch_id + 1, "
                    + "modify_date = ?, ";
        }
        else
        {
            return  updateRetryCount
                    + "epoch_id = epoch_id + 1, "
                    + "modify_date = ?, "
                    + "publishing_status = ?, "
                    + "error_code = ?, "
                    + "error_description = ?, ";
        }
    }

    @Override
    protected void addOutBindings(DBStatement stmt)
    {
        // Bound first because modify_date is the first placeholder in both forms of
        // getAdditionalSet. The error bindings below are added only when getAdditionalSet has
        // emitted their placeholders.
        stmt.addInBinding(new Date(System.currentTimeMillis()));

        Throwable t = getThrowable();
        if (t != null)
        {
            // publishing status: error
            stmt.addInBinding(String.valueOf(3));

            // Construct the error string.
            stmt.addInBinding(truncateErrorMessage(t.getMessage(), MAXLEN_ERROR_DESCRIPTION));
            if (t.getCause() != null)
            {
                if (t.getCause().getMessage() != null)
                    stmt.addInBinding(truncateErrorMessage(t.getCause().getMessage(), MAXLEN_ERROR_DESCRIPTION));
                else
                {
                    // if there isn't a message, get the name of the exception class in here
                    String msg = t.getCause().getClass().getName();
                    stmt.addInBinding(truncateErrorMessage(msg, MAXLEN_ERROR_DESCRIPTION));
                }
            }
            else
            {
                stmt.addInBinding("");
            }
        }
    }

    /**
     * Truncates a message to a max length.
     * 
     * @param message
     *        A possibly null string
     * @param maxLength
     *        The maximum length of the string
     * @return
     *        If input is null, "" is returned
     *        If input.length() > maxLength,
     *            the first maxLength - 1 chars from the input message
     *        If input.length() <= maxLength,
     *            the String version of message.
     */
    private String truncateErrorMessage(String message, int maxLength)
    {
        if (message == null)
        {
            return "";
        }

        // The result is cut to maxLength - 1 characters. With 255 a long message becomes 254
        // characters, while a message of exactly 255 is kept whole.
        if (message.length() > maxLength)
        {
            return message.substring(0, maxLength - 1);
        }

        return message;
    }

    
    /**
     * Increments PCH counters if this attempt failed.
     */
    @Override
    protected void updatePCH(boolean failed)
    {
        if (failed)
        {
            // When retryCount equals maxRetryCount the failure counts as "Failed", even if that
            // value is also 1 or less. "Poison" is recorded only for other counts of 1 or below.
            // Counts in between record nothing here.
            if(retryCount == maxRetryCount)
            {
                Event publishRequestsFailed = PCH.lookupEventByObjectStore(
                    getObjectStoreName(), "Publish Requests", "Items Process-"
                    + "Failed");
                publishRequestsFailed.recordEvent();
            }
            else if (retryCount <= 1)
            {
                Event publishRequestsPoison = PCH.lookupEventByObjectStore(
                    getObjectStoreName(), "Publish Requests", "Items Poison");
                publishRequestsPoison.recordEvent();
            }
        }
    }

    /**
     * Called before pch begins timing the current attempt.
     * 
     * @return A timer to be used in the remaining PCH update
     *         calls for this attempt.
     */
    @Override
    protected Duration beginUpdatePCH()
    {
        Duration pchRequestProcessingDuration = null;
        // Returns null when PCH is not running. endUpdatePCH checks PCH.isRunning again instead of
        // checking this value.
        if(PCH.isRunning)
        {
            pchRequestProcessingDuration = PCH
                .lookupDurationByServer("Publish Request Processing",
                                        "Attempts", "Duration");
            pchRequestProcessingDuration.start();

            Event pchPublishRequestsProcessingAttempts = PCH
                .lookupEventByServer("Publish Request Processing", "Attempts");
            pchPublishRequestsProcessingAttempts.recordEvent();
        }
        return pchRequestProcessingDuration;
    }

    /**
     * Called after pch ends timing for the current attempt.
     * 
     * @param failed
     *            Whether or not the attempt failed
     * @param pchRequestProcessingDuration
     *            The timer to be used in this call
     */
    @Override
    protected void endUpdatePCH(boolean failed,
                                Duration pchRequestProcessingDuration)
    {
        if(PCH.isRunning)
        {
            // Any counter or timer error, including a null duration, is logged and swallowed so it
            // never changes the outcome of the request.
            try
            {
                updatePCH(failed);
                if (failed)
                {
                    Event pchPublishRequestsProcessingAttemptsFailed = PCH
                        .lookupEventByServer("Publish Request Processing",
                                             "Attempts Failed");

                    pchPublishRequestsProcessingAttemptsFailed.recordEvent();
                }
                else
                {
                    Event publishRequestsProcessed = PCH.lookupEventByObjectStore(
                        getObjectStoreName(), "Publish Requests","Items Process-" 
                        + "Succeeded");
                    publishRequestsProcessed.recordEvent();
                }
                pchRequestProcessingDuration.stop();
            }
            catch (Exception e)
            {
                logger.exception(e);
            }
        }
    }

    @Override
    protected int getRetryCount()
    {
        return retryCount;
    }

    /**
     * <p>
     * Performs queued item processing prior to loading and executing the 
     * queued request.
     * </p>
     */
    @Override
    protected void preprocessQueuedRow() 
    {
        DBContext dbContext = null;
        DBStatement statement = null;
        
        try
        {
            dbContext = this.getLocalDBConnection();
            statement = new DBStatement(dbContext);

            // The status update has a fixed 60-second timeout and does not use the configured
            // databaseTimeout.
            statement.setTimeout(60);
            
            if (logger.isDetailTraceEnabled())
            {
                logger.traceDetail("Updating publishing status to IN-WORK");
            }
            
            // changing the Publishing Status to IN WORK
            String UPDATE_PUBLISH_REQUEST_STATUS =
                "UPDATE " +
                statement.getQualifiedDBObjectName("PublishRequest") + " " +
                "SET publishing_status = " + 2 + " " +    
                "WHERE object_id = ?";
            statement.addSQL(UPDATE_PUBLISH_REQUEST_STATUS);
            
            // The queue id is the object id of the PublishRequest row.
            statement.addInBinding(getQueueId());

            statement.execute();
            // The IN-WORK status (2) is committed on its own local connection, so it stays in
            // place even if the publish later fails. Failure status is 3, set in addOutBindings.
            dbContext.commitConnection();
        }
        catch (Throwable t)
        {
            // A failed status update is only logged, and the request is still loaded and executed
            // below.
            logger.error("Failed updating Publishing Status to IN-WORK");
            t.printStackTrace();
        }
        finally
        {
            this.closeDBConnection(dbContext);
        }

        // The current state is saved first so the finally block restores it rather than forcing
        // security checking back on.
        boolean isSecurityDisabled = 
            CallState.getCallContext().isSecurityCheckingDisabled();

        try
        {
            CallState.getCallContext().setSecurityCheckingDisabled(true);
            // The loaded request is kept for loadAndExecuteQueuedRow, which depends on this step
            // having run first.
            pubRequest = (PublishRequestImpl)loadPublishRequest();
        }
        finally
        {
            // restore the security checking state.
            CallState.getCallContext().setSecurityCheckingDisabled(isSecurityDisabled);
        }
    }
}
