package com.fentanix.api.constants;

/**
 * Whether a save fetches the object's properties again.
 */
public final class RefreshMode implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    public static final RefreshMode NO_REFRESH = new RefreshMode(0, "NO_REFRESH");
    public static final RefreshMode REFRESH = new RefreshMode(1, "REFRESH");

    private static final RefreshMode[] VALUES = {
        NO_REFRESH, REFRESH
    };

    private final int value;

    private final String name;

    private RefreshMode(int value, String name) {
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
    public static RefreshMode getInstanceFromInt(int value) {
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
