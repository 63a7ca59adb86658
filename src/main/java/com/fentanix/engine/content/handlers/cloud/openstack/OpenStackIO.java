package com.fentanix.engine.content.handlers.cloud.openstack;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.content.ExtUtil;
import com.fentanix.engine.content.handlers.cloud.ParseAuthResponse;
import com.fentanix.engine.content.handlers.cloud.ParseAuthResponseV2;
import com.fentanix.engine.content.handlers.cloud.RestHeaders;
import com.fentanix.engine.content.handlers.cloud.RestRequest;
import com.fentanix.engine.content.handlers.cloud.RestResponse;
import com.fentanix.engine.util.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

public class OpenStackIO
{
	private static final Logger			logger = Logger.getLogger(OpenStackIO.class, SubSystem.ContentStorage);

	private static final String			clsnm			= "OpenStackIO.";
	private static final int			swVersion		= 52100;
	private static final int			swVersionUpperLimit = 100000;

//HTTP header names
	private static final String			X_Host			= "Host";
	private static final String			X_Auth_Key		= "X-Auth-Key";
	private static final String			X_Auth_Token	= "X-Auth-Token";
	private static final String			X_Auth_User		= "X-Auth-User";
	private static final String			X_Auth_Token_Expires = "X-Auth-Token-Expires";
	private static final String			X_Auth_New_Token = "X-Auth-New-Token";
	private static final String			X_Storage_Url	= "X-Storage-Url";
	private static final String			X_Storage_Token	= "X-Storage-Token";
	private static final String			X_Content_Length = "Content-Length";
	private static final String			X_Content_Type	= "Content-Type";
	private static final String			X_Accept		= "Accept";

	private static final String			Content_Type_Text = "text/plain";
	private static final String			Content_Type_Data = "application/octet-stream";
	private static final String			Content_Type_JSON = "application/json";
	private static final String			Content_Type_XML = "application/xml";
	private static final String			Content_Type_All = "*/*";

	private static final String			DevFN_FILE_NAME	= "IBMContentManagerDevice.txt";
	private static final String			DevFN_VERSION	= "VERSION";
	private static final String			DevFN_CREATEDATE = "CREATEDATE";
	private static final String			DevFN_ID		= "ID";

	private long						maximumSegmentSize = 0;
	private boolean						segmentSizeOverridden = false;
	private String						urlPrefix = "https://";

	private static final int			maximumManifestDataSize = 8 * 1024; //define the max size of a multi-segment manifest

	private static final String			MMFN_VERSION	= "VERSION";
	private static final String			MMFN_CREATEDATE	= "CREATEDATE";
	private static final String			MMFN_ID			= "ID";
	private static final String			MMFN_CONTENT_SIZE = "CONTENTSIZE";
	private static final String			MMFN_SEGMENT_COUNT = "SEGMENTS";
	private static final String			MMFN_SEGMENT_SIZE = "SEGMENTSIZE";

	private static final int			Operation_TestOpenStackService = 0;
	private static final int			Operation_CreateContainer = 1;
	private static final int			Operation_CreateDeviceObject = 2;
	private static final int			Operation_CreateContentObject = 3;
	private static final int			Operation_GetObjectSize = 4;
	private static final int			Operation_Read = 5;
	private static final int			Operation_DeleteObject = 6;
	private static final int			Operation_Authenticate = 7;
	private static final int			Operation_GetMetadata = 8;
	private static final int			Operation_CreateManifestObject = 9;

	/**
	 * Indexed by the Operation_ constants; order must match their values.
	 */
	private static final String			OperationToText[] = {
												"TestOpenStackService",
												"CreateContainer",
												"CreateDeviceObject",
												"CreateContentObject",
												"GetObjectSize",
												"Read",
												"DeleteObject",
												"Authenticate",
												"GetMetadata",
												"CreateManifestObject",
											};

	private Configuration				config = null;
	private RestRequest					rest = null;
	private AtomicBoolean				deviceVerified = new AtomicBoolean(false);
	private Semaphore					authnSemaphore = new Semaphore(1);
	private AtomicReference<OpenStackAuthnResponse> authnResponse = new AtomicReference<OpenStackAuthnResponse>(null);


	/*======================================================
	 | Constructor
	 *=====================================================*/
	public OpenStackIO(Configuration config, String objectStoreName, String pchName)
	{
		this.config = config;
		maximumSegmentSize = this.config.segmentSize;
		segmentSizeOverridden = this.config.segmentSizeOverridden;
		if (config.useNonSSLurl)
			urlPrefix = "http://";
		// Connect and read timeouts are scaled by 1000 before being passed to RestRequest.
		rest = new RestRequest(config.certValidationEnabled, config.disableRedirects, config.connectionTimeout*1000, config.readTimeout*1000,
							   objectStoreName, pchName, config.objectId, 1);
		// Keeps the credential and token header values out of request traces.
		rest.dontTrace(new String[] {X_Auth_Key, X_Auth_Token, X_Storage_Token});
		if (this.config.forceConnectionClose)
			rest.forceConnectionClose();
	}


	/*======================================================
	 | Test the path from ICM to OpenStack using the
	 | service address.
	 *=====================================================*/
	public void test()
	{
		boolean lg = logger.isDetailTraceEnabled();
		if (lg)
			logger.traceDetail(clsnm+"test");

		OpenStackAuthnResponse authn = authenticate();
		String url = formatUrl(authn, null, null);

		RestHeaders fields = new RestHeaders(X_Host, authn.host);
		fields.add(X_Auth_Token, authn.token);
		fields.add(X_Accept, Content_Type_All);

		RestResponse rr = rest.processGET(url, fields.get(), null);
		boolean status = checkResponseForSuccess(rr, Operation_TestOpenStackService, authn.host, url, false, authn);
		// checkResponseForSuccess throws on failure when exceptions are not suppressed, so status
		// is true here.
		ExtUtil._assert(status == true, "status == true");
	}


