/*
 * Stores and reads content files on a Hadoop file system through its REST file operations (CREATE,
 * OPEN, DELETE, GETFILESTATUS, MKDIRS), sending every request through the one RestRequest built
 * from the Configuration in the constructor. Content ids map to paths under a content directory,
 * optionally split into numbered top/bottom subdirectories, and mkURI turns each path into a URL;
 * credentials go either into a user.name query parameter or into a Basic Authorization header.
 * Writes and reads follow a 307 redirect to the URL in the Location header when the server sends
 * one. A properties-format device file at the root records the id, directory layout, block size
 * and version. createDeviceObject writes that file once, and validateDeviceObject checks it
 * against the configuration.
 */
package com.fentanix.engine.content.handlers.hadoop;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.authentication.util.B64;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.content.ExtUtil;
import com.fentanix.engine.content.handlers.cloud.RestHeaders;
import com.fentanix.engine.content.handlers.cloud.RestRequest;
import com.fentanix.engine.content.handlers.cloud.RestResponse;
import com.fentanix.engine.util.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Properties;

public class HadoopIO
{
	private static final Logger logger = Logger.getLogger(HadoopIO.class, SubSystem.ContentStorage);
	private static final String clsnm = "HadoopIO.";
	
	/**
	 * Name of the properties file kept at the device root; createDeviceObject writes it and
	 * validateDeviceObject reads it back.
	 */
	private static final String DeviceObjectName = "IBMDevice.txt";
	private static final String ContentDirectory = "content";
	private static final String X_Content_Length = "Content-Length";
	private static final String X_Content_Type = "Content-Type";
	private static final String X_Accept = "Accept";
	private static final String X_Authorization = "Authorization";

	private static final String Content_Type_Text = "text/plain";
	private static final String Content_Type_Data = "application/octet-stream";
	private static final String Content_Type_All = "*/*";

	/**
	 * Keys of the device file; createDeviceObject writes them and validateDeviceObject reads them,
	 * so both must use the same names.
	 */
	private static final String DevFN_VERSION = "VERSION";
	private static final String DevFN_CREATEDATE = "CREATEDATE";
	private static final String DevFN_ID = "ID";
	private static final String DevFN_TOP = "TOP";
	private static final String DevFN_BOTTOM = "BOTTOM";
	private static final String DevFN_BLOCKSIZE = "BLOCKSIZE";
	
	/**
	 * Charset used to write the device file; it matches the ISO 8859-1 encoding that
	 * Properties.load(InputStream) assumes when the file is read back.
	 */
	private static final String charsetName = "ISO-8859-1";
	/**
	 * Written as VERSION into new device files, and reported in the invalid-version error.
	 */
	protected static final int swVersion = 52103;
	/**
	 * validateDeviceObject accepts device file versions from 1 up to and including this value.
	 */
	protected static final int swVersionUpperLimit = 100000;	// highest device file version accepted
	/**
	 * Set only by validateDeviceObject after the version passes its range check; it stays 0 until
	 * then.
	 */
	private int deviceFileVersion = 0;							// the version in the Hadoop device file
	
	private static final long maxSegmentSize = Long.MAX_VALUE;
	
	// instance data
	private RestRequest rest = null;
	private Configuration config = null;
	private Id storageDeviceId = null;
	
	// static data
	private static final int Operation_Test = 0;
	private static final int Operation_CreateDirectory = 1;
	private static final int Operation_CreateContent = 2;
	private static final int Operation_ReadContent = 3;
	private static final int Operation_DeleteContent = 4;
	private static final int Operation_GetSize = 5;
	/**
	 * Indexed by the Operation_ codes above (0 to 5), so both must keep the same order;
	 * checkResponseForSuccess names a failed operation from it and falls back to "unknown:" plus
	 * the code for anything outside the array.
	 */
	private static final String[] OperationToText = {"TestService", "CreateDirectory", "CreateContent", "ReadContent", "DeleteContent", "GetSizeCheckExistence"};

	private String pchObjectStoreName = null;
	private String pchName = null;


