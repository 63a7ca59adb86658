/*
 * Queues one notification queue entry for each change event it receives; the base class factory
 * picks this handler when the source object is a DynamicReferentialContainmentRelationship.
 */
package com.fentanix.engine.notification.eventhandler;

import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.events.ObjectChangeEvent;
import com.fentanix.api.util.Id;
import com.fentanix.engine.notification.persister.NotificationQueueEntryPersister;

public class NotificationDRCREventHandler extends NotificationEventHandlerBase {

	@Override
	public void handleEvent(ObjectStore os, ObjectChangeEvent event, Id subId) {
		NotificationQueueEntryPersister.createDRCRNotificationQueueEntry(os, event, subId);
	}
}
