package com.fentanix.engine.collaboration;

import com.fentanix.api.constants.GuidConstants;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.events.ObjectChangeEvent;
import com.fentanix.api.util.Id;

/**
 * This class is an object change event handler for documents and version
 * series. It performs the following tasks:
 * 
 * 1. Queues an activity stream entry for the document or version series.
 * 2. Handles version series deletion, or determines the securing version of
 * a changed document.
 * 
 */
public class DocumentObjectChangeEventHandler extends ObjectChangeEventHandlerBase {

	public void doActivityStreamWork(ObjectStore os, ObjectChangeEvent event, Id subId) {
		// This handler receives both document and version series events; they are told apart by
		// the source class id.
		if (event.get_SourceClassId().equals(GuidConstants.Class_VersionSeries)) {
			ActivityStreamImpl.createVersionSeriesActivityStreamQueueEntry(os, event, subId);
		} else {
			ActivityStreamImpl.createDocumentActivityStreamQueueEntry(os, event, subId);
		}
	}

	public void doSocialCollaborationWork(ObjectStore os, ObjectChangeEvent event, Id subId) {
		// Version series events go to delete handling; all other sources are treated as documents.
		if (event.get_SourceClassId().equals(GuidConstants.Class_VersionSeries)) {
			SocialCollaborationImpl.handleVersionSeriesDelete(os, event, subId);
		} else {
			SocialCollaborationImpl.determineSecuringVersion(os, event, subId);
		}
	}
}
