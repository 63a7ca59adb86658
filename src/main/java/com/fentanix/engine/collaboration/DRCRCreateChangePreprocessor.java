package com.fentanix.engine.collaboration;

import com.fentanix.api.collection.IndependentObjectSet;
import com.fentanix.api.constants.RefreshMode;
import com.fentanix.api.constants.SystemAddOnId;
import com.fentanix.api.core.CmAbstractPersistable;
import com.fentanix.api.core.Document;
import com.fentanix.api.core.EngineObject;
import com.fentanix.api.core.Factory;
import com.fentanix.api.core.Folder;
import com.fentanix.api.core.IndependentlyPersistableObject;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.core.ReferentialContainmentRelationship;
import com.fentanix.api.core.VersionSeries;
import com.fentanix.api.engine.ChangePreprocessor;
import com.fentanix.api.engine.HandlerCallContext;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.meta.ClassDescription;
import com.fentanix.api.property.Property;
import com.fentanix.api.util.Id;

import java.util.HashSet;
import java.util.Iterator;

/**
 * This class is a ChangePreprocessor event handler that gets calls before
 * DynamicReferentialContainmentRelationship objects are created. It sets the
 * teamspace scope of the relationship from the tail folder's teamspace scope,
 * or from the tail folder itself if it is a teamspace.
 * 
 * For documents filed into a teamspace with a community, this class also
 * updates the security folder and security controller of each version,
 * depending on whether the version is published or a draft.
 * 
 */
public class DRCRCreateChangePreprocessor implements ChangePreprocessor {

	/**
	 * Used for tracing and for the shared map that marks the document being saved.
	 */
	private HandlerCallContext hcc = HandlerCallContext.getInstance();
	/**
	 * Fetched together by refreshIfNeeded when any one of them is missing from the teamspace
	 * folder.
	 */
	private static String[] teamspaceProp = { 
		"ClbTeamspace", 
		"ClbCommunityId", 
		"ClbReviewMode", 
		"ClassDescription" 
	};
	
