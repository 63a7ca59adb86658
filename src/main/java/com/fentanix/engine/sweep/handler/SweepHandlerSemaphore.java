package com.fentanix.engine.sweep.handler;

import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.sweep.SweepExecutor;
import com.fentanix.engine.util.Logger;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.Semaphore;

/**
 *
 * SweepHandlerSemaphore.java 
 * 
 */
public class SweepHandlerSemaphore
	{
	private static Logger logger = Logger.getLogger(SweepHandlerSemaphore.class, SubSystem.SweepFramework );
	
	private String classLock = "$SweepHandlerSemaphore.Lock";

	private String displayName = null;
	private Semaphore semaphore = null;
	private int maxPermits = -1;
	private LinkedList waitingExecutors = new LinkedList();
		
	public SweepHandlerSemaphore( int permits, String displayName )
		{
		// Fair ordering makes waiting acquirers get permits in arrival order.
		this.semaphore = new Semaphore( permits, true );	// create using fair locking protocol
		this.maxPermits = permits;
		this.displayName = displayName;
		
	    if ( logger.isDetailTraceEnabled() )
	    	logger.traceDetail( "constructed sweep semaphore: "	+ this.displayName );
		}
	
	/**
	 * Returns true if permits are obtained, false if not obtained and executor added to waiting executors
	 */
	public boolean obtainNoWait( SweepExecutor executor )
		{
		boolean obtained = false;
		boolean addedToList = false;
		int numberWaiting = -1;
		
		synchronized ( this.classLock )
			{
			// try to obtain the semaphore
			if ( this.semaphore.tryAcquire() )
				{
				// obtained
				obtained = true;
				
				// if the executor was on the waiting list, it will have waited and been removed so as to obtain
				for ( Iterator it = this.waitingExecutors.iterator(); it.hasNext(); )
					{
					SweepExecutor ex = (SweepExecutor)it.next();
					if ( ex == executor )
						{
						it.remove();
						break;
						}
					}
				}
			
			if ( ! obtained )
				{
				// ensure executor is in waiting list
				boolean alreadyInList = false;
				for ( int i=0; i < this.waitingExecutors.size(); i++ )
					{
					SweepExecutor ex = (SweepExecutor)this.waitingExecutors.get( i );
					if ( ex == executor )
						{
						alreadyInList = true;
						break;
						}
					}
				
				if ( ! alreadyInList )
					{
					this.waitingExecutors.addLast( executor );
					addedToList = true;
					}
				
				numberWaiting = this.waitingExecutors.size();
				}
			} // end synchronized
    
		if ( logger.isDetailTraceEnabled() )
			{
			if ( obtained )
				logger.traceDetail( "obtained semaphore: " + this.displayName + ", executor=" + executor );
			else
				logger.traceDetail( "semaphore not obtained: "
					+ this.displayName
					+ ", addedToWaiting=" + addedToList
					+ ", currentWaiting=" + numberWaiting );
			}

		return obtained;
		}
	
	/**
	 * Releases one permit and notifies the oldest waiter, removing it from the list. The permit is
	 * not held for that waiter; it must call obtainNoWait again, and another tryAcquire may take
	 * the permit first.
	 */
	public void release( SweepExecutor executor )
		{
		SweepExecutor rsvpExecutor = null;
		boolean removedSelf = false;
		
		synchronized ( this.classLock )
			{
			// release the semaphore to any waiting executors
			this.semaphore.release();
			
			// make sure to remove this executor from waiting list (if it was waiting, which should always be the case)
			for ( Iterator it = this.waitingExecutors.iterator(); it.hasNext(); )
				{
				SweepExecutor e = (SweepExecutor)it.next();
				if ( e == executor )
					{
					it.remove();
					removedSelf = true;
					break;
					}
				}

			// now select the oldest waiting executor to reserve for next free policy
			if ( this.waitingExecutors.size() > 0 )
				{
				rsvpExecutor = (SweepExecutor)this.waitingExecutors.removeFirst();
				}
			} // end sync
		
		// notify the reserved executor that next policy of this kind is intended for it
		if ( rsvpExecutor != null )
			{
			// The notification is made outside the lock, so the executor's callback cannot run
			// while classLock is held.
			rsvpExecutor.notifySemaphoreRelease();
			}
	    
		if ( logger.isDetailTraceEnabled() )
			{
			if ( rsvpExecutor == null )
				logger.traceDetail( "released semaphore: "
					+ this.displayName
					+ ", removedSelf=" + removedSelf );
			else
				logger.traceDetail( "released semaphore: "
					+ this.displayName
					+ ", notified=" + rsvpExecutor
					+ ", removedSelf=" + removedSelf );
			}
		}
	
	// reset the maximum number of permits.
	// never block on acquire, make best effort then quit trying to reset the max permits at runtime if unsuccessful 
	public boolean setMaximumPermits( int permits )
		{
		// This succeeds only when every current permit is free. Example: with a maximum of 3 and
		// one permit in use, tryAcquire(3) fails and the maximum stays 3.
		boolean success = false;
		int numberOfPermits = -1;
		
		synchronized ( this.classLock )
			{
		    if ( permits == this.maxPermits )
		    	{
		    	success = true;
		    	}

			else if ( this.semaphore.tryAcquire( this.maxPermits ) )
				{
				// all permits acquired, release, create new semaphore, all permits immediately available
				this.semaphore.release( this.maxPermits );
				// The old permits are returned before the semaphore is replaced. No executor holds
				// a permit from the old semaphore at this point, because all were just acquired.
				this.semaphore = new Semaphore( permits, true );
				this.maxPermits = permits;
				success = true;
				}
		    
		    numberOfPermits = this.maxPermits;

			} //end synchronized
		
		if ( logger.isDetailTraceEnabled() )		
			logger.traceDetail( "current permits=" + numberOfPermits + ", requested=" + permits );
		
	    return success;
		}
	}

// end of file
