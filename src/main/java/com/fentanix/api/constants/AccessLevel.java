/*
 * Defines a fixed set of named int access masks: getValue gives a constant's mask and toString its
 * label. Because the constructor is private, the listed constants are the only instances, so they
 * can be compared by identity.
 */
package com.fentanix.api.constants;

/**
 * Combined access masks granted as one level; the values are AccessRight bits or'ed together.
 */
public final class AccessLevel {

    public static final AccessLevel FULL_CONTROL_ANNOTATION = new AccessLevel(983427, "FULL_CONTROL_ANNOTATION");
    public static final AccessLevel FULL_CONTROL_CLASS_DEF = new AccessLevel(983827, "FULL_CONTROL_CLASS_DEF");
    public static final AccessLevel FULL_CONTROL_CUSTOM = new AccessLevel(995603, "FULL_CONTROL_CUSTOM");
    public static final AccessLevel FULL_CONTROL_DEFAULT = new AccessLevel(995587, "FULL_CONTROL_DEFAULT");
    public static final AccessLevel FULL_CONTROL_DOCUMENT = new AccessLevel(998903, "FULL_CONTROL_DOCUMENT");
    public static final AccessLevel FULL_CONTROL_FOLDER = new AccessLevel(999415, "FULL_CONTROL_FOLDER");
    public static final AccessLevel FULL_CONTROL_OBJECT_STORE = new AccessLevel(569769984, "FULL_CONTROL_OBJECT_STORE");
    /**
     * The mask 131073 is READ_ACL (131072) or'ed with READ (1).
     */
    public static final AccessLevel READ = new AccessLevel(131073, "READ");
    public static final AccessLevel USE_OBJECT_STORE = new AccessLevel(15728640, "USE_OBJECT_STORE");
    /**
     * The mask 131201 adds VIEW_CONTENT (128) to the READ mask: 131072 + 128 + 1.
     */
    public static final AccessLevel VIEW = new AccessLevel(131201, "VIEW");
    public static final AccessLevel WRITE_FOLDER = new AccessLevel(135159, "WRITE_FOLDER");

    /**
     * Combined mask that getValue returns.
     */
    private final int value;

    /**
     * Label that toString returns; for each constant it matches the constant's field name.
     */
    private final String name;

    private AccessLevel(int value, String name) {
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
}
