/*
 * Repository object whose owner and permission list can be set, while its creator and creation
 * date are only read.
 */
package com.fentanix.api.core;

import com.fentanix.api.collection.AccessPermissionList;

import java.util.Date;

public interface CmAbstractPersistable extends RepositoryObject {

    String get_Creator();

    Date get_DateCreated();

    String get_Owner();

    AccessPermissionList get_Permissions();

    void set_Owner(String value);

    void set_Permissions(AccessPermissionList value);
}
