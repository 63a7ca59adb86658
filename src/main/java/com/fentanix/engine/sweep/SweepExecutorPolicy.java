package com.fentanix.engine.sweep;

import com.fentanix.api.core.IndependentlyPersistableObject;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.property.Property;
import com.fentanix.api.sweep.CmPolicyControlledSweep;
import com.fentanix.api.sweep.CmSweepPolicy;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.dbpersist.DBContext;
import com.fentanix.engine.metadatacache.ClassInfo;
import com.fentanix.engine.metadatacache.ObjectStoreCache;
import com.fentanix.engine.sweep.handler.SweepHandler;
import com.fentanix.engine.util.Logger;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Policy based sweep
 */
public class SweepExecutorPolicy extends SweepExecutor {

	/** log class */
	private static Logger logger = Logger.getLogger(
			SweepExecutorPolicy.class, SubSystem.SweepFramework);

	/** string used in diagnostic traces */
	private String pchSweepName = null;

	/** highest object id obtained from the base table */
	private Id highObjectId = null;

	/** sweep start time, set when the sweep is started or joined */
	private Date sweepStartTime = null;

	/**
	 * constructor
	 * 
	 * @param sweep
	 *            sweep object, of type CmPolicyControlledSweep
	 * @param objectStoreId
	 *            id of object store that hosts the sweep
	 * @param handlerCache
	 *            handler cache for the current instance
	 * @param sweepConfig
	 *            sweep configuration parameters
	 */
	public SweepExecutorPolicy(CmPolicyControlledSweep sweep, Id objectStoreId,
			SweepHandlerCache handlerCache, SweepConfiguration sweepConfig) {
		super(sweep, objectStoreId, handlerCache, sweepConfig);

		pchSweepName = "Policy Sweep: " + getBaseTableName();
		logger.traceDetail("SweepExecutorPolicy, PCH Sweep Name="
				+ pchSweepName);
		pchSetup(pchSweepName, getBaseTableName());
	}

	/**
	 * startOrJoinSweep: read and, if appropriate, update the sweep table row
	 * associated with this sweep
	 * 
	 * <p>
	 * This routine sets start_date to non-NULL when starting a sweep; upon
	 * return, this indicates to the caller that it is OK to proceed with the
	 * sweep.
	 * 
	 * @return true if the sweep was successfully started or joined, otherwise
	 *         false
	 */
	public boolean startOrJoinSweep() {
		boolean lg = logger.isDetailTraceEnabled();

		if (lg)
			logger.traceDetail(pchSweepName + " > startOrJoinSweep, sweep="
					+ getSweepObject().toString());

		// List of policies, LinkedList of Id objects
		LinkedList policyIds = SweepDispatcher.getPolicyIds((CmPolicyControlledSweep) getSweepObject());
		if (policyIds.size() == 0) {
			if (lg)
				logger.traceDetail("didn't start or join sweep, 0 policies: "
						+ getCmSweepId());
			return (false);
		}

		// A conditional UPDATE acts as the claim on the sweep. Only the instance whose update
		// matches a row with start_date NULL starts the sweep. The next_start_time test keeps a
		// new iteration from starting before the inter-sweep delay has passed. Counters and
		// last_object_id are reset and epoch_id is bumped in the same statement.
		StringBuffer sql = new StringBuffer(1024);
		sql.append("UPDATE " + getSweepTableName());
		sql.append(" SET start_date = " + getCurrentUTCDateFunction());
		sql.append(", last_object_id = ?, end_date = NULL");
		// bump epoch id
		sql.append(",epoch_id = epoch_id + 1, modify_date = " + getCurrentUTCDateFunction());
		// reset counters
		sql.append(",current_objects_examined = 0,");
		sql.append("current_objects_failed = 0,");
		sql.append("current_objects_processed = 0");
		sql.append(" WHERE object_id = ? AND start_date IS NULL");
		sql.append(" AND (next_start_time <= "
				+ getCurrentUTCDateFunction());
		sql.append(" OR next_start_time IS NULL)");

		Object[] params = new Object[2];
		// last_object_id restarts at Id.ZERO_ID, and the next obtainObjects passes this value to
		// queryBaseTable as the base id.
		params[0] = Id.ZERO_ID;
		params[1] = getCmSweepId();

		// format a select to query the current row for this sweep. Then we can
		// determine whether we joined the sweep or not
		StringBuffer sql1 = new StringBuffer(1024);
		sql1.append("SELECT object_id, start_date FROM " + getSweepTableName());
		sql1.append(" WHERE object_id = ? AND start_date IS NOT NULL");
		sql1.append(" AND end_date IS NULL");
		Object[] params1 = new Object[1];
		params1[0] = getCmSweepId();

		// table update, policies -- in case the update of the sweep row went through
		StringBuffer sql2 = new StringBuffer(1024);		
		sql2.append("UPDATE " + getPolicyTableName() + " SET ");		
		sql2.append("epoch_id = epoch_id + 1, modify_date = " + getCurrentUTCDateFunction());
		sql2.append(",current_objects_examined = 0,current_objects_processed = 0,current_objects_failed = 0 "); 
		sql2.append("WHERE object_id IN(");

		DBContext dbContext = getDBContext();
		try {
			if (pchStarted != null)
				pchStarted.start();
			// if the update throws an EngineRuntimeException, we let it flow
			// up to the caller.
			
			// If rows returned greater than 0, sweep row was updated and no other instances
			// will now use it
			long rows = dbUpdateCount(dbContext, sql.toString(), params, false);
			if (rows > 0) {
				// Policy ids are bound as one placeholder each. The empty-list return above
				// guarantees at least one, so the IN list never ends up as "IN()". With three
				// policies it reads "IN(?,?,?)".
				Object[] params2 = new Object[policyIds.size()];				
				for (int i = 0; i < policyIds.size(); i++) {
					params2[i] = (Id)policyIds.get(i);
					if (i > 0)
						sql2.append(",?");
					else
						sql2.append("?");
				}				
				sql2.append(")");	
				long pRows = dbUpdateCount(dbContext, sql2.toString(), params2, true);
				if (lg) 
					logger.traceDetail("updated " + pRows + " sweeppolicy rows");
				
				if (pchStarted != null)
					pchStarted.stop(true);
				if (logger.isSummaryTraceEnabled())
					logger.traceSummary("Started " + pchSweepName + " : "
							+ getCmSweepId());
				sweepStartTime = new Date();
				return (true);
			}
			
			// Rows updated = 0, try to join sweep
			dbContext.commitConnection();

			if (pchJoined != null)
				pchJoined.start();

			// Return row selected contains sweep start date
			// column data types: object id, date
			int[] dataTypes = new int[2];
			dataTypes[0] = 5;
			dataTypes[1] = 3;
			// A row with start_date set and end_date NULL means another instance already started
			// this iteration, and this one joins it.
			LinkedList data = dbSelectRows(dbContext, sql1.toString(), params1, true, dataTypes);
			if (data != null && data.size() > 0) {
				if (pchJoined != null)
					pchJoined.stop(true);

				Object[] o = (Object[]) data.get(0);
				// A joined sweep takes its start time from the row rather than the local clock, so
				// every instance reports the same start in endSweepReport.
				sweepStartTime = (Date) o[1];

				if (logger.isSummaryTraceEnabled())
					logger.traceSummary("Joined " + pchSweepName + " : "
							+ getCmSweepId() + " sweep start time: "
							+ sweepStartTime.toString());
				return (true);
			}
		}
		finally {
			closeDBContext(dbContext);
		}

		if (lg)
			logger.traceDetail("didn't start or join sweep: "
					+ getCmSweepId());
		// Reached only when the sweep could be neither started nor joined, for example because the
		// inter-sweep delay is still running.
		return (false);
	}

