package com.fentanix.engine.content.fcprovider.handlers.atmos;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.content.fcprovider.FCPUtil;
import com.fentanix.engine.util.Logger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TimeZone;

/**
 * This class provides the access to EMC Atmos storage
 */
public class AtmosAdaptor
{

	// Class members

	/**
	 * The classname
	 */
	final private static String clsnm = "AtmosAdaptor-";

	/**
	 * Atmos invalid argument error code
	 */
	static public final String	ATMOS_INVALID_ARGUMENT_ERROR	= "1002";

	/**
	 * Atmos operation forbidden error code
	 */
	static public final String	ATMOS_ACCESS_DENIED_ERROR		= "1015";

	/**
	 * An instance of the class Logger
	 */
	private static final Logger logger = Logger.getLogger(AtmosAdaptor.class, SubSystem.FixedContentProvider);

	/**
	 * The atmos connection parameters
	 */
	private Configuration			params = null;

	/**
	 * The atmos REST object
	 */
	private AtmosRest				rest = null;

	/**
	 * The current open content object
	 */
	private AtmosContentObject		currentContentObject = null;

	/**
	 * The maximum number of read retries
	 */
	private int readRetries = ConfigValueLookup.getValueAsInt("Content.AtmosReadRetries", 1);

	/**
	 * The maximum number of create retries
	 */
	private int createRetries = ConfigValueLookup.getValueAsInt("Content.AtmosCreateRetries", 5);

	/**
	 * The interval (in milliseconds) between retries
	 */
	private int retryDelay = ConfigValueLookup.getValueAsInt("Content.AtmosRetryDelay", 3000);

	/**
	 * The default policy retention period
	 */
	private long dfltPolicyRetentionPeriod = ConfigValueLookup.getValueAsLong("Content.AtmosMaximumDefaultRetention",
		60);

	/**
	 * The default policy retention period margin, in seconds, for processing time.
	 */
	private int dfltPolicyRetentionPeriodMargin	= ConfigValueLookup.getValueAsInt("Content.AtmosProcessingMargin",
		600);

	/**
	 * The upload chunk size.
	 */
	private int uploadChunkSize = ConfigValueLookup.getValueAsInt("Content.AtmosCreateChunkSize", 1048576);

	/**
	* The connection timeout (in milliseconds)
	*/
	private int connectionTimeout = ConfigValueLookup.getValueAsInt("Content.AtmosTimeout", 30000);

	/**
	 * The measure of linear expectation for write throughput, by MB, (in milliseconds) used when determining retry
	 * timeout value
	 */
	private int connectionTimeoutBumpPerMb = ConfigValueLookup.getValueAsInt("Content.AtmosTimeoutBumpPerMb", 1000);

	/**
	 * The timeout bump (in milliseconds) used when determining retry timeout value
	 */
	private int timeoutBumpPerAttempt = ConfigValueLookup.getValueAsInt("Content.AtmosTimeoutBumpPerAttempt", 10000);

	/**
	 * One megabyte in bytes
	 */
	private static final double DOUBLE_1MB = 1024 * 1024;

	/**
	 * The EMC user metadata token indicating the retention end date
	 */
	private final static String EMC_RETENTION_END_TAG = "user.maui.retentionEnd";

	/**
	 * The EMC user metadata token indicating whether retention is enable
	 */
	private final static String EMC_RETENTION_ENABLE_TAG = "user.maui.retentionEnable";

	/**
	 * The constructor
	 */
	public AtmosAdaptor(Configuration params)
	{
		if (logger.isDetailTraceEnabled())
		{
			logger.traceDetail(clsnm + "construction");
		}

		this.params = params;

		this.rest = new AtmosRest(params);
	}

	/**
	 * Returns the default policy retention period.
	 * 
	 * @return the default policy retention period
	 */
	public long getDfltPolicyRetentionPeriod()
	{
		// Includes the processing margin: with the defaults, 60 + 600 = 660 seconds.
		return dfltPolicyRetentionPeriod + dfltPolicyRetentionPeriodMargin;
	}

	/**
	 * Gets the retention date.
	 *
	 * @param object The object.
	 * @return the retention date
	 */
	public Date getRetentionDate(AtmosContentObject object)
	{
		Date retentionDate = null;

		boolean traceEnabled = logger.isDetailTraceEnabled();
		if (traceEnabled)
			logger.traceDetail(clsnm + "getRetentionDate");

		HttpURLConnection handle = null;
		int attempt = 1;
		long startTime = 0;

		boolean hasTimedOut = false;

		boolean done = false;
		while (!done)
		{
			try
			{
				startTime = System.currentTimeMillis();

				// Only the two retention tags are requested, so the x-emc-meta header carries just
				// those pairs.
				handle = rest.openHttpConnection(
						params.deviceURL,
						"GET",
						"/rest/objects",
						this.connectionTimeout,
						object.getObjectId(), null, null,
						EMC_RETENTION_END_TAG + "," + EMC_RETENTION_ENABLE_TAG, null);
				rest.doHttpRequest(handle, null);

				rest.checkResponseStatusForConnect(handle);

				String headerVal = handle.getHeaderField("x-emc-meta");
				String isEnabled = getMetadataValueFromString(EMC_RETENTION_ENABLE_TAG, headerVal);

				// A retention end is returned only when retention is enabled. Otherwise, or when
				// the end is NONE, the result is null, which updateRetention reads as no retention
				// yet.
				if("true".equalsIgnoreCase(isEnabled))
				{
					String dateString = getMetadataValueFromString(EMC_RETENTION_END_TAG, headerVal);

					retentionDate = getDateFromISO8601String(dateString);
				}

				done = true;
			}
			catch (RuntimeException ex)
			{
				hasTimedOut = handleOrThrowException(
					handle,
					ex,
					attempt,
					this.readRetries,
					startTime,
					hasTimedOut,
					this.connectionTimeout,
					"getRetentionDate",
					object.getObjectId(), null);

				attempt++;
			}
		}

		return retentionDate;
	}

	/**
	 * Get Atmos service information.
	 * 
	 * @return String
	 */
	public String getServiceInfo()
	{
		boolean traceEnabled = logger.isDetailTraceEnabled();
		if (traceEnabled)
			logger.traceDetail(clsnm + "getServiceInfo");

		HttpURLConnection handle = null;

		// There is no retry here; any failure propagates directly to the caller.
		handle = this.rest.openHttpConnection(
					this.params.deviceURL, 
					"GET",
					"/rest/service", 
					this.connectionTimeout);

		rest.doHttpRequest(handle, null);

		rest.checkResponseStatusForConnect(handle);

		String features = rest.getEmcFeatures(handle);
		if (traceEnabled)
			logger.traceDetail(clsnm + "getServiceInfo, Atmos Features=" + features);
		return features;
	}

