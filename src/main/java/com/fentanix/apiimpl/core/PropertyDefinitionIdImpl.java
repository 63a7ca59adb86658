package com.fentanix.apiimpl.core;

/**
 * An engine object of the PropertyDefinitionId class.
 */
public class PropertyDefinitionIdImpl extends PropertyDefinitionImpl {
}
