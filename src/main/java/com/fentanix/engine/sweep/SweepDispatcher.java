package com.fentanix.engine.sweep;

import com.fentanix.api.admin.StoragePolicy;
import com.fentanix.api.collection.CmSweepRelationshipSet;
import com.fentanix.api.collection.EngineCollection;
import com.fentanix.api.core.Factory;
import com.fentanix.api.core.IndependentObject;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.query.SearchSQL;
import com.fentanix.api.query.SearchScope;
import com.fentanix.api.sweep.CmBackgroundSearch;
import com.fentanix.api.sweep.CmPolicyControlledSweep;
import com.fentanix.api.sweep.CmQueueSweep;
import com.fentanix.api.sweep.CmSweep;
import com.fentanix.api.sweep.CmSweepJob;
import com.fentanix.api.sweep.CmSweepPolicy;
import com.fentanix.api.sweep.CmSweepRelationship;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.core.DomainImpl;
import com.fentanix.apiimpl.core.ObjectFactory;
import com.fentanix.apiimpl.smm.PCH;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.gcd.GCD;
import com.fentanix.engine.gcd.GCDAttributeId;
import com.fentanix.engine.gcd.GCDHelper;
import com.fentanix.engine.gcd.GCDListener;
import com.fentanix.engine.gcd.GCDObject;
import com.fentanix.engine.gcd.GCDObjectType;
import com.fentanix.engine.sweep.handler.ThumbnailGenerationHandler;
import com.fentanix.engine.tasks.ScheduledObjectStoreTask;
import com.fentanix.engine.tasks.TaskManager;
import com.fentanix.engine.util.Logger;
import com.fentanix.pch.Container;
import com.fentanix.pch.Event;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * The Sweep Dispatcher task for each object store. This discovers active Sweep 
 * objects and starts and stops the SweepExecutor tasks.
 */
public class SweepDispatcher extends ScheduledObjectStoreTask implements GCDListener {

    private static Logger logger = Logger.getLogger(SweepDispatcher.class, SubSystem.SweepFramework);
    private boolean firstCall = true;
    private ObjectStore objectStore = null;
    private Id objectStoreId = null;
    private String objectStoreName = "";
    private LinkedList executors = new LinkedList(); // LinkedList allows for removal of elements during iteration
    private SweepHandlerCache handlerCache = new SweepHandlerCache();
    private HashMap notifyQueueByTableName = new HashMap();
    private String queueByTableNameLock = "$SweepQueueByTableNameLock";
    private long nextTimeToCheckSweepTable = 0;
    private String checkSweepTableLock = "$CheckSweepTableLock";
    private SweepConfiguration sweepConfig = new SweepConfiguration();	
    private Event pchIterations = null;
    private Event pchExceptions = null;
    private Event pchExeStarted = null;
    private Event pchExeEnded = null;
    
    
    /**
     * Return a printable string
     * @param taskId - the task id
     * @param objectStoreName - the object store name
     * @return the string name of this task instance
     */
    protected String getName(Id taskId, String objectStoreName) {
        return "SweepDispatcher: " + objectStoreName + " - " + taskId;
    }

	/**
	 * Returns a subsystem specific logger object.
	 * @return a subsystem logger
	 */
	protected Logger getLogger() {
		return logger;
	}

	/**
	 * Constructor.
	 */
	public SweepDispatcher() {
		// we have to register the GCDListener here so we only get one per
		// object store
		logger.traceDetail("Registered SweepDispatcherGCDListener");
		GCDHelper.addListener(this);
		
		// install the GCD parameter name so the timer task can check for a disabled task
		super.setGCDParameterForEnabledCheck(GCDObjectType.SWEEP_CONFIGURATION, 
			GCDAttributeId.DISPATCHER_ENABLED);
	}

	/**
	 * Called periodically to check for new Sweep engine collectors.
	 * @param taskId - the task id
	 * @param term - the GCD term at time of call
	 * @return the requested callback interval in milliseconds
	 */
	public long unitOfWork(Id taskId, GCDObject term) {
        boolean securityEnabled = false;
        try {
            // security checking is disabled for the task thread while the
            // unit of work runs
            securityEnabled = CallState.getCallContext().setSecurityCheckingDisabled(true);
			// The EngineRuntimeException and Throwable handlers both log the failure and still
			// return the default delay. A failing pass therefore never stops the task from being
			// rescheduled.
			return _unitOfWork(taskId, term);
        }
        catch (EngineRuntimeException e) {
            // record a fatal error in the log, the Sweep tasks should not throw
            // an exception
            logger.error("SweepDispatcher _unitOfWork threw an exception", e);
            recordUnexpectedException();
            return sweepConfig.getDefaultDispatcherDelay();
        }
        catch (Throwable t) {
            // record a fatal error in the log, the Sweep tasks should not throw
            // an exception
            logger.error("SweepDispatcher _unitOfWork threw a non-Engine exception", t);
            recordUnexpectedException();
            return sweepConfig.getDefaultDispatcherDelay();
        }
        finally {
            // The previous security-checking state is restored, and the call context is closed, on
            // every exit path, including exceptions.
            CallState.getCallContext().setSecurityCheckingDisabled(securityEnabled);
            CallState.getCallContext().close();
        }
	}
	