	/*======================================================
	 | Create a device object in the configured container
	 *=====================================================*/
	public void createDeviceObject()
	{
		boolean lg = logger.isDetailTraceEnabled();
		if (lg)
			logger.traceDetail(clsnm+"createDeviceObject");

		OpenStackAuthnResponse authn = authenticate();
		String url = formatUrl(authn, config.container, null);

		//create the container, a 201 response means the container was created,
		//any other success response means it already existed
		RestHeaders fields = new RestHeaders(X_Host, authn.host);
		fields.add(X_Auth_Token, authn.token);
		RestResponse rr = rest.processPUT(url, "PUT", fields.get());
		checkResponseForSuccess(rr, Operation_CreateContainer, config.container, url, false, authn);
		if (lg)
		{
			if (rr.responseCode == 201)
				logger.traceDetail("created container: "+config.container);
			else
				logger.traceDetail("container already exists: "+config.container);
		}

		//verify that the device object does not already exist, if it does, its a unique constraint violation
		//if we did not do this, then if we call swift using PUT and the IBMContentManagerDevice.txt object already exists
		//then swift will overwrite it.  This code prevents this from happening
		url = formatUrl(authn, config.container, DevFN_FILE_NAME);
		fields = new RestHeaders(X_Host, authn.host);
		fields.add(X_Auth_Token, authn.token);
		rr = rest.processHEAD(url, fields.get());
		// The HEAD suppresses exceptions, so success means the device object exists and creation
		// stops with E_NOT_UNIQUE rather than letting PUT overwrite it.
		if (checkResponseForSuccess(rr, Operation_GetObjectSize, config.container, url, true, authn))
			throw new EngineRuntimeException(ExceptionCode.E_NOT_UNIQUE, null, ExceptionContext.CONTENT_ASA_DEVICE_OBJECT_ALREADY_EXISTS, new Object[] {url});

		//format the URL
		url = formatUrl(authn, config.container, DevFN_FILE_NAME);
		fields = new RestHeaders(X_Host, authn.host);
		fields.add(X_Auth_Token, authn.token);
		fields.add(X_Content_Type, Content_Type_Text);

		//format the data
		SimpleDateFormat df = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try
		{
			PrintWriter p = new PrintWriter(new OutputStreamWriter(out, "ISO-8859-1"));
			p.println(DevFN_VERSION+"="+swVersion);
			p.println(DevFN_CREATEDATE+"="+df.format(new Date()));
			p.println(DevFN_ID+"="+config.objectId.toString());
			p.flush();
			p.close();
		}
		catch (UnsupportedEncodingException e)
		{
			logger.error("Failed to print the text of the device object", e);
			throw new EngineRuntimeException(ExceptionCode.E_UNEXPECTED);
		}
		ByteArrayInputStream in = new ByteArrayInputStream(out.toByteArray());

		//PUT the data to openStack
		rr = rest.processPUT(url, "PUT", fields.get(), in, 0);
		checkResponseForSuccess(rr, Operation_CreateDeviceObject, DevFN_FILE_NAME, url, false, authn);
		if (lg)
			logger.traceDetail("created the device object: "+DevFN_FILE_NAME);
	}


	/*======================================================
	 | Create an object containing the content
	 *=====================================================*/
	public long createContentObject(InputStream content, Id contentId, boolean failExisting)
	{
		long totalSize = 0;
		int segmentCount = 0;
		// Segment 0 carries no name suffix, so a content written as one segment can be found by
		// getObjectName(contentId, 0).
		int segment = 0; //always start with segment number zero

		while (true)
		{
			String contentName = getObjectName(contentId, segment);
			RestResponse rr = createContentObject(content, contentName, failExisting, maximumSegmentSize, segment);
			totalSize += rr.bytesWritten;
			segmentCount++;
			// continuation is true when the stream still holds data after this segment filled up
			// to maxSegmentSize.
			if (rr.continuation == false)
			{
				// The manifest is written only after the last segment succeeded, and only for two
				// or more segments. A content that ends inside segment 0 has no manifest.
				if (segmentCount > 1) //when writing a large object we create the manifest object that indicates we have several blobs to read
					createManifest(contentId, totalSize, segmentCount);
				return totalSize;
			}
			segment++; //go on to the next segment
		}
	}
	private RestResponse createContentObject(InputStream content, String contentName, boolean failExisting, long maxSegmentSize, int segmentNumber)
	{
		boolean lg = logger.isDetailTraceEnabled();
		if (lg)
			logger.traceDetail(clsnm+"createContentObject, contentName="+contentName+", failExisting="+failExisting+", segment="+segmentNumber);

		OpenStackAuthnResponse authn = verifyDevice();

		//when the failExisting flag is passed by the connected system, then test for the existence of the content object.
		//This prevents a PUT method from re-writing an existing object (which is what PUT normally does)
		if (failExisting)
		{
			String url = formatUrl(authn, config.container, contentName);
			RestHeaders fields = new RestHeaders(X_Host, authn.host);
			fields.add(X_Auth_Token, authn.token);
			RestResponse rr = rest.processHEAD(url, fields.get());
			// Any response other than 404 or 410 counts as existing.
			if (rr.responseCode != 404 && rr.responseCode != 410)
				throw new EngineRuntimeException(ExceptionCode.CONTENT_ASA_CONTENT_EXISTS, new Object[]{config.objectId, url});
			if (lg)
				logger.traceDetail("as expected, the content doesn't exist");
		}

		//format the URL
		String url = formatUrl(authn, config.container, contentName);
		RestHeaders fields = new RestHeaders(X_Host, authn.host);
		fields.add(X_Auth_Token, authn.token);
		fields.add(X_Content_Type, Content_Type_Data);
		fields.add(X_Content_Length, "CHUNKED");

		//PUT the data to openStack
		long startTm = System.currentTimeMillis();
		RestResponse rr = rest.processPUT(url, "PUT", fields.get(), content, maxSegmentSize);
		checkResponseForSuccess(rr, Operation_CreateContentObject, contentName, url, false, authn);
		if (lg)
			logger.traceDetail("created content object, size="+rr.bytesWritten+", name="+contentName+", in "+(System.currentTimeMillis() - startTm)+" ms, response code="+rr.responseCode);
		return rr;
	}


