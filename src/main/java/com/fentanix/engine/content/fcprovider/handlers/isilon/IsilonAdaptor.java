package com.fentanix.engine.content.fcprovider.handlers.isilon;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.content.fcprovider.FCPExceptionCause;
import com.fentanix.engine.context.DomainContext;
import com.fentanix.engine.util.Logger;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

/**
 * The adaptor manages the state of a single fixed Isilon directory where the content
 * files are stored, and performs all content operations on that directory through
 * the Isilon REST interface.
 */
public class IsilonAdaptor {

    /** Log message prefix **/
    private final static String clsnm = "IsilonAdaptor-";

    /** Logging **/
    private final static Logger logger = Logger.getLogger(IsilonAdaptor.class, SubSystem.FixedContentProvider);

    /**
     * Device states, persisted through the layout of Device.txt. NEW has FCDID only. PREINITIALIZE
     * has DIRCREATEDATE and FCDID. INITIALIZED has VERSION, CREATEDATE and FCDID. UNKNOWN is only
     * an in-memory starting value and is never written.
     */
    private final static int FN_ISI_VALIDATEDEVICE_STATE_UNKNOWN = -1;
    private final static int FN_ISI_VALIDATEDEVICE_STATE_NEW = 0;
    private final static int FN_ISI_VALIDATEDEVICE_STATE_PREINITIALIZE = 1;
    private final static int FN_ISI_VALIDATEDEVICE_STATE_INITIALIZED = 2;
    
    /**
     * This value is written as VERSION in the INITIALIZED layout. Device files with a larger
     * VERSION are refused by validateDeviceFile.
     */
    private final static int fnIsiVersion = 52100;
    private final static String FN_ISI_VERSION = "VERSION";
    private final static String FN_ISI_CREATEDATE = "CREATEDATE";
    private final static String FN_ISI_ID = "FCDID";
    private final static String FN_ISI_DIRCREATEDATE = "DIRCREATEDATE";
    private final static String FN_ISI_DEVICE_FILENAME = "Device.txt";

    private Configuration params = null;
    private IsilonRest rest = null;

    private IsilonContent currentContent = null;

    public IsilonAdaptor(Configuration params) {
        if (logger.isDetailTraceEnabled()) {
            logger.traceDetail(clsnm + "construction");
        }
        this.params = params;
        // Each adaptor holds its own REST client built from the same configuration.
        rest = new IsilonRest(params);
    }

    /**
     * This method is called to initialize a session with the isilon server by
     * authenticating through the REST interface.
     */
    public void createSession() {
        final boolean lg = logger.isDetailTraceEnabled();
        if (lg) {
            logger.traceDetail(clsnm + "createSession");
        }
        try {
            rest.authenticate();
        } catch (EngineRuntimeException ex) {
            // Session failures are rewrapped with the operation name and the connection details of
            // this FCD.
            throw new EngineRuntimeException(ex, ExceptionCode.CONTENT_FCP_ISILON_ADAPTOR_SESSION_OP_FAILED, new Object[] {"create"},
                    ExceptionContext.CONTENT_FCP_ISILON_CONTEXT, new Object[] {params.fcdName, params.isiURL, params.username});
        }
    }

    /**
     * This method is called to terminate the REST session with the host.
     */
    public void closeSession() {
        final boolean lg = logger.isDetailTraceEnabled();
        if (lg) {
            logger.traceDetail(clsnm + "closeSession");
        }
        try {
            rest.terminate();
        } catch (EngineRuntimeException ex) {
            throw new EngineRuntimeException(ex, ExceptionCode.CONTENT_FCP_ISILON_ADAPTOR_SESSION_OP_FAILED, 
                    new Object[] {"terminate"},
                    ExceptionContext.CONTENT_FCP_ISILON_CONTEXT, new Object[] {params.fcdName, params.isiURL, params.username});
        }
    }

