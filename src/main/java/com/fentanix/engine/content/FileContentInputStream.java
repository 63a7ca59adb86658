package com.fentanix.engine.content;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.ExtendedInputStream;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.gcd.GCDAttributeId;
import com.fentanix.engine.util.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Provides content stream type data mechanism.
 */
public class FileContentInputStream extends ExtendedInputStream
{
	private static final Logger logger = Logger.getLogger(FileContentInputStream.class, SubSystem.ContentStorage);
	// Instance variables
	private Id objId;
	private int seqNo;
	private String filename;
	private long initialOffset;
	private boolean lockRequired;
	private String alternativeFilename;
	/**
	 * The file is opened lazily. This stays null until initialize succeeds, and again after
	 * close().
	 */
	private ExtendedFileInputStream contentStream;
  /**
   * The shared lock is held for the life of the open stream and released in close().
   */
  private FileLock fileLock = null;

	/**
	 * Constructor.
	 *
	 * @param caId content area ID (not used)
	 * @param filename name of file to read from
	 * @param offset offset from start of file
	 */
	protected FileContentInputStream(Id caId, String filename, long offset)
	{
		// This form never locks. objId stays null and seqNo stays 0 in toString and in error
		// arguments.
		this.filename = filename;
		this.initialOffset = offset;
		this.lockRequired = false;
	}

	/**
	 * Constructor.
	 *
	 * @param objId object ID for stream
	 * @param seqNo content element sequence number
	 * @param filename name of file to read from
	 * @param offset offset from start of file
	 * @param lockRequired true if a lock on the content file is required
	 */
	protected FileContentInputStream(Id objId, int seqNo, String filename, long offset, boolean lockRequired)
	{
		this.objId = objId;
		this.seqNo = seqNo;
		this.filename = filename;
		this.initialOffset = offset;
		this.lockRequired = lockRequired;
	}

	public String toString()
	{
		StringBuffer sb = new StringBuffer(256);
		sb.append(this.getClass().getName());
		sb.append("; objId=");
		sb.append(objId);
		sb.append("; seqNo=");
		sb.append(seqNo);
		sb.append("; filename=");
		sb.append(filename);
		sb.append("; initial offset=");
		sb.append(initialOffset);
		sb.append("; lock required=");
		sb.append(lockRequired);
		return sb.toString();
	}

	/**
	 * Sets an alternative file name (non-staged file) which, if set,
	 * MAY get used if the primary filename is not found
	 * @param filename
	 */
	public void setAlternativeFilename(String filename)
	{
		alternativeFilename = filename;
	}

	/*
	 * @see ExtendedInputStream#available()
	 */
	public int available() throws IOException
	{
		// Every stream operation first calls initialize, so opening errors surface as
		// EngineRuntimeException from the first call rather than from the constructor.
		initialize();
		return contentStream.available();
	}

	/**
	 * Close the stream and release all associated resources.
	 * @exception IOException IO error
	 */
	public void close() throws IOException
	{
	  if (fileLock != null) {
	    try {
	      fileLock.release();
	      if (logger.isDetailTraceEnabled()) {
	        logger.traceDetail("FileContentInputStream: Released lock on file close for " + filename);
	      }
	    } catch (Exception e) {
	      logger.warn("FileContentInputStream.close: Unable to release lock on file: " + filename, e);
	    }
	  }
		if (null != contentStream)
		{
			contentStream.close();
			// With the stream cleared, a later read goes through initialize and opens the file
			// again.
			contentStream = null;
		}
	}

	/*
	 * @see InputStream#mark(int)
	 */
	public void mark(int limit)
	{
		initialize();
		contentStream.mark(limit);
	}

	/*
	 * @see InputStream#markSupported()
	 */
	public boolean markSupported()
	{
		initialize();
		return contentStream.markSupported();
	}

	/*
	 * @see InputStream#read()
	 */
	public int read() throws IOException
	{
		initialize();
		return contentStream.read();
	}

	/**
	 * InputStream#read(byte[] b)
	 */
	public int read(byte[] b) throws IOException
	{
		initialize();
		return contentStream.read(b);
	}

	/**
	 * InputStream#read(byte[] b, int off, int len)
	 */
	public int read(byte[] b, int off, int len) throws IOException
	{
		initialize();
		return contentStream.read(b, off, len);
	}

	/**
	 * InputStream#reset()
	 */
	public void reset() throws IOException
	{
		initialize();
		contentStream.reset();
	}

	/**
	 * InputStream#skip(long)
	 */
	public long skip(long n) throws IOException
	{
		initialize();
		return contentStream.skip(n);
	}

    /**
     * @see ExtendedInputStream#position()
     */
    public long position() throws IOException
    {
		initialize();
		return contentStream.position();
    }

