/*
 * Holds custom class names as string constants so that queries and class checks can share one
 * spelling of each name; it has no state or behaviour.
 */
package com.fentanix.engine.collaboration;

/**
 * A set of constants for custom class names.
 */
public class ScClassNames {

	/**
	 * ReviewedDocumentHandler's teamspace lookup query uses this value twice: as the class to
	 * select from, and as the ReferentialContainmentRelationship property joined against it.
	 * Renaming it therefore changes both parts of that query.
	 */
	public static final String TEAMSPACE = "ClbTeamspace";
	public static final String    TAG    = "ClbTag";

	public static final String DOCUMENT_COMMENT      = "ClbDocumentComment";
	public static final String DOWNLOAD_RECORD       = "ClbDownloadRecord";
	public static final String SUMMARY_DATA          = "ClbSummaryData";
	public static final String TAG_COUNTER           = "ClbTagCounter";

	public static final String FOLLOWER              = "ClbFollower";
	public static final String RECOMMENDATION        = "ClbRecommendation";
	public static final String ACTIVITY_STREAM_QUEUE_ENTRY =
													  "ClbActivityStreamQueueEntry";
	public static final String SEEDLIST_ENTRY        = "ClbSeedlistEntry";

	/**
	 * ReviewedDocumentHandler spells this class name out as a literal in its approval and
	 * active-review queries, so a rename must change those queries too.
	 */
	public static final String DOCUMENT_REVIEW       = "ClbDocumentReview";
	public static final String REVIEW_TASK           = "ClbReviewTask";
	public static final String ANY_REVIEWER_TASK     = "ClbAnyReviewerTask";
	public static final String PARTIAL_REVIEW_TASK   = "ClbPartialReviewTask";
	public static final String REVIEW_FINAL_TASK     = "ClbReviewFinalTask";
	public static final String REVIEW_COMMENT        = "ClbReviewComment";

	public static final String CUSTOM_ROLE_BASE      = "CmCustomRoleBase";

	public static final String GLOBAL_ADMINISTRATOR_ROLE = 
										 "ClbGlobalAdministratorRole";
	/**
	 * ReviewedDocumentHandler also uses this name as a literal property name on teamspaces and on
	 * the draft owner roles it creates.
	 */
	public static final String TEAMSPACE_OWNER_ROLE  = "ClbTeamspaceOwnerRole";
	public static final String READER_ROLE           = "ClbReaderRole";
	public static final String CONTRIBUTOR_ROLE      = "ClbContributorRole";
	public static final String EDITOR_ROLE           = "ClbEditorRole";

	public static final String TEAMSPACE_SECURITY_COMBINER = 
										"ClbTeamspaceSecurityCombiner";
	public static final String DOCUMENT_SECURITY_COMBINER =
										"ClbDocumentSecurityCombiner";
	public static final String GLOBAL_REVIEW_ADMINISTRATOR_ROLE = 
										 "ClbGlobalReviewAdministratorRole";
	/**
	 * When a document is deleted, ReviewedDocumentHandler deletes its security controller only if
	 * the controller is of this class or EDITOR_ROLE. That check compares literal strings, not
	 * these constants.
	 */
	public static final String DRAFT_OWNER_ROLE = 
										 "ClbDraftOwnerRole";

	public static final String USER_IDENTITY_MAPPING = "ClbUserIdentityMapping";

	public static final String SHARE_EVENT       = "ClbShareEvent";
	public static final String UNSHARE_EVENT     = "ClbUnshareEvent";
	public static final String DRCR              = 
		"DynamicReferentialContainmentRelationship";
}