	/**
	 * Called periodically to check for new Sweep engine collectors.
	 * @param taskId - the task id
	 * @param term - the GCD term at time of call
	 * @return the requested callback interval in milliseconds
	 */
	public long _unitOfWork(Id taskId, GCDObject term) {
		boolean detailTrace = logger.isDetailTraceEnabled();
		if (detailTrace)
			logger.traceDetail("unitOfWork called");
			
		// if this is the first time we have been called, do some initialization
        if (firstCall) {
            // perform initialization for performance tuning variables
        	sweepConfig.refreshConfiguration();
            
            // flip the state
            firstCall = false;
        }
        
        // refetch the object store instance any time the previous one was flushed
        if ((this.objectStore == null) || (objectStoreName.length() == 0)) {
        	this.objectStore = getObjectStore(this.getTaskId());  
            this.objectStoreId = this.objectStore.get_Id();
            this.objectStoreName = this.objectStore.get_SymbolicName();
            if (detailTrace)
            	logger.traceDetail("fetched the object store instance: " + this.objectStoreId + " : " + objectStoreName);
        }
        
        // PCH test hook support
        Container c;
        if (PCH.isRunning) {
        	c = PCH.lookupChildContainerByObjectStore(objectStoreName, 
        		"Sweep Framework", "Dispatcher");
        	if (pchIterations == null)
            	pchIterations = PCH.lookupUserEventByContainer(c, "Unit of Work Iterations");
        	if (pchExeStarted == null)
            	pchExeStarted = PCH.lookupUserEventByContainer(c, "Sweep Executors Started");
        	if (pchExeEnded == null)
            	pchExeEnded = PCH.lookupUserEventByContainer(c, "Sweep Executors Ended");
        }
        else {
        	// The cached events are dropped while PCH is not running, so they are looked up again
        	// if it starts later.
        	pchIterations = null;
        	pchExeStarted = null;
        	pchExeEnded = null;
        }
        if (pchIterations != null)
        	pchIterations.recordEvent();
        
        // tell all the queue executors that rows were added to their queue tables
        tellQueueExecutorsRowsAdded();
        
        // if its not time to check the Sweep table, then call again when it is
        if (!timeToCheckSweepTable()) {
			if (detailTrace)
				logger.traceDetail("not time to check for Sweep table updates");
			synchronized (checkSweepTableLock) {
				return Math.max(0, Math.min(sweepConfig.getDefaultDispatcherDelay(), nextTimeToCheckSweepTable - System.currentTimeMillis()));
			}
        }
        
        // clean up the executors list, executors that are ending are removed
        // from the list
        synchronized (executors) {
        	SweepExecutor e;
        	for (Iterator it = executors.iterator(); it.hasNext(); ) {
        		e = (SweepExecutor)it.next();
        		if (e.isEnding()) {
					if (detailTrace)
						logger.traceDetail("removed terminated sweep executor: " + e.toString());
					logger.traceModerate("Removed terminated SweepExecutor task: " + 
						e.getCmSweepId() + ", ExecutionDuration=" + 
						e.getExecutionDuration() + " ms");
        			it.remove();
                    if (pchExeEnded != null)
                    	pchExeEnded.recordEvent();
        		}
        	}
        }
		    
		// tell all existing executors about any Sweep object changes (deleted/disabled)
		informExecutorsSweepChanges();
		
		// query the database for active Sweep objects 
		LinkedList sweepObjects = getSweepObjects();
		if (sweepObjects == null) {
			// no work available
			return sweepConfig.getDefaultDispatcherDelay();
		}
		if (detailTrace)
			logger.traceDetail("starting " + sweepObjects.size() + " sweep executors");

		// if any new work is found, start an executor for each found Sweep configuration object
		SweepExecutor executor;
		for (int i = 0; i < sweepObjects.size(); i++) {
			// create the correct executor subclass
			executor = null;
			if (sweepObjects.get(i) instanceof CmPolicyControlledSweep) {
				executor = new SweepExecutorPolicy((CmPolicyControlledSweep)sweepObjects.get(i), 
					objectStoreId, handlerCache, sweepConfig);
			}
			else if (sweepObjects.get(i) instanceof CmQueueSweep) {
				executor = new SweepExecutorQueue((CmQueueSweep)sweepObjects.get(i), 
					objectStoreId, handlerCache, sweepConfig);
			}
			else if (sweepObjects.get(i) instanceof CmSweepJob) {
				executor = new SweepExecutorJob((CmSweepJob)sweepObjects.get(i), 
					objectStoreId, handlerCache, sweepConfig);
			}
			else if (sweepObjects.get(i) instanceof CmBackgroundSearch) {
				executor = new SweepExecutorBackgroundSearch((CmBackgroundSearch)sweepObjects.get(i), 
					objectStoreId, handlerCache, sweepConfig);
			}
			else {
				logger.error("Unexpected CmSweep object type: " + sweepObjects.get(i).toString());
				// The exception leaves this loop early. unitOfWork catches it and returns the
				// default delay. Executors already started earlier in the loop stay in the list.
				throw new EngineRuntimeException(ExceptionCode.E_FAILED);
			}
			
			// start a task to run this executor
			String tskName = createTaskName((CmSweep)sweepObjects.get(i));  
			// When runTask returns false the executor is not added to the list. Its Sweep id is
			// therefore not excluded next time, and the next table check tries to start it again.
			if (TaskManager.runTask(executor, getTaskId(), tskName, this)) {
				synchronized (executors) {
					executors.add(executor);
					if (detailTrace)
						logger.traceDetail("started SweepExecutor: " + executor.toString());
					logger.traceModerate("Started SweepExecutor: " + executor.getCmSweepId());
				}
                if (pchExeStarted != null)
                    pchExeStarted.recordEvent();
			}
			else
				logger.error("Failed to start SweepExecutor, runTask returned false: " + executor.toString());
		}
		
		// tell this task to call the unitOfWork method again soon to see if Sweeps changed
		return sweepConfig.getDefaultDispatcherDelay();
	}
	