    /**
     * @see ExtendedInputStream#position(long)
     */
    public void position(long newPosition) throws IOException
    {
		initialize();
		contentStream.position(newPosition);
    }
    /**
	 * @see ExtendedInputStream#sizeSupported()
	 */
	public boolean sizeSupported()
	{
		initialize();
		return contentStream.sizeSupported();
	}

	/**
	 * @see ExtendedInputStream#size()
	 */
	public long size() throws IOException
	{
		initialize();
		return contentStream.size();
	}

	/**
	 * Call <code>tryInitialize</code>, retry if necessary and fail if
	 * retries are exhausted.  This function will also attempt an alternative
	 * file name (if provided) and X number of retries before throwing an
	 * exception indicating failure.  The number of retries and retry interval
	 * is configurable in the content subsystem.
	 * <P>
	 * This function protects subsequent functions that operate on the stream
	 * as they are called.  Once a stream has been initialized it is not
	 * necessary to call this function on subsequent operations.
	 * @exception EngineRuntimeException read or attempted read failed
	 */
	public void initialize()
	{
		if (contentStream != null)
		{
			// Stream already initialized, return immediately
			return;
		}

		if (alternativeFilename == null)
		{
			// Try the filename retrying until the attempts are exhausted
			retryInitialize(filename, lockRequired);
		}
		else
		{
			// Try the filename without a lock
			try
			{
				// When an alternative exists, the primary file is tried without a lock. Any
				// failure, including exhausted retries, falls through to the alternative, which
				// gets the requested lock. Errors from the alternative propagate.
				retryInitialize(filename, false);
			}
			catch (Throwable t)
			{
				// Now that we've failed, try the alternative filename until the attempts are exhausted
                logger.traceDetail("FileContentInputStream initialize failed for inbound filename " + filename);
				retryInitialize(alternativeFilename, lockRequired);
			}
		}
	}

	/**
	 * Retries the init of the content stream a configurable number of times
	 * at a configurable sleep interval in between each retry.
	 * An exception is thrown if initialize was unable
	 * to get the stream to open up.
	 *
	 * <p>If Content.RetrieveFileSyncEnabled is set to true and the file is
	 * reported as not existing, the containing directory is synced once by
	 * creating then deleting a temporary file in it, and the file is opened
	 * again.
	 */
  private void retryInitialize(String sourceFilename, boolean useLock)
  {
    boolean retryable = true;
    // The defaults are 25 attempts and 20 ms. tryInitialize then runs up to 26 times with 25
    // sleeps, about 500 ms of waiting. The last run is not retryable, so it either succeeds or
    // throws.
    int retryAttempts = ContentConfigHelper.getIntValue(GCDAttributeId.RETRIEVAL_RETRY_ATTEMPTS, 25);
    long retrySleep = ConfigValueLookup.getValueAsLong("Content.RetrievalRetryWait", 20L);
    boolean retrieveFileSyncEnabled = ConfigValueLookup.getValueAsBoolean("Content.RetrieveFileSyncEnabled", false);

    int attempt = 1;
    while (true)
    {
      try
      {
        // This returns false only for a file that exists but could not be opened while retries
        // remain. All other failures throw.
        boolean successful = tryInitialize(sourceFilename, retryable, useLock); 
        if (successful)
        {
          if (logger.isDetailTraceEnabled()) {
            logger.traceDetail("FileContentInputStream: Successfully initialized input stream to " + sourceFilename + " on attempt " + attempt);
          }
          break;
        }
      }
      catch(EngineRuntimeException ert)
      {
        // Only a "file does not exist" error triggers the directory sync. Every other
        // EngineRuntimeException, including a failed lock, leaves the loop at once.
        if (!retrieveFileSyncEnabled || ert.getExceptionCode() != ExceptionCode.CONTENT_FCA_FILE_DOES_NOT_EXIST)
        {
          throw ert;
        }
        
        if (logger.isSummaryTraceEnabled()) {
          logger.traceSummary("FileContentInputStream.retryInitialize: Retrieve retry attempt to sync the file system to locate " + sourceFilename);
        }

        // The flag is cleared so the sync runs at most once per call.
        retrieveFileSyncEnabled = false;
        File tmpFile = null;
        try
        {
          // Ensure the file system has finished any outstanding IOs on this directory
          // by creating then deleting a temporary empty file in the containing directory.
          File f = new File(sourceFilename);
          File parentDir = f.getParentFile();
          tmpFile = File.createTempFile("filesync", null, parentDir);
          tmpFile.delete();
          // The file is cleared after deletion so the finally block does not delete it a second
          // time.
          tmpFile = null;

          // Now retry the initialization after the sync
          boolean successful = tryInitialize(sourceFilename, false, useLock); 
          if (successful)
          {
            if (logger.isSummaryTraceEnabled()) {
              logger.traceSummary("FileContentInputStream.retryInitialize: Retrieve attempt by syncing file system directory " +
                           "successfully opened the content file " + sourceFilename + " on attempt " + attempt);
            }

            break;
          }
        }
        catch (IOException ioe)
        {
          // If the temporary file cannot be created, the loop just continues with its normal
          // retries.
          logger.warn("FileContentInputStream.retryInitialize: Retrieve retry attempt was unable to create filesync tmp file "
              + tmpFile + " on attempt " + attempt, ioe);
        }
        finally
        {
          if (tmpFile != null)
          {
            if (!tmpFile.delete())
            {
              logger.warn("Retrieve retry attempt could not delete filesync tmp file " + tmpFile);
            }
          }
        }
      }
      // This comparison uses the count before incrementing. With retryAttempts 25, the 25th
      // failure marks the next attempt as final.
      if (attempt++ >= retryAttempts)
      {
        retryable = false;
      }

      try {
        Thread.sleep(retrySleep);
      } catch (InterruptedException ex) {}
    }
  }
  
