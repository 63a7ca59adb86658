package com.fentanix.apiimpl.core;

import com.fentanix.api.admin.CmIndexJobResyncItem;
import com.fentanix.api.constants.PropertyNames;
import com.fentanix.api.util.Id;

/**
 * Implementation of {@link CmIndexJobResyncItem}: its properties are read and written through the object's
 * property collection.
 */
public class CmIndexJobResyncItemImpl extends IndexJobItemImpl implements CmIndexJobResyncItem {

    // ---- property accessors ----

    public Id get_IndexationId() {
        return getProperties().getIdValue(PropertyNames.IndexationId);
    }
}
