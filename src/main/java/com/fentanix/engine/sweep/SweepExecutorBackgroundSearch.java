package com.fentanix.engine.sweep;

import com.fentanix.api.collection.BinaryList;
import com.fentanix.api.collection.BooleanList;
import com.fentanix.api.collection.DateTimeList;
import com.fentanix.api.collection.EngineCollection;
import com.fentanix.api.collection.Float64List;
import com.fentanix.api.collection.IdList;
import com.fentanix.api.collection.Integer32List;
import com.fentanix.api.collection.StringList;
import com.fentanix.api.constants.Cardinality;
import com.fentanix.api.constants.TypeID;
import com.fentanix.api.core.EngineObject;
import com.fentanix.api.core.Factory;
import com.fentanix.api.core.IndependentlyPersistableObject;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.property.Properties;
import com.fentanix.api.property.Property;
import com.fentanix.api.query.RepositoryRow;
import com.fentanix.api.query.SearchSQL;
import com.fentanix.api.query.SearchScope;
import com.fentanix.api.sweep.CmAbstractSearchResult;
import com.fentanix.api.sweep.CmBackgroundSearch;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.collection.Paging;
import com.fentanix.apiimpl.collection.RepositoryRowCollectionImpl;
import com.fentanix.apiimpl.constants.SearchMode;
import com.fentanix.apiimpl.core.CmAbstractSearchResultImpl;
import com.fentanix.apiimpl.core.CmBackgroundSearchImpl;
import com.fentanix.apiimpl.core.EngineObjectImpl;
import com.fentanix.apiimpl.core.ObjectReferenceBase;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.property.PropertyImpl;
import com.fentanix.apiimpl.query.parser.DaphneQuery;
import com.fentanix.apiimpl.smm.PCH;
import com.fentanix.apiimpl.transport.SearchResponse;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.dbpersist.DBContext;
import com.fentanix.engine.gcd.GCDAttributeId;
import com.fentanix.engine.gcd.GCDHelper;
import com.fentanix.engine.metadatacache.ClassInfo;
import com.fentanix.engine.metadatacache.PropertyInfo;
import com.fentanix.engine.persist.BackgroundSearchPersister;
import com.fentanix.engine.retrieve.AdHocClassRetriever;
import com.fentanix.engine.sweep.handler.SweepHandler;
import com.fentanix.engine.util.DateCompare;
import com.fentanix.engine.util.Logger;
import com.fentanix.pch.Container;
import com.fentanix.pch.Event;

import java.math.BigDecimal;
import java.security.PrivilegedExceptionAction;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

public class SweepExecutorBackgroundSearch extends SweepExecutor
{
	private static Logger logger = Logger.getLogger(SweepExecutorBackgroundSearch.class, SubSystem.SweepFramework);
	private static final int maxQueryIterations = ConfigValueLookup
			.getValueAsInt("com.fentanix.engine.backgroundSearch.maxQueryIterations", 1);

	// Marker property put on each newly created search result
	private static final String propBackgroundSearchHandler = "@BackgroundSearchHandler";
	private static final int fromBackgroundSearchHandler = 1194684;

	private static final boolean pchRollup = ConfigValueLookup
			.getValueAsBoolean("SweepFramework.RollupBackgroundSearchCounters", false);

	private Id sessionId = null;
	private String pchSweepName = null;
	private String pchCountersName = null;

	// used for tracking searchContinuationCookie
	private String searchContinuationCookie = null;
	private String nextSearchContinuationCookie = null;
	private ClassInfo sweepTargetCi = null;

	// Long of restart time, or 0 if no backoff delay
	private long sweepBackoffRestart = 0;
	private long sweepBackoffDelay = 0;

	boolean atEndOfData = false;

	Boolean usesAggregation = null;

	BackgroundSearchPersister.SelectedList selectedList = null;

	BackgroundSearchPersister.GroupingSet groupingSet = null;

	DaphneQuery modifiedQuery = null;

	int numRowsExamined = 0;

	/**
	 * Constructor.
	 * 
	 * @param sweep the sweep object to execute
	 * @param objectStoreId the id of the object store
	 * @param handlerCache the sweep handler cache
	 * @param sweepConfig the sweep configuration
	 */
	public SweepExecutorBackgroundSearch(CmBackgroundSearch sweep, Id objectStoreId, SweepHandlerCache handlerCache,
			SweepConfiguration sweepConfig)
	{
		// Pass the CmBackgroundSearch object to the base class
		super(sweep, objectStoreId, handlerCache, sweepConfig);

		// Create a session id to be used as the lease holder
		sessionId = Id.createId();
		pchSweepName = "Background Search: " + sweep.get_DisplayName();
		logger.traceDetail("SweepExecutorBackgroundSearch, sessionId=" + sessionId + ", PCH Sweep Name=" + pchSweepName);
		// With rollup enabled, all background searches share one counter set instead of one per
		// class.
		pchCountersName = pchRollup ? "Background Searches Rollup" : "Background Search: " + sweep.getClassName();
		pchSetup(pchCountersName, getBaseClassName());

		// Find the target class info
		Property sweepTargetProp = null;
		if (!sweep.getProperties().isPropertyPresent("SweepTarget"))
		{ // The object may be partially instantiated, so re-fetch
			// A partially fetched search may lack SweepTarget, so it is fetched from the server
			// here.
			sweepTargetProp = sweep.fetchProperty("SweepTarget", null);
		}
		else
		{
			sweepTargetProp = sweep.getProperties().get("SweepTarget");
		}
		Id sweepTargetId = sweepTargetProp.getIdValue();
		sweepTargetCi = getSweepObjectStoreCache().getClassInfo(sweepTargetId);
	}

	/**
	 * Initialize the PCH container for the sweep executor, including the base table query and fetch events used by
	 * the background search sweep.
	 * 
	 * @param pchSweepName the name of the sweep to use for PCH counters
	 * @param baseName the base class name of the specific sweep subclass
	 */
	@Override
	protected void pchSetup(String pchSweepName, String baseName)
	{
		// Clear base table search filter queries since not used with this sweep type
		pchBaseTableFilteredQueries = null;

		if (PCH.isRunning)
		{
			// Look up the sweep's PCH container
			Container c = PCH.lookupChildContainerByObjectStore(this.getObjectStoreName(), "Sweep Framework",
					pchSweepName);

			// Queries duration
			if (pchBaseTableQueries == null)
			{
				Event e = PCH.lookupUserEventByContainer(c, "Queries");
				pchBaseTableQueries = PCH.lookupDurationByEvent(e, "Duration");
			}

			// Batches Fetched
			if (pchBaseTableFetching == null)
			{
				Event e = PCH.lookupUserEventByContainer(c, "Batches Fetched");
				pchBaseTableFetching = PCH.lookupDurationByEvent(e, "Duration");
			}
		}
		else
		{ // Disable base table events if PCH not running
			pchBaseTableQueries = null;
			pchBaseTableFetching = null;
		}

		// Call the super class only after setting up the above Events
		super.pchSetup(pchSweepName, baseName);
	}

