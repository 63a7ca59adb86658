package com.fentanix.engine.cbr;

import com.fentanix.api.admin.IndexArea;
import com.fentanix.api.admin.Site;
import com.fentanix.api.admin.VerityCollection;
import com.fentanix.api.admin.VerityIndexArea;
import com.fentanix.api.collection.IdList;
import com.fentanix.api.collection.IndependentObjectSet;
import com.fentanix.api.collection.VerityCollectionList;
import com.fentanix.api.constants.RefreshMode;
import com.fentanix.api.constants.ResourceStatus;
import com.fentanix.api.core.Domain;
import com.fentanix.api.core.EngineObject;
import com.fentanix.api.core.Factory;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.query.SearchSQL;
import com.fentanix.api.query.SearchScope;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.constants.Constants;
import com.fentanix.apiimpl.core.EngineObjectImpl;
import com.fentanix.apiimpl.core.StorageAreaImpl;
import com.fentanix.apiimpl.core.VerityCollectionImpl;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.content.ContentStorage;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.dbpersist.DBContext;
import com.fentanix.engine.dbpersist.DBResult;
import com.fentanix.engine.dbpersist.DBStatement;
import com.fentanix.engine.gcd.GCDAttributeId;
import com.fentanix.engine.gcd.GCDHelper;
import com.fentanix.engine.gcd.GCDObject;
import com.fentanix.engine.metadatacache.ClassInfo;
import com.fentanix.engine.metadatacache.ObjectStoreCache;
import com.fentanix.engine.retrieve.IndependentClassRetriever;
import com.fentanix.engine.util.Logger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

/**
 * This class represents all the information we'll need about index areas for a
 * given object store.
 */
public class IndexAreaCache
{
    /**
     * Tracer object
     */
    protected static final Logger logger = Logger.getLogger(CBRExecutor.class, SubSystem.CBR);
    
    /**
     * Key under which each index area's largest collection original ordinal is kept in its
     * properties; the value is -1 when none of its collections has an original ordinal.
     */
    private static final String maxOrigOrdinalName = "@maxorigordinal";

	/**
	 * Internal-member key on each collection holding the id of its owning index area, so
	 * getIndexAreaId works from the collection alone.
	 */
	protected static final String collectionParentId = "@collectionparentid";

	/**
	 * Pairs a collection with the index area that holds it; a collection gets one entry per base
	 * class id it lists.
	 */
	public static class CollectionInfo
    {
        public VerityIndexArea indexArea;
        public VerityCollection collection;
    }

    /**
     * Created on first build, guarded by cacheLock; entries leave only through flushCache.
     */
    private static HashMap indexAreaCachesByObjStoreId = null;

    private Id objectStoreId;

    /**
     * Epoch read from DDState when this cache was built; flushCache with a larger epoch drops this
     * cache.
     */
    private int indexAreaCacheEpochId = 0;

    private boolean hasOldCollections = false;

    private VerityIndexArea[] indexAreaArray = null;

    private HashMap verityCollectionsByObjId = null;

    private HashMap verityIndexAreasByCollectionId = null;

    /**
     * Holds ArrayLists of CollectionInfo while the cache is built, then CollectionInfo[] once
     * building finishes.
     */
    private HashMap verityCollectionsByBaseClassId = null;

    /**
     * Guards the global map, the building of a cache and the index area scans in
     * getVerityIndexArea(Id).
     */
    private static Integer cacheLock = new Integer(0);

    /**
     * One counter shared by all object stores and both statuses.
     */
    private static int roundRobinValue = 0;

    private static CollectionInfo[] emptyCollectionInfoAry = new CollectionInfo[0];

