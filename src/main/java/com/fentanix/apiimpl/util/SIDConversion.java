package com.fentanix.apiimpl.util;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;

import java.nio.charset.StandardCharsets;

/**
 * Conversions of security ids (SIDs) between their string form ("S-1-5-21-...") and their binary
 * form (1 byte revision, 1 byte number of subauthorities, 6 bytes authority, big-endian, then each
 * 32-bit subauthority little-endian), and of the unique ids of directory entries that have no SID
 * to SIDs that carry them.
 * <p>
 * A SID that carries a directory id has revision 1, authority bytes 2 to 6 zero and byte 7 a
 * marker ('b' for an id read as a string, 'c' for an id read as binary). From byte 8 on it holds
 * the id bytes (UTF-8 for a string id), padded with 1 to 4 bytes to a whole number of
 * subauthorities; the last padding byte holds the number of padding bytes, the others are zero.
 */
public class SIDConversion
{
    private static final byte MARKER_STRING = 'b';
    private static final byte MARKER_BINARY = 'c';
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    /** Returns whether the string is the string form of a SID. */
    public static boolean isSid(String value)
    {
        return parse(value) != null;
    }

    /** Returns the binary form of a SID string, or null if the string is not a SID. */
    public static byte[] asSidBytesOrNull(String value)
    {
        return parse(value);
    }

    /**
     * Returns the binary form of a SID string.
     * @throws EngineRuntimeException SECURITY_INVALID_SID_STRING if the string is not a SID
     */
    public static byte[] sidStringToSidBinary(String sid)
    {
        byte[] b = parse(sid);
        if (b == null)
            throw new EngineRuntimeException(ExceptionCode.SECURITY_INVALID_SID_STRING, sid);
        return b;
    }

    /**
     * Returns the string form of a binary SID.
     * @throws EngineRuntimeException SECURITY_INVALID_SID_STRING if the bytes are not a SID
     */
    public static String sidBinaryToSidString(byte[] sid)
    {
        if (sid == null || sid.length < 8 || sid.length != 8 + 4 * (sid[1] & 0xff))
            throw new EngineRuntimeException(ExceptionCode.SECURITY_INVALID_SID_STRING,
                                             sid == null ? null : sid.length + " bytes");
        long authority = 0;
        for (int i = 2; i < 8; i++)
            authority = (authority << 8) | (sid[i] & 0xff);
        StringBuilder sb = new StringBuilder("S-");
        sb.append(sid[0] & 0xff).append('-').append(authority);
        int count = sid[1] & 0xff;
        for (int i = 0; i < count; i++)
        {
            int o = 8 + 4 * i;
            long sub = (sid[o] & 0xffL) | ((sid[o + 1] & 0xffL) << 8) | ((sid[o + 2] & 0xffL) << 16)
                       | ((sid[o + 3] & 0xffL) << 24);
            sb.append('-').append(sub);
        }
        return sb.toString();
    }

    /** Returns the SID (binary) that carries a directory id read as a string. */
    public static byte[] ldapIdStringToSidBinary(String ldapId)
    {
        return encode(ldapId.getBytes(StandardCharsets.UTF_8), MARKER_STRING);
    }

    /** Returns the SID (binary) that carries a directory id read as binary. */
    public static byte[] ldapIdBinaryToSid(byte[] ldapId)
    {
        return encode(ldapId, MARKER_BINARY);
    }

    /** Returns the SID string that carries a directory id read as a string. */
    public static String ldapIdToSid(String ldapId)
    {
        return sidBinaryToSidString(ldapIdStringToSidBinary(ldapId));
    }

    /**
     * Returns the directory id a SID string carries, or null if the SID carries none (such as a
     * SID of a Windows domain).
     * @throws EngineRuntimeException SECURITY_INVALID_SID_STRING if the string is not a SID
     */
    public static String sidToLdapId(String sid)
    {
        byte[] id = decode(sidStringToSidBinary(sid));
        return (id == null) ? null : new String(id, StandardCharsets.UTF_8);
    }

