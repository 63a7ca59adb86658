/*
 * Defines the contract for an activity stream event, plus the two enums that classify it. Each
 * EventType constant carries a numeric id, an EventVerb, a dotted client event name and an
 * optional template placeholder. As it is constructed, each constant registers itself by id in the
 * shared eventMap, so fromString can map a decimal id string back to its constant. The is...Event
 * and requires... predicates compare the numeric id against fixed constants or ranges, so callers
 * can test an event's category without switching on the constant. Implementations supply the
 * document, comment, tag, folder, library and user details that go with an event.
 */
package com.fentanix.engine.collaboration.activitystream;

import com.fentanix.api.collection.StringList;
import com.fentanix.engine.collaboration.ActivityStreamEventType;
import com.fentanix.engine.collaboration.ClbReasonCode;
import com.fentanix.engine.collaboration.ClbRuntimeException;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Interface for creating objects to pass events to the
 * EventService for publishing to the activity stream.
 */
public interface EventInfo {
    /**
     * Event types to be passed to the event service.
     */
	public enum EventType {
	    /**
	     * Ids are grouped by object kind: documents 1 to 6, tags 10s, recommendations 20s,
	     * comments 30s, follows 50s, version series 60s, folders 70s and reviews 80 to 95. Ids
	     * must stay unique, because the constructor keys eventMap by id and a repeated id would
	     * replace the earlier constant there.
	     */
	    DOCUMENT_DELETE (1, EventVerb.DELETE, "ecm.version.deleted", null),
	    DOCUMENT_UPDATE (2, EventVerb.POST, "ecm.file.updated", null),
	    DOCUMENT_SHARED (3, EventVerb.SHARE, "ecm.file.shared", "${share.in.target}"),
	    DOCUMENT_CHECKOUT (4, EventVerb.UPDATE, "ecm.file.checkout", "${lock.target}"),
	    DOCUMENT_CHECKIN (5, EventVerb.POST, "ecm.file.checkin", "${publish.target}"),
	    DOCUMENT_UNSHARED(6, EventVerb.UNSHARE, "ecm.file.unshared" , null),
        
        TAG_CREATE(10, EventVerb.TAG, "ecm.tag.created", "${tag.target}"),
        TAG_DELETE (11, EventVerb.DELETE, "ecm.tag.deleted", null),
        
        RECOMMENDATION_CREATE(20, EventVerb.LIKE, "ecm.recommendation.created", "${like.target}"),
        RECOMMENDATION_DELETE(21, EventVerb.UNLIKE, "ecm.recommendation.deleted", null),
        
        COMMENT_CREATE(30, EventVerb.POST, "ecm.comment.created", "${comment.target}"),
        COMMENT_DELETE(31, EventVerb.DELETE, "ecm.comment.deleted", null),
        COMMENT_UPDATED(32, EventVerb.UPDATE, "ecm.comment.updated", "${update.target}"),
        
        DOCUMENT_FILED_IN_TEAMSPACE(40, EventVerb.ADD, "ecm.file.added.to.teamspace", "${upload.target}"),
        
        FOLLOWER_CREATE(50, EventVerb.FOLLOW, "ecm.follow.created", null),
        FOLLOWER_DELETE(51, EventVerb.UNFOLLOW, "ecm.follow.deleted", null),
        
        VERSION_SERIES_DELETE(61, EventVerb.DELETE, "ecm.file.purge", null),
        VERSION_SERIES_MARK_FOR_DELETE (62, EventVerb.DELETE, "ecm.file.deleted", null),
        VERSION_SERIES_RECOVER (63, EventVerb.UPDATE, "ecm.file.restore", null),
        
        FOLDER_CREATE(70, EventVerb.POST, "ecm.folder.created", null),
        FOLDER_DELETE(71, EventVerb.DELETE, "ecm.folder.deleted", null),
        FOLDER_UPDATE(72, EventVerb.UPDATE, "ecm.folder.updated", null),
        FOLDER_SHARED(73, EventVerb.SHARE, "ecm.folder.shared", null),
        FOLDER_UNSHARED (74, EventVerb.UNSHARE, "ecm.folder.unshared", null),
        