    /**
     * Looks in the global map first, then in the execution values of the call, and builds a new
     * cache only when neither holds one. The database read and query run outside the lock, so two
     * callers that miss at once may each build a cache; the later put replaces the earlier one in
     * the map.
     */
    static public IndexAreaCache getIndexAreaCacheForObjectStore(Id objectStoreId)
    {
        // Check to see if the cache exists for this object store.
        IndexAreaCache iac = null;

        synchronized (cacheLock)
        {
            if (indexAreaCachesByObjStoreId != null)
            {
                iac = (IndexAreaCache) indexAreaCachesByObjStoreId.get(objectStoreId);
            }
            
            // A cache built inside a distributed transaction is kept only in the execution values
            // of that call.
            if ( iac == null )
            {
                // check if the cache has been loaded into the execution values
                iac = CallState.getCallContext().getExecutionValues().getIndexAreaCacheForObjectStore(objectStoreId);
            }
        }

        if (iac == null)
        {
            // Security checking is off so the system query below reads every index area whatever
            // the caller's rights; the finally block restores the saved setting.
            boolean saveSecurityDisabled = CallState.getCallContext().isSecurityCheckingDisabled();
            CallState.getCallContext().setSecurityCheckingDisabled(true);

            try
            {
                Domain d = CallState.getCallContext().getDomain();
                ObjectStore os = Factory.ObjectStore.getInstance(d, objectStoreId);

                // Read the current index area epoch from the database; it is
                // stored with the new cache.

                DBContext dbContext = CallState.getCallContext().getDBContext(objectStoreId);
                DBStatement stmt = new DBStatement(dbContext);

                // Stays -1 when DDState has no row; a -1 cache is then dropped by any flushCache
                // call with an epoch of 0 or more.
                int newEpochId = -1;
                try
                {
                    stmt.addSQL("select index_area_epoch from " + stmt.getQualifiedDBObjectName("DDState"));
                    DBResult res = stmt.execute();
                    if (res.nextRow())
                    {
                        newEpochId = res.getInt(0);
                    }
                }
                finally
                {
                    stmt.close();
                }

                PropertyFilter pf = getIndexAreaFilter();
                IndependentObjectSet ios = new SearchScope(os).fetchObjects(
                        new SearchSQL("select * from VerityIndexArea"), null, pf, null);
                Iterator it = ios.iterator();
                ArrayList alia = new ArrayList(20);
                while (it.hasNext())
                {
                    alia.add(it.next());
                }
                it = null;

                synchronized (cacheLock)
                {
                    if (indexAreaCachesByObjStoreId == null)
                    {
                        indexAreaCachesByObjStoreId = new HashMap();
                    }

                    {
                        iac = new IndexAreaCache();
                        iac.indexAreaCacheEpochId = newEpochId;
                        iac.objectStoreId = objectStoreId;

                        // Array order is the query result order; getVerityIndexArea(int) and the
                        // round robin in pickBestIndexAreaForStatus index into it.
                        iac.indexAreaArray = (VerityIndexArea[]) alia.toArray(new VerityIndexArea[alia.size()]);

                        iac.verityCollectionsByObjId = new HashMap();
                        iac.verityIndexAreasByCollectionId = new HashMap();
                        iac.verityCollectionsByBaseClassId = new HashMap();

                        // flushCache only touches the global map, so a cache kept in the execution
                        // values is never flushed by it.
                        if (!CallState.getCallContext().isInDistributedTransaction())
                        {
                            // not under a distributed transaction, put the cache
                            // into the global map
                            indexAreaCachesByObjStoreId.put(objectStoreId, iac);
                        }
                        else
                        {
                            // under a distributed transaction, store the cache into the execution values
                            // instead of the global map
                            CallState.getCallContext().getExecutionValues().putIndexAreaCacheForObjectStore(objectStoreId, iac);
                        }

                        for (int i = 0; i < iac.indexAreaArray.length; i++)
                        {
                            IndexArea ia = iac.indexAreaArray[i];
                            if (ia instanceof VerityIndexArea)
                            {
                                VerityIndexArea via = (VerityIndexArea) ia;
                                VerityCollectionList vcl = via.get_VerityCollections();

                                // Remains -1 unless at least one collection has an original
                                // ordinal.
                                int maxOrigOrdinal = -1;
                                for (int k = 0; k < vcl.size(); k++)
                                {
                                    VerityCollection vc = (VerityCollection) vcl.get(k);
                                    ((VerityCollectionImpl) vc).getInternalMembers().put(collectionParentId,
                                            via.get_Id());

                                    // Collections with a null ordinal cannot take 3.x content and
                                    // do not count toward the maximum.
                                    Integer oo = vc.get_OriginalOrdinal();
                                    if (oo != null)
                                    {
                                        if (oo.intValue() > maxOrigOrdinal)
                                        {
                                            maxOrigOrdinal = oo;
                                            // Any non-null ordinal exceeds the starting -1, so
                                            // this becomes true as soon as one collection has an
                                            // ordinal.
                                            iac.hasOldCollections = true;
                                        }
                                    }
                                    iac.verityCollectionsByObjId.put(vc.get_Id(), vc);
                                    iac.verityIndexAreasByCollectionId.put(vc.get_Id(), via);

                                    // A collection listing several base classes is added under
                                    // each of them, so one collection can serve several classes.
                                    IdList idList = vc.get_BaseClassIds();
                                    for (int j = 0; j < idList.size(); j++)
                                    {
                                        Id id = (Id) idList.get(j);
                                        ArrayList alc = (ArrayList) iac.verityCollectionsByBaseClassId.get(id);
                                        if (alc == null)
                                        {
                                            alc = new ArrayList();
                                            iac.verityCollectionsByBaseClassId.put(id, alc);
                                        }
                                        CollectionInfo colInfo = new CollectionInfo();
                                        colInfo.collection = vc;
                                        colInfo.indexArea = via;
                                        alc.add(colInfo);
                                    }
                                }

                                // Cached on the area so getVerityCollectionFor3xDoc need not scan
                                // the collections again.
                                via.getProperties().putValue(maxOrigOrdinalName, new Integer(maxOrigOrdinal));
                            }
                        }

                        // now "normalize" the verity collections by base class map,
                        // replacing each list with an array
                        HashMap tmpMap = new HashMap(iac.verityCollectionsByBaseClassId.size());
                        // Lists are turned into arrays so getVerityCollectionsForClass can return
                        // the stored array as is.
                        it = iac.verityCollectionsByBaseClassId.keySet().iterator();
                        while (it.hasNext())
                        {
                            Id id = (Id) it.next();
                            ArrayList alx = (ArrayList) iac.verityCollectionsByBaseClassId.get(id);
                            CollectionInfo[] vcary = (CollectionInfo[]) alx.toArray(new CollectionInfo[alx.size()]);
                            tmpMap.put(id, vcary);
                        }
                        iac.verityCollectionsByBaseClassId = tmpMap;
                    }
                }
            }
            finally
            {
                CallState.getCallContext().setSecurityCheckingDisabled(saveSecurityDisabled);
            }
        }
        return iac;
    }

