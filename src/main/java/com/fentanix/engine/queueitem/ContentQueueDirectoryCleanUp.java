package com.fentanix.engine.queueitem;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.smm.PCH;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.apiimpl.util.ContentSignature;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.content.AdvancedContentArea;
import com.fentanix.engine.content.BaseContentArea;
import com.fentanix.engine.content.ContentConfigHelper;
import com.fentanix.engine.content.ContentStorage;
import com.fentanix.engine.content.DatabaseContentArea;
import com.fentanix.engine.content.FileContentArea;
import com.fentanix.engine.content.FileDelete;
import com.fentanix.engine.content.FixedContentArea;
import com.fentanix.engine.content.InboundAuditLogger;
import com.fentanix.engine.content.InboundFileLister;
import com.fentanix.engine.content.RollFwdQueue;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.dbpersist.DBContext;
import com.fentanix.engine.dbpersist.DBInBindingList;
import com.fentanix.engine.dbpersist.DBResult;
import com.fentanix.engine.dbpersist.DBStatement;
import com.fentanix.engine.dbpersist.DBStatementSelect;
import com.fentanix.engine.gcd.GCDAttributeId;
import com.fentanix.engine.gcd.GCDHelper;
import com.fentanix.engine.gcd.GCDObject;
import com.fentanix.engine.util.Logger;
import com.fentanix.pch.Duration;
import com.fentanix.pch.Meter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;

/**
 * This task is used to clean up the abandoned files in the inbound queue directory. A lock file in the system
 * directory keeps multiple engine servers from cleaning up the same inbound directory at the same time.
 * 
 * @see ContentCleanUp
 */
public class ContentQueueDirectoryCleanUp extends ContentCleanUp {
	/**
	 * This task's name
	 */
	public static final String TASK_NAME = "ContentQueueDirectoryCleanUp";
	// Lock file name prefix
	private final static String INBOUND_LOCK_PREFIX = "InboundLock_";
	/**
	 * Any file whose name starts with the prefix counts as an inbound lock file, whatever its
	 * directory.
	 */
	private static FilenameFilter inboundLockFileFilter = new FilenameFilter() {

		@Override
		public boolean accept(File dir, String name) {
			if (!name.startsWith(INBOUND_LOCK_PREFIX))
				return false;
			return true;
		}

	};

	// Default delay in milliseconds between attempts to acquire the inbound directory lock
	private static final long DEFAULT_ACQUIRE_LOCK_DELAY = 15000L;
	// Default delay in milliseconds between attempts to cleanup the inbound directory
	private static final long DEFAULT_CHECK_LOCK_DELAY = 600000L;

	// Indicates whether delete confirmation computes the file signature for each candidate file
	private boolean confirmDeletedUsingSignature = false;
	// The max number of files we query and confirm at a time
	private int confirmDeletedFilesPerSelect = 25;

	// Instrumentation points
	private Duration confirmContentQueue = null;
	/**
	 * Set only when signature confirmation is enabled; otherwise it stays null and computing the
	 * signature is not timed.
	 */
	private Duration computeSignature = null;

	/**
	 * This class's logger
	 */
	private static Logger logger = Logger.getLogger(ContentQueueDirectoryCleanUp.class, SubSystem.ContentStorage);