    /**
     * This method is called to validate that the FCD's configuration parameters are correct
     * and that the target isilon directory can be accessed. It checks the device file in the
     * target directory; if the device file is not found, the root directory and a new device
     * file are created, and the device file is expected to have no retention date set.
     * 
     * @throws EngineRuntimeException if an validation error occurs.
     */
    public void validateConfiguration() {
        final boolean lg = logger.isDetailTraceEnabled();
        if (lg) {
            logger.traceDetail(clsnm + "validateConfiguration");
        }

        //
        // Validate the device configuration
        //
        try {
            // The configuration is validated first, because every later step uses these
            // parameters.
            params.validateConfiguration();
        } catch (EngineRuntimeException ere) {
            throw new EngineRuntimeException(ere, 
                    ExceptionCode.CONTENT_FCP_ISILON_ADAPTOR_VALIDATION_FAILED, 
                    new Object[] {params.fcdName, "Failed to validate device configuration."});
        }

        //
        // Get namespace access version
        //
        int deviceState = FN_ISI_VALIDATEDEVICE_STATE_UNKNOWN;
        try {
            long startTimeMS, stopTimeMS;
            startTimeMS = System.currentTimeMillis();
            String nsVer = rest.getNamespaceAccessVersion();
            stopTimeMS = System.currentTimeMillis();
            if (lg) {
                logger.traceDetail(clsnm + "Isilon namespace access version: " + nsVer);
            }
            // This must run before validateDeviceFile, because the DIRCREATEDATE check there
            // compares against preInitializeTimeoutMills. The timeout is derived from how long
            // this namespace request took.
            params.computepreInitializeTimeout(stopTimeMS-startTimeMS);
        } catch (EngineRuntimeException ere) {
            throw new EngineRuntimeException(ere, ExceptionCode.CONTENT_FCP_ISILON_ADAPTOR_VALIDATION_FAILED, 
                    new Object[] {params.fcdName, "Failed to verify RESTful access to the namespace."});
        }

        //
        // Checking for the Device.txt file
        //
        try {
            // A NEW, PREINITIALIZE or INITIALIZED file all pass here; the state is only traced.
            deviceState = validateDeviceFile();
        } catch (FileNotFoundException ffnex) {
            logger.traceDetail(clsnm + "Device file not found - possibly new FCD");
            //
            // Try creating the root directory.
            //
            try {
                // A missing device file is taken as a new FCD, so the root directory is created
                // before the device file is written into it.
                rest.createDirectory("/", true, true);
            } catch (EngineRuntimeException ere) {
                    throw new EngineRuntimeException(ere, ExceptionCode.CONTENT_FCP_ISILON_ADAPTOR_VALIDATION_FAILED, 
                            new Object[] {params.fcdName, "The user may not have sufficuent access rights to the directory."});
            }

            //
            // Try creating device.txt file and check if retention is set
            // expect failure
            //
            try {
                // No overwrite here, so a device file that appeared since the existence check is
                // not replaced. It is written in the NEW layout with the FCDID only.
                long bytesWritten = createDeviceFile(FN_ISI_VALIDATEDEVICE_STATE_NEW, false);
                IsilonContent devicelement = new IsilonContent("Device.txt", bytesWritten);
                Date retentionDate = getRetention(devicelement);
                if (retentionDate != null) {
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
                    if (lg) { 
                        logger.traceDetail(clsnm + "Retention date is set on device file: " + sdf.format(retentionDate));
                    }
                    throw new EngineRuntimeException(ExceptionCode.CONTENT_FCP_ISILON_ADAPTOR_VALIDATION_FAILED, 
                            new Object[] {params.fcdName, "Retention date is set on the device file unexpectedly."});
                }
            } catch (EngineRuntimeException ere) {
                throw new EngineRuntimeException(ere, ExceptionCode.CONTENT_FCP_ISILON_ADAPTOR_VALIDATION_FAILED, 
                        new Object[] {params.fcdName, "The URL may not be referring to a SmartLock directory."});
            }
        } catch (EngineRuntimeException ere) {
            if (lg) {
                logger.traceDetail(clsnm + "Device file validation failed");
            }
            throw new EngineRuntimeException(ere, ExceptionCode.CONTENT_FCP_ISILON_ADAPTOR_VALIDATION_FAILED, 
                    new Object[] {params.fcdName, "Failed to validate Device file."});
        }

        if (lg) {
            logger.traceDetail(clsnm + "Device file validation succeeded");
            logger.traceDetail(", current device state = " + deviceState);
        }
    }

    /**
     * This method is called to refresh the REST session.
     * 
     * @throws EngineRuntimeException if a refresh fails.
     */
    public void refreshSession() {
        if (logger.isDetailTraceEnabled()) {
            logger.traceDetail(clsnm + "refreshSession");
        }
        try {
            rest.refresh();
        } catch (EngineRuntimeException ex) {
            throw new EngineRuntimeException(ex, ExceptionCode.CONTENT_FCP_ISILON_ADAPTOR_SESSION_OP_FAILED, 
                    new Object[] {"refresh"},
                    ExceptionContext.CONTENT_FCP_ISILON_CONTEXT, new Object[] {params.fcdName, params.isiURL, params.username});
        }
    }

    /**
     * This method is called when a device is created to create the directory 
     * structure that is required to initially contain content. The directories are
     * only pre-created when the preCreateDirectories parameter is enabled. Afterwards
     * the device file is rewritten in the initialized state.
     * 
     * @throws EngineRuntimeException if an initialization error occurs.
     */
    public void createDirectoryStructure() {
        final boolean lg = logger.isDetailTraceEnabled();
        if (lg) {
            logger.traceDetail(clsnm + "createDirectoryStructure");
        }
        if (params.preCreateDirectories) {
            boolean createDirRequired = precreateDirectories();
            if (createDirRequired) {
                createSubDirectories("", params.directoryPrefix, params.directoryWidth, params.directoryDepth);
            }
        } else {
            if (lg) {
                logger.traceDetail(clsnm + 
                        "Content.IsilonPreCreateDirectoryStructure parameter is disabled, skipping createDirectoryStructure");
                
            }
        }
        // This runs whether or not directories were pre-created. It overwrites the PREINITIALIZE
        // or NEW file with the INITIALIZED layout. A later precreateDirectories call then finds
        // INITIALIZED and skips the build.
        createDeviceFile(FN_ISI_VALIDATEDEVICE_STATE_INITIALIZED, true);
    }

