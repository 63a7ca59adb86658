/*
 * Wraps the content-addressed store client library for one connection string: it writes files as
 * tags of a new clip, opens a clip and reads one tag's blob at a time, deletes or purges clips,
 * and reads or changes their retention. Callers must first apply the global options and open or
 * clone a pooled connection, because checkPoolInitialized guards most store operations. Reading is
 * stateful: openClip fills currentContent, openTag picks a tag and resets the offset, seek and
 * read move that offset, and close releases everything. extendRetention, initiateRetention and
 * retentionHold refuse to run while a clip is open. Cluster time comes from a cache that is
 * refreshed at intervals, and PCH event counters are looked up on first use and keyed by the
 * upper-cased connection string.
 */
package com.fentanix.engine.content.fcprovider.centera;

import com.fentanix.api.constants.RetentionConstants;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.smm.PCH;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.content.fcprovider.FCPUtil;
import com.fentanix.engine.content.fcprovider.RetentionPeriodData;
import com.fentanix.engine.content.fcprovider.SeekEnum;
import com.fentanix.engine.persist.RetentionHelper;
import com.fentanix.engine.util.Logger;
import com.fentanix.engine.util.Semaphore;
import com.fentanix.pch.Duration;
import com.fentanix.pch.Event;
import com.fentanix.pch.Meter;
import com.filepool.fplibrary.FPClip;
import com.filepool.fplibrary.FPFileInputStream;
import com.filepool.fplibrary.FPLibraryException;
import com.filepool.fplibrary.FPLogState;
import com.filepool.fplibrary.FPLogging;
import com.filepool.fplibrary.FPPool;
import com.filepool.fplibrary.FPTag;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.LinkedList;

/**
 * One instance holds at most one open clip, in currentContent. The pool item it holds comes from
 * CenteraPoolCache and is reference-counted through addRef and release.
 */
public class CenteraAdaptor {
	private static final Logger logger = Logger.getLogger(CenteraAdaptor.class, SubSystem.FixedContentProvider);
	private static final String ADAPTOR_NAME = CenteraAdaptor.class.getName();
	
	/**
	 * Description attribute that _extendRetention writes with the id of the clip being rewritten.
	 * getClipIdSet follows it back from the newest clip and stops at a clip that lacks it.
	 */
	private static final String PreviousClipIdAttribute = "IBMPreviousClipID";
	/**
	 * Hold identifier passed to setRetentionHold both when retentionHold sets a hold and when it
	 * releases one.
	 */
	private static final String RetentionHoldLiteral = "IBMP8";

	/**
	 * Key of the pooled connection. Upper-cased, it is also the instance name of every PCH
	 * duration, meter and event this class looks up.
	 */
	private String connectionStr = null;
	private CenteraConfigurations configs = null;
	/**
	 * Set by openPool, updatePool or clonePool and cleared by releasePool. While it is null,
	 * checkPoolInitialized fails.
	 */
	private CenteraPoolCacheItem poolItem = null;
	/**
	 * Set by setGlobalOptions or setGlobalOptionsSet. checkPoolInitialized also requires it, so an
	 * opened pool cannot be used until this flag is true.
	 */
	private boolean globalOptionsSet = false;

	/**
	 * The clip opened by openClip, with its current tag and read offset. While it is non-null,
	 * another openClip and the retention-changing calls fail; close sets it back to null.
	 */
	private CenteraContent currentContent = null;
	/**
	 * Copy of the whole current tag blob. read creates it when the configured read-ahead size
	 * exceeds the blob size; openTag, close and a failed partial read drop it.
	 */
	private CenteraReadAheadBuffer readAheadBuffer = null;
	/**
	 * Holds the offset between cluster time and the local clock. Each adaptor has its own cache,
	 * so each instance fetches cluster time separately.
	 */
	private ClusterTimeCache clusterTimeCache = null;

	/**
	 * These counter events start as null. updatePCHEventCounter looks each one up on first use and
	 * stores it in the field that matches the counter name, so later updates skip the lookup.
	 */
	private Event cclipsCreatedEvent;
	private Event cclipsCreationFailedEvent;
	private Event cclipsDeletedEvent;
	private Event cclipsAuditedDeleteEvent;
	private Event cclipsPurgedEvent;
	private Event cclipsDeletionFailedEvent;
	private Event cclipsOpenedEvent;
	private Event cclipsOpenFailedEvent;
	private Event tagsOpenFailedEvent;
	private Event cclipsClosedEvent;
	private Event tagsOpenedEvent;
	private Event tagsCreatedEvent;
	private Event tagsCreateionFailedEvent;
	private Event sizeWrittenToTagsEvent;
	private Event sizeReadFromTagsEvent;
	
	private static final String pchCreateMultiPart = "Create Multi-Part Object";
	private static final String pchWriteBytesPerSecond = "Bytes Written per Second";
	/**
	 * Meter counting calls in progress across all tracked store calls. getPCHDuration raises it
	 * and stopPCHDuration lowers it.
	 */
	private static final String pchCenteraRPCThreads = "Centera RPC Threads";
	/**
	 * Suffix, including its leading space, appended to an event name to form the per-call
	 * active-threads meter; for example "FPClip.Write" becomes "FPClip.Write Active Threads".
	 */
	private static final String pchSDKActiveThreads = " Active Threads";
	private boolean pchComputeBytesPerSecond = false;
	/**
	 * Configuration key that the constructor reads into pchComputeBytesPerSecond, default false.
	 * While that flag is false, no write-rate figure is gathered.
	 */
	private String pchComputeBytesPerSecondValue = "Content.Centera.PCHComputeWriteBPS";
	/**
	 * Static monitor for the two static totals below, so every adaptor in the JVM adds into the
	 * same running average.
	 */
	private static String pchWritePerSecondLock = "wps";
	/**
	 * Bytes and milliseconds summed over every timed BlobWrite of all instances.
	 * updatePCHBytesWrittenPerSecond divides one by the other for the meter.
	 */
	private static double	pchTotalBytesWritten = 0.;
	private static double	pchTotalWriteMs = 0.;
	
	// Maximum difference between the computed server retention date and the desired date before a warning is logged
	private static final String extendPeriodWarningLimitName = "Content.Centera.ExtendPeriodWarningLimit";
	/**
	 * Default in seconds. The constructor replaces it with the configured value when one exists.
	 */
	private long extendPeriodWarningLimit = 86400; // seconds (one day)
	
	/**
	 * Stores the connection string and configuration and reads two tuning values from
	 * configuration. It opens no pool, so openPool or clonePool and setGlobalOptions must follow
	 * before any store operation.
	 */
	public CenteraAdaptor(String connStr, CenteraConfigurations configs) {
		this.clusterTimeCache = new ClusterTimeCache();
		
		connectionStr = connStr;
		this.configs = configs;
		
		pchComputeBytesPerSecond = ConfigValueLookup.getValueAsBoolean(pchComputeBytesPerSecondValue, false);
		extendPeriodWarningLimit = ConfigValueLookup.getValueAsLong(extendPeriodWarningLimitName, extendPeriodWarningLimit);
		if (logger.isDetailTraceEnabled()) logger.traceDetail("pchComputeBytesPerSecond: " + pchComputeBytesPerSecond + ", extendPeriodWarningLimit: " + extendPeriodWarningLimit);
	}

	/**
	 * Applies the configured connection and multi-cluster options through the static
	 * FPPool.setGlobalOption, then starts or stops library logging. It ends by marking the adaptor
	 * as having its options set, which checkPoolInitialized requires.
	 */
	void setGlobalOptions() {
		// An option whose configured value is null is skipped. A rejected option is only logged,
		// so the remaining options are still applied.
		setPoolGlobalOptionIgnoreError("maxconnections", configs.getMaxConnections());
		setPoolGlobalOptionIgnoreError("retrycount", configs.getRetryCount());
		setPoolGlobalOptionIgnoreError("retrysleep", configs.getRetrySleep());
		setPoolGlobalOptionIgnoreError("clusternonavailtime", configs.getClusterNonAvailTime());
		setPoolGlobalOptionIgnoreError("openstrategy", configs.getOpenStrategy());
		setPoolGlobalOptionIgnoreError("multicluster_read_strategy", configs.getMulticlusterReadStrategy());
		setPoolGlobalOptionIgnoreError("multicluster_write_strategy", configs.getMulticlusterWriteStrategy());
		setPoolGlobalOptionIgnoreError("multicluster_delete_strategy", configs.getMulticlusterDeleteStrategy());
		setPoolGlobalOptionIgnoreError("multicluster_exists_strategy", configs.getMulticlusterExistsStrategy());
		setPoolGlobalOptionIgnoreError("multicluster_query_strategy", configs.getMulticlusterQueryStrategy());

		boolean centeraLoggingStarted = false;
		
		// Logging starts only when it is enabled and the named config file exists. A missing file
		// or a start failure leaves centeraLoggingStarted false.
		if (configs.isLoggingEnabled()) {
			String logConfigFile = configs.getLogConfigFile();
			File logConfig = new File(logConfigFile);
			if (logConfig.exists()) {
				try {
					FPLogState logState = new FPLogState(logConfigFile);
					FPLogging.Start(logState);
					centeraLoggingStarted = true;
					logger.traceDetail("Centera logging enabled using config file: " + logConfigFile);
				}
				catch (FPLibraryException e) {
					logger.error("Centera Logging initialization error (Centera error code: " + e.getErrorCode() + ").", e );
				}
			} else {
				logger.warn("Centera logging enabled, but config file does not exist: " + logConfig);
			}
		}
		
		// Every path that did not start logging calls Stop, so disabling logging also stops
		// logging started by an earlier call. Any failure here is only a warning.
		if (!centeraLoggingStarted) {
			try {
				logger.traceDetail("Centera logging disabled");
				FPLogging.Stop();
			}
			catch (Throwable e) {
				logger.warn("Centera Logging stop error.", e);
			}
		}
		
		// Set even when options or logging failed, because every such failure above is swallowed.
		globalOptionsSet = true;
	}

	/**
	 * Gets a pool item from the shared cache for this connection string and configuration. Any
	 * failure becomes a connection-failed engine exception naming this adaptor.
	 */
	void openPool() {
	    try {
			poolItem = CenteraPoolCache.openPool(connectionStr, configs);
		}
		catch (Exception e) {
			throw new EngineRuntimeException(e, ExceptionCode.CONTENT_FCP_CONNECTION_FAILED, null,
                                                 ExceptionContext.CONTENT_FCP_CENTERA_ADAPTOR_CONTEXT, new Object[]{getAdaptorName()});		
		}
	}
	
	/**
	 * Reopens the pool item from the cache and applies the current configuration to it. Unlike
	 * openPool, this method lets failures propagate unchanged.
	 */
	void updatePool() {
		poolItem = CenteraPoolCache.openPool(connectionStr, configs);
		CenteraPoolCache.updatePool(poolItem, configs);
	}
	
	CenteraConfigurations getConfigs() {
		return this.configs;
	}
	
	CenteraPoolCacheItem getPoolItem() {
		return poolItem;
	}

	//return clip id
	String saveDocument(File[] source, String clipName, String[] tagNames, RetentionPeriodData retentionData, boolean enableEBR) {
		// Writes each file as a tag under the top tag of a new clip and returns the id that Write
		// produces. Every source is checked before the pool is touched, so one bad file fails the
		// call before any clip exists. tagNames drives the tag loop and tag i takes source[i], so
		// tagNames must be no longer than source.
		Duration pchCreateContent = getPCHDuration(pchCreateMultiPart, false);
		
		String sourceFile = "";
		// sourceFile holds the path of the element being checked so the error can name it. For a
		// null element it still holds the previous element's path, or the empty string for the
		// first element.
		for (int i = 0; i < source.length; i++) {
			if (source[i] != null) {
				sourceFile = source[i].getAbsolutePath();
			}
			if (source[i] == null || !source[i].exists() || !source[i].canRead() || !source[i].isFile()) {
				// if the source file does not exist, can't be read or is not a file throw exception.
				throw new EngineRuntimeException(ExceptionCode.CONTENT_FCP_DOC_CREATE_FAILED_BAD_INPUT, new Object[]{sourceFile},
	                    ExceptionContext.CONTENT_FCP_CENTERA_ADAPTOR_CONTEXT, new Object[]{getAdaptorName()}); 
			}
		}

		// Checked after the file checks, so bad input is reported even when the pool is not ready.
		checkPoolInitialized();
		FPClip cClip = null;
		FPTag topTag = null;

		Duration pchdr = null;
		boolean createdSuccess = false;
		try {
			pchdr = getPCHDuration("Construct FPClip", false);
			// createCClip applies the retention period and the event-based flag before any tag is
			// added.
			cClip = createCClip(clipName, retentionData, enableEBR);
			stopPCHDuration(pchdr, null, false);
			topTag = cClip.getTopTag();
			// Each addTagAndContent call writes and closes its own tag. A failure there is an
			// engine exception, which bypasses the FPLibraryException handler but still runs the
			// finally block.
			for (int i = 0; i < tagNames.length; i++) {
				addTagAndContent(source[i], tagNames[i], topTag);
			}
			// Write is timed with thread tracking, so both active-thread meters rise for the
			// duration of the store call.
			pchdr = getPCHDuration("FPClip.Write", true);
			// Write stores the clip and yields its clip id, which is the value returned to the
			// caller.
			String clipId = cClip.Write();
			stopPCHDuration(pchdr, "FPClip.Write", true);
			createdSuccess = true;
			stopPCHDuration(pchCreateContent, pchCreateMultiPart, false);
			return clipId;
		} catch (FPLibraryException e) {
		    logger.error("Failed to create Centera clip (Centera error code: " + e.getErrorCode() + ").", e);
			throw new EngineRuntimeException(e, ExceptionCode.CONTENT_FCP_DOC_CREATE_FAILED, null,
			                                     ExceptionContext.CONTENT_FCP_CENTERA_ADAPTOR_CONTEXT, new Object[]{getAdaptorName()});	            
		}
		finally {
			// Success is counted only after Write returned. Any exception, including a bad tag,
			// counts as a creation failure. The top tag is closed before the clip.
			if (createdSuccess) {
				updatePCHEventCounter(cclipsCreatedEvent, "C-Clips Created");
			}
			else {
				updatePCHEventCounter(cclipsCreationFailedEvent, "C-Clip Creation Failures");				
			}
			if (topTag != null) {
				try {
					topTag.Close();
				}
				catch (FPLibraryException e) {
					logger.warn("Failed to close Top Tag for Centera clip " + clipName + " (Centera error code: " + e.getErrorCode() + ")", e);
				}	
			}
			if (cClip != null) {
				try {
					cClip.Close();
				}
		        catch (FPLibraryException e) {
		            logger.warn("Failed to close Centera clip " + clipName + " (Centera error code: " + e.getErrorCode() + ")", e);
		        }				
			}
		}	    
	}

