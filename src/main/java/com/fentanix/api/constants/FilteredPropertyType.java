package com.fentanix.api.constants;

/**
 * Property types a property filter can select: the tens of the value give the cardinality (1 single,
 * 2 enum, 3 list), the units the TypeID value; CONTENT_DATA (40) selects the content
 * of content-carrying properties. toString() gives the type name that a filter element
 * carries ("*", "!Object", "SingletonString", "ListOfId", ...).
 */
public final class FilteredPropertyType implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    public static final FilteredPropertyType ANY = new FilteredPropertyType(1, "*");
    public static final FilteredPropertyType ANY_NON_OBJECT = new FilteredPropertyType(2, "!Object");
    public static final FilteredPropertyType SINGLETON_BINARY = new FilteredPropertyType(11, "SingletonBinary");
    public static final FilteredPropertyType SINGLETON_BOOLEAN = new FilteredPropertyType(12, "SingletonBoolean");
    public static final FilteredPropertyType SINGLETON_DATE = new FilteredPropertyType(13, "SingletonDateTime");
    public static final FilteredPropertyType SINGLETON_DOUBLE = new FilteredPropertyType(14, "SingletonFloat64");
    public static final FilteredPropertyType SINGLETON_GUID = new FilteredPropertyType(15, "SingletonId");
    public static final FilteredPropertyType SINGLETON_LONG = new FilteredPropertyType(16, "SingletonInteger32");
    public static final FilteredPropertyType SINGLETON_OBJECT = new FilteredPropertyType(17, "SingletonObject");
    public static final FilteredPropertyType SINGLETON_STRING = new FilteredPropertyType(18, "SingletonString");
    public static final FilteredPropertyType ENUM_OF_OBJECT = new FilteredPropertyType(27, "EnumOfObject");
    public static final FilteredPropertyType LIST_OF_BINARY = new FilteredPropertyType(31, "ListOfBinary");
    public static final FilteredPropertyType LIST_OF_BOOLEAN = new FilteredPropertyType(32, "ListOfBoolean");
    public static final FilteredPropertyType LIST_OF_DATE = new FilteredPropertyType(33, "ListOfDateTime");
    public static final FilteredPropertyType LIST_OF_DOUBLE = new FilteredPropertyType(34, "ListOfFloat64");
    public static final FilteredPropertyType LIST_OF_GUID = new FilteredPropertyType(35, "ListOfId");
    public static final FilteredPropertyType LIST_OF_LONG = new FilteredPropertyType(36, "ListOfInteger32");
    public static final FilteredPropertyType LIST_OF_OBJECT = new FilteredPropertyType(37, "ListOfObject");
    public static final FilteredPropertyType LIST_OF_STRING = new FilteredPropertyType(38, "ListOfString");
    public static final FilteredPropertyType CONTENT_DATA = new FilteredPropertyType(40, "ContentData");

    private static final FilteredPropertyType[] VALUES = {
        ANY, ANY_NON_OBJECT, SINGLETON_BINARY, SINGLETON_BOOLEAN, SINGLETON_DATE, SINGLETON_DOUBLE, SINGLETON_GUID, SINGLETON_LONG, SINGLETON_OBJECT, SINGLETON_STRING, ENUM_OF_OBJECT, LIST_OF_BINARY, LIST_OF_BOOLEAN, LIST_OF_DATE, LIST_OF_DOUBLE, LIST_OF_GUID, LIST_OF_LONG, LIST_OF_OBJECT, LIST_OF_STRING, CONTENT_DATA
    };

    private final int value;

    private final String name;

    private FilteredPropertyType(int value, String name) {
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
     * Returns the type name of this constant.
     */
    public String toString() {
        return name;
    }

    /**
     * Returns the constant with the given int value, or null if no constant has that value.
     */
    public static FilteredPropertyType getInstanceFromInt(int value) {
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
