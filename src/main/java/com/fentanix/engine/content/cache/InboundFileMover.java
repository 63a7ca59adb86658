/*
 * Moves a cached element's file from its inbound path to its final element path on a shared
 * background timer, keeping the element lock held for the whole operation. A caller locks the
 * element and hands the lock to a new mover, which runs doMoving as a timer task. doMoving checks
 * the area configuration at intervals, checks the buddy file against the expected checksum, and
 * renames the file. On success it updates the buddy file, the element state and the area counters.
 * A rename that fails for no visible reason is retried after a delay, up to a maximum number of
 * attempts; any other failure hands the lock to InvalidElementHandler. The active and
 * moverCanceled flags, changed only under the mover's monitor, decide whether doMoving or
 * cancelMover releases the lock when a cancel and a run overlap.
 */
package com.fentanix.engine.content.cache;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.smm.PCH;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.gcd.GCDHelper;
import com.fentanix.engine.gcd.GCDObject;
import com.fentanix.engine.util.Logger;
import com.fentanix.pch.Meter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Content cache moving inbound file to its actual location.
 */
final class InboundFileMover
{
	private final static Logger logger = Logger.getLogger(InboundFileMover.class, SubSystem.ContentCache);

	/**
	 * Defaults in milliseconds, or a count for attempts; each can be overridden by the
	 * configuration values read below when the class loads.
	 */
	private final static long DELAY_GENERAL_RESCHEDULE = 500;
	private final static long CONFIG_CHECK_INTERVAL = 5 * 1000;
	private final static int MAX_COMPLETION_ATTEMPTS = 600;

	private final static int DEFAULT_MAX_TIMER_BACKGROUND_TASKS = 5;

	private static int maxTimerBackgroundTasks = ConfigValueLookup.getValueAsInt("Content.CacheInboundMoverTasks", DEFAULT_MAX_TIMER_BACKGROUND_TASKS);

	private static long delayGeneralReschedule = ConfigValueLookup.getValueAsLong("Content.CacheInboundMoverRescheduleDelay", DELAY_GENERAL_RESCHEDULE);
	private static long configCheckInterval = ConfigValueLookup.getValueAsLong("Content.CacheInboundMoverConfigCheckInterval", CONFIG_CHECK_INTERVAL);
	/**
	 * With the default 500 ms delay and 600 attempts, the mover keeps retrying a failed rename for
	 * about 600 × 0.5 s = 300 s, plus run time, before giving up and invalidating the element.
	 */
	private static int maxCompletionAttempts = ConfigValueLookup.getValueAsInt("Content.CacheInboundMoverMaxAttempts", MAX_COMPLETION_ATTEMPTS);

	/**
	 * One timer shared by every mover, with the task count from configuration (default 5); startup
	 * and shutdown act on it for all movers.
	 */
	private final static CacheTimer tasksTimer = new CacheTimer(maxTimerBackgroundTasks);

	//--------------------------------------------------
	private final MovingTimerTask movingTimerTask = new MovingTimerTask();

	//--------------------------------------------------
	private volatile boolean active;  //signalled to true during timer's execution
	/**
	 * Set only under the mover's monitor, together with active, so that exactly one side frees the
	 * lock: cancelMover if no run is in progress, otherwise the end of doMoving.
	 */
	private volatile boolean moverCanceled;

	/**
	 * Owned by the mover once it is scheduled; set to null once released or handed to
	 * InvalidElementHandler, which keeps it from being released twice.
	 */
	private ElementManager.ElementLock elemLock;

	private GCDObject cacheAreaGCDObj;
	private PhysicalArea physArea;
	private String retrievalName;
	private long elemSize;
	/**
	 * Expected buddy checksum. It is replaced after a retry re-saves the buddy file, so the next
	 * attempt compares against what was just written.
	 */
	private byte buddyChecksum[];
	/**
	 * Zero means not yet checked; the first run stamps the current time, so the first
	 * configuration check happens only after a full interval.
	 */
	private long lastConfigCheckTime;
	private int completionAttempts;

	private static Meter pchInboundMoverQueueSize;

