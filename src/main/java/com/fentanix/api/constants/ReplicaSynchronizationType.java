package com.fentanix.api.constants;

/**
 * Role of a storage device connection in replica synchronization.
 */
public final class ReplicaSynchronizationType implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    public static final ReplicaSynchronizationType PRIMARY = new ReplicaSynchronizationType(0, "PRIMARY");
    public static final ReplicaSynchronizationType SECONDARY = new ReplicaSynchronizationType(1, "SECONDARY");
    public static final ReplicaSynchronizationType ASYNCHRONOUS = new ReplicaSynchronizationType(2, "ASYNCHRONOUS");

    private static final ReplicaSynchronizationType[] VALUES = {
        PRIMARY, SECONDARY, ASYNCHRONOUS
    };

    private final int value;

    private final String name;

    private ReplicaSynchronizationType(int value, String name) {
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
    public static ReplicaSynchronizationType getInstanceFromInt(int value) {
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
