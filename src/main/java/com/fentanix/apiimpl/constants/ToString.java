package com.fentanix.apiimpl.constants;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Builds the printable name of a constant of a typesafe-enum class: the name of the public
 * static field of its class that holds it.
 */
public final class ToString {

    private ToString() {
    }

    public static String toString(Object constant) {
        Field[] fields = constant.getClass().getFields();
        for (int i = 0; i < fields.length; i++) {
            Field f = fields[i];
            if (Modifier.isStatic(f.getModifiers()) && f.getType() == constant.getClass()) {
                try {
                    if (f.get(null) == constant)
                        return f.getName();
                } catch (IllegalAccessException e) {
                    // not readable: try the next field
                }
            }
        }
        return constant.getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(constant));
    }
}
