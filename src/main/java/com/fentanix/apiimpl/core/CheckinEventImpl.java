package com.fentanix.apiimpl.core;

import com.fentanix.api.events.CheckinEvent;

/**
 * Implementation of {@link CheckinEvent}: its properties are read and written through the object's
 * property collection.
 */
public class CheckinEventImpl extends ObjectChangeEventImpl implements CheckinEvent {
}
