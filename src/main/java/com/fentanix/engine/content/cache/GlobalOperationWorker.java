package com.fentanix.engine.content.cache;

import com.fentanix.api.constants.CacheStatus;
import com.fentanix.api.constants.RefreshMode;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.constants.Constants;
import com.fentanix.apiimpl.core.ContentCacheAreaImpl;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.smm.PCH;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.content.FileContentAreaCreator;
import com.fentanix.engine.content.FileDelete;
import com.fentanix.engine.content.FileStoreUtil;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.gcd.GCDHelper;
import com.fentanix.engine.gcd.GCDObject;
import com.fentanix.engine.metadatacache.ClassInfo;
import com.fentanix.engine.metadatacache.ObjectStoreCache;
import com.fentanix.engine.retrieve.IndependentClassRetriever;
import com.fentanix.engine.tasks.TaskManager;
import com.fentanix.engine.tasks.WorkerBackgroundTask;
import com.fentanix.engine.util.Logger;
import com.fentanix.pch.Event;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.atomic.AtomicLong;

import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.UserTransaction;

/**
 * Performs the global operations of a content cache area: CREATE, CLEAR,
 * PRUNE and SWEEP.
 * <p>
 * Operation types as stored in the control files:
 * 0 none, 1 prune, 2 clear, 3 sweep, 4 create.
 * <p>
 * CREATE builds the whole area in one step.
 * CLEAR, PRUNE and SWEEP are granular: they work through each leaf-node
 * directory, each of which has its own granular control file that records
 * which server owns the directory and whether it is completed for the
 * current operation period.  For CLEAR, the inbound and outbound
 * directories are also cleared, by the owner of the global control file.
 * <p>
 * Coordination between servers happens through the global control file,
 * which is monitored (and, when owned, refreshed) by a ControlFileRefresher.
 * Each server visits the granular directories in its own random order, so
 * several servers can share the work of one operation.
 * <p>
 * Most of this class runs on the worker thread only;
 * {@link #configChange} may be called from other threads.
 */
public class GlobalOperationWorker extends WorkerBackgroundTask
{
    private static final Logger logger = Logger.getLogger(
        GlobalOperationWorker.class, SubSystem.ContentCache);

    /** Default for how recent a modification must be for a file to be left
     *  alone because others could still be working on it (15 minutes).
     *  Overridden by the com.fentanix.engine.ContentCacheConsiderOldTime
     *  system property. */
    private static final long CONSIDER_OLD_MILLIS = 15 * 60 * 1000;
    /** Default wait, for the CLEAR operation, between a granular directory
     *  reaching phase one and being cleared a second time (30 seconds).
     *  Overridden by the com.fentanix.engine.ClearContentCacheDelay
     *  system property. */
    private static final long PHASE_ONE_CLEAR_WAIT_PERIOD = 30 * 1000;

    /** Default time between sweeps (60 days).  Overridden by the
     *  com.fentanix.engine.ContentCacheSweepPeriod system property. */
    private static final long SWEEP_PERIOD_MILLIS = 60L * 24L * 3600L * 1000L;

    /** Each separate instance of this task has a distinct number.  */
    private static byte taskCounter = 0;

    /** The chosen task name distinguishing this particular
     *  instance.  Appears in logging. */
    private String taskName;

    /** Used to detect configuration parameters have changed while
     *  performing a global operation. */
    private AtomicLong configChgSeqNo;

    /** Latest configuration of the cache area, updated by configChange. */
    private volatile GCDObject cacheAreaGCDObj;
    /** Latest physical area, updated by configChange. */
    private volatile PhysicalArea physArea;

    private long phaseOneClearWaitPeriod;
    private long considerOldMilliseconds;
    /** Seconds to pause per granular directory when testing multi-server
     *  participation; 0 when not testing. */
    private int testMultiServerParticipationPause;

    /** The configuration and area data for the current operation. */
    private long operConfigChgSeqNoSeen;
    private GCDObject operCacheAreaGCDObj;
    private PhysicalArea operPhysArea;
    private long operCurrentAreaEpoch;
    private boolean operConfigDifferent;

    /** The visit order for the directories numbered 0 thru n, shuffled
     *  randomly.  A value of null indicates it must be recalculated. */
    private int[] dirVisitOrder;
    /** Number of leaf-node directories under one directory at each level
     *  above the last two, used to build relative directory paths.
     *  A null here indicates it must be recalculated. */
    private short[] totalDirsUnderLevels;
    /** One entry for each granular directory of the current
     *  granular operation, in visit order. */
    private GranularDirInfo[] granDirInfos;

    /** The global control file: held open until the operation
     *  completes, together with its contents. */
    private GlobalControlFileInfo globFileInfo;
    private GlobalControlFile globFileConts;
    private ControlFileRefresher ctlFileRefresher;

    /** Whether the global file is opened and whether we own it. */
    private static class GlobalControlFileInfo
    {
        private boolean owned;
        private boolean opened;
    }

    /** Information about a granular directory as we're working on it. */
    private static class GranularDirInfo
    {
        private int dirNum;
        private String dirPath;
        /**
         * Null until the file is seen valid. It is reset to null when the file becomes invalid.
         */
        private byte[] lastChecksum;
        /**
         * 0 until first seen in this operation. After that, the time a change to the file was last
         * observed, used for the 15-second takeover rule.
         */
        private long lastTimeSawUpdate;
        private boolean completed;
        private boolean pruneLRUListAvailable;
        private long sweepElements;
        private long sweepSize;
        private long timeSawPhaseOneClearComplete;
        /**
         * Starts at 0, which differs from any completed cycle, so the first sighting of phase one
         * always records a time.
         */
        private int clearCycleNumberSaw;
    }

    // Grouped private data for the phase of getting ownership of the
    // granular control file.
    private static class GranularControlFileInfo
    {
        private File file;
        private RandomAccessFile raf;
        /**
         * Held only while taking ownership and for the first save after it.
         */
        private FileLock lock;
        private boolean owned;
    }

    // Grouped private data for the phase of getting
    // the prune LRU file.
    private static class PruneLRUFileInfo
    {
        private File file;
        private RandomAccessFile raf;
    }

    /** Data about a single element pulled from its multiple files prior to pruning
     *  it. */
    private static class ElementFileInfo
    {
        private Id objStoreId;
        private Id objId;
        private int seqNo;
        /**
         * With multiExt set, several extensions joined by File.separator.
         */
        private String ext;
        private boolean multiExt;
        private boolean hasElemFile;
        /**
         * The newest last-modified time of the element files.
         */
        private long elemLastMod;
        private boolean hasBuddyFile;
        private long buddyLastMod;
        /**
         * Set by checkElementForSweep. Cleared when pruneElement deletes the element or hands it
         * on.
         */
        private boolean countForSweep;
        private long sweepSize;
        private long sweepPeriod;
    }

    /** Orders indexes into a list of ElementFileInfo by element last-modified
     *  time, oldest first. */
    private static class ElementFileInfoByIndexComparator implements Comparator
    {
        private ArrayList infos;

        private ElementFileInfoByIndexComparator(ArrayList infos)
        {
            this.infos = infos;
        }

        /**
         * The indexes are sorted instead of the infos, so the candidate lists stay lists of
         * indexes.
         */
        public int compare(Object o1, Object o2)
        {
            if (o1 == o2)
                return 0;
            int idx1 = ((Integer) o1).intValue();
            int idx2 = ((Integer) o2).intValue();
            ElementFileInfo info1, info2;
            info1 = (ElementFileInfo) infos.get(idx1);
            info2 = (ElementFileInfo) infos.get(idx2);
            if (info1.elemLastMod < info2.elemLastMod)
                return -1;
            else if (info1.elemLastMod > info2.elemLastMod)
                return 1;
            return 0;
        }
    }

    /** Construct a new GlobalOperationWorker for an operation that has
     *  already been decided on.
     * @param cacheAreaGCDObj the cache area configuration.
     * @param physArea the physical area.
     * @param globFileInfo information on the already-open global control file.
     * @param globFileConts the global control file contents as they were read.
     */
    private GlobalOperationWorker(GCDObject cacheAreaGCDObj,
        PhysicalArea physArea,
        GlobalControlFileInfo globFileInfo, GlobalControlFile globFileConts)
    {
        byte counter;
        synchronized (GlobalOperationWorker.class)
        {
            // The byte counter wraps from 127 to -128, so names are unique only across 256
            // consecutive instances.
            counter = taskCounter++;
        }
        this.taskName = "GlobalOperationWorker-" + counter;
        this.phaseOneClearWaitPeriod = getSystemPropertySecondsValueInMillis(
            "com.fentanix.engine.ClearContentCacheDelay", PHASE_ONE_CLEAR_WAIT_PERIOD);
        this.considerOldMilliseconds = getSystemPropertySecondsValueInMillis(
            "com.fentanix.engine.ContentCacheConsiderOldTime", CONSIDER_OLD_MILLIS);
        // Both the counter and the seen value start at -1. No configuration change is detected
        // until configChange is first called.
        this.configChgSeqNo = new AtomicLong(-1);
        this.cacheAreaGCDObj = cacheAreaGCDObj;
        this.physArea = physArea;
        init(-1, cacheAreaGCDObj, physArea, globFileInfo, globFileConts);
    }

    /** Re-initialize this task for an operation on an area.
     *  See the constructor for some parameter descriptions.
     * @param curConfigChgSeqNo the configuration sequence number to use to detect
     *   configuration changes while processing this operation.
     */
    private void init(long curConfigChgSeqNo, GCDObject curCacheAreaGCDObj,
        PhysicalArea curPhysArea, GlobalControlFileInfo globFileInfo,
        GlobalControlFile globFileConts)
    {
        this.operConfigChgSeqNoSeen = curConfigChgSeqNo;
        this.operCacheAreaGCDObj = curCacheAreaGCDObj;
        PhysicalArea oldPhysArea = this.operPhysArea;
        this.operPhysArea = curPhysArea;
        // Only the epoch is taken from the configuration. checkOperationConfig later compares new
        // configurations against it.
        this.operCurrentAreaEpoch = this.operCacheAreaGCDObj.getEpoch();
        String oldRootDirPath = null;
        if (oldPhysArea != null)
            oldRootDirPath = oldPhysArea.getRootDirectoryPath();
        String newRootDirPath = this.operPhysArea.getRootDirectoryPath();
        if (oldRootDirPath == null || !oldRootDirPath.equals(newRootDirPath))
        {
            // The visit order and the path counts are recomputed only when the root directory
            // changes. A reinitialized worker on the same root keeps its order.
            this.dirVisitOrder = null;
            this.totalDirsUnderLevels = null;
        }
        this.operConfigDifferent = false;
        this.globFileInfo = globFileInfo;
        this.globFileConts = globFileConts;
    }

    /** Check the work needed on the passed-in area.  If there is
     *  some work to be done, create and run a new GlobalOperationWorker
     *  and return it; otherwise return null.
     * @param curCacheAreaGCDObj the current configuration.
     * @param curPhysArea the physical area for the current configuration.
     * @param callingTask the caller, asked whether it should end while waiting.
     */
    static GlobalOperationWorker checkStartOperation(GCDObject curCacheAreaGCDObj,
        PhysicalArea curPhysArea, CallingTask callingTask)
    {
        // -1 is the initial configuration sequence number, and null means no existing worker.
        return checkStartOperation(-1, curCacheAreaGCDObj, curPhysArea, null, callingTask);
    }

    /* See the method of similar name.  An existing worker is re-initialized
     * instead of creating a new one. */
    private static GlobalOperationWorker checkStartOperation(long curConfigChgSeqNo,
        GCDObject curCacheAreaGCDObj, PhysicalArea curPhysArea, GlobalOperationWorker worker,
        CallingTask callingTask)
    {
        int opWanted;
        long pruneFromElems, pruneFromSize;
        // A new GlobalControlFileInfo is used for each call. The finally closes the file and gives
        // up ownership unless the file has been handed to the worker.
        GlobalControlFileInfo globFileInfo = new GlobalControlFileInfo();
        GlobalControlFile globFileConts = null;
        try
        {
            // Status 1: offline.
            if (CacheUtil.getCacheStatus(curCacheAreaGCDObj) == 1)
            {
                logger.traceDetail("Cache area is offline, not attempting any global operation.");
                return worker;
            }
            curPhysArea.verifyInitialized();
            opWanted = 0;
            pruneFromElems = pruneFromSize = 0;
            // Get the counters file to see whether a prune or sweep is wanted.
            CountersFile cntrsFileConts = curPhysArea.getCountersFileContents(false);
            if (CacheUtil.isPruningThresholdSurpassed(curCacheAreaGCDObj, cntrsFileConts))
            {
                opWanted = 1;
                pruneFromElems = cntrsFileConts.getElements();
                pruneFromSize = cntrsFileConts.getSize();
            }
            // A prune takes priority over a sweep.
            if (opWanted == 0 && cntrsFileConts != null)
            {
                boolean wantSweep = cntrsFileConts.isInSweep();
                if (!wantSweep)
                {
                    // A sweep is wanted once the sweep period has passed since the last one.
                    long sweepPeriodMillis = getSystemPropertySecondsValueInMillis(
                        "com.fentanix.engine.ContentCacheSweepPeriod", SWEEP_PERIOD_MILLIS);
                    // With the default of 60 days, a sweep is wanted once the last sweep is more
                    // than 5,184,000,000 ms old.
                    long timeSweepNeeded = System.currentTimeMillis() - sweepPeriodMillis;
                    wantSweep = cntrsFileConts.getLastSweep() < timeSweepNeeded;
                }
                if (wantSweep)
                {
                    wantSweep = curPhysArea.enterSweepPeriod(cntrsFileConts);
                    if (wantSweep)
                    {
                        // The counters file changed on entering the sweep period,
                        // so it must be read again.
                        cntrsFileConts = curPhysArea.getCountersFileContents(false);
                        if (cntrsFileConts.isInSweep())
                            opWanted = 3;
                    }
                }
            }
            if (logger.isDetailTraceEnabled())
            {
                if (opWanted != 0)
                    logger.traceDetail("Prior to reading control file, we want to do operation: " + opWanted);
            }
            globFileConts = new GlobalControlFile();
            // The result may differ from opWanted. It can be an existing CREATE or CLEAR, an
            // operation being joined, a CLEAR for an area in CLEARING status, or a mandatory
            // prune.
            opWanted = initialReadGlobalFileTakeOwnershipIfNecessary(opWanted,
                curCacheAreaGCDObj, curPhysArea, globFileInfo, globFileConts, worker, callingTask);
            if ((worker != null && worker.shouldStop())
                || callingTask != null && callingTask.shouldCallingTaskEnd())
            {
                return worker;
            }
            if (opWanted == 0)
            {
                // There is nothing to do.
                return worker;
            }
            // Only the owner writes the global control file. A joining server uses the contents
            // just read.
            if (globFileInfo.owned)
            {
                // An existing operation of the same type is taken over without starting a new one.
                // The period is left unchanged, so granular directories already completed in this
                // period stay completed.
                if (opWanted != globFileConts.getOperationType())
                {
                    startNewOperation(opWanted, globFileConts, curCacheAreaGCDObj,
                        curPhysArea, pruneFromElems, pruneFromSize, cntrsFileConts);
                }
                else
                {
                    if (logger.isDetailTraceEnabled())
                    {
                        logger.traceDetail("Taking over an existing operation of type " +
                            globFileConts.getOperationType());
                    }
                }
                globFileConts.setOperationOwned(true);
                // Save the configuration the operation was started for.
                globFileConts.setAreaId(curCacheAreaGCDObj.getId());
                globFileConts.setAreaEpoch(curCacheAreaGCDObj.getEpoch());
                curPhysArea.saveGlobalControlFile(globFileConts);
                // The lock was taken when the checksum matched, and it is released only after this
                // save.
                curPhysArea.unlockGlobalControlFile();
            }
            if (worker == null)
            {
                worker = new GlobalOperationWorker(curCacheAreaGCDObj, curPhysArea,
                    globFileInfo, globFileConts);
                TaskManager.runTask(worker, null, null);
            }
            else
            {
                worker.init(curConfigChgSeqNo, curCacheAreaGCDObj, curPhysArea,
                    globFileInfo, globFileConts);
            }
            if (worker != null)
            {
                // The worker now holds the control file, so the finally
                // must not clean it up.
                globFileInfo = null;
                globFileConts = null;
            }
            return worker;
        }
        finally
        {
            if (globFileInfo != null)
                cleanupGlobalControlFile(globFileInfo, globFileConts, curPhysArea);
        }
    }

