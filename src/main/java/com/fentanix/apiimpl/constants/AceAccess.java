package com.fentanix.apiimpl.constants;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Access type of a stored access control entry. The value is kept in the top two bits of the
 * packed ACE header, so it ranges from 0 to 3.
 */
public final class AceAccess implements Serializable {

    /** Filled by the constructor, so it must stand above the constants. */
    private static final Map instances = new HashMap();

    private final int value;

    private AceAccess(int value) {
        this.value = value;
        instances.put(Integer.valueOf(value), this);
    }

    public static final AceAccess ACE_ACCESS_ALLOW = new AceAccess(1);
    public static final AceAccess ACE_ACCESS_DENY = new AceAccess(2);
    public static final AceAccess ACE_ACCESS_MANDATORY = new AceAccess(3);

    public int getValue() {
        return value;
    }

    public static AceAccess getInstanceFromInt(int value) {
        return (AceAccess) ToInstance.toInstance(instances, value);
    }

    public String toString() {
        return ToString.toString(this);
    }
}
