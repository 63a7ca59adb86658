package com.fentanix.api.constants;

/**
 * Direction of replication.
 */
public final class ReplicationDirection implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    public static final ReplicationDirection INBOUND = new ReplicationDirection(1, "INBOUND");
    public static final ReplicationDirection OUTBOUND = new ReplicationDirection(2, "OUTBOUND");
    public static final ReplicationDirection BOTH = new ReplicationDirection(3, "BOTH");

    private static final ReplicationDirection[] VALUES = {
        INBOUND, OUTBOUND, BOTH
    };

    private final int value;

    private final String name;

    private ReplicationDirection(int value, String name) {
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
    public static ReplicationDirection getInstanceFromInt(int value) {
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