    /** Retrieve an optional system property whose value
     *  indicates a number of seconds.
     * @param propEndName the full system property name.
     * @param defaultValue the default value in milliseconds.
     * @return if the specified property is present and a positive number,
     *   its seconds value converted to milliseconds; otherwise the default.
     */
    private static long getSystemPropertySecondsValueInMillis(String propEndName, long defaultValue)
    {
        long rtnVal = defaultValue;
        Properties sysprops = System.getProperties();
        String propVal = sysprops.getProperty(propEndName);
        if (propVal != null && propVal.length() != 0)
        {
            // Worked example: "90" gives 90,000 ms. "0", "-5" or "abc" log a warning and leave the
            // default. A non-number also logs the "less than 1" warning.
            int seconds = 0;
            try
            {
                seconds = Integer.parseInt(propVal);
            }
            catch (NumberFormatException e)
            {
                if (logger.isWarnEnabled())
                {
                    logger.warn("Value " + propVal + " specified for " +
                        propEndName + " system property is not a number."
                        , e);
                }
            }
            if (seconds < 1)
            {
                if (logger.isWarnEnabled())
                {
                    logger.warn("Value " + propVal + " specified for " +
                        propEndName + " system property is less than 1.");
                }
                seconds = 0;
            }
            if (seconds > 0)
            {
                if (logger.isDetailTraceEnabled())
                    logger.traceDetail("Using value " + propVal + " for " + propEndName);
                // Multiplying as a long keeps large second counts from overflowing int.
                rtnVal = ((long) seconds * 1000);
            }
        }
        return rtnVal;
    }

    /** Retrieve an optional system property whose value is a boolean,
     *  specified without its com.fentanix.engine. prefix.
     * @param propEndName rightmost part of the system property name, will
     *   have a prefix of com.fentanix.engine. concatenated to it.
     * @return the value that results (if the system property is missing
     *   or has no value, then false).
     */
    private static boolean getSystemPropertyBooleanValue(String propEndName)
    {
        boolean val = false;
        Properties sysprops = System.getProperties();
        String propVal = sysprops.getProperty("com.fentanix.engine." + propEndName);
        if (propVal != null && propVal.length() != 0)
            val = Boolean.valueOf(propVal).booleanValue();
        return val;
    }

    /** Close the global control file and make sure our ownership
     *  is given up and released.
     * @param globFileInfo the information about the global file.
     * @param globFileConts the global file contents, which will
     *   be saved if we own it.
     * @param curPhysArea the physical area.
     */
    private static void cleanupGlobalControlFile(GlobalControlFileInfo globFileInfo,
        GlobalControlFile globFileConts, PhysicalArea curPhysArea)
    {
        // A file that was never opened needs no cleanup.
        if (globFileInfo.opened)
        {
            if (globFileInfo.owned)
            {
                globFileConts.setOperationOwned(false);
                try
                {
                    curPhysArea.saveGlobalControlFile(globFileConts);
                }
                catch (Throwable t)
                {
                    logger.warn("Unable to save contents of global control file in cleaning up."
                        , t);
                }
                // Ownership is given up even if the save failed, and the file is always closed.
                globFileInfo.owned = false;
            }
            curPhysArea.closeGlobalControlFile();
            globFileInfo.opened = false;
        }
    }

    /** Determine whether it is time to do a mandatory initial prune to remove any elements
     *  that have exceeded their max-time-to-live: half of the max-time-to-live
     *  has passed since the last initial prune.
     * @param curCacheAreaGCDObj the configuration that is being processed.
     * @param globFileConts the control file that was read.
     */
    private static boolean isInitialPruneNeeded(GCDObject curCacheAreaGCDObj,
        GlobalControlFile globFileConts)
    {
        // The maximum time to live is in minutes. Example: 1440 minutes gives 86,400,000 ms, so a
        // mandatory prune is due when the last one is more than 12 hours old.
        long maxTTLMillis = CacheUtil.getMaximumTimeToLive(curCacheAreaGCDObj) *
            60L * 1000L;
        long timeInitialPruneNeeded = System.currentTimeMillis() - (maxTTLMillis / 2);
        return globFileConts.getLastInitialPrune() < timeInitialPruneNeeded;
    }

    /** Open and read the global control file, decide which operation to
     *  take part in, and take ownership of the file if the operation is
     *  to be started or taken over by us.
     * @param wantedOp the operation type the caller wants, or 0 if it
     *  only wants to join an operation in progress.
     * @param curCacheAreaGCDObj the current configuration for the area being worked.
     * @param curPhysArea the physical area being worked.
     * @param globFileInfo receives whether the file is opened and owned.
     * @param globFileConts used to read in the global control file's contents.
     * @param worker the existing worker, asked whether it should stop; may be null.
     * @param callingTask the caller, asked whether it should end; may be null.
     * @return the operation type that we will end up doing, or 0
     *   if there is none.
     */
    private static int initialReadGlobalFileTakeOwnershipIfNecessary(
        int wantedOp, GCDObject curCacheAreaGCDObj, PhysicalArea curPhysArea,
        GlobalControlFileInfo globFileInfo, GlobalControlFile globFileConts,
        GlobalOperationWorker worker, CallingTask callingTask)
    {
        int establishedOp;
        curPhysArea.openGlobalControlFile(wantedOp != 0);
        globFileInfo.opened = true;
        byte[] lastChecksum = null;
        do
        {
            establishedOp = 0;
            curPhysArea.readGlobalControlFile(globFileConts);
            // An area in CLEARING status (2) whose configuration is current
            // wants a CLEAR instead of the requested operation.
            int newWantedOp = wantedOp;
            if (CacheUtil.getCacheStatus(curCacheAreaGCDObj) == 2
                && isCacheAreaGCDObjectCurrent(curCacheAreaGCDObj, globFileConts))
            {
                newWantedOp = 2;
                logger.traceDetail("Based on current area GCDObject and control file, we want to do a CLEAR.");
            }
            // With nothing else wanted, a mandatory prune may be due.
            if (newWantedOp == 0)
            {
                if (isInitialPruneNeeded(curCacheAreaGCDObj, globFileConts))
                {
                    newWantedOp = 1;
                    logger.traceDetail("Based on control file, it is time for a mandatory pruning.");
                }
            }
            boolean takeOwnership = false;
            // Remember the checksum, to detect changes before we get the lock.
            lastChecksum = new byte[globFileConts.getChecksumLength()];
            globFileConts.copyChecksum(lastChecksum);
            if (globFileConts.getOperationType() == 4 || globFileConts.getOperationType() == 2)
            {
                // An existing CREATE or CLEAR is never overridden; take it
                // over only if nobody owns it.
                establishedOp = globFileConts.getOperationType();
                takeOwnership = !globFileConts.isOperationOwned();
                if (logger.isDetailTraceEnabled())
                {
                    if (takeOwnership)
                    {
                        logger.traceDetail("Taking over ownership of existing CREATE or CLEAR operation (" +
                            establishedOp + ")");
                    }
                    else
                    {
                        logger.traceDetail("Participating in existing CREATE or CLEAR operation (" +
                            establishedOp + ")");
                    }
                }
            }
            else
            {
                if (globFileConts.getOperationType() == 0)
                {
                    establishedOp = newWantedOp;
                    if (establishedOp != 0)
                    {
                        // No operation in progress: start ours.
                        takeOwnership = true;
                        if (logger.isDetailTraceEnabled())
                        {
                            logger.traceDetail("Taking over ownership to start new operation (" +
                                establishedOp + ")");
                        }
                    }
                }
                else
                    // Join an existing operation rather than start a new one,
                    // unless a CLEAR is wanted.
                {
                    if (globFileConts.isOperationOwned())
                    {
                        // When a CLEAR is wanted while another server owns a prune or sweep,
                        // establishedOp stays 0. Nothing is done this time, and the CLEAR waits
                        // for that operation to end or become unowned.
                        if (newWantedOp != 2)
                        {
                            establishedOp = globFileConts.getOperationType();
                            if (logger.isDetailTraceEnabled())
                            {
                                logger.traceDetail("Participating in existing operation (" + establishedOp +
                                    ")");
                            }
                        }
                        else
                        {
                            if (logger.isDetailTraceEnabled())
                            {
                                logger.traceDetail("Not participating in operation (" + globFileConts.getOperationType() +
                                    ") because it is time for a CLEAR.");
                            }
                        }
                    }
                    else
                    {
                        if (logger.isDetailTraceEnabled())
                        {
                            logger.traceDetail("Taking over ownership of operation (" + globFileConts.getOperationType() +
                                ")");
                        }
                        // A CLEAR replaces an unowned operation of another type. The caller then
                        // sees a type different from the file's and starts a new operation period
                        // for it.
                        if (newWantedOp == 2)
                        {
                            establishedOp = 2;
                            logger.traceDetail("Overriding the operation with CLEAR");
                        }
                        else
                        {
                            establishedOp = globFileConts.getOperationType();
                        }
                        takeOwnership = true;
                    }
                }
            }
            if (!takeOwnership)
            {
                // The file stays open but unlocked. It is only read while the operation is joined.
                return establishedOp;
            }
            // Lock the file and make sure it still has the contents we read.
            curPhysArea.lockGlobalControlFile();
            curPhysArea.readGlobalControlFile(globFileConts);
            // A matching checksum means nobody wrote the file between the unlocked read and the
            // lock. Only then is ownership claimed, and the lock stays held until the caller saves
            // and unlocks.
            if (globFileConts.isChecksumEqual(lastChecksum))
            {
                // Unchanged since the read before the lock, so it is ours.
                logger.traceDetail("Took ownership of global control file.");
                globFileInfo.owned = true;
                return establishedOp;
            }
            // Changed since first read, so try again.
            curPhysArea.unlockGlobalControlFile();
            logger.traceDetail("Global control file changed, need to check again.");
            if ((worker != null && worker.shouldStop())
                || callingTask != null && callingTask.shouldCallingTaskEnd())
            {
                return establishedOp;
            }
            try
            {
                // At least one of worker and callingTask must be non-null when a retry is needed,
                // because the wait synchronizes on one of them.
                Object waitObj = worker;
                if (waitObj == null)
                    waitObj = callingTask;
                synchronized (waitObj)
                {
                    waitObj.wait(50);
                }
            }
            catch (InterruptedException e)
            {
                logger.warn("Interrupted while waiting for global control file to become valid."
                    );
            }
        }
        while ((worker == null || !worker.shouldStop()) && (callingTask == null || !callingTask.shouldCallingTaskEnd()));
        return establishedOp;
    }

    /** Determine whether the area configuration is current compared to
     *  the area recorded in the control file.
     * @param curCacheAreaGCDObj the new configuration.
     * @param globFileConts the contents of the control
     *   file.
     * @return true if the cache area obj is current.
     */
    private static boolean isCacheAreaGCDObjectCurrent(GCDObject curCacheAreaGCDObj,
        GlobalControlFile globFileConts)
    {
        Id controlCacheAreaId = globFileConts.getAreaId();
        // No area recorded, or a different area: treat as current.
        if (controlCacheAreaId == null || !controlCacheAreaId.equals(curCacheAreaGCDObj.getId()))
            return true;
        // Same area: an epoch at least as new as the recorded one is current.
        if (curCacheAreaGCDObj.getEpoch() >= globFileConts.getAreaEpoch())
            return true;
        // An older epoch is treated as current once the control file
        // is more than 10 minutes old.
        return (System.currentTimeMillis() > globFileConts.getTimestamp() + (10 * 60 * 1000));
    }

    // Initialize the global file's contents for an operation we start.
    private static void startNewOperation(int opWanted, GlobalControlFile globFileConts,
        GCDObject curCacheAreaGCDObj, PhysicalArea curPhysArea,
        long pruneFromElems, long pruneFromSize, CountersFile cntrsFileConts)
    {
        if (opWanted == 2)
        {
            logger.traceDetail("Starting a new Clear operation.");
            globFileConts.setClearInboundDirComplete(false);
            globFileConts.setClearInboundDirPhaseOneComplete(false);
            globFileConts.setClearInboundDirCycleNumber(0);
            globFileConts.setClearOutboundDirComplete(false);
            globFileConts.setClearOutboundDirPhaseOneComplete(false);
            globFileConts.setClearOutboundDirCycleNumber(0);
            // A CLEAR drops the LRU lists, so the next prune after it does a full scan.
            globFileConts.setPruneLRUListsAvailable(false);
        }
        else
        {
            if (logger.isDetailTraceEnabled())
            {
                if (opWanted == 1)
                    logger.traceDetail("Starting new prune operation");
                else
                    logger.traceDetail("Starting new sweep operation");
            }
            double prunePercent = (100.0 - CacheUtil.getPruneAmount(curCacheAreaGCDObj)) / 100.0;
            long prunedLevelElems = (long) ((double) CacheUtil.getPruneThresholdElements(curCacheAreaGCDObj) *
                prunePercent);
            long prunedLevelSize = (long) ((double) CacheUtil.getPruneThresholdSize(curCacheAreaGCDObj) *
                prunePercent);
            // A sweep, or a mandatory prune started while the counters are under threshold,
            // arrives with pruneFrom values of 0. Both granular targets then stay 0, so only
            // faulty and expired elements are removed.
            long elemsToPrune = 0;
            long granElemsToPrune = 0;
            int totalDirs = CacheUtil.calcTotalDirs(curPhysArea.getStakefile()
                .getStructureType(), curPhysArea.getStakefile().getBitsPerSlice(),
                curPhysArea.getStakefile().getDirectoriesPerLevel());
            // Worked example: a prune amount of 20 gives prunePercent 0.8, and a threshold of
            // 10,000 elements gives a pruned level of 8,000. From 10,500 elements, 2,500 must go.
            // Over 256 directories that is 2,500 / 256 = 9, plus 1, so 10 per directory.
            if (pruneFromElems > prunedLevelElems)
            {
                elemsToPrune = pruneFromElems - prunedLevelElems;
                // Add one to ensure we don't round down to zero.
                granElemsToPrune = (elemsToPrune / totalDirs) + 1;
            }
            long sizeToPrune = 0;
            long granSizeToPrune = 0;
            if (pruneFromSize > prunedLevelSize)
            {
                sizeToPrune = pruneFromSize - prunedLevelSize;
                granSizeToPrune = (sizeToPrune / totalDirs) + 1;
            }
            globFileConts.setGranularElementsToPrune(granElemsToPrune);
            globFileConts.setGranularSizeToPrune(granSizeToPrune);
            if (globFileConts.isPruneLRUListsAvailable())
            {
                boolean initialPruneNeeded = isInitialPruneNeeded(curCacheAreaGCDObj
                    , globFileConts);
                // A sweep or a mandatory prune needs a full scan, so the
                // prune LRU lists are not used.
                if (opWanted == 3 ||
                    initialPruneNeeded)
                {
                    globFileConts.setPruneLRUListsAvailable(false);
                }
                else
                {
                    // Prune LRU lists are used for at most 24 hours after
                    // the last initial prune.
                    long timeToHonorLRU = System.currentTimeMillis() - (24 * 60 * 60 * 1000);
                    if (globFileConts.getLastInitialPrune() < timeToHonorLRU)
                        globFileConts.setPruneLRUListsAvailable(false);
                }
            }
            if (opWanted == 3)
            {
                // A sweep needs the counters for its sweep period.
                if (cntrsFileConts == null)
                    throw new IllegalStateException();
                globFileConts.setSweepPeriod(cntrsFileConts.getSweepPeriod());
                globFileConts.setSweepInitialDelayComplete(false);
            }
        }
        globFileConts.setOperationType(opWanted);
        // Bumping the period makes every granular control file that carries the old period number
        // count as not yet worked for this operation.
        globFileConts.setPeriod(globFileConts.getPeriod() + 1);
    }

    /** Notification to the worker that the configuration has changed.
     *  The current operation notices it through {@link #checkOperationConfig}.
     */
    synchronized void configChange(GCDObject newCacheAreaGCDObj, PhysicalArea newPhysArea)
    {
        if (logger.isDetailTraceEnabled())
        {
            logger.traceDetail("GlobalOperationWorker for area " + this.cacheAreaGCDObj.getId() +
                " notified of configuration change.");
        }
        // The sequence number is bumped before the new objects are stored. Readers that hold the
        // same lock see a matching set.
        this.configChgSeqNo.incrementAndGet();
        this.cacheAreaGCDObj = newCacheAreaGCDObj;
        this.physArea = newPhysArea;
    }

