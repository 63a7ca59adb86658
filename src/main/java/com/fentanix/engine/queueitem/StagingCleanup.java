package com.fentanix.engine.queueitem;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.smm.PCH;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.content.BaseContentArea;
import com.fentanix.engine.content.ContentCleanupFileLister;
import com.fentanix.engine.content.ContentStorage;
import com.fentanix.engine.content.FileDelete;
import com.fentanix.engine.content.FixedContentArea;
import com.fentanix.engine.content.InboundAuditLogger;
import com.fentanix.engine.content.StagingCleanupAuditLogger;
import com.fentanix.engine.content.fcprovider.FCPUtil;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.dbpersist.DBContext;
import com.fentanix.engine.dbpersist.DBResult;
import com.fentanix.engine.dbpersist.DBStatement;
import com.fentanix.engine.util.J2EEServerUtil;
import com.fentanix.engine.util.LittleEndianUtil;
import com.fentanix.engine.util.Logger;
import com.fentanix.pch.Duration;
import com.fentanix.pch.Meter;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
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
import java.util.LinkedList;
import java.util.List;

/**
 * Staging file cleanup implementation.
 */
public class StagingCleanup extends ContentCleanupRepairFilename
{
    private static Logger logger = Logger.getLogger(StagingCleanup.class,SubSystem.ContentStorage);

    public static final String TASK_NAME = "StagingCleanup";

    /**
     * lockFileFilter accepts any name that starts with this prefix, so every such file in the
     * directory counts as a cleanup lock.
     */
    private static final String LOCK_PREFIX = "StagingLock_";

    /* Default amount of time to wait for a cleanup lock to be acquired */
    private static final long DEFAULT_ACQUIRE_LOCK_DELAY = ( 15 * 1000 );

    /* Default minimum amount of time that must elapse before routine check for cleanup locks is performed */
    private static final long DEFAULT_CHECK_LOCK_DELAY = ( 10 * 60 * 1000 );

    /* File name filter for finding cleanup lock files */
    private static FilenameFilter lockFileFilter = new FilenameFilter()
        {
            @Override
            public boolean accept( File dir, String name )
            {
                return name.startsWith(LOCK_PREFIX);
            }
        };

    /* File Names for control files written to the local temp directory that is server specific. */
    private static final String STAGING_CLEANUP_STARTED  = "staging_cleanup_started.txt";
    private static final String STAGING_CLEANUP_COMPLETE = "staging_cleanup_complete.txt";

    /* Defines the maximum number of files to process on any single invocation to the
     * staging file cleanup operation.
     * We default to 10240 staging files per cleanup interval.
     */
    private static int maximumFiles = ConfigValueLookup.getValueAsInt("Content.StagingCleanupMax", 10240);

    /*************************************************************************
     * For monitoring and diagnostic information
     *************************************************************************/

    private Duration confirmDeleteDur = null;


    /**
     * Static method to determine if all fixed storage areas for the given object store
     * are in a state where the staging cleanup is complete.
     *
     * @param osId the ID for the object store
     * @return true if staging cleanup is complete.
     */
    public static boolean isStagingCleanupComplete( Id osId )
    {
        // Returns true when the list holds no fixed content areas, since nothing is checked.
        boolean cleanupComplete = true;

        Iterator iter = ContentStorage.getContentAreaList(osId).iterator();
        while ( iter.hasNext() )
        {
            BaseContentArea ca = (BaseContentArea)iter.next();

            // We are only interested in fixed content areas
            if ( ! (ca instanceof FixedContentArea) )
            {
                // Skip this content area since it is not a fixed content area
                continue;
            }

            File systemDir = new File( ca.getSystemDirectory() );

            // A missing system directory counts as incomplete here, although executeCleanup simply
            // skips such areas. The object store reports incomplete for as long as the directory
            // is missing.
            if ( !systemDir.exists() || !systemDir.isDirectory() )
            {
                cleanupComplete = false;
                break;
            }

            // Also check to see if the staging cleanup complete control file exists.
            // If it exists, the cleanup has been completed!
            String completeFileName = ca.getSystemDirectory() + File.separator + STAGING_CLEANUP_COMPLETE;

            File completeFile = new File(completeFileName);

            if ( !completeFile.exists() )
            {
                cleanupComplete = false;
                break;
            }
        }

        if( logger.isDetailTraceEnabled() )
        {
            logger.traceDetail( "StagingCleanup.isStagingCleanupComplete: " + cleanupComplete );
        }

        return cleanupComplete;
    }

