package com.fentanix.engine.content;

import com.fentanix.api.action.MoveContent;
import com.fentanix.api.collection.DependentObjectList;
import com.fentanix.api.collection.StorageAreaSet;
import com.fentanix.api.constants.ResourceStatus;
import com.fentanix.api.core.ContentTransfer;
import com.fentanix.api.core.IndependentlyPersistableObject;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.property.Property;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.core.ContentTransferImpl;
import com.fentanix.apiimpl.core.DatabaseStorageAreaImpl;
import com.fentanix.apiimpl.core.EngineObjectImpl;
import com.fentanix.apiimpl.core.FileStorageAreaImpl;
import com.fentanix.apiimpl.core.FixedStorageAreaImpl;
import com.fentanix.apiimpl.core.ListUpdate;
import com.fentanix.apiimpl.core.StorageAreaImpl;
import com.fentanix.apiimpl.core.StoragePolicyImpl;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.property.PropertyContentImpl;
import com.fentanix.apiimpl.query.parser.SimpleNode;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.dbpersist.DBStatementList;
import com.fentanix.engine.metadatacache.ClassInfo;
import com.fentanix.engine.metadatacache.ObjectStoreCache;
import com.fentanix.engine.queueitem.FilterProcessor;
import com.fentanix.engine.util.Logger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * This class is part of a set of classes which handle storage and retrieval of
 * content. It provides static utility methods for use by other classes.
 */
public class ContentStorage {
    private static Logger logger = Logger.getLogger(ContentStorage.class, SubSystem.ContentStorage);
    
    // set of special string constants used throughout these classes 
    private static final String CONTENT = "Content";
    /**
     * Internal-member key set to TRUE on a ContentTransferImpl whose content value is a federated
     * URL.
     */
    public static final String INTERNAL_FEDERATED = "internal-federated";
    /**
     * 100 * 1024 + 1 = 102,401 bytes.
     */
    private static final int DETERMINE_LENGTH_BUFFER_SIZE = 100*1024 + 1;  // 100KiB + 1
    
    /**
     * Per-thread list of the temporary streams made for stream content;
     * closeContentTransferStreams closes them and clears this for the thread.
     */
    private static ThreadLocal tlStreamList = new ThreadLocal(); 
    private static Random randomSA = new Random();
    
    /**
     * Gets the content area object for creating new content (the area is
     * determined by other object properties in that order - StorageArea,
     * then StoragePolicy, then the default database storage area of the ObjectStore).
     * 
     * @param osId The ObjectStore ID
     * @param obj The file object to be used to find a content area
     * @return the Content Area object appropriate for the input object
     */
    public static BaseContentArea getContentArea(
            Id osId, EngineObjectImpl obj){
        Id saId=null;
        StorageAreaImpl sa;
        
        StorageAreaCache saCache = StorageAreaCache.getStorageAreaCacheForObjectStore(osId);

        // A StorageArea ID that is not in the cache is ignored, and selection moves on to the
        // StoragePolicy.
        if (obj.getProperties().isPropertyPresent("StorageArea")){
            Id id = obj.getProperties().getIdValue("StorageArea");
            if (null != id) {
                sa = saCache.getStorageArea(id);
                if (null != sa) 
                    saId = sa.get_Id();
            }
        }
        StoragePolicyImpl sp = null;
        if (null == saId && obj.getProperties().isPropertyPresent("StoragePolicy")){
            Id id = obj.getProperties().getIdValue("StoragePolicy");
            if (null != id) {
                sp = getStoragePolicyFromPolicyIdNoException(osId, id);
                if (null != sp){
                    saId = getStorageAreaId(osId, sp);
                }
            }
        }
        // The default database area is used only when no policy was resolved. A policy that
        // resolves but has no open area leaves saId null with sp set, and the call below then
        // throws E_OBJECT_NOT_FOUND instead of falling back.
        if (null == saId && null == sp ){
            DatabaseStorageAreaImpl dbSa = saCache.getDefaultDatabaseStorageArea();
            saId = (dbSa == null)? null: dbSa.get_Id();
        }
        
        return getContentArea(osId, saId, null);
    }
       
    /**
     * Gets the Content Area object that would be used to add a new
     * content object in the context of the policy ID.
     * 
     * @param osId ID of the ObjecStore
     * @param spId The ID of the storage policy
     * @return  The Content Area object.
     */
    protected static BaseContentArea getContentAreaFromPolicyId(Id osId, Id spId) {
        
        StoragePolicyImpl sp = getStoragePolicyFromPolicyId(osId, spId);

        Id saId = getStorageAreaId(osId, sp);
        
        // Null means the policy has no open storage area; an unknown policy throws instead.
        if (null == saId) {
            logger.traceDetail("didn't select an area from the storage policy: " + sp.get_DisplayName());
            return null;
        }

        return getContentArea(osId, saId, null);
    }

    /**
     * Picks the first standby content area from the input StoragePolicy id
     * 
     * @param osId ID of the ObjecStore
     * @param spId The ID of the storage policy
     * @return  The Standby Content Area object.
     */
    protected static BaseContentArea getStandbyAreaFromPolicy(Id osId, Id spId) {
        
        // An unknown policy throws here, so the NoException caller can still throw.
        StoragePolicyImpl sp = getStoragePolicyFromPolicyId(osId, spId);

        Id saId = null;

        StorageAreaCache saCache = StorageAreaCache.getStorageAreaCacheForObjectStore(osId);
        // Only STANDBY areas are kept, and the first one in the cache set's iteration order is
        // taken; CmStandbyActivationPriority is not consulted here.
        List filteredSA = filterStorageAreas(osId, getPolicyFilter(sp), saCache.getStorageAreaSet(), false, true, false, false);
        if (0 == filteredSA.size()) {
            return null;
        }
        StorageAreaImpl sa = (StorageAreaImpl)filteredSA.get(0);
        saId = sa.get_Id();

        if (null == saId) {
            logger.traceDetail("getStandbyAreaFromPolicy didn't select a standby area from the storage policy: " + sp.get_DisplayName());
            return null;
        }
        logger.traceDetail("getStandbyAreaFromPolicy selected storage area " +
                saId + " '" +
                sa.get_DisplayName() +
                "' from available standbys.");

        return getContentArea(osId, saId, null);
    }

