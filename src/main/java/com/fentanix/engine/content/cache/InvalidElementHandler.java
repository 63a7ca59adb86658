package com.fentanix.engine.content.cache;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.smm.PCH;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.content.FileDelete;
import com.fentanix.engine.gcd.GCDHelper;
import com.fentanix.engine.gcd.GCDObject;
import com.fentanix.engine.util.Logger;
import com.fentanix.pch.Event;
import com.fentanix.pch.Meter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;

/**
 * Handle an invalid element (or named file) in a cache area.
 */
class InvalidElementHandler {
  private static final Logger logger = Logger.getLogger(InvalidElementHandler.class,
                                                        SubSystem.ContentCache);

  private static long DELAY_GENERAL_RESCHEDULE = 1000;    // 1 seconds
  private static long DELAY_ERROR_RESCHEDULE   = 30000;   // 30 seconds
  private static long CONFIG_CHECK_INTERVAL    = 5000;    // 5 seconds
  
  private static int MAX_ERROR_RETRY_COUNT     = 10;
  private static int MAX_COMPLETION_ATTEMPTS   = 100;     // 100 * 1 second = ~100 seconds

  private static final int DEFAULT_MAX_TIMER_BACKGROUND_TASKS = 1;
  private static int maxTimerBackgroundTasks = ConfigValueLookup.getValueAsInt("Content.CacheInvalidElementTasks",
                                                                              DEFAULT_MAX_TIMER_BACKGROUND_TASKS);
    
  /**
   * Defaults are in milliseconds and can be overridden by configuration values read once at class
   * load.
   */
  private static long delayGeneralReschedule   = ConfigValueLookup.getValueAsLong("Content.CacheInvalidHandlerRescheduleDelay",
                                                                                  DELAY_GENERAL_RESCHEDULE);

  private static long delayErrorReschedule     = ConfigValueLookup.getValueAsLong("Content.CacheInvalidHandlerErrorRescheduleDelay",
                                                                                  DELAY_ERROR_RESCHEDULE);

  private static long configCheckInterval      = ConfigValueLookup.getValueAsLong("Content.CacheInvalidHandlerConfigCheckInterval",
                                                                                  CONFIG_CHECK_INTERVAL);

  private static int maxCompletionAttempts      = ConfigValueLookup.getValueAsInt("Content.CacheInvalidHandlerMaxAttempts",
                                                                                  MAX_COMPLETION_ATTEMPTS);

  private static int maxErrorRetryCount         = ConfigValueLookup.getValueAsInt("Content.CacheInvalidHandlerMaxErrorRetries",
                                                                                  MAX_ERROR_RETRY_COUNT);

  /**
   * The thread count of the timer is read once, when the class loads.
   */
  private static final CacheTimer tasksTimer = new CacheTimer(maxTimerBackgroundTasks);
  private final HandlerTimerTask handlerTimerTask = new HandlerTimerTask();

  /** True when handler actually executing. **/
  private volatile boolean active;

  /** True when handler schedule was canceled. **/
  private volatile boolean handlerCanceled;
  
  /** Element lock of element to handle, if applicable. **/
  private ElementManager.ElementLock elemLock;

  /** File name lock of element to handle, if applicable. **/
  private ElementManager.FileNameLock fileNameLock;
  
  /** Area GCD object of physical area. **/
  private GCDObject cacheAreaGCDObj;

  /** Physical area of the cache including in-memory objects. **/
  private PhysicalArea physArea;
  
  /** Retrieval name or null for named file. Only present with element. **/
  private String retrievalName;

  /** Expected directory of the named file, null for element until its file is renamed for scrubbing. **/
  private File namedFileDir;

  /** Directory of the target of the named file, null for element. **/
  private File targetDir;
  
  /** True when caller assumed element was owned exclusively. **/
  private boolean assumedOwned;

  /**
   * Last time when config checked to ensure region not going away.
   * Will be 0 only when never checked.
   */
  private long lastConfigCheckTime;
  
  /**
   * True when the associated site area is the same as this server's site area,
   * so that this server will process the delete file. This variable only has
   * a value when it is needed. Null otherwise.
   */
  private Boolean sameSiteArea;
  
  /**
   * Whether the buddy file existed when first checked.  Null before it is checked.
   */
  private Boolean buddyFileExists;
  
  /**
   * Checksum of the buddy file when first checked.  For compare the next time
   * to not handle if this element wasn't owned even if another process could update
   * the buddy file.  Only has value if buddy file existed on first check.
   */
  private byte[] buddyFileChecksum;

  /**
   * State of buddy file when first examined.  Only has value if buddy file existed
   * on first check and the buddy file was valid.
   */
  private int buddyFileState;
  
  /**
   * True when the element file belongs in the inbound directory, false when it belongs
   * in the content directory.  Null before it is first checked.
   */
  private Boolean elemFileInbound;
    
  /**
   * Whether element or named file existed on first attempt to check.  Null if not checked.
   */
  private Boolean elemOrNamedFileExists;  // true when file exists, false when it didn't
  /**
   * Only meaningful when elemOrNamedFileExists is true.
   */
  private long elemOrNamedFileLastMod;
  
  /**
   * First time handler was called.  If the time for checking before ownership exceeds,
   * then the element is taken over.
   */
  private long timeStartedChecking;

  /** Was file scrubbed? Don't have to try again in case of delete failures. **/
  private boolean scrubbed;

