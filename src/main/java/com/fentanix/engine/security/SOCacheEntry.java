/*
 * Cache entry that records how an object's security is resolved, in one of two forms: indirect,
 * holding exactly one proxy id, or direct, holding a security id, a markings descriptor and
 * optional proxies. Both forms carry the object id and actual class id. getValue yields null, so
 * callers read the typed getters, while isSame compares entries field by field and toString
 * renders them for tracing.
 */
package com.fentanix.engine.security;

import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.util.CacheEntry;

import java.util.Arrays;
import java.util.Iterator;

public class SOCacheEntry extends CacheEntry
{
   private CompactObjectId[] proxies = null;
   private Id objId = null;
   private Id actualClassId = null;
   private Id secId = null;
   private MarkingsDescriptor md = null;
   private boolean isIndirect = false;
   private boolean isMFD = false;

   /**
    * Indirect form: the given id becomes the sole element of proxies, secId and md stay null, and
    * isIndirect is set.
    */
   public SOCacheEntry(Id objectId, Id actualClassIdentity, CompactObjectId indirectId)
   {
      objId = objectId;
      proxies = new CompactObjectId[] { indirectId };
      isIndirect = true;
      actualClassId = actualClassIdentity;
   }
   
   /**
    * Direct form: isIndirect stays false; optionalPartialProxies may be null, and the array
    * reference is stored as passed.
    */
   public SOCacheEntry(Id objectId, Id actualClassIdentity, Id securityId, MarkingsDescriptor markingDesc, CompactObjectId[] optionalPartialProxies)
   {
      objId = objectId;
      secId = securityId;
      md = markingDesc;
      actualClassId = actualClassIdentity;
      proxies = optionalPartialProxies;
   }
   
   public boolean isIndirect()
   {
      return isIndirect;
   }
   
   public Object getId()
   {
      return objId;
   }
   
   /**
    * Returns null for every entry; its data is reached only through the getters.
    */
   @Override
   public Object getValue()
   {
      return null;
   }
   
   public Id getActualClassId()
   {
      return actualClassId;
   }
   
   public CompactObjectId[] getAllSecurityProxies()
   {
      return proxies;
   }

   public CompactObjectId getIndirectId()
   {
      // Yields the proxy whenever exactly one is held, so a direct entry with a one-element array
      // also returns it; null for a null array or for zero or several proxies.
      return (proxies != null && proxies.length == 1) ? proxies[0] : null;
   }
   
   public Id getObjectId()
   {
      return objId;
   }

   public Id getSecurityId()
   {
      return this.secId;
   }
   
   public MarkingsDescriptor getMarkingsDescriptor()
   {
      return md;
   }
   
   public boolean getIsMFD()
   {
      return isMFD;
   }
   
   /**
    * The only field changed after construction; it counts in isSame and is printed for direct
    * entries.
    */
   public void setIsMFD(boolean isMFD)
   {
      this.isMFD=isMFD;
   }
   
   public boolean hasProxy()
   {
      return proxies != null && proxies.length > 0;
   }
   
   public boolean isSame(SOCacheEntry other)
   {
      if (this == other)
      {
         return true;
      }
      // Each reference field matches when both are the same object, including both null, or when
      // this side is non-null and equal; markings use MarkingsDescriptor.isSame and proxies use
      // Arrays.equals.
      return isIndirect == other.isIndirect
            && isMFD == other.isMFD
            && Arrays.equals(proxies, other.proxies)
            && (secId == other.secId || secId != null && secId.equals(other.secId))
            && (objId == other.objId || objId != null && objId.equals(other.objId))
            && (md == other.md || md != null && md.isSame(other.md))
            && (actualClassId == other.actualClassId || actualClassId != null && actualClassId.equals(other.actualClassId));
   }
   
   @Override
   public String toString()
   {
      StringBuffer buf = new StringBuffer(200);

      buf.append("SOCE ");
      
      if (isIndirect)
      {
         buf.append("*INDIRECT* ");
         
         buf.append("objId=");
         buf.append(objId);
         buf.append(", actualClassId=");
         buf.append(actualClassId);
         buf.append(", proxy=");
         if (proxies != null && proxies.length == 1)
         {
            buf.append(proxies[0]);
         }
         else
         {
            buf.append(Arrays.toString(proxies));
         }
      }
      else
      {
         
         buf.append("objId=");
         buf.append(objId);
         buf.append(", actualClassId=");
         buf.append(actualClassId);
         
         buf.append(", secId=");
         buf.append(secId);

         buf.append(", isMFD=");
         buf.append(isMFD);
         
         buf.append(", proxies=");
         buf.append(Arrays.toString(proxies));
         
         buf.append(", markings=");
         
         Iterator it = md == null ? null : md.getAppliedMarkings().getMarkingStates().values().iterator();
         
         if (it != null && it.hasNext())
         {
            // Marking states are joined by ", "; a state holding several ids is bracketed and a
            // single id printed bare, so states {A} and {B, C} print "A, [ B, C ]".
            for (;;)
            {
               MarkingState ms = (MarkingState) it.next();
               boolean isList = false;
               
               Iterator msit = ms.iterator();
               while (msit.hasNext())
               {
                  Id id = (Id) msit.next();
                  boolean isMore = msit.hasNext();
                  
                  if (!isList && isMore)
                  {
                     buf.append("[ ");
                     isList = true;
                  }
                  
                  buf.append(id);

                  if (isMore)
                  {
                     buf.append(", ");
                  }
                  else if (isList)
                  {
                     buf.append(" ]");
                  }
               }
               
               if (!it.hasNext())
                  break;
               
               buf.append(", ");
            }
         }
         else
         {
            buf.append("<none>");
         }
      }
      
      return buf.toString();
   }
}
