package com.fentanix.engine.content;

import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.util.Logger;

import java.io.File;

/**
 * File filter for the Inbound Directory
 * 
 */
public class InboundFileFilter extends ContentTempFileFilter
{
    /** P8 logger */
    private static Logger logger = Logger.getLogger(InboundFileFilter.class,
        SubSystem.ContentStorage);
    /**
     * "FN" plus two 38-character braced ids: 2 + 38 + 38 = 78. Any suffix starts at index 78.
     */
    private static final int INBOUND_FILE_NAME_MIN_LENTH = 78;

    /**
     * Null accepts any object id.
     */
    String objIdStr = null;

    /**
     * Null accepts any temp id.
     */
    String tempIdStr = null;

    /**
     * Null skips the suffix check.
     */
    String endsWith = null;

    // Non-null when the filter is used by the lister; files above the maximum
    // file count are then appended to its listing.
    InboundFileLister inboundFileLister = null;

    /**
     * Filter with no file identifiers - selects all files in a directory.
     * 
     * @param inboundLister Adds the files above the maximum file limit
     *            specified (if it is non-null).
     * @param fileLifetime Age a file must exceed to be accepted
     * @param maximumFiles Maximum number of files to accept
     */
    public InboundFileFilter(InboundFileLister inboundLister,
                             long fileLifetime, int maximumFiles)
    {
        // No id restrictions, so every well-formed inbound name passes the id checks.
        this.inboundFileLister = inboundLister;
        this.fileLifetime = fileLifetime;
        this.maximumFiles = maximumFiles;
        this.objIdStr = null;
        this.tempIdStr = null;
    }

    /**
     * Filter with file identifiers.
     * 
     * @param objId Document id
     * @param tmpId Temp id
     * @param endsWith Filename ends with
     */
    public InboundFileFilter(Id objId, Id tmpId, String endsWith)
    {
        // Keep the ids as strings for comparison with file names
        this.objIdStr = objId.toString();
        // Compared case-insensitively with the ids cut from the file name.
        this.tempIdStr = tmpId.toString();
        this.endsWith = endsWith;
    }

    /**
     * Filter if the file name meets our filter specifications.
     * 
     * @param file the file to evaluate
     * @return true if it's a file of interest
     */
    @Override
    public boolean accept(File file)
    {
        // If it's not a file we don't want it (e.g. directory)
        if (false == file.isFile()) {
            return false;
        }

        // Counts every regular file, including those rejected below.
        examinedFiles++;

        // Does it have a file name we might recognize?
        String name = file.getName();

        if (fileLifetime != null) {
            long lastModified = file.lastModified();
            // File.lastModified gives 0 on error; such files are skipped rather than treated as
            // old enough.
            if (lastModified <= 0) {
                logger.traceSummary("The cleanup task has found the lastModified time on "
                    + name + " is invalid (" + lastModified + "), ignored.");
                return false;
            }
            // skip files that are not old enough yet
            else if (lastModified + fileLifetime >= System.currentTimeMillis()) {
                return false;
            }
        }

        if (name.length() < INBOUND_FILE_NAME_MIN_LENTH) {
            return false;
        }

        // Does it start with the Inbound tmp file identifier
        if (false == name.toUpperCase().startsWith("FN{")) {
            return false;
        }

        // Does the filename end with the designated suffix
        if (null != endsWith) {
            // The last occurrence of the suffix must begin right after the temp id, at index 78.
            if (name.lastIndexOf(endsWith) != INBOUND_FILE_NAME_MIN_LENTH) {
                return false;
            }
        }

        // First id in the name: the object id
        String objIdGuid = name.substring(2, 40);
        // Second id in the name: the temp id
        String tempIdGuid = name.substring(40, 78);

        // Both ids must parse as Id; substring(2, 40) includes the braces.
        if (false == Id.isId(objIdGuid)) {
            return false;
        }
        if (false == Id.isId(tempIdGuid)) {
            return false;
        }

        // Do we want this objid?
        if (null != objIdStr) {
            if (false == objIdStr.equalsIgnoreCase(objIdGuid)) {
                return false;
            }
        }

        // Do we want this temp id?
        if (null != tempIdStr) {
            if (false == tempIdStr.equalsIgnoreCase(tempIdGuid)) {
                return false;
            }
        }

        // Counts matching files, including those over the limit.
        totalFiles++;

        // append this skipped file into cleanup file listing (if requested)
        if (totalFiles > maximumFiles) {
            // With maximumFiles 10240, the 10241st match and later go to the listing and are
            // rejected, which caps the result.
            if (inboundFileLister != null) {
                inboundFileLister.appendTotempListing(name);
            }
            return false;
        }

        acceptedFiles++;

        if (fileLifetime != null && logger.isDetailTraceEnabled()) {
            long lastModified = file.lastModified();
            logger.traceDetail("The inbound cleanup filter has selected "
                + name + " for cleanup. lastModified time is " + lastModified
                + ", current time is " + System.currentTimeMillis()
                + ", cleanup time is "
                + (lastModified + fileLifetime.longValue()));
        }

        return true;
    } // end method accept(File)
}
