package com.fentanix.engine.context;

import com.fentanix.api.constants.DomainType;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.util.Cache;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.apiimpl.util.J2EEUtil;
import com.fentanix.apiimpl.util.SIDConversion;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.apiimpl.util.TransientCache;
import com.fentanix.engine.gcd.GCD;
import com.fentanix.engine.metadatacache.ClassInfo;
import com.fentanix.engine.metadatacache.ObjectStoreCache;
import com.fentanix.engine.security.AccessManager;
import com.fentanix.engine.security.CompactObjectId;
import com.fentanix.engine.security.Marking;
import com.fentanix.engine.security.MarkingSet;
import com.fentanix.engine.security.ProviderUtil;
import com.fentanix.engine.security.SecurityId;
import com.fentanix.engine.security.SecurityProvider;
import com.fentanix.engine.security.UserAccessToken;
import com.fentanix.engine.util.J2EEServerUtil;
import com.fentanix.engine.util.Logger;

import java.security.Principal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.security.auth.Subject;

public class SecurityContext {

   protected static final Logger logger = Logger.getLogger(SecurityContext.class, SubSystem.Security);

   // Names for static server security context
   public static final String STATIC_NAME = "[Server]";
   private static final SecurityId STATIC_SID = SecurityId.AUTHENTICATED_USERS_ID;
   private static Subject STATIC_SUBJECT;
   private static SecurityContext STATIC_CONTEXT;
   private static final boolean IS_START_AS_SYSTEM = ConfigValueLookup.getValueAsBoolean("com.fentanix.engine.init.BGThreadsAsBootstrapId", false);

   // If true, the realm check has to be done.
   private boolean isRealmCheckNeeded;
   
   // This is the principal that was used in creating this object. It is set in the constructor
   private Principal principal;
	   
   // This is the principal passed in constructor. It can be the same as principal at construction time.
   // However, if a function like getCurrentUserSid() is called, then the principal can be updated for cases when it represents a sid
   // in binary or string form
   private Principal origPrincipal;
   
   private String longName = null;
   private UserAccessToken token;
   private HashMap transientSDCache;
   private HashMap transientSOCache;
   private Cache transientMSCache;
   private HashMap transientSidToGuidCache;
   private HashMap accessManagerCache;
   private HashMap createdObjectsCache;
   private HashMap markingAccessCache;
   // This is the current subject used for J2EE callbacks.
   // It may be passed in via the constructor. Otherwise, it is looked up.
   private Subject currentSubject;
   private List securityIds;
   
   private PrincipalRealmInfo pinfo = null;
    
   public SecurityContext(Principal principalVal) {
      this(principalVal, null, true, false);
   }
   
   // Used when the subject may be passed in directly
   public SecurityContext(Principal principalVal, Subject currentSubject, boolean isAnonymousCheckNeeded,
                                     boolean isRealmCheckNeeded) 
   {
      // Caches are created first so every context, including the static one, has them.
      initialize();
      
      this.isRealmCheckNeeded = isRealmCheckNeeded;
      
      // The ambient subject is looked up here only when a check needs it. Otherwise it stays null
      // until getCurrentSubject fetches it.
      if (currentSubject == null && (isAnonymousCheckNeeded || isRealmCheckNeeded)) {
         // Snapshot the current J2EE subject from the ambient J2EE security context.
         currentSubject = J2EEUtil.getInstance().getAmbientSubject();
      }  
      this.currentSubject = currentSubject;
      if (principalVal != null) {
      	if(logger.isDetailTraceEnabled()) {
      		logger.traceDetail("SecurityContext : principalVal=" + principalVal 
      				 + "  name=" + principalVal.getName() 
      				 + "  isAnon=" + isAnonymousCheckNeeded 
      				 + "  isRealmCheck=" + isRealmCheckNeeded);
      	}
      	
      	// A principal whose name contains "ShortName" is logged at info level with a stack trace
      	// showing where the context was created.
      	if (principalVal.getName() != null && principalVal.getName().indexOf("ShortName") != -1) {
	  	    logger.info("SecurityContext : SHORTNAME PRINCIPAL FOUND  principalVal=" + principalVal + "  name=" + principalVal.getName());
	  	    Thread.dumpStack();
      	}
      }
      
     
      
      // Check for anonymous users when requested.
      if (isAnonymousCheckNeeded) {
         // If the principal or subject indicates an anonymous user, throw an exception
         boolean isNotSystemPrincipal = !(principalVal instanceof CallState.SystemPrincipal);
         // A system principal may run under an anonymous ambient subject, but an anonymous
         // principal itself is always refused.
         if (isNotSystemPrincipal && J2EEServerUtil.getInstance().isAnonymousUser(currentSubject))
            throw new EngineRuntimeException(ExceptionCode.SECURITY_ANONYMOUS_DISALLOWED, (Object[]) null,
                  ExceptionContext.SECURITY_REPORTED_AS_ANONYMOUS, (Object[]) null);
         if (J2EEServerUtil.getInstance().isAnonymousUser(principalVal))
            throw new EngineRuntimeException(ExceptionCode.SECURITY_ANONYMOUS_DISALLOWED, (Object[]) null,
                  ExceptionContext.SECURITY_REPORTED_AS_ANONYMOUS, (Object[]) null);
      }
      this.principal = principalVal;
      this.origPrincipal = principalVal;
   }
 
