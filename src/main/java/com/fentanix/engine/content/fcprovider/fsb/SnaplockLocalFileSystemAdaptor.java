package com.fentanix.engine.content.fcprovider.fsb;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.content.fcprovider.FCPUtil;
import com.fentanix.engine.gcd.GCDAttributeId;
import com.fentanix.engine.util.Logger;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import netapp.manage.NaElement;
import netapp.manage.NaException;
import netapp.manage.NaServer;

/**
 * This FCP is a custom implementation for snaplock.
 */
public class SnaplockLocalFileSystemAdaptor extends LocalFileSystemAdaptor
{
    
    // $ANALYSIS-IGNORE
    private static final Logger logger = Logger.getLogger(SnaplockLocalFileSystemAdaptor.class,
            SubSystem.FixedContentProvider);

    // Snaplock FCP stuff
    protected static final String ADAPTOR_NAME = "SnaplockLocalFileSystemAdaptor";
    private String snaplockUsername;

    private String snaplockPassword;

    private String snaplockDeviceAddress;

    private String snaplockDeviceRootDirectory;

    /**
     * This stays null until logon succeeds in creating it. delete, setRetentionTime,
     * getRetentionTime and exists with verify all refuse to run while it is null.
     */
    private NaServer snaplockServerContext = null;

    private static int nextAdaptorId = 0;

    private int adaptorId = getNextId();

    private final static long MAX_RETENTION_WITHOUT_SHIFTING = 2147483647L;

    private final static long SHIFTED_MAX_RETENTION = 1041379200L;

    private boolean needSpecialHandingForY2038 = true;
            // we do this to be safe. It only matters when getting drastically older
            // (pre-2003) retention times.

    /**
     * Constructor.
     * 
     * @param rootDirectory
     *            a directory to use for the root of the fixed storage area
     * @param username
     *            the username for the SnapLock Network Appliance
     * @param password
     *            the password for the SnapLock Network Appliance
     * @param deviceAddress
     *            the IP address of the SnapLock Network Appliance
     * @param deviceRootDir
     *            the name of the volume to use on the SnapLock Network Appliance
     */
    public SnaplockLocalFileSystemAdaptor(String rootDirectory, String username, String password,
            String deviceAddress, String deviceRootDir)
    {
        super(rootDirectory);
        // The device address and root directory are required and fail fast here, while username
        // and password may be null.
        if (deviceAddress == null)
        {
            throw new EngineRuntimeException(ExceptionCode.CONTENT_FCP_INVALID_CONFIGURATION, null,
                    ExceptionContext.E_MISSING_REQUIRED_PARAMETER, new Object[] {
                            GCDAttributeId.PROV_SNAPLOCK_DEVICE_ADDRESS.getName()});
        }
        if (deviceRootDir == null)
        {
            throw new EngineRuntimeException(ExceptionCode.CONTENT_FCP_INVALID_CONFIGURATION, null,
                    ExceptionContext.E_MISSING_REQUIRED_PARAMETER, new Object[] {
                            GCDAttributeId.PROV_SNAPLOCK_DEVICE_ROOT_DIRECTORY.getName()});
        }
        // NOTE: we are not required to have a snaplock username and password. 
        snaplockUsername = username;
        snaplockPassword = password;
        snaplockDeviceAddress = deviceAddress;
        snaplockDeviceRootDirectory = deviceRootDir;
    }

