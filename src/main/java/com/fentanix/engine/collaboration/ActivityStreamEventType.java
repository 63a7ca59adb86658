/*
 * Maps collaboration events to integer activity-stream codes and answers questions about those
 * codes. A static initializer fills one lookup from source class name and event class name to a
 * code, one from code to a trace label, and one from document-review code to the class name of its
 * review object. getEventType and isSupportedEvent resolve raw class names, and the remaining
 * static predicates classify a resolved code. All state is static, is built once when the class
 * loads, and is only read afterwards by the methods shown.
 */
package com.fentanix.engine.collaboration;

import com.fentanix.api.engine.HandlerCallContext;
import com.fentanix.api.property.PropertyFilter;

import java.util.HashMap;

public class ActivityStreamEventType 
{	
    /**
     * Label per code, used in trace output and by getEventTypeStringRepresentation; not every code
     * has an entry (for example 0, 2 and 72 have none).
     */
    private static HashMap<Integer, String> eventTypeToString     = new HashMap<Integer, String>();
    /**
     * Review code to the class name of the object it concerns; only codes present here count as
     * supported review events.
     */
    private static HashMap<Integer, String> docReviewEventTypeToClassName = new HashMap<Integer, String>();
    private static PropertyFilter pf;

    /**
     * Codes are grouped in blocks of ten per source class, and each block starts at that class's
     * *_CLASS_TYPE value below, e.g. tag events 10 and 11 under TAG_CLASS_TYPE 10.
     */
    public final static int DOCUMENT_CREATE_EVENT_TYPE      = 0;
    public final static int DOCUMENT_DELETE_EVENT_TYPE      = 1;
    public final static int DOCUMENT_UPDATE_EVENT_TYPE      = 2; 
    public final static int DOCUMENT_SHARE_EVENT_TYPE       = 3;
    public final static int DOCUMENT_CHECKOUT_EVENT_TYPE    = 4;
    public final static int DOCUMENT_CHECKIN_EVENT_TYPE     = 5;
    public final static int DOCUMENT_UNSHARE_EVENT_TYPE     = 6;
    public final static int TAG_CREATE_EVENT_TYPE           = 10;
    public final static int TAG_DELETE_EVENT_TYPE           = 11;
    public final static int RECOMMENDATION_CREATE_EVENT_TYPE     = 20;
    public final static int RECOMMENDATION_DELETE_EVENT_TYPE     = 21;
    public final static int DOCUMENT_COMMENT_CREATE_EVENT_TYPE   = 30;
    public final static int DOCUMENT_COMMENT_DELETE_EVENT_TYPE   = 31;
    public final static int DOCUMENT_COMMENT_UPDATE_EVENT_TYPE   = 32;
    public final static int DOCUMENT_FILED_EVENT_TYPE       = 40;
    public final static int FOLLOWER_CREATE_EVENT_TYPE       = 50;
    public final static int FOLLOWER_DELETE_EVENT_TYPE       = 51;
    public final static int FOLLOWER_UPDATE_EVENT_TYPE       = 52;
    public final static int VERSION_SERIES_DELETE_EVENT_TYPE = 61;
    public final static int VERSION_SERIES_MARK_FOR_DELETE_EVENT_TYPE = 62;
    public final static int VERSION_SERIES_RECOVER_EVENT_TYPE= 63;
    public final static int FOLDER_CREATE_EVENT_TYPE       = 70;
    public final static int FOLDER_DELETE_EVENT_TYPE       = 71;
    public final static int FOLDER_UPDATE_EVENT_TYPE       = 72;
    public final static int FOLDER_SHARE_EVENT_TYPE        = 73;
    public final static int FOLDER_UNSHARE_EVENT_TYPE      = 74;

