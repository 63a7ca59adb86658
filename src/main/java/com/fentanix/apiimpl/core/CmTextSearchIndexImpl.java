/*
 * Reads and writes the state of one text search index through the inherited property collection:
 * name, base class ids, partition constraints, current index server, lease expiry, and indexing
 * and resource status, plus read-only size and object counts. Both status enums are stored as
 * integer codes. Setters store Integer.valueOf(getValue()), getters map the stored Integer back
 * through getInstanceFromInt, and both sides pass null straight through.
 */
package com.fentanix.apiimpl.core;

import com.fentanix.api.admin.CmTextSearchIndex;
import com.fentanix.api.collection.CmIndexPartitionConstraintList;
import com.fentanix.api.collection.IdList;
import com.fentanix.api.constants.IndexingStatus;
import com.fentanix.api.constants.PropertyNames;
import com.fentanix.api.constants.ResourceStatus;
import com.fentanix.api.util.Id;

import java.util.Date;

/**
 * Implementation of {@link CmTextSearchIndex}: its properties are read and written through the object's
 * property collection.
 */
public class CmTextSearchIndexImpl extends IndependentlyPersistableObjectImpl implements CmTextSearchIndex {

    public void set_BaseClassIds(IdList value) {
        getProperties().putValue(PropertyNames.BaseClassIds, value);
    }

    public void set_CurrentIndexServer(Id value) {
        getProperties().putValue(PropertyNames.CurrentIndexServer, value);
    }

    /**
     * Writes the Id property directly. This class defines no get_Id counterpart.
     */
    public void set_Id(Id value) {
        getProperties().putValue(PropertyNames.Id, value);
    }

    public void set_IndexName(String value) {
        getProperties().putValue(PropertyNames.IndexName, value);
    }

    public void set_IndexPartitionConstraints(CmIndexPartitionConstraintList value) {
        // Stores the list object itself; get_IndexPartitionConstraints casts it back to
        // CmIndexPartitionConstraintList.
        getProperties().putValue(PropertyNames.IndexPartitionConstraints, value);
    }

    public void set_IndexingStatus(IndexingStatus value) {
        // Round trip example: if a status's getValue() returns 2, Integer 2 is stored, and
        // get_IndexingStatus later passes 2 to IndexingStatus.getInstanceFromInt.
        getProperties().putValue(PropertyNames.IndexingStatus, value == null ? null : Integer.valueOf(value.getValue()));
    }

    public void set_LeaseExpiryTime(Date value) {
        // CurrentIndexServer holds an Id, not a server object, and LeaseExpiryTime holds a Date.
        // This class sets them independently and never compares the expiry with the current time.
        getProperties().putValue(PropertyNames.LeaseExpiryTime, value);
    }

    // ---- property accessors ----

    public IdList get_BaseClassIds() {
        // getIdListValue returns the typed IdList, so no cast is needed, unlike the list getter
        // below.
        return getProperties().getIdListValue(PropertyNames.BaseClassIds);
    }

    public Id get_CurrentIndexServer() {
        return getProperties().getIdValue(PropertyNames.CurrentIndexServer);
    }

    public String get_IndexName() {
        return getProperties().getStringValue(PropertyNames.IndexName);
    }

    public CmIndexPartitionConstraintList get_IndexPartitionConstraints() {
        return (CmIndexPartitionConstraintList) getProperties().getDependentObjectListValue(PropertyNames.IndexPartitionConstraints);
    }

    public Double get_IndexSizeKbytes() {
        // IndexSizeKbytes and IndexedObjectCount come back as Double, so the object count is a
        // floating-point value and needs converting before integer comparisons.
        return getProperties().getFloat64Value(PropertyNames.IndexSizeKbytes);
    }

    public Double get_IndexedObjectCount() {
        return getProperties().getFloat64Value(PropertyNames.IndexedObjectCount);
    }

    public IndexingStatus get_IndexingStatus() {
        Integer v = getProperties().getInteger32Value(PropertyNames.IndexingStatus);
        return v == null ? null : IndexingStatus.getInstanceFromInt(v.intValue());
    }

    public Date get_LeaseExpiryTime() {
        return getProperties().getDateTimeValue(PropertyNames.LeaseExpiryTime);
    }

    public ResourceStatus get_ResourceStatus() {
        Integer v = getProperties().getInteger32Value(PropertyNames.ResourceStatus);
        // A null stored code yields null; otherwise ResourceStatus.getInstanceFromInt maps the
        // int.
        return v == null ? null : ResourceStatus.getInstanceFromInt(v.intValue());
    }

    public void set_ResourceStatus(ResourceStatus value) {
        // Uses the same encoding as set_IndexingStatus: null stays null, and any other value is
        // stored as its integer code from getValue().
        getProperties().putValue(PropertyNames.ResourceStatus, value == null ? null : Integer.valueOf(value.getValue()));
    }
}
