package com.fentanix.engine.content.replication;

import com.fentanix.api.admin.CmAdvancedStorageArea;
import com.fentanix.api.admin.CmStorageDevice;
import com.fentanix.api.admin.CmStorageDeviceConnection;
import com.fentanix.api.admin.StorageArea;
import com.fentanix.api.collection.CmStorageDeviceConnectionList;
import com.fentanix.api.collection.EngineCollection;
import com.fentanix.api.core.Domain;
import com.fentanix.api.core.Factory;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.query.SearchSQL;
import com.fentanix.api.query.SearchScope;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.constants.Constants;
import com.fentanix.apiimpl.core.CmStorageDeviceImpl;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.apiimpl.util.IdGen;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.content.AdvancedContentArea;
import com.fentanix.engine.content.BaseContentArea;
import com.fentanix.engine.content.ExtConnector;
import com.fentanix.engine.content.ExtUtil;
import com.fentanix.engine.content.StorageAreaCache;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.retrieve.IndependentClassRetriever;
import com.fentanix.engine.util.Logger;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 *    Implements a basic cache of storage device connectors described by ExtConnector
 *    instances.  Storage device definitions and storage device / storage area
 *    mappings are contained in the database.  This cache holds a memory copy of these
 *    definitions and mappings in a format that can readily be used to perform routine
 *    prioritization, preference, and replication tasks.
 *    
 *    The cache is loaded from the database per object store; a refresh builds a new
 *    cache instance and replaces the previous one.
 */
public class ConnectorCache {

    private static final Logger logger = Logger.getLogger(ConnectorCache.class, SubSystem.ContentStorage);
    private static final String clsnm = "ConnectorCache.";
    /**
     * Each object store maps to one fully populated instance. A refresh builds a new instance and
     * swaps it in with a single put, so readers never see a half-loaded cache.
     */
    private static ConcurrentHashMap<Id, ConnectorCache> cacheByOS = new ConcurrentHashMap<Id, ConnectorCache>();
    
    /**
     * Return the ConnectorCache for this OS.  If the cache hasn't been loaded yet,
     * wait up to "Advanced.WaitForDeviceCacheLoad" seconds for it, asking the
     * ConnectivityTask to refresh it meanwhile.
     * @param objectStoreId is the object store
     * @return the ConnectorCache, or null if it was not loaded in time.
     */
    static public ConnectorCache getCache(Id objectStoreId)
    {
        // The wait limit is read only on the first miss (endTime == 0). With the default of 45
        // seconds and 250 ms sleeps, that allows about 180 polls before giving up.
        long startTm = System.currentTimeMillis();
        long endTime = 0;
        long waitDuration = 250;
        do{
            ConnectorCache c = _getCache(objectStoreId);
            if(c != null){
                return c;
            }
            if(endTime == 0){
                long waitSeconds = ConfigValueLookup.getValueAsLong("Advanced.WaitForDeviceCacheLoad", 45);
                endTime = System.currentTimeMillis() + (waitSeconds * 1000);
                if(logger.isDetailTraceEnabled()){
                    logger.traceDetail(clsnm+"waiting up to "+waitSeconds+" for the ConnectorCache to load for ObjectStore: "+objectStoreId);
                }
            }
            // encourage a refresh from the connectivity task...
            ConnectivityTask.notifyConnectorChange(objectStoreId, -1);
            try{
                Thread.sleep(waitDuration);
            }
            catch(InterruptedException e){
                Thread.currentThread().interrupt();
                return null;
            }
        }while(endTime > System.currentTimeMillis());

        // The loop exits once the deadline has passed, so the caller gets null after roughly the
        // configured number of seconds.
        logger.warn(clsnm+" storage device cache for ObjectStore: "+objectStoreId+" was not loaded after waiting "+(System.currentTimeMillis() - startTm)+" milliseconds");
        return null;
    }

    private static ConnectorCache _getCache(Id objectStoreId)
    {
        ConnectorCache c = cacheByOS.get(objectStoreId);
        if(c == null){
            if (logger.isDetailTraceEnabled())
                logger.traceDetail(clsnm+"getCache no ConnectorCache entry for OS: "+objectStoreId);
            
            return null;
        }
        if (logger.isDetailTraceEnabled())
            logger.traceDetail(clsnm+"getCache return ConnectorCache for OS: "+objectStoreId);
        return c;
    }
    
