/*
 * Tracks streams that have a time to live and closes them once they expire. Each registered stream
 * gets a TimerTask on one shared daemon Timer. When that task fires, it hands the expiry check to
 * a background pool worker. The worker expires the stream, notifies its listeners and drops it
 * from the map. All state is static: the running instance, the Timer and the stream-to-task map.
 * The constructor must run before streams are handled normally. Shutdown clears the instance,
 * cancels the Timer and force-closes every stream still registered.
 */
package com.fentanix.engine.content;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.perflog.Perflog;
import com.fentanix.apiimpl.smm.PCH;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.gcd.GCDObject;
import com.fentanix.engine.tasks.ScheduledBackgroundTask;
import com.fentanix.engine.tasks.TaskManager;
import com.fentanix.engine.tasks.WorkerBackgroundTask;
import com.fentanix.engine.util.Logger;
import com.fentanix.pch.Event;
import com.fentanix.pch.Meter;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Background task used to clean up expired streams.
 */
public class TTLStreamReaper extends ScheduledBackgroundTask
{
    private static final int DEFAULT_IDLE_TTL_SECONDS = 15;
    private static final int DEFAULT_STREAM_TTL_SECONDS = 8;
	
	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000 ms, one day, which still fits in an int before widening to
	 * long.
	 */
	private static final long KEEP_ALIVE_DELAY = (1000 * 60 * 60 * 24);
	private static Logger logger = Logger.getLogger(TTLStreamReaper.class, SubSystem.ContentStorage);
	private static Perflog perfLogger = Perflog.Instance();
	/**
	 * Null means the reaper has not started or has been shut down; every timer and worker run
	 * checks it and returns early when it is null.
	 */
	private static volatile TTLStreamReaper reaperInstance = null;
	/**
	 * A daemon thread, so it does not keep the JVM alive. schedule() replaces it with a new Timer
	 * if it has been cancelled.
	 */
	private static volatile Timer timer = new Timer( true /*daemon thread*/);
	/**
	 * Maps each stream to its current timer task. Single calls are atomic, but compound steps and
	 * iteration must lock the map itself, as rescheduleStream and shutdown do.
	 */
	private static Map activeStreams = Collections.synchronizedMap(new HashMap());
	
	/**
	 * With the defaults of 5 retries and 3000 ms, addStream waits up to 15 seconds for the reaper
	 * to start.
	 */
	private static final int REAPER_START_RETRIES = ConfigValueLookup.getValueAsInt("Content.TTLStreamReaperStartRetries", 5);
	private static final long REAPER_START_RETRY_WAIT = ConfigValueLookup.getValueAsLong("Content.TTLStreamReaperStartRetryWait", 3000);
	
	public TTLStreamReaper() {
		// Only the first instance is recorded; later instances leave it in place.
		setReaperInstance(this);
		logger.info("TTLStreamReaper task has started.");
	}
		
	protected String getName(Id applicationId, String user)
	{
		return "TTLStreamReaper";
	}

	protected Logger getLogger()
	{
		return logger;
	}
	
	/**
	 * Class-level synchronization stops two constructors from both seeing null and both assigning.
	 */
	private synchronized static void setReaperInstance( TTLStreamReaper instance) {
		if (null == reaperInstance) {
			reaperInstance = instance;
		}
	}
	
	public static void addStream(TimeToLiveStream ttlStream) {
		int maxWaitRetries = REAPER_START_RETRIES;
		
		//Wait for the task to start, with a limited number of retries
		while (null == reaperInstance && 0 < maxWaitRetries--) {
			try {
				logger.traceDetail("TTLStreamReaper.addStream: waiting for background task to start");
				Thread.sleep(REAPER_START_RETRY_WAIT);
			} catch (InterruptedException ie) {
				Thread.currentThread().interrupt();
				break;
				
			}
		}
		
		// The post-decrement leaves the counter at -1 once all retries are used. An interrupt
		// breaks out with a positive count, so it gives no warning.
		if ( 0 >= maxWaitRetries && null == reaperInstance) {
			//The task is not running; warn and continue.
			logger.warn("TTLStreamReaper has not started.");
		}
		
		// The stream is registered and scheduled even when the reaper never started; its runs will
		// then return early while reaperInstance is null.
		TTLStreamTimerTask task = new TTLStreamTimerTask(ttlStream);
		activeStreams.put(ttlStream, task);
		perfLogger.countIn("activeStreams ", activeStreams.size(), true);

		// pch reporting.
		if (PCH.isRunning) { 
			Meter activeMeter = PCH.lookupMeterByServer("TTL Streams", "TTL Streams Active");
			Event ttlAdded = PCH.lookupEventByServer("TTL Streams", "TTL Streams Added");
			activeMeter.setValue(activeStreams.size());
			ttlAdded.recordEvent();
		}
		
		// The first check comes after the before-first-access TTL, then repeats every
		// after-first-access TTL.
		schedule(task, ttlStream.getBeforeFirstAccessTTLMsecs(), ttlStream.getAfterFirstAccessTTLMsecs());
	}
	
