package com.fentanix.engine.tasks;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.smm.TimerMeasurement;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.engine.context.CEMPUserTransaction;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.context.DomainContext;
import com.fentanix.engine.context.SecurityContext;
import com.fentanix.engine.dbpersist.DBContext;
import com.fentanix.engine.gcd.GCDAttributeId;
import com.fentanix.engine.gcd.GCDObject;
import com.fentanix.engine.gcd.GCDObjectType;
import com.fentanix.engine.gcd.ServerConfigHelper;
import com.fentanix.engine.init.StartupUtility;
import com.fentanix.engine.util.Logger;

import java.security.PrivilegedExceptionAction;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

// The name of this class is somewhat misleading since this is actually a generic-background-thread class
public abstract class BackgroundTask implements Runnable {
    protected final static int threadEndTime = 500; // seconds to wait for thread to honor shutData request

    protected final static int DEFAULT_BACKOFF_INTERVAL = 5000; // msecs

    protected final static int DEFAULT_MAX_BACKOFF_WAIT = 300000; // msecs

    // volatile required for thread execution and to make waitForThreadEnded work properly
    private volatile boolean endThread = false; // setting this tells thread to exit
    protected volatile boolean hasEnded = false; // thread sets this when it has exited

    protected String taskName; // name of this task
    protected Id taskId; // object id of the task object in GCD
    private BackgroundTask parentTask; // non-null if this is a configuration reading thread
    protected String loggingName; // used in logging to identify task

    protected boolean prevEnabled = false; // dispatcher objects use

    private boolean bestTranIsDistributed = false; // beginBestTransaction uses this
    private DBContext localTranDBContext = null; // if a local transaction is active, contains info about it
    private CEMPUserTransaction userTran = null; // if a user transaction is active, contains info about it
    private SecurityContext securityContext = null;
    private long localTxnStartTime = 0L; // milliseconds when last local transaction started
    private long localTxnEndTime = 0L; // milliseconds when last local transaction ended
    private int lastLocalTxnTime = 0; // seconds duration of last local transaction
    private long userTxnStartTime = 0L; // milliseconds when last user transaction started
    private long userTxnEndTime = 0L; // milliseconds when last user transaction ended
    private int lastUserTxnTime = 0; // seconds duration of last user transaction
    private int userTxnTimeout = 0; // seconds timeout for user transaction (0 means not specified)

    // When this task is assigned to run in a ScheduledBackgroundTasks.executor, this is the scheduled time of
    // execution. Otherwise this remains zero.
    //
    protected long scheduledTime = 0;

    // When this task is assigned to run in a ScheduledBackgroundTasks.executor, this is the time execution actually
    // commenced. Otherwise this remains zero.
    //
    protected long executionStartTime = 0;

    // When this task is assigned to run in a ScheduledBackgroundTasks.executor, this is the time execution actually
    // completed. Otherwise this remains zero.
    //
    protected long executionFinishTime = 0;
    protected long cpuStartTime = 0;

    /**
     * Instance fields are set at construction and the static counter at class load, so numbering
     * starts at 1 regardless of declaration order.
     */
    protected final int taskSerialNumber = serial.addAndGet(1);
    static AtomicInteger serial = new AtomicInteger();

    // Thread domain context
    DomainContext ctx = null;

    /**
     * These three values are read once when the class loads.
     */
    static final int minServerManagedTimeout = ConfigValueLookup.getValueAsInt("com.fentanix.engine.minServerManagedTimeout", 180);

    static final int maxServerManagedTimeout = ConfigValueLookup.getValueAsInt("com.fentanix.engine.maxServerManagedTimeout", 900);

    static final int recommendedTimeoutIncrement = ConfigValueLookup.getValueAsInt("com.fentanix.engine.recommendedTimeoutIncrement", 144);

    private boolean backgroundTaskStartedOnBehalfOfServer = true;

    private final static int MINS_IN_DAY = 1440; // there are 1440 minutes in a day
    private final static int SECS_IN_MIN = 60; // there are 60 seconds in a minute
    private final static int SECS_IN_HOUR = 3600; // there are 3600 seconds in an hour
    private final static int SECS_IN_DAY = 86400; // there are 86400 seconds in a day
    private final static int SECS_IN_WEEK = 604800; // there are 604800 seconds in a week

    protected BackgroundTask() {
        // Captures the constructing thread's domain context for safeExecute to install later.
        ctx = DomainContext.getCurrent();
    }

    protected void setSecurityContext(SecurityContext ctx) {
        if (null != ctx)
            ctx.getCurrentSubject();
        securityContext = ctx;
    }

    protected void setBackgroundTaskStartedOnBehalfOfServer(
        boolean val) {
        backgroundTaskStartedOnBehalfOfServer = val;
    }

    protected void configure(
        Id id,
        String name,
        BackgroundTask parent) {
        taskId = id;
        taskName = name;
        parentTask = parent;
        loggingName = initLoggingName();
    }

