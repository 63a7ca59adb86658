/*
 * Keeps the BooleanList and access byte in PropertyImpl, adding nothing more;
 * PropertiesImpl.createProperty picks this class for a BooleanList value.
 */
package com.fentanix.apiimpl.property;

import com.fentanix.api.collection.BooleanList;

/**
 * Property holding a list of Boolean values.
 */
public class PropertyBooleanListImpl extends PropertyImpl {

    private static final long serialVersionUID = 1L;

    public PropertyBooleanListImpl(String propertyName, BooleanList value, byte propertyAccess) {
        super(propertyName, value, propertyAccess);
    }
}
