package com.fentanix.engine.is.ssi.util;

import com.fentanix.engine.is.fntypes.SSI_Exception;

/**
 * Stand-in for the decompressor of compressed COLD text pages, whose compression format is not
 * known to this code. SSI_CE reports the failure as an error reading the page.
 */
public class CDCD
{
    /**
     * Would expand src[srcOffset..srcLength) into dst from dstOffset, at most dstLength bytes, and
     * return the number of bytes written.
     * 
     * @throws SSI_Exception always: the compressed page cannot be expanded here
     */
    public int decompress(byte[] src, int srcOffset, int srcLength, byte[] dst, int dstOffset, int dstLength)
        throws SSI_Exception
    {
        throw new SSI_Exception("Compressed COLD page of " + (srcLength - srcOffset)
                + " bytes cannot be expanded: the compression format is not supported");
    }
}
