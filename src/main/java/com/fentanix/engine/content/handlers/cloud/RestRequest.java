/*
 * Sends HTTP requests over HttpURLConnection using settings fixed when the instance is built:
 * timeouts, redirect handling, an optional "Connection: close" header and, when certificate
 * validation is off, a RestSSLContext applied to every connection. Each public call builds a
 * connection through openHttpConnection, then sets the method, timeouts and caller headers. For
 * processPUT it also streams an InputStream into the request body, up to an optional segment
 * limit. processRequest then connects, reads the status and headers, and copies at most the caller
 * buffer's length of body. It drains and closes the stream and returns a RestResponse, while
 * failures are wrapped in EngineRuntimeException. When PCH.isRunning, Duration and Event objects
 * are looked up by name on each call to time the steps.
 */
package com.fentanix.engine.content.handlers.cloud;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.smm.PCH;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.content.ExtUtil;
import com.fentanix.engine.content.fcprovider.handlers.RestSSLContext;
import com.fentanix.engine.util.Logger;
import com.fentanix.pch.Container;
import com.fentanix.pch.Duration;
import com.fentanix.pch.Event;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Per-instance state is configuration only, so a RestRequest can be reused for many requests. The
 * only settings that change after construction are the close flag and the trace exclusion list,
 * and both affect every later request.
 */
public class RestRequest {

	/**
	 * Nearly all tracing below is guarded by isDetailTraceEnabled, so building the trace strings
	 * costs nothing when detail tracing is off.
	 */
	private static final Logger logger = Logger.getLogger( RestRequest.class, SubSystem.ContentStorage );
	private static final String clsnm = "RestRequest.";

	/**
	 * ISO-8859-1 maps each byte to exactly one char, so decoding an error body never fails on byte
	 * values.
	 */
	public static final String httpCharSet = "ISO-8859-1";
	
	/**
	 * The value selects how PCH counters are looked up and which label goes into the SSL context.
	 * Any other value, including the default -1, yields no Duration or Event and the label
	 * "<Unknown>".
	 */
	public static final int UsedByAdvancedStorageHandler = 1;
	public static final int UsedByGenericStorageDevice = 2;
	private int instanceUsedBy = -1;
	
	//valid values for streamingMode
	private static final int StreamingMode_Unspecified = 1;
	/**
	 * Chosen in processPUT from the Content-Length header value; it only matters when a source
	 * stream is written.
	 */
	private static final int StreamingMode_Chunked = 2;
	private static final int StreamingMode_FixedLength = 3;

	/**
	 * The lookup is an exact-key Map.get, so the header is recognised only when spelled with this
	 * case.
	 */
	private static final String Content_Length_Header = "Content-Length"; 
	/**
	 * Callers place this value in the Content-Length header to ask for chunked mode. It is matched
	 * ignoring case and removed from the header map before the request is sent.
	 */
	public static final String Chunked_Streaming_Mode = "CHUNKED"; 

	//default long running core rest request time
	private long longRunningCoreRequest = 800; //ms

	/**
	 * Non-null only when certificate validation is disabled. It is built once in the constructor
	 * and applied to every connection in openHttpConnection.
	 */
	private RestSSLContext sslTrustAnyContext = null;
	
	//constructor sets these values
	private int dataTransferSize = 256*1024; //default 256k read
	/**
	 * Buffer size used by consumeAndCloseStream when draining leftover response data.
	 */
	private int consumeStreamSize = 8*1024; //default consume stream size

	//the size of chunks on PUT
	private int putChunkSize = 32*1024; //default 32k chunk size

	/**
	 * HttpURLConnection treats a timeout of zero as infinite.
	 */
	private int connectionTimeout = 0; //wait indefinitely
	private int readTimeout = 0; //wait indefinitely

	/**
	 * When true, 3xx responses are not followed, so they reach processRequest and take its rc >=
	 * 300 error path.
	 */
	private boolean disableRedirects = true; //default disable redirects
	private boolean connectionCloseRequired = false; //default false
	
	/**
	 * Together with pchName, this value is a key for the PCH lookups and part of the SSL context
	 * label. storageDeviceId is only reported in exception parameters and labels.
	 */
	private String pchObjectIdentifier = null;
	private String pchName = null;
	private Id storageDeviceId = null;
	
	//HTTP Headers that should not be logged
	private String[] excludeFromTrace = null;