    public HadoopIO(Configuration config, String objectStoreName, String pchName) 
    {
    	this.config = config;
    	this.pchObjectStoreName = objectStoreName;
    	this.pchName = pchName;
    	// The device id is included in every failure-response error raised by
    	// checkResponseForSuccess.
    	storageDeviceId = this.config.getObjectId();

		rest = new RestRequest(
				this.config.isCertificateValidationEnabled(),
				false,
				this.config.getConnectionTimeout() * 1000,				// config is in seconds, request takes msec
				this.config.getReadTimeout() * 1000,					// config is in seconds, request takes msec
				pchObjectStoreName, this.pchName,
				storageDeviceId,
				1);
		// Registers the Authorization header, which addBasicHeader may fill with encoded
		// credentials, with dontTrace before any request is sent.
		rest.dontTrace(new String[] { X_Authorization });
		if (this.config.isForceConnectionClose())
			rest.forceConnectionClose();
    }

	/**
	 * Maps the id and the top/bottom indexes to a path through computeContentFilename, then
	 * uploads the stream there and returns the reported byte count.
	 */
	public long createFile(InputStream s, Id contentId, int top, int bottom, boolean overwrite)
	{
		boolean lg = logger.isDetailTraceEnabled();
		if (lg)
		{
			logger.traceDetail(clsnm + "createFile, contentId=" + contentId
					+ ", top=" + top + ", bottom=" + bottom
					+ ", overwrite=" + overwrite);
		}

		String filename = computeContentFilename(contentId, top, bottom);

		return createFile(s, filename, overwrite);
	}

	/**
	 * Uploads in up to two PUTs. The first PUT has an empty body and only asks for the create, so
	 * the caller's stream is sent on the second PUT alone and is read at most once. Returns
	 * bytesWritten from the response that carried the data.
	 */
	public long createFile(InputStream s, String filename, boolean overwrite)
	{
		boolean lg = logger.isDetailTraceEnabled();
		if (lg)
			logger.traceDetail(clsnm + "createFile, filename=" + filename + ", blockSize=" + config.getBlockSize() + ", overwrite=" + overwrite);

		// build the http command
		String overwriteOption = overwrite ? "&overwrite=true" : "";
		// A block size of 0 or less leaves the server default in place; a block size of 134217728
		// adds &blocksize=134217728 to the query.
		String blockSizeOption = config.getBlockSize() > 0 ? ("&blocksize=" + config.getBlockSize()) : "";
		String uri = mkURI(filename, "?op=CREATE" + blockSizeOption + overwriteOption);

		// issue the first PUT
		RestHeaders h = new RestHeaders(HadoopIO.X_Content_Type, HadoopIO.Content_Type_Data);
		h.add(X_Content_Length, "CHUNKED");
		addBasicHeader(h);
		// The empty body keeps the real stream unread while the server decides whether to
		// redirect.
		ByteArrayInputStream zinput = new ByteArrayInputStream("".getBytes());
		RestResponse rsvp = rest.processPUT(uri, "PUT", h.get(), zinput, Long.MAX_VALUE);
		// 307 is the expected path: Location names where the data must go, and the same headers
		// are sent again to that URL.
		if (rsvp.responseCode == 307)
		{
			// trace the redirect url
			String location = rsvp.getHdrValue("Location");
			if (lg)
				logger.traceDetail("received 307 redirect response as expected, redirect to: " + location);

			// perform the redirect
			rsvp = rest.processPUT(location, "PUT", h.get(), s, Long.MAX_VALUE);
			// Any code of 300 or more from the data PUT throws here.
			checkResponseForSuccess(rsvp, HadoopIO.Operation_CreateContent, uri, false);
			if (lg)
				logger.traceDetail("created file, returning file size: " + rsvp.bytesWritten);
			return rsvp.bytesWritten;
		}

		// success without the expected redirect
		if (rsvp.responseCode < 300)
		{
			if (lg)
				logger.traceDetail("didn't receive the expected redirect, response=" + rsvp.responseCode);
			// When the configuration requires a redirect, a direct 2xx answer is treated as a
			// failure and no retry is made.
			if (config.isRequire307Redirect())
			{
				String cause = rsvp.responseCode + " : " + rsvp.errorMessage1 + " : " + rsvp.errorMessage2;
				throw new EngineRuntimeException(
					ExceptionCode.CONTENT_ASA_HADOOP_FAILED_TO_REDIRECT,
					new Object[] { config.getServerURI(), config.getObjectId(), uri, cause });
			}

			// create the file directly, with overwrite and without redirect
			uri = mkURI(filename, "?op=CREATE" + blockSizeOption + "&overwrite=true");
			// The retry always sends overwrite=true, whatever the caller passed, and this time it
			// carries the stream.
			rsvp = rest.processPUT(uri, "PUT", h.get(), s, Long.MAX_VALUE);
			checkResponseForSuccess(rsvp, HadoopIO.Operation_CreateContent, uri, false);
			if (lg)
				logger.traceDetail("created file w/o redirect, returning file size: " + rsvp.bytesWritten);
			return rsvp.bytesWritten;
		}

		// error response
		if (lg)
			logger.traceDetail("failed to create Hadoop file: " + uri);
		// Only codes of 300 or more other than 307 get here, and the check throws for all of them;
		// the throw below only ends the method without a value.
		checkResponseForSuccess(rsvp, HadoopIO.Operation_CreateContent, uri, false);
		throw new EngineRuntimeException(
				ExceptionCode.E_UNEXPECTED);
	}

