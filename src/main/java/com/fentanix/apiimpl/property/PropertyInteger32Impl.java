/*
 * Typed PropertyImpl for an Integer value; getFloat64Value on it widens the Integer to a Double.
 */
package com.fentanix.apiimpl.property;

/**
 * Property holding a 32-bit integer value.
 */
public class PropertyInteger32Impl extends PropertyImpl {

    private static final long serialVersionUID = 1L;

    public PropertyInteger32Impl(String propertyName, Integer value, byte propertyAccess) {
        super(propertyName, value, propertyAccess);
    }
}
