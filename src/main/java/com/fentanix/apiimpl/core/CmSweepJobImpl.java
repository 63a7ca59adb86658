/*
 * Exposes a sweep job's configuration and progress as read-only accessors over the property
 * collection inherited through CmSweepImpl, which also supplies owner, target and timeslots.
 * Counts and sizes come back as 32-bit Integer values, flags as Boolean and dates as Date. The
 * sweep mode is converted from its stored integer code to the SweepMode enum.
 */
package com.fentanix.apiimpl.core;

import com.fentanix.api.constants.PropertyNames;
import com.fentanix.api.constants.SweepMode;
import com.fentanix.api.sweep.CmSweepJob;

import java.util.Date;

/**
 * Implementation of {@link CmSweepJob}: its properties are read and written through the object's
 * property collection.
 */
public class CmSweepJobImpl extends CmSweepImpl implements CmSweepJob {

    // ---- property accessors ----

    public String get_DisplayName() {
        return getProperties().getStringValue(PropertyNames.DisplayName);
    }

    public Date get_EffectiveEndDate() {
        return getProperties().getDateTimeValue(PropertyNames.EffectiveEndDate);
    }

    public Date get_EffectiveStartDate() {
        return getProperties().getDateTimeValue(PropertyNames.EffectiveStartDate);
    }

    /**
     * ExaminedObjectCount, FailedObjectCount and ProcessedObjectCount are separate properties.
     * This class doesn't derive one from another.
     */
    public Integer get_ExaminedObjectCount() {
        return getProperties().getInteger32Value(PropertyNames.ExaminedObjectCount);
    }

    public Integer get_FailedObjectCount() {
        return getProperties().getInteger32Value(PropertyNames.FailedObjectCount);
    }

    /**
     * IncludeSubclassesRequested, IsEnabled and RecordFailures are returned as Boolean wrappers,
     * so check them for null before unboxing in a condition.
     */
    public Boolean get_IncludeSubclassesRequested() {
        return getProperties().getBooleanValue(PropertyNames.IncludeSubclassesRequested);
    }

    public Boolean get_IsEnabled() {
        return getProperties().getBooleanValue(PropertyNames.IsEnabled);
    }

    /**
     * MaxSweepWorkers and SweepBatchSize are returned as stored. No default or bound is applied
     * here.
     */
    public Integer get_MaxSweepWorkers() {
        return getProperties().getInteger32Value(PropertyNames.MaxSweepWorkers);
    }

    public Integer get_ProcessedObjectCount() {
        return getProperties().getInteger32Value(PropertyNames.ProcessedObjectCount);
    }

    public Boolean get_RecordFailures() {
        return getProperties().getBooleanValue(PropertyNames.RecordFailures);
    }

    public Integer get_SweepBatchSize() {
        return getProperties().getInteger32Value(PropertyNames.SweepBatchSize);
    }

    public Date get_SweepEndDate() {
        return getProperties().getDateTimeValue(PropertyNames.SweepEndDate);
    }

    public SweepMode get_SweepMode() {
        // A null stored code yields a null SweepMode. Otherwise the int from intValue() goes to
        // getInstanceFromInt, so a stored 1 is looked up as SweepMode.getInstanceFromInt(1).
        Integer v = getProperties().getInteger32Value(PropertyNames.SweepMode);
        return v == null ? null : SweepMode.getInstanceFromInt(v.intValue());
    }

    /**
     * This is the raw stored Integer, with no unit conversion in this class.
     */
    public Integer get_SweepRetryWaitInterval() {
        return getProperties().getInteger32Value(PropertyNames.SweepRetryWaitInterval);
    }

    public Date get_SweepStartDate() {
        return getProperties().getDateTimeValue(PropertyNames.SweepStartDate);
    }
}
