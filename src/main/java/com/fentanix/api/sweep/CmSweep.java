/*
 * The common supertype of background searches, queue sweeps, sweep jobs and policy-controlled
 * sweeps. Each has an owner, a target class definition and timeslots.
 */
package com.fentanix.api.sweep;

import com.fentanix.api.admin.ClassDefinition;
import com.fentanix.api.collection.CmTimeslotList;
import com.fentanix.api.core.RepositoryObject;

public interface CmSweep extends RepositoryObject {

    String get_Owner();

    ClassDefinition get_SweepTarget();

    CmTimeslotList get_SweepTimeslots();
}