	/**
	 * Returns the active Sweep objects that do not yet have a running
	 * executor.
	 * @return the Sweep objects to pass to the executors, null if none are found
	 */
	private LinkedList getSweepObjects()
	{
		boolean detailTrace = logger.isDetailTraceEnabled();
		if (detailTrace)
			logger.traceDetail("getSweepObjects");
		LinkedList sweeps = new LinkedList();

		// maintain a hashmap of the active executors when there are too many
		// of them to exclude in the SQL WHERE clause
		int executorCount = 0;
		synchronized (executors) {
			executorCount = executors.size();
		}
		// Manual elimination starts only when the live executor count is strictly greater than
		// getMaxValuesAndClause(); at exactly the maximum the exclusion is still written into the
		// SQL. For example, with a maximum of 100, 100 executors give a WHERE clause of 100 terms,
		// while 101 executors give no WHERE clause and are filtered through executorsMap instead.
		boolean manualElimination = (executorCount > sweepConfig.getMaxValuesAndClause());
		HashMap executorsMap = null;
		if (manualElimination) {
			// there could be any number of active executors, the SQL WHERE clause
			// with eliminate multiple uses of AND ... can only handle maxValuesAndClause
			if (detailTrace)
				logger.traceDetail("use manual elimination of sweep objects");
			executorsMap = new HashMap();
			SweepExecutor executor;
			synchronized (executors) {
				for (int i = 0; i < executors.size(); i++) {
					executor = (SweepExecutor)executors.get(i);
					executorsMap.put(executor.getCmSweepId(), 1);
				}
			}
		}

		// build a SQL statement to select all the Sweep objects
		StringBuffer sql = new StringBuffer(1024);
		sql.append("SELECT * FROM CmSweep WITH INCLUDESUBCLASSES ");
		
		if (!manualElimination)
		{
			// add a where clause to exclude the Sweeps objects that we 
			// already have an active executor for, if there are no active 
			// executors then the where clause is left off the statement
			synchronized (executors) {
				if (executors.size() > 0) {
					SweepExecutor executor;
					sql.append("WHERE ");
					for (int i = 0; i < executors.size(); i++) {
						executor = (SweepExecutor)executors.get(i);
						if (i > 0)
							sql.append(" AND ");
						// Each live executor adds one exclusion. With two executors the statement
						// reads "SELECT * FROM CmSweep WITH INCLUDESUBCLASSES WHERE Id <> {a} AND
						// Id <> {b}". With none, the WHERE keyword is left out entirely, since an
						// empty clause would not parse.
						sql.append("Id <> " + executor.getCmSweepId());
					}
				}
			}
		}
		
		if (detailTrace)
			logger.traceDetail("SQL: " + sql.toString());

		// create a SearchScope object to run the SQL to gain access to an EngineCollection
		SearchSQL search = new SearchSQL(sql.toString());
		SearchScope ss = new SearchScope(objectStore);
		// The last argument asks for a continuable fetch, so the iteration below can page through
		// every matching row.
		EngineCollection engineObjects = ss.fetchObjects(search, null, null, Boolean.TRUE);
		if (detailTrace)
			logger.traceDetail("fetched CmSweep objects: " + engineObjects.toString());
		
		if (!engineObjects.isEmpty()) {
			CmSweep sweep;
			for (Iterator it = engineObjects.iterator(); it.hasNext(); ) {
				sweep = (CmSweep)it.next();
				if (detailTrace)
					logger.traceDetail("CmSweep object from set: " + sweep.toString());
				
				if (manualElimination && executorsMap.get(sweep.get_Id()) != null) {
					// skip the sweep object, we already have it running an an active executor
					if (detailTrace)
						logger.traceDetail("sweep object already in executor map");
					continue;
				}
				
				// No refresh is done here, because the objects were fetched by the query just
				// above.
				Object[] policies = getActivePolicies(sweep, false);
				if (policies == null) {
					// not currently active
					continue;
				}
				
				// all criteria is met, add the object to our list
				sweeps.add(sweep);
				if (detailTrace)
					logger.traceDetail("added CmSweep to the list to executor start list");
			}
		}
		
		// An empty result is reported as null, which the caller treats as "no work".
		return ((sweeps.size() == 0) ? null : sweeps);
	}
    
