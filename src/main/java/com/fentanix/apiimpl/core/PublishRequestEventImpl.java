package com.fentanix.apiimpl.core;

import com.fentanix.api.events.PublishRequestEvent;

/**
 * Implementation of {@link PublishRequestEvent}: its properties are read and written through the object's
 * property collection.
 */
public class PublishRequestEventImpl extends ObjectChangeEventImpl implements PublishRequestEvent {
}
