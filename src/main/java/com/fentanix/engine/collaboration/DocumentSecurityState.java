package com.fentanix.engine.collaboration;

import com.fentanix.api.collection.RepositoryRowSet;
import com.fentanix.api.core.CmAbstractPersistable;
import com.fentanix.api.core.Document;
import com.fentanix.api.core.Factory;
import com.fentanix.api.core.Folder;
import com.fentanix.api.core.IndependentlyPersistableObject;
import com.fentanix.api.core.ObjectReference;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.property.Property;
import com.fentanix.api.property.PropertyEngineObject;
import com.fentanix.api.query.RepositoryRow;
import com.fentanix.api.query.SearchSQL;
import com.fentanix.api.query.SearchScope;
import com.fentanix.api.util.Id;

import java.util.HashSet;
import java.util.Iterator;

/**
 * This class provides an abstraction of a document's security status which can
 * in turn be applied to the document, which will reset the document's security
 * folder and security controller properties appropriately.
 * 
 */
public class DocumentSecurityState {

	/**
	 * Either field may be null; applyToDocument then writes null, clearing that document property.
	 */
	private Folder securityFolder;
	private CmAbstractPersistable securityController;

	public DocumentSecurityState(Folder securityFolder, CmAbstractPersistable securityController) {
		this.securityFolder = securityFolder;
		this.securityController = securityController;
	}

	/**
	 * This method computes the security state for publications of the
	 * specified version series and teamspace scope. If a publication security
	 * combiner is set, that is used. Otherwise the security folder is computed
	 * from the relevant DRCR filing. Returns null if neither is found.
	 * 
	 * @param os
	 * @param versionSeriesId
	 * @param teamspaceId
	 *            the ID of the teamspace scope for which to provide the
	 *            security state. If NULL, there is no teamspace scope.
	 * @return a description of how the security of a document in the specified
	 *         state must be augmented.
	 */
	public static DocumentSecurityState forVersionSeries(ObjectStore os, Id versionSeriesId, Id teamspaceId) {
		// A publication combiner takes precedence over the folder filing.
		CmAbstractPersistable securityController = determineSecurityCombiner(os, versionSeriesId, false);
		if (securityController != null) {
			return new DocumentSecurityState(null, securityController);
		} else {
			Folder securityFolder = determineSecurityFolder(os, versionSeriesId, teamspaceId);
			if (securityFolder != null) {
				return new DocumentSecurityState(securityFolder, null);
			}
		}
		return null;
	}

	/**
	 * Determine the DRCR tail folder of the specified version series in
	 * the specified teamspace scope.
	 * 
	 * @param os
	 * @param versionSeriesId
	 * @param teamspaceId
	 *            optional
	 * @return the folder, or null if there is no such filing
	 */
	public static Folder determineSecurityFolder(ObjectStore os, Id versionSeriesId, Id teamspaceId) {
		// With several matching filings, TOP 1 without ORDER BY gives no fixed choice of tail.
		String query = "SELECT TOP 1 Tail FROM DynamicReferentialContainmentRelationship WHERE VersionSeries=OBJECT(" + versionSeriesId + ")";
		if (teamspaceId != null) {
			query += " AND ClbTeamspace=OBJECT(" + teamspaceId + ")";
		}
		SearchSQL sql = new SearchSQL(query);
		SearchScope ss = new SearchScope(os);
		RepositoryRowSet rrs = ss.fetchRows(sql, null, null, Boolean.FALSE);
		Iterator iter = rrs.iterator();
		if (iter.hasNext()) {
			RepositoryRow rr = (RepositoryRow) iter.next();
			Id securityFolderId = rr.getProperties().getIdValue("Tail");
			// Builds a reference from the id without fetching the folder.
			return Factory.Folder.getInstance(os, null, securityFolderId);
		}
		return null;
	}

	/**
	 * Determine the publication or draft security combiner object for the
	 * specified version series from its summary data.
	 * 
	 * @param os
	 * @param versionSeriesId
	 * @param forDrafts
	 *            true to get the draft security combiner
	 * @return the security combiner, or null if none is found
	 */
	public static CmAbstractPersistable determineSecurityCombiner(ObjectStore os, Id versionSeriesId, boolean forDrafts) {
		try {
			String propName = forDrafts ? "ClbDraftSecurityCombiner" : "ClbDocumentSecurityCombiner";
			// Any engine error, including missing summary data, is reported as null, the same as
			// no combiner.
			CmAbstractPersistable summaryData = Factory.CmAbstractPersistable.fetchInstance(os, "ClbSummaryData", versionSeriesId, null);
			Property propDSC = summaryData.getProperties().find(propName);
			if (propDSC == null) {
				return null;
			} else {
				return (CmAbstractPersistable) propDSC.getEngineObjectValue();
			}
		} catch (EngineRuntimeException e) {
			return null;
		}
	}

