/*
 * Runs as a scheduled per-object-store task that claims content queue table rows by stamping them
 * with a batch selector, packs them into roll-forward batches and hands the batches to
 * ContentQueueWorker threads. Each unitOfWork call alternates, through ContentQueueTimer, between
 * claiming rows under the configured session id and reclaiming rows whose lease has passed,
 * backing off when nothing is found and returning the next sleep time. Static settings come from
 * the global RollFwdQueue and are reloaded on GCD changes. Queues, timer and SerialUpdate locking
 * are built on the first unitOfWork call, which must come before anything that uses them. The same
 * loop extends batch leases and starts site-bound cleanup tasks on their own intervals.
 */
package com.fentanix.engine.queueitem;

import com.fentanix.api.constants.DatabaseType;
import com.fentanix.api.constants.SystemAddOnId;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.smm.PCH;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.content.BaseContentArea;
import com.fentanix.engine.content.RollFwdBatch;
import com.fentanix.engine.content.RollFwdExpiredQueue;
import com.fentanix.engine.content.RollFwdQueue;
import com.fentanix.engine.content.StorageAreaCache;
import com.fentanix.engine.content.StoragePolicyCache;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.context.DomainContext;
import com.fentanix.engine.dbpersist.DBContext;
import com.fentanix.engine.dbpersist.DBResult;
import com.fentanix.engine.dbpersist.DBStatement;
import com.fentanix.engine.dbpersist.DBStatementBase;
import com.fentanix.engine.dbpersist.DBStatementInsert;
import com.fentanix.engine.dbpersist.DBStatementList;
import com.fentanix.engine.dbpersist.DatabaseModel;
import com.fentanix.engine.gcd.GCD;
import com.fentanix.engine.gcd.GCDHelper;
import com.fentanix.engine.gcd.GCDListener;
import com.fentanix.engine.gcd.GCDObject;
import com.fentanix.engine.gcd.GCDObjectType;
import com.fentanix.engine.retrieve.AddOnInstallationRecordRetriever;
import com.fentanix.engine.tasks.ScheduledObjectStoreTask;
import com.fentanix.engine.tasks.TaskManager;
import com.fentanix.engine.util.Logger;
import com.fentanix.pch.Event;
import com.fentanix.pch.Meter;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Rolls content changes forward
 */
public class ContentQueueDispatcher extends ScheduledObjectStoreTask implements GCDListener {
    private static Logger logger = Logger.getLogger(ContentQueueDispatcher.class, SubSystem.ContentStorage);

    // listen for GCD change events
    private static ContentQueueDispatcherGCDListener gcdlistener = new ContentQueueDispatcherGCDListener();
    /**
     * Cleared at the end of the setup block in unitOfWork. Until that block runs, rfwque, toggle,
     * expiredQueue, contentQueueWorkers and serialUpdate are still null, so the dispatch, lease
     * and cleanup code must not be reached before it.
     */
    private boolean firstCallToUnitOfWork = true;
    /**
     * Starts at -1 so that, unless a GCD object reports that very epoch, the first non-null GCD
     * object passed to unitOfWork differs from it and forces getConfiguration. Later calls reload
     * only when the epoch moves.
     */
    private long currentGcdEpochId = -1;

    /**
     * Most statics below are class-wide and are rewritten by getConfiguration from the global
     * RollFwdQueue. A reload triggered by any instance or by the GCD listener therefore changes
     * them for every dispatcher in the JVM. serverSiteId is set once in the static initializer and
     * compared with the object store's site during setup.
     */
    private static Id serverSiteId;
    /**
     * Session id that normal (non-expired) selection in appendToBatch matches in the session_id
     * column. Claimed rows are moved from it to the batch selector.
     */
    private static Id sessionId;
    /**
     * Upper bound on tracked ContentQueueWorker threads, checked by the dispatch loop after ended
     * workers are pruned. A high-priority batch may push the count one past it.
     */
    private static int maximumWorkerThreads;
    private static boolean dispatcherEnabled;
    /**
     * Lease length handed to each RollFwdBatch. determineExpiredRequestProcessor also uses it as
     * the re-evaluation interval and as the lease written on the well-known lease row.
     */
    private static long leaseExpirationSeconds;
    /**
     * Minimum remaining lease in milliseconds. extendLeaseForBatch does not move a batch's
     * in-memory lease forward when the time left after the database update is at or below this
     * value.
     */
    private static long leaseFudgeMilliseconds;
    /**
     * minWaitSeconds and maxWaitSeconds bound the ContentQueueTimer backoff. With 2 and 60, the
     * delays for one mode grow 2, 4, 8, 16, 32, 60, 60 seconds across fruitless queries.
     */
    private static long minWaitSeconds;
    private static long maxWaitSeconds;
    /**
     * When set, resolutionQue is created and passed to each worker, and unitOfWork drains it by
     * calling ContentQueueWorker.resolveBatch on the dispatcher thread.
     */
    private static boolean dispatcherResolvesBatches;
    /**
     * Request-count threshold. Once the in-memory queue holds maximumInMemoryBatches batches, more
     * than this many pending requests stops the expired search and diverts new non-high-priority
     * batches to the expired queue.
     */
    private static int maxQueueItems;
    /**
     * tempDBContentLifetime and abandonedDBContentCleanupInterval feed DatabaseContentCleanup. The
     * interval is in seconds and is multiplied by 1000 when the next run is scheduled.
     */
    private static long tempDBContentLifetime;
    private static long abandonedDBContentCleanupInterval;
    /**
     * Wall-clock millisecond time after which the next DatabaseContentCleanup may start. Like the
     * other next* cleanup times, setup first sets it one interval after the first unitOfWork.
     */
    private long nextAbandonedDBContentCleanup = 0;
    /**
     * Lifetime passed to ContentQueueDirectoryCleanUp. abandonedContentCleanupInterval, in
     * seconds, schedules the inbound, staging and file content cleanups alike.
     */
    private static long tempFileLifetime;
    private static long abandonedContentCleanupInterval;
    private long nextInboundCleanup = 0;
    private static long thumbnailFileLifetime;
    private static long  abandonedThumbnailCleanupInterval;
    private long nextThumbnailCleanup = 0;
    private long nextStagingCleanup = 0;
    private long nextFileContentCleanup = 0;
    /**
     * Expired-row query plan. -1 lets the clock or the database type pick a plan, a value of 0 or
     * more forces that plan in selectExpiredRequests, and 9 makes determineExpiredRequestProcessor
     * decline expired processing.
     */
    private static int selectExpiredPlan;
    /**
     * When true, selectExpiredRequests omits the extra lease_expiry_date test appended after the
     * row-limiting subquery.
     */
    private static boolean oldStyleSelectExpiredQuery;
    /**
     * Once rfwque holds this many batches, the pending request count is compared with
     * maxQueueItems before searching or queuing more.
     */
    private int maximumInMemoryBatches = 3;
    /**
     * Elapsed-time threshold above which content queue queries are reported with a NOTICE at
     * summary trace level.
     */
    private static long longQueryWarningMilliseconds;
    /**
     * Seconds between COUNT(*) checks of the content queue table, where 0 turns the check off. The
     * next field is the row count above which a NOTICE is logged.
     */
    private static long largeCQRowSetDetectionSeconds;
    private static long largeCQRowSetDetectionCount;
    /**
     * When true, the batch select omits ORDER BY and RollFwdBatch.sortItems orders the items in
     * memory instead.
     */
    private static boolean sortCQBatchOutSideDB;
    /**
     * Seconds subtracted from the database clock to form the create_date cutoff for claiming rows.
     * With 0, every row created before now is eligible.
     */
    private static long queryCQCreateDateOffset;
    /**
     * automaticLeaseExtensionEnabled switches lease extension on. The across-sites flag, read from
     * local configuration rather than the GCD, lets extension run from a server outside the object
     * store's site.
     */
    private static boolean automaticLeaseExtensionEnabled;
    private static boolean automaticLeaseExtensionAcrossSites;
	
    // counters
    private long tempExpirationSeconds;

    // throttling arguments
    private long tempLeaseRefresh;
    /**
     * tempLeaseRefresh and tempLeaseExpires are wall-clock millisecond times. unitOfWork
     * recomputes both whenever the refresh time has passed; the refresh time starts at 0, so the
     * first query computes them.
     */
    private long tempLeaseExpires;
    /**
     * Diagnostic counters: queries attempted with a connection, requests queued, and workers
     * started since this instance was built.
     */
    private long iterCount;
    private long totalRequestsAdded;
    private long totalThreadsStarted;
    /**
     * Set by notifyPendingWork from any thread and consumed by testAndClearPendingWork; both are
     * synchronized on this instance.
     */
    private boolean pendingWork;
    /**
     * Locking helper built during setup for this object store's database type. It is shared with
     * the workers, so their updates follow the same serialization level.
     */
    private SerialUpdate serialUpdate;
    /**
     * maxExpiredQueueItems and maxTimeInExpiredQueueSecs size the in-memory RollFwdExpiredQueue.
     * They are read when the queue is built during setup, so later reloads do not resize an
     * existing queue.
     */
    private static int maxExpiredQueueItems;
    private static long maxTimeInExpiredQueueSecs;
    /**
     * Advanced selection makes dispatchers compete for a lease row before searching for expired
     * rows. Otherwise any dispatcher whose expired slot is due may search.
     */
    private static boolean useAdvancedExpiredRowSelection;
    /**
     * populateSimpleExpiredBatches widens an expired claim made by a simple plan to other expired
     * rows of the same objects. The widening is capped at populateSimpleBatchMaxObjectIds distinct
     * objects, and 0 or less means no cap.
     */
    private static boolean populateSimpleExpiredBatches;
    private static long populateSimpleBatchMaxObjectIds;
    /**
     * When no plan is configured, picks plan 0 for Oracle and DB2 and plan 4 for SQL Server
     * instead of a clock-derived one.
     */
    private static boolean useAutoExpiredPlanSelection;
    /**
     * Next time the expired-processor lease is evaluated. Starting at construction time makes the
     * first call in advanced mode query the database.
     */
    private long nextExpiredRequestProcessorEval = System.currentTimeMillis();
    /**
     * Cached answer returned between evaluations. Each evaluation clears it first and sets it only
     * when this instance takes or renews the lease row.
     */
    private boolean expiredRequestProcessorState = true;
    /**
     * Random per-instance id written into the lease row's session_id, which lets the holder renew
     * its own lease.
     */
    private Id expiredRequestProcessorSessionId = Id.createId();
    /**
     * Fixed object_id of the lease row in the content queue table. Every dispatcher built from
     * this class uses it, so one row arbitrates the expired-processor role.
     */
    private Id expiredRequestWellKnownId = new Id("{1B27D68C-E000-453f-8A91-E3FF23CCF6EF}");
    /**
     * 0 means no row-count check is scheduled yet; the first call to checkContentQueueRowCount
     * only schedules one.
     */
    private long nextLargeCQRowSetDetection = 0;

    // object store site
    private boolean runningInObjectStoreSite = true;
    /**
     * runningInObjectStoreSite is recomputed in setup from the object store's site. This local
     * setting, read once per instance, can lift the site restriction on cleanup and on advanced
     * expired processing.
     */
    private boolean objectStoreSiteCheckEnabled = ConfigValueLookup.getValueAsBoolean("Content.CQObjectStoreSiteCheckEnabled", true);
    
    // roll forward queues
    private RollFwdQueue rfwque = null;
    /**
     * rfwque receives claimed batches and feeds the worker dispatch loop. resolutionQue is set
     * only when dispatcherResolvesBatches is on, so code that reads it checks for null.
     */
    private RollFwdQueue resolutionQue = null;
    
    // worker threads
    private LinkedList contentQueueWorkers = null;
    
    // expired queue
    private RollFwdExpiredQueue expiredQueue = null;

    // cycles from executing selects to waiting
    private ContentQueueTimer toggle = null;

    // current inbound directory cleanup task
    private ContentQueueDirectoryCleanUp currentContentDirectoryCleanupTask = null;
    /**
     * Each cleanup kind keeps a reference to its running task and to a separate lease-extension
     * task. A reference is dropped once hasEnded reports true, so this dispatcher starts at most
     * one of each kind at a time.
     */
    private ContentQueueDirectoryCleanUp currentContentDirectoryExtendLeaseTask = null;

    /**
     * Database content cleanup has no lease-extension companion. A new one starts only after the
     * previous one ends and its interval has passed.
     */
    private DatabaseContentCleanup currentDatabaseContentCleanupTask = null;

    // current thumbnail cleanup task...
    private boolean checkThumbnailInstallation = false;
    /**
     * Thumbnail cleanup stays off until gcdUpdated sets checkThumbnailInstallation and the next
     * unitOfWork finds the thumbnail add-on installed.
     */
    private boolean thumbnailCleanupEnabled = false;
    private ThumbnailWorkingDirectoryCleanup currentThumbDirectoryCleanupTask = null;
    private ThumbnailWorkingDirectoryCleanup currentThumbDirectoryExtendLeaseTask = null;

    // automatic staging area cleanup
    private static final boolean CONTENT_STAGING_CLEANUP_ENABLED_DEFAULT = true;
    /**
     * Staging cleanup defaults on and file cleanup off. Both flags come from local configuration
     * read in the static initializer, and the *Complete flags stop further runs once the store
     * reports the work done.
     */
    private static boolean stagingCleanupEnabled = CONTENT_STAGING_CLEANUP_ENABLED_DEFAULT;
    private boolean stagingCleanupComplete = false;
    private StagingCleanup currentStagingCleanupTask = null;
    private StagingCleanup currentStagingExtendLeaseTask = null;

    // automatic file storage area cleanup
    private static final boolean CONTENT_FILE_CLEANUP_ENABLED_DEFAULT = false;
    private static final boolean CONTENT_FILE_CLEANUP_DELETE_ENABLED_DEFAULT = true;
    private static boolean fileContentCleanupEnabled = CONTENT_FILE_CLEANUP_ENABLED_DEFAULT;
    /**
     * Package-visible, unlike its neighbours. It is read from
     * Content.FileContentCleanupDeleteEnabled in the static initializer and is not touched by
     * getConfiguration.
     */
    static boolean fileContentCleanupDeleteEnabled = CONTENT_FILE_CLEANUP_DELETE_ENABLED_DEFAULT;
    private boolean fileContentCleanupComplete = false;
    private FileContentCleanup currentFileContentCleanupTask = null;
    private FileContentCleanup currentFileContentExtendLeaseTask = null;

    static {
        // add an inner class to listen for content subsystem GCD object changes
        logger.traceDetail("Registered ContentQueueDispatcherGCDListener");
        // The class-level listener is registered first, then getConfiguration loads settings, and
        // the assignments below reset most of them to defaults. unitOfWork calls getConfiguration
        // again on its first run, so these defaults hold only until then unless the GCD listener
        // reloads sooner.
        GCD.addListener(DomainContext.getMaster(), gcdlistener);
        // load the GCD properties
        getConfiguration();
        
    	// populate values to defaults
    	serverSiteId=GCDHelper.getServerSiteId();
    	sessionId = null;
    	maximumWorkerThreads = 1;
    	dispatcherEnabled = true;
    	leaseExpirationSeconds = 0;
    	leaseFudgeMilliseconds = 0;
    	minWaitSeconds = 0;
    	maxWaitSeconds = 0;
    	dispatcherResolvesBatches = false;
    	maxQueueItems = 0;
    	tempDBContentLifetime = 0;
    	abandonedDBContentCleanupInterval = 0;
    	tempFileLifetime = 0;
    	abandonedContentCleanupInterval = 0;
    	thumbnailFileLifetime = 0;
    	abandonedThumbnailCleanupInterval = 0;
    	selectExpiredPlan = -1;
    	oldStyleSelectExpiredQuery = false;
    	longQueryWarningMilliseconds = 0;
    	largeCQRowSetDetectionSeconds = 0;
    	largeCQRowSetDetectionCount = 0;
    	sortCQBatchOutSideDB = false;
    	queryCQCreateDateOffset = 0;
        automaticLeaseExtensionEnabled = false;
        // Read from local configuration and never touched by getConfiguration, unlike
        // automaticLeaseExtensionEnabled.
        automaticLeaseExtensionAcrossSites = ConfigValueLookup.getValueAsBoolean("Content.CQAutoLeaseExtensionAcrossSites", false);
        maxExpiredQueueItems = 0;
        // One hour, in seconds, until getConfiguration supplies the configured value.
        maxTimeInExpiredQueueSecs = 3600;
        useAdvancedExpiredRowSelection = false;
        populateSimpleExpiredBatches = false;
        populateSimpleBatchMaxObjectIds = 100;
        useAutoExpiredPlanSelection = false;
        
	    // content java vm local properties to control staging area cleanup (advanced)
	    stagingCleanupEnabled = ConfigValueLookup.getValueAsBoolean("Content.StagingCleanupEnabled", CONTENT_STAGING_CLEANUP_ENABLED_DEFAULT);
        // Because the default is enabled, a disabled value is reported at info level, while the
        // default is traced only at summary level.
        if (!stagingCleanupEnabled)
        // force a log to warn
        {
	        logger.info("Fixed storage area cleanup enabled=" + stagingCleanupEnabled);
        }
        else if (logger.isSummaryTraceEnabled())
        {
        	logger.traceSummary("Fixed storage area cleanup enabled=" + stagingCleanupEnabled);
        }

	    // content java vm local properties to control file storage area cleanup (advanced)
	    fileContentCleanupEnabled = ConfigValueLookup.getValueAsBoolean("Content.FileContentCleanupEnabled", CONTENT_FILE_CLEANUP_ENABLED_DEFAULT);
	    fileContentCleanupDeleteEnabled = ConfigValueLookup.getValueAsBoolean("Content.FileContentCleanupDeleteEnabled",
	    																		CONTENT_FILE_CLEANUP_DELETE_ENABLED_DEFAULT);
        // File cleanup defaults off, so here the enabled case is the one reported at info level.
        if (fileContentCleanupEnabled)
        // force a log to warn
        {
	        logger.info("File storage area cleanup enabled=" + fileContentCleanupEnabled);
        }
        else if (logger.isSummaryTraceEnabled())
        {
        	logger.traceSummary("File storage area cleanup enabled=" + fileContentCleanupEnabled);
        }
        // The delete switch defaults on, so turning it off is reported at info level.
        if (!fileContentCleanupDeleteEnabled)
        // force a log to warn
        {
	        logger.info("File storage area cleanup allows delete enabled=" + fileContentCleanupDeleteEnabled);
        }
        else if (logger.isSummaryTraceEnabled())
        {
        	logger.traceSummary("File storage area cleanup allows delete enabled=" + fileContentCleanupDeleteEnabled);
        }
        
    }

    /**
     * Default constructor.
     */
    public ContentQueueDispatcher() {
        // Builds the task through the superclass. Setup that needs the object store and its
        // database waits for the first unitOfWork.
        super();
        setGCDParameterForEnabledCheck(GCDObjectType.CONTENT_CONFIGURATION);
        logger.info("ContentQueueDispatcher starting : " + (getTaskId()==null ? "" : getTaskId()));
        logger.traceDetail("ContentQueueDispatcher starting : " + (getTaskId()==null ? "" : getTaskId()));
        // Registers this instance as a listener too, so gcdUpdated on it can schedule a new
        // thumbnail add-on check.
        GCDHelper.addListener(this);
    }

    // register with GCD so we get a callback when we are created/updated
     public void gcdUpdated() {
         // Schedules an add-on re-check only while thumbnail cleanup is off. Once enabled, nothing
         // in this class turns it off again, because the check runs only after this flag is set.
         checkThumbnailInstallation = !thumbnailCleanupEnabled; // if we are disabled retry on next unitOfWork
     }
    
    
    /**
     * Notify dispatcher that new work is pending in the queue
     */
    public synchronized void notifyPendingWork() {
        // Pairs with testAndClearPendingWork under the same monitor, so a notice that arrives
        // while unitOfWork runs survives until its next call.
        pendingWork = true;
    }

    /**
     * check if there was new work pending...
     */
    private synchronized boolean testAndClearPendingWork() {
        // Several notifyPendingWork calls before the next check yield a single true; the flag is
        // cleared in the same synchronized step that reads it.
        boolean isWorkPending = false;
        if (pendingWork) {
            // work is pending - reset to normal intervals
            isWorkPending = true;
            pendingWork = false;
        }
        return isWorkPending;
    }