	/*======================================================
	 | Create a manifest file describing a multi part object
	 *=====================================================*/
	private void createManifest(Id contentId, long combinedSize, int segmentCount)
	{
		boolean lg = logger.isDetailTraceEnabled();
		if (lg)
			logger.traceDetail(clsnm+"createManifest, contentId="+contentId+", combinedSize="+combinedSize+", segmentCount="+segmentCount);

		OpenStackAuthnResponse authn = verifyDevice();
		String contentName = getObjectName(contentId, -1);

		//format the URL
		String url = formatUrl(authn, config.container, contentName);
		RestHeaders fields = new RestHeaders(X_Host, authn.host);
		fields.add(X_Auth_Token, authn.token);
		fields.add(X_Content_Type, Content_Type_Text);

		//format the data
		SimpleDateFormat df = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try
		{
			PrintWriter p = new PrintWriter(new OutputStreamWriter(out, "ISO-8859-1"));
			p.println(MMFN_VERSION+"="+swVersion);
			p.println(MMFN_CREATEDATE+"="+df.format(new Date()));
			p.println(MMFN_ID+"="+contentId.toString());
			p.println(MMFN_CONTENT_SIZE+"="+Long.toString(combinedSize));
			p.println(MMFN_SEGMENT_COUNT+"="+Integer.toString(segmentCount));
			p.println(MMFN_SEGMENT_SIZE+"="+Long.toString(maximumSegmentSize));
			p.flush();
			p.close();
		}
		catch (UnsupportedEncodingException e)
		{
			logger.error("Failed to print the text of the manifest object", e);
			throw new EngineRuntimeException(ExceptionCode.E_UNEXPECTED);
		}

		byte b[] = out.toByteArray();
		// readManifest fetches only the first maximumManifestDataSize bytes, so a larger manifest
		// could not be read back in full.
		if (b.length > maximumManifestDataSize)
		{
			logger.traceDetail(clsnm+"createManifest, the manifest data exceeds the maximum allowed, max allowed="+maximumManifestDataSize+", actual="+b.length);
			throw new EngineRuntimeException(ExceptionCode.CONTENT_ASA_MANIFEST_TOO_LARGE, new Object[]{config.objectId, maximumManifestDataSize, b.length, url});
		}

		ByteArrayInputStream in = new ByteArrayInputStream(b);

		//PUT the data to openStack
		long startTm = System.currentTimeMillis();
		RestResponse rr = rest.processPUT(url, "PUT", fields.get(), in, 0);
		checkResponseForSuccess(rr, Operation_CreateManifestObject, contentName, url, false, authn);
		if (lg)
			logger.traceDetail("created the multi-part manifest object");
	}


	/*======================================================
	 | Returns the size of the segment. -1 if no such segment
	 *=====================================================*/
	public long getSegmentSize(Id contentId, int segment)
	{
		boolean lg = logger.isDetailTraceEnabled();
		if (lg)
			logger.traceDetail(clsnm+"getSegmentSize, contentId="+contentId+", segment="+segment);

		OpenStackAuthnResponse authn = verifyDevice();
		ExtUtil._assert(segment >= 0, "segment >= 0");
		String contentName = getObjectName(contentId, segment);

		//format the URL
		String url = formatUrl(authn, config.container, contentName);
		RestHeaders fields = new RestHeaders(X_Host, authn.host);
		fields.add(X_Auth_Token, authn.token);

		//send it, in case the content does not exist, just return -1
		RestResponse rr = rest.processHEAD(url, fields.get());
		// A missing segment returns -1; any other failure throws in checkResponseForSuccess.
		if (rr.responseCode == 404 || rr.responseCode == 410)
		{
			if (lg)
				logger.traceDetail("the content doesn't exist: "+contentName);
			return -1;
		}
		boolean status = checkResponseForSuccess(rr, Operation_GetObjectSize, contentName, url, false, authn);
		String v = getHdrValue(rr.headers, X_Content_Length);
		long size = Long.valueOf(v);
		if (lg)
			logger.traceDetail("size of single part content object="+size);
		return size;
	}


