package com.fentanix.engine.security;

import com.fentanix.api.collection.IndependentObjectSet;
import com.fentanix.api.collection.RealmSet;
import com.fentanix.api.collection.SecurityPrincipalSet;
import com.fentanix.api.constants.PrincipalSearchAttribute;
import com.fentanix.api.constants.PrincipalSearchSortType;
import com.fentanix.api.constants.PrincipalSearchType;
import com.fentanix.api.engine.DirectoryServiceProvider;
import com.fentanix.api.engine.PrincipalInfo;
import com.fentanix.api.engine.PrincipalInfoSet;
import com.fentanix.api.engine.RealmInfo;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.security.Group;
import com.fentanix.api.security.Realm;
import com.fentanix.api.security.SecurityPrincipal;
import com.fentanix.api.security.User;
import com.fentanix.apiimpl.core.GroupImpl;
import com.fentanix.apiimpl.core.RealmImpl;
import com.fentanix.apiimpl.core.SecurityPrincipalImpl;
import com.fentanix.apiimpl.core.SubSetImpl;
import com.fentanix.apiimpl.core.UserImpl;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.property.PropertiesImpl;
import com.fentanix.apiimpl.property.PropertyEngineObjectSetImpl;
import com.fentanix.apiimpl.property.PropertyStringImpl;
import com.fentanix.apiimpl.smm.PCH;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.context.DomainContext;
import com.fentanix.engine.context.SecurityContext;
import com.fentanix.engine.context.ServerCallContext;
import com.fentanix.engine.gcd.GCDObject;
import com.fentanix.engine.retrieve.BaseDirectoryRetriever;
import com.fentanix.engine.util.EngineObjectFactory;
import com.fentanix.engine.util.J2EEServerUtil;
import com.fentanix.engine.util.Logger;
import com.fentanix.pch.Duration;
import com.fentanix.pch.Event;
import com.fentanix.pch.Meter;

import java.security.Principal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.naming.AuthenticationException;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;

/**
 * Resolves users, groups, SIDs, user access tokens and realms across the directory providers of
 * the current domain and, when the current domain is a tenant, of the master domain as well.
 * Lookups go to ProviderCache first and to the providers only on a miss. Each public lookup feeds
 * the PCH counters of its own category and, with the TraceExcessive setting on, traces entry and
 * exit.
 */
public class SecurityProvider {

   /**
    * Outcome of a sweep over one domain's providers: the first principal found, whether a second
    * match turned up, and the first provider exception. A recorded exception does not stop the
    * sweep. Callers surface it only when nothing was found.
    */
   private static class SPNode {
      SecurityPrincipal found = null;
      boolean foundDuplicates = false;
      Exception firstException = null;
   }

   /**
    * Same sweep outcome as SPNode, for SID lookups by name.
    */
   private static class SIDNode {
      SecurityId found = null;
      boolean foundDuplicates = false;
      Exception firstException = null;
   }

   /**
    * Same sweep outcome as SPNode, for realm lookups by SID.
    */
   private static class RealmNode {
      Realm found = null;
      boolean foundDuplicates = false;
      Exception firstException = null;
   }
 
   protected static final Logger logger = Logger.getLogger(SecurityProvider.class, SubSystem.Security);

   // ===== Static Fields ==========================================================

   /**
    * The name of the authenticated users well-known group.
    */
   public static final String AUTHENTICATED_USERS_NAME = "#AUTHENTICATED-USERS";

   /**
    * The name of the creator owner well-known user.
    */
   public static final String CREATOR_OWNER_NAME = "#CREATOR-OWNER";

   /**
    * Marker for an exhausted part of a combined continuation string
    */
   public final static String CONTINUATION_ENDING_STRING = "<<<END>>>";

   /**
    * Number of digits of the index prefix in a combined continuation string
    */
   private static final int CF_INDEX_LENGTH = 3;

   /**
    * Cached authenticated users group
    */
   private static GroupImpl authenticatedUsers;

   /**
    * Cached creator owner user
    */
   private static UserImpl creatorOwner;

   /**
    * Flag to optionally enable detail level tracing of entry and exit of calls to major public
    * methods
    */
   private static boolean gTraceEnter;

   /**
    * Flag to optionally enable detail level tracing of users found and their token
    */
   private static boolean tokenLogging;

   /**
    * pchCache to track failed requests to the FindGroups method
    */
   private static Event pchFindGroupsRequestsFailed;

   /**
    * pchCache to track requests currently in progress for the FindGroups method
    */
   private static Meter pchFindGroupsRequestsInProgress;

   /**
    * pchCache to track failed requests to the FindUsers method
    */
   private static Event pchFindUsersRequestsFailed;

   /**
    * pchCache to track requests currently in progress for the FindUsers method
    */
   private static Meter pchFindUsersRequestsInProgress;

   /**
    * pchCache to track failed requests to the GetAllRealms method
    */
   private static Event pchGetAllRealmsRequestsFailed;

   /**
    * pchCache to track requests currently in progress for the GetAllRealms method
    */
   private static Meter pchGetAllRealmsRequestsInProgress;

   /**
    * pchCache to track failed requests to the GetRealm method
    */
   private static Event pchGetRealmRequestsFailed;

   /**
    * pchCache to track requests currently in progress for the GetRealm method
    */
   private static Meter pchGetRealmRequestsInProgress;

   /**
    * pchCache to track failed requests to the GetRealmByPrincipalId method
    */
   private static Event pchGetRealmByPrincipalIdRequestsFailed;

   /**
    * pchCache to track requests currently in progress for the GetRealmByPrincipalId method
    */
   private static Meter pchGetRealmByPrincipalIdRequestsInProgress;

   /**
    * pchCache to track failed requests to the GetGroup method
    */
   private static Event pchGetGroupRequestsFailed;

   /**
    * pchCache to track requests currently in progress for the GetGroup method
    */
   private static Meter pchGetGroupRequestsInProgress;

   /**
    * pchCache to track failed requests to the GetUser method
    */
   private static Event pchGetUserRequestsFailed;

   /**
    * pchCache to track requests currently in progress for the GetUser method
    */
   private static Meter pchGetUserRequestsInProgress;

   /**
    * pchCache to track failed requests to the GetPrincipalByName method
    */
   private static Event pchGetPrincipalByNameRequestsFailed;

   /**
    * pchCache to track requests currently in progress for the GetPrincipalByName method
    */
   private static Meter pchGetPrincipalByNameRequestsInProgress;

   /**
    * pchCache to track failed requests to the GetPrincipalById method
    */
   private static Event pchGetPrincipalByIdRequestsFailed;

   /**
    * pchCache to track requests currently in progress for the GetPrincipalById method
    */
   private static Meter pchGetPrincipalByIdRequestsInProgress;

   /**
    * pchCache to track failed requests to the GetPrincipalName method
    */
   private static Event pchGetPrincipalNameRequestsFailed;

   /**
    * pchCache to track requests currently in progress for the GetPrincipalName method
    */
   private static Meter pchGetPrincipalNameRequestsInProgress;

   /**
    * pchCache to track failed requests to the GetPrincipalProperty method
    */
   private static Event pchGetPrincipalPropertyRequestsFailed;

   /**
    * pchCache to track requests currently in progress for the GetPrincipalProperty method
    */
   private static Meter pchGetPrincipalPropertyRequestsInProgress;

   /**
    * pchCache to track failed requests to the GetSecurityId method
    */
   private static Event pchGetSecurityIdRequestsFailed;

   /**
    * pchCache to track requests currently in progress for the GetSecurityId method
    */
   private static Meter pchGetSecurityIdRequestsInProgress;

   /**
    * pchCache to track failed requests to the GetSecurityIdList method
    */
   private static Event pchGetSecurityIdListRequestsFailed;

   /**
    * pchCache to track requests currently in progress for the GetSecurityIdList method
    */
   private static Meter pchGetSecurityIdListRequestsInProgress;

   // ===== Static Methods ==========================================================

   static {
      // The built-in principals are created first and do not depend on the PCH or trace settings
      // read below.
      createBuiltinPrincipals();

      gTraceEnter = ConfigValueLookup.getValueAsBoolean("com.fentanix.engine.security.TraceExcessive", false);
      tokenLogging = ConfigValueLookup.getValueAsBoolean("ibm.filenet.token.logging", false);

      // The counters are looked up only while PCH is running. Every use is guarded by
      // PCH.isRunning, so the fields stay null otherwise.
      if (PCH.isRunning) {
         pchFindGroupsRequestsFailed = PCH.lookupEventByServerCategory("SecurityProvider", "FindGroups", "Requests Failed");
         pchFindGroupsRequestsInProgress = PCH.lookupMeterByServerCategory("SecurityProvider", "FindGroups", "Requests In Progress");
         pchFindUsersRequestsFailed = PCH.lookupEventByServerCategory("SecurityProvider", "FindUsers", "Requests Failed");
         pchFindUsersRequestsInProgress = PCH.lookupMeterByServerCategory("SecurityProvider", "FindUsers", "Requests In Progress");
         pchGetAllRealmsRequestsFailed = PCH.lookupEventByServerCategory("SecurityProvider", "GetAllRealms", "Requests Failed");
         pchGetAllRealmsRequestsInProgress = PCH.lookupMeterByServerCategory("SecurityProvider", "GetAllRealms",
               "Requests In Progress");
         pchGetRealmRequestsFailed = PCH.lookupEventByServerCategory("SecurityProvider", "GetRealm", "Requests Failed");
         pchGetRealmRequestsInProgress = PCH.lookupMeterByServerCategory("SecurityProvider", "GetRealm", "Requests In Progress");
         pchGetRealmByPrincipalIdRequestsFailed = PCH.lookupEventByServerCategory("SecurityProvider", "GetRealmByPrincipalId",
               "Requests Failed");
         pchGetRealmByPrincipalIdRequestsInProgress = PCH.lookupMeterByServerCategory("SecurityProvider", "GetRealmByPrincipalId",
               "Requests In Progress");
         pchGetGroupRequestsFailed = PCH.lookupEventByServerCategory("SecurityProvider", "GetGroup", "Requests Failed");
         pchGetGroupRequestsInProgress = PCH.lookupMeterByServerCategory("SecurityProvider", "GetGroup", "Requests In Progress");
         pchGetUserRequestsFailed = PCH.lookupEventByServerCategory("SecurityProvider", "GetUser", "Requests Failed");
         pchGetUserRequestsInProgress = PCH.lookupMeterByServerCategory("SecurityProvider", "GetUser", "Requests In Progress");
         pchGetPrincipalByNameRequestsFailed = PCH.lookupEventByServerCategory("SecurityProvider", "GetPrincipalByName",
               "Requests Failed");
         pchGetPrincipalByNameRequestsInProgress = PCH.lookupMeterByServerCategory("SecurityProvider", "GetPrincipalByName",
               "Requests In Progress");
         pchGetPrincipalByIdRequestsFailed = PCH.lookupEventByServerCategory("SecurityProvider", "GetPrincipalById",
               "Requests Failed");
         pchGetPrincipalByIdRequestsInProgress = PCH.lookupMeterByServerCategory("SecurityProvider", "GetPrincipalById",
               "Requests In Progress");
         pchGetPrincipalNameRequestsFailed = PCH.lookupEventByServerCategory("SecurityProvider", "GetPrincipalName",
               "Requests Failed");
         pchGetPrincipalNameRequestsInProgress = PCH.lookupMeterByServerCategory("SecurityProvider", "GetPrincipalName",
               "Requests In Progress");
         pchGetPrincipalPropertyRequestsFailed = PCH.lookupEventByServerCategory("SecurityProvider", "GetPrincipalProperty",
               "Requests Failed");
         pchGetPrincipalPropertyRequestsInProgress = PCH.lookupMeterByServerCategory("SecurityProvider", "GetPrincipalProperty",
               "Requests In Progress");
         pchGetSecurityIdRequestsFailed = PCH.lookupEventByServerCategory("SecurityProvider", "GetSecurityId", "Requests Failed");
         pchGetSecurityIdRequestsInProgress = PCH.lookupMeterByServerCategory("SecurityProvider", "GetSecurityId",
               "Requests In Progress");
         pchGetSecurityIdListRequestsFailed = PCH.lookupEventByServerCategory("SecurityProvider", "GetSecurityIdList",
               "Requests Failed");
         pchGetSecurityIdListRequestsInProgress = PCH.lookupMeterByServerCategory("SecurityProvider", "GetSecurityIdList",
               "Requests In Progress");
      }
   }

   /**
    * Accepts either a SID string or a principal name. A SID is checked by looking up its
    * principal, and the returned id is taken from that principal. A name goes through
    * getSecurityId.
    */
   public static SecurityId preGetSecurityId(String nameOrSid, String propName) {
      // check for a SID and, if so, look the principal up by its ID
      SecurityId secId = SecurityId.asSidOrNull(nameOrSid);
      if (secId == null) {
         // this is a principal name => call the main lookup utility
         return getSecurityId(nameOrSid, propName);
      }
      else {
         SecurityPrincipal sp = null;
         try {
            sp = getPrincipalById(secId, PrincipalType.UNKNOWN);
         }
         catch (Exception ex) {
            // Any failure of the ID lookup, including a too-many-matches error, passes through
            // handleLDAPProviderExceptions. An EngineRuntimeException keeps its own code.
            throw handleLDAPProviderExceptions("preGetSecurityId", nameOrSid, ex);
         }

         if (sp == null) {
            // propName selects the message: with a property, the error names both the property and
            // the value.
            if (propName == null) {
               throw new EngineRuntimeException(ExceptionCode.E_OBJECT_NOT_FOUND, null, ExceptionContext.E_PRINCIPAL_NOT_FOUND,
                     new Object[] {nameOrSid});
            }
            else {
               throw new EngineRuntimeException(ExceptionCode.E_OBJECT_NOT_FOUND, null,
                     ExceptionContext.E_PRINCIPAL_NOT_FOUND_FOR_PROPERTY, new Object[] {propName, nameOrSid});
            }
         }

         String sid = null;
         if (sp instanceof Group) {
            sid = ((Group) sp).get_Id();
         }
         else {
            // Any principal that is not a Group is treated as a User.
            sid = ((User) sp).get_Id();
         }

         // create a new Security ID and return
         return new SecurityId(sid);
      }
   }

