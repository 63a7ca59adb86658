/*
 * Stores a Boolean through PropertyImpl; the Boolean putValue of PropertiesImpl always passes full
 * access (7) and marks it dirty.
 */
package com.fentanix.apiimpl.property;

/**
 * Property holding a boolean value.
 */
public class PropertyBooleanImpl extends PropertyImpl {

    private static final long serialVersionUID = 1L;

    public PropertyBooleanImpl(String propertyName, Boolean value, byte propertyAccess) {
        super(propertyName, value, propertyAccess);
    }
}
