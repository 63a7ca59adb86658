package com.fentanix.apiimpl.core;

/**
 * Implementation of the description of a boolean-valued property (the static class
 * PropertyDescriptionBoolean): a {@link PropertyDescriptionImpl}.
 */
public class PropertyDescriptionBooleanImpl extends PropertyDescriptionImpl {
}