   /**
    * FileNet public call to map an LDAP user or group name to a FileNet SID.
    * 
    * @param principalName
    *           name of the User or Group to be looked up
    * @return FileNet Security ID matching the name
    */
   public static SecurityId getSecurityId(String principalName) {
      return getSecurityId(principalName, null);
   }

   /**
    * FileNet function to lookup the SID of an LDAP user or group name.
    * 
    * @param principalName
    *           name of the User or Group to be looked up
    * @param propName
    *           invocation context property (e.g., "Subscription.EventObject", "Name",...), this is
    *           null if it's coming from server pre-get call
    * @return FileNet Security ID matching the name
    */
   public static SecurityId getSecurityId(String principalName, String propName) {
      boolean pchFailed = false;
      // The Duration is looked up on every call but is started and stopped only while PCH is
      // running.
      Duration pchGetSecurityIdDuration = PCH.lookupDurationByServerCategory("SecurityProvider", "GetSecurityId", "Requests",
            "Duration");

      try {
         if (PCH.isRunning) {
            pchGetSecurityIdDuration.start();
            pchGetSecurityIdRequestsInProgress.incrementValue(1);
         }

         if (gTraceEnter && logger.isDetailTraceEnabled()) {
            logger.traceEnter();
         }

         // Check for special well-known names that are not present in ProviderCache.
         if (principalName.equalsIgnoreCase(AUTHENTICATED_USERS_NAME)) {
            return SecurityId.AUTHENTICATED_USERS_ID;
         }
         else if (principalName.equalsIgnoreCase(CREATOR_OWNER_NAME)) {
            return SecurityId.CREATOR_OWNER_ID;
         }

         // replace the passed in principal with a possibly different
         // name based on the derivation of the application
         if (principalName != null) {
            // The well-known names above are matched case-insensitively before this mapping and
            // before the caches, since ProviderCache does not hold them. From here on the mapped
            // name is both the cache key and the search value.
            principalName = J2EEServerUtil.getInstance().getPrincipal(principalName.trim());
         }

         DomainContext curCtx = DomainContext.getCurrent();
         DomainContext masCtx = DomainContext.getMaster();

         // try to get a positive match from the current cache
         SecurityId cachedSid = ProviderCache.getInstance(curCtx).getSecurityId(principalName);
         // The master cache is consulted only for a tenant. A non-tenant domain has no master
         // fallback.
         if (cachedSid == null && curCtx.isTenant()) {
            // try to get a positive match from the master cache
            cachedSid = ProviderCache.getInstance(masCtx).getSecurityId(principalName);
         }

         // if there's a positive cache entry, return it
         if (null != cachedSid) {
            return cachedSid;
         }

         if (logger.isDetailTraceEnabled()) {
            StringBuffer buf = new StringBuffer();
            buf.append("Domain[").append(curCtx.getSymbolicName()).append("].");
            buf.append("PrincipalName: ").append(principalName);
            getStackTrace(buf);
            logger.traceDetail(buf.toString());
         }

         // there was no cache hit, so do the lookup by going to LDAP
         SIDNode node = fetchSecurityId(principalName, null, curCtx);
         // A single match in the current domain falls through, so the master domain can still be
         // searched for a cross-domain duplicate. Only an in-domain duplicate returns at once.
         if (node.found != null) {
            if (node.foundDuplicates) {
               // we found multiple entries in the current domain, return the first one found.
               // NOTE: An error, "too many matches", has already been written to the log.
               return node.found;
            }
         }
         else if (node.firstException != null) {
            // The exception is raised only when no provider of the current domain found the name.
            String s = String.format("Domain[%s]" + ".getSecurityId", curCtx.getSymbolicName());
            throw handleLDAPProviderExceptions(s, principalName, node.firstException);
         }

         // if we didn't find it in the current domain, try the master domain
         SecurityId preFound = node.found;
         // For a non-tenant domain, node stays the current-domain result, so the not-found checks
         // below see that outcome.
         if (curCtx.isTenant()) {
            // search the master domain, passing in the secID found in the tenant domain
            // so we can check for duplicates
            node = fetchSecurityId(principalName, preFound, masCtx);
         }

         // The current-domain match wins even when the master domain also has one. The master
         // search then serves only to log the duplicate.
         if (preFound != null) {
            // we found exactly one match in the current domain, return it.
            // NOTE: If we found multiple entries in the master domain, an error, "too many
            // matches",
            // has already been written to the log.
            return preFound;
         }

         if (node.found == null) {
            if (node.firstException != null) {
               String s = String.format("Domain[%s]" + ".getSecurityId", masCtx.getSymbolicName());
               throw handleLDAPProviderExceptions(s, principalName, node.firstException);
            }

            // A null propName means the server pre-get path, so the message names no property.
            if (propName == null) {
               String s = String.format("%s in Domain %s", principalName, curCtx.getSymbolicName());
               throw new EngineRuntimeException(ExceptionCode.E_OBJECT_NOT_FOUND, null,
                     ExceptionContext.E_PRINCIPAL_NOT_FOUND, new Object[] {s});
            }
            else {
               String s = String.format("%s in Domain %s", principalName, curCtx.getSymbolicName());
               throw new EngineRuntimeException(ExceptionCode.E_OBJECT_NOT_FOUND, null,
                     ExceptionContext.E_PRINCIPAL_NOT_FOUND_FOR_PROPERTY, new Object[] {propName, s});
            }
         }

         // we found exactly one match in the master domain, return it.
         return node.found;
      }
      catch (EngineRuntimeException ex) {
         // Only EngineRuntimeExceptions count as failed requests. Any other exception passes
         // through uncounted, though finally still decrements the in-progress meter.
         pchFailed = true;
         throw ex;
      } finally {
         if (PCH.isRunning) {
            if (pchFailed) {
               pchGetSecurityIdRequestsFailed.recordEvent();
            }

            pchGetSecurityIdRequestsInProgress.incrementValue(-1);
            pchGetSecurityIdDuration.stop(true);
         }
         if (gTraceEnter && logger.isDetailTraceEnabled()) {
            logger.traceExit();
         }
      }
   }

   /**
    * Asks every provider of ctx for the SID of principalName. The sweep stops at the second match,
    * whether inside ctx or against preFound from the other domain. Duplicates are logged as errors
    * and never thrown. A provider exception is logged as a warning and the sweep goes on.
    */
   private static SIDNode fetchSecurityId(String principalName, SecurityId preFound, DomainContext ctx) {
      SIDNode node = new SIDNode();

      List<DirectoryServiceProvider> providers = RealmHelper.getProviders(ctx);
      for (DirectoryServiceProvider provider : providers) {
         try {
            SecurityId secId = DirectoryServiceDriver.getSecId(provider, principalName);
            if (secId != null) {
               if (node.found != null) { // secId found is non-null
                  node.foundDuplicates = true;
                  if (logger.isErrorEnabled()) {
                     String s = String.format("in domain [%s] ", ctx.getSymbolicName());
                     // No FactId for duplicates error
                     logger.error("", new EngineRuntimeException(ExceptionCode.SECURITY_TOO_MANY_MATCHES, new Object[] {s,
                           "principalName", principalName}));
                  }
                  break;
               }
               else { // secID found is non-null and node.found is null
                  node.found = secId;

                  if (preFound != null) { // secId found is non-null and node.found is null and
                     // preFound is
                     // non-null
                     node.foundDuplicates = true;
                     if (logger.isErrorEnabled()) {
                        String s = String.format("across domains [%s and %s] ",
                              DomainContext.getCurrent().getSymbolicName(), DomainContext.getMaster().getSymbolicName());
                        // No FactId for duplicates error
                        logger.error("", new EngineRuntimeException(ExceptionCode.SECURITY_TOO_MANY_MATCHES, new Object[] {s,
                              "principalName", principalName}));
                     }
                     break;
                  }
               }
            }
         }
         catch (Exception e) {
            if (node.firstException == null) {
               node.firstException = e;
            }

            String s = String
                  .format("Exception when getting SecurityId by principal name %s in domain %s. ", principalName,
                        ctx.getSymbolicName());
            logger.warn(s, e);
         }
      }

      if (node.found != null) {
         // The first match is cached in ctx's cache even when duplicates were found, so later
         // calls hit the cache and skip the duplicate check.
         ProviderCache.getInstance(ctx).addSecurityId(principalName, node.found);
      }
      return node;
   }

   /**
    * This method expires older UserAccessToken based on a given threshold period specified in
    * seconds.
    * 
    * @param userSid
    *           SID of the FileNet user
    * @param olderThanSeconds
    *           Minimum number of seconds threshold since the cache UAT is last inserted
    */
   public static void expireOldUAT(SecurityId userSid, int olderThanSeconds) {

      DomainContext curCtx = DomainContext.getCurrent();
      DomainContext masCtx = DomainContext.getMaster();

      // Expire older tokens both in the current domain as well as the master domain.

      // 1. Expire older UAT from the current domain.
      ProviderCache.getInstance(curCtx).expireOldUAT(userSid, olderThanSeconds);

      // A non-tenant domain has only its own cache to expire.
      if (curCtx.isTenant()) {
         // 2. Expire older UAT from the master domain.
         ProviderCache.getInstance(masCtx).expireOldUAT(userSid, olderThanSeconds);
      }
   }

   /**
    * Builds the token from both the current and the master domain and returns its SID list. A
    * principal with no token throws E_OBJECT_NOT_FOUND.
    */
   public static List getSecurityIdList(Principal principal) {
      return getSecurityToken(principal, true, true).getUATList();
   }

   public static UserAccessToken getSecurityToken( /* @in */Principal principal, boolean isCurrentChecked,
         boolean isMasterChecked) {
      // A null name is passed on unchanged.
      String principalName = principal.getName();
      if (principalName != null) {
         principalName = J2EEServerUtil.getInstance().getPrincipal(principalName.trim());
         // Both the input and the mapped name are trimmed, so blanks on either side never reach
         // the cache keys.
         principalName = principalName.trim();
      }
      return getSecurityToken(principalName, isCurrentChecked, isMasterChecked);
   }

   public static UserAccessToken getSecurityToken( /* @in */String principalName, boolean isCurrentChecked,
         boolean isMasterChecked) {

      boolean pchFailed = false;
      Duration pchGetSecurityIdListDuration = PCH.lookupDurationByServerCategory("SecurityProvider", "GetSecurityIdList",
            "Requests", "Duration");

      try {
         if (PCH.isRunning) {
            pchGetSecurityIdListDuration.start();
            pchGetSecurityIdListRequestsInProgress.incrementValue(1);
         }

         if (gTraceEnter && logger.isDetailTraceEnabled()) {
            logger.traceEnter();
         }

         UserAccessToken token = getSecurityTokenExt(principalName, isCurrentChecked, isMasterChecked);
         // Absence of a token is an error here. canImpersonate uses the same lookup but turns
         // absence into false.
         if (token == null) {
            throw new EngineRuntimeException(ExceptionCode.E_OBJECT_NOT_FOUND, null,
                  ExceptionContext.E_PRINCIPAL_NOT_FOUND, new Object[] {principalName});
         }
         return token;
      }
      catch (EngineRuntimeException ex) {
         pchFailed = true;
         throw ex;
      } finally {
         if (PCH.isRunning) {
            if (pchFailed) {
               pchGetSecurityIdListRequestsFailed.recordEvent();
            }

            pchGetSecurityIdListRequestsInProgress.incrementValue(-1);
            pchGetSecurityIdListDuration.stop(true);
         }
         if (gTraceEnter && logger.isDetailTraceEnabled()) {
            logger.traceExit();
         }
      }
   }

   /**
    * True when a token can be built in the current or the master domain. A user found in both
    * domains throws SECURITY_TOO_MANY_MATCHES instead of returning.
    */
   public static boolean canImpersonate(String principalName) {
      return getSecurityTokenExt(principalName, true, true) != null;
   }

   /**
    * The master domain is tried only when tryMaster is set and the current domain is a tenant. A
    * token found in both domains is an error, not a choice between them.
    */
   private static UserAccessToken getSecurityTokenExt(String principalName, boolean tryCurrent, boolean tryMaster) {

      UserAccessToken tokenCurrent = null;
      UserAccessToken tokenMaster = null;
      if (tryCurrent) {
         tokenCurrent = _getSecurityToken(principalName, false);
      }
      if (tryMaster && DomainContext.getCurrent().isTenant()) {
         tokenMaster = _getSecurityToken(principalName, true);
      }
      if (tokenCurrent != null) {
         if (tokenMaster != null) {
            throw new EngineRuntimeException(ExceptionCode.SECURITY_TOO_MANY_MATCHES, new Object[] {principalName, "shortname",
                  "tenant/master"});
         }
         return tokenCurrent;
      }
      return tokenMaster;
   }

