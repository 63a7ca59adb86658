package com.fentanix.engine.notification;

import com.fentanix.api.security.User;
import com.fentanix.api.util.Id;

/**
 * Information pertaining to a saved interest.
 */
public interface NotificationInterestInfo
{
    /**
     * @return - the id of the target object
     */
    Id getTargetObjectId();

    /**
     * @return - the user object of the associated user
     */
    User getUser();

    /**
     * @return locale
     */
    String getLocale();

    /**
     * @return method
     */
    Integer getMethod();

    /**
     * @return whether email is required for this interest
     */
    boolean isImmediateEmailMethod();
    
    /**
     * @return - pretty print of object
     */
    String toString();
}
