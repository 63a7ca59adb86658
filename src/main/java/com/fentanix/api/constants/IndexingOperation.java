package com.fentanix.api.constants;

/**
 * Operation an index request asks for.
 */
public final class IndexingOperation implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    public static final IndexingOperation SKIP = new IndexingOperation(4, "SKIP");

    private static final IndexingOperation[] VALUES = {
        SKIP
    };

    private final int value;

    private final String name;

    private IndexingOperation(int value, String name) {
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
    public static IndexingOperation getInstanceFromInt(int value) {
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
