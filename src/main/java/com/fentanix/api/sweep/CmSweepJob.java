/*
 * A sweep job with a display name, an enabled flag and a sweep mode. It has effective and actual
 * date ranges and a flag for whether subclasses are included. It counts the objects examined,
 * processed and failed, and sets limits on workers, batch size and retry wait, along with a
 * record-failures flag.
 */
package com.fentanix.api.sweep;

import com.fentanix.api.constants.SweepMode;

import java.util.Date;

public interface CmSweepJob extends CmSweep {

    String get_DisplayName();

    Date get_EffectiveEndDate();

    Date get_EffectiveStartDate();

    Integer get_ExaminedObjectCount();

    Integer get_FailedObjectCount();

    Boolean get_IncludeSubclassesRequested();

    Boolean get_IsEnabled();

    Integer get_MaxSweepWorkers();

    Integer get_ProcessedObjectCount();

    Boolean get_RecordFailures();

    Integer get_SweepBatchSize();

    Date get_SweepEndDate();

    SweepMode get_SweepMode();

    Integer get_SweepRetryWaitInterval();

    Date get_SweepStartDate();
}