    /* (non-Javadoc)
    * @see com.fentanix.engine.content.fcprovider.fsb.LocalFileSystemAdaptor#logon()
    */
    @Override
    public void logon()
    {
        boolean logonSuccess = false;
        // A negative value, including the -1 default, keeps the connection on its default
        // transport. Any value of 0 or more switches to HTTPS on that port.
        int sslPort = ConfigValueLookup.getValueAsInt("Content.SnapLock.SSLPort", -1);
        try
        {
            // first try to logon to the snaplock device
            try
            {
                // logon to Snaplock server
                snaplockServerContext = new NaServer(snaplockDeviceAddress);
                snaplockServerContext.setStyle(1);
                snaplockServerContext.setAdminUser(snaplockUsername, snaplockPassword);
                // if running trace detail, required check to enable netapp API logging.
                if (logger.isDetailTraceEnabled())
                {
                    snaplockServerContext.setSnoop(1);
                }
                snaplockServerContext.setKeepAliveEnabled(true);
                //Make it to use SSL if requested in the bootstrap properties
                if (sslPort >= 0)
                {
                    //turn the snaplock connection to SSL/HTTPS mode if so requested. 
                    snaplockServerContext.setTransportType(2);
                    snaplockServerContext.setPort(sslPort);
                    if (logger.isDetailTraceEnabled())
                    {
                        logger.traceDetail(
                                "using OnTap TRANSPORT_TYPE_HTTPS on port: " //$NON-NLS-1$
                                        + sslPort);
                    }
                }
                // for now we are required to make at least one non-logon call to 
                // the NetApp API to actually detect a logon failure
                NaElement xi = new NaElement("system-get-version"); //$NON-NLS-1$
                NaElement xo = snaplockServerContext.invokeElem(xi);
                String verStr = xo.getChildContent("version");
                // This reuses the version call that proves the logon worked. Its result only feeds
                // the Y2038 flag, which currently comes out true regardless of the version.
                needSpecialHandingForY2038 = isSpecialHandlingNeededForY2038(verStr);
            }
            catch (Exception e)
            {
                // Any failure while building the connection or making the version call is reported
                // as a connection failure. The root-directory checks below are not reached in that
                // case.
                throw new EngineRuntimeException(e,
                        ExceptionCode.CONTENT_FCP_CONNECTION_FAILED,
                        null,
                        ExceptionContext.CONTENT_FCP_SNAPLOCK_ADAPTOR_CONTEXT,
                        new Object[] {getAdaptorName(), rootDirectory, snaplockDeviceAddress});
            }

            // now we need to get a directory listing to look for the existence of
            // the device root directory name
            // first make sure we can see our basic root directory
            if (!isDirectory(rootDirectory))
            {
                throw new EngineRuntimeException(
                        ExceptionCode.CONTENT_FCP_FSB_DIRECTORY_NOT_FOUND,
                        new Object[] {rootDirectory});
            }
            // next make sure the snaplock device root directory exists
            try
            {
                // start a directory listing of the device root directory
                NaElement xiFileList = new NaElement("file-list-directory-iter-start"); //$NON-NLS-1$
                // The listing is opened only to prove the device root directory exists. The
                // iterator tag it returns must be handed back to the device so the iteration can
                // be ended.
                xiFileList.addNewChild("path", formatSnaplockPath(snaplockDeviceRootDirectory)); //$NON-NLS-1$
                NaElement xoFileList = snaplockServerContext.invokeElem(xiFileList);
                // process tag
                String fileListTag = xoFileList.getChildContent("tag"); //$NON-NLS-1$     
                //Now close this
                NaElement xiEnd = new NaElement("file-list-directory-iter-end"); //$NON-NLS-1$
                xiEnd.addNewChild("tag", fileListTag); //$NON-NLS-1$
                // Failing to end the iteration is only logged. The start call already proved the
                // directory exists, so logon still counts as successful.
                try
                {
                    snaplockServerContext.invokeElem(xiEnd);
                }
                catch (Throwable lge)
                {
                    logger.warn(
                            "Failed to end SnapLock file list directory iteration", //$NON-NLS-1$
                            lge);
                }
            }
            catch (NaException nae)
            {
                throw new EngineRuntimeException(nae,
                        ExceptionCode.CONTENT_FCP_CONNECTION_FAILED,
                        null,
                        ExceptionContext.CONTENT_FCP_SNAPLOCK_FAILED_DEVICE_DIRECTORY,
                        new Object[] {snaplockDeviceRootDirectory});
            }
            catch (IOException ioe)
            {
                throw new EngineRuntimeException(ioe,
                        ExceptionCode.CONTENT_FCP_CONNECTION_FAILED,
                        null,
                        ExceptionContext.CONTENT_FCP_SNAPLOCK_FAILED_DEVICE_DIRECTORY,
                        new Object[] {snaplockDeviceRootDirectory});
            }
            // This is set only after the connection, the local root directory and the device root
            // directory have all checked out. Any exception above is counted as a logon failure in
            // the finally block.
            logonSuccess = true;
        }
        finally
        {
            // Every call ends in exactly one of the two counters, whether it succeeded or threw.
            if (logonSuccess)
            {
	            //Add PCH counter so we know how many logons we got
	            updatePCHEventCounter(logonEvent, "Logon");
            }
            else
            {
	            //Add PCH counter so we know how many logon failures we got
	            updatePCHEventCounter(logonFailedEvent, "Logon Failures");
            }
        }
    }