   /**
    * Returns the token for principalName in one domain: the master when masterDown is set,
    * otherwise the current one. The order is SID parse or cached SID, then the UAT cache, then the
    * negative cache, then the providers. Returns null when the user is unknown, and throws only
    * when no token was built and a provider failed.
    */
   private static UserAccessToken _getSecurityToken(String principalName, boolean masterDown) {
      DomainContext ctx = masterDown ? DomainContext.getMaster() : DomainContext.getCurrent();
      ProviderCache cache = ProviderCache.getInstance(ctx);
      String who = null;
      if (logger.isDetailTraceEnabled()) {
         who = "_getSecurityToken " + (masterDown ? "master from tenant " : "") + "domain="
               + DomainContext.getCurrent().getSymbolicName() + "  principal=" + principalName;
      }
      // A login name that is itself a SID string is used as the SID directly. Otherwise the SID
      // comes from the name cache; a cache miss leaves it null for the providers to resolve.
      SecurityId principalSid = SecurityId.asSidOrNull(principalName);
      boolean isLoginNameSid = principalSid != null;
      UserAccessToken token = null;

      if (principalSid == null) {
         principalSid = cache.getSecurityId(principalName);
      }

      if (principalSid != null) {
         token = cache.getUAT(principalSid);

         if (token != null) {
            // found a cached token so return it
            if (!token.isExpired()) {
               if (logger.isDetailTraceEnabled()) {
                  logger.traceDetail(who + " found in UAT cache : SID=" + principalSid);
               }
               return token;
            }
         }
      }

      // The negative check comes after the positive caches, so a cached valid token is never
      // hidden by a negative entry.
      if (cache.isNegativeForUAT(principalName)) {
         // already looked once & failed to get token so return
         if (logger.isDetailTraceEnabled()) {
            logger.traceDetail(who + " in negative cache so ignoring");
         }
         return null;
      }

      // there was no cache hit, so do the lookup
      if (logger.isDetailTraceEnabled()) {
         StringBuffer buf = new StringBuffer();
         buf.append(who);
         getStackTrace(buf);
         logger.traceDetail(buf.toString());
      }
      token = null;

      boolean foundDuplicate = false;
      Exception firstException = null;
      List<DirectoryServiceProvider> providers = RealmHelper.getProviders(ctx);
      for (DirectoryServiceProvider provider : providers) {
         try {
            // Once a token is built, the remaining providers are only asked whether the same user
            // exists there too. The first token is kept.
            if (token == null) {
               token = DirectoryServiceDriver.getToken(provider, principalName, principalSid, ctx);

               if (tokenLogging) {
                  if (logger.isDetailTraceEnabled()) {
                     if (token != null) {
                        String names[] = token.getShortNames().toArray(new String[] {});
                        Arrays.sort(names);
                        logger.traceDetail(who + " found in provider=" + provider + "  shortname=" + token.getShortname()
                              + "  SID=" + token.getUserSid() + "  : token\n" + Arrays.toString(names));
                     }
                     else {
                        logger.traceDetail(who + " not found in provider=" + provider);
                     }
                  }
               }
            }
            else {
               foundDuplicate = DirectoryServiceDriver.foundDuplicateUser(provider, principalName, principalSid, ctx);
            }
         }
         catch (Exception e) {
            if (firstException == null) {
               firstException = e;
            }

            String s = String.format(
                  "Exception building security token. User=%s; Provider=%s; Domain=%s ",
                  principalName,
                  provider.getClass(),
                  ctx.getSchemaName());
            logger.warn(s, e);
         }
         // The sweep stops at the first duplicate. The duplicate is only logged; the token built
         // earlier is still cached and returned below.
         if (foundDuplicate) {
            break;
         }
      }
      if (foundDuplicate) {
         if (logger.isErrorEnabled()) {
            String s = String.format("in domain [%s] ", ctx.getSymbolicName());
            // No FactId for duplicates error
            logger.error("", new EngineRuntimeException(ExceptionCode.SECURITY_TOO_MANY_MATCHES, new Object[] {s, "UserName",
                  principalName}));
         }
      }
      // A token wins over any provider exception seen along the way.
      if (token != null) {
         cache.addUAT(token, principalName, isLoginNameSid);
         return token;
      }

      // With no token, the first provider exception is thrown instead of returning null.
      if (firstException != null) {
         String s = String.format("Domain[%s]" + ".getSecurityToken", ctx.getSymbolicName());
         throw handleLDAPProviderExceptions(s, principalName, firstException);
      }
      // Only SID-shaped logins get a negative entry. A plain name that was not found is searched
      // again on every call.
      if (isLoginNameSid) { // to avoid looking way too many times for invalid SID logins
         cache.addNegativeForUAT(principalName);
      }
      return null;
   }

   /**
    * FileNet public function to map a FileNet SID to an LDAP user or group name, using the caches
    * and the current security context only.
    * 
    * @param secId
    *           FileNet Security ID to be looked up
    * @return the user or group name matching the ID
    */
   public static String getPrincipalNameQuick(SecurityId secId) {
      // Never calls the providers. It tries the current name cache, then the master cache for a
      // tenant, then the well-known SIDs, then the caller's own SID. Returns null when none of
      // these match.
      DomainContext curCtx = DomainContext.getCurrent();
      DomainContext masCtx = DomainContext.getMaster();

      // try to get a positive entry from the current cache
      LDAPCacheMissCaseWrapper wrapper = new LDAPCacheMissCaseWrapper();
      String principalName = ProviderCache.getInstance(curCtx).getStringPropertyById(secId, "Name", wrapper);
      if (principalName == null && curCtx.isTenant()) {
         // try to get a positive entry from the master cache
         principalName = ProviderCache.getInstance(masCtx).getStringPropertyById(secId, "Name", wrapper);
      }

      // if there's a positive cache entry, return it
      if (principalName != null) {
         return principalName;
      }
      // check for special well-known SIDs
      if (SecurityId.AUTHENTICATED_USERS_ID.equals(secId)) {
         return AUTHENTICATED_USERS_NAME;
      }
      else if (SecurityId.CREATOR_OWNER_ID.equals(secId)) {
         return CREATOR_OWNER_NAME;
      }
      else {
         ServerCallContext scc = CallState.getCallContext();
         if (scc != null && secId != null) {
            SecurityContext sc = CallState.getCallContext().getSecurityContext();
            // The current caller's short name is returned for its own SID, which may be absent
            // from both caches.
            if (sc != null && secId.equals(sc.getCurrentUserSid())) {
               return sc.getShortName();
            }
         }
         return principalName;
      }
   }

   /**
    * FileNet public function to map a FileNet SID to an LDAP user or group name.
    * 
    * @param secId
    *           the FileNet SecurityId for the principal to be found
    * @return String LDAP name of the user or group corresponding to secId
    */
   public static String getPrincipalName(SecurityId secId) {
      return getPrincipalName(secId, false);
   }

   /**
    * Resolves a SID to a principal name. An unresolved SID yields the SID string itself rather
    * than null or an exception; only provider failures and duplicates throw. Both caches are read
    * up front, so a name cached in both domains can be reported as a duplicate.
    */
   public static String getPrincipalName(SecurityId secId, /* @in */boolean isLookupForACL) {
      boolean pchFailed = false;

      Duration pchGetPrincipalNameDuration = PCH.lookupDurationByServerCategory("SecurityProvider", "GetPrincipalName",
            "Requests", "Duration");
      SPNode node = null;

      try {
         if (gTraceEnter && logger.isDetailTraceEnabled()) {
            logger.traceEnter();
         }

         if (PCH.isRunning) {
            pchGetPrincipalNameDuration.start();
            pchGetPrincipalNameRequestsInProgress.incrementValue(1);
         }

         DomainContext curCtx = DomainContext.getCurrent();
         DomainContext masCtx = DomainContext.getMaster();

         LDAPCacheMissCaseWrapper curWrap = new LDAPCacheMissCaseWrapper();
         String curPrinName = ProviderCache.getInstance(curCtx).getStringPropertyById(secId, "Name", curWrap);

         // try to get a positive entry from the master cache
         String masPrinName = null;
         LDAPCacheMissCaseWrapper masWrap = new LDAPCacheMissCaseWrapper();
         if (curCtx.isTenant()) {
            masPrinName = ProviderCache.getInstance(masCtx).getStringPropertyById(secId, "Name", masWrap);
         }

         // if there's a positive cache entry, return it

         if (curPrinName != null && masPrinName != null) {
            // The well-known SIDs may be cached in both domains without counting as duplicates.
            if (SecurityId.AUTHENTICATED_USERS_ID.equals(secId) || SecurityId.CREATOR_OWNER_ID.equals(secId)) {
               return curPrinName;
            }

            // check for duplicates and throw an error if found
            String s = String.format("across domains [%s and %s] ", curCtx.getSymbolicName(), masCtx.getSymbolicName());
            EngineRuntimeException ere = new EngineRuntimeException(ExceptionCode.SECURITY_TOO_MANY_MATCHES, new Object[] {s,
                  "SecurityId", secId.toString()});
            // With duplicate errors disabled, the error is only logged and the current-domain name
            // is returned.
            if (!ProviderUtil.disableDuplicatesError) {
               throw ere;
            }
            else {
               if (logger.isErrorEnabled()) {
                  logger.error("", ere);
               }
            }
            // if duplicate errors are disabled, return the first found
            return curPrinName;
         }
         else if (curPrinName != null) {
            return curPrinName;
         }
         else if (masPrinName != null) {
            return masPrinName;
         }

         // For ACL resolution a negative cache entry is final, and the SID string is returned
         // without going to the providers. A tenant needs negative entries in both caches for
         // this.
         if (isLookupForACL) { // cache the failure case for ACL resolution
            if (curCtx.isTenant()) {
               if (LDAPCacheMissCase.NegativeCacheEntry == curWrap.getLdapCacheMissCase()
                     && LDAPCacheMissCase.NegativeCacheEntry == masWrap.getLdapCacheMissCase()) {
                  if (gTraceEnter && logger.isDetailTraceEnabled()) {
                     String msg = String.format("Return a negative cache entry for SID: %s", secId.toString());
                     logger.traceDetail(msg);
                  }
                  return secId.toString();
               }
            }
            else {
               if (LDAPCacheMissCase.NegativeCacheEntry == curWrap.getLdapCacheMissCase()) {
                  if (gTraceEnter && logger.isDetailTraceEnabled()) {
                     String msg = String.format("Return a negative cache entry for SID: %s", secId.toString());
                     logger.traceDetail(msg);
                  }
                  return secId.toString();
               }
            }
         }

         if (logger.isDetailTraceEnabled()) {
            StringBuffer buf = new StringBuffer();
            buf.append("Domain[").append(curCtx.getSymbolicName()).append("].");
            buf.append("SecurityId: ").append(secId.toString());
            getStackTrace(buf);
            logger.traceDetail(buf.toString());
         }

         // The current-domain providers are skipped whenever its cache already holds a negative
         // entry, even outside ACL lookups.
         if (LDAPCacheMissCase.NegativeCacheEntry != curWrap.getLdapCacheMissCase()) {
            node = fetchPrincipalById(secId, null, null, PrincipalType.UNKNOWN, null, true, curCtx);
            if (node.found != null) {
               ProviderCache.getInstance(curCtx).addPrincipalByName(secId, node.found);
            }
            else if (isLookupForACL) {
               // cache them for ACL resolution use
               ProviderCache.getInstance(curCtx).addPrincipalByName(secId, null); // negative cache
               // entry
            }
         }

         // node stays null when a negative entry skipped the current-domain fetch.
         if (node != null) {
            if (node.found != null) {
               if (node.foundDuplicates) {
                  // we found multiple entries in the current domain.
                  // return the first one found. (A duplicate error was already reported.)
                  return node.found.getProperties().getStringValue("Name");
               }
            }
            else if (node.firstException != null) {
               String s = String.format("Domain[%s]" + ".getPrincipalById", curCtx.getSymbolicName());
               throw handleLDAPProviderExceptions(s, secId.toString(), node.firstException);
            }
         }

         SecurityPrincipal preFound = node == null ? null : node.found;
         // The master search also runs after a current-domain match, with preFound passed in. A
         // second match then makes fetchPrincipalById throw SECURITY_TOO_MANY_MATCHES unless
         // duplicate errors are disabled.
         if (curCtx.isTenant() && LDAPCacheMissCase.NegativeCacheEntry != masWrap.getLdapCacheMissCase()) {
            node = fetchPrincipalById(secId, null, null, PrincipalType.UNKNOWN, preFound, true, masCtx);
            if (node.found != null) {
               ProviderCache.getInstance(masCtx).addPrincipalByName(secId, node.found);
            }
            else if (isLookupForACL) {
               // cache them for ACL resolution use
               ProviderCache.getInstance(masCtx).addPrincipalByName(secId, null); // negative cache
               // entry
            }
         }

         if (preFound != null) {
            // we found exactly one match in the current domain, return it.
            // NOTE: If we found multiple entries in the master domain, an error
            // ("too many matches") has already been reported.
            return preFound.getProperties().getStringValue("Name");
         }
         
         if (node!=null) {
            if (node.found == null) {
               if (node.firstException != null) {
                  String s = String.format("Domain[%s]" + ".getPrincipalById", curCtx.getSymbolicName());
                  throw handleLDAPProviderExceptions(s, secId.toString(), node.firstException);
               }

               // No principal in the master domain either, so the SID string is returned as the
               // name.
               return secId.toString();
            }

            // we found exactly one match in the master domain, return it.
            return node.found.getProperties().getStringValue("Name");
         }
         // Reached when negative cache entries skipped both fetches.
         return secId.toString();
      }
      catch (EngineRuntimeException ex) {
         pchFailed = true;
         throw ex;
      } finally {
         if (PCH.isRunning) {
            if (pchFailed) {
               pchGetPrincipalNameRequestsFailed.recordEvent();
            }

            pchGetPrincipalNameRequestsInProgress.incrementValue(-1);
            pchGetPrincipalNameDuration.stop(true);
         }

         if (gTraceEnter && logger.isDetailTraceEnabled()) {
            logger.traceExit();
         }
      }
   }

   /**
    * Fetches the ShortName property of the User, from ProviderCache if present.
    * 
    * @param principalName
    *           The user's DN that is being used for binding.
    * @return The ShortName property.
    */
   public static String getShortName(String principalName) {
      // A null name returns null before any counter is touched. getShortName, getUserDN and
      // getUser all share the GetUser counters.
      if (principalName == null) {
         return null;
      }

      boolean pchFailed = false;
      Duration pchGetUserDuration = PCH.lookupDurationByServerCategory("SecurityProvider", "GetUser", "Requests", "Duration");

      try {
         if (PCH.isRunning) {
            pchGetUserDuration.start();
            pchGetUserRequestsInProgress.incrementValue(1);
         }

         if (gTraceEnter && logger.isDetailTraceEnabled()) {
            logger.traceEnter();
         }

         if (principalName != null) {
            principalName = J2EEServerUtil.getInstance().getPrincipal(principalName.trim());
         }

         String sn;
         // The cached ShortName property is read by name, so a cached user needs no user object.
         sn = ProviderCache.getCurrent().getStringPropertyByName(principalName, "ShortName");
         if (sn == null && DomainContext.getCurrent().isTenant()) {
            // try user in tenant domain; and failed, then try to get user in master domain.
            sn = ProviderCache.getMaster().getStringPropertyByName(principalName, "ShortName");
         }
         if (sn != null) {
            return sn;
         }

         // On a cache miss the full user is fetched. getUserObject throws E_OBJECT_NOT_FOUND when
         // no domain has the user, so a missing user surfaces as an exception.
         User user = getUserObject(principalName);
         if (user == null) {
            return null;
         }
         return user.get_ShortName();
      }
      catch (EngineRuntimeException ex) {
         pchFailed = true;
         throw ex;
      } finally {
         if (PCH.isRunning) {
            if (pchFailed) {
               pchGetUserRequestsFailed.recordEvent();
            }

            pchGetUserRequestsInProgress.incrementValue(-1);
            pchGetUserDuration.stop(true);
         }
         if (gTraceEnter && logger.isDetailTraceEnabled()) {
            logger.traceExit();
         }
      }
   }

