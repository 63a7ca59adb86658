package com.fentanix.apiimpl.property;

import com.fentanix.api.core.Connection;
import com.fentanix.api.core.EngineObject;
import com.fentanix.api.core.IndependentObject;
import com.fentanix.api.property.PropertyEngineObject;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.apiimpl.core.IndependentObjectImpl;
import com.fentanix.apiimpl.core.ObjectReferenceBase;

/**
 * Property holding a single engine object: the object itself, or the reference of an object
 * that was not loaded.
 */
public class PropertyEngineObjectImpl extends PropertyImpl implements PropertyEngineObject {

    private static final long serialVersionUID = 1L;

    /**
     * A property holding a reference; the connection serves to make the object from it.
     */
    public PropertyEngineObjectImpl(String propertyName, ObjectReferenceBase reference, Connection connection,
            byte propertyAccess) {
        super(propertyName, reference, propertyAccess);
        this.connection = connection;
    }

    public PropertyEngineObjectImpl(String propertyName, EngineObject value, byte propertyAccess) {
        super(propertyName, value, propertyAccess);
        if (value != null)
            this.connection = value.getConnection();
    }

    /**
     * Fetches the object the property names, with the properties the filter selects.
     */
    public IndependentObject fetchIndependentObject(PropertyFilter filter) {
        ObjectReferenceBase ref = getObjectReference();
        if (ref == null)
            return null;
        return (IndependentObject) IndependentObjectImpl.fetchObject(ref, filter, connection);
    }
}
