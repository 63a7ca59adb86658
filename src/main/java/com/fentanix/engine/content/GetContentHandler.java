/*
 * Serves element content in chunks: each getContent call returns at most one buffer plus a
 * continuation cookie that the client sends back to resume. Cookies are "name=value;" lists
 * holding a state id, the next offset and a compressed flag. The id keys a static map of
 * GetContentState objects that keep the open stream between calls, and a request reaching a server
 * without that state rebuilds it under the same id. GetContentState tracks the offset, repositions
 * its stream by positioning, skipping or reopening, and checks that each resumed call comes from
 * the starting user. Expired states are swept as new retrievals start.
 */
package com.fentanix.engine.content;

import com.fentanix.api.collection.ContentElementList;
import com.fentanix.api.constants.ConfigurationParameter;
import com.fentanix.api.core.ContentElement;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.util.ExtendedInputStream;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.core.ConnectionImpl;
import com.fentanix.apiimpl.core.ContentTransferImpl;
import com.fentanix.apiimpl.core.IndependentlyPersistableObjectImpl;
import com.fentanix.apiimpl.core.ObjectStoreImpl;
import com.fentanix.apiimpl.core.RepositoryIdentity;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.property.ClientInputStream;
import com.fentanix.apiimpl.smm.PCH;
import com.fentanix.apiimpl.smm.PCHContext;
import com.fentanix.apiimpl.transport.ContentElementInfoData;
import com.fentanix.apiimpl.transport.ContentRequest;
import com.fentanix.apiimpl.transport.ContentResponse;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.content.cache.CacheFileInputStream;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.context.DomainContext;
import com.fentanix.engine.context.ServerCallContext;
import com.fentanix.engine.gcd.GCDAttributeId;
import com.fentanix.engine.metadatacache.ObjectStoreCache;
import com.fentanix.engine.retrieve.IndependentClassRetriever;
import com.fentanix.engine.security.SecurityId;
import com.fentanix.engine.util.Logger;
import com.fentanix.pch.AveragingMeter;
import com.fentanix.pch.Duration;
import com.fentanix.pch.Event;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.naming.Context;

/**
 * All members are static; the only data shared between calls lives in mapIdToState and
 * cleanupExpiredStatesLastRunTime.
 */
public class GetContentHandler
{
	private static Logger logger = Logger.getLogger(GetContentHandler.class, SubSystem.ContentStorage);
	/**
	 * Cookie keys: the next offset, the state id, and a flag whose mere presence marks compressed
	 * delivery; decodeCookie and encodeCookie work with these names.
	 */
	private static final String PARAM_OFFSET = "offset";
	private static final String PARAM_ID = "id";
    private static final String PARAM_COMPRESSED = "comp";
	/**
	 * Default for the inline retrieval limit, in kilobytes: getContent multiplies the configured
	 * value by 1024, so the default cap per call is 1024 * 1024 = 1,048,576 bytes.
	 */
	private static final int DEFAULT_CHUNK_SIZE = 1024;

	/**
	 * Open retrieval states keyed by GetContentState.getStateId(); every read and write
	 * synchronizes on the map itself. getContent removes a state while it serves a request and
	 * puts it back only when content remains, so two requests carrying the same cookie never hold
	 * one state at once.
	 */
	private static HashMap<String, GetContentState> mapIdToState = new HashMap<String, GetContentState>();
	/**
	 * Time in milliseconds of the last cleanupExpiredStates run; startNewRequest compares it with
	 * the configured interval to throttle sweeps.
	 */
	private static long cleanupExpiredStatesLastRunTime = 0;

	/**
	 * Returns the server-wide download Duration already started, or null when PCH is not running
	 * or the lookup finds nothing; callers pair it with stopDuration, which accepts null.
	 */
	private static Duration getPchContentDownloadDuration(){
		if(PCH.isRunning)
		{
			Duration contDuration = PCH.lookupDurationByServer("Content Download",
					"Server Download Duration", "Duration");
			if (contDuration != null){
				contDuration.start();
				return contDuration;
			}
		}
		return null;
	}
	/**
	 * Same pattern as above, but the Duration is filed under the storage area's instance name,
	 * built from the id the same way getAreaString builds it from a state.
	 */
	private static Duration getPchDownloadDurationForSA(Id storageAreaId){
		if(PCH.isRunning)
		{
			String instance = (storageAreaId == null) ? "Area not set" :
				"Area:"+storageAreaId.toString();
			Duration sadownloadDuration = PCH.lookupDurationByServerCategory(
					"Content Download",
					instance, "Area Download Duration",
					"Duration");
			if (sadownloadDuration != null){
				sadownloadDuration.start();
				return sadownloadDuration;
			}
		}
		return null;
	}
	/**
	 * This method assumes that for PCH purposes each GetContentState is only associated with one
	 * storage area since GetContentState has the underlying assumption that there is only a
	 * single content area.
	 */
	private static Duration getPchDownloadDurationForSA(GetContentState state){
		// The instance name comes from getAreaString, so a state without a content area or area id
		// is counted under "Area not set".
		if(PCH.isRunning)
		{
			Duration sadownloadDuration = PCH.lookupDurationByServerCategory(
					"Content Download",
					getAreaString(state), "Area Download Duration",
					"Duration");
			if (sadownloadDuration != null){
				sadownloadDuration.start();
				return sadownloadDuration;
			}
		}
		return null;
	}
	/**
	 * startNewRequest starts this Duration before locating the element and stops it once the
	 * content area is known.
	 */
	private static Duration getPchLocateContent(){
		if(PCH.isRunning)
		{
			Duration locateContentDuration = PCH.lookupDurationByServer("Content Download",
					"Locate Content", "Duration");
			if (locateContentDuration != null){
				locateContentDuration.start();
				return locateContentDuration;
			}
		}
		return null;

	}
	private static Duration getPchLocateAndStartContentDownload(){
		if(PCH.isRunning)
		{
			Duration locateContent = PCH.lookupDurationByServer("Content Download",
					"Locate Content", "Duration");
			if (locateContent != null){
				locateContent.start();
				return locateContent;
			}
		}
		return null;
	}
	/**
	 * Started in startNewRequest just before the GetContentState is built and stopped right after,
	 * so it covers opening the stream for the area.
	 */
	private static Duration getPchStartContentDownload(Id storageAreaId){
		if(PCH.isRunning)
		{
			String instance = (storageAreaId == null) ? "Area not set" :
				"Area:"+storageAreaId.toString();
			Duration startDownload = PCH.lookupDurationByServerCategory("Content Download",
					instance, "Start Download",
					"Duration");
			if (startDownload != null){
				startDownload.start();
				return startDownload;
			}
		}
		return null;
	}
	/**
	 * This method assumes that for PCH purposes each GetContentState is only associated with one
	 * storage area since GetContentState has the underlying assumption that there is only a
	 * single content area.
	 */
	private static Duration getPchDownloadRead(GetContentState state){
		// Brackets the read in getContent, including the single retry after a failed read.
		if(PCH.isRunning)
		{
			Duration downloadRead = PCH.lookupDurationByServerCategory("Content Download",
					getAreaString(state), "Download Read",
					"Duration");
			if (downloadRead != null){
				downloadRead.start();
				return downloadRead;
			}
		}
		return null;
	}
	private static Duration getPchDownloadClose(GetContentState state){
		if(PCH.isRunning)
		{
			Duration closeDownload = PCH.lookupDurationByServerCategory("Content Download",
					getAreaString(state), "Download Close",
					"Duration");
			if (closeDownload != null){
				closeDownload.start();
				return closeDownload;
			}
		}
		return null;
	}
	private static Duration getPchContinueContentDownload(GetContentState state){
		// Times the reconnect of an expired or closed stream at the start of a resumed request.
		if(PCH.isRunning)
		{
			Duration reconnectDuration = PCH.lookupDurationByServerCategory(
					"Content Download", getAreaString(state),
					"Reconnect Stream",
					"Duration");
			if (reconnectDuration != null){
				reconnectDuration.start();
				return reconnectDuration;
			}
		}
		return null;
	}
	/**
	 * This method assumes that for PCH purposes each GetContentState is only associated with one
	 * storage area since GetContentState has the underlying assumption that there is only a
	 * single content area.
	 */
	private static void incrPchBytesRead(int bytes, GetContentState state){
		// Zero and negative counts, such as the -1 that marks end of stream, are not recorded.
		if(PCH.isRunning && bytes > 0)
		{
			Event downloadBytes = PCH.lookupEventByServerCategory("Content Download", getAreaString(state),
					"Area Download Bytes");
			if (downloadBytes != null){
				downloadBytes.recordEvent(bytes);
			}
		}
	}
	/**
	 * Builds the PCH instance name "Area:<id>", falling back to "Area not set" when the state, its
	 * content area or the area id is null.
	 */
	private static String getAreaString(GetContentState state){
		Id areaId = null;
		if(null!=state){
			BaseContentArea area = state.getContentArea();
			if(null!=area){
				areaId = area.getStorageAreaId();
			}
		}
		String instance = (areaId == null) ? "Area not set" :
			"Area:"+areaId.toString();
		return instance;
	}
	private static void stopDuration(Duration d)
	{
		// Null-safe so callers can stop whatever the getPch helpers returned, including null when
		// PCH is off.
		if(d!=null)
			d.stop(true);
	}
	/**
	 * Record content download rate to PCH based on global and area.
	 */
	private static void pchRecordContentDownloadRate(Id storageAreaId, long bytes, long dur)
	{
		// Returns before any lookup when PCH is off, so the meters below are only used while it
		// runs.
		if(!PCH.isRunning)
			return;

		Event areaBytes = PCH.lookupEventByServer("Content Download","Server Download Bytes");
		AveragingMeter meter = PCH.lookupAveragingMeterByServer("Content Download","Server Download Rate - bytes per ms",
				AveragingMeter.MeterType.SMA,0L);
		String instance = (storageAreaId == null) ? "Area not set" :
			"Area:"+storageAreaId.toString();
		AveragingMeter areaMeter = PCH.lookupAveragingMeterByServer("Content Download",instance,
			"Area Download Rate - bytes per ms",AveragingMeter.MeterType.SMA,0L);

		// Global bytes down meter
		if (bytes > 0)
			areaBytes.recordEvent((int)bytes);

		// record download rate to the global and area
		if(dur<=0)
			dur=1;
		// A zero or negative duration has already been raised to 1 ms, so there is no division by
		// zero. Integer division truncates: 1,048,576 bytes in 200 ms gives 5242 bytes/ms. A
		// bytesRead of -1 yields -1, which is clamped to 0 below.
		long averageByBytes = bytes/dur;
		if(logger.isDetailTraceEnabled())
			logger.traceDetail("GetContent: retrieved "+bytes+" bytes in "+dur +"(ms).  Download rate: "+ averageByBytes+"(bytes/ms)");
		if(averageByBytes < 0)
			averageByBytes = 0;
		meter.recordValue(averageByBytes);
		areaMeter.recordValue(averageByBytes);
	}