    /**
     * Picks an open storage area from the input StoragePolicy id and returns
     * the internal storage area object, or null if none is found.
     * 
     * @param osId ID of the ObjecStore
     * @param spId The ID of the storage policy
     * @return  The storage area object.
     */
    public static StorageAreaImpl getStorageAreaFromPolicyIdNoException(Id osId, Id spId){
        // The area is picked at random among the policy's open areas, as in getStorageAreaId. An
        // unknown policy still throws.
        StoragePolicyImpl sp = getStoragePolicyFromPolicyId( osId, spId);
        
        Id saId = getStorageAreaId(osId,sp);
    
        return getStorageAreaNoException(osId, saId);
    }
    
    /**
     * Picks the first standby storage area from the input StoragePolicy id that
     * can be used, requests its transition to open, and returns the internal
     * storage area object.
     * 
     * @param osId ID of the ObjecStore
     * @param spId The ID of the storage policy
     * @return  The Standby storage area object.
     */
    public static StorageAreaImpl getStandbyStorageAreaFromPolicyIdNoException(Id osId, Id spId){
        StorageAreaImpl saImpl=null;
        
        BaseContentArea ca = getStandbyAreaFromPolicy( osId, spId);
        
        // The storage area is looked up before the transition to OPEN is requested on the content
        // area. Null is returned when the policy has no standby area.
        if(ca !=null) {
			saImpl = getStorageAreaNoException(osId, ca.getStorageAreaId());
			logger.traceDetail("request transition of Standby area to Open: " + ca.getStorageAreaId());
			ca.setResourceStatus(ResourceStatus.OPEN);
                }
        return saImpl;
    }

    /**
     * returns list of standby storage areas with the lowest priority
     * 
     * @param osId ID of the ObjecStore
     * @param spId The ID of the storage policy
     * @return list of standby ids
     */
    public static List getLowestPriorityStandbySAFromPolicyId(Id osId, Id spId) {
        List sortedSA = new ArrayList();
        
        // An unknown policy gives an empty list rather than an exception, as does a policy with no
        // standby areas.
        StoragePolicyImpl sp = getStoragePolicyFromPolicyIdNoException(osId, spId);
        if (sp==null)
            return sortedSA;    
        StorageAreaCache saCache = StorageAreaCache.getStorageAreaCacheForObjectStore(osId);
        List filteredSA = filterStorageAreas(osId, getPolicyFilter(sp), saCache.getStorageAreaSet(), false, true, false, false);
        if (0 == filteredSA.size()) {
            return sortedSA;
        }
        int lowestPriority = -1;
        for (int entry = 0; entry < filteredSA.size(); entry++) {
            StorageAreaImpl sa = (StorageAreaImpl)filteredSA.get(entry);
            int priority = 0;
            if(sa.getProperties().isPropertyPresent("CmStandbyActivationPriority")) {
                Integer StandbyPriority = sa.get_CmStandbyActivationPriority();
                if(StandbyPriority != null)
                    priority = StandbyPriority;
            }
            // The -1 start value marks that no area has been seen yet. A missing or null
            // CmStandbyActivationPriority counts as 0. Areas equal to the current lowest are
            // appended, and a lower one discards the list and starts over. For example, priorities
            // 3, 1, 1 give the IDs of the two areas with priority 1.
            if (lowestPriority == -1 || priority == lowestPriority) {
                sortedSA.add(sa.get_Id());
                lowestPriority = priority;
            }
            else {
                if (priority < lowestPriority) {
                    sortedSA.clear();
                    sortedSA.add(sa.get_Id());
                    lowestPriority = priority;
                }
            }
        }
        return sortedSA;
    }
    
    /**
     * returns true if the storage area is part of the policy or false
     * 
     * @param osc ObjectStoreCache of the object store
     * @param sp The storage policy to be checked
     * @param sa The storage area to be checked
     * @return True if the given storage area is part of the given policy or false
     * 
     */
    public static boolean storageAreaIsMemberOfPolicy(
            ObjectStoreCache osc,
            StoragePolicyImpl sp,
            StorageAreaImpl sa) {
        // Resource status is not checked here, so an area can be a member of the policy whatever
        // its current status.
        CompiledFilter cf = getPolicyFilter(sp);
        ClassInfo ci = osc.getClassInfo(sa.getObjectReference().getClassIdentity());
        FilterProcessor processor = new FilterProcessor(cf.filter, osc, ci);
        if (processor.evaluateFilter(cf.whereClause, sa)) 
            return true;
        return false;
    }
    
    /**
     * Given a list of content elements, finds the storage area of the
     * first content transfer whose content is a non-federated string value.
     * 
     * @param contentElements list of content elements
     * 
     * @return Storage Area
     */
    public static StorageAreaImpl getStorageAreaForContentElements(
                                                                    List contentElements){
        StorageAreaImpl sa = null;

        // go through the content elements in the list
        for (Iterator iter = contentElements.iterator(); iter.hasNext();) {
            ListUpdate lu = (ListUpdate)iter.next();
           
            // Only content transfers whose Content property is dirty and set are considered; other
            // list entries are ignored.
            if ( !(lu.getObject() instanceof ContentTransferImpl) ){
                continue;
            }
            
            // get the dirty property with value set
            ContentTransfer ct = (ContentTransfer)lu.getObject();
            Property contentProp = ((EngineObjectImpl) ct).getDirtyPropertyWithValueSet(CONTENT);
            if ( null == contentProp){
                continue;
            }
            
            // if this is a not a String (but could be a stream) continue
            Object contentValue = contentProp.getObjectValue();
            if ( !(contentValue instanceof String) ){
                continue;
            }
             
            // if this is not a federated URL
            String fxPrefix = "x-FileNetFCS:"; 
            String value = (String) contentValue;
            // The federated prefix is matched case-insensitively. Federated values and non-String
            // values, such as streams, are skipped, and null is returned when every element is
            // skipped.
            if ( false == value.regionMatches(true, 0, fxPrefix, 0, fxPrefix.length())){
                
                BaseContentArea ca = PutContentHandler.getContentArea(value);        

                sa = ca.getStorageArea();
                
                break;
            }
        }
        return sa;
    }

