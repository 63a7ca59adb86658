/*
 * Runs as a scheduled task, one instance per object store, that keeps that store's storage
 * connectors, content id batches and storage area counters up to date. Each pass of _unitOfWork
 * performs a fixed sequence of steps. It rebuilds the connector cache when flagged and replays the
 * shutdown files once. It then drains queued disconnects and used content id batches, hands
 * replica tests to a single ConnectivityWorker, pushes area counter deltas to the StorageClass
 * table, refreshes object store properties and prunes lapsed upload leases. The static notify,
 * track and update methods are called from other threads. They find the task through
 * TaskManager.getObjectStoreTask, record work in concurrent maps or atomic flags, and usually set
 * useMinimumTaskDelay and call runTaskNow so the next pass starts soon. Counters are also
 * registered in a static map, so shutdownCounters can write them to per-store files that the first
 * pass after a restart reads back and deletes.
 */
package com.fentanix.engine.content.replication;

import com.fentanix.api.core.Factory;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.core.DomainImpl;
import com.fentanix.apiimpl.core.StorageAreaImpl;
import com.fentanix.apiimpl.smm.PCH;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.content.AdvancedContentArea;
import com.fentanix.engine.content.AdvancedQueuing;
import com.fentanix.engine.content.ExtConnector;
import com.fentanix.engine.content.ExtContentIdBatch;
import com.fentanix.engine.content.ExtContentIdCache;
import com.fentanix.engine.content.ExtUtil;
import com.fentanix.engine.content.StorageAreaCache;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.context.DomainContext;
import com.fentanix.engine.dbpersist.DBContext;
import com.fentanix.engine.dbpersist.DBResult;
import com.fentanix.engine.dbpersist.DBStatement;
import com.fentanix.engine.dbpersist.DBStatementList;
import com.fentanix.engine.gcd.GCDObject;
import com.fentanix.engine.queueitem.ContentQueueWorker;
import com.fentanix.engine.tasks.ScheduledObjectStoreTask;
import com.fentanix.engine.tasks.TaskManager;
import com.fentanix.engine.util.Logger;
import com.fentanix.pch.Container;
import com.fentanix.pch.Duration;
import com.fentanix.pch.Event;
import com.fentanix.pch.Meter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * This object store level task executes continuously in the engine process,
 * working with the storage connectors for one object store. The task object
 * stores process's metadata for all storage connectors for the object store and
 * maintains the current connectivity status for each connector. It also tracks
 * which connector clients should be terminated or disconnected.
 */
public class ConnectivityTask extends ScheduledObjectStoreTask
{
    /**
     * Shared by the static entry points and the instance methods, and returned by getLogger so the
     * scheduling base class logs to the same subsystem.
     */
    private static final
        Logger logger = Logger.getLogger(ConnectivityTask.class,
                                         SubSystem.ContentStorage);

    /**
     * Prefix put in front of the trace and error messages so their origin is visible in the engine
     * log.
     */
    private static final String clsnm = "ConnectivityTask.";
    /**
     * Static, so the most recently constructed task's configuration value applies to every task;
     * it is only read through verboseTracingEnabled, which also requires detail tracing.
     */
    private static AtomicBoolean verboseTracing = new AtomicBoolean(false);

    // content ids need not be sequential (JVM property)
    private static AtomicBoolean useNonSequentialContentIds =
    							new AtomicBoolean(false);

    // counters shutdown file version and the highest accepted version
    private static final int CountersFileVersion = 52100;
    /**
     * Accepted VERSION values in a counters file run from CountersFileVersion (enforced as the
     * minimum in extractLongValue) up to this limit (checked after the read); for example 52099
     * and 1000001 are both rejected.
     */
    private static final int CountersFileVersionUpperLimit = 1000000;

    // available properties, may be loaded at construction time
    private long defaultTaskDelay = 30 * 1000L;
    /**
     * Delay in milliseconds returned by _unitOfWork when useMinimumTaskDelay was set, so queued
     * notifications are handled almost at once instead of after defaultTaskDelay.
     */
    private long minimumTaskDelay = 10L;

    /**
     * Starts true so the first pass builds the connector cache; trackConnectorChange sets it
     * again, and it is cleared only after ConnectorCache.refreshCache returns, so a failed refresh
     * is retried on the next pass.
     */
    private AtomicBoolean pendingRefresh = new AtomicBoolean(true);
    /**
     * Epoch last read from DDState; notifyConnectorChange skips the refresh when the caller's
     * epoch equals it, and the one-argument form passes -1 so a change is tracked unless this
     * value is itself -1.
     */
    private AtomicLong connectorCacheEpochId = new AtomicLong(0);
    /**
     * Cleared at the start of each pass and set by the notification paths, which may run on other
     * threads; any request that arrives after the clear makes the current pass return
     * minimumTaskDelay.
     */
    private AtomicBoolean useMinimumTaskDelay = new AtomicBoolean(false);

    // connectivity check interval (JVM property)
    private long nextConnectivityTime = 0;
    /**
     * Default full connectivity interval of 300 seconds; it also caps defaultTaskDelay and feeds
     * the default queue item defer time.
     */
    private long connectivitySeconds = 5*60;

    // queue item defer interval (JVM property)
    private static AtomicInteger queueItemDeferSeconds = new AtomicInteger(0);

    // we have a subordinate connectivity worker task
    private ConnectivityWorker connectivityWorker = null;

    // hung connectivity worker transactions, shared with the worker
    private HashMap<String,ConnectivityWorker.HungConnectivityWorkerTx>
                                        hungConnectivityWorkerTx = new HashMap();

    // suspicious replicas, replica id + access type as the key,
    // value is false until tested
    private ConcurrentHashMap<String,Boolean> suspiciousReplicas =
                                        new ConcurrentHashMap();

    // storage area counters update interval (JVM property)
    private long nextAreaCountersUpdateTime = 0;
    /**
     * Default 15 seconds between StorageClass counter flushes; with the other intervals, it caps
     * defaultTaskDelay (30000 ms is lowered to 15000 ms).
     */
    private long areaCountersUpdateSeconds = 15L;

    // object store properties refresh interval (JVM property)
    private long nextOSPropertyRefreshTime = 0;
    /**
     * Default 120 seconds between asks to the advanced storage areas to refresh their object store
     * properties.
     */
    private long osSPropertyRefreshSeconds = 2*60L;

    //  when we create a new connector cache, the previous cached items are
    //  put into this list for disconnection
    private LinkedList<ExtConnector> disconnectPending = new LinkedList();

    // counters by storage area, and by object store for shutdown
    private ConcurrentHashMap<Id,AreaCounters> countersByArea =
                                        new ConcurrentHashMap();
    /**
     * Static map from object store id to that task's countersByArea map, so the static
     * shutdownCounters can reach the counters of every task without a task reference.
     */
    private static ConcurrentHashMap<Id,Map<Id,AreaCounters>>
                                        objectStoresWithCounters =
                                        new ConcurrentHashMap();
    /**
     * Guards the one-time registration in objectStoresWithCounters on the first pass; putIfAbsent
     * keeps whichever map was registered first for an object store id.
     */
    private boolean addOSCountersToGlobalMap = true;

    // used ContentIdBatches to process for update
    private ConcurrentHashMap<Id,ExtContentIdBatch> usedContentIdBatches =
                                        new ConcurrentHashMap();

    // upload expiration, extension and lease times by content id batch
    private ConcurrentHashMap<Id,Long[]> ttlContentIdBatches =
                                        new ConcurrentHashMap();
    /**
     * Single permit: in getBatchExpireTime only one caller at a time tries to extend a lease, and
     * others use tryAcquire to skip instead of waiting.
     */
    private Semaphore contentIdBatchSemaphore = new Semaphore(1);

    // runtime shutdown files processed
    private boolean shutdownFilesProcessed = false;

    // PCH performance counters
    protected boolean initializePCH = true;
    /**
     * These PCH handles stay null until pchSetup finds them, and remain null for the life of the
     * task when PCH is not running, so every use checks for null first.
     */
    protected Event pchIterations = null;
    protected Duration pchCacheRefresh = null;
    protected Event pchReplicasTested = null;
    protected Event pchReplicasFailedDirect = null;
    protected Event pchReplicasFailedRemote = null;
    protected Event pchReplicasTimedout = null;
    protected Meter pchDisconnectQueue = null;
    protected Meter pchConnectorCacheEpochId = null;
    protected Event pchUnexpectedException = null;
    protected Event pchBackoutQueueUnusedIdsUpdated = null;
    protected Duration pchBackoutQueueUnusedIdUpdateStmts = null;
    protected Duration pchBackoutQueueLeaseUpdateStmts = null;
    protected Duration pchStorageClassUpdates = null;
    protected Duration pchConnectivityWorkers = null;

    /**
     * Builds the display name as "ConnectivityTask: " plus the given name, " - " and the task id.
     */
    @Override
    protected String getName(
            Id taskId,
            String name
            )
    {
        return "ConnectivityTask: " + name + " - " + taskId;
    }

    @Override
    protected Logger getLogger()
    {
        return logger;
    }

    /**
     * Obtain the ObjectStore object.
     * @param objectStoreId Id of the object store.
     * @return ObjectStore object.
     */
    static public ObjectStore getObjectStore(
            Id objectStoreId
            )
    {
        // Used by pchSetup and recordUnexpectedException to get the symbolic name that the PCH
        // container lookup needs.
        if (logger.isDetailTraceEnabled()) {
            logger.traceDetail("getObjectStore, objectStoreId=" + objectStoreId);
        }
        // The domain comes from the current thread's call context, so a caller must have a call
        // context set up before calling this.
        DomainImpl dom = CallState
                                        .getCallContext()
                                        .getDomain();
        ObjectStore os = Factory.ObjectStore.fetchInstance(
                                        dom,
                                        objectStoreId,
                                        null
                                        );
        return os;
    }

