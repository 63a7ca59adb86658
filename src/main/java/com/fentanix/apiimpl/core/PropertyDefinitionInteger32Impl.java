package com.fentanix.apiimpl.core;

/**
 * An engine object of the PropertyDefinitionInteger32 class.
 */
public class PropertyDefinitionInteger32Impl extends PropertyDefinitionImpl {
}
