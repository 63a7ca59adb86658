package com.fentanix.apiimpl.constants;

import java.util.Map;

/**
 * Finds the constant of an int-valued type by its value, for the types' getInstanceFromInt.
 */
public final class ToInstance {

    private ToInstance() {
    }

    /**
     * @param instances the type's map from Integer value to constant
     * @param value the value to look up
     * @return the constant with that value
     * @throws IllegalArgumentException when no constant has the value
     */
    public static Object toInstance(Map instances, int value) {
        Object o = instances.get(Integer.valueOf(value));
        if (o == null)
            throw new IllegalArgumentException("No constant with value " + value);
        return o;
    }
}
