/*
 * Queues sweep failures for a sweep policy or sweep job and later writes them to the object store
 * as sweep result objects; it also queues purge requests for old results, one recorder per object
 * store. addFailure filters by sweep type and settings, then keeps a FailureRecord in memory.
 * persistFailures drains that list in chunks, and insertRecords saves each chunk in one
 * transaction through processObjectOrBatch, falling back to one-at-a-time saves with retries if
 * the chunk fails. For purging, getPurgeInstance supplies the store's recorder, purgeFailures
 * fills its purgeItems queue, getPurgeItem drains it, and a new SweepFailurePurge task is started
 * only when none exists or the current one is ending. The failure list has no locking, while
 * changes to the purge queue lock the queue itself.
 */
package com.fentanix.engine.sweep;

import com.fentanix.api.action.Create;
import com.fentanix.api.action.PendingAction;
import com.fentanix.api.collection.CmSweepRelationshipSet;
import com.fentanix.api.constants.RefreshMode;
import com.fentanix.api.constants.SweepMode;
import com.fentanix.api.constants.SweepResultType;
import com.fentanix.api.core.IndependentObject;
import com.fentanix.api.core.IndependentlyPersistableObject;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.core.UpdatingBatch;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.sweep.CmBackgroundSearch;
import com.fentanix.api.sweep.CmJobSweepResult;
import com.fentanix.api.sweep.CmPolicyControlledSweep;
import com.fentanix.api.sweep.CmPolicySweepResult;
import com.fentanix.api.sweep.CmQueueSweep;
import com.fentanix.api.sweep.CmSweepJob;
import com.fentanix.api.sweep.CmSweepPolicy;
import com.fentanix.api.sweep.CmSweepRelationship;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.constants.Constants;
import com.fentanix.apiimpl.core.CmJobSweepResultImpl;
import com.fentanix.apiimpl.core.CmPolicySweepResultImpl;
import com.fentanix.apiimpl.core.ObjectStoreImpl;
import com.fentanix.apiimpl.smm.PCH;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.sweep.handler.SweepHandlerResult;
import com.fentanix.engine.tasks.TaskManager;
import com.fentanix.engine.util.EngineObjectFactory;
import com.fentanix.engine.util.Logger;
import com.fentanix.pch.Duration;
import com.fentanix.pch.Event;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

import javax.transaction.Status;
import javax.transaction.UserTransaction;

public class SweepFailureRecorder
{
    private static Logger logger = Logger.getLogger(SweepFailureRecorder.class, SubSystem.SweepFramework);

    private ObjectStore objectStore = null;
    private int insertBatchSize = 0;
    /**
     * Number of save attempts per record once a chunk insert fails; with zero or less, no single
     * save is attempted and nothing is thrown for that record.
     */
    private int retryCount = 0;
    /**
     * Pause before each single-record attempt after the first one.
     */
    private long retryWaitMs = 0;
    /**
     * Optional performance counters, both possibly null: the event counts records per chunk, and
     * the duration found from it under the name Duration times each chunk insert.
     */
    protected Event pchRecordsAdded = null;
    protected Duration pchRecordsAddedDuration = null;

    /**
     * Pending FailureRecord entries in arrival order, filled by addFailure and emptied by
     * persistFailures.
     */
    private LinkedList failures = new LinkedList();

    /**
     * Builds a recorder for writing failures; its purge queue stays null, so purgeFailures and
     * getPurgeItem need an instance from the single-argument constructor instead.
     */
    public SweepFailureRecorder(ObjectStore objectStore, int insertBatchSize, int retryCount, long retryWaitMs, Event pchRecordsAdded)
    {
        this.objectStore = objectStore;
        this.insertBatchSize = insertBatchSize;  // this param must be greater than zero due to the loop in persistFailures
        this.retryCount = retryCount;
        this.retryWaitMs = retryWaitMs;
        this.pchRecordsAdded = pchRecordsAdded;

        if(pchRecordsAdded != null)
        {
            pchRecordsAddedDuration = PCH.lookupDurationByEvent(pchRecordsAdded, "Duration");
        }
    }

