package com.fentanix.apiimpl.core;

import com.fentanix.api.admin.PropertyDefinitionString;
import com.fentanix.api.constants.PropertyNames;

/**
 * Implementation of {@link PropertyDefinitionString}: its properties are read and written through the object's
 * property collection.
 */
public class PropertyDefinitionStringImpl extends PropertyDefinitionImpl implements PropertyDefinitionString {

    // ---- property accessors ----

    public Integer get_MaximumLengthString() {
        return getProperties().getInteger32Value(PropertyNames.MaximumLengthString);
    }

    public String get_PropertyDefaultString() {
        return getProperties().getStringValue(PropertyNames.PropertyDefaultString);
    }
}