    /**
     * Creates a name of the task.
     * @param sweep - the CmSweep object
     * @return the task name
     */
    private String createTaskName(CmSweep sweep) {
        try {
            // Policy-controlled sweeps are named by their Id, and the other known types by their
            // display name. Any failure while reading the name falls back to "Sweep".
            if (sweep instanceof CmPolicyControlledSweep) {
                CmPolicyControlledSweep pol = (CmPolicyControlledSweep)sweep;
                return pol.get_Id().toString();
            }
            else if (sweep instanceof CmQueueSweep) {
                CmQueueSweep que = (CmQueueSweep)sweep;
                return que.get_DisplayName();
            }
            else if (sweep instanceof CmSweepJob) {
                CmSweepJob job = (CmSweepJob)sweep;
                return job.get_DisplayName();
            }
            else if (sweep instanceof CmBackgroundSearch) {
                CmBackgroundSearch bs = (CmBackgroundSearch)sweep;
                return bs.get_DisplayName();
            }
            return sweep.get_Id().toString();
        }
        catch (Throwable t) {
            // fall back to a generic name if the name cannot be read
            return "Sweep";
        }   
    }

    /**
     * Records that rows were added to a queue table so the matching queue
     * executors are notified on the next dispatcher call.
     * @param unqualifiedTableName - the name of the table
     */
    private void trackQueueExecutorsRowsAdded(String unqualifiedTableName) {
        if (logger.isDetailTraceEnabled())
            logger.traceDetail("tellQueueExecutorsRowsAdded, unqualifiedTableName=" + unqualifiedTableName);
        
        synchronized (queueByTableNameLock) {
            // Only the presence of the key matters; the value 1 is just a marker. Repeated reports
            // for the same table before the next dispatcher call collapse into one notification.
            notifyQueueByTableName.put(unqualifiedTableName, 1);
        }
        
        // schedule a call to the dispatcher as soon as possible
        TaskManager.runTaskWithDelay(this, 0);
    }

    /**
     * Tells the queue executors that rows were added to their queue tables.
     */
    private void tellQueueExecutorsRowsAdded() {
        // grab the current list and reset the outstanding data
        // change set, this minimizes locking
        HashMap byTableName = null;
        // The pending map is swapped for a new one while the lock is held. Executors are then
        // notified from the detached copy, outside this lock. Rows reported during the
        // notification loop go into the new map and are handled on the next call.
        synchronized (queueByTableNameLock) {
            if (notifyQueueByTableName.size() > 0) {
                byTableName = notifyQueueByTableName;
                notifyQueueByTableName = new HashMap();
            }
        }
        
        // if there is no data change to notify about then we have
        // very little to do
        if (byTableName == null) {
            if (logger.isDetailTraceEnabled())
                logger.traceDetail("tellQueueExecutorsRowsAdded, notify map is empty");
            return;
        }

        // loop through all of the current executors and notify the ones
        // that match the base table names in the change set
        int notifyCount = 0;
        synchronized (executors) {
            SweepExecutor e;
            for (Iterator it = executors.iterator(); it.hasNext(); ) {
                e = (SweepExecutor)it.next();
                if ((e instanceof SweepExecutorQueue) && (!e.isEnding())) {
                    // Only running queue executors whose base table name is in the change set are
                    // notified. Names are matched exactly as they were passed to
                    // notifyQueueRequestAdd.
                    if (byTableName.get(e.getBaseTableName()) != null) {
                        e.notifyQueueInsert();
                        notifyCount++;
                    }
                }
            }
        }
        if (logger.isDetailTraceEnabled())
            logger.traceDetail("tellQueueExecutorsRowsAdded, notified " + notifyCount + " executors");
    }

    /**
     * Tells our executors that the GCD container has been updated.
     */
    private void tellExecutorsGCDUpdated() {
        if (logger.isDetailTraceEnabled())
            logger.traceDetail("tellExecutorsGCDUpdated");

        // refresh the local cache of the GCD parameters, this statement has
        // to be executed since we are working directly from a GCD listener at
        // this point, not the ObjectStoreTask.unitOfWork method
        sweepConfig.refreshConfiguration();

        // call each executor at the same time, let them figure out what has
        // changed from the GCD parameters
        LinkedList executorsCopy = cloneExecutors();
        SweepExecutor e;
        for (Iterator it = executorsCopy.iterator(); it.hasNext(); ) {
            e = (SweepExecutor)it.next();
            e.notifyGCDUpdated();
            if (logger.isDetailTraceEnabled())
                logger.traceDetail("notified executor of GCD update: " + e.toString());
        }
        
        // tell this task to call the unitOfWork method again soon
        TaskManager.runTaskWithDelay(this, 0);
    }

