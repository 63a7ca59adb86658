package com.fentanix.engine.sweep;

import com.fentanix.api.admin.ClassDefinition;
import com.fentanix.api.collection.CmSweepRelationshipSet;
import com.fentanix.api.collection.CmTimeslotList;
import com.fentanix.api.collection.IndependentObjectSet;
import com.fentanix.api.constants.DatabaseType;
import com.fentanix.api.constants.PropertyNames;
import com.fentanix.api.constants.PropertyState;
import com.fentanix.api.core.EngineObject;
import com.fentanix.api.core.IndependentObject;
import com.fentanix.api.core.IndependentlyPersistableObject;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.property.Property;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.sweep.CmBackgroundSearch;
import com.fentanix.api.sweep.CmPolicyControlledSweep;
import com.fentanix.api.sweep.CmQueueSweep;
import com.fentanix.api.sweep.CmSweep;
import com.fentanix.api.sweep.CmSweepJob;
import com.fentanix.api.sweep.CmSweepPolicy;
import com.fentanix.api.sweep.CmSweepRelationship;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.property.PropertiesImpl;
import com.fentanix.apiimpl.smm.PCH;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.dbpersist.DBContext;
import com.fentanix.engine.dbpersist.DBResult;
import com.fentanix.engine.dbpersist.DBStatement;
import com.fentanix.engine.gcd.GCDAttributeId;
import com.fentanix.engine.gcd.GCDObject;
import com.fentanix.engine.gcd.GCDObjectType;
import com.fentanix.engine.metadatacache.ClassInfo;
import com.fentanix.engine.metadatacache.ObjectStoreCache;
import com.fentanix.engine.retrieve.AdHocClassRetriever;
import com.fentanix.engine.security.SecurityProvider;
import com.fentanix.engine.sweep.handler.SweepHandler;
import com.fentanix.engine.sweep.handler.SweepHandlerBase;
import com.fentanix.engine.sweep.handler.SweepHandlerResult;
import com.fentanix.engine.tasks.ScheduledBackgroundTask;
import com.fentanix.engine.tasks.TaskManager;
import com.fentanix.engine.tasks.TimeslotsInfo;
import com.fentanix.engine.util.Logger;
import com.fentanix.pch.Container;
import com.fentanix.pch.Duration;
import com.fentanix.pch.Event;

import java.security.PrivilegedExceptionAction;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

/**
 * The SweepExecutor class is aligned with a sweep object (job, policy, queue, background search).
 * The executor is a state machine that obtains objects to process, then hands
 * off the processing of those objects to workers, and collects results from the workers.
 * The summary state transitions are: 
 * 
 * Initial start: either 
 * 				  Sweeping: successfully join/start the sweep
 *                Terminate: no active policies, or cannot join sweep
 * Sweeping: wait for workers, or check timers
 * 				  Sweeping: failed to reserve handlers or obtain objects, wait some time
 * 				  Ending: query returned EOD, or no active policies
 *                Sweeping: successfully started another batch
 *                Waiting for Workers: waitForWorkers returned a delay
 * Waiting for Workers:
 * 				  Waiting for Workers: wait for the workers to report results
 * 				  Sweeping: waitForWorkers indicated that sweeping may continue
 * Ending: when EOD has been obtained, or there are no active policies
 * 				  Ending: active workers, or previous end returned deadlock, wait some time
 * 				  Reporting: end of sweep reporting is to be delayed
 * 				  Sweeping: endSweep returned a delay, the sweep restarts
 * Reporting:     Reporting:  end of sweep reporting delay not yet reached
 *                Terminate:  end of sweep reported
 * Terminate:     executor terminates.
 */
public abstract class SweepExecutor extends ScheduledBackgroundTask
{
	private static Logger logger = Logger.getLogger(SweepExecutor.class, SubSystem.SweepFramework);
        
        protected String getName(Id id, String version) { return "SweepExecutor: " + version + " - " + id; }
        
        protected Logger getLogger() { return logger; }

	/**
	 * These are the values of currentState, which only _unitOfWork changes. inSweep treats every
	 * value other than StateInitial as being in a sweep.
	 */
	private static final int StateInitial         = 0;
	private static final int StateSweeping        = 1;
	private static final int StateWaitingForWorkers = 2;
	private static final int StateEndingSweep     = 3;
        private static final int StateReporting       = 4;
	
	/**
	 * All continuation and status codes are negative, so a non-negative return value can carry a
	 * delay in milliseconds in the same variable. New codes must stay negative and distinct within
	 * their group.
	 */
	protected static final int ObtainObjectsEndOfDataSet = -1;
	protected static final int ObtainObjectsMoreData     = -2;
	protected static final int ObtainObjectsDeadlock     = -3;
	protected static final int ObtainObjectsTimeout      = -4;
	/**
	 * endSweep returns one of these three codes, or a delay of zero or more milliseconds after
	 * which the sweep restarts. _unitOfWork tests the codes before treating the value as a delay.
	 */
	protected static final long endSweepFinished         = -10;
	protected static final long endSweepDeadlock         = -11;
        protected static final long endSweepReport           = -12;
	/**
	 * waitForWorkers returns one of these two codes or a delay of zero or more milliseconds. Any
	 * other negative value fails an _assert, whose E_FAILED ends in abnormal termination.
	 */
	protected static final long wfwContinue              = -20;
	protected static final long wfwTerminate             = -21;
	
	/**
	 * This class name is used with the sweep's own Id as the smoke test probe. When
	 * enableSmokeTestMode is set and such an object can be fetched, handlers are obtained as null
	 * handlers.
	 */
	private static final String smokeSweepClassName = "Document";
	private boolean useNullSweepHandler = false;
	
	// used by subclasses
	private String       currentDateFunction		= null;
        private String       currentUTCDateFunction		= null;
        private String       leaseUTCDurationFunction	= null;
	private String       sweepTableName			= null;
        private String       policyTableName            = null;
        private String       qualifiedBaseTableName     = null;
	private String       baseTableName	      = null;
        private String       forUpdateClause            = null;
        private boolean      forUpdateBeforeWhere       = false;
        private boolean      selectTopAfterWhere        = false;
        private DatabaseType databaseType               = null;
	protected Id         objectStoreId              = null;
	
	// executor state
	private boolean     firstCall = true;
	private ObjectStore objectStore = null;
        private String      objectStoreName = null;
	private CmSweep     sweepService = null;
	private Id          sweepServiceId = null;
        private int         currentState = StateInitial;
        private LinkedList  workers = new LinkedList();
	private Object[]    policies = null;
	private SweepHandlerCache handlerCache = null;
	private SweepCounters     counters = new SweepCounters();
        private boolean           isEnding = false;
        /**
         * Identical string literals share one interned String instance, so every SweepExecutor in
         * the JVM synchronizes on the same object through classLock. Each block holding it only
         * reads or writes a few fields.
         */
        private String            classLock = "$SweepExecutorLock"; 
        /**
         * Static, so exception counts survive across executor instances for the same sweep Id.
         * Every access synchronizes on the map itself rather than on classLock.
         */
        private static HashMap trackExceptions  = new HashMap();
        private SweepConfiguration          sweepConfig    = null;
        private SweepConfiguration.Parameters sweepParameters = null;
        private int                         maximumWorkers = 1;
	private long                        retryWaitIntervalSeconds = 30;
        private List timeslotList                          = null;         
        private boolean workerNotificationFlag             = false;
	/**
	 * Tuning values are re-read from sweepConfig at most once every 2000 ms.
	 */
	private static final long refreshParametersDamperMs = 2000; 
	private long nextParameterRefreshTime          = 0;
	/**
	 * An absolute System.currentTimeMillis value; 0 lets the first batch be obtained at once.
	 */
	private long nextObtainObjectsTime               = 0;  // system time - when the next obtain objects can be started
        /**
         * A negative value means no FASTn hint is set on the query. A nextFASTnOptimizationTime of
         * 0 forces the first getFASTnOptimization call to read the configuration.
         */
        private int  iFASTnOptimization                = -1; // disabled by default
        private long nextFASTnOptimizationTime         = 0;
	private boolean addFilterExpressionToWhere     = false;
	private int optimizedQueryTimeout              = 0;   // disabled by default
	/**
	 * Only the first filtered query of this executor may carry OPTIONS(TIMELIMIT).
	 */
	private boolean firstQuery                     = true; // used to enable timeout
	/**
	 * The absolute time in milliseconds at which endSweepReport may run. It is set on entering
	 * StateReporting.
	 */
	private long endSweepReportTime          = 0; // used by the reporting state

	// set up by pchSetup
	protected Event    pchIterations            = null;
	protected Duration pchStarted               = null;
	protected Duration pchJoined                = null;
	protected Duration pchEnded                 = null;
        protected Event pchUnexpectedExceptions     = null;
	protected Duration pchBaseTableQueries      = null;
        protected Event pchBaseTableFilteredQueries = null;
        protected Duration pchBaseTableQueryUpdates = null;
	protected Duration pchBaseTableFetching     = null;
	protected Duration pchSweepTableLocks       = null;
        protected Duration pchLeaseExtended         = null;
        protected Event    pchObjectsObtained       = null;
        protected Event    pchObjectsFailed         = null;
        protected Event    pchObjectsProcessed      = null;
        protected Event    pchObjectsDeferred       = null;
        protected Event    pchWorkersStarted        = null;
        protected Event    pchWorkersEnded          = null;
	protected Duration pchCounterUpdates        = null;
        protected Duration pchPolicyCounterUpdates  = null;
        protected Duration pchDeletesByHolder       = null;
        protected Event    pchQueRowsDeletedByHolder= null;
	protected Duration pchDeletesById           = null;
        protected Event    pchQueRowsDeletedById    = null;
        protected Duration pchUpdatesByHolder       = null;
        protected Event    pchQueRowsUpdatedByHolder= null;
	protected Duration pchUpdatesById           = null;
        protected Event    pchQueRowsUpdatedById    = null;
        protected Duration pchLastObjectIdUpdates   = null;
        protected Event    pchFailureRecordsAdded   = null;
        protected Event    pchFailureRecordsPurged  = null;
        private String     pchNameForDynamicCounters= null;
	
	/**
	 * Construct the executor.
	 * @param sweep
	 * @param objectStoreId
	 * @param handlerCache
	 * @param sweepConfig
	 */
	public SweepExecutor(CmSweep sweep, Id objectStoreId, 
                             SweepHandlerCache handlerCache, SweepConfiguration sweepConfig) 
	{
		// sweepService must be set before initializedAddFilterToWhereClause runs, since that reads
		// the sweep type and its FilteredQueryTimeout property.
		this.sweepService        = sweep;
		this.sweepServiceId      = sweep.get_Id();
        	this.objectStore         = SweepDispatcher.getObjectStore(objectStoreId);
		this.objectStoreId       = objectStoreId;
                // The symbolic name is read once here; the PCH container lookups use it.
                this.objectStoreName     = objectStore.get_SymbolicName();
		this.handlerCache        = handlerCache;
                this.sweepConfig         = sweepConfig;
                // A snapshot of the tuning values. _unitOfWork replaces it with a fresh copy at
                // most every refreshParametersDamperMs.
                this.sweepParameters     = sweepConfig.getParameters();
		// Whether filtered queries may be pushed into the where clause is decided once here. A
		// later query timeout can only turn it off.
		this.initializedAddFilterToWhereClause();
		
		if (logger.isDetailTraceEnabled()) { logger.traceDetail("SweepExecutor construction: " + toString()); }
                
                // initialize timeslot parameter and timeslots list
                saveTimeslotList(sweep);
                // setup the parameter names for checking enabled status.
                super.setGCDParameterForEnabledCheck(GCDObjectType.SWEEP_CONFIGURATION,
                                                     GCDAttributeId.DISPATCHER_ENABLED);
                // By this point the timeslot list has been filled from the sweep, or from
                // sweepConfig when the sweep has none.
                super.setTimeslotConfig(this);
	}
	
	/**
	 * Perform one unit of work for the sweep, entry point called by the scheduler.
	 * This method manages flow control for the sweep executor.
	 * @param batchId
	 * @param gcdObject
	 */
	public long unitOfWork(Id batchId, GCDObject gcdObject)
	{
                // any exception thrown from processing terminates the executor
                // after its workers' handlers have been released.
                boolean securityEnabled = false;
		// The try block always returns, so the code after the catch blocks runs only when
		// _unitOfWork threw. A normal return never reaches the worker cleanup or terminateExecutor
		// below.
		try {
                        if (pchIterations != null) { pchIterations.recordEvent(); }
                        // disable security checks on the call while the unit of work runs
                        securityEnabled = CallState.getCallContext().setSecurityCheckingDisabled(true);
			return _unitOfWork(batchId, gcdObject);
		}
		catch (EngineRuntimeException ere) {
                        recordUnexpectedException();
			logger.error("SweepExecutor _unitOfWork threw an exception", ere);
                }
                catch (Throwable te) {
                        recordUnexpectedException();
			logger.error("SweepExecutor _unitOfWork threw a non-Engine exception", te);
                }
                finally {
                        CallState.getCallContext().setSecurityCheckingDisabled(securityEnabled);
                        CallState.getCallContext().close();
                }
                
                // prevent new workers from being started
                synchronized(classLock) {
                        isEnding = true;
                }
                
                // forcibly clean up all workers, release their handlers.
                ListIterator it = workers.listIterator();
                while (it.hasNext()) {
                        SweepWorker w = (SweepWorker)it.next();
                        SweepHandler[] handlers = w.getHandlers();
                        for (int i=0;i<handlers.length;i++) {
                                handlerCache.releaseHandler(handlers[i],this);
                        }
                }
                
                // deprecate the executor
                return terminateExecutor("abnormal termination, error logged");
	}
        
