package com.fentanix.engine.security;

import com.fentanix.api.engine.DirectoryServiceProvider;
import com.fentanix.api.engine.RealmInfo;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.context.DomainContext;
import com.fentanix.engine.gcd.GCDObject;
import com.fentanix.engine.util.Logger;

import java.util.List;
import java.util.Map;

/**
 * Static helpers that reach the directory configuration held by domain contexts.
 */
public class RealmHelper
{
   private static final Logger logger = Logger.getLogger(RealmHelper.class, SubSystem.Security);

   protected static List<DirectoryServiceProvider> getProviders(DomainContext domCtx)
   {
      return domCtx.getDirectoryContext().getDirectoryProviders();
   }

   protected static List<RealmInfo> getRealmInfos(DomainContext domCtx)
   {
      return domCtx.getDirectoryContext().getRealmInfos();
   }
   
   protected static Map<String, RealmInfo> getRealmInfoMap(DomainContext domCtx)
   {
      return domCtx.getDirectoryContext().getRealmInfoMap();
   }
   
   /**
    * Find a RealmInfo for the given realm
    * @param normalizedRealm - realm in lower case
    * @return RealmInfo if the realm is known, otherwise null
    */
   protected static RealmInfo getRealmInfo(String normalizedRealm)
   {
      DomainContext curCtx = DomainContext.getCurrent();
      DomainContext masCtx = DomainContext.getMaster();

      // The key is used as given, so callers must lower-case the realm first.
      RealmInfo realmInfo = getRealmInfoMap(curCtx).get(normalizedRealm);
      // Only tenant domains fall back to the master domain. If neither map has the realm, null is
      // returned.
      if (realmInfo == null && curCtx.isTenant())
      {
         // check the master domain for config domain realms
         realmInfo = getRealmInfoMap(masCtx).get(normalizedRealm);
      }
      return realmInfo;
   }
   
   /**
    * Builds the provider list for the given domain object through the current domain's helper. The
    * trace message describes this as validating the LDAP connections.
    */
   protected static List<DirectoryServiceProvider> validateDirConfig(GCDObject domain)
   {
      if (logger.isDetailTraceEnabled())
      {
         logger.traceDetail("Validating LDAP connections to all configured realms.");
      }

      DomainContext curCtx = DomainContext.getCurrent();
      DirectoryServiceContextHelper helper = DirectoryServiceContextHelper.getInstance(curCtx, false);
      return helper._getProviderList(true, domain);
   }
   
   /**
    * Find a directory service provider by class name; not implemented, always returns null.
    * @param className - name of the provider class
    * @return null
    */
   public static DirectoryServiceProvider getProvider(String className)
   {
      return null;
   }
}