    /**
     * unit of work processing
     * @param id Id of the object store this task runs for.
     * @param gcd GCD object for the current thread
     * @return sleep time in milliseconds between iterations
     */
    public long unitOfWork(Id id, GCDObject gcd) {
        // trace the id we were passed
    	long cqUnitOfWorkStart = 0;
        // Detail tracing is sampled here for setup and cache logging and sampled again before the
        // main body. The start time used for the completion message is taken only when it is on.
        boolean islog = logger.isDetailTraceEnabled();
        if (islog) 
        {
        	logger.traceDetail("ContentQueueDispatcher.unitOfWork, id=" + id.toString() + 
			        			", name=" + getTaskName() + 
			        			", GCDObject=" + (gcd==null?"null":gcd.getObjectType().toString()));
        	cqUnitOfWorkStart = System.currentTimeMillis();
        }
        String name = getTaskName();

        // Default sleep of one second, returned if the main body throws.
        long sleepms = 1000;
        

        // first time through, do a one time setup.
        if (firstCallToUnitOfWork)
        {
        	if (islog)
        	{
        		logger.traceDetail("first call to unitOfWork(), perform one time setup");
        	}

            // load properties from GCD
            getConfiguration();

            // check if the dispatcher is enabled
            // if not, log a warning & disable CQ
            if (!dispatcherEnabled)
            {
                // Returns before firstCallToUnitOfWork is cleared, so every later call repeats
                // setup and re-reads the flag. A disabled dispatcher therefore polls once a minute
                // and starts normally once enabled.
                logger.warn("content roll-forward dispatcher is disabled, ContentQueueDispatcher disabled");
                return 60000; // 60 seconds
            }
            
            // All cleanup schedules begin one interval after setup. With
            // abandonedContentCleanupInterval of 3600, the first inbound, staging and file
            // cleanups become due an hour after the first unitOfWork.
            nextInboundCleanup = System.currentTimeMillis() + (abandonedContentCleanupInterval * 1000);
            nextAbandonedDBContentCleanup = System.currentTimeMillis() + (abandonedDBContentCleanupInterval * 1000);
            nextThumbnailCleanup = System.currentTimeMillis() + (abandonedThumbnailCleanupInterval * 1000);
            nextStagingCleanup = System.currentTimeMillis() + (abandonedContentCleanupInterval * 1000);
            nextFileContentCleanup = System.currentTimeMillis() + (abandonedContentCleanupInterval * 1000);
            
            // Looks up the site of the object store this task serves. The result drives both
            // site-bound cleanup and the advanced expired-processor decision.
            Id objectStoreSite=GCDHelper.getObjectSiteId(GCDHelper.getObject(getTaskId()));
            
            // A store with no site counts as local, so runningInObjectStoreSite stays true.
            if (objectStoreSite != null && !objectStoreSite.equals(serverSiteId))
            {
            	runningInObjectStoreSite = false;
            }
            else
            {
            	runningInObjectStoreSite = true;
            }
            logger.info("ContentQueueDispatcher [" + id + "] Session Id=" + sessionId + 
            		" isRunningInObjectStoreSite=" + runningInObjectStoreSite);
            if (islog && objectStoreSiteCheckEnabled && !runningInObjectStoreSite)
            {
            	logger.traceDetail("ContentQueueDispatcher site sensitive tasks such a expiration processing and cleanup will not run from this server since not in object store site.");
            }

            // create our new queues
            rfwque = RollFwdQueue.getLocalInstance();
            // getLocalInstance is asked once for the main queue and, when the dispatcher resolves
            // batches, once more for resolutionQue.
            if (dispatcherResolvesBatches)
            {
                resolutionQue = RollFwdQueue.getLocalInstance();
            }
            
            // create our worker containers
            contentQueueWorkers = new LinkedList();
            
            // controls sleep time
            toggle = new ContentQueueTimer(minWaitSeconds, maxWaitSeconds);

            // in memory expired queue
            expiredQueue = new RollFwdExpiredQueue(getTaskName(), maxExpiredQueueItems, maxTimeInExpiredQueueSecs);

            // This connection serves only setup. createTable commits or rolls back and closes it
            // when serialization is on, and the else branch below releases it otherwise.
            DBContext dbc = getDBConnection(getTaskId(), name);
            DatabaseType dbType = dbc.getDBType();
            serialUpdate = new SerialUpdate(logger, getTaskId(), dbType);
            
            if ( serialUpdate.isSerialUpdateEnabled() ) 
 		    { 
            	serialUpdate.createTable(dbc); 
 		    } 
            else
            { 
                // clean up the connection manually
            	dbc.rollbackConnection();
                dbc.close();
 		    }
 		    
            // get the temp lease expiration
            tempExpirationSeconds = RollFwdQueue.getGlobalInstance().getTempLeaseExpirationSeconds();
            
            String [] colNames = new String [] {"storage_area_epoch", "storage_policy_epoch"};

            fixDDSTATE(logger, getTaskId(), colNames);
            
            // reset flag
            firstCallToUnitOfWork = false;
        }

        // check if new work was added since last iteration
        if (testAndClearPendingWork()) {
            // work is pending - reset to normal intervals
            toggle.resetNormal();
        }

        // when the GCD object changes, reload the configuration
        if (gcd != null)
        {
            // Reloads the static settings when the content GCD object's epoch changes. Values
            // captured at setup keep their original settings: the timer bounds, the expired queue
            // limits and the queue choice.
            long epochId = gcd.getEpoch();
            if (epochId != currentGcdEpochId)
            {
                if (islog)
                {
                    logger.traceDetail("the content subsystem GCD object has changed (" + epochId + ", " + currentGcdEpochId + ") - update configuration");
                }
                currentGcdEpochId = epochId;
                getConfiguration();
            }
        } else
        {
            // A null GCD object is logged and the previous configuration is kept.
            logger.warn("ContentQueueDispatcher.unitOfWork passed a null GCD configuration object");
        }

        
        // Force the StorageAreaCache and StoragePolicyCache to load
        StorageAreaCache areaCache = null;
        // Loading both caches here means later code in this call sees current storage areas. Any
        // failure is swallowed and leaves areaCache null, which skips the cache trace and the
        // flush before a high-priority batch.
        try
        {
            areaCache = StorageAreaCache.getStorageAreaCacheForObjectStore(getTaskId());
            StoragePolicyCache.getStoragePolicyCacheForObjectStore(getTaskId());
        }
        catch (Throwable t)
        {
        	ExceptionCode ec = null;
        	if (t instanceof EngineRuntimeException)
        	{
        		EngineRuntimeException ere = (EngineRuntimeException) t;
                ec = ere.getExceptionCode();
                // Only database and datasource errors pause the dispatcher thread. The configured
                // seconds are turned into milliseconds, so 30 becomes a 30000 ms sleep before the
                // call carries on.
                if(ec == ExceptionCode.DB_ERROR || ec == ExceptionCode.E_FAILED_TO_GET_DATASOURCE)
                {
                	long dbConnectErrorSleep = RollFwdQueue.getGlobalInstance().GetDbConnectErrorSleep();
                	dbConnectErrorSleep *= 1000l;
                	logger.warn("failed to get DB datasource while loading storage area cache, will wait for " + dbConnectErrorSleep + " ms");
                	try
                	{
                		Thread.sleep(dbConnectErrorSleep);
                	}
                	catch (InterruptedException ic) {}
                }
        	}
        }
        if (islog && areaCache != null)
        {
        	logger.traceDetail("StorageAreaCache EPOCH: "+areaCache.getEpochId());
        	List sal = areaCache.getContentAreaList();
        	
        	BaseContentArea bca = null;
        	Iterator it = sal.iterator();
        	while(it.hasNext()){
        		bca = (BaseContentArea)it.next();
        		logger.traceDetail("StorageArea from cache: "+bca.getStorageArea().get_DisplayName()+" : "+bca.getStorageArea().get_Id());
        	}
        }
        
        try
        {
            islog = logger.isDetailTraceEnabled();
            if (islog)
            {
                logger.traceDetail("ContentQueueDispatcher running for ObjectStore=[" + getTaskName() + "]");
            }

        	// Meter values are published at the start of the call and again before a sleep longer
        	// than one second.
        	if (PCH.isRunning)
            {
        		updatePCHMeterCounter("Pending Batches", rfwque.getBatchCount());
        		updatePCHMeterCounter("Resolution Pending Batches", resolutionQue == null ? 0 : resolutionQue.getBatchCount());
        		updatePCHMeterCounter("Active Worker Threads", contentQueueWorkers.size());
        		if (expiredQueue.getCountersHaveChanged())
        		{
        			updatePCHMeterCounter("Expired Queue Current Items", expiredQueue.getItemCount());
        		}
            }

            // compute cq table size every X minutes
            checkContentQueueRowCount();
            
            // process the in-memory queue...
            boolean highPriorityBatch = false;
            
            // determine how we should pick a batch (by SessionID or LeaseExpiry)
            boolean selectExpired = toggle.getSelectExpired();
            // Both answers come from the timer's current slot: slot 0 is normal selection by
            // sessionId, slot 1 is expired selection. toggle at the end of the call switches
            // slots, so successive calls alternate modes.
            boolean readyToQuery = toggle.getReadyToRun();

            if (islog)
            {
            	logger.traceDetail("selectExpired=" + selectExpired + ", readyToQuery=" + readyToQuery);
            }

            if (readyToQuery)
            {
            	// The slot's next attempt is pushed out by its backoff before querying. If rows
            	// are found, reset later zeroes it so the slot is due again at once; otherwise the
            	// grown delay stands.
            	toggle.bump();
            }
            
            // Expired searching is held back when the in-memory queue is already deep. With an
            // empty expired queue, it is also held back when another dispatcher holds the
            // expired-processor role.
            if (selectExpired && readyToQuery)
            {
            	if (rfwque.getBatchCount() >= maximumInMemoryBatches)
            	{
                    if (islog)
                    {
                    	logger.traceDetail("in-memory roll forward batch count exceeds max count [" + maximumInMemoryBatches + "], will check reuqest count");
                    }
            		
                    // if too many pending and waiting for processing we could make things
            		// worse by adding more to the queue; have them wait until queue depth
            		// drops below a reasonable threshold
                    int curtotalrequests = rfwque.getTotalRequestCount();
            		// For example, with maxQueueItems 1000 and three queued batches holding 1200
            		// requests, the search is skipped this turn, and the backoff just set for the
            		// slot still applies.
            		if (curtotalrequests > maxQueueItems)
            		{
            			if (logger.isSummaryTraceEnabled())
            			{
	                    	logger.traceSummary(getTaskName() + " queue is full [" + curtotalrequests + 
	                    						" pending], avoid searching for expired requests");
            			}
	                	readyToQuery = false;
            		}            		
            	}
            	
	            if (readyToQuery)
	            {
                    // Queued expired ids can be worked without holding the processor role, since
                    // selectExpiredRequests takes them from memory before touching the table.
                    if (expiredQueue.getItemCount() > 0)
                    {
                        if (islog)
                        {
                        	logger.traceDetail("the expired queue contains " + expiredQueue.getItemCount() + 
                        						" items, we will be pulling from the queue and not the database");
                        }
                    }
                    else
                    {
                    	if (determineExpiredRequestProcessor())
                    	{
                            if (islog)
                            {
                            	logger.traceDetail("this CQ dispatcher is the expired request processor");
                            }
                    	}
                    	else
                    	{
                    		readyToQuery = false;
                            if (islog)
                            {
                            	logger.traceDetail("this CQ dispatcher is not the expired request processor");
                            }
                    	}
                    	
                    }
	            }
            }
            
            // readyToQuery now combines the slot timer with the gates above. A normal-mode slot
            // reaches the query on the timer alone.
            if (readyToQuery)
            {
        		// getDBConnection returns null rather than throwing, possibly after sleeping on a
        		// database error. A null context only logs a warning below.
        		DBContext dbContext = getDBConnection(getTaskId(), getTaskName());
        		if (dbContext != null)
        		{
        		    if (islog)
                    {
				    	try
				    	{
				        	int isolation = dbContext.getDBConnection().getTransactionIsolation();
				        	logger.traceDetail("DB Connection isolation level = " + isolation);
				    	}
				    	catch (SQLException e)
				    	{
				    		logger.error("failed to get DB Connection isolation level for trace, ignored", e);
				    	}
                    }
        		    // With auto-commit off, the lock selects, the claiming update and the
        		    // read-back run in one transaction that appendToBatch commits or rolls back.
        		    dbContext.setAutoCommit(false);
        		    
        		    iterCount++;
    		        if (islog)
    	            {
    	                logger.traceDetail("obtained new database connection " + dbContext.toString());
    	            }

                    // gather loop metrics
                    if (islog)
                    {
                    	logger.traceDetail("current thread count=" + contentQueueWorkers.size() + " pending batches=" + rfwque.getBatchCount());
                    }
                    
                    // create the roll forward batch
        		    RollFwdBatch batch = new RollFwdBatch(leaseExpirationSeconds, leaseFudgeMilliseconds);

                    // calculate the temporary lease expiration
                    if (System.currentTimeMillis() > tempLeaseRefresh)
                    {
                    	// For example, with tempExpirationSeconds 60 and the clock at T past the
                    	// refresh time, the next refresh is T+60000 and expiry T+120000 minus up
                    	// to 6 ms. expiredLeaseTempSeconds is then about 119 just after a refresh
                    	// and falls toward 60 before the next one.
                    	tempLeaseRefresh = System.currentTimeMillis() + (tempExpirationSeconds * 1000);
                    	tempLeaseExpires = System.currentTimeMillis() + (tempExpirationSeconds * 2 * 1000);
                        long fudge = System.currentTimeMillis() % 7;
                        if (fudge < tempLeaseExpires)
                        {
                        	tempLeaseExpires -= fudge;
                        }
                    }
                    // Integer division truncates. This value becomes the temporary lease, in
                    // seconds, that selectExpiredRequests writes on the rows it stamps.
                    long expiredLeaseTempSeconds = (tempLeaseExpires - System.currentTimeMillis()) / 1000;
                    // The locks taken next hold SerialUpdate lock-table rows inside this
                    // transaction until appendToBatch commits or rolls back. The expired processor
                    // locks the whole table and a normal selection locks only its own key row;
                    // both do nothing when SerialUpdate has no key.
                    logger.traceDetail("expiredLeaseTempSeconds=" + expiredLeaseTempSeconds);                    

                    // set the SQL Server row locking, if configured
                    if (selectExpired)
                    {
                    	// always set the global lock on expired processor
                    	serialUpdate.setGlobalLock(dbContext);
                    }
                    else
                    {
                    	// set the instance lock
                    	serialUpdate.setInstanceLock(dbContext);
                    }

                    // query records from store
                    int nbrAdded = appendToBatch(dbContext, sessionId, selectExpired, expiredLeaseTempSeconds, batch, expiredQueue, serialUpdate);
                    if (islog)
                    {
                        logger.traceDetail("appendToBatch, nbrAdded=" + nbrAdded + " isBatchValid=" + batch.isBatchValid());
                    }

                    // appendToBatch has already committed or rolled back, so the connection is
                    // closed before batches are queued or workers started.
                    closeDBConnection(dbContext);
                    // after closing the connection to the db we need to set the dbContext to null
                    dbContext = null;

                    // if added, push to queue
                    if (batch.isBatchValid() && batch.getCount() > 0)
                    {
                        // Finding rows makes the current mode due again immediately. An empty
                        // result leaves the bump in place, doubling its wait up to maxWaitSeconds.
                        toggle.reset();

                        // A high-priority batch skips the queue-depth check below and lets the
                        // dispatch loop start one worker beyond maximumWorkerThreads.
                        highPriorityBatch = batch.getHighPriorityBatchFlag();
                        if (highPriorityBatch)
                        {
                            logger.traceDetail("highPriorityBatch: " + highPriorityBatch);
                            
                            // flush the cache so that new storage areas are immediately available
                            if (areaCache != null)
                            {
                                StorageAreaCache.flushCache(this.getTaskId(), -1);
                                logger.traceSummary(getTaskName() + " flushed storage area cache before processing area creation request: " + this.getTaskId());
                            }
                        }
                        
                    	// The same depth test as before the query, now deciding where a claimed
                    	// batch goes. For example, three batches already queued with 1200 requests
                    	// against maxQueueItems 1000 sends this batch to the expired queue
                    	// instead.
                    	if (!highPriorityBatch && rfwque.getBatchCount() >= maximumInMemoryBatches)
                    	{
                        	if (islog)
                        	{
                        		logger.traceDetail("in-memory roll forward batch count exceeds max count [" + 
                        							maximumInMemoryBatches + "], will check reuqest count");
                        	}
                        	
                    		// if too many pending and waiting for processing we could make things
                    		// worse by adding more to the queue; have them wait until queue depth
                    		// drops below a reasonable threshold
                        	int curtotalrequests = rfwque.getTotalRequestCount();
                    		if (curtotalrequests > maxQueueItems)
                    		{
                    			if (logger.isSummaryTraceEnabled())
                    			{
	                		    	logger.traceSummary(getTaskName() + " queue is full [" + curtotalrequests + " pending], not adding batch of " + batch.getCount() + " requests");
                    			}
                    			// add it to the expired queue instead
                    			expiredQueue.add(batch);
                    			// Its rows stay claimed in the table under the batch selector
                    			// until their lease runs out. expiredQueue later yields an Id that
                    			// appendToBatch uses as the session id to claim rows again.
                    			batch = null;  // this batch is complete (we'll pick it up again later)...
                    		}                		
                    	}
                    	
                    	if (batch != null)
                    	{
	                    	// push the selection batch into the queue
	                    	int requestCount = batch.getCount();
	                    	totalRequestsAdded += requestCount;
	                		// add returns the number of batches now pending, which is used only in
	                		// the trace.
	                		int batchCount = rfwque.add(batch);
	                		
	                		if (logger.isSummaryTraceEnabled())
	                		{
	                		    String expstr = " ";
	                		    if (selectExpired)
	                		    {
	                		        expstr = " expired ";
	                		    }
                		    	logger.traceSummary(getTaskName()+" added" + expstr + "batch " + batch.getBatchSeqNo() + " of " + requestCount + "" +
	                		            				" requests to the roll forward queue (" + batchCount + " pending batches, " +
	                		            				totalRequestsAdded + " total requests added)");
	                		}
	                		if (PCH.isRunning)
                            {
	                			updatePCHEventCounter("Batches Added To Queue");
	                			updatePCHEventCounter("Requests Added To Queue", requestCount);
                            }
                    	}
                    }
                    else
                    {
                        // release the roll forward batch handle
                        batch = null;                    	
                    }
        		}
        		else
        		{
        			logger.warn("failed to get database connection");
        		}
            }
    		
    		// check if any requests are waiting to be dispatched to a worker
            if (islog)
            {
            	logger.traceDetail("dispatch roll forward batches to worker threads");
            }
            // Pruning ended workers first means the size test below counts only live ones.
            removeTerminatedWorkers(contentQueueWorkers);            
            // highPriorityBatch admits one pass even when every slot is busy and is cleared on
            // that pass. With 2 of 2 workers running, one more worker starts, and the loop then
            // stops because the size test fails.
            while (contentQueueWorkers.size() < maximumWorkerThreads || highPriorityBatch)
            {
                highPriorityBatch = false;

                // is there a batch available now?
                RollFwdBatch dispBatch = rfwque.pullBatch();
                if (dispBatch == null) 
                {
                	// no more pending batches, done.
                	break;
                }
                
                // A batch is available for dispatch to a worker.  Check if it is about to expire.  If 
                // it is then attempt to extend lease, to allow worker more time to process.  If lease
                // couldn't be extended then push the batch into the expired queue.
                if (dispBatch.isAboutToExpire())
                {
                    // A batch whose lease is close to running out is extended before hand-off. If
                    // that fails, the batch goes to the expired queue and the loop re-tests its
                    // condition for the next batch.
                    if (logger.isDetailTraceEnabled())
                    {
                    	logger.traceDetail("ContentQueue.extendLeaseForBatch: Extending lease for batch " + dispBatch.getBatchSeqNo() + 
                    						" that was just pulled from in-memory queue.");
                    }
                    
                    // attempt to extend the lease
                    if (!extendLeaseForBatch(dispBatch, serialUpdate))
                    {
                    	// lease not extended, push the batch back into expired queue
                    	if (logger.isSummaryTraceEnabled())
                    	{
                    		logger.traceSummary(getTaskName() + " discarded expiring roll forward batch " + dispBatch.getBatchSeqNo());
                    	}
                    	expiredQueue.add(dispBatch);
                    	dispBatch = null;
                    	
                        // check if there are other batches to process...
                    	continue;                    	
                    }                	
                }                
                
                // create a new worker, and initialize it
                ContentQueueWorker wkr = new ContentQueueWorker();
                wkr.initialize(this, dispBatch, rfwque, resolutionQue, serialUpdate);
                
                // release the batch handle
                long batchSeqNo = dispBatch.getBatchSeqNo();
                // Only workers that runTask accepted are tracked in contentQueueWorkers and
                // counted. The dispatcher drops its batch handle here either way.
                dispBatch = null;
                
                // push the worker into the background
                if (TaskManager.runTask(wkr, this.getTaskId(), this.getTaskName()))
                {
	                // push into the list of pending workers
	                contentQueueWorkers.add(wkr);
	                totalThreadsStarted++;
	                
	        		// restore normal intervals since we are busy now
	        		toggle.resetNormal();
	                    
	                if (islog)
	                {
	                	logger.traceDetail("dispatched batch " + batchSeqNo + " to worker thread " + wkr.getName(id, name));
	                	logger.traceDetail(totalThreadsStarted + " worker threads started");
	                }
	                updatePCHEventCounter("Worker Thread Startup");
                }
                else
                {
                	logger.warn("failed to dispatch roll forward batch " + batchSeqNo + " to Content Worker thread");                	
                }
                
                // check if there are other batches to process...
            }

            // check if any dispatcher batches require resolution...
            if (resolutionQue != null)
            {
	        	// Batches that workers left in resolutionQue are resolved one at a time on the
	        	// dispatcher thread. An exception discards that batch and the loop moves on, and
	        	// each resolved batch makes normal selection due immediately.
	        	RollFwdBatch resbatch = null;
	        	while ((resbatch = resolutionQue.pullBatch()) != null)
	        	{
	        	    if (islog)
                    {
                        logger.traceDetail("dispatcher resolving batch="+resbatch.getBatchSeqNo());
                    }
	        	    try {
	        	        ContentQueueWorker.resolveBatch(getTaskId(), getTaskName(), resbatch, serialUpdate);
	        	    } catch (Throwable t) {
	        	        logger.error("ContentQueueWorker.resolveBatch threw an exception, batch is discarded", t);
	        	    }
	        	    
            		// restore normal intervals since we are busy now
            		toggle.resetNormal();
	        	}
            }
        	
            // extend the lease of in-progress workers' batches when needed
            if (automaticLeaseExtensionEnabled && (runningInObjectStoreSite || automaticLeaseExtensionAcrossSites))
            {
            	// Lease extension for running workers uses the same gate as
            	// isLeaseExtensionEnabled: the feature flag, plus either being in the object
            	// store's site or being allowed across sites.
            	extendLeaseForBatches(contentQueueWorkers, serialUpdate);
            }
            
            // site sensitive cleanup tasks only run in the object store site unless the site check is disabled.
            // first drop the references to cleanup tasks that have completed.
            if ( !objectStoreSiteCheckEnabled || (objectStoreSiteCheckEnabled && runningInObjectStoreSite))
            {
	            // References to finished cleanup and lease-extension tasks are dropped before
	            // scheduling, so a finished task frees its kind for a new start in this same call.
	            if (currentContentDirectoryCleanupTask != null)
	            {
	            	if (currentContentDirectoryCleanupTask.hasEnded())
	            	{
	            		currentContentDirectoryCleanupTask = null;
	            	}
	            }
	            if (currentDatabaseContentCleanupTask != null)
	            {
	            	if (currentDatabaseContentCleanupTask.hasEnded())
	            	{
	            		currentDatabaseContentCleanupTask = null;
	            	}
	            }
	            if (currentContentDirectoryExtendLeaseTask != null)
	            {
	            	if (currentContentDirectoryExtendLeaseTask.hasEnded())
	            	{
	            		currentContentDirectoryExtendLeaseTask = null;
	            	}
	            }
	            // same for Thumbnail cleanup tasks...
	            if (currentThumbDirectoryCleanupTask != null)
	            {
	            	if (currentThumbDirectoryCleanupTask.hasEnded())
	            	{
	            		currentThumbDirectoryCleanupTask = null;
	            	}
	            }
	            if (currentThumbDirectoryExtendLeaseTask != null)
	            {
	            	if (currentThumbDirectoryExtendLeaseTask.hasEnded())
	            	{
	            		currentThumbDirectoryExtendLeaseTask = null;
	            	}
	            }
	            if (currentStagingCleanupTask != null)
	            {
	            	if (currentStagingCleanupTask.hasEnded())
	            	{
	            		currentStagingCleanupTask = null;
	            	}
	            }
	            if (currentStagingExtendLeaseTask != null)
	            {
	            	if (currentStagingExtendLeaseTask.hasEnded())
	            	{
	            		currentStagingExtendLeaseTask = null;
	            	}
	            }
	            if (currentFileContentCleanupTask != null)
	            {
	            	if (currentFileContentCleanupTask.hasEnded())
	            	{
	            		currentFileContentCleanupTask = null;
	            	}
	            }
	            if (currentFileContentExtendLeaseTask != null)
	            {
	            	if (currentFileContentExtendLeaseTask.hasEnded())
	            	{
	            		currentFileContentExtendLeaseTask = null;
	            	}
	            }

	        	
	        	// currentTime is taken once, so every schedule below compares against the same
	        	// instant.
	        	long currentTime = System.currentTimeMillis();
	            long abandonedContentCleanupIntervalMillis = abandonedContentCleanupInterval * 1000;
	            // The first branch starts a cleanup when none runs and its time has passed; the
	            // second handles a still-running one once less than half an interval remains. With
	            // an interval of 3600 s, a task started at T is due at T+3,600,000 ms. If it is
	            // still running after 30 minutes, the due time moves to now plus an hour and a
	            // lease-extension task is launched for it, unless the previous extension task is
	            // still running.
	            if (currentContentDirectoryCleanupTask == null 
	                    && currentTime > nextInboundCleanup)
	            // its time to clean up inbound directories, also set next time
	            {
	            	// set next time regardless of task success
	            	nextInboundCleanup = currentTime + abandonedContentCleanupIntervalMillis;
	            	
					ContentQueueDirectoryCleanUp wkr = new ContentQueueDirectoryCleanUp();
	                wkr.initialize(tempFileLifetime, abandonedContentCleanupIntervalMillis, maxWaitSeconds);
	                TaskManager.runTask(wkr, this.getTaskId(), this.getTaskName(), this);
	                currentContentDirectoryCleanupTask = wkr;
	            }
	            else if (currentContentDirectoryCleanupTask != null && (currentTime >= nextInboundCleanup 
	    					|| (nextInboundCleanup - currentTime) < (abandonedContentCleanupIntervalMillis / 2)))
				// its time to extend lease on in progress clean up inbound directories
				{            	
	        	    // calculate the new next time, regardless of task success
	    			nextInboundCleanup = currentTime + abandonedContentCleanupIntervalMillis;
	
	    			// the content cleanup task can be extended on a another thread
	    			if (currentContentDirectoryExtendLeaseTask == null )
	    			{
						logger.traceDetail("use currentContentDirectoryExtendLeaseTask to extend lease");
			            ContentQueueDirectoryCleanUp exwkr = new ContentQueueDirectoryCleanUp();
			            // don't extend on the main thread currentContentDirectoryExtendLeaseTask set here and removed at begin of unitOfWork
			            exwkr.initializeExtendLease(currentTime, nextInboundCleanup, currentContentDirectoryCleanupTask);
			            TaskManager.runTask(exwkr, this.getTaskId(), this.getTaskName());
			            logger.traceDetail("<currentContentDirectoryExtendLeaseTask started>");
			            currentContentDirectoryExtendLeaseTask = exwkr;			
						
	    			}
	    			else {
			            logger.traceDetail("currentContentDirectoryExtendLeaseTask is active, cannot extend lease");
		    			
	    			}
				}
	            
	            // Database content cleanup is rescheduled when it starts and has no extension
	            // branch. A run that outlasts its interval simply delays the next start until it
	            // ends.
	            if (currentDatabaseContentCleanupTask == null
	                    && currentTime > nextAbandonedDBContentCleanup)
	            {
	            	nextAbandonedDBContentCleanup = currentTime + (abandonedDBContentCleanupInterval * 1000);
	            	DatabaseContentCleanup wkr = new DatabaseContentCleanup();
	                wkr.initialize(tempDBContentLifetime);
	                TaskManager.runTask(wkr, this.getTaskId(), this.getTaskName());
	                currentDatabaseContentCleanupTask = wkr;
	            }
	            
	            // check on thumbnail clean up
	            if (checkThumbnailInstallation)
	            {
	            	// The add-on lookup runs once per request from gcdUpdated, and the request
	            	// flag is cleared afterward whatever the result.
	            	thumbnailCleanupEnabled = AddOnInstallationRecordRetriever.isAddOnInstalled(this.getTaskId(), SystemAddOnId.THUMBNAIL_EXTENSIONS);
	    			checkThumbnailInstallation = false;
	            }
	
	            // Thumbnail cleanup follows the same start-or-extend pattern as inbound cleanup,
	            // with its own lifetime and interval.
	            if (thumbnailCleanupEnabled)
	            {
		            long abandonedThumbnailCleanupIntervalMillis = abandonedThumbnailCleanupInterval * 1000;
		            if ( currentThumbDirectoryCleanupTask == null 
		                && currentTime > nextThumbnailCleanup)
		            {	
		            	// set next time regardless of task success
		            	nextThumbnailCleanup = currentTime + abandonedThumbnailCleanupIntervalMillis;
		            	ThumbnailWorkingDirectoryCleanup wkr = new ThumbnailWorkingDirectoryCleanup();
		                wkr.initialize(thumbnailFileLifetime, abandonedThumbnailCleanupIntervalMillis, maxWaitSeconds);
		                TaskManager.runTask(wkr, this.getTaskId(), this.getTaskName(), this);
		                currentThumbDirectoryCleanupTask = wkr;
		            }
		            else if (currentThumbDirectoryCleanupTask != null && (currentTime >= nextThumbnailCleanup 
		    					|| (nextThumbnailCleanup - currentTime) < (abandonedThumbnailCleanupIntervalMillis / 2)))
					// its time to extend lease on in progress clean up of thumbnail working directories
					{            	
		        	    // calculate the new next time, regardless of task success
		    			nextThumbnailCleanup = currentTime + abandonedThumbnailCleanupIntervalMillis;
		
		    			// the thumbnail directory cleanup task can be extended on a another thread
		    			if (currentThumbDirectoryExtendLeaseTask == null )
		    			{
							logger.traceDetail("use currentThumbnailDirectoryExtendLeaseTask to extend lease");
							ThumbnailWorkingDirectoryCleanup exwkr = new ThumbnailWorkingDirectoryCleanup();
				            // don't extend on the main thread currentThumbnailDirectoryExtendLeaseTask set here and removed at begin of unitOfWork
				            exwkr.initializeExtendLease(currentTime, nextThumbnailCleanup, currentThumbDirectoryCleanupTask);
				            TaskManager.runTask(exwkr, this.getTaskId(), this.getTaskName());
				            logger.traceDetail("<currentThumbnailDirectoryExtendLeaseTask started>");
				            currentThumbDirectoryExtendLeaseTask = exwkr;			
							
		    			}
		    			else {
				            logger.traceDetail("currentThumbnailDirectoryExtendLeaseTask is active, cannot extend lease");
			    			
		    			}
					}
	            }
	            
	            
	            // Staging cleanup runs until the store reports it complete. Completeness is
	            // re-checked only while no staging task is in flight, and once it is true this
	            // block is skipped for the life of this instance.
	            if (stagingCleanupEnabled && ! stagingCleanupComplete)
				{
	            	if (currentStagingCleanupTask == null)
	            	{
	            		stagingCleanupComplete = StagingCleanup.isStagingCleanupComplete(this.getTaskId());
	            	}
		            if (! stagingCleanupComplete)
		            {	
		                long abandonedStagingCleanupIntervalMillis = abandonedContentCleanupIntervalMillis;
		            	if ( currentStagingCleanupTask == null 
			                && currentTime > nextStagingCleanup)
						{
			            	// set next time regardless of task success
		            		nextStagingCleanup = currentTime + abandonedStagingCleanupIntervalMillis;
							StagingCleanup wkr = new StagingCleanup();
							// Unlike the inbound task, staging cleanup is initialized with 0 as
							// its first argument; it shares the content cleanup interval.
							wkr.initialize(0, abandonedStagingCleanupIntervalMillis, maxWaitSeconds);
							TaskManager.runTask(wkr, this.getTaskId(), this.getTaskName(), this);
							currentStagingCleanupTask = wkr;
						}
						else if (currentStagingCleanupTask != null && (currentTime >= nextStagingCleanup 
	    					|| (nextStagingCleanup - currentTime) < (abandonedStagingCleanupIntervalMillis / 2)))
						// its time to extend lease on in progress clean up staging directories
						{            	
		        	    // calculate the new next time, regardless of task success
		    			nextStagingCleanup = currentTime + abandonedStagingCleanupIntervalMillis;
		
		    			// the staging directory cleanup task can be extended on a another thread
		    			if (currentStagingExtendLeaseTask == null )
		    			{
							logger.traceDetail("use currentStagingDirectoryExtendLeaseTask to extend lease");
							StagingCleanup exwkr = new StagingCleanup();
				            // don't extend on the main thread currentStagingDirectoryExtendLeaseTask set here and removed at begin of unitOfWork
				            exwkr.initializeExtendLease(currentTime, nextStagingCleanup, currentStagingCleanupTask);
				            TaskManager.runTask(exwkr, this.getTaskId(), this.getTaskName());
				            logger.traceDetail("<currentStagingDirectoryExtendLeaseTask started>");
				            currentStagingExtendLeaseTask = exwkr;			
							
		    			}
		    			else {
				            logger.traceDetail("currentStagingDirectoryExtendLeaseTask is active, cannot extend lease");
			    			
		    			}
						}
		            }
				}
            
	            // File content cleanup mirrors staging cleanup, with its own completion check and
	            // its own task references.
	            if (fileContentCleanupEnabled && ! fileContentCleanupComplete)
				{
	            	if (currentFileContentCleanupTask == null)
	            	{
	            		fileContentCleanupComplete = FileContentCleanup.isFileContentCleanupComplete(this.getTaskId());
	            	}
		            if (! fileContentCleanupComplete)
		            {	
		                long fileContentCleanupIntervalMillis = abandonedContentCleanupIntervalMillis;
		            	if ( currentFileContentCleanupTask == null 
			                && currentTime > nextFileContentCleanup)
						{
			            	// set next time regardless of task success
		            		nextFileContentCleanup = currentTime + fileContentCleanupIntervalMillis;
							FileContentCleanup wkr = new FileContentCleanup();
							wkr.initialize(0, fileContentCleanupIntervalMillis, maxWaitSeconds);
							TaskManager.runTask(wkr, this.getTaskId(), this.getTaskName(), this);
							currentFileContentCleanupTask = wkr;
						}
						else if (currentFileContentCleanupTask != null && (currentTime >= nextFileContentCleanup 
	    					|| (nextFileContentCleanup - currentTime) < (fileContentCleanupIntervalMillis / 2)))
						// its time to extend lease on in progress file content cleanup
						{            	
		        	    // calculate the new next time, regardless of task success
		    			nextFileContentCleanup = currentTime + fileContentCleanupIntervalMillis;
		
		    			// the file content cleanup task can be extended on a another thread
		    			if (currentFileContentExtendLeaseTask == null )
		    			{
							logger.traceDetail("use currentFileContentDirectoryExtendLeaseTask to extend lease");
							FileContentCleanup exwkr = new FileContentCleanup();
				            // don't extend on the main thread currentFileContentDirectoryExtendLeaseTask set here and removed at begin of unitOfWork
				            exwkr.initializeExtendLease(currentTime, nextFileContentCleanup, currentFileContentCleanupTask);
				            TaskManager.runTask(exwkr, this.getTaskId(), this.getTaskName());
				            logger.traceDetail("<currentFileContentDirectoryExtendLeaseTask started>");
				            currentFileContentExtendLeaseTask = exwkr;			
							
		    			}
		    			else {
				            logger.traceDetail("currentFileContentDirectoryExtendLeaseTask is active, cannot extend lease");
			    			
		    			}
						}
		            }
				}
            }
            
            // When the in-memory queue has no requests but expired ids are waiting, the expired
            // slot is made due at once.
            if ((rfwque.getTotalRequestCount() == 0) && (expiredQueue.getItemCount() > 0))
            {
            	toggle.resetExpired();
            	if (islog)
            	{
            		logger.traceDetail("reset the expired toggle, zero pending request and " + expiredQueue.getItemCount() + " items in the expired queue");
            	}
            }
            
            // toggle switches to the other slot and returns the time until the earlier slot is
            // due. Slots due in 4 s and 10 s give 4000, and a slot reset to 0 gives 0.
            sleepms = toggle.toggle();
            if (sleepms > 0)
            {
                if (islog)
                {
                    logger.traceDetail("dispatcher waiting " + sleepms + " milliseconds");
                }
                if (PCH.isRunning && sleepms > 1000)
                {
	            	updatePCHMeterCounter("Pending Batches", rfwque.getBatchCount());
	            	updatePCHMeterCounter("Resolution Pending Batches", resolutionQue == null ? 0 : resolutionQue.getBatchCount());
	            	updatePCHMeterCounter("Active Worker Threads", contentQueueWorkers.size());
	        		if (expiredQueue.getCountersHaveChanged())
	        		{
	        			updatePCHMeterCounter("Expired Queue Current Items", expiredQueue.getItemCount());
	        		}
                }                
            	
            	// A positive wait below one second is raised to 1000 ms, so 250 becomes 1000,
            	// while 0 is returned unchanged.
            	if (sleepms < 1000)
            	{
            	    sleepms = 1000; // one second minimum
            	}
            }

            if (islog)
            {
                logger.traceDetail("ContentQueueDispatcher.unitOfWork returning: " + sleepms);
            }

            return sleepms;
        }
        catch (Throwable t)
        {
            // Any failure in the main body is logged and the next run is scheduled in one second.
            // The finally block still closes the call context.
            logger.error("ContentQueueDispatcher.unitOfWork threw exception, will continue", t);
            sleepms = 1000; // log error, continue, as far as we can tell...
        }
        finally {
            // closing the call context closes the database transaction
            CallState.getCallContext().close();
            if (islog)
            {
            	logger.traceDetail("ContentQueueDispatcher.unitOfWork completed in " + (System.currentTimeMillis() - cqUnitOfWorkStart) + "(ms)");
            }
        }
        // reached only after an exception
        return sleepms;
    }
    