    /**
     * Delete a content element previously created during ingestion or refresh.
     * 
     * @param filename
     *            the filename for the content element to delete
     * @param deleteMode
     *            0 for normal deletion, 1 for secure deletion
     * @param deviceFileName
     *            the device's filename
     */
    @Override
    public void delete(String filename, int deleteMode, String deviceFileName)
    {
        FCPUtil.validateParam(filename, "filename", 1);
        boolean deleteSuccess = false;
        try
        {
            // Secure deletion is not supported here. A non-zero mode only logs a warning, and the
            // file is still deleted normally.
            if (deleteMode != 0)
            {
                logger.warn("secure delete of SnapLock file requested but not performed");
            }
            // delete the doc used by the filename
            if (snaplockServerContext == null)
            {
                // logon must have run first, because snaplockServerContext stays null until then.
                throw new EngineRuntimeException(ExceptionCode.CONTENT_FCP_UNEXPECTED_STATE,
                        null, ExceptionContext.CONTENT_FCP_CONNECT_NOT_CALLED, null);
            }
            // send command to snaplock device
            NaElement xi = new NaElement("file-delete-file"); //$NON-NLS-1$
            // Only filename is validated. The device path is built from deviceFileName, which is
            // what is actually deleted.
            xi.addNewChild("path", formatSnaplockPath(deviceFileName)); //$NON-NLS-1$
            try
            {
                snaplockServerContext.invokeElem(xi);
                deleteSuccess = true;
            }
            catch (Exception e)
            {
                throw new EngineRuntimeException(e,
                        ExceptionCode.CONTENT_CA_DELETE_FAILED,
                        new Object[] {filename});
            }
        }
        finally
        {
            if (deleteSuccess)
            {
                //update pch counter
                updatePCHEventCounter(filesDeletedEvent, "Files Deleted");
            }
            else
            {
	            //update pch counter
	            updatePCHEventCounter(filesDeletionFailedEvent, "Files Deletion Failures");
            }
        }
    }

    /**
     * Set the media filename to the read-only state on the underlying device.
     * 
     * @param filename
     *            the filename for the media to set to read-only
     */
    @Override
    public void setReadOnly(String filename)
    {
        FCPUtil.validateParam(filename, "filename", 1);
        try
        {
            File file = new File(filename);
            // File.setReadOnly reports failure by returning false rather than throwing, so the
            // result must be checked here. Only the local file is changed; no device call is made.
            if(false == file.setReadOnly())
            {
                throw new EngineRuntimeException(ExceptionCode.CONTENT_FCP_FSB_SET_READ_ONLY_FAILED, filename);                
            }
        }
        catch(SecurityException se)
        {
            //The above API could fail only in case of a SE
            throw new EngineRuntimeException(ExceptionCode.CONTENT_FCP_FSB_SET_READ_ONLY_FAILED, filename);                
        }        
    }

