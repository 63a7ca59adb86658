/*
 * Base persister for sweep objects. On create it resolves the SweepTarget class and requires it to
 * be searchable. For sweep jobs with a non-empty filter, it also verifies the filter against that
 * class, honouring IncludeSubclassesRequested. It then runs the inherited pre-change steps,
 * registers a commit action per object store, and queues statements for the dependent timeslots.
 * The number of timeslot statements is recorded so postExecuteChange can step past their results.
 * reset restores the per-save counters between uses.
 */
package com.fentanix.engine.persist;

import com.fentanix.api.constants.PropertyState;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.property.Property;
import com.fentanix.api.sweep.CmSweepJob;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.constants.Constants;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.engine.context.TransactionListener;
import com.fentanix.engine.metadatacache.ClassInfo;
import com.fentanix.engine.queueitem.FilterProcessor;
import com.fentanix.engine.sweep.SweepDispatcher;

import java.security.PrivilegedExceptionAction;

/**
 * Persister for sweep objects; validates the sweep target and filter and
 * persists the dependent timeslots.
 *
 */
public class SweepPersister extends SubscribablePersister
{
	/**
	 * Count of timeslot statements queued in the latest preExecuteChange; postExecuteChange reads
	 * exactly this many results.
	 */
	private int dependentStmts = 0;
	protected ClassInfo sweepTargetClassInfo = null;
	/**
	 * Defaults to true; reset restores it because an earlier save may have set it to false.
	 */
	protected Boolean includeSubClasses = true;

	@Override
	public void reset(){
		dependentStmts = 0;
		includeSubClasses = true;
		super.reset();
	}
	
	@Override
	protected void preExecuteChange()
	{
		if (ExecuteChangeOperation.CREATE == executeChangeOp)
		{
			Property sweepTargetProp = obj.getDirtyPropertyWithValueSet("SweepTarget");
			
			Id sweepTargetId = null;
			// If SweepTarget was not set in this save, no target or filter validation happens.
			if (sweepTargetProp != null)
			{
				sweepTargetId = sweepTargetProp.getIdValue();
				sweepTargetClassInfo = getOSCache().getClassInfo(sweepTargetId);
				
				// Validate the sweep target: must be searchable class
				validateSweepTarget(sweepTargetClassInfo);
				
				//Validate the filter expression
				if(obj instanceof CmSweepJob)
				{
					Property filterProp = obj.getDirtyPropertyWithValueSet("FilterExpression");
					 if (null != filterProp)
					 {
					    String filter = filterProp.getStringValue();
					    if (null != filter && filter.length() > 0 )
					    {
							Property includeSubClassesProp = obj.getDirtyPropertyWithValueSet("IncludeSubclassesRequested");
	    					// Only an explicit VALUE state overrides the default, so an unset flag
	    					// verifies the filter including subclasses.
	    					if(null != includeSubClassesProp && includeSubClassesProp.getState() == PropertyState.VALUE){
    							includeSubClasses = includeSubClassesProp.getBooleanValue();
    	    				}
					    	FilterProcessor.verifyFilter(getOSCache(), sweepTargetClassInfo, filter, includeSubClasses);
					    }
					 }
				}
					
			}
        }
        super.preExecuteChange();
        
        
        registerListener(getObjectStoreId());
        
        // The difference isolates the statements queued for timeslots: for example, 5 statements
        // before and 8 after gives dependentStmts 3.
        int currentStmts = stmtList.size();
        DependentPersister timeslotPersister = new DependentPersister(Constants.Class_CmTimeslot, this);
        timeslotPersister.preChangeDependentList(Constants.Prop_SweepTimeslots);
        dependentStmts = stmtList.size() - currentStmts;
        
        
    }
    
    @Override
    protected void postExecuteChange() 
    {
        super.postExecuteChange();
        
        // Base statements were queued before the timeslot ones, so their results are handled by
        // the super call first.
        for (int i=0; i<dependentStmts; i++) 
        {
                stmtList.getNextResult();
        }
    }
    
    protected void validateSweepTarget(ClassInfo ci)
    {
    	// Searchable classes pass; others fail with the target's display name and this object's
    	// class name.
    	if(ci.isSearchable()) return;
    	throw new EngineRuntimeException(ExceptionCode.E_CONSTRAINT_VIOLATED, 
				null, ExceptionContext.PERSIST_INVALID_SWEEP_TARGET, new Object[] {ci.getEffectiveDisplayName().text, obj.getClassName()} );
    }
    
    protected static void registerListener(Id objectStoreId) 
    {
    	
    	// Including the store id gives one listener name per object store, so repeated saves to
    	// the same store register only once.
    	String listenerName = SweepPersister.class.getName() + objectStoreId;
    	if (TransactionListener.isRegistered(listenerName)) 
            return;
    	   	
        SweepCommitAction commitAction = new SweepCommitAction(objectStoreId);
        TransactionListener.register(listenerName, commitAction, null);
    }

    /**
     * When run, tells the sweep dispatcher that sweeps changed in the object store captured at
     * construction.
     */
    private static class SweepCommitAction implements PrivilegedExceptionAction 
    {
        private Id objectStoreId = null;
       
        public SweepCommitAction(Id objectStoreId)
        {
            this.objectStoreId = objectStoreId;
        }
        
        @Override
        public Object run() 
        {
        	SweepDispatcher.notifySweepChange(objectStoreId);
            return null;
        }
    }
}
