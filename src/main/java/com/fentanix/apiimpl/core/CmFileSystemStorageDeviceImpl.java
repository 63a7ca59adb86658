package com.fentanix.apiimpl.core;

import com.fentanix.api.admin.CmFileSystemStorageDevice;

/**
 * Implementation of {@link CmFileSystemStorageDevice}: its properties are read and written through the object's
 * property collection.
 */
public class CmFileSystemStorageDeviceImpl extends CmStorageDeviceImpl implements CmFileSystemStorageDevice {
}