    public int getEpochId()
    {
        return indexAreaCacheEpochId;
    }

    /**
     * Return the id of the index area that owns the collection.
     * 
     * @param vc the verity collection
     * @return the index area id
     */
    public static Id getIndexAreaId(VerityCollection vc)
    {
        // Only collections loaded while this cache was built carry the parent id member.
        return (Id)((VerityCollectionImpl)vc).getInternalMembers().get(collectionParentId);
    }
    
    /**
     * Return the proper VerityCollection for a 3.x document
     * 
     * @param indexAreaId  id of VerityIndexArea
     * @param objectId     id of document. Its first byte selects the collection ordinal.
     * @param ci classinfo of document, used for error message
     * @return verity collection, or null if none is found
     */
    public VerityCollection getVerityCollectionFor3xDoc(
            Id indexAreaId,
            Id objectId,
            ClassInfo ci)
    {
        String comment = null;
        // The scan goes on after a matching area; comment is set only once an area with this id
        // has been found.
        for (int i = 0; i < indexAreaArray.length; i++)
        {
            if (indexAreaArray[i].get_Id().equals(indexAreaId))
            {
                VerityIndexArea via = indexAreaArray[i];
                VerityCollectionList vcl = via.get_VerityCollections();
                
                // use cached version of max original ordinal
                int maxOrigOrdinal = via.getProperties().getInteger32Value(maxOrigOrdinalName);
                // A negative value means no collection in this area has an original ordinal.
                if (maxOrigOrdinal < 0)
                {
                    // path out of for loop
                    comment = " (no 3x collections)";
                    break;
                }
                
                int collectionNumber = 0;
                // The first id byte is masked with the largest ordinal, so the result never
                // exceeds it. Example: largest ordinal 3, first byte 0xB6 (-74 as a signed byte)
                // gives -74 & 3 = 2, so the collection with ordinal 2 is chosen. With a largest
                // ordinal of 0 the number stays 0.
                if (maxOrigOrdinal > 0)
                {
                    byte[] guidBytes = objectId.getBytes();
                    collectionNumber = guidBytes[0] & maxOrigOrdinal;
                }

                for (int j = 0; j < vcl.size(); j++)
                {
                    VerityCollection vc = (VerityCollection) vcl.get(j);

                    // get_Original ordinal may return a valid object or it may
                    // return null. The latter means the collection is not
                    // usable for 3.x content.
                    Integer oo = vc.get_OriginalOrdinal();
                    if (oo != null)
                    {
                        if (oo.intValue() == collectionNumber)
                        {
                            return vc;
                        }
                    }
                }

                // Reached when the area exists but no collection has the computed ordinal.
                comment = " (can't find collection with ordinal " + collectionNumber + ")";
            }
        }
        // Still null only when no index area has the given id.
        if ( comment == null )
        {
            comment = " (index area for id " + indexAreaId + " not found)";
        }
        if (logger.isDetailTraceEnabled())
            logger.traceDetail("No verity collection found for object " + objectId + ", class " + ci.getSymbolicClassName() +  comment);
        return null;
    }