    public String getLoggingName() {
        // The serial tells apart instances that share a task name.
        return loggingName + " serial=" + taskSerialNumber;
    }

    protected String initLoggingName() {
        String className = getClass().getName();
        // The package is dropped. Without a dot, lastIndexOf gives -1 and the whole name is kept.
        return className.substring(className.lastIndexOf(".") + 1) + ":" + taskName;
    }

    protected BackgroundTask getParentTask() {
        return parentTask;
    }

    protected Id getTaskId() {
        return taskId;
    }

    protected String getTaskName() {
        return taskName;
    }

    public void run() {
        Thread currentThread = Thread.currentThread();
        String oldThreadName = null;

        try {
            try {
                oldThreadName = currentThread.getName();
                String taskObjName = (taskName == null) ? "null" : taskName;
                String taskClassName = getClass().getName();
                taskClassName = taskClassName.substring(taskClassName.lastIndexOf(".") + 1);
                CallState.getCallContext();
                // The thread name gets the task class and name as a prefix while the task runs.
                // The old name is put back in the finally block.
                String newThreadName = taskClassName + "_" + taskObjName + "_" + oldThreadName;

                currentThread.setName(newThreadName);

                // Runs as the stored subject when one is present. Otherwise it runs as system.
                if (securityContext != null && securityContext.getCurrentSubject() != null)
                    CallState.doAs(securityContext, new BackgroundTaskPriviledgedExceptionAction());
                else
                    CallState.doAsSystem(new BackgroundTaskPriviledgedExceptionAction());
            }
            catch (Throwable t) {
                getLogger().error("Uncaught exception", t);
            }
        }
        finally {
            // hasEnded is set in finally, so an exception or error in the task still lets
            // waitForThreadEnded return.
            synchronized (this) {
                hasEnded = true;
                this.notifyAll();
            }

            try {
                currentThread.setName(oldThreadName);
            }
            catch (Throwable t) {
                getLogger().error("Error when setting thread name", t);
            }
        }
    }

    protected void safeExecute() {
        try {
            DomainContext orig = DomainContext.getCurrent();

            try {
                // The task runs under the DomainContext captured when this object was constructed,
                // not the one on the pool thread. The original is restored even if execute throws.
                DomainContext.setCurrent(ctx);
                execute(taskId, taskName); // execute the task code
            }
            finally {
                DomainContext.setCurrent(orig);
            }
        }
        catch (Throwable t) {
            // Throwable is caught so that one failing run only logs and does not end the thread or
            // escape to the executor.
            getLogger().error("Background task terminated abnormally", t);
        }
    }

    public boolean hasEnded() {
        return hasEnded;
    }

    protected abstract String getName(
        Id id,
        String name);

    /**
     * Execute this task
     * 
     * @param id
     *        id of task to run
     */
    protected abstract void execute(
        Id id,
        String name);

    protected abstract Logger getLogger();

    /**
     * Requests that the task should end itself.
     */
    public void release() {
        // Setting the flag and notifying under the same monitor wakes a task blocked in
        // sleepMsecs, so it sees shouldStop right away.
        synchronized (this) {
            endThread = true;
            this.notifyAll();
            if (getLogger().isDetailTraceEnabled()) {
                getLogger().traceDetail(
                    "Task of class + " + this.getClass().getName() + ", name " + this.taskName + " ("
                            + this.taskId + ") is ending");
            }
        }
    }

    /**
     * Waits up to threadEndTime seconds for this thread to end, asking it to end itself if required.
     */
    public void waitForThreadEnded() {
        // Polls threadEndTime times at about one second each, so it gives up after roughly 500
        // seconds. It only notifies. The end flag itself is set by release.
        for (int i = 0; i < threadEndTime; i++) {
            synchronized (this) {
                if (hasEnded) {
                    return;
                }

                this.notifyAll();
            }

            // The shutdown check is turned off here. shouldStop is true during shutdown and would
            // otherwise make every pause return at once, ending the wait long before the thread
            // exits.
            sleepMsecs(1000, false);
        }
    }

    /**
     * Causes this thread to pause for the specified amount of time. Unlike sleep, calling this method will have no
     * effect (i.e., will return immediately) if it is suspected (via shouldStop) that the engine server is shutting
     * down.
     * 
     * @param msecs
     */
    public void sleepMsecs(
        int msecs) {
        sleepMsecs(msecs, true);
    }

