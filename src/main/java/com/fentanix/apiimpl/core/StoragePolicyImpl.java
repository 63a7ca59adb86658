package com.fentanix.apiimpl.core;

import com.fentanix.api.admin.StoragePolicy;
import com.fentanix.api.collection.StorageAreaSet;
import com.fentanix.api.constants.PropertyNames;

/**
 * Implementation of {@link StoragePolicy}: its properties are read and written through the object's
 * property collection.
 */
public class StoragePolicyImpl extends RepositoryObjectImpl implements StoragePolicy {

    public String get_DisplayName() {
        return getProperties().getStringValue(PropertyNames.DisplayName);
    }

    public String get_FilterExpression() {
        return getProperties().getStringValue(PropertyNames.FilterExpression);
    }

    // ---- property accessors ----

    public StorageAreaSet get_StorageAreas() {
        return (StorageAreaSet) getProperties().getIndependentObjectSetValue(PropertyNames.StorageAreas);
    }
}
