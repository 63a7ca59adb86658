/*
 * Appends one CSV row per deleted staging file to an audit log in the given system directory,
 * creating the file with a header row when it does not yet exist. The constructor opens the file
 * for appending, logDelete writes and flushes a row, and close flushes and drops the writer, after
 * which logDelete does nothing. finalize calls close for an instance that was never closed.
 */
package com.fentanix.engine.content;

import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.util.J2EEServerUtil;
import com.fentanix.engine.util.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.util.Date;

/*
 * Audit Logger for staging cleanup file deletions
 */

public class StagingCleanupAuditLogger {

	private static Logger logger = Logger.getLogger(StagingCleanupAuditLogger.class, SubSystem.ContentStorage);
	
	/**
	 * Resolved once when the class loads and shared by every instance.
	 */
	private static String serverName = J2EEServerUtil.getInstance().getServerInstanceName();
	
	// audit file on system dir
	private static String AUDIT_FILE_NAME = "p8_staging_cleanup.log";
	
	/**
	 * Column order must match the order in which logDelete appends its fields.
	 */
	static final String fileHeader = "delete date, create date, server, directory, file name, file size";
	
	private File systemDir;
	private String stagingDirName;
	
	private String stagingAuditFileName = null;
	private PrintWriter auditWriter = null;
	
	public StagingCleanupAuditLogger(File systemDir,  String stagingDirName) throws IOException {
		
		this.systemDir = systemDir;
		this.stagingDirName = stagingDirName;
		// For example, systemDir /data/sys gives /data/sys/p8_staging_cleanup.log.
		this.stagingAuditFileName = systemDir.getPath() + File.separator + StagingCleanupAuditLogger.AUDIT_FILE_NAME;

		// make sure it exixsts
		boolean newLogFile = false;
		File stagingAuditFile = new File(this.stagingAuditFileName);
		if ( ! stagingAuditFile.exists() )
		{
			if (logger.isDetailTraceEnabled()) {
				logger.traceDetail("StagingCleanup: Creating new staging audit log " + stagingAuditFile.getPath());
			}
			stagingAuditFile.createNewFile();
			// The header is written only when this constructor created the file, so reopening an
			// existing log appends rows without a second header.
			newLogFile = true;
		}
		// open it and write header
		auditWriter = new PrintWriter(
				new OutputStreamWriter(new FileOutputStream(stagingAuditFile, true), Charset.defaultCharset()) );
		if (newLogFile) {
			// Write header
			auditWriter.println(fileHeader);
		}
	}
	
	public void logDelete(File file) {
		if (this.auditWriter == null) {
			return;
		}
		// Call this before the file is deleted: for a missing file, lastModified and length return
		// 0, so the row would show the epoch and size 0.
		StringBuffer line = new StringBuffer(InboundAuditLogger.dateFormatter.get().format(new Date()));
		line.append(",");
		line.append(InboundAuditLogger.dateFormatter.get().format(new Date(file.lastModified())));
		line.append(",");
		// server that did the delete
		line.append(StagingCleanupAuditLogger.serverName);
		line.append(",");
		line.append(this.stagingDirName);
		line.append(",");
		line.append(file.getName());
		line.append(",");
		line.append(file.length());
		this.auditWriter.println(line.toString());
		// Flushing each row puts it in the file even if close never runs.
		this.auditWriter.flush();
	}
	
	public void close() {
		
		// just incase
		try
		{
			if ( this.auditWriter != null ){
				if (logger.isDetailTraceEnabled()) {
					logger.traceDetail("StagingCleanup.stagingAuditLogger: Closing staging audit log " + this.stagingAuditFileName);
				}
				auditWriter.flush();
				auditWriter.close();
			}
		}
		catch (Exception e)
		{
			// not the end of the world here...
	        logger.warn("StagingCleanup: Unabled to close staging audit logger " + this.stagingAuditFileName, e);
		}
		finally
		{
			// Nulling the writer in finally turns later logDelete calls into no-ops and makes a
			// repeated close harmless.
			this.auditWriter = null;
		}
	}
	
	@Override
	protected void finalize() throws Throwable {
		// Close file handle and log
		try
		{
			this.close();
		}
		finally
		{
			// continue up the call stack
			super.finalize();
		}
	}
	
}
