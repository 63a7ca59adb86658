/*
 * Typed PropertyImpl for an Integer32List value; the base stores it unchanged and
 * getInteger32ListValue returns it without converting items.
 */
package com.fentanix.apiimpl.property;

import com.fentanix.api.collection.Integer32List;

/**
 * Property holding a list of Integer32 values.
 */
public class PropertyInteger32ListImpl extends PropertyImpl {

    private static final long serialVersionUID = 1L;

    public PropertyInteger32ListImpl(String propertyName, Integer32List value, byte propertyAccess) {
        super(propertyName, value, propertyAccess);
    }
}
