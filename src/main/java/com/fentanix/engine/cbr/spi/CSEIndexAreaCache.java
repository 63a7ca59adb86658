package com.fentanix.engine.cbr.spi;

import com.fentanix.api.admin.CmIndexPartitionConstraint;
import com.fentanix.api.admin.CmTextSearchIndex;
import com.fentanix.api.admin.CmTextSearchIndexArea;
import com.fentanix.api.collection.CmIndexPartitionConstraintList;
import com.fentanix.api.collection.CmTextSearchIndexList;
import com.fentanix.api.collection.IdList;
import com.fentanix.api.collection.IndependentObjectSet;
import com.fentanix.api.constants.IndexingStatus;
import com.fentanix.api.constants.RefreshMode;
import com.fentanix.api.constants.ResourceStatus;
import com.fentanix.api.constants.TypeID;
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
import com.fentanix.apiimpl.core.CmIndexPartitionConstraintDateImpl;
import com.fentanix.apiimpl.core.CmIndexPartitionConstraintStringImpl;
import com.fentanix.apiimpl.core.CmTextSearchIndexAreaImpl;
import com.fentanix.apiimpl.core.CmTextSearchIndexImpl;
import com.fentanix.apiimpl.core.DependentIdentity;
import com.fentanix.apiimpl.core.EngineObjectImpl;
import com.fentanix.apiimpl.core.ObjectFactory;
import com.fentanix.apiimpl.core.SubListImpl;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.exception.Exceptions;
import com.fentanix.apiimpl.smm.PerformanceTimer;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.cbr.CBRConfiguration;
import com.fentanix.engine.cbr.CBRIndexer;
import com.fentanix.engine.cbr.DateRange;
import com.fentanix.engine.cbrspi.CSEAdmin;
import com.fentanix.engine.cbrspi.CSECollection;
import com.fentanix.engine.cbrspi.CSEConnection;
import com.fentanix.engine.cbrspi.CSEIndexProcessing;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.dbpersist.DBContext;
import com.fentanix.engine.dbpersist.DBResult;
import com.fentanix.engine.dbpersist.DBStatement;
import com.fentanix.engine.dbpersist.DBStatementSelect;
import com.fentanix.engine.gcd.GCDAttributeId;
import com.fentanix.engine.gcd.GCDHelper;
import com.fentanix.engine.gcd.GCDObject;
import com.fentanix.engine.gcd.GCDObjectType;
import com.fentanix.engine.metadatacache.ClassInfo;
import com.fentanix.engine.metadatacache.ConstantValueList;
import com.fentanix.engine.metadatacache.ObjectStoreCache;
import com.fentanix.engine.metadatacache.PropertyInfo;
import com.fentanix.engine.persist.PersisterBase;
import com.fentanix.engine.retrieve.IndependentClassRetriever;
import com.fentanix.engine.tasks.TaskManager;
import com.fentanix.engine.tasks.WorkerBackgroundTask;
import com.fentanix.engine.util.DateCompare;
import com.fentanix.engine.util.Logger;
import com.fentanix.engine.util.ThreadSafeDateFormat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.transaction.Synchronization;

/**
* Support methods for cache processing. Cache of text search indexes and text search services.
*/
public class CSEIndexAreaCache
{
    protected static final Logger logger = Logger.getLogger(CSEIndexAreaCache.class, SubSystem.CBR);

    //length of time to wait for createCollection to return. Once the
    //timeout is reached the createCollection call is abandoned. If css later finishes the job the
    //new collection would be "orphaned".
    private static final int createCollectionTimeoutInSeconds = ConfigValueLookup.getValueAsInt("com.fentanix.cbr.createCollectionTimeoutInSeconds", 40);
    
    //dateFormatter for tracing index partition dates.
    public static final ThreadSafeDateFormat dateFormatter = new ThreadSafeDateFormat("yyyy-MM-dd hh:mm:ss,SSS");
    
    //random object.
    public static final Random rand = new Random(System.currentTimeMillis());
    
    //Internal member key for holding collection parent id.
    protected static final String collectionParentId = "@collectionparentid";
    
    //static lock
    private static Object cacheLock = new Object();
    
    //cache of index area caches.
    private static Map<Id, CSEIndexAreaCache> indexAreaCachesByObjStoreId = null;
    
    //Cache to remember whether there are index pair rows for a particular object store.
    private static Map<Id, Boolean> indexPairsExistsForObjectStore = Collections.synchronizedMap(new HashMap<Id, Boolean>());
    
    //data members of an index area cache object.
    private Id objectStoreId;
    
    /**
     * flushCache compares this against the epoch it is given to decide whether this copy is out of
     * date.
     */
    private int indexAreaCacheEpochId = 0;
    
    /**
     * Taken from the object store's GCD object. Search servers are only chosen from this site.
     */
    private Id siteId;
    
    //array of CmTextSearchIndexAreas for an ObjectStore.
    private CmTextSearchIndexArea[] tsIndexAreaArray = null;
    
    //Map of index indexationId to TextSearchIndexData object;
    private Map<Id, TextSearchIndexData> tsIndexesByObjId = null;
    
    //Map of indexationId to parent IndexArea
    private Map<Id, CmTextSearchIndexArea> tsIndexAreasByCollectionId = null;
    
    //Maps classIds to indexes containing objects of that class type
    private Map<Id, TextSearchIndexData[]> tsIndexesByBaseClassId = null;
    
    //Map of text search indexes to the server that hosts the index.
    private Map<Id, ArrayList<TextSearchIndexData>> tsIndexesPerIndexServer = null;
    
    //write confirm timeout value.
    protected static final int writeConfirmTimeOutInSeconds = ConfigValueLookup.getValueAsInt("writeConfirmTimeOutInSeconds", 1200); 
    
    /**
     * Gets the CSEIndexArea cache for the specified ObjectStore
     * @param objectStoreId
     * @return cached object
     */
    public static CSEIndexAreaCache getCSEIndexAreaCacheForObjectStore(Id objectStoreId)
    {
        CSEIndexAreaCache cseIac = null;
        
        synchronized(cacheLock)
        {
            if (indexAreaCachesByObjStoreId != null)
                cseIac = indexAreaCachesByObjStoreId.get(objectStoreId);
            
            if (cseIac == null)
                cseIac = CallState.getCallContext().getExecutionValues().getCSEIndexAreaCacheForObjectStore(objectStoreId);
        }
        
        // The database read and the index area fetch run without cacheLock. Two threads that miss
        // at the same time can each build a cache, and the one published last replaces the other
        // in the shared map.
        if (cseIac == null)
        {
            // Security checks are off while the index areas are read, so the cache does not depend
            // on the caller's rights. The caller's setting is restored in the finally block even
            // when the read fails.
            boolean saveSecurityDisabled = CallState.getCallContext().isSecurityCheckingDisabled();
            CallState.getCallContext().setSecurityCheckingDisabled(true);
            
            try
            {
                Domain domain = CallState.getCallContext().getDomain();
                ObjectStore os = Factory.ObjectStore.getInstance(domain, objectStoreId);

                DBContext dbContext = CallState.getCallContext().getDBContext(objectStoreId);
                DBStatement stmt = new DBStatement(dbContext);
                // Stays -1 when DDState returns no row. Such a cache is older than any real epoch,
                // so any flushCache call with an epoch of 0 or more replaces it.
                int newEpochId = -1;

                try
                {
                    stmt.addSQL("select index_area_epoch from " + stmt.getQualifiedDBObjectName("DDState") );
                    DBResult res = stmt.execute();

                    if(res.nextRow()){
                        newEpochId = res.getInt(0);
                    } 
                }
                finally
                {
                    stmt.close();
                }
                
                if (logger.isDetailTraceEnabled())
                {
                    logger.traceDetail("getCSEIndexAreaCacheForObjectStore: Creating new index area cache. epoch="+newEpochId);
                }

                PropertyFilter pf = getIndexAreaFilter();

                IndependentObjectSet ios = (new SearchScope(os)).fetchObjects(new SearchSQL("select * from CmTextSearchIndexArea"), null, pf, null);

                Iterator<CmTextSearchIndexAreaImpl> it = ios.iterator();
                
                ArrayList<CmTextSearchIndexAreaImpl> alia = new ArrayList<CmTextSearchIndexAreaImpl>(20);

                while (it.hasNext())
                {
                    CmTextSearchIndexAreaImpl ia = it.next();
                    
                    if (logger.isDetailTraceEnabled())
                    {
                        Integer usn = ia.getUpdateSequenceNumber();
                        String displayName = ia.get_DisplayName();
                        
                        logger.traceDetail("getCSEIndexAreaCacheForObjectStore: adding indexArea="+displayName+
                                "; USN="+usn+"; hashCode="+ia.hashCode()+" status="+ia.get_ResourceStatus());
                    }
                    
                    //add ia to raw list.
                    alia.add(ia);
                }
                
                //synchronize the transition from old to new index area data
                synchronized(cacheLock)
                {
                    if (logger.isDetailTraceEnabled())
                    {
                        logger.traceDetail("getCSEIndexAreaCacheForObjectStore: There are "+
                            alia.size()+" IndexeAreas.");
                    }

                    if (indexAreaCachesByObjStoreId == null)
                        indexAreaCachesByObjStoreId = Collections.synchronizedMap(new HashMap<Id, CSEIndexAreaCache>());

                    // The new cache is published into a map before its own maps are filled.
                    // Readers of the shared map take cacheLock first, so they wait until this
                    // block has finished populating it.
                    cseIac = new CSEIndexAreaCache();

                    cseIac.indexAreaCacheEpochId = newEpochId;

                    cseIac.objectStoreId = objectStoreId;

                    cseIac.tsIndexAreaArray = alia.toArray(new CmTextSearchIndexArea[alia.size()]);

                    cseIac.tsIndexesByObjId = Collections.synchronizedMap(new HashMap<Id, TextSearchIndexData>());

                    cseIac.tsIndexAreasByCollectionId = Collections.synchronizedMap(new HashMap<Id, CmTextSearchIndexArea>());

                    cseIac.tsIndexesByBaseClassId = Collections.synchronizedMap(new HashMap<Id, TextSearchIndexData[]>());

                    cseIac.tsIndexesPerIndexServer =
                        Collections.synchronizedMap(new HashMap<Id, ArrayList<TextSearchIndexData>>());

                    if (CallState.getCallContext().isInDistributedTransaction()
                            || CallState.getCallContext().isInLocalTransaction(objectStoreId))
                    {
                        //Only save the cache in the execution values during a transaction
                        //so that we aren't stuck with the same list of index areas for the life of the
                        //call context.
                        CallState.getCallContext().getExecutionValues().putCSEIndexAreaCacheForObjectStore(objectStoreId, cseIac);
                    }
                    else
                    {
                        //Save the cache in the global cache because we aren't in
                        //a transaction, so it can be shared across call contexts.
                        indexAreaCachesByObjStoreId.put(objectStoreId, cseIac);
                    }

                    cseIac.siteId = GCDHelper.getObjectSiteId(GCDHelper.getObject(objectStoreId));

                    for (int i=0; i<cseIac.tsIndexAreaArray.length; i++)
                    {
                        CmTextSearchIndexArea tsIa = cseIac.tsIndexAreaArray[i];
                        CmTextSearchIndexList tsCl = tsIa.get_TextSearchIndexes();

                        if (logger.isDetailTraceEnabled())
                            logger.traceDetail("getCSEIndexAreaCacheForObjectStore: CmTextSearchIndexArea "+tsIa.get_DisplayName()+" has "+tsCl.size()+" Indexes");

                        for (int k=0; k<tsCl.size(); k++)
                        {
                            CmTextSearchIndex tsi = (CmTextSearchIndex)tsCl.get(k);
                            
                            ((CmTextSearchIndexImpl)tsi).getInternalMembers().put(collectionParentId, tsIa.get_Id());

                            TextSearchIndexData tsIndexData = new TextSearchIndexData(objectStoreId, tsIa, tsi);

                            cseIac.tsIndexesByObjId.put(tsi.get_Id(), tsIndexData);

                            cseIac.tsIndexAreasByCollectionId.put(tsi.get_Id(), tsIa);

                            IdList idList = tsi.get_BaseClassIds();
                            for (int j=0; j<idList.size(); j++)
                            {
                                Id id = (Id)idList.get(j);

                                // An index is listed under every one of its base class ids. Each
                                // append copies the array into one a single element longer. A
                                // class id that already maps to two indexes gets a new
                                // three-element array holding both plus this one.
                                TextSearchIndexData[] tsIndexDatas = cseIac.tsIndexesByBaseClassId.get(id);

                                TextSearchIndexData[] tmpTSIndxData;

                                if (tsIndexDatas == null)
                                {
                                    tmpTSIndxData = new TextSearchIndexData[1];
                                    tmpTSIndxData[0] = tsIndexData;
                                }
                                else
                                {
                                    tmpTSIndxData = new TextSearchIndexData[tsIndexDatas.length+1];

                                    System.arraycopy(tsIndexDatas, 0, tmpTSIndxData, 0, tsIndexDatas.length);

                                    tmpTSIndxData[tsIndexDatas.length] = tsIndexData;
                                }
                                cseIac.tsIndexesByBaseClassId.put(id, tmpTSIndxData);
                            }
                        }
                    }
                    // Built last, after tsIndexesByObjId is complete, because it is derived only
                    // from that map.
                    cseIac.buildIndexesPerServerCache();
                }
            }
            finally
            {
                CallState.getCallContext().setSecurityCheckingDisabled(saveSecurityDisabled);
            }
        }
        return cseIac;
    }

    /**
     * Rebuilds the server-to-indexes map entirely from tsIndexesByObjId. Synchronizing on the
     * cache keeps a rebuild from interleaving with updateIndexServerAndLease.
     */
    private synchronized void buildIndexesPerServerCache()
    {
        if (logger.isDetailTraceEnabled())
        {
            logger.traceDetail("CSEIndexAreaCache.buildIndexesPerServerCache: "
                    + "Rebuilding indexes per text search server cache.");
        }
        tsIndexesPerIndexServer.clear();
        Collection<TextSearchIndexData> tsIndexes = tsIndexesByObjId.values();
        Iterator<TextSearchIndexData> iter = tsIndexes.iterator();

        while (iter.hasNext()) 
        {
            TextSearchIndexData tsIndex = iter.next();
            
            // Indexes without indexing status, being rebalanced or without an index server
            // are assigned to the null key.
            boolean isRebalancing = tsIndex.getIndexingStatus() == null 
                || tsIndex.getIndexingStatus() == IndexingStatus.REBALANCING;
            // The map accepts null as a key, so every index that is rebalancing, has no status or
            // has no current server shares the one list stored under null.
            Id key = isRebalancing ? null : tsIndex.getCurrentIndexServer();
            ArrayList<TextSearchIndexData> alc =
                tsIndexesPerIndexServer.get(key);

            if (alc == null)
            {
                alc = new ArrayList<TextSearchIndexData>();
                tsIndexesPerIndexServer.put(key, alc);
            }
            alc.add(tsIndex); 
        }
    }
    
    /**
     * Get text search index by Indexation Id
     * @param objectStoreId
     * @param indexId
     * @return cached index
     */
    public static CmTextSearchIndex getTextSearchIndex(Id objectStoreId, Id indexId)
    {
        CSEIndexAreaCache iac = getCSEIndexAreaCacheForObjectStore(objectStoreId);

        TextSearchIndexData tsIndexData = iac.tsIndexesByObjId.get(indexId);

        if ((tsIndexData == null) || (tsIndexData.getTsIndex()) == null)
        {
            //cache is out of date, so do one refresh...
            if (logger.isDetailTraceEnabled())
            {
                logger.traceDetail("getTextSearchIndex:  No CmTextSearchIndex for indexationId: "+indexId+".  Flushing cache and trying again ...");
            }

            // Both the shared copy and this call's own copy are dropped. Otherwise the reload
            // below could return the same stale cache from the execution values.
            flushCache(objectStoreId, -1);
            
            CallState.getCallContext().getExecutionValues().flushCSEIndexAreaCacheForObjectStore(objectStoreId);

            iac = getCSEIndexAreaCacheForObjectStore(objectStoreId);

            tsIndexData = iac.tsIndexesByObjId.get(indexId);

            // Only one reload is attempted; an index still missing afterwards is reported as not
            // found.
            if ((tsIndexData == null) || (tsIndexData.getTsIndex()) == null)
                throw new EngineRuntimeException(ExceptionCode.CBR_TS_NO_INDEX_FOUND_FOR_INDEXATION_ID, String.valueOf(indexId));
        }
        return tsIndexData.getTsIndex();
    }

