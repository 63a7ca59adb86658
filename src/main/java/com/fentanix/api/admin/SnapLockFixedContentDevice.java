/*
 * Fixed content device subtype exposing the device address, root directories, directory structure
 * and retention day limits.
 */
package com.fentanix.api.admin;

import com.fentanix.api.constants.DirectoryStructure;

public interface SnapLockFixedContentDevice extends FixedContentDevice {

    /**
     * The default, maximum and minimum retention values are Integers, and no ordering between them
     * is enforced here.
     */
    Integer get_DefaultRetentionDays();

    String get_DeviceAddress();

    String get_DeviceRootDirectory();

    DirectoryStructure get_DirectoryStructure();

    Integer get_MaximumRetentionDays();

    Integer get_MinimumRetentionDays();

    String get_RootDirectoryPath();

    String get_SnapLockUserName();
}
