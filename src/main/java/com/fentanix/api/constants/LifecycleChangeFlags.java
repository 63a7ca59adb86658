package com.fentanix.api.constants;

/**
 * Lifecycle state changes that can be requested.
 */
public final class LifecycleChangeFlags implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    public static final LifecycleChangeFlags PROMOTE = new LifecycleChangeFlags(1048576, "PROMOTE");
    public static final LifecycleChangeFlags DEMOTE = new LifecycleChangeFlags(2097152, "DEMOTE");
    public static final LifecycleChangeFlags SET_EXCEPTION = new LifecycleChangeFlags(3145728, "SET_EXCEPTION");
    public static final LifecycleChangeFlags CLEAR_EXCEPTION = new LifecycleChangeFlags(4194304, "CLEAR_EXCEPTION");

    private static final LifecycleChangeFlags[] VALUES = {
        PROMOTE, DEMOTE, SET_EXCEPTION, CLEAR_EXCEPTION
    };

    private final int value;

    private final String name;

    private LifecycleChangeFlags(int value, String name) {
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
    public static LifecycleChangeFlags getInstanceFromInt(int value) {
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
