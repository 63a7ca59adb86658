/*
 * Reads and sets an image services repository's fixed content device and sets its display name and
 * site, all through the property collection. The display-name getter is inherited from
 * ExternalRepositoryImpl.
 */
package com.fentanix.apiimpl.core;

import com.fentanix.api.admin.FixedContentDevice;
import com.fentanix.api.admin.Site;
import com.fentanix.api.constants.PropertyNames;
import com.fentanix.api.replication.ImageServicesRepository;

/**
 * Implementation of {@link ImageServicesRepository}: its properties are read and written through the object's
 * property collection.
 */
public class ImageServicesRepositoryImpl extends ExternalRepositoryImpl implements ImageServicesRepository {

    // ---- property accessors ----

    public FixedContentDevice get_FixedContentDevice() {
        return (FixedContentDevice) getProperties().getEngineObjectValue(PropertyNames.FixedContentDevice);
    }

    public void set_DisplayName(String value) {
        // The setters put values into the property collection as given; this class does no
        // checking of null or mismatched values.
        getProperties().putValue(PropertyNames.DisplayName, value);
    }

    public void set_FixedContentDevice(FixedContentDevice value) {
        // The device set here is the one get_FixedContentDevice reads back, since both use
        // PropertyNames.FixedContentDevice.
        getProperties().putValue(PropertyNames.FixedContentDevice, value);
    }

    public void set_Site(Site value) {
        getProperties().putValue(PropertyNames.Site, value);
    }
}
