/*
 * Handles change events on documents and version series by queuing a notification entry of the
 * matching kind. For a version series it also works out the event type, and on a hard delete it
 * marks notification interests that target that series as deleted.
 */
package com.fentanix.engine.notification.eventhandler;

import com.fentanix.api.constants.GuidConstants;
import com.fentanix.api.core.IndependentObject;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.events.ObjectChangeEvent;
import com.fentanix.api.util.Id;
import com.fentanix.engine.notification.impl.NotificationEvents;
import com.fentanix.engine.notification.persister.NotificationInterestPersister;
import com.fentanix.engine.notification.persister.NotificationQueueEntryPersister;

public class NotificationDocumentEventHandler extends NotificationEventHandlerBase {

	public NotificationDocumentEventHandler() {
	}

	@Override
	public void handleEvent(ObjectStore os, ObjectChangeEvent event, Id subId) {

		// The source class id, not the Java type of the source object, picks the branch: only
		// VersionSeries events take the series path, and every other event from this handler gets
		// a document queue entry.
		if (event.get_SourceClassId().equals(GuidConstants.Class_VersionSeries)) {
			NotificationQueueEntryPersister.createVersionSeriesNotificationQueueEntry(os, event, subId);

			// The entry is queued before the delete check, so a hard delete still produces its own
			// notification before interests are flagged.
			Integer eventType = NotificationEvents.getEventType("VersionSeries", event.getClassName());
			if (NotificationEvents.isVersionSeriesHardDelete(eventType)) {

				IndependentObject io = event.get_SourceObject();
				// The series is identified by the source object's VersionSeries property rather
				// than by its own Id, unlike the folder handler.
				Id sourceObjectId = io.getProperties().getIdValue("VersionSeries");

				NotificationInterestPersister.setInterestTargetObjectDelete(os, sourceObjectId);
			}
		} else {
			NotificationQueueEntryPersister.createDocumentNotificationQueueEntry(os, event, subId);
		}
	}
}