	/**
	 * Serves one chunk into response. It resolves the state from the map, by reconnecting, or via
	 * startNewRequest; settles the offset and chunk size; reads with one retry; then either
	 * re-registers the state and builds the next cookie, or closes the stream and returns a null
	 * cookie. acceptCompressed only counts on a first request, since a resumed one takes the flag
	 * from the cookie.
	 */
	public static void getContent(ContentRequest request, boolean acceptCompressed, ContentResponse response)
	{
		GetContentState state = null;
		Map cookieMap = null;
		boolean isLog = logger.isDetailTraceEnabled();
		Duration pchDownloadDurationForServer = getPchContentDownloadDuration();
		Duration pchDownloadDurationForSA = null;
		// Start time for the rate recorded by pchRecordContentDownloadRate at the end.
		long putContentStartTime = System.currentTimeMillis();

        long offset = 0L;

		String cookie = request.getContinueFrom();

		// An empty continuation string is treated like none, so the call starts a fresh retrieval.
		if ((null != cookie) && (0 == cookie.length()))
		{
			cookie = null;
		}

		ServerCallContext svrContext = CallState.getCallContext();
        boolean isServerComm = svrContext.isServerComm();
		Id stateId = null;

		if (null != cookie)
		{
			cookieMap = GetContentHandler.decodeCookie(cookie);

			// Only presence matters: any value under "comp" turns compressed delivery on, and its
			// absence turns it off even if the caller passed true.
			String compStr = GetContentHandler.getOptionalValue(cookieMap, GetContentHandler.PARAM_COMPRESSED);
			acceptCompressed = (compStr != null);

			String stateIdStr = GetContentHandler.getOptionalValue(cookieMap,GetContentHandler.PARAM_ID);

			if (stateIdStr != null)
			{
				// The id is kept even when no state is found below, so startNewRequest rebuilds
				// the state under the same id and the cookie stays usable when the follow-up lands
				// on another server.
				stateId = new Id(stateIdStr);

				synchronized (mapIdToState)
				{
					// Removed rather than read so this request owns the state; it is put back near
					// the end only if more content remains.
					state = mapIdToState.remove(stateIdStr);
				}
			}

			// An offset is required in any cookie: a missing or empty value throws through
			// getRequiredValue, and a non-numeric one throws NumberFormatException from
			// Long.parseLong.
			offset = Long.parseLong(GetContentHandler.getRequiredValue(cookieMap, GetContentHandler.PARAM_OFFSET, cookie));

			if (null != state)
			{
				state.updateLastAccessed();

				// The state remembers the user that started the retrieval; a different user
				// presenting the same cookie is refused.
				if (false == state.validateUser())
				{
					EngineRuntimeException ex = new EngineRuntimeException(ExceptionCode.E_ACCESS_DENIED,
							null, ExceptionContext.CONTENT_UNEXPECTED_USER, null);
					logger.logError(ex);
					throw ex;
				}

				// Only check the TTL here; the stream is reconnected if it has expired.
				if (false == state.isValid(false))
				{
					// This request is for a previously valid state that timed out.
					if (PCH.isRunning)
					{
						// isValid(false) also returns false for a closed stream, such as one
						// closed by registerState or after a failed read, so such states are
						// reconnected here too and counted under this event.
						Event contentReconnectEvent = PCH.lookupEventByServer(state.getContentArea().getStorageArea().get_DisplayName(),
								"Content Retrieval Reconnects Due to Expired TTL Stream");
						contentReconnectEvent.recordEvent();
					}
					logger.traceDetail("GetContentState expired, reconnecting: " + state);

					if (null != request.getStartOffset())
					{
						// Use the offset provided by the client.
						offset = request.getStartOffset();
					}
					pchDownloadDurationForSA = getPchDownloadDurationForSA(state);
					Duration continueDownload = getPchContinueContentDownload(state);
					// Reopens at the chosen offset without counting a first access; the read
					// further down still calls setOffset, which returns at once when the offsets
					// already match.
					state.reconnectInputStream(offset, false, null);
					stopDuration(continueDownload);
				}
			}
		}

		if (null != request.getStartOffset())
		{
			// The client specified an offset.  This always takes precedence over a value specified in the cookie.
			offset = request.getStartOffset();
		}

		int maxBytes = 0;

		if (null != request.getMaxBytes())
		{
			maxBytes = request.getMaxBytes();
		}

		// The configured limit is in kilobytes. A requested maxBytes of 0, a negative one or one
		// above the limit falls back to the limit: with the default, 5,000,000 becomes 1,048,576.
		int maxBytesLimit = ContentConfigHelper.getIntValue(GCDAttributeId.INLINE_CONTENT_RETRIEVAL_LIMIT, DEFAULT_CHUNK_SIZE) * 1024;

		if ((maxBytes > maxBytesLimit) || (maxBytes <= 0))
		{
			maxBytes = maxBytesLimit;
		}

		// No reusable state: a first request, a cookie without an id, or an id this server does
		// not hold.
		if (null == state)
		{
			// One-element array used as an out parameter so startNewRequest can hand back the
			// per-area Duration alongside the state it returns.
			Duration durationHolder[] = new Duration[1];
			// Start new retrieval (only happens on first request or second request, since
			// second request may be serviced on a different server)

			state = GetContentHandler.startNewRequest(request, acceptCompressed, response, offset, stateId, isServerComm, durationHolder);

            // assigning pchDownloadDurationForSA
            pchDownloadDurationForSA = durationHolder[0];

			if (null == cookie)
			{
				// First request: start a new cookie at the state's offset.
				cookieMap = new HashMap();
                // The state was opened at offset, so the request's start offset, or 0, carries
                // into the new cookie.
                offset = state.getOffset();
			}

			// When a cookie was given, cookieMap is its decoded form and the id written here
			// equals the cookie's id, because startNewRequest reuses it.
			cookieMap.put(GetContentHandler.PARAM_ID, state.getStateId());

			if (isLog)
			{
				logger.traceDetail("GetContentHandler: starting retrieval on this server for " + state + "; maxBytes=" + maxBytes);
			}
		}
		else
		{
			if (isLog)
			{
				logger.traceDetail("GetContentHandler: continuing retrieval on same server for " + state
						+ "; new offset=" + offset + "; maxBytes=" + maxBytes);
			}
			// A reconnect above already started the area Duration; one is only started when that
			// did not happen.
			if(pchDownloadDurationForSA == null)
				pchDownloadDurationForSA = getPchDownloadDurationForSA(state);
		}

		// Take remaining data into consideration as edge case when we're reading
		// the very last chunk of data and need to slim down the number of data returned.
		// It's only available if the state knows expected read size.
		if (state.getExpectedReadSize() > 0)
		{
			// Predetermine if the caller's offset goes beyond the end of the stream...
			if (offset > state.getExpectedReadSize())
			{
				// Example: expected size 2500 and offset 3000 clamps offset to 2500, which leaves
				// 0 bytes and a zero-length request.
				offset = state.getExpectedReadSize();
			}
			// In case can predetermine remaining data...
			long dataLeft = (state.getExpectedReadSize() - offset);
			// Example: expected 2500, offset 2048 and maxBytes 1,048,576 give dataLeft 452, so
			// only 452 bytes are requested. The cast keeps the value because dataLeft is below
			// maxBytes, an int.
			if (dataLeft < maxBytes)
			{
				if (isLog)
				{
					logger.traceDetail("GetContentHandler: Adjusting max data returned from "
							+ maxBytes + " to remaining data available: " + dataLeft
							+ " based on requested offset: " + offset + ".  Last offset returned was " + state.getOffset());
				}
				maxBytes = (int)dataLeft;
			}
		}

		// Allocated at the final chunk size; a short read is trimmed below.
		byte[] buffer = new byte[maxBytes];
		int bytesRead = 0;
		Duration downloadRead = getPchDownloadRead(state);
		try{
			if(maxBytes == 0)
			{
				// Request for no data...don't read anything.
				bytesRead = -1;
				// The stream still moves to offset so the end-of-data checks below compare the
				// right position; the -1 then follows the same path as a read at end of stream.
				state.setOffset(offset);
			}
			else
			{
				// read may reopen an expired stream, moves to offset, and fills the buffer until
				// it is full or the stream ends.
				bytesRead = state.read(buffer, offset, buffer.length);
			}

		}catch (EngineRuntimeException ert){
			// If we fail to read, then try to reset the stream and re-read.
			// Only do when we were not reading the first segment though.
			if (ert.getExceptionCode() == ExceptionCode.CONTENT_CA_READ_FAILED && offset > 0)
			{
				if (logger.isDetailTraceEnabled())
				{
					logger.traceDetail("Unable to read content for " + state + " at offset=" + offset
							+ ".  Resetting stream and trying again due to error: " + ert.getLocalizedMessage());
				}
				// Try to close current input stream since will get replaced below.
				try
				{
					// read closes the stream itself when a read throws, in which case closeStream
					// just returns; any other close error is only traced.
					state.closeStream();
				}
				catch (Exception e)
				{
					logger.traceDetail("Unable to close stream before attempt to reconnect: " + e);
				}
				// Reconnect to refresh the input stream at the requested offset.
				state.reconnectInputStream(offset, false, null);

				// Try to read again
				bytesRead = state.read(buffer, offset, buffer.length);
			}
			else
			{
				// Other errors, and any failure on the first segment, propagate unchanged.
				throw ert;
			}
		}
		stopDuration(downloadRead);
		incrPchBytesRead(bytesRead,state);
		// bytesRead is -1 only when nothing was read and the stream was at its end, or when zero
		// bytes were requested.
		if (bytesRead < 0)
		{
			// Nothing left to read...check for expected size mismatch for paranoia's sake.
			if (state.getExpectedReadSize() > 0 && state.getOffset() != state.getExpectedReadSize())
			{
				throw new EngineRuntimeException(ExceptionCode.CONTENT_CA_READ_FAILED,
						new Object[] { state.getObjectAddress().getObjectId() },
						ExceptionContext.CONTENT_READ_INCORRECT_NUM_BYTES,
						new Object[] { String.valueOf(state.getExpectedReadSize()), String.valueOf(state.getOffset()) });
				}

			// Handle case where object is empty by indicating nothing to return.
			buffer = ContentOperations.EMPTY_BUFFER;
		}
		else if (bytesRead < buffer.length)
		{
			// Make sure we only return the actual bytes read
			byte temp[] = new byte[bytesRead];
			// Example: a 1,048,576-byte buffer that received 300 bytes is copied into a 300-byte
			// array, so the client gets no padding.
			System.arraycopy(buffer, 0, temp, 0, bytesRead);
			buffer = temp;
		}

		// A state closed by a failed read or an expiry still has content left; refreshing
		// lastAccessed restarts its idle clock in isExpired.
		if (false == state.isOpen())
		{
			// The stream was closed before all expected content was read.
			if (state.getExpectedReadSize() > 0 && state.getOffset() != state.getExpectedReadSize())
			{
				logger.traceDetail("State was closed underneath us by reaper thread or TTL expiration. " + state);
				state.updateLastAccessed();
			}
		}

		// Captured before the branch below, which replaces it when the size turns out to be
		// unknown. The branch keeps the retrieval open only when the read was not an end-of-stream
		// result, no end was seen, and the offset has not reached a known size.
		long totalSize = state.getExpectedReadSize();

		// Generate a cookie and register the InputStream if needed!
		if (bytesRead >= 0 && !state.getEOF() &&
				(state.getExpectedReadSize() <= 0 || state.getOffset() < state.getExpectedReadSize()))
		{
			if (state.shouldClose())
			{
				// The FCP stream asks to be closed even though content remains; the cookie is still returned.
				logger.traceDetail("GetContentHandler: closing stream with remaining content to retrieve as directed by FCP.");
				Duration downloadClose = getPchDownloadClose(state);
	    		state.closeStream();
	    		stopDuration(downloadClose);
			}

			// Remember input stream for next request from this client.
			synchronized (mapIdToState)
			{
				// Re-registered even when the stream was just closed; the next request then fails
				// isValid(false) and reconnects at the cookie offset.
				mapIdToState.put(state.getStateId(), state);
			}

			// The cookie carries the position after this read: after 1,048,576 bytes from offset 0
			// it holds 1048576.
			cookieMap.put(GetContentHandler.PARAM_OFFSET, state.getOffset());
            if(state.getReturningCompressed())
            {
                // getContent only checks that this key is present when it reads the cookie back.
                cookieMap.put(GetContentHandler.PARAM_COMPRESSED, "yes");
            }
			// Produces text such as "id=...;offset=1048576;", with keys in the map's iteration
			// order.
			cookie = GetContentHandler.encodeCookie(cookieMap);

			if (logger.isDetailTraceEnabled())
			{
				logger.traceDetail("GetContentHandler: returning " + bytesRead + " bytes for " + state);
			}
		}
		else
		{
			// A null cookie tells the client the retrieval is complete; the state is not put back
			// into the map.
			cookie = null;

			// Close the stream now that all content has been read.
  			Duration downloadClose = getPchDownloadClose(state);
			state.closeStream();
			stopDuration(downloadClose);

			// Check for expected size mismatch for paranoia's sake.
			if (state.getExpectedReadSize() > 0 && state.getOffset() != state.getExpectedReadSize())
			{
				throw new EngineRuntimeException(ExceptionCode.CONTENT_CA_READ_FAILED,
						new Object[] { state.getObjectAddress().getObjectId() },
						ExceptionContext.CONTENT_READ_INCORRECT_NUM_BYTES,
						new Object[] { String.valueOf(state.getExpectedReadSize()), String.valueOf(state.getOffset()) });
			}

			// For content of unknown size the final offset is the size. setExpectedReadSize only
			// replaces an uncomputed or -2 value, so any other cached negative stays in the state.
			if (totalSize < 0)
			{
				// If total size not determinable, then assume offset is total size.
				totalSize = state.getOffset();
				state.setExpectedReadSize(totalSize);
			}
			if (logger.isDetailTraceEnabled())
			{
				logger.traceDetail("GetContentHandler: completed reading content for " + state);
			}
		}

		// Add Outgoing content size to PCH
		if (PCH.isRunning && bytesRead > 0)
		{
			// Size is reported in kilobytes, rounded half up: 1536 bytes becomes 2.
			Event contentRetrievedEvent = PCH.lookupEventByServer(state.getContentArea().getStorageArea().get_DisplayName(),
					"Content Retrieved Size");
			contentRetrievedEvent.recordEvent((int) Math.round(bytesRead/1024d));

			// Save the content size (in kb) into the PCHContext for later aggregation for request
			// logging.
			PCHContext pc = DomainContext.getCurrentPCHContext();
			if(pc!=null){
				pc.getDownloadContentSizeMeter().setValue(Math.round(bytesRead/1024d));
			}
		}

		// Both stops accept null, covering PCH being off and an area Duration that was never
		// started.
		stopDuration(pchDownloadDurationForServer);
		stopDuration(pchDownloadDurationForSA);
		long pchElapsed = System.currentTimeMillis() - putContentStartTime;
		// A bytesRead of -1 is passed as is; pchRecordContentDownloadRate then skips the byte
		// event and clamps the rate to 0.
		pchRecordContentDownloadRate(state.getContentArea().getStorageAreaId(),bytesRead, pchElapsed);
		ConnectionImpl conn = svrContext.getConnection();
		// When called from WSI, pass the naming context factory on to the connection
		if (svrContext.isCalledFromWSI())
		{
			// The naming environment comes from the call context; if it cannot be read, the error
			// is only traced and the connection is left unchanged.
			Context ctx = CallState.getCallContext().getContext();
			Hashtable env = null;
			try
			{
				env = ctx.getEnvironment();
			}
			catch (Exception e)
			{
				if (logger.isDetailTraceEnabled())
				{
					logger.traceDetail("Failed to get environment from the naming context. Exception: " + e.getMessage());
				}
			}
			if (env != null)
			{
				// java.naming.factory.initial is the standard JNDI initial context factory key;
				// only a non-empty value is forwarded, as one key=value string.
				String ctxFactory = (String) env.get("java.naming.factory.initial");
				if (ctxFactory != null && ctxFactory.length() > 0)
				{
					String propStr = "java.naming.factory.initial=" + ctxFactory;
					conn.setParameter(ConfigurationParameter.EJB_CONTEXT_PROPERTIES, propStr);
				}
			}
		}
		// The client stream carries this chunk, the next cookie (null when done) and the total
		// size, so the client can ask for the next chunk with that cookie.
		ClientInputStream input = new ClientInputStream(conn, state.getObjectAddress(),
				state.getSeqNo(), cookie, buffer, totalSize);

		response.setClientInputStream(input);
		response.setRetrievalName(state.getRetrievalName());
        response.setIsCompressed(state.getReturningCompressed());
	}

