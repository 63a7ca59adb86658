/*
 * Keeps the DateTimeList and access byte in PropertyImpl; PropertiesImpl.createProperty makes one
 * for a DateTimeList value, then marks it dirty.
 */
package com.fentanix.apiimpl.property;

import com.fentanix.api.collection.DateTimeList;

/**
 * Property holding a list of DateTime values.
 */
public class PropertyDateTimeListImpl extends PropertyImpl {

    private static final long serialVersionUID = 1L;

    public PropertyDateTimeListImpl(String propertyName, DateTimeList value, byte propertyAccess) {
        super(propertyName, value, propertyAccess);
    }
}