	/**
	 * Delegates to the filename form; hashSequence and identity appear only in the trace.
	 */
	public int readContent(Id contentId, long hashSequence, int top, int bottom, String identity, byte[] xb, long[] range)
	{
		boolean lg = logger.isDetailTraceEnabled();
		if (lg)
		{
			logger.traceDetail(clsnm + "readContent, contentId=" + contentId
					+ ", hashSequence=" + hashSequence
					+ ", identity=" + identity
					+ ", top=" + top + ", bottom=" + bottom
					+ ", xb.length=" + xb.length
					+ ", range=" + range[0] + "|" + range[1]);
		}

		// compute the filename
		String filename = computeContentFilename(contentId, top, bottom);

		return readContent(filename, xb, range);
	}

	/**
	 * Reads range[1] bytes starting at offset range[0] into xb and returns the count, so xb must
	 * hold at least range[1] bytes. Either the first GET answers with the data, or it answers 307
	 * and a second GET to Location does.
	 */
	public int readContent(String filename, byte[] xb, long[] range)
	{
		boolean lg = logger.isDetailTraceEnabled();
		if (lg)
		{
			logger.traceDetail(clsnm + "readContent, filename=" + filename
					+ ", xb.length=" + xb.length
					+ ", range=" + range[0] + "|" + range[1]);
		}

		// build the http command
		String uri = mkURI(filename, "?op=OPEN" + "&offset=" + range[0] + "&length=" + range[1]);

		// issue the GET, if this is followed by a 307, we need to go back and execute a second operation
		RestHeaders h = new RestHeaders(HadoopIO.X_Accept, "application/json");
		addBasicHeader(h);
		// processGET fills xb from the response body. For range {1024, 4096} the query carries
		// offset=1024&length=4096, and a correct answer sets bytesRead to 4096.
		RestResponse rsvp = rest.processGET(uri, h.get(), xb);
		if (rsvp.responseCode < 300)
		{
			// no redirect, the response must hold the full requested range
			if (rsvp.bytesRead == range[1])
			{
				if (lg)
					logger.traceDetail("did not redirect, content size is correct: " + rsvp.bytesRead);
				return rsvp.bytesRead;
			}

			// the sizes don't match
			String cntsz = range[1] + "/" + rsvp.bytesRead;
			// A read without a redirect that returns the wrong byte count throws, reporting the
			// counts as "expected/actual".
			throw new EngineRuntimeException(
					ExceptionCode.CONTENT_ASA_HADOOP_FAILED_TO_REDIRECT_WRONG_SIZE,
					new Object[] { config.getServerURI(), config.getObjectId(), uri, cntsz });
		}

		if (rsvp.responseCode == 307)
		{
			// get the redirect url
			String location = rsvp.getHdrValue("Location");

			// perform the redirect, this response should contain the object bytes
			rsvp = rest.processGET(location, h.get(), xb);
			// The redirected GET reuses the same headers and buffer; once the status passes, the
			// assertion below applies the same byte-count rule as the direct path.
			checkResponseForSuccess(rsvp, HadoopIO.Operation_ReadContent, uri, false);

			// verify the size of the requested range
			ExtUtil._assert(rsvp.bytesRead == range[1], "rsvp.bytesRead == range[1]");
			return rsvp.bytesRead;
		}

		// error response
		checkResponseForSuccess(rsvp, HadoopIO.Operation_ReadContent, uri, false);
		// Reached only if the check above returns, which it never does for codes of 300 or more
		// other than 307.
		throw new EngineRuntimeException(
				ExceptionCode.E_FAILED);
	}

