/*
 * Reacts to the creation or deletion of a security-combiner object. It records the combiner on, or
 * clears it from, the summary data of the version series it secures, then reapplies security to
 * that series' versions. For each version, a drafts combiner covers those that
 * DocumentSecurityState.isPublishedVersion reports as unpublished, and a published combiner covers
 * the rest. With no review teamspace and no drafts combiner, a published combiner covers every
 * version. getReviewEnabledTeamspace decides whether approval state comes from reviews.
 */
package com.fentanix.engine.collaboration;

import com.fentanix.api.collection.IndependentObjectSet;
import com.fentanix.api.collection.RepositoryRowSet;
import com.fentanix.api.constants.RefreshMode;
import com.fentanix.api.core.CmAbstractPersistable;
import com.fentanix.api.core.Document;
import com.fentanix.api.core.EngineObject;
import com.fentanix.api.core.Factory;
import com.fentanix.api.core.Folder;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.core.VersionSeries;
import com.fentanix.api.engine.EventActionHandler;
import com.fentanix.api.engine.HandlerCallContext;
import com.fentanix.api.events.CreationEvent;
import com.fentanix.api.events.DeletionEvent;
import com.fentanix.api.events.ObjectChangeEvent;
import com.fentanix.api.query.RepositoryRow;
import com.fentanix.api.query.SearchSQL;
import com.fentanix.api.query.SearchScope;
import com.fentanix.api.util.Id;

import java.util.HashSet;
import java.util.Iterator;

public class SecurityCombinerHandler implements EventActionHandler {
	/**
	 * One call-context instance per handler object, used for tracing and for the shared map
	 * through which handlers in the same call pass keyed markers.
	 */
	private HandlerCallContext hcc = HandlerCallContext.getInstance();