	/**
	 * Create an Atmos object on the Atmos system.
	 * 
	 * @param source        the input source
	 * @param contentLength the content length 
	 * @param metadata      the metadata to associate with the object
	 * @return the atmos content object
	 * @throws EngineRuntimeException
	 *             if an exception occurs
	 */
	public AtmosContentObject createObject(
			File source, 
			long contentLength, 
			String metadata)
	{
		boolean traceEnabled = logger.isDetailTraceEnabled();
		if (traceEnabled)
			logger.traceDetail(clsnm + "createObject");

		HttpURLConnection handle = null;
		AtmosContentObject atmosObj = null;
		InputStream input = null;
		int attempt = 1;
		long startTime = 0;
		int timeout;
		boolean done = false;
		boolean hasTimedOut = false;
		
		while(!done)
		{
			// The timeout is recomputed per attempt so that each retry gets the extra per-attempt
			// allowance.
			timeout = adjustTimeout(contentLength, attempt);
			
			try
			{
				startTime = System.currentTimeMillis();
					
				handle = rest.openOutputHttpConnection(
					this.params.deviceURL, 
					"POST",
					"/rest/objects", 
					contentLength,
					"application/octet-stream",
					null,
					metadata,
					timeout);
		  
				// The file is reopened on every attempt because a failed attempt may already have
				// consumed the previous stream.
				input = new BufferedInputStream(new FileInputStream(source));
				
				// write the entity content to output stream 
				rest.doHttpRequest(handle, input);

				int successCode[] = {201};				
				// Only 201 counts as success for object creation.
				rest.checkResponseStatusForConnect(handle, successCode);

				if (this.logger.isDetailTraceEnabled())
				{
					Map<String, List<String>> response = this.rest.getResponseHeaders(handle);
					this.rest.logHttpHeaders("CREATE HEADERS: ", response);
				}

				atmosObj = new AtmosContentObject(
					this.rest.getObjectId(handle), 
					this.rest.getEmcPolicy(handle), 
					this.rest.getEmcMeta(handle),
					contentLength);

				if ((this.logger.isModerateTraceEnabled()) && (attempt > 1))
				{
					this.logger.traceModerate("Create of  Atmos object [" + atmosObj + 
							"] succeeded on attempt " + attempt);
				}
				
				done = true;
			}
			catch (RuntimeException ex)
			{
				hasTimedOut = handleOrThrowException(
					handle,
					ex,
					attempt,
					this.createRetries,
					startTime,
					hasTimedOut,
					timeout,
					"createObject", 
					null, null);

				attempt++;
			}
			catch (FileNotFoundException e)
			{
				// A missing file is not retried.
				throw new EngineRuntimeException(e, ExceptionCode.CONTENT_FCA_FILE_DOES_NOT_EXIST,
						new Object[] { source.getPath() });
			}
			finally
			{
				if (input != null)
				{
					try
					{
						input.close();
						// Cleared so that an attempt failing before the stream is reopened does
						// not close the old one again.
						input = null;
					}
					catch (IOException e)
					{
						logger.error("Failed to close input stream, ignored", e);
					}
				}
			}
		}		
		
		if (atmosObj == null)
		{
			throw new EngineRuntimeException(ExceptionCode.CONTENT_FCP_CREATE_CE_FAILED, null, 
			ExceptionContext.CONTENT_FCP_ATMOS_CONTEXT, 
				new Object[] {this.params.deviceURL, this.params.tenant, this.params.userid});	
		}		
		
		return atmosObj;
	}

	/**
	 * Create an Atmos object on the Atmos system with contents migrated chunk by chunk from the input source file.
	 * The chunk size is specified in the name-value config map.
	 *
	 * @param source        the input source
	 * @param contentLength the content length 
	 * @param metadata      the metadata to associate with the object
	 * @return the atmos content object
	 * @throws EngineRuntimeException
	 *             if an exception occurs
	 */
	public AtmosContentObject createObjectAppend(
			File source, 
			long contentLength, 
			String metadata)
	{
		boolean traceEnabled = logger.isDetailTraceEnabled();
		if (traceEnabled)
			logger.traceDetail(clsnm + "createObjectAppend");

		AtmosContentObject atmosObj = null;
		InputStream input = null;
		boolean cleanupOnFailure = false;

		String exMsg = null;
		try
		{
			input = new BufferedInputStream(new FileInputStream(source));
			// The buffer is the smaller of the content length and the chunk size; the int cast is
			// only taken when the content length fits in a chunk. With a content length of 0 the
			// buffer is empty and read returns 0, but firstChunk still forces one empty POST so
			// that the object exists.
			int bufSize = contentLength <= this.uploadChunkSize ? (int) contentLength : this.uploadChunkSize;
			byte buffer [] = new byte [bufSize];
			int numRead = input.read(buffer);
			long curPos = 0;
			boolean firstChunk = true;
			// With 1 MB chunks and 2621440 bytes, this sends a POST of bytes 0..1048575, then PUTs
			// for ranges 1048576..2097151 and 2097152..2621439.
			while (numRead > 0 || firstChunk)
			{
				
				// Transform buffer for upload
				
				byte uploadBuf [] = null;

				if (numRead <= 0)
				{
					uploadBuf = new byte[0];
				}
				else if (buffer.length > numRead)
				{
					// A short read is copied to an exact-length array because the whole array is
					// sent as the request body.
					uploadBuf = new byte[numRead];
					System.arraycopy(buffer, 0, uploadBuf, 0, numRead);
				}
				else
				{
					uploadBuf = buffer;
				}

				// Upload next chunk
				if (firstChunk)
				{
					// Metadata is sent only with the creating POST; later chunks are appended
					// without it.
					HttpURLConnection handle = this.uploadFirstChunk(uploadBuf, metadata);

					atmosObj = new AtmosContentObject(
						this.rest.getObjectId(handle), 
						this.rest.getEmcPolicy(handle), 
						this.rest.getEmcMeta(handle),
						contentLength);

					// curPos follows the bytes actually sent, so ranges stay contiguous even when
					// a read returns fewer bytes than the buffer holds.
					curPos = numRead;
					firstChunk = false;
				}
				else
				{
					long endPos = curPos + numRead;
					long range[] = new long[2];
					range[0] = curPos;
					// The range end is inclusive.
					range[1] = endPos - 1;
					this.uploadNextChunk(atmosObj.getObjectId(), uploadBuf, range);
					curPos = endPos;
				}

				numRead = input.read(buffer);
				
			}
			
			// Verify all chunks have been uploaded
			
			if (contentLength > uploadChunkSize)
			{
				// Only a multi-chunk upload is checked against the size the server reports; a
				// single POST is taken as complete.
				long atmosContentSize = getSize(atmosObj);
				if (atmosContentSize != contentLength)
				{
					throw new EngineRuntimeException(ExceptionCode.CONTENT_FCP_CREATE_CE_FAILED, null, 
						ExceptionContext.CONTENT_FCP_ATMOS_SIZE_MISMATCH, 
						new Object[] {contentLength, atmosContentSize});
				}
			}

			return atmosObj;
		}
		catch (FileNotFoundException e)
		{
			cleanupOnFailure = true;
			exMsg = e.getLocalizedMessage();
			throw new EngineRuntimeException(e, ExceptionCode.CONTENT_FCA_FILE_DOES_NOT_EXIST,
					new Object[] { source.getPath() });
		}
		catch (IOException e)
		{
			cleanupOnFailure = true;
			exMsg = e.getLocalizedMessage();
			throw new EngineRuntimeException(e, ExceptionCode.CONTENT_FCP_DOC_CREATE_FAILED_BAD_INPUT,
					new Object[] { source.getPath() });
		}
		catch (RuntimeException ert)
		{
			// Every runtime failure, including the size mismatch above, marks the object for
			// deletion.
			cleanupOnFailure = true;
			exMsg = ert.getLocalizedMessage();
			throw ert;
		}
		finally
		{
			if (input != null)
			{
				try
				{
					input.close();
				}
				catch (IOException e)
				{
					logger.error("Failed to close input stream, ignored", e);
				}
			}
			
			// Cleanup only happens once the first chunk has created an object. A failed delete is
			// logged and swallowed so that the original exception still reaches the caller.
			if (cleanupOnFailure && (atmosObj != null))
			{
				try
				{
					deleteObject(atmosObj);
					logger.info("Deleted partially constructed Atmos object [" + atmosObj.getObjectId() + 
						"] due to migration failure [" + exMsg + "]");
				}
				catch (Throwable e)
				{
					logger.error("Unable to delete partially uploaded object [" + atmosObj.getObjectId() + 
						"] due to exception: "+ exMsg, e);
				}
			}
		}
	}
	
