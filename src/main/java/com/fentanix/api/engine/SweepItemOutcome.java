package com.fentanix.api.engine;

/**
 * The outcome a sweep action handler records for one swept item.
 */
public enum SweepItemOutcome {
    IGNORED,
    PROCESSED,
    FAILED,
    FAILED_NO_RETRY
}
