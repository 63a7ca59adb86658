/*
 * Before a folder change is saved, scans the folder's pending actions and, when any of them is a
 * Delete, caches the folder's notification interests through NotificationFolderContext, so
 * getDeletePendingInterests can return them later in the same call context. It never alters the
 * object and always returns false. The source object is cast to Folder, so this preprocessor
 * expects folder objects only.
 */
package com.fentanix.engine.notification.impl;

import com.fentanix.api.action.Delete;
import com.fentanix.api.action.PendingAction;
import com.fentanix.api.core.Folder;
import com.fentanix.api.core.IndependentlyPersistableObject;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.engine.ChangePreprocessor;
import com.fentanix.api.engine.HandlerCallContext;
import com.fentanix.api.exception.EngineRuntimeException;

public class NotificationFolderChangePreprocessor implements
		ChangePreprocessor {
	/**
	 * Taken once in the constructor and reused for every call to this instance.
	 */
	private HandlerCallContext hcc = null;
	
	public NotificationFolderChangePreprocessor() {
		hcc = HandlerCallContext.getInstance();
	}
	public boolean preprocessObjectChange(IndependentlyPersistableObject sourceObj) throws EngineRuntimeException {
		boolean changed = false;
		Folder folder = (Folder) sourceObj;
		ObjectStore os = folder.getObjectStore();
		
		PendingAction[] actions = sourceObj.getPendingActions();
		if (actions != null) {
			for (int i = 0; i < actions.length; i++) {
				PendingAction action = actions[i];
		
				if (action instanceof Delete) {
					if (hcc.isDetailTraceEnabled()) {
						hcc.traceDetail(" Notifications: NotificationFolderChangePreprocessor: Object of class "+sourceObj.getClassName()+
								" is being deleted, retrieve and cache interests");
					}
	
					// Several Delete actions, or repeated calls for the same folder, do not
					// retrieve again: the context keeps the first list stored for the folder's Id.
					NotificationFolderContext.setDeletePendingInterests(os, folder);
				}
			}
		}
		return changed;

	}
}
