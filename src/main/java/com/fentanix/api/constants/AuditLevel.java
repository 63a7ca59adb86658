package com.fentanix.api.constants;

/**
 * Whether an object store records audit events.
 */
public final class AuditLevel implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    public static final AuditLevel NONE = new AuditLevel(0, "NONE");
    public static final AuditLevel ENABLED = new AuditLevel(1, "ENABLED");

    private static final AuditLevel[] VALUES = {
        NONE, ENABLED
    };

    private final int value;

    private final String name;

    private AuditLevel(int value, String name) {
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
    public static AuditLevel getInstanceFromInt(int value) {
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
