package com.fentanix.engine.content;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.gcd.GCDAttributeId;
import com.fentanix.engine.util.Logger;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.SyncFailedException;

/**
 * Provides methods to access the file system with retries to compensate for
 * transient file system failures.
 */
public class RetryableFileIO
{
    private static Logger logger = Logger.getLogger(RetryableFileIO.class, SubSystem.ContentStorage);

    /**
     * Defaults used when the corresponding configuration values are not set
     */
    static final int DEFAULT_RENAME_FILE_RETRY_ATTEMPTS = 5;
    /**
     * Wait values are milliseconds, since they are passed straight to Thread.sleep.
     */
    static final int DEFAULT_RENAME_FILE_RETRY_WAIT = 100;

    static final int DEFAULT_RETRIEVAL_RETRY_ATTEMPTS = 25;
    static final long DEFAULT_RETRIEVAL_RETRY_WAIT = 20;

    /**
     * Zero means checkFileExists and checkIsDirectory check once and never wait unless configured
     * otherwise.
     */
    static final int DEFAULT_EXISTS_RETRY_ATTEMPTS = 0;
    static final long DEFAULT_EXISTS_RETRY_WAIT = 10;

    static final int DEFAULT_FD_SYNC_RETRY_ATTEMPTS = 2;
    static final long DEFAULT_FD_SYNC_RETRY_WAIT = 20;

    /**
     * Return an File object only if the file already exists.
     * 
     * @param filename
     *            path of the file to search for
     * @return the file
     * @throws EngineRuntimeException
     *             if the file does not exist.
     */
    public static File getExistingFile(String filename)
    {
        int retries;
        final File file = new File(filename);
        boolean fileExists = file.exists();
        retries = 0;
        
        // The limit is re-read on every pass. With the defaults of 25 retries and 20 ms, a missing
        // file is checked 26 times over about 500 ms before the error.
        while ((false == fileExists) &&
               (retries < ContentConfigHelper.getIntValue(GCDAttributeId.RETRIEVAL_RETRY_ATTEMPTS, DEFAULT_RETRIEVAL_RETRY_ATTEMPTS)))
        {
            retries++;
            try
            {
                // An interrupt ends only the current wait; the exception clears the thread's
                // interrupt flag and the loop carries on.
                Thread.sleep(ConfigValueLookup.getValueAsLong("Content.RetrievalRetryWait", DEFAULT_RETRIEVAL_RETRY_WAIT));
            }
            catch (InterruptedException ex)
            {
                // Continue
            }
            fileExists = file.exists();
        }

        if (false == fileExists)
        {
            EngineRuntimeException eex = new EngineRuntimeException(ExceptionCode.CONTENT_FCA_FILE_DOES_NOT_EXIST, filename);
            logger.logError(eex);
            throw eex;
        }
        else
        {
            if (retries > 0)
                logger.traceSummary("getExistingFile: found file [" + filename + "] after " + retries + " retries.");
        }
        return file;
    }

    /**
     * A simple utility method to create a bull-proof content stream object
     * every time by avoiding some of the nfs mount issues
     * 
     * @param filename
     *            path of the file to create stream for
     * @return the filestream object that was created
     * @throws EngineRuntimeException
     */
    public static FileInputStream getExistingFileInputStream(String filename)
    {
        // Both settings are read once here and passed on unchanged.
        int retries = ContentConfigHelper.getIntValue(GCDAttributeId.RETRIEVAL_RETRY_ATTEMPTS, 
                                                      RetryableFileIO.DEFAULT_RETRIEVAL_RETRY_ATTEMPTS);
        
        long retryWait = ConfigValueLookup.getValueAsLong("Content.RetrievalRetryWait", RetryableFileIO.DEFAULT_RETRIEVAL_RETRY_WAIT);
        
        return getExistingFileInputStream(filename, retries, retryWait);
    }

