package com.fentanix.engine.queueitem;

import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.content.ContentConfigHelper;
import com.fentanix.engine.content.FileDelete;
import com.fentanix.engine.content.ThumbnailTempFileLister;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.util.Logger;

import java.io.File;
import java.io.FilenameFilter;

/**
 * This task is used to clean up the files abandoned in the thumbnail generation working
 * directory. A lock file in that directory keeps multiple engine servers from cleaning it up at
 * the same time.
 * 
 * @see ContentCleanUp
 */
public class ThumbnailWorkingDirectoryCleanup extends ContentCleanUp {
	/**
	 * This task's name
	 */
	public static final String TASK_NAME = "ThumbnailWorkingDirectoryCleanup";
	// Lock file name prefix
	private final static String THUMBNAIL_LOCK_PREFIX = "ThumbnailLock_";
	/**
	 * Any file whose name starts with the prefix counts as a thumbnail directory lock file.
	 */
	private static FilenameFilter thumbnailLockFileFilter = new FilenameFilter() {

		@Override
		public boolean accept(File dir, String name) {
			return name.startsWith(THUMBNAIL_LOCK_PREFIX);
		}

	};

	// Default delay in milliseconds between attempts to acquire the directory lock
	private static final long DEFAULT_ACQUIRE_LOCK_DELAY = 15000L;
	// Default delay in milliseconds between attempts to clean up the directory
	private static final long DEFAULT_CHECK_LOCK_DELAY = 600000L;

	/**
	 * This class's logger
	 */
	private static Logger logger = Logger.getLogger(ThumbnailWorkingDirectoryCleanup.class, SubSystem.ContentStorage);

	/**
	 * Deletes the aged thumbnail working files while holding the directory lock.
	 * 
	 * @param id
	 *            identifier passed in when the cleanup task was added to the caretaker thread, the ObjectStore ID
	 * @param name
	 *            name passed in when the cleanup task was added to the caretaker thread
	 */
	@Override
	protected void executeCleanup(Id id, String name) {
		try {
			String dirName = ContentConfigHelper.getThumbnailWorkingDirectory();
			File dir = new File(dirName);

			if (logger.isDetailTraceEnabled()) {
				logger.traceDetail("ThumbnailWorkingDirectoryCleanup processing: " + dirName);
			}

			if (!dir.isDirectory() || isLocked(dir)) {
				if (logger.isDetailTraceEnabled())
					logger.traceDetail("ThumbnailWorkingDirectoryCleanup: directory is missing or locked by a different server: "
							+ dir.getPath());
				return;
			}

			long expireTime = System.currentTimeMillis() + cleanupInterval;
			if (!acquireLock(dir, expireTime, false)) {
				if (logger.isDetailTraceEnabled())
					logger.traceDetail("ThumbnailWorkingDirectoryCleanup: Unable to acquire lock for " + dir.getPath());
				return;
			}

			try {
				doCleanup(dir);

				// Extend the lock lease for another cleanup interval
				long currentTime = System.currentTimeMillis();
				extendLease(currentTime, currentTime + cleanupInterval);
			} finally {
				setCurrentLockFile(null);
			}
		} catch (Throwable t) {
			logger.error("ThumbnailWorkingDirectoryCleanup thread failed to execute properly", t);
		} finally {
			// Always release the call context's resources
			CallState.getCallContext().close();
		}

		logger.traceDetail("ThumbnailWorkingDirectoryCleanup thread ending, id=" + id + ", name=" + name);
	}

	/**
	 * Deletes the thumbnail working files older than the file lifetime.
	 */
	private void doCleanup(File dir) {
		ThumbnailTempFileLister lister = new ThumbnailTempFileLister(dir, fileLifetime);
		File[] files = null;
		try {
			files = lister.listFiles();
		} catch (Throwable t) {
			// Mask the error so we can attempt the whole cleanup again next interval
			logger.error("ThumbnailWorkingDirectoryCleanup.doCleanup: unable to get directory listing for "
					+ dir.getPath(), t);
			return;
		} finally {
			lister.close();
		}

		if (files == null || files.length <= 0 || !isValidLockFile(false)) {
			return;
		}

		for (int i = 0; i < files.length && !shouldStop(); i++) {
			if (files[i] == null)
				continue;
			// A file changed since it was listed is not abandoned.
			if (files[i].lastModified() + fileLifetime >= System.currentTimeMillis())
				continue;
			try {
				if (logger.isDetailTraceEnabled()) {
					logger.traceDetail("ThumbnailWorkingDirectoryCleanup deleting " + files[i].getPath());
				}
				FileDelete.deleteFile(files[i].getCanonicalPath(), FileDelete.DELETE_NORMAL);
			} catch (Throwable t) {
				// Mask the error so we can attempt the whole cleanup again next interval
				logger.error("ThumbnailWorkingDirectoryCleanup.doCleanup: failed to delete abandoned file "
						+ files[i].getPath(), t);
			}
		}
	}

	/**
	 * Returns a unique identifier for debugging and logging for this thread.
	 */
	@Override
	protected String getName(Id id, String name) {
		return "ThumbnailWorkingDirectoryCleanup: " + name + " - " + id;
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

	// Settings specific to this subclass, used by the superclass

	@Override
	protected String getAcquireLockDelayConfigParamName() {
		return "Content.ThumbnailCleanupAcquireLockDelay";
	}

	@Override
	protected String getCleanupCheckLockDelayConfigParamName() {
		return "Content.ThumbnailCleanupCheckLockDelay";
	}

	@Override
	protected String getCleanupTaskName() {
		return TASK_NAME;
	}

	@Override
	protected long getDefaultAcquireLockDelay() {
		return DEFAULT_ACQUIRE_LOCK_DELAY;
	}

	@Override
	protected long getDefaultCleanupCheckLockDelay() {
		return DEFAULT_CHECK_LOCK_DELAY;
	}

	@Override
	protected FilenameFilter getLockFileFilter() {
		return thumbnailLockFileFilter;
	}

	@Override
	protected String getLockPrefix() {
		return THUMBNAIL_LOCK_PREFIX;
	}

	@Override
	protected int getMinimumFileLifeTimeInSeconds() {
		// 600 seconds, that is 10 minutes.
		return 600;
	}
}
