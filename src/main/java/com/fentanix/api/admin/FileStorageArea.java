/*
 * Storage area subtype exposing its root directory path.
 */
package com.fentanix.api.admin;

public interface FileStorageArea extends StorageArea {

    String get_RootDirectoryPath();
}
