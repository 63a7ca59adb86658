package com.fentanix.apiimpl.property;

import java.io.InputStream;

/**
 * Property holding the content of a content element, as bytes or as a stream.
 */
public class PropertyContentImpl extends PropertyImpl {

    private static final long serialVersionUID = 1L;

    public PropertyContentImpl(String propertyName, byte[] value, byte propertyAccess) {
        super(propertyName, value, propertyAccess);
    }

    public PropertyContentImpl(String propertyName, InputStream value, byte propertyAccess) {
        super(propertyName, value, propertyAccess);
    }

    public void setValue(InputStream value) {
        setObjectValue(value);
    }

    /** Content held as bytes is read through a client stream holding them all (no server to ask). */
    public InputStream getInputStreamValue() {
        if (value instanceof byte[])
            return new ClientInputStream(null, null, null, null, (byte[]) value, Long.valueOf(((byte[]) value).length));
        return super.getInputStreamValue();
    }
}
