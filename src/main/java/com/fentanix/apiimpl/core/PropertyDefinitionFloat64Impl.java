package com.fentanix.apiimpl.core;

/**
 * An engine object of the PropertyDefinitionFloat64 class.
 */
public class PropertyDefinitionFloat64Impl extends PropertyDefinitionImpl {
}