    /**
     * Gets the content area object for the DefaultDatabaseStorageArea in input ObjectStore
     * 
     * @param osId The ObjectStore ID
     * @return the BaseContent area for the default database storage area.
     */
    protected static BaseContentArea getDefaultContentArea(Id osId){
        StorageAreaCache saCache = StorageAreaCache.getStorageAreaCacheForObjectStore(osId);
        DatabaseStorageAreaImpl dbSa = saCache.getDefaultDatabaseStorageArea();
         
        // Null is returned, not thrown, when the object store has no default database storage
        // area.
        return getContentAreaNoException(osId, (dbSa == null)? null: dbSa.get_Id());
    }
    
    /**
     * Gets the content area object for the passed storage area ID.  See the doc
     * for getContentArea(Id, Id, String)
     * 
     * @param osId The ObjectStore ID
     * @param idSA The storage area ID
     * @return the Content Area object appropriate for the input storage area
     */
    public static BaseContentArea getContentArea(Id osId, Id idSA){
        return getContentArea(osId, idSA, null);
    }

    /**
     * Gets the content area object for the passed storage area display name
     * 
     * @param osId The ObjectStore ID
     * @param displayName The storage area display name
     * @return the Content Area object appropriate for the input storage area
     */
    public static BaseContentArea getContentAreaByName(Id osId, String displayName) {
        // get the storage area cache
        StorageAreaCache saCache = StorageAreaCache.getStorageAreaCacheForObjectStore(osId);
        if ( null == saCache){
            throw new EngineRuntimeException(ExceptionCode.E_OBJECT_NOT_FOUND, null, ExceptionContext.E_OBJECT_STORE_NOT_FOUND, 
                new Object[] {osId});
        }
        
        // search for a storage area that has the same name (case insensitive)
        for (Iterator iter = saCache.getStorageAreaSet().iterator(); iter.hasNext();) {
            StorageAreaImpl saImpl = (StorageAreaImpl) iter.next();
        
            if ( saImpl.get_DisplayName().equalsIgnoreCase(displayName) ){
                return getContentArea(osId, saImpl.get_Id(), null);
            }
        }
        
        // no SA with a matching name was found, throw
        throw new EngineRuntimeException(ExceptionCode.E_OBJECT_NOT_FOUND, null, 
            ExceptionContext.CONTENT_STORAGE_AREA_NOT_FOUND, new Object[] {displayName, ""});
    }

    /**
     * Gets the storage area impl for the given storage location.
     * 
     * @param osId The object store ID
     * @param storageLocation The storage location of the ContentReference
     * @return the storage area impl for the given storage location
     */
    public static StorageAreaImpl getStorageAreaForStorageLocation(
                                                                   Id osId, 
                                                                   String storageLocation)
    {
        Id idSA = getStorageAreaIdForStorageLocation(osId, storageLocation);
        
        return ContentStorage.getStorageAreaNoException(osId, idSA);
    }

    /**
     * Gets the storage area ID for the given storage location: the default
     * database storage area for "FNDB:/", or the ID following "FNFS:/".
     * 
     * @param osId The object store ID
     * @param storageLocation The storage location of the ContentReference
     * @return the storage area ID for the given storage location, or null
     */
    public static Id getStorageAreaIdForStorageLocation(
                                                         Id osId, 
                                                         String storageLocation)
    {
        Id idSA = null;
        // The database location carries no ID, so it always maps to the default database storage
        // area, or to null when there is none.
        if ("FNDB:/".equalsIgnoreCase(storageLocation)){
            StorageAreaCache saCache = StorageAreaCache.getStorageAreaCacheForObjectStore(osId);
            DatabaseStorageAreaImpl dbSa = saCache.getDefaultDatabaseStorageArea();
            idSA = (dbSa == null)? null: dbSa.get_Id();
        }
        else if ( "FNFS:/".regionMatches(true, 0, storageLocation, 0, 6)){
            String strId = storageLocation.substring(6);
            idSA = new Id(strId);
        }
        // Null is returned for any location that matches neither prefix.
        return idSA;
    }
    
    /**
     * Gets the content area object for the passed storage area ID.  If IDSA is
     * null, the storage area ID is derived from STORAGE_LOCATION.
     * 
     * @param osId The ObjectStore ID
     * @param idSA The storage area ID
     * @param storageLocation The storage area location
     * @return the Content Area object appropriate for the input storage area
     */
    public static BaseContentArea getContentArea(Id osId, Id idSA, String storageLocation) {
        // A non-null idSA always wins; storageLocation is consulted only when idSA is null.
        if ((null == idSA) && (null != storageLocation)){
            idSA = getStorageAreaIdForStorageLocation(osId, storageLocation);
        }
        
        else if(null == idSA && null == storageLocation) {
            logger.traceDetail("both storage area id and storage location are null, BCA.getContentArea will fail - OS Id=" + osId);
        }
       
        BaseContentArea ca =  getContentAreaNoException(osId, idSA);
        
        // This throws rather than returning null, unlike getContentAreaNoException; the exception
        // carries both the ID and the location that were tried.
        if ( null == ca  ){
            throw new EngineRuntimeException(ExceptionCode.E_OBJECT_NOT_FOUND, null, ExceptionContext.CONTENT_STORAGE_AREA_NOT_FOUND, 
                new Object[] {idSA, storageLocation});
        }
        
        return ca;
    }
    