    /**
     * Default constructor, gets JVM parms
     */
    public ConnectivityTask()
    {
        // All configuration reads share one try block: if any lookup throws, the error is logged
        // and the fields not yet read keep their defaults. The clamping below still runs.
        try {
            // Each lookup passes the current field value as its fallback, so an absent setting
            // leaves the built-in default in place.
            defaultTaskDelay = ConfigValueLookup.getValueAsLong(
                "Advanced.ConnectivityTask.DelayMilliseconds",
                defaultTaskDelay
                );
            connectivitySeconds = ConfigValueLookup.getValueAsLong(
                "Advanced.ConnectivityRefreshSeconds",
                connectivitySeconds
                );

            areaCountersUpdateSeconds = ConfigValueLookup.getValueAsLong(
                "Advanced.CounterUpdateIntervalSeconds",
                areaCountersUpdateSeconds
                );
            osSPropertyRefreshSeconds = ConfigValueLookup.getValueAsLong(
                "Advanced.OSPropertiesRefreshSeconds",
                osSPropertyRefreshSeconds
                );

            // Read into a local variable; values of zero or less are replaced below by a value
            // derived from the connectivity interval.
            int qiDeferSeconds = ConfigValueLookup.getValueAsInt(
                "Advanced.Queue.Entry.Defer.Seconds",
                0
                );
            boolean verbose = ConfigValueLookup.getValueAsBoolean(
                "Content.Advanced.VerboseTracing",
                false
                );
            // Stored in a static, so constructing a task for another object store overwrites the
            // value for every task.
            verboseTracing.set(verbose);

            boolean nonseqids = ConfigValueLookup.getValueAsBoolean(
                "Advanced.NonSequential.ContentIds",
                false
                );
            // Exposed through the static useNonSequentialContentIds accessor; also static and
            // overwritten by each construction.
            useNonSequentialContentIds.set(nonseqids);

            // With no positive setting, the defer time becomes the connectivity interval plus two
            // minutes; with the default 300 seconds this gives 420 seconds.
            if (qiDeferSeconds > 0) {
                queueItemDeferSeconds.set(qiDeferSeconds);
            }
            else {
                // if unknown consider connectivity scheduling
                queueItemDeferSeconds.set((int)connectivitySeconds+(2*60));
            }

            if (logger.isDetailTraceEnabled()) {
                logger.traceDetail(
                    clsnm
                    + "constructor"
                    + ", objectStoreId=" + getTaskId()
                    + ", defaultTaskDelay=" + defaultTaskDelay
                    + ", connectivitySeconds=" + connectivitySeconds
                    + ", areaCountersUpdateSeconds=" + areaCountersUpdateSeconds
                    + ", osSPropertyRefreshSeconds=" + osSPropertyRefreshSeconds
                    + ", useNonSequentialContentIds=" + useNonSequentialContentIds.get()
                    + ", queueItemDeferSeconds=" + queueItemDeferSeconds.get()
                    );
            }
        }
        catch (Exception e) {
            logger.error(
                clsnm + "construction failed to obtain JVM parameters",
                e
                );
        }

        // Caps defaultTaskDelay at the shortest of the three periodic intervals in milliseconds,
        // so passes run at least as often as the most frequent periodic step. For example, 30000
        // ms with a 15 s counter interval becomes 15000.
        if (defaultTaskDelay > (connectivitySeconds * 1000L))
            defaultTaskDelay = connectivitySeconds * 1000L;
        if (defaultTaskDelay > (areaCountersUpdateSeconds * 1000L))
            defaultTaskDelay = areaCountersUpdateSeconds * 1000L;
        if (defaultTaskDelay > (osSPropertyRefreshSeconds * 1000L))
            defaultTaskDelay = osSPropertyRefreshSeconds * 1000L;

        if (logger.isDetailTraceEnabled()) {
            logger.traceDetail("defaultTaskDelay: " + defaultTaskDelay);
        }
    }

    /**
     * Wraps each scheduled pass with security checking turned off, so the content and database
     * work is not limited by the user context. Any Throwable from _unitOfWork is logged and
     * counted rather than propagated, so one bad pass does not stop the schedule. The normal
     * return value comes from _unitOfWork; the method returns defaultTaskDelay only after an
     * exception.
     */
    @Override
    public long unitOfWork(
            Id taskId,          // id associated with this task
            GCDObject gcd       // gcd context of the task
            )
    {
        // Holds the value returned by setSecurityCheckingDisabled(true), which the finally block
        // passes back to restore this thread's earlier setting.
        boolean securityEnabled = false;
        try {
            // try to not enforce any user context related security
            securityEnabled = CallState.getCallContext()
                                        .setSecurityCheckingDisabled(true);

            // The finally block still runs after this return, so the security flag is restored and
            // the call context closed on every path.
            return _unitOfWork(taskId, gcd);
        }
        catch (EngineRuntimeException e) {
            logger.error(clsnm + "_unitOfWork threw an exception", e);
            // Lazily looks up the PCH exception event and counts the failure.
            recordUnexpectedException();
        }
        catch (Throwable t) {
            logger.error(clsnm + "_unitOfWork threw a non-Engine exception", t);
            recordUnexpectedException();
        }
        finally {
            // restore the security checking for this thread context
            CallState.getCallContext().setSecurityCheckingDisabled(securityEnabled);
            // Closes the call context after every pass, including after exceptions, so no per-pass
            // context state leaks into the next scheduled run.
            CallState.getCallContext().close();
        }
        // Reached only when _unitOfWork threw; the task then waits the full default delay before
        // retrying.
        return defaultTaskDelay;
    }

    /**
     * Runs one pass of fixed-order steps. The connector cache refresh comes first so that the
     * connectivity tests later in the same pass use the new connectors. The shutdown file replay
     * comes before the counter flush so that replayed counts go out with the first flush. Most
     * steps are called through wrappers that log and swallow exceptions, so a failure in one step
     * does not skip the rest. The return value is the delay before the next pass.
     */
    public long _unitOfWork(
            Id taskId,          // id associated with this task
            GCDObject gcd       // gcd context of the task
            )
    {
        boolean lg = logger.isDetailTraceEnabled();
        if (lg) {
            logger.traceDetail(clsnm + "_unitOfWork, id=" + taskId);
        }

        // The first pass publishes this task's countersByArea so shutdownCounters can persist them
        // even though it has no task reference.
        if (addOSCountersToGlobalMap) {
            // once per object store
            objectStoresWithCounters.putIfAbsent(getTaskId(), countersByArea);
            addOSCountersToGlobalMap = false;
        }

        // PCH handles are resolved on the first pass rather than in the constructor, because the
        // lookup needs the object store's symbolic name from a live call context.
        if (initializePCH) {
            pchSetup();
            initializePCH = false;
        }

        if (pchIterations != null)
            pchIterations.recordEvent();

        // Cleared before any work so that only requests arriving during or after this pass shorten
        // the next delay.
        useMinimumTaskDelay.set(false);

        // Setting nextConnectivityTime to 0 makes the full connectivity test below run in this
        // same pass, against the connectors just loaded.
        if (pendingRefresh.get()) {
            // performed the refresh early in _unitOfWork Iteration
            refreshConnectorCache();
            // force an immediate connectivity refresh operation
            nextConnectivityTime = 0;
        }

        // The flag is set before processing, so a failing shutdown file is attempted only once per
        // task lifetime instead of on every pass.
        if (!shutdownFilesProcessed) {
            shutdownFilesProcessed = true;

            try {
                // ExtContentIdCache returns the batches recorded in its shutdown file for this
                // store; a null or empty list means there is nothing to put back on the backout
                // queue.
                List<ExtContentIdCache.ShutdownBatch>
                        batches=ExtContentIdCache.processShutdownFile(getTaskId());
                if (batches!=null && batches.size()>0) {
                    updateUnusedContentIdsRestart(batches);
                }
            }
            catch (Exception e) {
                logger.error(
                    clsnm
                    + "processing of unused content id shutdown file threw an exception",
                    e
                    );
            }

            // Replays the counters written by shutdownCounters into countersByArea; they reach the
            // database with the next StorageClass flush.
            processCountersShutdownFile(getTaskId() );
        }

        // Connectors replaced by an earlier cache refresh are disconnected here once their retry
        // time has passed; those not yet ready stay queued.
        processDisconnectPendingQueue();

        // update the unused content ids associated with more recently
        // completed batches
        LinkedList<ExtContentIdBatch>  batches=null;
        // Drains the map by removing each key it visits; remove returns null if another thread
        // removed the entry first. Entries added while iterating may or may not be seen, and those
        // not seen stay for the next pass.
        try {
            Iterator<Id> it = usedContentIdBatches.keySet().iterator();
            while (it.hasNext()) {
                Id batchId = it.next();
                ExtContentIdBatch batch = usedContentIdBatches.remove(batchId);
                if (batch != null) {
                    if (batches == null) {
                        batches = new LinkedList();
                    }
                    batches.add(batch);
                }
            }
        }
        catch (Exception e) {
            logger.error(
                    clsnm
                    + "processing of unused content ids threw an exception",
                    e
                    );
        }
        // The list stays null when nothing was drained, so no backout queue work is done in quiet
        // passes.
        if (batches != null) {
            updateUnusedContentIds(batches);
        }

        // check and process content id batches that have lapsed caching time
        try {
            // Lets ExtContentIdCache handle batches whose caching time has lapsed; failures are
            // logged so the periodic steps below still run.
            ExtContentIdCache.checkExpired();
        }
        catch (Exception e) {
            logger.error(
                    clsnm
                    + "ExtContentIdCache.checkExpired threw an exception",
                    e
                    );
        }

        // Each periodic step uses the same pattern: it runs when the current time is past its next
        // time, and the next time is computed after the step returns, so intervals count from
        // completion. For example, a test ending at T with 300 seconds runs again after T+300000.
        if (System.currentTimeMillis() > nextConnectivityTime) {

            // False means the full test includes the reachability checks; the flag is passed
            // unchanged into every ReplicaItem.
            boolean skipReachable = false;

            refreshConnectivity(skipReachable);
            nextConnectivityTime = System.currentTimeMillis() + (connectivitySeconds * 1000L);
        }

        // Runs every pass, but returns early when the full test above has just started a worker,
        // so suspicious replicas then wait for a later pass.
        refreshSuspiciousConnectivity();

        if (System.currentTimeMillis() > nextAreaCountersUpdateTime) {

            updateStorageClassCounters();
            nextAreaCountersUpdateTime = System.currentTimeMillis() + (areaCountersUpdateSeconds * 1000L);
        }

        if (System.currentTimeMillis() > nextOSPropertyRefreshTime) {

            refreshObjectStoreProperties();
            nextOSPropertyRefreshTime = System.currentTimeMillis() + (osSPropertyRefreshSeconds * 1000L);
        }

        // process expired items in this list
        Iterator<Id> itTTL = ttlContentIdBatches.keySet().iterator();
        // Removes upload lease entries whose expiration time has passed. After removal,
        // getBatchExpireTime returns 0 for that batch, and an entry is no longer extended.
        // Iterator.remove on the key set also removes the entry from the map.
        while (itTTL.hasNext()) {
            Id batchId = itTTL.next();
            Long[] expireTimes = ttlContentIdBatches.get(batchId);

            if (expireTimes != null
                && System.currentTimeMillis() > expireTimes[0])
            {
                itTTL.remove();
                if (verboseTracingEnabled()) {
                    logger.traceDetail(
                        "removed batch from ttlContentIdBatches: "
                        + batchId
                        );
                }
            }
        }

        // establish the minimum task delay
        if (useMinimumTaskDelay.get()) {
            // Set during this pass by a notification or a connector change, so the next pass
            // starts after minimumTaskDelay milliseconds.
            return minimumTaskDelay;
        }
        else {
            return defaultTaskDelay;
        }
    }