    // Implementation of WorkerBackgroundTask.
    protected void execute(Id id, String name)
    {
        long curConfigChgSeqNo;
        GCDObject curCacheAreaGCDObj;
        PhysicalArea curPhysArea;
        logger.traceDetail("Content cache GlobalOperationWorker starting");
        for (;;)
        {
            try
            {
                doGlobalOperation();
            }
            catch (Throwable t)
            {
                logger.error("Problem executing global operation", t);
                break;
            }
            // Only a configuration change leads to checking for
            // another operation.
            if (!operConfigDifferent || shouldStop())
                break;
            synchronized (this)
            {
                // The three values are read together under the lock, so the sequence number
                // matches the objects.
                curConfigChgSeqNo = this.configChgSeqNo.get();
                curCacheAreaGCDObj = this.cacheAreaGCDObj;
                curPhysArea = this.physArea;
            }
            try
            {
                checkStartOperation(curConfigChgSeqNo, curCacheAreaGCDObj
                    , curPhysArea, this, null);
            }
            catch (Throwable t)
            {
                logger.error("Problem checking for start of a new global operation"
                    , t);
                break;
            }
            // globFileConts is null when checkStartOperation found nothing to do.
            // doGlobalOperation's finally cleared it, and init was not called.
            if (shouldStop() || globFileConts == null)
            {
                break;
            }
            int nextOp = globFileConts.getOperationType();
            if (nextOp == 0)
            {
                // Nothing more to process for now.
                break;
            }
        }
        // Close the call context for this thread.
        CallState.getCallContext().close();
    }

    // Implementation of WorkerBackgroundTask.
    protected String getName(Id id, String name)
    {
        return this.taskName;
    }

    // Implementation of WorkerBackgroundTask.
    protected Logger getLogger()
    {
        return logger;
    }

    /** Top-level worker which processes the operation in globFileConts,
     *  whether or not we own the global control file.
     */
    private void doGlobalOperation()
    {
        int startingOp = 0;
        try
        {
            // The starting type is kept because endOwnedOperation resets the operation type to 0.
            // endProcessing and the end metrics still need the type that ran.
            startingOp = globFileConts.getOperationType();
            if (PCH.isRunning)
                recordPCHStartOperationMetrics();
            ctlFileRefresher = ControlFileRefresher.startRefresher(operPhysArea,
                globFileInfo.owned, globFileConts, operCacheAreaGCDObj.getId(), operCurrentAreaEpoch);
            if (isOperationGranularType())
                doGranularTypeGlobalOperation();
            else
                doWholeAreaTypeGlobalOperation();
            // On shutdown or a configuration change, the finally gives up
            // the control file so another run or server can continue.
            if (operConfigDifferent || shouldStop())
                return;
            // Take the latest contents from the refresher.
            globFileConts.copy(ctlFileRefresher.getReadonlyGlobalContents());
            // On this path the refresher has already finished. Clearing the reference skips the
            // shutdown in the finally.
            ctlFileRefresher = null;
            if (globFileInfo.owned)
            {
                endOwnedOperation();
                globFileInfo.owned = false;
            }
            endProcessing(startingOp);
            if (PCH.isRunning)
                recordPCHEndOperationMetrics(startingOp);
            operPhysArea.refreshCounters(0);
        }
        finally
        {
            if (ctlFileRefresher != null)
            {
                try
                {
                    if (shouldStop())
                    {
                        ctlFileRefresher.release();
                        ctlFileRefresher.waitForThreadEnded();
                    }
                    else
                        ctlFileRefresher.finishAndWait();
                }
                catch (Throwable t)
                {
                    logger.warn("Problem finishing the control file refresher while cleaning up."
                        , t);
                }
                // Ownership may have been gained or lost while the refresher ran. The cleanup then
                // gives up only what is still ours.
                globFileInfo.owned = ctlFileRefresher.isGlobalControlFileOwned();
                ctlFileRefresher = null;
            }
            // Close the file and release ownership.
            cleanupGlobalControlFile(globFileInfo, globFileConts, operPhysArea);
            globFileInfo = null;
            globFileConts = null;
        }
    }

    /** Check whether the configuration changed since last seen.  If the
     *  area epoch changed, the current operation is no longer valid when
     *  the root directory or the area status differs; otherwise the new
     *  epoch is taken over. */
    private void checkOperationConfig()
    {
        // Compared without the lock as a quick test. The values are then read again under the
        // lock.
        if (this.operConfigChgSeqNoSeen == this.configChgSeqNo.get())
            // Nothing to do!
            return;
        logger.traceDetail("Configuration change in the middle of an operation.");
        GCDObject newAreaGCDObj;
        PhysicalArea newPhysArea;
        synchronized (this)
        {
            this.operConfigChgSeqNoSeen = this.configChgSeqNo.get();
            newAreaGCDObj = this.cacheAreaGCDObj;
            newPhysArea = this.physArea;
        }
        if (newAreaGCDObj.getEpoch() != this.operCurrentAreaEpoch)
        {
            String oldRootDirPath = this.operPhysArea.getRootDirectoryPath();
            String newRootDirPath = newPhysArea.getRootDirectoryPath();
            int oldAreaStatus = CacheUtil.getCacheStatus(this.operCacheAreaGCDObj);
            int newAreaStatus = CacheUtil.getCacheStatus(newAreaGCDObj);
            // Only a change of root directory or area status ends the operation.
            // operConfigDifferent stays set until the next init.
            this.operConfigDifferent = !newRootDirPath.equals(oldRootDirPath) ||
                newAreaStatus != oldAreaStatus;
            if (!this.operConfigDifferent)
            {
                // Continue the current operation under the new epoch.
                this.operCurrentAreaEpoch = newAreaGCDObj.getEpoch();
                if (ctlFileRefresher != null)
                    ctlFileRefresher.setCurrentAreaEpoch(this.operCurrentAreaEpoch);
            }
        }
        if (logger.isDetailTraceEnabled() && this.operConfigDifferent)
        {
            logger.traceDetail("Configuration has changed to where current operation no longer valid."
                );
        }
    }

    /** Pause refreshing of the control file long enough to allow
     *  the caller to save the global control file's contents. */
    private void pauseControlFileRefresher()
    {
        ctlFileRefresher.pauseRefreshing();
        // Ownership can change while the refresher runs. Callers check the refresher before saving
        // with it paused.
        globFileInfo.owned = ctlFileRefresher.isGlobalControlFileOwned();
    }

    /** Wait until the ControlFileRefresher is finished, or until it owns the
     *  global control file, in which case it is told to finish.  Returns
     *  early on a configuration change or a stop request. */
    private void finishRefreshingIfGlobalFileOwnedAndWait()
    {
        for (;;)
        {
            checkOperationConfig();
            if (operConfigDifferent)
                return;
            if (shouldStop())
                return;
            if (ctlFileRefresher.isFinished())
                break;
            // When the refresher gains ownership while we wait, it is told to finish, and this
            // server ends the operation.
            if (ctlFileRefresher.isGlobalControlFileOwned())
            {
                ctlFileRefresher.finishAndWait();
                break;
            }
            // Wait for either ownership or completion.
            synchronized (this)
            {
                try
                {
                    this.wait(200);
                }
                catch (InterruptedException e)
                {
                    logger.warn("Thread interrupted waiting for refresher to own global control file" +
                        " or to be finished."
                        , e);
                }
            }
        }
        // The caller's end processing depends on whether we own the file now.
        globFileInfo.owned = ctlFileRefresher.isGlobalControlFileOwned();
    }

    // Handle a global operation that is done for the whole area at once.
    // Only the owner of the global control file does the work.
    private void doWholeAreaTypeGlobalOperation()
    {
        // Wait for the operation to either become ours or finish.
        while (!ctlFileRefresher.isGlobalControlFileOwned())
        {
            checkOperationConfig();
            if (operConfigDifferent)
                return;
            if (shouldStop())
                return;
            if (ctlFileRefresher.isFinished())
                break;
            synchronized (this)
            {
                try
                {
                    this.wait(200);
                }
                catch (InterruptedException e)
                {
                    logger.warn("Thread interrupted waiting for single operation to complete."
                        , e);
                }
            }
        }
        checkRefresherNotEndedEarly();
        // Only the owner builds the area. Other servers just wait for the refresher to finish.
        if (ctlFileRefresher.isGlobalControlFileOwned())
        {
            processWholeArea();
            checkRefresherNotEndedEarly();
        }
        finishRefreshingIfGlobalFileOwnedAndWait();
    }

    private boolean isOperationGranularType()
    {
        // Every type other than CREATE is handled granularly.
        return globFileConts.getOperationType() != 4;
    }

    // Handle a global operation that works through each granular directory.
    private void doGranularTypeGlobalOperation()
    {
        int i;
        beforeProcessingGranularDirectories();
        if (ctlFileRefresher.isFinished())
        {
            checkRefresherNotEndedEarly();
            return;
        }
        if (operConfigDifferent || shouldStop())
            return;
        // To facilitate some tracing and testing.
        testMultiServerParticipationPause = 0;
        boolean testMultiServerParticipation = getSystemPropertyBooleanValue(
            "testMultiServerParticipation");
        if (testMultiServerParticipation)
        {
            logger.traceDetail("Putting additional pause in between each granular directory" +
                " to encourage multi-server participation in the operation.");
            if (ctlFileRefresher.isGlobalControlFileOwned())
            {
                logger.traceDetail("Since this server owns the operation, starting with a pause of 5 seconds, reduced to 1.");
                // The owner starts at 5 seconds and the pause drops by one per directory, down to
                // 1.
                testMultiServerParticipationPause = 5;
            }
            else
            {
                logger.traceDetail("The pause is 1 second for each directory.");
                testMultiServerParticipationPause = 1;
            }
        }
        if (dirVisitOrder == null)
        {
            loadDirectoryVisitOrder(operPhysArea.getStakefile().getStructureType(),
                operPhysArea.getStakefile().getBitsPerSlice(), operPhysArea.getStakefile()
                .getDirectoriesPerLevel());
        }
        // Per-directory state starts fresh for each operation, even when the visit order is
        // reused.
        granDirInfos = new GranularDirInfo[dirVisitOrder.length];
        for (int iGranDir = 0; iGranDir < granDirInfos.length; iGranDir++)
        {
            granDirInfos[iGranDir] = new GranularDirInfo();
            granDirInfos[iGranDir].dirNum = dirVisitOrder[iGranDir];
            // Example: root R and relative path C3/C12 give R/content/C3/C12.
            granDirInfos[iGranDir].dirPath = operPhysArea.getRootDirectoryPath() + File.separator +
                "content" + File.separator + getDirectoryNumberRelativePath(
                dirVisitOrder[iGranDir], operPhysArea.getStakefile()
                .getStructureType(), operPhysArea.getStakefile().getBitsPerSlice(),
                operPhysArea.getStakefile().getDirectoriesPerLevel());
        }
        GranularControlFile inboundGranCtrlConts = null;
        GranularControlFile outboundGranCtrlConts = null;
        GranularDirInfo inboundGranDirInfo = null;
        GranularDirInfo outboundGranDirInfo = null;
        if (isInboundAndOutboundDirectoriesGranularProcessed())
        {
            // CLEAR processing, initialize the special inbound and
            // outbound directories for later.
            inboundGranCtrlConts = new GranularControlFile();
            outboundGranCtrlConts = new GranularControlFile();
            inboundGranDirInfo = new GranularDirInfo();
            inboundGranDirInfo.dirPath = CacheUtil.getInboundDirPath(operPhysArea.getRootDirectoryPath());
            outboundGranDirInfo = new GranularDirInfo();
            outboundGranDirInfo.dirPath = CacheUtil.getGarbageDirPath(operPhysArea.getRootDirectoryPath());
        }
        int granDirsCompleted = 0;
        for (;;)
        {
            boolean anyDirsProcessed = false;
            // One pass through all of the granular directories in visit order.
            for (i = 0; i < granDirInfos.length && granDirsCompleted < granDirInfos.length
                && !ctlFileRefresher.isFinished(); i++)
            {
                checkOperationConfig();
                if (operConfigDifferent)
                    return;
                if (shouldStop())
                    return;
                GranularDirInfo granDirInfo = granDirInfos[i];
                if (granDirInfo.completed)
                    continue;
                // False when another server owns the directory or a CLEAR directory must still
                // wait.
                boolean processed = processGranularDirectory(granDirInfo);
                if (granDirInfo.completed)
                    granDirsCompleted++;
                if (!anyDirsProcessed)
                    anyDirsProcessed = processed;
            }
            if (ctlFileRefresher.isFinished())
                break;
            checkOperationConfig();
            if (operConfigDifferent)
                return;
            if (shouldStop())
                return;
            // Only the owner of the global control file clears these two directories. Their state
            // is kept in the global control file rather than in a granular file.
            if (inboundGranCtrlConts != null)
            {
                // Process the special inbound and then the outbound directory.
                boolean inbound = true; // false == outbound
                do
                {
                    GranularControlFile granCtrlConts;
                    GranularDirInfo granDirInfo;
                    if (inbound)
                    {
                        granCtrlConts = inboundGranCtrlConts;
                        granDirInfo = inboundGranDirInfo;
                    }
                    else
                    {
                        granCtrlConts = outboundGranCtrlConts;
                        granDirInfo = outboundGranDirInfo;
                    }
                    if (!granDirInfo.completed)
                    {
                        if (logger.isDetailTraceEnabled())
                        {
                            if (inbound)
                                logger.traceDetail("Processing inbound directory.");
                            else
                                logger.traceDetail("Processing oubound directory.");
                        }
                        pullInboundOrOutboundGranDirFields(inbound, ctlFileRefresher.getReadonlyGlobalContents()
                            , granCtrlConts, granDirInfo);
                        if (granCtrlConts.isOwned())
                        {
                            processGranularDirectoryOperation(granCtrlConts, granDirInfo);
                            checkRefresherNotEndedEarly();
                            if (operConfigDifferent || shouldStop())
                                return;
                            long curTime = System.currentTimeMillis();
                            setAfterOperationGranularFields(granCtrlConts, granDirInfo, curTime);
                            // The refresher is paused so that this save and its refreshes do not
                            // overlap. It then continues with the updated contents.
                            pauseControlFileRefresher();
                            checkRefresherNotEndedEarly();
                            // Update a working copy of the global contents
                            // while the refresher is paused.
                            GlobalControlFile tempGlobFileConts = new GlobalControlFile();
                            tempGlobFileConts.copy(ctlFileRefresher.getReadonlyGlobalContents()
                                );
                            pushInboundOrOutboundGranDirFields(inbound, tempGlobFileConts, granCtrlConts
                                );
                            operPhysArea.saveGlobalControlFile(tempGlobFileConts);
                            ctlFileRefresher.continueRefreshing(tempGlobFileConts);
                            checkRefresherNotEndedEarly();
                            anyDirsProcessed = true;
                        }
                        if (ctlFileRefresher.isFinished())
                            break;
                        checkOperationConfig();
                        if (operConfigDifferent)
                            return;
                        if (shouldStop())
                            return;
                    }
                    // The loop starts on inbound, flips to outbound and continues, then flips back
                    // and ends. Each of the two is handled at most once per pass.
                    inbound = !inbound;
                }
                while (!inbound);
                if (ctlFileRefresher.isFinished())
                    break;
            }
            // Done when all of the granular directories, and the inbound and
            // outbound directories if present, are completed.
            boolean allComplete = (granDirsCompleted == granDirInfos.length);
            if (allComplete && inboundGranDirInfo != null)
            {
                allComplete = inboundGranDirInfo.completed && outboundGranDirInfo.completed;
            }
            if (allComplete)
            {
                break;
            }
            // Progress starts the next pass at once. Otherwise a 100 ms pause keeps the loop from
            // spinning, for example while CLEAR directories wait out their delay.
            if (anyDirsProcessed)
                continue;
            // Nothing could be processed this pass; pause briefly before the next.
            synchronized (this)
            {
                try
                {
                    this.wait(100);
                }
                catch (InterruptedException e)
                {
                    logger.warn("Interrupted while pausing between runs processing the granular directories."
                        , e);
                }
            }
            if (ctlFileRefresher.isFinished())
                break;
            checkOperationConfig();
            if (operConfigDifferent)
                return;
            if (shouldStop())
                return;
        }
        checkRefresherNotEndedEarly();
        finishRefreshingIfGlobalFileOwnedAndWait();
    }

    /** Throw if the ControlFileRefresher finished while we still own the
     *  global control file, or finished without the global operation
     *  having changed. */
    private void checkRefresherNotEndedEarly()
    {
        // A refresher that has finished is accepted only when we do not own the file and the
        // global operation has changed. A finish while owning, or while the operation is
        // unchanged, raises an error.
        if (!ctlFileRefresher.isFinished() || (!ctlFileRefresher.isGlobalControlFileOwned()
            && ctlFileRefresher.isGlobalOperationDiffers()))
            // Still working, or finished because another operation took over.
            return;
        if (ctlFileRefresher.isGlobalControlFileOwned())
            throw new EngineRuntimeException(ExceptionCode.CONTENT_CACHE_INTERNAL_ERROR,
                null, ExceptionContext.CONTENT_CACHE_LOST_GLOBAL_OWNERSHIP, null);
        throw new EngineRuntimeException(ExceptionCode.CONTENT_CACHE_INTERNAL_ERROR,
            null, ExceptionContext.CONTENT_CACHE_MONITOR_GLOBAL, null);
    }

