package com.fentanix.apiimpl.core;

import com.fentanix.api.admin.FixedContentDevice;
import com.fentanix.api.constants.PropertyNames;
import com.fentanix.api.replication.ContentFederatingRepository;

/**
 * Implementation of {@link ContentFederatingRepository}: its properties are read and written through the object's
 * property collection.
 */
public class ContentFederatingRepositoryImpl extends ExternalRepositoryImpl implements ContentFederatingRepository {

    // ---- property accessors ----

    public FixedContentDevice get_FixedContentDevice() {
        return (FixedContentDevice) getProperties().getEngineObjectValue(PropertyNames.FixedContentDevice);
    }
}
