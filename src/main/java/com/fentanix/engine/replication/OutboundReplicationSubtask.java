/*
 * Leases ready replication journal entries for one destination from the ReplicationQueue table and
 * hands them to OutboundReplicationExecutor tasks in batches. initialize must run first: it makes
 * sure a per-destination marker row exists, which every later query locks, and it resolves the
 * source object store and the destination repository. Each scheduled unitOfWork pass reads its
 * limits from the configuration object. If an executor slot is free and nextQueryTimeMillis has
 * passed, it leases rows in one local transaction and starts executors on slices of the result.
 * While executors run it renews their leases at half the lease duration. Executors call
 * executorFinished and the journals* counters, and notifyNewJournalEntries and setErrorRecovery
 * pull nextQueryTimeMillis forward to wake the task earlier.
 */
package com.fentanix.engine.replication;

import com.fentanix.api.core.Factory;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.replication.Repository;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.constants.Constants;
import com.fentanix.apiimpl.smm.PCH;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.dbpersist.DBContext;
import com.fentanix.engine.dbpersist.DBResult;
import com.fentanix.engine.dbpersist.DBStatement;
import com.fentanix.engine.dbpersist.DBStatementBase;
import com.fentanix.engine.dbpersist.DBStatementInsert;
import com.fentanix.engine.dbpersist.DBStatementList;
import com.fentanix.engine.dbpersist.DBStatementSelect;
import com.fentanix.engine.gcd.GCDAttributeId;
import com.fentanix.engine.gcd.GCDHelper;
import com.fentanix.engine.gcd.GCDObject;
import com.fentanix.engine.gcd.GCDObjectType;
import com.fentanix.engine.replication.provider.ReplicationGroupContext;
import com.fentanix.engine.replication.provider.ReplicationWorkItem;
import com.fentanix.engine.tasks.ScheduledBackgroundTask;
import com.fentanix.engine.tasks.TaskManager;
import com.fentanix.engine.util.Logger;
import com.fentanix.pch.Event;
import com.fentanix.pch.Meter;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

/**
 * This is the background task that dispatches Replication tasks to the
 * executors.
 */
public class OutboundReplicationSubtask extends ScheduledBackgroundTask
{
    //maximum number of bind parameters placed in a single IN list
    public static final int      MAX_PARAMS_PER_IN = 10;
    //this is the lockExpirationDate for the marker record in the ReplicationQueue table
    public static final Date     FAR_FUTURE_DATE    = new Date(1030L * 365
                                                            * 24 * 60 * 60
                                                            * 1000);

    private static Logger        logger            = Logger.getLogger(
                                                       OutboundReplicationSubtask.class,
                                                       SubSystem.Replication);

    private Id                   destinationId;
    /**
     * Random per instance and written into every row this subtask leases, so renewLeases and the
     * blocked-row check only recognize this subtask's own leases.
     */
    private Id                   leaseHolderId     = Id.createId();
    private String               name;
    /**
     * While true, unitOfWork leases one row at a time, only when no executor is active, and backs
     * off exponentially between queries.
     */
    private boolean              errorRecovery     = false;
    /**
     * Guarded by the synchronized executorStarted, executorFinished and checkActiveExecutors;
     * unitOfWork compares it with the configured maximum worker count.
     */
    private int                  activeExecutors   = 0;

    /**
     * Sleep length for the current pass; queryForWork sets it and unitOfWork may shorten it, so
     * both methods write the same field within one pass.
     */
    private long                 nextWaitMillis    = 0;
    /**
     * Earliest wall-clock time for the next queue query; zero at construction, so the first pass
     * may query at once.
     */
    private long                 nextQueryTimeMillis = 0;

    /**
     * These stay null unless PCH was running during initialize, which is why each update checks
     * for null first.
     */
    private Meter                activeExecutorsMeter             = null;

    private Event                journalsProcessedCounter         = null;
    private Event                journalsSucceededCounter         = null;
    private Event                journalsFailedCounter            = null;
    private Event                journalsPoisonCounter            = null;
    /**
     * Both set in initialize and passed to every executor created in unitOfWork.
     */
    private ObjectStore          srcObjStore;
    private Repository           destRepo;

    public OutboundReplicationSubtask(Id destinationId)
    {
        // Ties the task's enabled state to the outbound dispatcher flag of the replication
        // configuration object.
        setGCDParameterForEnabledCheck(GCDObjectType.REPLICATION_CONFIGURATION,
                GCDAttributeId.OUTBOUND_DISPATCHER_ENABLED);
        this.destinationId = destinationId;
        this.name = "OutboundReplicationSubtask for " + destinationId.toString();
        logger.info("OutboundReplicationSubtask starting : " + this.name);
    }

    public String getName()
    {
        return this.name;
    }

    public void setErrorRecovery(boolean newRecovery)
    {
        // On leaving recovery mode, the next query becomes due immediately and the task is woken
        // rather than waiting out a backoff that can reach minutes.
        if (!newRecovery && errorRecovery)
        {
            // need to do another query shortly
            nextQueryTimeMillis = System.currentTimeMillis();
            TaskManager.runTaskNow(this);
        }
        errorRecovery = newRecovery;
    }

