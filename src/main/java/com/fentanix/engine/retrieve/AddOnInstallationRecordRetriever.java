package com.fentanix.engine.retrieve;

import com.fentanix.api.admin.AddOnInstallationRecord;
import com.fentanix.api.collection.EngineCollection;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.util.Id;
import com.fentanix.engine.gcd.GCDAttributeId;
import com.fentanix.engine.gcd.GCDHelper;
import com.fentanix.engine.gcd.GCDObject;
import com.fentanix.engine.gcd.GCDObjectType;
import com.fentanix.engine.metadatacache.ObjectStoreCache;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class deals with retreiving AddOnInstallationRecord objects or the 
 * AddOnInstallationRecords property.
 *
 */
public class AddOnInstallationRecordRetriever
    extends DependentGCDRetriever
{
    /**
     * This is the map of EngineObject property names to the GCD property information.
     */
    
    public static final Map GCDProperties = new HashMap();

    static
    {
        GCDProperties.put("Id", new GCDHelper.GCDProperty(GCDAttributeId.OBJECT_ID, Id.class));
        // No value type is given for AddOn, unlike the other entries.
        GCDProperties.put("AddOn", new GCDHelper.GCDProperty(GCDAttributeId.ADDON, null));
        GCDProperties.put("Installer", new GCDHelper.GCDProperty(GCDAttributeId.INSTALLER, String.class));
        GCDProperties.put("InstallationDate", new GCDHelper.GCDProperty(GCDAttributeId.INSTALLATION_DATE, Date.class));
        GCDProperties.put("InstallationReport", new GCDHelper.GCDProperty(GCDAttributeId.INSTALLATION_REPORT, String.class));
        GCDProperties.put("InstallationStatus", new GCDHelper.GCDProperty(GCDAttributeId.INSTALLATION_STATUS, Integer.class));
        GCDProperties.put("AddOnName", new GCDHelper.GCDProperty(GCDAttributeId.ADDON_NAME, String.class));
    }

    /**
     * Only the AddOnInstallationRecord class name is mapped. getObjectType(String) returns null
     * for any other name.
     */
    private final static Map NameToObjectType;

    static
    {        
        NameToObjectType = new HashMap();  
        NameToObjectType.put("AddOnInstallationRecord", GCDObjectType.INSTALLATION_RECORD);
    }    

    /**
     * Gets the GCD property map - implement the abstract method.
     *
     * @return The map.
     */
    
    public Map
    getGCDPropertyMap()
    {
        return GCDProperties;
    }

    /**
     * Gets the GCD object type for the InstallationRecordsCollection class.
     *
     * @return The object type
     */
    
    public GCDObjectType getObjectType()
    {
        // This instance method returns the collection type, while the static overload returns the
        // record type for a class name.
        return GCDObjectType.INSTALLATION_RECORDS_COLLECTION;
    }

    /**
     * Gets the GCD object type for the given class name.
     *
     * @return The object type
     */

    public static GCDObjectType getObjectType(String className)
    {
        return (GCDObjectType)NameToObjectType.get(className);
    }

    /**
     * Validate the parent object for this multi value dependent - it can be only 
     * be ObjectStore.
     *
     * @param objType The object type of the object we are fetching.
     * @param parentName if not ObjectStore - throw.
     */
    
    protected void
    validateParentObject(
        Id objType,
        String parentName)
    {
        // The comparison is exact and case sensitive. The error reports the fetched object's type,
        // not the parent name.
        if (!parentName.equals("ObjectStore"))
        {
            throw new EngineRuntimeException(ExceptionCode.E_INVALID_OBJECT_TYPE, objType);
        }        
    }

    /**
     * Gets the collection object from the base retriever - called when
     * the property being retrieved is the triggering property.
     *
     * @param osc The object type cache.
     * @param recLevel The recursion level of the parent.
     * @param obj The parent object.
     * @param pf The property filter in play.
     */
    
    protected EngineCollection
    getDependentList(
        ObjectStoreCache osc,
        int recLevel,
        GCDObject obj,
        PropertyFilter pf)
    {
        // The records are exposed on the parent through the AddOnInstallationRecords property.
        return super.getDependentList(
                    osc, recLevel, obj, pf, AddOnInstallationRecord.class,
                    "AddOnInstallationRecords");
    }

    /**
     * This is the hook to actually get the collection of GCDObject objects
     * of the class in question. This is an abstract method from DependentGCDRetriever.
     *
     * @param obj The parent or owning object.
     * @return The List holding the installation records collection object.
     */
    
    protected List 
    getCollection(GCDObject obj)
    {
        // The same static builder is also used outside this retriever.
        return getAddOnInstallationRecords(obj); 
    }

    /**
     * Gets if the add on with the given object id is
     * installed on the given object store.
     * @param objectStoreId the ostore to check
     * @param addonId the id of the addon to check for
     * @return true if it is installed, false otherwise.
     */
    
    public static boolean
    isAddOnInstalled(
        Id objectStoreId,
        Id addonId)
    {
        ObjectStoreCache osc = ObjectStoreCache.getObjectStoreCache(objectStoreId);
        
        // The answer comes from the object store cache, not from the GCD.
        return osc.isAddOnInstalled(addonId);        
    }
    
    /**
     * Stuff a GCDObject with information loaded from the ObjectStoreCache. This 
     * is static for fetching this info for other purposes
     * @param objStore - the store to get the data for.
     * @return the collection of objects.
     */
    
    public static List
    getAddOnInstallationRecords(
        GCDObject objStore)
    {
        // The returned list always holds exactly one GCD object: the collection that wraps every
        // record. It does so even when there are no records.
        ArrayList list = new ArrayList();
        
        GCDObject collection = new GCDObject();
        
        list.add(collection);
        
        collection.setObjectType(GCDObjectType.INSTALLATION_RECORDS_COLLECTION);
            
        // add in reference to a cache of AddOnInstallationRecord's
        ObjectStoreCache osc = ObjectStoreCache.getObjectStoreCache(objStore.getId());
        
        // The records are built from the object store cache. GCD is consulted only for add-on
        // names.
        List cachedAOIRs = osc.getAddOnInstallationRecords();

        for (int i = 0; i < cachedAOIRs.size(); i++)
        {
            com.fentanix.engine.metadatacache.AddOnInstallationRecord cachedAoir = 
                (com.fentanix.engine.metadatacache.AddOnInstallationRecord)cachedAOIRs.get(i);
            
            GCDObject installRecord = new GCDObject();
            
            installRecord.setObjectType(GCDObjectType.INSTALLATION_RECORD);
            
            //object id
            
            installRecord.putIdValue(GCDAttributeId.OBJECT_ID, cachedAoir.getObjectId());
            
            //installer
            
            installRecord.putStringValue(GCDAttributeId.INSTALLER, cachedAoir.getInstaller());
            
            //install date
            
            installRecord.putDateValue(GCDAttributeId.INSTALLATION_DATE, cachedAoir.getInstallDate());
            
            //install status
            
            installRecord.putIntegerValue(GCDAttributeId.INSTALLATION_STATUS, cachedAoir.getInstallStatus());
            
            //install report
            
            installRecord.putStringValue(GCDAttributeId.INSTALLATION_REPORT, cachedAoir.getInstallReport());
            
            //add on + add on name            
            
            // use the cached addon id to get the actual addon object
            
            Id addOnId = cachedAoir.getAddOnId();
            
            // The add-on id is stored whether or not the add-on object can be found.
            installRecord.putIdValue(GCDAttributeId.ADDON, addOnId);
            
            // get the actual addon object from GCD
            
            GCDObject addOn = GCDHelper.getObjectNoError(addOnId);

            // if we found the add on, set the name. If the add-on object is 
            // not found, the Add On Install Record keeps the add on id but
            // gets no add on name.
            
            if (addOn != null)
            {
                // The name is taken from the add-on's first display name value.
                installRecord.putStringValue(GCDAttributeId.ADDON_NAME, 
                        addOn.getStringValue(GCDAttributeId.DISPLAY_NAME, 0));
            }
           
            // The records are added in the order of the cached list.
            collection.addObject(installRecord);
        }
        
        return list;
    }
}
