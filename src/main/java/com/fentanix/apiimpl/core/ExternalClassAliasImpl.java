package com.fentanix.apiimpl.core;

import com.fentanix.api.constants.PropertyNames;
import com.fentanix.api.replication.ExternalClassAlias;
import com.fentanix.api.replication.ExternalRepository;

/**
 * Implementation of {@link ExternalClassAlias}: its properties are read and written through the object's
 * property collection.
 */
public class ExternalClassAliasImpl extends ExternalAliasImpl implements ExternalClassAlias {

    // ---- property accessors ----

    public String get_ClassIdentity() {
        return getProperties().getStringValue(PropertyNames.ClassIdentity);
    }

    public ExternalRepository get_ExternalRepository() {
        return (ExternalRepository) getProperties().getEngineObjectValue(PropertyNames.ExternalRepository);
    }
}