	/*======================================================
	 | Get the size of the content object.
	 | If it is a multi part content then follow the manifest
	 *=====================================================*/
	public long[] getObjectSize(Id contentId, boolean testExistence)
	{
		boolean lg = logger.isDetailTraceEnabled();
		if (lg)
			logger.traceDetail(clsnm+"getObjectSize, contentId="+contentId+", testExistence="+testExistence);

		OpenStackAuthnResponse authn = verifyDevice();
		String contentName = getObjectName(contentId, 0);

		//format the URL
		String url = formatUrl(authn, config.container, contentName);
		RestHeaders fields = new RestHeaders(X_Host, authn.host);
		fields.add(X_Auth_Token, authn.token);

		//send it, when testing existence and the content does not exist, return {-1, -1, 0}
		RestResponse rr = rest.processHEAD(url, fields.get());
		// Without testExistence a 404 or 410 is not caught here and throws below.
		if (testExistence && (rr.responseCode == 404 || rr.responseCode == 410))
		{
			if (lg)
				logger.traceDetail("the content doesn't exist: "+contentName);
			return new long[] {-1, -1, 0};
		}
		boolean status = checkResponseForSuccess(rr, Operation_GetObjectSize, contentName, url, false, authn);
		String v = getHdrValue(rr.headers, X_Content_Length);
		long size = Long.valueOf(v);
		if (lg)
			logger.traceDetail("size of single part content object="+size);

		//when the content fits within a single segment and the segment size has not been overridden just return the size
		if (size < maximumSegmentSize && !segmentSizeOverridden)
			return new long[] {size, 1, 5368709120L};

		//otherwise assume the content may be big, read the manifest
		Properties props = readManifest(authn, contentId, true);
		// No manifest means the object was written as a single segment.
		if (props == null)
		{
			if (lg)
				logger.traceDetail("content is exactly the size of one segment, or the segment size has been overridden: "+size);
			return new long[] {size, 1, 5368709120L};
		}

		//gather the manifest data
		v = props.getProperty(MMFN_CONTENT_SIZE);
		size = Long.valueOf(v);
		v = props.getProperty(MMFN_SEGMENT_COUNT);
		long count = Long.valueOf(v);
		v = props.getProperty(MMFN_SEGMENT_SIZE);
		long segsize = Long.valueOf(v);
		if (lg)
			logger.traceDetail("size of multi-part content="+size+", segments="+count+", segment size="+segsize);

		//easy and quick test for existence, go through every page and ensure it exists
		if (lg)
			logger.traceDetail("check existence of "+count+" segments");
		// One HEAD request per segment. Any missing segment makes the whole content absent when
		// testing existence, and an error otherwise.
		for (int i = 0; i < count; i++)
		{
			long sz = getSegmentSize(contentId, i);
			if (sz < 0)
				if (testExistence)
				{
					if (lg)
						logger.traceDetail("the segment ["+i+"] doesn't exist: "+contentName);
					return new long[] {-1, -1, 0};
				}
				else
					throw new EngineRuntimeException(ExceptionCode.CONTENT_ASA_SEGMENT_MISSING, new Object[] {i, url, config.objectId});
		}
		return new long[] {size, count, segsize};
	}


	/*======================================================
	 | Read the manifest object and decode it. When testing
	 | existence and the object does not exist, then
	 | return null
	 *=====================================================*/
	private Properties readManifest(OpenStackAuthnResponse authn, Id contentId, boolean testExistence)
	{
		boolean lg = logger.isDetailTraceEnabled();
		if (lg)
			logger.traceDetail(clsnm+"readManifest, contentId="+contentId+", testExistence="+testExistence);

		String contentName = getObjectName(contentId, -1);
		byte buffer[] = new byte[maximumManifestDataSize];

		long range[] = new long[2];
		range[0] = 0;
		range[1] = buffer.length - 1;

		//format the URL
		String url = formatUrl(authn, config.container, contentName);
		RestHeaders fields = new RestHeaders(X_Host, authn.host);
		fields.add(X_Auth_Token, authn.token);
		// Example: buffer of 8192 bytes gives "bytes=0-8191"; createManifest guarantees the
		// manifest fits.
		fields.add("Range", "bytes="+range[0]+"-"+range[1]);

		//GET the data from openStack
		RestResponse rr = rest.processGET(url, fields.get(), buffer);
		if (testExistence && (rr.responseCode == 404 || rr.responseCode == 410))
		{
			if (lg)
				logger.traceDetail("the content doesn't exist: "+contentName);
			return null;
		}
		checkResponseForSuccess(rr, Operation_Read, contentName, url, false, authn);
		return convertToProperties(buffer, rr.bytesRead, url);
	}


	/*======================================================
	 | Read an object fragment. Returns the number of bytes
	 | transferred.
	 | It is assumed that the buffer has a size of either:
	 |		a) the maximum buffer size.
	 |		b) the remaining size of the object.
	 *=====================================================*/
	public int readContent(Id contentId, byte buffer[], long range[], long itemSegmentSize)
	{
		boolean lg = logger.isDetailTraceEnabled();
		if (lg)
			logger.traceDetail(clsnm+"readContent, contentId="+contentId+
										", buffer.length="+buffer.length+
										", range=["+range[0]+","+range[1]+"]"+
										", itemSegmentSize="+itemSegmentSize);

		OpenStackAuthnResponse authn = verifyDevice();
		// Callers must pass a segment size larger than the buffer and a range no longer than the
		// buffer; a range may still cross a segment boundary and is cut below.
		ExtUtil._assert(itemSegmentSize > buffer.length, "itemSegmentSize > buffer.length");
		ExtUtil._assert((range[1] - range[0]) + 1 <= buffer.length, "((range[1] - range[0]) + 1) <= buffer.length");

		//the range passed in is relative to the whole content and needs to be adjusted to the segment
		long segment = range[0] / itemSegmentSize; //the segment that contains range[0]
		String contentName = getObjectName(contentId, (int) segment);

		//adjusted the range to take into consideration the segment
		long[] adjustedRange = new long[2];
		adjustedRange[0] = range[0] - (segment * itemSegmentSize); //start of the read range

		//check the read request associated with the segment to determine if the read must be split
		long requestedLength = (range[1] - range[0]) + 1;
		long remainLength = itemSegmentSize - adjustedRange[0];
		long maxBytesToRead = requestedLength > remainLength ? remainLength : requestedLength;
		adjustedRange[1] = adjustedRange[0] + (maxBytesToRead - 1);

if (lg)
	logger.traceDetail(contentName+" segment="+segment+", range in segment=["+adjustedRange[0]+","+adjustedRange[1]+"]");

		//format the URL
		String url = formatUrl(authn, config.container, contentName);
		RestHeaders fields = new RestHeaders(X_Host, authn.host);
		fields.add(X_Auth_Token, authn.token);
		fields.add("Range", "bytes="+adjustedRange[0]+"-"+adjustedRange[1]);

		//GET the data from openStack
		RestResponse rr = rest.processGET(url, fields.get(), buffer);
		checkResponseForSuccess(rr, Operation_Read, contentName, url, false, authn);
		if (lg)
			logger.traceDetail("read "+rr.bytesRead+" bytes");
		return rr.bytesRead;
	}