    /**
     * True only when both detail tracing and the verbose configuration flag are on, which keeps
     * the extra lease and batch tracing out of normal detail traces.
     */
    public static boolean verboseTracingEnabled()
    {
        if (logger.isDetailTraceEnabled()) {
            return verboseTracing.get();
        }
        return false;
    }

    /**
     * Reports the static setting read by the most recently constructed task.
     */
    public static boolean useNonSequentialContentIds()
    {
        return useNonSequentialContentIds.get();
    }

	/**
	 * Returns either the configured positive defer time or the default of connectivity interval
	 * plus 120 seconds, from the most recent construction.
	 */
	public static int getQueueItemDeferSeconds()
	{
    	return queueItemDeferSeconds.get();
	}

    /*
     * populate an inactive connector cache with database information for
     * all storage connectors for the object store
     */
    private void refreshConnectorCache()
    {
        // Logs and swallows exceptions so the rest of the pass still runs; since pendingRefresh
        // stays true on failure, the refresh is retried on the next pass.
        try {
            _refreshConnectorCache();
        }
        catch (Exception e) {
            logger.error(
                    clsnm
                    + "refreshConnectorCache threw an exception",
                    e
                    );
        }
    }

    /**
     * Reads the epoch, swaps in a new connector cache, queues the old cache's connectors for a
     * later disconnect and then tells the advanced storage areas. Connectors are not disconnected
     * here but moved to disconnectPending, which processDisconnectPendingQueue works through in
     * this and later passes.
     */
    private void _refreshConnectorCache()
    {
        boolean lg = logger.isDetailTraceEnabled();

        if (lg)
            logger.traceDetail(
                clsnm
                + "_refreshConnectorCache, objectStoreId=" + getTaskId()
                );

        if (pchCacheRefresh != null)
            pchCacheRefresh.start();

        // The epoch is recorded before the refresh, so notifyConnectorChange calls carrying this
        // epoch are ignored from now on.
        long epochId = getEpochIdFromDDState(getTaskId());
        connectorCacheEpochId.set(epochId);

        // refreshCache returns the cache it replaced, or null when there was none, as on the first
        // pass.
        ConnectorCache previous
            = ConnectorCache.refreshCache(
                    getTaskId(),
                    epochId
                    );
        // Reached only if the epoch read and the cache refresh both succeeded; otherwise
        // pendingRefresh stays set for a retry.
        pendingRefresh.set(false);

        if (previous != null) {
            // move the connectors to the disconnect pending queue

            if (lg)
                logger.traceDetail(
                        "adding previous cache items to the disconnect list"
                        );
            // Each old connector's prepareToDisconnect is called to start its retry timer before
            // it is queued; the actual disconnect happens in _processDisconnectPendingQueue.
            ExtConnector[] connectors = previous.getCompleteSet();
            for (int k=0; k<connectors.length; k++)
            {
                // start the connectors disconnect retry timer
                connectors[k].prepareToDisconnect();

                // add to the list for disconnection
                disconnectPending.add(connectors[k]);
            }

            // Publishes the queue length after the additions.
            if (pchDisconnectQueue != null)
                pchDisconnectQueue.setValue(disconnectPending.size());
        }

        // notify the advanced storage areas of the connector change
        StorageAreaCache sac = StorageAreaCache
            .getStorageAreaCacheForObjectStore(getTaskId());
        List areaList = sac.getContentAreaList();
        if (areaList != null) {
            for (int i=0; i<areaList.size(); i++) {
                Object area = areaList.get(i);
                if (area instanceof AdvancedContentArea) {
                    AdvancedContentArea extArea = (AdvancedContentArea)area;
                    extArea.notifyConnectorChange();

                    if (lg)
                        logger.traceDetail(
                            "notified storage area of storage"
                            + " connector change"
                            + ", area=" + extArea.getStorageAreaId()
                            );
                }
            }
        }

        if (pchCacheRefresh != null)
            pchCacheRefresh.stop(true);
    }

    /**
     * Processes the disconnects associated with the items on the pending
     * disconnect queue.
     */
    private void processDisconnectPendingQueue()
    {
        try {
            _processDisconnectPendingQueue();
        }
        catch (Exception e) {
            logger.error(
                    clsnm
                    + "processDisconnectPendingQueue threw an exception",
                    e
                    );
        }
    }

    /**
     * A connector is disconnected and removed only when its next disconnect attempt time has
     * passed and prepareToDisconnect returns true; otherwise it stays queued for a later pass.
     */
    private void _processDisconnectPendingQueue()
    {
        if (logger.isDetailTraceEnabled())
            logger.traceDetail(
                    clsnm
                    + "process the disconnect pending queue"
                    + ", "
                    + disconnectPending.size()
                    + " items"
                    );

        // Because remove(i) shifts later elements left, i is stepped back after a removal so the
        // next element is not skipped. For example, with [A, B] and A removed at i=0, i becomes
        // -1, then 0, which now holds B.
        for (int i=0; i<disconnectPending.size(); i++)
        {
            ExtConnector connector = disconnectPending.get(i);

            // try the disconnect if ready
            if (System.currentTimeMillis() > connector.getNextDisconnectAttempt())
            {
                if (connector.prepareToDisconnect()) {
                    connector.disconnect();
                    disconnectPending.remove(i);
                    i--;
                }
            }
        }

        // Publishes the queue length left after this pass's disconnects.
        if (pchDisconnectQueue != null)
            pchDisconnectQueue.setValue(disconnectPending.size());
    }

    /**
     * For each storage area, refresh the related object store properties.
     */
    private void refreshObjectStoreProperties()
    {
        // Exceptions are logged so the lease pruning at the end of the pass still runs.
        try {
            _refreshObjectStoreProperties();
        }
        catch (Exception e) {
            logger.error(
                    clsnm
                    + "refreshObjectStoreProperties threw an exception",
                    e
                    );
        }
    }

    /**
     * Asks every AdvancedContentArea of this object store to refresh its object store properties;
     * other area types are ignored, and a null area list does nothing.
     */
    private void _refreshObjectStoreProperties()
    {
        boolean lg = logger.isDetailTraceEnabled();

        if (lg) {
            logger.traceDetail(
                        clsnm
                        + "_refreshObjectStoreProperties"
                        );
        }

        StorageAreaCache sac = StorageAreaCache
            .getStorageAreaCacheForObjectStore(getTaskId());
        List areaList = sac.getContentAreaList();
        if (areaList != null) {
            for (int i=0; i<areaList.size(); i++) {
                Object area = areaList.get(i);
                if (area instanceof AdvancedContentArea) {
                    AdvancedContentArea extArea = (AdvancedContentArea)area;
                    extArea.refreshObjectStoreProperties();

                    if (lg) {
                        logger.traceDetail(
                                    "asked storage area to refresh object store"
                                    + " properties: "
                                    + extArea.getStorageAreaId()
                                    );
                    }
                }
            }
        }
    }

    /*
     * read the storage area cache epoch id from the object store's
     * DDState table
     */
    private long getEpochIdFromDDState(
            Id objectStoreId
            )
    {
        // Reads the first DDState row of the object store's database and returns its
        // storage_area_epoch column. The id column is read only for tracing. When the query
        // returns no row, the method returns 0.
        boolean lg = logger.isDetailTraceEnabled();
        if (lg) {
            logger.traceDetail(
                    clsnm
                    + "getEpochIdFromDDState"
                    + ", objectStoreId=" + objectStoreId
                    );
        }

        DBContext dbContext
            = CallState
                .getCallContext()
                .getDBContext(objectStoreId);

        DBStatement stmt = null;

        // read the MetadataCacheEpochId & the
        // StorageAreaCacheEpochId from the
        // object stores ddState table
        stmt = new DBStatement(dbContext);
        // The table name is qualified through the statement, so the query targets this object
        // store's schema.
        stmt.addSQL("select id, storage_area_epoch from "
                    + stmt.getQualifiedDBObjectName("DDState"));

        DBResult res = stmt.execute();
        if (res.nextRow()) {

            // The metadata cache epoch id is read here only to be traced; it plays no part in the
            // return value.
            Id newMetadataCacheEpochId = res.getId(0);
            int newStorageAreaCacheEpochId = res.getInt(1);

            if (lg) {
                logger.traceDetail(
                    "MetadataCacheEpochId="
                    + newMetadataCacheEpochId
                    + ", FIXME StorageAreaCacheEpochId="
                    + newStorageAreaCacheEpochId
                    );
            }
            // The epoch is also published as a PCH meter when PCH is running.
            if (pchConnectorCacheEpochId != null)
                pchConnectorCacheEpochId.setValue(newStorageAreaCacheEpochId);

            // The int column is widened to long to match connectorCacheEpochId.
            return newStorageAreaCacheEpochId;
        }

        if (lg)
            logger.traceDetail("didn't select DDState row");
        // With no DDState row, the epoch is 0, and notifyConnectorChange calls with epoch 0 are
        // then ignored.
        return 0;
    }

    /*
     * refresh connectivity status of the storage connectors: determine if
     * there are any immediate connectivity issues. Occurs once every
     * connectivity interval.
     */
    private void refreshConnectivity(
            boolean skipReachable
            )
    {
        // Exceptions are logged; the caller still moves nextConnectivityTime forward, so a failed
        // full test waits a whole interval before the next attempt.
        try {
            _refreshConnectivity(skipReachable);
        }
        catch (Exception e) {
            logger.error(
                    clsnm
                    + "refreshConnectivity threw an exception",
                    e
                    );
        }
    }

