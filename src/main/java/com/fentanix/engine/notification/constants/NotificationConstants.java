package com.fentanix.engine.notification.constants;

/**
 * The compendium of notification constants.
 */
public class NotificationConstants
{
    /**
     * Notification logger prefix
     */
    public final static String NOTIFICATION_LOGGER_PREFIX = " Notifications: ";
    
    /** The notification method for "None".*/
    public final static Integer NOTIFICATION_METHOD_NO_EMAIL = 0;
    /** The notification method for "Email immediate".*/
    public final static Integer NOTIFICATION_METHOD_IMMEDIATE_EMAIL = 1;
    /** The notification method for 'Daily summary'.*/
    public final static Integer NOTIFICATION_METHOD_DAILY_SUMMARY = 2;
    /** The notification method for "Weekly summary".*/
    public final static Integer NOTIFICATION_METHOD_WEEKLY_SUMMARY = 3;
    
    /** The class id for Document interest */
    public final static String NOTIFICATION_DOCUMENT_INTEREST_CLASS_ID = "{93C1E889-BDA5-46D8-AE54-18E65A982A7A}";
    
    /** The class id for Folder interest */
    public final static String NOTIFICATION_FOLDER_INTEREST_CLASS_ID = "{D3199F5B-A267-4E42-9EC8-158F71ED7A8E}";
    
    /** The class id for Teamspace interest */
    public final static String NOTIFICATION_TEAMSPACE_INTEREST_CLASS_ID = "{D50D11FB-ACCD-4EA0-9D15-6BCBC99DEDF0}";

    /** The email daily summary sweep policy id */
    public final static String DAILY_EMAIL_SUMMARY_SWEEP_POLICY_ID = "{161E0467-E37C-4F6C-B349-C13C6897AD60}";

    /** The email weekly summary sweep policy id */
    public final static String WEEKLY_EMAIL_SUMMARY_SWEEP_POLICY_ID = "{6D94C961-FCDB-486F-A456-A3977F66B56E}";
    
    /** The value for the ClbNotificationTemplateHeader text property for immediate delivery. */
    public static final Integer IMMEDIATE_EMAIL_HEADER_TYPE = 0;
    
    /** The value for the ClbNotificationTemplateHeader text property for daily summary. */
    public static final Integer DAILY_SUMMARY_EMAIL_HEADER_TYPE = 1;
    
    /** The value for the ClbNotificationTemplateHeader text property for weekly summary. */
    public static final Integer WEEKLY_SUMMARY_EMAIL_HEADER_TYPE = 2;
}
