package com.fentanix.apiimpl.util;

import org.apache.log4j.PatternLayout;

/**
 * The layout of the server's trace log: date, level, thread, the trace logger (subsystem and trace
 * level) and message, one a line.
 */
public class TraceLayout extends PatternLayout
{
    /** The line pattern of the trace log. */
    private static final String TRACE_PATTERN = "%d %5p [%t] %c - %m%n";

    public TraceLayout()
    {
        super(TRACE_PATTERN);
    }
}
