package com.fentanix.engine.sweep;

import com.fentanix.api.core.EngineObject;
import com.fentanix.api.core.IndependentlyPersistableObject;
import com.fentanix.api.engine.HandlerCallContext;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.smm.PCH;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.context.HandlerCallContextImpl;
import com.fentanix.engine.sweep.handler.SweepHandler;
import com.fentanix.engine.sweep.handler.SweepHandlerResult;
import com.fentanix.engine.tasks.BackgroundTask;
import com.fentanix.engine.tasks.WorkerBackgroundTask;
import com.fentanix.engine.util.Logger;
import com.fentanix.pch.Container;
import com.fentanix.pch.Duration;
import com.fentanix.pch.Event;
import com.fentanix.pch.Meter;

import java.util.LinkedList;

/** 
 * SweepWorker objects are created by the executor to process a batch of actual objects using
 * the same sweep handler instance.
 */
public class SweepWorker extends WorkerBackgroundTask
{
	// class attributes
	private static Logger logger = Logger.getLogger(SweepWorker.class, SubSystem.SweepFramework);
	
	// caller provided attributes - these are constant
	private Object[] policies = null;							// the policy instances
	/**
	 * handlers[i] serves policies[i], so handlers must be at least as long as policies.
	 */
	private SweepHandler[] handlers = null;						// sweep handlers that will process these objects
	private IndependentlyPersistableObject[] engineObjects = null;	// the actual objects to process
	private SweepExecutor executor = null;						// the executor that started me
	private String pchSweepName = null;							// name of the pch container
	private String objectStoreName = null;						// name of the object store we are working against
	private Id batchId = null;									// the batch id

	// attributes that will change while we are running this handler
	private long lastLeaseUpdateTime = 0;						// last time the lease was updated
	private long minimumWorkerExecutionMs = 0;					// keep workers running for at least this long
	private LinkedList completionStatus = new LinkedList();		// per policy: 0 on success, otherwise the exception thrown by the handler
	/**
	 * One entry per policy: the results array, or null when the handler returned null or threw,
	 * so index i lines up with policies[i].
	 */
	private LinkedList handlerResults = new LinkedList();		// results object, indicates reasonCode and defer time for this object
	/**
	 * isEnding is read and written only under classLock.
	 */
	private boolean isEnding = false;
	private String classLock = "$SweepWorkerLock";
	
	// pch objects
	private Duration pchProcessObjects = null;
	private Event pchProcessObjectsCount = null;
	protected Meter pchActiveWorkers = null;
	
	/** 
	 * Constructor initializes a sweep worker. The policies array is usually
	 * one element long because most sweeps only use a single policy at 
	 * a time. 
	 * 
	 * @param batchId (readOnly) 
	 * */
	public SweepWorker(Object[] policies, 
		   SweepHandler[] handlers, 
		   IndependentlyPersistableObject[] engineObjects, 
		   SweepExecutor executor,
		   String pchSweepName,
		   Id batchId,
		   long minimumWorkerExecutionMs)
	
	{
		this.policies = policies;
		this.engineObjects = engineObjects;
		this.handlers = handlers;
		this.executor = executor;
		this.pchSweepName = pchSweepName;
		// executor is dereferenced here, so it must not be null.
		this.objectStoreName = executor.getObjectStoreName();
		this.batchId = batchId;
		// The lease clock starts at construction, not when execute begins.
		lastLeaseUpdateTime = System.currentTimeMillis();
		this.minimumWorkerExecutionMs = minimumWorkerExecutionMs;
	}
	
	///////////////////////////////////////////////////////////////
	// implemented method of WorkerBackgroundTask class
	protected String getName(Id id, String name)
	{
		return "SweepWorker: " + name + " - " + id;
	}
	
	///////////////////////////////////////////////////////////////
	// implemented method of WorkerBackgroundTask class
	protected Logger getLogger()
	{
		return SweepWorker.logger;
	}
	
