package com.fentanix.engine.content;

import com.fentanix.apiimpl.util.FilterExtendedInputStream;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.util.Logger;

import java.io.IOException;
import java.io.InputStream;

/**
 * An implementation of {@link InputStream} that combines positioning functionality
 * with buffered read and skip.  Reads are served from a prefetch buffer whose size
 * adjusts to the size of sequential reads.
 */
public class BufferedExtendedInputStream extends FilterExtendedInputStream
{
    private static Logger logger =
        Logger.getLogger(BufferedExtendedInputStream.class, SubSystem.ContentStorage);
    
    /**
     * The lower bound for prefetch adjustment and the rounding unit: 32 * 1024 = 32768. The
     * rounding mask in adjustPrefetch needs it to be a power of two.
     */
    private static int MIN_PREFETCH = 32 * 1024;
    
    /** The initial maximum number of bytes to store in the prefetch buffer during one call to {@link #prefetch()}. */
    private int initialPrefetchMax;
    
    /** The current maximum number of bytes that will be stored in the prefetch buffer for a read operation.
        This value will dynamically adjust to accommodate the size of reads. */
    private int prefetchMax;
    
    /** A pointer to the buffer that currently has prebuffered bytes or <code>null</code>. */
    private byte[] prefetchedBytes;

    /** The size of valid bytes in the prefetch buffer. */
    private int prefetchedSize;

    /** The next byte to be read or skipped from the prefetched buffer. */
    private int prefetchOffset;

    /** The position of the prefetched bytes in the stream at the start of prefetchBuffer,
        regardless of how many bytes have been consumed from prefetchBuffer. */
    private long prefetchBasePosition;

    /** The internal buffer used to perform prefetch. */
    private byte[] prefetchBuffer;
    
    /** Total bytes read (since the last move).  Used to track the number of bytes read so that we can 
        adjust {@link #prefetchMax}. */
    private long bytesReadSinceLastMove = 0;
    
    /**
     * Factory method for this class.
     * @param in the underlying InputStream on which data can be read
     * @param totalSize the initial total size of the stream
     * @param prefetchMax the maximum number of bytes prefetched by one read before returning;
     * the next read will read from the prefetch buffer.
     * @return new instance of class
     */
    static public InputStream getInstance(InputStream in, long totalSize, int prefetchMax)
    {
        // Callers get whatever wrapIfNeeded returns, typed only as InputStream.
        return new BufferedExtendedInputStream(in, totalSize, prefetchMax).wrapIfNeeded();
    }

    /**
     * Private constructor
     */
    private BufferedExtendedInputStream(InputStream in, long totalSize, int prefetchMax)
    {
        super(in, totalSize);
        // Kept as the upper bound. adjustPrefetch never sets prefetchMax above it.
        initialPrefetchMax = prefetchMax;
        this.prefetchMax = prefetchMax;
    }

