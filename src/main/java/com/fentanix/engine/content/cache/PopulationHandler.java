/*
 * Fills one content cache element on disk from a source content area, or watches another thread or
 * process fill it, and reports progress to waiting readers. handlePopulation locks the element key
 * and then does one of three things: it joins the handler already tied to that key, returns an
 * already-finished handler for an element in the inbound directory, or builds a new handler. A new
 * handler's init() populates if it wins the creation of the buddy file and monitors otherwise.
 * That work then runs on a background task through a bridge. A class-locked set of running
 * handlers lets shutdown() stop new work and wait for running tasks.
 */
package com.fentanix.engine.content.cache;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.smm.PCH;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.content.BaseContentArea;
import com.fentanix.engine.content.ContentElementInfo;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.gcd.GCDObject;
import com.fentanix.engine.tasks.TaskManager;
import com.fentanix.engine.tasks.WorkerBackgroundTask;
import com.fentanix.engine.util.Logger;
import com.fentanix.pch.Event;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

final class PopulationHandler
{
   private static final Logger logger = Logger.getLogger(PopulationHandler.class,
                  SubSystem.ContentCache);

   /**
    * Default for the Content.CacheNoActivityTime setting, which doMonitor reads on every pass. A
    * monitored population whose buddy-recorded size and element file length both stop growing for
    * longer than this many milliseconds is treated as dead.
    */
   private static final long TIME_CONSIDER_ABANDONED_NO_ACTIVITY = 60000L; // 60 seconds
   private static final long TIME_CONSIDER_ABANDONED_FILE_AGE = 300000L; // 5 minutes
   /**
    * Computed once when the class loads, so it stays fixed for the life of the class. init()
    * compares it with the buddy file's age; for example, with the default 300000 ms, a
    * non-complete buddy file last touched 360000 ms ago is taken as abandoned.
    */
   private static final long timeConsiderAbandonFileAge = ConfigValueLookup.getValueAsLong(
                  "Content.CachePopulationAbandonFileAge", TIME_CONSIDER_ABANDONED_FILE_AGE);

   private static final long POPULATE_BUDDY_UPDATE_SIZE_INTERVAL = 10L; // 10 megabytes
   /**
    * The setting is in megabytes and is turned into bytes here: the default 10 gives 10 × 1048576
    * = 10485760. doPopulate rewrites the buddy file once this many bytes have been written beyond
    * the size it last recorded, even if three seconds have not passed.
    */
   private static final long populationBuddyFileUpdateSizeInterval = 1048576L
               * ConfigValueLookup.getValueAsLong("Content.CacheBuddyFileUpateSizeInterval",
                  POPULATE_BUDDY_UPDATE_SIZE_INTERVAL);

   /**
    * Guarded by the class lock together with handlers. handlePopulation refuses to register new
    * handlers while it is false, and shutdown() uses it so its work runs once per startup.
    */
   private static boolean startedUp = false;
   /**
    * Holds each handler whose background task has started and has not yet finished handle().
    * Entries are added in handlePopulation and removed at the end of handle(), both under the
    * class lock.
    */
   private static final Set handlers = new HashSet();
   /**
    * Source of the number in each default task name. As a byte it runs 0 to 127, then -128 to -1,
    * and around again, so names repeat after 256 tasks.
    */
   private static volatile byte bkgTaskCounter = 0;

   /**
    * Set only when handlePopulation registers the handler. Until then shouldEndHandling() returns
    * false, so an init() called synchronously from handlePopulation cannot be cut short by a stop
    * request.
    */
   private PopulationBackgroundTask handlerBackgroundTask;
   /**
    * Created in the populating constructor and handed to the background task, which calls back
    * into handle() and handlerBackgroundTaskReleased() through it.
    */
   private PopulationBridge handlerBridge;

   private BaseContentArea ca; // can be null if just doing inbound monitoring (no populate source area connection)
   private GCDObject cacheAreaGCDObj; // can be null if just doing inbound monitoring (no populate source area connection)
   private PhysicalArea physArea;

   private Id objId;
   private Id objClassId;
   private boolean isUpgradedObject;
   private ContentElementInfo cei;
   private String retrievalName;

   private String elemFilePath;
   private String elemInboundPath;
   private String buddyFilePath;

   /**
    * Non-null only when data arrives through a direct supply. In that case the reader is already
    * running on its own task, init() is deferred to handle(), and doPopulate takes filled buffers
    * from the reader instead of opening a stream. Volatile because handlerBackgroundTaskReleased()
    * reads it from the releasing thread.
    */
   private volatile SourceAreaReader sourceAreaReader;

   private byte[] referralBlob;

   private boolean determineHitMiss; // only true until we determine hit or miss
   /**
    * Owned by this handler from creation. Every path that passes the lock to InvalidElementHandler
    * or InboundFileMover nulls this field first, so cleanup() releases it only when no one else
    * has taken it over.
    */
   private ElementManager.ElementLock elemLock;

   private long objCreateDateMS;

   /**
    * finished and aborted change together under the object lock in abort() and complete(). Once
    * finished is set, complete() leaves totalSize alone, so whichever of the two runs first
    * decides the outcome.
    */
   private volatile boolean finished;
   private volatile boolean possiblyInbound;
   private volatile boolean aborted;
   private volatile boolean abortedSourceArea;
   private volatile Exception abortProblem;
   /**
    * Starts true for a populating handler. It is cleared when the element is found invalid,
    * abandoned or missing, or when the task is told to stop.
    */
   private volatile boolean chargedAsRetry;
   /**
    * Set by a reader entering waitMoreProgress and cleared by notifyProgressWaiters, so the loops
    * sync and notify only when someone is waiting. progressWaitCount is bumped on every notify,
    * which lets a waiter tell real progress from a plain wakeup.
    */
   private volatile boolean progressWaiters;
   private int progressWaitCount;
   /**
    * Bytes known to be present. While populating it is the bytes written so far; while monitoring
    * it is the largest size seen in the buddy file; at completion it is the final element length.
    */
   private volatile long totalSize;

   /**
    * True only when init() won the race to create an empty buddy file. It selects doPopulate over
    * doMonitor, and cleanupPopulate over cleanup.
    */
   private boolean populating;

   private RandomAccessFile elemFile;
   private RandomAccessFile buddyFile;

   /**
    * In-memory copy of the buddy file. In populating mode it is written out with save; in
    * monitoring mode it is re-read with load on each pass.
    */
   private BuddyFile buddyFileConts;

   private InputStream popSourceAreaStream;

   /**
    * Retrieval name and creation time actually written for the cache entry. Both are blanked to an
    * empty string and 0 when the element is keyed by its upload id.
    */
   private String cacheRetrievalName;
   private long cacheObjCreateDataMS;

   /**
    * Must run before handlePopulation can register background work. Before it runs, and after
    * shutdown(), a newly added handler is not started and handlePopulation returns null.
    */
   static synchronized void startup() {
      startedUp = true;
   }

   /**
    * Works in two phases. Under the class lock it releases every registered task, empties the set
    * and clears startedUp so handlePopulation stops adding. It then waits for each task outside
    * the lock, because each task's handle() takes that same lock to deregister and could not
    * finish while the lock was held here.
    */
   static void shutdown() {
      ArrayList<PopulationHandler> curHandlers = null;
      synchronized (PopulationHandler.class) {
         if (!startedUp) {
            // Shutdown already performed
            return;
         }
         curHandlers = new ArrayList<PopulationHandler>();
         for (Iterator it = handlers.iterator(); it.hasNext();) {
            PopulationHandler handler = (PopulationHandler) it.next();
            // Prevent starting
            handler.handlerBackgroundTask.releaseTask();
            curHandlers.add(handler);
         }
         handlers.clear();
         startedUp = false;
      }
      // Wait for all tasks to complete. Do this outside the
      // sync block.
      for (Iterator it = curHandlers.iterator(); it.hasNext();) {
         PopulationHandler handler = (PopulationHandler) it.next();
         handler.handlerBackgroundTask.waitTaskCompletion();
      }
   }