	/**
	 * Pre-processing event handler method for changed create requests of
	 * ReferentialContainmentRelationship objects.
	 * 
	 * @param sourceObj
	 *            the object that is going to be saved to the repository.
	 * @return true, if sourceObj has been changed, otherwise false
	 * @throws EngineRuntimeException
	 */
	public boolean preprocessObjectChange(IndependentlyPersistableObject sourceObj) throws EngineRuntimeException {
		boolean changed = false;
		// Only creation of the relationship is handled; update requests return false.
		if (P8Util.isCreatePending(sourceObj)) {           
			ReferentialContainmentRelationship rcr = (ReferentialContainmentRelationship) sourceObj;
			Folder folder = null;
			// A tail that cannot be read, or is not a Folder (ClassCastException), leaves folder
			// null so nothing is changed.
			try {
				folder = (Folder) rcr.get_Tail();
			} catch (RuntimeException re) {
				// Tail not available; nothing to do
			}
			if (folder != null) {
				Folder teamspaceScope = null;
				// Fetched only when absent, so a cached value costs no extra round trip.
				if (!folder.getProperties().isPropertyPresent("ClbTeamspace")) {
					folder.fetchProperty("ClbTeamspace", null);
				}
				teamspaceScope = (Folder) folder.getProperties().getEngineObjectValue("ClbTeamspace");
				// The tail folder becomes the scope only when it has no scope of its own and is of
				// the teamspace class.
				if (teamspaceScope == null && folder.get_ClassDescription().describedIsOfClass("{40AFE3FC-FA32-42DB-B41D-AC82C1D155B1}")) {
					teamspaceScope = folder;
					hcc.traceDetail("DRCR Change Preprocessor: teamspace scope set from direct Teamspace folder");
				}
				if (teamspaceScope != null) {
					// Makes sure ClbCommunityId and ClbReviewMode are present before they are read
					// below.
					refreshIfNeeded(teamspaceScope);
					rcr.getProperties().putObjectValue("ClbTeamspace", teamspaceScope);
					changed = true;
					String communityId = teamspaceScope.getProperties().getStringValue("ClbCommunityId");
					// Version security is adjusted only for teamspaces with a non-empty community
					// id.
					if (communityId != null && communityId.length() > 0) {
						EngineObject head = rcr.get_Head();
						if (head instanceof Document) {
							ObjectStore os = rcr.getObjectStore();
							Id versionSeriesId = head.getProperties().getIdValue("VersionSeries");
							VersionSeries vs = Factory.VersionSeries.getInstance(os, versionSeriesId);
							// Every version of the series is updated, not only the document being
							// filed.
							IndependentObjectSet versions = vs.fetchProperty("Versions", null).getIndependentObjectSetValue();
							Iterator iter = versions.iterator();
							// By default published versions are secured by the tail folder, with
							// no controller.
							DocumentSecurityState dssPublished = new DocumentSecurityState(folder, null);
							HashSet<Id> approvedIds = null;
							DocumentSecurityState dssDraft = null;
							boolean updateControllerOnDrafts = false;
							Property propMode = teamspaceScope.getProperties().find("ClbReviewMode");
							// Any review mode value enables reviews: published then means approved
							// for this teamspace, instead of minor version 0.
							if (propMode != null && propMode.getInteger32Value() != null) {
								if (hcc.isDetailTraceEnabled()) {
									hcc.traceDetail("Version series " + versionSeriesId + " filed into review-enabled teamspace");
								}

								// Published versions are the approved ones; drafts are controlled
								// by the teamspace owner role, if there is one.
								
								Id teamspaceId = teamspaceScope.get_Id();
								approvedIds = DocumentSecurityState.determineApprovedVersions(os, versionSeriesId, teamspaceId);
								Id torId = teamspaceScope.getProperties().getIdValue("ClbTeamspaceOwnerRole");
								if (torId != null) {
									CmAbstractPersistable tor = Factory.CmAbstractPersistable.getInstance(os, "ClbTeamspaceOwnerRole", torId);
									dssDraft = new DocumentSecurityState(null, tor);
									updateControllerOnDrafts = true;
								}
							} else {
								if (hcc.isDetailTraceEnabled()) {
									hcc.traceDetail("Version series " + versionSeriesId + " filed into review-disabled teamspace");
								}
								// Without reviews, drafts are secured by the tail folder as well.
								dssDraft = new DocumentSecurityState(folder, null);
							}
							
							// Security combiners set on the version series' summary data take precedence.
							
							DocumentSecurityState.overrideSettings(os, versionSeriesId, approvedIds != null, dssDraft, dssPublished);
							while (iter.hasNext()) {   
								Document doc = (Document) iter.next();
								Id docId = doc.get_Id();
								// The key is named for DocumentReviewHandler; it holds this
								// version's id only while the version is being updated and saved.
								hcc.getSharedMap().put("com.fentanix.engine.collaboration.DocumentReviewHandler.UPDATE_DOC", docId);
								
								if (DocumentSecurityState.isPublishedVersion(doc, approvedIds)) {
									// Saved only if a security property actually changed.
									if (dssPublished.applyToDocument(doc)) {
										doc.save(RefreshMode.NO_REFRESH);
									}
								} else {
									if (updateControllerOnDrafts) {
										CmAbstractPersistable ctlr = (CmAbstractPersistable) doc.getProperties().getEngineObjectValue("ClbSecurityController");
										if (ctlr != null) {
											ClassDescription cdCtlr = ctlr.get_ClassDescription();
											// One-off draft owner or editor roles are deleted once
											// the teamspace owner role controls drafts; the save
											// persists the deletion.
											if (cdCtlr.describedIsOfClass("ClbDraftOwnerRole") || cdCtlr.describedIsOfClass("ClbEditorRole")) {
												hcc.traceDetail("Deleting one-off draft owner role");
												ctlr.delete();
												ctlr.save(RefreshMode.NO_REFRESH);
											}
										}
									}
									if (dssDraft != null && dssDraft.applyToDocument(doc)) {
										doc.save(RefreshMode.NO_REFRESH);
									}
								}
								hcc.getSharedMap().remove("com.fentanix.engine.collaboration.DocumentReviewHandler.UPDATE_DOC");
							}
						}
					}
				} else {
					hcc.traceDetail("DRCR Change Preprocessor: No Change");
				}
			}
		}
		return changed;
	}
	
	/**
	 * Refetches all of teamspaceProp in one call when any is absent; ClbReviewMode counts only
	 * when the review add-on is installed.
	 */
	private void refreshIfNeeded(Folder folder) {
		boolean refresh = false;
		if (!folder.getProperties().isPropertyPresent("ClbTeamspace")) {
			hcc.traceDetail("refreshIfNeeded caused by absent ClbTeamspace");
			refresh = true;
		} else if (!folder.getProperties().isPropertyPresent("ClbCommunityId")) {
			hcc.traceDetail("refreshIfNeeded caused by absent ClbCommunityId");
			refresh = true;
		} else if (!folder.getProperties().isPropertyPresent("ClbReviewMode")) {
			if (P8Util.isAddOnInstalled(folder.getObjectStore(), SystemAddOnId.SOCIAL_COLLABORATION_DOCUMENT_REVIEW_EXTENSIONS)) {
				hcc.traceDetail("refreshIfNeeded caused by absent ClbReviewMode");
				refresh = true;
			}
		} else if (!folder.getProperties().isPropertyPresent("ClassDescription")) {
			hcc.traceDetail("refreshIfNeeded caused by absent ClassDescription");
			refresh = true;
		}
		if (refresh) {
			folder.fetchProperties(teamspaceProp);
		}
	}
}