   /**
    * Replaces every transient cache with an empty one, discarding what was held.
    */
   public void initialize() {
      transientSDCache = new HashMap();	
      transientMSCache = new TransientCache(false); 
      transientSOCache = new HashMap();  
      accessManagerCache = new HashMap();
      createdObjectsCache = new HashMap();
      transientSidToGuidCache = new HashMap();
   }

   /**
    * A shallow copy of the security context. Note that the currentSubject 
    * will always be copied. If that is not desired, the new subject 
    * should be established after the return from this operation.
    */
   protected SecurityContext shallowCopy() {
      // Passing false for both checks skips the ambient lookup and the anonymous check. The copy
      // gets fresh, empty caches but shares the token and SID list.
      SecurityContext copySC = new SecurityContext(this.principal, this.currentSubject, false, false);
      copySC.longName   = this.longName;
      copySC.token      = this.token;
      copySC.securityIds = this.securityIds;
      copySC.origPrincipal = this.origPrincipal;
      return copySC;
   }
   
   /**
    * Scratch state for realm checks: tryARN caches the looked-up realms here and records the error
    * and found-realm outcome.
    */
   public static class PrincipalRealmInfo {
	   public boolean isError = false;
	   public boolean tryCurrent = false;
	   public boolean tryMaster = false;
	   public String pstr;
	   public String subjRealm;
	   public String emailRealm;
	   public String foundRealm;
	   public Subject subject;
	   
	   PrincipalRealmInfo(String pstr, Subject subject) {
		   this.pstr = pstr;
		   this.subject = subject;
	   }
   }

   // This function returns the static server security context.
   public static SecurityContext getStaticContext() {
      return STATIC_CONTEXT;
   }

