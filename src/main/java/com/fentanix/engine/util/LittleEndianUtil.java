package com.fentanix.engine.util;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads and writes values in little-endian byte order, as used by serialized
 * objects, security descriptors and fixed content referrals. Strings are two
 * bytes per character (UTF-16LE): a fixed string has no length, a BSTR is
 * preceded by its length in bytes as an int. Ids are their 16 bytes.
 * <p>
 * Stream errors, and a stream that ends before a value is complete, fail with
 * an EngineRuntimeException.
 */
public class LittleEndianUtil
{
    //---------------------------------------------------------------------
    // Reading

    private static int read(InputStream in)
    {
        try
        {
            int b = in.read();
            if (b < 0)
                throw new EOFException();
            return b;
        }
        catch (IOException ioe)
        {
            throw new EngineRuntimeException(ioe, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
        }
    }

    private static void readFully(InputStream in, byte[] bytes)
    {
        try
        {
            int off = 0;
            while (off < bytes.length)
            {
                int n = in.read(bytes, off, bytes.length - off);
                if (n < 0)
                    throw new EOFException();
                off += n;
            }
        }
        catch (IOException ioe)
        {
            throw new EngineRuntimeException(ioe, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
        }
    }

    public static short readShort(InputStream in)
    {
        int b0 = read(in);
        int b1 = read(in);
        return (short) (b0 | (b1 << 8));
    }

    public static int readInt(InputStream in)
    {
        int b0 = read(in);
        int b1 = read(in);
        int b2 = read(in);
        int b3 = read(in);
        return b0 | (b1 << 8) | (b2 << 16) | (b3 << 24);
    }

    public static long readUnsignedInt(InputStream in)
    {
        return readInt(in) & 0xFFFFFFFFL;
    }

    public static long readLong(InputStream in)
    {
        long low = readInt(in) & 0xFFFFFFFFL;
        long high = readInt(in) & 0xFFFFFFFFL;
        return low | (high << 32);
    }

    public static double readDouble(InputStream in)
    {
        return Double.longBitsToDouble(readLong(in));
    }

    /**
     * @return the int in the first four bytes
     */
    public static int readIntFromBytes(byte[] bytes)
    {
        return (bytes[0] & 0xFF) | ((bytes[1] & 0xFF) << 8) | ((bytes[2] & 0xFF) << 16) | ((bytes[3] & 0xFF) << 24);
    }

    public static Id readId(InputStream in)
    {
        byte[] bytes = new byte[16];
        readFully(in, bytes);
        return new Id(bytes);
    }

    /**
     * Reads a string of the given number of characters.
     */
    public static String readFixedString(InputStream in, int length)
    {
        char[] chars = new char[length];
        for (int i = 0; i < length; i++)
        {
            chars[i] = (char) (readShort(in) & 0xFFFF);
        }
        return new String(chars);
    }

    /**
     * Reads a string preceded by its length in bytes.
     */
    public static String readBSTR(InputStream in)
    {
        int byteLength = readInt(in);
        return readFixedString(in, byteLength / 2);
    }

    //---------------------------------------------------------------------
    // Writing

    private static void write(OutputStream out, int b)
    {
        try
        {
            out.write(b);
        }
        catch (IOException ioe)
        {
            throw new EngineRuntimeException(ioe, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
        }
    }

    public static void writeShort(OutputStream out, short value)
    {
        write(out, value & 0xFF);
        write(out, (value >> 8) & 0xFF);
    }

    public static void writeInt(OutputStream out, int value)
    {
        write(out, value & 0xFF);
        write(out, (value >> 8) & 0xFF);
        write(out, (value >> 16) & 0xFF);
        write(out, (value >>> 24) & 0xFF);
    }

    public static void writeInt(OutputStream out, Integer value)
    {
        writeInt(out, value.intValue());
    }

    /**
     * Writes the low 32 bits of the value.
     */
    public static void writeUnsignedInt(OutputStream out, long value)
    {
        writeInt(out, (int) value);
    }

    public static void writeLong(OutputStream out, long value)
    {
        writeInt(out, (int) value);
        writeInt(out, (int) (value >>> 32));
    }

    public static void writeId(OutputStream out, Id id)
    {
        byte[] bytes = id.getBytes();
        for (int i = 0; i < bytes.length; i++)
        {
            write(out, bytes[i]);
        }
    }

    /**
     * Writes the first length characters of the string, padded with zeros to that length, without
     * a length.
     */
    public static void writeFixedString(OutputStream out, String value, int length)
    {
        for (int i = 0; i < length; i++)
        {
            writeShort(out, (short) (i < value.length() ? value.charAt(i) : 0));
        }
    }

    /**
     * Writes the string preceded by its length in bytes.
     */
    public static void writeBSTR(OutputStream out, String value)
    {
        writeInt(out, value.length() * 2);
        writeFixedString(out, value, value.length());
    }
}
