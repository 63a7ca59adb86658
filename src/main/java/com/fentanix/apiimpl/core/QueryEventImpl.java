package com.fentanix.apiimpl.core;

import com.fentanix.api.constants.PropertyNames;
import com.fentanix.api.util.Id;

/**
 * An engine object of the QueryEvent class.
 */
public class QueryEventImpl extends EventImpl {

    public void setEventId(Id value) {
        setInternal("EventId", value);
    }
}
