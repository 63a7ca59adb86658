/*
 * Wraps the Isilon namespace and session REST endpoints: each public method builds a URL from the
 * configured isiURL, adds authentication headers, sends one request through the shared RestRequest
 * client, and turns any unexpected HTTP status into an EngineRuntimeException that carries the
 * device name, URL and user. The `session` field is the only mutable state. authenticate fills it
 * from the server's Set-Cookie header, terminate and 401 replies clear it, and setAuthentication
 * sends it as a Cookie, falling back to HTTP Basic credentials while it is null. No call has to
 * come first, because Basic authentication covers the gap. refresh combines
 * getSessionTimeoutAbsoluteSeconds, terminate and authenticate to replace a session whose
 * remaining absolute lifetime is below the configured threshold.
 */
package com.fentanix.engine.content.fcprovider.handlers.isilon;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.content.fcprovider.FCPExceptionCause;
import com.fentanix.engine.content.handlers.cloud.RestRequest;
import com.fentanix.engine.content.handlers.cloud.RestResponse;
import com.fentanix.engine.util.Logger;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.TimeZone;

import javax.xml.bind.DatatypeConverter;

/**
 * Wrapper class to Isilon Namespace REST API. Some added higher level function is included
 * to simplify the object store interfacing. 
 */
public class IsilonRest 
{
	/**
	 * Prefix for every log message from this class, so trace lines can be told apart from other
	 * content-provider output.
	 */
	private static final String clsnm = "IsilonRest-";
	/**
	 * Detail-trace checks on this logger guard most trace calls, so log strings are only built
	 * when tracing is on.
	 */
	private static final Logger logger = Logger.getLogger(IsilonRest.class, SubSystem.FixedContentProvider);	

	private static final String HEADER_CONTENT_TYPE = "Content-Type";
	private static final String HEADER_CONTENT_LENGTH = "Content-Length";
	/**
	 * Tells the server whether a PUT creates a directory ("container") or a file ("object");
	 * createDirectory and createFile set it to the two values below.
	 */
	private static final String HEADER_ISILON_TARGET_TYPE = "x-isi-ifs-target-type";
	private static final String HEADER_RANGE = "Range";
	
	private static final String CONTENT_TYPE_JSON = "application/json";
	private static final String TARGET_TYPE_CONTAINER = "container";
	private static final String TARGET_TYPE_OBJECT = "object";

	// class fields
	private Configuration params = null;
	/**
	 * One HTTP client, built in the constructor from the configuration and reused by every request
	 * this instance sends.
	 */
	private RestRequest rest = null;
	/**
	 * Holds only the "name=value" part of the Set-Cookie header returned by authenticate; null
	 * means no session, and setAuthentication then sends Basic credentials instead.
	 */
	private String session = null;

	/**
	 * Instantiate the IsilonRest object with specified isilon properties
	 * @param params A Configuration object to retrieve setting from
	 */
	public IsilonRest (Configuration params)
	{
		// Read once per call so every trace check in the method sees the same setting.
		boolean traceEnabled = logger.isDetailTraceEnabled();
		if (traceEnabled) logger.traceDetail(clsnm + "construction, configuration=" + params.toString());
		this.params = params;
		// Certificate validation, connect and read timeouts, and the device name and id all come
		// from the configuration; the other literal arguments are passed to RestRequest as they
		// stand.
		this.rest = new RestRequest(
				params.certValidateEnabled, 
				true, 
				params.httpConnectionTimeoutMills, 
				params.readTimeoutMills, 
				params.fcdName, 
				"Isilon FCD", 
				params.fcdId, 
				2);
		// Connection reuse is turned off when certificate validation is disabled or when the
		// configuration explicitly asks for it; otherwise the client keeps its default behaviour.
		if (params.certValidateEnabled == false || params.forceHTTPConnectionClose == true) 
		{
			if (traceEnabled) logger.traceDetail(clsnm + "Enable force http connection close, certValidateEnabled=" + 
					params.certValidateEnabled +
					", forceHTTPConnectionClose=" + params.forceHTTPConnectionClose);
			rest.forceConnectionClose();
		}
	}