    private void sleepMsecs(
        int msecs,
        boolean checkForShuttingDown) {
        if (checkForShuttingDown && shouldStop()) {
            return;
        }

        long t1 = TimerMeasurement.getMillis();

        try {
            synchronized (this) {
                // The wait is on this object's monitor. notifyAll from release or
                // waitForThreadEnded ends the sleep early. A value of 0 waits until notified, with
                // no time limit. A negative value throws IllegalArgumentException, which is caught
                // below and only traced. An interrupt also returns early.
                if (checkForShuttingDown && shouldStop()) {
                    return;
                }
                this.wait(msecs);
            }
        }
        catch (Exception e) {
            long t2 = TimerMeasurement.getMillis();

            if (getLogger().isDetailTraceEnabled()) {
                getLogger()
                    .traceDetail(
                        "Background task sleep interrupted, wait time was " + (t2 - t1) + " msecs instead of "
                                + msecs + " msecs");
            }
        }
    }

    /**
     * Calls sleepMsecs with timeout (milliseconds) equal to iteration * interval, except timeout will not be greater
     * than maxWait (milliseconds).
     * 
     * @param iteration
     * @param interval
     * @param maxWait
     */
    protected void backoffSleepMsecs(
        int iteration,
        int interval,
        int maxWait) {
        // Example: iteration 3 with the 5000 ms default gives 15000. Iteration 100 gives 500000,
        // which is capped to 300000. Iteration 0 gives 0, which waits until notified.
        int waitTime = iteration * interval;

        if (waitTime > maxWait)
            waitTime = maxWait;
        sleepMsecs(waitTime);
    }

    /**
     * Determines whether the thread should stop doing its work. For any reason--service is shutting down,
     * engine server is shutting down, main thread has been asked to stop.
     * 
     * @return true if thread should stop
     */
    public boolean shouldStop() {
        if (StartupUtility.isShuttingDown()) {
            return true;
        }

        if (endThread) {
            return true;
        }

        // Only the direct parent's flag is checked, not a longer chain.
        if (parentTask != null && parentTask.endThread) { // sub task of main task
            return true;
        }

        return false;
    }

    /**
     * Waits until dispatcher is enabled or thread is being terminated. Uses a default wait interval of 180 seconds
     * when looking at dispatcher to determine if dispatcher is disabled.
     * 
     * @param configType
     *        GCD type
     * 
     * @return GCDObject describing dispatcher
     */
    protected GCDObject waitForEnabled(
        GCDObjectType configType) {
        return waitForEnabled(configType, GCDAttributeId.DISPATCHER_ENABLED,
            GCDAttributeId.DISPATCHER_WAIT_INTERVAL, 180);
    }

    /**
     * Waits until dispatcher is enabled or thread is being terminated. Reads the configuration object
     * waitIntervalAttrId attribute to decide how long to wait between checks to see if it is time to stop waiting.
     * 
     * @param configType
     *        GCD type
     * @param enabledAttrId
     *        name of GCD attribute to read to determine whether dispatcher is enabled
     * @param waitIntervalAttrId
     *        name of GCD attribute containing wait time (seconds) until rechecking if dispatcher is enabled
     * @param defaultWait
     *        wait time in seconds to use if can't read wait time from GCD
     * 
     * @return GCDObject describing dispatcher
     */
    protected GCDObject waitForEnabled(
        GCDObjectType configType,
        GCDAttributeId enabledAttrId,
        GCDAttributeId waitIntervalAttrId,
        int defaultWait) {
        try {
            GCDObject configObject = null;
            boolean isEnabled = false;

            // Loops until enabled or told to stop. A missing config object counts as disabled, and
            // an absent enabled attribute counts as enabled.
            while (!isEnabled && !shouldStop()) {
                configObject = ServerConfigHelper.getConfigObject(configType);
                if (null != configObject) {
                    isEnabled = configObject.getBooleanValue(enabledAttrId, 0, true);
                }
                else {
                    isEnabled = false;
                }
                // prevEnabled lives on the instance, so the callbacks fire only on a change, also
                // across separate calls.
                if (isEnabled != prevEnabled) {
                    if (isEnabled) {
                        dispatcherEnabled(configObject);
                        getLogger().info(getName(taskId, taskName) + " is enabled");
                    }
                    else {
                        // With no config object the disable callback is skipped, but the message
                        // is still logged.
                        if (null != configObject)
                            dispatcherDisabled(configObject);
                        getLogger().info(getName(taskId, taskName) + " is disabled");
                    }

                    prevEnabled = isEnabled;
                }

                // The call context is closed on every pass, so none stays open across the sleep.
                CallState.getCallContext().close();

                if (!isEnabled) { // wait configured interval and then try again
                    int waitInterval = defaultWait;

                    if (null != configObject)
                        waitInterval = configObject.getIntegerValue(waitIntervalAttrId, 0, defaultWait);

                    // The interval is in seconds. A configured 0 sleeps until notified.
                    sleepMsecs(waitInterval * 1000);
                }
            }

            // Can be a disabled or null object if the loop ended because the task must stop.
            // Callers should check shouldStop.
            return configObject;
        }
        catch (Throwable t) {
            // Any failure returns null rather than throwing.
            getLogger().error("Can't determine if background task is disabled (continuing)", t);
            return null;
        }
    }

