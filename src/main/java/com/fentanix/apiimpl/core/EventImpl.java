package com.fentanix.apiimpl.core;

import com.fentanix.api.constants.PropertyNames;
import com.fentanix.api.events.Event;
import com.fentanix.api.util.Id;

/**
 * Implementation of {@link Event}: its properties are read and written through the object's
 * property collection.
 */
public class EventImpl extends IndependentlyPersistableObjectImpl implements Event {

    public Id getEventId() {
        return (Id) getInternal("EventId");
    }

    public void setEventId(Id value) {
        setInternal("EventId", value);
    }

    public void set_EventStatus(int value) {
        getProperties().putValue(PropertyNames.EventStatus, Integer.valueOf(value));
    }

    // ---- property accessors ----

    public String get_InitiatingUser() {
        return getProperties().getStringValue(PropertyNames.InitiatingUser);
    }
}