	/**
	 * Authenticate session with Isilon node using the session REST API.
	 * @throws EngineRuntimeException
	 */	
	public void authenticate() throws EngineRuntimeException
	{
		boolean traceEnabled = logger.isDetailTraceEnabled();
		if (traceEnabled) logger.traceDetail(clsnm + "authenticate");

		// A second authenticate replaces the previous session on the server first. If that
		// terminate throws, authenticate stops, and the old cookie stays in `session`.
		if (this.session != null) 
		{
			if (traceEnabled) logger.traceDetail(clsnm + "a session already exists, terminating.");
			this.terminate();
		}

		// strip off bucket name in url
		String isiURL = this.params.isiURL;
		// Keeps everything before the last "/namespace" and appends the session path, so a base of
		// "X/namespace/ifs" gives "X/session/1/session". If isiURL lacks "/namespace", lastIndexOf
		// returns -1 and substring throws StringIndexOutOfBoundsException.
		String sessionURL = isiURL.substring(0, isiURL.lastIndexOf("/namespace"));
		sessionURL += "/session/1/session";
		if (traceEnabled) logger.traceDetail(clsnm + "Authenticate url: " + sessionURL);
		
		LinkedHashMap<String, String> fields = new LinkedHashMap<String, String>();
		fields.put(HEADER_CONTENT_TYPE, CONTENT_TYPE_JSON);
		
		// create request json body
		JSONObject jsonBody = new JSONObject();
		// The request body has the form {"username":..., "password":...,
		// "services":["namespace"]}, which asks for a session scoped to the namespace service
		// only.
		JSONArray jsonServices = new JSONArray();
		jsonBody.put("username", this.params.username);
		jsonBody.put("password", this.params.password);
		jsonServices.add("namespace");
		jsonBody.put("services", jsonServices);
		
		@SuppressWarnings("resource")
		String sessionBody = jsonBody.toString();
		ByteArrayInputStream sIn = null;
		RestResponse rr = null;
		try {
			// The JSON is encoded as ISO-8859-1; getBytes replaces characters outside that charset
			// with '?', so such credentials reach the server altered.
			sIn = new ByteArrayInputStream(sessionBody.getBytes("iso-8859-1"));
			// The session is created with an HTTP POST. RestRequest takes the verb as its second
			// argument, so processPUT can send it with this byte stream as the body.
			rr = this.rest.processPUT(sessionURL, "POST", fields, sIn, 0);
		} 
		catch(EngineRuntimeException e) {
			FCPExceptionCause cause = new FCPExceptionCause(e);
			throw new EngineRuntimeException(
					ExceptionCode.CONTENT_FCP_ISILON_REST_METHOD_FAILED, 
					"POST", 
					ExceptionContext.CONTENT_FCP_ISILON_CONTEXT_WITH_CAUSE, 
					new Object[]{
							this.params.fcdName, 
							sessionURL, 
							this.params.username, 
							cause.getRootCause()});
		}
		catch(UnsupportedEncodingException e) {
			FCPExceptionCause cause = new FCPExceptionCause(e);
			throw new EngineRuntimeException(
					ExceptionCode.CONTENT_FCP_ISILON_REST_METHOD_FAILED, 
					"POST", 
					ExceptionContext.CONTENT_FCP_ISILON_CONTEXT_WITH_CAUSE, 
					new Object[]{
							this.params.fcdName, 
							sessionURL, 
							this.params.username, 
							cause.getRootCause()});
		}
		finally {
			// The stream is closed in finally so it is released whether the POST succeeded or
			// threw; a close failure is only traced.
			if (sIn != null) {
				try {sIn.close();} catch(IOException e) {
					logger.traceDetail(clsnm + "Failed to close byte array input stream, ignored");}
			}
		}

		// Only 201 (Created) counts as a successful login. Any other status, including 200, throws
		// with the server's status and first error message.
		if (rr.responseCode != 201) {
			logger.error(clsnm + "Failed to authenticate with Isilon server, url=" + sessionURL);
			throw new EngineRuntimeException(ExceptionCode.CONTENT_FCP_ISILON_REST_METHOD_FAILED, 
					"POST",
					ExceptionContext.CONTENT_FCP_ISILON_CONTEXT_WITH_REST_RESPONSE, 
					new Object[]{
							this.params.fcdName, 
							sessionURL, 
							this.params.username, 
							rr.responseCode, 
							rr.errorMessage1});
		}
		
		String isisessid = null;
		try {
			// The session id comes back in the Set-Cookie header. getHdrValue can throw its own
			// EngineRuntimeException, and that is rewrapped with the session URL and user.
			isisessid = rr.getHdrValue("Set-Cookie");
		} catch (EngineRuntimeException e) {
			FCPExceptionCause cause = new FCPExceptionCause(e);
			throw new EngineRuntimeException(
					ExceptionCode.CONTENT_FCP_ISILON_REST_METHOD_FAILED, 
					"POST", 
					ExceptionContext.CONTENT_FCP_ISILON_CONTEXT_WITH_CAUSE, 
					new Object[]{
							this.params.fcdName, 
							sessionURL, 
							this.params.username, 
							cause.getRootCause()});
		}
		// A missing or empty cookie means the server gave no usable session, so authenticate fails
		// rather than storing an empty value.
		if (isisessid == null || isisessid.length() == 0)
		{
			throw new EngineRuntimeException(ExceptionCode.CONTENT_FCP_ISILON_REST_METHOD_FAILED, 
					"POST",
					ExceptionContext.CONTENT_FCP_ISILON_CONTEXT_WITH_CAUSE, 
					new Object[]{
							this.params.fcdName, 
							sessionURL, 
							this.params.username, 
							"session id returned is null or empty."});
		}
		// Only the text before the first ';' is kept, dropping cookie attributes: "id=v; path=/;
		// HttpOnly" becomes "id=v". A header with no ';' makes indexOf return -1, and substring
		// then throws.
		this.session = isisessid.substring(0, isisessid.indexOf(';'));
		
		// Only the cookie length is traced, not its value.
		if (traceEnabled) logger.traceDetail(clsnm + "Connected. Site-Cookie length=" + isisessid.length());
	}	

	/**
	 * Get INA session's absolute timeout seconds
	 * @throws EngineRuntimeException
	 */	
	public long getSessionTimeoutAbsoluteSeconds() throws EngineRuntimeException
	{
		boolean traceEnabled = logger.isDetailTraceEnabled();
		if (traceEnabled) logger.traceDetail(clsnm + "getSessionTimeoutAbsoluteSeconds");
		// With no session, no request is sent and 0 is returned; refresh treats 0 as "below
		// threshold" and authenticates.
		if (this.session == null) {
			if (traceEnabled) logger.traceDetail(clsnm + "a session does not exists, returning 0.");
			return 0;
		}

		// strip off bucket name in url
		String isiURL = this.params.isiURL;
		String sessionURL = isiURL.substring(0, isiURL.lastIndexOf("/namespace"));
		sessionURL += "/session/1/session";
		if (traceEnabled) logger.traceDetail(clsnm + "Authenticate url: " + sessionURL);

		LinkedHashMap<String, String> fields = new LinkedHashMap<String, String>();
		// `session` is non-null here, so this adds the Cookie header rather than Basic
		// credentials.
		setAuthentication(fields);
		
		// The response body is read into this 1024-byte buffer, and rr.bytesRead tells how much of
		// it is valid.
		byte[] buffer = new byte[1024];
		RestResponse rr = null;
		try {
			rr = rest.processGET(
					sessionURL, 
					fields, 
					buffer);
		}
		catch(EngineRuntimeException e) {
			FCPExceptionCause cause = new FCPExceptionCause(e);
			throw new EngineRuntimeException(
					ExceptionCode.CONTENT_FCP_ISILON_REST_METHOD_FAILED, 
					"GET", 
					ExceptionContext.CONTENT_FCP_ISILON_CONTEXT_WITH_CAUSE, 
					new Object[]{
							this.params.fcdName, 
							sessionURL, 
							this.params.username, 
							cause.getRootCause()});
		}
		// A 401 means the server no longer accepts the stored cookie. Clearing `session` makes
		// later requests fall back to Basic credentials, and returning 0 makes a caller such as
		// refresh re-authenticate.
		if (rr.responseCode == 401)
		{
			if (traceEnabled) logger.traceDetail(clsnm + "Session is unauthorized, nullify session and returning 0.");
			this.session = null;
			return 0;
		}
		else if (rr.responseCode != 200) {
			logger.error(clsnm + "Failed to get session information from Isilon server, url=" + sessionURL);
			throw new EngineRuntimeException(ExceptionCode.CONTENT_FCP_ISILON_REST_METHOD_FAILED, 
					"GET",
					ExceptionContext.CONTENT_FCP_ISILON_CONTEXT_WITH_REST_RESPONSE, 
					new Object[]{
							this.params.fcdName, 
							sessionURL, 
							this.params.username, 
							rr.responseCode, 
							rr.errorMessage1});
		}
		
		// process session status content
		long timeoutAbsolute = 0, timeoutInactive = 0;
		
		// parse response json body
		@SuppressWarnings("unused")
		JSONObject jsonBody;
		String sessionBody = "";
		try {
			// Only the first rr.bytesRead bytes are decoded; the rest of the buffer is unused.
			sessionBody = new String(buffer, 0, rr.bytesRead, "iso-8859-1");
			jsonBody = JSONObject.parse(sessionBody);
			// An unparsable body is reported with the raw body text attached as a second exception
			// context.
			if (jsonBody == null) {
				throw new EngineRuntimeException(
						ExceptionCode.CONTENT_FCP_ISILON_REST_METHOD_FAILED,
						new Object[]{"POST"}, 
						ExceptionContext.CONTENT_FCP_ISILON_CONTEXT_WITH_CAUSE, 
						new Object[]{this.params.fcdName, sessionURL, this.params.username, "Parsed JSON body is null."},
						ExceptionContext.CONTENT_FCP_ISILON_CONTEXT_REST_JSONBODY, 
						new Object[]{ sessionBody });
			}
			
			// The cast assumes the parser returned a Long for this key. A missing key leaves
			// timeoutAbsolute at 0.
			Long timeout_absolute = (Long)jsonBody.get("timeout_absolute");
			if (timeout_absolute != null) {
				timeoutAbsolute = (long)timeout_absolute;
			}
			// timeout_inactive is parsed only for the trace line below; the method returns the
			// absolute timeout alone.
			Long timeout_inactive = (Long)jsonBody.get("timeout_inactive");
			if (timeout_inactive != null) {
				timeoutInactive = (long)timeout_inactive;
			}
		} catch (IOException e) {
			FCPExceptionCause cause = new FCPExceptionCause(e);
			throw new EngineRuntimeException(
					ExceptionCode.CONTENT_FCP_ISILON_REST_METHOD_FAILED, 
					new Object[]{"POST"},
					ExceptionContext.CONTENT_FCP_ISILON_CONTEXT_WITH_CAUSE, 
					new Object[]{this.params.fcdName, sessionURL, this.params.username, cause.getRootCause()},
					ExceptionContext.CONTENT_FCP_ISILON_CONTEXT_REST_JSONBODY,
					new Object[]{sessionBody});
		}

		if (traceEnabled) logger.traceDetail(clsnm + "Session timeout_absolute=" + timeoutAbsolute + ", timeout_inactive=" + timeoutInactive);
		
		return timeoutAbsolute;
	}