	/**
	 * Opens the <code>contentStream</code> stream, acquires a shared lock on
	 * the file if requested and skips to the initial offset.
	 * @return true if the stream was successfully opened; false if the file
	 * exists but could not be opened and a retry is allowed.
	 */
	private boolean tryInitialize(String sourceFilename, boolean retryable, boolean useLock)
	{
    File fi = null;
    try
    {
      logger.traceDetail("Lazily initializing " + sourceFilename + " stream");
      fi = new File(sourceFilename);
      // The file is opened before locking. If the lock is refused, the stream is closed first and
      // a retryable-read error is thrown to the caller.
      contentStream = new ExtendedFileInputStream(new FileInputStream(fi));
      if (useLock)
      {
        fileLock = FileLockManager.getSharedLock(sourceFilename);
        if (fileLock == null)
        {
          if (logger.isDetailTraceEnabled())
          {
             logger.traceDetail("FileContentInputStream: Unable to acquired shared lock on file for: " + sourceFilename);
          }
          try
          {
            contentStream.close();
          }
          catch (IOException ioe)
          {
            logger.warn("FileContentInputStream: Unable to close file: " + sourceFilename, ioe);
          }
          throw new EngineRuntimeException(ExceptionCode.CONTENT_RETRYABLE_READ_FAILURE,
                                           new Object[]{objId, seqNo},
                                           ExceptionContext.CONTENT_UNABLE_TO_LOCK_FILE_FOR_READ,
                                           new Object[]{sourceFilename});
        }
        
        if (logger.isDetailTraceEnabled())
        {
          logger.traceDetail("FileContentInputStream: Sucessfully acquired shared lock on file for: " + sourceFilename);
        }
      } 

      // An offset of zero or less reads from the start.
      if (initialOffset > 0)
      {
        long skipped = contentStream.skip(initialOffset);
        // A short skip is reported with both the requested and the skipped counts.
        if (skipped != initialOffset)
        {
          throw new EngineRuntimeException(ExceptionCode.CONTENT_CA_SKIP_FAILED,
                                           new Object[]{sourceFilename, initialOffset, skipped});
        }    
      }
      return true;
    }
    catch (FileNotFoundException e)
    {
      // The stream is cleared so initialize does not treat it as opened.
      contentStream = null;
      // FileInputStream also throws this for an existing file it cannot open. exists() tells that
      // case apart from a truly missing file.
      boolean exists = fi.exists();
      logger.warn("FileNotFoundException thrown for file that reports [" + exists + "] from File.exists "+ sourceFilename); 

      // A missing file, or an existing one on the final attempt, ends in "file does not exist".
      if (retryable && exists)
      {
        logger.traceDetail("tryInitialize returning false after FileNotFoundException on existing file");
        return false;
      }

      // We are not configured to retry on this exception or after the retry attempts maxed out
      throw new EngineRuntimeException(e, ExceptionCode.CONTENT_FCA_FILE_DOES_NOT_EXIST, new Object[]{sourceFilename});
    }
    catch (IOException e)
    {
      // The stream and any lock are released before rethrowing, so a failed skip leaves no open
      // handle.
      if (contentStream != null)
      {
        try 
        {
          contentStream.close();
        }
        catch (IOException ioe)
        {
          logger.warn("failed to close file input stream after IOException in tryInitialize " + sourceFilename);
        }
      }
      contentStream = null;
      
      if (fileLock != null)
      {
        try
        {
          fileLock.release();
          if (logger.isDetailTraceEnabled())
          {
            logger.traceDetail("FileContentInputStream: Released lock on file upon exception for " + sourceFilename);
          }
        }
        catch (Exception e2)
        {
          logger.warn("FileContentInputStream: Unable to release lock on file: " + sourceFilename, e);
        }
      }
      
      throw new EngineRuntimeException(e, ExceptionCode.CONTENT_FCA_READ_FAILED, new Object[]{sourceFilename, Long.valueOf(initialOffset)});
    }
	}
}
