package com.fentanix.api.constants;

/**
 * Sort order of a principal search.
 */
public final class PrincipalSearchSortType implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    public static final PrincipalSearchSortType NONE = new PrincipalSearchSortType(0, "NONE");
    public static final PrincipalSearchSortType ASCENDING = new PrincipalSearchSortType(1, "ASCENDING");
    public static final PrincipalSearchSortType DESCENDING = new PrincipalSearchSortType(2, "DESCENDING");

    private static final PrincipalSearchSortType[] VALUES = {
        NONE, ASCENDING, DESCENDING
    };

    private final int value;

    private final String name;

    private PrincipalSearchSortType(int value, String name) {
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
    public static PrincipalSearchSortType getInstanceFromInt(int value) {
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
