package com.fentanix.apiimpl.property;

import com.fentanix.api.collection.IndependentObjectSet;
import com.fentanix.api.core.Connection;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.property.PropertyIndependentObjectSet;
import com.fentanix.apiimpl.core.IndependentObjectImpl;

/**
 * Property holding a set of independent objects, or the unevaluated value standing for it.
 */
public class PropertyEngineObjectSetImpl extends PropertyImpl implements PropertyIndependentObjectSet {

    private static final long serialVersionUID = 1L;

    public PropertyEngineObjectSetImpl(String propertyName, IndependentObjectSet value, byte propertyAccess) {
        super(propertyName, value, propertyAccess);
    }

    public PropertyEngineObjectSetImpl(UnevaluatedPropertyValue value, Connection connection, byte propertyAccess) {
        super(value.getPropertyName(), value, propertyAccess);
        this.connection = connection;
    }

    /**
     * @return the set; an unevaluated set is fetched from the server, its items with the
     *         properties the filter selects
     */
    public IndependentObjectSet fetchIndependentObjectSetValue(PropertyFilter filter) {
        if (value instanceof UnevaluatedPropertyValue)
            return (IndependentObjectSet) IndependentObjectImpl.fetchPage((UnevaluatedPropertyValue) value, filter, connection, null, null);
        return getIndependentObjectSetValue();
    }
}
