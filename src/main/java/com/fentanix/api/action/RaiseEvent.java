/*
 * Records a request to raise an event, naming the event class and the properties sent with it.
 */
package com.fentanix.api.action;

import com.fentanix.api.property.Properties;

/**
 * Raises a custom event on the object.
 */
public class RaiseEvent extends PendingAction {

    private static final long serialVersionUID = 1L;

    /**
     * Class identifier kept as a String, with no check for null or form.
     */
    private final String classId;

    /**
     * Kept by reference, so later caller edits show through the getter.
     */
    private final Properties eventProperties;

    public RaiseEvent(String classId, Properties eventProperties) {
        this.classId = classId;
        this.eventProperties = eventProperties;
    }

    public String getClassId() {
        return classId;
    }

    public Properties getEventProperties() {
        return eventProperties;
    }
}