    /**
     * Does a complete refresh of the memory copy of the cached
     * storage device connectors and area mappings.
     * 
     * @param objectStoreId is the objectStore identifier
     * @param epochId is the epoch id recorded for the new cache
     * @return the old connector cache        
     */
    static public ConnectorCache refreshCache(Id objectStoreId, long epochId){
        boolean lg = logger.isDetailTraceEnabled();
        if(lg){
    	    logger.traceDetail(clsnm+"refreshCache, objectStoreId="+objectStoreId+", epochId="+epochId);
        }

      	    // The new cache is populated before it is published. If populateCache throws, the put
      	    // is never reached and the previous cache stays in use.
      	    ConnectorCache c = new ConnectorCache(objectStoreId);
            c.populateCache(epochId);
            // The return value is null when this object store had no cache before.
            ConnectorCache oldCache = cacheByOS.put(objectStoreId, c);
            return oldCache;
    }
    
    /**
     * This processes the 'candidate' ExtConnector[] to return the
     * prioritized set of storage devices eligible for the
     * upload operation.
     * 
     * Only the connectors that can synchronously replicate are returned;
     * a site local one is placed at the head of the order.  Candidates must
     * be non-null and non-empty, but may contain entries that can only be
     * asynchronously replicated.
     * 
     * @param areaId is the advanced area id or content area id the object is being uploaded to.
     * @param candidates are the candidate connectors
     * @return the candidates prioritized for synchronous upload.  Returns null if there are no
     *         synchronous replicas.
     */
    public static ExtConnector[] prioritizeForUpload(
    		Id areaId,
    		ExtConnector[] candidates)
    {
        boolean lg = logger.isDetailTraceEnabled();
        if(lg){
        	logger.traceDetail(clsnm+"prioritizeForUpload");
        }

        // Unlike retrieval, upload requires a non-empty candidate set. An empty or null set is
        // treated as a programming error, not as "no replicas".
        ExtUtil._assert(candidates != null, "candidates != null");
        ExtUtil._assert(candidates.length > 0, "candidates.length > 0");
        
    	// Sync candidates are counted first so the working array can be sized exactly. The second
    	// pass below must apply the same isAsync test, or the asserts after it fail.
    	int syncCount = 0;
    	for(int i = 0; i < candidates.length; i++){
    		if(candidates[i].isAsync(areaId) == false){
    			syncCount++;
    		}
    	}
    	if(syncCount < 1){
    		if(lg){
    			logger.traceDetail("zero synchronous replicas found, upload will fail");
    		}
    		return null;   
    	}

    	ConnectorPriority[] working = new ConnectorPriority[syncCount];
    	
    	// set aside the sync replicas to be prioritized.
    	// also look for any local connectors in passing.
    	
    	int wIndex = 0;
    	// A site-local primary always claims top priority. Failing that, the first site-local
    	// non-primary claims it. If several site-local primaries exist, the last one seen wins.
    	int topPriorityIndex = -1; // no local connectors
		
    	if(lg){
    		logger.traceDetail("found "+syncCount+" synchronous replicas in the candidate set");
    	}
		
    	for(int i = 0; i < candidates.length; i++){
    		if(candidates[i].isAsync(areaId) == false){
    			working[wIndex] = new ConnectorPriority(areaId, candidates[i],false);
    			if(candidates[i].isSiteLocal()){
    				if(candidates[i].isPrimary(areaId)){
        				topPriorityIndex = wIndex;
    				}
    				else if(topPriorityIndex == -1){
    					topPriorityIndex = wIndex;
    				}
    			}
    			wIndex++;
    		}
    	}
    	ExtUtil._assert(wIndex == syncCount, "wIndex == syncCount");
    	ExtUtil._assert(wIndex == working.length, "wIndex ==  working.length");
		
    	if(topPriorityIndex >= 0){
    		// The value 100 is above the highest score the upload rules give (90), so this
    		// connector sorts first whatever the others score.
    		working[topPriorityIndex].setTopPriority();
    	}

    	// compareTo orders by descending priority. Arrays.sort on objects is stable, so equal
    	// scores keep candidate order.
    	Arrays.sort(working);

    	ExtConnector result[] = new ExtConnector[working.length];
    	for(int i = 0; i < working.length; i++){
    		result[i] = working[i].getConnector();
    		if(lg){
    			logger.traceDetail(working[i].toString());
    		}
    	}
    	return result;
    }

