package com.fentanix.engine.notification;

import com.fentanix.engine.collaboration.ClbReasonCode;
import com.fentanix.engine.collaboration.ClbRuntimeException;
import com.fentanix.engine.notification.impl.NotificationEvents;
import com.fentanix.engine.notification.impl.NotificationInterestPair;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Information pertaining to a notification event.
 */
public interface NotificationEventInfo {

    public enum EventVerb {
        POST("post"), 
        ADD("add"), 
        DELETE("delete"), 
        UPDATE("update");

        String value;

        EventVerb( String v ) {
            value = v;
        }

        /**
         * @return - a human readable event name
         */
        public String getName() {
            return value;
        }
    }
    
    /**
     * The first argument is the numeric event code that fromString looks up. Delete, purge and
     * recover events pass a null template name, so getTemplateName can return null.
     */
    public enum NotificationEventType {
        /** 
         * Delete a document version (delete)
         * {@code version.deleted}
         */
        DOCUMENT_DELETE(1, EventVerb.DELETE, "version.deleted", null), 
        
        /**
         * Update a document version (post)
         * {@code file.updated}
         */
        DOCUMENT_UPDATE(2, EventVerb.POST, "file.updated", "${update.target}"),
        
        /**
         * Check-out a document (update)
         * {@code file.checkout}
         */
        DOCUMENT_CHECKOUT(4, EventVerb.UPDATE, "file.checkout", "${lock.target}"), 
        
        /**
         * Checkin (Create) event occurred (post)
         * {@code file.checkin}
         */
        DOCUMENT_CHECKIN(5, EventVerb.POST, "file.checkin", "${publish.target}"),
        
        /**
         * Filed in under Teamspace (add)
         * {@code file.added.to.teamspace}
         */
        DOCUMENT_FILED_IN_TEAMSPACE(40, EventVerb.ADD, "file.added.to.teamspace", "${upload.target}"),
        
        /**
         * Object is to be deleted (delete)
         * {@code file.purge}
         */
        VERSION_SERIES_DELETE(61, EventVerb.DELETE, "file.purge", null), 
        
        /**
         * Object is marked for delete (delete)
         * {@code file.deleted}
         */
        VERSION_SERIES_MARK_FOR_DELETE(62, EventVerb.DELETE, "file.deleted", null),
        
        /**
         * Object is recovered (update)
         * {@code file.restore}
         */
        VERSION_SERIES_RECOVER(63, EventVerb.UPDATE, "file.restore", null),
        
        /**
         * Folder has been created (post)
         * {@code folder.created}
         */
        FOLDER_CREATE(70, EventVerb.POST, "folder.created", "${create.target}"),
        
        /**
         * Folder is to be deleted (delete)
         * {@code folder.deleted}
         */
        FOLDER_DELETE(71, EventVerb.DELETE, "folder.deleted", null),
        
        /**
         * Folder has been updated (update)
         * {@code folder.updated}
         */
        FOLDER_UPDATE(72, EventVerb.UPDATE, "folder.updated", "${update.target}");
        
        
        int value;
        EventVerb verb;
        String message;
        String clientEventType;
        String templateName;

        NotificationEventType( int v, EventVerb verb, String cet, String tName) {
            value = v;
            this.verb = verb;
            clientEventType = cet;
            templateName = tName;
            // Holds the constant name, e.g. "FOLDER_UPDATE", not the client event type.
            message = toString();
            // Registers each constant under its decimal code, e.g. DOCUMENT_CHECKIN under "5". The
            // map is filled only when this enum initializes, so reading eventMap before any
            // constant is touched finds it empty. A repeated code would replace the earlier entry.
            eventMap.put("" + v, this);
        }

        /**
         * Because there is a distinction in event categories between the database and the
         * email notification client, we look here to see which event is being delivered.
         * @return - the value to use in the email
         */
        public String getClientEventType() {
            return clientEventType;
        }
        
        /**
         * @return - the template name for this event, null if none
         */
        public String getTemplateName() {
            return templateName;
        }
        
        /**
         * @return - true if this is a delete event
         */
        public boolean isDocumentVersionDeleteEvent() {
            // True only for code 1; the version series deletes 61 and 62 return false.
            return value == 1;
        }
        
        /**
         * True only for FOLDER_DELETE, code 71.
         */
        public boolean isFolderDeleteEvent() {
            return value == 71;
        }

        /**
         * @return - true if event is folder in nature. 
         */
        public boolean isFolderEvent() {
            // Decided by NotificationEvents from the numeric code, not by anything held in this
            // enum.
            return NotificationEvents.isFolderEvent(value);
        }

        public boolean isDocumentEvent() {
            return NotificationEvents.isDocumentEvent(value);
        }

        public boolean isDRCREvent() {
            return NotificationEvents.isDRCREvent(value);
        }
        
        public EventVerb getVerb() {
            return verb;
        }

        public String getMessage() {
            return message;
        }

        public int getValue() {
            return value;
        }

        /**
         * Converts a string to its associated notification event
         * @param s the numeric event value as a string
         * @return - the matching event type
         */
        public static NotificationEventType fromString(String s) {
            // Lookup is by exact decimal text, so "05", " 5" or null find nothing and throw with
            // NOTIFICATION_INVALID_EVENT_TYPE.
            NotificationEventType type = eventMap.get(s);
            if  (type == null)
                throw new ClbRuntimeException(ClbReasonCode.NOTIFICATION_INVALID_EVENT_TYPE, new Object[] {s});
            return type;
        }
        
        public static void main(String[] args) {
            Iterator iter = eventMap.keySet().iterator();
            while (iter.hasNext()) {
                NotificationEventType et = eventMap.get(iter.next());
                System.out.println(et.clientEventType + ", " + et.templateName + ", " + et.verb);
            }
        }
    }
    
    /**
     * Interface fields are implicitly public static final. This map is still mutable and is filled
     * by the NotificationEventType constructor, so clearing it would make fromString throw for
     * every code.
     */
    Map<String, NotificationEventType> eventMap = new HashMap<String, NotificationEventType>();

    /**
     * @return - the event type 
     */
    NotificationEventType getEventType();
    
    /**
     * @return - the document information if present, null otherwise 
     */
    NotificationDocumentInfo getDocument();
    
    /**
     * @return - the folder information if present, null otherwise
     */
    NotificationFolderInfo getFolder();
    
    /**
     * @return - the owner associated with the interest
     */
    String getUserId();
    
    /**
     * @return - the item URI
     */
    String getId();
    
    /**
     * @return - date and time
     */
    Date getEventDateTime();
    
    /**
     * @return - the object store id
     */
    String getStoreId();

    /**
     * @return - the object store specified in this event
     */
    Object getStore();
    
    /**
     * @return - whether a released document is present in the notification or not
     */
    boolean isReleasedDocumentPresent();

    /**
     * @return - information on the interest pair
     */
    ArrayList<NotificationInterestPair> getInterestPairList();

    /**
     * Gets the immediate list of interests to notify
     * @return - the immediate list of interests to notify
     */
    ArrayList<NotificationInterestInfo> getImmediateEmailInterestInfoList();

    void setImmediateEmailInterestInfoList(
            ArrayList<NotificationInterestInfo> notificationInterestInfoList );

    /**
     * @return - whether an immediate e-mail is required for this notification event
     */
    boolean isImmediateEmailNotificationRequired();

    /**
     * @return - pretty print toString
     */
    String toString();
}
