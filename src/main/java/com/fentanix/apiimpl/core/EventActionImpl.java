package com.fentanix.apiimpl.core;

import com.fentanix.api.constants.PropertyNames;
import com.fentanix.api.events.EventAction;

/**
 * Implementation of {@link EventAction}: its properties are read and written through the object's
 * property collection.
 */
public class EventActionImpl extends ActionImpl implements EventAction {

    // ---- property accessors ----

    public Integer get_CmTransactionTimeout() {
        return getProperties().getInteger32Value(PropertyNames.CmTransactionTimeout);
    }

    public Boolean get_IsEnabled() {
        return getProperties().getBooleanValue(PropertyNames.IsEnabled);
    }
}