	/**
	 * Terminate session associated to the provided user credential.
	 * @throws EngineRuntimeException
	 */
	public void terminate() throws EngineRuntimeException
	{
		boolean traceEnabled = logger.isDetailTraceEnabled();
		if (traceEnabled) logger.traceDetail(clsnm + "terminate");
		// With no session there is nothing to end on the server, so the method only logs a warning
		// and sends no request.
		if (this.session == null) {
			logger.warn(clsnm + "Terminate ended, session is null");
			return;
		}

		// strip off bucket name in url
		String isiURL = this.params.isiURL;
		String sessionURL = isiURL.substring(0, isiURL.lastIndexOf("/namespace"));
		sessionURL += "/session/1/session";
		if (traceEnabled) logger.traceDetail(clsnm + "Session url: " + sessionURL);
		
		LinkedHashMap<String, String> fields = new LinkedHashMap<String, String>();
		// Sends the stored cookie, so the DELETE ends the session it identifies.
		setAuthentication(fields);
		
		RestResponse rr = null;
		try {
			// An HTTP DELETE on the session endpoint ends the session on the server side.
			rr = this.rest.processDELETE(sessionURL, fields);
		}
		catch(EngineRuntimeException e) {
			FCPExceptionCause cause = new FCPExceptionCause(e);
			throw new EngineRuntimeException(
					ExceptionCode.CONTENT_FCP_ISILON_REST_METHOD_FAILED, 
					"DELETE", 
					ExceptionContext.CONTENT_FCP_ISILON_CONTEXT_WITH_CAUSE, 
					new Object[]{
							this.params.fcdName, 
							sessionURL, 
							this.params.username, 
							cause.getRootCause()});
		}
		// A 401 means the session is already invalid on the server. It is cleared locally and
		// treated as a successful termination, so authenticate and refresh can carry on.
		if (rr.responseCode == 401)
		{
			if (traceEnabled) logger.traceDetail(clsnm + "Session is already unauthorized at termination, ignored.");
			this.session = null;
			return;
		}
		else if (rr.responseCode != 204) {
			logger.error(clsnm + "Failed to termination session with Isilon server");
			throw new EngineRuntimeException(ExceptionCode.CONTENT_FCP_ISILON_REST_METHOD_FAILED, 
					"DELETE",
					ExceptionContext.CONTENT_FCP_ISILON_CONTEXT_WITH_REST_RESPONSE, 
					new Object[]{
							this.params.fcdName, 
							sessionURL, 
							this.params.username, 
							rr.responseCode, 
							rr.errorMessage1});
		}
		// The returned Set-Cookie value is used only in the trace line below.
		String sessid = rr.getHdrValue("Set-Cookie");

		if (traceEnabled) logger.traceDetail(clsnm + "Disconnected. Site-Cookie:" + sessid);
		// Cleared only after a 204, so later requests use Basic credentials until authenticate
		// runs again.
		this.session = null;
	}
	
	/**
	 * Refresh session if the timeout value is lower than configured constant.
	 * @throws EngineRuntimeException
	 */	
	public void refresh()
	{
		boolean traceEnabled = logger.isDetailTraceEnabled();
		if (traceEnabled) logger.traceDetail(clsnm + "refresh");
		
		long timeoutAbs = 0;
		// Errors are logged and swallowed here. refresh reports no failure from the timeout lookup
		// or from terminate, but an exception from authenticate still leaves the method.
		try {
			timeoutAbs = this.getSessionTimeoutAbsoluteSeconds();
		}
		catch(EngineRuntimeException e) {
			// The return here still runs the finally block. timeoutAbs is then still 0, so a
			// terminate and authenticate follow whenever the configured threshold is positive.
			FCPExceptionCause cause = new FCPExceptionCause(e);
			logger.error(clsnm + "Unable to retrieve session timeout value, root cause: " + cause);
			return;
		}
		finally {
			// The server's absolute timeout in seconds is compared with
			// sessionInactiveTimeoutSeconds. With a threshold of 300, a reported 120 triggers a
			// new session and 600 leaves it alone. With no session, the value is 0, so terminate
			// only warns and authenticate creates one.
			if (timeoutAbs < this.params.sessionInactiveTimeoutSeconds) {
				if (traceEnabled) logger.traceDetail(clsnm + "Refreshing session.");
				try {
					// terminate errors are logged but not rethrown, so authenticate still runs and
					// replaces the stored cookie.
					this.terminate();
				} catch(EngineRuntimeException e) {
					FCPExceptionCause cause = new FCPExceptionCause(e);
					logger.error(clsnm + "Unable to terminate session, root cause: " + cause);					
				}
				// Not guarded: an EngineRuntimeException from authenticate propagates out of
				// refresh. The method declares no throws clause, so this exception type is
				// unchecked.
				this.authenticate();
			}
		}
	}
	