	/**
	 * Opens the clip for reading, makes it the adaptor's current content and returns its name,
	 * which is null if the name lookup failed. Open and tag-count failures close the clip, clear
	 * currentContent and throw. Name, dump and trace problems are only logged.
	 */
	String openClip(String clipId) {
		final boolean islog = logger.isDetailTraceEnabled();
		
		// Only one clip may be open per adaptor; close must be called before opening another.
		if (currentContent != null) {
			throw new EngineRuntimeException(ExceptionCode.CONTENT_FCP_UNEXPECTED_STATE, null, 
	                                               ExceptionContext.CONTENT_FCP_CONTENT_ELEMENT_ALREADY_OPEN, null);
		}

		checkPoolInitialized();
		// currentContent is set before the open so that the finally block can clear it if the open
		// fails.
		currentContent = new CenteraContent(clipId);
		FPClip clip = null;
		String cName = null;
		int tagCount = 0;
		boolean cleanupNeeded = false;
		boolean openSuccess = false;
		try {
			try {
				long startTimeMs = System.currentTimeMillis();
				if (islog) logger.traceDetail("Open C-Clip");
				Duration pchdr = getPCHDuration("FPClip-Open", true);
				clip = new FPClip(getPoolItem().getPool(), clipId, 2);
				stopPCHDuration(pchdr, "FPClip-Open", true);
				if (logger.isTimerTraceEnabled()) logger.traceTimer("opened C-Clip in ", startTimeMs, System.currentTimeMillis());
			} catch (FPLibraryException e) {
			    // Marks the attempt for cleanup. clip is still null at this point, so the finally
			    // block only resets currentContent.
			    cleanupNeeded = true;
			    logger.error("Failed to open Centera clip id " + clipId + " (Centera error code: " + e.getErrorCode() + ").", e);
			    throw new EngineRuntimeException(e, ExceptionCode.CONTENT_FCP_CE_OPEN_FAILED, null, 
				                                     ExceptionContext.CONTENT_FCP_CENTERA_OPEN_CLIP_FAILED, new Object[]{clipId});
			}

			try {
			    // A missing name is not fatal: cName stays null, the clip is still opened and null
			    // is returned.
			    cName = clip.getName();
			    if (islog) logger.traceDetail("C-Clip name: " + cName);
			    
			} catch (FPLibraryException e) {
			    logger.warn("Failed to retrieve name for Centera clip id " + clipId +
			                    " (Centera error code: " + e.getErrorCode() + ").", e);
			}

			try {
			    // The tag count is required. If it cannot be read, the clip is closed and the open
			    // is aborted.
			    tagCount = clip.getNumTags();
			    if (islog) logger.traceDetail("C-Clip num tags: " + tagCount);
			} catch (FPLibraryException e) {
			    cleanupNeeded = true;
			    logger.error("Centera get num tags failed (Centera error code: " + e.getErrorCode() + ").", e);
			    throw new EngineRuntimeException(e, ExceptionCode.CONTENT_FCP_CE_OPEN_FAILED, null, 
			                                     ExceptionContext.CONTENT_FCP_CENTERA_GET_TAG_COUNT_FAILED, new Object[]{clipId});
			}

			// Optional diagnostic dump of the raw clip to a temporary file, controlled by
			// configuration. It never aborts the open.
			if (getPoolItem().getPoolInfo().getConfigurations().isDumpRawCclipToTempFile()) {
				dumpCclipToFile(clip, cName);
			}
			
			if (logger.isDetailTraceEnabled()) traceCclip(clip, cName);
			
			// The clip and its details are stored only after every required step succeeded.
			// openSuccess then selects the opened counter.
			currentContent.setClip(clip);
			currentContent.setClipName(cName);
			currentContent.setTagCount(tagCount);
			openSuccess = true;
		}
		finally {
			if (openSuccess) {
				updatePCHEventCounter(cclipsOpenedEvent, "C-Clips Opened");
			}
			else {
				updatePCHEventCounter(cclipsOpenFailedEvent, "C-Clips Open Failures");
			}
			// cleanupNeeded is set only by the open and tag-count failures. In those cases the
			// clip is closed if it was created, and the adaptor returns to having no open content.
			if (cleanupNeeded) {
				if (clip != null) {
					try {
						clip.Close();
					} catch (FPLibraryException e) {
						logger.warn("Cannot close Centera Clip (Centera error code: " + e.getErrorCode() + ").", e);
					}
				}
				currentContent = null;				
			}
		}

		return cName;
	}

	/**
	 * Makes tag tagIndex of the open clip the current tag. The previous tag is closed, the read
	 * offset is set to 0 and any read-ahead copy is dropped. FetchNext is then called tagIndex+1
	 * times, closing each tag passed over; for tagIndex 2 the loop fetches three tags and keeps
	 * the third. The blob size is cached in currentContent for getBlobSize, seek and read.
	 */
	void openTag(int tagIndex) {
		if (currentContent == null || currentContent.getClip() == null) {
			throw new EngineRuntimeException(ExceptionCode.CONTENT_FCP_UNEXPECTED_STATE, null, 
	                                               ExceptionContext.CONTENT_FCP_NO_OPEN_CONTENT_ELEMENT, null);
		}
		// Negative indexes are rejected before any state changes. An index past the last tag is
		// detected only when FetchNext returns null.
		if (tagIndex < 0) {
			throw new EngineRuntimeException(ExceptionCode.CONTENT_FCP_CE_OPEN_FAILED, null, 
	                                               ExceptionContext.CONTENT_FCP_CENTERA_TAG_NUM_OUT_OF_RANGE, new Object[]{new Integer(tagIndex)});   
		}
		
		checkPoolInitialized();
		
		// These resets happen before fetching, so a failure below leaves no tag current and the
		// offset at 0.
		currentContent.cleanupCurrentTag();
		currentContent.setCurrentReadOffset(0);
		// setBuffer(null) releases the array before the reference is cleared, so the old blob copy
		// cannot be served for the new tag.
		if (readAheadBuffer != null) {
			readAheadBuffer.setBuffer(null);
			readAheadBuffer = null;
		}
		FPTag tag = null;
		boolean cleanupNeeded = false;
		boolean openSuccess = false;
		long size = 0;
		try {
			// Each pass closes the tag fetched in the previous pass before fetching the next one.
			for (int i = 0; i <= tagIndex; i++) {
				if (tag != null) {
					try {
						tag.Close();
					} catch (FPLibraryException e) {
						cleanupNeeded = true;
						logger.error("Failed to close previous tag for Centera clip id " + currentContent.getClipId() + " (Centera error code: " + e.getErrorCode() + ")", e);
					    throw new EngineRuntimeException(e, ExceptionCode.CONTENT_FCP_CE_OPEN_FAILED, null, 
						                                 ExceptionContext.CONTENT_FCP_CENTERA_CLOSE_PREVIOUS_TAG_FAILED, null);
					}
				}
				try {
					tag = currentContent.getClip().FetchNext();
				} catch (FPLibraryException e) {
					cleanupNeeded = true;
					logger.error("Failed to fetch next tag for Centera clip id " + currentContent.getClipId() + " (Centera error code: " + e.getErrorCode() + ")", e);
				    throw new EngineRuntimeException(e, ExceptionCode.CONTENT_FCP_CE_OPEN_FAILED, null, 
					                                 ExceptionContext.CONTENT_FCP_CENTERA_FETCH_NEXT_TAG_FAILED, null);
				}
				// A null from FetchNext means the clip has fewer than tagIndex+1 tags.
				if (tag == null) {
					// No more tag, but index was not reached
					throw new EngineRuntimeException(ExceptionCode.CONTENT_FCP_CE_OPEN_FAILED, null, 
		                                               ExceptionContext.CONTENT_FCP_CENTERA_TAG_NUM_OUT_OF_RANGE, new Object[]{new Integer(tagIndex)});				
				}
			}
			// Stored before the blob size is read, so cleanupCurrentTag can close this tag if
			// getBlobSize fails.
			currentContent.setCurrentTag(tag);
			currentContent.setCurrentTagIndex(tagIndex);
			try {
				size = tag.getBlobSize();
				currentContent.setCurrentTagBlobSize(size);
			} catch (FPLibraryException e) {
				cleanupNeeded = true;
				logger.error("Failed to get blob size of a tag for Centera clip id " + currentContent.getClipId() + " (Centera error code: " + e.getErrorCode() + ")", e);
			    EngineRuntimeException ex = new EngineRuntimeException(ExceptionCode.CONTENT_FCP_CE_OPEN_FAILED, null, 
				            ExceptionContext.CONTENT_FCP_CENTERA_TAG_GET_BLOB_SIZE_FAILED, new Object[]{new Integer(tagIndex)});
			    logger.logError(ex);
			    throw ex;
			}
			finally {
				// Only a blob-size failure reaches this point with cleanupNeeded true; the tag is
				// then closed and the tag fields are reset.
				if (cleanupNeeded) {
					currentContent.cleanupCurrentTag();
				}				
			}
			openSuccess = true;
		}
		finally {
			if (openSuccess) {
				updatePCHEventCounter(tagsOpenedEvent, "Tags Opened");
			}
			else {
				updatePCHEventCounter(tagsOpenFailedEvent, "Tag Open Failures");	
			}
		}
		
		// The tag name and attributes are read only for detail tracing, so currentTagName stays
		// null unless that trace level is enabled.
		if (logger.isDetailTraceEnabled()) {
	        String tagName = "", attrName;
	        String attrValue;
		    try {
		    	tagName = tag.getTagName();
		    	currentContent.setCurrentTagName(tagName);
		    } catch (FPLibraryException e) {
		        logger.warn("Failed to get Centera tag name (Centera error code: " + e.getErrorCode() + ").", e);
		    }
		    logger.traceDetail("Centera tag index = " + tagIndex + ", Blob size= " + size + ", tag Name = " + tagName + ".");
		    try {
		    	String[] attrs = tag.getAttributes();
				if (attrs != null) {
					// getAttributes returns names and values alternately. With four entries the
					// loop logs two pairs; an odd trailing entry is ignored.
					for (int i = 0; i < attrs.length/2; i++) {
						attrName = attrs[2*i];
						attrValue = attrs[2*i+1];
						logger.traceDetail("Centera tag attr name = " + attrName + ", attr Value= " + attrValue);
					}
				}
		    }
		    catch (FPLibraryException e) {
		        logger.warn("Failed to get Centera tag attributes (Centera error code: " + e.getErrorCode() + ").", e);
		    }
		}
	}

	/**
	 * Returns the size cached by openTag without contacting the store. It fails unless both a clip
	 * and a tag are open.
	 */
	long getBlobSize() {
		if (currentContent == null || currentContent.getClip() == null || currentContent.getCurrentTag() == null) {
			throw new EngineRuntimeException(ExceptionCode.CONTENT_FCP_UNEXPECTED_STATE, null, 
                                               ExceptionContext.CONTENT_FCP_NO_OPEN_CONTENT_ELEMENT, null);
		}
		return currentContent.getCurrentTagBlobSize();
	}
	
	// Tests whether the open clip has event based retention enabled;
	// throws an exception if this info cannot be fetched
	protected boolean isEBREnabled() {
		if (currentContent == null || currentContent.getClip() == null) {
			throw new EngineRuntimeException(ExceptionCode.CONTENT_FCP_UNEXPECTED_STATE, null, 
                                               ExceptionContext.CONTENT_FCP_NO_OPEN_CONTENT_ELEMENT, null);
		}
		try {
			// The period and event time are read only for the trace line, but a library error
			// reading them still makes the whole call fail.
			boolean ebrEnabled = currentContent.getClip().isEBREnabled();
			long ebrPeriod = currentContent.getClip().getEBRPeriod();
			long ebrEventTime = currentContent.getClip().getEBREventTime();
			if (logger.isDetailTraceEnabled()) logger.traceDetail("ebrEnabled=" + ebrEnabled + ", ebrPeriod=" + ebrPeriod + ", ebrEventTime=" + ebrEventTime);
			return ebrEnabled;
		}
		catch (FPLibraryException e) {
			logger.error("Failed to retrieve clip retention for Centera clip id " + currentContent.getClipId() + " (Centera error code: " + e.getErrorCode() + ")", e);
			throw new EngineRuntimeException(e, ExceptionCode.CONTENT_FCP_CENTERA_GET_CLIP_RETENTION_FAILED, 
					new Object[]{currentContent.getClipId() + ":EBR:"});
		}
	}

	long seek(long move, SeekEnum origin) {
		// The new offset is computed from the beginning, the current offset or the end of the blob,
		// and must lie within the blob.
		long size = getBlobSize();
	
		if (logger.isDetailTraceEnabled()) logger.traceDetail("Seek operation, Move: " + move + ", Origin: " + origin + ", Cuurent Offset: " + currentContent.getCurrentReadOffset() + ", Blob Size: " + size);

		long currentOffset = currentContent.getCurrentReadOffset();
		long offset = 0;
		// For a 100-byte blob with the offset at 40: BEGIN with 10 gives 10, CURRENT with 10 gives
		// 50, and END with -10 gives 90. Any other origin throws.
		if (SeekEnum.BEGIN.equals(origin)) {
			offset = move;
		} else if (SeekEnum.CURRENT.equals(origin)) {
			offset = currentOffset + move;
		} else if (SeekEnum.END.equals(origin)) {
			offset = size + move;
		} else {
			throw new EngineRuntimeException(ExceptionCode.CONTENT_FCP_INVALID_SEEK_ORIGIN, new Object[]{origin},
      			   ExceptionContext.CONTENT_FCP_CENTERA_CE_CONTEXT, new Object[]{getAdaptorName(), currentContent.getClipId(), new Integer(currentContent.getCurrentTagIndex())});
		}

		// An offset equal to the size is allowed and positions at end of data, where read returns
		// 0. END with 5 on a 100-byte blob gives 105 and fails. On failure the stored offset is
		// unchanged.
		if (offset < 0 || offset > size) {
			throw new EngineRuntimeException(ExceptionCode.CONTENT_FCP_CE_SEEK_FAILED, null, 
                                                 ExceptionContext.CONTENT_FCP_CENTERA_CE_CONTEXT, new Object[]{getAdaptorName(), currentContent.getClipId(), new Integer(currentContent.getCurrentTagIndex())});
		}

		currentContent.setCurrentReadOffset(offset);
		return offset;
	}

