package com.fentanix.api.constants;

/**
 * How the class metadata of several object stores is merged.
 */
public final class MergeMode implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    public static final MergeMode INTERSECTION = new MergeMode(0, "INTERSECTION");
    public static final MergeMode UNION = new MergeMode(1, "UNION");

    private static final MergeMode[] VALUES = {
        INTERSECTION, UNION
    };

    private final int value;

    private final String name;

    private MergeMode(int value, String name) {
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
    public static MergeMode getInstanceFromInt(int value) {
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