	//construct based on configuration from the device
	public RestRequest( boolean certValidationEnabled, boolean disableRedirects, 
			int connectionTimeout, int readTimeout,
			String pchObjectIdentifier, String pchName, Id objectId, int usedBy ) {
		
		// Constructor arguments are stored first because the SSL label, the PCH lookups and the
		// final toString trace all read them.
		this.connectionTimeout = connectionTimeout;
		this.readTimeout = readTimeout;
		this.disableRedirects = disableRedirects;
		this.pchObjectIdentifier = pchObjectIdentifier;
		this.pchName = pchName;
		this.storageDeviceId = objectId;
		this.instanceUsedBy = usedBy;

		// Each lookup passes the field's built-in default, which is kept when the configuration
		// has no value.
		dataTransferSize = ConfigValueLookup.getValueAsInt( "Content.RestRequest.DataTransferSize", dataTransferSize );
		consumeStreamSize = ConfigValueLookup.getValueAsInt( "Content.RestRequest.ConsumeStreamSize", consumeStreamSize );
		
		putChunkSize = ConfigValueLookup.getValueAsInt( "Content.RestRequest.Put.ChunkSize", putChunkSize );

		// Threshold in milliseconds. A connect plus getResponseCode lasting this long or longer
		// counts as an outlier in processRequest.
		longRunningCoreRequest = ConfigValueLookup.getValueAsLong( "Content.RestRequest.LongRunningCoreRequestMs", longRunningCoreRequest );
		
		//use dedicated control parameter to force connection close
		boolean forceCCR = ConfigValueLookup.getValueAsBoolean( "Content.RestRequest.ConnectionCloseRequired", false );
		// This setting can only turn the close header on. Leaving it false keeps the field false
		// until forceConnectionClose is called.
		if ( forceCCR ) connectionCloseRequired = true;
		
		//trust any is used only if cert validation is not enabled
		if ( certValidationEnabled == false )
		{
			String handlerContextCategory = "";
			// Example: a device-handler instance produces a label like "Device: <id> ObjectStore:
			// <pchObjectIdentifier>".
			if ( instanceUsedBy == UsedByAdvancedStorageHandler ) handlerContextCategory = " ObjectStore: ";
			else if ( instanceUsedBy == UsedByGenericStorageDevice ) handlerContextCategory = " FCD Name: ";
			else handlerContextCategory = " <Unknown>: ";
			
			String handlerContext = "Device: " + storageDeviceId + handlerContextCategory + this.pchObjectIdentifier;
			// The trust-any context is set up once here and then reused for every connection this
			// instance opens.
			sslTrustAnyContext = new RestSSLContext( handlerContext );
			sslTrustAnyContext.setupSSLContext();
		}
		
		//trace the final request state
		if ( logger.isDetailTraceEnabled() ) logger.traceDetail( toString() );
		
	}

	public void dontTrace( String[] keys )
	{
		// The array is cloned, so later changes to the caller's array do not alter which header
		// values are masked in traces. A null argument throws NullPointerException.
		excludeFromTrace = keys.clone();
	}
	
	//to force a connection close
	public void forceConnectionClose()
	{
		// Affects every later request on this instance, because addConnectionClose checks the flag
		// per request.
		connectionCloseRequired = true;
	}
	
	public String toString()
	{
		String s = clsnm + "connectionTimeout=" + connectionTimeout + ", readTimeout=" + readTimeout + ", disableRedirects=" + disableRedirects +
				", connectionCloseRequired=" + connectionCloseRequired + ", dataTransferSize=" + dataTransferSize +
				", consumeStreamSize=" + consumeStreamSize + ", putChunkSize=" + putChunkSize + ", longRunningCoreRequest=" + longRunningCoreRequest + 
				" " + (sslTrustAnyContext == null ? "<cert.val.enabled>" : sslTrustAnyContext.toString());
		return s;
	}
	
	//simple GET, reads at most 128 bytes of the response
	public RestResponse processGET( String uri, Map<String, String> headers ) {

		// The 128-byte buffer is local, so the body bytes only reach the detail trace. The caller
		// gets the status, headers and byte count, and anything past 128 bytes is drained by
		// processRequest.
		byte[] outputBuffer = new byte[128];
		RestResponse rr = processGET( uri, "GET", headers, outputBuffer);
		if ( logger.isDetailTraceEnabled() ) logBuffer( outputBuffer, outputBuffer.length);
		
		return rr;
	}
	
	//GET request, does read into outputBuffer, obtains an HTTP input stream
	public RestResponse processGET( String uri, Map<String, String> headers, byte[] outputBuffer ) {

		// The body is copied into outputBuffer from offset 0, up to its length. The returned
		// RestResponse carries the number of bytes actually read.
		return processGET( uri, "GET", headers, outputBuffer);
	}
	
