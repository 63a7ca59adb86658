package com.fentanix.engine.security;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.util.Cache;
import com.fentanix.apiimpl.util.CacheEntry;
import com.fentanix.apiimpl.util.ConcurrentCache;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.apiimpl.util.TransientCache;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.context.TransactionListener;
import com.fentanix.engine.dbpersist.DBContext;
import com.fentanix.engine.dbpersist.DBInBindingList;
import com.fentanix.engine.dbpersist.DBResult;
import com.fentanix.engine.dbpersist.DBStatement;
import com.fentanix.engine.gcd.GCDAttributeId;
import com.fentanix.engine.gcd.GCDHelper;
import com.fentanix.engine.gcd.GCDListener;
import com.fentanix.engine.gcd.GCDObject;
import com.fentanix.engine.util.Logger;

import java.security.PrivilegedExceptionAction;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Per object store cache mapping security ids to GUIDs; there is one instance per store, held in
 * sid2GuidCaches. Inside a user-initiated transaction, new mappings go to a per-call transient
 * cache instead. A transaction listener later copies them into this shared cache.
 */
public class SidToGuidCache extends ConcurrentCache implements GCDListener
{
   private static final Logger logger = Logger.getLogger(SidToGuidCache.class, SubSystem.Security);
   private Id objStoreId = null; 
   /**
    * Keyed by object store id. Entries are created lazily by getSidToGuidCache and dropped by
    * flushObjectStoreCache.
    */
   private static Map <Id, SidToGuidCache> sid2GuidCaches = new ConcurrentHashMap<Id, SidToGuidCache>();
   public static final int SECURITY_ID_MAPPING_CACHE_MAX_ENTRIES_DEFAULT = 8192;

   SidToGuidCache(Id objStoreIdVal, boolean needsByValueVal, int ttlVal, int maxEntriesVal, 
                  String objectStoreNameVal, String cacheNameVal, boolean pchMonitoringVal)
   {
      super(needsByValueVal, ttlVal, maxEntriesVal, objectStoreNameVal, cacheNameVal, pchMonitoringVal);
      this.objStoreId = objStoreIdVal;
      // subscribe this cache with GCDHelper for any change
      GCDHelper.addListener(this);
   }
   
   /* (non-Javadoc)
    * @see com.fentanix.engine.gcd.GCDListener#gcdUpdated()
    * Callback method when GCD is updated
    * Currently on max entries in cache is changed
    */
   public void gcdUpdated()
   {
       // Max cache entries in Sid To Guid cache
       GCDObject objectStore = GCDHelper.getObject(objStoreId);
       // When the attribute is absent this falls back to
       // SECURITY_ID_MAPPING_CACHE_MAX_ENTRIES_DEFAULT, i.e. 8192 entries.
       int SOMaxEntries = objectStore.getIntegerValue(GCDAttributeId.SECURITY_ID_MAPPING_CACHE_MAX_ENTRIES, 0, SECURITY_ID_MAPPING_CACHE_MAX_ENTRIES_DEFAULT);
       // Resize and log only on a real change, since this callback fires for any GCD update.
       if(getMaxEntries() != SOMaxEntries) {
           if (logger.isInfoEnabled())
           {
               logger.info("Security object cache configuration changed from max entries " + getMaxEntries() + " to " + SOMaxEntries );
           }
           setMaxEntries(SOMaxEntries);
       }
   }
   
   public static void flushObjectStoreCache(Id objectStoreId)
   {
      // The next lookup for this store builds a fresh cache from the current GCD settings.
      sid2GuidCaches.remove(objectStoreId);
   }
    
   private static Cache getSidToGuidCache(Id osId)
   {
      SidToGuidCache cache = sid2GuidCaches.get(osId);  
      
      if (cache == null) 
      {
         synchronized (sid2GuidCaches)
         {
            cache = sid2GuidCaches.get(osId);
            if (cache == null)
            {
               GCDObject gcdObjectStore = GCDHelper.getObject(osId);      
               String osName = gcdObjectStore.getStringValue(GCDAttributeId.SYMBOLIC_NAME, 0);
               // Max cache entries in Sid To Guid cache
               int Sid2GuidMaxEntries = gcdObjectStore.getIntegerValue(GCDAttributeId.SECURITY_ID_MAPPING_CACHE_MAX_ENTRIES, 0, SECURITY_ID_MAPPING_CACHE_MAX_ENTRIES_DEFAULT);
            
               // By-value lookups are enabled because findEntryForGuid searches this cache with
               // findByValue on the GUID.
               cache = new SidToGuidCache(osId, true, 0, Sid2GuidMaxEntries, osName, "Sid To Guid Cache", true);
               sid2GuidCaches.put(osId, cache);
            }
         }
      }
      
      
      return cache;
   }
   
