/*
 * Exposes an OpenStack storage device's connection settings as read-only accessors. Each one reads
 * a typed value from the property collection inherited through CmStorageDeviceImpl, which also
 * supplies the display name and site.
 */
package com.fentanix.apiimpl.core;

import com.fentanix.api.admin.CmOpenStackStorageDevice;
import com.fentanix.api.constants.PropertyNames;

/**
 * Implementation of {@link CmOpenStackStorageDevice}: its properties are read and written through the object's
 * property collection.
 */
public class CmOpenStackStorageDeviceImpl extends CmStorageDeviceImpl implements CmOpenStackStorageDevice {

    // ---- property accessors ----

    public String get_DeviceConnectionURL() {
        return getProperties().getStringValue(PropertyNames.DeviceConnectionURL);
    }

    public String get_DeviceUserName() {
        return getProperties().getStringValue(PropertyNames.DeviceUserName);
    }

    public Boolean get_HttpsCertValidationEnabled() {
        // This returns a Boolean wrapper rather than a primitive, so callers that use it in a
        // condition should check it for null before unboxing.
        return getProperties().getBooleanValue(PropertyNames.HttpsCertValidationEnabled);
    }

    public String get_OpenStackAuthenticationURL() {
        return getProperties().getStringValue(PropertyNames.OpenStackAuthenticationURL);
    }

    public String get_OpenStackContainerName() {
        return getProperties().getStringValue(PropertyNames.OpenStackContainerName);
    }
}
