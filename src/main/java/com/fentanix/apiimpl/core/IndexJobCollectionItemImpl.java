package com.fentanix.apiimpl.core;

import com.fentanix.api.admin.IndexArea;
import com.fentanix.api.admin.IndexJobCollectionItem;
import com.fentanix.api.constants.PropertyNames;
import com.fentanix.api.util.Id;

/**
 * Implementation of {@link IndexJobCollectionItem}: its properties are read and written through the object's
 * property collection.
 */
public class IndexJobCollectionItemImpl extends IndexJobItemImpl implements IndexJobCollectionItem {

    // ---- property accessors ----

    public IndexArea get_IndexArea() {
        return (IndexArea) getProperties().getEngineObjectValue(PropertyNames.IndexArea);
    }

    public Id get_IndexationId() {
        return getProperties().getIdValue(PropertyNames.IndexationId);
    }

    public void set_IndexationId(Id value) {
        getProperties().putValue(PropertyNames.IndexationId, value);
    }
}
