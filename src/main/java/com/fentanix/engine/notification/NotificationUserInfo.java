package com.fentanix.engine.notification;

import com.fentanix.api.security.User;
import com.fentanix.api.util.Id;

import java.util.Date;

/**
 * Information pertaining to a user that may have daily and weekly sweeps.
 */
public interface NotificationUserInfo
{
    /**
     * @return - the id of the userInfo
     */
    Id getId();

    /**
     * @return - the associated user
     */
    User getUser();

    /**
     * @return - whether a daily summary sweep is required for this user
     */
    boolean isDailySweepRequired();

    /**
     * @return - whether a weekly summary sweep is required for this user
     */
    boolean isWeeklySweepRequired();

    /**
     * @return - the date the last daily summary sweep ran for this user
     */
    Date getLastDailySweepDate();

    /**
     * @return - the date the last weekly summary sweep ran for this user
     */
    Date getLastWeeklySweepDate();

    /**
     * @return - the email address contained in the user info.  Not all
     *           users have email accounts
     */
    String getEmail();

    /**
     * @return - pretty print toString
     */
    String toString();
}
