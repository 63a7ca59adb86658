package com.fentanix.engine.notification.constants;

/**
 * Tag names for notification database object metadata identifiers.
 */
public class NotificationClassNames
{
    /**
     * The base class for interests
     */
    public static final String INTEREST_BASE  = "ClbInterestBase";

    /**
     * The class of the Notification interests
     */
    public static final String NOTIFICATION_INTEREST = "ClbNotificationInterest";

    /**
     * The class of the Notification users
     */
    public static final String NOTIFICATION_USER = "ClbNotificationUser";

    /**
     * The class of the Notification items
     */
    public static final String NOTIFICATION_ITEM = "ClbNotificationItem";

    /**
     * The class of the Notification queue entry
     */
    public static final String NOTIFICATION_QUEUE_ENTRY = "ClbNotificationQueueEntry";

    /**
     * The class of the Notification document interests
     */
    public static final String NOTIFICATION_DOCUMENT_INTEREST = "ClbNotificationDocumentInterest";

    /**
     * The class of the Notification folder interests
     */
    public static final String NOTIFICATION_FOLDER_INTEREST = "ClbNotificationFolderInterest";

    /**
     * The class of the Notification Teamspace interests
     */
    public static final String NOTIFICATION_TEAMSPACE_INTEREST = "ClbNotificationTeamspaceInterest";

    /**
     * The name of the Notification email template header
     */
    public static final String NOTIFICATION_EMAIL_TEMPLATE_HEADER = "ClbNotificationEmailTemplateHeader";
    /**
     * The name of the Notification email template
     */
    public static final String NOTIFICATION_EMAIL_TEMPLATE_BODY = "ClbNotificationEmailTemplateBody";

    /**
     * The name of the Notification email template footer
     */
    public static final String NOTIFICATION_EMAIL_TEMPLATE_FOOTER = "ClbNotificationEmailTemplateFooter";
}