    public void notifyNewJournalEntries()
    {
        if (logger.isDetailTraceEnabled())
        {
            logger.traceDetail("notifyNewJournalEntries for " + this.name);
        }

        // In recovery mode the backoff schedule is kept and new entries don't speed it up.
        if (!errorRecovery)
        {
            // wait up to a second before starting query unless next query is
            // sooner
            long currentTime = System.currentTimeMillis();
            currentTime += 1000;
            // The next query is only ever moved earlier, to at most one second from now; the 1005
            // ms delay lets the task wake just after that time, so unitOfWork's strict "after
            // nextQueryTimeMillis" test passes.
            if (nextQueryTimeMillis > currentTime)
            {
                nextQueryTimeMillis = currentTime;
                TaskManager.runTaskWithDelay(this, 1005);
            }
        }
    }

    /**
     * Called as each executor ends; doneBlockingRow is true when the executor handled a row that
     * blocked later rows.
     */
    public synchronized void executorFinished(boolean doneBlockingRow)
    {
        activeExecutors--;
        if (activeExecutorsMeter != null)
        {
            activeExecutorsMeter.setValue(activeExecutors);
        }
        // Blocked rows may now be ready, so a query is brought within 100 ms (105 ms wake to clear
        // the strict comparison); otherwise the task runs at once so the freed slot can be
        // refilled.
        if (doneBlockingRow)
        {
            // wait up to 100 ms before starting query unless next query is
            // sooner
            long currentTime = System.currentTimeMillis();
            currentTime += 100;
            if (nextQueryTimeMillis > currentTime)
            {
                nextQueryTimeMillis = currentTime;
            }
            TaskManager.runTaskWithDelay(this, 105);
        }
        else
        {
            TaskManager.runTaskNow(this);
        }
    }

    /**
     * Called from unitOfWork only after TaskManager.runTask reports that the executor started.
     */
    private synchronized void executorStarted()
    {
        activeExecutors++;
        if (activeExecutorsMeter != null)
        {
            activeExecutorsMeter.setValue(activeExecutors);
        }
    }

    /**
     * The four journals* methods forward counts to the PCH events and do nothing when no event was
     * looked up.
     */
    public void journalsProcessed(int count)
    {
        if (journalsProcessedCounter != null)
        {
            journalsProcessedCounter.recordEvent(count);
        }
    }

    public void journalsSucceeded(int count)
    {
        if (journalsSucceededCounter != null)
        {
            journalsSucceededCounter.recordEvent(count);
        }
    }

    public void journalsFailed(int count)
    {
        if (journalsFailedCounter != null)
        {
            journalsFailedCounter.recordEvent(count);
        }
    }

    public void journalsPoison(int count)
    {
        if (journalsPoisonCounter != null)
        {
            journalsPoisonCounter.recordEvent(count);
        }
    }

    @Override
    protected String getName(Id taskId, String title)
    {
        return this.getName();
    }

    @Override
    protected Logger getLogger()
    {
        return OutboundReplicationSubtask.logger;
    }

    private int  backoffMultiplier = 0;

    private long nextRenewTimeMillis = 0;

    @Override
    public boolean initialize(Id apiObjectStoreId, GCDObject configObject)
    {
        // set up the marker record for the queue
        insertLockRecord();

        srcObjStore = Factory.ObjectStore.fetchInstance
                                 (CallState.getCallContext().getDomain(), 
                                  apiObjectStoreId, null);

        // now the repository (object store or external)
        GCDObject dest = GCDHelper.getObject(destinationId);

        // Any destination whose GCD object is not an object store is fetched as an external
        // repository.
        boolean isExternalDest = dest.getObjectType() != GCDObjectType.OBJECT_STORE;
        if (isExternalDest)
        {
            destRepo = Factory.ExternalRepository.fetchInstance
                                     (CallState.getCallContext().getDomain(),
                                      destinationId, null);
        }
        else
        {
            destRepo = Factory.ObjectStore.fetchInstance
                                     (CallState.getCallContext().getDomain(),
                                      destinationId, null);
        }

        if (PCH.isRunning)
        {
            // Meters and events are keyed by the source store's symbolic name and the
            // destination's display name.
            String objStoreName = srcObjStore.get_SymbolicName();
            String destName = dest.getStringValue(GCDAttributeId.DISPLAY_NAME, 0);

            activeExecutorsMeter = PCH.lookupMeterByObjectStore(
                    objStoreName, destName,
                    "Active Outbound Workers");

            journalsProcessedCounter = PCH.lookupEventByObjectStore(
                    objStoreName, destName, 
                    "Journal Entries Processed");

            journalsSucceededCounter = PCH.lookupEventByObjectStore(
                    objStoreName, destName, 
                    "Journal Entries Succeeded");

            journalsFailedCounter = PCH.lookupEventByObjectStore(
                    objStoreName, destName, 
                    "Journal Entries Failed");

            journalsPoisonCounter = PCH.lookupEventByObjectStore(
                    objStoreName, destName, 
                    "Journal Entries Poison");
        }

        return true;
    }