	/**
	 * reserveHandlers: obtain the handlers for this class.
	 * 
	 * @param policies
	 *            list of CmSweepPolicy objects
	 * @param maxWorkers
	 *            maximum number of workers; unused for policy sweep
	 * @param executor
	 *            sweep executor reference
	 * 
	 * @return array of handlers to exercise on the current base object
	 *         collection
	 */
	public SweepHandler[] reserveHandlers(Object[] policies,
			int maxWorkers, SweepExecutor executor) {
		boolean lg = logger.isDetailTraceEnabled();

		if (lg)
			logger.traceDetail(pchSweepName + " > reserveHandlers");

		SweepHandler[] handlers = getHandlers(policies, executor);
		return (handlers);
	}

	/** if true, construct object query in the QueryBuilder class */
	private static boolean USE_QUERY_BUILDER = ConfigValueLookup
			.getValueAsBoolean("SweepFramework.PolicyUseQueryBuilder", true);

	/**
	 * obtainObjects: construct and run the base table query for this policy
	 * sweep. Note: this routine asserts that all incoming policies are
	 * CmSweepPolicy objects.
	 * 
	 * @param policies
	 *            list of CmSweepPolicy objects
	 * @param maxObjects
	 *            maximum number of objects -- for policy sweep this is the base
	 *            table fetch size used by queryBaseTable
	 * @param counters
	 *            counters associated with the sweep executor instance
	 * @param batchId
	 *            id of the current batch, used in traces
	 * @param selectProperties
	 *            space-delimited string containing the list of property symbolic
	 *            names in the union of the property filter and the object
	 *            instantiater
	 * 
	 * @return object array containing the return code and, if the return code
	 *         indicates an objects obtained scenario, then the object array
	 *         collection of the objects obtained
	 */
	public Object[] obtainObjects(Object[] policies, int maxObjects,
			SweepCounters counters, Id batchId, String selectProperties) {
		boolean lg = logger.isDetailTraceEnabled();

		if (lg)
			logger.traceDetail(pchSweepName + " > obtainObjects, maxObjects="
					+ maxObjects + ", batchId=" + batchId);

		// Every policy passed in must be a CmSweepPolicy, and there must be at least one, because
		// the casts below depend on it.
		_assert(policies.length >= 1, "policies.length >= 1 (obtainObjects)");

		for (int i = 0; i < policies.length; i++) {
			_assert(policies[i] instanceof CmSweepPolicy,
					"policies[i] instanceof CmSweepPolicy (obtainObjects)");
		}

		// determine query and table hints --
		// QueryBuilder is enabled by default
		String rootClassName = null;
		boolean includeSubclasses = false;
		String whereCondition = null;
		
		// The flag is read once when the class loads, so a change to the setting takes effect only
		// after a restart.
		if (USE_QUERY_BUILDER) {
			QueryBuilder qb = new QueryBuilder(getSweepObjectStoreCache(),
					policies, getAddFilterToWhereClause());
			rootClassName = qb.getQueryClass();
			includeSubclasses = qb.getIncludeSubclasses();
			whereCondition = qb.getWhereClause();
			if (lg)
				logger.traceDetail("root classname=" + rootClassName
						+ ", whereCondition=" + whereCondition
						+ ", IncludeSubclasses=" + includeSubclasses);
		}
		else {		
			// The legacy path queries on the root class of the first policy's target and narrows
			// the result with an ISCLASS hint built from all policies.
			rootClassName = getRootClassName((CmSweepPolicy) policies[0]);
			TableHints hints = new TableHints(rootClassName, policies,
					getMaxIsClassClausesInQuery());
			String isClassHint = hints.getIsClassString();
			includeSubclasses = hints.getIncludeSubclasses();
			if (lg)
				logger.traceDetail("root classname=" + rootClassName
						+ ", tableHints=" + isClassHint
						+ ", IncludeSubclasses=" + includeSubclasses);

			// optionally add the policies' filter expressions to the where
			// clause; rootClassName is the root class of the first policy's
			// target class

			if (getAddFilterToWhereClause()) {
				// count the filters
				int filterCount = 0;
				for (int i = 0; i < policies.length; i++) {
					Property propFilter = ((CmSweepPolicy) policies[i])
							.getProperties().find("FilterExpression");
					if (getStringFromProperty(propFilter) != null) {
						filterCount++;
					}
				}
				if (lg)
					logger
							.traceDetail("adding filter expression to where clause, "
									+ filterCount + " filters");
				if (filterCount > 0) {
					StringBuffer whereClause = new StringBuffer(1024);

					// The result has the shape "hint AND ((f1) OR (f2))", for example
					// "(ISCLASS(bcn,[A]) OR ISCLASS(bcn,[B])) AND ((f1) OR (f3))". Without a hint
					// it is only "(f1) OR (f3)".
					if (isClassHint != null && isClassHint.length() > 0) {
						whereClause.append(isClassHint + " AND (");
					}

					int filtersApplied = 0;
					for (int i = 0; i < policies.length; i++) {
						Property propFilter = ((CmSweepPolicy) policies[i])
								.getProperties().find("FilterExpression");
						if (getStringFromProperty(propFilter) != null) {
							// policies without a filter are skipped
							if (filtersApplied > 0)
								whereClause.append(" OR ");
							whereClause.append("("
									+ propFilter.getStringValue() + ")");
							filtersApplied++;
						}
					}

					if (isClassHint != null && isClassHint.length() > 0) {
						whereClause.append(")");
					}

					isClassHint = whereClause.toString();
					if (lg)
						logger.traceDetail("where clause from filters="
								+ isClassHint);
				}
			}
			whereCondition = isClassHint;
		}

		// format a select to query the current row for this sweep.
		StringBuffer sql = new StringBuffer(1024);
		// SELECT ... FOR UPDATE locks the sweep row until the commit. This serializes the
		// instances that read last_object_id, so each one gets a distinct batch range. Whether the
		// lock clause goes before or after WHERE depends on the database.
		sql.append("SELECT last_object_id, start_date FROM "
				+ getSweepTableName() + " ");
		if (getForUpdateBeforeWhere())
			sql.append(getForUpdateClause());
		sql.append(" WHERE object_id = ? ");
		if (!getForUpdateBeforeWhere())
			sql.append(getForUpdateClause());

		Object[] params = new Object[1];
		params[0] = getCmSweepId();

		// column data types: object id, date
		int[] dataTypes = new int[2];
		dataTypes[0] = 5;
		dataTypes[1] = 3;

		// format an update for this sweep -- at least counters will be
		// associated with it
		String countersText = counters.getSQLUpdateText(true);
		StringBuffer sql1 = new StringBuffer(1024);
		sql1.append("UPDATE " + getSweepTableName());
		sql1.append(" SET last_object_id = ?");
		if (countersText != null)
			sql1.append(", " + countersText);
		sql1.append(",modify_date = " + getCurrentUTCDateFunction());
		sql1.append(" WHERE object_id = ?");
		Object[] params1 = new Object[2];
		// This is filled with the highest id of the batch once the base table query has returned.
		params1[0] = null;
		params1[1] = getCmSweepId();

		long startTm = System.currentTimeMillis();

		DBContext dbContext = getDBContext();
		try {
			try {
				if (pchSweepTableLocks != null)
					pchSweepTableLocks.start();

				// the select throws an EngineRuntimeException if it runs into a
				// deadlock.
				LinkedList data = dbSelectRows(dbContext, sql.toString(), params,
						false, dataTypes);
				if (pchSweepTableLocks != null)
					pchSweepTableLocks.stop(true);

				// A missing sweep row is treated as a deleted Sweep object. The open transaction
				// is committed before the exception is thrown.
				if (data == null || data.size() == 0) {
					// the sweep row was not found
					dbContext.commitConnection();
					logger.warn("select statement [" + sql.toString()
							+ "] returned 0 rows, "
							+ "assume that the Sweep object has been deleted");
					throw new EngineRuntimeException(
							ExceptionCode.E_OBJECT_NOT_FOUND, null,
							ExceptionContext.E_OBJECT_IDENTIFICATION,
							new Object[] { getCmSweepId(),
									"CmPolicyControlledSweep" });
				}

				// extract the obtained baseId and start time (valid if there is
				// something to sweep)
				Object[] o = (Object[]) data.get(0);
				Id lastObjectId = (Id) o[0];
				Date ssTime = (Date) o[1];
				if (ssTime != null)
					sweepStartTime = ssTime;

				if (lg)
					logger.traceDetail("lastObjectId from Sweep table="
							+ lastObjectId + ", startTime=" + ssTime);

				// query the base table. queryBaseTable returns null if no
				// objects were found, and a pair of Long values on timeout,
				// rather than throwing exceptions.
				Object[] rsvp = queryBaseTable(rootClassName, lastObjectId,
						maxObjects, includeSubclasses, selectProperties,
						pchBaseTableQueries,
						pchObjectsObtained, pchBaseTableFetching,
						whereCondition);

				if (rsvp == null) {
					// no objects returned in the current base table batch
					// no need to update the Sweep row.
					dbContext.commitConnection();
					
					// handle EOS processing in the caller
					highObjectId = lastObjectId;

					if (lg)
						logger.traceDetail("no objects obtained via queryBaseTable");
					// Return codes: -1 means there are no further objects in this pass, -2 means a
					// full batch that may have more behind it, -3 means a deadlock to retry, and
					// -4 means a timeout to retry without pushdown.
					Object[] rc = new Object[2];
					rc[0] = -1;
					rc[1] = null;
					return (rc);
				}
				if (rsvp[0] instanceof Long) {
					// query timed out, retry w/o pushdown
					// no updates made so far, so no need to do a rollback
					dbContext.commitConnection();
					
					if (lg)
						logger.traceDetail("base table query timed out after "
								+ (Long) rsvp[0]
								+ " milliseconds, "
								+ "will retry sweep query "
								+ "w/o pushdown (timelimit was "
								+ (Long) rsvp[1] + " seconds)");

					Object[] rc = new Object[2];
					rc[0] = -4;
					rc[1] = null;
					return (rc);
				}
				IndependentlyPersistableObject[] engineObjects = (IndependentlyPersistableObject[]) rsvp[0];
				Id highId = (Id) rsvp[1];

				if (logger.isModerateTraceEnabled())
					logger.traceModerate(pchSweepName + " : " + getCmSweepId()
							+ " obtained " + engineObjects.length
							+ " objects from " + rootClassName + " in "
							+ (System.currentTimeMillis() - startTm)
							+ " milliseconds" + ", base Id=" + lastObjectId
							+ ", highest Id=" + highId);

				_assert(engineObjects != null,
						"engineObjects != null (obtainObjects)");
				_assert(engineObjects.length > 0,
						"engineObjects.length > 0 (obtainObjects)");

				// commit here only if no policy counter updates follow,
				// so that all related updates are committed together
				params1[0] = highId;
				if (pchCounterUpdates != null && countersText != null)
					pchCounterUpdates.start();

				// policy based sweep counters, update the appropriate policy
				boolean policyUpdatesNeeded = counters
						.anyPolicyBasedCounters();
				// When policy counters follow, this update stays uncommitted. updatePolicyCounters
				// commits with its last statement, so the sweep row and the policy rows land
				// together.
				boolean commitFlag = !policyUpdatesNeeded;

				long rows = dbUpdateCount(dbContext, sql1.toString(),
						params1, commitFlag);
				// Zero rows means the row vanished between the locked select and this update.
				if (rows < 1) {
					logger.warn("update statement [" + sql1.toString()
							+ "] updated 0 rows, "
							+ "assume that the Sweep object has been deleted");
					throw new EngineRuntimeException(
							ExceptionCode.E_OBJECT_NOT_FOUND, null,
							ExceptionContext.E_OBJECT_IDENTIFICATION,
							new Object[] { getCmSweepId(),
									"CmPolicyControlledSweep" });
				}
				if (pchCounterUpdates != null && countersText != null)
					pchCounterUpdates.stop(true);

				if (policyUpdatesNeeded)
					updatePolicyCounters(counters, dbContext);

				highObjectId = highId;

				if (lg)
					logger.traceDetail("set highObjectId to " + highObjectId);

				// The counters were just written to the row, so they are reset before this batch's
				// examined counts are added. Every policy is credited with the whole batch. For
				// example, 500 objects and 3 policies add 500 to the sweep total and 500 to each
				// policy.
				counters.reset();
				// increment examined counts
				counters.incExaminedCount(engineObjects.length);
				for (int i = 0; i < policies.length; i++) {
					counters.incExaminedCount(engineObjects.length,
							((CmSweepPolicy) policies[i]).get_Id());
				}

				// render counters state for timer traces
				if (logger.isTimerTraceEnabled()) {
					logger.traceTimer(counters.toTraceString(true));
					for (int i = 0; i < policies.length; i++) {
						String s = counters.toTraceString(
								((CmSweepPolicy) policies[i]).get_Id(), true);
						logger.traceTimer(s);
					}
				}

				// if number of objects returned is less than the maxObjects,
				// then there won't be another fetch, indicates
				// 'need to sleep' to the caller.
				Object[] rc = new Object[2];
				rc[1] = engineObjects;
				// A short batch means the base table is exhausted for now. For example, 80 objects
				// with maxObjects 100 gives -1, while 100 objects gives -2 and another fetch
				// follows.
				if ((engineObjects.length < maxObjects))
					rc[0] = -1;
				else
					rc[0] = -2;
				return (rc);
			} catch (EngineRuntimeException e) {
				if (lg)
					logger.traceDetail("sweep table query threw: "
							+ e.getLocalizedMessage());
				// Only deadlocks become a return code. Any other engine error propagates, and the
				// finally block still closes the context.
				if (e.getExceptionCode() == ExceptionCode.E_DEADLOCK_ERROR) {
					// deadlocks are a common event; trigger a retry of
					// this sweep query.
					if (lg)
						logger.traceDetail("will retry deadlocked sweep query");

					Object[] rc = new Object[2];
					rc[0] = -3;
					rc[1] = null;
					return (rc);
				}

				throw e; // if it's not a deadlock, view the exception as an
							// engine problem and throw it again.
			}
		}
		finally {
			closeDBContext(dbContext);
		}
	}

