package com.fentanix.apiimpl.perflog;

import com.fentanix.apiimpl.util.ConfigValueLookup;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The performance log. Code counts the time of its operations into named counters with
 * {@link #countIn(String, long, boolean)}; each counter keeps the number, total, minimum and
 * maximum time of its successful and of its failed operations. Threads register what they are
 * working on with {@link #addThreadMsg(Object)}. While the performance log is enabled, a
 * background thread writes all counters, the messages of each thread and the output of the
 * registered dump callbacks to the log4j logger "perflog" at a fixed interval.
 * <p>
 * Settings: <code>com.fentanix.perflog.Level</code> (0, the default, is off; 1 counts; 2 and up
 * also counts each SQL statement; higher levels enable the counts that ask for them) and
 * <code>com.fentanix.perflog.DumpInterval</code> (seconds, default 60).
 */
public class Perflog
{
    /** The level from which SQL statements are counted. */
    private static final int SQL_LEVEL = 2;

    private static final Perflog instance = new Perflog(
        ConfigValueLookup.getValueAsInt("com.fentanix.perflog.Level", 0),
        ConfigValueLookup.getValueAsLong("com.fentanix.perflog.DumpInterval", 60));

    private static final ThreadMXBean threadBean = ManagementFactory.getThreadMXBean();

    private final int level;
    private final long dumpIntervalMillis;

    /** The counters by name. */
    private final Map<String, Counter> counters = new HashMap<String, Counter>();

    /** The messages of each thread. */
    private final Map<Thread, List<Object>> threadMsgs = Collections.synchronizedMap(new HashMap<Thread, List<Object>>());

    /** Static methods without parameters whose results are added to each dump. */
    private final List<Method> dumpCallbacks = Collections.synchronizedList(new ArrayList<Method>());

    private Thread dumpThread = null;

    private Perflog(int level, long dumpIntervalSeconds)
    {
        this.level = level;
        this.dumpIntervalMillis = Math.max(1, dumpIntervalSeconds) * 1000L;
    }

    /** Returns the performance log of the server. */
    public static Perflog Instance()
    {
        return instance;
    }

    /** Returns whether the performance log is enabled. */
    public boolean isEnabled()
    {
        return level > 0;
    }

    /** Returns whether the performance log is enabled at the given level or higher. */
    public boolean isIntLevelEnabled(int atLeast)
    {
        return level > 0 && level >= atLeast;
    }

    /** Returns whether SQL statements are counted. */
    public boolean isSQLEnabled()
    {
        return isIntLevelEnabled(SQL_LEVEL);
    }

    /**
     * Returns the CPU time used by the current thread, in milliseconds, or 0 if the virtual
     * machine does not measure it.
     */
    public static long getCpuTime()
    {
        try
        {
            if (threadBean.isCurrentThreadCpuTimeSupported())
            {
                long nanos = threadBean.getCurrentThreadCpuTime();
                return (nanos < 0) ? 0 : nanos / 1000000L;
            }
        }
        catch (UnsupportedOperationException e)
        {
            // not measured
        }
        return 0;
    }

    /**
     * Counts an operation into a counter, if the performance log is enabled.
     * @param name the counter
     * @param millis the time the operation took
     * @param success whether it succeeded
     */
    public void countIn(String name, long millis, boolean success)
    {
        if (!isEnabled())
            return;
        Counter c;
        synchronized (counters)
        {
            c = counters.get(name);
            if (c == null)
            {
                c = new Counter();
                counters.put(name, c);
            }
        }
        c.add(millis, success);
        startDumpThread();
    }

    /**
     * Counts an operation into a counter, if the performance log is enabled at the given level.
     * @param atLevel the level the count needs
     * @param name the counter
     * @param millis the time the operation took
     * @param success whether it succeeded
     */
    public void countIn(int atLevel, String name, long millis, boolean success)
    {
        if (isIntLevelEnabled(atLevel))
            countIn(name, millis, success);
    }

    /** Adds a message to the current thread's messages. */
    public void addThreadMsg(Object msg)
    {
        if (!isEnabled())
            return;
        Thread t = Thread.currentThread();
        synchronized (threadMsgs)
        {
            List<Object> list = threadMsgs.get(t);
            if (list == null)
            {
                list = new ArrayList<Object>();
                threadMsgs.put(t, list);
            }
            list.add(msg);
        }
    }

    /** Removes a message from the current thread's messages. */
    public void removeThreadMsg(Object msg)
    {
        Thread t = Thread.currentThread();
        synchronized (threadMsgs)
        {
            List<Object> list = threadMsgs.get(t);
            if (list != null)
            {
                list.remove(msg);
                if (list.isEmpty())
                    threadMsgs.remove(t);
            }
        }
    }

    /** Removes all messages of the current thread. */
    public void clearThreadMsgs()
    {
        threadMsgs.remove(Thread.currentThread());
    }

    /**
     * Registers a static method without parameters whose result is added to each dump.
     * @throws IllegalArgumentException if the method is not static or takes parameters
     */
    public void addDumpCallback(Method callback)
    {
        if (!Modifier.isStatic(callback.getModifiers()) || callback.getParameterTypes().length != 0)
            throw new IllegalArgumentException("Dump callback must be static without parameters: " + callback);
        if (!dumpCallbacks.contains(callback))
            dumpCallbacks.add(callback);
    }

    private synchronized void startDumpThread()
    {
        if (dumpThread != null)
            return;
        dumpThread = new Thread("Perflog dump")
        {
            public void run()
            {
                while (true)
                {
                    try
                    {
                        Thread.sleep(dumpIntervalMillis);
                    }
                    catch (InterruptedException e)
                    {
                        return;
                    }
                    org.apache.log4j.Logger.getLogger("perflog").info(dump());
                }
            }
        };
        dumpThread.setDaemon(true);
        dumpThread.start();
    }

    /** Returns the text of a dump: the counters, the thread messages and the callbacks' output. */
    private String dump()
    {
        StringBuilder sb = new StringBuilder("Performance log\n");
        Map<String, Counter> sorted;
        synchronized (counters)
        {
            sorted = new TreeMap<String, Counter>(counters);
        }
        for (Map.Entry<String, Counter> e : sorted.entrySet())
        {
            sb.append("  ").append(e.getKey()).append(": ").append(e.getValue()).append('\n');
        }
        synchronized (threadMsgs)
        {
            for (Iterator<Map.Entry<Thread, List<Object>>> it = threadMsgs.entrySet().iterator(); it.hasNext();)
            {
                Map.Entry<Thread, List<Object>> e = it.next();
                if (!e.getKey().isAlive())
                {
                    it.remove();
                    continue;
                }
                sb.append("  thread ").append(e.getKey().getName()).append(": ").append(e.getValue()).append('\n');
            }
        }
        Method[] callbacks;
        synchronized (dumpCallbacks)
        {
            callbacks = dumpCallbacks.toArray(new Method[dumpCallbacks.size()]);
        }
        for (int i = 0; i < callbacks.length; i++)
        {
            try
            {
                sb.append(callbacks[i].invoke(null, (Object[]) null)).append('\n');
            }
            catch (Exception ex)
            {
                sb.append("  ").append(callbacks[i].getName()).append(" failed: ").append(ex).append('\n');
            }
        }
        return sb.toString();
    }

    /** The times of the operations counted into one counter. */
    private static class Counter
    {
        private long okCount, okTotal, okMin = Long.MAX_VALUE, okMax;
        private long failCount, failTotal;

        synchronized void add(long millis, boolean success)
        {
            if (success)
            {
                okCount++;
                okTotal += millis;
                okMin = Math.min(okMin, millis);
                okMax = Math.max(okMax, millis);
            }
            else
            {
                failCount++;
                failTotal += millis;
            }
        }

        public synchronized String toString()
        {
            StringBuilder sb = new StringBuilder();
            sb.append("count=").append(okCount).append(" total=").append(okTotal).append("ms");
            if (okCount > 0)
            {
                sb.append(" avg=").append(okTotal / okCount).append("ms min=").append(okMin)
                  .append("ms max=").append(okMax).append("ms");
            }
            if (failCount > 0)
                sb.append(" failed=").append(failCount).append(" failedTotal=").append(failTotal).append("ms");
            return sb.toString();
        }
    }
}
