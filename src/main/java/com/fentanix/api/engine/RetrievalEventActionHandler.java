package com.fentanix.api.engine;

import com.fentanix.api.events.RetrievalEvent;
import com.fentanix.api.util.Id;

/**
 * Handler that a subscription runs when a retrieval event is raised.
 */
public interface RetrievalEventActionHandler {

    void onEvent(RetrievalEvent event, Id subscriptionId);
}