  /** Consecutive retry count when the handler has only error runs. **/
  private int errorRetryCount;

  /** Completion attempts when handler retries until it determines it is OK to take ownership. **/
  private int completionAttempts;

  /** Meter for the number of queued invalid element tasks. **/
  private static Meter pchInvalidElementQueueSize;

  
  // All private constructor, construct then schedule.
  
  /**
   * Startup tasks.
   */
  static void startup() {
    tasksTimer.startup();
  }
  
  /**
   * Shut down the timer of the handler tasks.
   */
  static synchronized void shutdown() {
    tasksTimer.shutdown();
  }
  
  /**
   * Handle an invalid element found during a transfer.
   * 
   * @param  cacheAreaGCDObj    Area GCD object for the cache.
   * @param  physArea           Physical area that has area status, number of open files, etc.
   * @param  objStoreId         Object store id of element.
   * @param  objId              Object id of element.
   * @param  seqNo              Sequence number of element.
   * @param  retrievalName      Element name.
   * @param  assumedOwned       True when element was assumed owned and we can take ownership.
   * @return true if we were able to schedule a background task to handle the invalid element.
   *         false if cannot or did not schedule a background task.
   */
  static boolean handleInvalidElement(GCDObject cacheAreaGCDObj, PhysicalArea physArea,
                                      Id objStoreId, Id objId, int seqNo, String retrievalName,
                                      boolean assumedOwned) {
    boolean handling = false;
    
    ElementKey elemKey = new ElementKey(objStoreId.getBytes(), objId.getBytes(), seqNo);
    ElementManager elemManager = physArea.getElementManager();
    ElementManager.ElementLock elemLock = elemManager.lockElement(elemKey);
    // A null lock means something else already holds this element. Nothing is scheduled and false
    // is returned.
    if (elemLock == null) {
      logger.traceDetail("Element already being handled, not handling as invalid element.");
    }
    else {
      handling = switchHandleInvalidElement(cacheAreaGCDObj, physArea, elemLock,
                                            retrievalName, assumedOwned);
    }
    
    return handling;
  }
  
  /**
   * Handle a disappeared or invalid element already locked.
   * 
   * @param  cacheAreaGCDObj    Area GCD object for the cache area.
   * @param  physArea           Object representing the physical area. 
   * @param  elemLock           Element lock, responsibility to release is taken.
   * @param  retrievalName      Element name.
   * @param  assumedOwned       True when element was assumed owned and we can take ownership.
   * @return true if we were able to schedule a background task to handle the element.
   *         false if cannot or did not schedule a background task.
   */
  static boolean switchHandleInvalidElement(GCDObject cacheAreaGCDObj, PhysicalArea physArea,
                                            ElementManager.ElementLock elemLock, String retrievalName,
                                            boolean assumedOwned) {
    boolean handling = false;
    
    try {
      elemLock.setAssociatedObject(null);   // timer task on this will do the work

      InvalidElementHandler handler = new InvalidElementHandler(cacheAreaGCDObj, physArea, elemLock, retrievalName,
                                                                null, null, null, assumedOwned);
      // A delay of 0 runs the handler as soon as a timer thread is free. When scheduling succeeds,
      // the handler owns the element lock and releases it when it finishes or is canceled.
      handling = tasksTimer.schedule(handler.handlerTimerTask, 0);
      if (handling) {
        // Cleared so the finally block does not release a lock the scheduled handler now holds.
        elemLock = null;
      }
    }
    finally {
      // Reached when scheduling returned false or threw. The lock is released here so it does not
      // stay held with no handler to free it.
      if (elemLock != null) {
        elemLock.release();
      }
      if (PCH.isRunning) {
        pchInvalidElementQueueSize.setValue(tasksTimer.size());
      }
    }
    
    return handling;
  }
  
  /**
   * Handle a disappeared or invalid named file.
   * 
   * @param  cacheAreaGCDObj    Area GCD object for the cache area.
   * @param  physArea           Object representing the physical area. 
   * @param  fileName           The name of the file to copy from the root directory.
   * @param  namedFileDir       The directory expected to contain the file.
   * @param  targetDir          The directory that contains the target of the named file,
   *                            when applicable.
   * @param  assumedOwned       True when element was assumed owned and we can take ownership.
   * @return true if we were able to schedule a background task to handle the named file.
   *         false if cannot or did not schedule a background task.
   */
  static boolean handleInvalidNamedFile(GCDObject cacheAreaGCDObj, PhysicalArea physArea,
                                        String fileName, File namedFileDir, File targetDir,
                                        boolean assumedOwned) {
    boolean handling = false;
    
    ElementManager elemManager = physArea.getElementManager();
    ElementManager.FileNameLock fileNameLock = elemManager.lockFileName(fileName);
    if (fileNameLock == null) {
      logger.traceDetail("File name already being handled, not handling as invalid element.");
    }
    else {
      handling = switchHandleInvalidNamedFile(cacheAreaGCDObj, physArea, fileNameLock,
                                              namedFileDir, targetDir, assumedOwned);
    }
    
    return handling;
  }