   /**
    * Get transient Sid To Guid cache
    * @param osId Id of the ObjectStore
    * @return transient Sid To Guid cache
    */
   private static Cache getTransientSidToGuidCache(Id osId) 
   {
      // A null store id is mapped to Id.ZERO_ID the same way in removeTransientSidToGuidCache, so
      // get and remove always use the same key.
      if (osId == null) 
      {
         osId = Id.ZERO_ID;
      }
      
      // The transient caches live on the current call's security context, so they are scoped to
      // this call rather than shared.
      HashMap transitionalCaches = CallState.getCallContext().getSecurityContext().getTransientSidToGuidCache();
      Cache cache = (Cache) transitionalCaches.get(osId);

      if (cache == null) 
      {
         cache = new TransientCache(true);
         transitionalCaches.put(osId, cache);
      }

      // The listener name is built from the store id. When the listener runs, this cache's entries
      // are copied into the main cache and the transient cache is removed.
      if ( CallState.getCallContext().isInUserInitiatedTrans() ) 
      {
          FlushSidToGuidCaches fsgc = new FlushSidToGuidCaches(osId, cache);
          TransactionListener.register ("FlushSidToGuidCaches_"+osId, fsgc, null);    
      }

      return cache;
   }
  
   /**
    * Remove transient Sid To Guid cache
    * @param osId Id of the ObjectStore
    */
   private static void removeTransientSidToGuidCache(Id osId) 
   {
      if (osId == null) 
      {
         osId = Id.ZERO_ID;
      }

      HashMap transitionalCaches = CallState.getCallContext().getSecurityContext().getTransientSidToGuidCache();
      Cache cache = (Cache) transitionalCaches.get(osId);
      transitionalCaches.remove(osId);
      cache = null;
   }

  /**
   * get the guid mapped for the sidpassed as parameter. If guid is requested in a transaction context,
   * the transient cache is updated, how ever if called outside a transaction, the main cache is updated.
   * @param dbContext the databaseContext 
   * @param sid the security Id whose guid is required
   * @return guid mapped for the sid passed as parameter, or null if none.
   */
   public static Id getGuidForSid(DBContext dbContext, SecurityId sid) 
   {
      // Returns null only when dbContext or sid is null. Otherwise a missing mapping is created,
      // so a GUID is always returned.
      SidToGuidDCacheEntry sgce = findOrCreateEntryForSid(dbContext, sid);
      if (sgce != null) 
      {
         return sgce.getGuid();
      }
      return null;
   }

  /**
   * get the sid mapped for the guid passed as parameter. If guid is requested in a transaction context,
   * the transient cache is updated, how ever if called outside a transaction, the main cache is updated.
   * @param dbContext the databaseContext 
   * @param guid: the guid whose sid is required
   * @return sid mapped for the guid passed as parameter, or null if none.
   */
   public static SecurityId getSidForTheGuid(DBContext dbContext, Id guid) 
   {
      SidToGuidDCacheEntry sgce = findEntryForGuid(dbContext, guid);
      if (sgce != null) 
      {
         return sgce.getSID();
      }
      return null;
   }

