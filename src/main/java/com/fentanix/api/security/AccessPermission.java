/*
 * One access entry, held as a dependent object. It names a grantee by name and principal type, and
 * gives an access type, an integer access mask and the source of the permission. The mask, access
 * type and grantee name can be set, and so can an inheritable depth.
 */
package com.fentanix.api.security;

import com.fentanix.api.constants.AccessType;
import com.fentanix.api.constants.PermissionSource;
import com.fentanix.api.constants.SecurityPrincipalType;
import com.fentanix.api.core.DependentObject;

public interface AccessPermission extends DependentObject {

    Integer get_AccessMask();

    AccessType get_AccessType();

    String get_GranteeName();

    SecurityPrincipalType get_GranteeType();

    PermissionSource get_PermissionSource();

    void set_AccessMask(Integer value);

    void set_AccessType(AccessType value);

    void set_GranteeName(String value);

    void set_InheritableDepth(Integer value);
}
