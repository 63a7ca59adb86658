package com.fentanix.apiimpl.core;

import com.fentanix.api.security.Marking;

/**
 * Implementation of {@link Marking}: its properties are read and written through the object's
 * property collection.
 */
public class MarkingImpl extends DependentObjectImpl implements Marking {
}
