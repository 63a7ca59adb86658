/*
 * Handles change events on notification interest objects by passing the changed interest and its
 * object store to NotificationUserRetriever.retrieveNotificationUser; no notification queue entry
 * is created for these events.
 */
package com.fentanix.engine.notification.eventhandler;

import com.fentanix.api.core.IndependentObject;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.events.ObjectChangeEvent;
import com.fentanix.api.util.Id;
import com.fentanix.engine.notification.retriever.NotificationUserRetriever;

public class NotificationInterestEventHandler extends NotificationEventHandlerBase {

	@Override
	public void handleEvent(ObjectStore os, ObjectChangeEvent event, Id subId) {

		IndependentObject interestObject = event.get_SourceObject();
		NotificationUserRetriever.retrieveNotificationUser(os, interestObject);
	}
}
