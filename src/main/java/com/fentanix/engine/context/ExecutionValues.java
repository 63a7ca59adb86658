package com.fentanix.engine.context;

import com.fentanix.api.core.ObjectReference;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.util.Id;
import com.fentanix.api.util.UserContext;
import com.fentanix.apiimpl.core.EngineObjectImpl;
import com.fentanix.apiimpl.core.ObjectReferenceBase;
import com.fentanix.engine.cbr.IndexAreaCache;
import com.fentanix.engine.cbr.spi.CSEIndexAreaCache;
import com.fentanix.engine.cbr.spi.MigrationTransactionListener;
import com.fentanix.engine.dbpersist.DBContext;
import com.fentanix.engine.init.SupportedLocales;
import com.fentanix.engine.metadatacache.ObjectStoreCache;
import com.fentanix.engine.replication.ProviderSession;
import com.fentanix.engine.security.AccessManager;
import com.fentanix.engine.security.CompactObjectId;
import com.fentanix.engine.security.SecurityServer;

import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds flags and caches for one execution. Most maps start as null and are created on first use,
 * so a null map means nothing has been recorded yet.
 */
public class ExecutionValues
{
    private boolean allowResourceStatusChange = false;
    
    private Map mapOSIdToOSCache = new HashMap();


   /**
    * Defaults to true, as set on the field.
    */
   public boolean shouldValidateVerityCollections(){ return validateVerityCollections;  }
   public void setShouldValidateVerityCollections(boolean val){ validateVerityCollections = val;  }
    private boolean anyFolderUpdated = false;
    
    private HashMap auditLevels = null;

    private com.fentanix.engine.dbpersist.DBContext exclusiveDBContext = null;

    // Objects already fetched, to avoid repeated DB calls.
    // This map is reset each time the property filter changes.
    private HashMap objectMap = null;

    private com.fentanix.api.property.PropertyFilter objectMapFilter = null;

    // Operative locale values, filled lazily from the user context.
    private int operativeLocaleIndex = -1;
    private String operativeLocale = null;
    private String operativeLang = null;
    private String operativeCountry = null;
    
    // Nesting depth of calls. It starts at -1.
    private int nestedCalls = -1;

    // Number of content bytes accumulated.
    private long contentAccumulated;

    // Transient GCDs keyed by domain ID.  Created lazily, never set to null.
    private HashMap<Id, Object> transientGCDCache = null;

    // GCD commit listeners keyed by domain ID.  Created lazily, never set to null.
    private HashMap<Id, Object> gcdCommitListener = null;

    // Allows property access checks to be disabled.
    private boolean propertyAccessCheckDisabled = false;

    // Id of the AddOn being installed, or null if no AddOn install is in progress.
    private Id installingAddOnId = null;

    // When set, the allow-instances check is bypassed.
    private boolean bypassAllowInstancesCheck = false;
    
    private boolean bypassAuditing = false;
    
    // Indicates if a text search index was created.
    private boolean textSearchIndexCreated = false;
    
    // Indicates that the text search index area status is full.
    private boolean textSearchIndexAreaStatusFull = false;
    
    // Names of registered transaction listeners.
    private HashMap transactionListenerNames = null;

    private HashMap deletionCandidates = null;
    
    // The action which is used to refresh the folder cache
    private FolderCacheRefreshAction folderRefreshAction = null;

    // The actions which are used to refresh the SO and MS caches
    private SOCacheRefreshAction soRefreshAction = null;
    private MSCacheRefreshAction msRefreshAction = null;

    // When set, the version series Id check is bypassed.
    private boolean bypassVersionSeriesIdCheck = false;

    // When set, the move content protection is bypassed.
    private boolean bypassMoveContent = false;

    // Replica info pending to be sent.
    private ArrayList replicaInfoQueue = null;

    // Content commit actions keyed by storage area Id, and content cache action states keyed by area Id.
    private Map contentCommitActionMap = null;
    private Map contentCacheActionStateMap = null;
    
    // Undo objects keyed by replication group Id.
    private HashMap<Id, HashMap<ProviderSession, Object>> replicationGroupUndoObjects = null;

    private MigrationTransactionListener mMigrationListener = null;

