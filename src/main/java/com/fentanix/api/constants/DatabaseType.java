package com.fentanix.api.constants;

/**
 * Database product of an object store or the GCD.
 */
public final class DatabaseType implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    public static final DatabaseType MSSQL = new DatabaseType(1, "MSSQL");
    public static final DatabaseType ORACLE = new DatabaseType(2, "ORACLE");
    public static final DatabaseType DB2 = new DatabaseType(3, "DB2");

    private static final DatabaseType[] VALUES = {
        MSSQL, ORACLE, DB2
    };

    private final int value;

    private final String name;

    private DatabaseType(int value, String name) {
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
    public static DatabaseType getInstanceFromInt(int value) {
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
