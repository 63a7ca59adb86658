/*
 * Persists fixed content device objects into the GCD through the BaseGCDPersister hooks, reading
 * the shared obj, gcdObj, classInfo and executeChangeOp state. On create and update it first
 * obtains a provider for the device to prove a connection can be made, unless the @40UpgradeSR
 * property is present. It then range-checks the three retention day properties and compares them
 * with each other. SiteSettings entries must match the device class before a SiteSettingsPersister
 * writes them. After creating an IICE or CMOD device it builds a federation database. A delete is
 * refused while a fixed storage area in any object store, or an external repository, still refers
 * to the device.
 */
package com.fentanix.engine.persist;

import com.fentanix.api.action.Create;
import com.fentanix.api.admin.CFSSiteSettings;
import com.fentanix.api.admin.CenteraSiteSettings;
import com.fentanix.api.admin.FixedContentDevice;
import com.fentanix.api.admin.FixedStorageArea;
import com.fentanix.api.admin.ImageServicesSiteSettings;
import com.fentanix.api.collection.StorageAreaSet;
import com.fentanix.api.core.Domain;
import com.fentanix.api.core.Factory;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.property.Property;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.constants.Constants;
import com.fentanix.apiimpl.core.EngineObjectImpl;
import com.fentanix.apiimpl.core.ObjectStoreImpl;
import com.fentanix.apiimpl.core.StorageAreaImpl;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.property.PropertyImpl;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.content.FixedContentProviderCache;
import com.fentanix.engine.content.cfs_import_agent.CFSDatabaseCreator;
import com.fentanix.engine.content.fcprovider.FixedContentProvider;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.dbpersist.DBContext;
import com.fentanix.engine.gcd.GCDAttributeId;
import com.fentanix.engine.gcd.GCDHelper;
import com.fentanix.engine.gcd.GCDObject;
import com.fentanix.engine.gcd.GCDObjectType;
import com.fentanix.engine.replication.provider.ReplicationUtil;
import com.fentanix.engine.retrieve.FixedContentDeviceRetriever;
import com.fentanix.engine.util.Logger;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class FixedContentDevicePersister extends BaseGCDPersister
{
    /**
     * Used only to trace provider connection validation at detail level.
     */
    private static final Logger logger =
        Logger.getLogger(FixedContentDevicePersister.class, SubSystem.FixedContentProvider);

    public void reset()
    {
        super.reset();
    }

    protected Map getGCDPropertyMap()
    {
        return FixedContentDeviceRetriever.symbolsToGCDProperties;
    }

    protected GCDObjectType getContainingCollectionType()
    {
        return GCDObjectType.FIXED_CONTENT_DEVICES;
    }

    protected void initializeNewObject(Create ca)
    {
        super.initializeNewObject(ca);
        // After the base initialization, the new GCD entry gets flags 16, the fixed content device
        // object type and the API object's actual class name.
        gcdObj.setFlags(16L);
        gcdObj.setObjectType(GCDObjectType.FIXED_CONTENT_DEVICE);
        gcdObj.putStringValue(GCDAttributeId.ACTUAL_CLASS_NAME, obj.getClassName());
    }

    protected void updateProperty(GCDObject gcdObj, PropertyImpl prop)
    {
        // The whole SiteSettings list is validated before SiteSettingsPersister writes anything,
        // so one mismatched entry prevents writing any of them. Every other property goes to the
        // base mapping.
        if ("SiteSettings".equals(prop.getPropertyName()))
        {
            //if site setting class is not match with fcd class, then throw exception.
            validateSiteSettingsClasses(prop.getDependentObjectListValue());

            SiteSettingsPersister ssp = new SiteSettingsPersister(this, gcdObj,
                                                                  prop.getDependentObjectListValue());
            ssp.updateDependents();
        }
        else
        {
            super.updateProperty(gcdObj, prop);
        }
    }
    
    //If site setting class does not match FCD class then raise exception
    private void validateSiteSettingsClasses(List ssl)
    {
        // The device class decides the single settings type allowed in the list: Centera, Image
        // Services or CFS settings for the matching device classes. For any other device class,
        // expectedClass stays false. Such a device then throws E_CONSTRAINT_VIOLATED for any
        // non-empty list, while an empty list passes.
        Id fcdClassId = classInfo.getClassId();
        
        for (int i = 0; i < ssl.size(); i++)
        {
            boolean expectedClass = false;
            EngineObjectImpl eoi = (EngineObjectImpl) ssl.get(i);

            if (fcdClassId.equals(Constants.Class_CenteraFixedContentDevice))
            {
                expectedClass = eoi instanceof CenteraSiteSettings;
            }
            else if (fcdClassId.equals(Constants.Class_IMFixedContentDevice))
            {
                expectedClass = eoi instanceof ImageServicesSiteSettings;
            }
            else if (fcdClassId.equals(Constants.Class_IICEFixedContentDevice))
            {
                expectedClass = eoi instanceof CFSSiteSettings;
            }
            
            if (!expectedClass)
                throw new EngineRuntimeException(ExceptionCode.E_CONSTRAINT_VIOLATED,
                                                 null,
                                                 ExceptionContext.PERSIST_HOMOGENEOUS_INSTANCES,
                                                 new Object[] {"SiteSettings"} );
        }
    }
    
    protected PropertyFilter getPreloadObjectFilter()
    {
        // Excludes ImageServicesClassDescriptions from whatever the base filter preloads.
        PropertyFilter pf = super.getPreloadObjectFilter();
        pf.addExcludeProperty("ImageServicesClassDescriptions");
        return pf;
    }

    /**
     * Validate the properties being updated.
     */
    protected void validateProperties()
    {
        super.validateProperties();
        
        Id fcdClassId = classInfo.getClassId();

        //if upgrade admin tool does not do the following connection validation of the fcd.
        if(!obj.getPropertiesImpl().isPropertyPresent("@40UpgradeSR"))
        { 
            // Getting the provider is the connection check: an exception from getProviderForCreate
            // leaves this method before any retention validation runs.
            if (executeChangeOp == ExecuteChangeOperation.CREATE)
            {
                FixedContentProvider fcp = null;
                try
                {
                    fcp = FixedContentProviderCache.getProviderForCreate((FixedContentDevice) obj);
                
                    if (logger.isDetailTraceEnabled())
                        logger.traceDetail("FixedContentDevicePersister CREATE " +
                                "connection validated.  Now disconnecting " + fcp);
                }
                finally 
                {
                    // For every class except Centera, the provider obtained only for the check is
                    // shut down, whether the try body finished or threw. If provider creation
                    // failed, fcp is still null and nothing is shut down.
                    if (false == fcdClassId.equals(Constants.Class_CenteraFixedContentDevice) && fcp != null)
                    {
                        fcp.processShutdown(1);
                    }
                }
            }
            // Update follows the same pattern with getProviderForUpdate. executeChangeOp holds a
            // single value, so at most one of the two branches runs per call.
            if (executeChangeOp == ExecuteChangeOperation.UPDATE)
            {
                FixedContentProvider fcp = null;
                try
                {
                    fcp = FixedContentProviderCache.getProviderForUpdate((FixedContentDevice)obj);

                    if (logger.isDetailTraceEnabled())
                        logger.traceDetail("FixedContentDevicePersister UPDATE " +
                            "connection validated.  Now disconnecting " + fcp);
                }
                finally 
                {
                	//Dont disconnect if it is a Centera FCD
                    if (false == fcdClassId.equals(Constants.Class_CenteraFixedContentDevice) && fcp != null)
                        fcp.processShutdown(1);
                }
            }
        } //Upgrade 4.0 check
        
        
       // Retention checks run only for CREATE and UPDATE.
       if (executeChangeOp != ExecuteChangeOperation.DELETE && executeChangeOp != ExecuteChangeOperation.NOTHING)
        {
            boolean anyRetentionPropModified = false;
            // Each property is validated in a separate call rather than a short-circuited
            // expression, so every dirty retention property gets its own range check. The cross
            // checks below run only when at least one of the three is dirty.
            boolean retentionPropModified = validateRetentionProperty("DefaultRetentionDays");
            anyRetentionPropModified = anyRetentionPropModified || retentionPropModified;
    
            retentionPropModified = validateRetentionProperty("MinimumRetentionDays");
            anyRetentionPropModified = anyRetentionPropModified || retentionPropModified;
    
            retentionPropModified = validateRetentionProperty("MaximumRetentionDays");
            anyRetentionPropModified = anyRetentionPropModified || retentionPropModified;
            
            if (anyRetentionPropModified)
            {
                // -2 lies outside every value the checkX tests accept, so a property with no value
                // set takes part in no comparison below.
                int defRetentionDays = -2;
                Property prop = obj.getPropertyWithValueSet("DefaultRetentionDays");
                if (prop != null)
                    defRetentionDays = prop.getInteger32Value();
        
                int minRetentionDays = -2;
                prop = obj.getPropertyWithValueSet("MinimumRetentionDays");
                if (prop != null)
                    minRetentionDays = prop.getInteger32Value();
        
                int maxRetentionDays = -2;
                prop = obj.getPropertyWithValueSet("MaximumRetentionDays");
                if (prop != null)
                    maxRetentionDays = prop.getInteger32Value();
        
                // Only check values that have been set
                boolean checkMin = ((minRetentionDays >= 0) || (minRetentionDays == -1));
                boolean checkMax = ((maxRetentionDays >= 0) || (maxRetentionDays == -1));
                boolean checkDef = ((defRetentionDays >= 0) || (defRetentionDays == -1));
        
                // min Retention cannot be more than max retention day
                // But if max retention day is specified as -1 then its approved
                if (checkMin && checkMax && (maxRetentionDays >= 0))
                {
                    if ((minRetentionDays > maxRetentionDays) || (minRetentionDays == -1))
                        throw new EngineRuntimeException(ExceptionCode.E_BAD_VALUE,
                                                         null,
                                                         ExceptionContext.PERSIST_INVALID_RETENTION_DAYS_MINIMUM_MAXIMUM,
                                                         new Object[] { Integer.valueOf(minRetentionDays), Integer.valueOf(maxRetentionDays)});
                }
        
                // Min Retention cannot be more than default retention day
                // but if default retention day is -1 then min retention day is approved
                if (checkMin && checkDef)
                {
                    // Example: min 30 with default 7 throws, and min -1 with default 7 throws. Any
                    // min with default -1 passes, because defRetentionDays >= 0 fails.
                    if (((minRetentionDays > defRetentionDays) || (minRetentionDays == -1)) && (defRetentionDays >= 0))
                    {
                        throw new EngineRuntimeException(ExceptionCode.E_BAD_VALUE,
                                                         null,
                                                         ExceptionContext.PERSIST_INVALID_RETENTION_DAYS_MINIMUM_DEFAULT,
                                                         new Object[] { Integer.valueOf(minRetentionDays), Integer.valueOf(defRetentionDays)});
                    }
                }
        
                // Default retention days cannot be greater than max retention days
                // but if max retention days is set to infinity then that is ok
                if (checkDef && checkMax)             
                {
                    // Example: default 400 with max 365 throws, and default -1 with max 365
                    // throws. Max -1 lets any default through.
                    if (((defRetentionDays > maxRetentionDays) || (defRetentionDays == -1)) && (maxRetentionDays >= 0))
                    {
                        throw new EngineRuntimeException(ExceptionCode.E_BAD_VALUE,
                                                         null,
                                                         ExceptionContext.PERSIST_INVALID_RETENTION_DAYS_DEFAULT_MAXIMUM,
                                                         new Object[] { Integer.valueOf(defRetentionDays), Integer.valueOf(maxRetentionDays)});
                    }
                }
            }
        } // not deleting and not NOTHING
    }
    
    /**
     * Returns true when the named property is present and dirty, whether or not it holds a value.
     * A null value skips the range check but still counts as modified. A non-null value that
     * StorageAreaPersister.isRetentionValueValid rejects throws E_BAD_VALUE naming the property
     * and value.
     */
    private boolean validateRetentionProperty(String name)
    {
        boolean modified = false;
        if (obj.getPropertiesImpl().isPropertyPresent(name))
        {
            Property prop = obj.getPropertiesImpl().get(name);
            if (prop.isDirty())
            {
                modified = true;
                Integer retentionVal = prop.getInteger32Value();
                if ((retentionVal != null) && (StorageAreaPersister.isRetentionValueValid(retentionVal) == false))
                {
                    throw new EngineRuntimeException(ExceptionCode.E_BAD_VALUE,
                                                     null,
                                                     ExceptionContext.PERSIST_INVALID_PROPERTY_VALUE,
                                                     new Object[] {name, retentionVal});
                }
            }
        }
        return modified;
    }
    protected void postExecuteChange()
    {
    	Id fcdClassId;

        // Only a CREATE of an IICE or CMOD device class builds a federation database; other
        // operations and classes do nothing here. The two data source names come from the device's
        // own properties and are passed with the class id.
        if (executeChangeOp == ExecuteChangeOperation.CREATE)
        {
            fcdClassId = classInfo.getClassId();

            if (true == fcdClassId.equals(Constants.Class_IICEFixedContentDevice)
                || true == fcdClassId.equals(Constants.Class_CMODFixedContentDevice))
            {
                String fdbJndiName = obj.getPropertiesImpl().getStringValue("FederationJNDIDataSource");
                String fdbJndiNameXA = obj.getPropertiesImpl().getStringValue("FederationJNDIXADataSource");

                //Create the federation database for this device.
                CFSDatabaseCreator dbc = new CFSDatabaseCreator(fdbJndiName, fdbJndiNameXA, fcdClassId);
                dbc.create(true);
            }
        }
    }

    /*
     * Overriding this method so that when a FCD is deleted we ensure that
     * this fcd is not referenced by any Storage Area or repository. We raise an exception if found one.
     */
    protected void executeDelete()
    {
        // Error messages name the device by its DisplayName when a value is set, and otherwise by
        // its object id string.
        String fcdName = obj.getObjectId().toString();
        
        if (obj.getProperties().isPropertyPresent("DisplayName"))
        {
            Property prop = obj.getPropertyWithValueSet("DisplayName");
            if (prop != null)
                fcdName = prop.getStringValue();
        }

        // Check if this FCD is referenced by some SA
        String referencedSAs = checkStorageAreaReference(obj.getObjectId());
        // Storage areas are checked before repositories, so when both refer to the device only the
        // storage area error is raised. Only an unreferenced device reaches the base delete.
        if (referencedSAs != null)
        {
            throw new EngineRuntimeException(ExceptionCode.E_OBJECT_REFERENCED, 
                                             null,
                                             ExceptionContext.CONTENT_FCD_DELETE_FAILURE_DUE_TO_REFERENCED_SA,
                                             new Object[] { fcdName, referencedSAs });
        }
        
        // Check if this FCD is referenced by some repository
        Id repoId = ReplicationUtil.getRepositoryIdFromFCD(obj.getObjectId());
        if (repoId != null)
        {
            throw new EngineRuntimeException(ExceptionCode.E_OBJECT_REFERENCED, 
                                             null,
                                             ExceptionContext.CONTENT_FCD_DELETE_FAILURE_DUE_TO_REFERENCED_REPOS,
                                             new Object[] { fcdName, repoId });
        }
        super.executeDelete();

    }
    
    /*
     * Returns a comma-separated list of the FixedStorageAreas referencing this
     * FixedContentDevice, or null if there are none
     */
    private String checkStorageAreaReference(Id fcdId)
    {
        // Stays null until the first match. That lets the method return null when nothing refers
        // to the device and put separators only between names. Example: matches A then B give "A,
        // B".
        StringBuffer referencedSAs = null;
        PropertyFilter pf = new PropertyFilter();
        // Only FixedContentDevice and DisplayName are fetched for each storage area, which is
        // enough for the comparison and the message.
        pf.addIncludeProperty(1, null, null, "FixedContentDevice", null);
        pf.addIncludeProperty(1, null, null, "DisplayName", null);
        // Get list of all object stores
        List objStores = GCDHelper.getRawObjectStores();
        // Run as SYSTEM
        boolean securityEnablement = CallState.getCallContext().setSecurityCheckingDisabled(true);
        // The finally restores the previous security checking state even when a store lookup
        // throws.
        try
        {
            for (int i = 0; i < objStores.size(); i++)
            {
                GCDObject gcdOS = (GCDObject)objStores.get(i);
                Id osId = gcdOS.getIdValue(GCDAttributeId.OBJECT_ID, 0);
                if (osId != null)
                {
                    DBContext dbCtx = null;
                    try
                    {
                        // Each object store gets its own local transaction around the fetch of its
                        // StorageAreas, committed and closed once all its areas have been scanned.
                        dbCtx = CallState.getCallContext().beginLocalTransaction(osId);
                        Domain d = CallState.getCallContext().getDomain();
                        ObjectStoreImpl objOS = (ObjectStoreImpl) Factory.ObjectStore.getInstance(d, osId);
                        Property sasProp = objOS.fetchProperty("StorageAreas", pf);
                        StorageAreaSet sas = (StorageAreaSet)sasProp.getIndependentObjectSetValue();
                        // Iterator on all Storage Areas for an ObjectStore
                        Iterator iter = sas.iterator();
                        while (iter.hasNext())
                        {
                            //check if this FSA is referencing this FCD
                            StorageAreaImpl sai = (StorageAreaImpl)iter.next();
                            // Only fixed storage areas are inspected for a FixedContentDevice
                            // reference; other storage area kinds are passed over.
                            if (sai instanceof FixedStorageArea)
                            {               
                                Id fsaFcdId = sai.getProperties().getIdValue("FixedContentDevice");
                                if (fsaFcdId != null)
                                {
                                    if (fcdId.equals(fsaFcdId ))
                                    {
                                        // This FCD is referenced
                                        if (referencedSAs == null)
                                        {
                                            referencedSAs = new StringBuffer();
                                        }
                                        else
                                        {
                                            referencedSAs.append(", ");
                                        }
                                        // An area whose DisplayName was not loaded is listed by
                                        // its object id instead.
                                        if (sai.getProperties().isPropertyPresent("DisplayName"))
                                            referencedSAs.append(sai.get_DisplayName());
                                        else
                                            referencedSAs.append(String.valueOf(sai.getObjectId()));
                                    }
                                }
                            }
                        }
                        dbCtx.commitConnection();
                        dbCtx.close();
                    }
                    catch (EngineRuntimeException ere)
                    {
                        // The transaction is rolled back and closed, and the engine exception is
                        // rethrown as is, which ends the scan of the remaining stores.
                        if (dbCtx != null)
                        {
                            dbCtx.rollbackConnection();
                            dbCtx.close();
                        }
                        throw ere;
                    }
                    catch (Exception ex)
                    {
                        // Any other exception gets the same rollback and close, then is wrapped as
                        // E_UNEXPECTED_EXCEPTION with the original as its cause.
                        if (dbCtx != null)
                        {
                            dbCtx.rollbackConnection();
                            dbCtx.close();
                        }

                        EngineRuntimeException ere = new EngineRuntimeException(ex, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
                        throw ere;
                    }
                }
            }

        }
        finally
        {
            // Restore the previous security checking state
            CallState.getCallContext().setSecurityCheckingDisabled(securityEnablement);
        }
        if (referencedSAs != null)
        {
            return referencedSAs.toString();
        }
        return null;
    }

}
