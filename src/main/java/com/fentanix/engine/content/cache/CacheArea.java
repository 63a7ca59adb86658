/*
 * Routes retrieval, prefetch, deletion and upload of content elements through a local on-disk
 * cache area, and falls back to the storage area whenever the cache is not open, not operational,
 * full, or not allowed for that storage area. Each entry point first copies the cache descriptor
 * and physical area inside a synchronized block, so that a concurrent configChange cannot mix an
 * old and a new value within one call. Retrieval and prefetch use ElementAnalyzer to find an
 * existing cached element and PopulationHandler to fill a missing one. Uploads copy the written
 * bytes into an upload file through split streams, and record the upload's cache details in the
 * PutContent state under one fixed key. startPutContent and continuePutContent set that key;
 * close, stitch, cleanup and isPutContentValid read it; any failure on the cache side clears it,
 * so the remaining calls go only to the storage area.
 */
package com.fentanix.engine.content.cache;

import com.fentanix.api.admin.Site;
import com.fentanix.api.constants.CachedContentOption;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.smm.PCH;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.apiimpl.util.DoAsideInputStream;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.content.BaseContentArea;
import com.fentanix.engine.content.ContentElementInfo;
import com.fentanix.engine.content.FileDelete;
import com.fentanix.engine.content.PutContentHandler;
import com.fentanix.engine.content.RetryableFileIO;
import com.fentanix.engine.content.TimeToLiveOutputStream;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.gcd.GCDObject;
import com.fentanix.engine.tasks.TaskManager;
import com.fentanix.engine.tasks.WorkerBackgroundTask;
import com.fentanix.engine.util.Logger;
import com.fentanix.pch.Event;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Content cache area.
 * <p>
 * This class handles caching for element retrieval and upload, and provides access to
 * cache area information like the root directory.
 * </p>
 */
public final class CacheArea
{
  private static final Logger logger = Logger.getLogger(CacheArea.class, SubSystem.ContentCache);

  /**
   * Key under which the PutContentInfo for an upload is kept in the PutContent state. Setting this
   * key to null is how every upload method turns the cache off for the rest of that upload.
   */
  private static final String PUT_CONTENT_INFO_STATE_KEY  = "cachePutContentInfo";

  public static final String CACHE_AREA_VERSION_FILE_NAME = ".version";
  /**
   * Physical areas whose version is at least this value count as new areas, and
   * deleteCachedContent and prefetch then skip the old-format lookup. For example, an area at
   * version 52000 with the check enabled still looks up the old format.
   */
  public static final int CACHE_AREA_VERSION = 52100;

  /**
   * Set once from the descriptor at construction. configChange never replaces it, so
   * getCacheAreaId and log messages stay stable across configuration changes.
   */
  private final Id  cacheAreaId;
  /**
   * This field and physArea are replaced together by the synchronized configChange. Readers copy
   * both inside synchronized(this) so that they get a matching pair, and use only the copies for
   * the rest of the call.
   */
  private volatile GCDObject cacheAreaGCDObj;
  private volatile PhysicalArea physArea;

  /**
   * Out-parameter filled by prefetch. It tells the caller whether a failure should be charged as a
   * retry.
   */
  static class PrefetchStatus {
      boolean chargeAsRetry;
  };

  CacheArea(GCDObject cacheAreaGCDObj, PhysicalArea physArea)
  {
    this.cacheAreaGCDObj = cacheAreaGCDObj;
    this.cacheAreaId = cacheAreaGCDObj.getId();
    this.physArea = physArea;
  }

  public Id getCacheAreaId()
  {
    return cacheAreaId;
  }

  GCDObject getCacheAreaGCDObject()
  {
    return cacheAreaGCDObj;
  }

