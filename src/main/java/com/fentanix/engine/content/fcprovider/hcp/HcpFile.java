package com.fentanix.engine.content.fcprovider.hcp;

import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.persist.RetentionHelper;
import com.fentanix.engine.util.Logger;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

/**
 * HCP MAPI-REST file interface.
 */
public class HcpFile {
    /** Logging. */
    private static final Logger logger = Logger.getLogger(HcpFile.class, SubSystem.FixedContentProvider);
    /** Class name prefix for logs. */
    private static final String clsnm = "HcpFile.";
    /** Base of the REST uri. */
    private static final String HCP_REST = "rest";
    /** Base of the HCP proc uri. */
    private static final String HCP_PROC = "proc";
    /** REST utilities. */
    private HcpREST hcpRest = null;
    /** The fully qualified REST directory prefix. */
    private String rootRestDirectory = null;
    /** Literal representing deletion allowed. */   
    private String deletionAllowedLiteral= null;
    /** Literal representing deletion prohibited. */
    private String deletionProhibitedLiteral= null;
    /** Literal representing initial unspecified. */
    private String initialUnspecifiedLiteral= null;
    /** If true, requests carry index=false so HCP does not index the object. */
    private boolean preventHcpIndexing = true;
    /** PCH Performance Counter tracking. */
    private String pchGroupName = null;
    /** If true, PCH counters will be posted. */
    private boolean pchEnabled = false;
    /** If true, the open HTTP connections will be posted. */
    private boolean threadTracking = true;
    /** Date Parser. */
    private DateFormat dtParser = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

    /**
     * Constructor.
     * @param hcpParams     {@link HcpParams}
     * @param hcpRest       {@link HcpREST}
     */
    public HcpFile(HcpParams hcpParams, HcpREST hcpRest) {
        // All settings are read once here. Later changes to hcpParams do not reach this instance.
        this.hcpRest = hcpRest;
        this.pchGroupName = hcpParams.getPchGroupName();
        this.pchEnabled = !hcpParams.isPchDisabled();
        this.threadTracking = hcpParams.isPchTrackThreads();
        this.deletionAllowedLiteral = hcpParams.getDeletionAllowedLiteral();
        this.deletionProhibitedLiteral = hcpParams.getDeletionProhibitedLiteral();
        this.initialUnspecifiedLiteral = hcpParams.getInitialUnspecifiedLiteral();
        this.preventHcpIndexing = hcpParams.getPreventHcpIndexing();
        // The namespace URL is joined to "rest" with no separator, and the encoded root path
        // follows. URLEncoder form-encodes, so a "/" in the root path becomes "%2F" and a space
        // becomes "+".
        this.rootRestDirectory = 
            hcpParams.getHcpNamespaceUrl() + 
            HCP_REST +
            encode(hcpParams.getHcpRootDirectoryPath());
    }

    /**
     * Does the object exist at the top REST directory.
     * @return      true or false, true if the object exists.
     */
    protected boolean exists() {
        return exists(null, null);
    }

    /**
     * Does the object exist at REST directory specified by the path.
     * @param path   Name of the file or directory.
     * @return       true or false, true if the file or directory exists.
     */
    protected boolean exists(String path) {
        return exists(path, null);
    }

