/*
 * Typed PropertyImpl exposing a String through PropertyString; reading it with getIdValue or
 * another typed getter throws API_INVALID_PROPERTY_TYPE.
 */
package com.fentanix.apiimpl.property;

import com.fentanix.api.property.PropertyString;

/**
 * Property holding a string value.
 */
public class PropertyStringImpl extends PropertyImpl implements PropertyString {

    private static final long serialVersionUID = 1L;

    public PropertyStringImpl(String propertyName, String value, byte propertyAccess) {
        super(propertyName, value, propertyAccess);
    }
}
