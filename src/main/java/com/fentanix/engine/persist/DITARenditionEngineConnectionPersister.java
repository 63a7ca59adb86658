/*
 * Persists DITA rendition engine connection objects into the GCD through the base GCD persister,
 * supplying the retriever's property map, the containing collection type and the object type for
 * new entries. Deletion is refused while any publishing configuration still refers to the
 * connection.
 */
package com.fentanix.engine.persist;

import com.fentanix.api.action.Create;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.gcd.GCD;
import com.fentanix.engine.gcd.GCDAttributeId;
import com.fentanix.engine.gcd.GCDObject;
import com.fentanix.engine.gcd.GCDObjectType;
import com.fentanix.engine.retrieve.DITARenditionEngineConnectionRetriever;
import com.fentanix.engine.util.Logger;

import java.util.List;
import java.util.Map;

/**
 * Persist DITA rendition engine connection objects.
 */
public class DITARenditionEngineConnectionPersister extends BaseGCDPersister {
    private static final Logger logger = Logger.getLogger(DITARenditionEngineConnectionPersister.class,
            SubSystem.Engine);

    /**
     * Reset cached info so persister can be reused.
     */
    public void reset() {
        // Holds no state of its own, so reuse only needs the base reset.
        super.reset();
    }

    /**
     * @see com.fentanix.engine.persist.BaseGCDPersister#getGCDPropertyMap()
     */
    protected Map getGCDPropertyMap() {
        return DITARenditionEngineConnectionRetriever.GCDProperties;
    }

    /**
     * @see com.fentanix.engine.persist.BaseGCDPersister#getContainingCollectionType()
     */
    protected GCDObjectType getContainingCollectionType() {
        return GCDObjectType.DITA_RENDITION_ENGINE_CONNECTIONS;
    }

    /**
     * @see com.fentanix.engine.persist.BaseGCDPersister#initializeNewObject(com.fentanix.api.action.Create)
     */
    protected void initializeNewObject(Create ca) {
        super.initializeNewObject(ca);
        gcdObj.setFlags(16L);
        gcdObj.setObjectType(GCDObjectType.DITA_RENDITION_ENGINE_CONNECTION);
    }

    /**
     * Check for references to a connection before removing it.
     */
    protected void executeDelete() {
        // Make sure connection is not referenced by any publishing configurations.
        boolean isReferenced = false;
        Id thisRECId = obj.getObjectId();
        // Reads every publishing configuration and looks for a DITA_RENDITION_ENGINE_CONNECTION
        // reference equal to this connection's id; the scan stops at the first match.
        List pcl = GCD.getCollectionByType(0L,
                GCDObjectType.PUBLISHING_CONFIGURATION);
        for (int i = 0; i < pcl.size(); i++) {
            GCDObject gcdobj = (GCDObject) pcl.get(i);
            Id ccaId = gcdobj
                    .getIdValue(GCDAttributeId.DITA_RENDITION_ENGINE_CONNECTION, 0);
            if (ccaId != null && ccaId.equals(thisRECId)) {
                isReferenced = true;
                break;
            }
        }

        // A referenced connection fails with E_OBJECT_REFERENCED and the base delete is never
        // reached, so the object stays in place.
        if (isReferenced) {
            throw new EngineRuntimeException(ExceptionCode.E_OBJECT_REFERENCED, null);
        }

        super.executeDelete();
    }
}
