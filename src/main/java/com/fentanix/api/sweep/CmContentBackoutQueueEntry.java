/*
 * A queue entry that carries a batch Id and two raw byte arrays, one of operation data and one of
 * replication data.
 */
package com.fentanix.api.sweep;

import com.fentanix.api.admin.CmAbstractQueueEntry;
import com.fentanix.api.util.Id;

public interface CmContentBackoutQueueEntry extends CmAbstractQueueEntry {

    Id get_BatchId();

    byte[] get_OperationData();

    byte[] get_ReplicationData();
}