	/**
	 * The entry from unitOfWork after exception processing.
	 * @param taskId
	 * @param gcdObject
	 * @return the delay in milliseconds before the next call
	 */
	public long _unitOfWork(Id taskId, GCDObject gcdObject)
	{
		boolean lg = logger.isDetailTraceEnabled();
		if (lg) { logger.traceDetail("unitOfWork called, currentState=" + currentState); }
	
                boolean lgtm = logger.isTimerTraceEnabled();
		long startTm  = 0;
                
		// first iteration processing.  Some initialization cannot be performed
		// in the constructor since the CallContext is not fully initialized
		if (firstCall) {
			// Get a database connection and commit it.
			DBContext dbContext = getDBContext();
			try {
                            dbContext.commitConnection();
			}
			finally { dbContext.close(); }

                        // Smoke test mode is decided once. A failed fetch of the probe object only
                        // means normal processing.
                        boolean sm = sweepParameters.enableSmokeTestMode;
                        if (sm) {
                                // should we run as smoke test mode
                                logger.traceDetail("enableSmokeTestMode is true, attempt to load control");
                                try {
                                        objectStore.fetchObject(smokeSweepClassName,sweepServiceId,null);
                                        // control lives, sweep is in smoke test mode
                                        useNullSweepHandler = true;
                                        logger.warn("sweep " + sweepServiceId + " operating in smoke test mode, no processing will occur");
                                }
                                catch(EngineRuntimeException ere) {
                                        logger.traceDetail("control not found, sweep not in smoke test mode");
                                }
                        }
			
                        this.firstCall = false;
		}
		
		// refresh tuning values
                if (System.currentTimeMillis() > nextParameterRefreshTime) {
                    this.sweepParameters = sweepConfig.getParameters();
                    nextParameterRefreshTime = System.currentTimeMillis() + refreshParametersDamperMs;
                }
                
                // Reset the workerNotificationFlag, capturing the old value.  If it was set
                // we want to consult timeslots to determine if we should skip processing
                boolean inWorkerNotifiedMode = setWorkerNotificationFlag(false);
                if (inWorkerNotifiedMode) {
                    // If we were notified, and the timeslot info indicates that
                    // we should be sleeping, then just sleep 5 seconds
                    List tsList = null;
                    synchronized(classLock) { tsList = timeslotList; }
                    TimeslotsInfo tsInfo = new TimeslotsInfo(tsList);
                    // A negative value means the current time lies outside the scheduled
                    // timeslots. Workers are still harvested so their handlers and counts are not
                    // left pending, then the executor sleeps 5000 ms without obtaining objects.
                    int tsSeconds = ScheduledBackgroundTask.calculateCurrentScheduledSeconds(tsInfo);
                    if (lg) { logger.traceDetail("inWorkerNotifiedMode, ScheduledSeconds=" + tsSeconds); }
                    if (tsSeconds < 0) {
                        startTm  = System.currentTimeMillis();
                        long status = waitForWorkers(workers,maximumWorkers,counters);
                        if (lgtm) { logger.traceTimer(pchNameForDynamicCounters + " <waitForWorkers> " + "status=" + status + " ", startTm, System.currentTimeMillis()); }

                        // process any outside of timeslot updates
                        outsideOfTimeslotUpdate(counters);
                        return 5000;
                    }
                }
                
		// start sweeping if we're in the initial state
		if (currentState == StateInitial) {
			// without active policies, or when startOrJoinSweep returns false, the
			// executor terminates.
			policies = SweepDispatcher.getActivePolicies(sweepService);
			// getActivePolicies gives null when no policy is active. The executor then terminates
			// without starting or joining the sweep.
			if (policies == null) { return terminateExecutor("getActivePolicies, 0 policies, executor will terminate"); }
			
			startTm  = System.currentTimeMillis();
			if (startOrJoinSweep() == true) {
				if (lgtm) { logger.traceTimer(pchNameForDynamicCounters + " <startOrJoinSweep> ", startTm, System.currentTimeMillis()); }
				if (lg) { logger.traceDetail("startOrJoinSweep returned true, enter sweeping state"); }
				currentState = StateSweeping;
				// A returned delay of 0 ms lets the first batch follow right after joining.
				return 0;
			}
			else {
				return terminateExecutor("startOrJoinSweep returned false, executor will terminate");
			}
		}
		
		// continue sweeping if an object set is available for processing
		if (currentState == StateSweeping) {
			
			// process the results of workers that have reported, the subclass decides
			// whether sweeping continues.
			startTm  = System.currentTimeMillis();
			// Workers are harvested before any new batch, so handlers returned by finished workers
			// can be reserved again in this same call.
			long status = waitForWorkers(workers,maximumWorkers,counters);
			if (lgtm) { logger.traceTimer(pchNameForDynamicCounters + " <waitForWorkers> " + "status=" + status + " ", startTm, System.currentTimeMillis()); }
			
			// status is a delay before the next call, or wfwTerminate / wfwContinue
			if (status >= 0) {
				if (lg) { logger.traceDetail("changing state from sweeping to waiting for workers"); }
				currentState = StateWaitingForWorkers;
                                return status;
			}
			else if (status == wfwTerminate) {
				return terminateExecutor("waitForWorkers requested executor termination");
			}
			else {
				// status must be wfwContinue continue sweeping 
				_assert(status == wfwContinue,"status == wfwContinue (StateSweeping)");
                        }
			
			// if the inter-batch delay hasn't passed, then just return the time until it
			// has passed.
			long currentInterBatchDelay = nextObtainObjectsTime - System.currentTimeMillis();
			// Example: with an inter-batch delay of 1000 ms set when the last batch started, a
			// call 400 ms later returns 600 ms. Worker results were already harvested above.
			if (currentInterBatchDelay > 0) {
				if (lg) { logger.traceDetail("wait before obtaining objects, inter-batch delay=" 
                                                                                 + currentInterBatchDelay); }
				return currentInterBatchDelay;
			}
                        
			// get the current policies and the tuning values derived from them
			policies = SweepDispatcher.getActivePolicies(sweepService);
			if (policies == null) {
				// no active policies any more, end the sweep
				if (lg) { logger.traceDetail("no policy objects, changing state to ending sweep"); }
				currentState = StateEndingSweep;
				return 0;
			}
			// The delay counts from the start of this batch, not from its end. With a 1000 ms
			// delay and workers that run 3000 ms, the delay has passed before the workers finish.
			nextObtainObjectsTime = System.currentTimeMillis() + getInterBatchDelay(policies);
			maximumWorkers        = getMaxWorkers(policies);
			int objectsPerBatch   = getMaxObjectsPerBatch(policies);
			retryWaitIntervalSeconds = getRetryWaitIntervalSeconds(policies);
                        this.saveTimeslotList(policies);

			// obtain handlers for the maximum number of workers that this sweep may
			// have.  If there are no handlers, wait and stay in the sweeping state
			SweepHandler[] handlers = reserveHandlers(policies,maximumWorkers,this);
			if (handlers == null) {
				if (lg) { logger.traceDetail("unable to reserve handlers, wait and continue"); }
				return getWaitForWorkersDelay();
			}
			
			// create a list of the properties that need to be selected.  This list
			// is derived from the handlers for this sweep, by their getQueryPropertyNames
			String selectProperties = computeSelectionList(handlers,policies);
			
			// obtain the next batch of objects and pass them to the workers to process.
			Id batchId = Id.createId();
			int continuation = 0;
			IndependentlyPersistableObject[] engineObjects = null;
			startTm  = System.currentTimeMillis();
			try { 
				Object[] rc = obtainObjects(policies,objectsPerBatch,counters,batchId,selectProperties);
				continuation = ((Integer)rc[0]).intValue();
				engineObjects = (IndependentlyPersistableObject[])rc[1];
				// End of data can arrive together with a last set of objects. The state moves to
				// ending, but those objects are still handed to workers below, and the ending
				// state waits for those workers.
				if (continuation == ObtainObjectsEndOfDataSet) {
					if (lg) { logger.traceDetail("obtainObjects returned EOD, enter ending state"); }
					currentState = StateEndingSweep;
				}
			}
			catch (Throwable t) {
				// return the handlers
				returnHandlers(handlers);
				
				// rethrow an EngineRuntimeException, wrapping any other exception
				// as an E_UNEXPECTED_EXCEPTION.
				if (t.getCause() instanceof EngineRuntimeException) {
					throw (EngineRuntimeException)t.getCause();
				}
				else if (t instanceof EngineRuntimeException) {
					throw (EngineRuntimeException)t;
				}
				throw new EngineRuntimeException(t,ExceptionCode.E_UNEXPECTED_EXCEPTION,null);
			}
			
			// From here on the workers own the handlers; removeWorkers returns them when the
			// workers end.
			if (engineObjects != null) {
				if (lg) { logger.traceDetail("obtainObjects: " + engineObjects.length + " objects"); }
                                if (lgtm) { logger.traceTimer(pchNameForDynamicCounters + " <obtainObjects> " + 
                                                                                     "count=" + engineObjects.length + ", " +
                                                                                     "maximum workers=" + maximumWorkers + ", " + 
                                                                                     "current workers=" + workers.size() + " ", startTm, System.currentTimeMillis()); }
				
                                // start one or more workers to process the objects just returned
                                startWorkers(workers,handlers,policies,engineObjects,batchId);
			}
			else {
				// return the handlers
				returnHandlers(handlers);
				
				// With no objects: a deadlock or a lock held elsewhere waits the short delay, and
				// a query timeout retries at once. End of data and more data also return 0.
				if (continuation == ObtainObjectsDeadlock) { 
					// deadlock, or someone else has locked, wait a short time
					return getWaitForWorkersShortDelay();
				}
				else if (continuation == ObtainObjectsTimeout) {
					// timeout, do not delay, just go at it again
					return 0;
				}
			}
			
			return 0;
		}
		
		// wait until workers have reported or waitForWorkers lets sweeping continue
		if (currentState == StateWaitingForWorkers) {
			
			startTm  = System.currentTimeMillis();
                        long status = waitForWorkers(workers,maximumWorkers,counters);
			if (lgtm) { logger.traceTimer(pchNameForDynamicCounters + " <waitForWorkers> " + "status=" + status + " ", startTm, System.currentTimeMillis()); }
			
			// Any negative status other than the two codes fails the _assert and so terminates the
			// executor through unitOfWork.
			if (status == wfwContinue) {
				// transition back to the sweeping state
				if (lg) { logger.traceDetail("changing state from waiting for workers to sweeping");}
				currentState = StateSweeping;
				return 0;
			}
			else if (status == wfwTerminate) {
				// terminate the executor
				return terminateExecutor("waitForWorkers requested executor termination");
			}
			else {
				// otherwise the status is the delay before the next call
				_assert(status >= 0,"status >= 0 (StateWaitingForWorkers)");
				if (lg) { logger.traceDetail("no free workers yet, or no queue activity"); }
				return status;
			}
		}
		
		// once the object data set has been exhausted, end the sweep: wait
		// until all the workers have returned, and finalize the sweep.
		if (currentState == StateEndingSweep) {
		
			startTm  = System.currentTimeMillis();
                        long status = waitForWorkers(workers,maximumWorkers,counters);
			if (lgtm) { logger.traceTimer(pchNameForDynamicCounters + " <waitForWorkers> " + "status=" + status + " ", startTm, System.currentTimeMillis()); }
			
			// All workers must be gone before endSweep runs. Both a delay from waitForWorkers and
			// a non-empty workers list postpone it.
			if (status >= 0) {
				// active workers, try the endSweep call again...
				if (lg) { logger.traceDetail("active workers while ending sweep, wait and try again"); }
				return status;
			}
			else if (status == wfwTerminate) {
				// terminate the executor
				return terminateExecutor("waitForWorkers requested executor termination");
			}
			else {
				// status must be wfwContinue continue ending 
				_assert(status == wfwContinue,"status == wfwContinue (StateEndingSweep)");
			}
			
			// do we have one or more workers, if we do, wait and try again
			if (workers.size() > 0) {
				if (lg) { logger.traceDetail("ending sweep with active workers, wait and try again"); }
				return getWaitForWorkersDelay();
			}
			
			// end of data is reported only when there still are active policies
			boolean endOfData = policies != null;
			
			startTm  = System.currentTimeMillis();
                        long st = endSweep(endOfData,workers,counters);
			if (lgtm) { logger.traceTimer(pchNameForDynamicCounters + " <endSweep> " + "status=" + st + " ", startTm, System.currentTimeMillis()); }
			if (lg) { logger.traceDetail("endSweep returned=" + st); }
			if (st == endSweepFinished) {
				// the sweep has been ended completely, terminate the executor
				return terminateExecutor("end of sweep, executor terminating");
			}
			else if (st == endSweepDeadlock) {
				if (lg) { logger.traceDetail("deadlock ending sweep, will retry: " + st); }
				return getWaitForWorkersShortDelay();
			}
			else if (st == endSweepReport) {
                                // delay the end of sweep reporting by the reporting delay
				if (lg) { logger.traceDetail("end of sweep, delay reporting"); }
				currentState = StateReporting;
                                // Example: with a 60000 ms reporting delay, the executor asks to
                                // run again after 60000 ms. If it is called early, say after 20000
                                // ms, StateReporting returns the remaining 40000 ms.
                                endSweepReportTime = System.currentTimeMillis() + getEndSweepReportingDelayMs();
                                return getEndSweepReportingDelayMs();
			}
			else {
                            // any other value is a delay, after which the sweep restarts
                            if (lg) { logger.traceDetail("automatically restarting sweep: " + st); }
                            // A restart goes straight to StateSweeping; startOrJoinSweep is not
                            // called again.
                            currentState = StateSweeping;
                            return st;
                        }
		}
                
                // report the end of sweep once the reporting delay has passed
                if (currentState == StateReporting) {
                    // Calls can arrive before the delay ends, for example through
                    // notifyWorkerEnding or notifySemaphoreRelease, so the remaining time is
                    // recomputed on each call.
                    if (endSweepReportTime > System.currentTimeMillis()) {
                        // still delay reporting a bit more...
                        long delayMs = endSweepReportTime - System.currentTimeMillis();
                        if (lg) { logger.traceDetail("StateReporting, endSweepReportTime has not been reached: " + delayMs); }
                        return delayMs;
                    }
                    
                    startTm  = System.currentTimeMillis();
                    endSweepReport();
                    if (lgtm) { logger.traceTimer(pchNameForDynamicCounters + " <endSweepReport> ", startTm, System.currentTimeMillis()); }
                    
                    // now terminate the executor...
                    return terminateExecutor("end of sweep reporting, executor terminating");
                }
		
                // invalid state - log and throw
		logger.error("The executor state value (" + currentState + ") is invalid");
		// The exception reaches unitOfWork, which logs it and terminates the executor.
		throw new EngineRuntimeException(ExceptionCode.E_FAILED);
	}
        
        ///////////////////////////////////////////////////////////////////////
        // Abstract methods - subclass "callbacks" and state machine processing
        ///////////////////////////////////////////////////////////////////////
        
        /**
	 * Join or start the underlying sweep.
	 * @return - true: sweep initialized and ready to go, false: terminate this executor
	 */
        public abstract boolean startOrJoinSweep();
	
	/**
	 * Make one or more handlers for the workers to process this batch of objects.
	 * @param maximumWorkers - the maximum number of workers 
	 * @return null - was not able to reserve handlers
	 */
	public abstract SweepHandler[] reserveHandlers(Object[] policies, int maximumWorkers, 
	                                               SweepExecutor executor);
	
	/**
	 * Obtain the set of objects that will be processed in this batch.
	 * @return an array whose first element is the continuation code (Integer) and whose
	 *         second element is the array of objects obtained, or null
	 */
        public abstract Object[] obtainObjects(Object[] policies, int objectsPerBatch, SweepCounters counters, Id batchId, String selectProperties);
	
	/**
	 * Wait for the workers to return.  It is not necessary for them to terminate.
	 * @param workers - the list of active workers
	 * @param maximumWorkers - the maximum number of workers
	 * @param counters - the executor's counters
	 * @return a delay in milliseconds, wfwContinue or wfwTerminate
	 */
        public abstract long waitForWorkers(LinkedList workers, int maximumWorkers, SweepCounters counters);
	
	/**
	 * Start one or more workers to process the batch of data passed in.
	 * 
         * @param workers - the linked list of active workers that we must enlist the workers in
	 * @param handlers - the handlers reserved for this batch
	 * @param policies - the list of policies to process the objects, in processing order
	 * @param engineObjects - contains a list of objects to process
	 * @param batchId - the batch Id
	 */
        public abstract void startWorkers(LinkedList workers, SweepHandler[] handlers, Object[] policies, IndependentlyPersistableObject[] engineObjects, Id batchId);
	
	/**
	 * End the sweep, as outlined by the specific use case for the sweeps.
	 * @param endOfData - true if there still were active policies when the sweep ended
	 * @param workers - the list of workers
	 * @param counters - has results from the workers
	 * @return -10: sweep has ended, we can kill the executor
	 *         -11: deadlock, please wait and retry it again
         *         -12: the end of sweep reporting is to be delayed
	 *         otherwise: a delay, after which the sweep restarts
	 * @throws a com.fentanix.api.exception.EngineRuntimeException
	 */
        public abstract long endSweep(boolean endOfData, LinkedList workers, SweepCounters counters);
        
        /** report the end of the sweep, after the reporting delay has passed.
         */
        public abstract void endSweepReport();
        
