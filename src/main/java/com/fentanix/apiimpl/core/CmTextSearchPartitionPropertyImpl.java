package com.fentanix.apiimpl.core;

import com.fentanix.api.admin.CmTextSearchPartitionProperty;
import com.fentanix.api.constants.PropertyNames;

/**
 * Implementation of {@link CmTextSearchPartitionProperty}: its properties are read and written through the object's
 * property collection.
 */
public class CmTextSearchPartitionPropertyImpl extends DependentObjectImpl implements CmTextSearchPartitionProperty {

    // ---- property accessors ----

    public String get_PartitionPropertyName() {
        return getProperties().getStringValue(PropertyNames.PartitionPropertyName);
    }
}
