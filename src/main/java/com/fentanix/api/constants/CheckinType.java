package com.fentanix.api.constants;

/**
 * Version kind a checkin creates.
 */
public final class CheckinType implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    public static final CheckinType MINOR_VERSION = new CheckinType(0, "MINOR_VERSION");
    public static final CheckinType MAJOR_VERSION = new CheckinType(1, "MAJOR_VERSION");

    private static final CheckinType[] VALUES = {
        MINOR_VERSION, MAJOR_VERSION
    };

    private final int value;

    private final String name;

    private CheckinType(int value, String name) {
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
    public static CheckinType getInstanceFromInt(int value) {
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
