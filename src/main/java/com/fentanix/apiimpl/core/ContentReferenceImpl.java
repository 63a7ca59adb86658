package com.fentanix.apiimpl.core;

import com.fentanix.api.constants.PropertyNames;
import com.fentanix.api.core.ContentReference;

/**
 * Implementation of {@link ContentReference}: its properties are read and written through the object's
 * property collection.
 */
public class ContentReferenceImpl extends ContentElementImpl implements ContentReference {

    // ---- property accessors ----

    public String get_ContentLocation() {
        return getProperties().getStringValue(PropertyNames.ContentLocation);
    }

    public void set_ContentLocation(String value) {
        getProperties().putValue(PropertyNames.ContentLocation, value);
    }
}