        /**
         * Called when the executor was notified and is outside of its timeslots.
         * @param counters
         */
        public abstract void outsideOfTimeslotUpdate(SweepCounters counters);
	
	/**
	 * Use this method to determine whether the executor is ending.
	 */
	public boolean isEnding() {
            // isEnding is written by the unit of work and read from worker callbacks, so both
            // sides go through classLock.
            boolean status = false;
            synchronized(classLock) { status = isEnding; }
            return status;
        }
        
        /**
         * Notify the executor that there is data in the queue table.
         */
	public abstract void notifyQueueInsert();
        
        /** when the GCDObject is updated, this method will be called, the timeslots
         *  are refreshed
         */
        public void notifyGCDUpdated() {
            if (logger.isDetailTraceEnabled()) { logger.traceDetail("SweepExecutor.notifyGCDUpdated"); }
            refreshTimeslots();
        }
        
        /** notify the executor that the sweep object has been updated.
         */
	public void notifySweepObjectChanges() {
            if (logger.isDetailTraceEnabled()) { logger.traceDetail("SweepExecutor.notifySweepObjectChanges"); }
            // The flag makes the next unit of work check the timeslots before doing any other
            // work.
            setWorkerNotificationFlag(true);
            refreshTimeslots();
        }
        
        private void refreshTimeslots() {
            if (logger.isDetailTraceEnabled()) { logger.traceDetail("refreshTimeslots"); }
            Object[] p = SweepDispatcher.getActivePolicies(this.sweepService);
            // Without active policies the timeslots are left unchanged and no run is scheduled.
            // With them, the executor is scheduled 2500 ms out rather than at once.
            if (p != null) {
                saveTimeslotList(p);
                // run the executor again soon, but not immediately
                TaskManager.runTaskWithDelay(this,2500);
            }
        }
        
        /**
         * This method is called from the Worker Task.  It allows us to get the executor
         * running quickly.
         * @param taskName
         */
	public void notifyWorkerEnding(String taskName) {
            if (logger.isDetailTraceEnabled()) { logger.traceDetail("notifyWorkerEnding: " + taskName); }
            // The flag makes the next unit of work check the timeslots first; an ending executor
            // is not rescheduled.
            setWorkerNotificationFlag(true);
            if (!isEnding()) { TaskManager.runTaskNow(this); }  // trigger next iteration
        }

        /**
         * Run the executor now, unless it is ending.
         */
	public void notifySemaphoreRelease() {
            if (logger.isDetailTraceEnabled()) { logger.traceDetail("notifySemaphoreRelease"); }
            if (!isEnding()) { TaskManager.runTaskNow(this); }  // trigger next iteration
        }

	//////////////////////////////////////////////////////////////////
        // Utility Methods, can be called from within the implementation
	//////////////////////////////////////////////////////////////////
	
        /**
         * This routine returns true if the executor has left the initial state.
         * @return true - the sweep executor is in a state after the initial state.
         */
	protected boolean inSweep() {
		// This is true in every state after the initial one, including waiting, ending and
		// reporting.
		return this.currentState != StateInitial;
	}
	
	/**
	 * This routine removes all ended worker threads from the workers collection,
	 * returns their handlers, tallies their results and records the failures.
	 * @return the removed workers, or null if there were none
	 */
	protected LinkedList removeWorkers() 
	{
		boolean lg = logger.isDetailTraceEnabled();
		if (lg) { logger.traceDetail("removeWorkers, workers=" + workers.size()); }
		
		LinkedList removedWorkers = null;
		
		// locate the workers that have ended, add them to the list, and remove
		// them from the workers collection
		ListIterator it = workers.listIterator();
		while (it.hasNext()) {
			SweepWorker w = (SweepWorker)it.next();
			// Workers that are still ending count as finished here. Their results are tallied and
			// their handlers returned in this pass.
			if (w.hasEnded() || w.isEnding()) {
				if (removedWorkers == null) { removedWorkers = new LinkedList(); }
				removedWorkers.add(w);
				if (lg) { logger.traceDetail("removing terminated sweep worker: " + w.toString()); }
				
                                // Removal goes through the iterator, which keeps the traversal
                                // valid while the list shrinks.
                                it.remove();
                                if (this.pchWorkersEnded != null) { pchWorkersEnded.recordEvent(); }
			}
		}
		
		// if there are any removed workers, return their handlers and process the results.
 		if (removedWorkers != null) {
			
                        // One recorder collects the failures of all removed workers. They are
                        // written together by persistFailures after the loop.
                        SweepFailureRecorder recorder = new SweepFailureRecorder(objectStore, 
                                                                                 getFailureRecordsInsertBatchSize(), 
                                                                                 getFailureRecordRetryCount(), 
                                                                                 getFailureRecordRetryDelayMs(),
                                                                                 pchFailureRecordsAdded);
                        boolean trace = logger.isDetailTraceEnabled() && getTraceObjectStatus();
                        // Handler errors are logged only when detail tracing is on and
                        // traceSuppressErrors is false. Otherwise the default of true suppresses
                        // them.
                        boolean suppressErrors = true;
                        if (lg) { suppressErrors = getTraceSuppressErrors(); }
			for (int i=0;i<removedWorkers.size();i++) {
				
				SweepWorker w = (SweepWorker)removedWorkers.get(i);
				if (lg) { logger.traceDetail("worker: " + w); }
				
				// Return the handlers to the cache
				this.returnHandlers(w.getHandlers());
				if (lg) { logger.traceDetail("returned handlers to the cache"); }
				
				// increment the executor's counters with the results of the worker
				int policyCount = w.getPolicyCount();
				for (int pi=0;pi<policyCount;pi++) {
                                    // the policy may be a sweep object rather than a CmSweepPolicy,
                                    // in which case no per-policy counts are kept.
					CmSweepPolicy policy = null;
                                        // Policies that are sweep objects rather than
                                        // CmSweepPolicy add only to the executor totals, not to a
                                        // per-policy count.
                                        if (w.getPolicy(pi) instanceof CmSweepPolicy) {
                                            policy = (CmSweepPolicy)w.getPolicy(pi);
                                        }
					if (lg) { logger.traceDetail("process policy[" + pi + "] " + policy); }
                                        Object t = w.getCompletionStatus(pi);
					SweepHandlerResult[] results = w.getResults(pi);
					if (lg) { logger.traceDetail("CompletionStatus: " + t + ", results.length: " +
						                     (results == null ? "null" : Integer.valueOf(results.length))); }
					
                                        // The handler's exception is logged, but any results the
                                        // worker did record for this policy are still tallied
                                        // below.
                                        if (t != null && t instanceof Throwable) {
                                            IndependentObject io = (IndependentObject)w.getPolicy(pi);
                                            logger.error("framework detected handler exception, policy=" + io.getClassName()
                                                           + " : " + io.getProperties().getIdValue(PropertyNames.ID)
                                                           + ", exception=" + (Throwable)t);
                                        }
                                        
					if (results != null) {
                                            int status;
                                            String message;
                                            for (int ir=0;ir<results.length;ir++) {
                                                SweepHandlerResult r = results[ir];
                                                if (r == null) { continue; } // worker didn't report a result for this object
						status  = r.get(); // some value indicating success or failure
						message = r.getMessage(); // an exception message, if one was created in the handler
						if (trace) { 
                                                    IndependentlyPersistableObject ipo = w.getEngineObject(ir);
                                                    logger.traceDetail("object[" + ir + "] Id=" + ipo.getProperties().getIdValue(PropertyNames.ID) + " : " + ipo.getClassName() + ", status=" + status + ", message=" + message);
                                                }
						// Result codes: 0 leaves all counts alone; 1 and 4 count as processed; 2
						// and 3 count as failed. 5 counts as processed but still gets a failure
						// record, and 6 counts as deferred with no per-policy count. Any other
						// value is logged and counted nowhere.
						switch(status) {
						case SweepHandlerResult.IGNORED:
							// do absolutely nothing with the object...
							break;
                                                case SweepHandlerResult.SELECTED_IN_PREVIEW_MODE:
						case SweepHandlerResult.FAILED:
                                                case SweepHandlerResult.FAILED_NO_RETRY:
							// Codes 2 and 3 go to the failure counters. Code 5 shares the failure
							// record handling below but is counted as processed.
							if (status != SweepHandlerResult.SELECTED_IN_PREVIEW_MODE) {
								// count the failure
								counters.incFailedCount(1);
								if (policy != null) { counters.incFailedCount(1, policy.get_Id()); }
								if (pchObjectsFailed != null) { pchObjectsFailed.recordEvent(); }
					        }
                                                else {
                                                        // this counts as a processed object
                                                        counters.incProcessedCount(1);
                                                        if (policy != null) { counters.incProcessedCount(1, policy.get_Id()); }
                                                        if (pchObjectsProcessed != null) { pchObjectsProcessed.recordEvent(); }                                                    
                                                }

							// record the failure for later examination
							recorder.addFailure((IndependentObject)w.getPolicy(pi),w.getEngineObject(ir),r);
							
							// report failure messages unless they are suppressed
                                                        if (!suppressErrors) {
								IndependentObject io = (IndependentObject)w.getPolicy(pi);
								IndependentlyPersistableObject ipo = w.getEngineObject(ir);
                                                                // Code 5 is never logged as an error, even when
                                                                // errors are not suppressed.
                                                                if (status != SweepHandlerResult.SELECTED_IN_PREVIEW_MODE) {
                                                                    logger.error("sweep handler reported error, policy=" + io.getClassName()
                                                                                 + " : " + io.getProperties().getIdValue(PropertyNames.ID)
                                                                                 + ", object=" + ipo.getProperties().getIdValue(PropertyNames.ID) 
                                                                                 + " : " + ipo.getClassName() + ", status=" + status + ", message=" + message);
                                                                }
							}
							break;
						case SweepHandlerResult.PROCESSED:
                                                case SweepHandlerResult.SELECTED_IN_PREVIEW_COUNTERS_ONLY_MODE:
							counters.incProcessedCount(1);
                                                        if (policy != null) { counters.incProcessedCount(1, policy.get_Id()); }
                                                        if (pchObjectsProcessed != null) { pchObjectsProcessed.recordEvent(); }
							break;
                                                case SweepHandlerResult.DEFERRED:
                                                        counters.incDeferredCount(1);
                                                        if (pchObjectsDeferred != null) { pchObjectsDeferred.recordEvent(); }                                                    
                                                        break;
						default: {
							IndependentObject io = (IndependentObject)w.getPolicy(pi);
							IndependentlyPersistableObject ipo = w.getEngineObject(ir);
							logger.error("Sweep Framework detected invalid SweepHandlerResult status ["
							             + status + "] policy=" + io.getClassName() + " : " + io.getProperties().getIdValue(PropertyNames.ID) + ", object="
					                                + ipo.getProperties().getIdValue(PropertyNames.ID) + " : " + ipo.getClassName() 
					                                + ", message=" + message);
                                                }
						}
					}
				}
			}
                        
                        // persist the failures from this worker
                        recorder.persistFailures();
                }
		
			if (lg) { logger.traceDetail("removeWorkers: " + counters.toString()); }
		}
		
		// return the list of removed workers
		return removedWorkers;
	}
	
        /** return the basic CmSweep object instance associated with the
         *  executor
         */
	protected CmSweep getSweepObject() {
            return this.sweepService;
        }

        /** return the basic CmSweep object instance associated with the
         *  executor, but first refresh it.  A failed refresh is only traced.
         */
	protected CmSweep refreshSweepObject() {
            // A failed refresh, for example after deletion, is only traced. The caller gets the
            // same instance with whatever values it held before.
            try { this.sweepService.refresh(); }
            catch(Throwable t) { 
                logger.traceSummary("Failed to refresh the CmSweep object " + sweepService.get_Id() +
                     " it may have been deleted (" + t.getLocalizedMessage() + ")");
            }
            return this.sweepService;
        }
        /**
	 * The Id of the sweep object
	 * @return
	 */
	protected Id getCmSweepId() {
            return this.sweepServiceId;
        }
	
        /**
         * Get the object store name assigned to this sweep executor.
         */
        protected String getObjectStoreName() {
            return this.objectStoreName;
        }
	
	/**
	 * Obtain a valid DBContext object, retrying the connection as configured.
	 * @return a valid DBContext.  The callers of this routine are responsible for closing the
	 * returned context.
	 */
	protected DBContext getDBContext() 
	{	
		boolean lg = logger.isDetailTraceEnabled();
		if (lg) { logger.traceDetail("getDBContext, objectStoreId=" + objectStoreId); }
		int retry = 0;
		DBContext dbC = null;
		// This loops until a DBContext is obtained or getDbConnectRetryCount attempts have failed.
		// Example: a retry count of 3 gives three attempts with two sleeps of
		// getDbConnectErrorSleep ms between them. A count of 1 or less throws on the first
		// failure.
		while (true) {
			// get a valid database connection
			Object o = _getDBContext(taskName);
			
			if (o instanceof DBContext) {
				// get the current DBContext
				dbC = (DBContext)o;
                                
                                // once we have a valid connection, get useful information from it
                                if (currentDateFunction == null) { currentDateFunction = dbC.getCurrentDateFunction(); }
                                if (currentUTCDateFunction == null) { currentUTCDateFunction = dbC.getCurrentUTCDateFunction(); }
                                // Unlike the fields around it, this expression is rebuilt on every
                                // connection, so a changed lease duration parameter reaches the
                                // next lease expression.
                                this.leaseUTCDurationFunction = getUTCDurationFunction(dbC,this.getLeaseDurationSeconds());
                                if (sweepTableName == null) { sweepTableName = dbC.getQualifiedDBObjectName("Sweep"); }
                                if (policyTableName == null) { policyTableName = dbC.getQualifiedDBObjectName("SweepPolicy"); }
                                // Both names are recomputed together when either is missing, so
                                // the unqualified and qualified names always belong to the same
                                // target class.
                                if (baseTableName == null || qualifiedBaseTableName == null) { 
                                    baseTableName = getBaseTableNameFromCmSweep();
                                    qualifiedBaseTableName = dbC.getQualifiedDBObjectName(baseTableName);
                                }
                                // MSSQL takes a table hint placed before WHERE, as
                                // getForUpdateBeforeWhere reports. DB2 and all other databases
                                // take a clause placed after it.
                                if (forUpdateClause == null) {
                                    forUpdateBeforeWhere = false;
                                    DatabaseType dbType = dbC.getDBType();
                                    if (dbType == DatabaseType.MSSQL) { 
                                        forUpdateClause = "WITH(UPDLOCK,ROWLOCK)";
                                        forUpdateBeforeWhere = true; 
                                    }
                                    else if (dbType == DatabaseType.DB2) { forUpdateClause = "WITH RR FOR UPDATE"; }
                                    else { forUpdateClause = "FOR UPDATE"; }
                                }
                                if (databaseType == null) { databaseType = dbC.getDBType(); }
                                // This matches getSelectTopN: MSSQL puts TOP n in the select list,
                                // while the other forms are appended after the where clause.
                                if (this.databaseType == DatabaseType.MSSQL) { selectTopAfterWhere = false; }
                                else { selectTopAfterWhere = true; }
				return dbC;
			}
			else {
				// increment the retry count.  If we have tried enough, throw
				retry++;
				if (retry >= this.getDbConnectRetryCount()) {
					// After the last attempt the failure is rethrown: unwrapped when its cause is
					// an EngineRuntimeException, otherwise wrapped as E_UNEXPECTED_EXCEPTION.
					if (o instanceof Throwable) {
						// rethrow an EngineRuntimeException, wrapping any other
						// exception as an E_UNEXPECTED_EXCEPTION
						Throwable t = (Throwable)o;
						if (t.getCause() instanceof EngineRuntimeException) {
							throw (EngineRuntimeException)t.getCause();
						}
						else if (t instanceof EngineRuntimeException) {
							throw (EngineRuntimeException)t;
						}
						throw new EngineRuntimeException(t,ExceptionCode.E_UNEXPECTED_EXCEPTION,null);
					}
					else {
						// the returned object should be a DBContext or a Throwable
						logger.error("_getDBContext returned unexpected object type: " + o.toString());
						throw new EngineRuntimeException(ExceptionCode.E_UNEXPECTED_EXCEPTION);
					}
				}
				else {
					// pause to allow the database to recover, then retry
					try { 
						if (lg) { logger.traceDetail("sleep " + getDbConnectErrorSleep() 
						                           + " ms, then retry DB connect"); }
						Thread.sleep(getDbConnectErrorSleep()); } 
					catch (InterruptedException ic) { }
				}
			}
		}
	}
	