	/**
	 * Removes one content file with recursive=false; any failure code throws from
	 * checkResponseForSuccess.
	 */
	public void deleteFile(Id contentId, int top, int bottom)
	{
		boolean lg = logger.isDetailTraceEnabled();
		if (lg)
			logger.traceDetail(clsnm + "deleteFile, contentId=" + contentId + ", top=" + top + ", bottom=" + bottom);

		// compute the filename
		String filename = computeContentFilename(contentId, top, bottom);

		// create the URI
		String uri = mkURI(filename, "?op=DELETE&recursive=false");

		// send the delete request
		RestHeaders h = new RestHeaders(X_Accept, "application/json");
		addBasicHeader(h);
		RestResponse rsvp = rest.processDELETE(uri, h.get());
		checkResponseForSuccess(rsvp, HadoopIO.Operation_DeleteContent, uri, false);
	}

	public long getObjectSize(Id contentId, int top, int bottom)
	{
		if (logger.isDetailTraceEnabled())
			logger.traceDetail(clsnm + "getObjectSize, contentId=" + contentId + ", top=" + top + ", bottom=" + bottom);

		// compute the filename
		String filename = computeContentFilename(contentId, top, bottom);

		return getObjectSize(filename);
	}

	/**
	 * Returns the file length from GETFILESTATUS, or -1 in two cases: the request gets a code of
	 * 300 or more (404 for a missing file), or the status body cannot be parsed. Callers treat a
	 * negative result as the file not being present.
	 */
	public long getObjectSize(String filename)
	{
		boolean lg = logger.isDetailTraceEnabled();
		if (lg)
			logger.traceDetail(clsnm + "getObjectSize, filename=" + filename);
		
		// create the URI
		String uri = mkURI(filename, "?op=GETFILESTATUS");

		// send the request
		RestHeaders h = new RestHeaders(X_Accept, "application/json");
		addBasicHeader(h);
		// The response body lands in a buffer of the configured size, so that setting must be
		// large enough for the status reply.
		byte[] buffer = new byte[config.getFileStatusResponseSize()];
		RestResponse rsvp = rest.processGET(uri, h.get(), buffer);
		// suppressException is true, so a failure code comes back as false instead of throwing.
		boolean success = checkResponseForSuccess(rsvp, HadoopIO.Operation_GetSize, uri, true);
		if (!success)
		{
			// 404 means that the file wasn't found
			if (lg)
			{
				if (rsvp.responseCode == 404)
					logger.traceDetail("Hadoop GETFILESTATUS request returned NOT FOUND for file: " + uri);
				else logger.error("Hadoop GETFILESTATUS request returned unexpected response for file: " + uri + ", code=" + rsvp.responseCode
						+ " : " + rsvp.responseCode + " : " + rsvp.errorMessage1);
			}
			return -1;	// not found
		}

		FileStatus status = new FileStatus();
		// Only the first rsvp.bytesRead bytes of the buffer are parsed.
		success = status.extractFileStatus(buffer, rsvp.bytesRead);
		if (lg)
			logger.traceDetail("FileStatus: " + status.toString());
		return success ? status.length : -1;
	}

