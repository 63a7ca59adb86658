/*
 * Describes a fixed content device. The credential setters store byte arrays as internal values
 * under fixed string keys, apart from the property collection, and subclasses read them back with
 * getInternal under the same keys. The getters read the display name, pool sizing and timeouts,
 * the implementation class name and the per-site settings from the property collection.
 */
package com.fentanix.apiimpl.core;

import com.fentanix.api.admin.FixedContentDevice;
import com.fentanix.api.collection.SiteSettingsList;
import com.fentanix.api.constants.PropertyNames;

/**
 * Implementation of {@link FixedContentDevice}: its properties are read and written through the object's
 * property collection.
 */
public class FixedContentDeviceImpl extends IndependentlyPersistableObjectImpl implements FixedContentDevice {

    /**
     * Each setter keeps its bytes under a key that a subclass getter must match exactly:
     * IICEFixedContentDeviceImpl reads "CFSPassword" and IMFixedContentDeviceImpl reads
     * "ISPassword" through getInternal.
     */
    public void setInternalAtmosSharedSecret(byte[] value) {
        setInternal("AtmosSharedSecret", value);
    }

    public void setInternalCFSPassword(byte[] value) {
        setInternal("CFSPassword", value);
    }

    public void setInternalCMODPassword(byte[] value) {
        setInternal("CMODPassword", value);
    }

    public void setInternalDevicePassword(byte[] value) {
        setInternal("DevicePassword", value);
    }

    public void setInternalHCPPassword(byte[] value) {
        setInternal("HCPPassword", value);
    }

    public void setInternalISPassword(byte[] value) {
        setInternal("ISPassword", value);
    }

    public void setInternalSnapLockPassword(byte[] value) {
        setInternal("SnapLockPassword", value);
    }

    public void setInternalTSMPassword(byte[] value) {
        setInternal("TSMPassword", value);
    }

    // ---- property accessors ----

    public String get_DisplayName() {
        return getProperties().getStringValue(PropertyNames.DisplayName);
    }

    /**
     * The four Fcp pool values come back as Integer wrappers. Elsewhere in this package the same
     * call is checked for null before unboxing, so callers should do the same.
     */
    public Integer get_FcpPoolIdleTimeoutSeconds() {
        return getProperties().getInteger32Value(PropertyNames.FcpPoolIdleTimeoutSeconds);
    }

    public Integer get_FcpPoolMaxInUse() {
        return getProperties().getInteger32Value(PropertyNames.FcpPoolMaxInUse);
    }

    public Integer get_FcpPoolMaxWaitSeconds() {
        return getProperties().getInteger32Value(PropertyNames.FcpPoolMaxWaitSeconds);
    }

    public Integer get_FcpPoolPreferredSize() {
        return getProperties().getInteger32Value(PropertyNames.FcpPoolPreferredSize);
    }

    public String get_ImplementationClass() {
        return getProperties().getStringValue(PropertyNames.ImplementationClass);
    }

    /**
     * The list is read as a dependent object list and cast, which assumes the collection holds a
     * SiteSettingsList under this name.
     */
    public SiteSettingsList get_SiteSettings() {
        return (SiteSettingsList) getProperties().getDependentObjectListValue(PropertyNames.SiteSettings);
    }
}
