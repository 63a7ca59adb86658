package com.fentanix.engine.content;

import com.fentanix.api.util.ExtendedInputStream;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.util.Logger;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * ExtendedFileInputStream is an InputStream which supports by opening an associated file channel more capabilities
 * than that of seeking, reading, etc.
 * This stream is not synchronized for internal modifications so should not be used by multiple threads
 * simultaneously unless the caller synchronizes.
 */
public class ExtendedFileInputStream extends ExtendedInputStream
{
	// For tracing and debugging.
	private static Logger logger = Logger.getLogger(ExtendedFileInputStream.class,
			SubSystem.ContentStorage);
	static String clsnm = "ExtendedFileInputStream."; // for tracing

	private FileChannel fileChannel;
	/**
	 * -1 means not yet queried. The size is read once and cached, so later growth of the file is
	 * not seen.
	 */
	private long fileSize = -1;

	public ExtendedFileInputStream(FileInputStream fis)
	{
		super();
		// This channel shares its position with the FileInputStream it came from.
		fileChannel = fis.getChannel();
	}

	public long position() throws IOException
	{
		return fileChannel.position();
	}

	public void position(long newPosition) throws IOException
	{
		if (logger.isDetailTraceEnabled())
			logger.traceDetail(clsnm + "position: setting stream postion=" + newPosition);

		fileChannel.position(newPosition);
	}

	public boolean sizeSupported()
	{
		return true;
	}

	public long size() throws IOException
	{
		if (fileSize == -1)
		{
			fileSize = fileChannel.size();
		}
		return fileSize;
	}

	// Read the given number of bytes in to the given buffer starting at the offset given
	// and return the actual number read.
	public int read(byte[] buffer, int offset, int length) throws IOException
	{
		if(length == 0) return 0;

		if(length > buffer.length - offset) throw new IndexOutOfBoundsException();

		ByteBuffer buf = ByteBuffer.wrap(buffer, offset, length);

		// May read fewer than length bytes. It returns -1 at end of file.
		int numRead = fileChannel.read(buf);

		if (logger.isDetailTraceEnabled())
			logger.traceDetail(clsnm + "read: buffer.length=" + buffer.length + "; offset="
					+ offset + "; len=" + length + "; numRead=" + numRead);

		return numRead;
	}

    // Skip bytes and return actual bytes skipped
	public long skip(long n) throws IOException
	{
		long curPos = position();
		long newPos = curPos + n;
		// Skipping is clamped to the cached size, so skipping never moves the position past the end
		// of the file, and never moves it backward.
		if (newPos > size()) newPos = Math.max(curPos, size());
		if (logger.isDetailTraceEnabled())
			logger.traceDetail(clsnm + "skip: skipping " + n + " bytes from " + curPos + " to "
					+ newPos);

		position(newPos);
		return newPos - curPos;
	}

	public void close() throws IOException
	{
		fileChannel.close();
	}
}