    /**
     * Set the media filename's retention time to the given time.
     * 
     * @param filename
     *            the filename of the content element
     * @param retentionTime
     *            the time in msec from 1970 to set the retention time for the filename.
     * @param deviceFileName
     *            the device's filename
     */
    public void setRetentionTime(String filename, long retentionTime, String deviceFileName)
    {
        boolean setSuccess = false;
        try
        {
            if (snaplockServerContext == null)
            {
                throw new EngineRuntimeException(ExceptionCode.CONTENT_FCP_UNEXPECTED_STATE,
                        null, ExceptionContext.CONTENT_FCP_CONNECT_NOT_CALLED, null);
            }
            // build the command
            NaElement xi = new NaElement("file-set-snaplock-retention-time"); //$NON-NLS-1$
            xi.addNewChild("path", formatSnaplockPath(deviceFileName)); //$NON-NLS-1$
            // The device works in whole seconds, so sub-second milliseconds are dropped here. For
            // example, 1500 ms is sent as 1. getRetentionTime then returns 1000, not 1500.
            long rt = retentionTime / 1000;
            if (needSpecialHandingForY2038)
            {
                // A value past the 32-bit signed limit is stored shifted back by 2147483648
                // seconds. For example, rt = 3000000000 becomes 852516352, and getRetentionTime
                // adds 2147483648 back when it reads it. Values at or below 2147483647 are sent
                // unchanged.
                if (rt > MAX_RETENTION_WITHOUT_SHIFTING)
                {
                    /*
                     * the maximum retention value is 2147483647. this roughly translates to 1 sec
                     * before January 19, 2038. if the retention value is greater than 2147483647,
                     * adjust it by subtracting 2147483648 from it
                     */
                    rt -= MAX_RETENTION_WITHOUT_SHIFTING + 1;
                    if (logger.isDetailTraceEnabled())
                    {
                        logger.traceDetail("The snaplock retention time " + retentionTime + "(" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                                + new Date(retentionTime) + ")" + " is beyond 1/19/2038" //$NON-NLS-1$ //$NON-NLS-2$
                                + ", adjust to " + rt * 1000 + " (" //$NON-NLS-1$ //$NON-NLS-2$
                                + new Date((rt * 1000)) + ")"); //$NON-NLS-1$ //$NON-NLS-2$
                    }
                    // Shifted values must stay below SHIFTED_MAX_RETENTION. getRetentionTime
                    // treats any stored value under that bound as shifted, so a larger shifted
                    // value would read back 2147483648 seconds too early. The latest time accepted
                    // is therefore 2147483648 + 1041379199 = 3188862847 seconds.
                    if (rt >= SHIFTED_MAX_RETENTION)
                    {
                        logger.error("The snaplock retention time " + retentionTime //$NON-NLS-1$
                                + " is beyond the max value 01/19/2071");

                        // $ANALYSIS-IGNORE
                        throw new EngineRuntimeException(
                                ExceptionCode.CONTENT_FCP_SET_RETENTION_PERIOD_FAILED,
                                new Object[] {Long.toString(retentionTime)},
                                ExceptionContext.CONTENT_FCP_SNAPLOCK_ADAPTOR_CONTEXT,
                                new Object[] {getAdaptorName(), rootDirectory,
                                        snaplockDeviceAddress});
                    }
                }
            }
            // rt is in seconds, and it is shifted only when Y2038 handling is on and the input was
            // past the limit.
            xi.addNewChild("retention-time", Long.toString(rt)); //$NON-NLS-1$
            try
            {
                snaplockServerContext.invokeElem(xi);
                setSuccess = true;
            }
            catch (Exception e)
            {
                throw new EngineRuntimeException(e,
                        ExceptionCode.CONTENT_FCP_SET_RETENTION_PERIOD_FAILED,
                        new Object[] {Long.toString(retentionTime),},
                        ExceptionContext.CONTENT_FCP_SNAPLOCK_ADAPTOR_CONTEXT,
                        new Object[] {getAdaptorName(), rootDirectory, snaplockDeviceAddress});
            }
        }
        finally
        {
            if (setSuccess)
            {
                //update pch counter
                updatePCHEventCounter(setRetentionEvent, "Set Retention Time");
            }
            else
            {
	            //update pch counter
	            updatePCHEventCounter(setRetentionFailedEvent, "Set Retention Time Failures");
            }
        }
    }

