package com.fentanix.apiimpl.core;

import com.fentanix.api.constants.PropertyNames;
import com.fentanix.api.core.Document;
import com.fentanix.api.sweep.CmThumbnailRequest;

/**
 * Implementation of {@link CmThumbnailRequest}: its properties are read and written through the object's
 * property collection.
 */
public class CmThumbnailRequestImpl extends CmAbstractQueueEntryImpl implements CmThumbnailRequest {

    // ---- property accessors ----

    public Integer get_ElementSequenceNumber() {
        return getProperties().getInteger32Value(PropertyNames.ElementSequenceNumber);
    }

    public void set_ElementSequenceNumber(Integer value) {
        getProperties().putValue(PropertyNames.ElementSequenceNumber, value);
    }

    public void set_InputDocument(Document value) {
        getProperties().putValue(PropertyNames.InputDocument, value);
    }
}
