package com.fentanix.apiimpl.core;

import com.fentanix.api.constants.PropertyNames;
import com.fentanix.api.constants.ReplicationDirection;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.replication.ObjectStoreParticipant;

/**
 * Implementation of {@link ObjectStoreParticipant}: its properties are read and written through the object's
 * property collection.
 */
public class ObjectStoreParticipantImpl extends ReplicationParticipantImpl implements ObjectStoreParticipant {

    // ---- property accessors ----

    public ObjectStore get_ObjectStore() {
        return (ObjectStore) getProperties().getEngineObjectValue(PropertyNames.ObjectStore);
    }

    public ReplicationDirection get_ReplicationMode() {
        Integer v = getProperties().getInteger32Value(PropertyNames.ReplicationMode);
        return v == null ? null : ReplicationDirection.getInstanceFromInt(v.intValue());
    }
}