	public static void removeStream(TimeToLiveStream ttlStream) {
		
		//Synchronized block takes care of synchronization on the stream instance
		synchronized(ttlStream) {
			
			TTLStreamTimerTask task = (TTLStreamTimerTask) activeStreams.remove(ttlStream);
	        if (null != task) {
	        	task.cancel();
	        	task = null;
	        }
		}

		perfLogger.countIn("activeStreams ", activeStreams.size(), true);
		// pch reporting.
		if (PCH.isRunning) { 
			Meter activeMeter = PCH.lookupMeterByServer("TTL Streams", "TTL Streams Active");
			Event ttlRemoved = PCH.lookupEventByServer("TTL Streams", "TTL Streams Removed");
			activeMeter.setValue(activeStreams.size());
			ttlRemoved.recordEvent();
		}
	}
	
	/**
	 * Does nothing until the reaper has started. Otherwise it replaces the stream's task with a
	 * fresh one whose first delay and period are both the after-first-access TTL.
	 */
	public static synchronized void rescheduleStream(TimeToLiveStream ttlStream) {
		if (null == reaperInstance) {
			return;
		}

	    // A new TimerTask is needed because Timer.schedule rejects a task that has been cancelled
	    // or already scheduled.
	    TTLStreamTimerTask task = new TTLStreamTimerTask(ttlStream);
	    
	    // Holding the map's own lock makes the remove and put one step for other users of the
	    // synchronized map.
	    synchronized(activeStreams) {
	        TTLStreamTimerTask oldtask = (TTLStreamTimerTask) activeStreams.remove(ttlStream);
	        if (null != oldtask) {
	        	oldtask.cancel();
	        	oldtask = null;
	        }
	        activeStreams.put(ttlStream, task);
		    	        
		    schedule(task, ttlStream.getAfterFirstAccessTTLMsecs(), ttlStream.getAfterFirstAccessTTLMsecs());
	    }
	}
	
	/**
	 * Timer.schedule throws IllegalStateException once the timer is cancelled or its thread has
	 * died. On that error the timer is rebuilt under the class lock so only one thread replaces
	 * it.
	 */
	private static void schedule(TimerTask task, long delay, long period) {
		try {
			timer.schedule(task, delay, period);
		} catch (IllegalStateException e ) {

			logger.warn("TTLStreamReaper: Unable to schedule task.  Attempting to re-create timer.", e);
			
			Timer prevTimer = timer;
			
			if (logger.isDetailTraceEnabled()) {
				logger.traceDetail("TTLStreamReaper: outside synchronized block: prevTimer=" + prevTimer + "; current=" + timer);
			}
			
			synchronized(TTLStreamReaper.class) {
								
				if (logger.isDetailTraceEnabled()) {
					logger.traceDetail("TTLStreamReaper: Inside synchronized block: prevTimer=" + prevTimer + "; current=" + timer);
				}
				
				// If the reference changed since the failure, another thread already built a new
				// timer, so the task goes onto that one.
				if (prevTimer != timer) {
					// Timer was already re-created 
					if (logger.isModerateTraceEnabled()) {
						logger.traceModerate("TTLStreamReaper: A different thread already re-created timer.  Attempting to schedule task");
					}
					timer.schedule(task, delay, period);
				} else {
					// Same timer as before the failure: retry once, and only if that fails too
					// build a new daemon Timer.
					try {
						// Try again 
						timer.schedule(task, delay, period);
						
						if (logger.isModerateTraceEnabled()) {
							logger.traceModerate("TTLStreamReaper: A different thread already re-created timer since task was successfully scheduled.");
						}
						
					} catch (IllegalStateException ex) {
						
						timer = new Timer( true /*daemon thread*/);
						timer.schedule(task, delay, period);
						
						logger.info("TTLStreamReaper: Successfully re-initialized timer and scheduled task");
					}
					
				}
			}
		}
	}
	
	/**
	 * Does no work; it only returns the one-day delay.
	 */
	public long unitOfWork( Id applicationId, GCDObject oldGCD)
	{
		return KEEP_ALIVE_DELAY;
	}
	
	/**
	 * Get the pre-first access TTL.
	 *
	 * @return ttl
	 */
	public static long getDefaultBeforeFirstAccessTTLMsecs()
	{
		// The config value is in seconds: the default of 15 gives 15000 ms.
		long coreTTL = ConfigValueLookup.getValueAsLong("Content.StreamIdleTTLSeconds", DEFAULT_IDLE_TTL_SECONDS);
		return coreTTL * 1000L;
	}

	/**
	 * Get the after first access TTL.
	 *
	 * @return ttl
	 */
	public static long getDefaultAfterFirstAccessTTLMsecs()
	{
		// The default of 8 seconds gives 8000 ms.
		long coreTTL = ConfigValueLookup.getValueAsLong("Content.StreamTTLSeconds", DEFAULT_STREAM_TTL_SECONDS);
		return coreTTL * 1000L;
	}
	
