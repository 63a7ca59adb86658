package com.fentanix.apiimpl.util;

/**
 * The trace levels of a subsystem. Each level is a log4j logger under the subsystem's trace
 * logger. The levels are nested so that a level left without its own log4j level inherits the one
 * of the next finer level: Summary sits under Moderate, Moderate under Detail. Enabling Detail
 * thus also enables Moderate and Summary, enabling Moderate (with Detail off) also enables
 * Summary. Timer is separate.
 */
public enum TraceFlag
{
    Summary("Detail.Moderate.Summary"),
    Moderate("Detail.Moderate"),
    Detail("Detail"),
    Timer("Timer");

    private final String loggerTraceName;

    private TraceFlag(String loggerTraceName)
    {
        this.loggerTraceName = loggerTraceName;
    }

    /** Returns the name of this level's logger below the subsystem's trace logger. */
    public String getLoggerTraceName()
    {
        return loggerTraceName;
    }
}
