package com.fentanix.api.constants;

/**
 * What a text search server is used for.
 */
public final class TextSearchServerMode implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    public static final TextSearchServerMode INDEX_AND_SEARCH = new TextSearchServerMode(0, "INDEX_AND_SEARCH");
    public static final TextSearchServerMode INDEX = new TextSearchServerMode(1, "INDEX");
    public static final TextSearchServerMode SEARCH = new TextSearchServerMode(2, "SEARCH");

    private static final TextSearchServerMode[] VALUES = {
        INDEX_AND_SEARCH, INDEX, SEARCH
    };

    private final int value;

    private final String name;

    private TextSearchServerMode(int value, String name) {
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
    public static TextSearchServerMode getInstanceFromInt(int value) {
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
