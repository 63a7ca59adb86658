package com.fentanix.engine.content.fcprovider.handlers.filesystem;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.util.Logger;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * This class provides a generic file adaptor, intended to be extended by concrete classes for
 * specific storage vendor platforms.
 * It implements all file adaptor methods with base behavior, which can be overridden by the subclass as appropriate.
 * The convenience FileHelper class is provided to assist with file I/O.
 */
public class BaseFileAdaptor
{

    private static final String clsnm = "BaseFileAdaptor-";

    /**
     * Messages are logged under the FilesysHandler category, not this class.
     */
    private static final Logger logger = Logger.getLogger(FilesysHandler.class, SubSystem.FixedContentProvider);

    /**
     * Constant, response for preCreate operation; means that content is already migrated
     */
    protected static final int PRECREATE_EXISTING_CONTENT_VALIDATED = 1;

    /**
     * Constant, response for preCreate operation; means that default processing
     * for content is to be performed
     */
    protected static final int PRECREATE_DEFAULT_ACTION = 2;

    /**
     * Configuration parameters
     */
    protected Configuration params = null;

    /**
     * Reusable helper object (for common logic)
     */
    protected FileHelper helper = new FileHelper();

    /**
     * Size of read/write buffer to be used. May be configured (externalized configuration,
     * initialized in constructor).
     */
    protected int readwriteBufferSize = 200 * 1024; // 200K

    /**
     * Open/close logic require variables to store current stream state
     */
    private boolean traceICIReferral = false;
    /**
     * -1 in the numeric fields and null in the others mean that no element is open; only one
     * element can be open per adaptor at a time.
     */
    private String filename = null;
    private FileInputStream stream = null;
    private long fileLength = -1;
    private long currentPosition = -1;

    /**
     * Constructor
     */
    public BaseFileAdaptor(Configuration params)
    {
        logger.traceDetail(clsnm + "construction");

        this.params = params; // save as instance variable

        // initialize read/write size from configuration (externalized)
        this.readwriteBufferSize = ConfigValueLookup.getValueAsInt("Content.GenericReadWriteSize", this.readwriteBufferSize);
        // Referral tracing is off unless it is configured.
        this.traceICIReferral = ConfigValueLookup.getValueAsBoolean("Content.GenericTraceICIReferral", false);
    }

    /**
     * Validates the directory width, directory depth (1 to 8) and root directory
     * of the configuration, throwing if any of them is invalid.
     */
    public void validateConfiguration()
    {
        // Width has no upper bound here, only a lower one; depth is limited to 1 through 8.
        if (params.directoryWidth < 1)
        {
            // Error
            throw new EngineRuntimeException(
                ExceptionCode.E_INVALID_ARGUMENT, "The DirectoryWidth property is invalid");
        }

        if ((params.directoryDepth < 1) || (params.directoryDepth > 8))
        {
            throw new EngineRuntimeException(
                ExceptionCode.E_INVALID_ARGUMENT, "The DirectoryDepth property is invalid");
        }

        // check required information: RootDirectory

        if (params.rootDirectory == null)
        {
            // The directory path name to be used as the root of the file system is absent
            throw new EngineRuntimeException(
                ExceptionCode.E_INVALID_ARGUMENT, "The RootDirectory property is missing");
        }
    }

    /**
     * Verifies the existence of the root directory.
     */
    public void testRootDirectory() throws FileNotFoundException
    {
        logger.traceDetail(clsnm + "testRootDirectory");

        File f = new File(params.rootDirectory);

        if (!f.exists())
        {
            throw new FileNotFoundException("The root directory does not exist [" + params.rootDirectory + "]");
        }
    }

    /**
     * Traverses the directory structure below the root directory to create any
     * subdirectories which are not present.
     */
    public void createDirectories()
    {
        logger.traceDetail(clsnm + "createDirectories");

        // The level counts the levels left below the first one, hence depth-1. Width 3 and depth 2
        // give 3 top directories with 3 subdirectories each, 12 in all, named prefix0 to prefix2.
        this.createSubDirectories(params.rootDirectory, params.directoryPrefix, params.directoryWidth, params.directoryDepth-1);
    }

