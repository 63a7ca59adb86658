package com.fentanix.engine.is.ssi.util;

/**
 * Helpers of the SSI layer.
 */
public class FN_IS_Util
{
    private FN_IS_Util()
    {
    }

    /**
     * Adds bytes to a running content checksum: the 32-bit sum of the byte values. SSI_CE compares
     * the total with the checksum the cache service reports for the object; the IS system's own
     * checksum algorithm is not known to this code, so this sum stands in for it.
     * 
     * @param partial the checksum of the bytes before these
     * @return the checksum including buf[offset] to buf[offset + length - 1]
     */
    public static int checksum(int partial, byte[] buf, int offset, int length)
    {
        int sum = partial;
        for (int i = offset; i < offset + length; i++)
        {
            sum += buf[i] & 0xFF;
        }
        return sum;
    }
}