	///////////////////////////////////////////////////////////////
	// implemented method of WorkerBackgroundTask class
	protected void execute(Id id, String name)
	{
		boolean lg = logger.isDetailTraceEnabled();
		if (lg)
			logger.traceDetail("execute called, id=" + id + ", name=" + name);
		
		// initialize the performance counters
		pchSetup();
		
		// set the minimum end time
		long minimumEndTime = System.currentTimeMillis() + minimumWorkerExecutionMs;
		
		// track the number of workers
		if (pchActiveWorkers!=null)
			pchActiveWorkers.incrementValue(1);

		// loop, execute each policy
		for (int i=0; i < policies.length; i++)
		{
			// This holds the setting returned by setSecurityCheckingDisabled so that finally can
			// put it back. If that call throws, finally passes false.
			boolean securityEnabled = false;
			try
			{
				if (lg)
					logger.traceDetail("SweepWorker _execute policy[" + i + "]");
				
				// disable security checking 
				securityEnabled = CallState.getCallContext().setSecurityCheckingDisabled(true);
				
				// execute the handler on this policy
				_execute(i);
				// The boxed Integer 0 marks success. Each loop pass adds exactly one entry, either
				// 0 or the Throwable, so completionStatus index i matches policy i.
				completionStatus.addLast(0);
			}
			catch(EngineRuntimeException e)
			{
				logger.error("SweepWorker _execute threw an exception",e);
				completionStatus.addLast(e);
			}
			catch(Throwable t)
			{
				logger.error("SweepWorker _execute threw a non-Engine exception",t);
				completionStatus.addLast(t);
			}
			finally
			{
				// keep handlerResults aligned with policies
				if (handlerResults.size() <= i)
					handlerResults.addLast(null);
				// restore the previous security checking setting
				CallState.getCallContext().setSecurityCheckingDisabled(securityEnabled);
				// The call context is closed after every policy, on success or failure.
				CallState.getCallContext().close();
			}
		}
		
		// track worker count
		if (pchActiveWorkers!=null)
			pchActiveWorkers.incrementValue(-1);

		// set the end flag
		synchronized(classLock)
		{
			// The flag is set under classLock before the padding sleep, so isEnding reports true
			// while the worker waits.
			isEnding = true;
		}
		
		// verify that enough time has passed, if not, sleep to the minimum end time
		long sleepTime = minimumEndTime - System.currentTimeMillis();
		// This pads the run to minimumWorkerExecutionMs, measured from the start of execute. For
		// example, with a 5000 ms minimum and 1200 ms of work, the worker sleeps 3800 ms.
		if (sleepTime > 0)
		{
			if (lg)
				logger.traceDetail("worker waiting " + sleepTime + " ms before notifying executor");
			try
			{
				// An interrupt only ends the sleep early. The executor is still notified below.
				Thread.sleep(sleepTime);
			} catch (InterruptedException e)
			{
				// eat interrupted excpetions
			}
		}
		
		// notify the executor that this worker is ending
		executor.notifyWorkerEnding(getTaskName());
	}

	/**
	 * do the actual execution of a particular policy
	 */
	private void _execute(int policyIndex)
	{
		boolean lg = logger.isDetailTraceEnabled();
		if (lg)
			logger.traceDetail("_execute, policyIndex=" + policyIndex);
		
		// Pull out the policy
		Object policy = policies[policyIndex];

		// Pull out the handler for the current policy
		SweepHandler h = handlers[policyIndex];
		
		// Call the sweep handler
		long startTm = System.currentTimeMillis();
		if (lg)
			logger.traceDetail("calling SweepHandler.processObjects");
		
		if (pchProcessObjects!=null)
			pchProcessObjects.start();

		BackgroundTask prevBT = null;
		SweepHandlerResult[] results = null;
		boolean completed = false;
		try
		{
			HandlerCallContextImpl.enter(); 
			HandlerCallContextImpl hcci = (HandlerCallContextImpl)HandlerCallContext.getInstance();
			// The previous background task is saved so it can be restored after leave, in case
			// this call was re-entered.
			prevBT = hcci.setBackgroundTask(this);
			results = h.processObjects((EngineObject)policy, engineObjects);
			completed = true;
		}
		finally
		{
			// stop the duration timer when processObjects threw
			if (!completed && pchProcessObjects!=null)
				pchProcessObjects.stop(false);
			// leave is in finally so every enter is matched, even when processObjects throws.
			HandlerCallContextImpl.leave();  
			// restore the background task in case we were re-entered from the call above
			HandlerCallContextImpl hcci = (HandlerCallContextImpl)HandlerCallContext.getInstance();
			if (null != hcci && null != prevBT) 
			{
				hcci.setBackgroundTask(prevBT);
			}
		}

		// These counters are reached only when processObjects returned normally. An exception
		// skips the count; the timer is stopped in finally.
		if (pchProcessObjects!=null)
			pchProcessObjects.stop(true);
		if (pchProcessObjectsCount!=null)
			pchProcessObjectsCount.recordEvent(engineObjects.length);

		if (lg)
			logger.traceDetail("sweep handler returned after " + (System.currentTimeMillis() - startTm) + " milliseconds");

		// assign values to attributes that are returned to the caller
		if (null != results)
			handlerResults.add(results);
	}