    /***********************
     * Create a new isilon file. If the directories are not pre-created, the
     * parent directory of the file is created first.
     * 
     * @param migrationId is a constant Id that is associated with an entire isilon store operation,
     *   possibly a multi-part one, of one or more content files. 
     * @param sourceContent is the local copy of the file content.
     * @param seqNumber is the sequence number of the content file in this multi-part store.
     * @return a new isilonContent that represents the isilon file in this fixed storage area.
     */
    public IsilonContent createContent(Id migrationId, java.io.File sourceContent, int seqNumber) {
        if (logger.isDetailTraceEnabled()) {
            logger.traceDetail(clsnm + "createContent, migrationId=" + migrationId 
                    + ", sourceContent=" + sourceContent.getPath()
                    + ", seqNumber=" + seqNumber);
        }

        IsilonContent isiContent = null;
        String relPath = null;

        int[] location = params.computeDirectoryLocation(migrationId);
        relPath = params.computePath(location, migrationId.toString(), seqNumber);
        try {
            if (!params.preCreateDirectories) {
                // The parent directory is created per file only when the structure was not
                // pre-created. relPath must contain "/"; otherwise lastIndexOf returns -1 and
                // substring throws.
                String relDir = relPath.substring(0, relPath.lastIndexOf("/"));
                rest.createDirectory(relDir, true, true);
            }
            // An existing file at this path is overwritten.
            long bytesWritten = rest.createFile(relPath, sourceContent, true);
            isiContent = new IsilonContent(relPath, bytesWritten);    
        } catch (EngineRuntimeException ex) {
            throw new EngineRuntimeException(ex, ExceptionCode.CONTENT_FCP_CREATE_CE_FAILED, new Object[] {sourceContent});
        }
        return isiContent;
    }

    /***********************
     * Open the isilon file for reading.
     * 
     * @param content is the IsilonContent of the element to open, and which is currently not open.
     * @return the logical size of the element, in bytes.
     */
    public long openContent(IsilonContent content) {
        if (logger.isDetailTraceEnabled()) {
            logger.traceDetail(clsnm + "openContent, referral=" + content.toString());
        }

        // Only one element can be open per adaptor. closeContent must be called before opening
        // another.
        if (currentContent != null) {
            throw new EngineRuntimeException(ExceptionCode.CONTENT_FCP_UNEXPECTED_STATE, 
                    null, ExceptionContext.CONTENT_FCP_CONTENT_ELEMENT_ALREADY_OPEN, null);
        }

        currentContent = content;
        // The returned size can be negative when the element's size is unknown; contentSize then
        // asks the server instead.
        return currentContent.size();    
    }

    /********************
     * Read bytes from the current open IsilonContent. This method returns the number of bytes
     * read, or -1 if at end of file before any bytes were read, or throws an
     * EngineRuntimeException on failure. The number of bytes requested is limited by the size of
     * the provided array (buffer.length).
     * 
     * @param buffer into which bytes will be read.; its size determines the maximum number of bytes
     *   that will be read.
     * @return the actual number of bytes that were read -1 if at end of content stream
     */
    public int readContent(byte[] buffer) {
        final boolean lg = logger.isDetailTraceEnabled();
        if (lg) {
            logger.traceDetail(clsnm + "readContent, buffer.length=" + buffer.length);
        }
        int bytesRead = 0;

        if (currentContent == null) {
            throw new EngineRuntimeException(ExceptionCode.CONTENT_FCP_UNEXPECTED_STATE, 
                    null, ExceptionContext.CONTENT_FCP_NO_OPEN_CONTENT_ELEMENT, null);
        }
        // End of content is checked before any request, so no range past the end is sent.
        if (currentContent.isEOF()) {
            if (lg) {
                logger.traceDetail(clsnm + "readContent, at end of content, return -1");
            }
            return -1;                
        }

        Long[] range = new Long[2];
        range[0] = currentContent.currentPosition();
        // The range bounds are inclusive. For example, position 4096 with a 1024-byte buffer
        // requests bytes 4096 to 5119.
        range[1] = currentContent.currentPosition() + buffer.length - 1;

        //
        // Read the stream
        //
        try {
            bytesRead = rest.readFile(currentContent.getIdentity(), range, buffer);
        } catch (EngineRuntimeException ex) {
            throw new EngineRuntimeException(ex, ExceptionCode.CONTENT_FCP_CE_READ_FAILED, null, 
                    ExceptionContext.CONTENT_FCP_ISILON_CONTEXT_READ_RANGE,
                    new Object[] {currentContent.getIdentity(), range[0], range[1]});
        }

        // The position advances by the bytes actually returned, which can be fewer than requested.
        currentContent.advance(bytesRead);
        return bytesRead;
    }