    /**
     * Get text search index data by Indexation Id
     * @param objectStoreId
     * @param indexId
     * @return cached index Data
     */
    public static TextSearchIndexData getTextSearchIndexData(Id objectStoreId, Id indexId)
    {
        CSEIndexAreaCache iac = getCSEIndexAreaCacheForObjectStore(objectStoreId);

        TextSearchIndexData tsIndexData = iac.tsIndexesByObjId.get(indexId);

        if ((tsIndexData == null) || (tsIndexData.getTsIndex()) == null)
        {
            //cache is out of date, so do one refresh...
            if (logger.isDetailTraceEnabled())
            {
                logger.traceDetail("getTextSearchIndex:  No CmTextSearchIndex for indexationId: "+indexId+".  Flushing cache and trying again ...");
            }

            flushCache(objectStoreId, -1);
            
            CallState.getCallContext().getExecutionValues().flushCSEIndexAreaCacheForObjectStore(objectStoreId);

            iac = getCSEIndexAreaCacheForObjectStore(objectStoreId);

            tsIndexData = iac.tsIndexesByObjId.get(indexId);

            if ((tsIndexData == null) || (tsIndexData.getTsIndex()) == null)
                throw new EngineRuntimeException(ExceptionCode.CBR_TS_NO_INDEX_FOUND_FOR_INDEXATION_ID, String.valueOf(indexId));
        }
        return tsIndexData;
    }

    /**
     * Picks a random OPEN index of the index area that can accept the object.
     *
     * @param tsIa
     * @param osc 
     * @param ci 
     * @param eo
     * @return best index, or null if none found
     */
    private CmTextSearchIndex pickBestIndexForIndexArea(CmTextSearchIndexArea tsIa, ObjectStoreCache osc, ClassInfo ci, EngineObject eo)
    {
        //get partition value of the eoPartitionValue
        Date eoPartitionDateValue = getDatePartitionValueFromEngineObject(osc, ci, eo);
        // The date and string values are looked up once here, not once per index, since each
        // lookup may fetch the property from the database.
        String eoPartitionStringValue = getStringPartitionValueFromEngineObject(osc, ci, eo);
        
        if (logger.isDetailTraceEnabled())
        {
            if(eoPartitionDateValue != null)
                logger.traceDetail("pickBestIndexForIndexArea: Document has a partition date value of: "+dateFormatter.format(eoPartitionDateValue));
            
            if(eoPartitionStringValue != null)
                logger.traceDetail("pickBestIndexForIndexArea: Document has a partition string value of: "+eoPartitionStringValue);
            
            if(eoPartitionDateValue == null && eoPartitionStringValue == null)
                logger.traceDetail("pickBestIndexForIndexArea: Document has no index partitioning properties.");
        }

        CmTextSearchIndexList tsIl = tsIa.get_TextSearchIndexes();
        
        if (logger.isDetailTraceEnabled())
            logger.traceDetail("pickBestIndexForIndexArea: indexArea["+tsIa.get_DisplayName()+"] has "+tsIl.size()+" indexes.");
        
        ArrayList<CmTextSearchIndex> candidateIndexes = new ArrayList<CmTextSearchIndex>();
        
        Iterator iter = tsIl.iterator();
        
        while(iter.hasNext())
        {
            CmTextSearchIndex tsi = (CmTextSearchIndex)iter.next();
            
            // Only OPEN indexes of the area can take new documents.
            if (ResourceStatus.OPEN != tsi.get_ResourceStatus())
                continue;
            
            if(checkIndexForEO(osc, ci, tsIa, tsi, eoPartitionDateValue, eoPartitionStringValue))
                candidateIndexes.add(tsi);
        }
        
        // A null result makes getOrCreateIndexForIndexArea fall through to the locked path that
        // may create a new index.
        if(candidateIndexes.size() == 0)
        {
            if(logger.isDetailTraceEnabled())
            {
                logger.traceDetail("No OPEN index found for Document.");
            }
            
            return null;
        }
        
        if(candidateIndexes.size() == 1)
            return candidateIndexes.get(0);
        
        // Picking uniformly at random spreads new documents across all matching OPEN indexes. With
        // three candidates each is chosen about one time in three.
        int index = rand.nextInt(candidateIndexes.size());
        
        return candidateIndexes.get(index);
    }
    
    /**
     * Method to determine if a new document can be indexed into an index.
     * 
     * @param osc 
     * @param ci 
     * @param eo 
     * @param tsi 
     * @return true if the document can be indexed into the index.
     */
    public boolean checkIndexForEO(ObjectStoreCache osc, ClassInfo ci, EngineObject eo, CmTextSearchIndex tsi)
    {
        Date eoPartitionDateValue = getDatePartitionValueFromEngineObject(osc, ci, eo);
        String eoPartitionStringValue = getStringPartitionValueFromEngineObject(osc, ci, eo);
        
        if (logger.isDetailTraceEnabled())
        {
            if(eoPartitionDateValue != null)
                logger.traceDetail("pickBestIndexForIndexArea: Document has a partition date value of: "+dateFormatter.format(eoPartitionDateValue));
            
            if(eoPartitionStringValue != null)
                logger.traceDetail("pickBestIndexForIndexArea: Document has a partition string value of: "+eoPartitionStringValue);
            
            if(eoPartitionDateValue == null && eoPartitionStringValue == null)
                logger.traceDetail("pickBestIndexForIndexArea: Document has no index partitioning properties.");
        }
        // The area comes from this cache's map and is null when the index is not cached. It is
        // only used when the index data itself has to be rebuilt.
        CmTextSearchIndexArea tsIa = getTextSearchIndexAreaForTextSearchIndex(tsi.get_Id());
        
        return checkIndexForEO(osc, ci, tsIa, tsi, eoPartitionDateValue, eoPartitionStringValue);
    }
    
    private boolean checkIndexForEO(ObjectStoreCache osc, ClassInfo ci, CmTextSearchIndexArea tsIa, CmTextSearchIndex tsi, Date eoPartitionDateValue, String eoPartitionStringValue)
    {
        Id tsIndexId = tsi.get_Id();
        TextSearchIndexData tsIndexData = this.tsIndexesByObjId.get(tsIndexId);
       
        if(tsIndexData == null)
        {
            if (logger.isDetailTraceEnabled())
            {
                logger.traceDetail("pickBestIndexForIndexArea: cached tsIndexData null for tsIndexId="+tsIndexId+".  Rebuilding tsIndexData ...");
            }
            
            // The rebuilt data is used for this check only and is not put back into the cache.
            tsIndexData = new TextSearchIndexData(osc.getObjectStoreId(), tsIa, tsi);
        }
        
        if (logger.isDetailTraceEnabled())
        {
            logger.traceDetail("Checking whether document can be indexed into textSearchIndex: "+tsIndexData);
        }

        IdList baseClasses = tsi.get_BaseClassIds();

        for (int j=0; j<baseClasses.size(); j++)
        {
            Id baseClassId = (Id)baseClasses.get(j);

            // The first base class that the object's class is a kind of decides the result. With
            // both partition values, both constraints must hold. With only a date, the date range
            // must hold and the index must have no string partition. With only a string, the value
            // must match and the index must have no date partition. With neither, the index must
            // have no partitions at all.
            if(osc.isKindOf(ci, baseClassId))
            {
                if(eoPartitionDateValue != null & eoPartitionStringValue != null)
                {
                    if (checkPartitionDateConstraints(tsIndexData, eoPartitionDateValue)
                            && checkPartitionStringConstraints(tsIndexData, eoPartitionStringValue))
                    {
                        if (logger.isDetailTraceEnabled())
                        {
                            logger.traceDetail("Found TextSearch index with partitioning values. Document date partition value: "+dateFormatter.format(eoPartitionDateValue)
                                    +"; Document string partition value: " +eoPartitionStringValue +"; "+tsIndexData);
                        }
                        return true;
                    }   
                }
                else if(eoPartitionDateValue != null)
                {
                    if (checkPartitionDateConstraints(tsIndexData, eoPartitionDateValue)
                            && tsIndexData.getStringPartitionName() == null)
                    {
                        if (logger.isDetailTraceEnabled())
                        {
                            logger.traceDetail("Found TextSearch index with partitioning values. Document date partition value: "
                                    +dateFormatter.format(eoPartitionDateValue)+"; "+tsIndexData);
                        }
                        return true;
                    }   
                }
                else if(eoPartitionStringValue != null)
                {
                    if (checkPartitionStringConstraints(tsIndexData, eoPartitionStringValue)
                            && tsIndexData.getDatePartitionName() == null)
                    {
                        if (logger.isDetailTraceEnabled())
                        {
                            logger.traceDetail("Found TextSearch index with partitioning values. Document string partition value: "
                                    +eoPartitionStringValue+"; "+tsIndexData);
                        }
                        return true;
                    }   
                }
                else if (tsIndexData == null 
                    || (tsIndexData.getDatePartitionName() == null
                        && tsIndexData.getStringPartitionName() == null))
                {
                    if (logger.isDetailTraceEnabled())
                    {
                        logger.traceDetail("Found TextSearch index with no partitioning values set. ");
                    }
                    return true;
                 }
            }
        }
        return false;
    }
    
    private boolean checkPartitionDateConstraints(TextSearchIndexData tsIndexData, Date eoPartitionDateValue)
    {
        boolean satisfiesPartitionDateConstraints = false;

        if (tsIndexData != null)
        {
            Date tsiPartitionStart = tsIndexData.getStartDate();
            Date tsiPartitionEnd = tsIndexData.getEndDate();

            if ((tsiPartitionStart != null) && (tsiPartitionEnd != null) && (eoPartitionDateValue != null))
            {
                // The range includes its start and excludes its end. A document dated exactly at
                // the index's start date matches; one dated exactly at its end date belongs to the
                // next index. An index missing either bound never matches.
                if ((eoPartitionDateValue.after(tsiPartitionStart) || eoPartitionDateValue.equals(tsiPartitionStart))
                    && (eoPartitionDateValue.before(tsiPartitionEnd)))
                {
                    satisfiesPartitionDateConstraints = true;
                }
            }
            else
                satisfiesPartitionDateConstraints = false;
        }
        return satisfiesPartitionDateConstraints;
    }
    
    private boolean checkPartitionStringConstraints(TextSearchIndexData tsIndexData, String eoPartitionStringValue)
    {
        boolean satisfiesPartitionStringConstraints = false;

        if (tsIndexData != null)
        {
            String tsiPartitionStringValue = tsIndexData.getStringPartitionValue();

            if ((tsiPartitionStringValue != null) && (eoPartitionStringValue != null))
            {
                // The comparison ignores case, so a document value of "East" matches an index
                // value of "EAST".
                if (tsiPartitionStringValue.equalsIgnoreCase(eoPartitionStringValue))
                    satisfiesPartitionStringConstraints = true;
                else
                    satisfiesPartitionStringConstraints = false;
            }
            else
                satisfiesPartitionStringConstraints = false;
        }
        return satisfiesPartitionStringConstraints;
    }
    
    /**
     * Returns null when no date partition property is configured for the object store, when the
     * object's class lacks the property, when the interval is not positive, or when the fetched
     * object has no value.
     */
    static Date getDatePartitionValueFromEngineObject(ObjectStoreCache osc, ClassInfo ci, EngineObject eo)
    {
        GCDObject datePartProp = GCDHelper.getTextSearchPartitionDateProperty(osc.getObjectStoreId());
        if (datePartProp == null)
        {
            //not enabled - return null
            return null;
        }
        String partitioningPropName = getPartitioningPropName(datePartProp);

        if (ci.getPropertyInfoNoError(partitioningPropName) == null)
            return null;	//this object class doesn't have this property

        int partitioningInterval = getPartitioningInterval(datePartProp);
        
        //The date used to create the index property is the document's date property value
        if (partitioningPropName != null && partitioningInterval > 0)
        {
            // A property that is not materialized on the object is fetched from the database by
            // the object's Id, with a filter holding only that property.
            if (false == eo.getProperties().isPropertyPresent(partitioningPropName))
            {
                //property not materialized, so retrieve it
                if (ci.getPropertyInfoNoError(partitioningPropName) != null)
                {
                    PropertyFilter pf = new PropertyFilter();
                    pf.addIncludeProperty(0,null,null,partitioningPropName,null);
                    Id eoId = eo.getProperties().getIdValue("Id");
                    EngineObjectImpl tempEo = (EngineObjectImpl)IndependentClassRetriever.getObjectById(osc, 
                        ci, eoId, pf, pf, false, false);
                    if (tempEo == null)
                        return null;
                    if (false == tempEo.getProperties().isPropertyPresent(partitioningPropName))
                        return null;
                    return(tempEo.getProperties().getDateTimeValue(partitioningPropName));
                }	
                else
                {
                    return null;	//this object class doesn't have this property
                }
            }
            return(eo.getProperties().getDateTimeValue(partitioningPropName));
        }
        return null;
    }
    
    /**
     * Values are trimmed, and a blank value is null. "  West " becomes "West", and "   " means the
     * object is not string-partitioned.
     */
    private static String getStringPartitionValueFromEngineObject(ObjectStoreCache osc, ClassInfo ci, EngineObject eo)
    {
        GCDObject partProp = GCDHelper.getTextSearchPartitionStringProperty(osc.getObjectStoreId());
        
        if (partProp == null)
        {
            //not enabled - return null
            return null;
        }
        String partitioningPropName = getPartitioningPropName(partProp);
        
        if (ci.getPropertyInfoNoError(partitioningPropName) == null)
            return null;	//this object class doesn't have this property
        
        if (partitioningPropName != null)
        {
            if (false == eo.getProperties().isPropertyPresent(partitioningPropName))
            {
                //property not materialized, so retrieve it
                if (ci.getPropertyInfoNoError(partitioningPropName) != null)
                {
                    PropertyFilter pf = new PropertyFilter();
                    pf.addIncludeProperty(0,null,null,partitioningPropName,null);
                    Id eoId = eo.getProperties().getIdValue("Id");
                    EngineObjectImpl tempEo = (EngineObjectImpl)IndependentClassRetriever.getObjectById(osc, 
                        ci, eoId, pf, pf, false, false);
                    if (tempEo == null)
                        return null;
                    String val = tempEo.getProperties().getStringValue(partitioningPropName);
                    if (val == null)
                        return null;
                    val = val.trim();
                    if (val.length() == 0) 
                        return null;
                    return val;
                }	
                else
                    return null;	//this object class doesn't have this property
            }
            String val = eo.getProperties().getStringValue(partitioningPropName);
            if (val == null)
                return null;
            val = val.trim();
            if (val.length() == 0) 
                return null;
            return val;
        }
        return null;
    }
    
    /**
     * Returns the date partition property name.
     * @param objectStoreId
     * @return property name
     */
    public static String getTextSearchPartitionDateProperty(Id objectStoreId)
    {
        GCDObject datePartProp = GCDHelper.getTextSearchPartitionDateProperty(objectStoreId);
        
        if (datePartProp == null)
        {
            //not enabled - return null
            return null;
        }
        
        String partitioningPropName = getPartitioningPropName(datePartProp);

        return partitioningPropName;
    }
    
    /**
     * Return the string partition property name
     * @param objectStoreId
     * @return partition Property Name
     */
    public static String getTextSearchPartitionStringProperty(Id objectStoreId)
    {
        GCDObject stringPartProp = GCDHelper.getTextSearchPartitionStringProperty(objectStoreId);
        
        if (stringPartProp == null)
        {
            //not enabled - return null
            return null;
        }
        
        String partitioningPropName = getPartitioningPropName(stringPartProp);
        
        return partitioningPropName;
    }
    
    /**
     * Returns -1 for any object that is not a date partition property. Callers treat an interval
     * of 0 or less as date partitioning being off.
     */
    private static int getPartitioningInterval(GCDObject partProp)
    {
        if (!GCDObjectType.TEXT_SEARCH_PARTITION_DATE_PROPERTY.equals(partProp.getObjectType()))
        {
            //not enabled - return -1
            return -1;
        }
        return(partProp.getIntegerValue(GCDAttributeId.PARTITION_DATE_INTERVAL, 0, -1));
    }
    
    private static String getPartitioningPropName(GCDObject partProp)
    {
        return partProp.getStringValue(GCDAttributeId.PARTITION_PROPERTY_NAME, 0);
    }
    
