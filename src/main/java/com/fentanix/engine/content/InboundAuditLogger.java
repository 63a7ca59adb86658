package com.fentanix.engine.content;

import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.util.J2EEServerUtil;
import com.fentanix.engine.util.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * This class is used to audit the files deleted from the inbound directory. It
 * also rolls the log file when it reaches maximum size.
 * 
 */
public class InboundAuditLogger
{
    /** P8 logger */
    private static Logger logger = Logger.getLogger(InboundAuditLogger.class,
        SubSystem.ContentStorage);
    /** The server name for logging */
    private static String serverName = J2EEServerUtil.getInstance().getServerInstanceName();
    /** The default max log size */
    private static long DEFAULT_MAX_LOG_SIZE = 100 * 1024 * 1024;
    /** Number of audit files */
    private static int DEFAULT_MAX_BACKUPS = 5;
    /** The audit file name */
    private static String AUDIT_FILE_NAME = "p8_inbound_cleanup.log";
    /** The file header column labels */
    static final String fileHeader =
            "delete date, create date, server, directory, file name, file size";
    /** The date formatter to use */
    public static final ThreadLocal<DateFormat> dateFormatter =
            new ThreadLocal<DateFormat>()
            {
                @Override
                protected DateFormat initialValue()
                {
                    // The literal 'Z' in the pattern is only correct because the zone is UTC.
                    TimeZone utcTz = TimeZone.getTimeZone("GMT+00");
                    // Each thread gets its own formatter, because SimpleDateFormat is not
                    // thread-safe.
                    DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                    df.setTimeZone(utcTz);
                    return df;
                }
            };

    /** The P8 system directory, used to write the audit file */
    private File systemDir;
    /** The inbound directory, used for the audit record */
    private File inboundDir;
    /** The audit file's name, fully qualified */
    private String inboundAuditFileName = null;
    /** The max size the audit log should reach before rolling to a new file */
    private long auditLogMaxSize = DEFAULT_MAX_LOG_SIZE;
    /** The number of audit files */
    private int auditLogMaxFiles = DEFAULT_MAX_BACKUPS;
    /** Writer to write the audit entries */
    private PrintWriter auditWriter = null;
    
    /**
     * Creates the audit logger, rolling the log if it has reached max size, and
     * creating a new audit log if one does not exist.
     * 
     * @param systemDir the P8 system directory where the audit log will be
     *            written
     * @param inboundDir the inbound directory, used in the audit entries written
     * 
     * @throws IOException
     */
    public InboundAuditLogger(File systemDir, File inboundDir) throws IOException
    {
        this.systemDir = systemDir;
        this.inboundDir = inboundDir;

        // Config values replace the defaults of 100 MiB (104857600 bytes) and 5 backups.
        auditLogMaxSize =
                ConfigValueLookup.getValueAsLong("Content.InboundAuditLogMaxSize",
                    DEFAULT_MAX_LOG_SIZE);
        auditLogMaxFiles =
                ConfigValueLookup.getValueAsInt("Content.InboundAuditLogMaxFiles",
                    DEFAULT_MAX_BACKUPS);
        inboundAuditFileName = systemDir.getPath() + File.separator + AUDIT_FILE_NAME;
        File inboundAuditFile = new File(inboundAuditFileName);
        // The size is checked only here, so the log can grow past auditLogMaxSize until the next
        // logger is created.
        if (inboundAuditFile.exists() && (inboundAuditFile.length() > auditLogMaxSize)) {
            rollLogs();
        }

        boolean newLogFile = false;
        // After a successful roll the file is gone, so a fresh file with the header is created. If
        // the rename failed, appending continues without a new header.
        if (!inboundAuditFile.exists()) {
            if (logger.isDetailTraceEnabled()) {
                logger.traceDetail("ContentQueueDirectoryCleanUp.inboundAuditLogger: Creating new inbound audit log "
                    + inboundAuditFile.getPath());
            }
            inboundAuditFile.createNewFile();
            newLogFile = true;
        }
        // Opened in append mode with the platform default charset.
        auditWriter = new PrintWriter(new OutputStreamWriter(new FileOutputStream(inboundAuditFile,
            true), Charset.defaultCharset()));

        if (newLogFile) {
            auditWriter.println(InboundAuditLogger.fileHeader);
        }
    }
    
