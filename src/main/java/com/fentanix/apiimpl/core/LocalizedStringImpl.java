package com.fentanix.apiimpl.core;

import com.fentanix.api.admin.LocalizedString;
import com.fentanix.api.constants.PropertyNames;

/**
 * Implementation of {@link LocalizedString}: its properties are read and written through the object's
 * property collection.
 */
public class LocalizedStringImpl extends DependentObjectImpl implements LocalizedString {

    // ---- property accessors ----

    public String get_LocaleName() {
        return getProperties().getStringValue(PropertyNames.LocaleName);
    }

    public String get_LocalizedText() {
        return getProperties().getStringValue(PropertyNames.LocalizedText);
    }

    public void set_LocaleName(String value) {
        getProperties().putValue(PropertyNames.LocaleName, value);
    }

    public void set_LocalizedText(String value) {
        getProperties().putValue(PropertyNames.LocalizedText, value);
    }
}
