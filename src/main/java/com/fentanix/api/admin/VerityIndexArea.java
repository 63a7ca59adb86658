/*
 * Index area exposing its names, directory paths, site, server name lists, collection limits and
 * collections through getters. Resource status is the only property with a setter, so it is the
 * one value callers can change through this interface.
 */
package com.fentanix.api.admin;

import com.fentanix.api.collection.StringList;
import com.fentanix.api.collection.VerityCollectionList;
import com.fentanix.api.constants.ResourceStatus;

public interface VerityIndexArea extends IndexArea {

    String get_DisplayName();

    Integer get_MaxCollections();

    String get_Name();

    ResourceStatus get_ResourceStatus();

    String get_RootDirectoryPath();

    Integer get_SearchServersToAttach();

    Site get_Site();

    String get_TempDirectoryPath();

    String get_TemplateType();

    VerityCollectionList get_VerityCollections();

    StringList get_VerityIndexServers();

    StringList get_VeritySearchServers();

    void set_ResourceStatus(ResourceStatus value);
}