	//--------------------------------------------------
	static synchronized void startup()
	{
		tasksTimer.startup();
	}

	//--------------------------------------------------
	static synchronized void shutdown()
	{
		tasksTimer.shutdown();
	}

	//--------------------------------------------------
	static boolean moveInboundFile(GCDObject cacheAreaGCDObj, PhysicalArea physArea,
			Id objStoreId, Id objId, int seqNo, String retrievalName, long elemSize, byte[] buddyChecksum)
	{
		// Returns null when the element is already locked by another handler; the file is then
		// left in the inbound directory and false is returned.
		ElementManager.ElementLock elemLock = physArea.getElementManager().lockElement(new ElementKey(objStoreId.getBytes(), objId.getBytes(), seqNo));
		if (elemLock == null)
		{
			if (logger.isWarnEnabled()) logger.warn("Element already being handled, not moving from inbound directory.  Obj "+objId+", elem "+seqNo);
		}
		else
		{
			return switchMoveInboundFile(cacheAreaGCDObj, physArea, elemLock, retrievalName, elemSize, buddyChecksum);
		}
		return false;
	}

	//--------------------------------------------------
	static boolean switchMoveInboundFile(GCDObject cacheAreaGCDObj, PhysicalArea physArea,
			ElementManager.ElementLock elemLock, String retrievalName, long elemSize, byte[] buddyChecksum)
	{
		try
		{
			InboundFileMover mover = new InboundFileMover(cacheAreaGCDObj, physArea, elemLock, retrievalName, elemSize, buddyChecksum);

			//the switch - up to this point release lock on exception, from here on mover object controls the lock
			elemLock.setAssociatedObject(mover);
			// If the timer refuses the task, elemLock stays non-null and the finally block
			// releases it, so a failed schedule never leaks the lock. The same holds if the
			// constructor or setAssociatedObject throws.
			if (tasksTimer.schedule(mover.movingTimerTask, 0 /*try immediately*/))
			{
				elemLock = null;
				return true;
			}
		}
		finally
		{
			if (elemLock != null)
			{
				elemLock.release();
			}
			if (PCH.isRunning)
			{	//set counter for size of move inbound operations queue
				pchInboundMoverQueueSize.setValue(tasksTimer.size());
			}
		}
		return false;
	}

	//--------------------------------------------------
	static long getHandledElementSize(ElementManager elemMgr, ElementKey elemKey)
	{
		// Stays -1 unless the element is locked and its associated object is a mover; in that case
		// it returns the size the mover will add to the counters once it succeeds.
		long elemSize = -1;

		Object assocObj = elemMgr.getLockedElementAssociatedObject(elemKey);
		if (assocObj != null)
		{
			if (assocObj instanceof InboundFileMover)
			{
				InboundFileMover mover = (InboundFileMover) assocObj;
				elemSize = mover.elemSize;
			}
		}

		return elemSize;
	}

	//--------------------------------------------------
	//----------------- Instance Methods ---------------
	//--------------------------------------------------

	//--------------------------------------------------
	private InboundFileMover(GCDObject cacheAreaGCDObj, PhysicalArea physArea,
			ElementManager.ElementLock elemLock, String retrievalName, long elemSize, byte[] buddyChecksum)
	{
		super();

		this.cacheAreaGCDObj = cacheAreaGCDObj;
		this.physArea = physArea;
		this.elemLock = elemLock;
		this.retrievalName = retrievalName;
		this.elemSize = elemSize;
		this.buddyChecksum = buddyChecksum;

		// Stored in a static field shared by all movers; it is looked up again on every
		// construction.
		InboundFileMover.pchInboundMoverQueueSize = PCH.lookupMeterByServer("ContentCache", "Cache Inbound Mover Queue Entries");
	}

