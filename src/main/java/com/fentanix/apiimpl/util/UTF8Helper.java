package com.fentanix.apiimpl.util;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * UTF-8 conversions. {@link #decodeChars(byte[])} returns a char array, not a String, so that a
 * secret can be cleared after use.
 */
public class UTF8Helper
{
    /** Returns the UTF-8 bytes of a string. */
    public static byte[] encode(String s)
    {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    /** Returns the string of UTF-8 bytes. */
    public static String decodeString(byte[] utf8)
    {
        return new String(utf8, StandardCharsets.UTF_8);
    }

    /** Returns the characters of UTF-8 bytes; the intermediate buffer is cleared. */
    public static char[] decodeChars(byte[] utf8)
    {
        CharBuffer cb = StandardCharsets.UTF_8.decode(ByteBuffer.wrap(utf8));
        char[] chars = new char[cb.remaining()];
        cb.get(chars);
        if (cb.hasArray())
            Arrays.fill(cb.array(), '\0');
        return chars;
    }
}
