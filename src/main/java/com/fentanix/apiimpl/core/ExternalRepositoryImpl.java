package com.fentanix.apiimpl.core;

import com.fentanix.api.constants.PropertyNames;
import com.fentanix.api.replication.ExternalRepository;

/**
 * Implementation of {@link ExternalRepository}: its properties are read and written through the object's
 * property collection.
 */
public class ExternalRepositoryImpl extends RepositoryImpl implements ExternalRepository {

    // ---- property accessors ----

    public String get_DisplayName() {
        return getProperties().getStringValue(PropertyNames.DisplayName);
    }
}