  /**
   * Handle a disappeared or invalid named file already locked.
   * 
   * @param  cacheAreaGCDObj    Area GCD object for the cache area.
   * @param  physArea           Object representing the physical area. 
   * @param  fileNameLock       File name lock.
   * @param  namedFileDir       The directory expected to contain the file.
   * @param  targetDir          The directory that contains the target of the named file,
   *                            when applicable.
   * @param  assumedOwned       True when element was assumed owned and we can take ownership.
   * @return true if we were able to schedule a background task to handle the named file.
   *         false if cannot or did not schedule a background task.
   */
  static boolean switchHandleInvalidNamedFile(GCDObject cacheAreaGCDObj, PhysicalArea physArea,
                                              ElementManager.FileNameLock fileNameLock, File namedFileDir,
                                              File targetDir, boolean assumedOwned) {
    boolean handling = false;
    
    try {
      InvalidElementHandler handler = new InvalidElementHandler(cacheAreaGCDObj, physArea, null, null,
                                                                fileNameLock, namedFileDir, targetDir, assumedOwned);
      handling = tasksTimer.schedule(handler.handlerTimerTask, 0);
      if (handling) {
        // Ownership of the file name lock passes to the scheduled handler.
        fileNameLock = null;
      }
    }
    finally {
      if (PCH.isRunning) {
        pchInvalidElementQueueSize.setValue(tasksTimer.size());
      }
      if (fileNameLock != null) {
        fileNameLock.release();
      }
    }
    
    return handling;
  }

  /**
   * Handle an invalid element with multiple extensions, using the retrieval name
   * derived from the first extension.  The element is not assumed owned.
   * 
   * @param  cacheAreaGCDObj    Area GCD object for the cache.
   * @param  physArea           Physical area that has area status, number of open files, etc.
   * @param  objStoreId         Object store id of element.
   * @param  objId              Object id of element.
   * @param  seqNo              Sequence number of element.
   * @param  multiExts          All file name extensions for the element.
   * @return true if we were able to schedule a background task to handle the invalid element.
   *         false if cannot or did not schedule a background task.
   */
  static boolean handleInvalidElement(GCDObject cacheAreaGCDObj, PhysicalArea physArea,
                                      Id objStoreId, Id objId, int seqNo,
                                      String[] multiExts) {
    // multiExts must have at least one entry; an empty array throws
    // ArrayIndexOutOfBoundsException.
    return handleInvalidElement(cacheAreaGCDObj, physArea, objStoreId, objId, seqNo,
                                CacheUtil.getShortRetrievalNameFromExtension(multiExts[0]),
                                false);
  }

  

  // private constructor used by the static handle methods above
  private InvalidElementHandler(GCDObject cacheAreaGCDObj, PhysicalArea physArea,
                                ElementManager.ElementLock elemLock, String retrievalName,
                                ElementManager.FileNameLock fileNameLock, File namedFileDir, File targetDir,
                                boolean assumedOwned) {
    // Exactly one of elemLock and fileNameLock is given. retrievalName is only allowed with an
    // element, namedFileDir is required for a named file, and targetDir is only allowed with a
    // named file.
    if (cacheAreaGCDObj == null || physArea == null) {
      throw new IllegalArgumentException();
    }
    else if (elemLock != null && fileNameLock != null) {
      throw new IllegalArgumentException();
    }
    else if (elemLock == null && fileNameLock == null) {
      throw new IllegalArgumentException();
    }
    else if (retrievalName != null && elemLock == null) {
      throw new IllegalArgumentException();
    }
    else if (fileNameLock != null && namedFileDir == null) {
      throw new IllegalArgumentException();
    }
    else if (targetDir != null && fileNameLock == null) {
      throw new IllegalArgumentException();
    }

    if (logger.isDetailTraceEnabled()) {
      if (elemLock != null) {
        logger.traceDetail("Handle invalid element: osId=" + elemLock.getObjectStoreId() + "; objId=" +
                           elemLock.getObjectId() + "; seqNo=" + elemLock.getSequenceNumber() +
                           "; elem name=" + retrievalName + "; assumed owned=" + assumedOwned);
      }
      else {
        logger.traceDetail("Handle invalid named file: name=" + fileNameLock.getFileName() +
                           "; assumed owned=" + assumedOwned);
      }
    }
    
    this.cacheAreaGCDObj = cacheAreaGCDObj;
    this.physArea = physArea;
    this.elemLock = elemLock;
    this.retrievalName = retrievalName;
    this.fileNameLock = fileNameLock;
    this.namedFileDir = namedFileDir;
    this.targetDir = targetDir;
    this.assumedOwned = assumedOwned;
    pchInvalidElementQueueSize = PCH.lookupMeterByServer("ContentCache", "Cache Invalid Element Queue Entries");
  }
    
