package com.fentanix.apiimpl.constants;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * How the security of an object reaches the objects that name it in a property: not at all,
 * as a security proxy, pulled from a security parent, or not yet known but worth caching.
 * The values are those of a property's security propagation (0 none, 2 pull, 8 proxy), and 16
 * for a lookup made without one.
 */
public final class SecurityPropagation implements Serializable {

    /** Filled by the constructor, so it must stand above the constants. */
    private static final Map instances = new HashMap();

    private final int value;

    private SecurityPropagation(int value) {
        this.value = value;
        instances.put(Integer.valueOf(value), this);
    }

    public static final SecurityPropagation PROPAGATION_NONE = new SecurityPropagation(0);
    public static final SecurityPropagation PROPAGATION_PROXY = new SecurityPropagation(8);
    public static final SecurityPropagation PROPAGATION_PULL = new SecurityPropagation(2);
    public static final SecurityPropagation PROPAGATION_UNDETERMINED_BUT_CACHE = new SecurityPropagation(16);

    public int getValue() {
        return value;
    }

    public static SecurityPropagation getInstanceFromInt(int value) {
        return (SecurityPropagation) ToInstance.toInstance(instances, value);
    }

    public String toString() {
        return ToString.toString(this);
    }
}
