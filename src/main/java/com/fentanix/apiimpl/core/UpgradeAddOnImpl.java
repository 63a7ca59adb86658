/*
 * Reads and writes the properties of an upgrade add-on, each under its property name in the
 * object's inherited property collection; no value is cached in this class.
 */
package com.fentanix.apiimpl.core;

import com.fentanix.api.admin.UpgradeAddOn;
import com.fentanix.api.collection.IdList;
import com.fentanix.api.constants.PropertyNames;

/**
 * Implementation of {@link UpgradeAddOn}: its properties are read and written through the object's
 * property collection.
 */
public class UpgradeAddOnImpl extends AddOnImpl implements UpgradeAddOn {

    /**
     * Stores the list under FromVersions, where get_FromVersions reads it back through the id-list
     * getter.
     */
    public void set_FromVersions(IdList value) {
        getProperties().putValue(PropertyNames.FromVersions, value);
    }

    public void set_ToVersions(IdList value) {
        getProperties().putValue(PropertyNames.ToVersions, value);
    }

    // ---- property accessors ----

    public String get_DisplayName() {
        return getProperties().getStringValue(PropertyNames.DisplayName);
    }

    public IdList get_FromVersions() {
        return getProperties().getIdListValue(PropertyNames.FromVersions);
    }

    public IdList get_ToVersions() {
        return getProperties().getIdListValue(PropertyNames.ToVersions);
    }
}
