package com.fentanix.engine.content.fcprovider.handlers.atmos;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.smm.PCH;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.content.fcprovider.FCPExceptionCause;
import com.fentanix.engine.content.fcprovider.handlers.RestSSLContext;
import com.fentanix.engine.util.Logger;
import com.fentanix.pch.Event;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 *  Supports the Atmos REST interface.
 */
public class AtmosRest {
    /** The class name, used as a prefix on all tracing */
	private final static String clsnm = "AtmosRest-";
	private static final Logger logger = Logger.getLogger(AtmosRest.class,
			SubSystem.FixedContentProvider);

	// HTTP methods
	protected final static String HTTP_GET = "GET";
	protected final static String HTTP_DELETE = "DELETE";
	protected final static String HTTP_POST = "POST";
	protected final static String HTTP_PUT = "PUT";
	protected final static String HTTP_HEAD = "HEAD";

	// Atmos REST URI's for API operations
	protected final static String RequestType_Service = "/rest/service";
	protected final static String RequestType_Create = "/rest/objects";
	protected final static String RequestType_Read = "/rest/objects";
	protected final static String RequestType_Delete = "/rest/objects";
	protected final static String RequestType_Append = "/rest/objects/";
	protected final static String RequestType_UpdateUserMeta = "/rest/objects";
	protected final static String RequestType_FetchUserMeta = "/rest/objects";

	// The content type used for all writes and updates (creates, appends)
	protected final static String DefaultContentType = "application/octet-stream";

	// End of line value
	protected final static String NL = System.getProperty("line.separator");

	// The connection profile parameters
	private Configuration params = null;

	// Flag that enables the 64-bit fixed length streaming mode during HTTP write operations
	private boolean disable2GbSizeLimit = ConfigValueLookup.getValueAsBoolean(
			"Content.AtmosDisable2GbSizeLimit", false);

	// Maximum number of zero length reads during a read operation, before failing the operation
	private int maxZeroLengthStreamReads = ConfigValueLookup.getValueAsInt(
    		"Content.AtmosMaxZeroLengthStreamReads", 1);

	// Flag used during HTTP operations
	private boolean disableRedirects = true;

	// HTTP persistent connections override, if configured
	private String httpPersistentConnectionsDisabled = ConfigValueLookup
			.getValue("Content.AtmosHttpPersistentConnectionsDisabled", null);

	// PCH settings
	private boolean pchEnabled = true;
	private String pchGroupName = "";
	private boolean pchTrackThreads = true;

	// The SSLContext used for https operations, when not-validating
	private RestSSLContext sslAllTrustContext = null;

    // Last URI used in openHttpConnection.  Used in exception handling
	private String atmosURL = "";

	// Constructor
	public AtmosRest(Configuration params) {

		boolean lg = logger.isDetailTraceEnabled();
		if (lg)
			logger.traceDetail(clsnm + "construction");

		// Get all trust SSL context, if requested
		try {
			URL url = new URL(params.deviceURL);
            if (lg)
            	logger.traceDetail(clsnm + "initialize, atmosURL=" + params.deviceURL);

            if (!params.certValidationEnabled &&
            	(url.getProtocol().equalsIgnoreCase("https"))) {
        	    String handlerContext =
        	    	ExceptionContext.CONTENT_FCP_ATMOS_CONTEXT.toString(
		            new Object[]{ params.deviceURL,
		            		      params.tenant,
		            		      params.userid });
        	    sslAllTrustContext = new RestSSLContext(handlerContext);
        	    sslAllTrustContext.setupSSLContext();

        	    if (lg)
           			logger.traceDetail(clsnm + "initialize, sslAllTrustContext=" +
        	    		               sslAllTrustContext.toString());
            }
		} catch (Exception e) {
			incExceptionCount();
			FCPExceptionCause cause = new FCPExceptionCause(e);
            throw new EngineRuntimeException(
	  			  e,
	  			  ExceptionCode.CONTENT_FCP_ATMOS_CONNECT_FAILED,
	              new Object[] { params.deviceURL,
				                 params.getFcdName(),
   								 cause.getRootCause() });
		}

		this.params = params;
		this.pchGroupName = params.getFcdName();
		this.atmosURL = params.deviceURL;
	}

	/**
	 * Opens a connection to a Atmos server using HTTP GET, DELETE, HEAD, etc.
	 *
	 * @param uri
	 *            The URL to connect to
	 * @param method
	 *            The HTTP method
	 * @param requestType
	 *            The Atmos operation request type
	 * @param timeout
	 *            The HTTP connection and read timeout to use.
	 *
	 * @return The HttpURLConnection
	 */
	protected HttpURLConnection openHttpConnection(String uri, String method,
			String requestType, int timeout) {
		return openHttpConnection(uri, method, requestType, timeout,
				null, null, null);
	}

