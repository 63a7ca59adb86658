/*
 * Stand-in for the TSM (Tivoli Storage Manager) client API structure of the same name. Part of
 * the small working replacement of the archive server in this package: the objects are kept in
 * the folder named by the system property com.ibm.tsm.stub.dir (default
 * ${java.io.tmpdir}/tsm-stub), see TsmJavaApi.
 */
package com.ibm.tsm;

/**
 * A date; a year below 0 stands for "none".
 */
public class dsmDate {
    public int year;
    public int month;
    public int day;
    public int hour;
    public int minute;
    public int second;

    static dsmDate of(long millis) {
        dsmDate d = new dsmDate();
        if (millis < 0L) {
            d.year = -1;
            return d;
        }
        java.util.GregorianCalendar c = new java.util.GregorianCalendar();
        c.setTimeInMillis(millis);
        d.year = c.get(java.util.Calendar.YEAR);
        d.month = c.get(java.util.Calendar.MONTH) + 1;
        d.day = c.get(java.util.Calendar.DAY_OF_MONTH);
        d.hour = c.get(java.util.Calendar.HOUR_OF_DAY);
        d.minute = c.get(java.util.Calendar.MINUTE);
        d.second = c.get(java.util.Calendar.SECOND);
        return d;
    }

    public String toString() {
        if (year < 0) {
            return "none";
        }
        return String.format("%04d-%02d-%02d %02d:%02d:%02d", year, month, day, hour, minute, second);
    }
}
