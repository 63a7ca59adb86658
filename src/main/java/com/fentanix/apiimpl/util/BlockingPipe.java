package com.fentanix.apiimpl.util;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;

/**
 * A pipe from a writing thread to a reading thread: the writer sends blocks of bytes, the reader
 * reads them as an input stream. At most <code>capacity</code> blocks wait in the pipe; a writer
 * waits for room at most the write timeout, a reader waits for data at most the read timeout, and
 * then CONTENT_PIPE_TIMEOUT is thrown. The stream ends after the last block, or when the pipe is
 * closed and empty. An aborted pipe drops its data: reading fails with an IOException and sending
 * with CONTENT_PIPE_CLOSED.
 */
public class BlockingPipe extends InputStream
{
    private final int capacity;
    private final long readTimeoutMs;
    private final long writeTimeoutMs;

    private final ArrayDeque<BufferedBlock> blocks = new ArrayDeque<BufferedBlock>();

    /** The block being read, and the position in it. */
    private BufferedBlock current = null;
    private int position = 0;

    /** Whether the last block has been sent or the pipe closed: nothing more will come. */
    private boolean closed = false;
    private boolean aborted = false;
    /** Whether the reader has reached the end of the stream. */
    private boolean ended = false;

    /**
     * @param capacity the number of blocks that may wait in the pipe (at least 1)
     * @param readTimeoutMs the time a reader waits for data, in milliseconds
     * @param writeTimeoutMs the time a writer waits for room, in milliseconds
     */
    public BlockingPipe(int capacity, long readTimeoutMs, long writeTimeoutMs)
    {
        this.capacity = Math.max(1, capacity);
        this.readTimeoutMs = readTimeoutMs;
        this.writeTimeoutMs = writeTimeoutMs;
    }

    public int getCapacity()
    {
        return capacity;
    }

    public long getReadTimeout()
    {
        return readTimeoutMs;
    }

    public long getWriteTimeout()
    {
        return writeTimeoutMs;
    }

    /** Returns the number of blocks waiting in the pipe. */
    public synchronized int size()
    {
        return blocks.size();
    }

    // ---- writer side ----

    /**
     * Sends a block, waiting for room if the pipe is full.
     * @throws EngineRuntimeException CONTENT_PIPE_TIMEOUT if no room comes within the write
     *         timeout, CONTENT_PIPE_CLOSED if the pipe is closed or aborted
     */
    public synchronized void send(BufferedBlock block)
    {
        long deadline = System.currentTimeMillis() + writeTimeoutMs;
        while (!aborted && !closed && blocks.size() >= capacity)
        {
            long wait = deadline - System.currentTimeMillis();
            if (wait <= 0)
                throw new EngineRuntimeException(ExceptionCode.CONTENT_PIPE_TIMEOUT, Long.valueOf(writeTimeoutMs));
            try
            {
                wait(wait);
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
                throw new EngineRuntimeException(e, ExceptionCode.CONTENT_PIPE_CLOSED, (Object[]) null);
            }
        }
        if (aborted || closed)
            throw new EngineRuntimeException(ExceptionCode.CONTENT_PIPE_CLOSED, (Object[]) null);
        blocks.addLast(block);
        if (block.lastBlock())
            closed = true;
        notifyAll();
    }

    /**
     * Sends bytes by reference: the pipe keeps the array, which the caller must not change.
     * @param bytes the bytes
     * @param length the number of bytes, from the start of the array
     * @param last whether they are the last of the stream
     */
    public void send(byte[] bytes, int length, boolean last)
    {
        send(new BufferedBlock(bytes, length, last));
    }

    /**
     * Sends a copy of bytes.
     * @param bytes the bytes
     * @param offset the offset of the first byte
     * @param length the number of bytes
     * @param last whether they are the last of the stream
     */
    public void write(byte[] bytes, int offset, int length, boolean last)
    {
        byte[] copy = new byte[length];
        System.arraycopy(bytes, offset, copy, 0, length);
        send(new BufferedBlock(copy, length, last));
    }

    /** Drops all data and fails the reader and the writer. */
    public synchronized void abort()
    {
        aborted = true;
        blocks.clear();
        current = null;
        notifyAll();
    }

    /**
     * Ends the pipe: the reader gets what is waiting, then the end of the stream. Closing by the
     * reader also stops the writer.
     */
    public synchronized void close()
    {
        closed = true;
        notifyAll();
    }

    // ---- reader side ----

    public int read() throws IOException
    {
        byte[] b = new byte[1];
        int n = read(b, 0, 1);
        return (n <= 0) ? -1 : (b[0] & 0xff);
    }

    /**
     * Reads the bytes that are there, waiting for a block if none is.
     * @throws IOException if the pipe is aborted
     * @throws EngineRuntimeException CONTENT_PIPE_TIMEOUT if no data comes within the read timeout
     */
    public synchronized int read(byte[] b, int off, int len) throws IOException
    {
        if (len == 0)
            return 0;
        while (true)
        {
            if (aborted)
                throw new IOException("The pipe was aborted");
            if (current != null && position < current.getSize())
            {
                int n = Math.min(len, current.getSize() - position);
                System.arraycopy(current.getData(), position, b, off, n);
                position += n;
                return n;
            }
            if (current != null && current.lastBlock())
                ended = true;
            current = null;
            if (ended)
                return -1;
            if (!nextBlock())
                return -1;
        }
    }

    /** Takes the next block; returns false at the end of the stream. */
    private boolean nextBlock() throws IOException
    {
        long deadline = System.currentTimeMillis() + readTimeoutMs;
        while (blocks.isEmpty())
        {
            if (aborted)
                throw new IOException("The pipe was aborted");
            if (closed)
            {
                ended = true;
                return false;
            }
            long wait = deadline - System.currentTimeMillis();
            if (wait <= 0)
                throw new EngineRuntimeException(ExceptionCode.CONTENT_PIPE_TIMEOUT, Long.valueOf(readTimeoutMs));
            try
            {
                wait(wait);
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
                throw new IOException("Interrupted while waiting for the pipe", e);
            }
        }
        current = blocks.removeFirst();
        position = 0;
        notifyAll();
        return true;
    }

    public synchronized int available()
    {
        int n = (current != null) ? current.getSize() - position : 0;
        for (BufferedBlock bb : blocks)
            n += bb.getSize();
        return n;
    }
}
