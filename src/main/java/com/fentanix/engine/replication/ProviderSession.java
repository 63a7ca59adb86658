/*
 * Keeps one reference-counted wrapper per external repository id in a static synchronized map and
 * forwards replication provider calls through it. getSession looks up or creates a session; the
 * constructor initializes the provider with worker and batch settings read from the replication
 * configuration at class load, and caches the session only when that initialization succeeds.
 * Push, pull and confirm calls clear or set per-direction error-recovery flags from their outcome.
 * A GCD listener flushes every session when those settings change, otherwise only sessions whose
 * repository or fixed content device epoch no longer matches the one captured at creation.
 */
package com.fentanix.engine.replication;

import com.fentanix.api.admin.FixedContentDevice;
import com.fentanix.api.constants.ReplicationDirection;
import com.fentanix.api.core.Factory;
import com.fentanix.api.core.IndependentlyPersistableObject;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.core.Versionable;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.replication.ContentFederatingRepository;
import com.fentanix.api.replication.ExternalRepository;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.transport.ChangeRequest;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.gcd.GCDAttributeId;
import com.fentanix.engine.gcd.GCDHelper;
import com.fentanix.engine.gcd.GCDListener;
import com.fentanix.engine.gcd.GCDObject;
import com.fentanix.engine.gcd.GCDObjectType;
import com.fentanix.engine.gcd.ServerConfigHelper;
import com.fentanix.engine.replication.provider.ExternalClassInfo;
import com.fentanix.engine.replication.provider.ExternalPropertyInfo;
import com.fentanix.engine.replication.provider.ReplicationGroupContext;
import com.fentanix.engine.replication.provider.ReplicationProvider;
import com.fentanix.engine.replication.provider.ReplicationProviderManifest;
import com.fentanix.engine.replication.provider.ReplicationWorkItem;
import com.fentanix.engine.replication.provider.RepositoryErrorException;
import com.fentanix.engine.util.Logger;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Wraps the Replication Provider of one external repository. There is one
 * cached, reference-counted instance of ProviderSession per external
 * repository.
 * 
 * ProviderSession caches the initialized ReplicationProvider. It also tracks
 * the inbound and outbound error-recovery state reported by the provider.
 * When the Replication Provider failed to initialize, every delegated call
 * rethrows the initialization error.
 */
public class ProviderSession implements ReplicationProvider
{
   /**
    * Keyed by repository Id; only successfully initialized sessions are put here. Code that
    * iterates it synchronizes on the map itself, which is the lock Collections.synchronizedMap
    * uses internally, so iteration and the map's own calls exclude one another.
    */
   private static Map sessionCacheMap = Collections.synchronizedMap(new HashMap());
   private static Logger logger = Logger.getLogger(ProviderSession.class, SubSystem.Replication);
   private static ProviderSessionGCDListener gcdListener = new ProviderSessionGCDListener();
   
   /**
    * Settings passed to each provider's initialize; read at class load and replaced by the
    * listener when the configuration changes, after which all sessions are flushed so new ones are
    * built with the new values.
    */
   private static int maxInboundWorkers;
   private static int maxOutboundWorkers;
   private static int inboundBatchSize;
   
   /**
    * Returns the cached session for the repository's Id or builds one, incrementing the count
    * under the map lock either way. A new session starts at 1 (the cache's hold) and leaves here
    * at 2; a second caller raises it to 3. A cache hit is reused without comparing epochs, since
    * staleness is detected only by the GCD listener.
    */
   public static ProviderSession getSession(ExternalRepository repo)
   {
      Id repoId = repo.get_Id();
      synchronized (sessionCacheMap)
      {
         ProviderSession sess = (ProviderSession)sessionCacheMap.get(repoId);
         if (sess == null) sess = new ProviderSession(repo);
         sess.m_refCount++;
         return sess;
      }
   }
   
