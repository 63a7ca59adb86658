/*
 * Exposes the creator, creation date, owner and permissions of a persistable repository object,
 * reading and writing each through the object's property collection under its PropertyNames key.
 */
package com.fentanix.apiimpl.core;

import com.fentanix.api.collection.AccessPermissionList;
import com.fentanix.api.constants.PropertyNames;
import com.fentanix.api.core.CmAbstractPersistable;

import java.util.Date;

/**
 * Implementation of {@link CmAbstractPersistable}: its properties are read and written through the object's
 * property collection.
 */
public class CmAbstractPersistableImpl extends RepositoryObjectImpl implements CmAbstractPersistable {

    // ---- property accessors ----

    public String get_Creator() {
        return getProperties().getStringValue(PropertyNames.Creator);
    }

    public Date get_DateCreated() {
        return getProperties().getDateTimeValue(PropertyNames.DateCreated);
    }

    public String get_Owner() {
        return getProperties().getStringValue(PropertyNames.Owner);
    }

    public AccessPermissionList get_Permissions() {
        // The dependent-object list is cast to AccessPermissionList, so a list of another type
        // stored under Permissions throws ClassCastException.
        return (AccessPermissionList) getProperties().getDependentObjectListValue(PropertyNames.Permissions);
    }

    public void set_Owner(String value) {
        // Setters only put the value into the property collection; Creator and DateCreated have no
        // setter here.
        getProperties().putValue(PropertyNames.Owner, value);
    }

    public void set_Permissions(AccessPermissionList value) {
        getProperties().putValue(PropertyNames.Permissions, value);
    }
}
