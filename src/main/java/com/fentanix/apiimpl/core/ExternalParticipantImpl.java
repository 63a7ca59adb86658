package com.fentanix.apiimpl.core;

import com.fentanix.api.constants.PropertyNames;
import com.fentanix.api.replication.ExternalParticipant;
import com.fentanix.api.replication.ExternalRepository;
import com.fentanix.api.util.Id;

/**
 * Implementation of {@link ExternalParticipant}: its properties are read and written through the object's
 * property collection.
 */
public class ExternalParticipantImpl extends ReplicationParticipantImpl implements ExternalParticipant {

    // ---- property accessors ----

    public ExternalRepository get_ExternalRepository() {
        return (ExternalRepository) getProperties().getEngineObjectValue(PropertyNames.ExternalRepository);
    }

    public Id get_Id() {
        return getProperties().getIdValue(PropertyNames.Id);
    }
}