	/**
	 * Attempt to start or join the sweep indicated by the CmSweep tied to this sweep executor.
	 * 
	 * @return true if started or joined, false if couldn't start or join
	 */
	@Override
	public boolean startOrJoinSweep()
	{
		boolean lg = logger.isDetailTraceEnabled();

		if (lg)
			logger.traceDetail(pchSweepName + " > startOrJoinSweep, sweep=" + this.getSweepObject().toString());

		CmBackgroundSearch bs = (CmBackgroundSearch) this.getSweepObject();
		int maxFailures = bs.get_MaximumFailures();

		// Sql to start the sweep
		StringBuffer sql = new StringBuffer(1024);
		sql.append("UPDATE " + this.getSweepTableName());
		sql.append(" SET start_date = " + this.getCurrentUTCDateFunction() + ",");
		sql.append("end_date = NULL,");
		sql.append("held_until_date = " + this.getLeaseUTCDurationFunction());
		sql.append(",lease_holder_id = ?");
		sql.append(",epoch_id = epoch_id + 1, modify_date = " + this.getCurrentUTCDateFunction());
		// Starting needs a row that was never started (start_date IS NULL), is enabled and lies
		// within its effective dates. A started sweep keeps searchContinuationCookie null, so the
		// search begins at the first page.
		sql.append(" WHERE object_id = ? AND start_date IS NULL");
		sql.append(" AND is_enabled = 1");
		sql.append(" AND (effective_begin_date <= " + this.getCurrentUTCDateFunction());
		sql.append(" OR effective_begin_date IS NULL)");
		sql.append(" AND (effective_end_date >= " + this.getCurrentUTCDateFunction());
		sql.append(" OR effective_end_date IS NULL)");
		Object[] params = new Object[] { sessionId, this.getCmSweepId() };

		// Sql to attempt join the sweep
		StringBuffer sql1 = new StringBuffer(1024);
		sql1.append("UPDATE " + this.getSweepTableName());
		sql1.append(" SET held_until_date = " + this.getLeaseUTCDurationFunction());
		sql1.append(",lease_holder_id = ?");
		sql1.append(",epoch_id = epoch_id + 1, modify_date = " + this.getCurrentUTCDateFunction());
		// Joining needs a started, unfinished sweep whose lease has expired and whose
		// failure_count is below MaximumFailures. Incrementing epoch_id marks each change of lease
		// holder.
		sql1.append(" WHERE object_id = ? AND start_date IS NOT NULL AND end_date IS NULL ");
		sql1.append(" AND is_enabled = 1");
		sql1.append(" AND failure_count < " + maxFailures);
		sql1.append(" AND (effective_begin_date <= " + this.getCurrentUTCDateFunction());
		sql1.append(" OR effective_begin_date IS NULL)");
		sql1.append(" AND (effective_end_date >= " + this.getCurrentUTCDateFunction());
		sql1.append(" OR effective_end_date IS NULL)");
		sql1.append(" AND held_until_date <= " + this.getCurrentUTCDateFunction());
		Object[] params1 = new Object[] { sessionId, this.getCmSweepId() };

		// Sql to get search continuation cookie after join effort
		StringBuffer sql2 = new StringBuffer(1024);
		sql2.append("SELECT search_continuation_cookie, failure_count FROM " + this.getSweepTableName());
		sql2.append(" WHERE object_id = ? AND lease_holder_id = ?");
		Object[] params2 = new Object[] { this.getCmSweepId(), sessionId };
		// The columns are read as the String and Integer that the casts below expect.
		int[] dataTypes2 = new int[] { 8, 6 };

		// Attempt to start the Sweep
		DBContext dbContext = this.getDBContext();
		try
		{
			if (this.pchStarted != null)
				this.pchStarted.start();
			long rows = dbUpdateCount(dbContext, sql.toString(), params, true);
			if (rows > 0)
			{
				if (this.pchStarted != null)
					this.pchStarted.stop(true);
				if (logger.isSummaryTraceEnabled())
					logger.traceSummary(pchSweepName + ": Started: " + this.getCmSweepId());
				return true;
			}

			// Proceed to attempt the join
			if (this.pchJoined != null)
				this.pchJoined.start();
			rows = dbUpdateCount(dbContext, sql1.toString(), params1, false);
			if (rows > 0)
			{
				// Get current value for the search_continuation_cookie
				LinkedList<Object> data = dbSelectRows(dbContext, sql2.toString(), params2, true, dataTypes2);
				if (data != null && data.size() > 0)
				{
					Object[] o = (Object[]) data.get(0);
					searchContinuationCookie = (String) o[0];
					int failureCount = (Integer) o[1];
					// A persisted failure count of zero clears any failures counted locally before
					// the join.
					if (failureCount == 0)
						resetExceptionCount();
					if (lg)
						logger.traceDetail(pchSweepName + ": searchContinuationCookie from Sweep table="
								+ searchContinuationCookie + ", failureCount=" + failureCount);
					if (this.pchJoined != null)
						this.pchJoined.stop(true);
					if (logger.isSummaryTraceEnabled())
						logger.traceSummary(pchSweepName + ": Joined: " + this.getCmSweepId());
					return true;
				}
				else
				{
					if (lg)
						logger.traceDetail(pchSweepName + ": didn't select the Sweep row, sweep not joined for "
								+ pchSweepName);
				}
			}
			else
				dbContext.commitConnection();
		}
		finally
		{
			closeDBContext(dbContext);
		}

		if (lg)
			logger.traceDetail(pchSweepName + ": didn't start or join sweep for " + pchSweepName + " : "
					+ this.getCmSweepId());
		return false;
	}

	/**
	 * Reserve a set of job handlers for execution. When this method returns it can provide anywhere from 1 to the
	 * specified maxWorkers number of handlers.
	 * 
	 * @param policies the array of job policy objects previously obtained that indicates what job work is required.
	 * @param maxWorkers max SweepHandlers to include in the returned array
	 * @param executor the SweepExecutor to use for the handler initialization SweepHandler
	 * @return an array of handlers, or null if none could be reserved
	 */
	@Override
	public SweepHandler[] reserveHandlers(Object[] policies, int maxWorkers, SweepExecutor executor)
	{
		boolean lg = logger.isDetailTraceEnabled();
		if (lg)
			logger.traceDetail(pchSweepName + " > reserveHandlers, maxWorkers=" + maxWorkers);

		// Reserve handlers - the list may return fewer handlers than requested.
		LinkedList<SweepHandler> handlerList = new LinkedList<SweepHandler>();
		// getHandlers is asked once per worker and must give one handler each time. The first
		// refusal stops reservation with whatever was obtained.
		for (int i = 0; i < maxWorkers; i++)
		{
			SweepHandler[] h = super.getHandlers(policies, executor);
			if (h != null)
			{
				_assert(h.length == 1, "h.length == 1 (reserveHandlers)");
				handlerList.add(h[0]);
			}
			else
			{
				if (lg)
					logger.traceDetail(pchSweepName + ": couldn't reserve all the handlers");
				break;
			}
		}
		if (handlerList.size() == 0)
		{
			if (lg)
				logger.traceDetail(pchSweepName + ": didn't reserve any handlers, returning null");
			return null;
		}

		// Convert the list to an array
		SweepHandler[] handlers = new SweepHandler[handlerList.size()];
		for (int handlerIndex = 0; handlerIndex < handlerList.size(); handlerIndex++)
		{
			handlers[handlerIndex] = handlerList.get(handlerIndex);
		}
		if (lg)
			logger.traceDetail(pchSweepName + ": reserved " + handlers.length + " job handlers");
		return handlers;
	}

