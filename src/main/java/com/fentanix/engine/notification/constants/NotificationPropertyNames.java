/*
 * Holds only string constants that name stored metadata properties for interests, notification
 * users, items and email templates; nothing here reads or checks them, so each value must match
 * the stored property name exactly.
 */
package com.fentanix.engine.notification.constants;

/**
 * Tag names for notification related database object metadata identifiers.
 */
public class NotificationPropertyNames
{
    /**
     * These three interest properties share the ClbInterest prefix; the rest of the block uses the
     * shorter Clb prefix.
     */
    public final static String INTEREST_SOURCE_OBJECT_ID                = "ClbInterestSourceObjectId";
    public final static String INTEREST_TARGET_OBJECT_ID                = "ClbInterestTargetObjectId";
    public final static String INTEREST_TARGET_OBJECT_DELETE_DATE       = "ClbInterestTargetObjectDeleteDate";

    /**
     * Daily and weekly sweep flags and last-sweep dates are kept as four separate properties, two
     * per summary period.
     */
    public final static String DAILY_SWEEP_REQUIRED                     = "ClbDailySweepRequired";
    public final static String LAST_DAILY_SWEEP                         = "ClbLastDailySweep";
    public final static String LAST_WEEKLY_SWEEP                        = "ClbLastWeeklySweep";
    public final static String WEEKLY_SWEEP_REQUIRED                    = "ClbWeeklySweepRequired";
    public final static String USER                                     = "ClbUser";
    public final static String ACTOR                                    = "ClbActor";
    public final static String COMMENT_TEXT                             = "ClbCommentText";
    public final static String OBJECT_ID                                = "ClbObjectId";
    public final static String OBJECT_NAME                              = "ClbObjectName";
    public final static String TARGET_ID                                = "ClbTargetId";
    public final static String TARGET_NAME                              = "ClbTargetName";
    public final static String VERSION_SERIES_ID                        = "ClbVersionSeriesId";
    public final static String TEAMSPACE                                = "ClbTeamspace";
    public final static String NOTIFICATION_METHOD                      = "ClbNotificationMethod";
    public final static String EVENT_DATE_TIME                          = "ClbEventDateTime";
    public final static String EVENT_TYPE                               = "ClbEventType";
    public final static String DOCUMENT_MAJOR_VERSION                   = "ClbDocumentMajorVersion";
    public final static String DOCUMENT_MINOR_VERSION                   = "ClbDocumentMinorVersion";
    public final static String DOCUMENT_OF_INTEREST                     = "ClbDocumentOfInterest";
    public final static String FOLDER_OF_INTEREST                       = "ClbFolderOfInterest";
    public final static String TEAMSPACE_OF_INTEREST                    = "ClbTeamspaceOfInterest";
    public final static String LOCALE                                   = "ClbLocale";
    public final static String INTERESTS                                = "ClbInterests";
    /**
     * Not interchangeable with NotificationConfiguration keys:
     * isValidConfigurationKey("ClbNotificationBaseURL") returns false, because that map holds only
     * "notificationBaseURL" and "notificationEmailDateFormat".
     */
    public final static String NOTIFICATION_BASE_URL                    = "ClbNotificationBaseURL";
    public final static String OBJECT_CLASS                             = "ClbObjectClass";

    /**
     * The header type values 0, 1 and 2 in NotificationConstants mark immediate, daily and weekly
     * templates.
     */
    public final static String NOTIFICATION_EMAIL_HEADER_TYPE           = "ClbNotificationEmailTemplateHeaderType";
    /**
     * These three use the Ems prefix rather than Clb, so a search or rename over the Clb prefix
     * would miss them.
     */
    public final static String EMAIL_TEMPLATE_BODY                      = "EmsTemplateBody";
    public final static String EMAIL_TEMPLATE_SUBJECT                   = "EmsTemplateSubject";
    public final static String EMAIL_TEMPLATE_LOCALE                    = "EmsTemplateLocale";
    /**
     * Same configuration-key mismatch as the base URL: the Clb prefix and capital N keep it from
     * matching notificationEmailDateFormat.
     */
    public final static String NOTIFICATION_EMAIL_DATE_FORMAT           = "ClbNotificationEmailDateFormat";
}