    /**
     * This processes the 'candidate' ExtConnector[] to return the
     * prioritized (descending) set of storage devices eligible for
     * the retrieval operation.  Note that candidates may be null,
     * or, zero length, or, contain entries that can only be asynchronously
     * replicated.
     * 
     * @param areaId is the advanced area id or content area id the object is stored in.
     * @param candidates are the candidate connectors
     * @return the candidates prioritized for retrieval.  Returns null if there are no
     *         candidates.
     */
    public static ExtConnector[] prioritizeForRetrieval(
    		Id areaId,
    		ExtConnector[] candidates)
    {
        boolean lg = logger.isDetailTraceEnabled();
        if(lg){
        	logger.traceDetail(clsnm+"prioritizeForRetrieval");
        }

        if(candidates == null || candidates.length < 1){
        	return null;
        }
    
    	// Retrieval keeps async replicas too. Any copy can be read, only the order changes.
    	ConnectorPriority[] working = new ConnectorPriority[candidates.length];
    	
    	for(int i = 0; i < candidates.length; i++){
    		working[i] = new ConnectorPriority(areaId, candidates[i],true);
    	}

    	// Each call draws new random jitter, so connectors in the same tier may come back in a
    	// different order on every call.
    	Arrays.sort(working);

    	ExtConnector result[] = new ExtConnector[working.length];
    	for(int i = 0; i < working.length; i++){
    		result[i] = working[i].getConnector();
    		if(lg){
    			logger.traceDetail(working[i].toString());
    		}
    	}
    	return result;
    }
    
    /**
     * Returns the ExtConnector instance associated with a Storage Device and an
     * Object Store.  If the cache is not loaded or does not hold the connector,
     * a non-cached connector is created instead.
     * 
     * @param objectStoreId is the ObjectStore Id
     * @param storageDeviceId is the Storage Device Id
     * @throws EngineRuntimeException [ExceptionCode.E_OBJECT_NOT_FOUND] if the
     * storage device could not be found.
     */
    public static ExtConnector getCachedConnector(
    		Id objectStoreId,
    		Id storageDeviceId)
    {
        if (logger.isDetailTraceEnabled())
            logger.traceDetail(clsnm+"getCachedConnector, objectStoreId="+objectStoreId+", storageDeviceId="+storageDeviceId);

        ExtConnector conn = null;
        
        // we allow the ConnectivityTask to perform the refresh.
        // caller will wait up to "Advanced.WaitForDeviceCacheLoad" seconds
        ConnectorCache cache = ConnectorCache.getCache(objectStoreId);
        if(cache == null){
            if (logger.isDetailTraceEnabled())
                logger.traceDetail(clsnm+"getCachedConnector.  Cache has not yet been initialized, so get non-cached connector for "+storageDeviceId);
            conn = getNonCachedConnector(objectStoreId, storageDeviceId);
        }else{
            conn = cache.getConnectorById(storageDeviceId);
            if(conn == null){
                if (logger.isDetailTraceEnabled())
                    logger.traceDetail(clsnm+"getCachedConnector.  Connector is not in cache, so get non-cached connector for "+storageDeviceId);
                // A device added after the last refresh is not in the cache. It gets a fresh
                // connector here instead, and that connector is not added to the cache.
                conn = getNonCachedConnector(objectStoreId, storageDeviceId);
            }
        }
        if (conn == null)
            logger.warn(clsnm+"getCachedConnector:  No storage device found for objectStoreId="+objectStoreId+", storageDeviceId="+storageDeviceId);
        return conn;
    }
    
