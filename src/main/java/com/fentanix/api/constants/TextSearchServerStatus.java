package com.fentanix.api.constants;

/**
 * Status of a text search server.
 */
public final class TextSearchServerStatus implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    public static final TextSearchServerStatus ENABLED = new TextSearchServerStatus(0, "ENABLED");
    public static final TextSearchServerStatus DISABLED = new TextSearchServerStatus(1, "DISABLED");
    public static final TextSearchServerStatus UNAVAILABLE = new TextSearchServerStatus(2, "UNAVAILABLE");

    private static final TextSearchServerStatus[] VALUES = {
        ENABLED, DISABLED, UNAVAILABLE
    };

    private final int value;

    private final String name;

    private TextSearchServerStatus(int value, String name) {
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
    public static TextSearchServerStatus getInstanceFromInt(int value) {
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