   /**
    * Starts a new content retrieval for the given request.
    */
	private static GetContentState startNewRequest(ContentRequest request, boolean acceptCompressed,
            ContentResponse response, long offset, Id stateId, boolean isServerComm, Duration[] durationHolder)
	{
		// Locates the requested element and opens a new GetContentState for it, sweeping expired
		// states first when the interval has passed. A null stateId means a brand-new retrieval
		// with a fresh id and first-access handling; a non-null one continues a cookie issued
		// elsewhere.
		boolean isLog = logger.isDetailTraceEnabled();
		Duration locateContent = getPchLocateContent();

		// Interval configured in seconds: the default 10 gives 10000 ms between sweeps.
		long cleanupExpiredStatesInterval = ConfigValueLookup.getValueAsLong("Content.StateCleanupIntervalSeconds", 10L) * 1000L;

		long curTime = System.currentTimeMillis();
		// Sweeps only run when a new retrieval starts here, so with none arriving, expired states
		// stay in the map until the next one.
		if ((curTime - cleanupExpiredStatesLastRunTime) > cleanupExpiredStatesInterval)
		{
			cleanupExpiredStatesLastRunTime = curTime;
			cleanupExpiredStates();
		}

		Id objId = request.getObjectReference().getObjectId();
		boolean firstAccess = false;

		if (null == stateId)
		{
			if (isLog)
			{
				logger.traceDetail("GetContentHandler: beginning new retrieval for " + objId
						+ "; seqNo=" + request.getElementSequenceNumber() + "; offset=" + offset);
			}

			stateId = Id.createId();
			// firstAccess goes to the retrieve call; a retrieval continued from another server
			// leaves it false.
			firstAccess = true;
		}
		else
		{
			if (isLog)
			{
				logger.traceDetail("GetContentHandler: continuing retrieval started on"
						+ " different server for " + objId + "; seqNo="
						+ request.getElementSequenceNumber() + "; offset=" + offset);
			}
		}

		// For server-to-server calls, use the retrieval information passed in with the request
		BaseContentArea ca = null;
		ContentElementInfo cei = null;
		String retrievalName = null;
		Boolean isUpgradedObj = false;
		byte[] referralBlob = null;
		Date createDate = null;
		Date dateContentLastAccessed = null;

		ContentElementInfoData ceiData = request.getContentElementInfoData();
		// Server-to-server requests carry the element's storage and retrieval details, so no
		// object fetch is needed; the create and last-accessed dates are then simply the current
		// time.
		if (isServerComm && ceiData != null)
		{
			Id osId = new Id(request.getObjectReference().getObjectStoreIdentity());
			ca = ContentStorage.getContentArea(osId, ceiData.getStorageAreaId(), null);
			cei = ContentElementInfo.fromCeiData(ceiData,
					request.getElementSequenceNumber());
			retrievalName = ceiData.getRetrievalName();
			isUpgradedObj = ceiData.getIsUpgradedObject();
			referralBlob = ceiData.getReferralBlob();

			createDate = new Date();
			dateContentLastAccessed = new Date();
		}
		else
		{
			// Fetch the object's content elements to locate the requested element.
			PropertyFilter filter = new PropertyFilter();
			// Limits the fetch to the element list and the element fields read below.
			filter.addIncludeProperty(1, null, null, "ContentElements", null);
			filter.addIncludeProperty(1, null, null, "RetrievalName", null);
			filter.addIncludeProperty(1, null, null, "ContentSize", null);
			filter.addIncludeProperty(1, null, null, "ElementSequenceNumber", null);

			IndependentlyPersistableObjectImpl obj = (IndependentlyPersistableObjectImpl)
				IndependentClassRetriever.getObject(request.getObjectReference(), filter, null, null, true, false);
			ContentTransferImpl ctMatch = null;

			ContentElementList ceList = (ContentElementList)obj.getProperties().getDependentObjectListValue("ContentElements");

			// A sequence number takes precedence over an item index. Only ContentTransferImpl
			// elements are compared, and the first whose internal sequence number equals the
			// requested one wins.
			if (null != request.getElementSequenceNumber())
			{
				Integer seqNo = request.getElementSequenceNumber();

				if (null != ceList)
				{
					Iterator iter = ceList.iterator();

					while (iter.hasNext())
					{
						ContentElement ce = (ContentElement)iter.next();

						if (ce instanceof ContentTransferImpl)
						{
							ContentTransferImpl ct = (ContentTransferImpl)ce;

							if (seqNo.equals(ct.getInternalSequenceNumber()))
							{
								ctMatch = ct;
								break;
							}
						}
					}
				}

				// Also thrown when the object has no content element list.
				if (null == ctMatch)
				{
					throw new EngineRuntimeException(ExceptionCode.CONTENT_GC_CANNOT_FIND_SEQUENCE_NUMBER,
							seqNo);
				}
			}
			else
			{
				// Neither a sequence number nor an index was given; this is reported as a missing
				// sequence number with the text "null".
				if (null == request.getItemIndex())
				{
					throw new EngineRuntimeException(ExceptionCode.CONTENT_GC_CANNOT_FIND_SEQUENCE_NUMBER,
							"null");
				}

				int index = request.getItemIndex();
				int maxSize = 0;

				if (null != ceList)
				{
					maxSize = ceList.size();
				}

				// Valid indexes run from 0 to size - 1: with 3 elements, index 3 throws with {3,
				// 3}, and a missing list gives size 0, so any index fails.
				if ((index < 0) || (index >= maxSize))
				{
					throw new EngineRuntimeException(ExceptionCode.CONTENT_GC_CANNOT_FIND_INDEX_NUMBER,
							new Object[] { index, maxSize });
				}

				ContentElement ce = (ContentElement)ceList.get(index);

				// Any element that is not a ContentTransferImpl is rejected with this error.
				if (false == ce instanceof ContentTransferImpl)
				{
					throw new EngineRuntimeException(ExceptionCode.CONTENT_GC_INDEX_NOT_CONTENT_TRANSFER,
							index);
				}

				ctMatch = (ContentTransferImpl)ce;
			}

	    	// The storage area and location come from the object, not the element, so every
	    	// element of one object resolves to the same content area.
	    	Id osId = obj.getObjectStore().getObjectId();
	    	Id saId = obj.getInternalStorageAreaId();
	    	String storageLocation = obj.getInternalStorageLocation();

	    	ca = ContentStorage.getContentArea(osId, saId, storageLocation);

	    	isUpgradedObj = ContentOperations.isUpgradedObject(obj);
	    	referralBlob = obj.getInternalReferralBlob();
	    	cei = ContentElementInfo.fromContentElement(ctMatch);
			retrievalName = ctMatch.getInternalRetrievalName();

			// needed for updating access times
			createDate = obj.getInternalCreateDate();
			dateContentLastAccessed = obj.getInternalDateContentLastAccessed();
		}

		// Counts each located element under the storage area's display name.
		if (PCH.isRunning)
		{
			Event ceRetreivedEvent = PCH.lookupEventByServer(ca.getStorageArea().get_DisplayName(),
					"Content Elements Retrieved");
			ceRetreivedEvent.recordEvent();
		}
		stopDuration(locateContent);
		Duration downloadStart = getPchStartContentDownload(ca.getStorageAreaId());
		// Handed back through the out parameter; getContent stops it once the response is built.
		durationHolder[0] = getPchDownloadDurationForSA(ca.getStorageAreaId());

		// A null stream makes the constructor open one at offset through reconnectInputStream.
		GetContentState state = new GetContentState(stateId, ca, (RepositoryIdentity)request.getObjectReference(),
				isUpgradedObj, referralBlob, createDate, dateContentLastAccessed, cei, retrievalName,
				offset, null /* Input Stream */, firstAccess, acceptCompressed, isServerComm);

		stopDuration(downloadStart);
		return state;
	}

