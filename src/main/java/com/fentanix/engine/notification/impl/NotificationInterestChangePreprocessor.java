/*
 * Fills in derived properties on interest objects that are about to be created and leaves every
 * other object untouched, returning false for them. The interest's class description Id picks the
 * branch: document interests get the version series Id of the referenced document as
 * ClbInterestTargetObjectId, while folder and teamspace interests share updateFolderInterest and
 * get the Id of the folder in the named property. Every branch that finds a referenced object also
 * sets ClbUser to the current user, and the method returns true only when properties were written.
 * Security checking is switched off for the branch and restored to its earlier value in finally,
 * even if an exception is thrown.
 */
package com.fentanix.engine.notification.impl;

import com.fentanix.api.core.CmAbstractPersistable;
import com.fentanix.api.core.Document;
import com.fentanix.api.core.Folder;
import com.fentanix.api.core.IndependentlyPersistableObject;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.engine.ChangePreprocessor;
import com.fentanix.api.engine.HandlerCallContext;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.security.User;
import com.fentanix.api.util.Id;
import com.fentanix.engine.collaboration.ClbReasonCode;
import com.fentanix.engine.collaboration.ClbRuntimeException;
import com.fentanix.engine.collaboration.P8Util;
import com.fentanix.engine.context.CallState;

public class NotificationInterestChangePreprocessor implements
		ChangePreprocessor {
	private static String[] docProps = { "VersionSeries" };
	private static String[] folderProps = { "Id" };

	private HandlerCallContext hcc = null;

	public NotificationInterestChangePreprocessor() {
		hcc = HandlerCallContext.getInstance();
	}

	public boolean preprocessObjectChange(
			IndependentlyPersistableObject sourceObj)
			throws EngineRuntimeException {
		boolean changed = false;

		if (P8Util.isCreatePending(sourceObj)) {
			if (hcc.isDetailTraceEnabled()) {
				hcc.traceDetail(" Notifications: Invoked change preprocessor for class: "
								+ sourceObj.getClassName());
			}

			CmAbstractPersistable interest = (CmAbstractPersistable) sourceObj;

			ObjectStore os = interest.getObjectStore();
			// The class Id is turned into a string and compared with fixed literals by exact
			// equality, so any difference in format or case lands in the exception branch.
			String interestClassId = interest.get_ClassDescription().get_Id()
					.toString();
			// The current user is read before security checking is switched off, so this lookup
			// runs under the caller's normal checks.
			User user = P8Util.getCurrentUserThrows(os);

			// The earlier setting is saved so that, if checking was already off, it stays off
			// after this call.
			boolean isSecurityDisabled = CallState.getCallContext()
					.isSecurityCheckingDisabled();
			try {
				CallState.getCallContext().setSecurityCheckingDisabled(true);
				// class ids of the document, folder and teamspace interest classes
				if (interestClassId
						.equals("{93C1E889-BDA5-46D8-AE54-18E65A982A7A}"))
					changed = updateDocumentInterest(os, interest, user);
				else if (interestClassId
						.equals("{D3199F5B-A267-4E42-9EC8-158F71ED7A8E}")) {
					changed = updateFolderInterest(os, interest, user,
							"ClbFolderOfInterest");
				} else if (interestClassId
						.equals("{D50D11FB-ACCD-4EA0-9D15-6BCBC99DEDF0}")) {
					changed = updateFolderInterest(os, interest, user,
							"ClbTeamspaceOfInterest");
				} else {
					// A create-pending object of any other class is rejected, not ignored.
					throw new ClbRuntimeException(ClbReasonCode.INCORRECT_SOURCE_OBJECT_CLASS,
							new Object[] { sourceObj.getClassName() });
				}
			} finally {
				CallState.getCallContext().setSecurityCheckingDisabled(
						isSecurityDisabled);
			}
		}
		return changed;
	}

	/**
	 * Storing the version series Id rather than the document Id matches how
	 * NotificationInterestCache keys document events. If ClbDocumentOfInterest is null, nothing is
	 * written and the method returns false.
	 */
	boolean updateDocumentInterest(ObjectStore os, CmAbstractPersistable interest, User user) {
		boolean changed = false;

		Document d = (Document) interest.getProperties().getObjectValue(
				"ClbDocumentOfInterest");

		if (d != null) {
			// VersionSeries is fetched only when it is not already loaded, which saves a round
			// trip when the caller supplied it.
			if (!d.getProperties().isPropertyPresent("VersionSeries")) {
				d.fetchProperties(docProps);
			}
			Id versionSeriesId = d.getProperties().getIdValue(
					"VersionSeries");
			interest.getProperties().putValue(
					"ClbInterestTargetObjectId",
					versionSeriesId);

			interest.getProperties().putValue("ClbUser", user);
			changed = true;
		}

		return changed;
	}

	/**
	 * propertyName lets one method serve both folder interests (ClbFolderOfInterest) and teamspace
	 * interests (ClbTeamspaceOfInterest), since both point at a Folder.
	 */
	boolean updateFolderInterest(ObjectStore os, CmAbstractPersistable interest, User user,
			String propertyName) {
		
		boolean changed = false;
		
		Folder f = (Folder) interest.getProperties().getObjectValue(propertyName);
		if (f != null) {
			// Id is made present before get_Id is read; this skips the fetch when the folder
			// already carries its Id.
			if (!f.getProperties().isPropertyPresent("Id")){
				f.fetchProperties(folderProps);
			}
				
			Id folderId = f.get_Id();
				
			interest.getProperties().putValue(
					"ClbInterestTargetObjectId", folderId);
				
			interest.getProperties().putValue("ClbUser", user);
			changed = true;
		}

		return changed;

	}

}
