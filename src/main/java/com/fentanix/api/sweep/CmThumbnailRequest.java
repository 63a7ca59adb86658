/*
 * A queue entry whose input document can be set and whose element sequence number can be both read
 * and set.
 */
package com.fentanix.api.sweep;

import com.fentanix.api.admin.CmAbstractQueueEntry;
import com.fentanix.api.core.Document;

public interface CmThumbnailRequest extends CmAbstractQueueEntry {

    Integer get_ElementSequenceNumber();

    void set_ElementSequenceNumber(Integer value);

    void set_InputDocument(Document value);
}