	/**
	 * Registers an already open stream for an element and returns its first cookie, so a caller
	 * holding a stream can hand out a continuation without going through getContent. The cookie
	 * carries the new state id and the given offset, and no compressed flag, because the state is
	 * built with acceptCompressed false.
	 */
	protected static String registerState(BaseContentArea ca, RepositoryIdentity parent,
			boolean isUpgradedObject, ContentTransferImpl ct, InputStream input, long offset)
	{
		// Create a cookie and register the given InputStream rather than creating one
		// from scratch via ContentOperations.retrieve()

		GetContentState state = new GetContentState(Id.createId(), ca, parent, isUpgradedObject, null, null, null,
				ContentElementInfo.fromContentElement(ct), ct.getInternalRetrievalName(),
				offset, input, false, false, false);

		// When the call context disallows keeping streams open, the stream is closed but the state
		// is still registered; the first getContent with this cookie then reconnects it.
		if (!CallState.getCallContext().getCanOptimizeContentOperations())
		{
			state.closeStream();
		}

		// Remember input stream for next request from this client.
		synchronized (mapIdToState)
		{
			mapIdToState.put(state.getStateId(), state);
		}

		Map cookieMap = new HashMap();
		cookieMap.put(GetContentHandler.PARAM_ID, state.getStateId());
		cookieMap.put(GetContentHandler.PARAM_OFFSET, state.getOffset());

		return GetContentHandler.encodeCookie(cookieMap);
	}

