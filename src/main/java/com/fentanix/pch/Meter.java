package com.fentanix.pch;

import java.util.concurrent.atomic.AtomicLong;

/**
 * A performance counter that holds a current value, such as the number of requests in progress.
 */
public class Meter
{
    private final String name;
    private final AtomicLong value = new AtomicLong();

    /**
     * @param name the name of the meter
     */
    public Meter(String name)
    {
        this.name = name;
    }

    /** Adds one to the value. */
    public void incrementValue()
    {
        value.incrementAndGet();
    }

    /** Adds the given amount (negative to subtract) to the value. */
    public void incrementValue(long delta)
    {
        value.addAndGet(delta);
    }

    /** Sets the value. */
    public void setValue(long newValue)
    {
        value.set(newValue);
    }

    public String toString()
    {
        return name + ": " + value.get();
    }
}
