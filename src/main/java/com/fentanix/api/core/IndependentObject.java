/*
 * Extends EngineObject with a serializable reference to the object and ways to load or reload
 * properties: all of them, by filter, or by name.
 */
package com.fentanix.api.core;

import com.fentanix.api.property.Property;
import com.fentanix.api.property.PropertyFilter;

public interface IndependentObject extends EngineObject {

    void fetchProperties(String[] propertyNames);

    Property fetchProperty(String propertyName, PropertyFilter filter);

    ObjectReference getObjectReference();

    void refresh();

    void refresh(PropertyFilter filter);

    void refresh(String[] propertyNames);
}