    /**
     * Return the retention time for the currently active file (getInputStream() or rename())
     */
    public long getRetentionTime()
    {
        boolean getSuccess = false;
        long result;
        try {
            // check for currently open file
            if (curReadFilename == null || curReadFilename.trim().length() == 0
                    || curReadDeviceFilename == null || curReadDeviceFilename.trim().length() == 0)
            {
                throw new EngineRuntimeException(ExceptionCode.CONTENT_FCP_UNEXPECTED_STATE,
                        null, ExceptionContext.CONTENT_FCP_NO_OPEN_CONTENT_ELEMENT, null);
            }
            // check for logged on connection context
            if (snaplockServerContext == null)
            {
                throw new EngineRuntimeException(ExceptionCode.CONTENT_FCP_UNEXPECTED_STATE,
                        null, ExceptionContext.CONTENT_FCP_CONNECT_NOT_CALLED, null);
            }
        
                // send command to snaplock device
                NaElement xi = new NaElement("file-get-snaplock-retention-time"); //$NON-NLS-1$
                xi.addNewChild("path", formatSnaplockPath(curReadDeviceFilename)); //$NON-NLS-1$
                try
                {
                    // get the return result
                    NaElement xo = snaplockServerContext.invokeElem(xi);
                    // Read the retention time for our file
                    long rTime = xo.getChildLongValue("retention-time", 0L); //$NON-NLS-1$
                    // Zero is passed through as 0 ms and never shifted.
                    if (rTime == 0)
                    {
                        // zero means no retention time set on this file
                    }
                    else
                    {
                        /*
                         * retention times beyond 1/19/2038 were stored shifted back by 2147483648
                         * seconds (see setRetentionTime), so values before 1/1/2003 are shifted
                         * forward again
                         */
                        if (rTime != 0 && needSpecialHandingForY2038)
                        {
                            // This is the inverse of the shift in setRetentionTime. For example, a
                            // stored 852516352 reads back as 3000000000 seconds. A stored value
                            // under this bound that was never shifted also gets moved forward, so
                            // earlier times do not round-trip.
                            if (rTime < SHIFTED_MAX_RETENTION)
                            {
                                // add back the max retention and timeShift
                                if (logger.isDetailTraceEnabled())
                                {
                                    logger.traceDetail("The Snaplock retention time " + (rTime * 1000) //$NON-NLS-1$
                                            + "(" + new Date(rTime * 1000) + ") is before 1/1/2003 ("
                                            + (SHIFTED_MAX_RETENTION * 1000) + ")");
                                }
                                rTime += MAX_RETENTION_WITHOUT_SHIFTING + 1;
                                if (logger.isDetailTraceEnabled())
                                {
                                    logger.traceDetail("The Snaplock retention time adjusted to " //$NON-NLS-1$
                                            + (rTime * 1000) + "(" + new Date(rTime * 1000) + ")");
                                }
                            }
                        }
                    }
                    // convert from seconds to milliseconds
                    rTime = rTime * 1000;

                    getSuccess = true;
                    // result is assigned only on this path. Every other path leaves by throwing,
                    // so the return after the finally block always has a value.
                    result = rTime;
                }
                catch (Exception e)
                {
                    throw new EngineRuntimeException(e,
                            ExceptionCode.CONTENT_FCP_GET_RETENTION_PERIOD_FAILED,
                            null,
                            ExceptionContext.CONTENT_FCP_SNAPLOCK_ADAPTOR_CONTEXT,
                            new Object[] {getAdaptorName(), rootDirectory, snaplockDeviceAddress});
                }
        }
        finally
        {
            if (getSuccess)
            {
                //update pch counter
                updatePCHEventCounter(getRetentionEvent, "Get Retention Time");
            }
            else 
            {
                //update pch counter
                updatePCHEventCounter(getRetentionFailedEvent, "Get Retention Time Failures");
            }
        }
        return result;

    }

