package com.fentanix.engine.persist;

import com.fentanix.api.action.Create;
import com.fentanix.api.constants.DomainType;
import com.fentanix.api.core.Factory;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.property.Property;
import com.fentanix.api.security.Group;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.core.EngineObjectImpl;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.property.PropertyImpl;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.context.DomainContext;
import com.fentanix.engine.context.SecurityContext;
import com.fentanix.engine.gcd.GCDAttributeId;
import com.fentanix.engine.gcd.GCDDomainInstaller;
import com.fentanix.engine.gcd.GCDHelper;
import com.fentanix.engine.gcd.GCDObject;
import com.fentanix.engine.gcd.GCDObjectType;
import com.fentanix.engine.retrieve.TenantRetriever;
import com.fentanix.engine.util.Logger;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.crypto.KeyGenerator;

//
// Persister object for Tenant
//
public class TenantPersister extends BaseGCDPersister
{
    private static final Logger logger = Logger.getLogger(TenantPersister.class, SubSystem.Engine);


	/**
	 * Reset all internal states.
	 */
	public void reset()
	{
		super.reset();
	}

	/**
	 * Get the GCD property map that defines the GCD properties and how to map
	 * and convert them to FileNet properties
	 *
	 * @return  the GCD property map
	 */
    protected Map getGCDPropertyMap()
    {
		// Uses the retriever's map, so properties are written and read back with the same
		// attribute mapping.
		return TenantRetriever.GCDProperties;
	}

	/**
	 * Returns the GCDObjectType representing the Object's parent collection in GCD.
	 */
	protected GCDObjectType getContainingCollectionType()
	{
		return GCDObjectType.TENANTS;
	}

	/**
	 * Initialize newly created GCDObjects according to the object type.
	 * Set flags and object type.
	 *
	 *  @param createAction    the Create action object
	 */
	protected void initializeNewObject(Create createAction)
	{
		super.initializeNewObject(createAction);

		gcdObj.setFlags(16L);
		gcdObj.setFlags(32L);
		gcdObj.setObjectType(GCDObjectType.TENANT);
	}

