package com.fentanix.apiimpl.core;

import com.fentanix.api.security.AccessPermissionDescription;

/**
 * Implementation of {@link AccessPermissionDescription}: its properties are read and written through the object's
 * property collection.
 */
public class AccessPermissionDescriptionImpl extends DependentObjectImpl implements AccessPermissionDescription {
}