	/**
	 * Opens a connection to an Atmos server, supporting query
	 * parameters and metadata.
	 *
	 * @param uri
	 *            The URI to connect to
	 * @param method
	 *            The HTTP method
	 * @param requestType
	 *            The Atmos operation requestType
	 * @param timeout
	 *            The HTTP connection and read timeout to use.
	 * @param objectId
	 *            The object id. Can be null.
	 * @param range
	 *            A two element array describing the byte range. Can be null.
	 * @param systemMetaTags
	 *            A comma delimited list of tags. Can be null.
	 * 
	 * @return The HttpURLConnection
	 */
	protected HttpURLConnection openHttpConnection(String uri, String method,
			String requestType, int timeout, String objectId, long[] range,
			String systemMetaTags) {

		return openHttpConnection(uri, method, requestType, timeout, objectId,
				range, systemMetaTags, null, null);

	}

	/**
	 * Opens a connection to an Atmos server supporting query
	 * parameters and metadata.
	 *
	 * @param uri
	 *            The URI to connect to
	 * @param method
	 *            The HTTP method
	 * @param requestType
	 *            The Atmos operation requestType
	 * @param timeout
	 *            The HTTP connection and read timeout to use.
	 * @param objectId
	 *            The object id. Can be null.
	 * @param range
	 *            A two element array describing the byte range. Can be null.
	 * @param systemMetaTags
	 *            A comma delimited list of tags. Can be null.
	 * @param userMetaTags
	 *            A comma delimited list of tags. Can be null.
	 * @param userMetadata
	 *            A list of name=value user metadata. Can be null.
	 * 
	 * @return The HttpURLConnection
	 */
	protected HttpURLConnection openHttpConnection(String uri, String method,
			String requestType, int timeout, String objectId, long[] range,
			String systemMetaTags, String userMetaTags, String userMetadata) {

		boolean lg = logger.isDetailTraceEnabled();

		// Build the request with the objectid, if not null
		String request = requestType;
		if (objectId != null)
			request = request + "/" + objectId;

		// Append the metadata query to the request, if requested
		if (systemMetaTags != null) {
			request = request + "?metadata/system";
		} else if (userMetaTags != null || userMetadata != null) {
			request = request + "?metadata/user";
		}

		// Form the URI with the request
		String uriDec = uri + request;
		if (lg)
			logger.traceDetail(clsnm + "openHttpConnection, uri=" + uriDec);

		// Create the HttpURLConnection
		HttpURLConnection httpConn = openHttpConnection(uriDec);

		httpConn.setDoInput(true);

		// Set the HTTP method
		AtmosPCHDuration dur = AtmosPCHDuration.newHTTPInstance(pchEnabled,
				pchTrackThreads, pchGroupName, "HTTP Set Request Method:" + method);
		try {
			httpConn.setRequestMethod(method);
			if (logger.isDetailTraceEnabled())
				logger.traceDetail(clsnm + "openHttpConnection, setRequestMethod=" + method);

			// Optionally add Connection: close request property
			addConnectionClose(httpConn, method);
		} catch (ProtocolException e) {
			incExceptionCount();
			FCPExceptionCause cause = new FCPExceptionCause(e);
			EngineRuntimeException ert = new EngineRuntimeException( 
					e,
					ExceptionCode.CONTENT_FCP_ATMOS_CONNECT_FAILED,
					new Object[] { uriDec,
							params.getFcdName(),
							cause.getRootCause() });
			throw ert;
		} finally {
			if (dur != null)
				dur.stop();
		}

		// Set the connection timeouts
		httpConn.setConnectTimeout(timeout);
		httpConn.setReadTimeout(timeout);
		if (logger.isDetailTraceEnabled())
			logger.traceDetail(clsnm + "openHttpConnection, set connectionTimeout=" +
							   httpConn.getConnectTimeout() + ", readTimeout=" + 
							   httpConn.getReadTimeout());

		// Build the headers
		RestHeaders headers = new RestHeaders();

		// Add date
		headers.putDate();

		// Add byte range, if requested
		headers.putByteRange(range);

		// Add User-name
		headers.putUserid(params.tenant, params.userid);

		// Add system metadata, if passed
		headers.putSystemMetaTags(systemMetaTags);

		// Add user metadata tags and user metadata, if passed
		headers.putUserMetaTags(userMetaTags);
		headers.putSetNonListableUserMetadata(userMetadata);

		// Compute the signature header
		headers.computeSignature(logger, params.secret, method, request);

		// Set the headers
		Iterator<String> it = headers.keySetIterator();
		while (it.hasNext()) {
			String key = it.next();
			String value = headers.getValue(key);

			httpConn.setRequestProperty(key, value);
		}

		return httpConn;
	}

