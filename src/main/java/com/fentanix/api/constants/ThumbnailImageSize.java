package com.fentanix.api.constants;

/**
 * Size of generated thumbnails.
 */
public final class ThumbnailImageSize implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    public static final ThumbnailImageSize SMALL = new ThumbnailImageSize(0, "SMALL");
    public static final ThumbnailImageSize MEDIUM = new ThumbnailImageSize(1, "MEDIUM");
    public static final ThumbnailImageSize LARGE = new ThumbnailImageSize(2, "LARGE");

    private static final ThumbnailImageSize[] VALUES = {
        SMALL, MEDIUM, LARGE
    };

    private final int value;

    private final String name;

    private ThumbnailImageSize(int value, String name) {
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
    public static ThumbnailImageSize getInstanceFromInt(int value) {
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
