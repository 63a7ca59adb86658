package com.fentanix.engine.content;

import com.fentanix.api.constants.ResourceStatus;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.authentication.util.B64;
import com.fentanix.apiimpl.core.RepositoryIdentity;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.smm.PCH;
import com.fentanix.apiimpl.smm.PCHContext;
import com.fentanix.apiimpl.transport.PutContentRequest;
import com.fentanix.apiimpl.transport.PutContentResponse;
import com.fentanix.apiimpl.util.BlockedCompression;
import com.fentanix.apiimpl.util.BlockingPipe;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.apiimpl.util.ContentSignature;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.content.cache.CacheArea;
import com.fentanix.engine.content.cache.ContentCache;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.context.DomainContext;
import com.fentanix.engine.dbpersist.DBContext;
import com.fentanix.engine.dbpersist.DBResult;
import com.fentanix.engine.dbpersist.DBStatement;
import com.fentanix.engine.dbpersist.DBStatementList;
import com.fentanix.engine.gcd.GCDAttributeId;
import com.fentanix.engine.gcd.GCDHelper;
import com.fentanix.engine.metadatacache.ClassInfo;
import com.fentanix.engine.metadatacache.ObjectStoreCache;
import com.fentanix.engine.metadatacache.PropertyInfo;
import com.fentanix.engine.security.SecurityId;
import com.fentanix.engine.util.Logger;
import com.fentanix.engine.util.Semaphore;
import com.fentanix.pch.AveragingMeter;
import com.fentanix.pch.Duration;
import com.fentanix.pch.Event;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;

/**
 * Services a putContent API call. The state of an upload in progress is
 * passed back and forth with the client as a continuation cookie.
 */
public class PutContentHandler
{
	private static Logger logger = Logger
			.getLogger(PutContentHandler.class, SubSystem.ContentStorage);

	// Cookie parameter names
	
	// internal state IDs
	static final String PARAM_ID = "id";
	static final String PARAM_OS_ID = "osId";
	static final String PARAM_CA_ID = "caId";
	static final String PARAM_OBJECT_ID = "objId";
	static final String PARAM_SEQ_NO = "seqNo";
	
	// the retrieval name
	static final String PARAM_RETRIEVAL_NAME = "name";
	
	// information associated with the CacheArea if content cached on the upload
	static final String PARAM_CACHE_AREA_ID = "ccId";
	
	// number of bytes uploaded so far
	static final String PARAM_OFFSET = "offset";
	
	// size of an uploaded (non-last) chunk
	static final String PARAM_CHUNK_SIZE = "chunkSize";

	// signature checkpoint
	static final String PARAM_SIG_CHECKPOINT = "sigCkp";
	
	// content encryption parameters
	static final String PARAM_ENC_NONCE = "scfNonce";
	static final String PARAM_ENC_INDEX = "scfIndex";
	
	// compressed content size
	static final String PARAM_COMP_SIZE = "compSize";

	// streaming upload flag
	static final String PARAM_STREAMING = "strm";
	
	// the following parameters are used for external upload support
	
	// external batch ID 
	static final String PARAM_EXT_BATCH_ID = "extBatchId";
	
	// external hash sequence number
	static final String PARAM_EXT_HASH_SEQUENCE = "extHashSeq";
	
	// external sync replica flag
	static final String PARAM_EXT_SYNC_REPLICA = "extSyncReplica";


	/**
	 * Maps the String form of a state id to the in-progress PutContentState
	 * or ContentUploadWorker. A continuation request removes its entry and
	 * puts it back if more chunks are expected.
	 */
	private static HashMap mapIdToState = new HashMap();
	
	// last time cleanupExpiredStates ran
	private static long cleanupExpiredStatesLastRunTime = 0;
	
	
	/**
	 * Start timing the duration when the put content reqests is started.
	 * \ PCH\Content Upload\Server Upload Duration\Duration
	 */
	private static Duration getPchContentUploadDuration()
	{
		Duration dur = null;
		if (PCH.isRunning) 
		{
			dur = PCH.lookupDurationByServer("Content Upload",
					"Server Upload Duration", "Duration");
			if (dur != null)
			{
				dur.start();
				return dur;
			}
		}
		return null;
	}
	

	/**
	 * Start timing the upload duration for the actual storage area being used.
	 * \PCH\Content Upload\Area:{id}\Area Upload Duration\Duration
	 */
	private static Duration getPchUploadDurationForSA(Id actualStorageAreaId)
	{
		Duration dur = null;

		if (PCH.isRunning) 
		{
			String category = "";
			if (actualStorageAreaId==null){
				category = "Area not set";
			} else {   
				category = "Area:"+actualStorageAreaId.toString();
			}
			dur = PCH.lookupDurationByServerCategory("Content Upload", category,
					"Area Upload Duration", "Duration");
			if (dur != null)
			{
				dur.start();
				return dur;
			}
		}
		return null;
	}

	
	/**
	 * Start timing the upload duration for the storage area or policy given
	 * in the request.
	 * 
	 * \PCH\Content Upload\{area or policy}\Area Upload Duration\Duration
	 */
	private static Duration getPchUploadDurationForSA(PutContentRequest request)
	{
		Duration dur = null;

		if (PCH.isRunning) {
			dur = PCH.lookupDurationByServerCategory("Content Upload",
					getAreaString(request),
					"Area Upload Duration", "Duration");
			if (dur != null) {
				dur.start();
				return dur;
			}
		}
		return null;
	}


	/**
	 * Beginning timing the determining the actual Storage area from the putContentRequest.
	 * \PCH\Content Upload\Determine Storage Area\Duration
	 */
	private static Duration getPchDetermineSA()
	{
		
		Duration dur = null;
		if (PCH.isRunning) {
			dur = PCH.lookupDurationByServer("Content Upload",
					"Determine Storage Area", "Duration");
			if (dur != null) {
				dur.start();
				return dur;
			}
		}
		return null;
	}


	/**
	 * Beginning timing the start of the upload to the given storage area.
	 * \PCH\Content Upload\Area:{id}\Start Upload\Duration
	 */
	private static Duration getPchStartContentUpload(Id newArea)
	{		
		Duration dur = null;
		if (PCH.isRunning) {
			String category = "";
			if (newArea==null){
				category = "Area not set";
			} else {
				category = "Area:"+newArea.toString();
			}
			dur = PCH.lookupDurationByServerCategory("Content Upload", category, "Start Upload",
					"Duration");
			if (dur != null)
			{
				dur.start();
				return dur;
			}
		}
		return null;
	}


	/**
	 * Start timing the continuation of an upload.
	 * \PCH\Content Upload\{area or policy}\Continue Upload\Duration
	 */
	private static Duration getPchContinueContentUpload(PutContentRequest request)
	{		
		Duration dur = null;
		if (PCH.isRunning) {

			dur = PCH.lookupDurationByServerCategory("Content Upload",
					getAreaString(request),
					"Continue Upload", "Duration");
			if (dur != null)
			{
				dur.start();
				return dur;
			}
		}
		return null;
	}


	/**
	 * Start timing this node.
	 * \perfdata\Content Upload\{area or policy}\Upload Write\Duration
	 * @param request putContentRequest.
	 * @return an array of PCH nodes to update.
	 */
	private static Object[] getPchContentUploadWrite(PutContentRequest request)
	{

		Duration dur = null;
		Event contentUploadEvent = null;
		if (PCH.isRunning) {
			
			dur = PCH.lookupDurationByServerCategory(
					"Content Upload",
					getAreaString(request),
					"Upload Write", "Duration");
			// This returns {Duration, Event} only when the duration node exists, and the event may
			// still be null.
			if (dur != null)
			{
				dur.start();

				contentUploadEvent = PCH.lookupEventByServerCategory("Content Upload", 
						getAreaString(request), "Area Upload Bytes");
				return new Object [] {dur, contentUploadEvent};	
			}
		}
		return null;

	}


	/**
	 * Upload close 
	 * \Content Upload\{area or policy}\Upload Close\Duration
	 */
	private static Duration getPchContentUploadClose(PutContentRequest request)
	{		
		Duration dur = null;
		if (PCH.isRunning) {
			dur = PCH.lookupDurationByServerCategory(
					"Content Upload",
					getAreaString(request),
					"Upload Close",
					"Duration");
			if (dur != null)
			{
				dur.start();
				return dur;
			}
		}		
		return null;
	}


	/*
	 * For PCH - determine a string that describes the storage area.
	 * Cases:
	 * Storage area given: "Area:" + SA
	 * Otherwise : "Policy:"+policy ID
	 */
	private static String getAreaString(PutContentRequest request){
		  String areaString = null;
		  Id whichId = request.getStorageAreaId();
		  // A null or ZERO_ID area falls back to the policy id for the counter name.
		  if (whichId == null || whichId.equals(Id.ZERO_ID)){
			  whichId = request.getStoragePolicyId();
			  if (whichId==null){
				  areaString = "Area not set";
			  } else {
				  areaString= "Policy:"+whichId.toString();
			  }
		  } else if (whichId==null){
			  areaString = "Area not set";
		  } else {   
			  areaString= "Area:"+whichId.toString();
		  }
		  return areaString;
	}

	/**
	 * Stops a duration.
	 * @param dur Duration object.
	 */
	private static void stopDuration(Duration dur) {
		
		if (dur != null) {
			dur.stop(true);
		}
	}	