	/**
	 * waitForWorkers: wait for a non-busy worker. called by the
	 * super-class SweepExecutor.
	 * 
	 * @param workers
	 *            LinkedList of workers
	 * @param maxWorkers
	 *            maximum number of workers
	 * @param counters
	 *            counters; these are just a placeholder for policy based sweep
	 */
	public long waitForWorkers(LinkedList workers, int maxWorkers,
			SweepCounters counters) {
		boolean lg = logger.isDetailTraceEnabled();

		if (lg)
			logger.traceDetail(pchSweepName
					+ " > waitForWorkers, maxWorkers=" + maxWorkers
					+ ", activeWorkers=" + workers.size());

		// The count is taken after removeWorkers, so the decision uses the list as it stands after
		// that call.
		removeWorkers();
		int activeWorkers = workers.size();
		if (lg)
			logger.traceDetail(activeWorkers + " active workers");

		// -20 tells the caller to continue. For example, maxWorkers 4 with 3 active leaves 1 free.
		// With no free worker, the configured wait delay is returned instead.
		if (maxWorkers > workers.size()) {
			if (lg)
				logger.traceDetail("returning wfwContinue, "
						+ (maxWorkers - workers.size()) + " free workers");
			return (-20L);
		}

		if (lg)
			logger.traceDetail("no free worker, returning wfw delay");
		return (getWaitForWorkersDelay());
	}

