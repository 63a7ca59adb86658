package com.fentanix.apiimpl.core;

import com.fentanix.api.events.PromoteVersionEvent;

/**
 * Implementation of {@link PromoteVersionEvent}: its properties are read and written through the object's
 * property collection.
 */
public class PromoteVersionEventImpl extends ObjectChangeEventImpl implements PromoteVersionEvent {
}
