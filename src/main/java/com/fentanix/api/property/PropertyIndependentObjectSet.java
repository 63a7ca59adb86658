/*
 * A Property that can fetch its independent object set under a property filter.
 */
package com.fentanix.api.property;

import com.fentanix.api.collection.IndependentObjectSet;

public interface PropertyIndependentObjectSet extends Property {

    IndependentObjectSet fetchIndependentObjectSetValue(PropertyFilter filter);
}