    /*
     * Called to create the staging cleanup complete control file for this content area
     */
    public static void setCleanupComplete( File systemDir )
    {
        // Order matters: the completion file is created first and the start file is removed only
        // afterwards. If creation fails, the start file stays and its start time is kept for the
        // next run.
        boolean completed = true;

        String completeFileName = systemDir.getPath() + File.separator + STAGING_CLEANUP_COMPLETE;

        File completeFile = new File(completeFileName);

        // An existing completion file is not an error; it is rewritten below.
        if( !completeFile.exists() )
        {
            try
            {
                if ( !completeFile.createNewFile() )
                {
                    // This is bad!!!
                    logger.warn( "StagingCleanup: Unable to create staging area cleanup completion file " + completeFileName );

                    completed = false;
                }
            }
            catch(IOException ioe)
            {
                // This is really bad!!!
                logger.warn( "StagingCleanup: Unable to create staging area cleanup completion file " + completeFileName, ioe );

                completed = false;
            }
        }

        if( completed )
        {
            // Delete the staging control file as we do not need it anymore!
            String cleanupStartFileName = systemDir.getPath() + File.separator + STAGING_CLEANUP_STARTED;

            File cleanupStartFile = new File(cleanupStartFileName);

            // The startCleanup control file contains the server and date that a cleanup was started.
            String startedLine = null;

            if( cleanupStartFile.exists() )
            {
                // The start record is read before deletion so it can be carried into the
                // completion file.
                startedLine = readFromControlFile( cleanupStartFile );

                // Delete the startCleanup control file since we do not need it anymore!
                cleanupStartFile.delete();
            }

            // This overwrites the completion file with the start record, if any, followed by a
            // line such as "server1 completed cleanup on <time>."
            writeToControlFile(completeFile, "completed cleanup", startedLine);
        }
    }

    /*
     * Utility method to read the contents of a control file and put it in a string
     */
    private static String readFromControlFile( File file )
    {
        BufferedReader reader = null;

        StringBuffer text = new StringBuffer();

        try
        {
            String line = null;

            reader = new BufferedReader( new InputStreamReader( new FileInputStream(file), "UTF-8" ) );

            while ( (line = reader.readLine()) != null )
            {
                // Lines are joined with no separator, so a multi-line file comes back as a single
                // line.
                text.append(line);
            }

            reader.close();
            reader = null;
        }
        catch( IOException e )
        {
            logger.warn("StagingCleanup: Problem reading info from control file " + file.getPath(), e );
        }
        finally
        {
            if (reader != null)
            {
                try
                {
                    reader.close();
                }
                catch (Exception ioe){}
            }
        }

        // An empty or unreadable file gives null, so callers write no initial line.
        if ( text.length() > 0 )
        {
            return text.toString();
        }

        return null;
    }

    /*
     * Utility method to write dates to the staging cleanup control files
     */
    private static void writeToControlFile( File file, String task, String initialLine )
    {
        PrintWriter writer = null;

        FileOutputStream fos = null;

        OutputStreamWriter osw = null;

        try
        {
            // Get our server name
            String serverName = J2EEServerUtil.getInstance().getServerInstanceName();

            // Opened without append, so any earlier contents are replaced.
            fos = new FileOutputStream(file);
            osw = new OutputStreamWriter(fos , "UTF-8");
            writer = new PrintWriter(osw);

            if( initialLine != null )
            {
                writer.println( initialLine );
            }

            // Get current date from our thread safe date formatter
            String currentTimeStr = InboundAuditLogger.dateFormatter.get().format( new Date() );

            // The line has the form "<server> <task> on <time>.", e.g. "server1 started cleanup on
            // <time>."
            StringBuffer line = new StringBuffer();

            line.append(serverName);
            line.append(" ");
            line.append(task);
            line.append(" on ");
            line.append(currentTimeStr);
            line.append(".");

            writer.println( line.toString() );

            writer.flush();
            writer.close();
            writer = null;
        }
        catch( IOException e )
        {
            logger.warn("StagingCleanup: Problem writing info to temp directory lock file " + file.getPath(), e );
        }
        finally
        {
            if (writer != null)
            {
                try
                {
                    writer.close();
                }
                catch (Exception ioe){}
            }

            if ( osw != null )
            {
                try
                {
                    osw.close();
                    fos.close();
                }
                catch( IOException ioe ){}
            }
        }
    }

    public StagingCleanup()
    {
        super();
    }

