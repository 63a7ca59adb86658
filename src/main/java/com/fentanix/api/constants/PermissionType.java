package com.fentanix.api.constants;

/**
 * Kind of an entry of an access permission description.
 */
public final class PermissionType implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    public static final PermissionType RIGHT = new PermissionType(0, "RIGHT");
    public static final PermissionType LEVEL = new PermissionType(1, "LEVEL");
    public static final PermissionType LEVEL_DEFAULT = new PermissionType(2, "LEVEL_DEFAULT");
    public static final PermissionType RIGHT_INHERIT_ONLY = new PermissionType(3, "RIGHT_INHERIT_ONLY");

    private static final PermissionType[] VALUES = {
        RIGHT, LEVEL, LEVEL_DEFAULT, RIGHT_INHERIT_ONLY
    };

    private final int value;

    private final String name;

    private PermissionType(int value, String name) {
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
    public static PermissionType getInstanceFromInt(int value) {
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