	/**
	 * Upload first chunk of content to Atmos
	 */
	private HttpURLConnection uploadFirstChunk(
			byte content[], 
			String metadata)
	{
		HttpURLConnection handle = null;
		int attempt = 1;
		long startTime = 0;
		boolean hasTimedOut = false;
		int timeout;
		boolean done = false;
		
		while(!done)
		{
			// The handle is returned to the caller, which reads the object id, policy and metadata
			// headers from it.
			timeout = adjustTimeout(content.length, attempt);
			
			try
			{
				startTime = System.currentTimeMillis();
				
				handle = rest.openOutputHttpConnection(
					this.params.deviceURL, 
					"POST",
					"/rest/objects", 
					(long) content.length,
					"application/octet-stream",
					null,
					metadata,
					timeout);
		  
				rest.doHttpRequest(handle, content);
				int successCode[] = {201};				
				rest.checkResponseStatusForConnect(handle, successCode);

				if (this.logger.isDetailTraceEnabled())
				{
					Map<String, List<String>> response = this.rest.getResponseHeaders(handle);
					this.rest.logHttpHeaders("CREATE HEADERS: ", response);
				}

				if ((this.logger.isModerateTraceEnabled()) && (attempt > 1))
				{
					this.logger.traceModerate("Create of Atmos object [" + rest.getObjectId(handle) + 
						"] succeeded on attempt " + attempt);
				}
				
				done = true;
			}
			catch (RuntimeException ex)
			{
				hasTimedOut = handleOrThrowException(
					handle,
					ex,
					attempt,
					this.createRetries,
					startTime,
					hasTimedOut,
					timeout,
					"createObject",
					null, null);

				attempt++;
			}
		}
		
		return handle;
	}
	
	/**
	 * Upload next chunk of content to Atmos
	 */
	private HttpURLConnection uploadNextChunk(
			String atmosObjectId, 
			byte content[], 
			long range[])
	{
		HttpURLConnection handle = null;
		int attempt = 1;
		long startTime = 0;
		int timeout;
		boolean done = false;
		boolean hasTimedOut = false;

		while(!done)
		{
			// The timeout, and through the range also the retry limit, are based on the range end
			// offset rather than the chunk length.
			timeout = adjustTimeout(range[1], attempt);

			try
			{
				startTime = System.currentTimeMillis();
				
				// For append, the request must be PUT to URI for existing object
				String request = "/rest/objects/" + atmosObjectId;
				handle = this.rest.openOutputHttpConnection(
					this.params.deviceURL, 
					"PUT",
					request, 
					(long) content.length,
					"application/octet-stream",
					range,
					null,
					timeout);
		  
				rest.doHttpRequest(handle, content);

				// Appending to an existing object succeeds with 200, not 201.
				int successCode[] = {200};				
				rest.checkResponseStatusForConnect(handle, successCode);
				
				if (this.logger.isDetailTraceEnabled())
				{
					Map<String, List<String>> response = this.rest.getResponseHeaders(handle);
					this.rest.logHttpHeaders("CREATE HEADERS: ", response);
				}

				if ((this.logger.isModerateTraceEnabled()) && (attempt > 1))
				{
					this.logger.traceModerate("Append to Atmos object [" + atmosObjectId + 
						"] succeeded on attempt " + attempt +
						" for range " + range[0] + " to " + range[1]);
				}
				
				done = true;
			}
			catch (RuntimeException ex)
			{
				hasTimedOut = handleOrThrowException(
					handle,
					ex,
					attempt,
					this.createRetries,
					startTime,
					hasTimedOut,
					timeout,
					"createObject append",
					atmosObjectId, 
					range);

				attempt++;
			}
		}
		
		return handle;
	}	

