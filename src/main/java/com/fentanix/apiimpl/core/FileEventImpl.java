package com.fentanix.apiimpl.core;

import com.fentanix.api.events.FileEvent;

/**
 * Implementation of {@link FileEvent}: its properties are read and written through the object's
 * property collection.
 */
public class FileEventImpl extends ObjectChangeEventImpl implements FileEvent {
}
