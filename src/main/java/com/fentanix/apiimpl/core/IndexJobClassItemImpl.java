package com.fentanix.apiimpl.core;

import com.fentanix.api.admin.IndexJobClassItem;
import com.fentanix.api.constants.PropertyNames;

/**
 * Implementation of {@link IndexJobClassItem}: its properties are read and written through the object's
 * property collection.
 */
public class IndexJobClassItemImpl extends IndexJobItemImpl implements IndexJobClassItem {

    // ---- property accessors ----

    public Boolean get_IncludeSubclassesRequested() {
        return getProperties().getBooleanValue(PropertyNames.IncludeSubclassesRequested);
    }
}