	/**
	 * Handle exception by logging unexpected failure or retryable error
	 */
	private boolean handleOrThrowException(
			HttpURLConnection handle, 
			RuntimeException ex,
			int attempt, 
			int maxAttempts, 
			long startTime, 
			boolean hasTimedOut, 
			int adjustedTimeout,
			String operation,
			String atmosObjectId, 
			long range[]) throws RuntimeException
	{
		// Decides whether a failed request may be retried. It returns normally when the caller
		// should loop again and rethrows ex otherwise. The caller must store the returned flag in
		// hasTimedOut and pass it back on the next call, and must increment attempt itself. The
		// handle is disconnected first so that both outcomes leave no connection open; an
		// IOException from connect() is ignored because the handle is dropped either way.
		if (handle != null)
		{
			try
			{
				handle.connect();
			}
			catch (IOException ioe)
			{
			}
			
			handle.disconnect();
		}
		
		boolean timeoutExceeded = false;
		
		// Only retryable AtmosExceptions and EngineRuntimeExceptions are retried. Any other
		// RuntimeException is rethrown on the first attempt, without logging or delay.
		if (ex instanceof AtmosException)
		{
			if (!((AtmosException)ex).isRetryable())
			{
				throw ex;
			}
		}
		else if (!(ex instanceof EngineRuntimeException))
		{
			throw ex;
		}
		
		long elapsedTime = System.currentTimeMillis() - startTime;

        int adjustedMaxAttempts = maxAttempts;
        // For ranged transfers the limit grows with the range end offset. With createRetries 5 and
        // a range ending at 11.11 MB, the limit is 8.
        if (range != null)
        {
            adjustedMaxAttempts = adjustMaxAttempts(maxAttempts, range[1]);
        }
        
        int adjustedRetryDelay = adjustRetryDelay(attempt, this.retryDelay);
        
		// Retries continue while attempt is at most the limit, so the limit counts retries, not
		// tries. With the defaults, readRetries 1 gives two requests in total and createRetries 5
		// gives six.
		if (attempt <= adjustedMaxAttempts)
		{
			// An overrun is forgiven once. The attempt that first exceeds its timeout is retried
			// and reported as timed out; if the next attempt also overruns, the exception is
			// rethrown. A failed attempt that stays within its timeout returns false and resets
			// this, so only consecutive overruns end the loop.
			if (elapsedTime > adjustedTimeout)
			{
				if (hasTimedOut)
				{
					if ((atmosObjectId != null) && (range != null))
					{
						logger.warn(ex.getMessage() + 
							".  Connection timeout of " + adjustedTimeout + "(ms)" + " exceeded.  " +
							"Elapsed time=" + elapsedTime + "(ms).  " +
							operation + " for Atmos object [" + atmosObjectId + 
							"] failed on attempt " + attempt +
							" for range " + range[0] + " to " + range[1] + ". " +
							"No additional retries will be attempted.");
					}
					else if (atmosObjectId != null)
					{
						logger.warn(ex.getMessage() + 
							".  Connection timeout of " + adjustedTimeout + "(ms)" + " exceeded.  " +
							"Elapsed time=" + elapsedTime + "(ms).  " + 
							operation + " for Atmos object [" + atmosObjectId + 
							"] failed on attempt " + attempt + ". " +
							"No additional retries will be attempted.");
					}
					else
					{
						logger.warn(ex.getMessage() + 
							".  Connection timeout of " + adjustedTimeout + "(ms)" + " exceeded.  " +
							"Elapsed time=" + elapsedTime + "(ms).  " + 
							"Atmos " + operation + " failed on attempt " + attempt + ". " +
							"No additional retries will be attempted.");
					}

					throw ex;
				}
				
				timeoutExceeded = true;
			}

			// With a base delay of 3000 ms, attempt 1 waits 3000 ms, attempt 2 waits 4200 ms and
			// attempt 3 waits 4800 ms. A result of zero or less retries at once without sleeping.
			if (adjustedRetryDelay > 0)
			{
				if ((atmosObjectId != null) && (range != null))
				{
					logger.warn(ex.getMessage() + 
						".  Connection timeout of " + adjustedTimeout + "(ms)"+ " exceeded=" + 
						timeoutExceeded + ".  " +
						"Elapsed time=" + elapsedTime + "(ms).  " + 
						operation + " for Atmos object [" + atmosObjectId + 
						"] failed on attempt " + attempt + " out of " + adjustedMaxAttempts +
						" for range " + range[0] + " to " + range[1] + ". " +
						"Retrying after delay of " + adjustedRetryDelay + "(ms) ...");
				}
				else if (atmosObjectId != null)
				{
					logger.warn(ex.getMessage() + 
						".  Connection timeout of " + adjustedTimeout + "(ms)"+ " exceeded=" + 
						timeoutExceeded + ".  " +
						"Elapsed time=" + elapsedTime + "(ms).  " + 
						operation + " for Atmos object [" + atmosObjectId + 
						"] failed on attempt " + attempt + " out of " + adjustedMaxAttempts + ". " +
						"Retrying after delay of " + adjustedRetryDelay + "(ms) ...");
				}
				else
				{
					logger.warn(ex.getMessage() + 
						".  Connection timeout of " + adjustedTimeout + "(ms)"+ " exceeded=" + 
						timeoutExceeded + ".  " +
						"Elapsed time=" + elapsedTime + "(ms).  " + 
						"Atmos " + operation + " failed on attempt " + attempt + " out of " + adjustedMaxAttempts + ". " +
						"Retrying after delay of " + adjustedRetryDelay + "(ms) ...");
				}
				  
				try
				{
					Thread.sleep(adjustedRetryDelay);  
				}
				catch (InterruptedException ie)
				{
				}
			}
			else
			{
				if ((atmosObjectId != null) && (range != null))
				{
					logger.warn(ex.getMessage() + 
						".  Connection timeout of " + adjustedTimeout + "(ms)"+ " exceeded=" + 
						timeoutExceeded + ".  " +
						"Elapsed time=" + elapsedTime + "(ms).  " + 
						operation + " for Atmos object [" + atmosObjectId + 
						"] failed on attempt " + attempt + " out of " + adjustedMaxAttempts +
						" for range " + range[0] + " to " + range[1] + ". " + "Retrying ...");  
				}
				else
				{
					logger.warn(ex.getMessage() + 
						".  Connection timeout of " + adjustedTimeout + "(ms)"+ " exceeded=" + 
						timeoutExceeded + ".  " +
						"Elapsed time=" + elapsedTime + "(ms).  " + 
						"Atmos " + operation + " failed on attempt " + attempt + " out of " + adjustedMaxAttempts + ". " +
						"Retrying ...");
				}		
			}
		}
		else
		{	
			throw ex;
		}
		
		return timeoutExceeded;
	}
	
