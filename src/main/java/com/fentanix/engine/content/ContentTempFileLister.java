package com.fentanix.engine.content;

import com.fentanix.engine.util.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.util.ArrayList;

abstract public class ContentTempFileLister
{
    /**
     * Default cap of 10240 files per listFiles call.
     */
    public static final int MAX_FILES_DEFAULT = 10240;

    /*
     * Files on disk which constitute the results of a scan are located in the following directory.
     */
    protected File tempWorkingDir;

    /*
     * File lifetime passed to the file filter; a cached listing is only reused for the same lifetime.
     */
    protected long fileLifetime;

    /*
     * The maximum number of files that will be returned when listFiles is called.
     */
    protected int maxFiles = MAX_FILES_DEFAULT;

    /*
     * The file lifetime and seek offset recorded in the index file.
     */
    protected long idxFileLifetime, idxOffset;

    /*
     * TempFileListing is a cache of files that will need further processing.
     * On subsequent calls, files are read from it in chunks of up to maxFiles
     * rather than traversing the filesystem again.
     */
    protected File tempListing = null;

    /*
     * The index file contains the file lifetime of the listing, a seek position
     * to resume processing from, and optionally the number of items remaining to process.
     * It is used to reload a list and resume processing of a scan from a prior cycle.
     */
    protected File tempIndex = null;
    private PrintWriter tempListingWriter = null;

    /**
     * A negative sentinel, so the "> 0" test in createtempListingIdx never writes it to the index.
     */
    public static final int UNKNOWN_REMAINING = -9999999;

    /*
     * Count of the files that are left to be processed from a scan.
     */
    private int remainingToProcess = UNKNOWN_REMAINING;

    protected int examinedFiles = 0;
    protected int acceptedFiles = 0;

    /**************
     * ABSTRACT METHODS *
     **************/

    /***************************************************************************
     * Convenience method to get the task associated with this cleanup.
     * 
     * @return The task name.
     **************************************************************************/
    abstract protected String getCleanupTaskName();

    /***************************************************************************
     * Convenience method to allow the logger to be retrieved from the subclass.
     * 
     * @return The object's logger.  DO NOT CACHE THE LOGGER.
     **************************************************************************/
    abstract protected Logger getLogger();

    /***************************************************************************
     * Get an instance of the file filter used by listTempFiles().
     * 
     * @return a ContentTempFileFilter
     **************************************************************************/
    abstract protected ContentTempFileFilter getTempFileFilter(ContentTempFileLister lister, long lifetime, int maxfiles);

    /***************************************************************************
     * List files in a content cache temp directory.
     * 
     * @return the array of candidate files to process.
     **************************************************************************/
    abstract protected File[] listTempFiles(File dir, ContentTempFileFilter filter);

    /***************************************************************************
     * Return whether or not the files in the list should have an absolute or relative path.
     * 
     * @return true only if the absolute path should be constructed.
     **************************************************************************/
    abstract protected boolean isAbsolutePathInList();

    /**************
     * CONCRETE METHODS *
     **************/


    /***************************************************************************
     * List files eligible for processing.  If a cached listing can be used,
     * up to maxFiles files are read from it; otherwise the working directory
     * is scanned with the temp file filter.
     * 
     * @return the files to be processed
     **************************************************************************/
    public File[] listFiles()
    {
        // Get files from the cached listing, or null if it cannot be used.
        File[] files = getCachedListing();
        if (files != null) {
            if( getLogger().isDetailTraceEnabled() )
                getLogger().traceDetail(getCleanupTaskName() + ".listFiles: "
                        + "Got " + files.length + " candidate files from cached listing "+tempListing.getPath());
        } else {
            if( getLogger().isDetailTraceEnabled() )
                getLogger().traceDetail(getCleanupTaskName() + ".listFiles: "
                        + "Getting a new directory list for "+tempWorkingDir.getPath());
            // New scan. close() runs even if the scan throws, so a listing written during the scan
            // gets an index at offset 0 for the next call.
            ContentTempFileFilter flt = null;
            try {
                flt = getTempFileFilter(this, fileLifetime, maxFiles);
                files = listTempFiles(tempWorkingDir, flt);
                examinedFiles = flt.getFilesExamined();
                acceptedFiles = flt.getFilesAccepted();
                // The filter reported nothing more, so the remaining count becomes 0.
                if (!flt.isMoreToProcess() ) {
                    remainingToProcess = 0;
                }
            } finally {
                try { close(); } catch (Exception e) {
                    getLogger().warn("Unable to create cached directory listing file.", e);
                    removetempListing();
                }
            }
        }
        return files;
    }