    /**
     * Decides whether a failure gets a result record and, if so, queues it; nothing reaches the
     * store until persistFailures. Queue sweeps and background searches never produce records, and
     * a normal-mode job produces them only when RecordFailures is set, while a job in any other
     * mode passes this check regardless of RecordFailures.
     */
    public void addFailure(IndependentObject policy, IndependentlyPersistableObject sourceObject, SweepHandlerResult result)
    {
        boolean traceEnabled = logger.isDetailTraceEnabled();

        if(policy instanceof CmQueueSweep)
        {
            return;  // do not generate records for queue sweeps
        }
        else if( policy instanceof CmBackgroundSearch)
        {
            return;  // do not generate records for background search sweeps
        }
        else if(policy instanceof CmSweepJob)
        {
            CmSweepJob job = (CmSweepJob)policy;
            if( job.get_SweepMode().equals(SweepMode.SWEEP_MODE_NORMAL) &&
                !job.get_RecordFailures())
            {
                if(traceEnabled)
                {
                    logger.traceDetail("RecordFailures disabled for this Job sweep: " + job.get_DisplayName());
                }
                return;
            }
        }
        
        // Only a keep count of exactly zero is skipped; negative and positive keep counts go on to
        // record creation.
        if(policy instanceof CmSweepPolicy)
        {
            CmSweepPolicy p = (CmSweepPolicy)policy;
            if(p.get_SweepResultIterationKeepCount().intValue() == 0)
            {
                if(traceEnabled)
                {
                    logger.traceDetail("SweepResultIterationKeepCount is zero for this policy: " + p.get_DisplayName());
                }
                return;  // do not generate failure records when iteration count is zero which means the purge task  will remove them the next time it runs.
            }
        }

        if(traceEnabled)
        {
            logger.traceDetail("SweepFailureRecorder.addFailure, sourceObject=" + sourceObject.getProperties().getIdValue("Id") +
                                ", policy=" + policy.getProperties().getIdValue("Id") + " " + policy.getClassName() + ", result=" + result.toString());
        }

        // The policy's completed-iteration count is captured now, in the FailureRecord
        // constructor, not at persist time.
        FailureRecord failure = new FailureRecord(policy, sourceObject, result); 
        failures.add(failure);
    }

    /**
     * Drains the queue in chunks of at most insertBatchSize, each saved in its own transaction;
     * for example, 7 failures with a size of 3 give chunks of 3, 3 and 1. If a chunk cannot be
     * saved even record by record, the exception escapes, the timer stop and counter for that
     * chunk are skipped, and failures not yet moved into a chunk stay queued.
     */
    public void persistFailures()
    {
        if(logger.isDetailTraceEnabled())
        {
            logger.traceDetail("SweepFailureRecorder.persistFailures, count=" + failures.size() + ", insertBatchSize=" + insertBatchSize);
        }

        LinkedList batch;

        while(failures.size() > 0)
        {
            batch = new LinkedList();
            for( int i = 0; i < insertBatchSize && failures.size() > 0; i++ )
            {
                batch.add( failures.removeFirst() );                
            }
            int insertCount = batch.size();

            if(pchRecordsAddedDuration != null){ pchRecordsAddedDuration.start(); }
            insertRecords(batch);
            if(pchRecordsAddedDuration != null){ pchRecordsAddedDuration.stop(); }
            if(pchRecordsAdded != null){ pchRecordsAdded.recordEvent(insertCount); }
        }
    }

