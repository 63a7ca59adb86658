package com.fentanix.apiimpl.core;

/**
 * An engine object of the PropertyDefinitionObject class.
 */
public class PropertyDefinitionObjectImpl extends PropertyDefinitionImpl {
}