	/**
	 * Update the PCH nodes with the data uploaded per ms. 
	 * "\PCH\Content Upload\Server Upload Bytes\Events per second"
     * "\PCH\Content Upload\Server Upload Rate - bytes per ms\SMA pre-period average" 
     * "\PCH\Content Upload\Area:{id}\Area Upload Rate - bytes per ms\SMA pre-period average" 
     * Updates: Server rate, Server, throughput, Area rate, Area throughput
	 * @param storageArea
	 * @param bytesUploaded
	 * @param uploadDurationMillis
	 */
	private static void pchRecordContentUploadRate(Id storageArea, long bytesUploaded, long uploadDurationMillis){
		
		if (! PCH.isRunning) {
			return;
		}
		
		Event serverUploadBytes = PCH.lookupEventByServer("Content Upload", "Server Upload Bytes");
		AveragingMeter serverMeter = PCH.lookupAveragingMeterByServer("Content Upload",
					"Server Upload Rate - bytes per ms", AveragingMeter.MeterType.SMA, 0); 
				
		String areaName = storageArea == null ? "Area not set" : "Area:"+storageArea.toString();
		AveragingMeter areaMeter = PCH.lookupAveragingMeterByServer("Content Upload",
						areaName, "Area Upload Rate - bytes per ms", AveragingMeter.MeterType.SMA, 0);
					
		serverUploadBytes.recordEvent((int)bytesUploaded);
		
		// Guard against a zero or negative duration
		if (uploadDurationMillis <= 0) uploadDurationMillis = 1;
		
		// The rate is in whole bytes per millisecond: 5,000,000 bytes in 2,000 ms records 2500. An
		// upload that took under 1 ms counts as 1 ms.
		long bytesPerMillis = bytesUploaded / uploadDurationMillis;
		//#debug
		if (logger.isDetailTraceEnabled())
			logger.traceDetail(
			    "PutContent: uploaded " + bytesUploaded + " bytes in " + uploadDurationMillis + "(ms)."
		      + "  Upload rate: " + bytesPerMillis + "(bytes/ms)");
		serverMeter.recordValue(bytesPerMillis);
		areaMeter.recordValue(bytesPerMillis);
	}

	/**
	 * Upload content associated with the specified repository object. The first
	 * request of an element starts a new upload; requests with a continuation
	 * cookie continue it, either through a streaming upload worker or through
	 * {@link ContentOperations#continuePutContent ContentOperations.continuePutContent}.
	 * 
	 * @return the id of the content area just used for uploading content
	 * @throws EngineRuntimeException if an error processing the request if encountered
	 */
	public static Id putContent(PutContentRequest request,
			PutContentResponse response)
	{
		
		boolean islog = logger.isDetailTraceEnabled();
		if (islog)
			logger.traceDetail("PutContentHandler.putContent");
		
		// Start timing upload. Contains:
		// Server Upload Duration (server total)
		// Area Upload Duration (storage area)
		// 
		Duration putContentUploadDuration = null;
		Duration putContentAreaUploadDuration = null;
		Duration putContentAreaUploadWriteDuration = null;
		Duration putContentUploadCloseDuration = null;

		putContentUploadDuration = getPchContentUploadDuration();
		
		long startTime = System.currentTimeMillis();

		PutContentState state = null;
		Map cookieMap = null;
		long offset = 0L;		
		try
		{
			String cookie = request.getContinueFrom();
			if (null != cookie && cookie.length() != 0)
			{
				// cookie present so this is not the first putContent request for the element.
				
				Object obj = null;	

				// Beginning timing upload.
				putContentUploadCloseDuration = getPchContinueContentUpload(request);

				putContentAreaUploadDuration = getPchUploadDurationForSA(request);
						
				cookieMap = GetContentHandler.decodeCookie(cookie);
				
				String id = GetContentHandler.getRequiredValue(cookieMap, PARAM_ID, cookie);
				offset = Long.parseLong(GetContentHandler.getRequiredValue(
						cookieMap, PARAM_OFFSET, cookie));

				synchronized (mapIdToState)
				{
					// Removing the entry under the map lock gives this request sole ownership of
					// it, and a concurrent request with the same id finds nothing. The entry is
					// put back only when more chunks are expected or the user check fails, so after
					// any other failure the id stays out of the map.
					obj = mapIdToState.remove(id);
				}
				
				// Check if this is a streaming upload continuation
				String strm = GetContentHandler.getOptionalValue(cookieMap, PARAM_STREAMING);
				if (strm != null)
				{
					stopDuration(putContentUploadCloseDuration);

					// This is a streaming upload
					if (obj == null || false == (obj instanceof ContentUploadWorker))
						throw new EngineRuntimeException(
								ExceptionCode.CONTENT_PC_UNKNOWN_STATE,
								(obj == null) ? "null" : obj.getClass()
										.getName());
					
					ContentUploadWorker cuw = (ContentUploadWorker)obj;
					
					//#debug
					if (islog)
						logger.traceDetail("PutContentHandler: continuing upload for " + cuw + ", cookie=" + cookie);
					
					// Streaming chunks must arrive in order. The worker has already been taken out
					// of the map, so after this exception the same cookie finds no worker.
					if (cuw.getLastOffset() != offset)
					{
						logger.error("Non-contiguous upload chunk detected for " + cuw + ".  Expected chunk at offset=" + cuw.getLastOffset() + " but received chunk at offset=" + offset);
						throw new EngineRuntimeException(ExceptionCode.CONTENT_PC_UNKNOWN_STATE, null, ExceptionContext.CONTENT_INVALID_OFFSET, null);					
					}

					int uploaded = sendToWorker(request, cuw);
					offset += uploaded;
										
					cookieMap.put(PARAM_OFFSET, offset);		
					putContentUploadCloseDuration = getPchContentUploadClose(request);

					// Check for last chunk
					if (request.getIsLastChunk())
						cuw.collectResults(cookieMap);
					else 
					{
						synchronized (mapIdToState)
						{
							mapIdToState.put(id, cuw);
						}
					}
					
					// Generate continuation cookie string
					cookie = GetContentHandler.encodeCookie(cookieMap);
					response.setContinueFrom(cookie);

					stopDuration(putContentUploadCloseDuration);
					stopDuration(putContentUploadDuration);
					stopDuration(putContentAreaUploadDuration);

					long dur = System.currentTimeMillis() - startTime;
					pchRecordContentUploadRate(cuw.getContentAreaId(), uploaded, dur);				
					return cuw.getContentAreaId();	
				}

				// simple serial (continuation) upload
						
				if (obj != null)
				{
					if (false == (obj instanceof PutContentState))
						throw new EngineRuntimeException(
								ExceptionCode.CONTENT_PC_UNKNOWN_STATE,
								(obj == null) ? "null" : obj.getClass()
										.getName());
					
					state = (PutContentState) obj;
				}

				// The lock is taken before the user check, so the state cannot change between the
				// check and its use.
				if (null != state)
					state.lock();

				// check that the same user continues the upload
				if (null != state)
				{
					// A stored null user only matches a null current user.
					if (false == state.validateUser())
					{
						// Hand the state back untouched so the owner can continue
						state.unlock();
						synchronized (mapIdToState)
						{
							mapIdToState.put(id, state);
						}
						state = null;
						throw new EngineRuntimeException(
								ExceptionCode.E_ACCESS_DENIED);
					}
				}
				
				// There is no in-memory state for this id, so the state is rebuilt entirely from
				// the cookie. For this reason every response writes the full set of cookie
				// parameters.
				if (null == state)
				{
					state = continueElement(request, cookieMap, cookie);
					state.lock();
				}
				else
				{
					// An in-memory state is refreshed from the cookie. isReconnect true leaves
					// initialSizeOnDisk to reconnect or reconnectChunk below.
					state.resumeSignature(cookieMap);
					state.resumeEncryptionAndCompression(cookieMap, offset, true);
					if (state.isChunkAppendMode())
					{
						// Current stream is in chunk append mode.  
						state.reconnectChunk(offset);
					}
					else
						state.reconnect(offset);
				}

				stopDuration(putContentUploadCloseDuration);
						
			}
			else
			{
				// This is the first putContent request for this content element
				// no cookie on this request.  Either simple upload or streaming
				// upload started
				Duration[] holder = new Duration[1];
				cookieMap = new HashMap();
				Object obj = startNewElement(request, holder);
								
				// Set putContentAreaUploadDuration for reporting
				putContentAreaUploadDuration = holder[0];
				
				if (obj instanceof ContentStreamUploader)
				{
					ContentStreamUploader upl = (ContentStreamUploader)obj;
					putContentAreaUploadWriteDuration = null;
					Event contentUploadEvent = null;
					Object [] pcho = getPchContentUploadWrite(request);
					if (pcho != null){
						putContentAreaUploadWriteDuration = (Duration)pcho[0];
						contentUploadEvent = (Event)pcho[1];
						upl.setByteCounter(contentUploadEvent);
					}

					upl.doUpload();
					stopDuration(putContentAreaUploadWriteDuration);

					putContentUploadCloseDuration = getPchContentUploadClose(request);
											
					upl.collectResults(cookieMap);
										
					// Generate continuation cookie string
					cookie = GetContentHandler.encodeCookie(cookieMap);
					response.setContinueFrom(cookie);

					stopDuration(putContentUploadCloseDuration);
					stopDuration(putContentUploadDuration);
					stopDuration(putContentAreaUploadDuration);

					long dur = System.currentTimeMillis() - startTime;
					pchRecordContentUploadRate(upl.getContentAreaId(), upl.getContentSize(), dur);					
					return upl.getContentAreaId();
				}
				else if (obj instanceof ContentUploadWorker)
				{
					ContentUploadWorker worker = (ContentUploadWorker)obj;
					// The worker thread starts before the first bytes are sent. The cookie is
					// marked streaming so the continuation is routed to this worker.
					worker.start();
					int bytesUploaded = sendToWorker(request, worker);

					putContentUploadCloseDuration = getPchContentUploadClose(request);
												
					cookieMap.put(PARAM_ID, worker.getWorkerId().toString());
					cookieMap.put(PARAM_STREAMING, "y");
					cookieMap.put(PARAM_OFFSET, bytesUploaded);
					synchronized (mapIdToState) 
					{
						mapIdToState.put(worker.getWorkerId().toString(), worker);
					}
					cookie = GetContentHandler.encodeCookie(cookieMap);
					response.setContinueFrom(cookie);

					stopDuration(putContentUploadCloseDuration);
					stopDuration(putContentUploadDuration);
					stopDuration(putContentAreaUploadDuration);

					long dur = System.currentTimeMillis() - startTime;
					pchRecordContentUploadRate(worker.getContentAreaId(), bytesUploaded, dur);					
					return worker.getContentAreaId();				
				}

				state = (PutContentState) obj;
				state.lock();
			}
			
			// regenerate cookie
			cookieMap.put(PARAM_ID, state.getId());
			Id osId = state.getObjectStoreId();
			cookieMap.put(PARAM_OS_ID, osId);
			cookieMap.put(PARAM_CA_ID, state.getContentAreaId());
			
			// get state of CacheArea and remove from cookie if no longer cached
			Id ccId = ContentOperations.getCacheAreaIdOfPutContent(state);
			if (ccId != null)
				cookieMap.put(PARAM_CACHE_AREA_ID, ccId);
			else
				cookieMap.remove(PARAM_CACHE_AREA_ID);
			
			cookieMap.put(PARAM_OBJECT_ID, state.getTempId());
			cookieMap.put(PARAM_SEQ_NO, state.getTempSeqNo());
			// store the retrieval name
			
			String rn = state.getRetrievalName();
			
			// Blank names are left out. The name is URL-encoded as UTF-8 here and decoded in
			// finalizePutContent.
			if ( null != rn && rn.trim().length() > 0) {
				final String encodedRn;
				try {
					encodedRn = URLEncoder.encode(rn, "UTF-8");
				}
				catch ( final UnsupportedEncodingException e ) {
					throw new EngineRuntimeException(
							e,
							ExceptionCode.E_UNEXPECTED_EXCEPTION,
							null);
				}
				cookieMap.put(PARAM_RETRIEVAL_NAME, encodedRn);
			}

			// write the content
			boolean isLastChunk = false;
			// Start timing for upload write
			putContentAreaUploadWriteDuration = null;
			Event contentUploadEvent = null;
			Object [] pcho = getPchContentUploadWrite(request);
			if (pcho != null){
				putContentAreaUploadWriteDuration = (Duration)pcho[0];
				contentUploadEvent = (Event)pcho[1];
			}


			try 
			{
				isLastChunk = state.write(request, contentUploadEvent);
			}
			catch (EngineRuntimeException ert)
			{
				ExceptionCode ec = ert.getExceptionCode();
		
				// If we get CONTENT_TTL_STREAM_EXPIRED in chunk append mode,
				// start a new chunk file and retry this write.
				if (ec.equals(ExceptionCode.CONTENT_TTL_STREAM_EXPIRED) && state.isChunkAppendMode())
				{
					if (islog)
						logger.traceDetail("Retrying write after receiving CONTENT_TTL_STREAM_EXPIRED for state " + state);

					state.startNewChunkFile(offset);
					
					// Retry write()
					isLastChunk = state.write(request, contentUploadEvent);
				}
				else
					// Re-throw original exception
					throw ert;
			}
			stopDuration(putContentAreaUploadWriteDuration);

			// The offset in the cookie is the total number of bytes received so far. It becomes
			// the content length in finalizePutContent.
			cookieMap.put( PARAM_OFFSET, state.getOffset() );
			if (state.getChunkSize() != -1)
				cookieMap.put( PARAM_CHUNK_SIZE, state.getChunkSize() );
			
			putContentUploadCloseDuration = getPchContentUploadClose(request);
					
			if (false == isLastChunk)
			{
				// Without chunk append mode the stream is closed after every chunk and reopened by
				// reconnect. In append mode it stays open for the next request.
				if (false == state.isChunkAppendMode())
				{
					// Close this chunk
					state.closePutContent();
				}
				
				synchronized (mapIdToState)
				{
					mapIdToState.put(state.getId(), state);
				}
			}
			else 
			{				
				// Close this chunk
				if (state.isChunkAppendMode())
					state.closePutContentChunk();
				else
					state.closePutContent();
				
				ContentOperations.stitchPutContent(state.ca, state);
				ContentOperations.cleanupPutContent(state.ca, state, false);
				
				// Cache early
				ContentOperations.earlyFinalizeCacheContent(state.ca, state);
			}
			// calc again after clean-up code above
			ccId = ContentOperations.getCacheAreaIdOfPutContent(state);
			

			// put cache id in cookie
			if (ccId != null)
				cookieMap.put(PARAM_CACHE_AREA_ID, ccId);
			else
				cookieMap.remove(PARAM_CACHE_AREA_ID);
			
			// Preserve signature info
			state.addSignatureContinuation(cookieMap);
			state.addEncryptionAndCompressionContinuation(cookieMap);
			
			cookie = GetContentHandler.encodeCookie(cookieMap);
			response.setContinueFrom(cookie);

			stopDuration(putContentUploadCloseDuration);
			stopDuration(putContentUploadDuration);
			stopDuration(putContentAreaUploadDuration);
					
			long uploadDurationMillis = System.currentTimeMillis() - startTime;
			pchRecordContentUploadRate(state.getContentAreaId(), state.getBytesWritten(), uploadDurationMillis);					

			return state.getContentAreaId();
		}
		catch (final EngineRuntimeException ert)
		{
			// Any failure abandons the upload. Cleanup errors are only logged, so the original
			// exception reaches the caller.
			try
			{
				// Make a final attempt to clean up failed upload
				if (null != state)
					state.cleanupAbandonedPutContent();
			}
			catch (Exception e2)
			{
				logger.warn("PutContentHandler: Got another exception during cleanup when received original Exception: " + ert, e2);
			}
			throw ert;
		}
		catch ( final Exception e )
		{
			try
			{
				// Make a final attempt to clean up failed upload
				if (null != state)
					state.cleanupAbandonedPutContent();
			}
			catch (Exception e2)
			{
				logger.warn("PutContentHandler: Got another exception during cleanup when received original Exception: " + e, e2);
			}
			// Exceptions that are not engine exceptions are wrapped.
			throw new EngineRuntimeException(
					e,
					ExceptionCode.E_UNEXPECTED_EXCEPTION,
					null);
		}
		finally
		{
			// The streaming paths never set state, so only the serial path unlocks here.
			if (null != state) state.unlock();
		}
	}