    /**
     * Builds test items for every connector in the current cache and hands them to one
     * ConnectivityWorker. When a worker from an earlier request is still active, this returns
     * without scheduling. The caller still moves the next connectivity time forward, so that full
     * test is skipped until the next interval.
     */
    private void _refreshConnectivity(
            boolean skipReachable
            )
    {
        boolean lg = logger.isDetailTraceEnabled();

        if (lg)
            logger.traceDetail(
                            clsnm
                            + "_refreshConnectivity, objectStoreId=" + getTaskId()
                            );

        // A worker that has ended or is ending is dropped so a new one can start;
        // startConnectivityWorker requires the field to be null.
        if (connectivityWorker != null) {

            if (connectivityWorker.hasEnded()
                || connectivityWorker.isEnding())
            {
                connectivityWorker = null;
            }
            else {
                if (lg)
                    logger.traceDetail(
                            "refreshConnectivity: Connectivity Worker task"
                            + " is active"
                            );
                return;
            }
        }

        // No cache, or a cache with a null connector set, means nothing is tested in this
        // interval.
        ConnectorCache c = ConnectorCache.getCache(getTaskId());
        if (c != null) {
            ExtConnector[] connectors = c.getCompleteSet();
            if (connectors != null) {
                LinkedList<ConnectivityWorker.ReplicaItem>  items = new LinkedList();

                // Every connector gets two ReplicaItems, for access types 10 and 20, and its
                // entries in suspiciousReplicas are removed because this full test covers them.
                for (int i=0; i<connectors.length; i++)
                {
                    // for each storage connector, schedule the testing
                    // of the replica for both access types
                    String rId = connectors[i].getConnectorId().toString() + 10;
                    // Appending the int to the id string gives the same key format as
                    // _trackOfflineReplica, the id text followed by the access type digits.
                    suspiciousReplicas.remove(rId);

                    rId = connectors[i].getConnectorId().toString() + 20;
                    suspiciousReplicas.remove(rId);

                    ConnectivityWorker.ReplicaItem item
                        = new ConnectivityWorker.ReplicaItem(
                                connectors[i].getConnectorId(),
                                10,
                                skipReachable
                                );
                    items.add(item);

                    item = new ConnectivityWorker.ReplicaItem(
                                connectors[i].getConnectorId(),
                                20,
                                skipReachable
                                );
                    items.add(item);
                }
                // An empty item list, from a cache with no connectors, makes
                // startConnectivityWorker return without creating a worker.
                startConnectivityWorker(items);
            }
        }
    }

    /*
     * connectivity testing for replicas suspected of offline connectivity.
     * Performed once per ConnectivityTask unit of work.
     */
    private void refreshSuspiciousConnectivity()
    {
        try {
            _refreshSuspiciousConnectivity();
        }
        catch (Exception e) {
            logger.error(
                    clsnm
                    + "refreshSuspiciousConnectivity threw an exception",
                    e
                    );
        }
    }

    /**
     * Queues a one-time test for each suspicious replica not yet tested whose connector is still
     * in the cache. The same worker rule as the full test applies, so nothing is queued while a
     * worker is active; untested entries simply wait for a later pass.
     */
    private void _refreshSuspiciousConnectivity()
    {
        boolean lg = logger.isDetailTraceEnabled();

        if (lg)
            logger.traceDetail(
                            clsnm
                            + "_refreshSuspiciousConnectivity, objectStoreId=" + getTaskId()
                            );

        if (connectivityWorker != null) {

            if (connectivityWorker.hasEnded()
                || connectivityWorker.isEnding())
            {
                connectivityWorker = null;
            }
            else {
                if (lg)
                    logger.traceDetail(
                            "refreshSuspiciousConnectivity: Connectivity"
                            + " Worker task is active"
                            );
                return;
            }
        }

        // Without a connector cache, no suspicious entry is marked as tested, so all of them stay
        // pending until a cache exists.
        ConnectorCache c = ConnectorCache.getCache(getTaskId());
        if (c == null)
            return;

        LinkedList<ConnectivityWorker.ReplicaItem>  items = new LinkedList();

        // add the not yet tested suspicious replicas to the items to test
        Iterator<String>  it = suspiciousReplicas.keySet().iterator();
        while (it.hasNext()) {
            String rId = it.next();
            // Splits the map key at character 38: the first 38 characters are parsed as the
            // replica Id and the rest as the access type, for example the digits 10. This relies
            // on the Id's string form being 38 characters, as in the keys built by
            // _trackOfflineReplica.
            Id replicaId = new Id(rId.substring(0,38));
            // Integer.valueOf throws on a non-numeric suffix; the exception ends this pass's scan
            // and is logged by the wrapper.
            int accessType = Integer.valueOf(rId.substring(38));

            // Only FALSE entries are queued. Marking them TRUE first means each report is tested
            // once. The TRUE entry then stays in the map, so later reports for the same replica
            // and access type are ignored until a full connectivity refresh removes the key.
            Boolean tested = suspiciousReplicas.get(rId);
            if (tested != null
                && tested.equals(Boolean.FALSE))
            {
                suspiciousReplicas.put(rId, Boolean.TRUE);

                // test only replicas still in the connector cache
                ExtConnector cItem = c.getConnectorById(replicaId);
                // Replicas no longer in the cache are marked tested but not queued, so removed
                // connectors are not tested.
                if (cItem != null) {

                    ConnectivityWorker.ReplicaItem item
                        = new ConnectivityWorker.ReplicaItem(
                            replicaId,
                            accessType,
                            false
                            );
                    items.add(item);
                }
            }
        }

        // The list may be empty when every entry was already tested, and startConnectivityWorker
        // then returns without creating a worker.
        startConnectivityWorker(items);
    }

    /**
     * Creates and submits the single ConnectivityWorker for the given items. Callers must have
     * cleared a finished worker first, which the assertion checks. An empty or null list leaves
     * connectivityWorker null, so a later request can still start a worker. The worker receives
     * the shared hung transaction map and the PCH handles, any of which may be null.
     */
    private void startConnectivityWorker(
            List<ConnectivityWorker.ReplicaItem> items
            )
    {
        boolean lg = logger.isDetailTraceEnabled();

        // determine if worker is needed
        if (items == null
            || items.size() == 0)
        {
            if (lg) {
                logger.traceDetail(
                    clsnm
                    + "startConnectivityWorker - worker not needed"
                    );
            }
            return;
        }

        if (lg)
            logger.traceDetail(
                clsnm
                + "startConnectivityWorker "
                + items.size()
                + " replica items"
                );
        // Both refresh paths return early while a worker is active, so reaching here with a
        // non-null worker would mean two workers for one store.
        ExtUtil._assert(connectivityWorker == null, "connectivityWorker == null");

        // create the connectivity worker and submit
        connectivityWorker = new ConnectivityWorker(
                                 items,
                                 hungConnectivityWorkerTx,
                                 pchReplicasTested,
                                 pchReplicasFailedDirect,
                                 pchReplicasFailedRemote,
                                 pchConnectivityWorkers,
                                 pchReplicasTimedout
                                 );

        // When TaskManager refuses the task, the field is reset so the next full or suspicious
        // refresh can try again.
        if (TaskManager.runTask(
                    connectivityWorker,
                    getTaskId(),
                    "ConnectivityWorker", this))
        {
            if (lg)
                logger.traceDetail("started ConnectivityWorker task");
        }
        else {
            logger.error(
                clsnm
                + "startConnectivityWorker failed to start worker thread");
            connectivityWorker = null;
        }
    }

    /**
     * Track a change in connectivity, perform a refresh connector cache of the
     * connector metadata, and then perform the complete/partial connectivity
     * task refresh (to perform modified replica and additional connectivity
     * testing)
     */
    private void trackConnectorChange()
    {
        // Called through notifyConnectorChange. It marks the cache for refresh, asks for the short
        // delay and schedules the task to run now. The refresh itself then happens at the start of
        // the next pass, on the task's own thread.
        if (logger.isDetailTraceEnabled())
            logger.traceDetail(
                    clsnm
                    + "trackConnectorChange"
                    );

        pendingRefresh.set(true);
        useMinimumTaskDelay.set(true);

        // run immediately, with higher priority
        TaskManager.runTaskNow(this);
    }

    /**
     * Resolves each PCH handle under the "Advanced Storage" / "Connectivity Task" container of
     * this object store and leaves handles already set alone. When PCH is not running, nothing is
     * looked up, and since the caller has already cleared initializePCH, the handles stay null for
     * the task's lifetime.
     */
    private void pchSetup()
    {
        if (PCH.isRunning) {
            // The container is keyed by the object store's symbolic name, so this needs a valid
            // call context and fetches the object store.
            ObjectStore os = getObjectStore(getTaskId());
            String objectStoreName = os.get_SymbolicName();

            Container  c
                = PCH.lookupChildContainerByObjectStore(
                        objectStoreName,
                        "Advanced Storage",
                        "Connectivity Task"
                        );
            if (pchIterations == null) {
                pchIterations = PCH.lookupUserEventByContainer(
                                        c,
                                        "Connectivity Task Iterations"
                                        );
            }

            if (pchCacheRefresh == null) {
                Event e = PCH.lookupUserEventByContainer(
                                            c,
                                            "Connector Cache Refresh"
                                            );
                // Duration handles are reached through their user event's "Duration" child rather
                // than directly from the container.
                pchCacheRefresh = PCH.lookupDurationByEvent(e,"Duration");
            }

            if (pchReplicasTested == null) {
                pchReplicasTested = PCH.lookupUserEventByContainer(
                                            c,
                                            "Replicas Tested"
                                            );
            }

            if (pchReplicasFailedDirect == null) {
                pchReplicasFailedDirect = PCH.lookupUserEventByContainer(
                                            c,
                                            "Replicas Failed Direct"
                                            );
            }

            if (pchReplicasFailedRemote == null) {
                pchReplicasFailedRemote = PCH.lookupUserEventByContainer(
                                            c,
                                            "Replicas Failed Remote"
                                            );
            }

            if (pchReplicasTimedout == null) {
                pchReplicasTimedout = PCH.lookupUserEventByContainer(
                                            c,
                                            "Replicas Timed Out"
                                            );
            }

            if (pchDisconnectQueue == null) {
                // Meters come straight from the container, unlike the events and durations, which
                // use PCH lookup helpers.
                pchDisconnectQueue = c.lookupMeter(
                                            "Disconnect Queue Items"
                                            );
            }

            if (pchConnectorCacheEpochId == null) {
                pchConnectorCacheEpochId = c.lookupMeter(
                                            "Connector Cache Epoch Id"
                                            );
            }

            if (pchBackoutQueueUnusedIdsUpdated == null) {
                pchBackoutQueueUnusedIdsUpdated = PCH.lookupUserEventByContainer(
                                            c,
                                            "Backout Queue Unused Content Ids Updated"
                                            );
            }

            if (pchBackoutQueueUnusedIdUpdateStmts == null) {
                Event e = PCH.lookupUserEventByContainer(
                                            c,
                                            "Backout Queue Unused Content Id Updates"
                                            );
                pchBackoutQueueUnusedIdUpdateStmts = PCH.lookupDurationByEvent(e,"Duration");
            }

            if (pchBackoutQueueLeaseUpdateStmts == null) {
                Event e = PCH.lookupUserEventByContainer(
                                            c,
                                            "Backout Queue Held Until Time Updates"
                                            );
                pchBackoutQueueLeaseUpdateStmts = PCH.lookupDurationByEvent(e,"Duration");
            }

            if (pchStorageClassUpdates == null) {
                Event e = PCH.lookupUserEventByContainer(
                                            c,
                                            "StorageClass Counter Updates"
                                            );
                pchStorageClassUpdates = PCH.lookupDurationByEvent(e,"Duration");
            }

            if (pchConnectivityWorkers == null) {
                Event e = PCH.lookupUserEventByContainer(
                                            c,
                                            "Connectivity Refresh Worker Task"
                                            );
                pchConnectivityWorkers = PCH.lookupDurationByEvent(e,"Duration");
            }
        }
    }

