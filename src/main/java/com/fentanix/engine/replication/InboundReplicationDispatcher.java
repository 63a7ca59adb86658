package com.fentanix.engine.replication;

import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.gcd.GCDAttributeId;
import com.fentanix.engine.gcd.GCDObject;
import com.fentanix.engine.gcd.GCDObjectType;
import com.fentanix.engine.tasks.ScheduledObjectStoreTask;
import com.fentanix.engine.tasks.TaskManager;
import com.fentanix.engine.util.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Launches the worker subtasks that handle each
 * inbound replication source.  Inbound replication operations are
 * initiated by the target, instead of the source like outbound replication.
 * <p/>
 * We test the GCDAttributeId.INBOUND_DISPATCHER_ENABLED enablement
 * value.
 */
public class InboundReplicationDispatcher extends ScheduledObjectStoreTask
{
    private static Logger logger = Logger.getLogger(InboundReplicationDispatcher.class, SubSystem.Replication);

    /**
     * Map of replication source to list of subtasks to process it.
     */
    private HashMap subtaskLists;

    /**
     * Constructor. Initializes subtaskLists.
     */
    public InboundReplicationDispatcher()
    {
        super();
        subtaskLists = new HashMap();
        setGCDParameterForEnabledCheck(GCDObjectType.REPLICATION_CONFIGURATION, GCDAttributeId.INBOUND_DISPATCHER_ENABLED);
        // The task id may not be assigned yet at construction, hence the empty-string fallback.
        logger.info("InboundReplicationDispatcher starting : "+(getTaskId() == null ? "" : getTaskId()));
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
        return "InboundReplicationDispatcher: " + objectStoreName + " - " + objectStoreId;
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
        int maxWorkers = replConfig.getIntegerValue(GCDAttributeId.MAX_INBOUND_WORKERS, 0, 4);

        // Pare the current subtasks to exactly match the current sources

       startAndStopSubtasks(maxWorkers);

        // How long to wait before rescanning the sources
        int sleepSecs = replConfig.getIntegerValue(GCDAttributeId.INBOUND_IDLE_WAIT, 0, 30);
        // Seconds to milliseconds, e.g. 30 becomes 30000.
        return (sleepSecs * 1000);
    }

    /**
     * Go through the subtask list and stop/start as necessary.
     */
    private void startAndStopSubtasks(int maxWorkers)
    {
        HashMap newSubtaskLists = new HashMap();

        Collection sources = ReplicationGroupCache.getInboundForObjectStore(getTaskId());
        // A null collection is treated like no sources, so every existing subtask is stopped
        // below.
        if (sources != null)
        {
            Iterator iterSource = sources.iterator();
            while (iterSource.hasNext())
            {
                ReplicationSource source = (ReplicationSource)iterSource.next();
                // Lookup relies on ReplicationSource equality across passes; a source that no
                // longer matches gets a fresh set of subtasks.
                ArrayList subtasks = (ArrayList)subtaskLists.get(source);

                if (subtasks == null)
                {
                    logger.traceDetail("No subtasks yet for " + source.toString());
                    subtasks = new ArrayList(maxWorkers);
                }

                if (subtasks.size() < maxWorkers)
                {
                    int currWorkers = subtasks.size();
                    // New workers take indexes from the current count upward; with 1 running and
                    // maxWorkers 4 this starts indexes 1, 2 and 3.
                    for (int worker = currWorkers; worker < maxWorkers; worker++)
                    {
                        // Start a new subtask
                        InboundReplicationSubtask st = new InboundReplicationSubtask(source, worker);
                        // Startup under this task so it will get shutdown when this task is.
                        if (TaskManager.runTask(st, getTaskId(), st.getName(), this))
                        {
                            // Only started subtasks are kept, so a failed start leaves the list
                            // short and the next pass tries again.
                            subtasks.add(st);
                        }
                        else
                        {
                            logger.error("Failed to start "+st.getName());
                            break;
                        }
                    }
                }
                else if (subtasks.size() > maxWorkers)
                {
                    int removeCount = subtasks.size() - maxWorkers;
                    while (removeCount > 0)
                    {
                        // Workers are removed from the end, so the survivors keep indexes 0 to
                        // maxWorkers-1, including worker 0, the only one that pulls during inbound
                        // error recovery.
                        InboundReplicationSubtask subtask = (InboundReplicationSubtask)subtasks.remove(subtasks.size() - 1);
                        subtask.release();
                        removeCount--;
                    }
                }

                // This source still there, remove from old collection
                subtaskLists.remove(source);
                newSubtaskLists.put(source, subtasks);
            }
        }

        // Stop all subtasks for sources that are gone
        Iterator iterRemove = subtaskLists.values().iterator();
        while (iterRemove.hasNext())
        {
            ArrayList removes = (ArrayList)iterRemove.next();
            stopSubtasks(removes);
        }

        subtaskLists = newSubtaskLists;
    }

    private void stopSubtasks(ArrayList subtasks)
    {
        Iterator iterRemove = subtasks.iterator();
        while (iterRemove.hasNext())
        {
            InboundReplicationSubtask subtask = (InboundReplicationSubtask)iterRemove.next();
            subtask.release();
        }
    }
}
