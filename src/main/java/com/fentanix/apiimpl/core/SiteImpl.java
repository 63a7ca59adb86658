package com.fentanix.apiimpl.core;

import com.fentanix.api.admin.Site;
import com.fentanix.api.constants.PropertyNames;

/**
 * Implementation of {@link Site}: its properties are read and written through the object's
 * property collection.
 */
public class SiteImpl extends IndependentlyPersistableObjectImpl implements Site {

    // ---- property accessors ----

    public String get_DisplayName() {
        return getProperties().getStringValue(PropertyNames.DisplayName);
    }
}
