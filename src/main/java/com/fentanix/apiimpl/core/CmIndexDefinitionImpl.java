package com.fentanix.apiimpl.core;

import com.fentanix.api.admin.CmIndexDefinition;
import com.fentanix.api.collection.CmIndexedColumnList;
import com.fentanix.api.constants.PropertyNames;

/**
 * Implementation of {@link CmIndexDefinition}: its properties are read and written through the object's
 * property collection.
 */
public class CmIndexDefinitionImpl extends DependentObjectImpl implements CmIndexDefinition {

    public CmIndexedColumnList get_IndexedColumns() {
        return (CmIndexedColumnList) getProperties().getDependentObjectListValue(PropertyNames.IndexedColumns);
    }

    // ---- property accessors ----

    public String get_IndexName() {
        return getProperties().getStringValue(PropertyNames.IndexName);
    }

    public Boolean get_IsSystemOwned() {
        return getProperties().getBooleanValue(PropertyNames.IsSystemOwned);
    }
}
