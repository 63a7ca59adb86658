package com.fentanix.api.constants;

/**
 * How content is removed from a storage area.
 */
public final class AreaDeleteMethod implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    public static final AreaDeleteMethod STANDARD = new AreaDeleteMethod(0, "STANDARD");
    public static final AreaDeleteMethod PURGE = new AreaDeleteMethod(1, "PURGE");
    public static final AreaDeleteMethod DESTRUCTIVE = new AreaDeleteMethod(2, "DESTRUCTIVE");

    private static final AreaDeleteMethod[] VALUES = {
        STANDARD, PURGE, DESTRUCTIVE
    };

    private final int value;

    private final String name;

    private AreaDeleteMethod(int value, String name) {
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
    public static AreaDeleteMethod getInstanceFromInt(int value) {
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