    /**
     * A simple utility method to create a bull-proof content stream object
     * every time by avoiding some of the nfs mount issues
     * 
     * @param filename
     *            path of the file to create stream for
     * @return the filestream object that was created
     * @throws EngineRuntimeException
     */
    public static FileInputStream getExistingFileInputStream(String filename, int retries, long retryWait)
    {
        // Counts failed opens. A retries value of N allows N + 1 opens, and 0 allows just one.
        int count = 0;

        while (true)
        {
            try
            {
                FileInputStream stream = new FileInputStream(filename);

                if (count > 0)
                    logger.info("getExistingFileInputStream: found file [" + filename + "] after " + count + " retries.");
                return stream;
            }
            catch (FileNotFoundException fnf)
            {
                // With 25 retries and 20 ms this gives 26 opens and 24 waits, about 480 ms in all.
                if (++count > retries)
                {
                    EngineRuntimeException eex = new EngineRuntimeException(fnf, ExceptionCode.CONTENT_FCA_FILE_DOES_NOT_EXIST,
                            new Object[] { filename });

                    logger.logError(eex);
                    throw eex;
                }
                else if (count > 1)
                {
                    // avoid wait between the first and second request
                    try
                    {
                        Thread.sleep(retryWait);
                    }
                    catch (InterruptedException ex)
                    {
                        // Continue
                    }
                }

                // On the first three retries, create and delete a sync
                // tmp file in the parent directory to rule out file system
                // caching as the reason the file was not found.
                //
                if (count <= 3)
                {
                    File tmpFile = null;
                    try
                    {
                        if (logger.isSummaryTraceEnabled())
                            logger.traceSummary("RetryableFileIO.getExistingFileInputStream unable to find file " + filename + 
                                                ".  Creating filesync tmp file in parent directory to ensure " +
                                                "missing file is not due to file system caching.");

                        File f = new File(filename);
                        File parentDir = f.getParentFile();
                        // A filename with no parent path gives a null directory here, and the temp
                        // file then goes to the system temp directory.
                        tmpFile = File.createTempFile("filesync", null, parentDir);
                        tmpFile.delete();
                        // Cleared so the finally block does not try a second delete.
                        tmpFile = null;
                    }
                    catch (IOException ioe)
                    {
                        logger.warn("RetryableFileIO.getExistingFileInputStream was unable to create filesync tmp file " + tmpFile, ioe);
                    }
                    finally
                    {
                        if (tmpFile != null)
                            if (!tmpFile.delete())
                                logger.warn("RetryableFileIO.getExistingFileInputStream could not delete filesync tmp file " + tmpFile);
                    }
                }
            }
        }
    }

    /**
     * Opens an existing file for appending, retrying while the file is not found.
     * @param filename
     * @return
     */
    public static FileOutputStream getExistingFileAppendStream(String filename)
    {
        int count = 0;

        while (true)
        {
            try
            {
                // Append mode keeps existing content; a file that is not yet visible, or a path
                // that cannot be opened, raises FileNotFoundException and is retried the same way.
                if (!new File(filename).exists())
                    throw new FileNotFoundException(filename);
                FileOutputStream stream = new FileOutputStream(filename, true);

                if ((count > 0) && logger.isSummaryTraceEnabled())
                {
                    logger.traceSummary("getExistingFileInputStream: found file [" + filename + "] after " + count + " retries.");
                }

                return stream;
            }
            catch (FileNotFoundException fnf)
            {
                // Unlike the input-stream method, a wait follows every failure, the first
                // included: 25 retries mean 26 opens and 25 waits of 20 ms.
                if (++count > ContentConfigHelper.getIntValue(GCDAttributeId.RETRIEVAL_RETRY_ATTEMPTS, DEFAULT_RETRIEVAL_RETRY_ATTEMPTS))
                {
                    EngineRuntimeException eex = new EngineRuntimeException(fnf, ExceptionCode.CONTENT_FCA_FILE_DOES_NOT_EXIST,
                            new Object[] { filename });

                    logger.logError(eex);
                    throw eex;
                }

                try
                {
                    Thread.sleep(ConfigValueLookup.getValueAsLong("Content.RetrievalRetryWait", DEFAULT_RETRIEVAL_RETRY_WAIT));
                }
                catch (InterruptedException ex)
                {
                    // Continue
                }
            }
        }
    }