    /********************
     * Advance number of bytes on the current open IsilonContent. This method will advance the
     * <code>currentPosition</code> in the isilon content by the given number of bytes during a
     * read operation.
     * 
     * @param bytes the number of bytes to advance through the content file.
     * @return the number of bytes that were actually advanced.
     */
    public long skipBytes(long bytes) {
        if (logger.isDetailTraceEnabled()) {
            logger.traceDetail(clsnm + "skipBytes, bytes=" + bytes);
        }
        if (currentContent == null) {
            throw new EngineRuntimeException(ExceptionCode.CONTENT_FCP_UNEXPECTED_STATE, 
                    null, ExceptionContext.CONTENT_FCP_NO_OPEN_CONTENT_ELEMENT, null);
        }
        return currentContent.advance(bytes);
    }

    /********************
     * Close the current open IsilonContent. This will undo what the <code>openContent</code>
     * method performed.
     */
    public void closeContent() {
        if (logger.isDetailTraceEnabled()) {
            logger.traceDetail(clsnm+  "closeContnet");
        }
        // There is no state check, so closing with nothing open is not an error.
        currentContent = null;
    }

    /********************
     * Check if the referenced content element exist in this storage area.
     * 
     * @param content to check if exists in this storage area here.
     * @return true if the content exists in this storage area, or false otherwise. 
     **/
    public boolean contentExists(IsilonContent content) {
        final boolean lg = logger.isDetailTraceEnabled();
        if (lg) {
            logger.traceDetail(clsnm + "contentExists, referral=" + content.toString());
        }
        boolean fExists = false;

        try {
            fExists = rest.fileExists(content.getIdentity(), content.size());
        } catch (EngineRuntimeException ere) {            
            throw new EngineRuntimeException(ere, ExceptionCode.CONTENT_FCP_CE_EXISTS_FAILED, null);
        }

        if (fExists) {
            if (lg) { 
                logger.traceDetail("element exist: " + content.getIdentity());
            }
        } else {
            if (lg) {
                logger.traceDetail("element doesn't exist: " + content.getIdentity());
            }
        }

        return fExists;
    }

    /********************
     * Get the size of an element. If the content has a known size, that size is returned;
     * otherwise the actual file size is requested from Isilon.
     * 
     * @param content whose size is requested.
     * @return the size of the content file
     **/
    public long contentSize(IsilonContent content) {
        if (logger.isDetailTraceEnabled()) {
            logger.traceDetail(clsnm + "contentSize, referral=" + content.toString());
        }

        long size = content.size();
        // A negative size means unknown, and only then is the server asked.
        if (size < 0) {
            try {
                size = rest.fileSize(content.getIdentity());
            } catch (EngineRuntimeException ere) {            
                throw new EngineRuntimeException(ere, ExceptionCode.CONTENT_FCP_SIZE_FAILED, null);
            }
        }
        return size;
    }

    /********************
     * Delete the given content. Retention is not checked here before deletion.
     * 
     * @param content to be deleted from this storage area here.
     **/
    public void deleteContent(IsilonContent content) {
        if (logger.isDetailTraceEnabled()) {
            logger.traceDetail(clsnm + "deleteContent, referral=" + content.toString());
        }
        try {
            rest.deleteFile(content.getIdentity());
        } catch (EngineRuntimeException ere) {
            throw new EngineRuntimeException(ere, ExceptionCode.CONTENT_FCP_CE_DELETE_FAILED,
                    new Object[] {content.getIdentity()});
        }
    }

    /********************
     * Set the retention date on an element that is referenced by the given {@code IsilonContent}. 
     * 
     * @param content to be adjusted from this storage area here.
     * @param retentionDate as the retention date for this file.
     **/
    public void setRetention(IsilonContent content, Date retentionDate) {
        if (logger.isDetailTraceEnabled()) {
            logger.traceDetail(clsnm + "setRetention, referral=" + content.toString() 
                    + ", retentionDate=" + retentionDate);
        }
        try {
            rest.setFileRetention(content.getIdentity(), retentionDate, true);
        } catch (EngineRuntimeException ere) {
            throw new EngineRuntimeException(ere, 
                    ExceptionCode.CONTENT_FCP_SET_RETENTION_PERIOD_FAILED, 
                    new Object[] {retentionDate}, 
                    ExceptionContext.CONTENT_FCP_ISILON_CONTEXT, 
                    new Object[] {params.fcdName, content.getIdentity(), params.username});
        }
    }

