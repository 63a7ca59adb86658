package com.fentanix.api.constants;

/**
 * Whether retention on a device follows the object's retention.
 */
public final class DeviceRetentionMode implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    public static final DeviceRetentionMode NOT_ALIGNED = new DeviceRetentionMode(0, "NOT_ALIGNED");
    public static final DeviceRetentionMode ALIGNED = new DeviceRetentionMode(1, "ALIGNED");

    private static final DeviceRetentionMode[] VALUES = {
        NOT_ALIGNED, ALIGNED
    };

    private final int value;

    private final String name;

    private DeviceRetentionMode(int value, String name) {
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
    public static DeviceRetentionMode getInstanceFromInt(int value) {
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