    /**
     * Utility method to allow an Id and and optional name to both be
     * inserted for readable log messages.
     * @param id the Id of an object
     * @param name the name of an object
     * @return the formatted string.
     */
    protected String getName(Id id, String name) {
        return "ContentQueueDispatcher: " + name + " - " + id;
    }
    
    /**
     * Returns the logger that this object should use.
     * @return The logger.
     */
    protected Logger getLogger() {
        return logger;
    }

    /**
     * Notify an instance of the dispatcher that work exists and
     * it should run.
     * @param objectStoreId the object store Id
     */
    public static void notifyDispatcher(Id objectStoreId) {
        // Finds the running dispatcher for the store through TaskManager, flags pending work so
        // its normal slot is reset on the next call, and asks TaskManager to run it now. Without a
        // dispatcher for the store, only a warning is logged.
        if (logger.isDetailTraceEnabled()) {
            logger.traceDetail("notifyDispatcher " + objectStoreId);
        }
        ContentQueueDispatcher dispatcher = (ContentQueueDispatcher)TaskManager.getObjectStoreTask(objectStoreId, ContentQueueDispatcher.class);
        if (dispatcher != null) {
            // Notify of pending work
            dispatcher.notifyPendingWork();
        }
        // run it asap.
        if (dispatcher != null) {
            if (logger.isDetailTraceEnabled()) {
                logger.traceDetail("notifyDispatcher calling runTaskNow: " + dispatcher.getTaskName());
            }
            TaskManager.runTaskNow(dispatcher);
        } else {
            logger.warn("No dispatcher for ObjectStore " + objectStoreId);
        }
    }