    @Override
    public long unitOfWork(Id taskId, GCDObject configObject)
    {
        // Defaults when unset: idle wait 30 s, busy wait 0 s, lease 300 s, batch 100, max workers
        // 4.
        int idleWaitSecs = configObject.getIntegerValue(
                GCDAttributeId.OUTBOUND_IDLE_WAIT, 0, 30);

        int busyWaitSecs = configObject.getIntegerValue(
                GCDAttributeId.OUTBOUND_BUSY_WAIT, 0, 0);

        int leaseSecs = configObject.getIntegerValue(
                GCDAttributeId.LEASE_DURATION, 0, 300);

        int batchSize = configObject.getIntegerValue(
                GCDAttributeId.OUTBOUND_BATCH_SIZE, 0, 100);

        int maxExecutors = configObject.getIntegerValue(
                GCDAttributeId.MAX_OUTBOUND_WORKERS, 0, 4);

        // Zero means "not yet decided"; the end of this method replaces a zero with a renewal or
        // query-based wait.
        this.nextWaitMillis = 0;
        // With 4 workers allowed and 1 running, 3 slots are free and the normal batch query asks
        // for up to 300 rows.
        int availableExecutors = maxExecutors - checkActiveExecutors();
        if (availableExecutors > 0
                && System.currentTimeMillis() > this.nextQueryTimeMillis)
        {
            // In recovery mode nothing new is leased until every running executor has finished.
            if (this.errorRecovery && checkActiveExecutors() != 0)
            {
                logger.traceDetail("Skipping next scheduled query due to recovery mode");
            }
            else
            {
                int effectiveBatchSize;
                // Recovery leases a single row at a time to isolate a failing entry.
                if (errorRecovery)
                {
                    effectiveBatchSize = 1;
                }
                else
                {
                    effectiveBatchSize = batchSize * availableExecutors;
                    // A normal query resets the backoff so the next recovery starts at one
                    // doubling.
                    backoffMultiplier = 1;
                }
                ArrayList workItems = this.queryForWork(leaseSecs, effectiveBatchSize, busyWaitSecs, idleWaitSecs);
                if (errorRecovery)
                {
                    // Backoff doubles the idle wait: with idle 30 s and multiplier 1 the wait is
                    // 60000 ms, and the cap of 6 limits it to 30 << 6 = 1920 s. This replaces
                    // whatever wait queryForWork chose.
                    this.nextWaitMillis = (idleWaitSecs << backoffMultiplier) * 1000;
                    backoffMultiplier++;
                    if (backoffMultiplier > 6)
                    {
                        backoffMultiplier = 6;
                    }
                }
                // Uses the wait from queryForWork, or the backoff above, as the next allowed query
                // time; a failed query leaves 5000 ms.
                this.nextQueryTimeMillis = System.currentTimeMillis() + this.nextWaitMillis;

                if (workItems != null && workItems.size() > 0)
                {
                    // Starts the renewal clock at half the lease (150 s for a 300 s lease) only
                    // when no executor was already running, so an existing schedule is kept.
                    if (checkActiveExecutors() == 0)
                    {
                        nextRenewTimeMillis = System.currentTimeMillis() + 500 * leaseSecs;
                    }
                    int workToDispatch = workItems.size();
                    int workDispatched = 0;
                    while (workDispatched < workToDispatch)
                    {
                        ArrayList batch;
                        // Item lists no larger than one batch go to a single executor unchanged;
                        // bigger lists are sliced, so 250 items with a batch of 100 become slices
                        // of 100, 100 and 50.
                        if (workToDispatch <= batchSize)
                        {
                            batch = workItems;
                        }
                        else
                        {
                            int thisBatchSize = workToDispatch - workDispatched;
                            if (thisBatchSize > batchSize)
                            {
                                thisBatchSize = batchSize;
                            }
                            batch = new ArrayList(thisBatchSize);
                            for (int i=0; i<thisBatchSize; i++)
                            {
                                batch.add(workItems.get(i+workDispatched));
                            }
                        }
                        // Counted before the start attempt, so a slice whose executor fails to
                        // start is not retried in this loop; those rows stay leased under this
                        // holder id.
                        workDispatched += batch.size();
                        OutboundReplicationExecutor exec = new OutboundReplicationExecutor(srcObjStore, destinationId, destRepo, batch);
                        // Only a successful start increments activeExecutors, keeping it in step
                        // with the executorFinished calls that decrement it.
                        boolean started = TaskManager.runTask(exec, taskId, exec.getName(), this);
                        if (started)
                        {
                            executorStarted();
                        }
                        else
                        {
                            logger.error("Failed to start outbound replication executor for " + destinationId.toString());
                        }
                    }
                }
            }
        }
        else
        {
            logger.traceDetail("Not querying on this loop");
        }

        // Leases are renewed only while executors hold work under this subtask's holder id.
        if (checkActiveExecutors() > 0)
        {
            long currentTime = System.currentTimeMillis();
            long renewalMillis = 500 * leaseSecs;
            if (currentTime > nextRenewTimeMillis)
            {
                boolean renewed = renewLeases(leaseSecs);
                if (renewed)
                {
                    nextRenewTimeMillis = System.currentTimeMillis() + renewalMillis;
                }
                else
                {
                    // A failed renewal is retried after one second; nextRenewTimeMillis is not
                    // advanced, so the next pass tries again.
                    renewalMillis = 1000;
                }
            }
            else
            {
                // Not due yet: sleep no longer than the time left until renewal.
                renewalMillis = nextRenewTimeMillis - currentTime;
            }
            // Takes the shorter of the query wait and the renewal wait, treating zero as unset.
            if (nextWaitMillis == 0 ||
                nextWaitMillis > renewalMillis)
            {
                nextWaitMillis = renewalMillis;
            }
        }
        else if (nextWaitMillis == 0)
        {
            long currentTime = System.currentTimeMillis();
            if (currentTime < nextQueryTimeMillis)
            {
                // No executors and no query this pass: sleep until the next query is due.
                nextWaitMillis = nextQueryTimeMillis - currentTime;
            }
            else
            {
                // just in case
                logger.traceDetail("Indeterminate wait calculation");
                // Reached when the query time has already passed, so a short poll is used instead
                // of a zero or negative sleep.
                nextWaitMillis = 50;
            }
        }

        if (logger.isDetailTraceEnabled())
        {
            logger.traceDetail(getName() + 
                               " going to sleep for " + 
                               nextWaitMillis + "ms");
        }

        // The extra 5 ms makes the wake land after the computed time, for the same strict
        // comparisons as above.
        return this.nextWaitMillis+5;
    }