	/*======================================================
	 | Delete a content object
	 *=====================================================*/
	public boolean deleteContent(Id contentId, int segment)
	{
		boolean lg = logger.isDetailTraceEnabled();
		if (lg)
			logger.traceDetail(clsnm+"deleteContent, contentId="+contentId+", segment="+segment);

		OpenStackAuthnResponse authn = verifyDevice();
		String contentName = getObjectName(contentId, segment);

		//format the URL
		String url = formatUrl(authn, config.container, contentName);
		RestHeaders fields = new RestHeaders(X_Host, authn.host);
		fields.add(X_Auth_Token, authn.token);

		//delete it, in case the content does not exist, just return false
		long startTm = System.currentTimeMillis();
		RestResponse rr = rest.processDELETE(url, fields.get());
		// Exceptions are suppressed here only to tell "already gone" (404 or 410) apart from other
		// failures.
		boolean status = checkResponseForSuccess(rr, Operation_DeleteObject, contentName, url, true, authn);
		if (status == false)
		{
			if (rr.responseCode == 404 || rr.responseCode == 410)
			{
				if (lg)
					logger.traceDetail("content already deleted ["+contentName+"]");
				return false;
			}
			// The same response is checked again without suppression, so any other failure throws
			// here.
			checkResponseForSuccess(rr, Operation_DeleteObject, contentName, url, false, authn);
			ExtUtil._assert(false, "reaching this line of code is unexpected");
		}
		if (lg)
			logger.traceDetail("delete content object ["+contentName+"] in "+(System.currentTimeMillis() - startTm)+" ms, response="+rr.responseCode);
		return true;
	}


	/*======================================================
	 | Complete the URL with the host and optionally the
	 | version and container and object name
	 *=====================================================*/
	private String formatUrl(OpenStackAuthnResponse authn, String container, String objectName)
	{
		//when URL passed from v2 authentication then use that
		if (authn.v2Url != null)
		{
			if (container != null && objectName != null)
				return authn.v2Url+"/"+container+"/"+objectName;
			else
			if (container != null)
				return authn.v2Url+"/"+container;

			return authn.v2Url;
		}
		if (container != null && objectName != null)
			return urlPrefix+authn.host+authn.version+"/"+container+"/"+objectName;
		else
		if (container != null)
			return urlPrefix+authn.host+authn.version+"/"+container;

		return urlPrefix+authn.host+authn.version;
	}


	/*======================================================
	 | Authenticate, reusing the cached token when it has
	 | not expired. When a 401 response is discovered the
	 | token is forced to expire (see checkResponseForSuccess)
	 | so that the next call gets a new token.
	 *=====================================================*/
	private OpenStackAuthnResponse authenticate()
	{
		boolean lg = logger.isDetailTraceEnabled();

		//reuse an existing token while it has not expired
		OpenStackAuthnResponse authn = authnResponse.get();
		if (authn == null || authn.isExpired())
		{
			if (lg)
				logger.traceDetail(clsnm+"authenticate, authentication needed");
			long startTm = System.currentTimeMillis();
			boolean release = false;
			try
			{
				authnSemaphore.acquire();
				release = true;
				authn = authnResponse.get();
				// Checked again under the semaphore so that, when several threads find the token
				// expired, only the first re-authenticates and the rest reuse its result.
				if (authn == null || authn.isExpired())
				{
					if (lg)
						logger.traceDetail("authentication still needed, waited "+ (System.currentTimeMillis() - startTm) + " milliseconds");
					// A new token is requested only when an earlier one existed and has expired or
					// been forced to expire by a 401. The first login of this instance asks for no
					// new token.
					boolean generateNewToken = authn == null ? false : true;
					authn = doAuthentication(generateNewToken);
					authnResponse.set(authn);
					if (logger.isModerateTraceEnabled() && generateNewToken)
						logger.traceModerate("Generated new SWIFT authentication token: " + authn.toString());
				}
				else
				{
					if (lg)
						logger.traceDetail("authentication performed by some other thread, waited "+(System.currentTimeMillis() - startTm)+" milliseconds");
				}
			}
			catch (InterruptedException e)
			{
				if (lg)
					logger.traceDetail(clsnm+"interrupted after "+(System.currentTimeMillis() - startTm)+" milliseconds");
				Thread.currentThread().interrupt();
				throw new EngineRuntimeException(ExceptionCode.E_UNEXPECTED);
			}
			finally
			{
				if (release)
					authnSemaphore.release();
			}
		}
		return authn;
	}


	/*======================================================
	 | Perform the actual authentication (v1 or v2)
	 *=====================================================*/
	private OpenStackAuthnResponse doAuthentication(boolean generateNewToken)
	{
		String user = config.user;
		int authnType = 0;

		//prefer the explicit method specifier
		if (config.user.startsWith("v2$"))
		{
			authnType = 2;
			user = user.substring(3);
		}
		else
		if (config.user.startsWith("v1$"))
		{
			authnType = 1;
			user = user.substring(3);
		}
		else
		{
			//autodetect authentication type
			authnType = autoDetectAuthnType(config.authnAddress);
		}

		//perform authentication
		if (authnType == 2)
			return doAuthenticationV2(user, generateNewToken);

		boolean lg = logger.isDetailTraceEnabled();
		if (lg)
			logger.traceDetail("doAuthentication");

		RestHeaders fields = new RestHeaders(X_Host, config.serverAddress);
		fields.add(X_Auth_User, user);
		fields.add(X_Auth_Key, config.secret);
		if (generateNewToken)
			fields.add(X_Auth_New_Token, "true");

		//get a response to the authentication
		RestResponse rr = rest.processGET(config.authnAddress, fields.get());
		if (rr.responseCode < 200 || rr.responseCode > 299)
		{
			logger.traceDetail(clsnm+"operation ["+Operation_Authenticate+"] on object ["+config.user+"] return failure response ("+rr.responseCode+") url="+config.authnAddress);
			throw new EngineRuntimeException(ExceptionCode.CONTENT_ASA_OPENSTACK_AUTHN_FAILED, new Object[]{config.objectId, config.authnAddress, config.user, rr.responseCode});
		}

		//grab the authentication look up headers
		String storageUrl = getHdrValue(rr.headers, X_Storage_Url);
		String token = getHdrValue(rr.headers, X_Auth_Token);
		long tokenSeconds = 24*60*60; //assume 24 hours
		try
		{
			String expires = getHdrValue(rr.headers, X_Auth_Token_Expires);
			// A missing or non-numeric header leaves the 24-hour default in place.
			tokenSeconds = Long.valueOf(expires).longValue();
		}
		catch (Exception e)
		{
			//when the X-Auth-Token-Expires header is invalid or missing, just assume a long token expiration
			if (lg)
				logger.traceDetail("the header: "+X_Auth_Token_Expires+" is missing, assume the token timeout is "+tokenSeconds+" seconds");
		}
		// Example: tokenSeconds=86400 and authnTokenTimeout=600 give a TTL of 86000 seconds. A TTL
		// of zero or less makes the token expire at once, so every call re-authenticates.
		long tokenTTL = tokenSeconds - config.authnTokenTimeout; //renew the token before it expires, bias towards safety
		if (lg)
			logger.traceDetail("computed token TTL: "+tokenTTL);

		String[] parsed = parseXStorageURL(storageUrl);
		OpenStackAuthnResponse response = new OpenStackAuthnResponse(token, parsed[0], parsed[1], tokenTTL);
		if (lg)
			logger.traceDetail("Successful authentication: " + response.toString());

		return response;
	}


