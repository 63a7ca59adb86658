package com.fentanix.apiimpl.smm;

/**
 * Clock for measuring elapsed times: a millisecond count that only grows, unaffected by changes
 * of the wall clock. Only differences of its values are meaningful.
 */
public final class TimerMeasurement {

    private TimerMeasurement() {
    }

    public static long getMillis() {
        return System.nanoTime() / 1000000L;
    }
}
