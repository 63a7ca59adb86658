package com.fentanix.engine.content;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.util.Logger;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * Static helpers that remove a content file, optionally overwriting its bytes first so the old
 * data does not stay on disk.
 */
public class FileDelete
{
	private static final Logger logger = Logger.getLogger(FileDelete.class, SubSystem.ContentStorage);		
	
	// Deletion modes
	public final static int DELETE_NORMAL = 0; // Use file system delete - unlink
	public final static int DELETE_PURGE = 1; // Overwrite 3 times then delete
	public final static int DELETE_DESTROY = 2; // Just overwrite once with zeros then delete

	
	/**
	 * Only static methods, so no instances.
	 */
	private FileDelete()
	{
	}

	/**
	 * Delete a file.
	 * For DESTROY/PURGE modes the file is scrubbed first while holding an exclusive lock on it.
	 * 
	 * @param filename
	 * 		Filename to delete
	 * @param mode
	 * 		{@code NORMAL} mode will use the file system delete operation to simply unlink the file
	 * 		{@code PURGE} mode will scrub the file 3 times then delete
	 * 		{@code DESTROY} mode will simply scrub once with zeros then delete
	 */
	public static void deleteFile(String filename, int mode)
	{
		// Callers of this overload always get an exclusive lock while scrubbing.
		deleteFile(filename, mode, true);
	}
		
	/**
	 * Delete a file.
	 * For DESTROY/PURGE modes the file is scrubbed first; the caller can determine
	 * whether an exclusive lock is acquired while scrubbing.
	 * 
	 * @param filename
	 * 		Filename to delete
	 * @param mode
	 * 		{@code NORMAL} mode will use the file system delete operation to simply unlink the file
	 * 		{@code PURGE} mode will scrub the file 3 times then delete
	 * 		{@code DESTROY} mode will simply scrub once with zeros then delete
	 * @param lockToScrub
	 * 		whether an exclusive lock is acquired to prevent errors from concurrent reads
	 * 		or writes.  Applies only to scrubbing
	 */
	public static void deleteFile(String filename, int mode, boolean lockToScrub)
	{
		// PURGE and DESTROY scrub before unlinking. NORMAL and any unknown mode go straight to the
		// delete below without writing to the file.
		switch(mode)
		{
		case DELETE_PURGE:
		case DELETE_DESTROY:
			// If scrubbing, then scrub the file
			scrubFile(filename, mode, lockToScrub);
			break;
			
		case DELETE_NORMAL:
			// Simply delete the file. Fall through
			
		default: // Invalid mode
			break;
		}	
		
		logger.traceDetail("FileDelete: deleting file " + filename);
		File file=new File(filename);
		// A false return only counts as failure if the file is still there, so deleting an already
		// missing file in NORMAL mode succeeds. Scrubbing modes fail earlier, because scrubFile
		// throws for a missing file.
		if(!file.delete() && file.exists())
		{
			throw new EngineRuntimeException(ExceptionCode.CONTENT_CA_DELETE_FAILED,new Object[]{filename});
		}
	}
	
	/**
	 * Scrubs (wipes) the file specified by the filename supplied.
	 * @param filename
	 * 		Name of the file to be scrubbed.
	 * @param mode
	 * 		{@code PURGE} mode will scrub the file 3 times
	 */
	public static void scrubFile(String filename, int mode)
	{
		// Callers of this overload always scrub under an exclusive lock.
		scrubFile(filename, mode, true);
	}
	