	/**
	 * startWorkers: start the handlers for this class
	 * 
	 * @param workers
	 *            LinkedList of workers
	 * @param handlers
	 *            array of handlers to exercise on the current base object
	 *            collection
	 * @param policies
	 *            list of CmSweepPolicy objects
	 * @param objects
	 *            array of the object to be processed by the handlers
	 * @param batchId
	 *            id of the current batch, passed on to the worker
	 */
	public void startWorkers(LinkedList workers, SweepHandler[] handlers,
			Object[] policies, IndependentlyPersistableObject[] objects, Id batchId) {
		boolean lg = logger.isDetailTraceEnabled();

		if (lg)
			logger.traceDetail(pchSweepName
					+ " > startWorkers, handlers=" + handlers.length
					+ ", batchId=" + batchId);

		startWorker(workers, policies, objects, batchId, handlers,
				pchSweepName, this);
	}

	/**
	 * endSweep: prep for next iteration by setting end_date, resetting start
	 * date, setting the next start time and updating the counters. Note:
	 * current implementation does not interact with the workers LinkedList.
	 * 
	 * @param endOfData
	 *            indication of end of data for the base table, for non-policy
	 *            based sweeps.
	 * @param workers
	 *            LinkedList of workers; just a placeholder for policy based
	 *            sweep
	 * @param counters
	 *            counters associated with the sweep executor instance
	 * 
	 * @return return code
	 */
	public long endSweep(boolean endOfData, LinkedList workers,
			SweepCounters counters) {

		boolean lg = logger.isDetailTraceEnabled();

		if (lg)
			logger.traceDetail(pchSweepName + " > endSweep");

		// flush the policy handlers from the cache at the end of a sweep
		super.flushPolicyHandlers();
		if (lg)
			logger.traceDetail(pchSweepName + " flushed handlers from the cache");

		Object[] ctUpdate = formatCounterUpdateSQL(counters);
		StringBuffer sql = null;
		Object[] params = null;
		if (ctUpdate != null) {
			sql = (StringBuffer) ctUpdate[0];
			params = (Object[]) ctUpdate[1];
		}

		// obtainObjects must have run at least once in this pass, because endSweep matches the row
		// on highObjectId.
		_assert(highObjectId != null, "highObjectId != null (endSweep)");

		// reread the sweep object. Inter-sweep-delay must be fresh.
		CmPolicyControlledSweep sweep = (CmPolicyControlledSweep) refreshSweepObject();
		int delaySeconds = sweep.get_InterSweepDelay();

		if (lg)
			logger.traceDetail("delaySeconds=" + delaySeconds);

		DBContext dbContext = getDBContext();
		try {
			try {
				if (sql != null) {
					if (lg)
						logger.traceDetail(
								"perform end of sweep counter updates");
					// Pending counters are flushed before the sweep row is closed out.
					updateCounters(dbContext, counters, sql.toString(), params);
				}

				// next_start_time is computed by the database as now plus the delay. For example,
				// 3600 seconds schedules the next start one hour after end_date.
				String nextStartFunction = getUTCDurationFunction(dbContext, delaySeconds);

				StringBuffer sql1 = null;
				Object[] params1 = null;

				// format an update for the sweep
				sql1 = new StringBuffer(1024);
				sql1.append("UPDATE " + getSweepTableName());
				sql1.append(" SET end_date = "
						+ getCurrentUTCDateFunction());
				// clear start_date (so sweep can start again), set
				// next_start_time
				sql1.append(", start_date = NULL");
				sql1.append(", next_start_time = " + nextStartFunction);
				// bump epoch id
				sql1.append(",epoch_id = epoch_id + 1, modify_date = " + getCurrentUTCDateFunction());
				// increment the iterations counter
				sql1.append(", completed_iterations = completed_iterations + 1");				
				// The "last_object_id = ?" test keeps an instance from ending the sweep after
				// another instance has advanced past the batch this instance saw. That update
				// matches no rows, and the other instance ends the sweep instead.
				sql1.append(" WHERE object_id = ?");
				// only end the sweep if it is still running and has not
				// moved past the highest object id obtained here.
				sql1.append(" AND end_date IS NULL"
						+ " AND last_object_id = ?");

				params1 = new Object[2];
				params1[0] = getCmSweepId();
				params1[1] = highObjectId;

				// table update, policies -- in case the update of the sweep row went through
				StringBuffer sql2 = new StringBuffer(1024);		
				sql2.append("UPDATE " + getPolicyTableName() + " SET ");		
				sql2.append("completed_iterations = completed_iterations + 1 "); 
				// The first placeholder is written here, so the loop below starts at index 1. Two
				// participants give "IN(?,?)".
				sql2.append("WHERE object_id IN(?"); //start with 1st parameter
				Id[] participants = counters.getPolicyParticipants();							

				if (pchEnded != null)
					pchEnded.start();

				// only need to make an early commit here if there are no
				// policy updates to follow.
				boolean commitEndSweep = (participants == null);
				
				// If rows returned greater than 0, sweep row was updated and no other instances
				// will now use it
				long rows = dbUpdateCount(dbContext, sql1.toString(), params1,
						commitEndSweep);
				if (rows > 0) {
					if (participants != null) {
						if (lg)
							logger.traceDetail("updating completed_iterations on "+participants.length+" policies");
						for (int pix = 1; pix < participants.length; pix++) {
							sql2.append(",?");												
						}
						sql2.append(")");
						Object[] params2 = new Object[participants.length];
						for (int pix = 0; pix < participants.length; pix++) {
							params2[pix] = participants[pix];
						}
						dbUpdateCount(dbContext, sql2.toString(), params2, true);	
					}
					
					// release the connection before the failure record purge below.
					closeDBContext(dbContext);
					dbContext = null;
					
					if (!getDisableFailureRecordPurge()) {
						SweepFailureRecorder recorder = SweepFailureRecorder
								.getPurgeInstance(getSweepObjectStore());
						recorder.purgeFailures(sweep, pchFailureRecordsPurged);						
					}
					
					if (pchEnded != null)
						pchEnded.stop(true);

					// the sweep summary is traced by endSweepReport
					if (logger.isSummaryTraceEnabled()) {
						if (lg)
							logger.traceDetail("returning endSweepReport: "
									+ getCmSweepId());
						// -12 tells the caller to call endSweepReport. Otherwise execution falls
						// through to -10.
						return (-12L);
					}
					else{
						if (lg)
							logger.traceDetail("sweep ended, summary trace not enabled");
					}
				}
				else {
					if (lg)
						logger.traceDetail("sweep not ended, some other executor ended it: "
											+ getCmSweepId());
					
					// The sweep row update was left uncommitted because policy updates were
					// expected. Since the row did not match, that transaction is ended here.
					if (participants != null) {
						_assert(!commitEndSweep, "commitEndSweep == false");
						dbContext.commitConnection();
						if (lg)
							logger.traceDetail("committed db transaction after zero row update");
					}
				}
			}
			catch (EngineRuntimeException e) {
				if (lg)
					logger.traceDetail("sweep table update threw: "
							+ e.getLocalizedMessage());
				if (e.getExceptionCode() == ExceptionCode.E_DEADLOCK_ERROR) {
					// deadlocks are a common event; trigger a wait and
					// retry of this sweep update
					if (lg)
						logger.traceDetail("will wait and retry deadlocked sweep update");
					// -11 asks the caller to wait and then call endSweep again.
					return (-11L);
				}
				throw e; // otherwise throw it up the line
			}

			return (-10L);
		}
		finally {
			closeDBContext(dbContext);
		}
	}