   /**
    * Checks whether the principal's realm is accepted by the given ARN.
    * 
    * @param arn         authentication realm name list, led by '/' or '@'
    * @param pr          principal and cached realm info; updated by this call
    * @param domainName  Domain using this info
    * @return true if the ARN is empty or lists the principal's realm
    */
   protected static boolean tryARN(String arn, PrincipalRealmInfo pr, String domainName) {
	      if (arn == null || arn.length() == 0) {
	    	  	if(logger.isDetailTraceEnabled()) {
	    	         logger.traceDetail("SecurityContext : ARN=nothing so realm check passes for domain=" 
	    	        		 + domainName + "  principal=" + pr.pstr);
	    	  	}
	    	  return true;
	      }
	      
    	  // isError is reset only past the empty-ARN exit. An empty ARN leaves isError and
    	  // foundRealm as they were.
    	  pr.isError = false;
	      final String pstr = pr.pstr;
	      
	      
	      // look at pstr to see if it is using only @realm form or only /realm form.
	      // we will test based upon the form of the ARN.
	      final char matchChar = arn.charAt(0);
	      final boolean isSlash = (matchChar == '/');
	      if (!isSlash && matchChar != '@') {
	    	  logger.error("SecurityContext : invalid lead-in for ARN='" + arn + "' for domain=" + domainName + "  principal=" + pr.pstr);
	    	  pr.isError = true;
	    	  return false;
	      }
	      
	      final char badChar = (isSlash) ? '@' : '/';
	      String realm = null;
	      if (isSlash) {
		      // The subject realm is looked up once per PrincipalRealmInfo. When none is found, a
		      // placeholder is stored so the lookup is not repeated, and the placeholder is then
		      // compared like any other name.
		      if (pr.subjRealm == null) {
		    	  pr.subjRealm = J2EEServerUtil.getInstance().getRealmFromSubject(pr.subject);
		    	  if (pr.subjRealm == null) {
		    		  pr.subjRealm = "[not-subject]";
		    	  }
		      }
		      realm = pr.subjRealm;
	      }
	      else {
	      	  if (pr.emailRealm == null) {
	      		  // The email realm is the text after the last '@'. Example: "ann@x@corp" gives
	      		  // "corp". A name with no '@', or with '@' only at position 0, gets a
	      		  // placeholder.
	      		  int pos = pstr.lastIndexOf('@');
	      		  if (pos > 0) {
	      			  pr.emailRealm = pstr.substring(pos+1);
	      		  }
	      		  else {
	      			  pr.emailRealm = "[not-email]";
	      		  }
	      	  }
	    	  realm = pr.emailRealm;
	      }

	      
	      
    	  // Example: the ARN "/corp, /Lab,  " splits after the lead-in into "corp", " /Lab" and "
    	  // ". The second loses its repeated '/', the blank one is skipped, and a realm "LAB"
    	  // would match because names compare case-insensitively.
    	  String[] stuffs = arn.substring(1).split(",");
    	  final int N = pstr.length();
    	  boolean isFound = false;
    	  boolean isEmptyRealmList = true;
    	  
    	  for (int i = 0; i < stuffs.length; i++) {
    		  String s = stuffs[i].trim();
    		  // Only later entries drop a repeated lead-in. The first already lost it through
    		  // substring(1), so "//corp" yields the name "/corp".
    		  if (i > 0 && s.length() > 0 && s.charAt(0) == matchChar) {
    			  // skip the lead-in character
    			  s = s.substring(1).trim();
    		  }

    		  if (s.length() > 0) {
    			  // An entry led by the other mode's character makes the whole ARN an error, even
    			  // if an earlier entry already matched.
    			  if (s.charAt(0) == badChar) {
    		    	  logger.error("SecurityContext : mix of / @ modes not allowed for ARN='"
    		    			  + arn + "' for domain=" + domainName + "  principal=" + pr.pstr);

    		    	  pr.isError = true;
    		    	  return false;
    			  }
        		  isEmptyRealmList = false;
        		  
        		  // The realm names are accepted as case-insensitive.
        		  if (realm.equalsIgnoreCase(s)) {
        			  isFound = true; // but we keep looking for bad chars...
        		  }
    		  }
    	  }

		  // An ARN that holds only a lead-in or commas, such as "@" or "/,,", is an error rather
		  // than a mismatch.
		  if (isEmptyRealmList) {
	    	  logger.error("SecurityContext : no realm name in ARN='"
	    			  + arn + "' for domain=" + domainName + "  principal=" + pr.pstr);
	    	  pr.isError = true;
	    	  return false;
		  }

		  if(logger.isDetailTraceEnabled()) {
		         logger.traceDetail("SecurityContext : " + (isFound ? "found" : "did not find") + " realm=" + realm + "  domain=" 
	      		 + domainName + "  principal=" + pr.pstr + "  ARN='" + arn + "'");
		  }
		  // foundRealm is overwritten on every non-empty check. When getToken checks a tenant and
		  // then its master, getToken keeps the tenant's result if the master's check fails.
		  if (isFound) {
			  pr.foundRealm = realm;
		  }
		  else {
			  pr.foundRealm = null;
		  }
		  return isFound;
	   }
   