	/**
	 * A cookie with only an offset: getContent decodes it, finds no id and starts a new retrieval
	 * from 0, unless the request gives its own start offset.
	 */
	protected static String getUnregisteredContinuationCookie()
	{
		return "offset=0";
	}

	/**
	 * Parses "name=value;" pairs into a map. StringTokenizer skips empty tokens, so a trailing ';'
	 * or ";;" is harmless; each pair splits at its first '=' and both sides are trimmed. A pair
	 * without '=' or with an empty name or value throws CONTENT_CA_INVALID_COOKIE, and a repeated
	 * name keeps its last value. Example: " offset = 2048 ;id=abc" gives {offset=2048, id=abc}.
	 */
	public static Map decodeCookie(String cookie)
	{
		Map  map = new HashMap();
		StringTokenizer  st = new StringTokenizer(cookie, ";");

		for (int countTokens = st.countTokens(); 0 < countTokens; --countTokens)
		{
			String nameValue = st.nextToken();
			int pos = nameValue.indexOf('=');

			if (-1 == pos)
			{
				// Has no equals sign
				throw new EngineRuntimeException(ExceptionCode.CONTENT_CA_INVALID_COOKIE,
						new Object[] { cookie },
						ExceptionContext.CONTENT_CA_COOKIE_MISSING_EQUALS,
						new Object[] { nameValue });
			}

			String  name  = nameValue.substring(0, pos).trim();
			String  value = nameValue.substring(pos + 1).trim();

			if ((0 == name.length()) || (0 == value.length()))
			{
				// Has empty name or value
				throw new EngineRuntimeException(ExceptionCode.CONTENT_CA_INVALID_COOKIE,
						new Object[] { cookie },
						ExceptionContext.CONTENT_CA_COOKIE_EMPTY_NAME_VALUE,
						new Object[] { nameValue });
			}

			map.put(name,  value);
		}

		return  map;
	}

	/**
	 * Writes every entry as key=value followed by ';', using each key's and value's string form,
	 * so decodeCookie reads the result back. An empty map gives an empty string, which getContent
	 * treats as no cookie.
	 */
	protected static String encodeCookie(Map map)
	{
		StringBuffer  sb   = new StringBuffer(1024);
		Iterator      iter = map.entrySet().iterator();

		while (iter.hasNext())
		{
			Map.Entry  entry = (Map.Entry)iter.next();

			sb.append(entry.getKey());
			sb.append('=');
			sb.append(entry.getValue());
			sb.append(';');
		}

		return sb.toString();
	}

	/**
	 * Returns the value, or throws CONTENT_CA_COOKIE_MISSING_PARAM naming the whole cookie and the
	 * key; an empty value counts as missing.
	 */
	protected static String getRequiredValue(Map params, String name, String cookie)
	{
		String  value = GetContentHandler.getOptionalValue(params, name);

		if ((null != value) && (0 != value.length()))
		{
			return value;
		}

		throw new EngineRuntimeException(ExceptionCode.CONTENT_CA_COOKIE_MISSING_PARAM,
				new Object[] { cookie, name });
	}

	/**
	 * Expects String values, as produced by decodeCookie, and returns null when the key is absent.
	 */
	protected static String getOptionalValue(Map params, String name)
	{
		return (String)params.get(name);
	}

	/**
	 * Removes every state whose isExpired() is true and closes its stream. Entries are removed
	 * under the map lock but closed after it is released, so slow closes do not hold up other
	 * requests. A failed close is logged as a warning, and the remaining states are still closed.
	 */
	private static void cleanupExpiredStates()
	{
		boolean  isLog = logger.isDetailTraceEnabled();

		// Collect expired states under the lock, then close them outside of it.
		List expiredStates = new ArrayList();

		synchronized (mapIdToState)
		{
			Iterator  iter = mapIdToState.entrySet().iterator();

			while (iter.hasNext())
			{
				Map.Entry     entry = (Map.Entry)iter.next();
				GetContentState  state = (GetContentState)entry.getValue();

				if (state.isExpired())
				{
					iter.remove();
					expiredStates.add(state);
				}
			}
		}

		Iterator iter = expiredStates.iterator();

		while (iter.hasNext())
		{
			GetContentState  state = (GetContentState)iter.next();

			try {
				if (PCH.isRunning)
				{
					// Only states with content left are kept in the map, so an expired one is
					// counted as an abandoned retrieval.
					Event contentRetrievalAbandonedEvent = PCH.lookupEventByServer(state.getContentArea().getStorageArea().get_DisplayName(),
							"Content Retrieval Request Abandoned");
					contentRetrievalAbandonedEvent.recordEvent();
				}
				state.closeStream();
				if (isLog)
				{
					logger.traceDetail("GetContentHandler.cleanupExpiredStates: Closed expired state: " + state);
				}
			}
			catch (EngineRuntimeException e)
			{
				logger.warn("GetContentHandler.cleanupExpiredStates: Failed removing expired state: " + state, e);
			}
		}
	}

	/**
	 * Holds one retrieval between requests: where the element is stored, its metadata, the open
	 * stream, the offset reached, the cached expected size and the starting user. Its methods keep
	 * lastOffset equal to the bytes consumed from the delivered stream and set callInProgress
	 * around stream work, so isExpired does not report a state as idle in the middle of a call.
	 */
	private static class GetContentState
	{
        /**
         * Read once when the class loads; when false, an unknown size is never looked up from the
         * stream.
         */
        private static boolean getSizeFromFixedContentInputStreamEnabled = ConfigValueLookup
                .getValueAsBoolean("Content.GetSizeFromFixedContentInputStreamEnabled", true);

		/**
		 * Idle limit for isExpired, configured in seconds: the default 30 gives 30000 ms.
		 */
		private int                        TTL_MSEC = ConfigValueLookup.getValueAsInt("Content.GetContentStateIdleTTLSeconds", 30) * 1000;
		private float                      TTL_AFFINITY_MULTIPLIER = ConfigValueLookup.getValueAsFloat("Content.StreamAffinityDownloadTTLMultiplier", 2.5F);
		private Id                         stateId;
		private BaseContentArea            contentArea;
		private RepositoryIdentity         objId;
		private boolean                    isUpgradedObject;
		private ContentElementInfo         cei;
		private byte[]                     referralBlob;
		private Date                       createDate;
		private String                     retrievalName;
		private InputStream                input;
		/**
		 * Position in the delivered bytes, which are the decoded content unless compressed or
		 * server-to-server delivery is in use.
		 */
		private long                       lastOffset;
		/**
		 * User taken from the call context at construction; validateUser compares later callers to
		 * it.
		 */
		private SecurityId                 userSid;

		private long                       lastAccessed = System.currentTimeMillis();
		/**
		 * True while the state works on its stream; isExpired never reports expiry while it is
		 * set.
		 */
		private boolean                    callInProgress;
		/**
		 * Set by read once the stream has reported its end.
		 */
		private boolean                    eof = false;

		/**
		 * Null until getExpectedReadSize computes it; a negative value means the size is unknown.
		 */
		private Long                       expectedReadSize = null;
		private boolean                    returningCompressed = false;
		private boolean                    isServerCommRequest = false;

		protected GetContentState(Id stateId, BaseContentArea ca, RepositoryIdentity objId,
				boolean isUpgradedObject, byte[] referralBlob, Date createDate, Date dateContentLastAccessed,
				ContentElementInfo cei, String retrievalName, long offset, InputStream input,
				boolean firstAccess, boolean acceptCompressed, boolean isServerCommRequest)
		{
			this.stateId = stateId;
			this.contentArea = ca;
			this.objId = objId;
			this.isUpgradedObject = isUpgradedObject;
			this.cei = cei;
			this.referralBlob = referralBlob;
			this.createDate = createDate;
			this.retrievalName = retrievalName;
			this.userSid = CallState.getCallContext().getSecurityContext().getCurrentUserSid();
			this.lastOffset = offset;
			this.isServerCommRequest = isServerCommRequest;
			// Stored compressed bytes are passed through only for unencrypted content; otherwise
			// the client gets decoded bytes even when it accepts compression.
			if(acceptCompressed)
			{
				this.returningCompressed = cei.isCompressed() && !cei.isEncrypted();
			}

			if (logger.isDetailTraceEnabled() && offset == 0)
			{
				logger.traceDetail("GetContentHandler: Beginning retrieval of objId="
							+ objId + "; seqNo=" + cei.getElementSeqNo() + "; SiS="
                            + cei.isSingleInstanced() + "; encrypted=" + cei.isEncrypted()
                            + "; compressed=" + cei.isCompressed()
                            + "; returning-compressed=" + returningCompressed
							+ "; serverComm=" + isServerCommRequest);
			}

			// Without a given stream the state opens its own at offset; a given stream is wrapped
			// as is and taken to sit at offset, which lastOffset already holds.
			if (null == input)
			{
				this.reconnectInputStream(offset, firstAccess, dateContentLastAccessed);
			}
			else
			{
				this.attachInput(input);
			}
		}
		