	/*======================================================
	 | Perform the identity v2 authentication
	 *=====================================================*/
	private OpenStackAuthnResponse doAuthenticationV2(String user, boolean generateNewToken)
	{
		boolean lg = logger.isDetailTraceEnabled();
		if (lg)
			logger.traceDetail("doAuthenticationV2");

		RestHeaders fields = new RestHeaders(X_Host, config.serverAddress);
		fields.add(X_Content_Type, Content_Type_JSON);
		fields.add(X_Accept, Content_Type_JSON);
		if (generateNewToken)
			fields.add(X_Auth_New_Token, "true");

		//grab the tenant and user name, username format: "<tenant>:<user>"
		int sepch = user.indexOf(":");
		String tenant = user.substring(0, sepch);
		String _user = user.substring(sepch+1);

		//create the V2 request
		String body = "{\"auth\": {"+
							 "\"passwordCredentials\": {"+
										"\"username\": \""+jsonEscape(_user)+"\","+
										"\"password\": \""+jsonEscape(config.secret)+"\"" +
							 "},"+
							 "\"tenantName\": \""+jsonEscape(tenant)+"\"" +
					  "}}";
		ByteArrayInputStream bis = null;
		try
		{
			// Characters with no ISO-8859-1 mapping are sent as '?' by getBytes.
			bis = new ByteArrayInputStream(body.getBytes("ISO-8859-1"));
		}
		catch (UnsupportedEncodingException e)
		{
			logger.error("Failed to format the text of the manifest object", e);
			throw new EngineRuntimeException(ExceptionCode.E_UNEXPECTED);
		}

		// The response body is cut at maximumV2AuthnResponseSize bytes.
		byte rsvpBuffer[] = new byte[config.maximumV2AuthnResponseSize];
		RestResponse rr = rest.processPUT(config.authnAddress, "POST", fields.get(), bis, 0, rsvpBuffer);
		if (rr.responseCode < 200 || rr.responseCode > 299)
		{
			logger.traceDetail(clsnm+"operation ["+Operation_Authenticate+"] on object ["+config.user+"] return failure response ("+rr.responseCode+") url="+config.authnAddress);
			throw new EngineRuntimeException(ExceptionCode.CONTENT_ASA_OPENSTACK_AUTHN_FAILED, new Object[]{config.objectId, config.authnAddress, config.user, rr.responseCode});
		}

		//extract the data in the body
		if (rr.bytesRead <= 0)
		{
			logger.error(clsnm+"doAuthenticationV2, missing response body");
			throw new EngineRuntimeException(ExceptionCode.CONTENT_ASA_OPENSTACK_AUTHN_FAILED, new Object[]{config.objectId, config.authnAddress, config.user, rr.responseCode});
		}
		// Only the bytes actually read are passed to the parser, so unused buffer space is not
		// parsed.
		byte[] xmlBuffer = new byte[rr.bytesRead];
		System.arraycopy(rsvpBuffer, 0, xmlBuffer, 0, rr.bytesRead);

		ParseAuthResponse.ParseAuthResults pr = null;
		try
		{
			pr = ParseAuthResponseV2.parse(xmlBuffer);
		}
		catch (Exception e)
		{
			throw new EngineRuntimeException(e, ExceptionCode.CONTENT_ASA_OPENSTACK_AUTHN_FAILED, new Object[]{config.objectId, config.authnAddress, config.user, rr.responseCode});
		}

		//extract the public url and token
		String url = config.v2UseInternalURL ? pr.internalURL : pr.publicURL;
		String token = pr.token;
		// The token in the body is preferred; the X-Auth-Token header is the fallback.
		if (token == null)
			token = rr.getHdrValue(X_Auth_Token);

		//calculate the expiration time, use the expiration time in the response body when available
		long tokenSeconds = 24*60*60; //assume 24 hours
		if (pr.tokenExpires != null)
		{
			long ts = (pr.tokenExpires.getTime() - System.currentTimeMillis()) / 1000L;
			if (lg)
				logger.traceDetail("token [from body] expires in " + ts +" seconds");
			// An expiration in the past leaves the 24-hour default in place rather than producing
			// a zero or negative TTL.
			if (ts > 0)
				tokenSeconds = ts;
			else
				logger.warn("the authentication token expiration time is in the past, current time: "+
									new Date(System.currentTimeMillis())+", expiration time: "+pr.tokenExpires);
		}
		else
		{
			//otherwise use the expiring header
			try
			{
				String expires = getHdrValue(rr.headers, X_Auth_Token_Expires);
				tokenSeconds = Long.valueOf(expires).longValue();
				if (lg)
					logger.traceDetail("token [from header] expires in " + expires +" seconds");
			}
			catch (Exception e)
			{
				//when the X-Auth-Token-Expires header is invalid or missing, just assume a long token expiration
				if (lg)
					logger.traceDetail("the header: "+X_Auth_Token_Expires+" is missing, assume the token timeout is "+tokenSeconds+" seconds");
			}
		}
		long tokenTTL = tokenSeconds -  config.authnTokenTimeout; //renew the token before it expires, bias towards safety
		if (lg)
			logger.traceDetail("computed token TTL: "+tokenTTL);

		// For v2 the host is the configured server address and version stays null; formatUrl uses
		// v2Url instead of host and version.
		OpenStackAuthnResponse response = new OpenStackAuthnResponse(token, config.serverAddress, null, tokenTTL);
		response.setV2Url(url);
		if (lg)
			logger.traceDetail("Successful authentication: " + response.toString());
		return response;
	}


