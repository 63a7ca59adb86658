package com.fentanix.api.constants;

/**
 * Where an access permission comes from; the getValue() of the first four indexes per-source arrays.
 */
public final class PermissionSource implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    public static final PermissionSource SOURCE_DIRECT = new PermissionSource(0, "SOURCE_DIRECT");
    public static final PermissionSource SOURCE_DEFAULT = new PermissionSource(1, "SOURCE_DEFAULT");
    public static final PermissionSource SOURCE_TEMPLATE = new PermissionSource(2, "SOURCE_TEMPLATE");
    public static final PermissionSource SOURCE_PARENT = new PermissionSource(3, "SOURCE_PARENT");
    public static final PermissionSource PROXY = new PermissionSource(255, "PROXY");

    private static final PermissionSource[] VALUES = {
        SOURCE_DIRECT, SOURCE_DEFAULT, SOURCE_TEMPLATE, SOURCE_PARENT, PROXY
    };

    private final int value;

    private final String name;

    private PermissionSource(int value, String name) {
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
    public static PermissionSource getInstanceFromInt(int value) {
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