    /**
     * Get the version information for the namespace access point protocol. 
     * @throws EngineRuntimeException
     */
	public String getNamespaceAccessVersion() throws EngineRuntimeException
	{
		boolean traceEnabled = logger.isDetailTraceEnabled();
		if (traceEnabled) logger.traceDetail(clsnm + "getNamespaceAccessVersion");

		// strip off bucket name in url
		String isiURL = this.params.isiURL;
		// Built from the part of isiURL before the last "/namespace", giving
		// "X/namespace/?versions" for a base of "X/namespace/ifs".
		String versionURL = isiURL.substring(0, isiURL.lastIndexOf("/namespace"));
		versionURL += "/namespace/?versions";
		if (traceEnabled) logger.traceDetail(clsnm + "Namespace Access Version url: " + versionURL);

		LinkedHashMap<String, String> fields = new LinkedHashMap<String, String>();
		fields.put(HEADER_CONTENT_TYPE, CONTENT_TYPE_JSON);
		// Works with or without a session, because setAuthentication falls back to Basic
		// credentials.
		setAuthentication(fields);
		
		String version = "";
		RestResponse rr = null;
		try {
			byte[] buffer = new byte[1024];
			rr = this.rest.processGET(
					versionURL, 
					fields, 
					buffer);
			// The raw response body, up to 1024 bytes, is returned unparsed. It is decoded before
			// the status check, so an error body is discarded when the check throws.
			version = new String(buffer, 0, rr.bytesRead, "iso-8859-1");
		}
		catch(EngineRuntimeException e) {
			FCPExceptionCause cause = new FCPExceptionCause(e);
			throw new EngineRuntimeException(
					ExceptionCode.CONTENT_FCP_ISILON_REST_METHOD_FAILED, 
					"GET", 
					ExceptionContext.CONTENT_FCP_ISILON_CONTEXT_WITH_CAUSE, 
					new Object[]{
							this.params.fcdName, 
							versionURL, 
							this.params.username, 
							cause.getRootCause()});
		}
		catch(UnsupportedEncodingException e) {
			FCPExceptionCause cause = new FCPExceptionCause(e);
			throw new EngineRuntimeException(
					ExceptionCode.CONTENT_FCP_ISILON_REST_METHOD_FAILED, 
					"GET", 
					ExceptionContext.CONTENT_FCP_ISILON_CONTEXT_WITH_CAUSE, 
					new Object[]{
							this.params.fcdName, 
							versionURL, 
							this.params.username, 
							cause.getRootCause()});
		}

		// Anything but 200 is an error, and the body read above is not returned.
		if (rr.responseCode != 200) {
			logger.error(clsnm + "Failed to retrieve version information for the namespace access point protocol");
			throw new EngineRuntimeException(ExceptionCode.CONTENT_FCP_ISILON_REST_METHOD_FAILED, 
					"GET",
					ExceptionContext.CONTENT_FCP_ISILON_CONTEXT_WITH_REST_RESPONSE, 
					new Object[]{
							this.params.fcdName,
							versionURL, 
							this.params.username, 
							rr.responseCode, 
							rr.errorMessage1});
		}
		return version;
	}
	
	/**
	 * Create a directory in Isilon device
	 * @param relPath the relative object path to be created. It is relative to the object space default namespace root.
	 * @param fRecursive create directory recursively, up to the root when set to true
	 * @param fOverwrite overwrite existing directory when set to true
	 * @throws EngineRuntimeException
	 */
	public void createDirectory(String relPath, boolean fRecursive, boolean fOverwrite) throws EngineRuntimeException
	{
		boolean traceEnabled = logger.isDetailTraceEnabled();
		if (traceEnabled) logger.traceDetail(clsnm + "createDirectory, relPath=" + relPath + ", recursive=" + fRecursive + ", overwrite=" + fOverwrite);
		
		// Paths are joined to the configured namespace URL with exactly one '/' added when relPath
		// lacks a leading slash; a relPath that already starts with '/' is appended as is.
		StringBuffer sb = new StringBuffer(this.params.isiURL);
		if (!relPath.startsWith("/")) sb.append("/");
		sb.append(relPath);
		// The query string is built so each flag is added only when it changes the request: "a/b"
		// with recursive=true and overwrite=false gives ".../a/b?recursive=true&overwrite=false";
		// with recursive=false it gives ".../a/b?overwrite=false"; recursive=true and
		// overwrite=true gives ".../a/b?recursive=true".
		if (fRecursive) sb.append("?recursive=true");
		if (!fOverwrite) sb.append(fRecursive ? "&overwrite=false" : "?overwrite=false");
		String dirURL = sb.toString();
		if (traceEnabled) logger.traceDetail(clsnm + "Directory create url: " + dirURL);

		LinkedHashMap<String, String> fields = new LinkedHashMap<String, String>();
		setAuthentication(fields);
		// The container target type makes this bodiless PUT create a directory rather than an
		// empty file.
		fields.put(HEADER_ISILON_TARGET_TYPE, TARGET_TYPE_CONTAINER);
		
		RestResponse rr = null;
		try {
			rr = this.rest.processPUT(dirURL, "PUT", fields);
		}
		catch(EngineRuntimeException e) {
			FCPExceptionCause cause = new FCPExceptionCause(e);
			throw new EngineRuntimeException(
					ExceptionCode.CONTENT_FCP_ISILON_REST_METHOD_FAILED, 
					"PUT", 
					ExceptionContext.CONTENT_FCP_ISILON_CONTEXT_WITH_CAUSE, 
					new Object[]{
							this.params.fcdName, 
							dirURL, 
							this.params.username, 
							cause.getRootCause()});
		}

		// Only 200 counts as success for directory creation. A rejection under overwrite=false
		// also surfaces here as an error carrying the server's status.
		if (rr.responseCode != 200) {
			logger.error(clsnm + "Failed to create directory " + dirURL);
			throw new EngineRuntimeException(ExceptionCode.CONTENT_FCP_ISILON_REST_METHOD_FAILED, 
					"PUT",
					ExceptionContext.CONTENT_FCP_ISILON_CONTEXT_WITH_REST_RESPONSE, 
					new Object[]{
					this.params.fcdName, 
					dirURL, 
					this.params.username, 
					rr.responseCode, 
					rr.errorMessage1});
		}
	}
	
