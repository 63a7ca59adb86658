package com.fentanix.apiimpl.core;

/**
 * An engine object of the EventClassDefinition class.
 */
public class EventClassDefinitionImpl extends ClassDefinitionImpl {
}
