package com.fentanix.engine.content;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.util.Logger;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

/**
 * A batch of content-queue rows leased under one selector id. Items move from items to
 * completedItems or retryItems, and the get* accessors read the item last pulled into currentItem.
 */
public class RollFwdBatch {

	// logger for permanent logging in the roll-fwd subsystem
	private static Logger logger = Logger.getLogger(RollFwdBatch.class, SubSystem.ContentStorage);

    // Used to avoid creating new empty List objects when peekAhead doesn't find any items for that ID.
    private static final PeekAheadItems emptyPeekAheadItems = new PeekAheadItems(new ArrayList());

    private boolean validBatch = true; // false once markInvalid() has been called

    private Id selectorId = null;

    private long batchSeqNo = 0;

    // Lease expiration time (in milli-seconds).
    // A batch counts as expired if currentTime >= leaseExpirationTime - leaseFudgeMilliseconds,
    // when the fudge factor is requested.
    private volatile long leaseExpirationTime = 0;
    private long leaseFudgeMilliseconds = 0;
    
    /**
     * Holds half the lease period and is recomputed by updateLease. isAboutToExpire fires this
     * many ms before leaseExpirationTime.
     */
    private volatile long leaseAboutToExpireMilliseconds = 0;

    /**
     * Once add sets this, nothing clears it for the life of the batch.
     */
    private boolean highPriorityBatch = false;

    private int commandType_CREATE_FILE_STORAGE_AREA = CommandEnum.CREATE_FILE_STORAGE_AREA.intValue();
    private int commandType_UPDATE_TSM_MGMT_CLASS = CommandEnum.UPDATE_TSM_MGMT_CLASS.intValue();

    /**
     * Pending items. completedItems and retryItems stay null until initiateProcessing, so the
     * pull-completed, move and lease-extension methods need that call first.
     */
    private LinkedList items = null;
    private int addedCount = 0;
    private LinkedList completedItems = null;
    private LinkedList retryItems = null;
    /**
     * Set by pullItem or pullCompleted and cleared by the moveCurrent* methods. The get* accessors
     * and peekAhead dereference it without a null check.
     */
    private volatile RollFwdItem currentItem = null;

    /**
     * Counts retry rounds for the whole batch, not attempts per item.
     */
    private int retryCount = 0;

    private int discardedItemsCount = 0;

    private int deadAreaItemsCount = 0; // count of items associated with dead storage areas

    /**
     * Counters map held together with this batch.
     */
    private HashMap countersMap = null;

    /**
     * Per-thread date formatter used to pretty-print times in trace messages.
     */
    public static final ThreadLocal<DateFormat> dateFormatter = new ThreadLocal<DateFormat>() {
        @Override
        protected DateFormat initialValue() {
            // SimpleDateFormat keeps mutable state, so each thread builds its own instance instead
            // of sharing one.
            return new SimpleDateFormat("HH:mm:ss.SSS");
        }
    };

    /**
     * A single permit lets only one caller extend the lease at a time without blocking the others.
     */
    private Semaphore extendLeaseSemaphore = new Semaphore(1);

    /**
     * leaseExpirationSeconds is in seconds. The about-to-expire threshold halves it with integer
     * division first, so 45 s gives (45/2)*1000 = 22000 ms, not 22500.
     */
    public RollFwdBatch(long leaseExpirationSeconds, 
            long leaseFudgeMilliseconds) {

        this.selectorId = Id.createId();

        this.items = new LinkedList();

        // For example, 60 seconds gives an expiration of now + 60000 ms.
        this.leaseExpirationTime = System.currentTimeMillis() + (leaseExpirationSeconds * 1000);

        // the lease counts as about to expire once half of its period has passed
        this.leaseAboutToExpireMilliseconds = (leaseExpirationSeconds / 2) * 1000;
        this.leaseFudgeMilliseconds = leaseFudgeMilliseconds;
    }

    public void setBatchSeqNo(long seqNo) {
        this.batchSeqNo = seqNo;
    }

