package com.fentanix.apiimpl.core;

/**
 * An engine object of the PropertyDefinitionBoolean class.
 */
public class PropertyDefinitionBooleanImpl extends PropertyDefinitionImpl {
}