    /**
     * Create file on an Isilon node by uploading content data.
     * @param relPath the object path to be created. It is relative to the object space default namespace root.
     * @param contentPath content source data to be transferred
     * @param fOverwrite overwrite existing file when set to true.
     * @return number of bytes transferred
     * @throws EngineRuntimeException
 	 */	
	public long createFile(String relPath, File contentPath, boolean fOverwrite) throws EngineRuntimeException
	{
		boolean traceEnabled = logger.isDetailTraceEnabled();
		if (traceEnabled) logger.traceDetail(clsnm + "createFile, relPath=" + relPath + ", source=" + contentPath.getPath() + ", overwrite=" + fOverwrite);

		// build full url
		StringBuffer sb = new StringBuffer(this.params.isiURL);
		if (!relPath.startsWith("/")) sb.append("/");
		sb.append(relPath);
		// Without overwrite, the server is asked to refuse the upload if the file already exists.
		if (!fOverwrite) sb.append("?overwrite=false");
		String targetURL = sb.toString();
				
		LinkedHashMap<String, String> fields = new LinkedHashMap<String, String>();
		setAuthentication(fields);
		fields.put(HEADER_ISILON_TARGET_TYPE, TARGET_TYPE_OBJECT);
		// Content-Length is taken from the local file length. File.length returns 0 for a missing
		// file, but FileInputStream then throws FileNotFoundException before any request is sent.
		fields.put(HEADER_CONTENT_LENGTH, Long.toString(contentPath.length()));
		
		RestResponse rr = null;
		FileInputStream fIn = null;
		try {
			fIn = new FileInputStream(contentPath);
			// The local file is streamed as the PUT body, and the client reports the number of
			// bytes it sent in rr.bytesWritten.
			rr = this.rest.processPUT(targetURL, "PUT", fields, fIn, 0);
		}
		catch(FileNotFoundException e) {
			FCPExceptionCause cause = new FCPExceptionCause(e);
			throw new EngineRuntimeException(
					ExceptionCode.CONTENT_FCA_FILE_DOES_NOT_EXIST, 
					new Object[]{contentPath.getPath()}, 
					ExceptionContext.CONTENT_FCP_ISILON_CONTEXT_WITH_CAUSE, 
					new Object[]{
							this.params.fcdName, 
							targetURL, 
							this.params.username, 
							cause.getRootCause()});	
		}
		catch(EngineRuntimeException e) {
			FCPExceptionCause cause = new FCPExceptionCause(e);
			throw new EngineRuntimeException(
					ExceptionCode.CONTENT_FCP_ISILON_REST_METHOD_FAILED, 
					"PUT", 
					ExceptionContext.CONTENT_FCP_ISILON_CONTEXT_WITH_CAUSE, 
					new Object[]{
							this.params.fcdName, 
							targetURL, 
							this.params.username, 
							cause.getRootCause()});
		}
		finally {
			// The file stream is closed in finally on every path; a close failure is only traced.
			if (fIn != null) {
				try {fIn.close();} catch(IOException e) {
					logger.traceDetail(clsnm + "Failed to close byte array input stream, ignored");}
			}
		}
		// Both 200 and 201 are accepted, covering a replaced file and a newly created one.
		if (rr.responseCode != 200 && rr.responseCode != 201) {
			logger.error(clsnm + "Failed to create file " + targetURL);
			throw new EngineRuntimeException(ExceptionCode.CONTENT_FCP_ISILON_REST_METHOD_FAILED, 
					"PUT",
					ExceptionContext.CONTENT_FCP_ISILON_CONTEXT_WITH_REST_RESPONSE, 
					new Object[]{
					this.params.fcdName, 
					targetURL, 
					this.params.username, 
					rr.responseCode, 
					rr.errorMessage1});
		}
		// contentPath.length() is read again here. If the local file changed size during the
		// upload, or fewer bytes were sent, the call fails even though the server accepted the
		// PUT.
		if (rr.bytesWritten != contentPath.length()) {
			logger.error(clsnm + "Bytes written to '" + relPath + "' (" + rr.bytesWritten + ")" +
					" mismatch with the content source '" +
					contentPath.getPath() + "' (" + contentPath.length() + ")");
			throw new EngineRuntimeException(ExceptionCode.CONTENT_FCP_ISILON_REST_METHOD_FAILED, 
					"PUT",
					ExceptionContext.CONTENT_FCP_ISILON_CONTEXT_WITH_CAUSE, 
					new Object[]{
					this.params.fcdName, 
					targetURL, 
					this.params.username, 
					"Bytes written mismatch with content source size."});
		}
		if (traceEnabled) logger.traceDetail(clsnm + "created file " + relPath + ", bytesWritten=" + rr.bytesWritten);
		return rr.bytesWritten;
	}

    /**
     * Read file on an Isilon node into the supplied buffer.
     * @param relPath the object path to be read. It is relative to the object space default namespace root.
     * @param buffer the buffer to hold the read data. Read data can be fully represented by the buffer class.
     * @return number of bytes read
     * @throws EngineRuntimeException
 	 */	
	public int readFile(String relPath, Long [] range, byte [] buffer) throws EngineRuntimeException
	{
		boolean traceEnabled = logger.isDetailTraceEnabled();
		if (traceEnabled) logger.traceDetail(clsnm + "readFile, range=" + Arrays.toString(range) + ", buffer.length=" + buffer.length);

		// build full url
		StringBuffer sb = new StringBuffer(this.params.isiURL);
		if (!relPath.startsWith("/")) sb.append("/");
		sb.append(relPath);
		String sourceURL = sb.toString();
				
		LinkedHashMap<String, String> fields = new LinkedHashMap<String, String>();
		setAuthentication(fields);
		
		// setup access range
		StringBuffer rsb = new StringBuffer();
		if (range != null)
		{
			rsb.append("bytes=");
			if (range.length >= 2)
			{
				long begin = range[0];
				long end = range[1];
				// The end is pulled in so the request never asks for more bytes than the buffer
				// holds: range [100, 5000] with a 1024-byte buffer becomes "bytes=100-1123".
				if (buffer.length < end - begin + 1) {
					end = begin + buffer.length - 1;	// fill the buffer
				}
				rsb.append(begin + "-" + end);
			}
			else
			{
				// With a 1024-byte buffer this sends "bytes=0-1023"; only the first byte range of
				// the file is read, whatever the array holds.
				long end = buffer.length - 1;
				rsb.append("0-" + end);					// fill the buffer
			}
			fields.put(HEADER_RANGE, rsb.toString());
		}

		RestResponse rr = null;
		try {
			rr = this.rest.processGET(
					sourceURL, 
					fields, 
					buffer);
		}
		catch(EngineRuntimeException e) {
			FCPExceptionCause cause = new FCPExceptionCause(e);
			throw new EngineRuntimeException(
					ExceptionCode.CONTENT_FCP_ISILON_REST_METHOD_FAILED, 
					"GET", 
					ExceptionContext.CONTENT_FCP_ISILON_CONTEXT_WITH_CAUSE, 
					new Object[]{
							this.params.fcdName, 
							sourceURL, 
							this.params.username, 
							cause.getRootCause()});
		}
		// 206 (Partial Content) is the expected reply to a Range request, and 200 the reply
		// without one.
		if (rr.responseCode != 200 && rr.responseCode != 206) {
			logger.error(clsnm + "Failed to read file  " + sourceURL);
			// A 404 is given the object-not-found code so callers can tell a missing file apart
			// from other REST failures.
			if (rr.responseCode == 404) {
				throw new EngineRuntimeException(ExceptionCode.E_OBJECT_NOT_FOUND, 
						null,
						ExceptionContext.CONTENT_FCP_ISILON_CONTEXT_WITH_REST_RESPONSE, 
						new Object[]{
								this.params.fcdName, 
								sourceURL, 
								this.params.username, 
								rr.responseCode, 
								rr.errorMessage1});
			}
			else {
				throw new EngineRuntimeException(ExceptionCode.CONTENT_FCP_ISILON_REST_METHOD_FAILED, 
						"GET",
						ExceptionContext.CONTENT_FCP_ISILON_CONTEXT_WITH_REST_RESPONSE, 
						new Object[]{
								this.params.fcdName, 
								sourceURL, 
								this.params.username, 
								rr.responseCode, 
								rr.errorMessage1});
			}
		}
		if (traceEnabled) logger.traceDetail(clsnm + "read file " + relPath + ", bytesRead=" + rr.bytesRead);
		// The count can be below buffer.length when the file or the requested range is shorter
		// than the buffer.
		return rr.bytesRead;
	}

	
    /**
     * Delete the file on an Isilon node.
     * @param relPath the object path to be deleted. It is relative to the object space default namespace root.
     * @throws EngineRuntimeException
 	 */	
	public void deleteFile(String relPath) throws EngineRuntimeException
	{
		boolean traceEnabled = logger.isDetailTraceEnabled();
		if (traceEnabled) logger.traceDetail(clsnm + "deleteFile");
		
		// build full url
		StringBuffer sb = new StringBuffer(this.params.isiURL);
		// Same URL joining as the other file operations: one '/' is inserted only when relPath
		// lacks it.
		if (!relPath.startsWith("/")) sb.append("/");
		sb.append(relPath);
		String fileURL = sb.toString();
		
		LinkedHashMap<String, String> fields = new LinkedHashMap<String, String>();
		setAuthentication(fields);
	
		RestResponse rr = null;
		try {
			// The DELETE uses the session cookie, or Basic credentials when there is no session.
			rr = this.rest.processDELETE(fileURL, fields);
		}
		catch(EngineRuntimeException e) {
			FCPExceptionCause cause = new FCPExceptionCause(e);
			throw new EngineRuntimeException(
					ExceptionCode.CONTENT_FCP_ISILON_REST_METHOD_FAILED, 
					"DELETE", 
					ExceptionContext.CONTENT_FCP_ISILON_CONTEXT_WITH_CAUSE, 
					new Object[]{
							this.params.fcdName, 
							fileURL, 
							this.params.username, 
							cause.getRootCause()});
		}
		// 204 and 200 return normally, and so does 404 for a file already gone. Every other status
		// raises an error.
		if (rr.responseCode == 404) {
			if (traceEnabled) logger.traceDetail("Deleting non-existing file '" + relPath + "', ignored.");
		}
		else if (rr.responseCode != 200 && rr.responseCode != 204){
			if (traceEnabled) logger.traceDetail("Deletion failed '" + relPath + "'");
			throw new EngineRuntimeException(ExceptionCode.CONTENT_FCP_ISILON_REST_METHOD_FAILED, 
					"DELETE",
					ExceptionContext.CONTENT_FCP_ISILON_CONTEXT_WITH_REST_RESPONSE, 
					new Object[]{
					this.params.fcdName, 
					fileURL, 
					this.params.username, 
					rr.responseCode, 
					rr.errorMessage1});
		}
	}
	
