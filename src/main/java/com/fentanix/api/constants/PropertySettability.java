package com.fentanix.api.constants;

/**
 * When a property may be set.
 */
public final class PropertySettability implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    public static final PropertySettability READ_WRITE = new PropertySettability(0, "READ_WRITE");
    public static final PropertySettability SETTABLE_ONLY_BEFORE_CHECKIN = new PropertySettability(1, "SETTABLE_ONLY_BEFORE_CHECKIN");
    public static final PropertySettability SETTABLE_ONLY_ON_CREATE = new PropertySettability(2, "SETTABLE_ONLY_ON_CREATE");
    public static final PropertySettability READ_ONLY = new PropertySettability(3, "READ_ONLY");

    private static final PropertySettability[] VALUES = {
        READ_WRITE, SETTABLE_ONLY_BEFORE_CHECKIN, SETTABLE_ONLY_ON_CREATE, READ_ONLY
    };

    private final int value;

    private final String name;

    private PropertySettability(int value, String name) {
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
    public static PropertySettability getInstanceFromInt(int value) {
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