  PhysicalArea getPhysicalArea()
  {
    return physArea;
  }
  /**
   * Removes any cached copy of an element, including one that is still being populated, and
   * returns true when such a copy was found in either format. It throws when the area is not open
   * or not operational, and it throws after both formats have been handled when a found file could
   * not be deleted. A false return means no cached copy existed.
   */
  public boolean deleteCachedContent(BaseContentArea ca, Id objId, Id objClassId,
                                     boolean isUpgradedObject, Date objCreateDate,
                                     ContentElementInfo cei, String retrievalName)
  {
    GCDObject tmpAreaGCDObj;
    PhysicalArea tmpPhysArea;
    synchronized (this) {
      tmpAreaGCDObj = cacheAreaGCDObj;
      tmpPhysArea   = physArea;
    }
    if (CacheUtil.getCacheStatus(tmpAreaGCDObj) != 0) {
        throw new EngineRuntimeException(ExceptionCode.CONTENT_CACHE_INTERNAL_ERROR, null,
                                         ExceptionContext.CONTENT_CACHE_AREA_NOT_OPEN, null);
    }

    if (tmpPhysArea.isOperational() == false) {
        throw new EngineRuntimeException(ExceptionCode.CONTENT_CACHE_INTERNAL_ERROR, null,
                                         ExceptionContext.CONTENT_CACHE_AREA_NOT_OPERATIONAL, null);
    }

    //
    // figure out what all to use in analyzing the cache in an attempt to fetch the element
    //
    String cacheCheckRetrievalName = "";
    // Chooses the cache key. An element that has an upload id is keyed by that id with sequence 0
    // and an empty retrieval name. Otherwise the object id, the element sequence number and the
    // retrieval name are used.
    int cacheCheckSeqNum = 0;
    Id  cacheCheckId = null;
    Id uploadId = cei.getUploadId();
    if (uploadId == null) {
      cacheCheckId = objId;
      cacheCheckSeqNum = cei.getElementSeqNo();
      cacheCheckRetrievalName = retrievalName;
    } else {
      cacheCheckId = uploadId;
    }
    boolean newFormatCacheFileDeleted = false;
    EngineRuntimeException newFormatCacheFileDeleteEx = null;
    boolean oldFormatCacheFileDeleted = false;
    EngineRuntimeException oldFormatCacheFileDeleteEx = null;
    // A null create date yields 0, and the analyzer then cannot fully validate the object.
    long objCreateDateMillis = getObjCreateDateMillis(objCreateDate, objId);

    //
    // analyze and delete the cache of the NEW format
    //
    ElementAnalyzer analyzer = new ElementAnalyzer(tmpAreaGCDObj, tmpPhysArea,
                                                   ca.getObjectStoreId(), cacheCheckId, cacheCheckSeqNum,
                                                   cacheCheckRetrievalName,
                                                   objCreateDateMillis,
                                                   false, false);
    analyzer.analyze();
    if (analyzer.elemExists() || analyzer.isPopulating())
    {
      //
      // Found a previously existing cache file, remove it
      //
      if (logger.isDetailTraceEnabled()) {
        if (uploadId == null) {
          logger.traceDetail("CacheArea.delete: deleting existing old format cache file " + analyzer.getElemFilePath());
        } else {
          logger.traceDetail("CacheArea.delete: deleting existing new format cache file " + analyzer.getElemFilePath());
        }
      }
      // The size passed to deleteElement is the size on disk: the compressed size when the element
      // is compressed, otherwise the content size. For example, 10,000 bytes compressed to 4,000
      // passes 4,000.
      long elementSize = cei.getContentSize();
      if (cei.isCompressed()) {
        elementSize = cei.getCompressedSize();
      }
      if (!analyzer.deleteElement(elementSize)) {
        logger.error("CacheArea.deleteCachedContent: unable to delete existing cache file "
                     + analyzer.getElemFilePath() + " in content cache " + getCacheAreaId());
        newFormatCacheFileDeleteEx =  new EngineRuntimeException(ExceptionCode.CONTENT_CACHE_INTERNAL_ERROR, null,
                                                                 ExceptionContext.CONTENT_CACHE_CLEAR_ELEMENT,
                                                                 new Object[] {analyzer.getElemFilePath()});
      }
      // This flag is set even when the delete failed; the pending exception is what reports the
      // failure below.
      newFormatCacheFileDeleted = true;
    }

    //
    // some clients may still be using the old key-based system, so check that too when enabled, unless
    // the cache area version is upgraded
    //
    if (uploadId != null) {
      // The old-format lookup needs both the content.cache.checkOldFormat setting (default false)
      // and an area version below CACHE_AREA_VERSION. It is only reached for elements keyed by an
      // upload id, because for the others the first lookup already used the object-id key.
      boolean checkOldFormatCache = ConfigValueLookup.getValueAsBoolean("content.cache.checkOldFormat", false);
      boolean isNewCacheArea = (tmpPhysArea.getVersion() >= CacheArea.CACHE_AREA_VERSION);
      if (checkOldFormatCache && !isNewCacheArea) {
        //
        // analyze and delete the cache of the OLD format
        //
        analyzer = new ElementAnalyzer(tmpAreaGCDObj, tmpPhysArea, ca.getObjectStoreId(),
                                       objId, cei.getElementSeqNo(), retrievalName,
                                       objCreateDateMillis, false, false);
        analyzer.analyze();
        if (analyzer.elemExists() || analyzer.isPopulating())
        {
          //
          // Found a previously existing cache file, remove it
          //
          if (logger.isDetailTraceEnabled()) {
            logger.traceDetail("CacheArea.delete: deleting existing old format cache file with uploadId "
                               + analyzer.getElemFilePath());
          }
          long elementSize = cei.getContentSize();
          if (cei.isCompressed()) {
            elementSize = cei.getCompressedSize();
          }
          if (!analyzer.deleteElement(elementSize)) {
            logger.error("CacheArea.deleteCachedContent: unable to delete existing cache file "
                         + analyzer.getElemFilePath() + " in content cache " + getCacheAreaId());
            oldFormatCacheFileDeleteEx =  new EngineRuntimeException(ExceptionCode.CONTENT_CACHE_INTERNAL_ERROR, null,
                                                                     ExceptionContext.CONTENT_CACHE_CLEAR_ELEMENT,
                                                                     new Object[] {analyzer.getElemFilePath()});
          }
          oldFormatCacheFileDeleted = true;
        }
      }
    }
    // The exceptions are held until both formats have been tried, so that a failed new-format
    // delete does not stop removal of an old-format copy. When both fail, the new-format exception
    // wins.
    if (newFormatCacheFileDeleteEx != null) throw newFormatCacheFileDeleteEx;
    if (oldFormatCacheFileDeleteEx != null) throw oldFormatCacheFileDeleteEx;
    if (newFormatCacheFileDeleted == true || oldFormatCacheFileDeleted == true) {
      return true;
    }
    return false;
  }
  /**
   * Fills the cache with one element ahead of use, blocking until the population finishes. It
   * returns quietly when the storage area does its own caching or when the element is already
   * live. It throws when the area is closed, not operational or full, when no population can be
   * started, or when the population aborts. prefetchStatus, if given, is left telling whether the
   * failure is charged as a retry.
   */
  public void prefetch(BaseContentArea ca, Id objId, Id objClassId,
                       boolean isUpgradedObject, Date objCreateDate,
                       ContentElementInfo cei, String retrievalName,
                       byte[] referralBlob, PopulationBackgroundTask bkgTask, PrefetchStatus prefetchStatus)
  {
    // Preset to true so that any exception thrown before the analyzer runs is charged as a retry.
    // The analyzer and the population handler overwrite the value later.
    if (prefetchStatus != null) {
        // We'll assume a prefetch failure will be charged as a retry and clear it if there is not a failure.
        prefetchStatus.chargeAsRetry = true;
    }

    GCDObject tmpAreaGCDObj;
    PhysicalArea tmpPhysArea;
    synchronized (this) {
      tmpAreaGCDObj = cacheAreaGCDObj;
      tmpPhysArea   = physArea;
    }
    if (CacheUtil.getCacheStatus(tmpAreaGCDObj) != 0) {
        throw new EngineRuntimeException(ExceptionCode.CONTENT_CACHE_INTERNAL_ERROR, null,
                                         ExceptionContext.CONTENT_CACHE_AREA_NOT_OPEN, null);
    }

    //
    // check to see if we're full, if not we'll start trying to populate
    //
    if (tmpPhysArea.isOperational() == false) {
        throw new EngineRuntimeException(ExceptionCode.CONTENT_CACHE_INTERNAL_ERROR, null,
                                         ExceptionContext.CONTENT_CACHE_AREA_NOT_OPERATIONAL, null);
    }
    // Unlike retrieve, a full cache here is an error rather than a silent bypass.
    if (CacheUtil.isMaximumLevelSurpassed(tmpAreaGCDObj,
                                          tmpPhysArea.getCountersFileContents(false))) {
      throw new EngineRuntimeException(ExceptionCode.CONTENT_CACHE_INTERNAL_ERROR, null,
                                       ExceptionContext.CONTENT_CACHE_AREA_FULL, null);
    }

    //
    // if the SA handles caching, we'll let it do the prefetching
    //
    if (ca.isContentCachedExternally()) {
        if (logger.isWarnEnabled()) {
            logger.warn("Storage area already handles caching.  Ignoring prefetch request."
                        + logMessagePostfix(objId, cei.getElementSeqNo()));
        }
        return;
    }

    //
    // check to see if it's already live in the cache
    //
    String cacheCheckRetrievalName = null;
    int cacheCheckSeqNum = 0;
    Id  cacheCheckId = null;
    Id uploadId = cei.getUploadId();
    if (uploadId == null) {
      cacheCheckId = objId;
      cacheCheckSeqNum = cei.getElementSeqNo();
      cacheCheckRetrievalName = retrievalName;
    } else {
      cacheCheckId = uploadId;
    }
    long objCreateDateMillis = getObjCreateDateMillis(objCreateDate, objId);

    ElementAnalyzer analyzer = new ElementAnalyzer(tmpAreaGCDObj, tmpPhysArea, ca.getObjectStoreId(),
        cacheCheckId, cacheCheckSeqNum, cacheCheckRetrievalName, objCreateDateMillis,
                                                   false, false);
    // The finally block copies the analyzer's retry charge even when analyze throws, so the caller
    // sees the analyzer's verdict rather than the preset true.
    try {
        analyzer.analyze();
    } finally {
        if (prefetchStatus != null) {
            prefetchStatus.chargeAsRetry = analyzer.isChargedAsRetry();
        }
    }
    if (!analyzer.isNeedsPopulation()) {
      //
      // element is already live in the cache, no need to pre-fetch
      //
      return;
    }

    //
    // some clients may still be using the old key-based system, so check that too when enabled
    //
    if (uploadId != null) {
        boolean checkOldFormatCache = ConfigValueLookup.getValueAsBoolean("content.cache.checkOldFormat", false);
        boolean isNewCacheArea = (tmpPhysArea.getVersion() >= CacheArea.CACHE_AREA_VERSION);
        if (checkOldFormatCache && !isNewCacheArea) {
            // Second lookup under the old object-id key. The rules are the same as in
            // deleteCachedContent; when an old-format copy is live, nothing needs to be fetched.
            analyzer = new ElementAnalyzer(tmpAreaGCDObj, tmpPhysArea, ca.getObjectStoreId(),
                                           objId, cei.getElementSeqNo(), retrievalName,
                                           objCreateDateMillis, false, false);
            try {
                analyzer.analyze();
            } finally {
                if (prefetchStatus != null) {
                    prefetchStatus.chargeAsRetry = analyzer.isChargedAsRetry();
                }
            }
            if (!analyzer.isNeedsPopulation()) {
                //
                // element is already live in the cache, no need to pre-fetch
                //
                return;
            }
        }
    }

    //
    // set state to POPULATING and retrieve from storage area
    //
    PopulationHandler popHdlr = PopulationHandler.handlePopulation(ca, tmpAreaGCDObj, tmpPhysArea,
                                                                   objId, objClassId, isUpgradedObject, objCreateDateMillis,
                                                                   cei, retrievalName, null, 0, referralBlob, false, bkgTask);
    if (popHdlr == null) {
      // unable to start a task to populate the element into the cache
      throw new EngineRuntimeException(ExceptionCode.CONTENT_CACHE_INTERNAL_ERROR, null,
                                       ExceptionContext.CONTENT_CACHE_ELEMENT_BUSY,
                                       new Object[] {objId, cei.getElementSeqNo()});
    }

    //
    // block on the population to finish
    //
    if (!popHdlr.isFinished()) {

      // If this thread can be used to also populate the element, do so.
      if ((bkgTask != null) && (bkgTask.getBridge() != null))
      {
        bkgTask.getBridge().executePopulation();
      }
      else
      {
        // wait for more progress on the population until it's finished
        while (!popHdlr.isFinished()) {
          try {
            popHdlr.waitMoreProgress(500);
          } catch (InterruptedException e) {
            if (logger.isWarnEnabled()) {
              logger.warn("Interrupted waiting for population to progress."
                          + logMessagePostfix(objId, cei.getElementSeqNo()), e);
            }
          }
          if (bkgTask != null) {
            bkgTask.progress();
          }
        }
      }
    }
    // On abort, the retry charge comes from the population handler. An EngineRuntimeException
    // cause is rethrown unchanged, any other cause is wrapped, and a missing cause still produces
    // an aborting error.
    if (popHdlr.isAborted()) {
      if (prefetchStatus != null) {
        prefetchStatus.chargeAsRetry = popHdlr.isChargedAsRetry();
      }
      Exception e = popHdlr.getAbortProblem();
      if (e != null) {
        if (e instanceof EngineRuntimeException) {
          throw (EngineRuntimeException) e;
        }
        throw new EngineRuntimeException(e, ExceptionCode.CONTENT_CACHE_INTERNAL_ERROR, null,
            ExceptionContext.CONTENT_CACHE_ELEMENT_ABORTING,
            new Object[] {objId, cei.getElementSeqNo()});
      } else {
        throw new EngineRuntimeException(ExceptionCode.CONTENT_CACHE_INTERNAL_ERROR, null,
            ExceptionContext.CONTENT_CACHE_ELEMENT_ABORTING,
            new Object[] {objId, cei.getElementSeqNo()});
      }

    }


  }
  /**
   * Converts the create date to epoch milliseconds, or returns 0 when the date is null. For
   * example, null gives 0 and a moderate trace entry.
   */
  private long getObjCreateDateMillis(Date objCreateDate, Id objId) {
    long objCreateDateMillis = 0;
    if (objCreateDate != null) {
      objCreateDateMillis = objCreateDate.getTime();
    } else {
      if (logger.isModerateTraceEnabled()) {
        logger.traceModerate("No create date exists for object " + objId
                           + ", object cannot be fully validated.");
      }
    }
    return objCreateDateMillis;
  }

