/*
 * Runs one batch of index requests for an object store as a background task, then records each
 * request's outcome in the database. execute disables access checks, runs preProcessBatch and the
 * subclass's indexRequests, and marks every request failed if either throws. clearOrUpdateRequests
 * then deletes succeeded request rows, reschedules failed or aborted ones with a backoff, and
 * writes the failure codes gathered in failureMap onto the object tables, all in one local
 * transaction that is retried until shouldStop. failureMap is filled by recordFailure and
 * setPreviousFailureCode while indexing runs and is cleared only after a commit. A static map of
 * per-collection counts is shared by every executor and guarded by synchronizing on the map
 * itself.
 */
package com.fentanix.engine.cbr;

import com.fentanix.api.admin.VerityCollection;
import com.fentanix.api.constants.IndexingFailureCode;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.exception.Exceptions;
import com.fentanix.apiimpl.smm.PCH;
import com.fentanix.apiimpl.smm.PerformanceTimer;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.dbpersist.DBContext;
import com.fentanix.engine.dbpersist.DBStatement;
import com.fentanix.engine.gcd.GCDAttributeId;
import com.fentanix.engine.gcd.GCDHelper;
import com.fentanix.engine.gcd.GCDObject;
import com.fentanix.engine.metadatacache.ClassInfo;
import com.fentanix.engine.metadatacache.ObjectStoreCache;
import com.fentanix.engine.tasks.WorkerBackgroundTask;
import com.fentanix.engine.util.Logger;
import com.fentanix.engine.util.Semaphore;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Abstract base for one indexing batch: subclasses must supply indexRequests, and may override the
 * empty hooks (preProcessBatch, postProcessBatch, the pch* counters, getCollectionCounts,
 * canResetFailure). Instance fields hold state for the current batch only, while collectionCounts
 * is static and shared.
 */
public abstract class CBRExecutor extends WorkerBackgroundTask {
	
    protected final static Logger logger = Logger.getLogger(CBRExecutor.class, SubSystem.CBR);
    
    /**
     * Read once per class load from configuration, defaulting to 100; delete and update statements
     * are flushed whenever this many rows are queued, so no single batch statement holds more
     * bindings than this.
     */
    protected final static int indexRequestBatchSize = ConfigValueLookup.getValueAsInt("com.fentanix.engine.cbr.indexRequestBatchSize", 100);
    /**
     * Value 1 turns on propagation of failure codes onto object rows in
     * collectPropagationStatement; initialize overwrites it from the object store's GCD attribute,
     * again defaulting to 1.
     */
    protected int indexingFailureRecordingLevel = 1;

    /**
     * One IndexingFailure per target object ID, so repeated records for the same target merge into
     * one entry; it is cleared only after a successful commit, so a retried transaction sees the
     * same codes.
     */
    private Map<Id, IndexingFailure> failureMap = Collections.synchronizedMap(new HashMap<Id, IndexingFailure>());
    
    protected Id objectStoreId; // Object Store ID associated with this indexer task
    protected String objectStoreName;
    protected List<IndexRequest> indexRequestList;
    protected int  maxDelay;
    /**
     * Set when indexRequests or preProcessBatch throws anything other than the rebalancing
     * deferral; this class never clears it again.
     */
    protected boolean hasIndexingBatchFailure = false;
    /**
     * Reset at the start of each execute and set when the batch is deferred; while true,
     * clearOrUpdateRequests skips pchRecordIndexRequestRetry so deferred requests are not counted
     * as retries.
     */
    protected boolean isRebalancing = false;     // Was this batch processed for rebalancing
    
    // Per-collection object counts, keyed by collection ID
    protected static final HashMap<Id, CollectionCounts> collectionCounts = new HashMap<Id, CollectionCounts>();
    protected static class CollectionCounts {
        public Id colId;           
        public boolean seenOnIndex;        
    	public String colName;             // The name of the collection
        public long objectsInQueue;        // The number of objects still in the indexing queue destined for this collection
        public long objectsRecentlyWritten;// The cached number of objects recently written to the collection
        public long objectsInCollection;   // The number of objects currently believed to reside in this collection
        public Semaphore colLock; 
        public int batchCount;
        
        /**
         * colName stays null unless summary tracing with debugCounts is on when the entry is
         * created; colLock has a single permit, so at most one holder at a time;
         * objectsRecentlyWritten starts at -1 while the other counts start at 0.
         */
        CollectionCounts(Id colId) {
            this.colId = colId;
            this.colName = null;
            this.seenOnIndex = false;
            this.objectsInCollection = 0; 
            this.objectsRecentlyWritten = -1;
            this.objectsInQueue = 0;   
            this.batchCount = 1;
            colLock = new Semaphore(1);
        }
    }
    
