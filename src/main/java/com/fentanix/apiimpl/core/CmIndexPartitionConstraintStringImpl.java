/*
 * Holds a string-valued partition constraint for an index. Setters write the data type, property
 * name and matching string into the property collection, and a getter reads the string back.
 */
package com.fentanix.apiimpl.core;

import com.fentanix.api.admin.CmIndexPartitionConstraintString;
import com.fentanix.api.constants.PropertyNames;
import com.fentanix.api.constants.TypeID;

/**
 * Implementation of {@link CmIndexPartitionConstraintString}: its properties are read and written through the object's
 * property collection.
 */
public class CmIndexPartitionConstraintStringImpl extends CmIndexPartitionConstraintImpl implements CmIndexPartitionConstraintString {

    public void set_DataType(TypeID value) {
        // As in the date constraint, the TypeID is stored as its integer value, and null is passed
        // through without calling getValue.
        getProperties().putValue(PropertyNames.DataType, value == null ? null : Integer.valueOf(value.getValue()));
    }

    public void set_PartitionPropertyName(String value) {
        getProperties().putValue(PropertyNames.PartitionPropertyName, value);
    }

    public void set_PartitionStringValue(String value) {
        getProperties().putValue(PropertyNames.PartitionStringValue, value);
    }

    // ---- property accessors ----

    public String get_PartitionStringValue() {
        return getProperties().getStringValue(PropertyNames.PartitionStringValue);
    }
}
