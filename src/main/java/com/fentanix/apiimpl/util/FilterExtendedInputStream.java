package com.fentanix.apiimpl.util;

import com.fentanix.api.util.ExtendedInputStream;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Base of the streams that filter an underlying stream and keep track of two positions: the
 * physical position, how far the underlying stream has been read, and the logical position, where
 * the reader of this stream is. Subclasses read ahead or in blocks through {@link #readFully},
 * {@link #skipInner} and {@link #positionInner}, which keep the physical position. Positioning is
 * possible only when the underlying stream is itself an {@link ExtendedInputStream}.
 */
public abstract class FilterExtendedInputStream extends ExtendedInputStream
{
    /** The underlying stream. */
    protected InputStream in;

    /** The total size of the stream, or -1 if unknown. */
    protected long totalSize;

    /** The position of the reader of this stream. */
    protected long logicalPosition = 0;

    /** The position of the underlying stream. */
    protected long physicalPosition = 0;

    /** Whether the underlying stream can be positioned. */
    protected boolean isExtended;

    /**
     * @param in the underlying stream
     * @param totalSize the total size of the stream, or -1 if unknown
     */
    protected FilterExtendedInputStream(InputStream in, long totalSize)
    {
        this.in = in;
        this.totalSize = totalSize;
        this.isExtended = (in instanceof ExtendedInputStream);
    }

    /**
     * Returns this stream if it can be positioned. Otherwise returns this stream behind a plain
     * input stream, so that no reader takes it for a stream that can be positioned.
     */
    public InputStream wrapIfNeeded()
    {
        if (isExtended)
            return this;
        return new FilterInputStream(this)
        {
        };
    }

    /**
     * Reads from the underlying stream until <code>length</code> bytes are read or the stream
     * ends, and advances the physical position.
     * @return the number of bytes read, or -1 if the stream ended before any byte was read
     */
    protected int readFully(byte[] buffer, int offset, int length) throws IOException
    {
        int total = 0;
        while (total < length)
        {
            int n = in.read(buffer, offset + total, length - total);
            if (n < 0)
                break;
            total += n;
        }
        if (total == 0 && length > 0)
            return -1;
        physicalPosition += total;
        return total;
    }

    /**
     * Skips bytes of the underlying stream, until <code>count</code> bytes are skipped or the
     * stream ends, and advances the physical position.
     * @return the number of bytes skipped
     */
    protected long skipInner(long count) throws IOException
    {
        long skipped = 0;
        while (skipped < count)
        {
            long n = in.skip(count - skipped);
            if (n <= 0)
            {
                // skip may make no progress without being at the end: read one byte to tell
                if (in.read() < 0)
                    break;
                n = 1;
            }
            skipped += n;
        }
        physicalPosition += skipped;
        return skipped;
    }

    /**
     * Moves the underlying stream to a position and sets the physical position to it.
     * @throws UnsupportedOperationException if the underlying stream cannot be positioned
     */
    protected void positionInner(long newPosition) throws IOException
    {
        if (!isExtended)
            throw new UnsupportedOperationException("Not an ExtendedInputStream");
        ((ExtendedInputStream) in).position(newPosition);
        physicalPosition = newPosition;
    }

    /**
     * Adds a count of bytes to a running count that is -1 while nothing has been read.
     * @param count the running count, or -1
     * @param more the bytes to add, or -1 for none
     */
    protected static int combineCounts(int count, int more)
    {
        if (more < 0)
            return count;
        if (count < 0)
            return more;
        return count + more;
    }

    /** Closes the underlying stream. */
    public void close() throws IOException
    {
        in.close();
    }
}