    /**
     * Gets the base content area object, given the ObjectStore Id and
     * the StorageArea Id.  If failed to find the content area, 
     * null is returned.
     * 
     * @param osId The ObjectStore ID
     * @param saId The storage area ID
     *  
     * @return the Content Area object appropriate for the input storage area, null otherwise.
     */
    public static BaseContentArea getContentAreaNoException(Id osId, Id saId) {
        // A null object store ID or storage area ID returns null without touching the cache.
        if ((null == osId) || (null == saId) ){
            return null;
        }

        StorageAreaCache saCache = StorageAreaCache.getStorageAreaCacheForObjectStore(osId);
        return saCache.getContentArea(saId);
    }
      
    /**
     * Gets the storage area internal object, given the ObjectStore Id and 
     * the StorageArea Id.  If failed to find the storage area, 
     * an engine exception is thrown
     * 
     * @param osId The ObjectStore ID
     * @param saId The storage area ID
     * @return the storageAreaImpl object appropriate for the input storage area Id
     */
    public static StorageAreaImpl getStorageArea(Id osId, Id saId) {
        StorageAreaCache saCache = StorageAreaCache.getStorageAreaCacheForObjectStore(osId);
        if ( null == saCache){
            throw new EngineRuntimeException(ExceptionCode.E_OBJECT_NOT_FOUND, null, ExceptionContext.E_OBJECT_STORE_NOT_FOUND, 
                new Object[] {osId});
        }

        StorageAreaImpl saImpl = saCache.getStorageArea(saId);
        
        if ( null == saImpl  ){
            throw new EngineRuntimeException(ExceptionCode.E_OBJECT_NOT_FOUND, null, ExceptionContext.CONTENT_STORAGE_AREA_NOT_FOUND, 
                new Object[] {saId, ""});
        }
        
        return saImpl;
    }

    public static StorageAreaImpl getStorageAreaByIndexAreaId(Id osId, Id iaId) {
        StorageAreaCache saCache = StorageAreaCache.getStorageAreaCacheForObjectStore(osId);
        if ( null == saCache){
            throw new EngineRuntimeException(ExceptionCode.E_OBJECT_NOT_FOUND, null, ExceptionContext.E_OBJECT_STORE_NOT_FOUND, 
                new Object[] {osId});
        }

        StorageAreaImpl saImpl = saCache.getStorageAreaByIndexAreaId(iaId);
        
        if ( null == saImpl  ){
            throw new EngineRuntimeException(ExceptionCode.E_OBJECT_NOT_FOUND, null, ExceptionContext.CONTENT_STORAGE_AREA_NOT_FOUND, 
                new Object[] {iaId, ""});
        }
        
        return saImpl;
    }
    
    /**
     * Gets the default DatabaseStorageAreaImpl internal object, given the ObjectStore Id;
     * if there is none in the storage area cache, null is returned.
     * 
     * @param osId The ObjectStore ID
     * @return the default database storage area object
     */
    public static DatabaseStorageAreaImpl getDefaultDatabaseStorageArea(Id osId) {
        StorageAreaCache saCache = StorageAreaCache.getStorageAreaCacheForObjectStore(osId);
        
        return saCache.getDefaultDatabaseStorageArea();
    }
            
    /**
     * Gets the storage area internal object, given the ObjectStore Id and 
     * the StorageArea Id.  If failed to find, null is returned.
     * 
     * @param osId The ObjectStore ID
     * @param saId The storage area ID
     * @return the storageAreaImpl object appropriate for the input storage area Id
     */
     public static StorageAreaImpl getStorageAreaNoException(Id osId, Id saId) {
        StorageAreaCache saCache = StorageAreaCache.getStorageAreaCacheForObjectStore(osId);
        return saCache.getStorageArea(saId);      
    }
    
    /**
     * Finds, or creates and adds, the content area for a storage area in the map passed
     * 
     * @param mapIdToCA The map applicable to the object store
     * @param sa The storage area whose content area is to be added/created/found
     * 
     * @return the content area
     */
    private static BaseContentArea addContentArea(Map mapIdToCA, StorageAreaImpl sa) {
        // A null storage area yields null and the map is left unchanged.
        BaseContentArea ca = null;
        
        // handle null sa
        if (null != sa) {
            Id idSA = sa.get_Id();
    
            // The check and the put must happen under one lock on the map, so concurrent callers
            // for the same storage area ID get the same content area object and never create two.
            synchronized (mapIdToCA) {
                // if the storage area is not in the map, create a new content area
                // object, put it in, then get the content area
                if (false == mapIdToCA.containsKey(idSA)) {
                    if (sa instanceof DatabaseStorageAreaImpl) {
                        ca = new DatabaseContentArea((DatabaseStorageAreaImpl)sa);
                    } else if (sa instanceof FileStorageAreaImpl) {
                        ca = new FileContentArea((FileStorageAreaImpl)sa);
                    } else if (sa instanceof FixedStorageAreaImpl) {
                            ca = new FixedContentArea((FixedStorageAreaImpl)sa);
                    } else {
                        // Only database, file and fixed storage areas have a content area type;
                        // any other StorageAreaImpl subclass is rejected.
                        throw new EngineRuntimeException(ExceptionCode.CONTENT_SA_UNKNOWN_CLASS, sa.getClass().getName());
                    }
                    mapIdToCA.put(idSA, ca);
                } else {
                    ca = (BaseContentArea)mapIdToCA.get(idSA);
                }
            }
        }
        return ca;
    }
    
