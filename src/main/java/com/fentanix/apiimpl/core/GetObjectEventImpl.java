package com.fentanix.apiimpl.core;

import com.fentanix.api.constants.PropertyNames;
import com.fentanix.api.util.Id;

/**
 * An engine object of the GetObjectEvent class.
 */
public class GetObjectEventImpl extends RetrievalEventImpl {

    public void setEventId(Id value) {
        setInternal("EventId", value);
    }
}