        /**
         * Review ids form the block 80 to 95. isReviewEvent relies on that range, so a review type
         * added outside it, or a non-review type added inside it, changes that predicate's answer.
         */
        REVIEW_DOCUMENT_SUBMITTED(80, EventVerb.SHARE, "ecm.review.document.submitted", "${review.in.target}"),
        REVIEW_DOCUMENT_APPROVED(81, EventVerb.APPROVE, "ecm.review.document.approved", "${publish.target}"),
        REVIEW_DOCUMENT_REJECTED(82, EventVerb.REJECT, "ecm.review.document.rejected", "${reject.target}"),
        REVIEW_DOCUMENT_REJECTION_ACCEPTED(84, EventVerb.POST, "ecm.review.document.rejection_accepted", "${review.cancel.target}"),
        REVIEW_DOCUMENT_CANCELLED(85, EventVerb.CANCEL, "ecm.review.document.cancelled", "${review.cancel.target}"),
        
        REVIEW_TASK_REQUESTED(86, EventVerb.SHARE, "ecm.review.task.requested", "${review.in.target}"),
        /**
         * Declared out of numeric order with id 95, which is the upper bound of the isReviewEvent
         * range.
         */
        REVIEW_TASK_REQUIRED(95, EventVerb.SHARE, "ecm.review.task.required", "${review.in.target}"),
        REVIEW_TASK_APPROVED(87, EventVerb.APPROVE, "ecm.review.task.approved", "${approve.target}"),
        REVIEW_TASK_UNAPPROVED(89, EventVerb.UPDATE, "ecm.review.task.unapproved", "${review.withdraw.target}"),
        REVIEW_TASK_UNREJECTED(90, EventVerb.UPDATE, "ecm.review.task.unrejected", "${review.withdraw.target}"),
        REVIEW_TASK_CANCELLED(91, EventVerb.CANCEL, "ecm.review.task.cancelled", "${review.cancel.target}"),
        REVIEW_COMMENT_CREATED(92, EventVerb.REVIEW, "ecm.review.comment.created", "${comment.target}"),
        REVIEW_COMMENT_UPDATED(93, EventVerb.UPDATE, "ecm.review.comment.updated", "${update.target}");
        
	    /**
	     * These fields are package-private and not final; value is the numeric id that every
	     * predicate below compares against.
	     */
	    int value;
	    EventVerb verb;
	    String message;
	    String clientEventType;
	    /**
	     * Holds a "${...}" placeholder or null; requiresUserExperience is true exactly when this
	     * is set.
	     */
	    String templateName;
	    
	    EventType(int id, EventVerb verb, String clientType, String templateName) {
	        this.value = id;
	        this.verb = verb;
	        this.clientEventType = clientType;
	        this.templateName = templateName;
	        // Set to the constant's name as returned by the default enum toString, e.g.
	        // TAG_CREATE.
	        this.message = toString();
	        // Registers the constant under its decimal id string, e.g. "10" for TAG_CREATE;
	        // fromString finds constants only through this map, never by name.
	        eventMap.put("" + id, this);
	    }

	    public String getClientEventType() {
	        return clientEventType;
	    }
	    
	    public String getTemplateName() {
	        return this.templateName;
	    }
	    
        /**
         *  Returns whether the event type is an author response type event
         * @return true if event type is a author response type event
         */
        public boolean isAuthorResponseEvent() {
            // True only for the create events of tags, comments and recommendations (ids 10, 30
            // and 20).
            return (this.value == TAG_CREATE.getValue()) ||
                    (this.value == COMMENT_CREATE.getValue()) ||
                    (this.value == RECOMMENDATION_CREATE.getValue());
        }
        
