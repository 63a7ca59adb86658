package com.fentanix.api.constants;

/**
 * Modifier of a content search term.
 */
public final class SearchModifier implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    public static final SearchModifier FUZZY = new SearchModifier(1, "FUZZY");
    public static final SearchModifier PROXIMITY = new SearchModifier(2, "PROXIMITY");
    public static final SearchModifier BOOST = new SearchModifier(3, "BOOST");

    private static final SearchModifier[] VALUES = {
        FUZZY, PROXIMITY, BOOST
    };

    private final int value;

    private final String name;

    private SearchModifier(int value, String name) {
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
    public static SearchModifier getInstanceFromInt(int value) {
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