    /**
     * Reads candidate rows page by page under the marker-row lock and collects up to batchSize
     * ready, unblocked entries. In the same transaction it leases them (new holder, held_until now
     * plus the lease, status 1, lease_count and epoch_id incremented) and deletes orphaned
     * entries. As a side effect it sets nextWaitMillis. Returns null on any failure, which
     * unitOfWork treats like an empty list.
     */
    private ArrayList queryForWork(int leaseSecs, int batchSize,
            int busyWaitSecs, int idleWaitSecs)
    {
        DBContext dbcon = null;
        DBStatementSelect stmt = null;
        DBResult result = null;
        DBStatementList stmtList = null;
        ArrayList workItems = new ArrayList();
        // by default don't query again for idleWaitSecs
        this.nextWaitMillis = idleWaitSecs*1000;
        // With the default busy wait of 0 this is 10 ms; the extra 10 ms keeps it above zero.
        int busyWaitMillis = 10+busyWaitSecs*1000;

        try
        {
            // All reads, lease updates and deletes below share this local transaction, so leases
            // and deletes commit or fail together.
            dbcon = beginLocalTransaction(getTaskId());

            // The update lock on the marker row is taken before any queue reads, so only one
            // transaction at a time can hold it while scanning and leasing this destination's
            // rows.
            lockReplicationQueueTable(dbcon);
            Long lastSeqNo = null;
            DBStatement updateLeaseStmt = null;

            // prepare for the update expected to get its own DBStatement
            String sqlStr = new StringBuilder()
                                    .append("UPDATE ")
                                    .append(dbcon.getQualifiedDBObjectName(
                                            "ReplicationQueue"))
                                    .append(" SET held_until_date=")
                                    .append(dbcon.getCurrentUTCDateFunction())
                                    .append(" + ")
                                    .append(dbcon.getTimeSpan(leaseSecs))
                                    .append(", status=1").
                            append(", lease_count=lease_count+1").
                            append(", epoch_id=epoch_id+1")
                            .append(", lease_holder_id=?")
                            .append(" WHERE seqnum_identity in (?")
                            .toString();

            // The UPDATE text is left open after "in (?": each statement gets ",?" per further id
            // and a closing ")" when it fills up or the scan ends.
            int cnt = 0;
            int numStmts = 0;
            ArrayList deleteSeqs = new ArrayList();

            // run until we reach batch size
            int topCount = batchSize * 4;
            // The page size is four times the batch, but at least 50: batch 100 gives 400 rows,
            // while recovery (batch 1) gives 50.
            if (topCount < 50)
            {
                topCount = 50;
            }

            // ALL statements in this loop use the same list

            stmtList = new DBStatementList(dbcon);

            // Pages continue after the last sequence number seen until a page comes back short or
            // the batch is full.
            while (true)
            {
                stmt = buildQuery(dbcon, idleWaitSecs, lastSeqNo);
                stmt.setTopN(topCount);

                result = stmt.execute();

                int rowsFound = 0;
                while (result.nextRow())
                {
                    rowsFound++;
                    // Both times come from the database clock, so readyMillis does not depend on
                    // this machine's clock: a row held until 2 s after the database's current time
                    // gives 2000.
                    Date dbCurrentTime = result.getDate(7);
                    Date heldUntil = result.getDate(8);
                    long readyMillis = heldUntil.getTime() - dbCurrentTime.getTime();

                    // query returns the blocking and blocked row if applicable
                    // we only process the first one
                    if (lastSeqNo == null || lastSeqNo.longValue() != result.getLong(0))
                    {
                        // so we can find blocked row if applicable
                        lastSeqNo = result.getLongObj(0);

                        // Column 9 is null when no earlier row for this destination shares the
                        // exclusion id, so nothing blocks this row.
                        if (result.isNull(9))
                        {
                            if (readyMillis <= 0)
                            {
                                // Rows past the batch size are left for later, and the short busy
                                // wait below requests a quick requery for them.
                                if (workItems.size() < batchSize)
                                {
                                    WorkItem item = getItem(result);
                                    if (item != null)
                                    {
                                        workItems.add(item);
                                        // Each lease statement binds the holder id first and then
                                        // at most MAX_PARAMS_PER_IN sequence numbers.
                                        if (numStmts == 0)
                                        {
                                            updateLeaseStmt = stmtList.createStatement();
                                            updateLeaseStmt.addSQL(sqlStr);
                                            updateLeaseStmt.addInBinding(leaseHolderId);
                                            numStmts = 1;
                                            cnt = 1;
                                        }
                                        else if (cnt >= OutboundReplicationSubtask.MAX_PARAMS_PER_IN)
                                        {
                                            // The current IN list is full: it is closed and a new
                                            // UPDATE statement is started in the same statement
                                            // list.
                                            cnt = 1;
                                            numStmts++;
                                            updateLeaseStmt.addSQL(")");
                                            updateLeaseStmt = stmtList.createStatement();
                                            updateLeaseStmt.addSQL(sqlStr);
                                            updateLeaseStmt.addInBinding(leaseHolderId);
                                        }
                                        else
                                        {
                                            updateLeaseStmt.addSQL(",?");
                                            cnt++;
                                        }
                                        updateLeaseStmt.addInBinding(item.sequenceNo);
                                    }
                                    else
                                    {
                                        // getItem found no group context, so the entry is queued
                                        // for deletion in this transaction instead of being
                                        // leased.
                                        deleteSeqs.add(result.getLongObj(0));
                                        logger.traceDetail("Found orphaned journal entry");
                                    }
                                }
                                else
                                {
                                    // Ready work remains beyond this batch, so the next query
                                    // should come after only the busy wait.
                                    this.nextWaitMillis = busyWaitMillis;
                                }
                            }
                            else
                            {
                                // not ready yet: come back when it is, unless
                                // that is within the busy wait
                                if (readyMillis < this.nextWaitMillis
                                        && readyMillis > busyWaitMillis)
                                {
                                    // Wakes when this row's hold expires, unless that is later
                                    // than the current wait or within the busy wait anyway.
                                    this.nextWaitMillis = readyMillis;
                                }
                            }
                        }
                        else
                        {
                            // found row blocked by another
                            // set this.nextWaitMillis to busywait or to when ready, whichever is greater
                            // except if leased by same holder id - can process now
                            long blockingSeq = result.getLong(9);
                            // Column 9 holds the lowest earlier sequence number, because of the
                            // join's ordering. If that blocking row is in this batch it is flagged
                            // for its executor, and the blocked row is skipped.
                            boolean found = false;
                            for (int iItem = 0; iItem < workItems.size(); iItem++)
                             {
                                WorkItem item = (WorkItem)workItems.get(iItem);
                                if (item.sequenceNo.longValue() == blockingSeq)
                                {
                                    logger.traceDetail("OutboundReplicationSubtask: marking blocking row");
                                    item.isBlocking = true;
                                    found = true;
                                    break;
                                }
                            }
                            if (found)
                            {
                                // just ignore the row
                                continue;
                            }

                            logger.traceDetail("OutboundReplicationSubtask: found row blocked by another");

                            // A blocking row that is unleased or held by this subtask does not
                            // change the wait; only a lease held by another holder schedules a
                            // requery.
                            if (result.isNull(10) ||
                                 result.getId(10).equals(leaseHolderId))
                            {
                                // if the blocking row is not leased, or leased by
                                // me, but not in my batch (so may have been
                                // already processed) then continue
                            }
                            else
                            {
                                // The other holder's lease has expired, so a quick requery may
                                // find the blocking row leasable.
                                if (readyMillis <= 0)
                                {
                                    this.nextWaitMillis = busyWaitMillis;
                                }
                                else
                                {
                                    if (readyMillis < this.nextWaitMillis
                                            && readyMillis > busyWaitMillis)
                                    {
                                        this.nextWaitMillis = readyMillis;
                                    }
                                }
                            }
                        }
                    }
                }
                // Closed per page, and the fields nulled, so the error path does not close them
                // again.
                result.close();
                result = null;
                stmt.close();
                stmt = null;

                // this must be the last statement
                if (rowsFound != topCount || workItems.size() >= batchSize)
                {
                    // A page shorter than topCount means the table has no more matching rows.
                    break;
                }
            }

            // Closes the IN list of the last open lease statement.
            if (numStmts > 0)
            {
                updateLeaseStmt.addSQL(")");
            }

            // Afterwards numStmts counts every update and delete statement in the list, one result
            // per statement.
            numStmts += prepareDeletes(stmtList, deleteSeqs);
            if (numStmts > 0)
            {
                // gets ALL the results now so they are guaranteed to come from
                // the server
                for (int i=0; i<numStmts; i++)
                {
                    // Reads one result per statement before the commit, so every update and delete
                    // has run on the server when the transaction commits.
                    stmtList.getNextResult();
                }
            }

            stmtList.close();
            stmtList = null;

            commitLocalTransaction();

            if (logger.isDetailTraceEnabled())
            {
                logger.traceDetail(getName() + 
                                   " leased " + workItems.size() + 
                                   " rows. Next wait time " + 
                                   this.nextWaitMillis); 
            }
        }
        catch (Throwable t)
        {
            // short delay on error
            this.nextWaitMillis = 5000;
            logger.traceDetail(" Lease exception " + t.toString());
            // analyzeTransactionError handles the failed transaction; the 5000 ms wait set above
            // makes the next query come 5 s later.
            analyzeTransactionError(t, 0,
                    "Replication queue leasing failed");

            if (stmtList != null)
            {
                try
                {
                    stmtList.close();
                }
                catch (Throwable t1)
                {
                    logger.error("StatementList close during cleanup ", t1);
                }
            }
            if (result != null)
            {
                try
                {
                    result.close();
                }
                catch (Throwable t1)
                {
                    logger.error("DBResult close during cleanup ", t1);
                }
            }

            if (stmt != null)
            {
                try
                {
                    stmt.close();
                }
                catch (Throwable t1)
                {
                    logger.error("Statement close during cleanup ", t1);
                }
            }
            // Discards any partly built list, since the leases it represented were not committed.
            workItems = null;
        }
        return workItems;
    }