    public VerityCollection getVerityCollection(Id collectionId)
    {
        VerityCollection vc = (VerityCollection) verityCollectionsByObjId.get(collectionId);

        // A miss drops the global entry, so the next getIndexAreaCacheForObjectStore rebuilds it;
        // the lookup is tried once more and a second miss throws.
        if (vc == null)
        {
            if (logger.isDetailTraceEnabled())
                logger.traceDetail("getVerityCollection:  No collection for indexationId: " + collectionId
                        + ".  Flushing cache and trying again ...");
            
            // cache could be stale, flush it and get the new cache
            flushCache(objectStoreId, -1);

            vc = (VerityCollection) getIndexAreaCacheForObjectStore(objectStoreId).verityCollectionsByObjId.get(collectionId);
            if (vc == null)
            {
                // the verity collection is not there
                throw new EngineRuntimeException(ExceptionCode.RETRIEVE_NO_VERITY_COLLECTION, collectionId.toString());
            }
        }

        return vc;
    }

    public boolean hasOldCollections()
    {
        return hasOldCollections;
    }

    public VerityIndexArea getVerityIndexAreaForVerityCollection(Id collectionId)
    {
        VerityIndexArea via = (VerityIndexArea) verityIndexAreasByCollectionId.get(collectionId);

        // Same rule as getVerityCollection: flush once, look again, throw on a second miss.
        if (via == null)
        {
            if (logger.isDetailTraceEnabled())
                logger.traceDetail("getVerityIndexAreaForVerityCollection:  No index area for indexationId: "
                    + collectionId + ".  Flushing cache and trying again ...");
            
            // the cache could be stale, flush it and check
            flushCache(objectStoreId, -1);

            via = (VerityIndexArea) getIndexAreaCacheForObjectStore(objectStoreId).verityIndexAreasByCollectionId.get(collectionId);
            if (via == null)
            {
                // still null? Must be unknown this time.
                throw new EngineRuntimeException(ExceptionCode.RETRIEVE_NO_INDEX_AREA_FOR_COLLECTION, "indexationId="
                        + collectionId.toString());
            }
        }

        return via;
    }

    /**
     * Return the VerityIndexArea corresponding to the specified id
     * 
     * @param indexAreaId the id of the index area object to be returned
     * @return VerityIndexArea corresponding to the specified id
     */
    public VerityIndexArea getVerityIndexArea(Id indexAreaId)
    {
        // Scanned under cacheLock; on a miss the cache is flushed, the scan runs once more, and a
        // second miss throws.
        synchronized (cacheLock)
        {
            for (VerityIndexArea via : indexAreaArray)
            {
                if (via.get_Id().equals(indexAreaId))
                    return via;
            }
        }

        if (logger.isDetailTraceEnabled())
            logger.traceDetail("getVerityIndexArea:  No index area for indexAreaId: " + indexAreaId
                    + ".  Flushing cache and trying again ...");

        // cache could be stale, flush it and get the new cache
        flushCache(objectStoreId, -1);
        IndexAreaCache iac = getIndexAreaCacheForObjectStore(objectStoreId);

        synchronized (cacheLock)
        {
            for (VerityIndexArea via : iac.indexAreaArray)
            {
                if (via.get_Id().equals(indexAreaId))
                    return via;
            }
        }

        // still null? Must be unknown this time.
        throw new EngineRuntimeException(ExceptionCode.RETRIEVE_NO_INDEX_AREA_FOR_COLLECTION, "IndexAreaId="
                + indexAreaId);
    }

