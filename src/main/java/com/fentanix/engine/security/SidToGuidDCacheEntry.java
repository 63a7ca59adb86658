/*
 * Holds one sid-to-guid mapping; getId exposes the sid as the cache key and getValue the guid,
 * which is what SidToGuidCache's findByValue lookups match against when searching by guid.
 */
package com.fentanix.engine.security;

import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.util.CacheEntry;

/**
 * Cache entry class for SidToGuid cache.
 */
class SidToGuidDCacheEntry extends CacheEntry
{
   private Id guid = null;
   private SecurityId sid = null;

   public SidToGuidDCacheEntry(SecurityId sid, Id guid)
   {
      this.guid = guid;
      this.sid = sid;
   }

   // CacheEntry methods:

   public Object getId()
   {
      return sid;
   }
   
   /**
    * Returning the guid here lets the same entry be found from either side of the mapping.
    */
   public Object getValue()
   {
      return guid;
   }

   // SidToGuidDCacheEntry methods:

   public Id getGuid()
   {
      return guid;
   }

   public SecurityId getSID()
   {
       return sid;
   }
   
}
