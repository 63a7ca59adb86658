/*
 * Adds sweep-job checks that run before the base sweep persister's own change handling. On create
 * or update it rejects a DisplayName already held by another object of the same class in the Sweep
 * table. On create it also rejects a thumbnail generation job unless the thumbnail add-on is
 * installed in the object store. Owner validation extends the base check: the owner must be
 * non-null and resolve to a User principal, and any lookup failure is rewrapped as a constraint
 * violation.
 */
package com.fentanix.engine.persist;

import com.fentanix.api.constants.SystemAddOnId;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.property.Property;
import com.fentanix.api.security.SecurityPrincipal;
import com.fentanix.api.security.User;
import com.fentanix.api.sweep.CmThumbnailGenerationJob;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.dbpersist.DBInBindingList;
import com.fentanix.engine.retrieve.AddOnInstallationRecordRetriever;
import com.fentanix.engine.security.PrincipalType;
import com.fentanix.engine.security.SecurityId;
import com.fentanix.engine.security.SecurityProvider;
import com.fentanix.engine.util.Logger;

/**
 * Persister for sweep jobs; enforces unique display names and a user owner.
 *
 */
public class SweepJobPersister extends SweepPersister
{
    private static final Logger logger = Logger.getLogger(SweepJobPersister.class, SubSystem.Engine);
    
    /**
     * Checks display name uniqueness on create and update, and requires the thumbnail
     * add-on when a thumbnail generation job is created.
     */
    @Override
    protected void preExecuteChange()
    {
    	if (ExecuteChangeOperation.CREATE == executeChangeOp || ExecuteChangeOperation.UPDATE == executeChangeOp)
    	{
    		enforceUniqueDisplayName();
    		
    		// Only creation needs the add-on here, so updates to an existing thumbnail job skip
    		// this check.
    		if (ExecuteChangeOperation.CREATE == executeChangeOp && obj instanceof CmThumbnailGenerationJob
    				&& !AddOnInstallationRecordRetriever.isAddOnInstalled(getOSCache().getObjectStoreId(), SystemAddOnId.THUMBNAIL_EXTENSIONS))
    			throw new EngineRuntimeException(ExceptionCode.E_CONSTRAINT_VIOLATED,
						null, ExceptionContext.E_THUMBNAIL_REQUIRES_ADDON, null);
    	}

        // The checks above run before the base class, so a duplicate name or missing add-on fails
        // before the sweep target is validated.
        super.preExecuteChange();
    }
    
    @Override
    protected void validateOwner(SecurityId owner)
    {
    	super.validateOwner(owner);
    	
    	// Runs after the base validation, so the base check also receives a null owner.
    	if(owner == null)
    		throw new EngineRuntimeException(ExceptionCode.E_CONSTRAINT_VIOLATED, null,
				ExceptionContext.PERSIST_NULL_OR_INVALID_SWEEP_POLICY_OWNER, new Object[]{"Owner"});
    	
    	try
    	{
    		SecurityPrincipal prin = SecurityProvider.getPrincipalById(owner, PrincipalType.UNKNOWN);
    		// A null result also fails this instanceof test, so a missing principal gets the same
    		// error as a non-User one.
    		if (!(prin instanceof User))
              	 throw new EngineRuntimeException(ExceptionCode.E_CONSTRAINT_VIOLATED, 
							null, ExceptionContext.PERSIST_NULL_OR_INVALID_SWEEP_POLICY_OWNER, new Object[] {"Owner"});
    	}
    	catch (EngineRuntimeException ere)
    	{
    		// This also catches the exception thrown just above, so every failure surfaces with
    		// the same code and context, keeping the original as the cause.
    		throw new EngineRuntimeException(ere, ExceptionCode.E_CONSTRAINT_VIOLATED, 
					null, ExceptionContext.PERSIST_NULL_OR_INVALID_SWEEP_POLICY_OWNER, new Object[] {"Owner"});
    	}
    }
    
    protected void enforceUniqueDisplayName()
    {
    	
      // Only a DisplayName changed in this save with a value set is checked, so saves that leave
      // the name alone skip the query.
      Property displayNameProp = obj.getDirtyPropertyWithValueSet("DisplayName");
      
      // If set and non-empty
      if (null != displayNameProp)
      {
         String displayName = displayNameProp.getStringValue();
         // Null and empty names are never checked for duplicates.
         if (null != displayName && displayName.length() > 0 )
         {
        	 // Check for uniqueness, and throw exception if duplicate found
        	 DBInBindingList values = new DBInBindingList();
             // Binding order must match the placeholders: name, class id, then object id on
             // update.
             values.add(displayName);
             values.add(classInfo.getClassId());
             String whereClause = null;
             
             // On update the object's own row is excluded; otherwise keeping the name "Nightly"
             // while saving would match itself and be rejected.
             if (executeChangeOp == ExecuteChangeOperation.UPDATE  )
             {
                whereClause = "display_name = ? AND object_class_id = ? AND object_id <> ?";
                values.add(obj.getObjectId());
             }
             else
             {
                whereClause = "display_name = ? AND object_class_id = ?";
             }
             // Duplicates count only within the same object class, so two different sweep classes
             // may share a display name.
             if( checkExists("Sweep", whereClause, values) ){
             	throw new EngineRuntimeException(ExceptionCode.E_NOT_UNIQUE, 
						null, ExceptionContext.PERSIST_PROPERTY_NOT_UNIQUE, 
						new Object[] {"DisplayName", classInfo.getSymbolicClassName()});
             }
         }
      }
    }
        
}
