package com.fentanix.engine.queueitem.classloader;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;

/**
 * Read/write lock whose state is guarded by this instance's monitor. Waiting threads poll with
 * timed waits and never block indefinitely. A thread gets write access only by upgrading a read
 * lock it already holds, and gives it up only by downgrading.
 */
public class SimpleReadWriteLockImpl 
{
    // the number of waits before timing out.
    private static final int MAX_RETRY_COUNT = 50;
    /**
     * Each wait lasts at most 100 ms and is tried 50 times, so a thread gives up with
     * E_ACCESS_DENIED after about five seconds.
     */
    private static final int WAIT_TIME_MILLISECOND = 100;
    /** 
    * the count to read lock.
    */
	private int readLockCount = 0;
    /** 
    * the count of the request to the write lock. The waiting thread and the thread owning the lock are included.
    */
	private int writeLockWaitCount = 0;
    /**
    *Is the lock acquired for the write.
    */
	private boolean isWriteLocked = false;
	/**
    * Acquire the read lock. A thread must acquire the read lock before using the class.  
    * This method will put the thread to wait while the write lock is acquired or requested.
    * Multiple threads can acquire the read lock.
    */
	public synchronized void acquireReadLock()
	{
		waitForReadAccess();
	}
	/**
    * Release the read lock.
    */
	public synchronized void releaseReadLock()
	{
		readLockCount--;
	}
	/**
    * Upgrade the held read lock to the write lock. This method will put the thread to wait while other read locks are held.
    * The write lock can only be downgraded to the read lock.
    * <p>
    * If the write lock can not be acquired before the time out, the counters are restored.
    * </p>
    */
	public synchronized void upgradeToWriteLock()
	{
		// The caller's own read lock is dropped first, so a sole reader sees readLockCount reach 0
		// in waitForWriteAccess. Raising writeLockWaitCount keeps new readers out from this point.
		readLockCount--;
		writeLockWaitCount++;
		try
		{
			waitForWriteAccess();
		}
		catch(Throwable at)
		{
			// revert the counter.
			readLockCount++;
			writeLockWaitCount--;
			if( at instanceof RuntimeException )
				throw (RuntimeException) at;
			throw (Error) at;
		}
	}
	/**
    * Downgrade from Write lock to a read lock. This method is guaranteed to be non-blocking.
    */
	public synchronized void downgradeWriteLock()
	{
		// All three changes happen under one monitor hold, so no writer can get in between release
		// and re-read. A waiting writer still sees readLockCount > 0.
		isWriteLocked = false;
		writeLockWaitCount--;
		readLockCount++;
	}
	/**
    * Wait for the read lock.
    * This method will wait for MAX_RETRY_COUNT * WAIT_TIME_MILLISECOND before time out.
    * @throws EngineRuntimeException if the time out.
    */
	private void waitForReadAccess()
	{
		int count = 0; // make sure we have time out.
		while( count < MAX_RETRY_COUNT )
		{
			// Readers wait while a write is only requested as well as when it is held, so pending
			// upgrades get priority over new readers.
			if( !isWriteLocked && 0 == writeLockWaitCount )
			{
				// get the read lock.
				readLockCount++;
				return;
			}
            // cannot read lock
            try
            {
	            // Nothing in this class calls notify, so waiters recheck only when a wait times
	            // out. wait releases the monitor, which lets other threads change the counters
	            // meanwhile.
	            wait(WAIT_TIME_MILLISECOND);
            }
            catch (InterruptedException e)
            {
            }

			// An interrupt ends the wait early and is counted as one of the 50 tries.
			count++;
		}
		// must be a dead lock, use time out
		throw new EngineRuntimeException(ExceptionCode.E_ACCESS_DENIED);
	}
    /** 
    * Wait for the write lock.
    * @throws EngineRuntimeException if the time out.
    */
	private void waitForWriteAccess()
	{
		int count = 0; // make sure the time out.
		while( count < MAX_RETRY_COUNT )
		{
			if( 0 == readLockCount && !isWriteLocked )
			{
				// get the write lock.
				isWriteLocked = true;
				return;
			}
            // cannot write lock
            try
            {
	            wait(WAIT_TIME_MILLISECOND);
            }
            catch (InterruptedException e)
            {
            }
            count++;
		}
		// must be a dead lock, use time out
		throw new EngineRuntimeException(ExceptionCode.E_ACCESS_DENIED);
	}
	
}
