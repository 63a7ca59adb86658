package com.fentanix.engine.notification;

import com.fentanix.api.security.User;
import com.fentanix.api.util.Id;

import java.util.Date;

/**
 * Information pertaining to a document contained within a notification event.
 */
public interface NotificationDocumentInfo {

    /**
     * @return - the event type which includes checkin, checkout, deleted, etc
     */
    Integer getEventType();

    /**
     * This value at the time the event was generated
     * @return - versionMajor
     */
    Integer getMajorVersion();

    /**
     * This value at the time the event was generated
     * @return - versionMinor
     */
    Integer getMinorVersion();

    /**
     * @return - the user who ran or performed this event
     */
    User getActor();

    /**
     * This value at the time the event was generated
     * @return - date and time
     */
    Date getEventDateTime();

    /**
     * Containee name. May not represent the document name if the document was
     * renamed after the ClbNotificationQueueItem was filed.
     * @return - the name of the object
     */
    String getObjectName();
    
    /**
     * @return - id of the object
     */
    public Id getObjectId();
    
    /**
     * @return - the FileNet class
     */
    String getObjectClass();
    
    /**
     * This value at the time the event was generated
     * @return - the folder name
     */
    String getTargetName();

    /**
     * @return - id containing object
     */
    Id getTargetId();

    /**
     * @return - version series id.  
     */
    Id getVersionSeriesId();

    /**
     * Determine if a user has access to an object. This is evaluated and set in the creator.
     * @param userName id to test
     * @return - true if the user is allowed to access, false otherwise
     */
    boolean userHasAccess(String userName);
}
