package com.fentanix.engine.queueitem;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.smm.PCH;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.content.BaseContentArea;
import com.fentanix.engine.content.ContentCleanupFileLister;
import com.fentanix.engine.content.ContentStorage;
import com.fentanix.engine.content.FileContentArea;
import com.fentanix.engine.content.InboundAuditLogger;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.util.J2EEServerUtil;
import com.fentanix.engine.util.Logger;
import com.fentanix.pch.Duration;
import com.fentanix.pch.Meter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;

/**
 * This class implements the cleanup of files on all file content areas associated
 * with an object store.
 *
 */
public class FileContentCleanup extends ContentCleanupRepairFilename
{

    private static Logger logger = Logger.getLogger( FileContentCleanup.class, SubSystem.ContentStorage );

    public static final String TASK_NAME = "FileContentCleanup";

    private static final String LOCK_PREFIX = "FileContentLock_";
    /**
     * 15000 is returned as the default paired with "Content.InboundCleanupAcquireLockDelay".
     */
    private static final long DEFAULT_ACQUIRE_LOCK_DELAY = 15000;
    /**
     * 600000 is returned as the default paired with "Content.InboundCleanupCheckLockDelay"; as
     * milliseconds this is ten minutes.
     */
    private static final long DEFAULT_CHECK_LOCK_DELAY = 600000;

    /**
     * Lock files are recognised by LOCK_PREFIX alone, so this filter and getLockPrefix must stay
     * in step.
     */
    private static FilenameFilter lockFileFilter = new FilenameFilter() {
        @Override
		public boolean accept(File dir, String name) {
            return name.startsWith(LOCK_PREFIX);
        }
    };

    private static final String CONTENT_CLEANUP_STARTED = "content_cleanup_started.txt";
    private static final String CONTENT_CLEANUP_COMPLETE = "content_cleanup_complete.txt";

    /**
     * Per-pass cap on files handed to the lister, from "Content.FileContentCleanupMax", default
     * 10240.
     */
    private static int maximumFiles = ConfigValueLookup.getValueAsInt("Content.FileContentCleanupMax", 10240);

    /**
     * Checks whether cleanup has completed for all file content areas of the object store.
     * @param osId The ID of the object store to check.
     * @return true if all directories have the completion marker file, false if any directory or
     * marker file is missing.
     */
    public static boolean isFileContentCleanupComplete(Id osId)
    {
        // Starts true, so an object store with no file content areas reports cleanup as complete.
        boolean cleanupComplete = true;

        // Only for FileStorage areas...
        Iterator iter = ContentStorage.getContentAreaList(osId).iterator();
        while (iter.hasNext()) {
            BaseContentArea ca = (BaseContentArea)iter.next();
            if (!(ca instanceof FileContentArea))
                continue;

            File systemDir = new File(ca.getSystemDirectory());
            // A missing system directory counts as incomplete. executeCleanup skips such an area
            // without creating a marker, so this keeps returning false until the directory exists
            // again.
            if ((!systemDir.exists()) || (!systemDir.isDirectory())) {
                // set complete status back to false if the initial process directory somehow got deleted
                cleanupComplete = false;
                break;
            }

            String completeFileName = ca.getSystemDirectory() + File.separator + CONTENT_CLEANUP_COMPLETE;
            File completeFile = new File(completeFileName);

            if (!completeFile.exists())
            {
                // If file content cleanup was not completed for this storage area,
                // no need to check the other storage areas
                cleanupComplete = false;
                break;
            }
        }

        if (logger.isDetailTraceEnabled())
            logger.traceDetail("FileContentCleanup.isFileContentCleanupComplete: " + cleanupComplete);

        return(cleanupComplete);
    }

