package com.fentanix.engine.notification;

import com.fentanix.api.security.User;
import com.fentanix.api.util.Id;

import java.util.Date;

/**
 * Information pertaining to a folder contained within a notification event.
 */
public interface NotificationFolderInfo
{
    /**
     * @return - the event type which includes delete, etc
     */
    Integer getEventType();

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
     * Source name. May not represent the folder name if the folder was
     * renamed after the notification event item was filed.
     * @return - the name of the object
     */
    String getObjectName();

    /**
     * @return - id of the object
     */
    Id getObjectId();

    /**
     * @return - the FileNet class
     */
    String getObjectClass();

    /**
     * @return - the subscriber destination item name. Could be different than
     *           object name due to renames.
     */
    String getTargetName();

    /**
     * @return - id containing object
     */
    Id getTargetId();

    /**
     * Determine if a user has access to an object. This is evaluated and set in the creator.
     * @param userName id to test
     * @return - true if the user is allowed to access, false otherwise
     */
    boolean userHasAccess(String userName);
    
    /**
     * @return id of an associated Teamspace, null if not set. 
     */
    Id getTeamspaceId();
}
