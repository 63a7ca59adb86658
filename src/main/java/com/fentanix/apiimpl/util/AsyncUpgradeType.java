package com.fentanix.apiimpl.util;

/**
 * The asynchronous upgrade tasks of an object store. Each task is one bit; the async upgrade
 * state of an object store (DDState.async_upgrade_state) has the bit of every task that was
 * started and has not completed yet. A task whose bit is clear, including one that never had to
 * run, counts as completed.
 */
public class AsyncUpgradeType
{
    /** Upgrades MIME type based document classification. */
    public static final Integer MIME_TYPE_UPGRADE = Integer.valueOf(2);
    /** Upgrades replication data of documents. */
    public static final Integer REPLICATION_UPGRADE = Integer.valueOf(4);
    /** Upgrades events. */
    public static final Integer EVENT_UPGRADE = Integer.valueOf(8);

    /**
     * Returns whether a task is completed in a state.
     * @param state the async upgrade state; null counts as no task pending
     * @param taskType the task bit
     */
    public static boolean isTaskCompleted(Integer state, int taskType)
    {
        return state == null || (state.intValue() & taskType) == 0;
    }

    /** Returns the state with the task marked started (pending). */
    public static int markTaskStarted(int state, int taskType)
    {
        return state | taskType;
    }

    /** Returns the state with the task marked completed. */
    public static int markTaskCompleted(int state, int taskType)
    {
        return state & ~taskType;
    }

    /** Returns the name of a task, for messages. */
    public static String getTaskName(int taskType)
    {
        switch (taskType)
        {
        case 1:
            return "Security Upgrade";
        case 2:
            return "MIME Type Upgrade";
        case 4:
            return "Replication Upgrade";
        case 8:
            return "Event Upgrade";
        default:
            return "Upgrade " + taskType;
        }
    }
}