    /***************************************************************************
     * Attempt to use tempListing, if it exists, to process
     * eligible files.  Iteration produces an array of up to maxFiles number
     * of File objects. If there are more files to process, the index is
     * updated with the resume offset; otherwise the listing is removed.
     * 
     * @return the cached files, or null if no cached listing was used.
     **************************************************************************/
    private File[] getCachedListing()
    {
        // Caching is off, or was turned off after a write failure.
        if ((tempListing == null) || (tempIndex == null)) {
            return null;
        }
        final String taskName = getCleanupTaskName();

        if (tempListing.exists() && tempIndex.exists()) {
            if( getLogger().isDetailTraceEnabled() )
                getLogger().traceDetail(taskName + ".getCachedListing: "
                        + "Using cached listing "+tempListing.getPath());

            ArrayList<File> cachedFiles = null;
            RandomAccessFile ratempListing = null;

            try {
                opentempListingIdx(tempIndex);
                // The listing was built with a different lifetime, so its entries may not match
                // the current filter. It is deleted and a fresh scan follows.
                if (fileLifetime != idxFileLifetime) {
                    if( getLogger().isDetailTraceEnabled() )
                        getLogger().traceDetail(taskName + ".getCachedListing: "
                                + "Cached listing contains a different file lifetime [" + idxFileLifetime
                                + "] than the current file lifetime [" + fileLifetime + ".  Cannot use cached listing.");
                    removetempListing();
                    return null;
                }
                
                ratempListing = new RandomAccessFile(tempListing, "r");

                // Offset 0 means start from the beginning. The index is written that way by
                // close().
                if (idxOffset > 0) {
                	 if( getLogger().isDetailTraceEnabled() )
                         getLogger().traceDetail(taskName + ".getCachedListing: "
                                 + "moving to offset "+idxOffset+" in listing file.");
                    ratempListing.seek(idxOffset);
                }

                // Counters are per pass and are reset before reading.
                acceptedFiles = 0;
                examinedFiles = 0;
                cachedFiles = new ArrayList<File>(maxFiles);
                String line = null;
                // Stops once maxFiles entries are accepted. Lines whose file no longer exists are
                // examined but not accepted, so examinedFiles can exceed maxFiles.
                while ((acceptedFiles < maxFiles) && (line = ratempListing.readLine()) != null) {
                    examinedFiles++;
                    // readLine maps each byte to one char; decode the raw bytes with the charset used when writing.
                    line = new String(line.getBytes("ISO-8859-1"), Charset.defaultCharset().name());
                    File cachedFile = null;
                    if (isAbsolutePathInList()) {
                        cachedFile = new File(line);
                    } else {
                        cachedFile = new File(tempWorkingDir.getPath() + File.separator + line);
                    }
                    if (cachedFile.exists()) {
                        cachedFiles.add(cachedFile);
                        acceptedFiles++;
                    }
                }
                
                // Decremented by lines read, not files accepted, because each line is consumed
                // either way.
                if (!(remainingToProcess == UNKNOWN_REMAINING))
                    remainingToProcess -= examinedFiles;

                // A non-null line with curOffset short of the file length means the loop stopped
                // at maxFiles with entries left. The index is then rewritten with curOffset.
                // Otherwise both files are deleted.
                long curOffset = ratempListing.getFilePointer();
                long fileLength = ratempListing.length();
                ratempListing.close(); 
                ratempListing=null;

                if( getLogger().isDetailTraceEnabled() )
                    getLogger().traceDetail(taskName + ".getCachedListing: "
                            + "acceptedFiles=" + acceptedFiles + "; examinedFiles=" + examinedFiles
                            + "; maxFiles=" + maxFiles + "; curOffset=" + curOffset + "; filelength=" + fileLength
                            + "; remainingToProcess=" + ((remainingToProcess==UNKNOWN_REMAINING)?"unknown":Integer.toString(remainingToProcess)));

                // If there are lines remaining to process and there are more left
                if ((line != null) && (curOffset != fileLength)) {
                    // Write the file position to the head of the index for future
                    // disk reads.
					createtempListingIdx(curOffset);
                } else {
                    // All the files have been processed, get rid of the temp listing
                    removetempListing();
                    // Set after removetempListing, which resets the count to unknown.
                    remainingToProcess = 0;
                }

                return cachedFiles.toArray(new File[0]);
            } catch (Exception e) {
                // Any failure, such as an unreadable or non-numeric index, discards the cache and
                // returns null so the caller rescans.
                getLogger().warn("Unable to use cached directory listing file " + tempListing.getPath(), e);
                if (ratempListing != null) {
                    try { ratempListing.close(); } catch (Exception ioe) { }
                }
                removetempListing();
            }
        }
        return null;
    }

