package com.fentanix.api.constants;

/**
 * Directory attribute a principal search matches.
 */
public final class PrincipalSearchAttribute implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    public static final PrincipalSearchAttribute NONE = new PrincipalSearchAttribute(0, "NONE");
    public static final PrincipalSearchAttribute SHORT_NAME = new PrincipalSearchAttribute(1, "SHORT_NAME");
    public static final PrincipalSearchAttribute DISPLAY_NAME = new PrincipalSearchAttribute(2, "DISPLAY_NAME");

    private static final PrincipalSearchAttribute[] VALUES = {
        NONE, SHORT_NAME, DISPLAY_NAME
    };

    private final int value;

    private final String name;

    private PrincipalSearchAttribute(int value, String name) {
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
    public static PrincipalSearchAttribute getInstanceFromInt(int value) {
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
