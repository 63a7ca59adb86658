package com.fentanix.api.constants;

/**
 * Retention period settings of a storage area. A positive period is a number of minutes; the
 * negative values are markers.
 */
public final class RetentionPeriod {

    private RetentionPeriod() {
    }

    /** Retention that never ends. */
    public static final int PERMANENT = -1;

    /** Retention whose end is set later. */
    public static final int INDEFINITE = -2;

    /** No retention period set. */
    public static final int UNDEFINED = -102;

    /**
     * Describes a retention period setting for trace output.
     */
    public static String toString(int retentionPeriod) {
        switch (retentionPeriod) {
            case PERMANENT:
                return "PERMANENT";
            case INDEFINITE:
                return "INDEFINITE";
            case UNDEFINED:
                return "UNDEFINED";
            default:
                return retentionPeriod + (retentionPeriod > 0 ? " minutes" : "");
        }
    }
}
