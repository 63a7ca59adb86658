/*
 * Records the outcome of a policy sweep on a source object by writing setter arguments into the
 * inherited property collection. It has the same setters as CmJobSweepResultImpl plus one for an
 * iteration number.
 */
package com.fentanix.apiimpl.core;

import com.fentanix.api.constants.PropertyNames;
import com.fentanix.api.constants.SweepResultType;
import com.fentanix.api.core.IndependentObject;
import com.fentanix.api.core.IndependentlyPersistableObject;
import com.fentanix.api.sweep.CmPolicySweepResult;

/**
 * Implementation of {@link CmPolicySweepResult}: its properties are read and written through the object's
 * property collection.
 */
public class CmPolicySweepResultImpl extends RepositoryObjectImpl implements CmPolicySweepResult {

    public void set_ControllingObject(IndependentObject value) {
        getProperties().putValue(PropertyNames.ControllingObject, value);
    }

    public void set_Creator(String value) {
        getProperties().putValue(PropertyNames.Creator, value);
    }

    public void set_FailureDescription(String value) {
        getProperties().putValue(PropertyNames.FailureDescription, value);
    }

    /**
     * This takes a primitive int and boxes it, so it can't store null. For example, 4 becomes
     * Integer 4 under IterationNumber.
     */
    public void set_IterationNumber(int value) {
        getProperties().putValue(PropertyNames.IterationNumber, Integer.valueOf(value));
    }

    public void set_SourceObject(IndependentlyPersistableObject value) {
        getProperties().putValue(PropertyNames.SourceObject, value);
    }

    public void set_SweepResultType(SweepResultType value) {
        // Null is passed through as null; otherwise only the enum's integer code from getValue()
        // is stored.
        getProperties().putValue(PropertyNames.SweepResultType, value == null ? null : Integer.valueOf(value.getValue()));
    }
}