    /**
     * Get a (one time use) non-cached connector associated with a storage device.
     * 
     * @param objectStoreId is the ObjectStore Id
     * @param storageDeviceId is the Storage Device Id
     * @throws EngineRuntimeException [ExceptionCode.E_OBJECT_NOT_FOUND] with context
     * CONTENT_ASA_STORAGE_DEVICE_NOT_FOUND and the id of the storage device that could not be found.
     */
    public static ExtConnector getNonCachedConnector(Id objectStoreId,
            Id storageDeviceId)
    {
        if (logger.isDetailTraceEnabled())
            logger.traceDetail(clsnm+"getNonCachedConnector, objectStoreId="+objectStoreId+", storageDeviceId="+storageDeviceId);

        CmStorageDeviceImpl deviceImpl =(CmStorageDeviceImpl)  IndependentClassRetriever.getObjectById(
                objectStoreId, Constants.Class_CmStorageDevice.toString(), storageDeviceId,
                null, true, false);
        if (deviceImpl == null)
        {
            throw new EngineRuntimeException(
                    ExceptionCode.E_OBJECT_NOT_FOUND,
                    null,
                    ExceptionContext.CONTENT_ASA_STORAGE_DEVICE_NOT_FOUND,
                    new Object[] { storageDeviceId });
        }
        
        // Each call builds and initializes a new connector. Unlike cache-built connectors, it is
        // initialized with true.
        ExtConnector connector = new ExtConnector(objectStoreId, deviceImpl);
        connector.initialize(true);
        return connector;
    }
    
    
    /**
     * Check if CmStorageDevice exists.
     * 
     * @param objectStoreId is the object store where the check is to be performed
     * @param storageDeviceId is the CmStorageDevice Id
     * @return true if the storage device exists otherwise return false
     * @throws EngineRuntimeException with  [ExceptionCode.CONTENT_ASA_STORAGE_DEVICE_EXISTENCE]
     * for all other reasons that the object cannot be found
     */
    public static boolean deviceObjectExists(Id objectStoreId, Id storageDeviceId)
    {
		boolean lg = logger.isDetailTraceEnabled();
    	try{
    		ObjectStore os = ConnectivityTask.getObjectStore(objectStoreId);
			Factory.CmStorageDevice.fetchInstance(os, storageDeviceId, null);
			if(lg){
				logger.traceDetail(clsnm+"deviceObjectExists returning TRUE for: "+storageDeviceId);
			}
    		return true;
    	}
    	catch(EngineRuntimeException e){
			// Only "not found" means the device is absent. Every other failure is rethrown as
			// CONTENT_ASA_STORAGE_DEVICE_EXISTENCE carrying the device id, the object store id and
			// the original message.
			if(e.getExceptionCode().equals(ExceptionCode.E_OBJECT_NOT_FOUND)){
				if(lg){
					logger.traceDetail(clsnm+"deviceObjectExists returning FALSE for "+storageDeviceId);  	
				}
				return false;
			}
			throw new EngineRuntimeException(ExceptionCode.CONTENT_ASA_STORAGE_DEVICE_EXISTENCE,
						new Object[] {storageDeviceId,objectStoreId,e.getLocalizedMessage()});
    	}
    }
    
    /**
     * An ObjectStore has a complete set of storage devices and advanced areas
     */
    private Id objectStoreId = null;
    
    /**
     * Identifies the most recent refresh of the cache.
     */
    private long epochId = 0L;
    
    private LinkedList<ExtConnector> connectors = new LinkedList<ExtConnector>();
    private HashMap<Id,ExtConnector[]> connectorsByArea = new HashMap<Id,ExtConnector[]>();
    
    
    /**
     * Creates an empty cache for the given object store.
     */
    public ConnectorCache(Id objectStoreId){
    	this.objectStoreId = objectStoreId;
    }
    
    /**
     * Populate the cache with the storage devices and advanced area
     * mappings read from the object store.
     * 
     * @throw EngineRuntimeException if an error occurs loading the cache
     *        i.e. a problem reading an instance from the database
     */
     
