/*
 * Collects the string names of repository properties and classes used by the collaboration code,
 * so callers pass a constant rather than a literal to property getters, putValue and factory
 * lookups. Lookups match these values by exact string. SecurityCombinerHandler shows both uses: it
 * reads SECURED_VERSION_SERIES and FOR_DRAFTS off a combiner object and writes
 * DRAFT_SECURITY_COMBINER or DOCUMENT_SECURITY_COMBINER on a summary-data object. It also passes
 * SUMMARY_DATA and TEAMSPACE_OWNER_ROLE as the class argument of Factory.CmAbstractPersistable
 * lookups.
 */
package com.fentanix.engine.collaboration;

/**
 * Holds only static final String constants and no behaviour. Changing a value changes every lookup
 * that uses the constant, but literal strings elsewhere do not follow, such as ClbTeamspace and
 * ClbReviewMode inside the query in SecurityCombinerHandler.
 */
public class ScPropertyNames {
	// Property names
	public static final String TAG_VALUE = "ClbTagValue";
	/**
	 * SecurityCombinerHandler fetches objects of this class using a version series Id as the
	 * object Id, so a summary-data object is found by the Id of the series it describes.
	 */
	public static final String SUMMARY_DATA = "ClbSummaryData";
	public static final String TEAMSPACE_MEMBERSHIP = "ClbTeamspaceMembership";
	public static final String TAGGED_DOCUMENT = "ClbTaggedDocument";
	public static final String TAGGED_VERSION_SERIES = "ClbTaggedVersionSeries";
	public static final String RECOMMENDATION_COUNT = "ClbRecommendationCount";
	public static final String RECOMMENDED_DOCUMENT = "ClbRecommendedDocument";
	public static final String RECOMMENDED_VERSION_SERIES = "ClbRecommendedVersionSeries";
	/**
	 * Constant names and values do not always line up: this one holds ClbSummaryVersionSeries and
	 * the next holds ClbSecuringVersion. Search by the string value when tracing a property in the
	 * repository.
	 */
	public static final String SUMMARY_DATA_VERSION_SERIES = "ClbSummaryVersionSeries";
	public static final String SUMMARY_DATA_SECURING_VERSION = "ClbSecuringVersion";
	public static final String COMMENTED_VERSION_SERIES = "ClbCommentedVersionSeries";
	public static final String MAJOR_VERSION = "ClbDocumentMajorVersion";
	public static final String MINOR_VERSION = "ClbDocumentMinorVersion";
	public static final String COMMENTED_DOCUMENT = "ClbCommentedDocument";
	public static final String COMMENT_COUNT = "ClbCommentCount";
	/**
	 * The value ClbInReplyTo shares no word with the constant name, so a search by one will not
	 * find the other.
	 */
	public static final String REPLY_TO_COMMENT = "ClbInReplyTo";
	public static final String SUMMARY_DATA_TAGS = "ClbTags";
	public static final String TEAMSPACE = "ClbTeamspace";
	public static final String ANONYMOUS_DOWNLOAD_COUNT = "ClbAnonymousDownloadCount";
	public static final String DOWNLOAD_COUNT = "ClbDownloadCount";
	public static final String DOWNLOAD_TIME = "ClbDownloadTime";
	public static final String DOWNLOADS = "ClbDownloads";
	public static final String DOWNLOAD_VERSION_SERIES = "ClbDownloadVersionSeries";
	/**
	 * The constant name is spelled INGORED while its value reads ClbIgnoredCredentials, and
	 * references must use the name exactly as declared.
	 */
	public static final String INGORED_CREDENTIALS = "ClbIgnoredCredentials";
	public static final String ANONYMOUS_CREDENTIALS = "ClbAnonymousCredentials";
	public static final String FOLLOWED_DOCUMENT = "ClbFollowedDocument";
	public static final String FOLLOWED_VERSION_SERIES = "ClbFollowedVersionSeries";
	public static final String FOLLOWING = "ClbFollowing";
	public static final String FOLLOWING_USER = "ClbFollowingUser";
	public static final String COMMENT_TEXT = "ClbCommentText";
	public static final String ORIGINATOR = "ClbOriginator";
	public static final String DOCUMENT_DATE_CREATED = "ClbDocumentDateCreated";
	public static final String CREATOR_INDEX = "ClbCreatorIndex";
	public static final String LAST_MODIFIER_INDEX = "ClbLastModifierIndex";
	public static final String USER_SID = "ClbUserSID";
	public static final String ORIGINAL_SHORT_NAME = "ClbOriginalShortName";
	public static final String SHARE_USER_IDS = "ClbShareUserIds";
	public static final String SECURITY_ADAPTER = "ClbSecurityAdapter";
	/**
	 * Five numbered role slots, ClbRole1 through ClbRole5, whose meaning this class does not give.
	 */
	public static final String ROLE1 = "ClbRole1";
	public static final String ROLE2 = "ClbRole2";
	public static final String ROLE3 = "ClbRole3";
	public static final String ROLE4 = "ClbRole4";
	public static final String ROLE5 = "ClbRole5";
	public static final String REVIEW = "ClbReview";
	public static final String REVIEWS = "ClbReviews";
	public static final String REVIEW_DOCUMENT = "ClbReviewDocument";
	public static final String REVIEW_TEAMSPACE = "ClbReviewTeamspace";
	public static final String REVIEW_STATUS = "ClbReviewStatus";
	public static final String REVIEW_TASKS = "ClbReviewTasks";
	public static final String ACTIVE_REVIEW = "ClbActiveReview";
	public static final String DOCUMENT_REVIEWERS = "ClbDocumentReviewers";
	public static final String REVIEW_MODE = "ClbReviewMode";
	public static final String ADDITIONAL_REVIEWERS = "ClbAdditionalReviewers";
	public static final String ALLOW_ADDITIONAL_REVIEWERS = "ClbAllowAdditionalReviewers";
	public static final String REVIEWERS = "ClbReviewers";
	public static final String PROMOTE_ON_APPROVAL = "ClbPromoteOnApproval";
	public static final String EVENT_TYPE = "ClbEventType";
	public static final String EVENT_TIME = "ClbEventTime";
	public static final String DOCUMENT_ID = "ClbDocumentId";
	public static final String USER = "ClbUser";
	/**
	 * In constant names, the AS_ prefix corresponds to ActivityStream in the value, as the strings
	 * show.
	 */
	public static final String AS_COMMENT_TEXT = "ClbActivityStreamCommentText";
	public static final String AS_VERSION_SERIES_ID = "ClbActivityStreamVersionSeriesId";
	public static final String COMMUNITY_ID = "ClbCommunityId";
	public static final String LIBRARY_ID = "ClbLibraryId";
	public static final String DOCUMENT_NAME = "ClbDocumentName";
	public static final String AS_OBJECT_ID = "ClbActivityStreamObjectId";
	public static final String ADDITIONAL_RECIPIENTS = "ClbAdditionalRecipientUserIds";
	public static final String AS_OBJECT_DATE_CREATED = "ClbActivityStreamObjectDateCreated";
	public static final String VERSION_SERIES_ID = "ClbVersionSeriesId";
	public static final String IS_DELETED = "ClbIsDeleted";
	public static final String TEAMSPACE_ID = "ClbTeamspaceId";
	public static final String TEAMSPACE_STATE = "ClbTeamspaceState";
	public static final String CONFIG_1 = "ClbConfig1";
	public static final String CONFIG_2 = "ClbConfig2";
	public static final String ACTIVITY_STREAM_HTTP_ENDPOINT_URL = "ClbActivityStreamHTTPEndpointURL";
	public static final String ACTIVITY_STREAM_RETRIEVAL_URL = "ClbActivityStreamRetrievalURL";
	public static final String ACTIVITY_STREAM_GADGET_URL = "ClbActivityStreamGadgetURL";
	public static final String ACTIVITY_STREAM_ROLLUP_URL = "ClbActivityStreamRollupURL";
	public static final String DOWNLOAD_COUNT_IGNORED_USERS = "ClbDownloadCountIgnoredUserIds";
	public static final String DOWNLOAD_COUNT_ANONYMOUS_USERS = "ClbDownloadCountAnonymousUserIds";
	public static final String ACTIVITY_STREAM_IGNORED_USERS = "ClbActivityStreamIgnoredUserIds";
	public static final String ACTIVITY_STREAM_GENERATION_ENABLED = "ClbActivityStreamGenerationEnabled";
	public static final String SEEDLIST_GENERATION_ENABLED = "ClbSeedlistGenerationEnabled";
	public static final String DOWNLOAD_RECORDING_ENABLED = "ClbDownloadRecordingEnabled";
	public static final String ACTIVITY_STREAM_EXTENDED_SETTINGS = "ClbActivityStreamExtendedSettings";
	/**
	 * Serves as both a property name and a class name: SecurityCombinerHandler reads this property
	 * as an Id from a review-enabled teamspace folder, then loads an object of this same class
	 * with that Id to use as drafts security.
	 */
	public static final String TEAMSPACE_OWNER_ROLE = "ClbTeamspaceOwnerRole";
	public static final String GLOBAL_ADMINISTRATOR_ROLE = "ClbGlobalAdministratorRole";
	public static final String READER_ROLE = "ClbReaderRole";
	public static final String CONTRIBUTOR_ROLE = "ClbContributorRole";
	public static final String EDITOR_ROLE = "ClbEditorRole";
	/**
	 * Read as an Id from a combiner object to find the version series whose versions that combiner
	 * secures.
	 */
	public static final String SECURED_VERSION_SERIES = "ClbSecuredVersionSeries";
	public static final String FOLDER_SECURITY_COMBINER = "ClbFolderSecurityCombiner";
	public static final String SECURITY_CONTROLLER = "ClbSecurityController";
	/**
	 * This property and DRAFT_SECURITY_COMBINER are set on summary data to the combiner when one
	 * is created, and cleared to null when one is deleted. This one is used when the combiner's
	 * FOR_DRAFTS is false or unset.
	 */
	public static final String DOCUMENT_SECURITY_COMBINER = "ClbDocumentSecurityCombiner";
	public static final String DRAFT_SECURITY_COMBINER = "ClbDraftSecurityCombiner";
	public static final String GLOBAL_REVIEW_ADMINISTRATOR_ROLE = "ClbGlobalReviewAdministratorRole";
	/**
	 * The only value in this class without the Clb prefix.
	 */
	public static final String ROLE_NAME = "RoleName";
	/**
	 * Read as a Boolean from a combiner, where a null value counts as false.
	 */
	public static final String FOR_DRAFTS = "ClbForDrafts";

}
