/*
 * Queues a folder notification for every folder change event and, when the event type decodes as a
 * folder delete, marks notification interests that target that folder as deleted.
 */
package com.fentanix.engine.notification.eventhandler;

import com.fentanix.api.core.IndependentObject;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.events.ObjectChangeEvent;
import com.fentanix.api.util.Id;
import com.fentanix.engine.notification.impl.NotificationEvents;
import com.fentanix.engine.notification.persister.NotificationInterestPersister;
import com.fentanix.engine.notification.persister.NotificationQueueEntryPersister;

public class NotificationFolderEventHandler extends NotificationEventHandlerBase {

	public NotificationFolderEventHandler() {
	}

	@Override
	public void handleEvent(ObjectStore os, ObjectChangeEvent event, Id subId) {

		// The queue entry is written first for every event, delete included, so interests are
		// flagged only after the delete notification is recorded.
		NotificationQueueEntryPersister.createFolderNotificationQueueEntry(os, event, subId);

		Integer eventType = NotificationEvents.getEventType("Folder", event.getClassName());
		if (NotificationEvents.isFolderDeleteEvent(eventType)) {

			IndependentObject io = event.get_SourceObject();
			// The folder's own Id property identifies the interest target here.
			Id sourceObjectId = io.getProperties().getIdValue("Id");

			NotificationInterestPersister.setInterestTargetObjectDelete(os, sourceObjectId);
		}
	}
}
