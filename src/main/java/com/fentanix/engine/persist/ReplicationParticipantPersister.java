package com.fentanix.engine.persist;

import com.fentanix.api.collection.EngineCollection;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.core.GlobalIdentity;
import com.fentanix.apiimpl.property.PropertyImpl;
import com.fentanix.engine.gcd.GCDAttributeId;
import com.fentanix.engine.gcd.GCDObject;
import com.fentanix.engine.gcd.GCDObjectType;
import com.fentanix.engine.retrieve.ReplicationParticipantRetriever;

import java.util.Map;

/**
 * Objects of this class know how to persist ReplicationParticipant
 * objects to the database after client program calls.
 * The GCDObject methods used here provide a layer of
 * abstraction between the persistence logic and the
 * mapping to and from the underlying database tables.
 * This ReplicationParticipant persistence class also needs to know
 * how to map ReplicationParticipant properties to database tables.
 */
public class ReplicationParticipantPersister extends DependentGCDPersister
{
    /**
     * Constructor.
     * 
     * @param parentPersister - containing persister
     * @param parentGcdObj - parent GCD object
     * @param dependents - dependent replication participants
     */
    ReplicationParticipantPersister(BaseGCDPersister parentPersister, GCDObject parentGcdObj, EngineCollection dependents)
    {
        super(parentPersister, parentGcdObj, dependents);
    }
    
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
     */
    @Override
	protected Map getGCDPropertyMap()
    {
        return ReplicationParticipantRetriever.GCDProperties;
    }
    
	@Override
	protected GCDObjectType getContainingCollectionType()
	{
	    return GCDObjectType.REPLICATION_PARTICIPANTS;
    }
	
	@Override
	protected long getObjectFlags()
	{
	    return 0L;
	}
	
	@Override
	protected GCDObjectType getObjectType(String className)
	{
	    return ReplicationParticipantRetriever.getObjectType(className);
	}
	
    @Override
	protected void updateProperty(GCDObject gcdObj, PropertyImpl prop)
	{
	    String propName = prop.getPropertyName();
	    
	    // Both references land in REPL_PARTICIPANT: the repository id for an external participant
	    // and the object store id for an object store participant. A null reference stores a null
	    // id.
	    if ("ExternalRepository".equals(propName) ||
	        "ObjectStore".equals(propName))
	    {
	        GlobalIdentity participant = (GlobalIdentity) prop.getObjectReference();
	        Id participantId = null;
	        
	        if (null != participant)
	        {
	            participantId = participant.getObjectId();
	        }
	        
	        gcdObj.putIdValue(GCDAttributeId.REPL_PARTICIPANT, participantId);
	    }
	    else if ("PartnerObjectStore".equals(propName))
	    {
	        GlobalIdentity partnerOS = (GlobalIdentity) prop.getObjectReference();
	        Id posId = null;
	        
	        if (null != partnerOS)
	        {
	            posId = partnerOS.getObjectId();
	        }
	        
	        // ReplicationGroupPersister checks this id against the object store participants of
	        // the same group.
	        gcdObj.putIdValue(GCDAttributeId.REPL_PARTNER, posId);
	    }
	    else
	    {
	        super.updateProperty(gcdObj, prop);
	    }
	}

}
