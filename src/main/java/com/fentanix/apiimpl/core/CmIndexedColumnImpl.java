package com.fentanix.apiimpl.core;

import com.fentanix.api.admin.CmIndexedColumn;
import com.fentanix.api.constants.PropertyNames;
import com.fentanix.api.constants.SortOrder;

/**
 * Implementation of {@link CmIndexedColumn}: its properties are read and written through the object's
 * property collection.
 */
public class CmIndexedColumnImpl extends DependentObjectImpl implements CmIndexedColumn {

    // ---- property accessors ----

    public String get_ColumnName() {
        return getProperties().getStringValue(PropertyNames.ColumnName);
    }

    public SortOrder get_SortOrder() {
        Integer v = getProperties().getInteger32Value(PropertyNames.SortOrder);
        return v == null ? null : SortOrder.getInstanceFromInt(v.intValue());
    }
}
