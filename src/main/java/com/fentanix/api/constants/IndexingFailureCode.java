package com.fentanix.api.constants;

/**
 * Why an object could not be indexed. MARKED_AS_SKIPPED is the 0x4000 bit that marks an object
 * as skipped; TIME_OUT is the 0x8000 code of a text extraction that timed out.
 */
public final class IndexingFailureCode implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    public static final IndexingFailureCode OTHER = new IndexingFailureCode(1, "OTHER");
    public static final IndexingFailureCode CONTENT_NOT_FOUND = new IndexingFailureCode(2, "CONTENT_NOT_FOUND");
    public static final IndexingFailureCode UNSUPPORTED_TYPE = new IndexingFailureCode(3, "UNSUPPORTED_TYPE");
    public static final IndexingFailureCode PASSWORD_PROTECTED = new IndexingFailureCode(4, "PASSWORD_PROTECTED");
    public static final IndexingFailureCode MALFORMED = new IndexingFailureCode(5, "MALFORMED");
    public static final IndexingFailureCode NO_TEXT_EXTRACTED = new IndexingFailureCode(6, "NO_TEXT_EXTRACTED");
    public static final IndexingFailureCode TRUNCATED = new IndexingFailureCode(7, "TRUNCATED");
    public static final IndexingFailureCode UNRECOGNIZED_ENCODING = new IndexingFailureCode(8, "UNRECOGNIZED_ENCODING");
    public static final IndexingFailureCode MALFORMED_XML = new IndexingFailureCode(9, "MALFORMED_XML");
    public static final IndexingFailureCode FALLBACK_PARSER_INVOKED = new IndexingFailureCode(10, "FALLBACK_PARSER_INVOKED");
    public static final IndexingFailureCode SIZE_LIMIT_EXCEEDED = new IndexingFailureCode(11, "SIZE_LIMIT_EXCEEDED");
    public static final IndexingFailureCode ENCRYPTED = new IndexingFailureCode(12, "ENCRYPTED");
    public static final IndexingFailureCode PARTIALLY_INDEXED_CONTENT = new IndexingFailureCode(13, "PARTIALLY_INDEXED_CONTENT");
    public static final IndexingFailureCode CONVERSION_DISABLED = new IndexingFailureCode(14, "CONVERSION_DISABLED");
    public static final IndexingFailureCode MARKED_AS_SKIPPED = new IndexingFailureCode(16384, "MARKED_AS_SKIPPED");
    public static final IndexingFailureCode TIME_OUT = new IndexingFailureCode(32768, "TIME_OUT");

    private static final IndexingFailureCode[] VALUES = {
        OTHER, CONTENT_NOT_FOUND, UNSUPPORTED_TYPE, PASSWORD_PROTECTED, MALFORMED, NO_TEXT_EXTRACTED, TRUNCATED, UNRECOGNIZED_ENCODING, MALFORMED_XML, FALLBACK_PARSER_INVOKED, SIZE_LIMIT_EXCEEDED, ENCRYPTED, PARTIALLY_INDEXED_CONTENT, CONVERSION_DISABLED, MARKED_AS_SKIPPED, TIME_OUT
    };

    private final int value;

    private final String name;

    private IndexingFailureCode(int value, String name) {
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
    public static IndexingFailureCode getInstanceFromInt(int value) {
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
