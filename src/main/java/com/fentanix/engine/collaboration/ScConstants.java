package com.fentanix.engine.collaboration;

import com.fentanix.api.util.Id;

/**
 * A set of miscellaneous constants.
 */
public class ScConstants {

	public static final String TEAMSPACE_CLASS_ID = "{40AFE3FC-FA32-42DB-B41D-AC82C1D155B1}";
	
	public static final int AS_COMMENT_TEXT_MAX  = 255;
	
	/** The Id of the collaboration configuration local object store configuration singleton **/
	public static final Id COLLABORATION_CONFIG_LOCAL_OBJECTSTORE_OBJECT_ID =
			new Id("{AAAD8AA6-0590-4BB3-A426-CC9EFB84A73C}");

	/** Well-known Id for the Global Administrator Role configuration object **/
	public static final Id  GLOBAL_ADMIN_ROLE_OBJECT_ID = 
			new Id("{807ee95a-2413-47f8-af0a-75a0ebbf28be}");

	/** Well-known Id for the Global Review Administrator Role configuration object **/
	public static final Id  GLOBAL_REVIEW_ROLE_OBJECT_ID = 
			new Id("{65ce0e8b-40b7-40a7-95c3-53119dc701f5}");

	public static final String ACTIVITY_STREAM_LOGGER_PREFIX =
			"Activity Stream: ";

	public static final String SEEDLIST_LOGGER_PREFIX =
			"Seed List: ";
	
	public static final String SECURE_SUMMARY_DATA_LOGGER_PREFIX =
			"Secure Summary Data: ";
	
	public static final String COLLAB_CONFIG_LOGGER_PREFIX =
			"Collaboration Configuration: ";

	/** Is a security policy principal name for "all authenticated users" **/
	public static final String  AUTHENTICATED_USERS_NAME = "#AUTHENTICATED-USERS";

	/**
	 * These values are concatenated into review queries, and validateActiveReview hard-codes IN
	 * (0,1) for in-progress and rejected. Renumbering them requires changing that literal.
	 */
	public static final Integer REVIEW_STATUS_IN_PROGRESS = 0;
	
	public static final Integer REVIEW_STATUS_REJECTED	  = 1;
	
	public static final Integer REVIEW_STATUS_APPROVED	  = 2;
	
	/**
	 * Set on a rejected review when the document is checked out again, which also clears the
	 * document's active review.
	 */
	public static final Integer REVIEW_STATUS_REJECTION_ACCEPTED = 3;
	
	public static final Integer REVIEW_STATUS_CANCELLED	  = 4;
	
	/**
	 * ReviewedDocumentHandler only tests whether a teamspace's ClbReviewMode is set, not which of
	 * these values it holds.
	 */
	public static final int REVIEW_MODE_ANY		= 0;
	public static final int REVIEW_MODE_ALL		= 1;
	
	public final static String CTXKEY_VERSION_SERIES_DELETE =
				"com.fentanix.engine.collaboration.DocumentObjectChangeEventHandler.DELETE";

	public final static String CTXKEY_DOC_REVIEW_CREATE =
				"com.fentanix.engine.collaboration.DocumentReviewHandler.CREATE";

	public final static String CTXKEY_DOC_REVIEW_DELETE =
				"com.fentanix.engine.collaboration.DocumentReviewHandler.DELETE";

	public final static String CTXKEY_DOC_REVIEW_CANCEL_TASK =
				"com.fentanix.engine.collaboration.DocumentReviewHandler.CANCEL_TASK";

	/**
	 * Id of a document that was updated by the DocumentReviewHandler. This
	 * allows other handlers (such as ReviewedDocumentHandler) to determine
	 * when an update was caused by a function of the DocumentReviewHandler
	 * and not an external update request.
	 */
	public final static String CTXKEY_DOC_REVIEW_UPDATE_DOC =
				"com.fentanix.engine.collaboration.DocumentReviewHandler.UPDATE_DOC";

	/**
	 * Key prefix, followed by the document Id, set to Boolean.TRUE by the
	 * ReviewedDocumentHandler when a document delete is pending.
	 */
	public final static String CTXKEY_DOCUMENT_DELETE =
				"com.fentanix.engine.collaboration.ReviewedDocumentHandler.DELETE";

	/**
	 * Used to hold a reference to a security controller role supplied by the
	 * ReviewedDocumentHandler change pre-processor at check-out, to be applied
	 * when the new document is created.
	 */
	public final static String CTXKEY_DOCUMENT_CHECKOUT =
				"com.fentanix.engine.collaboration.ReviewedDocumentHandler.CHECKOUT";

	public final static String CTXKEY_TEAMSPACE_MEMBERSHIP =
				"com.fentanix.engine.collaboration.DocumentActivityStreamChangePreprocessor.DELETE";
	
	public final static String CANCELLED_TASK_VIA_REJECTION_ACCEPTANCE =
			"Cancelled due to rejection acceptance";
	
	public final static String CANCELLED_TASK_VIA_REVIEW_CANCELLATION =
			"Review cancelled";

}
