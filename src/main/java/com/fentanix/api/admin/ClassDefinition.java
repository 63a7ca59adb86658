/*
 * Repository object describing a class through its symbolic name, property definitions and default
 * permissions.
 */
package com.fentanix.api.admin;

import com.fentanix.api.collection.AccessPermissionList;
import com.fentanix.api.collection.PropertyDefinitionList;
import com.fentanix.api.core.RepositoryObject;

public interface ClassDefinition extends RepositoryObject {

    Boolean get_AllowsPropertyAdditions();

    /**
     * Permissions that new instances of the class start with.
     */
    AccessPermissionList get_DefaultInstancePermissions();

    PropertyDefinitionList get_PropertyDefinitions();

    String get_SymbolicName();
}
