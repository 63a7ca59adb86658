package com.fentanix.engine.content.fcprovider.tsm;

import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.util.Logger;

import java.util.HashMap;

/**
 *  Once a TSM node throttle value is configured (max waiting thread count), this class allows us to
 *  track and enforce that limit.  Each TSM node is referred to by a proxy dependent object id (fcdId).
 *  All access to the per node counters is synchronized.
 */
public class TsmWaitingReaders {

	private static final Logger logger = Logger.getLogger(TsmWaitingReaders.class, SubSystem.FixedContentProvider);
	
	/**
	 * Maps fcdId to its TsmWaitingReader. The map is not thread safe, so every access, including
	 * through get, happens while holding its own lock.
	 */
	private HashMap waitingReaders = new HashMap();

	/**
	 * Set the max thread count. 
	 * 
	 * @param fcdId
	 * @param val
	 */
	protected void setMaxWaitingReaders(Id fcdId, int val) {
		synchronized (waitingReaders) {
			TsmWaitingReader rd = get(fcdId);
			rd.setMaxWaitingReaders(val);
		}
		// Logging runs after the lock is released; it reports the value set under the lock.
		if ( logger.isDetailTraceEnabled() ) {
			logger.traceDetail( "TsmWaitingReaders.setMaxWaitingReaders to " + val + " for: " + fcdId );
		}
	}
	
	/**
	 * Decide if another thread is allowed to start waiting for a TSM node to begin retrieving content.
	 * 
	 * @param fcdId
	 * @return true if the waiting count was incremented, false if the limit is reached
	 */
	protected boolean canWait(Id fcdId) {
		boolean status = false;
		synchronized (waitingReaders) {
			TsmWaitingReader rd = get(fcdId);
			status = rd.incrementWaitingCount();
		}
		if ( logger.isDetailTraceEnabled() ) {
			logger.traceDetail( "TsmWaitingReaders.canWait returning " + status + " for: " + fcdId );
		}
		return status;
	}
	
	/**
	 * Decrements the waiting count of the given node.
	 * 
	 * @param fcdId
	 */
	protected void doneWaiting(Id fcdId) {
		synchronized (waitingReaders) {
			TsmWaitingReader rd = get(fcdId);
			rd.decrementWaitingCount();
		}
		if ( logger.isDetailTraceEnabled() ) {
			logger.traceDetail( "TsmWaitingReaders.doneWaiting for: " + fcdId );
		}
	}
	
	/**
	 * Get a count of how many threads are currently waiting (this may change quickly).
	 * 
	 * @param fcdId
	 * @return the current waiting count
	 */
	protected int getWaitingCount(Id fcdId) {
		int val = 0;
		synchronized (waitingReaders) {
			TsmWaitingReader rd = get(fcdId);
			val = rd.getWaitingCount();
		}
		if ( logger.isDetailTraceEnabled() ) {
			logger.traceDetail( "TsmWaitingReaders.getWaitingCount returning " + val + " for: " + fcdId );
		}
		return val;
	}
	
	/**
	 * Caller must hold the waitingReaders lock. Entries are created on first use with a limit of 0
	 * and are never removed.
	 */
	private TsmWaitingReader get(Id fcdId) {
		TsmWaitingReader rd = (TsmWaitingReader)waitingReaders.get(fcdId);
		if (rd == null) {
			rd = new TsmWaitingReader(fcdId);
			waitingReaders.put(fcdId, rd);
		}
		return rd;
	}

	private static class TsmWaitingReader {
		private Id fcdId = null;		//unique id of the TSM node (by proxy fcd)
		private int maxWaitingReaders = 0;
		private int curWaitingReaders = 0;
		
		public TsmWaitingReader(Id fcdId) {
			this.fcdId = fcdId;
		}
		
		/**
		 * Lowering the limit below the current count does not affect threads already waiting; new
		 * waits are refused until the count drops below it.
		 */
		public void setMaxWaitingReaders(int val) {
			this.maxWaitingReaders = val;
		}
		
		/**
		 * With a limit of 0 or less this always returns false. With a limit of 2, two calls
		 * succeed and the third fails until doneWaiting is called.
		 */
		public boolean incrementWaitingCount() {
			if (this.curWaitingReaders >= this.maxWaitingReaders)
				return false;
			this.curWaitingReaders++;
			return true;
		}
		
		/**
		 * Decrements the waiting count.
		 */
		public void decrementWaitingCount() {
			// The count has no floor. doneWaiting must pair with a canWait that returned true, or
			// the count goes negative and admits extra waiters.
			this.curWaitingReaders--;
		}
		
		public int getWaitingCount() {
			return this.curWaitingReaders;
		}
		
		public Id getFcdId() {
			return this.fcdId;
		}
	}
}