	/**
	 * endSweepReport - engine-specific routine for logging the report at the
	 * end of sweep.
	 */
	public void endSweepReport() {
		logger.traceSummary("Ended " + pchSweepName + " : "
				+ getCmSweepId() + " " + getSweepEndState(sweepStartTime));
	}

	/**
	 * outsideOfTimeslotUpdate - engine-specific routine for updating the
	 * sweep counters if a timeslot expiration is detected.
	 * 
	 * @param counters
	 *            counters associated with the sweep executor instance
	 */
	public void outsideOfTimeslotUpdate(SweepCounters counters) {
		boolean lg = logger.isDetailTraceEnabled();

		if (lg)
			logger.traceDetail(pchSweepName + " > outsideOfTimeslotUpdate");

		// update the counters in the sweep row
		Object[] ctUpdate = formatCounterUpdateSQL(counters);
		// A null result means there are no counters to write, so no connection is opened.
		if (ctUpdate == null) {
			if (lg)
				logger.traceDetail("counters do not need to be updated");
			return;
		}

		StringBuffer sql = (StringBuffer) ctUpdate[0];
		Object[] params = (Object[]) ctUpdate[1];

		DBContext dbContext = getDBContext();
		try {
			if (lg)
				logger.traceDetail("perform outsideOfTimeslotUpdate counter updates");
			updateCounters(dbContext, counters, sql.toString(), params);
		}
		catch (EngineRuntimeException e) {
			// Failures here are logged and not rethrown, so a counter write error does not stop
			// the timeslot handling.
			logger.error("outsideOfTimeslotUpdate sweep table counter update failed", e);
		}
		finally {
			closeDBContext(dbContext);
		}
	}

