/*
 * Adds a configuration server URL, a source repository name and the CFS credentials to the fixed
 * content device.
 */
package com.fentanix.apiimpl.core;

import com.fentanix.api.admin.IICEFixedContentDevice;
import com.fentanix.api.constants.PropertyNames;

/**
 * Implementation of {@link IICEFixedContentDevice}: its properties are read and written through the object's
 * property collection.
 */
public class IICEFixedContentDeviceImpl extends FixedContentDeviceImpl implements IICEFixedContentDevice {

    /**
     * Returns the bytes that FixedContentDeviceImpl.setInternalCFSPassword stored under the same
     * internal key. The cast assumes only a byte array was stored there.
     */
    public byte[] getInternalCFSPassword() {
        return (byte[]) getInternal("CFSPassword");
    }

    /**
     * Reads the CFSPassword property from the property collection, a separate place from the
     * internal value above, so the two can hold different bytes.
     */
    public byte[] get_CFSPassword() {
        return getProperties().getBinaryValue(PropertyNames.CFSPassword);
    }

    // ---- property accessors ----

    public String get_CFSUserName() {
        return getProperties().getStringValue(PropertyNames.CFSUserName);
    }

    public String get_IICEConfigurationServerURL() {
        return getProperties().getStringValue(PropertyNames.IICEConfigurationServerURL);
    }

    public String get_SourceRepositoryName() {
        return getProperties().getStringValue(PropertyNames.SourceRepositoryName);
    }
}
