package com.fentanix.engine.persist;

import com.fentanix.api.action.Create;
import com.fentanix.api.collection.ReplicationParticipantList;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.replication.ExternalParticipant;
import com.fentanix.api.replication.ImageServicesRepository;
import com.fentanix.api.replication.ObjectStoreParticipant;
import com.fentanix.api.replication.ReplicationGroup;
import com.fentanix.api.replication.ReplicationParticipant;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.core.ExternalParticipantImpl;
import com.fentanix.apiimpl.core.ListUpdate;
import com.fentanix.apiimpl.core.ObjectReferenceBase;
import com.fentanix.apiimpl.core.ObjectStoreParticipantImpl;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.property.PropertyImpl;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.gcd.GCDAttributeId;
import com.fentanix.engine.gcd.GCDHelper;
import com.fentanix.engine.gcd.GCDObject;
import com.fentanix.engine.gcd.GCDObjectType;
import com.fentanix.engine.metadatacache.PropertyInfo;
import com.fentanix.engine.replication.ProviderSession;
import com.fentanix.engine.replication.ReplicationJournalWriter;
import com.fentanix.engine.replication.provider.ReplicationGroupContext;
import com.fentanix.engine.retrieve.ReplicationGroupRetriever;
import com.fentanix.engine.util.Logger;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Objects of this class know how to persist ReplicationGroup
 * objects to the database after client program calls.
 * The GCDObject methods used here provide a layer of
 * abstraction between the persistence logic and the
 * mapping to and from the underlying database tables.
 * This ReplicationGroup persistence class also needs to know
 * how to map ReplicationGroup properties to database tables.
 */
public class ReplicationGroupPersister extends BaseGCDPersister
{
    /**
     *  Logger.
     */
    private static final Logger logger = Logger.getLogger(ReplicationGroupPersister.class, SubSystem.Engine);
    
    /**
     * Read once when the class loads, so a change to this setting takes effect only after a
     * restart. When false, a group must pair exactly one external participant with one object
     * store participant, and every external repository must be an Image Services repository.
     */
    private static boolean allowNonISGroups = ConfigValueLookup.getValueAsBoolean("com.fentanix.replication.AllowNonISGroups", false);
    
    // participants being added to the replication group
    private ArrayList explicitCreates;
    
    // participants being modified in the replication group
    private ArrayList explicitUpdates;
    
    // participants being deleted from the replication group
    private ArrayList explicitDeletes;

    // participants already in the replication group needing an implicit update
    private HashMap implicitUpdates;
    
    // the object store participants of the replication group, keyed by object store id
    private HashMap partners;
 
	/**
	 * Resets internal structures, freeing up memory allocated.
	 */
	@Override
	public void reset()
	{
		super.reset();
    }
	
    /*
     * =======================================================================
     * The following methods deal with abstracting an engine and GCD object.
     * @see com.fentanix.engine.persist.BaseGCDPersister#getGCDPropertyMap()
     */

	@Override
    protected Map getGCDPropertyMap()
    {
        return ReplicationGroupRetriever.GCDProperties;
    }

    @Override
    protected GCDObjectType getContainingCollectionType()
	{
	    return GCDObjectType.REPLICATION_GROUPS;
    }
    
	/*
	 * =======================================================================
	 * The following methods deal with the object's properties in general.
	 */
    
    @Override
	protected void initializeNewObject(Create ca)
	{
        super.initializeNewObject(ca);

        gcdObj.setFlags(16L);

        gcdObj.setObjectType(GCDObjectType.REPLICATION_GROUP);
	}
    
    @Override
	protected void updateProperty(GCDObject gcdObject, PropertyImpl prop)
	{
		// Participants are written as dependent GCD objects by their own persister. The early
		// return keeps the base class from also writing the list as a plain property.
		if ("ReplicationParticipants".equals(prop.getPropertyName()))
		{
		    // persist the replication participants
		    ReplicationParticipantPersister rpp = new ReplicationParticipantPersister(this, gcdObject, prop.getDependentObjectListValue());
		    
		    // update dependents
		    rpp.updateDependents();

		    return;
		}

		super.updateProperty(gcdObject, prop);
    }
    