    /**
     * Makes a clone of the executors list, this minimizes lock time.
     * @return the list
     */
    private LinkedList cloneExecutors() {
        LinkedList executorsCopy = new LinkedList();
        synchronized (executors) {
            SweepExecutor e;
            for (Iterator it = executors.iterator(); it.hasNext(); ) {
                e = (SweepExecutor)it.next();
                executorsCopy.add(e);
            }
        }
        return executorsCopy;
    }

    /**
     * Checks the time to see if the Sweep table should be queried.
     * @return true if its time to check, false if it should hold off
     */
    private boolean timeToCheckSweepTable() {
        boolean timeToCheck = false;
        long nextTime = 0;
        synchronized (checkSweepTableLock) {
            // A check is granted at most once per dispatcher delay. The grant moves the next
            // allowed time forward, so calls in between get false. For example, with a 5000 ms
            // delay, a grant at t=0 makes every call before t=5000 return false.
            if (nextTimeToCheckSweepTable <= System.currentTimeMillis()) {
                timeToCheck = true;
                nextTimeToCheckSweepTable = System.currentTimeMillis() + sweepConfig.getDefaultDispatcherDelay();
            }
            nextTime = nextTimeToCheckSweepTable;
        }
        if (logger.isDetailTraceEnabled())
            logger.traceDetail("timeToCheckSweepTable=" + timeToCheck + ", nextTimeToCheckSweepTable=" + nextTime + ", currentTime=" + System.currentTimeMillis());
        return timeToCheck;
    }

    /**
     * Sets the next time the Sweep table should be queried.
     * @param msFromNow - time in milliseconds to query the table
     */
    private void resetTimeToCheckSweepTable(long msFromNow) {
        synchronized (checkSweepTableLock) {
            nextTimeToCheckSweepTable = System.currentTimeMillis() + msFromNow;
        }
    }

    /**
     * Tells all the SweepExecutor tasks to check their Sweep objects for
     * changes (deleted/disabled).
     */
    private void informExecutorsSweepChanges() {
        if (logger.isDetailTraceEnabled())
            logger.traceDetail("inform executors of Sweep object changes");
        
        // call each executor, let them figure out what has changed
        // on their Sweep objects
        LinkedList executorsCopy = cloneExecutors();
        SweepExecutor e;
        for (Iterator it = executorsCopy.iterator(); it.hasNext(); ) {
            e = (SweepExecutor)it.next();
            e.notifySweepObjectChanges();
            if (logger.isDetailTraceEnabled())
                logger.traceDetail("notified executor of Sweep changes: " + e.toString());
        }
    }
    
    private void recordUnexpectedException() {
        if (PCH.isRunning) {
            // The exception event is looked up lazily and cached separately from the events in
            // _unitOfWork, because this path can run before those have been looked up.
            if (pchExceptions == null) {
                Container c = PCH.lookupChildContainerByObjectStore(objectStoreName, 
					"Sweep Framework", "Dispatcher");
                pchExceptions = PCH.lookupUserEventByContainer(c, "Unexpected Framework Exceptions");
            }
            if (pchExceptions != null)
                pchExceptions.recordEvent();
        }
        else
            pchExceptions = null;
    }

	/**
	 * Returns policy objects that are in effect or null if none are
	 * in effect.
	 * @param sweep - the CmSweep object
	 * @return null if not in effect, a required policy array otherwise
	 */
	protected static Object[] getActivePolicies(CmSweep sweep) { 
	    // This overload always refreshes the object from the server before evaluating it.
	    return getActivePolicies(sweep, true);
	}
    
	protected static Object[] getActivePolicies(CmSweep sweep, boolean refresh) { // OK to be static
        boolean detailTrace = logger.isDetailTraceEnabled();
        if (detailTrace)
            logger.traceDetail("getActivePolicies");
		// CmSweep objects have IsEnabled and EffectiveDates on them
		
		// lets refresh the local cache of the CmSweep object in case something
		// has changed on the object
        if (refresh) {
    		try {
    			// A refresh failure is treated as the Sweep being inactive rather than raised to
    			// the caller.
    			sweep.refresh();
    			if (detailTrace)
    				logger.traceDetail("refreshed CmSweep object");
    		}
    		catch (EngineRuntimeException e) {
                // the object may have been deleted, return null so it is
                // treated as not active
    		    logger.traceSummary("getActivePolicies failed to load the CmSweep object, it may have been deleted: " + 
                    sweep.get_Id() + " : " + e.getLocalizedMessage());
                return null; 
    		}
        }
        
        // now process each Sweep type and determine if it should be active
        Object[] policies = null;
        // The current time is captured once, so every date check in this call compares against the
        // same instant.
        Date currentTime = new Date();
        if (detailTrace)
            logger.traceDetail("currentTime=" + currentTime.toLocaleString() + " : " + currentTime.toGMTString());
        if (sweep instanceof CmPolicyControlledSweep) {
            CmPolicyControlledSweep pcs = (CmPolicyControlledSweep)sweep;
            policies = getActivePolicyBased(pcs, currentTime);
        }
        else if (sweep instanceof CmQueueSweep) {
            CmQueueSweep que = (CmQueueSweep)sweep;
            policies = getActiveQueue(que, currentTime);
        }
        else if (sweep instanceof CmSweepJob) {
            CmSweepJob job = (CmSweepJob)sweep;
            policies = getActiveJob(job, currentTime);
        }
        else if (sweep instanceof CmBackgroundSearch) {
            CmBackgroundSearch bs = (CmBackgroundSearch)sweep;
            policies = getActiveSearch(bs, currentTime);
        }
        else {
            // this should never happen
            logger.error("Unknown CmSweep object type, ignored: " + sweep.toString());
            return null;
        }
        return policies;
    }
    