	/**
	 * Obtain a valid DBContext object.  This is used for direct database operations in the
	 * SweepExecutor objects.
	 * @return a valid DBContext or a Throwable.  The DBContext will have had it's 
	 *         autocommit set to false.
	 */
	protected Object _getDBContext(String taskName) 
	{
		boolean lg = logger.isDetailTraceEnabled();
		if (lg) { logger.traceDetail("_getDBContext, objectStoreId=" + objectStoreId); }
		DBContext dbContext = null;
		
		// Failures are returned rather than thrown, so getDBContext can decide whether to retry.
		try {
			// get a database connection
			dbContext = CallState.getCallContext().beginLocalTransaction(objectStoreId);
			
			// I maintain autocommit state
			dbContext.setAutoCommit(false);
			if (lg) { logger.traceDetail("obtained database connection: " + dbContext); }
			return dbContext;
		}
		catch (Throwable t) {
			ExceptionCode ec = null;
			if (t instanceof EngineRuntimeException) {
				EngineRuntimeException ere = (EngineRuntimeException)t;
				ec = ere.getExceptionCode();
				if (ec == ExceptionCode.DB_ERROR || ec == ExceptionCode.E_FAILED_TO_GET_DATASOURCE) {
					logger.traceDetail("failed to get DB datasource: " + t);
				}
				this.closeDBContext(dbContext);
				dbContext = null;
			}
			this.closeDBContext(dbContext);
			logger.error("SweepExecutor failed getting database connection: ",t);
			
			if (t instanceof EngineRuntimeException) {
				EngineRuntimeException ere = (EngineRuntimeException)t;
				// This case is only logged as a warning; the Throwable is still returned to
				// getDBContext like any other failure.
				if (ExceptionCode.E_OBJECT_NOT_FOUND == ere.getExceptionCode()) {
					logger.warn("Unable to get Object Store " + objectStoreId
							+ " [" + taskName + "], exiting thread.");
				}
			}
			return t;
		}
	}	
	
	/**
	 * Close the DBContext passed, if it is not null.  Failures are logged.
	 * @param dbContext
	 */
	protected void closeDBContext(DBContext dbContext) 
	{
		try { if (null != dbContext) { dbContext.close(); } }
		catch (Throwable t) {
                    logger.error("Failed closing the database connection", t);
                }
	}
	
	/**
	 * Execute a select statement, binding the list of parameters, and count the rows
	 * @param sql - the SQL statement
	 * @param parameters - an object array, null for no parameters
	 * @param commitFlag - the boolean value indicating if we should commit the transaction
	 * @throws a com.fentanix.api.exception.EngineRuntimeException
	 * @return the count
	 */
	protected long dbSelectCount(DBContext dbContext, String sql, Object[] parameters, boolean commitFlag)
	{
		// A null dataTypes makes dbExecute return the row count as a Long.
		Object o = dbExecute(dbContext,sql,parameters,commitFlag,true,null);
		return ((Long)o).longValue();
	}
	
	/**
	 * Execute a select statement, binding the list of parameters, and obtain the rows
	 * @param sql - the SQL statement
	 * @param parameters - an object array, null for no parameters
	 * @param commitFlag - the boolean value indicating if we should commit the transaction
	 * @param dataTypes - the data types of the selected columns
	 * @throws a com.fentanix.api.exception.EngineRuntimeException
	 * @return the result rows as a LinkedList of Object[], or null if no rows were selected
	 */
	protected LinkedList dbSelectRows(DBContext dbContext, String sql, Object[] parameters, boolean commitFlag, int[] dataTypes)
	{
		// Returns null, not an empty list, when no row matches.
		Object o = dbExecute(dbContext,sql,parameters,commitFlag,true,dataTypes);
		return (LinkedList)o;
	}
	
	/**
	 * Execute an update or delete statement, binding the list of parameters
	 * @param sql - the SQL statement
	 * @param parameters - an object array, null for no parameters
	 * @param commitFlag - the boolean value indicating if we should commit the transaction
	 * @throws a com.fentanix.api.exception.EngineRuntimeException
	 * @return the count
	 */
	protected long dbUpdateCount(DBContext dbContext, String sql, Object[] parameters, boolean commitFlag)
	{
		Object o = dbExecute(dbContext,sql,parameters,commitFlag,false,null);
		return ((Long)o).longValue();
	}
	
	/**
	 * Execute a SQL statement, binding the list of parameters.  On failure the
	 * transaction is rolled back.
	 * @param sql - the SQL statement
	 * @param parameters - an object array, null for no parameters
	 * @param commitFlag - the boolean value indicating if we should commit the transaction
	 * @param selectFlag - the boolean value indicating if the statement is expected to be 
         *                     a select statement
	 * @param dataTypes - null or an array of data types.  If null is passed, the
	 *                    row count is returned, otherwise the selected rows.
	 * @throws a com.fentanix.api.exception.EngineRuntimeException
	 * @return the row count (Long) when dataTypes is null, otherwise the LinkedList of rows, or null
	 */
	private Object dbExecute(DBContext dbContext, String sql, Object[] parameters, 
	                        boolean commitFlag, boolean selectFlag, int[] dataTypes)
	{
		boolean lg = logger.isDetailTraceEnabled();
		if (lg) { 
                    logger.traceDetail("dbExecuteCount, sql=" + sql + ", commitFlag=" + 
                            commitFlag + ", selectFlag=" + selectFlag + ", dataTypes=" + (dataTypes == null ? "null" : Arrays.toString(dataTypes)));
                }
		DBResult result = null;
                long rowCount = 0;
                LinkedList results = null;
		
		// The statement and any result are closed in finally on every path.
		DBStatement sqlStmt = new DBStatement(dbContext);
		
		try {
			sqlStmt.addSQL(sql);
			
			if (parameters != null) {
				// Parameters are bound in array order.
				for(int i=0;i<parameters.length;i++) {
					if (lg) { logger.traceDetail("bind [" + i + "] value=" + parameters[i].toString()); }
					sqlStmt.addInBinding(parameters[i]);
				}
                        }
			
                        // With dataTypes null, a select is counted by reading every row, while
                        // update and delete use the count from executeCount.
                        if (dataTypes == null) {
                                // execute the sql statement, getting the row count
                                if (selectFlag) {
                                    // count the rows for select statements
                                    if (lg) { logger.traceDetail("execute the select statement, get the count"); }
                                    result = sqlStmt.execute();
                                    while(result.nextRow()) { rowCount++; }
                                }
                                else {
                                    if (lg) { logger.traceDetail("execute the update/delete statement, get the count"); }
                                    rowCount = sqlStmt.executeCount();
                                }
				if (lg) { logger.traceDetail("rowCount=" + rowCount); }
			}
                        else {
				// select the rows, fetching each column by its data type
				_assert(selectFlag,"selectFlag == true (dbExecute)");
                                if (lg) { logger.traceDetail("execute the select statement, obtain the rows"); }
				result = sqlStmt.execute();
				results = new LinkedList();
				
				while(result.nextRow()) {
					int cols = result.getColumnCount();
					// Every row must have exactly one data type per column. A mismatch throws
					// E_FAILED, which the catch below turns into a rollback.
					_assert(cols == dataTypes.length,"cols == dataTypes.length (dbExecute)");
					Object[] o = new Object[cols];
					for (int i=0;i<cols;i++) {
						o[i] = result.getValue(i, dataTypes[i]);
						if (lg) { logger.traceDetail("col(" + i + ") type(" + dataTypes[i] + ") value=" + o[i]); }
					}
					
					// add this row to the results
					results.add(o);
                                        rowCount++;
                                }
			}
		
			if (lg) { logger.traceDetail("SQL statement touched " + rowCount + " rows"); }
			// Without commitFlag the changes stay in the open transaction, so the caller can
			// commit them together with later statements.
			if (commitFlag) { 
                            if (lg) { logger.traceDetail("commit transaction"); } 
                            dbContext.commitConnection();
                        }
			
                        // rowCount is autoboxed to Long here; dbSelectCount and dbUpdateCount cast
                        // it back.
                        if (dataTypes == null) { return rowCount; }
                        // An empty result yields null, matching dbSelectRows.
                        return results.size() > 0 ? results : null;
		}
		catch (Throwable t) {
			// log the exception, roll back, and rethrow an EngineRuntimeException,
			// wrapping any other exception as an E_UNEXPECTED_EXCEPTION.
			logger.error("database statement failed, sql=" + sql, t);
			
			if (lg) { logger.traceDetail("rollback failed transaction"); } 
			// A failed rollback is only logged, so the original statement error is the one
			// rethrown.
			try { dbContext.rollbackConnection(); }
			catch (Throwable ta) {
                            logger.error("failed to rollback the DB Context after error", ta);
                        }
			
			// now reformat the exception
			if (t.getCause() instanceof EngineRuntimeException) {
				throw (EngineRuntimeException)t.getCause();
			}
			else if (t instanceof EngineRuntimeException) {
				throw (EngineRuntimeException)t;
			}
			throw new EngineRuntimeException(t,ExceptionCode.E_UNEXPECTED_EXCEPTION,null);
		}
		finally {
			if (result != null) { result.close(); }
			if (sqlStmt != null) { sqlStmt.close(); }
		}
	}
	
	/**
         * The qualified name of the sweep table.
	 */
	protected String getSweepTableName()  { return sweepTableName; }
        
        /**
         * The qualified name of the sweep policy table.
	 */
	protected String getPolicyTableName()  { return this.policyTableName; }
        
        /**
         * The database specific clause used to lock selected rows for update.
         */
	protected String getForUpdateClause()  { return this.forUpdateClause; }
        
        /**
         * True if the for update clause must precede the where clause.
         */
	protected boolean getForUpdateBeforeWhere()  { return this.forUpdateBeforeWhere; }
	
        /**
         * True if the top n restriction follows the where clause.
         */
	protected boolean getSelectTopAfterWhere()  { return this.selectTopAfterWhere; }
        
        /** this method returns the database type
         */
        protected DatabaseType getDatabaseType() { return this.databaseType; }
        
        /** this method returns the SQL token sequence
         *  for selecting only the top n rows  */
        protected String getSelectTopN(DBContext dbContext, int n) {
            // Example for n = 50: MSSQL gives "TOP 50" for the select list, and Oracle gives "AND
            // ROWNUM <= 50", which must follow an existing WHERE predicate. Every other database
            // gives "FETCH FIRST 50 ROWS ONLY".
            DatabaseType dbType = dbContext.getDBType();
            if (dbType == DatabaseType.MSSQL) {
                return "TOP " + n;
            }
            if (dbType == DatabaseType.ORACLE) {
                return "AND ROWNUM <= " + n;
            }
            
            // for DB2, Postgres, and any other database, we use the following 
            return "FETCH FIRST " + n + " ROWS ONLY";
        }

        /**
         * This method can be used to consistently update fields with
         * UTC dates.  It is critical that sweep executors running on
         * multiple machines share the same time base.
         */
        protected String getCurrentUTCDateFunction() { return this.currentUTCDateFunction; }
        
        /**
         * This method can be used to consistently write lease expiration date
         * fields with UTC dates.  It is critical that sweep executors running on
         * multiple machines share the same time base.
         */
        protected String getLeaseUTCDurationFunction() { return this.leaseUTCDurationFunction; }
        
        /**
         * This method returns a SQL expression for the UTC date time
         * durationSeconds seconds in the future.
         */
        protected String getUTCDurationFunction(DBContext dbContext, long durationSeconds) {
            // The result is the database's current UTC date expression, then " + ", then the
            // database's time span for durationSeconds. With 180 seconds it gives the moment three
            // minutes after the statement runs.
            StringBuffer dtFuture = new StringBuffer(128);
            dtFuture.append(dbContext.getCurrentUTCDateFunction());
            dtFuture.append(" + ");
            dtFuture.append(dbContext.getTimeSpan(durationSeconds));
            return dtFuture.toString();
        }
	
	/**
 	 * Get the name of the base table that we are fetching objects from.  This call returns 
         * the fully qualified table name, with schema qualifier
	 */
	protected String getQualifiedBaseTableName() {
            // This is null until getDBContext has run once.
            return qualifiedBaseTableName;
        }
	
	/**
         * Get the name of the base table that we are fetching objects from.  This call returns
         * the unqualified table name, the value from the ClassInfo cache for the CmSweep object's
         * SweepTarget property value.
	 */
	protected String getBaseTableName() {
            // Before the first connection the name is looked up on every call rather than cached.
            if (baseTableName == null) { return getBaseTableNameFromCmSweep(); }
            return baseTableName;
        }
        
        /**
         * return the table name of the sweep target class
         */
        private String getBaseTableNameFromCmSweep() {
            // SweepTarget holds the Id of the target class, whose ClassInfo supplies the table
            // name.
            Id targetId = ((PropertiesImpl)sweepService.getProperties()).getIdValue("SweepTarget");
            ClassInfo ci = getSweepObjectStoreCache().getClassInfo(targetId);
            if (logger.isDetailTraceEnabled()) { logger.traceDetail("getBaseTableNameFromCmSweep: " + ci.getTableName()); }
            return ci.getTableName();
        }
	
        /**
         * return the basic base class symbolic name from the CmSweep object
         */
	protected String getBaseClassName() {
            ClassDefinition cd = sweepService.get_SweepTarget();
            return cd.get_SymbolicName();
        }
        
        /**
	 * Flush the cached handlers of the sweep object.
	 */	
	protected void flushJobHandlers() 
	{
		if (sweepService != null) { handlerCache.flushPolicy(sweepService); }
	}
	
        /**
         * Flush the cached handlers of the current policies.
         */
	protected void flushPolicyHandlers() 
	{
		if (policies != null) {
			for (int i=0;i<policies.length;i++) {
				// Null entries in the policies array are skipped.
				if (policies[i] != null) { handlerCache.flushPolicy(policies[i]);  }
			}
		}
	}
	
	/**
	 * Query the base class for the next objects after lastObjectId, in Id order.
	 * 
	 * @param className - the name of the base class table to query
	 * @param lastObjectId - the object Id that acts as a caret into the base table
	 * @param maxItems - the maximum number of objects to select and return
	 * @param includeSubclasses - true or false indicating INCLUDESUBCLASSES or EXCLUDESUBCLASSES
	 * @param selectProperties - a comma separated value list of database select clause text
	 * @return see the full form of queryBaseTable
	 */
	protected Object[] queryBaseTable(String className, Id lastObjectId, int maxItems,
	                                  boolean includeSubclasses, String selectProperties, 
	                                  Duration pchQueries, Event pchObjects, Duration pchFetching)
	{
		return queryBaseTable(className,lastObjectId,maxItems,includeSubclasses,selectProperties,
		                      pchQueries,pchObjects,pchFetching,
				      null,null,null); // null,null = id as the where clause
	}
	