  /** 
   * Handler invalid element, method of timer task.
   */
  private void handle() {
    logger.traceDetail("Executing timer task to handle invalid element.");
    
    boolean normalRun = false;
    long rescheduleDelay = 0;
    RandomAccessFile buddyFileRAF = null;
    FileLock buddyLock = null;
    File buddyFile = null;                     // hold across try block
    ElementManager.FileNameLock fileNameLock2 = null;
    BuddyFile buddyFileConts = null;
    boolean noCompletionAttempt = false;  // true when this run we're waiting and it shouldn't count
    int delMethod = 0;
    
    // Pairs with cancelHandler on the same monitor. Either the cancel comes first and this run
    // returns without touching the locks, or this run is marked active and the final synchronized
    // block releases the locks after the cancel.
    synchronized(this) {
      if (this.handlerCanceled) {
        logger.traceDetail("Handler has already been canceled.");
        return;
      }
      else {
        active = true;
      }
    }
    
    try {
      long curTime = System.currentTimeMillis();
      // Set only on the first run. The 15 second takeover window below is measured from here.
      if (this.timeStartedChecking == 0) {
        this.timeStartedChecking = curTime;
      }
      // The first run only sets the baseline. The first configuration check happens on a run more
      // than configCheckInterval later, for example more than 5 seconds after the first run with
      // the default.
      if (this.lastConfigCheckTime == 0) {
        this.lastConfigCheckTime = curTime;
      }
      
      // Check overall configuration of the cache area periodically
      if (curTime > this.lastConfigCheckTime + this.configCheckInterval) {
        // When the area is gone, not open, not operational or has a moved root, the handler ends
        // with no reschedule and releases its locks.
        logger.traceDetail("Invalid element handler checking configuration.");
        GCDObject gcdObj = null;
        try {
          gcdObj = GCDHelper.getObject(this.cacheAreaGCDObj.getId());
        }
        catch (EngineRuntimeException e) {
          logger.warn("Problem fetching area GCD object", e);
        }
        
        // status 0 is open
        if (gcdObj == null || CacheUtil.getCacheStatus(gcdObj) != 0 ||
            !physArea.isOperational() || 
            !physArea.getRootDirectoryPath().equals(CacheUtil.getRootDirectoryPath(gcdObj))) {
          logger.warn("Area GCD object is gone, area status not open, area not operational (maybe " +
                      "clearing) or the root directory changed, not handling invalid file.");
          normalRun = true;
          return;
        }
        // Later steps read the delete method and site id from the freshly fetched object.
        this.cacheAreaGCDObj = gcdObj;
        this.lastConfigCheckTime = curTime;
      }
      
      // Handle buddy file first
      // First time check for an element, use buddy file to track whether the element was taken over.
      if (elemLock != null) {
        buddyFile = getBuddyFile();
        try {
          // A missing buddy file leaves buddyFileRAF null, and the checks below treat that as
          // "buddy file absent".
          buddyFileRAF = new RandomAccessFile(buddyFile, "r");
        }
        catch (FileNotFoundException e) {
          // leave buddy null
        }
        
        if (buddyFileRAF != null) {
          buddyFileConts = new BuddyFile();
          buddyFileConts.load(buddyFileRAF, true);
        }
        
        // On later runs, any change from the first snapshot means another process took over the
        // element. Such a change is the buddy file appearing, disappearing or changing its
        // checksum. The handler then stops without deleting anything.
        if (this.buddyFileExists != null) {
          boolean ownedElsewhere = false;
          if (buddyFileRAF == null && buddyFileExists) {
            logger.traceDetail("Buddy file doesn't exist where it did before, not treating as invalid.");
            ownedElsewhere = true;
          }
          if (!ownedElsewhere && buddyFileRAF != null && !buddyFileExists) {
            logger.traceDetail("Buddy file exists where it didn't before, not treating as invalid.");
            ownedElsewhere = true;
          }
          // buddyFileConts is not null here, because buddyFileExists is true and the first check
          // already caught a missing file.
          if (!ownedElsewhere && buddyFileExists && !buddyFileConts.isChecksumEqual(buddyFileChecksum)) {
            logger.traceDetail("Buddy file checksum has changed, not treating element as invalid.");
            ownedElsewhere = true;
          }
          if (ownedElsewhere) {
            if (logger.isWarnEnabled() && assumedOwned) {
              logOwnedOverwrittenWarning();
            }
            normalRun = true;
            return;
          }
        }
        else {
          // First run: record the snapshot that later runs compare against.
          this.buddyFileExists = (buddyFileRAF != null);
          
          if (buddyFileExists) {
            this.buddyFileChecksum = new byte[buddyFileConts.getChecksumLength()];
            buddyFileConts.copyChecksum(this.buddyFileChecksum);
            if (buddyFileConts.isFileValid()) {
              // An invalid buddy file leaves buddyFileState at 0.
              this.buddyFileState = buddyFileConts.getState();
            }
            if ((retrievalName == null || retrievalName.length() == 0) && buddyFileConts.isFileValid() &&
                buddyFileConts.getRetrievalName() != null) {
              // The buddy file supplies the retrieval name only when the caller gave none or an
              // empty one.
              retrievalName = buddyFileConts.getRetrievalName();
            }
          }
          
          // Retrieval name could not be determined from the caller or the buddy file.
          if (logger.isWarnEnabled() && retrievalName == null) {
              logger.warn("Retrieval name is unknown and the buddy file is missing, invalid or has no retrieval name.");
          }

          // With no buddy file and no name, neither file can be located, so the handler finishes.
          if (!buddyFileExists && retrievalName == null) {
            logger.traceDetail("Buddy file does not exist and there is no retrieval name, " +
                               "nothing to do for invalid handling.");
            normalRun = true;
            return;
          }
        }
      }
      else {
        if (buddyFileExists == null) {
          // Named files have no buddy file. Setting FALSE keeps the unboxing checks below from
          // hitting null.
          buddyFileExists = Boolean.FALSE;
        }
      }
      
      // If both the buddy file and the element or named file are gone, there is nothing to do.
      // Otherwise track whether the file changed since the first check.
      File elemOrNamedFile = getElementOrNamedFile();
      // Null only for an element whose retrieval name is unknown or was cleared after its file was
      // handled. In that case only the buddy file is processed.
      if (elemOrNamedFile != null) {
        boolean exists = elemOrNamedFile.exists();
        if (!exists && !buddyFileExists) {
          logger.traceDetail("Buddy file and element file are both gone, nothing to do to handle as invalid.");
          if (logger.isWarnEnabled() && assumedOwned) {
            logOwnedOverwrittenWarning();
          }
          normalRun = true;
          return;
        }
    
        // Change tracking only guards a takeover. An element already assumed owned skips it.
        if (!assumedOwned) {
          long lastMod = elemOrNamedFile.lastModified();
          // File.lastModified returns 0 for a missing file or an I/O error. Treating 0 as absent
          // counts a file that vanished after exists() as gone.
          if (lastMod == 0) {
            exists = false;
          }
          
          if (this.elemOrNamedFileExists != null) {
            boolean ownedElsewhere = false;
            if (!exists && elemOrNamedFileExists) {
              logger.traceDetail("Element file doesn't exist where it did before, not treating as invalid.");
              ownedElsewhere = true;
            }
            if (!ownedElsewhere && exists && !elemOrNamedFileExists) {
              logger.traceDetail("Element file exists where it didn't before, not treating as invalid.");
              ownedElsewhere = true;
            }
            // A different timestamp means another process rewrote the file since the first check.
            if (!ownedElsewhere && elemOrNamedFileExists && (lastMod != elemOrNamedFileLastMod)) {
              logger.traceDetail("Element file last-modified time has changed, not treating as invalid.");
              ownedElsewhere = true;
            }
            if (ownedElsewhere) {
              if (logger.isWarnEnabled() && assumedOwned) {
                logOwnedOverwrittenWarning();
              }
              normalRun = true;
              return;
            }
          }
          else {
            this.elemOrNamedFileExists = exists;
            if (this.elemOrNamedFileExists) {
              this.elemOrNamedFileLastMod = lastMod;
            }
          }
        }
      }
      
      // When not owned, wait 15 seconds from the first check before taking ownership.
      if (!assumedOwned) {
        // Each wait is min(remaining, delayGeneralReschedule). For example, a first check at T
        // with the default 1000 ms delay runs about every second. At T+14.6 s it waits only the
        // remaining 400 ms, and it takes over at T+15 s.
        long timeCanTakeOver = this.timeStartedChecking + 15000;
        if (curTime < timeCanTakeOver) {
          final long delayRemaining = timeCanTakeOver - curTime;
          rescheduleDelay = delayRemaining;
          if (rescheduleDelay > this.delayGeneralReschedule) {
            rescheduleDelay = this.delayGeneralReschedule;
          }
          // Waiting runs do not count toward maxCompletionAttempts. They also reset the count in
          // the finally block.
          noCompletionAttempt = true;
          normalRun = true;       // everything OK but not time to take over yet
          return;
        }
        else {
          // Later runs skip both the change tracking and the waiting.
          this.assumedOwned = true;
        }
      }
      
      
      // Force the buddy file to the aborting state (4) when it is missing, invalid
      // or in a state other than 3 or 4.
      if (elemLock != null) {
        boolean forceToAborting = false;
        
        if (buddyFileRAF == null) {
          forceToAborting = true;
        }
        else if (!buddyFileConts.isFileValid()) {
          forceToAborting = true;
        }
        else if (buddyFileConts.getState() == 3 || 
                 buddyFileConts.getState() == 4) {
          // nothing to force
        }
        else {
          forceToAborting = true;
        }
        
        if (forceToAborting) {
          boolean created = false;
          if (buddyFileRAF == null) {
            logger.traceDetail("Attempting to create new buddy file that was missing.");
            // createNewFile is atomic. False means another process created the buddy file after it
            // was found missing, so the handler backs off.
            created = buddyFile.createNewFile();
            if (!created) {
              logger.warn("Buddy file was already created.");
              normalRun = true;
              return;
            }
            buddyFileRAF = new RandomAccessFile(buddyFile, "rw");
            buddyFileConts = new BuddyFile();
          }
          else {     // reopen for write
            // The write handle is opened before the read handle is closed. If the open fails,
            // buddyFileRAF still holds the old handle, which the finally block closes.
            RandomAccessFile newRaf = null;
            try {
              newRaf = new RandomAccessFile(buddyFile, "rw");
              buddyFileRAF.close();
              buddyFileRAF = newRaf;
              newRaf = null;
            }
            finally {
              if (newRaf != null) {
                CacheUtil.safeClose(newRaf);
              }
            }
          }
          logger.traceDetail("Attempting to take out lock of buddy file to abort.");
          // Blocks until an exclusive lock on the whole file is held. The contents are reloaded
          // under the lock because they may have changed since the unlocked read.
          buddyLock = buddyFileRAF.getChannel().lock();
          buddyFileConts.load(buddyFileRAF, false);
          
          // Did someone else beat us to the buddy file?
          if (!created && !buddyFileConts.isChecksumEqual(this.buddyFileChecksum)) {
            logger.warn("Buddy file is not the same after obtaining lock.  Not treating as invalid.");
            normalRun = true;
            return;
          }
          
          // Force the state to aborting
          buddyFileConts.setState(4);
          buddyFileConts.save(buddyFileRAF, false);
          // Refresh the snapshot to what this run just wrote. A later retry, for example after a
          // failed delete, then sees this handler's own write as the expected buddy file and not
          // as a takeover by another process.
          this.buddyFileExists = Boolean.TRUE;
          this.buddyFileChecksum = new byte[buddyFileConts.getChecksumLength()];
          buddyFileConts.copyChecksum(this.buddyFileChecksum);

          // Only the lock is released here. The file stays open until the buddy file is deleted
          // below.
          buddyLock.release();
          buddyLock = null;
        }
      }
      
      File deletingFile = null;
      
      // Now remove the element or named file
      if (elemOrNamedFile != null) {
        if (elemOrNamedFile.exists()) {
          // Captured now because, after a same-site rename, fileNameLock holds the deleting-name
          // lock even for an element.
          boolean wasElem = fileNameLock == null;
          
          // If we're supposed to scrub the file and it's in the same site area, rename it first
          // because we'll take a while to scrub it.  If associated site is different than ours
          // then just move it to the garbage collection directory.
          delMethod = CacheUtil.getDeleteMethod(this.cacheAreaGCDObj);
          // A file that an earlier run already scrubbed is deleted directly and not renamed again.
          if (delMethod == 0 || this.scrubbed) {
            logger.traceDetail("Invalid Element Handler deleting: " + elemOrNamedFile.getName());
            boolean succeeded = elemOrNamedFile.delete();
            if (!succeeded) {
              logger.warn("Unable to delete element file, will try later.");
              rescheduleDelay = this.delayGeneralReschedule;
              normalRun = true;
              return;
            }
            if (PCH.isRunning) {
              Event e = this.physArea.getPCHEventByGroup("Deletions", "All Elements Removed");
              e.recordEvent();
            }
            // Releasing the name lock, or clearing retrievalName for an element, makes
            // getElementOrNamedFile return null on a retry. The file is then not handled a second
            // time.
            if (fileNameLock != null) {
              fileNameLock.release();
              fileNameLock = null;
            }
            else this.retrievalName = null;
          }
          else {
            loadSameSiteArea();
            String deletingName = CacheUtil.getDeletingName(!this.sameSiteArea);
            if (logger.isDetailTraceEnabled()) {
              logger.traceDetail("Renaming element file to delete to " + deletingName);
            }
            if (this.sameSiteArea) {
              // Locking the deleting name keeps another handler from renaming onto the same name.
              // If it is already taken, the handler finishes with no reschedule.
              fileNameLock2 = this.physArea.getElementManager().lockFileName(deletingName);
              if (fileNameLock2 == null) {
                logger.warn("Deleting name to rename to is already in use.");
                normalRun = true;
                return;
              }
            }
            
            File fileToRename;
            if (this.sameSiteArea) {
              logger.traceDetail("Renamed file will be scrubbed by this server.");
              File renameDir;
              // For element file, rename it to the directory it belonged in (even if
              // we have it named inbound).  For named file, rename it to the directory it belonged in.
              if (fileNameLock != null) {
                if (this.targetDir != null) {
                  renameDir = this.targetDir;
                }
                else {
                  renameDir = this.namedFileDir;
                }
              }
              else {
                renameDir = getElementDirectory(this.elemLock.getObjectId());
              }
              fileToRename = new File(renameDir, deletingName);
              // Only a same-site rename is scrubbed and deleted by this run. A file moved to the
              // garbage directory is left for another server.
              deletingFile = fileToRename;    // delete what we set up as renamed
            }
            else {
              logger.traceDetail("Moving to garbage directory, will be scrubbed by another server.");
              File garbageDir = new File(CacheUtil.getGarbageDirPath(this.physArea.getRootDirectoryPath()));
              fileToRename = new File(garbageDir, deletingName);
            }
            
            boolean renamed = elemOrNamedFile.renameTo(fileToRename);
            if (!renamed) {
              logger.warn("Unable to rename file prior to scrubbing, will try later.");
              rescheduleDelay = this.delayGeneralReschedule;
              normalRun = true;
              return;
            }
            if (fileNameLock != null) {
              fileNameLock.release();
              fileNameLock = null;
            }
            else this.retrievalName = null;
            if (fileNameLock2 != null) {
              // The deleting-name lock moves into fileNameLock and stays held until the scrubbed
              // file is deleted or the handler gives up. Clearing fileNameLock2 keeps the finally
              // block from releasing it early.
              fileNameLock = fileNameLock2;
              fileNameLock2 = null;
              this.namedFileDir = fileToRename.getParentFile();
            }
          }
          
          // state 3 is completed
          if (wasElem && buddyFileConts.getState() == 3) {
            // Only an element whose buddy file was in the completed state (3) adjusts the area
            // counters.
            this.physArea.getCountersHolder().elementRemoved(buddyFileConts.getElementSize());
            if (PCH.isRunning) {
              Event e = this.physArea.getPCHEventByGroup("Deletions", "Completed Elements Removed");
              e.recordEvent();
            }
            if (logger.isDetailTraceEnabled()) {
              logger.traceDetail("Successfully deleted element of size: " +
                               buddyFileConts.getElementSize());
            }
          }
        }
        else {
          logger.traceDetail("Element file does not exist, no deletion necessary.");
          if (fileNameLock != null) {
            fileNameLock.release();
            fileNameLock = null;
          }
          else this.retrievalName = null;
        }
      }
      
      // The buddy file is removed only after the element file. If element removal fails, the run
      // returns before this point, and the buddy file, forced to aborting, stays as a marker for
      // the retry.
      if (buddyFileRAF != null) {
        logger.traceDetail("Invalid Element Handler deleting buddy file: " + buddyFile.getName());
        // Closed before deleting, because some platforms cannot delete an open file.
        buddyFileRAF.close();
        buddyFileRAF = null;
        boolean succeeded = buddyFile.delete();
        if (!succeeded) {
          logger.warn("Unable to delete buddy file, will try later.");
          rescheduleDelay = this.delayGeneralReschedule;
          normalRun = true;
          return;
        }
        this.buddyFileExists = Boolean.FALSE;
        // With elemLock cleared, releaseResources no longer acts on this element lock.
        this.elemLock.removeState();
        this.elemLock = null;
      }
      
      if (deletingFile != null) {
        FileDelete.scrubFile(deletingFile.getCanonicalPath(), delMethod, false);
        // Recorded so a later run deletes the renamed file without scrubbing it again.
        this.scrubbed = true;
        logger.traceDetail("Invalid Element Handler deleting scrubbed file: " + deletingFile.getName());
        boolean succeeded = deletingFile.delete();
        if (!succeeded) {
          logger.warn("Unable to delete element file after scrubbing, will try later.");
          rescheduleDelay = this.delayGeneralReschedule;
          normalRun = true;
          return;
        }
        if (PCH.isRunning) {
          Event e = this.physArea.getPCHEventByGroup("Deletions", "All Elements Removed");
          e.recordEvent();
        }
        // Here fileNameLock is the deleting-name lock taken before the rename.
        fileNameLock.release();
        fileNameLock = null;
      }
      
      logger.traceDetail("Completed all steps to remove invalid element.");
      normalRun = true;
    }
    catch (IOException e) {
      // normalRun stays false, so the finally block counts this as an error run. execute logs the
      // wrapped exception.
      throw new EngineRuntimeException(e, ExceptionCode.CONTENT_CACHE_INTERNAL_ERROR, null,
                                       ExceptionContext.CONTENT_CACHE_PROCESS_INVALID, null);
    }
    finally {
      // Non-null only when the run returned between locking the deleting name and handing the lock
      // over.
      if (fileNameLock2 != null) {
        fileNameLock2.release();
      }
      if (buddyLock != null) {
        CacheUtil.safeUnlock(buddyLock);
      }
      if (buddyFileRAF != null) {
        CacheUtil.safeClose(buddyFileRAF);
      }
      
      // Decide whether to reschedule.  Error runs are retried a limited number of times;
      // normal runs that still have work left are retried up to the maximum completion attempts.
      if (normalRun) {
        // Any normal run resets the count, so only consecutive error runs move toward
        // maxErrorRetryCount.
        this.errorRetryCount = 0;
        logger.traceDetail("InvalidElementHandler has normal run");
        // A normal run with delay 0 means the work is finished or there is nothing to do. The
        // locks are released below.
        if (rescheduleDelay != 0) {
          if (!noCompletionAttempt) {
            this.completionAttempts++;
            // With the defaults, 100 attempts at about 1 second each is roughly 100 seconds before
            // the handler gives up.
            if (this.completionAttempts >= maxCompletionAttempts) {
              logger.warn("Giving up after maximum number attempts to handle invalid element.");
              rescheduleDelay = 0;
            }
          }
          else {
            this.completionAttempts = 0;
            logger.traceDetail("This time through didn't count as a completion attempt.");
          }
        }
        else if (logger.isDetailTraceEnabled()) {
          logger.traceDetail("No further reschedules, handler finished.");
        }
      }
      else {   // had an error while running
        this.errorRetryCount++;
        if (logger.isDetailTraceEnabled()) {
          logger.traceDetail("InvalidElementHandler had error run, retries: " + this.errorRetryCount);
        }
        // With the defaults, 10 retries at 30 seconds each means about 5 minutes of failing runs
        // before giving up.
        if (this.errorRetryCount <= maxErrorRetryCount) {
          rescheduleDelay = this.delayErrorReschedule;
        }
        else if (logger.isWarnEnabled()) {
          logger.warn("Giving up after maximum error retries to handle invalid element.");
        }
      }
      
      if (rescheduleDelay != 0) {
        if (logger.isDetailTraceEnabled()) {
          logger.traceDetail("Reschedule delay: " + rescheduleDelay);
        }
        // The same task is rescheduled, so the locks stay held across runs.
        this.handlerTimerTask.reschedule(rescheduleDelay);
      }
      else {
        // The handler is finished or has given up, so both locks are released.
        releaseResources();
      }
      if (PCH.isRunning) {
        pchInvalidElementQueueSize.setValue(tasksTimer.size());
      }
      // A cancel that arrived while this run was active left the lock release to this block.
      // releaseResources nulls the fields it releases, so calling it again after line 854 does
      // nothing.
      synchronized(this) {
        if (this.handlerCanceled) {
          releaseResources();
        }
        this.active = false;
      }
    }
  }

  
  // Helper methods
  