   /**
    * Fetches the DistinguishedName property of the User, from ProviderCache if present.
    * 
    * @param principalName
    *           The user's DN that is being used for binding.
    * @return The DistinguishedName property.
    */
   public static String getUserDN(String principalName) {
      // Same flow as getShortName, reading DistinguishedName instead.
      if (principalName == null) {
         return null;
      }

      boolean pchFailed = false;
      Duration pchGetUserDuration = PCH.lookupDurationByServerCategory("SecurityProvider", "GetUser", "Requests", "Duration");

      try {
         if (PCH.isRunning) {
            pchGetUserDuration.start();
            pchGetUserRequestsInProgress.incrementValue(1);
         }

         if (gTraceEnter && logger.isDetailTraceEnabled()) {
            logger.traceEnter();
         }

         if (principalName != null) {
            principalName = J2EEServerUtil.getInstance().getPrincipal(principalName.trim());
         }

         String dn;
         dn = ProviderCache.getCurrent().getStringPropertyByName(principalName, "DistinguishedName");
         if (dn == null && DomainContext.getCurrent().isTenant()) {
            // try user in tenant domain; and failed, then try to get user in master domain.
            dn = ProviderCache.getMaster().getStringPropertyByName(principalName, "DistinguishedName");
         }
         if (dn != null) {
            return dn;
         }

         User user = getUserObject(principalName);
         if (user == null) {
            return null;
         }
         return user.get_DistinguishedName();
      }
      catch (EngineRuntimeException ex) {
         pchFailed = true;
         throw ex;
      } finally {
         if (PCH.isRunning) {
            if (pchFailed) {
               pchGetUserRequestsFailed.recordEvent();
            }

            pchGetUserRequestsInProgress.incrementValue(-1);
            pchGetUserDuration.stop(true);
         }
         if (gTraceEnter && logger.isDetailTraceEnabled()) {
            logger.traceExit();
         }
      }
   }

   /**
    * FileNet function to lookup an LDAP user by name.
    * 
    * @param userName
    *           the login name of the User to be looked up
    * @return User matching the name
    */
   public static User getUser(String userName) {
      // Checks only user entries, current cache before master cache. A missing user throws
      // E_OBJECT_NOT_FOUND from getUserObject.
      boolean pchFailed = false;
      Duration pchGetUserDuration = PCH.lookupDurationByServerCategory("SecurityProvider", "GetUser", "Requests", "Duration");

      try {
         if (PCH.isRunning) {
            pchGetUserDuration.start();
            pchGetUserRequestsInProgress.incrementValue(1);
         }

         if (gTraceEnter && logger.isDetailTraceEnabled()) {
            logger.traceEnter();
         }

         if (userName != null) {
            userName = J2EEServerUtil.getInstance().getPrincipal(userName.trim());
         }

         // try both the current and master domains for the cached user before getting from LDAP

         // try the current domain first
         User cachedUser = ProviderCache.getCurrent().getUser(userName);
         if (cachedUser == null && DomainContext.getCurrent().isTenant()) {
            // try the master domain second
            cachedUser = ProviderCache.getMaster().getUser(userName);
         }

         // if there's a positive cache entry, return it
         if (null != cachedUser) {
            return cachedUser;
         }

         return getUserObject(userName);
      }
      catch (EngineRuntimeException ex) {
         pchFailed = true;
         throw ex;
      } finally {
         if (PCH.isRunning) {
            if (pchFailed) {
               pchGetUserRequestsFailed.recordEvent();
            }

            pchGetUserRequestsInProgress.incrementValue(-1);
            pchGetUserDuration.stop(true);
         }
         if (gTraceEnter && logger.isDetailTraceEnabled()) {
            logger.traceExit();
         }
      }
   }

   /**
    * FileNet function to lookup an LDAP group by name.
    * 
    * @param groupName
    *           the DN of Group to be looked up
    * @return Group matching the name
    */
   public static Group getGroup(String groupName) {
      boolean pchFailed = false;
      Duration pchGetGroupDuration = PCH.lookupDurationByServerCategory("SecurityProvider", "GetGroup", "Requests", "Duration");

      try {
         if (PCH.isRunning) {
            pchGetGroupDuration.start();
            pchGetGroupRequestsInProgress.incrementValue(1);
         }

         if (gTraceEnter && logger.isDetailTraceEnabled()) {
            logger.traceEnter();
         }

         if (groupName != null) {
            groupName = J2EEServerUtil.getInstance().getPrincipal(groupName.trim());
         }

         DomainContext curCtx = DomainContext.getCurrent();
         DomainContext masCtx = DomainContext.getMaster();

         // try to get a positive entry from either the current cache
         Group cachedGroup = ProviderCache.getInstance(curCtx).getGroup(groupName);
         if (cachedGroup == null && curCtx.isTenant()) {
            // or the master cache
            cachedGroup = ProviderCache.getInstance(masCtx).getGroup(groupName);
         }

         // if there's a positive cache entry, return it
         if (null != cachedGroup) {
            // A cached group with a community DN whose short name equals the requested name is
            // reported as not found, returning null rather than throwing.
            if ((isCommunityShortName(groupName, cachedGroup))) {
               // This is the case when the short name is same as the community groups short name
               return null;
            }
            return cachedGroup;
         }

         if (logger.isDetailTraceEnabled()) {
            StringBuffer buf = new StringBuffer();
            buf.append("Domain[").append(curCtx.getSymbolicName()).append("].");
            buf.append("GroupName: ").append(groupName);
            getStackTrace(buf);
            logger.traceDetail(buf.toString());
         }

         // Search for this group name in the current domain.
         SPNode node = fetchGroup(groupName, null, curCtx);
         // Same current-then-master flow as getSecurityId. A lone current-domain match is still
         // checked against the master domain for duplicates.
         if (node.found != null) {
            if (node.foundDuplicates) {
               // we found multiple entries in the current domain, return the first one found.
               // NOTE: An error, "too many matches", has already been written to the log.
               return (Group) node.found;
            }
         }
         else if (node.firstException != null) {
            String s = String.format("Domain[%s]" + ".getGroup", curCtx.getSymbolicName());
            throw handleLDAPProviderExceptions(s, groupName, node.firstException);
         }

         // if we didn't find it in the current domain, try the master domain
         SecurityPrincipal preFound = node.found;
         if (curCtx.isTenant()) {
            // search the master domain, passing in the secID found in the tenant domain
            // so we can check for duplicates
            node = fetchGroup(groupName, preFound, masCtx);
         }

         if (preFound != null) {
            // we found exactly one match in the current domain, return it.
            // NOTE: If we found multiple entries in the master domain, an error
            // ("too many matches") has already been reported.
            return (Group) preFound;
         }

         if (node.found == null) {
            if (node.firstException != null) {
               String s = String.format("Domain[%s]" + ".getGroup", masCtx.getSymbolicName());
               throw handleLDAPProviderExceptions(s, groupName, node.firstException);
            }

            String s = String.format("%s in Domain %s", groupName, curCtx.getSymbolicName());
            throw new EngineRuntimeException(ExceptionCode.E_OBJECT_NOT_FOUND, null,
                  ExceptionContext.E_PRINCIPAL_NOT_FOUND, new Object[] {s});
         }
         // we found exactly one match in the master domain, return it.
         return (Group) node.found;
      }
      catch (EngineRuntimeException ex) {
         pchFailed = true;
         throw ex;
      } finally {
         if (PCH.isRunning) {
            if (pchFailed) {
               pchGetGroupRequestsFailed.recordEvent();
            }

            pchGetGroupRequestsInProgress.incrementValue(-1);
            pchGetGroupDuration.stop(true);
         }
         if (gTraceEnter && logger.isDetailTraceEnabled()) {
            logger.traceExit();
         }
      }
   }

   /**
    * Fetches the group with the full group scalar property list, so the cached group carries all
    * scalar properties. A duplicate is logged and stops the sweep; the first group found is kept
    * and cached.
    */
   private static SPNode fetchGroup(String groupName, SecurityPrincipal preFound, DomainContext ctx) {
      SPNode node = new SPNode();

      List properties = BaseDirectoryRetriever.getScalarProperties(true);
      List<DirectoryServiceProvider> providers = RealmHelper.getProviders(ctx);
      for (DirectoryServiceProvider provider : providers) {
         try {
            Group group = DirectoryServiceDriver.getNamedGroup(provider, groupName, properties, ctx);
            if (group != null) {
               if (node.found != null) { // group found is non-null
                  node.foundDuplicates = true;
                  if (logger.isErrorEnabled()) {
                     String s = String.format("in domain [%s] ", ctx.getSymbolicName());
                     logger.error("", new EngineRuntimeException(ExceptionCode.SECURITY_TOO_MANY_MATCHES, new Object[] {s,
                           "GroupName", groupName}));
                  }
                  break;
               }
               else { // group found is non-null and node.found is null
                  node.found = group;

                  if (preFound != null) { // group found is non-null and node.found is null and
                     // preFound is non-null
                     node.foundDuplicates = true;
                     if (logger.isErrorEnabled()) {
                        String s = String.format("across domains [%s and %s] ",
                              DomainContext.getCurrent().getSymbolicName(), DomainContext.getMaster().getSymbolicName());
                        logger.error("", new EngineRuntimeException(ExceptionCode.SECURITY_TOO_MANY_MATCHES, new Object[] {s,
                              "GroupName", groupName}));
                     }
                     break;
                  }
               }
            }
         }
         catch (Exception e) {
            if (node.firstException == null) {
               node.firstException = e;
            }

            String s = String.format("Exception when getting group %s in domain %s. ", groupName, ctx.getSymbolicName());
            logger.warn(s, e);
         }
      }
      if (node.found != null) {
         ProviderCache.getInstance(ctx).addGroup(groupName, (Group) node.found);
      }
      return node;
   }

   /**
    * FileNet function to lookup a user or group by name.
    * 
    * @param principalName
    *           the name of the User or Group to be looked up
    * @return User or Group matching the name
    */
   public static SecurityPrincipal getPrincipalByName(String principalName) {
      // All four cache probes happen before any provider call: group then user, current domain
      // before master. A name cached as both group and user therefore resolves to the group.
      boolean pchFailed = false;
      Duration pchGetPrincipalByNameDuration = PCH.lookupDurationByServerCategory("SecurityProvider", "GetPrincipalByName",
            "Requests", "Duration");

      try {
         if (PCH.isRunning) {
            pchGetPrincipalByNameDuration.start();
            pchGetPrincipalByNameRequestsInProgress.incrementValue(1);
         }

         if (gTraceEnter && logger.isDetailTraceEnabled()) {
            logger.traceEnter();
         }

         if (principalName != null) {
            principalName = J2EEServerUtil.getInstance().getPrincipal(principalName.trim());
         }

         DomainContext curCtx = DomainContext.getCurrent();
         DomainContext masCtx = DomainContext.getMaster();

         // Since we do not have the user/group information, try each type in each domain before
         // calling LDAP.
         // First, try a group in the current domain.
         Group cachedGroup = ProviderCache.getInstance(curCtx).getGroup(principalName);
         if (null != cachedGroup) {
            if ((isCommunityShortName(principalName, cachedGroup))) {
               // This is the case when the short name is same as the community groups short name
               return null;
            }
            return cachedGroup;
         }

         // Next, try a user in the current domain.
         User cachedUser = ProviderCache.getInstance(curCtx).getUser(principalName);
         if (null != cachedUser) {
            return cachedUser;
         }

         // Next, try a group in the master domain.
         cachedGroup = ProviderCache.getInstance(masCtx).getGroup(principalName);
         if (null != cachedGroup) {
            if ((isCommunityShortName(principalName, cachedGroup))) {
               // This is the case when the short name is same as the community groups short name
               return null;
            }
            return cachedGroup;
         }

         // Finally, try a user in the master domain.
         cachedUser = ProviderCache.getInstance(masCtx).getUser(principalName);
         if (null != cachedUser) {
            return cachedUser;
         }

         if (logger.isDetailTraceEnabled()) {
            StringBuffer buf = new StringBuffer();
            buf.append("Domain[").append(curCtx.getSymbolicName()).append("].");
            buf.append("PrincipalName: ").append(principalName);
            getStackTrace(buf);
            logger.traceDetail(buf.toString());
         }

         // Search for this principal name in the current domain.
         SPNode node = fetchPrincipalByName(principalName, null, curCtx);
         if (node.found != null) {
            if (node.foundDuplicates) {
               // we found multiple entries in the current domain, return the first one found.
               // NOTE: An error, "too many matches", has already been written to the log.
               return node.found;
            }
         }
         else if (node.firstException != null) {
            String s = String.format("Domain[%s]" + ".getPrincipalByName", curCtx.getSymbolicName());
            throw handleLDAPProviderExceptions(s, principalName, node.firstException);
         }

         // if we didn't find it in the current domain, try the master domain
         SecurityPrincipal preFound = node.found;
         if (curCtx.isTenant()) {
            // search the master domain, passing in the secID found in the tenant domain
            // so we can check for duplicates
            node = fetchPrincipalByName(principalName, preFound, masCtx);
         }

         if (preFound != null) {
            // we found exactly one match in the current domain, return it.
            // NOTE: If we found multiple entries in the master domain, an error
            // ("too many matches") has already been reported.
            return preFound;
         }

         if (node.found == null) {
            if (node.firstException != null) {
               String s = String.format("Domain[%s]" + ".getPrincipalByName", masCtx.getSymbolicName());
               throw handleLDAPProviderExceptions(s, principalName, node.firstException);
            }

            String s = String.format("%s in Domain %s", principalName, curCtx.getSymbolicName());
            throw new EngineRuntimeException(ExceptionCode.E_OBJECT_NOT_FOUND, null,
                  ExceptionContext.E_PRINCIPAL_NOT_FOUND, new Object[] {s});
         }

         // we found exactly one match in the master domain, return it.
         return node.found;
      }
      catch (EngineRuntimeException ex) {
         pchFailed = true;
         throw ex;
      } finally {
         if (PCH.isRunning) {
            if (pchFailed) {
               pchGetPrincipalByNameRequestsFailed.recordEvent();
            }

            pchGetPrincipalByNameRequestsInProgress.incrementValue(-1);
            pchGetPrincipalByNameDuration.stop(true);
         }
         if (gTraceEnter && logger.isDetailTraceEnabled()) {
            logger.traceExit();
         }
      }
   }

