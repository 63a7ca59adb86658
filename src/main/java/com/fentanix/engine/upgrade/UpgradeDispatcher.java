package com.fentanix.engine.upgrade;

import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.gcd.GCDObject;
import com.fentanix.engine.tasks.ScheduledBackgroundTask;
import com.fentanix.engine.tasks.TaskManager;
import com.fentanix.engine.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

/**
 * Scheduled task that starts UpgraderTasks for the queued upgrade targets (domains or object stores).
 * 
 */
public class UpgradeDispatcher extends ScheduledBackgroundTask
{
    // max upgrader tasks
    protected static final int maxUpgraderTasks =
        ConfigValueLookup.getValueAsInt("com.fentanix.engine.upgrade.MaxUpgraderTasks", 5);
    
    // maximum wait in seconds between dispatcher cycles
    private static final int maxDispatcherWait = 300;
    // default wait in seconds
    private static final int defaultWait = 2;

    // a mapping of upgrader target id to Task Object
    private static final Map runningUpgraderTasks = new HashMap(); 
    // a mapping of upgrader target id to Task queue
    private static final Map upgraderTargetQueues = new HashMap();   
    // an ordering of the upgrader targets as they were read into the queue map
    private static final ArrayList upgraderTargetOrder = new ArrayList();

    private static final Logger logger = Logger.getLogger(UpgradeDispatcher.class, SubSystem.Engine);
    
    // Counts idle cycles; once waitFactor * defaultWait reaches maxDispatcherWait the maximum wait is used
    private int waitFactor = 0;
    // Index into upgraderTargetOrder of the next target queue to check.
    private int targetQueueIndex = 0;

    // Set once dispatching has been stopped because of an exception
    private boolean inExceptionState = false;
    
