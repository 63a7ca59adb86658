package com.fentanix.api.constants;

import java.util.Date;

/**
 * Marker retention dates. Both lie at the end of the year 9999 (UTC), later than any real
 * retention date, so a date comparison treats them as "not yet expired"; the engine tells them
 * apart by their exact time.
 */
public final class RetentionConstants {

    private RetentionConstants() {
    }

    /** Retention that never ends: 9999-12-31T23:59:59Z. */
    public static final Date PERMANENT = new Date(253402300799000L);

    /** Retention whose end is not yet set: 9999-12-31T23:59:58Z. */
    public static final Date INDEFINITE = new Date(253402300798000L);
}