	/**
	 * Query the base class for the next objects after lastObjectId, in Id order,
	 * given a sweep query where clause.
	 * 
	 * @param className - the name of the base class table to query
	 * @param lastObjectId - the object Id that acts as a caret into the base table
	 * @param maxItems - the maximum number of objects to select and return
	 * @param includeSubclasses - true or false indicating INCLUDESUBCLASSES or EXCLUDESUBCLASSES
	 * @param selectProperties - a comma separated value list of database select clause text
         * @param pchQueries - the query PCH metric value
         * @param pchObjects - the query PCH metric value
         * @param pchFetching - the query PCH metric value
         * @param whereClause - additional sweep where clause to apply to the query
	 * @return see the full form of queryBaseTable
	 */
	protected Object[] queryBaseTable(String className, Id lastObjectId, int maxItems,
	                                  boolean includeSubclasses, String selectProperties, 
	                                  Duration pchQueries, Event pchObjects, 
	                                  Duration pchFetching, String whereClause)
	{
		return queryBaseTable(className,lastObjectId,maxItems,includeSubclasses,selectProperties,
		                           pchQueries,pchObjects,pchFetching,whereClause,
		                           null); // null = id as field key
	}
	
	/**
	 * Query the base class for the next objects, in Id order, given a sweep query
	 * where clause and the property compared to the caret Id.
	 * 
	 * @param className - the name of the base class table to query
	 * @param lastObjectId - the object Id that acts as a caret into the base table
	 * @param maxItems - the maximum number of objects to select and return
	 * @param includeSubclasses - true or false indicating INCLUDESUBCLASSES or EXCLUDESUBCLASSES
	 * @param selectProperties - a comma separated value list of database select clause text
         * @param pchQueries - the query PCH metric value
         * @param pchObjects - the query PCH metric value
         * @param pchFetching - the query PCH metric value
         * @param whereClause - additional sweep where clause to apply to the query
         * @param idPropertyName - the selected table property Id to compare to the caret
         *        Id value...
	 * @return see the full form of queryBaseTable
	 */
	protected Object[] queryBaseTable(String className, Id lastObjectId, int maxItems,
	                                  boolean includeSubclasses, String selectProperties, 
	                                  Duration pchQueries, Event pchObjects, 
	                                  Duration pchFetching, String whereClause,
	                                  String idPropertyName)
	{
		return queryBaseTable(className,lastObjectId,maxItems,includeSubclasses,selectProperties,
                                      pchQueries,pchObjects,pchFetching,whereClause,
							   idPropertyName,null); // containsClause = null
	}
	
	/**
	 * Query the base class for the next objects, in Id order, given a sweep query
	 * where clause, the property compared to the caret Id and a content search clause.
	 * 
	 * @param className - the name of the base class table to query
	 * @param lastObjectId - the object Id that acts as a caret into the base table
	 * @param maxItems - the maximum number of objects to select and return
	 * @param includeSubclasses - true or false indicating INCLUDESUBCLASSES or EXCLUDESUBCLASSES
	 * @param selectProperties - a comma separated value list of database select clause text
         * @param pchQueries - the query PCH metric value
         * @param pchObjects - the query PCH metric value
         * @param pchFetching - the query PCH metric value
         * @param whereClause - additional sweep where clause to apply to the query
         * @param idPropertyName - the selected table property Id to compare to the caret
         *        Id value...
         * @param containsClause - a text containsClause
	 * @return null - no objects rows were selected, otherwise an Object array with two
	 *         values, the engine objects (IndependentlyPersistableObject[]) and the highest object Id,
         *         or, when the query timed out, an object array with two elements, the elapsed
         *         milliseconds and the configured query timeout.
	 */
	protected Object[] queryBaseTable(String className, Id lastObjectId, int maxItems,
	                                  boolean includeSubclasses, String selectProperties, 
	                                  Duration pchQueries, Event pchObjects, 
	                                  Duration pchFetching, String whereClause,
	                                  String idPropertyName, String containsClause)
	{
		boolean lg = logger.isDetailTraceEnabled();
		if (lg) { logger.traceDetail("queryBaseTable, className=" + className +
                       ", includeSubclasses=" + includeSubclasses + ", selectProperties=" + selectProperties + 
                       ", lastObjectId=" + lastObjectId + ", maxObjects=" + maxItems +
                       ", whereClause=" + whereClause + ", idPropertyName=" + idPropertyName + 
                       ", containsClause=" + containsClause); }
                
		// now issue the SQL method, and obtain the next set of engine objects to process
		if (pchQueries != null) { pchQueries.start(); }
                long startQuery = System.currentTimeMillis();
		IndependentObjectSet eoc = null;
		try {
                    eoc = _queryBaseTable(className,lastObjectId,maxItems,includeSubclasses,
                    selectProperties,whereClause,idPropertyName,containsClause);
		}
                catch(EngineRuntimeException ere) {
                    // A time-limited query that gave up comes back as {elapsed ms, timeout} rather
                    // than as an exception. Both elements are Long, so callers tell this form from
                    // the normal {objects, highest Id} by the type of the first element.
                    if (ere.getExceptionCode() == ExceptionCode.E_SWEEP_QUERY_TIMEOUT) {
                        long elp = System.currentTimeMillis() - startQuery;
                        long tmo = getOptimizedQueryTimeout();
                        return new Object[] { elp, tmo };
                    }
                    throw ere;
                }
		finally { if (pchQueries != null) { pchQueries.stop(true); } }
		if (eoc != null && eoc.isEmpty() == false) {
			if (pchFetching != null) { pchFetching.start(); }
			int count = 0;
			Iterator it = eoc.iterator();
			// The set is walked once to size the array and a second time to fill it.
			while (it.hasNext()) { it.next(); count++; }
			if (count == 0) {
				if (lg) { logger.traceDetail("_queryBaseTable returned a collection with 0 items"); } 
				return null;
			}
			if (pchObjects != null) { pchObjects.recordEvent(count); }
			
			// place each of the IndependentlyPersistableObjects into an array form for later use
			IndependentlyPersistableObject[] engineObjects = new IndependentlyPersistableObject[count];
			it = eoc.iterator();
			int i=0;
			// The query orders by Id, so the Id of the last object read is the highest. ZERO_ID is
			// only a starting value, since the set holds at least one object here.
			Id highObjectId = Id.ZERO_ID;
			boolean trace = logger.isDetailTraceEnabled() && getTraceObjectsObtained();
			while(it.hasNext()) {
				engineObjects[i] = (IndependentlyPersistableObject)it.next();
				if (trace) { logger.traceDetail("object[" + i + "] Id=" + engineObjects[i].getProperties().getIdValue(PropertyNames.ID) 
					           + " : " + engineObjects[i].getClassName()); }
				highObjectId = engineObjects[i].getProperties().getIdValue(PropertyNames.ID);
				i++;
			}
			if (pchFetching != null) { pchFetching.stop(true); }
			if (lg) { logger.traceDetail(className + " query obtained " + count + " objects, highest ObjectId=" 
			                          + highObjectId); }
			
			Object[] rc = new Object[2];
			rc[0] = engineObjects;
			rc[1] = highObjectId;
			return rc;
		}
		else {
			if (lg) { logger.traceDetail("_queryBaseTable returned an empty collection"); }
		}
		// A null or empty set returns null, the same as zero objects counted.
		return null;
	}
	
	/**
	 * Build and run the base class query used by queryBaseTable.
	 * 
	 * @param className - the name of the base class table to query
	 * @param lastObjectId - the object Id that acts as a caret into the base table
	 * @param maxItems - the maximum number of objects to select and return
	 * @param includeSubclasses - true or false indicating INCLUDESUBCLASSES or EXCLUDESUBCLASSES
	 * @param selectProperties - a comma separated value list of database select clause text
         * @param whereClause - additional sweep where clause to apply to the query
         * @param idPropertyName - the selected table property Id to compare to the caret
         *        Id value...
         * @param containsClause - a text containsClause
	 * @throws EngineRuntimeException E_SWEEP_QUERY_TIMEOUT when a query with a time limit
         *         failed in a way that is taken as a timeout; the filtered query is then disabled.
	 * @return the fetched object set
	 */
	private IndependentObjectSet _queryBaseTable(String className, Id lastObjectId, int maxItems,
	                                  boolean includeSubclasses, String selectProperties, String whereClause,
	                                  String idPropertyName, String containsClause)
	{
		boolean lg = logger.isDetailTraceEnabled();
                StringBuffer sql = new StringBuffer(1024);
		IndependentObjectSet engineObjects = null;
			
		boolean timeoutPossible = false;
		{
			// select the objects following the caret Id, in Id order
			
                        if (maxItems > 0) {
                            // Example: maxItems 10, selectProperties "bcn.Id", className Document,
                            // subclasses included, no extra clauses give: SELECT TOP 10 bcn.Id
                            // FROM Document bcn  WITH INCLUDESUBCLASSES WHERE Id > <lastObjectId>
                            // ORDER BY Id. A maxItems of 0 or less leaves out the TOP limit.
                            sql.append("SELECT TOP " + maxItems + " " + selectProperties);
                        }
                        else {
                            sql.append("SELECT " + selectProperties);
                        }
			sql.append(" FROM " + className + " bcn ");
			if (includeSubclasses) {	
				sql.append(" WITH INCLUDESUBCLASSES");
			}
			else {
				sql.append(" WITH EXCLUDESUBCLASSES");
			}
                        
                        // if we have a containsClause, we must add the ContentSearch join...
                        if (containsClause != null) {
                            // The alias bcn, used in the select list, this join and
                            // CONTAINS(bcn.*), is the name the FROM clause gives the class.
                            sql.append(" INNER JOIN ContentSearch csn ON bcn.This = csn.QueriedObject");
                        }
                        
                        // idPropertyName can be null, that means that the Id is to be used
                        if (idPropertyName == null) {
                            // Paging uses a strict greater-than on Id, so the caret object itself
                            // is not returned again on the next page.
                            sql.append(" WHERE Id > " + lastObjectId.toString());
                        }
                        else {
                            // With an idPropertyName the caret is matched by equality. This
                            // selects the rows whose property holds that Id, not the page that
                            // follows it.
                            sql.append(" WHERE " + idPropertyName + " = " + lastObjectId.toString());
                        }
			if (whereClause != null) { 
                            // The extra clause is wrapped in parentheses, so an OR inside it stays
                            // bound within the AND with the caret condition.
                            sql.append(" AND (" + whereClause + ")"); 
                        }
			if (containsClause != null) {
                            sql.append(" AND CONTAINS(bcn.*, '" + containsClause + "')");
                        }
			sql.append(" ORDER BY Id");
                        
                        // log the query only for the first batch of a non-queue sweep
			if (logger.isModerateTraceEnabled() && lastObjectId != null && 
					lastObjectId.compareTo(Id.ZERO_ID) == 0 && 
					! (sweepService instanceof CmQueueSweep)) {
				logger.traceModerate(this.sweepServiceId + " Sweep.SQL: " + sql.toString());
			}
			
                        boolean addFilterToWhere = getAddFilterToWhereClause();
                        // firstQuery is cleared here, so every later filtered query of this
                        // executor runs without a time limit.
                        if (addFilterToWhere && firstQuery) {
                            // for the first filtered query, enable the query time limit if configured
                            firstQuery = false;
                            int timeout = getOptimizedQueryTimeout();
                            if (timeout > 0) {
                                // The time limit is appended after ORDER BY as a query option. It
                                // is added only when FilteredQueryTimeout gives a positive value.
                                sql.append(" OPTIONS(TIMELIMIT " + timeout + ")");
                                timeoutPossible = true;
                                if (lg) { logger.traceDetail("added TIMEOUT of " + timeout + " seconds to query"); }
                            }
                        }
                        
			// if we have a fast-n optimization, enable it.
                        if (lg) { logger.traceDetail("_queryBaseTable, SQL: " + sql.toString()); }
			PropertyFilter pf = null;
                        int fastN = getFASTnOptimization();
			int previousFastN = -1;
			boolean previousPruneQuery = false;
                        long startTm  = System.currentTimeMillis();
                        try {
                                // The call context setting is swapped, and the old value is
                                // restored in finally, so the FASTn hint applies only to this
                                // fetch.
                                if (fastN>=0) { previousFastN = CallState.getCallContext().
					setDbQueryOverrideFastNHint(fastN); }
				
				// prune the query for post filtering
				if (addFilterToWhere) {
					// Pruning gets the same save and restore. It is switched on only while the
					// filter is pushed into the where clause.
					previousPruneQuery = CallState.getCallContext().setPruneQueryForPostFiltering(true);
				}
				
                                // execute the sweep query
                                engineObjects = AdHocClassRetriever.fetchObjects(objectStoreId,sql.toString(),pf,0,false,false,false);
                        }
                        catch(EngineRuntimeException ere) {
                            if (lg) { logger.traceDetail("AdHocClassRetriever.fetchObjects threw an exception: " + 
                                                          ere.getExceptionCode().getDefaultEnglishString() + " :: " + 
                                                          ere.getLocalizedMessage()); }
                                
                            // without a time limit on the query, rethrow
                            if (timeoutPossible == false) { throw ere; }
                            
                            // take these errors as a query timeout, and disable the filtered query
                            if (this.getAlwaysFallbackOnPushdownError() || 
                                ere.getExceptionCode() == ExceptionCode.DB_ERROR || 
                                ere.getExceptionCode() == ExceptionCode.E_TRANSACTION_TIMEOUT) {
                                long elp = System.currentTimeMillis() - startTm;
                                logger.traceSummary("AdHocClassRetriever.fetchObjects threw an exception: " + 
                                                          ere.getExceptionCode().getDefaultEnglishString() + " :: " + 
                                                          ere.getLocalizedMessage() + " :: assume that the query timed out after " +
                                                          ((Long)elp) + " milliseconds, disable pushdown");
                                // Pushdown stays off for the rest of this executor's life. Later
                                // queries run without the filter in their where clause and without
                                // a time limit.
                                this.disableAddFilterToWhereClause();
                                throw new EngineRuntimeException(ExceptionCode.E_SWEEP_QUERY_TIMEOUT,new Object[] { className, Long.valueOf(elp) });
                            }
                            throw ere;
                        }
			finally {
				if (fastN>=0) { CallState.getCallContext().setDbQueryOverrideFastNHint(previousFastN); }
				if (addFilterToWhere) {
					CallState.getCallContext().setPruneQueryForPostFiltering(previousPruneQuery);
					// This counts every filtered attempt, including ones that failed.
					if (pchBaseTableFilteredQueries != null) { pchBaseTableFilteredQueries.recordEvent(); }
				}
			}
			
			if (lg) { logger.traceDetail("fetchObjects, return engineObjects=" + (engineObjects == null ? "<null>" : "[non-null]")); }
		}
		
		// return with the IndependentObjectSet
		return engineObjects;
	}
	
	/**
	 * Get the SweepBatchSize value associated with the sweep.
	 * @param policies - the active policies
	 * @return the maximum number of objects per batch
	 */
	protected int getMaxObjectsPerBatch(Object[] policies) {
		// Only the first entry decides the value.
		_assert(policies.length > 0,"policies.length > 0 (getMaxObjectsPerBatch)");
		Object p = policies[0];
		// A sweep with no SweepBatchSize value uses 10. Policies use the configured
		// policySweepBatchSize instead.
		int defaultValue = 10;
		if (p instanceof CmQueueSweep) {
			return intFromInteger(defaultValue,((CmQueueSweep)p).get_SweepBatchSize());
		}
		else if (p instanceof CmSweepJob) {
			return intFromInteger(defaultValue,((CmSweepJob)p).get_SweepBatchSize());
		}
		else if (p instanceof CmBackgroundSearch) {
			return intFromInteger(defaultValue,((CmBackgroundSearch)p).get_SweepBatchSize());
		}
		return this.sweepParameters.policySweepBatchSize;
	}
	