	/**
	 * Execute the cleanup logic
	 * 
	 * @param id
	 *            identifier passed in when the cleanup task was added to the caretaker thread, the ObjectStore ID
	 * @param name
	 *            name passed in when the cleanup task was added to the caretaker thread
	 */
	@Override
	protected void executeCleanup(Id id, String name) {
		if (logger.isTimerTraceEnabled()) {
			logger.traceDetail("Content.ConfirmDeletedUsingSiSignature =" + confirmDeletedUsingSignature + ", "
					+ "Content.ConfirmDeletedFilesPerQuery" + " =" + confirmDeletedFilesPerSelect + ", "
					+ "Content.DelaySecondsCleanupBeforeDelete" + " =" + delaySecondsCleanupBeforeDelete);
		}

		Meter running = null;
		Duration duration = null;

		try {
			if (logger.isDetailTraceEnabled()) {
				logger.traceDetail("ContentQueueDirectoryCleanUp.execute OsId=[" + id + "] " + name);
			}

			// Get a list of content storage areas for the client's object store
			Iterator iter = ContentStorage.getContentAreaList(id).iterator();
			while (iter.hasNext() && !shouldStop()) {
				// Clean up an existing inbound directory, if present
				BaseContentArea ca = (BaseContentArea) iter.next();
				// The continue skips the fixed content temp directory step below as well, so
				// advanced areas get no cleanup at all.
				if (ca instanceof AdvancedContentArea) {
					if (logger.isDetailTraceEnabled())
						logger
								.traceDetail("ContentQueueDirectoryCleanUp ignore advanced area: "
										+ ca.getStorageAreaId());
					continue;
				}
				String dirName = ca.getInboundDirectory();
				File dir = new File(dirName);

				if (logger.isDetailTraceEnabled()) {
					logger.traceDetail("ContentQueueDirectoryCleanUp processing: " + dirName);
				}

				// enable use of SiS method for confirming that file to delete is not referenced
				String sisTableName = ca.getRefcountTableName();
				boolean sisContent = (sisTableName != null);

				// set optional instrumentation points
				if (PCH.isRunning) {
					running = PCH.lookupMeterByServerCategory("Inbound Directory Cleanup", ca.getStorageArea()
							.get_DisplayName(), "Cleanup Thread Running");
					running.setValue(1);
					duration = PCH.lookupDurationByServerCategory("Inbound Directory Cleanup", ca.getStorageArea()
							.get_DisplayName(), "Process Folder: " + dirName, "Duration");
					duration.start();
					filesExamined = PCH.lookupEventByServerCategory("Inbound Directory Cleanup", ca.getStorageArea()
							.get_DisplayName(), "Files Examined");
					filesAccepted = PCH.lookupEventByServerCategory("Inbound Directory Cleanup", ca.getStorageArea()
							.get_DisplayName(), "Files Accepted");
					filesDeleted = PCH.lookupEventByServerCategory("Inbound Directory Cleanup", ca.getStorageArea()
							.get_DisplayName(), "Files Deleted");
				}

				File systemDir = new File(ca.getSystemDirectory());

				// Make sure no other thread is performing cleanup in this folder
				if (!dir.isDirectory() || isLocked(systemDir)) {
					if (logger.isDetailTraceEnabled())
						logger
								.traceDetail("ContentQueueDirectoryCleanUp: Inbound directory is locked by a different server in "
										+ systemDir.getPath());
				} else {
					long currentTime = System.currentTimeMillis();
					long expireTime = currentTime + cleanupInterval;
					// try to acquire lock
					if (true == acquireLock(systemDir, expireTime, false)) {
						boolean deleteConfirmationNeeded = true;
						int inboundDirectories = 0;

						// Only file and fixed content areas report inbound sub-directories; any
						// other area keeps 0 and is cleaned as one directory.
						if (ca instanceof FileContentArea) {
							FileContentArea fca = (FileContentArea) ca;
							inboundDirectories = fca.getInboundDirectories();
						}
						if (ca instanceof FixedContentArea) {
							FixedContentArea fca = (FixedContentArea) ca;
							inboundDirectories = fca.getInboundDirectories();
						}

						// database content areas need no content queue confirmation
						if (ca instanceof DatabaseContentArea) {
							deleteConfirmationNeeded = false;
						}

						// set optional instrumentation points
						if (PCH.isRunning && deleteConfirmationNeeded) {
							confirmContentQueue = PCH.lookupDurationByServerCategory("Inbound Directory Cleanup", ca
									.getStorageArea().get_DisplayName(), "Delete Confirmation", "Duration");
							if (confirmDeletedUsingSignature) {
								computeSignature = PCH.lookupDurationByServerCategory("Inbound Directory Cleanup", ca
										.getStorageArea().get_DisplayName(), "Compute File Signature", "Duration");
							}
						}

						try {
							doCleanup(dir, systemDir, ca.getDeleteMethod(), deleteConfirmationNeeded,
									inboundDirectories, sisContent);

							// Extend the lock lease for another cleanup interval
							currentTime = System.currentTimeMillis();
							expireTime = currentTime + cleanupInterval;
							// The lease is renewed from the time cleanup finished, for one more
							// cleanupInterval.
							extendLease(currentTime, expireTime);
						} finally {
							setCurrentLockFile(null);
						}
					} else {
						if (logger.isDetailTraceEnabled())
							logger.traceDetail("ContentQueueDirectoryCleanUp: Unable to acquire inbound lock for "
									+ systemDir.getPath());
					}
				}
				// Release the current lock file before handling the fixed content temp directory
				setCurrentLockFile(null);

				// Clean up the temp directory of a CMOD fixed content device, if there is one

				String fcdTempDir = null;
				Id fcdId = ca.getFixedContentDeviceId();
				if (fcdId != null) {
					GCDObject fcdObj = GCDHelper.getObject(fcdId);
					if (fcdObj != null) {
						String actualClassName = fcdObj.getStringValue(GCDAttributeId.ACTUAL_CLASS_NAME, 0);
						// The class name is compared ignoring case; other device classes have no
						// temp directory cleaned here.
						if (actualClassName != null && actualClassName.compareToIgnoreCase("CMODFixedContentDevice") == 0) {
							fcdTempDir = ContentConfigHelper.getContentTempDir(fcdId);
						}
					}
				}
				if ((fcdTempDir != null) && (fcdTempDir.length() > 0)) {
					File fcdDir = new File(fcdTempDir);
					logger.traceDetail("ContentQueueDirectoryCleanUp processing: " + fcdTempDir);
					if (fcdDir.isDirectory() && !isLocked(fcdDir)) {
						// acquire lock so no other server cleans this directory at the same time
						long expireTime = System.currentTimeMillis() + cleanupInterval;
						if (true == acquireLock(fcdDir, expireTime, false)) {
							try {
								// The temp directory serves as its own system directory, so its
								// lock file lives there; no confirmation is done and there are no
								// sub-directories.
								doCleanup(fcdDir, fcdDir, ca.getDeleteMethod(), false, 0, sisContent);

							} finally {
								setCurrentLockFile(null);
							}
						}
					}
				}

				// Clean up resources
				if (running != null) {
					running.setValue(0);
					running = null;
				}

				if (duration != null) {
					duration.stop(true);
					duration = null;
				}

				computeSignature = null;
				confirmContentQueue = null;

				filesAccepted = null;
				filesDeleted = null;
				filesExamined = null;

				setCurrentLockFile(null);
			}
		} catch (Throwable t) {
			logger.error("ContentQueueDirectoryCleanUp thread failed to execute properly", t);
		} finally {
			// Always release the call context's resources
			CallState.getCallContext().close();
		}

		logger.traceDetail("ContentQueueDirectoryCleanUp thread ending, id=" + id + ", name=" + name);
	}