  /**
   * Returns a stream served through the cache when the area is open, operational, not full and
   * allowed for this storage area. Otherwise it returns the storage area's own stream. Any
   * Throwable raised while deciding, or while building the cache stream, is logged and the call
   * falls through to ca.retrieve, so cache trouble alone does not fail a retrieval.
   */
  public InputStream retrieve(BaseContentArea ca, Id objId, Id objClassId,
                              boolean isUpgradedObject, Date objCreateDate,
                              ContentElementInfo cei, String retrievalName,
                              long offset, byte[] referralBlob)
  {
    try {
      GCDObject tmpAreaGCDObj;
      PhysicalArea tmpPhysArea;
      synchronized (this) {
        tmpAreaGCDObj = cacheAreaGCDObj;
        tmpPhysArea   = physArea;
      }
      boolean shouldCache = isOpenAndOperational(tmpAreaGCDObj, tmpPhysArea);
      if (shouldCache) {
        shouldCache = shouldCacheStorageArea(ca, tmpAreaGCDObj, tmpPhysArea);
      }
      if (shouldCache) {
        logger.traceDetail("Retrieving through content cache");
        return getInputStream(tmpAreaGCDObj, tmpPhysArea, ca, objId, objClassId,
                              isUpgradedObject, objCreateDate, cei,
                              retrievalName, offset, referralBlob);
      }
    } catch(Throwable t) {
      logger.error("Problem retrieving through content cache.", t);
    }

    //
    // default to bypassing the cache
    //
    logger.traceDetail("Inappropriate to cache, retrieving through storage area.");
    return ca.retrieve(objId, objClassId, isUpgradedObject, cei,
                       retrievalName, offset, referralBlob);
  }
  public boolean isAccessible() {
    return getPhysicalArea().isAccessible();
  }
  public String getRootDirectory() {
    return getPhysicalArea().getRootDirectoryPath();
  }
  /**
   * Returns false when the cache status is nonzero, which the code treats as not open, or when the
   * physical area reports that it is not operational.
   */
  private boolean isOpenAndOperational(GCDObject curCacheAreaGCDObj, PhysicalArea curPhysArea)
  {
    if (CacheUtil.getCacheStatus(curCacheAreaGCDObj) != 0) {
      logger.traceDetail("Cache area is not OPEN, bypassing cache.");
      return false;
    }

    boolean checked = curPhysArea.isOperational();
    if (logger.isDetailTraceEnabled() && (checked == false)) {
      logger.traceDetail("Cache area is not operational (is creating or clearing) or could not be initialized, bypassing cache.");
    }
    return checked;
  }
  /**
   * Applies the remaining gates in a fixed order: the area is not over its maximum level, the
   * storage area does not cache content itself, and the storage area's cached-content option
   * permits this cache area.
   */
  private boolean shouldCacheStorageArea( BaseContentArea ca,
                                          GCDObject curCacheAreaGCDObj, PhysicalArea curPhysArea)
  {
    //
    // check to see if we're full
    //
    if (CacheUtil.isMaximumLevelSurpassed(curCacheAreaGCDObj, curPhysArea.getCountersFileContents(false))) {
      logger.traceDetail("Cache area is full, bypassing cache.");
      return false;
    }

    //
    // if the SA handles caching, we'll let it do the caching
    //
    if (ca.isContentCachedExternally()) {
      logger.traceDetail("Bypassing content cache because storage area already handles caching.");
      return false;
    }

    //
    // finally check whether it's even appropriate to cache from the storage area being used
    //
    CachedContentOption opt = ca.getStorageArea().get_AllowsContentToBeCached();
    boolean allows;
    if (opt == CachedContentOption.ALLOWED) {
        allows = true;
    } else if (opt == CachedContentOption.CROSS_SITE_ONLY) {
        allows = !isCacheAreaSameSite(curCacheAreaGCDObj, ca);
    } else {
        allows = false;
    }
    if (logger.isDetailTraceEnabled() && (allows == false)) {
      logger.traceDetail("Inappropriate to cache this storage area, bypassing cache.");
    }
    return allows;
  }
  /**
   * Two null site ids count as the same site. When exactly one is null they count as different, so
   * a CROSS_SITE_ONLY storage area with no site is cached by a cache area that has a site.
   */
  private boolean isCacheAreaSameSite(GCDObject curCacheAreaGCDObj, BaseContentArea ca) {
      Id cacheAreaSiteId = CacheUtil.getSiteId(curCacheAreaGCDObj);
      Id saSiteId = null;
      Site site = ca.getStorageArea().get_Site();
      if (site != null) {
          saSiteId = site.get_Id();
      }
      boolean sameSite = ((cacheAreaSiteId == null) && (saSiteId == null))
                         || ((cacheAreaSiteId != null) && (saSiteId != null) && (cacheAreaSiteId.equals(saSiteId)));
      return sameSite;
  }
  /**
   * Counts a retrieval attempt when PCH is running, then returns a CacheFileInputStream that does
   * the cache lookup and population for this element at the given offset.
   */
  private InputStream getInputStream(GCDObject curCacheAreaGCDObj, PhysicalArea curPhysArea,
                                     BaseContentArea ca, Id objId, Id objClassId,
                                     boolean isUpgradedObject, Date objCreateDate,
                                     ContentElementInfo cei, String retrievalName,
                                     long offset, byte[] referralBlob)
  {
    if (PCH.isRunning)
        getPCHRetrievalsAttempted().recordEvent();
    long objCreateDateMillis = getObjCreateDateMillis(objCreateDate, objId);
    CacheFileInputStream is = new CacheFileInputStream(curCacheAreaGCDObj, curPhysArea,
                                                       ca, objId, objClassId, isUpgradedObject,
                                                       objCreateDateMillis, cei,
                                                       retrievalName, offset, referralBlob);
    return is;
  }
  /**
   * The upload file is valid only when its length on disk equals len exactly. The descriptor and
   * content area arguments are not consulted.
   */
  private boolean validateUploadFile(GCDObject cacheAreaGCDObj, BaseContentArea ca,
                                     File uploadFile, long len)
  {
    boolean uploadValid = true;
    long uploadLen = uploadFile.length();
    if (uploadLen != len) {
      if (logger.isWarnEnabled()) {
        logger.warn("Cache upload failed, upload file size " + uploadLen + ", actual size " + len);
      }
      uploadValid = false;
    }
    return uploadValid;
  }
  /**
   * Turns a finished upload file into a cached element. It claims the buddy file exclusively,
   * records a first state in it, renames the upload file to the inbound file, records the final
   * state with the element size, and then moves the inbound file into place. On any failure before
   * completion, the finally block marks the buddy as aborted and invalidates both the element and
   * the upload file.
   */
  private void completeEarlyFinalize(File uploadFile, BaseContentArea ca,
		                             PhysicalArea currentPhysArea, GCDObject currentAreaGCD,
		                             Id uploadId, long totalLength, Date objCreateDate)
  {
	//use fixed 0 sequence number and empty retrieval name when creating the inbound file
    int seqNo = 0;
    String retrievalName = "";

    File inboundFile = new File(CacheUtil.getInboundFilePath(currentPhysArea.getRootDirectoryPath(),
                                                       ca.getObjectStoreId(), uploadId, seqNo, retrievalName));

    File buddyFile = new File(CacheUtil.getBuddyFilePath(currentPhysArea.getRootDirectoryPath(),
                                                       ca.getObjectStoreId(), uploadId, seqNo,
                                                       currentPhysArea.getStakefile().getStructureType(),
                                                       currentPhysArea.getStakefile().getDirectoriesPerLevel(),
                                                       currentPhysArea.getStakefile().getBitsPerSlice()));

    if (logger.isDetailTraceEnabled()) {
      logger.traceDetail("Completing early finalization of contentId " + uploadId + "; objStoreId " + ca.getObjectStoreId());
    }

    BuddyFile buddyFileConts = null;
    boolean buddyExists = false;
    RandomAccessFile buddyRaf = null;
    FileLock buddyLock = null;
    boolean buddyOwned = false;
    boolean complete = false;
    try {
      //
      // create the buddy file and make sure it didn't already exist
      //
      buddyExists = buddyFile.createNewFile();
      if (!buddyExists) {
        buddyExists = buddyFile.exists();
        if (!buddyExists) {
          throw new EngineRuntimeException(ExceptionCode.CONTENT_CACHE_INTERNAL_ERROR, null,
                                           ExceptionContext.CONTENT_CACHE_CREATE_BUDDY_FILE,
                                           new Object[] {uploadId, seqNo});
        }
        if (logger.isWarnEnabled()) {
          logger.warn("A matching buddy file already exists, assuming the element is invalid.");
        }
        return;
      }
      buddyRaf = new RandomAccessFile(buddyFile, "rw");
      // The lock call blocks until it gets the lock. A non-empty buddy at this point means someone
      // else has already written it, so this call does not take ownership.
      buddyLock = buddyRaf.getChannel().lock();
      if (buddyRaf.length() != 0) {
        throw new EngineRuntimeException(ExceptionCode.CONTENT_CACHE_INTERNAL_ERROR, null,
                                         ExceptionContext.CONTENT_CACHE_UPLOAD_BUDDY_WRITTEN,
                                         new Object[] {uploadId, seqNo});
      }
      // Set only after the buddy was created here and found empty. The finally block writes the
      // aborted state only into a buddy that this call owns.
      buddyOwned = true;
      buddyFileConts = new BuddyFile();
      buddyFileConts.setState(1);
      long objCreateDateMillis = 0;
      buddyFileConts.setRetrievalName(retrievalName);
      // This first save passes false, and the lock is then released before the rename. The later
      // save passes true, and the finally block passes true only when the lock has already been
      // released.
      buddyFileConts.save(buddyRaf, false);
      buddyLock.release();
      buddyLock = null;

      //
      // rename the cache upload file to the inbound file and record the element size in the buddy file
      //
      if (logger.isDetailTraceEnabled()) {
        logger.traceDetail("Renaming preliminary upload file " + uploadFile.getPath()
                           + " to actual inbound file " + inboundFile.getPath());
      }
      // renameTo reports failure by returning false. Nulling uploadFile afterwards stops the
      // finally block from invalidating the file under its old name once it has been renamed.
      boolean renamed = uploadFile.renameTo(inboundFile);
      if (!renamed) {
        throw new EngineRuntimeException(ExceptionCode.CONTENT_CACHE_INTERNAL_ERROR, null,
                                         ExceptionContext.CONTENT_CACHE_RENAME_UPLOAD_FILE,
                                         new Object[] {uploadId, seqNo});
      }
      uploadFile = null;
      buddyFileConts.setState(5);
      buddyFileConts.setElementSize(totalLength);
      buddyFileConts.setObjectCreateDateMillis(objCreateDateMillis);
      buddyFileConts.save(buddyRaf, true);
      // Set before the move, so an exception from moveInboundFile propagates without the finally
      // block invalidating the committed buddy and the inbound file.
      complete = true;

     byte [] buddyChecksum = new byte[buddyFileConts.getChecksumLength()];
     buddyFileConts.copyChecksum(buddyChecksum);
     InboundFileMover.moveInboundFile(currentAreaGCD, currentPhysArea,
                                      ca.getObjectStoreId(), uploadId, seqNo, retrievalName,
                                      totalLength, buddyChecksum);

      if (PCH.isRunning)
        getPCHUploadsCommitted().recordEvent();
    }
    catch (java.io.IOException e) {
      throw new EngineRuntimeException(e, ExceptionCode.CONTENT_CACHE_INTERNAL_ERROR, null,
                                       ExceptionContext.CONTENT_CACHE_COMPLETE_UPLOAD,
                                       new Object[] {uploadId, seqNo} ) ;
    }
    finally {
      //
      // guarantee the upload file and buddy are invalidated if something happened and we didn't finish
      //
      if (complete == false) {
        if ((buddyOwned == true) && (buddyFileConts != null)) {
          buddyFileConts.setState(4);
          try {
            boolean syncNeeded = buddyLock == null;
            buddyFileConts.save(buddyRaf, syncNeeded);
          } catch(Throwable t) {
            logger.warn("Problem saving aborted state of buddy file", t);
          }
          CacheUtil.safeClose(buddyRaf);
          buddyRaf = null;
        }
        if (buddyExists == true) {
      	  InvalidElementHandler.handleInvalidElement(currentAreaGCD, currentPhysArea, ca.getObjectStoreId(),
      			                                     uploadId, seqNo, retrievalName, true);
        }
        if (uploadFile != null) {
          invalidateUploadFile(uploadFile, currentPhysArea, currentAreaGCD, uploadId);
        }
      }
      if (buddyLock != null) {
        CacheUtil.safeUnlock(buddyLock);
      }
      if (buddyRaf != null) {
        CacheUtil.safeClose(buddyRaf);
      }
    }	
  }
  /**
   * Hands the upload file to the invalid-element handler, with the upload directory as the source
   * and the element directory of targetObjId as the target. That directory is derived from the
   * stakefile layout: structure type, directories per level and bits per slice.
   */
  private void invalidateUploadFile(File uploadFile, PhysicalArea curPhysArea, GCDObject curCacheAreaGCDObj, Id targetObjId)
  {
    File uploadDir = uploadFile.getParentFile();
    File targetDir = new File(CacheUtil.getElementDirPath(curPhysArea.getRootDirectoryPath(), targetObjId,
        curPhysArea.getStakefile().getStructureType(), curPhysArea.getStakefile().getDirectoriesPerLevel(),
        curPhysArea.getStakefile().getBitsPerSlice()));

    InvalidElementHandler.handleInvalidNamedFile(curCacheAreaGCDObj, curPhysArea, uploadFile.getName(), uploadDir, targetDir, true);
  }
  /**
   * Opens a cache upload file when caching applies and preload on create is enabled, always starts
   * the storage-area PutContent, and then puts a split stream into the state so that each write
   * goes to both places. Any failure on the cache side only turns caching off for this upload. A
   * failure of the storage-area start propagates after the cache file has been invalidated.
   */
  public void startPutContent(BaseContentArea ca, PutContentHandler.PutContentState state,
                              Id objId, int seqNo, String retrievalName)
  {
      //
      // figures out if we'll be using the cache to upload
      //
      File uploadFile = null;
      RandomAccessFile uploadRaf = null;
      long initialOffset = 0;
      GCDObject tmpAreaGCDObj = null;
      PhysicalArea tmpPhysArea = null;
      try {
        synchronized (this) {
            tmpAreaGCDObj = cacheAreaGCDObj;
            tmpPhysArea   = physArea;
        }
        boolean shouldCache = isOpenAndOperational(tmpAreaGCDObj, tmpPhysArea);
        if (shouldCache && (CacheUtil.isPreloadOnCreate(tmpAreaGCDObj) == false)) {
          logger.traceDetail("Preload on create not enabled, bypassing cache.");
          shouldCache = false;
        }
        if (shouldCache) {
          shouldCache = shouldCacheStorageArea(ca, tmpAreaGCDObj, tmpPhysArea);
        }
        if (shouldCache) {
          if (PCH.isRunning)
            getPCHUploadsAttempted().recordEvent();
          if (logger.isDetailTraceEnabled())
            logger.traceDetail("Starting PutContent through the content cache.");

          //
          // open up the cache upload
          //
          String uploadPath = CacheUtil.getUploadFilePath(tmpPhysArea.getRootDirectoryPath(),
                                                          ca.getObjectStoreId(), objId, seqNo);
          // A nonzero initial size names this file as a chunk. For example, an initial size of
          // 1048576 gives uploadPath + "-1048576", which is the name the stitcher looks for at
          // that offset.
          initialOffset = state.getInitialSizeOnDisk();
          if (initialOffset > 0) {
            uploadPath += "-" + initialOffset;
          }
          if (logger.isDetailTraceEnabled())
            logger.traceDetail("Content cache starting PutContent using upload file " + uploadPath);
          uploadFile = new File(uploadPath);
          // An existing file at this path throws, and the catch below logs it. uploadRaf then
          // stays null, so the upload bypasses the cache.
          if (uploadFile.exists()) {
              throw new EngineRuntimeException(ExceptionCode.CONTENT_CACHE_INTERNAL_ERROR, null,
                                               ExceptionContext.CONTENT_CACHE_UPLOAD_FILE_EXISTS,
                                               new Object[] {uploadPath});
          }
          uploadRaf = new RandomAccessFile(uploadFile, "rw");

        } else {
          if (logger.isDetailTraceEnabled()) {
            logger.traceDetail("Not appropriate to cache pre-loaded content, calling through storage area.");
          }
        }

      } catch(Throwable t) {
        logger.error("Problem opening cache upload file.", t);
      }

      //
      // start PutContent
      //
      try {
        // The storage-area start always runs, whether or not the cache file opened.
        ca.startPutContent(state, objId, seqNo, retrievalName);

        //
        // update the PutContent state so we use the cache
        //
        if (uploadRaf != null) {
          try {
            PutContentInfo putInfo = new PutContentInfo();
            putInfo.cacheAreaGCDObj = tmpAreaGCDObj;
            putInfo.physArea = tmpPhysArea;
            putInfo.uploadObjId = objId;
            putInfo.uploadSeqNo = seqNo;
            putInfo.uploadRetrievalName = retrievalName;
            putInfo.uploadFile = uploadFile;
            putInfo.initialOverallOffset = initialOffset;

            // When the storage stream is already a TimeToLiveOutputStream, the split stream goes
            // inside it. Otherwise the split stream is wrapped in a new one, using
            // Content.UploadStreamTTLMilliSec (default 5000 ms) and Content.upload.FdSyncEnabled
            // (default false).
            OutputStream caOs = state.getOutputStream();
            TimeToLiveOutputStream TTLOs = null;
            if (caOs instanceof TimeToLiveOutputStream) {
              TTLOs = (TimeToLiveOutputStream) caOs;
              caOs = TTLOs.getInnerStream();
            }

            OutputStream splitStream = new UploadSplitOutputStream(uploadRaf, caOs);
            // From here the split stream owns the file handle. Nulling the local keeps the finally
            // block from closing and invalidating a file that is in use.
            uploadRaf = null;
            // The state key is set only after the split stream exists, so later calls find cache
            // details only when the split was built.
            state.setValue(PUT_CONTENT_INFO_STATE_KEY, putInfo);
            if (TTLOs != null)
            {
              TTLOs.replaceInnerStream(splitStream);
            }
            else
            {
              if (logger.isDetailTraceEnabled())
                logger.traceDetail("Content Cache replacing output stream in PutContentState with TTL stream.");
              boolean fdSyncEnabled = ConfigValueLookup.getValueAsBoolean(
                  "Content.upload.FdSyncEnabled", false);
              TTLOs = new TimeToLiveOutputStream(splitStream,
                  ConfigValueLookup.getValueAsLong("Content.UploadStreamTTLMilliSec", 
                                                   5000L), 
                                                   uploadFile.getPath(), false, fdSyncEnabled);
              state.replaceOutputStream(TTLOs);
            }
          } catch(Throwable t) {
            logger.error("Problem dealing with cache upload file after PutContent started.", t);
          }
        }

      } finally {
        // A non-null handle here means the cache file was opened but never handed to a split
        // stream, either because the storage start threw or because wrapping failed.
        if (uploadRaf != null) {
          //
          // error occurred after cache upload opened, remove it because we'll be doing a fresh PutContent
          //
          CacheUtil.safeClose(uploadRaf);
          invalidateUploadFile(uploadFile, tmpPhysArea, tmpAreaGCDObj, objId);
        }
      }

  } // end startPutContent