    /***************************************************************************
     * tempIndex is a text file containing the cached listing's file lifetime,
     * the offset to start reading in the file, and the remaining items
     * to process.  This file is being opened for reading so that the cached
     * listing can be traversed for this pass.
     * 
     * @param tempIndex the listing index to open.
     **************************************************************************/
    private void opentempListingIdx(File tempIndex) throws Exception
    {
        if( getLogger().isDetailTraceEnabled() )
            getLogger().traceDetail(getCleanupTaskName() + ".opentempListingIdx: opening "+tempIndex.getPath());
        BufferedReader reader = null;
        try {
            // Read in the platform default charset, which is the same charset createtempListingIdx
            // writes with.
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(tempIndex), Charset.defaultCharset().name()));
            String line = reader.readLine();
            // Long.parseLong throws NumberFormatException on a missing or non-numeric line.
            // getCachedListing catches it and discards the cache.
            idxFileLifetime = Long.parseLong(line);
            line = reader.readLine();
            idxOffset = Long.parseLong(line);
            line = reader.readLine();
            // The third line is optional. Without it the count is unknown.
            if(line != null){
                remainingToProcess = Integer.parseInt(line);
            }
            else{
                remainingToProcess = UNKNOWN_REMAINING;
            }
            reader.close();
            reader=null;
        } finally {
            if( reader != null) try{reader.close();} catch(IOException ioe) { getLogger().warn(getCleanupTaskName() + ".opentempListingIdx: error closing index file "+tempIndex.getPath(), ioe); }
        }
        if( getLogger().isDetailTraceEnabled() )
            getLogger().traceDetail(getCleanupTaskName() + ".opentempListingIdx: opened "+tempIndex.getPath()
                    + "; fileLifetime=" + idxFileLifetime
                    + "; offset=" + idxOffset
                    + "; remainingToProcess=" + ((remainingToProcess==UNKNOWN_REMAINING)?"unknown":Integer.toString(remainingToProcess)));

       
    }

    /***************************************************************************
     * Worker method for removing just the temp file objects.
     **************************************************************************/
    private void removetempListing()
    {
        String tempListingPath = null;
        String tempIndexPath = null;
        if (this.tempListing != null) {
            try {
                tempListingPath = tempListing.getPath();
                tempListing.delete();
            } catch (Exception e) {
                getLogger().warn("Unable to delete cached directory listing " + tempListingPath, e);
            }
        }

        if (this.tempIndex != null) {
            try {
                tempIndexPath = tempIndex.getPath();
                tempIndex.delete();
            } catch (Exception e) {
                getLogger().warn("Unable to delete cached directory listing index" + tempIndexPath, e);
            }
        }
        // Once the listing is gone, the remaining count is no longer known.
        remainingToProcess = UNKNOWN_REMAINING;
        if( getLogger().isDetailTraceEnabled() )
            getLogger().traceDetail(getCleanupTaskName() + ".removetempListing: removed "+tempListingPath+" and "+tempIndexPath);

    }

    /***************************************************************************
     * Create a temp index file which can be used to resume work for processing
     * a cached list of files.
     **************************************************************************/
    private void createtempListingIdx(long offset) throws Exception
    {
        // Write the file position to the head of the index for future
        // disk reads.
        if( getLogger().isDetailTraceEnabled() ) getLogger().traceDetail(getCleanupTaskName() + ".createtempListingIdx: creating "+tempIndex.getPath()
                + "; fileLifetime=" + fileLifetime + "; offset=" + offset);
        // createNewFile returns false when the file already exists. The old index is then deleted
        // and recreated so it is replaced.
        if (!tempIndex.createNewFile()) {
            tempIndex.delete();
            tempIndex.createNewFile();
        }
        // There are always at least two lines in the tempIndex: fileLifetime and seek offset; the remaining count follows if positive.
        PrintWriter tempIndexWriter = new PrintWriter(tempIndex, Charset.defaultCharset().name());
        tempIndexWriter.println(fileLifetime);
        tempIndexWriter.println(offset);
        
        // Only a positive count is written. A count of 0 or UNKNOWN_REMAINING is left out and
        // reads back as unknown.
        if (remainingToProcess > 0) {
            tempIndexWriter.println(remainingToProcess);
        }
        tempIndexWriter.close();
    }

    /***************************************************************************
     * Add a file name to the cached listing, creating the listing file on
     * first use.
     * 
     * @param name the file name to add to the temp list.
     **************************************************************************/
    protected void appendTotempListing(String name)
    {
        // No-op when caching is off, including after an earlier write failure.
        if (tempListing == null) {
            return;
        }
        try {
            if (tempListingWriter == null) // first file in new listing.
            {
                if( getLogger().isDetailTraceEnabled()) getLogger().traceDetail(getCleanupTaskName() + ": creating new listing file " + tempListing.getPath());

                // A listing left from an earlier cycle is replaced, not appended to.
                if (!tempListing.createNewFile()) {
                    if (getLogger().isDetailTraceEnabled()) getLogger().traceDetail(getCleanupTaskName() + ": deleting existing listing file and re-creating " + tempListing.getPath());
                    tempListing.delete();
                    tempListing.createNewFile();
                }
                tempListingWriter = new PrintWriter(tempListing, Charset.defaultCharset().name());
                /*
                 * By creating the temp listing, the remaining to process
                 * indicator is no longer unknown.  Set it to zero, and add 1
                 * for each entry written to the list.
                 */
                remainingToProcess = 0;
            }

            tempListingWriter.println(name);
            remainingToProcess++;
        } catch (Exception e) {
            getLogger().warn("Problem creating directory listing cache " + tempListing.getPath(), e);
            if (tempListingWriter != null) {
                try { tempListingWriter.close(); } catch (Exception ioe) { getLogger().warn("Problem closing directory listing cache after exception.", ioe); } finally { tempListingWriter = null; }
            }
            removetempListing();
            tempListing = null;
            tempIndex = null;
        }
    }

    /***************************************************************************
     * relinquish the tempListingWriter object and write a tempListingIdx file.
     **************************************************************************/
    public void close()
    {
        // Does nothing unless a listing was written and an index file is configured.
        if (tempListingWriter == null || tempIndex == null) return;
        try {
            if( getLogger().isDetailTraceEnabled() ) getLogger().traceDetail(getCleanupTaskName() + ": Closing cached listing file "+ tempListing.getPath());
            tempListingWriter.close();
            tempListingWriter = null;
            // Offset 0 makes the next getCachedListing read the new listing from its first line.
            createtempListingIdx(/*offset*/0);
        } catch (Exception e) {
            getLogger().warn("Unable to use cached directory listing file.", e);
            removetempListing();
        }
    }

    public int getFilesExamined()
    {
        return examinedFiles;
    }

    public int getFilesAccepted()
    {
        return acceptedFiles;
    }

    /**
     * Returns UNKNOWN_REMAINING when the count is not known.
     */
    public int getRemainingToProcess()
    {
        return remainingToProcess;
    }
}
