package com.fentanix.apiimpl.core;

import com.fentanix.api.events.CmRecoverEvent;

/**
 * Implementation of {@link CmRecoverEvent}: its properties are read and written through the object's
 * property collection.
 */
public class CmRecoverEventImpl extends ObjectChangeEventImpl implements CmRecoverEvent {
}
