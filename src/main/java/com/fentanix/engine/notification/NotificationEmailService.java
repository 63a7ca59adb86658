package com.fentanix.engine.notification;

import com.fentanix.api.core.ObjectStore;

import java.util.ArrayList;

/**
 * The notification email service.
 */
public interface NotificationEmailService
{
    /**
     * Immediate delivery of email
     * @param os the object store
     * @param eventInfoList event info details for the given email
     */
    void immediate( 
            ObjectStore os,  
            ArrayList<NotificationEventInfo> eventInfoList);

    /**
     * Method responsible for daily summary generation and distribution
     * @param os the object store
     * @param userInfoList users to summarize for
     */
    void dailySummary(
            ObjectStore os,
            ArrayList<NotificationUserInfo> userInfoList );

    /**
     * Method responsible for weekly summary generation and distribution
     * @param os the object store
     * @param userInfoList users to summarize for
     */
    void weeklySummary(
            ObjectStore os,
            ArrayList<NotificationUserInfo> userInfoList);
}
