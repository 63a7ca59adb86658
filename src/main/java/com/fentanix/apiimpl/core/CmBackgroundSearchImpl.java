/*
 * Reads the configuration and progress of a background search sweep, each value from the property
 * collection. These are its display name, effective SQL and date window, enabled flag, and its
 * worker and batch limits. They also include the failure threshold, retry interval, sweep start
 * and end dates, and the counts of examined, processed and failed objects.
 */
package com.fentanix.apiimpl.core;

import com.fentanix.api.admin.ClassDefinition;
import com.fentanix.api.collection.CmTimeslotList;
import com.fentanix.api.constants.PropertyNames;
import com.fentanix.api.sweep.CmBackgroundSearch;

import java.util.Date;

/**
 * Implementation of {@link CmBackgroundSearch}: its properties are read and written through the object's
 * property collection.
 */
public class CmBackgroundSearchImpl extends CmSweepImpl implements CmBackgroundSearch {

    // ---- property accessors ----

    public String get_DisplayName() {
        return getProperties().getStringValue(PropertyNames.DisplayName);
    }

    public Date get_EffectiveEndDate() {
        return getProperties().getDateTimeValue(PropertyNames.EffectiveEndDate);
    }

    public String get_EffectiveSQL() {
        // Returns the stored EffectiveSQL string as read; nothing here builds or checks the query.
        return getProperties().getStringValue(PropertyNames.EffectiveSQL);
    }

    public Date get_EffectiveStartDate() {
        return getProperties().getDateTimeValue(PropertyNames.EffectiveStartDate);
    }

    public Integer get_ExaminedObjectCount() {
        // Examined, processed and failed counts are three separate properties, and no relation
        // between them is enforced here.
        return getProperties().getInteger32Value(PropertyNames.ExaminedObjectCount);
    }

    public Integer get_FailedObjectCount() {
        return getProperties().getInteger32Value(PropertyNames.FailedObjectCount);
    }

    public Boolean get_IsEnabled() {
        return getProperties().getBooleanValue(PropertyNames.IsEnabled);
    }

    public Integer get_MaxSweepWorkers() {
        // MaxSweepWorkers, MaximumFailures, SweepBatchSize and SweepRetryWaitInterval are plain
        // Integer properties with no range check in these getters.
        return getProperties().getInteger32Value(PropertyNames.MaxSweepWorkers);
    }

    public Integer get_MaximumFailures() {
        return getProperties().getInteger32Value(PropertyNames.MaximumFailures);
    }

    public Integer get_ProcessedObjectCount() {
        return getProperties().getInteger32Value(PropertyNames.ProcessedObjectCount);
    }

    public Integer get_SweepBatchSize() {
        return getProperties().getInteger32Value(PropertyNames.SweepBatchSize);
    }

    public Date get_SweepEndDate() {
        // The sweep start and end dates are properties separate from the effective start and end
        // dates, each read under its own key.
        return getProperties().getDateTimeValue(PropertyNames.SweepEndDate);
    }

    public Integer get_SweepRetryWaitInterval() {
        return getProperties().getInteger32Value(PropertyNames.SweepRetryWaitInterval);
    }

    public Date get_SweepStartDate() {
        return getProperties().getDateTimeValue(PropertyNames.SweepStartDate);
    }
}