    private void createSubDirectories(String parentName, String prefix, int width, int level)
    {
        for (int i = 0; i < width; i++)
        {
            String path = parentName + File.separator + prefix + i;

            if (logger.isDetailTraceEnabled())
            {
                logger.traceDetail(clsnm + "createSubDirectories=" + path);
            }

            File f = new File(path);
            if (!f.exists())
            {
                // Existing directories are left as they are, so repeated calls only create the
                // missing ones.
                f.mkdir();
            }

            // now recursively check deeper levels
            if (level > 0)
            {
                this.createSubDirectories(path, prefix, width, level-1);
            }
        }
    }

    /**
     * Allows any prevalidation before content migration. Returns
     * PRECREATE_EXISTING_CONTENT_VALIDATED if the target file already holds content identical
     * to the source, otherwise PRECREATE_DEFAULT_ACTION. Subclasses may override this with
     * vendor-specific validation.
     */
    public int preCreate(String path, Id migration, File sourceContent, int seqNumber, Date retentionDate)
    {
        if (logger.isDetailTraceEnabled())
        {
            logger.traceDetail(clsnm + "preCreate, base behavior is NOOP");
        }

        // Content that already matches the source is not copied again, so an interrupted migration
        // can be rerun.
        if (this.helper.identicalContent(logger, readwriteBufferSize, path, sourceContent))
        {
            return (BaseFileAdaptor.PRECREATE_EXISTING_CONTENT_VALIDATED);
        }

        return (BaseFileAdaptor.PRECREATE_DEFAULT_ACTION);
    }

    /**
     * Physically migrates the content elements of one entity into the target storage location
     * and returns a Map containing the information needed to locate the entity:
     * <br>
     * <LI>ContentRootName: a String representing the root filesystem name (used as
     *     the base for generating filepath names for contents)<br>
     * <LI>ContentLocation: an int array containing the sub-directories
     *     necessary to locate the content<br>
     */
    public Map<String, Object> create(Id migrationId, File[] sourceContent, int[] seqNumbers, Date retentionDate)
    {
        if (logger.isDetailTraceEnabled())
        {
            logger.traceDetail(clsnm + "create, migrationId=" + migrationId);
        }

        // the directory path name to be used so as to maintain the target directory tree structure properly which has
        // classification of W=DirectoryWidth divided into D=DirectoryDepth levels (subdirectories are numbered from 0 to W-1)
        int[] location = this.helper.computeLocation(migrationId, params.directoryWidth, params.directoryDepth);

        // seqNumbers must be at least as long as sourceContent; it is indexed in parallel.
        for (int i=0; i < sourceContent.length; i++)
        {
            // name of the content element being created
            String path = this.helper.computePath(location, migrationId, seqNumbers[i], params.rootDirectory, params.directoryPrefix);

            // make sure that we haven't already migrated the element
            switch (this.preCreate(path, migrationId, sourceContent[i], seqNumbers[i], retentionDate))
            {
                case PRECREATE_EXISTING_CONTENT_VALIDATED:
                    // the content has already been successfully migrated
                    logger.traceDetail("the content has already been successfully migrated, id=" +
                        migrationId + ", seqnumber=" + seqNumbers[i]);
                    break;

                default:
                    // migrate the element by copying the source file into the target path
                    long totalBytes = 0;
                    long startTm = System.currentTimeMillis();

                    File f = new File(path);
                    FileOutputStream fout = null;
                    FileInputStream fin = null;

                    try
                    {
                        // createNewFile returns false for an existing file; the FileOutputStream
                        // below then truncates it, so a rerun overwrites content that did not
                        // validate.
                        f.createNewFile();

                        if (logger.isDetailTraceEnabled())
                        {
                            logger.traceDetail("created file: " + path);
                        }

                        fout = new FileOutputStream(f);
                        fin = new FileInputStream(sourceContent[i]);
                        byte[] buffer = new byte[readwriteBufferSize];
                        for (;;)
                        {
                            int bytesRead = fin.read(buffer);
                            if (bytesRead >= 0)
                            {
                                fout.write(buffer, 0, bytesRead);
                                totalBytes += bytesRead;

                                if (logger.isDetailTraceEnabled())
                                {
                                    logger.traceDetail("read " + bytesRead + " bytes from source file, total=" + totalBytes);
                                }
                            }
                            else
                            {
                                fout.flush();
                                // sync forces the bytes to the device before commitToWORM applies
                                // retention to the file.
                                fout.getFD().sync();
                                fout.close();
                                fin.close();

                                if (logger.isDetailTraceEnabled())
                                {
                                    logger.traceDetail("wrote " + totalBytes + " bytes in " + (System.currentTimeMillis()-startTm) + " ms, path=" + path);
                                }

                                break;
                            }
                        }
                    }
                    catch (IOException e)
                    {
                        logger.error("Failed to read/write fixed file: " + path, e);
                        // On failure the partially written file is left in place and commitToWORM
                        // is not reached.
                        throw new EngineRuntimeException(ExceptionCode.E_FAILED, e);
                    }
                    finally
                    {
                        closeQuietly(fout);
                        closeQuietly(fin);
                    }

                    // after writing the data, apply the retention for this content

                    this.commitToWORM(path, retentionDate);
                    break;
            }
        }

        // set the values to be returned
        Map<String, Object> result = new HashMap<String, Object>();
        // Callers store both entries and later pass them back in the identity map that getFilepath
        // reads.
        result.put("ContentRootName", this.helper.getRootName(migrationId));
        result.put("ContentLocation", location);

        return result;
    }

