package com.fentanix.engine.notification;

import com.fentanix.api.security.User;
import com.fentanix.api.util.Id;

import java.util.ArrayList;
import java.util.Date;

/**
 * Information pertaining to a notification item.
 */
public interface NotificationItemInfo {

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
     * @return - the user who performed this event
     */
    User getActor();

    /**
     * This value at the time the event was generated
     * @return - date and time
     */
    Date getEventDateTime();

    /**
     * Source name. May not represent the document name if the document was
     * renamed after the ClbNotificationQueueItem was filed.
     * @return - the name of queue item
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
     * @return - for logging and exception handling
     */
    String toString();
    
    /**
     * Method to detect whether an item is already in the saved list
     * @param items the saved list
     * @return - true if this item is already in the list, false otherwise
     */
    boolean duplicate( ArrayList<NotificationItemInfo> items );
    
    /**
     * Method to check if an item is equal to another
     * @param i the item to compare with
     * @return - true if they are equal
     */
    boolean equals(NotificationItemInfo i);
}