  /**
   * Returns a stream that copies the original stream's bytes into a new cache upload file as they
   * are read, or null when caching does not apply or the file could not be opened. Unlike
   * startPutContent, the path never gets an offset suffix, and no state key is set. On a null
   * return, the caller keeps reading the original stream.
   */
  public InputStream getPreloadInputStream(BaseContentArea ca, InputStream original, Id objId, int seqNo){
      File uploadFile = null;
      RandomAccessFile uploadRaf = null;
      GCDObject tmpAreaGCDObj = null;
      PhysicalArea tmpPhysArea = null;
      InputStream stream = null;
      try {
        synchronized (this) {
            tmpAreaGCDObj = cacheAreaGCDObj;
            tmpPhysArea   = physArea;
        }
        boolean shouldCache = isOpenAndOperational(tmpAreaGCDObj, tmpPhysArea);
        if (shouldCache && (CacheUtil.isPreloadOnCreate(tmpAreaGCDObj) == false)) {
          logger.traceDetail("Preload on create not enabled, bypassing cache.");
          shouldCache = false;
        }
        if (shouldCache) {
          shouldCache = shouldCacheStorageArea(ca, tmpAreaGCDObj, tmpPhysArea);
        }
        if (shouldCache) {
          if (PCH.isRunning)
            getPCHUploadsAttempted().recordEvent();
          if (logger.isDetailTraceEnabled())
            logger.traceDetail("Starting PutContent through the content cache.");

          //
          // open up the cache upload
          //
          String uploadPath = CacheUtil.getUploadFilePath(tmpPhysArea.getRootDirectoryPath(),
                                                          ca.getObjectStoreId(), objId, seqNo);
          if (logger.isDetailTraceEnabled())
            logger.traceDetail("Content cache starting PutContent using upload file " + uploadPath);
          uploadFile = new File(uploadPath);
          if (uploadFile.exists()) {
              throw new EngineRuntimeException(ExceptionCode.CONTENT_CACHE_INTERNAL_ERROR, null,
                                               ExceptionContext.CONTENT_CACHE_UPLOAD_FILE_EXISTS,
                                               new Object[] {uploadPath});
          }
          uploadRaf = new RandomAccessFile(uploadFile, "rw");

        } else {
          if (logger.isDetailTraceEnabled()) {
            logger.traceDetail("Not appropriate to cache pre-loaded content.");
          }
          return null;
        }
      } catch(Throwable t) {
        logger.error("Problem opening cache upload file.", t);
      }

      //
      // wrap the original stream so the content is also written to the cache upload file
      //
      try {
          // uploadRaf is null here when the cache check or the file open failed; the error was
          // logged in the catch above.
          if(uploadRaf==null){
              return null;
          }
          try {
              InputStream splitStream = new PreloadSplitInputStream(uploadRaf, original);
              uploadRaf = null;
              stream = splitStream;
          } catch(Throwable t) {
            logger.error("Problem dealing with cache upload file after PutContent started.", t);
            stream = null;
          }
        }
      finally {
        // A non-null handle here means the wrapper was not built; the file is invalidated so that
        // it is not taken for a real upload.
        if (uploadRaf != null) {
          //
          // error occurred after cache upload opened, remove it because we'll be doing a fresh PutContent
          //
          invalidateUploadFile(uploadFile, tmpPhysArea, tmpAreaGCDObj, objId);        }
      }
      return stream;

  }