    /**
     * Called when dispatcher transitions to "enabled" state. Derived tasks that care should override.
     */
    protected void dispatcherEnabled(
        GCDObject configObj) {
    }

    /**
     * Called when dispatcher transitions to "disabled" state. Derived tasks that care should override.
     */
    protected void dispatcherDisabled(
        GCDObject configObj) {
    }

    /**
     * Convenience method to allow code to be more generic with respect to whether transaction is distributed or not.
     * Once the transaction is committed, the "best" type of transaction will be better known and subsequent calls to
     * beginBestTransaction may specify a type of transaction more closely matching the work to be done in the
     * transaction. This is because processing distributed transactions is thought to be slower than processing local
     * transactions.
     * 
     * @param objectStoreId
     *        object store database context to use
     * 
     * @return transaction info
     */
    public DBContext beginBestTransaction(
        Id objectStoreId)
        throws Exception {
        // bestTranIsDistributed is set only by analyzeTransactionError. It is cleared by each
        // completed commitBestTransaction.
        if (bestTranIsDistributed) {
            beginUserTransaction();
            return CallState.getCallContext().getDBContext(objectStoreId);
        }
        else {
            return beginLocalTransaction(objectStoreId);
        }
    }

    /**
     * Commits active user or local transaction (one or the other).
     */
    public void commitBestTransaction()
        throws Exception {
        if (bestTranIsDistributed) {
            commitUserTransaction();
        }
        else {
            commitLocalTransaction();
        }

        // Not reached if the commit throws. The distributed choice then carries over to the next
        // begin.
        bestTranIsDistributed = false; // initialize for next time
    }

    /**
     * Begins a local transaction on the specified datastore.
     * 
     * @param objectStoreId
     *        object store database context to use
     * 
     * @return transaction info
     */
    public DBContext beginLocalTransaction(
        Id objectStoreId) {
        // Only one local transaction per task at a time. A second begin throws before a new one is
        // opened.
        if (localTranDBContext != null) {
            throw new EngineRuntimeException(ExceptionCode.E_NOT_SUPPORTED);
        }

        localTranDBContext = CallState.getCallContext().beginLocalTransaction(objectStoreId, true);
        localTxnStartTime = System.currentTimeMillis();
        checkTran(localTranDBContext);
        return localTranDBContext;
    }