	/**
	 * Runs on the Timer thread. It keeps one worker for its stream and reuses it on every firing,
	 * so the worker's isRunning flag applies across firings.
	 */
	private static class TTLStreamTimerTask extends TimerTask {

	    TimeToLiveStream ttlStream = null;
		TTLStreamReaperTimerTask streamReaperTimerTask = null;
	    
	    TTLStreamTimerTask( TimeToLiveStream stream) {
	    	ttlStream = stream;
	    	streamReaperTimerTask = new TTLStreamReaperTimerTask(ttlStream);
	    }
	    
		public void run() {
			if ( null == reaperInstance) {
				return;
			}

			String timerTaskName = "TTLStreamReaperTimerTask";
			String streamName = ttlStream.getStreamName(); 
			if (streamName != null) {
				timerTaskName = streamName;
			}

			//throw this onto a background pool thread, so the timer thread isn't affected by the reading.
	    	TaskManager.runTask(streamReaperTimerTask, null, timerTaskName);
	    }
	    
	    TimeToLiveStream getStream() {
	    	return ttlStream;
	    }
	}
	
	private static class TTLStreamReaperTimerTask extends WorkerBackgroundTask {
	    TimeToLiveStream ttlStream = null;
	    /**
	     * Guarded by this worker's monitor. If the timer fires again while a check is still
	     * running, the new run is skipped.
	     */
	    boolean isRunning = false;
	    
	    TTLStreamReaperTimerTask( TimeToLiveStream stream) {
	    	ttlStream = stream;
	    }
	    
		protected String getName(Id applicationId, String user)
		{
			return "TTLStreamReaperTimerTask";
		}

		protected Logger getLogger()
		{
			return logger;
		}

		protected void execute(Id applicationId, String user)
		{
			if ( null == reaperInstance) {
				return;
			}

			//If a previous run is still checking the stream, skip this run.
			synchronized(this) {
				if (isRunning) {
					return;
				}

				isRunning = true;
			}
			try {
				boolean remove = false;
				
				synchronized(ttlStream) {
					
					//Check that the stream hasn't been removed while we were waiting for the stream lock
					if (false == activeStreams.containsKey(ttlStream)) {
						//throw away this run
						return;
					}				
					
					// A stream that is already expired is only removed. Otherwise expire(now)
					// returning true means it expired just now, so listeners are notified once
					// before removal.
					remove = ttlStream.isExpired();
	
					if ( false == remove) {
						if ( true == ttlStream.expire(System.currentTimeMillis())) {
							logger.traceDetail("TTLStreamReaper: Expired a stream "+ttlStream);
	
							//notify stream and move on.
							ttlStream.notifyListeners();
							remove = true;
						}
					}
				}
				
				if ( true == remove) {
					
					// The map entry is removed and its task cancelled, so this stream's timer
					// stops firing.
					TTLStreamTimerTask oldtask = (TTLStreamTimerTask) activeStreams.remove(ttlStream);
			        if (null != oldtask) {
		        		oldtask.cancel();	
			        	oldtask=null;			        	
			        }
					
					if (PCH.isRunning) {
						Meter activeMeter = PCH.lookupMeterByServer("TTL Streams", "TTL Streams Active");
						Event ttlExpired = PCH.lookupEventByServer("TTL Streams", "TTL Streams Expired");
						activeMeter.setValue(activeStreams.size());
						ttlExpired.recordEvent();
					}
				}
				
			} catch( Throwable t) {
				// Any Throwable is wrapped and logged instead of propagated. The finally block
				// always clears isRunning so later firings can run.
				EngineRuntimeException ex = new EngineRuntimeException(t, 
						ExceptionCode.E_UNEXPECTED_EXCEPTION, null, 
						ExceptionContext.CONTENT_ERROR_EXPIRING_STRM,
						new Object[]{ttlStream});

				logger.logError(ex);	
			} finally {
				synchronized(this) {
					isRunning = false;
				}
			}
			
		}
	}
	
	public void shutdown() 
	{
		// signal the timer to stop
		reaperInstance = null;
		timer.cancel();
		
		// Iterating a synchronized map's key set requires holding the map lock.
		synchronized(activeStreams) {
		    logger.info("TTLStreamReaper: Shutting down any active streams");
			
			Iterator iter = activeStreams.keySet().iterator();

			while(iter.hasNext()) {
				TimeToLiveStream ttlStream = (TimeToLiveStream)iter.next();
				logger.traceModerate("TTLStreamReaper: System shutting down.  Closing stream " + ttlStream);
				ttlStream.forceClose();
			}
		}

		// Cleared after every stream has been force-closed; the per-stream tasks need no
		// cancelling because the Timer itself is already cancelled.
		activeStreams.clear();
		CallState.getCallContext().close();
	}
}
