/*
 * Wraps HttpURLConnection for REST access to an HCP namespace. initialize builds an authorization
 * cookie and, for HTTPS, an HcpSSLContext; each openHttpConnection variant then puts that cookie
 * on a new connection and sets the method, an optional "Connection: close", timeouts scaled by
 * payload size and, for output, fixed-length or chunked streaming. doHttpRequest streams a request
 * body and turns 401 and 302 replies into exceptions. readAndClose issues a ranged GET and copies
 * the reply into a caller's buffer, and checkResponseStatusForConnect maps unwanted status codes
 * to configuration errors. The per-instance fields namespaceDomain, hcpUsername and currentURI
 * feed every exception message, and most steps are timed and counted through PCH events.
 */
package com.fentanix.engine.content.fcprovider.hcp;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.smm.PCH;
import com.fentanix.apiimpl.util.Base64;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.content.fcprovider.FCPExceptionCause;
import com.fentanix.engine.util.Checksum;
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
import java.nio.charset.Charset;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class HcpREST
  {	
	/**
	 * Every trace line below starts with clsnm, and most are guarded by isDetailTraceEnabled so
	 * the string building is skipped when detail tracing is off.
	 */
	private static final Logger logger = Logger.getLogger(HcpREST.class,SubSystem.FixedContentProvider);
	private static final String clsnm = "HcpREST.";
	
	/**
	 * Line separator used between headers in logHttpHeaders output; it is the platform value, so
	 * it is "\r\n" on Windows and "\n" elsewhere.
	 */
	protected static final String NL = System.getProperty("line.separator");
	
	// symbolic values for http requests
	protected static final String HTTP_GET    = "GET";
	protected static final String HTTP_HEAD   = "HEAD";
	protected static final String HTTP_PUT    = "PUT";
	protected static final String HTTP_DELETE = "DELETE";
	protected static final String HTTP_POST   = "POST";
	
	// http request headers
	protected static final String COOKIE = "Cookie";	
	
	/**
	 * Stays null until initialize succeeds; openHttpConnection sends it as the Cookie header on
	 * every connection it creates.
	 */
	private String authCookie = null;
	/**
	 * Set only when initialize is given an https URL; while it is non-null, openHttpConnection
	 * hands each connection to it, and addConnectionClose asks it whether PUT and DELETE need
	 * "Connection: close".
	 */
	private HcpSSLContext sslContext = null;
	/**
	 * Host part of the namespace URL, used both as the cookie's domain attribute and as the first
	 * argument of every wrapped exception.
	 */
	private String namespaceDomain = null;
	private String hcpUsername = "";
	/**
	 * Overwritten by each successful openHttpConnection. getResponseCode, doHttpRequest and
	 * checkResponseStatusForConnect put it in their exception messages, so they name the URI most
	 * recently opened on this instance.
	 */
	private String currentURI = "";
	
	private String pchGroupName = null;
	
	    /**
	     * The initial values of these settings are all replaced by the constructor; only
	     * httpPersistentConnectionsDisabled comes from configuration instead.
	     */
	    private boolean pchEnabled = false;
	    private boolean threadTracking = true;
	    /**
	     * Serves both as the chunk length for chunked streaming and as the copy buffer size in
	     * doHttpRequest; a value of zero or less gives HttpURLConnection's default chunk length
	     * and a 32 KB copy buffer.
	     */
	    private int outputStreamChunkSize = -1;
	    private boolean fixedLengthStreaming = false;	    
	    private int connectionTimeout = -1;
	    private int readTimeout = -1;
	    /**
	     * Milliseconds added per megabyte of payload. The constructor takes ints, but they are
	     * kept as doubles so figureTimeout can scale them by fractional megabytes.
	     */
	    private double connectionTimeoutBumpPerMb = 0;
	    private double readTimeoutBumpPerMb = 0;
	    private boolean allowAuthorizationCookieTracing = false;
	    private boolean disableRedirects = true;
	    private boolean validateHcpHeadersOnHTTP_OK = false;
	    /**
	     * Number of zero-byte reads that one readAndClose call tolerates before it fails. The
	     * count is not reset after a read that makes progress, and with 0 the first zero-byte read
	     * already fails.
	     */
	    private int maxZeroLengthStreamReads = 1;
	    private boolean connectionCloseGET = false;
	    private boolean connectionCloseHEAD = false;
	    private boolean connectionClosePUT = false;
	    private boolean connectionCloseDELETE = false;
	    /**
	     * When true, openOutputHttpConnection sets fixed-length streaming through the long
	     * overload, called reflectively, instead of the int one.
	     */
	    private boolean disable2GbSizeLimit = false;
	    /**
	     * Read once, when the instance is created. When the key is present, its Boolean value
	     * alone decides whether addConnectionClose sends "Connection: close", for every method.
	     */
	    private String httpPersistentConnectionsDisabled = ConfigValueLookup.getValue("Content.HcpHttpPersistentConnectionsDisabled",null);
	    
	    // response header expected from HCP on a genuine HTTP_OK
	    private static final String SpecialHcpHeaderValue = "X-HCP-Time";
	    
	    /**
	     * Constructor
	     * @param pchGroupName - PCH group name
	     * @param pchDisabled - disable PCH recording
	     * @param trackThreads - do threads enter/exit tracking with PCH recording
	     * @param outputStreamChunkSize - HCP output stream chunk size
	     * @param fixedLengthStreaming - use fixed length streaming for outputs
	     * @param connectionTimeout - HCP connection timeout in ms
	     * @param readTimeout - HCP read timeout in ms
	     * @param connectionTimeoutBumpPerMb - HCP additional connection timeout bump for payload size, in ms/Mb
	     * @param readTimeoutBumpPerMb - HCP additional read timeout bump for payload size, in ms/Mb
	     * @param allowAuthorizationCookieTracing - allow logging of authorization cookies being sent to HCP
	     * @param disableRedirects - when true, issue connection.setInstanceFollowRedirects(false)
	     * @param validateHcpHeadersOnHTTP_OK - when true, check response headers for the "X-HCP-Time" header
	     */
	    public HcpREST( String pchGroupName,
	    		        boolean pchDisabled,
	    		        boolean trackThreads,
	    		        int outputStreamChunkSize,
	    		        boolean fixedLengthStreaming,
	    		        int connectionTimeout,
	    		        int readTimeout,
	    		        int connectionTimeoutBumpPerMb,
	    		        int readTimeoutBumpPerMb,
	    		        boolean allowAuthorizationCookieTracing,
	    		        boolean disableRedirects,
	    		        boolean validateHcpHeadersOnHTTP_OK,
	    		        int maxZeroLengthStreamReads,
	    		        boolean connectionCloseGET,
	    		        boolean connectionCloseHEAD,
	    		        boolean connectionClosePUT,
	    		        boolean connectionCloseDELETE,
	    		        boolean disable2GbSizeLimit)
	      {
	    	this.pchGroupName = pchGroupName;
	    	// The flag is inverted here, so every HcpPCHDuration factory call and every event
	    	// lookup below tests pchEnabled rather than pchDisabled.
	    	this.pchEnabled = !pchDisabled;
	    	this.threadTracking = trackThreads;
	    	this.outputStreamChunkSize = outputStreamChunkSize;
	    	this.connectionTimeout = connectionTimeout;
	    	this.readTimeout = readTimeout;
	    	// The int bump values widen to double on assignment; figureTimeout truncates the
	    	// scaled result back to int.
	    	this.connectionTimeoutBumpPerMb = connectionTimeoutBumpPerMb;
	    	this.readTimeoutBumpPerMb = readTimeoutBumpPerMb;
	        this.fixedLengthStreaming = fixedLengthStreaming;
	        this.allowAuthorizationCookieTracing = allowAuthorizationCookieTracing;
	        this.disableRedirects = disableRedirects;
	        this.validateHcpHeadersOnHTTP_OK = validateHcpHeadersOnHTTP_OK;
	        this.maxZeroLengthStreamReads = maxZeroLengthStreamReads;
	        this.connectionCloseGET = connectionCloseGET;
	        this.connectionCloseHEAD = connectionCloseHEAD;
	        this.connectionClosePUT = connectionClosePUT;
	        this.connectionCloseDELETE = connectionCloseDELETE;
	        this.disable2GbSizeLimit = disable2GbSizeLimit;
	      }
	
    /**
     * Create authentication cookie for use in later requests,
     * get HCP SSL context if necessary. 
     */
    protected void initialize(String namespaceUrl, 
    		                  String user,
    		                  String password,
    		                  int maxConnections) {
    boolean lg = logger.isDetailTraceEnabled();
    if (lg) logger.traceDetail(clsnm + "initialize> namespaceUrl=" + namespaceUrl + ", user=" + user +
    		                   ", maxConnections=" + maxConnections);
    // Stored before the URL is parsed; the other methods read this field for their exception
    // arguments, while this method's own catch uses the parameter.
    this.hcpUsername = user;
    try {
       // A malformed URL, a failure of the SSL context setup and any encoding or checksum failure
       // all land in the one catch below. If the URL cannot be parsed, namespaceDomain is not
       // updated by this call.
       URL url = new URL(namespaceUrl);
       this.namespaceDomain = url.getHost(); 
       if (lg) logger.traceDetail(clsnm + "initialize, namespaceDomain=" + this.namespaceDomain);
       // The protocol is upper-cased before the comparison, so "https" and "HTTPS" both create the
       // SSL context; a plain http URL leaves sslContext as it was, which is null on a new
       // instance.
       if (url.getProtocol().toUpperCase().equals("HTTPS")) {
          sslContext = new HcpSSLContext(this.namespaceDomain, namespaceUrl,user);
          sslContext.setupSSLContext();
          if (lg) logger.traceDetail(clsnm + "initialize, sslcontext=" + sslContext.toString());
       } 
       // Create the encoded MD5 password hash data
       String encodedUsername = Base64.encode(user.getBytes(Charset.defaultCharset().name()));
	   Checksum md5sum = new Checksum("MD5");
	   // Both the user name and the password are turned into bytes using the JVM's default
	   // charset, so a non-ASCII credential can give a different cookie on JVMs with different
	   // default charsets.
	   byte[] passwdBytes = password.getBytes(Charset.defaultCharset().name());
	   md5sum.compute(passwdBytes, 0, passwdBytes.length);
	   byte[] md5hash = new byte[16];
	   md5sum.store(md5hash, 0);
	   // Compact output must be selected before toString, because the string from toString is what
	   // follows the colon in the hcp-ns-auth value.
	   md5sum.setCompactOutputFormat(true);
	   String encodedPasswd = md5sum.toString();
	   String authStr = encodedUsername + ":" + encodedPasswd;
	   
	   // create authorization header for domain, e.g.,
	   // version=1; hcp-ns-auth=authStr; domain=<namespace host>; path=/
	   this.authCookie = "version=1; " + "hcp-ns-auth=" + authStr + "; domain=" + this.namespaceDomain + "; path=/";
	   // The cookie carries the encoded user name and password hash, so it is traced only when
	   // both the cookie-tracing flag and detail tracing are on.
	   if (this.allowAuthorizationCookieTracing && lg) logger.traceDetail(clsnm + "authCookie [" + this.authCookie + "]");

	   // set max connections limit for the namespace
	   System.setProperty("http.maxConnections",Integer.toString(maxConnections));
	   // The http.maxConnections property set just above is a JVM-wide system property, so the
	   // last initialize call in the process decides the value for every HttpURLConnection, not
	   // only this namespace's.
	   if (lg) logger.traceDetail(clsnm + "initialize, set http.maxConnections=" + maxConnections);
       
    }  catch (Exception e) {
       // Failures are counted in the "HTTP Exceptions" PCH event before they are wrapped as
       // CONTENT_FCP_CONNECTION_FAILED.
       incExceptionCount();
       FCPExceptionCause cause = new FCPExceptionCause(e);
       throw new EngineRuntimeException(e,
               ExceptionCode.CONTENT_FCP_CONNECTION_FAILED,
               null,
               ExceptionContext.CONTENT_FCP_HCP_ADAPTOR_CONTEXT,
               new Object[] { this.namespaceDomain, namespaceUrl, user, cause.getRootCause() });
    }
    return;
    }
    
    protected int getResponseCode(Object urlcon) {
        boolean lg = logger.isDetailTraceEnabled();
        if (lg) logger.traceDetail(clsnm + "getResponseCode>");
        // The argument must be an HttpURLConnection, or the cast throws ClassCastException.
        // getResponseCode sends the request and reads the status line if that has not happened
        // yet; later calls return the cached code, so calling it twice on one connection does not
        // resend the request.
        HttpURLConnection c = (HttpURLConnection)urlcon;
        // The duration covers the wait for the status line and is stopped in the finally block on
        // both the success and the failure path.
        HcpPCHDuration dur = HcpPCHDuration.newHTTPInstance(this.pchEnabled,
        		                                            this.threadTracking,
        		                                            this.pchGroupName,
        		                                            "HTTP Get Response Code");
        try { 
           int rc  = c.getResponseCode();
           if (lg) logger.traceDetail(clsnm + "getResponseCode returning=" + rc);
           
           // With validation on, a 200 whose headers lack X-HCP-Time, or carry it with an empty
           // value (the list "[]" strips to ""), is returned as 401. doHttpRequest then reports an
           // invalid logon, and checkResponseStatusForConnect treats it as a status that was not
           // expected.
           if ((rc == HttpURLConnection.HTTP_OK) && 
        		   this.validateHcpHeadersOnHTTP_OK) {
        	   	Map f = this.getResponseHeaders(urlcon);
        	   	String v = HcpREST.getStringValue(f, HcpREST.SpecialHcpHeaderValue);
        	    if ((v == null) || (v.length() == 0)) {
        	   	   rc = HttpURLConnection.HTTP_UNAUTHORIZED;
        	   	   if (lg) logger.traceDetail(clsnm + "didn't find [" + HcpREST.SpecialHcpHeaderValue +
        			          "] in response headers, downgrade HTTP_OK to HTTP_UNAUTHORIZED (" + rc + ")");
        	    }
           }
           return(rc);
        }  catch (IOException e) {
           incExceptionCount();
           FCPExceptionCause cause = new FCPExceptionCause(e);
           EngineRuntimeException ert = new EngineRuntimeException(e,
               ExceptionCode.CONTENT_FCP_OPERATION_FAILED,
               new Object [] { "Hitachi Content Platform FCD", "getResponseCode" }, 
		           ExceptionContext.CONTENT_FCP_HCP_ADAPTOR_CONTEXT,
		           new Object[] { this.namespaceDomain, this.currentURI, this.hcpUsername, cause.getRootCause() });
         throw ert;
       } finally {
          if (dur != null) dur.stop();
       }
    }
  
    protected Map getResponseHeaders(Object urlcon) {
      if (logger.isDetailTraceEnabled()) logger.traceDetail(clsnm + "getResponseHeaders");
      HttpURLConnection c = (HttpURLConnection)urlcon;
      // The JDK map sends each header name to a list of its values, with the status line stored
      // under a null key; getStringValue and logHttpHeaders both expect this shape.
      Map f = c.getHeaderFields();
      return(f);
    }
    
    /**
     * Create & initialize the HttpURLConnection by calling its open()
     * and setting up the authorization header.
     * @param uri - full URI of object
     * @return the HttpURLConnection object (as an Object)
     */
    protected Object openHttpConnection(String uri) {
    	    	
    boolean lg = logger.isDetailTraceEnabled();
    
    if (lg) logger.traceDetail(clsnm + "openHttpConnection> uri=" + uri);
    HttpURLConnection urlConnection = null;
    HcpPCHDuration dur = HcpPCHDuration.newHTTPInstance(this.pchEnabled,
    		                                                  this.threadTracking,
    		                                                  this.pchGroupName,
    		                                                  "HTTP URL Open Connection");
    try {
       // openConnection only creates the connection object and sends nothing over the network, so
       // the request properties set below can still change. A URL whose scheme is not http or
       // https yields a non-HTTP connection and the cast fails.
       URL url = new URL(uri);
       urlConnection = (HttpURLConnection)url.openConnection();
       if (lg) logger.traceDetail(clsnm + "openHttpConnection, called HttpURLConnection.openConnection");
       // Updated only after openConnection succeeds, so a failed open leaves the previous URI in
       // place for the later exception messages.
       this.currentURI = uri; // for exception messages 
     }  catch (MalformedURLException e) {
          // Malformed URLs and I/O failures are wrapped the same way; these messages use the
          // requested uri rather than currentURI.
          incExceptionCount();
          FCPExceptionCause cause = new FCPExceptionCause(e);
          EngineRuntimeException ert = new EngineRuntimeException(e,
              ExceptionCode.CONTENT_FCP_OPERATION_FAILED,
              new Object [] { "Hitachi Content Platform FCD", "openHttpConnection" }, 
		           ExceptionContext.CONTENT_FCP_HCP_ADAPTOR_CONTEXT,
		           new Object[] { this.namespaceDomain, uri, this.hcpUsername, cause.getRootCause() });
          throw ert;
                                            
     }   catch (IOException e) {
          incExceptionCount();
          FCPExceptionCause cause = new FCPExceptionCause(e);
          EngineRuntimeException ert = new EngineRuntimeException(e,
              ExceptionCode.CONTENT_FCP_OPERATION_FAILED,
              new Object [] { "Hitachi Content Platform FCD", "openHttpConnection" }, 
		           ExceptionContext.CONTENT_FCP_HCP_ADAPTOR_CONTEXT,
		           new Object[] { this.namespaceDomain, uri, this.hcpUsername, cause.getRootCause() });
          throw ert;
     } finally {
         if (dur != null) dur.stop();
    }
    
    // SSL setup runs after the duration is stopped in the finally block, so the recorded time
    // covers only URL parsing and openConnection.
    if (sslContext != null) {  
       this.sslContext.setupConnection(urlConnection);    
       if (lg) logger.traceDetail(clsnm + "openHttpConnection HcpSSLContext.setupConnection completed");
    }
    // Every connection carries the cookie built by initialize; if initialize has not run,
    // authCookie is still null here.
    urlConnection.setRequestProperty(HcpREST.COOKIE, this.authCookie);
    if (lg) logger.traceDetail(clsnm + "openHttpConnection, set authCookie");
    
    // With redirects off, a 302 from HCP is not followed but comes back as the status, which
    // doHttpRequest then reports as an invalid logon.
    if (this.disableRedirects) {
       urlConnection.setInstanceFollowRedirects(false);
       if (lg) logger.traceDetail(clsnm + "openHttpConnection, disabled instance follow redirects");
    }  
    return(urlConnection);
   }

    /**
     * Open an HTTP connection for a specific method
     * and update some of HttpURLConnection properties.
     * @param uri - full URI of object
     * @param method - HTTP method
     * @return the HttpURLConnection object (as an Object)
     */
    protected Object openHttpConnection(String uri,
    		                            String method) {
    // Builds on the base open. setRequestMethod must run before the connection connects, and
    // addConnectionClose comes after it because its decision depends on the method.
    HttpURLConnection conn = (HttpURLConnection)openHttpConnection(uri); 
    conn.setDoInput(true);
    HcpPCHDuration dur = HcpPCHDuration.newHTTPInstance(this.pchEnabled,
    		                                                  this.threadTracking,
    		                                                  this.pchGroupName,
    		                                                  "HTTP Set Request Method:" + method);
    try {
       // HttpURLConnection accepts only GET, POST, HEAD, OPTIONS, PUT, DELETE and TRACE here, and
       // throws ProtocolException for any other name or once the connection has connected.
       conn.setRequestMethod(method);
       if (logger.isDetailTraceEnabled()) logger.traceDetail(clsnm + "openHttpConnection, setRequestMethod=" + method);
       addConnectionClose(conn, method);
     } catch (ProtocolException pe) {
        incExceptionCount();
        FCPExceptionCause cause = new FCPExceptionCause(pe);
        EngineRuntimeException ert = new EngineRuntimeException(pe,
               ExceptionCode.CONTENT_FCP_OPERATION_FAILED,
               new Object [] { "Hitachi Content Platform FCD", "openHttpConnection:" + method }, 
		       ExceptionContext.CONTENT_FCP_HCP_ADAPTOR_CONTEXT,
		       new Object[] { this.namespaceDomain, uri, this.hcpUsername, cause.getRootCause() });
         throw ert;
       } finally {
           if (dur != null) dur.stop();
       }
    // Unlike the input and output variants, this one applies the base timeouts with no bump for
    // payload size.
    conn.setConnectTimeout(this.connectionTimeout);
    conn.setReadTimeout(this.readTimeout);
    if (logger.isDetailTraceEnabled()) { 
       logger.traceDetail(clsnm + "openHttpConnection, set connectionTimeout=" + conn.getConnectTimeout() + 
    		              ", readTimeout=" + conn.getReadTimeout()); 
    }
    return(conn);
    }
    
    /**
     * Open an output HTTP connection for a specific method
     * and update object and HttpURLConnection properties.
     * @param uri - full URI of object
     * @param method - HTTP method
     * @param contentLength - for the output being written to HCP with this connection
     * @return the HttpURLConnection object (as an Object)
     */
    protected Object openOutputHttpConnection(String uri,
    		                                String method,
    		                                Long contentLength) {
    boolean lg = logger.isDetailTraceEnabled();       	
    HttpURLConnection conn = (HttpURLConnection)openHttpConnection(uri); 
    HcpPCHDuration dur = HcpPCHDuration.newHTTPInstance(this.pchEnabled,
    		                                                  this.threadTracking,
    		                                                  this.pchGroupName,
    		                                                  "HTTP Set Request Method:" + method);
    try {
       conn.setRequestMethod(method);
       if (lg) logger.traceDetail(clsnm + "openOutputHttpConnection, setRequestMethod=" + method);
       // The same method-and-close sequence as the plain variant; the streaming mode below must
       // also be chosen before the connection connects.
       addConnectionClose(conn, method);
     } catch (ProtocolException pe) {
        incExceptionCount();
        FCPExceptionCause cause = new FCPExceptionCause(pe);
        EngineRuntimeException ert = new EngineRuntimeException(pe,
               ExceptionCode.CONTENT_FCP_OPERATION_FAILED,
               new Object [] { "Hitachi Content Platform FCD", "openOutputHttpConnection:" + method }, 
		           ExceptionContext.CONTENT_FCP_HCP_ADAPTOR_CONTEXT,
		           new Object[] { this.namespaceDomain, uri, this.hcpUsername, cause.getRootCause() });
        throw ert;
       }  finally {
          if (dur != null) dur.stop();
       }
    conn.setDoInput(true);
    // doOutput must be true or getOutputStream in doHttpRequest is refused.
    conn.setDoOutput(true);
    
   // In fixed-length mode HttpURLConnection sends exactly contentLength bytes as the body, so
   // doHttpRequest must write exactly that many; chunked mode needs no length in advance.
   if (this.fixedLengthStreaming) { 
      if (contentLength == null) {
        logger.error(clsnm + "openOutputHttpConnection, contentLength required for fixed length streaming");
      }
      // setFixedLengthStreamingMode(int) limits the content to 2GB; when that limit
      // is disabled the setFixedLengthStreamingMode(long) method is called reflectively
      if (this.disable2GbSizeLimit) {
         call64bitSetFixedLengthStreamingMode(conn, contentLength, uri);
      } else {
        conn.setFixedLengthStreamingMode(contentLength.intValue());
      }
      if (lg) logger.traceDetail(clsnm + "setFixedLengthStreamingMode=" + contentLength.longValue());
    } else {
      // A chunk size of zero or less lets HttpURLConnection use its own default chunk length.
      conn.setChunkedStreamingMode(this.outputStreamChunkSize);
       if (lg) logger.traceDetail(clsnm + "setChunkedStreamingMode=" + this.outputStreamChunkSize);
    }
    // The Long overloads treat a null length as 0, which keeps the base timeout. For example, a
    // base read timeout of 60000 ms with a bump of 200 ms/MB and a length of 10485760 bytes (10
    // MB) gives 60000 + 2000 = 62000 ms.
    conn.setConnectTimeout(figureConnectionTimeout(contentLength));
    conn.setReadTimeout(figureReadTimeout(contentLength));
    if (lg) { 
       logger.traceDetail(clsnm + "openOutputHttpConnection, set connectionTimeout=" + conn.getConnectTimeout() + 
    		              ", readTimeout=" + conn.getReadTimeout()); 
    }
    if (contentLength != null) {
      // The header is set whenever a length is given, whichever streaming mode was chosen above.
      conn.setRequestProperty("Content-Length", contentLength.toString());
      if (lg) logger.traceDetail(clsnm + "openOutputHttpConnection, set content-length header=" +
                                         conn.getRequestProperty("Content-Length"));
    }
    return(conn);
    }
    
    protected Object openInputHttpConnection(String uri,
    		                                 String method) {
    	  // A maxSize of 0 means figureTimeout adds no size bump, so the base timeouts apply.
    	  return openInputHttpConnection(uri,method,0);	      
    }

    protected Object openInputHttpConnection(String uri,
    		                                 String method,
    		                                 int maxSize) {    	
    HttpURLConnection conn = (HttpURLConnection)openHttpConnection(uri);
    HcpPCHDuration dur = HcpPCHDuration.newHTTPInstance(this.pchEnabled,
    		                                                  this.threadTracking,
    		                                                  this.pchGroupName,
    		                                                  "HTTP Set Request Method:" + method);
    try { 
      conn.setRequestMethod(method);
      if (logger.isDetailTraceEnabled()) logger.traceDetail(clsnm + "openInputHttpConnection, setRequestMethod=" + method); 
      addConnectionClose(conn, method);
     } catch (ProtocolException pe) {
        incExceptionCount();
        FCPExceptionCause cause = new FCPExceptionCause(pe);
        EngineRuntimeException ert = new EngineRuntimeException(pe,
               ExceptionCode.CONTENT_FCP_OPERATION_FAILED,
               new Object [] { "Hitachi Content Platform FCD", "openInputHttpConnection:" + method }, 
		           ExceptionContext.CONTENT_FCP_HCP_ADAPTOR_CONTEXT,
		           new Object[] { this.namespaceDomain, uri, this.hcpUsername, cause.getRootCause() });
        throw ert;
     }  finally {
         if (dur != null) dur.stop();
     }
    // A read-only connection with caching off, so each read goes to HCP. Both timeouts are widened
    // by maxSize through the int overloads, and a zero or negative maxSize keeps the base values.
    conn.setDoInput(true);
    conn.setDoOutput(false);
    conn.setUseCaches(false);  
    conn.setConnectTimeout(figureConnectionTimeout(maxSize));
    conn.setReadTimeout(figureReadTimeout(maxSize));

    if (logger.isDetailTraceEnabled()) { 
       logger.traceDetail(clsnm + "openInputHttpConnection, set connectionTimeout=" + conn.getConnectTimeout() + 
    		              ", readTimeout=" + conn.getReadTimeout()); 
    }
    return(conn);
    }

    // logging helpers
    protected void logHttpResponseHeaders(Map httpHeaders) {
        logHttpHeaders("Response", httpHeaders);
    }

   protected void logHttpRequestHeaders(Map httpHeaders) {
       this.logHttpHeaders("Request", httpHeaders);
   }

   protected void logHttpHeaders(String desc, Map httpHeaders) {
      // Returns before any string building unless detail tracing is on, so this call costs almost
      // nothing in normal operation.
      if (!logger.isDetailTraceEnabled()) {
          return;
      }
      if (httpHeaders == null || httpHeaders.size() == 0) {
          logger.traceDetail(clsnm + "logHttpHeaders no http headers to log");
          return;
      }

      logger.traceDetail(clsnm + "logHttpHeaders");

      StringBuffer httpHeaderBuf = new StringBuffer();
      // Each entry is written as "name=v1; v2" followed by NL, so a response map gives a line such
      // as "null=HTTP/1.1 200 OK" for the status line. Every value must be a List, as it is in
      // both getRequestProperties and getHeaderFields.
      Collection  headers = httpHeaders.entrySet();
      Iterator  iter = headers.iterator();
      while (iter.hasNext()) {
          Map.Entry entry = (Map.Entry)iter.next();
          httpHeaderBuf.append(entry.getKey() + "=");
          List<String> value = (List)entry.getValue();
          Iterator listIter = value.iterator();
          boolean first = true;
          while (listIter.hasNext()) {
              if (!first) {
                  httpHeaderBuf.append("; ");
              }
                  
              first = false;
              httpHeaderBuf.append(String.valueOf(listIter.next()));
          }
          httpHeaderBuf.append(NL);
      }

      logger.traceDetail(clsnm + "logHttpHeaders Http "+desc+" Headers: " + NL + httpHeaderBuf.toString());
   }
    
    
   /**
    * Read up to maxSize bytes of an HCP object returning them in an array
    * @param uri routing uri of the HCP object
    * @param maxSize - read this number of bytes
    * @return byte[] array, or null when nothing was read
    */
    protected byte[] readAndClose(String uri, int maxSize) {
    boolean lg = logger.isDetailTraceEnabled();
    if (lg) logger.traceDetail(clsnm + "readAndClose> uri=" + uri + ", maxSize=" + maxSize);
    // Reads from position 0, so the request carries "bytes=0-(maxSize-1)". For example, maxSize
    // 4096 on a 1000-byte object sends "bytes=0-4095", reads 1000 bytes and returns a new
    // 1000-byte array.
    byte[] data = new byte[maxSize];
    int bytesRead = readAndClose(uri, 0, maxSize, data);
    if (lg) logger.traceDetail(clsnm + "readAndClose, read " + bytesRead + " bytes");
    // A result of zero bytes gives null rather than an empty array, so callers must test for null.
    if (bytesRead > 0) {
    	byte[] newData = new byte[bytesRead];
    	System.arraycopy(data, 0, newData, 0, bytesRead);
    	return(newData);
    }	else {
        // will return null buffer to caller
    	if (lg) logger.traceDetail(clsnm + "readAndClose, read 0 bytes - returning null buffer");
    	return(null);
    }    	     
    }
    
    /**
     * REST read
     * @param uri - HCP object uri
     * @param beginPos - Long beginPosition (relative to zero)
     * @param maxSize - read this number of bytes 
     * @param buffer - the byte buffer to receive the data
     * @return the number of bytes actually read
     */
    protected int readAndClose(String uri, long beginPos, int maxSize, byte[] buffer) {    	    	
    boolean lg = logger.isDetailTraceEnabled();
    // A negative maxSize means "fill the whole buffer"; a maxSize of 0 still sends the request,
    // but the read loop never runs and 0 is returned. The buffer must be at least maxBytesToRead
    // long, or the stream read throws IndexOutOfBoundsException.
    int maxBytesToRead = (maxSize < 0) ? buffer.length : maxSize;
    
    if (lg) { 
    	logger.traceDetail(clsnm + "readAndClose> uri=" + uri + ", beginPos=" + beginPos + ", maxSize=" + maxSize + 
    			", buffer.length=" + buffer.length + ", maxBytesToRead=" + maxBytesToRead);
    } 
    // build the range header for the requested part of the object
    String range = null;
    // Example: beginPos 100 and maxSize 50 give endPos 149 and "bytes=100-149"; maxSize 0 or less
    // gives the open range "bytes=100-". beginPos 0 with maxSize 1 gives endPos 0, which also
    // produces "bytes=0-", and the read loop still stops after one byte.
    if (beginPos >= 0) {
    	long endPos = (maxSize > 0) ? (beginPos + (maxSize-1)) : -1;
    	range = "bytes=" + beginPos + "-" + ((endPos > 0) ? endPos : "");
    	if (lg) logger.traceDetail(clsnm + "readAndClose, range header=" + range);
    }
    InputStream istream = null;
    HcpPCHDuration dur = null;
    try {
      // The timeouts on this connection are scaled by maxSize, so larger reads get longer connect
      // and read timeouts.
      HttpURLConnection c = (HttpURLConnection)openInputHttpConnection(uri, HcpREST.HTTP_GET, maxSize);
      // set read range header on new connection
      if (range != null) {
    	  // The Range header has to be added before connect, because HttpURLConnection refuses
    	  // changes to request properties once connected.
    	  c.addRequestProperty("Range", range);
      }
      // actually do the connection  
      c.connect();
      // process response code
      int st  = getResponseCode(c);
      if (lg) logger.traceDetail(clsnm + "readAndClose, response code=" + st);
      // Any other status, including a 200 downgraded to 401 by header validation, takes the error
      // path.
      if ((st != 200) && (st != 206)) {
        logger.error(clsnm + "readAndClose request failed, status=" + st);
        // drain and close the error body so the connection is released
        consumeAndCloseStream(c.getErrorStream());
        // this will throw an exception
        checkResponseStatusForConnect(c,new int[] {HttpURLConnection.HTTP_OK,
       	    	                                   HttpURLConnection.HTTP_PARTIAL });
      }       
      // Timing of the stream read starts only once the status is accepted; the duration is set to
      // null after it is stopped, so the finally block does not stop it a second time.
      dur = HcpPCHDuration.newHTTPInstance(this.pchEnabled,
    		                                     this.threadTracking,
    		                                     this.pchGroupName,
    		                                     "HTTP Read Stream");
      istream = c.getInputStream();
      // A 200 carries the whole object, so the bytes before beginPos are skipped.
      if ((st == 200) && (beginPos > 0)) {
         // skip may return less than asked. For example, with beginPos 100, skip may return 40 and
         // then 60 before the loop ends.
         long toSkip = beginPos;
         while (toSkip > 0) {
            long n = istream.skip(toSkip);
            if (n <= 0) {
               // skip returning 0 does not prove end of stream, so one read tells the two apart:
               // -1 ends the skipping early, and any byte is counted as one skipped byte.
               if (istream.read() < 0) break;
               n = 1;
            }
            toSkip -= n;
         }
      }
      // The loop ends when maxBytesToRead bytes are in the buffer or the stream returns -1, so a
      // shorter object gives a smaller count rather than an error.
      int totalBytesRead = 0;
      int bytesRead = 0;      
      int offset = 0;
      int remainSize = maxBytesToRead;
      int zeroLengthStreamReads = this.maxZeroLengthStreamReads;
      while (totalBytesRead < maxBytesToRead) {
         if (lg) logger.traceDetail(clsnm + "readAndClose, about to read offset=" + offset + ", remainSize=" + remainSize);
         bytesRead = istream.read(buffer, offset, remainSize);
         if (lg) logger.traceDetail(clsnm + "readAndClose, read " + bytesRead + " from stream");
         if (bytesRead < 0) {
        	 break;
         }
         if (bytesRead > 0) {
             totalBytesRead += bytesRead;
             offset += bytesRead;
             remainSize -= bytesRead;
         }
         // With maxZeroLengthStreamReads 1, the first zero-byte read lowers the counter to 0 and
         // the second one throws, even if bytes arrived in between.
         if (bytesRead == 0) {        
        	 if (lg) logger.traceDetail(clsnm + "readAndClose read zero bytes from HCP input stream");
        	 if (zeroLengthStreamReads <= 0) {
                // no progress is being made filling the buffer
        	     throw new EngineRuntimeException(ExceptionCode.CONTENT_FCP_OPERATION_FAILED,
                         new Object [] { "Hitachi Content Platform FCD", "readAndClose" }, 
		                 ExceptionContext.CONTENT_FCP_HCP_ADAPTOR_CONTEXT,
		                 new Object[] { this.namespaceDomain, uri, this.hcpUsername, "zero length reads" });
        	 }
         	 zeroLengthStreamReads--;
         }
      } // while
      if (dur != null) { 
    	  dur.stop(); 
    	  dur = null;
      }
      // The total byte count of this read is recorded as a PCH event when PCH is running and
      // enabled.
      if (PCH.isRunning && this.pchEnabled) {				
        Event evt = PCH.lookupEventByServerCategory("Hitachi Content Platform FCD",
  		                                            this.pchGroupName,
  		                                            "HTTP Read Stream Bytes"); 	
        evt.recordEvent(totalBytesRead);
      } 
      if (lg) logger.traceDetail(clsnm + "readAndClose, bytes read=" + totalBytesRead);
      return(totalBytesRead);
     } catch (IOException e) {
        // Socket timeouts are IOExceptions too and are wrapped here; the EngineRuntimeExceptions
        // thrown inside the try pass through unchanged, and the finally block still runs.
        incExceptionCount();
        FCPExceptionCause cause = new FCPExceptionCause(e);
        EngineRuntimeException ert = new EngineRuntimeException(e,
            ExceptionCode.CONTENT_FCP_OPERATION_FAILED,
            new Object [] { "Hitachi Content Platform FCD", "readAndClose" }, 
		           ExceptionContext.CONTENT_FCP_HCP_ADAPTOR_CONTEXT,
		           new Object[] { this.namespaceDomain, uri, this.hcpUsername, cause.getRootCause() });
        throw ert;
       } finally {    	  
          if (dur != null) dur.stop();
          // Drains whatever is left before closing. If the buffer fills before the reply ends, the
          // rest is read and discarded, which on a 200 reply can mean the remainder of the whole
          // object.
          consumeAndCloseStream(istream);
       }
    }
     
     
   protected void consumeAndCloseStream(Object connection) {
        // Drains and closes the connection's input stream; any failure
        // obtaining or reading it is counted and otherwise ignored.
        boolean lg = logger.isDetailTraceEnabled();
        // The argument must be an HttpURLConnection, or null, which is skipped.
        HttpURLConnection conn = (HttpURLConnection)connection;
        if (conn != null) {
           try {
              // getInputStream throws IOException when the status is an HTTP error; that failure,
              // and any other Throwable, is counted and traced but never rethrown.
              InputStream s = conn.getInputStream();
              if(s != null){
                   consumeAndCloseStream(s);
              }
          } catch (Throwable t) {
              incExceptionCount();
              if (lg) {
                  logger.traceDetail(clsnm + "consumeAndCloseStream error on InputStream");
              }
          }
        }
   }
   
   protected void consumeAndCloseStream(InputStream is) {
   if (logger.isDetailTraceEnabled()) logger.traceDetail(clsnm + "consumeAndCloseStream, inputStream=" + 
                                                         ((is==null) ? "<null>" : is.toString()));
   if (is == null) {
      return;
   }
   HcpPCHDuration dur = HcpPCHDuration.newStreamInstance(this.pchEnabled,
  		                                                     this.threadTracking,
  		                                                     this.pchGroupName,
  		                                                     "HTTP Consume Stream");
   // Draining through a buffer reads 1 KB at a time. It is the original stream that gets closed,
   // which is the only resource the buffer wraps.
   BufferedInputStream bis = new BufferedInputStream(is);
   byte[] buf = new byte[1024];
       // A read failure stops the draining but does not skip the close below.
       try { 
           while( bis.read(buf) != -1 );
        } catch (IOException e) {
           incExceptionCount();
           if (logger.isDetailTraceEnabled()) logger.traceDetail(clsnm + "consumeAndCloseStream error on InputStream read");
        }
    closeStream(is);
    if (dur != null) dur.stop();
    }
    
   protected void closeStream(InputStream is) {
   // Both closeStream overloads accept null and never throw; a failed close is counted and traced.
   if (is == null) {
      return;
   }
   try { 
     is.close();
  } catch (IOException e1) {
       incExceptionCount();
     if (logger.isDetailTraceEnabled()) logger.traceDetail(clsnm + "closeStream error on InputStream");
  } 
  }
   
  protected void closeStream(OutputStream os) {
  if (os == null) {
     return;
  }
  try { os.close();
  } catch (IOException e1) {
      incExceptionCount();
      if (logger.isDetailTraceEnabled()) logger.traceDetail(clsnm + "closeStream error on OutputStream");
  } 
  }  
    
   protected void doHttpRequest(Object connection, InputStream sourceStream) { 
   boolean lg = logger.isDetailTraceEnabled();
   // The argument must be an HttpURLConnection. When sourceStream is null no body is written, and
   // the request is sent by the header or status calls below.
   HttpURLConnection httpConn = (HttpURLConnection)connection; 
   int numRead;
                                                                        
   OutputStream ostream = null;
   boolean closeErrorStream = false;
   HcpPCHDuration dur = null; 
   try {                 
       if (lg) {
           logger.traceDetail(clsnm + "doHttpRequest Executing httpRequest: " 
                                   + httpConn.getURL().toExternalForm());
           logHttpRequestHeaders(httpConn.getRequestProperties());
           logger.traceDetail(clsnm + "doHttpRequest Request Method: " + httpConn.getRequestMethod());
       }
       
       if (null!=sourceStream) {  
           // The byte-count event is looked up once per call and reused for every chunk written.
           Event evt = null;
           if (PCH.isRunning && this.pchEnabled) {				
             evt = PCH.lookupEventByServerCategory("Hitachi Content Platform FCD",
    		                                       this.pchGroupName,
    		                                       "HTTP Write Stream Bytes"); 	
           } 
           // getOutputStream connects and sends the request headers; it needs doOutput true, as
           // set by openOutputHttpConnection, or it throws an IOException.
           ostream = httpConn.getOutputStream();

           if (lg) logger.traceDetail(clsnm + "doHttpRequest obtained the output stream");

           // For example, a chunk size of 65536 gives a 65536-byte copy buffer, while -1 or 0
           // gives 32768.
           int bufferSize = (this.outputStreamChunkSize > 0) ? this.outputStreamChunkSize : (32*1024);
           byte[] buf = new byte[bufferSize];            
           // Copies until the source returns -1, timing each write separately; the source stream
           // is left open for the caller.
           for (numRead=0; (numRead = sourceStream.read(buf)) != -1; ) {
              dur = HcpPCHDuration.newStreamInstance(this.pchEnabled,
        		                                           this.threadTracking,
        		                                           this.pchGroupName,
        		                                           "HTTP Write Stream");
              ostream.write(buf,0,numRead);
              if (dur != null) { 
                  dur.stop();
                  dur = null;
              }
              if (evt != null) {
                 evt.recordEvent(numRead);
              }
              if (lg) logger.traceDetail(clsnm + "doHttpRequest wrote " + numRead + " bytes to the output stream");
           }  
           // Closing the output stream completes the request body; the variable is then set to
           // null so the closeStream call in finally does nothing.
           ostream.close();  
           if (lg) logger.traceDetail(clsnm + "doHttpRequest closed the output stream");
           ostream = null;
       }
       
       if (lg) {
           // In trace mode the response headers are read and logged before the status check, which
           // then uses the values the connection has already received.
           Map hdr = httpConn.getHeaderFields();
           logHttpResponseHeaders(hdr);
       }
      int statusCode = getResponseCode(httpConn);
      if (lg) logger.traceDetail(clsnm + "doHttpRequest, HttpResponse Status: " + statusCode);
      // Only 401 and 302 raise exceptions, and both are counted as HTTP errors. Any other code,
      // including 404 or 500, returns normally from this method, and a 200 with no X-HCP-Time
      // header arrives here as 401 when validation is on.
      switch(statusCode){
        case HttpURLConnection.HTTP_UNAUTHORIZED:
           incErrorCount();
           throw(new EngineRuntimeException(ExceptionCode.CONTENT_FCP_INVALID_CONFIGURATION,
                 null,
                 ExceptionContext.CONTENT_FCP_HCP_INVALID_LOGON,
                 new Object[] { this.hcpUsername, this.namespaceDomain, String.valueOf(HttpURLConnection.HTTP_UNAUTHORIZED) }));
        case HttpURLConnection.HTTP_MOVED_TEMP:
            incErrorCount();
           throw(new EngineRuntimeException(ExceptionCode.CONTENT_FCP_INVALID_CONFIGURATION,
                   null,
                   ExceptionContext.CONTENT_FCP_HCP_INVALID_LOGON,
                   new Object[] { this.hcpUsername, this.namespaceDomain, String.valueOf(HttpURLConnection.HTTP_MOVED_TEMP) }));
      default:
        // ignore
      }
  } catch (IOException e) {         
      // Only this I/O path drains the error stream in finally; the exceptions thrown from the
      // status switch leave closeErrorStream false.
      incExceptionCount();
      closeErrorStream = true;
      FCPExceptionCause cause = new FCPExceptionCause(e);
      EngineRuntimeException ert = new EngineRuntimeException(e,
          ExceptionCode.CONTENT_FCP_OPERATION_FAILED,
          new Object [] { "Hitachi Content Platform FCD", "doHttpRequest" }, 
	           ExceptionContext.CONTENT_FCP_HCP_ADAPTOR_CONTEXT,
	           new Object[] { this.namespaceDomain, this.currentURI, this.hcpUsername, cause.getRootCause() });
      throw ert;
  } finally {         
      // dur is non-null here only when a write failed before its duration was stopped.
      if (dur != null) dur.stop();
         // close streams if still open
      if (lg) logger.traceDetail(clsnm + "doHttpRequest closing output stream in finally block");
      closeStream(ostream);
      // clean up any outstanding error stream.  It is OK if the stream is
      // null. 
      if (closeErrorStream) {
         consumeAndCloseStream(httpConn.getErrorStream());
      }
    }
  }
   
   
   //  checkResponseStatusForConnect()
   //
   //  Checks the response code of a request and throws an exception
   //     if the response code is not one of the expected success codes.
   //
   //  @param  httpConn  The HttpURLConnection object.
   //  @return The status code of the response.
   protected int checkResponseStatusForConnect( Object httpConn) {
       // With no codes given, only 200 counts as success.
       int[] success = {HttpURLConnection.HTTP_OK};
       return checkResponseStatusForConnect(httpConn, success);
   }
   
   protected int checkResponseStatusForConnect(Object httpConn, int successStatus) {
       int[] success = {successStatus};
       return checkResponseStatusForConnect(httpConn, success);
   }
   
   protected int checkResponseStatusForConnect(Object httpConn, int[] successStatus) {
        // The status comes through getResponseCode, so the X-HCP-Time downgrade applies here too.
        int statusCode = getResponseCode(httpConn);
        if (logger.isDetailTraceEnabled()) logger.traceDetail(clsnm + "checkResponseStatusForConnect=" + statusCode);

        for (int i=0; i<successStatus.length; i++){
            if(statusCode == successStatus[i]){
                return statusCode;
            }
        }
        // For example, with success codes {200, 206} a 416 falls to the default branch and is
        // reported as an unexpected status "416". Only 403 and 404 increment the error count; the
        // default branch does not.
        switch(statusCode){
        case HttpURLConnection.HTTP_FORBIDDEN:
            incErrorCount();
            throw(new EngineRuntimeException(ExceptionCode.CONTENT_FCP_INVALID_CONFIGURATION,
                    null,
                    ExceptionContext.CONTENT_FCP_HCP_CONNECT_FORBIDDEN,
                    new Object[] { this.hcpUsername, this.namespaceDomain }));
        case HttpURLConnection.HTTP_NOT_FOUND:
            incErrorCount();
            throw(new EngineRuntimeException(ExceptionCode.CONTENT_FCP_INVALID_CONFIGURATION,
                    null,
                    ExceptionContext.CONTENT_FCP_HCP_INVALID_ROOT_DIRECTORY,
                    new Object[] { this.namespaceDomain, this.currentURI }));
        default:   
            throw(new EngineRuntimeException(ExceptionCode.CONTENT_FCP_INVALID_CONFIGURATION,
                    null,
                    ExceptionContext.CONTENT_FCP_HCP_UNEXPECTED_STATUS,
                    new Object[] { String.valueOf(statusCode), this.namespaceDomain, this.currentURI }));
        }     
    }
    
    // 
    // private methods
    //
    private void incExceptionCount() {
        // increment http exception count
    	Event evt = null;
        // The event is looked up by category on every call, and nothing is recorded unless PCH is
        // running and enabled for this instance.
        if (PCH.isRunning && this.pchEnabled) {				
           evt = PCH.lookupEventByServerCategory("Hitachi Content Platform FCD",
    		                                     this.pchGroupName,
    		                                     "HTTP Exceptions"); 	
           evt.recordEvent();  // increment
        }
    }
    
    private void incErrorCount() {
    	Event evt = null;
        // Counts HTTP replies rejected by status code (401, 302, 403, 404), kept apart from the
        // I/O exception count.
        if (PCH.isRunning && this.pchEnabled) {				
           evt = PCH.lookupEventByServerCategory("Hitachi Content Platform FCD",
    		                                     this.pchGroupName,
    		                                     "HTTP Errors"); 	
           evt.recordEvent();  // increment
        }
    }
    
    /**
     * Figure out the connection timeout that 
     * should be used based on the content size
     * @param contentLength the max object size to read/write
     * @return the proper connection timeout value in milliseconds
     */
    private int figureConnectionTimeout(int contentLength) {
    	// The int length widens to long for figureTimeout.
    	return( figureTimeout(this.connectionTimeout, this.connectionTimeoutBumpPerMb, contentLength));
    }

    /**
     * Figure out the read timeout that 
     * should be used based on the content size
     * @param contentLength the max object size to read/write
     * @return the proper read timeout value in milliseconds
     */    
    private int figureReadTimeout(int contentLength) {
    	return( figureTimeout(this.readTimeout, this.readTimeoutBumpPerMb, contentLength));
    }
    
    /**
     * Figure out the connection timeout that 
     * should be used (long version)
     * @param contentLength the max object size to read/write
     * @return the proper connection timeout value in milliseconds
     */
    private int figureConnectionTimeout(Long contentLength) {
    	// A null length becomes 0, which leaves the base timeout unchanged.
    	long contentSize = (contentLength == null) ? 0 : contentLength.longValue();
    	return( figureTimeout(this.connectionTimeout, this.connectionTimeoutBumpPerMb, contentSize));
    }
    
    /**
     * Figure out the read timeout that 
     * should be used (long version)
     * @param contentLength the max object size to read/write
     * @return the proper read timeout value in milliseconds
     */    
    private int figureReadTimeout(Long contentLength) {
    	long contentSize = (contentLength == null) ? 0 : contentLength.longValue();
    	return( figureTimeout(this.readTimeout, this.readTimeoutBumpPerMb, contentSize));
    }
    
    /**
     * 1048576 bytes, as a double, so the size in megabytes keeps its fraction.
     */
    private static final double double1mb = (double)(1024*1024);
    
    /**
     * Adds bumpPerMb for every megabyte of content to the base timeout. For example, a base of
     * 30000 ms with 100 ms/MB and 5242880 bytes (5 MB) gives 30000 + 500 = 30500 ms.
     */
    private int figureTimeout(int baseTimeout, double bumpPerMb, long contentSize) {
    	int v = baseTimeout;
    	// A zero or negative size, or a bump that is not positive, returns the base timeout
    	// unchanged.
    	if ((contentSize > 0) && (bumpPerMb > 0.0f)){    		
    	    double bump = (contentSize/double1mb) * bumpPerMb;
    	    // The cast drops any fraction: 1.5 MB at 3 ms/MB gives a bump of 4.5, which adds 4 ms.
    	    v += (int)bump;
    	    if (logger.isDetailTraceEnabled()) {	    
                logger.traceDetail(clsnm + "figureTimeout=" + v + " ms, bump=" + bump + " ms, bumpPerMb=" + bumpPerMb + 
    	                              " ms, contentMaxSize=" + contentSize);	    
    	    }
    	}
    	return(v);
    }
    
    // special handling for the 'Connection: close' request header
    
    private void addConnectionClose(HttpURLConnection conn, String method) {
       // The decision is made in order. First, over SSL, PUT and DELETE close when HcpSSLContext
       // requires it; next come the per-method flags; last, a configured
       // httpPersistentConnectionsDisabled value replaces whatever was decided.
       boolean connectionCloseNeeded = false;

       // first special handling for SSL, it determines 
       // if the connection:close is needed on any PUT or DELETE
       if ((this.sslContext != null) &&
           ((method.compareTo(HTTP_PUT) == 0) || (method.compareTo(HTTP_DELETE) == 0)) &&
            this.sslContext.connectionCloseRequired()) {
    	   connectionCloseNeeded = true;
       }
       // next, the explicit per-method "connection: close" settings
       if (!connectionCloseNeeded && this.connectionCloseGET && (method.compareTo(HTTP_GET) == 0)) {
    	   connectionCloseNeeded = true;
       }
       if (!connectionCloseNeeded && this.connectionCloseHEAD && (method.compareTo(HTTP_HEAD) == 0)) {
    	   connectionCloseNeeded = true;
       }
       if (!connectionCloseNeeded && this.connectionClosePUT && (method.compareTo(HTTP_PUT) == 0)) {
    	   connectionCloseNeeded = true;
       }    
       if (!connectionCloseNeeded && this.connectionCloseDELETE && (method.compareTo(HTTP_DELETE) == 0)) {
    	   connectionCloseNeeded = true;
       }
       // Boolean.valueOf is true only for "true" in any letter case. So a configured "false", or
       // any other text, turns the header off even when a flag or the SSL rule asked for it.
       if(this.httpPersistentConnectionsDisabled != null){
       	connectionCloseNeeded = Boolean.valueOf(this.httpPersistentConnectionsDisabled);
       }
       if (connectionCloseNeeded) { 
         conn.setRequestProperty("Connection", "close");
         if (logger.isDetailTraceEnabled()) logger.traceDetail(clsnm + "addConnectionClose, setRequestProperty to Connection close");
       }
    }
    
    /** call the setFixedLengthStreamingMode(long) method on the HttpURLConnection
     * @param conn the HttpURLConnection object on which the method is to be called
     * @param contentLength the long value of the content length
     * @param uri the object uri, for exception messages
     */
    private void call64bitSetFixedLengthStreamingMode(HttpURLConnection conn, Long contentLength, String uri){
        boolean lg = logger.isDetailTraceEnabled();
        if (lg) logger.traceDetail(clsnm + "call64bitSetFixedLengthStreamingMode, contentLength=" + contentLength);
    	// Long.TYPE is the primitive long class, so the lookup finds
    	// setFixedLengthStreamingMode(long) and not the int overload.
    	Class[] params = new Class [1];
        params[0] = Long.TYPE;
        Object[] margs = new Object[1];
        margs[0] = contentLength;
        Method m;
        try {
           // getMethod searches the public methods of the connection's runtime class, inherited
           // ones included, so it also finds the method on HTTPS connection subclasses.
           m = conn.getClass().getMethod("setFixedLengthStreamingMode", params);
           if (lg) logger.traceDetail("obtained the setFixedLengthStreamingMode method");
           // invoke unboxes the Long argument. Any failure, such as a missing method, denied
           // access or an exception thrown inside the method, is wrapped below, without a call to
           // incExceptionCount.
           m.invoke(conn, margs);  
           if (lg) logger.traceDetail("dynamic call to setFixedLengthStreamingMode"); 
        } catch (Exception e) {
            FCPExceptionCause cause = new FCPExceptionCause(e);
            EngineRuntimeException ert = new EngineRuntimeException(e,
                ExceptionCode.CONTENT_FCP_OPERATION_FAILED,
                new Object [] { "Hitachi Content Platform FCD", "setFixedLengthStreamingMode/64" }, 
	           ExceptionContext.CONTENT_FCP_HCP_ADAPTOR_CONTEXT,
	           new Object[] { this.namespaceDomain, uri, this.hcpUsername, cause.getRootCause() });
            throw ert;
         }
    }
    
    
    // Static methods for getting String values from header maps
    
    // get long value for a given key from header data
    protected static long getLongValue(Map header, 
    		                              String key) {
    	// Long.decode accepts decimal, "0x" or "#" hex and leading-zero octal, so "1024" gives
    	// 1024, "0x10" gives 16 and "010" gives 8. Non-numeric text throws NumberFormatException
    	// to the caller.
    	String v = getStringValue(header,key);
    	if (v != null) {
    		long l = Long.decode(v).longValue();
    		return(l);
    	} else {	
    	    // A missing header gives 0, the same result as a header whose value is "0".
    	    return(0);
    	}
    }
    
     // get string value for a given key from header data
    protected static String getStringValue(Map header, String key) {		  	  
    Object o = header.get(key);
    if (o != null) {
    	// A header with several values prints as "[a, b]" and comes back as "a, b", which
    	// getLongValue cannot decode.
    	String v = String.valueOf(o); // should look like [v1]  	    
   	    // strip off the [] and return the value
    	if ((v != null) && (v.length() > 0)) {
   	       int begin = 0;
   	       int end = v.length();
   	       // At most one character is removed from each end, and only when it is a bracket; an
   	       // empty list "[]" gives the empty string.
   	       if (v.charAt(begin) == '[') begin++;
   	       if (v.charAt(end-1) == ']') end--;
   	       return(v.substring(begin, end));
       } 
   }
   return(null);
   } 
    
  
}
