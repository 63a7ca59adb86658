/*
 * Keeps a bounded first-in, first-out queue of session ids for expired batches, each with a cost
 * and a stale deadline fixed when it is added. add appends while the queue is below maxItems,
 * after a throttled prune that removes stale entries only when the queue is full. nextItem takes
 * entries from the head, dropping stale ones, and remembers the one it returns so
 * getCurrentItemCost can report that entry's cost. Each successful add, each prune and each
 * hand-out sets a changed flag and records a named event counter. With maxItems of zero or less no
 * list is created, so add returns false and nextItem returns null.
 */
package com.fentanix.engine.content;

import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.smm.PCH;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.util.Logger;
import com.fentanix.pch.Event;

import java.util.Iterator;
import java.util.LinkedList;

public class RollFwdExpiredQueue {

    private static final Logger logger
        = Logger.getLogger(RollFwdExpiredQueue.class, 
                SubSystem.ContentStorage);

    private LinkedList items = null;
    private int maxItems = 0;
    private long maxTimeInQueue = 0;
    private long staleScanDelay = 30000; // perform a stale scan every 30 seconds, if appropriate
    /**
     * The first stale scan cannot run until staleScanDelay has passed after construction.
     */
    private long nextStaleScanTime = System.currentTimeMillis() + staleScanDelay;
    private RollFwdExpiredItem currentItem = null;
    private boolean countersHaveChanged = false;
    private String taskName = null;

    public RollFwdExpiredQueue(String taskName, int maxItems, long maxTimeInQueue) {
        this.taskName = taskName;
        this.maxItems = maxItems;
        // maxTimeInQueue is given in seconds; for example 120 becomes 120000 ms, which each new
        // item adds to its own creation time to get its stale time.
        this.maxTimeInQueue = maxTimeInQueue * 1000; // convert to milliseconds
        
        if (this.maxItems > 0) {
            this.items = new LinkedList();
        }

        logger.traceDetail(this.taskName + " construct RollFwdExpiredQueue, maxItems: " + 
            this.maxItems + ", maxTimeInQueue: " + this.maxTimeInQueue);
    }

    /**
     * Read-and-reset: a second call with no change in between returns false.
     */
    public boolean getCountersHaveChanged() {
        boolean retval = this.countersHaveChanged;
        this.countersHaveChanged = false;
        return retval;
    }

    public int getItemCount() {
        if (this.items != null) {
            return this.items.size();
        }
        return 0;
    }

    /**
     * A batch is queued under its selector id with a cost of 0.
     */
    public boolean add(RollFwdBatch batch) {
        return this.add(batch.getSelectorId(), 0);
    }

    public boolean add(Id sessionId, int cost) {

        if (this.items == null ) {
            return false;
        }
        
        // Pruning runs before the size check so a full queue can free room from stale entries; if
        // the 30-second scan delay has not yet passed, a full queue simply rejects the item.
        this.pruneStaleItems();
        
        // For example, with maxItems 5 and five live entries the item is not added and the method
        // returns false.
        if (this.items.size() < this.maxItems) {

            RollFwdExpiredItem item = new RollFwdExpiredItem(sessionId, cost, this.maxTimeInQueue);
            this.items.add(item);
            this.countersHaveChanged = true;
            this.updatePCHEventCounter("Expired Queue Items Added");
            if (logger.isModerateTraceEnabled()) {
                logger.traceModerate(this.taskName + " added item to expired queue, sessionId: " + 
                    sessionId + ", current queue-size: " + this.items.size());
            }
            return true;
        }

        if (logger.isModerateTraceEnabled()) {
            logger.traceModerate(this.taskName + " expired queue is full, didn't add item for sessionId: " + 
            sessionId);
        }
        
        return false;
    }

    public Id nextItem() {
        
        if (this.items == null ) {
            return null;
        }
        
        // Cleared first so getCurrentItemCost returns 0 when this call finds no usable item.
        this.currentItem = null;
        
        // Drop stale items from the head of the queue until a usable one is found.
        while (!this.items.isEmpty()) {

            RollFwdExpiredItem item = (RollFwdExpiredItem) this.items.removeFirst();
            
            // An entry counts as stale only once the current time is strictly past its stale time;
            // stale entries are discarded and counted as pruned rather than returned.
            if (System.currentTimeMillis() > item.getStaleTime()) {
                this.countersHaveChanged = true;
                this.updatePCHEventCounter("Expired Queue Items Pruned");
                continue;
            }
            
            if (logger.isModerateTraceEnabled()) {
                logger.traceModerate(this.taskName + " returning expired item from queue, sessionId: " + item.getSessionId());
            }
            this.countersHaveChanged = true;
            this.updatePCHEventCounter("Expired Queue Items Processed");
            this.currentItem = item;
            return this.currentItem.getSessionId();
        }

        if (logger.isDetailTraceEnabled()) {
            logger.traceDetail("nextItem didn't find a good RollFwdExpiredItem item");
        }
        
        return null;
    }
    
    public int getCurrentItemCost() {
        if (this.currentItem != null) {
            return this.currentItem.cost;
        }
        return 0;
    }

    private int pruneStaleItems() {
    
        // Scans only when the queue is full and the scan time has been reached; the next scan time
        // moves forward by staleScanDelay even when nothing turns out to be stale.
        if (this.items.size() >= this.maxItems && this.nextStaleScanTime <= System.currentTimeMillis()) {
            
            this.nextStaleScanTime = System.currentTimeMillis() + this.staleScanDelay;

            int pruneCount = 0;
            Iterator it = this.items.iterator();
            while (it.hasNext()) {
                RollFwdExpiredItem item = (RollFwdExpiredItem) it.next();
                
                if (System.currentTimeMillis() > item.getStaleTime()) {
                    it.remove();
                    this.countersHaveChanged = true;
                    this.updatePCHEventCounter("Expired Queue Items Pruned");
                    pruneCount++;
                }
                
            }

            if (logger.isDetailTraceEnabled()) {
                logger.traceDetail("RollFwdExpiredQueue.pruneStaleItems pruned " + pruneCount + " stale items");
            }
            return pruneCount;
        }

        if (logger.isDetailTraceEnabled()) {
            logger.traceDetail("RollFwdExpiredQueue.pruneStaleItems not ready to prune");
        }

        return 0;
    }

    private void updatePCHEventCounter(String counter) {

        // Counters are recorded only while PCH.isRunning is set; otherwise the event is silently
        // skipped.
        if (PCH.isRunning) {
            Event event = PCH.lookupEventByObjectStore(this.taskName, "Roll Forward Dispatcher",
              counter); 
            event.recordEvent();
        }
    }

    /**
     * One queue entry: the session id, its cost, and the absolute time in milliseconds after which
     * it counts as stale.
     */
    private class RollFwdExpiredItem {
    
        private Id sessionId = null;
        private int cost = 0;
        private long staleTime = 0;

        public RollFwdExpiredItem(Id sessionId, int cost, long maxTimeInQueue) {
            this.sessionId = sessionId;
            this.cost = cost;
            this.staleTime = System.currentTimeMillis() + maxTimeInQueue;
        }

        public Id getSessionId() { return this.sessionId; }
        public int getCost() { return this.cost; }
        public long getStaleTime() { return this.staleTime; }
    
    } // end nested class
}
