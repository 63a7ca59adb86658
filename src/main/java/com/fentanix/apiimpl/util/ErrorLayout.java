package com.fentanix.apiimpl.util;

import org.apache.log4j.PatternLayout;

/**
 * The layout of the server's error log: date, level, thread and message, one a line.
 */
public class ErrorLayout extends PatternLayout
{
    /** The line pattern of the error log. */
    private static final String ERROR_PATTERN = "%d %5p [%t] - %m%n";

    public ErrorLayout()
    {
        super(ERROR_PATTERN);
    }
}
