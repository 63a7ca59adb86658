/*
 * Typed PropertyImpl for a Double value; name, value and access byte go unchanged to the base.
 */
package com.fentanix.apiimpl.property;

/**
 * Property holding a 64-bit float value.
 */
public class PropertyFloat64Impl extends PropertyImpl {

    private static final long serialVersionUID = 1L;

    public PropertyFloat64Impl(String propertyName, Double value, byte propertyAccess) {
        super(propertyName, value, propertyAccess);
    }
}
