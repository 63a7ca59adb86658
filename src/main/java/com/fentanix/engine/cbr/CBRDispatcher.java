package com.fentanix.engine.cbr;

import com.fentanix.api.admin.CmTextSearchIndexArea;
import com.fentanix.api.admin.VerityIndexArea;
import com.fentanix.api.constants.CBRSearchType;
import com.fentanix.api.constants.DatabaseType;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.constants.Constants;
import com.fentanix.apiimpl.smm.PCH;
import com.fentanix.apiimpl.smm.PerformanceTimer;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.cbr.spi.CSEIndexAreaCache;
import com.fentanix.engine.context.DomainContext;
import com.fentanix.engine.dbpersist.DBContext;
import com.fentanix.engine.dbpersist.DBResult;
import com.fentanix.engine.dbpersist.DBStatement;
import com.fentanix.engine.dbpersist.DBStatementBase;
import com.fentanix.engine.dbpersist.DBStatementSelect;
import com.fentanix.engine.dbpersist.DatabaseModel;
import com.fentanix.engine.gcd.GCDAttributeId;
import com.fentanix.engine.gcd.GCDHelper;
import com.fentanix.engine.gcd.GCDListener;
import com.fentanix.engine.gcd.GCDObject;
import com.fentanix.engine.metadatacache.ObjectStoreCache;
import com.fentanix.engine.tasks.ScheduledObjectStoreTask;
import com.fentanix.engine.tasks.TaskManager;
import com.fentanix.engine.util.Logger;
import com.fentanix.pch.AveragingMeter;
import com.fentanix.pch.Container;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class CBRDispatcher extends ScheduledObjectStoreTask implements GCDListener
{
    /** 
     * 30 seconds
     */
    protected static final int MIN_BACKOFF_SECONDS = 30;


    /**
     *  Transaction timeout for a dispatcher/executor transaction, in seconds
     */
    protected static final int TRANSACTION_TIMEOUT_SECONDS = 600;

    
    /**
     * Shared by all dispatchers in the JVM. It is incremented when an executor starts and
     * decremented when a dispatcher prunes an ended one. Any dispatcher's shutdown replaces it
     * with a fresh zero counter for all of them.
     */
    static AtomicInteger totalExecutors = new AtomicInteger();
    
    /*
     * IndexRequests locking strategies:
     * 
     *  ExcLock - lock the entire IndexRequests table
     *  SingleLock - lock a single row as a prelude to processing the batch
     *  ConcurrentReindex - conservative concurrency for any/all processing
     */
    protected static final int optLockExcl = 0;      // exclusive locking of table
    protected static final int optLockSingle = 1; // single row lock
    protected static final int optLockConcurrent = 2; // conservative concurrency for any/all processing

    /**
     * Read once at class load. The value is one of the opt constants and defaults to exclusive
     * table locking.
     */
    protected static final int lockingStrategy = ConfigValueLookup.getValueAsInt("CBRLockingStrategy", optLockExcl);  

    /*
     * IndexRequests index options:
     * 
     * indexNormal - the natural index
     * indexIndexationId - first column is indexation_id
     */
    protected static final int indexNormal = 0;
    protected static final int indexIndexationId = 1;
    /**
     * Read once at class load. Defaults to indexIndexationId.
     */
    protected static final int indexOption = ConfigValueLookup.getValueAsInt("CBRIndexOption", indexIndexationId);

    /**
     * Wait time used after a dispatch failure, in milliseconds
     */
    protected static final int longWaitTime = ConfigValueLookup.getValueAsInt("CBRLongWaitTime", 55000);  
    
    /**
     * Flag to allow debug data collection for analysis of count skews
     */
    protected static final boolean debugCounts = ConfigValueLookup.getValueAsBoolean("CBRDebugCounts", false);

    /**
     * Flag to allow debug data collection for analysis of memory use
     */
    protected static final boolean debugMemoryUse = ConfigValueLookup.getValueAsBoolean("CBRDebugMemoryUse", false);

    /**
     * Timeout for a search ticket, after which it won't be used during dispatch processing
     */
    protected static final int searchTicketTimeout = ConfigValueLookup.getValueAsInt("CBRSearchTicketTimeout", 900000);  //15 min

    // Cache of the IndexRequests primary key index name per object store
    private static HashMap<Id,String> indexRequestsPKIndex = new HashMap<Id,String>();
    
    // Tracks which object stores have been initialized for CBR
    private static HashMap<Id,Boolean> initializedForObjectStore = new HashMap<Id,Boolean>();
    
    /**
     * The logger for this class.
     */
    protected final static Logger logger = Logger.getLogger( CBRDispatcher.class, SubSystem.CBR );

    /**
     * The ObjectStore id for which this CBR Dispatcher is queuing up requests.
     */
    protected Id objectStoreId;

    /**
     * The ObjectStore name for which this CBR Dispatcher is reporting statistics.
     */
    protected String objectStoreName;

    protected Id indexAreaId;
    protected String indexAreaName;

    /**
     * Maximum delay between synchronize checks, in seconds.
     */
    protected int maxDelay = 120;
    
    // Configurable values to speedup or slowdown the dispatcher
    protected int shortDelayInSeconds  = ConfigValueLookup.getValueAsInt( "com.fentanix.cbr.dispatcher.shortDelayInSeconds", 20 );
    /**
     * Wait in seconds used when all executors are busy.
     */
    protected int delayAtMaxInSeconds  = ConfigValueLookup.getValueAsInt( "com.fentanix.cbr.dispatcher.delayAtMaxInSeconds", 5 );
   
    /**
     * The size of JDBC batches when dispatching indexing work
     */
    protected int maxJDBCBatchSize = ConfigValueLookup.getValueAsInt("CBR.TS.ReissueIndexBatchSize", 500);
    
    /**
     * Factor that adjusts the delays when dispatching is being slowed down due to indexing failures
     */
    private int delayFactor = ConfigValueLookup.getValueAsInt("CBR.DispatcherDelayFactor", 2);
    
    /**
     * Flag to enable/disable the dispatch delay due to indexing failure
     */
    private boolean dispatchingDelayEnabled 
    	= ConfigValueLookup.getValueAsBoolean( "CBR.DispatcherDelayEnabled", true );

    
    /**
     * The maximum number of CBR executors to run concurrently.
     */
    protected int threadCount = 8; //default value

    /**
     * The maximum number of indexing requests to retrieve from the data base in one query.
     */
    protected int maxBatchSize = 1000; //default value

    /**
     * The maximum amount of time allowed for indexing a single batch of indexing requests.
     */
    protected int leaseDuration = 4 * 60 * 60; //default value is four hours
    
    /**
     * The maximum number of objects allowed in a collection for indexing
     */
    protected int maxObjectsPerCollection = 2000000;
    
    /**
     * Current stats on the dispatch loop
     */
    private int dispatchLoops = 0;

    /**
     * Flag indicating whether the dispatcher has been initialized.
     */
    private boolean initialized = false;

    /**
     * Failure counts drive the recovery message and are passed to analyzeTransactionError. They
     * are never reset.
     */
    private int initializeObjectStoreErrCount = 0; // used when object store initialization failing
    private int initializeIndexAreaErrCount = 0; // used when object store initialization failing

    /**
     * Flag indicating an indexing batch failure, used to slow down CBR dispatching
     */
    protected boolean hasSystemFailure = false;
    
    /**
     * List of outstanding CBRExecutors.
     */
    private List<CBRExecutor> activeTasks = new ArrayList<CBRExecutor>();
   
    /**
     * List of completed (duplicate) index request objects to be deleted
     */
    protected List<IndexRequest> completedIRList = new ArrayList<IndexRequest>();

    /**
     * List of index request objects retrieved when scheduling the current batch of index requests for CBREndpoints.
     */
    protected List<IndexRequest> dispatchList = null;
    

    /**
     * Object-store-level meters. The IA variants below receive the same values in the
     * sub-container named after the index area.
     */
    protected AveragingMeter dispatchWaitTimeMeter = null;
    protected AveragingMeter dispatchDurationMeter = null;
    protected AveragingMeter dispatchChecksMeter = null;
    protected AveragingMeter leaseUpdateMeter = null;
    
    protected AveragingMeter activeIndexingWorkersMeter = null;
    protected AveragingMeter duplicateCountMeter = null;
    protected AveragingMeter duplicateDurationMeter = null;
    
    protected AveragingMeter dispatchWaitTimeMeterIA = null;
    protected AveragingMeter dispatchDurationMeterIA = null;
    protected AveragingMeter dispatchChecksMeterIA = null;
    protected AveragingMeter leaseUpdateMeterIA = null;
    
    protected AveragingMeter activeIndexingWorkersMeterIA = null;
    protected AveragingMeter duplicateCountMeterIA = null;
    protected AveragingMeter duplicateDurationMeterIA = null;

    protected long lastAICacheUpdateTime = 0;
    
    /**
     * Times in ms. 0 means no dispatch has happened yet.
     */
    protected long lastDispatchTime = 0;
    protected long lastWaitTime = 0;
    protected long diskSpaceCheckTime = -1;
    
    /**
     * Constructor. Registers as GCD listener and saves the specified object store and index area for later use.
     * @param objectStoreId The object store Id.
     */
    protected CBRDispatcher( Id objectStoreId, String objectStoreName, Id indexAreaId, String indexAreaName )
    {
        super();

    	// Any GCD change then calls gcdUpdated, which asks for an immediate run.
    	GCDHelper.addListener(this);
    	
        this.objectStoreId = objectStoreId;
        this.objectStoreName = objectStoreName;
        this.indexAreaId = indexAreaId;
        this.indexAreaName = indexAreaName;

        synchronized(initializedForObjectStore)
        {
        	// Resets the shared flag even if another dispatcher already initialized this object
        	// store. The next initialize of a not-yet-initialized dispatcher then runs the DDState
        	// check again.
        	initializedForObjectStore.put(objectStoreId, false);
        }
    }
    
    /* (non-Javadoc)
     * @see com.fentanix.engine.gcd.GCDListener#gcdUpdated()
     */
    @Override
    public void gcdUpdated()
    {
    	notifyDispatcher();
    }

    public Id getIndexAreaId()
    {
        return indexAreaId;
    }

    /**
     * Initialize the dispatcher.
     * @param id The ObjectStore id.
     * @return True if initialization is successful; otherwise false.
     * @see com.fentanix.engine.tasks.ScheduledObjectStoreTask#initialize(com.fentanix.api.util.Id, com.fentanix.engine.gcd.GCDObject)
     */
    @Override
    public boolean initialize( Id id, GCDObject config )
    {
    	// When PCH is not running, the meters stay null, and every later use checks for null.
    	if( PCH.isRunning )
    	{
	    	Container ibc = PCH.lookupChildContainerByObjectStore(objectStoreName,"CBR","Indexing Batch");
	    	
	    	dispatchWaitTimeMeter = PCH.lookupAveragingMeterByContainer(ibc, "Dispatch Wait Time Avg ms", AveragingMeter.MeterType.SMA, PCH.shortAveragingMeterDefaultInterval);
	    	dispatchDurationMeter = PCH.lookupAveragingMeterByContainer(ibc, "Dispatch Duration Avg ms", AveragingMeter.MeterType.SMA, 0);
	    	dispatchChecksMeter = PCH.lookupAveragingMeterByContainer(ibc, "Dispatch Checks Avg", AveragingMeter.MeterType.SMA, 0);
	    	leaseUpdateMeter = PCH.lookupAveragingMeterByContainer(ibc, "Lease Update Duration Avg ms", AveragingMeter.MeterType.SMA, 0);
	    	activeIndexingWorkersMeter = PCH.lookupAveragingMeterByContainer(ibc, "Active Indexing Workers Avg", AveragingMeter.MeterType.SMA, 0);
	    	duplicateCountMeter = PCH.lookupAveragingMeterByContainer(ibc, "Duplicate Count Avg", AveragingMeter.MeterType.SMA, 0);
	    	duplicateDurationMeter = PCH.lookupAveragingMeterByContainer(ibc, "Duplicate Duration Avg ms", AveragingMeter.MeterType.SMA, 0);

		    Container sub = ibc.lookupContainer(indexAreaName);
		    
	    	dispatchWaitTimeMeterIA = PCH.lookupAveragingMeterByContainer(sub, "Dispatch Wait Time Avg ms", AveragingMeter.MeterType.SMA, PCH.shortAveragingMeterDefaultInterval);
	    	dispatchDurationMeterIA = PCH.lookupAveragingMeterByContainer(sub, "Dispatch Duration Avg ms", AveragingMeter.MeterType.SMA, 0);
	    	dispatchChecksMeterIA = PCH.lookupAveragingMeterByContainer(sub, "Dispatch Checks Avg", AveragingMeter.MeterType.SMA, 0);
	    	leaseUpdateMeterIA = PCH.lookupAveragingMeterByContainer(sub, "Lease Update Duration Avg ms", AveragingMeter.MeterType.SMA, 0);
	    	activeIndexingWorkersMeterIA = PCH.lookupAveragingMeterByContainer(sub, "Active Indexing Workers Avg", AveragingMeter.MeterType.SMA, 0);
	    	duplicateCountMeterIA = PCH.lookupAveragingMeterByContainer(sub, "Duplicate Count Avg", AveragingMeter.MeterType.SMA, 0);
	    	duplicateDurationMeterIA = PCH.lookupAveragingMeterByContainer(sub, "Duplicate Duration Avg ms", AveragingMeter.MeterType.SMA, 0);
    	}
    	
        // Once initialized, later calls return true without calling super.initialize or touching
        // the database.
        if( !initialized && super.initialize( id, config ) )
        {
        	// Holding the shared map serializes DDState initialization across all dispatchers of
        	// all object stores. Only the first to succeed for a store does the work, and the
        	// others take over its true flag.
        	synchronized(initializedForObjectStore)
        	{
            	// Guards the unboxing of get, which would throw on a missing key.
            	if (initializedForObjectStore.containsKey(objectStoreId))
            	{
                	initialized = initializedForObjectStore.get(objectStoreId);
            	}
            	if (!initialized)
            	{
                    String[] colNames =
                        { "index_area_epoch" };
                    fixDDSTATE(logger, objectStoreId, colNames);
                    initialized = initObjectStoreForCBR();
                    if (initialized)
                    {
                    	initializedForObjectStore.put(objectStoreId, true);
                    }
            	}
        	}
            // The lock row is set up per dispatcher on every first initialize, outside the shared
            // lock, because its id comes from the subclass. If it fails, the store flag stays true
            // and only this step is retried.
            if (initialized)
            {
                initialized = initializeLockRow();
            }
        }
       
        return initialized;
    }

    /**
     * Shutdown the dispatcher.
     * @see com.fentanix.engine.tasks.TaskBase#shutdown()
     */
    @Override
    public void shutdown()
    {
        // Clearing the flag makes the next initialize redo the full setup.
        initialized = false;
        resetActiveExecutors();
        super.shutdown();
    }

    /**
     * Reset the total count of active CBR executors.
     */
    private static void resetActiveExecutors()
    {
    	// Swaps in a new counter rather than zeroing the old one, so executors pruned afterwards
    	// decrement the new counter.
    	totalExecutors = new AtomicInteger();
    }

    /**
     * Main entry point for the CBR dispatcher.
     * @see com.fentanix.engine.tasks.ScheduledTaskBase#unitOfWork(com.fentanix.api.util.Id, com.fentanix.engine.gcd.GCDObject)
     */
    @Override
    public long unitOfWork( Id id, GCDObject cseServerConfig )
    {
        long waitTime;

        // Config is refreshed on every run, before the active check, so an inactive dispatcher
        // also picks up changes.
        getConfigParams();

        // 180000 ms is 3 minutes.
        if (!thisDispatcherActive())
        {
        	// Just return - re-schedule this dispatcher for 3 minutes later
        	waitTime = 180000; 
        }
        else
        {	
        	if(logger.isModerateTraceEnabled())
	        	logger.traceModerate("CBR Dispatcher waking up for Object Store: " + getObjectStoreName() + ", Index Area: " + indexAreaName + ", Active CBR Executor count: " + checkActiveExecutors());
			waitTime = dispatch();
	
			// Don't let the computed delay exceed the configured maximum delay
			long maxWaitTimeInMS = maxDelay * 1000;
			// With the defaults (delayFactor 2, maxDelay 120) the failure slowdown computed in
			// dispatch is 240000 ms, which this cap cuts back to 120000 ms. The 180000 ms inactive
			// wait above never passes through this cap.
			if(waitTime > maxWaitTimeInMS)
			{
	        	if(logger.isSummaryTraceEnabled()) 
	        		logger.traceSummary( "CBR Dispatcher for Object Store: " + objectStoreName + ", Index Area: " + indexAreaName + ", Computed wait time: " + waitTime + " ms"+ ", Configured wait time: " + maxWaitTimeInMS + " ms");
	        	waitTime = maxWaitTimeInMS;
			}
	
	        if(logger.isModerateTraceEnabled()) 
	        	logger.traceModerate("CBR Dispatcher exiting for Object Store: " + getObjectStoreName() + ", Index Area: " + indexAreaName + ", Active CBR Executor count: " + getNumActiveExecutors() + ", Total Executor count:" + getTotalExecutors());
        }

        // The object-store meter counts executors of all dispatchers for this store, while the IA
        // meter counts only this one's.
        if( PCH.isRunning )
        {
	    	if( dispatchWaitTimeMeter != null ) { dispatchWaitTimeMeter.recordValue(waitTime); }
	    	if( activeIndexingWorkersMeter != null ) { activeIndexingWorkersMeter.recordValue(getTotalNumActiveExecutors(objectStoreId)); }

	    	if( dispatchWaitTimeMeterIA != null ) { dispatchWaitTimeMeterIA.recordValue(waitTime); }
	    	if( activeIndexingWorkersMeterIA != null ) { activeIndexingWorkersMeterIA.recordValue(getNumActiveExecutors()); }
        }
        
        // Shown in the next summary log line.
        lastWaitTime = waitTime;
        return waitTime;
    }

    /**
     * @return true if this dispatcher is active (non-active instances happen for non-distributed CE to allow any server to pick up a dispatcher
     */
    protected abstract boolean thisDispatcherActive();
  
    /**
     * Method used by threads (correcting and new item) to notify the dispatcher when there is work to do. The CBR
     * dispatcher task is scheduled to run now. 
     */
    public void notifyDispatcher()
    {
    	// Holds this dispatcher's monitor, the same one the executor-count methods use, while
    	// asking TaskManager to run it now.
    	synchronized( this )
    	{
        	TaskManager.runTaskNow(this);
    	}
    }

    protected abstract boolean isEnabled(Id objectStoreId);
    
    /**
     * @return a new CBRExecutor instance (e.g., CSECBRExecutor, VerityCBRExecutor)
     */
    protected abstract CBRExecutor getCBRExecutor();

    private boolean hasReportedStartup = false;
    
    /**
     * dispatch work to executors if there is any and we have executors available
     * 
     * @return time to wait until this dispatcher must be run again
     */
    protected long dispatch()
    {
		//get current dispatch time
    	long currentDispatchTime = (new java.util.Date()).getTime();
		DBContext dbContext = null;
		List<CBRDispatcherBatch> dispatcherBatches = null;

		// set default wait time; this method will update wait time later if executors are available and there is work to do
		boolean isEnabled = isEnabled(objectStoreId);
		
		// if the shortDelay is > maxDelay, change shortDelay
		if (shortDelayInSeconds > maxDelay)
		{
			shortDelayInSeconds = maxDelay;
		}
		// Default wait when there is no work. With the defaults, enabled gives 20000 ms and
		// disabled gives 120000 ms. shortDelayInSeconds is clamped to maxDelay first, and the
		// clamp persists in the field.
		long waitTime = isEnabled ?  shortDelayInSeconds * 1000 : maxDelay * 1000;
		try
	    {
			// This call also prunes ended executors and refreshes hasSystemFailure, so it must
			// stay ahead of the failure check below.
			boolean executorsAvailable = areExecutorsAvailable();
			
	        if ( !shouldStop( ) && executorsAvailable && isEnabled ) 
			{ 
	        	// While the failure flag is set and any executor of this dispatcher is still
	        	// running, no query is made and no batch is dispatched. A new batch starts only
	        	// once all of its executors have ended, so at most one runs at a time.
	        	if (dispatchingDelayEnabled && hasSystemFailure && getNumActiveExecutors() > 0)
	        	{
	        		// Indexing failure before, need to slow down dispatching 
	        		waitTime = delayFactor * maxDelay * 1000;
		    		if(logger.isDetailTraceEnabled())
		    			logger.traceDetail("CBR indexing failure is restricting executors to one and dispatching is delayed to " + waitTime + " ms.");    			
		    		return waitTime;
	        	}
	        	else
	        	{
	    			if( (logger.isInfoEnabled()) && (!hasReportedStartup) )
	    			{
	    				String msg = String.format("Starting CBR queue dispatching (%s) for ObjectStore '%s'", this.getClass().getSimpleName(), getObjectStoreName());
	    				logger.info( msg );
	    				hasReportedStartup = true;
	    			}
	    		
	    			// ... and assuming there is work to do ...
					PerformanceTimer totalDispatchTime = new PerformanceTimer( true );
		
					// get data base context
					dispatchList = new ArrayList<IndexRequest>();
					// One local transaction spans the query, the lease updates and the deletes. A
					// failure anywhere goes to the catch block without a commit.
					dbContext = beginLocalTransaction( objectStoreId );
		
					//query for matching rows
					PerformanceTimer dispatchDurationTimer = new PerformanceTimer( true );
					// The count of matched rows can be nonzero while dispatchList stays empty. The
					// wait-time choice below depends on that difference.
					int nQueryResults = getIndexRequests( dbContext );
					dispatchDurationTimer.stop( );
	
		            // update (re-lease) lease for selected/active items
		            // delete (clean up state) duplicate items
					dispatcherBatches = updateAndDeleteRequests( dbContext );
	
					// Now finalize and commit local transaction
					commitLocalTransaction();
	
					// The lease updates and deletes are committed before the executor is started.
					// If the start fails, the rows stay leased until their lease times out.
					if( logger.isDetailTraceEnabled() )
					{
						for( CBRDispatcherBatch batch : dispatcherBatches )
						{
							logger.traceDetail( "ObjectStore " + getObjectStoreName() + ". " + batch.getDispatcherBatchSummary() );
						}
					}
		
					//Dispatch executor
					dispatchExecutor();	
					
					// Counts passes since the last nonempty dispatch. The checks meters record it
					// on every pass, but it is reset only after a nonempty dispatch.
					dispatchLoops++;
					
					// Work was dispatched, so the next run is immediate (0 ms) unless the failure
					// slowdown applies.
					if( dispatchList.size() > 0 ) 
					{
			        	if (dispatchingDelayEnabled && hasSystemFailure)
			        	{
			        		// Indexing failure before, need to slow down dispatching 
			        		waitTime = delayFactor * maxDelay * 1000;
				    		if(logger.isDetailTraceEnabled())
				    			logger.traceDetail("CBR indexing failure is restricting executors to one and dispatching is delayed to " + waitTime + " ms.");    			
			        	}
						else
						{
							waitTime=getNoWaitTime();
						}
						
						long totalDispatchDuration = (long)(totalDispatchTime.getElapsedTime(true));
						if( logger.isSummaryTraceEnabled() )
						{
							int requestCount = 0;
							StringBuilder sb = new StringBuilder();
							int cnt = 0;
			
							if(requestCount > 0)
								sb.append(", ");
							sb.append(dispatchList.get(cnt).getIndexationId());
							
							requestCount += dispatchList.size();
							// 0 when nothing has been dispatched before.
							long durationSinceLastDispatch = lastDispatchTime > 0 ? currentDispatchTime - lastDispatchTime : 0;

							String msg = 
									"Dispatching " + requestCount + " indexing requests for object store: " + objectStoreName  
		                            + ", index area: " + indexAreaName            					
		                            + ", indexes: (" + sb.toString() + ")" 
		                            + " in " + totalDispatchDuration + " msecs" 
									+ ", #loops " + dispatchLoops + " #activeThreads "
									+ getNumActiveExecutors() + " #totalActiveThreads " + getTotalExecutors() + " max#threads " + threadCount
									+ " waitTime " + waitTime + " msecs"
									+ " durSinceLastDispOfIndexRequests " + durationSinceLastDispatch + " msecs"
									+ " lastWaitTime " + lastWaitTime  + " msecs";
							
							// -1 means there is nothing to report. The value is shown once and
							// then cleared.
							if (diskSpaceCheckTime >= 0)
							{
								msg += " diskSpaceCheckTime " + diskSpaceCheckTime + " msecs";
								diskSpaceCheckTime = -1;
							}
							
							logger.traceSummary( msg );
						}
						
				        if( PCH.isRunning )
				        {
				        	// This timer covers only getIndexRequests, so the Dispatch Duration
				        	// meters report query time, not the whole pass.
				        	long dispatchDuration = (long)(dispatchDurationTimer.getElapsedTime(false));
					    	if( dispatchDurationMeter != null )
					    	{ 
					    		dispatchDurationMeter.recordValue(dispatchDuration); 
					    	}
					    	if( dispatchChecksMeter != null )
					    	{ 
					    		dispatchChecksMeter.recordValue(dispatchLoops); 
					    	}

					    	if( dispatchDurationMeterIA != null )
					    	{ 
					    		dispatchDurationMeterIA.recordValue(dispatchDuration); 
					    	}
					    	if( dispatchChecksMeterIA != null )
					    	{ 
					    		dispatchChecksMeterIA.recordValue(dispatchLoops); 
					    	}
				        }
				        dispatchLoops = 0;
						lastDispatchTime = (new java.util.Date()).getTime();
					} 
					else 
					{
						// Nothing matched, so wait the full maximum. Rows that matched but
						// produced nothing to dispatch keep the shorter default wait.
						if(nQueryResults == 0) 
						{
							waitTime = getMaxWaitTimeMS();
						}

				        if( PCH.isRunning )
				        {
					    	if( dispatchChecksMeter != null )
					    	{ 
					    		dispatchChecksMeter.recordValue(dispatchLoops); 
					    	}
					    	if( dispatchChecksMeterIA != null )
					    	{ 
					    		dispatchChecksMeterIA.recordValue(dispatchLoops); 
					    	}
				        }
					}
				}
			}
	        else
			{   
				// Disabling CBR re-arms the one-time startup message so it is logged again once it
				// is re-enabled.
				if( !isEnabled )
				{
					hasReportedStartup = false;
				}
					
	            // if we don't have executors available, lets wait longer
				if ( !executorsAvailable )
				{
					// When all executors are busy, this 5 s default (5000 ms) replaces the default
					// even when CBR is disabled, since the disabled case is not checked here.
					waitTime = delayAtMaxInSeconds * 1000;
				}
			}
			
            if( logger.isDetailTraceEnabled() )
            {
            	if( waitTime > 0 )
            	{
                    logger.traceDetail( "CBR dispatcher waiting on object store: " + objectStoreName + " for " + waitTime / 1000 + " seconds" 
                    					+ ( isEnabled(objectStoreId) ? "" : " (no DB query done since no CBR is enabled for this object store)" ) 
                    					+ ", Index Area: " + indexAreaName
                                      );
            	}
            	else
            	{
                    logger.traceDetail( "CBR dispatcher not waiting on object store: " + objectStoreName );
            	}
            }
		}
		catch( Throwable t )
		{ 
			//if any exception occurs close PreparedStatements
            if ( dispatcherBatches != null )
            {
            	// Batches that were already full were executed and closed in
            	// updateAndDeleteRequests. Closing here also covers the batch that was open when
            	// the failure happened.
            	for( CBRDispatcherBatch batch : dispatcherBatches )
            	{
            		batch.closeStmtBatch( );
            	}
            }

			// tell DBContext to handle TransactionError
			analyzeTransactionError( t, 0, "Processing index request queue failed on object store: " + objectStoreName );
			// log the error that occurred
			logger.error( "Processing index request queue failed on object store: " + objectStoreName , t );
			
		    // don't delay search processing on deadlock 
		    if( t instanceof EngineRuntimeException && ( (EngineRuntimeException)t ).getExceptionCode() == ExceptionCode.E_DEADLOCK_ERROR ){
				// wait until next scheduled time to process pending indexation requests,
		        return waitTime;
		    }
            waitTime = longWaitTime; //if there was an exception wait a long time
            return waitTime;
		}
		finally
		{
	        // Completed requests are dropped after every pass, whether it succeeded or failed, so
	        // the next getIndexRequests gathers them anew. dispatchList is replaced, not cleared,
	        // at the start of the next working pass.
	        if( completedIRList != null )
	        {
	            completedIRList.clear();
	        }
		}
	    return waitTime;
    }
    
	protected long getMaxWaitTimeMS()
	{
		return maxDelay * 1000;
	}

	protected long getNoWaitTime()
	{
		return 0;
	}

	/**
     * Query for matching IndexRequests rows associated with the specific ObjectStore target of this CBR dispatcher
     * 
     * @return The number of matching IndexRequests rows
     */
    protected abstract int getIndexRequests( DBContext dbContext );

    /**
     * Get the name of the primary key index on the IndexRequests table
     * 
     * @param dbContext the database context of the object store
     * @return the primary key index name, or null if it could not be determined
     */
    protected static String getIndexRequestsPrimaryKeyIndex(DBContext dbContext)
    {
    	// 1st there is a fast-path check to see if this information has already been retrieved for this object store
    	String pkIndex = null;
    	// Only non-null names are cached, so a failed lookup is retried on every call.
    	synchronized (indexRequestsPKIndex)
    	{
    		pkIndex = indexRequestsPKIndex.get(dbContext.getObjectStoreId());
    	}
    	if (pkIndex != null)
    	{
    		return pkIndex;
    	}

    	// 2nd a slow-path lookup is made in the database
    	try
    	{
    		pkIndex = dbContext.getPrimaryKeyIndex("INDEXREQUESTS");
    	} 
    	catch (EngineRuntimeException ere)
    	{
    		// On either database model the failure is only logged, and null is returned, so
    		// callers skip the hint.
    		if (dbContext.getDBModel().equals(DatabaseModel.DB2zOS))
    		{
    			logger.warn("The following exception occurred while looking up the primary key name on the INDEXREQUESTS table.  "
    					+ "If the DB2 for z/OS v10 server is running in Compatibility Mode, this issue will occur because job DSNTIJRT "
    					+ "has not been run and the server is not in New Function Mode. Since the primary key name is used to construct "
    					+ "an optimization hint, the hint will not be applied but processing will continue.", ere);
    		}
    		else
    		{
    			logger.error("The following exception occurred while looking up the primary key name on the INDEXREQUESTS table.  "
    					+ "Since the primary key name is used to construct "
    					+ "an optimization hint, the hint will not be applied but processing will continue.", ere);
    		}
    	}
    	if (pkIndex != null)
    	{
    		synchronized (indexRequestsPKIndex)
    		{
    			indexRequestsPKIndex.put(dbContext.getObjectStoreId(), pkIndex);
    		}
    		return pkIndex;
    	}
    	return null;
    }

	public static void addDeleteOrUpdateHint(DBStatement stmt)
    {
		// Only DB2 gets the guideline. With no primary key name, the statement is left unchanged.
		if (stmt.getDBContext().getDBType() == DatabaseType.DB2)
		{
	    	// Add an optimization guideline so DB2 uses an index scan on the IndexRequests primary key
	    	String pkIndex = getIndexRequestsPrimaryKeyIndex(stmt.getDBContext());

	    	if (pkIndex != null)
	    	{
				stmt.addSQL(" /*<OPTGUIDELINES> "
		    			+ " <IXSCAN TABLE='" + stmt.getQualifiedDBObjectName("IndexRequests")
		    			+ "' INDEX='"+ pkIndex + "'/> " 
		    			+ "</OPTGUIDELINES>*/");
	    	}
		}
    }
    
    /**
     * Selects the given IndexRequests row with an update lock on the caller's context. Returns
     * false when no such row exists.
     */
    public static boolean lockIndexRequestTable(DBContext dbcon, Id objectIdForLock)
    {
    	boolean rowExists = true;
    	DBStatementSelect lockStmt = new DBStatementSelect(dbcon);
    	try
    	{
    		lockStmt.addToSelectList("object_id");
    		lockStmt.setFromClause(lockStmt.getQualifiedDBObjectName("IndexRequests"));
    		lockStmt.appendWhere("object_id = ?");
    		lockStmt.addWhereInBinding(objectIdForLock);
    		lockStmt.setUseUpdateLock(true);
    		DBResult res = lockStmt.execute();

    		if (!res.nextRow())
    		{
    			rowExists = false;
    		}
    	}
    	finally
    	{
        	lockStmt.close();
    	}

    	return rowExists;
    }
       
    /**
     * Create and start a new executor to process the current dispatch list of index request rows, if it is not empty.
     */
    protected void dispatchExecutor() 
    {
        CBRExecutor cbrExecutor = null;
		
		// No-op when the list is null or empty.
		if(dispatchList != null && !dispatchList.isEmpty())
		{
	        cbrExecutor = getCBRExecutor();
	        cbrExecutor.initialize( objectStoreId );
	        // Only a started executor is added, so threadCount limits running executors only.
	        if ( true == TaskManager.runTask(cbrExecutor, objectStoreId, objectStoreName, this) )
	        {
	            // since the execution agent started successfully, go ahead and add it to the list of active agents
	            addActiveExecutor( cbrExecutor );
	        }
	        else
	        {
				IndexRequest ir = dispatchList.get(0);
				logger.error( "Failed to startup executor for CBR on object store: " + objectStoreName 
							+ " -- requests dropped until lease timeout.  First request had target Id: " + ir.getTargetId() + ", #requests: " + dispatchList.size() );
	        }
		}
    }

    /**
     * @return the object store id
     */
    protected Id getObjectStoreId()
    {
        return objectStoreId;
    }

    /**
     * @return the object store name
     */
    protected String getObjectStoreName()
    {
        return objectStoreName;
    }

    /**
     * Creates the temporary table when needed, then takes an update lock on DDState. Fails unless
     * DDState has at least one row. Returns false on any error after counting it, so initialize
     * can retry later.
     */
    private boolean initObjectStoreForCBR()
    {
        //locks DDSTATE table
        DBContext dbcon = null;
        DBStatementBase stmt = null;
        DBResult res = null;
        try
        {
        	//
        	// 1st create the CBR temporary table (DB2 only)
        	//
            dbcon = beginLocalTransaction( objectStoreId );

            // Only the database type whose value is 2 gets the temporary table.
            if ( dbcon.getDBType().getValue() == 2 )
            {
            	createCBRTempTable( dbcon );
            }
            
            stmt = new DBStatementSelect(dbcon);      
            ( (DBStatementSelect)stmt ).addToSelectList("*");
            ( (DBStatementSelect)stmt ).appendFromClause( stmt.getQualifiedDBObjectName("DDState") );
            ( (DBStatementSelect)stmt ).setUseUpdateLock(true);
            res = stmt.execute();
            if( !res.nextRow() )
            {
                throw new EngineRuntimeException( ExceptionCode.DB_NO_RESULT );
            }
            stmt.close();
            commitLocalTransaction();
            // A nonzero count means an earlier attempt failed, so the successful retry is logged.
            if (initializeObjectStoreErrCount > 0)
            {
                logger.error( "Prior error during attempt to initialize object store " + objectStoreName + " for CBR has been successfully retried" );
            }
        }
        catch( Throwable e )
        {
            // tell DBContext to handle TransactionError
            analyzeTransactionError( e, initializeObjectStoreErrCount, "Can't initalize object store " + objectStoreName + " for CBR" );
            // The count passed to analyzeTransactionError is the one from before this failure, and
            // it is never reset.
            initializeObjectStoreErrCount++;
            return false;
        }
        finally
        {
        	if (stmt != null)
        	{
            	try {
					stmt.close();
				} catch (Throwable t) {
					logger.error("Failed to close statement.", t);
				}
        	}
        }
                 
        return true;
    }
      
    
    /**
     * Initialize the designated row in the IndexRequests table b/c this value is used to protect 
     * the integrity of the table while undergoing analysis/crud ops.
     * 
     * @return Returns true if row was successfully updated
     */
    private boolean initializeLockRow()
    {
        // Ensures the IndexRequests row identified by getIdUsedForLock exists. If missing, it is
        // inserted with zero ids and fixed values; if present, its home_id is reset to the zero
        // id. Either way the change is committed.
        DBContext dbcon = null;
        DBStatementBase stmt = null;
        DBResult res = null;
        
        try
        {
            dbcon = beginLocalTransaction( objectStoreId );

            stmt = new DBStatement(dbcon);
            ( (DBStatement)stmt ).addSQL( "select object_id from " + stmt.getQualifiedDBObjectName("IndexRequests") + " where object_id = ?" );
            ( (DBStatement)stmt ).addInBinding(getIdUsedForLock());
            res = stmt.execute();
            boolean rowExists = res.nextRow();           
            stmt.close();
            
            if (!rowExists)
            {
                ObjectStoreCache osc = ObjectStoreCache.getObjectStoreCache( objectStoreId );
                stmt = IndexRequest.buildExInsertStatement(dbcon, Id.ZERO_ID, Id.ZERO_ID, osc, 3
                        ,Id.ZERO_ID, Id.ZERO_ID, 1, new Date(32482080000000L), -1, null, null, Id.ZERO_ID, null, Id.ZERO_ID,getIdUsedForLock() );
                stmt.executeCount();
                stmt.close();
            }
            else
            {
            	stmt = new DBStatement(dbcon);
            	
	            ( (DBStatement)stmt ).addSQL( "UPDATE " + stmt.getQualifiedDBObjectName("IndexRequests") + " set home_id = ? WHERE object_id = ?" );
	            ( (DBStatement)stmt ).addInBinding(Id.ZERO_ID);
	            ( (DBStatement)stmt ).addInBinding(getIdUsedForLock());
	            stmt.executeCount();
	            stmt.close();
            }
            commitLocalTransaction();
            if (initializeIndexAreaErrCount > 0)
            {
                logger.error( "Prior error during attempt to initialize object store " + objectStoreName + " for CBR has been successfully retried" );
            }
            
            return true;
        }
        catch( Throwable e )
        {
            if (stmt != null)
            {
            	try {
					stmt.close();
				} catch (Throwable t) {
					logger.error("Failed to close statement.", t);
				}
            }
            
            // A duplicate-key error means another thread or process inserted the row first, so it
            // counts as success.
            if( e instanceof EngineRuntimeException )
            {
                ExceptionCode ec = ((EngineRuntimeException)e).getExceptionCode();
                
                // Race conditions between threads or processes inserting the lock row can be ignored
                if(ec == ExceptionCode.DB_NOT_UNIQUE)
    			{
                	return true;
    			}
            }
            
            // tell DBContext to handle TransactionError
            analyzeTransactionError( e, initializeIndexAreaErrCount, "Can't initalize object store " + objectStoreName + " for CBR" );
            initializeIndexAreaErrCount++;
            return false;
        }
    }
     
    /**
     * Runs inside the caller's local transaction and commits nothing itself. numInBatch carries
     * over from the delete loop into the update loop, so one batch can hold both deletes and
     * updates, with deletes always first. Full batches are executed and closed at once. A partial
     * last batch is executed at the end.
     */
    private List<CBRDispatcherBatch> updateAndDeleteRequests( DBContext dbContext )
    {
        // FYI, if an error occurs it is expected to be "worked by caller".  Specifically the caller
        // closes the CBRDispatcherBatch.
        int numInBatch = 0;
        int batchNum = 0;
        // Number of JDBC batches needed for deletes and updates together. For example, 700
        // dispatched plus 400 completed with a batch size of 500 gives 1100 / 500 = 2, remainder
        // 100, so 3 batches.
        int nBatches = ( dispatchList.size() + completedIRList.size() ) / maxJDBCBatchSize;
        if((dispatchList.size() + completedIRList.size()) % maxJDBCBatchSize > 0)
        {
        	nBatches++;
        }
        CBRDispatcherBatch batch = null;
        List<CBRDispatcherBatch> batches = new ArrayList<CBRDispatcherBatch>( nBatches );
 
    	PerformanceTimer pt = new PerformanceTimer( true );

    	// Delete statements for completed requests are batched before the updates.
        for( IndexRequest ir : completedIRList )
        {
        	// start new batch as necessary
        	if (numInBatch == 0)
        	{
	        	batch = new CBRDispatcherBatch( dbContext, batchNum++ );
	        	batches.add( batch );
        	}
            batch.addStmtDeleteIndexRequest( ir.getSeqnumIdentity() );
            numInBatch++;
            
            // if batch is now full, execute it
            if( numInBatch == maxJDBCBatchSize )
            {
            	batch.executeStmtBatch();
            	batch.closeStmtBatch();
            	numInBatch = 0;
            }
        }

        // The duplicate meters cover only the delete loop, including execution of any batches it
        // filled.
        if( PCH.isRunning )
        {
        	long dur = (long)(pt.getElapsedTime( true ));
	    	if( duplicateCountMeter != null) { duplicateCountMeter.recordValue(completedIRList.size()); }
	    	if( duplicateCountMeterIA != null) { duplicateCountMeterIA.recordValue(completedIRList.size()); }
	    	if( duplicateDurationMeter != null ) { duplicateDurationMeter.recordValue(dur); }
	    	if( duplicateDurationMeterIA != null ) { duplicateDurationMeterIA.recordValue(dur); }
        }
        
        CSEIndexAreaCache iac = CSEIndexAreaCache.getCSEIndexAreaCacheForObjectStore( objectStoreId );
        Id requestClassId = Constants.Class_CmTextSearchIndexRequest;
        
        pt = new PerformanceTimer( true );
        boolean upgradeStmtAdded = false;
        for( IndexRequest ir : dispatchList )
        {
        	// start new batch as necessary
        	if (numInBatch == 0)
        	{
	        	batch = new CBRDispatcherBatch( dbContext, batchNum++ );
	        	batches.add( batch );
        	}
            // A request that already has an object id only gets its lease renewed. One without an
            // id gets a fresh id and a request class in the same statement.
            if ( ir.getObjectId() != null )
            {
            	// upgraded request, set lease in existing record 
                batch.addStmtUpdateIndexRequest( ir.getSeqnumIdentity() );
            }
            else
            {
            	// we need a new object id for this and therefore need to modify this specific index request
            	if (!upgradeStmtAdded)
            	{
            		// use the Verity request class when the index does not belong to a text search index area
            		if ( iac.getTextSearchIndexAreaForTextSearchIndex( ir.getIndexationId() ) == null )
            		{
            			requestClassId = Constants.Class_CmVerityIndexRequest;
            		}
            		upgradeStmtAdded = true;
        		}
            	
            	// create a new object id, create/execute a statement to upgrade the lease, set the new objectId (id) in the corresponding index requests object
                Id objectId = Id.createId();
                // The id is stored on the in-memory request as well, so the dispatched request and
                // its row carry the same object id.
                ir.setObjectId ( objectId );
                batch.addStmtUpgradeIndexRequest( objectId, requestClassId, ir.getSeqnumIdentity() );
            }
            
            numInBatch++;

            // if batch is now full, execute it
            if( numInBatch == maxJDBCBatchSize )
            {
            	batch.executeStmtBatch();
            	batch.closeStmtBatch();
            	numInBatch = 0;
            	upgradeStmtAdded = false;
            }
        }

        if( numInBatch > 0)
        {
        	//execute Remaining Statement Batch for update
        	batch.executeStmtBatch();
        	batch.closeStmtBatch();
        }

        // The lease meter covers only the update loop, timed from the reset of pt above.
        if( PCH.isRunning )
        {
        	long up = (long)(pt.getElapsedTime( true ));
	    	if( leaseUpdateMeter != null) { leaseUpdateMeter.recordValue(up); }
	    	if( leaseUpdateMeterIA != null) { leaseUpdateMeterIA.recordValue(up); }
        }

        return batches;
    }
    
    //
    // Abstract methods for CBR Implementations (CSE and verity)
    //
    
    /**
     * @return the id used to do lock transactions
     */
    protected abstract Id getIdUsedForLock();

    /**
     * creates temporary table in DB2 database for CBR
     * @param dbcon
     */
    protected abstract void createCBRTempTable (DBContext dbcon );
    
    /**
     * gets updated configuration settings at runtime
     */
    protected abstract void getConfigParams();
  
    /**
     * Get the name of the TaskBase instance
     * 
     * @see com.fentanix.engine.tasks.TaskBase#getName(com.fentanix.api.util.Id, java.lang.String)
     */
    @Override
    protected String getName( Id id, String name )
    {
        return "CBRDispatcher: " + name + " - " + id ;
    }

    /**
     * @return the number of seconds to hold onto a lease
     */
    protected int getLeaseDurationSeconds()
    {
        return leaseDuration;
    }
    
    /**
     * @return true if there are any executors available
     */
    protected synchronized boolean areExecutorsAvailable()
    {
    	// Also prunes ended executors and updates the failure flag as a side effect.
    	return checkActiveExecutors() < threadCount;
    }
    
    /**
     * Remove all dead executors from the list and adjust statistics 
     * @return number of active task executors
     */
    protected synchronized int checkActiveExecutors()
    {
        // hasSystemFailure takes the flag of the last ended executor found in this pass, so a
        // later executor that ended cleanly clears it again. Null entries are dropped without
        // touching the flag. Each removal decrements the shared counter once.
        boolean previousFailure = hasSystemFailure;
        Iterator<CBRExecutor> iter = activeTasks.iterator();
        int cnt = 0;
        while (iter.hasNext())
        {
            CBRExecutor task = iter.next();
            if (null == task)
            {
                iter.remove();
                totalExecutors.decrementAndGet();                
            }
            else if(true == task.hasEnded())
            {
                iter.remove();
                hasSystemFailure = task.hasIndexingBatchFailure;
                totalExecutors.decrementAndGet();
            }
            else
            {
                cnt++;
            }
        }
        // Logs and warns only when the flag changes, not on every pass.
        if (previousFailure != hasSystemFailure) {
            if(logger.isDetailTraceEnabled())
                logger.traceDetail("The CBR indexing failure has changed from " + previousFailure + " to " + hasSystemFailure);
            if (dispatchingDelayEnabled && hasSystemFailure) {
                logger.warn("CBR Dispatching is being slowed down due to indexing batch failures.");
            }            
        }
        return cnt;
    }

    /**
     * Removes dead executors and returns the total number of active executors.
     */
    protected synchronized int getTotalExecutors()
    {
        // Other dispatchers' ended executors are pruned only by their own dispatcher, so this
        // total can still include them.
        checkActiveExecutors();
        return totalExecutors.get();
    }
    
    /**
     * @return the number of executors in the list of active executors of this dispatcher
     */
    protected synchronized int getNumActiveExecutors()
    {
        // Does not prune, so the size can include executors that have already ended.
        return activeTasks.size();
    }
 
    /**
     * add an executor to the list of executors
     */
    synchronized void addActiveExecutor(CBRExecutor cbrExecutor)
    {
        // The shared count and this dispatcher's list grow together under this dispatcher's
        // monitor. checkActiveExecutors shrinks them together.
        totalExecutors.incrementAndGet();
        activeTasks.add(cbrExecutor);
    }
    
    /**
     * This method iterates through the registered domain contexts and counts the number of active threads for the
     * given object store (across all index areas for that object store)
     */
    protected synchronized static int getTotalNumActiveExecutors(Id objectStoreId)
    {
        // A static synchronized method, so it locks the class rather than any one dispatcher. It
        // switches the current domain context to each one in turn to query TaskManager, and the
        // finally block restores the caller's context even on error.
        DomainContext orig = DomainContext.getCurrent();
        Iterator<DomainContext> diter = DomainContext.iterator();
        int count = 0;
        try
        {
            while(diter.hasNext())
            {
                DomainContext ctx = diter.next();
                DomainContext.setCurrent(ctx);
                // Sums executors across all index areas' dispatchers registered for this object
                // store.
                List taskList = TaskManager.getObjectStoreTaskArray(objectStoreId, CBRDispatcher.class);
                if (taskList != null)
                {
                	Iterator iter = taskList.iterator();
                	while (iter.hasNext())
                	{
                		CBRDispatcher disp = (CBRDispatcher)iter.next();
                		count += disp.getNumActiveExecutors();
                	}
                }
            }
        }
        finally
        {
            DomainContext.setCurrent(orig);
        }
        return count;
    }
    
    @Override
    public String toString()
    {
    	return "CBRDispatcher " + objectStoreName;
    }
    
    /* (non-Javadoc)
     * @see com.fentanix.engine.tasks.TaskBase#getLogger()
     */
    @Override
    protected Logger getLogger()
    {
    	return logger;
    }

    /**
     * Class used to represent an index area's CBR handle.
     */
    public static class CBRDispatchHandle
    {
    	/**
    	 * The object Id of the index area (CmTextSearchIndexArea or VerityIndexArea)
    	 */
    	private Id id;
    	
    	/**
    	 * The name of the index area (CmTextSearchIndexArea or VerityIndexArea)
    	 */
    	private String name;
    	
    	/**
    	 * The type of CBR search for this index area
    	 */
    	private CBRSearchType cbrType;
    
    	/**
    	 * only CBRDispatch is allowed to construct this class
    	 */
    	CBRDispatchHandle(Id id, String name, CBRSearchType cbrType)
    	{
    		this.id = id;
    		this.name = name;
    		this.cbrType = cbrType;
    	}
    
    	/**
    	 * @return the object Id of the index area (CmTextSearchIndexArea or VerityIndexArea)
    	 */
    	public Id getId() 
    	{ 
    		return id; 
    	}
    	
    	/**
    	 * @return the name of the index area (CmTextSearchIndexArea or VerityIndexArea)
    	 */
    	public String getName() 
    	{
    		return name; 
    	}
    	
    	/**
    	 * @return the type of CBR search for this index area
    	 */
    	public CBRSearchType getType() 
    	{ 
    		return cbrType; 
    	}
    }
    
    /**
     * get a list of CBR dispatch handles (all index areas) by the specified object store
     * 
     * @param osId a unique identifier for object store
     * @return list of CBR dispatch handles
     */
    public static ArrayList<CBRDispatchHandle> getDispatchHandles( Id osId )
    {
    	// Text search handles come before Verity handles in the list.
    	ArrayList<CBRDispatchHandle> ret = new ArrayList<CBRDispatchHandle>();
    	getSPIDispatchHandles(osId, ret);
    	getVerityDispatchHandles(osId, ret);
    	return ret;
    }
    
    private static void getVerityDispatchHandles(Id osId, ArrayList<CBRDispatchHandle> items)
    {
    	// Without the Verity jar, no Verity handles are added.
    	if( !CBRConfiguration.isK2VerityJarInstalled() )
    	{
    		return;
    	}
    	
	    IndexAreaCache iac = IndexAreaCache.getIndexAreaCacheForObjectStore(osId);
	    int j = iac.getNumVerityIndexAreas();
	    for (int i = 0; i < j; i++)
	    {
			VerityIndexArea via = iac.getVerityIndexArea(i);
			items.add( new CBRDispatchHandle( via.get_Id(), via.get_Name(), CBRSearchType.VERITY ) );
	    }
    }

    private static void getSPIDispatchHandles(Id osId, ArrayList<CBRDispatchHandle> items)
    {
		// if we are running in a multi-domain deployment, we need to check the VS and OS site Ids before running as they could be in separate domains -- if so, do not run on this host
		GCDObject osObj = GCDHelper.getObject(osId);
		Id objectStoreSiteId = GCDHelper.getObjectSiteId(osObj);
		GCDObject virtualServer = GCDHelper.getVirtualServer();
		Id virtualServerSiteId = virtualServer.getIdValue( GCDAttributeId.SITE, 0 );
		// An object store with a site id is skipped unless the virtual server has the same site.
		// An object store without a site id always proceeds.
		if ( objectStoreSiteId != null &&
				(virtualServerSiteId == null || !objectStoreSiteId.equals(virtualServerSiteId)) )
		{
			return;
		}

	    CSEIndexAreaCache iac = CSEIndexAreaCache.getCSEIndexAreaCacheForObjectStore(osId);
	    int j = iac.getNumIndexAreas();
	    for (int i = 0; i < j; i++)
	    {
			CmTextSearchIndexArea via = iac.getIndexArea(i);
			items.add( new CBRDispatchHandle( via.get_Id(), via.get_Name(), CBRSearchType.TEXT_SEARCH ) );
		}
	}

	/**
	 * An empty hook that subclasses may override.
	 */
	protected void updateActiveIndexingCache()
	{ 
	}
}
