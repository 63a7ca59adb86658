package com.fentanix.engine.replication;

import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.gcd.GCDAttributeId;
import com.fentanix.engine.gcd.GCDObject;
import com.fentanix.engine.gcd.GCDObjectType;
import com.fentanix.engine.tasks.ScheduledObjectStoreTask;
import com.fentanix.engine.tasks.TaskManager;
import com.fentanix.engine.util.Logger;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Maintains an outbound worker subtask for each outbound replication destination.
 * <p/>
 * We test the GCDAttributeId.OUTBOUND_DISPATCHER_ENABLED enablement value.
 */
public class OutboundReplicationDispatcher extends ScheduledObjectStoreTask
{
    private static Logger logger = Logger.getLogger(OutboundReplicationDispatcher.class, SubSystem.Replication);

    /**
     * Subtask list maintenance map of destination object store id to subtask.
     */
    private volatile HashMap subtaskMap;

    public OutboundReplicationDispatcher()
    {
        super();
        subtaskMap = new HashMap();

        // Set up the enable check that goes against the replication configuration
        setGCDParameterForEnabledCheck(GCDObjectType.REPLICATION_CONFIGURATION, GCDAttributeId.OUTBOUND_DISPATCHER_ENABLED);

        logger.info("OutboundReplicationDispatcher starting : "+(getTaskId() == null ? "" : getTaskId()));
    }

    /**
     * Utility method for subclass to provide an appropriate instance name
     * for the task.  This name will be used for JM registration and logging.
     * @param objectStoreId ID for the object store (optional)
     * @param objectStoreName name of the object store (optional)
     * @return the instance name.
     */
    protected String getName(Id objectStoreId, String objectStoreName)
    {
        return "OutboundReplicationDispatcher: " + objectStoreName + " - " + objectStoreId;
    }
    /**
     * For subclass to provide the implementation's Logger.
     * @return the Logger to use for the task.
     */
    protected Logger getLogger()
    {
        return logger;
    }

    /**
     * The core method of this scheduled task. This method is typically called
     * repeatedly with a waiting period between each call to accomplish the
     * background processing.
     * @param objectStoreId ID for the object store (optional)
     * @param replConfig the current replication configuration singleton.
     * @return the number of milliseconds to wait before calling unitOfWork again.
     */
    public long unitOfWork(Id objectStoreId, GCDObject replConfig)
    {
        startAndStopSubtasks();

        // How long to wait before rescanning the destinations
        int sleepSecs = replConfig.getIntegerValue(GCDAttributeId.OUTBOUND_IDLE_WAIT, 0, 30);
        // Seconds to milliseconds, e.g. 30 becomes 30000.
        return (sleepSecs * 1000);
    }

    private int iterationsBeforeStop = 0;
    private HashMap pendingStopSubtasks = null;

    /**
     * Go through the subtask list and stop/start as necessary.
     */
    private void startAndStopSubtasks()
    {
        // Subtasks whose destination vanished wait here and are released when the countdown
        // reaches zero. This runs before the rescan, so a destination returning on the final pass
        // gets a new subtask.
        if (pendingStopSubtasks != null)
        {
            // The counter only counts down while something is pending.
            if (--iterationsBeforeStop == 0)
            {
                Iterator iterRemove = pendingStopSubtasks.values().iterator();
                while (iterRemove.hasNext())
                {
                    OutboundReplicationSubtask remove = (OutboundReplicationSubtask)iterRemove.next();
                    remove.release();
                }
                pendingStopSubtasks = null;

                logger.traceDetail("OutboundReplicationDispatcher for " + getTaskId().toString() + " completed all pending stops");
            }
        }

        // Work on a copy so the published map is never changed while notifiers iterate it.
        HashMap subtaskMap = new HashMap(this.subtaskMap);
        HashMap newSubtaskMap = new HashMap();

        Collection dests = ReplicationGroupCache.getOutboundForObjectStore(getTaskId());
        if (dests != null)
        {
            Iterator iterDest = dests.iterator();
            while (iterDest.hasNext())
            {
                // check subtask for that destination object store id
                Id dest = (Id)iterDest.next();
                // Removing from the old map here leaves in it only the destinations that
                // disappeared.
                OutboundReplicationSubtask subtask = (OutboundReplicationSubtask)subtaskMap.remove(dest);

                // If not in active list, moved from pending list?
                if ((subtask == null) && (pendingStopSubtasks != null))
                {
                    // A destination that returns before the countdown ends gets its pending
                    // subtask back without a restart.
                    subtask = (OutboundReplicationSubtask)pendingStopSubtasks.remove(dest);
                }

                if (subtask == null)
                {
                    // Start a new subtask
                    subtask = new OutboundReplicationSubtask(dest);

                    // A failed start is not recorded, so the next pass tries again for that
                    // destination.
                    if (TaskManager.runTask(subtask, getTaskId(), subtask.getName(), this))
                    {
                        newSubtaskMap.put(dest, subtask);
                    }
                    else
                    {
                        logger.error("Failed to start outbound replication subtask for " + dest.toString());
                    }
                }
                else
                {
                    newSubtaskMap.put(dest, subtask);
                }
            }
        }

        // Entries still in subtaskMap are destinations not listed this pass. They join the pending
        // set instead of being released, and the countdown restarts at 30 for the whole set, so
        // earlier pending entries also wait 30 more passes; at a 30 second wait that is about 15
        // minutes.
        if (subtaskMap.size() > 0)
        {
            if (pendingStopSubtasks == null)
                pendingStopSubtasks = subtaskMap;
            else
                pendingStopSubtasks.putAll(subtaskMap);
            // After 30 iterations, unless a matching destination returns, these subtasks will be released.
            iterationsBeforeStop = 30;
            logger.traceDetail("OutboundReplicationDispatcher for " + getTaskId().toString() + " has " + pendingStopSubtasks.size() + " subtasks pending stop");
        }

        this.subtaskMap = newSubtaskMap;
    }

    /**
     *  Looks up the dispatcher for the object store via the TaskManager
     *  and notifies each of its active subtasks.
     * @param sourceObjectStoreId Id of the objectstore on which new journal entries exist.
     */
    public static void notifyNewJournalEntries(Id sourceObjectStoreId)
    {
        logger.traceDetail("notifyNewJournalEntries for " + sourceObjectStoreId.toString());

        // No dispatcher registered for the store means there is nothing to notify.
        OutboundReplicationDispatcher dispatcher = (OutboundReplicationDispatcher)TaskManager.getObjectStoreTask(sourceObjectStoreId, OutboundReplicationDispatcher.class);

        if (dispatcher != null)
        {
            // Only active subtasks are notified; those pending stop are not.
            Iterator itSubtasks = dispatcher.subtaskMap.values().iterator();
            while (itSubtasks.hasNext())
            {
                OutboundReplicationSubtask subtask = (OutboundReplicationSubtask)itSubtasks.next();
                subtask.notifyNewJournalEntries();
            }
        }
    }
}
