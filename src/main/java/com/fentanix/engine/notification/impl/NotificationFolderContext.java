/*
 * Keeps, per call context, the interests of folders that are being deleted, in a map from folder
 * Id to interest list stored in the HandlerCallContext shared map under one key.
 * setDeletePendingInterests must run first: it makes sure Id and Parent are loaded, creates the
 * map when needed, and retrieves the interests only when that folder has no entry yet.
 * getDeletePendingInterests then returns the stored list, or null when the map or the folder's
 * entry is missing.
 */
package com.fentanix.engine.notification.impl;

import com.fentanix.api.core.Folder;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.engine.HandlerCallContext;
import com.fentanix.api.util.Id;
import com.fentanix.engine.notification.retriever.NotificationInterestRetriever;

import java.util.ArrayList;
import java.util.HashMap;

public class NotificationFolderContext {

	private static final String CTXKEY_NOTIFICATION_FOLDER_DELETE = "NOTIFICATION_FOLDER_KEY_DELETE";

	private static String[] folderProps = { "Id", "Parent" };
	
	@SuppressWarnings("unchecked")
	public static void setDeletePendingInterests(ObjectStore os, Folder folder) {
		// Fetches both properties when either is missing, because the retriever needs the parent
		// Id as well as the folder's own Id.
		if (!folder.getProperties().isPropertyPresent("Id") || !folder.getProperties().isPropertyPresent("Parent") ) {
			folder.fetchProperties(NotificationFolderContext.folderProps);			
		}
		
		HandlerCallContext hcc = HandlerCallContext.getInstance();
		Id objectId = folder.getProperties().getIdValue("Id");
		Id parentId = folder.getProperties().getIdValue("Parent");

		// The map is created on first use and put into the shared map, so later calls in the same
		// context add to the same map.
		HashMap map = (HashMap) hcc.getSharedMap().get(CTXKEY_NOTIFICATION_FOLDER_DELETE);

		ArrayList<NotificationInterestPair> list = null;
		if (map == null) {
			map = new HashMap<Id,ArrayList<NotificationInterestPair>>();
			hcc.getSharedMap().put(CTXKEY_NOTIFICATION_FOLDER_DELETE, map);
		}

		list = (ArrayList<NotificationInterestPair>) map.get(objectId);
		// The first list stored for an Id is kept; a second call for the same folder does not
		// refresh it.
		if (list == null) {
			list = NotificationInterestRetriever.getDISTINCTFolderInterests(os, objectId, parentId);
			map.put(objectId, list);
		}

	}

	public static ArrayList<NotificationInterestPair> getDeletePendingInterests(ObjectStore os, Folder folder) {
		ArrayList<NotificationInterestPair> interestList = null;

		HandlerCallContext hcc = HandlerCallContext.getInstance();
		
		// Unlike the setter, this reads Id without fetching it first, so the folder passed in must
		// already hold that property.
		Id objectId = folder.getProperties().getIdValue("Id");
		
		HashMap<Id,ArrayList<NotificationInterestPair>> map = (HashMap<Id,ArrayList<NotificationInterestPair>>) hcc.getSharedMap().get(CTXKEY_NOTIFICATION_FOLDER_DELETE);

		if (map != null) {
			interestList = map.get(objectId);
			
		}

		return interestList;
	}

}