	/**
	 * Get the MaxSweepWorkers value associated with the sweep.  For a policy, the
	 * value of its first subscribed sweep is used.
	 * @param policies - the active policies
	 * @return the maximum number of object workers running at one time
	 */
	protected int getMaxWorkers(Object[] policies) {
            _assert(policies.length > 0,"policies.length > 0 (getMaxObjectsPerBatch)");
            Object p = policies[0];
            int maxW = 0;
            int defaultValue = 1;
            if (p instanceof CmQueueSweep) {
                maxW = intFromInteger(defaultValue,((CmQueueSweep)p).get_MaxSweepWorkers());
            }
            else if (p instanceof CmSweepJob) {
                maxW = intFromInteger(defaultValue,((CmSweepJob)p).get_MaxSweepWorkers());
            }
            else if (p instanceof CmBackgroundSearch) {
                maxW = intFromInteger(defaultValue,((CmBackgroundSearch)p).get_MaxSweepWorkers());
            }
            else {
                // p is a CmSweepPolicy, use the value of a sweep subscribed to that policy
                _assert(p instanceof CmSweepPolicy, "p instanceof CmSweepPolicy (getMaxWorkers)");
                // A policy takes MaxSweepWorkers from its first subscribed sweep. With no
                // subscriber, maxW stays 0 and is raised below.
                com.fentanix.api.collection.CmSweepRelationshipSet subscribers = ((CmSweepPolicy)p).get_SweepSubscriptions();
                Iterator it = subscribers.iterator();
                if (it.hasNext()) {
                        CmSweepRelationship r = (CmSweepRelationship)it.next();
                        CmPolicyControlledSweep sweep = r.get_Sweep();
                        maxW = intFromInteger(defaultValue,sweep.get_MaxSweepWorkers());
                }
            }
            
            // make sure that we have a minimum value of 1
            maxW = maxW > 0 ? maxW : 1;
            if (logger.isDetailTraceEnabled()) { logger.traceDetail("getMaxWorkers returning " + maxW); }
            return maxW;
	}
	
	/**
	 * Get the InterBatchDelay value associated with the sweep.
	 * @param policies - the active policies
	 * @return the inter batch delay in milliseconds
	 */
	protected long getInterBatchDelay(Object[] policies) 
	{
		// let's assign the default value for the inter-batch delay
		long delay = sweepParameters.interBatchDelay;
		
		_assert(policies.length > 0,"policies.length > 0 (getMaxObjectsPerBatch)");
		Object p = policies[0];
		CmSweep sweep = null;
		if (p instanceof CmQueueSweep) {
			sweep = (CmSweep)p;
		}
		else if (p instanceof CmSweepJob) {
			sweep = (CmSweep)p;
		}
		else if (p instanceof CmBackgroundSearch) {
			sweep = (CmSweep)p;
		}
		else {
			_assert(p instanceof CmSweepPolicy,"p instanceof CmSweepPolicy (getMaxWorkers)");
			com.fentanix.api.collection.CmSweepRelationshipSet subscribers = ((CmSweepPolicy)p).get_SweepSubscriptions();
			Iterator it = subscribers.iterator();
			if (it.hasNext()) {
				CmSweepRelationship r = (CmSweepRelationship)it.next();
				sweep = r.get_Sweep();
			}
		}
		
		// Only a present property with a value overrides the configured interBatchDelay, in
		// milliseconds. For a policy, the first subscribed sweep supplies it.
		if (sweep.getProperties().isPropertyPresent("InterBatchDelay")) {
			Property prop = sweep.getProperties().get("InterBatchDelay");
			if (prop != null && !prop.getState().equals(PropertyState.NO_VALUE)) {
				Integer iv = prop.getInteger32Value();
				if (iv != null) { delay = iv.intValue(); }
			}
		}
		if (logger.isDetailTraceEnabled()) { logger.traceDetail("getInterBatchDelay=" + delay + " ms"); }
		return delay;
	}
	
	/**
	 * Get the SweepRetryWaitInterval value associated with the sweep.  The
	 * denominations of the value are seconds.
	 * @param policies - the active policies
	 * @return the retry wait interval in seconds
	 */
	protected long getRetryWaitIntervalSeconds(Object[] policies) 
	{
		_assert(policies.length > 0,"policies.length > 0 (getMaxObjectsPerBatch)");
		Object p = policies[0];
		int defaultValue = 30;
		if (p instanceof CmQueueSweep) {
			return intFromInteger(defaultValue,((CmQueueSweep)p).get_SweepRetryWaitInterval());
		}
		else if (p instanceof CmSweepJob) {
			return intFromInteger(defaultValue,((CmSweepJob)p).get_SweepRetryWaitInterval());
		}
		else if (p instanceof CmBackgroundSearch) {
			return intFromInteger(defaultValue,((CmBackgroundSearch)p).get_SweepRetryWaitInterval());
		}
		// Policies get 30 seconds; sweeps without a value get the same default through
		// intFromInteger.
		return defaultValue;
	}
	
	/**
	 * Get the retry wait interval, as was last captured via 
	 * getRetryWaitIntervalSeconds(Object[]).
	 * @return
	 */
	protected long getRetryWaitIntervalSeconds() 
	{
		return retryWaitIntervalSeconds;
	}
	
        /** this method returns the lease duration in seconds for
         *  the type of the sweep.
         */
	protected long getLeaseDurationSeconds() {
            
				if (this.sweepService instanceof CmQueueSweep) {
					return sweepParameters.queueLeaseDurationSeconds;    
				}
				else if (this.sweepService instanceof CmSweepJob) {
					return sweepParameters.jobLeaseDurationSeconds;
				}
				else if(this.sweepService instanceof CmBackgroundSearch) {
					return sweepParameters.backgroundSearchLeaseDurationSeconds;
				}
            // Policy-controlled sweeps, and any other sweep type, get a fixed 180 seconds.
            return 180;
        }
        
        /** policy controlled or job sweeps can set a timeout value that is used
         *  to limit the time of the filtered query, OPTIONS(TIMELIMIT seconds).
         */
	protected int getOptimizedQueryTimeout() {
            // Only job and policy-controlled sweeps can set this. The value read is kept in the
            // field, so a property that is later absent or has no value leaves the last value in
            // place. A value of 0 means no time limit.
            if ((sweepService instanceof CmSweepJob ||
                 sweepService instanceof CmPolicyControlledSweep) &&
                 sweepService.getProperties().isPropertyPresent("FilteredQueryTimeout")) {
                Integer v = sweepService.getProperties().getInteger32Value("FilteredQueryTimeout");
                if (v != null) {
                    this.optimizedQueryTimeout = v;
                }
            }
            return optimizedQueryTimeout;
        }
        
	/**
	 * Get the WaitForWorkersDelay value.
	 * @return the wait for workers delay in milliseconds
	 */
	protected long getWaitForWorkersDelay() {
	 return sweepParameters.waitForWorkersDelay;
	}
        
	/**
	 * Get the WaitForWorkersShortDelay value.
	 * @return the short wait for workers delay in milliseconds
	 */
	protected long getWaitForWorkersShortDelay() {
                return sweepParameters.waitForWorkersShortDelay;
	}
        
	/**
	 * Get the WaitForQueueActivityDelay value.
	 * @return the wait for queue activity delay in milliseconds
	 */
	protected long getWaitForQueueActivityDelay() {
                return sweepParameters.waitForQueueActivityDelay;
	}
        
        /**
         * Get the maximum multiple of the job retry wait interval to be used
         * for computing the next time that an object should be processed.
         */
        protected long getJobRetryWaitMax() {
                return sweepParameters.jobRetryWaitMax;
        }
               
        /**
         * Get the maximum multiple of the queue retry wait interval to be used
         * for computing the next time that an object should be processed.
         */
        protected long getQueueRetryWaitMax() {
                return sweepParameters.queueRetryWaitMax;
        }
        
        /**
         * This method returns the maximum number of queries returning no objects.
         */
        protected long getMaxZeroResultQueries() {
                return sweepParameters.maxZeroResultQueries;
        }
        
        /**
         * This method returns the queue table serialization level.
         */
        protected int getQueueTableSerializationLevel() {
                return sweepParameters.queueTableSerializationLevel;
        }
        
        /**
         * This method returns the rows added delay in milliseconds.
         */
        protected long getRowsAddedDelayMilliseconds() {
            return sweepParameters.rowsAddedDelayMilliseconds;
        }
        
	/**
	 * Get the maximum number of "is class" operations to be included in a single object
         * store query.
	 */
	protected int getMaxIsClassClausesInQuery() {
                return sweepParameters.maxIsClassClausesInQuery;
	}
        
	/**
	 * Get the minimum worker execution time in milliseconds.
	 */
	protected long getMinimumWorkerExecutionMs() {
                return sweepParameters.minimumWorkerExecutionMs;
	}
        
	/**
	 * Get the delay in milliseconds before the end of sweep is reported.
	 */
	protected long getEndSweepReportingDelayMs() {
                return sweepParameters.endSweepReportingDelayMs;
	}
        
	/**
	 * Returns the query scheme that should be used for queue queries.
	 */
	protected int getQueueQueryScheme() {
                return sweepParameters.queueQueryScheme;
	}
        
	/**
	 * Returns the maximum number of in clause values that may be used in a
         * queue query.
	 */
	protected int getMaxInClausesInQueueQuery() {
                return sweepParameters.maxInClausesInQueueQuery;
	}
	
	/**
	 * Obtain the number of failure records to insert in each batch.
	 * @return maximum insert batch size.
	 */
	private int getFailureRecordsInsertBatchSize() {
		return sweepParameters.failureRecordsInsertBatchSize; 
        }

	/**
	 * This value returns the number of attempts to persist failure records
	 */
	private int getFailureRecordRetryCount() {
                return sweepParameters.failureRecordRetryCount;
        }

	/**
	 * This value returns the delay between failed attempts to persist failure records.
	 */
	private long getFailureRecordRetryDelayMs() {
                return sweepParameters.failureRecordRetryDelayMs;
        }

	/**
	 * The time in milliseconds to wait before retrying a failed database connect.
	 */
	private long getDbConnectErrorSleep() {
                return sweepParameters.dbConnectErrorSleep;
	}

	/**
	 * This value returns the maximum number of attempts to connect to the database
	 */
	private int getDbConnectRetryCount() {
		return sweepParameters.dbConnectRetryCount;
	}
	
        /** 
         * This value to true generates a great deal of tracing.
         */
	private boolean getTraceObjectsObtained() {
		return sweepParameters.traceObjectsObtained;
	}
	
        /** 
         * This value to true generates a great deal of tracing.
         */
	private boolean getTraceObjectStatus() {
                return sweepParameters.traceObjectStatus;
	}
	
        /** 
         * True if handler errors are not logged while detail tracing.
         */
	private boolean getTraceSuppressErrors() {
                return sweepParameters.traceSuppressErrors;
	}
        
        /** 
         * True if the purge of failure records is disabled.
         */
	protected boolean getDisableFailureRecordPurge() {
                return sweepParameters.disableFailureRecordPurge;
	}
        
        /** 
         * True if any error of a time limited query disables the filtered query.
         */
	protected boolean getAlwaysFallbackOnPushdownError() {
                return sweepParameters.alwaysFallbackOnPushdownError;
	}
        
	/**
	 * Get one handler from the cache for each of the policies.
	 * @param policies - the policies to get handlers for
	 * @param executor - the executor requesting the handlers
	 * @return null - was not able to get all handlers, the ones obtained were returned
	 */
	protected SweepHandler[] getHandlers(Object[] policies, SweepExecutor executor) 
	{
		_assert(policies.length > 0,"policies.length > 0 (getHandlers)");

		SweepHandler[] handlers = new SweepHandler[policies.length];
		for (int i=0;i<policies.length;i++) {
			// All or nothing: when any handler is unavailable, the ones already obtained go back
			// to the cache and null is returned. Handler i always belongs to policies[i].
			handlers[i] = handlerCache.getHandler(this.getSweepObjectStoreCache(),policies[i],executor,useNullSweepHandler,sweepConfig);
			if (handlers[i] == null) {
				// return the handlers obtained back to the pool
				for (int k=0;k<i;k++) { handlerCache.returnHandler(handlers[k],this); }
				return null;
			}
		}
		return handlers;	
	}
	
	/**
	 * Return an array of handlers back to their handler cache.
	 * @param handlers - the handlers to return
	 */
	protected void returnHandlers(SweepHandler[] handlers) 
	{
		// An empty array fails the _assert and throws E_FAILED rather than doing nothing.
		_assert(handlers.length > 0,"handlers.length > 0 (returnHandlers)");
		for (int i=0;i<handlers.length;i++) { handlerCache.returnHandler(handlers[i],this); }
	}
	
	/**
	 * assert proc for SweepExecutors, logs and throws E_FAILED when the condition is false
	 */
	protected void _assert(boolean v, String txt) {
		// Unlike the Java assert statement, this check always runs, whatever the JVM's assertion
		// settings. Inside _unitOfWork, the E_FAILED ends in abnormal termination of the executor.
		if (!v) {
			logger.error("Assertion [" + txt + "] is not true, throwing an E_FAILED exception");
			throw new EngineRuntimeException(ExceptionCode.E_FAILED);
		}
	}
	
	/**
	 * Create a worker task and start it, adding it to the workers list.  If the task
	 * cannot be started, the handlers are released and E_FAILED is thrown.
	 * @param workers
	 * @param policies
	 * @param objects
	 * @param batchId
	 * @param handlers
	 * @param pchname
	 * @param executor
	 */
	protected void startWorker(LinkedList workers, Object[] policies, IndependentlyPersistableObject[] objects, 
	                           Id batchId, SweepHandler[] handlers, String pchname, SweepExecutor executor) 
	{
		boolean lg = logger.isDetailTraceEnabled();
		if (lg) { logger.traceDetail("startWorker, name=" + pchname + ", batchId=" + batchId); }

		// Each worker needs one handler per policy, in the same order.
		_assert(handlers.length == policies.length,"handlers.length == policies.length(startWorker)");
		String tskName = getTaskName();
		SweepWorker worker = new SweepWorker(policies,handlers,objects,executor,pchname,batchId,
                                                     getMinimumWorkerExecutionMs());
		// The worker joins the list only after its task has started. If the task cannot start, its
		// handlers are released, not returned, and E_FAILED is thrown.
		if (TaskManager.runTask(worker,getTaskId(),tskName,this) == true) {
			workers.add(worker);
			if (pchWorkersStarted != null) { pchWorkersStarted.recordEvent(); }
			if (lg) { logger.traceDetail("started worker task: " + worker.toString()); }
		}
		else {
			logger.error("Failed to start SweepWorker: " + this.getCmSweepId());
			for (int i=0;i<handlers.length;i++) { handlerCache.releaseHandler(handlers[i],this); }
			throw new EngineRuntimeException(ExceptionCode.E_FAILED);
		}
	}
	
