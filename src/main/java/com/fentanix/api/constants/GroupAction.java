package com.fentanix.api.constants;

/**
 * How the terms of a content search item are combined.
 */
public final class GroupAction implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    public static final GroupAction NONE = new GroupAction(0, "NONE");
    public static final GroupAction ANY = new GroupAction(1, "ANY");
    public static final GroupAction ALL = new GroupAction(2, "ALL");

    private static final GroupAction[] VALUES = {
        NONE, ANY, ALL
    };

    private final int value;

    private final String name;

    private GroupAction(int value, String name) {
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
    public static GroupAction getInstanceFromInt(int value) {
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