   // Ensure that the ARN is valid and, if requested, accepts the current user.
   public static void validateARN(String arn, boolean validateUserAccess) {
	   // get the current context. If you do not have authenticated user,
	   // then exit with no check.
	   ServerCallContext ssc = CallState.getCallContext();
	   SecurityContext sc = (ssc != null) ? (ssc.getSecurityContext()) : null;
	   if (sc != null) {		
		   
		   String pstr = sc.getShortName();
		   if (pstr == null) {
			   Principal p = sc.getPrincipal();
			   if (p == null) {
				   return;  // no user - so no A.R.N. check.
			   }
			   pstr = p.getName();
		   }
	   
		   PrincipalRealmInfo pr = new  PrincipalRealmInfo(pstr, sc.getCurrentSubject());
		   
	  	   if(logger.isDetailTraceEnabled()) {
	  	         logger.traceDetail("SecurityContext : validateARN called : ARN='" + arn + "' domain=" 
	  	        		 + DomainContext.getCurrent().getSymbolicName() + "  principal=" + pr.pstr);
	  	   }
	  	   // "[ ]" only labels the log output.
	  	   if (tryARN(arn, pr, "[ ]")) {
	  		   return;
	  	   }
	  	   // A malformed ARN is always rejected. A well-formed ARN that does not list the user's
	  	   // realm is rejected only when validateUserAccess is true.
	  	   if (pr.isError) {
		    	  throw new EngineRuntimeException(ExceptionCode.API_INVALID_CONFIGURATION_PARAMETER,
						new Object[] {"AuthenticationRealmName"}, ExceptionContext.API_ARN_BAD_LEAD_IN,
						(Object[]) null);
	  	   }
	  	   else if (validateUserAccess) {
		    	  throw new EngineRuntimeException(ExceptionCode.API_INVALID_CONFIGURATION_PARAMETER,
						new Object[] {"AuthenticationRealmName"}, ExceptionContext.API_ARN_NOT_GOOD_FOR_CURRENT_USER,
						(Object[]) null);
	  	   }
	  	   return;
	   }
   }
   
   public Subject getCurrentSubject(){
      if ( currentSubject == null ) {
         // Snapshot the current J2EE subject from the ambient J2EE security context.
         currentSubject = J2EEUtil.getInstance().getAmbientSubject();
      }  
      return currentSubject;
   }
   
   // Note that this is case insensitive.
   public boolean isCurrentPrincipalName(String name){
	  if (name == null) {
		  return false;
	  }
      return  principal.getName().equalsIgnoreCase(name);
   }
   
   public Principal getPrincipal() {
      return principal;
   }
   
   public Principal getOriginalPrincipal() {
      return origPrincipal;
   }
   
   /**
    * This method returns the short name of the current principal.
    */
   public String getShortName() {
      String result = null;
      // Before the GCD is available this returns null without fetching or caching a token.
      if (GCD.isDomainAvailable()) {
         // Don't call until the gcd is available.
         UserAccessToken token = getToken();
	     result = (token != null) ? token.getShortname() : null;
      }
      return result;
   }

   /**
    * This method returns the long name of the current principal.
    */
   public String getLongName() {
      // Only a non-null long name is kept, so a null result is looked up again on the next call.
      if (null == longName){
         if (GCD.isDomainAvailable() == false) {
            return null;
         } else {
            SecurityId id = getCurrentUserSid();
            longName = SecurityProvider.getPrincipalName(id);
         }
      }
      return longName;
   }
 
   public List getSecurityIds() {
      // The list is cached once a token exists; until then each call retries.
      if (securityIds == null) {
         UserAccessToken token = getToken();
         if (token != null) {
         	securityIds = token.getUATList();
         }
      }  
      return securityIds;            
   }
   
