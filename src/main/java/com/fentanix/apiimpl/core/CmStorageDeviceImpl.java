package com.fentanix.apiimpl.core;

import com.fentanix.api.admin.CmStorageDevice;
import com.fentanix.api.admin.Site;
import com.fentanix.api.constants.PropertyNames;

/**
 * Implementation of {@link CmStorageDevice}: its properties are read and written through the object's
 * property collection.
 */
public class CmStorageDeviceImpl extends IndependentlyPersistableObjectImpl implements CmStorageDevice {

    // ---- property accessors ----

    public String get_DisplayName() {
        return getProperties().getStringValue(PropertyNames.DisplayName);
    }

    public Site get_Site() {
        return (Site) getProperties().getEngineObjectValue(PropertyNames.Site);
    }
}
