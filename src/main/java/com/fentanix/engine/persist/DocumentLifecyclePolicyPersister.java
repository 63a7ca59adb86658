/*
 * Handles document lifecycle policies. After the base pre-change step, queues the statements for
 * the policy's dependent document states. On delete, it refuses when a property definition default
 * or a document version still refers to the policy. It remembers how many statements this step
 * added, so postExecuteChange can read exactly that many extra results from stmtList after the
 * superclass has read its own.
 */
package com.fentanix.engine.persist;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.apiimpl.constants.Constants;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.engine.dbpersist.DBInBindingList;

public class DocumentLifecyclePolicyPersister extends ReplicablePersister
{
	/**
	 * Growth of stmtList during the last preExecuteChange that ran its block; postExecuteChange
	 * uses it up, and reset sets it back to 0.
	 */
	private int elementStmtCount;

	public DocumentLifecyclePolicyPersister()
	{
		elementStmtCount = 0;
	}
	
	@Override
	public void reset()
	{
		elementStmtCount = 0;
		super.reset();
	}

	@Override
	protected void preExecuteChange() 
	{
		super.preExecuteChange();
		if (executeChangeOp != ExecuteChangeOperation.NOTHING)
		{
			// Add the statements for the dependent document states and count them
			int oldCount = stmtList.size();
			DocumentStatePersister dsPersister = new DocumentStatePersister(this);
			dsPersister.preChangeDependentList(Constants.Prop_DocumentStates);
			if (executeChangeOp == ExecuteChangeOperation.DELETE)
			{
    			boolean exists;
    			DBInBindingList whereVals = new DBInBindingList();
    			whereVals.add(obj.getObjectId());
				
				// Property definitions that use this policy as their default disallow delete
				exists = checkExists("PropertyDefinition", "default_object_id = ?", whereVals);
    			if (exists)
    			{
					throw new EngineRuntimeException(ExceptionCode.E_OBJECT_REFERENCED, null, ExceptionContext.PERSIST_LIFECYCLE_POLICY_IN_USE_BY_DOC_CLASSES, null);
    			}

				// Documents which are using this Policy should disallow delete
				exists = checkExists("DocVersion", "doc_lifecycle_policy = ?", whereVals);
    			if (exists)
    			{
					throw new EngineRuntimeException(ExceptionCode.E_OBJECT_REFERENCED, null, ExceptionContext.PERSIST_LIFECYCLE_POLICY_IN_USE_BY_DOCS, null);
    			}
			}
			elementStmtCount = stmtList.size() - oldCount;
		}
	}
	
	@Override
	protected void postExecuteChange() 
	{
		super.postExecuteChange();
		// Post-decrement runs the body exactly elementStmtCount times, for example 3 gives 3
		// checkNextResult calls, leaving the field at -1. A zero or negative count runs no
		// iterations.
		while ( elementStmtCount-- > 0 )
		{
			stmtList.checkNextResult();
		}
	}
}