    /**
     * Return the total number of VerityIndexArea objects for this object store
     * 
     * @return total number of VerityIndexArea objects for this object store
     */
    public int getNumVerityIndexAreas()
    {
        return indexAreaArray.length;
    }

    /**
     * Return the VerityIndexArea corresponding to the specified index in the
     * list of all the VerityIndexArea objects in the range 0 to
     * getNumVerityIndexAreas-1.
     * 
     * @param inx position in the list of index areas
     * @return the VerityIndexArea at that position
     */
    public VerityIndexArea getVerityIndexArea(int inx)
    {
        // inx must be in 0 to getNumVerityIndexAreas()-1; anything else throws
        // ArrayIndexOutOfBoundsException.
        return indexAreaArray[inx];
    }

    /**
     * Builds the cache if needed. Subclasses share the collections of their table root class.
     * Never returns null; the empty result is one shared array, so callers must not change it.
     */
    public static CollectionInfo[] getVerityCollectionsForClass(ObjectStoreCache osc, ClassInfo ci)
    {
        IndexAreaCache iac = getIndexAreaCacheForObjectStore(osc.getObjectStoreId());

        // verity collection/index area structure is built based on the
        // table root class Id, let's get it
        ci = osc.getTableRootClass(ci);

        CollectionInfo[] ciary = (CollectionInfo[]) iac.verityCollectionsByBaseClassId.get(ci.getClassId());
        if (ciary == null)
        {
            // avoid internal callers having to check for a null value
            ciary = emptyCollectionInfoAry;
        }
        return ciary;
    }

    /**
     * Returns ci itself when ci does not define the indexation id property.
     */
    private static ClassInfo getIndexationBaseClass(ObjectStoreCache osc, ClassInfo ci)
    {
        // Walk up the hierarchy while the class defines the indexation id;
        // the topmost such class is the base class.
        ClassInfo baseCi = ci;
        while (true)
        {
            if (null == ci.getPropertyInfoNoError(Constants.Prop_IndexationId))
                break;
            baseCi = ci;
            ci = osc.getClassInfo(ci.getSuperClassId());
        }
        return baseCi;
    }
    
	/**
	 * Pick the best index area corresponding to the specified storage area
	 * 
	 * @param osc
	 *            object store
	 * @param storageAreaId
	 *            id of the storage area, used as a hint in picking the
	 *            index area.
	 * @return the index area determined to be the best index area, or null
	 *         if none is available
	 */
    public static IndexArea pickBestIndexArea(ObjectStoreCache osc, Id storageAreaId)
    {
        // Prefers an OPEN area. Failing that, a STANDBY area is fetched, switched to OPEN and
        // saved. Returns null when neither status has a match.
        IndexArea ia = null;

        // Find open index areas first
        for (;;)
        {
            ia = pickBestIndexAreaForStatus(osc, storageAreaId, ResourceStatus.OPEN);
            if (ia != null)
                break;

            // If there were no open index areas, look for standby index areas
            IndexArea standbyIA = pickBestIndexAreaForStatus(osc, storageAreaId, ResourceStatus.STANDBY);
            if (standbyIA == null)
                break;
            
            // We found a standby index area, open it.
            PropertyFilter pf = getIndexAreaFilter();
            ia = (IndexArea)IndependentClassRetriever.getObjectById(osc, osc.getClassInfo(Constants.Class_IndexArea),
                    standbyIA.get_Id(), pf, pf, false, true);
            // The loop repeats only when the chosen standby area is gone by the time it is
            // fetched.
            if (ia == null)
            {
                // It was deleted between running the query and opening it, 
                // flush the cache and try to find an open index area again.
                flushCache(osc.getObjectStoreId(), -1);
            }
            else
            {
                ia.set_ResourceStatus(ResourceStatus.OPEN);
                ia.save(RefreshMode.REFRESH, pf);
                break;
            }
        }

        return ia;
    }
    
