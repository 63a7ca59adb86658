/*
 * Reads a Tivoli fixed content device's settings from the property collection: server address,
 * port, node and owner names, file space, directories, options, flags, tape reader count and
 * buffer size. The password has two readers: one through the property collection and one through
 * getInternal.
 */
package com.fentanix.apiimpl.core;

import com.fentanix.api.admin.TivoliFixedContentDevice;
import com.fentanix.api.constants.PropertyNames;

/**
 * Implementation of {@link TivoliFixedContentDevice}: its properties are read and written through the object's
 * property collection.
 */
public class TivoliFixedContentDeviceImpl extends FixedContentDeviceImpl implements TivoliFixedContentDevice {

    /**
     * Reads the value kept under "TSMPassword" through getInternal, a separate source from the
     * binary property that get_TSMPassword reads. The cast throws if another type was stored
     * there.
     */
    public byte[] getInternalTSMPassword() {
        return (byte[]) getInternal("TSMPassword");
    }

    public byte[] get_TSMPassword() {
        return getProperties().getBinaryValue(PropertyNames.TSMPassword);
    }

    // ---- property accessors ----

    public String get_TSMApplicationType() {
        return getProperties().getStringValue(PropertyNames.TSMApplicationType);
    }

    /**
     * Flags come back as Boolean objects rather than primitives, so a caller that unboxes them
     * must allow for null.
     */
    public Boolean get_TSMArchiveProtectionFlag() {
        return getProperties().getBooleanValue(PropertyNames.TSMArchiveProtectionFlag);
    }

    public Boolean get_TSMCompressionFlag() {
        return getProperties().getBooleanValue(PropertyNames.TSMCompressionFlag);
    }

    /**
     * Numeric settings come back boxed, as the 32-bit integer getter gives them. If the collection
     * returns null, unboxing the result to an int throws NullPointerException.
     */
    public Integer get_TSMConcurrentTapeReaders() {
        return getProperties().getInteger32Value(PropertyNames.TSMConcurrentTapeReaders);
    }

    public String get_TSMConfigurationFilesShare() {
        return getProperties().getStringValue(PropertyNames.TSMConfigurationFilesShare);
    }

    public String get_TSMDSMIDirectory() {
        return getProperties().getStringValue(PropertyNames.TSMDSMIDirectory);
    }

    public String get_TSMFilespaceName() {
        return getProperties().getStringValue(PropertyNames.TSMFilespaceName);
    }

    public Integer get_TSMMountWaitDuration() {
        return getProperties().getInteger32Value(PropertyNames.TSMMountWaitDuration);
    }

    public String get_TSMNodeName() {
        return getProperties().getStringValue(PropertyNames.TSMNodeName);
    }

    public String get_TSMOptions() {
        return getProperties().getStringValue(PropertyNames.TSMOptions);
    }

    public String get_TSMOwnerName() {
        return getProperties().getStringValue(PropertyNames.TSMOwnerName);
    }

    public Integer get_TSMPort() {
        return getProperties().getInteger32Value(PropertyNames.TSMPort);
    }

    public String get_TSMServerAddress() {
        return getProperties().getStringValue(PropertyNames.TSMServerAddress);
    }

    public Integer get_TSMWriteBufferSize() {
        return getProperties().getInteger32Value(PropertyNames.TSMWriteBufferSize);
    }
}
