/*
 * Represents a sweep run under policy control. One setter chooses the target class, and the
 * getters read counters, scheduling dates, worker limits and subscribing relationships from the
 * property collection. Owner, target and timeslot getters come from CmSweepImpl, so
 * set_SweepTarget here and get_SweepTarget there address the same SweepTarget entry.
 */
package com.fentanix.apiimpl.core;

import com.fentanix.api.admin.ClassDefinition;
import com.fentanix.api.collection.CmSweepRelationshipSet;
import com.fentanix.api.collection.CmTimeslotList;
import com.fentanix.api.constants.PropertyNames;
import com.fentanix.api.sweep.CmPolicyControlledSweep;

import java.util.Date;

/**
 * Implementation of {@link CmPolicyControlledSweep}: its properties are read and written through the object's
 * property collection.
 */
public class CmPolicyControlledSweepImpl extends CmSweepImpl implements CmPolicyControlledSweep {

    /**
     * Stores the ClassDefinition object itself. CmSweepImpl.get_SweepTarget casts the same value
     * back to ClassDefinition.
     */
    public void set_SweepTarget(ClassDefinition value) {
        getProperties().putValue(PropertyNames.SweepTarget, value);
    }

    // ---- property accessors ----

    public Integer get_CurrentExaminedObjectCount() {
        // The Current*Count getters read 32-bit integers, so no counter returned here can exceed
        // Integer.MAX_VALUE.
        return getProperties().getInteger32Value(PropertyNames.CurrentExaminedObjectCount);
    }

    public Integer get_CurrentFailedObjectCount() {
        return getProperties().getInteger32Value(PropertyNames.CurrentFailedObjectCount);
    }

    public Integer get_CurrentProcessedObjectCount() {
        return getProperties().getInteger32Value(PropertyNames.CurrentProcessedObjectCount);
    }

    public Integer get_InterSweepDelay() {
        return getProperties().getInteger32Value(PropertyNames.InterSweepDelay);
    }

    public Integer get_MaxSweepWorkers() {
        return getProperties().getInteger32Value(PropertyNames.MaxSweepWorkers);
    }

    /**
     * NextStartTime, SweepStartDate and SweepEndDate are separate properties. Nothing here orders
     * or compares them.
     */
    public Date get_NextStartTime() {
        return getProperties().getDateTimeValue(PropertyNames.NextStartTime);
    }

    public Date get_SweepEndDate() {
        return getProperties().getDateTimeValue(PropertyNames.SweepEndDate);
    }

    public Date get_SweepStartDate() {
        return getProperties().getDateTimeValue(PropertyNames.SweepStartDate);
    }

    public CmSweepRelationshipSet get_SweepSubscribers() {
        // The set from getIndependentObjectSetValue is cast to CmSweepRelationshipSet. If the
        // property held another set type, this line would throw ClassCastException.
        return (CmSweepRelationshipSet) getProperties().getIndependentObjectSetValue(PropertyNames.SweepSubscribers);
    }
}