    /**
     * Returns the one shared entry for colId, creating and inserting it on first use; doing both
     * under the map's lock means two threads never create separate entries for the same
     * collection. objStoreId is used only to look up the collection name for tracing, and only
     * when the entry is created, so entries created while tracing was off keep a null name.
     */
    protected static CollectionCounts getCollectionCounts(Id colId, Id objStoreId) {
    	CollectionCounts colInfo;
    	
        synchronized(collectionCounts) {
        	colInfo = collectionCounts.get(colId);        	
            if (colInfo == null) {
                colInfo = new CollectionCounts(colId);
                collectionCounts.put(colId, colInfo);
                
                // Look up the collection name for tracing
                if(logger.isSummaryTraceEnabled() && CBRDispatcher.debugCounts) {
                	VerityCollection vc = IndexAreaCache.getIndexAreaCacheForObjectStore(objStoreId).getVerityCollection(colId);
                	colInfo.colName = vc.get_CollectionName();                	
                }
            }
            
            if(logger.isSummaryTraceEnabled() && CBRDispatcher.debugCounts) {
            	logger.traceSummary("Collection: " + colInfo.colName + 
            						" #objs in col: " + colInfo.objectsInCollection + 
            						" #objs in queue: " + colInfo.objectsInQueue +
            						" #objs recently written : " + colInfo.objectsRecentlyWritten);
            }
        }

    	return colInfo;
    }

    /**
     * Submits the requests of indexRequestList and returns the number of updates submitted, which
     * is later passed to postProcessBatch; any Throwable it throws is caught in execute and fails
     * the whole batch.
     */
    protected abstract int indexRequests() throws Exception;
    
    /**
     * Loads the recording level (default 1) and the symbolic name from the store's GCD object;
     * when no such object is found, the existing field values are kept.
     */
    protected void initialize(Id objStoreId) {
       GCDObject gcdOS = GCDHelper.getObject(objStoreId);
       if(gcdOS != null) {
    	  indexingFailureRecordingLevel = gcdOS.getIntegerValue(GCDAttributeId.INDEXING_FAILURE_RECORDING_LEVEL, 0, 1);
    	  objectStoreName = gcdOS.getStringValue(GCDAttributeId.SYMBOLIC_NAME, 0);
       }
    }

    /**
     * Keeps a reference to the caller's list rather than a copy, so results and notes set later
     * during execute are visible to the caller through the same IndexRequest objects.
     */
    protected CBRExecutor(List<IndexRequest> indexRequestList,
                       int maxDelay)     {
        this.indexRequestList = indexRequestList;
        this.maxDelay = maxDelay;
    }
    
    protected Id getIdUsedForLock() {
    	return Id.ZERO_ID;
    }
    
    @Override
    public void execute(Id id, String name) {
    	try
    	{
	    	// These fields are set again on every run, so one executor instance may be executed
	    	// repeatedly for different batches.
	    	objectStoreId = id;		    	
	    	objectStoreName = name;
	        isRebalancing = false;     		    	
		    	    	
	    	//Check if there are other running Executors
	    	CBRDispatcher parentDispatcher = (CBRDispatcher)getParentTask();
	        if (logger.isModerateTraceEnabled())
	        	logger.traceModerate("Running CBR Executor count is '" + parentDispatcher.checkActiveExecutors() + "' for Object Store '" + objectStoreName + "'");  
	        
	        // Disable access checks
	        CallState.getCallContext().setSecurityCheckingDisabled(true);
	        CallState.getCallContext().getExecutionValues().setPropertyAccessCheckDisabled(true);
	        
	        // Stays 0 when indexing throws, so postProcessBatch is told that nothing was submitted
	        // for a failed batch.
	        int numUpdatesSubmitted = 0;
	        try {        
		        // Do any pre-processing, then submit the index requests of the current batch
				try {
		        	// Pre-processing runs inside the same try as indexRequests, so a failure there
		        	// also fails every request of the batch.
		        	preProcessBatch();
					numUpdatesSubmitted = indexRequests();			        
				}
				catch (Throwable t) {		
					boolean shouldRecordFailureCode = true;
					String exceptText = t.getMessage();
					// A Throwable without a message still leaves a readable note on each request.
					if (exceptText == null) {
						exceptText = "Review the Content Engine logs for more information.";
					}
										
					// Check if the batch of requests has merely been deferred for rebalancing
					if (t instanceof EngineRuntimeException && ((EngineRuntimeException)t).getExceptionCode().equals(ExceptionCode.CBR_TS_DEFER_INDEXING_REBALANCING)) {	
						exceptText = "Index request batch was deferred for rebalancing. ";
						logger.info(exceptText + Exceptions.printStackTrace(t));
						shouldRecordFailureCode = false;
						isRebalancing = true;
					}
					else { // Some general failure
						hasIndexingBatchFailure = true;
				     	logger.error("Execution of index requests failed.", t);
				     	pchRecordBatchFailure();			        		
				     }
					
					// Record the same error description in each IndexRequest of the batch
	        		for (int i = 0; i < indexRequestList.size(); i++) {
	        			IndexRequest ire = indexRequestList.get(i);
	        			ire.setResult(IndexRequest.ResultFailed);
	        			if (shouldRecordFailureCode) {
		        			ire.setNote("Indexing batch failed;" + exceptText);
		        			// Records OTHER for each target, so the failure code is also
		        			// propagated onto the object rows during cleanup.
		        			recordFailure(ire.getTargetId(), ire.getTargetIdClass(), IndexingFailureCode.OTHER);
	        			}
	        			else
	        				ire.setNote(exceptText);
	        		}
	        	}
				
				// Clear or update results of indexing attempt to IndexRequest objects for later cleanup/retry
				clearOrUpdateRequests();        	
				
				// Do any post-processing, particularly if indexing failed for some reason
				postProcessBatch(numUpdatesSubmitted);
	        }
	        catch(Throwable t) {
	        	// Reached when cleanup or post-processing throws; the 5 second pause keeps a
	        	// repeating failure from turning into a tight loop of executions.
	        	pchRecordBatchFailure();
	     		logger.error("Execution of CBR processing failed.", t);
	     		sleepMsecs(5000);        		
	        }
	        	        	     
	         // Only mark this task as ended if there are no executors still available
	         try {
	     	    // The task is marked ended only when the dispatcher reports no executors
	     	    // available; only then is the dispatcher notified.
	     	    if (!parentDispatcher.areExecutorsAvailable()) {
	     		    hasEnded=true;
	     		    parentDispatcher.notifyDispatcher();
	     	    }
	         }
	         catch(Throwable t) {
	     		logger.error("CBR Indexer can't notify dispatcher when finished", t);
	     		sleepMsecs(5000);        		
	         }
	         
	         // Re-enable access checks
	         CallState.getCallContext().setSecurityCheckingDisabled(false);        
	         CallState.getCallContext().getExecutionValues().setPropertyAccessCheckDisabled(false);
	         
	         // Logs one fewer than checkActiveExecutors returns, leaving this executor out of the
	         // count.
	         if (logger.isModerateTraceEnabled())
	         	logger.traceModerate("Running CBR Executor count is '" + (parentDispatcher.checkActiveExecutors() - 1) + "' for Object Store '" + objectStoreName + "'");  
	    }
	    finally {
	    	// Runs on every path out of execute, so the call context is always closed after the
	    	// batch.
	    	CallState.getCallContext().close();
	    }   
    }
    
