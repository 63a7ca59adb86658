/*
 * Reads each leased entry's serialized journal data, sends the entries to the destination through
 * a provider session, and writes each entry's outcome to the ReplicationQueue in one local
 * transaction. execute builds three arrays indexed by batch position: the work items, their
 * results (null or a returned object for success, a Throwable for failure) and answered flags.
 * push fills results and answered, and recordResults reads them. An entry whose data cannot be
 * read, or any entry when the destination is not an ExternalRepository, gets a
 * ReplicaPoisonException before anything is sent. The parent subtask is told in a finally block,
 * so it hears of the end even when a step throws.
 */
package com.fentanix.engine.replication;

import com.fentanix.api.constants.RefreshMode;
import com.fentanix.api.core.IndependentlyPersistableObject;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.replication.ExternalIdentity;
import com.fentanix.api.replication.ExternalRepository;
import com.fentanix.api.replication.Repository;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.core.IndependentlyPersistableObjectImpl;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.dbpersist.DBContext;
import com.fentanix.engine.dbpersist.DBStatement;
import com.fentanix.engine.dbpersist.DBStatementList;
import com.fentanix.engine.gcd.GCDAttributeId;
import com.fentanix.engine.gcd.GCDObject;
import com.fentanix.engine.gcd.GCDObjectType;
import com.fentanix.engine.gcd.ServerConfigHelper;
import com.fentanix.engine.replication.provider.ReplicaPoisonException;
import com.fentanix.engine.replication.provider.ReplicationUtil;
import com.fentanix.engine.replication.provider.ReplicationWorkItem;
import com.fentanix.engine.replication.provider.RepositoryErrorException;
import com.fentanix.engine.tasks.WorkerBackgroundTask;
import com.fentanix.engine.util.Logger;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Pushes one batch of leased replication journal entries to their destination, then records the
 * outcome of each entry in the ReplicationQueue: a replicated entry is deleted, a failed one is
 * held back for a later retry, and one that can never succeed is set aside (poisoned) until an
 * administrator resets its retry count. The OutboundReplicationSubtask that leased the batch is
 * told when the executor is done.
 */
public class OutboundReplicationExecutor extends WorkerBackgroundTask
{
    private static Logger logger = Logger.getLogger(OutboundReplicationExecutor.class, SubSystem.Replication);

    /** Highest retry count the ReplicationQueue holds; a failure beyond it poisons the entry */
    private static final int MAX_RETRY_COUNT = 16;

    /** Status of an entry waiting to be retried */
    private static final int STATUS_RETRY = 2;

    /** Status of a poisoned entry */
    private static final int STATUS_POISON = 3;

    private final ObjectStore srcObjStore;
    private final Id srcObjStoreId;
    private final Id destinationId;
    private final Repository destRepo;
    private final List batch;
    private final String name;

    /**
     * @param srcObjStore object store whose queue holds the entries
     * @param destinationId id of the destination repository
     * @param destRepo the destination repository
     * @param batch the leased entries (OutboundReplicationSubtask.WorkItem)
     */
    public OutboundReplicationExecutor(ObjectStore srcObjStore, Id destinationId, Repository destRepo, List batch)
    {
        this.srcObjStore = srcObjStore;
        // The cast requires srcObjStore to be an IndependentlyPersistableObjectImpl; any other
        // implementation fails here with a ClassCastException.
        this.srcObjStoreId = ((IndependentlyPersistableObjectImpl)srcObjStore).getObjectId();
        this.destinationId = destinationId;
        this.destRepo = destRepo;
        this.batch = batch;
        // Built once, so the entry count in the name is the batch size at construction.
        this.name = "OutboundReplicationExecutor for " + destinationId + " (" + batch.size() + " entries)";
    }

    public String getName()
    {
        return name;
    }

    @Override
    protected String getName(Id id, String taskName)
    {
        return getName();
    }

    @Override
    protected Logger getLogger()
    {
        return logger;
    }