    /**
     * Returns the sweep job in an array if it is active.
     * @param job - the Job
     * @param currentTime - the date under test
     * @return the array of one object or null if not active
     */
    private static Object[] getActiveJob(CmSweepJob job, Date currentTime) {
        boolean detailTrace = logger.isDetailTraceEnabled();
        Object[] policies = null;
        if (detailTrace)
        	logger.traceDetail("getActiveJob: Id: " + job.get_Id() + ", IsEnabled=" + job.get_IsEnabled() + ", SweepEndDate=" + 
        		job.get_SweepEndDate() + ", EffectiveStartDate=" + job.get_EffectiveStartDate() + ", EffectiveEndDate=" + 
        		job.get_EffectiveEndDate());
        // if the sweep has completed any time, you can never re-start it
        if (job.get_SweepEndDate() != null) {
            if (detailTrace)
                logger.traceDetail("CmSweepJob has non-null sweep end date");
            return null;
        }

        if (job.get_IsEnabled()) {
            // CmSweepJob objects have Effective Dates also
            if (((job.get_EffectiveStartDate() == null) || 
                 (job.get_EffectiveStartDate().before(currentTime))) &&
                ((job.get_EffectiveEndDate() == null) || 
                 (job.get_EffectiveEndDate().after(currentTime)))) {
                policies = new Object[1];
                policies[0] = job;
                if (detailTrace)
                    logger.traceDetail("CmSweepJob is active");
            }
            else if (detailTrace)
                logger.traceDetail("CmSweepJob effective dates out of range");
        }
        else if (detailTrace)
            logger.traceDetail("CmSweepJob is not enabled");
        
        return policies;
    }

    /**
     * Returns the background search in an array if it is active.
     * @param bs - the BackgroundSearch
     * @param currentTime - the date under test
     * @return the array of one object or null if not active
     */
    private static Object[] getActiveSearch(CmBackgroundSearch bs, Date currentTime) {
        boolean detailTrace = logger.isDetailTraceEnabled();
        Object[] policies = null;
        if (detailTrace)
        	logger.traceDetail("getActiveSearch: Id: " + bs.get_Id() + ", IsEnabled=" + bs.get_IsEnabled() + ", SweepEndDate=" + 
        		bs.get_SweepEndDate() + ", EffectiveStartDate=" + bs.get_EffectiveStartDate() + ", EffectiveEndDate=" + 
        		bs.get_EffectiveEndDate());
        // if the sweep has completed any time, you can never re-start it
        if (bs.get_SweepEndDate() != null) {
            if (detailTrace)
                logger.traceDetail("CmBackgroundSearch has non-null sweep end date");
            return null;
        }

        if (bs.get_IsEnabled()) {
            // CmBackgroundSearch objects have Effective Dates also
            if (((bs.get_EffectiveStartDate() == null) || 
                 (bs.get_EffectiveStartDate().before(currentTime))) &&
                ((bs.get_EffectiveEndDate() == null) || 
                 (bs.get_EffectiveEndDate().after(currentTime)))) {
                policies = new Object[1];
                policies[0] = bs;
                if (detailTrace)
                    logger.traceDetail("CmBackgroundSearch is active");
            }
            else if (detailTrace)
                logger.traceDetail("CmBackgroundSearch effective dates out of range");
        }
        else if (detailTrace)
            logger.traceDetail("CmBackgroundSearch is not enabled");
        
        return policies;
    }

    /**
     * Returns the sweep queue in an array if it is active.
     * @param que - the queue
     * @param currentTime - the date under test
     * @return the array of one object or null if not active
     */
    private static Object[] getActiveQueue(CmQueueSweep que, Date currentTime) {
        boolean detailTrace = logger.isDetailTraceEnabled();
        Object[] policies = null;
        if (detailTrace)
        	logger.traceDetail("getActiveQueue: Id: " + que.get_Id() + ", IsEnabled=" + que.get_IsEnabled() + ", EffectiveStartDate=" + 
        		que.get_EffectiveStartDate() + ", EffectiveEndDate=" + que.get_EffectiveEndDate());

        if (que.get_IsEnabled()) {
            // CmQueueSweep objects have Effective Dates also
            if (((que.get_EffectiveStartDate() == null) || 
                 (que.get_EffectiveStartDate().before(currentTime))) &&
                ((que.get_EffectiveEndDate() == null) || 
                 (que.get_EffectiveEndDate().after(currentTime)))) {
                policies = new Object[1];
                policies[0] = que;
                if (detailTrace)
                    logger.traceDetail("CmQueueSweep is active");
            }
            else if (detailTrace)
                logger.traceDetail("CmQueueSweep effective dates out of range");
        }
        else if (detailTrace)
            logger.traceDetail("CmQueueSweep is not enabled");
        
        return policies;
    }

