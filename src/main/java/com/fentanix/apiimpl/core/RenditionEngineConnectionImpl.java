package com.fentanix.apiimpl.core;

/**
 * Implementation of a rendition engine connection: its properties are read and written through the
 * object's property collection.
 */
public class RenditionEngineConnectionImpl extends IndependentlyPersistableObjectImpl {
}