	//processGET for HEAD, GET and DELETE
	private RestResponse processGET( String uri, String method, Map<String, String> headers, byte[] outputBuffer ) {

		// Shared by GET, HEAD and DELETE; no request body is sent because output is never enabled
		// here.
		boolean lg = logger.isDetailTraceEnabled();
		if ( lg ) logger.traceDetail(clsnm + "processGET, uri=" + uri + ", method=" + method);
		
		// openHttpConnection throws rather than returning null, so no null check is needed.
		HttpURLConnection c = openHttpConnection( uri );

		c.setDoInput(true);

		try {
			c.setRequestMethod( method );
			if ( lg ) logger.traceDetail("set request method: " + method);

		} catch ( ProtocolException e ) {

			throw new EngineRuntimeException( ExceptionCode.CONTENT_ASA_REST_REQUEST_METHOD, 
					new Object[] {method, uri, storageDeviceId });
		}
		
		// The close header is set before the caller headers. A caller "Connection" header would
		// therefore replace it, since setRequestProperty overwrites earlier values.
		addConnectionClose( c );

		c.setConnectTimeout( connectionTimeout );
		c.setReadTimeout( readTimeout );

		//add request headers
		Iterator<String> it = headers.keySet().iterator();
		
		// The headers map must not be null. Its entries are copied onto the connection in
		// iteration order.
		while ( it.hasNext() ) {
			
			String key = it.next();
			String value = headers.get(key);
			
			c.setRequestProperty(key, value);
			
			if ( lg ) {
				// Only the Host header is traced by value here. The full set is traced below, with
				// excluded keys masked.
				if ( key != null && key.compareToIgnoreCase("Host") == 0 ) logger.traceDetail(  key + "=" + value);
			}
		}
		
		if ( lg ) logHttpRequestHeaders(c.getRequestProperties());
	
		//processRequest and get response and input stream
		return processRequest( c, outputBuffer );

	}

	public RestResponse processHEAD(String uri, Map<String, String> headers ) {

		// A null buffer makes processRequest return right after the status and headers; any body
		// is drained in its finally block.
		return processGET( uri, "HEAD", headers, null);
	}
	
	public RestResponse processHEAD(String uri, Map<String, String> headers, byte[] outputBuffer ) {

		return processGET( uri, "HEAD", headers, outputBuffer);
	}
	
	public RestResponse processDELETE(String uri, Map<String, String> headers ) {
		
		// Same path as HEAD: no body is read into a buffer.
		return processGET( uri, "DELETE", headers, null );
	}
	
	//simple PUT
	public RestResponse processPUT( String uri, String method, Map<String, String> headers ) {
		
		// With no source, output is never enabled and nothing is written, so only the method and
		// headers are sent.
		return processPUT( uri, method, headers, null, 0, null );
	}
	
	//maxSegmentSize == 0, do not check for maxSegmentSize
	public RestResponse processPUT( String uri, String method, 
			Map<String, String> headers, InputStream source, long maxSegmentSize) {
		
		return processPUT(uri, method, headers, source, maxSegmentSize, null);
	}