    /**
     * Returns the active policies of the sweep, if at least one is active.
     * @param pcs - the Policy Controlled Sweep object
     * @param currentTime - the date under test
     * @return the array of policies or null if not active
     */
    private static Object[] getActivePolicyBased(CmPolicyControlledSweep pcs, Date currentTime) { 
        boolean detailTrace = logger.isDetailTraceEnabled();
        if (detailTrace)
        	logger.traceDetail("getActivePolicyBased: " + pcs.toString());
        Object[] policies = null;
        if (detailTrace)
        	logger.traceDetail("getActivePolicyBased: Id: " + pcs.get_Id() + ", NextStartTime=" + pcs.get_NextStartTime());
		
		// the CmSweep object has a NextStartTime datetime property, if the current
		// time is after this datetime then we need to activate it
		if ((pcs.get_NextStartTime() != null) && pcs.get_NextStartTime().after(currentTime)) {
			if (detailTrace)
				logger.traceDetail("CmPolicyControlledSweep next start time is in the future: " + pcs.get_NextStartTime());
			return null;
		}
        
        // traverse the relationships and find the CmSweepPolicy subscribing objects
        CmSweepRelationshipSet subscribers = pcs.get_SweepSubscribers();
        // With no subscribers, or no enabled in-range CmSweepPolicy among them, null is returned
        // and the sweep is treated as inactive.
        if (!subscribers.isEmpty()) {
            // collect the policies first, the array is only built when
            // there is at least one

            LinkedList lPolicies = new LinkedList();
            // iterate over all the relationship objects that subscribe to this collector/sweep object
            for (Iterator it = subscribers.iterator(); it.hasNext(); ) {
                CmSweepRelationship r = (CmSweepRelationship)it.next();
                IndependentObject io = r.get_SweepSubscriber();
                
                // CmSweepPolicy subscribers are processed, StoragePolicy subscribers
                // are logged and ignored, any other subscribers are skipped
                if (io instanceof CmSweepPolicy) {
                    CmSweepPolicy pol = (CmSweepPolicy)io;
                    if (detailTrace)
                    	logger.traceDetail("CmSweepPolicy, Id=" + pol.get_Id() + ", IsEnabled=" + pol.get_IsEnabled() + ", " +
                    		"EffectiveStartDate=" + pol.get_EffectiveStartDate() + ", EffectiveEndDate=" + pol.get_EffectiveEndDate() +
                    		", SweepTarget=" + pol.get_SweepTarget().get_SymbolicName());
                    if (pol.get_IsEnabled()) {
                        // CmSweepPolicy objects have Effective Dates also
                        if (((pol.get_EffectiveStartDate() == null) ||
                             (pol.get_EffectiveStartDate().before(currentTime))) &&
                            ((pol.get_EffectiveEndDate() == null) ||
                             (pol.get_EffectiveEndDate().after(currentTime)))) {
                            // all criteria met, add to the list
                            lPolicies.add(pol);
                            if (detailTrace)
                                logger.traceDetail("CmSweepPolicy is active");
                        }
                        else if (detailTrace)	
                            logger.traceDetail("CmSweepPolicy effective dates out of range");
                    }
                    else if (detailTrace)	
                        logger.traceDetail("CmSweepPolicy is not enabled");
                }
                else if (io instanceof StoragePolicy) {
                    // StoragePolicy subscribers never contribute to the result; they are only
                    // reported as errors. Other subscriber types are skipped silently.
                    StoragePolicy pol = (StoragePolicy)io;
                    if (detailTrace)
                        logger.traceDetail("StoragePolicy: " + pol);
                    
					logger.error("SweepDispatcher does not support StoragePolicy based sweeps, ignored: " + pol.toString());
                }
            }
            if (lPolicies.size() > 0) {
                // return the policies to the caller
                policies = new Object[lPolicies.size()];
                for (int i = 0; i < lPolicies.size(); i++)
                    policies[i] = lPolicies.get(i);
            }
        }
        return policies;
    }
    