    /**
     * Gets the ID of the storage area that would be used to add a new
     * content object in the context of the policy.  Returns null if it does not
     * find an appropriate storage area.
     * 
     * @param osId The ObjectStore ID
     * @param storagePolicy The internal object for the storage policy
     * @return Storage area ID
     */
    public static Id getStorageAreaId(Id osId, StoragePolicyImpl storagePolicy) {
        StorageAreaImpl sa = getStorageAreaForFilter(osId, getPolicyFilter(storagePolicy));
        if (sa != null)
            return sa.get_Id();    
        return null;
    }
    
    /**
     * Get a set of the SA IDs belonging to the policy
     * 
     * @param osId The ObjectStore ID
     * @param sp Storage Policy object
     * @return Hash set of storage area IDs
     */
    public static HashSet<Id> getStorageAreaIds(Id osId, StoragePolicyImpl sp){
        StorageAreaCache saCache = StorageAreaCache.getStorageAreaCacheForObjectStore(osId);
        HashSet<Id> ids = new HashSet<Id>();
        // All four statuses are selected, so membership does not depend on the current status of
        // an area.
        List filteredSA = filterStorageAreas(osId, getPolicyFilter(sp), saCache.getStorageAreaSet(), true, true, true, true);
        for (int i=0; i<filteredSA.size(); i++) {
            StorageAreaImpl sa = (StorageAreaImpl)filteredSA.get(i);
            ids.add(sa.get_Id());
        }
        return ids;
    }
        
    /**
     * Gets the storage area that would be used to add a new
     * content object in the context of the filter, picked at random among the
     * open storage areas.  Returns null if it does not find an appropriate storage area.
     * 
     * @param osId The ObjectStore ID
     * @param cf The whereClause representation of StoragePolicy 
     * @return Storage Area
     */
    private static StorageAreaImpl getStorageAreaForFilter(Id osId, CompiledFilter cf) {
        // get the storage area cache
        StorageAreaCache saCache = StorageAreaCache.getStorageAreaCacheForObjectStore(osId);
        
        // Only OPEN areas can receive new content, so the other statuses are excluded here.
        List filteredSA = filterStorageAreas(osId, cf, saCache.getStorageAreaSet(), true, false, false, false);
        
        if (0 == filteredSA.size()) {
            return null;
        }
        
        // New content is spread at random over all open areas of the policy. For example, with
        // three open areas each is picked with probability 1/3. The one Random is shared by all
        // threads.
        StorageAreaImpl sa = (StorageAreaImpl)filteredSA.get(randomSA.nextInt(filteredSA.size()));
                
        return sa;
    }
    
    /**
     * Gets the list of content area objects from all of the
     * storage area in the input ObjectStore
     * 
     * @param osId The ObjectStore ID
     * @return the list of Content Area objects for all of the storage area
     * in the input ObjectStore
     */
    public static List getContentAreaList(Id osId){
        StorageAreaCache saCahe = StorageAreaCache.getStorageAreaCacheForObjectStore(osId);

        return saCahe.getContentAreaList();
    }

    /**
     * Gets the content area object for an existing content element of the
     * input object.  If the StorageArea property is absent, the
     * StorageLocation property is used; if neither is set, null is returned.
     * 
     * @param osId The ObjectStore ID
     * @param obj The input object
     * @return the content area object, or null
     */
    public static BaseContentArea getContentAreaForObject(
    											Id osId, 
    											EngineObjectImpl obj) {
        Id sourceStorageAreaId = null;
        String storageLocation = null;
        
        // if the Content transfer object has the embedded storage area id, get the 
        // content area using the storage area id
        if (obj.getProperties().isPropertyPresent("StorageArea")){
            sourceStorageAreaId = obj.getProperties().getIdValue("StorageArea");
        }
        
        if ((sourceStorageAreaId == null) && (obj.getProperties().isPropertyPresent("StorageLocation"))){
        	storageLocation = obj.getProperties().getStringValue("StorageLocation");
        }

        BaseContentArea ca = null;
        // Null is returned only when neither property gives a value; if either is set but cannot
        // be resolved, getContentArea throws.
        if(sourceStorageAreaId != null || storageLocation != null) {
            ca = getContentArea(osId, sourceStorageAreaId, storageLocation);
        }
        return ca;
    }
    
    /**
     * Gets the content area object for the Content that exists for the 
     * MoveContent operation.  If the TargetPolicyId is an ID, it is used to get
     * the content area.  Otherwise, treats the TargetPolicyId as the
     * area name, and does a case insensitive search for the content area.
     * 
     * @param osId The ObjectStore ID
     * @param mc The MoveContent action object
     * @return The content area object
     */
    public static BaseContentArea getContentAreaForMove(Id osId, MoveContent mc) {
        BaseContentArea caNew;
        String targetPolicy = mc.getTargetPolicyId();

        // if this is an ID, get the content area by ID
        Id saId = Id.asIdOrNull(targetPolicy);
        if (null != saId){ 
             caNew = getContentArea(osId, saId, null);
        }
        else{
            caNew = getContentAreaByName(osId, targetPolicy);
        }
        return caNew;
    }
    
