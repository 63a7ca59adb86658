package com.fentanix.api.constants;

/**
 * How a sweep treats the objects it finds.
 */
public final class SweepMode implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    public static final SweepMode SWEEP_MODE_NORMAL = new SweepMode(0, "SWEEP_MODE_NORMAL");
    public static final SweepMode SWEEP_MODE_PREVIEW = new SweepMode(1, "SWEEP_MODE_PREVIEW");
    public static final SweepMode SWEEP_MODE_PREVIEW_COUNTERS_ONLY = new SweepMode(2, "SWEEP_MODE_PREVIEW_COUNTERS_ONLY");

    private static final SweepMode[] VALUES = {
        SWEEP_MODE_NORMAL, SWEEP_MODE_PREVIEW, SWEEP_MODE_PREVIEW_COUNTERS_ONLY
    };

    private final int value;

    private final String name;

    private SweepMode(int value, String name) {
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
    public static SweepMode getInstanceFromInt(int value) {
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