	/**
	 * Copies up to buffer.length bytes from the current offset into the start of buffer, advances
	 * the offset by the count and returns it; 0 means end of blob. It takes one of three paths: a
	 * read-ahead copy already loaded; a new read-ahead copy of the whole blob when the configured
	 * read-ahead size exceeds the blob size; or a partial read of just the requested range.
	 */
	int read(byte[] buffer) {
		FCPUtil.validateParam(buffer, "buffer", 1, -1);
		final boolean islog = logger.isDetailTraceEnabled();
		if (islog) logger.traceDetail("Centera read.");
		int readBytes = 0;
		boolean readSuccess = false;
		long blobSize = getBlobSize();
		long currentOffset = currentContent.getCurrentReadOffset();
		
		BufferedOutputStream bos = null;
		
		try {
			// At or past the end nothing is read, yet readSuccess is set. The counter update below
			// still skips a zero count.
			if (currentOffset >= blobSize) {
				if (islog) logger.traceDetail("current offset beyond eof, no data returned.");
				readSuccess = true;
				return 0;
			}
		
			int readAheadBufferSize = 0;
			// A null configured read-ahead size counts as 0, which disables the whole-blob path.
			Integer readAheadBufferSizeInteger = getPoolItem().getPoolInfo().getConfigurations().getBlobReadAheadSize();
			if (readAheadBufferSizeInteger != null) {
				readAheadBufferSize = readAheadBufferSizeInteger.intValue();
			}
			
			// Once the copy exists, later reads of this tag do not contact the store. The offset
			// is cast to int for fillBuffer.
			if (readAheadBuffer != null) {
				// Once loaded, the read-ahead buffer serves every later read until close() or
				// openTag() drops it.
				if (currentOffset < 0 || currentOffset > readAheadBufferSize) {
					throw new EngineRuntimeException(ExceptionCode.CONTENT_FCP_UNEXPECTED_STATE, null, 
                                                           ExceptionContext.CONTENT_FCP_CENTERA_READ_OFFSET_OUT_OF_RANGE, new Object[]{new Long(currentOffset), new Integer(0), new Integer(readAheadBufferSize)});
				}
		    
				// If read ahead buffer setup, get data from read ahead buffer
				int currentOffsetIntValue = new Long(currentOffset).intValue();
				// fillBuffer returns fewer bytes near the end of the copy, and 0 at or past it.
				readBytes = readAheadBuffer.fillBuffer(buffer, currentOffsetIntValue);
				currentContent.setCurrentReadOffset(currentOffset + readBytes);
				if (islog) logger.traceDetail("Transferred data from loaded read ahead buffer for " + readBytes + " bytes.");
				readSuccess = true;
    			return readBytes;
			}
		
			// The request is capped at what remains: a 64-byte buffer at offset 50 of a 100-byte
			// blob reads 50 bytes.
			readBytes = buffer.length;
			long remainBytes = blobSize - currentOffset;
			if (readBytes > remainBytes) {
				readBytes =  new Long(remainBytes).intValue();
			}
			
			if (logger.isDetailTraceEnabled()) {
				logger.traceDetail("Blob Size: " + blobSize + ", Current Offset: " + currentOffset + ", Read Buffer length: " + buffer.length + ", Need-to-read byte: " + readBytes);
			}
		
			// Blob bytes are collected in memory first, because the library writes to an output
			// stream rather than into the caller's array.
			ByteArrayOutputStream byteOS = new ByteArrayOutputStream();
			bos = new BufferedOutputStream(byteOS);
		
			// For example, a read-ahead size of 1,000,000 and a 300,000-byte blob take this path
			// and load all 300,000 bytes, while a 2,000,000-byte blob takes the partial path.
			if (readAheadBufferSize > blobSize) {
				// read ahead size exceeds blob size, put all blob content into buffer
				if (currentOffset < 0 || currentOffset > blobSize) {
					throw new EngineRuntimeException(ExceptionCode.CONTENT_FCP_UNEXPECTED_STATE, null, 
                                                           ExceptionContext.CONTENT_FCP_CENTERA_READ_OFFSET_OUT_OF_RANGE, new Object[]{new Long(currentOffset), new Integer(0), new Long(blobSize)});
				}		
				
				int blobSizeInt = new Long(blobSize).intValue();
				try {
					// completeRead reads the whole blob from offset 0, whatever range was
					// requested. readBlobToStream already wraps its own failures, and those are
					// rethrown as they are.
					readBlobToStream(bos, blobSize, 0, true);
					bos.flush();
				}
				catch (Exception e) {
					if (e instanceof EngineRuntimeException) {
						throw ((EngineRuntimeException)e);
					}
					throw new EngineRuntimeException(e, ExceptionCode.CONTENT_FCP_CE_READ_FAILED, null, 
   						       ExceptionContext.CONTENT_FCP_CENTERA_CE_CONTEXT, new Object[]{getAdaptorName(), currentContent.getClipId(), new Integer(currentContent.getCurrentTagIndex())});					
				}
				
				// The copy is sized from the blob size, and that size bounds fillBuffer. blobSize
				// is at least 1 here, because offset 0 on an empty blob already returned at the
				// end-of-data check.
				readAheadBuffer = new CenteraReadAheadBuffer(blobSizeInt);
				readAheadBuffer.setBuffer(byteOS.toByteArray());
				// Fill data from newly created read ahead buffer;
				int currentOffsetIntValue = new Long(currentOffset).intValue();
				readBytes = readAheadBuffer.fillBuffer(buffer, currentOffsetIntValue);
				if (islog) logger.traceDetail("Transferred data from newly created read ahead buffer for " + readBytes + " bytes.");
				currentContent.setCurrentReadOffset(currentOffset + readBytes);
				readSuccess = true;
				
				return readBytes;
			}
		
			// no read ahead buffer used, read the requested blob bytes in one chunk and return.
			try {
				// Partial read of readBytes bytes starting at currentOffset. The count returned
				// below comes from what actually arrived in the stream.
				readBlobToStream(bos, readBytes, currentOffset, false);
				bos.flush();
				if (islog) logger.traceDetail("Transferred data without read ahead buffer for " + readBytes + " bytes.");
			}
			catch (Exception e) {
				// On failure the read-ahead reference is cleared and the current offset is left
				// unchanged.
				if (readAheadBuffer != null) {
					readAheadBuffer.setBuffer(null);						
				}
				readAheadBuffer = null;
				if (e instanceof EngineRuntimeException) {
					throw ((EngineRuntimeException)e);
				}
				throw new EngineRuntimeException(e, ExceptionCode.CONTENT_FCP_CE_READ_FAILED, null, 
                      ExceptionContext.CONTENT_FCP_CENTERA_CE_CONTEXT, new Object[]{getAdaptorName(), currentContent.getClipId(), new Integer(currentContent.getCurrentTagIndex())});
			}
			
			// readBytes is reset to the number of bytes received, so the offset advances by what
			// was delivered even if that differs from the request.
			byte[] res = byteOS.toByteArray();
			readBytes = res.length;
			System.arraycopy(res, 0, buffer, 0, res.length); 
			res = null;
			currentContent.setCurrentReadOffset(currentOffset + readBytes);
			readSuccess = true;
    
			} finally {
			if (bos != null) {
				try {
					bos.close();
				}
				catch(IOException e) {
					logger.warn("Failed to close Output strem in Centera Adaptopr read operation.", e);
				}
			}
			
			// Only successful reads count bytes, and updatePCHEventCounter ignores a count of 0.
			if (readSuccess) {
				updatePCHEventCounter(sizeReadFromTagsEvent, "Total Bytes Read From Tags", readBytes);
			}
		}	
		return readBytes;
	}


	/**
	 * Releases the read-ahead copy, then closes the current tag and the clip. Failures are logged,
	 * not thrown.
	 */
	void close() {
		try {
			// First reset read ahead buffer if read ahead buffer configured
			if (readAheadBuffer != null) {
				logger.traceDetail(getAdaptorName() + " closing Centera read ahead buffer.");
				readAheadBuffer.setBuffer(null);
				readAheadBuffer = null;
			}
		    
			if (currentContent != null) {
				logger.traceDetail(getAdaptorName() + " Current open clip Id: [" + currentContent.getClipId() + "]  tag Index: [" + currentContent.getCurrentTagIndex() + "]");
				currentContent.close();
			}		
		}
		catch (Exception e) {
			logger.warn("close failed: "+ e);
		}
		finally {
			// Cleared in finally, so even a failing close leaves the adaptor ready for a new
			// openClip.
			currentContent = null;
		}
	}

	/**
	 * Asks the store whether the clip id exists in the pool. It needs an initialised pool, and
	 * library errors become doc-exists-failed exceptions.
	 */
	boolean exists(String clipId) {
		logger.traceDetail(getAdaptorName() + " check exists ." + clipId );
		checkPoolInitialized();
		try {
			return FPClip.Exists(getPoolItem().getPool(), clipId);
		}
		catch (FPLibraryException e) {
			logger.error("Failed to locate the Centera clip id " + clipId +
                             " (Centera error code: " + e.getErrorCode() + ")", e);
			throw new EngineRuntimeException(e, ExceptionCode.CONTENT_FCP_DOC_EXISTS_FAILED, null, 
                                                 ExceptionContext.CONTENT_FCP_CENTERA_CE_CONTEXT, new Object[]{getAdaptorName(), clipId, "N/A"});
		}
	}


