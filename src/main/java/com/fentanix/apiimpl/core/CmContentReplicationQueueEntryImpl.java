/*
 * Reads a replication queue entry's content id, content size, hash sequence number and replication
 * data. These add to the status and deferral properties of the base queue entry.
 */
package com.fentanix.apiimpl.core;

import com.fentanix.api.constants.PropertyNames;
import com.fentanix.api.sweep.CmContentReplicationQueueEntry;
import com.fentanix.api.util.Id;

/**
 * Implementation of {@link CmContentReplicationQueueEntry}: its properties are read and written through the object's
 * property collection.
 */
public class CmContentReplicationQueueEntryImpl extends CmAbstractQueueEntryImpl implements CmContentReplicationQueueEntry {

    // ---- property accessors ----

    public Id get_ContentId() {
        return getProperties().getIdValue(PropertyNames.ContentId);
    }

    public Double get_ContentSize() {
        // ContentSize is read as a 64-bit floating-point value, not as an integer.
        return getProperties().getFloat64Value(PropertyNames.ContentSize);
    }

    public Double get_HashSequenceNumber() {
        // HashSequenceNumber is likewise read as a 64-bit floating-point property.
        return getProperties().getFloat64Value(PropertyNames.HashSequenceNumber);
    }

    public byte[] get_ReplicationData() {
        return getProperties().getBinaryValue(PropertyNames.ReplicationData);
    }
}
