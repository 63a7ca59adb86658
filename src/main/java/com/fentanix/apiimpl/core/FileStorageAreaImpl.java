package com.fentanix.apiimpl.core;

import com.fentanix.api.admin.FileStorageArea;
import com.fentanix.api.constants.PropertyNames;

/**
 * Implementation of {@link FileStorageArea}: its properties are read and written through the object's
 * property collection.
 */
public class FileStorageAreaImpl extends StorageAreaImpl implements FileStorageArea {

    // ---- property accessors ----

    public String get_RootDirectoryPath() {
        return getProperties().getStringValue(PropertyNames.RootDirectoryPath);
    }
}