    /** Build a random order in which to visit the leaf-node directories,
     *  so that different servers tend to start on different directories,
     *  and the directory counts used to build their relative paths. */
    private void loadDirectoryVisitOrder(int structType, int bitsPerSlice, int dirsPerLevel)
    {
        int totalDirs = CacheUtil.calcTotalDirs(structType, bitsPerSlice, dirsPerLevel);
        ArrayList dirNumsToChoose = new ArrayList(totalDirs);
        int i;
        for (i = 0; i < totalDirs; i++)
            dirNumsToChoose.add(Integer.valueOf(i));
        // The generator is unseeded, so each worker and each server gets its own visit order.
        Random r = new Random();
        // Keep removing the directory number from some randomly chosen spot, and
        // put it into our accumulator array until it is full.
        int[] accumDirNums = new int[totalDirs];
        int accumPos = 0;
        // Each step removes a random remaining number. The last one is left over, so totalDirs
        // must be at least 1.
        for (i = totalDirs; i > 1; i--)
        {
            int pos = r.nextInt(i);
            Integer dirNumInteger = (Integer) dirNumsToChoose.remove(pos);
            int dirNum = dirNumInteger.intValue();
            accumDirNums[accumPos++] = dirNum;
        }
        // And the leftover one.
        Integer dirNumInteger = (Integer) dirNumsToChoose.get(0);
        int dirNum = dirNumInteger.intValue();
        accumDirNums[accumPos] = dirNum;
        short[] calcTotalDirsUnderLevels = null;
        int levels = FileStoreUtil.getLevels(structType, bitsPerSlice);
        if (levels > 2)
        {
            // Worked example: with 4 levels and 16 directories per level, the array has 2 entries.
            // It gets [1] = 16 × 16 = 256 and [0] = 256 × 16 = 4096.
            calcTotalDirsUnderLevels = new short[levels - 2];
            short dirsUnderLevel = (short) dirsPerLevel;
            for (i = levels - 2; i > 0; i--)
            {
                // The product is kept in a short, so dirsPerLevel to the power levels − 1 must not
                // exceed 32767.
                dirsUnderLevel *= (short) dirsPerLevel;
                calcTotalDirsUnderLevels[i - 1] = dirsUnderLevel;
            }
        }
        this.dirVisitOrder = accumDirNums;
        this.totalDirsUnderLevels = calcTotalDirsUnderLevels;
    }

    /** Build the relative path ("C5/C8" etc.) for a given directory number.
     * @return the path.
     */
    private String getDirectoryNumberRelativePath(int dirNum, int structType,
        int bitsPerSlice, int dirsPerLevel)
    {
        int levels = FileStoreUtil.getLevels(structType, bitsPerSlice);
        StringBuffer sb = new StringBuffer();
        // With two levels or fewer, totalDirsUnderLevels is null and is not used.
        if (levels > 2)
        {
            for (int i = 0; i < (levels - 2); i++)
            {
                // Worked example with the counts above: 5000 / 4096 = 1 gives C1, remainder 904;
                // 904 / 256 = 3 gives C3, remainder 136; 136 / 16 = 8 gives C8, remainder 8 gives
                // C8. The path is C1/C3/C8/C8.
                int dirAtLevel = dirNum / this.totalDirsUnderLevels[i];
                sb.append("C" + dirAtLevel + File.separator);
                dirNum -= (dirAtLevel * this.totalDirsUnderLevels[i]);
            }
        }
        if (levels > 1)
        {
            int dirAtLevel = dirNum / dirsPerLevel;
            sb.append("C" + dirAtLevel + File.separator);
            dirNum -= (dirAtLevel * dirsPerLevel);
        }
        sb.append("C" + dirNum);
        return sb.toString();
    }

    /** Process one granular directory if we can take ownership of its
     *  granular control file.
     * @return true if the directory was processed.
     */
    private boolean processGranularDirectory(GranularDirInfo granDirInfo)
    {
        if (logger.isDetailTraceEnabled())
            logger.traceDetail("Processing granular directory number " + granDirInfo.dirNum);
        GranularControlFileInfo granFileInfo = new GranularControlFileInfo();
        GranularControlFile granFileConts = null;
        boolean granFileRefreshing = false;
        try
        {
            granFileConts = new GranularControlFile();
            readGranularFileTakeOwnershipIfNecessary(granDirInfo, granFileInfo, granFileConts);
            if (!granFileInfo.owned)
            {
                return false;
            }
            if (ctlFileRefresher.isFinished() || shouldStop())
            {
                return false;
            }
            granFileConts.setOwned(true);
            // A file from an earlier period is reset before it is worked.
            if (granFileConts.getPeriodNumber() != globFileConts.getPeriod())
            {
                setInitialPeriodGranularFields(granFileConts);
            }
            // The owned flag and the period fields are saved while the lock is still held. After
            // the lock is released, ownership is shown only by the file contents.
            granFileConts.save(granFileInfo.raf, false);
            // Ownership is now recorded in the file, so the lock can go.
            granFileInfo.lock.release();
            granFileInfo.lock = null;
            if (ctlFileRefresher.isFinished() || shouldStop())
            {
                return false;
            }
            // The ControlFileRefresher keeps the granular file refreshed while
            // this thread does the work; stopGranularFileRefreshingAndWait
            // must be called afterwards.
            ctlFileRefresher.startGranularFileRefreshing(granFileInfo.raf, granFileConts
                );
            granFileRefreshing = true;
            // Test mode only: pause to give other servers a chance to join.
            if (testMultiServerParticipationPause != 0)
            {
                if (logger.isDetailTraceEnabled())
                {
                    logger.traceDetail("For testing purposes pausing " + testMultiServerParticipationPause
                        + " seconds to encourage multi-server participation.");
                }
                synchronized (this)
                {
                    try
                    {
                        this.wait(testMultiServerParticipationPause * 1000L);
                    }
                    catch (InterruptedException e)
                    {
                        logger.warn("Interrupted waiting for test pause to encourage multi-server participation"
                            , e);
                    }
                }
                // Reduce the pause for each directory, down to 1 second.
                if (testMultiServerParticipationPause > 1)
                    testMultiServerParticipationPause--;
            }
            processGranularDirectoryOperation(granFileConts, granDirInfo);
            // Returning leaves refreshing on. The finally stops it and saves the file as not
            // owned.
            if (operConfigDifferent)
                return false;
            if (ctlFileRefresher.isFinished() || shouldStop())
                return false;
            // Refreshing stops before the final save, so the completed state written next is the
            // last write to the file.
            ctlFileRefresher.stopGranularFileRefreshingAndWait();
            granFileRefreshing = false;
            long curTime = System.currentTimeMillis();
            setAfterOperationGranularFields(granFileConts, granDirInfo, curTime);
            granFileConts.setOwned(false);
            granFileConts.save(granFileInfo.raf, true);
            // Remembering the time and checksum of our own final save means a later visit counts a
            // change only if someone else wrote the file.
            granDirInfo.lastTimeSawUpdate = curTime;
            granDirInfo.lastChecksum = new byte[granFileConts.getChecksumLength()];
            granFileConts.copyChecksum(granDirInfo.lastChecksum);
            // Cleared so the finally does not save the file a second time.
            granFileInfo.owned = false;
            return true;
        }
        catch (IOException e)
        {
            throw new EngineRuntimeException(e, ExceptionCode.CONTENT_CACHE_INTERNAL_ERROR,
                null, ExceptionContext.CONTENT_CACHE_PROCESS_DIRECTORY, new Object[] { granDirInfo.dirPath
                });
        }
        finally
        {
            // On a stop request, granular refreshing is not stopped here. doGlobalOperation's
            // cleanup releases the whole refresher instead.
            if (granFileRefreshing && !shouldStop())
            {
                try
                {
                    ctlFileRefresher.stopGranularFileRefreshingAndWait();
                }
                catch (Throwable t)
                {
                    logger.warn("Problem stopping control file refreshing task from refreshing granular control file."
                        , t);
                }
                granFileRefreshing = false;
            }
            if (granFileInfo.owned)
            {
                granFileConts.setOwned(false);
                try
                {
                    granFileConts.save(granFileInfo.raf, granFileInfo.lock == null);
                }
                catch (Throwable t)
                {
                    logger.warn("Unable to save granular control file contents to cleanup."
                        , t);
                }
                granFileInfo.owned = false;
            }
            if (granFileInfo.lock != null)
            {
                CacheUtil.safeUnlock(granFileInfo.lock);
                granFileInfo.lock = null;
            }
            if (granFileInfo.raf != null)
            {
                CacheUtil.safeClose(granFileInfo.raf);
                granFileInfo.raf = null;
            }
        }
    }

    /** Open and read the granular control file of a directory and take
     *  ownership of it (holding its lock) if the directory needs processing
     *  and nobody else is working it.
     * @param granDirInfo the information about the granular directory
     *  being worked on.
     * @param granFileInfo receives the open file, its lock and whether
     *  we own it.
     * @param granFileConts used to read in the granular control file's contents.
     */
    private void readGranularFileTakeOwnershipIfNecessary(GranularDirInfo granDirInfo,
        GranularControlFileInfo granFileInfo, GranularControlFile granFileConts)
    {
        try
        {
            long curTime;
            boolean takeOwnership;
            boolean created = false;
            granFileInfo.file = new File(granDirInfo.dirPath + File.separator + ".grnctl");
            if (logger.isDetailTraceEnabled())
            {
                logger.traceDetail("Attempting to open granular file: " + granFileInfo
                    .file.getPath());
            }
            if (!granFileInfo.file.exists())
            {
                logger.traceDetail("Creating new granular control file.");
                created = granFileInfo.file.createNewFile();
            }
            granFileInfo.raf = new RandomAccessFile(granFileInfo.file, "rw");
            // When createNewFile returns false, another server created the file first. It is then
            // handled like any existing file, with no early lock.
            if (created)
            {
                // Lock the newly-created file right away so nobody else
                // takes it over.
                granFileInfo.lock = granFileInfo.raf.getChannel().lock();
            }
            granFileConts.load(granFileInfo.raf, granFileInfo.lock == null);
            curTime = System.currentTimeMillis();
            // The first sighting starts the 15-second timer for this operation.
            if (granDirInfo.lastTimeSawUpdate == 0)
            {
                granDirInfo.lastTimeSawUpdate = curTime;
            }
            // Only a valid file from the current period can say the directory is complete or must
            // wait.
            if (granFileConts.isFileValid() && granFileConts.getPeriodNumber() == globFileConts.getPeriod())
            {
                if (granFileConts.isPeriodCompleted())
                {
                    logger.traceDetail("Granular control file already marked complete.");
                    granDirInfo.completed = true;
                    setGranularAlreadyCompleteFields(granFileConts, granDirInfo);
                    return;
                }
                if (!checkOperationRequiresProcessing(granFileConts, granDirInfo,
                    curTime))
                {
                    return;
                }
            }
            takeOwnership = false;
            if (!granFileConts.isFileValid())
            {
                takeOwnership = true;
                if (logger.isDetailTraceEnabled())
                {
                    if (created)
                        logger.traceDetail("Taking ownership of granular control file because it is a new file.");
                    else
                        logger.traceDetail("Taking ownership of granular control file because it is invalid.");
                }
                if (granDirInfo.lastChecksum != null)
                {
                    logger.traceDetail("It changed to invalid state since last read.");
                    granDirInfo.lastChecksum = null;
                    granDirInfo.lastTimeSawUpdate = curTime;
                }
            }
            else
            {
                logger.traceDetail("Granular control file is valid.");
                if (granDirInfo.lastChecksum == null || !granFileConts.isChecksumEqual(granDirInfo.lastChecksum))
                {
                    logger.traceDetail("It changed since last read.");
                    granDirInfo.lastChecksum = new byte[granFileConts.getChecksumLength()];
                    granFileConts.copyChecksum(granDirInfo.lastChecksum);
                    granDirInfo.lastTimeSawUpdate = curTime;
                }
                if (!granFileConts.isOwned())
                {
                    logger.traceDetail("It is not owned so taking ownership.");
                    takeOwnership = true;
                }
            }
            if (!takeOwnership)
            {
                // No change seen for 15 seconds: presume the owner is gone.
                takeOwnership = ((curTime - granDirInfo.lastTimeSawUpdate) > (15 * 1000));
                if (logger.isDetailTraceEnabled() && takeOwnership)
                    logger.traceDetail("Taking ownership because file has not changed.");
            }
            if (!takeOwnership)
                return;
            if (granFileInfo.lock == null)
            {
                granFileInfo.lock = granFileInfo.raf.getChannel().lock();
                // Check the file one final time before declaring ownership.
                granFileConts.load(granFileInfo.raf, false);
                // Ownership is dropped if the file is valid but its checksum is not the one last
                // seen, or if it became invalid after being seen valid.
                if (granFileConts.isFileValid() && !granFileConts.isChecksumEqual
                    (granDirInfo.lastChecksum) || !granFileConts.isFileValid() &&
                        granDirInfo.lastChecksum != null)
                {
                    takeOwnership = false;
                    logger.traceDetail("File changed state while attempting to take ownership.");
                }
            }
            if (takeOwnership)
            {
                granFileInfo.owned = true;
                logger.traceDetail("Took ownership of file");
            }
        }
        catch (IOException e)
        {
            throw new EngineRuntimeException(e, ExceptionCode.CONTENT_CACHE_INTERNAL_ERROR,
                null, ExceptionContext.CONTENT_CACHE_LOAD_DIRECTORY_CONTROL, new Object[] { granDirInfo
                .dirPath });
        }
        finally
        {
            // When ownership was not taken, the lock is released here. When it was taken, the lock
            // stays held for processGranularDirectory to record ownership.
            if (!granFileInfo.owned && granFileInfo.lock != null)
            {
                CacheUtil.safeUnlock(granFileInfo.lock);
                granFileInfo.lock = null;
            }
        }
    }

    /** Process the whole content area: create the cache store. */
    private void processWholeArea()
    {
        FileContentAreaCreator.createCacheStore(operCacheAreaGCDObj.getId(),
            operPhysArea.getRootDirectoryPath(), CacheUtil.getDisplayName(operCacheAreaGCDObj
            ), operPhysArea.getStakefile().getStructureType(), operPhysArea.getStakefile()
            .getBitsPerSlice(), operPhysArea.getStakefile().getDirectoriesPerLevel(),
            2);
    }

    /** Perform the operation on a granular directory according to the
     *  operation type. */
    private void processGranularDirectoryOperation(GranularControlFile granFileConts,
        GranularDirInfo granDirInfo)
    {
        // A sweep always does a full scan, never a prune from the LRU list.
        if (globFileConts.getOperationType() == 1
            || globFileConts.getOperationType() == 3)
        {
            if (globFileConts.isPruneLRUListsAvailable() && globFileConts.getOperationType() !=
                3)
                subsequentPruneGranularDirectory(granFileConts, granDirInfo);
            else
                initialPruneOrSweepGranularDirectory(granFileConts, granDirInfo);
        }
        else
        {
            clearGranularDirectory(granFileConts, granDirInfo);
        }
    }

    /** For a directory already completed in this period, copy the values
     *  needed for the end of the operation from its granular control file. */
    private void setGranularAlreadyCompleteFields(GranularControlFile granFileConts,
        GranularDirInfo granDirInfo)
    {
        if (globFileConts.getOperationType() == 1
            || globFileConts.getOperationType() == 3)
        {
            // The values are copied so the owner's end-of-operation totals include directories
            // worked elsewhere.
            granDirInfo.pruneLRUListAvailable = granFileConts.isPruneLRUListAvailable();
        }
        if (globFileConts.getOperationType() == 3)
        {
            granDirInfo.sweepElements = granFileConts.getSweepElements();
            granDirInfo.sweepSize = granFileConts.getSweepSize();
        }
    }

