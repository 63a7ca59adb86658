package com.fentanix.engine.retrieve;

import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.constants.Constants;
import com.fentanix.apiimpl.core.EngineObjectImpl;
import com.fentanix.apiimpl.property.PropertiesImpl;
import com.fentanix.apiimpl.property.PropertyStringImpl;
import com.fentanix.engine.dbpersist.DBResult;
import com.fentanix.engine.metadatacache.ClassInfo;
import com.fentanix.engine.security.SDCacheEntry;
import com.fentanix.engine.security.SecurityDescriptor;
import com.fentanix.engine.security.SecurityServer;

import java.util.HashMap;

/**
 * This class supports loading properties for the
 * CmTask class that participates in the multi-object retrieval
 * mechanism.
 *
 */
public class CmTaskRetriever extends ReplicableRetriever
{
	
	//Set when the PreCondition or PostCondition property is selected. The
    //values of these properties are then set from the class defaults after
    //the object is loaded.
    private boolean bLoadPrecondition = false;
    /**
     * Both flags stay set until reset, so they apply to every object loaded in between.
     */
    private boolean bLoadPostCondition = false;
    
    
    /**
     * resets the internal values
     */
    @Override
    protected void reset()
    {
    	// Cleared so that a reused retriever does not fill in conditions for a request that did
    	// not select them.
    	bLoadPrecondition = false;
        bLoadPostCondition = false;
        super.reset();
    }
    
    /**
     * checks if the pre and post condition properties are selected.
     * if so sets their column status and sets the flag
     * indicating that the pre or postcondition property is to be loaded.
     * 
     */
    @Override
    protected void augmentScalarProperties(SelectStatementEx selectStmt,
            ClassInfo ci, int tableNum, boolean includeSubclasses,
            HashMap nameToPropIndexMap, PropertyFilter filter)
    {
    	SelectedProperty precondition = null;
        SelectedProperty postcondition = null;
        // Names are matched exactly and case-sensitively. The scan stops once both properties are
        // found.
        for(int i=0; i<numSelectedProperties(); i++)
        {
            SelectedProperty sp = getSelectedProperty(i);
            if(sp.getPropName().equals("PreCondition"))
            {
            	precondition = sp;
            }
            else if(sp.getPropName().equals("PostCondition"))
            {
            	postcondition = sp;
            }
            if(precondition != null && postcondition != null)
            	break;
        }
        if(precondition != null)
        {
        	bLoadPrecondition = true;
            // Marked -2 like the other values this retriever supplies itself. This happens before
            // the superclass builds the select list.
            precondition.setColumnStatus(SelectedProperty.PROCESSED_PROPERTY);
        }
        if(postcondition != null)
        {
        	bLoadPostCondition = true;
            postcondition.setColumnStatus(SelectedProperty.PROCESSED_PROPERTY);
        }
        super.augmentScalarProperties(selectStmt, ci, tableNum, includeSubclasses, nameToPropIndexMap, filter);
    }

    /**
     * overrides the load scalar property to set the property if CmInheritCoordinatorPermissions
     * is being loaded
     */
    @Override
    protected boolean loadScalarProperty(SelectedProperty sp, DBResult res, PropertyFilter filter)
    {
        //The value is derived from whether the security descriptor is protected from the coordinator
        if (sp.propertyInfo.getPrimaryId().equals(Constants.Prop_CmInheritCoordinatorPermissions))
        {
            Id secId = res.getId(securityIdColumn);
            // With no security id or no descriptor, the superclass alone loads the value.
            if (secId != null) {
                SDCacheEntry sdce = SecurityServer.loadSecDesc(dbContext, secId);
                SecurityDescriptor sd = sdce.getSecurityDescriptor();
                if (sd != null) {
                    sp.setValue(!sd.isProtectedFrom(Constants.Prop_Coordinator));
                    sp.setColumnStatus(SelectedProperty.PROCESSED_PROPERTY);
                }
            }
        }
        return super.loadScalarProperty(sp, res, filter);       
    }

    /**
     * sets the pre and post condition property values to the class default values
     * when the flags indicate they were selected.
     */
    @Override
    protected void loadObjectFromSelectionList(EngineObjectImpl engObj, PropertyFilter filter, DBResult result)
    {
    	super.loadObjectFromSelectionList(engObj, filter, result);
        // Class info comes from the loaded object's own class name, so its class's defaults are
        // used rather than the base class's.
        ClassInfo ci = getObjStoreCache().getClassInfo(engObj.getClassName());
        
        if (true == bLoadPrecondition)
        {
            engObj.getProperties().put(new PropertyStringImpl("PreCondition", (String)ci.getPropertyInfo("PreCondition").getDefaultValue(), (byte) 7));
        }
        if (true == bLoadPostCondition)
        {
            engObj.getProperties().put(new PropertyStringImpl("PostCondition", (String)ci.getPropertyInfo("PostCondition").getDefaultValue(), (byte) 7));
        }
        if (true == bLoadPrecondition || true == bLoadPostCondition)
        {
            // The inserted defaults are not changes by the caller, so the properties are marked
            // clean once either condition has been filled in.
            engObj.getPropertiesImpl().setDirty(false);
        }
    }   
}