    /**
     * Performs a cleanup of abandoned staging files in the fixed content areas of the object store.
     *
     * @param id The queue item id
     * @param name The queue item name
     */
    @Override
    protected void executeCleanup(Id id, String name)
    {
        Meter running = null;

        Duration duration = null;

        try
        {
            if( logger.isDetailTraceEnabled() )
            {
                logger.traceDetail( "StagingCleanup.execute OsId=[" + id + "] " + name);
            }

            Iterator iter = ContentStorage.getContentAreaList(id).iterator();

            // shouldStop is checked only between areas. An area already being cleaned runs until
            // doCleanup returns.
            while( iter.hasNext() && !shouldStop() )
            {
                BaseContentArea ca = (BaseContentArea)iter.next();

                // We are only interested in fixed content areas
                if ( ! (ca instanceof FixedContentArea) )
                {
                    // Skip this content area since it is not a fixed content area
                    continue;
                }

                File systemDir = new File( ca.getSystemDirectory() );

                if ( !systemDir.exists() || !systemDir.isDirectory() )
                {
                    // Skip this content area since it does not exist
                    continue;
                }

                String completeFileName = ca.getSystemDirectory() + File.separator + STAGING_CLEANUP_COMPLETE;

                File completeFile = new File(completeFileName);

                // A completed area is skipped on every later run for as long as its completion
                // file exists.
                if ( completeFile.exists() )
                {
                    // Skip this content area since its already been cleaned up
                    continue;
                }

                String rootDirName = systemDir.getParent();

                if( logger.isDetailTraceEnabled() )
                {
                    logger.traceDetail("StagingCleanup processing: " + rootDirName );
                }

                // Check if any other server has locked the staging directory
                if ( isLocked(systemDir) )
                {
                    if ( logger.isDetailTraceEnabled() )
                    {
                        // Skip to the next staging directory
                        logger.traceDetail("StagingCleanup: Staging directory is locked by a different server in " + systemDir.getPath() );
                    }
                }
                else
                {
                    // If the create method returns true, we created the lock file
                    // If false, then the file could already exist or an error occured
                    long currentTime = System.currentTimeMillis();
                    // The lock expires one cleanupInterval from now, and extendLease pushes it out
                    // again after doCleanup.
                    long expireTime  = currentTime + cleanupInterval;

                    if ( true == acquireLock(systemDir, expireTime, false) )
                    {
                        // We just create these new metrics on a per run basis since we have possibly acquired a different FixedContentArea/storage area to cleanup
                        if ( PCH.isRunning )
                        {
                            // Metrics are looked up per area because they are keyed by the area's
                            // display name. They are reset at the end of each iteration.
                            running = PCH.lookupMeterByServerCategory(
                                            "Fixed Storage Cleanup",
                                            ca.getStorageArea().get_DisplayName(),
                                            "Cleanup Thread Running");
                            // This appears to be a boolean
                            running.setValue(1L);

                            duration = PCH.lookupDurationByServerCategory(
                                            "Fixed Storage Cleanup",
                                            ca.getStorageArea().get_DisplayName(),
                                            "Process Folder: " + rootDirName,
                                            "Duration");
                            duration.start();

                            filesExamined        = PCH.lookupEventByServerCategory( "Fixed Storage Cleanup", ca.getStorageArea().get_DisplayName(), "Files Examined" );
                            filesAccepted        = PCH.lookupEventByServerCategory( "Fixed Storage Cleanup", ca.getStorageArea().get_DisplayName(), "Files Accepted" );
                            filesDeleted         = PCH.lookupEventByServerCategory( "Fixed Storage Cleanup", ca.getStorageArea().get_DisplayName(), "Files Deleted" );
                            filesRepaired        = PCH.lookupEventByServerCategory( "Fixed Storage Cleanup", ca.getStorageArea().get_DisplayName(), "Files Repaired" );
                            filesRemaining       = PCH.lookupEventByServerCategory( "Fixed Storage Cleanup", ca.getStorageArea().get_DisplayName(), "Files Remaining" );

                            confirmRepairDur = PCH.lookupDurationByServerCategory(
                                            "Fixed Storage Cleanup",
                                            ca.getStorageArea().get_DisplayName(),
                                            "Confirm and Repair File Duration",
                                            "Duration");
                            confirmDeleteDur = PCH.lookupDurationByServerCategory(
                                            "Fixed Storage Cleanup",
                                            ca.getStorageArea().get_DisplayName(),
                                            "Delete Confirmation",
                                            "Duration");
                        }

                        try
                        {
                            // Cleanup previously stored away objects
                            boolean cleanupCompleted = doCleanup( rootDirName, systemDir, ca );

                            if ( cleanupCompleted )
                            {
                                // Create the cleanup completed control file
                                setCleanupComplete( systemDir );
                            }
                            else
                            {
                                logger.info( "StagingCleanup: Cleanup for " + rootDirName + " did not complete.  Cleanup will run again at the next inbound cleanup interval." );
                            }

                            // Tell our thread pool how much longer we need to run by extending the lease
                            currentTime = System.currentTimeMillis();
                            expireTime  = currentTime + cleanupInterval;
                            // The new lease runs one cleanupInterval from the time doCleanup
                            // returned, not from when the lock was taken.
                            extendLease( currentTime, expireTime );
                        }
                        finally
                        {
                            // Make sure we stop the thread pool from running the lease timer task
                            setCurrentLockFile( null );
                        }
                    }
                    else
                    {
                        if( logger.isDetailTraceEnabled() )
                        {
                            logger.traceDetail("StagingCleanup: Unable to acquire inbound lock for " + systemDir.getPath() );
                        }
                    }
                }

                // Disable the metrics
                if ( running != null )
                {
                    running.setValue( 0L );
                    running = null;
                }
                if ( duration != null )
                {
                    duration.stop(true);
                    duration = null;
                }

                // These are cleared on every pass, so an area that is locked elsewhere does not
                // record events against the previous area's counters.
                filesAccepted        = null;
                filesExamined        = null;    // PCH Server Category
                filesDeleted         = null;    // PCH Server Category
                filesRepaired        = null;    // PCH Server Category
                filesRemaining       = null;    // PCH Server Category

                this.confirmRepairDur = null;
                this.confirmDeleteDur = null;

                // The lock file is also cleared here for the locked and not-acquired paths, which
                // never reach the finally above.
                setCurrentLockFile(null);
            }
        }
        catch (Throwable t)
        {
            // Any failure ends the whole run, and areas not yet visited wait for the next
            // invocation.
            logger.error("StagingCleanup thread failed to execute properly", t);

            // We don't really expect to get here.  If we hit an exception, we will end the
            // cleanup and hope that things are better the next time around.
        }
        finally
        {
            // We must close the CallContext at this time to prevent connection pool leakage.
            CallState.getCallContext().close();
        }

        logger.traceDetail("StagingCleanup thread ending, id=" + id + ", name=" + name );
    }

