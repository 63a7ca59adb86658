/*
 * Persists MarkingSet objects in the GCD: a new set gets its flags and MARKING_SET type, and its
 * Markings list is handed to a MarkingPersister that writes the dependent markings under the set's
 * GCD object. Deletion is blocked while any object store still has a property template whose
 * MarkingSet points at this set. The check scans every raw object store, each in its own local
 * transaction, with security checking switched off for the whole scan. After a create or update,
 * the stored id is passed to SecurityServer.findMarkingSet.
 */
package com.fentanix.engine.persist;

import com.fentanix.api.action.Create;
import com.fentanix.api.action.Update;
import com.fentanix.api.collection.PropertyTemplateSet;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.core.GlobalIdentity;
import com.fentanix.apiimpl.core.ObjectStoreImpl;
import com.fentanix.apiimpl.core.PropertyTemplateImpl;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.property.PropertyImpl;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.dbpersist.DBContext;
import com.fentanix.engine.gcd.GCDAttributeId;
import com.fentanix.engine.gcd.GCDHelper;
import com.fentanix.engine.gcd.GCDObject;
import com.fentanix.engine.gcd.GCDObjectType;
import com.fentanix.engine.retrieve.MarkingSetClassRetriever;
import com.fentanix.engine.retrieve.ObjectStoreClassRetriever;
import com.fentanix.engine.security.SecurityServer;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * <code>MarkingSetPersister</code> represents the object persister for the
 * MARKINGSET object type.
 * 
 * API Methods supported:
 *    Create 
 *    Update 
 *    Delete
 *    
 */
public class MarkingSetPersister extends BaseGCDPersister
{
    /**
     * @see com.fentanix.engine.persist.BaseGCDPersister#reset()
     */
    public void reset()
    {
        super.reset();
    }


    /**
     * @see com.fentanix.engine.persist.BaseGCDPersister#getGCDPropertyMap()
     */
    protected Map getGCDPropertyMap()
    {
        return MarkingSetClassRetriever.symbolsToGCDProperties;
    }


   /**
    * @see com.fentanix.engine.persist.BaseGCDPersister#getContainingCollectionType()
    */
    protected GCDObjectType getContainingCollectionType()
    {
        return GCDObjectType.MARKING_SETS;
    }


   /**
    * @see com.fentanix.engine.persist.BaseGCDPersister#initializeNewObject(
    *        com.fentanix.api.action.Create)
    */
    protected void initializeNewObject(Create ca)
    {
        // The base setup runs first; the flag and type assignments below then apply to the new GCD
        // object.
        super.initializeNewObject(ca);

        // Set object flags
        gcdObj.setFlags(272L);
        
        // Set an object type to "MarkingSet".
        gcdObj.setObjectType(GCDObjectType.MARKING_SET);
    }
    
    
   /**
     * @see com.fentanix.engine.persist.BasePersister#updateProperty(
     *        com.fentanix.engine.gcd.GCDObject,
     *        com.fentanix.apiimpl.property.PropertyImpl)
	 */
    protected void updateProperty(GCDObject gcdObjVal, PropertyImpl prop)
    {
        // Markings is a dependent object list, not a scalar. A MarkingPersister is given this
        // persister and the target GCD object as parent and writes each marking into
        // MARKING_COLLECTION. Every other property goes through the base mapping.
        if ("Markings".equals(prop.getPropertyName()))
        {
            MarkingPersister mp = new MarkingPersister(this, gcdObjVal, prop.getDependentObjectListValue());                    
            mp.updateDependents();
        }
        else
            super.updateProperty(gcdObjVal, prop);
    }

   
    /**
     * @see com.fentanix.engine.persist.BaseGCDPersister#executeDelete()
     */
    protected void executeDelete()
    {
    	// The check runs before the base delete, so a thrown E_OBJECT_REFERENCED leaves the set in
    	// place.
    	this.makeReferentialIntegrityCheck();
        super.executeDelete();
    }
    