	/**
	 * Process all the files in a given directory performing cleanup on abandoned files
	 * 
	 * @param dir
	 *            new sub-directory to clean up
	 * @param systemDir
	 *            system directory where the inbound directory lock file resides
	 * @param deleteMethod
	 *            method used to delete the files
	 * @param deleteConfirmationNeeded
	 *            indicates whether the Content Queue table needs to be checked before deleting a file
	 * @param inboundDirectories
	 *            count of inbound directories to cleanup ("I0", "I1" ...)
	 * @param sisContent
	 *            whether the content area supports SiS or not
	 */
	private void doCleanup(File dir, File systemDir, int deleteMethod, boolean deleteConfirmationNeeded,
			int inboundDirectories, boolean sisContent) {

		// A count of 3 cleans I0, I1 and I2 under dir, all covered by the one lock in systemDir;
		// missing sub-directories are skipped.
		if (inboundDirectories > 0) {
			// process the inbound sub-directories I0, I1, ...
			for (int idx = 0; idx < inboundDirectories && !shouldStop(); idx++) {
				String ibPath = dir.getPath() + File.separatorChar + "I" + idx;
				File ibDir = new File(ibPath);
				if (ibDir.exists()) {
					doCleanup(ibDir, systemDir, deleteMethod, deleteConfirmationNeeded, sisContent);
				} else {
					logger.traceDetail("NOTICE: Inbound folder [" + ibPath + "] doesn't exist, ignored");
				}

			}
		} else {
			// only a single inbound location
			doCleanup(dir, systemDir, deleteMethod, deleteConfirmationNeeded, sisContent);
		}
	}