	/**
	 * Obtain objects from the database. This method does not return null. This method obtains a batch of objects from
	 * the database for processing by the subclass. The number of objects returned may be less than the specified
	 * maxObjects.
	 * 
	 * @param policies the array of job policy objects previously obtained that indicates what job work is required.
	 * @param maxObjects the maximum number of objects to return
	 * @param counters current counters
	 * @param batchId an unique Id assigned to this fetch
	 * @param selectProperties not used by this sweep
	 * @return an array Objects: [0]-status
	 *         [1]-batch of independently persistable objects
	 */
	@Override
	public Object[] obtainObjects(Object[] policies, int maxObjects, SweepCounters counters, Id batchId,
			String selectProperties)
	{
		boolean lg = logger.isDetailTraceEnabled();
		if (lg)
			logger.traceDetail(pchSweepName + " > obtainObjects, maxObjects=" + maxObjects + ", batchId=" + batchId);

		atEndOfData = false;

		// This sweep only works with one policy
		_assert(policies.length == 1, "policies.length == 1 (obtainObjects)");
		_assert(policies[0] instanceof CmBackgroundSearch, "policies[0] instanceof CmBackgroundSearch (obtainObjects)");
		CmBackgroundSearchImpl bs = (CmBackgroundSearchImpl) policies[0];

		Object[] rsvp = null;
		String baseClassName = getBaseClassName();

		long startTm = System.currentTimeMillis();
		try
		{
			rsvp = performBackgroundSearchQuery(bs, searchContinuationCookie, maxObjects);
			if (rsvp == null)
			{ // No more results
				if (lg)
					logger.traceDetail(pchSweepName + ": no objects obtained via performBackgroundSearchQuery");
				Object[] rc = new Object[2];
				rc[0] = -1;
				rc[1] = null;
				atEndOfData = true;
				return rc;
			}
		}
		catch (EngineRuntimeException e)
		{
			// Differentiate between deadlock and other errors
			if (lg)
				logger.traceDetail(pchSweepName + ": performBackgroundSearchQuery threw: " + e.getLocalizedMessage());
			// A deadlock returns -3 so the query is retried, without counting it as a failure.
			if (e.getExceptionCode() == ExceptionCode.E_DEADLOCK_ERROR)
			{ // Simply return with deadlock error code to cause retry
				if (lg)
					logger.traceDetail(pchSweepName + ": will retry deadlocked sweep query");
				Object[] rc = new Object[2];
				rc[0] = -3;
				rc[1] = null;
				return rc;
			}

			// Write the exception count to the database before rethrowing
			if (isRecordableException(e))
			{
				this.incrementExceptionCount();
				recordFailure(checkExceptionCount(), lg, e.getMessage());
			}
			throw e;
		}
		// A Long in the first slot is reported as a query timeout in milliseconds, and -4 asks for
		// the query to be retried.
		if (rsvp[0] instanceof Long)
		{
			if (lg)
				logger.traceDetail(pchSweepName + ": background search query timed out after " + (Long) rsvp[0]
						+ " milliseconds, will retry query");
			Object[] rc = new Object[2];
			rc[0] = -4;
			rc[1] = null;
			return rc;
		}
		IndependentlyPersistableObject[] searchResults = (IndependentlyPersistableObject[]) rsvp[0];
		nextSearchContinuationCookie = (String) rsvp[1];
		if (logger.isModerateTraceEnabled())
			logger.traceModerate(pchSweepName + ": " + this.getCmSweepId() + " obtained " + searchResults.length
					+ " objects from " + baseClassName + " in " + (System.currentTimeMillis() - startTm)
					+ " milliseconds, currentContinuationCookie=" + searchContinuationCookie
					+ ", nextContinuationCookie=" + nextSearchContinuationCookie);

		_assert(searchResults != null, "serachResults != null (obtainObjects)");

		// Increment the various counters
		Long examinedCount = (Long) rsvp[2];
		if (pchObjectsObtained != null)
			pchObjectsObtained.recordEvent(examinedCount.intValue());
		counters.incExaminedCount(examinedCount.longValue());
		if (logger.isTimerTraceEnabled())
			logger.traceTimer(counters.toTraceString(true));

		Object[] rc = new Object[2];
		// -1 means no continuation cookie remains, so this is the last batch. -2 means more pages
		// follow.
		rc[0] = (nextSearchContinuationCookie == null) ? Integer.valueOf(-1) : Integer.valueOf(-2);
		rc[1] = searchResults;
		atEndOfData = rc[0].equals(-1);
		return rc;
	}

	private boolean isRecordableException(EngineRuntimeException e)
	{
		// All exceptions are recorded
		boolean isRecordable = false;
		// Every EngineRuntimeException that is not a deadlock counts toward the failure count.
		isRecordable = true;
		return isRecordable;
	}

	/**
	 * Wait for all workers to be complete. While workers are active the lease on the sweep row is advanced as
	 * needed; once no workers remain, failures are recorded or the counters and continuation cookie are persisted.
	 * 
	 * @param workers a LinkedList of SweepWorker objects
	 * @param maxWorkers the maximum number of workers required
	 * @param counters current count totals
	 * @return the amount of time in ms that the JobManager should delay, or a status code
	 */
	@Override
	public long waitForWorkers(LinkedList workers, int maxWorkers, SweepCounters counters)
	{
		boolean lg = logger.isDetailTraceEnabled();
		if (lg)
			logger.traceDetail(pchSweepName + " > waitForWorkers, maxWorkers=" + maxWorkers + ", totalWorkers="
					+ workers.size());

		// During a backoff no workers are examined; only the remaining delay is returned until the
		// restart time passes.
		if (sweepBackoffRestart > 0)
		{
			long curTime = System.currentTimeMillis();
			if (sweepBackoffRestart <= curTime)
			{
				if (lg)
					logger.traceDetail(pchSweepName + ": conintuing sweep after delay backoff of " + sweepBackoffDelay
							+ " seconds.");
				// If end of data was found, we need to keep sweepBackoffRestart set
				// until we return from the endSweep call
				if (!atEndOfData)
				{
					sweepBackoffRestart = 0;
					sweepBackoffDelay = 0;
				}
				return -20L;
			}
			long delayAmount = sweepBackoffRestart - curTime;
			if (lg)
				logger.traceDetail(pchSweepName + ": delay backoff of " + sweepBackoffDelay + " seconds requires "
						+ delayAmount + "ms.");
			return delayAmount;
		}

		// Remove all completed workers from the linked list
		LinkedList<SweepWorker> removedWorkers = this.removeWorkers();
		int completedWorkers = removedWorkers != null ? removedWorkers.size() : 0;

		int activeWorkers = workers.size();
		if (lg)
			logger.traceDetail(pchSweepName + ": activeWorkers=" + activeWorkers + ", completedWorkers="
					+ completedWorkers);

		// Check for exceptions from completed workers
		String lastFailureReason = null;
		long failingWorkerDuration = 0;
		if (removedWorkers != null)
		{
			int success = 0;
			int failure = 0;
			for (int i = 0; i < removedWorkers.size(); i++)
			{
				SweepWorker w = removedWorkers.get(i);
				Object o = w.getCompletionStatus();
				if (o != null && o instanceof Throwable)
				{
					Throwable t = (Throwable) o;
					lastFailureReason = t.toString();
					this.incrementExceptionCount();
					failure++;
					if (w.getExecutionDuration() > failingWorkerDuration)
						failingWorkerDuration = w.getExecutionDuration();
				}
				else
				{
					success++;
				}
			}

			// None of the workers failed
			if (success > 0 && failure == 0)
			{
				if (lg)
					logger.traceDetail(pchSweepName
							+ ": all completed background search workers were successful, count=" + success);
				resetExceptionCount();
			}
		}

		if (activeWorkers > 0)
		{ // Advance lease if required. The Background Search sweep will
			// only ever have one active worker at a time.
			long lastUpdate = 0;
			for (int i = 0; i < workers.size(); i++)
			{
				SweepWorker w = (SweepWorker) workers.get(i);
				lastUpdate = w.getLastLeaseUpdateTime();
				// Every worker carries sessionId as its batch id, the same id used as lease holder
				// on the sweep row.
				_assert(w.getBatchId() == sessionId, "w.getBatchId() == sessionId (waitForWorkers)");
				_assert(workers.size() == 1, "More than one worker was encountered by " + pchSweepName
						+ " in waitForWorkers().");

			}
			long leaseDuration = this.getLeaseDurationSeconds();
			// The lease is renewed once half its length has passed since the last update. For
			// example, with a 300 second lease, renewal happens after 150 seconds; with 301,
			// integer division also gives 150.
			if (System.currentTimeMillis() > lastUpdate + ((leaseDuration / 2) * 1000))
			{
				// Update the Sweep row to advance the lease
				if (lg)
					logger.traceDetail(pchSweepName + ": advance the lease on the BackgroundSearch object for "
							+ "lease holder=" + sessionId + ", lease expires in "
							+ ((lastUpdate / 1000) + leaseDuration - (System.currentTimeMillis() / 1000))
							+ " seconds");
				StringBuffer sql = new StringBuffer(1024);
				sql.append("UPDATE " + this.getSweepTableName() + " SET ");
				sql.append("held_until_date = " + this.getLeaseUTCDurationFunction());
				sql.append(",modify_date = " + this.getCurrentUTCDateFunction());
				sql.append(" WHERE object_id = ? AND lease_holder_id = ?");
				Object[] params = new Object[] { this.getCmSweepId(), sessionId };

				DBContext dbContext = this.getDBContext();
				try
				{
					if (this.pchLeaseExtended != null)
						this.pchLeaseExtended.start();
					long rows = dbUpdateCount(dbContext, sql.toString(), params, true);
					if (this.pchLeaseExtended != null)
						this.pchLeaseExtended.stop(true);
					_assert(rows <= 1, "rows <=1 (waitForWorkers)");
					if (rows > 0)
					{
						if (logger.isModerateTraceEnabled())
							logger.traceModerate(pchSweepName + ": " + this.getCmSweepId()
									+ " advanced the lease on BackgroundSearch row");
					}
					else
					{ // Assume we lost the lease on the CmSweep.
						if (lg)
							logger.traceDetail(pchSweepName + ": lease update, sweepId=" + this.getCmSweepId()
									+ ", didn't update the " + "BackgroundSearch row, leaseHolder=" + sessionId
									+ ", the lease may have been taken over by another executor");
					}
				}
				catch (EngineRuntimeException e)
				{
					// Differentiate between deadlock and other errors
					if (lg)
						logger.traceDetail("sweep table update threw: " + e.getLocalizedMessage());
					if (e.getExceptionCode() == ExceptionCode.E_DEADLOCK_ERROR)
					{ // Simply return with a short delay to wait and retry
						if (lg)
							logger.traceDetail(pchSweepName + ": will wait and retry deadlocked sweep update");
						return getWaitForWorkersShortDelay();
					}
					throw e;
				}
				finally
				{
					closeDBContext(dbContext);
				}
				// Update the last lease update time to prevent further calls to attempt update
				for (int i = 0; i < workers.size(); i++)
				{
					SweepWorker w = (SweepWorker) workers.get(i);
					w.resetLastLeaseUpdateTime();
				}
			}
			if (lg)
				logger.traceDetail(pchSweepName + ": activeWorkers= " + activeWorkers + ", completedWorkers= "
						+ completedWorkers + ", returning " + this.getWaitForWorkersDelay());
			return this.getWaitForWorkersDelay();
		}

		// Handle failure paths
		if (completedWorkers > 0)
		{
			int exceptionCount = super.checkExceptionCount();
			if (exceptionCount > 0)
			{ // Record the failure, and return failure
				return this.recordFailure(exceptionCount, lg, lastFailureReason);
			}
		}

		// Update the Sweep row to persist the searchContinuationCookie
		String countersText = counters.getSQLUpdateText(false);
		if (lg)
			logger.traceDetail("counters=" + countersText);
		// With no counters and no next cookie there is nothing to write. When counters exist
		// without a cookie, the stored cookie is set to null.
		if (countersText == null && nextSearchContinuationCookie == null)
		{ // Nothing to update for this execution cycle
			if (lg)
				logger.traceDetail(pchSweepName + ": sweep table update not needed");
			return -20L;
		}
		StringBuffer sql = new StringBuffer(1024);
		sql.append("UPDATE " + this.getSweepTableName() + " SET ");
		if (nextSearchContinuationCookie != null)
			sql.append("search_continuation_cookie = ?");
		else
			sql.append("search_continuation_cookie = null");
		sql.append(",held_until_date = " + this.getLeaseUTCDurationFunction());
		if (countersText != null)
		{
			sql.append("," + countersText);
		}
		sql.append(",modify_date = " + this.getCurrentUTCDateFunction());
		// Completed workers with no recorded failure clear the persisted failure count and reason.
		if (completedWorkers > 0)
		{
			sql.append(",failure_count = 0,last_failure_reason = null");
		}
		sql.append(" WHERE object_id = ? AND lease_holder_id = ?");
		Object[] params = nextSearchContinuationCookie != null
				? new Object[] { nextSearchContinuationCookie, this.getCmSweepId(), sessionId }
				: new Object[] { this.getCmSweepId(), sessionId };

		DBContext dbContext = this.getDBContext();
		try
		{
			if (this.pchLeaseExtended != null)
				this.pchLeaseExtended.start();
			long rows = dbUpdateCount(dbContext, sql.toString(), params, true);
			// Only after a successful write does the next cookie become the current one and the
			// counters reset. On a deadlock both are kept for the retry.
			if (rows > 0)
			{
				if (this.pchLeaseExtended != null)
					this.pchLeaseExtended.stop(true);
				if (logger.isModerateTraceEnabled())
					logger.traceModerate(pchSweepName + ": " + this.getCmSweepId()
							+ " updated searchContinuationCookie [" + nextSearchContinuationCookie + "] "
							+ counters.toTraceString(true));
				counters.reset();
				searchContinuationCookie = nextSearchContinuationCookie;
				nextSearchContinuationCookie = null;
				return -20L;
			}
			else
			{ // Assume we lost the lease on the CmSweep
				if (lg)
					logger.warn(pchSweepName + ": lost it's lease on CmSweep, terminating");
				return -21L;
			}
		}
		catch (EngineRuntimeException e)
		{
			if (lg)
				logger.traceDetail(pchSweepName + ": sweep table update threw: " + e.getLocalizedMessage());
			if (e.getExceptionCode() == ExceptionCode.E_DEADLOCK_ERROR)
			{
				if (lg)
					logger.traceDetail(pchSweepName + ": will wait and retry deadlocked sweep update");
				return getWaitForWorkersShortDelay();
			}
			throw e;
		}
		finally
		{
			closeDBContext(dbContext);
		}
	}

