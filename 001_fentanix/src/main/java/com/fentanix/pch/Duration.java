package com.fentanix.pch;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * A performance counter that measures elapsed times in milliseconds between {@link #start()} and
 * {@link #stop(boolean)}, and accumulates them. A duration is shared: the start times are kept per
 * thread (nested starts stop in reverse order). A stop on a thread that did not start it takes the
 * latest start of any thread.
 */
public class Duration
{
    private final String name;
    private final Accumulator times;
    private final ThreadLocal<Deque<Long>> starts = new ThreadLocal<Deque<Long>>()
    {
        protected Deque<Long> initialValue()
        {
            return new ArrayDeque<Long>();
        }
    };
    private volatile long lastStart = -1;

    /**
     * @param name the name of the duration
     * @param event the event whose occurrences it measures, or null
     */
    public Duration(String name, Event event)
    {
        this.name = name;
        this.times = new Accumulator(name, event);
    }

    /** Starts a measurement. */
    public void start()
    {
        long now = System.currentTimeMillis();
        starts.get().push(Long.valueOf(now));
        lastStart = now;
    }

    /** Stops a measurement without counting an occurrence of the event. */
    public void stop()
    {
        stop(false);
    }

    /**
     * Stops a measurement and records the elapsed time. Without a start, nothing is recorded.
     * @param recordEvent whether to count an occurrence of the event the duration belongs to
     */
    public void stop(boolean recordEvent)
    {
        long now = System.currentTimeMillis();
        Deque<Long> s = starts.get();
        long start = s.isEmpty() ? lastStart : s.pop().longValue();
        if (start < 0)
            return;
        times.recordValue(now - start, recordEvent);
    }

    public String toString()
    {
        return times.toString() + " (ms)";
    }
}