    /**
     * Empty hooks; subclasses override them to add work around a batch or to feed performance
     * counters, and this class calls them at fixed points in execute and clearOrUpdateRequests.
     */
    protected void preProcessBatch() {
    	
    }
    
    protected void postProcessBatch(int numUpdatesSubmitted) {
    	
    }
    
    protected void pchRecordCompletionTime(long seconds) {
    	
    }
    
    protected void pchRecordBatchFailure() {
    	
    }

    protected void pchRecordIndexRequestRetry(IndexRequest ir) {
    	
    }
    
    /**
     * Deletes completed index requests and updates failed, aborted or unfinished ones
     * for a later retry, then propagates recorded failure codes onto the object rows.
     * The whole work is done in one local transaction, which is retried on failure
     * until the task is asked to stop.
     */
    protected void clearOrUpdateRequests() {
    	
        // Begin a local transaction in order to update status.
        // Operations occur incrementally via batches,
        // although failure to do them all will force a retry of the
        // whole thing.
        
        int retries = 0;
        // Counts succeeded non-delete requests; it is reset at the start of each attempt, so a
        // retried transaction does not count the same requests twice.
        int numInsertUpdateOpsCompleted = 0;
        // Ends up holding the indexation ID of the last request in the list, which is what gets
        // passed, together with the count, to the hook after the loop.
        Id collectionId = null;
        String modify_user = CallState.getSystemUser();
        // These count rows queued in the currently open batch statements, not totals; each drops
        // back to 0 after a flush.
        int numDeletes = 0, numUpdates = 0;
        // Declared outside the loop so the catch block can close whatever statements the failed
        // attempt left open.
        DBStatement deleteStmt = null, updateStmt1 = null, updateStmt2 = null;
        
tryLocalTransaction:
        while (true) {

            PerformanceTimer pt = new PerformanceTimer(true);
            DBContext dbcon = null;
            HashMap<String, DBStatement> batchStatements = null;
        	
            try {
                dbcon = beginLocalTransaction(objectStoreId);
                // A fresh map on every attempt; the previous attempt's statements were already
                // closed and cleared in the catch block.
                batchStatements = new HashMap<String, DBStatement>();
                numUpdates = 0;
                numDeletes = 0;
                // Cleared so a retry never adds bindings to a statement built on the failed
                // attempt's connection.
                updateStmt1 = updateStmt2 = deleteStmt = null;
                
                // Propagate any recorded failure codes onto the property rows.
                collectPropagationStatement(dbcon, batchStatements);
                
                // Reset before the loop so each attempt counts from 0.
                numInsertUpdateOpsCompleted = 0;
                IndexRequestloop:
                for (IndexRequest ir : indexRequestList) {
                	// When performing PCH, record the completion time of the request.
					if (PCH.isRunning) {
						// Completion time runs from the request's create date to now, in whole
						// seconds; a negative duration, caused by clock skew between the database
						// and this server, is reported as 0. Example: created 2500 ms ago gives
						// dur 2500 and records 2.
						Date crDate = ir.getCreateDate();
						long dur = 0;
						if (crDate != null) {
							dur = (new Date()).getTime() - crDate.getTime();
							if (dur < 0 && logger.isModerateTraceEnabled()) {
							   logger.traceModerate("Unable to correctly report PCH counter \"Index Completion Time Avg Sec\". The most likely cause is that the time on the database server machine does not match the time on the machine running the Content Engine");	
							}
							pchRecordCompletionTime(dur <= 0 ? 0 : dur / 1000);
						}
					}
                	
                   	collectionId = ir.getIndexationId();
                   	
                	// The request is either deleted, or updated for a retry.
                   	String errMsg = null;
                    // Outcomes: ResultSucceeded deletes the row; NotAttempted and Moved are
                    // rescheduled only when the request had an original index area, otherwise left
                    // untouched; InProgress, Failed and MustBeRetried are rescheduled;
                    // LCSEResultMoved is only counted; any other result is skipped.
                    switch (ir.getResult()) {
                    	case IndexRequest.ResultNotAttempted:
                    	case IndexRequest.ResultMoved:
                    		// Put the request back for a retry only if it originally had an
                    		// index area - otherwise, do nothing.
                    		if (!ir.getHasOriginalIndexArea())
                    			continue IndexRequestloop;
                    		// Fall through...

                    	case IndexRequest.ResultInProgress:
                        	// NotAttempted and Moved fall through to here, so they share the
                        	// aborted-attempt message.
                        	errMsg = "Updating indexing request after aborted attempt.  Object store: " + objectStoreName 
                            + ", targetId: " + ir.getTargetId() + ", elem seq#: " + ir.getElementSequenceNumber() 
                            + ", operation: " + ir.getOpName() + ", indexationId: " + ir.getIndexationId() 
                            + ", seqnumIdentity: " + ir.getSeqnumIdentity() + ", note: " + ir.getNote();
                        	break;
                        	
                        case IndexRequest.ResultFailed:
                        case IndexRequest.ResultMustBeRetried:
                        	// errMsg stays null here, so the generic failure message below is
                        	// used.
                        	break;
                        	
                        case IndexRequest.ResultSucceeded:
                            if (logger.isDetailTraceEnabled()) {
                            	if (ir.getResult() == IndexRequest.ResultSucceeded) {
                            		String errText = "Deleting indexing request after successful completion.  Object store: " + objectStoreName 
                                                   			 + ", targetId: " + ir.getTargetId() + ", elem seq#: " + ir.getElementSequenceNumber() 
                                                   			 + ", operation: " + ir.getOpName() + ", indexationId: " + ir.getIndexationId() 
                                                   			 + ", seqnumIdentity: " + ir.getSeqnumIdentity();
                                	logger.traceDetail(errText);
                            	}
                            	else {
                            		String errText = "Deleting indexing request after detection of duplicate.  Object store: " + objectStoreName 
                          			 				+ ", targetId: " + ir.getTargetId() + ", elem seq#: " + ir.getElementSequenceNumber() 
                          			 				+ ", operation: " + ir.getOpName() + ", indexationId: " + ir.getIndexationId() 
                          			 				+ ", seqnumIdentity: " + ir.getSeqnumIdentity();
                                	logger.traceDetail(errText);
                            	}
                            }
                            
                        	// Deletes are batched and flushed at the batch size. Example: with
                        	// size 100 and 250 successes, flushes happen at the 100th and 200th
                        	// delete, and the last 50 rows run after the loop.
                        	deleteStmt = deleteIndexRequest(dbcon, deleteStmt, ir);
                        	numDeletes++;
                        	if (numDeletes >= indexRequestBatchSize) {
                        		executeAndCloseStatement(deleteStmt);
                        		deleteStmt = null;
                        		numDeletes = 0;
                        	}
                        	
                        	// If the request wasn't a delete operation, count it as a
                        	// completed insert/update for the collection.
                            if (ir.getOperationForIndex(collectionId) != IndexRequest.OperationDelete) {
                            	numInsertUpdateOpsCompleted++;
                            }
                            continue IndexRequestloop;
                        	
                        case IndexRequest.LCSEResultMoved:
                        	// Deferred request: still count non-delete operations.
                     	   if (ir.getOperation() != IndexRequest.OperationDelete) {
                        		numInsertUpdateOpsCompleted++;
                     	   }
                     	   continue IndexRequestloop;

                        default:
                        	continue IndexRequestloop;                    	
                    }

                	if (errMsg==null) {
                       	errMsg = "Updating indexing request after failure.  Object store: " + objectStoreName 
                        + ", targetId: " + ir.getTargetId() + ", elem seq#: " + ir.getElementSequenceNumber() 
                        + ", operation: " + ir.getOpName() + ", indexationId: " + ir.getIndexationId() 
                        + ", seqnumIdentity: " + ir.getSeqnumIdentity() + ", note: " + ir.getNote();
                	}

                	// Log failed request for analysis
                	if (ir.getResult() == IndexRequest.ResultMustBeRetried) {
                		logger.error(errMsg);
                	}
                	else {
                		logger.traceDetail(errMsg);
                	}
                	
            		// Two update statements are kept because the SQL text depends on the first
            		// request bound: removal_indexation_id is either a placeholder or a literal
            		// null. Keeping requests with and without a removal ID apart keeps each
            		// statement's bindings matching its SQL.
            		if (ir.getRemovalIndexationId() == null) {
                		updateStmt1 = updateIndexRequest(dbcon, updateStmt1, ir, modify_user);
                	} else {
                		updateStmt2 = updateIndexRequest(dbcon, updateStmt2, ir, modify_user);
                	}
                	numUpdates++;                        	
                	// numUpdates counts both statements together, so both are flushed once their
                	// combined rows reach the batch size; executeAndCloseStatement ignores a null
                	// statement.
                	if (numUpdates >= indexRequestBatchSize) {
                		executeAndCloseStatement(updateStmt1);
                		executeAndCloseStatement(updateStmt2);
                		updateStmt1 = updateStmt2 = null;
                		numUpdates = 0;
                	}
                	
                	// If not rebalancing, signal the update was a failure to PCH
                	if (!isRebalancing)
                		pchRecordIndexRequestRetry(ir);
                }

                // Issue any remaining batches.
                executeAndCloseStatement(deleteStmt);
                // Leftover partial batches are executed here, after the loop, before anything is
                // committed.
                executeAndCloseStatement(updateStmt1);
                executeAndCloseStatement(updateStmt2);
                if (logger.isDetailTraceEnabled()) {
                	logger.traceDetail("clearOrUpdateRequests executing db stmts: " + batchStatements);
                }
                // The failure-code updates run after the request rows, inside the same
                // transaction, so both commit or fail together.
                executeBatchStatements(batchStatements);
                // Commit the transaction.
                commitLocalTransaction();
                // failureMap is cleared only after the commit; if any step above throws, it is
                // kept, and the retry rebuilds the same propagation statements and update
                // bindings.
                failureMap.clear();
                
                if (logger.isSummaryTraceEnabled()) {
                	logger.traceSummary("Deleted/updated " 
                        + indexRequestList.size() + " index requests in " 
                        + (long)pt.getElapsedTime(true) + " msecs");
                }
                
                break tryLocalTransaction;
            }

            catch (Throwable t) {
            	
            	// Closing errors are swallowed, so the original error still reaches
            	// analyzeTransactionError and the retry logic.
            	closeBatchStatements(batchStatements);
            	// The request statements of this attempt may also still be open.
            	for (DBStatement stmt : new DBStatement[] {deleteStmt, updateStmt1, updateStmt2}) {
            		if (stmt != null) {
            			try {
            				stmt.close();
            			} catch (Throwable ignore) {}
            		}
            	}
            	
                // Local transaction failed.
                retries++;
                analyzeTransactionError(t, retries,
                        "Failed to delete CBR requests from database");
         
                //Log all the nested exceptions
                logNestedSQLException(t);
                
                // Retry
                if (shouldStop()) {
                    // Leaves without committing; failureMap is kept and the request rows are not
                    // updated by this executor.
                    break tryLocalTransaction;
                }
                else {
                   // After the pause the whole transaction is rebuilt from scratch, including
                   // every statement and every binding.
                   sleepMsecs(5000);       
                }
            }
        }
        
        // Called after the loop on both the committed and the stopped path; in this class the hook
        // does nothing.
        getCollectionCounts(collectionId, numInsertUpdateOpsCompleted);
        
    }

