package com.fentanix.api.constants;

/**
 * State of a property value in a property collection.
 */
public final class PropertyState implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    public static final PropertyState VALUE = new PropertyState(1, "VALUE");
    public static final PropertyState NO_VALUE = new PropertyState(2, "NO_VALUE");
    public static final PropertyState REFERENCE = new PropertyState(3, "REFERENCE");
    public static final PropertyState UNEVALUATED = new PropertyState(4, "UNEVALUATED");

    private static final PropertyState[] VALUES = {
        VALUE, NO_VALUE, REFERENCE, UNEVALUATED
    };

    private final int value;

    private final String name;

    private PropertyState(int value, String name) {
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
    public static PropertyState getInstanceFromInt(int value) {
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