    // Document review event types
    public final static int REVIEW_DOCUMENT_SUBMITTED = 80;
    public final static int REVIEW_DOCUMENT_APPROVED = 81;
    public final static int REVIEW_DOCUMENT_REJECTED = 82;
    public final static int REVIEW_DOCUMENT_UNREJECTED = 83;
    public final static int REVIEW_DOCUMENT_REJECTION_ACCEPTED = 84;
    public final static int REVIEW_DOCUMENT_CANCELLED = 85;
    public final static int REVIEW_TASK_REQUESTED = 86;
    public final static int REVIEW_TASK_APPROVED = 87;
    public final static int REVIEW_TASK_REJECTED = 88;
    public final static int REVIEW_TASK_UNAPPROVED = 89;
    public final static int REVIEW_TASK_UNREJECTED = 90;
    public final static int REVIEW_TASK_CANCELLED = 91;
    public final static int REVIEW_COMMENT_CREATED = 92;
    public final static int REVIEW_COMMENT_UPDATED = 93;
    public final static int REVIEW_COMMENT_DELETED = 94;
    public final static int REVIEW_TASK_REQUIRED = 95;

    /**
     * Inclusive bounds of the review block, 80 through 95, expressed through the first and last
     * review constants so they move if those change.
     */
    public final static int BEGIN_DOCUMENT_REVIEW_EVENT_TYPE = REVIEW_DOCUMENT_SUBMITTED;
    public final static int END_DOCUMENT_REVIEW_EVENT_TYPE = REVIEW_TASK_REQUIRED;

    /**
     * Each class type equals the base of its event block; VERSION_SERIES_CLASS_TYPE is 60 while
     * its events are 61 to 63, so no version-series event shares the base value.
     */
    public final static int DOCUMENT_CLASS_TYPE    = 0;
    public final static int TAG_CLASS_TYPE         = 10;
    public final static int RECOMMENDATION_CLASS_TYPE   = 20;
    public final static int DOCUMENT_COMMENT_CLASS_TYPE = 30;
    public final static int DRCR_CLASS_TYPE        = 40;
    public final static int FOLLOWER_CLASS_TYPE    = 50;
    public final static int VERSION_SERIES_CLASS_TYPE = 60;
    public final static int FOLDER_CLASS_TYPE    = 70;

    /**
     * First level of the two-step lookup in getEventType, keyed by source object class name; each
     * value is one of the eight per-class maps declared below it.
     */
    private static HashMap<String, HashMap> classMap = new HashMap<String, HashMap>();
    private static HashMap<String, Integer> docEvents = new HashMap<String, Integer>();
    private static HashMap<String, Integer> tagEvents = new HashMap<String, Integer>();
    private static HashMap<String, Integer> commentEvents = new HashMap<String, Integer>();
    private static HashMap<String, Integer> drcrEvents = new HashMap<String, Integer>();
    private static HashMap<String, Integer> followEvents = new HashMap<String, Integer>();
    private static HashMap<String, Integer> likeEvents = new HashMap<String, Integer>();
    private static HashMap<String, Integer> versionSeriesEvents = new HashMap<String, Integer>();
    private static HashMap<String, Integer> folderEvents = new HashMap<String, Integer>();