   /**
    * Returns the handler a caller should watch for this element. It returns null when another kind
    * of operation holds the element, or when the subsystem has been shut down. Exceptions from a
    * synchronous init() reach the caller after the finally block has cleaned up. A supplied
    * directSupply is either handed to a new SourceAreaReader or closed in the finally block.
    */
   static PopulationHandler handlePopulation(BaseContentArea ca, GCDObject cacheAreaGCDObj,
               PhysicalArea physArea, Id objId, Id objClassId, boolean isUpgradedObject, long objCreateDateMS,
               ContentElementInfo cei, String retrievalName, DirectSupply directSupply,
               int desiredDirectSupplyBuffSize, byte[] referralBlob, boolean determineHitMiss,
               PopulationBackgroundTask bkgTask) {
      // null directSupply means populate from source area.
      if (logger.isDetailTraceEnabled()) {
         logger.traceDetail("Handle population: osId=" + ca.getObjectStoreId() + "; objId=" + objId
                     + "; seqNo=" + cei.getElementSeqNo());
      }
      // When an upload id exists and the old format is not forced, the key uses that upload id
      // with sequence 0 instead of the object id and element sequence number. For example, upload
      // id U with seqNo 3 gives the key (store, U, 0). The populating constructor repeats this
      // choice so its file paths match the key.
      int cacheCheckSeqNum = cei.getElementSeqNo();
      Id cacheCheckId = objId;
      boolean forceOldFormat = ConfigValueLookup.getValueAsBoolean("forceOldCacheFormat", false);
      if ((cei.getUploadId() != null) && !forceOldFormat) {
         cacheCheckId = cei.getUploadId();
         cacheCheckSeqNum = 0;
      }
      ElementManager.ElementLock elemLock = null;
      PopulationHandler popHdlr = null;
      SourceAreaReader sourceReader = null;
      boolean newlyAdded = false;
      boolean popHdlrCleanup = false;
      try {
         // lockElement, getLockedElementAssociatedObject and setAssociatedObject all run inside
         // one hold of the elements lock. A caller that finds the key locked therefore sees either
         // no handler or the one associated here, never a half-done step.
         Object elemsLock = physArea.getElementManager().getElementsLock();
         synchronized (elemsLock) {
            ElementKey elemKey = new ElementKey(ca.getObjectStoreId().getBytes(), cacheCheckId.getBytes(),
                        cacheCheckSeqNum);
            elemLock = physArea.getElementManager().lockElement(elemKey);
            // A null lock means some operation already holds this key; the associated object shows
            // which kind.
            if (elemLock == null) {
               // Element being handled but not at this point.
               Object assocObj = physArea.getElementManager().getLockedElementAssociatedObject(elemKey);
               if (assocObj != null && (assocObj instanceof PopulationHandler)) {
                  // Add to existing population handler.
                  if (logger.isDetailTraceEnabled()) {
                     logger.traceDetail("Element already being handled by a population handler.");
                  }
                  popHdlr = (PopulationHandler) assocObj;
               } else {
                  // Can tell element is in inbound directory
                  long inboundElemSize = InboundFileMover.getHandledElementSize(physArea.getElementManager(), elemKey);
                  if (inboundElemSize < 0) {
                     // Element being handled by other type.
                     if (logger.isDetailTraceEnabled()) {
                        logger.traceDetail("Cannot initiate population handler because element being handled by other type.");
                     }
                     return null;
                  } else {
                     if (logger.isDetailTraceEnabled()) {
                        logger.traceDetail("Element is in inbound, complete as far as population concerned.");
                     }
                     popHdlr = new PopulationHandler(objId, objClassId, cei, inboundElemSize);
                  }
               }
            } else {
               if (logger.isDetailTraceEnabled()) {
                  logger.traceDetail("Managing new population handler.");
               }
               // Direct supply data starts being read on its own task straight away. directSupply
               // is nulled once the reader owns it, so the finally block does not close it, and
               // init() is left to handle() on the background task.
               if (directSupply != null) {
                  SourceAreaReader tmpReader = new SourceAreaReader(ca, objId, objClassId,
                              isUpgradedObject, cei, retrievalName, referralBlob, directSupply,
                              desiredDirectSupplyBuffSize);
                  TaskManager.runTask(tmpReader, null, null);
                  sourceReader = tmpReader;
                  directSupply = null;
               }
               popHdlr = new PopulationHandler(ca, cacheAreaGCDObj, physArea, objId, objClassId,
                           isUpgradedObject, objCreateDateMS, cei, retrievalName, elemLock,
                           sourceReader, referralBlob, determineHitMiss);
               elemLock.setAssociatedObject(popHdlr);
               newlyAdded = true;
            }
         }
         // Without a reader, init() runs here on the caller's thread, where no task exists yet and
         // shouldEndHandling() stays false. popHdlrCleanup makes the finally block tidy up if
         // init() throws or a later step returns early. A handler that init() already finished,
         // for example one that found a complete buddy file, is returned without starting a task.
         if (newlyAdded) {
            if (sourceReader == null) {
               // The handler now owns the element lock; initialize it right away
               // outside of the elements sync.
               elemLock = null;
               popHdlr.init();
               popHdlrCleanup = true;
               if (popHdlr.isFinished()) {
                  return popHdlr;
               }
            }
            // Registration and task start happen under the class lock. Either shutdown() finds
            // this handler in the set and releases its task, or it has already cleared startedUp
            // and this call returns null.
            synchronized (PopulationHandler.class) {
               if (!startedUp) {
                  // Already shutdown, so just release sourceReader
                  return null;
               }
               // Add to tasks being handled and start background task.
               DefaultHandlerBackgroundTask defaultTask = null;
               if (bkgTask == null) {
                  defaultTask = new DefaultHandlerBackgroundTask();
                  bkgTask = defaultTask;
               }
               // The bridge must be set on the task before the task runs, because execute() and
               // release() call straight into it.
               popHdlr.handlerBackgroundTask = bkgTask;
               bkgTask.setBridge(popHdlr.handlerBridge);
               if (defaultTask != null) {
                  TaskManager.runTask(defaultTask, null, null);
               }
               // From here the running task owns the handler, the reader and the lock, so the
               // finally block must not clean them up.
               popHdlrCleanup = false;
               sourceReader = null;
               elemLock = null;
               handlers.add(popHdlr);
               if (logger.isDetailTraceEnabled()) {
                  logger.traceDetail("Started up PopulationHandler background task." +
                           "  Number of tasks running: " + handlers.size());
               }
            }
         } else if (determineHitMiss && !popHdlr.isAborted()) {
            logger.traceDetail("Considered a cache retrieval hit because going through an existing population handler or file is in the inbound directory.");
            physArea.getCountersHolder().cacheHit();
            if (PCH.isRunning) {
               Event e = physArea.getPCHEventByGroup("Retrievals",
                           "Retrieval Hits");
               e.recordEvent();
            }
         }
         return popHdlr;
      } finally {
         // Cleans up a handler that was initialised but never handed to a task. A populating
         // handler also has its buddy file marked as aborting through cleanupPopulate.
         if (popHdlrCleanup && (popHdlr != null)) {
            if (popHdlr.populating) {
               popHdlr.cleanupPopulate(false, null);
            } else {
               popHdlr.cleanup();
            }
         }
         if (sourceReader != null) {
            // Problem in thread to start it, release
            sourceReader.release();
            sourceReader.waitForThreadEnded();
         }
         if (directSupply != null) {
            directSupply.close();
         }
         if (elemLock != null) {
            // Lock was not handed off to a running handler.
            elemLock.release();
         }
      }
   }

   // Constructor for "special case".
   private PopulationHandler(Id objId, Id objClassId, ContentElementInfo cei, long inboundSize) {
      // Special case when element is already in inbound.
      this.objId = objId;
      this.objClassId = objClassId;
      this.cei = cei;
      totalSize = inboundSize;
      finished = true;
      possiblyInbound = true;
      determineHitMiss = false;
   }