	/**
	 * Implements custom operation before the change is executed.
	 */
	protected void preExecuteChange()
	{
	   	// This is a Master Domain-only object
		DomainContext domCtx = DomainContext.getCurrent();
		// Tenants can be created or changed only while the current domain context is the master
		// domain. The actual domain type is passed as the message parameter.
		if (! domCtx.getDomainType().equals(DomainType.MASTER))
		{
			throw new EngineRuntimeException(ExceptionCode.E_CONSTRAINT_VIOLATED,
					null,
					ExceptionContext.PERSIST_MASTER_DOMAIN_REQUIRED,
					new Object[] { domCtx.getDomainType() });
		}

	    // The Data Encryption Key is set once at create time.
	    if (executeChangeOp == ExecuteChangeOperation.CREATE)
	    {
			try
			{
			    // A new 128-bit AES key is generated for each tenant, and only its
			    // master-encrypted form is stored. This runs only on create, so updates never
			    // replace the key.
			    KeyGenerator kg = KeyGenerator.getInstance("AES");
			    kg.init(128);
			    byte[] key = kg.generateKey().getEncoded();
		        gcdObj.putBinaryValue(GCDAttributeId.ENCRYPTION_KEY, domCtx.masterEncrypt(key));
			}
			catch (Throwable t)
			{
				// Any failure, from key generation or from master encryption, surfaces as
				// E_UNEXPECTED with the cause attached.
				throw new EngineRuntimeException(t, ExceptionCode.E_UNEXPECTED, null);
			}
	    }

	    // Realm Name is checked against the master domain's realm name
        Property arnProp = obj.getDirtyProperty("AuthenticationRealmName");
        // When the realm name is being changed, the tenant value must be empty exactly when the
        // master's realm name is empty.
        if (arnProp != null)
        {
	        String arnTenant = arnProp.getStringValue();
	        String arnMaster = domCtx.getRealmName();
	        if ((arnMaster == null) || (arnMaster.length() == 0))
	        {
	            // Master has no realm name: tenant realm name must be null/empty
	            if ((arnTenant != null) && (arnTenant.length() > 0))
	            {
		            throw new EngineRuntimeException(ExceptionCode.E_CONSTRAINT_VIOLATED,
		                    null,
		                    ExceptionContext.PERSIST_REALM_NAME_CANNOT_HAVE_VALUE,
		                    null);
	            }
	        }
	        else
	        {
	            // ARN must be set when the master domain has one
	            if ((arnTenant == null) || (arnTenant.length() == 0))
	            {
		            throw new EngineRuntimeException(ExceptionCode.E_CONSTRAINT_VIOLATED,
		                    null,
		                    ExceptionContext.PERSIST_REALM_NAME_REQUIRED,
		                    null);
	            }
	            // A non-empty tenant realm name must also pass SecurityContext.validateARN.
	            SecurityContext.validateARN(arnTenant, false);
	        }
        }
	    else if (executeChangeOp == ExecuteChangeOperation.CREATE)
	    {
	        // On create without a realm name, creation is refused if the master has one, because
	        // the tenant would lack the required value.
	        String arnMaster = domCtx.getRealmName();
	        if ((arnMaster != null) && (arnMaster.length() > 0))
	        {
	            throw new EngineRuntimeException(ExceptionCode.E_CONSTRAINT_VIOLATED,
	            	null,
	            	ExceptionContext.PERSIST_REALM_NAME_REQUIRED,
	            	null);
	        }
	    }
	    
        // Validate Administrators Group
        Property masterAdminGroupProp = 
        	obj.getDirtyPropertyWithValueSet("WorkflowAdministrationMasterGroup");
        // Only checked when a value is set for the group.
        if (masterAdminGroupProp != null)
        {
            String groupName = masterAdminGroupProp.getStringValue();
            Group masterAdminGroup = null;
            // Any lookup failure, including a missing group, is rethrown as E_CONSTRAINT_VIOLATED
            // naming the group. On success, the name is replaced by the group's id before
            // persisting.
            try
            {
                // This will throw if group doesn't exist
                masterAdminGroup = Factory.Group.fetchInstance(obj.getConnection(), groupName, null);
            
                // Propagate the actual id into the dirty property 
                obj.getProperties().putValue("WorkflowAdministrationMasterGroup", masterAdminGroup.get_Id());
            }
            catch (EngineRuntimeException ere)
            {
                throw new EngineRuntimeException(ere,
					ExceptionCode.E_CONSTRAINT_VIOLATED,
			        null,
			        ExceptionContext.PERSIST_GROUP_NOT_VALIDATED,
			        new Object[] {groupName});
            }
        }

		// Call super to do common validation
		super.preExecuteChange();
	}

	/**
	 * Implements custom operation after the change is executed.
	 * On create, installs the domain of the new tenant.
	 */
	protected void postExecuteChange()
	{
	    if (executeChangeOp == ExecuteChangeOperation.CREATE)
	    {
	    	// Captured before switching, so it can be restored afterwards.
	    	DomainContext masterCtx = DomainContext.getCurrent();
	    	
	    	//  create and switch to the new tenant 
	    	try
	    	{
	    		// The tenant context is built from the GCD object of the new tenant, and the
	    		// domain is installed under that context.
	    		DomainContext tenantCtx = DomainContext.createTenant(gcdObj);
	    		DomainContext.setCurrent(tenantCtx);
		    	GCDDomainInstaller.createDomain(tenantCtx.getSymbolicName(), tenantCtx.getId(), null, tenantCtx.getRealmName());
	    	}
	    	// finally switch back to master context
	    	finally
	    	{
	    		// Restored in finally, so a failed install never leaves the thread in the tenant
	    		// context.
	    		DomainContext.setCurrent(masterCtx);
	    	}
	    }
	    

		// Call base to propagate
        super.postExecuteChange();
    }