    /** For the clear operation, check whether a directory that completed
     *  phase one has waited long enough to be processed again.
     * @param granFileConts the contents of the granular control file.
     * @param granDirInfo the directory information.
     * @param curTime the current time.
     * @return true if processing should continue, false if caller
     *   should quit right here without looking further.
     */
    private boolean checkOperationRequiresProcessing(GranularControlFile granFileConts, GranularDirInfo granDirInfo, long curTime)
    {
        if (globFileConts.getOperationType() == 2
            && granFileConts.isPhaseOneClearCompleted())
        {
            // The time is taken when this server first sees each new cycle. Example: with the
            // default, a directory seen at phase one at time T is skipped until T + 30,000 ms.
            if (granDirInfo.clearCycleNumberSaw != granFileConts.getClearCycleNumber())
            {
                if (logger.isDetailTraceEnabled())
                {
                    logger.traceDetail("First time visiting this directory since clear cycle number " +
                        granFileConts.getClearCycleNumber());
                }
                granDirInfo.clearCycleNumberSaw = granFileConts.getClearCycleNumber();
                granDirInfo.timeSawPhaseOneClearComplete = curTime;
            }
            if (phaseOneClearWaitPeriod > (curTime - granDirInfo.timeSawPhaseOneClearComplete))
                return false;
            if (logger.isDetailTraceEnabled())
            {
                logger.traceDetail("Time to do second phase clear of granular directory.  Current time " +
                    curTime + ".  Time saw it " + granDirInfo.timeSawPhaseOneClearComplete);
            }
        }
        return true;
    }

    /** Reset a granular control file's entries for a new operation period. */
    private void setInitialPeriodGranularFields(GranularControlFile granFileConts)
    {
        granFileConts.setPeriodNumber(globFileConts.getPeriod());
        granFileConts.setPeriodCompleted(false);
        if (globFileConts.getOperationType() == 2)
        {
            granFileConts.setPhaseOneClearCompleted(false);
            granFileConts.setClearCycleNumber(0);
            // The LRU flag is reset only for a CLEAR. Other operations keep it from the previous
            // period.
            granFileConts.setPruneLRUListAvailable(false);
        }
    }

    /** After a granular directory was worked, update the GranularDirInfo
     *  from its granular control file contents. */
    private void setAfterOperationGranularFields(GranularControlFile granFileConts,
        GranularDirInfo granDirInfo, long curTime)
    {
        granDirInfo.completed = granFileConts.isPeriodCompleted();
        if (globFileConts.getOperationType() == 2)
        {
            if (granFileConts.isPhaseOneClearCompleted() && !granFileConts.isPeriodCompleted())
            {
                // Recording the time our own phase one ended starts this server's wait from then.
                granDirInfo.timeSawPhaseOneClearComplete = curTime;
                granDirInfo.clearCycleNumberSaw = granFileConts.getClearCycleNumber();
                if (logger.isDetailTraceEnabled())
                {
                    logger.traceDetail("Phase one clear completed, cycle number " + granDirInfo
                        .clearCycleNumberSaw + ". Time " + granDirInfo.timeSawPhaseOneClearComplete);
                }
            }
        }
    }

    /** Record the PCH "Prunings Started" event for a prune or sweep. */
    private void recordPCHStartOperationMetrics()
    {
        int opType = globFileConts.getOperationType();
        if (opType == 1
            || opType == 3)
        {
            Event e = operPhysArea.getPCHEventByGroup("Prunings", "Prunings Started");
            e.recordEvent();
        }
    }

    /** Record the PCH "Prunings Completed" event for a prune or sweep. */
    private void recordPCHEndOperationMetrics(int startingOpType)
    {
        if (startingOpType == 1
            || startingOpType == 3)
        {
            Event e = operPhysArea.getPCHEventByGroup("Prunings", "Prunings Completed");
            e.recordEvent();
        }
    }

    /** For a sweep, wait for the initial delay before working granular
     *  directories: one minute if we own the operation, otherwise until the
     *  owner marks the delay complete.  The owner then records in the
     *  global control file that the delay is complete. */
    private void beforeProcessingGranularDirectories()
    {
        if (globFileConts.getOperationType() != 3)
        {
            return;
        }
        logger.traceDetail("Waiting for initial sweep delay to elapse.");
        // The owner's one-minute delay counts from entry here. A server that becomes owner while
        // waiting uses the same target.
        long initialDelayTarget = System.currentTimeMillis() + (60 * 1000);
        for (;;)
        {
            checkOperationConfig();
            if (operConfigDifferent)
                return;
            if (ctlFileRefresher.isFinished())
                return;
            if (shouldStop())
                return;
            if (ctlFileRefresher.getReadonlyGlobalContents().isSweepInitialDelayComplete())
            {
                logger.traceDetail("Initial delay of sweep operation owned by other server has elapsed."
                    );
                break;
            }
            long timeToWait = 200;
            if (ctlFileRefresher.isGlobalControlFileOwned())
            {
                long now = System.currentTimeMillis();
                if (now >= initialDelayTarget)
                {
                    logger.traceDetail("Initial delay of sweep operation we own has elapsed.");
                    break;
                }
                long totalTimeToWait = initialDelayTarget - now;
                // Example: with 150 ms left, the wait is 150 ms instead of 200.
                if (totalTimeToWait < timeToWait)
                {
                    timeToWait = totalTimeToWait;
                }
            }
            synchronized (this)
            {
                try
                {
                    this.wait(timeToWait);
                }
                catch (InterruptedException e)
                {
                    logger.warn("Interrupted waiting for sweep initial delay to elapse.",
                        e);
                }
            }
        }
        // As owner, record that the initial delay is complete.
        if (ctlFileRefresher.isGlobalControlFileOwned() && !ctlFileRefresher.getReadonlyGlobalContents()
            .isSweepInitialDelayComplete())
        {
            pauseControlFileRefresher();
            // If the refresher finished while paused, the flag is not saved.
            if (ctlFileRefresher.isFinished())
                return;
            GlobalControlFile tempGlobFileConts = new GlobalControlFile();
            tempGlobFileConts.copy(ctlFileRefresher.getReadonlyGlobalContents());
            tempGlobFileConts.setSweepInitialDelayComplete(true);
            operPhysArea.saveGlobalControlFile(tempGlobFileConts);
            ctlFileRefresher.continueRefreshing(tempGlobFileConts);
        }
    }

    /** Answer whether the inbound and outbound directories are processed
     *  as additional granular directories (only for CLEAR). */
    private boolean isInboundAndOutboundDirectoriesGranularProcessed()
    {
        return (globFileConts.getOperationType() == 2);
    }

    // Complete the operation we own and save the global control file with
    // no operation in progress.
    private void endOwnedOperation()
    {
        // This epoch is replaced when exitClearingStatus records the epoch the area has after its
        // status update.
        globFileConts.setAreaId(operCacheAreaGCDObj.getId());
        globFileConts.setAreaEpoch(operCurrentAreaEpoch);
        if (globFileConts.getOperationType() == 2)
        {
            logger.traceDetail("Completing Clear operation, clearing counters and exiting CLEARING status."
                );
            operPhysArea.clearCounters();
            exitClearingStatus();
            // A completed CLEAR counts as an initial prune, so no mandatory prune is due right
            // after it.
            globFileConts.setLastInitialPrune(System.currentTimeMillis());
        }
        else if (globFileConts.getOperationType() == 1
            || globFileConts.getOperationType() == 3)
        {
            boolean allPruneLRUListsAvail = true;
            long totSweepElems = 0;
            long totSweepSize = 0;
            // Directories completed by other servers or in earlier runs contribute through
            // setGranularAlreadyCompleteFields. The totals therefore cover every directory.
            for (int iGranDir = 0; iGranDir < this.granDirInfos.length; iGranDir++)
            {
                // LRU lists count as available only if every directory has one. A single directory
                // without a list makes the next prune a full scan.
                if (allPruneLRUListsAvail)
                    allPruneLRUListsAvail = this.granDirInfos[iGranDir].pruneLRUListAvailable;
                if (globFileConts.getOperationType() == 3)
                {
                    if (logger.isDetailTraceEnabled())
                    {
                        logger.traceDetail("Including granular sweep total elements=" + this.granDirInfos[iGranDir]
                            .sweepElements + ", size=" + this.granDirInfos[iGranDir]
                            .sweepSize);
                    }
                    totSweepElems += this.granDirInfos[iGranDir].sweepElements;
                    totSweepSize += this.granDirInfos[iGranDir].sweepSize;
                }
            }
            if (logger.isDetailTraceEnabled())
            {
                logger.traceDetail("Completing Prune operation, lru lists available: " +
                    allPruneLRUListsAvail);
            }
            if (globFileConts.getOperationType() == 3)
            {
                // Sweep totals are only those collected in granDirInfos during this operation.
                operPhysArea.exitSweepPeriod(totSweepElems, totSweepSize);
            }
            // A prune done without LRU lists counts as an initial prune.
            if (!globFileConts.isPruneLRUListsAvailable())
                globFileConts.setLastInitialPrune(System.currentTimeMillis());
            globFileConts.setPruneLRUListsAvailable(allPruneLRUListsAvail);
        }
        globFileConts.setOperationType(0);
        globFileConts.setOperationOwned(false);
        operPhysArea.saveGlobalControlFile(globFileConts);
        globFileInfo.owned = false;
    }

    /** Final processing after an operation ends: a CLEAR also clears the
     *  element manager. */
    private void endProcessing(int startingOp)
    {
        if (startingOp == 2)
        {
            operPhysArea.getElementManager().clear();
        }
    }

    /** Pull the inbound or outbound directory fields from the
     *  global control file into a granular control file object, and mark it
     *  owned if it needs processing and we own the global control file. */
    private void pullInboundOrOutboundGranDirFields(boolean pullInbound, GlobalControlFile readGlobFileConts
        , GranularControlFile granCtrlConts, GranularDirInfo granDirInfo)
    {
        granCtrlConts.setOwned(false);
        // The global file's inbound and outbound fields are loaded into a granular object, so the
        // granular clear code can work on them.
        granCtrlConts.setPeriodNumber(readGlobFileConts.getPeriod());
        granCtrlConts.setPeriodCompleted(pullInbound ? readGlobFileConts.isClearInboundDirComplete()
            : readGlobFileConts.isClearOutboundDirComplete());
        granCtrlConts.setPhaseOneClearCompleted(pullInbound ? readGlobFileConts.isClearInboundDirPhaseOneComplete()
            : readGlobFileConts.isClearOutboundDirPhaseOneComplete());
        granCtrlConts.setClearCycleNumber(pullInbound ? readGlobFileConts.getClearInboundDirCycleNumber()
            : readGlobFileConts.getClearOutboundDirCycleNumber());
        long curTime = System.currentTimeMillis();
        // Used just for log messages.
        String dbgDirType = null;
        if (logger.isDetailTraceEnabled())
        {
            if (pullInbound)
                dbgDirType = "inbound";
            else
                dbgDirType = "outbound";
        }
        if (granCtrlConts.isPeriodCompleted())
        {
            if (logger.isDetailTraceEnabled())
                logger.traceDetail("Clear of " + dbgDirType + " dir already marked complete.");
            granDirInfo.completed = true;
            return;
        }
        if (!checkOperationRequiresProcessing(granCtrlConts, granDirInfo, curTime))
            return;
        // Only the owner of the global control file processes the
        // inbound and outbound directories.
        if (!ctlFileRefresher.isGlobalControlFileOwned())
        {
            if (logger.isDetailTraceEnabled())
            {
                logger.traceDetail("We don't own the global control file so are not clearing the " +
                    dbgDirType + " directory.");
            }
            return;
        }
        if (logger.isDetailTraceEnabled())
        {
            logger.traceDetail("We own the global control file so also clearing the " + dbgDirType +
                " directory.");
        }
        // Marked owned only by the global owner. The caller processes the directory only when this
        // flag is set.
        granCtrlConts.setOwned(true);
    }

    /** Update the passed-in global control file with the inbound or outbound
     *  directory fields from the granular control file object. */
    private void pushInboundOrOutboundGranDirFields(boolean pushInbound, GlobalControlFile tempGlobFileConts
        , GranularControlFile granCtrlConts)
    {
        granCtrlConts.setOwned(false);
        if (pushInbound)
            tempGlobFileConts.setClearInboundDirComplete(granCtrlConts.isPeriodCompleted());
        else
            tempGlobFileConts.setClearOutboundDirComplete(granCtrlConts.isPeriodCompleted());
        if (pushInbound)
            tempGlobFileConts.setClearInboundDirCycleNumber(granCtrlConts.getClearCycleNumber());
        else
            tempGlobFileConts.setClearOutboundDirCycleNumber(granCtrlConts.getClearCycleNumber());
        if (pushInbound)
            tempGlobFileConts.setClearInboundDirPhaseOneComplete(granCtrlConts.isPhaseOneClearCompleted());
        else
            tempGlobFileConts.setClearOutboundDirPhaseOneComplete(granCtrlConts.isPhaseOneClearCompleted());
    }

