package com.fentanix.apiimpl.core;

import com.fentanix.api.constants.PropertyNames;
import com.fentanix.api.replication.ExternalPropertyAlias;
import com.fentanix.api.replication.ExternalRepository;

/**
 * Implementation of {@link ExternalPropertyAlias}: its properties are read and written through the object's
 * property collection.
 */
public class ExternalPropertyAliasImpl extends ExternalAliasImpl implements ExternalPropertyAlias {

    // ---- property accessors ----

    public String get_ClassIdentity() {
        return getProperties().getStringValue(PropertyNames.ClassIdentity);
    }

    public ExternalRepository get_ExternalRepository() {
        return (ExternalRepository) getProperties().getEngineObjectValue(PropertyNames.ExternalRepository);
    }

    public String get_PropertyIdentity() {
        return getProperties().getStringValue(PropertyNames.PropertyIdentity);
    }
}