	/**
	 * Scrubs (wipes) the file specified by the filename supplied.
	 * May acquire an exclusive lock on the file to prevent concurrent activity while scrubbing.
	 * If the lock cannot be acquired, an exception is thrown and the file is left unscrubbed.
	 * 
	 * @param filename
	 * 		Name of the file to be scrubbed.
	 * @param mode
	 * 		{@code PURGE} mode will scrub the file 3 times
	 * 
	 * @param lockToScrub
	 * 		define whether an exclusive lock on a file will be acquired to perform scrubbing.
	 */
	public static void scrubFile(String filename, int mode, boolean lockToScrub)
	{
		// Ensure the file exists and can be written.
		File fileToScrub = new File(filename);
		// Checked before opening, so nothing is created or locked for a missing file.
		if (! fileToScrub.exists())
		{
			throw new EngineRuntimeException(ExceptionCode.CONTENT_CA_DELETE_SCRUB_FAILED,
					new Object[]{filename},
					ExceptionContext.CONTENT_CA_SCRUB_NONEXISTANT_FILE, null);
		}
		if (! fileToScrub.canWrite())
		{
			throw new EngineRuntimeException(ExceptionCode.CONTENT_CA_DELETE_SCRUB_FAILED,
					new Object[]{filename},
					ExceptionContext.CONTENT_CA_SCRUB_NONWRITEABLE_FILE, null);
		}
		
		FileChannel fileChannel = null;
		FileLock lock=null;
		RandomAccessFile raFile = null;
		
		// Open the file for the supplied filename and acquire the file descriptor
		try
		{
			/*
			 * Open the file with RandomAccessFile so that it may be opened
			 * in synchronized manner with "rwd" mode thus ensuring that any
			 * writes occur directly to the underlying file system.
			 * 
			 * All operations use the FileChannel to keep position tracking consistent.
			 */
			raFile = new RandomAccessFile(filename, "rwd");

			// The channel shares its position with raFile. Every write and rewind goes through the
			// channel, so the position checks in scrubFileWithPattern see one consistent offset.
			fileChannel = raFile.getChannel();
			
			// Kept so each pass can be synced to the device before the next one starts.
			FileDescriptor fd = raFile.getFD();
		
			/*
			 * Some file systems allow files to be deleted or overwritten while they
			 * are still open and being read. Optionally take an exclusive lock while
			 * scrubbing so that concurrent readers holding shared locks are not affected.
			 */
			try 
			{
				if (lockToScrub)
				{
					// This returns null whenever the manager already holds any lock for this path,
					// including shared locks held by readers. The scrub is then refused instead of
					// overwriting data that is being read.
					lock = FileLockManager.getExclusiveLock(filename, fileChannel);

					if (logger.isDetailTraceEnabled())
					{
						if(null != lock)
						{
							logger.traceDetail("FileDelete: acquired exclusive lock on file for " + filename);
						}
						else
						{
							logger.traceDetail("FileDelete: unable to acquire exclusive lock on file for " + filename);
						}
					}
				}
			}
			catch(Exception tx)
			{
				/*
				 * Trap any failure of the locking piece in its own try/catch block
				 */
				lock = null;
				if(logger.isDetailTraceEnabled())
				{
					logger.traceDetail("FileDelete: received exception trying to acquire exclusive lock on file for "
							+ filename + "; exception=" + tx.getLocalizedMessage());
				}
			}
			
			/*
			 * If a lock was requested but could not be acquired, abort the content delete.
			 */
			if (lockToScrub && null == lock) 
			{
				// This is thrown before any byte is written, so the file is left intact and is not
				// deleted.
				throw new EngineRuntimeException(ExceptionCode.CONTENT_CA_DELETE_FAILED,
					new Object[] { filename },
					ExceptionContext.CONTENT_UNABLE_TO_LOCK_FILE_FOR_PURGE,
					null);
			}

			
			
			// Get the length of the file.
			long fileSize = fileChannel.size();
	
			// An unknown mode only logs a warning. The file is neither written nor locked any
			// longer than this call.
			switch(mode)
			{
			case DELETE_DESTROY:	// Scrub once with zeros then delete
				byte pattern = 0;
				scrubFileWithPattern(filename, pattern, fileChannel, fileSize);	
				// ensure content is written to disk
				fd.sync();
				break;

			case DELETE_PURGE:		// Scrub 3 times then delete
				/*
				 * Scrub 3 times:
				 *	scrub #1 - a fixed pattern
				 *	scrub #2 - the bitwise inverse of the first pattern
				 *	scrub #3 - a pattern derived from the current time
				 */
				int charA = Character.getNumericValue('A');

				// Character.getNumericValue('A') is 10, so the first pass writes 0x0A and the
				// inverse pass writes ~10, which is 0xF5.
				byte firstPattern = (byte) charA;

				// Inverse of the first pattern
				byte inversePattern = (byte) (~charA);

				// use current time as the pattern for the last pass
				byte randomPatten = (byte) (System.currentTimeMillis() & 0xFF);

				// The size is read once before the passes, so every pass overwrites exactly the
				// original length.
				scrubFileWithPattern(filename, firstPattern, fileChannel,
						fileSize);
				// ensure pass is written to the disk
				fd.sync();
				
				// rewind to first byte in file before next pass
				fileChannel.position(0);
				// scrubFileWithPattern assumes it starts at offset 0. Without the rewind its
				// position check would fail, or the write would extend the file past its end.
				scrubFileWithPattern(filename, inversePattern, fileChannel,
						fileSize);
				// ensure pass is written to the disk
				fd.sync();
				
				// rewind to first byte in file before next pass
				fileChannel.position(0);
				scrubFileWithPattern(filename, randomPatten, fileChannel,
						fileSize);
				// ensure pass is written to the disk
				fd.sync();
				break;

			// No bytes are written here, but deleteFile still unlinks the file afterwards.
			default: // Invalid mode specifier - log a warning
					logger.warn("Invalid mode specified for scrubFile: "
										+ mode);
					break;
			}
		} 
		catch (IOException e) 
		{
			// Only IOExceptions are wrapped here. EngineRuntimeExceptions from the lock and size
			// checks pass through unchanged.
			throw new EngineRuntimeException(e,
				ExceptionCode.CONTENT_CA_DELETE_SCRUB_FAILED,
				new Object[] { filename });
		}
		finally
		{
			/*
			 * Close the random access file. Close the file channel if possible.
			 * And finally release the lock if possible.
			 */
			if (null != raFile)
			{
				if(logger.isDetailTraceEnabled())
				{
					logger.traceDetail("FileDelete: Closing random access file for " + filename);
				}				
				try
				{
					// Closing the RandomAccessFile also closes its channel, which drops the NIO
					// exclusive lock. The channel close below is then a no-op.
					raFile.close();
				}catch(Exception te)
				{
					logger.warn("FileDelete: Failed to close random access for " + filename);			
				}
			}
			
			if (null != fileChannel)
			{
				if(logger.isDetailTraceEnabled())
				{
					logger.traceDetail("FileDelete: Closing file channel for " + filename);
				}				
				try
				{
					fileChannel.close();
				}catch(Exception te)
				{
					logger.warn("FileDelete: Failed to close file channel for " + filename);			
				}
			}			
			
			// For an exclusive lock, release() does not touch the channel. It only removes the
			// manager's entry for this path. Skipping this call would block every later lock on
			// the file.
			if(null != lock)
			{
				if(logger.isDetailTraceEnabled())
				{
					logger.traceDetail("FileDelete: Releasing lock on file " + filename);
				}
				try 
				{
					lock.release();
				}
				catch(Exception lr)
				{
					logger.warn("FileDelete: Failed to release lock on file after exception: " + filename);
				}
			}			
						
		}
	}

