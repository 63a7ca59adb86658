/*
 * Defines eight integrity option constants, each pairing one bit of an int mask with its name; the
 * private constructor keeps these the only instances, so == compares them.
 */
package com.fentanix.api.constants;

/**
 * Content integrity option bits of a storage area.
 */
public final class ContentIntegrityOption {

    /**
     * Values run 1, 2, 4 up to 128, one bit each, so options combine by OR: VALIDATE_ON_CREATION
     * with COMPUTE_CONTENT_SIGNATURE gives 1 | 8 = 9, and mask & 8 tests for the second.
     */
    public static final ContentIntegrityOption VALIDATE_ON_CREATION = new ContentIntegrityOption(1, "VALIDATE_ON_CREATION");
    public static final ContentIntegrityOption VALIDATE_ON_RETRIEVAL = new ContentIntegrityOption(2, "VALIDATE_ON_RETRIEVAL");
    public static final ContentIntegrityOption AUTO_REPAIR_ON_RETRIEVAL = new ContentIntegrityOption(4, "AUTO_REPAIR_ON_RETRIEVAL");
    public static final ContentIntegrityOption COMPUTE_CONTENT_SIGNATURE = new ContentIntegrityOption(8, "COMPUTE_CONTENT_SIGNATURE");
    public static final ContentIntegrityOption VERIFY_SIGNATURE_ON_CREATION = new ContentIntegrityOption(16, "VERIFY_SIGNATURE_ON_CREATION");
    public static final ContentIntegrityOption VERIFY_SIGNATURE_ON_RETRIEVAL = new ContentIntegrityOption(32, "VERIFY_SIGNATURE_ON_RETRIEVAL");
    public static final ContentIntegrityOption AUTO_REPAIR_ON_VALIDATE_CONTENT = new ContentIntegrityOption(64, "AUTO_REPAIR_ON_VALIDATE_CONTENT");
    public static final ContentIntegrityOption VERIFY_SIGNATURE_ON_VALIDATE_CONTENT = new ContentIntegrityOption(128, "VERIFY_SIGNATURE_ON_VALIDATE_CONTENT");

    /**
     * A new constant needs a power of two not yet used, 256 or above, to keep masks unambiguous.
     */
    private final int value;

    private final String name;

    private ContentIntegrityOption(int value, String name) {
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
