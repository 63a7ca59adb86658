/*
 * Carries the state of one text-search run done for the calling user. The constructor copies the
 * security context from the constructing thread's call state and marks the task as not started on
 * behalf of the server. Getters expose the index data, indexation id, thread, result-set state and
 * any recorded exception to the code that waits on the worker.
 */
package com.fentanix.engine.cbr;

import com.fentanix.api.util.Id;
import com.fentanix.engine.cbr.spi.ResultSetState;
import com.fentanix.engine.cbr.spi.TextSearchIndexData;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.metadatacache.ObjectStoreCache;
import com.fentanix.engine.tasks.WorkerBackgroundTask;
import com.fentanix.engine.util.Logger;

/**
 * Worker task for search execution on behalf of the calling user.
 *
 */

public class CBRSearchWorker extends WorkerBackgroundTask {

	
	protected ObjectStoreCache osc;
	
	protected TextSearchIndexData tsIndex;
	
	protected Throwable exception = null;
	
	protected Id indexationId;
	
	protected Object lock;
	   
	protected long timeRemaining;
	protected Thread me = null;
	
	protected ResultSetState rsState = null;
	
	
	public CBRSearchWorker(ObjectStoreCache osCache, long timeRemaining, TextSearchIndexData tsIndexData, Object lock) {

		
		osc = osCache;
		this.timeRemaining = timeRemaining;
	    tsIndex = tsIndexData;
		this.lock = lock;
		// Reads CallState on the constructing thread, so the worker must be built on the caller's
		// thread while a call context is active.
		setSecurityContext(CallState.getCallContext().getSecurityContext());
		setBackgroundTaskStartedOnBehalfOfServer(false);
	}

	/**
	 * @see com.fentanix.engine.tasks.WorkerBackgroundTask#execute(Id, String)
	 */
	protected void execute(Id id, String name) {
	}

	protected String getName(Id id, String name) {
	    return name;
	}

	protected Logger getLogger() {
	    return null;
	}

	public Throwable getException() 
	{
		return exception;
	}
	
	public Id getIndexationId() 
	{
		return indexationId;
	}
	
	/**
	 * Lets a failure from the search be recorded for the caller to read back through getException;
	 * null means none was recorded.
	 */
	public void setException(Throwable exception) 
	{
		this.exception = exception;
	}

	public Thread getThreadInstance() {
		return me;
	}
	
	public ResultSetState getResultSetState() {
		return rsState;
	}
	
	public TextSearchIndexData getTextSearchIndexData(){
		return tsIndex;
	}
}
