/*
 * Typed PropertyImpl exposing a StringList through PropertyStringList; getStringListValue gives
 * null when no value is held and throws for another type.
 */
package com.fentanix.apiimpl.property;

import com.fentanix.api.collection.StringList;
import com.fentanix.api.property.PropertyStringList;

/**
 * Property holding a list of String values.
 */
public class PropertyStringListImpl extends PropertyImpl implements PropertyStringList {

    private static final long serialVersionUID = 1L;

    public PropertyStringListImpl(String propertyName, StringList value, byte propertyAccess) {
        super(propertyName, value, propertyAccess);
    }
}