	/**
	 * A simple linear algorithm which increases an adjusted timeout
	 * as a file size and the number of attempts grow
	 */
	private int adjustTimeout(long contentSize, int attempt)
	{
		// Adjust the timeout based on the content size
		
		int v = this.connectionTimeout;
		
		// A size of 0 or less leaves the base timeout untouched, even on later attempts, so the
		// per-attempt bump only applies to requests with content. With the defaults, 5 MB on
		// attempt 3 gives 30000 + 5000 + 20000 = 55000 ms. Callers pass a chunk length, a whole
		// content length or a range end offset, so ranged reads and appends get longer timeouts
		// the further into the object they reach.
		if (contentSize > 0)
		{
			double bump = 0.0;
			int attemptBump = 0;

			if (this.connectionTimeoutBumpPerMb > 0)
			{
				double dContentMaxSize = (double)contentSize;
				// The per-MB bump is fractional before truncation: 512 KB adds 500 ms.
				bump = (dContentMaxSize / DOUBLE_1MB) * this.connectionTimeoutBumpPerMb;
				v += (int)bump; 
			}

			// Bump on each attempt
			
			if ((attempt > 1) && (this.timeoutBumpPerAttempt > 0))
			{
				attemptBump = this.timeoutBumpPerAttempt * (attempt - 1);
				v += attemptBump;
			}
			
			if (this.logger.isDetailTraceEnabled())
			{
				this.logger.traceDetail(clsnm + "figureTimeout=" + v + 
					"(ms), bump=" + bump + 
					"(ms), bumpPerMb=" + this.connectionTimeoutBumpPerMb + 
					"(ms), attemptBump=" + attemptBump +
					"(ms), timeoutBumpPerAttempt=" + this.timeoutBumpPerAttempt +
					"(ms), contentMaxSize=" + contentSize);
			}
		}

		return v;
	}
	
	/**
	 * A simple logarithmic algorithm which increases the max number of attempts
	 * as a file size grows
	 */
	private int adjustMaxAttempts(int baseMaxAttempts, long size)
	{
		int adjustedAttempts = baseMaxAttempts;
		
		// size is in bytes. For example, 100 MB adds round(ln(111.1)) = 5 attempts, and 1 MB adds
		// round(ln(1.11)) = 0.
		double sizeMBs = size / DOUBLE_1MB;
		
		// For files less than 1 MB the baseMaxAttempts value will be returned
		
		if (sizeMBs < 1.0D) 
		{
			return baseMaxAttempts;
		}
		
		// A sizeMBs of 11.11 MBs increases the max attempts by 3
		double growthFactor = 0.9D; // Decrease this value to increase growth
		
		adjustedAttempts += (int)Math.round(Math.log(sizeMBs / growthFactor));
		
		return adjustedAttempts;
	}
	
	/**
	 * A linear algorithm which increases the current attempt's delay as the number of 
	 * attempts increases
	 */
	private int adjustRetryDelay(int attempt, int baseRetryDelay)
	{
		int adjustedRetryDelay = baseRetryDelay;
		
		// Attempt 1 always uses the base delay. From attempt 2 on, attempt × 20% of the base is
		// added, so the first step already adds 40%: 3000 ms becomes 4200 ms.
		if (attempt > 1)
		{
			// A slope of 0.2 implies every attempt increases the base delay by 20%
			double delayFactor = 0.2D;
			int adj = (int)Math.round(attempt * delayFactor * baseRetryDelay);
			adjustedRetryDelay += adj;
		}
		
		return adjustedRetryDelay;
	}

	/**
	 * Open the specified object to readObject() it.
	 * 
	 * @param object the atmos content object
	 * @throws EngineRuntimeException
	 *             if any exception occurs
	 */
	public void openObject(AtmosContentObject object)
	{
		boolean traceEnabled = logger.isDetailTraceEnabled();
		if (traceEnabled)
			logger.traceDetail(clsnm + "openObject: " + object);

		// Only one object can be open per adaptor, and close() must be called before another is
		// opened. close() only forgets the object and sends nothing to the server.
		if (this.currentContentObject != null)
		{
			throw new EngineRuntimeException(ExceptionCode.CONTENT_FCP_UNEXPECTED_STATE, null,
					ExceptionContext.CONTENT_FCP_CONTENT_ELEMENT_ALREADY_OPEN, null);
		}

		this.currentContentObject = object;
	}

	/**
	 * Read from the opened atmos content object.
	 * 
	 * @param buffer the input byte buffer
	 * @return the bytes read
	 * @throws EngineRuntimeException
	 *             if any exception occurs
	 */
	public int readObject(byte[] buffer)
	{
		boolean traceEnabled = logger.isDetailTraceEnabled();
		if (traceEnabled)
			logger.traceDetail(clsnm + "readObject");

		FCPUtil.validateParam(buffer, "buffer", 1, -1);

		if (this.currentContentObject == null)
		{
			throw new EngineRuntimeException(ExceptionCode.CONTENT_FCP_UNEXPECTED_STATE, null,
					ExceptionContext.CONTENT_FCP_NO_OPEN_CONTENT_ELEMENT, null);
		}

		if (this.currentContentObject.atEOF())
		{
			if (traceEnabled)
				logger.traceDetail(clsnm + "readObject, at end of content, return -1");
			return -1;
		}

		long remainSize = this.currentContentObject.getContentLength() - this.currentContentObject.getCurrentPosition();
		// At most the remaining length is requested, so the range never reaches past the end of
		// the content.
		int maxSize = remainSize > buffer.length ? buffer.length : (int) remainSize;

		if (traceEnabled)
		{
			logger.traceDetail(clsnm + "readObject, contentSize=" + this.currentContentObject.getContentLength()
					+ ", currentPosition=" + this.currentContentObject.getCurrentPosition() + ", remainSize="
					+ remainSize + ", maxSize=" + maxSize);
		}

		if (maxSize <= 0)
		{
			if (traceEnabled)
				logger.traceDetail(clsnm + "readObject, no content to return when maxSize=" + maxSize + ", return -1");

			return -1;
		}

		int bytesRead = 0;

		// Set the byte range header
		long endPos = this.currentContentObject.getCurrentPosition() + (maxSize - 1);
		// The range is inclusive: at position 0 with 4096 bytes to read, it is 0..4095.
		long range[] = new long[2];
		range[0] = this.currentContentObject.getCurrentPosition();
		range[1] = endPos;

		HttpURLConnection handle = null;
		int attempt = 1;
		long startTime = 0;
		boolean hasTimedOut = false;
		boolean done = false;
		int timeout;
		
		while (!done)
		{
			timeout = adjustTimeout(range[1], attempt);
				  
			try
			{
				startTime = System.currentTimeMillis();
				handle = this.rest.openHttpConnection(
					this.params.deviceURL, 
					"GET",
					"/rest/objects", 
					timeout,
					this.currentContentObject.getObjectId(), 
					range,
					null);
				  
				// 0 is starting pos, buffer.length is the length of content to be retrieved
				bytesRead = this.rest.readAndClose(handle, 0L, buffer.length, buffer);

				if ((this.logger.isModerateTraceEnabled()) && (attempt > 1))
				{
					this.logger.traceModerate("Read Atmos object [" + this.currentContentObject + 
						"] succeeded on attempt " + attempt);
				}
				
				done = true;
			}
			catch(RuntimeException ex)
			{
				try
				{
					hasTimedOut = handleOrThrowException(
						handle,
						ex,
						attempt,
						this.readRetries,
						startTime,
						hasTimedOut,
						timeout,
						"readObject",
						this.currentContentObject.getObjectId(),
						range);

					attempt++;
				}
				catch(RuntimeException ex2)
				{
					// There's no point in retrying, just throw an exception
					EngineRuntimeException ert = 
						new EngineRuntimeException(ex2,
							ExceptionCode.CONTENT_FCP_ATMOS_READ_FAILED,
							new Object[] { this.currentContentObject.getObjectId(),
							this.currentContentObject.getCurrentPosition() });
					  
					throw ert;
				}
			}
		}

		// The position only advances after a successful read, so every retry requests the same
		// range.
		this.currentContentObject.bumpCurrentPosition(bytesRead);

		if (traceEnabled)
		{
			logger.traceDetail(clsnm + "readObject, " + bytesRead + " bytes read from the Atmos object"
					+ ", current position=" + this.currentContentObject.getCurrentPosition());
		}

		// A read shorter than the buffer marks end of content, so the next call returns -1 without
		// a request. When the content ends exactly on a buffer boundary, the next call instead
		// finds nothing remaining and returns -1.
		if (bytesRead < buffer.length)
		{
			if (traceEnabled)
				logger.traceDetail(clsnm + "readObject, bytes read is less than the buffer length, set EOF");
			this.currentContentObject.setEOF();
		}

		return bytesRead;
	}