    /**
     * Selects this destination's rows held until before now plus idleWaitSecs, with the result
     * columns addressed by index in queryForWork and getItem. The idle window lets queryForWork
     * see rows that will soon be ready and shorten its wait to their readyMillis. A non-null
     * continuationSeqNo restarts after that sequence number.
     */
    private DBStatementSelect buildQuery(DBContext dbcon, int idleWaitSecs,
            Long continuationSeqNo)
    {
        DBStatementSelect stmt;
        stmt = new DBStatementSelect(dbcon);
        stmt.addToSelectList("r1.seqnum_identity");
        stmt.addToSelectList("r1.replication_group_id");
        stmt.addToSelectList("r1.operation");
        stmt.addToSelectList("r1.serialized_data");
        stmt.addToSelectList("r1.retry_count");
        stmt.addToSelectList("r1.lease_count");
        stmt.addToSelectList("r1.source_object_id");

        // might be better to get this from CallState created at start of task
        // loop
        stmt.addToSelectList(dbcon.getCurrentUTCDateFunction());
        stmt.addToSelectList("r1.held_until_date");
        stmt.addToSelectList("r2.seqnum_identity");
        stmt.addToSelectList("r2.lease_holder_id");
        stmt.addToSelectList("r1.source_object_id_class");
        String qualifiedReplicationQueue = stmt
                .getQualifiedDBObjectName("ReplicationQueue");
        // Self-join: each row r1 is paired with every earlier row r2 for the same destination and
        // exclusion id, or with nulls when there is none.
        stmt.setFromClause(new StringBuilder().append(qualifiedReplicationQueue)
                .append(" r1 LEFT JOIN ").append(qualifiedReplicationQueue)
                .append(" r2 ON (r2.destination_id=r1.destination_id").
                append(" AND r2.exclusion_id=r1.exclusion_id").
        // prior row
                append(" AND r2.seqnum_identity < r1.seqnum_identity)")
                .toString());
        stmt.appendWhere("r1.destination_id=? AND r1.held_until_date < ("
                + dbcon.getCurrentUTCDateFunction() + " + "
                + dbcon.getTimeSpan(idleWaitSecs) + ")");
        stmt.addWhereInBinding(destinationId);
        if (continuationSeqNo != null)
        {
            stmt.appendWhere(" AND r1.seqnum_identity > ?");
            stmt.addWhereInBinding(continuationSeqNo);
        }
        // Ordering by r2 second puts each r1's lowest earlier sequence number in its first join
        // row, the only row queryForWork processes.
        stmt.appendOrderBy("r1.seqnum_identity, r2.seqnum_identity");
        return stmt;
    }

