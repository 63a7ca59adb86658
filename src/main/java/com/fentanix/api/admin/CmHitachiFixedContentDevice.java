/*
 * Fixed content device subtype exposing a directory structure and HCP connection settings.
 */
package com.fentanix.api.admin;

import com.fentanix.api.constants.DirectoryStructure;

public interface CmHitachiFixedContentDevice extends FixedContentDevice {

    /**
     * Same enum type that the SnapLock device uses.
     */
    DirectoryStructure get_DirectoryStructure();

    String get_HcpDirectoryPath();

    Integer get_HcpMaxConnections();

    String get_HcpNamespaceUrl();

    String get_HcpUser();
}