    /**
     * This method is called to commit data to WORM, if WORM is supported (and is therefore overridden)
     *
     * Operation is NOOP
     */
    public void commitToWORM(String path, Date retentionDate)
    {
        if (logger.isDetailTraceEnabled())
        {
            logger.traceDetail(clsnm + "commitToWORM, base behavior is NOOP, path=" + path);
        }
    }

    /**
     * Called during a content deletion prior to actually deleting data and
     * metadata from the storage medium.
     *
     * Operation is NOOP
     */
    public void preDelete(String path)
    {
        if (logger.isDetailTraceEnabled())
        {
            logger.traceDetail(clsnm + "preDelete, base behavior is NOOP, path=" + path);
        }
    }

    /**
     * Deletes all content elements listed in the identity.
     */
    public void delete(Map<String, Object> identity)
    {
        if (logger.isDetailTraceEnabled())
        {
            logger.traceDetail(clsnm + "delete");
        }

        // The identity must contain this key; if it is missing, the length access throws
        // NullPointerException.
        int[] seqNumbers = (int[]) identity.get("System$ElementSequenceNumbers");
        for (int i=0; i < seqNumbers.length; i++)
        {
            String path = this.getFilepath(identity, seqNumbers[i]);

            if (logger.isDetailTraceEnabled())
            {
                logger.traceDetail("delete element " + seqNumbers[i] + ", path=" + path);
            }

            File f = new File(path);
            // Elements whose files are missing are skipped, and preDelete runs only for files that
            // exist.
            if (f.exists())
            {
                this.preDelete(path);
                f.delete();
            }
        }
    }

    /**
     * Opens a stream to the fixed content file for this content element and returns its length.
     * To be called before any actual reading of data.<br>
     * <br>
     * <b>Map<String, Object> identity</b><br>
     * Get information from this Map in order to locate the element.<br>
     * <LI>ContentRootName: a String representing the root filesystem name (used as
     *     the base for generating filepath names for contents)<br>
     * <LI>ContentLocation: an int array (corresponding to the sub-directories
     *     of the RootDirectory) necessary to locate the content<br>
     */