    /**
     * Given a filter, filters the input storage areas.  If the where clause is
     * empty, then all of the storage areas in the set with a selected status are returned.
     * 
     * @param filter The filter expression
     * @param saSet the set of storage areas to be filtered
     * @param selectOpen To select OPEN SAs
     * @param selectStandby To select STANDBY SAs
     * @param selectFull To select FULL SAs
     * @param selectClosed To select CLOSED SAs
     * @return list of filtered storage areas
     */
    public static List filterStorageAreas(
            Id osId,
            String filter,
            StorageAreaSet saSet,
            boolean selectOpen, 
            boolean selectStandby, 
            boolean selectFull, 
            boolean selectClosed) {
        CompiledFilter cf = new CompiledFilter(filter);
        return filterStorageAreas(osId, cf, saSet, selectOpen, selectStandby, selectFull, selectClosed);
    }
    /**
     * Given a where clause, filters the input storage areas.  If the where clause is
     * empty, then all of the storage areas in the set with a selected status are returned.
     * 
     * @param cf The compiled filter
     * @param saSet the set of storage areas to be filtered
     * @param selectOpen To select OPEN SAs
     * @param selectStandby To select STANDBY SAs
     * @param selectFull To select FULL SAs
     * @param selectClosed To select CLOSED SAs
     * @return list of filtered storage areas
     */
    private static List filterStorageAreas(
                                                                    Id osId,
                                                                    CompiledFilter cf,
                                                                    StorageAreaSet saSet,
                                                                    boolean selectOpen, 
                                                                    boolean selectStandby, 
                                                                    boolean selectFull, 
                                                                    boolean selectClosed) {
        List filteredSA = new ArrayList();
        ObjectStoreCache osc = ObjectStoreCache.getObjectStoreCache(osId);
      
        ResourceStatus rsOpen = null;
        ResourceStatus rsStandby = null;
        ResourceStatus rsFull = null;
        ResourceStatus rsClosed = null;
        
        if (selectOpen) {
            rsOpen = ResourceStatus.OPEN;
        }

        if (selectStandby) {
            rsStandby = ResourceStatus.STANDBY;
        }

        if (selectFull) {
            rsFull = ResourceStatus.FULL;
        }
        
        if (selectClosed) {
            rsClosed = ResourceStatus.CLOSED;
        }

        // go through all of the storage areas in the set
        for (Iterator iter = saSet.iterator(); iter.hasNext();) {
            boolean keep = false;
            
            StorageAreaImpl sa = (StorageAreaImpl)iter.next();
            
            ResourceStatus saResStatus = sa.getInternalResourceStatus();
            
            // The status test relies on && binding tighter than ||: each status only counts when
            // its select flag set the matching local, so an area passes only if its internal
            // status is one of the selected ones. An area with no internal status is never kept,
            // whatever the flags.
            if ( null == saResStatus ){
                logger.traceDetail("the internal resource status value for the SA isn't set");
            }
            else if ((rsOpen != null) && ( rsOpen.equals(saResStatus))||
            		(rsStandby != null) && ( rsStandby.equals(saResStatus))||
            		(rsFull != null) && ( rsFull.equals(saResStatus))||
            		(rsClosed != null) && ( rsClosed.equals(saResStatus))){
            		
                // A null where clause means the policy has no filter, or only blanks, so every
                // area with a selected status is kept without being evaluated.
                if ( null == cf.whereClause ){
                    keep = true;
                }
                else {
                    // use qualification processor to test the SA against the where clause
                    ClassInfo ci = osc.getClassInfo(sa.getObjectReference().getClassIdentity());

                    FilterProcessor processor = new FilterProcessor(cf.filter, osc, ci);
                    keep = processor.evaluateFilter(cf.whereClause, sa);
                }
            }
            
            // if true == keep, add the storage area to the list            
            if ( true == keep){
                filteredSA.add(sa);
            }
        }
        return filteredSA;
     }
    
    /**
     * getContentElementInfo - gets the content element info object from the information in the ContentTransfer object.  
     * This is a combination of local object and ContentTransferImpl object information, plus information provided from the DB.
     * 
     * @param stmtList
     * @param objectStoreId
     * @param contentArea
     * @param obj
     * @param ct
     * @return The filled in ContentElementInfo object.
     */
    public static ContentElementInfo getContentElementInfo(
            DBStatementList stmtList,
            Id objectStoreId,
            BaseContentArea contentArea,
            EngineObjectImpl obj,
			ContentTransfer ct) {
    	
		// get the Content property
		Property contentProp = ((EngineObjectImpl)ct).getDirtyPropertyWithValueSet(CONTENT);
		if ( null == contentProp ){
			return null;
		}

		// to be same as put content, we only handle String object values
		Object contentValue = contentProp.getObjectValue();
		// Stream values return null here, so only String values reach finalizePutContent.
		if (!(contentValue instanceof String) ){
			return null;
		}
		
		// the sequence number combined with the engine object id create a unique
		// key into the real-time content data table
		int seqNo = ct.get_ElementSequenceNumber();

		// get the string value and determine whether it is a federated url
		String fxPrefix = "x-FileNetFCS:"; 
		String value = (String) contentValue;
		// A federated value is flagged in the transfer's internal members and returned at once,
		// without adding any database statements to stmtList.
		if (value.regionMatches(true, 0, fxPrefix, 0, fxPrefix.length())){
			((ContentTransferImpl) ct).getInternalMembers().put(INTERNAL_FEDERATED, Boolean.TRUE);
			return new ContentElementInfo(null, seqNo, -2L, null);
		}

		ObjectStoreCache osc = ObjectStoreCache.getObjectStoreCache(objectStoreId);

		// get the modifying document's class id
		ClassInfo classInfo = osc.getClassInfo(obj.getClassName());
		
		// get the DateCreated value of the object 
		Date objCreateDate = getUpdatingObjectCreateDate( obj);

		// get the retrieval name if it has been set
		String retrievalName = null;
		Property retrievalNameProp = ((EngineObjectImpl)ct).getDirtyPropertyWithValueSet("RetrievalName");
		if ( retrievalNameProp != null ){
			retrievalName = retrievalNameProp.getStringValue();
		}

		boolean isUpgraded = ContentOperations.isUpgradedObject(obj);
		// The sequence number, with the object ID, keys the content row written by
		// finalizePutContent.
		return PutContentHandler.finalizePutContent(stmtList, value, obj.getObjectId(), classInfo.getClassId(), isUpgraded, ct.get_ElementSequenceNumber(), objCreateDate, retrievalName);
		}