	public void onEvent(ObjectChangeEvent event, Id subId) {
		ObjectStore os = event.getObjectStore();
		// The event source is the combiner itself, and its SECURED_VERSION_SERIES names the series
		// whose versions get their security reapplied.
		CmAbstractPersistable combiner = (CmAbstractPersistable) event
				.get_SourceObject();
		Id versionSeriesId = combiner.getProperties().getIdValue(
				ScPropertyNames.SECURED_VERSION_SERIES);
		boolean forDrafts = false;
		Boolean bForDrafts = combiner.getProperties().getBooleanValue(
				ScPropertyNames.FOR_DRAFTS);
		// An unset FOR_DRAFTS leaves forDrafts false, so the combiner is treated as the published
		// one.
		if (bForDrafts != null)
			forDrafts = bForDrafts
					.booleanValue();
		VersionSeries vs = Factory.VersionSeries.getInstance(os, versionSeriesId);
		IndependentObjectSet versions = vs
				.fetchProperty("Versions", null).getIndependentObjectSetValue();
		// Both branches call iter.next() once before any hasNext check, so the series must hold at
		// least one version.
		Iterator iter = versions.iterator();
		if ((event instanceof CreationEvent)) {
			// The first version is handled outside the loop because it also drives the
			// summary-data lookup and the teamspace query. It then gets the same coverage test as
			// every other version.
			Document doc = (Document) iter.next();

			CmAbstractPersistable summaryData = P8Util
					.getOrCreateSummaryDataSyncMethod(os, doc);
			if (forDrafts) {
				summaryData.getProperties().putValue(
						ScPropertyNames.DRAFT_SECURITY_COMBINER,
						combiner);
			} else {
				summaryData.getProperties()
						.putValue(
								ScPropertyNames.DOCUMENT_SECURITY_COMBINER,
								combiner);
			}
			summaryData.save(RefreshMode.NO_REFRESH);
			HashSet<Id> approvedIds = null;
			boolean applyToAll = false;
			Folder tsWithReviews = getReviewEnabledTeamspace(doc);
			if (tsWithReviews != null) {
				approvedIds = DocumentSecurityState.determineApprovedVersions(
						os, versionSeriesId, tsWithReviews.get_Id());
			} else {
				Id draftCombinerId = summaryData.getProperties().getIdValue(
						ScPropertyNames.DRAFT_SECURITY_COMBINER);
				// A published combiner takes every version only when no drafts combiner is
				// recorded. For example, forDrafts false with a null draft Id sets applyToAll,
				// while a recorded draft Id leaves unpublished versions to that drafts combiner.
				if ((!forDrafts) && (draftCombinerId == null)) {
					applyToAll = true;
					this.hcc.traceDetail("Applying published combiner to all versions");
				}
			}
			Id docId;
			DocumentSecurityState dss = new DocumentSecurityState(null,
					combiner);

			// Worked cases: forDrafts true with an unpublished version gives true != false, so the
			// version is updated. forDrafts false with a published version gives false != true,
			// also updated. Matching values skip the version.
			if ((applyToAll)
					|| (forDrafts != DocumentSecurityState.isPublishedVersion(
							doc, approvedIds))) {
				docId = doc.get_Id();
				// The document's Id sits in the shared map under UPDATE_DOC only while it is
				// updated and saved, and is removed right after so it does not carry into the next
				// version.
				this.hcc.getSharedMap().put(
						"com.fentanix.engine.collaboration.DocumentReviewHandler.UPDATE_DOC",
						docId);
				if (dss.applyToDocument(doc))
					doc.save(RefreshMode.NO_REFRESH);
				this.hcc.getSharedMap().remove(
						"com.fentanix.engine.collaboration.DocumentReviewHandler.UPDATE_DOC");
			}
			while (iter.hasNext()) {
				doc = (Document) iter.next();
				if ((!applyToAll)
						&& (forDrafts == DocumentSecurityState
								.isPublishedVersion(doc, approvedIds)))
					continue;
				docId = doc.get_Id();
				this.hcc.getSharedMap().put(
						"com.fentanix.engine.collaboration.DocumentReviewHandler.UPDATE_DOC",
						docId);
				if (dss.applyToDocument(doc))
					doc.save(RefreshMode.NO_REFRESH);
				this.hcc.getSharedMap().remove(
						"com.fentanix.engine.collaboration.DocumentReviewHandler.UPDATE_DOC");
			}
		} else if ((event instanceof DeletionEvent)
				&& (this.hcc.getSharedMap().get(
						"com.fentanix.engine.collaboration.DocumentObjectChangeEventHandler.DELETE") == null)) {
			
			// This branch runs only when the DocumentObjectChangeEventHandler DELETE key is
			// absent. The matching combiner reference is cleared and saved before a replacement
			// source is chosen.
			CmAbstractPersistable summaryData = Factory.CmAbstractPersistable
					.fetchInstance(os, ScPropertyNames.SUMMARY_DATA, versionSeriesId,
							null);
			if (forDrafts) {
				summaryData.getProperties().putValue(
						ScPropertyNames.DRAFT_SECURITY_COMBINER, (EngineObject)null);
			} else {
				summaryData.getProperties()
						.putValue(
								ScPropertyNames.DOCUMENT_SECURITY_COMBINER, (EngineObject)null);
			}
			summaryData.save(RefreshMode.NO_REFRESH);

			Document doc = (Document) iter.next();
			Folder tsWithReviews = getReviewEnabledTeamspace(doc);

			HashSet<Id> approvedIds = null;
			boolean applyToAll = false;
			DocumentSecurityState dss = null;

			// With reviews, drafts fall back to the teamspace owner role object and published
			// versions fall back to the security folder. Without reviews, drafts fall back to the
			// published combiner if one is recorded, or else to the folder.
			if (tsWithReviews != null) {
				approvedIds = DocumentSecurityState.determineApprovedVersions(os, versionSeriesId, 
						tsWithReviews.get_Id());
				if (forDrafts) {
					Id torId = tsWithReviews.getProperties().getIdValue(
							ScPropertyNames.TEAMSPACE_OWNER_ROLE);
					CmAbstractPersistable tor = Factory.CmAbstractPersistable
							.getInstance(os, ScPropertyNames.TEAMSPACE_OWNER_ROLE,
									torId);
					dss = new DocumentSecurityState(null, tor);
				} else {
					Folder securityFolder = DocumentSecurityState
							.determineSecurityFolder(os, versionSeriesId, null);
					dss = new DocumentSecurityState(securityFolder, null);
				}
				
			} else { 
				if (forDrafts) {
					Id publishedCombinerId = summaryData.getProperties().getIdValue(
							ScPropertyNames.DOCUMENT_SECURITY_COMBINER);
					if (publishedCombinerId != null) {
						CmAbstractPersistable pubDSC = (CmAbstractPersistable) summaryData
								.getProperties().getEngineObjectValue(
										ScPropertyNames.DOCUMENT_SECURITY_COMBINER);
						dss = new DocumentSecurityState(null, pubDSC);
					} else {
						Folder securityFolder = DocumentSecurityState.determineSecurityFolder(os, versionSeriesId, null);
						dss = new DocumentSecurityState(securityFolder, null);						
					}
				} else {
					Folder securityFolder = DocumentSecurityState.determineSecurityFolder(os, versionSeriesId, null);
					dss = new DocumentSecurityState(securityFolder, null);
					Id draftCombinerId = summaryData.getProperties().getIdValue(
							ScPropertyNames.DRAFT_SECURITY_COMBINER);
					// Deleting a published combiner while no drafts combiner is recorded resets
					// every version to folder security.
					if (draftCombinerId == null ) {
						applyToAll = true;
					}
				}
			}
			
			if ((applyToAll)
					|| (forDrafts != DocumentSecurityState.isPublishedVersion(
							doc, approvedIds))) {
				Id docId = doc.get_Id();
				this.hcc.getSharedMap().put(
						"com.fentanix.engine.collaboration.DocumentReviewHandler.UPDATE_DOC",
						docId);
				if (dss.applyToDocument(doc))
					doc.save(RefreshMode.NO_REFRESH);
				this.hcc.getSharedMap().remove(
						"com.fentanix.engine.collaboration.DocumentReviewHandler.UPDATE_DOC");
			}
			while (iter.hasNext()) {
				doc = (Document) iter.next();
				if ((!applyToAll)
						&& (forDrafts == DocumentSecurityState
								.isPublishedVersion(doc, approvedIds)))
					continue;
				Id docId = doc.get_Id();
				this.hcc.getSharedMap().put(
						"com.fentanix.engine.collaboration.DocumentReviewHandler.UPDATE_DOC",
						docId);
				if (dss.applyToDocument(doc))
					doc.save(RefreshMode.NO_REFRESH);
				this.hcc.getSharedMap().remove(
						"com.fentanix.engine.collaboration.DocumentReviewHandler.UPDATE_DOC");
			}

		}
	}

	/**
	 * Returns the first teamspace that has ClbReviewMode set and holds a containment relationship
	 * for this document's version series, or null when there is none.
	 */
	private static Folder getReviewEnabledTeamspace(Document doc) {
		Folder ts = null;
		String sst = null;
		Id versionSeriesId = doc.getProperties().getIdValue(
				"VersionSeries");
		sst = "SELECT ts.This FROM ClbTeamspace ts INNER JOIN ReferentialContainmentRelationship rcr ON ts.This=rcr.ClbTeamspace WHERE ts.ClbReviewMode IS NOT NULL AND rcr.VersionSeries=OBJECT("
				+ versionSeriesId + ")";
		SearchSQL sql = new SearchSQL(sst);
		SearchScope ss = new SearchScope(doc.getObjectStore());
		RepositoryRowSet rrs = ss.fetchRows(sql, null, null, Boolean.FALSE);
		Iterator iter = rrs.iterator();
		// Only the first row is read, so if several teamspaces match, the one returned depends on
		// row order.
		if (iter.hasNext()) {
			RepositoryRow row = (RepositoryRow) iter.next();
			ts = (Folder) row.getProperties()
					.getEngineObjectValue("This");
		}
		return ts;
	}

}