    /**
     * Builds a WorkItem from the current result row, or returns null when the entry's group
     * context is missing.
     */
    private WorkItem getItem(DBResult result)
    {
        Id groupId = result.getId(1);
        int op = result.getInt(2);
        ReplicationGroupContext ctx = null;
        // operations 3 and 4 need no group context
        if (op != 3 &&
            op != 4)
        {
            // Looked up per destination; a null here makes queryForWork delete the journal entry.
            ctx = ReplicationGroupCache.getReplicationGroupContext(groupId,
                    destinationId);
            if (ctx == null)
            {
                // group not in cache. Group may be deleted.
                // the caller treats the journal entry as orphaned.
                return null;
            }
        }

        WorkItem item = new WorkItem();
        item.sequenceNo = result.getLongObj(0);
        item.groupCtx = ctx;
        item.operation = op;
        item.journalDataBytes = result.getBytes(3);
        item.retryCount = result.getInt(4);
        // True when the row has been leased more times than its retry count: lease_count 3 with
        // retry_count 2 gives true.
        item.leaseRetry = result.getInt(5) > item.retryCount;
        item.srcObjectId = result.getId(6);
        item.srcClassId = result.getId(11);
        item.isBlocking = false;

        return item;
    }

    /**
     * Selects the marker row with an update lock, held until the caller's transaction ends.
     */
    private void lockReplicationQueueTable(DBContext dbcon)
    {
        DBStatementSelect lockStmt = new DBStatementSelect(dbcon);
        try
        {
            lockStmt.addToSelectList("object_id");
            lockStmt.setFromClause(lockStmt
                    .getQualifiedDBObjectName("ReplicationQueue"));
            lockStmt.appendWhere("object_id = ?");
            lockStmt.addWhereInBinding(this.destinationId);
            lockStmt.setUseUpdateLock(true);
            DBResult res = lockStmt.execute();
            // A missing marker row raises DB_NO_RESULT, which queryForWork catches like any other
            // failure.
            if (!res.nextRow())
            {
                throw new EngineRuntimeException(ExceptionCode.DB_NO_RESULT); // should
                                                                              // not
                                                                              // happen
            }
        }
        finally
        {
            lockStmt.close();
        }
    }

