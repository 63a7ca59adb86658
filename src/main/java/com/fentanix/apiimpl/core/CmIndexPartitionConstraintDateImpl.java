/*
 * Holds a date-range partition constraint for an index. Setters write the data type, property name
 * and start and end dates into the property collection, and getters read the two dates back.
 */
package com.fentanix.apiimpl.core;

import com.fentanix.api.admin.CmIndexPartitionConstraintDate;
import com.fentanix.api.constants.PropertyNames;
import com.fentanix.api.constants.TypeID;

import java.util.Date;

/**
 * Implementation of {@link CmIndexPartitionConstraintDate}: its properties are read and written through the object's
 * property collection.
 */
public class CmIndexPartitionConstraintDateImpl extends CmIndexPartitionConstraintImpl implements CmIndexPartitionConstraintDate {

    public void set_DataType(TypeID value) {
        // The TypeID is stored as its integer value, so a later read of DataType yields an
        // Integer. A null TypeID is stored as null without calling getValue.
        getProperties().putValue(PropertyNames.DataType, value == null ? null : Integer.valueOf(value.getValue()));
    }

    public void set_EndDate(Date value) {
        getProperties().putValue(PropertyNames.EndDate, value);
    }

    public void set_PartitionPropertyName(String value) {
        getProperties().putValue(PropertyNames.PartitionPropertyName, value);
    }

    public void set_StartDate(Date value) {
        getProperties().putValue(PropertyNames.StartDate, value);
    }

    // ---- property accessors ----

    public Date get_EndDate() {
        // The start and end dates are independent properties, and nothing here checks that the
        // start falls before the end.
        return getProperties().getDateTimeValue(PropertyNames.EndDate);
    }

    public Date get_StartDate() {
        return getProperties().getDateTimeValue(PropertyNames.StartDate);
    }
}
