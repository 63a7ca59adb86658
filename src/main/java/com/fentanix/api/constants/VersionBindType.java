package com.fentanix.api.constants;

/**
 * Which version a component relationship binds to.
 */
public final class VersionBindType implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    public static final VersionBindType LATEST_VERSION = new VersionBindType(0, "LATEST_VERSION");
    public static final VersionBindType LATEST_MAJOR_VERSION = new VersionBindType(1, "LATEST_MAJOR_VERSION");

    private static final VersionBindType[] VALUES = {
        LATEST_VERSION, LATEST_MAJOR_VERSION
    };

    private final int value;

    private final String name;

    private VersionBindType(int value, String name) {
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
    public static VersionBindType getInstanceFromInt(int value) {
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