    public void add(long seqno, 
    		Id objectId,
    		Id objectClassId,
    		int ceseqno, int commandType, Id sourceObjectId,
            Id storageAreaId, double contentSize,
            byte[] serializedData, int processAttempts) {

        RollFwdItem im = new RollFwdItem(seqno, objectId, objectClassId, ceseqno, commandType, sourceObjectId, storageAreaId,
        		contentSize, serializedData, processAttempts);

        this.items.add(im);

        // addedCount only grows. Unlike getCount, it does not drop as items are pulled.
        this.addedCount++;

        if (logger.isDetailTraceEnabled() && serializedData != null) {
        
            // The CRC32 is computed only for this trace line, and only when detail tracing is on
            // and data is present.
            Checksum serializedDataChecksum = new CRC32();
            serializedDataChecksum.update(serializedData, 0, serializedData.length);

            StringBuffer buf = new StringBuffer("Retrieved content queue row:  ");
            buf.append("commandType=");
            buf.append(commandType);
            buf.append(", objectId=[");
            buf.append(objectId);
            buf.append("] seqNo=");
            buf.append(ceseqno);
            buf.append(", sourceObjectId=[");
            buf.append(sourceObjectId);
            buf.append("], cqSeqNumIdentity=");
            buf.append(seqno);
            buf.append(", serializedDataLength=");
            buf.append(serializedData.length);
            buf.append(", serializedDataChecksum=");
            buf.append(serializedDataChecksum.getValue());
            logger.traceDetail(buf.toString());
        }

        // Storage area creation and TSM management class updates make the batch high priority.
        if (commandType == commandType_CREATE_FILE_STORAGE_AREA || commandType == commandType_UPDATE_TSM_MGMT_CLASS) {
            highPriorityBatch = true;
        }
    }

    /**
     * pullItem() makes the next item in the list available through 
     * the 'currentItem' field used in the get* methods. 
     * The item is removed from this batch's list of items.
     * @return true if an item is available; false when list of items is empty.
     */
    public boolean pullItem() {

        if (items.isEmpty()) {
            return false;
        }

        currentItem = (RollFwdItem) items.removeFirst();

        return true;
    }
    
    /**
     * Pulls the next completed item into currentItem, the same way pullItem does. It requires
     * initiateProcessing.
     */
    public boolean pullCompleted() {
        
        if (completedItems.isEmpty()) {
            return false;
        }

        currentItem = (RollFwdItem) completedItems.removeFirst();

        return true;
    }

    /**
     * currentItem must be set. Afterwards the get* accessors fail until the next successful pull.
     */
    public void moveCurrentToCompleted() {
        completedItems.add(currentItem);
        currentItem = null;
    }

    /**
     * Dead-area items also go to completedItems, so getCompletedCount includes them.
     * deadAreaItemsCount tracks them separately.
     */
    public void moveCurrentToDeadArea() {
        completedItems.add(currentItem);
        currentItem = null;
        deadAreaItemsCount++;
    }

    /**
     * Moves the current item plus every pending item with the same objectId to retryItems, so no
     * later item for that document runs before the retried one. Returns how many moved, always at
     * least 1.
     */
    public int moveCurrentToRetry() {
        // Move the current item and any other items for the same document to the retry list.
        Id objectId = currentItem.objectId;
        retryItems.add(currentItem);
        currentItem = null;
        int count = 1;
        Iterator it = items.iterator();
        while (it.hasNext()) {
            RollFwdItem ni = (RollFwdItem) it.next();
            if (ni.objectId.compareTo(objectId) == 0) {
                retryItems.add(ni);
                it.remove();
                count++;
            }
        }
        return count;
    }

    /**
     * Requeues all retry items while fewer than maxRetryCount rounds have run. Otherwise it drops
     * them all and adds them to discardedItemsCount. Returns the number requeued, 0 when
     * discarding. With maxRetryCount 3, the fourth call discards.
     */
    public int moveRetryToItems(int maxRetryCount) {

        if (items.size() > 0) {
            throw new EngineRuntimeException(ExceptionCode.E_INVALID_REQUEST, "moveRetryToItems - RollFwdBatch items not empty");
        }

        Iterator it = retryItems.iterator();

        int moveCount = 0;
        if (retryCount < maxRetryCount) {
            while (it.hasNext()) {
                RollFwdItem ni = (RollFwdItem) it.next();
                items.add(ni);
                it.remove();
                moveCount++;
            }
            retryCount++;
        }
        else {
            while (it.hasNext()) {
                it.next();
                it.remove();
                discardedItemsCount++;
            }
        }
        
        return moveCount;
    }

    public void markInvalid() {
        this.validBatch = false;
    }

    /**
     * Must run before pull, move and shouldExtendLease calls. It also replaces any lists left from
     * an earlier run.
     */
    public void initiateProcessing() {
        this.completedItems = new LinkedList();
        this.retryItems = new LinkedList();
        this.currentItem = null;
    }