    /* (non-Javadoc)
     * @see com.fentanix.engine.tasks.ScheduledBackgroundTask#unitOfWork(com.fentanix.api.util.Id, com.fentanix.engine.gcd.GCDObject)
     */
    public long unitOfWork(Id uovId, GCDObject uov)
    {
        // seconds to wait before the next cycle
        int secondsToWait = ((waitFactor * defaultWait) < maxDispatcherWait) ? defaultWait : maxDispatcherWait;
        // secondsToWait is set before the try so a failing cycle still returns a wait. With
        // defaultWait 2 and maxDispatcherWait 300 the wait stays 2 seconds until waitFactor
        // reaches 150 (150 * 2 = 300), then jumps straight to 300 seconds with no steps in
        // between.
        try
        {
            // Each cycle the dispatcher reviews the state of the previously executing UpgraderTasks, if there are any.
            // As each cycle passes with nothing to do, the waitFactor increases until it reaches the maxDispatcherWait
            // value.  Once it has reached this value the dispatcher will use maxDispatcherWait in between cycles.
            int enqueuedItems = 0;
            
            // This lock guards the target queues, the target order and the running task map.
            // enqueueUpgraderTask takes the same lock, so targets can be added from other threads
            // while a cycle runs.
            synchronized (upgraderTargetQueues)
            {
                // walk the running tasks and determine if they have ended -- if they have, remove them from the map
                for (Iterator iter = UpgradeDispatcher.runningUpgraderTasks.values().iterator();
                    (iter.hasNext() && (!shouldStop())); )
                {
                    UpgraderTask ut = (UpgraderTask)iter.next();
                    // Ended tasks are dropped so their slot counts toward maxUpgraderTasks again
                    // and their target can be started anew. If shouldStop() ends the walk early,
                    // the rest are removed next cycle.
                    if (ut.hasEnded())
                    {
                        iter.remove();
                    }
                }

                // Add more tasks to run if possible
                if (UpgradeDispatcher.upgraderTargetQueues.size() > 0)
                {
                    // targetQueueIndex persists between cycles, so wrap it before the first get to
                    // keep it a valid index.
                    if (targetQueueIndex >= upgraderTargetOrder.size())
                    {
                        targetQueueIndex = 0;
                    }
                    
                    // Each cycle visits every target at most once, starting where the last cycle
                    // stopped, and stops once maxUpgraderTasks (default 5) are running. With 8
                    // targets waiting, targets 0-4 start and the next check begins at target 5, so
                    // later targets are not starved.
                    for (int i = 0; (i < upgraderTargetOrder.size()) &&
                                (UpgradeDispatcher.runningUpgraderTasks.size() < maxUpgraderTasks) &&
                                (!shouldStop()); i++)
                    {
                        Id targetId = (Id)upgraderTargetOrder.get(targetQueueIndex);
                        LinkedList targetQueue = (LinkedList)upgraderTargetQueues.get(targetId);
                        
                        // if the targetQueue has objects and is not running, start a task to process it
                        if ((targetQueue.size() > 0) && (!runningUpgraderTasks.containsKey(targetId)))
                        {
                            // At most one task runs per target, since runningUpgraderTasks is
                            // keyed by target id. If the start fails the entry stays queued and is
                            // retried on a later cycle.
                            startUpgraderTask(targetQueue);
                        }
                        // Counted after a possible start, so a started entry no longer counts but
                        // an entry whose start failed does, which keeps the wait short.
                        enqueuedItems += targetQueue.size();
                        
                        targetQueueIndex++;
                        if (targetQueueIndex >= upgraderTargetOrder.size())
                        {
                            targetQueueIndex = 0;
                        }
                    }
                }

                // determine order of magnitude of wait values
                if (enqueuedItems <= 0 && UpgradeDispatcher.runningUpgraderTasks.size() <= 0)
                {
                    // if nothing is being done, increase incrementally
                    if ((waitFactor * defaultWait) < maxDispatcherWait)
                    {
                        // Stops incrementing at 150, so waitFactor never grows past the cap.
                        waitFactor++;
                    }
                }
                else
                { 
                    // There is work waiting or in process, reset waitFactor
                    waitFactor = 1;
                }
            }

            // Recomputed from the updated waitFactor. Any work resets it to 1, which brings the
            // wait back to 2 seconds.
            secondsToWait = ((waitFactor * defaultWait) < maxDispatcherWait) ? defaultWait : maxDispatcherWait;
            if (getLogger().isDetailTraceEnabled())
            {
                getLogger().traceDetail("UpgradeDispatcher - waiting(" + secondsToWait + " secs) between monitors of upgrader tasks...");
            }
        }
        catch (Throwable t)
        {
            logger.error("UpgradeDispatcher caught exception.", t);
            // After any exception the dispatcher releases itself and its running tasks. Queued
            // entries are left in place.
            stopDispatching();
        }

        // Converted to milliseconds: 2 s gives 2000, 300 s gives 300000.
        return secondsToWait * 1000;
    }
    
    //  This method disables the upgrader and any running upgrader tasks to avoid additional activity.
    private void stopDispatching()
    {
        CallState.getCallContext().close();
        getLogger().info("Stopping upgrader dispatching due to previous exception ...");
        inExceptionState = true;
        for (Iterator iter = UpgradeDispatcher.runningUpgraderTasks.values().iterator(); iter.hasNext(); )
        {
            UpgraderTask ut = (UpgraderTask)iter.next();
            if (!ut.hasEnded())
            {
                getLogger().info("Stopping UpgraderTask: " + ut.getName(null, null));
                ut.release();
            }
            // Every entry is removed whether it ended or not, so the map is empty afterwards.
            iter.remove();
        }
        release();
    }
    
    protected Logger getLogger()
    {
        return logger;
    }

    protected String getName(Id id, String name)
    {
        // The arguments are ignored; the name is always the task name.
        return getTaskName();
    }
    
    public boolean inExceptionState()
    {
        return this.inExceptionState;
    }
    
