/*
 * Configures and reports on a queue sweep. Setters write naming, enablement, worker, batch,
 * failure-limit and target values into the inherited property collection, and getters read them
 * back along with run counters and date ranges. Each setter and its matching getter use one
 * PropertyNames key, such as SweepBatchSize, so they address the same entry in the collection.
 */
package com.fentanix.apiimpl.core;

import com.fentanix.api.admin.ClassDefinition;
import com.fentanix.api.collection.CmTimeslotList;
import com.fentanix.api.constants.PropertyNames;
import com.fentanix.api.sweep.CmQueueSweep;

import java.util.Date;

/**
 * Implementation of {@link CmQueueSweep}: its properties are read and written through the object's
 * property collection.
 */
public class CmQueueSweepImpl extends CmSweepImpl implements CmQueueSweep {

    public void set_DescriptiveText(String value) {
        getProperties().putValue(PropertyNames.DescriptiveText, value);
    }

    public void set_DisplayName(String value) {
        getProperties().putValue(PropertyNames.DisplayName, value);
    }

    /**
     * The primitive boolean is boxed with Boolean.valueOf, so this setter can write only true or
     * false. get_IsEnabled still returns a Boolean wrapper.
     */
    public void set_IsEnabled(boolean value) {
        getProperties().putValue(PropertyNames.IsEnabled, Boolean.valueOf(value));
    }

    /**
     * This setter and set_SweepBatchSize take Integer, so null reaches putValue unchanged.
     * set_MaximumFailures takes int, so a caller passing a null Integer there fails with
     * NullPointerException while unboxing.
     */
    public void set_MaxSweepWorkers(Integer value) {
        getProperties().putValue(PropertyNames.MaxSweepWorkers, value);
    }

    public void set_MaximumFailures(int value) {
        getProperties().putValue(PropertyNames.MaximumFailures, Integer.valueOf(value));
    }

    public void set_SweepBatchSize(Integer value) {
        getProperties().putValue(PropertyNames.SweepBatchSize, value);
    }

    /**
     * Stores the ClassDefinition object. The inherited get_SweepTarget reads the same entry back
     * with a cast.
     */
    public void set_SweepTarget(ClassDefinition value) {
        getProperties().putValue(PropertyNames.SweepTarget, value);
    }

    // ---- property accessors ----

    public Integer get_CurrentExaminedObjectCount() {
        // The three Current*Count values are separate 32-bit reads. None is derived from the
        // others here.
        return getProperties().getInteger32Value(PropertyNames.CurrentExaminedObjectCount);
    }

    public Integer get_CurrentFailedObjectCount() {
        return getProperties().getInteger32Value(PropertyNames.CurrentFailedObjectCount);
    }

    public Integer get_CurrentProcessedObjectCount() {
        return getProperties().getInteger32Value(PropertyNames.CurrentProcessedObjectCount);
    }

    public String get_DisplayName() {
        return getProperties().getStringValue(PropertyNames.DisplayName);
    }

    /**
     * EffectiveStartDate/EndDate and SweepStartDate/SweepEndDate are distinct properties read
     * separately. This class doesn't relate one pair to the other.
     */
    public Date get_EffectiveEndDate() {
        return getProperties().getDateTimeValue(PropertyNames.EffectiveEndDate);
    }

    public Date get_EffectiveStartDate() {
        return getProperties().getDateTimeValue(PropertyNames.EffectiveStartDate);
    }

    public Boolean get_IsEnabled() {
        return getProperties().getBooleanValue(PropertyNames.IsEnabled);
    }

    public Integer get_MaxSweepWorkers() {
        return getProperties().getInteger32Value(PropertyNames.MaxSweepWorkers);
    }

    public Integer get_MaximumFailures() {
        return getProperties().getInteger32Value(PropertyNames.MaximumFailures);
    }

    public Integer get_SweepBatchSize() {
        return getProperties().getInteger32Value(PropertyNames.SweepBatchSize);
    }

    public Date get_SweepEndDate() {
        return getProperties().getDateTimeValue(PropertyNames.SweepEndDate);
    }

    /**
     * Returned as the raw stored Integer. No unit conversion or range check happens here.
     */
    public Integer get_SweepRetryWaitInterval() {
        return getProperties().getInteger32Value(PropertyNames.SweepRetryWaitInterval);
    }

    public Date get_SweepStartDate() {
        return getProperties().getDateTimeValue(PropertyNames.SweepStartDate);
    }
}