    /**
     * Returns the string directory id a binary SID carries, escaped for an LDAP search filter, or
     * null if the SID carries none.
     */
    public static String sidBinaryToLdapIdString(byte[] sid)
    {
        byte[] id = decode(sid);
        return (id == null) ? null : escapeForSearch(new String(id, StandardCharsets.UTF_8), 1);
    }

    /**
     * Escapes the characters that are special in an LDAP search filter (RFC 4515: '*', '(', ')',
     * '\' and NUL) as a backslash and two hex digits.
     * @param search the value
     * @param bsCount the number of backslashes written for each escape, for values that are
     *        unescaped again before they reach the directory
     */
    public static String escapeForSearch(String search, int bsCount)
    {
        if (search == null)
            return null;
        StringBuilder sb = new StringBuilder(search.length() + 8);
        for (int i = 0; i < search.length(); i++)
        {
            char c = search.charAt(i);
            if (c == '*' || c == '(' || c == ')' || c == '\\' || c == '\0')
            {
                for (int k = 0; k < bsCount; k++)
                    sb.append('\\');
                sb.append(HEX[(c >> 4) & 0xf]).append(HEX[c & 0xf]);
            }
            else
            {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    private static byte[] encode(byte[] id, byte marker)
    {
        int pad = 4 - (id.length % 4);
        int subAuthCount = (id.length + pad) / 4;
        if (subAuthCount > 255)
            throw new EngineRuntimeException(ExceptionCode.SECURITY_SID_ATTRIBUTE_VALUE_SIZELIMIT_EXCEEDED,
                                             new Object[] { id.length + " bytes", "1016" });
        byte[] sid = new byte[8 + 4 * subAuthCount];
        sid[0] = 1;
        sid[1] = (byte) subAuthCount;
        sid[7] = marker;
        System.arraycopy(id, 0, sid, 8, id.length);
        sid[sid.length - 1] = (byte) pad;
        return sid;
    }

    /** Returns the id bytes a SID carries, or null if it carries none. */
    private static byte[] decode(byte[] sid)
    {
        if (sid == null || sid.length < 12 || sid[0] != 1 || (sid[7] != MARKER_STRING && sid[7] != MARKER_BINARY))
            return null;
        for (int i = 2; i < 7; i++)
        {
            if (sid[i] != 0)
                return null;
        }
        int pad = sid[sid.length - 1] & 0xff;
        int length = 4 * (sid[1] & 0xff) - pad;
        if (pad < 1 || pad > 4 || length < 0 || 8 + length > sid.length)
            return null;
        byte[] id = new byte[length];
        System.arraycopy(sid, 8, id, 0, length);
        return id;
    }

    /** Returns the binary form of a SID string, or null if it is not one. */
    private static byte[] parse(String value)
    {
        if (value == null)
            return null;
        String[] parts = value.trim().split("-", -1);
        if (parts.length < 3 || parts.length > 3 + 255 || !parts[0].equalsIgnoreCase("S"))
            return null;
        try
        {
            int revision = Integer.parseInt(parts[1]);
            long authority = Long.parseLong(parts[2]);
            if (revision < 0 || revision > 255 || authority < 0 || authority > 0xffffffffffffL)
                return null;
            int count = parts.length - 3;
            byte[] b = new byte[8 + 4 * count];
            b[0] = (byte) revision;
            b[1] = (byte) count;
            for (int i = 7; i >= 2; i--)
            {
                b[i] = (byte) authority;
                authority >>>= 8;
            }
            for (int i = 0; i < count; i++)
            {
                long sub = Long.parseLong(parts[3 + i]);
                if (sub < 0 || sub > 0xffffffffL)
                    return null;
                int o = 8 + 4 * i;
                b[o] = (byte) sub;
                b[o + 1] = (byte) (sub >>> 8);
                b[o + 2] = (byte) (sub >>> 16);
                b[o + 3] = (byte) (sub >>> 24);
            }
            return b;
        }
        catch (NumberFormatException e)
        {
            return null;
        }
    }
}