    public long open(int seqNumber, Map<String, Object> identity)
    {
        if (this.traceICIReferral)
        {
        	// trace the ICI repository item id and the sequence-to-page mapping
        	String repoId = (String) identity.get("ICI$REPO.ITEM.ID");
        	HashMap<Integer, Integer> seqToPage = (HashMap<Integer, Integer>) identity.get("ICI$SEQNO.PAGE.MAP");

        	logger.traceDetail("ICI$REPO.ITEM.ID=[" + repoId + "]");

        	if (seqToPage != null)
        	{
        		Set<Integer> keys = seqToPage.keySet();
        		Iterator<Integer> it = keys.iterator();

        		while (it.hasNext())
        		{
        			Integer seqNo = it.next();
        			Integer pageNo = seqToPage.get(seqNo);

        			logger.traceDetail("Content element sequence " + seqNo + " mapped to page number " + pageNo);
        		}
        	}
        }

        // get the correct filepath
        String path = this.getFilepath(identity, seqNumber);

        if (logger.isDetailTraceEnabled())
        {
            logger.traceDetail(clsnm + "open, element sequence number=" + seqNumber + ", path=" + path);
        }

        File f = new File(path);

        // any failure opening the stream is reported as E_FAILED
        try
        {
            this.stream = new FileInputStream(path);
            // This name is used only in trace messages.
            this.filename = (String)identity.get("ContentRootName") + "-" + Integer.toString(seqNumber);
            // The length is taken from the path after the stream opens, so an unreadable or
            // missing file fails before any state is set.
            this.fileLength = f.length();
            this.currentPosition = 0;

            if (logger.isDetailTraceEnabled())
            {
                logger.traceDetail("opened file: " + filename + ", length=" + this.fileLength);
            }
        }
        catch (IOException e)
        {
            logger.error(clsnm + "failed to open file: " + path, e);
            throw new EngineRuntimeException(ExceptionCode.E_FAILED, e);
        }

        // return the length of the opened content element
        return (this.fileLength);
    }

    /**
     * Closes a previously-opened stream
     */
    public void close()
    {
        if (logger.isDetailTraceEnabled())
        {
            logger.traceDetail(clsnm + "close");
        }

        try
        {
            if (this.stream != null)
            {
                this.stream.close();
                if (logger.isDetailTraceEnabled())
                {
                    logger.traceDetail("closed file: " + this.filename);
                }
            }
        }
        catch (IOException e)
        {
            logger.error(clsnm + "failed to close stream", e);
            throw new EngineRuntimeException(ExceptionCode.E_FAILED, e);
        }
        finally
        {
            // no matter what, reset everything
            this.filename = null;
            this.stream = null;
            this.fileLength = -1;
            this.currentPosition = -1;
        }
    }

    /**
     * Reads a buffer full of data from the stream for this content transmission
     * (clients requesting specific byte ranges might request less than a full buffer)
     */
    public int read(byte[] buffer)
    {
        if (logger.isDetailTraceEnabled())
        {
            logger.traceDetail(clsnm + "read");
        }

        try
        {
            // open must have been called first; otherwise stream is null and this throws
            // NullPointerException.
            int bytesRead = this.stream.read(buffer);
            if (bytesRead >= 0)
            {
                // The position counts bytes consumed since open; -1 marks end-of-file or no open
                // stream.
                this.currentPosition += bytesRead;
            }
            else
            {
                // clear current position indicator at end-of-file
                this.currentPosition = -1;
            }

            if (logger.isDetailTraceEnabled())
            {
                logger.traceDetail("read " + bytesRead + " from file: " + this.filename + ", currentPosition=" + this.currentPosition);
            }

            return (bytesRead);
        }
        catch (IOException e)
        {
            logger.error(clsnm + "Failed to read stream", e);
            throw new EngineRuntimeException(ExceptionCode.E_FAILED, e);
        }
    }

