package com.fentanix.pch;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A named group of performance counters: containers, events, meters and averaging meters, each
 * found by name and created on first lookup. Counters are shared: every lookup of a name returns
 * the same counter.
 */
public class Container
{
    private final String name;
    private final Map<String, Container> containers = new LinkedHashMap<String, Container>();
    private final Map<String, Event> events = new LinkedHashMap<String, Event>();
    private final Map<String, Meter> meters = new LinkedHashMap<String, Meter>();
    private final Map<String, AveragingMeter> averagingMeters = new LinkedHashMap<String, AveragingMeter>();

    /**
     * @param name the name of the container
     */
    public Container(String name)
    {
        this.name = name;
    }

    /** Returns the child container of the given name, created if needed. */
    public synchronized Container lookupContainer(String childName)
    {
        Container c = containers.get(childName);
        if (c == null)
        {
            c = new Container(childName);
            containers.put(childName, c);
        }
        return c;
    }

    /** Returns the event of the given name, created if needed. */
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

    /** Returns the meter of the given name, created if needed. */
    public synchronized Meter lookupMeter(String meterName)
    {
        Meter m = meters.get(meterName);
        if (m == null)
        {
            m = new Meter(meterName);
            meters.put(meterName, m);
        }
        return m;
    }

    /**
     * Returns the averaging meter of the given name, created if needed with the given type and
     * interval.
     * @param meterName the name
     * @param type the kind of average
     * @param intervalSeconds the averaging interval in seconds; 0 or less for the default
     */
    public synchronized AveragingMeter lookupAveragingMeter(String meterName, AveragingMeter.MeterType type,
                                                            int intervalSeconds)
    {
        AveragingMeter m = averagingMeters.get(meterName);
        if (m == null)
        {
            m = new AveragingMeter(meterName, type, intervalSeconds);
            averagingMeters.put(meterName, m);
        }
        return m;
    }

    /** Returns the container and its counters, one a line, indented by depth. */
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        append(sb, "");
        return sb.toString();
    }

    synchronized void append(StringBuilder sb, String indent)
    {
        sb.append(indent).append(name).append('\n');
        String in = indent + "  ";
        for (Event e : events.values())
            e.append(sb, in);
        for (Meter m : meters.values())
            sb.append(in).append(m).append('\n');
        for (AveragingMeter m : averagingMeters.values())
            sb.append(in).append(m).append('\n');
        for (Container c : containers.values())
            c.append(sb, in);
    }
}
