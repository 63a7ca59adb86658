/*
 * Holds a security descriptor keyed by its security id for caching, and exposes the descriptor as
 * the entry's value.
 */
package com.fentanix.engine.security;

import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.util.CacheEntry;

public class SDCacheEntry extends CacheEntry
{
   private Id secId = null;
   private SecurityDescriptor sd = null;

   public SDCacheEntry(Id secId, SecurityDescriptor sd)
   {
      this.secId = secId;
      this.sd = sd;
      // Freezes the descriptor, so the cached instance cannot be changed through the entry.
      sd.setReadOnly();
   }
   
   public Object getId()
   {
      return secId;
   }
   
   @Override
   public Object getValue()
   {
      return sd;
   }

   public Id getSecurityId()
   {
      return this.secId;
   }
   
   public SecurityDescriptor getSecurityDescriptor()
   {
      return this.sd;   
   }
}
