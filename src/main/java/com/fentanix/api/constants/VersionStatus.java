package com.fentanix.api.constants;

/**
 * Version status of a document.
 */
public final class VersionStatus implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    public static final VersionStatus RELEASED = new VersionStatus(1, "RELEASED");
    public static final VersionStatus IN_PROCESS = new VersionStatus(2, "IN_PROCESS");
    public static final VersionStatus RESERVATION = new VersionStatus(3, "RESERVATION");
    public static final VersionStatus SUPERSEDED = new VersionStatus(4, "SUPERSEDED");

    private static final VersionStatus[] VALUES = {
        RELEASED, IN_PROCESS, RESERVATION, SUPERSEDED
    };

    private final int value;

    private final String name;

    private VersionStatus(int value, String name) {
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
    public static VersionStatus getInstanceFromInt(int value) {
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
