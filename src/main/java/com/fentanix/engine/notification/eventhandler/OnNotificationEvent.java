/*
 * Engine entry point for notification events: it asks the base class factory for the handler that
 * fits the event's source object, traces that choice when detail tracing is on, and runs the
 * handler against the event's own object store.
 */
package com.fentanix.engine.notification.eventhandler;

import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.engine.EventActionHandler;
import com.fentanix.api.engine.HandlerCallContext;
import com.fentanix.api.events.ObjectChangeEvent;
import com.fentanix.api.util.Id;

public class OnNotificationEvent implements EventActionHandler {

	/**
	 * Entry point for event-type handler. The engine invokes this method when an eligible event occurs.
	 */
	public void onEvent(ObjectChangeEvent event, Id subId) {

		HandlerCallContext hcc = HandlerCallContext.getInstance();

		// The factory throws for an unsupported source class, so in that case no trace is written
		// and no handler runs.
		NotificationEventHandlerBase handler = NotificationEventHandlerBase.getObjectEventHandler(event.get_SourceObject());
		
		if (hcc.isDetailTraceEnabled()) {
			hcc.traceDetail("OnNotificationEvent: object change event handler invoke = " + handler.getClass().getName() + 
											", event class = " + event.getClassName());
		}

		// The store comes from the event itself, so handlers write to the store where the change
		// happened.
		ObjectStore os = event.getObjectStore();
		handler.handleEvent(os, event, subId);
	}
}