    /**
     * Reads up to <code>length</code> bytes.
     * If fewer than <code>length</code> bytes remain in the prefetched bytes, further 
     * prefetches are performed until <code>length</code> bytes are read or the end of the stream is reached.
     * @param length The number of bytes to read.
     * @param offset The offset into <code>buffer</code> to start writing.
     * @return the number of bytes read, or <code>-1</code> if the end of the stream is reached
     * before any byte is read.
     * @throws IOException If the stream could not be read.
     */
    public int read(byte[] buffer, int offset, int length) throws IOException
    {
        if (logger.isDetailTraceEnabled())
            logger.traceDetail("BufferedExtendedInputStream read " + length + " bytes at logical position " + 
                            logicalPosition + ". Current physical position is " + physicalPosition);
        // A zero-length request returns 0 even at end of stream, as InputStream requires.
        if (length == 0)
            return 0;
        
        // Stays -1 only if end of stream is reached before any byte is copied.
        int bytesRead = -1;
        while (length > 0)
        {
            if (prefetchedBytes != null)
            {
                int available = prefetchedSize - prefetchOffset;
                if (available >= length)
                {
                    System.arraycopy(prefetchedBytes, prefetchOffset, buffer, offset, length);
                    logicalPosition += length;
                    prefetchOffset += length;
                    // Dropping the reference when the buffer is drained makes the next read
                    // prefetch. prefetchBuffer itself is kept for reuse.
                    if (length == available)
                    {
                        prefetchedBytes = null;
                    }
                    bytesRead = combineCounts(bytesRead, length);
                    bytesReadSinceLastMove += bytesRead;
                    return bytesRead;
                }
                // Too few prefetched bytes: copy all of them, then loop to prefetch more.
                System.arraycopy(prefetchedBytes, prefetchOffset, buffer, offset, available);
                logicalPosition += available;
                offset += available;
                length -= available;
                bytesRead = combineCounts(bytesRead, available);
                prefetchedBytes = null;
            }
            
            int rtt = prefetch();
            // At end of stream, return the bytes copied so far, or -1 if none were.
            if (rtt == -1)
            {
                bytesReadSinceLastMove += bytesRead;
                return bytesRead;
            }
        }

        bytesReadSinceLastMove += bytesRead;
        return bytesRead;
    }
    
    public int available() throws IOException
    {
        int avail = 0;
        if (prefetchedBytes != null)
            avail = prefetchedSize - prefetchOffset;
        
        // Counts unread prefetched bytes plus what the underlying stream reports.
        return in.available() + avail;
    }

    /** Close the stream and free up resources */
    public void close() throws IOException
    {
        super.close();
        
        // Release the prefetch buffer.
        prefetchedBytes = null;
        // Both references are cleared so the buffer can be garbage collected.
        prefetchBuffer = null;
    }

    /**
     * Skip over and discard <code>skipCount</code> bytes of data from this input stream. 
     * The <code>skip</code> method may end up skipping over some smaller number of bytes,
     * for example when the end of the stream is reached. The actual number of bytes skipped is returned. 
     * @return The number of bytes actually skipped.
     * @throws IOException If the stream could not be read.
     */
    public long skip(long skipCount) throws IOException
    {
        if (logger.isDetailTraceEnabled())
            logger.traceDetail("BufferedExtendedInputStream skip " + skipCount + " from logical position " + 
                            logicalPosition + ". Current physical position is " + physicalPosition);
        if (skipCount == 0)
            return 0;

        // Analyze the pattern of reads to determine if the prefetch size should be adjusted.
        adjustPrefetch();

        long skipped = 0;
        if (prefetchedBytes != null)
        {
            int canSkip = prefetchedSize - prefetchOffset;
            // Strictly greater: a skip of exactly the remaining bytes falls through and clears the
            // buffer, so the next read prefetches.
            if (canSkip > skipCount)
            {
                // Skip within the prefetched bytes.
                logicalPosition += skipCount;
                // The cast cannot truncate because skipCount is below canSkip, which is an int.
                prefetchOffset += (int) skipCount;
                return skipCount;
            }

            logicalPosition += canSkip;
            skipped = canSkip;
            skipCount -= canSkip;
            prefetchedBytes = null;
        }

        long physicalSkip = skipCount;
        long physicallySkipped = skipInner(physicalSkip);
        // On a short skip, the distance moved is taken from physicalPosition, not from the
        // returned count.
        if (physicallySkipped < physicalSkip)
        {
            skipped += physicalPosition - logicalPosition;
            logicalPosition = physicalPosition;
        }
        else
        {
            skipped += skipCount;
            logicalPosition += skipCount;
        }
        
        return skipped;
    }