	/**
	 * Skip the opened atmos content stream by a number of bytes and return the new position after the skip.
	 * 
	 * @param bytes number of bytes to skip
	 * @return new position
	 */
	public long skip(long bytes)
	{
		if (this.currentContentObject == null)
		{
			throw new EngineRuntimeException(ExceptionCode.CONTENT_FCP_UNEXPECTED_STATE, null,
					ExceptionContext.CONTENT_FCP_NO_OPEN_CONTENT_ELEMENT, null);
		}

		try
		{
			long bytesSkipped;
			// Returns the new position, not the number of bytes skipped. Any failure is wrapped
			// together with the requested count and the position.
			bytesSkipped = this.currentContentObject.skip(bytes);
			long curPos = this.currentContentObject.getCurrentPosition(); // new position

			if (logger.isDetailTraceEnabled())
			{
				logger.traceDetail(clsnm + "skip, " + bytesSkipped + " bytes skipped.  New position=" + curPos);
			}

			return curPos;
		}
		catch (Exception e)
		{
			throw new EngineRuntimeException(e, ExceptionCode.CONTENT_FCP_ATMOS_SKIP_FAILED,
					new Object[] { bytes, this.currentContentObject.getCurrentPosition(),
							this.currentContentObject.getObjectId() });
		}
	}

	/**
	 * Get the content size of an atmos object.
	 * 
	 * @return the content size
	 * @throws EngineRuntimeException
	 *             if an exception occurs
	 */
	public long getSize(AtmosContentObject object)
	{
		boolean traceEnabled = logger.isDetailTraceEnabled();
		if (traceEnabled)
			logger.traceDetail(clsnm +"getSize");

		long size = -1L;

		HttpURLConnection handle = null;
		int attempt = 1;
		long startTime = 0;
		boolean hasTimedOut = false;
		boolean done = false;

		while (!done)
		{
			try
			{
				startTime = System.currentTimeMillis();
				// Only the size system metadata is requested.
				handle = this.rest.openHttpConnection(
					this.params.deviceURL, 
					"GET",
					"/rest/objects", 
					this.connectionTimeout,
					object.getObjectId(), 
					null,
					"size");
				rest.doHttpRequest(handle, null);

				rest.checkResponseStatusForConnect(handle);

				done = true;
			}
			catch(RuntimeException ex)
			{
				try
				{
					hasTimedOut = handleOrThrowException(
						handle,
						ex,
						attempt,
						this.readRetries,
						startTime,
						hasTimedOut,
						this.connectionTimeout,
						"getSize",
						object.getObjectId(),
						null);

					attempt++;
				}
				catch(AtmosException ex1)
				{
					throw ex1;
				}
				catch(RuntimeException ex2)
				{
					throw new EngineRuntimeException(ex2, ExceptionCode.CONTENT_FCP_ATMOS_SIZE_FAILED,
					new Object[] { object.getObjectId() });
				}
			}
		}

		// The header is a comma-separated list of name=value pairs. The first entry named size,
		// compared case-insensitively, wins; -1 is returned when there is none.
		String emcMeta = this.rest.getEmcMeta(handle);
		String tags[] = emcMeta.split(",");
		if (tags != null)
		{
			for (int i = 0; i < tags.length; i++)
			{
				String tag[] = tags[i].split("=");
				if ((tag != null) && tag[0].trim().equalsIgnoreCase("size"))
				{
					size = Long.valueOf(tag[1]);
					break;
				}
			}
		}

		return size;
	}

	/**
	 * Delete an object on the Atmos System.
	 * 
	 * @throws EngineRuntimeException if an exception occurs
	 */
	public void deleteObject(AtmosContentObject object)
	{
		boolean traceEnabled = logger.isDetailTraceEnabled();
		if (traceEnabled)
			logger.traceDetail(clsnm +"deleteObject");

		HttpURLConnection handle = null;
		int attempt = 1;
		long startTime = 0;
		boolean hasTimedOut = false;
		boolean done = false;

		while (!done)
		{
			try
			{
				startTime = System.currentTimeMillis();
				handle = this.rest.openHttpConnection(
					this.params.deviceURL, 
					"DELETE",
					"/rest/objects", 
					this.connectionTimeout,
					object.getObjectId(), 
					null,
					null);
				rest.doHttpRequest(handle, null);

				// Delete succeeds only with 204. Retries use readRetries, not createRetries.
				int successCodes[] = {204};
				rest.checkResponseStatusForConnect(handle, successCodes);

				done = true;
			}
			catch(RuntimeException ex)
			{
				hasTimedOut = handleOrThrowException(
					handle,
					ex,
					attempt,
					this.readRetries,
					startTime,
					hasTimedOut,
					this.connectionTimeout,
					"deleteObject",
					object.getObjectId(),
					null);

				attempt++;
			}
		}
	}
  
