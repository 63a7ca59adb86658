/*
 * Gives typed read access to an index job's properties and write access to its descriptive text
 * and item list, all through the property collection inherited from RepositoryObjectImpl. The job
 * status is held as a 32-bit integer and mapped to IndexJobStatus when read; the other getters
 * return the stored value as its type. The class keeps no state of its own, so each call reads or
 * writes the current property value.
 */
package com.fentanix.apiimpl.core;

import com.fentanix.api.admin.IndexJob;
import com.fentanix.api.collection.IndexJobItemList;
import com.fentanix.api.constants.IndexJobStatus;
import com.fentanix.api.constants.PropertyNames;

import java.util.Date;

/**
 * Implementation of {@link IndexJob}: its properties are read and written through the object's
 * property collection.
 */
public class IndexJobImpl extends RepositoryObjectImpl implements IndexJob {

    // ---- property accessors ----

    public Date get_DateCreated() {
        return getProperties().getDateTimeValue(PropertyNames.DateCreated);
    }

    public String get_DescriptiveText() {
        return getProperties().getStringValue(PropertyNames.DescriptiveText);
    }

    public IndexJobItemList get_IndexItems() {
        // The cast requires the IndexItems value to be an IndexJobItemList; any other list value
        // throws ClassCastException here.
        return (IndexJobItemList) getProperties().getDependentObjectListValue(PropertyNames.IndexItems);
    }

    public Boolean get_IsMigrationJob() {
        return getProperties().getBooleanValue(PropertyNames.IsMigrationJob);
    }

    public Boolean get_JobAbortRequested() {
        return getProperties().getBooleanValue(PropertyNames.JobAbortRequested);
    }

    public Boolean get_JobPauseRequested() {
        return getProperties().getBooleanValue(PropertyNames.JobPauseRequested);
    }

    public IndexJobStatus get_JobStatus() {
        // An unset status gives null; otherwise the integer is turned into its IndexJobStatus.
        Integer v = getProperties().getInteger32Value(PropertyNames.JobStatus);
        return v == null ? null : IndexJobStatus.getInstanceFromInt(v.intValue());
    }

    public Integer get_MaxRequestQueueSize() {
        return getProperties().getInteger32Value(PropertyNames.MaxRequestQueueSize);
    }

    public Integer get_SubmittedCount() {
        return getProperties().getInteger32Value(PropertyNames.SubmittedCount);
    }

    public Date get_TimeLastProcessed() {
        return getProperties().getDateTimeValue(PropertyNames.TimeLastProcessed);
    }

    public void set_DescriptiveText(String value) {
        getProperties().putValue(PropertyNames.DescriptiveText, value);
    }

    public void set_IndexItems(IndexJobItemList value) {
        // Stores the given list as the IndexItems value instead of changing the current list in
        // place.
        getProperties().putValue(PropertyNames.IndexItems, value);
    }
}