    /**
     * Does the object exist at REST directory specified by the path.
     * @param path   Name of the file or directory.
     * @param doc    possible  {@link HcpDocument} 
     * @return       true or false, true if the file or directory exists.
     */
    protected boolean exists(String path, HcpDocument doc) {
        // Check if the file or directory exists.
        final boolean lg = logger.isDetailTraceEnabled();
        // A null path checks the root directory itself.
        String uri = path != null ? 
                     this.rootRestDirectory + encode(path) :
                     this.rootRestDirectory;

        if (lg) {
            logger.traceDetail(clsnm + "exists> uri=" + uri + 
                               ", doc=" + (doc == null ? "<null>" : doc.toString()));
        }
        // dur is null when PCH is off or not running, hence the null check before stop.
        final HcpPCHDuration dur = HcpPCHDuration.newFileInstance(pchEnabled, threadTracking,
                                                                  pchGroupName, "File Exists");
        boolean found = false;
        try {
            // HEAD returns only status and headers. On 200 those headers are all populateFromRsvp
            // needs to fill doc.
            Object hconn = hcpRest.openHttpConnection(uri, "HEAD");
            int rc = hcpRest.getResponseCode(hconn);
            if (lg) {
                logger.traceDetail(clsnm + "exists, getResponseCode=" + rc);
            }
            if (rc == HttpURLConnection.HTTP_OK) {
                found = true;
                if (doc != null) {
                    final Map h = hcpRest.getResponseHeaders(hconn);
                    if (lg) {
                        hcpRest.logHttpHeaders(clsnm + "exists", h);
                    }
                    doc.populateFromRsvp(logger, h, deletionAllowedLiteral,
                            deletionProhibitedLiteral, initialUnspecifiedLiteral);
                }
            }
            else {
                // 404 is the only status treated as a plain "not there". Other codes go to
                // checkResponseStatusForConnect, and if that returns, the method reports false.
                if (rc == HttpURLConnection.HTTP_NOT_FOUND) {
                    found = false;
                }
                else {
                    // Expecting not found, got something different.
                    hcpRest.checkResponseStatusForConnect(hconn);
                }
            }
        } finally {
            // Stopped in finally so the timer and thread meter are released even when the request
            // throws.
            if (dur != null) {
                dur.stop();
            }
        }
        return found;
    }

    /**
     * Make the top REST directory if it does not exist.
     * @return       true or false, true if the directory was created, 
     *               false if it existed or was not created.
     */
    protected boolean mkdir() {
        return mkdir(null);
    }

    /**
     * Make the REST directory if it does not exist.
     * @param path   Name of the file or directory.
     * @return       true or false, true if the directory was created, 
     *               false if it existed or was not created.
     */
    protected boolean mkdir(String path) {
        final boolean lg = logger.isDetailTraceEnabled();
        if (lg) {
            logger.traceDetail(clsnm + "mkdir> path=" + (path == null ? "null" : path));
        }
        boolean created = false;
        // Checks with HEAD first so an existing directory costs no PUT. In that case the result is
        // false.
        if (!exists(path)) {
            // Directory does not exist, attempt to create directory.
            final HcpPCHDuration dur = HcpPCHDuration.newFileInstance(pchEnabled, threadTracking,
                                                                      pchGroupName, "File Create Directory");
            try {
                // A null path creates the root directory itself. The "?type=directory" query asks
                // for a directory rather than an object.
                String ePath = path == null ? "" : encode(path);
                String uri = this.rootRestDirectory + ePath + "?type=directory";
                if (lg) {
                    logger.traceDetail(clsnm + "mkdir, directory doesn't exist, will create it, uri=" + uri);
                }
                // Attempt to create a directory with an HTTP_PUT.
                final Object hconn = hcpRest.openHttpConnection(uri, "PUT");
                if (lg) {
                    logger.traceDetail(clsnm + "mkdir, opened the URL connection for PUT");
                }
                final int rc = hcpRest.getResponseCode(hconn);
                if (lg) {
                    logger.traceDetail(clsnm + "mkdir, response code: " + rc);
                }
                // 409 means the directory appeared between the HEAD and the PUT. It is not treated
                // as an error, but the method still returns false.
                if (rc == HttpURLConnection.HTTP_CONFLICT) {
                    // Directory already exists.
                    if (lg) {
                        logger.traceDetail(clsnm + "mkdir, directory already exist [HTTP_CONFLICT]");
                    }
                }
                else {
                    // Only 201 yields true.
                    if (rc == HttpURLConnection.HTTP_CREATED) {
                        if (lg) {
                            logger.traceDetail(clsnm + "mkdir, created new directory");
                        }
                        created = true;
                    }
                    else {
                        // Expecting conflict or created, got something different.
                        if (lg) {
                            logger.traceDetail(clsnm + "mkdir, unexpected response code on create: " + rc);
                        }
                        hcpRest.checkResponseStatusForConnect(hconn);
                    }
                }
            } finally {
                if (dur != null) {
                    dur.stop();
                }
            }
        }
        else {
            // Directory already exists.
            if (lg) {
                logger.traceDetail(clsnm + "mkdir, directory exists");
            }
        }
        return created;
    }

    /**
     * Create an HCP object, content only.
     * @param path          The complete REST path of the new object.
     * @param inStream      The input stream that reads from client.
     * @param retention     null, Date or Long
     * @return              true or false, true if the file was created,
     *                      false if is was not created, possibly because it already exists.
     */
    protected boolean create(String path, InputStream inStream, Object retention) {
        return create(path, inStream, retention, null);
    }