    /**
     * Only areas with the desired status count. Site matches rank virtual server site first, then
     * object store site, then storage area site, and the first hit in a higher tier clears the
     * hits of lower tiers. One of the hits of the best tier is then picked in turn.
     */
    private static IndexArea pickBestIndexAreaForStatus(
            ObjectStoreCache osc,
            Id storageAreaId,
            ResourceStatus desiredStatus)
    {
        IndexAreaCache iac = getIndexAreaCacheForObjectStore(osc.getObjectStoreId());
        if (iac == null)
        {
            // No cache, return null
            return null;
        }
        
        // Get the site id for the object store
        GCDObject gcdOS = GCDHelper.getObject(osc.getObjectStoreId());
        Id objStoreSiteId = GCDHelper.getObjectSiteId(gcdOS);
        
        // Get the site id for the storage area, if one was given
        Id storageAreaSiteId = null;
        // With no storage area id, storageAreaSiteId stays null, and the storage tier never
        // matches because equals(null) is false.
        if (storageAreaId != null)
        {
            StorageAreaImpl sa = ContentStorage.getStorageArea(osc.getObjectStoreId(), storageAreaId);
            Site site = sa.get_Site();
            if ( site != null )
                storageAreaSiteId = ((EngineObjectImpl) site).getObjectId();
        }
        
        // Get the virtual site id
        GCDObject virtualServer = GCDHelper.getVirtualServer();
        Id virtualServerSiteId = virtualServer.getIdValue(GCDAttributeId.SITE, 0);
        
        boolean gotObjectStoreMatch = false;
        boolean gotVirtualServerMatch = false;
        int matchNum = 0;
        
        ArrayList al = new ArrayList();
        IndexArea ia = null;
        for (int i = 0; i < iac.indexAreaArray.length; i++)
        {
            ia = iac.indexAreaArray[i];
            ResourceStatus as = ia.get_ResourceStatus();
            if (as != null && as == desiredStatus)
            {
            	Site site = ia.get_Site();
            	if ( site != null )
            	{
	                Id iaSiteId = site.get_Id();
	                if (iaSiteId != null)
	                {
	                    // First look for a hit satisfying the virtual server site id
	                    if (iaSiteId.equals(virtualServerSiteId))
	                    {
	                        if (!gotVirtualServerMatch)
	                        {
	                            // The first virtual server match discards any object store or
	                            // storage area matches gathered earlier.
	                            al.clear();
	                        }
	                        al.add(ia);
	                        gotVirtualServerMatch = true;
	                    }
	
	                    // Next look for hits that satisfy the object store site id
	                    if (!gotVirtualServerMatch)
	                    {
	                        if (iaSiteId.equals(objStoreSiteId))
	                        {
	                            if (!gotObjectStoreMatch)
	                            {
	                                // The first object store match discards storage area matches
	                                // gathered earlier.
	                                al.clear();
	                            }
	                            al.add(ia);
	                            gotObjectStoreMatch = true;
	                        }
	                    }
	
	                    // Last look for hits that satisfy the storage area site id
	                    if (!gotVirtualServerMatch && !gotObjectStoreMatch)
	                    {
	                        // Storage area matches are gathered only while no higher tier has
	                        // matched.
	                        if (iaSiteId.equals(storageAreaSiteId))
	                        {
	                            al.add(ia);
	                        }
	                    }
	                }
            	}
            }
        }

        // No index area matched any of the sites
        if (al.size() == 0)
        {
            return null;
        }

        // Example: three candidates and a counter of 7 pick index 7 % 3 = 1.
        synchronized (cacheLock)
        {
            ia = (IndexArea) al.get((roundRobinValue & Integer.MAX_VALUE) % al.size());
            roundRobinValue += 1;
        }

        return ia;
    }
    
