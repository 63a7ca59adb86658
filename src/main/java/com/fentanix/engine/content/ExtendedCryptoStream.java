package com.fentanix.engine.content;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.util.FilterExtendedInputStream;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.util.Logger;

import java.io.IOException;
import java.io.InputStream;

import javax.crypto.Cipher;

/**
 * An ExtendedCryptoStream is a filter stream through which ExtendedInputStream operations are performed on an
 * interior stream and the output of the operation is encrypted or decrypted as bytes are returned.
 * The handling of a partial read operation on the interior stream is not considered here. The caller
 * of the read() operation on this class is assumed to handle backing up over encrypted blocks.
 * This stream is not synchronized for internal modifications so should not be used by multiple threads
 * simultaneously unless the caller synchronizes.
 */
public class ExtendedCryptoStream extends FilterExtendedInputStream
{
	// For tracing and debugging.
	private static Logger logger = Logger.getLogger( ExtendedCryptoStream.class, SubSystem.ContentStorage );

	// An unsigned long (0xFFFFFFFFFFFFFFF0) to align any value to a 16 byte boundary.
	// If the input is not a multiple of 16, the final bytes are retained in the
	// cipher for the next operation. Alignment prevents this case but does not prevent the
	// need to operate at offsets other than 0.
	private static long ALIGNMENT_MASK
		= -16L;

	/**
	 * 1 selects encryption. Any other value is treated as decryption when a cipher failure is
	 * reported.
	 */
	private int mode; // encryption vs.decryption mode

	/**
	 * These three values, with the physical position, are passed to ContentEncryption.getCipher
	 * each time a fresh cipher is needed.
	 */
	private Id objStoreId;
	private int keyIndex;
	private byte[] nonce;

	// Reads may be made at non-aligned postions and lengths while
	// encryption and decryption must work on aligned blocks. This
	// member caches the bytes not yet delivered to the caller after
	// a read of a block boundary.
	private byte[] prefetchedBytes;
	/**
	 * Count of valid bytes in prefetchedBytes. This can be less than the array length when the
	 * inner stream ends early.
	 */
	private int prefetchedSize;
	private int prefetchOffset;
	private long prefetchBasePosition;
	/**
	 * Null until the first read, and again after any physical skip or reposition or a doFinal. The
	 * next read then builds a cipher for the current physical position.
	 */
	private Cipher cipher;

	// This method is not declared to throw IOException so the caller must ensure that
	// there is no IO pending.
	/**
	 * Wrap the given stream in a stream which will encrypt or decrypt the content.
	 *
	 * @param in the stream to wrap
	 * @param totalSize the total size of the content stream
	 * @param mode encryption or decryption mode
	 * @param objStoreId the object store ID used as part of the cipher key
	 * @param keyIndex the key index (zero-based) used as part of the cipher key
	 * @param nonce a secret value used as part of the cipher key
	 * @param initialCipher a Cipher already initialized to accept previous bytes, may be null
	 * @return a stream which will call through the given stream and encrypt or decrypt content delivered to the caller
	 *  of the read() operation
	 */
	public static InputStream getInstance( InputStream in, long totalSize,
		int mode, Id objStoreId, int keyIndex, byte[] nonce, Cipher initialCipher )
	{
		return new ExtendedCryptoStream( in, totalSize, mode, objStoreId, keyIndex, nonce, initialCipher ).wrapIfNeeded();
	}

	/**
	 * Constructor of a filter stream which will encrypt or decrypt all bytes read for it.
	 *
	 * @param in the stream to wrap
	 * @param totalSize the total size of the content stream
	 * @param mode encryption or decryption mode
	 * @param objStoreId the object store ID used as part of the cipher key
	 * @param keyIndex the key index (zero-based) used as part of the cipher key
	 * @param nonce a secret value used as part of the cipher key
	 * @param initialCipher a Cipher already initialized to accept previous bytes, may be null
	 */
	private ExtendedCryptoStream( InputStream in, long totalSize,
		int mode, Id objStoreId, int keyIndex, byte[] nonce, Cipher initialCipher )
	{
		super( in, totalSize );
		this.mode = mode;
		this.objStoreId = objStoreId;
		this.keyIndex = keyIndex;
		this.nonce = nonce;
		// A null cipher is created lazily on the first read that returns bytes.
		this.cipher = initialCipher;
	}