   /**
    * Find the cache entry for the sid. If an entry is not found, create it.
    * Use the transient cache if necessary, otherwise main cache is used.
    * Updates the transient or main caches if the entry is not already present.
    */
   private static SidToGuidDCacheEntry findOrCreateEntryForSid(DBContext dbContext, SecurityId sid)
   {
      if ((dbContext == null) || (sid == null))
      {
         return null;
      }

      Id osId = dbContext.getObjectStoreId();
      Cache mainCache = getSidToGuidCache(osId);
      // Lookup order is main cache, then transient cache, then database.
      SidToGuidDCacheEntry sgce = (SidToGuidDCacheEntry) mainCache.find(sid);
      if (sgce == null) 
      { // look into transient cache
         Cache transientCache = SidToGuidCache.getTransientSidToGuidCache(osId);
         sgce = (SidToGuidDCacheEntry) transientCache.find(sid);
         if (sgce == null) 
         { // look into DB
            boolean retry;
            // If another writer inserts the same sid first, our INSERT fails with DB_NOT_UNIQUE.
            // The next pass re-reads and picks up that row instead. Any other exception
            // propagates.
            do 
            {
               retry = false;
               sgce = loadSidToGuidDBRow(dbContext, sid);
               try 
               {
                  if (sgce == null) 
                  { // add a row
                     // The GUID is generated locally. If the insert then hits a unique-key
                     // conflict, this entry is replaced by the row reloaded on retry.
                     Id guid = Id.createId();
                     sgce = new SidToGuidDCacheEntry(sid, guid);
                     createSidToGuid(dbContext, guid, sid);
                     if (logger.isDetailTraceEnabled())
                     {
                        logger.traceDetail("Inserted SID to GUID mapping for sid " + sid + ".  guid=" + guid);
                     }
                  }
               } 
               catch (EngineRuntimeException ere) 
               {
                  if (ere.getExceptionCode() != ExceptionCode.DB_NOT_UNIQUE) 
                  {
                     throw ere;
                  } 
                  else 
                  {
                     if (logger.isModerateTraceEnabled())
                     {
                        logger.warn("Create Sid  To Guid conflict detected. Retrying",ere); 
                     }
                     retry = true;
                  }
               }
            } while (retry);
            
            /**
             * update caches if necessary,
             * for e.g. transient is used and something is found in main cache, no need to 
             * update transient cache
             */
            if (sgce != null) 
            {
               // Within a user-initiated transaction the new mapping is kept out of the shared
               // cache until the transaction listener merges it.
               if ( CallState.getCallContext().isInUserInitiatedTrans() ) 
               {
                  transientCache.add(sgce);
               }
               else
               {
                  mainCache.add(sgce);
               }
            }
         }
      }
      return sgce;
   }

   /**
    * Find the cache entry for the guid.  Use the transient cache if necessary
    * Update transient or main caches if the entry is not already present.
    */
   private static SidToGuidDCacheEntry findEntryForGuid(DBContext dbContext, Id guid)
   {

      if ((dbContext == null) || (guid == null))
      {
         return null;
      }

      Id osId = dbContext.getObjectStoreId();
      Cache mainCache = SidToGuidCache.getSidToGuidCache(osId);  
      // Reverse lookup by value. This depends on the main cache being built with by-value lookups
      // enabled.
      SidToGuidDCacheEntry sgce = (SidToGuidDCacheEntry) mainCache.findByValue(guid);
      
      if (sgce == null)
      {
         Cache transientCache = SidToGuidCache.getTransientSidToGuidCache(osId);
         sgce = (SidToGuidDCacheEntry) transientCache.findByValue(guid);
         if (sgce == null)
         {// look into DB
            // There is no insert and no retry here, so an unknown GUID yields null.
            sgce = loadSidToGuidDBRow (dbContext, guid);
            /**
             * update caches if necessary,
             * for e.g. transient is used and something is found in main cache, no need to 
             * update transient cache
             */
            if (sgce != null)
            {
               if ( CallState.getCallContext().isInUserInitiatedTrans() ) 
               {
                  transientCache.add(sgce);
               }
               else
               {
                  mainCache.add(sgce);
               }
            }
         }
      }
      
      return sgce;
   }

  /** 
   * Create SidToGuid DB Entry in SidToGuid table for the sid guid values passed as parameters
   * @param dbContext DBContext to use for this operation
   * @param guid input guid for design the record with
   * @param sid input sid for design the record with
   */

