package com.fentanix.api.constants;

/**
 * Day of the week of a timeslot.
 */
public final class Weekday implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    public static final Weekday SUNDAY = new Weekday(0, "SUNDAY");
    public static final Weekday MONDAY = new Weekday(1, "MONDAY");
    public static final Weekday TUESDAY = new Weekday(2, "TUESDAY");
    public static final Weekday WEDNESDAY = new Weekday(3, "WEDNESDAY");
    public static final Weekday THURSDAY = new Weekday(4, "THURSDAY");
    public static final Weekday FRIDAY = new Weekday(5, "FRIDAY");
    public static final Weekday SATURDAY = new Weekday(6, "SATURDAY");

    private static final Weekday[] VALUES = {
        SUNDAY, MONDAY, TUESDAY, WEDNESDAY, THURSDAY, FRIDAY, SATURDAY
    };

    private final int value;

    private final String name;

    private Weekday(int value, String name) {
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
    public static Weekday getInstanceFromInt(int value) {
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