	//PUT request, writes from InputStream to the HttpURLConnection 
	//maxSegmentSize == 0, do not check for maxSegmentSize
	public RestResponse processPUT( String uri, String method, 
			Map<String, String> headers, InputStream source, long maxSegmentSize, byte[] outputBuffer ) {

		// The method is passed through, so this path serves any verb that may carry a body, not
		// only PUT.
		boolean lg = logger.isDetailTraceEnabled();
		if ( lg ) logger.traceDetail(clsnm + "processPUT, uri=" + uri + ", method=" + method + ", maxSegmentSize=" + maxSegmentSize);

		// Null when PCH is not running or instanceUsedBy is neither known value; every use below
		// checks for null.
		Duration pchPUTWriteData = getPutWritesDuration();

		int streamingMode = StreamingMode_Unspecified;
		long contentLength = -1;
		// Examples: "CHUNKED" gives chunked mode and removes the header from the caller's map;
		// "5000" gives fixed length 5000; no header leaves the mode unspecified. A non-numeric
		// value throws NumberFormatException from Long.valueOf.
		String contentLengthHeader = headers.get( Content_Length_Header );
		if ( contentLengthHeader != null )
		{
			if ( contentLengthHeader.compareToIgnoreCase(Chunked_Streaming_Mode) == 0 )
			{
				streamingMode = StreamingMode_Chunked;
				headers.remove( Content_Length_Header );
			}
			else
			{
				streamingMode = StreamingMode_FixedLength;
				contentLength = Long.valueOf( contentLengthHeader );
			}
		}
		
		if ( lg ) logger.traceDetail("streamingMode=" + streamingMode + ", contentLength=" + contentLength);
		
		// The streaming mode must be set before getOutputStream is called, which is why it is
		// decided here before any writing.
		HttpURLConnection c = openHttpConnection( uri );
		c.setDoInput(true);
		
		//if writing input stream, setDoOutput to true
		if ( source != null ) c.setDoOutput(true);
		
		try {
			c.setRequestMethod( method );
			if ( lg ) logger.traceDetail("set request method: " + method);

		} catch ( ProtocolException e ) {

			throw new EngineRuntimeException( e, 
					ExceptionCode.CONTENT_ASA_REST_REQUEST_METHOD, 
					new Object[] {method, uri, storageDeviceId });
		}
		
		addConnectionClose( c );

		c.setConnectTimeout( connectionTimeout );
		c.setReadTimeout( readTimeout );
		
		//set StreamingMode based on content-length header
		if ( source != null )
		{
			//original content chunked streaming mode case, set "provided" chunk size
			if ( streamingMode == StreamingMode_Chunked )
				c.setChunkedStreamingMode( putChunkSize );
			
			else if ( streamingMode == StreamingMode_FixedLength )
			{
				// The limit is 2147483647 bytes, the int maximum. For example, 3221225472 bytes
				// uses the reflective long overload, while 1073741824 fits the int call.
				if ( contentLength > (2L*1024L*1024L*1024L)-1 )
					call64bitSetFixedLengthStreamingMode( c, contentLength );
				else
					c.setFixedLengthStreamingMode((int) contentLength);
			}
		}
		
		//add request headers
		Iterator<String> it = headers.keySet().iterator();
		
		while ( it.hasNext() ) {
			
			String key = it.next();
			String value = headers.get(key);
			
			c.setRequestProperty(key, value);

		}
		
		if ( lg ) logHttpRequestHeaders(c.getRequestProperties());
		
		// Used only for the elapsed time in the write trace.
		long startTm = System.currentTimeMillis();

		long totalBytesWritten = 0;
		// Set when the segment limit is reached. The source is then left just after the written
		// bytes, with any remaining data unread.
		boolean continuation = false;
		
		//write input source to connection outputstream
		if ( source != null )
		{
			// Set only on an IOException, so the finally block drains the error stream only for
			// failed writes.
			boolean consumeErrorStream = false;
			OutputStream out = null;
			
			try	{

				// getOutputStream is where the connection is actually made for requests with a
				// body, so connect failures also land in the IOException handler.
				out = c.getOutputStream();
				
				while ( true ) {
					
					int readSize = dataTransferSize;
				
					// Example: with dataTransferSize 262144 and maxSegmentSize 600000, the writes
					// are 262144, 262144 and then 75712 bytes, after which the total equals the
					// limit and the loop stops.
					if ( maxSegmentSize > 0 ){
						
						long remainInSegment = ( maxSegmentSize - totalBytesWritten );
						// This holds because the loop breaks as soon as the total reaches the
						// limit, so a full segment never starts another pass.
						ExtUtil._assert( remainInSegment > 0, "remainInSegment > 0" );
						
						if ( dataTransferSize > remainInSegment ) {
							readSize = (int) remainInSegment;
							
							if ( lg ) logger.traceDetail("reduce read size to remainInSegment=" + readSize);
						}
					}
					
					byte[] buf = new byte[readSize];
					
					// A read may return fewer bytes than requested. Only bytesRead bytes are
					// written, and a zero return writes nothing and loops again.
					int bytesRead = source.read(buf);

					if ( bytesRead < 0 ) {
						
						if ( lg ) logger.traceDetail("read EOF (" + bytesRead + ")");
						
						break; //read eof
					}

					// The Duration times only the network write, not the read from the source.
					if ( pchPUTWriteData != null ) pchPUTWriteData.start();
					
					out.write(buf, 0, bytesRead );
					
					totalBytesWritten += bytesRead;

					if ( pchPUTWriteData != null ) pchPUTWriteData.stop( true/*PCH collect*/ );

					if ( lg ) logger.traceDetail( "sent " + bytesRead + " to HTTP outputstream");		
					
					// Without a segment limit, the loop runs until the source reports end of
					// stream.
					if ( maxSegmentSize <= 0 ) continue;
					
					// An exact match ends the segment. readSize never exceeds the remainder, so
					// the total can only reach the limit, not pass it.
					if ( totalBytesWritten == maxSegmentSize ){
						continuation = true;
						
						if ( lg ) logger.traceDetail( "reached maxSegmentSize: " + totalBytesWritten );
						
						break;
					}
					
					ExtUtil._assert( totalBytesWritten < maxSegmentSize, "totalBytesWritten < maxSegmentSize" );

				}//while write data

				if ( lg ) logger.traceDetail("wrote " + totalBytesWritten + " to output stream"
											 + " in " + (System.currentTimeMillis() - startTm) + " milliseconds"
											 + ", continuation=" + continuation /*may be true*/);
				
			} catch ( IOException e ) {
				
				//consume error stream
				consumeErrorStream = true;
				
				// Covers connect failures from getOutputStream as well as read errors from the
				// source.
				throw new EngineRuntimeException( e, 
						ExceptionCode.CONTENT_ASA_REST_OBTAIN_STREAM, 
						new Object[]{uri, storageDeviceId });
			}
			finally
			{
				if ( out != null ) {
					
					try { out.close(); } catch (IOException e) {

						throw new EngineRuntimeException( e, 
							ExceptionCode.CONTENT_ASA_REST_CLOSE_STREAM, 
							new Object[]{uri, storageDeviceId });
					}
				}
				
				// After a failed write, the error stream is read to its end and closed. If it is
				// null, consumeAndCloseStream tries the input stream instead.
				if ( consumeErrorStream ) consumeAndCloseStream( c.getErrorStream(), c );
			}
		}
		
		//processRequest and get response and input stream
		RestResponse rr = processRequest( c, outputBuffer ); //provide upstream output buffer
		
		// The byte count and continuation flag let the caller tell how much of the source this
		// request carried.
		rr.setBytesWritten( totalBytesWritten );
		if ( continuation ) rr.setContinuation();
		
		return rr;
	}
	
