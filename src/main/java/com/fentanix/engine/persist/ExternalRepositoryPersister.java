/*
 * Persists external repository objects into the GCD by overriding hooks of BaseGCDPersister and
 * reading its shared obj, gcdObj and executeChangeOp state. On create, a Site reference is
 * supplied when the caller gave none. The FixedContentDevice property is written directly, and a
 * device already bound to another repository is refused. A delete is blocked while any replication
 * group participant or any object store's external alias still refers to the repository. After the
 * base change work, the repository's replication provider validates its configuration.
 */
package com.fentanix.engine.persist;

import com.fentanix.api.action.Create;
import com.fentanix.api.constants.PropertyState;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.replication.ExternalRepository;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.core.GlobalIdentity;
import com.fentanix.apiimpl.core.ObjectFactory;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.property.PropertiesImpl;
import com.fentanix.apiimpl.property.PropertyImpl;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.dbpersist.DBContext;
import com.fentanix.engine.dbpersist.DBInBindingList;
import com.fentanix.engine.gcd.GCDAttributeId;
import com.fentanix.engine.gcd.GCDHelper;
import com.fentanix.engine.gcd.GCDObject;
import com.fentanix.engine.gcd.GCDObjectType;
import com.fentanix.engine.replication.provider.ReplicationProvider;
import com.fentanix.engine.replication.provider.ReplicationProviderManifest;
import com.fentanix.engine.replication.provider.ReplicationUtil;
import com.fentanix.engine.retrieve.ExternalRepositoryRetriever;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ExternalRepositoryPersister extends BaseGCDPersister
{
	
	public void reset()
	{
		super.reset();
	}

	protected Map getGCDPropertyMap() 
	{
		return ExternalRepositoryRetriever.GCDProperties;
	}

	protected GCDObjectType getContainingCollectionType() 
	{
		return GCDObjectType.EXTERNAL_REPOSITORIES;
	}

	/**
	 * After the base initialization, the new GCD entry is stamped with flags 16, the external
	 * repository object type and the API object's actual class name.
	 */
	protected void initializeNewObject(Create ca) 
	{
		super.initializeNewObject(ca);
		
		gcdObj.setFlags(16L);
		gcdObj.setObjectType(GCDObjectType.EXTERNAL_REPOSITORY);
		gcdObj.putStringValue(GCDAttributeId.ACTUAL_CLASS_NAME, obj.getClassName());
	}

	protected void preExecuteChange()
	{
		// The Site default applies only to CREATE. It is written into obj's properties before
		// super.preExecuteChange runs, so the value is already in place for the base processing.
		if (executeChangeOp == ExecuteChangeOperation.CREATE)
		{
			// On create, a missing or empty Site property is defaulted to the default site.
			
			if (obj.getProperties().isPropertyPresent("Site") 
					&& !obj.getProperties().get("Site").getState().equals(PropertyState.NO_VALUE))
			{
				// The "Site" property has a value, do nothing
			}
			else
			{
		    	// The "Site" property was not specified. Set it to the default site
		    	GlobalIdentity siteReference = ObjectFactory.getGlobalReference("Site", 
		    																	GCDHelper.getDefaultSiteId());
		    	PropertiesImpl pi = obj.getProperties();
		    	pi.putObjectValue("Site", siteReference);
			}
		}
		super.preExecuteChange();
	}
	
	protected void postExecuteChange()
	{
		// The provider check runs after the base post-change work, so a configuration the provider
		// rejects surfaces as an exception from here. The casts require obj to be an
		// ExternalRepository.
		super.postExecuteChange();

		// Now validate the configuration information to ensure it is correct
		ReplicationProvider rp = ReplicationProviderManifest.getProviderInstance((ExternalRepository)obj);
		rp.validateConfiguration((ExternalRepository)obj);
	}
	
	/**
	 * FixedContentDevice is handled here instead of in the base mapping. A null reference stores a
	 * null id, since fcdId stays null. A non-null device must map to no repository, or to this
	 * one. Example: updating repository R with device D already mapped to R passes, while D mapped
	 * to repository S throws E_CONSTRAINT_VIOLATED naming D and S.
	 */
	protected void updateProperty(GCDObject gcdObj, PropertyImpl prop)
	{
		if ("FixedContentDevice".equals(prop.getPropertyName()))
		{
			GlobalIdentity fcd = (GlobalIdentity)prop.getObjectReference();
			Id fcdId = null;
			
			if (fcd != null)
			{
				fcdId = fcd.getObjectId();
				
				// Ensure that this fixed content device is not already used by another repository
				Id existingRepoId = ReplicationUtil.getRepositoryIdFromFCD(fcdId);
				if ( (existingRepoId != null) && (existingRepoId.equals(gcdObj.getId()) == false) )
				{
					throw new EngineRuntimeException(ExceptionCode.E_CONSTRAINT_VIOLATED,
														null,
														ExceptionContext.PERSIST_REPL_DUP_FCD_REFERENCE,
														new Object[] { fcdId.toString(), existingRepoId.toString() } );
				}
			}
			
			gcdObj.putIdValue(GCDAttributeId.FIXED_CONTENT_DEVICE, fcdId);
		}
		else
		{
			super.updateProperty(gcdObj, prop);
		}
	}
	
	protected void executeDelete()
	{
		boolean isReferenced = false;
		
		// The alias scan opens a transaction per object store, so it runs only when the group scan
		// found no reference. Either hit makes the delete fail with E_OBJECT_REFERENCED before the
		// base delete.
		isReferenced = checkGroupReference();
		
		// Also check for external aliases in the object stores that reference this repository
		if (isReferenced == false) 
		{
			isReferenced = checkExternalAliasReference();
		}
		
		if (isReferenced == true)
		{
			throw new EngineRuntimeException(ExceptionCode.E_OBJECT_REFERENCED, null);
		}
		
		super.executeDelete();
	}

	/**
	 * Walks every replication group under the GCD root and its participant collection, if it has
	 * one. It stops at the first external participant whose REPL_PARTICIPANT id equals this
	 * repository's id. Participants of other types are never compared.
	 */
	private boolean checkGroupReference()
	{
		boolean isReferenced = false;
		Id targetRepoId = obj.getObjectId();

        List groups = GCDHelper.getRootedCollection(0L,
                                                    GCDObjectType.REPLICATION_GROUPS,
                                                    GCDObjectType.REPLICATION_GROUP);
        
        for (int i = 0; ( (i < groups.size()) && (isReferenced == false) ) ; i++)
        {
            GCDObject group = (GCDObject)groups.get(i);
            
            GCDObject container = getCollection(group, GCDObjectType.REPLICATION_PARTICIPANTS);

			if (container != null)
			{
	            List participants = container.getChildren();
	            Iterator iter = participants.iterator();
	            
	            while ((iter.hasNext()) && (isReferenced == false))
	            {
	                GCDObject participant = (GCDObject)iter.next();
	                
	                if (participant.getObjectType().equals(GCDObjectType.EXTERNAL_PARTICIPANT))
	                {
	                    Id repoId = participant.getIdValue(GCDAttributeId.REPL_PARTICIPANT, 0);
	                    if ( (repoId != null) && (repoId.equals(targetRepoId)) )
	                    {
	                        isReferenced = true;
	                    }
	                }
	            }
			}		
        }
        
		return isReferenced;
	}
	
	/**
	 * Checks each object store's database for an ExternalAlias row whose external_repo_id is this
	 * repository's id, and stops at the first store that has one. Stores whose GCD entry lacks an
	 * object id are skipped. Each store gets its own local transaction, committed and closed when
	 * the check succeeds.
	 */
	private boolean checkExternalAliasReference()
	{
		boolean isReferenced = false;
		
		DBInBindingList repoBinding = new DBInBindingList();
		repoBinding.add(obj.getObjectId());
		
		List objStores = GCDHelper.getRawObjectStores();
		
		for (int i = 0; ( (i < objStores.size() ) && (isReferenced == false) ) ; i++)
		{
			GCDObject gcdOS = (GCDObject)objStores.get(i);
			Id osId = gcdOS.getIdValue(GCDAttributeId.OBJECT_ID, 0);
			
			if (osId != null)
			{
				DBContext dbCtx = null;
				
				try
				{
					dbCtx = CallState.getCallContext().beginLocalTransaction(osId);
					isReferenced = dbCtx.checkExists("ExternalAlias", "external_repo_id = ?", repoBinding);
					dbCtx.commitConnection();
					dbCtx.close();
       }
       catch (EngineRuntimeException ere)
       {
           // The connection is rolled back and closed before the engine exception is rethrown
           // unchanged, which ends the scan of the remaining stores.
           if (dbCtx != null)
           {
                    dbCtx.rollbackConnection();
           	dbCtx.close();
           }
                throw ere;
            }
            catch (Throwable t)
            {
                // Any other throwable gets the same rollback and close, then is wrapped as
                // E_UNEXPECTED_EXCEPTION with the original as its cause.
                if (dbCtx != null)
                {
                    dbCtx.rollbackConnection();
                    dbCtx.close();
                }

					EngineRuntimeException ere = new EngineRuntimeException(t, ExceptionCode.E_UNEXPECTED_EXCEPTION, null); 
                throw ere;
            }
			}
		}
		
		return isReferenced;
	}
	
}
