package com.fentanix.apiimpl.core;

import com.fentanix.api.events.ChangeClassEvent;

/**
 * Implementation of {@link ChangeClassEvent}: its properties are read and written through the object's
 * property collection.
 */
public class ChangeClassEventImpl extends ObjectChangeEventImpl implements ChangeClassEvent {
}