	/**
	 * Derives the open clip's retention in a fixed priority. First comes a retention hold, then
	 * event-based retention not yet triggered, then triggered event-based retention that has not
	 * expired. Otherwise the clip's own period is used (0, -1, -2 for the pool default, or
	 * positive seconds), compared with cluster time. deletePendingSeconds is 0 when the clip is
	 * deletable, -1 when never, or the seconds left. A pool that disallows delete forces -1 only
	 * on this last path.
	 */
	RetentionPeriodData getRetentionPeriod() {
		RetentionPeriodData rpd = new RetentionPeriodData();
		if (currentContent != null && currentContent.getClip() != null) {
			long period = 0 ;
			long creationtime = 0;
			//retention
			try {
				// The clip's own period is recorded first. Later branches may set the date or
				// pending seconds, and for -2 they keep this period.
				period = currentContent.getClip().getRetentionPeriod();
				rpd.setRetentionPeriod(period);
			} catch (FPLibraryException e) {
				// This is for the retention period, throw exception directly
				logger.error("Failed to retrieve clip retention for Centera clip id " + currentContent.getClipId() + " (Centera error code: " + e.getErrorCode() + ")", e);
				throw new EngineRuntimeException(e, ExceptionCode.CONTENT_FCP_CENTERA_GET_CLIP_RETENTION_FAILED, 
						                         new Object[]{currentContent.getClipId()});
			}
			
			// creation time
			try {
				// The creation time in milliseconds is the base for the positive-period
				// computation below.
				creationtime = currentContent.getClip().getCreationDate();
				logger.traceDetail("Clip creation date is: " +  new Date(creationtime));
			} catch (FPLibraryException e) {
				// This is for creation time, throw exception directly
				logger.error("Failed to retrieve creation date of Centera clip id " + currentContent.getClipId() + " (Centera error code: " + e.getErrorCode() + ")", e);
				throw new EngineRuntimeException(e, ExceptionCode.CONTENT_FCP_CENTERA_GET_CLIP_CREATION_FAILED, 
						                         new Object[]{currentContent.getClipId()});
			}

			if (logger.isDetailTraceEnabled()) logger.traceDetail("getRetentionPeriod, EBR validation for: " + currentContent.getClipId());
			
			//retention hold
			try {
				// A hold returns at once with a permanent date and 86400 pending seconds, ahead of
				// every other setting.
				boolean retentionHold = currentContent.getClip().getRetentionHold();
				if (retentionHold) {
					// Retention hold overrides any other retention setting
					if (logger.isDetailTraceEnabled()) logger.traceDetail("c-clip under retention hold");
					rpd.setRetentionDate(RetentionConstants.PERMANENT);
					rpd.setDeletePendingSeconds(86400);
					return rpd;
				}
			}
			catch (FPLibraryException e) {
				logger.error("Failed to retrieve clip retention for Centera clip id " + currentContent.getClipId() + " (Centera error code: " + e.getErrorCode() + ")", e);
				throw new EngineRuntimeException(e, ExceptionCode.CONTENT_FCP_CENTERA_GET_CLIP_RETENTION_FAILED, 
						                         new Object[]{currentContent.getClipId() + ":EBR:"});
			}
			
			//EBR
			try {
				boolean ebrEnabled = currentContent.getClip().isEBREnabled();
				long ebrPeriod = currentContent.getClip().getEBRPeriod(); // seconds.
				long ebrEventTime = currentContent.getClip().getEBREventTime();
				if (logger.isDetailTraceEnabled()) logger.traceDetail("ebrEnabled=" + ebrEnabled + ", ebrPeriod=" + ebrPeriod + ", ebrEventTime=" + ebrEventTime + ", creationtime=" + creationtime);
				
				if (ebrEnabled && ebrEventTime == 0) {
					// EBR has been enabled but not triggered, this is an indefinite retention
					if (logger.isDetailTraceEnabled()) logger.traceDetail("EBR enabled on C-Clip but not triggered (indefinite)");
					rpd.setRetentionDate(RetentionConstants.INDEFINITE);
					rpd.setDeletePendingSeconds(86400);
					return rpd;
				}
				
				if (ebrEnabled && ebrPeriod > 0) {
					// EBR has been enabled with a positive period (0-day retention is no retention)
					// Compare to cluster time.
					long clusterTime = getClusterTime();
					// Example: event at 1,000,000 ms, period 60 s and cluster time 1,030,000 ms
					// give an end of 1,060,000 ms and 30 seconds left, so the date is local time
					// plus 30 s. With cluster time 1,070,000 ms, secondsToExpire is -10 and the
					// standard computation below is used.
					long endTime = ebrEventTime + (ebrPeriod * 1000); // seconds to milliseconds.
					long secondsToExpire = (endTime - clusterTime) / 1000;
					if (logger.isDetailTraceEnabled()) logger.traceDetail("EBR clusterTime=" + clusterTime + ", endTime" + endTime + ", secondsToExpire=" + secondsToExpire);
					if (secondsToExpire > 0) {
						// EBR has been enabled and retention has not expired
						if (logger.isDetailTraceEnabled()) logger.traceDetail("EBR triggered, C-Clip under EBR retention");
						// The date is built from the local clock plus the remaining seconds, so
						// the local-to-cluster offset does not shift it.
						Date d = new Date(System.currentTimeMillis() + (secondsToExpire * 1000));
						rpd.setRetentionDate(d);
						rpd.setDeletePendingSeconds(secondsToExpire);
						return rpd;
					}
					
					// Otherwise EBR has expired --- compute the retention period via the standard way.
				}
			}
			catch (FPLibraryException e) {
				logger.error("Failed to retrieve clip retention for Centera clip id " + currentContent.getClipId() + " (Centera error code: " + e.getErrorCode() + ")", e);
				throw new EngineRuntimeException(e, ExceptionCode.CONTENT_FCP_CENTERA_GET_CLIP_RETENTION_FAILED, 
						                         new Object[]{currentContent.getClipId() + ":EBR:"});
			}

			// Event-based retention with period 0, expired event-based retention, or none at all
			// fall through to this standard computation with the clip's own period.
			if (period == 0) {
				//retention is 0, can be deleted right away
		    	rpd.setDeletePendingSeconds(0);
		    	rpd.setRetentionPeriod(0);
			}
		    else if (period == -1) {
		    	// infinite retention, never delete, also set delete pending seconds to -1.
		    	rpd.setDeletePendingSeconds(-1);
		    	rpd.setRetentionPeriod(-1);
		    	if (logger.isDetailTraceEnabled()) logger.traceDetail("Clip retention is infinite (-1), clip cannot be deleted");
		    }
		    else if ( period == -2 ){
		    	// use default retention setting for the Centera pool
		    	rpd.setRetentionPeriod(-2);
		    	// For the server default, 0 means deletable now and -1 means never. A positive
		    	// value replaces period so the cluster-time branch below handles it, while rpd
		    	// keeps -2.
		    	long capRetention = getServerDefaultRetention();
		    	if (capRetention == 0) {
		    		// FP_RETENTION value is 0, can be deleted right away.
		    		if (logger.isDetailTraceEnabled()) logger.traceDetail("FP_RETENTION is zero, clip can be deleted");
		    		rpd.setDeletePendingSeconds(0);
		    	}
		    	else if (capRetention == -1) {
		    		// FP_RETENTION value is -1, infinite retention
		    		if (logger.isDetailTraceEnabled()) logger.traceDetail("FP_RETENTION is infinite, clip cannot be deleted");
		    		rpd.setDeletePendingSeconds(-1);
		    	}
		    	else {
		    		if (logger.isDetailTraceEnabled()) logger.traceDetail("The FP_RETENTION capability has a positive value" + capRetention);
		    		period = capRetention;
		    	}
		    }
		    
		    // for positive retention value, the cluster time is used.
			if (period > 0) {
		    	// Example: a clip created at 1,000,000 ms with period 3600 s and cluster time
		    	// 2,000,000 ms expires at 4,600,000 ms. That is not before cluster time, so 2600
		    	// seconds remain pending.
		    	long clusterTime = getClusterTime();
		    	if (logger.isDetailTraceEnabled()) logger.traceDetail("Clip retention period is :" + period);
		    	if (logger.isDetailTraceEnabled()) logger.traceDetail("Clip creation time is :" + new Date(creationtime));
		    	if (logger.isDetailTraceEnabled()) logger.traceDetail("Centera cluster time is :" + new Date(clusterTime));
		    	
		    	// check with cluster time to see if the clip can be deleted.
		    	if (creationtime + period * 1000 < clusterTime) {
		    		if (logger.isDetailTraceEnabled()) logger.traceDetail("Clip can be deleted based on cluster time");
		    		// Only an expiry strictly before cluster time reaches this line. An expiry
		    		// equal to cluster time takes the else branch and also yields 0 seconds.
		    		rpd.setDeletePendingSeconds(0);
		    	} else {		    		
		    		if (logger.isDetailTraceEnabled()) logger.traceDetail("Clip cannot be deleted based on cluster time");
		    		rpd.setDeletePendingSeconds(( creationtime + period * 1000 - clusterTime) / 1000);
		    	}
		    }

			// If delete not allowed, set delete pending seconds to -1
			if (!isServerDeleteAllowed()) {
				// This check runs last on the standard path and replaces any computed pending
				// seconds, including 0, with -1.
				if (logger.isDetailTraceEnabled()) logger.traceDetail("Delete not allowed for Centera, set delete pending seconds to -1.");
				rpd.setDeletePendingSeconds(-1);
			}

		    if (logger.isDetailTraceEnabled()) logger.traceDetail("Clip retention period is :" + rpd.getRetentionPeriod() + ", Delete Pending seconds is: " + rpd.getDeletePendingSeconds() );		    
		    return rpd;

		} else {
			// Reached when no clip is open: this is an unexpected-state error.
			throw new EngineRuntimeException(ExceptionCode.CONTENT_FCP_UNEXPECTED_STATE, null, 
                                                   ExceptionContext.CONTENT_FCP_NO_OPEN_CONTENT_ELEMENT, null);
		}
		
	}

	
	/**
	 * Rewrites the referred clip with a retention derived from retentionDate and returns the id
	 * produced by Write. previousRd and the referral's original creation time select the base for
	 * the period. No clip may be open on this adaptor. Once the clip is opened, it is closed and
	 * the duration stopped whatever _extendRetention does.
	 */
	public String extendRetention(CenteraReferral r, Date retentionDate, Date previousRd) {
		final boolean lg = logger.isDetailTraceEnabled();
		
		if (lg) logger.traceDetail("extendRetention " + retentionDate + ",previousRd=" + previousRd + " : " + r.toString());
		if (currentContent != null) {
			throw new EngineRuntimeException(ExceptionCode.CONTENT_FCP_UNEXPECTED_STATE, null, 
	                                               ExceptionContext.CONTENT_FCP_CONTENT_ELEMENT_ALREADY_OPEN, null);
		}

		checkPoolInitialized();
		
		// Get cluster time and original clip creation date for setting the retention period
		long clusterTime = getClusterTime();
		// The cluster time read above refreshes the shared cache but is used here only for
		// tracing. The skew figure in _extendRetention reads the cache's offset.
		Duration pchdr = getPCHDuration("Extend Retention", false);
		FPClip clip = null;
		long clipCreationTime = 0;
		long originalRetentionPeriod = 0; // original setting, in seconds.
		try {
		    clip = new FPClip(getPoolItem().getPool(), r.getClipId(), 1);
			clipCreationTime = clip.getCreationDate();
			originalRetentionPeriod = clip.getRetentionPeriod();
			if (lg) logger.traceDetail("clusterTime=" + new Date(clusterTime).toGMTString() +
					", clipCreationTime=" + new Date(clipCreationTime).toGMTString() +
					", originalRetentionPeriod=" + originalRetentionPeriod);
		} catch (FPLibraryException e) {
		    logger.error("Failed to open Centera clip id " +  r.getClipId() +
		            " (Centera error code: " + e.getErrorCode() + ")", e);
		    throw new EngineRuntimeException(e, ExceptionCode.CONTENT_FCP_CE_OPEN_FAILED, null, 
		                                     ExceptionContext.CONTENT_FCP_CENTERA_OPEN_CLIP_FAILED, new Object[]{r.getClipId()});
		}

		try {
			String newClipId = _extendRetention(clip, retentionDate, r.getClipId(), 
					clipCreationTime, previousRd, r.getOriginalCreationTime(), originalRetentionPeriod);
			return newClipId;
		}
		finally {
			try {
				clip.Close();
			} catch (FPLibraryException e) {
				logger.warn("Cannot close Centera Clip. (Centera error code: " + e.getErrorCode() + ")", e);
			}
			stopPCHDuration(pchdr, "Extend Retention", true);
		}
	}


	/**
	 * Maps retentionDate to a period in seconds: 0 for no minimum, -1 for permanent, event-based
	 * retention with period 0 for indefinite, and otherwise a computed span. It sets that period
	 * on the clip, records the old clip id in PreviousClipIdAttribute, writes the clip and returns
	 * the new id. Library failures count a creation failure and throw set-retention-failed with
	 * the attempted period.
	 */
	private String _extendRetention(FPClip clip, Date retentionDate, String clipId, long clipCreationTime,
			Date previousRd, long originalCreationTime, long originalRetentionPeriod) {
		final boolean lg = logger.isDetailTraceEnabled();
		
		long period = 0; // in seconds
		boolean enableEBR = false;

		// The three special dates are tested before any computation, so they never reach the skew
		// check.
		if (RetentionHelper.isNoMinimumDate(retentionDate)) {
			period = 0; // no retention
		} else if (RetentionHelper.isPermanentDate(retentionDate)) {
			period = -1; // permanent
		} else if (RetentionHelper.isIndefiniteDate(retentionDate)) {
			// ensure EBR enabled with zero period, EBR trigger will set the retention period.
			enableEBR = true;
		} else {
			// Compute the new retention period in seconds, based on the original creation time,
			// the previous retention date or the clip creation time; the computed duration cannot be negative.
			if (originalCreationTime > 0) {
				period = computeRetentionDuration(retentionDate, originalCreationTime);
				if (lg) logger.traceDetail("period based on originalCreationTime=" + period);
			}
			else if (previousRd != null) {
				// Example: an original period of 3600 s and a new date 86,400 s after previousRd
				// give a period of 90,000 s. A new date before previousRd gives an offset of 0, so
				// the period stays 3600.
				long offset = computeRetentionDuration(retentionDate, previousRd.getTime()); // new period in seconds
				period = originalRetentionPeriod+ offset;
				if (lg) logger.traceDetail("period based on previous retention date=" + period);
			}
			else {
				period = computeRetentionDuration(retentionDate, clipCreationTime);
				if (lg) logger.traceDetail("period based on clipCreationTime=" + period);
			}
				
			// sanity check that the computed period results in the desired retention date.
			Date checkRd = new Date(clipCreationTime + (period * 1000));
			// Example: creation at 0 ms, a period of 100,000 s and a target of 10,000,000 ms give
			// a check date of 100,000,000 ms and rdDiff of 90,000 s. That exceeds the default
			// limit of 86,400, so a warning is logged, but the period is still used.
			long rdDiff = (checkRd.getTime() - retentionDate.getTime()) /1000; // seconds, can be negative
			if (lg) logger.traceDetail("sanity check, date based on cluster time=" + checkRd + 
					", versus desired date of " + retentionDate + 
					", with clock skew=" +  new Date((clipCreationTime+ (period * 1000)) + clusterTimeCache.getClockSkew()) + 
					", difference in seconds=" + rdDiff);
			if (Math.abs(rdDiff) > extendPeriodWarningLimit) {
				logger.warn(
						new StringBuilder()
						.append("computed Cenetera retention period [")
						.append(period).append(" seconds] ")
						.append(" results in Cluster Time relative retention date of ")
						.append(checkRd)
						.append(", this is ").append(rdDiff)
						.append(" seconds skewed from the target date of ")
						.append(retentionDate)
						.append(" (check Centera Cluster Time setting)").toString());
			}
		}

		try {
			// The period is applied in the special cases too, so 0 or -1 replaces whatever period
			// the clip had.
			clip.setRetentionPeriod(period);
			if (lg) logger.traceDetail("setRetentionPeriod to " + period);
			// For an indefinite date the clip gets period 0 and event-based retention with period
			// 0. The later trigger in initiateRetention supplies the span.
			if (enableEBR) {
				clip.enableEBRWithPeriod(0);
				if (lg) logger.traceDetail("clip.enableEBRWithPeriod(0)");
			}
			
			// Record the previous clip id in the clip attributes before writing the clip, which generates a new clip id
			clip.setDescriptionAttribute(PreviousClipIdAttribute, clip.getClipID());
			if (lg) logger.traceDetail(PreviousClipIdAttribute + " set to " + clip.getClipID());
			
			// The id returned by Write goes back to extendRetention's caller. getClipIdSet can
			// reach the old id through the attribute set above.
			String newClipId = clip.Write();
			if (lg) logger.traceDetail("clip.Write, new clipId=" + newClipId);
			return newClipId;
		} catch (FPLibraryException e) {
			// Counted as a creation failure, since the rewrite writes a clip. The exception
			// carries the attempted period.
			updatePCHEventCounter(cclipsCreationFailedEvent, "C-Clip Creation Failures");
			logger.error("Failed to set retention period of Centera clip id " + clipId +
				" (Centera error code: " + e.getErrorCode() + ")", e);
			throw new EngineRuntimeException(e, ExceptionCode.CONTENT_FCP_SET_RETENTION_PERIOD_FAILED, 
				                             new Object[]{new Long(period)}, ExceptionContext.CONTENT_FCP_CENTERA_CE_CONTEXT, 
				                             new Object[]{getAdaptorName(), clipId, "N/A"});
		}
	}