    /** Initial prune, or sweep, of a granular directory from a full
     *  directory listing.  Faulty elements and elements past their
     *  max-time-to-live are deleted, then the oldest candidates until the
     *  granular prune amounts are reached; the next candidates are saved
     *  to the prune LRU list file.  For a sweep, the element totals are
     *  also tallied.
     * @param granFileConts the contents of the granular control
     *   file which is being worked.  On completion, the prune LRU list
     *   available indicator, the sweep totals and the period completed
     *   indicator are set.
     * @param granDirInfo the directory information.
     */
    private void initialPruneOrSweepGranularDirectory(GranularControlFile granFileConts,
        GranularDirInfo granDirInfo)
    {
        logger.traceDetail("Initially pruning granular directory");
        PruneLRUFileInfo lruFileInfo = new PruneLRUFileInfo();
        try
        {
            File granDir = new File(granDirInfo.dirPath);
            lruFileInfo.file = new File(granDir, ".prnlru");
            String[] files = granDir.list();
            if (files == null)
            {
                throw new EngineRuntimeException(ExceptionCode.CONTENT_CACHE_INTERNAL_ERROR,
                    null, ExceptionContext.CONTENT_CACHE_FETCH_DIRECTORY_LISTING, new Object[] { granDirInfo
                    .dirPath });
            }
            if (ctlFileRefresher.isFinished() || shouldStop())
                return;
            // The snapshot time is stored so a later prune from the LRU list can skip elements
            // changed since the list was made.
            long snapshotTimeMillis = System.currentTimeMillis();
            granFileConts.setPruneLRUListSnapshotTime(snapshotTimeMillis);
            // Files modified after this are too recent to be treated as faulty.
            long considerOldMillis = snapshotTimeMillis - considerOldMilliseconds;
            // Elements modified before this have exceeded their max-time-to-live.
            long maxLifeMillis = snapshotTimeMillis - (CacheUtil.getMaximumTimeToLive(operCacheAreaGCDObj)
                * 60L * 1000L);
            ArrayList elemFileInfosList = new ArrayList();
            HashMap elemKeysToElemFileInfoIndexes = new HashMap();
            ArrayList deletingToBeDeleted = new ArrayList();
            CacheUtil.ParsedFileInfo parsedFileInfo = new CacheUtil.ParsedFileInfo();
            // File types: 0 granular control file, 1 prune LRU list,
            // 2 buddy file, 3 element file, 4 file being deleted.
            for (int iFile = 0; iFile < files.length; iFile++)
            {
                checkOperationConfig();
                if (operConfigDifferent || ctlFileRefresher.isFinished() || shouldStop())
                    return;
                String name = files[iFile];
                if (logger.isDetailTraceEnabled())
                    logger.traceDetail("Looking at file: " + name);
                boolean parsedOK = CacheUtil.parseFileName(name, parsedFileInfo);
                if (!parsedOK)
                {
                    if (logger.isWarnEnabled())
                    {
                        logger.warn("Unrecognized file " + name + " in leaf-node directory.");
                    }
                }
                else if (parsedFileInfo.getFileType() == 0)
                {
                    logger.traceDetail("Ignoring as granular control file.");
                }
                else if (parsedFileInfo.getFileType() == 1)
                {
                    logger.traceDetail("Ignoring as prune LRU list file.");
                }
                else
                {
                    File itemf = new File(granDir, name);
                    long lastmod = itemf.lastModified();
                    // File.lastModified returns 0 for a missing file or an I/O error, so such a
                    // file is skipped.
                    if (lastmod == 0)
                    {
                        if (logger.isWarnEnabled())
                        {
                            logger.warn("Ignoring file " + name + " because it no longer exists or there was an IO error obtaining last-modified time."
                                );
                        }
                    }
                    else if (parsedFileInfo.getFileType() == 4)
                    {
                        logger.traceDetail("File was in the process of being deleted.");
                        if (lastmod > considerOldMillis)
                        {
                            if (logger.isWarnEnabled())
                            {
                                logger.warn("Ignoring file " + name + " because it is not old enough to consider deleting during the prune operation."
                                    );
                            }
                        }
                        else
                        {
                            deletingToBeDeleted.add(name);
                        }
                    }
                    else if (parsedFileInfo.getFileType() == 3 || parsedFileInfo.getFileType() ==
                        2)
                    {
                        Id objStoreId = new Id(parsedFileInfo.getObjectStoreIdStr())
                            ;
                        Id objId = new Id(parsedFileInfo.getObjectIdStr());
                        if (logger.isDetailTraceEnabled())
                        {
                            logger.traceDetail("File is an element or buddy file: objStoreId=" +
                                objStoreId + "; objId=" + objId + "; seqNo=" + parsedFileInfo
                                .getSequenceNumber());
                        }
                        // The element file and buddy file share this key, so both land in one
                        // ElementFileInfo.
                        ElementKey elemKey = new ElementKey(objStoreId.getBytes(), objId.getBytes(),
                            parsedFileInfo.getSequenceNumber());
                        // Find or create the entry for this element.
                        Integer elemIdx = (Integer) elemKeysToElemFileInfoIndexes.get(elemKey)
                            ;
                        ElementFileInfo elemFileInfo;
                        if (elemIdx == null)
                        {
                            elemFileInfo = new ElementFileInfo();
                            elemFileInfo.objStoreId = objStoreId;
                            elemFileInfo.objId = objId;
                            elemFileInfo.seqNo = parsedFileInfo.getSequenceNumber();
                            elemFileInfosList.add(elemFileInfo);
                            elemIdx = Integer.valueOf(elemFileInfosList.size() - 1);
                            elemKeysToElemFileInfoIndexes.put(elemKey, elemIdx);
                        }
                        else
                        {
                            int idx = elemIdx.intValue();
                            elemFileInfo = (ElementFileInfo) elemFileInfosList.get(idx);
                        }
                        if (parsedFileInfo.getFileType() == 3)
                        {
                            logger.traceDetail("File is an element file.");
                            elemFileInfo.hasElemFile = true;
                            if (elemFileInfo.elemLastMod == 0 || elemFileInfo.elemLastMod < lastmod)
                                elemFileInfo.elemLastMod = lastmod;
                            if (elemFileInfo.ext != null)
                            {
                                logger.warn("Element file shows up multiple times with different extensions."
                                    );
                                // Extensions are joined with File.separator, which cannot occur
                                // within a file name. splitMultiExtensions splits them apart
                                // again.
                                elemFileInfo.ext = elemFileInfo.ext + File.separator + parsedFileInfo
                                    .getExtension();
                                elemFileInfo.multiExt = true;
                            }
                            else
                                elemFileInfo.ext = parsedFileInfo.getExtension();
                        }
                        else
                        {
                            logger.traceDetail("File is a buddy file.");
                            elemFileInfo.hasBuddyFile = true;
                            elemFileInfo.buddyLastMod = lastmod;
                        }
                    }
                    else
                    {
                        if (logger.isWarnEnabled())
                        {
                            logger.warn("Unrecognized file " + name + " in leaf-node directory"
                                );
                        }
                    }
                }
            }
            // Decide on a disposition for each element; the lists
            // contain indexes into elemFileInfosList.
            ArrayList candidatesToPruneList = new ArrayList();
            ArrayList elemsToBeDeletedList = new ArrayList();
            ArrayList faultyElemsList = new ArrayList();
            for (int iElem = 0; iElem < elemFileInfosList.size(); iElem++)
            {
                checkOperationConfig();
                if (operConfigDifferent || ctlFileRefresher.isFinished() || shouldStop())
                    return;
                ElementFileInfo elemFileInfo = (ElementFileInfo) elemFileInfosList.get
                    (iElem);
                if (logger.isDetailTraceEnabled())
                    logger.traceDetail("Determining what to do with element " + elemFileInfo.objId);
                if (elemFileInfo.multiExt)
                {
                    if (elemFileInfo.elemLastMod > considerOldMillis)
                    {
                        if (logger.isWarnEnabled())
                        {
                            logger.warn("Ignoring element " + elemFileInfo.objId + " with multiple extension files until sufficiently old."
                                );
                        }
                    }
                    else
                    {
                        logger.traceDetail("Treating element to be deleted because of multiple extensions."
                            );
                        faultyElemsList.add(Integer.valueOf(iElem));
                    }
                }
                else if (elemFileInfo.hasBuddyFile && elemFileInfo.hasElemFile)
                {
                    if (globFileConts.getOperationType() == 3)
                    {
                        checkElementForSweep(granDir, elemFileInfo, considerOldMillis);
                        // During a sweep, an element that was invalidated or is not complete is
                        // neither expired nor a candidate.
                        if (!elemFileInfo.countForSweep)
                        {
                            // Invalidated or not complete yet.
                            continue;
                        }
                    }
                    if (elemFileInfo.elemLastMod <= maxLifeMillis)
                    {
                        logger.traceDetail("Element has exceeded max-time-to-live.");
                        elemsToBeDeletedList.add(Integer.valueOf(iElem));
                    }
                    else
                    {
                        logger.traceDetail("Element is a candidate to prune.");
                        candidatesToPruneList.add(Integer.valueOf(iElem));
                    }
                }
                else
                {
                    // A missing element or buddy file: faulty once the
                    // remaining file is old enough.
                    long lastModToUse;
                    if (elemFileInfo.hasElemFile)
                        lastModToUse = elemFileInfo.elemLastMod;
                    else
                        lastModToUse = elemFileInfo.buddyLastMod;
                    if (lastModToUse > considerOldMillis)
                    {
                        if (logger.isWarnEnabled())
                        {
                            logger.warn("Ignoring element " + elemFileInfo.objId + " with missing element or buddy file until sufficiently old."
                                );
                        }
                    }
                    else
                    {
                        logger.traceDetail("Treating element to be deleted due to missing element or buddy file."
                            );
                        faultyElemsList.add(Integer.valueOf(iElem));
                    }
                }
            }
            // Files already being deleted are handled first, then faulty elements, then expired
            // ones, and last the oldest candidates.
            for (int i = 0; i < deletingToBeDeleted.size(); i++)
            {
                checkOperationConfig();
                if (operConfigDifferent || ctlFileRefresher.isFinished() || shouldStop())
                    return;
                String deletingName = (String) deletingToBeDeleted.get(i);
                if (logger.isDetailTraceEnabled())
                {
                    logger.traceDetail("Deleting previously being deleted file: " + deletingName
                        );
                }
                InvalidElementHandler.handleInvalidNamedFile(operCacheAreaGCDObj, operPhysArea
                    , deletingName, granDir, null, false
                    );
            }
            for (int i = 0; i < faultyElemsList.size(); i++)
            {
                checkOperationConfig();
                if (operConfigDifferent || ctlFileRefresher.isFinished() || shouldStop())
                    return;
                Integer idxInteger = (Integer) faultyElemsList.get(i);
                int idx = idxInteger.intValue();
                ElementFileInfo elemFileInfo = (ElementFileInfo) elemFileInfosList.get(idx
                    );
                if (elemFileInfo.multiExt)
                {
                    String[] multiExts = splitMultiExtensions(elemFileInfo.ext);
                    InvalidElementHandler.handleInvalidElement(operCacheAreaGCDObj, operPhysArea
                        , elemFileInfo.objStoreId, elemFileInfo.objId, elemFileInfo.seqNo
                        , multiExts);
                }
                else
                {
                    InvalidElementHandler.handleInvalidElement(operCacheAreaGCDObj, operPhysArea
                        , elemFileInfo.objStoreId, elemFileInfo.objId, elemFileInfo.seqNo
                        , CacheUtil.getShortRetrievalNameFromExtension(elemFileInfo.ext), false
                        );
                }
            }
            long granSizePruned = 0;
            long granElemsPruned = 0;
            for (int i = 0; i < elemsToBeDeletedList.size(); i++)
            {
                checkOperationConfig();
                if (operConfigDifferent || ctlFileRefresher.isFinished() || shouldStop())
                    return;
                Integer idxInteger = (Integer) elemsToBeDeletedList.get(i);
                int idx = idxInteger.intValue();
                ElementFileInfo elemFileInfo = (ElementFileInfo) elemFileInfosList.get
                    (idx);
                if (logger.isDetailTraceEnabled())
                {
                    logger.traceDetail("Considering whether to delete element " + elemFileInfo.objId
                        );
                }
                long deleted = pruneElement(granDir, elemFileInfo);
                if (deleted >= 0)
                {
                    logger.traceDetail("Element deleted.");
                    granElemsPruned++;
                    granSizePruned += deleted;
                }
                else
                {
                    if (logger.isDetailTraceEnabled())
                    {
                        logger.traceDetail("Element was not deleted.");
                    }
                }
            }
            // Delete the oldest candidates until the granular prune
            // amounts are reached.
            ElementFileInfoByIndexComparator cmp = new ElementFileInfoByIndexComparator(elemFileInfosList);
            // Collections.sort is stable, so candidates with equal times keep their listing order.
            Collections.sort(candidatesToPruneList, cmp);
            int iCandToPrune = 0;
            // The loop goes on while either target is unmet, and expired deletions already count
            // toward both. Example: with a target of 10 elements and a size target of 0, it stops
            // after the tenth deletion. With both targets 0, as for a sweep, no candidate is
            // deleted.
            for (iCandToPrune = 0; iCandToPrune < candidatesToPruneList.size() && (granSizePruned < globFileConts
                .getGranularSizeToPrune() || granElemsPruned < globFileConts.getGranularElementsToPrune()); )
            {
                checkOperationConfig();
                if (operConfigDifferent || ctlFileRefresher.isFinished() || shouldStop())
                    return;
                Integer idxInteger = (Integer) candidatesToPruneList.get(iCandToPrune);
                iCandToPrune++;
                int idx = idxInteger.intValue();
                ElementFileInfo elemFileInfo = (ElementFileInfo) elemFileInfosList.get
                    (idx);
                if (logger.isDetailTraceEnabled())
                {
                    logger.traceDetail("Considering whether to delete candidate element " + elemFileInfo
                        .objId);
                }
                long deleted = pruneElement(granDir, elemFileInfo);
                if (deleted >= 0)
                {
                    logger.traceDetail("Candidate element was deleted.");
                    granElemsPruned++;
                    granSizePruned += deleted;
                }
                else
                {
                    logger.traceDetail("Candidate element not deleted.");
                }
            }
            if (logger.isDetailTraceEnabled())
            {
                logger.traceDetail("Considered " + iCandToPrune + " total candidate elements to prune."
                    );
            }
            // The LRU list keeps a percentage of the remaining candidates,
            // limited by the configured maximum count.
            long maxLruListItems = (long) ((double) (candidatesToPruneList.size() - iCandToPrune
                ) * CacheUtil.getMaxLRUListItemsPercent(operCacheAreaGCDObj) / 100.0);
            int configMaxItems = CacheUtil.getMaxLRUListItemsCount(operCacheAreaGCDObj
                );
            if (configMaxItems < maxLruListItems)
                maxLruListItems = configMaxItems;
            if (logger.isDetailTraceEnabled())
                logger.traceDetail("Saving " + maxLruListItems + " back to LRU list.");
            PruneLRUListFile lruFileConts = new PruneLRUListFile();
            int iLruItem = 0;
            while (iLruItem < maxLruListItems)
            {
                Integer idxInteger = (Integer) candidatesToPruneList.get(iLruItem + iCandToPrune
                    );
                iLruItem++;
                int idx = idxInteger.intValue();
                ElementFileInfo elemFileInfo = (ElementFileInfo) elemFileInfosList.get
                    (idx);
                lruFileConts.addElement(elemFileInfo.objStoreId, elemFileInfo.objId, elemFileInfo
                    .seqNo);
            }
            openPruneLRUFile(lruFileInfo);
            lruFileConts.save(lruFileInfo.raf);
            // The list file is rewritten on every full scan. With no items saved, this directory
            // reports no LRU list, and the next prune of the area does a full scan.
            granFileConts.setPruneLRUListAvailable(lruFileConts.getTotalElements() > 0);
            granDirInfo.pruneLRUListAvailable = granFileConts.isPruneLRUListAvailable(
                );
            if (globFileConts.getOperationType() == 3)
            {
                logger.traceDetail("Tallying up sweep totals.");
                long totElems = 0;
                long totSize = 0;
                for (int i = 0; i < elemFileInfosList.size(); i++)
                {
                    ElementFileInfo elemFileInfo = (ElementFileInfo) elemFileInfosList.get
                        (i);
                    // Elements deleted above have countForSweep cleared. Elements added during the
                    // current sweep period are not counted either.
                    if (elemFileInfo.countForSweep && elemFileInfo.sweepPeriod < globFileConts.getSweepPeriod
                        ())
                    {
                        totElems++;
                        totSize += elemFileInfo.sweepSize;
                    }
                }
                if (logger.isDetailTraceEnabled())
                    logger.traceDetail("Sweep total elements=" + totElems + ", size=" + totSize);
                granFileConts.setSweepElements(totElems);
                granFileConts.setSweepSize(totSize);
                granDirInfo.sweepElements = totElems;
                granDirInfo.sweepSize = totSize;
            }
            // Reached only when the whole scan ran. Any early return leaves the period incomplete.
            granFileConts.setPeriodCompleted(true);
        }
        catch (IOException e)
        {
            throw new EngineRuntimeException(e, ExceptionCode.CONTENT_CACHE_INTERNAL_ERROR,
                null, ExceptionContext.CONTENT_CACHE_PRUNE_DIRECTORY, new Object[] { granDirInfo
                .dirPath });
        }
        finally
        {
            if (lruFileInfo.raf != null)
            {
                CacheUtil.safeClose(lruFileInfo.raf);
                lruFileInfo.raf = null;
            }
        }
    }

    /** Check an element's buddy file for the sweep operation.  An aborting
     *  element, or one whose buddy file is invalid or not complete and old
     *  enough, is invalidated; a complete element is marked to count for
     *  the sweep, with its size and sweep period.
     * @param considerOldMillis files modified after this time are too
     *   recent to be invalidated.
     */
    private void checkElementForSweep(File granDir, ElementFileInfo elemFileInfo,
        long considerOldMillis)
    {
        RandomAccessFile buddyRaf = null;
        try
        {
            logger.traceDetail("Checking element for sweep operation.");
            String buddyFileName = FileStoreUtil.getFilename(elemFileInfo.objStoreId,
                elemFileInfo.objId, elemFileInfo.seqNo, null, "CB");
            File buddyf = new File(granDir, buddyFileName);
            try
            {
                buddyRaf = new RandomAccessFile(buddyf, "r");
            }
            catch (FileNotFoundException e)
            {
                logger.warn("Checking element for sweep operation, buddy file not found.",
                    e);
                // A missing buddy file neither counts for the sweep nor invalidates the element.
                return;
            }
            BuddyFile buddyFileConts = new BuddyFile();
            buddyFileConts.load(buddyRaf, true);
            // Buddy file states: 3 complete, 4 aborting.
            boolean invalidate = false;
            // An aborting element is invalidated however recent it is.
            if (buddyFileConts.isFileValid() && buddyFileConts.getState() == 4)
            {
                logger.warn("Checking element for sweep, aborting.");
                invalidate = true;
            }
            if (!invalidate && !buddyFileConts.isFileValid())
            {
                logger.warn("Checking element for sweep, buddy file invalid.");
                // An invalid buddy file is judged by its last-modified time. An incomplete one is
                // judged by the timestamp it contains.
                if (elemFileInfo.buddyLastMod > considerOldMillis)
                {
                    logger.traceDetail("Ignoring element, not sufficiently old to invalidate."
                        );
                    return;
                }
                invalidate = true;
            }
            if (!invalidate && buddyFileConts.getState() != 3)
            {
                logger.traceDetail("Checking element for sweep, buddy file not COMPLETE yet");
                if (buddyFileConts.getTimestamp() > considerOldMillis)
                {
                    logger.traceDetail("Ignoring non-complete element, not sufficiently old to invalidate."
                        );
                    return;
                }
                logger.warn("Checking element for sweep, buddy file not COMPLETE and appears old."
                    );
                invalidate = true;
            }
            if (invalidate)
            {
                InvalidElementHandler.handleInvalidElement(operCacheAreaGCDObj, operPhysArea
                    , elemFileInfo.objStoreId, elemFileInfo.objId, elemFileInfo.seqNo
                    , CacheUtil.getShortRetrievalNameFromExtension(elemFileInfo.ext), false
                    );
                return;
            }
            elemFileInfo.countForSweep = true;
            elemFileInfo.sweepSize = buddyFileConts.getElementSize();
            elemFileInfo.sweepPeriod = buddyFileConts.getSweepPeriod();
            if (logger.isDetailTraceEnabled())
            {
                logger.traceDetail("Element counts for sweep, added during sweep period " +
                    elemFileInfo.sweepPeriod + ", size " + elemFileInfo.sweepSize);
            }
        }
        catch (IOException e)
        {
            throw new EngineRuntimeException(e, ExceptionCode.CONTENT_CACHE_INTERNAL_ERROR,
                null, ExceptionContext.CONTENT_CACHE_SWEEP_ELEMENT, new Object[] { elemFileInfo
                .objId, Integer.valueOf(elemFileInfo.seqNo) });
        }
        finally
        {
            if (buddyRaf != null)
            {
                CacheUtil.safeClose(buddyRaf);
            }
        }
    }

