package com.fentanix.apiimpl.property;

import com.fentanix.api.collection.DependentObjectList;
import com.fentanix.api.core.Connection;
import com.fentanix.api.property.PropertyDependentObjectList;
import com.fentanix.apiimpl.core.EngineObjectImpl;

import java.util.Iterator;

/**
 * Property holding a list of dependent objects, or the unevaluated value standing for it.
 */
public class PropertyEngineObjectListImpl extends PropertyImpl implements PropertyDependentObjectList {

    private static final long serialVersionUID = 1L;

    public PropertyEngineObjectListImpl(String propertyName, DependentObjectList value, byte propertyAccess) {
        super(propertyName, value, propertyAccess);
    }

    public PropertyEngineObjectListImpl(UnevaluatedPropertyValue value, Connection connection, byte propertyAccess) {
        super(value.getPropertyName(), value, propertyAccess);
        this.connection = connection;
    }

    /**
     * Limits the access to the properties of each item of the list to the access the caller has
     * to the list itself.
     */
    public void propagatePropertyAccess() {
        if (!(value instanceof DependentObjectList))
            return;
        for (Iterator items = ((DependentObjectList) value).iterator(); items.hasNext();) {
            Object item = items.next();
            if (!(item instanceof EngineObjectImpl))
                continue;
            for (Iterator props = ((EngineObjectImpl) item).getPropertiesImpl().iterator(); props.hasNext();) {
                PropertyImpl p = (PropertyImpl) props.next();
                p.setPropertyAccess((byte) (p.getPropertyAccess() & propertyAccess));
            }
        }
    }
}