  /**
   * Finalizes the cache copy first and then the storage area. earlyFinalizePutContent logs its own
   * errors instead of throwing, so the storage-area finish runs even when the cache side fails.
   */
  public void finishUpload(BaseContentArea ca,
                           InputStream preloadStream,
                           Id objId, Id uploadId, int seqNo,
                           String retrievalName,
                           long contentSize, long compressedSize,
                           byte[] signature, int keyIndex, byte[] nonce,
                           Map<String, String> uploadParameters ) {
      earlyFinalizePutContent(ca, objId, uploadId, seqNo, retrievalName, contentSize, compressedSize, signature, keyIndex, nonce, uploadParameters );
      ca.finishUpload( objId, uploadId, seqNo, retrievalName, contentSize, compressedSize, signature, keyIndex, nonce, uploadParameters );
  }

  /**
   * Prepares the cache side for the next chunk of an upload, then continues the storage-area
   * PutContent and splits its output stream, as startPutContent does. It reuses the PutContentInfo
   * stored by an earlier call, or creates one when the area is open and operational. In that case
   * the preload-on-create and storage-area gates are not checked again.
   */
  public void continuePutContent(BaseContentArea ca, PutContentHandler.PutContentState state,
                                 Id objId, int seqNo, String retrievalName)
  {
      //
      // figures out if we'll be using the cache to continue the upload
      //
      PutContentInfo putInfo = null;
      File uploadFile = null;
      RandomAccessFile uploadRaf = null;
      try {
        putInfo = (PutContentInfo) state.getValue(PUT_CONTENT_INFO_STATE_KEY);
        if (putInfo == null) {
          GCDObject tmpAreaGCDObj;
          PhysicalArea tmpPhysArea;
          synchronized (this) {
            tmpAreaGCDObj = cacheAreaGCDObj;
            tmpPhysArea   = physArea;
          }
          //
          // cache area is open and fully operational, show how to continue with cache
          //
          if (isOpenAndOperational(tmpAreaGCDObj, tmpPhysArea)) {
            putInfo = new PutContentInfo();
            putInfo.cacheAreaGCDObj = tmpAreaGCDObj;
            putInfo.physArea = tmpPhysArea;
            putInfo.uploadObjId = objId;
            putInfo.uploadSeqNo = seqNo;
            putInfo.uploadRetrievalName = retrievalName;
            state.setValue(PUT_CONTENT_INFO_STATE_KEY, putInfo);
          }
        }
        if (putInfo != null) {
          if (logger.isDetailTraceEnabled())
            logger.traceDetail("Continuing PutContent through the content cache.");

          //
          // open up the cache upload
          //
          putInfo.initialOverallOffset = state.getInitialSizeOnDisk();
          String uploadPath = CacheUtil.getUploadFilePath(putInfo.physArea.getRootDirectoryPath(),
                                                          ca.getObjectStoreId(),
                                                          putInfo.uploadObjId, putInfo.uploadSeqNo);
          if (putInfo.initialOverallOffset > 0) {
            uploadPath += "-" + putInfo.initialOverallOffset;
          }
          // A new chunk needs a fresh file named by its starting offset, and an existing file
          // throws. Otherwise the existing file is reopened and appended to only when its length
          // equals the expected size. For example, expected 5000 with a length of 5000 seeks to
          // 5000, while a length of 4096 throws a length-mismatch error.
          if (state.getStartNewChunk() == true) {
            if (logger.isDetailTraceEnabled())
              logger.traceDetail("Content cache continuing PutContent using new upload chunk file " + uploadPath);
            uploadFile = new File(uploadPath);
            if (uploadFile.exists()) {
                throw new EngineRuntimeException(ExceptionCode.CONTENT_CACHE_INTERNAL_ERROR, null,
                                                 ExceptionContext.CONTENT_CACHE_UPLOAD_FILE_EXISTS,
                                                 new Object[] {uploadPath});
            }
            uploadRaf = new RandomAccessFile(uploadFile, "rw");
          } else {
            //
            // append to existing file, only if we can match the end
            //
            uploadFile = new File(uploadPath);
            if (logger.isDetailTraceEnabled())
              logger.traceDetail("Content cache appending to existing upload chunk file=" + uploadFile
                                 + " for state=" + state);
            uploadRaf = new RandomAccessFile(uploadFile, "rw");
            long len = uploadRaf.length();
            if (len != state.getExpectedSizeOnDisk()) {
              throw new EngineRuntimeException(ExceptionCode.CONTENT_CACHE_INTERNAL_ERROR, null,
                      ExceptionContext.CONTENT_CACHE_CONTINUED_UPLOAD_LENGTH_MISMATCH,
                      new Object[] { uploadPath, len, state.getExpectedSizeOnDisk() });
            }
            uploadRaf.seek(state.getExpectedSizeOnDisk());
          }
        } else {
          if (logger.isDetailTraceEnabled())
            logger.traceDetail("No cache PutContent state could be initialized, continuing through storage area.");
        }

      } catch(Throwable t) {
        logger.error("Problem opening cache upload file.", t);
        if (uploadRaf != null) {
          CacheUtil.safeClose(uploadRaf);
          invalidateUploadFile(uploadFile, putInfo.physArea, putInfo.cacheAreaGCDObj, putInfo.uploadObjId);
        }
        uploadRaf = null;
      }

      //
      // state could not be set up to support the cache,
      // remove info so its doesn't get attempted again in the future
      //
      if (uploadRaf == null) {
        state.setValue(PUT_CONTENT_INFO_STATE_KEY, null);
        putInfo = null;
      }

      //
      // continue PutContent
      //
      try {
        // The storage-area continuation always runs. Its exceptions propagate after the finally
        // block has invalidated the unused cache file and cleared the key.
        ca.continuePutContent(state);
        //
        // update the PutContent state so we use the cache
        //
        if (uploadRaf != null) {
          try {
            putInfo.uploadFile = uploadFile;

            OutputStream caOs = state.getOutputStream();
            TimeToLiveOutputStream TTLOs = null;
            if (caOs instanceof TimeToLiveOutputStream) {
              TTLOs = (TimeToLiveOutputStream) caOs;
              caOs = TTLOs.getInnerStream();
            }

            OutputStream splitStream = new UploadSplitOutputStream(uploadRaf, caOs);
            uploadRaf = null;
            if (TTLOs != null)
            {
              TTLOs.replaceInnerStream(splitStream);
            }
            else
            {
              if (logger.isDetailTraceEnabled())
                logger.traceDetail("Content Cache replacing output stream in PutContentState with TTL stream.");
              boolean fdSyncEnabled = ConfigValueLookup.getValueAsBoolean(
                  "Content.upload.FdSyncEnabled", false);
              TTLOs = new TimeToLiveOutputStream(splitStream,
                  ConfigValueLookup.getValueAsLong("Content.UploadStreamTTLMilliSec", 
                                                   5000L), 
                                                   uploadFile.getPath(), false, fdSyncEnabled);
              state.replaceOutputStream(TTLOs);
            }
          } catch(Throwable t) {
            logger.error("Problem dealing with cache upload file after PutContent started.", t);
          }
        }

      } finally {
        if (uploadRaf != null) {
          //
          // error occurred after cache upload opened, remove it because we'll be doing a fresh PutContent
          //
          CacheUtil.safeClose(uploadRaf);
          invalidateUploadFile(uploadFile, putInfo.physArea, putInfo.cacheAreaGCDObj, putInfo.uploadObjId);
          state.setValue(PUT_CONTENT_INFO_STATE_KEY, null);
        }
      }
  } // end continuePutContent
  /**
   * Closes the storage side first and then checks that the cache chunk file holds exactly the
   * bytes written in this session: the expected size minus the initial offset. For example, an
   * expected size of 3,145,728 and an initial offset of 2,097,152 require a 1,048,576-byte file.
   * The return value is the expected size; when the check fails or anything throws, the finally
   * block clears the key and invalidates the file.
   */
  public long closePutContent(BaseContentArea ca, PutContentHandler.PutContentState state)
  {
    PutContentInfo putInfo = null;
    boolean uploadValid = false;

    try {
      putInfo = (PutContentInfo) state.getValue(PUT_CONTENT_INFO_STATE_KEY);
      ca.closePutContent(state);

      //
      // validate the size of the cache upload file against what was written
      //
      if (putInfo != null)
      {
        // Completed uploads are counted only on the last chunk, not on each close.
        if (PCH.isRunning)
          if (state.isLastChunk())
            getPCHUploadsCompleted().recordEvent();
        try {
          logger.traceDetail("Content cache closing PutContent");
          uploadValid = validateUploadFile(putInfo.cacheAreaGCDObj, ca, putInfo.uploadFile, state.getExpectedSizeOnDisk() - putInfo.initialOverallOffset);

        } catch(Throwable t) {
          logger.error("Problem dealing with cache upload file when closing PutContent.", t);
        }
      } else {
        if (logger.isDetailTraceEnabled())
          logger.traceDetail("No cache PutContent state to close.");
      }
      return state.getExpectedSizeOnDisk();

    } finally {
      if (putInfo != null && uploadValid == false) {
        //
        // either the cache close or the base storage area close failed, invalidate the
        // cache upload file and remove the PutContent state so that a fresh PutContent is
        // attempted in the future
        //
        state.setValue(PUT_CONTENT_INFO_STATE_KEY, null);
        invalidateUploadFile(putInfo.uploadFile, putInfo.physArea, putInfo.cacheAreaGCDObj, putInfo.uploadObjId);
      }
    }
  }