    /**
     * Create an HCP object.
     *
     * @param path          The complete REST path of the new object.
     * @param inStream      The input stream that reads from client.
     * @param retention     null, Date or Long
     * @param contentLength The content length, or null if not known.
     * @return              true or false, true if the file was created,
     *                      false if is was not created, possibly because it already exists.
     */
    protected boolean create(String path, InputStream inStream, Object retention, Long contentLength) {
        final boolean lg = logger.isDetailTraceEnabled();
        HcpPCHDuration dur = HcpPCHDuration.newFileInstance(pchEnabled, threadTracking,
                                                            pchGroupName, "File Create");
        // The path is encoded as one segment, and the retention query from
        // translateRetentionPeriod follows it.
        String uri = this.rootRestDirectory + encode(path);
        if (lg) {
            logger.traceDetail(clsnm + "create> uri=" + uri +
                               ", retention=" + retention +
                               ", contentLength=" + (contentLength == null ? "<null>" : contentLength));
        }
        // create the retention string.
        String retentionVal = translateRetentionPeriod(retention);
        if (lg) {
            logger.traceDetail(clsnm + "create, retentionVal=" + retentionVal);
        }
        uri = uri + retentionVal;
        boolean fileCreated = false;
        Object hconn = null;
        try {
            // contentLength may be null when the length is unknown. It is passed through
            // unchanged.
            hconn = hcpRest.openOutputHttpConnection(uri, "PUT", contentLength);
            if (lg) {
                logger.traceDetail(clsnm + "create, opened HTTP PUT");
            }
            hcpRest.doHttpRequest(hconn, inStream);
            if (lg) {
                logger.traceDetail(clsnm + "create, completed the HTTP request");
            }
            // 409 counts as success because the object already exists. Only 201 returns true, so
            // callers can tell a new write from an existing object.
            int[] success = {HttpURLConnection.HTTP_CREATED, HttpURLConnection.HTTP_CONFLICT};
            final int rc = hcpRest.checkResponseStatusForConnect(hconn, success);
            if (rc == HttpURLConnection.HTTP_CREATED) {
                fileCreated = true;
                if (lg) {
                    logger.traceDetail(clsnm + "create, created the file");
                }
            }
            // Stopped here on success and set to null so the finally block does not stop it again.
            // On an exception, the finally block stops it. On success, the timing excludes
            // consuming and closing the stream.
            if (dur != null) {
                dur.stop();
                dur = null;
            }
        } finally {
            if (dur != null) {
                dur.stop();
            }
            // Skipped when opening the connection failed, since there is nothing to close.
            if (hconn != null) {
                hcpRest.consumeAndCloseStream(hconn);
            }
        }
        return fileCreated;
    }

    /**
     * Delete an HCP object.
     *
     * @param path          The complete REST path of the existing object.
     * @param purge         If true, the object is deleted with purge=true. 
     */
    protected void delete(String path, boolean purge) {
        final boolean lg = logger.isDetailTraceEnabled();
        HcpPCHDuration dur = HcpPCHDuration.newFileInstance(pchEnabled, threadTracking,
                                                            pchGroupName, "File Delete");
        String uri = this.rootRestDirectory + encode(path);
        if (lg) {
            logger.traceDetail(clsnm + "delete> uri=" + uri + ", purge=" + purge);
        }
        Object hconn = null;
        try {
            // purge is the only query on a delete. No index setting is added.
            if (purge) uri = uri + "?purge=true";
            hconn = hcpRest.openInputHttpConnection(uri, "DELETE");
            if (lg) {
                logger.traceDetail(clsnm + "delete, opened HTTP DELETE");
            }
            hcpRest.doHttpRequest(hconn, null);
            if (lg) {
                logger.traceDetail(clsnm + "delete, completed the HTTP request");
            }
            hcpRest.checkResponseStatusForConnect(hconn);
            if (dur != null) {
                dur.stop();
                dur = null;
            }
        } finally {
            if (dur != null) {
                dur.stop();
            }
            hcpRest.consumeAndCloseStream(hconn);
        }
    }

