/*
 * Typed PropertyImpl for an IdList value, kept as given and returned by getIdListValue after an
 * instance check.
 */
package com.fentanix.apiimpl.property;

import com.fentanix.api.collection.IdList;

/**
 * Property holding a list of Id values.
 */
public class PropertyIdListImpl extends PropertyImpl {

    private static final long serialVersionUID = 1L;

    public PropertyIdListImpl(String propertyName, IdList value, byte propertyAccess) {
        super(propertyName, value, propertyAccess);
    }
}