   /**
    * Takes ownership of elemLock and of any sourceAreaReader; chargedAsRetry starts true. With an
    * upload id and no forced old format, the file paths are built from the upload id and sequence
    * 0, an empty retrieval name and a zero creation time, matching the key chosen in
    * handlePopulation.
    */
   private PopulationHandler(BaseContentArea ca, GCDObject cacheAreaGCDObj, PhysicalArea physArea,
               Id objId, Id objClassId, boolean isUpgradedObject, long objCreateDateMS,
               ContentElementInfo cei, String retrievalName, ElementManager.ElementLock elemLock,
               SourceAreaReader sourceAreaReader, byte[] referralBlob, boolean determineHitMiss) {
      this.ca = ca;
      this.cacheAreaGCDObj = cacheAreaGCDObj;
      this.physArea = physArea;
      this.objId = objId;
      this.objClassId = objClassId;
      this.isUpgradedObject = isUpgradedObject;
      this.cei = cei;
      this.retrievalName = retrievalName;
      this.objCreateDateMS = objCreateDateMS;
      this.elemLock = elemLock;
      this.sourceAreaReader = sourceAreaReader;
      this.referralBlob = referralBlob;
      this.determineHitMiss = determineHitMiss;
      this.chargedAsRetry = true;
      this.handlerBridge = new HandlerBackgroundTaskBridge();
      Id cacheCreateId = objId;
      int cacheElemSeqNum = cei.getElementSeqNo();
      cacheRetrievalName = retrievalName;
      cacheObjCreateDataMS = objCreateDateMS;
      boolean forceOldFormat = ConfigValueLookup.getValueAsBoolean("forceOldCacheFormat", false);
      if (cei.getUploadId() != null && !forceOldFormat) {
         cacheCreateId = cei.getUploadId();
         cacheElemSeqNum = 0;
         cacheRetrievalName = "";
         cacheObjCreateDataMS = 0L;
      }
      // The buddy and element paths follow the directory layout described by the area's stakefile.
      // The inbound path depends only on the root, the store, the key and the retrieval name.
      this.buddyFilePath = CacheUtil.getBuddyFilePath(physArea.getRootDirectoryPath(),
                  ca.getObjectStoreId(), cacheCreateId, cacheElemSeqNum,
                  physArea.getStakefile().getStructureType(),
                  physArea.getStakefile().getDirectoriesPerLevel(),
                  physArea.getStakefile().getBitsPerSlice());
      this.elemFilePath = CacheUtil.getElementFilePath(physArea.getRootDirectoryPath(),
                  ca.getObjectStoreId(), cacheCreateId, cacheElemSeqNum, cacheRetrievalName,
                  physArea.getStakefile().getStructureType(),
                  physArea.getStakefile().getDirectoriesPerLevel(),
                  physArea.getStakefile().getBitsPerSlice());
      this.elemInboundPath = CacheUtil.getInboundFilePath(physArea.getRootDirectoryPath(),
                  ca.getObjectStoreId(), cacheCreateId, cacheElemSeqNum, cacheRetrievalName);
   }

   /**
    * Returns true as soon as the handler is finished or notifyProgressWaiters has run since entry,
    * and false if maxTime ms pass with neither. For example, maxTime 500 with a notify at 120 ms
    * returns true after about 120 ms. A maxTime of 0 makes the first wait(0) block until notified,
    * since Object.wait treats 0 as no timeout; a negative maxTime makes wait throw
    * IllegalArgumentException.
    */
   synchronized boolean waitMoreProgress(long maxTime) throws InterruptedException {
      // True when returning means can check isComplete(), isAborted(), or
      // getTotalSize().  False means no progress was seen.
      if (logger.isDetailTraceEnabled()) {
         logger.traceDetail("Waiting for population to progress.  Obj " + objId + ", elem " + cei.getElementSeqNo());
      }
      if (finished) {
         // Already done, just return.
         if (logger.isDetailTraceEnabled()) {
            logger.traceDetail("Already finished, no need to wait.");
         }
         return true;
      }
      long now = System.currentTimeMillis();
      long maxSysTime = now + maxTime;
      boolean sawProgress = false;
      int beginProgressWaitCount = progressWaitCount;
      // Tells the populating or monitoring loop that someone is waiting, so it notifies on its
      // next step. notifyProgressWaiters clears the flag again.
      progressWaiters = true;
      do {
         wait(maxSysTime - now);
         // Comparing against the counter saved on entry keeps a notifyAll from
         // handlerBackgroundTaskReleased(), which does not bump the counter, from counting as
         // progress.
         sawProgress = finished || beginProgressWaitCount != progressWaitCount;
         now = System.currentTimeMillis();
      } while (!sawProgress && now < maxSysTime);
      return sawProgress;
   }

   long getTotalSize() {
      return totalSize;
   }

   boolean isFinished() {
      return finished;
   }

   /**
    * Synchronized so that finished and aborted are read as the pair that abort() and complete()
    * set together.
    */
   synchronized boolean isComplete() {
      return finished && !aborted;
   }

   boolean isPossiblyInbound() {
      return possiblyInbound;
   }

   boolean isAborted() {
      return aborted;
   }

   Exception getAbortProblem() {
      return abortProblem;
   }

   /**
    * Returns the abort problem only when it came from reading the source area, such as a
    * RuntimeException from the content area's retrieve.
    */
   synchronized Exception getSourceAreaProblem() {
      if (abortedSourceArea) {
         return abortProblem;
      }
      return null;
   }

   boolean isChargedAsRetry() {
      return chargedAsRetry;
   }

