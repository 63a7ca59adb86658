/*
 * Links a storage device to a replica synchronization type, reading both from the inherited
 * property collection. The type is stored as an integer code and turned back into its enum when
 * read.
 */
package com.fentanix.apiimpl.core;

import com.fentanix.api.admin.CmStorageDevice;
import com.fentanix.api.admin.CmStorageDeviceConnection;
import com.fentanix.api.constants.PropertyNames;
import com.fentanix.api.constants.ReplicaSynchronizationType;

/**
 * Implementation of {@link CmStorageDeviceConnection}: its properties are read and written through the object's
 * property collection.
 */
public class CmStorageDeviceConnectionImpl extends DependentObjectImpl implements CmStorageDeviceConnection {

    // ---- property accessors ----

    public ReplicaSynchronizationType get_ReplicaSynchronizationType() {
        // The value is read as an Integer first, so a null can yield a null enum instead of
        // failing in intValue().
        Integer v = getProperties().getInteger32Value(PropertyNames.ReplicaSynchronizationType);
        return v == null ? null : ReplicaSynchronizationType.getInstanceFromInt(v.intValue());
    }

    public CmStorageDevice get_StorageDevice() {
        // The engine object is cast to CmStorageDevice; any other stored type throws
        // ClassCastException.
        return (CmStorageDevice) getProperties().getEngineObjectValue(PropertyNames.StorageDevice);
    }
}