    private void populateCache(long epochId){
        boolean lg = logger.isDetailTraceEnabled();
        if(lg){
            logger.traceDetail(clsnm+"populateCache, epochId="+epochId+", objectStoreId="+objectStoreId);
        }

    	// The epoch is recorded before loading starts. If loading throws, this instance is never
    	// published, so the value is not seen.
    	this.epochId = epochId;

        String s = null;
        long startTm = 0;
        ExtConnector connector;

        // A call context with a domain is required here.
        Domain d = CallState.getCallContext().getDomain();
        ObjectStore os = Factory.ObjectStore.getInstance(d, objectStoreId);
        
        s = "SELECT * FROM CmStorageDevice WITH INCLUDESUBCLASSES";
        SearchSQL sql = new SearchSQL(s);
        if(lg){
        	logger.traceDetail("SQL: "+s);
        }
        SearchScope ss = new SearchScope(os);
        startTm = System.currentTimeMillis();
        // Devices must be loaded before areas. The area pass looks up every referenced device in
        // connectorIds and asserts it is present.
        EngineCollection engineObjects = ss.fetchObjects(sql, null, null,Boolean.FALSE);

        HashMap<Id,ExtConnector> connectorIds = new HashMap<Id,ExtConnector>();
        
		if(!engineObjects.isEmpty()){	
			
			Iterator<CmStorageDevice> it = engineObjects.iterator();
			
			while(it.hasNext())
			{
				CmStorageDevice device = it.next();
			    if(lg){
					logger.traceDetail("populateCache-OBJECT: "+device.toString());
			    }
			    CmStorageDeviceImpl deviceImpl = (CmStorageDeviceImpl)IndependentClassRetriever.getObject(device.getObjectReference(),null,null,null,true,false);
				connector = new ExtConnector(objectStoreId,deviceImpl);
				connector.initialize(false);
				connectors.add(connector);
				// connectorIds is local to this load and only speeds up the area pass.
				// getConnectorById scans the connectors list instead.
				connectorIds.put(deviceImpl.get_Id(), connector);
				if(lg){
					logger.traceDetail("added storage device connector ["+connector.getConnectorId()+"] to the ExtConnector cache");
				}
			}
		}
		if(lg){
			logger.traceDetail("loaded "+connectors.size()+" storage devices in "+(System.currentTimeMillis()-startTm)+" milliseconds");
		}

		startTm = System.currentTimeMillis();
		s = "SELECT Id, CmStorageDeviceConnections FROM CmAdvancedStorageArea WITH INCLUDESUBCLASSES";
		sql = new SearchSQL(s);
		ss = new SearchScope(os);
		if(lg){
			logger.traceDetail("SQL: "+s);
		}
        engineObjects = ss.fetchObjects(sql, null, null,Boolean.FALSE);
		
		if(!engineObjects.isEmpty()){	
			Iterator<StorageArea> it = engineObjects.iterator();
			StorageArea sa;
			CmAdvancedStorageArea aa;
			
			while(it.hasNext())
			{
				sa = it.next();
				if(lg){
					logger.traceDetail("populate storage device cache for area: "+sa.get_Id());
				}

				aa = (CmAdvancedStorageArea)sa;

				CmStorageDeviceConnectionList cl = aa.get_CmStorageDeviceConnections();

				if(lg){
					logger.traceDetail("CmStorageDeviceConnectionList size="+cl.size());
				}
				
				// An area with no connections is never put into connectorsByArea, so
				// getCompleteSet(areaId) returns null for it.
				if(cl.size() > 0){
					ExtConnector[] areaConnectors = new ExtConnector[cl.size()];
					ExtConnector maybe;
					CmStorageDeviceConnection connection;
					CmStorageDevice device;
					for(int i = 0; i < cl.size(); i++){
						connection = (CmStorageDeviceConnection)cl.get(i);
						device = connection.get_StorageDevice();
						if (device == null)
						{
							// a dangling device reference leaves the area without connectors
							areaConnectors = new ExtConnector[0];
						    logger.warn(clsnm+
					    			"Advanced Area "+aa.get_Id()+" contains a reference "+
									"to a non-existent Storage Device "+cl.get(i).toString()+
									" the Advanced Area will not be usable until the issue is corrected ("+
									"either restore the deleted storage device or remove the reference "+
									"from the storage device connections list)");
							break;
						}
						else
						{
							maybe = connectorIds.get(device.get_Id());
							ExtUtil._assert(maybe != null,"connector != null");
							// A device shared by several areas is one connector instance. It holds
							// one sync type per area, and isAsync(areaId) reads that mapping
							// during prioritization.
							maybe.mapAreaToSyncType(aa.get_Id(), connection.get_ReplicaSynchronizationType());
							areaConnectors[i] = maybe;
						}
					}
					connectorsByArea.put(aa.get_Id(), areaConnectors);
				}
			}
		}

		if(lg){
			logger.traceDetail("Populated the storage devices by area cache in "+(System.currentTimeMillis()-startTm)+" milliseconds");
		}
    }
    