	/**
	 * Checks reachability by sending GETFILESTATUS to the server URI with no object name, and
	 * returns true on a 2xx answer. With suppressException, a connection error or a failure code
	 * returns false. Without it, a connection error throws a no-connectivity error and a failure
	 * code throws a failure-response error.
	 */
	public boolean test(boolean suppressException)
	{
		boolean lg = logger.isDetailTraceEnabled();
		if (lg)
			logger.traceDetail(clsnm + "test, suppressException=" + suppressException);

		// build the http command
		String uri = mkURI("?op=GETFILESTATUS");

		// issue the GET, this should give a result
		RestResponse rsvp = null;
		try
		{
			RestHeaders h = new RestHeaders(HadoopIO.X_Accept, HadoopIO.Content_Type_All);
			addBasicHeader(h);
			// A null buffer is passed because the response body is not used here.
			rsvp = rest.processGET(uri, h.get(), null);
		} 
		catch (Exception e)
		{
			// If the test is supposed to suppress exceptions, then return to the caller and record the
			// tracing at DETAILTRACE level.
			if (suppressException)
			{
				if (lg)
					logger.traceDetail(clsnm + "test threw exception for serverURI: " + config.getServerURI() + ", message=" + e.getLocalizedMessage());
				return false;
			}

			// the failure is in creating a client connection to the server
			throw new EngineRuntimeException(e,
				ExceptionCode.CONTENT_ASA_NO_DEVICE_CONNECTIVITY,
				new Object[] { config.getServerURI() });
		}

		// check the response, at this point we're confident that we can issue a http get, but anything 
		// other than a 2xx response is still a problem and suppressException means don't throw an exception
		// for unexpected response codes.
		boolean status = checkResponseForSuccess(rsvp, HadoopIO.Operation_Test, uri, suppressException);
		return status;
	}

	/**
	 * Checks the device file against the configuration in this order: it must exist and parse as
	 * properties, and its ID, TOP and BOTTOM must match the configuration. A BLOCKSIZE mismatch is
	 * only traced, and VERSION must lie in 1..swVersionUpperLimit. Each failed check throws, and a
	 * missing or non-numeric numeric field makes Integer.valueOf throw NumberFormatException.
	 */
	public void validateDeviceObject()
	{
		boolean lg = logger.isDetailTraceEnabled();
		if (lg)
			logger.traceDetail(clsnm + "validateDeviceObject");

		// the device object must exist
		long size = getObjectSize(DeviceObjectName);
		if (size < 0)
			throw new EngineRuntimeException(
				ExceptionCode.CONTENT_FCA_FILE_DOES_NOT_EXIST,
				new Object[] { mkURI(DeviceObjectName, null) });

		// read the properties
		byte[] xb = new byte[(int) size];
		long[] range = new long[] { 0, size };
		int bytesRead = readContent(DeviceObjectName, xb, range);
		ExtUtil._assert(bytesRead == size, "bytesRead == size");

		// load properties from the byte array
		ByteArrayInputStream input = new ByteArrayInputStream(xb);
		Properties props = new Properties();
		try
		{
			props.load(input);
		} 
		catch (IOException e)
		{
			throw new EngineRuntimeException(
					ExceptionCode.CONTENT_FCA_FAILED_STAKEFILE_LOAD,
					new Object[] { mkURI(DeviceObjectName, null) });
		}
		if (lg)
		{
			StringBuffer b = new StringBuffer();
			Iterator<Object> it = props.keySet().iterator();
			while (it.hasNext())
			{
				String key = (String) it.next();
				String val = props.getProperty(key);
				b.append(" | " + key + "=" + val);
			}
			logger.traceDetail("DeviceObject" + b.toString());
		}
		
		// extract the device ID and compare with the configured id
		String ids = props.getProperty(DevFN_ID);
		Id id = new Id(ids);
		// The stored id must equal the configured object id, so a device file belonging to another
		// device is rejected.
		if (!id.equals(config.getObjectId()))
			throw new EngineRuntimeException(
					ExceptionCode.CONTENT_ASA_INVALID_DEVICE_OBJECT_ID,
					new Object[] { config.getObjectId(), config.getObjectId(), id });

		// extract the directory settings
		String v = props.getProperty(DevFN_TOP);
		// Directory counts must match exactly because computeContentFilename places files by them;
		// for example, TOP=4 in the file with 8 configured top nodes throws.
		if (Integer.valueOf(v).intValue() != config.getTopNodes())
			throw new EngineRuntimeException(
					ExceptionCode.CONTENT_ASA_INVALID_DEVICE_DIRECTORIES,
					new Object[] { config.getObjectId(), config.getTopNodes(), Integer.valueOf(v).intValue() });

		v = props.getProperty(DevFN_BOTTOM);
		if (Integer.valueOf(v).intValue() != config.getBottomNodes())
			throw new EngineRuntimeException(
					ExceptionCode.CONTENT_ASA_INVALID_DEVICE_DIRECTORIES,
					new Object[] { config.getObjectId(), config.getBottomNodes(), Integer.valueOf(v).intValue() });
		
		// check the device's block size
		v = props.getProperty(DevFN_BLOCKSIZE);
		// Block size is used only as the blocksize option of createFile, so a mismatch is traced
		// and not rejected.
		if (Integer.valueOf(v).intValue() != config.getBlockSize())
			logger.traceDetail("The block size [" + config.getBlockSize()
					+ "] differs from the size in the device file [" + Integer.valueOf(v).intValue()
					+ "] for device: " + config.getObjectId());
		
		// extract the device file version
		v = props.getProperty(DevFN_VERSION);
		int version = Integer.valueOf(v).intValue();
		// With this check, 52103 passes, while 0, any negative value or 100001 throws.
		if (version > HadoopIO.swVersionUpperLimit ||  version <= 0)
			throw new EngineRuntimeException(
					ExceptionCode.CONTENT_ASA_INVALID_DEVICE_VERSION,
					new Object[] { config.getObjectId(), HadoopIO.swVersion, version });
		deviceFileVersion = version;
	}