	/**
	 * Sends bytes to the ContentUploadWorker
	 * @param request
	 * @param worker
	 * @return number of bytes send
	 */
	private static int sendToWorker(PutContentRequest request,
			ContentUploadWorker worker)
	{
		byte[] srcBytes = (byte[]) request.getContent();
		
		Duration putContentAreaUploadWriteDuration = null;
		Event contentUploadEvent = null;
		Object [] pcho = getPchContentUploadWrite(request);
		if (pcho != null){
			putContentAreaUploadWriteDuration = (Duration)pcho[0];
			contentUploadEvent = (Event)pcho[1];
		}
	
		boolean lastBuff = request.getIsLastChunk();
		boolean deserialized = request.isDeserialized();
		worker.send(srcBytes, srcBytes.length, lastBuff, deserialized);

		if (contentUploadEvent != null) contentUploadEvent.recordEvent(srcBytes.length);
		stopDuration(putContentAreaUploadWriteDuration);
		return srcBytes.length;
	}
	
	/**
	 * Start uploading a new content element: determines the content area
	 * and sets up the upload.
	 * @param request 
	 *           the original PutContentRequest we start by analyzing
	 * @param durationHolder
	 *           receives the started area upload duration
	 * @return 
	 *           a ContentStreamUploader or ContentUploadWorker for streaming
	 *           uploads, otherwise a PutContentState
	 * @throws EngineRuntimeException
	 *           if no usable storage is defined or the storage area is not open
	 */
	private static Object startNewElement(final PutContentRequest request, Duration [] durationHolder)
	{
		Duration determineSA = getPchDetermineSA();

		boolean islog = logger.isDetailTraceEnabled();
		if (islog)
			logger.traceDetail("PutContentHandler.startNewElement");

		// See if it's time to scan for expired states
		long cleanupInterval = ConfigValueLookup.getValueAsLong("Content.StateCleanupIntervalSeconds", 10) * 1000;
		long curTime = System.currentTimeMillis();
		// Expired-state cleanup runs at most once per interval (default 10 s = 10000 ms), and only
		// when a new element starts.
		if ((curTime - cleanupExpiredStatesLastRunTime) > cleanupInterval)
		{
			cleanupExpiredStatesLastRunTime = curTime;
			cleanupExpiredStates();
		}

		// get the ContentArea for which the ContentElements consist
		BaseContentArea ca = null;
		RepositoryIdentity ri = (RepositoryIdentity) request
				.getObjectReference();
		Id osId =
			GCDHelper.getObjectStoreId(ri.getObjectStoreIdentity());
		
		Id request_sa_id = request.getStorageAreaId();
		Id request_pol_id = request.getStoragePolicyId();
				
		ObjectStoreCache osc = ObjectStoreCache.getObjectStoreCache(osId);
		final ClassInfo domainCi = osc.getClassInfo(ri.getClassIdentity());
		

		Id actualObjectId = ri.getObjectId();
		String storageLocation = null;
				
		//#debug
		if (islog)
			logger.traceDetail("PutContentHandler: " + BaseContentArea.fmtElementIdent(osId, request_sa_id, actualObjectId, -1));

		// For an existing object, the area stored in the database overrides the one in the
		// request.
		if (false == request.isNew())
		{
			// It's an existing object; find out the storage area id.
	        DBContext dbContext = CallState.getCallContext().getDBContext(osId);
			DBStatement stmt = null;
			try
			{
    			stmt = new DBStatement(dbContext);
    			stmt.addSQL("SELECT storage_area_id, storage_location FROM "
    					+ stmt.getQualifiedTableName(domainCi) + " WHERE object_id = ?");
    			stmt.addInBinding(ri.getObjectId());
    			DBResult result = stmt.execute();
    			Id readSAid = null;
    			if (result.nextRow())
    			{
    				readSAid = result.getId(0);
    				storageLocation = result.getString(1);
    			}
    			else 
    				readSAid = null;
    			
    			// If we found a storage area ID in the database for the existing object
    			if (null != readSAid)
    			{
    				if (true == islog)
    				{
    					if (null == request_sa_id)
    					{
    						logger.traceDetail("PutContentHandler: Found storage area [" + readSAid
    								+ "] for document [" + ri.getObjectId() + "]");
    					}
    					else
    					{
    						logger.traceDetail("PutContentHandler: Overriding storage area [" + request_sa_id
    								+ "] from request with storage area [" + readSAid
    								+ "] from database for document [" + ri.getObjectId() + "]");
    					}
    				}
    				
    				request_sa_id = readSAid;
    			}
    			else
    			{
    				if ( (null != request_sa_id) && (true == islog) )
    				{
						logger.traceDetail("PutContentHandler: Did not find storage area for existing document ["
								+ ri.getObjectId() + "] in database.  Using storage area [" + request_sa_id
								+ "] from request.");
    				}
    			}
			}
			finally 
			{
				if (null != stmt)
					stmt.close();
			}
		}

		// Areas are resolved in this order: request or database area, then the area for the stored
		// location, then the class default. ZERO_ID counts as unset below.
		Id storageAreaId = null;
		if ( null != request_sa_id) {
			storageAreaId = request_sa_id;
		}
		else {
			if (null != storageLocation) {
				storageAreaId = ContentStorage.getStorageAreaIdForStorageLocation(osId, storageLocation);
			}
			else {
				PropertyInfo saPi = domainCi.getPropertyInfo("StorageArea");
				RepositoryIdentity ri2 = (RepositoryIdentity)saPi.getDefaultValue();
				if (null != ri2)
					storageAreaId = ri2.getObjectId();
			}
		}
		// The policy is used only when no area resolved. A null or ZERO_ID policy falls back to
		// the class default.
		Id storagePolicyId = request_pol_id;
		if ( null == storagePolicyId || storagePolicyId.equals(Id.ZERO_ID)) {
			PropertyInfo polPi = domainCi.getPropertyInfo("StoragePolicy");
			RepositoryIdentity ri2 = (RepositoryIdentity)polPi.getDefaultValue();
			if (null != ri2) {
				storagePolicyId = ri2.getObjectId();
			}
		}
		
		if ((null != storageAreaId) && (false == storageAreaId.equals(Id.ZERO_ID)))
		{
			ca = ContentStorage.getContentArea(osId, storageAreaId);
			// check status
			if (!ca.getStorageArea().get_ResourceStatus().equals(ResourceStatus.OPEN)) {
				
				// it's possible that the storage area has a desired 
				// transition status due to setting the caHandle to open
				
				ResourceStatus autoTransitionTo = ca.getAutoTransitionToStatus();
				logger.traceDetail("auto transition of area is: " +
						(autoTransitionTo==null ? " null." : autoTransitionTo
								.toString()));
				// if the caHandle was never set to open then no options are
				// available.
				if (autoTransitionTo == null
						|| !autoTransitionTo.equals(ResourceStatus.OPEN))
				{
					String saName=ca.getStorageArea().getProperties().getStringValue("DisplayName");
					if (saName==null){
						saName=storageAreaId.toString();
					}
					throw new EngineRuntimeException(ExceptionCode.CONTENT_SA_STORAGE_AREA_NOT_OPEN,
													 new Object[]{saName,ca.getStorageArea().get_ResourceStatus()});
				}
				
				// the caHandle must have been set to open for this storage area
				ca.setAutoTransitionToStatus(autoTransitionTo);	
			}
			
			
		}
		else if ((null != storagePolicyId) && (false == storagePolicyId.equals((Id.ZERO_ID))))
		{
			ca = ContentStorage.getContentAreaFromPolicyId(osId, storagePolicyId);
			if( ca == null )
			{
				// if legacy behavior has not been enabled, then
				// fail if no storage area for the policy exists
				if( BaseContentArea.legacySAPolicy == false )
				{
					throw new EngineRuntimeException(ExceptionCode.CONTENT_PC_FAILED_NO_STORAGE_DEFINED);
				}
				
				ca = ContentStorage.getStandbyAreaFromPolicy(osId, storagePolicyId);
				
				if( ca == null )
					throw new EngineRuntimeException(ExceptionCode.CONTENT_PC_FAILED_NO_STORAGE_DEFINED);
				
				// else request transition to Open status
				logger.traceDetail("request transition of Standby area to Open: " + ca.getStorageAreaId());
				ca.setAutoTransitionToStatus(ResourceStatus.OPEN);
			}
		}
		else 
		{
			throw new EngineRuntimeException(ExceptionCode.CONTENT_PC_FAILED_NO_STORAGE_DEFINED);
		}
		
		int index = 0;		

		// Stop timer for finding SA
		stopDuration(determineSA);
		Duration putContentStartUpload = getPchStartContentUpload(ca.getStorageAreaId());
		durationHolder[0] = getPchUploadDurationForSA(ca.getStorageAreaId());
		
		if (islog)
			logger.traceDetail("PutContentHandler: Beginning upload of objId=" + actualObjectId +
				"; resulting storageAreaId=" + storageAreaId + "; storagePolicyId=" + storagePolicyId + "; actual ContentArea=" + ca.getStorageAreaId() +
				"; SiS=" + ca.duplicateSuppressionEnabled() + "; encrypted=" + ca.isEncryptionEnabled() + "; compressed=" + ca.isCompressionEnabled());
 
		Object content = request.getContent();
		try
		{
			// On streaming areas an InputStream is pulled directly, and a single last byte chunk
			// is wrapped in a stream. Otherwise a worker thread reads chunks through a pipe as
			// they arrive.
			if (ca.useStreamingUpload())
			{
				// either stream-pulled or client-pushed upload
				if (content instanceof InputStream)
					return createStreamUploader(ca, actualObjectId, index, request.getRetrievalName(), (InputStream)content);
				
				byte[] srcBytes = (byte[]) content;
	
				if (request.getIsLastChunk())
				{
					// all data has been received.  Set up InputStream and use traditional
					// stream upload mechanism
					InputStream src = new ByteArrayInputStream(srcBytes);
					
					return createStreamUploader(ca, actualObjectId, index, request.getRetrievalName(), src);
				}
				
				// more data is coming - client-pushed upload
				// Must now set up worker thread to upload the stream and return appropriate reference to transmitting thread
				int capacity = (ContentConfigHelper.getIntValue(GCDAttributeId.MAXIMUM_UPLOAD_BUFFER_SIZE, 2048) * 1024 - 1) / srcBytes.length + 1;
				// Timeouts are in milliseconds. With the default 60 s the pipe receives 90000 and
				// 60000, and the worker 120000.
				int timeout = 1000 * ContentConfigHelper.getIntValue(GCDAttributeId.CONTENT_UPLOAD_TIMEOUT, 60);
				BlockingPipe pipe = new BlockingPipe(capacity, timeout * 3 / 2, timeout);
				
				ContentStreamUploader uploader = createStreamUploader(ca, actualObjectId, index, request.getRetrievalName(), pipe);
				
				return new ContentUploadWorker(pipe, uploader, timeout * 2);
			} 
			
			// The temporary content id and the state id are separate new ids. Index 0 is the
			// sequence number of a new element.
			Id tempContentId = Id.createId();
	
			// non-streaming upload 
			PutContentState state =
				new PutContentState(Id.createId(),
						(RepositoryIdentity) request.getObjectReference(), actualObjectId,
						tempContentId, index, request.getRetrievalName(), 0, -1, ca);
			
			if (ca.duplicateSuppressionEnabled() || ca.signatureEnabled())
			{
				// Prepare for signing
				state.startSignature();
			}
			
			if (ca.isEncryptionEnabled())
			{
				// Prepare for encryption
				state.startEncryption(ca.getKeyIndex());
			}

			// store the new state
			ContentOperations.startPutContent(ca, state, tempContentId, index, request.getRetrievalName());
			return state;
		}
		finally
		{
			// This runs once an area has been chosen, whether setup succeeded or threw.
			if (PCH.isRunning) 
			{
				// Record the number of elements uploaded.
				Event ceUploadedEvent = PCH.lookupEventByServer(ca.getStorageArea().get_DisplayName(), "Content Elements Uploaded");
				ceUploadedEvent.recordEvent();
				stopDuration(putContentStartUpload);
			}
		}
	}