    /**
     * The caller must pass a non-empty queue. getFirst runs outside the try, so an empty queue
     * would throw into unitOfWork, whose catch stops dispatching. Runs under the caller's lock on
     * upgraderTargetQueues.
     */
    private void startUpgraderTask(LinkedList upgraderTaskQueue)
    {
        // Get head of queue, but don't remove it until we are sure of starting the task and doing all necessary updates.
        UpgraderTaskQueueEntry utqe = (UpgraderTaskQueueEntry)upgraderTaskQueue.getFirst();
        try
        {
            // A new task instance is created for every start.
            UpgraderTask ut = UpgraderTask.class.newInstance();

            if (logger.isModerateTraceEnabled())
            {
                logger.traceModerate("Starting UpgraderTask for '" + utqe.name + "' " + utqe.id + " ...");
            }

            // start the task and remove the item if successful
            if (TaskManager.runTask(ut, utqe.id, utqe.name))
            {
                // Only a started task is recorded, and only then is the entry removed. A failure
                // in either branch below leaves the entry queued for a retry.
                runningUpgraderTasks.put(utqe.id, ut);
                upgraderTaskQueue.removeFirst();
            }
            else
            {
                logger.error("Failed to start UpgraderTask, name=" + utqe.name + ", id=" + utqe.id);
            }
        }
        catch (Throwable t)
        {
            logger.error("Exception starting a UpgraderTask, name=" + utqe.name + ", id=" + utqe.id, t);
        }
    }

    /**
     * Takes the id and name of a domain or object store and adds them to the queue
     * kept for that target, unless an entry for it is already queued.
     * 
     * @param id Id of the domain or object store to be upgraded
     * @param name Name of the domain or object store to be upgraded
     */
    public static void enqueueUpgraderTask(Id id, String name)
    {
        // Create a queue entry -- pieces really needed are the name and id.
        UpgraderTaskQueueEntry utqe = new UpgraderTaskQueueEntry(id, name);
        
        synchronized (upgraderTargetQueues)
        {
            LinkedList upgraderTaskQueue = null;
            if (!upgraderTargetQueues.containsKey(id))
            {
                // no queue, create one
                upgraderTaskQueue = new LinkedList();
                upgraderTargetQueues.put(id, upgraderTaskQueue);
                // upgraderTargetOrder only grows in this class, so a target keeps its place in the
                // rotation after its queue empties.
                upgraderTargetOrder.add(id);
            }
            else
            {
                // queue exists
                upgraderTaskQueue = (LinkedList)upgraderTargetQueues.get(id);
            }
            // Entries compare by id only, and each queue is keyed by that id, so a queue holds at
            // most one entry. A repeat enqueue with a different name is ignored and the first name
            // is kept.
            if (!upgraderTaskQueue.contains(utqe))
            {
                // Add the new queue entry to the end of the existing queue.
                upgraderTaskQueue.addLast(utqe);
                if (logger.isDetailTraceEnabled())
                {
                    logger.traceDetail("Enqueued UpgraderTask '" + name + "' " + id);
                }
            }
            else if (logger.isDetailTraceEnabled())
            {
                logger.traceDetail("UpgraderTask '" + name + "' " + id + " already exists.");
            }
        }
    }
    
    /**
     * UpgraderTaskQueueEntry is stored in LinkedLists of upgrader tasks ordered by the target id (domain or object store).
     *
     */
    static class UpgraderTaskQueueEntry
    {
        Id id;
        String name;
        
        UpgraderTaskQueueEntry(Id id, String name)
        {
            this.id = id;
            this.name = name;
        }
        
        public boolean equals(Object object)
        {
            if (this == object)
            {
                return true;
            }
            if (object == null)
            {
                return false;
            }
            if (!(object instanceof UpgraderTaskQueueEntry))
            {
                return false;
            }
            
            UpgraderTaskQueueEntry utqe = (UpgraderTaskQueueEntry)object;
            // Equality uses id only and ignores name, matching hashCode.
            if (utqe.id.equals(this.id))
            {
                return true;
            }
            return false;
        }
        
        public int hashCode()
        {
            int result = 17;
            // A null id hashes to 37 * 17 = 629.
            result = 37 * result + ((id != null) ? id.hashCode() : 0);
            return result;
        }
    }
    
    /**
     * Simple test harness that enqueues each of ten ids twice.
     * 
     */
    public static void main(String[] args)
    {
        // create some ids
        ArrayList ids = new ArrayList();
        for (int i = 0; i < 10; i++)
        {
            Id id = Id.createId();
            String name = "id_" + i;
            ids.add(id);
            enqueueUpgraderTask(id, name);
        }
        
        for (int i = 0; i < 10; i++)
        {
            Id id = (Id)ids.get(i);
            String name = "id_" + i;
            // The second pass finds each id already queued, so every queue still holds one entry.
            enqueueUpgraderTask(id, name);
        }
    }
}