    @Override
    protected void execute(Id id, String taskName)
    {
        // getParentTask may return null, which is why each use of parent below is guarded.
        OutboundReplicationSubtask parent = (OutboundReplicationSubtask)getParentTask();
        // Set if any entry in the batch is blocking; it is passed to executorFinished even when
        // processing fails.
        boolean doneBlockingRow = false;
        try
        {
            int count = batch.size();
            OutboundReplicationSubtask.WorkItem[] items = new OutboundReplicationSubtask.WorkItem[count];
            // results[i] and answered[i] describe items[i]; an entry left unanswered is released
            // later rather than counted as a retry.
            Object[] results = new Object[count];
            boolean[] answered = new boolean[count];
            for (int i = 0; i < count; i++)
            {
                items[i] = (OutboundReplicationSubtask.WorkItem)batch.get(i);
                doneBlockingRow |= items[i].isBlocking;
                try
                {
                    // A read failure poisons only this entry; the rest of the batch still goes to
                    // the destination.
                    items[i].journalData = deserialize(items[i].journalDataBytes);
                }
                catch (Throwable t)
                {
                    logger.error(getName() + ": journal entry " + items[i].sequenceNo + " cannot be read", t);
                    results[i] = new ReplicaPoisonException(ExceptionCode.E_UNEXPECTED_EXCEPTION);
                    answered[i] = true;
                }
            }

            boolean repositoryError = false;
            if (destRepo instanceof ExternalRepository)
            {
                repositoryError = push(items, results, answered, parent);
            }
            else
            {
                // Object store destinations are not journaled by ReplicationJournalWriter.
                for (int i = 0; i < count; i++)
                {
                    if (!answered[i])
                    {
                        logger.error(getName() + ": no way to replicate entry " + items[i].sequenceNo
                                + " to object store " + destinationId);
                        results[i] = new ReplicaPoisonException(ExceptionCode.E_NOT_SUPPORTED);
                        answered[i] = true;
                    }
                }
            }

            // Runs even after a repository error, so unanswered entries are released in the queue
            // rather than waiting for their leases to run out.
            recordResults(items, results, answered, repositoryError, parent);
        }
        catch (Throwable t)
        {
            // The leases run out and the subtask offers the entries again.
            logger.error(getName() + " failed", t);
        }
        finally
        {
            if (parent != null)
            {
                // Called from finally, so it runs when push or recordResults throws and when
                // deserialize fails for every entry.
                parent.executorFinished(doneBlockingRow);
            }
        }
    }

    /**
     * Hands the entries to the destination's provider: confirmations one at a time, the other
     * entries in one pushWork call.
     * 
     * @return true when the repository failed as a whole; the entries not answered then are
     *         released without counting a retry
     */
    private boolean push(OutboundReplicationSubtask.WorkItem[] items, Object[] results, boolean[] answered,
            OutboundReplicationSubtask parent)
    {
        // One session serves the whole batch and is closed in the finally block below.
        ProviderSession sess = ProviderSession.getSession((ExternalRepository)destRepo);
        try
        {
            ArrayList pushIndexes = new ArrayList();
            for (int i = 0; i < items.length; i++)
            {
                if (answered[i])
                {
                    continue;
                }
                // Confirmations are sent one call each; every other operation is collected into a
                // single pushWork call.
                if (items[i].operation == ReplicationJournalWriter.OP_GROUP_CONFIRMATION
                        || items[i].operation == ReplicationJournalWriter.OP_CLASS_MAPPING_CONFIRMATION)
                {
                    try
                    {
                        if (items[i].operation == ReplicationJournalWriter.OP_GROUP_CONFIRMATION)
                        {
                            sess.confirmGroupChange(items[i].journalData);
                        }
                        else
                        {
                            sess.confirmClassMappingChange(srcObjStoreId, items[i].journalData);
                        }
                        // A null result counts as success, so recordResults deletes the entry from
                        // the queue.
                        results[i] = null;
                    }
                    catch (RepositoryErrorException rex)
                    {
                        // Rethrown to the outer catch, which stops the loop; entries already
                        // answered keep their results and the rest stay unanswered.
                        throw rex;
                    }
                    catch (Throwable t)
                    {
                        // Any other failure affects only this entry; recordResults later retries
                        // or poisons it.
                        results[i] = t;
                    }
                    answered[i] = true;
                }
                else
                {
                    pushIndexes.add(Integer.valueOf(i));
                }
            }

            if (!pushIndexes.isEmpty())
            {
                ReplicationWorkItem[] workItems = new ReplicationWorkItem[pushIndexes.size()];
                for (int j = 0; j < workItems.length; j++)
                {
                    workItems[j] = items[((Integer)pushIndexes.get(j)).intValue()];
                }
                Object[] pushResults;
                try
                {
                    pushResults = sess.pushWork(srcObjStore, workItems);
                }
                catch (RepositoryErrorException rex)
                {
                    throw rex;
                }
                catch (Throwable t)
                {
                    // The whole call failed; every item of it counts as failed.
                    logger.error(getName() + ": pushWork failed", t);
                    // With three items in the call, all three positions hold the same Throwable
                    // and each is retried or poisoned on its own retry count.
                    pushResults = new Object[workItems.length];
                    for (int j = 0; j < pushResults.length; j++)
                    {
                        pushResults[j] = t;
                    }
                }
                for (int j = 0; j < workItems.length; j++)
                {
                    int i = ((Integer)pushIndexes.get(j)).intValue();
                    // A null pushResults array, or one shorter than the call, leaves null at the
                    // missing positions, and recordResults treats null as success.
                    results[i] = (pushResults != null && j < pushResults.length) ? pushResults[j] : null;
                    answered[i] = true;
                }
            }
            return false;
        }
        catch (RepositoryErrorException rex)
        {
            logger.error(getName() + ": repository error", rex);
            // true tells execute that the unanswered entries should be released without a retry
            // count.
            return true;
        }
        finally
        {
            if (parent != null)
            {
                // Read before close, so the parent gets the session's error-recovery state for
                // this batch.
                parent.setErrorRecovery(sess.inOutboundErrorRecovery());
            }
            sess.close();
        }
    }