	private static ContentStreamUploader createStreamUploader(BaseContentArea ca, Id actualObjectId, int index,
			String retrievalName, InputStream src)
	{
		CacheArea cache = ContentCache.getServerCache();
		return new ContentStreamUploader(ca, actualObjectId, index, retrievalName, src, cache);
	}
	
	/**
	 * Continues uploading content when no in-memory state exists for the
	 * cookie: rebuilds the PutContentState from the information in
	 * <code>cookie</code> and re-opens the upload.
	 * @param request
	 *           the original PutContentRequest we start by analyzing
	 * @return 
	 *           the PutContentState of the putContent that we're continuing
	 */
	private static PutContentState continueElement(
			final PutContentRequest request,
			final Map cookieMap,
			final String cookie)
	{

		boolean islog = logger.isDetailTraceEnabled();
		if (islog)
			logger.traceDetail("PutContentHandler.continueElement");

		// get the ContentArea for which the ContentElements consist
		final RepositoryIdentity ri =
			(RepositoryIdentity) request.getObjectReference();
		Id actualObjectId = ri.getObjectId();

		// chunkSize is required here, and it is written to the cookie only after a non-last chunk.
		Id stateId = new Id(GetContentHandler.getRequiredValue(cookieMap,
				PARAM_ID, cookie));

		String osId = GetContentHandler.getRequiredValue(cookieMap, PARAM_OS_ID, cookie);
		String caId = GetContentHandler.getRequiredValue(cookieMap, PARAM_CA_ID, cookie);
		final BaseContentArea ca =
			ContentStorage.getContentArea(
					new Id(osId),
					new Id(caId));

		// get the associated CacheArea's id
		Id ccId = null;
	
		String ccIdStr = GetContentHandler.getOptionalValue(cookieMap, PARAM_CACHE_AREA_ID);
		if (ccIdStr != null)
			ccId = new Id(ccIdStr);

		Id tempContentId = new Id(GetContentHandler.getRequiredValue(
				cookieMap, PARAM_OBJECT_ID, cookie));
		int tempSeqNo = Integer.parseInt(GetContentHandler.getRequiredValue(
				cookieMap, PARAM_SEQ_NO, cookie));
		long offset = Long.parseLong(
				GetContentHandler.getRequiredValue(
						cookieMap, PARAM_OFFSET, cookie));
		long chunkSize = Long.parseLong(
				GetContentHandler.getRequiredValue(
						cookieMap, PARAM_CHUNK_SIZE, cookie));

		PutContentState state =
			new PutContentState(
					stateId,
					(RepositoryIdentity) request.getObjectReference(),
					actualObjectId,
					tempContentId,
					tempSeqNo,
					request.getRetrievalName(),
					offset,
					chunkSize,
					ca );
		
		state.resumeSignature(cookieMap);
		// Reinitialize compression and encryption.
		state.resumeEncryptionAndCompression(cookieMap, offset, false);

		ContentOperations.continuePutContent(ca, ccId, state, tempContentId, tempSeqNo, request.getRetrievalName());
		
		return state;
	}

