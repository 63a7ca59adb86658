package com.fentanix.engine.persist;

import com.fentanix.api.action.Create;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.engine.gcd.GCDAttributeId;
import com.fentanix.engine.gcd.GCDHelper;
import com.fentanix.engine.gcd.GCDObject;
import com.fentanix.engine.gcd.GCDObjectType;
import com.fentanix.engine.retrieve.AffinityGroupRetriever;

import java.util.Iterator;
import java.util.Map;

/**
 * Persister class for text search affinity groups.
 */
public class AffinityGroupPersister extends BaseGCDPersister {

    public void reset() {
        super.reset();
    }

    /**
     * Retrieves the GCD property map for affinity groups.
     */
    protected Map getGCDPropertyMap() {
        return AffinityGroupRetriever.GCDProperties;
    }

    /**
     * Retrieves the ObjectType that corresponds to this class.
     */
    protected GCDObjectType getContainingCollectionType() {
        return GCDObjectType.AFFINITY_GROUPS;
    }

    /**
     * Initialize the new object depending on the parameters defined in the CA object.
     *
     * @param ca the CA object containing the information for the new object
     */
    protected void initializeNewObject(Create ca) {
        super.initializeNewObject(ca);
        // The display name must be unique among the affinity groups.
        gcdObj.setFlags(16L);
        gcdObj.setObjectType(GCDObjectType.AFFINITY_GROUP);
    }

    /**
     * An affinity group that a text search server belongs to cannot be deleted.
     */
    protected void executeDelete() {
        Id groupId = obj.getObjectId();
        Iterator iter = GCDHelper.getTextSearchServers().iterator();
        while (iter.hasNext()) {
            GCDObject server = (GCDObject) iter.next();
            if (groupId.equals(server.getIdValue(GCDAttributeId.AFFINITY_GROUP, 0))) {
                throw new EngineRuntimeException(ExceptionCode.E_OBJECT_REFERENCED, null);
            }
        }

        super.executeDelete();
    }
}