    /** Split a string of file extensions separated by File.separator into
     *  its parts.  The string must contain at least one separator.
     * @return array of extensions in the order they appear. */
    private String[] splitMultiExtensions(String allExt)
    {
        ArrayList multiExtsList = new ArrayList();
        int begIdx = allExt.indexOf(File.separator);
        multiExtsList.add(allExt.substring(0, begIdx));
        int curIdx = begIdx;
        do
        {
            // Example with "/" as separator: "a/b/c" gives a, b, c. A trailing separator adds an
            // empty last entry.
            String nextExt;
            int nextIdx = allExt.indexOf(File.separator, curIdx + 1);
            if (nextIdx > 0)
                nextExt = allExt.substring(curIdx + 1, nextIdx);
            else
                nextExt = allExt.substring(curIdx + 1);
            multiExtsList.add(nextExt);
            curIdx = nextIdx;
        }
        while (curIdx > 0);
        String[] multiExts = (String[]) multiExtsList.toArray(new String[0]);
        return multiExts;
    }

    /** Subsequent prune of a granular directory using its prune LRU list
     *  file: elements are deleted in list order until the granular prune
     *  amounts are reached, and the rest of the list is saved back.
     *  Elements changed since the list snapshot are skipped.
     * @param granFileConts the contents of the granular control
     *   file which is being worked.  On completion, the prune LRU list
     *   available indicator and the period completed indicator are set.
     * @param granDirInfo the directory information.
     */
    private void subsequentPruneGranularDirectory(GranularControlFile granFileConts,
        GranularDirInfo granDirInfo)
    {
        logger.traceDetail("Doing subsequent prune of granular directory");
        PruneLRUFileInfo lruFileInfo = new PruneLRUFileInfo();
        RandomAccessFile buddyRaf = null;
        ElementManager.ElementLock elemLock = null;
        try
        {
            File granDir = new File(granDirInfo.dirPath);
            lruFileInfo.file = new File(granDir, ".prnlru");
            boolean haveLRU = false;
            PruneLRUListFile lruFileConts = null;
            if (granFileConts.isPruneLRUListAvailable())
            {
                boolean created = openPruneLRUFile(lruFileInfo);
                lruFileConts = new PruneLRUListFile();
                if (!created)
                    lruFileConts.load(lruFileInfo.raf);
                if (ctlFileRefresher.isFinished() || shouldStop())
                    return;
                if (created || !lruFileConts.isFileValid())
                {
                    granFileConts.setPruneLRUListAvailable(false);
                    if (logger.isWarnEnabled())
                    {
                        if (created)
                        {
                            logger.warn("Doing a subsequent prune operation but a prune LRU list file does not exist."
                                );
                        }
                        else
                        {
                            logger.warn("Doing a subsequent prune operation but the prune LRU list file is invalid."
                                );
                        }
                    }
                }
                else
                    haveLRU = true;
            }
            else
            {
                if (logger.isWarnEnabled())
                {
                    logger.warn("No prune LRU list available for this granular directory to do a subsequent prune."
                        );
                }
            }
            // A missing or invalid list still completes the period, with nothing pruned. The flag
            // was cleared above, so the next prune does a full scan.
            if (!haveLRU)
            {
                granFileConts.setPeriodCompleted(true);
                return;
            }
            long granSizePruned = 0;
            long granElemsPruned = 0;
            int iElem = 0;
            int totElems = lruFileConts.getTotalElements();
            if (logger.isDetailTraceEnabled())
                logger.traceDetail(totElems + " total elements in prune LRU list file.");
            BuddyFile buddyFileConts = new BuddyFile();
            while (iElem < totElems && (granSizePruned < globFileConts.getGranularSizeToPrune
                () || granElemsPruned < globFileConts.getGranularElementsToPrune()))
            {
                checkOperationConfig();
                // An early return leaves the LRU file unchanged and the period incomplete, so the
                // directory is visited again.
                if (operConfigDifferent || ctlFileRefresher.isFinished() || shouldStop())
                    return;
                lruFileConts.setReadPosition(iElem);
                iElem++;
                Id objStoreId = lruFileConts.getObjectStoreId();
                Id objId = lruFileConts.getObjectId();
                int seqNo = lruFileConts.getSequenceNumber();
                if (logger.isDetailTraceEnabled())
                {
                    logger.traceDetail("Considering whether to prune element: objStoreId=" +
                        objStoreId + "; objId=" + objId + "seqNo=" + seqNo);
                }
                // Hold the element lock while checking and deleting the element.
                elemLock = operPhysArea.getElementManager().lockElement(new ElementKey(objStoreId
                    .getBytes(), objId.getBytes(), seqNo));
                if (elemLock == null)
                {
                    logger.traceDetail("Element is currently being handled, ignoring");
                    continue;
                }
                boolean todo = true;
                String buddyFileName = FileStoreUtil.getFilename(objStoreId, objId, seqNo
                    , null, "CB");
                File buddyFile = new File(granDir, buddyFileName);
                try
                {
                    buddyRaf = new RandomAccessFile(buddyFile, "r");
                }
                catch (FileNotFoundException e)
                {
                }
                if (buddyRaf == null)
                {
                    logger.traceDetail("Buddy file no longer exists, ignoring element.");
                    todo = false;
                }
                if (todo)
                {
                    buddyFileConts.load(buddyRaf, true);
                    if (!buddyFileConts.isFileValid())
                    {
                        logger.warn("Buddy file is invalid, ignoring element.");
                        todo = false;
                    }
                }
                // Buddy files or element files changed after the snapshot mean the list order is
                // stale for that element, which is then skipped.
                if (todo && buddyFileConts.getTimestamp() > granFileConts.getPruneLRUListSnapshotTime
                    ())
                {
                    logger.traceDetail("Buddy file modified later than prune lru snapshot so ignoring element."
                        );
                    todo = false;
                }
                String ext = null;
                String elemFileName = null;
                File elemFile = null;
                long elemLastMod = 0;
                if (todo)
                {
                    // The extension is taken from the buddy file's retrieval name, since the LRU
                    // list stores only the store id, object id and sequence number.
                    ext = FileStoreUtil.getExtension(buddyFileConts.getRetrievalName());
                    elemFileName = FileStoreUtil.getFilename(objStoreId, objId, seqNo, ext
                        , "C");
                    elemFile = new File(granDir, elemFileName);
                    elemLastMod = elemFile.lastModified();
                    if (elemLastMod == 0 || elemLastMod > granFileConts.getPruneLRUListSnapshotTime
                        ())
                    {
                        logger.traceDetail("Element file last-modified later than prune lru snapshot so ignoring element."
                            );
                        todo = false;
                    }
                }
                if (!todo)
                {
                    elemLock.release();
                    elemLock = null;
                    if (buddyRaf != null)
                    {
                        buddyRaf.close();
                        buddyRaf = null;
                    }
                    continue;
                }
                if (ctlFileRefresher.isFinished() || shouldStop())
                    return;
                // pruneElement takes over the buddy file and the element lock.
                RandomAccessFile tmpBuddyRaf = buddyRaf;
                buddyRaf = null;
                ElementManager.ElementLock tmpElemLock = elemLock;
                elemLock = null;
                long deleted = pruneElement(granDir, objStoreId, objId, seqNo, ext, tmpBuddyRaf
                    , tmpElemLock);
                if (deleted >= 0)
                {
                    logger.traceDetail("Element was deleted.");
                    granElemsPruned++;
                    granSizePruned += deleted;
                }
                else
                {
                    if (logger.isDetailTraceEnabled())
                    {
                        logger.traceDetail("Element was not deleted.");
                    }
                }
            }
            // Save the remaining candidates back to the list.
            PruneLRUListFile lruFileConts2 = new PruneLRUListFile();
            // Worked example: with 100 entries and a stop after 12, entries 12 through 99 (88
            // items) are saved back.
            while (iElem < totElems)
            {
                lruFileConts.setReadPosition(iElem);
                iElem++;
                lruFileConts2.addElement(lruFileConts.getObjectStoreId(), lruFileConts
                    .getObjectId(), lruFileConts.getSequenceNumber());
            }
            lruFileConts2.save(lruFileInfo.raf);
            granFileConts.setPruneLRUListAvailable(lruFileConts2.getTotalElements()
                > 0);
            granDirInfo.pruneLRUListAvailable = granFileConts.isPruneLRUListAvailable();
            granFileConts.setPeriodCompleted(true);
        }
        catch (IOException e)
        {
            throw new EngineRuntimeException(e, ExceptionCode.CONTENT_CACHE_INTERNAL_ERROR,
                null, ExceptionContext.CONTENT_CACHE_PRUNE_DIRECTORY, new Object[] { granDirInfo
                .dirPath });
        }
        finally
        {
            if (elemLock != null)
            {
                elemLock.release();
                elemLock = null;
            }
            if (buddyRaf != null)
            {
                CacheUtil.safeClose(buddyRaf);
                buddyRaf = null;
            }
            if (lruFileInfo.raf != null)
            {
                CacheUtil.safeClose(lruFileInfo.raf);
                lruFileInfo.raf = null;
            }
        }
    }

    /** Open or create the prune LRU list file.
     * @return true if the file was created. */
    private boolean openPruneLRUFile(PruneLRUFileInfo lruFileInfo)
    {
        boolean created = false;
        try
        {
            if (!lruFileInfo.file.exists())
            {
                created = lruFileInfo.file.createNewFile();
                // createNewFile returns false when another process created the file after the
                // exists check.
                if (!created)
                {
                    throw new EngineRuntimeException(ExceptionCode.CONTENT_CACHE_INTERNAL_ERROR, null,
                        ExceptionContext.CONTENT_CACHE_ACCESS_PRUNE_LRU, null);
                }
            }
            lruFileInfo.raf = new RandomAccessFile(lruFileInfo.file, "rw");
            return created;
        }
        catch (IOException e)
        {
            throw new EngineRuntimeException(e, ExceptionCode.CONTENT_CACHE_INTERNAL_ERROR,
                null, ExceptionContext.CONTENT_CACHE_ACCESS_PRUNE_LRU, null);
        }
    }

    /** Delete an element and its buddy file.  Elements with a missing file
     *  or an invalid or not complete buddy file are handed to the
     *  InvalidElementHandler instead.
     * @param dir directory containing the element.
     * @param elemFileInfo the element, or null to use the following values.
     * @param objStoreId object store id of the element.
     * @param objId object id of the element.
     * @param seqNo sequence number of the element.
     * @param ext the extension of the element file.
     * @param buddyFile the open buddy file, or null to open it here; it is
     *   closed by this method.
     * @param elemLock the element lock, or null to acquire it here; it is
     *   released or handed on by this method.
     * @return the size of the deleted element, or -1 if it was not deleted.
     */
    private long pruneElement(File dir, ElementFileInfo elemFileInfo)
    {
        return pruneElement(dir, elemFileInfo, null, null, 0, null, null, null
            );
    }

    private long pruneElement(File dir, Id objStoreId, Id objId, int seqNo,
        String ext, RandomAccessFile buddyFile, ElementManager.ElementLock elemLock)
    {
        return pruneElement(dir, null, objStoreId, objId, seqNo, ext, buddyFile, elemLock
            );
    }

    private long pruneElement(File dir, ElementFileInfo elemFileInfo,
        Id objStoreId, Id objId, int seqNo, String ext, RandomAccessFile buddyFile,
        ElementManager.ElementLock elemLock)
    {
        ElementManager.FileNameLock fileNameLock = null;
        if (elemFileInfo != null)
        {
            objStoreId = elemFileInfo.objStoreId;
            objId = elemFileInfo.objId;
            seqNo = elemFileInfo.seqNo;
            ext = elemFileInfo.ext;
        }
        try
        {
            String elemFileName = FileStoreUtil.getFilename(objStoreId, objId, seqNo
                , ext, "C");
            String buddyFileName = FileStoreUtil.getFilename(objStoreId, objId, seqNo
                , null, "CB");
            File elemf = new File(dir, elemFileName);
            File buddyf = new File(dir, buddyFileName);
            if (logger.isDetailTraceEnabled())
            {
                logger.traceDetail("Looking to delete element file " + elemf.getCanonicalPath
                    () + " and buddy file " + buddyf.getCanonicalPath());
            }
            // A null lock means another thread is handling the element. The element is then left
            // alone.
            if (elemLock == null)
            {
                ElementKey elemKey = new ElementKey(objStoreId.getBytes(), objId.getBytes()
                    , seqNo);
                elemLock = operPhysArea.getElementManager().lockElement(elemKey);
                if (elemLock == null)
                {
                    logger.traceDetail("Not deleting element because currently being handled elsewhere.");
                    return -1;
                }
            }
            if (buddyFile == null)
            {
                try
                {
                    buddyFile = new RandomAccessFile(buddyf, "r");
                }
                catch (FileNotFoundException e)
                {
                }
            }
            boolean buddyFileExists = buddyFile != null;
            boolean elemFileExists = elemf.exists();
            // With both files already gone, only the lock state is removed and nothing is counted.
            if (!buddyFileExists && !elemFileExists)
            {
                logger.traceDetail("Element and buddy file already deleted.");
                elemLock.removeState();
                elemLock = null;
                if (elemFileInfo != null)
                    elemFileInfo.countForSweep = false;
                return -1;
            }
            // An element with only one of its two files, or with a buddy file that is invalid or
            // not complete, goes to the handler with its lock. It is not deleted here.
            if (!buddyFileExists || !elemFileExists)
            {
                ElementManager.ElementLock tmpElemLock = elemLock;
                elemLock = null;
                InvalidElementHandler.switchHandleInvalidElement(operCacheAreaGCDObj, operPhysArea
                    , tmpElemLock, CacheUtil.getShortRetrievalNameFromExtension(ext
                    ), false);
                if (elemFileInfo != null)
                    elemFileInfo.countForSweep = false;
                return -1;
            }
            BuddyFile buddyFileConts = new BuddyFile();
            buddyFileConts.load(buddyFile, true);
            // Buddy file state 3: complete.
            if (!buddyFileConts.isFileValid() || buddyFileConts.getState() != 3)
            {
                ElementManager.ElementLock tmpElemLock = elemLock;
                elemLock = null;
                InvalidElementHandler.switchHandleInvalidElement(operCacheAreaGCDObj, operPhysArea
                    , tmpElemLock, CacheUtil.getShortRetrievalNameFromExtension(ext
                    ), false);
                if (elemFileInfo != null)
                    elemFileInfo.countForSweep = false;
                return -1;
            }
            long deleted = -1;
            File deletingFile = null;
            int delMethod = CacheUtil.getDeleteMethod(operCacheAreaGCDObj);
            // With a delete method configured, the element file is renamed under a file-name lock,
            // scrubbed, and only then deleted. A rename failure leaves the element in place and
            // returns -1.
            if (delMethod != 0)
            {
                // Rename the element file so it can be scrubbed and then deleted.
                String deletingName = CacheUtil.getDeletingName();
                if (logger.isDetailTraceEnabled())
                {
                    logger.traceDetail("Renaming element file to delete to " + deletingName
                        );
                }
                fileNameLock = operPhysArea.getElementManager().lockFileName(deletingName)
                    ;
                if (fileNameLock == null)
                {
                    logger.warn("Deleting name is already in use.");
                    return -1;
                }
                deletingFile = new File(dir, deletingName);
                boolean renamed = elemf.renameTo(deletingFile);
                if (!renamed)
                {
                    logger.warn("Unable to rename file prior to scrubbing.");
                    return -1;
                }
            }
            else
            {
                boolean succeeded = elemf.delete();
                if (!succeeded)
                {
                    logger.warn("Unable to delete element file.");
                    return -1;
                }
                if (PCH.isRunning)
                {
                    Event e = operPhysArea.getPCHEventByGroup("Deletions", "All Elements Removed"
                        );
                    e.recordEvent();
                }
            }
            // The element file is gone (or renamed), so update the counters.
            operPhysArea.getCountersHolder().elementRemoved(buddyFileConts.getElementSize());
            deleted = buddyFileConts.getElementSize();
            if (elemFileInfo != null)
                elemFileInfo.countForSweep = false;
            if (PCH.isRunning)
            {
                Event e = operPhysArea.getPCHEventByGroup("Deletions", "Completed Elements Removed"
                    );
                e.recordEvent();
            }
            if (logger.isDetailTraceEnabled())
                logger.traceDetail("Successfully deleted element of size: " + deleted);
            // The buddy file is closed before its delete, since an open file cannot be deleted on
            // some platforms.
            buddyFile.close();
            buddyFile = null;
            boolean buddyFileDeleted = buddyf.delete();
            if (buddyFileDeleted)
            {
                elemLock.removeState();
                elemLock = null;
            }
            else
            {
                if (logger.isWarnEnabled())
                {
                    logger.warn("Unable to delete buddy file.");
                }
            }
            boolean deletingFileDeleted = false;
            if (deletingFile != null)
            {
                FileDelete.scrubFile(deletingFile.getCanonicalPath(), delMethod, false);
                deletingFileDeleted = deletingFile.delete();
                if (deletingFileDeleted)
                {
                    fileNameLock.release();
                    fileNameLock = null;
                    if (PCH.isRunning)
                    {
                        Event e = operPhysArea.getPCHEventByGroup("Deletions", "All Elements Removed"
                            );
                        e.recordEvent();
                    }
                }
                else
                {
                    if (logger.isWarnEnabled())
                    {
                        logger.warn("Unable to delete element file after scrubbing.");
                    }
                }
            }
            // When the buddy file could not be deleted, the element lock passes to the handler.
            // The local is nulled first, so the finally does not release the lock.
            if (!buddyFileDeleted)
            {
                ElementManager.ElementLock tmpElemLock = elemLock;
                elemLock = null;
                InvalidElementHandler.switchHandleInvalidElement(operCacheAreaGCDObj, operPhysArea
                    , tmpElemLock, CacheUtil.getShortRetrievalNameFromExtension(ext
                    ), true);
            }
            // When the scrubbed file could not be deleted, the file-name lock passes to the
            // handler.
            if (deletingFile != null && !deletingFileDeleted)
            {
                ElementManager.FileNameLock tmpFileNameLock = fileNameLock;
                fileNameLock = null;
                InvalidElementHandler.switchHandleInvalidNamedFile(operCacheAreaGCDObj, operPhysArea
                    , tmpFileNameLock, dir, null, true);
            }
            // The element counts as deleted once its element file is gone, even if the buddy file
            // or the scrubbed file remains for the handler.
            return deleted;
        }
        catch (IOException e)
        {
            throw new EngineRuntimeException(e, ExceptionCode.CONTENT_CACHE_INTERNAL_ERROR,
                null, ExceptionContext.CONTENT_CACHE_PRUNE_ELEMENT, new Object[] { objId,
                Integer.valueOf(seqNo) });
        }
        finally
        {
            // Only locks and files not handed on or released above are still referenced here.
            if (fileNameLock != null)
            {
                fileNameLock.release();
            }
            if (elemLock != null)
            {
                elemLock.release();
            }
            if (buddyFile != null)
            {
                CacheUtil.safeClose(buddyFile);
            }
        }
    }

