package com.fentanix.apiimpl.property;

import com.fentanix.api.property.PropertyBinary;

/**
 * Property holding a binary value. For a read-protected property the value the caller sees may
 * be a placeholder; the protected (encrypted) value is then kept beside it.
 */
public class PropertyBinaryImpl extends PropertyImpl implements PropertyBinary {

    private static final long serialVersionUID = 1L;

    private Object encryptedValue;

    public PropertyBinaryImpl(String propertyName, byte[] value, byte propertyAccess) {
        super(propertyName, value, propertyAccess);
    }

    /** @return the protected form of the value, or null when the value is not protected */
    public Object getEncryptedValue() {
        return encryptedValue;
    }

    public void setEncryptedValue(Object encryptedValue) {
        this.encryptedValue = encryptedValue;
    }
}
