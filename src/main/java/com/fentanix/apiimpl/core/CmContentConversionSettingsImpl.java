package com.fentanix.apiimpl.core;

import com.fentanix.api.admin.CmContentConversionSettings;
import com.fentanix.api.constants.PropertyNames;

/**
 * Implementation of {@link CmContentConversionSettings}: its properties are read and written through the object's
 * property collection.
 */
public class CmContentConversionSettingsImpl extends RepositoryObjectImpl implements CmContentConversionSettings {

    // ---- property accessors ----

    public String get_CmOutputContentType() {
        return getProperties().getStringValue(PropertyNames.CmOutputContentType);
    }
}
