/*
 * Typed PropertyImpl for an Id value, which getIdValue returns after checking it is an Id.
 */
package com.fentanix.apiimpl.property;

import com.fentanix.api.util.Id;

/**
 * Property holding an id value.
 */
public class PropertyIdImpl extends PropertyImpl {

    private static final long serialVersionUID = 1L;

    public PropertyIdImpl(String propertyName, Id value, byte propertyAccess) {
        super(propertyName, value, propertyAccess);
    }
}
