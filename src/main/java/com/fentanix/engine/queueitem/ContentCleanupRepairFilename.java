package com.fentanix.engine.queueitem;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.engine.content.BaseContentArea;
import com.fentanix.engine.content.FileContentCleanupAuditLogger;
import com.fentanix.engine.content.FileDelete;
import com.fentanix.engine.content.RetryableFileIO;
import com.fentanix.engine.content.Stakefile;
import com.fentanix.pch.Duration;
import com.fentanix.pch.Event;

import java.io.File;
import java.util.Iterator;
import java.util.List;

/**
 * Base class for content cleanup for storage areas which use the 4x filename style.
 * Files found with an older style name are renamed to their 4x filename, or
 * optionally deleted if the object no longer exists in the object store.
 */
abstract public class ContentCleanupRepairFilename extends ContentCleanUp
{
	// event counters for filesystem comparison data
	protected Event filesRepaired = null;
	protected Event filesRemaining = null;
	protected Duration confirmRepairDur = null;	// for timing checkFilename4x calls

    /**
     * A static copy is taken once, when the class is initialized. Later changes to the
     * dispatcher's field are not seen here.
     */
    private static boolean cleanupDeleteEnabled = ContentQueueDispatcher.fileContentCleanupDeleteEnabled;

    // this is for 4x style filename content storage area support
    // returns false if cleanup did not complete
    protected boolean doCleanup(String rootDirName, File systemDir, BaseContentArea ca)
    {
        // The start time is computed once and passed to every cleanDir call, so all directories
        // use the same reference time.
        long contentCleanupStartTime = getCleanupStartTime(systemDir);
        // tracks whether every directory was cleaned completely
        boolean cleanupCompleted = true;
        
        // add support for different types of content storage structures
        Stakefile stakefile = Stakefile.readStakefile(rootDirName);
        
        // add this constant to the directory to name the folders
        String dirPrefix = "FN";

        // iterate over all directories and clean up each one
        int structureType = stakefile.getStructureType();
        int directoriesPerLevel = stakefile.getDirectoriesPerLevel();

        boolean lostLock = false;	// set if we lost our exclusive cleanup lock on this content storage area
        boolean shuttingDown = false;	// set if cleanup.shouldStop event received
        
        // config value allowing cleanup to start from a given top-level directory
        // instead of from the beginning
        //
    	String topConfigLiteral = "Content.Cleanup.StartDirectory." + ca.getStorageAreaId();
    	// Only the top level honours this start value; lower levels always begin at 0. With a
    	// value of 5 and 10 directories per level, FN0 to FN4 are skipped. A value at or above
    	// directoriesPerLevel runs no loop and returns true.
    	int topLevelStart = ConfigValueLookup.getValueAsInt(topConfigLiteral, 0);
    	if (getLogger().isDetailTraceEnabled()) {
    		getLogger().traceDetail("cleanup, starting directory=" + topLevelStart + ", area: " + ca.getStorageAreaId());
    	}
    	
        // Structure 1 is two levels deep and structure 2 is three. With 10 directories per level,
        // that is 100 or 1000 directories.
        if(structureType==1)
        {
            for(int i = topLevelStart; i < directoriesPerLevel && !lostLock && !shuttingDown; i++)
            {
        		if (getLogger().isModerateTraceEnabled()) {
        			getLogger().traceModerate("Storage Cleanup, start processing level FN" + i + ", area: " + ca.getStorageAreaId());
        		}            	
                for (int j = 0; j < directoriesPerLevel && !lostLock && !shuttingDown; j++)
                {
                    // Example: with i=3 and j=7 this is root/content/FN3/FN7, and cleanDir is
                    // given the name FN3_FN7.
                    String dirPath = rootDirName + File.separator + "content" + File.separator + dirPrefix + Integer.toString(i) + File.separator + dirPrefix + Integer.toString(j);
                    
                    // if we lost the exclusive lock we have no guarantee about the state
                    // of the cleanup list, so we need to end our processing immediately.
                    if (!isValidLockFile(false))
                    {
                       	getLogger().warn(getCleanupTaskName() + ".doCleanup: lost lock to " +
                       			"cleanup content directory: " + dirPath);
                        lostLock = true;
                        break;
                    }
                    
                    if (shouldStop())
                    {
                       	getLogger().info(getCleanupTaskName() + " shutting down before cleaning " +
                       			"content directoy: " + dirPath);
                        shuttingDown = true;
                        break;
                    }

                    File dir = new File(dirPath);
                    if(dir.exists())
                    {
                        String dirName = dirPrefix + Integer.toString(i) + "_" + dirPrefix + Integer.toString(j);
                        if (!cleanDir(dir, dirName, rootDirName, contentCleanupStartTime, systemDir, ca))
                        {
                            cleanupCompleted = false;
                        }
                    }
                    else
                    {
                    	// A missing directory does not stop the traversal, but the run is reported
                    	// as incomplete.
                    	getLogger().warn(getCleanupTaskName() + ".doCleanup: content folder ["
                                + dirPath + "] doesn't exist.");
                        cleanupCompleted = false;
                    }

                }
        		if (getLogger().isModerateTraceEnabled())
        		{
    				getLogger().traceModerate("Storage Cleanup, finished level FN" + i +
    						", cleanupCompleted=" + cleanupCompleted +
    						", shuttingDown=" + shuttingDown + 
    						", lostLock=" + lostLock +
    						", area: " + ca.getStorageAreaId());
        		}
            }
        }
        else if(structureType==2)
        {
            for(int i = topLevelStart; i < directoriesPerLevel && !lostLock && !shuttingDown; i++)
            {
        		if (getLogger().isModerateTraceEnabled()) {
        			getLogger().traceModerate("Storage Cleanup, start processing level FN" + i + ", area: " + ca.getStorageAreaId());
        		}            	
                for (int j = 0; j < directoriesPerLevel && !lostLock && !shuttingDown; j++)
                {
                    for(int k = 0; k < directoriesPerLevel && !lostLock && !shuttingDown; k++)
                    {
                        // Example: with i=1, j=2, k=3 this is root/content/FN1/FN2/FN3, and
                        // cleanDir is given the name FN1_FN2_FN3.
                        String dirPath = rootDirName + File.separator + "content" + File.separator + dirPrefix + Integer.toString(i) + File.separator + dirPrefix + Integer.toString(j) + File.separator + dirPrefix + Integer.toString(k);
                        
                        // if we lost the exclusive lock we have no guarantee about the state
                        // of the cleanup list, so we need to end our processing immediately.
                        if (!isValidLockFile(false))
                        {
                           	getLogger().warn(getCleanupTaskName() + ".doCleanup: lost lock to " +
                           			"cleanup content directory: " + dirPath);
                            lostLock = true;
                            break;
                        }
                        
                        if (shouldStop())
                        {
                           	getLogger().info(getCleanupTaskName() + ".doCleanup: shutting down before " +
                           			"cleaning content directoy: " + dirPath);
                            shuttingDown = true;
                            break;
                        }
                        
                        File dir = new File(dirPath);
                        if(dir.exists())
                        {
                            String dirName = dirPrefix + Integer.toString(i) + "_" + dirPrefix + Integer.toString(j) + "_" + dirPrefix + Integer.toString(k);
                            if (!cleanDir(dir, dirName, rootDirName, contentCleanupStartTime, systemDir, ca))
                            {
                                cleanupCompleted = false;
                            }
                        }
                        else
                        {
                        	getLogger().warn(getCleanupTaskName() + ".doCleanup: content folder ["
                                    + dirPath + "] doesn't exist.");
                            cleanupCompleted = false;
                        }
                    }
                }
        		if (getLogger().isModerateTraceEnabled())
        		{
    				getLogger().traceModerate("Storage Cleanup, finished level FN" + i +
    						", cleanupCompleted=" + cleanupCompleted +
    						", shuttingDown=" + shuttingDown + 
    						", lostLock=" + lostLock +
    						", area: " + ca.getStorageAreaId());
        		}
            }
        }
        else
        {
        	getLogger().warn(getCleanupTaskName() + ".doCleanup: unable to clean content directory " +
        			rootDirName + " due to invalid stakefile structure: " + structureType);
            cleanupCompleted = false;
        }
        // A lost lock or a shutdown always yields false, even if every directory visited so far
        // was cleaned.
        if (lostLock)
        {
           	getLogger().warn(getCleanupTaskName() + ".doCleanup: Cleanup ending due to lost " +
           			"lock for: " + rootDirName);
           	
           	return false;
        }
        
        if (shuttingDown)
            return false;

        return cleanupCompleted;
    }