    /**
     * Static configuration get
     */
    private static void getConfiguration() {
        // Copies the settings from the global RollFwdQueue into the statics. It is run by the
        // static initializer, on the first unitOfWork, on epoch changes and by the class-level GCD
        // listener, so values can change between two calls of unitOfWork.
        logger.traceDetail("ContentQueueDispatcher: Loading executor configuration");
        dispatcherEnabled = RollFwdQueue.getGlobalInstance().getDispatcherEnabled();
        sessionId = RollFwdQueue.getGlobalInstance().getSessionId();
        leaseExpirationSeconds = RollFwdQueue.getGlobalInstance().getLeaseExpirationSeconds();
        leaseFudgeMilliseconds = RollFwdQueue.getGlobalInstance().getLeaseFudgeMilliseconds();           
        maximumWorkerThreads = RollFwdQueue.getGlobalInstance().getMaxWorkerThreads();
        minWaitSeconds = RollFwdQueue.getGlobalInstance().getDispatchNoworkMinWait();
        maxWaitSeconds = RollFwdQueue.getGlobalInstance().getDispatchNoworkMaxWait();
        dispatcherResolvesBatches = RollFwdQueue.getGlobalInstance().getDispatcherResolvesBatches();
        maxQueueItems = RollFwdQueue.getGlobalInstance().getMaxInMemoryQueueItems();
        tempDBContentLifetime = RollFwdQueue.getGlobalInstance().getTempDBContentLifetime();
        abandonedDBContentCleanupInterval = RollFwdQueue.getGlobalInstance().getAbandonedDBContentCleanupInterval();
        tempFileLifetime = RollFwdQueue.getGlobalInstance().getTempFileLifetime();
        abandonedContentCleanupInterval =RollFwdQueue.getGlobalInstance().getAbandonedContentCleanupInterval();
        thumbnailFileLifetime = RollFwdQueue.getGlobalInstance().getThumbnailTempFileLifetime();
        abandonedThumbnailCleanupInterval = RollFwdQueue.getGlobalInstance().getAbandonedThumbnailCleanupInterval();
        selectExpiredPlan = RollFwdQueue.getGlobalInstance().getSelectExpiredPlan();
        oldStyleSelectExpiredQuery = RollFwdQueue.getGlobalInstance().getOldStyleSelectExpiredQuery();
        maxExpiredQueueItems = RollFwdQueue.getGlobalInstance().getMaxExpiredQueueItems();
        maxTimeInExpiredQueueSecs = RollFwdQueue.getGlobalInstance().getMaxTimeInExpiredQueueSecs();
        useAdvancedExpiredRowSelection = RollFwdQueue.getGlobalInstance().getUseAdvancedExpiredRowSelection();
        populateSimpleExpiredBatches = RollFwdQueue.getGlobalInstance().getPopulateSimpleExpiredBatches();
        populateSimpleBatchMaxObjectIds = RollFwdQueue.getGlobalInstance().getPopulateSimpleBatchMaxObjectIds();
        useAutoExpiredPlanSelection = RollFwdQueue.getGlobalInstance().getUseAutoExpiredPlanSelection();
        longQueryWarningMilliseconds = RollFwdQueue.getGlobalInstance().getLongQueryWarningMilliseconds();
        largeCQRowSetDetectionSeconds = RollFwdQueue.getGlobalInstance().getLargeCQRowSetDetectionSeconds();
        largeCQRowSetDetectionCount = RollFwdQueue.getGlobalInstance().getLargeCQRowSetDetectionCount();
        sortCQBatchOutSideDB = RollFwdQueue.getGlobalInstance().getSortCQBatchOutSideDB();
        queryCQCreateDateOffset = RollFwdQueue.getGlobalInstance().getQueryCQCreateDateOffset();
        automaticLeaseExtensionEnabled = RollFwdQueue.getGlobalInstance().getAutomaticLeaseExtensionEnabled();
        
        if (logger.isDetailTraceEnabled())
        {
        	StringBuffer buf = new StringBuffer("ContentQueue configuration values ");
        	buf.append("dispatcherEnabled: "+dispatcherEnabled);
        	buf.append("; sessionId: "+sessionId);
        	buf.append("; leaseExpirationSeconds: "+leaseExpirationSeconds);
        	buf.append("; leaseFudgeMilliseconds: "+leaseFudgeMilliseconds);
        	buf.append("; maximumWorkerThreads: "+maximumWorkerThreads);
        	buf.append("; minWaitSeconds: "+minWaitSeconds);
        	buf.append("; maxWaitSeconds: "+maxWaitSeconds);
        	buf.append("; dispatcherResolvesBatches: "+dispatcherResolvesBatches);
        	buf.append("; maxQueueItems: "+maxQueueItems);
        	buf.append("; tempDBContentLifetime: "+tempDBContentLifetime);
        	buf.append("; abandonedDBContentCleanupInterval: "+abandonedDBContentCleanupInterval);
        	buf.append("; tempFileLifetime: "+tempFileLifetime);
        	buf.append("; abandonedContentCleanupInterval: "+abandonedContentCleanupInterval);
        	buf.append("; thumbnailFileLifetime: "+thumbnailFileLifetime);
        	buf.append("; abandonedThumbnailCleanupInterval: "+abandonedThumbnailCleanupInterval);
        	buf.append("; selectExpiredPlan: "+selectExpiredPlan);
        	buf.append("; oldStyleSelectExpiredQuery: "+oldStyleSelectExpiredQuery);
        	buf.append("; maxExpiredQueueItems: "+maxExpiredQueueItems);
        	buf.append("; maxTimeInExpiredQueueSecs: "+maxTimeInExpiredQueueSecs);
        	buf.append("; useAdvancedExpiredRowSelection: "+useAdvancedExpiredRowSelection);
        	buf.append("; populateSimpleExpiredBatches: "+populateSimpleExpiredBatches);
        	buf.append("; populateSimpleBatchMaxObjectIds: "+populateSimpleBatchMaxObjectIds);
        	buf.append("; useAutoExpiredPlanSelection: "+useAutoExpiredPlanSelection);
        	buf.append("; longQueryWarningMilliseconds: "+longQueryWarningMilliseconds);
        	buf.append("; largeCQRowSetDetectionSeconds: "+largeCQRowSetDetectionSeconds);
        	buf.append("; largeCQRowSetDetectionCount: "+largeCQRowSetDetectionCount);
        	buf.append("; sortCQBatchOutSideDB: "+sortCQBatchOutSideDB);
        	buf.append("; queryCQCreateDateOffset: "+queryCQCreateDateOffset);
        	buf.append("; automaticLeaseExtensionEnabled: "+automaticLeaseExtensionEnabled);
        	logger.traceDetail(buf.toString());
        }
    }
    
    /**
     * add items to the batch
     * @param dbContext database context
     * @param currentSessionId current session id
     * @param selectExpired is select expired
     * @param tempExpirationSeconds temp expiration in seconds
     * @param batch roll forwark batch
     * @param expiredQueue expired queue
     * @param serialUpdate used for building SQL statement
     * @return number of records appended
     */
    private int appendToBatch(DBContext dbContext, Id currentSessionId, boolean selectExpired, 
    							long tempExpirationSeconds, RollFwdBatch batch,
    							RollFwdExpiredQueue expiredQueue, SerialUpdate serialUpdate)
    {
        // Claims rows by stamping them with the batch selector in one UPDATE, then reads them back
        // by that selector into the batch. It commits only if the read count equals the update
        // count, and returns the committed count, or 0 on any failure or empty claim.
        boolean islog = logger.isDetailTraceEnabled();
		long appendToBatchStart = 0;
        if (islog)
        {
        	logger.traceDetail("ContentQueueDispatcher.appendToBatch");
        	appendToBatchStart = System.currentTimeMillis();
        }
        // Non-null only in expired mode. selectExpiredRequests fills it, and the inefficiency
        // check after the update reads it.
        CQSelectExpiredInfo expiredInfo = null; 
		
		// set up the session Id to be used while updating the ContentQueue table
		// based on the expiration status, use the selector supplied on entry to function,
		// or obtain a new selector from the available expired rows
		Id localSessionId = currentSessionId; 
		if (selectExpired)
		{
			expiredInfo = new CQSelectExpiredInfo();
			// In expired mode, the session id matched by the claim is either an id taken from the
			// expired queue or a fresh temporary id that selectExpiredRequests has just stamped,
			// uncommitted, on expired rows in this same transaction.
			Id expiredId = selectExpiredRequests(dbContext, tempExpirationSeconds,
													expiredQueue, expiredInfo);
			if (expiredId == null)
			{
				if (islog)
				{
					logger.traceDetail("ContentQueueDispatcher.appendToBatch: selectExpiredRequests returned null Id");
				}
				// A null id means there is nothing to claim, so the method returns 0 without
				// running the claim.
				return 0;
			}
			else
			{
				localSessionId = expiredId;
				if (expiredInfo.elpms > longQueryWarningMilliseconds && logger.isSummaryTraceEnabled())
		    	{
		    		logger.traceSummary(getTaskName() + " NOTICE: long running CONTENTQUEUE expired request query (" +
		    				expiredInfo.elpms + " ms, " + expiredInfo.rowsUpdated + " rows, plan=" + expiredInfo.plan + ")");
		    	}
		    	if (expiredInfo.pushElpms > longQueryWarningMilliseconds && logger.isSummaryTraceEnabled())
		    	{
		    		logger.traceSummary(getTaskName() + " NOTICE: long running CONTENTQUEUE populate expired request query (" +
		    				expiredInfo.pushElpms + " ms, " + expiredInfo.pushRowsUpdated + " rows)");
		    	}
			}
		}
	    
        // The lease is SQL text using the database clock: current date plus getTimeSpan of the
        // configured seconds. The database computes the expiry, not this JVM.
        long expSeconds = RollFwdQueue.getGlobalInstance().getLeaseExpirationSeconds();
        // When set, the claim is committed before the read-back, and the serialization lock is
        // taken again for the read's new transaction.
        boolean commitBeforeSelect = RollFwdQueue.getGlobalInstance().getCommitUpdateBeforeSelect();        
        
		StringBuffer dtFuture = new StringBuffer(128); 
		dtFuture.append(dbContext.getCurrentDateFunction());
		dtFuture.append(" + ");
		dtFuture.append(dbContext.getTimeSpan(expSeconds));
        
        DatabaseType dbType = dbContext.getDBType();
        
        String dtCreateCompare = dbContext.getCurrentDateFunction();
        
        // A positive offset excludes recent rows: 5 gives a cutoff of now minus 5 s. A negative
        // offset becomes 1 s on DB2 and is ignored elsewhere, leaving the cutoff at now.
        if (queryCQCreateDateOffset != 0)
        {
        	long delaySeconds = queryCQCreateDateOffset;
        	
        	// a negative offset on DB2 uses a one second delay
        	if (queryCQCreateDateOffset < 0 && dbType == DatabaseType.DB2)
        	{
	        	delaySeconds = 1;
        	}
        	
        	if (delaySeconds > 0)
        	{
		        StringBuffer dtCreate = new StringBuffer(128); 
		        dtCreate.append(dbContext.getCurrentDateFunction());
		        dtCreate.append(" - ");
		        dtCreate.append(dbContext.getTimeSpan(delaySeconds));
		        dtCreateCompare = dtCreate.toString();
		        if (islog)
		        {
		        	logger.traceDetail("queryCQCreateDateOffset using " +  dtCreateCompare);
		        }
        	}
        }
        
        String qualifiedTableName = dbContext.getQualifiedDBObjectName(RollFwdQueue.getGlobalInstance().getTableName());

        // setup noLock based on database type
        StringBuffer sql = new StringBuffer(512);
        String sqlNoLock = " ";
        String db2NoLock = " ";

        // claim the rows for this batch
        sql.append("UPDATE " + qualifiedTableName);

        // Oracle and DB2 use a correlated UPDATE with alias fsq1; other databases use UPDATE ...
        // FROM. Both claim rows of the current session created before the cutoff, skipping any
        // object that has a row held by another session.
        if (dbType == DatabaseType.ORACLE || dbType == DatabaseType.DB2)
        {
	        if (dbType == DatabaseType.DB2 && serialUpdate.isDB2NolockEnabled()) 
			{
	   	         db2NoLock = " WITH UR";
			}
	        
         	sql.append(" fsq1" +
	        		" SET session_id = ?, process_attempts = process_attempts + 1, lease_expiry_date = ");
	        sql.append(dtFuture);
			sql.append(" WHERE session_id = ? AND " + dtCreateCompare + 
						" > create_date AND NOT EXISTS (SELECT 1 FROM ");
	        sql.append(qualifiedTableName);
	        sql.append(" fsq2" +
					sqlNoLock + "WHERE fsq2.object_id = fsq1.object_id AND fsq2.session_id != ?)");
        }
        else
        {
	        // The NOLOCK hint applies only to the NOT EXISTS subquery and to the later read-back,
	        // not to the rows being updated.
	        if (serialUpdate.isMSSQLNolockEnabled())                        
			{
	   	         sqlNoLock = " WITH(NOLOCK) ";
			}
	        
    		sql.append(" SET session_id = ?, process_attempts = process_attempts + 1, lease_expiry_date = ");
    		sql.append(dtFuture);
    		sql.append(" FROM ");
    		sql.append(qualifiedTableName);
    		sql.append(" fsq1" +
					" WHERE session_id = ? AND " + dtCreateCompare + 
					" > create_date AND NOT EXISTS (SELECT 1 FROM ");
    		sql.append(qualifiedTableName);
    		sql.append(" fsq2" +
					sqlNoLock + "WHERE fsq2.object_id = fsq1.object_id AND fsq2.session_id != ?)");
        }
        
        // Stays 0 unless the final commit succeeds.
        int appendCount = 0;
		DBStatement updStmt = null;
        DBResult updResults;
        int updCount;
        try 
		{
            updStmt = new DBStatement(dbContext);
			updCount = 0;
			updResults = null;
		} 
        catch (Throwable t) 
        {
        	logger.error("ContentQueueDispatcher.appendToBatch: failed to create new database update statement", t);
        	return 0;
		}
        
        long startTm = System.currentTimeMillis();
        try
        {
            // The three placeholders are bound in SQL order: the new session_id (the batch
            // selector), the session being claimed from, and the same session again for the NOT
            // EXISTS test.
            updStmt.addSQL(sql.toString());

			// in binding is the batch selector
            updStmt.addInBinding(batch.getSelectorId());           
			
			// the rows currently owned by this session id
            updStmt.addInBinding(localSessionId);
			
			// no other session may own rows of the same object
            updStmt.addInBinding(localSessionId);
			
            if (islog)
            {
                logger.traceDetail("about to execute the update statement: " + sql.toString());
            }
            updResults = updStmt.execute();
            updCount = updResults.getUpdateCount();
            
            if (logger.isModerateTraceEnabled())
			{
            	logger.traceModerate(getTaskName()+" updated " + updCount + " Content Queue rows in " + (System.currentTimeMillis() - startTm) + " ms");
			}
			if (logger.isSummaryTraceEnabled() && ((System.currentTimeMillis() - startTm) > longQueryWarningMilliseconds))
			{
				logger.traceSummary(getTaskName() + " NOTICE: long running CONTENTQUEUE request query (" +
						(System.currentTimeMillis() - startTm) + " ms, " + updCount + " rows)");
			}
			
			// are we attempting to process a selector from expired rows that has very few records?
			if (expiredInfo != null)
			{
				// Flags expired claims that yield little. With 1000 rows stamped, fewer than 40
				// claimed rows (1000/25, integer division) logs a notice.
				if (expiredInfo.rowsUpdated > 0 && logger.isSummaryTraceEnabled())
				{
					if (updCount == 0 || updCount < (expiredInfo.rowsUpdated / 25))
					{
						logger.traceSummary(getTaskName() + " NOTICE: Inefficient expired request update (plan=" +
								expiredInfo.plan + ") " + expiredInfo.rowsUpdated + " expired rows updated, " + updCount +
								" rows available for processing");
					}
				}
			}
			if (PCH.isRunning)
            {
	        	updatePCHEventCounter("Batch Update and Selection");
	        	updatePCHEventCounter("Batch Update and Selection Row", updCount);
            }                
            // Closed and nulled here so the finally block does not close it again.
            updStmt.close();
			updStmt = null;
        }
        catch (Throwable t)
        {
			// A failed claim is rolled back, which also undoes any uncommitted expired stamping
			// made in this transaction.
			logger.error("ContentQueueDispatcher.appendToBatch: failed to execute content queue update statement", t);
            updatePCHEventCounter("Batch Update Failures");
			try
			{
	            dbContext.rollbackConnection();
			}
			catch (Throwable ta)
			{
	            logger.error("ContentQueueDispatcher.appendToBatch: failed to rollback the DB Context after error", ta);
			}
			return 0;
        }
		finally 
		{
			if (updStmt != null) updStmt.close();
			if (updResults != null) updResults.close();
		}
        
        // An empty claim is committed. This keeps any expired stamping from selectExpiredRequests
        // and releases the serialization locks taken by the caller.
        if (updCount == 0)
        {
    		if (islog)
    		{
    			logger.traceDetail("updated " + updCount + " Content Queue rows, selectExpired=" + selectExpired);
    		}
			try
			{
				dbContext.commitConnection();
			}
			catch (Throwable t)
			{
				logger.error("failed to commit the DB Context after updating zero rows", t);
			}
			if (islog)
			{
				logger.traceDetail("ContentQueueDispatcher.appendToBatch: zero rows updated in " + 
				(System.currentTimeMillis() - appendToBatchStart) + "(ms), returning");
			}
			
    		return 0;
        }

        if (islog)
        {
        	logger.traceDetail("ContentQueueDispatcher.appendToBatch: updated " + updCount + 
        						" Content Queue rows in " + (System.currentTimeMillis() - appendToBatchStart) + 
        						"(ms), selectExpired=" + selectExpired);
        }
		
		// optionally commit the update before selecting the rows
		if (commitBeforeSelect)
		{
			// Committing ends the transaction and releases its locks, so the same serialization
			// lock is taken again before the read-back. A failure here returns 0.
			try
			{
				dbContext.commitConnection();

				if (selectExpired)
				{
	    	    	// always set the global lock on expired processor
	                serialUpdate.setGlobalLock(dbContext);
				}
				else
				{
					// set the instance lock
					serialUpdate.setInstanceLock(dbContext);			
				}
			}
			catch (Throwable t)
			{
				logger.error("ContentQueueDispatcher.appendToBatch: failed to commit the DB Context after updating GT 0 rows", t);
				return 0;
			}
		}

		startTm = System.currentTimeMillis();
		// the select statement...

		StringBuffer sel = new StringBuffer(512);
		
		// The column order fixes the result indexes 0 to 10 read in the loop below.
		sel.append("SELECT seqnum_identity, object_id, object_class_id, element_sequence_number, command_type, ");
		sel.append("source_object_id, storage_area_id, content_size, serialized_data, process_attempts, lease_expiry_date FROM ");
		sel.append(qualifiedTableName);
		sel.append(sqlNoLock + "WHERE session_id = ?");
		// Ordering by object_id then seqnum_identity keeps an object's rows together in sequence
		// order, unless sorting is moved to RollFwdBatch.sortItems.
		if (!sortCQBatchOutSideDB)
		{
			sel.append(" order by object_id, seqnum_identity");
		}
		// On DB2 with no-lock enabled, WITH UR ends the statement; elsewhere a single space is
		// appended.
		sel.append(db2NoLock);
		
		DBStatement selStmt = null;
        boolean commitFlag;
        DBResult selResults;
        try 
		{
            selStmt = new DBStatement(dbContext);
			commitFlag = false;
			selResults = null;
        } 
	    catch (Throwable t) 
	    {
            logger.error("failed to create new database select statement", t);
            try 
			{
				dbContext.rollbackConnection();
			}
            catch (Throwable ta) 
            {
				logger.error("failed to rollback the DB Context after error", ta);
			}
        	return 0;
        }

        try 
		{
            selStmt.addSQL(sel.toString());
            
			// first we select the rows we updated.
			// this in binding is the selector we put on the rows we updated
            selStmt.addInBinding(batch.getSelectorId());
			
            if (islog)
            {
                logger.traceDetail("ContentQueueDispatcher.appendToBatch: about to execute select statement");
            }
            selResults = selStmt.execute();
			
			if (logger.isModerateTraceEnabled())
			{
				logger.traceModerate("ContentQueueDispatcher.appendToBatch-" + getTaskName() + ": selected content queue rows after update in " 
						+ (System.currentTimeMillis() - startTm) + "(ms)");
			}
			
            // scroll through the final selection
            startTm = System.currentTimeMillis();                     
            if (islog)
            {
                logger.traceDetail("processing the result set");
            }
			int selCount = 0;
			// Each row read is added to the batch. process_attempts already includes the increment
			// made by the claim.
			while (selResults.nextRow())
			{
				++selCount;
				long seqno = selResults.getLong(0);
				Id objectId = selResults.getId(1);
				Id objectClassId = selResults.getId(2);
				int ceseqno = selResults.getInt(3);
				int commandType = selResults.getInt(4);
				
				Id sourceObjectId = selResults.getId(5);
				Id storageAreaId = selResults.getId(6);
				double contentSize = selResults.getDouble(7);
				
				byte[] serializedData = selResults.getBytes(8);
				
				int processAttempts = selResults.getInt(9);

				// add it to the selection
				batch.add(seqno, objectId, objectClassId, ceseqno, commandType, sourceObjectId,
						        storageAreaId, contentSize, serializedData, processAttempts);
				if (islog && selectExpired)
				{
				    // The lease date in column 10 is read only for the expired-mode trace.
				    Date dt = selResults.getDate(10);
				    logger.traceDetail("expired request selected (" + selCount + ") batchSeq=" + batch.getBatchSeqNo());
				    logger.traceDetail("seqno="+seqno+", command="+commandType+", object_id="+objectId+",lease_expiry_date="+dt);
				}
			}
			
			if (sortCQBatchOutSideDB)
			{
				batch.sortItems(logger);
			}

			if (logger.isModerateTraceEnabled())
			{
				logger.traceModerate("ContentQueueDispatcher.appendToBatch-" + getTaskName() + ": processed " + selCount + " content queue rows after update in " 
						+ (System.currentTimeMillis() - startTm) + "(ms)");
			}
            startTm = System.currentTimeMillis();
			
            // The counts must match for the claim to stand. 50 updated but 48 read marks the batch
            // invalid and rolls back, returning those rows to their previous session.
            if (selCount != updCount)
            {
                // if they don't match, mark batch as invalid; release handle & rollback
                logger.warn("the number of rows selected doesn't match the number updated " + selCount + " vs " + updCount);
				batch.markInvalid();
				commitFlag = false;
            }            
            else
			{
				if (islog)
				{
					logger.traceDetail("selected proper number of rows after update (" + selCount + ")");
				}
                commitFlag = true;
            }         
		} 
		catch (Throwable t)
		{
            logger.error("select after update failed", t);
            updatePCHEventCounter("Batch Selection Failures");
			// rollback before we release the statement...
			commitFlag = false;
			batch.markInvalid();
		}
        finally 
		{
			if (selStmt != null) selStmt.close();
			if (islog)
			{
				if (commitFlag)
				{
					logger.traceDetail("about to commit DB Context");
				}
				else
				{
					logger.traceDetail("about to rollback DB Context");
				}
			}
	        try
	        {
	        	// appendCount is set only after a successful commit. A failed commit or rollback
	        	// invalidates the batch and leaves the result at 0.
	        	if (commitFlag)
	        	{
					dbContext.commitConnection();
					if (logger.isModerateTraceEnabled())
					{
						logger.traceModerate(getTaskName() + " commit content queue update ("
								+ (System.currentTimeMillis() - startTm) + " ms)");
					}
					appendCount = updCount;
				}
				else
				{
					dbContext.rollbackConnection();
				}
	        }
	        catch (Throwable ta)
	        {
	                logger.error("failed to commit/rollback the DB Context", ta);
					batch.markInvalid();
	        }
		}
        if (islog)
        {
        	logger.traceDetail("ContentQueueDispatcher.appendToBatch: completed in " + 
        						(System.currentTimeMillis() - appendToBatchStart) + 
        						"(ms).  Returning append count = " + appendCount);
        }
		return appendCount;
	}	
	