   /**
    * Returns the user access token, fetching it on first use after the realm check when one is needed.
    */
   public final UserAccessToken getToken() {
      if (token == null){
  	     DomainContext dctx = DomainContext.getCurrent();
  	     DomainType dtype = dctx.getDomainType();
         // The realm check runs only when it was requested at construction, a principal is
         // present, ProviderUtil.tokenInTwoDomains is not set, and the domain is not standalone.
         // Otherwise the token is requested for this domain and, for a tenant, its master too.
         if (isRealmCheckNeeded && principal != null && !ProviderUtil.tokenInTwoDomains && dtype != DomainType.STANDALONE) {
    	     
     	    // Check whether this passed the realm check.
     	    // This can fail if the user's subject does not match the ARN
     	    // in the current domain and/or the master.

     	    PrincipalRealmInfo pinfo = new PrincipalRealmInfo(principal.getName(), this.currentSubject);
            pinfo.tryCurrent = SecurityContext.tryARN(dctx.getRealmName(), pinfo, dctx.getSymbolicName());
            
     	    // A tenant user passes if either the tenant's or the master's ARN accepts the realm.
     	    // The token is then requested only for the domains that passed.
     	    if (dtype == DomainType.TENANT) {
                DomainContext mctx = DomainContext.getMaster();
                String tenantRealm = pinfo.foundRealm;
                pinfo.tryMaster = SecurityContext.tryARN(mctx.getRealmName(), pinfo, mctx.getSymbolicName());                
                if (!pinfo.tryMaster && pinfo.tryCurrent) {
                    pinfo.foundRealm = tenantRealm;
                }
    	    }
            
            this.pinfo = pinfo;
            if (pinfo.tryCurrent || pinfo.tryMaster) {
                token = SecurityProvider.getSecurityToken(principal, pinfo.tryCurrent, pinfo.tryMaster);
            }
            else {
          	    // failed the realm check for the domain using this realm.
         		String realm = pinfo.subjRealm;
         		// The log shows the subject realm, the email realm, or both joined by '/',
         		// whichever were looked up.
         		if (realm == null) {
         			realm = pinfo.emailRealm;
         		}
         		else if (pinfo.emailRealm != null) {
         			realm += "/" + pinfo.emailRealm;
         		}
         		logger.error("SecurityContext : Failed realm check for principal '" 
         				+ principal.getName() + "' from realm '" + realm + "' attempting to enter domain '" + dctx.getSymbolicName() + "'");
         		throw new EngineRuntimeException(ExceptionCode.E_NOT_AUTHENTICATED);
            }
    	  }
         else {
        	 // Pass TRUE for this domain, and for the master only when the domain is a tenant
        	token = SecurityProvider.getSecurityToken(principal, true, (dtype == DomainType.TENANT)); 
         }

  	     // A null token is not kept, so the next call repeats the realm check and the lookup.
  	     if (token != null){
            // Change the principal to the short name so SDC is not polluted with sids in two formats.
            String pname = principal.getName();
        	String shortname = token.getShortname();
            // Only a name that parses as a SID is replaced. origPrincipal keeps the value passed
            // in, while getPrincipal and isCurrentPrincipalName see the short name from then on.
            if (SIDConversion.asSidBytesOrNull(pname) != null) {
               principal = new ShortNamePrincipal(shortname);
            }
         }
  	  }
      return token;
   }
   
   /**
    * @return this security context's SID
    */
   public SecurityId getCurrentUserSid(){
      SecurityId sid = null;
      UserAccessToken token = getToken();
      if ( token != null ) {
         sid = token.getUserSid();
      }
      return sid;
   }
   
   public SecurityId getCheckoutLockOwnerSid() {
      SecurityId sid = null;
      // The static context owns checkouts as STATIC_SID instead of going through a token.
      if (isStaticContext())
         sid = STATIC_SID;
      else
         sid = getCurrentUserSid();
      return sid;
   }
   
   public String getUsersRealm() {
	   // "<null>" means no realm check ran for this context.
	   return (pinfo != null) ? pinfo.foundRealm : "<null>";
   }
   
   public PrincipalRealmInfo getPrincipalRealmInfo() { return pinfo; }
   