    /**
     * Alter an HCP object retention.
     *
     * @param path          The complete REST path of the existing object.
     * @param newRd         New retention date
     */
    protected void alter(String path, Date newRd) {
        final boolean lg = logger.isDetailTraceEnabled();
        HcpPCHDuration dur = HcpPCHDuration.newFileInstance(pchEnabled, threadTracking,
                                                            pchGroupName, "File Alter Retention");
        String uri = this.rootRestDirectory + encode(path);
        if (lg) {
            logger.traceDetail(clsnm + "alter> uri=" + uri +
                               ", newRd=" + newRd);
        }
        // create the retention string.
        String retention = translateRetentionPeriod(newRd);
        if (lg) {
            logger.traceDetail(clsnm + "alter, retention=" + retention);
        }
        uri = uri + retention;
        Object hconn = null;
        try {
            hconn = hcpRest.openInputHttpConnection(uri, "POST");
            if (lg) {
                logger.traceDetail(clsnm + "alter, opened HTTP POST");
            }
            hcpRest.doHttpRequest(hconn, null);
            if (lg) {
                logger.traceDetail(clsnm + "alter, completed the HTTP request");
            }
            hcpRest.checkResponseStatusForConnect(hconn);
            if (dur != null) {
                dur.stop();
                dur = null;
            }
        } finally {
            if (dur != null) {
                dur.stop();
            }
            hcpRest.consumeAndCloseStream(hconn);
        }
    }

    /**
     * Set or release and HCP object retention hold.
     *
     * @param path          The complete REST path of the existing object.
     * @param flag          If true, the retention hold is placed,
     *                      else removed.
     */
    protected void retentionHold(String path, boolean flag) {
        final boolean lg = logger.isDetailTraceEnabled();
        HcpPCHDuration dur = HcpPCHDuration.newFileInstance(pchEnabled, threadTracking,
                                                            pchGroupName, "File Set/Release Retention Hold");
        String uri = this.rootRestDirectory + encode(path);
        if (lg) {
            logger.traceDetail(clsnm + "retentionHold> uri=" + uri +
                               ", flag=" + flag);
        }
        // create the retention string.
        String retention = "?hold=" + (flag ? "true" : "false");
        if (lg) {
            logger.traceDetail(clsnm + "retentionHold, retention=" + retention);
        }
        uri = uri + retention;
        Object hconn = null;
        try {
            hconn = hcpRest.openInputHttpConnection(uri, "POST");
            if (lg) {
                logger.traceDetail(clsnm + "retentionHold, opened HTTP POST");
            }
            hcpRest.doHttpRequest(hconn, null);
            if (lg) {
                logger.traceDetail(clsnm + "retentionHold, completed the HTTP request");
            }
            hcpRest.checkResponseStatusForConnect(hconn);
            if (dur != null) {
                dur.stop();
                dur = null;
            }
        } finally {
            if (dur != null) {
                dur.stop();
            }
            hcpRest.consumeAndCloseStream(hconn);
        }
    }

    /**
     * Read content stored on an HCP server.
     * 
     * @param path          The complete REST path of the object to be read.
     * @param maximumSize   Size of buffer to return, 8192 if not positive.
     * @return              The buffer retrieved from the HCP server.  Can be null if no buffer was retrieved.
     */
    protected byte[] readFile(String path, int maximumSize) {
        final boolean lg = logger.isDetailTraceEnabled();
        String uri = this.rootRestDirectory + encode(path);
        // A non-positive size falls back to 8192 bytes.
        maximumSize = maximumSize <= 0 ? 8192 : maximumSize;
        if (lg) {
            logger.traceDetail(clsnm + "readFile> uri=" + uri + ", maximumSize=" + maximumSize);
        }
        final HcpPCHDuration dur = HcpPCHDuration.newFileInstance(pchEnabled, threadTracking,
                                                                  pchGroupName, "File Read");
        try {
            byte[] data = hcpRest.readAndClose(uri, maximumSize);
            if (lg) {
                logger.traceDetail(clsnm + "readFile, bytes read=" + (data == null ? "null" : Integer.valueOf(data.length)));
            }
            return data;
        } finally {
            if (dur != null) {
                dur.stop();
            }
        }
    }

