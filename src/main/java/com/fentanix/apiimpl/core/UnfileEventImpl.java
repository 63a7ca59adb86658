package com.fentanix.apiimpl.core;

import com.fentanix.api.events.UnfileEvent;

/**
 * Implementation of {@link UnfileEvent}: its properties are read and written through the object's
 * property collection.
 */
public class UnfileEventImpl extends ObjectChangeEventImpl implements UnfileEvent {
}
