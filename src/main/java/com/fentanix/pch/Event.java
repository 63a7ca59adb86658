package com.fentanix.pch;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A performance counter that counts occurrences of something. An event can hold further counters
 * about its occurrences: sub-events, accumulators and durations, found by name and created on
 * first lookup.
 */
public class Event
{
    private final String name;
    private final AtomicLong count = new AtomicLong();
    private final Map<String, Event> events = new LinkedHashMap<String, Event>();
    private final Map<String, Accumulator> accumulators = new LinkedHashMap<String, Accumulator>();
    private final Map<String, Duration> durations = new LinkedHashMap<String, Duration>();

    /**
     * @param name the name of the event
     */
    public Event(String name)
    {
        this.name = name;
    }

    /** Counts one occurrence. */
    public void recordEvent()
    {
        count.incrementAndGet();
    }

    /** Counts the given number of occurrences. */
    public void recordEvent(int occurrences)
    {
        count.addAndGet(occurrences);
    }

    /** Returns the sub-event of the given name, created if needed. */
    public synchronized Event lookupEvent(String eventName)
    {
        Event e = events.get(eventName);
        if (e == null)
        {
            e = new Event(eventName);
            events.put(eventName, e);
        }
        return e;
    }

    /** Returns the accumulator of the given name, created if needed. */
    public synchronized Accumulator lookupAccumulator(String accumulatorName)
    {
        Accumulator a = accumulators.get(accumulatorName);
        if (a == null)
        {
            a = new Accumulator(accumulatorName, this);
            accumulators.put(accumulatorName, a);
        }
        return a;
    }

    /** Returns the duration of the given name, created if needed. */
    public synchronized Duration lookupDuration(String durationName)
    {
        Duration d = durations.get(durationName);
        if (d == null)
        {
            d = new Duration(durationName, this);
            durations.put(durationName, d);
        }
        return d;
    }

    public String toString()
    {
        return name + ": " + count.get();
    }

    synchronized void append(StringBuilder sb, String indent)
    {
        sb.append(indent).append(this).append('\n');
        String in = indent + "  ";
        for (Accumulator a : accumulators.values())
            sb.append(in).append(a).append('\n');
        for (Duration d : durations.values())
            sb.append(in).append(d).append('\n');
        for (Event e : events.values())
            e.append(sb, in);
    }
}