    void checkTran(
        DBContext ctx) {
        try {
            // If the connection is still in auto-commit mode, it is switched off so the work is
            // held until commitConnection.
            boolean cmt = localTranDBContext.getDBConnection().getAutoCommit();
            if (cmt) {
                System.out.println("NOT IN TRANSACTION");
                localTranDBContext.getDBConnection().setAutoCommit(false);
            }
        }
        catch (Exception e) {
            getLogger().error("Can't get auto commit flag", e);
            throw new EngineRuntimeException(e, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
        }
    }

    /**
     * Commits active local transaction.
     */
    public void commitLocalTransaction() {
        // Requires an active local transaction. The field is cleared so the next begin is allowed.
        localTranDBContext.commitConnection();
        localTranDBContext.close();
        localTranDBContext = null;
        localTxnEndTime = System.currentTimeMillis();
        // The cast is applied before the division, so 2500 ms records as 2 seconds.
        lastLocalTxnTime = (int)(localTxnEndTime - localTxnStartTime) / 1000;
    }

    /**
     * Rolls back active local transaction.
     */
    public void rollbackLocalTransaction() {
        localTranDBContext.rollbackConnection();
        localTranDBContext.close();
        localTranDBContext = null;
        localTxnEndTime = System.currentTimeMillis();
        lastLocalTxnTime = (int)(localTxnEndTime - localTxnStartTime) / 1000;
    }

    /**
     * Returns time (seconds) of most recent local transaction
     * 
     * @return last local transaction time (seconds)
     */
    public int getLastLocalTransactionTime() {
        return lastLocalTxnTime;
    }

    /**
     * Begins a user transaction using default timeout.
     */
    public void beginUserTransaction()
        throws Exception {
        beginUserTransaction(0);
    }

    /**
     * Begins a user transaction.
     * 
     * @param timeout
     *        transaction timeout (seconds), zero means use default
     */
    public void beginUserTransaction(
        int timeout)
        throws Exception {
        // Only one user transaction per task at a time.
        if (userTran != null) {
            throw new EngineRuntimeException(ExceptionCode.E_NOT_SUPPORTED);
        }

        userTran = CallState.getCallContext().getUserTransaction();
        if (timeout != 0) { // set timeout prior to transaction begin
            userTran.setTransactionTimeout(timeout);
        }
        userTran.begin();
        userTxnStartTime = System.currentTimeMillis();
        // Records 0 when the default timeout was used.
        userTxnTimeout = timeout;
    }

    /**
     * Commits active user transaction.
     */
    public void commitUserTransaction()
        throws Exception {
        // Requires an active user transaction. The field is cleared so the next begin is allowed.
        userTran.commit();
        userTran = null;
        userTxnEndTime = System.currentTimeMillis();
        lastUserTxnTime = (int)(userTxnEndTime - userTxnStartTime) / 1000;
    }

    /**
     * Rolls back active user transaction.
     */
    public void rollbackUserTransaction()
        throws Exception {
        userTran.rollback();
        userTran = null;
        userTxnEndTime = System.currentTimeMillis();
        lastUserTxnTime = (int)(userTxnEndTime - userTxnStartTime) / 1000;
    }

    /**
     * Returns time (seconds) of most recent user transaction
     * 
     * @return last user transaction time (seconds)
     */
    public int getLastUserTransactionTime() {
        return lastUserTxnTime;
    }

    /**
     * Returns time (seconds) of current user transaction
     * 
     * @return current user transaction time (seconds), zero means no current transaction
     */
    public int getCurrentUserTransactionTime() {
        // The start time is not cleared by commit or rollback. The result is 0 when no user
        // transaction is active.
        if (userTran != null && userTxnStartTime > 0) {
            return (int)(System.currentTimeMillis() - userTxnStartTime) / 1000;
        }
        else {
            return 0;
        }
    }

    /**
     * Returns timeout (seconds) used for last user transaction
     * 
     * @return last user transaction timeout (seconds), zero means default
     */
    public int getUserTransactionTimeout() {
        return userTxnTimeout;
    }

    /**
     * Returns timeout recommendation (seconds) that should be used for a retry of user transaction
     * 
     * @param lastTimeout
     *        timeout (seconds) used for last attempt
     * 
     * @return recommended timeout, zero means default
     */
    public int recommendUserTransactionTimeout(
        int lastTimeout) {
        if (lastTimeout <= 0) {
            return 0; // default timeout failed, a re-try likely won't succeed
        }

        // Example with the default settings: last 30 gives max(174, 180) = 180. Last 200 gives
        // 344. Last 800 gives 944, which is above 900, so 0.
        int timeout = Math.max(lastTimeout + recommendedTimeoutIncrement, minServerManagedTimeout);

        if (timeout > maxServerManagedTimeout) {
            return 0; // maximum timeout failed, a re-try won't succeed
        }

        return timeout;
    }

    /**
     * Handle transaction error (thrown during transaction) by rolling back transaction and then throwing exception.
     * Useful when writing a transaction-processing method that does a rollback-and-throw on any exception.
     * 
     * @param t
     *        exception thrown
     * @param retries
     *        how many times transaction has been tried
     * @param msg
     *        for logging
     */
    public void handleTransactionError(
        Throwable t,
        int retries,
        String msg) {
        // Returns normally only when a retry is advised. Otherwise it always throws, after the
        // transactions have been rolled back.
        if (analyzeTransactionError(t, retries, msg)) {
            return;
        }

        if (t instanceof EngineRuntimeException) {
            throw (EngineRuntimeException) t; // throw it as-is
        }
        else {
            throw new EngineRuntimeException(t, ExceptionCode.E_UNEXPECTED_EXCEPTION, null); // best
                                                                                                // possible
                                                                                                // exception
        }
    }

    /**
     * Analyze transaction error to determine if transaction should be re-tried.
     * 
     * @param t
     *        exception thrown
     * @param retries
     *        how many times transaction has been tried
     * @param msg
     *        for logging
     * 
     * @return true if transaction should be retried, false if a non-recoverable error
     */
    public boolean analyzeTransactionError(
        Throwable t,
        int retries,
        String msg) {
        return analyzeTransactionError(t, retries, msg, true);
    }

    /**
     * Analyze transaction error to determine if transaction should be re-tried.
     * 
     * @param t
     *        exception thrown
     * @param retries
     *        how many times transaction has been tried
     * @param msg
     *        for logging
     * @param logError
     *        set to true to log an error instead of warning, set to this to false if unique error then trying again
     * 
     * @return true if transaction should be retried, false if a non-recoverable error
     */
    public boolean analyzeTransactionError(
        Throwable t,
        int retries,
        String msg,
        boolean logError) {
        // Rollback open transaction, if any
        try {
            // All cleanup happens before the error is classified, whether or not a retry follows.
            // Each step has its own try so a failed rollback or close does not skip the others.
            if (localTranDBContext != null) {
                localTranDBContext.rollbackConnection();
            }
        }
        catch (Throwable t1) {
            getLogger().error("Rollback local transaction failed", t1);
        }
        finally {
            // Runs even when no local transaction was active. The duration is then measured from
            // the last recorded start.
            localTxnEndTime = System.currentTimeMillis();
            lastLocalTxnTime = (int)(localTxnEndTime - localTxnStartTime) / 1000;
        }

        // Close local transaction, if any
        try {
            if (localTranDBContext != null) {
                localTranDBContext.close();
            }
        }
        catch (Throwable t1) {
            getLogger().error("Close local transaction failed", t1);
        }

        localTranDBContext = null;

        try {
            if (userTran != null) {
                userTran.rollback();
            }
        }
        catch (Throwable t1) {
            getLogger().error("Rollback user transaction failed", t1);
        }
        finally {
            userTran = null;
            userTxnEndTime = System.currentTimeMillis();
            lastUserTxnTime = (int)(userTxnEndTime - userTxnStartTime) / 1000;
        }

        // even if the transaction failed we still need to clean up
        try {
            // The call context is closed on every path, including when no retry follows.
            CallState.getCallContext().close();
        }
        catch (Throwable t1) {
            getLogger().error("Close ServerCallContext failed", t1);
        }

        // If service is shutting down then don't bother with recovery.
        if (!shouldStop()) {
            ExceptionCode ec = null;
            EngineRuntimeException ere;

            if (t instanceof EngineRuntimeException) // was it thrown as an ere
            {
                ere = (EngineRuntimeException) t;
                ec = ere.getExceptionCode();

                // If code that was executing indicates it needs to be in a user transaction then turn on the flag that
                // indicates a user transaction is needed and then return. Retry should not count against maximum retry
                // variable.
                if (ec == ExceptionCode.E_NOT_IN_USER_TRANSACTION
                        || ec == ExceptionCode.E_TRANSACTION_FAILURE) {
                    // Switching to a user transaction is retried only once. If the flag is already
                    // set, the same codes fall through to the counted retry below.
                    if (!bestTranIsDistributed) {
                        bestTranIsDistributed = true;
                        return true; // great, a retry will succeed
                    }
                }

                // If deadlock error then need to retry and this doesn't count against maximum retry
                if (ec == ExceptionCode.E_DEADLOCK_ERROR) {
                    if (logError)
                        getLogger().error(
                            msg + " due to deadlock, recoverable when retrying, attempt #" + retries, t);
                    else
                        getLogger().warn(
                            msg + " due to deadlock, recoverable when retrying, attempt #" + retries, t);
                    return true;
                }

                // Handle Metadata stale cache exception by retrying
                if (ec == ExceptionCode.METADATA_STALE_CACHE) {
                    if (logError)
                        getLogger().error(msg + ", attempt #" + retries, t);
                    else
                        getLogger().warn(msg + ", attempt #" + retries, t);
                    return true;
                }

                // Together with the 5000 below, a missing datasource pauses about 60 seconds
                // before the retry. Both pauses end early if the task is told to stop.
                if (ec == ExceptionCode.E_FAILED_TO_GET_DATASOURCE) {
                    sleepMsecs(55000); // sleep extra time
                }

                if (ec == ExceptionCode.DB_ERROR
                        || ec == ExceptionCode.E_FAILED_TO_GET_DATASOURCE) {
                    sleepMsecs(5000);
                    if (logError)
                        getLogger().error(msg + ", attempt #" + retries, t);
                    else
                        getLogger().warn(msg + ", attempt #" + retries, t);
                    return true;
                }
            }

            // Log the transaction failure and retry if not more than maximum retries (5)
            if (checkIfRetry(retries, t, ec, msg, logError)) {
                return true;
            }
        }

        if (logError)
            getLogger().error("Transaction failed (" + msg + "). ", t);
        else
            getLogger().warn("Transaction failed (" + msg + "). ", t);

        return false;
    }

    /*
     * Given scheduledDispatches structure, figure out the current "scheduled seconds". Return this value, which will be
     * no greater than 7 days (604800 seconds). If a negative value is returned then convert to positive and that's how
     * soon (seconds) currently defined schedule dispatches will commence.
     * 
     * We do not support repeating of schedules, just laying out schedule entries for a given week.
     * 
     * @param timeslotCollectionType
     *        either a GCDObjectType containing StringArray data describing a week's worth of timeslots, or a
     *        ScheduledBackgroundTask containing a list of timeslots GCDObject
     * 
     * @return current scheduled seconds, positive value means already in scheduled dispatched-timeslot window, negative
     *         value means this is how soon scheduled-timeslot execution period opens.
     */
    public static int calculateCurrentScheduledSeconds(
        GCDObjectType configType,
        Object timeslotCollectionType) {
        List timeslots = null;

        if (timeslotCollectionType instanceof GCDObjectType) {
            TimeslotsInfo tsi = new TimeslotsInfo(configType, (GCDObjectType) timeslotCollectionType);
            timeslots = tsi.getTimeslotList();
        }
        else if (timeslotCollectionType instanceof ScheduledBackgroundTask) {
            timeslots = ((ScheduledBackgroundTask) timeslotCollectionType).getRepositoryTimeslotList();
        }

        return calculateCurrentScheduledSeconds(timeslots, System.currentTimeMillis());
    }

    /**
     * Given scheduledDispatches structure, figure out the current "scheduled seconds". Return this value, which will be
     * no greater than 7 days (604800 seconds). If a negative value is returned then convert to positive and that's how
     * soon (seconds) currently defined schedule dispatches will commence.
     * 
     * @param timeslotInfo
     *        TimeslotsInfo containing timeslot list
     * 
     * @return current scheduled seconds, positive value means already in scheduled dispatched-timeslot window, negative
     *         value means this is how soon scheduled-timeslot execution period opens.
     */
    public static int calculateCurrentScheduledSeconds(
        TimeslotsInfo timeslotInfo) {
        List timeslots = timeslotInfo.getTimeslotList();
        return calculateCurrentScheduledSeconds(timeslots, System.currentTimeMillis());
    }

    /**
     * Works in seconds from the start of the week. Sunday midnight is 0, since weekday 0 is
     * matched to Calendar.SUNDAY. Returns 0 if the list is null, empty or has no valid timeslot.
     * Example: Monday slot (weekday 1), start 540, duration 60 gives tstart 118800 and tend
     * 122400. At Monday 08:30 (now 117000) the result is -1800. At Monday 09:15 (now 119700) it is
     * 2700.
     */
    static int calculateCurrentScheduledSeconds(
        List timeslots,
        long timeNow) {
        if (timeslots == null) {
            return 0; // no schedule, so be done
        }

        int ns = timeslots.size();

        if (ns == 0) {
            return 0; // no timeslot schedule, so be done
        }

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timeNow);

        // Calendar.getInstance uses the default time zone and locale, so timeslots are read as
        // local wall-clock times.
        int now = (cal.get(Calendar.DAY_OF_WEEK) - 1) * SECS_IN_DAY + cal.get(Calendar.HOUR_OF_DAY) * SECS_IN_HOUR
                + cal.get(Calendar.MINUTE) * SECS_IN_MIN + cal.get(Calendar.SECOND);

        // Each timeslot may take three entries: this week, the same window one week later, and one
        // week earlier. Index i, i+ns and i+2ns never collide.
        long[] slots = new long[3 * ns]; // work out scheduled time in seconds since beginning of week

        // Unused entries hold Long.MAX_VALUE. They sort after every real window and are skipped by
        // the sentinel check below.
        Arrays.fill(slots, 0x7FFFFFFFFFFFFFFFL); // larger than any weekday timeslot longword we would create

        for (int i = 0; i < ns; i++) { // loop thru GCDObject timeslot objects
            GCDObject ts = (GCDObject) timeslots.get(i);
            int weekday = ts.getIntegerValue(GCDAttributeId.WEEKDAY, 0, -1);
            int start = ts.getIntegerValue(GCDAttributeId.START_MINUTES_PAST_MIDNIGHT, 0, -1);
            int duration = ts.getIntegerValue(GCDAttributeId.DURATION, 0, -1);

            // Slots with missing attributes, which read as -1, or out-of-range values are ignored
            // rather than rejected.
            if (weekday < 0 || weekday > 6 || duration <= 0 || start < 0 || start >= MINS_IN_DAY) {
                continue; // invalid timeslot, caller should make sure it can't happen
            }

            if (duration > SECS_IN_WEEK) {
                duration = SECS_IN_WEEK;
            }

            int tstart = weekday * SECS_IN_DAY + start * SECS_IN_MIN; // timeslot start in this week
            int tend = tstart + duration * SECS_IN_MIN; // timeslot end in this week

            assert (tstart >= 0);
            assert (tstart <= tend);

            // Start goes in the high 32 bits and end in the low 32, so sorting the longs orders
            // windows by start and then by end. The end must be nonnegative and below 2^31 for the
            // addition not to carry into the start.
            slots[i] = ((long) tstart << 32) + tend; // window in this week

            // The copy one week ahead lets a window early in the week be found when now is late in
            // the week. That keeps the wait below a week and satisfies the assert in the wait
            // branch.
            slots[i + ns] = ((long) (tstart + SECS_IN_WEEK) << 32) + (tend + SECS_IN_WEEK); // next week (doesn't
                                                                                            // matter that later than 7
                                                                                            // days)

            if (tend > SECS_IN_WEEK) {
                // Only a window running past the end of the week gets a copy one week back. It
                // covers an early-week now that falls inside the part that wraps. The start
                // becomes negative and sorts first. The arithmetic shift below recovers that sign.
                slots[i + ns + ns] = ((long) (tstart - SECS_IN_WEEK) << 32) + (tend - SECS_IN_WEEK); // last week
            }
        }

        Arrays.sort(slots);

        int secsRemaining = 0;
        int remainingTend = -1;

        for (int i = 0; i < (3 * ns); i++) {
            long t = slots[i];

            if (t == 0x7FFFFFFFFFFFFFFFL) { // check for no valid timeslot longword
                continue;
            }

            int tstart = (int) (t >> 32);
            // The mask keeps only the end half. The sign of a last-week start stays in the high
            // word.
            int tend = (int) (t & 0x7FFFFFFF);

            assert (tstart <= tend);

            if (remainingTend != -1) // already found window...
            {
                assert (secsRemaining > 0);

                // Once inside a window, the following windows that start at or before its current
                // end are merged. The result counts to the end of the whole overlapping run, not
                // just the first slot.
                if (tstart > remainingTend) {
                    break; // we are done with what we need to find
                }
                else if (tend > remainingTend) // we have new rightmost value right now, just end up with enclosing
                                               // window
                {
                    remainingTend = tend;
                    secsRemaining = tend - now;
                }
            }
            else if (now < tend) // we are in or before a window, figure out when to start using it
            {
                // This is the first window that has not yet ended. If it has not started, nothing
                // later can start sooner, so the wait is returned at once.
                if (now < tstart) {
                    int secsToWait = tstart - now;

                    assert (secsToWait > 0 && secsToWait < SECS_IN_WEEK);

                    return -secsToWait; // negative seconds because further in the future
                }
                remainingTend = tend;
                secsRemaining = tend - now;
            }
        }

        // Merged windows, including next-week copies, can reach past a week. The caller never gets
        // more than 604800.
        if (secsRemaining > SECS_IN_WEEK) {
            secsRemaining = SECS_IN_WEEK;
        }

        return secsRemaining; // in a window period, number of seconds remaining in window
    }