  /**
   * Joins the cache chunk files into one file in a background task while the storage area does its
   * own stitching on this thread. When no stitching is required, it instead checks that the single
   * file has the expected size. The state key is cleared only when stitching was required and
   * either side failed.
   */
  public void stitchPutContent(BaseContentArea ca, PutContentHandler.PutContentState state)
  {
    boolean baseCaStitchValid = false;
    boolean stitchValid = false;
    boolean stitchRequired = true;
    BackgroundStitcher bkgStitch = null;

    PutContentInfo putInfo = (PutContentInfo) state.getValue(PUT_CONTENT_INFO_STATE_KEY);
    if (putInfo != null) {
        logger.traceDetail("Content cache being used stitching PutContent.");
        //
        // start stitching the cache uploads
        //
        try {
          String uploadPath = CacheUtil.getUploadFilePath(putInfo.physArea.getRootDirectoryPath(), ca.getObjectStoreId(),
                                                          putInfo.uploadObjId, putInfo.uploadSeqNo);
          // When no stitching is required, the base upload file must already hold the full
          // expected size. A mismatch throws, and the catch below logs it.
          stitchRequired = state.isStitchRequired();
          if (stitchRequired == false) {
              long actualSize = RetryableFileIO.checkFileSize(new File(uploadPath), state.getExpectedSizeOnDisk());
              if (logger.isDetailTraceEnabled()) {
                  logger.traceDetail("CacheArea.stitchPutContent: Content in single file.  No stitching required for: "
                                     + uploadPath + "; actualSize=" + actualSize + "; expectedSize="
                                     + state.getExpectedSizeOnDisk());
              }
              if (actualSize != state.getExpectedSizeOnDisk()) {
                  throw new EngineRuntimeException(ExceptionCode.CONTENT_CA_CONSOLIDATING_CHUNKS_FAILED,
                                                   new Object[] {uploadPath},
                                                   ExceptionContext.CONTENT_CONSOLIDATING_FINAL_LENGTH_MISMATCH,
                                                   new Object[] {Long.toString(actualSize), Long.toString(state.getExpectedSizeOnDisk())});
              }
          } else {
              // The delete method is taken from the cache area descriptor and passed to the task,
              // which uses it when removing the merged chunk files.
              int delMethod = CacheUtil.getDeleteMethod(putInfo.cacheAreaGCDObj);
              if (logger.isDetailTraceEnabled())
                  logger.traceDetail("Stitching cache upload file=" + uploadPath);
              BackgroundStitcher tempTask = new BackgroundStitcher(putInfo.uploadFile, uploadPath,
                                                                   state.getChunkSize(), state.getExpectedSizeOnDisk(),
                                                                   delMethod);

              // The task runs at the same time as the storage-area stitch below. bkgStitch is
              // assigned only after runTask returns, so the finally block waits only on a task
              // that was actually started.
              TaskManager.runTask(tempTask, null, null);

              // the task assignment must be the very last thing before the try statement so it can be released actively
              // and because once it's assigned it can be released by the finally block without first determining if
              // it is needed.
              bkgStitch = tempTask;
          }

        } catch(Throwable t) {
          logger.error("Problem stitching content cache upload files", t);
        }
    } else {
      if (logger.isDetailTraceEnabled())
        logger.traceDetail("No Content cache being used stitching PutContent.");
    }

    //
    // run the storage-area-specific code for stitching
    //
    try {

      // Exceptions from the storage-area stitch propagate after the finally block has stopped and
      // awaited the background stitch.
      ca.stitchPutContent(state);
      baseCaStitchValid = true;

    } finally {
      //
      // wait for the background stitch, and if stitching was required but failed,
      // remove the cache PutContent state
      //
      if (putInfo != null) {
          // When the storage-area stitch failed, the task is released before the wait so that it
          // can end early. The cache stitch counts as valid only when both the task and the
          // storage area succeeded.
          if (bkgStitch != null) {
              try {
                  if (baseCaStitchValid == false) {
                      bkgStitch.release();
                  }
                  bkgStitch.waitForThreadEnded();
                  stitchValid = bkgStitch.isStitchValid();
              } catch(Throwable t) {
                  logger.error("Problem waiting for background stitching to complete.", t);
              }
          }

          if (stitchValid == true) {
              stitchValid = baseCaStitchValid;
          }

          if ((stitchRequired == true) && (stitchValid == false)) {
              state.setValue(PUT_CONTENT_INFO_STATE_KEY, null);
          }
      }
    }
  }

  /**
   * Body of the background task: merges the chunks into the base file and then deletes each merged
   * chunk file, checking the stop request before each step. Delete failures are logged and
   * ignored, and a stop request leaves the remaining chunk files in place.
   */
  private static void doStitchingWork(BackgroundStitcher runningTask, File uploadFile, String uploadPath,
                                      long chunkSize, long finalOffset, int delMethod)
  {
    if (logger.isDetailTraceEnabled())
      logger.traceDetail("Stitching cache upload file=" + uploadPath);
    List deleteFiles = new LinkedList();
    stitchPutContentUsingStreams( runningTask, finalOffset, chunkSize, uploadPath, deleteFiles);
    if (runningTask.shouldCallingTaskEnd() == true) {
        return;
    }

    try {
      Iterator iter = deleteFiles.iterator();
      while(iter.hasNext())
      {
        if (runningTask.shouldCallingTaskEnd() == true) {
          return;
        }

        String fname = (String)iter.next();
        try{
          FileDelete.deleteFile(fname, delMethod, false);
        }catch(Exception de){
          logger.warn("FileContentArea.stitchPutContent: Ignoring delete error of temporary upload file. " + de.getLocalizedMessage());
        }
      }//while
    }catch(Exception e){
      logger.warn("CacheArea.stitchPutContent: Ignoring delete error of temporary upload file. " + e);
    }
  }
  /**
   * Appends chunk files to the base file until it reaches finalOffset. Each chunk is named by the
   * offset at which it starts. For example, with a base of 1,000,000 bytes and a final offset of
   * 2,500,000, it reads "-1000000" (1,000,000 bytes) and then "-2000000" (500,000 bytes). A chunk
   * that yields no bytes throws, which keeps the loop from repeating the same offset forever.
   */
  private static void stitchPutContentUsingStreams(BackgroundStitcher runningTask, long finalOffset, long chunkSize,
                                                   String filename, List deleteFiles)
  {
    boolean islog = logger.isDetailTraceEnabled();
    if (islog)
        logger.traceDetail("CacheArea stitching upload file=" + filename);
    OutputStream output = null;
    // Buffering is done inside the loop
    InputStream inputStream = null;
    try
    {
       FileOutputStream foutput = RetryableFileIO.getExistingFileAppendStream(filename);
       output = new BufferedOutputStream(foutput);
       // The base file's current length is the starting offset, so the first chunk name is fixed
       // by how much the first upload session wrote.
       long curOffset = new File(filename).length();
       int numChunks=0;
       while (curOffset < finalOffset) {
           if (runningTask.shouldCallingTaskEnd() == true) {
               return;
           }
           String chunkFileName = filename + "-" + curOffset;
           if (islog)
             logger.traceDetail("stitching chunk " + chunkFileName);
           inputStream = new BufferedInputStream(RetryableFileIO.getExistingFileInputStream(chunkFileName));
           // A 32 KB buffer is allocated for each chunk and filled repeatedly until read returns a
           // non-positive count.
           byte[] buffer = new byte[32768];
           int cbRead;
           //
           // add everything to the proper output files
           //
           long numTransferred = 0;
           while ( (cbRead = inputStream.read( buffer )) > 0 )
           {
            output.write( buffer, 0, cbRead );
            numTransferred += cbRead;
           }
           inputStream.close();
           inputStream = null;
           deleteFiles.add(chunkFileName);
           if (numTransferred == 0) {
               throw new EngineRuntimeException(ExceptionCode.CONTENT_CA_CONSOLIDATING_CHUNKS_FAILED,
                                                new Object[] {filename});
           }
           curOffset += numTransferred;
           ++numChunks;
       }
       output.flush();
       // The descriptor is synced only when Content.upload.FdSyncEnabled is true; the flush above
       // only moves buffered bytes to the file stream.
       boolean fdSyncEnabled = ConfigValueLookup.getValueAsBoolean("Content.upload.FdSyncEnabled", false);
       if (fdSyncEnabled)
         foutput.getFD().sync();
       output.close();
       output = null;
       {

         // Renames the file to a "_rename" sibling and back again. Each outcome is only logged,
         // and neither rename failure stops the size check that follows.
         String renameStr = filename + "_rename";
         if ( new File(filename).renameTo(new File(renameStr)))
         {
           logger.info("Successfully renamed to " + renameStr + ", now rename back");
           if (new File(renameStr).renameTo(new File(filename)))
           {
             logger.info("Now we rename back" + filename);
           }
           else
           {
           logger.info("cannot  rename back" + filename);
           }
         }
         else
         {
           logger.info("cannot  renamed to " + renameStr + ", now rename back"  );
         }
       }
       // The merged file must be exactly finalOffset bytes, otherwise consolidation fails with a
       // length-mismatch error.
       long actualSize = RetryableFileIO.checkFileSize(new File(filename), finalOffset);
       if (actualSize != finalOffset) {
           throw new EngineRuntimeException(ExceptionCode.CONTENT_CA_CONSOLIDATING_CHUNKS_FAILED,
                                            new Object[] {filename},
                                            ExceptionContext.CONTENT_CONSOLIDATING_FINAL_LENGTH_MISMATCH,
                                            new Object[] {Long.toString(actualSize), Long.toString(finalOffset)});
       }
       if (logger.isDetailTraceEnabled()) {
           logger.traceDetail("CacheArea.stitchPutContentUsingStreams: Sucessfully stitched " + numChunks
                              + " chunks; totalSize=" + actualSize + " for upload file: " + filename);
       }
    }
    catch ( IOException e )
    {
      // I/O failures are reported as a consolidation failure for the base file. The finally block
      // closes the streams and ignores errors on close.
      throw new EngineRuntimeException(e, ExceptionCode.CONTENT_CA_CONSOLIDATING_CHUNKS_FAILED,
                                       new Object[] {filename});
    }
    finally
    {
       if ( inputStream != null ) { try { inputStream.close(); } catch ( IOException ioe ) { } }
       if ( output      != null ) { try { output.close();      } catch ( IOException ioe ) { } }
    }//finally
  }
  /**
   * True while the cache side of this upload is still active, meaning no earlier step has cleared
   * the state key.
   */
  public boolean isPutContentValid(PutContentHandler.PutContentState state)
  {
    PutContentInfo putInfo = (PutContentInfo) state.getValue(PUT_CONTENT_INFO_STATE_KEY);
    return putInfo != null;
  }
  /**
   * Invalidates the cache upload file only when the upload was abandoned with cache details
   * present. The storage-area cleanup always runs afterwards.
   */
  public void cleanupPutContent(BaseContentArea ca, PutContentHandler.PutContentState state, boolean abandoned)
  {
    PutContentInfo putInfo = (PutContentInfo) state.getValue(PUT_CONTENT_INFO_STATE_KEY);
    if ((putInfo != null) && (abandoned == true)) {
      //
      // PutContent aborted before being finished, invalidate cache upload file
      //
      logger.traceDetail("Cleaning up abandoned cache PutContent state.");
      invalidateUploadFile(putInfo.uploadFile, putInfo.physArea, putInfo.cacheAreaGCDObj, putInfo.uploadObjId);
    } else {
      if (logger.isDetailTraceEnabled()) {
        if (putInfo == null) {
          logger.traceDetail("No content cache PutContent state to cleanup.");
        } else {
          logger.traceDetail("Content cache PutContent state is not abandoned, nothing to cleanup.");
        }
      }
    }
    ca.cleanupPutContent(state, abandoned);
  }

