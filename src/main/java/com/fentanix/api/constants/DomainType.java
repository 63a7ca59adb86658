package com.fentanix.api.constants;

/**
 * Kind of a domain.
 */
public final class DomainType implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    public static final DomainType STANDALONE = new DomainType(0, "STANDALONE");
    public static final DomainType MASTER = new DomainType(1, "MASTER");
    public static final DomainType TENANT = new DomainType(2, "TENANT");

    private static final DomainType[] VALUES = {
        STANDALONE, MASTER, TENANT
    };

    private final int value;

    private final String name;

    private DomainType(int value, String name) {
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
    public static DomainType getInstanceFromInt(int value) {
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
