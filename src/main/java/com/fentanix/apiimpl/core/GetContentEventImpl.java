package com.fentanix.apiimpl.core;

import com.fentanix.api.constants.PropertyNames;
import com.fentanix.api.events.GetContentEvent;
import com.fentanix.api.util.Id;

/**
 * Implementation of {@link GetContentEvent}: its properties are read and written through the object's
 * property collection.
 */
public class GetContentEventImpl extends RetrievalEventImpl implements GetContentEvent {

    public void setEventId(Id value) {
        setInternal("EventId", value);
    }

    // ---- property accessors ----

    public Id get_SourceObjectId() {
        return getProperties().getIdValue(PropertyNames.SourceObjectId);
    }
}
