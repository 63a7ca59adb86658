/*
 * Reads the settings of this fixed content device from the property collection. These are the
 * connection URL, user name, password bytes, directory structure, certificate validation flag and
 * retrieval timeout.
 */
package com.fentanix.apiimpl.core;

import com.fentanix.api.admin.CmIsilonFixedContentDevice;
import com.fentanix.api.constants.DirectoryStructure;
import com.fentanix.api.constants.PropertyNames;

/**
 * Implementation of {@link CmIsilonFixedContentDevice}: its properties are read and written through the object's
 * property collection.
 */
public class CmIsilonFixedContentDeviceImpl extends FixedContentDeviceImpl implements CmIsilonFixedContentDevice {

    public byte[] getInternalDevicePassword() {
        // Reads through getInternal with a literal key instead of the property collection. It
        // casts the result to byte[], so any other stored type throws ClassCastException.
        return (byte[]) getInternal("DevicePassword");
    }

    public String get_DeviceConnectionURL() {
        return getProperties().getStringValue(PropertyNames.DeviceConnectionURL);
    }

    public byte[] get_DevicePassword() {
        return getProperties().getBinaryValue(PropertyNames.DevicePassword);
    }

    public String get_DeviceUserName() {
        return getProperties().getStringValue(PropertyNames.DeviceUserName);
    }

    public DirectoryStructure get_DirectoryStructure() {
        Integer v = getProperties().getInteger32Value(PropertyNames.DirectoryStructure);
        // A missing DirectoryStructure integer returns null rather than being unboxed into a
        // constant.
        return v == null ? null : DirectoryStructure.getInstanceFromInt(v.intValue());
    }

    public Boolean get_HttpsCertValidationEnabled() {
        return getProperties().getBooleanValue(PropertyNames.HttpsCertValidationEnabled);
    }

    // ---- property accessors ----

    public Integer get_RetrievalTimeout() {
        return getProperties().getInteger32Value(PropertyNames.RetrievalTimeout);
    }
}