    /**
     * Examine contents of exception chain and log any nested SQL exception
     * @param t - The received exception
     */
	private void logNestedSQLException(Throwable t) {
		// Walks the cause chain, stopping at null or at a Throwable that is its own cause, and
		// logs the next exception of the first SQLException that has one, then stops, so at most
		// one nested exception is logged.
		Throwable except = t;
		Throwable prevExcept = null;
		while(except != null && except != prevExcept) {
			if(except instanceof SQLException) {
				SQLException e = (SQLException)except;
				// Only want to log nested SQL exception.
				if(e.getNextException() != null) {
					logger.error("Nested SQL exception", e.getNextException());
					break;
				}
			}
			prevExcept = except;
			except = except.getCause();
		}
	}

    /**
     * The SQL is built on the first call and the same statement is reused for later requests; each
     * call adds one batch row whose bindings follow placeholder order: indexation ID, optional
     * removal ID, user, note, failure code, seqnum. The row has retry_count and epoch_id
     * incremented, status set to 0, and request_time pushed to now plus getBackoffSeconds.
     */
    DBStatement updateIndexRequest(DBContext dbcon, DBStatement updateStmt, IndexRequest ir, String modifyUser) {
        if (updateStmt == null) {
            updateStmt = new DBStatement(dbcon);
            updateStmt.addSQL("update " + updateStmt.getQualifiedDBObjectName("IndexRequests") + " set retry_count = retry_count + 1, "
                         + "status = 0, "
                         + "epoch_id = epoch_id + 1, "
                         + "indexation_id = ?, removal_indexation_id = " + (ir.getRemovalIndexationId() != null ?  "?, " : "null, ")
                         + "modify_user = ?, "
                         + "modify_date = " + dbcon.getCurrentUTCDateFunction() + ", "
                         + "last_failure_reason = ?, "
                         + "request_time = " + dbcon.getCurrentUTCDateFunction() + " + " + dbcon.getTimeSpan(getBackoffSeconds()) + ", "
                         + "indexing_failure_code = ? "
                         + " where seqnum_identity = ? ");
            CBRDispatcher.addDeleteOrUpdateHint(updateStmt);
        }
        updateStmt.addInBinding(ir.getIndexationId());
        if (ir.getRemovalIndexationId() != null) {
        	updateStmt.addInBinding(ir.getRemovalIndexationId());
        }
        updateStmt.addInBinding(modifyUser);
        // A null note is stored as an empty string rather than a database null.
        updateStmt.addInBinding(ir.getNote() != null ? ir.getNote() : "");
        // Looked up by target ID, so every request for the same target gets the same code; 0 when
        // nothing was recorded.
        updateStmt.addInBinding(getFailureCodeForIRUpdate(ir));
        updateStmt.addInBinding(Long.valueOf(ir.getSeqnumIdentity()));
        updateStmt.addBatch();
        
        return updateStmt;
    }
    