    /*
     * Returns the start time of the cleanup process. This method is overriden to account for any differences
     * because of the control file being in the temporary directory.
     */
    @Override
    protected long getCleanupStartTime( File systemDir )
    {
        // This is our start time if we don't have a staging cleanup start file
        long defaultStartTime = System.currentTimeMillis();

        long cleanupStartTime = defaultStartTime;

        String cleanupStartFileName = systemDir.getPath() + File.separator + STAGING_CLEANUP_STARTED;

        File cleanupStartFile = new File(cleanupStartFileName);

        // The start file is created only once per area and is removed by setCleanupComplete. Its
        // modification time therefore keeps the first start time across intervals until the area
        // completes.
        if( !cleanupStartFile.exists() )
        {
            try
            {
                if ( !cleanupStartFile.createNewFile() )
                {
                    // We will use the current time as the staging cleanup start time since unable to create file
                    logger.warn( "StagingCleanup: Unable to create staging cleanup start file: " + cleanupStartFileName +
                                 ". Using current time as the staging cleanup start time: " + defaultStartTime );

                    // The fallback time is not stored, so the next run tries to create the file
                    // again.
                    return defaultStartTime;
                }

                // Writing the contents sets the file's modification time, which is read back below
                // as the start time.
                writeToControlFile( cleanupStartFile, "started cleanup", null );
            }
            catch(IOException ioe)
            {
                // We will use the current time as the staging cleanup start time since unable to create file
                logger.warn( "StagingCleanup: Unable to create staging cleanup start file: " + cleanupStartFileName +
                             ". Using current time as the staging cleanup start time: " + defaultStartTime, ioe );

                return defaultStartTime;
            }
        }

        // Use the last modified time as the staging cleanup start time
        cleanupStartTime = cleanupStartFile.lastModified();

        // java.io.File.lastModified returns 0 when the file is missing or cannot be read, for
        // example if it was removed after the check above.
        if ( cleanupStartTime <= 0 )
        {
            // We will use the current time as the staging cleanup start time since it was not a valid time
            logger.warn( "StagingCleanup: Last modified time of staging cleanup start file " + cleanupStartFileName +
                         " returned an invalid value [" + cleanupStartTime + "]. Using current time as the staging cleanup start time: " +
                         defaultStartTime );

            cleanupStartTime = defaultStartTime;
        }

        return cleanupStartTime;
    }