   private static void createSidToGuid(DBContext dbContext, Id guid, SecurityId sid) 
   {
      DBStatement stmt = new DBStatement(dbContext);
      try {
         DBInBindingList values = new DBInBindingList();
         values.add(sid.getBytes());
         values.add( guid);
         // A duplicate sid makes this fail with DB_NOT_UNIQUE, which findOrCreateEntryForSid
         // catches and retries.
         stmt.addFormatInBindingSQL(values, "INSERT INTO " + stmt.getQualifiedDBObjectName("SidToGuid")
               + " (sid, object_id) VALUES ( ?, ? ) ",
               null);
         stmt.executeCount();
      } 
      finally 
      {
         stmt.close();
      }
   }  
   /**
    * Load DB row in a SidToGuidDCacheEntry object for the sid passed.
    * @param dbContext input DB context to use for this operation
    * @param sid input SecurityId
    * @return loaded SidToGuidDCacheEntry for a given sid
    */
   static SidToGuidDCacheEntry loadSidToGuidDBRow(DBContext dbContext, SecurityId sid) 
   {
      // returns null if not found in DB

      if ((dbContext == null) || (sid == null))
      {
         return null;
      }
      DBStatement sql = new DBStatement(dbContext);
      try {
         DBInBindingList values = new DBInBindingList();
         values.add(sid.getBytes());
         sql.addFormatInBindingSQL (values, "SELECT object_id FROM "+sql.getQualifiedDBObjectName("SidToGuid")+" WHERE sid = ?", null);
         DBResult res = sql.execute();
         if (!res.nextRow()) 
         { // not in db
            return null;
         } 
         else 
         {
            // only the first row is used
            Id id = res.getId("object_id");
            return new SidToGuidDCacheEntry(sid, id);
         }
      } 
      finally 
      {
         sql.close();
      }

   }
   
   /**
    * Load DB row in a SidToGuidDCacheEntry object for the guid passed.
    * @param dbContext input DB context to use for this operation
    * @param guid input guid
    * @return loaded SidToGuidDCacheEntry for a given guid
    */
   static SidToGuidDCacheEntry loadSidToGuidDBRow(DBContext dbContext, Id guid) 
   { 
      //returns null , if no entry in DB (This is possible)
   
      if ((dbContext == null) || (guid == null))
      {
         return null;
      }
      DBStatement sql = new DBStatement(dbContext);
      try {
         DBInBindingList values = new DBInBindingList();
         values.add(guid);
         sql.addFormatInBindingSQL (values, "SELECT sid FROM "+sql.getQualifiedDBObjectName("SidToGuid")+" WHERE object_id = ?", null);
         DBResult res = sql.execute();
         if (!res.nextRow()) 
         { // not in db
            return null;
         } 
         else 
         {
            // only the first row is used
            byte[] strId =  res.getBytes("sid");
            // Rebuilt from the stored bytes, which createSidToGuid wrote with sid.getBytes().
            SecurityId sid  = new SecurityId( strId );
            return new SidToGuidDCacheEntry( sid, guid );  
         }
      } 
      finally 
      {
         sql.close();
      }
   }
  /**
   * class FlushSidToGuidCaches
   * Moves the transient cache entries into the main cache when the transaction completes.
   */
   private static class FlushSidToGuidCaches implements PrivilegedExceptionAction 
   { 
      Id objectStoreId = null;
      Cache transientCache = null;

      public FlushSidToGuidCaches(Id osId, Cache cache) 
      {
         objectStoreId = osId; 
         transientCache = cache;

      }
      /***
       * (method run)
       * @return Object null
       * @see java.security.PrivilegedExceptionAction#run()
       */
      @Override
      public Object run() 
      {
         // If the store's cache was flushed meanwhile, this creates a new one, so the entries are
         // never dropped for lack of a main cache.
         Cache mainCache = getSidToGuidCache(objectStoreId);

         if (transientCache != null) 
         {
            Iterator transientCacheIter = ((TransientCache)transientCache).iterator();
            while(transientCacheIter.hasNext())
            {
                CacheEntry ce  = (CacheEntry)transientCacheIter.next();
                mainCache.add(ce);
            }
            // Removed only after copying. Later lookups in the same call then start a new, empty
            // transient cache.
            removeTransientSidToGuidCache(objectStoreId);

            if (logger.isSummaryTraceEnabled()) 
            {
               logger.traceSummary("Transaction committed, object store cache unloaded (FlushSidToGuidCaches): " + objectStoreId);
            }
         } 
         else 
         {
            if (logger.isSummaryTraceEnabled()) 
            {
               logger.traceSummary("Transaction committed, object store cache not found and not unloaded (FlushSidToGuidCaches): " + objectStoreId);
            }
         }
         return null;
      }
   } // FlushSidToGuidCaches

}