	/**
	 * Sets up a new device. It throws E_NOT_UNIQUE if the device file already exists, makes the
	 * root directory when one is configured, then writes the device file with overwrite false.
	 */
	public void createDeviceObject()
	{
		boolean lg = logger.isDetailTraceEnabled();
		if (lg)
			logger.traceDetail(clsnm + "createDeviceObject, deviceId=" + config.getObjectId());

		// check that the device file does not exist
		long size = getObjectSize(DeviceObjectName);
		if (size >= 0)
			throw new EngineRuntimeException(
					ExceptionCode.E_NOT_UNIQUE,
					null, ExceptionContext.CONTENT_ASA_DEVICE_OBJECT_ALREADY_EXISTS,
					new Object[] { mkURI(DeviceObjectName, null) });

		// create the root directory when one is configured
		if (config.getRootDirectory() != null)
		{
			// make the root directory
			if (lg)
				logger.traceDetail(clsnm + "createDeviceObject, create directory: " + config.getRootDirectory());
			// The configured directory name is not passed: a null name sends MKDIRS to the path
			// the server URI already points at.
			createDirectory(null);
		}

		// build the device object content as properties
		String newLine = System.getProperty("line.separator");
		// Used only for the CREATEDATE line, which validateDeviceObject does not check.
		SimpleDateFormat df = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
		long sz;
		ByteArrayInputStream input = null;
		try
		{
			ByteArrayOutputStream ba = new ByteArrayOutputStream();
			OutputStreamWriter osw = new OutputStreamWriter(ba, charsetName);
			osw.write(DevFN_VERSION + "=" + swVersion + newLine);
			osw.write(DevFN_CREATEDATE + "=" + df.format(new Date()) + newLine);
			osw.write(DevFN_ID + "=" + config.getObjectId().toString() + newLine);
			osw.write(DevFN_TOP + "=" + config.getTopNodes() + newLine);
			osw.write(DevFN_BOTTOM + "=" + config.getBottomNodes() + newLine);
			osw.write(DevFN_BLOCKSIZE + "=" + config.getBlockSize() + newLine);
			// Flushing and closing before toByteArray makes sure the writer's buffered characters
			// have reached ba.
			osw.flush();
			osw.close();
			input = new ByteArrayInputStream(ba.toByteArray());
		} 
		catch (IOException e)
		{
			throw new EngineRuntimeException(
					e, ExceptionCode.CONTENT_FCA_STAKEFILE_CREATE_FAILED,
					new Object[] { mkURI(DeviceObjectName, null) });
		}
		// Sent with overwrite false; the returned size is only traced.
		sz = createFile(input, DeviceObjectName, false);
		if (lg)
			logger.traceDetail("created device object: " + mkURI(DeviceObjectName, null) + ", size=" + sz);
	}