	/**
	 * Triggers event-based retention on the referred clip so that it lasts until retentionDate,
	 * unless it was already triggered. The clip's retention and event-based state are read when it
	 * is opened and passed on. As with extendRetention, no clip may be open, and the opened clip
	 * is closed and the duration stopped afterwards.
	 */
	public void initiateRetention(CenteraReferral r, Date retentionDate) {
		final boolean lg = logger.isDetailTraceEnabled();

		if (lg) logger.traceDetail("initiateRetention " + retentionDate.toGMTString() + " : " + r.toString());
		if (currentContent != null) {
			throw new EngineRuntimeException(ExceptionCode.CONTENT_FCP_UNEXPECTED_STATE, null, 
	                                               ExceptionContext.CONTENT_FCP_CONTENT_ELEMENT_ALREADY_OPEN, null);
		}

		checkPoolInitialized();
		
		// Get cluster time and original clip creation date for setting the retention period
		long clusterTime = getClusterTime();
		Duration pchdr = getPCHDuration("Initiate Retention", false);
		FPClip clip = null;
		long clipCreationTime = 0;
		long originalRetentionPeriod = 0; // original setting, in seconds.
		long	ebrEventTime = 0;
		long	ebrPeriod = 0;
		boolean ebrEnabled = false;
		try {
		    clip = new FPClip(getPoolItem().getPool(), r.getClipId(), 1);
			clipCreationTime = clip.getCreationDate();
			originalRetentionPeriod = clip.getRetentionPeriod();
			ebrEventTime = clip.getEBREventTime();
			ebrPeriod = clip.getEBRPeriod(); // seconds
			ebrEnabled = clip.isEBREnabled();
			if (lg) logger.traceDetail("clusterTime=" + new Date(clusterTime).toGMTString() +
					", clipCreationTime=" + new Date(clipCreationTime).toGMTString() +
					", originalRetentionPeriod=" + originalRetentionPeriod + 
					", ebrEventTime=" + ebrEventTime + ", ebrPeriod=" + ebrPeriod + ", ebrEnabled=" + ebrEnabled);
		} catch (FPLibraryException e) {
		    logger.error("Failed to open Centera clip id " +  r.getClipId() +
		            " (Centera error code: " + e.getErrorCode() + ")", e);
		    throw new EngineRuntimeException(e, ExceptionCode.CONTENT_FCP_CE_OPEN_FAILED, null, 
		                                     ExceptionContext.CONTENT_FCP_CENTERA_OPEN_CLIP_FAILED, new Object[]{r.getClipId()});
		}

		try {
			_initiateRetention(clip, retentionDate, r.getClipId(), ebrEnabled, ebrEventTime, clipCreationTime);
		}
		finally {
			try {
				clip.Close();
			} catch (FPLibraryException e) {
				logger.warn("Cannot close Centera Clip. (Centera error code: " + e.getErrorCode() + ")", e);
			}
			stopPCHDuration(pchdr, "Initiate Retention", true);
		}
	}


	/**
	 * Triggers the event with a period counted from the local clock, then writes the clip. Write
	 * must return the same id; a different id is treated as an unexpected error.
	 */
	private void _initiateRetention(FPClip clip, Date retentionDate, String previousClipId,
			boolean ebrEnabled, long ebrEventTime, long clipCreationTime) {
		final boolean lg = logger.isDetailTraceEnabled();
		
		// Already triggered: nothing is changed and nothing is written, so repeating the call
		// leaves the existing trigger as it is.
		if (ebrEnabled && ebrEventTime > 0) {
			// EBR has already been triggered on the C-Clip
			if (lg) logger.traceDetail("EBR has already been triggered on the C-Clip");
			return;
		}
		
		long period = 0; // in seconds
		
		if (RetentionHelper.isNoMinimumDate(retentionDate)) {
			period = 0; // no retention
		} else if (RetentionHelper.isPermanentDate(retentionDate)) {
			period = -1; // permanent
		} else if (RetentionHelper.isIndefiniteDate(retentionDate)) {
			// An indefinite date is rejected. Only a concrete date, no minimum or permanent can be
			// used to trigger.
			logger.error("Initiate retention, cannot initiate to indefinite");
			throw new EngineRuntimeException(ExceptionCode.E_UNEXPECTED, "Cannot initiate Centera retention using Indefinite");
		} 
		else {
			// EBR period is the number of seconds from the trigger to the retention date.
			if (lg) logger.traceDetail("compute retention period as offset of current time");
			// Example: a date 3,600,500 ms from now gives 3600 seconds, because the division drops
			// the remainder. A past date gives 0.
			period = computeRetentionDuration(retentionDate, System.currentTimeMillis());// new period in seconds, based on current time
		}
		
		try {
			clip.triggerEBREventWithPeriod(period);
			if (lg) logger.traceDetail("clip.triggerEBREventWithPeriod(" + period + ")");
			String newClipId = clip.Write();
			if (lg) logger.traceDetail("clip.Write, new clipId=" + newClipId);
			// Triggering must keep the clip id; a changed id is raised as an unexpected error
			// rather than returned.
			if (newClipId.compareTo(previousClipId) != 0) {
				logger.error("Initiate retention produced new C-Clip Id");
				throw new EngineRuntimeException(ExceptionCode.E_UNEXPECTED, "Centera initiate retention produced a new C-Clip");
			}
			return; // produced clip id must be the same as the original.
		} catch (FPLibraryException e) {
			updatePCHEventCounter(cclipsCreationFailedEvent, "C-Clip Creation Failures");			
			logger.error("Failed to set retention period of Centera clip id " + previousClipId +
				" (Centera error code: " + e.getErrorCode() + ")", e);
			throw new EngineRuntimeException(e, ExceptionCode.CONTENT_FCP_SET_RETENTION_PERIOD_FAILED, 
				                             new Object[]{new Long(period)}, ExceptionContext.CONTENT_FCP_CENTERA_CE_CONTEXT, 
				                             new Object[]{getAdaptorName(), previousClipId, "N/A"});
		}
	}


	/**
	 * Sets the retention hold on the referred clip when flag is true and releases it when false,
	 * always using RetentionHoldLiteral as the hold id. It calls only setRetentionHold on the
	 * opened clip, then closes it. No clip may be open on this adaptor.
	 */
	public void retentionHold(CenteraReferral r, boolean flag) {
		final boolean lg = logger.isDetailTraceEnabled();

		if (lg) logger.traceDetail("retentionHold, flag=" + flag + " : " + r.toString());
		if (currentContent != null) {
			throw new EngineRuntimeException(ExceptionCode.CONTENT_FCP_UNEXPECTED_STATE, null, 
	                                               ExceptionContext.CONTENT_FCP_CONTENT_ELEMENT_ALREADY_OPEN, null);
		}

		checkPoolInitialized();
		
		Duration pchdr = getPCHDuration("Retention Hold", false);
		FPClip clip = null;
		try {
		    clip = new FPClip(getPoolItem().getPool(), r.getClipId(), 1);
		} catch (FPLibraryException e) {
		    logger.error("Failed to open Centera clip id " +  r.getClipId() +
		            " (Centera error code: " + e.getErrorCode() + ")", e);
		    throw new EngineRuntimeException(e, ExceptionCode.CONTENT_FCP_CE_OPEN_FAILED, null, 
		                                     ExceptionContext.CONTENT_FCP_CENTERA_OPEN_CLIP_FAILED, new Object[]{r.getClipId()});
		}

		try {
			// The current hold is read only when tracing. A failure reading it aborts the call
			// just like a failed set.
			if (lg) logger.traceDetail("current retentionHold=" + clip.getRetentionHold());
			// set/release the retention hold
			clip.setRetentionHold(flag, RetentionHoldLiteral);
			if (lg) logger.traceDetail("set/released retention hold");
			return;
		} catch (FPLibraryException e) {
			logger.error("Failed calling FPClip.setRetentionHold"
				+ " (Centera error code: " + e.getErrorCode() + ")", e);
			throw new EngineRuntimeException(e, ExceptionCode.CONTENT_FCP_SET_RETENTION_PERIOD_FAILED, 
				                             new Object[]{new Boolean(flag)}, ExceptionContext.CONTENT_FCP_CENTERA_CE_CONTEXT, 
				                             new Object[]{getAdaptorName(), r.getClipId(), "setRetentionHold"});
		}
		finally {
			try {
				clip.Close();
			} catch (FPLibraryException e) {
				logger.warn("Cannot close Centera Clip. (Centera error code: " + e.getErrorCode() + ")", e);
			}
			stopPCHDuration(pchdr, "Retention Hold", true);
		}
	}


	/**
	 * Delete the Centera Clip, optionally purging the blobs of its tags first
	 * and performing an audited delete when an audited delete prefix is configured.
	 */
	void delete(String clipId, Id contentId, boolean purgeDelete) {
		// A purge request is downgraded to a plain delete unless the JVM setting enables it and
		// the pool's collision-avoidance flag is non-zero. The server must then allow purge, and
		// it must allow delete in every case. Purging covers the direct children of the top tag,
		// before the clip itself is deleted.
		if (logger.isDetailTraceEnabled()) logger.traceDetail(getAdaptorName() + " delete " + contentId );
		
		// The provider may be configured to never delete clips or content.
		if (getPoolItem().getPoolInfo().getConfigurations().isNeverDeleteClipsOrContent()) {
			// Returns before the try block, so no delete counter is updated for an ignored
			// request.
			logger.traceDetail("WARNING - the Centera provider is configured to never delete C-Clips or Content, the delete request has been ignored");
			return;
		}

		if (purgeDelete) {
			// The setting is read on every call, with a default of false.
			boolean purgeDeleteEnabled = ConfigValueLookup.getValueAsBoolean("Content.CenteraEnableBlobPurge", false);
			if (!purgeDeleteEnabled) {
				logger.warn("Centera BlobPurge must be enabled via JVM setting, downgrade to normal delete");
				purgeDelete = false;
			}
		}
		
		// Reading the flag may query the pool and store the result in configuration; see
		// getPoolDefaultCollisonAvoidanceFlag.
		if (purgeDelete && getPoolDefaultCollisonAvoidanceFlag() == 0) { // 0 means no collision avoidance.
			logger.warn("Purge delete invalid w/o collision avoidance, downgrade to normal delete");
			purgeDelete = false;
		}
		
		boolean auditedDeleteFlag = false;
		boolean cclipDeleteSuccess = false;
		
		try{
			// The capability checks come after the downgrades, so a downgraded request never needs
			// purge permission. These throws still count a deletion failure in the finally block.
			if (purgeDelete && !isServerPurgeAllowed()) {
				throw new EngineRuntimeException(ExceptionCode.CONTENT_FCP_DOC_DELETE_FAILED, null, 
				                                 ExceptionContext.CONTENT_FCP_CENTERA_PURGE_NOT_ENABLED, null);
			}

			if (!isServerDeleteAllowed()) {
				throw new EngineRuntimeException(ExceptionCode.CONTENT_FCP_DOC_DELETE_FAILED, null, 
                                                 ExceptionContext.CONTENT_FCP_CENTERA_DELETE_NOT_ENABLED, null);
			}

			// Perform blob purge
			if (purgeDelete) {
				if (logger.isDetailTraceEnabled()) logger.traceDetail("Purge Delete Requested");
				
				FPClip clip = null;
				FPTag currentTag = null;
				FPTag topTag = null;
				int tagCount = 0;
				
				try {
					// The clip is opened separately for the purge and closed again before the
					// delete itself.
					clip = new FPClip(getPoolItem().getPool(), clipId, 1);
	
					topTag = clip.getTopTag();
	
					// Walks the top tag's direct children in order: the first child, then each
					// sibling. The sibling is fetched before the current tag is closed so the walk
					// can continue.
					while (true) {	
						if (currentTag == null) {
							// First tag
							currentTag = topTag.getFirstChild();
						}
						else {
							// Next tag
							FPTag sibling = currentTag.getSibling();
							// A failed close is only logged, and the walk moves on to the sibling.
							try {
								currentTag.Close();
							}
							catch (FPLibraryException e) {
								logger.warn("Failed to close the current tag (Centera error code: " + e.getErrorCode() + ").", e);
							}
							currentTag = sibling;
						}
						if (currentTag == null) {
							if (logger.isDetailTraceEnabled()) logger.traceDetail("Purged " + tagCount + " Content blobs");
							break;
						}
						if (logger.isDetailTraceEnabled()) {
							try {
								String tagName = currentTag.getTagName();
								logger.traceDetail("Purge tag: " + tagName);
							}
							catch (FPLibraryException e) {
								logger.warn("Failed to retreive tag name of the current tag (Centera error code: " + e.getErrorCode() + ").", e);
							}
	
						}
						
						// Any purge failure stops both the walk and the delete. tagCount in the
						// error tells how many blobs were purged before the failure.
						currentTag.BlobPurge();
						tagCount++;
					}
				}
				catch (FPLibraryException e) {
					logger.error("Failed to purge tag blob of Centera clip id " + clipId + " content id " + contentId + " (Centera error code: " + e.getErrorCode() + ")", e);
					throw new EngineRuntimeException(e, ExceptionCode.CONTENT_FCP_DOC_DELETE_FAILED, null,
					                                     ExceptionContext.CONTENT_FCP_CENTERA_PURGE_TAG_BLOB_FAILED, new Object[]{contentId, new Integer(tagCount)});
				}
				finally {
					// currentTag is null after a complete walk. It is non-null only when a failure
					// stopped the walk.
					if (currentTag != null) {
						try {
							currentTag.Close();
						}
						catch (FPLibraryException e) {
							logger.warn("Failed to close centera current tag (Centera error code: " + e.getErrorCode() + ").", e);
						}					
					}
					if (topTag != null) {
						try {
							topTag.Close();
						}
						catch (FPLibraryException e) {
							logger.warn("Failed to close centera current tag (Centera error code: " + e.getErrorCode() + ").", e);
						}			
					}
					if (clip != null) {
						try {
							clip.Close();
						}
						catch (FPLibraryException e) {
							logger.warn("Failed to close centera current tag (Centera error code: " + e.getErrorCode() + ").", e);
						}
					}
				}
			}

			// A non-empty prefix switches to an audited delete whose reason is the prefix followed
			// by the content id; for example, prefix "del-" and id X give "del-X".
			String auditDelPrefix = getPoolItem().getPoolInfo().getConfigurations().getAudiedDeletePrefix();
			String deleteReason = auditDelPrefix;
			if (auditDelPrefix != null && auditDelPrefix.length() > 0) {
				auditedDeleteFlag = true;
				deleteReason += contentId.toString();
				if (logger.isDetailTraceEnabled()) logger.traceDetail("Perform audited delete " + deleteReason);
			}
			else {
				if (logger.isDetailTraceEnabled()) logger.traceDetail("Not performing audited delete.");
			}
					
			try {
				long startTimeMs = System.currentTimeMillis();
				if (auditedDeleteFlag) {
					// Audited and plain deletes both act on the clip id in this adaptor's pool,
					// and any library error becomes a delete-failed exception.
					FPClip.AuditedDelete(getPoolItem().getPool(), clipId, deleteReason, 0);
				}
				else {
					FPClip.Delete(getPoolItem().getPool(), clipId);					
				}
				if (logger.isTimerTraceEnabled()) logger.traceTimer("C-Clip [" + clipId + "] deleted in ", startTimeMs, System.currentTimeMillis());
				cclipDeleteSuccess = true;
			} catch (FPLibraryException e) {
				logger.error("Failed to delete Centera clip id " + clipId +
					" (Centera error code: " + e.getErrorCode() + ")", e);
				throw new EngineRuntimeException(e, ExceptionCode.CONTENT_FCP_DOC_DELETE_FAILED, null, 
					                             ExceptionContext.CONTENT_FCP_CENTERA_DELETE_CLIP_FAILED, 
					                             new Object[]{getAdaptorName(), contentId, "N/A"});
			}
		} finally {
			// A failure counts once as a deletion failure, and a plain success counts as deleted.
			// One success can count as both purged and audited, and neither then counts as a plain
			// delete.
			if (!cclipDeleteSuccess) {
				updatePCHEventCounter(cclipsDeletionFailedEvent, "C-Clips Deletion Failures");
			}
			else if (!purgeDelete && !auditedDeleteFlag) {
				updatePCHEventCounter(cclipsDeletedEvent, "C-Clips Deleted");
			}
			else {
				if (purgeDelete) {
					updatePCHEventCounter(cclipsPurgedEvent, "C-Clips Deleted With Purge");
				}	
				if (auditedDeleteFlag) {
					updatePCHEventCounter(cclipsAuditedDeleteEvent, "C-Clips Deleted With Audit");
				}
			}
		}
		
		logger.traceDetail("C-Clip deleted.");
	}