    /**
     * Returns the first collection, in list order, whose status equals collectionStatus, that
     * lists a base class ci is a kind of, and that passes the partition rule; otherwise returns
     * null. ia must be a VerityIndexArea because the cast below requires it.
     */
    public static VerityCollection pickBestCollectionForIndexArea(
            IndexArea ia,
            ObjectStoreCache objStore,
            ClassInfo ci,
            EngineObject eo,
            ResourceStatus collectionStatus)
    {
        // Get the partition values if supported on index areas
        Date partitionValue = (ia instanceof VerityIndexArea) ? getPartitionValueFromEngineObject(objStore, ci, eo) : null;
 
        // Walk through the list of collections in the index area and find a match		
        VerityIndexArea via = (VerityIndexArea) ia;
        VerityCollectionList vcl = via.get_VerityCollections();
        for (int i = 0; i < vcl.size(); i++)
        {
            VerityCollection vc = (VerityCollection) vcl.get(i);
            if (vc.get_ResourceStatus() == collectionStatus)
            {
                // Looks like we found a matching collection.  Now double-check
                // to make sure the base class id matches, and the partition
                // start and end date. If there's no partition start and end
                // date, use the collection anyway.
                IdList baseClasses = vc.get_BaseClassIds();

                // Only read the partition dates if they are present on the collection.
                Date partitionStart = vc.getProperties().isPropertyPresent("StartDate") ? vc.get_StartDate() : null; 
                Date partitionEnd   = vc.getProperties().isPropertyPresent("EndDate")   ? vc.get_EndDate()   : null; 

                for (int j = 0; j < baseClasses.size(); j++)
                {
                    Id baseClassId = (Id) baseClasses.get(j);
                    if (objStore.isKindOf(ci, baseClassId))
                    {
                        // A collection with only one of the two dates is treated as having no
                        // partition dates.
                        if (partitionStart != null && partitionEnd != null)
                        {
                            // Partition start date and end date are set on the collection.
                            // Check to see if the document has a value in the partitioning
                            // property, and if so, see if the value is in the range for 
                            // this collection.
                            if (partitionValue != null &&
                                (partitionValue.after(partitionStart) || partitionValue.equals(partitionStart)) &&
                                partitionValue.before(partitionEnd))
                            {
                                if (logger.isDetailTraceEnabled())
                                {
                                    SimpleDateFormat df = new SimpleDateFormat();
                                    logger.traceDetail("Found verity collection with partitioning values."
                                            + " Document partition value: " + df.format(partitionValue)
                                            + "; Start date: " + df.format(partitionStart)
                                            + "; End date: " + df.format(partitionEnd));
                                }
                                return vc;
                            }
                        }
                        else
                        {
                            // Document does not have a value in the partitioning property,
                            // so only use this collection if a partition start and end date
                            // are not defined on the collection
                            if (partitionValue == null)
                            {
                                if (logger.isDetailTraceEnabled())
                                    logger.traceDetail("Found verity collection with no partitioning values set. ");
                                return vc;
                            }
                        }
                    }
                }
            }
        }
        return null;
    }
    
    /**
     * Get the partitioning property value from an EngineObject.
     * Partitioning property and interval may not be set.
     */
	protected static Date getPartitionValueFromEngineObject(
			ObjectStoreCache osc,
			ClassInfo ci,
			EngineObject eo)
    {	
		// Returns null when no partitioning property is configured, the interval is not positive,
		// the class lacks the property, or the object cannot be found. A value already on eo is
		// used before the database is read.
		Date partitionValue = null;
		
		// Get the partition property name and interval
		String partitioningPropName = getPartitioningPropName(osc);
		int paritioningInterval = getPartitioningInterval(osc);
		
		// Partitioning property and interval may not be set
		if (partitioningPropName != null && paritioningInterval > 0)
		{    
			// Does the partitioning property exist for this class
			if (ci.getPropertyInfoNoError(partitioningPropName) != null)
			{ 
				if (eo.getProperties().isPropertyPresent(partitioningPropName))
				{
					// Get the partition value that is already in eo
					partitionValue = eo.getProperties().getDateTimeValue(partitioningPropName);
				}
				else
				{
					// Get the partition value from the database
					PropertyFilter pf = new PropertyFilter();
					// Fetches only the partitioning property.
					pf.addIncludeProperty(0, null, null, partitioningPropName, null);
					Id eoId = eo.getProperties().getIdValue("Id");
					EngineObjectImpl tempEo = (EngineObjectImpl) IndependentClassRetriever.getObjectById(osc, ci, eoId, pf, pf, false, true);
					if (tempEo == null)
					{
						// An object that cannot be found is treated as having no partition value.
						return null;
					}
					partitionValue = tempEo.getProperties().getDateTimeValue(partitioningPropName);
				}
			}
		}
		
		return partitionValue;
    }
    
