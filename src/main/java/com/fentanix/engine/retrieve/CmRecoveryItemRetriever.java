package com.fentanix.engine.retrieve;

import com.fentanix.api.property.FilterElement;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.constants.Constants;
import com.fentanix.apiimpl.core.EngineObjectImpl;
import com.fentanix.apiimpl.core.IndependentlyPersistableObjectImpl;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.dbpersist.DBResult;
import com.fentanix.engine.metadatacache.ClassInfo;
import com.fentanix.engine.recovery.MFDObjectReference;
import com.fentanix.engine.recovery.RecoverableDeleteContext;
import com.fentanix.engine.security.SDCacheEntry;
import com.fentanix.engine.security.SecurityDescriptor;
import com.fentanix.engine.security.SecurityServer;

import java.util.HashMap;
import java.util.List;

/**
 * This class supports loading properties for the
 * CmRecoveryItem class that participates in the multi-object retrieval
 * mechanism. This is an independent class.
 *
 */
public class CmRecoveryItemRetriever extends IndependentClassRetriever
{
	//The select list column that contains the deleted object blob.
    private int deletedObjectBlobIndex = -1;
    
    // The select list column index that contains the OriginalId value.
    private int originalObjectIndex = -1;    
    
    /**
     * Set only when the filter's include list names OriginalObject, matched ignoring case. It
     * stays set until reset.
     */
    private boolean loadOriginalObject = false;
    
    @Override
    protected void reset()
    {
        // Clears the per-load state before the superclass reset, so a reused retriever starts with
        // no blob column and no OriginalObject request.
        deletedObjectBlobIndex = -1;
        originalObjectIndex = -1;
        loadOriginalObject = false;
        super.reset();
    }

    @Override
    protected void augmentScalarProperties(SelectStatementEx selectStmt,
            ClassInfo ci, int tableNum, boolean includeSubclasses,
            HashMap nameToPropIndexMap, PropertyFilter filter)
    {
        //Note whether the "OriginalObject" property is requested by the filter.
        FilterElement[] eleArray = null;
        if(filter != null)
        {
        	eleArray = filter.getIncludeProperties();
        }
        if(eleArray != null)
        {
            for(int i=0; i<eleArray.length; i++)
            {
                String propName = eleArray[i].getValue();
                // Elements with a null value are skipped. The loop stops at the first match.
                if(propName != null && propName.equalsIgnoreCase("OriginalObject"))
                {
                	loadOriginalObject = true;
                	break;
                }
            }
        }
        // The caller's setting is captured before any change, so the finally block can put it back
        // instead of forcing it to false.
        boolean isForceLoadBefore = CallState.getCallContext().isForceLoadMarkForDeleted();
        if(loadOriginalObject)
        {
            CallState.getCallContext().setForceLoadMarkForDeleted(true);
        }
        //Internal values include the deleted object blob
        if(getInternalValues)
        {
        	// This column is selected only when internal values are requested. Otherwise the index
        	// stays -1.
        	deletedObjectBlobIndex = selectStmt.addToSelectList(tableNum, "deleted_object_blob");
        }
        //Force loading of objects marked for deletion while the properties are added
        //to the select list, then restore the previous setting.
        try
        {
            super.augmentScalarProperties(selectStmt, ci, tableNum, includeSubclasses,
                    nameToPropIndexMap, filter);
        }
        finally
        {
            // The setting is restored only when this method changed it. Otherwise the caller's
            // value was never touched.
            if(loadOriginalObject)
            {
                CallState.getCallContext().setForceLoadMarkForDeleted(isForceLoadBefore);
            }
        }
    }
 
    @Override
    protected void selectScalarProperty(SelectStatementEx selectStmt, SelectedProperty sp)
    {
        super.selectScalarProperty(selectStmt, sp);
        
        //The first time OriginalId is seen, record its column index and also select the
        //matching class column. For OriginalObject only the column index is recorded.
        
        if(sp.propertyInfo.getPrimaryId().equals(Constants.Prop_OriginalId) && originalObjectIndex == -1)
        {
            originalObjectIndex = sp.getColumnIndex();
            // The class column name is the OriginalId column name with "_class" appended. For
            // example, "original_id" gives "original_id_class".
            selectStmt.addToSelectList(sp.tableNum, sp.propertyInfo.getColumnName() + "_class");
        }
        else if(sp.propertyInfo.getPrimaryId().equals(Constants.Prop_OriginalObject))
        {
            originalObjectIndex = sp.getColumnIndex();
        }
    }

    //Override the behavior to load the property.
    @Override
    protected boolean loadScalarProperty(SelectedProperty sp, DBResult res,
            PropertyFilter filter)
    {
        //When InheritRecoveryBinPermissions is loaded, derive its value from whether the
        //security descriptor is protected from the recovery bin.
        if(sp.propertyInfo.getPrimaryId().equals(Constants.Prop_InheritRecoveryBinPermissions))
        {
            Id secId = res.getId(securityIdColumn);
            // With no security id or no descriptor, the derived value is not set and loading is
            // left entirely to the superclass.
            if(secId != null)            
            {            
                SDCacheEntry sdce = SecurityServer.loadSecDesc(dbContext, secId);
                SecurityDescriptor sd = sdce.getSecurityDescriptor();
                if(sd != null)
                {
                    sp.setValue(!sd.isProtectedFrom(Constants.Prop_RecoveryBin));
                    // Status -2 goes with every value this retriever supplies itself rather than
                    // reads from a column.
                    sp.setColumnStatus(SelectedProperty.PROCESSED_PROPERTY);
                }
            }
        }
        // The superclass is called in every case, including after the value was derived here.
        return super.loadScalarProperty(sp, res, filter);
    }
   
    //Override behavior to force loading of objects marked for deletion while the
    //non-scalar properties are loaded. Then it must be reset.
    @Override
    protected void loadNonScalarProperties(PropertyFilter filter, boolean skipNonMarkingListProps)
    {
        boolean isForceLoadBefore = CallState.getCallContext().isForceLoadMarkForDeleted();
        // Forced on for the whole non-scalar load. The finally block restores the previous setting
        // even when the load throws.
        CallState.getCallContext().setForceLoadMarkForDeleted(true);
        try
        {
            super.loadNonScalarProperties(filter, skipNonMarkingListProps);
        }
        finally
        {
            CallState.getCallContext().setForceLoadMarkForDeleted(isForceLoadBefore);
        }
    }

    //Override to read the deleted object blob, turn it into object references
    //and store them on the loaded object.
    @Override
    protected void loadObjectFromSelectionList(EngineObjectImpl engObj,
            PropertyFilter filter, DBResult result)
    {
        super.loadObjectFromSelectionList(engObj, filter, result);
        if(getInternalValues)
        {
        	// This reads the column added in augmentScalarProperties under the same
        	// getInternalValues condition. Without it, the index would still be -1.
        	byte deletedObjectBlob[] = result.getBytes(deletedObjectBlobIndex);
            List<MFDObjectReference> objList = null;
			if(getInternalValues)
			{
				objList = RecoverableDeleteContext.getAllDeletedEngineObjects(deletedObjectBlob);
				((IndependentlyPersistableObjectImpl)engObj).setInternalRecoveryOriginalObjects(objList);
			}
        }
    }
}