	/**
	 * Read requested count of bytes if possible from current position into
	 * given array at given offset and return the actual count of bytes read.
	 * Read called at any position for any length is permitted. If the logical
	 * position is not block-aligned, bytes are read and decrypted to the caller.
	 * Bytes are read in identical block-aligned sets to be decrypted sequentially.
	 *
	 *  @param buffer the array to fill
	 *  @param offset the offset in array to start writing bytes
	 *  @param length the requested count of bytes to read
	 *  @return total count of bytes read
	 *  @throws IOException on reading error
	 */
	public int read( byte[] buffer, int offset, int length ) throws IOException
	{
		if ( logger.isDetailTraceEnabled() )
			logger.traceDetail( "ExtendedCryptoStream read "+ length + " bytes at logical position "
				+ logicalPosition + ". Current physical position is " + physicalPosition );

		if ( length == 0 )
		return 0;
		// Starts at -1 so a read that delivers nothing before end of stream returns -1.
		int bytesRead = -1;
		while ( length > 0 )
		{
			// Return any prefetched bytes
			if ( prefetchedBytes != null )
			{
				// Bytes decrypted but not yet handed to the caller. prefetchOffset skips the part
				// before the logical position.
				int available = prefetchedSize - prefetchOffset;
				if ( available >= length )
				{
					// Read request is satisfied from prefetch
					System.arraycopy( prefetchedBytes, prefetchOffset, buffer, offset, length );
					logicalPosition += length;
					prefetchOffset += length;
					// Dropping a fully consumed prefetch sends the next read to the inner stream,
					// and stops position() from rewinding into stale data.
					if ( length == available )
						prefetchedBytes = null;
					return combineCounts( bytesRead, length ); // EOF not possible
				}
				// Read request is only partially satisfied
				System.arraycopy( prefetchedBytes, prefetchOffset, buffer, offset, available );
				logicalPosition += available;
				offset += available;
				length -= available;
				bytesRead = combineCounts( bytesRead, available );
				prefetchedBytes = null;
			}

			// Decrypts straight into the caller's buffer only for an unaligned read that reaches
			// past the end of the content. That last partial block is then flushed by doFinal.
			if ( canUseCallerBuffer( length ) )
			{
				// Read otherwise unused portion of caller's buffer
				int decrypted = readFullyAndDecrypt( buffer, offset, length );
				if ( decrypted == -1 )
					return bytesRead;
				logicalPosition += decrypted;
				return combineCounts( bytesRead, decrypted );
			}
			// Read additional bytes

			// logicalPosition may be > or < physicalPosition
			int positionMismatch = (int)( logicalPosition - physicalPosition );
			// Read to end of next block
			int prefetchAmount = (int)alignUp( positionMismatch + length );
			prefetchedBytes = new byte[prefetchAmount];
			prefetchBasePosition = physicalPosition;
			int decrypted = readFullyAndDecrypt( prefetchedBytes, 0, prefetchAmount );
			// The stream ended before reaching the logical position, so nothing is delivered from
			// this prefetch.
			if ( decrypted < positionMismatch )
			{
				prefetchedBytes = null;
				return bytesRead;
			}
			prefetchedSize = decrypted;
			// The loop goes round again, and the prefetch branch copies from this offset to the
			// caller.
			prefetchOffset = positionMismatch;
		}
		return bytesRead;
	}

	/**
	 * Return count of bytes which can be read to the reader without intervening IO.
	 */
	public int available() throws IOException
	{
		int avail = 0;
		// Only prefetched plaintext is added. The inner count is raw bytes not yet read.
		if ( prefetchedBytes != null )
			avail = prefetchedSize - prefetchOffset;
		return in.available() + avail;
	}

	/**
	 * Close this stream and all underlying streams.
	 */
	public void close() throws IOException
	{
		super.close();
		prefetchedBytes = null;
		cipher = null;
		nonce = null;
	}

