package com.fentanix.api.constants;

/**
 * Cardinality of a property.
 */
public final class Cardinality implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    public static final Cardinality SINGLE = new Cardinality(0, "SINGLE");
    public static final Cardinality ENUM = new Cardinality(1, "ENUM");
    public static final Cardinality LIST = new Cardinality(2, "LIST");

    private static final Cardinality[] VALUES = {
        SINGLE, ENUM, LIST
    };

    private final int value;

    private final String name;

    private Cardinality(int value, String name) {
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
    public static Cardinality getInstanceFromInt(int value) {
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
