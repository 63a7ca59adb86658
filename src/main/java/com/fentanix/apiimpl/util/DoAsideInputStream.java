package com.fentanix.apiimpl.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream that hands every byte read through it to {@link #processRead} as well, for work
 * done aside the reader (counting, signing, copying). At the end of the underlying stream,
 * {@link #processRead} is called once with a null buffer. Skipped bytes are read, so that they
 * are processed too; mark and reset are not supported.
 */
public abstract class DoAsideInputStream extends FilterInputStream
{
    /** Whether the end of the stream has been reported to processRead. */
    private boolean endReported = false;

    /**
     * @param in the underlying stream
     */
    protected DoAsideInputStream(InputStream in)
    {
        super(in);
    }

    /**
     * Receives the bytes just read.
     * @param buffer the buffer holding them, or null at the end of the stream
     * @param offset the offset of the first byte in the buffer
     * @param length the number of bytes
     */
    protected abstract void processRead(byte[] buffer, int offset, int length);

    public int read() throws IOException
    {
        byte[] b = new byte[1];
        int n = read(b, 0, 1);
        return (n <= 0) ? -1 : (b[0] & 0xff);
    }

    public int read(byte[] buffer, int offset, int length) throws IOException
    {
        if (length == 0)
            return 0;
        int n = in.read(buffer, offset, length);
        if (n > 0)
        {
            processRead(buffer, offset, n);
        }
        else if (n < 0 && !endReported)
        {
            endReported = true;
            processRead(null, 0, 0);
        }
        return n;
    }

    public long skip(long count) throws IOException
    {
        if (count <= 0)
            return 0;
        byte[] buf = new byte[(int) Math.min(count, 8192)];
        long skipped = 0;
        while (skipped < count)
        {
            int n = read(buf, 0, (int) Math.min(buf.length, count - skipped));
            if (n < 0)
                break;
            skipped += n;
        }
        return skipped;
    }

    public boolean markSupported()
    {
        return false;
    }

    public void mark(int readLimit)
    {
    }

    public void reset() throws IOException
    {
        throw new IOException("mark/reset not supported");
    }
}
