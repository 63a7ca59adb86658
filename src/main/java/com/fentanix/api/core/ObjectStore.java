/*
 * Declares a repository that fetches objects by class and identity and exposes store metadata:
 * names, its Id, domain, permissions, class descriptions, storage areas and a root folder.
 */
package com.fentanix.api.core;

import com.fentanix.api.collection.AccessPermissionList;
import com.fentanix.api.collection.ClassDescriptionSet;
import com.fentanix.api.collection.StorageAreaSet;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.replication.Repository;
import com.fentanix.api.util.Id;

public interface ObjectStore extends Repository {

    /**
     * The two fetchObject overloads differ only in whether the object identity is given as an Id
     * or as a String.
     */
    IndependentObject fetchObject(String classIdent, Id objectIdent, PropertyFilter filter);

    IndependentObject fetchObject(String classIdent, String objectIdent, PropertyFilter filter);

    /**
     * Unlike fetchObject, this takes no PropertyFilter.
     */
    IndependentObject getObject(String classIdentity, String objectIdentity);

    Integer get_AdvancedStorageDeletionDelay();

    ClassDescriptionSet get_ClassDescriptions();

    String get_DisplayName();

    Domain get_Domain();

    Id get_ObjectStoreId();

    AccessPermissionList get_Permissions();

    Folder get_RootFolder();

    StorageAreaSet get_StorageAreas();

    String get_SymbolicName();
}