    @Override
    protected void validateDependents(PropertyInfo propInfo, PropertyImpl prop)
    {
        // Starts as a violation so that a missing participant collection and a collection of fewer
        // than two children both fail with the too-few-participants error.
        boolean sizeViolation = true;
        int ExtParticipants = 0;
        int OSParticipants = 0;

        // validate replication participants
        GCDObject container = getCollection(gcdObj, GCDObjectType.REPLICATION_PARTICIPANTS);

        if (container != null)
        {
            List participants = container.getChildren();

            // Only a group with at least two participants gets its participants checked. With
            // non-IS groups disallowed, the one-and-one check below narrows this to exactly two.
            if (participants.size() >= 2)
            {
                // assume no violation
                sizeViolation = false;

                // create a map of external participants and partners
                HashMap partnerIds = new HashMap();
                // set of unique replication participants
                HashSet repoIds = new HashSet();
                // set of unique Object Store partners
                HashSet osIds = new HashSet();

                // get each participant/partner pair
                Iterator iter = participants.iterator();
                
                while (iter.hasNext())
                {
                    GCDObject participant = (GCDObject) iter.next();
                    
                    // get the replication participant ID
                    Id repoId = participant.getIdValue(GCDAttributeId.REPL_PARTICIPANT, 0);
                    
                    // enforce uniqueness of participants
                    if (!repoIds.add(repoId))
                    {
	                    throw new EngineRuntimeException(ExceptionCode.E_CONSTRAINT_VIOLATED, null,
	                            ExceptionContext.PERSIST_REPL_DUP_PARTICIPANT, 
                                new Object[]{getDisplayName(repoId)});
                    }
                    
                    // check the type of participant
                    GCDObjectType partObjType = participant.getObjectType();

                    // see if we have an External Participant
                    if (partObjType.equals(GCDObjectType.EXTERNAL_PARTICIPANT))
                    {
                        // Keyed by partner object store id. Two external participants naming the
                        // same partner keep only the later one here, so an error message names
                        // only that one.
                        partnerIds.put(participant.getIdValue(GCDAttributeId.REPL_PARTNER, 0), repoId);
                        ExtParticipants++;                   
                    }
                    // check for an Object Store Participant
                    else if (partObjType.equals(GCDObjectType.OBJECT_STORE_PARTIPANT))
                    {
                        // For an object store participant, REPL_PARTICIPANT holds the object store
                        // id, as written by ReplicationParticipantPersister. That makes it
                        // comparable with the partner ids collected above.
                        osIds.add(participant.getIdValue(GCDAttributeId.REPL_PARTICIPANT, 0));
                        OSParticipants++;
                    }
                    else
                    {
                        // invalid participant type
	                    throw new EngineRuntimeException(ExceptionCode.E_INVALID_OBJECT_TYPE,
                                new Object[]{partObjType.getName()});
                    }
                }

                // check each of the external participants' partners
                iter = partnerIds.keySet().iterator();
                
                while (iter.hasNext())
                {
                    Id partnerOSId = (Id) iter.next();
                    
                    // Every external participant's partner object store must itself be a
                    // participant of this group. Otherwise the context built later has no partner
                    // to hand the provider.
                    if (!osIds.contains(partnerOSId))
                    {
	                    throw new EngineRuntimeException(ExceptionCode.E_CONSTRAINT_VIOLATED, null,
	                            ExceptionContext.PERSIST_REPL_OS_PARTNER_NOT_FOUND, 
                                new Object[]{getDisplayName((Id) partnerIds.get(partnerOSId))});
                    }
                }
            }
        }

        if (sizeViolation)
        {
            // not enough replication participants
            throw new EngineRuntimeException(ExceptionCode.E_CONSTRAINT_VIOLATED, null,
                    ExceptionContext.PERSIST_REPL_TOO_FEW_PARTICIPANTS,
                    null);
        }
        else if (!allowNonISGroups && (ExtParticipants != 1 || OSParticipants != 1))
        {
            // must be one external participant and one object store participant
            throw new EngineRuntimeException(ExceptionCode.E_CONSTRAINT_VIOLATED, null,
                    ExceptionContext.PERSIST_REPL_INVALID_PARTICIPANTS,
                    null);
        }
    }
    
    /**
     * Used only to build error messages. Any EngineRuntimeException while looking up the name
     * falls back to the id string, so reporting one error never raises another.
     */
    private String getDisplayName(Id objId)
    {
        String dispName;
        
        try
        {
            // get the gcd object
            GCDObject gcdObj = GCDHelper.getObject(objId);
            
            // get the display name, which may or may not exist yet within the db
            dispName = gcdObj.getStringValue(GCDAttributeId.DISPLAY_NAME, 0);
            
            if (dispName == null || dispName.length() == 0)
            {
                // default to the id
                dispName = objId.toString();
            }
        }
        catch (EngineRuntimeException ere)
        {
            // default to the id
            dispName = objId.toString();
        }
        
        return dispName;
    }
    