    /*
     * Cleans the given directory.  This overrides the super class method because of the
     * different way unreferenced staging files are treated.
     */
    @Override
    protected boolean cleanDir( File dir,
                                String dirName,
                                String rootDirName,
                                long stagingCleanupStartTime,
                                File systemDir,
                                BaseContentArea ca )
    {
        if ( logger.isDetailTraceEnabled() )
        {
            logger.traceDetail( "StagingCleanup: Performing cleanup of abandoned files on " + dir.getPath() );
        }

        // The construction of this cleanup file lister limits the number
        // of items processed in the current cleanup interval.
        ContentCleanupFileLister stagingFileLister = new ContentCleanupFileLister(
        	                                             getCleanupTaskName(),
                                                         dirName,
                                                         dir,
                                                         systemDir,
                                                         stagingCleanupStartTime,
                                                         maximumFiles );

        long startTm = System.currentTimeMillis();
        File[] files = null;

        try
        {
            files = stagingFileLister.listFiles();
        }
        catch (Throwable t)
        {
            logger.warn( "StagingCleanup.cleanDir: unable to get directory listing for " + dir.getName(), t );

            // A listing failure ends the directory with an exception rather than a false result.
            throw new EngineRuntimeException(t, ExceptionCode.E_UNEXPECTED_EXCEPTION, null );
        }

        if ( getLogger().isModerateTraceEnabled() )
        {
            getLogger().traceModerate("Staging Cleanup obtained directory listing in " + (System.currentTimeMillis() - startTm) + " ms, " +
                                      "files examined=" + stagingFileLister.getFilesExamined() + ", " +
                                      "files accepted=" + stagingFileLister.getFilesAccepted() + ", " +
                                      "directory=" + dirName );
        }

        if( filesExamined != null )
        {
            filesExamined.recordEvent( stagingFileLister.getFilesExamined() );
        }

        if( filesAccepted != null )
        {
            filesAccepted.recordEvent( stagingFileLister.getFilesAccepted() );
        }

        startTm = System.currentTimeMillis();
        
        boolean cleanupComplete = true;

        // With an empty listing no lock check or database work is done, and the result depends
        // only on the remaining count below.
        if (files != null && files.length > 0)
        {
            // Attempts to process all of the files from the directory listing.
            // Each file is checked against the referral blob in the database.  Files of
            // migrated or no longer existing objects are deleted from within this method;
            // the remaining files are handed on as candidate misnamed files.
            if( logger.isDetailTraceEnabled() )
            {
                logger.traceDetail("StagingCleanup.listFiles obtained " + files.length + " candidate files");
            }

            // Ensure that our cleanup lock has not been reclaimed by another server
            if( !isValidLockFile( false ) )
            {
                // Abandon the cleanup and hope that it happens the next time around
                logger.warn("StagingCleanup.cleanDir: lost lock to cleanup staging directory: " + dir.getPath() );

                // This check comes before any database work, so a lost lock costs no queries.
                // Returning false leaves the area incomplete for a later interval.
                return false;
            }

            // Get a database connection
            DBContext dbContext = CallState.getCallContext().getDBContext(getTaskId());
            // The connection is closed in the finally below before any file is deleted, so no
            // connection is held during the deletes or during cleanupFiles.
            if( dbContext == null )
            {
                logger.warn("StagingCleanup.cleanDir: unable to get a database connection to confirm cleanup of files.");

                return false;
            }

            // Create a list of the files that are confirmed for deletion
            List<File> migratedFiles = new LinkedList<File>();

            // Create a list of candidate misnamed files that could have a doc version row but not be in migrated state
            List<File> candidateMisnamedFiles = new LinkedList<File>();

            try
            {
                // For all the files first - lets determine if any have migrated and need to be deleted
                for (int i=0; i<files.length; i++)
                {
                    // Null entries in the listing are skipped and end up in neither list.
                    if( files[i] == null )
                    {
                        // Ignore any null files and skip to the next file in the directory
                        continue;
                    }

                    try
                    {
                        // Always start the duration confirmDeleteDur measurement when the success metric
                        // measurement is being made
                        if ( null != confirmDeleteDur )
                        {
                            // The timer is started and stopped around every file, including one
                            // whose check throws, so no sample is left open.
                            confirmDeleteDur.start();
                        }

                        // A true answer queues the file for deletion. Anything else, including a
                        // kept reservation or annotation, goes to cleanupFiles as a possible
                        // misnamed file.
                        if ( true == confirmDeleteFile( dbContext, files[i] ) )
                        {
                            // Add to list of files that are to be deleted
                            migratedFiles.add(files[i]);
                        }
                        else
                        {
                            // Add the file to the list of files to be further processed for invalid names
                            candidateMisnamedFiles.add(files[i]);
                        }
                    }
                    finally
                    {
                        if ( null != confirmDeleteDur )
                        {
                            // ignoreSampleErrors balances the measured count with any count in the error metric
                            confirmDeleteDur.stop( true );
                        }
                    }
                }
            }
            catch(Throwable t)
            {
                // Ok, nothing else to do now - we've failed to process something unexpected.
                logger.error("StagingCleanup.doCleanup: failed to execute properly.  " + files.length + " candidate abandoned files " +
                             "will be considered for removal at a later time.", t);

                throw new EngineRuntimeException(t, ExceptionCode.E_UNEXPECTED_EXCEPTION, null );
            }
            finally
            {
                // Return the DBContext back to the pool
                try
                {
                    dbContext.close();
                }
                catch (Exception dbe)
                {
                    logger.error("StagingCleanup.cleanDir: got error trying to close db connection.  " + files.length + " candidate abandoned files " +
                                 "will be considered for removal at a later time.", dbe);

                    // A return inside a finally block also discards any exception thrown from the
                    // confirmation loop. A close failure therefore makes the directory report
                    // incomplete instead of throwing.
                    return false;
                }
            }

            // Ensure that our cleanup lock has not been reclaimed by another server
            if ( !isValidLockFile( false ) )
            {
                // Abandon the cleanup and hope that it happens the next time around
                logger.warn("StagingCleanup.cleanDir: lost lock to cleanup staging directory: " + dir.getPath() );

                // Returning here deletes nothing. The lock is checked again after the database
                // pass because that pass can outlast the lease. Files are deleted only while this
                // server still holds the lock.
                return false;
            }

            // Check to see if the audit logging is enabled
            boolean stagingAuditLogEnabled = ConfigValueLookup.getValueAsBoolean("Content.StagingAuditLogEnabled", true);

            StagingCleanupAuditLogger auditLogger = null;

            try
            {
                // The setting is read on each call with a default of true, so a change applies
                // from the next directory.
                if ( stagingAuditLogEnabled )
                {
                    try
                    {
                        auditLogger = new StagingCleanupAuditLogger( systemDir, dirName );
                    }
                    catch ( Exception e )
                    {
                        logger.warn( "StagingCleanup: Could not create audit logger in " + systemDir + " for " + dir, e );

                        // Without an audit logger the deletes still go ahead, only without audit
                        // entries.
                        auditLogger = null;
                    }
                }

                // Delete the files that were confirmed as migrated or no longer referenced.
                Iterator<File> iter = migratedFiles.iterator();

                // The delete method is read once per directory and used for every file in it.
                int deleteMethod = ca.getDeleteMethod();

                while (iter.hasNext())
                {
                    File file = iter.next();

                    if (logger.isDetailTraceEnabled() )
                    {
                        logger.traceDetail("StagingCleanup deleting " + file.getName());
                    }

                    // After confirming that the file should be deleted, do it!
                    try
                    {
                        // Write it out to the audit log, if necessary
                        if ( auditLogger != null )
                        {
                            // The audit entry is written before the delete is attempted, so a file
                            // whose delete then fails still appears in the audit log.
                            auditLogger.logDelete( file );
                        }

                        // Delete the file using the appropriate system call.
                        FileDelete.deleteFile(file.getCanonicalPath(), deleteMethod);

                        if( filesDeleted != null )
                        {
                            filesDeleted.recordEvent();
                        }
                    }
                    catch ( EngineRuntimeException ert )
                    {
                        // Only CONTENT_CA_DELETE_FAILED is treated as a per-file failure: the loop
                        // goes on and the directory is reported incomplete. Any other engine
                        // exception ends the directory.
                        if( ert.getExceptionCode() == ExceptionCode.CONTENT_CA_DELETE_FAILED )
                        {
                            logger.warn("StagingCleanup.doCleanup: failed to delete abandoned file " + file.getName(), ert);

                            // Keep trying to delete the file the next time around
                            cleanupComplete = false;
                            continue;
                        }
                        else
                        {
                            // We don't know what happened, so we'll bail on the whole cleanup
                            logger.warn("StagingCleanup.doCleanup: received unexpected exception attempting to delete abandoned file " + file.getName(), ert);

                            // This is not caught by the Throwable clause of the same try. It
                            // reaches the outer catch below, which wraps it again as
                            // E_UNEXPECTED_EXCEPTION.
                            throw ert;
                        }
                    }
                    catch ( Throwable t )
                    {
                        // Keep trying to delete the file the next time around
                        cleanupComplete = false;

                        logger.warn("StagingCleanup.doCleanup: received unexpected exception attempting to delete abandoned file " + file.getName(), t);

                        throw new EngineRuntimeException(t, ExceptionCode.E_UNEXPECTED_EXCEPTION, null );
                    }
                }

                if ( getLogger().isModerateTraceEnabled() )
                {
                    getLogger().traceModerate("Staging Cleanup processed directory in " + (System.currentTimeMillis() - startTm) + " ms, " +
                                              "cleanupComplete=" + cleanupComplete + ", " +
                                              "directory=" + dirName );
                }

                // Process the candidate misnamed files
                boolean misNamedFilesCleanupComplete = this.cleanupFiles( candidateMisnamedFiles, dir, systemDir, rootDirName, ca );

                // Misnamed candidates are still processed after a failed delete, but their result
                // can only lower cleanupComplete, never set it back to true.
                if ( cleanupComplete )
                {
                    cleanupComplete = misNamedFilesCleanupComplete;
                }
            }
            catch(Throwable t)
            {
                // Ok, nothing else to do now - we've failed to process something unexpected.
                logger.warn("StagingCleanup.doCleanup: Unexpected exception during cleanup of directory " + dir.getPath(), t);

                throw new EngineRuntimeException(t, ExceptionCode.E_UNEXPECTED_EXCEPTION, null );
            }
            finally
            {
                if ( auditLogger != null )
                {
                    auditLogger.close();
                }
            }
        }

        // The directory is reported complete only when nothing is left. A positive count, or
        // -9999999, which is logged as an unknown count, keeps the area incomplete whatever
        // happened above.
        int remainingToProcess = stagingFileLister.getRemainingToProcess();

        if ( remainingToProcess > 0 )
        {
            logger.info( getCleanupTaskName() + " for " + dir.getPath() + 
                         " has " + remainingToProcess + " files remaining to process in the next cleanup interval." );

            if( filesRemaining != null )
            {
                filesRemaining.recordEvent( remainingToProcess );
            }

            // Any files remaining to process means that the cleanup has not finished.
            return false;
        }
        else if ( remainingToProcess == -9999999 )
        {
            logger.info( getCleanupTaskName() + " for " + dir.getPath() + 
                         " has an unknown number of files remaining to process in the next cleanup interval." );

            return false;
        }
        else
        {
            return cleanupComplete;
        }
    }

