package com.fentanix.api.constants;

/**
 * Which versions a stored search returns.
 */
public final class VersionSelection implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    public static final VersionSelection CURRENT_VERSION = new VersionSelection(1, "CURRENT_VERSION");
    public static final VersionSelection ALL_VERSIONS = new VersionSelection(2, "ALL_VERSIONS");

    private static final VersionSelection[] VALUES = {
        CURRENT_VERSION, ALL_VERSIONS
    };

    private final int value;

    private final String name;

    private VersionSelection(int value, String name) {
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
    public static VersionSelection getInstanceFromInt(int value) {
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