	private long recordFailure(int exceptionCount, boolean lg, String lastFailureReason)
	{
		// Hold off the sweep
		long retryWaitInterval = super.getRetryWaitIntervalSeconds();
		long retryWaitMax = super.getJobRetryWaitMax();
		long heldUntilSeconds = this.computeHeldUntilSeconds(exceptionCount, retryWaitInterval, retryWaitMax);

		// Check the failure to see if we have exceeded the maximum - if so we will
		// terminate the executor
		CmBackgroundSearch bs = (CmBackgroundSearch) this.getSweepObject();
		int maxFailures = bs.get_MaximumFailures();
		// A count above MaximumFailures ends the executor and releases the lease. Any lower count
		// yields a backoff in milliseconds, which waitForWorkers then counts down.
		long returnValue = (exceptionCount > maxFailures) ? -21L : heldUntilSeconds * 1000;

		DBContext dbContext = this.getDBContext();
		try
		{
			StringBuffer sql = new StringBuffer(1024);
			sql.append("UPDATE " + this.getSweepTableName() + " SET ");
			if (returnValue == -21L)
			{
				if (lg)
					logger.traceDetail(pchSweepName + ": maximum failures exceeded (" + exceptionCount
							+ ") - terminating executor.");
				sql.append("lease_holder_id = NULL");
			}
			else
			{
				if (lg)
					logger.traceDetail(pchSweepName + ": backoff BackgroundSearch by " + heldUntilSeconds + " seconds");
				sql.append("held_until_date = ");
				// The row is held for the backoff plus one lease length, so the join query, which
				// needs held_until_date to have passed, keeps other executors out during the
				// backoff. For example, a 60 second backoff with a 300 second lease holds the row
				// for 360 seconds, while this executor resumes after 60000 ms.
				sql.append(this.getUTCDurationFunction(dbContext, heldUntilSeconds + this.getLeaseDurationSeconds()));
				sweepBackoffRestart = System.currentTimeMillis() + returnValue;
				sweepBackoffDelay = heldUntilSeconds;
				// The failed batch's cookie is kept as the next cookie, so the persisted position
				// stays at the start of the failed batch and that batch is read again after the
				// backoff.
				nextSearchContinuationCookie = searchContinuationCookie;
			}
			sql.append(",modify_date = " + this.getCurrentUTCDateFunction());
			sql.append(",failure_count = failure_count + 1, ");
			sql.append("last_failure_reason = ?");
			sql.append(" WHERE object_id = ? AND lease_holder_id = ?");
			Object[] params = new Object[] { lastFailureReason != null ? lastFailureReason : "", this.getCmSweepId(),
					sessionId };
			long rows = dbUpdateCount(dbContext, sql.toString(), params, true);
			if (lg)
				logger.traceDetail(pchSweepName + ": backoff BackgroundSearch updated " + rows
						+ " Sweep rows, returnValue=" + returnValue);
			// No row updated means this session no longer holds the lease, so the backoff is
			// dropped and the executor ends instead.
			if (rows == 0 && (returnValue != -21L))
			{
				logger.warn(pchSweepName + ": could not update sweep failure count to " + exceptionCount
						+ " - probably due to expired lease.  "
						+ "BackgroundSearch executor will terminate and retry later.");
				returnValue = -21L;
			}
			if (returnValue == -21L)
			{
				sweepBackoffRestart = 0;
				sweepBackoffDelay = 0;
			}
		}
		finally
		{
			this.closeDBContext(dbContext);
		}
		return returnValue;
	}