	/**
	 * Overwrites fileSize bytes with one byte value, starting at the channel's current position,
	 * which must be 0. Works in 32 KiB chunks. Example: 100000 bytes means 3 full chunks (98304
	 * bytes) plus a 1696-byte remainder. An empty file writes nothing and passes both checks.
	 */
	private static void scrubFileWithPattern(String filename, byte pattern,
			FileChannel fileChannel, long fileSize)
	{
		logger.traceDetail("Scrubbing file with pattern: " + pattern);

		try {
			/*
			 * Scrubbing is done by replacing the contents of the file with a
			 * simple pattern of bytes, written in chunks from the current position
			 * until the end of the file is reached, then forced to the device.
			 */

			int chunkSize = 32 * 1024;
			byte[] buf = new byte[chunkSize]; 
			
			// Set the buffer with the pattern
			for(int i = 0; i < chunkSize; i++)
			{
				buf[i] = pattern;
			}
			
			ByteBuffer byteBuf = ByteBuffer.wrap(buf);

			//the buffer should go multiple chunks
			long numChunks = fileSize / (long)chunkSize;
			long remainder = fileSize % chunkSize;
			
			/*
			 *  Scrub the file by writing the pattern to it - multiple chunks first, 
			 *  then write the remainder
			 */
			for (long i = 0; i < numChunks; i++) {
				
				// new position should start at chunksize distance to next file place
				long pos = i * (long)chunkSize;

				// write the buffer
				int numWritten = fileChannel.write(byteBuf);
				byteBuf.rewind();  // reset the buffer to start

				//compute the new position
				long newpos = pos + (long)chunkSize;
				long curpos = fileChannel.position();
				
				// A short write is not retried. Any mismatch between the position and the chunk
				// count aborts the pass.
				if (curpos != newpos || numWritten != chunkSize)
				{
					//throw exception here because it mismatches position and num of byte written
					throw new EngineRuntimeException(
						ExceptionCode.CONTENT_CA_DELETE_SCRUB_FAILED,
						new Object[] { filename },
						ExceptionContext.CONTENT_CA_SCRUB_FILE_MISMATCH_NUM_BYTE_WRITE,
						new Object[]{curpos, newpos});
				}
			}
			
			//write the remaining buffer
			byte[] remainderBuf = null;
			if(remainder > 0)
			{
				// The remainder is below 32768, so the int cast cannot overflow.
				remainderBuf = new byte[(int)remainder];  
				System.arraycopy(buf, 0, remainderBuf, 0,(int)remainder);
				fileChannel.write(ByteBuffer.wrap(remainderBuf));
			}
			
			// Make sure the entire file has been scrubbed
			long curpos = fileChannel.position();
			
			// After all writes the position must equal the original size exactly.
			if(curpos != fileSize)
			{
				throw new EngineRuntimeException(
						ExceptionCode.CONTENT_CA_DELETE_SCRUB_FAILED,
						new Object[] { filename },
						ExceptionContext.CONTENT_CA_SCRUB_FILE_ENTIRE_FILE_NOT_SCRUBBED,
						new Object[]{fileSize, curpos});				
			}
			
			// ensure all data is written to disk for the file under scrub
			// true will force data and file metadata to be written to the device
			
			fileChannel.force(true);
		} catch (IOException e) {
			throw new EngineRuntimeException(
					e,
					ExceptionCode.CONTENT_CA_DELETE_SCRUB_FAILED,
					new Object[] { filename },
					ExceptionContext.CONTENT_CA_SCRUB_FILE,
					new Object[] {new Byte(pattern)});
		}
	}