	/**
	 * Iterates through running workers, and extends lease for those whose batch lease should be extended. 
	 * @param workers linked list of content queue worker objects. 
	 * @param serialUpdate locking strategy
	 */
	private void extendLeaseForBatches(LinkedList workers, SerialUpdate serialUpdate)
	{
		// Checks each tracked worker that is still running and asks for an extension. A failed
		// extension is not recorded; it is simply tried again on a later unitOfWork while the
		// worker runs.
		Iterator it = workers.iterator();
		while (it.hasNext())
		{
			ContentQueueWorker wkr = (ContentQueueWorker)it.next();
			if (!wkr.hasEnded() && wkr.shouldExtendLease())
			{
				RollFwdBatch batch = wkr.getBatch();
				if (batch != null)
				{
                    if (logger.isDetailTraceEnabled())
                    {
                    	logger.traceDetail("ContentQueue.extendLeaseForBatch: Attempting to extend lease for in-progress batch " + batch.getBatchSeqNo() + " from dispatcher thread.");
                    }

					// retry attempt to extend the lease at this time, we can keep retrying until worker finishes, or we succeed
					extendLeaseForBatch(batch, serialUpdate);
				}
			}
		}
	}

	/**
	 * Attempts to extend the lease on all rows of a given batch.  The sql update is always committed
	 * as soon as it completes, before updating the in-memory lease for the batch.
	 * 
	 * @param batch	the RollFwdBatch that contains Content Queue items to be processed
	 * @param serialUpdate locking strategy, may be null
	 * @return true, when the lease is extended; false otherwise
	 */
	public boolean extendLeaseForBatch(RollFwdBatch batch, SerialUpdate serialUpdate)
	{
        // Uses its own connection and transaction, separate from the claiming transaction. Returns
        // true only when both the database lease and the batch's in-memory lease moved forward.
        boolean islog = logger.isDetailTraceEnabled();
        
		// first, check if lease extension is even enabled...
		if (!isLeaseExtensionEnabled())
		{
			return false;
		}
		
		// only one worker can attempt to extend lease for given dispatch batch at a time
		// if we can't acquire semaphore then lease already being extended, return false
		if (!batch.acquireExtendLeaseSemaphore())
		{
		    if (islog)
            {
		    	logger.traceDetail("ContentQueue.extendLeaseForBatch not run for batch " + batch.getBatchSeqNo() + 
		    						" since another thread is already attempting to extend lease");
            }
			return false;
		}
		
		// From here the semaphore is held. The finally block releases it on every path, including
		// the early return for a missing connection.
		long extendLeaseForBatchStart = System.currentTimeMillis();
		long startTm = System.currentTimeMillis();
		DBStatement updStmt = null;
		DBContext dbContext  = null;
        int updCount = 0;
        DBResult updResults = null;
		boolean leaseExtended=false;
		
		try
		{	
			// Used to determine how many more seconds to reset lease expiration
	        long expSeconds = RollFwdQueue.getGlobalInstance().getLeaseExpirationSeconds();
	        dbContext = getDBConnection(getTaskId(), getTaskName());	        

	        if (dbContext == null)
	        {
	        	EngineRuntimeException eex = new EngineRuntimeException(ExceptionCode.E_DATABASE_ERROR);
	        	logger.error("ContentQueue.extendLeaseForBatch: failed to obtain database connection, unable to extend lease for roll forward batch " + batch.getBatchSeqNo() +
	        				" using batch selector " + batch.getSelectorId() + 
	        				".  Elapsed time=" + (System.currentTimeMillis() - extendLeaseForBatchStart) + "(ms)", eex);
	        	return false;
	        }	        
	        
            dbContext.setAutoCommit(false);
            
			// The delete lock is taken only when a SerialUpdate is passed and its delete lock is
			// enabled.
			if (serialUpdate != null)
			{
				// the global delete lock is simply a select for update that's not committed.
				if  (serialUpdate.isDeleteLockEnabled())
				{
					if (islog)
		            {
						logger.traceDetail("ContentQueue.extendLeaseForBatch: calling SerialUpdate.setDeleteLock");
		            }
					serialUpdate.setDeleteLock(dbContext);
				}
			}
			
			StringBuffer dtFuture = new StringBuffer(128); 
			dtFuture.append(dbContext.getCurrentDateFunction());
			dtFuture.append(" + ");
			dtFuture.append(dbContext.getTimeSpan(expSeconds));
			
	        String qualifiedTableName = dbContext.getQualifiedDBObjectName(RollFwdQueue.getGlobalInstance().getTableName());
	
	        // build the sql update statement
	        StringBuffer sql = new StringBuffer(512);
	        // Renews every row still carrying the batch selector, setting the lease to the
	        // database's current date plus the configured seconds.
	        sql.append("UPDATE " + qualifiedTableName);
	        sql.append(" SET lease_expiry_date = ");
	        sql.append(dtFuture);
	        sql.append(" WHERE session_id = ?");

	    	updStmt = new DBStatement(dbContext);
            updStmt.addSQL(sql.toString());

            // the batch selector
            updStmt.addInBinding(batch.getSelectorId());

            if (islog)
            {
                logger.traceDetail("ContentQueue.extendLeaseForBatch: about to execute the lease extension update statement: " + sql.toString());
            }
            
            updResults = updStmt.execute();
            updCount = updResults.getUpdateCount();

            long updateTimeMillis = System.currentTimeMillis() - startTm;
			if (logger.isModerateTraceEnabled())
			{            
				logger.traceModerate("ContentQueue.extendLeaseForBatch: updated " + updCount + " Content Queue rows in " 
										+ updateTimeMillis + " ms to extend lease.");
			}
			if (logger.isSummaryTraceEnabled() && updateTimeMillis > longQueryWarningMilliseconds)
			{
				logger.traceSummary("ContentQueue.extendLeaseForBatch: NOTICE: long running CONTENTQUEUE update to extend lease (" +
										updateTimeMillis + " ms, " + updCount + " rows)");
			}

			// All or nothing: with 20 rows added to the batch and 19 updated, the extension is
			// rolled back, since the missing row may now be held under another session.
			if (updCount != batch.getAddedCount())
			{
				if (logger.isModerateTraceEnabled())
				{									
					logger.traceModerate("ContentQueue.extendLeaseForBatch: did not update all the rows for batch.  " +
											updCount + " out of " + batch.getAddedCount() + " rows were updated.  " +
											"Lease may have expired allowing some of these rows to be claimed by different worker.  " + 
											"Rolling back lease extension attempt.");
				}
				leaseExtended = false;
				dbContext.rollbackConnection();
			}
			else
			{
				// commit the update immediately, before updating the in-memory lease
				dbContext.commitConnection();
				
				// The in-memory lease is the configured length minus the update's duration: 300 s
				// and a 1200 ms update give 298800 ms, accepted when leaseFudgeMilliseconds is
				// 5000. If the remainder is at or below the fudge, the database rows stay extended
				// but false is returned.
				long leaseExpirationMillis = (expSeconds * 1000) - updateTimeMillis;
				if (leaseExpirationMillis > leaseFudgeMilliseconds)
				{
		            batch.updateLease(leaseExpirationMillis);
					leaseExtended = true;
				}
				else
				{
					// log warning here, since worker may be forced into returning ASAP if lease cannot be extended
					logger.warn("ContentQueue.extendLeaseForBatch: Unable to extend in-memory lease for batch " + batch.getBatchSeqNo() + 
									", although database lease was updated.  The remaining time before batch expires (" +
									leaseExpirationMillis + " ms) is less than the minimum time allowed to resolve the batch (" + 
									leaseFudgeMilliseconds + " ms)");
					leaseExtended = false;
				}				
			}
		} 
        catch (Throwable t)
        {
			logger.error("ContentQueue.extendLeaseForBatch: failed to execute content queue update statement", t);
			leaseExtended = false;
			if (dbContext != null)
			{
				try
				{
		            dbContext.rollbackConnection();
				}
				catch (Throwable ta)
				{
		            logger.error("ContentQueue.extendLeaseForBatch: failed to rollback the DB Context after error", ta);
				}
			}
        }
		finally {
			batch.releaseExtendLeaseSemaphore();
			
			if (updStmt != null)
			{
				try
				{
					updStmt.close();
					updStmt = null;
				}
				catch (Exception e)
				{
					logger.error("ContentQueue.extendLeaseForBatch: failed to close update statement.", e);
				}
			}
			
			if (updResults != null)
			{
				try
				{
					updResults.close();
					updResults = null;
				}
				catch (Exception e)
				{
					logger.error("ContentQueue.extendLeaseForBatch: failed to close update results.", e);
				}
			}

			if (dbContext != null)
			{
				try
				{
					dbContext.close();
					dbContext = null;
				}
				catch (Exception e)
				{
					logger.error("ContentQueue.extendLeaseForBatch: failed to close dbContext.", e);
				}
			}
		}

        // Outcomes feed PCH counters; the affected-row count is recorded only on success.
        if (leaseExtended)
        {
        	updatePCHEventCounter("Batch Lease Extension");
        	updatePCHEventCounter("Batch Lease Extension Affected Rows", updCount);
        }
        else
        {
        	updatePCHEventCounter("Batch Lease Extension Failures");
        }
        if (islog)
        {
			logger.traceDetail("ContentQueue.extendLeaseForBatch: completed in " +
								(System.currentTimeMillis() - extendLeaseForBatchStart) +
								"(ms)");
        }
		return leaseExtended;
	}
	
	/**
	 * query property that indicates whether automatic lease extension feature is enabled for this server. 
	 * queries two properties, one that just enables or disables the feature, the other checks if server is
	 * in object store site unless lease extension across sites is allowed.
	 * @return true, when lease extension is enabled; false if lease extension is not supported for this object store.
	 */
	public boolean isLeaseExtensionEnabled()
	{
		// Checks the feature flag first, then the site rule. The answer can change after a reload,
		// since automaticLeaseExtensionEnabled is static and reloaded.
		if (!automaticLeaseExtensionEnabled)
		{
		    if (logger.isDetailTraceEnabled())
		    {
		    	logger.traceDetail("ContentQueue.extendLeaseForBatch not enabled.");
		    }
			return false;
		}

	    if (!automaticLeaseExtensionAcrossSites && !runningInObjectStoreSite)
	    {
		    if (logger.isDetailTraceEnabled())
		    {
		    	logger.traceDetail("ContentQueue.extendLeaseForBatch not enabled when server is in different site from object store.");
		    }
			return false;
	    }	    
		return true;
	}
	
