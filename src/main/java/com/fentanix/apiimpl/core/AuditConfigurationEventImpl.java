package com.fentanix.apiimpl.core;

import com.fentanix.api.constants.PropertyNames;
import com.fentanix.api.util.Id;

/**
 * An engine object of the AuditConfigurationEvent class.
 */
public class AuditConfigurationEventImpl extends ObjectChangeEventImpl {

    public void setEventId(Id value) {
        setInternal("EventId", value);
    }
}