		/**
		 * Replaces the stream with a newly retrieved one and leaves lastOffset at offset. For
		 * decoded delivery the stored stream is opened at 0 and wrapped by the element's
		 * decrypting and decompressing stream, since offsets count decoded bytes, and setOffset
		 * then moves forward. For compressed or server-to-server delivery retrieve starts at
		 * offset directly. lastAccessed is refreshed even when retrieval fails.
		 */
		private void reconnectInputStream(long offset, boolean firstAccess, Date dateContentLastAccessed) {
			try
			{
				callInProgress = true;
				if (logger.isDetailTraceEnabled())
				{
					logger.traceDetail("Reconnecting input stream.  lastOffset=" + lastOffset + "; new offset=" + offset);
				}

				ObjectStoreCache osc = ObjectStoreCache.getObjectStoreCache(getObjectStoreId());
				// The retrieve calls need the class id, resolved through the object store's
				// metadata cache from the object's class identity.
				Id classId = osc.getClassInfo(this.objId.getClassIdentity()).getClassId();

                // For non-compressed content retrieval
                if(!this.returningCompressed && !isServerCommRequest)
                {
                    // Retrieve from the start, then reposition to the requested offset
                    InputStream rawInput = ContentOperations.retrieve(contentArea, objId.getObjectId(), classId,
                            isUpgradedObject, createDate, cei, retrievalName, 0, referralBlob, firstAccess, osc,
                            firstAccess, dateContentLastAccessed, false, false);
                    attachInput(cei.getDecryptedDecompressedStream(rawInput, getObjectStoreId()));

                    if(offset != 0)
                    {
                        // Now move back to where we should be
                        this.lastOffset = 0;
                        // lastOffset was just set to 0, so setOffset sees a forward move of offset
                        // bytes and positions, skips or reads forward as the stream allows.
                        setOffset(offset);
                    }
                }
                else
                {
                    // Retrieve directly at the requested offset
					attachInput(ContentOperations.retrieve(contentArea, objId.getObjectId(), classId,
							isUpgradedObject, createDate, cei, retrievalName, offset, referralBlob, firstAccess, osc,
							firstAccess, dateContentLastAccessed, false, false));
                    // Direct retrieval already lands at offset, so no repositioning follows.
                    this.lastOffset = offset;
                }
			}
			finally
			{
				callInProgress = false;
				lastAccessed = System.currentTimeMillis();
			}
		}

		protected Id getObjectStoreId()
		{
			return this.contentArea.getObjectStoreId();
		}

		protected RepositoryIdentity getObjectAddress()
		{
			return this.objId;
		}

		protected int getSeqNo()
		{
			return this.cei.getElementSeqNo();
		}

		protected String getRetrievalName()
		{
			return this.retrievalName;
		}

		protected BaseContentArea getContentArea()
		{
			return this.contentArea;
		}

		protected long getTotalSize()
		{
			return this.cei.getContentSize();
		}

		/**
		 * Returns how many bytes this retrieval should deliver: the content size for decoded
		 * delivery, the on-disk size for compressed or server-to-server delivery. A negative size
		 * may be replaced by size() from a FixedContentInputStream, held directly or inside the
		 * TTL wrapper. The result is cached, so a size unknown on the first call stays unknown
		 * unless setExpectedReadSize replaces it.
		 */
		protected long getExpectedReadSize()
		{
			// Determined once and cached
			if (this.expectedReadSize == null)
			{
                if(!this.returningCompressed && !isServerCommRequest)
                {
                    this.expectedReadSize = this.cei.getContentSize();
                }
                else
                {
    				// Compressed content is returned as stored, so use the on-disk size
                    this.expectedReadSize = this.cei.getSizeOnDisk();
                }

                // Only a negative size is looked up from the stream, and the setting can turn that
                // lookup off.
                if (this.expectedReadSize < 0 && getSizeFromFixedContentInputStreamEnabled)
                {
                    // When possible, try to optimize on size calculation for files
                    if (null != input && input instanceof FixedContentInputStream)
                    {
                        FixedContentInputStream fxi = (FixedContentInputStream)input;

                        if (fxi.sizeSupported())
                        {
                            this.expectedReadSize = fxi.size();
                        }
                    }
                    else if (null != this.input && this.input instanceof TimeToLiveInputStream)
                    {
                        InputStream innerStream = ((TimeToLiveInputStream)this.input).getInnerStream();
                        if (innerStream instanceof FixedContentInputStream)
                        {
                            TimeToLiveInputStream ttlis = (TimeToLiveInputStream)this.input;
                            if (ttlis.sizeSupported())
                            {
                                this.expectedReadSize = ttlis.size();
                            }
                        }
                    }
                }
			}

			return this.expectedReadSize;
		}

		protected void setExpectedReadSize(long size)
		{
			// Replaces only an uncomputed value or -2; any other cached value, including other
			// negatives, is kept.
			if (this.expectedReadSize == null || this.expectedReadSize.longValue() == -2L)
			{
				if (logger.isDetailTraceEnabled())
				{
					logger.traceDetail("GetContentHandler: setting the expected read size to " + size);
				}
				this.expectedReadSize = size;
			}
		}

		// Returns false if the stream is closed, or expired and reconnecting is not allowed.
		protected boolean isValid(boolean allowReconnect)
		{
			// A closed state is invalid whatever allowReconnect says.
			if (false == isOpen())
			{
				return false;
			}

			if (this.input instanceof TimeToLiveInputStream)
			{
				TimeToLiveInputStream  ttlInput = (TimeToLiveInputStream)this.input;

				// An expired TTL stream makes the state invalid when reconnect is not allowed,
				// which is how getContent probes it; read passes true, so a new stream is opened
				// at lastOffset and the state is reported valid.
				if (ttlInput.isExpired())
				{
					if (!allowReconnect)
					{
						return false;
					}

					try
					{
						callInProgress = true;
						ObjectStoreCache osc = ObjectStoreCache.getObjectStoreCache(getObjectStoreId());
						Id classId = osc.getClassInfo(this.objId.getClassIdentity()).getClassId();

                        // For non-compressed content retrieval
                        if(!this.returningCompressed && !isServerCommRequest)
                        {
                            // Reconnect from the start, then skip to the last offset
                            InputStream rawInput;

                            rawInput = ContentOperations.reconnectInputStream(
                                    contentArea, objId.getObjectId(), classId,
                                    isUpgradedObject, createDate, cei, retrievalName,
                                    0, referralBlob, osc, false);
                            attachInput(cei.getDecryptedDecompressedStream(rawInput, getObjectStoreId()));

                            try
							{
								long skipped;

								// One skip call has to cover the whole offset; a shorter skip
								// throws CONTENT_CA_SKIP_FAILED with the wanted and actual counts.
								skipped = this.input.skip(this.lastOffset);

								if (skipped != this.lastOffset)
								{
									throw new EngineRuntimeException(ExceptionCode.CONTENT_CA_SKIP_FAILED,
											new Object[] { Long.valueOf(this.lastOffset), Long.valueOf(skipped) });
								}
							}
							catch (IOException ioe)
							{
								throw new EngineRuntimeException(ioe, ExceptionCode.CONTENT_CA_SKIP_FAILED,
										new Object[] { Long.valueOf(this.lastOffset), Long.valueOf(0) });
							}
                        }
                        else
                        {
							// Reconnect directly at the last offset
							attachInput(ContentOperations.reconnectInputStream(contentArea,
                                    objId.getObjectId(), classId, isUpgradedObject, createDate,
                                    cei, retrievalName, lastOffset, referralBlob, osc, false));
                        }
						return true;
					}
					finally
					{
						callInProgress = false;
						lastAccessed = System.currentTimeMillis();
					}
				}
			}
			// An open stream that is not a TTL stream, or a TTL stream not yet expired, is valid
			// as it stands.
			return true;
		}

		protected boolean isOpen()
		{
			return (null != this.input);
		}

		/**
		 * Example: with the default 30000 ms TTL, a state last used 31 s ago and not in a call is
		 * expired when its input is closed (null) or not a TTL stream; with a TTL stream it is
		 * expired only once that stream also reports expiry.
		 */
		boolean isExpired()
		{
			// Idle past the TTL and not in use; a TTL stream additionally has to report itself expired.
			boolean  lastAccessExpired = ((System.currentTimeMillis() - this.lastAccessed) > this.TTL_MSEC);

			if (lastAccessExpired && !this.callInProgress)
			{
				if (this.input instanceof TimeToLiveInputStream)
				{
					TimeToLiveInputStream  ttlInput = (TimeToLiveInputStream)this.input;

					return ttlInput.isExpired();
				}

				return true;
			}

			return false;
		}

