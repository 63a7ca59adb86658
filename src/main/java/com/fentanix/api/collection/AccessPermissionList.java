/*
 * Narrows PermissionList to a named type and adds no members.
 */
package com.fentanix.api.collection;

public interface AccessPermissionList extends PermissionList {
}
