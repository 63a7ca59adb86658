/*
 * Declares the file system operations the provider relies on: path-based queries and changes
 * (exists, isDirectory, mkdir, length, canWrite, setReadOnly, delete, createNewFile) plus
 * stream-style calls (read, write, seek, flush, closeRead, closeWrite, getLastModified) that take
 * no path, so an implementation must hold the file opened by open between those calls.
 */
package com.fentanix.engine.content.fcprovider.fsb;

import com.fentanix.engine.content.fcprovider.SeekEnum;

// File system access used by the fsb provider
public interface FileSystemAdaptor {

	public abstract void logon();

	public abstract void createNewFile(String fullyQualifiedFilename);

	public abstract int read(byte[] data1);

	public abstract void closeRead();

	public abstract void closeWrite();

	public abstract long seek(long offset, SeekEnum whereFrom);

	public abstract void write(byte[] data, int offset, int numBytes);

	public abstract void setReadOnly(String fullyQualifiedFilename);

	public abstract boolean canWrite(String fullyQualifiedFilename);

	public abstract long length(String fullyQualifiedFilename);

	public abstract void flush();

	public abstract long getLastModified();

	public abstract void delete(String fullyQualifiedFilename, int seqNum, 
		String logPrefix);

	public abstract boolean exists(String fullyQualifiedFilename, boolean fileOrDirectory);

	public abstract long open(String fullyQualifiedFilename, String mode);

	public abstract boolean isDirectory(String fullyQualifiedFilename);

	public abstract void mkdir(String fullyQualifiedFilename);

}