	/*======================================================
	 | Escape a value placed inside a JSON string literal
	 *=====================================================*/
	private static String jsonEscape(String value)
	{
		if (value == null)
			return null;
		// Backslashes are escaped first; otherwise the backslash added before each quote would be
		// doubled again. Example: a"b becomes a\"b.
		return value.replace("\\", "\\\\").replace("\"", "\\\"");
	}


	/*======================================================
	 | A utility used to gather a header value. Will throw
	 | an exception when the header is not present.
	 *=====================================================*/
	private String getHdrValue(Map<String, List<String>> hdrs, String key)
	{
		String v = null;
		List<String> l = hdrs.get(key);
		// Only the first value of a repeated header is used; a missing or empty header throws.
		if (l != null && l.size() > 0)
		{
			v = l.get(0);
			return v;
		}
		throw new EngineRuntimeException(ExceptionCode.CONTENT_ASA_MISSING_RESPONSE_HEADER, new Object[]{config.objectId, key});
	}


	/*======================================================
	 | Splits the X-Storage-Url response header into the
	 | host and the version/account path
	 |
	 | @param  xurl  a URL with the following format:
	 |				 https://<host>/v1/AUTH_<account>
	 |				 http://<host>/v1/AUTH_<account>
	 |
	 | @returns String			rsvp[0] = <host>
								rsvp[1] = /v1/AUTH_<account>
	 *=====================================================*/
	private String[] parseXStorageURL(String xurl)
	{
		int left = xurl.indexOf("//");
		if (left < 0)
		{
			logger.traceDetail("X-Storage-Url does not contain leading // : "+xurl);
			throw new EngineRuntimeException(ExceptionCode.CONTENT_ASA_INVALID_X_STORAGE_HEADER, new Object[]{xurl, config.objectId});
		}

		int right = xurl.indexOf("/", left + 2);
		if (right < 0)
		{
			logger.traceDetail("X-Storage-Url does not contain trailing / : "+xurl);
			throw new EngineRuntimeException(ExceptionCode.CONTENT_ASA_INVALID_X_STORAGE_HEADER, new Object[]{xurl, config.objectId});
		}

		String rsvp[] = new String[2];
		rsvp[0] = xurl.substring(left+2, right);
		rsvp[1] = xurl.substring(right);
		if (logger.isDetailTraceEnabled())
			logger.traceDetail(clsnm+"parseXStorageURL, xurl="+xurl+", host="+rsvp[0]+", versionAccount="+rsvp[1]);
		return rsvp;
	}


	/*======================================================
	 | Verify that the container is the device expected
	 *=====================================================*/
	private OpenStackAuthnResponse verifyDevice()
	{
		// Once verified, later calls only authenticate. Threads arriving before the flag is set
		// each run the full check.
		if (deviceVerified.get())
			return authenticate();

		boolean lg = logger.isDetailTraceEnabled();
		if (lg)
			logger.traceDetail(clsnm+"verifyDevice");

		//first we get the size of the device file
		OpenStackAuthnResponse authn = authenticate();
		String url = formatUrl(authn, config.container, DevFN_FILE_NAME);
		RestHeaders fields = new RestHeaders(X_Host, authn.host);
		fields.add(X_Auth_Token, authn.token);
		RestResponse rr = rest.processHEAD(url, fields.get());
		checkResponseForSuccess(rr, Operation_GetMetadata, DevFN_FILE_NAME, url, false, authn);
		String v = getHdrValue(rr.headers, X_Content_Length);
		long size = Long.valueOf(v);
		if (lg)
			logger.traceDetail(DevFN_FILE_NAME+" content length="+size);

		//then we read the content into the read buffer
		byte readBuffer[] = new byte[(int) size];
		url = formatUrl(authn, config.container, DevFN_FILE_NAME);
		fields = new RestHeaders(X_Host, authn.host);
		fields.add(X_Auth_Token, authn.token);
		rr = rest.processGET(url, fields.get(), readBuffer);
		checkResponseForSuccess(rr, Operation_Read, DevFN_FILE_NAME, url, false, authn);

		//convert to properties
		Properties props = convertToProperties(readBuffer, readBuffer.length, url);

		//check the ID of the object
		String ids = props.getProperty(DevFN_ID);
		Id id = new Id(ids);
		// The device object must carry this store's objectId; any other container content is
		// rejected.
		if (!id.equals(config.objectId))
			throw new EngineRuntimeException(ExceptionCode.CONTENT_ASA_INVALID_DEVICE_OBJECT_ID, new Object[]{config.objectId, config.objectId, id});

		v = props.getProperty(DevFN_VERSION);
		int version = Integer.valueOf(v);
		// Only versions above swVersionUpperLimit are rejected; older versions are accepted.
		if (version > swVersionUpperLimit)
			throw new EngineRuntimeException(ExceptionCode.CONTENT_ASA_INVALID_DEVICE_VERSION, new Object[]{config.objectId, swVersion, version});

		// Set only after the ID and version checks pass, so a failed check is repeated on the next
		// call.
		deviceVerified.set(true);
		return authn;
	}