   /**
    * Checks whether the given SID is in the current user's token.
    */
   public boolean isSidPresent(SecurityId sidIn) {
	      UserAccessToken token = getToken();
	      return (token != null) ? token.isSidInToken(sidIn) : false;	   
   }

   /**
    * @return true iff. current security context is that of the local machine
    */
   public boolean isStaticContext() {
      // This is an identity comparison with the single static subject; an equal copy would not
      // count.
      return (currentSubject == STATIC_SUBJECT);
   }

   /**
    * Check to see if a marking is accessible in the current context
    */
   public boolean checkMarkingAccess(Id markingValueId, MarkingSet ms, int accessRequired) {
      Marking marking = ms.findMarkingById(markingValueId);
      int accessGranted = getMarkingAccess(ms, marking);
      // Every required bit must be granted. Example: required 0x3 with granted 0x1 fails. With
      // security checking off, the answer is always true, though the marking is still evaluated
      // and cached.
      if (CallState.getCallContext().isSecurityCheckingEnabled() && 
            (accessGranted & accessRequired) != accessRequired)
         return false;
      return true;
   }

   /**
    * Determine access level for a given marking.
    * If the marking set has changed since the last time we evaluated, ask the marking to re-evaluate.
    */
   public int getMarkingAccess(MarkingSet markingSet, Marking marking) {
      int markingAccess = 0;
      // A cached value is reused only while the marking set's epoch is unchanged. Any other epoch
      // re-evaluates and replaces the entry.
      long msEpoch = markingSet.getEpoch();
      if (markingAccessCache == null)
         markingAccessCache = new HashMap();
      Id markingId = marking.getId();       // Make sure the object itself isn't hashed
      MarkingAccess ma = (MarkingAccess)markingAccessCache.get(markingId);
      if (ma != null && ma.epoch == msEpoch)
         markingAccess = ma.access;
      else {
         markingAccess = markingSet.evaluateMarkingAccess(markingId);
         markingAccessCache.put(markingId, new MarkingAccess(markingAccess, msEpoch));
      }
      return markingAccess;
   }
   
   private static class MarkingAccess {
      int access;
      long epoch;
      MarkingAccess(int access, long epoch) {
         this.access = access;
         this.epoch = epoch;
      }
   }
   
   /**
    * @return the transient SD cache
    */
   public HashMap getTransientSDCache() {
      return transientSDCache;
   }

   /**
    * @return the transient object security cache
    */
   public HashMap getTransientSOCache() {
      return transientSOCache;
   }

   /**
    * @return the transient marking set cache
    */
   public Cache getTransientMSCache() {
      return transientMSCache;
   }

   /**
    * @return the transient SID to GUID cache
    */
   public HashMap getTransientSidToGuidCache() {
      return transientSidToGuidCache;
   }

   /**
    * 
    * @param coid
    * @return access manager cache handle
    */
   private HashMap getAMCacheHandle(CompactObjectId coid) {
      // The layout is object store id, then table id, then object id to AccessManager. Missing
      // levels are created even for get and remove.
      HashMap cache = (HashMap) accessManagerCache.get(coid.getObjectStoreId());
      if (cache == null) {
         cache = new HashMap();
         accessManagerCache.put(coid.getObjectStoreId(), cache); 
      }
      ObjectStoreCache osc = ObjectStoreCache.getObjectStoreCache(coid.getObjectStoreId());
      ClassInfo ci = osc.getClassInfoNoError(coid.getClassId());
      // A class that is unknown or has no table id shares the Id.ZERO_ID bucket.
      Id tableId = (ci != null) ? (ci.getTableId() != null ? ci.getTableId() : Id.ZERO_ID) : Id.ZERO_ID;
      HashMap tCache = (HashMap) cache.get(tableId);
      if (tCache == null) {
         // Each table bucket is its own LRU map, capped separately at ACCESS_MANAGER_SIZE entries.
         tCache = new LRUObjectCache();
         cache.put(tableId, tCache);
      }
      return tCache;
   }