    /**
     * check whether we got back the expected file size or not
     * 
     * @param file
     * @param expectedSize
     * @return
     */
    public static long checkFileSize (File file, long expectedSize)
    {
        int retries;
        
        long actualSize = file.length();
        // An exact match returns at once without reading any configuration.
        if (actualSize == expectedSize)
            return actualSize;
        
        // The attempt count comes from the rename setting, falling back to the retrieval default
        // of 25.
        int retryAttempts = ContentConfigHelper.getIntValue(GCDAttributeId.RENAME_FILE_RETRY_ATTEMPTS, DEFAULT_RETRIEVAL_RETRY_ATTEMPTS);
        long retryWait = ConfigValueLookup.getValueAsLong("Content.RetrievalRetryWait", DEFAULT_RETRIEVAL_RETRY_WAIT);
        retries = 0;
        
        // Only a zero length is retried; a nonzero mismatch is returned at once for the caller to
        // judge.
        while ((actualSize != expectedSize) && (actualSize == 0) && (retries < retryAttempts))
        {
            retries++;
            
            try
            {
                Thread.sleep(retryWait);
            }
            catch (InterruptedException ex)
            {
                // Continue
            }

            actualSize = file.length();
        }
        // A mismatch returns the actual size rather than throwing; the warning appears only if
        // waits were made.
        if (actualSize != expectedSize)
        {
            if (retries > 0)
            {
                logger.warn(new StringBuilder()
                    .append("checkFileSize: Got file [")
                    .append(file.getName())
                    .append("] size mismatch after ")
                    .append(retries)
                    .append(" retries.")
                    .append("  actualSize=[")
                    .append(actualSize)
                    .append("]; expectedSize=[")
                    .append(expectedSize)
                    .append("]")
                    .toString());
            }
        }
        else if ((retries > 0) && logger.isSummaryTraceEnabled())
        {
            logger.traceSummary("checkFileSize: Got file [" + file.getName() + "] size [" + actualSize + "] after " + retries + " retries.");
        }

        return actualSize;
    }

    /**
     * Renames a file, retrying on failure.
     * 
     * @param sourceFile
     * @param renamedFile
     * @return
     */
    public static boolean checkRenameFile(File sourceFile, File renamedFile)
    {
        int retries;
        // The first rename is tried with no configuration lookup and no wait.
        boolean fileRenamed = sourceFile.renameTo(renamedFile);

        if (fileRenamed)
            return true;

        int retryAttempts = ContentConfigHelper.getIntValue(GCDAttributeId.RENAME_FILE_RETRY_ATTEMPTS, DEFAULT_RENAME_FILE_RETRY_ATTEMPTS);
        long retryWait = ConfigValueLookup.getValueAsLong("Content.RenameFileRetryWait", DEFAULT_RENAME_FILE_RETRY_WAIT);
        boolean runGcOnRenamFailure = ConfigValueLookup.getValueAsBoolean("Content.RunGcOnFileRenameFailure", false);
        retries = 0;
        
        while (!fileRenamed && retries < retryAttempts)
        {
            retries++;
            
            try
            {
                // The optional collection runs only once, before the first wait, never on later
                // retries.
                if (runGcOnRenamFailure && (retries == 1))
                    System.gc();
                Thread.sleep(retryWait);
            }
            catch (InterruptedException ex)
            {
                // Continue
            }

            fileRenamed = sourceFile.renameTo(renamedFile);
        }
        if (!fileRenamed)
        {
            if (retries > 0)
                logger.warn("checkRenameFile: File [" + sourceFile.getName() + "] cannot be renamed to [" + renamedFile.getName() + "] after "
                        + retries + " retries.");
            // Failure is reported only through the return value, never thrown.
            return false;
        }

        if ((retries > 0) && logger.isSummaryTraceEnabled())
        {
            logger.traceSummary("checkRenameFile: File [" + sourceFile.getName() + "] renamed to [" + renamedFile.getName() + "] after " + retries
                    + " retries.");
        }

        return true;
    }