	/**
	 * Update the retention date.
	 * 
	 * @param newRetentionDate
	 *            the new retention date
	 * @throws EngineRuntimeException
	 *             if an exception occurs
	 */
	public void updateRetention(AtmosContentObject object, Date newRetentionDate, String resourceString)
	{
		boolean traceEnabled = logger.isDetailTraceEnabled();
		if (traceEnabled)
			logger.traceDetail(clsnm +"updateRetention");

			String metadata = null;
			
		// When the object has no retention yet, the resource string's metadata is applied first so
		// that the policy enables retention before the end date is written.
		if (this.getRetentionDate(object) == null)
		{
			if (resourceString != null)
			{
				// Retention must be enabled on the policy
				try
				{
					setUserMetadata(object, resourceString);
				}
				catch(RuntimeException e)
				{
					logger.error(resourceString + " is not valid because it does not contain metadata that enables retention", e);
            		throw e;
				}
			}
		}
      
		// Both tags go in one request: the end date in GMT ISO8601 form and enable=true.
		metadata = EMC_RETENTION_END_TAG + "=" + getISO8601Date(newRetentionDate) + "," + 
			EMC_RETENTION_ENABLE_TAG + "=true";
    
		try 
		{
			setUserMetadata(object, metadata);
			object.setIsRetentionApplied(true);
        }
        catch (AtmosException ae)
		{
        	// An invalid-argument failure is tolerated only when the current retention already
        	// ends after the requested date, since the object then stays retained at least as
        	// long. In that case it is only logged, and isRetentionApplied is left unchanged.
        	if (ae.getErrorCode().equals(AtmosAdaptor.ATMOS_INVALID_ARGUMENT_ERROR))
        	{
	        	// see if the current retention date is greater than the new retention date to be set
	        	// if it is, then allow since in that case it would not matter that the set of retention
	        	// failed since the new retention date we want to set is smaller than the current retention date 
	        	
        		Date currRetDate = getRetentionDate(object);

        		if (currRetDate != null && currRetDate.after(newRetentionDate))
        		{
        			logger.error("Failed to set retention on Atmos object: "+ object.getObjectId(), ae);
        		}
        		else
        		{
        			throw ae;
        		}
        	}
        	else
        	{
        		throw ae;
        	}
		}
    
		return;
	}

	/**
	 * Update the user metadata
	 */
	public void setUserMetadata(AtmosContentObject object, String userMetadata)
	{
		boolean traceEnabled = logger.isDetailTraceEnabled();
		if (traceEnabled)
			logger.traceDetail(clsnm +"setUserMetadata");

		HttpURLConnection handle = null;
		int attempt = 1;
		long startTime = 0;
		boolean hasTimedOut = false;
		boolean done = false;

		while (!done)
		{
			try
			{
				startTime = System.currentTimeMillis();
				// The metadata string is sent as the request's user metadata, with no body.
				// Retries use readRetries and are logged as updateRetention.
				handle = this.rest.openHttpConnection(this.params.deviceURL, "POST",
					"/rest/objects",
					this.connectionTimeout, object.getObjectId(), 
					null, null, null,
					userMetadata);
				  
				rest.doHttpRequest(handle, null);

				rest.checkResponseStatusForConnect(handle);

				done = true;
			}
			catch(RuntimeException ex)
			{
				hasTimedOut = handleOrThrowException(
					handle,
					ex,
					attempt,
					this.readRetries,
					startTime,
					hasTimedOut,
					this.connectionTimeout,
					"updateRetention",
					object.getObjectId(),
					null);

				  attempt++;
			}
		}
	}

	/**
	 * Disable retential on an atmos object.
	 * 
	 * @param object
	 *            the atmos object
	 * @throws EngineRuntimeException
	 *             if an exception occurs
	 */
	public void disableRetention(AtmosContentObject object)
	{
		boolean traceEnabled = logger.isDetailTraceEnabled();
		if (traceEnabled)
			logger.traceDetail(clsnm +"disableRetention");

		HttpURLConnection handle = null;
		int attempt = 1;
		long startTime = 0;
		boolean hasTimedOut = false;
		boolean done = false;
   	    String userMetadata = EMC_RETENTION_ENABLE_TAG +"=false";

		while (!done)
		{
			try
			{
				startTime = System.currentTimeMillis();

				handle = this.rest.openHttpConnection(this.params.deviceURL, "POST",
						"/rest/objects",
						this.connectionTimeout, object.getObjectId(), 
						null, null, null,
						userMetadata);
				  
				rest.doHttpRequest(handle, null);

				rest.checkResponseStatusForConnect(handle);
				
				object.setIsRetentionApplied(true);

				done = true;
			}
			catch(RuntimeException ex)
			{
				// An invalid-argument error ends the loop as if the request had succeeded, and is
				// not reported to the caller.
				if ((ex instanceof AtmosException) &&
						((AtmosException)ex).getErrorCode().equals(AtmosAdaptor.ATMOS_INVALID_ARGUMENT_ERROR))
				{
					done = true;
				}
				else
				{
					hasTimedOut = handleOrThrowException(
						handle,
						ex,
						attempt,
						this.readRetries,
						startTime,
						hasTimedOut,
						this.connectionTimeout,
						"updateRetention",
						object.getObjectId(),
						null);

					attempt++;
				}
			}
		}
	}
		
	/**
	 * Close the opened object.
	 * 
	 */
	public void close()
	{
		this.currentContentObject = null;
	}

	/** The Atmos ISO8601 Date Format **/
	private static String ATMOS_ISO8601DateFormat = "yyyy-MM-dd'T'HH:mm:ss'Z'";

	/**
	 * Returns the string representing the specified date in ISO8601 format.
	 * 
	 * @param d The date.
	 * @return the string representing the specified date in ISO8601 format
	 */
	private String getISO8601Date(Date d)
	{
		// A new formatter is built on each call because SimpleDateFormat is not thread-safe. The
		// output has whole seconds and a literal Z in GMT, the same pattern
		// getDateFromISO8601String parses.
		DateFormat dformat = new SimpleDateFormat(ATMOS_ISO8601DateFormat);
		dformat.setTimeZone(TimeZone.getTimeZone("GMT"));
		String date = dformat.format(d);
		return date;
	}

	/**
	 * Returns the Date object representing the specified date in string format.
	 * 
	 * @param dateString
	 *            the string in ISO8601 format
	 * @return the Date object representing the specified dateString
	 */
	private Date getDateFromISO8601String(String dateString)
	{
		DateFormat dformat = new SimpleDateFormat(ATMOS_ISO8601DateFormat);
		dformat.setTimeZone(TimeZone.getTimeZone("GMT"));
		Date dateVal = null;

		// Both null and NONE mean no retention end and yield null. Anything else must match the
		// pattern, or an exception is thrown.
		if (dateString != null && !dateString.equals("NONE"))
		{
			try
			{
				dateVal = dformat.parse(dateString);
			}
			catch (ParseException pe)
			{
				throw new EngineRuntimeException(pe, ExceptionCode.CONTENT_FCP_ATMOS_UNRECOGNIZED_DATE_FORMAT,
						new Object[] { dateString });
			}
		}

		return dateVal;
	}
  
