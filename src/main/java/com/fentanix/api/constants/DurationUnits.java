package com.fentanix.api.constants;

/**
 * Units of a retention period.
 */
public final class DurationUnits implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    public static final DurationUnits SECONDS = new DurationUnits(1, "SECONDS");
    public static final DurationUnits MINUTES = new DurationUnits(2, "MINUTES");
    public static final DurationUnits HOURS = new DurationUnits(3, "HOURS");
    public static final DurationUnits DAYS = new DurationUnits(4, "DAYS");
    public static final DurationUnits WEEKS = new DurationUnits(5, "WEEKS");
    public static final DurationUnits MONTHS = new DurationUnits(6, "MONTHS");
    public static final DurationUnits YEARS = new DurationUnits(7, "YEARS");

    private static final DurationUnits[] VALUES = {
        SECONDS, MINUTES, HOURS, DAYS, WEEKS, MONTHS, YEARS
    };

    private final int value;

    private final String name;

    private DurationUnits(int value, String name) {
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
    public static DurationUnits getInstanceFromInt(int value) {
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