    /** Clear out a granular directory for the CLEAR operation by deleting
     *  its prune LRU list file and its element, buddy and related files.
     *  A directory found empty completes phase one; a later pass that
     *  finds it still empty completes the period.
     */
    private void clearGranularDirectory(GranularControlFile granFileConts,
        GranularDirInfo granDirInfo)
    {
        logger.traceDetail("Clearing granular directory");
        File granDir = new File(granDirInfo.dirPath);
        String[] files = granDir.list();
        if (files == null)
        {
            throw new EngineRuntimeException(ExceptionCode.CONTENT_CACHE_INTERNAL_ERROR,
                null, ExceptionContext.CONTENT_CACHE_FETCH_DIRECTORY_LISTING, new Object[] { granDirInfo
                .dirPath });
        }
        if (ctlFileRefresher.isFinished() || shouldStop())
            return;
        CacheUtil.ParsedFileInfo parsedFileInfo = new CacheUtil.ParsedFileInfo();
        boolean empty = true;
        boolean startedEmpty = true;
        for (int iFile = 0; iFile < files.length; iFile++)
        {
            checkOperationConfig();
            if (operConfigDifferent || ctlFileRefresher.isFinished() || shouldStop())
                return;
            String name = files[iFile];
            if (logger.isDetailTraceEnabled())
                logger.traceDetail("Looking at file: " + name);
            boolean parsedOK = CacheUtil.parseFileName(name, parsedFileInfo);
            if (!parsedOK)
            {
                if (logger.isWarnEnabled())
                {
                    logger.warn("Unrecognized file " + name + " in leaf-node directory."
                        );
                }
            }
            else if (parsedFileInfo.getFileType() == 0)
            {
                logger.traceDetail("Ignoring as granular control file.");
            }
            else if (parsedFileInfo.getFileType() == 1)
            {
                // A directory counts as having started empty only if this pass found nothing to
                // delete.
                startedEmpty = false;
                logger.traceDetail("Deleting Prune LRU list file.");
                File listf = new File(granDir, name);
                boolean deleted = listf.delete();
                if (!deleted)
                {
                    logger.warn("Unable to delete prune LRU list file.");
                    empty = false;
                }
            }
            else if (parsedFileInfo.getFileType() != 3 && parsedFileInfo
                .getFileType() != 2 && parsedFileInfo.getFileType
                () != 6 && parsedFileInfo.getFileType() != 4
                && parsedFileInfo.getFileType() != 5)
            {
                if (logger.isWarnEnabled())
                {
                    logger.warn("Unrecognized file " + name + " in leaf-node directory."
                        );
                }
            }
            else
            {
                startedEmpty = false;
                if (logger.isDetailTraceEnabled())
                    logger.traceDetail("Deleting element or buddy file: " + name);
                // Anything other than a buddy file (2) is handled as an element file.
                boolean deleted = clearElementOrBuddyFile(granDir, name, parsedFileInfo
                    .getFileType() != 2);
                if (!deleted)
                {
                    empty = false;
                }
            }
        }
        // Worked example of the two phases. Pass one finds files and deletes them all, so empty is
        // true and startedEmpty is false: phase one completes and the cycle number goes from 0 to
        // 1. After the wait period, pass two finds nothing, so startedEmpty is true and the period
        // completes. If pass two finds new files and deletes them all, phase one stays complete
        // and the cycle becomes 2, which restarts the wait.
        if (empty)
        {
            if (granFileConts.isPhaseOneClearCompleted() && startedEmpty)
            {
                granFileConts.setPeriodCompleted(true);
            }
            else
            {
                granFileConts.setPhaseOneClearCompleted(true);
                granFileConts.setClearCycleNumber(granFileConts.getClearCycleNumber() +
                    1);
            }
        }
        else
        {
            // Any file that could not be deleted drops the directory out of phase one. It must
            // then be found empty again before the wait starts over.
            granFileConts.setPhaseOneClearCompleted(false);
        }
    }

    /** Delete an element or buddy file.  With a configured delete method,
     *  an element file is first renamed and scrubbed.
     * @param name the name of the file to delete.
     * @param elemFile true if the name is for an element
     *   file, false if for a buddy file.
     * @return true if the file was deleted.
     */
    private boolean clearElementOrBuddyFile(File granDir, String name, boolean elemFile)
    {
        try
        {
            File itemf = new File(granDir, name);
            if (elemFile)
            {
                logger.traceDetail("Deleting element file.");
                int delMethod = CacheUtil.getDeleteMethod(operCacheAreaGCDObj);
                if (delMethod != 0)
                {
                    String deletingName = CacheUtil.getDeletingName();
                    if (logger.isDetailTraceEnabled())
                    {
                        logger.traceDetail("Renaming element file to " + deletingName);
                    }
                    File deletingFile = new File(granDir, deletingName);
                    boolean renamed = itemf.renameTo(deletingFile);
                    if (renamed)
                    {
                        FileDelete.scrubFile(deletingFile.getCanonicalPath(), delMethod
                            , false);
                        // The file is deleted under its scrubbed name.
                        itemf = deletingFile;
                    }
                    else
                    {
                        logger.warn("Unable to rename file to scrub.");
                        // A failed rename leaves the element file, so the directory is not empty.
                        itemf = null;
                    }
                }
            }
            else
            {
                if (logger.isDetailTraceEnabled())
                {
                    logger.traceDetail("Deleting buddy file.");
                }
            }
            boolean deleted = false;
            if (itemf != null)
                deleted = itemf.delete();
            if (logger.isWarnEnabled() && !deleted)
            {
                logger.warn("Unable to delete element or buddy file.");
            }
            return deleted;
        }
        catch (IOException e)
        {
            throw new EngineRuntimeException(e, ExceptionCode.CONTENT_CACHE_INTERNAL_ERROR,
                null, ExceptionContext.CONTENT_CACHE_CLEAR_ELEMENT,
                new Object[] { name });
        }
    }

    /** Save the cache area with clearing complete and status CLOSED,
     *  retrying up to 5 times if another server modified it, and record
     *  the new area epoch in the global control file contents.
     */
    private void exitClearingStatus()
    {
        boolean succeeded = false;
        int retries = 0;
        ObjectStoreCache osc = ObjectStoreCache.getStaticObjectStoreCache();
        ClassInfo ccaInfo = osc.getClassInfo(Constants.Class_ContentCacheArea);
        // Worked example: retries goes up after every attempt, so at most 5 saves are tried. Only
        // E_OBJECT_MODIFIED leads to another attempt.
        do
        {
            // The area is fetched again on each attempt, so a retry saves over the latest version.
            ContentCacheAreaImpl ccaImpl = (ContentCacheAreaImpl) IndependentClassRetriever
                .getObjectById(osc, ccaInfo, operCacheAreaGCDObj.getId(), null, null
                    , false, false);
            ccaImpl.setClearComplete(true);
            ccaImpl.set_CacheStatus(CacheStatus.CLOSED);
            UserTransaction transaction = null;
            boolean inTx = false;
            Exception failedEx = null;
            try
            {
                transaction = CallState.getCallContext().getUserTransaction();
                transaction.begin();
                inTx = true;
                // Property access checks are off only for this save, and the previous setting is
                // restored.
                boolean propCheckDisabled = CallState.getCallContext().setPropertyAccessCheckDisabled(true);
                try
                {
                    ccaImpl.save(RefreshMode.NO_REFRESH);
                    succeeded = true;
                }
                catch (EngineRuntimeException e)
                {
                    // Any other failure propagates. The finally still rolls back the open
                    // transaction.
                    if (e.getExceptionCode() != ExceptionCode.E_OBJECT_MODIFIED)
                        throw e;
                    // Otherwise it was modified in the meantime; retry.
                }
                finally
                {
                    CallState.getCallContext().setPropertyAccessCheckDisabled
                        (propCheckDisabled);
                }
                if (succeeded)
                {
                    logger.traceDetail("Status update successful, committing transaction");
                    transaction.commit();
                    CallState.getCallContext().close();
                    // Cleared after commit so the finally does not roll back.
                    inTx = false;
                }
            }
            catch (SystemException e)
            {
                failedEx = e;
            }
            catch (NotSupportedException e)
            {
                failedEx = e;
            }
            catch (HeuristicMixedException e)
            {
                failedEx = e;
            }
            catch (HeuristicRollbackException e)
            {
                failedEx = e;
            }
            catch (RollbackException e)
            {
                failedEx = e;
            }
            finally
            {
                if (inTx)
                {
                    logger.warn("Status update failed, rolling back transaction.");
                    try
                    {
                        if (transaction.getStatus() != Status.STATUS_ROLLEDBACK)
                            transaction.setRollbackOnly();
                        transaction.rollback();
                        CallState.getCallContext().close();
                    }
                    catch (Throwable t)
                    {
                        logger.warn("Failed aborting transaction to exit CLEARING status."
                            , t);
                    }
                }
            }
            // Transaction failures are not retried.
            if (failedEx != null)
                throw new EngineRuntimeException(failedEx, ExceptionCode.CONTENT_CACHE_INTERNAL_ERROR,
                    null, ExceptionContext.CONTENT_CACHE_EXIT_CLEARING, null);
            retries++;
        }
        while (!succeeded && retries < 5);
        if (!succeeded)
            throw new EngineRuntimeException(ExceptionCode.CONTENT_CACHE_INTERNAL_ERROR,
                null, ExceptionContext.CONTENT_CACHE_EXIT_CLEARING, null);
        // Re-read the area to get its new epoch.
        GCDObject newCCAObj = GCDHelper.getObject(operCacheAreaGCDObj.getId());
        if (logger.isDetailTraceEnabled())
            logger.traceDetail("New epoch number after status update: " + newCCAObj.getEpoch(
                ));
        // endOwnedOperation saves this epoch to the global control file.
        this.globFileConts.setAreaEpoch(newCCAObj.getEpoch());
    }

    // ------------------------------------------------
    // Testing
    // ------------------------------------------------
    private GlobalOperationWorker()
    {
    }

    /** Collect the relative paths of all leaf-node directories under a
     *  directory, for testing.
     */
    private static void collectLeafNodeDirs(HashSet dirRelativePaths, String relativePath
        , File dir) throws IOException
    {
        File[] dirConts = dir.listFiles();
        if (dirConts == null)
        {
            throw new IOException("Failed to retrieve listing of directory " + dir.getPath
                ());
        }
        boolean leafNode = true;
        for (int i = 0; i < dirConts.length; i++)
        {
            File f = dirConts[i];
            if (f.isDirectory())
            {
                // A directory with no subdirectories counts as a leaf node.
                leafNode = false;
                collectLeafNodeDirs(dirRelativePaths, relativePath + File.separator
                    + f.getName(), f);
            }
        }
        if (leafNode)
        {
            System.out.println("Navigated leaf node: " + relativePath);
            dirRelativePaths.add(relativePath);
        }
    }

    /** Test driver for the directory visit order.
     * @param structType the structure type of the area.
     * @param bitsPerSlice the bits per slice in the area.
     * @param dirsPerLevel the directories per level.
     * @param rootDirPath the area's root directory to compare against,
     *  or null to skip that test.
     */
    static void testDirectoryVisitOrder(int structType, int bitsPerSlice, int dirsPerLevel
        , String rootDirPath) throws IOException
    {
        HashSet dirRelativePaths = null;
        if (rootDirPath != null)
        {
            String contentDirPath = rootDirPath + File.separator + "content";
            System.out.println("Navigating content directories at " + contentDirPath
                );
            File contentDir = new File(contentDirPath);
            dirRelativePaths = new HashSet();
            File[] conts = contentDir.listFiles();
            if (conts == null)
            {
                throw new IOException("Failed to retrieve listing for content directory " +
                    contentDirPath);
            }
            for (int i = 0; i < conts.length; i++)
            {
                File f = conts[i];
                if (f.isDirectory())
                    collectLeafNodeDirs(dirRelativePaths, f.getName(), f);
            }
        }
        GlobalOperationWorker inst = new GlobalOperationWorker();
        inst.loadDirectoryVisitOrder(structType, bitsPerSlice, dirsPerLevel);
        HashSet visitRelativePaths = null;
        if (dirRelativePaths != null)
        {
            visitRelativePaths = new HashSet();
        }
        System.out.println("[Directory visit order.]");
        // The paths built from the visit order must match the leaf directories found on disk, in
        // both directions.
        for (int i = 0; i < inst.dirVisitOrder.length; i++)
        {
            String relPath = inst.getDirectoryNumberRelativePath(inst.dirVisitOrder[i],
                structType, bitsPerSlice, dirsPerLevel);
            System.out.println(inst.dirVisitOrder[i] + " = " + relPath);
            if (visitRelativePaths != null)
                visitRelativePaths.add(relPath);
        }
        System.out.println("[End Directory visit order.]");
        System.out.println("Verifying no duplicates...");
        for (int i = 0; i < inst.dirVisitOrder.length - 1; i++)
        {
            int num = inst.dirVisitOrder[i];
            for (int j = i + 1; j < inst.dirVisitOrder.length; j++)
            {
                int num2 = inst.dirVisitOrder[j];
                if (num == num2)
                {
                    throw new IllegalStateException("Duplicate number " + num + " at positions " +
                        i + " and " + j);
                }
            }
        }
        System.out.println("No duplicates detected");
        if (visitRelativePaths != null)
        {
            System.out.println("Comparing visit relative paths to directory structure"
                );
            Iterator it = dirRelativePaths.iterator();
            while (it.hasNext())
            {
                String relPath = (String) it.next();
                if (!visitRelativePaths.contains(relPath))
                {
                    throw new IllegalStateException("Relative path " + relPath + " in directory structure missing from visit directories."
                        );
                }
            }
            it = visitRelativePaths.iterator();
            while (it.hasNext())
            {
                String relPath = (String) it.next();
                if (!dirRelativePaths.contains(relPath))
                {
                    throw new IllegalStateException("Relative path " + relPath + " in visit order missing from directory structure."
                        );
                }
            }
            System.out.println("Visit paths and the directory structure match.");
        }
    }

    /** A caller that can be asked whether it should end while a
     *  lengthy check is in progress. */
    static interface CallingTask
    {
        /** @return true if the lengthy task should stop right now. */
        public boolean shouldCallingTaskEnd();
    }
}