    private boolean validateVerityCollections = true;

	private Set toBeDeleted = null;

	// flag to indicate that an internal preloader api is being called and not the getProperties frontdoor.
	private boolean preloadingObject = false;
	
	// DBContext for CBR use within the same transaction.
	private DBContext cbrDBContext = null;


	/**
	 * Returns null when nothing is cached for the store. A null map is created here only so later
	 * calls do not need to check for it.
	 */
	public IndexAreaCache getIndexAreaCacheForObjectStore(Id objectStoreId) {
		if(indexAreaCachesByObjStoreId == null){
			indexAreaCachesByObjStoreId = new HashMap();
		}
		Object value = indexAreaCachesByObjStoreId.get(objectStoreId);
		return (IndexAreaCache) value;
	}
	public void putIndexAreaCacheForObjectStore(Id objectStoreId, IndexAreaCache indexAreaCache) {
		if(indexAreaCachesByObjStoreId == null){
			indexAreaCachesByObjStoreId = new HashMap();
		}
		Object key = objectStoreId;
		Object value = indexAreaCache;
		indexAreaCachesByObjStoreId.put(key, value);
	}

	/**
	 * If the map does not exist yet, nothing was cached, so it is only created and nothing is
	 * removed.
	 */
	public void flushIndexAreaCacheForObjectStore(Id objectStoreId) {
		if(indexAreaCachesByObjStoreId == null){
			indexAreaCachesByObjStoreId = new HashMap();
		}
		else {
			indexAreaCachesByObjStoreId.remove(objectStoreId);
		}
	}					
	private HashMap indexAreaCachesByObjStoreId = null;


	public CSEIndexAreaCache getCSEIndexAreaCacheForObjectStore(Id objectStoreId) {
		if(cseIndexAreaCachesByObjStoreId == null){
			cseIndexAreaCachesByObjStoreId = new HashMap();
		}
		Object value = cseIndexAreaCachesByObjStoreId.get(objectStoreId);
		return (CSEIndexAreaCache) value;
	}
	public void putCSEIndexAreaCacheForObjectStore(Id objectStoreId, CSEIndexAreaCache indexAreaCache) {
		if(cseIndexAreaCachesByObjStoreId == null){
			cseIndexAreaCachesByObjStoreId = new HashMap();
		}
		Object key = objectStoreId;
		Object value = indexAreaCache;
		cseIndexAreaCachesByObjStoreId.put(key, value);
	}

	public void flushCSEIndexAreaCacheForObjectStore(Id objectStoreId) {
		if(cseIndexAreaCachesByObjStoreId == null){
			cseIndexAreaCachesByObjStoreId = new HashMap();
		}
		else {
			cseIndexAreaCachesByObjStoreId.remove(objectStoreId);
		}
	}					
	private HashMap cseIndexAreaCachesByObjStoreId = null;


	/**
	* Get the duplicate object from the map to avoid unnecessary DB calls.  Return the object only
	* if the property filter used for current fetch matches the property filter used for the object in cache and
	* if the recursion level is satisfied by the object in cache.  If updateSequenceNumber is not null, it must match too.
	*/
	public EngineObjectImpl getDuplicateObject(ObjectReference potentialDuplicate, PropertyFilter filter, int recursionLevel, Integer updateSequenceNumber)
	{
		// This compares references, not equality. A filter with the same content but a different
		// instance always misses and goes to the database. A null filter matches only while no
		// filter has been set.
		if (filter != objectMapFilter)
		{
			// property filters are different; need to hit the database
			return null;
		}

		EngineObjectImpl eo = null;

		// A newly created map is empty, so the lookup is skipped and the result is a miss.
		if (objectMap == null)
		{
			objectMap = new HashMap();
		}
		else
		{
			eo = (EngineObjectImpl)objectMap.get(potentialDuplicate);
		}

		if (eo != null)
		{
			// object found, now check the recursion level...
			if (eo.getRecursionLevel() > recursionLevel)
			{
				return null;
			}
		
			// now check update sequence number
			if (updateSequenceNumber!=null)
			{
			    // A null sequence number on the cached object never equals a supplied one, so that
			    // case also misses.
			    if (!updateSequenceNumber.equals(eo.getUpdateSequenceNumber()))
			    	return null;
			}
		
			// Fill in the internal access allowed from the object's effective access if not yet known.
			if (eo.getInternalAccessAllowed() == null)
			{
                // If no AccessManager is returned, the value stays null and the lookup is retried
                // on the next hit.
                AccessManager am = SecurityServer.getObjectSecurity(new CompactObjectId((ObjectReferenceBase)potentialDuplicate),null);
                if (am != null)
                {
				    // This changes the cached object itself, so every later hit sees the filled-in
				    // access.
				    eo.setInternalAccessAllowed(new Integer(am.getEffectiveAccess()));
                }
			}
		}

		return eo;
	}

