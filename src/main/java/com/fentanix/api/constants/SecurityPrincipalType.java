package com.fentanix.api.constants;

/**
 * Kind of a security principal.
 */
public final class SecurityPrincipalType implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    public static final SecurityPrincipalType UNKNOWN = new SecurityPrincipalType(0, "UNKNOWN");
    public static final SecurityPrincipalType USER = new SecurityPrincipalType(2000, "USER");
    public static final SecurityPrincipalType GROUP = new SecurityPrincipalType(2001, "GROUP");

    private static final SecurityPrincipalType[] VALUES = {
        UNKNOWN, USER, GROUP
    };

    private final int value;

    private final String name;

    private SecurityPrincipalType(int value, String name) {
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
    public static SecurityPrincipalType getInstanceFromInt(int value) {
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
