/*
 * Serves replication groups from the GCD. A static table maps property names to GCD attributes,
 * and two overrides handle what the table cannot. getIdFromParentReference resolves an object
 * store to its group by scanning every group's participants. convertToProperty builds
 * ReplicationParticipants as a dependent collection read by a separate
 * ReplicationParticipantRetriever, rather than from a single attribute; every other property goes
 * to the superclass.
 */
package com.fentanix.engine.retrieve;

import com.fentanix.api.collection.EngineCollection;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.core.ObjectReferenceBase;
import com.fentanix.apiimpl.property.PropertyImpl;
import com.fentanix.engine.gcd.GCDAttributeId;
import com.fentanix.engine.gcd.GCDHelper;
import com.fentanix.engine.gcd.GCDObject;
import com.fentanix.engine.gcd.GCDObjectType;
import com.fentanix.engine.metadatacache.ClassInfo;
import com.fentanix.engine.metadatacache.PropertyInfo;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Replication group retriever.
 */
public class ReplicationGroupRetriever extends BaseGCDRetriever
{
    public static final Map GCDProperties;
    static
    {
        GCDProperties = new HashMap();
        GCDProperties.put("Creator", new GCDHelper.GCDProperty(GCDAttributeId.CREATED_BY, String.class));
        GCDProperties.put("DateCreated", new GCDHelper.GCDProperty(GCDAttributeId.TIME_CREATED, Date.class));
        GCDProperties.put("DateLastModified", new GCDHelper.GCDProperty(GCDAttributeId.TIME_MODIFIED, Date.class));
        GCDProperties.put("LastModifier", new GCDHelper.GCDProperty(GCDAttributeId.MODIFIED_BY, String.class));
        GCDProperties.put("DisplayName", new GCDHelper.GCDProperty(GCDAttributeId.DISPLAY_NAME, String.class));
        GCDProperties.put("Id", new GCDHelper.GCDProperty(GCDAttributeId.OBJECT_ID, Id.class));
        // Both attribute id and value class are null because this property is never read from an
        // attribute; convertToProperty fills it in.
        GCDProperties.put("ReplicationParticipants", new GCDHelper.GCDProperty(null, null));
    }

    /**
     * Get the GCD property map.
     *
     * @return Map of GCDHelper.GCDProperty objects.
     */
    public Map getGCDPropertyMap()
    {
        return GCDProperties;
    }

    
    /**
     * Get the object type.
     *
     * @return Instance of GCDObjectType.
     */
    public GCDObjectType getObjectType()
    {
        return GCDObjectType.REPLICATION_GROUP;
    }

    /**
     * An object store's ReplicationGroup is the group holding a participant for it; none gives null.
     */
    protected Id getIdFromParentReference(Id objectId, ClassInfo parentClass, PropertyInfo pi)
    {
        // Only an ObjectStore parent needs the participant scan; every other parent uses the
        // superclass lookup.
        if (!parentClass.getSymbolicClassName().equals("ObjectStore"))
            return super.getIdFromParentReference(objectId, parentClass, pi);
        // Every group is loaded, and each one's participant list is read in turn, so the cost
        // grows with the total number of participants.
        List groups = GCDHelper.getRootedCollection(0L, GCDObjectType.REPLICATION_GROUPS, GCDObjectType.REPLICATION_GROUP);
        for (int i = 0; i < groups.size(); i++)
        {
            List participants = GCDHelper.getReplicationParticipants((GCDObject) groups.get(i));
            for (int j = 0; j < participants.size(); j++)
                if (objectId.equals(((GCDObject) participants.get(j)).getIdValue(GCDAttributeId.REPL_PARTICIPANT, 0)))
                    return ((GCDObject) groups.get(i)).getId();
        }
        // Null when no participant of any group refers to the object store.
        return null;
    }

    @Override
    protected PropertyImpl convertToProperty(int recLevel, ObjectReferenceBase parentReference, SelectedProperty selProp, Object prop, GCDObject gcdobj, PropertyFilter filter)
    {
        if(selProp.propertyInfo.getSymbolicPropertyName().equals("ReplicationParticipants"))
        {
            // If the filter does not ask for this dependent, the participants are not read at all
            // and the property is marked unevaluated.
            if(evaluateDependent(recursionLevel, selProp, filter))
            {
                ReplicationParticipantRetriever retriever = new ReplicationParticipantRetriever();
                // The participant retriever is created for each call and receives the group's GCD
                // object directly, so it reads only that group's participants.
                EngineCollection eoc = retriever.getDependentList(getObjStoreCache(),  getDependentRecursionLevel(recursionLevel, filter, selProp.filterElement), gcdobj, filter);
                selProp.setValue(eoc);
            }
            else
                setUnevaluatedObject(selProp);

            selProp.setColumnStatus(SelectedProperty.PROCESSED_PROPERTY); // The value does not come from a database column.
            // Built from whatever value was set above, either the collection or the unevaluated
            // marker, with the property's settability.
            return createPropertyWithValue(selProp.propertyInfo, selProp.getSettability(), selProp.getValue());
        }
        else
        {
            return super.convertToProperty(recLevel, parentReference, selProp, prop, gcdobj, filter);
        }
    }


}