	/**
	* Add this object reference to the the list of objects that have already been
	* fetched.  This is being done to avoid unnecessary DB calls.
	*/
	public void addObjectToDuplicateMap(ObjectReference or, EngineObjectImpl eo, int recursionLevel)
	{
        // save the recursion level into the object
        eo.setRecursionLevel(recursionLevel);

        // make sure the map is initialized
		if (objectMap == null)
		{
			objectMap = new HashMap();
		}

		// This replaces any earlier entry for the same reference. The recursion level lives on the
		// object, so an object stored under two references shares one level.
		objectMap.put(or, eo);
	}

	/*
	* Set the PropertyFilter being used for validation and population of objects
	*/
	public void setDuplicateObjectFilter(PropertyFilter filter)
	{
		// reset the object map
		objectMapFilter = filter;
		// Setting any filter, even the current one, empties the cache, so objects fetched under
		// the old filter are never returned.
		objectMap = null;
	}

    /**
    * Return the Resource Status flag
    */
    public boolean getAllowResourceStatusChange()
    {
        return allowResourceStatusChange;
    }
    
    // Set Resource Status flag and return value at time of entry
    public boolean setAllowResourceStatusChange(boolean allow)
    {
        // The previous value is returned so a caller can restore it afterwards.
        boolean oldValue = allowResourceStatusChange;
        allowResourceStatusChange = allow;
        return oldValue;
    }
    
    public ObjectStoreCache getObjectStoreCache(Id objectStoreId)
    {
        // Returns null when no cache has been put for this store. Unlike the other maps, this one
        // is created with the object.
        return (ObjectStoreCache) mapOSIdToOSCache.get(objectStoreId);
    }

    public void putObjectStoreCache(Id objectStoreId, ObjectStoreCache osc)
    {
        mapOSIdToOSCache.put(objectStoreId, osc);
    }
    
    // Know if any folder was updated.
    public boolean isAnyFolderUpdated()
    {
        return anyFolderUpdated;
    }

    // Set the anyFolderUpdated flag to true.
    public void setAnyFolderUpdated()
    {
        // This flag only goes one way. Nothing in this class resets it.
        anyFolderUpdated = true;
    }


    public int getAuditLevel(Id objectStoreId)
    {
        if (auditLevels == null)
        {
            auditLevels = new HashMap();
        }

        Integer auditLevel = (Integer)auditLevels.get(objectStoreId);
        if (auditLevel == null)
        {
            // -1 means no audit level has been recorded for this store.
            return -1;
        }
        else
        {
            return auditLevel.intValue();
        }
    }

    public void setAuditLevel(Id objectStoreId, int auditLevel)
    {
        if (auditLevels == null)
        {
            auditLevels = new HashMap();
        }

        auditLevels.put(objectStoreId, new Integer(auditLevel));
    }
    
    public com.fentanix.engine.dbpersist.DBContext getExclusiveDBContext()
    {
        return exclusiveDBContext;
    }

    public void setExclusiveDBContext(com.fentanix.engine.dbpersist.DBContext dbContext)
    {
        exclusiveDBContext = dbContext;
    }

    // Provide cache of transient GCDs, keyed by domain ID.
	public Object getTransientGCDCache(Id domainId)
    {
        // On the first call the new map is empty, so null is returned directly.
        if (transientGCDCache == null)
        {
            transientGCDCache = new HashMap<Id, Object>();
            return null;
        }

        return transientGCDCache.get(domainId);
    }

