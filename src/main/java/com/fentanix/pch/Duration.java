package com.fentanix.pch;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * A performance counter that measures elapsed times between {@link #start()} and
 * {@link #stop(boolean)}, and accumulates them in milliseconds. A duration is shared: the start times are kept per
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
    private volatile Long lastStart = null;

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
        Long now = Long.valueOf(System.nanoTime());
        starts.get().push(now);
        lastStart = now;
    }

    /**
     * Stops a measurement without counting an occurrence of the event.
     * @return the elapsed time in nanoseconds, 0 without a start
     */
    public long stop()
    {
        return stop(false);
    }

    /**
     * Stops a measurement and records the elapsed time. Without a start, nothing is recorded.
     * @param recordEvent whether to count an occurrence of the event the duration belongs to
     * @return the elapsed time in nanoseconds, 0 without a start
     */
    public long stop(boolean recordEvent)
    {
        long now = System.nanoTime();
        Deque<Long> s = starts.get();
        Long start = s.isEmpty() ? lastStart : s.pop();
        if (start == null)
            return 0;
        long elapsed = now - start.longValue();
        times.recordValue(elapsed / 1000000L, recordEvent);
        return elapsed;
    }

    public String toString()
    {
        return times.toString() + " (ms)";
    }
}