    /**
     * Runs once at class load; the per-class maps are put into classMap before they are filled,
     * which works because classMap holds references to the same map objects, not copies.
     */
    static
    {
        pf = new PropertyFilter();
        pf.addIncludeProperty(1, null, Boolean.TRUE, 
                "Id MajorVersionNumber LastModifier VersionSeries MinorVersionNumber", null);

        classMap.put("Document", docEvents);
        classMap.put("ClbTag", tagEvents);
        classMap.put("ClbRecommendation", likeEvents);
        classMap.put("ClbDocumentComment", commentEvents);
        classMap.put("DynamicReferentialContainmentRelationship", drcrEvents);
        classMap.put("ClbFollower", followEvents);
        classMap.put("VersionSeries", versionSeriesEvents);
        classMap.put("Folder", folderEvents);

        // Document has no "CreationEvent" entry, so getEventType never returns
        // DOCUMENT_CREATE_EVENT_TYPE (0) for a Document source.
        docEvents.put("DeletionEvent", DOCUMENT_DELETE_EVENT_TYPE);
        docEvents.put("UpdateEvent",   DOCUMENT_UPDATE_EVENT_TYPE);
        docEvents.put("ClbShareEvent",   DOCUMENT_SHARE_EVENT_TYPE);
        docEvents.put("CheckoutEvent", DOCUMENT_CHECKOUT_EVENT_TYPE);
        docEvents.put("CheckinEvent",  DOCUMENT_CHECKIN_EVENT_TYPE);
        docEvents.put("ClbUnshareEvent",   DOCUMENT_UNSHARE_EVENT_TYPE);

        tagEvents.put("CreationEvent", TAG_CREATE_EVENT_TYPE);
        tagEvents.put("DeletionEvent", TAG_DELETE_EVENT_TYPE);

        likeEvents.put("CreationEvent", RECOMMENDATION_CREATE_EVENT_TYPE);
        likeEvents.put("DeletionEvent", RECOMMENDATION_DELETE_EVENT_TYPE);

        commentEvents.put("CreationEvent", DOCUMENT_COMMENT_CREATE_EVENT_TYPE);
        commentEvents.put("DeletionEvent", DOCUMENT_COMMENT_DELETE_EVENT_TYPE);
        commentEvents.put("UpdateEvent",   DOCUMENT_COMMENT_UPDATE_EVENT_TYPE);

        // Filing is recorded only on creation of the relationship; any other event on that class
        // resolves to null.
        drcrEvents.put("CreationEvent", DOCUMENT_FILED_EVENT_TYPE);
        
        followEvents.put("CreationEvent", FOLLOWER_CREATE_EVENT_TYPE);
        followEvents.put("DeletionEvent", FOLLOWER_DELETE_EVENT_TYPE);
        followEvents.put("UpdateEvent", FOLLOWER_UPDATE_EVENT_TYPE);

        versionSeriesEvents.put("DeletionEvent", VERSION_SERIES_DELETE_EVENT_TYPE);
        versionSeriesEvents.put("CmMarkForDeletionEvent", VERSION_SERIES_MARK_FOR_DELETE_EVENT_TYPE);
        versionSeriesEvents.put("CmRecoverEvent", VERSION_SERIES_RECOVER_EVENT_TYPE);

        folderEvents.put("CreationEvent", FOLDER_CREATE_EVENT_TYPE);
        folderEvents.put("DeletionEvent", FOLDER_DELETE_EVENT_TYPE);
        folderEvents.put("UpdateEvent",   FOLDER_UPDATE_EVENT_TYPE);
        folderEvents.put("ClbShareEvent",   FOLDER_SHARE_EVENT_TYPE);
        folderEvents.put("ClbUnshareEvent",   FOLDER_UNSHARE_EVENT_TYPE);

        // Labels are written per code rather than derived from names; REVIEW_TASK_REJECTED and
        // REVIEW_DOCUMENT_REJECTED below both carry "document_rejected", so labels do not identify
        // a code uniquely.
        eventTypeToString.put(DOCUMENT_DELETE_EVENT_TYPE, "document_delete");
        eventTypeToString.put(DOCUMENT_SHARE_EVENT_TYPE,  "document_shared");
        eventTypeToString.put(DOCUMENT_CHECKOUT_EVENT_TYPE, "document_checkout");
        eventTypeToString.put(DOCUMENT_CHECKIN_EVENT_TYPE, "document_checkin");
        eventTypeToString.put(DOCUMENT_UNSHARE_EVENT_TYPE, "document_unshared");
        eventTypeToString.put(TAG_CREATE_EVENT_TYPE,      "tag_create");
        eventTypeToString.put(TAG_DELETE_EVENT_TYPE,      "tag_delete");
        eventTypeToString.put(RECOMMENDATION_CREATE_EVENT_TYPE,   "recommend_create");
        eventTypeToString.put(RECOMMENDATION_DELETE_EVENT_TYPE,   "recommend_delete");
        eventTypeToString.put(DOCUMENT_COMMENT_CREATE_EVENT_TYPE,  "comment_create");
        eventTypeToString.put(DOCUMENT_COMMENT_DELETE_EVENT_TYPE,  "comment_delete");
        eventTypeToString.put(DOCUMENT_COMMENT_UPDATE_EVENT_TYPE,  "comment_update");
        eventTypeToString.put(DOCUMENT_FILED_EVENT_TYPE, "document_filed_in_teamspace");
        eventTypeToString.put(FOLLOWER_CREATE_EVENT_TYPE, "follower_created");
        eventTypeToString.put(FOLLOWER_DELETE_EVENT_TYPE, "follower_deleted");
        eventTypeToString.put(FOLLOWER_UPDATE_EVENT_TYPE, "follower_updated");
        eventTypeToString.put(VERSION_SERIES_DELETE_EVENT_TYPE, "version_series_deleted");
        eventTypeToString.put(VERSION_SERIES_MARK_FOR_DELETE_EVENT_TYPE, "version_series_mark_for_deleted");
        eventTypeToString.put(VERSION_SERIES_RECOVER_EVENT_TYPE, "version_series_recover");
        eventTypeToString.put(FOLDER_CREATE_EVENT_TYPE,    "folder_create");
        eventTypeToString.put(FOLDER_DELETE_EVENT_TYPE,    "folder_delete");
        eventTypeToString.put(FOLDER_SHARE_EVENT_TYPE,    "folder_share");
        eventTypeToString.put(FOLDER_UNSHARE_EVENT_TYPE,    "folder_unshare");

	    // Document review event strings and class names
	    eventTypeToString.put(REVIEW_DOCUMENT_SUBMITTED, "document_submitted_for_review");
	    eventTypeToString.put(REVIEW_TASK_REQUESTED, "review_task_requested");
	    eventTypeToString.put(REVIEW_TASK_REQUIRED, "review_task_required");
	    eventTypeToString.put(REVIEW_TASK_APPROVED, "reviewer_approval_given");
	    eventTypeToString.put(REVIEW_TASK_REJECTED, "document_rejected");
	    eventTypeToString.put(REVIEW_TASK_UNAPPROVED, "approval_rescinded");
	    eventTypeToString.put(REVIEW_TASK_UNREJECTED, "rejection_rescinded");
	    eventTypeToString.put(REVIEW_DOCUMENT_APPROVED, "document_approved");
	    eventTypeToString.put(REVIEW_DOCUMENT_REJECTED, "document_rejected");
	    eventTypeToString.put(REVIEW_DOCUMENT_UNREJECTED, "document_unrejected");
	    eventTypeToString.put(REVIEW_DOCUMENT_REJECTION_ACCEPTED, "rejection_accepted");
	    eventTypeToString.put(REVIEW_DOCUMENT_CANCELLED, "review_cancelled");
	    eventTypeToString.put(REVIEW_TASK_CANCELLED, "review_task_cancelled");
	    eventTypeToString.put(REVIEW_COMMENT_CREATED, "review_comment_made");
	    eventTypeToString.put(REVIEW_COMMENT_UPDATED, "review_comment_updated");
    	eventTypeToString.put(REVIEW_COMMENT_DELETED, "review_comment_deleted");

    	// Review codes 83, 88 and 94 get no class name here, so isSupportedDocumentReviewEvent
    	// returns false for them even though they have labels.
    	docReviewEventTypeToClassName.put(REVIEW_DOCUMENT_SUBMITTED, "ClbDocumentReview");
    	docReviewEventTypeToClassName.put(REVIEW_TASK_REQUESTED, "ClbReviewTask");
    	docReviewEventTypeToClassName.put(REVIEW_TASK_REQUIRED, "ClbReviewTask");
    	docReviewEventTypeToClassName.put(REVIEW_TASK_APPROVED, "ClbReviewTask");
    	docReviewEventTypeToClassName.put(REVIEW_TASK_UNAPPROVED, "ClbReviewTask");
    	docReviewEventTypeToClassName.put(REVIEW_TASK_UNREJECTED, "ClbReviewTask");
    	docReviewEventTypeToClassName.put(REVIEW_DOCUMENT_APPROVED, "ClbDocumentReview");
    	docReviewEventTypeToClassName.put(REVIEW_DOCUMENT_REJECTED, "ClbDocumentReview");
    	docReviewEventTypeToClassName.put(REVIEW_DOCUMENT_REJECTION_ACCEPTED, "ClbDocumentReview");
    	docReviewEventTypeToClassName.put(REVIEW_DOCUMENT_CANCELLED, "ClbDocumentReview");
    	docReviewEventTypeToClassName.put(REVIEW_TASK_CANCELLED, "ClbReviewTask");
    	docReviewEventTypeToClassName.put(REVIEW_COMMENT_CREATED, "ClbReviewComment");
    	docReviewEventTypeToClassName.put(REVIEW_COMMENT_UPDATED, "ClbReviewComment");
 
    }