   /**
    * A match is cached under principalName in the group or the user cache according to its runtime
    * type.
    */
   private static SPNode fetchPrincipalByName(String principalName, SecurityPrincipal preFound, DomainContext ctx) {
      SPNode node = new SPNode();

      List<DirectoryServiceProvider> providers = RealmHelper.getProviders(ctx);
      for (DirectoryServiceProvider provider : providers) {
         try {
            SecurityPrincipal principal = DirectoryServiceDriver.getPrincipalFromName(provider, principalName, null, ctx);
            if (principal != null) {
               if (node.found != null) { // principal found is non-null
                  node.foundDuplicates = true;
                  if (logger.isErrorEnabled()) {
                     String s = String.format("in domain [%s] ", ctx.getSymbolicName());
                     logger.error("", new EngineRuntimeException(ExceptionCode.SECURITY_TOO_MANY_MATCHES, new Object[] {s,
                           "PrincipalName", principalName}));
                  }
                  break;
               }
               else { // principal found is non-null and node.found is null
                  node.found = principal;

                  if (preFound != null) { // principal found is non-null and node.found is null and
                     // preFound is non-null
                     node.foundDuplicates = true;
                     if (logger.isErrorEnabled()) {
                        String s = String.format("across domains [%s and %s] ",
                              DomainContext.getCurrent().getSymbolicName(), DomainContext.getMaster().getSymbolicName());
                        logger.error("", new EngineRuntimeException(ExceptionCode.SECURITY_TOO_MANY_MATCHES, new Object[] {s,
                              "PrincipalName", principalName}));
                     }
                     break;
                  }
               }
            }
         }
         catch (Exception e) {
            if (node.firstException == null) {
               node.firstException = e;
            }

            String s = String.format("Exception when getting principal %s in domain %s. ", principalName, ctx.getSymbolicName());
            logger.warn(s, e);
         }
      }
      if (node.found != null) {
         if (node.found instanceof Group) {
            ProviderCache.getInstance(ctx).addGroup(principalName, (Group) node.found);
         }
         else {
            ProviderCache.getInstance(ctx).addUser(principalName, (User) node.found);
         }
      }
      return node;
   }

   /**
    * FileNet function to get the RealmSet of the current domain and, for a tenant, the master
    * domain
    * 
    * @return RealmSet of all realms
    */
   public static RealmSet getAllRealms() {
      // Current-domain realms come first, then the master's for a tenant. Each RealmInfo is handed
      // to getRealm so the realm is not looked up again. Each of those calls also counts in the
      // GetRealm counters.
      boolean pchFailed = false;
      Duration pchGetAllRealmsDuration = PCH.lookupDurationByServerCategory("SecurityProvider", "GetAllRealms", "Requests",
            "Duration");

      try {
         if (PCH.isRunning) {
            pchGetAllRealmsDuration.start();
            pchGetAllRealmsRequestsInProgress.incrementValue(1);
         }

         if (gTraceEnter && logger.isDetailTraceEnabled()) {
            logger.traceEnter();
         }

         ArrayList realmList = new ArrayList();

         DomainContext curCtx = DomainContext.getCurrent();
         DomainContext masCtx = DomainContext.getMaster();

         // find all the realms assigned to the current domain first
         List<RealmInfo> curRealmInfos = RealmHelper.getRealmInfos(curCtx);
         for (RealmInfo realmInfo : curRealmInfos) {
            String realmName = realmInfo.getRealmName();
            // make a new realm object for the realm name
            realmList.add(getRealm(realmName, realmInfo));
         }

         if (curCtx.isTenant()) {
            // also find all the realms assigned to the master domain
            List<RealmInfo> masRealmInfos = RealmHelper.getRealmInfos(masCtx);
            for (RealmInfo realmInfo : masRealmInfos) {
               String realmName = realmInfo.getRealmName();
               // make a new realm object for the realm name
               realmList.add(getRealm(realmName, realmInfo));
            }
         }

         // return a SubSet based in the realm list
         return (RealmSet) new SubSetImpl(Realm.class, realmList);
      }
      catch (EngineRuntimeException ex) {
         pchFailed = true;
         throw ex;
      } finally {
         if (PCH.isRunning) {
            if (pchFailed) {
               pchGetAllRealmsRequestsFailed.recordEvent();
            }

            pchGetAllRealmsRequestsInProgress.incrementValue(-1);
            pchGetAllRealmsDuration.stop(true);
         }
         if (gTraceEnter && logger.isDetailTraceEnabled()) {
            logger.traceExit();
         }
      }
   }

   /**
    * FileNet public function to get the Realm object for an LDAP providers realm name.
    * 
    * @param realmName
    *           the realm name
    * @return the FileNet Realm object for the realm
    */
  public static Realm getRealm(String realmName) {
    return getRealm(realmName, null);
  }

  public static Realm getRealm(String realmName, RealmInfo realmInfo){
    // FileNet public function to get the Realm object for an LDAP providers realm name.
    boolean pchFailed = false;
    Duration pchGetRealmDuration = PCH.lookupDurationByServerCategory("SecurityProvider",
          "GetRealm", "Requests", "Duration");
    try {
       if (PCH.isRunning) {
          pchGetRealmDuration.start();
          pchGetRealmRequestsInProgress.incrementValue(1);
       }

       if (gTraceEnter && logger.isDetailTraceEnabled()) {
          logger.traceEnter();
       }

      // The realm is looked up and named by its normalized DN; the error message keeps the name as
      // given.
      String normalizedRealm = ProviderUtil.normalizeDN(realmName);

      // Validate Realm
       if(realmInfo==null){
         realmInfo = RealmHelper.getRealmInfo(normalizedRealm);
       }
      if (realmInfo == null) {
         throw new EngineRuntimeException(ExceptionCode.E_OBJECT_NOT_FOUND, (Object[]) null, ExceptionContext.SECURITY_REALM_NOT_FOUND, new Object[]{ realmName });
      }

       // Each call builds a new Realm object whose only property is Name.
       RealmImpl realm = (RealmImpl) EngineObjectFactory.getInstance("Realm", normalizedRealm);
       PropertiesImpl props = new PropertiesImpl();
       props.put(new PropertyStringImpl("Name", normalizedRealm, (byte) 1));
       EngineObjectFactory.initialize(realm, props, null);

      return (Realm) realm;
    }
    catch (EngineRuntimeException ex) {
       pchFailed = true;
       throw ex;
    } finally {
       if (PCH.isRunning) {
          if (pchFailed) {
             pchGetRealmRequestsFailed.recordEvent();
          }

          pchGetRealmRequestsInProgress.incrementValue(-1);
          pchGetRealmDuration.stop(true);
       }
       if (gTraceEnter && logger.isDetailTraceEnabled()) {
          logger.traceExit();
       }
    }
  }
  /**
    * FileNet function to get the Realm for a FileNet SID
    * 
    * @param secId
    *           FileNet SecurityId for the principal
    * @return Realm of the user or group represented by secId
    */
   public static Realm getRealmByPrincipalId(SecurityId secId) {
      // A null SID from a static server context is rejected before any counter starts.
      if (secId == null && CallState.getCallContext().getSecurityContext().isStaticContext()) {
         throw new EngineRuntimeException(ExceptionCode.E_OBJECT_NOT_FOUND, (Object[]) null,
               ExceptionContext.E_PRINCIPAL_NOT_FOUND, new Object[] {"[Server]"});
      }

      boolean pchFailed = false;
      Duration pchGetRealmByPrincipalIdDuration = PCH.lookupDurationByServerCategory("SecurityProvider",
            "GetRealmByPrincipalId", "Requests", "Duration");

      try {
         if (PCH.isRunning) {
            pchGetRealmByPrincipalIdDuration.start();
            pchGetRealmByPrincipalIdRequestsInProgress.incrementValue(1);
         }

         if (gTraceEnter && logger.isDetailTraceEnabled()) {
            logger.traceEnter();
         }

         DomainContext curCtx = DomainContext.getCurrent();
         DomainContext masCtx = DomainContext.getMaster();

         if (logger.isDetailTraceEnabled()) {
            StringBuffer buf = new StringBuffer();
            buf.append("Domain[").append(curCtx.getSymbolicName()).append("].");
            buf.append("SecurityId: ").append(secId.toString());
            getStackTrace(buf);
            logger.traceDetail(buf.toString());
         }

         // Search for this SID in the current domain.
         RealmNode node = fetchRealmByPrincipalId(secId, null, curCtx);
         if (node.found != null) {
            if (node.foundDuplicates) {
               // we found multiple entries in the current domain, return the first one found.
               // NOTE: An error, "too many matches", has already been written to the log.
               return node.found;
            }
         }
         else if (node.firstException != null) {
            String s = String.format("Domain[%s]" + ".getRealmByPrincipalId", curCtx.getSymbolicName());
            throw handleLDAPProviderExceptions(s, secId.toString(), node.firstException);
         }

         // if we didn't find it in the current domain, try the master domain
         Realm preFound = node.found;
         if (curCtx.isTenant()) {
            // search the master domain, passing in the secID found in the tenant domain
            // so we can check for duplicates
            node = fetchRealmByPrincipalId(secId, preFound, masCtx);
         }

         if (preFound != null) {
            // we found exactly one match in the current domain, return it.
            // NOTE: If we found multiple entries in the master domain, an error
            // ("too many matches") has already been reported.
            return preFound;
         }

         if (node.found == null) {
            if (node.firstException != null) {
               String s = String.format("Domain[%s]" + ".getRealmByPrincipalId", masCtx.getSymbolicName());
               throw handleLDAPProviderExceptions(s, secId.toString(), node.firstException);
            }

            String s = String.format("%s in Domain %s", secId.toString(), curCtx.getSymbolicName());
            throw new EngineRuntimeException(ExceptionCode.E_OBJECT_NOT_FOUND, null,
                  ExceptionContext.E_PRINCIPAL_NOT_FOUND, new Object[] {s});
         }
         // we found exactly one match in the master domain, return it.
         return node.found;
      }
      catch (EngineRuntimeException ex) {
         pchFailed = true;
         throw ex;
      } finally {
         if (PCH.isRunning) {
            if (pchFailed) {
               pchGetRealmByPrincipalIdRequestsFailed.recordEvent();
            }

            pchGetRealmByPrincipalIdRequestsInProgress.incrementValue(-1);
            pchGetRealmByPrincipalIdDuration.stop(true);
         }
         if (gTraceEnter && logger.isDetailTraceEnabled()) {
            logger.traceExit();
         }
      }
   }

   /**
    * Any second realm match, within ctx or against preFound, becomes SECURITY_TOO_MANY_MATCHES.
    * Unless ProviderUtil.disableDuplicatesError is set, that error is thrown after the loop;
    * otherwise it is logged and the first realm kept. A getRealm failure on a name a provider
    * returned is handled like any provider exception.
    */
   private static RealmNode fetchRealmByPrincipalId(SecurityId secId, Realm preFound, DomainContext ctx) {
      RealmNode node = new RealmNode();

      List<DirectoryServiceProvider> providers = RealmHelper.getProviders(ctx);
      EngineRuntimeException duplicatesError = null;
      Realm realm = null;
      for (DirectoryServiceProvider provider : providers) {
         try {
            String realmName = DirectoryServiceDriver.getRealmByPrincipalSid(provider, secId);
            if (realmName != null) {
               realm = getRealm(realmName);
               if (node.found == null) { 
                  node.found = realm;

                  if (preFound != null) {
                     node.foundDuplicates = true;
                     String s = String.format("across domains [%s and %s] ",
                           DomainContext.getCurrent().getSymbolicName(), DomainContext.getMaster().getSymbolicName());
                     EngineRuntimeException ere =
                        new EngineRuntimeException(ExceptionCode.SECURITY_TOO_MANY_MATCHES, 
                           new Object[] {s, "SecurityId", secId.toString()});
                     if (!ProviderUtil.disableDuplicatesError) {
                        duplicatesError = ere;
                     }
                     else {
                        if (logger.isErrorEnabled()) { 
                           logger.error("", ere);
                        }
                     }
                     break;
                  }
               } else { 
                  node.foundDuplicates = true;
                  String s = String.format("in domain [%s] ", ctx.getSymbolicName());
                  EngineRuntimeException ere = 
                     new EngineRuntimeException(ExceptionCode.SECURITY_TOO_MANY_MATCHES, 
                        new Object[] {s, "SecurityId", secId.toString()});
                  if (!ProviderUtil.disableDuplicatesError) {
                     duplicatesError = ere;
                  }
                  else {
                     if (logger.isErrorEnabled()) {
                        logger.error("", ere);
                     }
                  }
                  break;
               }
            }
         }
         catch (Exception e) {
            if (node.firstException == null) {
               node.firstException = e;
            }

            String s = String.format("Exception when getting group %s in domain %s. ", secId.toString(), ctx.getSymbolicName());
            logger.warn(s, e);
         }
      }
      if (duplicatesError != null) {
         // The duplicate error replaces the normal result even though node.found is already set.
         throw duplicatesError;
      }
      return node;
   }

