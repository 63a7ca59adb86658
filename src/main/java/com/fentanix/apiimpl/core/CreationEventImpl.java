package com.fentanix.apiimpl.core;

import com.fentanix.api.events.CreationEvent;

/**
 * Implementation of {@link CreationEvent}: its properties are read and written through the object's
 * property collection.
 */
public class CreationEventImpl extends ObjectChangeEventImpl implements CreationEvent {
}