    /**
     * pchSetup does not resolve the exception event, so it is looked up here on the first recorded
     * failure and cached; when PCH is not running, the event stays null and nothing is recorded.
     */
    private void recordUnexpectedException()
    {
        if (pchUnexpectedException == null
            && PCH.isRunning)
        {
            ObjectStore os = getObjectStore(getTaskId());
            String objectStoreName = os.get_SymbolicName();
            Container c
                = PCH.lookupChildContainerByObjectStore(
                        objectStoreName,
                        "Advanced Storage",
                        "Connectivity Task"
                        );
            pchUnexpectedException = PCH.lookupUserEventByContainer(
                                    c,
                                    "Unexpected Exceptions"
                                    );
        }

        if (pchUnexpectedException != null)
            pchUnexpectedException.recordEvent();
    }

    /**
     * Process the unused content ids in the collected ContentIdBatches.
     *
     * @param batches         List of batches whose unused ids should be
     *                          updated.
     */
    private void updateUnusedContentIds(
            List<ExtContentIdBatch> batches
            )
    {
        // Exceptions are logged and swallowed; the batches were already removed from
        // usedContentIdBatches, so a failed update is not retried from that map.
        try {
            _updateUnusedContentIds(batches);
        }
        catch (Exception e) {
            logger.error(
                    clsnm
                    + "updateUnusedContentIds threw an exception",
                    e
                    );
        }
    }

    /**
     * For each drained batch, writes its unused content ids into the batch's backout queue entry.
     * A batch whose unused id array is null needs no update and is only traced. Each batch gets
     * its own AdvancedQueuing for the batch's object store.
     */
    private void _updateUnusedContentIds(
            List<ExtContentIdBatch> batches
            )
    {
        boolean lg = logger.isDetailTraceEnabled();

        if (lg) {
            logger.traceDetail(
                clsnm
                + "_updateUnusedContentIds"
                + ", batches=" + batches.size()
                );
        }

        for (int i=0; i<batches.size(); i++) {
            ExtContentIdBatch batch = batches.get(i);

            Id[] unusedIds = batch.getUnusedContentIds();
            if (unusedIds == null) {
                if (lg) {
                    logger.traceDetail(
                        "ContentIdBatch "
                        + batch.getBatchId()
                        + " contains 0 unused ids"
                        );
                }
            }
            else {
                if (lg) {
                    logger.traceDetail(
                        "ContentIdBatch "
                        + batch.getBatchId()
                        + " contains "
                        + unusedIds.length
                        + " unused ids"
                        );
                }
                // update the backout queue entry with the unused ids
                AdvancedQueuing queuing = new AdvancedQueuing(
                                                batch.getObjectStoreId()
                                                );
                // The PCH event and duration are passed along so AdvancedQueuing can count the
                // updates and time the statements; either may be null.
                queuing.updateBackoutQueueEntry(
                            batch.getBatchId(),
                            unusedIds,
                            pchBackoutQueueUnusedIdsUpdated,
                            pchBackoutQueueUnusedIdUpdateStmts
                            );
            }
        }
    }

    /**
     * Process the unused content ids in the collected shutdown batches from
     * the runtime shutdown file processing.
     *
     * @param batches         List of batches whose unused ids should be
     *                          updated.
     */
    private void updateUnusedContentIdsRestart(
            List<ExtContentIdCache.ShutdownBatch> batches
            )
    {
        // Puts the unused ids saved in the content id shutdown file back on their backout queue
        // entries, always through this task's object store. There is no per-batch wrapper here: an
        // exception propagates to the catch around the shutdown file step in _unitOfWork, and the
        // batches after it are not processed.
        boolean lg = logger.isDetailTraceEnabled();

        if (lg) {
            logger.traceDetail(
                clsnm
                + "updateUnusedContentIdsRestart"
                + ", batches=" + batches.size()
                );
        }

        for (int i=0; i<batches.size(); i++) {
            ExtContentIdCache.ShutdownBatch batch 
                = batches.get(i);

            if (lg) {
                logger.traceDetail(
                    "ContentIdBatch "
                    + batch.batchId
                    + " contains "
                    + batch.unusedIds.length
                    + " unused ids"
                    );
            }
            // update the backout queue entry with the unused ids
            AdvancedQueuing queuing = new AdvancedQueuing(getTaskId());
            queuing.updateBackoutQueueEntry(
                            batch.batchId,
                            batch.unusedIds,
                            pchBackoutQueueUnusedIdsUpdated,
                            pchBackoutQueueUnusedIdUpdateStmts
                            );
        }
    }

    //  Scheduled Objectstore Task calls
    //  ------------------------------------------------------------------ 
    //  ------------------------------------------------------------------ 

    /**
     * Inform the ConnectivityTask for an active object store that
     * client storage connectors have been modified.
     *
     * @param objectStoreId Id of the object store, where the storage
     *                      connectors are inserted, updated or deleted.
     */
    public static void notifyConnectorChange(
            Id objectStoreId
            )
    {
        // Passing -1 as the epoch means the change is tracked unless the cached epoch is itself
        // -1.
        notifyConnectorChange( objectStoreId, -1 );
    }

    /**
     * Schedules a connector cache refresh for the object store unless the given epoch matches the
     * one the task last loaded, which means the cache already reflects it. When no task is running
     * for the store, only a warning is logged.
     */
    public static void notifyConnectorChange(
            Id objectStoreId,
            long epochId
            )
    {
        if (logger.isDetailTraceEnabled())
            logger.traceDetail(
                    clsnm
                    + "notifyConnectorChange"
                    + ", objectStoreId=" + objectStoreId
                    );

        ConnectivityTask task
            = (ConnectivityTask)TaskManager.getObjectStoreTask(
                                    objectStoreId,
                                    ConnectivityTask.class
                                    );
        if (task != null) {
            if (epochId != task.connectorCacheEpochId.get()) {
                task.trackConnectorChange();
            }
        }
        else {
            logger.warn(
                    "No ConnectivityTask for object store "
                    + objectStoreId
                    );
        }
    }

    /**
     * Inform the ConnectivityTask that a
     * set of content ids used, so unused ids can be updated in the database.
     *
     * @param objectStoreId     Id of the object store used in the batch.
     * @param batch             The batch that has been associated with
     *                            the create content object.
     */
    public static void notifyUsedContentIdBatch(
            Id objectStoreId,
            ExtContentIdBatch batch
            )
    {
        // Entry point for other threads: hands the batch to the store's task, which updates the
        // backout queue on its next pass; the task lookup result is used without a null check.
        if (logger.isDetailTraceEnabled()) {
            logger.traceDetail(
                    clsnm
                    + "notifyUsedContentIdBatch"
                    + ", objectStoreId=" + objectStoreId
                    + ", batchId=" + batch.getBatchId()
                    );
        }

        ConnectivityTask task
            = (ConnectivityTask)TaskManager.getObjectStoreTask(
                                    objectStoreId,
                                    ConnectivityTask.class
                                    );

        task.addUsedContentIdBatch(batch);
    }

    /**
     * Queues the batch for _updateUnusedContentIds and schedules an immediate short-delay pass.
     * The assertion requires the batch to belong to this task's object store. A batch id already
     * queued keeps its first object, because putIfAbsent does not replace it.
     */
    private void addUsedContentIdBatch(
            ExtContentIdBatch batch
            )
    {
        ExtUtil._assert(
            batch.getObjectStoreId().equals(getTaskId()),
            "batch.getObjectStoreId().equals(getTaskId()"
            );

        usedContentIdBatches.putIfAbsent(batch.getBatchId(), batch);
        useMinimumTaskDelay.set(true);

        // run immediately, with higher priority
        TaskManager.runTaskNow(this);
    }

    /**
     * Inform the ConnectivityTask of an unused content id batch and the
     * corresponding lease/TTL time so the lease/dueTo time on the backout
     * queue entry can be extended.
     *
     * @param objectStoreId     Id of the object store used in the batch.
     * @param batchId           Id of the batch.
     * @param expirationSeconds Seconds until the lease expires
     */
    public static void trackDocumentUploadTTL(
            Id objectStoreId,
            Id batchId,
            long expirationSeconds
            )
    {
        // Entry point for other threads that starts lease tracking for an upload batch on the
        // store's task.
        if (logger.isDetailTraceEnabled()) {
            logger.traceDetail(
                    clsnm
                    + "trackDocumentUploadTTL"
                    + ", objectStoreId=" + objectStoreId
                    + ", batchId=" + batchId
                    + ", expirationSeconds=" + expirationSeconds
                    );
        }

        ConnectivityTask task
            = (ConnectivityTask)TaskManager.getObjectStoreTask(
                                    objectStoreId,
                                    ConnectivityTask.class
                                    );

        task.trackBatchUploadTTL(batchId, expirationSeconds);
    }

    /**
     * Returns the batch's current expiration in epoch milliseconds, possibly after extending the
     * lease, or 0 when the batch is not tracked.
     */
    public static long getDocumentUploadExpireTime(
            Id objectStoreId,
            Id batchId
            )
    {
        if (logger.isDetailTraceEnabled()) {
            logger.traceDetail(
                    clsnm
                    + "getDocumentUploadExpireTime"
                    + ", objectStoreId=" + objectStoreId
                    + ", batchId=" + batchId
                    );
        }

        ConnectivityTask task
            = (ConnectivityTask)TaskManager.getObjectStoreTask(
                                    objectStoreId,
                                    ConnectivityTask.class
                                    );

        return task.getBatchExpireTime(batchId);
    }

    /**
     * Records, for a new batch, an array of three values: the expiration time, the time to try a
     * lease extension (halfway through) and the lease length in milliseconds. For example, 600
     * seconds at time T gives T+600000, T+300000 and 600000. An odd value such as 601 gives an
     * extension time of T+300000 because of integer division. An existing entry is kept, and the
     * assertion expects none.
     */
    private void trackBatchUploadTTL(
            Id batchId,
            long expirationSeconds
            )
    {
        // create the array to track the expiration time, extension time,
        // and lease length
        Long[] expireTimes = new Long[3];
        expireTimes[0]
            = System.currentTimeMillis()
              + (expirationSeconds * 1000);       // expiration time
        expireTimes[1]
            = System.currentTimeMillis()
              + ((expirationSeconds/2) * 1000);   // time to try lease extension
        expireTimes[2]
            = expirationSeconds * 1000;           // lease length in milliseconds

        // putIfAbsent returns the existing array when the batch id is already tracked, in which
        // case the new times are discarded.
        Long[] previousExpireTimes = ttlContentIdBatches.putIfAbsent(
                                            batchId,
                                            expireTimes
                                            );
        if (verboseTracingEnabled()){

            logger.traceDetail(
                    "trackBatchUploadTTL "
                    + batchId
                    + ", expiration time=" + expireTimes[0]
                    + ", extend time=" + expireTimes[1]
                    + ", expiration seconds=" + expireTimes[2]
                    );
        }
        ExtUtil._assert(previousExpireTimes == null, "previousExpireTimes == null");
    }