	/**
	 * Process all the files in a given directory performing cleanup on abandoned files
	 * 
	 * @param dir
	 *            new sub-directory to clean up
	 * @param systemDir
	 *            system directory where the inbound directory lock file resides
	 * @param deleteMethod
	 *            method used to delete the files
	 * @param deleteConfirmationNeeded
	 *            indicates whether the Content Queue table needs to be checked before deleting a file
	 * @param sisContent
	 *            whether the content area supports SiS or not
	 */
	private void doCleanup(File dir, File systemDir, int deleteMethod, boolean deleteConfirmationNeeded,
			boolean sisContent) {
		if (logger.isDetailTraceEnabled()) {
			logger.traceDetail("Performing cleanup of abandoned files on " + dir.getPath());
		}

		// Get the abandoned files
		InboundFileLister inboundLister = new InboundFileLister(dir, systemDir, fileLifetime);

		// *** NOTE ***
		// ALL code from this point moving forward MUST be sure to clean
		// up all resources allocated (i.e. locks, DB connections, etc)

		File[] files = null;
		try {
			files = inboundLister.listFiles();
		} catch (Throwable t) {
			// Mask the error so we can attempt the whole cleanup again next interval
			logger
					.error(
							"ContentQueueDirectoryCleanUp.doCleanup: unable to get directory listing for "
									+ dir.getName(), t);
			// A listing failure skips only this directory, leaving it for the next interval.
			return;
		}

		if (filesExamined != null)
			filesExamined.recordEvent(inboundLister.getFilesExamined());
		if (filesAccepted != null)
			filesAccepted.recordEvent(inboundLister.getFilesAccepted());

		// Handle zero results, or a lock that is no longer ours
		if (files == null || files.length <= 0 || !isValidLockFile(false)) {
			return;
		}

		if (logger.isDetailTraceEnabled()) {
			logger.traceDetail("ContentQueueDirectoryCleanUp.listFiles obtained " + files.length
					+ " candidate files");
		}

		// Optionally wait, then drop candidates whose timestamp changed in the meantime
		if (delaySecondsCleanupBeforeDelete > 0) {
			try {
				// An interrupt only shortens the wait; the timestamp re-check below still runs.
				Thread.sleep(delaySecondsCleanupBeforeDelete * 1000);
			} catch (InterruptedException ie) {
			}

			int removed = 0;
			for (int i = 0; i < files.length; i++) {
				if (files[i] != null) {
					// Delete only if file timestamp is still the same
					// otherwise remove file from candidate list and carry on
					long lastModified = files[i].lastModified();
					// A file is dropped if it was modified within fileLifetime milliseconds of
					// now. With a lifetime of 600000, a file changed 9 minutes ago gives now +
					// 60000, which is not older, so it is dropped. One changed 11 minutes ago
					// gives now - 60000 and stays a candidate.
					if ((lastModified + fileLifetime) >= System.currentTimeMillis()) {
						if (logger.isDetailTraceEnabled()) {
							logger.traceDetail("removing " + files[i].getName()
									+ " from candidate files. Timestamp was not stable.");
						}
						files[i] = null;
						removed++;
					}
				}
			}
			// allocate a smaller list of files
			if (removed > 0) {
				// The compacted array has no null entries, which confirmDeleteFileSiS relies on.
				int i = 0;
				int n = 0;
				File[] newFiles = new File[files.length - removed];
				for (i = 0; i < files.length; i++) {
					if (files[i] != null) {
						newFiles[n] = files[i];
						n++;
					}
				}
				files = newFiles;
			}
		}

		if (files == null || files.length <= 0) {
			return;
		}

		// Get a database connection to query all the abandoned files to ensure they are not referenced.
		// Be sure to close it before returning.
		DBContext dbContext = CallState.getCallContext().getDBContext(getTaskId());

		// Without a connection nothing can be confirmed, so no file is deleted in this interval.
		if (dbContext == null) {
			// No database connection available, so back out of inbound cleanup
			return;
		}

		// Set the array entry of every file still referenced in the database to null
		try {
			if (deleteConfirmationNeeded) {
				if (sisContent) {
					confirmDeleteFileSiS(dbContext, files);
				} else {
					for (int i = 0; i < files.length; i++) {
						if (files[i] != null && !confirmDeleteFile(dbContext, files[i], null)) {
							files[i] = null;
						}
					}
				}
			}
		} catch (Throwable t) {
			// Mask the error so we can attempt the whole cleanup again next interval
			logger.error("ContentQueueDirectoryCleanUp.doCleanup: failed to execute properly.  " + files.length
					+ " candidate abandoned files will be considered for removal at a later time.", t);
			return;
		} finally {
			try {
				// If closing fails, the return skips all deletes, even when confirmation
				// succeeded.
				dbContext.close();
			} catch (Exception dbe) {
				// Mask the error so we can attempt the whole cleanup again next interval
				logger.error("ContentQueueDirectoryCleanUp.doCleanup: got error trying to close db connection.  "
						+ files.length + " candidate abandoned files will be considered for removal at a later time.",
						dbe);
				return;
			}
		}

		// Confirm that we still hold the directory lock before deleting the files, since another engine server may
		// have taken it in the meantime.
		if (isValidLockFile(false)) {

			// Handle logging of deleted files
			boolean inboundAuditLogEnabled = ConfigValueLookup.getValueAsBoolean("Content.InboundAuditLogEnabled", true);
			InboundAuditLogger auditLogger = null;
			try {
				if (inboundAuditLogEnabled) {
					try {
						auditLogger = new InboundAuditLogger(systemDir, dir);
					} catch (Exception e) {
						// Without an audit logger, deletion still goes ahead, just unlogged.
						logger.warn("Could not create audit logger in " + systemDir + " for " + dir, e);
						auditLogger = null;
					}
				}

				// Go ahead and delete the files.
				for (int i = 0; i < files.length; i++) {
					if (files[i] != null) {
						if (logger.isDetailTraceEnabled()) {
							logger.traceDetail("ContentQueueDirectoryCleanUp deleting " + files[i].getName());
						}
						// Each failure is caught per file, so one bad delete does not stop the
						// rest.
						try {

							if (auditLogger != null) {
								// The audit entry is written before the delete, so it may name a
								// file whose delete then failed.
								auditLogger.logDelete(files[i]);
							}
							FileDelete.deleteFile(files[i].getCanonicalPath(), deleteMethod);
							if (filesDeleted != null)
								filesDeleted.recordEvent();
						} catch (Throwable t) {
							// Mask the error so we can attempt the whole cleanup again next interval
							logger.error(
									"ContentQueueDirectoryCleanUp.doCleanup: failed to delete abandoned file "
											+ files[i].getName(), t);
						}
					}
				}
			} finally {
				if (auditLogger != null) {
					auditLogger.close();
				}
			}
		}
	}

