package com.fentanix.apiimpl.core;

/**
 * An engine object of the PropertyDefinitionBinary class.
 */
public class PropertyDefinitionBinaryImpl extends PropertyDefinitionImpl {
}
