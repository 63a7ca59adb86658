package com.fentanix.apiimpl.core;

import com.fentanix.api.constants.PropertyNames;
import com.fentanix.api.events.CustomEvent;

/**
 * Implementation of {@link CustomEvent}: its properties are read and written through the object's
 * property collection.
 */
public class CustomEventImpl extends ObjectChangeEventImpl implements CustomEvent {

    public void setSubscriptionOnly(boolean value) {
        setInternal("SubscriptionOnly", Boolean.valueOf(value));
    }
}
