package com.fentanix.apiimpl.core;

import com.fentanix.api.constants.PropertyNames;
import com.fentanix.api.sweep.CmContentBackoutQueueEntry;
import com.fentanix.api.util.Id;

/**
 * Implementation of {@link CmContentBackoutQueueEntry}: its properties are read and written through the object's
 * property collection.
 */
public class CmContentBackoutQueueEntryImpl extends CmAbstractQueueEntryImpl implements CmContentBackoutQueueEntry {

    // ---- property accessors ----

    public Id get_BatchId() {
        return getProperties().getIdValue(PropertyNames.BatchId);
    }

    public byte[] get_OperationData() {
        return getProperties().getBinaryValue(PropertyNames.OperationData);
    }

    public byte[] get_ReplicationData() {
        return getProperties().getBinaryValue(PropertyNames.ReplicationData);
    }
}
