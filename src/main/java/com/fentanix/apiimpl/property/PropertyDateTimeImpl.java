package com.fentanix.apiimpl.property;

import java.util.Date;

/**
 * Property holding a date and time value.
 */
public class PropertyDateTimeImpl extends PropertyImpl {

    private static final long serialVersionUID = 1L;

    public PropertyDateTimeImpl(String propertyName, Date value, byte propertyAccess) {
        super(propertyName, value, propertyAccess);
    }
}
