package com.fentanix.api.constants;

/**
 * Kind of content search engine of an object store.
 */
public final class CBRSearchType implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    public static final CBRSearchType NONE = new CBRSearchType(0, "NONE");
    public static final CBRSearchType VERITY = new CBRSearchType(1, "VERITY");
    public static final CBRSearchType TEXT_SEARCH = new CBRSearchType(2, "TEXT_SEARCH");

    private static final CBRSearchType[] VALUES = {
        NONE, VERITY, TEXT_SEARCH
    };

    private final int value;

    private final String name;

    private CBRSearchType(int value, String name) {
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
    public static CBRSearchType getInstanceFromInt(int value) {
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