	/**
	 * Returns linked list of clip ids, the first member being the earliest previous clip
	 * @param clipId the most recent clip id
	 * @return the chain of clip ids, earliest first
	 */
	protected LinkedList getClipIdSet(String clipId) {
		// Example: C3 points to C2, C2 points to C1, and C1 lacks the attribute, so the result is
		// C1, C2, C3. The walk opens one clip per link.
		final boolean lg = logger.isDetailTraceEnabled();
		if (lg) logger.traceDetail("getClipIdSet, clipId=" + clipId);
		
		LinkedList clipIds = new LinkedList();
		String currentClipId = clipId;
		FPClip currentClip = null;
		
		while (currentClipId != null) {
			if (lg) logger.traceDetail("added clipid " + currentClipId + " to the head of the list");
			try {
				currentClip = new FPClip(getPoolItem().getPool(), currentClipId, 1);
				// An id is added only after its clip opened. A clip found missing (-10021) is
				// therefore left out of the list, while a clip lacking the attribute (-10018) is
				// included.
				clipIds.addFirst(currentClipId);
				currentClipId = currentClip.getDescriptionAttribute(PreviousClipIdAttribute);
				if (lg) logger.traceDetail("IBMPreviousClipID=" + currentClipId);
				currentClip.Close();
				currentClip = null;
			}
			catch (FPLibraryException e) {
				if (lg) logger.traceDetail("FPLibraryException: " + e.getLocalizedMessage() + " (Centera error code: " + e.getErrorCode());
				// The clip is closed before the error code is examined, whether the open or the
				// attribute read failed.
				if (currentClip != null) {
				    try {
						currentClip.Close();
					} catch (FPLibraryException ee) {
						logger.warn("getClipIdSet, failed to close C-Clip (Centera error code: "+ e.getErrorCode() + ")", ee);
					}
				}
				if (e.getErrorCode() == -10018) {
					// The attribute is not on the C-Clip, this must be the original C-Clip
					if (lg) logger.traceDetail("IBMPreviousClipID attribute not in C-Clip");
					currentClipId = null;
					continue;
				}
				if (e.getErrorCode() == -10021) {
					// Clip not found, assume it was previously deleted
					if (lg) logger.traceDetail("C-Clip not found, assume previously deleted");
					currentClipId = null;
					continue;
				}
				
				// Any other error code aborts the walk and reports the clip id being opened.
				throw new EngineRuntimeException(e, ExceptionCode.CONTENT_FCP_CE_OPEN_FAILED, null, 
			 		                             ExceptionContext.CONTENT_FCP_CENTERA_OPEN_CLIP_FAILED, new Object[]{currentClipId});
			}
		}
		return clipIds;
	}
	

	/**
	 * Returns this adaptor's reference to the shared cache and forgets the item.
	 * checkPoolInitialized then fails until a pool is opened or cloned again.
	 */
	void releasePool() {
		CenteraPoolCache.release(poolItem);
		poolItem = null;
	}

	/**
	 * Shares another adaptor's pool item and adds a reference for this adaptor, so each holder
	 * must call releasePool once.
	 */
	void clonePool(CenteraPoolCacheItem poolItem) {
		this.poolItem = poolItem;
		CenteraPoolCache.addRef(this.poolItem);
	}
	
	/**
	 * Create a Centera clip with a given clip name
	 * @param clipName name for centera clip.
	 * @param retentionData retention period to set on the clip, unless it requests the default retention.
	 * @param enableEBR true, if event based retention should be enabled on the clip.
	 * @return the new clip
	 */
	private FPClip createCClip(String clipName, RetentionPeriodData retentionData, boolean enableEBR) {
		// Builds the new clip object that saveDocument later writes. Event-based retention is
		// enabled only inside the retention branch, so with -2 or -102 it stays off even when
		// enableEBR is true. On a retention failure the clip is closed before the exception is
		// thrown, so the caller never receives it.
		final boolean lg = logger.isDetailTraceEnabled();
		
		if (lg) logger.traceDetail("createCClip clipName=" + clipName + ", enableEBR=" + enableEBR + ", retentionData.getRetentionPeriod()=" + retentionData.getRetentionPeriod());
		FPClip newClip = null;

		try {
			newClip = new FPClip(poolItem.getPool(), clipName);
			if (lg) logger.traceDetail("newClip=" + newClip.toString());
		} catch (FPLibraryException e) {
			logger.error("Failed to create new clip for Centera with clip name " + clipName + " (Centera error code: " + e.getErrorCode() + ")", e);
			throw new EngineRuntimeException(e, ExceptionCode.CONTENT_FCP_DOC_CREATE_FAILED, null, 
		                                     ExceptionContext.CONTENT_FCP_CENTERA_ADAPTOR_CONTEXT, new Object[]{getAdaptorName()});
		}

		long retentionPeriod = retentionData.getRetentionPeriod();
		if (retentionPeriod != -2L && 
		    retentionPeriod != -102L) {
			try {
				newClip.setRetentionPeriod(retentionPeriod);
				if (lg) logger.traceDetail("setRetentionPeriod(" + retentionPeriod + ")"); 
				if (enableEBR) {
					newClip.enableEBRWithPeriod(0);
					if (lg) logger.traceDetail("newClip.enableEBRWithPeriod(0)");
				}
			} catch (FPLibraryException e) {
				logger.error("Failed to set rention period of Centera clip " + clipName + " (Centera error code: " + e.getErrorCode() + ").", e);
				try {
					newClip.Close();
				} catch (FPLibraryException e1) {
					logger.warn("Failed to close Centera clip " + clipName + " (Centera error code: " + e.getErrorCode() + ")", e1); 
				}
				throw new EngineRuntimeException(e, ExceptionCode.CONTENT_FCP_DOC_CREATE_FAILED, null, 
	                                             ExceptionContext.CONTENT_FCP_CENTERA_ADAPTOR_CONTEXT, new Object[]{getAdaptorName()});
			}
		} else {
			if (lg) logger.traceDetail("Not setting the retention period");
		}
		return newClip;
	}
	
	
	/**
	 * Static helper. A null value means the option is not configured and is skipped silently; a
	 * rejected option is only logged.
	 */
	private static void setPoolGlobalOptionIgnoreError(String option, Integer value) {
		try {
			if (value != null) {
				FPPool.setGlobalOption(option, value.intValue());
				logger.traceModerate("Centera.SetGlobalOption: " + option + " to: " + value.intValue());
			}
		} catch (FPLibraryException e) {
			logger.warn("Failed to set Centera pool global option " + option + " to: " + value + " (Centera error code: " + e.getErrorCode() + ").");
		}
	}
	
	private String getAdaptorName() {
		return ADAPTOR_NAME;
	}
    
	/**
	 * Guard for store operations: it requires both a pool item and the global options marked as
	 * set.
	 */
	private void checkPoolInitialized() {
		if (poolItem == null || globalOptionsSet == false) {
			throw new EngineRuntimeException(ExceptionCode.CONTENT_FCP_UNEXPECTED_STATE, null, 
	                                               ExceptionContext.CONTENT_FCP_CENTERA_ADAPTOR_POOL_NOT_INITIALIZED, null);			
		}
	}

    /**
     * Creates one child tag named tagName under parentTag and streams the file into its blob,
     * choosing embed or link options from configuration. The input stream and the tag are closed
     * afterwards, and the byte and tag counters are updated.
     */
    private void addTagAndContent(File source, String tagName, FPTag parentTag)
    {
		final boolean islog = logger.isDetailTraceEnabled();
		
        // A null source is rejected before any tag is created.
        if (source == null) {
        	throw new EngineRuntimeException(ExceptionCode.CONTENT_FCP_DOC_CREATE_FAILED_BAD_INPUT, new Object[]{source},
                    ExceptionContext.CONTENT_FCP_CENTERA_ADAPTOR_CONTEXT, new Object[]{getAdaptorName()});        	
        }

        FPTag newTag = null;
        FPFileInputStream inputStream = null;
        boolean tagCreated = false;
        try
        {
			logger.traceDetail("Create Centera tag: " + tagName);
            newTag = new FPTag(parentTag, tagName);
            // tagCreated records only that the tag object was constructed, so a later BlobWrite
            // failure still counts under Tags Created.
            tagCreated = true;
            
            inputStream = new FPFileInputStream(source);
           
            int blobWriteCollisionAvoidanceFlag = 0;
            Integer blobWriteCollisionAvoidanceFlagInteger = getPoolItem().getPoolInfo().getConfigurations().getBlobWriteCollisionAvoidanceFlag();
            if (blobWriteCollisionAvoidanceFlagInteger != null) {
            	blobWriteCollisionAvoidanceFlag = blobWriteCollisionAvoidanceFlagInteger.intValue();
            	if (islog) logger.traceDetail("BlobWrite blobWriteCollisionAvoidanceFlag=" + blobWriteCollisionAvoidanceFlag);
            }
            // The option word ORs 2 with the configured collision-avoidance flag and then one
            // data-placement bit. For example, flag 0 and a linked blob give 2 | 0x200 = 0x202.
            long options = 2L | blobWriteCollisionAvoidanceFlag;
            
            int embeddedDataThreshold = 0;
            Integer embeddedDataThresholdInteger = getPoolItem().getPoolInfo().getConfigurations().getEmbeddedDataThreshold();
            if (embeddedDataThresholdInteger != null) {
            	embeddedDataThreshold = embeddedDataThresholdInteger.intValue();
            }
            // small blobs are embedded in the clip, others are linked
            if (embeddedDataThreshold > 0 && inputStream.getStreamLength() <= embeddedDataThreshold) {
            	// Example: with a threshold of 1024, a 1000-byte file adds 0x100. A 2000-byte
            	// file, or a threshold of 0, adds 0x200.
            	options |= 0x100L;
            	if (islog) logger.traceDetail("BlobWrite using FP_OPTION_EMBED_DATA");
            }
            else {
            	options |= 0x200L;
            	if (islog) logger.traceDetail("BlobWrite using FP_OPTION_LINK_DATA");
            }
        	long startTimeMs = System.currentTimeMillis();
        	if (islog) logger.traceDetail("calling BlobWrite, options=" + options);
        	Duration pchdc = getPCHDuration("FPTag.BlobWrite", true);
            newTag.BlobWrite(inputStream, options);
            stopPCHDuration(pchdc, "FPTag.BlobWrite", true);
            // The stream length is read only when a timer trace or the write-rate meter needs it.
            // The rate uses wall time measured from before the PCH duration started.
            if (logger.isTimerTraceEnabled() || PCH.isRunning && pchComputeBytesPerSecond) {
            	long bytesW = inputStream.getStreamLength();
            	if (logger.isTimerTraceEnabled()) logger.traceTimer("BlobWrite completed, " + bytesW + " bytes in ", startTimeMs, System.currentTimeMillis());
            	if (PCH.isRunning && pchComputeBytesPerSecond) {
                	updatePCHBytesWrittenPerSecond(bytesW, (System.currentTimeMillis() - startTimeMs));
            	}
            }
            // Bytes written are counted from the stream length, not from a value returned by
            // BlobWrite.
            updatePCHEventCounter(sizeWrittenToTagsEvent, "Total Bytes Written to Tags", (new Long(inputStream.getStreamLength())).intValue());
        }
        catch (FPLibraryException e)
        {
        	logger.error("Failed to create new tag  " + tagName + " (Centera error code: " + e.getErrorCode() + ")", e);
            throw new EngineRuntimeException(e, ExceptionCode.CONTENT_FCP_DOC_CREATE_FAILED, null, 
                                             ExceptionContext.CONTENT_FCP_CENTERA_ADAPTOR_CONTEXT, null);            
        } catch (IOException e) {
            throw new EngineRuntimeException(e, ExceptionCode.CONTENT_FCP_DOC_CREATE_FAILED, null, 
                    ExceptionContext.CONTENT_FCP_CENTERA_ADAPTOR_CONTEXT, null);            
		}
        finally {
        	// The stream is closed before the tag, and each close failure is only logged.
        	if (inputStream != null) {
        		try {
					inputStream.close();
				} catch (IOException e) {
			        logger.warn("Failed to close FPFileInputStream, " + e.getMessage());				
				}
        	}
            if (newTag != null) {
                try
                {
                    newTag.Close();
                }
                catch (FPLibraryException e)
                {
                	logger.warn("Failed to close newly created tag  " + tagName + " (Centera error code: " + e.getErrorCode() + ")");   
                }
            }
            
			if (tagCreated) {
				updatePCHEventCounter(tagsCreatedEvent, "Tags Created");
			}
			else {
				updatePCHEventCounter(tagsCreateionFailedEvent, "Tag Creation Failures");				
			}
        }
    }
	
	
	/**
	 * Writes the raw clip to a temporary file whose name starts with cclipDump- plus the clip name
	 * and ends with -<millis>.xml. Any failure is logged as an engine error and never thrown.
	 */
	private void dumpCclipToFile(FPClip clip, String clipName) {
		logger.traceDetail("Dump clip to file.");
		
		String prefix = "cclipDump";
		if (clipName != null) {
			prefix = prefix + "-" + clipName;
		}
		else {
			prefix = prefix + "-";
		}
		String suffix = "-" + System.currentTimeMillis() +  ".xml";
		
		BufferedOutputStream bos = null;
		try {
			File tempFile = File.createTempFile(prefix, suffix);
			FileOutputStream fos = new FileOutputStream(tempFile);
			bos = new BufferedOutputStream(fos);

			// RawRead writes through the buffered stream, and closing that stream below also
			// closes the file stream.
			clip.RawRead(bos);
			bos.flush();
			
			logger.traceDetail("cClip dumped to file " + tempFile);
		}
		catch (Exception e) {
			EngineRuntimeException ex = new EngineRuntimeException(e, ExceptionCode.CONTENT_FCP_CE_OPEN_FAILED, null, 
			                                     ExceptionContext.CONTENT_CCLIP_DUMP_FAILED, null);                                     
			logger.logError(ex);
		}
		finally {
			if (bos != null) {
				try {
					bos.close();
				}
				catch (IOException e) {
					logger.warn("Failed to close buffered file output stream.", e);
				}
			}
		}
	}
	
	
	/**
	 * Logs the clip's id, dates, retention and event-based settings, sizes and description
	 * attributes. Any library error is written at detail level and swallowed.
	 */
	private void traceCclip(FPClip clip, String clipName) {
		try {
			logger.traceDetail("CClip: " + clipName + ", clipId=" + clip.getClipID());
			logger.traceDetail(
				"CreationDate=" + new Date(clip.getCreationDate()).toGMTString() + 
				", RetentionPeriod=" + clip.getRetentionPeriod() + 
				", EBRPeriod=" + clip.getEBRPeriod() + 
				", EBREventTime=" + clip.getEBREventTime() + 
				", EBREnabled=" + clip.isEBREnabled() + 
				", RetentionHold=" + clip.getRetentionHold() + 
				", TotalSize=" + clip.getTotalSize() + 
				", NumBlobs=" + clip.getNumBlobs() + 
				", NumTags=" + clip.getNumTags());
			if (clip.getNumDescriptionAttributes() > 0) {
				String[] atb = clip.getDescriptionAttributes();
				for (int i = 0; i < atb.length; i++) {
					logger.traceDetail(i + " DescriptionAttribute=" +  atb[i]);
				}
			}
		}
		catch (FPLibraryException e) {
			logger.traceDetail("failed to trace C-Clip: " + clipName + " : " + e.getLocalizedMessage() + " (Centera error code: " + e.getErrorCode() + ")");
		}
	}
	
	
	/**
	 * Reads the current tag's blob, or a part of it, into the stream while holding the pool's read semaphore.
	 */
	private void readBlobToStream(OutputStream stream, long readSize, long offset, boolean completeRead) {
		// Waits for a permit up to the configured time, or 30000 ms when that is unset or not
		// positive, and throws a read failure on timeout. A claimed permit is always released.
		// When completeRead is true, readSize and offset are ignored.
		if (currentContent == null || currentContent.getClip() == null || currentContent.getCurrentTag() == null) {
			throw new EngineRuntimeException(ExceptionCode.CONTENT_FCP_UNEXPECTED_STATE, null, 
                                               ExceptionContext.CONTENT_FCP_NO_OPEN_CONTENT_ELEMENT, null);
		}
		FPTag tag = currentContent.getCurrentTag();
    	logger.traceDetail("Waiting for Semaphore...");										
		Integer waitTimeInteger = getPoolItem().getPoolInfo().getConfigurations().getMaxReaderSemaphoreWaitTime();
		int waitTime = 30000;
		if (waitTimeInteger != null && waitTimeInteger.intValue() > 0) {
			waitTime = waitTimeInteger.intValue();				
		}

		boolean gotSemaphore = false;
		try {
			Semaphore readSemaphore = getPoolItem().getReadSemaphore();
			if (logger.isDetailTraceEnabled()) logger.traceDetail("Centera.readBlobToStream: availableReaders=" + readSemaphore.availableClaims() + "; maxSemaphoreWait=" + waitTime + "(ms)");
			// claimt returns false when the wait elapsed without a permit. No permit is held then,
			// so gotSemaphore stays false and nothing is released.
			if (!readSemaphore.claimt(waitTime)) {
				throw new EngineRuntimeException(ExceptionCode.CONTENT_FCP_CE_READ_FAILED, null, 
											ExceptionContext.CONTENT_FCP_CENTERA_READ_SEMAPHORE_FAILED, new Object[]{Integer.valueOf(waitTime)});									
			}
			gotSemaphore = true;
			logger.traceDetail("Obtained Semaphore...");
			try {
				long startTimeMs = System.currentTimeMillis();
				if (logger.isDetailTraceEnabled()) logger.traceDetail("calling BlobRead, complete read flag = " + completeRead);
				if (completeRead) {
					tag.BlobRead(stream, 0);
				}
				else {
					tag.BlobReadPartial(stream, offset, readSize, 0);
				}
				if (logger.isTimerTraceEnabled()) logger.traceTimer("BlobRead completed in ", startTimeMs, System.currentTimeMillis());							
			}
			catch (Exception e) {
				// Every read error, runtime ones included, is wrapped with the adaptor name, clip
				// id and tag index.
				throw new EngineRuntimeException(e, ExceptionCode.CONTENT_FCP_CE_READ_FAILED, null, 
                        ExceptionContext.CONTENT_FCP_CENTERA_CE_CONTEXT, new Object[]{getAdaptorName(), currentContent.getClipId(), new Integer(currentContent.getCurrentTagIndex())});				
			}
		}
		finally {
			if (gotSemaphore) {
				getPoolItem().getReadSemaphore().release();										
				logger.traceDetail("Releases Semaphore...");
			}
		}
	}

