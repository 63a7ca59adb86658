/*
 * Reads a SnapLock fixed content device's settings from the property collection: retention day
 * limits, device address and directories, user name, password bytes and the directory structure.
 * The directory structure is stored as an integer code and turned into a DirectoryStructure
 * constant on each read. The password also has an internal value read through getInternal.
 */
package com.fentanix.apiimpl.core;

import com.fentanix.api.admin.SnapLockFixedContentDevice;
import com.fentanix.api.constants.DirectoryStructure;
import com.fentanix.api.constants.PropertyNames;

/**
 * Implementation of {@link SnapLockFixedContentDevice}: its properties are read and written through the object's
 * property collection.
 */
public class SnapLockFixedContentDeviceImpl extends FixedContentDeviceImpl implements SnapLockFixedContentDevice {

    /**
     * Reads the value kept under "SnapLockPassword" through getInternal, a separate source from
     * the binary property that get_SnapLockPassword reads. The cast throws ClassCastException if
     * anything other than a byte array was stored there.
     */
    public byte[] getInternalSnapLockPassword() {
        return (byte[]) getInternal("SnapLockPassword");
    }

    public byte[] get_SnapLockPassword() {
        return getProperties().getBinaryValue(PropertyNames.SnapLockPassword);
    }

    // ---- property accessors ----

    public Integer get_DefaultRetentionDays() {
        return getProperties().getInteger32Value(PropertyNames.DefaultRetentionDays);
    }

    public String get_DeviceAddress() {
        return getProperties().getStringValue(PropertyNames.DeviceAddress);
    }

    public String get_DeviceRootDirectory() {
        return getProperties().getStringValue(PropertyNames.DeviceRootDirectory);
    }

    /**
     * A missing code gives null; any other integer is passed to getInstanceFromInt.
     */
    public DirectoryStructure get_DirectoryStructure() {
        Integer v = getProperties().getInteger32Value(PropertyNames.DirectoryStructure);
        return v == null ? null : DirectoryStructure.getInstanceFromInt(v.intValue());
    }

    public Integer get_MaximumRetentionDays() {
        return getProperties().getInteger32Value(PropertyNames.MaximumRetentionDays);
    }

    public Integer get_MinimumRetentionDays() {
        return getProperties().getInteger32Value(PropertyNames.MinimumRetentionDays);
    }

    public String get_RootDirectoryPath() {
        return getProperties().getStringValue(PropertyNames.RootDirectoryPath);
    }

    public String get_SnapLockUserName() {
        return getProperties().getStringValue(PropertyNames.SnapLockUserName);
    }
}
