package com.fentanix.apiimpl.core;

import com.fentanix.api.constants.PropertyNames;
import com.fentanix.api.replication.ExternalIdentity;
import com.fentanix.api.replication.ExternalRepository;

/**
 * Implementation of {@link ExternalIdentity}: its properties are read and written through the object's
 * property collection.
 */
public class ExternalIdentityImpl extends DependentObjectImpl implements ExternalIdentity {

    // ---- property accessors ----

    public String get_ExternalObjectIdentity() {
        return getProperties().getStringValue(PropertyNames.ExternalObjectIdentity);
    }

    public ExternalRepository get_ExternalRepository() {
        return (ExternalRepository) getProperties().getEngineObjectValue(PropertyNames.ExternalRepository);
    }
}