    /**
     * Ensures the marker row for this destination exists, retrying every 5 s until it succeeds or
     * shouldStop() reports true.
     */
    private void insertLockRecord()
    {
        boolean hadError = false;
        int cnt = 0;
        for (; ; )
        {
            if (!shouldStop())
            {
                DBContext dbcon = null;
                DBStatementBase stmt = null;
                DBResult res = null;
                try
                {
                    dbcon = beginLocalTransaction(getTaskId());

                    stmt = new DBStatement(dbcon);
                    ((DBStatement)stmt).addSQL(
                            "SELECT object_id FROM " + 
                            stmt.getQualifiedDBObjectName(
                                  "ReplicationQueue") + 
                            " where object_id = ?");
                    ((DBStatement)stmt).addInBinding(destinationId);
                    res = stmt.execute();
                    // The insert runs only when the select finds no marker row.
                    boolean rowExists = res.nextRow();
                    stmt.close();
                    stmt = null;

                    if (!rowExists)
                    {
                        logger.traceDetail("Inserting lock record for " + 
                                      destinationId.toString()); 

                        // now insert the lock record
                        stmt = new DBStatementInsert(dbcon);
                        ((DBStatementInsert)stmt)
                                     .setTableName(
                                      "ReplicationQueue");
                        ((DBStatementInsert)stmt)
                                     .addInsertValue(
                                      "object_id", 
                                      destinationId);
                        ((DBStatementInsert)stmt)
                                     .addInsertValue(
                                      "object_class_id", 
                                      Constants.Class_ReplicationJournalEntry);
                        ((DBStatementInsert)stmt)
                                     .addInsertValue(
                                      "epoch_id", 
                                      new Integer(1));
                        ((DBStatementInsert)stmt)
                                     .addInsertValue(
                                      "home_id", 
                                      Id.createId());
                        ((DBStatementInsert)stmt)
                                         .addInsertValue(
                                      "create_date", 
                                      new Date());
                        ((DBStatementInsert)stmt)
                                         .addInsertValue(
                                 "destination_id", 
                                 destinationId);
                        ((DBStatementInsert)stmt)
                                         .addInsertValue(
                                 "replication_group_id", Id.ZERO_ID);

                        // database types that take the sequence number from a sequence object
                        switch (dbcon.getDBType().getValue())
                        {
                        // Database types 2 and 3 supply seqnum_identity from the ReplSequence
                        // sequence, each with its own syntax; other types add no value for that
                        // column here.
                        case 2:
                            ((DBStatementInsert)stmt)
                                         .addInsertOrUpdateExpr(
                                 "seqnum_identity", 
                              stmt.getQualifiedDBObjectName("ReplSequence") + ".NEXTVAL");
                            break;
                        case 3:
                            ((DBStatementInsert)stmt)
                                         .addInsertOrUpdateExpr(
                                 "seqnum_identity", 
                            "NEXTVAL FOR " + stmt.getQualifiedDBObjectName("ReplSequence"));
                            break;
                        default:
                            break;
                        }
                        ((DBStatementInsert)stmt)
                                         .addInsertValue(
                                 "held_until_date", FAR_FUTURE_DATE);

                        stmt.executeCount();
                        stmt.close();
                        stmt = null;
                    }
                    // Reached both after an insert and when the row already existed.
                    commitLocalTransaction();
                    dbcon = null;
                    if (hadError)
                    {
                        logger.error("Prior error during insert replication lock record has been corrected");
                    }
                    return;
                }
                catch (Throwable e)
                {
                    hadError = true;

                    if (stmt != null)
                    {
                        try
                        {
                            stmt.close();
                        }
                        catch (Throwable t1)
                        {
                            logger.error("Statement close during cleanup ", t1);
                        }

                    }
                    // Ends the failed local transaction so the next attempt can begin a new one;
                    // rollback errors are ignored.
                    if (dbcon != null)
                    {
                        // ends the task's local transaction, so the next attempt can begin one
                        try
                        {
                            rollbackLocalTransaction();
                        }
                        catch (Throwable t)
                        {
                        }
                    }
                    if (e instanceof EngineRuntimeException)
                    {
                        ExceptionCode ec = ((EngineRuntimeException)e).getExceptionCode();
                        // A duplicate key means the marker row already exists, so the goal is met
                        // and the loop ends.
                        if (ec == ExceptionCode.DB_NOT_UNIQUE)
                        {
                            // OK, expected
                            return;
                        }
                    }
                    // With a 5 s sleep, logging every sixth failure reports about every 30 s.
                    cnt++;
                    if (cnt % 6 == 0)
                    {
                        // come back later
                        logger.error("Can't insert replication lock record into ReplicationQueue (retrying)", e);
                    }
                    sleepMsecs(5000);
                }
            }
            else
            {
                return;
            }
        }
    }

