package com.fentanix.apiimpl.core;

import com.fentanix.api.admin.PropertyTemplate;
import com.fentanix.api.constants.PropertyNames;

/**
 * Implementation of {@link PropertyTemplate}: its properties are read and written through the object's
 * property collection.
 */
public class PropertyTemplateImpl extends RepositoryObjectImpl implements PropertyTemplate {

    // ---- property accessors ----

    public String get_DescriptiveText() {
        return getProperties().getStringValue(PropertyNames.DescriptiveText);
    }

    public String get_DisplayName() {
        return getProperties().getStringValue(PropertyNames.DisplayName);
    }

    public String get_SymbolicName() {
        return getProperties().getStringValue(PropertyNames.SymbolicName);
    }
}