    /**
     * get the dateCreated property of the object that has the 
     * content transfer being updated
     */
    private static Date getUpdatingObjectCreateDate(EngineObjectImpl obj){
        Date objCreateDate = null;
        
        if (obj.getProperties().isPropertyPresent("DateCreated")) {
            objCreateDate = obj.getProperties().getDateTimeValue("DateCreated");
        }
        // An absent or null DateCreated is logged and then thrown as E_UNEXPECTED_EXCEPTION.
        if ( null == objCreateDate ){
            EngineRuntimeException ex = new EngineRuntimeException(ExceptionCode.E_UNEXPECTED_EXCEPTION, null,
                ExceptionContext.CONTENT_DATECREATED_NOT_AVAILABLE, null);
            logger.logError(ex);
            throw ex;
        }   
        return objCreateDate;
    }
    
    /**
     * Creates a temporary file stream for content that is being put as a content stream.  The content
     * is read from the content stream, and written into the new file stream, so the
     * user's original input stream is no longer needed afterwards.  The contentProp's value
     * is set to a new TemporaryLocalStream object which opens a file input stream on the new file stream.
     * 
     * @param contentProp a property with an input stream content; its value
     * will be replaced by this method
     * @return the total number of bytes read from the original content stream
     */
    private static long createTemporaryFileStream(Property contentProp, byte[] buffer, int bytesRead){
        File tempFile = null;
        RandomAccessFile output = null;
        
        // create the file stream
        try{
            tempFile = File.createTempFile("tcf", ".tcf");
            // "rws" mode makes every write go through synchronously to storage, content and
            // metadata, before write returns.
            output = new RandomAccessFile( tempFile, "rws");
        }
        catch(IOException e){
            throw new EngineRuntimeException(e, ExceptionCode.CONTENT_CA_FAILED_TEMP_CREATION, null);
        }
        
        // start with 0 bytes written
        long totalBytesRead = 0;
        
        // loop to write all the bytes from the original content stream
        // into the new temporary file stream
        InputStream contentStream = (InputStream)contentProp.getObjectValue();
        
        EngineRuntimeException exception = null;
        try{
            
            // The caller has already read the first chunk into buffer, and bytesRead is its
            // length. Each pass writes the pending chunk before reading the next, so no bytes are
            // lost. If bytesRead is -1 on entry, nothing is written and the count stays 0. For
            // example, a first read of 100 bytes followed by 50 more bytes in the stream returns
            // 150.
            while (-1 != bytesRead){
                output.write(buffer, 0, bytesRead);
                totalBytesRead += bytesRead;
                
                // read another group of bytes
                bytesRead = contentStream.read(buffer);
            }

            // set new Input steam onto the property
            PropertyContentImpl contentPropImpl = (PropertyContentImpl)contentProp;
            InputStream newStream = new TemporaryLocalStream(tempFile);
            contentPropImpl.setValue( newStream );

            // add the stream to the list
            List inputStreamList = (List)tlStreamList.get();
            inputStreamList.add(newStream);
        } 
        // handle content read/write errors
        catch(IOException e){
            
            // On a read or write error the temporary file is closed before it is deleted, because
            // an open file may not be deletable. On success the file is not deleted here; the
            // TemporaryLocalStream that wraps it takes it over.
            exception = new EngineRuntimeException(e, ExceptionCode.CONTENT_CA_FAILED_TEMP_CREATION, null);

            // don't leak temporary files if there are errors; the output is closed
            // first so that the file can be deleted
            try{
                if ( null != output ){
                    output.close();
                }
            }
            catch(IOException ioe){
                logger.warn("Failed closing output stream", ioe);
            }
            if ( null != tempFile ){
                if ( false == tempFile.delete() ){
                    logger.warn("Unable to delete temporary content file: " + tempFile);
                }
            }
        }
        finally{
            // Both streams are closed on every path, so the caller's input stream is always
            // consumed and closed by this method. A close failure is recorded only when no earlier
            // error exists, so the first failure is the one thrown.
            try{
                if ( null != output ){
                    output.close();
                }
            }
            // handle output stream close errors
            catch(IOException e){
                logger.warn("Failed closing output stream", e);
                if ( null == exception ){
                    exception = new EngineRuntimeException(e, ExceptionCode.CONTENT_CA_FAILED_TEMP_CREATION, null);
                }
            }
            
            try{
                contentStream.close();
            }
            // handle input stream close errors
            catch(IOException e){
                logger.warn("Failed closing content stream", e);
                if ( null == exception ){
                    exception = new EngineRuntimeException(e, ExceptionCode.CONTENT_CA_FAILED_TEMP_CREATION, null);
                }
            }
        }
        
        // throw the first exception that we ran into
        if ( null != exception ){
            throw exception;
        }
        
        return totalBytesRead;
    }
    
    /**
     * Closes the temporary input streams registered for the current thread
     * and clears the list.
     */    
    public static void closeContentTransferStreams(){
        Throwable t = null;
        
        List inputStreamList = (List)tlStreamList.get();
        
        if ( null != inputStreamList ){
            // The thread-local is cleared before any stream is closed, so a close failure never
            // leaves this list attached to the thread for a later call to close again.
            tlStreamList.set(null);
            for (Iterator iter = inputStreamList.iterator(); iter.hasNext();) {
                // A failing close does not stop the loop; every remaining stream is still closed,
                // and only the first IOException is rethrown once all have been tried.
                try{
                    InputStream input = (InputStream)iter.next();
                    input.close();
                }
                catch(IOException e){
                    if ( null == t ){
                        t = e;
                    }
                    logger.warn("Problem closing a stream", e);
                }
            }
        }
        
        // if there was any kind of problem, throw the first one
        if ( null != t ){
            throw new EngineRuntimeException(t, ExceptionCode.CONTENT_CA_CLOSE_FAILED, null);
        }
    }
    
