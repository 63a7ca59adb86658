package com.fentanix.engine.content.cache;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.tasks.TaskManager;
import com.fentanix.engine.tasks.WorkerBackgroundTask;
import com.fentanix.engine.util.Logger;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A background task that is run in a ContentCacheArea is used to refresh global and 
 * granular control files as they are in use by the cache area. 
 * 
 * We know that when there is sharing of control files, one process is considered the owner
 * and updates the global control file.  The other processes check the global control file
 * for updates made to the file by the owner.  If there are no updates made in 
 * a specified period, one other process may decide that the owner is dead and take over
 * ownership.
 */
class ControlFileRefresher extends WorkerBackgroundTask {
	
	// ------------------------ Constants ------------------------
    private static final Logger logger = Logger.getLogger(ControlFileRefresher.class, SubSystem.ContentCache);
    
	/**
	 * Incremented under the class lock. As a byte it wraps from 127 to -128, so task names repeat.
	 */
	private static byte taskCounter = 0;
	
	
	// ------------------------ Instance Fields ------------------------
	private String taskName;

	private volatile boolean finished;	// Volatile because set by this thread, get by 
										// other threads.
	private boolean toFinish;
	/**
	 * paused and toPause are only read and written while holding this object's lock.
	 */
	private boolean paused;
	private boolean toPause;
	
	private PhysicalArea curPhysArea;
	private volatile boolean globFileOwned;
	/**
	 * Never modified after it is assigned here. A new object is always built and swapped in, so
	 * readers see complete contents.
	 */
	private volatile GlobalControlFile globFileConts;	// Only really needed in this task.
	
	// Used for refreshing unshared global control file.
	private Id areaId;
	private long currentAreaEpoch;
	/**
	 * Set when another process changed the operation type or period; the refresher then stops.
	 */
	private boolean globOpDiffers;
	
	private RandomAccessFile granFileRaf;
	private GranularControlFile granFileConts;
	private boolean granFileRefreshing;
	

	// ------------------------ Constructor ------------------------
	
	/**
	 * Creates a refresher and starts it as a background task.
	 */
	static ControlFileRefresher startRefresher(PhysicalArea curPhysArea, boolean globFileOwned, 
			GlobalControlFile inGlobFileConts, Id areaId, long currentAreaEpoch)
	{
		logger.traceDetail("Global control file refresher task starting.");
		
		ControlFileRefresher refresher = new ControlFileRefresher(curPhysArea, globFileOwned, 
				inGlobFileConts, areaId, currentAreaEpoch);
		TaskManager.runTask(refresher, null, null);
		
		return refresher;
	}
	
	/**
	 * Normal constructor.
	 */
	private ControlFileRefresher(PhysicalArea curPhysArea, boolean globFileOwned, 
			GlobalControlFile inGlobFileConts, Id areaId, long currentAreaEpoch)
	{
		synchronized(ControlFileRefresher.class)
		{
			this.taskName = "ControlFileRefresher-"+(taskCounter++);
		}
		
		this.curPhysArea = curPhysArea;
		this.globFileOwned = globFileOwned;
		this.globFileConts = new GlobalControlFile();
		this.globFileConts.copy(inGlobFileConts);
		
		this.areaId = areaId;
		this.currentAreaEpoch = currentAreaEpoch;
	}
	
	/**
	 * The owner loop reads the epoch under this same lock.
	 */
	synchronized void setCurrentAreaEpoch(long currentAreaEpoch)
	{
		this.currentAreaEpoch = currentAreaEpoch;
	}
	
	
	boolean isFinished()
	{
		return finished;
	}
	
	/**
	 * Asks the task to finish and waits until it has finished.
	 */
	synchronized void finishAndWait()
	{
		// notifyAll cuts short the refresher's timed wait so it sees toFinish promptly. finished
		// is always set in the finally block of doRefresh.
		if(finished)
			return;
		
		toFinish = true;
		while(!finished)
		{
			try {
				notifyAll();
				wait();
			} catch (InterruptedException e) {
				logger.warn("Interrupted while waiting for Refresher task to finish", e);
			}
		}
	}
	
	boolean isGlobalControlFileOwned()
	{
		return globFileOwned;
	}
	
	GlobalControlFile getReadonlyGlobalContents()
	{
		return globFileConts;
	}
	
	boolean isGlobalOperationDiffers()
	{
		return globOpDiffers;
	}
	
	
	// ---------------------------------------------------------------------------------
	// Methods to control the granular control file refresh.
	// ---------------------------------------------------------------------------------

