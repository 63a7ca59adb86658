package com.fentanix.engine.queueitem;

import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.engine.content.InboundAuditLogger;
import com.fentanix.engine.content.RetryableFileIO;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.tasks.WorkerBackgroundTask;
import com.fentanix.engine.util.J2EEServerUtil;
import com.fentanix.engine.util.Logger;
import com.fentanix.pch.Event;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

/**
 * Background task that runs in one of two modes, chosen by whichever initialize method was called
 * last: cleanup, which ends in executeCleanup, or lease extension on another instance. A directory
 * is locked by a file named lock prefix plus lease expiry in epoch milliseconds; the file's
 * contents are only informational.
 */
public abstract class ContentCleanUp extends WorkerBackgroundTask
{    
    protected abstract String getCleanupTaskName();
    
    protected abstract String getLockPrefix();
    protected abstract long getDefaultAcquireLockDelay();
    protected abstract String getAcquireLockDelayConfigParamName();
    protected abstract FilenameFilter getLockFileFilter();
    protected abstract int getMinimumFileLifeTimeInSeconds();
    protected abstract void executeCleanup(Id id, String name);
    protected abstract String getCleanupCheckLockDelayConfigParamName();
    protected abstract long getDefaultCleanupCheckLockDelay();
    
    protected long fileLifetime;
    protected long cleanupInterval;
    protected long maxDispatcherWait;
	protected volatile File currentLockFile = null;

	// When initialized to be used for extending lease
	// remember current time and next cleanup time 
	// so we can report them when we invoke extendLease
	private boolean initializedToExtendLease = false;
	/**
	 * Epoch milliseconds as passed in; they go straight into java.util.Date for logging and into
	 * extendLease.
	 */
	private long extendLeaseCurrentTime = 0;
	private long extendLeaseNextCleanup = 0;
	
	// When initialized to be used for extending lease
	// need to remember cleanup task instance 
	// so we can invoke extendLease on it
	private ContentCleanUp extendTaskInstance = null;

	/**
	 * Seconds; execute resets any configured value outside 0 to 300 back to this.
	 */
	private static final int DEFAULT_DELAY_BEFORE_CLEANUP = 5;
	
	/**
	 * Field delaySecondsCleanupBeforeDelete
	 * Can be overridden with the Content.DelaySecondsCleanupBeforeDelete JVM property.
	 */
	protected int delaySecondsCleanupBeforeDelete = DEFAULT_DELAY_BEFORE_CLEANUP;

	protected Event filesExamined = null;
	protected Event filesAccepted = null;
	protected Event filesDeleted  = null;
    
    /**
     * Initialize the ContentCleanup parameters here, rather than in a constructor.
     */
    public void initialize (long lifeTime, long interval, long dispatcherMaxWait)
    {
        this.fileLifetime = lifeTime;
        
    	// make sure file lifetime is at least the minimum lifetime
    	long minLifeTime = getMinimumFileLifeTimeInSeconds();
    	// The minimum is applied in seconds, before the conversion. With a minimum of 60 and a
    	// lifeTime of 10, fileLifetime becomes 60 and then 60000.
    	this.fileLifetime = ((this.fileLifetime < minLifeTime) ? minLifeTime : this.fileLifetime);
    	// convert this to milleseconds for use in cleanup
    	this.fileLifetime *= 1000;

        // Stored unconverted; getLockDelay compares it directly with the configured lock delay and
        // with maxDispatcherWait in milliseconds, so it has to be given in the same unit.
        this.cleanupInterval = interval;
        
        // convert to milliseconds
        this.maxDispatcherWait = dispatcherMaxWait * 1000;
        
        // Also make sure we are initialized to do standard cleanup task
        initializedToExtendLease = false;
    }

	/**
	 * Initialize this task to extend the temp/audit directory lease...used when calling acquireLock
	 * 
	 * @param currentTime
	 * @param nextCleanup
	 */
    public void initializeExtendLease (long currentTime, long nextCleanup, ContentCleanUp extendTaskInstance)
    {
		// Switches execute to lease-extension mode until initialize is called again. The lease is
		// extended on extendTaskInstance, not on this task.
		initializedToExtendLease = true;
		extendLeaseCurrentTime = currentTime;
		extendLeaseNextCleanup = nextCleanup;
		this.extendTaskInstance = extendTaskInstance;
    }