   /**
    * FileNet function to search a specific realm for users
    * 
    * @param realm
    *           the LDAP realm name to be searched
    * @param searchPattern
    *           the pattern to match
    * @param searchType
    *           exact, begins with, or contains
    * @param searchAttribute
    *           the FileNet property to be searched
    * @param sort
    *           sort order
    * @param pageSize
    *           max number of users to return
    * @param continueFrom
    *           continuation ID for multi-part searches
    * @param scalarPropNames
    *           properties to be filled in
    * @return A page (continuation of not) of Users
    */
   public static PrincipalSet findUsers(String realm, String searchPattern, PrincipalSearchType searchType,
         PrincipalSearchAttribute searchAttribute, PrincipalSearchSortType sort, int pageSize, String continueFrom,
         ArrayList scalarPropNames) {

      // The realm is resolved before the counters start, so an unknown realm is not counted as a
      // failed FindUsers request. When a tenant's own domain lacks the realm, ctx switches to the
      // master, so the cache and the search below both run in the domain that owns it.
      String normalizedRealm = ProviderUtil.normalizeDN(realm);
      DomainContext ctx = DomainContext.getCurrent();
      RealmInfo realmInfo = RealmHelper.getRealmInfoMap(ctx).get(normalizedRealm);
      if (realmInfo == null && ctx.isTenant()) {
         ctx = DomainContext.getMaster();
         realmInfo = RealmHelper.getRealmInfoMap(ctx).get(normalizedRealm);
      }
      if (realmInfo == null) {
         String s = String.format("%s in Domain %s", realm, DomainContext.getCurrent().getSymbolicName());
         throw new EngineRuntimeException(ExceptionCode.E_OBJECT_NOT_FOUND, (Object[]) null,
               ExceptionContext.SECURITY_REALM_NOT_FOUND, new Object[] {s});
      }

      boolean pchFailed = false;
      Duration pchFindUsersDuration = PCH.lookupDurationByServerCategory("SecurityProvider", "FindUsers", "Requests",
            "Duration");

      try {
         if (PCH.isRunning) {
            pchFindUsersDuration.start();
            pchFindUsersRequestsInProgress.incrementValue(1);
         }

         if (gTraceEnter && logger.isDetailTraceEnabled()) {
            logger.traceEnter();
         }

         // NONE values become null before they reach the cache test and the driver.
         if (searchType == PrincipalSearchType.NONE) {
            searchType = null;
         }
         if (searchAttribute == PrincipalSearchAttribute.NONE) {
            searchAttribute = null;
         }
         if (sort == PrincipalSearchSortType.NONE) {
            sort = null;
         }

         PrincipalSet ps = new PrincipalSet();
         ProviderCache cache = ProviderCache.getInstance(ctx);
         if (searchType == PrincipalSearchType.EXACT && searchAttribute == PrincipalSearchAttribute.SHORT_NAME) {
            // The cache key is the raw pattern followed by the realm as passed, not the normalized
            // realm. Pattern "jdoe" with realm "dc=x" gives the key "jdoedc=x". The same key is
            // used when caching below.
            String name = searchPattern + realm;
            User cachedUser = cache.getUser(name);
            if (null != cachedUser) {
               ArrayList principals = new ArrayList(1);
               principals.add(cachedUser);
               SecurityPrincipalSet spSet = new SubSetImpl(SecurityPrincipal.class, principals);
               ps.spSet = spSet;
               ps.continueFrom = null;
               ps.fromCache = true;
               return ps;
            }

            // load all user scalar properties since this user doesn't exist in the cache. When this
            // user is added to the cache,
            // later on, none of the scalar properties is "SKELETON".
            scalarPropNames = BaseDirectoryRetriever.getScalarProperties(false);
         }

         ps = DirectoryServiceDriver.searchUsers(realmInfo.getProvider(), normalizedRealm, searchPattern, searchType,
               searchAttribute, sort, pageSize, continueFrom, scalarPropNames, ctx);
         // fromCache is set for every exact short-name search, including when the result came from
         // the provider.
         if (searchType == PrincipalSearchType.EXACT && searchAttribute == PrincipalSearchAttribute.SHORT_NAME) {
            ps.fromCache = true;
            Iterator it = ps.spSet.iterator();
            if (it.hasNext()) {
               User user = (User) it.next();
               // Only a single exact match is cached. Zero or several matches leave the cache
               // untouched.
               if (!it.hasNext()) { // only one found => add to cache
                  String name = searchPattern + realm;
                  cache.addUser(name, user);
               }
            }
         }

         return ps;
      }
      catch (EngineRuntimeException ex) {
         pchFailed = true;
         throw ex;
      } finally {
         if (PCH.isRunning) {
            if (pchFailed) {
               pchFindUsersRequestsFailed.recordEvent();
            }

            pchFindUsersRequestsInProgress.incrementValue(-1);
            pchFindUsersDuration.stop(true);
         }
         if (gTraceEnter && logger.isDetailTraceEnabled()) {
            logger.traceExit();
         }
      }
   }

   /**
    * FileNet function to search a specific realm for groups
    * 
    * @param realm
    *           the FileNet realm name to be searched
    * @param searchPattern
    *           the pattern to match
    * @param searchType
    *           exact, begins with, or contains
    * @param searchAttribute
    *           the FileNet property to be searched
    * @param sort
    *           sort order
    * @param pageSize
    *           max number of groups to return
    * @param continueFrom
    *           continuation ID for multi-part searches
    * @param scalarPropNames
    *           properties to be filled in
    * @return A page (continuation of not) of Groups
    */
   public static PrincipalSet findGroups(String realm, String searchPattern, PrincipalSearchType searchType,
         PrincipalSearchAttribute searchAttribute, PrincipalSearchSortType sort, int pageSize, String continueFrom,
         ArrayList scalarPropNames) {

      // Same realm resolution and realm-not-found handling as findUsers.
      String normalizedRealm = ProviderUtil.normalizeDN(realm);
      DomainContext ctx = DomainContext.getCurrent();
      RealmInfo realmInfo = RealmHelper.getRealmInfoMap(ctx).get(normalizedRealm);
      if (realmInfo == null && ctx.isTenant()) {
         ctx = DomainContext.getMaster();
         realmInfo = RealmHelper.getRealmInfoMap(ctx).get(normalizedRealm);
      }
      if (realmInfo == null) {
         String s = String.format("%s in Domain %s", realm, DomainContext.getCurrent().getSymbolicName());
         throw new EngineRuntimeException(ExceptionCode.E_OBJECT_NOT_FOUND, (Object[]) null,
               ExceptionContext.SECURITY_REALM_NOT_FOUND, new Object[] {s});
      }

      boolean pchFailed = false;
      Duration pchFindGroupsDuration = PCH.lookupDurationByServerCategory("SecurityProvider", "FindGroups", "Requests",
            "Duration");

      try {
         if (PCH.isRunning) {
            pchFindGroupsDuration.start();
            pchFindGroupsRequestsInProgress.incrementValue(1);
         }

         if (gTraceEnter && logger.isDetailTraceEnabled()) {
            logger.traceEnter();
         }

         if (searchType == PrincipalSearchType.NONE) {
            searchType = null;
         }
         if (searchAttribute == PrincipalSearchAttribute.NONE) {
            searchAttribute = null;
         }
         if (sort == PrincipalSearchSortType.NONE) {
            sort = null;
         }

         PrincipalSet ps = new PrincipalSet();
         ProviderCache cache = ProviderCache.getInstance(ctx);
         if (searchType == PrincipalSearchType.EXACT && searchAttribute == PrincipalSearchAttribute.SHORT_NAME) {
            String name = searchPattern + realm;
            Group cachedGroup = cache.getGroup(name);

            // if there's a positive cache entry, return it
            if (null != cachedGroup) {
               // A community group matching by short name returns null rather than an empty set,
               // so callers must accept null.
               if ((isCommunityShortName(searchPattern, cachedGroup))) {
                  // This is the case when the short name is same as the community groups short name
                  return null;
               }
               ArrayList principals = new ArrayList();
               principals.add(cachedGroup);
               SecurityPrincipalSet spSet = new SubSetImpl(SecurityPrincipal.class, principals);
               ps.spSet = spSet;
               ps.continueFrom = null;
               ps.fromCache = true;
               return ps;
            }

            // load all group scalar properties since this group doesn't exist in the cache. When
            // this group is added to the cache,
            // later on, none of the scalar properties is "SKELETON".
            scalarPropNames = BaseDirectoryRetriever.getScalarProperties(true);
         }

         ps = DirectoryServiceDriver.searchGroups(realmInfo.getProvider(), normalizedRealm, searchPattern, searchType,
               searchAttribute, sort, pageSize, continueFrom, scalarPropNames, ctx);
         if (searchType == PrincipalSearchType.EXACT && searchAttribute == PrincipalSearchAttribute.SHORT_NAME) {
            ps.fromCache = true;
            Iterator it = ps.spSet.iterator();
            if (it.hasNext()) {
               Group group = (Group) it.next();
               // Only a single exact match is cached, under the same pattern-plus-realm key as the
               // probe above.
               if (!it.hasNext()) { // only one found => add to cache
                  String name = searchPattern + realm;
                  cache.addGroup(name, group);
               }
            }
         }

         return ps;
      }
      catch (EngineRuntimeException ex) {
         pchFailed = true;
         throw ex;
      } finally {
         if (PCH.isRunning) {
            if (pchFailed) {
               pchFindGroupsRequestsFailed.recordEvent();
            }

            pchFindGroupsRequestsInProgress.incrementValue(-1);
            pchFindGroupsDuration.stop(true);
         }
         if (gTraceEnter && logger.isDetailTraceEnabled()) {
            logger.traceExit();
         }
      }
   }

   /**
    * FileNet function to lookup a user or group by ID.
    * 
    * @param secId
    *           the FileNet Security ID of the User or Group to be looked up
    * @param prinType
    *           the kind of principal to be looked up
    * @return User or Group matching the ID
    */
   public static SecurityPrincipal getPrincipalById(SecurityId secId, PrincipalType prinType) {
      return getPrincipalById(secId, prinType, false);
   }

   /**
    * Unlike getPrincipalByName, a SID that is not found returns null rather than throwing. Only
    * provider failures and duplicates throw. prinType is passed on to each provider.
    */
   public static SecurityPrincipal getPrincipalById(SecurityId secId, /* @in */PrincipalType prinType,
         /* @in */boolean isLookupForACL) {
      // a null secId is only rejected in a static (server) security context
      if (secId == null && CallState.getCallContext().getSecurityContext().isStaticContext()) {
         throw new EngineRuntimeException(ExceptionCode.E_OBJECT_NOT_FOUND, (Object[]) null,
               ExceptionContext.E_PRINCIPAL_NOT_FOUND, new Object[] {"[Server]"});
      }

      Duration pchGetPrincipalByIdDuration = PCH.lookupDurationByServerCategory("SecurityProvider", "GetPrincipalById",
            "Requests", "Duration");

      try {
         if (PCH.isRunning) {
            pchGetPrincipalByIdDuration.start();
            pchGetPrincipalByIdRequestsInProgress.incrementValue(1);
         }

         if (gTraceEnter && logger.isDetailTraceEnabled()) {
            logger.traceEnter();
         }

         DomainContext curCtx = DomainContext.getCurrent();
         DomainContext masCtx = DomainContext.getMaster();

         // try to get a positive entry from the current cache
         LDAPCacheMissCaseWrapper curWrap = new LDAPCacheMissCaseWrapper();
         SecurityPrincipal curSP = ProviderCache.getInstance(curCtx).getPrincipalById(secId, curWrap);

         SecurityPrincipal masSP = null;
         LDAPCacheMissCaseWrapper masWrap = new LDAPCacheMissCaseWrapper();
         if (curCtx.isTenant()) {
            masSP = ProviderCache.getInstance(masCtx).getPrincipalById(secId, masWrap);
         }

         // Duplicate handling matches getPrincipalName. The well-known SIDs may sit in both
         // caches; any other SID throws unless duplicate errors are disabled.
         if (curSP != null && masSP != null) {
            if (SecurityId.AUTHENTICATED_USERS_ID.equals(secId) || SecurityId.CREATOR_OWNER_ID.equals(secId)) {
               return curSP;
            }

            String s = String.format("across domains [%s and %s] ", curCtx.getSymbolicName(), masCtx.getSymbolicName());
            EngineRuntimeException ere = new EngineRuntimeException(ExceptionCode.SECURITY_TOO_MANY_MATCHES, new Object[] {s,
                  "SecurityId", secId.toString()});
            if (!ProviderUtil.disableDuplicatesError) {
               throw ere;
            }
            else {
               if (logger.isErrorEnabled()) {
                  logger.error("", ere);
               }
            }
            return curSP;
         }
         else if (curSP != null) {
            return curSP;
         }
         else if (masSP != null) {
            return masSP;
         }

         // For an ACL lookup a negative entry ends the search with null. A tenant needs negative
         // entries in both caches for this.
         if (isLookupForACL) { // cache the failure case for ACL
            if (curCtx.isTenant()) {
               if (LDAPCacheMissCase.NegativeCacheEntry == curWrap.getLdapCacheMissCase()
                     && LDAPCacheMissCase.NegativeCacheEntry == masWrap.getLdapCacheMissCase()) {
                  if (gTraceEnter && logger.isDetailTraceEnabled()) {
                     String msg = String.format("Return a negative cache entry for SID: %s", secId.toString());
                     logger.traceDetail(msg);
                  }
                  return null;
               }
            }
            else {
               if (LDAPCacheMissCase.NegativeCacheEntry == curWrap.getLdapCacheMissCase()) {
                  if (gTraceEnter && logger.isDetailTraceEnabled()) {
                     String msg = String.format("Return a negative cache entry for SID: %s", secId.toString());
                     logger.traceDetail(msg);
                  }
                  return null;
               }
            }
         }

         if (logger.isDetailTraceEnabled()) {
            StringBuffer buf = new StringBuffer();
            buf.append("Domain[").append(curCtx.getSymbolicName()).append("].");
            buf.append("SecurityId: ").append(secId.toString());
            getStackTrace(buf);
            logger.traceDetail(buf.toString());
         }

         SPNode node = null;
         if (LDAPCacheMissCase.NegativeCacheEntry != curWrap.getLdapCacheMissCase()) {
            node = fetchPrincipalById(secId, null, null, prinType, null, true, curCtx);
            if (node.found != null) {
               ProviderCache.getInstance(curCtx).addPrincipalByName(secId, node.found);
            }
            else if (isLookupForACL) {
               // cache them for ACL resolution use
               ProviderCache.getInstance(curCtx).addPrincipalByName(secId, null); // negative cache
               // entry
            }
         }

         if (node != null) { // fetch princial by ID was called in curctx
            if (node.found != null) {
               if (node.foundDuplicates) {
                  // we found multiple entries in the current domain.
                  // return the first one found. (A duplicate error was already reported.)
                  return node.found;
               }
            }
            else if (node.firstException != null) {
               String s = String.format("Domain[%s]" + ".getPrincipalById", curCtx.getSymbolicName());
               throw handleLDAPProviderExceptions(s, secId.toString(), node.firstException);
            }
         }

         SecurityPrincipal preFound = node == null ? null : node.found;
         if (curCtx.isTenant() && LDAPCacheMissCase.NegativeCacheEntry != masWrap.getLdapCacheMissCase()) {
            node = fetchPrincipalById(secId, null, null, prinType, preFound, true, masCtx);
            if (node.found != null) {
               ProviderCache.getInstance(masCtx).addPrincipalByName(secId, node.found);
            }
            else if (isLookupForACL) {
               // cache them for ACL resolution use
               ProviderCache.getInstance(masCtx).addPrincipalByName(secId, null); // negative cache
               // entry
            }
         }

         if (preFound != null) {
            // we found exactly one match in the current domain, return it.
            // NOTE: If we found multiple entries in the master domain, an error
            // ("too many matches") has already been reported.
            return preFound;
         }

         // node is null only when negative cache entries skipped both fetches.
         if (node == null) {
            return null;
         }

         if (node.found == null) {
            if (node.firstException != null) {
               String s = String.format("Domain[%s]" + ".getPrincipalById", curCtx.getSymbolicName());
               throw handleLDAPProviderExceptions(s, secId.toString(), node.firstException);
            }

            return null;
         }

         // we found exactly one match in the master domain, return it.
         return node.found;
      }
      catch (EngineRuntimeException ex) {
         // The failed counter is recorded here directly instead of through a flag. The in-progress
         // meter is still decremented in finally.
         if (PCH.isRunning) {
            pchGetPrincipalByIdRequestsFailed.recordEvent();
         }

         throw ex;
      } finally {
         if (PCH.isRunning) {
            pchGetPrincipalByIdRequestsInProgress.incrementValue(-1);
            pchGetPrincipalByIdDuration.stop(true);
         }

         if (gTraceEnter && logger.isDetailTraceEnabled()) {
            logger.traceExit();
         }
      }
   }

