package com.fentanix.api.sweep;

import com.fentanix.api.collection.CmSweepRelationshipSet;

import java.util.Date;

/**
 * A sweep that exposes its current counts of examined, processed and failed objects. It also gives
 * a worker limit, the delay between sweeps, the next start time and its sweep dates. Its
 * subscribers come as a CmSweepRelationshipSet.
 */
public interface CmPolicyControlledSweep extends CmSweep {

    Integer get_CurrentExaminedObjectCount();

    Integer get_CurrentFailedObjectCount();

    Integer get_CurrentProcessedObjectCount();

    Integer get_InterSweepDelay();

    Integer get_MaxSweepWorkers();

    Date get_NextStartTime();

    Date get_SweepEndDate();

    Date get_SweepStartDate();

    CmSweepRelationshipSet get_SweepSubscribers();
}
