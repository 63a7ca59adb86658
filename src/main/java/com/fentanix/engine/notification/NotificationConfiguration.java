package com.fentanix.engine.notification;

import java.util.HashMap;

/**
 * Notification configuration properties.
 */
public abstract class NotificationConfiguration
{
    // keys
    public final static String NOTIFICATION_BASE_URL                 = "notificationBaseURL";
    public final static String NOTIFICATION_EMAIL_DATE_FORMAT        = "notificationEmailDateFormat";

    /**
     * Each key maps to itself; only membership is ever read.
     */
    private final static HashMap keys                    = new HashMap();
    static {
        keys.put(NOTIFICATION_BASE_URL, NOTIFICATION_BASE_URL);
        keys.put(NOTIFICATION_EMAIL_DATE_FORMAT, NOTIFICATION_EMAIL_DATE_FORMAT);
    }

    abstract public String getSetting(String key);

    /**
     * Query method to determine if a key is a recognized configuration
     * @param key the configuration key to test
     * @return - true if the key is recognized, false otherwise
     */
    public static boolean isValidConfigurationKey( String key )
    {
        // Matching is exact and case-sensitive. Only the two keys put above pass, and null returns
        // false because HashMap accepts a null lookup.
        return keys.containsKey(key) ? true : false;
    }
}