    /**
     * First tries to save the whole chunk as one updating batch; since a failed batch is rolled
     * back, none of its records are kept, and each record is then saved alone. For example, with
     * retryCount 3 a record gets at most three saves, with a pause of retryWaitMs before the
     * second and third.
     */
    private void insertRecords(LinkedList batch)
    {
        UpdatingBatch ub = null;

        ub = UpdatingBatch.createUpdatingBatchInstance(objectStore.get_Domain(), RefreshMode.NO_REFRESH);
        for( int i = 0; i < batch.size(); i++ )
        {
            // Each record builds a new result object with a fresh Id here.
            IndependentlyPersistableObject sfr = ((FailureRecord) batch.get(i)).createInstance(this.objectStore);
            ub.add(sfr, null);
        }

        Exception ex = processObjectOrBatch(ub);
        if(ex != null)
        {
            logger.error("SweepFailureRecorder.insertBatch threw an exception, failure records will be inserted independently", ex);

            for( int i = 0; i < batch.size(); i++ )
            {
                ex = null;

                for(int j = 0; j < retryCount; j++)
                {
                    if(j > 0)  // pause before each retry attempt
                    {
                        // An interrupt restores the thread's interrupt flag and ends the retries
                        // for this record, so the last save error is thrown below; other errors
                        // from sleep are ignored.
                        try{ Thread.sleep(retryWaitMs); } catch(InterruptedException ie){ Thread.currentThread().interrupt(); break; } catch(Throwable t){}
                    }

                    // create the failure record instance and attempt to save
                    IndependentlyPersistableObject sfr = ((FailureRecord) batch.get(i)).createInstance(this.objectStore);
                    // Each attempt runs in its own transaction, so a failed attempt is rolled back
                    // before the next one; a null result means success.
                    ex = processObjectOrBatch(sfr);

                    if(ex == null)
                    {
                        break;  // break out of retry loop
                    }
                    logger.error("SweepFailureRecorder.insertBatch threw an exception in single item insert mode", ex);
                }

                if(ex != null)  // note: don't bother to continue with more failure records since it appears we have hit a wall and can't save any
                {
                    // The thrown error carries the last save failure as its cause, and the rest of
                    // this chunk is left unsaved.
                    throw new EngineRuntimeException(ExceptionCode.E_FAILED, ex);
                }
            }
        }
    }

    /**
     * Saves either an UpdatingBatch or a single object inside a fresh user transaction from the
     * current call context. It returns null on success or the failure as an exception, so callers
     * decide about retries; any other argument type throws E_UNEXPECTED before a transaction is
     * started.
     */
    protected static Exception processObjectOrBatch(Object item)
    {
        boolean traceEnabled = logger.isDetailTraceEnabled();

        if(traceEnabled)
        {
            logger.traceDetail("insertBatch=" + item.getClass().getName());
        }

        UpdatingBatch ub = null;
        IndependentlyPersistableObject obj = null;
        if(item instanceof UpdatingBatch)
        {
            ub = (UpdatingBatch)item;
        }
        else if(item instanceof IndependentlyPersistableObject)
        {
            obj = (IndependentlyPersistableObject)item;
        }
        else
        {
            throw new EngineRuntimeException(ExceptionCode.E_UNEXPECTED);
        }
        
        UserTransaction transaction = null;
        Exception failedEx = null;
        boolean inTx = false;
        boolean succeeded;
        // The caller's bypass flag is saved here so the finally block can put it back whatever
        // happens.
        boolean bypass = CallState.getCallContext().getExecutionValues().getBypassAllowInstancesCheck();
        
        try
        {
            transaction = CallState.getCallContext().getUserTransaction();
            transaction.begin();
            // From here on the finally block rolls back unless a successful commit clears this
            // flag.
            inTx = true;
            succeeded = false;

            try
            {
                // bypass the allowed object types checking
                CallState.getCallContext().getExecutionValues().setBypassAllowInstancesCheck(true);

                if(ub != null)
                {
                    ub.updateBatch();
                    succeeded = true;

                    if(traceEnabled)
                    {
                        logger.traceDetail("insertBatch successful call to updateBatch");
                    }
                }
                else
                {
                    obj.save(RefreshMode.NO_REFRESH);
                    succeeded = true;

                    if(traceEnabled)
                    {
                        logger.traceDetail("insertBatch successful call to object.save");
                    }
                }
            }
            catch(EngineRuntimeException e)
            {
                // Only engine errors are caught here; other runtime errors from the save go to the
                // outer catch, and both paths end in a rollback.
                failedEx = e;
            }

            // After a caught engine error succeeded stays false, so this branch is skipped and
            // inTx stays true.
            if(succeeded)
            {
                transaction.commit();
                // The call context is closed after a commit here and after a rollback in the
                // finally block.
                CallState.getCallContext().close();
                // If commit throws, this line is not reached and the finally block still attempts
                // a rollback.
                inTx = false;

                if(traceEnabled)
                {
                    logger.traceDetail("insertBatch committed the transaction");
                }
            }
        }
        catch(RuntimeException e)
        {
            // Covers runtime errors from begin, commit or the save; if begin itself fails, inTx is
            // still false and no rollback is attempted.
            failedEx = e;
        }
        catch(Throwable e)
        {
            // see if we can do a better job than simply using a null cause exception
            failedEx = new RuntimeException(e.getLocalizedMessage(), e);
        }
        finally
        {
            CallState.getCallContext().getExecutionValues().setBypassAllowInstancesCheck(bypass);  // restore the bypass indicator to its original setting

            if(inTx)  // unless we hit the commit, always perform a rollback
            {
                if(traceEnabled)
                {
                    logger.traceDetail("insertBatch rollback failed");
                }

                try
                {
                    // setRollbackOnly is skipped when the transaction already reports rolled back,
                    // but rollback is called in both cases, and any error from either is only
                    // logged.
                    if(transaction.getStatus() != Status.STATUS_ROLLEDBACK)
                    {
                        transaction.setRollbackOnly();
                    }
                    transaction.rollback();
                    CallState.getCallContext().close();
                }
                catch(Throwable e)
                {
                    logger.warn("SweepFailureRecorder.insertBatch failed to rollback transaction", e);
                    // ignore rollback failure
                }

                // If the rollback path is reached with no recorded error, a generic error is
                // returned, so a failed save never yields null.
                if(failedEx == null)
                {
                    failedEx = new EngineRuntimeException(ExceptionCode.E_UNEXPECTED);
                    logger.error("SweepFailureRecorder.insertBatch, unexpected state, failedEx exception should be non-null");
                }
            }
        }
        return failedEx;
    }

