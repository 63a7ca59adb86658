/*
 * Storage area subtype tied to a fixed content device, with retention mode and resource status.
 */
package com.fentanix.api.admin;

import com.fentanix.api.constants.DeviceRetentionMode;
import com.fentanix.api.constants.ResourceStatus;
import com.fentanix.api.property.Property;
import com.fentanix.api.property.PropertyFilter;

public interface FixedStorageArea extends StorageArea {

    /**
     * Takes a page size as a boxed Integer, so null can be passed; a filter narrows the fetch.
     */
    Property fetchProperty(String propertyName, PropertyFilter filter, Integer pageSize);

    DeviceRetentionMode get_CmDeviceRetentionMode();

    String get_DisplayName();

    FixedContentDevice get_FixedContentDevice();

    ResourceStatus get_ResourceStatus();
}
