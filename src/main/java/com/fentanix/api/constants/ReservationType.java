package com.fentanix.api.constants;

/**
 * Kind of reservation a checkout creates.
 */
public final class ReservationType implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    public static final ReservationType OBJECT_STORE_DEFAULT = new ReservationType(0, "OBJECT_STORE_DEFAULT");
    public static final ReservationType COLLABORATIVE = new ReservationType(16, "COLLABORATIVE");
    public static final ReservationType EXCLUSIVE = new ReservationType(32, "EXCLUSIVE");
    public static final ReservationType REPLICATED = new ReservationType(48, "REPLICATED");

    private static final ReservationType[] VALUES = {
        OBJECT_STORE_DEFAULT, COLLABORATIVE, EXCLUSIVE, REPLICATED
    };

    private final int value;

    private final String name;

    private ReservationType(int value, String name) {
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
    public static ReservationType getInstanceFromInt(int value) {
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