	// validation of content: returns { status, size, filename }, status is 0 (success), -1 (missing) or -2 (wrong size)
	public Object[] validateContent(Id contentId, long size, int top, int bottom)
	{
		boolean lg = logger.isDetailTraceEnabled();
		if (lg)
			logger.traceDetail(clsnm + "validateContent, contentId=" + contentId
					+ ", top=" + top + ", bottom=" + bottom + ", size=" + size);

		// compute the filename
		String filename = computeContentFilename(contentId, top, bottom);
		// v[2] is filled first so every outcome carries the path. An expected size of 4096 with a
		// reported 4000 yields { -2, 4000L, filename }, and a missing file yields { -1, 0L,
		// filename }.
		Object[] v = new Object[3];
		v[2] = filename;

		// read the content size
		long actualSize = getObjectSize(filename);
		if (actualSize < 0)
		{
			v[1] = 0L;
			v[0] = -1;
			if (lg)
				logger.traceDetail("return Validate_Missing for: " + filename);
		}
		else if (actualSize == size)
		{
			v[1] = actualSize;
			v[0] = 0;
			if (lg)
				logger.traceDetail("return Validate_Success for: " + filename);

		}
		else
		{
			v[1] = actualSize;
			v[0] = -2;
			if (lg)
				logger.traceDetail("return Validate_Wrong_Size (" + actualSize + ", expecting " + size + ") for: " + filename);
		}
		return v;
	}

	/**
	 * Builds the displayable path of a content file with no query part and no user.name, such as
	 * <serverURI>/content/3/7/ABC.
	 */
	public String formatObjectPathForHandler(Id contentId, int top, int bottom)
	{
		String filename = computeContentFilename(contentId, top, bottom);
		return mkURI(filename, null, false);
	}

	/**
	 * Creates content, then every content/top and content/top/bottom directory. Two top and three
	 * bottom nodes give 1 + 2 + 6 = 9 MKDIRS requests, and the first failure throws and stops the
	 * rest.
	 */
	public void createStructure()
	{
		String subdir;
		createDirectory(ContentDirectory);
		for (int top = 0; top < config.getTopNodes(); top++)
		{
			subdir = ContentDirectory + "/" + top;
			createDirectory(subdir);
			for (int bottom = 0; bottom < config.getBottomNodes(); bottom++)
			{
				subdir = ContentDirectory + "/" + top + "/" + bottom;
				createDirectory(subdir);
			}
		}
	}
	
	/**
	 * A null name creates the directory at the server URI path; any failure code throws.
	 */
	private void createDirectory(String directoryName)
	{
		boolean lg = logger.isDetailTraceEnabled();
		if (lg)
			logger.traceDetail(clsnm + "createDirectory, name=" + directoryName);

		// create the uri
		String uri = mkURI(directoryName, "?op=MKDIRS");
		RestHeaders h = new RestHeaders(X_Accept, "application/json");
		addBasicHeader(h);

		// issue the put
		RestResponse rsvp = rest.processPUT(uri, "PUT", h.get());
		checkResponseForSuccess(rsvp, HadoopIO.Operation_CreateDirectory, uri, false);
	}
	