	/** Batch id (readonly) */
	public Id getBatchId() {
		return batchId;
	}	
	
	/** Get the array of IndependentlyPersistableObject objects. The length of this array represents
	 * the number of objects being processed by this worker. */
	public IndependentlyPersistableObject[] getEngineObjects() {
		return engineObjects;
	}	
	
	/** Get the IndependentlyPersistableObject object. The length of the engineObjects array
	 * represents the number of objects being processed by this worker. The index value is only
	 * useful if <i>handlers.length</i> is non zero. If <i>handlers.length</i> is 1, then 
	 * <i>index</i> is zero. */
	public IndependentlyPersistableObject getEngineObject(int index) {
		return engineObjects[index];
	}	

	/** Get the policy object associated with this handler instance. This policy object
	 * is initialized on the getHandler call on the handler cache. */
	public Object getPolicy(int index) {
		return policies[index];
	}	
	
	/** Get all the policies. */
	public Object[] getPolicies() {
		return policies;
	}

	/** Return how many policies were specified in the policies array given
	 * to the constructor. */
	public int getPolicyCount()
	{
		return policies.length;
	}
	
	/** Get the handler instances that actually sweeped these objects. */
	public SweepHandler[] getHandlers() {
		return handlers;
	}
	
	/** Results contain information like defer timestamp and reasonCode,
	 * this data is used to update the sweep queue. */
	public SweepHandlerResult[] getResults() {
		// With no results this returns null. With more than one it throws E_UNEXPECTED, and
		// callers must use getResults(int).
		if (handlerResults.size() > 1) {
			logger.error("SweepWorker.getResults should not be called if more than 1 result");
			throw new EngineRuntimeException(ExceptionCode.E_UNEXPECTED);
		}
		return getResults(0);		
	}
	
	/** Results contain information like defer timestamp and reasonCode,
	 * this data is used to update the sweep queue. */
	public SweepHandlerResult[] getResults(int index) {
		if (handlerResults.size() > index) {
			return (SweepHandlerResult[]) handlerResults.get(index);
		}
		return null;
	}
	
	/** Integer 0 on success, otherwise the exception thrown by the handler */
	public Object getCompletionStatus() {
		// With no entries this returns null. Per-policy status must be read with
		// getCompletionStatus(int).
		if (completionStatus.size() > 1) {
			logger.error("SweepWorker.getCompletionStatus should not be called if more than 1 result");
			throw new EngineRuntimeException(ExceptionCode.E_UNEXPECTED);
		}
		return getCompletionStatus(0);
	}

	/** Integer 0 on success, otherwise the exception thrown by the handler */
	public Object getCompletionStatus(int index)
	{
		if (completionStatus.size() > index) {
			return completionStatus.get(index);
		}
		return null;
	}
	
	// get the last lease update time
	public long getLastLeaseUpdateTime()
	{
		return lastLeaseUpdateTime;
	}

	// reset the last lease update time
	public void resetLastLeaseUpdateTime()
	{
		lastLeaseUpdateTime = System.currentTimeMillis();
	}
	
	/** True if in the last phases of ending, this can't be trusted if it is ending, 
	 * need to ignore if ending 
	 */
	public boolean isEnding()
	{
		boolean status = false;
		synchronized(classLock)
		{
			status = isEnding;
		}
		return status;
	}
	
	/**
	 * Initializes the performance counters that are not yet set up, or clears
	 * them when PCH is not running.
	 */
	private void pchSetup()
	{
		// PCH.isRunning is checked on every execute. When it is off, all counters are cleared, so
		// the null checks skip recording.
		if (PCH.isRunning)
		{
			Container c = PCH.lookupChildContainerByObjectStore(objectStoreName, "Sweep Framework", pchSweepName);
			// Counters are looked up once per worker and reused on later execute calls.
			if (pchProcessObjects==null) {
				Event e = PCH.lookupUserEventByContainer(c, "Handler.processObjects calls");
				this.pchProcessObjects = PCH.lookupDurationByEvent(e, "Duration");
			}
			if (pchProcessObjectsCount==null)
				this.pchProcessObjectsCount = PCH.lookupUserEventByContainer(c, "Handler.processObjects object count");
			// The meter is raised before the policy loop and lowered after it. Because the loop
			// catches every Throwable, the decrement is always reached once the increment has run.
			if (pchActiveWorkers==null)
				this.pchActiveWorkers = c.lookupMeter("Sweep Active Workers");
		}
		else {
			this.pchProcessObjects = null;
			this.pchProcessObjectsCount = null;
			this.pchActiveWorkers = null;
		}
	}
}
