/*
 * A sweep with a display name, effective SQL and an enabled flag. It has both effective and actual
 * sweep date ranges, and limits on workers, batch size, retry wait and failures. It also counts
 * the objects examined, processed and failed, and redeclares get_SweepTarget from CmSweep.
 */
package com.fentanix.api.sweep;

import com.fentanix.api.admin.ClassDefinition;

import java.util.Date;

public interface CmBackgroundSearch extends CmSweep {

    String get_DisplayName();

    Date get_EffectiveEndDate();

    String get_EffectiveSQL();

    Date get_EffectiveStartDate();

    Integer get_ExaminedObjectCount();

    Integer get_FailedObjectCount();

    Boolean get_IsEnabled();

    Integer get_MaxSweepWorkers();

    Integer get_MaximumFailures();

    Integer get_ProcessedObjectCount();

    Integer get_SweepBatchSize();

    Date get_SweepEndDate();

    Integer get_SweepRetryWaitInterval();

    Date get_SweepStartDate();

    ClassDefinition get_SweepTarget();
}
