/*
 * Reads and writes the properties of a Verity collection through the object's inherited property
 * collection, by property name. Dates go through the date-time getter and id lists through the
 * id-list getter. The resource status is kept in the collection as a 32-bit integer and turned
 * back into its constant when read.
 */
package com.fentanix.apiimpl.core;

import com.fentanix.api.admin.VerityCollection;
import com.fentanix.api.collection.IdList;
import com.fentanix.api.constants.PropertyNames;
import com.fentanix.api.constants.ResourceStatus;
import com.fentanix.api.util.Id;

import java.util.Date;

/**
 * Implementation of {@link VerityCollection}: its properties are read and written through the object's
 * property collection.
 */
public class VerityCollectionImpl extends IndependentlyPersistableObjectImpl implements VerityCollection {

    public void set_BaseClassIds(IdList value) {
        getProperties().putValue(PropertyNames.BaseClassIds, value);
    }

    public void set_CollectionName(String value) {
        getProperties().putValue(PropertyNames.CollectionName, value);
    }

    public void set_EndDate(Date value) {
        getProperties().putValue(PropertyNames.EndDate, value);
    }

    public void set_Id(Id value) {
        getProperties().putValue(PropertyNames.Id, value);
    }

    public void set_StartDate(Date value) {
        getProperties().putValue(PropertyNames.StartDate, value);
    }

    // ---- property accessors ----

    public IdList get_BaseClassIds() {
        return getProperties().getIdListValue(PropertyNames.BaseClassIds);
    }

    public String get_CollectionName() {
        return getProperties().getStringValue(PropertyNames.CollectionName);
    }

    public Date get_EndDate() {
        return getProperties().getDateTimeValue(PropertyNames.EndDate);
    }

    public Integer get_OriginalOrdinal() {
        return getProperties().getInteger32Value(PropertyNames.OriginalOrdinal);
    }

    public ResourceStatus get_ResourceStatus() {
        // A missing value gives null rather than a constant; otherwise the stored integer is
        // mapped back through ResourceStatus.getInstanceFromInt.
        Integer v = getProperties().getInteger32Value(PropertyNames.ResourceStatus);
        return v == null ? null : ResourceStatus.getInstanceFromInt(v.intValue());
    }

    public Date get_StartDate() {
        return getProperties().getDateTimeValue(PropertyNames.StartDate);
    }

    /**
     * Stores the constant's integer value, the form get_ResourceStatus reads, and stores null for
     * null, so this method and get_ResourceStatus convert in opposite directions.
     */
    public void set_ResourceStatus(ResourceStatus value) {
        getProperties().putValue(PropertyNames.ResourceStatus, value == null ? null : Integer.valueOf(value.getValue()));
    }
}
