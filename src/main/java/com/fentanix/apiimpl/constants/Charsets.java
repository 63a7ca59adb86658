package com.fentanix.apiimpl.constants;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * The character set the engine uses for its own text in bytes: UTF-8, independent of the
 * platform default.
 */
public final class Charsets {

    /** Name of the UTF-8 character set, for the readers and writers that take a name. */
    public static final String CHARSET_UTF_8 = "UTF-8";

    private static final Charset UTF8 = StandardCharsets.UTF_8;

    private Charsets() {
    }

    public static Charset getUTF8Encoding() {
        return UTF8;
    }

    /** @return the UTF-8 bytes of the string, or null for null */
    public static byte[] getBytes(String s) {
        return s == null ? null : s.getBytes(UTF8);
    }
}
