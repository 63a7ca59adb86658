package com.fentanix.api.constants;

/**
 * Color of generated thumbnails.
 */
public final class ThumbnailImageColor implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    public static final ThumbnailImageColor COLOR = new ThumbnailImageColor(0, "COLOR");
    public static final ThumbnailImageColor GRAY_SCALE = new ThumbnailImageColor(1, "GRAY_SCALE");
    public static final ThumbnailImageColor BLACK_AND_WHITE = new ThumbnailImageColor(2, "BLACK_AND_WHITE");

    private static final ThumbnailImageColor[] VALUES = {
        COLOR, GRAY_SCALE, BLACK_AND_WHITE
    };

    private final int value;

    private final String name;

    private ThumbnailImageColor(int value, String name) {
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
    public static ThumbnailImageColor getInstanceFromInt(int value) {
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
