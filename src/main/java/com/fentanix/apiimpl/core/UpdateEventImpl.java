package com.fentanix.apiimpl.core;

import com.fentanix.api.constants.PropertyNames;
import com.fentanix.api.core.IndependentObject;
import com.fentanix.api.events.UpdateEvent;

/**
 * Implementation of {@link UpdateEvent}: its properties are read and written through the object's
 * property collection.
 */
public class UpdateEventImpl extends ObjectChangeEventImpl implements UpdateEvent {

    // ---- property accessors ----

    public IndependentObject get_OriginalObject() {
        return (IndependentObject) getProperties().getEngineObjectValue(PropertyNames.OriginalObject);
    }
}