    // processes files to cleanup starting at index 0 and continuing on to the end of the list
    // returns true only if all candidate cleanup files were processed with no errors
    // abandons processing immediately and returns false if the exclusive lock is lost
    protected boolean cleanupFiles(List files, File dir, File systemDir, String rootDirName, BaseContentArea ca)
    {
    	// With nothing to do, the lock check is skipped and the method reports success.
    	if (files.size() == 0)
    	{
    		// since there is nothing to do, don't need to check the lock file and can exit successfully
    		return true;
    	}
    	
    	if (getLogger().isDetailTraceEnabled())
        	getLogger().traceDetail(getCleanupTaskName() + ".cleanupFiles: processing " + files.size() + " candidate files");
        
        // if we lost the exclusive lock we have no guarantee about the state
        // of the cleanup list, so we need to end our processing immediately.
        if (!isValidLockFile(false))
        {
           	getLogger().warn(getCleanupTaskName() + ".cleanupFiles: lost lock to cleanup " +
           			"directory: " + dir.getPath());
            
        	return false;
        }

        // Auditing defaults to on. If the logger cannot be created, repair continues without an
        // audit trail.
        boolean contentAuditLogEnabled = ConfigValueLookup.getValueAsBoolean("Content.FileContentAuditLogEnabled", true);
        FileContentCleanupAuditLogger auditLogger = null;
        
        // Assume everything is OK, but if we hit non-fatal errors go ahead and try
        // to continue processing but return false at the end so we try again at a
        // later time.
        boolean cleanupComplete = true;
        
        try 
        {
            if(contentAuditLogEnabled)
            {
                try
                {
                	// The delete setting is passed in so the audit log reflects whether
                	// missing-object files are removed.
                	auditLogger = new FileContentCleanupAuditLogger(rootDirName, getLogger(), getCleanupTaskName(), cleanupDeleteEnabled);
                }
                catch(Exception e)
                {
                   	getLogger().warn(getCleanupTaskName() + ".cleanupFiles: Could not create " +
               			"audit logger in " + systemDir + " for " + dir, e);
                   	auditLogger = null;
                }
            }

            // The clock starts now because the lock was just verified above. The first file is
            // therefore never delayed by another lock check.
            long lastLockCheck = System.currentTimeMillis();
            long minLockCheckInterval = getLockDelay();
            int numProcessed = 0;
            int numRepaired = 0;
            Iterator iter = files.iterator();
            while(iter.hasNext()) 
            {
                // check periodically if we still own the lock file
                long currentTime = System.currentTimeMillis();
                // The lock is checked at most once per getLockDelay() interval, not once per file.
                // If the lock is lost mid-list, the files not yet processed are left for a later
                // run.
                if (currentTime > (lastLockCheck + minLockCheckInterval))
                {
                	// update our cached timestamp of last lock check
                	lastLockCheck = currentTime;
                	
                    // if we lost the exclusive lock we have no guarantee about the state
                    // of the cleanup list, so we need to end our processing immediately.
                    if (!isValidLockFile(false))
                    {
                    	getLogger().warn(getCleanupTaskName() + ".cleanupFiles: lost lock to " +
                    			"cleanup content directory: " + dir.getPath());
                        cleanupComplete = false;
                        break;
                    }
                }

                File file = (File)iter.next();
                numProcessed++;
                
                String name = file.getName();
                // The fixed offsets require names of at least 75 characters: characters 36 to 73
                // are the 38-character object Id and everything from 74 on is the sequence number.
                // A shorter name or a non-numeric tail throws out of this method, past the catch
                // below.
                Id objId = new Id(name.substring(36, 74));
                int seqNo = Integer.parseInt(name.substring(74));
                if (getLogger().isDetailTraceEnabled())
                {
                	getLogger().traceDetail(getCleanupTaskName() +
                			".cleanupFiles: Evaluating file " + name + " for repair: objId=" + objId +
                			"; seqNo=" + seqNo);
                }
                // Size and time are read before the rename. Afterwards the old path no longer
                // exists, File.length() would return 0, and the audit log would record wrong
                // values.
                long fileSize = file.length();
                long fileCreateTime = file.lastModified();

                // determine if the file really can be repaired to a 4x style filename
                // this will throw an EngineRuntimeException with ExceptionCode.E_OBJECT_NOT_FOUND if the object was deleted from the object store
                try
                {
                    // The timer is started before the lookup and always stopped in the finally,
                    // even when the lookup throws.
                    if (confirmRepairDur != null) {
                    	confirmRepairDur.start();
                    }
                    String filename4x = ca.checkFilename4x(objId, seqNo, fileSize);
                    // A null result means no rename is needed. The file is counted as processed
                    // but not repaired, and completion is unaffected.
                    if(filename4x!=null)
                    {
                        if (getLogger().isDetailTraceEnabled())
                        	getLogger().traceDetail(getCleanupTaskName() + ".cleanupFiles: Repairing file by renaming " + file.getPath() + " to " + filename4x);
                        boolean repaired = true;
                        File file4x = new File(filename4x);
                        // A failed rename still counts as repaired if the target already exists
                        // with the expected size. Any other failure leaves cleanupComplete false
                        // so the directory is repaired again on a later run.
                        if(!RetryableFileIO.checkRenameFile(file, file4x))
                        {
                            if(file4x.exists())
                            {
                                if(file4x.length()!=fileSize)
                                {
                                	repaired = false;
                                } // else the target already has the expected size, so treat it as repaired
                            }
                            else
                            {
                            	repaired = false;
                            }
                        }
                        
                        if (repaired) {
                        	numRepaired++;
                            if(auditLogger!=null)
                            {
                            	auditLogger.logRepair(file, file4x, fileSize, fileCreateTime);
                            }
                            if (filesRepaired != null) {
                            	filesRepaired.recordEvent();
                            }
                        }
                        else {
                        	// something must have gone wrong, do not complete cleanup so we can re-run repair again
                        	cleanupComplete = false;
                        }
                    }
                    // else filename4x == null, no file to repair
                }
                catch(EngineRuntimeException ert)
                {
                	ExceptionCode ec = ert.getExceptionCode();
                    // A missing object counts as repaired and is audited with a null target even
                    // when deletion is disabled. The file is then kept, and cleanupComplete is not
                    // cleared, so it does not by itself force a rerun.
                    if(ec==ExceptionCode.E_OBJECT_NOT_FOUND)
                    {
                        // the object has been deleted from the object store
                    	// log this event
                    	numRepaired++;
                        if(auditLogger!=null)
                        {
                        	auditLogger.logRepair(file, null, fileSize, fileCreateTime);
                        }
                        
                        // and delete if enabled
                        if (cleanupDeleteEnabled)
                        {
                            if (getLogger().isSummaryTraceEnabled())
                            	getLogger().traceSummary(getCleanupTaskName() + ".cleanupFiles: Object has been deleted from the object store and delete during cleanup is enabled.  Deleting file "
                                      + file.getPath());
                            FileDelete.deleteFile(file.getPath(), ca.getDeleteMethod());
                        }
                        else
                        {
                            if (getLogger().isSummaryTraceEnabled())
                            	getLogger().traceSummary(getCleanupTaskName() + ".cleanupFiles: Object has been deleted from the object store but delete during cleanup is not enabled. Keeping file "
                                      + file.getPath());
                        }
                            
                    }
                    else if (ec == ExceptionCode.CONTENT_CA_INTERNAL_ERROR) {
                    	// log a warning and continue onward without touching this file
                    	cleanupComplete = false;
                       	getLogger().warn(getCleanupTaskName() + ".cleanupFiles: Unexpected " +
               				"exception received while attemping to repair file " + file.getPath(), ert);

                    }
                    else {
                    	// throw all other exceptions back so the cleanup exits and runs again at a later time
                       	getLogger().warn(getCleanupTaskName() + ".cleanupFiles: Unexpected " +
               				"exception.  Cleanup will run again at a later time.", ert);
                        // Rethrowing leaves the loop; the inner finally still stops the timer and
                        // the outer finally still closes the audit logger.
                        throw ert;
                    }
                }
                finally {
                	if (confirmRepairDur != null) {
                		confirmRepairDur.stop(true);
                	}
                }
            }
            
            if (getLogger().isSummaryTraceEnabled()) {
            	getLogger().traceSummary(getCleanupTaskName() + " processed " + numProcessed + " files, repairing " + numRepaired + " in directory " + dir.getPath());
            }
            
            // Returning from inside the try still runs the finally that closes the audit logger.
            return cleanupComplete;
        }
        finally {
            if(auditLogger!=null)
            {
                auditLogger.close();
            }        
        }
    }

    /**
     * The value returned here is passed unchanged to every cleanDir call in one doCleanup run.
     */
    abstract protected long getCleanupStartTime(File systemDir);
    /**
     * Must return false when the directory was not fully cleaned, so that doCleanup reports the
     * run as incomplete.
     */
    abstract protected boolean cleanDir(File dir, String dirName, String rootDirName, long startTime, File systemDir, BaseContentArea ca);
}
