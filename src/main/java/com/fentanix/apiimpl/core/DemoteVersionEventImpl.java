package com.fentanix.apiimpl.core;

import com.fentanix.api.events.DemoteVersionEvent;

/**
 * Implementation of {@link DemoteVersionEvent}: its properties are read and written through the object's
 * property collection.
 */
public class DemoteVersionEventImpl extends ObjectChangeEventImpl implements DemoteVersionEvent {
}
