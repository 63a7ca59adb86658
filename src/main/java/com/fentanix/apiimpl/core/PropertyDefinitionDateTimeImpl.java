package com.fentanix.apiimpl.core;

/**
 * An engine object of the PropertyDefinitionDateTime class.
 */
public class PropertyDefinitionDateTimeImpl extends PropertyDefinitionImpl {
}
