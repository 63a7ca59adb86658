package com.fentanix.apiimpl.util;

/**
 * Base64 (RFC 4648, standard alphabet, with padding) encoding and decoding.
 */
public class Base64
{
    /** Returns the base64 text of the bytes. */
    public static String encode(byte[] data)
    {
        return java.util.Base64.getEncoder().encodeToString(data);
    }

    /**
     * Returns the bytes of a base64 text. Line breaks and other whitespace in the text are
     * ignored.
     * @throws IllegalArgumentException if the text is not base64
     */
    public static byte[] decode(String text)
    {
        return java.util.Base64.getMimeDecoder().decode(text);
    }
}