    /**
     * Get the partitioning interval
     */
    protected static int getPartitioningInterval(ObjectStoreCache osc)
    {
    	GCDObject gcdObjectStore = GCDHelper.getObject(osc.getObjectStoreId());
    	// -1 when the attribute is not set; callers treat any value of 0 or less as partitioning
    	// being off.
    	int partitionInterval = gcdObjectStore.getIntegerValue(GCDAttributeId.VERITY_PARTITION_INTERVAL, 0, -1);
      	return partitionInterval;
    }
    
	/**
	 * Get the partitioning property name
	 */
	public static String getPartitioningPropName(ObjectStoreCache osc) 
	{
		GCDObject gcdObjectStore = GCDHelper.getObject(osc.getObjectStoreId());
		// May be null when no partitioning property is configured.
		String partitionProps = gcdObjectStore.getStringValue(GCDAttributeId.VERITY_PARTITION_PROPERTY, 0);
		return partitionProps;
	}

    /**
     * Level-3 includes with dependents let one fetch bring back each area together with its
     * collections. The collection properties listed are the ones this class reads: base classes,
     * ordinal, name and the partition dates.
     */
    public static PropertyFilter getIndexAreaFilter()
    {
        PropertyFilter pf = new PropertyFilter();
        pf.setLevelDependents(Boolean.TRUE);
        pf.addIncludeProperty(3, null, null, "Id", null);
        pf.addIncludeProperty(3, null, null, "DisplayName", null);
        pf.addIncludeProperty(3, null, null, "ResourceStatus", null);
        pf.addIncludeProperty(3, null, null, "Site", null);
        pf.addIncludeProperty(3, null, null, "TemplateType", null);
        pf.addIncludeProperty(3, null, null, "RootDirectoryPath", null);
        pf.addIncludeProperty(3, null, null, "VerityCollections", null);
        pf.addIncludeProperty(3, null, null, "VeritySearchServers", null);
        pf.addIncludeProperty(3, null, null, "SearchServersToAttach", null);
        pf.addIncludeProperty(3, null, null, "VerityIndexServers", null);
        pf.addIncludeProperty(3, null, null, "MaxCollections", null);
        pf.addIncludeProperty(3, null, null, "BaseClassIds", null); // VerityCollection prop
        pf.addIncludeProperty(3, null, null, "CollectionName", null); // VerityCollection prop
        pf.addIncludeProperty(3, null, null, "OriginalOrdinal", null); // VerityCollection prop
        pf.addIncludeProperty(3, null, null, "StartDate", null); // VerityCollection prop
        pf.addIncludeProperty(3, null, null, "EndDate", null); // VerityCollection prop
        return pf;
    }

    /**
     * Remove cache from global cache
     * 
     * @param epochId
     *            -1 == unconditionally remove <else> remove only if we have an
     *            old epoch
     */
    public static void flushCache(Id objectStoreId, int epochId)
    {
        // An epochId of -1 always drops the cache. Any other value drops it only when the cached
        // epoch is lower. Example: a cached epoch of 5 is dropped by epochId 6 and kept for 5.
        // Caches kept in execution values are not touched.
        synchronized (cacheLock)
        {
            if (indexAreaCachesByObjStoreId != null)
            {
                IndexAreaCache iac = (IndexAreaCache) indexAreaCachesByObjStoreId.get(objectStoreId);
                if (iac == null)
                {
                    // With nothing cached, the logon manager is not flushed either.
                    return;
                }
                if ((iac.getEpochId() < epochId) || epochId == -1)
                {
                    if ( logger.isDetailTraceEnabled() )
                        logger.traceDetail("Index Area cache flushed for object store: "+objectStoreId);
                    indexAreaCachesByObjStoreId.remove(objectStoreId);
                    // The logon manager is flushed only together with a cache removal.
                    VerityLogonManager.flush();
                }
            }
        }
    }
}
