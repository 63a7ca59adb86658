/*
 * Dependent object linking a storage device to its replica synchronization type.
 */
package com.fentanix.api.admin;

import com.fentanix.api.constants.ReplicaSynchronizationType;
import com.fentanix.api.core.DependentObject;

public interface CmStorageDeviceConnection extends DependentObject {

    ReplicaSynchronizationType get_ReplicaSynchronizationType();

    CmStorageDevice get_StorageDevice();
}
