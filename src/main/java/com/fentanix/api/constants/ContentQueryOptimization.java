package com.fentanix.api.constants;

/**
 * Order in which a combined content and property search is run.
 */
public final class ContentQueryOptimization implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    public static final ContentQueryOptimization NONE = new ContentQueryOptimization(0, "NONE");
    public static final ContentQueryOptimization DB_FIRST = new ContentQueryOptimization(1, "DB_FIRST");
    public static final ContentQueryOptimization CONTENT_FIRST = new ContentQueryOptimization(2, "CONTENT_FIRST");
    public static final ContentQueryOptimization DYNAMIC_THRESHOLD = new ContentQueryOptimization(3, "DYNAMIC_THRESHOLD");

    private static final ContentQueryOptimization[] VALUES = {
        NONE, DB_FIRST, CONTENT_FIRST, DYNAMIC_THRESHOLD
    };

    private final int value;

    private final String name;

    private ContentQueryOptimization(int value, String name) {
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
    public static ContentQueryOptimization getInstanceFromInt(int value) {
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