    /*
     * SAC based implementation 
     * */
    private void populateCacheViaSAC(long epochId){
    
    	boolean lg = logger.isDetailTraceEnabled();
        if(lg){
            logger.traceDetail(clsnm+"populateCache, epochId="+epochId+", objectStoreId="+objectStoreId);
        }

    	this.epochId = epochId;

        ExtConnector connector;

        HashMap<Id,ExtConnector> connectorIds = new HashMap<Id,ExtConnector>();
        BaseContentArea sa;
        AdvancedContentArea aa;

        StorageAreaCache sac = StorageAreaCache.getStorageAreaCacheForObjectStore(objectStoreId);
		List<BaseContentArea> areas = sac.getContentAreaList();
		for(int i=0; i < areas.size(); i++){
			sa = areas.get(i);
			if(sa instanceof AdvancedContentArea){
				if(lg){
					logger.traceDetail("populate storage device cache for area: "+sa.getStorageAreaId());
				}
				aa = (AdvancedContentArea)sa;
				CmStorageDeviceConnectionList cl = aa.getDeviceConnectionList();
				if(lg){
					logger.traceDetail("CmStorageDeviceConnectionList size="+cl.size());
				}
				if(cl.size() > 0){
					ExtConnector[] areaConnectors = new ExtConnector[cl.size()];
					CmStorageDeviceConnection connection;
					for(int k = 0; k < cl.size(); k++){
						connection = (CmStorageDeviceConnection)cl.get(k);
						CmStorageDevice device = connection.get_StorageDevice();
						CmStorageDeviceImpl deviceImpl = (CmStorageDeviceImpl)IndependentClassRetriever.getObject(device.getObjectReference(),null,null,null,true,false);
						if(connectorIds.containsKey(deviceImpl.get_Id())){
							areaConnectors[k] = connectorIds.get( deviceImpl.get_Id() );
						}
						else {
							if(lg){
								logger.traceDetail("CmStorageDevice: "+deviceImpl.get_Id());
							}
							connector = new ExtConnector(objectStoreId,deviceImpl);
							connector.initialize(false);
							connectors.add(connector);
							connectorIds.put(deviceImpl.get_Id(), connector);
							if(lg){
								logger.traceDetail("added storage device connector ["+connector.getConnectorId()+"] to the ExtConnector cache");
							}
							areaConnectors[k] = connector;
						}
					}
					connectorsByArea.put(aa.getStorageAreaId(), areaConnectors);
				}
			}
		}
    }
    
    /**
     * returns the ConnectorCache's unsorted complete connector set.
     * @return the ExtConnector[] containing all storage devices.
     */
    public ExtConnector[] getCompleteSet()
    {
    	// A new array is built on each call, so callers may reorder it without affecting the
    	// cache. It is empty when no devices were loaded.
    	ExtConnector[] c = new ExtConnector[connectors.size()];
    	for(int i = 0; i < connectors.size(); i++){
    		c[i] = connectors.get(i);
    	}
    	return c;
    }
   
    public ExtConnector[] getCompleteSet(Id areaId){
    	// The cached array itself is returned, so callers must not modify it. The result is null
    	// for an area with no connections or an unknown area, and empty for an area with a
    	// dangling device reference.
    	return connectorsByArea.get(areaId);
    }
    