    /**
     * Returns the tracked expiration time and tries to extend the backout queue lease when the
     * current time lies between the extension time and the expiration time. For example, with a
     * 600000 ms lease started at T, calls between T+300000 and T+600000 try an extension. A failed
     * or skipped attempt leaves the entry unchanged, so the next call tries again.
     */
    private long getBatchExpireTime(
            Id batchId
            )
    {
        boolean vlg = verboseTracingEnabled();
        Long[] expireTimes = ttlContentIdBatches.get(batchId);

        // A missing entry means the batch was never tracked or was pruned after expiring in
        // _unitOfWork.
        if (expireTimes == null) {
            if (vlg)
                logger.traceDetail("getBatchExpireTime no entry for batchId: " + batchId);
            return 0;
        }
        long expireTime = expireTimes[0];
        long extendTime = expireTimes[1];
        long leaseTime = expireTimes[2];
        // Converts the stored lease length back to seconds for the backout queue update, for
        // example 600000 ms to 600.
        long extensionSeconds = leaseTime / 1000;
        if (vlg) {
            logger.traceDetail(
                    "getBatchExpireTime,"
                    + " expireTime=" + expireTime
                    + " [" + (expireTime-System.currentTimeMillis()) + "]"
                    + ", " + extendTime
                    + ", leaseTime=" + leaseTime
                    + ", extensionSeconds=" + extensionSeconds
                    );
        }

        // After the expiration time no extension is tried; the old expiration is returned, and
        // _unitOfWork removes the entry on its next pass.
        if (System.currentTimeMillis() > extendTime
            && System.currentTimeMillis() < expireTime)
        {
            // Non-blocking: when another thread is already extending a lease, this caller returns
            // the current expiration instead of waiting.
            boolean acquired = contentIdBatchSemaphore.tryAcquire();

            if (acquired == false) {
                if (vlg)
                    logger.traceDetail("getBatchExpireTime didn't acquired the semaphore");
            }
            else {

                try {
                    // it is time to attempt to extend the lease on the backout
                    // queue item. If this attempt fails, then it will be tried
                    // again the next time the caller asks for a expiration time.
                    if (vlg)
                        logger.traceDetail("getBatchExpireTime will attempt to extend the lease for batchId: " + batchId);
    
                    AdvancedQueuing queuing = new AdvancedQueuing(getTaskId());
                    // A false status leaves the stored times unchanged, so the extension window
                    // stays open and the next call retries.
                    boolean status
                        = queuing.updateBackoutQueueEntry(
                            batchId,
                            extensionSeconds,
                            pchBackoutQueueLeaseUpdateStmts
                            );
    
                    if (status) {
    
                        // The new times count from now, not from the old expiration. For example,
                        // an extension at T+400000 with a 600000 ms lease gives expiration
                        // T+1000000 and extension time T+700000.
                        Long[] newExpireTimes = new Long[3];
                        newExpireTimes[0]
                            = System.currentTimeMillis()
                              + (leaseTime);       // expiration time
                        newExpireTimes[1]
                            = System.currentTimeMillis()
                              + ((leaseTime/2));   // time to try lease extension
                        newExpireTimes[2]
                            = leaseTime;           // lease length in milliseconds
    
                        // replace only updates an entry that still exists; if the batch was pruned
                        // meanwhile, it is not re-added, but this call still returns the new
                        // expiration.
                        Long[] previous = ttlContentIdBatches.replace(
                                                batchId,
                                                newExpireTimes
                                                );
                        expireTime = newExpireTimes[0];
    
                        if (vlg)
                            logger.traceDetail(
                                    "getBatchExpireTime, new expiration time for batch: "
                                    + batchId
                                    + " "
                                    + expireTime
                                    + " ["
                                    + (expireTime-System.currentTimeMillis())
                                    + " remaining] "
                                    + " previous="
                                    + (previous==null?"null":"non-null")
                                    );
                    }
                }
                finally {
                    // The permit is released in finally, so an exception from the queue update
                    // cannot block later extensions.
                    contentIdBatchSemaphore.release();
                }
            }
        }

        if (verboseTracingEnabled()) {
            logger.traceDetail(
                "getBatchExpireTime "
                + batchId
                + ", returning "
                + expireTime
                + " [remaining milliseconds="
                + (expireTime-System.currentTimeMillis())
                + "]"
                );
        }

        return expireTime;
    }

    /**
     * Inform the ConnectivityTask for an active object store that
     * counters for a storage area have been updated.
     *
     * @param objectStoreId     Id of the object store, where the storage
     *                            area metadata is updated.
     * @param areaId            Id of the storage area modified.
     * @param elementsAdded     Number of elements that have been added
     * @param bytesAdded        Space added to the storage area
     * @param elementsDeleted   Number of elements that have been deleted
     * @param bytesDeleted      Space deleted from the storage area
     */
    public static void updateAreaCounters(
            Id objectStoreId,
            Id areaId,
            int elementsAdded,
            long bytesAdded,
            int elementsDeleted,
            long bytesDeleted
            )
    {
        // Entry point for other threads that adds the given deltas to the area's in-memory
        // counters; the StorageClass row is updated later by the periodic counter flush.
        if (logger.isDetailTraceEnabled()) {
            logger.traceDetail(
                    clsnm
                	+ "updateAreaCounters"
                	+ ", objectStoreId=" + objectStoreId
          + ", storageAreaId=" + areaId
          + ", elementsAdded=" + elementsAdded
          + ", bytesAdded=" + bytesAdded
          + ", elementsDeleted=" + elementsDeleted
          + ", bytesDeleted=" + bytesDeleted
                );
        }

        ConnectivityTask task
            = (ConnectivityTask)TaskManager.getObjectStoreTask(
                                    objectStoreId,
                                    ConnectivityTask.class
                                    );
        task.updateCounters(
                areaId,
                elementsAdded,
                bytesAdded,
                elementsDeleted,
                bytesDeleted
                );
    }

    /**
     * Adds the deltas to the area's counters, creating them on first use.
     */
    private void updateCounters(
            Id areaId,
            int elementsAdded,
            long bytesAdded,
            int elementsDeleted,
            long bytesDeleted
            )
    {
        // Create-if-absent without a lock: after putIfAbsent, the map is read again, so threads
        // racing to create counters for the same area all update the one object that was stored,
        // and no delta is lost.
        AreaCounters counters = countersByArea.get(areaId);
        if (counters == null) {

            counters = new AreaCounters();
            countersByArea.putIfAbsent(areaId, counters);
            counters = countersByArea.get(areaId);
        }
        counters.update(
                elementsAdded,
                bytesAdded,
                elementsDeleted,
                bytesDeleted
                );
    }

    /**
     *  update the age-based object store counters:  space used, elements
     *  created and deleted since startup or last count update.
     */
    private void updateStorageClassCounters()
    {
        try {
            _updateStorageClassCounters();
        }
        catch (Exception e) {
            logger.error(
                    clsnm
                    + "updateStorageClassCounters threw an exception",
                    e
                    );
        }
    }

    /**
     * Drains every area's counters and, in one local transaction, adds the non-zero deltas to the
     * StorageClass rows. On failure, the transaction is rolled back and the drained amounts are
     * added back so the next flush retries them. On success, the areas known to the storage area
     * cache are passed to ContentQueueWorker.verifySA.
     */
    private void _updateStorageClassCounters()
    {
        boolean lg = logger.isDetailTraceEnabled();

        if (lg)
            logger.traceDetail(
                        clsnm
                        + "_updateStorageClassCounters"
                        );

        // Keeping the translations in a TreeMap makes the update statements run in ascending area
        // Id order.
        TreeMap<Id,CounterTranslation> ordered = new TreeMap();

        // examine the counters for each storage area 
        Iterator<Id>  it = countersByArea.keySet().iterator();
        // The map is read through its weakly consistent iterator, so counters created while this
        // runs are flushed now or on the next pass.
        while (it.hasNext()) {
            Id areaId = it.next();
            AreaCounters counters = countersByArea.get(areaId);

            // Draining resets the counters, so deltas that arrive during the database update are
            // kept for the next flush and not counted twice.
            long[] values = counters.getAndReset();
            // Areas whose four drained values are all zero or less get no update statement.
            if (values[0] <=0
                && values[1] <=0
                && values[2] <=0
                && values[3] <=0)
            {
                continue;
            }

            CounterTranslation ct = new CounterTranslation(values);
            ordered.put(areaId, ct);
        }

        // Returning here skips both the database transaction and the verifySA step.
        if (ordered.size() == 0) {
            if (lg)
                logger.traceDetail("storage area counters do not need to be updated");
            return;
        }

        if (pchStorageClassUpdates != null)
            pchStorageClassUpdates.start();

        // perform the counter updates under a single transaction
        long startTm = System.currentTimeMillis();
        DBContext dbC
            = CallState
                .getCallContext()
                .beginLocalTransaction(getTaskId());

        boolean rollback = false;
        boolean restoreCounters = false;
        try {
            DBStatementList stmtList = new DBStatementList(dbC);

            Iterator<Id>  itb = ordered.keySet().iterator();
            while (itb.hasNext()) {
                Id areaId = itb.next();
                CounterTranslation ct = ordered.get(areaId);

                DBStatement stmt = new DBStatement(dbC);
                // The statement adds deltas to the stored columns rather than setting totals, so
                // concurrent flushes from other servers add up instead of overwriting each other.
                stmt.addSQL (
                    "UPDATE "
                    + stmt.getQualifiedDBObjectName("StorageClass")
                    + " SET "
                    + "element_count = element_count + ?, "
                    + "element_kbytes = element_kbytes + ?, "
                    + "elements_created = elements_created + ?, "
                    + "elements_deleted = elements_deleted + ? "
                    + " WHERE object_id = ?"
                    );
                // The net element count and KB delta come from CounterTranslation and may be
                // negative or fractional, so they are bound as Double.
                stmt.addInBinding(Double.valueOf(ct.elementCount));
                stmt.addInBinding(Double.valueOf(ct.elementKBytes));
                stmt.addInBinding(Double.valueOf(ct.elementsCreated));
                stmt.addInBinding(Double.valueOf(ct.elementsDeleted));
                stmt.addInBinding(areaId);

                stmtList.addStatement(stmt);

                if (lg)
                    logger.traceDetail(
                            "added update statement for area: "
                            +  areaId
                            + " : "
                            + stmt.getSQL()
                            );
            }
            // Any failing statement throws; the catch below then marks the transaction for
            // rollback and the counters for restore.
            stmtList.executeAndCheckStatements();
            stmtList.close();
        }
        catch (Exception e) {
            rollback = true;
            restoreCounters = true;
            logger.error(
                    clsnm
                    + "Failed updating the StorageClass table",
                    e
                    );
        }
        finally {
            // Commit or rollback is decided by the catch above; the connection is closed on both
            // paths.
            if (rollback) {
                dbC.rollbackConnection();
                if (pchStorageClassUpdates != null)
                    pchStorageClassUpdates.stop(false);
            }
            else {
                dbC.commitConnection();

                if (lg)
                    logger.traceDetail(
                         "updated " + ordered.size()
                         + " StorageClass rows in "
                         + (System.currentTimeMillis() - startTm)
                         + " milliseconds"
                         );

                if (pchStorageClassUpdates != null)
                    pchStorageClassUpdates.stop(true);
            }
            dbC.close();
        }

        // Adding the drained amounts back with update keeps any deltas that arrived since the
        // drain, so nothing is lost and the next flush sends the combined total.
        if (restoreCounters) {
            if (lg)
                logger.traceDetail("restore counters after failed update");
            // the update failed, restore the counters
            it = countersByArea.keySet().iterator();
            while (it.hasNext()) {
                Id areaId = it.next();
                AreaCounters counters = countersByArea.get(areaId);
                CounterTranslation ct = ordered.get(areaId);

                // areas without counter changes were not part of the update
                if (ct == null)
                    continue;

                // The restore uses the original integer and byte values saved in
                // CounterTranslation, not the derived net and KB figures.
                counters.update(
                    ct.restoreElementsAdded,
                    ct.restoreBytesAdded,
                    ct.restoreElementsDeleted,
                    ct.restoreBytesDeleted
                    );
            }
            // A failed flush skips the verifySA step below.
            return;
        }

        // verify the storage areas known to the storage area cache
        StorageAreaCache sac = StorageAreaCache
            .getStorageAreaCacheForObjectStore(getTaskId());

        // Collects every area that has counters and is still known to the storage area cache,
        // including areas without changes in this flush.
        ArrayList<Id>  saToVerify = new ArrayList();
        it = countersByArea.keySet().iterator();
        while (it.hasNext()) {
            Id areaId = it.next();

            StorageAreaImpl sa = sac.getStorageArea(areaId);
            if (sa != null)
                saToVerify.add(areaId);
        }

        if (saToVerify.size() >0 ) {
            startTm = System.currentTimeMillis();

            // Runs only after a committed flush and only when at least one area is still known to
            // the cache.
            ContentQueueWorker.verifySA(
                                 getTaskId(),
                                 saToVerify
                                 );
            if (lg)
                logger.traceDetail(
                         "performed saToVerify for "
                         + saToVerify.size()
                         + " areas in "
                         + (System.currentTimeMillis() - startTm)
                         + " milliseconds"
                         );
        }
    }

