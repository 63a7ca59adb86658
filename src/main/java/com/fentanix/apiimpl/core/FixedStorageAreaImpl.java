/*
 * Exposes a fixed storage area's staging path, its retention mode and the device it stores on, all
 * read from the property collection.
 */
package com.fentanix.apiimpl.core;

import com.fentanix.api.admin.FixedContentDevice;
import com.fentanix.api.admin.FixedStorageArea;
import com.fentanix.api.constants.DeviceRetentionMode;
import com.fentanix.api.constants.PropertyNames;

/**
 * Implementation of {@link FixedStorageArea}: its properties are read and written through the object's
 * property collection.
 */
public class FixedStorageAreaImpl extends StorageAreaImpl implements FixedStorageArea {

    public String get_StagingAreaPath() {
        return getProperties().getStringValue(PropertyNames.StagingAreaPath);
    }

    // ---- property accessors ----

    public DeviceRetentionMode get_CmDeviceRetentionMode() {
        // The retention mode is stored as a 32-bit integer. A missing value yields null instead of
        // being unboxed, and any other value is mapped to its constant by getInstanceFromInt.
        Integer v = getProperties().getInteger32Value(PropertyNames.CmDeviceRetentionMode);
        return v == null ? null : DeviceRetentionMode.getInstanceFromInt(v.intValue());
    }

    public FixedContentDevice get_FixedContentDevice() {
        return (FixedContentDevice) getProperties().getEngineObjectValue(PropertyNames.FixedContentDevice);
    }
}