   // Note: at this point, the element is locked from other operations.
   private void init() {
      boolean initComplete = false;
      FileLock buddyLock = null;
      try {
         File buddyf = new File(buddyFilePath);
         if (logger.isDetailTraceEnabled()) {
            logger.traceDetail("Initializing population handler, attempting to populate.");
         }
         // File.createNewFile checks and creates atomically, so among callers racing for the same
         // path only one sees true and becomes the populator; every other caller monitors.
         boolean created = buddyf.createNewFile();
         if (created) {
            // Newly created buddy, lock it and make sure nobody wrote to it meanwhile.
            buddyFile = new RandomAccessFile(buddyf,
                        "rw");
            buddyLock = buddyFile.getChannel().lock(); // blocks until exclusive lock is held

            if (buddyFile.length() != 0) {
               if (logger.isDetailTraceEnabled()) {
                  logger.traceDetail("Buddy file has been updated after it was created, switching to monitor population.");
               }
               // Another process is working on the same thing.
               buddyLock.release();
               buddyLock = null;
               buddyFile.close();
               buddyFile = null;
            } else {
               populating = true;
            }
         }
         if (populating) {
            if (logger.isDetailTraceEnabled()) {
               logger.traceDetail("Populating after creating buddy file.");
            }
            // State 1 is saved while the exclusive lock is still held, which is why save is told
            // not to lock again. The element file does not exist yet; doPopulate moves the state
            // to 2 after creating it.
            buddyFileConts = new BuddyFile();
            buddyFileConts.setState(1);
            buddyFileConts.setRetrievalName(cacheRetrievalName);
            savePopulateBuddyFileContents(false); // already holding exclusive lock
            buddyLock.release();
            buddyLock = null;
            possiblyInbound = true; // element file is written to the inbound directory
            // A new population means the data was not cached, so this retrieval counts as a miss.
            // determineHitMiss is cleared so the retrieval is not counted twice.
            if (determineHitMiss) {
               determineHitMiss = false;
               if (logger.isDetailTraceEnabled()) {
                  logger.traceDetail("Considered a cache retrieval miss because populating a new file.");
               }
               physArea.getCountersHolder().cacheMiss();
               if (PCH.isRunning) {
                  Event e = physArea.getPCHEventByGroup("Retrievals",
                              "Retrieval Misses");
                  e.recordEvent();
               }
            }
         } else {
            if (logger.isDetailTraceEnabled()) {
               logger.traceDetail("Initializing for population monitoring.");
            }
            // Monitoring opens the buddy file read-only and re-reads it on each refresh, because
            // the populator keeps rewriting it.
            buddyFile = new RandomAccessFile(buddyf,
                        "r");
            buddyFileConts = new BuddyFile();
            refreshMonitorBuddyFile(); // might not be valid, might be with inbound happening
            if (!buddyFileConts.isFileValid()) {
               if (logger.isDetailTraceEnabled()) {
                  logger.traceDetail("Buddy file is invalid, waiting to see if it becomes valid.");
               }
               // might be getting byte copied, try to load for awhile, 20ms * 10 times = 200ms before failing (note only applies while
               // monitoring, but should be an edge condition so small timeout)
               int invalidReadCnt = 0;
               do {
                  settle(20L);
                  if (shouldEndHandling()) {
                     return;
                  }
                  refreshMonitorBuddyFile(); // might not be valid, might be with inbound happening
               } while (!buddyFileConts.isFileValid() && (++invalidReadCnt < 10));
               if (logger.isDetailTraceEnabled()) {
                  if (invalidReadCnt < 10) {
                     logger.traceDetail("Buddy file became valid after " + invalidReadCnt + " reads.");
                  }
               }
            }
            // If the buddy file is still unreadable after the retries, or is in state 4 (written
            // by cleanupPopulate), the element is invalid. The lock is handed to
            // InvalidElementHandler, and the field is cleared first so cleanup() will not release
            // it again.
            if (!buddyFileConts.isFileValid() || (buddyFileConts.getState() == 4)) {
               ElementManager.ElementLock tmpElemLock = elemLock;
               elemLock = null;
               InvalidElementHandler.switchHandleInvalidElement(cacheAreaGCDObj, physArea,
                           tmpElemLock, cacheRetrievalName, false);
               chargedAsRetry = false;
               throwAbortProblem(new EngineRuntimeException(
                              ExceptionCode.CONTENT_CACHE_INTERNAL_ERROR, null,
                              ExceptionContext.CONTENT_CACHE_POPULATION_BUDDY_INVALID_OR_ABORTING,
                              new Object[] { objId, Integer.valueOf(cei.getElementSeqNo()) }), false);
            }
            possiblyInbound = false;
            // Any state other than 3 means the element may still be arriving, so the buddy file is
            // judged by its age. For example, with the default limit, a file last touched 360000
            // ms ago is taken as abandoned. File.lastModified() returns 0 when the time cannot be
            // read, and that is treated as abandoned too.
            if (buddyFileConts.getState() != 3) {
               if (logger.isDetailTraceEnabled()) {
                  logger.traceDetail("Buddy file contents are in the STARTING, POPULATING or INBOUND_MOVING states, checking whether might be abandoned.");
               }
               long fileTime = buddyf.lastModified();
               if (logger.isDetailTraceEnabled()) {
                  logger.traceDetail("Buddy file time in ms: " + fileTime);
               }
               boolean appearsAbandoned = false;
               if (fileTime != 0L) {
                  long now = System.currentTimeMillis();
                  long idle = now - fileTime;
                  if (idle > timeConsiderAbandonFileAge) {
                     appearsAbandoned = true;
                  }
               } else {
                  appearsAbandoned = true; // should not happen
               }
               if (appearsAbandoned) {
                  if (logger.isDetailTraceEnabled()) {
                     logger.traceDetail("File appears to be invalid due to age, treating as invalid.");
                  }
                  // Populating process likely died, treat as invalid and abort.
                  ElementManager.ElementLock tmpElemLock = elemLock;
                  elemLock = null;
                  InvalidElementHandler.switchHandleInvalidElement(cacheAreaGCDObj, physArea,
                              tmpElemLock, cacheRetrievalName, false);
                  chargedAsRetry = false;
                  throwAbortProblem(new EngineRuntimeException(
                                 ExceptionCode.CONTENT_CACHE_INTERNAL_ERROR, null,
                                 ExceptionContext.CONTENT_CACHE_ELEMENT_INVALID_AGE, new Object[] {
                                             objId, Integer.valueOf(cei.getElementSeqNo()) }), false);
               } else {
                  if (logger.isDetailTraceEnabled()) {
                     logger.traceDetail("File is not old enough to consider abandoned.");
                  }
               }
               possiblyInbound = true; // can tell through buddy file that not complete
            }
            // Watching another population counts as a hit, and is counted only once.
            if (determineHitMiss) {
               determineHitMiss = false;
               if (logger.isDetailTraceEnabled()) {
                  logger.traceDetail("Considered a cache retrieval hit because monitoring an in-progress population.");
               }
               physArea.getCountersHolder().cacheHit();
               if (PCH.isRunning) {
                  Event e = physArea.getPCHEventByGroup("Retrievals",
                              "Retrieval Hits");
                  e.recordEvent();
               }
            }
            // A monitoring handler has no use for the direct supply reader that handlePopulation
            // started, so the reader is stopped and its thread waited for here.
            if (sourceAreaReader != null) {
               if (logger.isDetailTraceEnabled()) {
                  logger.traceDetail("Shutting down source area reader because only monitoring.");
               }
               sourceAreaReader.release();
               sourceAreaReader.waitForThreadEnded();
               sourceAreaReader = null;
            }
            // If the buddy file already reports state 3 or 5, the element file is opened and
            // checked now. The handler then finishes inside init(), so no background task is
            // needed.
            if ((buddyFileConts.getState() == 3)
                     || (buddyFileConts.getState() == 5)) {
               if (logger.isDetailTraceEnabled()) {
                  logger.traceDetail("Buddy file COMPLETE or INBOUND_MOVING during initialization.");
               }
               loadMonitorElementFile();
               if (shouldEndHandling()) {
                  return;
               }
               completeMonitor(); // can meet these conditions during initialize
            }
         }
         initComplete = true;
      } catch (IOException e) {
         throwAbortProblem(new EngineRuntimeException(e,
                        ExceptionCode.CONTENT_CACHE_INTERNAL_ERROR, null,
                        ExceptionContext.CONTENT_CACHE_INITIALIZE_POPULATION, new Object[] { objId,
                                    Integer.valueOf(cei.getElementSeqNo()) }), false);
      } finally {
         // Any path that did not reach the end of the try marks the handler aborted. This includes
         // the early returns taken when a stop is requested.
         if (!initComplete) {
            abort();
         }
         // A finished handler, whether aborted or completed while monitoring, releases its files,
         // reader and lock here. A populating handler also has its buddy file marked as aborting;
         // any lock still held is passed in, so the save does not try to lock again.
         if (isFinished()) {
            if (populating) {
               FileLock tmpLock = buddyLock;
               buddyLock = null;
               cleanupPopulate(false, tmpLock);
            } else {
               cleanup();
            }
         }
         if (buddyLock != null) {
            CacheUtil.safeUnlock(buddyLock);
         }
      }
   }

   /**
    * On success this only releases resources. On failure it aborts, writes state 4 unless the
    * buddy file already says so with nothing unsaved, and hands the element lock to
    * InvalidElementHandler. A non-null buddyLock means the caller already holds the lock, so save
    * takes the lock only when buddyLock is null. A failed save is logged and the rest of the
    * cleanup still runs.
    */
   private void cleanupPopulate(boolean popCompleted, FileLock buddyLock) {
      if (!popCompleted) {
         if (logger.isDetailTraceEnabled()) {
            logger.traceDetail("Started the population but didn't complete.");
         }
         abort();
         if (buddyFileConts != null) {
            if ((buddyFileConts.getState() != 4)
                     || buddyFileConts.isDirty()) {
               // Couldn't complete, make sure updated to aborting
               buddyFileConts.setState(4);
               try {
                  buddyFileConts.save(buddyFile, (buddyLock == null));
               } catch (Throwable t) {
                  if (logger.isWarnEnabled()) {
                     logger.warn("Problem saving buddy file.  Obj " + objId + ", elem " + cei.getElementSeqNo(), t);
                  }
               }
            }
         }
         ElementManager.ElementLock tmpElemLock = elemLock;
         elemLock = null;
         InvalidElementHandler.switchHandleInvalidElement(cacheAreaGCDObj, physArea, tmpElemLock,
                     cacheRetrievalName, true);
      }
      if (buddyLock != null) {
         CacheUtil.safeUnlock(buddyLock);
      }
      cleanup();
   }

