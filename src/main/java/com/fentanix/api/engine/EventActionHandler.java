package com.fentanix.api.engine;

import com.fentanix.api.events.ObjectChangeEvent;
import com.fentanix.api.util.Id;

/**
 * Handler that a subscription runs when an object change event is raised.
 */
public interface EventActionHandler {

    void onEvent(ObjectChangeEvent event, Id subscriptionId);
}