    /**
     * Read content stored on an HCP server.
     * 
     * @param path          The complete REST path of the object to be read.
     * @param beginPos      The beginning index for reading.
     * @param maxSize       The maximum number of bytes to read.
     * @param buffer        The input buffer to place bytes read into.
     * 
     * @return              The number of bytes read as reported by the REST layer.
     */
    protected int read(String path, long beginPos, int maxSize, byte[] buffer) {
        final boolean lg = logger.isDetailTraceEnabled();
        String uri = this.rootRestDirectory + encode(path);
        if (lg) {
            logger.traceDetail(clsnm + "read> uri=" + uri +
                               ", beginPos=" + beginPos + ", maxSize=" + maxSize + ", buffer.length" + buffer.length);
        }
        final HcpPCHDuration dur = HcpPCHDuration.newFileInstance(pchEnabled, threadTracking,
                                                                  pchGroupName, "File Read");
        try {
            // beginPos and maxSize are passed to the REST layer unchanged.
            int bytesRead = hcpRest.readAndClose(uri, beginPos, maxSize, buffer);
            if (lg) {
                logger.traceDetail(clsnm + "read returning bytesRead=" + bytesRead);
            }
            return bytesRead;
        } finally {
            if (dur != null) {
                dur.stop();
            }
        }
    }

    /**
     * Encode the URI.
     * @param path Input string.
     * @return     The encoded String, or the input if encoding failed.
     */
    private String encode(String path) {
        String ePath;
        try {
            // Form encoding turns "/" into "%2F" and a space into "+", so "a/b c" becomes
            // "a%2Fb+c" and the whole path is one segment. UTF-8 is always supported by the JVM,
            // so the fallback to the raw path is not reached in practice.
            ePath = URLEncoder.encode(path, "UTF-8");
            if (logger.isDetailTraceEnabled()) {
                logger.traceDetail(clsnm + "encode> path=" + path + ", encoded=" + ePath);
            }
        } catch (UnsupportedEncodingException e) {
            logger.warn(clsnm + "encode threw UnsupportedEncodingException, ignore and continue (" +
                        e.getLocalizedMessage() + ") " + "<" + path + ">");
            ePath = path;
        }
        return ePath;
    }

    /**
     * Translate the retention value into the query string for the request.
     * A null value yields only the index setting; a Long is taken as seconds
     * relative to now (0 means deletable); a Date is mapped to -1 (permanent),
     * -2 (indefinite), 0 (no minimum) or the formatted date.
     * 
     * @param retentionVal Date, Long or other
     * 
     * @return  the query string, "" if there is nothing to add.
     */
    private String translateRetentionPeriod(Object retentionVal) {
        String retention = "";
        // A null value adds only the index setting, which then starts the query with "?".
        if (retentionVal == null) {
            if (preventHcpIndexing) {
                retention = "?index=false";
                if (logger.isDetailTraceEnabled()) {
                    logger.traceDetail(clsnm + "translateRetentionPeriod, input=null, retention=" + retention);
                }
            }
            return retention;
        }
        else if (retentionVal instanceof Long) {
            long retentionSeconds = ((Long)retentionVal).longValue();
            // 0 asks for a deletable object. Any other value, including a negative one, is an
            // offset in seconds from now. For example, now = 1,700,000,000 and 86,400 give
            // "?retention=1700086400".
            if (retentionSeconds == 0) {
                //Asking for deletable type
                retention = "?retention=0";
            }
            else {
                // inform the retention period (epoc).
                long rp = (System.currentTimeMillis() / 1000) + retentionSeconds;
                retention = "?retention=" + rp;
            }
        }
        else if (retentionVal instanceof Date) {
            Date retentionDate = (Date)retentionVal;
            // The special dates are checked before formatting, so they map to -1, -2 and 0 rather
            // than to a formatted date string.
            if (RetentionHelper.isPermanentDate(retentionDate)) {
                retention = "?retention=-1";
            }
            else if (RetentionHelper.isIndefiniteDate(retentionDate)) {
                retention = "?retention=-2";
            }
            else if (RetentionHelper.isNoMinimumDate(retentionDate)) {
                retention = "?retention=0";
            }
            else {
                // Formats with a numeric zone offset, the same pattern HcpDocument parses.
                retention = "?retention=" + encode(this.dtParser.format(retentionVal));
            }
        }
        // Appended with "&" because the Long and Date branches have already started the query with
        // "?".
        if (preventHcpIndexing) {
            retention += "&index=false";
        }
        if (logger.isDetailTraceEnabled()) {
            logger.traceDetail(clsnm + "translateRetentionPeriod, input=" + retentionVal + ", retention=" + retention);
        }
        return retention;
    }

}