    /**
     * Like updateIndexRequest, the SQL is created once, and each call adds one batched delete
     * keyed by the request's seqnum_identity.
     */
    DBStatement deleteIndexRequest(DBContext dbcon, DBStatement deleteStmt, IndexRequest ir) {
        if (deleteStmt == null) {
        	deleteStmt = new DBStatement(dbcon);
            deleteStmt.addSQL("delete from " + deleteStmt.getQualifiedDBObjectName("IndexRequests") + " where seqnum_identity = ? ");
            CBRDispatcher.addDeleteOrUpdateHint(deleteStmt);
        }
        deleteStmt.addInBinding(Long.valueOf(ir.getSeqnumIdentity()));                        
        deleteStmt.addBatch();
                  	
        return deleteStmt;
    }
    
    static String[] columnNames = {"object_id", "object_class_id", "security_id", "epoch_id", "creator", "create_date", "target_id", "target_id_class", 
                                    "operation", "indexation_id", "status", "retry_count", 
                                    "index_area_id", "last_failure_reason", "indexing_failure_code", "element_sequence_number"};
                                                         
    // Get the indexing failure code related to the IR: either 0 or the recorded current failure code.
    private Integer getFailureCodeForIRUpdate(IndexRequest id) {
    	// The lookup uses only the target ID of the request, so the recorded target class is not
    	// compared.
    	IndexingFailure idxf = null;
    	idxf = failureMap.get(id.getTargetId());
    	return (idxf != null && idxf.getCurrentFailureCode() != null) ? idxf.getCurrentFailureCode() : Integer.valueOf(0);
    }

