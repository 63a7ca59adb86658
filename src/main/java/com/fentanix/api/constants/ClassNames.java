/*
 * Holds string names of system classes as constants; the private constructor blocks instantiation.
 */
package com.fentanix.api.constants;

/**
 * Symbolic names of system classes.
 */
public final class ClassNames {

    private ClassNames() {
    }

    public static final String CUSTOM_OBJECT = "CustomObject";
    public static final String VERSION_SERIES = "VersionSeries";
}