	/**
	 * Returns the pool's default retention in seconds from the cached capability string. When the
	 * cache holds "N/A" it fetches the value from the pool once and stores it back for later
	 * calls. A value that does not parse as a long, null included, becomes a pool-setup exception.
	 */
	long getServerDefaultRetention() {
		long capRetention = 0; // Default: no retention period.
		String retentionStr = getPoolItem().getPoolInfo().getServerCapabilities().getRetention();
        if ("N/A".equals(retentionStr))
        {
        	try {
        		retentionStr = getPoolItem().getPool().getCapability("retention", "default");
        		// Although it is unlikely that multiple threads might try to retrieve and refresh the value at the same time, it's still good to have a synchronization here
    			synchronized (CenteraPoolCache.class) {
        			// Stored under the class lock shared with the other capability and option
        			// caches, so concurrent refreshes write one at a time.
        			getPoolItem().getPoolInfo().getServerCapabilities().setRetention(retentionStr);
				}
			}
        	catch (FPLibraryException e) {
				logger.error("Failed to retrieve default retention period from Centera (Centera error code: " + e.getErrorCode() + ")", e);
				throw new EngineRuntimeException(e, ExceptionCode.CONTENT_FCP_CENTERA_GET_POOL_SETUP_VALUE_FAILED, 
					                             new Object[]{"DEFAULT RETENTION PERIOD"});
			}
        }
        try {
        	capRetention = 0;
        	capRetention = new Long(retentionStr);
    	}
        catch (Exception e) {
			throw new EngineRuntimeException(e, ExceptionCode.CONTENT_FCP_CENTERA_GET_POOL_SETUP_VALUE_FAILED, 
	             new Object[]{"DEFAULT RETENTION PERIOD"});
        }
        return capRetention;
    }

	/**
	 * Parses the cached capability; any failure, null included, returns -1.
	 */
	long getServerFixedRetentionMax() {
		String v = getPoolItem().getPoolInfo().getServerCapabilities().getFixedRetentionMax();
        try {
        	long period = new Long(v);
        	return period;
    	}
        catch (Exception e) {
        	// ignore, this is the default
        	return -1; // infinite
        }
	}
	
	/**
	 * Any parse failure, null included, returns 0.
	 */
	long getServerFixedRetentionMin() {
		String v = getPoolItem().getPoolInfo().getServerCapabilities().getFixedRetentionMin();
        try {
        	long period = new Long(v);
        	return period;
    	}
        catch (Exception e) {
        	// ignore, this is the default
        	return 0; // no retention
        }
	}
	
	/**
	 * Any parse failure, null included, returns -1.
	 */
	long getServerVariableRetentionMax() {
		String v = getPoolItem().getPoolInfo().getServerCapabilities().getVariableRetentionMax();
        try {
        	long period = new Long(v);
        	return period;
    	}
        catch (Exception e) {
        	// ignore, this is the default
        	return -1; // infinite
        }
	}
	
	/**
	 * Any parse failure, null included, returns 0.
	 */
	long getServerVariableRetentionMin() {
		String v = getPoolItem().getPoolInfo().getServerCapabilities().getVariableRetentionMin();
        try {
        	long period = new Long(v);
        	return period;
    	}
        catch (Exception e) {
        	// ignore, this is the default
        	return 0; // no retention
        }
	}

	/**
	 * Any value other than "unsupported", in any letter case, counts as supported.
	 */
	boolean getServerEventBasedRetention() {
		String v = getPoolItem().getPoolInfo().getServerCapabilities().getEventBasedRetention();
		if (v.compareToIgnoreCase("unsupported") == 0) {
			return false;
		}
		return true;
	}

	/**
	 * Uses the same fetch-and-cache pattern as getServerDefaultRetention. Only "true", in any
	 * letter case, allows delete; any other value denies it.
	 */
	boolean isServerDeleteAllowed() {
		String deleteString = getPoolItem().getPoolInfo().getServerCapabilities().getDelete();
        if ("N/A".equals(deleteString))
        {
        	try {
        		deleteString = getPoolItem().getPool().getCapability("delete", "allowed");
        		// Although it is unlikely that multiple threads might try to retrieve and refresh the value at the same time, it's still good to have a synchronization here
    			synchronized (CenteraPoolCache.class) {
        			getPoolItem().getPoolInfo().getServerCapabilities().setDelete(deleteString);
				}
			}
        	catch (FPLibraryException e) {
				logger.error("Failed to retrieve delete allow capability from Centera (Centera error code: " + e.getErrorCode() + ")", e);
				throw new EngineRuntimeException(e, ExceptionCode.CONTENT_FCP_CENTERA_GET_POOL_SETUP_VALUE_FAILED, 
					                             new Object[]{"DELETE ALLOWED"});
			}
        }
		return "true".equalsIgnoreCase(deleteString);
	}

	/**
	 * Purge permission is fetched and cached the same way. Only "true", in any letter case, allows
	 * purge.
	 */
	private boolean isServerPurgeAllowed() {
		String purgeString = getPoolItem().getPoolInfo().getServerCapabilities().getPurge();
        if ("N/A".equals(purgeString))
        {
        	try {
        		purgeString = getPoolItem().getPool().getCapability("purge", "allowed");
        		// Although it is unlikely that multiple threads might try to retrieve and refresh the value at the same time, it's still good to have a synchronization here
    			synchronized (CenteraPoolCache.class) {
        			getPoolItem().getPoolInfo().getServerCapabilities().setPurge(purgeString);
				}
			}
        	catch (FPLibraryException e) {
				logger.error("Failed to retrieve purge allowed capability from Centera (Centera error code: " + e.getErrorCode() + ")", e);
				throw new EngineRuntimeException(e, ExceptionCode.CONTENT_FCP_CENTERA_GET_POOL_SETUP_VALUE_FAILED, 
	                     new Object[]{"PURGE ALLOWED"});
			}
        }
		return "true".equalsIgnoreCase(purgeString);
	}

	// The default collision avoidance flag, from the configuration or else from the pool option.
    private int getPoolDefaultCollisonAvoidanceFlag() {
    	// The configured flag takes precedence. When it is unset, the pool's option is read and
    	// written back into configuration, so the pool is queried only until a value is stored.
    	int	flag = 0;
    	Integer	flagInteger = getPoolItem().getPoolInfo().getConfigurations().getDefaultCollisionAvoidance();
		if (flagInteger == null) {
			try {
				flag = getPoolItem().getPool().getOption("collisionavoidance");
    			synchronized (CenteraPoolCache.class) {
    				getPoolItem().getPoolInfo().getConfigurations().setDefaultCollisionAvoidance(flag);
				}
			} catch (FPLibraryException e) {
				logger.error("Failed to retrive default collission avoidance flag from Centera (Centera error code: " + e.getErrorCode() + ")", e);
				throw new EngineRuntimeException(e, ExceptionCode.CONTENT_FCP_CENTERA_GET_POOL_SETUP_VALUE_FAILED, 
	                     new Object[]{"DEFAULT_COLLISION_AVOIDANCE_FLAG"});
			}
		}
		else {
			flag = flagInteger;
		}
		return flag;
	}

    /**
     * Cluster time in milliseconds, estimated as local time plus the cached offset. It may contact
     * the store when the cache is due for a refresh.
     */
    public long getClusterTime() {
		return clusterTimeCache.getTime();
    }

    /**
     * The retention period is the number of seconds from the base time (default: current time)
     * to the termination date; negative durations become 0.
	 **/
	protected long computeRetentionDuration(Date terminationDate) {
		return computeRetentionDuration(terminationDate, System.currentTimeMillis());
	}

	protected long computeRetentionDuration(Date terminationDate, Date baseDate) {
		return computeRetentionDuration(terminationDate, baseDate.getTime());
	}
	
	/**
	 * Example: termination at 10,500 ms and a base of 1,000 ms give 9 seconds, because integer
	 * division drops the remainder. A termination before the base gives 0.
	 */
	protected long computeRetentionDuration(Date terminationDate, long baseTime) {
		long duration = (terminationDate.getTime() - baseTime) / 1000;
		if (logger.isDetailTraceEnabled()) logger.traceDetail("computeRetentionDuration, baseTime=" + baseTime + " (" + new Date(baseTime).toGMTString() + 
				"), terminationTime=" + terminationDate.getTime() + " (" + terminationDate.toGMTString() +	"), duration(seconds)=" + duration);
		if (duration < 0) {
			duration = 0;
			if (logger.isDetailTraceEnabled()) logger.traceDetail("computeRetentionDuration, negative duration set to 0");
		}
		return duration;
	}

	boolean isGlobalOptionsSet() {
		return globalOptionsSet;
	}

	/**
	 * Sets the flag that checkPoolInitialized reads, without applying any options.
	 */
	void setGlobalOptionsSet(boolean globalOptionsSet) {
		this.globalOptionsSet = globalOptionsSet;
	}

