package com.fentanix.apiimpl.core;

/**
 * A marking set of the domain, stored on its own: its properties are read and written through the
 * object's property collection.
 */
public class MarkingSetImpl extends IndependentlyPersistableObjectImpl {
}