    /**
     * Resolves a code in two steps, class map then event map, returning null when either level has
     * no entry; e.g. ("Folder", "ClbShareEvent") gives 73, while ("Document", "CreationEvent") and
     * any unknown class give null.
     */
    public static Integer getEventType(String sourceObjectClassName, String eventClassName)
    {
        Integer intval = null;

		HashMap<String, Integer> eventMap = classMap.get(sourceObjectClassName);
		if (eventMap != null) 
		{
			intval = eventMap.get(eventClassName);
		}

		// Tracing happens only on a hit; a miss returns null silently, leaving the message to
		// isSupportedEvent.
		if (intval != null)
		{
		    // trace the event type
		    HandlerCallContext hcc = HandlerCallContext.getInstance();
		    if (hcc.isDetailTraceEnabled()) {
			hcc.traceDetail("Activity Stream: event type: class = " + sourceObjectClassName
				+ ", event = " + eventClassName
				+ ", event type = " + eventTypeToString.get(intval));
		    }
		}

        return intval;
    }

    public static boolean isSupportedEvent(String sourceObjectClassName, String eventClassName)
    {
	// getEventType already traces a hit, so with detail tracing on a supported pair produces two
	// trace lines.
	Integer intval = getEventType(sourceObjectClassName, eventClassName);
	HandlerCallContext hcc = HandlerCallContext.getInstance();
	if (intval == null)
	{
	    if (hcc.isDetailTraceEnabled()) {
		hcc.traceDetail("Activity Stream: Ignore unsupported class and event pair, class = " + sourceObjectClassName + ", event = " + eventClassName);
	    }
	    return false;
	}

	if (hcc.isDetailTraceEnabled()) {
	    hcc.traceDetail("Activity Stream: Supported class and event pair, class = " + sourceObjectClassName + ", event = " + eventClassName);
	}

	return true;
    }