	/**
	 * Opens a HttpUrlConnection to an Atmos FCD using PUT or POST.
	 *
	 * @param uri
	 *            The URI to connect to
	 * @param method
	 *            The HTTP method
	 * @param contentLength
	 *            The number of bytes of the data to write. Only required for
	 *            fixed length streaming.
	 * @param contentType
	 *            The content type to set into the HTTP headers.
	 * @param range
	 *            The begin and end of the byte range to update. Can be null
	 * @param timeout
	 *            The HTTP connection and read timeout to use.
	 * @return The HttpUrlConnection created.
	 */
	protected HttpURLConnection openOutputHttpConnection(String uri,
			String method, String requestType, Long contentLength,
			String contentType, long[] range, String metadata, int timeout) {

		boolean lg = logger.isDetailTraceEnabled();
		String uriDec = uri + requestType;

		if (lg)
			logger.traceDetail("openOutputHttpConnection, method=" + method +
					           ", uri=" + uriDec + ", contentLength=" + contentLength);

		// Open the HTTP connection
		HttpURLConnection httpConn = openHttpConnection(uriDec);

		// Set the HTTP method
		AtmosPCHDuration dur = AtmosPCHDuration.newHTTPInstance(
				pchEnabled,
				pchTrackThreads, pchGroupName,
				"HTTP Set Request Method:" + method);
		try {
			httpConn.setRequestMethod(method);
			if (lg)
				logger.traceDetail(clsnm + "openOutputHttpConnection, setRequestMethod=" + method);

            // Optionally add Connection: close request property
			addConnectionClose(httpConn, method);
		} catch (ProtocolException e) {
			incExceptionCount();
			FCPExceptionCause cause = new FCPExceptionCause(e);
			EngineRuntimeException ert = new EngineRuntimeException(
					e,
					ExceptionCode.CONTENT_FCP_OPERATION_FAILED,
					new Object[] { "Atmos FCD",
							"openOutputHttpConnection:" + method },
					ExceptionContext.CONTENT_FCP_ATMOS_CONTEXT_WITH_CAUSE,
					new Object[] { uriDec,
							params.tenant,
							params.userid,
							cause.getRootCause() });
			throw ert;
		} finally {
			if (dur != null)
				dur.stop();
		}

		// For output, it is required that the content length be known in
		// advance. Check for
		// content length and set up the output stream.
		httpConn.setDoInput(true);
		httpConn.setDoOutput(true);

		if (contentLength == null) {
			logger.error(clsnm + "openOutputHttpConnection, contentLength required for fixed length streaming");
			throw new EngineRuntimeException(
					ExceptionCode.CONTENT_FCP_OPERATION_FAILED,
					new Object[] { "Atmos FCD",
							"openOutputHttpConnection:" + method },
					ExceptionContext.CONTENT_FCP_ATMOS_CONTEXT,
					new Object[] { uriDec,
							params.tenant,
							params.userid });
		}

		// Set the Fixed Length Streaming size value
		if (disable2GbSizeLimit) {
			// Invoke the setFixedLengthStreamingMode(long) method using dynamic invocation
			call64bitSetFixedLengthStreamingMode(httpConn, contentLength, uri);
		} else {
			// The setFixedLengthStreamingMode(int) method will fail if contentLength > 2Gb
			httpConn.setFixedLengthStreamingMode(contentLength.intValue());
		}
		if (lg)
			logger.traceDetail(clsnm + "openOutputHttpConnection, setFixedLengthStreamingMode=" +
	                           contentLength.longValue());

		// Set the connection timeouts
		httpConn.setConnectTimeout(timeout);
		httpConn.setReadTimeout(timeout);
		if (lg)
			logger.traceDetail(clsnm + "openOutputHttpConnection, set connectionTimeout=" +
							   httpConn.getConnectTimeout() + ", readTimeout=" + 
							   httpConn.getReadTimeout());

		// Build all the remaining headers
		RestHeaders headers = new RestHeaders();

		// Set the content type header
		headers.putContentType(contentType);

		// Add date
		headers.putDate();

		// Add user metadata, if requested
		if (metadata != null) {
			headers.putSetNonListableUserMetadata(metadata);
		}

		// Add the User-name header
		headers.putUserid(params.tenant, params.userid);

		// Add Byte range header
		if (range != null) {
			headers.putByteRange(range);
		}

		// Compute the signature header
		headers.computeSignature(logger, params.secret, method, requestType);

		// Set the headers in the httpConn object
		Iterator<String> it = headers.keySetIterator();
		while (it.hasNext()) {
			String key = it.next();
			String value = headers.getValue(key);

			httpConn.setRequestProperty(key, value);
		}

		if (contentLength != null) {
			httpConn.setRequestProperty("Content-Length", String.valueOf(contentLength));
			if (lg)
				logger.traceDetail(clsnm + "openOutputHttpConnection, set content-length header=" +
						           httpConn.getRequestProperty("Content-Length"));
		}

		return httpConn;
	}

