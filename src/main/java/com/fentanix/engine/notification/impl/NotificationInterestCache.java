/*
 * Caches immediate-email interests per source object for the lifetime of one instance, keyed by
 * the folder's object Id for folder events and by the document's version series Id for all other
 * events. The first event for a key calls NotificationInterestRetriever and stores its result.
 * Later events with the same key reuse the stored list and have it attached to them through
 * setImmediateEmailInterestInfoList. As a result, two events on different versions of one document
 * share a single retrieval.
 */
package com.fentanix.engine.notification.impl;

import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.engine.HandlerCallContext;
import com.fentanix.api.util.Id;
import com.fentanix.engine.notification.NotificationDocumentInfo;
import com.fentanix.engine.notification.NotificationEventInfo;
import com.fentanix.engine.notification.NotificationFolderInfo;
import com.fentanix.engine.notification.NotificationInterestInfo;
import com.fentanix.engine.notification.retriever.NotificationInterestRetriever;

import java.util.HashMap;
import java.util.List;

public class NotificationInterestCache {
	private HashMap<Id, List<NotificationInterestInfo>> allMap = new HashMap<Id, List<NotificationInterestInfo>>();
	private HashMap<Id, List<NotificationInterestInfo>> immediateEmailMap = new HashMap<Id, List<NotificationInterestInfo>>();
	
	public List<NotificationInterestInfo> getImmediateEmailOnly(ObjectStore os, NotificationEventInfo eventInfo) {
		Id sourceObjectId = getSourceObjectId(eventInfo);
		List<NotificationInterestInfo> interests = immediateEmailMap.get(sourceObjectId);

		if (interests == null) {
			// A null result is stored too, and since a stored null is read back as a miss, the
			// next event for this key retrieves again.
			interests = NotificationInterestRetriever.getImmediateEmailInterests(os, eventInfo);

			immediateEmailMap.put(sourceObjectId, interests);
		} else {
			// the event takes the cached interests as the retriever gives them to the first one
			eventInfo.setImmediateEmailInterestInfoList((java.util.ArrayList<NotificationInterestInfo>) interests);
			HandlerCallContext hcc = HandlerCallContext.getInstance();
			
			if (hcc.isDetailTraceEnabled()){
				hcc.traceDetail(" Notifications: InterestCache: cache data found, id = "+sourceObjectId);
			}
		}

		return interests;
	}

	private Id getSourceObjectId(NotificationEventInfo eventInfo) {
		Id id = null;
		
		// Folder events key on the folder itself, while document events key on the version series,
		// so all versions of a document share one entry.
		if (eventInfo.getEventType().isFolderEvent() ) {
			NotificationFolderInfo folderInfo = eventInfo.getFolder();
			id = folderInfo.getObjectId();

		} else {
			NotificationDocumentInfo documentInfo = eventInfo.getDocument();
			id = documentInfo.getVersionSeriesId();
		}

		return id;
	}
}