  /**
   * Get element's subdirectory for an element slice.
   */
  private File getElementDirectory(Id objId) {
    return new File(CacheUtil.getElementDirPath(this.physArea.getRootDirectoryPath(),
                                                objId, this.physArea.getStakefile().getStructureType(),
                                                this.physArea.getStakefile().getDirectoriesPerLevel(),
                                                this.physArea.getStakefile().getBitsPerSlice()));                
  }
  
  /**
   * Get the buddy file for this element.
   */
  private File getBuddyFile() {
    return new File(CacheUtil.getBuddyFilePath(this.physArea.getRootDirectoryPath(),
                                               this.elemLock.getObjectStoreId(), this.elemLock.getObjectId(),
                                               this.elemLock.getSequenceNumber(),
                                               this.physArea.getStakefile().getStructureType(),
                                               this.physArea.getStakefile().getDirectoriesPerLevel(),
                                               this.physArea.getStakefile().getBitsPerSlice())); 
  }
  
  /**
   * Return element file for element, or the named file for named file.
   * Element may be in the content or inbound directory.  Returns null when
   * the retrieval name of an element is unknown.
   */
  private File getElementOrNamedFile() {
    File elemOrNamedFile = null;
    
    if (this.fileNameLock != null) {
      elemOrNamedFile = new File(this.namedFileDir, this.fileNameLock.getFileName());
    }
    else if (this.retrievalName != null) {
      if (this.elemFileInbound == null) {
        File inboundFile;
        
        // The buddy state alone decides the directory unless it is 4 or 5. State 3 selects the
        // content directory, and any other state, including 0 from an invalid file, selects the
        // inbound one.
        if (buddyFileExists && buddyFileState != 4
                            && buddyFileState != 5) {
          if (buddyFileState == 3) {
            this.elemFileInbound = Boolean.FALSE;
          }
          else {
            this.elemFileInbound = Boolean.TRUE;
          }
        }
        else {
          // Otherwise the inbound path is probed, and the content directory is assumed when no
          // inbound file exists.
          inboundFile = new File(CacheUtil.getInboundFilePath(this.physArea.getRootDirectoryPath(),
                                                              this.elemLock.getObjectStoreId(),
                                                              this.elemLock.getObjectId(),
                                                              this.elemLock.getSequenceNumber(),
                                                              this.retrievalName));
          if (inboundFile.exists()) {
            // The probed inbound file is returned directly. The decision is cached in
            // elemFileInbound for later runs.
            elemOrNamedFile = inboundFile;
            this.elemFileInbound = Boolean.TRUE;
          }
          else {
            this.elemFileInbound = Boolean.FALSE;
          }
        }
        
        if (logger.isDetailTraceEnabled()) {
          if (this.elemFileInbound) {
            logger.traceDetail("Element file to invalidate belongs in the inbound directory.");
          }
          else {
            logger.traceDetail("Element file to invalidate belongs in the content directory.");
          }
        }
      }
      
      if (elemOrNamedFile == null) {
        if (this.elemFileInbound) {
          elemOrNamedFile = new File(CacheUtil.getInboundFilePath(this.physArea.getRootDirectoryPath(),
                                                                  this.elemLock.getObjectStoreId(),
                                                                  this.elemLock.getObjectId(),
                                                                  this.elemLock.getSequenceNumber(),
                                                                  this.retrievalName));
        }
        else {
          elemOrNamedFile = new File(CacheUtil.getElementFilePath(this.physArea.getRootDirectoryPath(),
                                                                  this.elemLock.getObjectStoreId(),
                                                                  this.elemLock.getObjectId(),
                                                                  this.elemLock.getSequenceNumber(),
                                                                  this.retrievalName,
                                                                  this.physArea.getStakefile().getStructureType(),
                                                                  this.physArea.getStakefile().getDirectoriesPerLevel(),
                                                                  this.physArea.getStakefile().getBitsPerSlice()));
        }
      }
    }
    
    return elemOrNamedFile;
  }
  