    /**
     * Empty hook that receives the last collection ID and the count of completed non-delete
     * requests after cleanup.
     */
    protected void getCollectionCounts(Id collectionId, int numInsertUpdateOpsCompleted) {
	}

	// Returns the seconds to wait before retrying an index request.
    private int getBackoffSeconds() {
        // A fixed 300 seconds, so every rescheduled request becomes due again five minutes after
        // the update runs, measured by the database clock.
        return 300;
    }

    protected Id getObjectStoreId() {
        return objectStoreId;
    }

    protected String getObjectStoreName() {
        return objectStoreName;
    }    
    
    @Override
    protected Logger getLogger() {
        return logger;
    }

    public static DBContext getSharedDBConnection(Id objectStoreId) {
    	// Returns the call context's connection for the store with auto-commit switched off, so
    	// statements issued through it stay in an explicit transaction until committed.
    	DBContext dbcon = CallState.getCallContext().getDBContext(objectStoreId);
    	// Make sure auto-commit is turned off.
    	dbcon.setAutoCommit(false);
        return dbcon;
    }
    
    
    /**
     * Whether a recorded failure code may be reset or replaced by a new one.
     * When false, previous failure codes are OR-ed into the new failure code.
     */
    protected boolean canResetFailure() {
    	// Returning false here makes collectPropagationStatement never write a null code and
    	// always OR previous codes into the new one.
    	return false;
	}

    /*
     * Record a failure code value found initially for a previously
     * indexed/attempted object.
     */
    public void setPreviousFailureCode(Id targetId, Id targetIdClass, Integer fc) {
    	// A null code is ignored; otherwise an entry is created on first use, and the previous
    	// code is stored on it for comparison during propagation.
    	IndexingFailure idxf = null;
    	
    	if (fc == null)
    		return;
    	idxf = failureMap.get(targetId);
    	
    	if ( idxf==null ) {
	    	idxf = new IndexingFailure(targetId, targetIdClass);
	    	failureMap.put(targetId, idxf);
    	}
    	idxf.setPreviousFailureCode(fc);
    }
    