	// Provide cache of transient GCDs, keyed by domain ID.
    public void setTransientGCDCache(Id domainId, Object gcdCache)
    {
        if (transientGCDCache == null)
        {
            transientGCDCache = new HashMap<Id,Object>();
        }

        transientGCDCache.put(domainId, gcdCache);
    }

    // Provide cache of transient GCD commit listeners, keyed by domain ID.
    public Object getGCDCommitListener(Id domainId)
    {
        // Same lazy pattern as the GCD cache: the first call creates the map and returns null.
        if (gcdCommitListener == null)
        {
            gcdCommitListener = new HashMap<Id, Object>();
            return null;
        }

        return gcdCommitListener.get(domainId);
    }

    // Provide cache of transient GCD commit listeners, keyed by domain ID.
    public void setGCDCommitListener(Id domainId, Object listener)
    {
        if (gcdCommitListener == null)
        {
        	gcdCommitListener = new HashMap<Id, Object>();
        }

        gcdCommitListener.put(domainId, listener);
    }

    // Return the cached operative locale index.
    public int getOperativeLocaleIndex()
    {
        // Fill the cache if needed:
        if (operativeLocale == null)
        {
            getOperativeLocale();
        }
        return operativeLocaleIndex;
    }
    
    // Cache the operative locale on first use.
    public String getOperativeLocale()
    {
        if (operativeLocale == null)
        {
            // The index is computed once from the current UserContext locale. Later changes to
            // that locale are not picked up. The same index is used on three arrays, so they must
            // stay parallel.
            operativeLocaleIndex = SupportedLocales.getOperativeLocaleIndex(UserContext.get().getLocale().getLanguage(), UserContext.get().getLocale().getCountry());
            operativeLocale = SupportedLocales.localesSupported()[operativeLocaleIndex];
            operativeLang = SupportedLocales.languagesSupported()[operativeLocaleIndex];
            operativeCountry = SupportedLocales.countriesSupported()[operativeLocaleIndex];
        }
        return operativeLocale;
    }

    public String getOperativeLang()
    {
        // Fill the cache if needed:
        if (operativeLocale == null)
        {
            getOperativeLocale();
        }
        return operativeLang;
    }

    public String getOperativeCountry()
    {
        // Fill the cache if needed:
        if (operativeLocale == null)
        {
            getOperativeLocale();
        }
        return operativeCountry;
    }
    
    /**
     * The count starts at -1, so after one changeNestedCallCount(1) it is 0.
     */
    public int getNestedCallCount()
    {
        return nestedCalls;
    }

    public void changeNestedCallCount(int delta)
    {
        // There are no bounds or balance checks. Callers must undo each change themselves.
        nestedCalls += delta;
    }

    public long getAccumulatedContent()
    {
        return contentAccumulated;
    }

    public void addToAccumulatedContent(long delta)
    {
        // Negative deltas are accepted, and there is no overflow check.
        contentAccumulated += delta;
    }
        
    public boolean isPropertyAccessCheckDisabled()
    {
        return propertyAccessCheckDisabled;
    }

    public void setPropertyAccessCheckDisabled(boolean isDisabled)
    {
        propertyAccessCheckDisabled = isDisabled;
    }

    // True when an AddOn install is in progress.
    public boolean isInstallingAddOn()
    {
        // A null add-on Id is what marks that no install is in progress.
        return (installingAddOnId != null);
    }
    
    public Id getInstallingAddOnId()
    {
        return installingAddOnId;
    }

    public void setInstallingAddOnId(Id installingAddOnId)
    {
        this.installingAddOnId = installingAddOnId;
    }

    public boolean getBypassAllowInstancesCheck()
    {
        return bypassAllowInstancesCheck;
    }
    
    public void setBypassAllowInstancesCheck(boolean bypass)
    {
        bypassAllowInstancesCheck = bypass;
    }

    public boolean getBypassAuditing()
    {
        return bypassAuditing;
    }
    
    public void setBypassAuditing(boolean bypass)
    {
        bypassAuditing = bypass;
    }

