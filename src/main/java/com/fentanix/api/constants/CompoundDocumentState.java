package com.fentanix.api.constants;

/**
 * Whether a document takes part in compound documents.
 */
public final class CompoundDocumentState implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    public static final CompoundDocumentState STANDARD_DOCUMENT = new CompoundDocumentState(0, "STANDARD_DOCUMENT");
    public static final CompoundDocumentState COMPOUND_DOCUMENT = new CompoundDocumentState(1, "COMPOUND_DOCUMENT");

    private static final CompoundDocumentState[] VALUES = {
        STANDARD_DOCUMENT, COMPOUND_DOCUMENT
    };

    private final int value;

    private final String name;

    private CompoundDocumentState(int value, String name) {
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
    public static CompoundDocumentState getInstanceFromInt(int value) {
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
