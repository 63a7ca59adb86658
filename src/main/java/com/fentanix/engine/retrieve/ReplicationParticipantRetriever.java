package com.fentanix.engine.retrieve;

import com.fentanix.api.collection.EngineCollection;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.replication.ReplicationParticipant;
import com.fentanix.api.util.Id;
import com.fentanix.engine.gcd.GCDAttributeId;
import com.fentanix.engine.gcd.GCDHelper;
import com.fentanix.engine.gcd.GCDObject;
import com.fentanix.engine.gcd.GCDObjectType;
import com.fentanix.engine.metadatacache.ObjectStoreCache;

import java.util.HashMap;
import java.util.Map;

/**
 * Replication Participant retriever.
 */
public class ReplicationParticipantRetriever extends DependentGCDRetriever
{
    public static final Map GCDProperties;

    static
    {
        GCDProperties = new HashMap();
        GCDProperties.put("Id", new GCDHelper.GCDProperty(GCDAttributeId.OBJECT_ID, Id.class));
        GCDProperties.put("ReplicationMode", new GCDHelper.GCDProperty(GCDAttributeId.REPLICATION_MODE, Integer.class));
        // ExternalRepository and ObjectStore both map to the REPL_PARTICIPANT attribute, and
        // neither has a value type.
        GCDProperties.put("ExternalRepository", new GCDHelper.GCDProperty(GCDAttributeId.REPL_PARTICIPANT, null));
        GCDProperties.put("PartnerObjectStore", new GCDHelper.GCDProperty(GCDAttributeId.REPL_PARTNER, null));
        GCDProperties.put("EnableDefensibleDisposal", new GCDHelper.GCDProperty(GCDAttributeId.ENABLE_DEFENSIBLE_DISPOSAL, Boolean.class));
        GCDProperties.put("ObjectStore", new GCDHelper.GCDProperty(GCDAttributeId.REPL_PARTICIPANT, null));
    }

    /**
     * Returns the GCDPropertyMap.
     * 
     * @return Map containing the GCD Property information.
     */
    public Map getGCDPropertyMap()
    {
        return GCDProperties;
    }

    /**
     * Returns the Object type.
     * 
     * @return GCD object type of replication participants.
     */
    public GCDObjectType getObjectType()
    {
        return GCDObjectType.REPLICATION_PARTICIPANTS;
    }

    /**
     * Returns the Object type using the class name.
     *
     * @param className class name to look up
     * @return const of GCDObjectType
     */
    public static GCDObjectType getObjectType(String className)
    {
        // Resolves a GCDObjectType from a class name through GCDObjectType.
        return GCDObjectType.lookupByClassName(className);
    }

    /**
     * Verifies the parent type.
     *  
     * @param objType object type reported in the error
     * @param parentName name of the parent type
     */    
    protected void validateParentObject(Id objType, String parentName)
    {
        // Participants may only belong to a ReplicationGroup; any other parent throws
        // E_INVALID_OBJECT_TYPE carrying objType.
        if (!parentName.equals("ReplicationGroup"))
            throw new EngineRuntimeException(ExceptionCode.E_INVALID_OBJECT_TYPE, objType);
    }

    protected EngineCollection getDependentList(ObjectStoreCache osc, int recLevel, GCDObject parentObj, PropertyFilter filter)
    {
        // Collects the parent's dependents as ReplicationParticipant objects under the
        // ReplicationParticipants property name, which ReplicationGroupRetriever also checks.
        return super.getDependentList(osc, recLevel, parentObj, filter, ReplicationParticipant.class, "ReplicationParticipants"); 
    }
}