	/**
	 * Selects ContentQueue Rows that have expired. 
	 * 
	 * Takes a session id from the in-memory expired queue when available, otherwise
	 * updates up to the configured batch size of expired rows with a new temporary session id.
	 * 
	 * @param dbContext database context
	 * @param tempExpirationSeconds temp expiration in seconds
	 * @param expiredQueue in-memory expired queue
	 * @param expiredInfo receives the state of the select expired query
	 * @return common selector, or null when no rows were selected
	 */
	private Id selectExpiredRequests(DBContext dbContext, long tempExpirationSeconds, 
										RollFwdExpiredQueue expiredQueue,
										CQSelectExpiredInfo expiredInfo)
	{
        // Returns a session id for appendToBatch to claim from: an id from the in-memory expired
        // queue if one is waiting, or else a new random id stamped, uncommitted, on up to about
        // batchSize expired rows chosen by a plan. null means nothing was stamped or the update
        // failed.
        boolean islog = logger.isDetailTraceEnabled();
        if (islog)
        {
        	logger.traceDetail("ContentQueueDispatcher.selectExpiredRequests");
        }
        
        // temporary session id used to mark the expired rows
		Id tempId = Id.createId();
        if (islog)
        {
        	logger.traceDetail("temp sessionId=" + tempId + " tempExpirationSeconds=" + tempExpirationSeconds);
        }

		// pick up to how many rows in this pass?
		int batchSize = RollFwdQueue.getGlobalInstance().getExpiredBatchSelectionSize();
		
		// local tgt table...
		String qualifiedTableName = dbContext.getQualifiedDBObjectName(RollFwdQueue.getGlobalInstance().getTableName());
		
		DatabaseType dbType = dbContext.getDBType();

		// pass through the queue first
        Id expiredSessionId = expiredQueue.nextItem();
        // A queued id is returned before any SQL is built or run, and expiredInfo records only
        // that it came from the queue.
        if (expiredSessionId != null)
        {
            if (islog)
            {
            	logger.traceDetail("return expired sessionId from expired queue: " + expiredSessionId);
            }
            expiredInfo.setIdFromQueue();
            return expiredSessionId;
        }
        
		// add up to a quarter of the batch size at random
        batchSize += System.currentTimeMillis() % (batchSize / 4);
		// Adds up to a quarter at random: batchSize 400 gains currentTimeMillis % 100, giving 400
		// to 499.
		if (islog)
        {
        	logger.traceDetail("randomized batchSize=" + batchSize);
        }
		
		// pick one of four plans at random
		long plan = System.currentTimeMillis() % 4;
		// the plan can be overridden by configuration
		if (selectExpiredPlan >= 0)
		{
			// A configured plan wins even when a database branch below has no case for it; such
			// values fall to that branch's final else. Without one, the clock picks 0 to 3, unless
			// auto selection maps Oracle and DB2 to 0 and SQL Server to 4.
			plan = selectExpiredPlan;
		}
		else if (useAutoExpiredPlanSelection) // if they are not specifying a plan,
		{									  // pick a plan by database type.
			if (dbType == DatabaseType.ORACLE)
			{
				plan = 0;
			}
			else if (dbType == DatabaseType.DB2)
			{
				plan = 0;
			}
			else if (dbType == DatabaseType.MSSQL)
			{
				plan = 4;
			}
		}
		if (islog)
        {
        	logger.traceDetail("expired query plan=" + plan);
        }

        // build the SQL Expression to set the temporary lease 
		StringBuffer dtFuture = new StringBuffer(128); 
		dtFuture.append(dbContext.getCurrentDateFunction());
		dtFuture.append(" + ");
		dtFuture.append(dbContext.getTimeSpan(tempExpirationSeconds));
		
        String dtNow = dbContext.getCurrentDateFunction();		
		
		long startTm = System.currentTimeMillis();
        StringBuffer sql = new StringBuffer(512);
        sql.append("UPDATE " + qualifiedTableName);
		sql.append(" SET session_id = ?, lease_expiry_date = " + dtFuture);
		
    	// Extra lease test on the outer UPDATE after the row-limiting subquery. It is used on SQL
    	// Server and on Oracle except plans 0 and 3; DB2 statements do not use it. The old-style
    	// option drops it.
    	String append = " AND lease_expiry_date < " + dtNow;
    	if (oldStyleSelectExpiredQuery)
    	{
    		append = "";
    	}
    	
    	// Marks plans whose stamped rows may be widened by populateExpiredBatch.
    	boolean simplePlan = false;
		if (dbType == DatabaseType.MSSQL)
		{
			String noLock = " ";
			if (serialUpdate.isMSSQLNolockEnabled()) 
			{
				noLock = " WITH(NOLOCK) ";
			}
			
			// SQL Server limits the candidate set with TOP inside an IN subquery. Plans 0 to 2
			// order it, plan 4 leaves the order to the server, and any other value orders by
			// seqnum_identity descending.
			sql.append(" WHERE seqnum_identity IN (SELECT TOP " + batchSize);
			sql.append(" seqnum_identity FROM " + qualifiedTableName);
			sql.append(noLock + "WHERE lease_expiry_date < " + dtNow);
			if (plan == 0)
			{
				// ascending query by object_id
				sql.append(" ORDER BY object_id)" + append);
			}
			else if (plan == 1)
			{
				// descending query by object_id
				sql.append(" ORDER BY object_id DESC)" + append);
			}
			else if (plan == 2)
			{
				// ascending query by sequnum_identity
				sql.append(" ORDER BY seqnum_identity)" + append);
			}
			else if (plan == 4)
			{
				simplePlan = true;
				sql.append(")" + append);
			}
			else
			{
				// descending query by sequnum_identity
				sql.append(" ORDER BY seqnum_identity DESC)" + append);
			}
		}
		else if (dbType == DatabaseType.ORACLE)
		{
			// Plans 0 and 3 limit with ROWNUM directly on the UPDATE, so no ordering is applied.
			if (plan == 0 || plan == 3)
			{
				simplePlan = true;
				sql.append(" WHERE lease_expiry_date < " + dtNow);
				sql.append(" AND ROWNUM <= " + batchSize);
			}
			else if (plan == 1)
			{
				// query by seqnum rank for batchsize
				sql.append(" WHERE seqnum_identity IN ");
				sql.append("(SELECT seqnum_identity FROM ");
				// When ranks are unique, rn < 400 stamps at most 399 rows.
				sql.append("(SELECT seqnum_identity, rank() over (order by seqnum_identity) rn");
				sql.append(" FROM " + qualifiedTableName);        			
				sql.append(" WHERE lease_expiry_date < " + dtNow + ") WHERE rn < " + batchSize + ")" + append);
			}
			else if (plan == 4)
			{
				sql.append(" WHERE seqnum_identity IN ");
				sql.append("(SELECT seqnum_identity FROM ");
				sql.append("(SELECT seqnum_identity ");
				sql.append(" FROM " + qualifiedTableName);        			
				sql.append(" WHERE lease_expiry_date < " + dtNow + ") WHERE rownum < " + batchSize + ")" + append);
			}
			else if (plan == 5)
			{
				sql.append(" WHERE seqnum_identity IN ");
				sql.append("(SELECT seqnum_identity FROM ");
				sql.append("(SELECT seqnum_identity ");
				sql.append(" FROM " + qualifiedTableName);        			
				sql.append(" WHERE lease_expiry_date < " + dtNow + " ORDER BY seqnum_identity) WHERE rownum < " + batchSize + ")" + append);
			}
			else if (plan == 6)
			{
				sql.append(" WHERE seqnum_identity IN ");
				sql.append("(SELECT seqnum_identity FROM ");
				sql.append("(SELECT seqnum_identity ");
				sql.append(" FROM " + qualifiedTableName);        			
				sql.append(" WHERE lease_expiry_date < " + dtNow + " ORDER BY object_id) WHERE rownum < " + batchSize + ")" + append);
			}
			else 
			{
				// query by object_id rank for batchsize
				sql.append(" WHERE seqnum_identity IN ");
				sql.append("(SELECT seqnum_identity FROM ");
				sql.append("(SELECT seqnum_identity, rank() over (order by object_id) rn");
				sql.append(" FROM " + qualifiedTableName);        			
				// Ranking by object_id gives one object's rows a shared rank. They are included or
				// excluded together, and the row count may exceed batchSize - 1.
				sql.append(" WHERE lease_expiry_date < " + dtNow + ") WHERE rn < " + batchSize + ")" + append);
			}
		}
		else if (dbType == DatabaseType.DB2)
		{            
			// DB2 for z/OS ignores the plan and the extra lease test, uses a FETCH FIRST subquery,
			// and is never marked simple.
			if (dbContext.getDBModel().equals(DatabaseModel.DB2zOS))
			{
			    if (islog)
			    {
			    	logger.traceDetail("DB2 for z/OS - select expired w/o limit on result set size");
			    }
				sql = new StringBuffer(512);
				sql.append("UPDATE " + qualifiedTableName);
				sql.append(" SET session_id = ?, lease_expiry_date = " + dtFuture);					
				sql.append(" WHERE seqnum_identity IN (SELECT ");
				sql.append(" seqnum_identity FROM " + qualifiedTableName);           			
				sql.append(" WHERE lease_expiry_date < " + dtNow);    
				sql.append(" FETCH FIRST " + batchSize + " ROWS ONLY)");
			}			
			else if (plan == 0 || plan == 1)
			{
				// Plans 0 and 1 update a FETCH FIRST fullselect without ordering and count as
				// simple. Plans 2 and 4 order the fullselect by seqnum_identity or
				// lease_expiry_date, and other values order it by object_id.
				simplePlan = true;
				sql = new StringBuffer(512);
				sql.append("UPDATE (SELECT lease_expiry_date, session_id FROM ");
				sql.append(qualifiedTableName);
				sql.append(" WHERE lease_expiry_date < " + dtNow + " FETCH FIRST " + batchSize + " ROWS ONLY) ");
				sql.append(" SET session_id = ?, lease_expiry_date = " + dtFuture);
			}
			else if (plan == 2)
			{
				sql = new StringBuffer(512);
				sql.append("UPDATE (SELECT lease_expiry_date, seqnum_identity, session_id FROM ");
				sql.append(qualifiedTableName);
				sql.append(" WHERE lease_expiry_date < " + dtNow + " ORDER BY seqnum_identity FETCH FIRST " + batchSize + " ROWS ONLY) ");
				sql.append(" SET session_id = ?, lease_expiry_date = " + dtFuture);
			}
			else if (plan == 4)
			{
				sql = new StringBuffer(512);
				sql.append("UPDATE (SELECT lease_expiry_date, session_id FROM ");
				sql.append(qualifiedTableName);
				sql.append(" WHERE lease_expiry_date < " + dtNow + " ORDER BY lease_expiry_date FETCH FIRST " + batchSize + " ROWS ONLY) ");
				sql.append(" SET session_id = ?, lease_expiry_date = " + dtFuture);
			}
			else
			{
				sql = new StringBuffer(512);
				sql.append("UPDATE (SELECT lease_expiry_date, session_id, object_id FROM ");
				sql.append(qualifiedTableName);
				sql.append(" WHERE lease_expiry_date < " + dtNow + " ORDER BY object_id FETCH FIRST " + batchSize + " ROWS ONLY) ");
				sql.append(" SET session_id = ?, lease_expiry_date = " + dtFuture);
			}
		}

		String sqltxt = sql.toString();
		if (islog)
        {
            logger.traceDetail("SQL: " + sqltxt);
        }
		
		DBStatement updStmt = null;
        DBResult updResults = null;
        int updCount = 0;
        boolean rollbackNeeded;
        try 
		{
            updStmt = new DBStatement(dbContext);
			rollbackNeeded = false;
		} 
        catch (Throwable t) 
        {
        	logger.error("failed to create new database update statement", t);
        	return null;
		}
        
		// now update the selected set to our temp session id...
        try 
		{
            updStmt.addSQL(sqltxt);
            // The single placeholder is the temporary session id set on the stamped rows.
            updStmt.addInBinding(tempId);
            updResults = updStmt.execute();
            
            updCount = updResults.getUpdateCount();
			if (logger.isModerateTraceEnabled())
			{					
				logger.traceModerate(getTaskName() + " updated " + updCount + " expired Content Queue rows (plan=" + plan + ") in " + (System.currentTimeMillis() - startTm) + " ms");
			}
            expiredInfo.set(updCount, System.currentTimeMillis() - startTm, plan);

			// An empty stamp is rolled back in the finally block. A non-empty one is left
			// uncommitted for appendToBatch's transaction to decide.
			if (updCount == 0)
			{
				rollbackNeeded = true;
			}
			if (PCH.isRunning)
            {
	        	updatePCHEventCounter("Expired Batch Updates");
	        	updatePCHEventCounter("Expired Batch Update Rows", updCount);
            }                
            updStmt.close();
			updStmt = null;
			
			// if populating simple batches do it now...
			if (updCount > 0 && populateSimpleExpiredBatches && simplePlan)
			{
				startTm = System.currentTimeMillis();
				// Any failure here, wrapped as a database error by populateExpiredBatch, lands in
				// the catch below, which rolls back and returns null.
				int pushRows=populateExpiredBatch(dbContext, qualifiedTableName, 
	                                                tempId, dtNow, dtFuture.toString());			
	            expiredInfo.setPush(pushRows, System.currentTimeMillis() - startTm);
			}
        }
        catch (Throwable t)
        {
			logger.error("failed to execute expired content queue update statement", t);
            updatePCHEventCounter("Expired Batch Update Failures");
			try
			{
	            dbContext.rollbackConnection();
			}
			catch (Throwable ta)
			{
	            logger.error("failed to rollback the DB Context after error", ta);
			}
			// Clearing the flag stops the finally block from rolling back a second time.
			rollbackNeeded = false; // rollback done already
        	return null;
        }
		finally {
			if (updStmt != null) updStmt.close();
			if (updResults != null) updResults.close();
			// if there was nothing to select, roll back the select transaction
			if (rollbackNeeded)
            {
				try
				{
		            dbContext.rollbackConnection();
					logger.traceDetail("performed Rollback after updating " + updCount + " rows");
				}
				catch (Throwable ta)
				{
		            logger.error("failed to rollback the DB Context", ta);
				}
			}
		}
		if (updCount > 0)
		{
			return tempId;
		}
		return null;
	}
	

	/**
	 * Update all the content queue rows in the database that have the same 
	 * object Id as those that were marked as expired.
	 * 
	 * @param dbContext database context
	 * @param qualifiedTableName content queue table name
	 * @param tempId temporary session id of the expired rows
	 * @param dtNow current date expression
	 * @param dtFuture lease expiration expression
	 * @return number of additional rows updated
	 */
	private int populateExpiredBatch(DBContext dbContext, String qualifiedTableName, Id tempId, String dtNow, String dtFuture)
	{
        // Reads the object ids of rows just stamped with tempId. It then stamps other expired rows
        // of those objects, not already carrying tempId, with the same id and lease, so an expired
        // object's rows are worked together. Returns the added row count; database failures are
        // rethrown as DB_ERROR.
        boolean islog = logger.isDetailTraceEnabled();
        if (islog)
        {
        	logger.traceDetail(getTaskName() + " populateExpiredBatch, tempId: " + tempId);
        }

		// setup noLock based on database type
        String sqlNoLock = " ";
        String db2NoLock = " ";
        
		// Hints are added only when both the SerialUpdate switch and the matching database type
		// apply.
		if (serialUpdate.isMSSQLNolockEnabled() && 
			dbContext.getDBType() == DatabaseType.MSSQL) 
		{
			sqlNoLock = " WITH(NOLOCK) ";
		}
		if (serialUpdate.isDB2NolockEnabled() && 
			dbContext.getDBType() == DatabaseType.DB2) 
		{
			db2NoLock = " WITH UR";
		}
		
		StringBuffer sqlSelect = new StringBuffer(512);
        sqlSelect.append("SELECT object_id FROM ");
        sqlSelect.append(qualifiedTableName);
        sqlSelect.append(sqlNoLock + "WHERE session_id = ?" + db2NoLock);

        StringBuffer sqlUpdate = new StringBuffer(512);
        sqlUpdate.append("UPDATE ");
        sqlUpdate.append(qualifiedTableName);
        sqlUpdate.append(" SET session_id = ?, lease_expiry_date = " + dtFuture);
        // The IN list starts with one placeholder; the loop below adds the rest.
        sqlUpdate.append(" WHERE object_id IN(?");
        
		DBStatement selectStmt = null;
		DBStatement updateStmt = null;
        try
        {
    		// Map keys deduplicate object ids; the values are unused.
    		HashMap objectIdMap = new HashMap();
    		
        	int selectCount = 0;
        	
			long startTm = System.currentTimeMillis();
			if (islog)
	        {
	            logger.traceDetail("SQL: " + selectStmt);
	        }
        	selectStmt = new DBStatement(dbContext);
            selectStmt.addSQL(sqlSelect.toString());
            selectStmt.addInBinding(tempId);
            
            DBResult selectResult = selectStmt.execute();
            if (islog)
            {
                logger.traceDetail("executed select in " + (System.currentTimeMillis() - startTm) + " ms");
            }

            while (selectResult.nextRow())
            {
                Id object_id = selectResult.getId(0);
    			++selectCount;
    			objectIdMap.put(object_id, null);
    			if (islog)
                {
    				logger.traceDetail("add object_id: " + object_id + " to objectIdMap");
                }
    		}
            
    	
    		Set objectIdSet = objectIdMap.keySet();
    		int uniqueObjectIdCount = objectIdSet.size();
    		if (islog)
            {
                logger.traceDetail(uniqueObjectIdCount + " unique object_id's selected");
            }
    		
    		if (uniqueObjectIdCount < 1) 
    		{
    			// unexpected, since the expired rows were just marked with this session id
    			if (islog)
                {
    				logger.traceDetail("selected 0 rows, unexpected, not performing update");
                }
    			return 0;
    		}
    		
    		// Caps the IN list: 250 distinct ids with a cap of 100 bind 100, while a cap of 0 or
    		// less leaves all 250.
    		if ((uniqueObjectIdCount > populateSimpleBatchMaxObjectIds) && (populateSimpleBatchMaxObjectIds > 0))
    		{
    			uniqueObjectIdCount = (int)populateSimpleBatchMaxObjectIds;
    			if (islog)
                {
    				logger.traceDetail("limiting unique object ids to: " + uniqueObjectIdCount);
                }
    		}
    		// Starts at 1 because the first placeholder is already present, giving exactly
    		// uniqueObjectIdCount placeholders.
    		for (int ii = 1; ii < uniqueObjectIdCount; ii++)
    		{
    			sqlUpdate.append(",?");
    		}
    		// this could return 0 since another thread could grab some
            sqlUpdate.append(") AND session_id != ? AND lease_expiry_date < " + dtNow);

            if (islog)
            {
                logger.traceDetail("SQL: " + sqlUpdate);
            }
    		
        	updateStmt = new DBStatement(dbContext);
            updateStmt.addSQL(sqlUpdate.toString());
            // Bindings follow placeholder order: tempId for SET, then the object ids, then tempId
            // for session_id != ?.
            updateStmt.addInBinding(tempId);
            
            Iterator it = objectIdSet.iterator();
    		int bindCount = 0;
    		while (it.hasNext())
            {
    			Id object_id = (Id)it.next();
    			updateStmt.addInBinding(object_id);
    			++bindCount;
    			// Stops at the cap; which ids make the cut depends on HashMap iteration order.
    			if (bindCount == uniqueObjectIdCount)
    				break;
    		}
    		updateStmt.addInBinding(tempId);
    		
			startTm = System.currentTimeMillis();
    		int updateCount = updateStmt.executeCount();
			if (logger.isModerateTraceEnabled())
			{
	    		logger.traceModerate(getTaskName() + " updated " + updateCount + " additional expired rows in " + (System.currentTimeMillis() - startTm) + " ms");
			}
			return updateCount;
        }
        catch (Throwable t)
        {
            logger.error("populateExpiredBatch failed acessing the database",t);
            throw new EngineRuntimeException(t,ExceptionCode.DB_ERROR, null);
        }
        finally 
        {
        	if (selectStmt != null) selectStmt.close();
        	if (updateStmt != null) updateStmt.close();
        }        
	}
	
	/**
	 * Go through the list of workers and remove the ones that terminated.
	 * @param workers
	 */
	private void removeTerminatedWorkers(LinkedList workers)
	{
		// Removes ended workers through the iterator, so the list can change while it is walked,
		// and records their count as completions.
		int count = 0;
		Iterator it = workers.iterator();
		while (it.hasNext())
		{
			ContentQueueWorker wkr = (ContentQueueWorker)it.next();
			if (wkr.hasEnded())
			{
				++count;
				it.remove();
			}
		}
		if (logger.isDetailTraceEnabled())
		{
			logger.traceDetail("removeTerminatedWorkers removed " + count + " Workers from list");
		}
        // A zero count records nothing, since updatePCHEventCounter ignores values below 1.
        updatePCHEventCounter("Worker Thread Completion", count);
	}
	
	/**
	 * Notify the running workers of pending shutdown.
	 * @param workers
	 */
	private void releaseWorkers(LinkedList workers)
	{
		// Calls release on each worker not yet ended and leaves the list unchanged. The count goes
		// to the same completion counter that removeTerminatedWorkers uses.
		int count = 0;
		Iterator it = workers.iterator();
		while (it.hasNext())
		{
			ContentQueueWorker wkr = (ContentQueueWorker)it.next();
			if (!wkr.hasEnded())
			{
				wkr.release();
				++count;
			}
		}
		if (logger.isDetailTraceEnabled())
		{
			logger.traceDetail("CQD.releaseWorkers notified " + count + " Workers of pending shutdown");
		}
        updatePCHEventCounter("Worker Thread Completion", count);
	}
    