  /**
   * Release any locks that are still held.
   */
  private void releaseResources() {
    if (fileNameLock != null) {
      fileNameLock.release();
      fileNameLock = null;
    }
    if (elemLock != null) {
      elemLock.release();
      elemLock = null;
    }
  }
  
  /**
   * Lazily load whether the associated site area is the same as this site area.
   */
  private void loadSameSiteArea() {
    if (sameSiteArea != null) {
      return;
    }
        
    Id serverSiteId = CacheUtil.safeGetServerSiteId();
    Id areaSiteId = CacheUtil.getSiteId(this.cacheAreaGCDObj);
    // Two null ids, or the same object, count as the same site. Exactly one null counts as a
    // different site.
    if (serverSiteId != areaSiteId &&
        (serverSiteId == null || areaSiteId == null || !serverSiteId.equals(areaSiteId))) {
      this.sameSiteArea = Boolean.FALSE;
    }
    else {
      this.sameSiteArea = Boolean.TRUE;
    }
  }
  
  /** 
   * Log warning when owned element was overwritten.
   */
  private void logOwnedOverwrittenWarning() {
    logger.warn("Element was assumed owned but overwritten by another process.");
  }
  
  /**
   * Cancel this handler, to do when the background task is cancelled.
   */
  private void cancelHandler() {
    synchronized(this) {
      this.handlerCanceled = true;
      // While a run is active, handle releases the locks in its final synchronized block.
      if (!this.active) {
        releaseResources();
      }
      // Wakes any thread waiting on this handler's monitor.
      this.notifyAll();
    }
  }
  

  // Private inner class
  
  /**
   * Simplify the code with this specific timer task implementation.
   */
  private class HandlerTimerTask extends CacheTimer.TimerTask {
    
    /**
     * Handle any task to do as a background task.
     */
    @Override
    void execute() {
      try {
        handle();
      }
      catch (Throwable t) {
        // Catching Throwable keeps a failing handler from ending the timer thread. The handle
        // finally block has already decided whether to reschedule.
        logger.error("Problem executing invalid element timed task.", t);  
      }
    }
    
    @Override
    protected void cancel() {
      super.cancel();
      cancelHandler();
    }
  }

}