	/**
	 * Returns null only for a null argument; a code without a label falls back to its decimal
	 * text, e.g. 2 gives "2" and 73 gives "folder_share".
	 */
	public static String getEventTypeStringRepresentation(Integer eventType)
	{
		String value = null;

		if (eventType != null)
		{
			value = eventTypeToString.get(eventType);

			// Fall back to the integer event type if no string is defined.
			if (value == null)
			{
				value = String.valueOf(eventType.intValue());
			}
		}

		return value;
    }

	/**
	 * Supported means a non-null code that has an entry in the review class-name map; e.g. 86
	 * gives "ClbReviewTask" and true, while 2 gives "2" as its string but no class name and so
	 * false.
	 */
	public static boolean isSupportedDocumentReviewEvent(Integer eventType)
	{
		boolean isSupported = false;
		String value = null;

		if (eventType != null)
		{
			value = getEventTypeStringRepresentation(eventType);
		}

		// Because of the fallback in getEventTypeStringRepresentation, value is null here only
		// when eventType was null, so this check only filters out a null code.
		if (value != null)
		{
			value = getDocumentReviewClassNameFromEventType(eventType);
			if (value != null)
			{
				isSupported = true;
			}
		}

		return isSupported;
    }

    /**
     * Plain lookup with no fallback: null for a null code and for any code without a review class,
     * including every non-review code.
     */
    public static String getDocumentReviewClassNameFromEventType(Integer eventType)
    {
    	String value = null;

    	if (eventType != null)
    	{
    		value = docReviewEventTypeToClassName.get(eventType);
    	}

    	return value;
    }