	/**
	 * Get or create the PCH counters as needed
	 */
	protected void pchSetup(String pchSweepName, String baseName) {
		pchNameForDynamicCounters = pchSweepName;
		// Each counter is looked up only while it is still null, so calling pchSetup again keeps
		// the existing ones. Several counters belong only to certain executor subclasses and stay
		// null for the others.
		if (PCH.isRunning) {
		
			Container c = PCH.lookupChildContainerByObjectStore(objectStoreName, "Sweep Framework", pchSweepName);
			if (pchIterations == null) { pchIterations = PCH.lookupUserEventByContainer(c, "Executor Unit of Work Iterations"); }
			if (pchStarted == null) {
				Event e = PCH.lookupUserEventByContainer(c,"Sweeps Started");
				pchStarted = PCH.lookupDurationByEvent(e, "Duration");
			}
			if (pchJoined == null) {
				Event e = PCH.lookupUserEventByContainer(c,"Sweeps Joined");
				pchJoined = PCH.lookupDurationByEvent(e, "Duration");
			}
			if (pchEnded == null) {
				Event e = PCH.lookupUserEventByContainer(c,"Sweeps Ended");
				pchEnded = PCH.lookupDurationByEvent(e, "Duration");
			}
			if (pchBaseTableQueries == null) {
				Event e = PCH.lookupUserEventByContainer(c,baseName + " " + "Queries");
				pchBaseTableQueries = PCH.lookupDurationByEvent(e, "Duration");
			}
			// Background search executors get no filtered-query counter.
			if (pchBaseTableFilteredQueries == null && !(this instanceof SweepExecutorBackgroundSearch)) {
				pchBaseTableFilteredQueries = PCH.lookupUserEventByContainer(c,baseName + " " + "Filtered Queries");
			}
			if (pchBaseTableFetching == null) {
				Event e = PCH.lookupUserEventByContainer(c,baseName + " " + "Batches Fetched");
				pchBaseTableFetching = PCH.lookupDurationByEvent(e, "Duration");
			}
                        if (pchObjectsObtained == null) {
                                pchObjectsObtained = PCH.lookupUserEventByContainer(c, "Objects Obtained");
                        }
                        if (pchObjectsProcessed == null) {
                                pchObjectsProcessed = PCH.lookupUserEventByContainer(c, "Objects Processed");
                        }
                        if (pchObjectsFailed == null) {
                                pchObjectsFailed = PCH.lookupUserEventByContainer(c,"Objects Failed");
                        }
                        // Only queue executors count deferred objects.
                        if (pchObjectsDeferred == null && this instanceof SweepExecutorQueue) {
                                pchObjectsDeferred = PCH.lookupUserEventByContainer(c, "Objects Deferred"); 
                        }
                        if (pchWorkersStarted == null) {
                                pchWorkersStarted = PCH.lookupUserEventByContainer(c, "Sweep Workers Started");
                        }
                        if (pchWorkersEnded == null) {
                                pchWorkersEnded = PCH.lookupUserEventByContainer(c,"Sweep Workers Ended");
                        }
			if (this instanceof SweepExecutorQueue) {
                                if (pchBaseTableQueryUpdates == null) {
                                        Event e = PCH.lookupUserEventByContainer(c,baseName + " " + "Query Updates");
                                        pchBaseTableQueryUpdates = PCH.lookupDurationByEvent(e, "Duration");
                                }
				if (pchCounterUpdates == null) {
					Event e = PCH.lookupUserEventByContainer(c,baseName + " " + "Counter Updates");
					pchCounterUpdates = PCH.lookupDurationByEvent(e, "Duration");
                                }
                                if (pchDeletesByHolder == null) {
                                        Event e = PCH.lookupUserEventByContainer(c,"Delete Statements by Holder Id");
                                        pchDeletesByHolder = PCH.lookupDurationByEvent(e, "Duration");
                                }
                                if (pchQueRowsDeletedByHolder == null) {
                                        pchQueRowsDeletedByHolder = PCH.lookupUserEventByContainer(c, "Queue Rows Deleted by Holder Id");
                                }
                                if (pchDeletesById == null) {
                                        Event e = PCH.lookupUserEventByContainer(c,"Delete Statements by Object Id");
                                        pchDeletesById = PCH.lookupDurationByEvent(e, "Duration");
                                }
                                if (pchQueRowsDeletedById == null) {
                                        pchQueRowsDeletedById = PCH.lookupUserEventByContainer(c, "Queue Rows Deleted by Object Id");
                                }
                                if (pchUpdatesByHolder == null) {
                                        Event e = PCH.lookupUserEventByContainer(c,"Update Statements by Holder Id");
                                        pchUpdatesByHolder = PCH.lookupDurationByEvent(e, "Duration");
                                }
                                if (pchQueRowsUpdatedByHolder == null) {
                                        pchQueRowsUpdatedByHolder = PCH.lookupUserEventByContainer(c, "Queue Rows Updated by Holder Id");
                                }
                                if (pchUpdatesById == null) {
                                        Event e = PCH.lookupUserEventByContainer(c,"Update Statements by Object Id");
                                        pchUpdatesById = PCH.lookupDurationByEvent(e, "Duration");
                                }
                                if (pchQueRowsUpdatedById == null) {
                                        pchQueRowsUpdatedById = PCH.lookupUserEventByContainer(c, "Queue Rows Updated by Object Id");
                                }
                                // pchSweepTableLocks is shared: queue executors name it Queue
                                // Table Lock Queries, and policy executors name it Sweep Table
                                // Lock Queries.
                                if (pchSweepTableLocks == null) {
                                        Event e = PCH.lookupUserEventByContainer(c,"Queue Table Lock Queries");
                                        pchSweepTableLocks = PCH.lookupDurationByEvent(e, "Duration");
                                }
                        }
                        if (this instanceof SweepExecutorJob) {
                                if (pchLastObjectIdUpdates == null) {
                                        Event e = PCH.lookupUserEventByContainer(c,"Last Object Id Updates");
                                        pchLastObjectIdUpdates = PCH.lookupDurationByEvent(e, "Duration");
                                }
                        }
                        if (this instanceof SweepExecutorQueue || this instanceof SweepExecutorJob ||
                            this instanceof SweepExecutorBackgroundSearch) {
				if (pchLeaseExtended == null) {
                                	Event e = PCH.lookupUserEventByContainer(c, "Lease Extended");
                                	pchLeaseExtended = PCH.lookupDurationByEvent(e, "Duration");
                                }
                        }
			if (this instanceof SweepExecutorPolicy) {
                                if (this.pchSweepTableLocks == null) {
                                        Event e = PCH.lookupUserEventByContainer(c,"Sweep Table Lock Queries");
                                        pchSweepTableLocks = PCH.lookupDurationByEvent(e, "Duration");
                                }
				if (pchCounterUpdates == null) {
					Event e = PCH.lookupUserEventByContainer(c,"Sweep Counter Updates");
					pchCounterUpdates = PCH.lookupDurationByEvent(e, "Duration");
				}
                                if (pchPolicyCounterUpdates == null) {
					Event e = PCH.lookupUserEventByContainer(c,"Policy Counter Updates");
					pchPolicyCounterUpdates = PCH.lookupDurationByEvent(e, "Duration");
				}
                                if (pchFailureRecordsPurged == null) {
					pchFailureRecordsPurged = PCH.lookupUserEventByContainer(c, "Sweep Results Purged");
                                }
			}
                        if (this instanceof SweepExecutorPolicy || this instanceof SweepExecutorJob) {
				if (pchFailureRecordsAdded == null) {
					pchFailureRecordsAdded = PCH.lookupUserEventByContainer(c, "Sweep Results Added");
                                }
			}
		}
		else {
			// With PCH not running, every counter is cleared, so all recording becomes a no-op
			// through the null checks.
			pchIterations = null;
			pchStarted    = null;
			pchJoined     = null;
			pchEnded      = null;
			pchBaseTableQueries  = null;
			pchBaseTableFilteredQueries = null;
                        pchBaseTableQueryUpdates = null;
			pchBaseTableFetching = null;
			pchSweepTableLocks = null;
			pchLeaseExtended  = null;
			pchObjectsObtained = null;
			pchObjectsFailed = null;
			pchObjectsProcessed = null;
                        pchObjectsDeferred = null;
			pchWorkersStarted = null;
			pchWorkersEnded = null;
			pchCounterUpdates = null;
                        pchPolicyCounterUpdates = null;
                        pchQueRowsDeletedByHolder = null;
                        pchQueRowsDeletedById = null;
                        pchQueRowsUpdatedByHolder = null;
                        pchQueRowsUpdatedById = null;
			pchDeletesByHolder = null;
			pchDeletesById =  null;
			pchUpdatesByHolder = null;
			pchUpdatesById = null;
                        pchFailureRecordsAdded = null;
                        pchFailureRecordsPurged = null;
		}
        }
        
        private void recordUnexpectedException() {
		if (PCH.isRunning) {
                    // This counter is looked up lazily because pchSetup does not set it. The
                    // lookup uses the container name saved by pchSetup.
                    if (pchUnexpectedExceptions == null) {
                            Container c = PCH.lookupChildContainerByObjectStore(objectStoreName, "Sweep Framework", pchNameForDynamicCounters);
                            pchUnexpectedExceptions = PCH.lookupUserEventByContainer(c, "Unexpected Framework Exceptions");
                    }
                    if( pchUnexpectedExceptions != null) { pchUnexpectedExceptions.recordEvent(); }
                }
                else {
                    pchUnexpectedExceptions = null;
                }
        }

        /**
         * return the saved timeslots, or null while the worker notification flag is set.
         */
        protected List getRepositoryTimeslotList() {
            if (logger.isDetailTraceEnabled()) { logger.traceDetail("SweepExecutor.getRepositoryTimeslotList"); }
            List tsList = null;
            synchronized(classLock) {
                // While the notification flag is set, null is returned in place of the saved list.
                if (workerNotificationFlag) {
                   if (logger.isDetailTraceEnabled()) { logger.traceDetail("workerNotificationFlag is set, returning null timeslots"); }
                }
                else {
                  tsList = this.timeslotList;
                }
            }
            return tsList;
        }
        
        /** this method finds the sweep object for the policies and saves
         *  its timeslots.  For a policy, the last subscribed sweep is used.
         */
        private void saveTimeslotList(Object[] policies) {
            CmSweep sweep = null;
            Object p = policies[0];
            if (p instanceof CmQueueSweep) {
                sweep = (CmQueueSweep)p;
            }
            else if (p instanceof CmSweepJob) {
                sweep = (CmSweepJob)p;
            }
            else if (p instanceof CmBackgroundSearch) {
                sweep = (CmBackgroundSearch)p;
            }
            else {
                _assert(p instanceof CmSweepPolicy, "p instanceof CmSweepPolicy (saveTimeslotList)");
                com.fentanix.api.collection.CmSweepRelationshipSet subscribers = ((CmSweepPolicy)p).get_SweepSubscriptions();
                Iterator it = subscribers.iterator();
                // Unlike getMaxWorkers, this visits every subscriber and the last one wins. With
                // no subscriber, sweep stays null and the configuration's timeslots are used.
                while (it.hasNext()) {
                    CmSweepRelationship t = (CmSweepRelationship)it.next();
                    sweep = t.get_Sweep();
                }
            }
            
            // with our copy of the sweep object, go and extract the timeslot
            // list and then parse those back into a list
            saveTimeslotList(sweep);
        }
        
        /** this method saves the timeslots of the sweep object, and if it
         *  has none, those of the SweepConfiguration object.
         */
        private void saveTimeslotList(CmSweep sweep) {
            List tsList = null;
            if (sweep != null) {
                CmTimeslotList timeslotList = sweep.get_SweepTimeslots();
                // An empty timeslot list on the sweep counts as none and falls back to
                // sweepConfig.
                if (timeslotList != null && timeslotList.size() > 0) {
                    tsList = TimeslotsInfo.getListFromRepositoryObject(timeslotList);
                    if (logger.isDetailTraceEnabled()) { logger.traceDetail("extracted timeslots from CmSweep: " + 
                                                                    (tsList == null ? "null" : tsList.size() + " items")); }
                }
            }

            // if we do not have a sweep, or a sweep and no Timeslots, revert to
            // the SweepConfiguration object...   
            if (tsList == null) { 
                tsList = this.sweepConfig.getTimeslotList(); 
                if (logger.isDetailTraceEnabled()) { logger.traceDetail("extracted timeslots from SweepConfiguration: " + 
                                                                        (tsList == null ? "null" : tsList.size() + " items")); }
            }
            
            // The list is replaced under classLock, the lock its readers take.
            synchronized(classLock) {
                this.timeslotList = tsList;
            }
        }
        
        /** set the notification flag, return the old state
         */
        private boolean setWorkerNotificationFlag(boolean newState) {
            boolean oldState;
            // Read and write happen under one lock, so a notification cannot be lost between them.
            synchronized(classLock) {
                oldState                = workerNotificationFlag;
                workerNotificationFlag = newState;
            }
            return oldState;
        }
        
        /** this method increments the exception count for this executor's sweep
         * @return the exception count value after adjustment
         */
        protected int incrementExceptionCount() {
            Id objectId = this.getCmSweepId();
            int count = 1;
            // Example: the first call for a sweep stores and returns 1, and the next returns 2.
            // resetExceptionCount removes the entry, so counting starts again at 1. All executors
            // of the same sweep Id share the count.
            synchronized(trackExceptions) {
                Object o = trackExceptions.get(objectId);
                if (o != null) {
                    // increment from the stored value
                    count = ((Integer)o).intValue();
                    count++;
                }
                trackExceptions.put(objectId,count);
            }
            if (logger.isDetailTraceEnabled()) { logger.traceDetail("incrementExceptionCount, objectId=" + objectId + ", resulting count=" + count); }
            return count;
        }
        
        /** this method resets the exception count for this executor's sweep
         */
        protected void resetExceptionCount() {
            Id objectId = this.getCmSweepId();
            synchronized(trackExceptions) { trackExceptions.remove(objectId); }
            if (logger.isDetailTraceEnabled()) { logger.traceDetail("resetExceptionCount, objectId=" + objectId); }
        }
       
        /** this method returns the exception count for this executor's sweep
         */
        protected int checkExceptionCount() {
            Id objectId = this.getCmSweepId();
            int exceptions = 0;
            synchronized(trackExceptions) {
                Object o = trackExceptions.get(objectId);
                // No entry means 0.
                if (o != null) {
                    exceptions = ((Integer)o).intValue();
                }
            }
            return exceptions;
        }
		
	/**
         * Read the FASTn optimization value from the configuration: first for the
         * sweep Id, then for the sweep type, then the global value.  The value is
         * read again after 15 seconds.
         */
	private void setFASTnOptimization() {
            // Lookup order: SweepFramework.FASTn.<sweep Id>, then the type key ending .Policy,
            // .Job, .BackgroundSearch or .Queue, then SweepFramework.FASTn. A negative value moves
            // on to the next key. Example: with the sweep key unset and SweepFramework.FASTn.Job =
            // 50, a job sweep gets 50.
            String name = "SweepFramework.FASTn." + sweepServiceId.toString();
            iFASTnOptimization = ConfigValueLookup.getValueAsInt(name, -1);
            if (iFASTnOptimization < 0) {
                name = "SweepFramework.FASTn";
                // CmPolicyControlledSweep is tested before CmSweepJob. Anything not matched, queue
                // sweeps included, takes .Queue.
                if (this.sweepService instanceof CmPolicyControlledSweep) { name += ".Policy"; }
                else if (this.sweepService instanceof CmSweepJob) { name += ".Job"; }
                else if (this.sweepService instanceof CmBackgroundSearch) { name += ".BackgroundSearch"; }
                else { name += ".Queue"; }
                iFASTnOptimization = ConfigValueLookup.getValueAsInt(name, -1);
                if (iFASTnOptimization < 0) {
                    // fall back to the global value, -1 means disabled
                    iFASTnOptimization = ConfigValueLookup.getValueAsInt("SweepFramework.FASTn", -1);
                    // Any negative result becomes -1, the disabled value that _queryBaseTable
                    // tests with fastN >= 0.
                    if (iFASTnOptimization < 0) { iFASTnOptimization = -1; }
                }
            }
			
            // note that initially this method is called with a next time zero.
            nextFASTnOptimizationTime = System.currentTimeMillis() + 15000;
	}
	