    public boolean isTransactionListenerNameRegistered(String listenerName)
    {
        if (transactionListenerNames == null)
        {
            transactionListenerNames = new HashMap();
        }

        Object listenerObj = transactionListenerNames.get(listenerName);
        return (listenerObj != null);
    }

    public void registerTransactionListenerName(String listenerName)
    {
        if (transactionListenerNames == null)
        {
            transactionListenerNames = new HashMap();
        }

        // The map is used as a set. The value is always the non-null Boolean.TRUE, which the get()
        // != null test relies on. Registering the same name twice has no further effect.
        transactionListenerNames.put(listenerName, Boolean.TRUE);
    }

    public boolean isTextSearchIndexCreated()
    {
        return textSearchIndexCreated;
    }

    public void setTextSearchIndexCreated(boolean textSearchIndexCreated)
    {
        this.textSearchIndexCreated = textSearchIndexCreated;
    }

    public boolean isTextSearchIndexAreaStatusFull()
    {
        return textSearchIndexAreaStatusFull;
    }

    public void setTextSearchIndexAreaStatusFull(boolean textSearchIndexAreaStatusFull)
    {
        this.textSearchIndexAreaStatusFull = textSearchIndexAreaStatusFull;
    }

    public HashMap getDeletionCandidates()
    {
        // Returns the stored map instance itself, or null when none is set.
        return deletionCandidates;
    }

    public void setDeletionCandidates(HashMap newDeletionCandidates)
    {
        deletionCandidates = newDeletionCandidates;
    }

    public FolderCacheRefreshAction getFolderRefreshAction()
    {
    	return folderRefreshAction;
    }
    
    public void setFolderRefreshAction(FolderCacheRefreshAction refreshAction)
    {
    	folderRefreshAction = refreshAction;
    }

    public SOCacheRefreshAction getSORefreshAction()
    {
        return soRefreshAction;
    }
    
    public void setSORefreshAction(SOCacheRefreshAction refreshAction)
    {
        soRefreshAction = refreshAction;
    }
   
    public MSCacheRefreshAction getMSRefreshAction()
    {
        return msRefreshAction;
    }
    
    public void setMSRefreshAction(MSCacheRefreshAction refreshAction)
    {
        msRefreshAction = refreshAction;
    }
 
    public boolean getBypassVersionSeriesIdCheck()
    {
        return bypassVersionSeriesIdCheck;
    }
    
    public void setBypassVersionSeriesIdCheck(boolean bypass)
    {
        bypassVersionSeriesIdCheck = bypass;
    }

    public boolean getBypassMoveContent()
    {
        return bypassMoveContent;
    }
    
    public void setBypassMoveContent(boolean bypass)
    {
        bypassMoveContent = bypass;
    }

    /**
     *  Returns true if this folder Id has been registered as an updated folder
     *  with the folder cache refresh action.
     */
    public boolean isFolderUpdated(Id objId)
    {
    	// Returns false when no folder refresh action has been set.
    	return folderRefreshAction == null ? false : folderRefreshAction.isFolderUpdated(objId);
    }

    // Add replica info to the list pending to be sent.
    public void addReplicaInfo(Object replicaInfo)
    {
        if (replicaInfoQueue == null)
        {
            replicaInfoQueue = new ArrayList();
        }
        replicaInfoQueue.add(replicaInfo);
    }

    // Return the list of replication info items that are pending to be sent:
    public List getReplicaInfo()
    {
        // Returns the live list, not a copy. It is null before the first add and after
        // clearReplicaInfo.
        if (replicaInfoQueue != null)
        {
            return replicaInfoQueue;
        }
        else
        {
            return null;
        }
    }
    
    public void clearReplicaInfo()
    {
        // The next addReplicaInfo starts a new list.
        replicaInfoQueue = null;
    }

    // Content commit actions by storage area Id.
    public PrivilegedExceptionAction getContentCommitAction(Id stgAreaId)
    {
    	PrivilegedExceptionAction commitAction = null;

    	// Reading never creates the map. A missing map or key both give null.
    	if (null != contentCommitActionMap)
    	{
    		commitAction = (PrivilegedExceptionAction)contentCommitActionMap.get(stgAreaId);
    	}

    	return commitAction;
    }
    
