package com.fentanix.api.constants;

/**
 * Status of a storage or index resource.
 */
public final class ResourceStatus implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    public static final ResourceStatus OPEN = new ResourceStatus(0, "OPEN");
    public static final ResourceStatus CLOSED = new ResourceStatus(1, "CLOSED");
    public static final ResourceStatus FULL = new ResourceStatus(2, "FULL");
    public static final ResourceStatus STANDBY = new ResourceStatus(3, "STANDBY");
    public static final ResourceStatus UNAVAILABLE = new ResourceStatus(4, "UNAVAILABLE");

    private static final ResourceStatus[] VALUES = {
        OPEN, CLOSED, FULL, STANDBY, UNAVAILABLE
    };

    private final int value;

    private final String name;

    private ResourceStatus(int value, String name) {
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
    public static ResourceStatus getInstanceFromInt(int value) {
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