	/**
	 * Check if a file exists in the Isilon file system. 
	 * @param relPath the relative object path to be checked. It is relative to the object space default namespace root.
	 * @param fileSize expected length of the file, when left to null, file length is not checked.
	 * @return true if the file exists and matches the length requirement, false otherwise
	 * @throws EngineRuntimeException
	 */
	public boolean fileExists(String relPath, Long fileSize) throws EngineRuntimeException
	{
		boolean traceEnabled = logger.isDetailTraceEnabled();
		if (traceEnabled) logger.traceDetail(clsnm + "fileExists, relPath=" + relPath + ", fileSize=" + fileSize);
		// Stays -1 only when fileSize throws, and then the method returns or rethrows before using
		// it.
		long size = -1;
		try {
			size = fileSize(relPath);
		}
		catch (EngineRuntimeException e) {
			// fileSize signals a 404 with E_OBJECT_NOT_FOUND, which is turned into false here;
			// every other failure is rethrown unchanged.
			if (e.getExceptionCode() == ExceptionCode.E_OBJECT_NOT_FOUND) {
				return false;
			}
			else {
				throw e;
			}
		}
		// The Long is unboxed to compare with the long size. Expected 100 and actual 99 gives
		// false with an error log, and a null expectation skips the check. If the metadata had no
		// size attribute, size is -1, so any given expectation fails.
		if (fileSize != null && fileSize != size) {
			logger.error(clsnm + "File size mismatch " + relPath + ", expected " + fileSize + ", read " + size);
			return false;
		}
		return true;
	}