    /**
     * Moves the content element position by the specified number of bytes.
     * Clients requesting specific byte ranges may need to invoke this method
     * so as to position the file offset properly
     */
    public long skip(long move)
    {
        if (logger.isDetailTraceEnabled())
        {
            logger.traceDetail(clsnm + "skip, move=" + move);
        }

        try
        {
            // InputStream.skip may skip fewer bytes than requested; the position advances only by
            // the count actually skipped. At position 100, skipping 50 returns 150.
            long bytesSkipped = this.stream.skip(move);
            this.currentPosition += bytesSkipped;

            if (logger.isDetailTraceEnabled())
            {
                logger.traceDetail("skipped " + bytesSkipped + ", currentPosition=" + this.currentPosition);
            }

            return (this.currentPosition);
        }
        catch (IOException e)
        {
            logger.error(clsnm + "skip of " + move + " bytes failed", e);
            throw new EngineRuntimeException(ExceptionCode.E_FAILED, e);
        }
    }

    /**
     * Determines if all content elements referred to by the identity exist. Returns TRUE
     * if they all exist, and FALSE otherwise.<br>
     * <br>
     */
    public boolean exists(Map<String, Object> identity)
    {
        if (logger.isDetailTraceEnabled())
        {
            logger.traceDetail(clsnm + "exists");
        }

        int[] seqNumbers = (int[]) identity.get("System$ElementSequenceNumbers");
        for (int i=0; i < seqNumbers.length; i++)
        {
            String path = this.getFilepath(identity, seqNumbers[i]);
            File f = new File(path);

            if (!f.exists())
            {
                if (logger.isDetailTraceEnabled())
                {
                    logger.traceDetail("element doesn't exist: " + path);
                }
                // Returns on the first missing element; an empty sequence-number array yields
                // true.
                return false;
            }
            else if (logger.isDetailTraceEnabled())
            {
                logger.traceDetail("element exists: " + path);
            }
        }

        return true;
    }

    /**
     * Reports the size of the underlying stored content element file, as a long.<br>
     * <br>
     */
    public long size(Map<String, Object> identity, int seqNumber)
    {
        if (logger.isDetailTraceEnabled())
        {
            logger.traceDetail(clsnm + "size");
        }

        String path = this.getFilepath(identity, seqNumber);
        File f = new File(path);
        // File.length returns 0 for a missing file, so a missing element is reported as size 0
        // rather than an error.
        long length = f.length();

        if (logger.isDetailTraceEnabled())
        {
            logger.traceDetail("file length: " + length + " : " + path);
        }

        return (length);
    }

    /**
     * Reports if a specified entity is currently under retention, and if so then must
     * return the retention date<br>
     * <br>
     * Operation is NOOP
     */
    public Date underRetention(Map<String, Object> identity)
    {
        if (logger.isDetailTraceEnabled())
        {
            logger.traceDetail(clsnm + "underRetention, base behavior is NOOP (return null)");
        }

        // null means the entity is not under retention.
        return (null);
    }

    /**
     * Causes a specified entity to be extended to be unalterable and undeletable until the
     * specified date
     *
     * Operation is to throw an exception
     */
    public void alterRetention(Map<String, Object> identity, Date retentionDate)
    {
        logger.error(clsnm + "alterRetention, base behavior is to throw an exception");
        throw new EngineRuntimeException(ExceptionCode.E_UNEXPECTED);
    }

    /**
     * Constructs and returns a String containing the fully-qualified path to the specified
     * content element
     */
    private String getFilepath(Map<String, Object> identity, int seqNumber)
    {
        String rootFname = (String)identity.get("ContentRootName");
        int[] location = (int[])identity.get("ContentLocation");
        String path = this.helper.getFilepath(params.rootDirectory, location, rootFname, seqNumber, params.directoryPrefix);

        return (path);
    }

    private static void closeQuietly(Closeable c)
    {
        if (c != null)
        {
            try
            {
                c.close();
            }
            catch (IOException e)
            {
                logger.traceDetail(clsnm + "failed to close stream");
            }
        }
    }
}