    /**
     * Level 3 with dependents lets one fetch load each area together with its indexes and their
     * partition constraints. The index-level names below, from IndexName on, are what
     * TextSearchIndexData and the selection code read. A property left off this list is not
     * fetched into the cached objects.
     */
    private static PropertyFilter getIndexAreaFilter()
    {
        PropertyFilter pf = new PropertyFilter();
        
        pf.setLevelDependents(Boolean.TRUE);
        
        pf.addIncludeProperty(3, null, null, "Id", null);
        pf.addIncludeProperty(3, null, null, "DisplayName", null);
        pf.addIncludeProperty(3, null, null, "ResourceStatus", null);
        pf.addIncludeProperty(3, null, null, "Site", null);
        pf.addIncludeProperty(3, null, null, "RootDirectoryPath", null);
        pf.addIncludeProperty(3, null, null, "TextSearchIndexes", null);
        pf.addIncludeProperty(3, null, null, "TextSearchServers", null);
        pf.addIncludeProperty(3, null, null, "TextSearchServerMode", null);
        pf.addIncludeProperty(3, null, null, "MaxCollections", null);
        pf.addIncludeProperty(3, null, null, "BaseClassIds", null);

        pf.addIncludeProperty(3, null, null, "IndexName", null);
        pf.addIncludeProperty(3, null, null, "OriginalOrdinal", null);
        pf.addIncludeProperty(3, null, null, "StartDate", null);
        pf.addIncludeProperty(3, null, null, "EndDate", null);
        pf.addIncludeProperty(3, null, null, "IndexPartitionConstraints", null);
        pf.addIncludeProperty(3, null, null, "PartitionPropertyName", null);
        pf.addIncludeProperty(3, null, null, "PartitionStringValue", null);
        pf.addIncludeProperty(3, null, null, "CurrentIndexServer", null);
        pf.addIncludeProperty(3, null, null, "LeaseExpiryTime", null);
        pf.addIncludeProperty(3, null, null, "MaxIndexes", null);
        pf.addIncludeProperty(3, null, null, "IndexSizeKbytes", null);
        pf.addIncludeProperty(3, null, null, "IndexedObjectCount", null);
        pf.addIncludeProperty(3, null, null, "CmStandbyActivationPriority", null);
        pf.addIncludeProperty(3, null, null, "DateCreated", null);
        pf.addIncludeProperty(3, null, null, "AffinityGroup", null);
        pf.addIncludeProperty(3, null, null, "IndexingStatus", null);

        return pf;
    }

    /**
	 * Given a CmTextSearchIndexArea checks whether it needs to be set to Full based on MaxIndexes property basically when
	 * index count reached MaxIndexes. Also makes sure that no index in the index area is OPEN.
     * @param tsIndexArea
     * @return <code>true</code> if full, <code>false</code> otherwise.
     */
    public static boolean isIndexAreaFull(CmTextSearchIndexArea tsIndexArea)
    {
    	// An area counts as full only when it has reached MaxIndexes and none of its indexes is
    	// still OPEN. An area at the limit with one OPEN index can still accept documents.
    	if (isIndexAreaReachedMaxIndexes(tsIndexArea))
    	{
    		CmTextSearchIndexList tsIndexList = tsIndexArea.get_TextSearchIndexes();
    		for (int i = 0; i < tsIndexList.size(); i++)
			{
    			CmTextSearchIndex tsIndex = (CmTextSearchIndex) tsIndexList.get(i);
    			if (tsIndex.get_ResourceStatus() == ResourceStatus.OPEN)
    			{
    				return false;
    			}
			}
    		return true;
    	}
    	else
    		return false;
    }

    /**
     * Given a CmTextSearchIndexArea checks whether it needs to be set to Full based on MaxIndexes property basically when
     * index count reached MaxIndexes.
     * @param tsIndexArea
     * @return <code>true</code> if full, <code>false</code> otherwise.
     */
    private static boolean isIndexAreaReachedMaxIndexes(CmTextSearchIndexArea tsIndexArea)
    {
    	// A null or negative MaxIndexes, or an area with no indexes, never counts as reaching the
    	// limit.
    	if (tsIndexArea.get_MaxIndexes() != null && tsIndexArea.get_MaxIndexes() >=0 
    			&& !tsIndexArea.get_TextSearchIndexes().isEmpty() 
    			&& tsIndexArea.get_MaxIndexes() <= tsIndexArea.get_TextSearchIndexes().size())
    	{
    		/*
    		 *	Ignoring all the indexes which have status REPLACING. If we have not reached max indexes after going
    		 *	through all the indexes in this index area then we can add a new index.
    		 */
    		
    		// Get all Indexes of this IndexArea
    		CmTextSearchIndexList indexes = tsIndexArea.get_TextSearchIndexes();
    		
    		Iterator iter = indexes.iterator();

    		int count = 0;

    		// Go through all indexes
    		while (iter.hasNext())
    		{
    			CmTextSearchIndex index = (CmTextSearchIndex) iter.next();	

    			// REPLACING indexes do not count toward the limit. With MaxIndexes 3 and four
    			// indexes, two of them REPLACING, the count stops at 2 and the area has room. With
    			// MaxIndexes 0, the first non-REPLACING index already reaches the limit.
    			if (index.get_IndexingStatus() == IndexingStatus.REPLACING)
    			{
    				// Skip all the replacing Indexes
    				continue;
    			}
    			
    			count++;
    			
    			if (count >= tsIndexArea.get_MaxIndexes())
    			{
    				// a new index can't be created
    				return true;
    			}
    		}
    	}

    	return false;
    }
    
    /**
     * Method used to identify an index to put the object <code>eo</code> based on its
     * partitioning properties.  An Index Area and Index which satisfies the 
     * partitioning properties is selected to accept the object.  If an accepting
     * Index cannot be found for the object then one will be created based on 
     * the IndexArea's properties. 
     * 
     * @param ci 
     * @param eo 
     * @param osc 
     * @return Id of indexation 
     */
    public static Id assignIndexationId(ClassInfo ci, EngineObjectImpl eo, ObjectStoreCache osc)
    {
        // The cache is taken before security checks are disabled. Index selection and creation
        // below then run with checks off, and the caller's setting is restored in the finally
        // block.
        CSEIndexAreaCache iac = getCSEIndexAreaCacheForObjectStore(osc.getObjectStoreId());
                
        //Disable security checking while selecting or creating the index.
        boolean isDisabled = CallState.getCallContext().setSecurityCheckingDisabled(true);
         
        try
        {            
            HashMap<Id, CmTextSearchIndexArea> excludedIndexAreas = new HashMap<Id, CmTextSearchIndexArea>();

            CmTextSearchIndexArea tsIndexArea = null;

            Id indexationId = null;

            boolean noIndexesAreasAvailable = false;

            // Each pass tries a random OPEN area not yet excluded, and every area tried is added
            // to excludedIndexAreas. The loop ends when an index is found, or when
            // getAvailableIndexArea throws CBR_NO_INDEX_AREA_AVAILABLE because no OPEN area
            // remains.
            while (indexationId == null
                    && !noIndexesAreasAvailable)
            {

                try
                {
                    tsIndexArea = getAvailableIndexArea(osc.getObjectStoreId(), iac, excludedIndexAreas);
                    indexationId = iac.getOrCreateIndexForIndexArea(eo, osc, ci, tsIndexArea);

                }
                catch(EngineRuntimeException ert)
                {
                    if (ExceptionCode.CBR_NO_INDEX_AREA_AVAILABLE.equals(ert.getExceptionCode()))
                    {
                        //there are no more index areas that we can use for the index.
                        noIndexesAreasAvailable = true;

                    }
                    else if (ExceptionCode.CBR_TS_CANNOT_CREATE_INDEX_IN_INDEX_AREA.equals(ert.getExceptionCode()))
                    {
                        //this index area is full or not accepting new indexes.
                        if(logger.isDetailTraceEnabled())
                        {
                            logger.traceDetail(ert.toString());
                        }
                        // getOrCreateIndexForIndexArea sets the cached area to FULL just before
                        // throwing. The cache is then rebuilt so that the FULL area is no longer
                        // offered as OPEN.
                        if (indexationId == null && tsIndexArea.get_ResourceStatus().equals(ResourceStatus.FULL))
                        {
                            /*
                             * The index area has just been marked FULL, so try another OPEN index area
                             * for the document.
                             */
                            if (logger.isDetailTraceEnabled())
                            {
                                logger.traceDetail("assignIndexationId-- StandBy IndexArea[" +
                                        tsIndexArea.get_DisplayName()
                                        + " is FULL.  So selecting the Already OPENed index area");
                            }
                            // An exception from these three calls is thrown inside the catch
                            // block. When no other OPEN index area remains, the loop ends and the
                            // standby areas are tried; any other exception leaves the method.
                            try
                            {
                                iac = getCSEIndexAreaCacheForObjectStore(osc.getObjectStoreId());
                                tsIndexArea = getAvailableIndexArea(osc.getObjectStoreId(), iac, excludedIndexAreas);
                                indexationId = iac.getOrCreateIndexForIndexArea(eo, osc, ci, tsIndexArea);
                            }
                            catch(EngineRuntimeException ert2)
                            {
                                if (!ExceptionCode.CBR_NO_INDEX_AREA_AVAILABLE.equals(ert2.getExceptionCode()))
                                    throw ert2;
                                noIndexesAreasAvailable = true;
                            }
                            if (logger.isDetailTraceEnabled())
                            {
                                logger.traceDetail("assignIndexationId-- Selected the  IndexArea["+ tsIndexArea.get_DisplayName() 
                                        +" thats OPENed . indexationId " + indexationId);
                            }
                        }
                    }
                    else
                    {
                        //this is an unexpected exception.
                        throw ert;
                    }
                }
                if (tsIndexArea != null)
                {
                    excludedIndexAreas.put(tsIndexArea.get_Id(), tsIndexArea);
                }
            }//end while

            if (indexationId == null)
            {
                //there are no other index areas that we can try,
                //and we couldn't insert into the FULL one that we tried above
                //so we now try to use a STANDBY one if there is one.
                tsIndexArea = getStandByIndexAreaForActivation(osc.getObjectStoreId());
                
                if(tsIndexArea != null)
                {
                    //set the status of the index area to OPEN
                    PropertyFilter iaFilter = getIndexAreaFilter();
                    // The status change is made on a freshly fetched copy and saved. The index is
                    // then chosen with the cached copy, whose status in memory is still STANDBY;
                    // only its index list is read.
                    CmTextSearchIndexAreaImpl nonCachedIA = (CmTextSearchIndexAreaImpl) IndependentClassRetriever.getObjectById(osc, osc.getClassInfo(Constants.Class_CmTextSearchIndexArea), tsIndexArea.get_Id(), iaFilter, iaFilter, false, true);
                    nonCachedIA.set_ResourceStatus(ResourceStatus.OPEN);
                    saveIndexArea(osc.getObjectStoreId(), nonCachedIA);

                    indexationId = iac.getOrCreateIndexForIndexArea(eo, osc, ci, tsIndexArea);
                }else{
                    if (logger.isDetailTraceEnabled())
                    {
                        logger.traceDetail("assignIndexationId-- If the StandBy index areas is opened by other server while this one is looking for standby,"
                                + " there is a chance that you might be having an open index area."
                                + " so checking it again.");
                    }
                    try
                    {
                        // Another server may have activated a standby area since the search above.
                        // The cache is reloaded so that area can show up as OPEN. Any failure here
                        // ends in the CBR_NO_INDEX_AREA_AVAILABLE thrown below.
                        flushCache(osc.getObjectStoreId(), -1);
                        iac = getCSEIndexAreaCacheForObjectStore(osc.getObjectStoreId());
                        tsIndexArea = getAvailableIndexArea(osc.getObjectStoreId(), iac, excludedIndexAreas);
                    
                        if(tsIndexArea != null)
                        {
                            if (logger.isDetailTraceEnabled())
                            {
                                logger.traceDetail("assignIndexationId-- before  getOrCreateIndexForIndexArea  tsIndexArea="+tsIndexArea);
                            }
                            indexationId = iac.getOrCreateIndexForIndexArea(eo, osc, ci, tsIndexArea);
                        }
                    }
                    catch(EngineRuntimeException ert)
                    {
                        // we have tried very hard, just give up  
                        // There are no open index area.
                    }
                }
            }

            if (indexationId == null)
            {
                //there are no other index areas that we can try.
                throw new EngineRuntimeException(ExceptionCode.CBR_NO_INDEX_AREA_AVAILABLE, new Object[] {osc.getObjectStoreId()});
            }

            if (logger.isDetailTraceEnabled())
            {
                logger.traceDetail("assignIndexationId: indexationId="+indexationId);
            }

            return indexationId;
        }
        finally
        {
            //restore the security context of the original user.
            CallState.getCallContext().setSecurityCheckingDisabled(isDisabled);
        }
    }

    /**
     * Assigns an index of the given index area to the object.
     *
     * @param ci 
     * @param eo 
     * @param osc 
     * @param tsIndexArea
     * @return Id of indexation
     */
    public static Id assignIndexationIdForIndexArea(ClassInfo ci, 
            EngineObjectImpl eo, 
            ObjectStoreCache osc,
            CmTextSearchIndexArea tsIndexArea)
    {
        if(logger.isDetailTraceEnabled())
        {
            logger.traceDetail("assignIndexationIdForIndexArea: "+tsIndexArea.get_DisplayName());
        }

        CSEIndexAreaCache iac = getCSEIndexAreaCacheForObjectStore(osc.getObjectStoreId());

        // The cached copy of the area is used, not the object passed in. An area that is not in
        // the current cache is refused with the same code used for a full area.
        CmTextSearchIndexArea cachedIA = iac.getIndexArea(tsIndexArea.get_Id());

        if (cachedIA == null)
        {
            //The index area is not in the cached copy of IndexAreas
            throw new EngineRuntimeException(ExceptionCode.CBR_TS_CANNOT_CREATE_INDEX_IN_INDEX_AREA, new Object[] {tsIndexArea.get_DisplayName(), osc.getObjectStoreId()});

        }

        Id indexationId = iac.getOrCreateIndexForIndexArea(eo, osc, ci, cachedIA);

        if (logger.isDetailTraceEnabled())
        {
            logger.traceDetail("assignIndexationIdForIndexArea: "+tsIndexArea.get_DisplayName()+
                " indexationId="+indexationId);

        }

        return indexationId;
    }

