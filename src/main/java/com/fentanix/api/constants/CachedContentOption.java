package com.fentanix.api.constants;

/**
 * Whether content may be served from a cache.
 */
public final class CachedContentOption implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    public static final CachedContentOption ALLOWED = new CachedContentOption(1, "ALLOWED");
    public static final CachedContentOption CROSS_SITE_ONLY = new CachedContentOption(2, "CROSS_SITE_ONLY");

    private static final CachedContentOption[] VALUES = {
        ALLOWED, CROSS_SITE_ONLY
    };

    private final int value;

    private final String name;

    private CachedContentOption(int value, String name) {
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
    public static CachedContentOption getInstanceFromInt(int value) {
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