		void updateLastAccessed()
		{
			this.lastAccessed = System.currentTimeMillis();
		}

		/**
		 * Every stream the state keeps is assigned here, so the input held by the state is a
		 * TimeToLiveInputStream, and code that looks for specific stream types checks the wrapped
		 * stream. The TTL is TTLStreamReaper's default, and the name combines the raw stream's
		 * class with the object identity.
		 */
		private void attachInput(InputStream rawInput)
		{
			// Wrap the retrieved InputStream with a TimeToLiveInputStream
			TimeToLiveInputStream ttlStream = new TimeToLiveInputStream(rawInput, TTLStreamReaper.getDefaultAfterFirstAccessTTLMsecs());
			ttlStream.setStreamName(rawInput.getClass().getName() + ":" + this.objId);
			this.input = ttlStream;
		}

		/**
		 * Null-safe match: a state started without a user accepts only callers without one;
		 * otherwise SecurityId.equals decides.
		 */
		protected boolean validateUser()
		{
			// checking current user matches original user
			SecurityId  currentUserSid =
                CallState.getCallContext().getSecurityContext().getCurrentUserSid();

			if (this.userSid == null)
			{
				return (currentUserSid == null);
			}
			else
			{
				return this.userSid.equals(currentUserSid);
			}
		}

		protected long getOffset()
		{
			return lastOffset;
		}

		/**
		 * Moves the stream so the next read starts at offset, trying in order: position() on an
		 * ExtendedInputStream, position() on a fully cached CacheFileInputStream, skipping
		 * forward, or reopening for a backward move. A negative offset throws and an equal one
		 * returns at once. On success lastOffset equals offset, except when reading forward
		 * reaches end of stream first.
		 */
		protected void setOffset(long offset)
        {
            if (offset < 0)
            {
				throw new EngineRuntimeException(ExceptionCode.CONTENT_STREAM_POSITION_FAILED,
						new Object[] { Long.valueOf(this.lastOffset), Long.valueOf(offset) });
            }

            // Nothing to do when the offset continues from the last read.
            if (offset == this.lastOffset)
            {
            	if (offset > 0 && logger.isDetailTraceEnabled())
            	{
            		logger.traceDetail("GetContentHandler: Detected contiguous chunk retrieval.  offset=" + offset);
            	}
                return;
            }

			try
			{
				callInProgress = true;
				ExtendedInputStream extendedInputStream = null;

				
				CacheFileInputStream extendedContentCacheInputStream = null;
				// Looks through the TTL wrapper for a repositionable stream before checking the
				// input itself.
				if (this.input instanceof TimeToLiveInputStream)
				{
					InputStream  innerStream = ((TimeToLiveInputStream)this.input).getInnerStream();

					if (innerStream instanceof ExtendedInputStream)
					{
						extendedInputStream = (ExtendedInputStream)innerStream;
					}
					else if ((innerStream instanceof CacheFileInputStream)
					&& ((CacheFileInputStream)innerStream).isFullyCachedElemStream())
					{
						extendedContentCacheInputStream = (CacheFileInputStream)innerStream;
					}
				}
				else if (this.input instanceof ExtendedInputStream)
				{
					extendedInputStream = (ExtendedInputStream)this.input;
				}
				else if ((this.input instanceof CacheFileInputStream)
				&& ((CacheFileInputStream)this.input).isFullyCachedElemStream())
				{
					extendedContentCacheInputStream = (CacheFileInputStream)this.input;
				}
	
	            if (extendedInputStream != null)
	            {
	                try
	                {
	                    if (logger.isDetailTraceEnabled())
	                    {
	                        logger.traceDetail("GetContentHandler: Detected non-contiguous chunk retrieval."
	                                + "  lastOffset=" + this.lastOffset + "; new offset=" + offset
	                                + "; repositioning existing ExtendedInputStream.");
	                    }
	
	                    extendedInputStream.position(offset);
	                    this.lastOffset = offset;
	                }
	                catch (IOException ioe)
	                {
						throw new EngineRuntimeException(ioe, ExceptionCode.CONTENT_STREAM_POSITION_FAILED,
								new Object[] { Long.valueOf(this.lastOffset), Long.valueOf(offset) });
	                }
	            }
				else if (extendedContentCacheInputStream != null)
				{
					try
					{
						if (logger.isDetailTraceEnabled())
						{
							logger.traceDetail("GetContentHandler: Detected non-contiguous chunk retrieval."
									+ "  lastOffset=" + this.lastOffset + "; new offset=" + offset
									+ "; repositioning existing content cache stream.");
						}

						extendedContentCacheInputStream.position(offset);
						this.lastOffset = offset;
					}
					catch(Exception e)
					{
						throw new EngineRuntimeException(e, ExceptionCode.CONTENT_STREAM_POSITION_FAILED,
								new Object[] { Long.valueOf(this.lastOffset), Long.valueOf(offset) });	
					}
				}
	            // If stream isn't repositionable, see if we can skip forward
	            else if (offset > this.lastOffset)
	            {
	                long  toSkip  = offset - this.lastOffset;
					long skipped = 0;

					try
					{
						if (logger.isDetailTraceEnabled())
						{
							logger.traceDetail("GetContentHandler: Detected non-contiguous chunk retrieval."
									+ "  lastOffset=" + this.lastOffset + "; new offset="
									+ offset + "; skipping " + (offset - this.lastOffset)
									+ " bytes on existing input stream.");
						}

						// Skip repeatedly until the offset is reached or nothing more is skipped
						long actualSkipped = 0;
						// Example: lastOffset 1000 and offset 5000: skip(4000) returning 3000
						// moves lastOffset to 4000, then skip(1000) ends at 5000. If a skip
						// returns 0 first, the loop stops and the shortfall throws below.
						do
						{
							actualSkipped = this.input.skip(offset - this.lastOffset);
							if (actualSkipped > 0)
							{
								skipped += actualSkipped;
								this.lastOffset += actualSkipped;
							}
						}
						while (this.lastOffset < offset && actualSkipped > 0);

						// This throw is caught by the handler below, which decides between failing
						// and recovering.
						if (skipped != toSkip)
						{
							throw new EngineRuntimeException(ExceptionCode.CONTENT_CA_SKIP_FAILED,
									new Object[] { Long.valueOf(toSkip), Long.valueOf(skipped) });
						}
					}
					catch (Exception e)
					{
					    // If file size is known, then throw error...
						if (getExpectedReadSize() >= 0)
						{
							// With a known size (zero or more) a failed skip is final: the skip
							// shortfall error is rethrown as is and anything else is wrapped.
							if (e instanceof EngineRuntimeException)
							{
								throw (EngineRuntimeException)e;
							}
							throw new EngineRuntimeException(e, ExceptionCode.CONTENT_CA_SKIP_FAILED,
									new Object[] { Long.valueOf(toSkip), Long.valueOf(skipped) });
						}

						// File size is unknown: reopen the stream and read forward to the offset,
						// stopping early at end of stream.
						if (logger.isModerateTraceEnabled())
						{
							logger.warn("Skip failed for content with unknown size for objId=" + this.objId
									+ "; seqNo=" + this.cei.getElementSeqNo() + ".  Closing current stream and "
			                        + "repositioning by reading until reach desired offset of " + offset
			                        + " or reach EOF", e);
						}
						// Try to close current input stream since will get replaced below.
						try
						{
							// Closed directly, since the reconnect below replaces input; a close
							// failure is only logged.
							this.input.close();
						}
						catch ( IOException ioe)
						{
							EngineRuntimeException ert = new EngineRuntimeException(ioe, ExceptionCode.CONTENT_CA_CLOSE_FAILED,
									null, ExceptionContext.CONTENT_OBJECT, new Object[] { this.objId, this.cei.getElementSeqNo() });
							logger.logError(ert);
						}
						// Reconnect to refresh input stream...
						this.lastOffset = 0;
						// Reopens at 0, so the delivered stream starts over and is read forward
						// below.
						reconnectInputStream(0, false, null);
						// Perform skip to position
						Boolean savedCanOptimizeContentOp = CallState.getCallContext().getCanOptimizeContentOperations();
						try
						{
							// Forced on for the forward reads and restored to the caller's setting
							// in finally, even on failure.
							CallState.getCallContext().setCanOptimizeContentOperations(Boolean.TRUE);

							// Read in chunks of at most 1 MB up to the desired offset.
							long totalRead = 0;
							// Reads at most 1 MB per call and shrinks the buffer to what remains,
							// so it never reads past offset. Example: for offset 2,621,440, reads
							// that fill their buffers take 1,048,576, then 1,048,576, then a
							// 524,288-byte buffer.
							int bufSize=1024*1024;
							long remainingToRead = offset;
							if (remainingToRead < bufSize)
								bufSize = (int)remainingToRead;
							byte[] buf = new byte[bufSize];
							int numRead = this.input.read(buf);

							while ((numRead != -1) && (remainingToRead > 0))
							{
								totalRead += numRead;
								remainingToRead -= numRead;
								if (remainingToRead < bufSize && remainingToRead > 0)
								{
									bufSize = (int)remainingToRead;
									buf = new byte[bufSize];
								}
								if (remainingToRead > 0)
								{
									// Keep reading until reached desired offset
									numRead = this.input.read(buf);
								}
							}
							// -1 means the content ended before offset; its real length is then
							// totalRead, and setting lastOffset to it below leaves the state at
							// end of stream.
							if (numRead == -1)
							{
								// All data read was less than desired offset.
			            		if (logger.isDetailTraceEnabled())
			            		{
									logger.traceDetail("Recovered from skip failure by reading " + totalRead
											+ " bytes out of a desired " + offset + " bytes until EOF was reached.");
			            		}
								// Reached end of stream, so the exact size is now known.
								setExpectedReadSize(totalRead);
							}
							else
							{
								// End of stream not reached, so the desired offset must have been reached exactly.
			            		if (totalRead != offset)
			            		{
			            			throw new EngineRuntimeException(ExceptionCode.CONTENT_CA_SKIP_FAILED,
												new Object[] { Long.valueOf(offset), Long.valueOf(totalRead) });
			            		}
			            		else
			            		{
				            		if (logger.isDetailTraceEnabled())
				            		{
				            			logger.traceDetail("Recovered from skip failure by reading " + totalRead
												+ " bytes out of a desired " + offset + " bytes.  Did not reach EOF.");
				            		}
			            		}
							}
							// The stream is now positioned after the bytes read.
							this.lastOffset = totalRead;
						}
						catch (Exception e2)
						{
							// Hard fail now that can't handle skip...
							logger.error("Unable to recover from skip failure for content with unknown size for objId=" + this.objId
									+ "; seqNo=" + this.cei.getElementSeqNo(), e2);

							// Rethrow the original exception
							if (e instanceof EngineRuntimeException)
							{
								// When recovery fails, the caller gets the original skip error;
								// the recovery error is only logged.
								throw (EngineRuntimeException)e;
							}
							throw new EngineRuntimeException(e, ExceptionCode.CONTENT_CA_SKIP_FAILED,
									new Object[] { Long.valueOf(toSkip), Long.valueOf(skipped) });
						}
						finally
						{
							CallState.getCallContext().setCanOptimizeContentOperations(savedCanOptimizeContentOp);
						}
					}
				}
				// Otherwise just grab another stream
				else
				{
					if (logger.isDetailTraceEnabled())
					{
						logger.traceDetail("GetContentHandler: Skipping backwards by closing existing"
								+ " stream and reopening.  lastOffset=" + this.lastOffset + "; new offset=" + offset);
					}

					// Try to close current input stream before replacing with new reconnect stream.
					try
					{
						// A forward-only stream cannot move back, so it is closed and a new one
						// opened at offset; for decoded delivery that reconnect reads forward from
						// 0 again through setOffset.
						this.input.close();
					}
					catch ( IOException ioe)
					{
						EngineRuntimeException ert = new EngineRuntimeException(ioe, ExceptionCode.CONTENT_CA_CLOSE_FAILED,
								null, ExceptionContext.CONTENT_OBJECT, new Object[] { this.objId, this.cei.getElementSeqNo() });
						logger.logError(ert);
					}
					this.lastOffset = 0;
					// Replace the input stream with a fresh one positioned at the requested offset.
					reconnectInputStream(offset, false, null);
				}
			}
			finally
			{
				// lastAccessed is refreshed so a long repositioning does not count toward the idle
				// limit.
				callInProgress = false;
				lastAccessed = System.currentTimeMillis();
			}
		}