        /**
         * Return the FASTn optimization value, or -1 when disabled, reading the
         * configuration when the value has expired.
         */
	private int getFASTnOptimization() 
	{
            // The configuration is read at most once per 15000 ms, the first time on the first
            // query.
            if (System.currentTimeMillis() > nextFASTnOptimizationTime) {
                // uninitialized or initialized and expired, go and set it
                setFASTnOptimization();
            }
            return iFASTnOptimization;
	}
	
	/**
	 * This method initializes the addFilterExpressionToWhere instance variable.
	 */
	protected void initializedAddFilterToWhereClause() {
		// Queue sweeps never push the filter. Other sweeps push it only when
		// getOptimizedQueryTimeout is positive, so pushdown is enabled only with a time limit
		// configured for its first query.
		if (sweepService instanceof CmQueueSweep) {
			// never for queue sweeps
			addFilterExpressionToWhere = false;
		}
		else if (getOptimizedQueryTimeout() > 0) {
			// a filtered query timeout is configured, enable the optimization
			addFilterExpressionToWhere = true;
		}
		else {
			// fallback
			addFilterExpressionToWhere = false;
		}
	}
	
        /** this method disables the filtered query technique for this executor.
         */
	private void disableAddFilterToWhereClause() {
            // Nothing switches pushdown back on for this executor.
            this.addFilterExpressionToWhere = false;
        }
        
	/**
	 * Providers may call this method to determine if it is reasonable to
	 * add a filter to the where clause of the query.
	 * 
	 * @return true - the filter expression should be added to the where
	 *         clause.
	 */
	protected boolean getAddFilterToWhereClause() {
		return addFilterExpressionToWhere;
	}
	
	/**
	 * Compute the number of backoff seconds to place the current object out of the
	 * processable list for the next range of time.  The return value is intended to
	 * be added to the current time to create a held until date time value.
	 * @param transientFailureCount - the number of failures
	 * @param retryWaitIntervalSeconds - the time between each of the failures
	 * @param maximumMultiplier - the maximum number of failures that we want to count
	 */
	protected long computeHeldUntilSeconds(int transientFailureCount, long retryWaitIntervalSeconds, long maximumMultiplier) {
		// Example: 3 failures, a 30 second interval and a maximum of 5 give 90 seconds; 8 failures
		// are capped at 5 and give 150. A failure count of 0, or a maximum of 0 or less, fails the
		// _assert and throws E_FAILED.
		long multiplier = transientFailureCount <= maximumMultiplier ? transientFailureCount : maximumMultiplier;
		_assert(multiplier > 0,"multiplier > 0 (computeHeldUntilSeconds)");
		long backoff = retryWaitIntervalSeconds * multiplier;
		if (logger.isDetailTraceEnabled()) { logger.traceDetail("computeHeldUntilSeconds, backoff seconds=" + backoff); }
		return backoff;
	}
	
	/**
	 * Get the ObjectStoreCache object associated with the sweep.
	 * @return the com.fentanix.engine.metadatacache.ObjectStoreCache
	 */
	protected ObjectStoreCache getSweepObjectStoreCache() {
		return ObjectStoreCache.getObjectStoreCache(objectStoreId);
	}
        
        /**
         * return the object store of the sweep
         */
        protected ObjectStore getSweepObjectStore() {
            return objectStore;
        }
        
	/**
	 * At the end of a sweep, read the sweep object, and report the information
	 */
	protected String getSweepEndState() {
	    return getSweepEndState(null);
	}
	
	/**
	 * At the end of a sweep, read the sweep object, and report the information
	 */
	protected String getSweepEndState(Date startTime) {
        	// A fetch failure, such as a deleted sweep, is reported as text rather than thrown.
        	try {
		  return _getSweepEndState(startTime);
		}
		catch(EngineRuntimeException ere) {
		  return "Sweep: " + getCmSweepId() + " missing, assumed object deleted";
                }
        }

	/**
	 * At the end of a sweep, read the sweep object, and report the information
	 */
	protected String _getSweepEndState(Date startTime) {
            this.refreshSweepObject();
            // Each type is fetched again by Id. Job and background search sweeps report total
            // counts, while policy and queue sweeps report counts for the current pass. startTime,
            // when given, replaces the stored start date, and an unmatched type yields an empty
            // string.
            if (this.sweepService instanceof CmSweepJob) {
                CmSweepJob sweepJob = (CmSweepJob)objectStore.fetchObject("CmSweepJob", this.getCmSweepId(), null);
                String start;
                if (startTime == null) {
                    start = sweepJob.get_SweepStartDate().toString();
                }
                else {
                    start = startTime.toString();
                }
                String v;
                v = "start date: " + start +
                    ", end date: " + sweepJob.get_SweepEndDate() +
                    ", objects examined: " + sweepJob.get_ExaminedObjectCount().longValue()+
                    ", processed: " + sweepJob.get_ProcessedObjectCount().longValue() +
                    ", failed: " + sweepJob.get_FailedObjectCount().longValue();
                return v;
            }
            if (this.sweepService instanceof CmBackgroundSearch) {
                CmBackgroundSearch backgroundSearch = (CmBackgroundSearch)objectStore.fetchObject("CmBackgroundSearch", getCmSweepId(), null);
                String start;
                if (startTime == null) {
                    start = backgroundSearch.get_SweepStartDate().toString();
                }
                else {
                    start = startTime.toString();
                }
                String v;
                v = "start date: " + start +
                    ", end date: " + backgroundSearch.get_SweepEndDate() +
                    ", objects examined: " + backgroundSearch.get_ExaminedObjectCount().longValue()+
                    ", processed: " + backgroundSearch.get_ProcessedObjectCount().longValue() +
                    ", failed: " + backgroundSearch.get_FailedObjectCount().longValue();
                return v;
            }
            if (this.sweepService instanceof CmPolicyControlledSweep) {
                CmPolicyControlledSweep policySweep = (CmPolicyControlledSweep)objectStore.fetchObject("CmPolicyControlledSweep", this.getCmSweepId(), null);
                String start;
                if (startTime == null) {
                    start = policySweep.get_SweepStartDate().toString();
                }
                else {
                    start = startTime.toString();
                }
                String v;
                v = "start date: " + start +
                    ", end date: " + policySweep.get_SweepEndDate() +
                    ", current objects examined: " + policySweep.get_CurrentExaminedObjectCount().longValue()+
                    ", processed: " + policySweep.get_CurrentProcessedObjectCount().longValue() +
                    ", failed: " + policySweep.get_CurrentFailedObjectCount().longValue();
                return v;
            }
            if (this.sweepService instanceof CmQueueSweep) {
                CmQueueSweep queueSweep = (CmQueueSweep)objectStore.fetchObject("CmQueueSweep", this.getCmSweepId(), null);
                String start;
                if (startTime == null) {
                    start = queueSweep.get_SweepStartDate().toString();
                }
                else {
                    start = startTime.toString();
                }
                String v;
                v = "start date: " + start +
                    ", end date: " + queueSweep.get_SweepEndDate() +
                    ", enabled: " + queueSweep.get_IsEnabled() +
                    ", current objects examined: " + queueSweep.get_CurrentExaminedObjectCount().longValue()+
                    ", processed: " + queueSweep.get_CurrentProcessedObjectCount().longValue() +
                    ", failed: " + queueSweep.get_CurrentFailedObjectCount().longValue();
                return v;
            }
	    return "";
	}
	
        /**
         * from a Property value, get a string.  Handle null properties
         * and empty strings.
         */
	protected String getStringFromProperty(Property p) {
            if (p != null) {
                String v = p.getStringValue();
                // Blank or whitespace-only values count as absent; a kept value is returned
                // untrimmed.
                if (v != null && v.trim().length() > 0) {
                    return v;
                }
            }
            return null;
        }
        
        /**
         * regular parsing of null integers, yielding a default value
         */
	private int intFromInteger(int defaultValue, Integer value) {
            // Only null maps to the default. Zero and negative values pass through, and callers
            // such as getMaxWorkers clamp them.
            if (value == null) {
                return defaultValue;
            }
            return value.intValue();
        }

	/**
         * Generate log entries (if enabled) indicating that the executor is to terminate. Set the
         * isEnding flag to true, release the task, then return a delay of 5 seconds.
         */
	private long terminateExecutor(String reason) {
            if (logger.isDetailTraceEnabled()) { logger.traceDetail("terminateExecutor: " + reason); }
            synchronized(classLock) {
                // isEnding is set before release, so notifications arriving during release do not
                // reschedule the task.
                isEnding = true;
            }
            
            this.release();
            
            // The 5000 ms delay is returned even though the task has been released.
            return 5000;
        }
	
	/**
         * compute the list of properties to select.  Queue sweeps select all
         * properties, background searches use their effective SQL, and other
         * sweeps select the Id plus the query and filter property names of
         * their handlers.
         */	
	private String computeSelectionList(SweepHandler[] handlers,Object[] policies) {
                boolean lg = logger.isDetailTraceEnabled();
		if (lg) { logger.traceDetail("computeSelectionList, number of handlers=" + handlers.length); }
		if (this.sweepService instanceof CmQueueSweep) {
			if (lg) { logger.traceDetail("queue sweep, select *"); }
			// Queue sweeps always select every column.
			return "bcn.*";
		}
                if (this.sweepService instanceof CmBackgroundSearch) {
                    // the effective SQL of the background search
                    String effectiveSQL = null;
                    CmBackgroundSearch bs = (CmBackgroundSearch)this.sweepService;
                    if (bs.getProperties().isPropertyPresent("EffectiveSQL")) {
                        // The result may be null when the EffectiveSQL property is not present.
                        effectiveSQL = bs.get_EffectiveSQL();
                    }
                    if (lg) { logger.traceDetail("backgroound search(effectiveSQL): " + effectiveSQL); }
                    return effectiveSQL;
                }
                
		HashMap exists = new HashMap();
		StringBuffer select = new StringBuffer(1024);
		select.append("bcn.Id");
		exists.put(PropertyNames.ID.toLowerCase(),null);
		
		// add the property names returned from the collection of handlers that will
		// process this query set.
		for (int i=0;i<handlers.length;i++) {
                    // Job sweeps pass policies[0] to every handler. Other sweeps pair handler i
                    // with policies[i].
                    EngineObject policy = (EngineObject)(this.sweepService instanceof CmSweepJob ? policies[0] : policies[i]);

                    String[] qpn = handlers[i].getQueryPropertyNames(policy);
                    if (qpn == null) {
                            // just fetch everything and move on...
                            if (lg) { logger.traceDetail("sweep handler returned null query property names, select *"); }
                            // One handler without query property names turns the whole selection
                            // into bcn.*, dropping the names gathered from other handlers.
                            return "bcn.*";
                    }
                    for (int ii=0;ii<qpn.length;ii++) {
                            // Names are compared lower-cased, so each column is selected once
                            // whatever its case. Example: query names {DocumentTitle, id} and
                            // filter names {documenttitle, Owner} give "bcn.Id, bcn.DocumentTitle,
                            // bcn.Owner".
                            if (exists.containsKey(qpn[ii].toLowerCase()) == false) {
                                    select.append(", bcn." + qpn[ii]);
                                    exists.put(qpn[ii].toLowerCase(),null);
                            }
                    }
                    
                    // in addition to the query property names, the handler may have filter property names
                    SweepHandlerBase shb = (SweepHandlerBase)handlers[i];
                    // This cast requires every handler here to extend SweepHandlerBase; any other
                    // handler type throws ClassCastException.
                    String[] qfn = shb.getFilterPropertyNames();
                    if (qfn != null) {
                        for (int ii=0;ii<qfn.length;ii++) {
                            if (exists.containsKey(qfn[ii].toLowerCase()) == false) {
                                    select.append(", bcn." + qfn[ii]);
                                    exists.put(qfn[ii].toLowerCase(),null);
                            }
                        }
                    }
		}

		// log the selection list...
		if (lg) { logger.traceDetail("selection list: " + select.toString()); }
		return select.toString();
	}
        
    /**
     * Trigger the end of sweep update event for job and background search sweeps
     * by saving the sweep object, as its owner when the owner can be impersonated.
     */
    void triggerEvent(String sweepClassName, String pchSweepName) {
        // only job and background search sweeps trigger the event
        if (!"CmBackgroundSearch".equals(sweepClassName) &&
            !"CmSweepJob".equals(sweepClassName)) {
            // Other sweep classes return at once without fetching anything.
            return;
        }
        
        try {
            // fetch a copy of the sweep instance and mark IsEnabled as modified
            CmSweep sweepInstance = (CmSweep)this.getSweepObjectStore().fetchObject(sweepClassName, this.getCmSweepId(), null);
            // Writing IsEnabled back with its own value marks the property as changed. The save
            // then produces the update event without changing the sweep's state.
            sweepInstance.getProperties().putValue("IsEnabled", sweepInstance.getProperties().getBooleanValue("IsEnabled"));
            String owner = sweepInstance.get_Owner();
            // The save runs as the owner only when the owner can be impersonated. Otherwise it
            // runs under the current call's identity.
            if (SecurityProvider.canImpersonate(owner)) {
                // save the object as the owner
                CallState.doAs(owner, new TriggerEventAs(sweepInstance,sweepClassName,pchSweepName));
            }
            else {
                // unable to impersonate the owner, save the object directly
                Exception e = SweepFailureRecorder.processObjectOrBatch(sweepInstance);
                if (e == null) {
                    if (logger.isModerateTraceEnabled()) {
                        logger.traceModerate(pchSweepName + ": Triggered (non-impersonated) end sweep update event: "
                                             + this.getCmSweepId());
                    }
                }
                else {
                    logger.error(pchSweepName + ": save object failed to trigger (non-impersonated) " + sweepClassName +
                                      " end sweep update event: " + this.getCmSweepId(), e);
                }
            }
        }
        catch(EngineRuntimeException ere) {
            // Failures are logged and not rethrown, so the caller never sees this exception.
            logger.error(pchSweepName + ": failed to trigger " + sweepClassName + " end sweep update event: "
                              + this.getCmSweepId(), ere);
        }
    }
    
    /**
     * Runs the save inside CallState.doAs as the sweep owner. processObjectOrBatch returns its
     * failure instead of throwing, so run only logs it and always returns null.
     */
    class TriggerEventAs implements PrivilegedExceptionAction<Object> {
        
        CmSweep sweepInstance   = null;
        String sweepClassName  = null;
        String pchSweepName = null;
        
        TriggerEventAs(CmSweep sweepInstance, String sweepClassName, String pchSweepName) {
            this.sweepInstance = sweepInstance;
            this.sweepClassName = sweepClassName;
            this.pchSweepName = pchSweepName;
        }

        public Object run() throws Exception {
           Exception e = SweepFailureRecorder.processObjectOrBatch(sweepInstance);
           if (e == null) {
               if (logger.isModerateTraceEnabled()) {
                   logger.traceModerate(pchSweepName + ": Triggered end sweep update event: "
                                        + getCmSweepId());
               }
           }
           else {
               logger.error(pchSweepName + ": save object failed to trigger " + sweepClassName +
                            " end sweep update event: " + getCmSweepId(), e);
           }
           return null;
        }
    }
    
}
