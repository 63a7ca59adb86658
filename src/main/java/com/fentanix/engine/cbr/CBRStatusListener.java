package com.fentanix.engine.cbr;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.smm.PCH;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.util.Logger;
import com.fentanix.pch.Event;
import com.verity.coll.VInvalidDocumentKeyException;
import com.verity.coll.collevent.VCollectionIndexingStatus;
import com.verity.coll.collevent.VCollectionStatusListener;

import java.util.List;

/**
 * VDK calls this once per indexing batch. It updates the note and result of the matching
 * IndexRequest objects in place and reports failures to the executor.
 */
public class CBRStatusListener implements VCollectionStatusListener
{
    private static Logger logger =
        Logger.getLogger(CBRStatusListener.class, SubSystem.CBR);
    
    // List of index requests for this collection pair
    private List indexRequestList = null;
    
    // Pointer to the executor that constructed this object.
    private CBRExecutorForVerity executor = null;

    /**
     * Construct from index requests and the main CBRExecutor, which
     * has important methods used to process failure conditions.
     * @param idxList index request for this pair of collections.
     * @param exec the executor for this thread.
     */
    public CBRStatusListener(List idxList, CBRExecutorForVerity exec)
    {
        indexRequestList = idxList;
        executor = exec;
    }
    
    /**
     * Called by VDK consisting of indexing status of a batch of IndexRequests.
     * Used to reconcile against the expectations of our index request list.
     */
    public void processCollectionStatus(VCollectionIndexingStatus status)
    {
        int i, j;
        VInvalidDocumentKeyException[] inv;
        String[] docs;
        int numUpdates;
     
        inv = status.getExceptions();
        docs = status.getInsertedDocs();
        // One array variable is reused. numUpdates is the sum of inserted, updated and deleted
        // keys.
        numUpdates = docs.length;
        if (logger.isDetailTraceEnabled())
            logger.traceDetail("Total CBR Keys Inserted: "+ docs.length);
        docs = status.getUpdatedDocs();
        numUpdates += docs.length;
        if (logger.isDetailTraceEnabled())
            logger.traceDetail("Total CBR Keys Updated: "+ docs.length);
        docs = status.getDeletedDocs();
        numUpdates += docs.length;
        if (logger.isDetailTraceEnabled())
            logger.traceDetail("Total CBR Keys Deleted: "+ docs.length);

        if (logger.isDetailTraceEnabled())
            logger.traceDetail("Total Errors: "+ inv.length);

        // Some cases may result in no docs updated but no error either,
        // check and throw an error in that scenario.
        if (numUpdates == 0 && inv.length == 0)
        {
            // No action taken, was that expected based on the request list?
            int expUpdates = 0;
            // Result 3 marks a request handed to the collection. If any exist while VDK reports
            // neither changes nor errors, the exception ends processing and no diagnostic messages
            // are logged.
            for (j = 0; j < indexRequestList.size(); j++)
            {
                IndexRequest ir = (IndexRequest)indexRequestList.get(j);
                // result 3: request was handed to the collection
                if (ir.getResult() == IndexRequest.ResultInProgress)
                    expUpdates++;
            }
            
            if (expUpdates > 0) {
                throw new EngineRuntimeException(
                    ExceptionCode.CBR_NOT_INDEXED);
            }
        }
        
        for (i = 0; i < inv.length; i++)
        {
            try
            {
                String vdkkey = inv[i].getInvalidKey();
                // Parsing a malformed key throws. The catch below logs it and moves on to the next
                // error.
                Id id = CBRExecutorForVerity.getIdFromVDKKEY(vdkkey);
                int seqNum = CBRExecutorForVerity.getSeqNumFromVDKKEY(vdkkey);

                IndexRequest ir = null;
                // Find the index request this is for, just to get the details
                // to include in the log msg (linear search).
                for (j = 0; j < indexRequestList.size(); j++)
                {
                    ir = (IndexRequest)indexRequestList.get(j);
                    // A match needs the same target, the same element sequence number and result
                    // 3. ir is reset after each miss, so no match leaves it null. After a break, j
                    // holds the index, logged as j+1.
                    if (ir.getTargetId().equals(id) &&
                        seqNum == ir.getElementSequenceNumber() &&
                        ir.getResult() == IndexRequest.ResultInProgress)
                    {
                        break;
                    }
                    ir = null;
                }
                if (ir == null)
                {
                    logger.error("CBR index failed: key=" +
                                    inv[i].getInvalidKey() + ", error message=" +
                                    inv[i].getMessage() + ", error code=" +
                                    inv[i].getErrorCode() + " (Unrecognized key)");
                }
                else {
                    // A deletion (operation 2) error with -25 just means the object wasn't in the collection.
                    if (inv[i].getErrorCode() == -25 && ir.getOperation() == IndexRequest.OperationDelete)
                    {
                        // A delete of an object absent from the collection is not recorded as a
                        // failure, and its result is left unchanged.
                        ir.setNote("Object not in verity collection");
                        recordPCHFailedNoRetry();
                        continue; // skip to next error
                    }
                    // A -25 error on a non-delete means the object to be updated isn't
                    // in the collection; flag it (result 4) to be retried.
                    else if (inv[i].getErrorCode() == -25 &&
                             ir.getOperation() != IndexRequest.OperationDelete)
                    {
                        ir.setNote("Error -25 on non-delete: " + inv[i].getMessage());
                        // Result 4 flags the request for retry. recordFailure runs only once
                        // insertLoops reaches the maximum loop count, so earlier attempts are not
                        // counted.
                        ir.setResult(IndexRequest.ResultMustBeRetried);
                        logger.error("CBR index #" + (j + 1) + " failed (will be retried): key=" +
                                        inv[i].getInvalidKey() + ", error message=" +
                                        inv[i].getMessage() + ", error code=" +
                                        inv[i].getErrorCode() + ", operation=" +
                                        ir.getOpName());
                        
                        // Record PCH Event
                        recordPCHFailedRetry();
                        
                        // Only count failures on final retry attempt
                        if (this.executor.insertLoops >= CBRExecutorForVerity.getCbrmaxloopcount())
                        {
                             this.executor.recordFailure(ir.getTargetId(),
                            		 					ir.getTargetIdClass(),
                                                      this.executor.mapVerityIndexingFailure(inv[i].getErrorCode()));
                        }
                        
                    }
                    // A skip because filtered/not indexable has some special
                    // handling for logging purposes
    
                    else if (ir.getOperation() != IndexRequest.OperationDelete &&
                             inv[i].getErrorCode() == -151)
                    {
                        // The note is rebuilt from the extension including the dot: "report.pdf"
                        // yields ".pdf". A name with no dot or no name gets the fallback note.
                        // This case is recorded as a failure at once, without a retry.
                        ir.setNote(null);
                        if (ir.getRetrievalNameExt() != null)
                        {
                            int idx = ir.getRetrievalNameExt().lastIndexOf('.');
                            if (idx >= 0)
                            {
                                ir.setNote("Not indexable, skipped by filter (" +
                                           ir.getRetrievalNameExt().substring(idx) +
                                           " extension)");
                            }
                        }
                        if (ir.getNote() == null)
                        {
                            ir.setNote("Not indexable, skipped by filter (null file extension)");
                        }
                        
                        // Record PCH Event
                        if (PCH.isRunning)
                        {
                            Event pchCBRExecutorSkipped = PCH.lookupEventByServer("CBR Executor for Verity", "Skipped by Verity");
                            pchCBRExecutorSkipped.recordEvent();
                        }
                        this.executor.recordFailure(ir.getTargetId(),
                        					ir.getTargetIdClass(),
                                            this.executor.mapVerityIndexingFailure(inv[i].getErrorCode()));
                        
                    }
                    // A missing file to index is flagged to be retried.
                    else if (ir.getOperation() != IndexRequest.OperationDelete && inv[i].getErrorCode() == -26)
                    {
                        // A missing file follows the same retry and final-attempt counting as -25
                        // on a non-delete.
                        ir.setNote("File to index not found");
                        ir.setResult(IndexRequest.ResultMustBeRetried); 
                        
                        // Record PCH Event
                        recordPCHFailedRetry();
                        
                        // Only count failures on final retry attempt
                        if (this.executor.insertLoops >= CBRExecutorForVerity.getCbrmaxloopcount())
                        {
                             this.executor.recordFailure(ir.getTargetId(),
                            		 					ir.getTargetIdClass(),
                                                       this.executor.mapVerityIndexingFailure(inv[i].getErrorCode()));

                        }
                    }
                    else
                    {
                        // Any other error is logged, keeps an existing note, leaves the result
                        // unchanged and is recorded as a failure straight away.
                        logger.error("CBR index #" + (j + 1) + " failed: key=" +
                                        inv[i].getInvalidKey() + ", error message=" +
                                        inv[i].getMessage() + ", error code=" +
                                        inv[i].getErrorCode() + ", operation=" +
                                        ir.getOpName() + ", note=" + ir.getNote());
                        if (ir.getNote() == null)
                            ir.setNote(inv[i].getMessage());
                        
                        // Record PCH Event
                        recordPCHFailedNoRetry();

                        this.executor.recordFailure(ir.getTargetId(),
                        					ir.getTargetIdClass(),
                                            this.executor.mapVerityIndexingFailure(inv[i].getErrorCode()));

                    }
                } // known request
            }
            catch(Exception e)
            {
                logger.error("Can't determine CBR key with error: " +
                                inv[i].getInvalidKey(), e);
            }
        } // for loop of bad request keys
        
        // Diagnostic messages are traced only. They never change request state.
        String[] msgs = status.getDiagMsgs();
        if (msgs.length > 0)
        {
            for (i = 0; i < msgs.length; i++)
            {
                logger.traceDetail("CBR diagnostic msg: " + msgs[i]);
            }
        }
        return;
    }
    
    private void recordPCHFailedRetry() {
        if (PCH.isRunning)
        {
            // Events are looked up and recorded only while PCH is running.
            Event  pchCBRExecutorRetried = PCH.lookupEventByServer("CBR Executor for Verity", "Varity Failed Must be Retried");
            pchCBRExecutorRetried.recordEvent();
        }
    }
    
    private void recordPCHFailedNoRetry() {
        if (PCH.isRunning)
        {
            Event  pchCBRExecutorRetried = PCH.lookupEventByServer("CBR Executor for Verity", "Varity Failed No Retry");
            pchCBRExecutorRetried.recordEvent();
        }
    }

}
