/*
 * A repository object that pairs a policy-controlled sweep with an independent object as its
 * subscriber.
 */
package com.fentanix.api.sweep;

import com.fentanix.api.core.IndependentObject;
import com.fentanix.api.core.RepositoryObject;

public interface CmSweepRelationship extends RepositoryObject {

    CmPolicyControlledSweep get_Sweep();

    IndependentObject get_SweepSubscriber();
}