    /**
     * Verify input properties before setting/updating.
     * Validates the SymbolicName characters and the uniqueness of the DatabaseSchemaName.
     *
     * The DatabaseSchemaName is not valid if it is the same as, or nested in, that of another
     * tenant, object store, isolated region or event export store on the same database connection.
     *
     * @throws EngineRuntimeException if a property value is invalid
     */
    protected void verifyProperties()
    {
        super.verifyProperties();

        // Both checks apply only to create and update.
        if (executeChangeOp == ExecuteChangeOperation.CREATE ||
                    executeChangeOp == ExecuteChangeOperation.UPDATE)
        {
            // Verifies uniqueness using the DatabaseSchemaName
            if (obj.getDirtyProperty("DatabaseSchemaName") != null)
            {
                // The schema is checked only when DatabaseSchemaName is being changed.
                verifyTenantUniqueness();
            }

            // Validate the characters of the SymbolicName.
            if (obj.getDirtyProperty("SymbolicName") != null)
            {
                String symName = obj.getProperties().getStringValue("SymbolicName");
                // Only a SymbolicName that is being changed is validated.
                MetadataDefinitionPersister.validateSymbolicNameCharacters("SymbolicName", symName);
            }
        }
    }

    /**
     * Verifies uniqueness of Tenant using the DatabaseSchemaName.
     * It is not unique if it clashes with that of another Tenant, Object Store,
     * Isolated Region or Event Export Store.
     */
    protected void verifyTenantUniqueness()
    {
        // Each group uses its own exception context, so the message names the kind of object that
        // clashes. The tenant list includes this tenant, which is skipped by id.
        List<GCDObject> others = GCDHelper.getRawTenants();
        validateSchemaUniquenessAcrossObjects(executeChangeOp,
                                                     obj, gcdObj,
                                                     others,
                                                     ExceptionContext.PERSIST_TENANT_SCHEMA_NOT_UNIQUE);
	    // also check object stores, isolated regions and event export stores
        others = GCDHelper.getRawObjectStores();
        validateSchemaUniquenessAcrossObjects(executeChangeOp,
                                                     obj, gcdObj,
                                                     others,
                                                     ExceptionContext.PERSIST_TENANT_SCHEMA_NOT_UNIQUE_OS);
        others = GCDHelper.getRawIsolatedRegions();
        validateSchemaUniquenessAcrossObjects(executeChangeOp,
                                                     obj, gcdObj,
                                                     others,
                                                     ExceptionContext.PERSIST_TENANT_SCHEMA_NOT_UNIQUE_IR);

        others = GCDHelper.getRawEventExportStores();
        validateSchemaUniquenessAcrossObjects(executeChangeOp,
                                                     obj, gcdObj,
                                                     others,
                                                     ExceptionContext.PERSIST_TENANT_SCHEMA_NOT_UNIQUE_EES);
    }

    /**
     * Utility method to validate uniqueness of DatabaseSchemaName across other objects
     *
     * @param changeOp         - The executeChangeOp on this object
     * @param engObject        - The engine object for this tenant
     * @param gcdObject        - The GCD object for this tenant
     * @param others           - A List of other objects to verify uniqueness with
     * @param exceptionContext - The exception context to use if uniqueness is violated
     *                           param1 = DatabaseSchemaName of this object,
     *                           param2 = DatabaseSchemaName of other object,
     *                           param3 = name of other object
     */
    static void validateSchemaUniquenessAcrossObjects(ExecuteChangeOperation changeOp,
                                                               EngineObjectImpl engObject,
                                                               GCDObject gcdObject,
                                                               List<GCDObject> others,
                                                               ExceptionContext exceptionContext)
    {
        Iterator<GCDObject> iter = others.iterator();
        while (iter.hasNext())
        {
            GCDObject otherObj = iter.next();
            // Get the DatabaseConnection and DatabaseSchemaName from this and the other object
            validateSchemaUniqueness(changeOp,
                                     engObject,
                                     gcdObject,
                                     otherObj,
                                     GCDAttributeId.DATABASE_CONNECTION,
                                     GCDAttributeId.DATABASE_SCHEMA_NAME,
                                     exceptionContext);

            // Event export stores also carry a PE database connection and schema; check those too.
            if (exceptionContext.equals(ExceptionContext.PERSIST_TENANT_SCHEMA_NOT_UNIQUE_EES))
            {
                // The other store's PE connection and schema are compared against this tenant's
                // DatabaseConnection and schema.
                validateSchemaUniqueness(changeOp,
                                    engObject,
                                    gcdObject,
                                    otherObj,
                                    GCDAttributeId.PE_DB_CONNECTION,
                                    GCDAttributeId.PE_DB_SCHEMA_NAME,
                                    exceptionContext);
            }
        }
    }

