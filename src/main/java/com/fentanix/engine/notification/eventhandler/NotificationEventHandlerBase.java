/*
 * Abstract base for notification event handlers, with a static factory that picks a concrete
 * handler from the runtime type of the event's source object. Callers get a handler from
 * getObjectEventHandler and then call handleEvent with the object store, the event and subId,
 * which each subclass turns into queue entries or interest updates.
 */
package com.fentanix.engine.notification.eventhandler;

import com.fentanix.api.core.Document;
import com.fentanix.api.core.DynamicReferentialContainmentRelationship;
import com.fentanix.api.core.Folder;
import com.fentanix.api.core.IndependentObject;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.core.VersionSeries;
import com.fentanix.api.events.ObjectChangeEvent;
import com.fentanix.api.meta.ClassDescription;
import com.fentanix.api.util.Id;
import com.fentanix.engine.collaboration.ClbReasonCode;
import com.fentanix.engine.collaboration.ClbRuntimeException;

public abstract class NotificationEventHandlerBase {

	public static NotificationEventHandlerBase getObjectEventHandler(IndependentObject sourceObject) {
		NotificationEventHandlerBase handler = null;

		// Document and VersionSeries share one handler; the type checks run in order and the first
		// match wins.
		if ((sourceObject instanceof Document) || (sourceObject instanceof VersionSeries)) {
			handler = new NotificationDocumentEventHandler();
		} else if (sourceObject instanceof DynamicReferentialContainmentRelationship) {
			handler = new NotificationDRCREventHandler();
		} else if (sourceObject instanceof Folder) {
			handler = new NotificationFolderEventHandler();
		} else {
			// Any other object is accepted only when its class description reports class
			// ClbNotificationInterest.
			ClassDescription cd = sourceObject.get_ClassDescription();
			if (cd.describedIsOfClass("ClbNotificationInterest")) {
				handler = new NotificationInterestEventHandler();
			} else {
				// Unsupported classes throw with the class's symbolic name, so the factory never
				// returns null.
				throw new ClbRuntimeException(ClbReasonCode.INCORRECT_SOURCE_OBJECT_CLASS,
								new Object[] { cd.get_SymbolicName() });
			}
		}
		return handler;
	}

	public abstract void handleEvent(ObjectStore os, ObjectChangeEvent event, Id subId);
}
