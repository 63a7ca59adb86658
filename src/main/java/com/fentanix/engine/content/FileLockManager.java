package com.fentanix.engine.content;

import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.util.Logger;

import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.util.concurrent.ConcurrentHashMap;

/*
 * Class that provides file locking functions
 *   
 * This uses Java NIO FileLock for creating shared and exclusive locks
 * for files, keyed by file path.
 * 
 * Shared locks are reference counted and may be held by several users at once.
 * An exclusive lock can only be acquired if no other lock on the file is held.
 * If a lock cannot be acquired, null is returned.
 */
public class FileLockManager 
{
	
	/**
	 * The map only tracks locks taken in this JVM. NIO tryLock also refuses locks held by other
	 * processes.
	 */
	private static final Logger logger = Logger.getLogger(FileLockManager.class, SubSystem.ContentStorage);
	
	/*
	 * Map keyed off of filepath and holding locks for those files
	 */
	private static ConcurrentHashMap<String,FileLock> fileLocks = new ConcurrentHashMap<String,FileLock>();
	
	/**
	 * Retrieve a shared lock for a file.
	 * 
	 * If an existing shared lock already exists, the refcount is incremented.   If a shared
	 * lock does not exist, one is created.
	 * 
	 * In either case a return of null means the lock could not be obtained.
	 * 
	 * 
	 * @param filePath
	 * 		File name with path of file for which to create a shared lock
	 * @return FileLock
	 */
	public static FileLock getSharedLock(String filePath)
	{
		// This lookup is unsynchronized. acquireLock repeats the check under the class monitor and
		// returns an existing shared lock if one appeared in the meantime.
		FileLock lock = fileLocks.get(filePath);
		
		// If there is no existing lock, acquire one
		if(null == lock)
		{
			if(logger.isDetailTraceEnabled())
			{
				logger.traceDetail("FileLockManager: attempting to acquire shared lock on file " + filePath);
			}
			
			lock = FileLockManager.acquireLock(filePath, null);
			if(null == lock) // no lock could be acquired, so cannot continue
			{
				return null;
			}
		}
		else
		{		
			if(! lock.isShared()) // can't get shared if existing exclusive
			{
				if(logger.isDetailTraceEnabled())
				{
					logger.traceDetail("FileLockManager: An existing exclusive lock on file exists.  Unable to acquire shared lock: " + filePath);						
				}
				return null;
			}
			else // existing shared lock
			{
				if(logger.isDetailTraceEnabled())
				{
					logger.traceDetail("FileLockManager: got an existing shared lock on file " + filePath);						
				}				
			}
		}
		
		// Increment the refcount
		lock.incrementRefCount();
		
		/*
		 * It's possible that this lock was released by another thread
		 * before the refcount could be incremented.  If so, return null.
		 */
		if(! lock.isValid())
		{
			if(logger.isDetailTraceEnabled())
			{
				logger.traceDetail("FileLockManager: lock on file was released before refcount could be incremented: " + filePath);
			}			
			return null;
		}
		
		return lock;
	}
	
