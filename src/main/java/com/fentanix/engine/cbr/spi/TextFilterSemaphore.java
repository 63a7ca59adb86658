/*
 * Holds one process-wide instance that limits how many text filters run at once, using a
 * java.util.concurrent.Semaphore sized from the text search configuration. Each acquire first
 * calls refresh, which replaces the semaphore when the configured total changes. A caller must
 * release permits on the semaphore that aquire returned, not on whichever one is current. Waiting
 * happens in timed slices, with slow waits logged and the caller's lease checked between attempts.
 */
package com.fentanix.engine.cbr.spi;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.apiimpl.smm.PerformanceTimer;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.gcd.GCDAttributeId;
import com.fentanix.engine.gcd.GCDObject;
import com.fentanix.engine.gcd.GCDObjectType;
import com.fentanix.engine.gcd.ServerConfigHelper;
import com.fentanix.engine.util.Logger;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class TextFilterSemaphore {
	
	/**
	 * Defaults apply until configuration is found; refresh raises the total to at least
	 * maxTextFiltersPerBatch.
	 */
	private int totalTextFiltersAllowed = 8;
    private int maxTextFiltersPerBatch = 2;
    /**
     * Number of permits currently held through this object: it goes up on a successful acquire and
     * down on release.
     */
    private AtomicInteger curTextFilters = new AtomicInteger(0);
	
    protected static final Logger logger = Logger.getLogger(TextFilterSemaphore.class, SubSystem.CBR);
	private static TextFilterSemaphore tss = new TextFilterSemaphore();

	/**
	 * Static and shared; null until the first refresh creates it.
	 */
	private static Semaphore semaphore = null;
	/**
	 * Maximum wait, in seconds, for each tryAcquire attempt; the default is 30.
	 */
	private static long timeoutInSec = ConfigValueLookup.getValueAsInt("com.fentanix.cbr.textFilterMaxReportingInSeconds", 30);
	
	public static TextFilterSemaphore getTextSearchSemaphore() {
		return tss;
	}
	
	/**
	 * Loops until the permits are granted. Each pass calls refresh, so a new total takes effect on
	 * the next attempt, and after a timed-out attempt it logs the wait and calls
	 * parent.checkLeaseExpiry. An interrupt during the wait is rethrown as EngineRuntimeException.
	 */
	public Semaphore aquire(int permits, CSEIndexProcessor parent) {
		try { 
			do{
				PerformanceTimer pt = new PerformanceTimer(true);
				
				Semaphore s = tss.refresh(); //get latest sememaphore

				boolean result = s.tryAcquire(permits, timeoutInSec, TimeUnit.SECONDS);
				
				long duration = (long)pt.getElapsedTime(true);
				// Waits over 5000 ms go to summary trace and waits over 100 ms to detail trace; a
				// 2000 ms wait is logged only at detail level.
				if(duration > 5000 && logger.isSummaryTraceEnabled())
					logger.traceSummary("The Text Search indexing process is waiting "+duration+ " ms for additional text filters "+
							"to become available. There are currently "+ (totalTextFiltersAllowed-s.availablePermits()) +
							" in progress. \n" +
							" Total Permits for the Semaphore (totalTextFiltersAllowed)="+totalTextFiltersAllowed+
							"  availablePermits="+s.availablePermits()+ " number of Queued Threads(estimation Only)="+s.getQueueLength());
				else if (duration > 100 && logger.isDetailTraceEnabled()) 
					logger.traceDetail("The Text Search indexing process is waiting "+duration+ " ms for additional text filters "+
							"to become available. There are currently "+ (totalTextFiltersAllowed-s.availablePermits()) +
							" in progress. \n" +
							" Total Permits for the Semaphore (totalTextFiltersAllowed)="+totalTextFiltersAllowed+
							"  availablePermits="+s.availablePermits()+ " number of Queued Threads(estimation Only)="+s.getQueueLength());				

				if (result) {
					curTextFilters.addAndGet(permits);

					if (logger.isDetailTraceEnabled()) {
						logger.traceDetail(" Total Permits for the Semaphore (totalTextFiltersAllowed)="+totalTextFiltersAllowed+
								"  availablePermits="+s.availablePermits()+ " currently "+ (totalTextFiltersAllowed-s.availablePermits()) + " in progress");
					}
					// Returns the semaphore actually used, since refresh may replace the static
					// one before the caller releases.
					return s;
				} 
				else {
					logger.info("The Text Search indexing process is waiting for additional text filters "+
								"to become available. The current usage is " + (totalTextFiltersAllowed-s.availablePermits()) +
								" and the total allowed is "+ totalTextFiltersAllowed +". If this machine is not being fully utilized than the number of " +
								"total allowed text filters could be increased. This is a temporary condition until additional indexing requests are processed. \n" +
								" Total Permits for the Semaphore (totalTextFiltersAllowed)="+totalTextFiltersAllowed+
								"  availablePermits="+s.availablePermits()+ " number of Queued Threads(estimation Only)="+s.getQueueLength());
				}
				//check if we need to interrupt this thread because it expired
				parent.checkLeaseExpiry();

			}while(true);
				

		} catch (InterruptedException ie) {

			throw new EngineRuntimeException(ie, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
		}

	}

	public void release(Semaphore s, int permits) {
		s.release(permits);
		// Computes the negative of permits; for 3 this is 3 - 6 = -3.
		int negVal = permits - (permits * 2); 
		curTextFilters.addAndGet(negVal);
	}
	
	
	/**
	 * Synchronized so that concurrent acquirers create or replace the semaphore only once per
	 * change. For example, a configured total of 4 with 6 filters per batch becomes a total of 6.
	 */
	private synchronized Semaphore refresh() {
		int prevTotalTextFiltersAllowed = totalTextFiltersAllowed;
		int newTotalTextFiltersAllowed = totalTextFiltersAllowed;
		
		GCDObject cmTextSearchConfig = ServerConfigHelper.getConfigObject(GCDObjectType.TEXT_SEARCH_CONFIGURATION);
		if(cmTextSearchConfig != null) {
			newTotalTextFiltersAllowed = cmTextSearchConfig.getIntegerValue(GCDAttributeId.TOTAL_TEXT_FILTERS_ALLOWED, 0, totalTextFiltersAllowed);
			maxTextFiltersPerBatch = cmTextSearchConfig.getIntegerValue(GCDAttributeId.MAX_TEXT_FILTERS_PER_BATCH, 0, maxTextFiltersPerBatch);

			if (newTotalTextFiltersAllowed < maxTextFiltersPerBatch)
				newTotalTextFiltersAllowed = maxTextFiltersPerBatch;
		}
		
		if(semaphore == null) { 
			//initial start
			totalTextFiltersAllowed = newTotalTextFiltersAllowed;
			// The first semaphore is fair, so waiting threads get permits in arrival order.
			semaphore = new Semaphore(totalTextFiltersAllowed, true);
			return semaphore;
		}
			
			if(prevTotalTextFiltersAllowed != newTotalTextFiltersAllowed) {
				if(logger.isModerateTraceEnabled()) {
					logger.traceModerate("The text extraction configuration values are; totalTextFiltersAllowed="+
							+ newTotalTextFiltersAllowed);
				}
				totalTextFiltersAllowed = newTotalTextFiltersAllowed;
				// The replacement starts with its full count and is not fair; threads holding
				// permits on the old semaphore keep them and release them there.
				semaphore = new Semaphore(totalTextFiltersAllowed, false);
				
				logger.info("A new value of "+totalTextFiltersAllowed+" was adopted for the total number of "
						+ "text filters that can execute concurrently");
				
				return semaphore;
			}
			
			return semaphore;
		
	}
}
