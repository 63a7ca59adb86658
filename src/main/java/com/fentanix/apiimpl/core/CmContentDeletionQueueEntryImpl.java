package com.fentanix.apiimpl.core;

import com.fentanix.api.constants.PropertyNames;
import com.fentanix.api.sweep.CmContentDeletionQueueEntry;

/**
 * Implementation of {@link CmContentDeletionQueueEntry}: its properties are read and written through the object's
 * property collection.
 */
public class CmContentDeletionQueueEntryImpl extends CmAbstractQueueEntryImpl implements CmContentDeletionQueueEntry {

    // ---- property accessors ----

    public byte[] get_OperationData() {
        return getProperties().getBinaryValue(PropertyNames.OperationData);
    }

    public byte[] get_ReplicationData() {
        return getProperties().getBinaryValue(PropertyNames.ReplicationData);
    }
}