    public int getAddedCount() {
        return this.addedCount;
    }

    public int getCount() {
        return this.items.size();
    }

    public int getCompletedCount() {
        return this.completedItems.size();
    }

    /**
    * isExpired returns true if the lease has expired for this batch.
     * @param useFudgeFactor take into account fudge factor for expiration decision.  External logic
     * in client/server environments might have skew between getting the lease vs. testing lease.
     * Generally,
     * specify 'true' when testing using isExpired() after selecting a batch.
     * specify false when extending batch lease, or when any logic wants to decide if 
     * the lease is still held... and there might be clock skew between hosts.
    */
    public boolean isExpired(boolean useFudgeFactor) {
        long tm = System.currentTimeMillis();
        long fudge = 0;
        if (useFudgeFactor) {
            fudge = this.leaseFudgeMilliseconds;
        }
        // With expiration at T+60000 and a fudge of 5000, the fudged check reports expired from
        // T+55000 and the plain check from T+60000.
        if (tm >= (this.leaseExpirationTime - fudge)) {
            return true;
        }
        return false;
    }

    /**
     * isAboutToExpire returns true if the lease is about to expire.
     * The timepoint at which it is about to expire is sometime before the timepoint at which
     * it actually expires, so as to give time for the watchdog session
     * to extend the lease before the actual lease expiration.
     * For example, to account for network transmission delays, cpu scheduling delays, etc. 
     */
    public boolean isAboutToExpire() {

        long tm = System.currentTimeMillis();
        // For a 60 s lease granted at T, the threshold is T+30000.
        long expiryThresholdTime = (this.leaseExpirationTime - this.leaseAboutToExpireMilliseconds);
        
        if (tm >= expiryThresholdTime) {
            if (logger.isDetailTraceEnabled()) {
                logger.traceDetail("ContentQueue lease is about to expire for batch " + this.getBatchSeqNo() 
                    + ".  Current time=" + RollFwdBatch.dateFormatter.get().format(new Date(tm))  
                    + "; expiryThresholdTime= " + RollFwdBatch.dateFormatter.get().format(new Date(expiryThresholdTime)) 
                    + "; actualExpiryTime=" + RollFwdBatch.dateFormatter.get().format(this.leaseExpirationTime));
            }
            return true;
        }
        
        if (logger.isDetailTraceEnabled()) {
            logger.traceDetail("ContentQueue lease is not about to expire for batch " + this.getBatchSeqNo() 
                + ".  Current time=" + RollFwdBatch.dateFormatter.get().format(new Date(tm)) 
                + "; expiryThresholdTime=" 
                + RollFwdBatch.dateFormatter.get().format(new Date(expiryThresholdTime)) 
                + "; actualExpiryTime=" + RollFwdBatch.dateFormatter.get().format(this.leaseExpirationTime) 
                + ".  "
                + (expiryThresholdTime - tm)
                + "(ms) until reach expiry threshold.");
        }
        
        return false;
    }

    public boolean shouldExtendLease() {

        // Extends only while work remains: a current, pending or retry item. retryItems is read,
        // so initiateProcessing must have run.
        if (this.isAboutToExpire() && 
            ( this.currentItem != null || this.items.size() > 0 || this.retryItems.size() > 0 ) ) { 
            
            return true;
        }
        
        return false;
    }
    
    /**
     * Returns false at once if another caller holds the permit. Call releaseExtendLeaseSemaphore
     * only after this returned true.
     */
    public boolean acquireExtendLeaseSemaphore() {
        return this.extendLeaseSemaphore.tryAcquire();
    }

    public void releaseExtendLeaseSemaphore() {
        this.extendLeaseSemaphore.release();
    }

    /**
     * @param leaseExpirationMillis new lease time to assign in milliseconds from now.
     */
    public void updateLease(long leaseExpirationMillis) {
        
        // Unlike the constructor, this takes milliseconds and halves without rounding to seconds:
        // 45000 gives a threshold of 22500 ms.
        this.leaseExpirationTime = System.currentTimeMillis() + leaseExpirationMillis;
        
        this.leaseAboutToExpireMilliseconds = leaseExpirationMillis/2;
        
        if (logger.isDetailTraceEnabled()) {
            logger.traceDetail("ContentQueue lease for batch " + this.getBatchSeqNo() 
                + " updated to " + RollFwdBatch.dateFormatter.get().format(new Date(this.leaseExpirationTime)) 
                + "; lease expiry threshold=" + this.leaseAboutToExpireMilliseconds + "(ms).");
        }
    }