	/**
	 * Get the size of a file in the Isilon file system. 
	 * The metadata (?metadata) REST method is used to retrieve the size attribute.
	 * @param relPath the relative object path to be retrieved. It is relative to the object space default namespace root.
	  * @return size of the file in the Isilon file system. 
	 * @throws EngineRuntimeException
	 */
	public long fileSize(String relPath) throws EngineRuntimeException
	{
		boolean traceEnabled = logger.isDetailTraceEnabled();
		if (traceEnabled) logger.traceDetail(clsnm + "fileSize, relPath=" + relPath);
		long size = -1;
		
		// build full url
		StringBuffer sb = new StringBuffer(this.params.isiURL);
		if (!relPath.startsWith("/")) sb.append("/");
		sb.append(relPath);
		// The "?metadata" query returns a JSON attribute list instead of the file's content.
		sb.append("?metadata");
		String metaURL = sb.toString();

		LinkedHashMap<String, String> fields = new LinkedHashMap<String, String>();
		setAuthentication(fields);
		
		// The metadata body is read into an 8192-byte buffer, and only rr.bytesRead bytes of it
		// are parsed.
		byte[] buffer2 = new byte[4096*2];
		RestResponse rr = null;
		try {
			rr = this.rest.processGET(
					metaURL, 
					fields, 
					buffer2);
		}
		catch(EngineRuntimeException e) {
			FCPExceptionCause cause = new FCPExceptionCause(e);
			throw new EngineRuntimeException(
					ExceptionCode.CONTENT_FCP_ISILON_REST_METHOD_FAILED, 
					"GET", 
					ExceptionContext.CONTENT_FCP_ISILON_CONTEXT_WITH_CAUSE, 
					new Object[]{
							this.params.fcdName, 
							metaURL, 
							this.params.username, 
							cause.getRootCause()});
		}
		// A 404 is thrown as E_OBJECT_NOT_FOUND, which fileExists relies on to return false.
		if (rr.responseCode == 404) {
			logger.error(clsnm + "File does not exists " + relPath);
			throw new EngineRuntimeException(ExceptionCode.E_OBJECT_NOT_FOUND, 
					null,
					ExceptionContext.CONTENT_FCP_ISILON_CONTEXT_WITH_REST_RESPONSE, 
					new Object[]{
							this.params.fcdName, 
							metaURL, 
							this.params.username, 
							rr.responseCode, 
							rr.errorMessage1});
		}
		else if (rr.responseCode != 200) {
			logger.error(clsnm + "Failed to retrieve metadata for file " + relPath);
			throw new EngineRuntimeException(ExceptionCode.CONTENT_FCP_ISILON_REST_METHOD_FAILED, 
					"GET",
					ExceptionContext.CONTENT_FCP_ISILON_CONTEXT_WITH_REST_RESPONSE, 
					new Object[]{
							this.params.fcdName, 
							metaURL, 
							this.params.username, 
							rr.responseCode, 
							rr.errorMessage1});
		}
		
		// drill down to size value in content
		String metaBody = "";
		try {
			metaBody = new String(buffer2, 0, rr.bytesRead, "iso-8859-1");
			// parse JSON body
			JSONObject jsonBody = JSONObject.parse(metaBody);
			if (jsonBody == null) {
				throw new EngineRuntimeException(
						ExceptionCode.CONTENT_FCP_ISILON_REST_METHOD_FAILED,
						new Object[]{"GET"}, 
						ExceptionContext.CONTENT_FCP_ISILON_CONTEXT_WITH_CAUSE, 
						new Object[]{this.params.fcdName, metaURL, this.params.username, "Parsed JSON body is null."},
						ExceptionContext.CONTENT_FCP_ISILON_CONTEXT_REST_JSONBODY, 
						new Object[]{ metaBody });
			}
			// The response is expected to hold an "attrs" array of objects with "name" and "value"
			// keys; a missing array is an error.
			JSONArray jsonAttrs = (JSONArray)jsonBody.get("attrs");
			if (jsonAttrs == null) {
				throw new EngineRuntimeException(
						ExceptionCode.CONTENT_FCP_ISILON_REST_METHOD_FAILED,
						new Object[]{"GET"}, 
						ExceptionContext.CONTENT_FCP_ISILON_CONTEXT_WITH_CAUSE, 
						new Object[]{this.params.fcdName, metaURL, this.params.username, "JSON array 'attrs' not found."},
						ExceptionContext.CONTENT_FCP_ISILON_CONTEXT_REST_JSONBODY, 
						new Object[]{ metaBody });
			}
			// Takes the value of the first attribute whose name equals "size", ignoring case, and
			// casts it to Long. If no such attribute exists, the method returns -1.
			Iterator<Object> iter = jsonAttrs.iterator();
			Object element;
			while(iter.hasNext())
			{
				element = iter.next();
				JSONObject attr = (JSONObject)element;
				String name = (String)attr.get("name");
				if (name.equalsIgnoreCase("size"))
				{
					size = (Long)attr.get("value");
					break;
				}
			}
			
		} catch (IOException e) {
			FCPExceptionCause cause = new FCPExceptionCause(e);
			throw new EngineRuntimeException(
					ExceptionCode.CONTENT_FCP_ISILON_REST_METHOD_FAILED, 
					new Object[]{"GET"},
					ExceptionContext.CONTENT_FCP_ISILON_CONTEXT_WITH_CAUSE, 
					new Object[]{this.params.fcdName, metaURL, this.params.username, cause.getRootCause()},
					ExceptionContext.CONTENT_FCP_ISILON_CONTEXT_REST_JSONBODY,
					new Object[]{metaBody});
		}
		
		if (traceEnabled) logger.traceDetail(clsnm + "file size=" + size);
		return size;
	}

	/**
	 * Get file retention date (WORM attribute)
	 * @param relPath the relative object path to be retrieved. It is relative to the object space default namespace root.
	  * @return retention date of the file in UTC. It may be null if not set.
	 * @throws EngineRuntimeException
	 */
	public Date getFileRetention(String relPath) throws EngineRuntimeException
	{
		boolean traceEnabled = logger.isDetailTraceEnabled();
		if (traceEnabled) logger.traceDetail(clsnm + "getFileRetention, relPath=" + relPath);
		Date retentionDate = null;
		
		// build full url
		StringBuffer sb = new StringBuffer(this.params.isiURL);
		if (!relPath.startsWith("/")) sb.append("/");
		sb.append(relPath);
		// The "?worm" query reads the file's WORM (retention) properties instead of its content.
		sb.append("?worm");
		String wormURL = sb.toString();

		LinkedHashMap<String, String> fields = new LinkedHashMap<String, String>();
		setAuthentication(fields);
		
		// The WORM properties body is read into a 1024-byte buffer.
		byte[] buffer2 = new byte[1024];
		RestResponse rr = null;
		try {
			rr = this.rest.processGET(
					wormURL, 
					fields, 
					buffer2);
		}
		catch(EngineRuntimeException e) {
			FCPExceptionCause cause = new FCPExceptionCause(e);
			throw new EngineRuntimeException(
					ExceptionCode.CONTENT_FCP_ISILON_REST_METHOD_FAILED, 
					"GET", 
					ExceptionContext.CONTENT_FCP_ISILON_CONTEXT_WITH_CAUSE, 
					new Object[]{
							this.params.fcdName, 
							wormURL, 
							this.params.username, 
							cause.getRootCause()});
		}
		// Unlike fileSize, a missing file (404) is not singled out here; every non-200 status is a
		// method failure.
		if (rr.responseCode != 200) {
			logger.error(clsnm + "Failed to retrieve WORM properties for file " + relPath);
			throw new EngineRuntimeException(ExceptionCode.CONTENT_FCP_ISILON_REST_METHOD_FAILED, 
					"GET",
					ExceptionContext.CONTENT_FCP_ISILON_CONTEXT_WITH_REST_RESPONSE, 
					new Object[]{
					this.params.fcdName, 
					wormURL, 
					this.params.username, 
					rr.responseCode, 
					rr.errorMessage1});
		}
		
		// process retention date content
		String wormBody = "";
		try {
			wormBody = new String(buffer2, 0, rr.bytesRead, "iso-8859-1");
			// parse JSON body
			JSONObject jsonBody = JSONObject.parse(wormBody);
			if (jsonBody == null) {
				throw new EngineRuntimeException(
						ExceptionCode.CONTENT_FCP_ISILON_REST_METHOD_FAILED,
						new Object[]{"GET"}, 
						ExceptionContext.CONTENT_FCP_ISILON_CONTEXT_WITH_CAUSE, 
						new Object[]{this.params.fcdName, wormURL, this.params.username, "Parsed JSON body is null."},
						ExceptionContext.CONTENT_FCP_ISILON_CONTEXT_REST_JSONBODY, 
						new Object[]{ wormBody });
			}
			// A retention date is returned only when the file is committed to WORM; an absent or
			// false worm_committed gives null.
			Boolean committed = (Boolean)jsonBody.get("worm_committed");
			if (committed != null && committed.compareTo(Boolean.TRUE) == 0) {
				// An override retention date takes precedence, and worm_retention_date_val is used
				// only when no override is present.
				Long wormDate = (Long) jsonBody.get("worm_override_retention_date_val");
				if (wormDate == null) {
					wormDate = (Long) jsonBody.get("worm_retention_date_val");
				}
				if (wormDate != null) {
					// The server value is in seconds since the epoch and Date takes milliseconds,
					// so 60 becomes Date(60000).
					retentionDate = new Date(wormDate * 1000L);
					// The GMT string is built only for the trace line; the returned Date carries
					// no time zone.
					SimpleDateFormat sdf = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss z");
					sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
					String wormDateStr = sdf.format(retentionDate);
					if (traceEnabled) logger.traceDetail(clsnm + " retention date of " + relPath + ": " + wormDateStr);					
				}
			}
		} catch (IOException e) {
			FCPExceptionCause cause = new FCPExceptionCause(e);
			throw new EngineRuntimeException(
					ExceptionCode.CONTENT_FCP_ISILON_REST_METHOD_FAILED, 
					new Object[]{"GET"},
					ExceptionContext.CONTENT_FCP_ISILON_CONTEXT_WITH_CAUSE, 
					new Object[]{this.params.fcdName, wormURL, this.params.username, cause.getRootCause()},
					ExceptionContext.CONTENT_FCP_ISILON_CONTEXT_REST_JSONBODY,
					new Object[]{wormBody});
		}
		
		if (traceEnabled) logger.traceDetail(clsnm + "retention date=" + retentionDate);
		// Null when the file is not committed or when neither date field is present.
		return retentionDate;
	}