	/**
	 * Returns the value of the specified key from the specified string of key value pairs.
	 * 
	 * @param key the key
	 * @param metadataString the string with tokens separated by a comma as key value pairs
	 * @return the value of the key, or null if it is not found
	 */
	private String getMetadataValueFromString(String key, String metadataString)
	{
		String val = null;

		if (key != null && metadataString != null)
		{
			// Pairs are split on commas, then on =. The key must match exactly after trimming, and
			// a later match overrides an earlier one. A value containing = keeps only the part
			// before its second =, and a pair without = leaves the result unchanged.
			StringTokenizer tokens = new StringTokenizer(metadataString, ",");
			while (tokens.hasMoreTokens())
			{
				String token = tokens.nextToken();
				String keyValPair[] = token.split("=");
				if (keyValPair.length > 0 && keyValPair[0].trim().equals(key))
				{
					if (keyValPair.length > 1)
						val = keyValPair[1].trim();
				}
			}
		}
		return val;
	}
	
	/**
	 * Create an Atmos object with a zero length content and return the newly created atmos object.
	 * 
	 * @param metadata the metadata to associate with the object
	 * @return the atmos content object
	 * @throws EngineRuntimeException
	 *             if an exception occurs
	 */
	public AtmosContentObject createObjectWithNoContent(String metadata)
	{
		boolean traceEnabled = logger.isDetailTraceEnabled();
		if (traceEnabled)
			logger.traceDetail(clsnm + "createTestObjectWithPolicy");

		HttpURLConnection handle = null;
		AtmosContentObject atmosObj = null;

		int attempt = 1;
		long startTime = 0;
		boolean hasTimedOut = false;
		long contentLength = 0;
		int timeout;
		// Computed once: with a content length of 0, adjustTimeout returns the base timeout for
		// every attempt.
		timeout = adjustTimeout(contentLength, attempt);

		boolean done = false;

		while(!done)
		{
			try
			{
				startTime = System.currentTimeMillis();

				handle = this.rest.openOutputHttpConnection(
					this.params.deviceURL, 
					"POST",
					"/rest/objects", 
					contentLength, 
					"application/octet-stream",
					null,
					metadata,
					timeout);
				  
				rest.doHttpRequest(handle, null);

				int successCode[] = {201};				
				rest.checkResponseStatusForConnect(handle, successCode);

				if (this.logger.isDetailTraceEnabled())
				{
					Map<String, List<String>> response = this.rest.getResponseHeaders(handle);
					this.rest.logHttpHeaders("CREATE HEADERS: ", response);
				}

				atmosObj = new AtmosContentObject(
					this.rest.getObjectId(handle),
					this.rest.getEmcPolicy(handle),
					this.rest.getEmcMeta(handle),
					contentLength);

				if ((this.logger.isModerateTraceEnabled()) && (attempt > 1))
				{
					this.logger.traceModerate("Create of  Atmos object [" + atmosObj +
						"] succeeded on attempt " + attempt);
				}

				done = true;
			}
			catch (RuntimeException ex)
			{
				hasTimedOut = handleOrThrowException(
					handle,
					ex,
					attempt,
					this.createRetries,
					startTime,
					hasTimedOut,
					timeout,
					"createObject",
					null, null);

				attempt++;
			}
		}

		if (atmosObj == null)
		{
			throw new EngineRuntimeException(ExceptionCode.CONTENT_FCP_CREATE_CE_FAILED, null,
			ExceptionContext.CONTENT_FCP_ATMOS_CONTEXT,
				new Object[] {this.params.deviceURL, this.params.tenant, this.params.userid});
		}

		return atmosObj;
	}

	public boolean validateResourceString(String resourceString)
	{
		boolean traceEnabled = logger.isDetailTraceEnabled();
		if (traceEnabled)
			logger.traceDetail(clsnm + "validateResourceString");

		// Create a temporary object with empty content and get its retention date
		AtmosContentObject atmoObj = null;
		// A throwaway empty object is created with the resource string as metadata so that the
		// policy's effect can be observed. If this create fails, there is no object and nothing is
		// deleted.
		atmoObj = createObjectWithNoContent(resourceString);

		try
		{
			Date rd = getRetentionDate(atmoObj);
			// Retention is disabled right after it is read, before any check can throw, so that
			// the delete in finally can remove the object.
			disableRetention(atmoObj);

			if (null == rd)
			{
				// if the resource string does not specify at least an event or retention policy then the object that is created
				// will have a retention date of null and that will cause failure in the calculation below (subtracting null from
				// a time

				// the resource string must specify a time based retention policy
				throw new EngineRuntimeException(ExceptionCode.CONTENT_FCP_INVALID_RESOURCE_STRING,
						new Object[] { resourceString }, ExceptionContext.CONTENT_FCP_ATMOS_POLICY_2, null);
			}

			// Whole seconds from now are compared against dfltPolicyRetentionPeriod alone, without
			// the margin added by getDfltPolicyRetentionPeriod. With the default of 60, a policy
			// ending 90 seconds out is rejected.
			if (this.dfltPolicyRetentionPeriod < ((rd.getTime() - System.currentTimeMillis()) / 1000))
			{
				throw new EngineRuntimeException(ExceptionCode.CONTENT_FCP_INVALID_RESOURCE_STRING,
						new Object[] { resourceString }, ExceptionContext.CONTENT_FCP_ATMOS_POLICY_3, null);
			}

		}
		catch (RuntimeException e)
		{
			// Only AtmosExceptions are logged here; every exception is rethrown.
			if (e instanceof AtmosException)
			{
				if (((AtmosException)e).getErrorCode().equals(AtmosAdaptor.ATMOS_INVALID_ARGUMENT_ERROR))
				{
					logger.error(
						"The current Atmos configuration does not allow retention to be set on object created with tenant = " + this.params.tenant + ", " +
						"resourceString = " + resourceString, e);
				}
				else
				{
					logger.error("An unexpected exception occurred when trying to validate the resource string: "+ resourceString, e);
				}
			}

			throw e;
		}
		finally
		{
			// finally delete the newly created object since we don't need it anymore
			try
			{
				// Runs on success and failure alike. A failed delete is only logged and never
				// changes the result or replaces the exception in flight.
				deleteObject(atmoObj);
			}
			catch(Exception e)
			{
				if ((e instanceof AtmosException)
						&& ((AtmosException)e).getErrorCode().equals(AtmosAdaptor.ATMOS_ACCESS_DENIED_ERROR))
				{
					logger.error("The temporary object created to validate the " +
						"resource string cannot be deleted.  Most likely this is " +
						"due to the fact that the policy specified in the resource " +
						" string is configured for compliance mode. " +
						"Resource stringe = " + resourceString, e);
				}
				else
				{
					logger.error("An unexpected exception occurred when trying to delete the temporary object created to validate the resource string: "+ resourceString, e);
				}
			}
		}

		return true;
	}
}
