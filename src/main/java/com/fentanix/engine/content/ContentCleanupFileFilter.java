package com.fentanix.engine.content;

import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.util.Logger;

import java.io.File;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The helper class responsible for checking whether a file is eligible for purging by the
 * Content Cleanup system task. Matching files beyond the maximum file count are recorded
 * in the temporary listing of the lister.
 */
public class ContentCleanupFileFilter extends ContentTempFileFilter
{
    private static Logger logger = 
        Logger.getLogger (ContentCleanupFileFilter.class, SubSystem.ContentStorage);
    
    /**
     * matches() requires the whole name to fit. That means two hyphenated hex groups of 8-4-4-4-12
     * digits, the second in braces, then optional decimal digits. Any other suffix is rejected.
     */
    private static final Pattern FILE_PATTERN =
        Pattern.compile("^[A-Fa-f0-9]{8}-[A-Fa-f0-9]{4}-[A-Fa-f0-9]{4}-[A-Fa-f0-9]{4}-[A-Fa-f0-9]{12}\\{[A-Fa-f0-9]{8}-[A-Fa-f0-9]{4}-[A-Fa-f0-9]{4}-[A-Fa-f0-9]{4}-[A-Fa-f0-9]{12}\\}([0-9]+)?");
    
    /* Stores the content cleanup task name */
    private String taskName;
    
    /* Stores the content cleanup start time */
    private long contentCleanupStartTime;
    
    /* The object to add non-cleanable file info */
    private ContentCleanupFileLister contentFileLister;        
    
    /**
     * Constructor 
     * 
     * @param lister
     * @param taskName
     * @param contentCleanupStartTime
     * @param maximumFiles
     */
    public ContentCleanupFileFilter (ContentCleanupFileLister lister,
                                     String taskName, 
                                     long contentCleanupStartTime, 
                                     int maximumFiles)
    {
        contentFileLister = lister;        
        this.taskName = taskName;
        this.contentCleanupStartTime = contentCleanupStartTime;     
        this.maximumFiles = maximumFiles;
    }

    /**
     * Determine whether a file should be included as an candidate for purging or not.
     * Matching files beyond the maximum file count are appended to a temporary listing
     * file and are not accepted.
     */
    public boolean accept(File file)
    {
        // Directories are rejected before any counter moves, so examinedFiles counts regular files
        // only.
        if (false == file.isFile ())
        {
            return false;
        }

        examinedFiles++;

        String name = file.getName ();
        long lastModified = file.lastModified ();

        // The test is strict, so a file modified exactly at the start time is still eligible.
        if (lastModified > contentCleanupStartTime)
        {
            /*
             * Reject all files that are newer than contentCleanupStartTime.
             * Everything created after cleanup started is known to be fresh
             */
            return false;
        }

        Matcher mat = FILE_PATTERN.matcher(name);
        if (! mat.matches())
        {
            return false;
        }

        // Counts every old matching file, including those beyond the limit.
        totalFiles++;
        
        // With maximumFiles of 1000, the 1001st match onward is not accepted, and moreToProcess is
        // set.
        if (totalFiles > maximumFiles)
        {
            // Without a lister, overflow files are only flagged through moreToProcess, not
            // recorded.
            if (contentFileLister != null)
            {
                contentFileLister.appendTotempListing (name);
            }
            moreToProcess = true;
            return false;
        }
        
        acceptedFiles++;
        
        if (logger.isDetailTraceEnabled())
        {            
            logger.traceDetail (
                this.taskName + ": The content cleanup filter has selected " + name + " for cleanup. " +
                "lastModified time is " + InboundAuditLogger.dateFormatter.get().format(new java.util.Date(lastModified)) +
                ", content cleanup start time is " + InboundAuditLogger.dateFormatter.get().format(new java.util.Date(contentCleanupStartTime)));
        }
        
        return true;
    }
}
