/*
 * Reads the settings of this fixed content device from the property collection. These are the
 * namespace URL, directory path and structure, user, password bytes and connection limit.
 */
package com.fentanix.apiimpl.core;

import com.fentanix.api.admin.CmHitachiFixedContentDevice;
import com.fentanix.api.constants.DirectoryStructure;
import com.fentanix.api.constants.PropertyNames;

/**
 * Implementation of {@link CmHitachiFixedContentDevice}: its properties are read and written through the object's
 * property collection.
 */
public class CmHitachiFixedContentDeviceImpl extends FixedContentDeviceImpl implements CmHitachiFixedContentDevice {

    public byte[] getInternalHCPPassword() {
        // Reads through getInternal with a literal key instead of the property collection. It
        // casts the result to byte[], which throws ClassCastException for any other stored type.
        return (byte[]) getInternal("HCPPassword");
    }

    public byte[] get_HcpPassword() {
        return getProperties().getBinaryValue(PropertyNames.HcpPassword);
    }

    // ---- property accessors ----

    public DirectoryStructure get_DirectoryStructure() {
        Integer v = getProperties().getInteger32Value(PropertyNames.DirectoryStructure);
        // The integer is mapped to a DirectoryStructure constant; a missing value returns null
        // rather than failing on unboxing.
        return v == null ? null : DirectoryStructure.getInstanceFromInt(v.intValue());
    }

    public String get_HcpDirectoryPath() {
        return getProperties().getStringValue(PropertyNames.HcpDirectoryPath);
    }

    public Integer get_HcpMaxConnections() {
        return getProperties().getInteger32Value(PropertyNames.HcpMaxConnections);
    }

    public String get_HcpNamespaceUrl() {
        return getProperties().getStringValue(PropertyNames.HcpNamespaceUrl);
    }

    public String get_HcpUser() {
        return getProperties().getStringValue(PropertyNames.HcpUser);
    }
}