    public void setContentCommitAction(Id stgAreaId, PrivilegedExceptionAction action)
    {
    	if (null == contentCommitActionMap)
    	{
    		contentCommitActionMap = new HashMap();
    	}

    	contentCommitActionMap.put(stgAreaId, action);
    }

    public Object getContentCacheActionState(Id areaId)
    {
    	Object state = null;

    	if (null != contentCacheActionStateMap)
    	{
    		state = contentCacheActionStateMap.get(areaId);
    	}

    	return state;
    }
    
    public void setContentCacheActionState(Id areaId, Object state)
    {
    	if (null == contentCacheActionStateMap)
    	{
    		contentCacheActionStateMap = new HashMap();
    	}

    	contentCacheActionStateMap.put(areaId, state);
    }

    public void setMigrationListener(MigrationTransactionListener migrationListener)
    {
        mMigrationListener = migrationListener;
    }

    public MigrationTransactionListener getMigrationListener()
    {
        return mMigrationListener;
    }

	public boolean isPreloadingObject()
	{
		return preloadingObject;
	}
	
	/**
	 * Flag the fact that an internal frontdoor preloader is being invoked.
	 * @param isPreloadingObject the new value to set it to
	 * @return the original value
	 */
	public boolean setPreloadingObject(boolean isPreloadingObject) {
		// The original value is returned so a caller can restore it afterwards.
		boolean origValue = preloadingObject;
		preloadingObject = isPreloadingObject;
		return origValue;
	}


    // Return the undo objects by replication group Id.
    public HashMap<Id, HashMap<ProviderSession, Object>> getReplicationGroupUndoObjects()
    {
        if (replicationGroupUndoObjects == null)
        {
            // The map will be created lazily.
            replicationGroupUndoObjects = new HashMap<Id, HashMap<ProviderSession, Object>>();
        }
        // Returns the live map. Callers' changes to it are kept here.
        return replicationGroupUndoObjects;
    }

    // Save the undo objects for a particular replication group, merging them into any existing ones for that group.
    public void putReplicationGroupUndoObjects(Id replicationGroupId, HashMap<ProviderSession, Object> undoObjs)
    {
        if (replicationGroupUndoObjects == null)
        {
            // The map will be created lazily.
            replicationGroupUndoObjects = new HashMap<Id, HashMap<ProviderSession, Object>>();
        }
        // For an existing group, entries are merged by ProviderSession key, and a new value
        // replaces one under the same session. The first map stored for a group is the caller's
        // own instance, so later merges change that caller's map.
        if (replicationGroupUndoObjects.containsKey(replicationGroupId))
        {
            // Add to the existing set of undo objects for this group.
            HashMap<ProviderSession, Object> existingUndoObjs = replicationGroupUndoObjects.get(replicationGroupId);
            existingUndoObjs.putAll(undoObjs);
        }
        else
        {
            replicationGroupUndoObjects.put(replicationGroupId, undoObjs);
        }
    }


    HashMap savedObjectMap = null;
	/**
	 * Takes a shallow snapshot of the duplicate-object cache. The cached objects are shared, so
	 * changes made to them after the mark are not undone by a release. With dropAllExisting true,
	 * the cache is emptied and the snapshot is null.
	 */
	void objectCacheMark(boolean dropAllExisting)
	{
		if (dropAllExisting)
		{
			objectMap = null;
		}

		if (objectMap != null)
		{
			savedObjectMap = new HashMap(objectMap);
		}
		else
		{
			savedObjectMap = null;
		}
	}

	void objectCacheRelease()
	{
		// Entries added since the mark are dropped. Without a prior mark, this leaves the cache
		// null. After a release the cache and the snapshot are the same map, so each release needs
		// its own mark to revert again.
		objectMap = savedObjectMap;
	}




	public void addToBeDeleted(Id id) {
		if(toBeDeleted == null) {
			toBeDeleted = new HashSet();
		}
		if (!toBeDeleted.contains(id)){
			toBeDeleted.add(id);
		}
	}

	/**
	 * Returns false when nothing has ever been added.
	 */
	public boolean isToBeDeleted(Id id) {
		if(toBeDeleted == null) {
			return false;
		}
		return toBeDeleted.contains(id);
	}
	

}
