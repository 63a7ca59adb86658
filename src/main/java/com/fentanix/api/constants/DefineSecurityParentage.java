package com.fentanix.api.constants;

/**
 * Whether a filing defines the security parent.
 */
public final class DefineSecurityParentage implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    public static final DefineSecurityParentage DO_NOT_DEFINE_SECURITY_PARENTAGE = new DefineSecurityParentage(0, "DO_NOT_DEFINE_SECURITY_PARENTAGE");

    private static final DefineSecurityParentage[] VALUES = {
        DO_NOT_DEFINE_SECURITY_PARENTAGE
    };

    private final int value;

    private final String name;

    private DefineSecurityParentage(int value, String name) {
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
    public static DefineSecurityParentage getInstanceFromInt(int value) {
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