    /**
     * Log a deleted file to the audit log, appending one line at the end of the file.
     * 
     * @param file the file to log
     */
    public void logDelete(File file)
    {
        // After close() this silently records nothing.
        if (auditWriter == null) {
            return;
        }

        StringBuffer line =
                new StringBuffer(dateFormatter.get().format(new java.util.Date()));
        line.append(",");
        // File.lastModified and File.length return 0 for a missing file, so log before deleting.
        // Columns follow the fileHeader order.
        line.append(dateFormatter.get().format(new java.util.Date(file.lastModified())));
        line.append(",");
        line.append(serverName);
        line.append(",");
        line.append(inboundDir.getName());
        line.append(",");
        line.append(file.getName());
        line.append(",");
        line.append(file.length());
        auditWriter.println(line.toString());
        // Flushed per entry so records reach the file without waiting for close().
        auditWriter.flush();
    }

    /**
     * Roll the audit log files by removing the oldest log file and renaming the log
     * files. For the example of a 'p8_inbound_cleanup.log' file name and a default of
     * five max log files, the order will be:
     *
     *  p8_inbound_cleanup.log.5     -> deleted
     *  p8_inbound_cleanup.log.4     -> p8_inbound_cleanup.log.5
     *  p8_inbound_cleanup.log.3     -> p8_inbound_cleanup.log.4
     *  p8_inbound_cleanup.log.2     -> p8_inbound_cleanup.log.3
     *  p8_inbound_cleanup.log.1     -> p8_inbound_cleanup.log.2
     *  p8_inbound_cleanup.log       -> p8_inbound_cleanup.log.1
     *
     * @throws IOException
     */
    private void rollLogs() throws IOException 
    {
        if (logger.isDetailTraceEnabled()) {
            logger.traceDetail("ContentQueueDirectoryCleanUp.rollAuditLogs");
        }

        // Roll the logs by deleting the oldest, then renaming
        for (int i = auditLogMaxFiles; i > 0; i--) {
            // Highest suffix first, so each rename target has already been vacated. With
            // auditLogMaxFiles of zero or less this loop is skipped.
            File auditLog = new File(inboundAuditFileName + "." + i);
            if (auditLog.exists()) {
                if (i == auditLogMaxFiles) {
                    if (logger.isDetailTraceEnabled()) {
                        logger.traceDetail("ContentQueueDirectoryCleanUp.rollAuditLogs: Deleting oldest audit log "
                            + auditLog.getPath());
                    }
                    auditLog.delete();
                } else {
                    File rollAuditLog = new File(inboundAuditFileName + "." + (i + 1));
                    if (logger.isDetailTraceEnabled()) {
                        logger.traceDetail("ContentQueueDirectoryCleanUp.rollAuditLogs: Renaming audit log "
                            + auditLog.getPath() + " to " + rollAuditLog.getPath());
                    }
                    // The results of renameTo and delete are not checked; a failure leaves that
                    // file in place.
                    auditLog.renameTo(rollAuditLog);
                }
            }
        }

        // Now roll the current log, the newest one
        File auditLog = new File(inboundAuditFileName);
        if (auditLog.exists()) {
            File rollAuditLog = new File(inboundAuditFileName + ".1");
            if (logger.isDetailTraceEnabled()) {
                logger.traceDetail("ContentQueueDirectoryCleanUp.rollAuditLogs: Renaming audit log "
                    + auditLog.getPath() + " to " + rollAuditLog.getPath());
            }
            // Runs last, after .1 has been moved to .2.
            auditLog.renameTo(rollAuditLog);
        }
    }

    /**
     * Close the audit logger and associated writer
     */
    public void close() 
    {
        try {
            if (auditWriter != null) {
                if (logger.isDetailTraceEnabled()) {
                    logger.traceDetail("ContentQueueDirectoryCleanUp.inboundAuditLogger: Closing inbound audit log "
                        + inboundAuditFileName);
                }
                auditWriter.flush();
                auditWriter.close();
            }
        } catch (Exception e) {
            logger.warn("Unabled to close inbound audit logger " + inboundAuditFileName, e);
        } finally {
            // Nulled even if close throws, so later calls to close or logDelete do nothing.
            auditWriter = null;
        }
    }

    /**
     * Delegate method for the close method, to catch any missed handles to this
     * InboundAuditLogger object.
     * 
     * @throws Throwable
     */
    @Override
    protected void finalize()
            throws Throwable
    {
        try {
            // Fallback for loggers that are never closed explicitly.
            close();
        } finally {
            super.finalize();
        }
    }
}