    /**
     * Records the outcome of every entry in one local transaction and updates the subtask's
     * counters.
     */
    private void recordResults(OutboundReplicationSubtask.WorkItem[] items, Object[] results, boolean[] answered,
            boolean repositoryError, OutboundReplicationSubtask parent)
    {
        // Objects returned with a new external identity are saved first, in their own call.
        for (int i = 0; i < items.length; i++)
        {
            // Only answered entries are considered; the slot then holds saveErrors[0], so a
            // returned exception is handled below like any other failure of that entry.
            if (answered[i] && results[i] instanceof IndependentlyPersistableObject)
            {
                RuntimeException[] saveErrors = ReplicationUtil.saveReplicationBatch((ExternalRepository)destRepo,
                        new IndependentlyPersistableObject[] { (IndependentlyPersistableObject)results[i] },
                        RefreshMode.NO_REFRESH, true);
                results[i] = saveErrors[0];
            }
        }

        GCDObject replConfig = ServerConfigHelper.getConfigObject(GCDObjectType.REPLICATION_CONFIGURATION);
        // Read on each call, so a changed idle wait applies to the next batch.
        int idleWaitSecs = replConfig.getIntegerValue(GCDAttributeId.OUTBOUND_IDLE_WAIT, 0, 30);

        int succeeded = 0;
        int failed = 0;
        int poisoned = 0;
        DBStatementList stmtList = null;
        try
        {
            // The queue rows live in the source object store, so the transaction is opened there.
            DBContext dbcon = beginLocalTransaction(srcObjStoreId);
            stmtList = new DBStatementList(dbcon);
            ArrayList deleteSeqs = new ArrayList();
            // Counts every statement added, since each one's result must be read before the
            // commit.
            int numStmts = 0;

            for (int i = 0; i < items.length; i++)
            {
                OutboundReplicationSubtask.WorkItem item = items[i];
                Object res = results[i];
                if (!answered[i])
                {
                    // Released: ready again at once, without counting a retry.
                    DBStatement stmt = stmtList.createStatement();
                    stmt.addSQL("UPDATE " + dbcon.getQualifiedDBObjectName("ReplicationQueue")
                            + " SET status=?, lease_holder_id=NULL, held_until_date="
                            + dbcon.getCurrentUTCDateFunction() + " WHERE seqnum_identity=?");
                    stmt.addInBinding(Integer.valueOf(0));
                    stmt.addInBinding(item.sequenceNo);
                    numStmts++;
                    // Released entries count as failed for the parent's counters, although their
                    // retry count is unchanged.
                    failed++;
                }
                else if (res instanceof ReplicaPoisonException
                        || (res instanceof Throwable && item.retryCount >= MAX_RETRY_COUNT))
                {
                    // An entry that fails again at retry count 16 lands here instead of reaching
                    // 17; it gets status 3 and is held until FAR_FUTURE_DATE with its retry count
                    // unchanged.
                    logger.error(getName() + ": journal entry " + item.sequenceNo + " is poisoned", (Throwable)res);
                    DBStatement stmt = stmtList.createStatement();
                    stmt.addSQL("UPDATE " + dbcon.getQualifiedDBObjectName("ReplicationQueue")
                            + " SET status=?, lease_holder_id=NULL, held_until_date=? WHERE seqnum_identity=?");
                    stmt.addInBinding(Integer.valueOf(STATUS_POISON));
                    stmt.addInBinding(OutboundReplicationSubtask.FAR_FUTURE_DATE);
                    stmt.addInBinding(item.sequenceNo);
                    numStmts++;
                    poisoned++;
                }
                else if (res instanceof Throwable)
                {
                    if (logger.isDetailTraceEnabled())
                    {
                        logger.traceDetail(getName() + ": journal entry " + item.sequenceNo + " failed: " + res);
                    }
                    // The wait doubles with each retry: 60, 120 ... up to 64 times the idle wait.
                    int waitSecs = idleWaitSecs << Math.min(item.retryCount + 1, 6);
                    DBStatement stmt = stmtList.createStatement();
                    stmt.addSQL("UPDATE " + dbcon.getQualifiedDBObjectName("ReplicationQueue")
                            + " SET retry_count=?, status=?, lease_holder_id=NULL, held_until_date="
                            + dbcon.getCurrentUTCDateFunction() + " + " + dbcon.getTimeSpan(waitSecs)
                            + " WHERE seqnum_identity=?");
                    // The only place a retry count grows, so released and poisoned entries keep
                    // their old count.
                    stmt.addInBinding(Integer.valueOf(item.retryCount + 1));
                    stmt.addInBinding(Integer.valueOf(STATUS_RETRY));
                    stmt.addInBinding(item.sequenceNo);
                    numStmts++;
                    failed++;
                }
                else
                {
                    // A returned identity adds a statement before the entry's delete, and numStmts
                    // grows to match.
                    if (res instanceof ExternalIdentity)
                    {
                        ReplicationUtil.writeExternalIdentity(stmtList, srcObjStoreId, item.srcObjectId,
                                item.srcClassId, (ExternalIdentity)res);
                        numStmts++;
                    }
                    // Deletes are gathered and added together after the loop, not one per entry.
                    deleteSeqs.add(item.sequenceNo);
                    succeeded++;
                }
            }

            // prepareDeletes reports how many statements it added, so the result loop below reads
            // exactly that many more.
            numStmts += OutboundReplicationSubtask.prepareDeletes(stmtList, deleteSeqs);
            // Each statement's result is read once and in order; numStmts has to equal the
            // statements created for every one to be consumed before the commit.
            for (int i = 0; i < numStmts; i++)
            {
                stmtList.getNextResult();
            }
            stmtList.close();
            stmtList = null;
            // The commit comes only after every result is read, so a failing statement leads to
            // the rollback below and no row changes.
            commitLocalTransaction();
        }
        catch (Throwable t)
        {
            logger.error(getName() + ": recording the replication outcome failed", t);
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
            try
            {
                rollbackLocalTransaction();
            }
            catch (Throwable t1)
            {
                logger.error("Rollback during cleanup ", t1);
            }
            // Returning here skips the counter updates, so the parent's counters cover only
            // committed outcomes and the leased entries stay as they were.
            return;
        }

        if (parent != null)
        {
            // Processed counts every entry in the batch, the released ones included.
            parent.journalsProcessed(items.length);
            parent.journalsSucceeded(succeeded);
            parent.journalsFailed(failed);
            parent.journalsPoison(poisoned);
        }
        // A repository error needs no further step here; the unanswered entries were already
        // released in the transaction above.
        if (repositoryError && logger.isDetailTraceEnabled())
        {
            logger.traceDetail(getName() + ": entries released after a repository error");
        }
    }

    private static Serializable deserialize(byte[] bytes) throws Exception
    {
        if (bytes == null)
        {
            // Missing data yields null journal data rather than a failure, so the entry is still
            // sent.
            return null;
        }
        ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bytes));
        try
        {
            // Data whose object is not Serializable fails the cast here, and execute poisons that
            // entry.
            return (Serializable)ois.readObject();
        }
        finally
        {
            // Closed in finally, so the stream is released when readObject throws.
            ois.close();
        }
    }
}