   /**
    * Same as the other overload, but fetches the repository from the current call context's domain
    * only when no session is cached, so a cache hit needs no fetch.
    */
   public static ProviderSession getSession(Id repoId)
   {
      synchronized (sessionCacheMap)
      {
         ProviderSession sess = (ProviderSession)sessionCacheMap.get(repoId);
         if (sess == null)
         {
            ExternalRepository repo = Factory.ExternalRepository.fetchInstance(
                  CallState.getCallContext().getDomain(), repoId, null);
            sess = new ProviderSession(repo);
         }
         sess.m_refCount++;
         return sess;
      }
   }
   
   /**
    * Evicts one session and releases the cache's reference by calling close once; callers still
    * holding the session keep the provider open until they close too. Ids with no cached session
    * are ignored.
    */
   public static void flushSession(Id repoId)
   {
      synchronized (sessionCacheMap)
      {
         ProviderSession sess = (ProviderSession)sessionCacheMap.get(repoId);
         if (sess != null)
         {
            sessionCacheMap.remove(repoId);
            sess.close();
         }
      }
   }
   
   /**
    * Closes each cached session once, dropping the cache's reference, then empties the map;
    * clearing after the loop avoids changing the map while its values are being iterated.
    */
   public static void flushAllSessions()
   {
      synchronized (sessionCacheMap)
      {
         Iterator itSess = sessionCacheMap.values().iterator();
         while (itSess.hasNext())
         {
            ProviderSession sess = (ProviderSession)itSess.next();
            sess.close();
         }
         sessionCacheMap.clear();
      }
   }
   
   
   /**
    * Runs once at class load: reads the three settings before any session can exist, then
    * registers the listener that keeps them current.
    */
   static
   {
      GCDObject config = ServerConfigHelper.getConfigObject(GCDObjectType.REPLICATION_CONFIGURATION);
      maxInboundWorkers = config.getIntegerValue(GCDAttributeId.MAX_INBOUND_WORKERS, 0, 1);
      maxOutboundWorkers = config.getIntegerValue(GCDAttributeId.MAX_OUTBOUND_WORKERS, 0, 1);
      inboundBatchSize = config.getIntegerValue(GCDAttributeId.INBOUND_BATCH_SIZE, 0, 1);
      
      GCDHelper.addListener(gcdListener);
   }
   
   /**
    * Per-direction recovery flags: set on init failure or by setRecovery, cleared by a successful
    * outbound confirm or push, or by a successful inbound pull.
    */
   private boolean m_inboundErrorRecovery = false;
   private boolean m_outboundErrorRecovery = false;
   private EngineRuntimeException m_initException;
   
   private ReplicationProvider m_provider;
   /**
    * Starts at 1 for the cache's reference; getSession adds one per caller and close removes one.
    */
   private int m_refCount = 1;
   private Id m_repositoryId;
   /**
    * Epochs captured at construction and compared by checkModified; the fixed content device pair
    * stays null unless the repository federates content.
    */
   private Integer m_repositoryUSN;
   private Id m_associatedFCDId;
   private Integer m_fcdUSN;
   