    @Override
    protected void execute(Id id, String name)
    {
        if(initializedToExtendLease)
        {
	        if (getLogger().isDetailTraceEnabled())
	        {
	            getLogger().traceDetail(getCleanupTaskName() + 
	            		" thread started to extendLease" +
	            		", id=" + id + 
	            		", name=" + name +
	            		", extendLeaseCurrentTime=" + extendLeaseCurrentTime +
						" (i.e. " + InboundAuditLogger.dateFormatter.get().format(
								new java.util.Date(extendLeaseCurrentTime)) + ")" +
	            		", extendLeaseNextCleanup=" + extendLeaseNextCleanup +
	            		" (i.e. " + InboundAuditLogger.dateFormatter.get().format(
								new java.util.Date(extendLeaseNextCleanup)) + ")" +
	            		"."); 
	        }

	        // Try/Catch extending lease here so we don't booch an important task like cleanup if it fails.
	        try
	        {
	        	// Call extendLease only on the task instance that needs it
	        	if(!extendTaskInstance.hasEnded())
	        	{
	        		// A task that has already ended gets no extension. Any failure here, including
	        		// a null extendTaskInstance, is logged and swallowed so it cannot disturb
	        		// cleanup.
	        		extendTaskInstance.extendLease(extendLeaseCurrentTime, extendLeaseNextCleanup);
	        	}
	        }
	        catch (Throwable t)
	        {
	            getLogger().error(getCleanupTaskName() + " thread failed to extend lease", t);
	            // If extendLease fails we don't want to cause problems for cleanup or audit.
	        }
	        finally
	        {
	            // On this path the call context is closed whatever the outcome of the extension.
	            CallState.getCallContext().close();
	        }

	        if (getLogger().isDetailTraceEnabled())
	        {
	            getLogger().traceDetail(getCleanupTaskName() + " thread terminating, id=" + id + ", name=" + name); 
	        }
        }
        else
        {
	        if (getLogger().isDetailTraceEnabled())
	        {
	            getLogger().traceDetail(getCleanupTaskName() + " thread started to perform cleanup, id=" + id + ", name=" + name); 
	        }
	        
	        // Reread on every cleanup run, so a changed property takes effect on the next run. The
	        // current value is the lookup default, and an out-of-range setting falls back to 5
	        // each time.
	        delaySecondsCleanupBeforeDelete = ConfigValueLookup.getValueAsInt ("Content.DelaySecondsCleanupBeforeDelete", delaySecondsCleanupBeforeDelete); 
	        if ((delaySecondsCleanupBeforeDelete < 0) || (delaySecondsCleanupBeforeDelete > 5 * 60)) // max value 5 minutes
	        {
	            if (getLogger().isTimerTraceEnabled())
	            {
	                getLogger().traceDetail ("Content.DelaySecondsCleanupBeforeDelete cannot be negative or greater than 300.");
	            }
	            
	        	delaySecondsCleanupBeforeDelete = DEFAULT_DELAY_BEFORE_CLEANUP;
	        }
	        
	        executeCleanup(id, name);
        }
    }

