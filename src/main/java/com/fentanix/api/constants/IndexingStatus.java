package com.fentanix.api.constants;

/**
 * State of a text search index.
 */
public final class IndexingStatus implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    public static final IndexingStatus NORMAL = new IndexingStatus(0, "NORMAL");
    public static final IndexingStatus REPLACING = new IndexingStatus(1, "REPLACING");
    public static final IndexingStatus REBALANCING = new IndexingStatus(2, "REBALANCING");
    public static final IndexingStatus RESYNCHING = new IndexingStatus(3, "RESYNCHING");

    private static final IndexingStatus[] VALUES = {
        NORMAL, REPLACING, REBALANCING, RESYNCHING
    };

    private final int value;

    private final String name;

    private IndexingStatus(int value, String name) {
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
    public static IndexingStatus getInstanceFromInt(int value) {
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