  /**
   * Commits the cache copy of a finished upload when the area is open and operational, using the
   * upload file at sequence 0 for the upload id. Errors are logged, not thrown, so the
   * storage-area finish in finishUpload always follows. On failure, completeEarlyFinalize's own
   * finally block invalidates the buddy and the upload file.
   */
  public void earlyFinalizePutContent(BaseContentArea ca, Id objId, Id uploadId, int tempSeqNo,
                                      String retrievalName, long contentSize, long compressedSize, byte [] signature,
                                      int keyIndex, byte[] nonce, Map<String, String> uploadParameters)
  {
    boolean uploadCompleted = true;
    File uploadFile = null;
    GCDObject tmpAreaGCDObj = null;
    PhysicalArea tmpPhysArea = null;
    try {
      synchronized (this) {
        tmpAreaGCDObj = cacheAreaGCDObj;
        tmpPhysArea   = physArea;
      }
      if (isOpenAndOperational(tmpAreaGCDObj, tmpPhysArea)) {
          uploadFile = new File(CacheUtil.getUploadFilePath(tmpPhysArea.getRootDirectoryPath(),
                                ca.getObjectStoreId(), uploadId, 0));
          uploadCompleted = false;
      }

    } catch(Throwable t) {
        logger.error("Problem dealing with cache upload file while doing early finalizing PutContent", t);
    }

    try {
        if (logger.isDetailTraceEnabled()) {
          logger.traceDetail("CacheArea.earlyfinalizePutContent: Id=" + objId + "; uploadId=" + uploadId);
        }
        try {
            uploadCompleted = true;
            long sizeOnMedia;
            // The size on media is the compressed size when it is positive, otherwise the content
            // size. For example, a compressed size of 0 with a content size of 8,192 gives 8,192.
            if (compressedSize > 0) {
                sizeOnMedia = compressedSize;
            } else {
                sizeOnMedia = contentSize;
            }
            if (uploadFile != null) {
                completeEarlyFinalize(uploadFile, ca, tmpPhysArea, tmpAreaGCDObj, uploadId, sizeOnMedia, null);
            }
        } catch(Throwable t) {
            logger.error("Problem dealing with cache upload file while finalizing PutContent", t);
        }
    } finally {
      if (uploadCompleted == false) {
      //
      // error occurred after cache upload opened, remove it because we'll be doing a fresh PutContent
      //
        invalidateUploadFile(uploadFile, tmpPhysArea, tmpAreaGCDObj, objId);
      }
    }
  }

  /**
   * Holding the monitor while both fields are replaced is what lets the synchronized snapshot in
   * each public method see a descriptor and a physical area from the same change.
   */
  synchronized void configChange(GCDObject cacheAreaGCDObj, PhysicalArea physArea)
  {
    if (logger.isDetailTraceEnabled()) {
      logger.traceDetail("Configuration change for cache area " + cacheAreaId);
    }
    this.cacheAreaGCDObj = cacheAreaGCDObj;
    this.physArea = physArea;
  }

  /**
   * For example, it produces "  Area <id> object <id> element 2" for sequence number 2.
   */
  private String logMessagePostfix(Id objId, int seqNo)
  {
    return "  Area " + cacheAreaId + " object " + objId + " element " + seqNo;
  }

  ///////////////////
  // PCH Fields
  ///////////////////

  volatile private Event pchRetrievalsAttempted;
  volatile private Event pchUploadsAttempted;
  volatile private Event pchUploadsCompleted;
  volatile private Event pchUploadsCommitted;
  volatile private Event pchUploadsRolledBack;

  /**
   * Double-checked lazy load. The fields are volatile, so the unlocked first read sees either null
   * or a fully assigned event. The locked recheck loads all five events together, normally only
   * once.
   */
  private  Event getPCHRetrievalsAttempted() {
    Event tmpEvent = pchRetrievalsAttempted;
    if (tmpEvent == null) {
      synchronized (this) {
        if (pchRetrievalsAttempted == null) {
          loadPCHCounters();
        }
        tmpEvent = pchRetrievalsAttempted;
      }
    }
    return tmpEvent;
  }
  private  Event getPCHUploadsAttempted() {
    Event tmpEvent = pchUploadsAttempted;
    if (tmpEvent == null) {
      synchronized (this) {
        if (pchUploadsAttempted == null) {
          loadPCHCounters();
        }
        tmpEvent = pchUploadsAttempted;
      }
    }
    return tmpEvent;
  }
  private  Event getPCHUploadsCommitted() {
    Event tmpEvent = pchUploadsCommitted;
    if (tmpEvent == null) {
      synchronized (this) {
        if (pchUploadsCommitted == null) {
          loadPCHCounters();
        }
        tmpEvent = pchUploadsCommitted;
      }
    }
    return tmpEvent;
  }
  private  Event getPCHUploadsCompleted() {
    Event tmpEvent = pchUploadsCompleted;
    if (tmpEvent == null) {
      synchronized (this) {
        if (pchUploadsCompleted == null) {
          loadPCHCounters();
        }
        tmpEvent = pchUploadsCompleted;
      }
    }
    return tmpEvent;
  }
  private  Event getPCHUploadsRolledBack() {
    Event tmpEvent = pchUploadsRolledBack;
    if (tmpEvent == null) {
      synchronized (this) {
        if (pchUploadsRolledBack == null) {
          loadPCHCounters();
        }
        tmpEvent = pchUploadsRolledBack;
      }
    }
    return tmpEvent;
  }
  /**
   * Looks up the five events under a server category derived from the cache area's display name,
   * in a Retrievals or Uploads group, by event name.
   */
  private void  loadPCHCounters() {
    String cat = CacheUtil.getPCHServerCategory(CacheUtil.getDisplayName(cacheAreaGCDObj));
    pchRetrievalsAttempted = PCH.lookupEventByServerCategory(cat, "Retrievals",
                                                              "Retrieval Attempts");
    pchUploadsAttempted    = PCH.lookupEventByServerCategory(cat, "Uploads",
                                                              "Uploads Attempted");
    pchUploadsCommitted    = PCH.lookupEventByServerCategory(cat, "Uploads",
                                                              "Uploads Committed");
    pchUploadsCompleted    = PCH.lookupEventByServerCategory(cat, "Uploads",
                                                              "Uploads Completed");
    pchUploadsRolledBack    = PCH.lookupEventByServerCategory(cat, "Uploads",
                                                              "Uploads Rolled Back");
  }

  ///////////////////
  // internal classes
  ///////////////////

  private static class PutContentInfo
  {
    /**
     * Cache details for one upload, stored in the PutContent state. physArea and cacheAreaGCDObj
     * are the snapshot taken when the upload began, so a later configChange does not redirect the
     * upload's files.
     */
    GCDObject cacheAreaGCDObj;
    PhysicalArea physArea;
    Id  uploadObjId;
    int uploadSeqNo;
    String uploadRetrievalName;
    File uploadFile;
    /**
     * Bytes already on disk when the current chunk began. It is used as the chunk file suffix, and
     * it is subtracted from the expected size when the chunk is validated.
     */
    long initialOverallOffset;
  }
  
  /**
   * Groups what identifies a created element and its committed size with the checksum copied from
   * its buddy file.
   */
  private static class CreatedContentInfo {
      BaseContentArea ca;
      Id objId;
      int seqNo;
      String retrievalName;
      long totalSize;
      byte [] buddyChecksum;
      CreatedContentInfo(BaseContentArea ca, Id objId, int seqNo, String retrievalName,
          long totalSize, byte [] buddyChecksum)
      {
          this.ca = ca;
          this.objId = objId;
          this.seqNo = seqNo;
          this.retrievalName = retrievalName;
          this.totalSize = totalSize;
          this.buddyChecksum = buddyChecksum;
      }
  }

