package com.fentanix.apiimpl.core;

import com.fentanix.api.admin.CMODFixedContentDevice;
import com.fentanix.api.constants.PropertyNames;

/**
 * Implementation of {@link CMODFixedContentDevice}: its properties are read and written through the object's
 * property collection.
 */
public class CMODFixedContentDeviceImpl extends FixedContentDeviceImpl implements CMODFixedContentDevice {

    public byte[] getInternalCMODPassword() {
        return (byte[]) getInternal("CMODPassword");
    }

    public byte[] get_CMODPassword() {
        return getProperties().getBinaryValue(PropertyNames.CMODPassword);
    }
}
