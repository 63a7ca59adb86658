package com.fentanix.api.constants;

/**
 * State of a task.
 */
public final class TaskState implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    public static final TaskState WAITING_PREDECESSORS = new TaskState(0, "WAITING_PREDECESSORS");
    public static final TaskState WAITING_PRECONDITION = new TaskState(1, "WAITING_PRECONDITION");
    public static final TaskState WAITING_ALL = new TaskState(2, "WAITING_ALL");
    public static final TaskState READY = new TaskState(3, "READY");
    public static final TaskState WORKING = new TaskState(4, "WORKING");
    public static final TaskState COMPLETE = new TaskState(5, "COMPLETE");
    public static final TaskState FAILED = new TaskState(6, "FAILED");

    private static final TaskState[] VALUES = {
        WAITING_PREDECESSORS, WAITING_PRECONDITION, WAITING_ALL, READY, WORKING, COMPLETE, FAILED
    };

    private final int value;

    private final String name;

    private TaskState(int value, String name) {
        this.value = value;
        this.name = name;
    }

    /**
     * Returns the int value of this constant.
     */
    public int getValue() {
        return value;
    }

    /**
     * Returns the name of this constant.
     */
    public String toString() {
        return name;
    }

    /**
     * Returns the constant with the given int value, or null if no constant has that value.
     */
    public static TaskState getInstanceFromInt(int value) {
        for (int i = 0; i < VALUES.length; i++) {
            if (VALUES[i].value == value) {
                return VALUES[i];
            }
        }
        return null;
    }

    /**
     * Keeps each constant a single instance when it is deserialized.
     */
    private Object readResolve() {
        return getInstanceFromInt(value);
    }
}