    /**
     * Holds one failure until persistence; createInstance turns it into a CmPolicySweepResult for
     * a sweep policy or a CmJobSweepResult for a sweep job, and throws E_UNEXPECTED for any other
     * controlling object.
     */
    private class FailureRecord
    {
        private IndependentObject policy = null;
        private IndependentlyPersistableObject sourceObject = null;
        private SweepHandlerResult result = null;
        /**
         * Stays zero for anything but a CmSweepPolicy, and only policy results store it.
         */
        private int iterationNumber = 0;

        protected FailureRecord(IndependentObject policy, IndependentlyPersistableObject sourceObject, SweepHandlerResult result)
        {
            this.policy = policy;
            this.sourceObject = sourceObject;
            this.result = result;

            if(policy instanceof CmSweepPolicy)
            {
                CmSweepPolicy sweepPolicy = (CmSweepPolicy)policy;
                this.iterationNumber = sweepPolicy.get_CompletedIterations();
            }
        }

        /**
         * Called once per save attempt; each call makes a new object with a new Id, so a retry
         * never reuses an instance from a rolled-back transaction.
         */
        protected IndependentlyPersistableObject createInstance(ObjectStore os)
        {
            IndependentlyPersistableObject instance = null;

            if(policy instanceof CmSweepPolicy)
            {
                CmPolicySweepResult r = (CmPolicySweepResult)EngineObjectFactory.getInstance("CmPolicySweepResult", Id.createId(), (ObjectStoreImpl)os);

                PendingAction pa = new Create(null, null, null, null, null, null);  // simulate client side pendingAction processing
                r.addPendingAction(pa);

                CmPolicySweepResultImpl ri = (CmPolicySweepResultImpl) r;

                ri.set_ControllingObject(policy);
                ri.set_FailureDescription(result.getMessage());
                ri.set_SourceObject(sourceObject);
                ri.set_IterationNumber(iterationNumber);

                // A preview-mode sweep marks the result PREVIEW; every other mode marks it
                // FAILURE.
                if(((CmSweepPolicy)policy).get_SweepMode().equals(SweepMode.SWEEP_MODE_PREVIEW))
                {
                    ri.set_SweepResultType(SweepResultType.PREVIEW);
                }
                else
                {
                    ri.set_SweepResultType(SweepResultType.FAILURE);
                }

                // The creator is set only when the handler result supplies one; otherwise it is
                // left unset here.
                String creator = result.getCreator();
                if(creator != null)
                {
                    ri.set_Creator(creator);
                }

                instance = r;
            }
            else if(policy instanceof CmSweepJob)
            {
                CmJobSweepResult r = (CmJobSweepResult)EngineObjectFactory.getInstance("CmJobSweepResult", Id.createId(), (ObjectStoreImpl)os);
                
                PendingAction pa = new Create(null, null, null, null, null, null);  // simulate client side pendingAction processing
                r.addPendingAction(pa);
                
                CmJobSweepResultImpl ri = (CmJobSweepResultImpl) r;

                ri.set_ControllingObject(policy);
                ri.set_FailureDescription(result.getMessage());
                ri.set_SourceObject(sourceObject);
                if(((CmSweepJob)policy).get_SweepMode().equals(SweepMode.SWEEP_MODE_PREVIEW))
                {
                    ri.set_SweepResultType(SweepResultType.PREVIEW);
                }
                else
                {
                    ri.set_SweepResultType(SweepResultType.FAILURE);
                }

                String creator = result.getCreator();
                if(creator != null)
                {
                    ri.set_Creator(creator);
                }

                instance = r;
            }
            else
            {
                logger.traceDetail("SweepFailureRecorder.createInstance, unexpected state, policy is not CmSweepPolicy or CmSweepJob");
                throw new EngineRuntimeException(ExceptionCode.E_UNEXPECTED);
            }
            return instance;
        }
    }

