/*
 * Reads the properties of a user from the object's inherited property collection; each getter
 * looks its value up by property name on every call, so the result reflects whatever the
 * collection holds at that time.
 */
package com.fentanix.apiimpl.core;

import com.fentanix.api.constants.PropertyNames;
import com.fentanix.api.security.User;
import com.fentanix.api.util.Id;

/**
 * Implementation of {@link User}: its properties are read and written through the object's
 * property collection.
 */
public class UserImpl extends SecurityPrincipalImpl implements User {

    // ---- property accessors ----

    public String get_DisplayName() {
        return getProperties().getStringValue(PropertyNames.DisplayName);
    }

    public String get_DistinguishedName() {
        return getProperties().getStringValue(PropertyNames.DistinguishedName);
    }

    public String get_Email() {
        return getProperties().getStringValue(PropertyNames.Email);
    }

    /**
     * The Id property is read through the string getter and returned as a String.
     */
    public String get_Id() {
        return getProperties().getStringValue(PropertyNames.Id);
    }

    public String get_Name() {
        return getProperties().getStringValue(PropertyNames.Name);
    }

    public String get_ShortName() {
        return getProperties().getStringValue(PropertyNames.ShortName);
    }
}