    /**
     * Helper class used with ScheduledBackgroundTask pool of running tasks. A PrivilegedExceptionAction is neeed to
     * establish appropriate ServerCallContext for the task to execute in.
     */
    public class BackgroundTaskPriviledgedExceptionAction implements PrivilegedExceptionAction {
        public Object run() {
            safeExecute();
            return null;
        }

        /**
         * Reports the flag of the enclosing task instance.
         */
        public boolean getBackgroundTaskStartedOnBehalfOfServer() {
            return backgroundTaskStartedOnBehalfOfServer;
        }
    }

    /**
     * Return scheduled time when this task was run (zero means not officially scheduled in ScheduledBackgroundTasks).
     * 
     * @return scheduled time
     */
    public long getScheduledTime() {
        return scheduledTime;
    }

    /**
     * Set scheduled time when this task was run (zero means not officially scheduled in ScheduledBackgroundTasks).
     * 
     * @param scheduledTime
     *        scheduled time
     */
    public void setScheduledTime(
        long scheduledTime) {
        this.scheduledTime = scheduledTime;
    }

    /**
     * Return time when task execution started (zero if not officially scheduled in ScheduledBackgroundTasks instance).
     * 
     * @return execution start time
     */
    public long getExecutionStartTime() {
        return executionStartTime;
    }

