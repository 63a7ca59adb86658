package com.fentanix.api.constants;

/**
 * Kind of a choice list element.
 */
public final class ChoiceType implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    public static final ChoiceType MIDNODE_INTEGER = new ChoiceType(2, "MIDNODE_INTEGER");
    public static final ChoiceType MIDNODE_STRING = new ChoiceType(3, "MIDNODE_STRING");

    private static final ChoiceType[] VALUES = {
        MIDNODE_INTEGER, MIDNODE_STRING
    };

    private final int value;

    private final String name;

    private ChoiceType(int value, String name) {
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
    public static ChoiceType getInstanceFromInt(int value) {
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