    /*
     * Record an IndexingFailureCode for the target ID.
     */
    public void recordFailure(Id targetId, Id targetIdClass, IndexingFailureCode ifc) {
    	// A null code is ignored; repeated calls for the same target go to the same entry, whose
    	// IndexingFailure decides how the codes are combined.
    	IndexingFailure idxf = null;
    	
    	if (ifc == null)
    		return;
    	idxf = failureMap.get(targetId);
    	
    	if ( idxf==null ) {
	    	idxf = new IndexingFailure(targetId, targetIdClass);
	    	failureMap.put(targetId, idxf);
    	}
    	idxf.recordFailure(ifc);
    }
    
    /*
     * Record failure codes given as an integer value for the target ID.
     */
    public void recordFailure(Id targetId, Id targetIdClass, int failureCodes) {
    	// A value of 0 means no failure and is ignored, so no entry is created for it.
    	IndexingFailure idxf = null;
    	
    	if (failureCodes == 0)
    		return;
    	idxf = failureMap.get(targetId);
    	
    	if ( idxf==null ) {
	    	idxf = new IndexingFailure(targetId, targetIdClass);
	    	failureMap.put(targetId, idxf);
    	}
    	idxf.recordFailure(failureCodes);
    }
    
    protected int getNumObjectsWithFailureCode() {
    	// Counts target objects with an entry, not individual codes, and includes entries that
    	// only carry a previous code.
    	return failureMap.size();
    }
    
    public Integer hasFailure(Id targetId, Id targetIdClass) {
    	// Returns null when the target has no entry, and otherwise the current code, which is
    	// itself null when only a previous code was set.
    	IndexingFailure idxf = failureMap.get(targetId);
    	
    	if (idxf==null)
    		return null;
    	else
    		return idxf.getCurrentFailureCode();
    }
    
	protected void executeBatchStatements(HashMap<String, DBStatement> statements) {
		// Executes each statement's batch and then closes and clears them all; if an executeBatch
		// throws, the statements stay in the map and the caller's catch block closes them.
		if ( statements==null || statements.isEmpty() ) {
			return;
		}
		
		Collection<DBStatement> stmts = statements.values();
		for (Iterator<DBStatement> iter=stmts.iterator(); iter.hasNext(); ) {
			DBStatement stmt = iter.next();
			stmt.executeBatch();
		}
		
		closeBatchStatements(statements);
	}
	
	protected void closeBatchStatements(HashMap<String, DBStatement> statements) {
		// Close errors are swallowed so every statement gets a chance to close, and the map is
		// cleared so the same statements are never closed twice.
		if ( statements==null || statements.isEmpty() ) {
			return;
		}
		
		Collection<DBStatement> stmts = statements.values();
		for (Iterator<DBStatement> iter=stmts.iterator(); iter.hasNext(); ) {
			DBStatement stmt = iter.next();
			try {
				stmt.close();
			} catch (Throwable t) {}
		}
		
		statements.clear();
	}
	
	protected void executeAndCloseStatement(DBStatement stmt) {
		// The finally block closes the statement even when executing the batch throws, and the
		// exception still reaches the caller.
		if (stmt == null) {
			return;
		}

		if (logger.isDetailTraceEnabled()) {
	    	logger.traceDetail("CBRExecutor executing db batch stmt: " + stmt);
	    }
		
		try {
			stmt.executeBatch();	
		} finally {
			stmt.close();			
		}
	}
	
	private boolean hasVeritySkipped()
	{
		// Always false for executors other than CBRExecutorForVerity; otherwise it is true as soon
		// as any entry's current code has the 0x4000 bit set.
		if (! (this instanceof CBRExecutorForVerity)) {
			return false;
		}
		
		Collection<IndexingFailure> cif = failureMap.values();
		for (Iterator<IndexingFailure> iif=cif.iterator(); iif.hasNext(); ) {
			IndexingFailure idxFailure = iif.next();
			// 0x4000 marks an entry as skipped
			if(idxFailure != null &&  idxFailure.getCurrentFailureCode() != null && 
					(idxFailure.getCurrentFailureCode() & 0x4000) == 0x4000) {
				return true;
			}
		}
		return false;

	}

