package com.fentanix.api.sweep;

import java.util.Date;

/**
 * A sweep with a display name, an enabled flag, and effective and actual date ranges. It gives
 * current counts of examined, processed and failed objects. It also sets limits on workers, batch
 * size, retry wait and failures.
 */
public interface CmQueueSweep extends CmSweep {

    Integer get_CurrentExaminedObjectCount();

    Integer get_CurrentFailedObjectCount();

    Integer get_CurrentProcessedObjectCount();

    String get_DisplayName();

    Date get_EffectiveEndDate();

    Date get_EffectiveStartDate();

    Boolean get_IsEnabled();

    Integer get_MaxSweepWorkers();

    Integer get_MaximumFailures();

    Integer get_SweepBatchSize();

    Date get_SweepEndDate();

    Integer get_SweepRetryWaitInterval();

    Date get_SweepStartDate();
}