    /**
     * After doing db operations with a database statement list, validate that the number of
     * results returned is as expected.
     * @param stmtList - the statement list being validated
     */
    public static void validateStatementList(DBStatementList stmtList) {
        // The list should be at the end of result sequence
        for(int idx=0; idx<stmtList.size(); ++idx){
            if(null == stmtList.getNextResult()){
                throw new EngineRuntimeException(ExceptionCode.E_FAILED, null,
                    ExceptionContext.E_CUR_DB_RESULT_AT_EOF, null);
            }
        }

        if(null != stmtList.getNextResult()){
            throw new EngineRuntimeException(ExceptionCode.E_FAILED, null,
                ExceptionContext.E_CUR_DB_RESULT_NOT_AT_EOF, null);
        }
    }
   
    /*
     * gets the StoragePolicyImpl object that represents the given storage policy ID, or throws if it isn't found.
     * 
     * @param osId the object store ID
     * @param spId the requested storage policy ID
     * @return the StoragePolicyImpl object that represents the storage policy.
     */
    public static StoragePolicyImpl getStoragePolicyFromPolicyId(Id osId, Id spId){
        StoragePolicyCache spCache = StoragePolicyCache.getStoragePolicyCacheForObjectStore(osId);
        
        if ( null == spCache){
            throw new EngineRuntimeException(ExceptionCode.E_OBJECT_NOT_FOUND, null, ExceptionContext.E_OBJECT_STORE_NOT_FOUND, 
                new Object[] {osId});
        }

        StoragePolicyImpl spImp = spCache.getStoragePolicy(spId);
        
        // A policy missing from a known object store throws E_STORAGE_POLICY_NOT_FOUND, which is
        // distinct from the object-store-not-found case above.
        if ( null == spImp){
            throw new EngineRuntimeException(ExceptionCode.E_OBJECT_NOT_FOUND, null, ExceptionContext.E_STORAGE_POLICY_NOT_FOUND, new Object[] {spId, ""});
        }
        
        return spImp;
    }

    /*
     * gets the StoragePolicyImpl object that represents the given storage policy ID, or if it isn't found, null .
     * 
     * @param osId the object store ID
     * @param spId the requested storage policy ID
     * @return the StoragePolicyImpl object that represents the storage policy, or null if not found.
     */
    public static StoragePolicyImpl getStoragePolicyFromPolicyIdNoException(Id osId, Id spId){
        StoragePolicyImpl spImp = null;

        StoragePolicyCache spCache = StoragePolicyCache.getStoragePolicyCacheForObjectStore(osId);
        if ( null != spCache){
            // Null is returned both when the object store has no policy cache and when the policy
            // ID is not in it.
            spImp = spCache.getStoragePolicy(spId);
        }
        
        return spImp;
    }

    /**
     * This method checks if the content elements for the given
     * object are encrypted or compressed.
     * Only the first ContentTransfer in the ContentElements list is checked.
     * @param obj An IndependentlyPersistableObject
     * @return true if the object has compressed or encrypted content, false otherwise.
     */
    public static boolean hasEncryptedOrCompressedContent(IndependentlyPersistableObject obj) {
        Property ceprop = obj.getProperties().find("ContentElements");
        if (ceprop != null) {
            DependentObjectList celist = ceprop.getDependentObjectListValue();
            if (celist != null) {
                // Only the first ContentTransferImpl in the list decides the result; other element
                // types are skipped. A missing or empty list gives false.
                for (Iterator it = celist.iterator(); it.hasNext(); ) {
                    Object ce = it.next();
                    if (ce instanceof ContentTransferImpl) {
                        ContentTransferImpl ct = (ContentTransferImpl) ce;
                        ContentElementInfo cei = ContentElementInfo.fromContentElement(ct);
                        return cei.isEncrypted() || cei.isCompressed();
                    }
                }
            }
        }
        return false;
    }
    
    private static final String COMPILED_FILTER="compiled-filter";
    
    /**
     * A filter stored by compileFilter is reused. Otherwise the expression is parsed again on
     * every call and the result is not stored. An absent FilterExpression gives a null filter,
     * which matches every area with a selected status.
     */
    private static CompiledFilter getPolicyFilter(StoragePolicyImpl sp) {
        CompiledFilter cf = (CompiledFilter) sp.getInternalMembers().get(COMPILED_FILTER);
        if (cf != null)
            return cf;
        String filter = null;
        if(sp.getProperties().isPropertyPresent("FilterExpression"))
            filter = sp.get_FilterExpression();
        cf = new CompiledFilter(filter);
        return cf;
    }
    
    /**
     * This stores the parsed filter on the policy so later lookups skip parsing. Nothing here
     * refreshes it, so it must be called again after the policy's FilterExpression changes.
     */
    public static void compileFilter(StoragePolicyImpl sp) {
        String filter = sp.get_FilterExpression();
        CompiledFilter cf = new CompiledFilter(filter);
        sp.getInternalMembers().put(COMPILED_FILTER, cf);
    }
    
    /**
     * Only static methods are provided, so no instance is ever created.
     */
    private ContentStorage() {
    }

    /**
     * Pairs a filter expression with its parsed where clause so the parse can be cached on the
     * policy. The policy object may be serialized with it; the clause is parsed again on reading.
     */
    private static class CompiledFilter implements java.io.Serializable {
        final String filter;
        final transient SimpleNode whereClause;

        private Object readResolve() {
            return new CompiledFilter(filter);
        }
        
        /**
         * A null, empty or whitespace-only expression leaves whereClause null, which
         * filterStorageAreas treats as matching everything. The source text is kept because
         * FilterProcessor needs it along with the parsed clause.
         */
        CompiledFilter(String filter) {
            this.filter = filter;
            if (null != filter && filter.trim().length() > 0) {
                this.whereClause = FilterProcessor.parseFilter(filter);
            } else {
                this.whereClause = null;
            }
        }
    }
 }
