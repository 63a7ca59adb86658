package com.fentanix.engine.retrieve;

import com.fentanix.api.property.PropertyFilter;
import com.fentanix.apiimpl.constants.Constants;
import com.fentanix.apiimpl.core.EngineObjectImpl;
import com.fentanix.apiimpl.core.IndependentlyPersistableObjectImpl;
import com.fentanix.engine.dbpersist.DBResult;
import com.fentanix.engine.metadatacache.ClassInfo;

import java.util.HashMap;

public class ContainableClassRetriever extends ReplicableRetriever {
	
	/**
	 * -1 means lock_sid is not in the select list, and loading then leaves the lock SID unset.
	 */
	private int colLockSid = -1;

	/**
	 * Add Containable-specific columns to a SELECT statement
	 * 
	 * @param selectStmt
	 * @param ci
	 * @param tableNum
	 * @param includeSubclasses
	 * @param nameToPropIndexMap
	 * @param filter
	 */
	protected void augmentScalarProperties(SelectStatementEx selectStmt, ClassInfo ci, int tableNum, boolean includeSubclasses, HashMap nameToPropIndexMap, PropertyFilter filter)
	{
	    // lock_sid is selected only when internal values are requested and the class is not a kind
	    // of Annotation.
	    if (getInternalValues && !getObjStoreCache().isKindOf(ci, Constants.Class_Annotation))
    	    colLockSid = selectStmt.addToSelectList(tableNum, "lock_sid");
	    super.augmentScalarProperties(selectStmt, ci, tableNum, includeSubclasses, nameToPropIndexMap, filter);
	}

	/**
	 * Load a Containable object from a DBResult row
	 * 
	 * @param engObj
	 * @param filter
	 * @param result
	 */
	protected void loadObjectFromSelectionList(EngineObjectImpl engObj, PropertyFilter filter, DBResult result)
	{
		// The cast requires every object loaded with a lock_sid column to be an
		// IndependentlyPersistableObjectImpl.
		if (getInternalValues && colLockSid != -1)
            ((IndependentlyPersistableObjectImpl)engObj).setLockSid(result.getBytes(colLockSid));

        super.loadObjectFromSelectionList(engObj, filter, result);
	}

}
