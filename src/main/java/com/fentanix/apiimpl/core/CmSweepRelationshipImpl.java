/*
 * Connects a policy-controlled sweep to a subscribing sweep policy. The setters store each end as
 * an object in the inherited property collection, and the getters cast them back.
 */
package com.fentanix.apiimpl.core;

import com.fentanix.api.constants.PropertyNames;
import com.fentanix.api.core.IndependentObject;
import com.fentanix.api.sweep.CmPolicyControlledSweep;
import com.fentanix.api.sweep.CmSweep;
import com.fentanix.api.sweep.CmSweepPolicy;
import com.fentanix.api.sweep.CmSweepRelationship;

/**
 * Implementation of {@link CmSweepRelationship}: its properties are read and written through the object's
 * property collection.
 */
public class CmSweepRelationshipImpl extends RepositoryObjectImpl implements CmSweepRelationship {

    /**
     * Stores the sweep object under Sweep. get_Sweep casts the same entry back to
     * CmPolicyControlledSweep.
     */
    public void set_Sweep(CmPolicyControlledSweep value) {
        getProperties().putValue(PropertyNames.Sweep, value);
    }

    /**
     * The setter requires a CmSweepPolicy, but get_SweepSubscriber returns only IndependentObject.
     * Code that needs policy methods on the read value must cast it itself.
     */
    public void set_SweepSubscriber(CmSweepPolicy value) {
        getProperties().putValue(PropertyNames.SweepSubscriber, value);
    }

    // ---- property accessors ----

    public CmPolicyControlledSweep get_Sweep() {
        return (CmPolicyControlledSweep) getProperties().getEngineObjectValue(PropertyNames.Sweep);
    }

    public IndependentObject get_SweepSubscriber() {
        return (IndependentObject) getProperties().getEngineObjectValue(PropertyNames.SweepSubscriber);
    }
}
