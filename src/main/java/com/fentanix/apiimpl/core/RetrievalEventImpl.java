package com.fentanix.apiimpl.core;

import com.fentanix.api.constants.PropertyNames;
import com.fentanix.api.events.RetrievalEvent;
import com.fentanix.api.util.Id;

/**
 * Implementation of {@link RetrievalEvent}: its properties are read and written through the object's
 * property collection.
 */
public class RetrievalEventImpl extends EventImpl implements RetrievalEvent {

    public Id get_SourceClassId() {
        return getProperties().getIdValue(PropertyNames.SourceClassId);
    }
}