	/**
	 * Collects batched update statements that propagate the recorded failure codes
	 * onto the table rows of the target objects. Statements are cached in the map,
	 * one per table and kind of update.
	 */
    protected void collectPropagationStatement(DBContext dbcon, HashMap<String, DBStatement> statements) {

    	// Returns early only for a CBRExecutorForVerity executor with no skipped entry and a
    	// recording level other than 1. Example at level 1: previous 2 and current 8 take the else
    	// branch and, because they differ, write 8|2 = 10. Previous 4 and current 0 take the reset
    	// branch, but since canResetFailure is false setToNull falls back to false, and 0|4 = 4 is
    	// written.
    	boolean propagateFailureCode = indexingFailureRecordingLevel == 1;
    	boolean verity = this instanceof CBRExecutorForVerity;
    	boolean veritySkipped = hasVeritySkipped();
		if (verity && !veritySkipped && ((!propagateFailureCode))) {
			return; // nothing to do
		}
		
		Collection<IndexingFailure> cif = failureMap.values();
		for (Iterator<IndexingFailure> iif=cif.iterator(); iif.hasNext(); ) {
			IndexingFailure idxFailure = iif.next();
			int currentFailureCode = idxFailure.getCurrentFailureCode()==null ? 0 : idxFailure.getCurrentFailureCode();
			int previousFailureCode = idxFailure.getPreviousFailureCode()==null ? 0 : idxFailure.getPreviousFailureCode();
			
			// 0x4000 marks an entry as skipped
			boolean skippedEntry = (currentFailureCode & 0x4000) != 0;
			
			boolean setToNull = false;
			// Skipped entries bypass both branches, so they are always written whatever the
			// recording level.
			if (!skippedEntry)
				if ( previousFailureCode!=0 && (!propagateFailureCode || (propagateFailureCode && currentFailureCode==0)) ) {
					/*
					 * A previous failure exists and either recording is not complete,
					 * or the object no longer has a failure: the column may be reset.
					 */
					if (verity && !propagateFailureCode)     	
						continue; 
	
					setToNull = true;
					if (!canResetFailure())
						setToNull = false;
				}
				else {
					/*
					 * Nothing to update unless recording is complete and the
					 * failure code has changed.
					 */
					if (!propagateFailureCode || previousFailureCode==currentFailureCode)
						continue;
				}

			// Targets whose class is not in the metadata cache are skipped without an error.
			ObjectStoreCache osc = ObjectStoreCache.getObjectStoreCache(objectStoreId);
	    	// Ignore classes that cannot be found
			ClassInfo ci = osc.getClassInfoNoError(idxFailure.getTargetClassId());
			if(ci==null)
				continue;

			// One DBStatement per table, setToNull and skipped combination.
			String key = ci.getTableName()+setToNull+skippedEntry;

			DBStatement stmt = statements.get(key);
			if(stmt == null) {
				stmt = new DBStatement(dbcon);
				
				if (!setToNull)
				{
					if (skippedEntry)
					{						
						if(logger.isDetailTraceEnabled()) {
							logger.traceDetail("SKIP setting the indexation_id to null and index_failure_code to MARKED_AS_SKIPPED");
						}
						
						stmt.addSQL("UPDATE " + stmt.getQualifiedTableName(ci) + " set index_failure_code = ?," +
								" indexation_id = null " + 
								"WHERE object_id = ? ");
					}
					else
					{
						stmt.addSQL("UPDATE " + stmt.getQualifiedTableName(ci) + " set index_failure_code = ? " +
								"WHERE object_id = ? ");
					}
				}
				else {
					stmt.addSQL("UPDATE " + stmt.getQualifiedTableName(ci) + " set index_failure_code = null " +
							"WHERE object_id = ? ");
				}
				statements.put(key, stmt);
			}
			// Bindings follow placeholder order, with the code first and then the object ID;
			// setToNull statements bind only the object ID.
			if (!setToNull)
	       	{
				// A null current code is treated as 0 before previous codes are OR-ed in.
				int newFailureCode = idxFailure.getCurrentFailureCode()!=null ? idxFailure.getCurrentFailureCode() : 0;
				if (!canResetFailure() && idxFailure.getPreviousFailureCode()!=null ) {
					// Previous failure codes are kept by OR-ing them into the new one.
					newFailureCode |= idxFailure.getPreviousFailureCode();
				}
				
				// Skipped entries are stored with the skipped marker only
				if (!skippedEntry)
					stmt.addInBinding(Integer.valueOf(newFailureCode));
				else
					stmt.addInBinding(Integer.valueOf(16384));
	       	}
			
	       	stmt.addInBinding(idxFailure.getTargetId());
			stmt.addBatch();
		}
    }
    
    protected IndexingFailureCode mapInsoFailure(ExportStatusCode esc) {
    	// OK maps to null, which recordFailure then ignores, so success records nothing; any
    	// status code not listed falls through to OTHER.
    	if( esc.getCode() == ExportStatusCode.SCCERR_OK )
    		return null;
    	else if( esc.getCode() == ExportStatusCode.SCCERR_PROTECTEDFILE )
    		return IndexingFailureCode.PASSWORD_PROTECTED;
    	else if( esc.getCode() == ExportStatusCode.SCCERR_UNSUPPORTEDFORMAT 
    			|| esc.getCode() == ExportStatusCode.SCCERR_NOFILTER
    			|| esc.getCode() == ExportStatusCode.SCCERR_FILTERLOADFAILED )
    		return IndexingFailureCode.UNSUPPORTED_TYPE;
    	else if( esc.getCode() == ExportStatusCode.SCCERR_BADFILE 
    			|| esc.getCode() == ExportStatusCode.SCCERR_EOF)
    	    	return IndexingFailureCode.MALFORMED;
    	else	
    		return IndexingFailureCode.OTHER;
    }
	
    @Override
    public boolean shouldStop() {     
        // Delegates unchanged; clearOrUpdateRequests checks this after each failed transaction to
        // decide whether to retry.
        return super.shouldStop();
    }

}