	/**
	 * Confirm that an inbound file can be deleted, i.e. that no row of the content queue table references it
	 * 
	 * @param dbContext
	 *            database context to use during processing
	 * @param candidateFile
	 *            inbound file to confirm
	 * @param computedObjectId
	 *            computed using SiS, or null
	 * @return true if file can be deleted, false otherwise (we got a valid row from CQ table)
	 */
	private boolean confirmDeleteFile(DBContext dbContext, File candidateFile, Id computedObjectId) {
		boolean exists = false;

		// The object id and the temp object id are taken from fixed positions in the file name
		String name = candidateFile.getName();
		// Bindings are added in placeholder order: the name's object id, then the optional
		// computed id, then the temp id as source_object_id.
		DBInBindingList inBinding = new DBInBindingList();
		// Characters 3 to 38 and 41 to 76 of the name are read as two 36-character ids. A name
		// shorter than 77 characters throws StringIndexOutOfBoundsException, which doCleanup
		// catches, skipping the directory.
		inBinding.add(new Id(name.substring(3, 39)));
		if (computedObjectId != null) {
			inBinding.add(computedObjectId);
		}
		inBinding.add(new Id(name.substring(41, 77)));

		String tableName = RollFwdQueue.getGlobalInstance().getTableName();
		DBStatementSelect sql = new DBStatementSelect(dbContext);
		try {
			if (confirmContentQueue != null) {
				confirmContentQueue.start();
			}
			sql.setFromClause(sql.getQualifiedDBObjectName(tableName));
			sql.setTopN(1);
			sql.addToSelectList("1");

			// check using ObjectId and source_object_id (temp object id)
			if (computedObjectId != null) {
				// A row matches if object_id equals either the id from the name or the id derived
				// from the file's signature.
				sql.setWhereClauseWithBindings("(object_id = ? OR object_id = ?) AND source_object_id = ?", inBinding);
			} else {
				sql.setWhereClauseWithBindings("object_id = ? AND source_object_id = ?", inBinding);
			}

			if (logger.isDetailTraceEnabled()) {
				logger.traceDetail("SQL: " + sql.toString() + ", File Name: " + name);
			}

			DBResult res = sql.execute();
			exists = res.nextRow();
		} finally {
			sql.close();
			if (confirmContentQueue != null) {
				confirmContentQueue.stop(true);
			}
		}

		if (logger.isDetailTraceEnabled()) {
			logger.traceDetail("confirmDeleteFile returning !exists= " + !exists);
		}
		// True only when no content queue row references the file, so a missing row means the file
		// may be deleted.
		return !exists;
	}

