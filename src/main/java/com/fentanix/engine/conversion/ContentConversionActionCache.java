package com.fentanix.engine.conversion;

import com.fentanix.api.collection.IndependentObjectSet;
import com.fentanix.api.core.Domain;
import com.fentanix.api.core.Factory;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.query.SearchSQL;
import com.fentanix.api.query.SearchScope;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.core.CmContentConversionActionImpl;
import com.fentanix.apiimpl.property.PropertyImpl;
import com.fentanix.apiimpl.smm.PCH;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.dbpersist.DBResult;
import com.fentanix.engine.dbpersist.DBStatement;
import com.fentanix.engine.metadatacache.ClassInfo;
import com.fentanix.engine.metadatacache.ObjectStoreCache;
import com.fentanix.engine.util.Logger;
import com.fentanix.pch.Event;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Provides a cache of ContentConversionAction objects, by objectstore.
 * 
 */
public class ContentConversionActionCache
{
   /**
    * Shared by every per-object-store cache instance; it writes trace output only when detail
    * tracing is enabled.
    */
   protected static final Logger logger = Logger.getLogger(ContentConversionActionCache.class, SubSystem.ContentConversion);
   /**
    * Serializes cache construction so concurrent first requests for one object store build a
    * single cache instead of several.
    */
   private static final Object cacheLock = new Object();
 
   // this is the CCA Cache. It is a static ConcurrentHashMap because it is visible to all requests and it is thread-safe.
   private static ConcurrentHashMap<Id, ContentConversionActionCache> conversionActionCachesByObjStoreId = new ConcurrentHashMap<Id, ContentConversionActionCache>();
   
   // this is a map, keyed on Output Conversion Class name, and it points to a list of action ids which all produce 
   //  this output type.
   private ConcurrentHashMap<String, ArrayList<Id>> actionsByOutputType;
   
   // this is a map, keyed on ContentConversionAction objectId, and it points, ultimately, to a ContentConversionAction object.
   private ConcurrentHashMap<Id, ContentConversionActionData> actionsById;

   /**
    * These stay null unless PCH was running when the cache was built.
    */
   private Event pchCacheHit = null;
   private Event pchCacheMiss = null;
   
   //epoch id from the DDState table.
   private int actionCacheEpochId = 0;

   /**
    * The constructor is intentionally *not* public; instances are built by the static getter method.
    */
   protected ContentConversionActionCache(int epochId, String osName) {
      actionsByOutputType = new ConcurrentHashMap<String, ArrayList<Id>> ();
      actionsById = new ConcurrentHashMap<Id, ContentConversionActionData>();
      // Compared against incoming epochs in flushCache to decide whether this cache is stale.
      actionCacheEpochId = epochId;
      
      // Counters are looked up per object store name, so hits and misses are recorded separately
      // for each store.
      if( PCH.isRunning )
      {
         pchCacheHit = PCH.lookupEventByObjectStore( osName, "Content Conversion", "Content Conversion Cache Hits" );
         pchCacheMiss = PCH.lookupEventByObjectStore( osName, "Content Conversion", "Content Conversion Cache Misses" );
      }
   }
   
   /**
    * Returns the cached ContentConversionActionCache object for the given objectstore. If one does not exist, then 
    * it is created.
    *  
    * @param osId Id of the objectstore for which to get the cached conversion actions.
    * @return ContentConversionActionCache object.
    */
   public static ContentConversionActionCache getContentConversionActionCache( Id osId ) {
      // This lock-free read serves the common case. The lock is taken only when no cache exists
      // yet.
      ContentConversionActionCache ccaCache = conversionActionCachesByObjStoreId.get(osId);
      boolean builtNewOne = false;

      if ( ccaCache == null ) {
         synchronized (cacheLock) {
            // Checked again under the lock because another thread may have built and stored the
            // cache while this one waited.
            ccaCache = conversionActionCachesByObjStoreId.get(osId);

            if( ccaCache == null )
            {
               ccaCache = buildNewCache( osId );
               builtNewOne = true;
            }
         }
      }
      
      // A request that builds the cache counts as a miss, and every later request counts as a hit.
      if( PCH.isRunning && ccaCache.pchCacheHit != null && ccaCache.pchCacheMiss != null )
      {
         if( builtNewOne )
         {
            ccaCache.pchCacheMiss.recordEvent();
         }
         else
         {
            ccaCache.pchCacheHit.recordEvent();
         }
      }
      return ccaCache;
   }