	/**
	 * Performs an HTTP request, and throws a EngineRuntimeException on error
	 *
	 * @param httpConn
	 *            The HTTPUrlConnection
	 * @param source
	 *            The source for an update (byte[] or InputStream).
	 */
	protected void doHttpRequest(HttpURLConnection httpConn, Object source) {
		OutputStream ostream = null;
		boolean closeErrorStream = false;

		boolean lg = logger.isDetailTraceEnabled();
		try {
			if (lg) {
				logger.traceDetail(clsnm + "doHttpRequest, Executing httpRequest: "
						+ httpConn.getURL().toExternalForm());
				logHttpRequestHeaders(httpConn.getRequestProperties());
				logger.traceDetail(clsnm + "doHttpRequest, Request Method: " +
								   httpConn.getRequestMethod());
			}

			// Open the output stream
			if (source != null) {
				ostream = httpConn.getOutputStream();
				if (lg)
					logger.traceDetail(clsnm + "doHttpRequest, obtained the output stream");

				if (source instanceof InputStream) {
					InputStream sourceStream = (InputStream) source;

					// Perform a loop that copies the contents of the source to
					// the outgoing stream.
					int bufferSize = 1024 * 1024;
					byte[] buf = new byte[bufferSize];
					long totalWritten = 0;
					int numRead = 0;
					while ((numRead = sourceStream.read(buf)) != -1) {
						// Write out the data.
						writeHttpOutputStream(ostream, buf, numRead);

						if (lg) {
							totalWritten += numRead;
							logger.traceDetail(clsnm + "doHttpRequest, wrote " + numRead +
								               " bytes to the output stream.  Total written=" +
								               totalWritten);
						}
					}

				} else {
					byte[] sourceBytes = (byte[]) source;
					writeHttpOutputStream(ostream, sourceBytes, sourceBytes.length);
				}

				// Close the output stream
				ostream.close();
				if (lg)
					logger.traceDetail(clsnm + "doHttpRequest, closed the output stream");
				ostream = null;
			}

			if (lg) {
			    // This call waits for the response and the headers
    			Map hdr = httpConn.getHeaderFields();
    			logHttpResponseHeaders(hdr);
			}

		} catch (IOException e) {
			incExceptionCount();
			closeErrorStream = true;
			FCPExceptionCause cause = new FCPExceptionCause(e);
			EngineRuntimeException ert = new EngineRuntimeException(
				e,
				ExceptionCode.CONTENT_FCP_HTTP_REQUEST_FAILED,
				new Object[] { httpConn.getRequestMethod(),
						atmosURL,
						params.getFcdName(),
						cause.getRootCause() });
			throw ert;
		} finally {
			if (lg)
				logger.traceDetail( clsnm + 
						            "doHttpRequest, closing output stream in finally block");
			closeStream(ostream);

			// Consume the error stream, if needed
			if (closeErrorStream)
				consumeAndCloseStream(httpConn.getErrorStream());
		}
	}

	// Helper method to write out the buffer
	private void writeHttpOutputStream(OutputStream ostream, byte[] buf, int length)
		throws IOException {
		AtmosPCHDuration dur = null;
		Event evt = null;

		// Find the PCH "Write Stream Bytes" event. The event is used to
		// record the number of bytes written for this operation.
		if (PCH.isRunning && pchEnabled) {
			evt = PCH.lookupEventByServerCategory("Atmos FCD", pchGroupName,
					"HTTP Write Stream Bytes");
		}

		try {
			// Start the duration, used to track the write operation
			dur = AtmosPCHDuration.newStreamInstance(pchEnabled, pchTrackThreads,
				 pchGroupName, "HTTP Write Stream");
			ostream.write(buf, 0, length);
			if (dur != null) {
				dur.stop();
				dur = null;
			}

			// Record the number of bytes written
			if (evt != null)
				evt.recordEvent(length);
		} finally {
			if (dur != null)
				dur.stop();
		}
	}

	/**
	 * Checks the Response status and throws an EngineRuntimeException if not 200
	 *
	 * @param httpConn
	 *            The HTTPUrlConnection
	 */
	protected int checkResponseStatusForConnect(HttpURLConnection httpConn) {
		int[] success = {200};
		return checkResponseStatusForConnect(httpConn, success);
	}

	/**
	 * Checks the Response status and throws an EngineRuntimeException if not
	 * the successStatus
	 *
	 * @param httpConn
	 *            The HTTPUrlConnection
	 * @param successStatus
	 *            The expected success status code
	 *            
	 *
	 * @return The HTTP status code
	 */
	protected int checkResponseStatusForConnect(HttpURLConnection httpConn, int successStatus) {
		int[] success = new int[1];
		success[0] = successStatus;
		return checkResponseStatusForConnect(httpConn, success);
	}

	/**
	 * Checks the Response status and throws an EngineRuntimeException if not
	 * in successStatus array
	 *
	 * @param httpConn
	 *            The HTTPUrlConnection
	 * @param successStatus
	 *            The expected success status codes
	 *            
	 *
	 * @return The HTTP status code
	 */
	protected int checkResponseStatusForConnect(HttpURLConnection httpConn, int[] successStatus) {
		int statusCode = getResponseCode(httpConn);

		if (logger.isDetailTraceEnabled())
			logger.traceDetail(clsnm + "checkResponseStatusForConnect=" + statusCode);

		StringBuffer expectedCodes = null;
		for (int i = 0; i < successStatus.length; i++) {
			if (statusCode == successStatus[i])
				return statusCode;

			// Used in the error handler
			if (expectedCodes == null)
				expectedCodes = new StringBuffer();
			else
				expectedCodes.append(", ");
			expectedCodes.append(String.valueOf(successStatus[i]));
		}

		throw new EngineRuntimeException(
				ExceptionCode.CONTENT_FCP_ATMOS_UNEXPECTED_RESPONSE_CODE,
				new Object[] { String.valueOf(statusCode), String.valueOf(expectedCodes) },
				ExceptionContext.CONTENT_FCP_ATMOS_CONTEXT,
				new Object[] { atmosURL,
						params.tenant,
						params.userid });		
	}