	synchronized void startGranularFileRefreshing(RandomAccessFile adoptGranFileRaf, GranularControlFile inGranFileConts)
	{
		logger.traceDetail("Control file refresher task starting to refresh granular file.");
        if(finished)
            return;
        
		// Only one granular file can be refreshed at a time.
		if(granFileRaf != null)
			throw new IllegalStateException();
		
		this.granFileRaf = adoptGranFileRaf;
		this.granFileConts = new GranularControlFile();
		this.granFileConts.copy(inGranFileConts);
		this.granFileRefreshing = false;
	}
	
	
	/**
	 * Clearing the references prevents further saves. The wait covers a save already under way, so
	 * the file is no longer in use by the refresher once this returns.
	 */
	synchronized void stopGranularFileRefreshingAndWait()
	{
	    if(finished)
            return;
	    
		if(granFileRaf == null)
			throw new IllegalStateException();
		
		granFileRaf = null;
		granFileConts = null;
		
		while(granFileRefreshing)
		{
			try {
				wait();
			} catch (InterruptedException e) {
				logger.warn("Interrupted while waiting for granular control file refresh to complete.", e);
			}
		}
	}
	
	// ---------------------------------------------------------------------------------
	// Methods for the owner to pause and continue refreshing.
	// ---------------------------------------------------------------------------------

	synchronized void pauseRefreshing()
	{
        if(finished)
            return;
	    
		// A second pause before continueRefreshing throws.
		if(paused || toPause)
			throw new IllegalStateException();
		
		toPause = true;
		// The refresher only acknowledges a pause at the top of its loop. Once this returns, it
		// does no saves until continued.
		while(!finished && !paused)
		{
			try {
				notifyAll();
				wait();
			} catch (InterruptedException e) {
				logger.warn("Interrupted waiting for refresher to pause");
			}
		}
	}

	synchronized void continueRefreshing(GlobalControlFile newGlobFileConts)
	{
        if(finished)
            return;
	    
		if(!paused)
			throw new IllegalStateException();
		
		// Null keeps the current contents.
		if(newGlobFileConts != null)
		{
			GlobalControlFile tempGlobFileConts = new GlobalControlFile();
			tempGlobFileConts.copy(newGlobFileConts);
			
			globFileConts = tempGlobFileConts;
		}
		
		paused = false;
		notifyAll();
	}
	
	
	// ------------------------ InternalTask Framework Methods ---------------
	@Override
	protected final void execute(Id id, String name) 
	{
		// Catching everything ensures the call context is always closed.
		try
		{
			doRefresh();
		}
		catch(Throwable t)
		{
			logger.error("Problem refreshing control files.", t);
		}
		
		// Close the call context of this task thread.
		CallState.getCallContext().close();
	}

	@Override
	protected String getName(Id id, String name) {
		return taskName;
	}
	
	@Override
	protected Logger getLogger() {
		return logger;
	}

