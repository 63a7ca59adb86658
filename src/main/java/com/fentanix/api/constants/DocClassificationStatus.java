package com.fentanix.api.constants;

/**
 * Classification state of a document.
 */
public final class DocClassificationStatus implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    public static final DocClassificationStatus NOT_CLASSIFIED = new DocClassificationStatus(0, "NOT_CLASSIFIED");
    public static final DocClassificationStatus CLASSIFICATION_COMPLETE = new DocClassificationStatus(2, "CLASSIFICATION_COMPLETE");

    private static final DocClassificationStatus[] VALUES = {
        NOT_CLASSIFIED, CLASSIFICATION_COMPLETE
    };

    private final int value;

    private final String name;

    private DocClassificationStatus(int value, String name) {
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
    public static DocClassificationStatus getInstanceFromInt(int value) {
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
