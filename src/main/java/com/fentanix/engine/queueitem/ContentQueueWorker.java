/*
 * Runs queued roll-forward content requests batch by batch against their storage areas, then
 * resolves the completed ones in the database. execute handles the batch given to initialize and,
 * if configuration allows, keeps pulling batches from the in-memory queue. processBatch sorts each
 * request into the batch's completed, retry or dead-area list, then either hands the batch to a
 * resolution queue or calls resolveBatch. resolveBatch repeats transactions of dbResolveBatch,
 * which deletes consumed queue rows, optionally audits them, and adds each area's aggregated
 * counter deltas to its StorageClass row. verifySA then marks areas FULL or CLOSED and opens
 * standby areas. The static lastScanTimes map is shared by every worker.
 */
package com.fentanix.engine.queueitem;

import com.fentanix.api.collection.StoragePolicySet;
import com.fentanix.api.constants.DatabaseType;
import com.fentanix.api.constants.RefreshMode;
import com.fentanix.api.constants.ResourceStatus;
import com.fentanix.api.core.Domain;
import com.fentanix.api.core.Factory;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.core.UpdatingBatch;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.core.StorageAreaImpl;
import com.fentanix.apiimpl.core.StoragePolicyImpl;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.engine.content.BaseContentArea;
import com.fentanix.engine.content.ContentStorage;
import com.fentanix.engine.content.RollFwdBatch;
import com.fentanix.engine.content.RollFwdPeekAheadItems;
import com.fentanix.engine.content.RollFwdQueue;
import com.fentanix.engine.content.StorageAreaCache;
import com.fentanix.engine.content.StoragePolicyCache;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.dbpersist.DBContext;
import com.fentanix.engine.dbpersist.DBResult;
import com.fentanix.engine.dbpersist.DBStatement;
import com.fentanix.engine.dbpersist.DBStatementList;
import com.fentanix.engine.metadatacache.ObjectStoreCache;
import com.fentanix.engine.util.DateCompare;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class ContentQueueWorker extends com.fentanix.engine.tasks.WorkerBackgroundTask
{
	/**
	 * The logger is obtained with the dispatcher's class rather than this one.
	 */
	private static com.fentanix.engine.util.Logger logger = com.fentanix.engine.util.Logger.getLogger(com.fentanix.engine.queueitem.ContentQueueDispatcher.class, com.fentanix.apiimpl.util.SubSystem.ContentStorage);

	private ContentQueueDispatcher dispatcher = null;
	/**
	 * Volatile so that threads calling getBatch or shouldExtendLease see the batch as execute sets
	 * and clears it.
	 */
	private volatile com.fentanix.engine.content.RollFwdBatch dispBatch = null;
	private com.fentanix.engine.content.RollFwdQueue dispQueue = null;
	/**
	 * When non-null, finished batches are added here instead of being resolved on this thread, and
	 * execute skips the per-batch dispatcher notification.
	 */
	private com.fentanix.engine.content.RollFwdQueue dispResolutionQueue = null;
	private ContentQueueDispatcher.SerialUpdate serialUpdate = null;
	/**
	 * Stays false unless the configuration lookup in initialize turns it on; while false, execute
	 * processes only its first batch.
	 */
	private boolean workersPullAdditionalBatches = false;
        /**
         * One day in milliseconds (86,400,000), the minimum gap between closure-date scans of one
         * object store.
         */
        private static final long ONE_DAY = 24 * 60 * 60 * 1000;
        /**
         * Maps object store id to the time of its last closure-date scan; it is static and locked
         * on itself because every worker reads and updates it.
         */
        private static final HashMap lastScanTimes = new HashMap();

	/**
	 * Copied from the dispatcher in initialize.
	 */
	private boolean leaseExtensionEnabled = false;

	public ContentQueueWorker()
	{
		super();
	}

	/**
	 * Must run before execute, because processBatch calls initiateProcessing on the batch given
	 * here and would fail on null.
	 */
	public void initialize(ContentQueueDispatcher disp, RollFwdBatch batch, RollFwdQueue queue, RollFwdQueue resolutionQueue, ContentQueueDispatcher.SerialUpdate serialUpd)
	{
		dispatcher = disp;
		dispBatch = batch;
		dispQueue = queue;
		dispResolutionQueue = resolutionQueue;
		serialUpdate = serialUpd;
		// The current field value, false, is the default when the configuration key is absent.
		workersPullAdditionalBatches = com.fentanix.apiimpl.util.ConfigValueLookup.getValueAsBoolean("Content.CQWorkersPullBatches", workersPullAdditionalBatches);
		leaseExtensionEnabled = disp.isLeaseExtensionEnabled();
	}

	/**
	 * Returns false between batches, because execute sets dispBatch to null after each one and
	 * once the worker is stopping or has ended.
	 */
	public boolean shouldExtendLease() {
		if( shouldStop() || hasEnded() || dispBatch == null) return false;

		return dispBatch.shouldExtendLease();
	}

	public RollFwdBatch getBatch()
	{
		return dispBatch;
	}

	/**
	 * Processes the first batch, then loops pulling more until pulling is disabled, a stop is
	 * requested or the queue is empty. The dispatcher is notified after each pulled batch when
	 * there is no resolution queue, and once more on exit in every case.
	 */
	@Override
	protected void execute(com.fentanix.api.util.Id id, String  name )
	{
		try {
			boolean islog = logger.isDetailTraceEnabled();
			if ( islog )
				{ logger.traceDetail("ContentQueueWorker.execute OsId=[" + id + "] " + name); }

			// process first batch
			processBatch(id, getName(id, name), dispBatch);
			// Clearing the field makes shouldExtendLease report false until another batch is
			// taken.
			dispBatch = null;

			// should workers try to pull more batches ...
			while ( true )
			{
				if ( ! workersPullAdditionalBatches || shouldStop() )
				{
					if ( islog )
						{ logger.traceDetail("ContentQueueWorker stopping OsId=[" + id + "] " + name); }
					break;
				}

				// Null means the in-memory queue has nothing left, which ends the loop.
				RollFwdBatch batch = dispQueue.pullBatch();
				if ( batch == null )
				{
					  break;
				}
				// Extend the lease if the batch is about to expire.
				if( leaseExtensionEnabled && batch.isAboutToExpire() )
				{
					if ( logger.isDetailTraceEnabled() )
						{ logger.traceDetail("ContentQueue.extendLeaseForBatch: Extending lease for batch " + batch.getBatchSeqNo()  + " that was just pulled from in-memory queue."); }

					// If the lease cannot be extended, the batch is skipped without processing and
					// the next one is pulled.
					boolean success = dispatcher.extendLeaseForBatch( batch, serialUpdate );
					if( !success ) {
						logger.warn( "discarded expiring roll forward batch " + batch.getBatchSeqNo() );
						continue;
					}
				}
				if ( islog )
					{ logger.traceDetail("pulled a roll forward batch from the queue, will process"); }

				dispBatch = batch;
				processBatch(id, getName(id, name), dispBatch);

				// Don't notify dispatcher if we have a resolution queue.
				if( dispResolutionQueue == null ) {
					ContentQueueDispatcher.notifyDispatcher(id);
				}
			}

			ContentQueueDispatcher.notifyDispatcher(id);
		}
		finally{
			// Runs even when processBatch throws, so the thread's call context is always closed.
			com.fentanix.engine.context.CallState.getCallContext().close();
		}
	}

	@Override
	protected String getName(com.fentanix.api.util.Id id, String name)
	{
		return "ContentQueueWorker: " + name + " - " + id;
	}

	@Override
	protected com.fentanix.engine.util.Logger getLogger()
	{
		return logger;
	}

	/**
	 * Handles the batch's items one at a time until none remain or a stop is requested. Each item
	 * is applied through its storage area's content area and then moved to completed, retry or
	 * dead-area. When the item list is empty, retry items may be moved back in. After that, the
	 * counters map is attached to the batch for resolution. If a stop is requested, the method
	 * returns without resolving or queuing the batch.
	 */
	private void processBatch(com.fentanix.api.util.Id objectStoreId, String taskName, final RollFwdBatch batch)
	{
		boolean islog = logger.isDetailTraceEnabled();
		if ( islog )
			{ logger.traceDetail("ContentQueueWorker process batch " + batch.getBatchSeqNo()); }

		// This limit is passed to moveRetryToItems when the item list runs dry. It is reset to
		// zero once the lease has expired.
		int maxRetryCount = RollFwdQueue.getGlobalInstance().getRollFwdBatchRetryAttempts();

		batch.initiateProcessing();

		// Maps storage area id to its CountersRollup. It caches the loaded content area for later
		// items of the same area and accumulates counter deltas for resolution.
		HashMap countersMap = new HashMap();
		// Filled by executeRollFwdCommand with failure details and read by the peek-ahead check.
		// It is cleared before each item so details from one item never carry over to the next.
		HashMap cmdFailCtx = new HashMap();

		while ( ! shouldStop() )
		{
			// The result of the extension is ignored here, and the expiry check that follows
			// decides what happens to the batch.
			if ( leaseExtensionEnabled && batch.isAboutToExpire() ) {
				if ( islog )
					logger.traceDetail("ContentQueue.extendLeaseForBatch: Attempting to extend lease for in-progress batch " + batch.getBatchSeqNo() + " from worker thread.");

				dispatcher.extendLeaseForBatch( batch, serialUpdate );
			}

			// Once expired, every remaining item is drained into retry. With maxRetryCount at
			// zero, the empty-batch branch below then resolves only what had already completed.
			if ( batch.isExpired(true/*stopProcessingAfter*/) ) {
				logger.warn( "in-progress batch has expired, will resolve completed requests for batch " + batch.getBatchSeqNo() );
				maxRetryCount = 0; // don't retry any of the remaining (incomplete) items
				while ( batch.pullItem() ) // move all remaining items to the retry list so the completed ones can be resolved
					batch.moveCurrentToRetry();
			}

			// An empty item list first gets a chance to refill from retry. Only when nothing is
			// moved back does the batch go on to resolution and the method return.
			if ( ! batch.pullItem() ) { // batch has no more items
				int moveCount = batch.moveRetryToItems(maxRetryCount);
				if ( moveCount > 0 ) {
					if ( islog )
						logger.traceDetail("will retry batch " + batch.getBatchSeqNo() + " with " + moveCount + " failed requests");
					continue; // batch has items again, will process some more ...
				}

				// resolveBatch reads this map back through getCountersMap to build the
				// StorageClass updates.
				batch.putCountersMap(countersMap);

				if ( dispResolutionQueue != null ) {
					dispResolutionQueue.add(batch);
				}
				else {
					resolveBatch(objectStoreId, taskName, batch, serialUpdate);
				}

				return;
			}

			BaseContentArea bca = null;
			// The first item for an area loads its content area and creates the rollup. Later
			// items for that area reuse both.
			CountersRollup rollup = (CountersRollup) countersMap.get(batch.getStorageAreaId());
			if (rollup == null)
			{
				try
				{
					bca = ContentStorage.getContentArea(objectStoreId, batch.getStorageAreaId());
					rollup = new CountersRollup(batch.getStorageAreaId(), bca);
					countersMap.put(batch.getStorageAreaId(), rollup);
				}
				catch (Throwable t) {
			       		// A load failure leaves rollup null, so the database check below decides
			       		// between a deleted area and one that is not cached yet.
			       		logger.error("failed to load ContentArea storageAreaId=" + batch.getStorageAreaId(), t);
				}
			}
			else {
				bca = rollup.getStorageArea();
			}

			if ( rollup == null )
			{
				DBContext dbContext = ContentQueueDispatcher.getDBConnection(objectStoreId, taskName);
	    			if ( dbContext != null )
				{
					DBStatement stmt = null;
					DBResult    res  = null;
					try
					{
				    		stmt = new DBStatement(dbContext);
				    		stmt.addSQL("SELECT object_id FROM " + stmt.getQualifiedDBObjectName("StorageClass") + " WHERE object_id = ?");
				    		stmt.addInBinding(batch.getStorageAreaId());
                                		res = stmt.execute();
				    		// No StorageClass row means the area is gone. A rollup with no content
				    		// area is flagged as deleted and cached, so later items for the same
				    		// area skip this query.
				    		if ( false == res.nextRow() ) // no row was found, area does not exist
				    		{
							rollup = new CountersRollup(batch.getStorageAreaId(), null);
							rollup.flagAsDeleted();
							countersMap.put(batch.getStorageAreaId(), rollup);
							logger.warn("flagging Content Area as deleted, requests will be purged (not applied) " + batch.getStorageAreaId());
						}
						else
						{
							if ( islog )
								logger.traceDetail("Area exists in the storage class table, notify Object Store Cache " + batch.getStorageAreaId());
						}
					}
					catch (Throwable t)
					{
						logger.error("failed attempting to select row from StorageClass table " + batch.getStorageAreaId(), t);
					}
					finally
					{
		    				// The commit runs in finally even after a failed query, and the
		    				// statement and context are then closed.
		    				dbContext.commitConnection();
		    				if (stmt != null) stmt.close();
		    				dbContext.close();
					}

					// The row exists but the content area could not be loaded, so the item is
					// retried. Rollup stays null, so the next item for that area repeats both the
					// load and the query.
					if ( rollup == null ) {
						logger.traceSummary("storage area exists, but isn't in the cache, will retry: " + batch.getStorageAreaId());
						batch.moveCurrentToRetry();
						continue;
					}
				}
				else {
					// No connection is available to check the area, so the item is retried.
					batch.moveCurrentToRetry();
					continue;
				}
			}

			// Items for a deleted area go to the dead-area list and are never executed.
			// resolveBatch skips the area's StorageClass update.
			if ( rollup != null && rollup.isDeletedArea() ) {
					logger.warn("purging unapplied roll forward request due to deleted Storage Area " + rollup.getStorageAreaId());
					batch.moveCurrentToDeadArea();
					continue;
			}

			// This check only warns, unlike the stopping check above; the item is still applied.
			if ( batch.isExpired(false/*stopProcessingAfter*/) ) {
				String eid = com.fentanix.engine.content.BaseContentArea.fmtElementIdent(bca.getObjectStoreId(), bca.getStorageAreaId(), batch.getObjectId(), batch.getCeseqno());
				logger.warn("processing request with expired lease for batch " + batch.getBatchSeqNo() + " " + eid);
			}

			if ( islog ) {
				String eid = com.fentanix.engine.content.BaseContentArea.fmtElementIdent(bca.getObjectStoreId(), bca.getStorageAreaId(), batch.getObjectId(), batch.getCeseqno());
				logger.traceDetail("apply roll forward request " + eid + " for batch " + batch.getBatchSeqNo());
			}

			boolean success = false;
			cmdFailCtx.clear();
			try {
				// The attempt count is passed along, and cmdFailCtx collects failure details for
				// the peek-ahead step.
				success = bca.executeRollFwdCommand(batch.getObjectId(), batch.getObjectClassId(), batch.getCommandType(), batch.getCeseqno(), batch.getSourceObjectId(), batch.getContentSize(), batch.getSerializedData(), cmdFailCtx, batch.getProcessAttempts() );

			} catch (EngineRuntimeException e) {
				// A wrapped CONTENT_OPERATION_NON_RETRIABLE_FAILURE counts as success. The request
				// then moves to completed and is deleted and counted at resolution instead of
				// being retried.
				Throwable t = e.getCause();
				if (t instanceof EngineRuntimeException) {
					EngineRuntimeException ert = (EngineRuntimeException) t;
					if (ert.getExceptionCode() == ExceptionCode.CONTENT_OPERATION_NON_RETRIABLE_FAILURE) {
						String eid = BaseContentArea.fmtElementIdent(bca.getObjectStoreId(), bca.getStorageAreaId(), batch.getObjectId(), batch.getCeseqno());
						logger.traceDetail( "Attempt to apply roll forward request resulted in an unretriable exception. The reqeust failed but will be removed from the queue: " + eid );
						success = true;
					}
				}
				if (!success) {
					logger.error("executeRollFwdCommand threw an exception", e);
				}
			} catch (Throwable t) {
				logger.error("executeRollFwdCommand threw an exception", t);
				success = false;
			}

			// Runs only for a failure that left details in cmdFailCtx. Later items in the batch
			// may explain the failure, and success may then become true.
			if ( ! success && ! cmdFailCtx.isEmpty() )
			{
				RollFwdPeekAheadItems peekAheadItems = batch.peekAhead();
				try { success = bca.explainFailedRollFwdCommandByPeekingAhead(batch.getObjectId(), batch.getObjectClassId(), batch.getCommandType(), batch.getCeseqno(), batch.getSourceObjectId(), batch.getContentSize(), cmdFailCtx, peekAheadItems); }
				catch (Throwable t) {
					logger.error("explainFailedRollFwdCommandByPeekingAhead threw an exception", t);
				}
			}

			if ( success )
			{
				batch.moveCurrentToCompleted();
			}
			else
			{
				// The returned count can exceed one, as the trace reports it in requests.
				int moveCount = batch.moveCurrentToRetry();
				if ( islog )
					logger.traceDetail("moved " + moveCount + " requests to the retry list");
			}
		}

		if ( islog )
			{ logger.traceDetail("ContentQueueWorker process batch " + batch.getBatchSeqNo() + " stopping OsId=[" + objectStoreId + "] " + taskName); }
	}

	/**
	 * Resolves completed requests in one or more transactions. Each pass gets a connection,
	 * optionally takes the delete lock, runs dbResolveBatch, commits, and may run the daily
	 * closure scan and verifySA. Failures inside a pass are rolled back or logged and not
	 * rethrown. A missing connection and a delete-lock failure are thrown to the caller. The loop
	 * repeats while completed items remain, since dbResolveBatch may handle only one chunk per
	 * pass.
	 */
	static void resolveBatch(com.fentanix.api.util.Id objectStoreId, String taskName, final RollFwdBatch batch, ContentQueueDispatcher.SerialUpdate serialUpdate)
	{
		boolean islog = logger.isDetailTraceEnabled();

		long batchSeqNo = batch.getBatchSeqNo();
		if ( islog )
			logger.traceDetail("ContentQueueWorker resolve batch " + batchSeqNo);

		if ( batch.isExpired(false/*stopProcessingAfter*/) ) {
			logger.warn("resolving a roll-forward batch with an expired lease for batch " + batchSeqNo);
		}

		HashMap countersMap = batch.getCountersMap();
		while (batch.getCompletedCount() > 0)
		{
			// Thrown before the try, so this failure leaves resolveBatch at once.
			DBContext dbContext = ContentQueueDispatcher.getDBConnection(objectStoreId, taskName);
			if (dbContext == null)
			{
				EngineRuntimeException eex = new EngineRuntimeException(ExceptionCode.E_DATABASE_ERROR);
				logger.error("failed to obtain database connection, unable to resolve roll forward batch " + batchSeqNo, eex);
				throw eex;
			}
			if ( islog )
				logger.traceDetail("obtained database connection");

			// Auto-commit is off so the audit inserts, queue deletes and StorageClass updates of
			// one pass commit or roll back together.
			dbContext.setAutoCommit(false);

			// The lock is taken inside the same transaction. If it fails, the connection is rolled
			// back and closed here and the exception is rethrown, unlike later failures in the
			// pass.
			if( serialUpdate != null && serialUpdate.isDeleteLockEnabled() ) {
				if ( islog )
					logger.traceDetail("resolveBatch calling SerialUpdate.setDeleteLock");
				try {
					serialUpdate.setDeleteLock( dbContext );
				} catch ( RuntimeException e ) {
					dbContext.rollbackConnection();
					dbContext.close();
					throw e;
				}
			}
                	DBStatementList stmtList = null;

                	// Collects storage area ids to check after the commit. It is filled by
                	// dbResolveBatch and by the daily scan.
                	ArrayList saToVerify = new ArrayList();
        
			try 
			{
				stmtList = new DBStatementList(dbContext);
				if (stmtList == null)
				{
					EngineRuntimeException eex = new EngineRuntimeException(ExceptionCode.E_DATABASE_ERROR);
					logger.error("failed to obtain database statement list, unable to resolve roll forward batch " + batchSeqNo, eex);
					throw eex;
				}

				// dbResolveBatch queues its statements on stmtList and executes them, so nothing
				// is committed until the next step.
				dbResolveBatch(dbContext, stmtList, objectStoreId, taskName, batch, countersMap, saToVerify);
				
				if ( islog )
					logger.traceDetail("dbResolveBatch OK, commit db transaction");

				// The counter updates are committed before verifySA, which reads StorageClass
				// through the call context's connection rather than this one.
				dbContext.commitConnection();

				stmtList.close();
				stmtList = null;

				// Setting the context to null stops the catch from rolling back and the finally
				// from closing a connection that is already done.
				dbContext.close();
				dbContext = null;

	                        // Scan daily.
        	                long curTime = System.currentTimeMillis();
                	        // Scan times are kept per object store. The first resolve for a store
                	        // scans, and later scans for it happen at most once per ONE_DAY across
                	        // all workers.
                	        boolean scanDue = false;
                	        // The check and update happen under one lock so that only one worker
                	        // per object store starts a scan per window. For example, with a scan
                	        // at time T, a resolve at T+23h skips it and one at T+25h scans again.
                	        synchronized (lastScanTimes) {
                	                Long last = (Long) lastScanTimes.get(objectStoreId);
                	                if (last == null || (curTime - last.longValue()) > ONE_DAY) {
                	                        lastScanTimes.put(objectStoreId, new Long(curTime));
                	                        scanDue = true;
                	                }
                	        }
                	        if(scanDue){
					if (islog)
						logger.traceDetail("Scanning all SA to check the closure date."); 
                                	Date currentDate = new Date(curTime);
	                                //All SA.
        	                        StorageAreaCache saCache = StorageAreaCache.getStorageAreaCacheForObjectStore(objectStoreId);
                	                Iterator saSetIt = saCache.getStorageAreaSet().iterator();
                        	        while(saSetIt.hasNext()){
						StorageAreaImpl sa = (StorageAreaImpl)saSetIt.next();
                	                        // An area qualifies when it has a closure date, is not
                	                        // already CLOSED, and DateCompare puts the current
                	                        // date after that date.
                	                        if ( true == sa.getProperties().isPropertyPresent("ClosureDate") && null != sa.get_ClosureDate() ){
        	                                	if( !ResourceStatus.CLOSED.equals(sa.get_ResourceStatus())){
        	                                        	Date closureDate = sa.get_ClosureDate();
	                	                                if( DateCompare.compareDates(currentDate, closureDate) > 0 ) {
								saToVerify.add(sa.get_Id());
								if (islog)
									logger.traceDetail("Added SA " +sa.get_Id()+ " to verify list. Closure date exceeded.");
							}
						}
					}
				}
			}
                        // Errors from verifySA reach the catch after the commit; with dbContext
                        // already null they are only logged.
                        if ( !saToVerify.isEmpty() )
                        {
                                verifySA(objectStoreId, saToVerify);
                        }
			}  // end-try
			catch (Throwable t)
			{
				// dbContext is non-null only if the failure came before the commit, which is the
				// only case where a rollback is issued.
				if ( dbContext != null )
				{
					logger.error("dbResolveBatch threw exception, rollback db transaction", t);
					dbContext.rollbackConnection();
				}
				else
				{
					logger.error("dbResolveBatch threw exception.", t);
				}
			}
        		finally
			{
                        	// Closes whatever the success path did not close.
                        	if ( stmtList != null )
				{
                                	stmtList.close();
                                	stmtList = null;
                        	}
                        	if ( dbContext != null )
				{
                                	dbContext.close();
                                	dbContext = null;
                                }
                	}
	        }
	}

	/**
	 * Builds and runs one pass of resolution. It pulls completed items, either all of them or up
	 * to one chunk, and aggregates their counters per area. It then queues an optional audit copy,
	 * a delete of the consumed queue rows, and one StorageClass update per non-deleted area in the
	 * counters map, and executes them together. The caller owns the transaction.
	 */
	static void dbResolveBatch(DBContext dbContext, DBStatementList stmtList, com.fentanix.api.util.Id objectStoreId, String taskName, final RollFwdBatch batch, HashMap countersMap, ArrayList saToVerify)
	{
		boolean islog = logger.isDetailTraceEnabled();
		if ( islog )
			logger.traceDetail("ContentQueueWorker.dbResolveBatch: resolving batch " + batch.getBatchSeqNo());

		final String tableName = com.fentanix.engine.content.RollFwdQueue.getGlobalInstance().getTableName();
		final String qualifiedTableName = dbContext.getQualifiedDBObjectName(tableName);

		int maxResolutionBatchSize = com.fentanix.engine.content.RollFwdQueue.getGlobalInstance().getMaxResolutionBatchSize();
		// A non-positive setting means the size limit never triggers chunking, so the whole batch
		// is deleted by session id unless items were discarded.
		if ( maxResolutionBatchSize <= 0 )
			{ maxResolutionBatchSize = 999999999; } // effectively unlimited batch size; delete by selector id

		// A non-positive chunk size falls back to 128 rows per pass.
		int partialResolutionChunkSize = RollFwdQueue.getGlobalInstance().getPartialResolutionChunkSize();
		if ( partialResolutionChunkSize <= 0 )
			{ partialResolutionChunkSize = 128; }

		final boolean auditContentQueueDelete = RollFwdQueue.getGlobalInstance().getAuditContentQueueDelete();

		boolean chunkDelete = false;
		// With discarded items, a delete by session id would also remove those rows, so only the
		// completed rows are deleted by seqnum. For example, with a size limit of 500 and 1200
		// completed items and a chunk of 128, resolveBatch makes ten passes: nine full ones and
		// one of 48.
		if ( batch.getDiscardedItemsCount() > 0 || batch.getCompletedCount() > maxResolutionBatchSize )
		{
			chunkDelete = true; // we'll do a multi-pass dequeue of requests and resolve Counters for each.
			if ( islog )
				logger.traceDetail("resolve batch using chunked delete");
		}

		long[] seqnos = null;
		int    seqnoCount = 0;
		if ( chunkDelete )
			{ seqnos = new long[partialResolutionChunkSize]; }

		int resolveCount = 0;
		while (batch.pullCompleted())
		{
			resolveCount++;
			if ( chunkDelete ) {
				seqnos[seqnoCount++] = batch.getSeqno();
			}

			// 1. Aggregate counters
			com.fentanix.api.util.Id storageAreaId = batch.getStorageAreaId();
			CountersRollup rollup = (CountersRollup) countersMap.get(storageAreaId);
			// A missing rollup only skips the counters. The request is still deleted with the
			// rest.
			if ( rollup == null ) {
				logger.warn("CountersRollup for Area " + storageAreaId + " is missing");
			}
			else {
				com.fentanix.engine.content.CommandEnum cmd = com.fentanix.engine.content.CommandEnum.getInstanceFromInt(batch.getCommandType());
				rollup.updateCounters(cmd, batch.getContentSize(), batch.getCeseqno());
			}


			// In chunked mode the loop stops at the chunk size, and the remaining completed items
			// wait for the next pass.
			if ( chunkDelete && seqnoCount >= partialResolutionChunkSize )
				break;
		}

		// Nothing was pulled, so no statements are added and stmtList stays empty.
		if ( resolveCount == 0 )
		{
			return;
		}

		DBStatement stmtAudit = null;
		StringBuffer sqlbufa = null;
		String sqlAudit = null;
		// The audit statement copies each row about to be deleted, and it is added to the list
		// before the delete. Oracle and DB2 get delete_seqnum from a sequence, while other
		// database types leave that column out. The batch number is inserted as a literal.
		if ( auditContentQueueDelete )
		{

			DatabaseType dbType = dbContext.getDBType();
			stmtAudit = new DBStatement(dbContext);
			sqlbufa = new StringBuffer(512);
			sqlbufa.append("INSERT INTO " + qualifiedTableName + "Audit (");
			if (dbType == DatabaseType.ORACLE || dbType == DatabaseType.DB2) {
				sqlbufa.append("delete_seqnum, ");
			}
			sqlbufa.append("seqnum_identity, object_id, object_class_id,");
			sqlbufa.append(" element_sequence_number, command_type, source_object_id, storage_area_id, content_size, serialized_data, lease_expiry_date, create_date, batch_seqno) SELECT ");
			if (dbType == DatabaseType.ORACLE) {
				sqlbufa.append(dbContext.getQualifiedDBObjectName("ContentQueueAuditSequence") + ".NEXTVAL,");
			} else if (dbType == DatabaseType.DB2) {
				sqlbufa.append("NEXTVAL FOR " + dbContext.getQualifiedDBObjectName("ContentQueueAuditSequence") + ",");
			}
			sqlbufa.append(" seqnum_identity, object_id, object_class_id, ");
			sqlbufa.append(" element_sequence_number, command_type, source_object_id, storage_area_id, content_size, serialized_data, lease_expiry_date, create_date, ");
			sqlbufa.append(batch.getBatchSeqNo());
			sqlbufa.append(" FROM " + qualifiedTableName + " WHERE ");
		}

		// 2. remove consumed roll-forward items
		DBStatement stmt = new DBStatement(dbContext);

		String sql = null;

		// Both statements get one placeholder per collected seqnum and the same bound values. For
		// example, three seqnums give "IN(?,?,?)".
		if ( chunkDelete )
		{
			if ( auditContentQueueDelete ) {
				sqlbufa.append("seqnum_identity IN(?");
				for ( int ii = 1; ii < seqnoCount; ii++ ) {
					sqlbufa.append(",?");
				}
				sqlbufa.append(")");

				sqlAudit = sqlbufa.toString();
			}

			StringBuffer sqlbuf = new StringBuffer(512);
			sqlbuf.append("DELETE FROM " + qualifiedTableName + " WHERE seqnum_identity IN(?");
			for ( int ii = 1; ii < seqnoCount; ii++ ) {
				sqlbuf.append(",?");
			}
			sqlbuf.append(")");

			sql = sqlbuf.toString();

			for ( int ii = 0; ii < seqnoCount; ii++ ) {
				Long val = seqnos[ii];
				stmt.addInBinding(val);
				if ( auditContentQueueDelete )
					stmtAudit.addInBinding(val);
			}
		}
		else
		{
			// Unchunked mode deletes every queue row whose session_id equals the batch's selector
			// id.
			if ( auditContentQueueDelete ) {
				sqlbufa.append("session_id = ?");

				sqlAudit = sqlbufa.toString();
				stmtAudit.addInBinding(batch.getSelectorId());
			}
			sql = new String("DELETE FROM " + qualifiedTableName + " WHERE session_id = ?");
			stmt.addInBinding(batch.getSelectorId());
		}

		if ( auditContentQueueDelete ) {
			stmtAudit.addSQL(sqlAudit);
			stmtList.addStatement(stmtAudit);
		}
		stmt.addSQL(sql);
		stmtList.addStatement(stmt);

		// 3. Update storage area counters
		TreeMap orderedRollup = new TreeMap();
		// Every rollup in the map is included, even for areas with no items in this chunk. Because
		// getValues resets the counters, a later pass adds only what accumulated since the
		// previous one, and zeros for the rest.
		Iterator it1 = countersMap.values().iterator();
		while ( it1.hasNext() ){
			CountersRollup rollup = (CountersRollup)it1.next();
			if ( islog )
				logger.traceDetail("add SA rollup to TreeMap: " + rollup.getStorageAreaId().toString());
			orderedRollup.put(rollup.getStorageAreaId().toString(), rollup);
		}

		Set st = orderedRollup.entrySet();
	    	if ( islog )
			logger.traceDetail("begin building StorageClass update statements");  // storage areas are processed in id order

		Iterator it = st.iterator();
		while ( it.hasNext() )
		{
			Map.Entry ent = (Map.Entry) it.next();
			if ( islog )
				logger.traceDetail("SA from ordered rollup: " + ent.getKey().toString());

			CountersRollup rollup = (CountersRollup) ent.getValue();
			// A deleted area has no StorageClass row to update and is not verified.
			if ( rollup.isDeletedArea() ) {
				logger.warn("not updating StorageClass stats for deleted Content Area " + rollup.getStorageAreaId());
				continue;
			}

			DBStatement rollStmt = new DBStatement(dbContext);

			rollStmt.addSQL(new StringBuilder().append("UPDATE ").append(rollStmt.getQualifiedDBObjectName("StorageClass")).append(" SET element_count = element_count + ?, ").append("element_kbytes = element_kbytes + ?, ").append("elements_created = elements_created + ?, ").append("elements_deleted = elements_deleted + ? ").append(" WHERE object_id = ?").toString());

			// The four values are count, kilobytes, created and deleted, matching the order of the
			// SET clause.
			Double[] values = rollup.getValues();
			rollStmt.addInBinding(values[0]);
			rollStmt.addInBinding(values[1]);
			rollStmt.addInBinding(values[2]);
			rollStmt.addInBinding(values[3]);
			rollStmt.addInBinding(rollup.getStorageAreaId());

			stmtList.addStatement(rollStmt);

                        // Unless legacySAPolicy is set, every area whose counters were updated is
                        // checked against its limits after the commit.
                        if ( ! BaseContentArea.legacySAPolicy ) {
                                saToVerify.add(rollup.getStorageAreaId());
				if (islog)
					logger.traceDetail("Added SA " +rollup.getStorageAreaId()+ " to verify list.");
                        }
		}
	    	if ( islog )
			logger.traceDetail("done building StorageClass update statements");

		// Runs the audit insert, the delete and the counter updates inside the caller's open
		// transaction.
		stmtList.executeAndCheckStatements();

		if ( islog )
			logger.traceDetail("resolved roll forward batch " + batch.getBatchSeqNo() + ". " + resolveCount + " requests resolved [via seqno=" + chunkDelete + "]");

		if ( logger.isSummaryTraceEnabled() ) {
			StringBuffer buf = new StringBuffer();
			buf.append("roll forward batch " + batch.getBatchSeqNo() + " resolved " + resolveCount + " items [via seqno=" + chunkDelete + "]. ");
			if ( batch.getDiscardedItemsCount() > 0 )
				buf.append("Discarded " + batch.getDiscardedItemsCount() + " items. ");
			if ( batch.getCompletedCount() > 0 )
				buf.append(batch.getCompletedCount() + " items remain to be resolved. ");
			if ( batch.getDeadAreaItemsCount() > 0 )
				buf.append("Purged " + batch.getDeadAreaItemsCount() + " items due to deleted Area.");

			logger.traceSummary(buf);
		}

	    	if ( com.fentanix.apiimpl.smm.PCH.isRunning ) {
		  updateRollForwardDispatcherPCH(taskName, "Requests Resolved", resolveCount );
		  // Batch-level counters are recorded only on the pass that leaves no completed items, so
		  // a chunked batch is counted once.
		  if ( batch.getCompletedCount() == 0 ) {
		    updateRollForwardDispatcherPCH(taskName, "Batches Resolved", 1 );
		    updateRollForwardDispatcherPCH(taskName, "Requests Re-queued for Retry", batch.getDiscardedItemsCount());
		    updateRollForwardDispatcherPCH(taskName, "Requests For Deleted Area Purged", batch.getDeadAreaItemsCount());
		  }
		}
	}

	/**
	 * Records nothing when the counter system is not running, the value is zero or negative, or
	 * the name is null.
	 */
	private static void updateRollForwardDispatcherPCH(String osName, String counter, int value)
	{
	    if ( com.fentanix.apiimpl.smm.PCH.isRunning && value > 0 && osName != null ) {
		com.fentanix.pch.Event rollforwardDispatcherEvent = com.fentanix.apiimpl.smm.PCH.lookupEventByObjectStore(osName, "Roll Forward Dispatcher", counter);
              	rollforwardDispatcherEvent.recordEvent(value);
	    }
	}

	/**
	 * For each area id, reads its StorageClass counters and status and may refresh the content
	 * area stats. An area that is not FULL or CLOSED is moved to FULL on reaching its count or
	 * size limit, or to CLOSED after its closure date. Standby areas of the policies that contain
	 * it are opened in the same update batch. A missing StorageClass row throws and ends the whole
	 * call.
	 */
	public static void verifySA(Id objectStoreId, ArrayList saToVerify)
      {
              boolean islog = logger.isDetailTraceEnabled();
              long curTime = System.currentTimeMillis();
              Date currentDate = new Date(curTime);
        Domain d = CallState.getCallContext().getDomain();
        ObjectStore os = Factory.ObjectStore.getInstance(d, objectStoreId);
              StorageAreaCache sac = StorageAreaCache.getStorageAreaCacheForObjectStore(objectStoreId);
              StoragePolicyCache spc = StoragePolicyCache.getStoragePolicyCacheForObjectStore(objectStoreId);
              ObjectStoreCache osc = ObjectStoreCache.getObjectStoreCache(objectStoreId);
              int ent = 0;
              // The loop is index-based so that an E_OBJECT_MODIFIED retry can reprocess the same
              // entry without advancing.
              while ( ent < saToVerify.size() ) {
                      Id saId = (Id)saToVerify.get(ent);
                      StorageAreaImpl sa = sac.getStorageArea(saId);
                      String saName = null;
                      if ( true == sa.getProperties().isPropertyPresent("DisplayName")) {
                              saName = sa.getProperties().getStringValue("DisplayName") + " " + sa.get_Id().toString();
                      }
                      else {
                              saName = sa.get_Id().toString();
                      }

	                // Uses the call context's connection, not the one resolveBatch just committed
	                // and closed.
	                com.fentanix.engine.dbpersist.DBStatement stmt = new com.fentanix.engine.dbpersist.DBStatement(CallState.getCallContext().getDBContext(objectStoreId));
        	        stmt.addSQL("SELECT element_count, element_kbytes, area_status, elements_created, elements_deleted FROM " + stmt.getQualifiedDBObjectName("StorageClass") + " WHERE object_id = ?");
	                stmt.addInBinding(saId);

	                long currentCount, currentKBytes, elementsCreated, elementsDeleted;
	                ResourceStatus currentStatus;
	                try {

        	        com.fentanix.engine.dbpersist.DBResult res = stmt.execute();
			if( false == res.nextRow() )
                	        throw new EngineRuntimeException(ExceptionCode.CONTENT_SA_UNKNOWN_STORAGE_AREA, saId);

	                // The columns are read as doubles and truncated to long, so 1023.9 kilobytes
	                // becomes 1023.
	                currentCount = (long)res.getDouble(0);
        	        currentKBytes = (long)res.getDouble(1);
	                currentStatus = ResourceStatus.getInstanceFromInt(res.getInt(2));
        	        elementsCreated = (long)res.getDouble(3);
	                elementsDeleted = (long)res.getDouble(4);
	                } finally {
                      stmt.close();
	                }

                      if ( islog )
                              logger.traceDetail("SA " + saName + " element_count=" + currentCount + " element_kbytes=" + currentKBytes + " ResourceStatus="+ currentStatus.getValue() +
				" elementsCreated=" + elementsCreated + " elementsDeleted=" + elementsDeleted);

			// refresh the content area stats with counters from database
                      if ( com.fentanix.apiimpl.smm.PCH.isRunning ) {
			BaseContentArea ca = sac.getContentArea(saId);
			long now = System.currentTimeMillis();
			ca.refreshStats(now, currentCount, currentKBytes, elementsCreated, elementsDeleted);
		      }

                // Areas that are already FULL or CLOSED are skipped with no update.
                if ( !ResourceStatus.FULL.equals(currentStatus) && !ResourceStatus.CLOSED.equals(currentStatus) ) {

					ResourceStatus transitionToStatus = null;

					// A limit is enforced only when its property is present, non-null and greater
					// than zero.
					boolean checkCount =
							( (true == sa.getProperties().isPropertyPresent("MaximumContentElements")) && (null != sa.get_MaximumContentElements()) && (sa.get_MaximumContentElements().longValue() > 0L) );
					boolean checkSize =
							( (true == sa.getProperties().isPropertyPresent("MaximumSizeKBytes")) && (null != sa.get_MaximumSizeKBytes()) && (sa.get_MaximumSizeKBytes().doubleValue() > 0) );

						// The comparison uses >=, so reaching the limit counts as full. A maximum
						// of 1000 elements with 1000 present gives FULL.
						if ( checkCount && currentCount >= sa.get_MaximumContentElements().longValue() ) {
							transitionToStatus = ResourceStatus.FULL;
							EngineRuntimeException ert = new EngineRuntimeException(
										ExceptionCode.CONTENT_SA_EXCEEDED_MAX_COUNT,
										new Object[]{saName, sa.get_MaximumContentElements()},
										ExceptionContext.CONTENT_SA_TRANSITIONING_TO_STATUS,
										new Object[]{saName, ResourceStatus.FULL.toString()});
							logger.warn(ert);
						}
						if ( checkSize && currentKBytes >= sa.get_MaximumSizeKBytes().longValue() )  {
							transitionToStatus = ResourceStatus.FULL;
							EngineRuntimeException ert = new EngineRuntimeException(
									ExceptionCode.CONTENT_SA_EXCEEDED_MAX_SIZE,
									new Object[]{saName, sa.get_MaximumSizeKBytes()},
									ExceptionContext.CONTENT_SA_TRANSITIONING_TO_STATUS,
									new Object[] { saName, ResourceStatus.FULL.toString()});
							logger.warn(ert);
						}
				// Checked last, so CLOSED overrides FULL when both apply.
				if ( true == sa.getProperties().isPropertyPresent("ClosureDate") && null != sa.get_ClosureDate() ) {
                                        Date closureDate = sa.get_ClosureDate();
                                        if( DateCompare.compareDates(currentDate, closureDate) > 0 ) {
                                                transitionToStatus = ResourceStatus.CLOSED;
                                                EngineRuntimeException ert = new EngineRuntimeException(
                                                                                        ExceptionCode.CONTENT_SA_EXCEEDED_CLOSURE_DATE,
                                                                                        new Object[]{saName, sa.get_ClosureDate()},
                                                                                        ExceptionContext.CONTENT_SA_TRANSITIONING_TO_STATUS,
                                                                                        new Object[]{saName, ResourceStatus.CLOSED.toString()});
                                                logger.warn(ert);
                                        }
                                }

					if ( transitionToStatus == null ) {
						ent++;
						continue;
					}

        	        	        // NO_REFRESH batch that commits the area's new status together
        	        	        // with any standby it opens.
        	        	        UpdatingBatch ub = UpdatingBatch.createUpdatingBatchInstance(CallState.getCallContext().getDomain(), RefreshMode.NO_REFRESH);

					sa.set_ResourceStatus(transitionToStatus);
                                      ub.add(sa, null);

					if ( islog )
						logger.traceDetail("SA " + saName + " to be transitioned to " + transitionToStatus);
					//NOW find the standby and make sure it's set to open!
					//First map each policy containing the current SA to its sorted standby areas.
					HashMap spByObjId = new HashMap();
					// Each policy that contains this area maps to its sorted standby list.
					// Policies whose list is empty are left out and get no standby.
					StoragePolicySet spSet = (StoragePolicySet)os.fetchProperty("StoragePolicies", null).getIndependentObjectSetValue();
					Iterator spSetIt = spSet.iterator();
					while(spSetIt.hasNext()){
						StoragePolicyImpl spImpl = (StoragePolicyImpl)spSetIt.next();
						if ( ContentStorage.storageAreaIsMemberOfPolicy(osc, spImpl, sa) ) {
							Id spId = spImpl.getObjectId();
							List sortedStandby = ContentStorage.getLowestPriorityStandbySAFromPolicyId(objectStoreId, spId);
							if( sortedStandby.size() > 0) spByObjId.put(spId, sortedStandby);
						}
					}
					//With a single policy, the first standby in its sorted list is opened.
					//With multiple policies, the standby shared by the most policies is opened, repeatedly, until every policy is covered.
					switch(spByObjId.size()){
						case 0:
							//We have no policies...ignore standby.
							break;
						// A single policy opens the first id in the list returned for it.
						case 1:{
							Iterator standbyList = spByObjId.values().iterator();
							if( standbyList.hasNext() ){
								List sortedStandby = (List)standbyList.next();
								Id standbyId = (Id)sortedStandby.get(0);
								StorageAreaImpl standbySA = sac.getStorageArea(standbyId);
								standbySA.set_ResourceStatus(ResourceStatus.OPEN);
								ub.add(standbySA, null);

			                                        if ( islog ) {
									String standbyName = null;
									if ( true == standbySA.getProperties().isPropertyPresent("DisplayName")) {
										standbyName = standbySA.getProperties().getStringValue("DisplayName") + " " + standbySA.get_Id().toString();
									}
									else {
										standbyName = standbySA.get_Id().toString();
									}
									if ( islog )
										logger.traceDetail("Standby SA " + standbyName + " to be transitioned to OPEN.");
								}
							}
							break;
						}
						// Greedy cover: count how many remaining policies list each standby, open
						// the one with the most, drop the policies it covers, and repeat. Ties go
						// to the first standby met in HashMap order, because the comparison is
						// strict. For example, P1[A,B], P2[B], P3[C] opens B for P1 and P2, then C
						// for P3.
						default:{
							Set spIdSet = spByObjId.keySet();
							while( spIdSet.size() > 0 ){
								//Build a map of each unique standby SA to the policies that point at it.
								HashMap standbyMap = new HashMap();
								Iterator spIdSetIt = spIdSet.iterator();
								while(spIdSetIt.hasNext()){
									Id spId = (Id)spIdSetIt.next();
									List sortedStandby = (List)spByObjId.get(spId);
	
									for( int i=0; i<sortedStandby.size(); i++ ){
										Id standbySA = (Id)sortedStandby.get(i);
										if( standbyMap.containsKey(standbySA) ){
											List spList = (List)standbyMap.get(standbySA);
											spList.add(spId);
										} else {
											List spList = new ArrayList();
											spList.add(spId);
	
											standbyMap.put(standbySA, spList);
										}
									}
								}
								//Now pick whichever standby SA represents the largest number of policies...that's our new standby choice.
								//from there we are going to remove all policies that point to this standby choice and repeat.
								Set standbySASet = standbyMap.entrySet();
								Iterator standbySASetIt = standbySASet.iterator();
	
								Id standbyIdToActivate = null;
								int highestPolicyCount = 0;
								while(standbySASetIt.hasNext()){
									Map.Entry entry = (Map.Entry)standbySASetIt.next();
									Id tempSA = (Id)entry.getKey();
									List tempSpList = (List)entry.getValue();
	
									if( tempSpList.size() > highestPolicyCount ){
										highestPolicyCount = tempSpList.size();
										standbyIdToActivate = tempSA;
									}
								}
		                                               	StorageAreaImpl standbySA = sac.getStorageArea(standbyIdToActivate);
								standbySA.set_ResourceStatus(ResourceStatus.OPEN);
								ub.add(standbySA, null);
			                                        if ( islog ) {
									String standbyName = null;
									if ( true == standbySA.getProperties().isPropertyPresent("DisplayName")) {
										standbyName = standbySA.getProperties().getStringValue("DisplayName") + " " + standbySA.get_Id().toString();
									}
									else {
										standbyName = standbySA.get_Id().toString();
									}
									if ( islog )
										logger.traceDetail("Standby SA " + standbyName + " to be transitioned to OPEN.");
								}
								//Drop all policies covered by the chosen standby.
								List spList = (List)standbyMap.get(standbyIdToActivate);
								try {
									// spIdSet is a key-set view, so removeAll also removes those
									// policies from spByObjId. Every list is non-empty, so each
									// round removes at least one policy and the loop ends.
									spIdSet.removeAll(spList);
								} catch ( Exception e ) {
				              			        logger.error("verifySA: Exception removing SP from Set. ", e);
									ent++;
								}
							}
							break;
						}
					}
					// Both flags are needed for the status update. Their previous values are saved
					// here and restored in finally.
					boolean original = CallState.getCallContext().getExecutionValues().setAllowResourceStatusChange(true);
						boolean securityCheckingDisabled = CallState.getCallContext().setSecurityCheckingDisabled(true);
                                      try {
                                                                    ub.updateBatch();

								    if ( islog )
                                            			logger.traceDetail("SA " + saName + " and standby update completed.");
								    ent++;
                                            } catch ( EngineRuntimeException ex ) {
                                                // On E_OBJECT_MODIFIED both caches are flushed and
                                                // reloaded, and ent is left unchanged, so the area
                                                // is read again and retried with fresh objects. Any
                                                // other error is logged and the loop moves to the
                                                // next area.
                                                if ( ex.getExceptionCode() == ExceptionCode.E_OBJECT_MODIFIED ) {
                                                          if ( islog )
							logger.traceDetail("updateBatch for SA " + saName + " got E_OBJECT_MODIFIED");

							StorageAreaCache.flushCache(objectStoreId, -1);
							StoragePolicyCache.flushCache(objectStoreId, -1);
							sac = StorageAreaCache.getStorageAreaCacheForObjectStore(objectStoreId);
							spc = StoragePolicyCache.getStoragePolicyCacheForObjectStore(objectStoreId);
						}
                                                else {
                                                        logger.error("verifySA updateBatch exception. ", ex);
							ent++;
                                                }
                      		    } finally {
							CallState.getCallContext().getExecutionValues().setAllowResourceStatusChange(original);
							CallState.getCallContext().setSecurityCheckingDisabled(securityCheckingDisabled);
                      		    }
                      } else {
                                   		ent++;
                      }
              }
      }

	/**
	 * Per-area counter deltas gathered while a batch is applied. A deleted-area rollup has a null
	 * content area and is never written to StorageClass.
	 */
	private class CountersRollup
	{
		private Id storageAreaId;
		private BaseContentArea storageArea;
		private boolean deletedAreaFlag = false;
		private long ceCount;
		private double ceKBytes;
		private long ceCreated;
		private long ceDeleted;

		protected CountersRollup(Id storageAreaId, BaseContentArea storageArea)
		{
			this.storageAreaId = storageAreaId;
			this.storageArea = storageArea;
		}
    
		/**
		 * Applies one request's effect to the deltas. FINALIZE_CONTENT with 2048 bytes adds one to
		 * count and to created, and 2.0 to kilobytes. The delete-all and second migrate commands
		 * treat the last argument as an element count. The other commands only record counter
		 * events.
		 */
		public void updateCounters(com.fentanix.engine.content.CommandEnum cmd, double contentSize, int ceSeqNoORCount)
		{
			if( cmd.equals(com.fentanix.engine.content.CommandEnum.FINALIZE_CONTENT) )
			{
				ceCount  += 1;
				ceCreated += 1;
				ceKBytes += (contentSize / 1024.0);
				updateRollForwardProcessedPCH("Finalize New Element", 1);
			}
			else if( cmd.equals(com.fentanix.engine.content.CommandEnum.DELETE_CONTENT_ELEMENT) )
			{
				ceCount  -= 1;
				ceDeleted += 1;
				ceKBytes -= (contentSize / 1024.0);
				updateRollForwardProcessedPCH("Delete Element",1);
			}
			else if( cmd.equals(com.fentanix.engine.content.CommandEnum.DELETE_ALL_ELEMENTS) )
			{
				// Here ceSeqNoORCount is the number of elements removed. Count falls and deleted
				// rises by that amount, and the whole content size is subtracted.
				ceCount  -= ceSeqNoORCount;
				ceDeleted += ceSeqNoORCount;
				ceKBytes -= (contentSize / 1024.0);

				updateRollForwardProcessedPCH("Delete All Elements", ceSeqNoORCount);
			}
			else if( cmd.equals(com.fentanix.engine.content.CommandEnum.FINALIZE_MOVE_CONTENT) )
			{
				ceCount += 1;
				ceCreated += 1;
				ceKBytes += (contentSize / 1024);
				updateRollForwardProcessedPCH("Finalize Moved Element", 1);
			}
			else if( cmd.equals(com.fentanix.engine.content.CommandEnum.MIGRATE_CONTENT) )
			{
				updateRollForwardProcessedPCH("Migrate Element", ceSeqNoORCount);
				updateRollForwardProcessedPCH("Migrate Document", 1);
			}
			else if( cmd.equals(com.fentanix.engine.content.CommandEnum.MIGRATE_CONTENT_2) )
			{
				ceCount -= ceSeqNoORCount;
				ceDeleted += ceSeqNoORCount;
				ceKBytes -= (contentSize / 1024.0);

				updateRollForwardProcessedPCH("Delete All Elements", ceSeqNoORCount);
				updateRollForwardProcessedPCH("Migrate Element", ceSeqNoORCount);
				updateRollForwardProcessedPCH("Migrate Document", 1);
			}
			else if( cmd.equals(com.fentanix.engine.content.CommandEnum.DELETE_FIXED_CONTENT) )
			{
				updateRollForwardProcessedPCH("Delete Fixed Content Element", ceSeqNoORCount);
				updateRollForwardProcessedPCH("Delete Fixed Content Document", 1);
			}
			else if( cmd.equals(com.fentanix.engine.content.CommandEnum.LOCKDOWN_FEDERATED_CONTENT) )
			{
				updateRollForwardProcessedPCH("Federated Lockdown", 1);
			}
	    	}

    		public void flagAsDeleted()
		{
			deletedAreaFlag = true;
		}

		public com.fentanix.api.util.Id getStorageAreaId()
		{
			return storageAreaId;
		}

		public BaseContentArea getStorageArea()
		{
			return storageArea;
		}

		public boolean isDeletedArea()
		{
			return deletedAreaFlag;
		}

		/**
		 * Returns the deltas and resets them to zero, so each call gives only what accumulated
		 * since the previous call.
		 */
		protected Double[] getValues()
		{
			Double[] vals = { new Double(ceCount), new Double(ceKBytes), new Double(ceCreated), new Double(ceDeleted) };

			ceCount = 0l;
			ceKBytes = 0d;
			ceCreated = 0l;
			ceDeleted = 0l;
			return vals;
		}

		private void updateRollForwardProcessedPCH(String counter, int value)
		{
			// Rollups for deleted areas have no content area, so they never record events.
			if ( com.fentanix.apiimpl.smm.PCH.isRunning && value > 0 && storageArea != null ) {
				com.fentanix.pch.Event rollforwardEvent = com.fentanix.apiimpl.smm.PCH.lookupEventByServerCategory("Roll Forward Processed", storageArea.getStorageArea().get_DisplayName(), counter);
				rollforwardEvent.recordEvent(value);
			}
		}
	}
}
