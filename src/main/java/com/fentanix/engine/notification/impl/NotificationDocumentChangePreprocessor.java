/*
 * Document change preprocessor that looks at the pending actions of a change before it is saved
 * and records state in NotificationVersionSeriesContext for the later event handling. A pending
 * Delete caches the document's notification interests while they can still be read, and a pending
 * Checkout or Checkin marks the related document update event to be ignored. The source object is
 * cast to Document, so the preprocessor must be bound to document classes. It never changes the
 * source object, so it always returns false.
 */
package com.fentanix.engine.notification.impl;

import com.fentanix.api.action.Checkin;
import com.fentanix.api.action.Checkout;
import com.fentanix.api.action.Delete;
import com.fentanix.api.action.PendingAction;
import com.fentanix.api.core.Document;
import com.fentanix.api.core.IndependentlyPersistableObject;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.engine.ChangePreprocessor;
import com.fentanix.api.engine.HandlerCallContext;
import com.fentanix.api.exception.EngineRuntimeException;

public class NotificationDocumentChangePreprocessor implements ChangePreprocessor {

	private HandlerCallContext hcc = null;

	public NotificationDocumentChangePreprocessor() {

		// The call context is taken once, when the preprocessor is built, and is then used only
		// for tracing.
		hcc = HandlerCallContext.getInstance();
	}

	/**
	 * Entry point for pre-processing
	 */
	public boolean preprocessObjectChange(IndependentlyPersistableObject sourceObj) throws EngineRuntimeException {

		boolean changed = false;

		// changed can only be true if we modify the sourceObj
		// but we don't need to do that for any case we are interested in.

		Document document = (Document) sourceObj;
		ObjectStore os = document.getObjectStore();

		PendingAction[] actions = sourceObj.getPendingActions();
		// A null array means no pending actions, and nothing is recorded.
		if (actions != null) {

			// Every action is examined, so one change carrying both a Delete and a Checkin records
			// both states.
			for (int i = 0; i < actions.length; i++) {

				PendingAction action = actions[i];

				// On a Delete, cache the notification interests before the object
				// actually gets deleted.
				
				if (action instanceof Delete) {
					if (hcc.isDetailTraceEnabled()) {
						hcc.traceDetail(" Notifications: NotificationDocumentChangePreprocessor: " +
			                          "Object of class " + sourceObj.getClassName() +
										 " is being deleted, retrieve and cache interests");
					}
					// The interests must be read now, because once the delete runs they can no
					// longer be read.
					NotificationVersionSeriesContext.setDeletePendingInterests(os, document);
					
				} else if ((action instanceof Checkout) || (action instanceof Checkin)) {
					
					if (hcc.isDetailTraceEnabled()) {
						hcc.traceDetail(" Notifications: NotificationDocumentChangePreprocessor: " +
						                    "Object of class " + sourceObj.getClassName() +
											   " is being checked in or checked out, ignore related document UPDATE event");
					}

					// A checkin or checkout also raises a document update event; this flag lets
					// that update be told apart and skipped.
					NotificationVersionSeriesContext.setIgnoreUpdate(os, document);
				}
			}
		}

		// Returning false tells the engine the source object was not modified.
		return changed;
	}
}