	/**
	 * Whole-blob copy used by read. bufferSize, not the array's length, bounds each copy, so the
	 * array passed to setBuffer must hold at least bufferSize bytes.
	 */
	class CenteraReadAheadBuffer {
		private int bufferSize = 0;
		private byte[] buffer = null;
		
		/**
		 * The size must be at least 1. read replaces the array allocated here with setBuffer
		 * straight after construction.
		 */
		public CenteraReadAheadBuffer(int bufferSize) {
			FCPUtil.validateParamInt(bufferSize, "Readahead Buffer Size", 1, Integer.MAX_VALUE);
			this.bufferSize = bufferSize;
			buffer = new byte[bufferSize];
		}
		
		public int fillBuffer(byte[] dest, int offset) {
			int transferBytes = 0;
			// Example: with bufferSize 100, offset 90 and a 64-byte dest, 10 bytes are available
			// and copied to dest[0..9]. An offset of 100 or more copies nothing and returns 0.
			int availableBytes = bufferSize - offset;
			if (availableBytes > 0) {
				transferBytes = dest.length > availableBytes ? availableBytes:dest.length;
				System.arraycopy(buffer, offset, dest, 0, transferBytes);
			}
			return transferBytes;
		}
		
		/**
		 * null releases the array; fillBuffer must not be called afterwards.
		 */
		void setBuffer(byte[] buffer) {
			this.buffer = buffer;
		}
	}


	/**
	 * Records a count of 1.
	 */
	private void updatePCHEventCounter(Event event, String counter) {
		updatePCHEventCounter(event, counter, 1);
	}

	// Looks up and caches the PCH event for the counter on first use, then records the value.
	private void updatePCHEventCounter(Event event, String counter, int value) {
		// Nothing is recorded when PCH is not running or the value is 0 or negative, such as a
		// zero-byte read.
		if (PCH.isRunning && value > 0) {
			if (event == null) {
				// The lookup keys are a fixed category, the upper-cased connection string and the
				// counter name. The result is stored in the field whose counter name matches, and
				// callers pass that field, so later calls skip this lookup.
				event = PCH.lookupEventByServerCategory("Centera FCD", connectionStr.toUpperCase(), counter);
				if ("C-Clips Created".equals(counter))
					cclipsCreatedEvent = event;
				else if ("C-Clip Creation Failures".equals(counter))
					cclipsCreationFailedEvent = event;
				else if ("C-Clips Deleted".equals(counter))
					cclipsDeletedEvent = event;
				else if ("C-Clips Deleted With Audit".equals(counter))
					cclipsAuditedDeleteEvent = event;
				else if ("C-Clips Deleted With Purge".equals(counter))
					cclipsPurgedEvent = event;
				else if ("C-Clips Deletion Failures".equals(counter))
					cclipsDeletionFailedEvent = event;
				else if ("C-Clips Opened".equals(counter))
					cclipsOpenedEvent = event;
				else if ("C-Clips Open Failures".equals(counter))
					cclipsOpenFailedEvent = event;
				else if ("C-Clips Closed".equals(counter))
					cclipsClosedEvent = event;
				else if ("Tags Opened".equals(counter))
					tagsOpenedEvent = event;
				else if ("Tag Open Failures".equals(counter))
					tagsOpenFailedEvent = event;
				else if ("Tags Created".equals(counter))
					tagsCreatedEvent = event;
				else if ("Tag Creation Failures".equals(counter))
					tagsCreateionFailedEvent = event;
				else if ("Total Bytes Written to Tags".equals(counter))
					sizeWrittenToTagsEvent = event;
				else if ("Total Bytes Read From Tags".equals(counter))
					sizeReadFromTagsEvent = event;
			}
			event.recordEvent(value);
		}
	}

	/**
	 * Keeps the difference between cluster time and the local clock and refreshes it from the pool
	 * at most once per readInterval. Between refreshes, cluster time is the local clock plus the
	 * stored offset.
	 */
	private class ClusterTimeCache {
		private long clusterTimeOffset = 0; // no skew
		private long nextFetchTime = 0; // fetch on first use
		/**
		 * Default of 90000 ms, replaced by the configured interval in the constructor.
		 */
		private long readInterval = 90000; // 90 seconds
		/**
		 * An offset above 7200000 ms in either direction logs one warning per cache.
		 */
		private long skewWarningMs = 7200000; // 2 hours
		private boolean skewWarningIssued = false;
		
		protected ClusterTimeCache() {
			long interval = ConfigValueLookup.getValueAsLong("Content.CenteraClusterTimeInterval", readInterval);
			readInterval = interval;
			if (logger.isDetailTraceEnabled()) logger.traceDetail("ClusterTimeCache readInterval=" + readInterval);
		}

		/**
		 * A refresh happens once nextFetchTime has passed. nextFetchTime advances only after a
		 * successful refresh, so a failed fetch is retried on the next call.
		 */
		protected long getTime() {
			if (nextFetchTime < System.currentTimeMillis()) {
				refresh();
				nextFetchTime = System.currentTimeMillis() + readInterval;
			}
			long t = System.currentTimeMillis() + clusterTimeOffset;
			if (logger.isDetailTraceEnabled()) logger.traceDetail("ClusterTimeCache.getTime, offset=" + clusterTimeOffset + ", system time=" + new Date(System.currentTimeMillis()).toGMTString() + ", clustertime=" + new Date(t).toGMTString());
			return t;
		}
		
		/**
		 * Local time minus cluster time: an offset of +2000 ms, with the cluster ahead, gives a
		 * skew of -2000.
		 */
		protected long getClockSkew() {
			return (clusterTimeOffset * -1);
		}
		
		private void refresh() {
			Duration pchdc = getPCHDuration("FPPool.GetClusterTime", true);
			try {
				long currentTimeCentera = getPoolItem().getPool().getClusterTime();
				// Example: cluster time 5,000,000 ms and local time 3,000,000 ms give an offset of
				// 2,000,000, which getTime then adds to each local reading.
				clusterTimeOffset = currentTimeCentera - System.currentTimeMillis();
				if (logger.isDetailTraceEnabled()) logger.traceDetail("FPPool.GetClusterTime, CenteraTime=" + new Date(currentTimeCentera).toGMTString() +
						", system time=" + new Date(System.currentTimeMillis()).toGMTString() + ", offset=" + clusterTimeOffset);
				// Example: an offset of 7,260,000 ms is 121 minutes, over the limit, so one
				// warning is logged and later refreshes stay silent.
				if (Math.abs(clusterTimeOffset) > skewWarningMs && !skewWarningIssued) {
					logger.warn("Centera cluster time is skewed by " + (clusterTimeOffset / 1000 / 60) + " minutes : " + getPoolItem().getConnectionString());
					skewWarningIssued = true; // warn just once
				}
			} catch (FPLibraryException e) {
				logger.error("Failed to retrieve cluster time from Centera (Centera error code: " + e.getErrorCode() + ")", e);
				stopPCHDuration(pchdc, "FPPool.GetClusterTime", true);
				// The duration is stopped before throwing, so the active-thread meters fall back.
				throw new EngineRuntimeException(e, ExceptionCode.CONTENT_FCP_CENTERA_GET_CLUSTER_TIME_FAILED,  null);
			}
			stopPCHDuration(pchdc, "FPPool.GetClusterTime", true);
			// update the metrics
			Meter meter = PCH.lookupMeterByServerCategory("Centera FCD", connectionStr.toUpperCase(), "Cluster Time Skew Minutes");
			// The skew meter is set in whole minutes, truncated toward zero, after every
			// successful refresh.
			meter.setValue((clusterTimeOffset / 1000 / 60));
		}
	}

	/**
	 * State of the one open clip: its handle and id, tag count, the current tag with its name,
	 * blob size and index, and the read offset that seek and read move.
	 */
	class CenteraContent {
		
		private String clipId = null;
		private FPClip clip = null;
		private String clipName = null;
		private int tagCount = 0;
		private FPTag currentTag = null;
		private String currentTagName = null;
		private long currentTagBlobSize = 0;
		private long currentReadOffset = 0;
		private int currentTagIndex = 0;
		        
		public CenteraContent(String clipId) {
		    this.clipId = clipId;
		}
		
		FPClip getClip() {
		    return clip;
		}
		
		void setClip(FPClip clip) {
		    this.clip = clip;
		}
		
		String getClipName() {
		    return clipName;
		}
		
		void setClipName(String clipName) {
		    this.clipName = clipName;
		}
		
		FPTag getCurrentTag() {
		    return currentTag;
		}
		
		void setCurrentTag(FPTag currentTag) {
		    this.currentTag = currentTag;
		}
		
		long getCurrentTagBlobSize() {
		    return currentTagBlobSize;
		}
		
		void setCurrentTagBlobSize(long currentTagBlobSize) {
		    this.currentTagBlobSize = currentTagBlobSize;
		}
		
		String getCurrentTagName() {
		    return currentTagName;
		}
		
		void setCurrentTagName(String currentTagName) {
		    this.currentTagName = currentTagName;
		}

		int getTagCount() {
		    return tagCount;
		}
		
		void setTagCount(int tagCount) {
		    this.tagCount = tagCount;
		}
		
		// Closes the current tag and the clip.
		void close() {
		    if (currentTag != null) {
		        try {
		            currentTag.Close();
		        }
		        catch (FPLibraryException e) {
		            logger.warn("Cannot close Centera tag (Centera error code: " + e.getErrorCode() + ").", e);
		        }
		    }
		    if (clip != null) {
		        try {
			        clip.Close();
			        // The closed counter is updated only when the clip closed without error.
			        updatePCHEventCounter(cclipsClosedEvent, "C-Clips Closed");
			    }
			    catch (FPLibraryException e) {
			        logger.warn("Cannot close Centera Clip (Centera error code: " + e.getErrorCode() + ").", e);
			    }
		   }		
		}
		
		/**
		 * Closes the current tag and resets the tag fields even if closing fails. The read offset
		 * is not touched, which is why openTag resets it separately. With no current tag nothing
		 * changes.
		 */
		void cleanupCurrentTag() {
			if (currentTag != null) {
				try {
					currentTag.Close();
				} catch (FPLibraryException e) {
					logger.warn("Failed to close Centera current tag for current clip (Centera error code: " + e.getErrorCode() + ").", e);					
				} finally {
					currentTag = null;
					currentTagName = null;
					currentTagBlobSize = 0;
					currentTagIndex = 0;
				}
			}
		}
		
		long getCurrentReadOffset() {
		    return currentReadOffset;
		}
		
		void setCurrentReadOffset(long currentReadOffset) {
		    this.currentReadOffset = currentReadOffset;
		}
		
		int getCurrentTagIndex() {
		    return currentTagIndex;
		}
		
		void setCurrentTagIndex(int currentTagIndex) {
		    this.currentTagIndex = currentTagIndex;
		}

		String getClipId() {
			return clipId;
		}

		void setClipId(String clipId) {
			this.clipId = clipId;
		}	
	}
	
	/**
	 * Create a duration instance and also increment the active thread metrics (if requested).
	 * 
	 * @param eventName The name of the metric under the duration category
	 * @param trackThreads True, if the active thread metrics for the event should also be incremented.
	 * @return the started duration, or null if PCH is not running
	 */
	private Duration getPCHDuration(String eventName, boolean trackThreads) {
		// Returns null when PCH is not running. stopPCHDuration accepts that null, so callers need
		// no check.
		if (PCH.isRunning) {
			Duration elp = PCH.lookupDurationByServerCategory("Centera FCD", connectionStr.toUpperCase(), eventName, "Duration");
			elp.start();
			
			if (trackThreads) {
				// update the active threads for the event
				String threadEventName = eventName + pchSDKActiveThreads;
				// Two meters are raised: one for this event name and one shared across all tracked
				// calls. To lower both, stopPCHDuration must be given the same event name with
				// trackThreads true.
				Meter meter = PCH.lookupMeterByServerCategory("Centera FCD", connectionStr.toUpperCase(), threadEventName);
				meter.incrementValue(1);
				
				// update the overall Centera RPC threads
				meter = PCH.lookupMeterByServerCategory("Centera FCD", connectionStr.toUpperCase(), pchCenteraRPCThreads);
				meter.incrementValue(1);				
			}

			return elp;
		}
		return null;
	}

	/**
	 * Stop a duration and decrement the related active thread metrics (if requested).
	 * @param elp Elapsed time avg metric
	 * @param eventName The name of the metric under the duration category.  If eventName is null, the timing is not logged
	 * @param trackThreads True, if the active thread metrics for the event should also be decremented.
	 */
	private void stopPCHDuration(Duration elp, String eventName, boolean trackThreads) {
		// A null duration, which means PCH is not running, skips all updates, including the thread
		// meters.
		if (elp != null) {
			long duration = elp.stop(true);
			if (logger.isTimerTraceEnabled() && eventName != null) {
				// The value from stop is divided by 1,000,000 so that milliseconds are logged; for
				// example 2,500,000 becomes 2.
				duration = duration / 1000000;
				logger.traceTimer(eventName + " in " + duration + " ms ");
			}
			
			if (trackThreads) {
				String threadEventName = eventName + pchSDKActiveThreads;
				Meter meter = PCH.lookupMeterByServerCategory("Centera FCD", connectionStr.toUpperCase(), threadEventName);
				meter.incrementValue(-1);
				
				meter = PCH.lookupMeterByServerCategory("Centera FCD", connectionStr.toUpperCase(), pchCenteraRPCThreads);
				meter.incrementValue(-1);				
			}
		}
	}

	// Updates the average bytes written per second across all adaptors.
	private void updatePCHBytesWrittenPerSecond(long bytes, long ms) {
		// The rate is total bytes over total milliseconds for all instances, times 1000. For
		// example, 1,000,000 bytes in 500 ms gives 2,000,000 bytes per second.
		if (PCH.isRunning && pchComputeBytesPerSecond) {
			long perSecond = 0;
			// Both totals are updated and read together under the lock, and the meter is set
			// outside it.
			synchronized(pchWritePerSecondLock) {
				pchTotalBytesWritten += (double)bytes;
				pchTotalWriteMs += (double)ms;
				if (pchTotalWriteMs > 0.) {
					double ps =  (pchTotalBytesWritten / pchTotalWriteMs) * 1000.;
					perSecond = (long)ps;
				}
			}
			Meter meter = PCH.lookupMeterByServerCategory("Centera FCD", connectionStr.toUpperCase(), pchWriteBytesPerSecond);
			meter.setValue(perSecond);
		}
	}

}
