/*
 * Persists audit disposition policy objects and adds a check before each change. On create or
 * update, a non-blank DispositionRule is trimmed and verified as a filter against the Event class
 * metadata of the object's store. The store cache is chosen from the object's reference. A
 * verification failure is rethrown under a disposition-rule error code that carries the rule text.
 */
package com.fentanix.engine.persist;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.constants.Constants;
import com.fentanix.apiimpl.core.GlobalIdentity;
import com.fentanix.apiimpl.core.ObjectReferenceBase;
import com.fentanix.engine.metadatacache.ClassInfo;
import com.fentanix.engine.metadatacache.ObjectStoreCache;
import com.fentanix.engine.queueitem.FilterProcessor;
import com.fentanix.engine.util.EngineObjectFactory;

public class CmAuditDispositionPolicyPersister extends ReplicablePersister {
   
    protected void preExecuteChange() {
    	// Base pre-change work runs before the rule check.
    	super.preExecuteChange();
    	validateDispositionRule();
    }
    
    /**
     * Verify DispositionRule is a valid filter against the Event class.
     */
    private void validateDispositionRule() 
    {
    	if(executeChangeOp == ExecuteChangeOperation.DELETE)
		{
			// Ignore Delete operations.
			return;
		}
		if(!obj.getProperties().isPropertyPresent("DispositionRule"))
		{
			// Property is not present, nothing to validate.
			return;
		}

    	String dispRule = obj.getProperties().getStringValue("DispositionRule");
    	if(dispRule == null || dispRule.trim().length() <= 0)
    	{
    		// No rule given, nothing to validate.
    		return;
    	}
    	
    	// Trim the filter before validation.
   		dispRule = dispRule.trim();
    
        ObjectReferenceBase objRef = obj.getObjectReference();
        // A GlobalIdentity reference passes a null store id to the cache lookup, while any other
        // reference supplies its own object store id.
        Id objectStoreId = (objRef instanceof GlobalIdentity) ? null : EngineObjectFactory.getObjectStoreId(objRef);
        ObjectStoreCache osc = ObjectStoreCache.getObjectStoreCache(objectStoreId);

    	ClassInfo eventCI = osc.getClassInfo(Constants.Class_Event);
		try {
			FilterProcessor.verifyFilter(osc, eventCI, dispRule, true);
		} catch (EngineRuntimeException ere) {
			// The original failure stays as the cause, and the trimmed rule is the message
			// argument.
			throw new EngineRuntimeException(ere, ExceptionCode.PERSIST_BAD_AUDIT_DISPOSITION_RULE, new Object[]{dispRule});
		}
    }
}
