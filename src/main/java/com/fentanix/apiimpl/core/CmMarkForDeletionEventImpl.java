package com.fentanix.apiimpl.core;

import com.fentanix.api.events.CmMarkForDeletionEvent;

/**
 * Implementation of {@link CmMarkForDeletionEvent}: its properties are read and written through the object's
 * property collection.
 */
public class CmMarkForDeletionEventImpl extends ObjectChangeEventImpl implements CmMarkForDeletionEvent {
}
