package com.fentanix.apiimpl.core;

import com.fentanix.api.events.DeletionEvent;

/**
 * Implementation of {@link DeletionEvent}: its properties are read and written through the object's
 * property collection.
 */
public class DeletionEventImpl extends ObjectChangeEventImpl implements DeletionEvent {
}
