package com.fentanix.apiimpl.util;

/**
 * A block of bytes passed through a {@link BlockingPipe}, possibly the last block of the stream.
 */
public class BufferedBlock
{
    /** An empty last block, which ends a stream. */
    public static final BufferedBlock FINAL_EMPTY_BLOCK = new BufferedBlock(new byte[0], 0, true);

    private final byte[] data;
    private final int size;
    private final boolean last;

    /**
     * @param data the bytes; the block refers to the array, it does not copy it
     * @param size the number of bytes used, from the start of the array
     * @param last whether this is the last block of the stream
     */
    public BufferedBlock(byte[] data, int size, boolean last)
    {
        this.data = data;
        this.size = size;
        this.last = last;
    }

    /** Returns the number of bytes of the block. */
    public int getSize()
    {
        return size;
    }

    /** Returns whether this is the last block of the stream. */
    public boolean lastBlock()
    {
        return last;
    }

    byte[] getData()
    {
        return data;
    }
}
