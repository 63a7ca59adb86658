package com.fentanix.api.constants;

/**
 * Status of a content cache area.
 */
public final class CacheStatus implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    public static final CacheStatus CLOSED = new CacheStatus(1, "CLOSED");

    private static final CacheStatus[] VALUES = {
        CLOSED
    };

    private final int value;

    private final String name;

    private CacheStatus(int value, String name) {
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
    public static CacheStatus getInstanceFromInt(int value) {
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
