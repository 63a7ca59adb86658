/*
 * Read-only accessors for a column definition, a dependent object: its id, name, data type and
 * single-index flag all come from the property collection.
 */
package com.fentanix.apiimpl.core;

import com.fentanix.api.admin.ColumnDefinition;
import com.fentanix.api.constants.PropertyNames;
import com.fentanix.api.constants.TypeID;
import com.fentanix.api.util.Id;

/**
 * Implementation of {@link ColumnDefinition}: its properties are read and written through the object's
 * property collection.
 */
public class ColumnDefinitionImpl extends DependentObjectImpl implements ColumnDefinition {

    // ---- property accessors ----

    public Id get_ColumnId() {
        return getProperties().getIdValue(PropertyNames.ColumnId);
    }

    public String get_ColumnName() {
        return getProperties().getStringValue(PropertyNames.ColumnName);
    }

    public TypeID get_DataType() {
        Integer v = getProperties().getInteger32Value(PropertyNames.DataType);
        // The data type is stored as an integer code and decoded to a TypeID; null stays null.
        return v == null ? null : TypeID.getInstanceFromInt(v.intValue());
    }

    public Boolean get_IsSingleIndexed() {
        // Returns a boxed Boolean, so callers must handle a null result before unboxing.
        return getProperties().getBooleanValue(PropertyNames.IsSingleIndexed);
    }
}