   /**
    * Releases whatever the handler still owns. Each step checks for null and clears its field, so
    * a repeated call finds nothing left. The element lock is released only if it was not handed to
    * InvalidElementHandler or InboundFileMover.
    */
   private void cleanup() {
      // Basically just release handler resources.
      if (sourceAreaReader != null) {
         if (logger.isDetailTraceEnabled()) {
            logger.traceDetail("At cleanup, shutting down source area reader.");
         }

         sourceAreaReader.release();
         sourceAreaReader.waitForThreadEnded();
         sourceAreaReader = null;
      }
      if (popSourceAreaStream != null) {
         safeCloseStream(popSourceAreaStream);
         popSourceAreaStream = null;
      }
      if (elemFile != null) {
         safeCloseFile(elemFile);
         elemFile = null;
      }
      if (buddyFile != null) {
         safeCloseFile(buddyFile);
         buddyFile = null;
         buddyFileConts = null;
      }
      if (elemLock != null) {
         elemLock.release();
         elemLock = null;
      }
   }

   /**
    * Body of the background task. It finishes a deferred init() when a direct supply reader
    * exists, then runs doPopulate or doMonitor. If a stop was requested before the work began, it
    * only releases resources. Any Throwable is logged and turned into an abort, so failures still
    * reach the deregistration from handlers at the end.
    */
   private void handle() {
      try {
         if (sourceAreaReader != null) {
            if (logger.isDetailTraceEnabled()) {
               logger.traceDetail("Lazy initializing population handler after background reading of source area started.  Obj " + objId + ", elem " + cei.getElementSeqNo());
            }
            // Lazy initialize so can trap any errors
            init();
         }
         if (!isFinished() && !shouldEndHandling()) {
            if (populating) {
               doPopulate();
            } else {
               doMonitor();
            }
         } else if (!isFinished()) {
            if (populating) {
               cleanupPopulate(false, null);
            } else {
               cleanup();
            }
         }
      } catch (Throwable t) {
         abort(); // in case not done
         if (logger.isErrorEnabled()) {
            logger.error("Problem populating a content cache element or monitoring the population.  Object " + objId + ", element " + cei.getElementSeqNo(), t);
         }
      }
      // When the task was asked to stop, the handler is marked aborted and is not charged as a
      // retry.
      if (shouldEndHandling()) {
         if (logger.isWarnEnabled()) {
            logger.warn("Population handler being asked to stop.  Obj " + objId + ", elem " + cei.getElementSeqNo());
         }
         chargedAsRetry = false;
         abort();
      }
      synchronized (PopulationHandler.class) {
         handlers.remove(this);
         if (logger.isDetailTraceEnabled()) {
            logger.traceDetail("PopulationHandler background task finished.  Number of tasks running: " + handlers.size());
         }
      }
   }

   /**
    * Polls the buddy file about every 100 ms until the file reports completion, becomes invalid or
    * aborting, stops changing for too long, or a stop is requested. The finally block releases the
    * handler's resources whatever the outcome.
    */
   private void doMonitor() {
      try {
         if (logger.isDetailTraceEnabled()) {
            logger.traceDetail("Monitoring for cache file population.  Obj " + objId + ", elem " + cei.getElementSeqNo());
         }
         if (shouldEndHandling()) {
            return;
         }
         long lastActivityTime = System.currentTimeMillis();
         long lastActivitySize = 0L;
         do {
            refreshMonitorBuddyFile();
            if (!buddyFileConts.isFileValid() || (buddyFileConts.getState() == 4)) {
               ElementManager.ElementLock tmpElemLock = elemLock;
               elemLock = null;
               InvalidElementHandler.switchHandleInvalidElement(cacheAreaGCDObj, physArea,
                           tmpElemLock, cacheRetrievalName, false);
               throwAbortProblem(new EngineRuntimeException(
                              ExceptionCode.CONTENT_CACHE_INTERNAL_ERROR, null,
                              ExceptionContext.CONTENT_CACHE_POPULATION_BUDDY_INVALID_OR_ABORTING,
                              new Object[] { objId, Integer.valueOf(cei.getElementSeqNo()) }), false);
            }
            // The populator writes state 1 before creating its element file, so the element file
            // is opened only once the state has moved past 1.
            if ((elemFile == null) && (buddyFileConts.getState() != 1)) {
               if (logger.isDetailTraceEnabled()) {
                  logger.traceDetail("Loading element file after buddy file says it exists.");
               }
               loadMonitorElementFile();
               if (shouldEndHandling()) {
                  return;
               }
            }
            if ((elemFile != null) && ((buddyFileConts.getState() == 3)
                        || (buddyFileConts.getState() == 5))) {
               if (logger.isDetailTraceEnabled()) {
                  logger.traceDetail("Complete because buddy file COMPLETE or INBOUND_MOVING.");
               }
               completeMonitor();
               return;
            } else {
               // Growth in the size recorded by the buddy file is published to totalSize and wakes
               // readers in waitMoreProgress; it also counts as activity.
               if (buddyFileConts.getElementSize() > totalSize) {
                  lastActivityTime = System.currentTimeMillis();
                  totalSize = buddyFileConts.getElementSize();
                  if (progressWaiters) {
                     notifyProgressWaiters();
                  }
               }
               // Growth of the element file itself also counts as activity, because the populator
               // writes data between buddy updates. lastActivitySize starts at 0, so the first
               // non-empty length seen counts as activity.
               if (elemFile != null) {
                  long curSize = 0L;
                  try {
                     curSize = elemFile.length();
                  } catch (IOException e) {
                     throwAbortProblem(new EngineRuntimeException(e,
                                    ExceptionCode.CONTENT_CACHE_INTERNAL_ERROR, null,
                                    ExceptionContext.CONTENT_CACHE_FETCH_ELEMENT_FILE_SIZE,
                                    new Object[] { objId, Integer.valueOf(cei.getElementSeqNo()) }),
                                 false);
                  }
                  if (curSize > lastActivitySize) {
                     lastActivityTime = System.currentTimeMillis(); // size increased, activity detected
                     lastActivitySize = curSize;
                  }
               }
               // Read on every pass, unlike the file-age limit. For example, with the default
               // 60000 ms, if neither size has grown since time t, the handler gives up on the
               // first pass after t + 60000 ms.
               long considerNoActivity = ConfigValueLookup.getValueAsLong(
                              "Content.CacheNoActivityTime", TIME_CONSIDER_ABANDONED_NO_ACTIVITY);
               long currentTime = System.currentTimeMillis();
               if (((currentTime - lastActivityTime) > considerNoActivity)) {
                  ElementManager.ElementLock tmpElemLock = elemLock;
                  elemLock = null;
                  InvalidElementHandler.switchHandleInvalidElement(cacheAreaGCDObj, physArea, tmpElemLock, cacheRetrievalName, false);
                  throwAbortProblem(new EngineRuntimeException(
                                 ExceptionCode.CONTENT_CACHE_INTERNAL_ERROR, null,
                                 ExceptionContext.CONTENT_CACHE_POPULATION_NO_ACTIVITY, new Object[] {
                                             objId, Integer.valueOf(cei.getElementSeqNo()) }), false);
               }
               // progress() lets a task that manages timeouts see that the handler is alive; the
               // default task ignores it.
               handlerBackgroundTask.progress();
               settle(100L);
            }
         } while (!shouldEndHandling());
      } finally {
         cleanup();
      }
   }

