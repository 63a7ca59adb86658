package com.fentanix.engine.util;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;

import java.security.MessageDigest;
import java.util.zip.CRC32;

/**
 * Accumulates a checksum or message digest over data given in one or more
 * pieces. Type 1 is a 4-byte CRC-32; a named algorithm (for example "MD5") is
 * computed with the JDK's MessageDigest. The result is stored into a byte
 * array, and toString gives it in hexadecimal.
 */
public class Checksum
{
    /** A 4-byte CRC-32, stored most significant byte first. */
    public static final int TYPE_CRC32 = 1;

    /** Data may be given in pieces of any size; full blocks of this size suit every type. */
    private static final int BLOCK_SIZE = 64;

    private CRC32 crc = null;
    private MessageDigest digest = null;

    /** The result, once computed by store or toString. */
    private byte[] result = null;

    private boolean compactOutputFormat = false;

    /**
     * @param type the checksum type; only TYPE_CRC32 is known
     */
    public Checksum(int type)
    {
        if (type != TYPE_CRC32)
        {
            throw new EngineRuntimeException(ExceptionCode.E_BAD_PARAMETER,
                    new Object[] { "type", Integer.valueOf(type) });
        }
        crc = new CRC32();
    }

    /**
     * @param algorithm the name of a message digest algorithm, for example "MD5"
     */
    public Checksum(String algorithm)
    {
        try
        {
            digest = MessageDigest.getInstance(algorithm);
        }
        catch (Exception e)
        {
            throw new EngineRuntimeException(e, ExceptionCode.E_BAD_PARAMETER,
                    new Object[] { "algorithm", algorithm });
        }
    }

    /**
     * @return the block size in bytes; giving the data in whole blocks, except
     *         for the last piece, gives the same result as giving it at once
     */
    public int getBlockSize()
    {
        return BLOCK_SIZE;
    }

    /**
     * Adds data to the checksum.
     */
    public void compute(byte[] data, int offset, int length)
    {
        if (crc != null)
            crc.update(data, offset, length);
        else
            digest.update(data, offset, length);
        result = null;
    }

    private byte[] getResult()
    {
        if (result == null)
        {
            if (crc != null)
            {
                long value = crc.getValue();
                result = new byte[] { (byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value };
            }
            else
            {
                // clone, so the digest can go on accumulating
                try
                {
                    result = ((MessageDigest) digest.clone()).digest();
                }
                catch (CloneNotSupportedException e)
                {
                    result = digest.digest();
                }
            }
        }
        return result;
    }

    /**
     * Stores the checksum into the array at the offset; the array must have room
     * for all of it (4 bytes for CRC-32, 16 for MD5).
     */
    public void store(byte[] dest, int offset)
    {
        byte[] sum = getResult();
        System.arraycopy(sum, 0, dest, offset, sum.length);
    }

    /**
     * @param compact true for plain lower-case hexadecimal digits, false for the
     *        readable form "0x" followed by upper-case digits
     */
    public void setCompactOutputFormat(boolean compact)
    {
        this.compactOutputFormat = compact;
    }

    public String toString()
    {
        byte[] sum = getResult();
        StringBuilder sb = new StringBuilder(2 + sum.length * 2);
        if (!compactOutputFormat)
            sb.append("0x");
        for (int i = 0; i < sum.length; i++)
        {
            String digits = Integer.toHexString((sum[i] & 0xFF) | 0x100).substring(1);
            sb.append(compactOutputFormat ? digits : digits.toUpperCase());
        }
        return sb.toString();
    }
}
