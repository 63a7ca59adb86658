/*
 * A Property that also gives an object reference and its Id, and fetches an independent object
 * under a property filter.
 */
package com.fentanix.api.property;

import com.fentanix.api.core.IndependentObject;
import com.fentanix.api.core.ObjectReference;
import com.fentanix.api.util.Id;

public interface PropertyEngineObject extends Property {

    IndependentObject fetchIndependentObject(PropertyFilter filter);

    Id getIdValue();

    ObjectReference getObjectReference();
}