        /**
         * Returns whether the event type requires a delete propagation triggers
         * @return true if event type requires a delete propagation trigger
         */
        public boolean requiresPropagateDelete() {
            // Covers the tag, recommendation, comment and folder deletes plus both version series
            // deletes (ids 11, 21, 31, 71, 61 and 62).
            return (this.value == TAG_DELETE.getValue()) ||
                    (this.value == RECOMMENDATION_DELETE.getValue()) ||
                    (this.value == COMMENT_DELETE.getValue()) ||
                    (this.value == VERSION_SERIES_MARK_FOR_DELETE.getValue()) ||
                    (this.value == FOLDER_DELETE.getValue()) ||
                    (this.value == VERSION_SERIES_DELETE.getValue());
        }

        /**
         * Returns whether the timeline event requires to update the user experience tables.
         * Which ones are supported can be configured using the template name in the EventInfo
         * @return true if user experience requires an update
         */
        public boolean requiresUserExperience() {
            // For example, COMMENT_CREATE has a template and returns true, while COMMENT_DELETE
            // has null and returns false.
            boolean requiresUX = !(this.templateName == null);
            return requiresUX;
        }
        
        public boolean isCommentEvent() {
            return (this.value == COMMENT_CREATE.getValue()) ||
                    (this.value == COMMENT_DELETE.getValue()) ||
                    (this.value == COMMENT_UPDATED.getValue());
        }
        
        public boolean isTagEvent() {
            return (this.value == TAG_CREATE.getValue()) ||
                    (this.value == TAG_DELETE.getValue()); 
        }
        
        public boolean isRecommendationEvent() {
            return (this.value == RECOMMENDATION_CREATE.getValue()) ||
                    (this.value == RECOMMENDATION_DELETE.getValue()); 
        }
        
        public boolean isReviewDocumentApprovedEvent() {
            return (this.value == REVIEW_DOCUMENT_APPROVED.getValue());
        }
        
        public boolean isTagDeleteEvent() {
            return (this.value == TAG_DELETE.getValue()); 
        }
        
        public boolean isTagCreateEvent() {
            return (this.value == TAG_CREATE.getValue()); 
        }

        public boolean isDocumentVersionDeleteEvent() {
            return this.value == DOCUMENT_DELETE.getValue();
        }

        public boolean isFolderDeleteEvent() {
            return (this.value == FOLDER_DELETE.getValue());
        }
        
        public boolean isCommentDeleteEvent() {
            return this.value == COMMENT_DELETE.getValue();
        }
        
        public boolean isReviewTaskRequiredEvent() {
            return (this.value == REVIEW_TASK_REQUIRED.getValue());
        }
        
        public boolean isReviewEvent() {
            boolean result = false;
            if(!isReviewDocumentApprovedEvent()){
                // A range check over ids 80 to 95, with 81 excluded by the guard above. For
                // example, REVIEW_COMMENT_CREATED (92) gives true, REVIEW_DOCUMENT_APPROVED (81)
                // gives false and TAG_CREATE (10) gives false.
                result = (this.value >= REVIEW_DOCUMENT_SUBMITTED.getValue() && this.value <= REVIEW_TASK_REQUIRED.getValue());
            }
            return result;
        }
        
        public boolean isFolderEvent() {
            // Passes the raw numeric id, so the answer depends on the id rules in
            // ActivityStreamEventType rather than on this enum's constants.
            return ActivityStreamEventType.isFolderEvent(this.value);
        }

        public boolean isShareOrUnshareEvent() {
            return ActivityStreamEventType.isShareOrUnshareEvent(this.value);
        }
        
        public boolean isReviewCommentEvent() {
            return this.value == REVIEW_COMMENT_CREATED.getValue() || this.value == REVIEW_COMMENT_UPDATED.getValue();
		}
		
		 public boolean isActionable() {
            // Only REVIEW_TASK_REQUESTED (86) and REVIEW_TASK_REQUIRED (95) are actionable.
            return this.value == REVIEW_TASK_REQUESTED.getValue() || this.value == REVIEW_TASK_REQUIRED.getValue();
        }
		
