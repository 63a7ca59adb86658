package com.fentanix.apiimpl.core;

import com.fentanix.api.constants.PropertyNames;
import com.fentanix.api.meta.PropertyDescription;

/**
 * Implementation of {@link PropertyDescription}: its properties are read and written through the object's
 * property collection.
 */
public class PropertyDescriptionImpl extends DependentObjectImpl implements PropertyDescription {

    // ---- property accessors ----

    public String get_DisplayName() {
        return getProperties().getStringValue(PropertyNames.DisplayName);
    }

    public Boolean get_IsSystemOwned() {
        return getProperties().getBooleanValue(PropertyNames.IsSystemOwned);
    }

    public String get_SymbolicName() {
        return getProperties().getStringValue(PropertyNames.SymbolicName);
    }
}
