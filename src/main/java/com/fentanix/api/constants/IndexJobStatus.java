package com.fentanix.api.constants;

/**
 * State of an index job.
 */
public final class IndexJobStatus implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    public static final IndexJobStatus IN_PROGRESS = new IndexJobStatus(1, "IN_PROGRESS");
    public static final IndexJobStatus TERMINATED_NORMALLY = new IndexJobStatus(2, "TERMINATED_NORMALLY");
    public static final IndexJobStatus TERMINATED_ABNORMALLY = new IndexJobStatus(3, "TERMINATED_ABNORMALLY");
    public static final IndexJobStatus CANCELED = new IndexJobStatus(4, "CANCELED");
    public static final IndexJobStatus PAUSED = new IndexJobStatus(5, "PAUSED");

    private static final IndexJobStatus[] VALUES = {
        IN_PROGRESS, TERMINATED_NORMALLY, TERMINATED_ABNORMALLY, CANCELED, PAUSED
    };

    private final int value;

    private final String name;

    private IndexJobStatus(int value, String name) {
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
    public static IndexJobStatus getInstanceFromInt(int value) {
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