	/**
	 * Apply the security state to the given document by resetting the relevant
	 * properties of the given document. Don't change document security
	 * properties if the current settings are the same as that supplied.
	 * 
	 * @param doc
	 * @return true if the document was changed
	 */
	public boolean applyToDocument(Document doc) {
		// Both properties are always evaluated; a short-circuit || would skip the second update.
		boolean changed = maybeUpdate(doc, "SecurityFolder", securityFolder);
		if (maybeUpdate(doc, "ClbSecurityController", securityController)) {
			changed = true;
		}
		return changed;
	}

	private static boolean maybeUpdate(Document doc, String propName, IndependentlyPersistableObject newValue) {
		// Defaults to changed, so a property absent from the cache is always written, even with
		// null.
		boolean changed = true;
		Property prop = doc.getProperties().find(propName);
		if (prop != null) {
			ObjectReference existing = ((PropertyEngineObject) prop).getObjectReference();
			if (existing == null) {
				// Both null, or both referring to the same object, means no update; any other pair
				// is written.
				if (newValue == null) {
					changed = false;
				}
			} else {
				if (newValue != null && existing.equals(newValue.getObjectReference())) {
					changed = false;
				}
			}
		}
		if (changed) {
			doc.getProperties().putValue(propName, newValue);
		}
		return changed;
	}

	// Without an approved set, major versions count as published.
	public static boolean isPublishedVersion(Document doc, HashSet<Id> approvedIds) {
		// Example: version 2.0 counts as published, 2.1 as a draft.
		if (approvedIds == null) {
			return (doc.get_MinorVersionNumber().intValue() == 0);
		} else {
			// With an approved set only listed ids count, so an empty set makes every version a
			// draft.
			return approvedIds.contains(doc.get_Id());
		}
	}
	
	/**
	 * Override the given security states with the security combiners set on
	 * the version series' summary data. If there is no draft combiner and
	 * reviews are disabled, drafts use the publication combiner.
	 * 
	 * @param os
	 * @param versionSeriesId
	 * @param reviewsEnabled
	 * @param dssDraft
	 * @param dssPublished
	 */
	public static void overrideSettings(ObjectStore os, Id versionSeriesId, boolean reviewsEnabled, DocumentSecurityState dssDraft, DocumentSecurityState dssPublished) {
		// Changes the two states in place; an engine error leaves them as they were.
		try {
			CmAbstractPersistable summaryData = Factory.CmAbstractPersistable.fetchInstance(os, "ClbSummaryData", versionSeriesId, null);
			CmAbstractPersistable pubCombiner = null;
			Property propDSC = summaryData.getProperties().find("ClbDocumentSecurityCombiner");
			if (propDSC != null) {
				pubCombiner = (CmAbstractPersistable) propDSC.getEngineObjectValue();
				if (pubCombiner != null) {
					dssPublished.securityFolder = null;
					dssPublished.securityController = pubCombiner;
				}
			}
			propDSC = summaryData.getProperties().find("ClbDraftSecurityCombiner");
			if (propDSC != null && dssDraft != null) {
				CmAbstractPersistable draftCombiner = (CmAbstractPersistable) propDSC.getEngineObjectValue();
				if (draftCombiner != null) {
					dssDraft.securityFolder = null;
					dssDraft.securityController = draftCombiner;
				} else {
					// The fallback applies only when the draft combiner property is present but
					// null; if it is absent, drafts keep their default.
					if (pubCombiner != null && ! reviewsEnabled) {
						dssDraft.securityFolder = null;
						dssDraft.securityController = pubCombiner;
					}
				}
			}
		} catch (EngineRuntimeException e) {
		}
	}

	/**
	 * Return the set of approved version IDs of the specified version series
	 * for the specified teamspace scope.
	 * 
	 * @param os
	 * @param versionSeriesId
	 * @param teamspaceId
	 * @return the IDs of the approved versions
	 */
	public static HashSet<Id> determineApprovedVersions(ObjectStore os, Id versionSeriesId, Id teamspaceId) {
		// Returns an empty set, never null, when no approved review exists.
		HashSet<Id> approvedIds = new HashSet<Id>();
		// Unlike determineSecurityFolder, teamspaceId is required here, since it is always written
		// into the query.
		String query = new StringBuilder("SELECT d.Id FROM Document d INNER JOIN ").append("ClbDocumentReview").append(" r ON d.This=r.ClbReviewDocument WHERE d.VersionSeries=OBJECT(").append(versionSeriesId)
			.append(") AND r.").append("ClbReviewTeamspace").append("=OBJECT(").append(teamspaceId).append(") AND r.").append("ClbReviewStatus").append("=").append(ScConstants.REVIEW_STATUS_APPROVED).toString();
		SearchSQL sql = new SearchSQL(query);
		SearchScope ss = new SearchScope(os);
		RepositoryRowSet rrs = ss.fetchRows(sql, null, null, Boolean.FALSE);
		Iterator iter = rrs.iterator();
		while (iter.hasNext()) {
			RepositoryRow rr = (RepositoryRow) iter.next();
			approvedIds.add(rr.getProperties().getIdValue("Id"));
		}
		return approvedIds;
	}
}
