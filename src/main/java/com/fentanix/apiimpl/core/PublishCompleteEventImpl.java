package com.fentanix.apiimpl.core;

import com.fentanix.api.events.PublishCompleteEvent;

/**
 * Implementation of {@link PublishCompleteEvent}: its properties are read and written through the object's
 * property collection.
 */
public class PublishCompleteEventImpl extends ObjectChangeEventImpl implements PublishCompleteEvent {
}
