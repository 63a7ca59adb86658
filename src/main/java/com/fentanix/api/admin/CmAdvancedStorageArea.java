/*
 * Storage area subtype listing its storage device connections.
 */
package com.fentanix.api.admin;

import com.fentanix.api.collection.CmStorageDeviceConnectionList;

public interface CmAdvancedStorageArea extends StorageArea {

    CmStorageDeviceConnectionList get_CmStorageDeviceConnections();
}