	/**
	 * Confirm which inbound files of a SiS content area can be deleted. Files still referenced in the content queue
	 * table are nulled out in the given array.
	 * 
	 * @param dbContext
	 *            database context to use during processing
	 * @param candidateFiles
	 *            array to update with invalid files nulled out
	 */
	private void confirmDeleteFileSiS(DBContext dbContext, File[] candidateFiles) {
		if (logger.isDetailTraceEnabled()) {
			logger.traceDetail("confirmDeleteFileSiS, candidateFiles.length: " + candidateFiles.length
					+ ", confirmDeletedUsingSignature: " + confirmDeletedUsingSignature
					+ ", confirmDeletedFilesPerSelect: " + confirmDeletedFilesPerSelect);

			// list the candidate files
			for (int i = 0; i < candidateFiles.length; i++) {
				logger.traceDetail("[" + i + "] " + candidateFiles[i].getPath());
			}

		}

		if (confirmDeletedUsingSignature) {
			// read each file and compute its signature to match with the ObjectId,
			// one call to confirmDeleteFile() per file

			for (int i = 0; i < candidateFiles.length; i++) {
				// Characters 3 to 38 of the name seed the signature, and that same id is matched
				// against object_id.
				Id objectId = new Id(candidateFiles[i].getName().substring(3, 39));
				Id computedObjectId = computeObjectIdFromFile(candidateFiles[i], objectId);
				// A file that cannot be read stays on disk; it is treated as still referenced.
				if (computedObjectId == null) {
					candidateFiles[i] = null;
				} else {
					if (!confirmDeleteFile(dbContext, candidateFiles[i], computedObjectId)) {
						candidateFiles[i] = null;
					}
				}
			}
		} else {
			// Query the content queue table by temp ObjectId, in batches
			int filesIndex = 0;
			while (filesIndex < candidateFiles.length) {
				if (confirmContentQueue != null) {
					confirmContentQueue.start();
				}
				HashMap cleanupFiles = new HashMap();
				DBStatement stmt = new DBStatement(dbContext);
				StringBuffer sql = new StringBuffer(1024);
				sql.append("SELECT object_id, source_object_id FROM ");
				sql.append(stmt.getQualifiedDBObjectName(RollFwdQueue.getGlobalInstance().getTableName()));
				sql.append(" WHERE source_object_id IN(?");

				// Each pass adds up to confirmDeletedFilesPerSelect temp ids to one IN list, so 60
				// candidates at the default of 25 give three queries of 25, 25 and 10 bindings.
				// The setting must be at least 1, otherwise filesIndex never advances and the
				// outer while never ends.
				for (int i = 0; i < confirmDeletedFilesPerSelect; i++) {
					// Every entry must be non-null here. doCleanup compacts the array before this
					// call, so nulls from the timestamp check never reach it.
					InboundCleanupFile cleanupFile = new InboundCleanupFile(candidateFiles[filesIndex], filesIndex);
					// build hashmap referred to later
					cleanupFiles.put(cleanupFile.getTempObjectId(), cleanupFile);

					// add next in-binding to query
					if (i > 0) {
						sql.append(",?");
					}
					stmt.addInBinding(cleanupFile.getTempObjectId());

					if (logger.isDetailTraceEnabled()) {
						logger.traceDetail("cleanupFile: " + cleanupFile.toString());
					}
					filesIndex++;
					if (filesIndex >= candidateFiles.length) {
						break;
					}
				}
				sql.append(")");

				if (logger.isDetailTraceEnabled()) {
					logger.traceDetail("confirmDeleteFileSiS, SQL statement: " + sql.toString());
				}
				try {
					stmt.addSQL(sql.toString());

					if (logger.isDetailTraceEnabled()) {
						logger.traceDetail(stmt.toString());
					}

					DBResult res = stmt.execute();

					while (res.nextRow()) {
						Id objectId = res.getId(0);
						Id tempObjectId = res.getId(1);
						// matching rows get pair obtained from hashmap we built above, and index
						// of file in candidateFiles array null'd out if found in CQ table
						if (logger.isDetailTraceEnabled()) {
							logger.traceDetail("DBResult source_object_id: " + tempObjectId.toString()
									+ ", object_id: " + objectId.toString());
						}
						InboundCleanupFile cleanupFile = (InboundCleanupFile) cleanupFiles.get(tempObjectId);
						// The exception propagates to the catch in doCleanup, which abandons the
						// whole directory for this interval, so no file in it is deleted.
						if (cleanupFile == null) {
							logger
									.error("NOTICE: lookup of row from CQ table failed, missing from hashmap object_id: "
											+ objectId.toString() + ", tempObjectId: " + tempObjectId.toString());
							// every returned row should have a matching entry in the hashmap
							throw new EngineRuntimeException(ExceptionCode.CONTENT_CA_INTERNAL_ERROR);
						}
						if (logger.isDetailTraceEnabled()) {
							logger.traceDetail("file referenced in CQ table (candidate set to null): "
									+ cleanupFile.toString());
						}
						candidateFiles[cleanupFile.getIndex()] = null;
					}
				} finally {
					// close statement and optional instrumentation point
					stmt.close();
					if (confirmContentQueue != null) {
						confirmContentQueue.stop(true);
					}
				}
			}
		}
	}

