/*
 * Storage device subtype that declares no members of its own.
 */
package com.fentanix.api.admin;

public interface CmFileSystemStorageDevice extends CmStorageDevice {
}
