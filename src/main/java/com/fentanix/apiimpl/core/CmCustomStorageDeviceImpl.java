package com.fentanix.apiimpl.core;

import com.fentanix.api.admin.CmCustomStorageDevice;
import com.fentanix.api.admin.CodeModule;
import com.fentanix.api.constants.PropertyNames;

/**
 * Implementation of {@link CmCustomStorageDevice}: its properties are read and written through the object's
 * property collection.
 */
public class CmCustomStorageDeviceImpl extends CmStorageDeviceImpl implements CmCustomStorageDevice {

    // ---- property accessors ----

    public CodeModule get_CodeModule() {
        return (CodeModule) getProperties().getEngineObjectValue(PropertyNames.CodeModule);
    }

    public String get_ProgId() {
        return getProperties().getStringValue(PropertyNames.ProgId);
    }
}