    /**
     * Who is entitled to work the expired rows.
     * @return false when we shouldn't work expired rows (we know its being done by a different dispatcher).
     */
    private boolean determineExpiredRequestProcessor()
    {
        // Decides whether this dispatcher may search the table for expired rows. With plan 9 it
        // refuses and without advanced selection it accepts. In advanced mode it refuses outside
        // the store's site and otherwise competes for a shared lease row, caching the answer
        // between evaluations.
        boolean islog = logger.isDetailTraceEnabled();
        if (islog)
        {
        	logger.traceDetail(getTaskName() + " determineExpiredRequestProcessor");
        }

        if (selectExpiredPlan == 9)
        {
            if (islog)
            {
            	logger.traceDetail("selectExpiredPlan indicates expired row processing is disabled for this server");
            }
            return false;
        }
        
		if (!useAdvancedExpiredRowSelection)
		{
	        if (islog)
	        {
	        	logger.traceDetail("useAdvancedExpiredRowSelection is false, expired row processing is enabled for this server");
	        }
			return true;
		}
		// in advanced mode, ContentQueueDispatcher should only ever work local expired rows.
		else if (objectStoreSiteCheckEnabled && !runningInObjectStoreSite)
		{
			if (islog)
			{
				logger.traceDetail("ContentQueueDispatcher: server is not running in the same site as objectstore, so will not be the expired processor.");
			}
			return false;
		}
		else
		// answer query will be whether or not we own the lease.
		{
	        if (islog)
	        {
	        	logger.traceDetail("using advanced expired row selection");
	        }
		}
		
		// Between evaluations the cached answer is returned without database access.
		if (nextExpiredRequestProcessorEval > System.currentTimeMillis())
		{
	        if (islog)
	        {
	        	logger.traceDetail("not time to reevaluate out select expired lease yet (" + 
	        			(nextExpiredRequestProcessorEval - System.currentTimeMillis()) + " ms remain)" + 
	        			" returning state: " + expiredRequestProcessorState);
	        }
	        return expiredRequestProcessorState;			
		}
		
		// The next evaluation is set a full lease away and the answer cleared before any database
		// work, so a failure leaves false for one lease period. Success below shortens the wait to
		// half: a 300 s lease re-checks after 300 s on failure and renews every 150 s while held.
		long expMilliseconds = leaseExpirationSeconds * 1000;
		nextExpiredRequestProcessorEval = System.currentTimeMillis() + expMilliseconds;
		expiredRequestProcessorState = false;
		
		DBContext dbContext  = null;
		try
		{
	        dbContext = getDBConnection(getTaskId(), getTaskName());
	        if (dbContext == null)
	        {
	        	logger.warn(getTaskName() + " failed to obtain database context, unable to query ContentQueue table state");
	        	return false;
	        }
		} 
        catch (Throwable t)
        {
        	logger.warn(getTaskName() + " failed to obtain database context, unable to query ContentQueue table state", t);
        	return false;
        }
		
        StringBuffer dtFuture = new StringBuffer(128); 
		dtFuture.append(dbContext.getCurrentDateFunction());
		dtFuture.append(" + ");
		dtFuture.append(dbContext.getTimeSpan(leaseExpirationSeconds));
		
		String dtNow = dbContext.getCurrentDateFunction();
		StringBuffer dtFaroutFuture = new StringBuffer(128); 
		dtFaroutFuture.append(dbContext.getCurrentDateFunction());
		dtFaroutFuture.append(" + ");
		// The inserted row's lease_expiry_date lies 630,720,000 seconds (3600 × 24 × 365 × 20)
		// ahead, so queries for rows whose lease has passed do not pick it up.
		dtFaroutFuture.append(dbContext.getTimeSpan(3600l * 24l * 365l * 20l));
	
        DatabaseType dbType = dbContext.getDBType();
		// update the "lease" for the select expired query processor row...
        String qualifiedTableName = dbContext.getQualifiedDBObjectName(RollFwdQueue.getGlobalInstance().getTableName());

        // Takes the row when its create_date, used here as the role's expiry, has passed, or
        // renews it when this instance already holds it. It writes now plus the lease into
        // create_date and this instance's id into session_id.
        StringBuffer sqlUpdate = new StringBuffer(512);
        sqlUpdate.append("UPDATE " + qualifiedTableName + " SET create_date = ");
        sqlUpdate.append(dtFuture);
        sqlUpdate.append(", session_id = ? ");
        sqlUpdate.append(" WHERE object_id = ? AND (create_date < ");
        sqlUpdate.append(dtNow);
        sqlUpdate.append(" OR session_id = ?)");

        StringBuffer sqlSelect = new StringBuffer(512);
        sqlSelect.append("SELECT lease_expiry_date FROM " + qualifiedTableName + 
        		 " WHERE object_id = ?");
        					
		DBStatement updStmt = null;
		DBStatement selStmt = null;
		DBStatementInsert insStmt = null;
	    DBResult updResults = null;
	    DBResult selResults = null;
	    try
	    {
	        dbContext.setAutoCommit(false);
	        if(serialUpdate.isAuxiliaryLockEnabled())
	        {
	        	// lock the ContentQueueLock table
	        	serialUpdate.setAuxiliaryLock(dbContext);
	        }
	        
            if (islog)
            {
                logger.traceDetail("SQL: " + sqlUpdate.toString());
            }

            updStmt = new DBStatement(dbContext);
			updStmt.addSQL(sqlUpdate.toString());
			
			// id to identify the user of the well known row
			updStmt.addInBinding(expiredRequestProcessorSessionId);
			
			// the id of the well known object (singleton guid) CQ processor lease/lock
			updStmt.addInBinding(expiredRequestWellKnownId);
			
			// the lease holder may renew its own lease
			updStmt.addInBinding(expiredRequestProcessorSessionId);
			
			updResults = updStmt.execute();
	        int updCount = updResults.getUpdateCount();
	        if (islog)
	        {
	            logger.traceDetail("determineExpiredRequestProcessor, update count: " + updCount);
	        }
	
	        if (updCount > 0)
	        {
	        	// our work here is done...
	            dbContext.commitConnection(); 
	            nextExpiredRequestProcessorEval = System.currentTimeMillis() + (expMilliseconds / 2);
	            expiredRequestProcessorState = true;
				if (logger.isSummaryTraceEnabled())
				{
					logger.traceSummary("ContentQueueDispatcher is now expired query proccsing lease holder for " + getTaskName() 
										+ " (" + (expMilliseconds / 2) / 1000 + " seconds)");
				}

	            // More than one matching row means duplicates of the lease row exist; this
	            // instance still takes the role.
	            if (updCount > 1)
				{
					// some extra row(s) exist in the contentqueue table.
					logger.warn(updCount + " CQ expired query lease rows exists for " + getTaskName());
				}
	        }
	        else
	        {
				// check whether the row exists, if not attempt to insert it
	            if (islog)
	            {
	                logger.traceDetail("SQL: " + sqlSelect.toString());
	            }
	            
    			selStmt = new DBStatement(dbContext);
    			selStmt.addSQL(sqlSelect.toString());
    			selStmt.addInBinding(expiredRequestWellKnownId);
    			
	            selResults = selStmt.execute();
	            int selCount = 0;
	            while (selResults.nextRow())
	            {
	            	selCount++;
	            }

	            if (islog)
	            {
	                logger.traceDetail("determineExpiredRequestProcessor, select count: " + selCount);
	            }

	            // The row exists but is held by another instance whose lease has not passed, so
	            // the role is declined until the next evaluation.
	            if (selCount > 0)
	            {
	                dbContext.rollbackConnection();
	            }
	            else
	            {            
	                insStmt = new DBStatementInsert(dbContext);                
		            insStmt.setTableName(RollFwdQueue.getGlobalInstance().getTableName());
					// Oracle and DB2 draw seqnum_identity from the sequence; for other databases
					// no value is supplied here.
					if (dbType == DatabaseType.ORACLE)
					{
			            insStmt.addInsertOrUpdateExpr("seqnum_identity", insStmt.getQualifiedDBObjectName("ContentQueueSequence") + ".NEXTVAL");
					}
					else if (dbType == DatabaseType.DB2)
					{
			            insStmt.addInsertOrUpdateExpr("seqnum_identity", "NEXTVAL FOR " + insStmt.getQualifiedDBObjectName("ContentQueueSequence"));
					}
					// the well known id is used as object and class
		            insStmt.addInsertValue("object_id", expiredRequestWellKnownId);
		            insStmt.addInsertValue("object_class_id", expiredRequestWellKnownId);
		        	byte [] serialized = new byte[1];
		        	serialized[0] = 0;

		        	// serialized_data blob
		        	insStmt.addInsertValue("serialized_data", serialized);
		        	
		        	// lease far in the future
					insStmt.addInsertOrUpdateExpr("lease_expiry_date", dtFaroutFuture.toString());
		        	
					// token for caller with well known lease
		        	insStmt.addInsertValue("session_id", expiredRequestProcessorSessionId);
		
		        	// 0 for sequence number
		        	insStmt.addInsertValue("element_sequence_number", new Integer(0));
		        	
		        	// no command processed, no blob content, NOOP
		        	insStmt.addInsertValue("command_type", new Integer(0));
		        	
		        	// the well known id as storage area
		        	insStmt.addInsertValue("storage_area_id", expiredRequestWellKnownId);
					
					// create date holds the processor lease expiration
					insStmt.addInsertOrUpdateExpr("create_date", dtFuture.toString());
		
		        	// zero size
		        	Double cntsz = new Double(0);
		        	insStmt.addInsertValue("content_size",cntsz);
		        	
		        	insStmt.addInsertValue("process_attempts",new Integer(0));

	                // An exception from the insert is handled by the catch below, which rolls back
	                // and leaves the answer false.
	                int insCount = insStmt.executeCount();
		            if (islog)
		            {
		                logger.traceDetail("determineExpiredRequestProcessor, insert count: " + insCount);
		            }
		            if (insCount > 0)
		            {
		            	dbContext.commitConnection();
		            	nextExpiredRequestProcessorEval = System.currentTimeMillis() + (expMilliseconds / 2);
		            	expiredRequestProcessorState = true;
						if (logger.isSummaryTraceEnabled())
						{
							logger.traceSummary("ContentQueueDispatcher is now expired query processor lease holder for " + getTaskName() 
												+ " (" + (expMilliseconds / 2) / 1000 + " seconds)");
						}
		            }
		            else
		            {
		            	dbContext.rollbackConnection(); 
		    			if (logger.isDetailTraceEnabled())
		    			{
		    				logger.traceDetail("did no insert the expired query processor row");
		    			}
		            }
	            }
			}
	    }
        catch (Throwable t)
        {
			logger.error(getTaskName() + " failed attempting to obtain the expired row processor lease", t);
			try
			{
	            dbContext.rollbackConnection();
			}
			catch (Throwable ta)
			{
	            logger.error("failed to rollback the DB Context after error", ta);
			}
        }
		finally {
			if (updStmt != null) updStmt.close();
			if (selStmt != null) selStmt.close();
			if (insStmt != null) insStmt.close();
			// The connection is closed on every path; closeDBConnection accepts a null context.
			closeDBConnection(dbContext);
		}

        // The meter reads 1 while this instance holds the role and 0 otherwise.
        int value = (expiredRequestProcessorState?1:0);
   		updatePCHMeterCounter("Expired Queue Dispatcher", value);
        if (islog)
        {
        	logger.traceDetail("returning expiredRequestProcessorState [" + expiredRequestProcessorState + "] for " + getTaskName());
        }

		return expiredRequestProcessorState;
    }
    
    /**
     * periodically counts the contentqueue table rows.
     */
    private void checkContentQueueRowCount()
    {
        // Counts content queue rows at most once per configured interval. It stores the count in
        // the global RollFwdQueue and logs a notice when the count exceeds the threshold.
        boolean islog = logger.isDetailTraceEnabled();
        if (islog)
        {
        	logger.traceDetail(getTaskName() + " checkContentQueueRowCount");
        }
        if (largeCQRowSetDetectionSeconds == 0)
        {
            if (islog)
            {
            	logger.traceDetail("Large CQ Row Set Detection is disabled");
            }
        	return;
        }
        
        if (nextLargeCQRowSetDetection == 0)
        {
        	// first call, schedule the first count one interval from now
			nextLargeCQRowSetDetection = System.currentTimeMillis() + (largeCQRowSetDetectionSeconds * 1000);
            if (islog)
            {
            	logger.traceDetail("first call to checkContentQueueRowCount, setting next to: " + nextLargeCQRowSetDetection);
            }
        	return;
        }
        
        if (System.currentTimeMillis() < nextLargeCQRowSetDetection)
        {
        	
            if (islog)
            {
            	logger.traceDetail("not ready to check contentqueue table, " + 
            			(System.currentTimeMillis() - nextLargeCQRowSetDetection) + " ms remain");
            }
        	return;
        }

        // Rescheduled before connecting, so a failed count waits a full interval before the next
        // try.
        nextLargeCQRowSetDetection = System.currentTimeMillis() + (largeCQRowSetDetectionSeconds * 1000);
		
		DBContext dbContext  = null;
		try
		{
	        dbContext = getDBConnection(getTaskId(), getTaskName());
	        if (dbContext == null)
	        {
	        	logger.warn(getTaskName() + " failed to obtain database context, unable to query ContentQueue table state");
	        	return;
	        }
		} 
        catch (Throwable t)
        {
        	logger.warn(getTaskName() + " failed to obtain database context, unable to query ContentQueue table state", t);
        	return;
        }
		
        // -1 marks that no count was read, so a failed query stores nothing.
        long count = -1;
        long startTm = System.currentTimeMillis();

		DBStatement selStmt = null;
	    DBResult selResults = null;
	    try
	    {
	        dbContext.setAutoCommit(false);
	        // When enabled, the auxiliary lock is held for the length of this short transaction.
	        if(serialUpdate.isAuxiliaryLockEnabled())
	        {
	        	// lock the ContentQueueLock table
	        	serialUpdate.setAuxiliaryLock(dbContext);
	        }
	        
	        selStmt = new DBStatement(dbContext);
	        String sql = "SELECT COUNT(*) FROM " + selStmt.getQualifiedDBObjectName(RollFwdQueue.getGlobalInstance().getTableName());
            if (islog)
            {
                logger.traceDetail("SQL: " + sql);
            }
			selStmt.addSQL(sql);
			
	        selResults = selStmt.execute();
	        if (selResults.nextRow())
	        {
				count = selResults.getLong(0);
				if (islog)
				{
					logger.traceDetail(getTaskName() + " CONTENTQUEUE row count=" + count + 
											" (" + (System.currentTimeMillis() - startTm) + " ms to obtain)");
				}
	        }	            
			selResults.close();
            dbContext.commitConnection();
	    }
        catch (Throwable t)
        {
			logger.error(getTaskName() + " failed attempting to obtain the CONTENTQUEUE row count", t);
			try
			{
	            dbContext.rollbackConnection();
			}
			catch (Throwable ta)
			{
	            logger.error("failed to rollback the DB Context after error", ta);
			}
        }
		finally {
			if (selStmt != null) selStmt.close();
			closeDBConnection(dbContext);
		}

        if (count >= 0)
        {
        	RollFwdQueue.getGlobalInstance().setContentQueueRowCount(count);
        	if (count > largeCQRowSetDetectionCount && logger.isSummaryTraceEnabled())
        	{
        		logger.traceSummary(getTaskName() + " NOTICE: contentqueue table contains " + count + " rows");
        	}
        }
    }
    
	
	/**
	 * generate a DBContext
	 * @param objectStoreId object store ID
	 * @param taskName task name
	 * @return DBContext or null
	 */
	static DBContext getDBConnection(Id objectStoreId, String taskName)
	{
		// Opens a local transaction for the object store on the thread's call context, which
		// unitOfWork closes at its end. On failure it logs, sleeps on database or datasource
		// errors, and returns null rather than throwing.
		long getDBConnectionStart = 0;

		if (logger.isDetailTraceEnabled())
        {
			getDBConnectionStart = System.currentTimeMillis();
        }

		DBContext dbContext = null;
		try
		{
			dbContext = CallState.getCallContext().beginLocalTransaction(objectStoreId);
		} 
		catch (Throwable t)
		{
            ExceptionCode ec = null;
        	if (t instanceof EngineRuntimeException)
        	{
        		EngineRuntimeException ere = (EngineRuntimeException) t;
                ec = ere.getExceptionCode();
                if(ec == ExceptionCode.DB_ERROR || ec == ExceptionCode.E_FAILED_TO_GET_DATASOURCE)
                {
                	// Same pause as during the cache load: the configured seconds times 1000.
                	long dbConnectErrorSleep = RollFwdQueue.getGlobalInstance().GetDbConnectErrorSleep();
                	dbConnectErrorSleep *= 1000l;
                	logger.traceDetail("failed to get DB datasource, will sleep for " + dbConnectErrorSleep + " ms");
                	try
                	{
                		Thread.sleep(dbConnectErrorSleep);
                	}
                	catch (InterruptedException ic) {}
                }
                dbContext = null;
        	}	
			closeDBConnection(dbContext);
			logger.error("Failed getting database connection", t);

			if (t instanceof EngineRuntimeException)
			{
				// if this is an EngineRuntimeException then dig for an
				// exception code that will let us know we can kill the
				// worker thread.
				EngineRuntimeException ere = (EngineRuntimeException)t;
				// An object store that cannot be found is only logged; the null return is the
				// caller's signal.
				if (ExceptionCode.E_OBJECT_NOT_FOUND == ere.getExceptionCode())
				{
					logger.warn("Unable to get Object Store " + objectStoreId + 
							" [" + taskName + "], exiting thread.");
				}
			}
			dbContext = null;
		}
		finally {
			if (logger.isDetailTraceEnabled())
	        {
        		logger.traceDetail("ContentQueueDispatcher.getDBConnection completed in " + (System.currentTimeMillis() - getDBConnectionStart) + "(ms)");
	        }
		}
		return dbContext;
	}

	/**
	 * Close the jdbc connection
	 * @param dbContext database context
	 */
	static void closeDBConnection(DBContext dbContext)
	{
		// Accepts null, and close errors are logged rather than rethrown, so it can run in finally
		// blocks.
		try
		{
			if(null != dbContext)
			{
				dbContext.close();
			}
		}
		catch (Throwable t)
		{
			logger.error("Failed closing the database connection", t);
		}
	}
	
    /**
     * Update a PCH event counter by one.  If PCH is not running
     * the counter isn't updated.
     * 
     * @param counter
     */
    private void updatePCHEventCounter(String counter){
    	updatePCHEventCounter(counter,1);
    }

    /**
     * Update a PCH event counter.  If PCH is not running or the
     * value is not positive the counter isn't updated.
     * 
     * @param counter
     * @param value
     */
    private void updatePCHEventCounter(String counter, int value){
        // Zero and negative values are ignored, so a call with count 0 records nothing.
        if (PCH.isRunning && value>0)
        {
        	Event event = PCH.lookupEventByObjectStore(getTaskName(), "Roll Forward Dispatcher", counter);
        	event.recordEvent(value);
        }
    }

    /**
     * Update a PCH meter counter.  If PCH is not running the
     * counter isn't updated.
     * 
     * @param counter 
     * @param value
     */
    private void updatePCHMeterCounter(String counter, int value)
    {
        if (PCH.isRunning)
        {
        	Meter meter = PCH.lookupMeterByObjectStore(getTaskName(), "Roll Forward Dispatcher", counter);
        	meter.setValue(value);
        }
    }

	/**
	 * internal class that manages the delay time
	 */
	private class ContentQueueTimer
	{
		private Logger logger = Logger.getLogger(ContentQueueDispatcher.class, SubSystem.ContentStorage);
		
		/**
		 * Two slots, 0 for normal and 1 for expired selection, each with its own exponential
		 * backoff and next attempt time. currentIndex says which slot the current call works.
		 */
		private boolean[] selectExpired = null;
		private long[] delaySeed = null;
		private long[] nextAttemptTime = null;
		private int currentIndex = 0;
		private long maxDelay = 0;
		private long minDelay = 0;
		
		public ContentQueueTimer(long minimumDelay, long maximumDelay)
		{
			// The bounds arrive in seconds and are held in milliseconds.
			maxDelay = maximumDelay * 1000;
			minDelay = minimumDelay * 1000;
			
			selectExpired = new boolean[2];
			selectExpired[0] = false;
			selectExpired[1] = true;
			
			delaySeed = new long[2];
			delaySeed[0] = 0;
			delaySeed[1] = 0;

			nextAttemptTime = new long[2];
			// Both slots first become due three minutes after the timer is built, unless
			// resetNormal, reset or resetExpired zeroes a slot sooner.
			nextAttemptTime[0] = System.currentTimeMillis() + (180 * 1000);  // 3 minute wait initially before the first search
			nextAttemptTime[1] = nextAttemptTime[0];  // same initially
		}
		
		public boolean getSelectExpired()
		{
			if (logger.isDetailTraceEnabled())
			{
				logger.traceDetail("getSelectExpired currentIndex=" + currentIndex + " value=" + selectExpired[currentIndex]);
			}
			return selectExpired[currentIndex];
		}
		
		public boolean getReadyToRun()
		{
			boolean ready = false;
			// A slot set to 0 by a reset is due immediately.
			if (nextAttemptTime[currentIndex] <= System.currentTimeMillis())
			{
				ready = true;
			}
			
			if (logger.isDetailTraceEnabled())
			{
				logger.traceDetail("getReadyToRun currentIndex=" + currentIndex + " value=" + ready);
				logger.traceDetail("-nextAttemptTime=" + nextAttemptTime[currentIndex] + " systime=" + System.currentTimeMillis());
			}
			return ready;
		}
		
		public long toggle()
		{
			++currentIndex;
			if (currentIndex > 1)
			{
				currentIndex = 0;
			}
			
            long sleepms = 0;
            long next = nextAttemptTime[0];
            if (nextAttemptTime[1] < nextAttemptTime[0]) 
            {
                next = nextAttemptTime[1];
            }
            // A next time of 0 from a reset yields a wait of 0 and an immediate rerun.
            if (next > 0) 
            {
                // some attempt is needed...calculate time
                long when = (next - System.currentTimeMillis());
                if (when > 0) {
                    // OK, we need to spend some time waiting
                    sleepms = when;
                }
            }
            
			if (logger.isDetailTraceEnabled())
			{
				logger.traceDetail("toggle newIndex=" + currentIndex + " sleepms=" + sleepms);
			}
			return sleepms;
		}
		
		/**
		 * Resets only the slot in use, so a batch found in one mode does not speed up the other.
		 */
		public void reset()
		{
			delaySeed[currentIndex] = 0;
			nextAttemptTime[currentIndex] = 0;
		}
		
		public void resetNormal()
		{
			delaySeed[0] = 0;
			nextAttemptTime[0] = 0;
		}
		
		public void resetExpired()
		{
			delaySeed[1] = 0;
			nextAttemptTime[1] = 0;
		}

		public void bump()
		{
			if (logger.isDetailTraceEnabled())
			{
				logger.traceDetail("currentIndex=" + currentIndex + " delaySeed[currentIndex]=" + delaySeed[currentIndex] +
						" minDelay=" + minDelay + " maxDelay=" + maxDelay);
			}
			
			// With minDelay 2000 and maxDelay 60000, the seed runs 2000, 4000, 8000, 16000, 32000,
			// 60000, then stays at 60000. With minDelay 0 it stays 0 and the slot is due on every
			// turn.
			if (delaySeed[currentIndex] == 0)
			{
				delaySeed[currentIndex] = minDelay;
			}
			else
			{
				delaySeed[currentIndex] = delaySeed[currentIndex] * 2;
				if (delaySeed[currentIndex] > maxDelay)
				{
					delaySeed[currentIndex] = maxDelay;
				}
			}
			
			long delayms = delaySeed[currentIndex];
			// Warns when the seed falls outside the bounds, as when they are inverted, but uses
			// the value anyway.
			if (delayms < minDelay || delayms > maxDelay)
			{
				logger.warn("ContentQueueDispatcher delay-milliseconds is invalid ["
						+ delayms + "]");
			}
			// (re)initialize the nextAttempt time
			nextAttemptTime[currentIndex] = System.currentTimeMillis() + delayms;
			if (logger.isDetailTraceEnabled())
			{
				logger.traceDetail("bump currentIndex=" + currentIndex + 
						" nextAttemptTime=" + nextAttemptTime[currentIndex]);
			}
		}
		
	}

