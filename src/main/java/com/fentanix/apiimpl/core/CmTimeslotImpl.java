package com.fentanix.apiimpl.core;

import com.fentanix.api.admin.CmTimeslot;
import com.fentanix.api.constants.PropertyNames;
import com.fentanix.api.constants.Weekday;

/**
 * Implementation of {@link CmTimeslot}: its properties are read and written through the object's
 * property collection.
 */
public class CmTimeslotImpl extends DependentObjectImpl implements CmTimeslot {

    // ---- property accessors ----

    public Integer get_Duration() {
        return getProperties().getInteger32Value(PropertyNames.Duration);
    }

    public Integer get_StartMinutesPastMidnight() {
        return getProperties().getInteger32Value(PropertyNames.StartMinutesPastMidnight);
    }

    public Weekday get_Weekday() {
        Integer v = getProperties().getInteger32Value(PropertyNames.Weekday);
        return v == null ? null : Weekday.getInstanceFromInt(v.intValue());
    }
}
