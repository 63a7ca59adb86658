/*
 * Gives read access to an index area's display name, name, resource status and site, and write
 * access to its resource status only, all through the inherited property collection. The status is
 * held as a 32-bit integer and mapped to and from ResourceStatus.
 */
package com.fentanix.apiimpl.core;

import com.fentanix.api.admin.IndexArea;
import com.fentanix.api.admin.Site;
import com.fentanix.api.constants.PropertyNames;
import com.fentanix.api.constants.ResourceStatus;

/**
 * Implementation of {@link IndexArea}: its properties are read and written through the object's
 * property collection.
 */
public class IndexAreaImpl extends IndependentlyPersistableObjectImpl implements IndexArea {

    // ---- property accessors ----

    public String get_DisplayName() {
        return getProperties().getStringValue(PropertyNames.DisplayName);
    }

    public String get_Name() {
        return getProperties().getStringValue(PropertyNames.Name);
    }

    public ResourceStatus get_ResourceStatus() {
        // An unset status gives null rather than a default status.
        Integer v = getProperties().getInteger32Value(PropertyNames.ResourceStatus);
        return v == null ? null : ResourceStatus.getInstanceFromInt(v.intValue());
    }

    public Site get_Site() {
        return (Site) getProperties().getEngineObjectValue(PropertyNames.Site);
    }

    public void set_ResourceStatus(ResourceStatus value) {
        // Null clears the value; otherwise the status's integer code is stored, the form
        // get_ResourceStatus maps back.
        getProperties().putValue(PropertyNames.ResourceStatus, value == null ? null : Integer.valueOf(value.getValue()));
    }
}