	/**
	 * Make the file writable for its owner using an OS command.
	 * 
	 * @param filename
	 */
	private static void makeFileWriteable(String filename) 
	{
		try 
		{
			String[] cmd = null; 
			// On x86 use the Windows attrib command
			String osArch = System.getProperty("os.arch");
			if(osArch != null && osArch.toLowerCase().equals("x86"))
			{
				cmd = new String[4];
				cmd[0] = "cmd.exe";
				cmd[1] = "/C";
				cmd[2] = "attrib -r";
				cmd[3] = filename; 
				logger.traceDetail("FileDelete - Execing "+ cmd[0] +" "+ cmd[1] +" "+cmd[2]+" "+cmd[3]);
			}
			else
			{
				cmd = new String[3];
				cmd[0] = "chmod"; 
				cmd[1] = "u+w";
				cmd[2] = filename; 
				logger.traceDetail("FileDelete - Execing "+ cmd[0] +" "+ cmd[1] +" "+cmd[2]);
			}
			
			Runtime rt = Runtime.getRuntime();
			Process proc = rt.exec(cmd);
			int exitVal = proc.waitFor();
			logger.traceDetail("FileDelete - ExitValue: "+exitVal);
		} 
		catch(Exception e)
		{
			logger.traceDetail("Unable to change file write mode for " + filename + " " + e);
		}
	}

}
