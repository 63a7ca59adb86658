package com.fentanix.apiimpl.core;

import com.fentanix.api.constants.LifecycleChangeFlags;
import com.fentanix.api.constants.PropertyNames;
import com.fentanix.api.events.ChangeStateEvent;

/**
 * Implementation of {@link ChangeStateEvent}: its properties are read and written through the object's
 * property collection.
 */
public class ChangeStateEventImpl extends ObjectChangeEventImpl implements ChangeStateEvent {

    // ---- property accessors ----

    public LifecycleChangeFlags get_LifecycleOperation() {
        Integer v = getProperties().getInteger32Value(PropertyNames.LifecycleOperation);
        return v == null ? null : LifecycleChangeFlags.getInstanceFromInt(v.intValue());
    }
}