	/**
	 * Split the objects into batches and start a worker for each batch; handlers not used by a worker are returned.
	 * 
	 * @param workers a LinkedList to populate with SweepWorker objects
	 * @param handlers the array of handlers to use for the workers
	 * @param policies the array of policies that caused this job work to be created
	 * @param objects the job objects to be processed.
	 * @param batchId an unique Id assigned to this fetch
	 */
	@Override
	public void startWorkers(LinkedList workers, SweepHandler[] handlers, Object[] policies,
			IndependentlyPersistableObject[] objects, Id batchId)
	{
		boolean lg = logger.isDetailTraceEnabled();
		if (lg)
			logger.traceDetail(pchSweepName + " > startWorkers, handlers=" + handlers.length + ", batchId=" + batchId
					+ ", sessionId=" + sessionId);

		// Determine the required number, batch size
		int mxWorkers = handlers.length;
		_assert(mxWorkers > 0, "mxWorkers > 0 (startWorkers)");
		// Objects are split evenly and the last worker takes the remainder. For example, 10
		// objects and 3 handlers give batches of 3, 3 and 4. With 2 objects and 3 handlers,
		// itemsPerBatch is 0, so one worker takes both and the other two handlers are returned.
		int itemsPerBatch = objects.length / mxWorkers;
		if (itemsPerBatch < 1)
			mxWorkers = 1;
		if (lg)
			logger.traceDetail(pchSweepName + ": objects=" + objects.length + ", itemsPerBatch=" + itemsPerBatch
					+ ", mxWorkers=" + mxWorkers);

		// Spawn workers to process the list object - we track the number of workers started here
		// to ensure correct execution after an error occurs.
		int currentIndex = 0;
		int remainObjects = objects.length;
		int workersStarted = 0;
		try
		{
			for (int workerIndex = 0; workerIndex < mxWorkers; workerIndex++)
			{
				SweepHandler[] h = new SweepHandler[1];
				h[0] = handlers[workerIndex];
				IndependentlyPersistableObject[] objs = null;

				// Handle the case of the last batch - it must contain all remaining objects if any
				if (workerIndex == mxWorkers - 1)
				{
					objs = new IndependentlyPersistableObject[remainObjects];
					System.arraycopy(objects, currentIndex, objs, 0, remainObjects);
					currentIndex += remainObjects;
					remainObjects = 0;
				}
				else
				{
					objs = new IndependentlyPersistableObject[itemsPerBatch];
					System.arraycopy(objects, currentIndex, objs, 0, itemsPerBatch);
					currentIndex += itemsPerBatch;
					remainObjects -= itemsPerBatch;
				}
				if (lg)
					logger.traceDetail(pchSweepName + ": worker [" + workerIndex + "] batch of " + objs.length
							+ " objects, leaseId: " + sessionId + ", nextSearchContinuationCookie: "
							+ nextSearchContinuationCookie);
				// The count rises before startWorker, so a handler whose startWorker call throws
				// is treated as used and is not returned below.
				workersStarted++;
				this.startWorker(workers, policies, objs, sessionId, h, pchCountersName, this);
			}

			// Verify the algorithm
			_assert(remainObjects == 0, "remainObjects == 0 (startWorkers)");
			_assert(currentIndex == objects.length, "currentIndex == objects.length (startWorkers)");
		}
		finally
		{ // Return the handlers not used by a started worker
			for (int workerIndex = workersStarted; workerIndex < handlers.length; workerIndex++)
			{
				SweepHandler[] h = new SweepHandler[1];
				h[0] = handlers[workerIndex];
				this.returnHandlers(h);
			}
		}
	}

	/**
	 * Indicate a detected end of sweep condition. Marks the sweep row as ended if this executor still holds the
	 * lease. This method may be called more than once at the end of the sweep.
	 * 
	 * @param endOfData true if the end of data was encountered else false for end of time slot
	 * @param workers the current worker queue
	 * @param counters counters
	 * @return a delay in ms or a status code for the JobManager
	 */
	@Override
	public long endSweep(boolean endOfData, LinkedList workers, SweepCounters counters)
	{
		boolean lg = logger.isDetailTraceEnabled();
		if (lg)
			logger.traceDetail(pchSweepName + " > endSweep");

		// At end of data during a failure backoff, the backoff is cleared and 0 is returned
		// without ending the sweep. The search then resumes from the kept cookie instead of
		// closing on a failed batch.
		if (endOfData && sweepBackoffRestart != 0)
		{ // During a backoff of a failure; don't allow end-of-sweep
			sweepBackoffRestart = 0;
			sweepBackoffDelay = 0;
			return 0;
		}

		super.flushJobHandlers();
		StringBuffer sql = new StringBuffer(1024);
		sql.append("UPDATE " + this.getSweepTableName());
		sql.append(" SET end_date = " + this.getCurrentUTCDateFunction() + ",");
		sql.append("held_until_date = NULL, lease_holder_id = NULL");
		sql.append(",epoch_id = epoch_id + 1, modify_date = " + this.getCurrentUTCDateFunction());
		sql.append(" WHERE object_id = ? ");
		// Requiring end_date IS NULL and this lease holder makes repeat calls harmless. Later
		// calls update no row and so trigger no event.
		sql.append("AND end_date IS NULL AND lease_holder_id = ?");
		Object[] params = new Object[] { this.getCmSweepId(), sessionId };

		boolean triggerEvent = false;
		DBContext dbContext = this.getDBContext();
		try
		{
			if (this.pchEnded != null)
				this.pchEnded.start();
			long rows = dbUpdateCount(dbContext, sql.toString(), params, true);
			if (rows > 0)
			{
				triggerEvent = true;
				if (this.pchEnded != null)
					this.pchEnded.stop(true);
				if (logger.isSummaryTraceEnabled())
					logger.traceSummary(pchSweepName + ": Ended " + pchSweepName + " : " + this.getCmSweepId() + " "
							+ this.getSweepEndState());
			}
			else if (logger.isSummaryTraceEnabled())
				logger.traceSummary(pchSweepName + ": Detected end of sweep " + this.getCmSweepId()
						+ " local counters " + counters.toTraceString(false));
		}
		catch (EngineRuntimeException e)
		{
			if (lg)
				logger.traceDetail(pchSweepName + ": sweep table update threw: " + e.getLocalizedMessage());
			if (e.getExceptionCode() == ExceptionCode.E_DEADLOCK_ERROR)
			{
				if (lg)
					logger.traceDetail(pchSweepName + ": will wait and retry deadlocked sweep update");
				// A deadlock returns -11 so the end update is retried. The sweep is not ended and
				// no event is triggered.
				return -11L;
			}
			throw e;
		}
		finally
		{
			closeDBContext(dbContext);
		}

		// Trigger an event if sweep ended
		if (triggerEvent)
			this.triggerEvent("CmBackgroundSearch", pchSweepName);
		return -10L;
	}

	/**
	 * This method should not be called. System error if called.
	 */
	@Override
	public void endSweepReport()
	{
		logger.warn(pchSweepName + " > unexpected call to job sweep endSweepReport");
	}

	// This method is a no-op for this type of sweep
	@Override
	public void outsideOfTimeslotUpdate(SweepCounters counters)
	{
	}

	// This method is a no-op for this type of sweep
	@Override
	public void notifyQueueInsert()
	{
	}

	/**
	 * Perform the BackgroundSearch query with the appropriate credentials.
	 * 
	 * @param bs The search object
	 * @param continuationCookie Current continuation cookie or null
	 * @return Object[] with the following format:
	 *         [0] -- IndependentlyPersistableObject[] search results
	 *         [1] -- next continuation cookie or null at end of sweep
	 *         [2] -- Number of rows returned from query
	 *         -or-
	 *         null when there are no more results.
	 */
	private Object[] performBackgroundSearchQuery(CmBackgroundSearchImpl bs, String continuationCookie, int maxObjects)
	{
		// Query as the BackgroundSearch.Owner
		String owner = bs.getProperties().getStringValue("Owner");
		// The query runs under the search's Owner, so it returns only what that user can access.
		return (Object[]) CallState.doAs(owner, new PerformQueryAs(bs, continuationCookie, maxObjects));
	}

	/**
	 * Performs the background search query and builds the search results.
	 */
	class PerformQueryAs implements PrivilegedExceptionAction<Object>
	{
		CmBackgroundSearchImpl bs = null;
		String continuationCookie = null;
		int maxObjects = 0;
		boolean makeCaseInsensitive = false;