	/**
	 * Extracts the objectId from the Location field
	 * 
	 * @param httpConn
	 *            The connection of a create operation.
	 * 
	 * @return the object id
	 */
	protected String getObjectId(HttpURLConnection httpConn) {
		boolean lg = logger.isDetailTraceEnabled();

		if (lg)
			logger.traceDetail(clsnm + "getObjectId");

		// Verify that the location header is present and points to the FCD
		String location = httpConn.getHeaderField("location");
		if (location == null)
			throw new EngineRuntimeException(
					ExceptionCode.CONTENT_FCP_ATMOS_CREATE_FAILED_NO_OBJECT_ID,
					new Object[] { String.valueOf(location) },
					ExceptionContext.CONTENT_FCP_ATMOS_CONTEXT,
					new Object[] { atmosURL,
							params.tenant,
							params.userid });

		if (location.startsWith(RequestType_Create)) {
			// Remove the base URL leaving the object ID
			String objectid = location.substring(RequestType_Create.length() + 1);
			if (lg)
				logger.traceDetail(clsnm + "getObjectId, location=" + location +
						           ", id=" + objectid);
			return objectid;

		} else {
			EngineRuntimeException ert = new EngineRuntimeException(
					ExceptionCode.CONTENT_FCP_ATMOS_CREATE_FAILED_NO_OBJECT_ID,
					new Object[] { String.valueOf(location) },
					ExceptionContext.CONTENT_FCP_ATMOS_CONTEXT,
					new Object[] { atmosURL,
							params.tenant,
							params.userid });
			logger.error( ert.toString() + ".  The location field [" + location +
					      "] doesn't start with " + RequestType_Create);
			throw ert;
		}
	}

	/**
	 * Returns the x-emc-meta header field
	 * 
	 * @param httpConn
	 *            The HttpURLConnection
	 * 
	 * @return the header value
	 */
	protected String getEmcMeta(HttpURLConnection httpConn) {
		return httpConn.getHeaderField("x-emc-meta");
	}

	/**
	 * Returns the x-emc-policy header field
	 * 
	 * @param httpConn
	 *            The HttpURLConnection
	 * 
	 * @return the header value
	 */
	protected String getEmcPolicy(HttpURLConnection httpConn) {
		return httpConn.getHeaderField("x-emc-policy");
	}

	/**
	 * Returns the x-emc-features header field
	 * 
	 * @param httpConn
	 *            The HttpURLConnection
	 * 
	 * @return the header value
	 */
	protected String getEmcFeatures(HttpURLConnection httpConn) {
		return httpConn.getHeaderField("x-emc-features");
	}

	/**
	 * Gets the Response headers returned from the server.
	 * 
	 * @param httpConn
	 *            The HttpURLConnection
	 * 
	 * @return The Map of headers
	 */
	@SuppressWarnings("rawtypes")
	protected Map<String, List<String>> getResponseHeaders(HttpURLConnection httpConn) {
		if (logger.isDetailTraceEnabled())
			logger.traceDetail(clsnm + "getResponseHeaders");

		Map f = httpConn.getHeaderFields();

		return f;
	}

