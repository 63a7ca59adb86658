/*
 * Change preprocessor for comment objects that fills in derived properties on create, restricts
 * text edits on update and runs deletion checks on delete. On create with non-empty text, it
 * checks that a reply targets the same document or review as its parent. It then temporarily
 * disables security checking and calls update, which links the comment to summary data, a version
 * series, document version numbers and an originator. Every path that disables security checking
 * restores the earlier state in a finally block, so a thrown check never leaves it off.
 */
package com.fentanix.engine.collaboration;

import com.fentanix.api.collection.RepositoryRowSet;
import com.fentanix.api.core.CmAbstractPersistable;
import com.fentanix.api.core.Document;
import com.fentanix.api.core.Factory;
import com.fentanix.api.core.IndependentlyPersistableObject;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.core.VersionSeries;
import com.fentanix.api.engine.ChangePreprocessor;
import com.fentanix.api.engine.HandlerCallContext;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.query.RepositoryRow;
import com.fentanix.api.query.SearchSQL;
import com.fentanix.api.query.SearchScope;
import com.fentanix.api.security.User;
import com.fentanix.api.util.Id;
import com.fentanix.engine.context.CallState;

import java.util.Iterator;

public class CommentCreateChangePreprocessor implements ChangePreprocessor {
	/**
	 * Both version numbers are fetched together in one round trip when either one is not loaded.
	 */
	private static String[] propNames;

	private HandlerCallContext hcc = HandlerCallContext.getInstance();
	static {
		propNames = new String[] { "MajorVersionNumber",
				"MinorVersionNumber" };
	}

	@Override
	public boolean preprocessObjectChange(final IndependentlyPersistableObject sourceObj) throws EngineRuntimeException {
		boolean changed = false;
		final CmAbstractPersistable comment = (CmAbstractPersistable) sourceObj;
		if (P8Util.isCreatePending(sourceObj)) {
			if (hcc.isDetailTraceEnabled()) {
				hcc.traceDetail("Invoked change preprocessor for class: "
						+ sourceObj.getClassName());
			}
			final ObjectStore os = comment.getObjectStore();
			final boolean isDocumentComment = comment
					.get_ClassDescription()
					.describedIsOfClass("ClbDocumentComment");
			// When the text property is absent, nothing is done and false is returned.
			if (comment.getProperties().isPropertyPresent("ClbCommentText")) {
				final String text = comment.getProperties().getStringValue(
						"ClbCommentText");
				// Empty text is normalized to null and counts as a change; no linking is done in
				// that case.
				if (text == null || text.length() == 0) {
					comment.getProperties().putValue(
							"ClbCommentText", (String) null);
					changed = true;
				} else {
					Id parentId = null;
					if (comment.getProperties().isPropertyPresent(
							"ClbInReplyTo")) {
						if ((parentId = comment.getProperties().getIdValue(
								"ClbInReplyTo")) != null) {
							String commentClassName = "ClbDocumentComment";
							String commentTargetName = "ClbCommentedDocument";
							if (!isDocumentComment) {
								commentClassName = "ClbReviewComment";
								commentTargetName = "ClbReview";
							}
							final CmAbstractPersistable parentComment = Factory.CmAbstractPersistable
									.fetchInstance(os, commentClassName,
											parentId, null);
							// The parent is fetched as the same comment class, and its target Id
							// must equal the new comment's. For example, a reply whose ClbReview
							// differs from its parent's is rejected.
							if (!parentComment.getProperties().getIdValue(
									commentTargetName).equals(
										comment.getProperties().getIdValue(
												commentTargetName))) {
								throw new ClbRuntimeException(
										ClbReasonCode.COMMENT_DIFFERENT_PARENT_COMMENTED_OBJECT,
										null);
							}
						}
					}
					Document document = null;
					if (isDocumentComment) {
						document = (Document) comment.getProperties()
								.getObjectValue("ClbCommentedDocument");
					}
					// For a document comment with no document, update is skipped; review comments
					// always proceed.
					if (document != null || (!isDocumentComment)) {
						// The previous flag is saved so that a caller that had already disabled
						// checking is left that way.
						final boolean isSecurityDisabled = CallState
								.getCallContext()
								.isSecurityCheckingDisabled();
						try {
							CallState.getCallContext()
									.setSecurityCheckingDisabled(true);
							update(os, document, comment, isDocumentComment);
							changed = true;
						} finally {
							CallState.getCallContext()
									.setSecurityCheckingDisabled(
											isSecurityDisabled);
						}
					}
				}
			}
		} else if (P8Util.isUpdatePending(sourceObj)) {
			// Only the creator, matched by short name, may change the text of an existing comment.
			if (comment.getProperties().get("ClbCommentText")
					.isDirty()) {
				final User user = P8Util.getCurrentUser(comment.getObjectStore());
				if (user == null
						|| (!comment.get_Creator().equals(user.get_ShortName()))) {
					throw new ClbRuntimeException(
							ClbReasonCode.COMMENT_TEXT_UPDATE_NOT_ALLOWED, null);
				}
			}
		} else if (P8Util.isDeletePending(sourceObj)) {
			final boolean isSecurityDisabled = CallState.getCallContext()
					.isSecurityCheckingDisabled();
			try {
				CallState.getCallContext().setSecurityCheckingDisabled(true);
				final Document document = P8Util.getDocumentOnDelete(comment,
						"ClbCommentedVersionSeries");
				if (document != null) {
					if (sourceObj
							.get_ClassDescription()
							.describedIsOfClass("ClbDocumentComment")) {
						SocialCollaborationImpl.allowSCDelete(comment,
								document);
					} else if (sourceObj
							.get_ClassDescription()
							.describedIsOfClass("ClbReviewComment")) {
						DocumentReviewHandler.checkCommentDeletion(comment,
								document);
					}
				}
			} finally {
				CallState.getCallContext().setSecurityCheckingDisabled(
						isSecurityDisabled);
			}
		}
		return changed;
	}