	//--------------------------------------------------
	private void doMoving()
	{
		synchronized (this)
		{
			// A cancel that arrived before this run means cancelMover has already released the
			// lock, so nothing may be touched here.
			if (moverCanceled)
			{
				logger.traceDetail("Mover has already been canceled.");
				return;
			}
			active = true;	//signal that all resources are obtained and need to be freed if cancelled, to be synched with release on cancelMover()
		}

		if (logger.isDetailTraceEnabled()) logger.traceDetail("Executing timer task to move inbound file.  Obj "+elemLock.getObjectId()+", elem "+elemLock.getSequenceNumber());

		//------------------
		RandomAccessFile buddyRaf = null;

		boolean normalRun = false;
		long rescheduleDelay = 0;
		try
		{
			//----------------- check if status is open otherwise do not execute (e.g. during shutdown or suspension)
			long curTime = System.currentTimeMillis(); 
			if (lastConfigCheckTime == 0)
			{
				lastConfigCheckTime = curTime;
			}
			// Example: the last check was at t=10000 ms with a 5000 ms interval, so the area is
			// checked again only on a run after t=15000.
			if (curTime > (lastConfigCheckTime + configCheckInterval))
			{
				logger.traceDetail("Inbound file mover checking configuration.");
				GCDObject gcdObj = null;
				try
				{
					gcdObj = GCDHelper.getObject(cacheAreaGCDObj.getId());
				}
				catch (EngineRuntimeException e)
				{
					if (logger.isWarnEnabled()) logger.warn("Problem fetching area GCD object.  Obj "+elemLock.getObjectId()+", elem "+elemLock.getSequenceNumber(), e);
				}
				// A non-zero status is treated here as not open. The run counts as normal with no
				// reschedule, so the finally block releases the lock without invalidating the
				// element, and the inbound file stays where it is.
				if (gcdObj == null || 
					CacheUtil.getCacheStatus(gcdObj) != 0 ||
					!physArea.isOperational() ||
					!physArea.getRootDirectoryPath().equals(CacheUtil.getRootDirectoryPath(gcdObj)))
				{
					if (logger.isWarnEnabled()) logger.warn("Area GCD object is gone, area status not open, area not operational (maybe clearing) or the root directory changed.  Not moving inbound file.  Obj "+elemLock.getObjectId()+", elem "+elemLock.getSequenceNumber());
					normalRun = true;	//prevent running the error routine
					return;
				}
				// Keeps the freshly fetched object for the next interval's comparison and for any
				// later invalidation call.
				cacheAreaGCDObj = gcdObj;
				lastConfigCheckTime = curTime;
			}
			
			//----------------- get buddy file
			String buddyFilePath = CacheUtil.getBuddyFilePath(physArea.getRootDirectoryPath(), elemLock.getObjectStoreId(), elemLock.getObjectId(), elemLock.getSequenceNumber(),
					physArea.getStakefile().getStructureType(), physArea.getStakefile().getDirectoriesPerLevel(), physArea.getStakefile().getBitsPerSlice());
			try
			{
				// An exception here, or in the load below, becomes an EngineRuntimeException that
				// leaves normalRun false, so the finally block invalidates the element.
				buddyRaf = new RandomAccessFile(buddyFilePath, "rw");
			}
			catch (FileNotFoundException e)
			{
				logger.traceDetail("Exception: Buddy File "+buddyFilePath+" not found.");
				throw new EngineRuntimeException(e, ExceptionCode.CONTENT_CACHE_INTERNAL_ERROR, null, ExceptionContext.CONTENT_CACHE_LOAD_BUDDY_FILE,
					new Object[]{elemLock.getObjectId(), Integer.valueOf(elemLock.getSequenceNumber())});
			}

			BuddyFile buddyFileConts = new BuddyFile();
			try
			{
				buddyFileConts.load(buddyRaf, true);	//do not need to lock the buddy file - only one thread trying to move inbound files.
			}
			catch (IOException e)
			{
				logger.traceDetail("Exception: Buddy File "+buddyFilePath+" load failed.");
				throw new EngineRuntimeException(e, ExceptionCode.CONTENT_CACHE_INTERNAL_ERROR, null, ExceptionContext.CONTENT_CACHE_LOAD_BUDDY_FILE,
					new Object[]{elemLock.getObjectId(), Integer.valueOf(elemLock.getSequenceNumber())});
			}
			
			//check buddy checksum
			if (!buddyFileConts.isFileValid() || !buddyFileConts.isChecksumEqual(buddyChecksum))
			{
				throw new EngineRuntimeException(ExceptionCode.CONTENT_CACHE_INTERNAL_ERROR, null,
					ExceptionContext.CONTENT_CACHE_MOVE_INBOUND_BUDDY_INVALID, new Object[]{elemLock.getObjectId(), Integer.valueOf(elemLock.getSequenceNumber())});
			}
			
			//get inbound and real file
			File inboundFile = new File(CacheUtil.getInboundFilePath(physArea.getRootDirectoryPath(), elemLock.getObjectStoreId(), elemLock.getObjectId(), elemLock.getSequenceNumber(), retrievalName)); 
			File realFile = new File(CacheUtil.getElementFilePath(physArea.getRootDirectoryPath(), elemLock.getObjectStoreId(), elemLock.getObjectId(), elemLock.getSequenceNumber(), retrievalName,
				physArea.getStakefile().getStructureType(), physArea.getStakefile().getDirectoriesPerLevel(), physArea.getStakefile().getBitsPerSlice()));

			if (logger.isDetailTraceEnabled()) logger.traceDetail("Moving content cache inbound file "+inboundFile.getPath()+" to real file "+realFile.getPath());

			//----------------- rename the inbound file
			boolean renamed = inboundFile.renameTo(realFile);
			if (!renamed)
			{
				// A missing inbound file, or an already existing real file, cannot be resolved by
				// retrying, so both are errors; only the remaining case is retried.
				if (!inboundFile.exists())
				{
					throw new EngineRuntimeException(ExceptionCode.CONTENT_CACHE_INTERNAL_ERROR, null,
							ExceptionContext.CONTENT_CACHE_MOVE_INBOUND_MISSING, new Object[]{elemLock.getObjectId(), Integer.valueOf(elemLock.getSequenceNumber())});
				}
				else if (realFile.exists())
				{
					throw new EngineRuntimeException(ExceptionCode.CONTENT_CACHE_INTERNAL_ERROR, null,
						ExceptionContext.CONTENT_CACHE_MOVE_INBOUND_REAL_EXISTS, new Object[]{elemLock.getObjectId(), Integer.valueOf(elemLock.getSequenceNumber())});
				}
				else
				{
					if (logger.isWarnEnabled()) logger.warn("Unable to rename content cache inbound file, will try later.  Obj "+elemLock.getObjectId()+", elem "+elemLock.getSequenceNumber());

					//resave buddy file and recompute checksum
					try
					{
						buddyFileConts.save(buddyRaf, true);
					}
					catch (IOException e)
					{
						throw new EngineRuntimeException(e, ExceptionCode.CONTENT_CACHE_INTERNAL_ERROR, null, ExceptionContext.CONTENT_CACHE_SAVE_BUDDY_FILE,
							new Object[]{elemLock.getObjectId(), Integer.valueOf(elemLock.getSequenceNumber())});
					}
					// Without taking the new checksum, the next attempt could fail the checksum
					// check against the re-saved file.
					buddyChecksum = new byte[buddyFileConts.getChecksumLength()];
					buddyFileConts.copyChecksum(buddyChecksum);
					
					normalRun = true;
					rescheduleDelay = delayGeneralReschedule;
					return;
				}
			}
			
			//renamed successfully - set sweep period and new buddy state
			buddyFileConts.setSweepPeriod(physArea.getCountersHolder().getSweepPeriod());
			buddyFileConts.setState(3);

			//re-save buddy file
			try
			{
				buddyFileConts.save(buddyRaf, true);
			}
			catch (IOException e)
			{
				throw new EngineRuntimeException(e, ExceptionCode.CONTENT_CACHE_INTERNAL_ERROR, null, ExceptionContext.CONTENT_CACHE_SAVE_BUDDY_FILE,
					new Object[]{elemLock.getObjectId(), Integer.valueOf(elemLock.getSequenceNumber())});
			}

			//----------------- get save/modified timestamp
			long lastMod = realFile.lastModified();

			//----------------- refresh the element timestamp and size held in its hashmap
			physArea.getElementManager().refreshElementState(elemLock.getElementKey(), lastMod, buddyFileConts);

			//----------------- update size counter
			physArea.getCountersHolder().elementAdded(elemSize, buddyFileConts.getSweepPeriod());

			//------------------
			normalRun = true;
		}
		finally
		{
			//close the buddy file if opened
			if (buddyRaf != null)
			{
				CacheUtil.safeClose(buddyRaf);
			}
			
			// Three outcomes reach here. Success has normalRun true and no delay, so the lock is
			// released. A retryable rename has normalRun true and a delay, so the attempt is
			// counted and the task rescheduled. An error has normalRun false, so the element is
			// invalidated.
			if (normalRun)
			{
				logger.traceDetail("InboundFileMover has normal run");
				if (rescheduleDelay != 0)
				{
					completionAttempts++;
					// Example: with a limit of 600, the 600th failed rename reaches 600 here and
					// turns the run into an error, so the element is invalidated instead of being
					// retried.
					if (completionAttempts >= maxCompletionAttempts)
					{
						if (logger.isWarnEnabled()) logger.warn("Giving up after maximum number attempts to move inbound file.  Obj "+elemLock.getObjectId()+", elem "+elemLock.getSequenceNumber());
						rescheduleDelay = 0;
						normalRun = false;
					}
				}
				else
				{
					if (logger.isDetailTraceEnabled()) logger.traceDetail("No further reschedules, mover finished.");
				}
			}
			
			if (!normalRun)
			{
				logger.traceDetail("InboundFileMover had error run, invalidating the element.");
				rescheduleDelay = 0;
				// Nulling the field first hands ownership of the lock to InvalidElementHandler, so
				// releaseResources below and any later cancel will not release it again.
				ElementManager.ElementLock tmpLock = elemLock;
				elemLock = null;
				InvalidElementHandler.switchHandleInvalidElement(cacheAreaGCDObj, physArea, tmpLock, retrievalName, true);
			}

			if (rescheduleDelay != 0)
			{
				if (logger.isDetailTraceEnabled()) logger.traceDetail("Rescheduling inbound file mover: "+rescheduleDelay);
				// The lock stays held between attempts, so no other handler can take the element
				// while a retry is pending.
				movingTimerTask.reschedule(rescheduleDelay);
			}
			else
			{
				releaseResources();
			}

			if (PCH.isRunning)
			{	//set counter for size of move inbound operations queue
				pchInboundMoverQueueSize.setValue(tasksTimer.size());
			}

			synchronized (this)
			{
				// A cancel during this run found active true and skipped the release, so it is
				// done here; releaseResources does nothing if the lock is already gone.
				if (moverCanceled)
				{	//just now cancelled
					releaseResources();
				}
				active = false;
			}
		}
	}

