package com.fentanix.apiimpl.core;

import com.fentanix.api.constants.PropertyNames;
import com.fentanix.api.core.IndependentObject;
import com.fentanix.api.core.ReferentialContainmentRelationship;

/**
 * Implementation of {@link ReferentialContainmentRelationship}: its properties are read and written through the object's
 * property collection.
 */
public class ReferentialContainmentRelationshipImpl extends ContainmentRelationshipImpl implements ReferentialContainmentRelationship {

    // ---- property accessors ----

    public String get_ContainmentName() {
        return getProperties().getStringValue(PropertyNames.ContainmentName);
    }

    public IndependentObject get_Head() {
        return (IndependentObject) getProperties().getEngineObjectValue(PropertyNames.Head);
    }

    public IndependentObject get_Tail() {
        return (IndependentObject) getProperties().getEngineObjectValue(PropertyNames.Tail);
    }
}
