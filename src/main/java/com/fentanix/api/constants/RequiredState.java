package com.fentanix.api.constants;

/**
 * Whether a content search term is required or prohibited.
 */
public final class RequiredState implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    public static final RequiredState REQUIRED = new RequiredState(1, "REQUIRED");
    public static final RequiredState PROHIBITED = new RequiredState(2, "PROHIBITED");

    private static final RequiredState[] VALUES = {
        REQUIRED, PROHIBITED
    };

    private final int value;

    private final String name;

    private RequiredState(int value, String name) {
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
    public static RequiredState getInstanceFromInt(int value) {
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