		PerformQueryAs(CmBackgroundSearchImpl bs, String continuationCookie, int maxObjects)
		{
			this.bs = bs;
			this.continuationCookie = continuationCookie;
			this.maxObjects = maxObjects;

			// Grouping is case-insensitive when the store is, or when the GCD forces it for a
			// case-sensitive store.
			makeCaseInsensitive = !getSweepObjectStoreCache().isCaseSensitive();
			if (!makeCaseInsensitive)
			{
				// Check the GCD level for case-insensitive override
				Boolean fcisGcdValue = GCDHelper.getObject(objectStoreId).getBooleanValue(
						GCDAttributeId.FORCE_CASE_INSENSITIVE_SEARCH, 0);
				if (fcisGcdValue != null)
					makeCaseInsensitive = fcisGcdValue;
			}
		}

		@Override
		public Object run() throws Exception
		{
			try
			{
				// Retrieve the original unmodified query
				String effectiveSQL = bs.get_EffectiveSQL();

				// This is reloaded from the search object on every call. The increments in the
				// loop below add only this call's rows to it.
				numRowsExamined = bs.get_ExaminedObjectCount();

				// Parse and modify the query statement
				DBContext dbContext = CallState.getCallContext().getDBContext(objectStoreId);
				// The parse and the aggregate analysis run once per executor. selectedList,
				// groupingSet and usesAggregation are all set here, and later code relies on them
				// being non-null.
				if (modifiedQuery == null)
				{
					DaphneQuery rootNode = AdHocClassRetriever.parseDaphneQuery(dbContext, effectiveSQL);
					modifiedQuery = determineAggregateExpressions(bs, rootNode);
				}

				// If the MaximumExaminedRowCount limit has already been exceeded, return null
				// which creates behavior as if the search returned no results
				if (groupingSet.getMaximumExaminedRowCount() > 0
						&& groupingSet.getMaximumExaminedRowCount() <= numRowsExamined)
				{
					return null;
				}

				// Debugging
				if (logger.isDetailTraceEnabled())
				{
					StringBuffer sb = new StringBuffer();
					BackgroundSearchPersister.dumpNodeToBuffer(sb, "", modifiedQuery);
					logger.traceDetail(sweepTargetCi.getSymbolicClassName() + ": Query tree: \n" + sb.toString());
				}

				// Execute the query utilizing the page size matching the handler
				// batch size
				HashMap<String, CmAbstractSearchResult> searchResults = new HashMap<String, CmAbstractSearchResult>();
				String nextContinuationCookie = continuationCookie;
				Id sourceObjectStoreId = BackgroundSearchPersister.getSourceOSId(bs, objectStoreId);
				int totalRows = 0;
				int maxIterations = maxQueryIterations;
				// A configured value below 1 is raised to 1, so at least one page is always read.
				if (maxQueryIterations < 1)
					maxIterations = 1;
				// Reading stops once maxObjects results exist or maxIterations * maxObjects rows
				// have been read. For example, with maxObjects 100 and maxQueryIterations 3, an
				// aggregated search may read up to 300 rows to fill fewer results. With the
				// default of 1, at most 100 rows are read.
				while (searchResults.size() < maxObjects && totalRows < maxIterations * maxObjects)
				{
					// Execute the query
					SearchResponse searchResponse = null;
					if (pchBaseTableQueries != null)
					{
						pchBaseTableQueries.start();
					}
					try
					{
						searchResponse = AdHocClassRetriever.executeSearchPage(sourceObjectStoreId, effectiveSQL,
								modifiedQuery, null, // PropertyFilter
								maxObjects, SearchMode.ROWS, nextContinuationCookie);
					}
					finally
					{
						// Record queries duration
						if (pchBaseTableQueries != null)
						{
							pchBaseTableQueries.stop(true);
						}
					}

					// Process the result set
					if (pchBaseTableFetching != null)
						pchBaseTableFetching.start();
					try
					{
						RepositoryRowCollectionImpl rrci = searchResponse.getRepositoryRowSet();

						Paging p = rrci.getPaging();
						nextContinuationCookie = p.getContinuation();

						// Page size actually used, to stop at the page boundary
						Integer actualPageSize = p.getPageSize();

						// Iterate through the result set, creating CmAbstractSearchResult
						// objects and initializing them with the repository
						// row values returned and the existing ASR property values.
						ObjectStore objectStore = bs.getObjectStore();
						boolean allowTruncation = bs.getBooleanPropVal("AllowStringTruncation");
						int numResults = 0;
						for (Iterator<RepositoryRow> rrIter = rrci.iterator(); rrIter.hasNext();)
						{
							RepositoryRow rr = rrIter.next();
							totalRows++;
							Properties rrProps = rr.getProperties();

							// Update the existing search result for this row, or create a new one
							// with a temporary id
							CmAbstractSearchResultImpl asr = (CmAbstractSearchResultImpl) getSearchResult(objectStore,
									rrProps, searchResults);

							// Set the search result properties from the repository row
							for (int i = 0; i < selectedList.numSelectedItems(); i++)
							{
								BackgroundSearchPersister.SelectedItem si = selectedList.getSelectedItem(i);
								PropertyInfo asrPi = getTargetPropertyInfo(si.getTargetName());
								if (asrPi != null)
								{
									// Get the corresponding property from the repository row
									// using the name of the Select Item
									PropertyImpl rrProp = (PropertyImpl) rrProps.find(si.getResultName());
									if (rrProp != null)
									{
										setTargetValue(si, asr, rrProp, asrPi, allowTruncation);
									}
								}
							}

							// Check if we should end the query
							numResults++;
							numRowsExamined++;

							// Have we hit the appropriate limit
							if (groupingSet.getMaximumExaminedRowCount() > 0
									&& groupingSet.getMaximumExaminedRowCount() <= numRowsExamined
									|| actualPageSize != null && numResults == actualPageSize)
							{
								break;
							}
						}

						// Continue with the next page while there are results and a cookie;
						// otherwise stop, returning null if nothing was found at all.
						if (numResults != 0 && nextContinuationCookie != null
								&& !(groupingSet.getMaximumExaminedRowCount() > 0
										&& groupingSet.getMaximumExaminedRowCount() <= numRowsExamined))
						{
							continue;
						}
						else if (searchResults.size() == 0 && nextContinuationCookie == null)
						{ // No more results
							// Null is returned only when nothing was collected and no cookie
							// remains. obtainObjects treats that as end of data.
							return null;
						}
					}
					finally
					{ // Record duration
						if (pchBaseTableFetching != null)
							pchBaseTableFetching.stop(true);
					}
					break;
				}

				IndependentlyPersistableObject[] ipos = new IndependentlyPersistableObject[searchResults.size()];
				Object[] rc = new Object[3];
				rc[0] = searchResults.values().toArray(ipos);
				rc[1] = nextContinuationCookie;
				// This holds the rows read across all pages in this call, which can exceed the
				// number of results when rows are grouped.
				rc[2] = (long) totalRows;
				return rc;
			}
			catch (EngineRuntimeException ere)
			{
				if (modifiedQuery != null && logger.isDetailTraceEnabled())
				{
					StringBuffer sb = new StringBuffer();
					BackgroundSearchPersister.dumpNodeToBuffer(sb, "", modifiedQuery);
					logger.traceDetail(sweepTargetCi.getSymbolicClassName() + ": Query tree triggering exception:'"
							+ ere.getMessage() + "'\n" + sb.toString());
				}
				throw ere;
			}
		}

		PropertyInfo getTargetPropertyInfo(String targetName)
		{
			PropertyInfo targetPi = sweepTargetCi.getPropertyInfoNoError(targetName);
			// System-owned target properties are never set from search rows. Returning null makes
			// the caller skip them.
			if (targetPi != null && targetPi.isSystemOwnedProperty())
			{
				if (logger.isDetailTraceEnabled())
				{
					logger.traceDetail("WARNING: Property '" + targetName + "' on CmAbstractSearchResult '"
							+ sweepTargetCi.getSymbolicClassName() + "' cannot be set from the search results "
							+ "because it is a System-owned property.  Continuing...");
				}
				targetPi = null;
			}
			return targetPi;
		}