	/**
	 * Document comments take the version series whose Id equals the summary data's Id. Review
	 * comments query the version series of the reviewed document; only the first row is used, and
	 * with no rows vs stays null and a null value is stored.
	 */
	void update(final ObjectStore os, final Document document,
			final CmAbstractPersistable comment, final boolean isDocumentComment) {
		VersionSeries vs = null;
		if (isDocumentComment) {
			final CmAbstractPersistable summaryData = P8Util
					.getOrCreateSummaryDataSyncMethod(os, document);
			comment.getProperties().putObjectValue(
					"ClbSummaryData",
					summaryData);
			vs = Factory.VersionSeries.getInstance(os,
					summaryData.get_Id());
			if (!document.getProperties().isPropertyPresent(
					"MajorVersionNumber")
					|| !document.getProperties().isPropertyPresent(
							"MinorVersionNumber")) {
				document.fetchProperties(propNames);
			}
			comment.getProperties().putValue(
					"ClbDocumentMajorVersion",
					document.get_MajorVersionNumber());
			comment.getProperties().putValue(
					"ClbDocumentMinorVersion",
					document.get_MinorVersionNumber());
		} else {
			final Id reviewId = comment.getProperties().getIdValue(
					"ClbReview");
			final SearchSQL sql = new SearchSQL(
					"SELECT TOP 1 VersionSeries FROM ClbDocumentReview c INNER JOIN Document d ON c.ClbReviewDocument = d.This WHERE c.Id = '"
							+ reviewId + "'");
			final SearchScope ss = new SearchScope(os);
			final RepositoryRowSet rrs = ss.fetchRows(sql, null, null,
					Boolean.FALSE);
			for (final Iterator iter = rrs.iterator(); iter.hasNext();) {
				final RepositoryRow rr = (RepositoryRow) iter.next();
				vs = (VersionSeries) rr.getProperties().getObjectValue(
						"VersionSeries");
				break;
			}
		}
		comment.getProperties().putValue(
				"ClbCommentedVersionSeries", vs);
		// A supplied originator is kept only when it is non-null and the caller's access mask on
		// the object store has the 0x10000000 bit set; otherwise it is replaced with the current
		// user's SID.
		boolean overwriteOriginator = true;
		if (comment.getProperties().isPropertyPresent(
				"ClbOriginator")) {
			final String importSID = comment.getProperties()
					.getStringValue("ClbOriginator");
			final int access = hcc
					.getAccessAllowedFor(
							os.getObjectReference(),
							CallState.getCallContext().getSecurityContext()
									.getPrincipal().getName());
			if (importSID != null && (access & 0x10000000) != 0) {
				overwriteOriginator = false;
			}
		}
		if (overwriteOriginator) {
			comment.getProperties().putValue(
					"ClbOriginator",
					P8Util.getUserSID(os));
		}
		if (hcc.isDetailTraceEnabled()) {
			hcc.traceDetail("Change preprocessor set Summary Data, Version Series, MAJOR and MINOR version, and Originator properties on Comment");
		}
	}
}
