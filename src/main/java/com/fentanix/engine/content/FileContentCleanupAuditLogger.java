package com.fentanix.engine.content;

import com.fentanix.engine.util.J2EEServerUtil;
import com.fentanix.engine.util.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Date;

/**
 * FileContentCleanupAuditLogger logs content file repair actions to a CSV file.
 */
public class FileContentCleanupAuditLogger 
{
	/**
	 * The server name is resolved once, when the class loads, and every instance shares it.
	 */
	private static String serverName = J2EEServerUtil.getInstance().getServerInstanceName();
	
	/**
	 * Relative file name of our audit log under the FCA's system subdirectory
	 */
	private static String AUDIT_FILE_NAME = "p8_content_cleanup.log";

	// file header/column names
	static final String fileHeader = "repair date, create date, server, previous file name, repaired file name, file size";

	private String contentDir;
	private String contentAuditFileName = null;
	private Logger logger = null;   // we get a reference to log to to ensure our
									// output goes to the same location
	private String taskName = null;
	/**
	 * When no repaired file is given, the repaired-file column shows one of these two values,
	 * depending on whether deletion is enabled.
	 */
	private static final String DELETE_DISABLED = "SHOULD DELETE"; // dry-run
	private static final String DELETE_ENABLED = "DELETED"; // actual deletion
	private String deleteMode = DELETE_ENABLED;
	private PrintWriter auditWriter = null;

	/**
	 * Constructor. Throws IOException if the file does not exist and cannot be
	 * created, or if it exists but cannot be accessed and appended to,
	 * 
	 * @param rootDirectoryPath
	 *            - FCA root directory
	 * @param logger
	 *            - logger used for trace and warning output
	 * @param taskName
	 *            - content task name to include in logs
	 * @param deleteEnabled
	 *            flag - true if files are actually deleted
	 * @throws IOException
	 */
	public FileContentCleanupAuditLogger(String rootDirectoryPath, Logger logger, String taskName, boolean deleteEnabled) throws IOException
	{

		// normalizePath strips this prefix from logged paths.
		this.contentDir = rootDirectoryPath + File.separator + FileContentAreaCreator.CONTENT_DIR;
		this.logger = logger;
		this.taskName = taskName;
		
		if (deleteEnabled) {
			this.deleteMode = DELETE_ENABLED;
		} else {
			this.deleteMode = DELETE_DISABLED;
		}

		this.contentAuditFileName = rootDirectoryPath + 
									File.separator + 
									FileContentAreaCreator.SYSTEM_DIR +
									File.separator + 
									AUDIT_FILE_NAME;

		// setup the file for appending. If this file doesn't exist, create it
		// and write our header row before setting auditWriter.

		File contentAuditFile = new File(this.contentAuditFileName);
		// The header is written only when the file is new. An existing log is opened in append
		// mode, so its header and rows are kept.
		if (!contentAuditFile.exists())
		{
			if(logger.isDetailTraceEnabled())
			{
				logger.traceDetail(this.taskName + ": Creating new content audit log " + contentAuditFile.getPath());
			}

			contentAuditFile.createNewFile();
			// This writer starts at the beginning of the file, which was created just above and is
			// empty.
			this.auditWriter = new PrintWriter(contentAuditFile, "UTF-8");
			// write the header
			this.auditWriter.println(fileHeader);
			this.auditWriter.flush();
		} else {
			FileOutputStream fos = new FileOutputStream(contentAuditFile, true);
			OutputStreamWriter outstrmWriter = new OutputStreamWriter(fos, "UTF-8");
			this.auditWriter = new PrintWriter(outstrmWriter);
		}
	}

	/**
	 * 
	 * @param oldFile
	 *            - the file to recover/repair.
	 * @param newFile (could be null)
	 * @param size (-1 means unknown) 
	 * @param fileCreateTime 
	 *            - time of the file created in ms
	 */
	public void logRepair(File oldFile, File newFile, long size, long fileCreateTime)
	{
		// After close() the writer is null, so later calls do nothing.
		if (auditWriter == null)
		{
			// we couldn't start logging, just return
			return;
		}

		String oldPath = this.normalizePath(oldFile);
		String newPath = deleteMode;
		if (newFile != null) {
			newPath = normalizePath(newFile);
		}

		// build the line
		StringBuffer line = new StringBuffer(InboundAuditLogger.dateFormatter.get().format(new Date()));
		line.append(",");
		line.append(InboundAuditLogger.dateFormatter.get().format(new Date(fileCreateTime)));
		line.append(",");
		line.append(serverName);
		line.append(",");
		line.append(oldPath);
		line.append(",");
		line.append(newPath);
		line.append(",");
		// Fields are written unquoted, in the order of fileHeader. A size of -1 means unknown and
		// is written as -1.
		line.append(size);

		// write the line
		auditWriter.println(line.toString());
		// Each row is flushed so it reaches the file even if close() is never called.
		auditWriter.flush();
	}

	/**
	 * Helper to normalize a path: removes the leading FCA content directory
	 * that matches the root directory used in this task run.
	 * 
	 * @param path
	 * @return normalizedPath
	 */
	private String normalizePath(File path)
	{
		// remove FCA root directory content portion if matches current FCA
		// context
		String origPath = path.getPath();
		int origPathStartIdx = 0;
		if (origPath.startsWith(contentDir))
		{
			// The + 1 drops the separator after the content directory. For example,
			// "/fca/content/FN1/a" becomes "FN1/a". The match is textual on getPath(), so a
			// differently spelled path is logged whole.
			origPathStartIdx = contentDir.length() + 1;
		}
		String normalizedPath = origPath.substring(origPathStartIdx);

		return normalizedPath;
	}

	/**
	 * This must be called when we're finished using this object to flush and
	 * close the audit log.
	 */
	public void close() 
	{
		try
		{
			if (this.auditWriter != null)
			{
				if(logger.isDetailTraceEnabled())
				{
					logger.traceDetail(this.taskName + ".contentAuditLogger: Closing content audit log " + this.contentAuditFileName);
				}

				this.auditWriter.flush();
				this.auditWriter.close();
			}
		}
		catch (Exception e)
		{
			logger.warn(this.taskName + ": Unabled to close content audit logger " + this.contentAuditFileName, e);
		}
		finally
		{
			// Clearing the writer makes repeated close() calls harmless and turns logRepair into a
			// no-op.
			this.auditWriter = null;
		}
	}

	/**
	 * Callback from the Garbage Collector when discarding this object to close
	 * auditWriter.
	 * 
	 */
	@Override
	protected void finalize() throws Throwable
	{
		try
		{
			// This closes the log if the caller never did.
			this.close();
		}
		finally
		{
			super.finalize();
		}
	}
}