	/**
	 * Update the lock file to extend the lease on locked temp directory.
	 * 
	 * @param currentTime
	 * @param leaseTime
	 */
	protected synchronized void extendLease(long currentTime, long leaseTime)
	{
		// Extends the lease by creating a second lock file with the later expiry in the same
		// directory; acquireLock then deletes the older file, our current one included.
		// acquireLock reenters this monitor and skips its sleep for an extension. Passing true to
		// isValidLockFile keeps a task that never held a lock from logging a lost-lock warning.
		try
		{
			// if there is no lock file, we don't need to extend the lease.
			// you can only extend the lease on a currently held lock file
			if (this.isValidLockFile(true))
			{
				// get the lease expiry from the lock file.  only extend the lease if the new lease
				// is beyond the current lease.
				final long currentExpiry = getLeaseExpiryFromFileName(this.currentLockFile.getName());
				File systemDir = this.currentLockFile.getParentFile();
				// Only a strictly later expiry is written; an equal one would produce our own file
				// name, createNewFile would fail and the lock would be cleared.
				if (leaseTime > currentExpiry)
				{
					if (getLogger().isDetailTraceEnabled())
					{
						getLogger().traceDetail(getCleanupTaskName() + " extending temp directory lease." +
								"  current time=" + InboundAuditLogger.dateFormatter.get().format(
										new java.util.Date(currentTime)) +
								"; current expiry=" + InboundAuditLogger.dateFormatter.get().format(
										new java.util.Date(currentExpiry)) +
								"; new expiry=" + InboundAuditLogger.dateFormatter.get().format(
										new java.util.Date(leaseTime)) +
								" for current lock file " + this.currentLockFile.getPath());
					}
					// acquire a new lock.  this method will also delete any
					// lock files that are older than the new lock file.
					try
					{
						// if acquiring the lock failed (i.e. there must be a newer version of the lock file), then
						// the newer lock file has a later expiration time than the one we are trying to update,
						// so we don't have to extend our lease on this temp directory.
						if (!acquireLock(systemDir, leaseTime, true))
						{
							getLogger().warn(getCleanupTaskName() + " was not able to extend lease.  A later lease exists than " + leaseTime +
									" (i.e. " + InboundAuditLogger.dateFormatter.get().format(
											new java.util.Date(leaseTime)) +
									") in " +
									systemDir.getPath());
							// we apparently no longer have a lock on this temp directory.  clear the current lock file so
							// we don't try to update it any more.
							this.setCurrentLockFile(null);
						}
					}
					catch (Exception e)
					{
						getLogger().warn(getCleanupTaskName() + " was not able to extend lease." +
								"  An error occurred trying to re-acquire lock to extend lease to " + leaseTime +
								" (i.e. " + InboundAuditLogger.dateFormatter.get().format(
										new java.util.Date(leaseTime)) +
								") in " +
								systemDir.getPath(), e);
						// we apparently no longer have a lock on this temp directory.  clear the current lock file so
						// we don't try to update it any more.
						this.setCurrentLockFile(null);
					}
				}
				else
				{
					if (getLogger().isDetailTraceEnabled())
					{
						getLogger().traceDetail(getCleanupTaskName() + " not extending temp directory lease." +
								"  Current lease is greater than or equal to proposed." +
								" current expiry=" + currentExpiry +
								" (i.e. " + InboundAuditLogger.dateFormatter.get().format(
										new java.util.Date(currentExpiry)) +
								"); proposed expiry=" + leaseTime +
								" (i.e. " + InboundAuditLogger.dateFormatter.get().format(
										new java.util.Date(leaseTime)) +
								") for current lock file " + this.currentLockFile.getPath());
					}
				}
			}
		}
		finally
		{
			if (getLogger().isDetailTraceEnabled())
			{
				// Measured from the caller's currentTime, so it includes any time spent before
				// this call, such as waiting for the monitor.
				getLogger().traceDetail(getCleanupTaskName() + ".extendLease" +
						" duration=" + (System.currentTimeMillis() - currentTime) + "(ms)");
			}
		}
	}

	/**
	 * Set the current lock file.
	 * 
	 * @param lockFile
	 */
	protected synchronized void setCurrentLockFile(File lockFile)
	{
		this.currentLockFile = lockFile;
	}

	/**
	 * Return true if the lock file currently exists in cleanup, else false
	 * @return boolean
	 */
	protected synchronized boolean isValidLockFile(boolean isLeaseExtension)
	{
		// False when no lock was ever recorded, or when the recorded file no longer exists on
		// disk.
		boolean isValid = false;
		
		// does a lock file object exist?  if not, we never acquired a lock
		if (this.currentLockFile == null)
		{
			isValid = false;
		}
		else
		{
			// does a lock file physically exist?  if not, someone else locked this directory before us.
			isValid = this.currentLockFile.exists();
		}
		
		// log appropriate message if lock file is invalid.
		if (!isValid)
		{
			if (this.currentLockFile == null && !isLeaseExtension)
			{
				// lost lock file during processing.
				getLogger().warn(getCleanupTaskName() + " lost lock file during processing.");
			}
			else if (this.currentLockFile != null)
			{
				// there is a current lock file, but it is not physically on disk.
				if (isLeaseExtension)
				{
					getLogger().warn(getCleanupTaskName() + " lost lock file during lease extension." +
							this.currentLockFile.getPath());
				}
				else
				{
					getLogger().warn(getCleanupTaskName() + " lost lock file during processing." +
							this.currentLockFile.getPath());
				}
			}
		}
		
		return isValid;
	}
	
	/**
	 * Returns the lease expiration time using a valid lock file name.
	 * 
	 * @param fileName
	 * @return lease expiration time
	 */
	protected long getLeaseExpiryFromFileName(String fileName)
	{
		// The name must start with the lock prefix and end in decimal milliseconds: with a
		// five-character prefix, a name of that prefix followed by 1700000000000 yields
		// 1700000000000. A non-numeric or too-short name throws, and the callers catch that and
		// skip the name.
		String expireStr = fileName.substring(this.getLockPrefix().length(), fileName.length());
		long expire = Long.valueOf(expireStr).longValue();
		
		return expire;
	}