		// Returns the number of bytes read, or -1 at end of stream
		protected int read(byte[] buffer, long offset, int chunkSize)
		{
			// isValid(true) runs first and may reopen an expired TTL stream at lastOffset; a
			// closed stream fails here without touching it.
			if (false == isValid(true))
			{
				throw new EngineRuntimeException(ExceptionCode.CONTENT_CA_READ_FAILED,
						new Object[] { this.objId.getObjectId() }, ExceptionContext.CONTENT_INPUT_STREAM_INVALID, null);
			}

			setOffset(offset);
			try
			{
				callInProgress = true;
				boolean  done      = false;
				int      totalRead = 0;
				// A read may return fewer bytes than asked, so the loop keeps reading until the
				// buffer is full or -1 arrives. Example: a 1000-byte buffer getting 600 then -1
				// returns 600 with eof set, which makes getContent finish the retrieval.
				int      count     = this.input.read(buffer);

				if (-1 == count)
				{
					done = true;
				}
				else
				{
					totalRead = count;
				}

				while ((false == done) && (totalRead < buffer.length))
				{
					count = this.input.read(buffer, totalRead, (buffer.length - totalRead));

					if (-1 == count)
					{
						done = true;
					}
					else
					{
						totalRead += count;
					}
				}

				// lastOffset advances by what was delivered, so it stays in step with the stream
				// for the next setOffset.
				this.lastOffset += totalRead;
				setEOF(done);

				if (!done)
				{
					return totalRead;
				}
				else if (totalRead > 0)
				{
					// Return number of bytes read but indicate will be end of stream on next call
					return totalRead;
				}
				else
				{
					// for protocol return -1
					return -1;
				}
			}
			catch (IOException e)
			{
				// Close input stream on unexpected exceptions
				try
				{
					// The stream is closed on failure so the state no longer counts as open; a
					// close failure is logged and the read error is what the caller gets.
					closeStream();
				}
				catch(Throwable t)
				{
					EngineRuntimeException ex = new EngineRuntimeException(t, ExceptionCode.E_UNEXPECTED_EXCEPTION,
							null, ExceptionContext.CONTENT_FAILED_TO_CLOSE_STREAM, null);
					logger.logError(ex);
				}
				// Now throw new exception to wrap it
				throw new EngineRuntimeException(e, ExceptionCode.CONTENT_CA_READ_FAILED, new Object[] {this.objId.getObjectId() });
			}
			catch (EngineRuntimeException ert)
			{
				// Close input stream on exceptions
				try
				{
					closeStream();
				}
				catch(Throwable t)
				{
					EngineRuntimeException ex = new EngineRuntimeException(t, ExceptionCode.E_UNEXPECTED_EXCEPTION,
							null, ExceptionContext.CONTENT_FAILED_TO_CLOSE_STREAM, null);
					logger.logError(ex);
				}
				// Now rethrow it
				throw ert;
			}
			finally
			{
				callInProgress = false;
				lastAccessed = System.currentTimeMillis();
			}
		}

		protected void setEOF(boolean eofValue)
		{
			this.eof = eofValue;
		}

		protected boolean getEOF()
		{
			return this.eof;
		}
		protected boolean isFederated(){
			return cei.isFederated();
		}

		/**
		 * Delegates to a FixedContentInputStream inside the TTL wrapper; any other stream answers
		 * false.
		 */
		protected boolean shouldClose()
		{
			if (this.input instanceof TimeToLiveInputStream)
			{
				InputStream  innerStream = ((TimeToLiveInputStream)this.input).getInnerStream();

				if (innerStream instanceof FixedContentInputStream)
				{
					return ((FixedContentInputStream)innerStream).shouldClose();
				}
			}

			return false;
		}

		/**
		 * Does nothing when already closed. input is cleared only after a successful close, so if
		 * close throws the state still counts as open; errors other than EngineRuntimeException
		 * are wrapped as CONTENT_CA_CLOSE_FAILED.
		 */
		protected void closeStream()
		{
			if (false == isOpen())
			{
				return;
			}

			try
			{
				this.input.close();
				this.input = null;
			}
			catch (EngineRuntimeException e)
			{
				throw e;
			}
			catch (Throwable t)
			{
				throw new EngineRuntimeException(t, ExceptionCode.CONTENT_CA_CLOSE_FAILED, null);
			}
		}

		/**
		 * This string form is the key in mapIdToState and the id value written into cookies.
		 */
		public String getStateId()
		{
			return this.stateId.toString();
		}

        public boolean getReturningCompressed()
        {
            return this.returningCompressed;
        }

		/**
		 * Equality and hashing use only stateId, matching how states are keyed in the map.
		 */
		public int hashCode()
		{
			return this.stateId.hashCode();
		}

		public boolean equals(Object other)
		{
			if (other == this)
			{
				return true;
			}

			if (false == other instanceof GetContentState)
			{
				return false;
			}

			GetContentState  entry = (GetContentState)other;

			return entry.stateId.equals(this.stateId);
		}

		/**
		 * Calls getExpectedReadSize, so logging a state can compute and cache its size.
		 */
		public String toString()
		{
			StringBuffer sb = new StringBuffer(512);

			sb.append(getClass().getCanonicalName());
			sb.append("; stateId=");
			sb.append(this.stateId);
			sb.append("; objId=");
			sb.append(this.objId);
			sb.append("; seqNo=");
			sb.append(this.cei.getElementSeqNo());
			sb.append("; name=");
			sb.append(this.retrievalName);
			sb.append("; offset=");
			sb.append(this.lastOffset);
			sb.append("; expectedReadSize=");
			sb.append(getExpectedReadSize());
			sb.append("; isServerComm=");
            sb.append(this.isServerCommRequest);

			return sb.toString();
		}
	}
}
