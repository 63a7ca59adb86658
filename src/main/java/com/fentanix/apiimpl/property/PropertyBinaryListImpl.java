/*
 * Wraps a BinaryList value under the PropertyBinaryList interface; PropertiesImpl.createProperty
 * builds one for a BinaryList value put by name.
 */
package com.fentanix.apiimpl.property;

import com.fentanix.api.collection.BinaryList;
import com.fentanix.api.property.PropertyBinaryList;

/**
 * Property holding a list of Binary values.
 */
public class PropertyBinaryListImpl extends PropertyImpl implements PropertyBinaryList {

    private static final long serialVersionUID = 1L;

    public PropertyBinaryListImpl(String propertyName, BinaryList value, byte propertyAccess) {
        super(propertyName, value, propertyAccess);
    }
}