   /**
    * Looks a SID up across ctx's providers. With checkDuplicates false, the first match wins. With
    * it true, a second match in ctx, or any match when preFound is set, is a duplicate. That
    * duplicate is thrown after the loop unless duplicate errors are disabled.
    */
   private static SPNode fetchPrincipalById(SecurityId secId,
            String unevalProperty,
            ArrayList scalarPropNames,
            PrincipalType prinType,
            SecurityPrincipal preFound,
            boolean checkDuplicates,
            DomainContext ctx) {
      SPNode node = new SPNode();

      // The well-known SIDs come back as the built-in principals without any provider call, for
      // every domain.
      if (SecurityId.AUTHENTICATED_USERS_ID.equals(secId)) {
         node.found = authenticatedUsers;
         return node;
      }
      else if (SecurityId.CREATOR_OWNER_ID.equals(secId)) {
         node.found = creatorOwner;
         return node;
      }

      List<DirectoryServiceProvider> providers = RealmHelper.getProviders(ctx);
      EngineRuntimeException duplicatesError = null;
      for (DirectoryServiceProvider provider : providers) {
         try {
            SecurityPrincipal sp = DirectoryServiceDriver.getPrincipalFromId(provider, secId, prinType, unevalProperty,
                  scalarPropNames, ctx);
            if (sp != null) {
               if (checkDuplicates) {
                  if (node.found == null) { 
                     node.found = sp;

                     if (preFound != null) {
                        node.foundDuplicates = true;
                        String s = String.format("across domains [%s and %s] ",
                              DomainContext.getCurrent().getSymbolicName(), DomainContext.getMaster().getSymbolicName());
                        EngineRuntimeException ere =
                           new EngineRuntimeException(ExceptionCode.SECURITY_TOO_MANY_MATCHES, 
                              new Object[] {s, "SecurityId", secId.toString()});
                        if (!ProviderUtil.disableDuplicatesError) {
                           duplicatesError = ere;
                           break;
                        }
                        else {
                           if (logger.isErrorEnabled()) {
                              logger.error("", ere);
                           }
                        }
                        break;
                     }
                  } else { 
                     node.foundDuplicates = true;
                     String s = String.format("in domain [%s] ", ctx.getSymbolicName());
                     EngineRuntimeException ere = 
                        new EngineRuntimeException(ExceptionCode.SECURITY_TOO_MANY_MATCHES, 
                           new Object[] {s, "SecurityId", secId.toString()});
                     if (!ProviderUtil.disableDuplicatesError) {
                        duplicatesError = ere;
                        break;
                     }
                     else {
                        if (logger.isErrorEnabled()) {
                           logger.error("", ere);
                        }
                     }
                     break;
                  }
               }
               else {
                  node.found = sp;
                  break;
               }
            }
         }
         catch (Exception e) {
            if (node.firstException == null) {
               node.firstException = e;
            }

            String s = String.format("Exception when getting principal %s in domain %s. ", secId.toString(),
                  ctx.getSymbolicName());
            logger.warn(s, e);
         }
      }
      if (duplicatesError != null) {
         throw duplicatesError;
      }
      return node;
   }

   /**
    * FileNet function to lookup a user's or group's property by ID
    * 
    * @param secId
    *           the FileNet Security ID of the User or Group to be looked up
    * @param unevalProperty
    *           the multi-value property to be returned
    * @param scalarPropNames
    *           scalar properties to be retrieved
    * @param prinType
    *           the kind of principal to be looked up
    * @return The multi-value property (IndenpendentObjectSet)
    */
   public static IndependentObjectSet getPrincipalProperty(SecurityId secId, /* @in */String unevalProperty,
         /* @in */ArrayList scalarPropNames, /* @in */PrincipalType prinType) {

      boolean pchFailed = false;
      Duration pchGetPrincipalPropertyDuration = PCH.lookupDurationByServerCategory("SecurityProvider",
            "GetPrincipalProperty", "Requests", "Duration");

      try {
         if (PCH.isRunning) {
            pchGetPrincipalPropertyDuration.start();
            pchGetPrincipalPropertyRequestsInProgress.incrementValue(1);
         }

         if (gTraceEnter && logger.isDetailTraceEnabled()) {
            logger.traceEnter();
         }

         // MemberOfGroups holds groups, so the group scalar property list replaces whatever was
         // passed in.
         if ("MemberOfGroups".equals(unevalProperty)) {
            scalarPropNames = BaseDirectoryRetriever.getScalarProperties(true);
         }

         DomainContext curCtx = DomainContext.getCurrent();
         DomainContext masCtx = DomainContext.getMaster();

         if (logger.isDetailTraceEnabled()) {
            StringBuffer buf = new StringBuffer();
            buf.append("Domain[").append(curCtx.getSymbolicName()).append("].");
            buf.append("SecurityId: ").append(secId.toString());
            getStackTrace(buf);
            logger.traceDetail(buf.toString());
         }

         // No duplicate check here: the first provider that knows the SID supplies the property.
         SPNode node = fetchPrincipalById(secId, unevalProperty, scalarPropNames, prinType, null, false, curCtx);

         if (node.found != null) {
            IndependentObjectSet set = null;
            // A principal without the property yields null, not an empty set.
            if (node.found.getProperties().isPropertyPresent(unevalProperty)) {
               set = node.found.getProperties().getIndependentObjectSetValue(unevalProperty);
            }
            return set;
         }
         else if (node.firstException != null) {
            String s = String.format("Domain[%s]" + ".getPrincipalById", curCtx.getSymbolicName());
            throw handleLDAPProviderExceptions(s, secId.toString(), node.firstException);
         }

         // For a non-tenant domain, node is still the empty current-domain result, so the
         // not-found branch below runs.
         if (curCtx.isTenant()) {
            node = fetchPrincipalById(secId, unevalProperty, scalarPropNames, prinType, null, false, masCtx);
         }
         if (node.found == null) {
            if (node.firstException != null) {
               String s = String.format("Domain[%s]" + ".getPrincipalById", masCtx.getSymbolicName());
               throw handleLDAPProviderExceptions(s, secId.toString(), node.firstException);
            }

            String s = String.format("%s in Domain %s", secId.toString(), curCtx.getSymbolicName());
            throw new EngineRuntimeException(ExceptionCode.E_OBJECT_NOT_FOUND, null,
                  ExceptionContext.E_PRINCIPAL_NOT_FOUND, new Object[] {s});
         }

         IndependentObjectSet set = null;
         if (node.found.getProperties().isPropertyPresent(unevalProperty)) {
            set = node.found.getProperties().getIndependentObjectSetValue(unevalProperty);
         }
         return set;
      }
      catch (EngineRuntimeException ex) {
         pchFailed = true;
         throw ex;
      } finally {
         if (PCH.isRunning) {
            if (pchFailed) {
               pchGetPrincipalPropertyRequestsFailed.recordEvent();
            }

            pchGetPrincipalPropertyRequestsInProgress.incrementValue(-1);
            pchGetPrincipalPropertyDuration.stop(true);
         }
         if (gTraceEnter && logger.isDetailTraceEnabled()) {
            logger.traceExit();
         }
      }
   }

   /**
    * Validates the directory configuration objects of a domain.
    * 
    * @param domain
    *           GCD object for the domain.
    */
   public static void validateDirectoryConfiguration(GCDObject domain) {
      // Non-engine exceptions are wrapped as SECURITY_INVALID_CONFIGURATION.
      // EngineRuntimeExceptions pass through with their own code.
      try {
         if (logger.isDetailTraceEnabled()) {
            logger.traceDetail("Validating directory configuration objects.");
         }
         RealmHelper.validateDirConfig(domain);
         if (logger.isDetailTraceEnabled()) {
            logger.traceDetail("Validated directory configuration objects.");
         }
      }
      catch (EngineRuntimeException ex) {
         if (logger.isDetailTraceEnabled()) {
            logger.traceDetail("Directory configuration objects are invalid.");
         }
         throw ex;
      }
      catch (Exception ex) {
         if (logger.isDetailTraceEnabled()) {
            logger.traceDetail("Directory configuration objects are invalid.");
         }
         throw new EngineRuntimeException(ex, ExceptionCode.SECURITY_INVALID_CONFIGURATION, null);
      }
   }

   /**
    * Checks the first entry in the PrincipalInfoSet to make sure the security ID is present in it.
    * If not, an exception is thrown.
    * 
    * @param piSet
    *           A set of security principal info.
    */
   private static void checkPrincipalSet(PrincipalInfoSet piSet) {
      // Only the first entry is checked. An empty set is not an error and is only traced.
      PrincipalInfo[] principals = piSet.getPrincipalInfos();
      if (principals.length != 0) {
         PrincipalInfo prin = principals[0];
         byte[] sid = prin.getId();
         if (sid == null || sid.length == 0) {
            throw new EngineRuntimeException(ExceptionCode.SECURITY_INVALID_SID_STRING, "null");
         }
      }
      else {
         if (logger.isDetailTraceEnabled()) {
            logger.traceDetail("no user or group found when validating directory configuration!");
         }
      }
   }

   /**
    * Any '=' makes the name count as a DN, so "cn=a" is a DN and "jdoe" is not.
    */
   protected static boolean isDN(String name) {
      return -1 != name.indexOf('=');
   }

   /**
    * Replaces the attribute name of the term that holds the "{0}" placeholder and keeps everything
    * from its '=' onward. Example: "(cn={0})" with "uid" gives pos 4, '=' at 3 and '(' at 0, so
    * the result is "(uid={0})". Without a placeholder, or with no '=' or '(' before it, the filter
    * comes back unchanged.
    */
   protected static String updateFilter(String filter, String attrName) {
      int pos = filter.indexOf("{0}");
      if (-1 != pos) {
         int endAttr = filter.lastIndexOf('=', pos);
         if (-1 != endAttr) {
            int startAddr = filter.lastIndexOf('(', pos);
            if (-1 != startAddr) {
               filter = filter.substring(0, startAddr + 1) + attrName + filter.substring(endAttr);
            }
         }
      }
      return filter;
   }

   /**
    * Returns only the first value of a multi-valued attribute, and null for a missing one. The
    * value must be a String or the cast fails.
    */
   protected static String getAttribute(Attributes attrs, String attrName) throws NamingException {
      Attribute attr = attrs.get(attrName);
      if (null != attr) {
         return (String) attr.get(0);
      }
      return null;
   }

   /**
    * Builds a User or Group holding only the requested scalar properties; names outside the list
    * below are ignored. At most one multi-value property is added, named by unevalProperty. Groups
    * and Users apply only when isGroup is set.
    */
   protected static SecurityPrincipal buildPrincipal(/* @in */List requestedProperties,
         /* @in */String unevalProperty,
         /* @in */boolean isGroup,
         /* @in */String displayName,
         /* @in */String distinguishedName,
         /* @in */String id,
         /* @in */ArrayList memberOfGroups,
         /* @in */ArrayList groups,
         /* @in */ArrayList users,
         /* @in */String name,
         /* @in */String shortName,
         /* @in */String emailAddress) {

      PropertiesImpl props = new PropertiesImpl();
      String className = (isGroup) ? "Group" : "User";

      Iterator iter = requestedProperties.iterator();
      while (iter.hasNext()) {
         String propName = (String) iter.next();

         if ("Id".equals(propName)) {
            props.put(new PropertyStringImpl("Id", id, (byte) 1));
         }
         else if ("Name".equals(propName)) {
            props.put(new PropertyStringImpl("Name", name, (byte) 1));
         }
         else if ("DisplayName".equals(propName)) {
            props.put(new PropertyStringImpl("DisplayName", displayName, (byte) 1));
         }
         else if ("ShortName".equals(propName)) {
            props.put(new PropertyStringImpl("ShortName", shortName, (byte) 1));
         }
         else if ("DistinguishedName".equals(propName)) {
            props.put(new PropertyStringImpl("DistinguishedName", distinguishedName, (byte) 1));
         }
         else if ("Email".equals(propName)) {
            props.put(new PropertyStringImpl("Email", emailAddress, (byte) 1));
         }
      }

      if (unevalProperty != null) {
         if ("MemberOfGroups".equals(unevalProperty)) {
            props.put(new PropertyEngineObjectSetImpl("MemberOfGroups",
                  new SubSetImpl(SecurityPrincipal.class, memberOfGroups), (byte) 1));
         }
         else if ("Groups".equals(unevalProperty) && isGroup) {
            props.put(new PropertyEngineObjectSetImpl("Groups", new SubSetImpl(Group.class, groups),
                  (byte) 1));
         }
         else if ("Users".equals(unevalProperty) && isGroup) {
            props.put(new PropertyEngineObjectSetImpl("Users", new SubSetImpl(User.class, users),
                  (byte) 1));
         }
      }

      // The instance is created under the id, whether or not "Id" was among the requested
      // properties.
      SecurityPrincipalImpl newPrincipal = (SecurityPrincipalImpl) EngineObjectFactory.getInstance(className, id);
      EngineObjectFactory.initialize(newPrincipal, props, null);
      return newPrincipal;
   }