	/**
	 * Thread-local variables that transfer the cookie and its decoded map
	 * from getContentArea to finalizePutContent, to avoid decoding twice.
	 */
	private static ThreadLocal tlsLastCookie = new ThreadLocal();
	private static ThreadLocal tlsCookieDecode = new ThreadLocal();
	/**
	 * This method is used early in the upload processing to interrogate
	 * the cookie and return the BaseContentArea of an in-progress upload
	 * operation. 
	 * @param cookie
	 *           A cookie passed by the client to the server API call
	 * @return 
	 *           BaseContentArea corresponding to the id's in the
	 *           cookie
	 */
	protected static BaseContentArea getContentArea(final String cookie)
	{
		Map cookieMap = GetContentHandler.decodeCookie(cookie);
		String osId =
			GetContentHandler.getRequiredValue(cookieMap, PARAM_OS_ID, cookie);
		String caId =
			GetContentHandler.getRequiredValue(cookieMap, PARAM_CA_ID, cookie);
		final BaseContentArea ca =
			ContentStorage.getContentArea(
					new Id(osId),
					new Id(caId));
		
		// preserve the decoded cookie for use in finalizePutContent
		tlsLastCookie.set(cookie);
		tlsCookieDecode.set(cookieMap);
		
		return ca;
	}
	
	/**
	 * Finalize storing to the content area using the continuation data
	 * saved in the cookie. If getContentArea was called on this thread with
	 * the same cookie, its decoded map is reused.
	 * @param stmtList
	 *           the DBStatementList on which the final SQL operation will
	 *           be batched
	 * @param cookie
	 *           the continuation "cookie" string
	 * @param objId
	 *           id of the object the content belongs to
	 * @param objClassId
	 *           class id of the object
	 * @param isUpgradedObject
	 *           True if this is an upgraded object
	 * @param seqNo
	 *          the sequence number of the content element.
	 * @param objCreateDate
	 *          the create date to use when storing the content.
	 * @param finalRetrievalname
	 *          the final retrieval-name passed on to ContentOperations.
	 * @return contentElementInfo describing the uploaded element.
	 */
	protected static ContentElementInfo finalizePutContent(
			final DBStatementList stmtList,
			final String cookie,
			final Id objId,
			final Id objClassId,
		    final boolean isUpgradedObject, 
			final int seqNo,
			final Date objCreateDate,
			final String finalRetrievalname)
	{
		Map cookieMap = null;
		// reuse the map decoded by getContentArea if it is for this cookie
	
		String cookieFromGCA = (String) tlsLastCookie.get();
		// The thread-local pair is used only when the cookie matches, and it is cleared at once so
		// a later call on the same thread cannot pick up a stale map.
		if (cookieFromGCA != null && cookieFromGCA.equals(cookie))
		{
			// for performance reasons, avoid redecoding
			cookieMap = (Map) tlsCookieDecode.get();
			tlsLastCookie.set(null);
			tlsCookieDecode.set(null);
		}
		
		if (cookieMap == null)
			cookieMap = GetContentHandler.decodeCookie(cookie);
		
		long length = Long.parseLong(GetContentHandler.getRequiredValue(
				cookieMap, PARAM_OFFSET, cookie));
				
		String osId = GetContentHandler.getRequiredValue(cookieMap, PARAM_OS_ID, cookie);
		String caId = GetContentHandler.getRequiredValue(cookieMap, PARAM_CA_ID, cookie);
		BaseContentArea ca =
			ContentStorage.getContentArea(
					new Id(osId),
					new Id(caId));

		// get the associated CacheArea's id
		Id ccId = null;

		String ccIdStr = GetContentHandler.getOptionalValue(cookieMap, PARAM_CACHE_AREA_ID);
		if (ccIdStr != null)
			ccId = new Id(ccIdStr);

		Id tempId = new Id(GetContentHandler.getRequiredValue(cookieMap,
				PARAM_OBJECT_ID, cookie));
		final int tempSeqNo =
			Integer.parseInt(
					GetContentHandler.getRequiredValue(
							cookieMap, PARAM_SEQ_NO, cookie));
		
		String retrievalName = GetContentHandler.getOptionalValue(cookieMap, PARAM_RETRIEVAL_NAME);
		// A whitespace-only retrieval name is treated as absent.
		if (retrievalName != null && retrievalName.trim().length()==0)
			retrievalName = null;
		
		if (retrievalName != null) 
		{
			try
			{
				retrievalName = URLDecoder.decode(retrievalName, "UTF-8");
			} 
			catch (final UnsupportedEncodingException e)
			{
				throw new EngineRuntimeException(
						e,
						ExceptionCode.E_UNEXPECTED_EXCEPTION,
						null);
			}
		}
		
		// Restore ContentSignature object, if any
		byte[] signature = null;
		
		String sigCkp = GetContentHandler.getOptionalValue(cookieMap, PARAM_SIG_CHECKPOINT);
		if (sigCkp != null)
		{
			if (logger.isDetailTraceEnabled())
				logger.traceDetail("finalizePutContent recovering signature from checkpoint string " + sigCkp);
			
			signature = (new ContentSignature(tempId, sigCkp)).getSignature();
		}
		
		// Restore encryption continuation data, if any
		byte [] nonce = null;
		int keyIndex = 0;
		
		String nonceStr = GetContentHandler.getOptionalValue(cookieMap, PARAM_ENC_NONCE);
		if (nonceStr != null)
		{
			// The nonce and key index are written to the cookie together, so an index is required
			// whenever a nonce is present.
			nonce = B64.decodeToBytes(nonceStr);
			
			String keyStr = GetContentHandler.getOptionalValue(cookieMap, PARAM_ENC_INDEX);
			keyIndex = Integer.parseInt(keyStr);
		}
		
		// Restore compression continuation data
		long compressedSize = 0;
		
		String compressedStr = GetContentHandler.getOptionalValue(cookieMap, PARAM_COMP_SIZE);
		if (compressedStr != null)
			compressedSize = Long.parseLong(compressedStr);

		Event sizeUploadedEvent = null;
		if (PCH.isRunning) 
		{
			sizeUploadedEvent =
				PCH.lookupEventByServer(ca.getStorageArea().get_DisplayName(),
				          "Content Uploaded Size");
			// The size is recorded in KB, rounded: 1536 bytes gives 2.
			sizeUploadedEvent.recordEvent((int) Math.round(length/1024.0));
			PCHContext pc = DomainContext.getCurrentPCHContext();
			if (pc != null)
				pc.getUploadContentSizeMeter().setValue(Math.round(length/1024.0));
		}

		ContentElementInfo cei = new ContentElementInfo(tempId, seqNo, length, signature, ca.duplicateSuppressionEnabled(), keyIndex, nonce, compressedSize);
		ContentOperations.finalizePutContent(
				ca,
				ccId,
				stmtList,
				objId,
				objClassId,
			    isUpgradedObject, 
				retrievalName,
				tempId,
				tempSeqNo, 
				objCreateDate,
				finalRetrievalname,
				cei,
				cookieMap);
		
		return cei;
	}
	