	/**
	 * Skip passed count of bytes in stream and return actual count skipped.
	 *
	 * @param skipCount count of bytes to skip
	 * @return count of bytes skipped
	 */
	public long skip( long skipCount ) throws IOException
	{
		if ( logger.isDetailTraceEnabled() )
			logger.traceDetail( "ExtendedCryptoStream skip " + skipCount + " from logical position "
				+ logicalPosition + ". Current physical position is " + physicalPosition );
		long skipped = 0L;
		if ( prefetchedBytes != null )
		{
			int canSkip = prefetchedSize - prefetchOffset;
			// Strictly greater. When the skip exactly uses up the prefetch, the code below drops
			// it and skips 0 further.
			if ( canSkip > skipCount )
			{
				logicalPosition += skipCount;
				prefetchOffset += (int)skipCount;
				return skipCount;
			}
			logicalPosition += canSkip;
			skipped = canSkip;
			skipCount -= canSkip;
			prefetchedBytes = null;
		}

		// Positive when the logical position is ahead of the physical one, that is, within the
		// current block.
		long positionMismatch = logicalPosition - physicalPosition;
		// Move up to a block boundary;
		long physicalSkip = skipCount + positionMismatch;

		// Physical movement stays on a block boundary, and the remainder becomes mismatch for the
		// next read. Example: mismatch 0, skip 20 moves physically 16 and logically 20, leaving 4.
		physicalSkip = alignDown( physicalSkip );
		long physicallySkipped = skipInner( physicalSkip );
		// The cipher is tied to the physical offset at which it was created, so any physical move
		// invalidates it.
		if ( physicallySkipped > 0 )
			cipher = null; // The cipher is now invalid

		// The inner stream ended early, so the logical position stops where the physical one did.
		if ( physicallySkipped < physicalSkip )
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
	 * Set current position to a logical location, then any read operation
	 * will return bytes filled from the location set. This operation is
	 * supported only if the stream is an ExtendedInputStream.
	 *
	 *  @param newPosition the logical location in the stream
	 *  @throws IOException on positioning or reading error
	 */
	public void position( long newPosition ) throws IOException
	{
		if ( ! isExtended )
			throw new UnsupportedOperationException( "Not an ExtendedInputStream" );

		if ( logger.isDetailTraceEnabled() )
			logger.traceDetail( "ExtendedCryptoStream set position to " + newPosition + " from logical position "
				+ logicalPosition  + ". Current physical position is " + physicalPosition );

		if ( newPosition == logicalPosition )
			return;

		if ( newPosition > logicalPosition )
		{
			// For data really not yet read as well as for data possibly prefetched, just skip
			skip( newPosition - logicalPosition );
			return;
		}

		// Moving backward within the current prefetch needs no IO and no new cipher.
		if ( prefetchedBytes != null && newPosition > prefetchBasePosition )
		{
			// Reset the offset
			prefetchOffset = (int) ( newPosition - prefetchBasePosition );
			logicalPosition = newPosition;
			return;
		}

		prefetchedBytes = null;
		cipher = null;
		// Seeks to the containing block, e.g. 37 seeks to 32. The next read decrypts from there
		// and discards the 5 leading bytes.
		positionInner( alignDown( newPosition ) );
		logicalPosition = newPosition;
	}

	private int readFullyAndDecrypt( byte[] buffer, int offset, int length )
	throws IOException
	{
		// Captured before readFully advances physicalPosition. A new cipher must be created for
		// the offset of the first byte read.
		long origPhysicalPosition = physicalPosition;
		int bytesRead = readFully( buffer, offset, length );

		// Something was read and need Cipher, initialize on first use.
		if ( bytesRead == -1 )
			return bytesRead;

		if ( cipher == null )
			cipher = ContentEncryption.getCipher(
				mode, objStoreId, keyIndex, nonce, origPhysicalPosition );

		try
		{
			// Decrypt the bytes read into same buffer
			int len = cipher.update( buffer, offset, bytesRead, buffer, offset );
			if ( logger.isDetailTraceEnabled() )
				logger.traceDetail( "ExtendedCryptoStream: decryptor updated " + len + " bytes out of " + bytesRead
					+ " bytes read." );
			// The cipher held back a trailing partial block. doFinal writes it after the len bytes
			// already produced.
			if ( len < bytesRead )
			{
				if ( logger.isDetailTraceEnabled() )
					logger.traceDetail( "ExtendedCryptoStream: decryptor updating final bytes starting at offset"
						+ len + " for buffer of length " + buffer.length + " containing " + bytesRead + " bytes read." );
				cipher.doFinal( buffer, offset + len );
				// A cipher cannot continue after doFinal. The next read creates a new one.
				cipher = null; // no reuse
			}
		}
		catch ( Throwable t )
		{
			// Mode 1 is encryption
			if ( mode == 1 )
				throw new EngineRuntimeException( t,
					ExceptionCode.CONTENT_ENCRYPTION_ERROR, new Object[] { "ExtendedCryptoStream" } );

			// Failures in decryption mode are reported as a content read failure with a decryption
			// context.
			throw new EngineRuntimeException( t, ExceptionCode.CONTENT_CA_READ_FAILED,
				new Object[] { "ExtendedCryptoStream" }, ExceptionContext.CONTENT_DECRYPTION_ERROR , null );
		}

		return bytesRead;
	}

	private boolean canUseCallerBuffer( int length )
	{
		if ( physicalPosition != logicalPosition )
			return false;

		if ( isAligned( length ) )
			return false;

		if ( totalSize != -1 && physicalPosition + length > totalSize )
			return true;

		return false;
	}

	/**
	 * Example: 48 is aligned, 37 is not.
	 */
	private static boolean isAligned( long amount ) { return ( amount & ALIGNMENT_MASK ) == amount; }

	/**
	 * Example: alignDown(37) = 32.
	 */
	private static long alignDown( long amount ) { return amount & ALIGNMENT_MASK; }

	/**
	 * Example: alignUp(37) = 48, alignUp(32) = 32, alignUp(0) = 0.
	 */
	private static long alignUp( long amount ) { return ( amount + 16L - 1L ) & ALIGNMENT_MASK; }
}