	/**
	 * notifyQueueInsert - no action for policy sweeps.
	 */
	public void notifyQueueInsert() {
		// The policy sweep case does not require this.
	}

	/**
	 * formatCounterUpdateSQL - generate sql and parameters array for updating
	 * the sweep table counters.
	 * 
	 * @param counters
	 *            sweep counters
	 * 
	 * @return return object array, containing a StringBuffer object
	 *         (sql[0]) and the parameter array (sql[1]), or null if no
	 *         counters need to be updated.
	 */
	private Object[] formatCounterUpdateSQL(SweepCounters counters) {
		Object[] sql = null;
		String countersText = counters.getSQLUpdateText(true);
		if (countersText != null) {
			StringBuffer sql1 = new StringBuffer(1024);
			sql1.append("UPDATE " + getSweepTableName());
			sql1.append(" SET " + countersText);
			sql1.append(",modify_date = " + getCurrentUTCDateFunction());
			sql1.append(" WHERE object_id = ?");
			Object[] params = new Object[1];
			params[0] = getCmSweepId();
			sql = new Object[2];
			sql[0] = sql1;
			sql[1] = params;
		}

		return (sql);
	}

	/**
	 * update counters -- used from endSweep and outsideOfTimeslotUpdate.
	 * Exceptions thrown by dbUpdateCount are passed on to the callers.
	 * 
	 * @param dbContext
	 *            sweep database context
	 * @param counters
	 *            sweep counters
	 * @param sql
	 *            sql statement used to update the counters
	 * @param params
	 *            parameter array, one position
	 */
	private void updateCounters(DBContext dbContext, SweepCounters counters, String sql,
			Object[] params) {

		// policy based sweep counters, update the appropriate policy
		boolean policyUpdatesNeeded = counters.anyPolicyBasedCounters();
		// The counter update stays open when policy counters follow, so all rows commit in one
		// transaction.
		boolean commitFlag = !policyUpdatesNeeded;

		if (pchCounterUpdates != null)
			pchCounterUpdates.start();
	
		long rows = dbUpdateCount(dbContext, sql.toString(), params, commitFlag);
		
		if (pchCounterUpdates != null)
			pchCounterUpdates.stop(true);
		if (policyUpdatesNeeded)
			updatePolicyCounters(counters, dbContext);

		// Counters are cleared only when the sweep row took them. Otherwise they are kept for a
		// later write.
		if (rows > 0) {
			// counters committed, reset.
			counters.reset();
			if (logger.isDetailTraceEnabled())
				logger.traceDetail("successful " + "-final- sweep "
						+ "counters update");
		}
		else {
			if (logger.isDetailTraceEnabled())
				logger.traceDetail("-final- counters update didn't "
						+ "update the Sweep row [" + getCmSweepId()
						+ "]");
		}
	}