   /**
    * Creates the provider, records the repository Id and epochs, then initializes it. Only on
    * success is the session put in the cache; on failure it stays uncached, both recovery flags
    * are set, and the error is kept, wrapped when it is not already an EngineRuntimeException, so
    * getProvider rethrows it on later delegated calls.
    */
   private ProviderSession(ExternalRepository repo)
   {
      if (logger.isDetailTraceEnabled()) logger.traceDetail("Initializing new provider session for " + repo.get_DisplayName());
      m_provider = ReplicationProviderManifest.getProviderInstance(repo);
      m_repositoryId = repo.get_Id();
      m_repositoryUSN = repo.getUpdateSequenceNumber();
      if (repo instanceof ContentFederatingRepository)
      {
         FixedContentDevice fcd = ((ContentFederatingRepository)repo).get_FixedContentDevice();
         m_associatedFCDId = fcd.get_Id();
         m_fcdUSN = fcd.getUpdateSequenceNumber();
      }
      
      try
      {
         m_provider.initialize(repo, maxInboundWorkers, maxOutboundWorkers, inboundBatchSize);
         sessionCacheMap.put(m_repositoryId, this);
      }
      catch (EngineRuntimeException ere)
      {
         logger.error("Provider init failed", ere);
         m_inboundErrorRecovery = true;
         m_outboundErrorRecovery = true;
         m_initException = ere;
      }
      catch (Throwable t)
      {
         logger.error("Provider init failed", t);
         m_inboundErrorRecovery = true;
         m_outboundErrorRecovery = true;
         m_initException = new EngineRuntimeException(
               t, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
      }
   }
   
   /**
    * Maps the provider's suspend scope onto the flags; any scope outside 1 to 3 leaves both flags
    * unchanged. Flags are only set here, never cleared.
    */
   private void setRecovery(RepositoryErrorException rexc)
   {
      // Suspend scope: 1 = outbound, 2 = inbound, 3 = both
      switch (rexc.getSuspendScope())
      {
         case 1:
            m_outboundErrorRecovery = true;
            break;
         case 2:
            m_inboundErrorRecovery = true;
            break;
         case 3:
            m_inboundErrorRecovery = true;
            m_outboundErrorRecovery = true;
            break;
         default:
            break;
      }
   }
   
   public boolean inInboundErrorRecovery()
   {
      return m_inboundErrorRecovery;
   }
   
   public boolean inOutboundErrorRecovery()
   {
      return m_outboundErrorRecovery;
   }
   
   @Override
   public void initialize(ExternalRepository repo, int maxInboundWorkers, int maxOutboundWorkers, int inboundBatchSize)
   {
      // The provider is initialized in the constructor, so do nothing here
   }

   /**
    * Drops one reference under the map lock. At zero the provider is closed and released; the
    * session is not removed from the map here, so eviction is left to the flush methods and the
    * listener. Example: count 3, two callers close to reach 1, then flushSession brings it to 0
    * and the provider closes.
    */
   @Override
   public void close()
   {
      synchronized (sessionCacheMap)
      {
         m_refCount--;
         
         if (m_refCount == 0)
         {
            if (logger.isDetailTraceEnabled()) logger.traceDetail("Closing provider for " + m_repositoryId.toString());
            m_provider.close();
            m_provider = null;
         }
      }
   }

   /**
    * Does nothing and does not reach the wrapped provider, so any repository is accepted.
    */
   @Override
   public void validateConfiguration(ExternalRepository repo)
   {
   }
   
   // Read-only / accessible methods
   
   @Override
   public int getCapability(int capability)
   {
      // This and the other pass-through calls go through getProvider, so after a failed
      // initialization they throw the saved exception instead of calling the provider; they never
      // touch the recovery flags.
      return getProvider().getCapability(capability);
   }

   @Override
   public ExternalClassInfo[] enumerateClasses(String continueFrom, int maxItems)
   {
      return getProvider().enumerateClasses(continueFrom, maxItems);
   }

   @Override
   public ExternalClassInfo getClassInfo(String classIdentity)
   {
      return getProvider().getClassInfo(classIdentity);
   }
   
   @Override
   public ExternalPropertyInfo[] listProperties(String classIdentity)
   {
      return getProvider().listProperties(classIdentity);
   }

   // Outbound-associated methods
   
   @Override
   public Serializable joinGroup(ReplicationGroupContext groupCtx)
   {
      return getProvider().joinGroup(groupCtx);
   }

   @Override
   public Serializable updateGroup(ReplicationGroupContext groupCtx, boolean partDirty)
   {
      return getProvider().updateGroup(groupCtx, partDirty);
   }

   @Override
   public Serializable leaveGroup(ReplicationGroupContext groupCtx, boolean deleteGroup)
   {
      return getProvider().leaveGroup(groupCtx, deleteGroup);
   }

   @Override
   public void confirmGroupChange(Serializable confirmationObject)
   {
      // A successful confirm ends outbound recovery; a RepositoryErrorException updates the flags
      // per its scope and is rethrown unchanged. Other exceptions pass through without touching
      // the flags.
      try
      {
         getProvider().confirmGroupChange(confirmationObject);
         m_outboundErrorRecovery = false;
      }
      catch (RepositoryErrorException rexc)
      {
         setRecovery(rexc);
         throw rexc;
      }
   }

   @Override
   public Serializable addClassMapping(Id objStoreId, String classSymbolicName,
         String externalClassIdentity, ReplicationDirection direction)
   {
      return getProvider().addClassMapping(objStoreId, classSymbolicName, externalClassIdentity, direction);
   }

   @Override
   public Serializable updateClassMapping(Id objStoreId, String classSymbolicName,
         String externalClassIdentity, ReplicationDirection direction)
   {
      return getProvider().updateClassMapping(objStoreId, classSymbolicName, externalClassIdentity, direction);
   }

   @Override
   public Serializable removeClassMapping(Id objStoreId, String classSymbolicName,
         String externalClassIdentity, ReplicationDirection direction)
   {
      return getProvider().removeClassMapping(objStoreId, classSymbolicName, externalClassIdentity, direction);
   }

   @Override
   public void confirmClassMappingChange(Id objStoreId, Serializable confirmationObject)
   {
      // Same flag handling as confirmGroupChange: success clears outbound recovery, a repository
      // error sets flags by scope and is rethrown.
      try
      {
         getProvider().confirmClassMappingChange(objStoreId, confirmationObject);
         m_outboundErrorRecovery = false;
      }
      catch (RepositoryErrorException rexc)
      {
         setRecovery(rexc);
         throw rexc;
      }
   }

   @Override
   public Serializable getInitiateData(ObjectStore srcObjStore, ReplicationGroupContext groupCtx,
         boolean vetoOnly, ChangeRequest changeRequest,
         IndependentlyPersistableObject finalObj, boolean newSeries)
   {
      return getProvider().getInitiateData(srcObjStore, groupCtx, vetoOnly, changeRequest, finalObj, newSeries);
   }

   @Override
   public Serializable getUpdateData(ObjectStore srcObjStore, ReplicationGroupContext groupCtx,
         boolean vetoOnly, IndependentlyPersistableObject initialObj,
         ChangeRequest changeRequest, IndependentlyPersistableObject finalObj, boolean finalVersion)
   {
      return getProvider().getUpdateData(srcObjStore, groupCtx, vetoOnly,
            initialObj, changeRequest, finalObj, finalVersion);
   }

   @Override
   public Serializable getDereplicateData(ObjectStore srcObjStore, ReplicationGroupContext groupCtx,
         boolean vetoOnly, IndependentlyPersistableObject finalObj)
   {
      return getProvider().getDereplicateData(srcObjStore, groupCtx, vetoOnly, finalObj);
   }

   @Override
   public Object[] pushWork(ObjectStore srcObjStore, ReplicationWorkItem[] workItems)
   {
      // A successful push clears only the outbound flag, even if the provider had earlier reported
      // a scope covering both directions.
      try
      {
         Object[] res = getProvider().pushWork(srcObjStore, workItems);
         m_outboundErrorRecovery = false;
         return res;
      }
      catch (RepositoryErrorException rexc)
      {
         setRecovery(rexc);
         throw rexc;
      }
   }
   
   @Override
   public void rollForwardVersion(ObjectStore srcObjStore,
         ReplicationGroupContext groupCtx, Versionable previousVersion,
         Versionable nextVersion)
   {
      getProvider().rollForwardVersion(srcObjStore, groupCtx, previousVersion, nextVersion);
   }

   @Override
   public boolean pullWork(ObjectStore destObjStore, ReplicationGroupContext groupCtx, int workerIndex)
   {
      // Inbound counterpart of pushWork: success clears only the inbound flag; a repository error
      // sets flags by its scope and is rethrown.
      try
      {
         boolean res = getProvider().pullWork(destObjStore, groupCtx, workerIndex);
         m_inboundErrorRecovery = false;
         return res;
      }
      catch (RepositoryErrorException rexc)
      {
         setRecovery(rexc);
         throw rexc;
      }
   }
   
   // Private methods
   
   private ReplicationProvider getProvider()
   {
      // The same exception instance is thrown on every call after an init failure.
      if (m_initException != null) throw m_initException;
      return m_provider;
   }
   
   /**
    * Returns true when the repository's current epoch differs from the one captured at creation,
    * or, for a content federating repository, when its device's epoch differs. Any error while
    * reading the GCD counts as modified, so a session that cannot be checked is flushed rather
    * than kept.
    */
   private boolean checkModified()
   {
      try
      {
         GCDObject repo = GCDHelper.getObject(m_repositoryId);
         if (repo.getEpoch() != m_repositoryUSN) return true;
         
         if (m_associatedFCDId == null) return false;
         GCDObject fcd = GCDHelper.getObject(m_associatedFCDId);
         if (fcd.getEpoch() != m_fcdUSN) return true;
      }
      catch (Throwable t) {return true;}
      return false;
   }
   
   /**
    * Registered once from the static initializer and invoked on GCD updates.
    */
   private static class ProviderSessionGCDListener implements GCDListener
   {

      @Override
      public void gcdUpdated()
      {
         // Check for a change in the configuration values -- if any are changed
         // from what we have, flush the entire cache.
         GCDObject config = ServerConfigHelper.getConfigObject(GCDObjectType.REPLICATION_CONFIGURATION);
         int newInboundWorkers = config.getIntegerValue(GCDAttributeId.MAX_INBOUND_WORKERS, 0, 1);
         int newOutboundWorkers = config.getIntegerValue(GCDAttributeId.MAX_OUTBOUND_WORKERS, 0, 1);
         int newInboundBatchSize = config.getIntegerValue(GCDAttributeId.INBOUND_BATCH_SIZE, 0, 1);
         
         // Example: stored inbound workers 4 and new value 8, so the statics are updated and every
         // session is flushed; the per-repository check below is skipped because no sessions
         // remain.
         if (newInboundWorkers != maxInboundWorkers || newOutboundWorkers != maxOutboundWorkers
               || newInboundBatchSize != inboundBatchSize)
         {
            logger.traceDetail("Replication configuration changed -- flushing provider session cache");
            maxInboundWorkers = newInboundWorkers;
            maxOutboundWorkers = newOutboundWorkers;
            inboundBatchSize = newInboundBatchSize;
            ProviderSession.flushAllSessions();
            
            return;
         }
         
         // Config values didn't change, so check to see if any of the repos have
         // changed and invalidate their sessions as needed
         synchronized (sessionCacheMap)
         {
            // Ids are collected and removed after the loop because removing entries from the
            // backing HashMap while its values iterator is running would throw
            // ConcurrentModificationException.
            ArrayList removeIds = new ArrayList();
            Iterator itSess = sessionCacheMap.values().iterator();
            while (itSess.hasNext())
            {
               ProviderSession sess = (ProviderSession)itSess.next();
               if (sess.checkModified())
                  {
                  if (logger.isDetailTraceEnabled()) logger.traceDetail("Flushing provider session for modified repository " + sess.m_repositoryId.toString());
                  removeIds.add(sess.m_repositoryId);
                  // close releases only the cache's reference; callers still holding this session
                  // keep using it until their own close.
                  sess.close();
               }
            }
            
            Iterator itRemove = removeIds.iterator();
            while (itRemove.hasNext()) sessionCacheMap.remove(itRemove.next());
         }
      }
      
   }
}