	/**
	 * Look for expired states that need to be cleaned up
	 */
	private static void cleanupExpiredStates()
	{
		List expiredStates = new ArrayList();
		
		// Expired entries are collected under the map lock, but their cleanup, which closes
		// streams, runs after the lock is released. Workers are only dropped from the map.
		synchronized (mapIdToState)
		{
			Iterator iter = mapIdToState.entrySet().iterator();
			while (iter.hasNext())
			{
				Map.Entry entry = (Map.Entry)iter.next();
				Object val = entry.getValue(); // the state or worker
				if (val instanceof PutContentState)
				{
					PutContentState state = (PutContentState)val;
					if (state.isExpired())
					{
						iter.remove();
						expiredStates.add(state);
					}
				}
				else if (val instanceof ContentUploadWorker)
				{
					if ( ((ContentUploadWorker)val).isExpired())
						iter.remove(); // just remove the worker from map
				}
			}
		}
		
		Iterator iter = expiredStates.iterator();
		while (iter.hasNext())
		{
			PutContentState state = (PutContentState)iter.next();
			try
			{
				state.cleanupAbandonedPutContent();
				logger.traceModerate("PutContentHandler.cleanupExpiredStates: Cleaned up expired stream: " + state);
			}
			catch (EngineRuntimeException e)
			{
				// Just log this exception, so we can continue with the rest
				logger.warn("PutContentHandler.cleanupExpiredStates: Failed removing expired stream: " + state, e);
			}
		}
	}

	/**
	 * Inner class for maintaining map of in-process put content states
	 */
	public static class PutContentState implements TimeToLiveStreamListener
	{
		private int TTL_MSEC =
			ConfigValueLookup.getValueAsInt("Content.PutContentStateIdleTTLSeconds", 120) * 1000;
		private float TTL_AFFINITY_MULTIPLIER =
			ConfigValueLookup.getValueAsFloat("Content.StreamAffinityUploadTTLMultiplier", 1.5f);

		private Id stateId;
		private RepositoryIdentity objId;
		private Id tempContentId;
		private Id actualObjectId;
		private int tempSeqNo;
		private String retrievalName;

		private BaseContentArea ca;
		private OutputStream output;
		private long initialSizeOnDisk;
		private long lastOffset;
		private long chunkSize = -1;
		private long bytesWritten = 0;
		
		private Map values = new HashMap();
		private long lastAccessed = System.currentTimeMillis();
		private boolean callInProgress;
		private boolean lastChunk = false;
		private long outputStreamTTL = 5000;
		private SecurityId userSid;
		private ContentSignature contentSignature = null;
		private Cipher encryptor = null;
		private byte[] nonce = null;
		private int keyIndex = 0;
		private long compressedSize = 0;
		
		private boolean chunkAppendMode = false;
		private boolean stitchRequired = true;
		private HashSet closedChunks = new HashSet();
		private boolean startNewChunk = true;
		
		// single-permit semaphore serializing access to the state
		private Semaphore semaphore = new Semaphore(1);

		// Allows marking for deferred db clean up
		private boolean cleanupDbUpload = false;
		
		private PutContentState( final Id theStateId,
				RepositoryIdentity objId,
				Id actualObjectId,
				final Id contentId,
				final int seqNo,
				final String retrievalName,
				long offset,
				long chunkSize,
				final BaseContentArea contentArea )
		{
			stateId = theStateId;
			this.objId = objId;
			this.actualObjectId = actualObjectId;
			this.tempContentId = contentId;
			this.tempSeqNo = seqNo;
			this.retrievalName = retrievalName;
			this.initialSizeOnDisk = offset;
			this.lastOffset = offset;
			this.chunkSize = chunkSize;
						
			this.ca = contentArea;
			this.userSid =
				CallState.getCallContext().getSecurityContext().getCurrentUserSid();
			if (logger.isDetailTraceEnabled())
				logger.traceDetail("PutContentState created: " + this.toString());
			
			startNewChunk = true;
			// A state created at offset 0 has no earlier chunk to stitch. A state rebuilt at a
			// non-zero offset always needs stitching.
			if (offset == 0)
			{
				stitchRequired = false;
			}
			else
			{
				stitchRequired = true;
			}
		}
		
		public boolean isChunkAppendMode()
		{
			return chunkAppendMode;
		}
		
		public void setOutputStream(OutputStream output)
		{
			// An output stream may be attached only once. A TimeToLiveOutputStream switches the
			// state into chunk append mode, registers it for expiry callbacks and supplies the TTL
			// used as the base for later adjustments.
			if (this.output != null)
				throw new EngineRuntimeException(ExceptionCode.E_UNEXPECTED);

			this.output = output;
			
			// check for chunk append mode via TimeToLiveOutputStream
			if (this.output instanceof TimeToLiveOutputStream)
			{
				TimeToLiveOutputStream ttlOS = (TimeToLiveOutputStream)(this.output);
				this.chunkAppendMode = true;
				ttlOS.addListener(this);
				this.outputStreamTTL = ttlOS.getAfterFirstAccessTTLMsecs();
			}
		}
		
		public void replaceOutputStream(OutputStream output)
		{
			if (this.output == null)
				throw new EngineRuntimeException(ExceptionCode.E_UNEXPECTED);
			// Swapping is refused when the current stream is a TTL stream, which has this state
			// registered as its listener.
			if (this.output instanceof TimeToLiveOutputStream)
				throw new EngineRuntimeException(ExceptionCode.E_UNEXPECTED);

			this.output = output;
		}

		public OutputStream getOutputStream()
		{
			return this.output;
		}
		
		public void setValue(Object key, Object value)
		{
			values.put(key, value);
		}
		
		public Object getValue(Object key)
		{
			return values.get(key);
		}
		
		public Id getObjectStoreId()
		{
			return ca.getObjectStoreId();
		}
		
		public Id getContentAreaId()
		{
			return ca.getStorageAreaId();
		}
		
		public String getRetrievalName(){
			return retrievalName;
		}
				
		public Id getActualObjectId()
		{
			return actualObjectId;
		}
		
		public Id getTempId()
		{
			return tempContentId;
		}
		
		public int getTempSeqNo()
		{
			return tempSeqNo;
		}
		
		public boolean isLastChunk(){
			return lastChunk;
		}

		public boolean getStartNewChunk() {
			return startNewChunk;
		}
					
		public ContentSignature getContentSignature()
		{
			return contentSignature;
		}
					
		public void closePutContent()
		{
			try
			{
				callInProgress = true;
				closeStream();
							
				ContentOperations.closePutContent(ca, this);
			}
			finally
			{
				// lastAccessed is refreshed even on failure, which restarts the expiry clock.
				lastAccessed = System.currentTimeMillis();
				callInProgress = false;
			}
		}
		
		void closePutContentChunk()
		{
			closePutContentChunk(getCurrentChunkName());
		}
		
		private String getCurrentChunkName()
		{
			File tmp = (File)getValue("tempFile");
			if (null == tmp)
			{
				EngineRuntimeException ert = new EngineRuntimeException(ExceptionCode.CONTENT_PC_UNKNOWN_STATE, null, 
						ExceptionContext.CONTENT_TMPFILE_MISSING, null);
				logger.logError(ert);
				throw ert;
			}
			return tmp.getName();
		}
		
		void closePutContentChunk(String chunkName)
		{
			// Both the expiry callback and the request path can close the same chunk, and the set
			// of closed names makes the second close a no-op.
			if (closedChunks.contains(chunkName))
			{
				// Chunk has already been closed
				// Simply return
				logger.traceDetail("PutContentState.closePutContentChunk: chunk already closed for : " + chunkName);
				return;
			}
			try
			{
				callInProgress = true;
				closeStream();
							
				closedChunks.add(chunkName);
				
				ContentOperations.closePutContent(ca, this);
			}
			finally
			{
				lastAccessed = System.currentTimeMillis();
				callInProgress = false;
			}
		}
		
		
		protected void cleanupAbandonedPutContent()
		{
			try
			{
				callInProgress = true;
				closeStream();

				// cleanup content in any old CAs
				ContentOperations.cleanupPutContent(ca, this, true);
			}
			finally
			{
				callInProgress = false;
			}
		}
		
