package com.fentanix.apiimpl.core;

import com.fentanix.api.collection.ReplicationParticipantList;
import com.fentanix.api.constants.PropertyNames;
import com.fentanix.api.replication.ReplicationGroup;

/**
 * Implementation of {@link ReplicationGroup}: its properties are read and written through the object's
 * property collection.
 */
public class ReplicationGroupImpl extends IndependentlyPersistableObjectImpl implements ReplicationGroup {

    // ---- property accessors ----

    public String get_DisplayName() {
        return getProperties().getStringValue(PropertyNames.DisplayName);
    }

    public ReplicationParticipantList get_ReplicationParticipants() {
        return (ReplicationParticipantList) getProperties().getDependentObjectListValue(PropertyNames.ReplicationParticipants);
    }

    public void set_DisplayName(String value) {
        getProperties().putValue(PropertyNames.DisplayName, value);
    }
}
