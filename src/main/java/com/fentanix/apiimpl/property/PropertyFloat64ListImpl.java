/*
 * Typed PropertyImpl for a Float64List value, held as given and returned by getFloat64ListValue
 * after a type check.
 */
package com.fentanix.apiimpl.property;

import com.fentanix.api.collection.Float64List;

/**
 * Property holding a list of Float64 values.
 */
public class PropertyFloat64ListImpl extends PropertyImpl {

    private static final long serialVersionUID = 1L;

    public PropertyFloat64ListImpl(String propertyName, Float64List value, byte propertyAccess) {
        super(propertyName, value, propertyAccess);
    }
}