	/**
	 * Builds a content file's relative path from the id's string minus its first and last
	 * characters, so "{ABC}" becomes "ABC" and lands at content/3/7/ABC. Only when both node
	 * counts are 0 is the flat form content/ABC used and the top and bottom arguments ignored.
	 */
	private String computeContentFilename(Id contentId, int top, int bottom)
	{
		boolean lg = logger.isDetailTraceEnabled();
		String c = contentId.toString();
		String cid = c.substring(1, c.length() - 1);		// exclude leading/trailing braces
		String filename = null;
		if (config.getTopNodes() == 0 && config.getBottomNodes() == 0)
			filename = ContentDirectory + "/" + cid;	// all in one directory
		else
			filename = ContentDirectory + "/" + top + "/" + bottom + "/" + cid;
		if (lg)
			logger.traceDetail("computed file path: " + filename);
		return filename;
	}
	
	private String mkURI(String decoration)
	{
		return mkURI(null, decoration);
	}
	
	private String mkURI(String objectName, String deco)
	{
		return mkURI(objectName, deco, true);
	}

	/**
	 * Joins the server URI, "/" + objectName and "/" + deco, and a null part adds nothing. For
	 * example, objectName content/3/7/ABC with deco ?op=DELETE&recursive=false gives
	 * <serverURI>/content/3/7/ABC/?op=DELETE&recursive=false.
	 */
	private String mkURI(String objectName, String deco, boolean includeUser)
	{
		String _objectName = objectName == null ? "" : "/" + objectName;
		String _deco = deco == null ? "" : "/" + deco;
		// without security the user is passed as a query parameter
		if (includeUser && config.getUserName() != null 
			&& (config.getSecurityModel() == 0 || config.isForceDisbaleKnox()))
			_deco += "&user.name=" + config.getUserName();
		// user.name is added only when includeUser is set, a user name exists, and either the
		// security model is 0 or the force flag is set. addBasicHeader requires the opposite, so a
		// request never carries both forms of credentials.
		String uri = config.getServerURI() + _objectName + _deco;
		if (logger.isDetailTraceEnabled())
			logger.traceDetail("Hadoop URI: " + uri);
		return uri;
	}
	
	/**
	 * Returns true for any code below 300. For 300 or more it traces the operation name, then
	 * returns false when suppressException is set, or otherwise throws
	 * CONTENT_ASA_FAILURE_RESPONSE with the code and both error messages. Because 307 counts as
	 * failure here, callers that follow redirects must test for it first.
	 */
	private boolean checkResponseForSuccess(RestResponse rr, int operation, String url, boolean suppressException)
	{
		// we expect any response that is in the 2xx range
		if (rr.responseCode >= 300)
		{
			String opText = (operation >= 0 && operation < OperationToText.length) ? OperationToText[operation] : "unknown:" + operation;
			if (logger.isDetailTraceEnabled())
				logger.traceDetail(clsnm + "operation[" + opText + "] returned failure response (" + rr.responseCode + ") url=" + url);

			// let the caller handle the failure
			if (suppressException)
				return false;

			// report the failure
			String response = Integer.toString(rr.responseCode) + " (" + rr.errorMessage1 + ", " + rr.errorMessage2 + ")";
			throw new EngineRuntimeException(
				ExceptionCode.CONTENT_ASA_FAILURE_RESPONSE,
				new Object[] { opText, url, storageDeviceId, response });
		}
		return true;
	}
	
	/**
	 * Adds a Basic Authorization header, the Base64 of user:password, only when the security model
	 * is above 0, both user name and password are set and the force flag is off. Otherwise no
	 * credentials header is added, and mkURI may supply user.name instead.
	 */
	private void addBasicHeader(RestHeaders h)
	{
		boolean lg = logger.isDetailTraceEnabled();
		if (config.getSecurityModel() > 0 
			&& config.getUserName() != null
			&& config.getPassword() != null
			&& !config.isForceDisbaleKnox())
		{
			// build a basic authentication header: {user}:{pwd} is encoded and added to the Authorization header
			String v = config.getUserName() + ":" + config.getPassword();
			String encoded = B64.encodeToString(v.getBytes());
			h.add(X_Authorization, "Basic " + encoded);

			if (lg)
				logger.traceDetail(clsnm + "addBasicHeader: " + config.getUserName());					
		}
		else
		{
			if (lg)
				logger.traceDetail(clsnm + "addBasicHeader, security disabled");
		}
	}
}
