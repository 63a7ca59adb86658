/*
 * A queue entry that gives a content Id, a content size and a hash sequence number, both as
 * Doubles, plus the replication data bytes.
 */
package com.fentanix.api.sweep;

import com.fentanix.api.admin.CmAbstractQueueEntry;
import com.fentanix.api.util.Id;

public interface CmContentReplicationQueueEntry extends CmAbstractQueueEntry {

    Id get_ContentId();

    Double get_ContentSize();

    Double get_HashSequenceNumber();

    byte[] get_ReplicationData();
}
