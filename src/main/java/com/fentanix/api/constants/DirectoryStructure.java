package com.fentanix.api.constants;

/**
 * Packed directory structure of a file store: small or large.
 */
public final class DirectoryStructure implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    public static final DirectoryStructure DIRECTORY_STRUCTURE_SMALL = new DirectoryStructure(94465, "DIRECTORY_STRUCTURE_SMALL");
    public static final DirectoryStructure DIRECTORY_STRUCTURE_LARGE = new DirectoryStructure(94546, "DIRECTORY_STRUCTURE_LARGE");

    private static final DirectoryStructure[] VALUES = {
        DIRECTORY_STRUCTURE_SMALL, DIRECTORY_STRUCTURE_LARGE
    };

    private final int value;

    private final String name;

    private DirectoryStructure(int value, String name) {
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
    public static DirectoryStructure getInstanceFromInt(int value) {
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