  /**
   * Passes reads through from the wrapped stream and copies each block read to the upload file on
   * a background writer. While that write is in progress, the caller can consume the data it was
   * given.
   */
  private static class UploadSplitInputStream extends InputStream
  {
    private InputStream wrappedIS;
    private byte[] buff;
    private FileBackgroundWriter uploadBkgWriter;

    UploadSplitInputStream(InputStream wrappedIS, RandomAccessFile uploadRaf)
    {
      this.wrappedIS = wrappedIS;
      uploadBkgWriter = FileBackgroundWriter.createWriter(uploadRaf);
      if (logger.isWarnEnabled()) {
        if (uploadBkgWriter == null) {
          logger.warn("No upload file background writer could be allocated.");
        }
      }
    }

    /**
     * Returns true only when a writer exists, was still active after its last write, and then
     * completed successfully.
     */
    boolean completeUpload()
    {
      boolean wasActive = false;
      if (uploadBkgWriter != null) {
        wasActive = uploadBkgWriter.waitWriting();
      }
      if (wasActive == true) {
        wasActive = uploadBkgWriter.complete();
      }
      return wasActive;
    }

    public int read()
      throws IOException
    {
      logger.warn("Single byte UploadSplitInputStream.read() called, not getting any benefit of parallel reads/writes.");
      byte [] tmpb = new byte[1];
      int num = read(tmpb, 0, 1);
      if (num < 0) return -1;
      return tmpb[0];
    }

    public int available()
      throws IOException {
      int avail;
      // Reports 0 while no writer exists or a background write is still pending.
      if ((uploadBkgWriter != null) && (uploadBkgWriter.isWriting() == false)) {
          avail = wrappedIS.available();
      } else {
          avail = 0;
      }
      return avail;
    }

    public long skip(long n)
      throws IOException {
      logger.warn("UploadSplitInputStream.skip(long) called, not using entire stream.");
      return wrappedIS.skip(n);
    }

    public int read(byte[] b)
      throws IOException {
      return read(b, 0, b.length);
    }

    public int read(byte[] b, int off, int len)
      throws IOException {
      // Waits for the previous background write before reading, because that write may still be
      // using buff. If the writer is not active, the data is passed through without being copied.
      boolean bkgWriterActive = false;
      if (uploadBkgWriter != null) {
        bkgWriterActive = uploadBkgWriter.waitWriting();
      }
      int numRead = wrappedIS.read(b, off, len);
      if (numRead > 0) {
        if (bkgWriterActive == true) {
          // kick off an attempt to write the data then move on to the next read
          // a separate buffer is used so it doesn't get garbled by the next read
          if ((buff == null) || (buff.length < b.length)) {
            buff = new byte [b.length];
          }
          System.arraycopy(b, off, buff, 0, numRead);
          uploadBkgWriter.startWriting(buff, 0, numRead);
        }
      }
      return numRead;
    }
    public void close()
      throws IOException {
      logger.warn("UploadSplitInputStream being closed.");
      wrappedIS.close();
    }

  }

  /**
   * Copies each block the caller reads into the upload file, waiting for each write before
   * returning. The end of the stream, signaled by a null buffer, completes the writer and closes
   * the upload file.
   */
  private static class PreloadSplitInputStream extends DoAsideInputStream
  {
    private RandomAccessFile uploadRaf;
    private FileBackgroundWriter uploadBkgWriter;

    PreloadSplitInputStream(RandomAccessFile uploadRaf, InputStream caIs)
    {
      super(caIs);
      this.uploadRaf = uploadRaf;
      uploadBkgWriter = FileBackgroundWriter.createWriter(uploadRaf);
        if (logger.isWarnEnabled()) {
            if (uploadBkgWriter == null) {
                logger.warn("No upload file background writer could be allocated.");
            }
        }
    }
    protected void processRead(byte[] buffer, int offset, int length)
    {
      if (buffer != null) {
        if (uploadBkgWriter != null) {
          // kick off an attempt to write the data then wait for the write to complete before returning
          // and having the user empty the buffer and then make another call into this method.
          uploadBkgWriter.startWriting(buffer, offset, length);
          uploadBkgWriter.waitWriting();
        }
      } else {
        //
        // the buffer being null means the stream is done its bits moving, so let the writer know
        // we're finished so that everything can be wrapped up
        //
        if (uploadBkgWriter != null) {
          uploadBkgWriter.complete();
        }

        //
        // close the upload file
        //
        try {
          uploadRaf.close();
          uploadRaf = null;
        } catch(Throwable t) {
          logger.warn("Problem closing upload file.", t);
        }
      }
    }
    /**
     * Closes the upload file only when the end of the stream was never reached, since reaching the
     * end already closed it and set the field to null.
     */
    public void close()
      throws IOException
    {
      super.close();
      if (uploadRaf != null) {
        uploadRaf.close();
      }
    }
  }

  /**
   * Sends each write to the storage-area stream and to the cache upload file at the same time. The
   * cache write runs on a background writer while this thread writes to the storage stream, and
   * each write waits for the cache write before returning, so the caller may reuse its buffer.
   */
  private static class UploadSplitOutputStream extends OutputStream
  {
    private RandomAccessFile uploadRaf;
    private OutputStream caOs;
    private FileBackgroundWriter uploadBkgWriter;
    private byte [] singleByteBuff;

    UploadSplitOutputStream(RandomAccessFile uploadRaf, OutputStream caOs)
    {
      this.uploadRaf = uploadRaf;
      this.caOs = caOs;
      uploadBkgWriter = FileBackgroundWriter.createWriter(uploadRaf);
      if (logger.isWarnEnabled()) {
        if (uploadBkgWriter == null) {
          logger.warn("No upload file background writer could be allocated.");
        }
      }
    }
    /**
     * Reuses one one-byte buffer for single-byte writes. The wait at the end keeps the next call
     * from overwriting it while it is still being written.
     */
    public void write(int b)
      throws IOException
    {
      logger.warn("Single byte UploadSplitOutputStream.write(int) called, not getting any benefit of parallel writes.");
      if (singleByteBuff == null) {
        singleByteBuff = new byte[1];
      }
      singleByteBuff[0] = (byte) b;
      if (uploadBkgWriter != null) {
        uploadBkgWriter.startWriting(singleByteBuff, 0, 1);
      }
      caOs.write(b);
      if (uploadBkgWriter != null) {
        uploadBkgWriter.waitWriting();
      }
    }
    public void write(byte[] data)
      throws IOException
    {
      write(data, 0, data.length);
    }
    public void write(byte[] data, int offset, int len)
      throws IOException
    {
      if (logger.isDetailTraceEnabled()) {
        logger.traceDetail("UploadSplitOutputStream writing " + data.length + " bytes at offset " + offset
                           + ", length " + len);
      }
      if (uploadBkgWriter != null) {
        uploadBkgWriter.startWriting(data, offset, len);
      }
      caOs.write(data, offset, len);
      if (uploadBkgWriter != null) {
        uploadBkgWriter.waitWriting();
      }
    }
    /**
     * Closes the storage stream first, then completes the writer and closes the upload file, even
     * when the storage close failed. A storage failure is rethrown afterwards: IOException and
     * RuntimeException as they are, other throwables wrapped as a source storage area failure.
     */
    public void close()
      throws IOException
    {
      Throwable caProb = null;
      try {
        caOs.close();
      } catch(Throwable t) {
        logger.warn("Problem closing target base content area output stream.", t);
        caProb = t;
      }
      // do the following after the close of the storage area stream is complete
      if (uploadBkgWriter != null) {
        uploadBkgWriter.complete();
      }
      try {
        uploadRaf.close();
      } catch(Throwable t) {
        logger.warn("Problem closing upload file.", t);
      }
      if (caProb != null) {
        if (caProb instanceof IOException) {
          throw (IOException) caProb;
        } else if (caProb instanceof RuntimeException) {
          throw (RuntimeException) caProb;
        } else {
          throw new EngineRuntimeException(caProb,
                                           ExceptionCode.CONTENT_CACHE_SOURCE_STORAGE_AREA_FAILED, null);
        }
      }

    }
  }
  /**
   * Guarded by the CacheArea class lock. It is a byte, so after 127 it wraps to -128 and task
   * names repeat.
   */
  private static byte taskCounter;

  /**
   * Background task that runs doStitchingWork for one upload. stitchPutContent waits for its end
   * and then reads isStitchValid.
   */
  private static class BackgroundStitcher extends WorkerBackgroundTask
  {
      private String taskName;
      private File uploadFile;
      private String uploadPath;
      private long chunkSize;
      private long finalOffset;
      private int delMethod;
      private boolean stitchValid;

      private BackgroundStitcher(File uploadFile, String uploadPath, long chunkSize, long finalOffset, int delMethod)
      {
          synchronized (CacheArea.class) {
              this.taskName = "CacheAreaBackgroundStitcher-" + taskCounter++;
          }
          this.uploadFile = uploadFile;
          this.uploadPath = uploadPath;
          this.chunkSize = chunkSize;
          this.finalOffset = finalOffset;
          this.delMethod = delMethod;
      }
      /**
       * stitchValid becomes true only when stitching finished without throwing and no stop was
       * requested. The call context is closed afterwards in every case, because all throwables are
       * caught above.
       */
      protected final void execute(Id id, String name)
      {
          try {
              doStitchingWork( this, uploadFile, uploadPath, chunkSize, finalOffset, delMethod);
              if (shouldStop() == false) {
                  stitchValid = true;
              }
          } catch(Throwable t) {
              logger.error("Problem stitching upload files.", t);
          }
          CallState.getCallContext().close();
      }
      protected String getName(Id id, String name)
      {
          return taskName;
      }
      protected Logger getLogger()
      {
          return logger;
      }
      private boolean isStitchValid() {
          return stitchValid;
      }
      /**
       * Lets the static stitching helpers check this task's stop request between chunks and
       * between deletes.
       */
      private boolean shouldCallingTaskEnd() {
          return shouldStop();
      }
  }

}
