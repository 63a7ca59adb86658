package com.fentanix.engine.util;

import java.sql.Timestamp;
import java.util.Date;

public class DateCompare {

    /**
     * Compare two java.util.Date objects, which are possibly of different
     * class.
     * 
     * @param date1 the first java.util.Date to compare.
     * @param date2 the second java.util.Date to compare.
     */
    public static int compareDates(
        Date           date1,
        Date           date2)
    {
        // Null sorts before any non-null date, and two nulls are equal.
        if (date1 == null) {
            return (date2 == null) ? 0 : -1;
        } else if (date2 == null) {
            return +1;
        } else if (date1 instanceof Timestamp || date2 instanceof Timestamp) {
            Timestamp tsDate1 = date1 instanceof Timestamp ? (Timestamp) date1
                                                         : new Timestamp(date1.getTime());
            Timestamp tsDate2 = date2 instanceof Timestamp ? (Timestamp) date2
                                                         : new Timestamp(date2.getTime());
            return tsDate1.compareTo(tsDate2);
        } else {
            return date1.compareTo(date2);
        }
    }

}