	/**
	 * getRootClassName - get the root class name of the given policy's
	 * target class.
	 * 
	 * @param policy
	 *            CmSweepPolicy object
	 * 
	 * @return root class name, as a String variable
	 */
	private String getRootClassName(CmSweepPolicy policy) {
		ObjectStoreCache osc = getSweepObjectStoreCache();

		// get the info on sweep target class (SweepTarget holds the class id)
		ClassInfo classInfo = osc.getClassInfo(getSweepTargetObjectId(policy));

		// get the root class of sweep's target class.
		ClassInfo rootClassInfo = osc.getSweepTargetRootClass(classInfo);

		String rootClassName = rootClassInfo.getSymbolicClassName();

		return (rootClassName);
	}

	/**
	 * getSweepTargetObjectId - get the id of the policy's target class.
	 * 
	 * @param policy
	 *            CmSweepPolicy object
	 * 
	 * @return id of the SweepTarget property value
	 */
	private static Id getSweepTargetObjectId(CmSweepPolicy policy) {
		Property p = policy.getProperties().get("SweepTarget");
		return (p.getIdValue());
	}

	/**
	 * updatePolicyCounters - update the counters of each policy in the
	 * sweep policy table. The last update commits the transaction.
	 * 
	 * @param counters
	 *            sweep counters
	 * @param dbContext
	 *            sweep database context
	 */
	private void updatePolicyCounters(SweepCounters counters, DBContext dbContext) {
		boolean lg = logger.isDetailTraceEnabled();

		if (lg)
			logger.traceDetail("updatePolicyCounters");

		Object[] rsvp = null;
		boolean morePolicies;
		// getSQLUpdateTextByPolicy is called with the previous result and returns the next
		// policy's update, or null when there is none. Only the entry with morePolicies false
		// commits, which closes the transaction for all policies.
		do {
			rsvp = counters.getSQLUpdateTextByPolicy(rsvp);
			if (rsvp == null)
				return;
			if (lg)
				logger.traceDetail("rsvp.length=" + rsvp.length);

			Id policyId = (Id) rsvp[0];
			String cntText = (String) rsvp[1];
			morePolicies = (Boolean) rsvp[2];
			boolean commitFlag = !morePolicies;
			if (lg)
				logger.traceDetail("policyId=" + policyId + ", cntText="
						+ cntText + ", morePolicies=" + morePolicies
						+ ", commitFlag=" + commitFlag);

			StringBuffer sql = new StringBuffer(1024);
			sql.append("UPDATE " + getPolicyTableName() + " SET ");
			// With no counter text, only modify_date is updated for that policy.
			if (cntText != null)
				sql.append(cntText + ",");
			sql.append("modify_date = " + getCurrentUTCDateFunction());
			sql.append(" WHERE object_id = ?");
			if (lg)
				logger.traceDetail("SQL: " + sql.toString());

			Object[] params = new Object[1];
			params[0] = policyId;

			if (pchPolicyCounterUpdates != null)
				pchPolicyCounterUpdates.start();
			long rows = dbUpdateCount(dbContext, sql.toString(), params, commitFlag);
			if (pchPolicyCounterUpdates != null)
				pchPolicyCounterUpdates.stop(true);

			if (lg)
				logger.traceDetail("updated " + rows + " rows, policyId=" + policyId);
		} while (morePolicies);
	}

	/**
	 * TableHints - collects the target class names of the policies to build
	 * an ISCLASS hint for the base table query.
	 */
	private class TableHints {
		/**
		 * The map is used as a set of class names, so a class reached from several policies is
		 * listed once.
		 */
		private HashMap classNames = new HashMap();
		private String rootClassName = null;
		private boolean onlyRootClassSpecified = true;
		private boolean includeSubclassesSpecified = false;
		private boolean rootClassWithIncludeSubclasses = false;
		private int maxIsClassClauses = 0;

		protected TableHints(String rootClassName, Object[] policies, int maxIsClassClauses) {
			this.rootClassName = rootClassName;
			this.maxIsClassClauses = maxIsClassClauses;
			ObjectStoreCache osc = SweepExecutorPolicy
					.this.getSweepObjectStoreCache();
			for (int i = 0; i < policies.length; i++) {
				this.add(osc, (CmSweepPolicy) policies[i]);
			}
			// note the presence of rootClassWithIncludeSubclasses in
			// subsequent methods
		}

		private void add(ObjectStoreCache osc, CmSweepPolicy policy) {
			// if root class already specified with include subclasses, don't
			// bother adding others
			if (rootClassWithIncludeSubclasses)
				return;

			ClassInfo baseClassInfo = osc.getClassInfo(getSweepTargetObjectId(policy));
			String cn = baseClassInfo.getSymbolicClassName();
			classNames.put(cn, null);
			// Class names are compared ignoring case.
			if (cn.compareToIgnoreCase(rootClassName) != 0) {
				onlyRootClassSpecified = false;
			}
			else {
				if (policy.get_IncludeSubclassesRequested()) {
					rootClassWithIncludeSubclasses = true;
					return; // the shortest possible includeSubclass query (it
							// will match them all)
				}
			}
			if (policy.get_IncludeSubclassesRequested()) {
				includeSubclassesSpecified = true;
				// A target with subclasses contributes its whole subtree, because each descendant
				// name is added.
				addSubclasses(osc, baseClassInfo);
			}
		}

