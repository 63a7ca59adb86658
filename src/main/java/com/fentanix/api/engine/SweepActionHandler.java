package com.fentanix.api.engine;

import com.fentanix.api.core.IndependentlyPersistableObject;
import com.fentanix.api.sweep.CmSweep;
import com.fentanix.api.sweep.CmSweepPolicy;

/**
 * Handler that a sweep calls with batches of the objects it found.
 */
public interface SweepActionHandler {

    /**
     * One object handed to the handler, and the outcome the handler records for it.
     */
    public interface SweepItem {

        IndependentlyPersistableObject getTarget();

        void setOutcome(SweepItemOutcome outcome, String description);

        void setDeferral(int deferralSeconds, byte[] deferralData);
    }

    /**
     * Returns the names of the properties the handler reads from the swept objects.
     */
    String[] getRequiredProperties();

    void onSweep(CmSweep sweepObject, SweepItem[] sweepItems);

    void onPolicySweep(CmSweep sweepObject, CmSweepPolicy sweepPolicy, SweepItem[] sweepItems);
}
