package com.fentanix.api.constants;

/**
 * Data type of a property; the *_AS_INT constants carry the same values for switch statements.
 */
public final class TypeID implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    public static final TypeID BINARY = new TypeID(1, "BINARY");
    public static final TypeID BOOLEAN = new TypeID(2, "BOOLEAN");
    public static final TypeID DATE = new TypeID(3, "DATE");
    public static final TypeID DOUBLE = new TypeID(4, "DOUBLE");
    public static final TypeID GUID = new TypeID(5, "GUID");
    public static final TypeID LONG = new TypeID(6, "LONG");
    public static final TypeID OBJECT = new TypeID(7, "OBJECT");
    public static final TypeID STRING = new TypeID(8, "STRING");

    public static final int BINARY_AS_INT = 1;
    public static final int BOOLEAN_AS_INT = 2;
    public static final int DATE_AS_INT = 3;
    public static final int DOUBLE_AS_INT = 4;
    public static final int GUID_AS_INT = 5;
    public static final int LONG_AS_INT = 6;
    public static final int OBJECT_AS_INT = 7;
    public static final int STRING_AS_INT = 8;

    private static final TypeID[] VALUES = {
        BINARY, BOOLEAN, DATE, DOUBLE, GUID, LONG, OBJECT, STRING
    };

    private final int value;

    private final String name;

    private TypeID(int value, String name) {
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
    public static TypeID getInstanceFromInt(int value) {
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