    /********************
     * Get the retention date of the isilon content file.
     * 
     * @param content is the content element whose retention date is requested.
     * @return the retention date, or null if none is set.
     **/
    public Date getRetention(IsilonContent content) {
        if (logger.isDetailTraceEnabled()) {
            logger.traceDetail(clsnm + "getRetention, referral=" + content.toString());
        }
        Date retentionDate = null;
        try {
            retentionDate = rest.getFileRetention(content.getIdentity());
        } catch (EngineRuntimeException ere) {
            throw new EngineRuntimeException(ere, 
                    ExceptionCode.CONTENT_FCP_GET_RETENTION_PERIOD_FAILED, null, 
                    ExceptionContext.CONTENT_FCP_ISILON_CONTEXT, 
                    new Object[] {params.fcdName, content.getIdentity(), params.username});
        }
        return retentionDate;
    }

/***********************************************************************
 *    Private methods
 **********************************************************************/

    /**
     * Pre-create directory structures before first use if needed
     */
    private boolean precreateDirectories() {
        final boolean lg = logger.isDetailTraceEnabled();
        if (lg) {
            logger.traceDetail(clsnm + "precreateDirectories");
        }
        boolean createDirRequired = false;
        int deviceState = FN_ISI_VALIDATEDEVICE_STATE_UNKNOWN;

        //
        // Check the preconditions
        //
        try {
            deviceState = validateDeviceFile();
        } catch (FileNotFoundException ffnex) {
            if (lg) {
                logger.traceDetail(clsnm + "Device file is expected but not found");
            }
            throw new EngineRuntimeException(ffnex, 
                    ExceptionCode.CONTENT_FCP_ISILON_ADAPTOR_PRECREATE_DIRECTORIES_FAILED,
                    new Object[] {params.fcdName, "Device file is expected but not found."});
        } catch (EngineRuntimeException ere) {
            if (lg) {
                logger.traceDetail(clsnm + "Device file validation failed.");
            }
            throw new EngineRuntimeException(ere, 
                    ExceptionCode.CONTENT_FCP_ISILON_ADAPTOR_PRECREATE_DIRECTORIES_FAILED,
                    new Object[] {params.fcdName, "Device file validation failed."});
        }

        // NEW and INITIALIZED decide whether the build is needed. PREINITIALIZE, UNKNOWN and any
        // other value stop the caller.
        switch (deviceState) {
            case FN_ISI_VALIDATEDEVICE_STATE_NEW :
                if (lg) {
                    logger.traceDetail(clsnm + "Prepare to (re-)create directory structure.");
                }
                //
                // Continue to create the directory structure.
                //
                createDeviceFile(FN_ISI_VALIDATEDEVICE_STATE_PREINITIALIZE, true);
                createDirRequired = true;
                break;
            case FN_ISI_VALIDATEDEVICE_STATE_PREINITIALIZE :
                if (lg) {
                    logger.traceDetail(clsnm + "Directory structure creation is still in process.");
                }
                // A build started by another caller within the timeout is refused here. Once the
                // timeout has passed, the same file reads as NEW and the build is retried.
                throw new EngineRuntimeException(
                        ExceptionCode.CONTENT_FCP_ISILON_ADAPTOR_PRECREATE_DIRECTORIES_FAILED,
                        new Object[] {params.fcdName, "Directory struction creation is still in process."});
            case FN_ISI_VALIDATEDEVICE_STATE_INITIALIZED :
                if (lg) {
                    logger.traceDetail(clsnm + "preCreateDirectories might have been just completed.");
                }
                createDirRequired = false;
                break;
            case FN_ISI_VALIDATEDEVICE_STATE_UNKNOWN :
                if (lg) {
                    logger.traceDetail(clsnm + "Device state unknown.");
                }
                throw new EngineRuntimeException(
                        ExceptionCode.CONTENT_FCP_ISILON_ADAPTOR_PRECREATE_DIRECTORIES_FAILED,
                        new Object[] {params.fcdName, "Device state unknown."});
            default :
                if (lg) {
                    logger.traceDetail(clsnm + "Device state invalid.");
                }
                throw new EngineRuntimeException(
                        ExceptionCode.CONTENT_FCP_ISILON_ADAPTOR_PRECREATE_DIRECTORIES_FAILED,
                        new Object[] {params.fcdName, "Device state invalid."});
        }
        return createDirRequired;
    }
    
    /**
     * Create subDirectories under a specified parent Directory.
     * 
     * @param parentPath to the parent, to make the call recursive.
     * @param prefix is the directory name prefix for the subdirectories.
     * @param width is the number of subdirectories to create.
     * @param level is the depth of the directory that will be created.
     */
    private void createSubDirectories(String parentPath, String prefix, int width, int level) {
        final boolean lg = logger.isDetailTraceEnabled();
        if (lg) {
            logger.traceDetail(clsnm + "createSubDirectories, parentPath=" + parentPath
                    + ", prefix=" + prefix + ", width=" + width + ", level=" + level);
        }
        // The recursion produces width^level leaf paths and requests only the leaves. For example,
        // prefix "d", width 2 and level 2 request /d0/d0, /d0/d1, /d1/d0 and /d1/d1. A width of 0
        // requests nothing. A level of 1 or less requests one level of width directories.
        for (int w=0; w<width; w++) {
            // The starting parentPath "" makes every path begin with "/".
            String path = parentPath + "/" + prefix + w;
            if (level > 1) {                
                createSubDirectories(path, prefix, width, level-1);
            } else {
                if (lg) {
                    logger.traceDetail(clsnm + "creating subDirectory=" + path);
                }
                rest.createDirectory(path, true, true);
            }
        }
    }

