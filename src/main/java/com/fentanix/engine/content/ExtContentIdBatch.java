package com.fentanix.engine.content;

import com.fentanix.api.constants.DatabaseType;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.content.replication.ConnectivityTask;
import com.fentanix.engine.util.Logger;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A batch of pre-allocated content ids served one at a time until used up, expired or closed;
 * ConnectivityTask is notified at most once when the batch closes.
 */
public class ExtContentIdBatch {

    private static final Logger logger = Logger.getLogger(ExtContentIdBatch.class, SubSystem.ContentStorage);

    private static final String clsnm = "NextIdBatch.";
    private Id[] items = null;
    private long sequence = -1;    // sequence number of this batch allocation
    /**
     * Starts at -1 so the first incrementAndGet yields index 0.
     */
    private AtomicInteger currentIndex = new AtomicInteger(-1);    // incremented each time we serve up from 'items' 
    private Id batchId = null;
    private Id areaId = null;
    private Id objectStoreId = null;
    private int databaseType = -1;
    private int deletionMethod = -1;
    private long batchTTL = -1;
    private long uploadTTL = -1;
    private long batchExpirationTime = -1;
    private AtomicBoolean closedBatch = new AtomicBoolean(false);

    /**
     * Constructor
     * 
     * @param objectStoreId Object store ID
     * @param areaId Storage area ID
     * @param count Number of items to allocate in this batch
     */
    public ExtContentIdBatch(Id objectStoreId, Id areaId, int count, int batchTTL, int databaseType, int deletionMethod, int uploadTTL) {
        this.batchId = Id.createId();
        this.objectStoreId = objectStoreId;
        this.areaId = areaId;
        this.databaseType = databaseType;
        this.deletionMethod = deletionMethod;
        this.batchTTL = batchTTL;
        this.uploadTTL = uploadTTL;
        // batchTTL is in seconds and widened to long before scaling, e.g. 300 gives now + 300000
        // ms.
        this.batchExpirationTime = (System.currentTimeMillis() + (this.batchTTL * 1000));
        allocateItems(count);
        if (logger.isDetailTraceEnabled()) {
            logger.traceDetail(clsnm + "construction, allocate batch: " + this.batchId + ", areaId=" + areaId + ", batchTTL=" + batchTTL + ", uploadTTL=" + this.uploadTTL);
        }
    }

    public void setSequence(long sequence) {
        this.sequence = sequence;
    }

    public Id getBatchId() {
        return this.batchId;
    }

    public Id getStorageAreaId() {
        return this.areaId;
    }

    public Id getObjectStoreId() {
        return this.objectStoreId;
    }

    public long getBatchTTL() {
        return this.batchTTL;
    }

    public long getContentUploadTimeout() {
        return this.uploadTTL;
    }

    public int getDatabaseType() {
        return this.databaseType;
    }

    public int getDeletionMethod() {
        return this.deletionMethod;
    }

    /**
     * Get next item from the batch
     * 
     * @return the next batch item, or null if there are no more. If non-null,
     *         the return value is Object[]{Id myContentId, Id myBatchId,
     *         Long seqNo}.
     */
    public Object[] getNext() {
        // once the batch is closed don't allocate
        if (closedBatch.get()) {
            return null;
        }

        // see if we have expired
        if (System.currentTimeMillis() < this.batchExpirationTime) {
            // get our next free item
            int index = currentIndex.incrementAndGet();
            // Concurrent callers can push the index past the end; they get null and the batch is
            // closed.
            if (index < this.items.length) {
                return getItem(this.items[index], this.sequence);
            }
        }
        
        // Close the batch after it is used up or expires
        closeBatchAndNotify();
        return null;    // ran out of items in the batch
    }

    public boolean checkExpired() {
        if (closedBatch.get()) {
            // False here means no new notification, not that the batch is still open.
            return false;    // batch closed already
        }

        // see if we have expired
        if (System.currentTimeMillis() >= this.batchExpirationTime) {
            return closeBatchAndNotify();
        }
        return false;
    }

    public void forceBatchClose() {
        // Closes without notifying ConnectivityTask, and a later getNext or checkExpired will not
        // notify either because the compare-and-set then fails.
        closedBatch.set(true);
    }

    /**
     * Closes the batch and notifies connectivity task. Only one caller
     * to this method will be notified of the transition and qualify
     * to return true.  This is done by having a AtomicBoolean compare
     * and set invoked from the closedBatch field.
     * @return true if notification was sent
     */
    private boolean closeBatchAndNotify() {
        // This method may be invoked by getNext and checkExpired.
        // The connectivity task is notified only once, after
        // setting the batch to closed state.
        boolean status = closedBatch.compareAndSet(false, true);
        if(status) {
            ConnectivityTask.notifyUsedContentIdBatch(this.objectStoreId, this);
            return true;
        }
        return false;
    }

    public Id[] getContentIds() {
        return this.items;
    }

    /** 
     * Extract the unused contentIds of this closed batch.
     * @return Array of contentIds that were previously allocated but unused, or
     * null if there are no such ids.
     */
    public Id[] getUnusedContentIds() {
        // Only a closed batch is read, so currentIndex should no longer move; the second assert
        // checks that.
        ExtUtil._assert(this.closedBatch.get(), "closedBatch.get() == true");
        int cIndex = this.currentIndex.get();
        // currentIndex is -1 if nobody called getNext
        int index = (cIndex == -1 ? 0 : cIndex + 1);
        if (index < this.items.length) {
            int unused = this.items.length - index;
            if (unused > 0) {
                Id[] ids = new Id[unused];
                // Transfer unused ids to a new array
                for (int i = 0; i < unused; i++) {
                    ids[i] = this.items[index+i];
                }
                ExtUtil._assert(this.currentIndex.get() == cIndex, "currentIndex.get() == cIndex");
                return ids;
            }
        }
        return null;
    }

    /**
     * Return whether another item is the same batch
     * 
     * @param b The other batch
     * 
     * @return true if both belong to the same batch
     */
    public boolean sameBatch(ExtContentIdBatch b) {
        return this.batchId.equals(b.batchId);
    }

    /**
     * Pre-allocate a number of items
     * @param count Number of items to pre-allocate
     */
    private void allocateItems(int count) {
        DatabaseType dbType = DatabaseType.getInstanceFromInt(this.databaseType);
        // Whether ids are sequential is fixed once per batch, at allocation.
        boolean nonSequentialIds = ConnectivityTask.useNonSequentialContentIds();

        this.items = new Id[count];
        for (int i = 0; i < count; i++) {
            if (nonSequentialIds) {
                this.items[i] = Id.createId();
            }
            else {
                // Sequential ids are generated for the area's database type.
                this.items[i] = Id.createSequentialId(dbType);
            }
        }

        if (ConnectivityTask.verboseTracingEnabled()) {
            logger.traceDetail(clsnm + "allocateItems, nonSequentialIds=" + nonSequentialIds);
            for (int i = 0; i < this.items.length; i++) {
                logger.traceDetail(i + " = " + this.items[i].toString());
            }
        }
    }

    /**
     * Convenience method to build return variable
     * 
     * @param contentId Content ID that's the item
     * @param sequence The sequence number from batch allocation
     * @return Objects array
     */
    private Object[] getItem(Id contentId, long sequence) {
        Object[] o = new Object[3];
        o[0] = contentId;
        o[1] = this.batchId;
        o[2] = sequence;
        return o;
    }
}
