/*
 * Adds to an event the data held as internal members (event id, state recording level, serialized
 * original and source objects, subscription-only flag) beside typed reads of the source class,
 * source object and source object id properties. Internal members are kept apart from the property
 * collection, and the primitive getters turn an absent member into a default. Setters box
 * primitives so the getters' casts match what was stored.
 */
package com.fentanix.apiimpl.core;

import com.fentanix.api.constants.PropertyNames;
import com.fentanix.api.core.IndependentObject;
import com.fentanix.api.events.ObjectChangeEvent;
import com.fentanix.api.util.Id;

/**
 * Implementation of {@link ObjectChangeEvent}: its properties are read and written through the object's
 * property collection.
 */
public class ObjectChangeEventImpl extends EventImpl implements ObjectChangeEvent {

    public Id getEventId() {
        return (Id) getInternal("EventId");
    }

    public int getObjectStateRecordingLevel() {
        // An unset level gives 0, so the getter never fails on a missing member.
        Integer v = (Integer) getInternal("ObjectStateRecordingLevel");
        return v == null ? 0 : v.intValue();
    }

    public byte[] getSerializedOriginalObject() {
        return (byte[]) getInternal("SerializedOriginalObject");
    }

    public byte[] getSerializedSourceObject() {
        return (byte[]) getInternal("SerializedSourceObject");
    }

    public boolean getSubscriptionOnly() {
        // An unset flag counts as false.
        Boolean v = (Boolean) getInternal("SubscriptionOnly");
        return v != null && v.booleanValue();
    }

    public void setObjectStateRecordingLevel(int value) {
        // Stored as an Integer, the type getObjectStateRecordingLevel casts to.
        setInternal("ObjectStateRecordingLevel", Integer.valueOf(value));
    }

    public void setSerializedOriginalObject(byte[] value) {
        setInternal("SerializedOriginalObject", value);
    }

    public void setSerializedSourceObject(byte[] value) {
        setInternal("SerializedSourceObject", value);
    }

    public void setSubscriptionOnly(boolean value) {
        // Stored as a Boolean, the type getSubscriptionOnly casts to.
        setInternal("SubscriptionOnly", Boolean.valueOf(value));
    }

    public void set_InitiatingUser(String value) {
        // Written to the property collection, unlike the internal members above.
        getProperties().putValue(PropertyNames.InitiatingUser, value);
    }

    // ---- property accessors ----

    public Id get_SourceClassId() {
        return getProperties().getIdValue(PropertyNames.SourceClassId);
    }

    public IndependentObject get_SourceObject() {
        // The cast requires the SourceObject value to be an IndependentObject.
        return (IndependentObject) getProperties().getEngineObjectValue(PropertyNames.SourceObject);
    }

    public Id get_SourceObjectId() {
        return getProperties().getIdValue(PropertyNames.SourceObjectId);
    }
}