	/**
	 * openConnection does not connect. The network connect happens later, in getOutputStream or in
	 * processRequest's connect call.
	 */
	private HttpURLConnection openHttpConnection( String uri ) {
		
		boolean lg = logger.isDetailTraceEnabled();
		if ( lg ) logger.traceDetail( clsnm + "openHttpConnection, uri=" + uri );
		
		Duration pchOpenConnection = getOpenConnectionDuration();
		// The Duration covers only URL parsing and openConnection, and it is stopped only when
		// both succeed.
		if ( pchOpenConnection != null ) pchOpenConnection.start();

		long startTm = System.currentTimeMillis();
		HttpURLConnection c = null;
		
		try {
			URL url = new URL( uri );
			// A URI with a scheme other than http or https yields a connection that is not an
			// HttpURLConnection, and this cast throws ClassCastException.
			c = (HttpURLConnection) url.openConnection();
			
			if ( lg ) logger.traceDetail( "opened the http url connection: " + c.toString() + " in " + (System.currentTimeMillis() - startTm) + " milliseconds");

			if ( pchOpenConnection != null ) pchOpenConnection.stop( true/*PCH collect*/ );
			
		} catch ( MalformedURLException e ) {

			logger.traceDetail( clsnm + "openHttpConnection, MalformedURLException: " + uri );
			
			throw new EngineRuntimeException( e, ExceptionCode.CONTENT_ASA_REST_OPEN_CONNECTION, new Object[]{uri, storageDeviceId });
			
		} catch ( IOException e ) {

			logger.traceDetail( clsnm + "openHttpConnection, IOException: " + uri );
			
			throw new EngineRuntimeException( e, ExceptionCode.CONTENT_ASA_REST_OPEN_CONNECTION, new Object[]{uri, storageDeviceId });
			
		}

		//update connection with SSL context
		if ( sslTrustAnyContext != null )
		{
			// The SSL context is applied before any connect, while the connection can still be
			// configured.
			sslTrustAnyContext.setupConnection(c);
			if ( lg ) logger.traceDetail( clsnm + "openHttpConnection, SSLContext.setupConnection completed" );
		}
		
		if ( disableRedirects ) {
			
			c.setInstanceFollowRedirects( false );
			if ( lg ) logger.traceDetail("disabled instance follow redirects");
		} 

		return c;
	}