    /**
     * Test whether an object given by filename exists on this server provider. No exceptions should
     * be thrown if getInputStream would succeed if called (e.g. user privileges are assumed valid).
     * 
     * @param filename
     *            the filename of interest
     * @param verify
     *            true to verify, false otherwise
     * 
     * @return true if file exists, false otherwise
     */
    @Override
    public boolean exists(String filename, boolean verify)
    {
        FCPUtil.validateParam(filename, "filename", 1);
        try {
            // check the local file
            File file = new File(filename);
            boolean fileExists = file.exists();

            // Whether the file exists is decided only from the local file. When a missing file
            // must be verified, a device call is made so that a broken connection surfaces as an
            // exception rather than a plain false.
            if (!fileExists && verify)
            {
                if (snaplockServerContext == null)
                {
                    throw new EngineRuntimeException(ExceptionCode.CONTENT_FCP_UNEXPECTED_STATE,
                            null, ExceptionContext.CONTENT_FCP_CONNECT_NOT_CALLED, null);
                }
                // for now we are required to make at least one non-logon call to 
                // the NetApp API to actually detect a logon failure
                NaElement xi = new NaElement("system-get-version"); //$NON-NLS-1$
                snaplockServerContext.invokeElem(xi);     
            }

            // return whether the file exists locally
            return fileExists;
        }
        catch (Exception e)
        {
            // Every failure, including the not-logged-on state, is rethrown as an exists failure
            // for this filename.
            throw new EngineRuntimeException(e, ExceptionCode.CONTENT_FCP_FSB_EXISTS_FAILED,
                    new Object[] {filename});
        }
    }

    /**
     * Subclass to return a more specialized name.
     * 
     * @return the adaptor name
     */
    @Override
    protected String getAdaptorName()
    {
        return ADAPTOR_NAME + "(" + this.adaptorId + ")"; //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * Return the next ID to distinguish one instance from another for debugging purposes.
     * 
     * @return nextID value
     */
    protected static synchronized int getNextId()
    {
        // This is synchronized on the class so that concurrent callers never receive the same id.
        return nextAdaptorId++;
    }

    /**
     * Override string representation to include IP address of Snaplock server.
     * 
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString()
    {
        return getAdaptorName() + ": rootDirectory [" + rootDirectory + "]; " //$NON-NLS-1$ //$NON-NLS-2$
                + "snaplock device address [" + snaplockDeviceAddress + "]"; //$NON-NLS-1$ //$NON-NLS-2$
    }

    // logoff replacement that logs off of the Snaplock Network Appliance
    /* (non-Javadoc)
    * @see com.fentanix.engine.content.fcprovider.fsb.LocalFileSystemAdaptor#close()
    */
    public void close()
    {
        // close can be called even if logon never ran or failed early, in which case there is no
        // connection to close.
        if (snaplockServerContext != null)
        {
            snaplockServerContext.close();
        }
    }
    
    /**
     * Return the PCH category name.
     * 
     * @see com.fentanix.engine.content.fcprovider.fsb.LocalFileSystemAdaptor#getPchCategory()
     */
    @Override
    protected String getPchCategory()
    {
        return "Snaplock FCD";
    }

    /**
     * Return the PCH group name, which is the adaptor's root directory.
     * 
     * @see com.fentanix.engine.content.fcprovider.fsb.LocalFileSystemAdaptor#getPchGroupName()
     */
    @Override
    protected String getPchGroupName()
    {
        return rootDirectory;
    }

    /**
     * Build the path to pass to netapp commands for snaplock. The volume will be appended in front
     * of the path passed in to return the path netapp commands will be passed.
     * 
     * @param deviceFileName
     *            the device filename
     * @return the snap lock path
     */
    private String formatSnaplockPath(String deviceFileName)
    {
        // add volume name to the beginning of the file name
        String path = "/vol/" + deviceFileName; //$NON-NLS-1$
        // make sure it doesn't have duplicates of / or \, and use / as the only separator
        path = path.replaceAll("([\\\\/]+)", "/"); //$NON-NLS-1$ //$NON-NLS-2$
        // Runs of slashes or backslashes collapse to a single slash. For example, "vol1\\dir//f"
        // becomes "/vol/vol1/dir/f", and a leading "/" in the input does not produce "/vol//".
        return path;
    }
    
    /**
     * @param verStr
     * @return  whether or not retention times must be shifted to account for the 
     * Y2K38 problem. 
     */
    private boolean isSpecialHandlingNeededForY2038(String verStr)
    {
        // This always returns true, so the retention shift in setRetentionTime and
        // getRetentionTime always applies. The version string is not inspected.
        boolean isNeeded = true;
        // we just always use the y2k38 handing. There appears to be no
        // way to detect if the bug has been fixed (that I can see)

        return isNeeded;
    }
}