    @Override
    protected void preExecuteChange()
    {
        // load partners and determine which changes we need to make for this object
        preprocessExternalParticipants();

        // Deletes run before the base change is executed, while the preloaded group still reflects
        // the stored participants. Creates and updates wait until postExecuteChange, after the
        // group itself is saved.
        ReplicationGroup rg = (ReplicationGroup) preloadedObject;
        
        // unless this is a create change, process all the delete requests
        if (executeChangeOp != ExecuteChangeOperation.CREATE)
        {
            // perform delete requests
            boolean isGroupDeletion = executeChangeOp == ExecuteChangeOperation.DELETE;
            // The flag is true only when the whole group is deleted and false when single
            // participants leave during an update.
            issueChangeRequests(rg, explicitDeletes.iterator(), ExecuteChangeOperation.DELETE, isGroupDeletion);
        }
        
        // abandon any held references to deletions processed earlier
        explicitDeletes = null;

        // Deletes are issued first, so a provider failure here throws before the group change is
        // executed.
        super.preExecuteChange();
    }

    @Override
    protected void postExecuteChange()
    {
        super.postExecuteChange();

        // Uses the saved object rather than the preloaded one, so providers see the group as it
        // now stands.
        ReplicationGroup rg = (ReplicationGroup) obj;
        
        // unless this is a delete change, process all the requests for creates, updates           
        if (executeChangeOp != ExecuteChangeOperation.DELETE)
        {
            // Order of requests: joins for new participants, then explicit updates with the flag
            // set, then implicit updates with the flag clear. The first failure stops everything
            // after it.
            issueChangeRequests(rg, explicitCreates.iterator(), ExecuteChangeOperation.CREATE, false);
            issueChangeRequests(rg, explicitUpdates.iterator(), ExecuteChangeOperation.UPDATE, true);
            issueChangeRequests(rg, implicitUpdates.values().iterator(), ExecuteChangeOperation.UPDATE, false);
        }
        
        // abandon any held references to work done
        explicitCreates = null;
        // These lists must have been filled by preExecuteChange in the same operation; otherwise
        // the iterators above fail on null.
        explicitUpdates = null;
        implicitUpdates = null;
        partners = null;
    }
    