   /**
    * Re-reads the buddy file and pushes its contents into the element manager's state for this
    * key. An IOException becomes an abort problem.
    */
   private void refreshMonitorBuddyFile() {
      try {
         buddyFileConts.load(buddyFile, true);
         physArea.getElementManager().refreshElementState(elemLock.getElementKey(), 0L,
                     buddyFileConts);
      } catch (IOException e) {
         throwAbortProblem(new EngineRuntimeException(e,
                        ExceptionCode.CONTENT_CACHE_INTERNAL_ERROR, null,
                        ExceptionContext.CONTENT_CACHE_LOAD_BUDDY_FILE, new Object[] { objId,
                                    Integer.valueOf(cei.getElementSeqNo()) }), false);
      }
   }

   /**
    * Opens the element file read-only. While the element may still be inbound it tries the inbound
    * path first; otherwise it tries the cache path, up to 10 times 10 ms apart (about 100 ms), to
    * cover a move from inbound to cache. Returns with elemFile null only when a stop was
    * requested; a file that cannot be found otherwise makes the element invalid and throws.
    */
   private void loadMonitorElementFile() {
      elemFile = null;
      File elemf = null;
      if (possiblyInbound) {
         elemf = new File(elemInboundPath);
         try {
            elemFile = new RandomAccessFile(elemf,
                        "r");
         } catch (FileNotFoundException e) {
            // elemFile stays null
         }
         if (logger.isDetailTraceEnabled()) {
            if (elemFile != null) {
               logger.traceDetail("Element file opened from the inbound directory.");
            }
         }
      }
      Exception lastRetryEx = null;
      if (elemFile == null) {
         // File is not inbound may have been moved to cache
         elemf = new File(elemFilePath);
         int retryCount = 0;
         do {
            try {
               elemFile = new RandomAccessFile(elemf,
                              "r");
            } catch (FileNotFoundException e) {
               // elemFile stays null
               lastRetryEx = e;
            }
            if (elemFile == null) {
               // Retry quickly case transit from inbound to cache area when buddy says it exists
               settle(10L);
               if (shouldEndHandling()) {
                  return;
               }
               ++retryCount;
               // will retry while loop if still not null for a maximum of 100ms before failing load
            }
         } while ((elemFile == null) && (retryCount < 10));
         if (logger.isDetailTraceEnabled()) {
            if (retryCount > 0) {
               if (elemFile == null) {
                  logger.traceDetail("Failed to load element file after retrying max times.");
               } else {
                  logger.traceDetail("Had to retry opening element file " + retryCount + " times.");
               }
            }
         }
         if (elemFile != null) {
            if (possiblyInbound) {
               // was in inbound but found in content dir, move must have happened after
               // start handle inbound check.
               if (logger.isDetailTraceEnabled()) {
                  logger.traceDetail("Element file opened from the content directory, definitely not inbound.");
               }
               possiblyInbound = false;
            }
         }
      }
      if (elemFile == null) {
         if (logger.isDetailTraceEnabled()) {
            logger.traceDetail("Aborting because buddy file indicates element file should be there but it isn't.");
            if (buddyFileConts.getState() == 3) {
               logger.traceDetail("File could be in the process of being deleted.");
            }
         }
         ElementManager.ElementLock tmpElemLock = elemLock;
         elemLock = null;
         InvalidElementHandler.switchHandleInvalidElement(cacheAreaGCDObj, physArea, tmpElemLock,
                     cacheRetrievalName, false);
         chargedAsRetry = false;
         throwAbortProblem(new EngineRuntimeException(lastRetryEx,
                        ExceptionCode.CONTENT_CACHE_INTERNAL_ERROR, null,
                        ExceptionContext.CONTENT_CACHE_OPEN_ELEMENT_FILE, new Object[] { objId,
                                    Integer.valueOf(cei.getElementSeqNo()) }), false);
      }
      if (logger.isDetailTraceEnabled()) {
         logger.traceDetail("Loaded element file for monitoring.");
      }
      // Only a file in the content directory passes its modification time to the element manager.
      // A possibly-inbound file leaves the element state unchanged.
      if (!possiblyInbound) {
         // File is in the content directory, count it as used now.
         long lastMod = elemf.lastModified();
         physArea.getElementManager().refreshElementState(elemLock.getElementKey(), lastMod,
                     null);
      }
   }

   /**
    * Checks that the element file's length equals the size the buddy file records. For example, a
    * recorded 4096 with a 2048-byte file makes the element invalid and aborts the handler. A match
    * finishes the handler with that length and wakes waiters.
    */
   private void completeMonitor() {
      long finalLen = 0L;
      try {
         finalLen = elemFile.length();
      } catch (IOException e) {
         throwAbortProblem(new EngineRuntimeException(e,
                        ExceptionCode.CONTENT_CACHE_INTERNAL_ERROR, null,
                        ExceptionContext.CONTENT_CACHE_FETCH_ELEMENT_FILE_SIZE, new Object[] { objId,
                                    Integer.valueOf(cei.getElementSeqNo()) }), false);
      }
      if (finalLen != buddyFileConts.getElementSize()) {
         ElementManager.ElementLock tmpElemLock = elemLock;
         elemLock = null;
         InvalidElementHandler.switchHandleInvalidElement(cacheAreaGCDObj, physArea, tmpElemLock,
                     cacheRetrievalName, false);
         throwAbortProblem(new EngineRuntimeException(
                        ExceptionCode.CONTENT_CACHE_INTERNAL_ERROR, null,
                        ExceptionContext.CONTENT_CACHE_ELEMENT_FILE_SIZE_MISMATCH, new Object[] {
                                    objId, Integer.valueOf(cei.getElementSeqNo()) }), false);
      }
      if (!possiblyInbound) {
         // File is in the content directory, count it as used now.
         File elemf = new File(elemFilePath);
         long lastMod = elemf.lastModified();
         physArea.getElementManager().refreshElementState(elemLock.getElementKey(), lastMod,
                     null);
      }
      complete(finalLen);
   }