    /**
     * Pick an index to put the object.
     * If an accepting index cannot be found for the object then one will be created
     * based on the IndexArea's properties.
     * @param eo 
     * @param osc 
     * @param ci 
     * @param tsIndexArea
     * @return Id of the appropriate index
     */
    private Id getOrCreateIndexForIndexArea(EngineObjectImpl eo,
                                            ObjectStoreCache osc,
                                            ClassInfo ci,
                                            CmTextSearchIndexArea tsIndexArea)
    {

        // This first pick uses the cached area and needs no lock. Most documents go into an
        // existing index and never reach the locked path below.
        CmTextSearchIndex tsIndex = pickBestIndexForIndexArea(tsIndexArea, osc, ci, eo);


        if(tsIndex == null)
        {
            if (logger.isDetailTraceEnabled())
            {
                logger.traceDetail("getOrCreateIndexForIndexArea: Getting update lock on DDState to create new index in IndexArea "+tsIndexArea.get_DisplayName()+
                    " with id="+tsIndexArea.get_Id());
            }
            
            DBContext dbContext = null;
            
            boolean startedTransaction = false;
            
            EngineRuntimeException ert = null;
            
            try
            {
                // A transaction that is already open is joined. Otherwise a local one is started,
                // so the lock and the index creation commit or roll back together.
                if(CallState.getCallContext().isInDistributedTransaction()
                        || CallState.getCallContext().isInLocalTransaction(osc.getObjectStoreId()))
                {
                    dbContext = CallState.getCallContext().getDBContext(osc.getObjectStoreId());
                }
                else
                {
                    if (logger.isDetailTraceEnabled())
                        logger.traceDetail("getOrCreateIndexForIndexArea: Starting local transaction before creating index in IndexArea: "+tsIndexArea.get_DisplayName()+"; id="+tsIndexArea.get_Id());

                    dbContext = CallState.getCallContext().beginLocalTransaction(osc.getObjectStoreId());

                    startedTransaction = true;
                }

                DBStatementSelect stmt = new DBStatementSelect(dbContext);

                try
                {
                    stmt.addToSelectList("*");

                    stmt.appendFromClause(stmt.getQualifiedDBObjectName("DDState"));

                    // The update lock on the DDState row serializes index creation among all
                    // callers working on this object store. The lock is held until the transaction
                    // ends. That is the caller's own transaction when one was already open, and
                    // the local one begun above otherwise.
                    stmt.setUseUpdateLock(true);

                    DBResult res = stmt.execute();

                    // DDState must hold a row, because that row is what the lock is taken on.
                    if(!res.nextRow()){
                      throw new EngineRuntimeException(ExceptionCode.DB_NO_RESULT);
                    } 
                }
                finally
                {
                    stmt.close();
                }

                PropertyFilter iaFilter = getIndexAreaFilter();

                // The area is fetched again only after the lock is held. The second pick therefore
                // sees any index that another thread or server created while this one waited, and
                // no second index is created for the same partition.
                CmTextSearchIndexAreaImpl nonCachedIA = (CmTextSearchIndexAreaImpl) IndependentClassRetriever.getObjectById(osc, 
                                    osc.getClassInfo(Constants.Class_CmTextSearchIndexArea), tsIndexArea.get_Id(), iaFilter, iaFilter, false, true);

                tsIndex = pickBestIndexForIndexArea(nonCachedIA, osc, ci, eo);

                if(tsIndex == null)
                {
                	/*
                	 * The updated version of the index area has been read from the database.
                	 * Check whether a new index can still be created in it.
                	 */
                    if (nonCachedIA.get_ResourceStatus().equals(ResourceStatus.FULL) 
                    		|| nonCachedIA.get_ResourceStatus().equals(ResourceStatus.CLOSED) 
                    		|| isIndexAreaReachedMaxIndexes(nonCachedIA) )
                    {
                    	if (nonCachedIA.get_ResourceStatus() == ResourceStatus.OPEN 
                    			&& isIndexAreaFull(nonCachedIA))
                    	{
                    		CallState.getCallContext().getExecutionValues().setTextSearchIndexAreaStatusFull(true);
                    		
                    		// Update the IndexArea object with Status FULL.
                    		nonCachedIA.set_ResourceStatus(ResourceStatus.FULL);
                    		saveIndexArea(objectStoreId, nonCachedIA);
                    		
                    		if (logger.isDetailTraceEnabled())
                    		{
                    			logger.traceDetail("getOrCreateIndexForIndexArea: Marking the IndexArea ["
                    					+tsIndexArea.get_DisplayName()+ "] to FULL. Rebuild The Cache");
                    		}
                    		
                    		flushCache(osc.getObjectStoreId(), -1);
                    		CallState.getCallContext().getExecutionValues().flushCSEIndexAreaCacheForObjectStore(osc.getObjectStoreId());
                    		
                    		// assignIndexationId checks the caller's cached copy for FULL after
                    		// catching CBR_TS_CANNOT_CREATE_INDEX_IN_INDEX_AREA. That check
                    		// decides whether it moves on to another area, so this line must run
                    		// before the throw.
                    		tsIndexArea.set_ResourceStatus(ResourceStatus.FULL);
                    	}
                    	throw new EngineRuntimeException(ExceptionCode.CBR_TS_CANNOT_CREATE_INDEX_IN_INDEX_AREA, new Object[] 
                    	{tsIndexArea.get_DisplayName(), objectStoreId});
                    }

                    if (logger.isDetailTraceEnabled())
                    {
                        logger.traceDetail("getOrCreateIndexForIndexArea: Creating new index.");
                    }
                    // The re-read area is passed on, so the new index is added to and saved with
                    // that copy, not the cached one.
                    tsIndex = createTextSearchIndex(nonCachedIA, ci, eo, osc, this);
                }
                else
                {
                    //index was created by another thread
                    if (logger.isDetailTraceEnabled())
                    {
                        logger.traceDetail("getOrCreateIndexForIndexArea: Got index created by another thread.");
                    }
                }
            }
            catch(Exception e)
            {
                if(e instanceof EngineRuntimeException)
                    ert = (EngineRuntimeException)e;
                else
                    ert = new EngineRuntimeException(e, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
            }
            finally
            {
                // Commit, rollback and close only happen when this method began the transaction. A
                // joined transaction is left for its owner to finish, and the shared cache is then
                // not flushed here.
                if((startedTransaction) && (dbContext != null))
                {
                    try
                    {
                        if(ert == null)
                        {
                            if (logger.isDetailTraceEnabled())
                                logger.traceDetail("getOrCreateIndexForIndexArea: Commiting local transaction for IndexArea: "+tsIndexArea.get_DisplayName()+"; id="+tsIndexArea.get_Id());
                        
                            dbContext.commitConnection();
                        }
                        else
                        {
                            if (logger.isDetailTraceEnabled()) 
                                logger.traceDetail("getOrCreateIndexForIndexArea: Rolling back local transaction for IndexArea: "+tsIndexArea.get_DisplayName()+"; id="+tsIndexArea.get_Id());

                            dbContext.rollbackConnection();
                        }
                    }
                    catch(Exception e2)
                    {
                        // The first error is kept and rethrown. Errors from commit, rollback or
                        // close that come after it are only logged, so they never hide the
                        // original cause.
                        if(ert != null)
                            logger.error("Error commiting or rolling back transaction to createTextSearchIndex with update lock", e2);
                        else
                        {
                            if(e2 instanceof EngineRuntimeException)
                                ert = (EngineRuntimeException)e2;
                            else
                                ert = new EngineRuntimeException(e2, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
                        }
                    }
                    finally
                    {
                        try
                        {
                            dbContext.close();
                        }
                        catch(Exception e3)
                        {
                            if(ert != null)
                                logger.error("Error closing dbContext to createTextSearchIndex with update lock", e3);
                            else
                            {
                                if(e3 instanceof EngineRuntimeException)
                                    ert = (EngineRuntimeException)e3;
                                else
                                    ert = new EngineRuntimeException(e3, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
                            }
                        }

                        //Flush the cache so that the changed index area is reloaded.
                        flushCache(objectStoreId, -1);
                    }
                }

                //if we had an exception in the primary, commit or rollback of local transaction, throw it again.
                if(ert != null)
                    throw ert;
            }
        }

        return tsIndex.get_Id();
    }

    /**
     * Method to actually create the text search index.
     * @param tsIndexArea parent index area.
     * @param ci class info of the document to be indexed.
     * @param eo 
     * @param osc 
     * @param cseIndexAreaCache 
     * @return CmTextSearchIndex
     */
    private static CmTextSearchIndex createTextSearchIndex(CmTextSearchIndexArea tsIndexArea, 
                ClassInfo ci, EngineObjectImpl eo, ObjectStoreCache osc, CSEIndexAreaCache cseIndexAreaCache)
    {
        if (logger.isDetailTraceEnabled())
        {
            logger.traceDetail("createTextSearchIndex  eo="+eo);
        }    

        IdList baseClassIds = Factory.IdList.createList();

        // The index is keyed by the table root class of the object's class. Every class stored in
        // the same table is indexed into it and is found under that class id.
        ClassInfo baseClass = osc.getTableRootClass(ci);

        baseClassIds.add(baseClass.getClassId());

        CmTextSearchIndexImpl textSearchIndex = (CmTextSearchIndexImpl) ObjectFactory.getInstance(new DependentIdentity("CmTextSearchIndex"), null, null);

        // The Id is created first because it is part of the index name.
        Id indexId = Id.createId();
        
        textSearchIndex.setObjectId(indexId);
        textSearchIndex.set_Id(indexId);
        
        String indexName = createTextSearchIndexName(ci, osc, indexId);        
        textSearchIndex.set_IndexName(indexName);

        textSearchIndex.set_BaseClassIds(baseClassIds);

        textSearchIndex.set_ResourceStatus(ResourceStatus.OPEN);

        if(logger.isSummaryTraceEnabled())
        {
            logger.traceSummary("Creating text search index "+indexName);
        }
        
        //put the index attributes
        CmIndexPartitionConstraintList partitions = new SubListImpl(CmIndexPartitionConstraint.class);
        CmIndexPartitionConstraintDateImpl datePart = null;
        CmIndexPartitionConstraintStringImpl stringPart = null;
        String partitionValueStr = "";

        //get partition value of the eo
        Date partitionDate = getDatePartitionValueFromEngineObject(osc, ci, eo);

        if (partitionDate != null)
        {
            //create the partition value objects from the property value of eo 
            GCDObject datePartProp = GCDHelper.getTextSearchPartitionDateProperty(osc.getObjectStoreId());

            String partitioningPropName = getPartitioningPropName(datePartProp);
            int partitioningInterval = getPartitioningInterval(datePartProp);

            // A date constraint is only added when the interval is positive. A date value with a
            // zero or negative interval leaves the index without date partitioning.
            if (partitioningInterval > 0)
            {
                //validate this value
                validatePartitionPropVal(ci, partitioningPropName, partitionDate);

                datePart = (CmIndexPartitionConstraintDateImpl) ObjectFactory.getInstance(new DependentIdentity("CmIndexPartitionConstraintDate"), null, null);

                Date startDate = new Date();
                Date endDate =  new Date();

                // The two Date objects are handed to getFromtoDate to receive the start and end of
                // the interval containing partitionDate.
                CBRConfiguration.getFromtoDate(partitioningInterval, partitionDate, startDate, endDate);

                datePart.set_PartitionPropertyName(partitioningPropName);
                datePart.set_StartDate(startDate);
                datePart.set_EndDate(endDate);
                datePart.set_DataType(TypeID.DATE);

                partitions.add(datePart);

                partitionValueStr = partitionValueStr+". Partition date property: "+partitioningPropName+". Start date: "+
                    dateFormatter.format(startDate)+"; End dare: "+dateFormatter.format(endDate);                           
            }
        }

        //get the string partition value
        String partitionString = getStringPartitionValueFromEngineObject(osc, ci, eo);

        if (partitionString!=null)
        {
            GCDObject stringPartProp = GCDHelper.getTextSearchPartitionStringProperty(osc.getObjectStoreId());

            String partitioningPropName = getPartitioningPropName(stringPartProp);
            
            //validate this value
            validatePartitionPropVal(ci, partitioningPropName, partitionString);

            stringPart = (CmIndexPartitionConstraintStringImpl) ObjectFactory.getInstance(new DependentIdentity("CmIndexPartitionConstraintString"), null, null);

            stringPart.set_PartitionPropertyName(partitioningPropName);
            stringPart.set_PartitionStringValue(partitionString);
            stringPart.set_DataType(TypeID.STRING);

            partitions.add(stringPart);

            partitionValueStr = partitionValueStr+". Partition string property: "+partitioningPropName+" value="+
                partitionString;
        }

        textSearchIndex.set_IndexPartitionConstraints(partitions);

        // No collection is created, and nothing is added to the area, when no index server is
        // available.
        TextSearchServerData indexServer =
            TextSearchServerCache.getAvailableIndexServer(osc.getObjectStoreId(), tsIndexArea, true);

        if (indexServer == null)
        {
            throw new EngineRuntimeException(ExceptionCode.CBR_NO_INDEX_SERVER_AVAILABLE, new Object[]{
                    tsIndexArea.get_DisplayName(), osc.getObjectStoreName()});
        }

        textSearchIndex.set_CurrentIndexServer(indexServer.getObjectId());

        // The lease is set to the creation time itself. pickSearchServer prefers the current index
        // server only while now is not later than the lease, so it stops preferring this one
        // almost at once.
        textSearchIndex.set_LeaseExpiryTime(new Date(System.currentTimeMillis()));

        CmTextSearchIndexList tsIndexList = tsIndexArea.get_TextSearchIndexes();

        // The new index is added to the area's list in memory before the collection exists. It is
        // persisted only by saveIndexArea after the collection has been created.
        tsIndexList.add(textSearchIndex);
        
        String configPath = tsIndexArea.get_RootDirectoryPath();
        String physicalPath = tsIndexArea.get_RootDirectoryPath();

        PerformanceTimer pt = new PerformanceTimer(true);

        Object lock = new Object();
        CreateCollectionExecutor cce 
            = new CreateCollectionExecutor(lock, indexServer, indexName, physicalPath, configPath);

        // The lock is taken before the task starts. The task's notify needs the same lock, so it
        // can only run once wait has released it. Started outside this block, a task that finished
        // first would notify nobody, and the caller would sit out the full timeout.
        synchronized(lock)
        {
            TaskManager.runTask(cce,null,null);
            try
            {
                // wait for the collection to be created, up to the timeout.
                lock.wait(createCollectionTimeoutInSeconds*1000);
            }
            catch(Exception e)
            {
                if (logger.isDetailTraceEnabled())
                    logger.traceDetail(Exceptions.printStackTrace(e));
            }
        }

        CSECollection cseColl = null;
        CSEAdmin admin = null;

        // Several cases end up here without a collection: a task still running after the timeout,
        // a task that caught an error, or a wait ended early by interruption. All are treated like
        // an unresponsive server below. With the default of 40 seconds the wait is 40000 ms.
        if(cce.isDone() && cce.getCollection() != null)
        {
            cseColl = cce.getCollection();
            admin = cce.getAdmin();
            long totalTime = (long)pt.getElapsedTime(true);
            if(logger.isSummaryTraceEnabled())
            {
                logger.traceSummary("createTextSearchIndex created in " + totalTime 
                    + " ms : Collection" + indexName + " Assigned to server=" 
                    + indexServer.getDisplayName() + "  With IndexArea="
                    + tsIndexArea.get_DisplayName() + partitionValueStr + " CSS execution time was " 
                    + cce.getExecuteDuration() + " ms");
            }

            // The flag is set only while the area is saved, and the old value is restored in the
            // finally block.
            boolean isTSIndexCreateOld = CallState.getCallContext().getExecutionValues().isTextSearchIndexCreated();

            CallState.getCallContext().getExecutionValues().setTextSearchIndexCreated(true);

            // A listener is registered only inside a transaction, so a rollback removes the
            // collection. Outside a transaction only a failed save below deletes it.
            if(CallState.getCallContext().isInDistributedTransaction())
            {
                if (logger.isDetailTraceEnabled())
                    logger.traceDetail("createTextSearchIndex: Registering create index transaction listener for distributed transaction.");

                CallState.getCallContext().registerTransactionListener(
                     new CreateIndexTransactionListener(osc.getObjectStoreId(), indexId, indexName, configPath, physicalPath, indexServer));
            }
            else if(CallState.getCallContext().isInLocalTransaction(osc.getObjectStoreId()))
            {
                if (logger.isDetailTraceEnabled())
                    logger.traceDetail("createTextSearchIndex: Registering create index transaction listener for local transaction.");

                CallState.getCallContext().getDBContext(osc.getObjectStoreId()).registerTransactionListener(
                     new CreateIndexTransactionListener(osc.getObjectStoreId(), indexId, indexName, configPath, physicalPath, indexServer));
            }

            try
            {
                // A failed save deletes the just-created collection and rethrows. Otherwise the
                // server would keep a collection with no index object referring to it.
                saveIndexArea(osc.getObjectStoreId(), tsIndexArea);
            }
            catch(Exception e)
            {
                //remove the newly created index.
                if(cseColl != null)
                {
                    try
                    {
                        if(logger.isDetailTraceEnabled())
                        {
                            logger.traceDetail("Rolling back creation of new text search index "+
                                    indexName+ " due to problem saving index area "+tsIndexArea.get_DisplayName()+"; Exception="+e);
                        }
                        admin.deleteCollection(cseColl);
                    }
                    catch(Exception e2)
                    {
                        logger.error("Problem during rollback of createTextSearchIndex.  Could not delete newly created index "+indexName,e2);
                    }
                }

                if(e instanceof EngineRuntimeException)
                    throw (EngineRuntimeException)e;
                else
                    throw new EngineRuntimeException(e, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
            }
            finally
            {
                CallState.getCallContext().getExecutionValues().setTextSearchIndexCreated(isTSIndexCreateOld);

                if(cseColl != null)
                {
                    CSEManager.closeConnection(cseColl);
                }
            }

            // The flag is only set when partitioning is enabled for this object store.
            if ( true == CBRIndexer.isPartitioningEnabledForTextSearch(osc.getObjectStoreId()))
                CBRIndexer.setCreateCollectionFlag(true); 

            return textSearchIndex;
        }

        // Reached only when no collection came back in time. The server stays marked unavailable
        // until it is checked again. The index was already added to the area's in-memory list
        // above, but that list is only persisted by the save on the success path.
        TextSearchServerCache.markServerAsUnavailable(indexServer);

        EngineRuntimeException ere = 
            new EngineRuntimeException(ExceptionCode.CBR_NO_INDEX_SERVER_AVAILABLE,
                           new Object[]{tsIndexArea.get_DisplayName(),osc.getObjectStoreName()});

        logger.warn("Creation of CSS text index timed-out after " + createCollectionTimeoutInSeconds
            + " seconds path:" + physicalPath + " name:" + indexName 
            + " server:" + indexServer.toDetailString() + " was unresponsive "
            + "and will be marked as unavailable until it can be verified at a "
            + "later time ", ere);

        throw ere;
    }

    /**
     * Save index area.
     * 
     * @param objectStoreId
     * @param tsIndexArea
     */
    private static void saveIndexArea(Id objectStoreId, CmTextSearchIndexArea  tsIndexArea)
    {
        // Security, property access and allow-instances checks are all switched off so the save
        // does not depend on the caller's rights. All three are restored in the finally block.
        boolean scd = CallState.getCallContext().setSecurityCheckingDisabled(true);
        boolean psc = CallState.getCallContext().getExecutionValues().isPropertyAccessCheckDisabled();
        CallState.getCallContext().getExecutionValues().setPropertyAccessCheckDisabled(true);
        boolean bypassAllowInstancesCheck = CallState.getCallContext().getExecutionValues().getBypassAllowInstancesCheck();
        CallState.getCallContext().getExecutionValues().setBypassAllowInstancesCheck(true);
        DBContext dbcntx = null;
        
        boolean rollback = true;

        try
        {
            // A local transaction is begun only when none is open. When joined, the save commits
            // with the caller's transaction.
            if(!CallState.getCallContext().isInDistributedTransaction() 
                    && !CallState.getCallContext().isInLocalTransaction(objectStoreId))
            {

                if (logger.isDetailTraceEnabled())
                    logger.traceDetail("saveIndexArea: Starting local transaction to saved changes to Index Area: "
                            +tsIndexArea.get_DisplayName()+"; id="+tsIndexArea.get_Id());

                dbcntx = CallState.getCallContext().beginLocalTransaction(objectStoreId);
            }

            tsIndexArea.save(RefreshMode.REFRESH);

            if(dbcntx != null)
            {
                if (logger.isDetailTraceEnabled()) 
                    logger.traceDetail("saveIndexArea: Committing local transaction to saved changes to Index Area: "
                            +tsIndexArea.get_DisplayName()+"; id="+tsIndexArea.get_Id());

                dbcntx.commitConnection();
                
                rollback = false;
            }

            if (logger.isDetailTraceEnabled())
                logger.traceDetail("saveIndexArea: Sucessfully saved changes to Index Area: "
                        +tsIndexArea.get_DisplayName()+"; id="+tsIndexArea.get_Id());

            // The call's own copy of the cache is dropped after every successful save. The shared
            // copy is flushed in the finally block, and only when this method began the
            // transaction.
            CallState.getCallContext().getExecutionValues().flushCSEIndexAreaCacheForObjectStore(objectStoreId);
        }
        finally
        {
            if(dbcntx != null)
            {
                if(rollback)
                {
                    if (logger.isDetailTraceEnabled()) 
                        logger.traceDetail("saveIndexArea: Rolling back changes to Index Area: "
                                +tsIndexArea.get_DisplayName()+"; id="+tsIndexArea.get_Id());

                    try
                    {
                        dbcntx.rollbackConnection();
                    }
                    catch(Exception e2)
                    {
                        logger.error("saveIndexArea: Problem rolling back changes due to previous error: ", e2);
                    }
                }
                try
                {
                    dbcntx.close();
                }
                catch(Exception e3)
                {
                    logger.error("saveIndexArea: Problem closing db context: ", e3);
                }

                //Flush the cache so that the changed index area is reloaded.
                flushCache(objectStoreId, -1);
            }

            CallState.getCallContext().getExecutionValues().setBypassAllowInstancesCheck(bypassAllowInstancesCheck);
            CallState.getCallContext().setSecurityCheckingDisabled(scd);
            CallState.getCallContext().getExecutionValues().setPropertyAccessCheckDisabled(psc);
        }
    }
    
    /**
     * Removes the collection of a new index when the transaction that created the index does not
     * commit.
     */
    private static class CreateIndexTransactionListener implements Synchronization
    {
        Id objectStoreId;
        Id indexationId;
        String indexName;
        String configPath;
        String physicalPath;
        TextSearchServerData tsServer;
        
        public CreateIndexTransactionListener(Id objectStoreId, Id indexationId,
                String indexName, String configPath, String physicalPath, TextSearchServerData tsServer)
        {
            this.objectStoreId = objectStoreId;
            this.indexationId = indexationId;
            this.indexName = indexName;
            this.configPath = configPath;
            this.physicalPath = physicalPath;
            this.tsServer = tsServer;
        }

        public void beforeCompletion()
        {
            //nothing to do here
        }

        public void afterCompletion(int status)
        {
            //3 is STATUS_COMMITTED; any other status removes the new index.
            if(status != 3)
            {
                CSECollection coll = null;

                try
                {
                    CSEConnection conn = tsServer.getCSEConnection();
                   
                    // The collection is looked up by the name and paths it was created with, since
                    // the index object itself was rolled back.
                    coll = CSEManager.getCollection(conn, indexName, configPath, physicalPath);

                    CSEAdmin cseAdmin = CSEManager.getAdmin(conn);

                    if(CSEIndexAreaCache.logger.isSummaryTraceEnabled())
                    {
                        CSEIndexAreaCache.logger.traceSummary("Rolling back creation of new text search index "+
                                indexationId+ " due to distributed transaction failure for indexName= "+
                                indexName+"; path="+physicalPath+"; objectStoreId="+objectStoreId);
                    }
                    
                    cseAdmin.deleteCollection(coll);
                }
                catch(EngineRuntimeException e)
                {
                    //CBR_TS_ACCESSING_INDEX_FAILED is not logged
                	if(!ExceptionCode.CBR_TS_ACCESSING_INDEX_FAILED.equals(e.getExceptionCode())) {
                		CSEIndexAreaCache.logger.error("Problem rolling back creation of new text search index "+
                				indexationId+ " due to distributed transaction failure for indexName= "+
                				indexName+"; path="+physicalPath+"; objectStoreId="+objectStoreId, e);
                	}
                }
                catch(Exception e)
                {
                    CSEIndexAreaCache.logger.error("Problem rolling back creation of new text search index "+
                            indexationId+ " due to distributed transaction failure for indexName= "+
                            indexName+"; path="+physicalPath+"; objectStoreId="+objectStoreId, e);
                }
                finally
                {
                    if(coll != null)
                    {
                        CSEManager.closeConnection(coll);
                    }
                }
            }
        }
    }
    
    /**
     * Utility method to create a text search index name.
     * Name will be in the format of objectStoreName_baseDocClassName_creationDatetime_indexId
     * ObjectStoreName will only be 24 characters long.
     * DocClassName will only be 24 characters long.
     * @param ci 
     * @param osc 
     * @param indexId 
     * @return index name
     */
    private static String createTextSearchIndexName(ClassInfo ci, ObjectStoreCache osc, Id indexId)
    {
        // The name joins the object store name, cut to 24 characters, the table root class name,
        // cut to 24 characters, a 14-digit timestamp of year, month, day, hour, minute and second,
        // and the Id's string form with its first and last characters dropped and its dashes
        // removed.
        String indexIdStr = indexId.toString();

        ClassInfo baseClass = osc.getTableRootClass(ci);

        Calendar c = new GregorianCalendar();
        c.setTime(new Date());
        // The month is 0-based in Calendar, so 1 is added. Every part except the year is padded to
        // two digits.
        String dateStr = c.get(Calendar.YEAR) + formatNum(c.get(Calendar.MONTH) + 1, 2) +
            formatNum(c.get(Calendar.DATE), 2) + formatNum(c.get(Calendar.HOUR_OF_DAY), 2) + 
                formatNum(c.get(Calendar.MINUTE), 2) + formatNum(c.get(Calendar.SECOND), 2);

        String collectionName = 
            truncate(osc.getObjectStoreName(), 24)+"_" +
                truncate(baseClass.getSymbolicClassName(), 24) + "_" +
                    dateStr +"_"+ indexIdStr.substring(1, indexIdStr.length() - 1).replaceAll("-", "");

        if(logger.isDetailTraceEnabled())
        {
            logger.traceDetail("createCollectionName  CollectionName="+collectionName);
        }
        
        return collectionName;
    }
    
    /**
     * method to validate partitioning column value within bounds of it's datatype
     *
     * @param classInfo the ClassInfo
     * @param partitioningPropName partition property name
     * @param propVal property value to validate
     */
    private static void validatePartitionPropVal(ClassInfo classInfo, String partitioningPropName, Object propVal)
    {
        // A null value passes without any check.
        if(propVal == null)
        {
            return;
        }
        
        PropertyInfo propInfo = classInfo.getPropertyInfo(partitioningPropName);
        
        switch(propInfo.getDataType())
        {
            case TypeID.STRING_AS_INT: // string
                if (propVal instanceof String)
                {
                    Number maxLen = propInfo.getMaximumLength();
                    if (maxLen != null && ((String)propVal).length() > maxLen.intValue())
                    {
                        throw new EngineRuntimeException(ExceptionCode.E_BAD_VALUE, 
                                                        null,
                                                        ExceptionContext.PERSIST_MAX_LENGTH_EXCEEDED,
                                                        new Object[] 
                                                        {
                                                            propInfo.getSymbolicPropertyName(),
                                                            maxLen,
                                                            Integer.valueOf(((String)propVal).length())
                                                        });
                    }
                    
                    validateCVL(classInfo, propInfo, propVal);
                }
                else
                {
                    throw new EngineRuntimeException(ExceptionCode.E_DATATYPE_MISMATCH, 
                                                     null, 
                                                     ExceptionContext.PERSIST_DATATYPE_MISMATCH_DETAIL,
                                                     new Object[] 
                                                     {
                                                         propInfo.getSymbolicPropertyName(),
                                                         String.class.getName(),
                                                         propVal.getClass().getName()
                                                     });
                }
                break;

            case TypeID.DATE_AS_INT: // date
                if (propVal instanceof Date)
                {
                    Date dateVal = (Date)propVal;
                    Date minVal = (Date)propInfo.getMinimumValue();
                    // compareDates returning 1 means the minimum is later than the value; -1 at
                    // the maximum means the maximum is earlier than the value.
                    if (minVal != null && DateCompare.compareDates(minVal, dateVal) == 1)
                    {
                        throw new EngineRuntimeException(ExceptionCode.E_BAD_VALUE,
                                                         null,
                                                         ExceptionContext.PERSIST_LESS_THAN_MIN_VALUE,
                                                         new Object[]
                                                         {
                                                             propInfo.getSymbolicPropertyName(),
                                                             minVal.toString(),
                                                             dateVal.toString()
                                                          });
                    }
                    Date maxVal = (Date)propInfo.getMaximumValue();
                    if (maxVal != null && DateCompare.compareDates(maxVal, dateVal) == -1)
                    {
                        throw new EngineRuntimeException(ExceptionCode.E_BAD_VALUE,
                                                         null,
                                                         ExceptionContext.PERSIST_GREATER_THAN_MAX_VALUE,
                                                         new Object[]
                                                         {
                                                             propInfo.getSymbolicPropertyName(),
                                                             maxVal.toString(),
                                                             dateVal.toString()
                                                          });
                    }
                }
                else
                {
                    throw new EngineRuntimeException(ExceptionCode.E_DATATYPE_MISMATCH,
                                                     null,
                                                     ExceptionContext.PERSIST_DATATYPE_MISMATCH_DETAIL,
                                                     new Object[]
                                                     {
                                                         propInfo.getSymbolicPropertyName(),
                                                         Date.class.getName(),
                                                         propVal.getClass().getName()
                                                     });
                }
                break;                
            default:
                // A partition property of any type other than string or date is rejected.
                throw new EngineRuntimeException(ExceptionCode.E_BAD_PARAMETER, 
                                                 new Object[]
                                                 {
                                                    propInfo.getSymbolicPropertyName(),
                                                    propVal
                                                 });
        }
    }
    
    /**
     * Helper to determine if the value is a member of the cvl.
     * @param classInfo the ClassInfo
     * @param propInfo the PropertyInfo
     * @param propVal the property value
     */
    private static void validateCVL(ClassInfo classInfo, PropertyInfo propInfo, Object propVal)
    {
        ConstantValueList cvl = propInfo.getCvl();
        // A property without a choice list accepts any value. With a list, the value must be one
        // of its members.
        if (cvl != null && !cvl.contains(propVal)) 
        {  
            String fullPropName = classInfo.getSymbolicClassName() + "." + 
                                  propInfo.getSymbolicPropertyName();
            
            if(logger.isDetailTraceEnabled()) 
            {
                String logStr = "CvlPropertyName=" + fullPropName +
                ", "  + cvl.toString();
                logger.traceDetail(logStr);
            }
            
            throw new EngineRuntimeException(ExceptionCode.E_BAD_VALUE,
                                             null,
                                             ExceptionContext.PERSIST_VALUE_NOT_IN_CVL,
                                             new Object[]
                                             {
                                                 fullPropName,
                                                 propVal,
                                             });
        }
    }
    
    /**
     * Pads with leading zeros and never shortens. formatNum(7, 2) gives "07", and formatNum(123,
     * 2) gives "123".
     */
    private static String formatNum(int num, int digits)
    {
        String numStr = ""+num;
        
        StringBuffer sb = new StringBuffer();
        
        for (int i=numStr.length(); i<digits; i++)
        {
            sb.append("0");
        }
        
        return sb.toString()+numStr;
    }

    /**
     * Cuts off any characters after the nth character in a String 
     * @param inputStr 
     * @param len 
     * @return String
     */
    private static String truncate(String inputStr, int len)
    {
        // A string of exactly len characters comes back unchanged. A longer one keeps its first
        // len characters.
        if (inputStr.length() <= len)
            return inputStr;

        return inputStr.substring(0,len);
    }
    
    /**
     * Get number of Text Search Servers serving IndexArea
     * 
     * @return the number of search servers.
     */
    public static int getNumSearchServers(ObjectStoreCache osc, Id indexationId)
    {
        int numSearchServers = 0;
        
        // The affinity group comes from the index area of the given index. The count only includes
        // servers of the cache's site in that group.
        Id affinityGroupIdOfIA = getAffinityGroupIdFromIndexArea(osc.getObjectStoreId(), indexationId);
        
        CSEIndexAreaCache iac = getCSEIndexAreaCacheForObjectStore(osc.getObjectStoreId());

        numSearchServers = TextSearchServerCache.getNumSearchServers(iac.siteId, affinityGroupIdOfIA);

        return numSearchServers;
    }
    

    /**
     * Method to pick the search server for the index.  The current index server is preferred
     * while its lease has not expired.
     * @param indexationId 
     * @param osc 
     * @param excludedServers list of servers to exclude from consideration
     * @return TextSearchServerData
     */
    public static TextSearchServerData pickSearchServer(Id indexationId, ObjectStoreCache osc, List<Id> excludedServers)
    {
        Id affinityGroupIdOfIA = getAffinityGroupIdFromIndexArea(osc.getObjectStoreId(), indexationId);
        
        CSEIndexAreaCache iac = getCSEIndexAreaCacheForObjectStore(osc.getObjectStoreId());

        TextSearchIndexData tsIndexData = iac.tsIndexesByObjId.get(indexationId);

        TextSearchServerData tsServer = null;

        if(tsIndexData != null)
        {
            Date leaseExpiry = tsIndexData.getTsIndex().get_LeaseExpiryTime();

            Id preferredServer = null;

            // The current index server is preferred only while its lease has not expired. After
            // that, any available server in the area's affinity group may be chosen.
            if((leaseExpiry != null) && System.currentTimeMillis() <= leaseExpiry.getTime())
            {
                preferredServer = tsIndexData.getTsIndex().get_CurrentIndexServer();
            }

            tsServer = TextSearchServerCache.getAvailableSearchServer(iac, preferredServer, excludedServers, affinityGroupIdOfIA);
        }
        else
        {
            tsServer = TextSearchServerCache.getAvailableSearchServer(iac, null, excludedServers, affinityGroupIdOfIA);
        }

        if (logger.isDetailTraceEnabled())
        {
            if(tsServer != null)
            {
                if(tsIndexData != null)
                {
                    logger.traceDetail("Using Search server "+tsServer.toDetailString()+ " for index "+tsIndexData.getTsIndex().get_IndexName()
                        +" in indexArea "+tsIndexData.getTsIndexArea().get_DisplayName());
                }
                else
                {
                    logger.traceDetail("Using Search server "+tsServer.toDetailString()+ " for index "+indexationId);
                }
            }
            else
            {
                logger.traceSummary("No Text Search Servers available for index "+indexationId);
            }
        }

        // An empty result is never returned; no usable server ends the search with
        // CBR_NO_TEXT_SEARCH_SERVER_FOR_SEARCH.
        if(tsServer == null)
        {
            throw new EngineRuntimeException(ExceptionCode.CBR_NO_TEXT_SEARCH_SERVER_FOR_SEARCH,
                new Object[]{osc.getObjectStoreId()});
        }

        return tsServer;
    }
    
    /**
     * Method to retrieve a mapping of Text Search Server Data to a list of  
     * Indexes to be searched on that server.
     * @param tsIndexes text search indexes
     * @param osc object store cache
     * @param isContinuing <code>true</code> if continuing search
     * @param preferredServers preferred servers 
     * @return hash map of servers and index ids
     */
    protected static HashMap<TextSearchServerData, ArrayList<Id>> pickSearchServers(List<TextSearchIndexData> tsIndexes, 
            ObjectStoreCache osc, boolean isContinuing, HashMap<Id, Id> preferredServers)
    {
        CSEIndexAreaCache iac = getCSEIndexAreaCacheForObjectStore(osc.getObjectStoreId());
        HashMap<Id, TextSearchServerData> availSearchServersMap = new HashMap<Id, TextSearchServerData>();
        HashMap<Id, TextSearchIndexData> textSearchIndexDataMap = new HashMap<Id, TextSearchIndexData>();
        HashMap<TextSearchServerData, ArrayList<Id>> indexesPerServer = new HashMap<TextSearchServerData, ArrayList<Id>>();
        // Every site server gets an entry in indexesPerServer, even one with no indexes. The
        // lowest and highest lookups below then always find a list.
        List<TextSearchServerData> tsSearchServers = TextSearchServerCache.getSearchServers(iac.siteId);

        //Get the available search servers map. Initializing indexPerServer map
        for (int i = 0; i < tsSearchServers.size(); i++)
        {
            TextSearchServerData tsData = tsSearchServers.get(i);
            availSearchServersMap.put(tsData.objectId, tsData);
            ArrayList<Id> serverIndexes = new ArrayList<Id>();
            indexesPerServer.put(tsData, serverIndexes);
        }
        for (int i = 0; i < tsIndexes.size(); i++)
        {
            TextSearchIndexData tsIndexData = tsIndexes.get(i);
            textSearchIndexDataMap.put(tsIndexData.getIndexationId(), tsIndexData);
        }
        
        //Assign servers to indexes as per following algorithm
        //1) Assign server in preferredServers listed against the index (in case of search continuing)
        //2) Assign server to the index where index is already loaded with query
        //3) Assign CurrentIndexServer to the index which is being used earlier for indexing
        //4) Assign the server which is used least
        //Filter servers based on the affinity group of index. A server can receive index assignment only when 
        //server and index belong to same affinity group
        for (int i = 0; i < tsIndexes.size(); i++)
        {
            TextSearchIndexData tsInData = tsIndexes.get(i);
            Id serverToAssignId = null;
            TextSearchServerData serverToAssign = null;
            //Assign server in preferredServers listed against the index (in case of search continuing).
            if(preferredServers != null && !preferredServers.isEmpty())
            {
                // A preferred server that is no longer among the site's servers is ignored, and
                // the next rule is tried.
                serverToAssignId = preferredServers.get(tsInData.getIndexationId());
                if(serverToAssignId != null)
                    serverToAssign = availSearchServersMap.get(serverToAssignId);
                //check affinity group 
                if(serverToAssign != null && !checkAffinityGroupAssignement(serverToAssign, tsInData))
                    //server is not in the index's affinity group
                    serverToAssign = null;
            }
            if(serverToAssign == null)
            {
                //Assign server to the index where index is already loaded with query
                serverToAssignId = tsInData.getCurrentSearchServer();
                if(serverToAssignId != null)
                    serverToAssign = availSearchServersMap.get(serverToAssignId);
                 //check affinity group 
                if(serverToAssign != null && !checkAffinityGroupAssignement(serverToAssign, tsInData))
                {
                  //server is not in the index's affinity group
                    serverToAssign = null;
                }
            }
            if(serverToAssign == null)
            {
                //Assign CurrentIndexServer to the index which is being used earlier for indexing
                serverToAssignId = tsInData.getCurrentIndexServer();
                if(serverToAssignId != null)
                    serverToAssign = availSearchServersMap.get(serverToAssignId);
                //check affinity group 
                if(serverToAssign != null && !checkAffinityGroupAssignement(serverToAssign, tsInData))
                    //server is not in the index's affinity group
                    serverToAssign = null;
            }
            if(serverToAssign == null)
            {
                // get a server which has lowest index assigned.
                serverToAssign = getServerWithLowestIndexes(indexesPerServer, null, tsInData);
            }
            // Each index is assigned to exactly one server. One index that no server of its
            // affinity group can take fails the whole search.
            if(serverToAssign == null)
                throw new EngineRuntimeException(ExceptionCode.CBR_NO_TEXT_SEARCH_SERVER_FOR_SEARCH,
                        new Object[]{osc.getObjectStoreId()});

            ArrayList<Id> serverIndexes = indexesPerServer.get(serverToAssign);
            serverIndexes.add(tsInData.getIndexationId());
        }
        //do load balancing only in the cases where number of indexes is more than 1 and number of servers is more
        //than 1, and the search is not continuing.

        if((tsIndexes.size() > 1) && (tsSearchServers.size() > 1) && !isContinuing)
        {
            // The target is the quotient rounded up. Seven indexes over three servers give 7/3 =
            // 2, remainder 1, so the target is 3.
            int optimalIndexesPerServer = tsIndexes.size()/tsSearchServers.size();
            //if number of indexes is not exactly divisible by number of servers, make optimal
            //indexes an integer +1 to prevent extra processing for load balancing.
            if(tsIndexes.size() % tsSearchServers.size() != 0)
               optimalIndexesPerServer = optimalIndexesPerServer+1;

            //Load balancing can be done by this logic
            //Create another list of processed servers.
            //Get server that has the highest indexes and the count of indexes is > optimal.
            //Get the index that is used the least.
            //Server with the least indexes should now be assigned the index.
            //Loop until maximum servers are processed.
            ArrayList<Id> processed = new ArrayList<Id>();
            // Each pass takes the busiest server not yet processed. Indexes move from it to the
            // least loaded servers other than itself; servers already processed can still receive
            // indexes.
            while(processed.size() < tsSearchServers.size())
            {
                //Get server Id with highest indexes not processed by load balancing
                TextSearchServerData sIdWithHighestIndexes = getServerWithHighestIndexes(indexesPerServer, processed);
                //Get the list of servers that should be excluded from load balancing because they are
                //either processed or the server from which indexes will move in this iteration
                ArrayList<Id> processing = new ArrayList<Id>();
                processing.add(sIdWithHighestIndexes.objectId);
                //Get indexes processed by servers with highest indexes assignment
                ArrayList<Id> indexesOfSHI = indexesPerServer.get(sIdWithHighestIndexes);
                //Sort it by <last searched date> 
                ArrayList<Id> indexes = sortIndexesByLastSearched(indexesOfSHI, textSearchIndexDataMap);
                //If indexes with server with highest indexes are less than optimal count
                //then this should really be ignored and we can directly return this mapping
                if(indexesOfSHI.size() < optimalIndexesPerServer)
                    return indexesPerServer;
                // With 5 indexes and a target of 3, up to 2 move. With exactly 3, one move is
                // still allowed.
                int numIndexesCanBeMoved = indexes.size() > optimalIndexesPerServer ? 
                        (indexes.size()-optimalIndexesPerServer) : 1;
                //Move least searched indexes to the servers with the fewest indexes
                for (int i = 0; i < indexes.size(); i++)
                {
                    Id indexId = indexes.get(i);
                    TextSearchIndexData tsIndexData = textSearchIndexDataMap.get(indexId);
                    TextSearchServerData serverWithLowestIndexes = getServerWithLowestIndexes(indexesPerServer, processing, tsIndexData);
                    if(serverWithLowestIndexes != null)
                    {
                        ArrayList<Id> indexesOfSLI = indexesPerServer.get(serverWithLowestIndexes);
                        // A move happens only when the donor has at least two more indexes than
                        // the receiver, so the receiver never ends up with more. 5 and 3 become 4
                        // and 4; 4 and 3 stay as they are.
                        if (indexesOfSHI.size() - indexesOfSLI.size() > 1)
                        {
                            //Add index to server with least command  
                            indexesOfSLI.add(indexId);
                            //Remove from server with highest Commands
                            indexesOfSHI.remove(indexId);
                            numIndexesCanBeMoved--;
                        }
                        if(numIndexesCanBeMoved == 0)
                            break;
                    }
                }
                //Move to next ServerId with highest number of commands
                processed.add(sIdWithHighestIndexes.objectId);
            }
        }
        return indexesPerServer;
    }

    /**
     * Method to get the search server from the list of SearchServers that has lowest number of allocated indexes.
     * The list of servers should exclude the servers in excludedServers list.
     * @param indexesPerServer
     * @param excludedServers
     * @param indexData
     * @return ServerWithLowestIndexes
     */
    protected static TextSearchServerData getServerWithLowestIndexes(HashMap<TextSearchServerData, 
                ArrayList<Id>> indexesPerServer, List<Id> excludedServers, TextSearchIndexData indexData)
    {
        // Servers that are excluded or belong to another affinity group are skipped. Among the
        // rest, the first one found with the smallest count wins a tie. Null means no server
        // qualifies.
        TextSearchServerData server = null;
        int size = 0;
        for (Map.Entry<TextSearchServerData, ArrayList<Id>> serverIndexes: indexesPerServer.entrySet())
        {
            TextSearchServerData serverData = serverIndexes.getKey();
            Id serverId = serverData.objectId;
            //Check for the server is in exclusion list. If yes then continue checking next server
            if(excludedServers!= null && excludedServers.contains(serverId))
                continue;
            
            if(!checkAffinityGroupAssignement(serverData, indexData))
                continue;
            
            ArrayList<Id> indexes = indexesPerServer.get(serverData);
            if(indexes == null)
                return serverData;
            if(server == null)
            {
                size = indexes.size();
                server = serverData;
            }else
            {
                if(indexes.size() < size)
                {
                    size =  indexes.size();
                    server = serverData;
                }
            }
        }
        return server;
    }

    /**
     * Method to get the search server from the list of SearchServers that has highest number of allocated indexes.
     * The list of servers should exclude the servers in excludedServers list.
     * @param indexesPerServer
     * @param excludedServers
     * @return ServerWithHighestIndexes
     */
    protected static TextSearchServerData getServerWithHighestIndexes(HashMap<TextSearchServerData, 
                ArrayList<Id>> indexesPerServer, List<Id> excludedServers)
    {
        // The first server found with the largest count wins a tie.
        TextSearchServerData server = null;
        int size = 0;
        for (Map.Entry<TextSearchServerData, ArrayList<Id>> serverIndexes: indexesPerServer.entrySet())
        {
            TextSearchServerData serverData = serverIndexes.getKey();
            Id serverId = serverData.objectId;
            //Check for the server is in exclusion list. If yes then continue checking next server
            if(excludedServers!= null && excludedServers.contains(serverId))
                continue;
            ArrayList<Id> indexes = indexesPerServer.get(serverData);
            if(indexes == null)
                return serverData;
            if(server == null)
            {
                size = indexes.size();
                server = serverData;
            }else
            {
                if(indexes.size() > size)
                {
                    size =  indexes.size();
                    server = serverData;
                }
            }
        }
        return server;
    }

    /**
     * Method to sort given list of indexes based on their last searched date. Never searched
     * indexes come first, then the least recently searched ones.
     * @param indexes
     * @param textSearchIndexData
     * @return sorted indexes by last searched
     */
    private static ArrayList<Id> sortIndexesByLastSearched(ArrayList<Id> indexes, HashMap<Id, 
            TextSearchIndexData> textSearchIndexData)
    {
        ArrayList<TextSearchIndexData> tsIndexData = new ArrayList<TextSearchIndexData>();
        ArrayList<Id> returnIndexes = new ArrayList<Id>();
        for(int i=0; i < indexes.size(); i++)
        {
            Id indexId = indexes.get(i);
            TextSearchIndexData tsIndex = textSearchIndexData.get(indexId);
            // Indexes never searched go first, in their original order, followed by the others
            // from least to most recently searched. The least used indexes are therefore the first
            // ones moved.
            if(tsIndex.getLastSearched() != null)  // if this index is not searched at all then dont sort
                tsIndexData.add(tsIndex);
            else 
                returnIndexes.add(indexId);
        }
        Collections.sort(tsIndexData, new Comparator<TextSearchIndexData>() {

            @Override
            public int compare(TextSearchIndexData object1,
                    TextSearchIndexData object2) {
                Date lastSearched1 = object1.getLastSearched();
                Date lastSearched2 = object2.getLastSearched();
                return lastSearched1.compareTo(lastSearched2);
            }
        });
        for(int i=0; i < tsIndexData.size() ; i++)
        {
            TextSearchIndexData tsIndex = tsIndexData.get(i);
            returnIndexes.add(tsIndex.getIndexationId());
        }
        return returnIndexes;
    }
    
    /**
     * Method to retrieve the index server's Text Search Server Data for an index
     * @param indexationId
     * @param osId object store id
     * @return server data
     */
    public static TextSearchServerData getCacheIndexServer(Id indexationId, Id osId) 
    {
        TextSearchServerData tsServer = null;
        
        CSEIndexAreaCache iac = getCSEIndexAreaCacheForObjectStore(osId);
        
        TextSearchIndexData tsIndexData = iac.tsIndexesByObjId.get(indexationId);
        
        // Returns null when the index is not in the cache; no reload is tried here.
        if (tsIndexData != null) 
        {
            Id indexServer = tsIndexData.getTsIndex().get_CurrentIndexServer();
            tsServer = TextSearchServerCache.getTextSearchServer(indexServer);
        }
        return tsServer;
    }
    
    /**
     * Get lease expiry time interval 
     * @return the interval
     */
    public static long getLeaseExpiryTimeInterval()
    {
        // The default is 600000 ms, which is 10 minutes. The configured value is read on every
        // call.
        long defaultInterval = 600000L;    //10mins;
        
        return ConfigValueLookup.getValueAsLong("CBR.TS.LeaseExpiryTimeInterval", defaultInterval);
    }
    
    /**
     * Gets the number of index areas in this index area cache.
     * 
     * @return number of index areas.
     */
    public int getNumIndexAreas()
    {
        return tsIndexAreaArray.length;
    }
    
    /**
     * Accessor method to return an index area from the cache by position. 
     * 
     * @return the index area, or null if there is none at that position.
     */
    public CmTextSearchIndexArea getIndexArea(int inx)
    {
        if(tsIndexAreaArray == null || tsIndexAreaArray.length == 0)
        {
            return null;
        }

        // Positions at or past the end give null.
        if (inx < tsIndexAreaArray.length)
        {
            return tsIndexAreaArray[inx];
        }
        else
        {
            return null;
        }
    }
    
    /**
     * Method to return an index area from the cache with the specified object id. 
     * 
     * @return the CmTextSearchIndexArea.
     */
    CmTextSearchIndexArea getIndexArea(Id indexAreaId)
    {
        if(tsIndexAreaArray == null || tsIndexAreaArray.length == 0)
        {
            return null;
        }

        for (int i=0; i < tsIndexAreaArray.length; i++) 
        {
            CmTextSearchIndexArea tsIndexArea = tsIndexAreaArray[i];
            if (tsIndexArea != null)
            {
                if (indexAreaId.equals(tsIndexArea.get_Id())) 
                {
                    return tsIndexArea;
                }
            }
        }
        return null;
    }

    /**
     * Update the cache to use the new server for the specified indexation id.
     * 
     * @param indexationId
     * @param tsIndexData
     */
    synchronized void updateIndexServerAndLease(Id indexationId, TextSearchIndexData tsIndexData)
    {
        boolean indexServerChanged = false;
        boolean indexingStatusChanged = false;
        
        TextSearchIndexData tsIndexDataFromCache = tsIndexesByObjId.get(indexationId);

        if(tsIndexDataFromCache != null)
        {
            // Both comparisons run against the old values, before they are overwritten below.
            if (hasIndexServerChanged(tsIndexDataFromCache.getCurrentIndexServer(),
                    tsIndexData.getCurrentIndexServer()))
            {
                indexServerChanged = true;
            }
            if (hasIndexingStatusChanged(tsIndexDataFromCache.getIndexingStatus(),
                    tsIndexData.getIndexingStatus()))
            {
                indexingStatusChanged = true;
            }
            tsIndexDataFromCache.setCurrentIndexServer(tsIndexData.getCurrentIndexServer());
            tsIndexDataFromCache.setLeaseExpiryTime(tsIndexData.getLeaseExpiryTime());
            tsIndexDataFromCache.setIndexingStatus(tsIndexData.getIndexingStatus());
        
            tsIndexesByObjId.put(indexationId, tsIndexDataFromCache);
        }
        else
        {
            tsIndexesByObjId.put(indexationId, tsIndexData);
            indexServerChanged = true;
        }
        
        // The server map depends only on server and indexing status, so a change to the lease
        // alone does not rebuild it.
        if (indexServerChanged || indexingStatusChanged)
        {
            this.buildIndexesPerServerCache();
        }
    }

    /**
     * Static version of the above method that updates the cache after assigning a new
     * index server to an index. 
     * 
     * @param objectStoreId
     * @param indexationId
     * @param tsServerSelector
     */
    static void updateIndexServerAndLease(Id objectStoreId, Id indexationId,
            TextSearchServerSelector tsServerSelector)
    {
        CSEIndexAreaCache iac = getCSEIndexAreaCacheForObjectStore(objectStoreId);

        TextSearchIndexData tsIndexDataFromCache = iac.tsIndexesByObjId.get(indexationId);

        if(tsIndexDataFromCache != null)
        {
            // Null selector values leave the cached values unchanged.
            if (tsServerSelector.getSelectedServerId() != null) {
                tsIndexDataFromCache.setCurrentIndexServer(tsServerSelector.getSelectedServerId());
            }
            
            if (tsServerSelector.getSelectedLeaseExpiry() != null) {
                tsIndexDataFromCache.setLeaseExpiryTime(tsServerSelector.getSelectedLeaseExpiry());
            }

            if (tsServerSelector.getIndexingStatus() != null) {
                tsIndexDataFromCache.setIndexingStatus(IndexingStatus.getInstanceFromInt(tsServerSelector.getIndexingStatus()));
            }

            iac.tsIndexesByObjId.put(indexationId, tsIndexDataFromCache);

            if (tsServerSelector.getSelectedIndexServer() != null) {
                tsServerSelector.getSelectedIndexServer().setTsIndexData(tsIndexDataFromCache);
            }
        }
    }

    /**
     * Determines if current index server is different from the original server.
     * 
     * @param origServerId
     * @param newServerId
     * @return <code>true</code> if different, false otherwise
     */
    private boolean hasIndexServerChanged(Id origServerId, Id newServerId)
    {
        // Two nulls count as unchanged, and one null counts as a change. Ids are otherwise
        // compared with equals.
        if ((origServerId == null) && (newServerId != null))
            return true;

        if ((origServerId != null) && (newServerId == null))
            return true;

        if(origServerId != null && !origServerId.equals(newServerId))
            return true;

        return false;
    }
    
    /**
     * Determines if current indexing status is different from the original
     * indexing status.
     * 
     * @param origIndexingStatus indexing status
     * @param newIndexingStatus indexing status
     * @return <code>true</code> if different, false otherwise
     */
    private boolean hasIndexingStatusChanged(IndexingStatus origIndexingStatus, IndexingStatus newIndexingStatus)
    {
        if (origIndexingStatus == null && newIndexingStatus != null)
        {
            return true;
        }

        if (origIndexingStatus != null && newIndexingStatus == null)
        {
            return true;
        }

        if (origIndexingStatus != null && newIndexingStatus != null
            && !origIndexingStatus.equals(newIndexingStatus))
        {
            return true;
        }

        return false;
    }
    
    /**
     * Generic method to return collection of index areas with given status
     */

    private static ArrayList<CmTextSearchIndexArea> filterIndexAreas(ResourceStatus status, 
                CmTextSearchIndexArea[] availableIndexAreas, Map<Id, CmTextSearchIndexArea> excludedIndexAreas)
    {
        ArrayList<CmTextSearchIndexArea> filteredIndexAreas = new ArrayList<CmTextSearchIndexArea> ();

        if (availableIndexAreas == null || availableIndexAreas.length == 0)
        {
            return filteredIndexAreas;
        }

        for (int i = 0; i < availableIndexAreas.length; i++) 
        {
            CmTextSearchIndexArea tsIndexArea = availableIndexAreas[i];

            // Status must match exactly, and an area whose Id is in excludedIndexAreas is left
            // out. A null exclusion map excludes nothing.
            if (tsIndexArea.get_ResourceStatus() == status)
            {
                if(excludedIndexAreas != null)
                {
                    CmTextSearchIndexArea excludedIndexArea = excludedIndexAreas.get(tsIndexArea.get_Id());

                    if(excludedIndexArea == null)
                    {
                        filteredIndexAreas.add(tsIndexArea);
                    }
                }
                else
                {
                    filteredIndexAreas.add(tsIndexArea);
                }
            }
        }
        return filteredIndexAreas;
    }
   
    
    /**
     * Method to retrieve a random OPEN index area that an object can be put into.
     * 
     * @param objectStoreId
     * @param iac CMTextSearchArea index area
     * @param excludedIndexAreas
     * @return available index area
     */
    private static CmTextSearchIndexArea getAvailableIndexArea(Id objectStoreId, CSEIndexAreaCache iac,
            Map<Id, CmTextSearchIndexArea> excludedIndexAreas)
    {
        boolean isDisabled = CallState.getCallContext().setSecurityCheckingDisabled(true);
        try
        {
           CmTextSearchIndexArea tsIndexArea = null;
           int randomIndexarea = 0;
           
           ArrayList<CmTextSearchIndexArea> availableIndexAreas = filterIndexAreas(ResourceStatus.OPEN, 
               iac.tsIndexAreaArray, excludedIndexAreas);
           
           // The choice is uniform over the remaining OPEN areas. The exception below is what ends
           // the retry loop in assignIndexationId.
           if(!availableIndexAreas.isEmpty())
           {
              randomIndexarea = rand.nextInt(availableIndexAreas.size());
              tsIndexArea = availableIndexAreas.get(randomIndexarea);
           }
           
           if(tsIndexArea == null)
           {
              //There  are no index areas available.
              throw new EngineRuntimeException(ExceptionCode.CBR_NO_INDEX_AREA_AVAILABLE,new Object[] {objectStoreId});
           }
           
           if(logger.isDetailTraceEnabled())
           {
              logger.traceDetail("getAvailableIndexArea  Returning [IndexArea=" +tsIndexArea.get_DisplayName()+ 
                      "; usn="+tsIndexArea.getUpdateSequenceNumber()+"; hashCode="+tsIndexArea.hashCode()+
                      "] is Returning randomIndexarea="+randomIndexarea);
           }
           
           return tsIndexArea;
        }
        finally
        {
           //restore the security context of the original user.
           CallState.getCallContext().setSecurityCheckingDisabled(isDisabled);
        }
    }
    
   
   /**
    * Method to pick a standby index area for activation.
    * 
    * @param objectStoreId
    * @return standby index area
    */
    public static CmTextSearchIndexArea getStandByIndexAreaForActivation(Id objectStoreId)
    {
        // The cache is flushed and reloaded first, so the standby choice reflects current area
        // status.
        boolean isDisabled = CallState.getCallContext().setSecurityCheckingDisabled(true);
        flushCache(objectStoreId, -1);
        CSEIndexAreaCache iac = getCSEIndexAreaCacheForObjectStore(objectStoreId);
        
         try
         {
            CmTextSearchIndexArea tsIndexArea = null;
            int randomIndexarea = 0;
            ArrayList<CmTextSearchIndexArea> availableIndexAreas = filterIndexAreas(ResourceStatus.STANDBY, 
                iac.tsIndexAreaArray, null);
           
            if(!availableIndexAreas.isEmpty())
            {
               //Check for prority
               tsIndexArea = availableIndexAreas.get(0);
               Integer tsIPri;
               Integer availPri;
               // An area with no priority, or priority 0, wins outright. Among the others, a
               // higher value wins. With priorities 2, 5 and 0, the second replaces the first, and
               // then the third is taken because it has none. The first pass compares the first
               // area with itself.
               for (int i=0; i < availableIndexAreas.size(); i++)
               {
                  tsIPri = tsIndexArea.get_CmStandbyActivationPriority();
                  availPri = availableIndexAreas.get(i).get_CmStandbyActivationPriority();
                  if (tsIPri == null || tsIPri == 0)
                     //no priority set on the selected one, keep it
                     break;
                  else if (availPri == null || availPri == 0)
                  {
                     //take the index area without priority
                     tsIndexArea = availableIndexAreas.get(i);
                     break;
                  }
                  else
                  {
                     //a higher priority value wins
                     if(tsIPri.intValue() < availPri.intValue())
                        tsIndexArea = availableIndexAreas.get(i);
                  }                  
               }
             }
            
            if(tsIndexArea == null)
            {
                // There  are no stand by index areas available. Do not throw an Exception
                return null;
            }
            
            if(logger.isDetailTraceEnabled())
            {
               logger.traceDetail("getStandByIndexAreaForActivation  Returning [IndexArea=" +tsIndexArea.get_DisplayName()+ 
                     "; usn="+tsIndexArea.getUpdateSequenceNumber()+"; hashCode="+tsIndexArea.hashCode()+
                     "; priority="+tsIndexArea.get_CmStandbyActivationPriority()+
                     "] is Returning randomIndexarea="+randomIndexarea);
            }
           
            return tsIndexArea;
        }
        finally
        {
           //restore the security context of the original user.
           CallState.getCallContext().setSecurityCheckingDisabled(isDisabled);
        }
    }
    
    /**
     * Method to retrieve indexes that will be searched.
     * 
     * @param objectStoreCache 
     * @param classToSearch
     * @param partitionRange optional partition range (null is ok)
     * @param stringPartitionName optional partition name (null is ok)
     * @param stringPartitionValue optional partition value (null is ok)
     * @return array of text search index data 
     */
    public TextSearchIndexData[] getIndexesForSearch(ObjectStoreCache objectStoreCache, ClassInfo classToSearch, DateRange partitionRange,
            String stringPartitionName, String stringPartitionValue)
    {
        ClassInfo ci = objectStoreCache.getTableRootClass(classToSearch);

        // Indexes are found through the table root class, the same key used when they were
        // created.
        TextSearchIndexData[] tsIndexInfoAry = tsIndexesByBaseClassId.get(ci.getClassId());
        
        if(tsIndexInfoAry == null || tsIndexInfoAry.length == 0)
            return null;

        if (logger.isDetailTraceEnabled())
        {
            logger.traceDetail("getIndexesForSearch: Number of indexes to search before partitioning: "+tsIndexInfoAry.length);
        }

        // Filters run in this order: string partition, date partition, empty indexes, then
        // unavailable ones. The result is null when nothing is left after the empty-index step.
        if (stringPartitionName != null)
        {
            tsIndexInfoAry = filterIndexesForStringPartition(tsIndexInfoAry, stringPartitionName, stringPartitionValue);
            
            if (logger.isDetailTraceEnabled())
            {
                logger.traceDetail("getIndexesForSearch: Number of indexes to search after applying string partitioning: "+tsIndexInfoAry.length);
            }
        }

        if (partitionRange != null)
        {
            tsIndexInfoAry = filterIndexesForDatePartition(tsIndexInfoAry, partitionRange);
            
            if (logger.isDetailTraceEnabled())
            {
                logger.traceDetail("getIndexesForSearch: Number of indexes to search after applying date partitioning: "+tsIndexInfoAry.length);
            }
        }

        //remove indexes without indexed objects
        tsIndexInfoAry = filterEmptyIndexes(tsIndexInfoAry);
        
        if (tsIndexInfoAry == null || tsIndexInfoAry.length == 0)
            return null;
        
        if (logger.isDetailTraceEnabled())
        {
            logger.traceDetail("getIndexesForSearch: Number of indexes to search after partitioning: "+tsIndexInfoAry.length);
        }

        int nIndexesPreUnavailableFiltering = tsIndexInfoAry.length;
        
        tsIndexInfoAry = filterUnavailableIndexes(tsIndexInfoAry);
    
        if ( (tsIndexInfoAry.length < nIndexesPreUnavailableFiltering)
                && (logger.isDetailTraceEnabled()) )
        {
            logger.traceDetail("getIndexesForSearch: Number of indexes to search after removing UNAVAILABLE indexes: "+tsIndexInfoAry.length);
        }
        
        //sort indexes by its object count
        Arrays.sort(tsIndexInfoAry, new Comparator<TextSearchIndexData>() {

            @Override
            public int compare(TextSearchIndexData tsIndex1, TextSearchIndexData tsIndex2) 
            {
                Double indexObjectCount1 = tsIndex1.getIndexedObjectCount();
                Double indexObjectCount2 = tsIndex2.getIndexedObjectCount();
                //sort index object in descending order
                return indexObjectCount2.compareTo(indexObjectCount1);
            }
        });

        return tsIndexInfoAry;
    }
    
    /**
     * Method to filter indexes for string partition
     * 
     * @param tsIndexInfos
     * @param stringPartitionName
     * @param stringPartitionValue
     * @return filtered array
     */
    private static TextSearchIndexData[] filterIndexesForStringPartition(TextSearchIndexData[] tsIndexInfos, 
            String stringPartitionName, String stringPartitionValue)
    {
        if (logger.isDetailTraceEnabled())
        {
            logger.traceDetail("filterIndexesForStringPartition tsIndexInfos : " +
                    Arrays.toString(tsIndexInfos) + "   stringPartitionName=" + stringPartitionName +
                    "  stringPartitionValue=" + stringPartitionValue);
        }

        //return if no partition found
        if ( (stringPartitionName == null) || (stringPartitionName.trim().equals(""))
                || (tsIndexInfos == null) || (tsIndexInfos.length == 0)
                || (stringPartitionValue == null) || (stringPartitionValue.trim().equals("")) )
        {
            return tsIndexInfos;
        }

        List<TextSearchIndexData> filteredList = new ArrayList<TextSearchIndexData>();

        for (TextSearchIndexData info : tsIndexInfos)
        {
            if ( ((info.getStringPartitionName() != null)
                    && (info.getStringPartitionName().equalsIgnoreCase(stringPartitionName)))
                    && (info.getStringPartitionValue().equalsIgnoreCase(stringPartitionValue)) )
            {
                filteredList.add(info);
            }
        }
        return filteredList.toArray(new TextSearchIndexData[filteredList.size()]);
    }
    
    /**
     * Method to filter indexes for date partition
     * 
     * @param tsIndexInfos
     * @param partitionRange
     * @return filtered array
     */
    private static TextSearchIndexData[] filterIndexesForDatePartition(TextSearchIndexData[] tsIndexInfos, 
            DateRange partitionRange)
    {
        if (logger.isDetailTraceEnabled())
        {
            logger.traceDetail("filterIndexesForDatePartition tsIndexInfos : " +
                    Arrays.toString(tsIndexInfos) + "   partitionRange=" + partitionRange);
        }

        //return if no partition range given
        if ( (partitionRange == null) || (partitionRange.isFullRange())
                || (tsIndexInfos == null) || (tsIndexInfos.length == 0) )
        {
            return tsIndexInfos;
        }

        List<TextSearchIndexData> filteredList = new ArrayList<TextSearchIndexData>();

        // Only get date partitioned indexes that match the partition range
        for (TextSearchIndexData info : tsIndexInfos)
        {
            // With a real range, indexes without date partitioning are dropped, not kept.
            if ( (info.getDatePartitionName() != null)
                    && (withinIndexPartiotionRange(partitionRange, info.getStartDate(), info.getEndDate())) )
            {
                // Only get indexes which are in the search range
                filteredList.add(info);
            }
        }
        return filteredList.toArray(new TextSearchIndexData[filteredList.size()]);
    }

    /**
     * Method to filter indexes that are empty
     * 
     * @param tsIndexInfos
     * @return filtered array
     */
    private static TextSearchIndexData[] filterEmptyIndexes(TextSearchIndexData[] tsIndexInfos)
    {
        //return if no indexes given
        if (tsIndexInfos == null || tsIndexInfos.length == 0)
        {
            return tsIndexInfos;
        }

        List<TextSearchIndexData> filteredList = new ArrayList<TextSearchIndexData>();

        for (TextSearchIndexData info : tsIndexInfos)
        {
            // Indexes with an IndexedObjectCount of 0 cannot return hits and are not searched.
            if(info.getIndexedObjectCount() > 0)
            {
                // Only get indexes which has object indexed into them
                filteredList.add(info);
            }
        }
        return filteredList.toArray(new TextSearchIndexData[filteredList.size()]);
    }
    
    /**
     * Remove unavailable indices from list considered searchable
     * 
     * @param tsIndexInfos
     * @return filtered array
     */
    private static TextSearchIndexData[] filterUnavailableIndexes(TextSearchIndexData[] tsIndexInfos)
    {
        //return if no indexes given
        if (tsIndexInfos == null || tsIndexInfos.length == 0)
        {
            return tsIndexInfos;
        }

        List<TextSearchIndexData> filteredList = new ArrayList<TextSearchIndexData>();

        for (TextSearchIndexData info : tsIndexInfos)
        {
            //Return unless the index is marked as UNAVAILABLE
            if(!info.getResourceStatus().equals(ResourceStatus.UNAVAILABLE))
            {
                // Only get indexes which are AVAILABLE
                filteredList.add(info);
            }
        }
        return filteredList.toArray(new TextSearchIndexData[filteredList.size()]);
    }
    
    /**
     * Method to check whether index partition range is within or not.
     * @param dr
     * @param indexStartDate
     * @param indexEndDate
     * @return true or false
     */
    private static boolean withinIndexPartiotionRange(DateRange dr, Date indexStartDate, Date indexEndDate)
    {
        if (logger.isDetailTraceEnabled())
        {
            logger.traceDetail("withinIndexPartitionRange DateRange : " + dr + " indexStartDate=" + indexStartDate +
                "  indexEndDate=" + indexEndDate);
        }

        //always true range
        if ( (dr == null) || (dr.isFullRange()) )
        {
            return true;
        }

        if (dr.isEmptyRange())
        {
            return false;
        }

        //if index start and end dates are both empty, the index is not included in search
        if ( (indexStartDate == null) && (indexEndDate == null) )
        {
            return false;
        }
        
        // This is an overlap test. The request start must be strictly before the index end, and
        // the request end must be after the index start, or equal to it when the end date is
        // inclusive. For an index from t=10 to t=20, a request from 20 to 30 is excluded. A
        // request from 5 to 10 is included only when its end date is inclusive.
        boolean startValid = false;
        boolean endValid = false;
        //if request start date before index end date or is null
        //            ------------INDEX
        //  -------------------REQUEST
        if ( (dr.getStartDate() != null) && (indexEndDate != null) )
        {
            startValid = dr.getStartDate().before(indexEndDate);
        }
        else
        {
            startValid = true;
        }
        
        //if request end date after index start date or is null
        //  -----INDEX
        //  -------------------REQUEST
        //check if partition start is before range end
        if ( (dr.getEndDate() != null) && (indexStartDate != null) )
        {
            endValid = ((dr.getEndDate().after(indexStartDate))
                    || ((dr.isIncludeEndDate()) && (dr.getEndDate().equals(indexStartDate))));
        }
        else
        {
            endValid = true;
        }
        return (startValid && endValid);
    }

    /**
     * Method to get the text search index area for a text search index.
     * 
     * @param collectionId
     * @return text search index area
     */
    public CmTextSearchIndexArea getTextSearchIndexAreaForTextSearchIndex(Id collectionId)
    {
        CmTextSearchIndexArea tsIa = this.tsIndexAreasByCollectionId.get(collectionId);

        return tsIa;
    }
    
    /**
     * Method to retrieve an IndexArea by specifying IndexationId.
     * 
     * @param indexationId 
     * @param objectStoreId 
     * @return CmTextSearchIndexArea
     */
    public static CmTextSearchIndexArea getIndexAreaByIndexationId(Id objectStoreId, Id indexationId)
    {
        CSEIndexAreaCache iac = CSEIndexAreaCache.getCSEIndexAreaCacheForObjectStore(objectStoreId);
        
        CmTextSearchIndexArea tsIa = iac.getTextSearchIndexAreaForTextSearchIndex(indexationId);
        
        // Only one reload is attempted; an area still missing afterwards raises
        // CBR_TS_NO_INDEX_AREA_FOUND_FOR_INDEXATION_ID.
        if ((tsIa == null))
        {
            //cache is out of date, so do one refresh...
            if (logger.isDetailTraceEnabled())
            {
                logger.traceDetail("getIndexAreaByIndexationId:  No IndexArea for indexationId: "+indexationId+".  Flushing cache and trying again ...");
            }

            CSEIndexAreaCache.flushCache(objectStoreId, -1);
            
            CallState.getCallContext().getExecutionValues().flushCSEIndexAreaCacheForObjectStore(objectStoreId);

            iac = CSEIndexAreaCache.getCSEIndexAreaCacheForObjectStore(objectStoreId);
             
            tsIa = iac.getTextSearchIndexAreaForTextSearchIndex(indexationId);

            if ((tsIa == null))
            {
                throw new EngineRuntimeException(ExceptionCode.CBR_TS_NO_INDEX_AREA_FOUND_FOR_INDEXATION_ID, "indexationId="+String.valueOf(indexationId));
            }
        }
        
        if (logger.isDetailTraceEnabled())
        {
            logger.traceDetail("getIndexAreaId for indexationId: "+indexationId+" is "+tsIa.get_Id());
        }
        
        return tsIa;
    }

    /**
     * Method to retrieve the IndexArea Id by specifying IndexationId.
     * 
     * @param indexationId 
     * @param objectStoreId 
     * @return indexArea Id
     */
    public static Id getIndexAreaIdFromIndexationId(Id objectStoreId, Id indexationId)
    {
        CmTextSearchIndexArea tsIa = CSEIndexAreaCache.getIndexAreaByIndexationId(objectStoreId, indexationId);
        
        if ((tsIa == null))
        {
            throw new EngineRuntimeException(ExceptionCode.CBR_TS_NO_INDEX_AREA_FOUND_FOR_INDEXATION_ID, "indexationId="+String.valueOf(indexationId));
        }
        
        return tsIa.get_Id();
    }

    /**
     * Method to get Affinity Group Id of an Index Area 
     * 
     * @param indexArea
     * @return agIdOfIA affinity Group Id of the indexArea
     */
    public static Id getAffinityGroupIdByIndexArea(CmTextSearchIndexArea indexArea) {
        Id affinityGroupIdOfIA = null;
        // Null when the AffinityGroup property was not fetched or has no value.
        if (indexArea.getProperties().isPropertyPresent("AffinityGroup"))
            affinityGroupIdOfIA = indexArea.getProperties().getIdValue("AffinityGroup");
        return affinityGroupIdOfIA;
    }
    
    /**
     * Method to get Affinity Group Id from Indexation Id
     * 
     * @param objectStoreId 
     * @param indexationId
     * @return agIdOfIA affinity Group Id of the indexArea
     */
    public static Id getAffinityGroupIdFromIndexArea(Id objectStoreId, Id indexationId) {
        CmTextSearchIndexArea indexArea = CSEIndexAreaCache.getIndexAreaByIndexationId(objectStoreId, indexationId);
        Id affinityGroupIdOfIA = null;
        // The area is found through the index's parent, with one reload if needed.
        if (indexArea.getProperties().isPropertyPresent("AffinityGroup"))
            affinityGroupIdOfIA = indexArea.getProperties().getIdValue("AffinityGroup");
        return affinityGroupIdOfIA;
    }
    
    /**
     * Flush's the index area cache from memory.  Can be used to make sure the
     * cache is the most up to date values.
     * @param objectStoreId
     * @param epochId current value of epoch.
     */
    public static void flushCache(Id objectStoreId, int epochId)
    {
        synchronized(cacheLock)
        {
            if (indexAreaCachesByObjStoreId != null)
            {
                CSEIndexAreaCache iac =
                    indexAreaCachesByObjStoreId.get(objectStoreId);

                if (iac == null)
                    return;
                
                // Only a cached copy older than the given epoch is removed, or any copy when -1 is
                // passed. With a cached epoch of 5, flushCache(id, 5) keeps it and flushCache(id,
                // 6) removes it. Copies held in a call's execution values are not touched here.
                if((iac.getEpochId() < epochId) || epochId == -1)
                {
                    if (logger.isDetailTraceEnabled())
                    {
                        logger.traceDetail("Index Area cache flushed for object store: "+objectStoreId);
                    }
                    indexAreaCachesByObjStoreId.remove(objectStoreId);
                }
            }
        }
    }

    /**
     * Gets the epoch_id of the index area cache.
     * @return the epoch id.
     */
    public int getEpochId()
    {
        return indexAreaCacheEpochId;
    }
    
    /**
     * Gets the site Id of the index area cache.
     * @return siteId
     */
    public Id getSiteId()
    {
        return siteId;
    }
    
    /**
     * Gets the object store Id for the index area cache.
     * @return objectStoreId
     */
    public Id getObjectStoreId()
    {
        return objectStoreId;
    }

    /**
     * Determines if the IndexPairs table exists for the given object store.
     * 
     * @param osId
     * @return false if not exists, true otherwise
     */
    public static boolean indexPairsExist(Id osId)
    {
        // The result is kept for the life of the process, so a table created later is not noticed.
        // Two threads that miss at once may both query the database.
        Boolean exists = indexPairsExistsForObjectStore.get(osId);

        if (exists == null)
        {
            // Not found in cache so retrieve it.
            DBContext dbcon = CallState.getCallContext().getDBContext(osId);

            exists = PersisterBase.tableExists(dbcon, "IndexPairs");

            // Now add the result of this comparison to the cache in order to avoid 
            // recomputation of the same result value.
            indexPairsExistsForObjectStore.put(osId, exists);
        }

        if (exists != null)
            return exists;

        return false;
    }

    /**
     * Checks whether the affinity group of index area is same as the affinity
     * group of index server or not.
     * 
     * @param serverData
     * @param indexData
     * @return true or false
     */
    static boolean checkAffinityGroupAssignement(TextSearchServerData serverData, 
            TextSearchIndexData indexData)
    {
        CmTextSearchIndexArea ia = indexData.getTsIndexArea();
        Id agIdOfIA = null;
        Id agIdOfTS = serverData.getAffinityGroupId();
        if (ia.get_AffinityGroup() != null)
        {
            agIdOfIA = ia.get_AffinityGroup().get_Id();
        }
        // Assignment requires both affinity groups to be null, or both to be set and equal. A
        // server without a group cannot serve an area that has one, and the reverse.
        return canAssignServerToIndex(agIdOfTS, agIdOfIA);
    }

    /**
     * This method will return the state where server can be assigned
     * to index or not.
     * 
     * @param agIdOfTS
     * @param agIdOfIA
     * @return true or false
     */
    static boolean canAssignServerToIndex(Id agIdOfTS, Id agIdOfIA)
    {
        boolean inSameAG = false;
        //There are two case, when only one Id was null or both.
        if (agIdOfIA != null && agIdOfTS == null)
            // server without affinity group can't serve an index area with one
            return false;
        else if(agIdOfIA == null && agIdOfTS != null)
            // server with affinity group can't serve an index area without one
            return false;
        else if (agIdOfIA == null && agIdOfTS == null)
            //this is also can be assigned, even though both are null
            return true;
        // Otherwise if the AG Id's are same, then the can assigned
        if (agIdOfIA != null && agIdOfTS != null)
            return agIdOfIA.equals(agIdOfTS);
        return inSameAG;
    }
    
    /**
     * Issue a write to confirm that the server can get write access to the underlying
     * index.
     * 
     * @param osId
     * @param indexId
     * @param tsServer
     * @return false if index can't be written to.
     */
    static boolean canServerGetWriteAccess(Id osId,
                                           Id indexId, 
                                           TextSearchServerData tsServer) 
    {       
        try
        {
            CSEConnection conn = tsServer.getCSEConnection();
            CSECollection coll = CSEManager.getCollection(tsServer, osId, indexId);
            
            if(coll == null)
            {
                TextSearchIndexData tsIndexData = CSEIndexAreaCache.getTextSearchIndexData(osId, indexId);
                
                throw new EngineRuntimeException(ExceptionCode.CBR_TS_ACCESSING_INDEX_FAILED,
                                                 new Object[] {tsIndexData.getTsIndex().get_IndexName()},
                                                 ExceptionContext.CBR_TS_INDEX_NOT_FOUND_FORINDEXING,
                                                 new Object[] {conn.getHost(),String.valueOf(conn.getPort())});  
            }
            
            CSEIndexProcessing cseIndexProcesser = CSEManager.getIndexProcessor(conn, osId, coll);
            
            CSEIndexBatchStatusImpl batchStatus 
                = new CSEIndexBatchStatusImpl(null, coll, 1, writeConfirmTimeOutInSeconds);
            
            if (logger.isModerateTraceEnabled())
            {
                String index  = (coll != null && coll.getPhysicalPath() != null)? 
                                    coll.getPhysicalPath(): 
                                    indexId.toString();
                
                logger.traceModerate("Issuing dummy delete to index " + index +
                        " to check if " + tsServer + " can get write access to it or not.");
            }
            
            // A delete request in a one-item batch is issued to test write access. Any error from
            // the batch, or any exception, is logged and gives false.
            cseIndexProcesser.beginBatch(1, batchStatus);
            cseIndexProcesser.indexObjectDelete(Id.ZERO_ID, Id.ZERO_ID, "IndexWriteText", "IndexWriteText");
            cseIndexProcesser.endBatch(false);
            
            // A batch can end without an exception and still carry an unrecoverable error, so this
            // is checked separately.
            EngineRuntimeException ere = batchStatus.getUnrecoverableError();
        
            if(ere == null)
            {
                return true;
            }
            else
            {
                logger.warn("An exception occured trying to determine if server:"  + tsServer + 
                        " has write access to:" + indexId, ere);
            }
        }
        catch(EngineRuntimeException e)
        {
            logger.warn("An exception occured trying to determine if server:"  + tsServer + 
                    " has write access to:" + indexId, e);
        }
        catch (Exception e)
        {
            logger.warn("An exception occured trying to determine if server:"  + tsServer + 
                    " has write access to:" + indexId, e);
        }
        return false;
    }
    
    /**
     * 
     * Background task that creates a collection on the index server.
     *
     */
    public static class CreateCollectionExecutor extends WorkerBackgroundTask
    {
        Object lock;
        volatile boolean isDone = false;
        long executeDuration = 0;
        
        String indexName = null;
        String physicalPath = null;
        String configPath = null;
        TextSearchServerData indexServer = null;
        CSECollection cseColl = null;
        CSEAdmin cseAdmin = null;
        
        /**
         * Creates a create collection executer.
         * @param lock
         * @param indexServer
         * @param indexName
         * @param physicalPath
         * @param configPath
         */
        public CreateCollectionExecutor(Object lock, TextSearchServerData indexServer, 
                String indexName, String physicalPath, String configPath)
        {
            this.lock = lock;
            this.indexServer = indexServer;
            this.indexName = indexName;
            this.physicalPath = physicalPath;
            this.configPath = configPath;
        }
        
        @Override
        protected final void execute(Id id, String name) 
        {
            try
            {
                PerformanceTimer pt = new PerformanceTimer(true);
                
                cseAdmin = indexServer.getCSEAdmin();
                
                cseColl = cseAdmin.createCollection(indexName, physicalPath, configPath, indexName);
                
                executeDuration = (long)pt.getElapsedTime(true);
            }catch(Throwable e)
            {
                CSEIndexAreaCache.logger.warn("Could not create index:"+ indexName + " path:" + physicalPath + " ", e);
            }
            // The done flag and the notify are reached on both success and failure, so a waiting
            // caller is not left until the timeout when creation fails quickly.
            synchronized(lock)
            {
                setIsDone(true);
                lock.notify();
            }
        }
        
        public long getExecuteDuration()
        {
            return executeDuration;
        }
        
        public CSECollection getCollection()
        {
            return cseColl;
        }

        public CSEAdmin getAdmin()
        {
            return cseAdmin;
        }
        
        /**
         * The flag is volatile and also read under the executor's monitor. A caller that wakes
         * after the timeout therefore sees a finished task.
         */
        synchronized boolean isDone()
        {
            return isDone;
        }
        
        private synchronized void setIsDone(boolean done)
        {
            this.isDone = done;
        }

        @Override
        protected String getName(Id id, String name) 
        {
            return taskName;
        }

        @Override
        protected Logger getLogger() 
        {
            return CSEIndexAreaCache.logger;
        }
    }
}