	/*======================================================
	 | Utility used to translate a buffer to a properties
	 *=====================================================*/
	private Properties convertToProperties(byte buffer[], int length, String url)
	{
		ByteArrayInputStream in = new ByteArrayInputStream(buffer, 0, length);
		Properties props = new Properties();
		try
		{
			// Properties.load(InputStream) reads ISO-8859-1, matching the encoding used when the
			// device and manifest objects were written.
			props.load(in);
			if (logger.isDetailTraceEnabled())
			{
				Set<Object> keys = props.keySet();
				Iterator<Object> it = keys.iterator();
				while (it.hasNext())
				{
					String key = (String) it.next();
					String value = (String) props.get(key);
					logger.traceDetail("key="+key+", value="+value);
				}
			}
			return props;
		}
		catch (IOException e)
		{
			throw new EngineRuntimeException(ExceptionCode.CONTENT_ASA_CONVERT_TO_PROPERTIES, new Object[]{config.objectId, url});
		}
	}


	/*======================================================
	 | Utility to see if response is success
	 *=====================================================*/
	private boolean checkResponseForSuccess(RestResponse rr, int operation, String objectName, String url, boolean suppressException, OpenStackAuthnResponse authn)
	{
		// Every code of 300 or more counts as failure, redirects included.
		if (rr.responseCode >= 300)
		{
			// The token object is the same instance cached in authnResponse, so forcing its
			// expiration makes the next authenticate() fetch a new token. The current request is
			// not retried and still fails or returns false.
			if (rr.responseCode == 401 && authn != null)
			{
				logger.traceDetail("encountered "+rr.responseCode+" response, forced expiration of authentication token");
				logger.error("Unexpected OpenStack 401 response: " + authn.toString());
				authn.forceExpiration();
			}
			if (suppressException)
			{
				if (logger.isDetailTraceEnabled())
					logger.traceDetail(clsnm+"operation ["+operation+"] on object ["+objectName+"] return failure response ("+rr.responseCode+") url="+url);
				return false;
			}
			logger.traceDetail(clsnm+"operation ["+operation+"] on object ["+objectName+"] return failure response ("+rr.responseCode+") url="+url);
			String operationText = (operation >= 0 && operation < OperationToText.length) ? OperationToText[operation] : "unknown";
			throw new EngineRuntimeException(ExceptionCode.CONTENT_ASA_FAILURE_RESPONSE, new Object[]{operationText, url, config.objectId, rr.responseCode});
		}
		return true;
	}


	/*===============================================================
	 | Format an object name.
	 |
	 | @param  contentId  the unique object id
	 | @param  segment    the segment number, -1 for manifest
	 |
	 | @returns  String   an object name
	 *==============================================================*/
	protected static String getObjectName(Id contentId, int segment)
	{
		String s = contentId.toString();
		int len = s.length();
		// The first and last characters of the Id string are dropped. Segment 0 has no suffix, so
		// a single-segment object and the first segment of a multi-segment object share one name;
		// the manifest is "-A" and later segments are "-1", "-2", and so on.
		if (segment == 0)
			return contentId.toString().substring(1, len-1);
		else
			if (segment < 0)
				return contentId.toString().substring(1, len-1)+"-A";
			else
				return contentId.toString().substring(1, len-1)+"-"+String.format("%d", segment);
	}


	/*===============================================================
	 | Autodetect which kind of authentication paradigm to use.
	 | For v1, the authentication is a get:
	 | 		get(host, /vX.C, .....)
	 | for v2, the authentication is a post:
	 | 		post(host, /vX.C/tokens, .....)
	 | The last version marker in the address decides.
	 *==============================================================*/
	private int autoDetectAuthnType(String authnAddress)
	{
		String aa = authnAddress.trim();
		// The last marker in the address decides. Example: ".../v1.0/x/v2.0/tokens" gives 2; an
		// address with neither marker gives 1.
		int v1 = aa.lastIndexOf("/v1.");
		int v2 = aa.lastIndexOf("/v2.");
		if (v1 < 0 && v2 < 0)
			return 1; //default setting if both fail

		return v1 > v2 ? 1 : 2;
	}

	/*==============================================================
	 | A cache of a recent successful authentication response
	 *=============================================================*/
	private class OpenStackAuthnResponse
	{
		protected String token = null;
		protected String host = null; //host used for HTTP requests
		protected String version = null; //version and user account to be added to URL during HTTP requests
		protected String v2Url = null;
		private AtomicLong expirationTime = new AtomicLong(0);

		public OpenStackAuthnResponse(String token, String host, String version, long ttlSeconds)
		{
			this.token = token;
			this.host = host;
			this.version = version;
			// ttlSeconds of zero or less sets expiration to now, so isExpired() is true on the
			// next millisecond.
			if (ttlSeconds > 0)
				this.expirationTime.set(System.currentTimeMillis() + (ttlSeconds*1000));
			else
				this.expirationTime.set(System.currentTimeMillis());
		}

		public void setV2Url(String url)
		{
			this.v2Url = url;
		}

		public boolean isExpired()
		{
			// Strictly greater, so the token is still valid at the exact expiration millisecond.
			if (System.currentTimeMillis() > this.expirationTime.get())
				return true;
			else
				return false;
		}

		public void forceExpiration()
		{
			// Zero is always in the past, so isExpired() returns true from here on.
			this.expirationTime.set(0);
		}

		@Override
		public String toString()
		{
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
			String exp = df.format(new Date(this.expirationTime.get()))
							+ " [" + df.format(new Date()) + "]";

			return "host=" + this.host
					+ ", version=" + this.version
					+ ", expires=" + exp;
		}
	}
//========================================================================================================== end - class OpenStackAuthnResponse
}
