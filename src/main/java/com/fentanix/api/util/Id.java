package com.fentanix.api.util;

import com.fentanix.api.constants.DatabaseType;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.apiimpl.util.IdGen;

import java.io.Serializable;

/**
 * A 128-bit identifier (GUID) of an object. Its string form is
 * <code>{XXXXXXXX-XXXX-XXXX-XXXX-XXXXXXXXXXXX}</code> in upper-case hexadecimal; its 16-byte form
 * is the GUID layout in which the first three groups are stored least significant byte first and
 * the last two groups as written. Ids are immutable, compare by value and order by their bytes.
 */
public final class Id implements Serializable, Comparable
{
    private static final long serialVersionUID = 1L;

    /** The id whose bytes are all zero. */
    public static final Id ZERO_ID = new Id(new byte[16]);

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    /** Position of each string group in the byte form: group start, length, reversed. */
    private static final int[][] GROUPS = { { 0, 4, 1 }, { 4, 2, 1 }, { 6, 2, 1 }, { 8, 2, 0 }, { 10, 6, 0 } };

    private final byte[] bytes;
    private transient String string;

    /**
     * Creates an id from its string form, with or without the braces.
     * @param value the string form
     * @throws EngineRuntimeException E_BAD_VALUE if the string is not an id
     */
    public Id(String value)
    {
        byte[] b = parse(value);
        if (b == null)
            throw new EngineRuntimeException(ExceptionCode.E_BAD_VALUE, new Object[] { value });
        this.bytes = b;
    }

    /**
     * Creates an id from its 16-byte form. The array is copied.
     * @param value the 16 bytes
     * @throws EngineRuntimeException E_BAD_VALUE if the array is null or not 16 bytes long
     */
    public Id(byte[] value)
    {
        if (value == null || value.length != 16)
            throw new EngineRuntimeException(ExceptionCode.E_BAD_VALUE,
                new Object[] { value == null ? null : value.length + " bytes" });
        this.bytes = value.clone();
    }

    /** Creates a new random id. */
    public static Id createId()
    {
        return new Id(IdGen.newRandomIdBytes());
    }

    /**
     * Creates a new id whose bytes, as the given database sorts them, grow with time, so that new
     * rows are added at the end of an index on the id.
     * @param dbType the database type
     */
    public static Id createSequentialId(DatabaseType dbType)
    {
        return new Id(IdGen.newSequentialIdBytes(dbType));
    }

    /** Returns whether the string is the string form of an id. */
    public static boolean isId(String value)
    {
        return parse(value) != null;
    }

    /** Returns the id whose string form is given, or null if the string is not an id. */
    public static Id asIdOrNull(String value)
    {
        byte[] b = parse(value);
        return (b == null) ? null : new Id(b);
    }

    /** Returns a copy of the 16-byte form of this id. */
    public byte[] getBytes()
    {
        return bytes.clone();
    }

    /** Returns the string form of this id, in braces. */
    public String toString()
    {
        String s = string;
        if (s == null)
        {
            StringBuilder sb = new StringBuilder(38);
            sb.append('{');
            for (int g = 0; g < GROUPS.length; g++)
            {
                if (g > 0)
                    sb.append('-');
                int start = GROUPS[g][0], len = GROUPS[g][1];
                for (int i = 0; i < len; i++)
                {
                    int b = bytes[GROUPS[g][2] == 1 ? start + len - 1 - i : start + i] & 0xff;
                    sb.append(HEX[b >> 4]).append(HEX[b & 0xf]);
                }
            }
            sb.append('}');
            s = sb.toString();
            string = s;
        }
        return s;
    }

    /**
     * Parses the string form, with or without braces, in either case.
     * @return the 16 bytes, or null if the string is not an id
     */
    private static byte[] parse(String value)
    {
        if (value == null)
            return null;
        String s = value.trim();
        if (s.length() == 38 && s.charAt(0) == '{' && s.charAt(37) == '}')
            s = s.substring(1, 37);
        if (s.length() != 36)
            return null;
        byte[] b = new byte[16];
        int pos = 0;
        for (int g = 0; g < GROUPS.length; g++)
        {
            if (g > 0)
            {
                if (s.charAt(pos) != '-')
                    return null;
                pos++;
            }
            int start = GROUPS[g][0], len = GROUPS[g][1];
            for (int i = 0; i < len; i++)
            {
                int hi = Character.digit(s.charAt(pos++), 16);
                int lo = Character.digit(s.charAt(pos++), 16);
                if (hi < 0 || lo < 0)
                    return null;
                b[GROUPS[g][2] == 1 ? start + len - 1 - i : start + i] = (byte) ((hi << 4) | lo);
            }
        }
        return b;
    }

    public boolean equals(Object obj)
    {
        if (obj == this)
            return true;
        if (!(obj instanceof Id))
            return false;
        byte[] other = ((Id) obj).bytes;
        for (int i = 0; i < 16; i++)
        {
            if (bytes[i] != other[i])
                return false;
        }
        return true;
    }

    public int hashCode()
    {
        int h = 0;
        for (int i = 0; i < 16; i += 4)
        {
            h = 31 * h + (((bytes[i] & 0xff) << 24) | ((bytes[i + 1] & 0xff) << 16)
                          | ((bytes[i + 2] & 0xff) << 8) | (bytes[i + 3] & 0xff));
        }
        return h;
    }

    /**
     * Compares this id with another by their bytes, each taken as unsigned, first byte first.
     * @param other the id to compare with
     */
    public int compareTo(Id other)
    {
        for (int i = 0; i < 16; i++)
        {
            int d = (bytes[i] & 0xff) - (other.bytes[i] & 0xff);
            if (d != 0)
                return d;
        }
        return 0;
    }

    /** Order in which SQL Server compares the bytes of a uniqueidentifier: last group first. */
    private static final int[] MSSQL_ORDER = { 10, 11, 12, 13, 14, 15, 8, 9, 6, 7, 4, 5, 0, 1, 2, 3 };

    /**
     * Compares this id with another id in the order the given database sorts id columns: SQL
     * Server compares the last six bytes first, the other databases compare from the first byte.
     * @param obj the id to compare with
     * @param dbType the database type; null compares from the first byte
     * @throws ClassCastException if the object is not an id
     */
    public int compareTo(Object obj, DatabaseType dbType)
    {
        Id other = (Id) obj;
        if (dbType != DatabaseType.MSSQL)
            return compareTo(other);
        for (int i = 0; i < 16; i++)
        {
            int k = MSSQL_ORDER[i];
            int d = (bytes[k] & 0xff) - (other.bytes[k] & 0xff);
            if (d != 0)
                return d;
        }
        return 0;
    }

    /**
     * Compares this id with another id.
     * @throws ClassCastException if the object is not an id
     */
    public int compareTo(Object obj)
    {
        return compareTo((Id) obj);
    }
}
