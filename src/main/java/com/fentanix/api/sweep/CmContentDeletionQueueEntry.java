/*
 * A queue entry that holds operation and replication data as byte arrays.
 */
package com.fentanix.api.sweep;

import com.fentanix.api.admin.CmAbstractQueueEntry;

public interface CmContentDeletionQueueEntry extends CmAbstractQueueEntry {

    byte[] get_OperationData();

    byte[] get_ReplicationData();
}