    /**
     * Creates the marker file "content_cleanup_complete.txt" in the provided initial process directory
     * if it does not exist yet, and records the completion in it.
     * @param systemDir The initial process directory for the file storage area.
     */
    public static void setCleanupComplete(File systemDir)
    {
        boolean completed = true;

        // The marker lives inside the system directory; isFileContentCleanupComplete and
        // executeCleanup look for it under the same name.
        String completeFileName = systemDir.getPath() + File.separator + CONTENT_CLEANUP_COMPLETE;
        File completeFile = new File(completeFileName);
        if (!completeFile.exists())
        {
            try
            {
                // createNewFile returns false when the file already exists, for example when
                // another process created it after the exists check. In that case no completion
                // record is written.
                if (!completeFile.createNewFile())
                {
                    logger.warn("FileContentCleanup: Unable to create file storage area cleanup completion file " + completeFileName);
                    completed = false;
                }
            }
            catch (IOException ioe)
            {
                logger.warn("FileContentCleanup: Unable to create file storage area cleanup completion file " + completeFileName, ioe);
                completed = false;
            }
        }

        if (completed == true)
        {
            String cleanupStartFileName = systemDir.getPath() + File.separator + CONTENT_CLEANUP_STARTED;
            File cleanupStartFile = new File(cleanupStartFileName);
            String startedLine = null;
            if (cleanupStartFile.exists())
            {
                // The start line must be read before the file is deleted, because it is carried
                // into the completion file. Deleting it lets a later cleanup, after the completion
                // marker is removed, record a new start time.
                startedLine = readFromControlFile(cleanupStartFile);
                cleanupStartFile.delete();
            }
            // FileOutputStream truncates, so the completion file ends up with at most two lines:
            // the carried start record, then the completion record.
            writeToControlFile(completeFile, "completed cleanup", startedLine);
        }
    }

    /**
     * Attempt to read the text of a control file.
     * @param file The control file that will be read
     * @return String  The file text, or null if the file is empty or could not be read
     */
    private static String readFromControlFile(File file)
    {
        BufferedReader reader = null;
        StringBuffer text  = new StringBuffer();

        try
        {
            String line = null;
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));

            while ((line = reader.readLine()) != null)
            {
                // Lines are joined without separators, so a multi-line file comes back as one
                // string.
                text.append(line);
            }