	//connects, reads at most outputBuffer.length bytes of the response into outputBuffer,
	//then consumes and closes the remaining input stream
	private RestResponse processRequest( HttpURLConnection c, byte[] outputBuffer ) {

		// Every path, including error statuses and exceptions, ends in the finally block, which
		// drains and closes the response stream.
		boolean lg = logger.isDetailTraceEnabled();
		if ( lg ) logger.traceDetail(clsnm + "processRequest");
		
		Duration pchGetResponse = getGetResponseDuration();
		Duration pchGETReadData = getGetReadsDuration();

		InputStream s = null;
		
		//connect and get response
		try {

			if ( pchGetResponse != null ) pchGetResponse.start();
			long startTm = System.currentTimeMillis();

			c.connect();
			int rc = c.getResponseCode();
			
			if ( lg ) logger.traceDetail("connect and getResponseCode=" + rc + 
										 " in " + (System.currentTimeMillis() - startTm) + " milliseconds" );
			
			if ( pchGetResponse != null ) pchGetResponse.stop( true/*PCH collect*/ );
			
			// Example: with the default 800 ms, a connect plus getResponseCode taking 950 ms
			// records the outlier event, if that event exists.
			if ( (System.currentTimeMillis()-startTm) >= longRunningCoreRequest ){

				Event e = getEventByName( "REST Connect & Get Response Outlier" );
				if ( e != null ) e.recordEvent();
				
			}

			if ( logger.isTimerTraceEnabled() && (System.currentTimeMillis()-startTm) >= longRunningCoreRequest ){

				// The X-Trans-Id response header is added to the timer trace when the server sends
				// it.
				String transId = c.getHeaderField("X-Trans-Id");
				if ( transId != null )
					logger.traceTimer("HTTP REST connect+getResponse, X-Trans-Id: " + transId + " : ", startTm, System.currentTimeMillis() );
				else
					logger.traceTimer("HTTP REST connect+getResponse ", startTm, System.currentTimeMillis() );
			}
			
			Map<String, List<String>> h = c.getHeaderFields();
			// logHttpHeaders checks the trace level itself, so this call is cheap when detail
			// tracing is off.
			logHttpResponseHeaders( h );

			// Any status of 300 or above, including unfollowed redirects, returns the error text
			// with zero bytes read. s stays null here, so the finally block's attempt to get the
			// input stream fails quietly for such statuses.
			if ( rc >= 300 ) {
				
				//extract some error text from stream and return
				String[] errorData = extractErrorValues( c.getErrorStream() );

				if ( lg ) logger.traceDetail( "response code [" + rc + "] indicates error: " + errorData[0] + " : " + errorData[1]);
				
				return new RestResponse( rc, h, 0, 0, errorData[0], errorData[1] );
			}
			
			//nothing to process here with no buffer
			//
			if ( outputBuffer == null )
			{
				if ( lg ) logger.traceDetail( "caller doesn't want the inputstream read" );

				return new RestResponse( rc, h, 0, 0, null, null );
			}

			//get the input stream
			startTm = System.currentTimeMillis();
			s = c.getInputStream();
			
			if ( lg ) logger.traceDetail("obtained input stream");
			
			//read input stream into outputBuffer
			//
			int totalBytesRead=0;
			int offset = 0;
			// Example: with a 128-byte buffer and a 1000-byte body, reading stops at 128, and the
			// other 872 bytes are drained in the finally block.
			int maxSize = outputBuffer.length;  //limit the amount of data read, even if there is more
			
			while ( totalBytesRead < maxSize ) {
				
				if ( pchGETReadData != null ) pchGETReadData.start();

				int remain = maxSize - totalBytesRead;
				int bytesRead = s.read(outputBuffer, offset, remain);
				
				if ( pchGETReadData != null ) pchGETReadData.stop( true/*PCH collect*/ );
				
				if ( bytesRead < 0 ) break;
				
				// A zero-byte read changes nothing, so the loop retries with the same offset and
				// remaining count.
				if ( bytesRead == 0 ){
					
					logger.warn("read zero bytes from connection input stream");
					
					continue;
				}

				if ( lg ) logger.traceDetail( "read " + bytesRead + " from input stream" );
				
				if ( bytesRead > 0 ) {
					
					totalBytesRead += bytesRead;
					offset += bytesRead;
				}
			}
			
			if ( lg ) logger.traceDetail("total bytes read from input stream=" + totalBytesRead + ", in " + (System.currentTimeMillis() - startTm) + " milliseconds");
			
			return new RestResponse( rc, h, totalBytesRead, 0, null, null );
		}
		catch ( IOException e ) {

			// The exception carries the connection description rather than the URI; the finally
			// block still drains and closes the stream.
			logger.traceDetail( clsnm + "processRequest, failed to connect to HTTP Connection");
			
			throw new EngineRuntimeException( e, 
					ExceptionCode.CONTENT_ASA_REST_OPEN_CONNECTION, 
					new Object[]{c.toString(), storageDeviceId });
		}
		finally
		{
			//consume and close the input stream
			consumeAndCloseStream( s, c );
		}
	}
	
	//
	//Consume and close a stream
	//-----------------------------------------------
	private void consumeAndCloseStream( InputStream s, HttpURLConnection c ) {

		// Reads the stream to its end and closes it, so no unread response data is left on the
		// connection.
		boolean lg = logger.isDetailTraceEnabled();
		if ( lg ) logger.traceDetail(clsnm + "consumeAndCloseStream");

		// With no stream given, it falls back to the connection's input stream. For failed
		// connections or error statuses, getInputStream throws and the method returns without
		// consuming anything.
		if ( s == null )
		{
			//check if something is currently in input stream
			try {
				s = c.getInputStream();

			} catch ( IOException e ) {

				if ( lg ) logger.traceDetail("Failed getting connection input stream to consume, not unexpected: " + 
							e.getLocalizedMessage());
			}
			
			//exit if there is no stream to consume
			if ( s == null ) return;
		}

		long bytesSkipped = 0;
		BufferedInputStream bis = new BufferedInputStream( s );
		byte buf[] = new byte[ consumeStreamSize ];
		
		try
		{
			int bytes = 0;
			
 			// Reads until -1. The bytes are only counted for the trace, never kept.
 			while ( ( bytes = bis.read( buf ) ) >= 0 )
				bytesSkipped += bytes;

 			if ( lg ) logger.traceDetail(clsnm + "skipped " + bytesSkipped + " bytes");
 			
		}
		catch ( IOException e ) {

			throw new EngineRuntimeException( e, 
					ExceptionCode.CONTENT_ASA_REST_CONSUME_CLOSE_STREAM, 
					new Object[]{c.toString(), storageDeviceId });
			
		} finally {
			
			// Close failures are ignored, so a drain that succeeded is not turned into an error.
			try { s.close(); } catch (IOException e) {}
		}
	}

