/*
 * Reads the settings of an advanced storage area from the object's property collection, one
 * property each. These are the content-id batch size and lifetime, the open time limit, the
 * desired and required synchronous replica counts, the display name and the storage device
 * connections.
 */
package com.fentanix.apiimpl.core;

import com.fentanix.api.admin.CmAdvancedStorageArea;
import com.fentanix.api.collection.CmStorageDeviceConnectionList;
import com.fentanix.api.constants.PropertyNames;

/**
 * Implementation of {@link CmAdvancedStorageArea}: its properties are read and written through the object's
 * property collection.
 */
public class CmAdvancedStorageAreaImpl extends StorageAreaImpl implements CmAdvancedStorageArea {

    public Integer get_CmContentIdBatchSize() {
        return getProperties().getInteger32Value(PropertyNames.CmContentIdBatchSize);
    }

    public Integer get_CmContentIdBatchTTL() {
        return getProperties().getInteger32Value(PropertyNames.CmContentIdBatchTTL);
    }

    public Integer get_CmOpenTimeLimit() {
        return getProperties().getInteger32Value(PropertyNames.CmOpenTimeLimit);
    }

    public Integer get_CmSynchronousReplicasDesired() {
        // Desired and required replica counts are separate properties, and nothing here checks
        // that one is at least the other.
        return getProperties().getInteger32Value(PropertyNames.CmSynchronousReplicasDesired);
    }

    public Integer get_CmSynchronousReplicasRequired() {
        return getProperties().getInteger32Value(PropertyNames.CmSynchronousReplicasRequired);
    }

    public String get_DisplayName() {
        return getProperties().getStringValue(PropertyNames.DisplayName);
    }

    // ---- property accessors ----

    public CmStorageDeviceConnectionList get_CmStorageDeviceConnections() {
        // The dependent-object list is cast to CmStorageDeviceConnectionList, which throws
        // ClassCastException if a list of another type is stored.
        return (CmStorageDeviceConnectionList) getProperties().getDependentObjectListValue(PropertyNames.CmStorageDeviceConnections);
    }
}