        public boolean requiresActionableNullication() {
		    boolean result = false;
		    // True only for the document-level cancelled, approved and rejected review types (85,
		    // 81 and 82).
		    if(this.value == REVIEW_DOCUMENT_CANCELLED.getValue() || this.value == REVIEW_DOCUMENT_APPROVED.getValue() || this.value == REVIEW_DOCUMENT_REJECTED.getValue()){
		        result = true;
		    }
		    return result; 
		}        

        public boolean isReviewTaskEvent() {
            // Matches literal ids rather than constants, so renumbering a review task constant
            // means updating this case list too. For example, REVIEW_TASK_APPROVED (87) gives true
            // and REVIEW_COMMENT_CREATED (92) gives false.
            switch( this.value ) {             
                case 83:
                case 86: 
                case 87: 
                case 88: 
                case 89: 
                case 90: 
                case 91: 
                case 95:
                    return true;
                default:
                    return false;
            }
		}
		
        public EventVerb getVerb() {
            return this.verb;
        }
        
        public String getMessage() {
            return this.message;
        }
        
        public int getValue() {
            return this.value;
        }
        
	    /**
	     * Expects the numeric id as a string, so "31" yields COMMENT_DELETE. A constant name such
	     * as "COMMENT_DELETE", an unknown id or null finds nothing and raises ClbRuntimeException
	     * with ACTIVITY_STREAM_INVALID_EVENT_TYPE, passing the input as its argument.
	     */
	    public static EventType fromString(String s) {
	        EventType type = eventMap.get(s);
	        
            if (type == null) {
                throw new ClbRuntimeException(ClbReasonCode.ACTIVITY_STREAM_INVALID_EVENT_TYPE, new Object[] { s });
            }
	        
	        return type;
	    }
	    
	    /**
	     * Prints one line per registered type, giving its client event name, its template name (or
	     * null) and its verb constant name; HashMap iteration gives no fixed order.
	     */
	    public static void main(String [] args) {
	        Iterator iter = eventMap.keySet().iterator();
	        
	        while (iter.hasNext()) {
	            EventType et = eventMap.get(iter.next());
	            
	            System.out.println(et.clientEventType + ", " + et.templateName + ", " + et.verb);
	        }
	    }
	}
	
	/**
	 * Event verbs to consolidate postings to associate feed
	 */
	public enum EventVerb {
	    /**
	     * Each verb carries the lower-case name returned by getName; EventType.getVerb exposes the
	     * verb of each event type.
	     */
	    POST ("post"),
	    TAG ("tag"), 
	    SHARE ("share"), 
	    UNSHARE ("unshare"), 
	    ADD ("add"),
	    APPROVE("approve"),
	    DELETE ("delete"),
	    REJECT ("reject"),
	    CANCEL ("cancel"),
	    UPDATE ("update"),
	    REVIEW ("review"),
	    FOLLOW ("follow"),
	    UNFOLLOW ("unfollow"),
	    LIKE ("like"),
	    UNLIKE ("unlike");
	    
	    String value;
	    EventVerb(String verb) {
	        this.value = verb;
	    }
	    
	    public String getName() {
	        return value;
	    }
	}
	
	/**
	 * Interface fields are implicitly public, static and final, so this map reference is fixed,
	 * but the EventType constructor fills its contents and they stay mutable.
	 */
	static final Map<String,EventType> eventMap = new HashMap<String,EventType>();

    /**
     * The detail accessors below carry the payload of one event; the predicates on the returned
     * type, such as isCommentEvent or isFolderEvent, classify it.
     */
    public EventType getEventType();
    public DocumentInfo getDocument();
    public TagInfo getTag();
    public CommentInfo getComment();
    public FolderInfo getFolder();
    public CommentInfo getReviewComment();
    public List<LibraryInfo> getLibraryContainers();
    public String getUserId();
    public String getId();
    public Date getTimestamp();
    public String getStoreId();
    public StringList getAdditionalRecipients();
    public StringList getShareUsers();
    public boolean isEventPublic();
    public Object getStore();
    /**
     * Return true if the document is released version of the document
     * @return boolean
     */
    public boolean isReleasedDocumentPresent();
    public Long getEventTime();
    public Date getDateCreated();


}
