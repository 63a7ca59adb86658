package com.fentanix.engine.content;

import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.util.Logger;

import java.io.File;

/**
 * Utility to create Inbound listing used by ContentQueueDirectoryCleanUp
 */
public class InboundFileLister extends ContentTempFileLister
{
    /** P8 logger */
    private static Logger logger = Logger.getLogger(InboundFileLister.class,
        SubSystem.ContentStorage);
 
    /**
     * Constant listing file suffix and listing index suffix
     */
    private static final String INBOUND_LISTING_FILE_SUFFIX = "_listing.txt";
    /**
     * Both files are named after the inbound directory's own name, so "inbound" gives
     * inbound_listing.txt and inbound_listing.idx in systemDir. Inbound directories with the same
     * name share these files.
     */
    private static final String INBOUND_LISTING_IDX_SUFFIX = "_listing.idx";

    // P8 system directory - needed as the inbound directory listing files are
    // stored under the system directory
    private File systemDir;
    
    /**
     * Manufacture an instance which will be used to update the listing of files
     * to clean up in the temp directory.
     * 
     */
    public InboundFileLister(File inbounddir, File systemdir, long fileLifetime)
    {
        this.tempWorkingDir = inbounddir;
        this.systemDir = systemdir;
        this.fileLifetime = fileLifetime;

        // Defaults to 10240 files when the setting is absent.
        this.maxFiles =
                ConfigValueLookup.getValueAsInt("Content.InboundCleanupMax", 10 * 1024);

        String inboundListingName =
                systemDir.getPath() + File.separator + tempWorkingDir.getName()
                    + INBOUND_LISTING_FILE_SUFFIX;
        String inboundIndexName =
                systemDir.getPath() + File.separator + tempWorkingDir.getName()
                    + INBOUND_LISTING_IDX_SUFFIX;

        this.tempListing = new File(inboundListingName);
        this.tempIndex = new File(inboundIndexName);
    }

    /**
     * Method to retrieve the cleanup task name.
     * 
     */
    @Override
    protected String getCleanupTaskName()
    {
        return "ContentQueueDirectoryCleanUp";
    }

    @Override
    protected Logger getLogger()
    {
        return logger;
    }
    
    /**
     * Get the temporary file filter.
     * 
     * @param tempFileLister The temp file lister
     * @param fileLifeTime The file lifetime
     * @param maxFiles Maximum number of files to list
     * 
     * @return The temp file filter
     */
    @Override
    protected ContentTempFileFilter getTempFileFilter(ContentTempFileLister tempFileLister,
                                                      long fileLifeTime, int maxFiles)
    {
        // The cast requires an InboundFileLister; any other lister throws ClassCastException.
        return (new InboundFileFilter((InboundFileLister) tempFileLister, fileLifeTime, maxFiles));
    }

    /**
     * Indicate if we store absolute paths in the index file.
     * 
     * @return The indicator
     */
    @Override
    protected boolean isAbsolutePathInList()
    {
        // The filter appends bare file names, so the listing holds names relative to the inbound
        // directory.
        return false;
    }
    
    /**
     * Get the list of files for the input directory
     * @param path The path to list
     * @param filter The file filter
     * 
     * @return The file list 
     */
    @Override
    protected File[] listTempFiles(File path, ContentTempFileFilter filter) {
        // File.listFiles returns null if path is not a directory or cannot be read.
        return path.listFiles(filter);
    }
}