	// ------------------------ Private Methods ------------------------
	/**
	 * This task is run in our background task framework.  This call happens as the task thread is starting.
	 */
	private void doRefresh()
	{
		try {
			// Keep track of periods in unshared mode.
			long startingPeriod = globFileConts.getPeriod();
			int startingOpType = globFileConts.getOperationType();
			
			long lastTimeSawUpdate = System.currentTimeMillis();
			byte[] lastChecksum = null;
			
			// Objects used for granular control file updating.
			RandomAccessFile tempGranFileRaf;
			GranularControlFile tempGranFileConts = null;
			
			while(true)
			{
				// Major loop.  Each iteration, reads the global control file to see whether another
				// process has updated it, and decides if we need to take ownership.  Saves global file
				// so that we can be the refresher of the file as long as we are running.  Writes to
				// the granular file if we have one and we've been handed updated contents.  
				
				// Handle pause and break
				synchronized(this)
				{
					if(toFinish || shouldStop())
						break;
					
					if(toPause)
					{
						// If anyone wants to pause us, let them know we really are paused.
						logger.traceDetail("Refresher task pausing.");
						paused = true;
						toPause = false;
						notifyAll();
					}
					
					// We're paused, sleep and then loop back to check again
					if(paused)
					{
						try {
							// The timed wait means a paused refresher still notices a finish
							// request within about a second.
							wait(1000);
						} catch (InterruptedException e) {
							logger.warn("Interrupted waiting while paused", e);
						}
						continue;
					}
				}
				
				// If we don't own the file, refresh the stored contents of the
				// unshared global control file.
				if(!globFileOwned)
				{
					GlobalControlFile tempGlobFileConts = new GlobalControlFile();
					curPhysArea.readGlobalControlFile(tempGlobFileConts);
					
			        if(toFinish || shouldStop())
                        break;
					
					// Track how long the lockless global control file has remained untouched.
					boolean takeOwnership = false;
					// On the first pass lastChecksum is null, so the file always counts as
					// updated.
					if(!tempGlobFileConts.isChecksumEqual(lastChecksum))
					{
						// Global control file has been updated by owner.
						lastTimeSawUpdate = System.currentTimeMillis();
						lastChecksum = new byte[tempGlobFileConts.getChecksumLength()];
						tempGlobFileConts.copyChecksum(lastChecksum);
						
						// Switch to "global" contents
						globFileConts = tempGlobFileConts;
						tempGlobFileConts = null;
						
						// Stop if the global operation type or period has been changed elsewhere.
						if(globFileConts.getOperationType() != startingOpType || 
								globFileConts.getPeriod() != startingPeriod)
						{
							globOpDiffers = true;
							break;
						}
						
						if(!globFileConts.isOperationOwned())
						{
							// Nobody owns operation, current using process has left it unowned, let us take over.
							logger.traceDetail("Control file refresher taking ownership of global file " +
									"because given up elsewhere.");
							takeOwnership = true;	
						}
					}
					
					if(!takeOwnership)
					{					
						long curTime = System.currentTimeMillis();
						// Each ControlFile.save writes a new timestamp, which the checksum covers.
						// A file that keeps the same checksum for over 15 seconds is treated as
						// having no live owner.
						if(curTime - lastTimeSawUpdate > 15000L)	// 15 seconds
						{
							logger.traceDetail("Control file refresher taking ownership because no change.");
							takeOwnership = true;
						}
					}
					
					// At the moment, we've only monitored the global file to see if we should start owning it.
					if(takeOwnership)
					{
						// Take ownership only if the file hasn't changed since we last read it.
					    // But lock it so others can't come in behind us and take ownership.
						curPhysArea.lockGlobalControlFile();

						// Read a FRESH copy of global control file.
						tempGlobFileConts = new GlobalControlFile();
						curPhysArea.readGlobalControlFile(tempGlobFileConts);
							
						if(tempGlobFileConts.isChecksumEqual(lastChecksum))
						{
							// Still matches, take ownership by updating freshest file and saving it.
							tempGlobFileConts.setOperationOwned(true);
							
							curPhysArea.saveGlobalControlFile(tempGlobFileConts);
							globFileConts = tempGlobFileConts;
							tempGlobFileConts = null;
							
							globFileOwned = true;
						}
						else
						{
						    if(logger.isDetailTraceEnabled())
						    {
						        logger.traceDetail("File is different after lock obtained.");
						    }
						}
						
						curPhysArea.unlockGlobalControlFile();
						
                        if(toFinish || shouldStop())
                            break;
						
						// Skips the sleep; if ownership was taken, the next pass writes as owner
						// at once.
						continue;
					}
				}
				
				// We own the global file.  Write and own its contents every time we loop
	            // through.
                if(globFileOwned)
                {
                    // The copy is edited rather than the published object, which readers may hold.
                    GlobalControlFile tempGlobFileConts = new GlobalControlFile();
                    tempGlobFileConts.copy(globFileConts);
                        
                    // Always update the area id and epoch when writing.
                    tempGlobFileConts.setAreaId(areaId);
                    synchronized(this)
                    {
                        // currentAreaEpoch is guarded by this object's lock.
                        tempGlobFileConts.setAreaEpoch(currentAreaEpoch);
                    }
                    curPhysArea.saveGlobalControlFile(tempGlobFileConts);
                    
                    globFileConts = tempGlobFileConts;
                }

                if(toFinish || shouldStop())
                    break;
                
                // If we have a granular file to refresh, take its contents, and then write it to disk.
                synchronized(this)
                {
				    // Snapshot taken under the lock. The save runs outside it so callers of stop
				    // or pause are not blocked on disk I/O.
				    tempGranFileRaf = granFileRaf;
				    tempGranFileConts = granFileConts;
				    
				    if(tempGranFileRaf != null)
					{
					    // Let other threads know we're writing to disk.
                        granFileRefreshing = true;
					}
                }

                // If tempGranFileRaf is not null, we have some contents to refresh.
				if(tempGranFileRaf != null)
				{
					// Output refreshed control file to the file.
					tempGranFileConts.save(tempGranFileRaf, true);
					
					synchronized(this)
					{
						// Tell waiters when we've finished writing to disk so they aren't waiting forever.
						// And also we can let them know that we've stopped refreshing when required.
						granFileRefreshing = false;
						// Waiters are only woken here when a stop has been requested.
						if(granFileRaf == null)
						{
							logger.traceDetail("Control file refresher stopping refresh of granular file.");
							notifyAll();
						}
					}
				}
				
				// Sleep for a bit, then loop back around.
                synchronized(this)
                {
                    if(toFinish || shouldStop())
                        break;
                    
                    try {
                        // Roughly a 3-second refresh period, well under the 15-second takeover
                        // limit other processes use.
                        wait(3000);
                    } catch (InterruptedException e) {
                        logger.warn("Interrupted while waiting to refresh control files", e);
                    }
                }
			}
		}
		catch(IOException e)
		{
			// execute logs this exception; the finally block still releases the lock and marks the
			// task finished.
			throw new EngineRuntimeException(e, ExceptionCode.CONTENT_CACHE_INTERNAL_ERROR, null, ExceptionContext.CONTENT_CACHE_REFRESH_CONTROL_FILE, null);
		}
		finally
		{
		    // Don't leave around global control file locked.
            curPhysArea.unlockGlobalControlFile();

            logger.traceDetail("Control file refresher finishing up.");
			synchronized(this)
			{
				// Clearing both flags and notifying releases every thread blocked in
				// finishAndWait, pauseRefreshing or stopGranularFileRefreshingAndWait.
				granFileRefreshing = false;
				finished = true;
				
				notifyAll();
			}
		}
	}
}
