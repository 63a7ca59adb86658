package com.fentanix.api.constants;

/**
 * Publishing state of a publication.
 */
public final class PublishingStatus implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    public static final PublishingStatus PUBLISHING_IN_QUEUE = new PublishingStatus(1, "PUBLISHING_IN_QUEUE");
    public static final PublishingStatus PUBLISHING_IN_WORK = new PublishingStatus(2, "PUBLISHING_IN_WORK");
    public static final PublishingStatus PUBLISHING_DELETING = new PublishingStatus(5, "PUBLISHING_DELETING");

    private static final PublishingStatus[] VALUES = {
        PUBLISHING_IN_QUEUE, PUBLISHING_IN_WORK, PUBLISHING_DELETING
    };

    private final int value;

    private final String name;

    private PublishingStatus(int value, String name) {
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
    public static PublishingStatus getInstanceFromInt(int value) {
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
