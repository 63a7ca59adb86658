package com.fentanix.api.constants;

/**
 * Whether an access permission allows or denies its rights.
 */
public final class AccessType implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    public static final AccessType ALLOW = new AccessType(1, "ALLOW");
    public static final AccessType DENY = new AccessType(2, "DENY");

    private static final AccessType[] VALUES = {
        ALLOW, DENY
    };

    private final int value;

    private final String name;

    private AccessType(int value, String name) {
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
    public static AccessType getInstanceFromInt(int value) {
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