    public Id getSelectorId() {
        return this.selectorId;
    } 

    public boolean isBatchValid() {
        return this.validBatch;
    }

    public long getBatchSeqNo() {
        return this.batchSeqNo;
    }

    public int getDiscardedItemsCount() {
        return this.discardedItemsCount;
    }

    public int getDeadAreaItemsCount() {
        return this.deadAreaItemsCount;
    }

    public HashMap getCountersMap() {
        return this.countersMap;
    }

    public void putCountersMap(HashMap countersMap) {
        this.countersMap = countersMap;
    }

    public boolean getHighPriorityBatchFlag() {
        return this.highPriorityBatch;
    }
    
    /**
     * Rebuilds the pending list ordered by objectId, then seqno. Throws CONTENT_CA_INTERNAL_ERROR
     * if an objectId repeats with a seqno not greater than the one before it, which includes
     * duplicate seqnos.
     */
    public void sortItems(Logger log) {
        if (log.isDetailTraceEnabled()) {
            log.traceDetail("RollFwdBatch.sortItems, items.size()=" + this.items.size());
        }
        
        if (this.items.size() <= 1) {
            return;
        }
        
        Object[] o = new Object[items.size()];
        int idx = 0;
        Iterator it = this.items.iterator();
        while (it.hasNext()) {
            RollFwdItem item = (RollFwdItem) it.next();
            o[idx++] = item;
            
            if(log.isDetailTraceEnabled()) {
                log.traceDetail("added [" + (idx -1) +"] " +item.objectId + item.seqno);
            }
        }
        long startTm = System.currentTimeMillis();
        // Arrays.sort on objects is a stable merge sort driven by RollFwdItem.compareTo.
        Arrays.sort(o);
        if (log.isDetailTraceEnabled()) {
            long elapseTm = System.currentTimeMillis() - startTm;
            log.traceDetail("sorted " + items.size() + " RollFwdItems in " + elapseTm + " ms");
        }
        
        items.clear();
        long lastVal = -1;
        Id lastId = Id.ZERO_ID;
        boolean sanityCheck = true;
        
        for (int i = 0; i < o.length; i++) {
            RollFwdItem item = (RollFwdItem) o[i];
            if (sanityCheck) {
                // lastVal resets to -1 at each new objectId, so the first item of each object
                // always passes.
                if (item.objectId.compareTo(lastId) == 0) {
                    if (item.seqno > lastVal) {
                        lastVal = item.seqno;
                    } else {
                        log.error("RollFwdBatch.sortItems failed to order items: " + item.objectId + item.seqno + " VS " + lastId + lastVal);
                        throw new EngineRuntimeException(ExceptionCode.CONTENT_CA_INTERNAL_ERROR,"RollFwdBatch.sortItems failed to order items: " + item.objectId + item.seqno + " VS " + lastId + lastVal);
                    }
                } else {
                    lastId = item.objectId;
                    lastVal = -1;
                }
            }
            items.add(item);
            if (log.isDetailTraceEnabled()) {
                log.traceDetail("added (" + item.objectId + item.seqno + ") back to items list");
            }
        }
    }
    
    /**
     * peekAhead returns a snapshot copy of any items in the items list pertaining to
     * the same document id as currentItem.  This set of per-document items can be used 
     * to distill the work from the items list to perform the same work or save CPU.
     */
    public RollFwdPeekAheadItems peekAhead() {
        // Needs currentItem set. Matching items are left in the pending list. When none match, the
        // shared empty instance is returned.
        Id curObjId = this.currentItem.objectId;
        ArrayList peekedItems = null;
        Iterator it = this.items.iterator();
        while (it.hasNext()) {
            RollFwdItem rfi = (RollFwdItem) it.next();
            if (rfi.objectId.compareTo(curObjId) == 0) {
                if (peekedItems == null) {
                    peekedItems = new ArrayList();
                }
                peekedItems.add(rfi);
            }
        }
        if (peekedItems != null) {
            return new PeekAheadItems(peekedItems);
        }
        return emptyPeekAheadItems;
    }

    /**
     * These accessors read currentItem and need a prior pullItem or pullCompleted that returned
     * true.
     */
    public long getSeqno() {
        return this.currentItem.seqno;
    }
    
    public Id getObjectId() {
        return this.currentItem.objectId;
    }
    