		/**
		 * Return the search result for a row: for aggregated searches the existing result for the row's group if one
		 * is found, otherwise a newly created result.
		 */
		CmAbstractSearchResult getSearchResult(ObjectStore objectStore, Properties props,
				HashMap<String, CmAbstractSearchResult> searchResults)
		{
			CmAbstractSearchResult asr = null;
			Id asrId = getSweepObjectStoreCache().createId();
			// Non-aggregated rows are keyed by a fresh Id, so every row becomes its own result.
			String resultsKey = asrId.toString();
			// This unboxes usesAggregation, so it must not run before
			// determineAggregateExpressions has set it. run guarantees that order.
			if (usesAggregation)
			{
				// Look up the group's result, querying for a persisted one if not yet seen
				resultsKey = groupingSet.getHashKey(props);
				if (makeCaseInsensitive)
					resultsKey = resultsKey.toLowerCase();
				asr = searchResults.get(resultsKey);
				if (asr == null)
				{
					// A group not yet seen in this call is looked for among results already
					// persisted, so aggregates continue across batches instead of restarting.
					asr = queryForASR(objectStore, props);
					if (asr != null)
						searchResults.put(resultsKey, asr);
				}

				// If a result was found, use it. Otherwise
				// continue to create a new ASR.
				if (asr != null)
					return asr;
			}

			// Create an empty instance of the target class
			asr = Factory.CmAbstractSearchResult.createInstance(objectStore,
					sweepTargetCi.getSymbolicClassName(), asrId);

			// Add the Id property back to the object
			asr.getProperties().putValue("Id", asrId);

			// Initialize the search
			asr.set_BackgroundSearch(bs);

			// Mark the result as created by the background search handler
			asr.getProperties().putValue(propBackgroundSearchHandler, fromBackgroundSearchHandler);
			searchResults.put(resultsKey, asr);
			return asr;
		}

		/**
		 * Build the selected list and grouping set and determine the modified query.
		 * 
		 * @param bs The CmBackgroundSearch object
		 * @param rootNode the parsed query
		 * @return the modified query
		 */
		DaphneQuery determineAggregateExpressions(CmBackgroundSearchImpl bs, DaphneQuery rootNode)
		{
			// Build the Select List
			if (modifiedQuery == null)
			{
				selectedList = new BackgroundSearchPersister.SelectedList(rootNode);
				usesAggregation = selectedList.hasAggregates();
				Property useOrderByProp = bs.getPropertyWithValueSet("OrderByGroupedProperties");
				boolean useOrderBy = useOrderByProp != null ? useOrderByProp.getBooleanValue() : true;
				Property maximumExaminedRowCountProp = bs.getPropertyWithValueSet("MaximumExaminedRowCount");
				int maximumExaminedRowCount = maximumExaminedRowCountProp != null ? maximumExaminedRowCountProp
						.getInteger32Value() : 0;
				groupingSet = new BackgroundSearchPersister.GroupingSet(rootNode, selectedList, useOrderBy,
						maximumExaminedRowCount);
				modifiedQuery = groupingSet.getModifiedQuery();
			}

			return modifiedQuery;
		}

		CmAbstractSearchResult queryForASR(ObjectStore objectStore, Properties props)
		{

			boolean allowTruncation = bs.getBooleanPropVal("AllowStringTruncation");

			String sqlString = "SELECT * FROM " + sweepTargetCi.getSymbolicClassName() + " WHERE "
					+ groupingSet.getWhereClause(getCmSweepId(), props, allowTruncation, sweepTargetCi);
			if (logger.isDetailTraceEnabled())
				logger.traceDetail(pchSweepName + ":queryForASR built SQL: '" + sqlString + "'");
			SearchSQL sql = new SearchSQL(sqlString);
			SearchScope ss = new SearchScope(objectStore);
			EngineCollection eoc = ss.fetchObjects(sql, null, null, Boolean.FALSE);
			EngineObject eo = null;
			Iterator iter = eoc.iterator();
			if (iter.hasNext())
			{
				// Only the first matching result is used; any further match is only logged.
				eo = (EngineObject) iter.next(); // only need to take the first result
			}
			if (iter.hasNext())
				logger.warn("More than one aggregated result was found via select statement '" + sqlString
						+ "'.  Using first result found.");
			return (CmAbstractSearchResult) eo;
		}

		boolean setTargetValue(BackgroundSearchPersister.SelectedItem si, CmAbstractSearchResultImpl asr,
				PropertyImpl rrProp, PropertyInfo asrPi, boolean truncationAllowed)
		{
			Object asrValue = null;
			if (!si.isAggregate())
			{ // Simply set the value using the RepositoryRow value
				asrValue = getCoercedValue(asrPi, rrProp.getInstanceValue());
				// Truncation applies only to type 8, the String type in isMatchingType, and only
				// when AllowStringTruncation is set. For example, "abcdef" with a maximum length
				// of 4 is stored as "abcd".
				if ((asrPi.getDataType() == TypeID.STRING_AS_INT) && truncationAllowed && asrValue != null)
				{
					if (asrPi.getCardinality().equals(Cardinality.SINGLE))
					{ // If necessary, truncate the data value to match the maximum length
						String resultValue = (String) asrValue;
						int subStringEnd = resultValue.length();
						if (subStringEnd > asrPi.getMaximumLength().intValue())
							subStringEnd = asrPi.getMaximumLength().intValue();
						asr.getProperties().putObjectValue(asrPi.getSymbolicPropertyName(),
								resultValue.substring(0, subStringEnd));
					}
					else
					{ // Could be a StringList, so be careful
						// A list value is truncated element by element into a new list. A null or
						// empty list is stored as is.
						StringList asrValueList = (StringList) asrValue;
						if (asrValueList != null && asrValueList.size() > 0)
						{
							StringList resultValueList = Factory.StringList.createList();
							for (int i = 0; i < asrValueList.size(); i++)
							{
								String resultValue = (String) asrValueList.get(i);
								int subStringEnd = resultValue.length();
								if (subStringEnd > asrPi.getMaximumLength().intValue())
									subStringEnd = asrPi.getMaximumLength().intValue();
								resultValueList.add(resultValue.substring(0, subStringEnd));
							}
							asrValueList = resultValueList;
						}
						asr.getProperties().putObjectValue(asrPi.getSymbolicPropertyName(), asrValueList);
					}
				}
				else
					asr.getProperties().putObjectValue(asrPi.getSymbolicPropertyName(), asrValue);
			}
			else
			{
				// Null row values are skipped for every aggregate. A count therefore counts only
				// rows with a value, and a sum or min/max is left unchanged.
				if (rrProp.getInstanceValue() == null) // No value return, so don't do anything
					return false;

				// A function the data type cannot take is rejected as a constraint violation,
				// naming the type, the target property and the function.
				if (!isAggregable(si, asrPi.getDataType()))
					throw new EngineRuntimeException(ExceptionCode.E_CONSTRAINT_VIOLATED, null,
							ExceptionContext.PERSIST_BS_INVALID_AGGREGATE_PROPERTY, new Object[] {
								TypeID.getInstanceFromInt(asrPi.getDataType()), si.getTargetName(),
								si.getFunctionName() });

				PropertyImpl asrProp = (PropertyImpl) asr.getPropertyWithValueSet(asrPi.getSymbolicPropertyName());
				if (asrProp != null)
					asrValue = asrProp.getInstanceValue();

				// Aggregate the property value
				if (si.getType() == BackgroundSearchPersister.SelectedItem.COUNT)
				{
					asrValue = incrementValue(asrPi.getDataType(), asrValue, 1);
				}
				else if (si.getType() == BackgroundSearchPersister.SelectedItem.SUM)
				{
					asrValue = incrementValue(asrPi.getDataType(), asrValue, rrProp.getInstanceValue());
				}
				else
				{ // Handle MIN or MAX
					if (asrValue == null)
					{ // Use the object repository row value for the first value
						asrValue = rrProp.getInstanceValue();
					}
					else if (si.getType() == BackgroundSearchPersister.SelectedItem.MAX)
					{
						// asrProp is non-null here because asrValue was not null. compareValues
						// returns 0 when either value is null, so nothing is replaced.
						if (compareValues(asrPi.getDataType(), rrProp, asrProp) > 0)
							asrValue = rrProp.getInstanceValue();
					}
					else
					{
						if (compareValues(asrPi.getDataType(), rrProp, asrProp) < 0)
							asrValue = rrProp.getInstanceValue();
					}
				}
				asr.getPropertiesImpl().putObjectValue(asrPi.getSymbolicPropertyName(), asrValue);
			}
			return true;
		}