    /**
     * Sort each external participant into the change lists for this persistence operation
     * and collect the object store partners.
     */
    private void preprocessExternalParticipants()
    {
        // All lists and the partner map are rebuilt per operation. RGContextImpl reads partners,
        // so this must run before any change request is issued.
        explicitCreates = new ArrayList();
        explicitUpdates = new ArrayList();
        explicitDeletes = new ArrayList();
        
        implicitUpdates = new HashMap();
        
        partners = new HashMap();
        
        // On create there is no stored group. Only the incoming list updates are sorted: external
        // participants all join, and object store participants only become partners.
        if (executeChangeOp == ExecuteChangeOperation.CREATE)
        {
            // get the replication participants being added to the new replication group
            List parts = this.getModifiedDependentPropertyValues(obj, "ReplicationParticipants");
            ReplicationParticipant part = null;
            
            if (parts != null)
            {
                for (int i = 0; i < parts.size(); i++)
                {
                    ListUpdate lu = (ListUpdate) parts.get(i);
                    part = (ReplicationParticipant) lu.getObject();

                    if (part instanceof ExternalParticipant)
                    {
                        explicitCreates.add((ExternalParticipant) part);
                    }
                    else // ObjectStoreParticipant
                    {
                        // Any participant that is not external is treated as an object store
                        // participant. The cast fails for any other type.
                        ObjectStoreParticipantImpl osp = (ObjectStoreParticipantImpl) part;
                        ObjectReferenceBase orb = (ObjectReferenceBase) osp.getPropertiesImpl().getInstanceValue("ObjectStore");
                        partners.put(orb.getObjectId(), osp);
                    }
                }
            }
        }
        else if (executeChangeOp == ExecuteChangeOperation.UPDATE)
        {
            // set up implicit updates for all participants in the group (the joining participant will be set up to join
            // the group after all other participants have updated their lists).  If we're disjoining participants, we
            // need to remove them from the implicit update list.
            
            // get the preloaded replication group's participants
            ReplicationParticipantList list = ((ReplicationGroup) preloadedObject).get_ReplicationParticipants();

            // Every stored external participant starts as an implicit update. The modifications
            // below then move it to an explicit update or delete so that no participant is asked
            // twice.
            if (list != null)
            {
	            for (int i = 0; i < list.size(); i++)
	            {
	                ReplicationParticipant part = (ReplicationParticipant) list.get(i);
	                
	                if (part instanceof ExternalParticipant)
	                {
	                    ExternalParticipant exPart = (ExternalParticipant) part;
	                    
	                    // initially, we will implicitly update each participant
	                    implicitUpdates.put(exPart.get_Id(), exPart);
	                }
	                else // ObjectStoreParticipant
	                {
	                    ObjectStoreParticipantImpl osp = (ObjectStoreParticipantImpl) part;
                        ObjectReferenceBase orb = (ObjectReferenceBase) osp.getPropertiesImpl().getInstanceValue("ObjectStore");
	                    partners.put(orb.getObjectId(), osp);
	                }
	            }
            }
            
            List parts = this.getModifiedDependentPropertyValues(obj, "ReplicationParticipants");
            ReplicationParticipant part = null;
            
            if (parts != null)
            {
                for (int i = 0; i < parts.size(); i++)
                {
                    ListUpdate lu = (ListUpdate) parts.get(i);
                    part = (ReplicationParticipant) lu.getObject();

                    if (part instanceof ExternalParticipant)
                    {
                        ExternalParticipant exPart = (ExternalParticipant) part;
                        
                        // Action 3 moves the participant to explicit updates, 0 to creates, and 2
                        // to explicit deletes. Any other action leaves an external participant
                        // where it already is.
                        if (lu.getAction() == 3)
                        {
                            // dissociate the participant from any implicit updates and put on explicit updates
                            implicitUpdates.remove(exPart.get_Id());
                            explicitUpdates.add(exPart);
                        }
                        else if (lu.getAction() == 0)
                        {
                            explicitCreates.add(exPart);
                        }
                        else if (lu.getAction() == 2)
                        {
                            // dissociate the participant from any implicit updates and put on explicit deletes
                            implicitUpdates.remove(exPart.get_Id());
                            explicitDeletes.add(exPart);
                        }
                    }
                    else // ObjectStoreParticipant
                    {
                        ObjectStoreParticipantImpl osp = (ObjectStoreParticipantImpl) part;
                        ObjectReferenceBase orb = (ObjectReferenceBase) osp.getPropertiesImpl().getInstanceValue("ObjectStore");
                        // Object store participants from the change list are added as partners on
                        // top of the stored ones, so new external participants can find a partner
                        // that joins in the same update.
                        partners.put(orb.getObjectId(), osp);
                    }
                }
            }
        }
        else if (executeChangeOp == ExecuteChangeOperation.DELETE)
        {
            // set up explicit delete for all participants in the group
            
            // get the preloaded replication group's participants
            ReplicationParticipantList list = ((ReplicationGroup) preloadedObject).get_ReplicationParticipants();

            // Deleting the group makes every stored external participant leave it. Object store
            // participants are collected only so each leaving participant can be given its
            // partner.
            if (list != null)
            {
	            for (int i = 0; i < list.size(); i++)
	            {
	                ReplicationParticipant part = (ReplicationParticipant) list.get(i);
	                
	                if (part instanceof ExternalParticipant)
	                {
	                    explicitDeletes.add((ExternalParticipant) part);
	                }
	                else // ObjectStoreParticipant
	                {
	                    ObjectStoreParticipantImpl osp = (ObjectStoreParticipantImpl) part;
                        ObjectReferenceBase orb = (ObjectReferenceBase) osp.getPropertiesImpl().getInstanceValue("ObjectStore");
	                    partners.put(orb.getObjectId(), osp);
	                }
	            }
            }
        }
    }
    
