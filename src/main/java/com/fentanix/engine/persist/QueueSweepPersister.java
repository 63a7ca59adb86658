package com.fentanix.engine.persist;

import com.fentanix.api.constants.GuidConstants;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.apiimpl.core.CmContentBackoutQueueSweepImpl;
import com.fentanix.apiimpl.core.CmContentDeletionQueueSweepImpl;
import com.fentanix.apiimpl.core.CmContentReplicationQueueSweepImpl;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.dbpersist.DBInBindingList;
import com.fentanix.engine.metadatacache.ClassInfo;

/**
 * Persister for instances of the CmAbstractQueueSweep class.
 */
public class QueueSweepPersister extends SweepPersister
{
    /**
     * Called just before creating, updating or deleting an object.
     * <br><br>
     * For content backout, content deletion and content replication queue sweeps,
     * deleting is prevented, and creating is prevented unless the allow instances
     * check is bypassed.
     */
    protected void preExecuteChange()
    {
    	// The restriction covers only these three sweep classes. Other queue sweeps get normal
    	// processing.
    	if(obj instanceof CmContentBackoutQueueSweepImpl
    			|| obj instanceof CmContentDeletionQueueSweepImpl
    			|| obj instanceof CmContentReplicationQueueSweepImpl)
    	{
    		// Deletion of these sweeps is always refused; the bypass flag does not apply to it.
    		if(ExecuteChangeOperation.DELETE == executeChangeOp)
    		{
    			// Check if deleting is prevented - we throw E_CONSTRAINT_VIOLATED
    			throw new EngineRuntimeException(ExceptionCode.E_CONSTRAINT_VIOLATED, null,
    					ExceptionContext.PERSIST_ADVANCED_QUEUESWEEP_DELETE_PREVENTED,
    					new Object[] { obj.getClassName() });        		
    		}
    		else if(ExecuteChangeOperation.CREATE == executeChangeOp)
    		{
    			// Creation of these sweeps goes through only when the call's execution values set
    			// the bypass allow instances check.
    			boolean bypassAllowInstancesCheck = CallState.getCallContext().getExecutionValues().getBypassAllowInstancesCheck();
    			
    			if(!bypassAllowInstancesCheck)
    			{
    				// Check if creating is prevented - we throw E_CONSTRAINT_VIOLATED
    				throw new EngineRuntimeException(ExceptionCode.E_CONSTRAINT_VIOLATED, null,
    						ExceptionContext.PERSIST_ADVANCED_QUEUESWEEP_CREATE_PREVENTED,
    						new Object[] { obj.getClassName() });        		    					
    			}
    		}
    	}
        // Call our superclass so normal pre-execute processing is done ...
        super.preExecuteChange();
    }

    /**
     * This method gets called before creating a sweep object.
     * <br><br>
     * If the sweep target is not a queue entry we throw an exception, as the class must derive from CmAbstractQueueEntry.
     * <br><br>
     * Additionally if there is already a sweep configured for the given queue class and sweep target, we throw a
     * E_NOT_UNIQUE exception for property SweepTarget.
     * @param sweepTargetClassInfo retrieved via the sweep's target property.
     */
    @Override
    protected void validateSweepTarget(ClassInfo sweepTargetClassInfo)
    {
    	// Only the direct superclass is compared, so a class deriving from CmAbstractQueueEntry
    	// through an intermediate class is rejected.
    	if(false == sweepTargetClassInfo.getSuperClassId().equals(GuidConstants.Class_CmAbstractQueueEntry))
    	{
            // We must throw E_CONSTRAINT_VIOLATED
            throw new EngineRuntimeException(ExceptionCode.E_CONSTRAINT_VIOLATED, null, 
            		ExceptionContext.PERSIST_INVALID_QUEUESWEEP_SWEEP_TARGET, 
            		new Object[] { sweepTargetClassInfo.getEffectiveDisplayName().text, obj.getClassName(), "CmAbstractQueueEntry" });    		
    	}

    	// Uniqueness is per pair of target class and sweep class. Binding order must match the
    	// placeholders in whereClause.
    	DBInBindingList values = new DBInBindingList();
        values.add( sweepTargetClassInfo.getClassId() );
        values.add( classInfo.getClassId() );
        String whereClause = "sweep_target_id = ? AND object_class_id = ?";
        
        if( checkExists( "Sweep", whereClause, values ))
        {
            throw new EngineRuntimeException( ExceptionCode.E_NOT_UNIQUE, null, ExceptionContext.PERSIST_PROPERTY_NOT_UNIQUE,  new Object[] { "SweepTarget", classInfo.getSymbolicClassName() });
        }
    }
}