	//Add connection close
	//-----------------------------------------------
	private void addConnectionClose( HttpURLConnection c ) {

		// The header is added only when the flag is set through configuration or
		// forceConnectionClose.
		if ( connectionCloseRequired ) {
		
			c.setRequestProperty("Connection", "close");
			if ( logger.isDetailTraceEnabled() ) logger.traceDetail(clsnm + "added connection close request property");
		}
		
	}

	//log response headers
	//-----------------------------------------------
	private void logHttpResponseHeaders( Map<String, List<String>> httpHeaders )
	{
		logHttpHeaders( "Response", httpHeaders );
	}

	//log request headers
	//-----------------------------------------------
	private void logHttpRequestHeaders( Map<String, List<String>> httpHeaders )
	{
		logHttpHeaders( "Request", httpHeaders );
	}
	
	//log headers
	//-----------------------------------------------
	private void logHttpHeaders( String desc, Map<String, List<String>> httpHeaders ) {
	
		// This early return makes the repeated trace-level checks below always true.
		if ( !logger.isDetailTraceEnabled() ) return;

		if ( httpHeaders == null || httpHeaders.size() == 0 ) {
			
			if ( logger.isDetailTraceEnabled() ) 
				logger.traceDetail(clsnm + "logHttpHeaders no http headers to log");
			
			return;
		}
		
		if ( logger.isDetailTraceEnabled() ) logger.traceDetail(clsnm + "logHttpHeaders");
		
		if ( logger.isDetailTraceEnabled() ) {

			// Each header goes on its own line as key=value, with several values joined by ";".
			StringBuffer httpHeaderBuf = new StringBuffer();
			
			//get "new line" 
			String nl = System.getProperty("line.separator");
			
			Set<String> keys = httpHeaders.keySet();
			Iterator<String> it = keys.iterator();
			
			while ( it.hasNext() ) {
				
				String key = it.next();
				
				httpHeaderBuf.append( key + "=" );
				
				// Header names in the exclusion list are traced as "***" instead of their values.
				// The null key that getHeaderFields uses for the status line is never excluded and
				// shows as "null=".
				if ( headerKeyInExclusionSet(key) ) httpHeaderBuf.append( "***" );
				else 
				{
					List<String> values = httpHeaders.get(key); //get header value for key
	
					for (int i=0; i < values.size(); i++ ) {
						
						if ( i > 0 ) httpHeaderBuf.append( ";" );
						
						httpHeaderBuf.append( values.get(i) );
					}
				}
					
				httpHeaderBuf.append( nl );
			}
		
			logger.traceDetail(clsnm + "logHttpHeaders, Http " + desc + " Headers: " + nl + httpHeaderBuf.toString() );
		}
	}

	//check to see if key is in exclusion set
	private boolean headerKeyInExclusionSet( String key )
	{
		// Matching ignores case. A null list or a null key never matches.
		if ( excludeFromTrace != null && key != null )
		{
			for ( int i=0; i < excludeFromTrace.length; i ++ )
			{
				//exit on first matching string
				if ( key.equalsIgnoreCase( excludeFromTrace[i] )) return true;
			}
		}
		
		return false;
	}
	
	//
	//logBuffer
	//-----------------------------------------------
	private void logBuffer( byte[] buf, int maxSize )
	{
		// Returns at once unless detail tracing is on; a null buffer only logs a note.
		if ( !logger.isDetailTraceEnabled() ) return;
		
		if ( buf == null ){
			
			logger.traceDetail( "logBuffer, buffer is null" );
			return;
		}

		// size is the smaller of maxSize and the buffer length, so the loop never reads past the
		// end.
		int size = ( maxSize > buf.length ? buf.length : maxSize );
		
		StringBuffer s = new StringBuffer();
		
		for ( int i=0; i < size; i ++ )
		{
			char c =(char) buf[i];
			
			//check if the character can be used as-is
			if ( Character.isLetterOrDigit( c ) || Character.isDefined( c ))
				s.append(c);
			else
			{
				int val = buf[i];
				String hex = Integer.toHexString(val);
				s.append( hex );
			}
		}
				
		logger.traceDetail( "logBuffer, size=" + buf.length + " : " + s.toString());
		
	}
	
	//
	//get pch duration for usage REST request method
	//-----------------------------------------------
	private Duration getDurationByName( String name )
	{
		// The lookup is repeated on every call, so a counter becomes available as soon as PCH is
		// running. It returns null when PCH is not running or instanceUsedBy is neither known
		// value.
		Duration duration = null;
		
		if ( PCH.isRunning ) {
		
			if ( instanceUsedBy == UsedByAdvancedStorageHandler ) {
				
				// Device-handler instances find the event under the "Storage Devices" child
				// container of their object store, then take its "Duration".
				Container c = PCH.lookupChildContainerByObjectStore( pchObjectIdentifier, "Storage Devices", pchName );
				Event e = PCH.lookupUserEventByContainer( c, name );
				duration = PCH.lookupDurationByEvent( e, "Duration" );
			}
			else if ( instanceUsedBy == UsedByGenericStorageDevice ) {

				// Storage-device instances look the event up by server category, using pchName and
				// pchObjectIdentifier.
				Event e = PCH.lookupEventByServerCategory( pchName, pchObjectIdentifier, name );
				duration = PCH.lookupDurationByEvent( e, "Duration" );
			}
		}
		
		return duration;
	}
	