    /**
     * Issue change requests to the appropriate providers.
     * 
     * @param rg - replication group
     * @param exParts - provides access to external participants
     * @param changeOp - request operation to perform 
     * @param flag - request operation flag 
     */
    private void issueChangeRequests(ReplicationGroup rg, Iterator<ExternalParticipant> exParts, ExecuteChangeOperation changeOp, boolean flag)
    {
        try
	    {
            while (exParts.hasNext())
            {
                ExternalParticipant exPart = exParts.next();
                
                // Checked for each participant before a session is opened. With non-IS groups
                // disallowed, the first non-IS repository stops processing of the rest of the
                // list.
                if (!(exPart.get_ExternalRepository() instanceof ImageServicesRepository) && !allowNonISGroups)
                {
                    // cannot join replication group with a repository that is not an Image Services repository
                    throw new EngineRuntimeException(ExceptionCode.E_CONSTRAINT_VIOLATED, null,
                            ExceptionContext.PERSIST_REPL_INVALID_PARTICIPANTS, 
                            null);
                }
                
                RGContextImpl rgc = new RGContextImpl(rg, exPart);
                ProviderSession sess = rgc.getSession();

                // Requests already issued for earlier participants are not undone in this method
                // when a later one fails.
                try
                {
                	Serializable confirmObj = null;
                	
                    if (changeOp.equals(ExecuteChangeOperation.CREATE))
	                {
                        confirmObj = sess.joinGroup(rgc);
	                }
	                else if (changeOp.equals(ExecuteChangeOperation.UPDATE))
	                {
                        confirmObj = sess.updateGroup(rgc, flag);
	                }
	                else if (changeOp.equals(ExecuteChangeOperation.DELETE))
	                {
                        confirmObj = sess.leaveGroup(rgc, flag);
	                }
                	
                	// A provider may return no confirmation; only non-null confirmations are
                	// written to the replication journal.
                	if (confirmObj!=null) {
                		// write the replication group confirmation to the replication journal
                		ReplicationJournalWriter.writeGroupConfirmation(rgc, confirmObj);
                	}
                }
                finally
                {
                    // Closed even when the provider call or the journal write throws.
                    sess.close();
                }
            }
	    }
	    catch (Throwable t)
	    {
            // some type of failure occurred
            EngineRuntimeException ert = null;
            
            // Callers always receive an EngineRuntimeException: the thrown one itself, its direct
            // cause, or a new E_UNEXPECTED_EXCEPTION wrapping the original.
            if (t instanceof EngineRuntimeException)
            {
                ert = (EngineRuntimeException) t;
            }
            else if (t.getCause() instanceof EngineRuntimeException)
            {
                ert = (EngineRuntimeException) t.getCause();
            }
            else
            {
                ert = new EngineRuntimeException(t, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
            }

            logger.error("A failure occurred attempting to request ExternalParticipant providers " +
            		"for ReplicationGroup change.", ert);
            
            // A chained SQL exception is reached through getNextException, not the cause chain, so
            // it is logged separately. Only a top-level SQLException is inspected.
            if ((t instanceof SQLException) && (((SQLException) t).getNextException() != null))
            {
            	logger.error("Nested SQL exception", ((SQLException) t).getNextException());
            }
            
            throw ert;
	    }
    }
    
    /**
     * Private implementation of the ReplicationGroupContext interface.
     */
    private class RGContextImpl implements ReplicationGroupContext
    {
        private final ReplicationGroup group;
        private final ReplicationParticipant participant;
        private final ObjectStoreParticipant partner;
        
        /**
         * Constructor.
         * 
         * @param grp - replication group
         * @param repParticipant - replication group participant
         */
        RGContextImpl(ReplicationGroup grp, ReplicationParticipant repParticipant)
        {
            this.group = grp;
            this.participant = repParticipant;
            
            if (participant instanceof ExternalParticipant)
            {
                ExternalParticipantImpl exPart = (ExternalParticipantImpl) this.participant;
                ObjectReferenceBase orb = (ObjectReferenceBase) exPart.getPropertiesImpl().getInstanceValue("PartnerObjectStore");
                // Partner is looked up by the external participant's PartnerObjectStore id among
                // the collected partners. It is null when that object store is not a participant
                // of the group.
                this.partner = (ObjectStoreParticipant) partners.get(orb.getObjectId());
            }
            else
            {
                this.partner = null;
            }
        }

        /*
         * (non-Javadoc)
         * @see com.fentanix.engine.replication.provider.ReplicationGroupContext#getReplicationGroup()
         */
        @Override
        public ReplicationGroup getReplicationGroup()
        {
            return this.group;
        }

        /*
         * (non-Javadoc)
         * @see com.fentanix.engine.replication.provider.ReplicationGroupContext#getParticipant()
         */
        @Override
        public ReplicationParticipant getParticipant()
        {
            return this.participant;
        }

        /*
         * (non-Javadoc)
         * @see com.fentanix.engine.replication.provider.ReplicationGroupContext#getPartnerParticipant()
         */
        @Override
        public ObjectStoreParticipant getPartnerParticipant()
        {
            return this.partner;
        }
        
        /**
         * Get provider session.
         * 
         * @return provider session
         */
        ProviderSession getSession()
        {
            // Assumes an external participant; every context built in this class is.
            return ProviderSession.getSession(((ExternalParticipant) this.participant).get_ExternalRepository());
        }
    }
}