		protected void closeStream()
		{
			boolean islog = logger.isDetailTraceEnabled();
			try
			{
				if (null != output)
				{
					// Use fd.sync for initial chunk handling
					FileOutputStream fos = null;
					// The file descriptor is captured before close, because a closed stream can no
					// longer be synced. A TTL stream with its own fd sync syncs on close, so the
					// explicit sync is skipped to avoid doing it twice.
					boolean fdSyncOnClose = ca.getFdSyncOnCloseForUploads();
					if (fdSyncOnClose)
					{
						// See whether outputStream is a FileOutputSteam.
						// fd needs to be saved here before stream is closed.
						if ((output instanceof FileOutputStream) ||
								((output instanceof TimeToLiveOutputStream) &&
								((TimeToLiveOutputStream)output).getInnerStream() instanceof FileOutputStream))
						{
							if (output instanceof FileOutputStream)
								fos = (FileOutputStream)output;
							else if (output instanceof TimeToLiveOutputStream)
							{
								TimeToLiveOutputStream ttlos = (TimeToLiveOutputStream)output;
								if (ttlos.getFdSyncEnabled())
								{
									// Will trigger fdsync() on close()
									fdSyncOnClose = false;
								}
								else
									fos = (FileOutputStream)ttlos.getInnerStream();
							}
						}
					}
					
					output.flush();
					
					if (fos != null && fdSyncOnClose)
					{
						// Can force flush of file to disk with this:
						if (islog)
							logger.traceDetail("PutContentHandler.closeStream: Closing output stream and running fd.sync() for state: " + this.toString());
						FileDescriptor fd = fos.getFD();
						RetryableFileIO.fdsync(fd, this.toString());
					}
					else
					{
						if (islog)
							logger.traceDetail("PutContentHandler.closeStream: Closing output stream with no fd.sync() for state: " + this.toString());
					}
										
					output.close();
					
					output = null;
				}
				else
				{
					if (islog)
						logger.traceDetail("PutContentHandler.closeStream: Output stream is already closed for state: " + this.toString());
				}
			}
			catch (EngineRuntimeException e)
			{
				throw e;  // re-throw engine exceptions
			}
			catch (Throwable t)
			{
				throw new EngineRuntimeException(t, ExceptionCode.CONTENT_CA_CLOSE_FAILED, null);
			}
			finally
			{
				// Forcefully close
				if (null != output)
				{
					try
					{
						output.close();
					}
					catch (Throwable t) 
					{
						// Hide cleanup exceptions
					}
					output = null;
				}
			}
		}
		
		protected boolean write(final PutContentRequest request, Event contentUploadEvent)
		{
			try
			{
				lastChunk = request.getIsLastChunk();
				callInProgress = true;
				
				Object content = request.getContent();
				if (content instanceof byte[]) {
					byte[] chunk = (byte[])content;
					
					BlockedCompression.Writer compressionWriter = null;
					int compressionBlockSize = ContentConfigHelper.getIntValue(GCDAttributeId.COMPRESSION_BLOCK_SIZE, 256 * 1024);
					
					// The signature is fed before encryption because the cipher below overwrites
					// chunk in place. Moving this after the encryption would sign the ciphertext
					// instead of the client's bytes.
					if (contentSignature != null)
						// Add chunk to signature
						contentSignature.addChunk(chunk);

					// Compression is decided once, on the first chunk only. Later chunks are
					// compressed only when earlier output was compressed (compressedSize > 0),
					// otherwise they take the plain path. When a writer is present the plain write
					// below is skipped.
					if (lastOffset == 0 && ca.isCompressionEnabled())
					{
						// use the first chunk to decide on compression
						compressionWriter = BlockedCompression.conditionalGetWriter(chunk, chunk.length, output, ca.getCompressionThreshold(), compressionBlockSize, encryptor);
						if (logger.isDetailTraceEnabled())
						{
							if (compressionWriter == null)
								logger.traceDetail("PutContentHandler not compressing content, chunk size=" + chunk.length);
							else
								logger.traceDetail("PutContentHandler compressing incoming content, chunk size=" + chunk.length);
						}
					}
					else if (compressedSize > 0)
					{
						compressionWriter = BlockedCompression.getContinuationWriter(output, compressionBlockSize, encryptor);
						compressionWriter.writeChunk(chunk, chunk.length);
					}
					
					if (compressionWriter == null)
					{
						if (encryptor != null && chunk.length > 0)
						{
							// Encrypt the data
							try
							{
								// update writes its output back into chunk itself. doFinal is
								// called only when update returned fewer bytes than it was given,
								// so the whole chunk is replaced before it is written.
								int len = encryptor.update(chunk, 0, chunk.length, chunk);
								if (len < chunk.length)
									encryptor.doFinal(chunk, len);
							}
							catch (Throwable t)
							{
								throw new EngineRuntimeException(t, ExceptionCode.CONTENT_ENCRYPTION_ERROR, new Object[]{actualObjectId});
							}
						}
						
						output.write( chunk );
					}

					// This is assigned, not added: it is the size of the current call only,
					// reported for the upload rate and kept as the chunk size. lastOffset carries
					// the running total.
					bytesWritten = chunk.length;
					
					if (compressionWriter != null)
					{
						ca.recordCompression(bytesWritten, compressionWriter);
						compressedSize += compressionWriter.getCompressedSize();
					}
				}
				else if (content instanceof InputStream)
				{
					InputStream input = (InputStream)content;

					BaseContentArea.CopyResult res = ca.copyStreamToStream(input, output, contentSignature, encryptor, actualObjectId.toString(), ca.isCompressionEnabled());
					bytesWritten = res.getContentSize();
					compressedSize = res.getCompressedSize();
					lastChunk = true;
				}
				else
				{
					String classname = null;
					if (null != content)
						classname = content.getClass().getName();
					throw new EngineRuntimeException(
							ExceptionCode.CONTENT_PC_UNEXPECTED_CONTENT_TYPE,
							new Object[]{classname, content});
				}
				
				output.flush();
				
				lastOffset += bytesWritten;
				if (contentUploadEvent != null) contentUploadEvent.recordEvent((int) bytesWritten);
				
				if (lastChunk)
				{
					if (contentSignature != null)
					{
						contentSignature.finish();
					}
				}
				else
					chunkSize = bytesWritten;
				
				return lastChunk;
			}
			catch ( final IOException e )
			{
				throw new EngineRuntimeException(
						e,
						ExceptionCode.CONTENT_PC_WRITE_FAILED,
						null,
						ExceptionContext.CONTENT_STATE,
						new Object[] { this.toString() });
			}
			finally
			{
				lastAccessed = System.currentTimeMillis();
				callInProgress = false;
			}
		}
		
		void reconnect(long initialSizeOnDisk )
		{
			try
			{
				callInProgress = true;

				logger.traceDetail("Resetting offset in PutContentState [" + this.stateId + "]; lastOffset [" + this.lastOffset + "]; currentOffset [" + initialSizeOnDisk + "]");
				lastOffset = initialSizeOnDisk;
				// With compression the bytes already on disk are the compressed count, not the
				// logical offset. For example, 1,000,000 bytes received and compressed to 400,000
				// give initialSizeOnDisk 400,000 while lastOffset is 1,000,000.
				this.initialSizeOnDisk = ( (this.compressedSize == 0) ? initialSizeOnDisk : this.compressedSize );
				
				if (null == output)
				{
					// The stream was closed; re-open it for further uploads
					logger.traceDetail("PutContentState re-opening output stream.");
					ContentOperations.continuePutContent(ca, null, this, tempContentId, tempSeqNo, retrievalName);
				}
			}
			finally
			{
				lastAccessed = System.currentTimeMillis();
				callInProgress = false;
			}
		}

