package com.fentanix.api.constants;

/**
 * Image format of generated thumbnails.
 */
public final class ThumbnailImageFormat implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    public static final ThumbnailImageFormat PNG = new ThumbnailImageFormat(0, "PNG");
    public static final ThumbnailImageFormat JPEG = new ThumbnailImageFormat(1, "JPEG");
    public static final ThumbnailImageFormat GIF = new ThumbnailImageFormat(2, "GIF");

    private static final ThumbnailImageFormat[] VALUES = {
        PNG, JPEG, GIF
    };

    private final int value;

    private final String name;

    private ThumbnailImageFormat(int value, String name) {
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
    public static ThumbnailImageFormat getInstanceFromInt(int value) {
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
