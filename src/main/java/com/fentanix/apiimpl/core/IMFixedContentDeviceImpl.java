/*
 * Extends the fixed content device with IS domain, organization, user name, default document
 * class, CSM cache and timeout settings, and exposes the IS password in two forms.
 */
package com.fentanix.apiimpl.core;

import com.fentanix.api.admin.IMFixedContentDevice;
import com.fentanix.api.constants.PropertyNames;

/**
 * Implementation of {@link IMFixedContentDevice}: its properties are read and written through the object's
 * property collection.
 */
public class IMFixedContentDeviceImpl extends FixedContentDeviceImpl implements IMFixedContentDevice {

    /**
     * Returns the bytes that setInternalISPassword in FixedContentDeviceImpl stored under
     * "ISPassword". The key must match the setter's exactly.
     */
    public byte[] getInternalISPassword() {
        return (byte[]) getInternal("ISPassword");
    }

    /**
     * Reads the ISPassword property, which is kept apart from the internal value above; this class
     * does not keep the two in step.
     */
    public byte[] get_ISPassword() {
        return getProperties().getBinaryValue(PropertyNames.ISPassword);
    }

    // ---- property accessors ----

    public String get_CSMCache() {
        return getProperties().getStringValue(PropertyNames.CSMCache);
    }

    public String get_DefaultISDocumentClass() {
        return getProperties().getStringValue(PropertyNames.DefaultISDocumentClass);
    }

    public String get_ISDomainName() {
        return getProperties().getStringValue(PropertyNames.ISDomainName);
    }

    public String get_ISOrganization() {
        return getProperties().getStringValue(PropertyNames.ISOrganization);
    }

    public String get_ISUserName() {
        return getProperties().getStringValue(PropertyNames.ISUserName);
    }

    /**
     * The timeout comes back as a boxed Integer, so unboxing it needs the same null check used for
     * other Integer reads in this package.
     */
    public Integer get_TimeOutSeconds() {
        return getProperties().getInteger32Value(PropertyNames.TimeOutSeconds);
    }
}