    /*
     * following methods support failure record purging
    */
    private static HashMap gblRecorders = new HashMap();
    /**
     * gblLock guards gblRecorders, which maps an object store Id to its single purge recorder;
     * nothing in this class removes entries.
     */
    private static String gblLock = "SweepFailureRecorder$gbllock";

    /**
     * Current purge task; it is checked and replaced only while holding the purgeItems lock.
     */
    private SweepFailurePurge purgeTask = null;
    /**
     * FIFO queue of PurgeItem entries, filled by purgeFailures and drained through getPurgeItem.
     */
    private LinkedList purgeItems = null;

    /**
     * Purge constructor: it creates the purge queue and leaves batch size, retry settings and
     * counters at their defaults.
     */
    public SweepFailureRecorder(ObjectStore objectStore)
    {
        this.objectStore = objectStore;
        purgeItems = new LinkedList();
    }

    /**
     * Returns the one purge recorder for the store's Id, creating it on first request; lookup and
     * insert share one locked block, so two callers cannot create two recorders for the same
     * store.
     */
    public static SweepFailureRecorder getPurgeInstance(ObjectStore objectStore)
    {
        boolean traceEnabled = logger.isDetailTraceEnabled();
        Id objectStoreId = objectStore.get_Id();

        if(traceEnabled)
        {
            logger.traceDetail("SweepFailureRecorder.getPurgeInstance " + objectStoreId);
        }

        SweepFailureRecorder recorder = null;
        
        synchronized(gblLock)
        {
            SweepFailureRecorder r = (SweepFailureRecorder) gblRecorders.get(objectStoreId);
            if(r == null)
            {
                r = new SweepFailureRecorder(objectStore);
                gblRecorders.put(objectStoreId, r);
                if(traceEnabled)
                {
                    logger.traceDetail("added global purge instance to the map");
                }
            }
            recorder = r;
        }
        return recorder;
    }