	/**
	 * Reads the content from the Atmos server. In a loop, this method
	 * will read data from the stream and consume it. It will exit either
	 * by reading the entire buffer or by reading until there is
	 * no data left.
	 * 
	 * @param httpConn
	 *            The HttpURLConnection to read content from. The connection has
	 *            not been read yet
	 * @param beginPos The first byte position to be read from
	 * @param maxSize The maximum number of bytes to read. If negative, read
	 *                the entire buffer.
	 * @param buffer
	 *            An array to receive the content.
	 * @return The number of bytes read
	 */
	protected int readAndClose(HttpURLConnection httpConn, long beginPos,
							   int maxSize, byte[] buffer) {
		boolean lg = logger.isDetailTraceEnabled();

		// Update the maximum bytes to read
		int maxBytesToRead = (maxSize < 0 ? buffer.length : maxSize);
		if (lg)
			logger.traceDetail( clsnm + "readAndClose> beginPos=" + beginPos +
					            ", maxSize=" + maxSize +
			                    ", buffer.length=" + buffer.length +
					            ", maxBytesToRead=" + maxBytesToRead);

		// Log request and parameters
		if (lg) {
			logger.traceDetail(clsnm + "readAndClose, httpRequest: "
							   + httpConn.getURL().toExternalForm());
			logHttpRequestHeaders(httpConn.getRequestProperties());
			logger.traceDetail(clsnm + "readAndClose, Request Method: "
							   + httpConn.getRequestMethod());
		}

		AtmosPCHDuration dur = null;
		InputStream istream = null;
		try {
			// Connect to the server
			httpConn.connect();

			// Accept full (200) and partial (206) content responses
			int[] success = {200, 206};
			checkResponseStatusForConnect(httpConn, success);

			if (lg)
				logHttpHeaders("readAndClose", httpConn.getHeaderFields());

        	String cl   = httpConn.getHeaderField("Content-Length");
        	if (cl != null) {
        		long contentLength = Long.valueOf(cl).longValue();
                if (lg)
                	logger.traceDetail(clsnm + "readAndClose, contentlength=" + contentLength);
        	}

			// Open an input stream from the connection.
			dur = AtmosPCHDuration.newHTTPInstance(pchEnabled, pchTrackThreads,
					pchGroupName, "HTTP Read Stream");

			istream = httpConn.getInputStream();
			int totalBytesRead = 0;
			int offset = 0;
			int remainSize = maxBytesToRead;

			// Set a counter that is used to detect a lack of error status and no data
			int zeroLengthStreamReads = maxZeroLengthStreamReads;

			while (totalBytesRead < maxBytesToRead) {

				// Read the data
				if (lg)
					logger.traceDetail(clsnm + "readAndClose, about to read offset=" + offset
							+ ", remainSize=" + remainSize);
				int bytesRead = istream.read(buffer, offset, remainSize);
				if (lg)
					logger.traceDetail(clsnm + "readAndClose, read " + bytesRead + " from stream");

				// End of data
				if (bytesRead < 0)
					break;

				// Update counters
				if (bytesRead > 0) {
					totalBytesRead = totalBytesRead + bytesRead;
					offset = offset + bytesRead;
					remainSize = remainSize - bytesRead;
				}

				// Limit the number of zero length reads
				if (bytesRead == 0) {
					if (lg)
						logger.traceDetail(clsnm + "readAndClose, read zero bytes from Atmos input stream");

					if (zeroLengthStreamReads <= 0) {
						throw new EngineRuntimeException(
								ExceptionCode.CONTENT_FCP_HTTP_REQUEST_FAILED,
								new Object[] { httpConn.getRequestMethod(), 
								       atmosURL, 
								       params.getFcdName(),
								       "zero length reads" });
					}

					zeroLengthStreamReads--;
				}
			}

			if (dur != null) {
				dur.stop();
				dur = null;
			}
			

			// Record the number of bytes read
			if (PCH.isRunning && pchEnabled) {
				Event evt = PCH.lookupEventByServerCategory("Atmos FCD", pchGroupName,
						"HTTP Read Stream Bytes");
				evt.recordEvent(totalBytesRead);
			}

			if (lg)
				logger.traceDetail( clsnm + "readAndClose, bytes read=" + totalBytesRead);

			return totalBytesRead;
		} catch (IOException e) {
			incExceptionCount();
			FCPExceptionCause cause = new FCPExceptionCause(e);
			EngineRuntimeException ert = new EngineRuntimeException( 
					e,
					ExceptionCode.CONTENT_FCP_HTTP_REQUEST_FAILED,
					new Object[] { httpConn.getRequestMethod(), 
							atmosURL, 
							params.getFcdName(),
							cause.getRootCause() });
			throw ert;
		} finally {
			if (dur != null)
				dur.stop();

			// Consume the input after error handling
			consumeAndCloseStream(istream);
		}
	}

	//=========================================================
	// Miscellaneous methods that start, use and complete an HTTP operation
	//=========================================================

	/**
	 * Opens a connection to a Atmos server. Sets the SSL context used on the
	 * connection, if different from the default.
	 *
	 * @param uri
	 *            The full URI to connect to. Must not be null.
	 *
	 * @return The open connection.
	 */
	private HttpURLConnection openHttpConnection(String uri) {
		boolean lg = logger.isDetailTraceEnabled();
		if (lg)
			logger.traceDetail("AtmosRest-openHttpConnection> uri=" + uri);

		HttpURLConnection httpConn = null;

		// Record duration of connection open
		AtmosPCHDuration dur = AtmosPCHDuration.newHTTPInstance(pchEnabled,
				pchTrackThreads, pchGroupName, "HTTP URL Open Connection");

		try {
			// Open the httpConnection
			URL url = new URL(uri);

			httpConn = (HttpURLConnection) url.openConnection();
			if (lg)
				logger.traceDetail(clsnm + "openHttpConnection, called HttpURLConnection.openConnection");

			// Save the URI
			atmosURL = uri;
		} catch (MalformedURLException e) {
			incExceptionCount();
			FCPExceptionCause cause = new FCPExceptionCause(e);
			EngineRuntimeException ert = new EngineRuntimeException(
					e,
					ExceptionCode.CONTENT_FCP_OPERATION_FAILED,
					new Object[] { "Atmos FCD", "openHttpConnection"},
					ExceptionContext.CONTENT_FCP_ATMOS_CONTEXT_WITH_CAUSE, 
					new Object[] { uri,
							params.tenant,
							params.userid,
							cause.getRootCause() });
			throw ert;
		} catch (IOException e) {
			incExceptionCount();
			FCPExceptionCause cause = new FCPExceptionCause(e);
			EngineRuntimeException ert = new EngineRuntimeException(
					e,
					ExceptionCode.CONTENT_FCP_OPERATION_FAILED,
					new Object[] { "Atmos FCD", "openHttpConnection"},
					ExceptionContext.CONTENT_FCP_ATMOS_CONTEXT_WITH_CAUSE, 
					new Object[] { uri,
							params.tenant,
							params.userid,
							cause.getRootCause() });
			throw ert;
		} finally {
			if (dur != null)
				dur.stop();
		}

		// If SSL used without cert validation, set up the all trust socket
		// factory and no name verifier
		if (sslAllTrustContext != null) {
			sslAllTrustContext.setupConnection(httpConn);
			if (lg)
				logger.traceDetail(clsnm + "openHttpConnection, SSLContext.setupConnection completed");
		}

		// Disable redirects
		if (disableRedirects) {
			httpConn.setInstanceFollowRedirects(false);
			if (lg)
				logger.traceDetail(clsnm + "openHttpConnection, disabled instance follow redirects");
		}

		return httpConn;
	}

