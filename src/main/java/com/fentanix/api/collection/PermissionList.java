/*
 * Dependent object list that AccessPermissionList narrows; it adds no members.
 */
package com.fentanix.api.collection;

public interface PermissionList extends DependentObjectList {
}