    /**
     * Create Device file.
     * <p>
     * This creates a file with the specified device state, written through a
     * temporary local file.
     * 
     * @param deviceState is the current state of the device.
     * @param fOverwrite true to overwrite an existing file, else false.
     * @return long the number of bytes written.
     * @throws EngineRuntimeException
     */
    private long createDeviceFile(int deviceState, boolean fOverwrite) {
        final boolean lg = logger.isDetailTraceEnabled();
        if (lg) {
            logger.traceDetail(clsnm + "createDeviceFile, deviceState=" + deviceState 
                    + ", overwrite=" + String.valueOf(fOverwrite));
        }
        long bytesWritten = 0;

        //
        // The file path, relative to our directory where we may write it
        //           
        String devicePath = "/" + FN_ISI_DEVICE_FILENAME;
        if (lg) {
            logger.traceDetail(clsnm + "Creating device file : " + devicePath);
        }
        //
        // Write the Device File.
        // 
        String newLine = System.getProperty("line.separator");
        // The same pattern is used by validateDeviceFile to parse the dates, so the two must stay
        // identical.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
        StringBuffer content = new StringBuffer();
        File f = null;
        try {
            // The local copy lives in the domain's temporary directory and is removed in the
            // finally block below.
            File tempDir = new File(DomainContext.getCurrent().getTemporaryFilesDirectory());
            f = File.createTempFile("Isilon_","_" + FN_ISI_DEVICE_FILENAME, tempDir);
            // ISO 8859-1 matches the charset Properties.load uses when the file is read back.
            PrintWriter pw = new PrintWriter(f, "iso-8859-1");
            // Each state's key count must stay as it is. validateDeviceFile derives the state from
            // the number of keys, so adding or removing a line changes the detected state.
            switch (deviceState) {
                case FN_ISI_VALIDATEDEVICE_STATE_NEW :
                    pw.println(FN_ISI_ID + "=" + params.fcdId.toString());
                    // The content buffer mirrors the file text and is used only for tracing and
                    // error context.
                    content.append(FN_ISI_ID + "=" + params.fcdId.toString() + newLine);
                    break;
                case FN_ISI_VALIDATEDEVICE_STATE_PREINITIALIZE :
                    pw.println(FN_ISI_DIRCREATEDATE + "=" + sdf.format(new Date()));
                    pw.println(FN_ISI_ID + "=" + params.fcdId.toString());
                    content.append(FN_ISI_DIRCREATEDATE + "=" + sdf.format(new Date()) + newLine);
                    content.append(FN_ISI_ID + "=" + params.fcdId.toString() + newLine);
                    break;
                case FN_ISI_VALIDATEDEVICE_STATE_INITIALIZED :
                    pw.println(new String(FN_ISI_VERSION + "=" + Integer.toString(fnIsiVersion)));
                    pw.println(new String(FN_ISI_CREATEDATE + "=" + sdf.format(new Date())));
                    pw.println(new String(FN_ISI_ID + "=" + params.fcdId.toString()));
                    content.append(FN_ISI_VERSION + "=" + Integer.toString(fnIsiVersion) + newLine);
                    content.append(FN_ISI_CREATEDATE + "=" + sdf.format(new Date()) + newLine);
                    content.append(FN_ISI_ID + "=" + params.fcdId.toString() + newLine);
                    break;
                // An unrecognized state leaves the file empty. An empty device file fails
                // validation as too short.
                default :
                    if (lg) { 
                        logger.warn(clsnm + "Invalid device state=" + String.valueOf(deviceState));
                    }
                    break;
            }
            pw.flush();
            pw.close();
            if (lg) {
                logger.traceDetail(clsnm + "Created temporary device file: " + f.getPath());
            }

            // The upload reads the temporary file, so the writer must be closed before this call.
            bytesWritten = rest.createFile(devicePath, f, fOverwrite);

        } catch (IOException ex) {
          throw new EngineRuntimeException(ex, 
              ExceptionCode.CONTENT_FCP_ISILON_ADAPTOR_DEVICE_FILE_OP_FAILED, 
              new Object[] { "create" , params.fcdName, ""},
              ExceptionContext.CONTENT_FCP_ISILON_CONTEXT_DEVICE_FILE, 
              new Object[] { content.toString() } );
        } catch (EngineRuntimeException ere) {
            throw new EngineRuntimeException(ere, 
                    ExceptionCode.CONTENT_FCP_ISILON_ADAPTOR_DEVICE_FILE_OP_FAILED, 
                    new Object[] { "create" , params.fcdName, ""},
                    ExceptionContext.CONTENT_FCP_ISILON_CONTEXT_DEVICE_FILE, 
                    new Object[] { content.toString() } );
        } finally {
            // The temporary file is not created if createTempFile failed.
            if (f != null) {
                try {
                    f.delete();
                } catch (Exception fex) {
                    if (lg) {
                        FCPExceptionCause cause = new FCPExceptionCause(fex);
                        logger.traceDetail(clsnm + "Unable to delete temporary file '" + f.getPath() +"'");
                        logger.traceDetail(", " + cause.getRootCause());
                    }
                }
            }
        }
        if (lg) {
            logger.traceDetail(clsnm + "created device file '" + devicePath + "': " + content.toString());
        }

        return bytesWritten;
    }

