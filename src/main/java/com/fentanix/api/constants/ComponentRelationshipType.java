package com.fentanix.api.constants;

/**
 * Kind of a component relationship: static, dynamic, dynamic by label or URI.
 */
public final class ComponentRelationshipType implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    public static final ComponentRelationshipType STATIC_CR = new ComponentRelationshipType(0, "STATIC_CR");
    public static final ComponentRelationshipType DYNAMIC_CR = new ComponentRelationshipType(1, "DYNAMIC_CR");
    public static final ComponentRelationshipType DYNAMIC_LABEL_CR = new ComponentRelationshipType(2, "DYNAMIC_LABEL_CR");
    public static final ComponentRelationshipType URI_CR = new ComponentRelationshipType(3, "URI_CR");

    private static final ComponentRelationshipType[] VALUES = {
        STATIC_CR, DYNAMIC_CR, DYNAMIC_LABEL_CR, URI_CR
    };

    private final int value;

    private final String name;

    private ComponentRelationshipType(int value, String name) {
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
    public static ComponentRelationshipType getInstanceFromInt(int value) {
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