		/**
		 * When the asrPi indicates a type that doesn't match the result value, convert the value to the expected
		 * type where possible. This prevents ClassCastExceptions in PropertyImpl.
		 */
		private Object getCoercedValue(PropertyInfo expectedPi, Object resultValue)
		{
			if (resultValue == null)
				return resultValue;

			// In the common cases, the expected property datatype
			// will match the value type, so we are done.
			if (isMatchingType(expectedPi, resultValue))
				return resultValue;

			// If the intended value is single-valued, try to convert the result
			// value into the specified type. Without the conversion, we risk ClassCastExceptions.
			if (expectedPi.getCardinality().equals(Cardinality.SINGLE))
			{
				int dataType = expectedPi.getDataType();
				if (dataType == TypeID.STRING_AS_INT)
				{
					if (resultValue instanceof Integer)
					{
						return ((Integer) resultValue).toString();
					}
					else if (resultValue instanceof Double)
					{
						return ((Double) resultValue).toString();
					}
					else if (resultValue instanceof Date)
					{
						return ((Date) resultValue).toString();
					}
					else if (resultValue instanceof Boolean)
					{
						return ((Boolean) resultValue).toString();
					}
					else if (resultValue instanceof Id)
					{
						return ((Id) resultValue).toString();
					}
					else if (resultValue instanceof EngineObject)
					{
						EngineObjectImpl eo = (EngineObjectImpl) resultValue;
						return eo.getObjectId().toString();
					}
					else if (resultValue instanceof ObjectReferenceBase)
					{
						ObjectReferenceBase orb = (ObjectReferenceBase) resultValue;
						return orb.getObjectIdentity();
					}
					else if (resultValue instanceof byte[])
					{
						return ToHexString((byte[]) resultValue);
					}
				}
				else if (dataType == TypeID.DOUBLE_AS_INT)
				{
					if (resultValue instanceof Integer)
						return ((Integer) resultValue).doubleValue();
				}
				else if (dataType == TypeID.LONG_AS_INT)
				{
					if (resultValue instanceof Boolean)
					{
						// A Boolean stored into type 6 becomes 1 for true and 0 for false.
						return ((Boolean) resultValue).booleanValue() ? 1 : 0;
					}
				}
				else if (dataType == TypeID.GUID_AS_INT)
				{
					if (resultValue instanceof EngineObject)
					{
						EngineObjectImpl eo = (EngineObjectImpl) resultValue;
						return eo.getObjectId();
					}
					else if (resultValue instanceof ObjectReferenceBase)
					{
						ObjectReferenceBase orb = (ObjectReferenceBase) resultValue;
						return new Id(orb.getObjectIdentity());
					}
				}
			}

			// Return the result value, and allow other exceptions to be
			// thrown in the PropertyImpl.
			return resultValue;
		}

		/**
		 * Converts the bytes to an upper-case hexadecimal string. Used by getCoercedValue above.
		 */
		private String ToHexString(byte[] bp)
		{
			// Each byte becomes two upper-case hex digits, high nibble first, so {0x0A, 0xFF}
			// gives "0AFF" and an empty array gives "".
			char[] c = new char[bp.length * 2];
			for (int i = 0; i < bp.length; i++)
			{
				c[i * 2] = (char) (((bp[i] & 0xF0) >>> 4) + '0'); // >>> 4 instead of /16
				// A nibble of 10 to 15 lands just past '9' and is moved up to 'A' through 'F'.
				if (c[i * 2] > '9')
					c[i * 2] += 7; // gap between 9 and A
				c[i * 2 + 1] = (char) ((bp[i] & 0x0F) + '0');
				if (c[i * 2 + 1] > '9')
					c[i * 2 + 1] += 7;
			}
			return new String(c);
		}

		private boolean isMatchingType(PropertyInfo expectedPi, Object value)
		{
			int dataType = expectedPi.getDataType();
			if (expectedPi.getCardinality().equals(Cardinality.SINGLE))
			{ // Check the value for the expected type
				if (dataType == TypeID.STRING_AS_INT)
				{
					return (value instanceof String);
				}
				else if (dataType == TypeID.LONG_AS_INT)
				{
					return (value instanceof Integer);
				}
				else if (dataType == TypeID.DATE_AS_INT)
				{
					return (value instanceof Date);
				}
				else if (dataType == TypeID.DOUBLE_AS_INT)
				{
					return (value instanceof Double);
				}
				else if (dataType == TypeID.BOOLEAN_AS_INT)
				{
					return (value instanceof Boolean);
				}
				else if (dataType == TypeID.BINARY_AS_INT)
				{
					return (value instanceof byte[]);
				}
				else if (dataType == TypeID.GUID_AS_INT)
				{
					return (value instanceof Id);
				}
				else if (dataType == TypeID.OBJECT_AS_INT)
				{
					if (value instanceof ObjectReferenceBase)
						return true;
					return (value instanceof EngineObject);
				}
			}
			else if (expectedPi.getCardinality().equals(Cardinality.LIST))
			{ // Check the value for the expected type
				if (dataType == TypeID.STRING_AS_INT)
				{
					return (value instanceof StringList);
				}
				else if (dataType == TypeID.LONG_AS_INT)
				{
					return (value instanceof Integer32List);
				}
				else if (dataType == TypeID.DATE_AS_INT)
				{
					return (value instanceof DateTimeList);
				}
				else if (dataType == TypeID.DOUBLE_AS_INT)
				{
					return (value instanceof Float64List);
				}
				else if (dataType == TypeID.BOOLEAN_AS_INT)
				{
					return (value instanceof BooleanList);
				}
				else if (dataType == TypeID.BINARY_AS_INT)
				{
					return (value instanceof BinaryList);
				}
				else if (dataType == TypeID.GUID_AS_INT)
				{
					return (value instanceof IdList);
				}
			}
			return false;
		}

		private Object incrementValue(int dataType, Object asrValue, Object increment)
		{
			if (dataType == TypeID.LONG_AS_INT)
			{
				if (asrValue == null)
					asrValue = 0;
				if (increment instanceof Double)
				{
					// A Double added to an integer property is truncated toward zero, so 2.9 adds
					// 2. An int sum that overflows wraps.
					int tempInt = ((Double) increment).intValue();
					increment = tempInt;
				}
				return (((Integer) asrValue).intValue() + ((Integer) increment).intValue());
			}
			else
			{
				// double is used for all floating point data types
				if (asrValue == null)
					asrValue = 0.0;
				if (increment instanceof Integer)
				{
					int tempInt = (Integer) increment;
					increment = (double) tempInt;
				}

				// Sum using BigDecimal
				BigDecimal sumValue = BigDecimal.valueOf(((Double) asrValue).doubleValue())
						.add(BigDecimal.valueOf(((Double) increment).doubleValue()));
				return sumValue.doubleValue();
			}
		}

		int compareValues(int dataType, PropertyImpl prop1, PropertyImpl prop2)
		{
			Comparable val1 = (Comparable) getValue(dataType, prop1);
			Comparable val2 = (Comparable) getValue(dataType, prop2);
			if (val1 == null || val2 == null)
				return 0;

			// Dates are compared with DateCompare.compareDates()
			if (val1 instanceof Date && val2 instanceof Date)
			{
				// Two Dates go through DateCompare instead of Date.compareTo.
				return DateCompare.compareDates((Date) val1, (Date) val2);
			}
			return val1.compareTo(val2);
		}

		Object getValue(int dataType, PropertyImpl prop)
		{
			// Object-valued properties are compared by their Id
			if (dataType == TypeID.OBJECT_AS_INT)
				return prop.getIdValue();
			else
				return prop.getInstanceValue();
		}

		/**
		 * Check whether the aggregate function can be applied to the data type.
		 */
		private boolean isAggregable(BackgroundSearchPersister.SelectedItem si, int dataType)
		{
			// MIN and MAX work with any comparable type except binary
			if (si.getType() == BackgroundSearchPersister.SelectedItem.MAX || si.getType() == BackgroundSearchPersister.SelectedItem.MIN)
			{
				return dataType != TypeID.BINARY_AS_INT;
			}

			// Other aggregates require an integer or float type
			return dataType == TypeID.LONG_AS_INT || dataType == TypeID.DOUBLE_AS_INT;
		}
	}
}
