package com.fentanix.api.constants;

/**
 * Trace levels; the values are the trace level bits (2 summary, 4 moderate, 8 detail).
 */
public final class TraceFlag implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    public static final TraceFlag SUMMARY = new TraceFlag(2, "SUMMARY");

    public static final TraceFlag MODERATE = new TraceFlag(4, "MODERATE");

    public static final TraceFlag DETAIL = new TraceFlag(8, "DETAIL");

    private static final TraceFlag[] VALUES = {
        SUMMARY, MODERATE, DETAIL
    };

    private final int value;

    private final String name;

    private TraceFlag(int value, String name) {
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
    public static TraceFlag getInstanceFromInt(int value) {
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