	/**
	 * When the lock file is written, its contents is information on which server
	 * has a lock on this temp directory.
	 * 
	 * @param file
	 */
	protected void writeToLockFile(File file, long expireTime, boolean isLeaseExtension)
	{
		// The lock is carried by the file name alone; the text written here is for people reading
		// the directory. Write failures are only logged, and the lock still stands.
		PrintWriter writer = null;
		FileOutputStream fos = null;
		OutputStreamWriter osw = null;
		
		try
		{
			String serverName = J2EEServerUtil.getInstance().getServerInstanceName();
	
			fos = new FileOutputStream(file);
			osw	= new OutputStreamWriter(fos, "UTF-8");
			writer = new PrintWriter(osw);
			String currentTimeStr = InboundAuditLogger.dateFormatter.get().format(new java.util.Date());
			String expireTimeStr = InboundAuditLogger.dateFormatter.get().format(new java.util.Date(expireTime));
			String line = null;
			if (isLeaseExtension)
			{
				line = serverName + " extended lease on " + currentTimeStr + ".  Expiration=" + expireTimeStr;
			}
			else
			{
				line = serverName + " got lock on " + currentTimeStr + ".  Expiration=" + expireTimeStr;
			}
			writer.println(line);
			writer.flush();
			// Closing the PrintWriter also closes osw and fos, so the closes in finally are then
			// no-ops; they matter only when an exception came first.
			writer.close();
			writer = null;
		}
		catch (Throwable e)
		{
			// if we can't write this data to the lock file, simply log the error.
			getLogger().warn("Problem writing info to temp directory lock file " + file.getPath(), e);
		}
		finally
		{
			if(writer != null)
			{
				try
				{
					writer.close();
				}
				catch(Exception ioe)
				{
				}
			}
			if(osw != null)
			{
				try
				{
					osw.close();
					fos.close();
				}
				catch(IOException ioe)
				{
				}
			}
		}
	}
	
	/**
	 * Return true if the lock file currently exists in cleanup, else false
	 * 
	 * @return boolean
	 */
	protected boolean isLocked(File systemDir)
	{
		// make sure system directory is valid
		if (!systemDir.exists() || !systemDir.isDirectory())
		{
			// mkdirs also returns false when another process created the directory first. Any
			// directory that cannot be made usable is reported as locked, so this round skips it.
			Boolean success = systemDir.mkdirs();
			// we are either missing the directory or it is a file.
			if (!success || !RetryableFileIO.checkIsDirectory(systemDir))
			{
				getLogger().warn("Could not access system directory during abandoned cleanup processing.  Skipping " + systemDir.getParent());
				return true;
			}
		}

		// first get a list of all of the lock files.
		String[] lockFileNames = systemDir.list(getLockFileFilter());
		
		// True means the caller skips this directory. No lock files at all means unlocked, and
		// names that cannot be parsed are ignored.
		if (lockFileNames == null || lockFileNames.length == 0)
		{
			return false;
		}
		else
		{
			long lockDelay = getLockDelay();
			
			long currentTime = System.currentTimeMillis();
		
			// if there any additional files, then make sure they are verifiable.
			for (String fileName : lockFileNames)
			{
				// check each file; as soon as we find a valid lock file greater than the current time by the lockDelay, exit.
				// if this lock file is valid, then return true.
				long expire = 0;
				try
				{
					// A lease is honored for lockDelay past its expiry. With expire 1,000,000,
					// lockDelay 60,000 and a current time of 1,050,000, 1,060,000 is later, so the
					// directory counts as locked.
					expire = getLeaseExpiryFromFileName(fileName);
					// if the greater than the current time + a lockDelay, then we think someone has acquired a lock
					// on the temp directory, so just return.
					if ((expire + lockDelay) > currentTime)
					{
						// some reasonable delta from current time can be enforced to decide that this iteration is locked.
						if (getLogger().isDetailTraceEnabled())
						{
							getLogger().traceDetail(getCleanupTaskName() + ".isLocked: another lock file [" + fileName +
									"] exists with lease time plus fudge [" + (expire + lockDelay) + "] (i.e. " +
									InboundAuditLogger.dateFormatter.get().format(new java.util.Date(expire + lockDelay)) +
									") greater than current time " +
									currentTime + " (i.e. " +
									InboundAuditLogger.dateFormatter.get().format(new java.util.Date(currentTime)) +
									") in " + systemDir.getPath());
						}
						return true;
					}
				}
				catch (Exception e)
				{
					getLogger().warn("Invalid " + getCleanupTaskName() + " lock file name: " + fileName + ".  Continuing to look for other lock files.", e);
				}
			}
			// if we get here, we didn't find a lock file whose lease plus lockDelay
			// is beyond the current time, so the directory is not locked.
			if (getLogger().isDetailTraceEnabled())
			{
				getLogger().traceDetail(getCleanupTaskName() + ".isLocked: not locked based on current time " +
						currentTime + " (i.e. " +
						InboundAuditLogger.dateFormatter.get().format(new java.util.Date(currentTime)) +
						") in " + systemDir.getPath());
			}
			return false;
		}
	}

