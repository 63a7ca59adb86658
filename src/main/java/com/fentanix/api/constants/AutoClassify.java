package com.fentanix.api.constants;

/**
 * Whether a checkin classifies the document automatically.
 */
public final class AutoClassify implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    public static final AutoClassify DO_NOT_AUTO_CLASSIFY = new AutoClassify(0, "DO_NOT_AUTO_CLASSIFY");

    private static final AutoClassify[] VALUES = {
        DO_NOT_AUTO_CLASSIFY
    };

    private final int value;

    private final String name;

    private AutoClassify(int value, String name) {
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
    public static AutoClassify getInstanceFromInt(int value) {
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