            // Nulling the reader after a normal close keeps the finally block from closing it a
            // second time.
            reader.close();
            reader = null;

        }
        catch (IOException e)
        {
            logger.warn("FileContentCleanup: Problem reading info from control file " + file.getPath(), e);
        }
        finally
        {
            if (reader != null)
            {
                try
                {
                    reader.close();
                }
                catch (Exception ioe)
                {
                    // nothing we can do about it, and not relevant to the outcome
                }
            }
        }

        // An empty file yields null, so writeToControlFile then writes no initial line.
        if (text.length() > 0)
        {
            return(text.toString());
        }
        return(null);
    }

    /**
     * Attempt to write one or more timestamp records to a control file
     * @param file The control file that the details will be written to
     * @param task  the work that will be performed
     * @param initialLine1 the first line written to the file.  Previously written
     * lines, if relevant, are supplied by the caller.
     */
    private static void writeToControlFile(File file, String task, String initialLine1)
    {
        PrintWriter writer = null;
        OutputStreamWriter osw = null;
        FileOutputStream fos = null;

        try
        {
            String serverName = J2EEServerUtil.getInstance().getServerInstanceName();

            fos = new FileOutputStream(file);
            osw = new OutputStreamWriter(fos, "UTF-8");
            writer = new PrintWriter(osw);

            // The carried-over line, when present, always comes first.
            if (initialLine1 != null)
                writer.println(initialLine1);

            String currentTimeStr = InboundAuditLogger.dateFormatter.get().format(new Date());
            StringBuffer line = new StringBuffer();
            // Produces a line such as "server1 started cleanup on <formatted time>.".
            line.append(serverName);
            line.append(" ");
            line.append(task);
            line.append(" on ");
            line.append(currentTimeStr);
            line.append(".");
            writer.println(line.toString());

            writer.flush();
            writer.close();
            writer = null;

        }
        catch (IOException e)
        {
            logger.warn("FileContentCleanup: Problem writing info to temp directory lock file " + file.getPath(), e);
        }
        finally
        {
            if (writer != null)
            {
                try
                {
                    writer.close();
                }
                catch (Exception ioe)
                {
                    // nothing we can do about it, and not relevant to the outcome
                }
            }
            if (osw != null)
            {
                try
                {
                    osw.close();
                    fos.close();
                }
                catch (IOException ioe)
                {
                    // nothing we can do about it, and not relevant to the outcome
                }
            }
        }
    }

    /**
     * Perform cleanup of file content areas
     */
    @Override
    protected void executeCleanup(Id osid, String dbname)
    {
        // BEGIN PCH support
        Meter running = null;
        Duration duration = null;
        // END PCH support

        try
        {
        	if (logger.isDetailTraceEnabled())
        		logger.traceDetail("FileContentCleanup.execute OsId=[" + osid + "] " + dbname);

        	// Only for FileStorage areas...
        	Iterator iter = ContentStorage.getContentAreaList(osid).iterator();
        	// shouldStop is only checked between areas; a stop request does not interrupt an area
        	// already being cleaned.
        	while (iter.hasNext() && !shouldStop())
        	{
        		BaseContentArea ca = (BaseContentArea)iter.next();
        		if (!(ca instanceof FileContentArea))
        			continue;
        		FileContentArea fca = (FileContentArea)ca;

        		File systemDir = new File(ca.getSystemDirectory());
        		if (systemDir.exists() && systemDir.isDirectory())
        		{
        			String completeFileName = ca.getSystemDirectory() + File.separator + CONTENT_CLEANUP_COMPLETE;
        			File completeFile = new File(completeFileName);
        			// Areas that already hold the completion marker are skipped; removing the
        			// marker makes the area eligible again.
        			if (!completeFile.exists())
        			{
        				// The storage area root is the parent of the system directory.
        				String rootDirName = systemDir.getParent();

        				if (logger.isDetailTraceEnabled())
        					logger.traceDetail("FileContentCleanup processing: " + rootDirName);

        				// The lock is only tried when no lock file is current for this system
        				// directory.
        				if (!isLocked(systemDir))
        				{
        					long currentTime = System.currentTimeMillis();
        					// The lock is taken as a lease lasting cleanupInterval from now.
        					long expireTime = currentTime + cleanupInterval;
        					if (true == acquireLock(systemDir, expireTime, false))
        					{

        						// BEGIN PCH support
        						if ( PCH.isRunning ) {
        							running = PCH.lookupMeterByServerCategory( "File Storage Cleanup", ca.getStorageArea().get_DisplayName(), "Cleanup Thread Running" );
        							running.setValue( 1 );
        							duration = PCH.lookupDurationByServerCategory( "File Storage Cleanup", ca.getStorageArea().get_DisplayName(), "Process Folder: " + rootDirName, "Duration" );
        							duration.start();

        							this.filesExamined = PCH.lookupEventByServerCategory( "File Storage Cleanup", ca.getStorageArea().get_DisplayName(), "Files Examined" );
        							this.filesAccepted = PCH.lookupEventByServerCategory( "File Storage Cleanup", ca.getStorageArea().get_DisplayName(), "Files Accepted" );
        							this.filesRepaired = PCH.lookupEventByServerCategory( "File Storage Cleanup", ca.getStorageArea().get_DisplayName(), "Files Repaired" );
        							this.filesRemaining = PCH.lookupEventByServerCategory( "File Storage Cleanup", ca.getStorageArea().get_DisplayName(), "Files Remaining" );
        							this.confirmRepairDur = PCH.lookupDurationByServerCategory ( "File Storage Cleanup", ca.getStorageArea().get_DisplayName(), "Confirm and Repair File Duration", "Duration" );
        						}
        						// END PCH support

        						try
        						{
        							boolean cleanupCompleted = doCleanup(rootDirName, systemDir, fca);
        							if (cleanupCompleted)
        							{
        								setCleanupComplete(systemDir);
        							}
        							else
        							{
        								logger.info("FileContentCleanup: Cleanup for " + rootDirName + " did not complete.  Cleanup will run again at the next inbound cleanup interval.");
        							}
        							// The lease is recomputed from the time this pass finished,
        							// not from when the lock was taken, so a long pass still
        							// leaves a full cleanupInterval on the lock afterwards.
        							currentTime = System.currentTimeMillis();
        							expireTime = currentTime + cleanupInterval;
        							extendLease(currentTime, expireTime);
        						}
        						finally
        						{
        							// The current lock file is cleared even when doCleanup throws,
        							// so a failed pass does not leave it set for the next area.
        							setCurrentLockFile(null);
        						}
        					}
        					else
        					{
        						if (logger.isDetailTraceEnabled()) logger.traceDetail("FileContentCleanup: Unable to acquire inbound lock for " + systemDir.getPath());
        					}
        				}
        				else
        				{
        					if (logger.isDetailTraceEnabled()) logger.traceDetail("FileContentCleanup: FileContent directory is locked by a different server in " + systemDir.getPath());
        				}

        				// BEGIN PCH Support
        				if ( running != null )
        				{
        					running.setValue( 0 );
        					running = null;
        				}

        				if ( duration != null )
        				{
        					duration.stop( true );
        					duration = null;
        				}

        				// Nulling these makes cleanDir skip event recording unless they were
        				// looked up for the current area, which only happens while PCH is running.
        				this.filesAccepted = null;
        				this.filesExamined = null;
        				this.filesRepaired = null;
        				this.filesRemaining = null;
        				this.confirmRepairDur = null;
        				// END PCH support

        				setCurrentLockFile(null);
        			}
        		}
        	}
        }
        catch (Throwable t)
        {
            logger.error("FileContentCleanup thread failed to execute properly", t);
        }
        finally
        {
        	// The call context is closed on every exit path, including failures.
        	CallState.getCallContext().close();
        }

        logger.traceDetail("FileContentCleanup thread ending, id=" + osid + ", name=" + dbname);
    }

    /**
     * Returns the time when content cleanup started for the area, taken from the last modified time of
     * the cleanup start file.  The file is created if it does not exist yet.  The current system time is
     * used if the file cannot be created or its time is invalid.
     * @param systemDir The initial process directory for the file storage area.
     * @return The content cleanup start time in epoch milliseconds
     */
    @Override
	protected long getCleanupStartTime(File systemDir)
    {
        long defaultStartTime = System.currentTimeMillis();

        long cleanupStartTime = defaultStartTime;

        String cleanupStartFileName = systemDir.getPath() + File.separator + CONTENT_CLEANUP_STARTED;
        File cleanupStartFile = new File(cleanupStartFileName);

        if (!cleanupStartFile.exists())
        {
            try
            {
                if (!cleanupStartFile.createNewFile())
                {
                    logger.warn("FileContentCleanup: Unable to create content cleanup start file: " + cleanupStartFileName
                            + ". Using current time as the content cleanup start time: " + defaultStartTime);
                    // When the start file cannot be created, nothing is persisted, so the next
                    // pass computes a fresh start time again.
                    return defaultStartTime;
                }
                // Writing the record right after creation sets the last-modified time that is read
                // below.
                writeToControlFile(cleanupStartFile, "started cleanup", null);
            }
            catch (IOException ioe)
            {
                logger.warn("FileContentCleanup: Unable to create content cleanup start file: " + cleanupStartFileName
                        + ". Using current time as the content cleanup start time: " + defaultStartTime, ioe);
                return defaultStartTime;
            }

        }

        // The start time is the start file's last-modified time, and the file is only written when
        // first created. So every pass until completion reuses that first time, for example a file
        // created two intervals ago still supplies that earlier time to the lister.
        cleanupStartTime = cleanupStartFile.lastModified();
        // File.lastModified returns 0 when the file is missing or cannot be read, so zero or less
        // falls back to the current time.
        if (cleanupStartTime <= 0)
        {
            logger.warn("FileContentCleanup: Last modified time of content cleanup start file " + cleanupStartFileName
                    + " returned an invalid value [" + cleanupStartTime
                    + "]. Using current time as the content cleanup start time: " + defaultStartTime);

            cleanupStartTime = defaultStartTime;
        }

        return cleanupStartTime;
    }

    /**
     * Cleans up a processing directory by checking to determine which file names are valid.
     * @param dir The ultimate directory to process.
     * @param dirName The full path name to the ultimate processing directory.
     * @param rootDirName The full path name to the root directory of the storage area.
     * @param contentCleanupStartTime The start time when the cleanup began tracking time range to cleanup
     * @param systemDir The initial process directory for the file storage area.
     * @param ca The file content area, which is not null for FileContentCleanup
     * @return true if the cleanup of the directory completed and no files remain to be processed.
     */
    @Override
	protected boolean cleanDir(File dir, String dirName, String rootDirName, long contentCleanupStartTime, File systemDir, BaseContentArea ca)
    {
        if (logger.isDetailTraceEnabled())
        {
           logger.traceDetail("FileContentCleanup: Performing cleanup of files on " + dir.getPath());
        }

        // The lister gets the persisted start time and the maximumFiles cap, so one pass handles
        // at most that many files and reports the rest as remaining.
        ContentCleanupFileLister contentFileLister = new ContentCleanupFileLister(getCleanupTaskName(), dirName, dir, systemDir, contentCleanupStartTime, maximumFiles);

        long startTm = System.currentTimeMillis();
        File[] files = null;

        try
        {
            files = contentFileLister.listFiles();
        }
        catch (Throwable t)
        {
            logger.warn("FileContentCleanup.cleanDir: unable to get directory listing for " + dir.getName(), t);
            // A listing failure aborts this directory rather than being treated as an empty
            // directory, which could otherwise be reported complete.
            throw new EngineRuntimeException(t, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
        }

        if (getLogger().isModerateTraceEnabled())
            getLogger().traceModerate("Storage Cleanup obtained directory listing in " + (System.currentTimeMillis() - startTm)
                             + " ms, files examined=" + contentFileLister.getFilesExamined() +
                             ", files accepted=" + contentFileLister.getFilesAccepted() +
                             ", directory=" + dirName);

        // BEGIN PCH support
        if ( this.filesExamined != null )
            this.filesExamined.recordEvent( contentFileLister.getFilesExamined() );
        if ( this.filesAccepted != null )
            this.filesAccepted.recordEvent( contentFileLister.getFilesAccepted() );
        // END PCH support

        startTm = System.currentTimeMillis();

        boolean cleanupComplete = false;
        try
        {
            // Process the files in the directory listing
            cleanupComplete = cleanupFiles(Arrays.asList(files), dir, systemDir, rootDirName, ca);
        }
        catch (Throwable t)
        {
            logger.warn("FileContentCleanup.cleanDir: Unexpected exception during cleanup of directory " + dir.getPath(), t);
            throw new EngineRuntimeException(t, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
        }

        if (getLogger().isModerateTraceEnabled())
            getLogger().traceModerate("Storage Cleanup processed directory in " + (System.currentTimeMillis() - startTm)
                             + " ms, cleanupComplete=" +cleanupComplete
                             + ", directory=" + dirName);

        // Only a zero remaining count lets the directory's own result decide completion. A
        // positive count or the sentinel always reports incomplete, so the completion marker is
        // not written.
        int remainingToProcess = contentFileLister.getRemainingToProcess();
        if (remainingToProcess > 0)
        {
            logger.info(getCleanupTaskName() + " for " + dir.getPath() + " has " + remainingToProcess + " files remaining to process in the next cleanup interval.");
            // BEGIN PCH support
            if ( this.filesRemaining != null )
                this.filesRemaining.recordEvent( remainingToProcess );
            // END PCH support
            return false;
        }
        else if (remainingToProcess == -9999999)
        {
            // the lister could not tell how many files remain
            logger.info(getCleanupTaskName() + " for " + dir.getPath() + " has an unknown number of files remaining to process in the next cleanup interval.");
            return false;
        }
        else
        {
            return cleanupComplete;
        }
    }

    @Override
	protected String getCleanupTaskName()
    {
        return TASK_NAME;
    }

    @Override
	protected String getLockPrefix()
    {
        return LOCK_PREFIX;
    }

    @Override
	protected long getDefaultAcquireLockDelay()
    {
        return DEFAULT_ACQUIRE_LOCK_DELAY;
    }

    @Override
	protected String getAcquireLockDelayConfigParamName()
    {
        return "Content.InboundCleanupAcquireLockDelay";
    }

    @Override
	protected FilenameFilter getLockFileFilter()
    {
        return lockFileFilter;
    }

    @Override
	protected int getMinimumFileLifeTimeInSeconds()
    {
        return 10 * 60; // 10 minutes
    }

    @Override
	protected String getCleanupCheckLockDelayConfigParamName()
    {
        return "Content.InboundCleanupCheckLockDelay";
    }

    @Override
	protected long getDefaultCleanupCheckLockDelay()
    {
        return DEFAULT_CHECK_LOCK_DELAY;
    }

    @Override
	protected Logger getLogger()
    {
        return logger;
    }

    @Override
	protected String getName(Id osid, String dbname)
    {
        return "FileContentCleanup: " + dbname + " - " + osid;
    }

}