    /**
     * Synchronized so reads of the count see updates from executorFinished.
     */
    private synchronized int checkActiveExecutors()
    {
        if (logger.isDetailTraceEnabled())
        {
            logger.traceDetail(getName() + 
                               " has " + activeExecutors + " active executors"); 
        }

        return activeExecutors;
    }

    /**
     * Pushes held_until_date to now plus leaseSecs for every row leased under this holder id.
     * Returns true when the update runs, even if it touched no rows, and false after any error.
     */
    private boolean renewLeases(int leaseSecs)
    {
        if (logger.isDetailTraceEnabled())
        {
            logger.traceDetail(getName()+" is renewing leases");
        }
        DBContext dbcon = null;
        DBStatement stmt = null;
        try
        {
            // Uses the task's DB context from the call context rather than beginning a local
            // transaction as queryForWork does.
            dbcon = CallState.getCallContext().getDBContext(getTaskId());

            stmt = new DBStatement(dbcon);
            stmt.addSQL("UPDATE "
                    + stmt.getQualifiedDBObjectName(
                            "ReplicationQueue")
                    + " SET held_until_date="
                    + dbcon.getCurrentUTCDateFunction()
                    + " + "
                    + dbcon.getTimeSpan(leaseSecs)
                    + " WHERE lease_holder_id = ?");

            stmt.addInBinding(leaseHolderId);

            int renewed = stmt.executeCount();
            if (logger.isDetailTraceEnabled())
            {
                logger.traceDetail(getName() + " renewed " + renewed + " leases");
            }
            stmt.close();
            return true;
        }
        catch (Throwable t)
        {
            logger.error("Lease renewal failed ", t);
            if (stmt != null)
            {
                try
                {
                    stmt.close();
                }
                catch (Throwable t1)
                {
                    logger.error("Statement close during cleanup ", t1);
                }
            }
        }
        return false;
    }

    /**
     * Adds DELETE statements for deleteSeqs to stmtList, at most MAX_PARAMS_PER_IN ids each, and
     * returns how many it created so the caller can read one result per statement. An empty list
     * creates none and returns 0.
     */
    public static int prepareDeletes(DBStatementList stmtList, ArrayList deleteSeqs)
    {
        String sqlDeleteStr = "DELETE FROM " + 
                   stmtList.getDBContext().getQualifiedDBObjectName(
                        "ReplicationQueue") + 
                   " WHERE seqnum_identity in (?";

        int numStmts = 0;
        if (deleteSeqs.size() > 0)
        {
            DBStatement deleteStmt = null;
            int cnt = 0;
            Iterator itDel = deleteSeqs.iterator();
            while (itDel.hasNext())
            {
                Long seqDel = (Long)itDel.next();
                if (deleteStmt == null)
                {
                    // create delete
                    deleteStmt = stmtList.createStatement();

                    deleteStmt.addSQL(sqlDeleteStr);
                    cnt = 1;

                    numStmts++;
                }
                else
                {
                    // Same chunking as the lease updates: 12 ids become one statement with 10
                    // bindings and one with 2.
                    if (cnt >= OutboundReplicationSubtask.MAX_PARAMS_PER_IN)
                    {
                        deleteStmt.addSQL(")");
                        deleteStmt = stmtList.createStatement();
                        deleteStmt.addSQL(sqlDeleteStr);
                        cnt = 1;
                        numStmts++;
                    }
                    else
                    {
                        deleteStmt.addSQL(",?");
                        cnt++;
                    }
                }
                deleteStmt.addInBinding(seqDel);
            }
            // Closes the last statement's IN list; this is only reached when at least one
            // statement was created.
            deleteStmt.addSQL(")");
        }
        return numStmts;
    }


    /**
     * Carries one leased queue row to an executor; queryForWork fills it through getItem.
     */
    public static class WorkItem extends ReplicationWorkItem
    {
        public Long sequenceNo;
        public byte[] journalDataBytes;
        public Id srcObjectId;
        public Id srcClassId;
        /**
         * Set when a later row in the same scan is blocked by this one.
         */
        public boolean isBlocking;
    }
}
