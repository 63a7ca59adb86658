/*
 * Repository queue entry with read-only deferral state and one writable counter.
 */
package com.fentanix.api.admin;

import com.fentanix.api.constants.QueueEntryStatus;
import com.fentanix.api.core.RepositoryObject;

public interface CmAbstractQueueEntry extends RepositoryObject {

    Integer get_DeferralCount();

    byte[] get_DeferralData();

    QueueEntryStatus get_QueueEntryStatus();

    /**
     * Write-only here: no getter for the failure count is declared.
     */
    void set_FailureCount(Integer value);
}
