package com.fentanix.engine.content.cfs_import_agent;

import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.util.Logger;

import java.util.LinkedList;

/** 
 * This is a class representation of a CFS Import Queue.
 */ 


public class CFSImportQueue {

    // statics
    private static Logger logger = Logger.getLogger( CFSImportAgent.class, SubSystem.CFSImportAgent );

    // members
    private LinkedList queue = new LinkedList(); // queue elements are CFSImportBatch objects.
    /**
     * Starts at 1 and is taken under the instance lock, so numbers are unique and increase in the
     * order batches are added.
     */
    private int nextBatchNo = 1; // sys generated in memory, unique per queue instance.

    /**
     * Adds a CFSImportBatch object to this queue.
     */
    public synchronized long add(CFSImportBatch batch) {
    	long batchNo = this.nextBatchNo++;
    	batch.setBatchNo( batchNo );
        queue.add(batch);
        if (logger.isDetailTraceEnabled()) {
        	int count = this.queue.size();
            logger.traceDetail("added batch (" + batchNo + ") to the CFSImportQueue, current queue count=" + count);
            logger.traceDetail("batch contains " + batch.getRequestCount() + " requests");
        }
        return batchNo;
    }

    /**
     * Returns the next CFSImportBatch object from this queue, or null
     * if no objects are available.
     */
    public synchronized CFSImportBatch pull() {
        // Batches come out in the order they were added. When the queue is empty this returns null
        // at once instead of waiting.
        CFSImportBatch batch = null;
        int count = queue.size();
        if (count > 0) 
        {
            batch = (CFSImportBatch)queue.removeFirst();
            if (logger.isDetailTraceEnabled()) 
            {
            	long batchNo = batch.getBatchNo();
                // count is the queue size before this removal.
                logger.traceDetail("removed batch (" + batchNo + ") from CFSImportQueue, queue current count=" + count);
                logger.traceDetail("batch contains " + batch.getRequestCount() + " requests");
           }
        }
        return batch;
    }
    
    /**
     * Returns the number of batches on the Import Queue.
     *
     */
    public synchronized int getBatchCount() {
        return queue.size();
    }
}