		void reconnectChunk(long newOffset )
		{
			boolean islog = logger.isDetailTraceEnabled();
			boolean outputStreamExpired = false;
			// For a non-contiguous chunk the TTL returns to its base value and a new chunk file
			// starts at the new offset.
			if (lastOffset != newOffset)
			{
				// Non-contiguous upload detected 
				if (output instanceof TimeToLiveOutputStream)
				{
					TimeToLiveOutputStream ttlOS = (TimeToLiveOutputStream)(output);
					ttlOS.setAfterFirstAccessTTLMsecs(outputStreamTTL);
					
					if (islog)
						logger.traceDetail("PutContentHandler: Detected non-contiguous chunk upload.  offset=" + 
									newOffset + "; ttl=" + outputStreamTTL + "(ms)");
				}
				
				if (islog)
					logger.traceDetail("Resetting offset to " + newOffset + " and starting new upload chunk for PutContentState: " + this.toString());
				
				// start a new upload chunk
				startNewChunkFile(newOffset);
			}
			else if (null == output)
			{
				String currentChunkName = getCurrentChunkName();
				// If the chunk was closed on expiry, a new chunk is started. Otherwise the same
				// chunk file is reopened for append, with startNewChunk false.
				if (closedChunks.contains(currentChunkName))
				{
					// Current chunk was closed
					// Start a new chunk
					this.initialSizeOnDisk = ( (this.compressedSize == 0) ? newOffset : this.compressedSize );
					if (islog)
						logger.traceDetail("PutContentState.reconnectChunk: Current chunk file: " + currentChunkName + 
									" has already been closed.  Starting a new upload chunk: " + this.toString());
					outputStreamExpired = true;
					startNewChunk = true;
					ContentOperations.continuePutContent(ca, null, this, tempContentId, tempSeqNo, retrievalName);
				}
				else
				{
					// Re-open stream for this chunk
					if (islog)
						logger.traceDetail("PutContentState.reconnectChunk: Current chunk file: " + currentChunkName + 
								" is still open.  Re-opening output stream for append: " + this.toString());
					// Signify that we are re-opening an existing chunkfile.
					startNewChunk = false;
					ContentOperations.continuePutContent(ca, null, this, tempContentId, tempSeqNo, retrievalName);
				}
			}
			else
			{
				// output stream is non-null
				if (output instanceof TimeToLiveOutputStream &&
						false == ((TimeToLiveOutputStream)output).isOpen())
				{
					if (islog)
						logger.traceDetail("PutContentState.reconnectChunk: closing expired stream and starting new chunk: " + this.toString());
					outputStreamExpired = true;

					// TTL may have expired, so we must start a new chunk file
					// at the calling point.
					startNewChunkFile(newOffset);  // starts new chunk
				}
				else 
				{
					if (output instanceof TimeToLiveOutputStream)
					{
						// Expect the putContent for the next uplaod chunk to occur shortly
						// Adjust TTL accordingly on previous chunk
						TimeToLiveOutputStream ttlOS = (TimeToLiveOutputStream)(output);
						// For a contiguous chunk the previous chunk's TTL is stretched, by default
						// 5000 ms * 1.5 = 7500 ms.
						long adjustedTTL = (long)(outputStreamTTL * TTL_AFFINITY_MULTIPLIER);
						ttlOS.setAfterFirstAccessTTLMsecs(adjustedTTL);
						
						if (islog)
							logger.traceDetail("PutContentHandler.reconnectChunk: Detected contiguous chunk upload.  offset=" + 
									newOffset + "; ttl=" + adjustedTTL + "(ms)");
					}
					
					if (islog)
						logger.traceDetail("PutContentState.reconnectChunk: using existing output stream: " + this.toString());
				}
			}

			if (outputStreamExpired && PCH.isRunning) 
			{
				Event contentReconnectEvent =
					PCH.lookupEventByServer(ca.getStorageArea()
							.get_DisplayName(), "Content Upload Reconnects Due to Expired TTL Stream");
				contentReconnectEvent.recordEvent();
			}
		}
		
		void startSignature()
		{
			contentSignature = new ContentSignature(tempContentId);
		}
		
		void resumeSignature(Map cookieMap)
		{	
			// Restore ContentSignature object
			String sigCkp = GetContentHandler.getOptionalValue(cookieMap, PARAM_SIG_CHECKPOINT);
			if (sigCkp != null)
			{
				if (logger.isDetailTraceEnabled())
					logger.traceDetail("PutContentState.resumeSignature resuming from checkpoint string " + sigCkp);
				
				contentSignature = new ContentSignature(tempContentId, sigCkp);
			}
		}
		
		// Adds the signature checkpoint to the cookie.
		void addSignatureContinuation(Map cookieMap)
		{
			if (contentSignature != null)
				cookieMap.put(PARAM_SIG_CHECKPOINT, contentSignature.checkpoint());
		}
		
		void startEncryption(int keyIndex)
		{
			// Initialize encryption objects
			nonce = ContentEncryption.getUploadNonce(tempContentId);
			this.keyIndex = keyIndex;
			encryptor = ContentEncryption.getEncryptionCipher(getObjectStoreId(), keyIndex, nonce, 0);
		}
		
		void resumeEncryptionAndCompression(Map cookieMap, long offset, boolean isReconnect)
		{	
			// Restore compression continuation data
			String compressedStr = GetContentHandler.getOptionalValue(cookieMap, PARAM_COMP_SIZE);
			if (compressedStr != null)
			{
				compressedSize = Long.parseLong(compressedStr);
				// On reconnect, reconnect or reconnectChunk sets initialSizeOnDisk afterwards, so
				// only a state rebuilt from the cookie takes the compressed size here.
				if (compressedSize != 0 && ! isReconnect)
					initialSizeOnDisk = compressedSize;
			}
			
			// Restore encryption object, if any
			String nonceStr = GetContentHandler.getOptionalValue(cookieMap, PARAM_ENC_NONCE);
			if (nonceStr != null)
			{
				this.nonce = B64.decodeToBytes(nonceStr);
				
				String keyStr = GetContentHandler.getOptionalValue(cookieMap, PARAM_ENC_INDEX);
				this.keyIndex = Integer.parseInt(keyStr);
				
				// If no compression, intialize the encryptor to the current offset.
				long encryptOffset = (compressedSize == 0) ? offset : 0;
				encryptor = ContentEncryption.getEncryptionCipher(getObjectStoreId(), keyIndex, nonce, encryptOffset);
			}
		}
		
		// Adds the compression and encryption continuation data to the cookie.
		void addEncryptionAndCompressionContinuation(Map cookieMap)
		{
			if (compressedSize != 0)
				cookieMap.put(PARAM_COMP_SIZE, Long.toString(compressedSize));
			
			if (encryptor != null)
			{
				cookieMap.put(PARAM_ENC_NONCE, B64.encodeToString(nonce));
				cookieMap.put(PARAM_ENC_INDEX, Integer.toString(keyIndex));
			}
		}
		
		void startNewChunkFile(long offset)
		{
			// Shut down previous chunk
			stitchRequired = true;
			closePutContentChunk();
			
			// Start a new chunk file
			this.lastOffset = offset;
			this.initialSizeOnDisk = ( (compressedSize == 0) ? offset : compressedSize );
			startNewChunk = true;
			ContentOperations.startPutContent(ca, this, tempContentId, tempSeqNo, retrievalName);
		}
		
		public long getChunkSize()
		{
			return chunkSize;
		}

		public boolean isStitchRequired()
		{
			return stitchRequired;
		}

		public long getBytesWritten()
		{
			return bytesWritten;
		}
		
		private boolean isExpired()
		{
			// A state never expires while a call is in progress. Otherwise it expires TTL_MSEC
			// (default 120 s = 120000 ms) after its last access.
			if (true == callInProgress)
				return false;
							
			long now = System.currentTimeMillis();
			return (((now - lastAccessed) > TTL_MSEC));
		}

		public long getInitialSizeOnDisk()
		{
			return initialSizeOnDisk;
		}
		
		public long getOffset()
		{
			return lastOffset;
		}

		public long getExpectedSizeOnDisk()
		{
			// This is the compressed size when compression is in use, otherwise the logical byte
			// count.
			if (compressedSize > 0)
				return compressedSize;
			
			return lastOffset;
		}

		public String getId()
		{
			return stateId.toString();
		}
		
		public void setCleanupDbUpload( boolean cleanit )
		{
			this.cleanupDbUpload = cleanit;
		}
		
		public boolean getCleanupDbUpload(){
			return cleanupDbUpload;
		}
		
		protected boolean validateUser()
		{	
			SecurityId currentUserSid =
				CallState.getCallContext().getSecurityContext().getCurrentUserSid();			
			if (userSid == null)
				return (currentUserSid == null);
				
			return userSid.equals(currentUserSid);
		}
		
		public int hashCode()
		{
			return stateId.hashCode();
		}
		
		/**
		 * Equality and hash use only the state id.
		 */
		public boolean equals( Object other )
		{
			if (other == this)
				return true;
			else if ( false == other instanceof PutContentState )
				return false;
			final PutContentState entry = (PutContentState)other;
			return entry.stateId.equals(this.stateId);
		}
		
		public String toString()
		{
			// For troubleshooting
			StringBuffer sb = new StringBuffer(512);
			sb.append("stateId=");
			sb.append(stateId);
			sb.append("; actualObjectId=");
			sb.append(actualObjectId);
			sb.append("; tempId=");
			sb.append(tempContentId);
			sb.append("; initialSizeOnDisk=");
			sb.append(initialSizeOnDisk);
			sb.append("; lastOffset=");
			sb.append(lastOffset);
			return sb.toString();
		}

		/**
		 * The stream leaves the reaper before the semaphore is claimed, so a TTL stream cannot
		 * expire while this request waits for or holds the state. unlock reschedules it before
		 * releasing.
		 */
		void lock()
		{
			if (null != output && output instanceof TimeToLiveStream)
			{
				// Remove stream from reaper so that it can't expire.
				TTLStreamReaper.removeStream((TimeToLiveStream)output);
			}
			
			// Obtain lock
			lockState();
		}
		
		void unlock()
		{
			if (null != output && output instanceof TimeToLiveStream)
			{
				// Reschedule stream with the reaper
				TTLStreamReaper.rescheduleStream((TimeToLiveStream)output);
			}

			unlockState();
		}
		
		void lockState()
		{
			semaphore.claim();
		}
		
		void unlockState()
		{
			semaphore.release();
		}

		/**
		 * This is the expiry callback of the TTL stream. It uses lockState, not lock, so it waits
		 * for any request holding the state and leaves the reaper alone. The chunk is closed by
		 * the expired stream's name, and stitching becomes mandatory because the content now spans
		 * more than one chunk file.
		 */
		public void ttlStreamExpired(TimeToLiveStream ttlStream)
		{
			try
			{
				lockState();
				
				stitchRequired = true;				
				closePutContentChunk(ttlStream.getStreamName());
			}
			finally
			{
				unlockState();
			}
		}
	}

};
