package com.fentanix.api.constants;

/**
 * Kind of summary kept by content based retrieval: none, static or dynamic.
 */
public final class CBRSummaryType implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    public static final CBRSummaryType NONE = new CBRSummaryType(0, "NONE");
    public static final CBRSummaryType STATIC = new CBRSummaryType(1, "STATIC");
    public static final CBRSummaryType DYNAMIC = new CBRSummaryType(2, "DYNAMIC");

    private static final CBRSummaryType[] VALUES = {
        NONE, STATIC, DYNAMIC
    };

    private final int value;

    private final String name;

    private CBRSummaryType(int value, String name) {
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
    public static CBRSummaryType getInstanceFromInt(int value) {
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