	/**
	 * Gets the server response code. Should be called after all the data is written out.
	 * 
	 * @param httpConn
	 *            The HttpURLConnection
	 * 
	 * @return The response code
	 */
	protected int getResponseCode(HttpURLConnection httpConn) {
		boolean lg = logger.isDetailTraceEnabled();
		if (lg) {
			logger.traceDetail(clsnm + "getResponseCode>");
		}

		// See if there is an exception
		AtmosPCHDuration dur = AtmosPCHDuration.newHTTPInstance(pchEnabled,
				pchTrackThreads, pchGroupName, "HTTP Get Response Code");
		try {
			int rc = httpConn.getResponseCode();

			// Response codes of 300 and above are treated as errors
			if (rc >= 300) {

				// Translate the error stream into the AtmosException
                try {
    				AtmosException ex = new AtmosException(httpConn.getErrorStream());
    				incErrorCount();
    				throw ex;

                } catch (EngineRuntimeException ert) {
    				// Log and throw an ERT with the return code
    				logger.logError(ert);
    				EngineRuntimeException ert2 = new EngineRuntimeException(
    						ExceptionCode.CONTENT_FCP_ATMOS_INVALID_RESPONSE,
    						new Object[] { Integer.valueOf(rc) });
    				throw ert2;
                }
                
			}

			if (lg)
				logger.traceDetail(clsnm + "getResponseCode, returning=" + rc);
			return rc;
		} catch (IOException e) {
			incExceptionCount();
			FCPExceptionCause cause = new FCPExceptionCause(e);
			EngineRuntimeException ert = new EngineRuntimeException(
					e,
					ExceptionCode.CONTENT_FCP_ATMOS_CONNECT_FAILED,
					new Object[] { atmosURL, 
							params.getFcdName(),
							cause.getRootCause() });
			throw ert;
		} finally {
			if (dur != null)
				dur.stop();
		}
	}
    
	/**
	 * Close the given input stream, logging any exceptions.
	 * 
	 * @param is
	 *            The InputStream to close.
	 */
	protected void closeStream(InputStream is) {
		if (is == null)
			return;

		try {
			is.close();
		} catch (IOException e) {
			incExceptionCount();

			if (logger.isDetailTraceEnabled())
				logger.traceDetail(clsnm + "closeStream, error on InputStream");

			// Just log the exception; no other recovery possible here
		}
	}

	/**
	 * Close the given output stream, logging any exceptions.
	 * 
	 * @param os
	 *            The OutputStream to close.
	 */
	protected void closeStream(OutputStream os) {
		if (os == null)
			return;

		try {
			os.close();
		} catch (IOException e) {
			incExceptionCount();

			if (logger.isDetailTraceEnabled())
				logger.traceDetail(clsnm + "closeStream, error on OutputStream");
		}
	}

	/**
	 * Reads all data from the given HttpURLConnection's input stream and closes it. 
	 * When persistent HTTP connections are enabled, failing to read the data
	 * will cause new connections to be opened for each operation.
	 * 
	 * @param httpConn
	 *            The HttpURLConnection
	 */
	protected void consumeAndCloseStream(HttpURLConnection httpConn) {
		if (httpConn != null) {
			try {
				InputStream s = httpConn.getInputStream();
				if (s != null)
					consumeAndCloseStream(s);
			} catch (Throwable t) {
				incExceptionCount();
				if (logger.isDetailTraceEnabled())
					logger.traceDetail(clsnm + "consumeAndCloseStream, error on InputStream");
			}
		}
	}

	/**
	 * Reads all data from the given stream and closes it. When persistent
	 * HTTP connections are enabled, failing to read the data will cause
	 * new connections to be opened for each operation.
	 * 
	 * @param is
	 *            The InputStream to consume
	 */
	protected void consumeAndCloseStream(InputStream is) {
		boolean lg = logger.isDetailTraceEnabled();
		if (lg)
			logger.traceDetail( clsnm + "consumeAndCloseStream, inputStream=" +
		                        (is == null ? "<null>" : is.toString()));

		if (is == null)
			return;

		AtmosPCHDuration dur = AtmosPCHDuration.newStreamInstance(
		     pchEnabled, pchTrackThreads, pchGroupName, "HTTP Consume Stream");

		BufferedInputStream bis = new BufferedInputStream(is);
		byte[] buf = new byte[1024];
		try {
			while (bis.read(buf) != -1)
				;
		} catch (IOException e) {
			incExceptionCount();

			if (lg)
				logger.traceDetail(clsnm + "consumeAndCloseStream, error on InputStream read");

			// Just log the exception; no other recovery possible here
		}

		// Close the stream
		closeStream(is);

		if (dur != null)
			dur.stop();
	}

