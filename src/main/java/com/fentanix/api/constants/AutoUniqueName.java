package com.fentanix.api.constants;

/**
 * Whether a containment name is made unique automatically.
 */
public final class AutoUniqueName implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    public static final AutoUniqueName NOT_AUTO_UNIQUE = new AutoUniqueName(0, "NOT_AUTO_UNIQUE");
    public static final AutoUniqueName AUTO_UNIQUE = new AutoUniqueName(1, "AUTO_UNIQUE");

    private static final AutoUniqueName[] VALUES = {
        NOT_AUTO_UNIQUE, AUTO_UNIQUE
    };

    private final int value;

    private final String name;

    private AutoUniqueName(int value, String name) {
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
    public static AutoUniqueName getInstanceFromInt(int value) {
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
