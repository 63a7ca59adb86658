/*
 * Caches replication topology read from the GCD: which external repositories each object store
 * must pull from, which repositories each object store replicates to, and facts and contexts built
 * from the ReplicationGroup API objects of each group. The cached maps live in one private
 * listener singleton; the outer class's static methods delegate to it, and its synchronized
 * methods share one monitor. GCD change callbacks call gcdUpdated, which matches groups by Id and
 * epoch, drops derived state for deleted or changed groups and rebuilds the inbound and outbound
 * maps. Contexts, group objects, participant maps and the complex/versioned flags are filled
 * lazily on first request and kept until the next invalidation. The static initializer registers
 * the listener and runs one update, so the maps are filled before first use.
 */
package com.fentanix.engine.replication;

import com.fentanix.api.core.Domain;
import com.fentanix.api.core.Factory;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.replication.ExternalParticipant;
import com.fentanix.api.replication.ExternalRepository;
import com.fentanix.api.replication.ObjectStoreParticipant;
import com.fentanix.api.replication.ReplicationGroup;
import com.fentanix.api.replication.ReplicationParticipant;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.core.ExternalParticipantImpl;
import com.fentanix.apiimpl.core.ObjectReferenceBase;
import com.fentanix.apiimpl.core.ObjectStoreParticipantImpl;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.gcd.GCDAttributeId;
import com.fentanix.engine.gcd.GCDHelper;
import com.fentanix.engine.gcd.GCDListener;
import com.fentanix.engine.gcd.GCDObject;
import com.fentanix.engine.gcd.GCDObjectType;
import com.fentanix.engine.replication.provider.ReplicationGroupContext;
import com.fentanix.engine.util.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class ReplicationGroupCache
{
    /** gcdListener is a global singleton for GCD "callbacks" */    
    private static ReplicationGroupCacheGCDListener gcdListener = new ReplicationGroupCacheGCDListener();
    
    private static Logger logger = Logger.getLogger(ReplicationGroupCache.class, SubSystem.Replication);
    
    /**
     * Taken from the call context of the first lookupReplicationGroup call that misses the cache,
     * then reused for every later fetch.
     */
    private static Domain myDomain = null;

    /**
     * This returns the list of ReplicationSource objects for the external
	 * repositories that must be pulled from and whose partner is the
	 * object store with objectStoreId, or null if there are none.
     */
	@SuppressWarnings("unchecked")
    public static List getInboundForObjectStore(Id objectStoreId)
	{
		// Returns the cached list itself, not a copy; gcdUpdated builds new lists on each rebuild
		// rather than changing ones already handed out.
		return gcdListener.getInboundForObjectStore(objectStoreId);
	}

	/**
     * This returns the collection of repository Ids that the object store
	 * with objectStoreId replicates to, or null if there are none.
	 */
	@SuppressWarnings("unchecked")
	public static Collection getOutboundForObjectStore(Id objectStoreId)
	{
		// As with inbound, the returned set is the cached instance, and a later rebuild replaces
		// it instead of changing it.
		return gcdListener.getOutboundForObjectStore(objectStoreId);
	}
    
    ////////////////////////////////////////////////////////////////////////////
    //
    // pass-thru to same-named methods of the singleton gcdListener.
    //
    ////////////////////////////////////////////////////////////////////////////
    public static boolean isComplexGroup(Id groupId)
    {
        return gcdListener.isComplexGroup(groupId);
    }

    public static boolean doesVersionRollForwardApply(Id groupId)
    {
        return gcdListener.doesVersionRollForwardApply(groupId);
    }

    /**
     * Null is returned when the context cannot be built; the error is logged inside the listener.
     */
    public static ReplicationGroupContext getReplicationGroupContext(Id groupId, Id repoId)
    {
        return gcdListener.getReplicationGroupContext(groupId, repoId);
    }
    
    /**
     * Precondition: the context's participant must be an external participant, otherwise the cast
     * throws ClassCastException. The session is not closed here, unlike in externalRequiresPull.
     */
    public static ProviderSession getProviderSession(ReplicationGroupContext rgc)
    {
        ReplicationParticipant rp = rgc.getParticipant();
        ExternalParticipant er = (ExternalParticipant)rp;
        ExternalRepository extrepo = er.get_ExternalRepository();
        ProviderSession session = ProviderSession.getSession(extrepo);
        return session;
    }
    
    //////////////////////////////////////////////////////////////////////////////
    
    private static class ReplicationGroupCacheGCDListener implements GCDListener
	{
        ///////////////////////////////////////////////////////////////////////////
        //
        // Data Members
        //
        ///////////////////////////////////////////////////////////////////////////
        
        /**
         *  Lists of ReplicationSource objects for external repositories that must
         *  be pulled from, keyed by the Id of their partner object store.
         */
		@SuppressWarnings("unchecked")
		private final HashMap inbound = new HashMap();
        
        /**
         *  Sets of repository Ids that an object store replicates to,
         *  keyed by the Id of that object store.
         */
        @SuppressWarnings("unchecked")
        private final HashMap outbound = new HashMap();

        /**
         * The list of participants (GCD Objects), keyed by Simple Replication Group Id
         */
        @SuppressWarnings("unchecked")
        private final HashMap gcdParticipantsbyRGId = new HashMap();
               
        /**
         *  The set of server replication groups GCD objects, keyed by GCD ID.
         */
        @SuppressWarnings("unchecked")
        private final HashMap serverReplicationGroups = new HashMap();
        
        /**
         * Map from Id of Replication Group GCD Object to 
         * ReplicationGroup API Java Object
         */
        @SuppressWarnings("unchecked")
        private final HashMap idToRGApiObject = new HashMap();    
        
        /**
         * This cache builds ReplicationGroupContext objects as needed
         */
        @SuppressWarnings("unchecked")
        private final HashMap replicationGroupContextCache = new HashMap();

        /**
         * These Maps of maps are built in order to construct the ReplicationGroupContext objects
         */
        @SuppressWarnings("unchecked")
        private final HashMap replicationParticipantsByRGId = new HashMap(); // ReplicationParticipant
        /**
         * Per group Id, true only when the group has more than one object store participant and at
         * least one external participant; written by lookupParticipant.
         */
        @SuppressWarnings("unchecked")
        private final HashMap replicationGroupIsComplex = new HashMap(); // Boolean
        /**
         * Per group Id, true when the group has more than one object store participant; written by
         * lookupParticipant.
         */
        @SuppressWarnings("unchecked")
        private final HashMap replicationGroupIsVersioned = new HashMap(); // Boolean
		
		
		/**
		 * Bundles a group, one participant in it and, for an external participant, its partner
		 * object store participant. It is built only inside the synchronized
		 * getReplicationGroupContext, so the unsynchronized lookups it calls run under the
		 * listener's monitor.
		 */
		private class RGContextImpl implements ReplicationGroupContext
		{
		    private final ReplicationGroup group;
		    private final ReplicationParticipant replParticipant;
            private final ObjectStoreParticipant partner;
		    
		    @SuppressWarnings("unchecked")
            RGContextImpl(Id groupId, Id participantId)
		    {
		        this.group = lookupReplicationGroup(groupId);
		        this.replParticipant = lookupParticipant(this.group, groupId, participantId);
                if (this.replParticipant instanceof ExternalParticipant)
                {
                    ExternalParticipantImpl exPart = (ExternalParticipantImpl)this.replParticipant;
                    // The external participant's PartnerObjectStore reference gives the object
                    // store Id used to find the partner in the same group's participant map.
                    ObjectReferenceBase orb = (ObjectReferenceBase)exPart.getPropertiesImpl().getInstanceValue("PartnerObjectStore");
                    ReplicationParticipant obsPart = lookupParticipant(this.group, groupId, orb.getObjectId());
                    this.partner = (ObjectStoreParticipant)obsPart;
                }
                else
                    this.partner = null;
		    }

            public ReplicationGroup getReplicationGroup()
            {
                return this.group;
            }

            public ReplicationParticipant getParticipant()
            {
                return this.replParticipant;
            }
            
            public ObjectStoreParticipant getPartnerParticipant()
            {
                return this.partner;
            }

		}
		
		//////////////////////////////////////////////////////////////////////////////
        //
        // Implementation of GCDListener
        //
        //////////////////////////////////////////////////////////////////////////////
		@SuppressWarnings("unchecked")
		public synchronized void gcdUpdated()
		{
		    // Fresh snapshot of every server replication group GCD object on each callback.
		    List newServerReplicationGroups = GCDHelper.getServerReplicationGroups();
		    // Current groups keyed by Id; used to detect deletions and to supply the new objects
		    // for epoch comparison.
		    HashMap replicationGroups = new HashMap(newServerReplicationGroups.size());
		    
		    // Loop 0: Update master list
		    for (Iterator iterator = newServerReplicationGroups.iterator(); iterator.hasNext(); )
		    {
                GCDObject rgGCDObj = (GCDObject)iterator.next();
		        Id key = rgGCDObj.getId();
		        replicationGroups.put(key, rgGCDObj);
		        // An already known key keeps its older stored object, so Loop 1 can compare its
		        // epoch with the new one.
		        if (!serverReplicationGroups.containsKey(key))
                    serverReplicationGroups.put(key, rgGCDObj);
            }

		    // Loop 0B: Remove deleted RGs
		    if (serverReplicationGroups.size() > newServerReplicationGroups.size()) // Something must have been deleted
		    {
		        // After Loop 0, serverReplicationGroups holds every current key, so it is larger
		        // than the snapshot only when some key no longer exists in the GCD.
		        List toDelete = new ArrayList(serverReplicationGroups.size());
                for (Iterator iterator = serverReplicationGroups.keySet().iterator(); iterator.hasNext(); )
                {
                    Id key = (Id)iterator.next();
                    if (!replicationGroups.containsKey(key))
                    {
                        // This was deleted so remove it from the cache
                        toDelete.add(key);
                        // Every derived map keyed by this group Id is cleared, so later lookups
                        // rebuild from the GCD instead of serving a deleted group.
                        replicationGroupContextCache.remove(key);
                        replicationParticipantsByRGId.remove(key);
                        replicationGroupIsComplex.remove(key);
                        replicationGroupIsVersioned.remove(key);
                        gcdParticipantsbyRGId.remove(key);
                        idToRGApiObject.remove(key);
                    }
                }
                // Keys are removed in a second pass because removing from serverReplicationGroups
                // while iterating its key set would throw ConcurrentModificationException.
                for (Iterator iterator = toDelete.iterator(); iterator.hasNext(); )
                {
                    Id key = (Id)iterator.next();
                    serverReplicationGroups.remove(key);
                }
		    }
		    
		    // Loop 1: Invalidate anything that's changed.  Based on epoch # of RG
		    for (Iterator iterator = serverReplicationGroups.keySet().iterator(); iterator.hasNext(); )
		    {
		        Id key = (Id)iterator.next();
                GCDObject replicationGroup = (GCDObject)serverReplicationGroups.get(key);
                GCDObject newReplicationGroup = (GCDObject)replicationGroups.get(key);
                // Participants are fetched for every group on each update, but they are stored
                // only for new or changed groups.
                List participants = GCDHelper.getReplicationParticipants(newReplicationGroup);
                // A group with no stored participants is new, either first seen or returning after
                // deletion, so any derived state under its Id is discarded.
                if (!gcdParticipantsbyRGId.containsKey(key))
                {
                    gcdParticipantsbyRGId.put(key, participants);
                    // We need to invalidate all the previously built state
                    replicationGroupContextCache.remove(key);
                    replicationParticipantsByRGId.remove(key);
                    replicationGroupIsComplex.remove(key);
                    replicationGroupIsVersioned.remove(key);
                    idToRGApiObject.remove(key);
                }
                else if (isChanged(replicationGroup, newReplicationGroup))
                {
                    // The newer GCD object replaces the stored one, so the next callback compares
                    // epochs against it.
                    serverReplicationGroups.put(key, newReplicationGroup);
                    gcdParticipantsbyRGId.put(key, participants);
                    // We need to invalidate all the previously built state
                    replicationGroupContextCache.remove(key);
                    replicationParticipantsByRGId.remove(key);
                    replicationGroupIsComplex.remove(key);
                    replicationGroupIsVersioned.remove(key);
                    idToRGApiObject.remove(key);
                }
            }
		    
		    // Both maps are rebuilt from scratch from gcdParticipantsbyRGId; collections already
		    // handed to callers stay as they were.
		    inbound.clear();
		    outbound.clear();
		    
		    // Loop 2: Rebuild the inbound and outbound maps
		    for (Iterator iterator = gcdParticipantsbyRGId.keySet().iterator(); iterator.hasNext();)
		    {
		        Id rgId = (Id)iterator.next();
                List participants = (List)gcdParticipantsbyRGId.get(rgId);
                for (Iterator it2 = participants.iterator(); it2.hasNext();)
                {
                    GCDObject participant = (GCDObject)it2.next();
                    // The Id of the repository this participant stands for: an object store for
                    // object store participants, an external repository otherwise.
                    Id repoId = participant.getIdValue(GCDAttributeId.REPL_PARTICIPANT, 0);
                    if (participant.getObjectType() == GCDObjectType.OBJECT_STORE_PARTIPANT)
                    {
                        @SuppressWarnings("rawtypes")
						Set repositorySet;
                        if (!outbound.containsKey(repoId))
                        {
                            repositorySet = new HashSet();
                            outbound.put(repoId, repositorySet);
                        }
                        else
                        {
                            repositorySet = (Set)outbound.get(repoId);
                        }
                        // Worked example: a group with object stores A and B and external E
                        // partnered with A gives outbound[A] = {A's set plus B, E} and outbound[B]
                        // = {A}, because E counts only for the store named as its partner.
                        for (Iterator it3 = participants.iterator(); it3.hasNext();)
                        {
                            GCDObject participant2 = (GCDObject)it3.next();
                            Id repoId2 = participant2.getIdValue(GCDAttributeId.REPL_PARTICIPANT, 0);
                            // A participant never lists its own repository as a target.
                            if (!repoId2.equals(repoId)) 
                            {
                                if (participant2.getObjectType() == GCDObjectType.OBJECT_STORE_PARTIPANT ||
                                    repoId.equals(participant2.getIdValue(GCDAttributeId.REPL_PARTNER, 0)))
                                repositorySet.add(repoId2);
                            }
                            
                        }
                    }
                    // We're looking for an External Repo to pull data from
                    else if (externalRequiresPull(repoId))
                    {
                        // Inbound is keyed by the partner object store, so that store learns which
                        // external repositories it must pull from.
                        Id partnerId = participant.getIdValue(GCDAttributeId.REPL_PARTNER, 0);
                        if (partnerId == null)
                        {
                            logger.warn("External participant doesn't have a specified partner");
                            // Skips only this participant; the rest of the group and later groups
                            // are still processed.
                            continue;
                        }
                        @SuppressWarnings("rawtypes")
						List replicationSourcesForObjectStore;
                        if (!inbound.containsKey(partnerId))
                        {
                            replicationSourcesForObjectStore = new LinkedList();
                            inbound.put(partnerId, replicationSourcesForObjectStore);
                        }
                        else
                        {
                            replicationSourcesForObjectStore = (List)inbound.get(partnerId);
                        }
                        // With E partnered with A in group G, inbound[A] gains
                        // ReplicationSource(E, G); E shared by several groups yields one source
                        // per group.
                        replicationSourcesForObjectStore.add(new ReplicationSource(repoId, rgId));
                    } 
                    else
                    {
                        // String building is guarded so nothing is concatenated when detail
                        // tracing is off.
                        if (logger.isDetailTraceEnabled()) {
                        	logger.traceDetail("External repository " + repoId + " does not require pull");
                        }
                    }
                }
            }
		}
        
        private static boolean externalRequiresPull(Id extRepoId)
        {
            // Opens one provider session per external participant on every rebuild.
            ProviderSession sess = ProviderSession.getSession(extRepoId);
            try
            {
                return sess.getCapability(4) == 0;
            }
            finally
            {
                // The session is closed even when getCapability throws.
                sess.close();
            }
        }

        private static boolean isChanged(GCDObject oldObj, GCDObject newObj)
        {
            // Only a strictly higher epoch counts as a change; equal or lower epochs keep the
            // cached state.
            return newObj.getEpoch() > oldObj.getEpoch();
        }
        
        //////////////////////////////////////////////////////////////////////////////
        //
        // Implementation of public functions
        //
        //////////////////////////////////////////////////////////////////////////////
		@SuppressWarnings("unchecked")
		public synchronized List getInboundForObjectStore(Id objectStoreId)
        {
            // Null rather than an empty list when the store has no inbound sources.
            return inbound.containsKey(objectStoreId) ? (List)inbound.get(objectStoreId) : null ;
        }
        
		@SuppressWarnings("unchecked")
		public synchronized Collection getOutboundForObjectStore(Id objectStoreId)
        {
            return outbound.containsKey(objectStoreId) ? (Collection)outbound.get(objectStoreId) : null ;
        }
        
        @SuppressWarnings("unchecked")
        public synchronized ReplicationGroupContext getReplicationGroupContext(Id replicationGroupId, Id repoId)
        {
            // Records whether this call created the inner map, so a failure removes only a map
            // this call added and leaves other cached contexts in place.
            boolean addedRGID = false;
            // Two-level cache: group Id to a map of repository Id to context.
            HashMap repoIdToRGC = (HashMap)replicationGroupContextCache.get(replicationGroupId);
            if (repoIdToRGC == null)
            {
                repoIdToRGC = new HashMap();
                replicationGroupContextCache.put(replicationGroupId, repoIdToRGC);
                addedRGID = true;
            } else if (repoIdToRGC.containsKey(repoId))
                return (ReplicationGroupContext)repoIdToRGC.get(repoId);

            ReplicationGroupContext result;
            try
            {
                // Failures are not cached, so a later call for the same pair tries again.
                result = new RGContextImpl(replicationGroupId, repoId);
            }
            catch (Exception ex)
            {
                logger.error("Construction of RGContextImpl", ex);
                if (addedRGID)
                    replicationGroupContextCache.remove(replicationGroupId);
                return null;
            }
            // Contexts stay cached until gcdUpdated removes the group's entry on deletion or an
            // epoch change.
            repoIdToRGC.put(repoId, result);

            return result;
        }

        /**
         * @param id a GCD Id
         * @return a ReplicationGroup API Object
         */
        private ReplicationGroup lookupReplicationGroup(Id id)
        {
            // A cached group object is returned without touching the call context.
            if (idToRGApiObject.containsKey(id))
                return (ReplicationGroup)idToRGApiObject.get(id);
            else if (myDomain == null)
                myDomain = CallState.getCallContext().getDomain();

            // Security checking is switched off for the fetch and the previous setting is restored
            // in finally, even if the fetch throws.
            boolean isDisabled = CallState.getCallContext().setSecurityCheckingDisabled(true);
            try
            {
                // The static filter fetches dependents, so participants arrive with the group.
                ReplicationGroup result = Factory.ReplicationGroup.fetchInstance(myDomain, id, rgPropertyFilter);
                // A null result is not cached, so a missing group is fetched again on the next
                // call.
                if (result != null)
                    idToRGApiObject.put(id, result);
                return result;
            } finally {
                CallState.getCallContext().setSecurityCheckingDisabled(isDisabled);
            }
        }
        
        @SuppressWarnings("unchecked")
        private ReplicationParticipant lookupParticipant(ReplicationGroup rg, Id rgId, Id repositoryId)
        {
            // A hit requires both the group's map and the repository key; any miss rebuilds the
            // whole map for the group.
            if (replicationParticipantsByRGId.containsKey(rgId))
            {
                HashMap participantMap = (HashMap)replicationParticipantsByRGId.get(rgId);
                if (participantMap.containsKey(repositoryId))
                    return (ReplicationParticipant)participantMap.get(repositoryId);
            }

            // With no participants the method returns null before writing the flags, so
            // isComplexGroup and doesVersionRollForwardApply report false and retry on the next
            // call.
            List replicationParticipants = rg.get_ReplicationParticipants();
            if (replicationParticipants == null) 
            	return null;
            // Build all of the participants for this RG
            HashMap participantMap = new HashMap(replicationParticipants.size());
            // Replaces any earlier map for this group, so participants added since the last build
            // become visible.
            replicationParticipantsByRGId.put(rgId, participantMap);
            
            ReplicationParticipant matchingParticipant = null;
            // Counts of object store and external participants decide the flags below.
            int nOSs = 0;
            int nERs = 0;
            for (int index = 0; index < replicationParticipants.size(); index++)
            {
                ReplicationParticipant participant = (ReplicationParticipant)replicationParticipants.get(index);
                if (participant instanceof ObjectStoreParticipant)
                {
                    ObjectStoreParticipantImpl osp = (ObjectStoreParticipantImpl)participant;
                    ObjectReferenceBase orb = (ObjectReferenceBase)osp.getPropertiesImpl().getInstanceValue("ObjectStore");
                    Id id = orb.getObjectId();
                    participantMap.put(id, osp);
                    if (id.equals(repositoryId))
                        matchingParticipant = osp;
                    nOSs++;
                }
                else if (participant instanceof ExternalParticipant)
                {
                    ExternalParticipantImpl exRepo = (ExternalParticipantImpl)participant;
                    ObjectReferenceBase orb = (ObjectReferenceBase)exRepo.getPropertiesImpl().getInstanceValue("ExternalRepository");
                    Id id = orb.getObjectId();
                    participantMap.put(id, exRepo);
                    if (id.equals(repositoryId))
                        matchingParticipant = exRepo;
                    nERs++;
                }
            }
            
            // Example: two object stores and one external repository give complex true and
            // versioned true; one object store with two external repositories gives both false.
            replicationGroupIsComplex.put(rgId, (nOSs > 1) && (nERs > 0));
            replicationGroupIsVersioned.put(rgId, nOSs > 1);

            // Null when repositoryId is null or matches no participant; callers that pass null
            // only want the map and flags built.
            return matchingParticipant;
        }

        public synchronized boolean isComplexGroup(Id groupId)
        {
            if (!replicationGroupIsComplex.containsKey(groupId))
            {
                // Fills the flag as a side effect of building the participant map, then reads it
                // back.
                ReplicationGroup rg = lookupReplicationGroup(groupId);
                if (rg != null)
                    lookupParticipant(rg, groupId, null);
            }
            Boolean result = (Boolean)replicationGroupIsComplex.get(groupId);
            // Unknown groups, or groups whose flag could not be built, count as not complex.
            return result != null && result.booleanValue();
        }

        public synchronized boolean doesVersionRollForwardApply(Id groupId)
        {
            // Same lazy fill as isComplexGroup, reading the versioned flag instead.
            if (!replicationGroupIsVersioned.containsKey(groupId))
            {
                ReplicationGroup rg = lookupReplicationGroup(groupId);
                if (rg != null)
                    lookupParticipant(rg, groupId, null);
            }
            Boolean result = (Boolean)replicationGroupIsVersioned.get(groupId);
            return result != null && result.booleanValue();

        }
        
    }

    //////////////////////////////////////////////////////////////////////////////
    
    private static final PropertyFilter rgPropertyFilter = 
        new PropertyFilter();

	/**
	 * Replication groups are fetched together with their dependent objects
	 * (participants), then the listener is registered and primed.
	 */
    static {
    	// Level dependents makes each fetched group carry its participants, which
    	// lookupParticipant reads through get_ReplicationParticipants.
    	rgPropertyFilter.setLevelDependents(true);
    	
    	// The listener is registered before the first update, so later GCD changes reach it.
    	GCDHelper.addListener(gcdListener);
        // Runs one full update so the inbound and outbound maps are filled when the class finishes
        // loading.
        gcdListener.gcdUpdated();
    }
}