    public Id getObjectClassId() {
        return this.currentItem.objectClassId;
    } 

    public Id getStorageAreaId() {
        return this.currentItem.storageAreaId;
    } 

    public int getCommandType() {
        return this.currentItem.commandType;
    }

    public int getCeseqno() {
        return this.currentItem.ceseqno;
    }
    
    public Id getSourceObjectId() {
        return this.currentItem.sourceObjectId;
    }

    public double getContentSize() {
        return this.currentItem.contentSize;
    }

    public byte[] getSerializedData() {
        return this.currentItem.serializedData;
    }

    public int getProcessAttempts() {
        return this.currentItem.processAttempts;
    }

    /**
     * Ordering by objectId, then seqno, keeps each document's items contiguous and in sequence
     * after sortItems.
     */
    private class RollFwdItem implements Comparable {

        private long seqno = 0;
        private Id objectId = null;
        private Id objectClassId = null;
        private int ceseqno = 0;
        private int commandType = 0; 
        private Id sourceObjectId = null;
        private Id storageAreaId = null;
        private double contentSize = 0;
        private byte[] serializedData = null;
        private int processAttempts = 0;

        public RollFwdItem(long seqno, Id objectId, Id objectClassId, int ceseqno, int commandType, Id sourceObjectId, 
              Id storageAreaId, double contentSize, byte[] serializedData, int processAttempts) {
            this.seqno = seqno;
            this.objectId = objectId;
            this.objectClassId = objectClassId;
            this.ceseqno = ceseqno;
            this.commandType = commandType;
            this.sourceObjectId = sourceObjectId;
            this.storageAreaId = storageAreaId;
            this.contentSize = contentSize;
            this.serializedData = serializedData;
            this.processAttempts = processAttempts;
        }

        /**
         * Orders items by object id, then by seqno.
         * @param o1 Object to be compared to this.
         * @return comparison results
         * @throws ClassCastException
         */
        public int compareTo(Object o1) {
            RollFwdItem p1 = (RollFwdItem) o1;
            int v = objectId.compareTo(p1.objectId);
            if (v == 0) {
                // Compares the seqno values instead of subtracting them, because a long difference
                // cannot be narrowed to int without overflow.
                if (seqno > p1.seqno) {
                    v = 1;
                }
                else if (seqno < p1.seqno) {
                    v = -1;
                }
            }
            return v;
        }
    }
    
    /**
     * A read-only view over one document's items. Indexes run from 0 to getSize()-1.
     */
    private static class PeekAheadItems implements RollFwdPeekAheadItems {
        
        private List items;
        
        PeekAheadItems(List items) {
            this.items = items;
        }
        
        /**
         * Get the size of this peek ahead items set.
         * @return the number of items
         */
        public int getSize() {
            return items.size();
        }
        
        public Id getObjectId(int item) {
            RollFwdItem rfitem = verifyGetItem(item);
            return rfitem.objectId;
        }
        
        public long getSeqno(int item) {
            RollFwdItem rfitem = verifyGetItem(item);
            return rfitem.seqno;
        }
        
        public Id getObjectClassId(int item) {
            RollFwdItem rfitem = verifyGetItem(item);
            return rfitem.objectClassId;
        }
        
        public Id getStorageAreaId(int item) {
            RollFwdItem rfitem = verifyGetItem(item);
            return rfitem.storageAreaId;
        }
        
        public int getCommandType(int item) {
            RollFwdItem rfitem = verifyGetItem(item);
            return rfitem.commandType;
        }
        
        public int getCeseqno(int item) {
            RollFwdItem rfitem = verifyGetItem(item);
            return rfitem.ceseqno;
        }
        
        public Id getSourceObjectId(int item) {
            RollFwdItem rfitem = verifyGetItem(item);
            return rfitem.sourceObjectId;
        }
        
        public double getContentSize(int item) {
            RollFwdItem rfitem = verifyGetItem(item);
            return rfitem.contentSize;
        }
        
        public byte[] getSerializedData(int item) {
            RollFwdItem rfitem = verifyGetItem(item);
            return rfitem.serializedData;
        }
        
        private RollFwdItem verifyGetItem(int item) {
            // An out-of-range index throws E_INVALID_ARGUMENT carrying that index.
            if ((item < 0) || (item >= items.size())) {
                throw new EngineRuntimeException(ExceptionCode.E_INVALID_ARGUMENT, Integer.valueOf(item));
            }
            return (RollFwdItem) items.get(item);
        }
    }
}