   /**
    * Copies the element from the source area into a new inbound file. State 2 is saved once the
    * file exists, and data is appended chunk by chunk with periodic buddy updates. The final size,
    * creation time and sweep period are then saved with state 5, and the lock and checksum go to
    * InboundFileMover. The finally block passes popCompleted to cleanupPopulate, so any early
    * return or throw marks the population aborted.
    */
   private void doPopulate() {
      if (logger.isDetailTraceEnabled()) {
         logger.traceDetail("Populating cache file.  Obj " + objId + ", elem " + cei.getElementSeqNo());
      }
      boolean popCompleted = false;
      try {
         if (shouldEndHandling()) {
            return;
         }
         createPopulateElementFile();
         buddyFileConts.setState(2);
         savePopulateBuddyFileContents(true);

         // Open source area input stream
         Exception sourceProb = null;
         // Without a direct supply reader, the source stream is opened here from offset 0. A
         // RuntimeException from retrieve is recorded as a source area problem, so
         // getSourceAreaProblem() can report it.
         if (sourceAreaReader == null) {
            try {
               popSourceAreaStream = ca.retrieve(objId, objClassId, isUpgradedObject, cei, retrievalName, 0L, referralBlob);
            } catch (RuntimeException e) {
               sourceProb = e;
            }
            if (sourceProb != null) {
               throwAbortProblem(sourceProb, true);
            }
         }

         // Transfer directly from source area elem file to cache elem file.
         byte[] buff = null;
         // Only the stream path uses this buffer; the reader path uses buffers the reader fills. A
         // Content.CacheTransferSize of 0 gives an empty buffer, read returns 0, and the loop ends
         // in the unexpected-error abort below.
         int transferSize = ConfigValueLookup.getValueAsInt("Content.CacheTransferSize", 1048576);
         if (sourceAreaReader == null) {
            logger.traceDetail("PopulationHandler: Using CONTENT_CACHE_TRANSFER_SIZE: " + transferSize);
            buff = new byte[transferSize];
         }
         long millisLastUpdatedTimestamp = System.currentTimeMillis();
         totalSize = 0L;
         int numRead = 0;
         do {
            if (shouldEndHandling()) {
               return;
            }
            numRead = 0;
            if (sourceAreaReader == null) {
               try {
                  numRead = popSourceAreaStream.read(buff);
               } catch (IOException e) {
                  sourceProb = e;
               } catch (RuntimeException e) {
                  sourceProb = e;
               }
               if (sourceProb != null) {
                  throwAbortProblem(sourceProb, true);
               }
            } else {
               // Blocks until the reader has a filled buffer. False means the reader stopped: its
               // own problem, or an incomplete transfer, becomes the abort reason, while a
               // finished transfer ends the loop like end of stream.
               boolean ready = sourceAreaReader.waitFilledBuffer();
               if (ready) {
                  buff = sourceAreaReader.getFilledBuffer();
                  numRead = sourceAreaReader.getBufferFillLength();
               } else {
                  // fill aborted, either through an error or shouldEndHandling == true
                  sourceProb = sourceAreaReader.getSourceAreaProblem();
                  if (sourceProb != null) {
                     throwAbortProblem(sourceProb, true);
                  }
                  if (!sourceAreaReader.isAllTransferred()) {
                     throwAbortProblem(new EngineRuntimeException(
                                    ExceptionCode.CONTENT_CACHE_INTERNAL_ERROR, null,
                                    ExceptionContext.CONTENT_CACHE_POPULATION_READ_SOURCE_AREA,
                                    new Object[] { objId, Integer.valueOf(cei.getElementSeqNo()) }),
                                 false);
                  }
                  // else no source problem and all available data has been transferred to disk
                  numRead = -1;
               }
            }
            if (numRead > 0) {
               try {
                  elemFile.write(buff, 0, numRead);
               } catch (IOException e) {
                  throwAbortProblem(new EngineRuntimeException(e,
                                 ExceptionCode.CONTENT_CACHE_INTERNAL_ERROR, null,
                                 ExceptionContext.CONTENT_CACHE_WRITE_ELEMENT_FILE,
                                 new Object[] { objId, Integer.valueOf(cei.getElementSeqNo()) }), false);
               }
               totalSize += numRead;
               // The reader's buffer is given back only after its bytes are written, since buff is
               // that buffer.
               if (sourceAreaReader != null) {
                  sourceAreaReader.releaseFilledBuffer();
               }
               long currentMillis = System.currentTimeMillis();
               // update buddy file every populationBuddyFileUpdateSizeInterval bytes or 3 seconds
               boolean updateBuddy = (((currentMillis - millisLastUpdatedTimestamp) > 3000) || (totalSize
                           - buddyFileConts.getElementSize()) > populationBuddyFileUpdateSizeInterval);
               // The element file is synced before a new size is saved or waiters are woken, so
               // any size published in the buddy file or totalSize has already been forced to
               // disk.
               if (updateBuddy || progressWaiters) {
                  syncPopulateElementFile();
                  if (updateBuddy) {
                     buddyFileConts.setElementSize(totalSize);
                     savePopulateBuddyFileContents(true);
                     millisLastUpdatedTimestamp = currentMillis;
                  }
                  if (progressWaiters) {
                     notifyProgressWaiters();
                  }
               }
               // report progress to the background task
               handlerBackgroundTask.progress();
            }
         } while (numRead > 0);
         // A zero-length read ends the loop without reaching end of stream. InputStream.read does
         // not return 0 for a non-empty buffer, so this is treated as unexpected.
         if (numRead == 0) {
            throwAbortProblem(new EngineRuntimeException(ExceptionCode.E_UNEXPECTED), false);
         }
         // The final sync and state 5 are saved before the file is closed and handed on, so a
         // monitor that sees state 5 can check the file against the recorded size.
         syncPopulateElementFile();
         buddyFileConts.setElementSize(totalSize);
         buddyFileConts.setObjectCreateDateMillis(cacheObjCreateDataMS);
         buddyFileConts.setSweepPeriod(physArea.getCountersHolder().getSweepPeriod());

         buddyFileConts.setState(5);
         savePopulateBuddyFileContents(true);
         if (logger.isDetailTraceEnabled()) {
            logger.traceDetail("Complete because all copied from source.");
         }
         elemFile.close();
         elemFile = null;
         ElementManager.ElementLock tmpElemLock = elemLock;
         elemLock = null;
         byte[] csum = new byte[buddyFileConts.getChecksumLength()];
         buddyFileConts.copyChecksum(csum);
         // From here the element lock belongs to InboundFileMover. A false result leaves
         // popCompleted false, so the finally block marks the population aborted.
         if (!InboundFileMover.switchMoveInboundFile(cacheAreaGCDObj, physArea, tmpElemLock,
                     cacheRetrievalName, totalSize, csum)) {
            return; // inbound move was not started
         }
         complete(totalSize); // do this before complete populate in finally, since
                              // the file can be streamed from the inbound directory
                              // right away.
         popCompleted = true;
         if(PCH.isRunning) {
            Event e = physArea.getPCHEventByGroup("Retrievals",
                        "Retrieval Populations Completed");
            e.recordEvent();
         }
      } catch (IOException e) {
         throwAbortProblem(new EngineRuntimeException(e,
                        ExceptionCode.CONTENT_CACHE_INTERNAL_ERROR, null,
                        ExceptionContext.CONTENT_CACHE_POPULATING_OR_MONITORING, new Object[] {
                                    objId, Integer.valueOf(cei.getElementSeqNo()) }), false);
      } finally {
         cleanupPopulate(popCompleted, null);
      }
   }

   private void createPopulateElementFile() {
      // Fails if the inbound element file already exists.
      File elemf = new File(elemInboundPath);
      // createNewFile returning false means a file already exists at the inbound path; that aborts
      // the population instead of writing into the existing file.
      boolean created = false;
      try {
         created = elemf.createNewFile();
      } catch (IOException e) {
         throwAbortProblem(new EngineRuntimeException(e,
                        ExceptionCode.CONTENT_CACHE_INTERNAL_ERROR, null,
                        ExceptionContext.CONTENT_CACHE_CREATE_ELEMENT_FILE, new Object[] { objId,
                                    Integer.valueOf(cei.getElementSeqNo()) }), false);
      }
      if (!created) {
         throwAbortProblem(new EngineRuntimeException(
                        ExceptionCode.CONTENT_CACHE_INTERNAL_ERROR, null,
                        ExceptionContext.CONTENT_CACHE_POPULATION_ELEMENT_ALREADY_CREATED,
                        new Object[] { objId, Integer.valueOf(cei.getElementSeqNo()) }), false);
      }
      try {
         elemFile = new RandomAccessFile(elemf,
                     "rw");
      } catch (FileNotFoundException e) {
         throwAbortProblem(new EngineRuntimeException(e,
                        ExceptionCode.CONTENT_CACHE_INTERNAL_ERROR, null,
                        ExceptionContext.CONTENT_CACHE_OPEN_ELEMENT_FILE, new Object[] { objId,
                                    Integer.valueOf(cei.getElementSeqNo()) }), false);
      }
   }

   /**
    * Forces the element file's written bytes to the device through its file descriptor, before
    * those bytes are advertised in the buddy file or to waiters.
    */
   private void syncPopulateElementFile() {
      try {
         elemFile.getFD().sync();
      } catch (IOException e) {
         throwAbortProblem(new EngineRuntimeException(e,
                        ExceptionCode.CONTENT_CACHE_INTERNAL_ERROR, null,
                        ExceptionContext.CONTENT_CACHE_SYNCHRONIZE_ELEMENT_FILE,
                        new Object[] { objId, Integer.valueOf(cei.getElementSeqNo()) }), false);
      }
   }