		protected String getIsClassString() {
			if (rootClassWithIncludeSubclasses)
				return (null); // isclass/isofclass not used in the query.

			if (onlyRootClassSpecified)
				return (null); // isclass/isofclass not needed in the query.

			// Above maxIsClassClauses names, no hint is built and getIncludeSubclasses returns
			// true. For example, 12 names with a maximum of 10 fall back to querying the root
			// class with subclasses.
			if (tooManyClauses())
				return (null); // too many target classes.

			StringBuffer isClass = new StringBuffer(1024);
			// HashMap iteration order is unspecified, so the order of the ISCLASS terms may vary
			// between runs. For example, "(ISCLASS(bcn,[A]) OR ISCLASS(bcn,[B]))".
			Iterator it = classNames.keySet().iterator();
			boolean first = true;
			while (it.hasNext()) {
				String cn = (String) it.next();
				if (first)
					isClass.append("(ISCLASS(bcn,[" + cn + "])");
				else
					isClass.append(" OR ISCLASS(bcn,[" + cn + "])");
				first = false;
			}
			isClass.append(")");
			return (isClass.toString());
		}

		protected boolean getIncludeSubclasses() {
			if (rootClassWithIncludeSubclasses) {
				return (true);
			}
			if (tooManyClauses())
				return (true); // too many target classes.
			// Subclasses are left out only when every policy names the root class and none asks
			// for subclasses.
			if (onlyRootClassSpecified && !includeSubclassesSpecified)
				return (false);
			else
				return (true);
		}

		private void addSubclasses(ObjectStoreCache osc, ClassInfo classinfo) {
			// recursive
			for (int i = 0; i < classinfo.getNumSubClasses(); i++) {
				ClassInfo subClassInfo = osc
						.getClassInfo(classinfo.getSubClassId(i));
				String cn = subClassInfo.getSymbolicClassName();
				classNames.put(cn, null);
				addSubclasses(osc, subClassInfo);
			}
		}

		private boolean tooManyClauses() {
			if (classNames.size() > maxIsClassClauses)
				return (true);

			return (false);
		}
	}

	/**
	 * QueryBuilder - determines the query class, the include subclasses flag
	 * and the where clause for the policies' base table query.
	 */
	private class QueryBuilder {
		private ClassInfo queryClass = null;
		private boolean includeSubclasses = false;
		private String whereClause = null;

		protected QueryBuilder(ObjectStoreCache osc, Object[] policies,
				boolean pushdownFilters) {

			ClassInfo[] targetClasses = null;

			if (pushdownFilters) {
				// targetClasses is allocated and read only when filters are pushed down.
				targetClasses = new ClassInfo[policies.length];
			}

			// for the first pass, build the basic classinfo and
			// includeSubclasses query parms.
			for (int i = 0; i < policies.length; i++) {
				CmSweepPolicy policy = (CmSweepPolicy) policies[i];
				ClassInfo targetClass = osc
						.getClassInfo(getSweepTargetObjectId(policy));
				if (pushdownFilters) {
					targetClasses[i] = targetClass;
				}
				if (i == 0) {
					queryClass = targetClass;
					// queryClass is non-null.
					includeSubclasses = policy.get_IncludeSubclassesRequested();
				}
				else {
					// queryClass is non-null. Find a common base class of it
					// and targetClass.
					ClassInfo newQueryClass = osc.getCommonBaseClass(
							queryClass, targetClass);

					// include subclasses if this policy requests it, or if
					// the common base class differs from either class
					if (!includeSubclasses) {
						includeSubclasses = policy
								.get_IncludeSubclassesRequested();
						// The condition is false only when the common base class is identical to
						// both classes, that is, both policies target the same class. Any other
						// pair needs subclasses to reach both classes.
						if (!includeSubclasses
								&& (newQueryClass != queryClass || newQueryClass != targetClass)) {
							includeSubclasses = true;
						}
					}
					queryClass = newQueryClass;
				}
			}

			if (pushdownFilters) {
				// with more than one policy, query on the root class of
				// the sweep's target classes.
				if (policies.length > 1) {
					ClassInfo newQueryClass = osc
							.getSweepTargetRootClass(queryClass);
					// ClassInfo objects are compared by reference, not by name.
					if (newQueryClass != queryClass) {
						includeSubclasses = true;
					}
					queryClass = newQueryClass;
				}

				for (int i = 0; i < policies.length; i++) {
					CmSweepPolicy policy = (CmSweepPolicy) policies[i];
					String filter = getFilterString(policy);
					boolean includeSubclassesThis = policy
							.get_IncludeSubclassesRequested();
					// A policy that targets exactly the query class, with the same subclass
					// setting and no filter, already matches everything the base query returns.
					// The whole where clause is therefore dropped, even if terms were accumulated
					// for earlier policies.
					if (targetClasses[i] == queryClass
							&& includeSubclassesThis == includeSubclasses) {
						if (filter == null) {
							whereClause = null;
							return;
						}

						// Intentional drop-through. If filter is non-null,
						// then include it in the where clause.
					}
					else {
						// ISOFCLASS is used when the policy includes subclasses, and ISCLASS
						// otherwise. For example, policy A with filter f and subclasses, plus
						// policy B without either, gives "((f) AND ISOFCLASS(bcn,A)) OR
						// (ISCLASS(bcn,B))".
						String isClass = (includeSubclassesThis ? "ISOFCLASS(bcn,"
								: "ISCLASS(bcn,")
								+ targetClasses[i].getSymbolicClassName() + ")";
						if (filter != null) {
							filter = "(" + filter + ") AND " + isClass;
						}
						else
							filter = isClass;
					}
					// Build the where clause (accumulate)
					if (i == 0)
						whereClause = "(" + filter + ")";
					else
						whereClause += " OR (" + filter + ")";
				}
			}
		}

		protected String getQueryClass() {
			return (queryClass.getSymbolicClassName());
		}

		protected boolean getIncludeSubclasses() {
			return (includeSubclasses);
		}

		protected String getWhereClause() {
			return (whereClause);
		}

		private String getFilterString(CmSweepPolicy policy) {
			Property propFilter = policy.getProperties().find("FilterExpression");
			return (getStringFromProperty(propFilter));
		}
	}
}