    public void purgeFailures(CmPolicyControlledSweep sweep, Event pchRecordsPurged)
    {
        // this method breaks down each subscriber that is a CmSweepPolicy into a purge item and requests execution of the purge task

        boolean traceEnabled = logger.isDetailTraceEnabled();
        if(traceEnabled)
        {
            logger.traceDetail("purgeFailures, sweep=" + sweep.get_Id());
        }

        // Only subscribers that are CmSweepPolicy objects yield purge items; other subscriber
        // types are passed over.
        CmSweepRelationshipSet subscribers = sweep.get_SweepSubscribers();
        if(subscribers.isEmpty())
        {
            return;
        }

        // Items are gathered locally first, so the shared queue is locked only for the transfer.
        LinkedList tItems = new LinkedList();

        for(Iterator it = subscribers.iterator(); it.hasNext();)
        {
            CmSweepRelationship r = (CmSweepRelationship)it.next();
            IndependentObject io = r.get_SweepSubscriber();

            if(io instanceof CmSweepPolicy)
            {
                CmSweepPolicy pol = (CmSweepPolicy)io;

                int completedIterations = pol.get_CompletedIterations();
                int keepCount = pol.get_SweepResultIterationKeepCount();
                if( keepCount < 0)
                {
                    if(traceEnabled)
                    {
                        logger.traceDetail("keepCount (" + keepCount + ") indicates never purge");
                    }
                    continue;  // never purge
                }
                // For example, 10 completed iterations with a keep count of 3 give a floor of 7,
                // while a keep count of 12 gives -2 and nothing is queued.
                int floor = completedIterations - keepCount;
                if(traceEnabled)
                {
                    logger.traceDetail("policy=" + pol.get_Id() + ", completedIterations=" + completedIterations + ", keepCount=" + keepCount + ", floor=" + floor);
                }

                if(floor > 0)  // if floor is zero, nothing to remove
                {
                    PurgeItem item = new PurgeItem(pol.get_Id(), Constants.Class_CmSweepPolicy, floor, pchRecordsPurged);
                    tItems.add(item);
                }
            }
        }

        if(tItems.size() == 0)
        {
            return;
        }

        // place all items onto the global queue in a synchronized block
        synchronized(purgeItems)
        {
            for(int i = 0; i < tItems.size(); i++)
            {
                purgeItems.addLast(tItems.get(i));
            }
        }
        if(traceEnabled)
        {
            logger.traceDetail("transfered " + tItems.size() + " purge items to the queue");
        }

        // A second locked section decides on the task: a new SweepFailurePurge is created only
        // when none exists or the current one reports it is ending, so no second task is started
        // while a live one exists.
        boolean startTask = false;
        synchronized(purgeItems)
        {
            if(purgeTask == null || purgeTask.isEnding())
            {
                purgeTask = new SweepFailurePurge(this, objectStore.get_Id());
                startTask = true;
                if(traceEnabled)
                {
                    logger.traceDetail("allocated new SweepFailurePurge task");
                }
            }
        }

        if(startTask)
        {
            // submit task for execution
            boolean start = TaskManager.runTask(purgeTask, objectStore.get_Id(), objectStore.get_SymbolicName());

            // runTask is called outside the lock, and a false result from it is only logged.
            if(start)
            {
                if(traceEnabled)
                    logger.traceDetail("started SweepFailurePurge task, " + purgeItems.size() + " items");
            } else
                logger.warn("SweepFailureRecorder failed to start SweepFailurePurge background task");
        }
    }
    
    /**
     * Hands out queued purge items oldest first, or null when the queue is empty.
     */
    protected PurgeItem getPurgeItem()
    {
        PurgeItem item = null;
        synchronized(purgeItems)
        {
            if(purgeItems.size() > 0)
            {
                item = (PurgeItem) purgeItems.removeFirst();
            }
        }
        return item;
    }

    /**
     * Describes one purge request: the controlling object's Id and class Id, the iteration floor
     * computed by purgeFailures, and the optional counter for purged records; none of it changes
     * after construction.
     */
    protected class PurgeItem
    {
        private Id controllingObjectId = null;
        private Id controllingClassId = null;
        private int iterationFloor = 0;
        private Event pchRecordsPurged = null;

        protected PurgeItem(Id controllingObjectId, Id controllingClassId, int iterationFloor, Event pchRecordsPurged)
        {
            this.controllingObjectId = controllingObjectId;
            this.controllingClassId = controllingClassId;
            this.iterationFloor = iterationFloor;
            this.pchRecordsPurged = pchRecordsPurged;
        }

        protected Id getControllingObjectId()
        {
            return controllingObjectId;
        }

        protected Id getControllingClassId()
        {
            return controllingClassId;
        }

        protected int getIterationFloor()
        {
            return iterationFloor;
        }

        protected Event getPchRecordsPurged()
        {
            return pchRecordsPurged;
        }
    }
}
