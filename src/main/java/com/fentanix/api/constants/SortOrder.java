package com.fentanix.api.constants;

/**
 * Sort order.
 */
public final class SortOrder implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    public static final SortOrder NONE = new SortOrder(0, "NONE");
    public static final SortOrder ASCENDING = new SortOrder(1, "ASCENDING");
    public static final SortOrder DESCENDING = new SortOrder(2, "DESCENDING");

    private static final SortOrder[] VALUES = {
        NONE, ASCENDING, DESCENDING
    };

    private final int value;

    private final String name;

    private SortOrder(int value, String name) {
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
    public static SortOrder getInstanceFromInt(int value) {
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
