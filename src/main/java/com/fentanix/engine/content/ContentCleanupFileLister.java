package com.fentanix.engine.content;

import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.util.Logger;

import java.io.File;

/**
 * The helper class responsible for processing contents in the temporary store directory
 * for the Content Cleanup system task
 */
public class ContentCleanupFileLister extends ContentTempFileLister
{
    private static Logger logger =
        Logger.getLogger(ContentCleanupFileLister.class, SubSystem.ContentStorage);

    private static final String DIR_LISTING_FILE_SUFFIX = "_listing.txt";
    private static final String DIR_LISTING_IDX_SUFFIX = "_listing.idx";

    /* The cleanup task name */
    private String taskName;

    /* The system directory for the task */
    private File systemDir;

    /**
     * Constructor
     */
    public ContentCleanupFileLister (String taskName,
                                     String dirName,
                                     File dir,
                                     File systemdir,
                                     long contentCleanupStartTime,
                                     int maximumFiles)
    {
        this.taskName = taskName;
        this.systemDir = systemdir;
        this.tempWorkingDir = dir;
        // fileLifetime holds the cleanup start timestamp here, which the filter uses as its
        // modification-time cutoff.
        this.fileLifetime = contentCleanupStartTime;
        this.maxFiles = maximumFiles;

        // The listing and index are placed in systemDir and named after dirName. For example,
        // dirName "abc" gives abc_listing.txt and abc_listing.idx.
        String dirListingName = this.systemDir.getPath () + File.separator + dirName + DIR_LISTING_FILE_SUFFIX; 
        String dirIndexName = this.systemDir.getPath () + File.separator + dirName + DIR_LISTING_IDX_SUFFIX;

        this.tempListing = new File (dirListingName);
        this.tempIndex = new File (dirIndexName);
    }

    /**
     * Get the cleanup task name
     */
    protected String getCleanupTaskName()
    {
        return this.taskName;
    }
    
    /**
     * Get the logger instance
     */
    protected Logger getLogger ()
    {
        return logger;
    }
    
    /**
     * Get a file filter instance; the file lifetime of this lister is used
     */
    protected ContentTempFileFilter getTempFileFilter (ContentTempFileLister lister, 
                                                     long fileLifeTime, 
                                                     int maxFiles)
    {
        // The fileLifeTime argument is ignored. The cast throws ClassCastException if the lister
        // is not a ContentCleanupFileLister.
        return new ContentCleanupFileFilter (
            (ContentCleanupFileLister) lister, 
            this.taskName, 
            fileLifetime, 
            maxFiles); 
    }

    /**
     * Is absolute path expected in the listings
     */
    protected boolean isAbsolutePathInList()
    {
        // Listings hold bare file names, matching what the filter appends.
        return false;
    }
    
    /**
     * List the temp file list from the directory
     */
    protected File[] listTempFiles (File tempDir, ContentTempFileFilter filter)
    {
        // File.listFiles returns null if tempDir is not a directory or cannot be read.
        return tempDir.listFiles (filter);
    }
}
