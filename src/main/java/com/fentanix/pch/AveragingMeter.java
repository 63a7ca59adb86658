package com.fentanix.pch;

/**
 * A performance counter that averages the values recorded into it over fixed intervals of time.
 */
public class AveragingMeter
{
    /** The kinds of average. */
    public enum MeterType
    {
        /** Simple moving average: the mean of the values recorded in the last full interval. */
        SMA,
        /** Rate of progress: the sum of the values of the last full interval, per minute. */
        ROP
    }

    /** The interval used when none is given. */
    private static final int DEFAULT_INTERVAL_SECONDS = 60;

    private final String name;
    private final MeterType type;
    private final long intervalMillis;

    private long intervalStart = System.currentTimeMillis();
    private long intervalSum = 0;
    private long intervalCount = 0;
    private double lastAverage = 0;

    /**
     * @param name the name of the meter
     * @param type the kind of average
     * @param intervalSeconds the interval in seconds; 0 or less for the default of 60
     */
    public AveragingMeter(String name, MeterType type, int intervalSeconds)
    {
        this.name = name;
        this.type = type;
        this.intervalMillis = (intervalSeconds > 0 ? intervalSeconds : DEFAULT_INTERVAL_SECONDS) * 1000L;
    }

    /** Records a value into the current interval. */
    public synchronized void recordValue(long value)
    {
        roll(System.currentTimeMillis());
        intervalSum += value;
        intervalCount++;
    }

    /** Returns the average of the last full interval. */
    private synchronized double getAverage()
    {
        roll(System.currentTimeMillis());
        return lastAverage;
    }

    /** Closes the intervals that have passed. */
    private void roll(long now)
    {
        if (now - intervalStart < intervalMillis)
            return;
        long passed = (now - intervalStart) / intervalMillis;
        // an interval with no recording since the last one averages to 0
        if (passed > 1 || intervalCount == 0)
            lastAverage = 0;
        else if (type == MeterType.SMA)
            lastAverage = (double) intervalSum / intervalCount;
        else
            lastAverage = intervalSum * 60000.0 / intervalMillis;
        intervalSum = 0;
        intervalCount = 0;
        intervalStart += passed * intervalMillis;
    }

    public String toString()
    {
        return name + " (" + type + "): " + getAverage() + (type == MeterType.ROP ? "/min" : "");
    }
}