	/** 
	 * Make a referential integrity check to see if any object store has a
	 * property template that still references the marking set being deleted.
	 * @throws EngineRuntimeException raised if the marking set is still referenced.
	 */    
	private void makeReferentialIntegrityCheck()
	{
		// Stays null until a referencing template is found; both loops test it, so the scan ends
		// at the first match.
		Id referencedTemplateId = null;
		// Set property filter for a subset of properties we care about
        PropertyFilter pf = new PropertyFilter();

        // Include the property templates of the objectstore. 
        pf.addIncludeProperty(1, null, null, "PropertyTemplates", null);
        // Include the marking set property of each property template. 
        pf.addIncludeProperty(1, null, null, "MarkingSet", null);
        
		Id targetMSId = obj.getObjectId();
		
		List objStores = GCDHelper.getRawObjectStores();
        // The returned value is the prior setting, which the finally block puts back even when a
        // store fails. Checking is off for the whole scan, so templates are read without the
        // caller's access rights.
        boolean securityEnablement = CallState.getCallContext().setSecurityCheckingDisabled(true);
		try
		{
            // Loop thru all the object stores and get the property templates and marking sets of the individual object store
            for (int i=0; i<objStores.size() && referencedTemplateId==null; i++)
            {
                GCDObject gcdOS = (GCDObject) objStores.get(i);
                // Stores without an OBJECT_ID are skipped and no transaction is opened for them.
                Id osId = gcdOS.getIdValue(GCDAttributeId.OBJECT_ID, 0);
                
                if(osId!=null)
                {
	                DBContext dbCtx = null;  
	                
	                try 
	                {
	                    // Instantiate objectstore API object
	                    dbCtx = CallState.getCallContext().beginLocalTransaction(osId);
	                    
	                    GlobalIdentity giOS = new GlobalIdentity("ObjectStore", osId);
	                    // The filter built above limits retrieval to the store's PropertyTemplates
	                    // and each template's MarkingSet property.
	                    ObjectStoreImpl objOS = (ObjectStoreImpl) ObjectStoreClassRetriever.getObject(giOS, pf, null,
	                                    null, false, false);
	                    		
	                    PropertyTemplateSet pts = objOS.get_PropertyTemplates();
	                    
	                    Iterator iter = pts.iterator();
	                    
	                    while (iter.hasNext() && referencedTemplateId==null)
	                    {
	                    	PropertyTemplateImpl pti = (PropertyTemplateImpl)iter.next();
	                    	PropertyImpl pi = (PropertyImpl) pti.getProperty("MarkingSet");
	                    	if (pi!=null)
	                    	{
	                    		// A null reference means the template has no marking set, so it
	                    		// cannot match.
	                    		GlobalIdentity giMarkingSet = (GlobalIdentity) pi.getObjectReference();
	                    		if (giMarkingSet!=null && targetMSId.equals(giMarkingSet.getObjectId()))
	                    		{
	                    			referencedTemplateId = pti.getObjectId();
	                    		}
	                    	}
	                    }
	                    
	                    // Commit and close db connection
	                    dbCtx.commitConnection();
	                    // Reached only when the read succeeds; the connection is committed and
	                    // closed before the next store.
	                    dbCtx.close();
	                }
	                catch (EngineRuntimeException ere) 
	                {
	                    // Rollback and close db connection
	                    if ( null != dbCtx )
	                    {
	                        // dbCtx is still null if beginLocalTransaction itself threw; otherwise
	                        // the work is rolled back and the connection closed.
	                        dbCtx.rollbackConnection();
	                        dbCtx.close();
	                    }
	                    // Engine exceptions are rethrown unchanged after cleanup.
	                    throw ere;
	                } 
	                catch (Exception ex) {
	                    if ( null != dbCtx )
	                    {
	                        dbCtx.rollbackConnection();
	                        dbCtx.close();
	                    }
	                    // Any other failure is wrapped as E_UNEXPECTED_EXCEPTION, with the
	                    // original as its cause.
	                    EngineRuntimeException ere = new EngineRuntimeException(ex, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
	                    throw ere;
	                }
                }
            }                
		}
        finally
        {
            // Restores the caller's setting whether the scan finished, matched or threw.
            CallState.getCallContext().setSecurityCheckingDisabled(securityEnablement);
        }        
		            
        if (referencedTemplateId!=null)
        {
            // The error carries both this set's id and the first referencing template's id, so the
            // template to change can be found.
            throw new EngineRuntimeException(ExceptionCode.E_OBJECT_REFERENCED,
                    null,
                    ExceptionContext.PERSIST_MARKINGSET_INUSE_BY_PROPERTYTEMPLATE,
                    new Object[] {obj.getObjectId(), referencedTemplateId});            	
        }
	}
    
    
   /**
    * @see com.fentanix.engine.persist.BasePersister#postExecuteChange()
    */
    protected void postExecuteChange()
    {
        // Deletes skip this step; only creates and updates pass the set's id on.
        if (curPendingAction instanceof Create || curPendingAction instanceof Update)
        {
            // The id is read back from the GCD object after the change has been applied.
            Id markingSetId = gcdObj.getIdValue(GCDAttributeId.OBJECT_ID, 0);  
            SecurityServer.findMarkingSet(markingSetId, true, false);
        }
        
        // The base post-change work runs after the marking set lookup.
        super.postExecuteChange();
    }
}