    /**
     * Inform the ConnectivityTask for an active object store that
     * a replica appears unavailable and should be tested/verified.
     *
     * @param objectStoreId     Id of the object store.
     * @param replicaId         Id of the storage connector related to the
     *                            content client.
     * @param accessType        Access type of the replica to test.
     */
    public static void trackOfflineReplica(
            Id objectStoreId,
            Id replicaId,
            int accessType
            )
    {
        // Entry point for other threads that reports a possibly offline replica; when the object
        // store has no task, the report is dropped silently.
        if (logger.isDetailTraceEnabled()) {
            logger.traceDetail(
                    clsnm
                	+ "trackOfflineReplica"
                	+ ", objectStoreId=" + objectStoreId
                	+ ", replicaId=" + replicaId
                	);
        }

        ConnectivityTask task
            = (ConnectivityTask)TaskManager.getObjectStoreTask(
                                    objectStoreId,
                                    ConnectivityTask.class
                                    );
        if (task != null) {
            task._trackOfflineReplica(replicaId, accessType);
        }
    }

    /**
     * Records the replica and access type as untested and schedules a short-delay pass, but only
     * on the first report. The key is the replica id text followed by the access type digits.
     * While the key exists, whether untested (FALSE) or already tested (TRUE), new reports are
     * ignored; a full connectivity refresh removes it.
     */
    private void _trackOfflineReplica(
            Id replicaId,
            int accessType
            )
    {
        // test flag is false until the verification is performed
        String rId = replicaId.toString() + accessType;
        // putIfAbsent returns null only when this call inserted the key, so repeated reports do
        // not reschedule the task.
        if (suspiciousReplicas.putIfAbsent(rId, Boolean.FALSE) == null) {

            if (logger.isDetailTraceEnabled()) {
                logger.traceDetail(
                        clsnm
                        + "_trackOfflineReplica,"
                        + " added to suspiciousReplicas"
                        + ", replicaId=" + replicaId
                        + ", accessType=" + accessType
                        );
            }

            useMinimumTaskDelay.set(true);
            TaskManager.runTaskNow(this);
        }
    }

    /**
     * Read and process the counters shutdown file for this object store,
     * if found. 
     *
     * @param objectStoreId object store whose counters should be processed.
     */
    private void processCountersShutdownFile(
            Id objectStoreId
            )
    {
        // Exceptions, including the invalid file errors raised while parsing, are logged and
        // swallowed; by then the file has been deleted in the inner finally block.
        try {
            _processCountersShutdownFile(objectStoreId );
        }
        catch (Exception e) {
            logger.error(
                    clsnm
                    + "processCountersShutdownFile threw an exception",
                    e
                    );
        }
    }

    /**
     * Reads the file written by shutdownCounters for this store. It expects a VERSION line, then
     * records of five lines each (AREAID, ELEMENTSADDED, BYTESADDED, ELEMENTSDELETED,
     * BYTESDELETED), and replays each record into the in-memory counters. The file is deleted in
     * every case, so a bad file is not read again. Records before a bad one have already been
     * applied.
     */
    private void _processCountersShutdownFile(
            Id objectStoreId
            )
    {
        boolean lg = logger.isDetailTraceEnabled();

        // Uses the same directory lookup as shutdownCounters, so both sides name the same file.
        String directory = getCounterFilesDirectory();

        if (lg)
            logger.traceDetail(
                        clsnm
                        + "_processCountersShutdownFile"
                        + ", objectStoreId=" + objectStoreId
                        + ", directory"
                        );
        // The file name is the object store id text with a ".counters" suffix.
        String filename = fmtShutdownFilename(objectStoreId, directory);

        File f = new File(filename);

        if (!f.exists()) {
            if (lg)
                logger.traceDetail("no area counters file for this object store: " + objectStoreId);
            return;
        }

        BufferedReader reader = null;
        try {
            // the file exists, read & process
            FileInputStream fis = new FileInputStream(f);
            // The file is read as UTF-8 because shutdownCounters writes it with that charset.
            reader = new BufferedReader(new InputStreamReader(fis, "UTF-8"));

            // A missing first line gives null, which extractValue turns into an invalid counters
            // file error.
            String ln = reader.readLine();

            // read the version number from the file
            int version = (int)extractLongValue("VERSION", ln, CountersFileVersion, objectStoreId);
            // Values below CountersFileVersion are already rejected by the minimum passed to
            // extractLongValue; this check rejects values above the upper limit.
            if (version > CountersFileVersionUpperLimit)
            {
                throw new EngineRuntimeException(
                      ExceptionCode.CONTENT_ASA_INVALID_COUNTER_FILE_VERSION,
                      new Object[] { objectStoreId, CountersFileVersion, version }
                      );
            }

            // The loop ends when the line where the next AREAID should be is missing. A record cut
            // short after its AREAID line hands null to extractValue, which raises an invalid
            // counters file error.
            do {
                // read the record from the file
                ln = reader.readLine();
                if (ln == null)
                    break;

                // The Id constructor validates the text, so a malformed area id throws and stops
                // the replay.
                Id areaId = extractIdValue("AREAID", ln, objectStoreId);

                ln = reader.readLine();
                // A minimum of 0 rejects negative counts; element counts are read as long and cast
                // to int to match the counter types.
                int elementsAdded = (int)extractLongValue("ELEMENTSADDED", ln, 0, objectStoreId);

                ln = reader.readLine();
                long bytesAdded = extractLongValue("BYTESADDED", ln, 0, objectStoreId);

                ln = reader.readLine();
                int elementsDeleted = (int)extractLongValue("ELEMENTSDELETED", ln, 0, objectStoreId);

                ln = reader.readLine();
                long bytesDeleted = extractLongValue("BYTESDELETED", ln, 0, objectStoreId);

                // update the in-memory counters
                updateCounters(
                        areaId,
                        elementsAdded,
                        bytesAdded,
                        elementsDeleted,
                        bytesDeleted
                        );
                if (lg)
                    logger.traceDetail(
                        "updated in-memory counters from shutdown file"
                        + ", area=" + areaId
                        + ", elementsAdded=" + elementsAdded
                        + ", bytesAdded=" + bytesAdded
                        + ", elementsDeleted=" + elementsDeleted
                        + ", bytesDeleted=" + bytesDeleted
                        );

            } while (true);
        }
        catch (IOException e)
        {
            // I/O errors are rethrown as an invalid counters file error carrying the object store
            // id and the error message.
            throw
                new EngineRuntimeException(
                      ExceptionCode.CONTENT_ASA_INVALID_COUNTER_FILE,
                      new Object[] { objectStoreId, e.getLocalizedMessage() }
                      );
        }
        finally {
            // close the reader, ignore errors
            if (reader != null) {
                try {
                    // A close failure is only traced, so it cannot replace an exception already in
                    // flight from the try block.
                    reader.close();
                }
                catch (IOException e) {
                    if (lg)
                        logger.traceDetail("failed to close area counters file, ignored");
                }
            }

            // delete the file
            f.delete();
            // File.delete reports failure by returning false, which is ignored here; the trace
            // line is written either way.
            if (lg)
                logger.traceDetail("deleted the counters file: " + filename);
        }
    }

    /**
     * Parses the value of a key=value line as a long and rejects values below minValue. For
     * example, "ELEMENTSADDED=-5" with minimum 0 throws, with "ELEMENTSADDED:0" and -5 in the
     * message. Non-numeric text makes Long.valueOf throw NumberFormatException, which extractValue
     * does not wrap.
     */
    private static long extractLongValue(
            String key,
            String line,
            int minValue,
            Id objectStoreId
            )
    {
        String v = extractValue(key, line, objectStoreId);
        long value = Long.valueOf(v);
        if (value >= minValue)
            return value;

        String mv = key + ":" + minValue;
        throw
            new EngineRuntimeException(
                  ExceptionCode.CONTENT_ASA_INVALID_COUNTER_FILE_DATA,
                  new Object[] { objectStoreId, mv, value }
                  );
    }