	// Helper method that adds the connection close property when persistent
	// connections should be disabled.
	private void addConnectionClose(HttpURLConnection httpConn, String method) {
		boolean connectionCloseNeeded = false;

		// Consult the static RestSSLContext.connectionCloseRequired() method to
		// determine if persistent connections should be disabled
		connectionCloseNeeded = RestSSLContext.connectionCloseRequired();
		
		// Override the decision using the configuration parameter, if present
		if (httpPersistentConnectionsDisabled != null) {
			connectionCloseNeeded = Boolean.valueOf(httpPersistentConnectionsDisabled);
		}

		// Perform the command, if needed
		if (connectionCloseNeeded) {
			httpConn.setRequestProperty("Connection", "close");
			if (logger.isDetailTraceEnabled())
				logger.traceDetail(clsnm + "addConnectionClose, setRequestProperty to Connection close to disable HTTP persistent connection.");
		}
	}

	/**
	 * Logs the contents of the HTTP response headers.
	 *
	 * @param httpHeaders
	 *            The header properties
	 */
	protected void logHttpResponseHeaders(Map httpHeaders) {
		logHttpHeaders("Response", httpHeaders);
	}

	/**
	 * Logs the contents of the HTTP request properties.
	 *
	 * @param httpHeaders
	 *            The header properties
	 */
	protected void logHttpRequestHeaders(Map httpHeaders) {
		logHttpHeaders("Request", httpHeaders);
	}

	/**
	 * Logs the contents of the HTTP headers or properties.
	 * 
	 * @param desc Request or Response
	 * @param httpHeaders
	 *            The header properties
	 */
	protected void logHttpHeaders(String desc, Map httpHeaders) {
		if (!logger.isDetailTraceEnabled())
			return;

		if (httpHeaders != null && httpHeaders.size() != 0) {
			logger.traceDetail(clsnm + "logHttpHeaders");
			StringBuffer httpHeaderBuf = new StringBuffer();

			Collection headers = httpHeaders.entrySet();
			Iterator iter = headers.iterator();

			while (iter.hasNext()) {
				Map.Entry entry = (Map.Entry) iter.next();
				httpHeaderBuf.append(entry.getKey() + "=");
				List<String> value = (List<String>) entry.getValue();
				Iterator listIter = value.iterator();
				boolean first = true;
				while (listIter.hasNext()) {
					if (!first)
						httpHeaderBuf.append("; ");
					first = false;

					// Can't assume these are strings.
					httpHeaderBuf.append(String.valueOf(listIter.next()));
				}

				httpHeaderBuf.append(NL);

			}

			logger.traceDetail(clsnm + "logHttpHeaders, Http " + desc + " Headers: "
					+ NL + httpHeaderBuf.toString());
		} else {
			logger.traceDetail(clsnm + "logHttpHeaders no http headers to log");
		}
	}

	//=== PCH support code
	
	// Increment the Exceptions event
	private void incExceptionCount() {
		Event evt = null;
		if (PCH.isRunning && pchEnabled) {
			evt = PCH.lookupEventByServerCategory("Atmos FCD", pchGroupName,
					"HTTP Exceptions");
			evt.recordEvent();
		}
	}

	// Increment the errors event
	private void incErrorCount() {
		Event evt = null;
		if (PCH.isRunning && pchEnabled) {
			evt = PCH.lookupEventByServerCategory("Atmos FCD", pchGroupName,
					"HTTP Errors");
			evt.recordEvent();
		}
	}

	//=== 64-bit support

	// Calls the HttpURLConnection setFixedLengthStreamingMode(long contentLength) method
	// using dynamic invocation.
	private void call64bitSetFixedLengthStreamingMode(HttpURLConnection httpConn, Long contentLength,
			String uri) {

		boolean lg = logger.isDetailTraceEnabled();
		if (lg)
			logger.traceDetail(clsnm + "call64bitSetFixedLengthStreamingMode, contentLength="
				               + contentLength);

		// Build arrays of parameter classes and values. The API to obtain the
		// method requires an array of parameter classes, and the invoke method
		// takes an array of object values.
		Class[] clsparams = new Class[1];
		clsparams[0] = long.class;
		Object[] margs = new Object[1];
		margs[0] = contentLength;

		try {
			// Perform dynamic invocation calling the setFixedLengthStreamingMode(long contentLength) method
			// to establish the length of the upload.
			Method m = httpConn.getClass().getMethod("setFixedLengthStreamingMode", clsparams);
			if (lg)
				logger.traceDetail(clsnm + " obtained the setFixedLengthStreamingMode method");

			m.invoke(httpConn, margs);
			if (lg)
				logger.traceDetail(clsnm + " dynamic call to setFixedLengthStreamingMode");
		} catch (Exception e) {
			FCPExceptionCause cause = new FCPExceptionCause(e);
			EngineRuntimeException ert = new EngineRuntimeException( 
					e,
					ExceptionCode.CONTENT_FCP_HTTP_REQUEST_FAILED,
					new Object[] { httpConn.getRequestMethod(), 
							uri, 
							params.getFcdName(),
							"setFixedLengthStreamingMode/64: " +
							    cause.getRootCause() });
			throw ert;

		}
	}
}
