package com.fentanix.engine.content.handlers.cloud;

import com.fentanix.api.util.ExtendedInputStream;
import com.fentanix.api.util.Id;

import java.io.IOException;

/**
 * Stream over content stored in a cloud object store. The content is fetched
 * in ranges through the adaptor, one buffer at a time; the buffer is kept
 * smaller than a segment, as the adaptors require. The stream can be
 * positioned anywhere in the content.
 */
public class CloudStream extends ExtendedInputStream
{
    /** The largest buffer used for one ranged read. */
    private static final int MAX_BUFFER_SIZE = 1024 * 1024;

    private BaseCloudAdaptor adaptor;
    private long size;
    private Id contentId;
    private long hashSequence;
    private String identity;
    private long segmentSize;

    private byte[] buffer;
    /** Position in the content of buffer[0]. */
    private long bufferStart = 0;
    /** Number of valid bytes in the buffer. */
    private int bufferCount = 0;
    /** Position in the content of the next byte to return. */
    private long position = 0;
    private boolean closed = false;

    /**
     * @param adaptor the adaptor the content is read through
     * @param size the size of the content
     * @param contentId the content id
     * @param hashSequence the hash sequence of the content
     * @param identity the identity of the content, as stored
     * @param segmentSize the size of the content's segments in the store
     */
    public CloudStream(BaseCloudAdaptor adaptor, long size, Id contentId, long hashSequence,
                       String identity, long segmentSize)
    {
        this.adaptor = adaptor;
        this.size = size;
        this.contentId = contentId;
        this.hashSequence = hashSequence;
        this.identity = identity;
        this.segmentSize = segmentSize;
        long bufferSize = Math.min(MAX_BUFFER_SIZE, segmentSize - 1);
        this.buffer = new byte[(int) Math.max(1, bufferSize)];
    }

    public int read(byte[] b, int off, int len) throws IOException
    {
        if (closed)
            throw new IOException("stream closed");
        if (len == 0)
            return 0;
        if (position >= size)
            return -1;

        if (position < bufferStart || position >= bufferStart + bufferCount)
        {
            if (!fill())
                return -1;
        }

        int index = (int) (position - bufferStart);
        int count = Math.min(len, bufferCount - index);
        System.arraycopy(buffer, index, b, off, count);
        position += count;
        return count;
    }

    /**
     * Reads the range starting at the current position into the buffer.
     *
     * @return false at the end of the content
     */
    private boolean fill()
    {
        long end = Math.min(position + buffer.length, size) - 1;
        long[] range = new long[] { position, end };
        int count = adaptor.readContent(contentId, hashSequence, identity, buffer, range, segmentSize);
        if (count <= 0)
        {
            bufferCount = 0;
            return false;
        }
        bufferStart = position;
        bufferCount = count;
        return true;
    }

    public long skip(long n) throws IOException
    {
        if (n <= 0)
            return 0;
        long skipped = Math.min(n, Math.max(0, size - position));
        position += skipped;
        return skipped;
    }

    public void position(long newPosition) throws IOException
    {
        if (newPosition < 0)
            throw new IOException("negative position " + newPosition);
        position = newPosition;
    }

    public int available() throws IOException
    {
        if (position >= bufferStart && position < bufferStart + bufferCount)
            return (int) (bufferStart + bufferCount - position);
        return 0;
    }

    public void close() throws IOException
    {
        closed = true;
        buffer = null;
        bufferCount = 0;
    }
}
