package com.fentanix.api.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream that can be positioned: besides reading and skipping forward, a reader can move
 * to any position of the stream with {@link #position(long)}.
 */
public abstract class ExtendedInputStream extends InputStream
{
    /**
     * Moves the stream to a position; the next read returns the byte at that position.
     * @param newPosition the position, counted in bytes from the start of the stream
     * @throws IOException if the stream cannot be positioned
     */
    public abstract void position(long newPosition) throws IOException;

    /**
     * Reads one byte through {@link #read(byte[], int, int)}.
     * @return the byte, or -1 at the end of the stream
     */
    public int read() throws IOException
    {
        byte[] b = new byte[1];
        int n;
        do
        {
            n = read(b, 0, 1);
        }
        while (n == 0);
        return (n < 0) ? -1 : (b[0] & 0xff);
    }
}