	/**
	 * Get the lock delay including performing checks on the lock delay value.
	 * 
	 * @return long
	 */
	protected long getLockDelay()
	{
		// Order matters: the cap at cleanupInterval is applied first and the floor at
		// maxDispatcherWait last, so the floor wins when they conflict. With 600000 configured,
		// interval 300000 and maxDispatcherWait 120000 the delay is 300000; with maxDispatcherWait
		// 400000 it is 400000.
		long lockDelay = ConfigValueLookup.getValueAsLong (getCleanupCheckLockDelayConfigParamName(), getDefaultCleanupCheckLockDelay());
		
		//Ensure that the lockDelay is not greater than the cleanupInterval;
		//set the lockDelay to the cleanupInterval if greater.
		if (lockDelay > cleanupInterval)
		{
			if (getLogger().isDetailTraceEnabled())
			{
				getLogger().traceDetail(getCleanupTaskName() + ".isLocked: lockDelay [" + lockDelay + "] is greater than " +
						"cleanupInterval [" + cleanupInterval + "].  Setting lockDelay to cleanupInteval.");
			}
			lockDelay = cleanupInterval;
		}
		
		//Ensure the lock delay is not less than the max dispatcher wait time.
		if (lockDelay < this.maxDispatcherWait)
		{
			if (getLogger().isDetailTraceEnabled())
			{
				getLogger().traceDetail(
						getCleanupTaskName() + ".isLocked: lockDelay [" + lockDelay + "] " +
						"is less than maxDispatcherWait [" + maxDispatcherWait + "].  Setting lockDelay to maxDispatcherWait." +
								"  maxDispatcherWait can be increased with the " +
								"Content.DispatchNoworkMaxWait JVM property."
						);
			}
			lockDelay = this.maxDispatcherWait;
		}

		return lockDelay;
	}
	
	
	//All of the return statements in this method are correct.  If the method returns false when 
	//return true is expected, do not return true when fixing this method as that will break other logic.
    /**
     * Determine whether the resource is available to be claimed by checking the
     * specified lock directory for either no lock file or an expired one. If we
     * are able to lock the file, return true. Locking is perfomed by:
     * 
     * 1. Creating our lock file
     * 2. Make sure there isn't any other lock files. If there are, delete any
     *    older lock files, bail on any newer lock files.
     * 3. Writing out info about us to the lock file
     * 
     * @param lockDir
     *        A lock directory residing on the resource to be locked (i.e. 
     *        /resource/path/something).
     * @return True if we are able to lock the directory (and no lock files
     *         are newer, or if the isLeaseExtension is true and the lock
     *         file was successfully updated to extend the lease.  False otherwise.
     * @param myExpireTime
     *        The expiration time with which we will create a new lock file
     * @param isLeaseExtension
     *        Flag to indicate whether this is actually a lease extension.  If true, no sleep is done 
     *        during initial lock acquisition.
     *        
     */
    protected boolean acquireLock (File lockDir, long myExpireTime, boolean isLeaseExtension)
    {
    	// if this is a lease extension, lockDir is the same directory as currentLockFile.getParentDir().
        final String lockFileName = lockDir.getPath() + File.separator + this.getLockPrefix() + myExpireTime;
        // The largest expiry wins the directory. createNewFile is atomic, so of two contenders
        // choosing the same expiry only one gets past the next step.
        final File lockFile = new File (lockFileName);
        
        // try and create the new lock file.  we write out important information in  
        // this lock file a few lines from here.  if we cannot create the file, then a
        // previous lock file exists, so no sense continuing.
        synchronized (this)
        {
        	try
        	{
    	        // On any later false return, the file created here stays on disk; a later
    	        // acquireLock with a larger expiry deletes it as older.
    	        if (!lockFile.createNewFile())
    	        {
    	            // when we failed to create lock file, we haven't acquired lock.
    	            this.setCurrentLockFile(null);
    	        	return false;
    	        }
        	}
        	catch (Exception e)
        	{
        		// when we failed to create lock file, we haven't acquired lock.
        		getLogger().warn(getCleanupTaskName() + ".acquireLock: received unexected exception trying to acquire lock to cleanup temp directory." +
        				"  Skipping cleanup for this interval.", e);
        		this.setCurrentLockFile(null);
        		return false;
        	}
        }
        
        // if this isn't a lease extension, sleep for the configured delay to let anyone who is
        // currently negotiating us get the chance to be seen.
    	if (!isLeaseExtension)
    	{
	    	// The sleep is outside the monitor, so extendLease and setCurrentLockFile are not
	    	// blocked during it. An interrupt only ends the sleep early.
	    	long lockDelay = ConfigValueLookup.getValueAsLong (getAcquireLockDelayConfigParamName(), getDefaultAcquireLockDelay());
	        try
	        {
	            Thread.sleep (lockDelay);
	        }
	        catch (InterruptedException e)
	        {
	        }
    	}
        
        synchronized (this)
        {
	        try
	        {
		        // now that we have the lock file, get a list of all of the lock files.
		        String[] lockFileNames = lockDir.list(getLockFileFilter());
		        if (lockFileNames == null || lockFileNames.length == 0)
		        {
		            // this should never happen, as we created a lock file, but check anyway.
		            // when we failed to acquire lock, we haven't acquired lock.
		        	this.setCurrentLockFile(null);
		            return false;
		        }
		        else
		        {
		            // if there any additional files, then make sure they are verifiable.
		            for (String fileName : lockFileNames)
		            {
		                // check each file; if the lease expiration time stamp encoded in this 
		            	// other lock file has a greater lease expiration time, then another
		            	// thread must have acquired lock, so bail.  if this is before our 
		                // time, then we can delete this old lock file, as it is abandoned.
		                long expire = 0;
		                try
		                {
		                    expire = this.getLeaseExpiryFromFileName(fileName);
		                    
		                    // Equal expiry is our own file, which is neither decisive nor deleted.
		                    if (expire > myExpireTime)
		                    {
		                        // if there is a newer lock file, then bail and return
		                        // false so we can deal with this directory later.
			    	            // when we failed to acquire lock, we haven't acquired lock.
			    	        	this.setCurrentLockFile(null);
		                        return false;
		                    }
                            else if (expire < myExpireTime)
                            {
                                File expiredFile = new File (lockDir.getPath() + File.separator + fileName);
                                
                                if (getLogger().isDetailTraceEnabled())
                                {
                                    getLogger().traceDetail (getCleanupTaskName() + ".acquireLock: deleting expired lock file " + fileName);
                                }
                                
                                // A file that cannot be deleted does not stop the lock, since its
                                // older expiry never wins the comparison.
                                boolean deleted = expiredFile.delete();
                                if (!deleted)
                                {
                                    if (getLogger().isDetailTraceEnabled())
                                    {
                                        getLogger().traceDetail (getCleanupTaskName() + ".acquireLock: unable to delete expired lock file " + fileName);
                                    }
                                }
                            }
		                }
		                catch (Exception e)
		                {
		                    // A name that cannot be parsed neither blocks the lock nor gets
		                    // deleted.
		                    getLogger().warn("Invalid lock file name: " + fileName + ".  Continuing to look for other lock files.", e);
		                }
		            }
		            // if we get here, we can treat this temp directory as lost by the other instance.
		            if (getLogger().isModerateTraceEnabled())
		            {
		                getLogger().traceModerate(getCleanupTaskName() + ": acquired lock to clean temp directory " + lockFile.getPath());
		            }
		            // write our information to the lock file now.
		            writeToLockFile(lockFile, myExpireTime, isLeaseExtension);
		            // when we successfully acquired lock, remember the lock file.
		            this.setCurrentLockFile(lockFile);
		            // return true as we successfully acquired lock.
		            return true;
		        }
	        }
	        catch (Exception e)
	        {
	        	// When we failed to create lock file, we haven't acquired lock.
	        	getLogger().warn(getCleanupTaskName() + ".acquireLock: received unexected exception trying to acquire lock to cleanup temp directory." +
        				"  Skipping cleanup for this interval.", e);
	        	this.setCurrentLockFile(null);
	        	return false;
	        }
        }
    }

    @Override
    protected abstract Logger getLogger();

    @Override
    protected abstract String getName(Id id, String name);
	
}