    private static Id extractIdValue(
            String key,
            String line,
            Id objectStoreId
            )
    {
        // The key check and the splitting are done in extractValue; only the conversion to an Id
        // happens here.
        String v = extractValue(key, line, objectStoreId);

        // constructor verifies structure
        return new Id(v);
    }

    /**
     * Splits a line on "=" and returns the value when there are exactly two parts and the first
     * matches the key, ignoring case. For example, "version=52100" with key "VERSION" yields
     * "52100". Every failure, including a null line, is rethrown as an invalid counters file
     * error.
     */
    private static String extractValue(
            String key,
            String line,
            Id objectStoreId
            )
    {
        try {
            // String.split drops trailing empty parts, so "BYTESADDED=" gives one part and fails
            // the length check, as does a value that itself contains "=".
            String[] v = line.split("=");
            if (v.length != 2) {
                throw
                    new EngineRuntimeException(
                          ExceptionCode.CONTENT_ASA_INVALID_COUNTER_FILE_DATA,
                          new Object[] { objectStoreId, key, line }
                          );
            }
            if (v[0].compareToIgnoreCase(key) != 0) {
                throw
                    new EngineRuntimeException(
                          ExceptionCode.CONTENT_ASA_INVALID_COUNTER_FILE_DATA,
                          new Object[] { objectStoreId, key, v[0] }
                          );
            }
            return v[1];
        }
        catch (Exception e)
        {
            // The catch also catches the EngineRuntimeExceptions thrown above, so callers always
            // see the invalid counters file code, with the first error's message.
            throw
                new EngineRuntimeException(
                      ExceptionCode.CONTENT_ASA_INVALID_COUNTER_FILE,
                      new Object[] { objectStoreId, e.getLocalizedMessage() }
                      );
        }
    }

    /**
     * INTENDED FOR USE IN SHUTDOWN PROCESSING.
     * 
     * Creates or replaces area counters shutdown files for each object store
     * that has recorded counters. Obtains and resets the in-memory counters
     * and then writes them to the shutdown files as key=value lines:
     * 
     * VERSION= counters file version
     * AREAID= Id of the storage area
     * ELEMENTSADDED= long value
     * BYTESADDED= long value
     * ELEMENTSDELETED= long value
     * BYTESDELETED= long value
     * AREAID= Id of the next storage area
     * ...
     * 
     * Failures are recorded in the engine logs and otherwise are ignored.
     */
    public static void shutdownCounters()
    {
        // Iterates over the registered counters of every object store and writes one file per
        // store that has at least one area. Each area's counters are drained as they are written.
        // Errors are logged per file, so one store's failure does not stop the others. The written
        // values are what _processCountersShutdownFile replays on the next start.
        boolean lg = logger.isDetailTraceEnabled();

        if (lg) {
            logger.traceDetail(
                    clsnm
                    + "shutdownCounters"
                    );
        }

        // Lines end with the platform separator; BufferedReader.readLine on the reading side
        // accepts any of the usual line endings.
        String newLine = System.getProperty("line.separator");
        String directory = getCounterFilesDirectory();

        // examine the counters for each object store 
        Iterator<Id>  it = objectStoresWithCounters.keySet().iterator();
        while (it.hasNext()) {
    
            Id osId = it.next();
            Map<Id,AreaCounters> byArea = objectStoresWithCounters.get(osId);

            Iterator<Id>  it2 = byArea.keySet().iterator();

            // Stores whose counter map is empty get no file, and any older file for them is left
            // in place.
            if (it2.hasNext())
            {
                // the object store has area counters, write them to a file
                // replacing any existing file for the object store
                String filename = fmtShutdownFilename(osId, directory);
                File f = new File(filename);
                // The existing file is deleted first so the new one replaces it; the result of the
                // delete is only traced.
                boolean status = f.delete();
                if (lg) {
                    logger.traceDetail(
                        "deleted existing counters file: "
                        + filename
                        + " (deletion status="
                        + status
                        + ")"
                        );
                }

                PrintWriter writer = null;
                try {
                    // Opening the writer can throw FileNotFoundException, an IOException, which
                    // the catch below logs; no records are written in that case.
                    writer = new PrintWriter(f, "UTF-8");

                    // write the version record
                    writer.write("VERSION=" + CountersFileVersion + newLine);

                    // write an area record
                    while (it2.hasNext()) {
                        // Every area is written, even when its drained values are all zero.
                        Id areaId = it2.next();
                        AreaCounters counters = byArea.get(areaId);

                        if (lg)
                            logger.traceDetail(
                                        "process counters for object store: "
                                        + osId
                                        + ", storage area: "
                                        + areaId
                                        );

                        // Draining resets the in-memory counters, so the values written here are
                        // not also flushed to the database by a later counter update.
                        long[] v = counters.getAndReset();

                        // The line order here must match the fixed five-line record order that
                        // _processCountersShutdownFile reads.
                        writer.write("AREAID=" + areaId + newLine);

                        writer.write("ELEMENTSADDED="
                                     + Long.valueOf(v[0]).toString()
                                     + newLine
                                     );
                        writer.write("BYTESADDED="
                                     + Long.valueOf(v[1]).toString()
                                     + newLine
                                     );
                        writer.write("ELEMENTSDELETED="
                                     + Long.valueOf(v[2]).toString()
                                     + newLine
                                     );
                        writer.write("BYTESDELETED="
                                     + Long.valueOf(v[3]).toString()
                                     + newLine
                                     );
                    } 
                }
                catch (IOException e) {
                    logger.error(
                            clsnm
                            + "shutdownCounters failed to create file: "
                            + filename,
                            e
                            );
                }
                finally {
                    // PrintWriter does not throw on write failures, so only the flush, the close
                    // and the sync below can report an I/O error into the catch.
                    if (writer != null) {

                        if (lg) {
                            logger.traceDetail(
                                    "flush and close counters file: "
                                    + filename
                                    );
                        }

                        try {
                            writer.flush();
                            writer.close();

                            // commit to the underlying storage
                            FileInputStream fis
                                = new FileInputStream(f);
                            // After the writer is closed, the file is reopened and its descriptor
                            // is synced so the written data reaches the storage device before
                            // shutdown goes on.
                            fis.getFD().sync();
                            fis.close();
                        }
                        catch (IOException e) {
                            logger.error(
                                    clsnm
                                    + "shutdownCounters failed to commit file: "
                                    + filename,
                                    e
                                    );
                        }
                    }
                }
            }
        }
    }

    /**
     * Asks the master domain context for its temporary files directory for "content-ctrs"; both
     * the reader and the writer of the counters files use this directory.
     */
    private static String getCounterFilesDirectory()
    {
        // obtain the directory to create the shutdown files
        String directory
            = DomainContext
                    .getMaster()
                    .getTemporaryFilesDirectory(
                            null,
                            "content-ctrs"
                            );
        return directory;
    }

    private static String fmtShutdownFilename(
            Id objectStoreId, 
            String directory
            )
    {
        // obtain the filename
        String filename = directory
                          + File.separator
                          + objectStoreId.toString()
                          + ".counters";

        // The path is the directory, the platform separator, the object store id text and
        // ".counters", one file per object store.
        return filename;
    }
    
    /**
     * The counters for a given storage area.
     */ 
    private static class AreaCounters
    {
        /**
         * Atomic fields let updateCounters run from many threads at once without locking.
         */
        private AtomicInteger elementsAdded = new AtomicInteger(0);
        private AtomicLong bytesAdded = new AtomicLong(0);
        private AtomicInteger elementsDeleted = new AtomicInteger(0);
        private AtomicLong bytesDeleted = new AtomicLong(0);

        /**
         * Each delta is added atomically, but the four fields are not updated together, so a
         * concurrent drain can see part of one update and collect the rest on the next drain; no
         * amount is lost.
         */
        protected void update(
                int elementsAdded,          // number of elements added
                long bytesAdded,            // space added to the storage area
                int elementsDeleted,        // number of elements deleted
                long bytesDeleted           // space deleted from storage area
                )
        {
            this.elementsAdded.addAndGet(elementsAdded);
            this.bytesAdded.addAndGet(bytesAdded);
            this.elementsDeleted.addAndGet(elementsDeleted);
            this.bytesDeleted.addAndGet(bytesDeleted);
        }

        /**
         * Returns the amounts added since the last drain, in the order elements added, bytes
         * added, elements deleted, bytes deleted, and resets each field to zero.
         */
        protected long[] getAndReset()
        {
            long[] v = new long[4];
            // Each field is swapped with getAndSet, so an increment that lands between two swaps
            // goes to either this drain or the next, never both.
            v[0] = elementsAdded.getAndSet(0);
            v[1] = bytesAdded.getAndSet(0);
            v[2] = elementsDeleted.getAndSet(0);
            v[3] = bytesDeleted.getAndSet(0);
            return v;
        }
    }
    
    /**
     * The logical representation of the persisted storage class age-based
     * counters.
     */ 
    private static class CounterTranslation
    {
        /**
         * Doubles hold the values bound to the StorageClass update; the element count and KB
         * figures are net deltas and may be negative.
         */
        protected double elementCount = 0;
        protected double elementKBytes = 0; 
        protected double elementsCreated = 0;
        protected double elementsDeleted = 0; 

        /**
         * The raw drained values are kept so a failed flush can add exactly these amounts back.
         */
        protected int restoreElementsAdded = 0;
        protected long restoreBytesAdded = 0;
        protected int restoreElementsDeleted = 0;
        protected long restoreBytesDeleted = 0;

        public CounterTranslation(long[] values)
        {
            // Element counts were ints in AreaCounters, so these casts return them to their
            // original type.
            this.restoreElementsAdded = (int)values[0];
            this.restoreBytesAdded = values[1];
            this.restoreElementsDeleted = (int)values[2];
            this.restoreBytesDeleted = values[3];

            this.elementsCreated = restoreElementsAdded;
            this.elementsDeleted = restoreElementsDeleted;
            // The net element change is created minus deleted, for example 5 created and 2 deleted
            // gives 3.
            this.elementCount = elementsCreated - elementsDeleted;

            // Bytes are converted to KB by dividing by 1024 as doubles, so partial kilobytes
            // remain, for example 1536 bytes becomes 1.5.
            double bytesAdded = restoreBytesAdded;
            bytesAdded = bytesAdded / 1024;
            double bytesDeleted = restoreBytesDeleted;
            bytesDeleted = bytesDeleted / 1024;
            // The net KB change is added minus deleted, for example 4096 bytes added and 1024
            // deleted gives 4.0 - 1.0 = 3.0.
            this.elementKBytes = bytesAdded - bytesDeleted;
        }
    }
}
