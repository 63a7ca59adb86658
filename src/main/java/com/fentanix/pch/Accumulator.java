package com.fentanix.pch;

/**
 * A performance counter that accumulates values: their number, sum, minimum and maximum. An
 * accumulator may belong to an event; a value recorded with <code>recordEvent</code> true also
 * counts one occurrence of that event, so that one occurrence with several measured parts is
 * counted once.
 */
public class Accumulator
{
    private final String name;
    private final Event event;
    private long count;
    private long sum;
    private long min = Long.MAX_VALUE;
    private long max = Long.MIN_VALUE;

    /**
     * @param name the name of the accumulator
     * @param event the event it belongs to, or null
     */
    public Accumulator(String name, Event event)
    {
        this.name = name;
        this.event = event;
    }

    /** Records a value without counting an occurrence of the event. */
    public void recordValue(long value)
    {
        recordValue(value, false);
    }

    /**
     * Records a value.
     * @param value the value
     * @param recordEvent whether to count an occurrence of the event the accumulator belongs to
     */
    public void recordValue(long value, boolean recordEvent)
    {
        synchronized (this)
        {
            count++;
            sum += value;
            if (value < min)
                min = value;
            if (value > max)
                max = value;
        }
        if (recordEvent && event != null)
            event.recordEvent();
    }

    public synchronized String toString()
    {
        if (count == 0)
            return name + ": count=0";
        return name + ": count=" + count + " sum=" + sum + " avg=" + (sum / count) + " min=" + min + " max=" + max;
    }
}
