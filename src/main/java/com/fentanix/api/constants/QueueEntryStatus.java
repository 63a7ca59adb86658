package com.fentanix.api.constants;

/**
 * State of a queue entry.
 */
public final class QueueEntryStatus implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    public static final QueueEntryStatus FAILED = new QueueEntryStatus(1, "FAILED");

    private static final QueueEntryStatus[] VALUES = {
        FAILED
    };

    private final int value;

    private final String name;

    private QueueEntryStatus(int value, String name) {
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
    public static QueueEntryStatus getInstanceFromInt(int value) {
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