	/**
	 * Inner class to handle GCD updates
	 */
	private static class ContentQueueDispatcherGCDListener implements GCDListener
	{
		/**
		 * Default constructor to force creation to be private.
		 */
		private ContentQueueDispatcherGCDListener()
		{
		}

		/**
		 * Fetch content queue configuration upon GCD content obj updates
		 * @see GCDListener#gcdUpdated()
		 */
		public void gcdUpdated()
		{
			// Reloads the class-wide settings when the content GCD object changes, independent of
			// any dispatcher instance.
			ContentQueueDispatcher.getConfiguration();
		}
	}
	
	/**
	 * used to communicate state of select expired query
	 */
	private class CQSelectExpiredInfo
	{
		/**
		 * Filled by selectExpiredRequests with the stamp count, time, plan and widening results.
		 * appendToBatch reads it for its long-query and inefficiency notices.
		 */
		public boolean sessionIdFromQueue = false;
		public long plan = 0;
		public int rowsUpdated = 0;
		public long elpms = 0;
		public boolean pushPopulation = false;
		public int pushRowsUpdated = 0;
		public long pushElpms = 0;
		
		public void setIdFromQueue()
		{
			sessionIdFromQueue = true;
		}
		public void set(int rowsUpdated, long elpms, long plan)
		{
			this.rowsUpdated = rowsUpdated;
			this.elpms = elpms;
			this.plan = plan;
		}
		public void setPush(int rowsUpdated, long elpms)
		{
			this.pushPopulation = true;
			this.pushRowsUpdated = rowsUpdated;
			this.pushElpms = elpms;
		}
	}
	
	/**
	 * various locking strategies. 
	 */
	protected class SerialUpdate
	{
	    /**
	     * Serializes claims across processes by locking rows of a separate lock table that holds
	     * one instance_name row per key. The level chosen in the constructor decides the key and
	     * which locks apply, and a null key makes every lock method do nothing.
	     */
	    private static final String tableName = "ContentQueueLock";
	    /**
	     * SQL Server table hints for the whole-table lock and the single-row lock; configuration
	     * can replace both.
	     */
	    private String sqlGlobalLockLiteral = "TABLOCKX,HOLDLOCK";
	    private String sqlInstanceLockLiteral = "UPDLOCK,ROWLOCK";
	    
	    private Logger log;
	    /**
	     * Name of this process's row in the lock table; null disables serialization.
	     */
	    private String key = null;
	    private boolean initialized = false;
	    private boolean deleteLockEnabled = false;
	    private boolean auxiliaryLockEnabled = false;
	    private boolean mssqlNoLockEnabled = false;
	    private boolean db2NoLockEnabled = false;
	    
	    
	    /** create
	     * @param log logger
	     * @param objectStoreId object store id
	     * @param dbType database type
	     */
	    public SerialUpdate(Logger log, Id objectStoreId, DatabaseType dbType)
	    {
	    	this.log = log;
	        deleteLockEnabled = ConfigValueLookup.getValueAsBoolean("Content.ContentQueueDeleteLockEnabled", false);
	        auxiliaryLockEnabled = ConfigValueLookup.getValueAsBoolean("Content.ContentQueueAuxiliaryLockEnabled", false);
	        mssqlNoLockEnabled = ConfigValueLookup.getValueAsBoolean("Content.ContentQueueSQLNolockEnabled", false);
	        db2NoLockEnabled = ConfigValueLookup.getValueAsBoolean("Content.ContentQueueDB2NolockEnabled", false);
	        key = ConfigValueLookup.getValue("Content.ContentQueueInstanceName", null);
	        
	        sqlGlobalLockLiteral = ConfigValueLookup.getValue("Content.SQLGlobalLockLiteral", sqlGlobalLockLiteral);
	        sqlInstanceLockLiteral = ConfigValueLookup.getValue("Content.SQLInstanceLockLiteral", sqlInstanceLockLiteral);
	        
	        // Default level by database: 3 for SQL Server, 1 for DB2, and 0 for Oracle and
	        // anything else. The second configuration key overrides the first.
	        int il = 0;
			if (dbType.equals(DatabaseType.MSSQL))
			{
				il = 3;
		        logger.traceDetail("DatabaseType.MSSQL CQ statement serialization level = " + il);
			}
			if (dbType.equals(DatabaseType.DB2))
			{
				il = 1;
		        logger.traceDetail("DatabaseType.DB2 CQ statement serialization level = " + il);
			}
			if (dbType.equals(DatabaseType.ORACLE))
			{
				il = 0;
		        logger.traceDetail("DatabaseType.ORACLE CQ statement serialization level = " + il);
			}
	        il = ConfigValueLookup.getValueAsInt("Content.ContentQueueStatementIsolation", il);
	        il = ConfigValueLookup.getValueAsInt("Content.ContentQueueStatementSerialization", il);
	        logger.traceDetail("ContentQueue statement serialization level=" + il + " : " + objectStoreId);
	        // Levels 1 to 4 replace the configured locks. Level 1 sets no key, so serialization is
	        // off, with no-lock reads. Level 2 uses a host-name key plus the auxiliary lock, level
	        // 3 a host-name key plus delete and auxiliary locks, and level 4 a fixed key shared by
	        // every process plus both locks. SQL Server's default 3 on host node7 gives key NODE7.
	        // Levels 0 and 5 or more keep the configured flags and instance name.
	        if (il > 0 && il < 5)
	        {
				deleteLockEnabled = false; // enabled again on levels 3 and 4
	        	auxiliaryLockEnabled = false;
	        	String saveKey = key;
	        	key = null;
	        	mssqlNoLockEnabled = true;
	        	db2NoLockEnabled = true;
	        	
	        	if (il==2 || il==3)
	        	{
	        		// the host name is the instance name used by the lock row
	        		try
	        		{
	        			String localHostName = InetAddress.getLocalHost().getHostName();
	        			if (localHostName != null && localHostName.length() > 0)
	        			{
	        				key = localHostName.toUpperCase();
	        			}
	        			else
	        			{
	        				// Without a host name, the configured instance name is reused, or a
	        				// random id is generated when none was configured.
	        				log.warn("InetAddress.getLocalHost().getHostName() returned null/blank");
	        				// let's just generate an id
	        				if (saveKey == null)
	        				{
	        					key = Id.createId().toString();
	        				}
	        				else
	        				{
	        					key = saveKey;
	        				}
	        			}
	        		}
	        		catch (UnknownHostException e)
	        		{
	        			log.warn("failed calling InetAddress.getLocalHost().getHostName()", e);
	        			if (saveKey == null)
	        			{
	        				key = Id.createId().toString();
	        			}
	        			else
	        			{
	        				key = saveKey;
	        			}
	        		}
	        	}
	        	if (il == 2)
	        	{
	        		auxiliaryLockEnabled = true;
	        	}
	        	if (il == 4)
	        	{
	        		key = "CQ{3B05A13A-A85C-4253-BAAF-A30CB6E637B8}";
	        	}
	        	// a more serialized level...
	        	if (il == 3 || il == 4)
	        	{
	        		deleteLockEnabled = true;
	        		auxiliaryLockEnabled = true;
	        	}
	        }
	        
	        if (log.isDetailTraceEnabled())
	        {
	        	log.traceDetail("SerialUpdate construction, deleteLockEnabled=" + deleteLockEnabled + 
	        			", auxiliaryLockEnabled=" + auxiliaryLockEnabled + 
	        			", db2NoLockEnabled=" + db2NoLockEnabled + 
	        			", mssqlNoLockEnabled=" + mssqlNoLockEnabled + 
	        			",key=" + key + ", sqlGlobalLockLiteral=" + sqlGlobalLockLiteral +
	        			", sqlInstanceLockLiteral=" + sqlInstanceLockLiteral);
	        }
	    }
	    
	    /**
	     * create the lock table (a single instance_name primary key column)
	     * if it doesn't exist yet; the context is closed afterwards.
	     */
	    public void createTable(DBContext c)
	    {
	    	// Probes the lock table with a select and creates it when the database reports it
	    	// missing; other errors are rethrown. Returns at once when no key is set.
	    	String qualifiedTableName = c.getQualifiedDBObjectName(SerialUpdate.tableName);
	    	boolean lg = log.isDetailTraceEnabled();
	    	
	        if (lg)
	        {
                logger.traceDetail("SerialUpdate.createTable");
	        }
			
			if (key == null)
			{
				return;
			}
	        
	        DBStatement selstmt = null;
	        try 
	        {
	            selstmt = new DBStatement(c);
	            selstmt.addSQL("SELECT 1 FROM " + qualifiedTableName);
	            selstmt.execute();
	            if (lg)
	            {
	                log.traceDetail("executed select 1 statement, table exists");
	            }
	            selstmt.close();
		        selstmt = null;

	            if (lg)
	            {
	                log.traceDetail("table (" + qualifiedTableName + ") already exists, not creating it");
	            }
	            c.commitConnection();
	            // clean up the connection manually
	            c.close();
	            return;
	        } 
	        catch (EngineRuntimeException t) 
	        {
	        	if (selstmt != null)
	            {
	            	selstmt.close();
	            }
	            try
		        {
		        	c.rollbackConnection();
		        }
		        catch (Throwable t1)
		        {
	            	// just allow the cleanup to happen
		        	log.warn("Failed to rollback the CQ lock transaction, ignored", t1);
		        }
				// A missing table or object is expected on first use; any other failure stops
				// setup with a RuntimeException.
				if (t.getExceptionCode().equals(ExceptionCode.DB_TABLE_DOES_NOT_EXIST) || 
					t.getExceptionCode().equals(ExceptionCode.DB_OBJECT_DOES_NOT_EXIST))
				{
		        	log.traceDetail("Failed to select from " + qualifiedTableName + ", " +
							"will create the table - this is normal: " + t.getLocalizedMessage());
				}
				else
				{
					throw new RuntimeException(t);
				}
	        }
	        
			// SQL Server gets a clustered primary key, and the single column is declared with
			// length 80.
			String pkey = "PRIMARY KEY";
			if (DatabaseType.MSSQL == c.getDBType())
			{
				pkey += " CLUSTERED";
			}
	        String sql = "CREATE TABLE " + qualifiedTableName + 
	                        "(instance_name " + c.getFormatColumnType(DBStatementBase.DATATYPE_STRING, 80) + " NOT NULL " + pkey + ") " +
	                        c.getTableLocationClause(null);
	    
	        if (lg)
	        {
	        	log.traceDetail("SQL=" + sql);
	        }
	        DBStatementList stmtList = new DBStatementList(c);
	        DBStatement stmt = stmtList.createDDLStatement();
	        stmt.addSQL(sql);
	        boolean rollback = false;
	        try
	        {
	        	stmtList.executeAndCheckStatements();
	        	stmtList.close();
	        	stmtList = null;
	        }
	        catch (Throwable t)
	        {
	        	rollback = true;
	        	logger.error("failed to create " + qualifiedTableName, t);
	        	return;
	        }
	        finally
	        {
	        	if (rollback)
	        	{
	        		c.rollbackConnection();
	        	}
	        	else
	        	{
	        		c.commitConnection();
	        	}
	        	// clean up the connection manually
	        	c.close();
	        }
	    }
	    
	    /**
	     * Lock this instance's row.
	     * 
	     * @param c the database context
	     */
	    public void setInstanceLock(DBContext c)
	    {
			// initialize runs first, so an instance's first lock call may insert the key row and
			// commit before the lock is taken.
			initialize(c);
			if (key == null)
			{
				return;
			}
			selectForUpdate(c, key);    
	    }

	    /**
	     * Lock the whole lock table, used when selecting expired rows
	     * @param c the database context
	     */
	    public void setGlobalLock(DBContext c)
	    {
			// Locks every row of the lock table with the global hint, so it waits for and holds
			// off the row locks of other instances.
			initialize(c);
			if (key == null)
			{
				return;
			}
			selectForUpdate(c, null);
	    }
	    
	    /**
	     * Lock the whole lock table when the delete lock is enabled
	     * @param c the database context
	     */
	    public void setDeleteLock(DBContext c)
	    {
			if (!deleteLockEnabled)
			{
				return;
			}
			initialize(c);
			if (key == null)
			{
				return;
			}
			selectForUpdate(c, null);
	    }
	    
	    /**
	     * Lock the whole lock table when the auxiliary lock is enabled
	     * @param c the database context
	     */
	    public void setAuxiliaryLock(DBContext c)
	    {
			if (!auxiliaryLockEnabled)
			{
				return;
			}
			initialize(c);
			if (key == null)
			{
				return;
			}
			selectForUpdate(c, null);			
	    }
	    
	    /**
	     * Don't use select for update if we can't serialize....
	     */
	    public boolean isSerialUpdateEnabled()
	    {
	    	if (key == null)
	    	{
	    		return false;
	    	}
	    	return true;
	    }
	    
	    /**
	     * if delete lock enabled
	     */
	    public boolean isDeleteLockEnabled()
	    {
	    	return deleteLockEnabled;
	    }
	    
	    /**
	     * if aux lock enabled
	     * @return true when aux lock is enabled
	     */
	    public boolean isAuxiliaryLockEnabled()
	    {
	    	return auxiliaryLockEnabled;
	    }
	    
	    /**
	     * if the sql nolock setting is enabled.
	     */
	    public boolean isMSSQLNolockEnabled()
	    {
			return mssqlNoLockEnabled;
	    }
	    
	    /**
	     * if the db2 UR setting is enabled
	     */
	    public boolean isDB2NolockEnabled()
	    {
			return db2NoLockEnabled;
	    	
	    }

	    
	    /**
	     * do select with update statement
	     * @param c the database context
	     * @param keyValue the key value, null locks the whole table
	     * @return number of rows selected
	     */
	    private int selectForUpdate(DBContext c, String keyValue)
	    {
	    	// Builds a locking select for one key row, or for the whole table when keyValue is
	    	// null. SQL Server uses WITH table hints, DB2 WITH RR FOR UPDATE, and others FOR
	    	// UPDATE; the locks last until the caller's transaction ends. Returns the rows read.
	    	String qualifiedTableName = c.getQualifiedDBObjectName(SerialUpdate.tableName);
	    	boolean lg = log.isDetailTraceEnabled();
	        if (lg)
	        {
                log.traceDetail("SerialUpdate.selectForUpdate, keyValue=" + (keyValue==null?"null":keyValue));
	        }

			String whereClause = null;
			String sqlLockLiteral = null;
			if (keyValue != null)
			{
				whereClause = " WHERE instance_name = ?";
				sqlLockLiteral = sqlInstanceLockLiteral;
			}
			else
			{
				whereClause = "";
				sqlLockLiteral = sqlGlobalLockLiteral;
			}
	        StringBuffer sql = new StringBuffer(1024);
	        sql.append("SELECT instance_name FROM " + qualifiedTableName);
	        if (c.getDBType() == DatabaseType.MSSQL)
	        {
	        	// table hints select the lock type
	        	sql.append(" WITH(" + sqlLockLiteral + ")" + whereClause);
	        }
	        else if (c.getDBType() == DatabaseType.DB2)
	        {
	            sql.append(whereClause + " WITH RR FOR UPDATE");                        
	        }
	        else
	        {
	            sql.append(whereClause + " FOR UPDATE");                        
	        }
	        
	        if (lg)
	        {
	        	log.traceDetail("SQL=" + sql.toString());
	        }
	        
	        int count = 0;
	        DBStatement stmt = null;
	        try 
	        {
	            stmt = new DBStatement(c);
	            stmt.addSQL(sql.toString());
	            if (keyValue != null)
	            // when we lock for global, we don't lock any specific row for instance
	            {
	                stmt.addInBinding(keyValue);
	            }
	            DBResult results = stmt.execute();
	            if (lg)
	            {
	                log.traceDetail("executed select statement");
	            }
	            while (results.nextRow())
	            {
	            	String v = results.getString(0);
	            	++count;
		            if (lg)
		            {
		                log.traceDetail("results, instance_name=" + v);
		            }
	            }
	            results.close();
	            
	            stmt.close();
	            stmt = null;
	            if (lg)
	            {
	                log.traceDetail("closed the SQL statement");
	            }
	        } 
	        catch (Throwable t)
	        {
                // Failures are logged, not thrown. The caller's transaction on this context is
                // rolled back, undoing its earlier uncommitted work, and the count read so far is
                // returned.
                logger.error("Failed to select from " + qualifiedTableName + 
							 ", ContentQueue locking disabled", t);
	            if (stmt != null)
	            {
	            	stmt.close();
	            }
	        	try
		        {
		        	c.rollbackConnection();
		        }
		        catch (Throwable t1)
		        {
	            	// just allow the cleanup to happen
		        	log.warn("Failed to rollback the CQ lock transaction, ignored", t1);
		        }
	        }	                
	        return count;
	    }
	    
	    /**
	     * Initialize and/or query the key row
	     * @param c the database context
	     * @return true when initialize was successful
	     */
	    private boolean initialize(DBContext c)
	    {
	    	// Does its work once per SerialUpdate: it looks for the key row and inserts it if
	    	// missing. The flag is set before the attempt, so a failure is not retried, and the
	    	// commit after finding or inserting the row ends the caller's current transaction.
	    	String qualifiedTableName = c.getQualifiedDBObjectName(SerialUpdate.tableName);
	        if (!initialized)
	        {
		    	boolean lg = log.isDetailTraceEnabled();
		    	
		        if (lg)
		        {
	                log.traceDetail("SerialUpdate.initialize");
		        }
		        
	            initialized = true;
	            if (lg)
	            {
	            	log.traceDetail(qualifiedTableName + " key=" + (key==null?"null":key));
	            }
	            
	            if (key != null)
	            {
	            	int rows = selectForUpdate(c, key);
	            	if (rows == 0)
	            	{
	    		        String sql = "INSERT INTO " + qualifiedTableName + " (instance_name) VALUES(?)";
	                    
	    		        if (lg)
	    		        {
	    		        	log.traceDetail("key=" + key + ", SQL=" + sql);
	    		        }
	    		        DBStatement stmt = null;
	    		        try 
	    		        {
	    	            	stmt = new DBStatement(c);
	    	                stmt.addSQL(sql);
	    	                stmt.addInBinding(key);
	    	                int count = stmt.executeCount();
	    	                if (lg)
	    	                {
	    	                	log.traceDetail("inserted " + count + " rows into " + qualifiedTableName);
	    	                }
	    	                stmt.close();
	    	                stmt = null;
	    	                c.commitConnection();
	    		        } 
	    		        catch (EngineRuntimeException t) 
	    		        {
	    	            	logger.error("failed to insert into " + qualifiedTableName, t);
	    	                if (stmt != null)
	    	                {
	    	                	stmt.close();
	    	                }
	    		        	try
	    			        {
	    			        	c.rollbackConnection();
	    			        }
	    			        catch (Throwable t1)
	    			        {
	    		            	// just allow the cleanup to happen
	    			        	log.warn("Failed to rollback the CQ lock transaction, ignored", t1);
	    			        }
	                    	// A duplicate key means another process inserted the row first, and
	                    	// the row is used as is. Any other insert failure clears the key,
	                    	// turning serialization off for this instance.
	                    	if (t.getExceptionCode() == ExceptionCode.DB_NOT_UNIQUE)
	                    	{
		    		        	log.traceDetail("The key row (" + key + ") already exists in " + qualifiedTableName);
	                    	}
	                    	else
	                    	{
			    		        log.warn("Failed to insert an instance row (" + key + ") into the " + qualifiedTableName + 
			    		        		 " table, ContentQueue operations cannot be serialized", t);
	                    		key = null;
	                    	}
	    		        }	                	
	            	}
	            	else
	            	{
	    		        if (lg)
	    		        {
	    		        	log.traceDetail("key row (" + key + ") exists, commit and return");
	    		        }
	    		        c.commitConnection();
	            	}
	            }
	        }
	        return (key!=null);
	    }
    }
}