    /**
     * Validate Device file.
     * 
     * @return int the current device state.
     * @throws FileNotFoundException if the device file is not found.
     * @throws EngineRuntimeException if the device file cannot be parsed or its content is invalid.
     */
    private int validateDeviceFile() throws FileNotFoundException {
        final boolean lg = logger.isDetailTraceEnabled();
        if (lg) {
            logger.traceDetail(clsnm + "validateDeviceFile");
        }

        int currentState = FN_ISI_VALIDATEDEVICE_STATE_UNKNOWN;
        // A new formatter is created for each call, so no formatter instance is shared between
        // threads.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");

        //
        // The file path, relative to our directory where we may write it
        //           
        String devicePath = "/" + FN_ISI_DEVICE_FILENAME;
        if (lg) {
            logger.traceDetail(clsnm + "Validating device file : " + devicePath);
        }

        //
        // Check if the file exists.
        //
        boolean fExists = rest.fileExists(devicePath, null);
        if (!fExists) {
            // This checked exception is the signal for a missing file. validateConfiguration
            // treats it as a new FCD, while precreateDirectories treats it as an error.
            throw new FileNotFoundException("Device file '" + devicePath + "' not found.");
        }
        //
        // Read the file Device.txt.
        //
        byte[] b = new byte[1024];
        int bytesRead = rest.readFile(devicePath, null, b);
        String deviceContent = "";

        //
        // Load device file properties
        //
        Properties deviceInfo = new Properties();
        try {
            deviceContent = new String(b, 0, bytesRead, "iso-8859-1");
            if (lg) {
                logger.traceDetail(clsnm + "read device file '" + devicePath + "': " + deviceContent);
            }
            // Properties.load(InputStream) decodes as ISO 8859-1. This matches the charset the
            // device file is written with in createDeviceFile.
            ByteArrayInputStream bis = new ByteArrayInputStream(b, 0, bytesRead);
            deviceInfo.load(bis);   
        } catch (IOException ioex) {
            throw new EngineRuntimeException(
                    ExceptionCode.CONTENT_FCP_ISILON_ADAPTOR_DEVICE_FILE_OP_FAILED,
                    new Object[] {"parse", params.fcdName, ioex.getLocalizedMessage()},
                    ExceptionContext.CONTENT_FCP_ISILON_CONTEXT_DEVICE_FILE, 
                    new Object[] {deviceContent});
        }
        //
        // Verify the Device File content.
        //
        if (deviceInfo.size() < 1) {
            logger.error(clsnm + "Device file too short");
            logger.error(", content = " + deviceContent);
            logger.error(", number of lines = " + deviceInfo.size());
            //
            // Device file cannot contain less than 1 line.
            //
            throw new EngineRuntimeException(
                    ExceptionCode.CONTENT_FCP_ISILON_ADAPTOR_DEVICE_FILE_OP_FAILED,
                    new Object[] {"validate", params.fcdName, "Device file too short."},
                    ExceptionContext.CONTENT_FCP_ISILON_CONTEXT_DEVICE_FILE, 
                    new Object[] {deviceContent});
        }
        //
        // Check the Device file entries by their count.
        // Entry 1 Device FCD Id
        // Entry 2 Directory creation date or device creation date
        // Entry 3 Current version
        //
        for (int i=0; i<deviceInfo.size(); i++) {
            switch(i) {
                case 0 :
                    // Device.txt must contain device id
                    if (deviceInfo.containsKey(FN_ISI_ID)) {
                        String deviceId = (String) deviceInfo.get(FN_ISI_ID);
                        Id devId = new Id(deviceId);
                        // The device file must belong to this FCD. A file carrying another FCD's
                        // id stops validation.
                        if (devId.compareTo(params.fcdId) != 0) {
                            logger.error(clsnm + "Device Id mismatch: ");              
                            logger.error(", Device.txt = " + devId.toString());
                            logger.error(", FCD = " + params.fcdId.toString());
                            throw new EngineRuntimeException(
                                ExceptionCode.CONTENT_FCP_ISILON_ADAPTOR_DEVICE_FILE_OP_FAILED,
                                new Object[] {"validate", params.fcdName, "Device Id mismatch. fcdId=" + params.fcdId.toString()},
                                ExceptionContext.CONTENT_FCP_ISILON_CONTEXT_DEVICE_FILE, 
                                new Object[] {deviceContent});      
                        }
                        currentState = FN_ISI_VALIDATEDEVICE_STATE_NEW;
                        break;
                    }
                    if (lg) {
                        logger.traceDetail(clsnm + "Device Id expected");
                    }
                    throw new EngineRuntimeException(
                            ExceptionCode.CONTENT_FCP_ISILON_ADAPTOR_DEVICE_FILE_OP_FAILED,
                            new Object[] {"validate", params.fcdName, "Device Id is expected but not found."},
                            ExceptionContext.CONTENT_FCP_ISILON_CONTEXT_DEVICE_FILE, 
                            new Object[] {deviceContent});
                case 1 :
                    // Device.txt might contain pre-initialization Dir creation date.
                    if (deviceInfo.containsKey(FN_ISI_DIRCREATEDATE)) {
                        String dirCreate = (String) deviceInfo.get(FN_ISI_DIRCREATEDATE);
                        try {
                            long dcDate = sdf.parse(dirCreate).getTime();
                            long currDate = System.currentTimeMillis();
                            // DIRCREATEDATE marks a directory build that was started but never
                            // marked finished. If the build started longer ago than
                            // preInitializeTimeoutMills, it is treated as abandoned and the state
                            // falls back to NEW so the structure can be built again. For example,
                            // a build started 90000 ms ago with a 60000 ms timeout yields NEW. The
                            // same build 30000 ms ago yields PREINITIALIZE.
                            if ((currDate - dcDate) > params.preInitializeTimeoutMills) {
                                if (lg) {
                                    logger.traceDetail(clsnm + "Create directory was started at " + dirCreate);
                                    logger.traceDetail(", took longer then " + params.preInitializeTimeoutMills + " milliseconds");
                                }
                                currentState = FN_ISI_VALIDATEDEVICE_STATE_NEW;
                                break;
                            }
                            if (lg) {
                                logger.traceDetail(clsnm + "Create directory was started at " + dirCreate);
                            }
                            currentState = FN_ISI_VALIDATEDEVICE_STATE_PREINITIALIZE;
                            break;
                        } catch (ParseException pex) {
                            throw new EngineRuntimeException(
                                    ExceptionCode.CONTENT_FCP_ISILON_ADAPTOR_DEVICE_FILE_OP_FAILED,
                                    new Object[] {"validate", params.fcdName, "Unable to parse date value of DIRCREATEDATE."},
                                    ExceptionContext.CONTENT_FCP_ISILON_CONTEXT_DEVICE_FILE, 
                                    new Object[] {deviceContent});      
                        }             
                    } 
                    // Device.txt may contain original Device creation date.
                    if (deviceInfo.containsKey(FN_ISI_CREATEDATE)) {
                        String deviceCreate = (String) deviceInfo.get(FN_ISI_CREATEDATE);
                        try {
                            sdf.parse(deviceCreate).getTime();
                        } catch (ParseException pex) {
                            throw new EngineRuntimeException(
                                    ExceptionCode.CONTENT_FCP_ISILON_ADAPTOR_DEVICE_FILE_OP_FAILED,
                                    new Object[] {"validate", params.fcdName, "Unable to parse date value of CREATEDATE."},
                                    ExceptionContext.CONTENT_FCP_ISILON_CONTEXT_DEVICE_FILE, 
                                    new Object[] {deviceContent});      
                        }                      
                    } 
                    // Move to the check of the next entry.
                    break;
                case 2 :
                    if (deviceInfo.containsKey(FN_ISI_VERSION)) {
                        String deviceVer = (String) deviceInfo.get(FN_ISI_VERSION);
                        Integer devVer = Integer.parseInt(deviceVer);
                        Integer curVer = new Integer(fnIsiVersion);
                        // Only a device file written by a newer version is rejected. Equal or
                        // lower versions are accepted.
                        if (devVer.compareTo(curVer) > 0) {
                            throw new EngineRuntimeException(
                                    ExceptionCode.CONTENT_FCP_MISMATCHED_REF_VERSION,
                                    new Object[] { devVer , curVer },
                                    ExceptionContext.CONTENT_FCP_ISILON_CONTEXT_DEVICE_FILE, 
                                    new Object[] {deviceContent} );  
                        }
                    } 
                    // INITIALIZED is set even when VERSION is absent, as long as there are three
                    // keys.
                    currentState = FN_ISI_VALIDATEDEVICE_STATE_INITIALIZED;
                    break;
                default :
                    throw new EngineRuntimeException(
                            ExceptionCode.CONTENT_FCP_ISILON_ADAPTOR_DEVICE_FILE_OP_FAILED,
                            new Object[] {"validate", params.fcdName, "Number of lines in device file has exceed unexpectedly (current line = " + String.valueOf(i) + ")."},
                            ExceptionContext.CONTENT_FCP_ISILON_CONTEXT_DEVICE_FILE, 
                            new Object[] {deviceContent});      
            }
        }
        return currentState;
    }
}
