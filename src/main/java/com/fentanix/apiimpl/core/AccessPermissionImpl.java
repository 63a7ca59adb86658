/*
 * Reads and writes an access permission's mask, access type, grantee and permission source as
 * typed values. Each value is kept in the property collection as an Integer or String under its
 * property name. The getters for enum-like types turn a stored null into null and any other
 * Integer into a constant through getInstanceFromInt. Their setters store the constant's int
 * value, or null.
 */
package com.fentanix.apiimpl.core;

import com.fentanix.api.constants.AccessType;
import com.fentanix.api.constants.PermissionSource;
import com.fentanix.api.constants.PropertyNames;
import com.fentanix.api.constants.SecurityPrincipalType;
import com.fentanix.api.security.AccessPermission;

/**
 * Implementation of {@link AccessPermission}: its properties are read and written through the object's
 * property collection.
 */
public class AccessPermissionImpl extends DependentObjectImpl implements AccessPermission {

    // ---- property accessors ----

    public Integer get_AccessMask() {
        return getProperties().getInteger32Value(PropertyNames.AccessMask);
    }

    public AccessType get_AccessType() {
        Integer v = getProperties().getInteger32Value(PropertyNames.AccessType);
        // The null check has to come first, because calling intValue on a null Integer would throw
        // NullPointerException.
        return v == null ? null : AccessType.getInstanceFromInt(v.intValue());
    }

    public String get_GranteeName() {
        return getProperties().getStringValue(PropertyNames.GranteeName);
    }

    public SecurityPrincipalType get_GranteeType() {
        Integer v = getProperties().getInteger32Value(PropertyNames.GranteeType);
        return v == null ? null : SecurityPrincipalType.getInstanceFromInt(v.intValue());
    }

    public PermissionSource get_PermissionSource() {
        Integer v = getProperties().getInteger32Value(PropertyNames.PermissionSource);
        return v == null ? null : PermissionSource.getInstanceFromInt(v.intValue());
    }

    /**
     * The mask is stored exactly as given, and null is allowed.
     */
    public void set_AccessMask(Integer value) {
        getProperties().putValue(PropertyNames.AccessMask, value);
    }

    public void set_AccessType(AccessType value) {
        // Only the int value of the constant is stored, so get_AccessType rebuilds the constant
        // from that int when it reads it back.
        getProperties().putValue(PropertyNames.AccessType, value == null ? null : Integer.valueOf(value.getValue()));
    }

    public void set_GranteeName(String value) {
        getProperties().putValue(PropertyNames.GranteeName, value);
    }

    public void set_InheritableDepth(Integer value) {
        getProperties().putValue(PropertyNames.InheritableDepth, value);
    }
}
