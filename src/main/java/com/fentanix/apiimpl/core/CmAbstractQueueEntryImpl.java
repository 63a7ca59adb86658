/*
 * Exposes a queue entry's deferral count, deferral data and status, and lets callers set its
 * failure count, all through the property collection.
 */
package com.fentanix.apiimpl.core;

import com.fentanix.api.admin.CmAbstractQueueEntry;
import com.fentanix.api.constants.PropertyNames;
import com.fentanix.api.constants.QueueEntryStatus;

/**
 * Implementation of {@link CmAbstractQueueEntry}: its properties are read and written through the object's
 * property collection.
 */
public class CmAbstractQueueEntryImpl extends RepositoryObjectImpl implements CmAbstractQueueEntry {

    // ---- property accessors ----

    public Integer get_DeferralCount() {
        return getProperties().getInteger32Value(PropertyNames.DeferralCount);
    }

    public byte[] get_DeferralData() {
        return getProperties().getBinaryValue(PropertyNames.DeferralData);
    }

    public QueueEntryStatus get_QueueEntryStatus() {
        Integer v = getProperties().getInteger32Value(PropertyNames.QueueEntryStatus);
        // The status is stored as a 32-bit integer and mapped to a QueueEntryStatus constant. A
        // missing value returns null instead of being unboxed.
        return v == null ? null : QueueEntryStatus.getInstanceFromInt(v.intValue());
    }

    public void set_FailureCount(Integer value) {
        getProperties().putValue(PropertyNames.FailureCount, value);
    }
}
