package com.fentanix.engine.util;

import com.fentanix.api.collection.IndependentObjectSet;
import com.fentanix.api.events.Action;
import com.fentanix.api.property.Property;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.constants.Constants;
import com.fentanix.engine.dbpersist.DBResult;
import com.fentanix.engine.dbpersist.DBStatement;
import com.fentanix.engine.retrieve.AdHocClassRetriever;
import com.fentanix.engine.retrieve.IndependentClassRetriever;

import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Caches Action objects per object store, keyed by Id, with two secondary maps from the
 * lower-cased CmFunctionName and MimeType values to the Action Id. Both secondary maps are cleared
 * whenever the primary cache is flushed.
 */
public class ActionCache extends ObjectStoreRelativeCache<Id, Action>
{
    // Map from functionName to Action ID
    private ConcurrentHashMap<String,Id> cacheByFunctionName = new ConcurrentHashMap<String,Id>();
    
 // Map from mimetype to Action ID
    private ConcurrentHashMap<String,Id> cacheByMimeType = new ConcurrentHashMap<String,Id>();

    // Map from ObjectStore Id to ActionCache
    private static OSRCacheManager<Id, Action> MANAGER = 
            new OSRCacheManager<Id, Action>(ActionCache.class);
    
    public static Action getAction(Id objStoreId, Id objectId)
    {
        return MANAGER.getObject(objStoreId, objectId);
    }
    
    public ActionCache(Id objStoreId)
    {
        super(objStoreId);
    }
    
    @Override
    protected Action fetchMissingObject(Id key)
    {
        // Loads an Action by Id for this cache's object store when the primary cache has no entry
        // for it.
        return (Action) IndependentClassRetriever.getObjectById(getDBContext().getObjectStoreId(),
                Constants.Class_Action.toString(), key, null, true, false);
    }

    @Override
    protected Object getCurrentEpoch()
    {
        DBStatement stmt = new DBStatement(getDBContext());
        
        int newEpochId = -1;
        
        try
        {
            // The epoch comes from the DDState table. Only the first row is read, and -1 is
            // returned when no row comes back.
            stmt.addSQL("SELECT event_action_epoch FROM " + stmt.getQualifiedDBObjectName("DDState"));
            DBResult res = stmt.execute();
            if (res.nextRow())
            {
                newEpochId = res.getInt(0);
            }
        }
        finally
        {
            // Close the DBStatement
            stmt.close();
        }
        return newEpochId;
    }
    

    /**
     * Determine whether the cached epoch ID is less than the supplied epoch.
     * If so, flush the cache.
     *
     * @param objStoreId ID of the object store
     * @param currentEpochId current epoch ID
     * @return true if cache was flushed
     */
    public static boolean flushIfStale(
            Id objStoreId,
            int currentEpochId)
    {
        return MANAGER.flushIfStale(objStoreId, currentEpochId);
    }
    

    /**
     * Remove an entire cache, along with its epoch.
     *
     * @param objStoreId ID of the object store
     */
    public static void removeCache(Id objStoreId)
    {
        MANAGER.removeCache(objStoreId);
    }
    
    /**
     * Lookup an Action by Function Name
     */  
     public static Action getActionByFunctionName(Id objStoreId, String functionName)
     {
    	 ActionCache cache  = (ActionCache) MANAGER.getCache(objStoreId);
    	 // Keys are stored lower-cased in addObject, so the lookup name is lower-cased to match. A
    	 // null functionName throws NullPointerException here.
    	 String lowerName = functionName.toLowerCase();
    	 Id actionId = cache.cacheByFunctionName.get(lowerName);
    	 // A hit in the secondary map is still resolved by Id through the primary cache.
    	 if (actionId != null)
    		 return cache.getObject(actionId);
    	 // On a miss, the query compares LOWER(CmFunctionName), so stored values in any case
    	 // match.
    	 Action action = fetchByProperty(objStoreId, "CmFunctionName", lowerName);
    	 if (action != null)
    	 {
            actionId = action.get_Id();
    		// addObject also records the secondary map entries for this Action, but only if the
    		// primary cache accepts it.
    		cache.addObject(actionId, action);
    	 }
    	 return action;
     }
     
     /**
      * Lookup an Action by MimeType
      */  
      public static Action getActionByMimeType(Id objStoreId, String functionName)
      {
     	 ActionCache cache  = (ActionCache) MANAGER.getCache(objStoreId);
     	 String lowerName = functionName.toLowerCase();
     	 Id actionId = cache.cacheByMimeType.get(lowerName);
     	 if (actionId != null)
     		 return cache.getObject(actionId);
     	 // Same lookup order as getActionByFunctionName, but matched against the MimeType
     	 // property.
     	 Action action = fetchByProperty(objStoreId, "MimeType", lowerName);
     	 if (action != null)
     	 {
             actionId = action.get_Id();
     		cache.addObject(actionId, action);
     	 }
     	 return action;
      }
     
  	@SuppressWarnings("unchecked")
	private static Action fetchByProperty(Id objStoreId, String propName, String lowerValue)
	{
		// Double single quotes so the value stays inside the string literal
		String sql = "SELECT * FROM Action WHERE LOWER(" + propName + ")='" + lowerValue.replace("'", "''") + "'";
		IndependentObjectSet res = AdHocClassRetriever.fetchObjects(objStoreId, sql, null, 1, 
				false, true, false);
		for (Iterator iter=res.iterator(); iter.hasNext();)
		{
			Action action = (Action) iter.next();
			// Only the first result is used. Null is returned when the query finds nothing.
			return action;
		}
		return null;
	}
	
	@Override
	protected boolean addObject(Id key, Action action)
	{
		
		// Secondary entries are written only after the primary cache accepted the object, so they
		// never point at an Id whose add was rejected.
		if (super.addObject(key, action))
		{
			// Add to functionName cache
	    	Property propFn = action.getProperties().find("CmFunctionName");
	    	// If the property is absent, this Action gets no entry in that map.
	    	if (propFn != null && propFn.getStringValue() != null)
	    		cacheByFunctionName.put(propFn.getStringValue().toLowerCase(), action.get_Id());
	    	
	    	// Add to MimeType cache
	    	Property propMT = action.getProperties().find("MimeType");
	    	if (propMT != null && propMT.getStringValue() != null)
	    		cacheByMimeType.put(propMT.getStringValue().toLowerCase(), action.get_Id());
	    	
	    	return true;
		}
		return false;
	} 
	
	@Override
	protected boolean flushIfStale(Object newEpoch)
	{
		// The secondary maps are cleared only after a real flush, so they never outlive the
		// Actions they point to.
		boolean flushed = super.flushIfStale(newEpoch);
		if (flushed)
		{
			cacheByFunctionName.clear();
			cacheByMimeType.clear();
		}
		return flushed;
	}
}