	/**
	 * Each of these wrappers supplies the event name used to time one step of a request.
	 */
	private Duration getOpenConnectionDuration()
	{
		return getDurationByName( "REST Connection Open" );
	}

	private Duration getGetResponseDuration() 
	{
		return getDurationByName( "REST Connect & Get Response" );
	}

	private Duration getPutWritesDuration() 
	{
		return getDurationByName( "REST PUT Request Write Data" );
	}

	private Duration getGetReadsDuration() 
	{
		return getDurationByName( "REST GET Request Read Data" );
	}

	//
	//getEventByName
	//-----------------------------------------------
	private Event getEventByName( String name )
	{
		// Same lookup paths as getDurationByName, but it returns the Event itself. processRequest
		// uses it to record outliers.
		Event event = null;
		
		if ( PCH.isRunning ) {
		
			if ( instanceUsedBy == UsedByAdvancedStorageHandler ) {
				
				Container c = PCH.lookupChildContainerByObjectStore( pchObjectIdentifier, "Storage Devices", pchName );
				event = PCH.lookupUserEventByContainer( c, name );
			}
			else if ( instanceUsedBy == UsedByGenericStorageDevice ) {

				event = PCH.lookupEventByServerCategory( pchName, pchObjectIdentifier, name );
			}
		}
		
		return event;
	}
	
	//
	//extractErrorValues
	//-----------------------------------------------
	private String[] extractErrorValues( InputStream s )
	{
		// Index 0 receives the whole error body as single-line text; index 1 always stays empty.
		String[] errorValues = {"",""}; /*no data*/
		
		if ( s == null ) return errorValues; //no data
		
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		
		try {

			//read errorStream data and format
			//
			byte b[] = new byte[1024];
			
			int bytesRead = 0;
			// Reading stops at the first return that is not positive, so zero and -1 both end the
			// loop.
			while ( ( bytesRead = s.read(b)) > 0 )
			{
				out.write( b, 0, bytesRead );
			}
			
		} catch ( IOException e ) {

			return errorValues;
			
		} finally {
			
			//a failed close yields no data
			try { s.close(); out.flush(); out.close(); } catch ( IOException e ) { return errorValues; }
		}

		byte[] buffer = out.toByteArray();
		// An empty error body returns two empty strings.
		if ( buffer.length <= 0 ) return errorValues;
		
		String text = null;
		
		try {

			//get text 
			text = new String( buffer, RestRequest.httpCharSet /*ISO-8859-1*/ );

			// Removing CR, LF and the platform line separator keeps the error text to a single
			// line for traces and RestResponse.
			text = text.replace("\n", "");
			text = text.replace("\r", "");

			//get "new line" 
			String nl = System.getProperty("line.separator");

			//remove "new line" from string
			text = text.replace(nl, "");

		} catch ( Exception e ) {
			return errorValues;
		}
		
		//don't try to parse for error keys
		errorValues[0] = text;
		return errorValues;
	}

	//
	//call64bitSetFixedLengthStreamingMode
	//
	//for content lengths above (2G-1)
	private void call64bitSetFixedLengthStreamingMode( HttpURLConnection conn, Long contentLength )
	{
		// Used for content lengths above the int range; the long overload is found and called by
		// reflection.
		boolean lg = logger.isDetailTraceEnabled();
		if ( lg ) logger.traceDetail( "call64bitSetFixedLengthStreamingMode, contentLength=" + contentLength );
		
		Class[] params = new Class[1];
		params[0] = long.class;
		
		Object[] margs = new Object[1];
		// The boxed Long is unboxed to the long parameter by Method.invoke.
		margs[0] = contentLength;
		
		try
		{
			// Any lookup or invocation failure, including an exception thrown inside the target
			// method, is wrapped with the content length as its parameter.
			Method m = conn.getClass().getMethod("setFixedLengthStreamingMode", params );
			if ( lg ) logger.traceDetail( "obtained the setFixedLengthStreamingMode method");
			
			m.invoke(conn, margs );
			if ( lg ) logger.traceDetail( "dynamic call to setFixedLengthStreamingMode");
		}
		catch ( Exception e )
		{
			throw new EngineRuntimeException( e, 
					ExceptionCode.CONTENT_ASA_REST_SET_64BIT_FIXED_LENGTH_STREAMING_MODE, 
					new Object[]{ contentLength } );
		}
	}
	
}