    /**
     * Returns a boolean representing whether a file exists or not. If the
     * initial determination indicates that a file does not exist and
     * Content.ExistsRetryAttempts is greater than zero, up to that many
     * retries will be attempted.
     * 
     * @param file
     *            File to be checked for existence.
     * @return boolean representing whether the file exists or not.
     */
    public static boolean checkFileExists (File file)
    {

        int retries;
        boolean fileExists = file.exists();

        if (fileExists)
            return true;

        // With the default of 0 attempts the loop never runs, and the single exists() result is
        // returned.
        int retryAttempts = ConfigValueLookup.getValueAsInt("Content.ExistsRetryAttempts", DEFAULT_EXISTS_RETRY_ATTEMPTS);
        long retryWait = ConfigValueLookup.getValueAsLong("Content.ExistsRetryWait", DEFAULT_EXISTS_RETRY_WAIT);
        retries = 0;

        while (!fileExists && retries < retryAttempts)
        {
            retries++;

            try
            {
                Thread.sleep(retryWait);
            }
            catch (InterruptedException ex)
            {
                // Continue
            }

            fileExists = file.exists();
        }
        if (!fileExists)
        {
            if (retries > 0 && logger.isDetailTraceEnabled())
            {
                logger.traceDetail("checkFileExists: Determined file [" 
                    + file.getName() + "] does not exist after " + retries + " retries.");
            }
            return false;
        }

        if ((retries > 0) && logger.isDetailTraceEnabled())
        {
            logger.traceDetail("checkFileExists: Determined file [" 
                    + file.getName() + "] exists after " + retries + " retries.");
        }

        return true;
    }

    public static boolean checkIsDirectory (File dir)
    {

        int retries;
        // Shares the exists retry settings; an existing plain file also yields false, after the
        // same waits.
        boolean dirIsDirectory = dir.isDirectory();

        if (dirIsDirectory)
            return true;

        int retryAttempts = ConfigValueLookup.getValueAsInt("Content.ExistsRetryAttempts", DEFAULT_EXISTS_RETRY_ATTEMPTS);
        long retryWait = ConfigValueLookup.getValueAsLong("Content.ExistsRetryWait", DEFAULT_EXISTS_RETRY_WAIT);
        retries = 0;

        while (!dirIsDirectory && retries < retryAttempts)
        {
            retries++;

            try
            {
                Thread.sleep(retryWait);
            }
            catch (InterruptedException ex)
            {
                // Continue
            }

            dirIsDirectory = dir.isDirectory();
        }
        if (!dirIsDirectory)
        {
            if (retries > 0 && logger.isDetailTraceEnabled())
            {
                logger.traceDetail("checkIsDirectory: Determined path [" 
                        + dir.getName() + "] is not a directory exist after " + retries + " retries.");
            }
            return false;
        }

        if ((retries > 0) && logger.isDetailTraceEnabled())
        {
            logger.traceDetail("checkIsDirectory: Determined path [" 
                    + dir.getName() + "] is a directory after " + retries + " retries.");
        }

        return true;
    }

    /**
     * Forces an fsync on the given file descriptor, retrying on
     * <code>SyncFailedException</code>. A failure after the configured number
     * of attempts is logged, not thrown.
     */
    static void fdsync(FileDescriptor fd, String filename)
    {
        boolean done = false;
        int retries;

        int retryAttempts = ConfigValueLookup.getValueAsInt("Content.FdSyncRetryAttempts", DEFAULT_FD_SYNC_RETRY_ATTEMPTS);
        long retryWait = ConfigValueLookup.getValueAsLong("Content.FdSyncRetryWait", DEFAULT_FD_SYNC_RETRY_WAIT);
        retries = 0;

        while (!done)
        {
            try
            {
                fd.sync();
                if (retries > 0)
                    logger.info("fdsync: File descriptor sync for [" + filename + "] succeeded after " + retries + " retries.");
                done = true;
            }
            catch (SyncFailedException sfe)
            {
                // The limit counts total sync calls, not retries: the default of 2 means at most
                // two calls, and 0 or less still allows one.
                if (++retries >= retryAttempts)
                {
                    logger.error("File descriptor sync failed for " + filename + " after " + retries + " attempts.", sfe);
                    done = true;
                }

                try
                {
                    // Also reached after the final failure, so the caller waits once more before
                    // the method returns.
                    Thread.sleep(retryWait);
                }
                catch (InterruptedException ex)
                {
                    // Continue
                }
            }
        }
    }
}