   /**
    * Writes the in-memory buddy contents, taking the file's exclusive lock when asked, then
    * updates the element manager's state for this key with them. init() passes false because it
    * already holds the lock.
    */
   private void savePopulateBuddyFileContents(boolean obtainExclusiveLock) {
      try {
         buddyFileConts.save(buddyFile, obtainExclusiveLock);
         physArea.getElementManager().refreshElementState(elemLock.getElementKey(), 0L,
                     buddyFileConts);
      } catch (IOException e) {
         throwAbortProblem(new EngineRuntimeException(e,
                        ExceptionCode.CONTENT_CACHE_INTERNAL_ERROR, null,
                        ExceptionContext.CONTENT_CACHE_SAVE_BUDDY_FILE, new Object[] { objId,
                                    Integer.valueOf(cei.getElementSeqNo()) }), false);
      }
   }

   /**
    * A close failure is logged and marks the handler aborted instead of propagating, so cleanup()
    * goes on to close the remaining resources.
    */
   private void safeCloseStream(InputStream is) {
      Throwable prob = null;
      try {
         is.close();
      } catch (Throwable t) {
         prob = t;
      }
      if (prob != null) {
         if (logger.isErrorEnabled()) {
            logger.error("Problem closing input stream.  Obj " + objId + ", elem " + cei.getElementSeqNo(), prob);
         }
         abort();
      }
   }

   /**
    * Same handling as safeCloseStream, for random-access files.
    */
   private void safeCloseFile(RandomAccessFile raf) {
      Throwable prob = null;
      try {
         raf.close();
      } catch (Throwable t) {
         prob = t;
      }
      if (prob != null) {
         if (logger.isErrorEnabled()) {
            logger.error("Problem closing file.  Obj " + objId + ", elem " + cei.getElementSeqNo(), prob);
         }
         abort();
      }
   }

   /**
    * Only the first finish counts. If abort() or an earlier complete() already set finished, size
    * is ignored and waiters are not woken again.
    */
   private void complete(long size) {
      if (logger.isDetailTraceEnabled()) {
         logger.traceDetail("Completing population or monitoring with size: " + size);
      }
      boolean wasFinished;
      synchronized (this) {
         wasFinished = finished;
         if (!finished) {
            finished = true;
            totalSize = size;
         }
      }
      if (!wasFinished) {
         notifyProgressWaiters();
      }
   }

   /**
    * Never returns normally. It records the problem and whether it came from the source area, then
    * rethrows it, wrapping checked exceptions in an EngineRuntimeException. It does not mark the
    * handler aborted; the callers' finally blocks or handle()'s catch do that.
    */
   private void throwAbortProblem(Exception problem, boolean abortedSourceArea) {
      abortProblem = problem;
      this.abortedSourceArea = abortedSourceArea;
      if (problem instanceof RuntimeException) {
         throw (RuntimeException) problem;
      }
      throw new EngineRuntimeException(problem, ExceptionCode.CONTENT_CACHE_INTERNAL_ERROR,
                  null, ExceptionContext.CONTENT_CACHE_POPULATING_OR_MONITORING, new Object[] {
                              objId, Integer.valueOf(cei.getElementSeqNo()) });
   }

   /**
    * Marks the handler finished and aborted under the object lock. Waiters are woken only if this
    * is the first finish, so repeated aborts do nothing further.
    */
   private void abort() {
      boolean wasFinished = false;
      synchronized (this) {
         wasFinished = finished;
         aborted = true;
         finished = true;
      }
      if (!wasFinished) {
         notifyProgressWaiters();
      }
   }

   /**
    * The counter change is what waitMoreProgress checks for. notifyAll also wakes a thread
    * sleeping in settle(), which then waits out the rest of its time.
    */
   private synchronized void notifyProgressWaiters() {
      progressWaiters = false;
      progressWaitCount++;
      this.notifyAll();
   }

   /**
    * Sleeps on the handler's monitor rather than with Thread.sleep, so
    * handlerBackgroundTaskReleased() can wake it and a stop request is seen at once. Interrupts
    * are logged and the wait resumes. The loop also covers early wakeups: a notify after 5 ms of a
    * 20 ms settle leads to another wait of about 15 ms.
    */
   private synchronized void settle(long time) {
      long now = System.currentTimeMillis();
      long targSysTime = now + time;
      do {
         if (shouldEndHandling()) {
            return;
         }
         try {
            wait(targSysTime - now);
         } catch (InterruptedException e) {
            if (logger.isWarnEnabled()) {
               logger.warn("settle() interrupted.  Obj " + objId + ", elem " + cei.getElementSeqNo(), e);
            }
         }
         now = System.currentTimeMillis();
      } while (now < targSysTime);
   }

   /**
    * Called through the bridge when the background task is released, possibly from shutdown() on
    * another thread. It only signals the reader and wakes settle(), so that the handler's own
    * thread notices the stop and does the cleanup.
    */
   private void handlerBackgroundTaskReleased() {
      SourceAreaReader tmpReader = sourceAreaReader;
      if (tmpReader != null) {
         tmpReader.release();
         // Do not wait or close sourceAreaStream here because
         // background thread bridge calls this method on release.
         // Stream close will occur in cleanup() and stream close
         // is not waited here so that it won't block.
      }
      synchronized (this) {
         this.notifyAll(); // in case waiting in settle()
      }
   }

   /**
    * With no background task, as during the synchronous init() in handlePopulation or for a
    * handler built for an inbound element, stop requests cannot be seen and this returns false.
    */
   private boolean shouldEndHandling() {
      if (handlerBackgroundTask != null) {
         return handlerBackgroundTask.shouldEndTask();
      } else {
         // We have no way to indicate this.
         return false;
      }
   }

   /**
    * Background task used when the caller supplies none. It runs handle() through the bridge on a
    * worker thread and forwards stop and release requests to the handler.
    */
   private static class DefaultHandlerBackgroundTask extends WorkerBackgroundTask
               implements PopulationBackgroundTask
   {
      private String taskName;
      private PopulationBridge bridge;

      /**
       * The counter is read and incremented under the class lock, so two tasks created at once
       * never get the same value from one step. Names still cycle after 256 tasks because the
       * counter is a byte.
       */
      DefaultHandlerBackgroundTask() {
         byte counter;
         synchronized (DefaultHandlerBackgroundTask.class) {
            counter = bkgTaskCounter++;
         }
         this.taskName = "PopulationBackground-" + counter;
      }

      @Override
      public void setBridge(PopulationBridge bridge) {
         this.bridge = bridge;
      }

      @Override
      public PopulationBridge getBridge() {
         return bridge;
      }

      @Override
      public void progress() {
         // Do nothing since we don't manage timeout
      }

      @Override
      public boolean shouldEndTask() {
         return shouldStop();
      }

      @Override
      public void releaseTask() {
         release();
      }

      @Override
      public void waitTaskCompletion() {
         waitForThreadEnded();
      }

      /**
       * Runs the worker's own release first, then lets the handler stop its reader and wake from
       * settle().
       */
      @Override
      public void release() {
         super.release();
         bridge.taskReleased();
      }

      @Override
      protected String getName(Id id, String name) {
         return taskName;
      }

      @Override
      protected Logger getLogger() {
         return logger;
      }

      /**
       * Runs the whole population or monitoring on this worker thread, then closes the thread's
       * call context.
       */
      @Override
      protected final void execute(Id id, String name) {
         bridge.executePopulation();
         CallState.getCallContext().close();
      }
   }

   /**
    * Adapter that lets any task, default or supplied by the caller, call this handler's private
    * handle() and handlerBackgroundTaskReleased().
    */
   private class HandlerBackgroundTaskBridge implements PopulationBridge
   {
      @Override
      public void taskReleased() {
         handlerBackgroundTaskReleased();
      }

      @Override
      public void executePopulation() {
         handle();
      }
   }
}