   /**
    * Creates the two built-in principals once, at class load. Their name, display name, DN and
    * short name are the well-known name itself, and their set-valued properties are empty.
    */
   private static void createBuiltinPrincipals() {
      // Hard code all properties of the Authenticated Users group.
      PropertiesImpl props = new PropertiesImpl();
      props.put(new PropertyStringImpl("DisplayName", AUTHENTICATED_USERS_NAME, (byte) 1));
      props.put(new PropertyStringImpl("DistinguishedName", AUTHENTICATED_USERS_NAME, (byte) 1));
      props.put(new PropertyEngineObjectSetImpl("Groups", new SubSetImpl(Group.class, new ArrayList()),
            (byte) 1));
      props.put(new PropertyStringImpl("Id", SecurityId.AUTHENTICATED_USERS_ID.toString(),
            (byte) 1));
      props.put(new PropertyEngineObjectSetImpl("MemberOfGroups", new SubSetImpl(SecurityPrincipal.class,
            new ArrayList()), (byte) 1));
      props.put(new PropertyStringImpl("Name", AUTHENTICATED_USERS_NAME, (byte) 1));
      props.put(new PropertyStringImpl("ShortName", AUTHENTICATED_USERS_NAME, (byte) 1));
      props.put(new PropertyEngineObjectSetImpl("Users", new SubSetImpl(null, new ArrayList()),
            (byte) 1));

      authenticatedUsers = (GroupImpl) EngineObjectFactory.getInstance("Group", SecurityId.AUTHENTICATED_USERS_ID.toString());
      EngineObjectFactory.initialize(authenticatedUsers, props, null);

      props = new PropertiesImpl();
      props.put(new PropertyStringImpl("DisplayName", CREATOR_OWNER_NAME, (byte) 1));
      props.put(new PropertyStringImpl("DistinguishedName", CREATOR_OWNER_NAME, (byte) 1));
      props.put(new PropertyStringImpl("Id", SecurityId.CREATOR_OWNER_ID.toString(),
            (byte) 1));
      props.put(new PropertyEngineObjectSetImpl("MemberOfGroups", new SubSetImpl(null, new ArrayList()),
            (byte) 1));
      props.put(new PropertyStringImpl("Name", CREATOR_OWNER_NAME, (byte) 1));
      props.put(new PropertyStringImpl("ShortName", CREATOR_OWNER_NAME, (byte) 1));
      creatorOwner = (UserImpl) EngineObjectFactory.getInstance("User", SecurityId.CREATOR_OWNER_ID.toString());
      EngineObjectFactory.initialize(creatorOwner, props, null);
   }

   /**
    * Escapes backslash, NUL, both parentheses and the asterisk as a backslash plus two hex digits,
    * so the value matches literally inside an LDAP filter. The first pass only detects whether any
    * such character occurs, so the common case returns the input without copying. Example: "a(b*"
    * becomes "a\28b\2A".
    */
   protected static String escapeForSearch(/* @in */String search) {
      // Search strings with backslashes, NULs, parentheses and asterisks need to be masked

      boolean needsEscaping = false;
      int len = search.length();
      for (int idx = 0; idx < len && false == needsEscaping; idx++) {
         switch (search.charAt(idx)) {
            case '\\':
            case '\0':
            case '(':
            case ')':
            case '*':
               needsEscaping = true;
               break;
            default:
               // do nothing
         }
      }

      if (true == needsEscaping) {
         // Three times the length covers the worst case, where every character turns into a
         // three-character escape.
         StringBuffer sb = new StringBuffer(search.length() * 3);
         for (int idx = 0; idx < len; idx++) {
            char ch = search.charAt(idx);
            switch (ch) {
               case '\\':
                  sb.append("\\5c");
                  break;
               case '\0':
                  sb.append("\\00");
                  break;
               case '(':
                  sb.append("\\28");
                  break;
               case ')':
                  sb.append("\\29");
                  break;
               case '*':
                  sb.append("\\2A");
                  break;
               default:
                  sb.append(ch);
            }
         }
         search = sb.toString();
      }
      return search;
   }

   /**
    * Appends every ignored property to the requested list in place, keeping any duplicates. A null
    * in either list means no change.
    */
   protected static void combineProperties(/* @in-out */List requstedProperties,
         /* @in */List ignoredProperties) {
      if (requstedProperties == null || ignoredProperties == null) {
         return;
      }

      int count = ignoredProperties.size();
      for (int i = 0; i < count; i++) {
         requstedProperties.add(ignoredProperties.get(i));
      }
   }

   /**
    * Packs the group and user continuation strings into one. The result is a three-digit prefix
    * giving the offset where the user part starts, then the group part, then the user part. An
    * exhausted side is replaced by CONTINUATION_ENDING_STRING so both parts are always present.
    * The result is null only when both sides are null.
    */
   private static String getContinuationString(// @in
         String groupContinuation,
         /* @in */String userContinuation) {
      if ((groupContinuation == null) && (userContinuation == null)) {
         return null;
      }
      else if (groupContinuation == null) {
         groupContinuation = CONTINUATION_ENDING_STRING;
      }
      else if (userContinuation == null) {
         userContinuation = CONTINUATION_ENDING_STRING;
      }
      StringBuffer buf = new StringBuffer();
      // The offset counts the prefix itself, hence the added CF_INDEX_LENGTH. Group "abc" with
      // user "xy" gives "006abcxy", the user part starting at offset 6. A null group becomes the
      // 9-character marker, so the prefix is "012".
      int intIdxCFUser = groupContinuation.length();
      String idxCFUser = getNumberString(intIdxCFUser + CF_INDEX_LENGTH);
      buf.append(idxCFUser);
      buf.append(groupContinuation);
      buf.append(userContinuation);
      return buf.toString();
   }

   /**
    * Left-pads with zeros to CF_INDEX_LENGTH digits, so 6 becomes "006" and 45 becomes "045". A
    * number of four or more digits is returned as it is. The prefix therefore stays exactly three
    * characters only while the group part is at most 996 characters long.
    */
   private static String getNumberString(int num) {
      String s = String.valueOf(num);
      int zeroCount = CF_INDEX_LENGTH - s.length();
      StringBuffer buf = new StringBuffer(64);
      for (int i = 0; i < zeroCount; i++) {
         buf.append('0');
      }

      buf.append(s);
      return buf.toString();
   }

   /**
    * Element 0 is the Thread.getStackTrace frame itself, so the loop starts at 1.
    */
   private static void getStackTrace(StringBuffer buf) {
      buf.append(";  Stack trace after LDAP provider cache call: ");
      StackTraceElement[] stElemArr = Thread.currentThread().getStackTrace();
      if (stElemArr != null && stElemArr.length > 0) {
         int len = stElemArr.length;
         for (int i = 1; i < len; i++) {
            StackTraceElement stElem = stElemArr[i];
            if (stElem != null) {
               buf.append("\n\t").append(stElem.toString());
            }
         }
      }
   }

   /**
    * Maps a provider failure to an EngineRuntimeException and returns it rather than throwing, so
    * callers write "throw handleLDAPProviderExceptions(...)". An EngineRuntimeException whose
    * cause is a NamingException is unwrapped first, so the LDAP-specific codes below apply to it.
    */
   public static EngineRuntimeException handleLDAPProviderExceptions(String operation, Object id, Exception e) {
      if (e instanceof EngineRuntimeException) {
         Throwable t = e.getCause();
         if (t instanceof NamingException) {
            e = (NamingException) t;
         }
      }
      // OperationNotSupportedException and AuthenticationException are subclasses of
      // NamingException. They must be tested before the general NamingException branch, or they
      // would get the generic provider-failed code.
      if (e instanceof OperationNotSupportedException) {
         return new EngineRuntimeException(e, ExceptionCode.SECURITY_LDAP_UNSUPPORTED_OPERATION,
               new Object[] {operation, id, ProviderUtil.getRootCause(e)});
      }
      else if (e instanceof AuthenticationException) {
         return new EngineRuntimeException(e, ExceptionCode.SECURITY_LDAP_AUTHENTICATION_FAILED,
               new Object[] {operation, id, ProviderUtil.getRootCause(e)});
      }
      else if (e instanceof NamingException) {
         return new EngineRuntimeException(e, ExceptionCode.SECURITY_LDAP_PROVIDER_FAILED, new Object[] {operation, id,
               ProviderUtil.getRootCause(e)});
      }
      else if (e instanceof EngineRuntimeException) {
         // Any other EngineRuntimeException is passed back unchanged and keeps its own code.
         return (EngineRuntimeException) e;
      }
      else {
         return new EngineRuntimeException(e, ExceptionCode.SECURITY_LDAP_PROVIDER_FAILED, new Object[] {operation, id,
               ProviderUtil.getRootCause(e)});
      }
   }

   /**
    * Never returns null: it returns the first match from the current domain, else from the master
    * domain, or throws. A current-domain match wins over a master match, which is then only logged
    * as a duplicate.
    */
   private static User getUserObject(String userName) {
      DomainContext curCtx = DomainContext.getCurrent();
      DomainContext masCtx = DomainContext.getMaster();

      if (logger.isDetailTraceEnabled()) {
         StringBuffer buf = new StringBuffer();
         buf.append("Domain[").append(curCtx.getSymbolicName()).append("].");
         buf.append("UserName: ").append(userName);
         getStackTrace(buf);
         logger.traceDetail(buf.toString());
      }

      // Search for this user name in the current domain.
      SPNode node = fetchUser(userName, null, curCtx);
      if (node.found != null) {
         if (node.foundDuplicates) {
            // We found multiple entries in the current domain, return the first one found.
            // NOTE: An error, "too many matches", has already been written to the log.
            return (User) node.found;
         }
      }
      else if (node.firstException != null) {
         String s = String.format("Domain[%s]" + ".getUser", curCtx.getSymbolicName());
         throw handleLDAPProviderExceptions(s, userName, node.firstException);
      }

      // If we didn't find it in the current domain, try the master domain.
      SecurityPrincipal preFound = node.found;
      if (curCtx.isTenant()) {
         // Search the master domain, passing in the secID found in the tenant domain
         // so we can check for duplicates.
         node = fetchUser(userName, preFound, masCtx);
      }

      if (preFound != null) {
         // we found exactly one match in the current domain, return it.
         // NOTE: If we found multiple entries in the master domain, an error
         // ("too many matches") has already been reported.
         return (User) preFound;
      }

      if (node.found != null) {
         // we found exactly one match in the master domain, return it.
         return (User) node.found;
      }

      if (node.firstException != null) {
         String s = String.format("Domain[%s]" + ".getUser", masCtx.getSymbolicName());
         throw handleLDAPProviderExceptions(s, userName, node.firstException);
      }

      String s = String.format("%s in Domain %s", userName, curCtx.getSymbolicName());
      throw new EngineRuntimeException(ExceptionCode.E_OBJECT_NOT_FOUND, null, ExceptionContext.E_PRINCIPAL_NOT_FOUND,
            new Object[] {s});
   }

   /**
    * Fetches with the full user scalar property list and caches the first user found, even when a
    * duplicate was logged.
    */
   private static SPNode fetchUser(String userName, SecurityPrincipal preFound, DomainContext ctx) {
      SPNode node = new SPNode();

      List properties = BaseDirectoryRetriever.getScalarProperties(false);
      List<DirectoryServiceProvider> providers = RealmHelper.getProviders(ctx);
      for (DirectoryServiceProvider provider : providers) {
         try {
            User user = DirectoryServiceDriver.getNamedUser(provider, userName, properties, ctx);
            if (user != null) {
               if (node.found != null) { // user found is non-null
                  node.foundDuplicates = true;
                  if (logger.isErrorEnabled()) {
                     String s = String.format("in domain [%s] ", ctx.getSymbolicName());
                     logger.error("", new EngineRuntimeException(ExceptionCode.SECURITY_TOO_MANY_MATCHES, new Object[] {s,
                           "UserName", userName}));
                  }
                  break;
               }
               else { // user found is non-null and node.found is null
                  node.found = user;

                  if (preFound != null) { // user found is non-null and node.found is null and
                     // preFound is non-null
                     node.foundDuplicates = true;
                     if (logger.isErrorEnabled()) {
                        String s = String.format("across domains [%s and %s] ",
                              DomainContext.getCurrent().getSymbolicName(), DomainContext.getMaster().getSymbolicName());
                        logger.error("", new EngineRuntimeException(ExceptionCode.SECURITY_TOO_MANY_MATCHES, new Object[] {s,
                              "UserName", userName}));
                     }
                     break;
                  }
               }
            }
         }
         catch (Exception e) {
            if (node.firstException == null) {
               node.firstException = e;
            }

            String s = String.format("Exception when getting user %s in domain %s. ", userName, ctx.getSymbolicName());
            logger.warn(s, e);
         }
      }
      if (node.found != null) {
         ProviderCache.getInstance(ctx).addUser(userName, (User) node.found);
      }
      return node;
   }

   /**
    * Only a group with a community DN can match. The short-name comparison ignores case, and a
    * null groupName never matches.
    */
   protected static boolean isCommunityShortName(String groupName, Group group) {
      String dn = group.get_DistinguishedName();
      if (ProviderUtil.isCommunityDN(dn)) { // Check only if the DN is that of a community
         String shortName = group.get_ShortName();
         if (groupName != null && groupName.equalsIgnoreCase(shortName)) {
            return true; // This is the case when the short name is same as the community
            // groups short name
         }
         else {
            return false;
         }
      }

      return false;
   }
}