   public void accessManagerPut(CompactObjectId coid, AccessManager am) {
      HashMap handle = getAMCacheHandle(coid);
      handle.put(coid.getObjectId(), am);
   }

   public void accessManagerRemove(CompactObjectId coid) {
      HashMap handle = getAMCacheHandle(coid);
      handle.remove(coid.getObjectId());
   }

   public void accessManagerClear() {
      accessManagerCache.clear();
   }
   
   public AccessManager accessManagerGet(CompactObjectId coid) {
      HashMap handle = getAMCacheHandle(coid);
      return (AccessManager) handle.get(coid.getObjectId());
   }

   public HashMap getCreatedObjectsCache() {
      return createdObjectsCache;
   }

   public static class ShortNamePrincipal implements Principal {

      private final String name;
      
      public ShortNamePrincipal(String name) {
         this.name = name;
      }
      
      public String getName() {
         return name;
      }
      
   }
   
   private HashMap savedAccessManagerCache = null; 
   
   // Save state before cache cookie scope entry.
   void objectCacheMark(boolean dropAllExisting) {
      // With dropAllExisting the snapshot is taken of the new empty map, so the matching release
      // restores an empty cache, not the earlier one.
      if (dropAllExisting) {
         accessManagerCache = new HashMap();
      }
      // Only the outer map is copied and the per-store maps are shared. Entries changed inside the
      // scope for an already-cached object store remain after release, while object stores first
      // cached inside the scope are dropped.
      if (accessManagerCache != null)
         savedAccessManagerCache = new HashMap(accessManagerCache);
      else
         savedAccessManagerCache = null;
   }

   // Release or bleed state up on return from a cache cookie scope.
   void objectCacheRelease() {
      accessManagerCache = savedAccessManagerCache;
   }

   public class LRUObjectCache extends LinkedHashMap {
      public LRUObjectCache() {
         // Access order (true) makes the least recently used entry the eldest.
         super(10, 0.75f, true);
      }
      
      protected boolean removeEldestEntry(Map.Entry eldest) {
         // Eviction happens when an insert pushes the size past the limit, which defaults to 1000.
         return size() > ACCESS_MANAGER_SIZE;
      }
   }

   static final int ACCESS_MANAGER_SIZE;
   static {
      // When background threads run as the bootstrap identity, there is no static subject or
      // context, and getStaticContext returns null.
      if (IS_START_AS_SYSTEM == false) {
         Principal prin = new CallState.SystemPrincipal(STATIC_NAME);
         HashSet pset = new HashSet();
         pset.add(prin);
         // The subject is read-only, so its principal set cannot be changed later.
         STATIC_SUBJECT = new Subject(true,
                                      pset,                            // principals
                                      new HashSet(), // public credentials
                                      new HashSet()); // private credentials
         
         // This runs during class initialization, after logger and IS_START_AS_SYSTEM are set.
         // ACCESS_MANAGER_SIZE is assigned afterwards, which is harmless because it is read only
         // when an entry is inserted.
         STATIC_CONTEXT = new SecurityContext(prin, STATIC_SUBJECT, false, false);
         
         HashSet sset = new HashSet();
         sset.add(STATIC_SID);
         // The token, long name and SID list are filled in directly, so none of them needs the GCD
         // or a security provider. The only SID is AUTHENTICATED_USERS_ID.
         STATIC_CONTEXT.token = new UserAccessToken(sset, null, STATIC_NAME, true);
         STATIC_CONTEXT.longName = STATIC_NAME;
         ArrayList sidList = new ArrayList(1);
         sidList.add(STATIC_SID);
         STATIC_CONTEXT.securityIds = sidList;
         
         logger.info("SecurityContext initialization : Created static security context to be used by BG tasks");
      } else {
         STATIC_SUBJECT = null;
         STATIC_CONTEXT = null;
         logger.info("SecurityContext initialization : Using bootstrap user when running BG tasks");
      }
      ACCESS_MANAGER_SIZE = ConfigValueLookup.getValueAsInt("com.fentanix.engine.accessManagerSize", 1000);
   }

}