	//--------------------------------------------------
	private void releaseResources()
	{
		// The null check makes repeated calls harmless, which the cancel and run paths rely on.
		if (elemLock != null)
		{
			elemLock.release();
			elemLock = null;
		}
	}

	//--------------------------------------------------
	private void cancelMover()
	{
		synchronized (this)
		{
			moverCanceled = true;
			// While a run is active it owns the lock, and its finally block releases it after
			// seeing moverCanceled.
			if (!active)
			{
				releaseResources();
			}
			// Wakes any thread waiting on this mover's monitor.
			this.notifyAll();
		}
	}

	//--------------------------------------------------
	//----------------- Internal Classes ---------------
	//--------------------------------------------------

	//--------------------------------------------------
	private class MovingTimerTask extends CacheTimer.TimerTask
	{
		//--------------------------------------------------
		void execute()
		{
			// Catching Throwable keeps a failure in one mover from escaping into the shared timer;
			// the lock handling in doMoving's finally block has already run by then.
			try
			{
				doMoving();
			}
			catch (Throwable t)
			{
				logger.error("Problem executing inbound file mover timed task.", t);
			}
		}

		//--------------------------------------------------
		protected void cancel()
		{
			// Cancels the timer task in the base class, then makes sure the mover's lock is
			// released now or at the end of a running attempt.
			super.cancel();
			cancelMover();
		}
	}

}