    /**
     * This and the other code predicates below reject a null code by throwing instead of returning
     * false, so callers must resolve the code before asking.
     */
    public static boolean isCheckinEvent(Integer eventType)
    {
       if (eventType == null) {
            throw new ClbRuntimeException(ClbReasonCode.ACTIVITY_STREAM_INVALID_EVENT_TYPE, new Object[] { eventType });
       }

       return eventType.intValue() == DOCUMENT_CHECKIN_EVENT_TYPE;
    }

    public static boolean isCheckoutEvent(Integer eventType)
    {
       if (eventType == null) {
            throw new ClbRuntimeException(ClbReasonCode.ACTIVITY_STREAM_INVALID_EVENT_TYPE, new Object[] { eventType });
       }

       return eventType.intValue() == DOCUMENT_CHECKOUT_EVENT_TYPE;
    }

    public static boolean isFollowerUpdateEvent(Integer eventType)
    {
       if (eventType == null) {
            throw new ClbRuntimeException(ClbReasonCode.ACTIVITY_STREAM_INVALID_EVENT_TYPE, new Object[] { eventType });
       }

       return eventType.intValue() == FOLLOWER_UPDATE_EVENT_TYPE;
    }

    public static boolean isDocumentCommentUpdateEvent(Integer eventType)
    {
       if (eventType == null) {
            throw new ClbRuntimeException(ClbReasonCode.ACTIVITY_STREAM_INVALID_EVENT_TYPE, new Object[] { eventType });
       }

       return eventType.intValue() == DOCUMENT_COMMENT_UPDATE_EVENT_TYPE;
    }

    /**
     * Covers both source kinds, matching codes 3 and 6 for documents and 73 and 74 for folders.
     */
    public static boolean isShareOrUnshareEvent(Integer eventType)
    {
       if (eventType == null) {
            throw new ClbRuntimeException(ClbReasonCode.ACTIVITY_STREAM_INVALID_EVENT_TYPE, new Object[] { eventType });
       }

       return eventType.intValue() == DOCUMENT_SHARE_EVENT_TYPE ||
	  eventType.intValue() == DOCUMENT_UNSHARE_EVENT_TYPE ||
	  eventType.intValue() == FOLDER_SHARE_EVENT_TYPE ||
	  eventType.intValue() == FOLDER_UNSHARE_EVENT_TYPE;
    }

    /**
     * Matches exactly the five folder codes 70 to 74; it compares against the listed constants
     * rather than FOLDER_CLASS_TYPE, so a new folder code must be added here by name.
     */
    public static boolean isFolderEvent(Integer eventType)
    {
       if (eventType == null) {
            throw new ClbRuntimeException(ClbReasonCode.ACTIVITY_STREAM_INVALID_EVENT_TYPE, new Object[] { eventType });
       }

       return eventType.intValue() == FOLDER_SHARE_EVENT_TYPE ||
	  eventType.intValue() == FOLDER_UNSHARE_EVENT_TYPE ||
	  eventType.intValue() == FOLDER_UPDATE_EVENT_TYPE ||
	  eventType.intValue() == FOLDER_CREATE_EVENT_TYPE ||
	  eventType.intValue() == FOLDER_DELETE_EVENT_TYPE;
    }
}