    // validate the dbconnectionid/schema tuple to make sure it doesn't step on
    // another tuple from another entity
    private static void validateSchemaUniqueness(ExecuteChangeOperation changeOp,
                                                       EngineObjectImpl engObject,
                                                       GCDObject gcdObject,
                                                       GCDObject otherObj,
                                                       GCDAttributeId dbcAttrId,
                                                       GCDAttributeId schemaAttrId,
                                                       ExceptionContext exceptionContext)
    {
        String thisSchema;

        Id thisId = engObject.getObjectId();
        // The connection always comes from the engine properties. The schema source depends on the
        // operation.
        Id thisDbcId = engObject.getProperties().getIdValue("DatabaseConnection");
        thisSchema = getSchemaName(changeOp, engObject, gcdObject);

        Id otherId = otherObj.getId();
        // Reads the first value of the connection attribute on the other object.
        Id otherDbcId = otherObj.getIdValue(dbcAttrId, 0);

        // If same ID or the DBC differs from that of the other
        //  object, it's unique
        if(thisId.equals(otherId) || !thisDbcId.equals(otherDbcId))
            return;

        // Otherwise we will have to check the schema name
        boolean isUnique = true;
        String otherSchema = otherObj.getStringValue(schemaAttrId, 0);
        // Equal names, or one name being a prefix of the other, clash regardless of case. For
        // example, "ts1" clashes with "TS1_A" and with "ts10".
        if(thisSchema.equalsIgnoreCase(otherSchema))
            isUnique = false;

        // Check if the schemas match or are nested by comparing prefixes, 
        //  while ignoring case
        else if ( thisSchema.toLowerCase().startsWith(otherSchema.toLowerCase()))
            isUnique = false;

        else if( otherSchema.toLowerCase().startsWith(thisSchema.toLowerCase()))
            isUnique = false;

        if (!isUnique)
        {
            // We have a non-unique DatabaseSchemaName in the form of a
            //  reusing an existing schema or one somehow nested in that
            //  schema.
            String otherName = GCDHelper.getName(otherObj);
            // Message parameters are this schema, the other schema and the other object's name, in
            // that order.
            throw new EngineRuntimeException(ExceptionCode.E_NOT_UNIQUE,
                                             null,
                                             exceptionContext,
                                             new Object[] { thisSchema, otherSchema, otherName });
        }

    }

    /**
     * A helper method to determine the value of the DatabaseSchemaName
     * depending on whether this is a create or update action
     *
     * @param changeOp  The executeChangeOp on this object
     * @param engObject The engine object for this tenant
     * @param gcdObject The GCD object for this tenant
     * @return The value of the DatabaseSchemaName
     */
    private static String getSchemaName(ExecuteChangeOperation changeOp,
                                               EngineObjectImpl engObject,
                                               GCDObject gcdObject)
    {
        String schemaName = null;
         // For Create, the value is taken from the engine object's properties
        if (changeOp.equals(ExecuteChangeOperation.CREATE))
        {
            // On create, an absent property leaves the result null.
            if (engObject.getProperties().isPropertyPresent("DatabaseSchemaName"))
            {
                schemaName =
                    engObject.getProperties().getStringValue("DatabaseSchemaName");
            }
        }
        else
        {
            // On update, the value comes from the GCD object rather than the engine properties.
            schemaName = gcdObject.getStringValue(GCDAttributeId.DATABASE_SCHEMA_NAME, 0);
        }
        return schemaName;
    }

    /**
     * Updates the GCDObject with another special case.
     * If the property is DatabaseConnection, its id value is stored.
     *
     * @param gcdObj- the target GCDObject to receive updates
     * @param prop- the Property that is updating
     */
    protected void updateProperty(GCDObject gcdObj, PropertyImpl prop)
    {
        // Check for nuance of database connection id
        String propName = prop.getPropertyName();
        // DatabaseConnection is stored as its id under DATABASE_CONNECTION. All other properties
        // go through the inherited mapping.
        if (propName.equals("DatabaseConnection"))
        {
            gcdObj.putIdValue(GCDAttributeId.DATABASE_CONNECTION, prop.getIdValue());
        }
        else
        {
            // System will handle all other property updates
            super.updateProperty(gcdObj, prop);
        }
    }
}
