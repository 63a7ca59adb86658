/*
 * Defines named single-bit int values that are or'ed together to build access masks such as those
 * in AccessLevel. NONE is zero, and every other constant is a distinct power of two. So a mask
 * and'ed with a right's getValue is nonzero exactly when the mask holds that right. The private
 * constructor makes the listed constants the only instances, so they can be compared by identity.
 */
package com.fentanix.api.constants;

/**
 * Single access right bits of an access mask.
 */
public final class AccessRight {

    /**
     * Zero sets no bit, so or'ing it into a mask leaves the mask unchanged.
     */
    public static final AccessRight NONE = new AccessRight(0, "NONE");
    public static final AccessRight READ = new AccessRight(1, "READ");
    public static final AccessRight WRITE = new AccessRight(2, "WRITE");
    /**
     * No constant has the value 8; the next right after 4 is 16.
     */
    public static final AccessRight MAJOR_VERSION = new AccessRight(4, "MAJOR_VERSION");
    public static final AccessRight LINK = new AccessRight(16, "LINK");
    public static final AccessRight UNLINK = new AccessRight(32, "UNLINK");
    public static final AccessRight MINOR_VERSION = new AccessRight(64, "MINOR_VERSION");
    public static final AccessRight VIEW_CONTENT = new AccessRight(128, "VIEW_CONTENT");
    public static final AccessRight CREATE_INSTANCE = new AccessRight(256, "CREATE_INSTANCE");
    public static final AccessRight CREATE_CHILD = new AccessRight(512, "CREATE_CHILD");
    public static final AccessRight CHANGE_STATE = new AccessRight(1024, "CHANGE_STATE");
    public static final AccessRight PUBLISH = new AccessRight(2048, "PUBLISH");
    public static final AccessRight RESERVED12 = new AccessRight(4096, "RESERVED12");
    public static final AccessRight RESERVED13 = new AccessRight(8192, "RESERVED13");
    /**
     * The values jump from 8192 to 65536, so no constant here uses 16384 or 32768.
     */
    public static final AccessRight DELETE = new AccessRight(65536, "DELETE");
    public static final AccessRight READ_ACL = new AccessRight(131072, "READ_ACL");
    public static final AccessRight WRITE_ACL = new AccessRight(262144, "WRITE_ACL");
    public static final AccessRight WRITE_OWNER = new AccessRight(524288, "WRITE_OWNER");
    public static final AccessRight CONNECT = new AccessRight(1048576, "CONNECT");
    public static final AccessRight STORE_OBJECTS = new AccessRight(2097152, "STORE_OBJECTS");
    public static final AccessRight MODIFY_OBJECTS = new AccessRight(4194304, "MODIFY_OBJECTS");
    public static final AccessRight REMOVE_OBJECTS = new AccessRight(8388608, "REMOVE_OBJECTS");
    public static final AccessRight WRITE_ANY_OWNER = new AccessRight(16777216, "WRITE_ANY_OWNER");
    public static final AccessRight ADD_MARKING = new AccessRight(33554432, "ADD_MARKING");
    public static final AccessRight REMOVE_MARKING = new AccessRight(67108864, "REMOVE_MARKING");
    public static final AccessRight USE_MARKING = new AccessRight(134217728, "USE_MARKING");
    /**
     * The highest bit is 2^28, below the int sign bit, so or'ing all rights together still gives a
     * positive int.
     */
    public static final AccessRight PRIVILEGED_WRITE = new AccessRight(268435456, "PRIVILEGED_WRITE");

    /**
     * Single bit that getValue returns.
     */
    private final int value;

    /**
     * Label that toString returns; it matches the field name.
     */
    private final String name;

    private AccessRight(int value, String name) {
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