	/**
	 * Retrieve an exclusive lock for a file.
	 * 
	 * The only way this will be acquired is if there is no existing lock.  An exclusive lock cannot be acquired if
	 * there is any kind of existing lock on the file.
	 * 
	 * @param filePath
	 * 			File name with path of file for which to create an exclusive lock
	 * @param fileChannel
	 * 			Channel of the open file on which the lock is taken
	 * 
	 * @return FileLock
	 */
	public static FileLock getExclusiveLock(String filePath, FileChannel fileChannel)
	{
		// The caller's channel must be open for writing, or tryLock fails and null is returned. A
		// null channel would be treated as a shared request.
		FileLock lock = fileLocks.get(filePath);
		if(null != lock) // any existing lock prevents an exclusive lock
		{
			if (logger.isDetailTraceEnabled()) 
			{
				logger.traceDetail("FileLockManager: Unable to acquire exclusive lock on file "	+ filePath);
			}
			return null;
		}
		
		if(logger.isDetailTraceEnabled())
		{
			logger.traceDetail("FileLockManager: attempting to acquire exclusive lock on file " + filePath);
		}
				
		lock = FileLockManager.acquireLock(filePath, fileChannel);
		return lock;
	}
	
	
	/** 
	 * this call is synchronized so that only one thread at a time can acquire a lock
	 * @param filePath
	 * @param fileChannel
	 * 		null for a shared lock, otherwise the channel on which to take an exclusive lock
	 * @return the lock, or null if it could not be acquired
	 */
	private synchronized static FileLock acquireLock(String filePath, FileChannel fileChannel)
	{
		boolean isShared;
		if(null == fileChannel)
			isShared = true;
		else
			isShared = false;		
		
		FileLock lock = fileLocks.get(filePath);
		if(null != lock) // exists
		{
			// If shared, return if also shared, nothing if exclusive
			if(isShared)
			{
				if(lock.isShared())
				{
					if(logger.isDetailTraceEnabled())
					{
						logger.traceDetail("FileLockManager.acquireLock: got an existing shared lock on file " + filePath);						
					}	
					return lock;
				}
				else
				{
					if(logger.isDetailTraceEnabled())
					{
						logger.traceDetail("FileLockManager.acquireLock: An existing exclusive lock on file exists.  Unable to acquire shared lock: " + filePath);						
					}				
				}
			}
			else
			{
				if (logger.isDetailTraceEnabled()) 
				{
					logger.traceDetail("FileLockManager.acquireLock: Unable to acquire exclusive lock on file " + filePath);
				}
			}
			
			return null;
		}
		
		RandomAccessFile file = null;
		java.nio.channels.FileLock nioLock = null;
		try
		{		
			if(isShared)
			{
				/*
				 *  Open the file with RandomAccessFile so that it may be opened
				 *  in read mode and we can create the channel here.   FileLock
				 *  requires a channel.
				 */
				file = new RandomAccessFile(filePath, "r");

				fileChannel = file.getChannel();
				
				// A shared NIO lock needs a readable channel. This one covers the file's current
				// size and is owned by the new FileLock.
				nioLock = fileChannel.tryLock(0, fileChannel.size(), true);
			}
			else
			{
				// This locks the whole file. Within this JVM, an overlapping lock throws instead
				// of returning null, and the catch below turns that into null.
				nioLock = fileChannel.tryLock();
			}			
		}
		catch(Exception e)
		{
			if(logger.isModerateTraceEnabled())
			{
				if(isShared)
				{
					logger.traceModerate("FileLockManager.acquireLock: Unable to acquire shared lock on file "
							+ filePath + ".  Exception=" + e.getLocalizedMessage());
				}
				else
				{
					logger.traceModerate("FileLockManager.acquireLock: Unable to acquire exclusive lock on file "
							+ filePath + ".  Exception=" + e.getLocalizedMessage());
				}
			}
			
			// Only the file and channel opened here are closed. The caller's channel for an
			// exclusive request stays open and belongs to the caller.
			if(isShared)
			{
				// Close the file and/or channel we just opened
				if(null != file)
				{
					try
					{
						file.close();
					}
					catch(Exception ioe)
					{
					}
				}
			
				if(null != fileChannel)
				{
					try
					{
						fileChannel.close();
					}
					catch(Exception ioe)
					{
					}					
				}
			}			
			
			if(null != nioLock)
			{
				try
				{
					nioLock.release();
				}
				catch(Exception ioe)
				{
				}
			}
			
			nioLock = null;
		}
		
		// tryLock returns null when another process holds an overlapping lock.
		if(null == nioLock) // lock attempt failed
		{
			// Close the file opened for a shared lock
			if(isShared && null != file)
			{
				try
				{
					file.close();
				}
				catch(Exception ioe)
				{
				}
			}

			if(logger.isDetailTraceEnabled())
			{
				logger.traceDetail("FileLockManager.acquireLock: Unable to acquire lock on file " + filePath);			
			}

			return null;
		}
		
		// create filelock, add to map,  return succesfully
		lock = new FileLock(filePath, fileChannel, nioLock, isShared);		
		// The channel now belongs to this FileLock. For shared locks it is closed on the last
		// release.
		fileLocks.put(filePath, lock);
		return lock;
	}
	
	
	/**
	 * Remove a lock from the manager
	 */
	static void release(String filePath)
	{
		fileLocks.remove(filePath);
	}
}