    /**
     * Returns the policy id list.
     * @param pcs - the Policy Controlled Sweep object
     * @return the list of policy ids, may be empty
     */
    protected static LinkedList getPolicyIds(CmPolicyControlledSweep pcs) { // OK to be static
        boolean detailTrace = logger.isDetailTraceEnabled();
        if (detailTrace)
        	logger.traceDetail("getPolicyIds: " + pcs.toString());
        LinkedList policyIds = new LinkedList();
        
        // traverse the relationships and find the CmSweepPolicy subscribing objects
        CmSweepRelationshipSet subscribers = pcs.get_SweepSubscribers();
        if (!subscribers.isEmpty()) {
            // iterate over all the relationship objects that subscribe to this collector/sweep object
            for (Iterator it = subscribers.iterator(); it.hasNext(); ) {
                CmSweepRelationship r = (CmSweepRelationship)it.next();
                IndependentObject io = r.get_SweepSubscriber();
                
                // only CmSweepPolicy subscribers are collected
                if (io instanceof CmSweepPolicy) {
                    CmSweepPolicy pol = (CmSweepPolicy)io;
                    
                    policyIds.add(pol.get_Id());
                    if (detailTrace)
                        logger.traceDetail("added policy to counter reset list: " + pol.get_Id());
                }
            }
        }
        return policyIds;
    }
	
	/**
	 * Returns an object store reference with minimal properties.
	 * @param objectStoreId - the id of the object store to access 
	 * @return the ObjectStore
	 */
	protected static ObjectStore getObjectStore(Id objectStoreId) { // OK to be static
	    if (logger.isDetailTraceEnabled())
	            logger.traceDetail("getObjectStore, objectStoreId=" + objectStoreId);

		// use the domain id when a domain exists, the zero id otherwise
		Id domainId = Id.ZERO_ID;
		if (GCD.domainExists()) {
			domainId = GCDHelper.getDomain().getId();
		}

		// fetch an instance of the object store referenced by id
		DomainImpl dom = (DomainImpl)ObjectFactory.getInstance(
			CallState.getCallContext().getConnection(), "Domain", null, domainId, null);
		ObjectStore os = Factory.ObjectStore.fetchInstance(dom, objectStoreId, null);
		return os;
	} 

	/**
	 * This method is provided as a public method from the Sweep framework
     * so it can be called directly from the EngineObject APIs.  It 
     * notifies an available SweepDispatcher that some Sweep object
     * has changed (enabled/disabled, created, deleted, etc).  The
     * system will discover the new Sweep queries soon after this
     * call.
	 * @param objectStoreId - the object store id
	 */
	public static void notifySweepChange(Id objectStoreId) {
	    if (logger.isDetailTraceEnabled())
	        logger.traceDetail("notifySweepChange, objectStoreId=" + objectStoreId);
        SweepDispatcher dispatcher = (SweepDispatcher)TaskManager.getObjectStoreTask(objectStoreId, SweepDispatcher.class);
        if (dispatcher != null) {
            long delay = ConfigValueLookup.getValueAsLong(
                "SweepFramework.DispatcherNotifyDelayMilliseconds", 1750L);
            // The next table check is set to the same delay as the scheduled run, so that run
            // finds the check due. With the default of 1750 ms, both the check time and the run
            // fall 1750 ms from now. This overwrites any later pending check time as well as any
            // earlier one.
            dispatcher.resetTimeToCheckSweepTable(delay);
            TaskManager.runTaskWithDelay(dispatcher, delay);
        }
        else
            logger.warn("No SweepDispatcher for object store " + objectStoreId);
	}

	/**
     * Notifies the SweepDispatcher of the object store that rows were added
     * to a queue table.
     * @param objectStoreId - the object store id
     * @param unqualifiedTableName - the name of the table
	 */
	public static void notifyQueueRequestAdd(Id objectStoreId, String unqualifiedTableName) {
	    if (logger.isDetailTraceEnabled())
	        logger.traceDetail("notifyQueueRequestAdd, objectStoreId=" + objectStoreId + 
	            ", unqualifiedTableName=" + unqualifiedTableName);
        SweepDispatcher dispatcher = (SweepDispatcher)TaskManager.getObjectStoreTask(objectStoreId, SweepDispatcher.class);
        // When there is no dispatcher for the object store, the table name is not recorded and
        // only a warning is logged.
        if (dispatcher != null)
            dispatcher.trackQueueExecutorsRowsAdded(unqualifiedTableName);
        else
            logger.warn("No SweepDispatcher for object store " + objectStoreId);
	}

	/**
	 * Called from the GCDListener to tell the executors that the
	 * GCD parameters have been updated.
	 */
	public void notifyGCDUpdated() {
		logger.traceDetail("SweepDispatcher.notifyGCDUpdated");

		if (logger.isDetailTraceEnabled())
	        logger.traceDetail("notifyGCDUpdated, process object store=" + objectStoreId);

		tellExecutorsGCDUpdated();
	}
	
    /**
     * Called by the base GCDListener class to notify us of a GCD container change.
     * This can come at any time from one of the internal engine threads.
     */
    public void gcdUpdated() {
		// disable security checking for this thread while the update is handled
        boolean securityEnabled = false;
		try {
            // See SweepDispatcher.unitOfWork for more info on this
            securityEnabled = CallState.getCallContext().setSecurityCheckingDisabled(true);
			// Executors are notified first, and then the thumbnail handler.
			notifyGCDUpdated();
            
            // there is no ObjectStoreTask static method dispatch, so forward from here
            ThumbnailGenerationHandler.notifyGCDUpdated();
		}
		finally {
            CallState.getCallContext().setSecurityCheckingDisabled(securityEnabled);
		}
	}
}