    /**
     * Method to determine if the current staging file should be deleted.
     *
     * @param dbContext - the dbcontext object to use for the query
     * @param candidateFile - the staging file object
     *
     * @return true if the file should be deleted, false otherwise.
     */
    private boolean confirmDeleteFile( DBContext dbContext, File candidateFile )
    {
        // Get the object ID from the file name
        String name = candidateFile.getName();

        // The object id of the reserved document is taken from characters 36 to 74 of the file name.
        Id objId = new Id(name.substring(36,74));

        // Determine if object exists in the DocVersion table
        boolean found = true;
        // The file name must be at least 74 characters long, because the object id is taken from
        // characters 36 to 73 (38 characters). A shorter name throws
        // StringIndexOutOfBoundsException, and cleanDir turns that into an E_UNEXPECTED_EXCEPTION
        // for the whole directory.
        byte[] referralBlob = null;
        DBStatement stmt = null;

        // Decision order: if a DocVersion row exists, its referral blob alone decides and the
        // Annotation table is not queried. Only when there is no DocVersion row does an Annotation
        // row keep the file. With neither row, the file is deleted.
        try
        {
            stmt = new DBStatement( dbContext );

            stmt.addSQL( "SELECT content_referral_blob FROM " +
                         stmt.getQualifiedDBObjectName("DocVersion") +
                         " WHERE object_id = ?" );
            stmt.addInBinding(objId);

            // Read the contents of the referral blob
            DBResult res = stmt.execute();

            if ( false == res.nextRow() )
            {
                if ( logger.isDetailTraceEnabled() )
                {
                    logger.traceDetail( "StagingCleanup: No object found in DocVersion table for objId=" + objId );
                }

                // Object was not found in DocVersion table
                found = false;
            }
            else
            {
                // We were able to read the referral blob field, so we can determine the answer!
                referralBlob = res.getBytes(0);
            }
        }
        finally
        {
            if ( stmt != null )
            {
                stmt.close();
            }
        }

        // With a DocVersion row, true is returned only when the blob is non-null, is not the
        // pending-migration marker, and passes validateReferral. Every other case keeps the
        // staging file.
        if ( found )
        {
            // If the referral blob is NULL, then the document is still in a reserved state.
            // We don't delete the staging file here.
            if ( referralBlob == null )
            {
                if (logger.isDetailTraceEnabled())
                {
                    logger.traceDetail("StagingCleanup: document is a reservation.  Staging file will be kept: " + name);
                }

                // The staging file will be kept
                return false;
            }

            // If the referral blob is set to PendingMigrationReferralBlob, then the document is pending migration.
            // We don't delete the staging file here.
            else if ( Arrays.equals( referralBlob, BaseContentArea.PENDING_MIGRATION_REFERRAL_BLOB ) )
            {
                if (logger.isDetailTraceEnabled())
                {
                    logger.traceDetail("StagingCleanup: document is pending migration.  Staging file will be kept: " + name);
                }

                // The staging file will be kept
                return false;
            }

            // If the referral blob is present, then the document has migrated and the
            // staging file is safe to delete.  Perform a quick check of the
            // referral blob against its checksum to see if the referral is valid.
            // If we find a problem with the referral blob, we keep the file around to aid in future
            // debugging of the problem.
            try
            {
                // If the referral blob is corrupt, the method will throw an exception
                validateReferral(objId, referralBlob);
            }
            catch ( EngineRuntimeException ert )
            {
                // Catch the exception, log an error and skip the file
                logger.error( "StagingCleanup: Document has an invalid referral blob.  Staging file will be kept: " + name, ert );

                // The staging file will be kept
                return false;
            }

            if ( logger.isDetailTraceEnabled() )
            {
                logger.traceDetail("StagingCleanup: Document has migrated.  Staging file will be deleted: " + name);
            }

            // The staging file will be deleted
            return true;
        }

        // Determine if object exists in the Annotation table
        found = true;

        // stmt is reassigned here after the first statement was closed in the finally above, so
        // each query creates and closes its own statement.
        try
        {
            stmt = new DBStatement( dbContext );

            stmt.addSQL( "SELECT 1 FROM " +
                         stmt.getQualifiedDBObjectName("Annotation") +
                         " WHERE object_id = ?" );
            stmt.addInBinding(objId);

            // Only the existence of a row is checked
            DBResult res = stmt.execute();

            if ( false == res.nextRow() )
            {
                if ( logger.isDetailTraceEnabled() )
                {
                    logger.traceDetail( "StagingCleanup: No object found in Annotation table for objId=" + objId );
                }

                // Object was not found in Annotation table
                found = false;
            }
        }
        finally
        {
            if ( stmt != null )
            {
                stmt.close();
            }
        }

        if (found)
        {
            if (logger.isDetailTraceEnabled())
            {
                logger.traceDetail("StagingCleanup: object is an annotation.  Staging file will be kept: " + name);
            }

            // The annotation staging file will be kept
            return false;
        }

        // Object not found - assume it has been deleted from the object store,
        // so we can go ahead and delete this file.
        if ( logger.isDetailTraceEnabled() )
        {
            logger.traceDetail("StagingCleanup: object is not found.  Assuming it has been deleted from object store.  Staging file will be deleted: " + name);
        }

        // The staging file will be deleted
        return true;
    }