	/**
	 * Computes the signature of a content file residing in the inbound temporary directory and derives the ObjectId
	 * from it.
	 * 
	 * @param f
	 *            inbound file being checked
	 * @param tempId
	 *            id used to initialize the signature
	 * @return computed ObjectId corresponding to signature, or null if the file could not be read
	 */
	private Id computeObjectIdFromFile(File f, Id tempId) {
		if (logger.isDetailTraceEnabled()) {
			logger.traceDetail("computeObjectIdFromFile: " + f.getPath());
		}

		byte[] buffer = new byte[65536];
		ContentSignature signature = new ContentSignature(tempId);
		FileInputStream stream = null;
		int len = 0;

		try {
			if (computeSignature != null) {
				computeSignature.start();
			}
			stream = new FileInputStream(f);
			// Reading continues until read returns -1; zero-length reads add nothing to the
			// signature.
			while ((len = stream.read(buffer)) >= 0) {
				if (len > 0) {
					signature.addChunk(buffer, 0, len);
				}
			}
		} catch (FileNotFoundException fnf) {
			logger.error("source file doesn't exist, can't compute objectId", fnf);
			return null;
		} catch (IOException io) {
			logger.error("failed reading source file, can't compute objectId", io);
			return null;
		} finally {
			if (null != stream) {
				try {
					stream.close();
				} catch (IOException io) {
					logger.traceDetail("failed to close input stream, ignored: " + io.getLocalizedMessage());
				}
			}
			if (computeSignature != null) {
				computeSignature.stop(true);
			}
		}

		// The signature is finished only after the whole file has been read without error.
		signature.finish();
		Id objectId = FileContentArea.fakeIdFromSignature(signature.getSignature());
		if (logger.isDetailTraceEnabled()) {
			logger.traceDetail("computed ObjectId: " + objectId + ", file: " + f.getPath());
		}

		return objectId;
	}