    public ExtConnector getConnectorById(Id storageDeviceId)
    {
    	// Linear scan over all devices that returns the first connector whose id matches.
    	ExtConnector[] c = getCompleteSet();
    	if(c != null){
    		for(int i = 0; i < c.length; i++){
    			if(c[i].getConnectorId().equals(storageDeviceId)){
    				return c[i];
    			}
    		}
    	}
    	return null;
    }
 
    /**
     * This is a helper class used in prioritizeForUpload and prioritizeForRetrieval.
     */
    private static class ConnectorPriority implements Comparable<ConnectorPriority>
    {
    	public ExtConnector connector = null;
    	public int priority = 0;
    	public Id advancedAreaId = null;
    	
    	public ConnectorPriority(Id areaId, ExtConnector connector, boolean forRetrieval){
    		this.connector = connector;
    		this.advancedAreaId = areaId;
    		if(forRetrieval){
    			// In retrieval scores, the tier bases are 10,000,000 apart and the jitter is at
    			// most 128, so jitter only reorders connectors within one tier. For example, a
    			// local secondary (50,000,000 to 50,000,128) always outranks a local connector
    			// that is neither primary nor secondary (at most 40,000,128).
    			byte[] r = IdGen.getRandomBytes();
    			this.priority = Math.abs((r[0])); // range 0-128
    			
    			if(connector.isSiteLocal()){  // top tier of priority
    				if(connector.isPrimary(areaId)){
    					priority += 60000000;
    				}
    				else if(connector.isSecondary(areaId)){
    					priority += 50000000;
    				}
    				else{
    					priority += 40000000;
    				}
    			}
    			else{  // bottom tier of priority
    				if(connector.isPrimary(areaId)){
    					priority += 30000000;
    				}
    				else if(connector.isSecondary(areaId)){
    					priority += 20000000;
    				}
    				else{
    					priority += 10000000;
    				}
    			}
    		}
    		else{
    			// The upload checks run in order and the first match returns. A sync connector
    			// that is neither primary, site-local nor secondary matches none of them and keeps
    			// priority 0.
    			if(connector.isPrimary(areaId) && connector.isSiteLocal()){
    				 this.priority = 90;
    			     return;
    			}
    			
    			if(connector.isPrimary(areaId) && !connector.isSiteLocal() && connector.isCrossSiteAccessible()){
    				 this.priority = 80;
    			     return;
    			}

    			if(connector.isPrimary(areaId) && !connector.isSiteLocal() && !connector.isCrossSiteAccessible()){
   				 	this.priority = 70;
   			     	return;
    			}

    			// This rule is reached only by non-primary connectors, because all primaries
    			// returned above.
    			if(connector.isSiteLocal()){
   				 	this.priority = 60;
   			     	return;
    			}
    			
    			if(connector.isSecondary(areaId) && !connector.isSiteLocal() && connector.isCrossSiteAccessible()){
   				 	this.priority = 50;
   				 	return;
    			}

    			if(connector.isSecondary(areaId) && !connector.isSiteLocal() && !connector.isCrossSiteAccessible()){
   					this.priority = 40;
   					return;
    			}
    		}
        }
    	
    	/**
    	 * A synchronous local connector should always be first.
    	 */
    	public void setTopPriority(){
    		priority = 100;
    	}
    	    	
    	public ExtConnector getConnector()
    	{
    		return connector;
    	}
    	
    	@Override
    	public String toString(){
    		StringBuffer s = new StringBuffer();
    		s.append("Connector."+this.connector.getConnectorId()+" priority="+this.priority);
    		if(this.connector.isAsync(this.advancedAreaId)){
    			s.append(" async");
    		}
    		else{
    			s.append(" sync");
    			if(this.connector.isPrimary(advancedAreaId)){
    				s.append(" primary");
    			}
    			else{
    				s.append(" secondary");
    			}
    		}
    		if(this.connector.isSiteLocal()){
    			s.append(" local");
    		}
    		else{
    			s.append(" remote");
    		}
    		return s.toString();
    	}

		@Override
		public int compareTo(ConnectorPriority target) {
			// This is target minus this, which gives descending order. Scores stay between 0 and
			// 60,000,128, so the subtraction cannot overflow.
			return (target.priority - this.priority);
		}
    }
}