    /*
     * Performs a quick check on the referral data to determine if it is intact and that the
     * specified checksum matches the computed one.
     * If the check fails, an EngineRuntimeException is thrown.
     */
    private int validateReferral(Id objId, byte[] referralBlob)
    {
        boolean rethrowEx = false;

        try
        {
            // A blob under 8 bytes cannot hold the two leading ints read below. For example, a
            // 6-byte blob is rejected here rather than running out of input while reading.
            if (referralBlob == null || referralBlob.length < 8)
            {
                EngineRuntimeException ert = new EngineRuntimeException(ExceptionCode.E_UNEXPECTED_EXCEPTION,
                                                                        null,
                                                                        ExceptionContext.CONTENT_FAILED_LOAD_REFERRAL,
                                                                        new Object[]{objId});
                rethrowEx = true;

                if( referralBlob == null )
                {
                    logger.warn("Corrupt referral detected for " + objId + " during StagingCleanup.  Referral is null");
                }
                else
                {
                    logger.warn("Corrupt referral detected for " + objId + " during StagingCleanup.  Referral size of " + referralBlob.length + " is less than minimum 8 bytes.");
                }

                logger.logError(ert);

                throw ert;
            }

            // The checksum is computed over a copy with bytes 4 to 7 cleared, so the caller's
            // referral array is not changed.
            byte[] data = new byte[referralBlob.length];

            System.arraycopy(referralBlob, 0, data, 0, referralBlob.length);
            ByteArrayInputStream in = new ByteArrayInputStream(data);
            // The first little-endian int (bytes 0 to 3) is read only to move the stream forward.
            // The second (bytes 4 to 7) is the stored checksum, which is why at least 8 bytes are
            // required.
            LittleEndianUtil.readInt(in);
            int checksum = LittleEndianUtil.readInt(in);

            // Zero out the checksum bytes (4 to 7)
            // to conform to the protocol for calculating the checksum
            data[7] = 0;
            data[6] = 0;
            data[5] = 0;
            data[4] = 0;

            int actual = FCPUtil.computeChecksum(data);

            if( actual != checksum )
            {
                logger.warn("Corrupt referral detected for " + objId + " during StagingCleanup.  " +
                                 "Expected checksum=" + checksum + "; actual checksum=" + actual + "; " +
                                 "referral size=" + referralBlob.length);

                throw new EngineRuntimeException(ExceptionCode.CONTENT_FCP_MISMATCHED_CHECKSUM,
                                          new Object[]{new Integer(checksum), new Integer(actual)});
            }

            return checksum;
        }
        catch(Exception e)
        {
            // Only the short-blob exception built above passes through unchanged. Every other
            // failure in this method leaves it wrapped as E_UNEXPECTED_EXCEPTION with the
            // referral-load context, and that includes the checksum-mismatch exception thrown
            // above.
            if( rethrowEx && e instanceof EngineRuntimeException )
            {
                throw (EngineRuntimeException)e;
            }

            EngineRuntimeException ert = new EngineRuntimeException(e,
                                                                    ExceptionCode.E_UNEXPECTED_EXCEPTION,
                                                                    null,
                                                                    ExceptionContext.CONTENT_FAILED_LOAD_REFERRAL,
                                                                    new Object[]{objId});

            logger.logError(ert);

            throw ert;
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
        // 15 * 1000 ms is 15 seconds.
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
        // 600 seconds is 10 minutes.
        return 600;
    }

    @Override
    protected String getCleanupCheckLockDelayConfigParamName()
    {
        return "Content.InboundCleanupCheckLockDelay";
    }

    @Override
    protected long getDefaultCleanupCheckLockDelay()
    {
        // 10 * 60 * 1000 ms is 600,000 ms, or 10 minutes.
        return DEFAULT_CHECK_LOCK_DELAY;
    }

    @Override
    protected Logger getLogger()
    {
        return logger;
    }

    @Override
    protected String getName( Id id, String name )
    {
        // The result has the form "StagingCleanup: <name> - <id>".
        return TASK_NAME + ": " + name + " - " + id;
    }
}