    public void setExecutionStartTime(
        long executionStartTime) {
        this.executionStartTime = executionStartTime;
    }

    /**
     * Return time when task execution completed (zero if not officially scheduled in ScheduledBackgroundTasks
     * instance).
     * 
     * @return execution finish time
     */
    public long getExecutionFinishTime() {
        return executionFinishTime;
    }

    public void setCpuStartTime(
        long cputime) {
        cpuStartTime = cputime;
    }

    public long getCpuStartTime() {
        return cpuStartTime;
    }

    public void setExecutionFinishTime(
        long executionFinishTime) {
        this.executionFinishTime = executionFinishTime;
    }

    /**
     * Return milliseconds of time takes to execute this instance's task.
     * 
     * @return execution duration (milliseconds)
     */
    public long getExecutionDuration() {
        // Zero when neither time is set. Negative while only the start time has been set.
        return (executionFinishTime - executionStartTime);
    }

    /**
     * Return task serial number, assigned when constructed.
     * 
     * @return serial number
     */
    public int getTaskSerialNumber() {
        return taskSerialNumber;
    }

    /**
     * This method will check if should do a retry
     * 
     * @param retries
     * @param t
     * @param ec
     * @param msg
     * @param logError
     * @return true if transaction should be retried
     */
    protected boolean checkIfRetry(
        int retries,
        Throwable t,
        ExceptionCode ec,
        String msg,
        boolean logError) {
        // Retries while retries is below 5. DB_NOT_UNIQUE and CBR_NO_INDEX_AREA_AVAILABLE are
        // never retried. A null code passes both checks.
        if ((retries < 5) && (ec != ExceptionCode.CBR_NO_INDEX_AREA_AVAILABLE)
                && (ec != ExceptionCode.DB_NOT_UNIQUE)) {
            if (logError)
                getLogger().error(msg + ", attempt #" + retries, t);
            else
                getLogger().warn(msg + ", attempt #" + retries, t);
            return true;
        }

        return false;
    }
}
