/*
 * Limits how many indexing batches can run at once against each text search server, using one
 * process-wide semaphore per server Id, with permits sized from the server's configured maximum
 * split across the enabled CE servers. getIndexingSemaphore creates that shared semaphore, or
 * replaces it when the computed size changes, and wraps it together with the calling index
 * processor. aquire polls for a permit in timed slices until it gets one or the processor is told
 * to stop, pushing out dispatch delays while it waits. release returns one permit, so each
 * successful aquire should be paired with one release.
 */
package com.fentanix.engine.cbr.spi;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.smm.PerformanceTimer;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.gcd.GCDAttributeId;
import com.fentanix.engine.gcd.GCDHelper;
import com.fentanix.engine.gcd.GCDObject;
import com.fentanix.engine.util.Logger;

import java.util.HashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class IndexingSemaphore {
	protected static final Logger logger  = Logger.getLogger(TextFilterSemaphore.class, SubSystem.CBR);
	/**
	 * Both maps are shared by every instance and are only read or written while holding the
	 * semaphores monitor; semaphoreSize records the permit count each semaphore was created with,
	 * so a configuration change can be detected.
	 */
	private static HashMap <Id,Semaphore> semaphores = new HashMap <Id, Semaphore> ();
	private static HashMap <Id,Integer> semaphoreSize = new HashMap <Id, Integer> ();
	/**
	 * Defaults: each tryAcquire slice waits 4000 ms, the delay grows by 2000 ms per queued thread
	 * up to 15000 ms, and no delay is applied while 2 or fewer threads are queued.
	 */
	private static final long indexingWaitThresholdInMilliSeconds = ConfigValueLookup.getValueAsInt("com.fentanix.cbr.indexingWaitThresholdInMilliSeconds", 4000);
	private static final long maxDispatchDelayThresholdInMilliSeconds = ConfigValueLookup.getValueAsInt("com.fentanix.cbr.maxDispatchDelayThresholdInMilliSeconds", 15000);
	private static final long delayPerWaitThresholdInMilliSeconds = ConfigValueLookup.getValueAsInt("com.fentanix.cbr.delayPerWaitThresholdInMilliSeconds", 2000);
	private static final int releaseQueueDepth = ConfigValueLookup.getValueAsInt("com.fentanix.cbr.releaseQueueDepth", 2);
	private int concurrentBatchesAllowed;
	private String serverDisplayName;
	private Semaphore semaphore;
	private CSEIndexProcessor parent;
	
	/**
	 * Without a server definition, the display name falls back to "Unknown" and the batch maximum
	 * falls back to 12.
	 */
	public static IndexingSemaphore getIndexingSemaphore(Id textServerId,CSEIndexProcessor parent){
		GCDObject gcdObj = GCDHelper.getTextSearchServer(textServerId);
		String serverDisplayName = gcdObj != null ? gcdObj.getStringValue(GCDAttributeId.DISPLAY_NAME, 0) : "Unknown";
		int maxConcurrentBatches = gcdObj != null ? gcdObj.getIntegerValue(GCDAttributeId.MAX_CONCURRENT_INDEXING_BATCHES, 0, 12):12;
		int ceServersEnabled = CSSUtil.countEnabledCEServersForSite();
		// Ceiling division, so the permits across all CE servers cover at least the configured
		// total: 12 batches over 5 servers gives 12/5 = 2 with remainder 2, so 3 permits. Zero
		// enabled servers makes this division throw ArithmeticException.
		int concurrentBatchesAllowed = maxConcurrentBatches / ceServersEnabled;
		if(maxConcurrentBatches % ceServersEnabled != 0){
			concurrentBatchesAllowed++;
		}
		
		Semaphore semaphore;
		// The whole lookup-or-replace runs under this lock; the inner synchronized blocks re-enter
		// the monitor the thread already holds.
		synchronized(semaphores)
		{
		semaphore = semaphores.get(textServerId);
		if(semaphore == null)
		{
			synchronized(semaphores)
			{
				semaphore = semaphores.get(textServerId);
				if(semaphore == null)
				{
					semaphore = new Semaphore(concurrentBatchesAllowed);
					semaphores.put(textServerId, semaphore);
					semaphoreSize.put(textServerId, concurrentBatchesAllowed);
					if(logger.isSummaryTraceEnabled())
					{
						logger.traceSummary("Concurrent indexing batch Semaphore for Text Search Server: " + serverDisplayName+" created with concurrent batches allowed: "+concurrentBatchesAllowed+" Total Configured concurrent batches: "+ maxConcurrentBatches+" Total CE instances configured for indexing: "+ceServersEnabled);
					}
				}
			}
		}
		else
		{
			// A size that differs from the one recorded, for example after the number of enabled
			// CE servers changes, replaces the semaphore. Instances created earlier keep the old
			// semaphore, and their acquires and releases count only against it.
			Integer semSize = semaphoreSize.get(textServerId);
			if(semSize == null || semSize.intValue() != concurrentBatchesAllowed)
			{
				synchronized(semaphores)
				{
					semaphore = new Semaphore(concurrentBatchesAllowed);
					semaphores.put(textServerId, semaphore);
					semaphoreSize.put(textServerId, concurrentBatchesAllowed);
					if(logger.isSummaryTraceEnabled())
					{
						logger.traceSummary("Concurrent indexing batch Semaphore for Text Search Server: " + serverDisplayName+" created because of a configuration change with concurrent batches allowed: "+concurrentBatchesAllowed+" previous batches allowed: "+ (semSize!=null?semSize.intValue():0) +" Total Configured concurrent batches: "+ maxConcurrentBatches+" Total CE instances configured for indexing: "+ceServersEnabled);
					}
				}
			}
		}
		}
		// Every call returns a new wrapper, but wrappers for the same server share the semaphore
		// in the map at that moment.
		return new IndexingSemaphore(serverDisplayName, concurrentBatchesAllowed, parent,semaphore);
	}
	
	private IndexingSemaphore(String serverDisplayName,int concurrentBatchesAllowed,CSEIndexProcessor parent,Semaphore semaphore){
		this.serverDisplayName = serverDisplayName;
		this.concurrentBatchesAllowed = concurrentBatchesAllowed;
		this.semaphore = semaphore;
		this.parent = parent;
	}
	
	/**
	 * The check below increments the counter only when summary tracing is on. Starting at 16, the
	 * first timed-out slice passes the > 15 test; after the reset to 1, fifteen more timeouts fail
	 * it and the sixteenth passes, so every sixteenth timeout is traced at summary level and the
	 * rest at detail level.
	 */
	private int sumTraceCounter = 0x10; //starts at 16 so that the first wait is traced at summary level.
	 
	public void aquire(){
		try {
			long totalDuration = 0;
			// If shouldStop becomes true, the method returns normally without holding a permit and
			// without any error.
			while (!parent.shouldStop()) { //until a permit is acquired or the processor is told to stop.
			    PerformanceTimer pt = new PerformanceTimer(true);
				// Each slice waits at most the threshold; totalDuration adds up all slices, so the
				// logged wait covers the whole call, not just the last attempt.
				boolean result = this.semaphore.tryAcquire(1, indexingWaitThresholdInMilliSeconds, TimeUnit.MILLISECONDS);
				long duration = (long)pt.getElapsedTime(true);
				totalDuration += duration;			
			    if (!result) {
			        if (logger.isSummaryTraceEnabled() && sumTraceCounter++ > 0x0F) {
			            sumTraceCounter = 1;
				        logger.traceSummary("The Text Search indexing thread (" + System.identityHashCode(this) +") is waiting " + totalDuration + " ms for a concurrent batch to become available for server:"+serverDisplayName+". There are currently "+(concurrentBatchesAllowed-semaphore.availablePermits())+" in progress. "
				        		+"\n Total Permits for the Semaphore (concurrentBatchesAllowed)="+concurrentBatchesAllowed
				        		+"  availablePermits="+ semaphore.availablePermits()
				        		+" number of Queued Threads(estimation Only)="+semaphore.getQueueLength());
			        } else if (logger.isDetailTraceEnabled()) {
			            logger.traceDetail("The Text Search indexing thread (" + System.identityHashCode(this) +") is waiting " + totalDuration + " ms for a concurrent batch to become available for server:"+serverDisplayName+". There are currently "+(concurrentBatchesAllowed-semaphore.availablePermits())+" in progress. "
			            		+"\n Total Permits for the Semaphore (concurrentBatchesAllowed)="+concurrentBatchesAllowed
				        		+"  availablePermits="+ semaphore.availablePermits()
				        		+" number of Queued Threads(estimation Only)="+semaphore.getQueueLength());
			        }
					// While few threads are queued, a zero delay is passed for this index instead
					// of a growing one.
					if(semaphore.getQueueLength() <= releaseQueueDepth){
						//few threads are waiting: apply no dispatching delay.
						if (!CSSUtil.applyIndexDispatchDelayByServerAssignment(this.parent.getObjectStoreId(),this.parent.getIndexAreaId(),this.parent.getOriginalIndexationId(), 0L, true)) {
						    logger.warn("Unable to apply dispatching delay for server: " + this.serverDisplayName + " ObjectStore: " + this.parent.getObjectStoreName() + " IndexArea: " + this.parent.getIndexAreaId() + " Index: " + this.parent.getOriginalIndexationId());
						}
					}else{
						applyIndexDispatchDelayByServerAssignment();
					}
			    } else {
		            // The permit was obtained in this slice, but only after waiting more than 2000
		            // ms in it.
		            if (duration > 2000L && logger.isDetailTraceEnabled()) {
		                logger.traceDetail("The Text Search indexing thread (" + System.identityHashCode(this) +") is waiting " + totalDuration + " ms for a concurrent batch to become available for server:"+serverDisplayName+". There are currently "+(concurrentBatchesAllowed-semaphore.availablePermits())+" in progress. "
			            		   +"\n Total Permits for the Semaphore (concurrentBatchesAllowed)="+concurrentBatchesAllowed
			    		        		+"  availablePermits="+ semaphore.availablePermits()
			    		        		+" number of Queued Threads(estimation Only)="+semaphore.getQueueLength());
		            }
			    }
			    if (result) {
			        if (logger.isDetailTraceEnabled()) {
				        logger.traceDetail(" Total Permits for the server:"+serverDisplayName+" Semaphore (concurrentBatchesAllowed)="+concurrentBatchesAllowed
				        		+"  availablePermits="+ semaphore.availablePermits()
				        		+" currently "+(concurrentBatchesAllowed-semaphore.availablePermits())+" in progress");
			        }
				    break;
		        }
				// Runs after each slice that timed out, before the next attempt.
				parent.checkLeaseExpiry();
			}
		}catch(InterruptedException ie){
			// An interrupt during tryAcquire ends the wait and is rethrown as an unexpected engine
			// exception.
			throw new EngineRuntimeException(ie,ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
		}
	}
	
	public void release(){
		// Returns one permit to the semaphore captured when this wrapper was built, even if a
		// newer one has since replaced it in the map.
		if(this.semaphore != null){
			this.semaphore.release(1);
		}
	}
	
	private void applyIndexDispatchDelayByServerAssignment() {
		//Apply a delay that grows with the number of queued threads, up to the configured maximum
		long delayThreasholdInMilliSeconds = Math.min(delayPerWaitThresholdInMilliSeconds * this.semaphore.getQueueLength(), maxDispatchDelayThresholdInMilliSeconds);
		if (!CSSUtil.applyIndexDispatchDelayByServerAssignment(this.parent.getObjectStoreId(),this.parent.getIndexAreaId(),this.parent.getOriginalIndexationId(), delayThreasholdInMilliSeconds, true)) {
		    logger.warn("Unable to apply dispatching delay for server: " + this.serverDisplayName + " ObjectStore: " + this.parent.getObjectStoreName() + " IndexArea: " + this.parent.getIndexAreaId() + " Index: " + this.parent.getOriginalIndexationId());
		}
	}
	
}