    /**
     * Change the logical position of the stream.  If the new position is within the current buffer,
     * the position of the stream is changed within the buffer; otherwise the buffer is discarded.
     * @param newPosition the new position of the stream
     * @exception IOException if the underlying stream could not be positioned
     */
    public void position(long newPosition) throws IOException
    {
        // Repositioning needs an extended underlying stream.
        if (!isExtended)
            throw new UnsupportedOperationException("Not an ExtendedInputStream");
        
        if (logger.isDetailTraceEnabled())
            logger.traceDetail("BufferedExtendedInputStream set position to " + newPosition + " from logical position " + 
                            logicalPosition + ". Current physical position is " + physicalPosition);
        if (newPosition == logicalPosition)
            return;
        
        // Forward moves go through skip, which uses buffered bytes where it can.
        if (newPosition > logicalPosition)
        {
            skip(newPosition - logicalPosition);
            return;
        }
            
        adjustPrefetch();
        // Backward moves stay in the buffer only if it is still held and the target is past its
        // start. For example, with base 1000 and logical 3000, position(1500) sets prefetchOffset
        // to 500. Moving to exactly the base position falls through to a physical reposition.
        if (prefetchedBytes != null &&
                newPosition > prefetchBasePosition)
        {
            prefetchOffset = (int) (newPosition - prefetchBasePosition);
            logicalPosition = newPosition;
            return;
        }
            
        // Otherwise the buffer is discarded, and the logical position follows the underlying
        // stream.
        prefetchedBytes = null;
        positionInner(newPosition);

        // Update the logical position
        logicalPosition = physicalPosition;
    }

    /**
     * Reads bytes from the underlying input stream into the prefetch buffer, up to
     * <code>prefetchMax</code> bytes.
     * @return The number of bytes read or <code>-1</code> if the end of the stream is reached.
     * @throws IOException If the stream could not be read.
     */
    private int prefetch() throws IOException
    {
        // Allocate the prefetch buffer.
        if (prefetchBuffer == null ||
                prefetchBuffer.length < prefetchMax)
            prefetchBuffer = new byte[prefetchMax];
        
        // Read the raw data into the buffer.
        prefetchBasePosition = physicalPosition;
        // The base is recorded before reading. At most prefetchMax bytes are read, even when an
        // earlier, larger buffer is reused.
        int rtt = readFully(prefetchBuffer, 0, prefetchMax);
        // At end of stream, the buffer state is left untouched and callers return what they
        // already have.
        if (rtt != -1)
        {
            // Update the prefetch buffer variables.
            prefetchedBytes = prefetchBuffer;
            prefetchedSize = rtt;
            prefetchOffset = 0;
        }
        
        return rtt;
    }

    /**
     * Set the {@link #prefetchMax} to reflect the size of a sequential buffered read.
     */
    private void adjustPrefetch()
    {
        // Adjust the prefetch size when the bytes read are between MIN_PREFETCH and initialPrefetchMax.
        if (logger.isDetailTraceEnabled())
            logger.traceDetail("BufferedExtendedInputStream adjusting prefetch. Current=" + prefetchMax + ", bytes read since last move=" + bytesReadSinceLastMove);
        // Runs shorter than 32768 bytes or longer than initialPrefetchMax leave prefetchMax
        // unchanged. The counter is reset in both branches.
        if (bytesReadSinceLastMove >= MIN_PREFETCH &&
                bytesReadSinceLastMove <= initialPrefetchMax)
        {
            // Round up to a multiple of MIN_PREFETCH.
            int newPrefetch = (int)(bytesReadSinceLastMove + MIN_PREFETCH - 1) & (0 - MIN_PREFETCH);
            // For example, 40000 bytes read gives (40000 + 32767) & -32768 = 65536. If
            // initialPrefetchMax is 50000, the value is capped to 50000.
            if (newPrefetch > initialPrefetchMax)
                newPrefetch = initialPrefetchMax;

            if (logger.isDetailTraceEnabled())
                logger.traceDetail("BufferedExtendedInputStream new prefetch=" + newPrefetch);
            prefetchMax = newPrefetch;
            bytesReadSinceLastMove = 0;
        }
        else
        {
            logger.traceDetail("BufferedExtendedInputStream no prefetch adjustment");
            bytesReadSinceLastMove = 0;
        }
    }
}