	/**
	 * Returns a unique identifier for debugging and logging for this thread.
	 * 
	 * @param id
	 *            identifier passed in when the cleanup task was added to the caretaker thread
	 * @param name
	 *            name passed in when the cleanup task was added to the caretaker thread
	 * @return name to use for this cleanup task
	 */
	@Override
	protected String getName(Id id, String name) {
		return "ContentQueueDirectoryCleanUp: " + name + " - " + id;
	}

	/**
	 * Instance level access to Logger object for use after startup
	 * 
	 * @return current logger for this class
	 */
	@Override
	protected Logger getLogger() {
		return logger;
	}

	// Internal class to remember file index and object ids of a file located in an inbound temporary directory.
	// Instances are placed in a hashmap keyed by temp object id, used to match the rows returned by the database
	// when signature computation is not used
	private class InboundCleanupFile {
		private int index = -1;
		private Id tempObjectId = null;
		private Id objectId = null;

		// The object id and the temp object id are taken from fixed positions in the file name
		public InboundCleanupFile(File file, int index) {
			// The same fixed name offsets are used as in confirmDeleteFile; the map is keyed by
			// the temp id taken from characters 41 to 76.
			this.index = index;
			tempObjectId = new Id(file.getName().substring(41, 77));
			objectId = new Id(file.getName().substring(3, 39));
		}

		public Id getTempObjectId() {
			return tempObjectId;
		}

		public int getIndex() {
			return index;
		}

		@Override
		public String toString() {
			return "InboundCleanupFile tempObjectId: " + tempObjectId.toString() + ", index: " + index
					+ ", objectId: " + objectId.toString();
		}
	}

	// Settings specific to this subclass, used by the superclass

	@Override
	protected String getAcquireLockDelayConfigParamName() {
		return "Content.InboundCleanupAcquireLockDelay";
	}

	@Override
	protected String getCleanupCheckLockDelayConfigParamName() {
		return "Content.InboundCleanupCheckLockDelay";
	}

	@Override
	protected String getCleanupTaskName() {
		return TASK_NAME;
	}

	@Override
	protected long getDefaultAcquireLockDelay() {
		// 15000 ms, that is 15 seconds between lock attempts.
		return DEFAULT_ACQUIRE_LOCK_DELAY;
	}

	@Override
	protected long getDefaultCleanupCheckLockDelay() {
		// 600000 ms, that is 10 minutes between cleanup checks.
		return DEFAULT_CHECK_LOCK_DELAY;
	}

	@Override
	protected FilenameFilter getLockFileFilter() {
		return inboundLockFileFilter;
	}

	@Override
	protected String getLockPrefix() {
		return INBOUND_LOCK_PREFIX;
	}

	@Override
	protected int getMinimumFileLifeTimeInSeconds() {
		// 600 seconds, that is 10 minutes.
		return 600;
	}
}
