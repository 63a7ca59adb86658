/*
 * Wraps a Java NIO file lock with a reference count so several users can share one shared lock on
 * a path. FileLockManager builds each instance, stores it in its map by path, and calls
 * incrementRefCount for every shared holder. Each holder calls release; when the count reaches
 * zero, a shared lock frees its NIO lock, closes the channel the manager opened, and leaves the
 * manager's map.
 */
package com.fentanix.engine.content;

import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.util.Logger;

import java.nio.channels.FileChannel;

public class FileLock 
{
	private static final Logger logger = Logger.getLogger(FileLock.class, SubSystem.ContentStorage);
	
	private String filePath = null;
	private boolean shared = false;
	private FileChannel fileChannel = null;
	
	/**
	 * Java NIO Lock
	 */	
	private java.nio.channels.FileLock lock;
	
	/**
	 * reference count
	 */
	private int refcount = 0;
	
	/**
	 * The count starts at zero, so a shared lock is only counted once the manager calls
	 * incrementRefCount.
	 */
	FileLock(String filePath, FileChannel channel, java.nio.channels.FileLock nioLock, boolean isShared)
	{
		this.filePath = filePath;
		this.fileChannel = channel;
		this.lock = nioLock;
		this.shared = isShared;
	}
	
	public boolean isShared()
	{
		return this.shared;
	}
	
	/**
	 * getSharedLock checks this after incrementing, to detect a lock released by another thread in
	 * between.
	 */
	public boolean isValid()
	{
		return this.lock.isValid();
	}
	
	public synchronized void release()
	{
		if(logger.isDetailTraceEnabled())
		{
			if(this.shared)
				logger.traceDetail("FileLock: shared lock on file being released.  file=" + this.filePath + "; refcount=" + this.refcount);
			else
				logger.traceDetail("FileLock: exclusive lock on file being released.  file=" + this.filePath);
		}
		
		// Decrement the refcount
		this.refcount--;
		
		// Shared lock with two holders: 2 -> 1 keeps it; 1 -> 0 frees it. Exclusive locks are
		// never incremented, so their first release goes 0 -> -1 and only drops the map entry.
		if(refcount <= 0)
		{
			if(shared) // if shared, close channel and lock
			{
				 try
				 {
					 if(logger.isDetailTraceEnabled())
						{
							logger.traceDetail("FileLock: refcount=" + this.refcount
								+ ".  So releasing NIO lock on file for " + this.filePath);
						}					 
					this.lock.release();
				 }
				 catch(Exception e)
				 {
					logger.warn("FileLock: Unable to release lock on file: " + this.filePath, e);
				 }
				 
				try
				{					
					if(logger.isDetailTraceEnabled())
					{
						logger.traceDetail("FileLock: Closing channel that created lock on file for " + this.filePath);
					}					 
					this.fileChannel.close();
				}
				catch(Exception e)
				{
					logger.warn("FileLock: Unable to close channel that created lock on file: " + this.filePath, e);
				}				
			}
			
			// Removing the map entry lets a later shared or exclusive request on this path create
			// a new lock.
			FileLockManager.release(this.filePath);
		}
	}
	
	synchronized void incrementRefCount()
	{
		this.refcount++;
		if(logger.isDetailTraceEnabled())
		{
			if(this.shared)
				logger.traceDetail("FileLock: shared lock on file " + this.filePath + " has refcount=" + this.refcount);
			else
				logger.traceDetail("FileLock: exclusive lock on file " + this.filePath + " has refcount=" + this.refcount);
		}		
	}
}