   private static ContentConversionActionCache buildNewCache( Id osId )
   {
       // Runs inside the cacheLock block of getContentConversionActionCache, so only one build per
       // object store happens at a time.
       Domain domain = CallState.getCallContext().getDomain();
       
       int newEpochId = -1;
       ObjectStore os = Factory.ObjectStore.getInstance(domain, osId); 
       // The epoch is read before the actions are fetched. A change made during the fetch then
       // carries a higher epoch and flushes this cache.
       newEpochId = getCurrentEpoch(osId);

       ObjectStoreCache osCache = ObjectStoreCache.getObjectStoreCache( osId );

       // Fetch all content conversion actions defined in the object store.
       IndependentObjectSet ios = new SearchScope( os ).fetchObjects( new SearchSQL("select * from CmContentConversionAction"), null, null, false );
   
       if( logger.isDetailTraceEnabled() )
       {
          logger.traceDetail("Building content conversion action cache for object store " + osCache.getObjectStoreName());
       }

       // Build a new CCA Cache object.
       ContentConversionActionCache ccaCache = new ContentConversionActionCache(newEpochId, osCache.getObjectStoreName());
       // An object store with no actions still gets a cache, with empty maps, and that cache is
       // stored and reused.
       Iterator iter = ios.iterator();
       // Populate the CCA Cache object.
       while( iter.hasNext() )
       {
          // Get this ContentConversionAction object's ID and its output conversion property.
          CmContentConversionActionImpl action = (CmContentConversionActionImpl)iter.next();
          Id actionId = action.get_Id();
   
          // There should be only one value for the output class property 
          PropertyImpl outputClassProp = (PropertyImpl)action.getPropertiesImpl().get("CmOutputConversion");
          // The output conversion class is resolved through the object store's metadata cache to
          // get its symbolic name, which is the map key.
          ClassInfo ci = osCache.getClassInfo( outputClassProp.getObjectReference().getObjectIdentity() );
          
          String outputClass = ci.getSymbolicClassName();

          // In the CCA Cache, there is a map of Output Class name --> List<Id> .
          ArrayList<Id> actionIds = ccaCache.actionsByOutputType.get( outputClass );
          // Several actions may produce the same output class, so they share one id list in
          // insertion order.
          if( actionIds == null )
          {
             // First time adding this id, so allocate a list to hold Ids for this Output Class name
             actionIds = new ArrayList<Id>();
             ccaCache.actionsByOutputType.put(outputClass, actionIds);
          }
          actionIds.add(actionId);
          ContentConversionActionData actionData = new ContentConversionActionData( osId, action );
          // Both maps are filled from the same action, so every id in actionsByOutputType also has
          // an entry in actionsById.
          ccaCache.actionsById.put(actionId, actionData);
       }
       // Store this CCA Cache object in the static cache.
       conversionActionCachesByObjStoreId.put( osId, ccaCache );
       return ccaCache;
   }
   
   /**
    * Reads the current event action epoch from the object store's DDState table.
    * @param osId Id of the objectstore.
    * @return the epoch, or -1 if no row was found.
    */
   private static int getCurrentEpoch(Id osId)
   {
      // This stays -1 when DDState returns no row. A cache built with -1 is flushed by any later
      // epoch of 0 or more.
      int newEpochId = -1;
      
      DBStatement stmt = new DBStatement(CallState.getCallContext().getDBContext(osId));
      try
      {
         stmt.addSQL("SELECT event_action_epoch FROM " + stmt.getQualifiedDBObjectName("DDState"));
         DBResult res = stmt.execute();
         
         if (res.nextRow())
         {
            newEpochId = res.getInt(0);
         }
      }
      finally
      {
         // Closed in finally so the statement is released even when the query throws.
         stmt.close();
      }
      return newEpochId;
   }
   
   /**
    * This function checks the input epochId with the epochId(actionCacheEpochId) stored for the objectstore.
    * If objectStore epoch is less than the input epoch, or the input epoch is -1,
    * then cache is flushed for that object store.
    * 
    * @param objectStoreId
    * @param epochId
    */
   public static void flushCache(Id objectStoreId, int epochId)
   {
      // When the whole cache is removed, the next getContentConversionActionCache call rebuilds it
      // from the object store.
      synchronized (cacheLock) {
         if( conversionActionCachesByObjStoreId != null )
         {
            ContentConversionActionCache ac = conversionActionCachesByObjStoreId.get(objectStoreId);
            if( ac == null )
               return;  
            
            //flush cache.
            if( (ac.actionCacheEpochId < epochId) || (epochId == -1) )
            {
               if( logger.isDetailTraceEnabled() )
               {
                  logger.traceDetail("Content Conversion Action cache flushed for object store: " + objectStoreId);
               }
               conversionActionCachesByObjStoreId.remove(objectStoreId);
            }
         }
      }
   }

   /**
    * Returns a list of content conversion action Ids for the given output type.
    * 
    * @param outputConversionClass Name of the output conversion class whose actions are desired. 
    * @return List of Ids representing ContentConversionAction objects that produce the given output conversion class.
    */
   List<Id> getActionsByConversionOutputClass(String outputConversionClass) {
      // Returns the cache's own list, not a copy, and returns null when no action produces this
      // class.
      return actionsByOutputType.get( outputConversionClass );
   }

   ContentConversionActionData getActionById(Id actionId) {
      return actionsById.get(actionId);
   }
   
   /**
    * Returns a list of content conversion ActionData objects for the given output type.
    * 
    * @param outputConversionClass Name of the output conversion class whose actions are desired. 
    * @return List<ContentConversionActionData>, or null if there are none.
    */
   List<ContentConversionActionData> getActionsByOutputConversion(String outputConversionClass) {
      
      // Stays null when no actions match, so callers must check for null rather than for an empty
      // list.
      List<ContentConversionActionData> actions = null;
      
      // Get ActionId list for the given outputConversionClass.
      List<Id> actionIds = getActionsByConversionOutputClass(outputConversionClass);
      
      if( actionIds != null && !actionIds.isEmpty() ) {
         Iterator<Id> actionIterator = actionIds.iterator();
         while( actionIterator.hasNext() ) {
            // For every actionId, get the ActionData object from ActionsById Hashmap.
            Id actionId = actionIterator.next();
            ContentConversionActionData action = actionsById.get(actionId);
            
            // (Lazy) initialization of Actions array.
            if( actions == null ) {
               actions = new ArrayList<ContentConversionActionData>();
            }
            actions.add(action);
         }
      }
      
      // return actions list.
      return actions;
   }

}