	/**
	 * Set the file retention date.
	 * @param relPath the relative object path to be retrieved. It is relative to the object space default namespace root.
	 * @param retentionDate retention date of the file in UTC to be set, cannot be null.
	 * @param commit whether to commit to WORM
	 * @throws EngineRuntimeException
	 */
	public void setFileRetention(String relPath, Date retentionDate, boolean commit) throws EngineRuntimeException
	{
		boolean traceEnabled = logger.isDetailTraceEnabled();
		if (traceEnabled) logger.traceDetail(clsnm + "setFileRetention, relPath=" + relPath + ", retentionDate=" + retentionDate + ", commit=" + commit);
		
		// build full url
		StringBuffer sb = new StringBuffer(this.params.isiURL);
		if (!relPath.startsWith("/")) sb.append("/");
		sb.append(relPath);
		sb.append("?worm");
		String wormURL = sb.toString();

		LinkedHashMap<String, String> fields = new LinkedHashMap<String, String>();
		setAuthentication(fields);
		
		// create json body for the update 
		SimpleDateFormat sdf = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss z");
		// The date is sent as text in GMT, such as "yyyy-MM-dd HH:mm:ss GMT", whatever the JVM's
		// default time zone.
		sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
		String wormDateStr = sdf.format(retentionDate);
		JSONObject jsonBody = new JSONObject();
		// The body is {"worm_retention_date": <GMT string>, "commit_to_worm": <commit>}, so the
		// date is set and optionally committed in one PUT.
		jsonBody.put("worm_retention_date", wormDateStr);
		jsonBody.put("commit_to_worm", commit);
		
		@SuppressWarnings("resource")
		String wormBody = jsonBody.toString();
		ByteArrayInputStream sIn = null;
		RestResponse rr = null;
		try {
			sIn = new ByteArrayInputStream(wormBody.getBytes("iso-8859-1"));
			// The JSON body is sent with PUT on the "?worm" URL, and the stream is closed in
			// finally.
			rr = this.rest.processPUT(wormURL, "PUT", fields, sIn, 0);
		}
		catch(EngineRuntimeException e) {
			FCPExceptionCause cause = new FCPExceptionCause(e);
			throw new EngineRuntimeException(
					ExceptionCode.CONTENT_FCP_ISILON_REST_METHOD_FAILED, 
					new Object[]{"PUT"}, 
					ExceptionContext.CONTENT_FCP_ISILON_CONTEXT_WITH_CAUSE, 
					new Object[]{
							this.params.fcdName, 
							wormURL, 
							this.params.username, 
							cause.getRootCause()}, 
					ExceptionContext.CONTENT_FCP_ISILON_CONTEXT_REST_JSONBODY,
					new Object[]{
							wormBody});
		}
		catch(UnsupportedEncodingException e) {
			FCPExceptionCause cause = new FCPExceptionCause(e);
			throw new EngineRuntimeException(
					ExceptionCode.CONTENT_FCP_ISILON_REST_METHOD_FAILED, 
					new Object[]{"PUT"}, 
					ExceptionContext.CONTENT_FCP_ISILON_CONTEXT_WITH_CAUSE, 
					new Object[]{
							this.params.fcdName, 
							wormURL, 
							this.params.username, 
							cause.getRootCause()}, 
					ExceptionContext.CONTENT_FCP_ISILON_CONTEXT_REST_JSONBODY,
					new Object[]{
							wormBody});
		}
		finally {
			if (sIn != null) {
				try {sIn.close();} catch(IOException e) {
					logger.traceDetail(clsnm + "Failed to close byte array input stream, ignored");}
			}
		}
		// Only 200 is accepted. The error carries the JSON body that was sent, so the requested
		// date and commit flag show in the report.
		if (rr.responseCode != 200) {
			logger.error(clsnm + "Failed to commit file to WORM " + wormURL);
			throw new EngineRuntimeException(ExceptionCode.CONTENT_FCP_ISILON_REST_METHOD_FAILED, 
					new Object[]{"PUT"},
					ExceptionContext.CONTENT_FCP_ISILON_CONTEXT_WITH_REST_RESPONSE, 
					new Object[]{
					this.params.fcdName, 
					wormURL, 
					this.params.username, 
					rr.responseCode, 
					rr.errorMessage1},
					ExceptionContext.CONTENT_FCP_ISILON_CONTEXT_REST_JSONBODY,
					new Object[]{
							wormBody});
		}
		
		if (traceEnabled) logger.traceDetail(clsnm + "file set to WORM, wormBody=" + wormBody);
	}

	
	/**
	 * Set authentication in request header fields. Use basic authentication when session does not exists.
	 * @param header Authentication will be set in this header fields collection.
	 * @throws EngineRuntimeException
	 */	
	private void setAuthentication(LinkedHashMap<String, String> header)
	{
		// A live session cookie takes precedence, so credentials are sent only while `session` is
		// null.
		if (this.session != null)
		{
			header.put("Cookie", this.session);
		}
		else
		{
			if (logger.isDetailTraceEnabled()) logger.traceDetail(clsnm + "setAuthentication, use basic authentication.");
			try
			{
		    	// Basic credentials are "username:password", encoded as ISO-8859-1 bytes and then
		    	// Base64, as HTTP Basic authentication requires.
		    	String authString = this.params.username + ":" + this.params.password;
		    	String authBasic = "Basic " + DatatypeConverter.printBase64Binary(authString.getBytes("iso-8859-1"));
		    	header.put("Authorization", authBasic);
			}	
			catch(UnsupportedEncodingException e)
			{
				// ISO-8859-1 is a charset every Java runtime must support, so this path is
				// reported as an unexpected error.
				throw new EngineRuntimeException(e,
						ExceptionCode.E_UNEXPECTED, 
						null);
			}
		}		
	}
}
