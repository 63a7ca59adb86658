package com.fentanix.engine.content;

import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.gcd.GCDAttributeId;
import com.fentanix.engine.util.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;

/**
 * Holds the in-memory queue of RollFwdBatch objects, the map of move-content state, and the
 * settings the roll forward code reads. Settings come from ConfigValueLookup, from GCD through
 * ContentConfigHelper, and from a local rollfwd.properties file.
 */
public class RollFwdQueue {
	
	// fields for trace logging
	private static Logger logger = Logger.getLogger(RollFwdQueue.class, SubSystem.ContentStorage);

	
	/**
	 * Created when the class loads and shared through getGlobalInstance. Each instance gets its
	 * own session id in the constructor.
	 */
	private static RollFwdQueue globalRollFwdQueue = new RollFwdQueue();
	
	/** Return the one and only globally accessible instance
	 * 
	 * @return an instance of RollFwdQueue
	 */
	public static RollFwdQueue getGlobalInstance() {
		
		boolean forceReload = false;
		
		// Without forceReload the settings are loaded only on the first call; later calls return
		// the instance unchanged.
		return getGlobalInstance(forceReload);
	}
		
	/* get the global instance buy forceReload its config properties if needed & requested
	 * 
	 * @param forceReload  reload the property even if it is loaded
	 *
	 */
	public static RollFwdQueue getGlobalInstance(boolean forceReload) {
		
		// sync on object
		globalRollFwdQueue.loadConfigParams(forceReload);
		
		return globalRollFwdQueue;
	}
	
	/* get the global instance buy forceReload its config properties if needed & over minTimeBetweenConfigReloads has passed
	 * 
	 * @param minTimeBetweenConfigReloads  minimum time before reload in milliseconds
	 *
	 */
	public static RollFwdQueue getGlobalInstance(long minTimeBetweenConfigReloads) {
		
        // create a handy reload time
        long currentTime=System.currentTimeMillis();
        // Example: with a 60000 ms minimum at time 1000000, reloadTime is 940000, so the instance
        // reloads only if the last load was earlier than that. lastTimeConfigLoaded is static, so
        // loading a local instance also resets this clock.
        long reloadTime = currentTime - minTimeBetweenConfigReloads;
		
		// sync on object
		if ( reloadTime > RollFwdQueue.lastTimeConfigLoaded ) {
			// A forced reload keeps moveContentState, so entries stored before the reload are
			// still returned by pullMoveContentState.
			globalRollFwdQueue.loadConfigParams(true);
		}
		
		return globalRollFwdQueue;
	}
	
	public static RollFwdQueue getLocalInstance() {
		// Gets its own session id, queue and state. Its settings stay at the field defaults until
		// loadConfigParams is called on it.
		return new RollFwdQueue();
	}
	
	/*
	 * Fields - non-static
	 */
	// used by roll forward task to identify lease requests
	private Id serverSessionId = null;
	
	// Shared config items are reloaded once per interval
	private static long lastTimeConfigLoaded = 0;

	/*
	 *  The rollfwd properties file
	 */
	private boolean parametersLoaded = false;
	private boolean dispatcherEnabled = true;
	private String queueTableName = "ContentQueue";
	private long leaseExpiration = 480;  // seconds

	private long tempLeaseExpiration = 30;  // seconds
	/**
	 * Held in milliseconds. The file key leaseRequestReserveSeconds is given in seconds, and
	 * applyAdvancedCQMgmtDefaults raises this to 70000.
	 */
	private long leaseFudgeMilliseconds = 30000;  // 30/70 seconds
	private int expiredBatchSelectionSize = 512;
	private boolean commitUpdateBeforeSelect = false;
	private int maxWorkerThreads = 25;
	private int maxInMemoryQueueItems = 3;
	private int rollFwdBatchRetryAttempts = 5;
	/**
	 * Integer.MAX_VALUE acts as no limit unless GCD supplies a value.
	 */
	private int maxResolutionBatchSize = Integer.MAX_VALUE;  // disable
	private int partialResolutionChunkSize = 128;

	private boolean dispatcherResolvesBatches = true;
	private boolean auditContentQueueDelete = false;
	private long dispatchNoworkMinWait = 5;  // seconds
	private int selectExpiredPlan = -1;
	private boolean oldStyleSelectExpiredQuery = false;

	// in memory queue of RFBatches to be processed
	private LinkedList queue = new LinkedList();
	// sequence number for assignment to roll fwd batch, used for logging and debug
	private long nextBatchSeqNo = 1;

	/*
	 * Shared state primarily for move content operations
	 */
	private HashMap moveContentState = null;
	

	// Content cleanup configuration items configurable via GCD
	private long tempDBContentLifetime = 36000;
	private long abandonedDBContentCleanupInterval = 3600;
	private long tempFileLifetime = 36000;
	private long abandonedContentCleanupInterval = 1800;
	private long thumbnailTempFileLifetime = 36000;
	private long abandonedThumbnailCleanupInterval = 1800;

	private long fxdevBackoffDuration = 5*60;
	
	// How long to sleep after a db connection error
	private long dbConnectErrorSleep = 30;
	
	/**
	 * Stays 0 unless advanced queue management or the file sets it. Advanced management sets
	 * 15000.
	 */
	private int maxExpiredQueueItems = 0;
	
	/**
	 * 60*60 = 3600 seconds. Advanced management sets 14400, which is four hours.
	 */
	private long maxTimeInExpiredQueueSecs = 60*60;
	
	private boolean useAdvancedExpiredRowSelection = false;
	
	private boolean populateSimpleExpiredBatches = false;
	private long populateSimpleBatchMaxObjectIds = 100;
	
	private boolean useAutoExpiredPlanSelection = false;
	
	private long longQueryWarningMilliseconds = 2500;
	
	private long largeCQRowSetDetectionSeconds = 0;
	private long largeCQRowSetDetectionCount = 20000;
	
	/**
	 * Defaults to true, so on the first load the values set by applyAdvancedCQMgmtDefaults replace
	 * the field defaults above, unless the lookup returns false.
	 */
	private boolean useAdvancedQueueManagement = true;
	
	private boolean sortCQBatchOutSideDB = false;
	
	private long queryCQCreateDateOffset = 0;
	
	private long contentQueueRowCount = 0;
	
	private boolean automaticLeaseExtensionDefault = false;

	// constructor is private
	// caller must use getGlobalInstance or getLocalInstance to get an instance
	private RollFwdQueue() {
		
		// get a session id
		serverSessionId = Id.createId();
		
	}
		
	/**
	 * Order matters. The advanced management defaults are applied first, and lines from
	 * rollfwd.properties then override them. Fields keep their previous values across reloads
	 * unless a step below overwrites them.
	 */
	public synchronized void loadConfigParams(boolean forceReload) {

		// Check if these values were already loaded
		if ( !parametersLoaded || forceReload ) {
			
			// Set before anything is read, so a read that fails partway is not retried until a
			// caller forces a reload.
			parametersLoaded = true;
			
            // mark the load
            lastTimeConfigLoaded = System.currentTimeMillis();
            
			logger.traceDetail("RollFwdQueue: Reloading config.");
			
			// Retrieve configuration items from the db and the local file system.
			// Start with 'advanced queue management' as it can set defaults
			useAdvancedQueueManagement = ConfigValueLookup.getValueAsBoolean("Content.UseAdvancedQueueManagement", useAdvancedQueueManagement);
			// The current field value is passed as the default to the lookup.
			if ( useAdvancedQueueManagement ) {
				applyAdvancedCQMgmtDefaults();
			}
			
			// Establish an empty map for Docs moving between VSs
			if ( this.moveContentState == null ) {
				this.moveContentState = new HashMap(1000);
			}
			
			// open the rollfwd properties file
			File propsFile = new File("rollfwd.properties");
			// Without the file, only the lookup results and the defaults apply.
			if ( propsFile.exists() ) {
				BufferedReader reader = null;

				try { // to read the config file
					reader = new BufferedReader(new InputStreamReader(new FileInputStream(propsFile), "UTF-8"));
					
					String line = null;
					while((line = reader.readLine()) != null) {
						// A limit of 2 keeps any later '=' as part of the value. Lines without '='
						// are skipped. Key and value are not trimmed, so "key = value" matches
						// nothing. Key matching ignores case.
						String[] parts = line.split("=",2); //Max of 2 pieces
						if (parts.length < 2) {
							continue;
						}
						try {
						
						// U S E   A D V A N C E D   Q U E U E   M A N A G E M E N T
						if (parts[0].compareToIgnoreCase("useAdvancedQueueManagement") == 0) {
							// Only "true" or "false" (any case) change the flag; any other value
							// leaves it as it was. A true here applies the advanced defaults
							// again, which overwrites values taken from earlier lines in the file.
							// For this reason the key should come first in the file.
							if (parts[1].compareToIgnoreCase("true") == 0) {
								useAdvancedQueueManagement = true;
								applyAdvancedCQMgmtDefaults();
							}
							if (parts[1].compareToIgnoreCase("false") == 0) {
								// Setting false only clears the flag; values already set by
								// applyAdvancedCQMgmtDefaults stay.
								useAdvancedQueueManagement = false;
							}
						}
						
						// D I S P A T C H E R   E N A B L E D
						if (parts[0].compareToIgnoreCase("dispatcherEnabled") == 0) {
							if (parts[1].compareToIgnoreCase("true") == 0) {
								dispatcherEnabled = true;
							}
							if (parts[1].compareToIgnoreCase("false") == 0) {
								dispatcherEnabled = false;
							}
						}

						// Q U E U E   T A B L E   N A M E
						if (parts[0].compareToIgnoreCase("queueTableName") == 0) {
							// The value is taken verbatim, without trimming.
							queueTableName = parts[1];
						}

						// T E M P   L E A S E   E X P I R A T I O N
						if (parts[0].compareToIgnoreCase("tempLeaseExpiration") == 0) {
							// Parsed as an int and widened to long, so values outside the int
							// range cannot be given here.
							tempLeaseExpiration = Integer.valueOf(parts[1]);
						}
						
						// C O M M I T   U P D A T E   B E F O R E   S E L E C T
						if (parts[0].compareToIgnoreCase("commitUpdateBeforeSelect") == 0) {
							if (parts[1].compareToIgnoreCase("true") == 0) {
								commitUpdateBeforeSelect = true;
							}
							if (parts[1].compareToIgnoreCase("false") == 0) {
								commitUpdateBeforeSelect = false;
							}
						}
						
						// D I S P A T C H E R   R E S O L V E S   B A T C H E S
						if (parts[0].compareToIgnoreCase("dispatcherResolvesBatches") == 0) {
							if (parts[1].compareToIgnoreCase("true") == 0) {
								dispatcherResolvesBatches = true;
							}
							if (parts[1].compareToIgnoreCase("false") == 0) {
								dispatcherResolvesBatches = false;
							}
						}
						
						// A U D I T   C Q   D E L E T E   D E F A U L T
						if (parts[0].compareToIgnoreCase("auditContentQueueDelete") == 0) {
							if (parts[1].compareToIgnoreCase("true") == 0) {
								auditContentQueueDelete = true;
							}
							if (parts[1].compareToIgnoreCase("false") == 0) {
								auditContentQueueDelete = false;
							}
						}

						// F X D E V   B A C K O F F   D U R A T I O N
						if (parts[0].compareToIgnoreCase("fxdevBackoffDuration") == 0) {
							fxdevBackoffDuration = Integer.valueOf(parts[1]);
						}

						// D B   C O N N E C T   E R R O R   S L E E P
						if (parts[0].compareToIgnoreCase("dbConnectErrorSleep") == 0) {
							dbConnectErrorSleep = Integer.valueOf(parts[1]);
						}

						// S E L E C T   E X P I R E D   P L A N
						if (parts[0].compareToIgnoreCase("selectExpiredPlan") == 0) {
							selectExpiredPlan = Integer.valueOf(parts[1]);
						}
						
						// L E A S E   R E Q U E S T   R E S E R V E   S E C O N D S
						if (parts[0].compareToIgnoreCase("leaseRequestReserveSeconds") == 0) {
							// Seconds to milliseconds; for example, 45 becomes 45000.
							leaseFudgeMilliseconds = (int)Integer.valueOf(parts[1]) * 1000;
						}
						
						// O L D   S T Y L E   S E L E C T   E X P I R E D   Q U E R Y
						if (parts[0].compareToIgnoreCase("oldStyleSelectExpiredQuery") == 0) {
							if (parts[1].compareToIgnoreCase("true") == 0) {
								oldStyleSelectExpiredQuery = true;
							}
							if (parts[1].compareToIgnoreCase("false") == 0) {
								oldStyleSelectExpiredQuery = false;
							}
						}
						
						// M A X   E X P I R E D   Q U E U E   I T E M S
						if (parts[0].compareToIgnoreCase("maxExpiredQueueItems") == 0) {
							maxExpiredQueueItems = Integer.valueOf(parts[1]);
						}
						
						// M A X   T I M E   I N   E X P I R E D   Q U E U E   I T E M S   (secs)
						if (parts[0].compareToIgnoreCase("maxTimeInExpiredQueueSecs") == 0) {
							maxTimeInExpiredQueueSecs = Integer.valueOf(parts[1]);
						}
						
						// U S E   A D V A N C E D   E X P I R E D   R O W   S E L E C T I O N
						if (parts[0].compareToIgnoreCase("useAdvancedExpiredRowSelection") == 0) {
							if (parts[1].compareToIgnoreCase("true") == 0) {
								useAdvancedExpiredRowSelection = true;
							}
							if (parts[1].compareToIgnoreCase("false") == 0) {
								useAdvancedExpiredRowSelection = false;
							}
						}
						
						// P O P U L A T E   S I M P L E   E X P I R E D   B A T C H E S
						if (parts[0].compareToIgnoreCase("populateSimpleExpiredBatches") == 0) {
							if (parts[1].compareToIgnoreCase("true") == 0) {
								populateSimpleExpiredBatches = true;
							}
							if (parts[1].compareToIgnoreCase("false") == 0) {
								populateSimpleExpiredBatches = false;
							}
						}
						
						// P O P U L A T E   S I M P L E   B A T C H   M A X   O B J E C T   I D S
						if (parts[0].compareToIgnoreCase("populateSimpleBatchMaxObjectIds") == 0) {
							populateSimpleBatchMaxObjectIds = Integer.valueOf(parts[1]);
						}
						
						// U S E   A U T O   E X P I R E D   P L A N   S E L E C T I O N
						if (parts[0].compareToIgnoreCase("useAutoExpiredPlanSelection") == 0) {
							if (parts[1].compareToIgnoreCase("true") == 0) {
								useAutoExpiredPlanSelection = true;
							}
							if (parts[1].compareToIgnoreCase("false") == 0) {
								useAutoExpiredPlanSelection = false;
							}
						}
						
						// L O N G   Q U E R Y   W A R N I N G   M I L L I S E C O N D S
						if (parts[0].compareToIgnoreCase("longQueryWarningMilliseconds") == 0) {
							longQueryWarningMilliseconds = Integer.valueOf(parts[1]);
						}
						
						// L A R G E   R O W S E T   D E T E C T I O N   S E C O N D S
						if (parts[0].compareToIgnoreCase("largeCQRowSetDetectionSeconds") == 0) {
							largeCQRowSetDetectionSeconds = Integer.valueOf(parts[1]);
						}
						
						// L A R G E   C Q   R O W S E T   D E T E C T I O N   C O U N T
						if (parts[0].compareToIgnoreCase("largeCQRowSetDetectionCount") == 0) {
							largeCQRowSetDetectionCount = Integer.valueOf(parts[1]);
						}

						// S O R T   C Q   B A T C H   O U T   S I D E   D B
						if (parts[0].compareToIgnoreCase("sortCQBatchOutSideDB") == 0) {
							if (parts[1].compareToIgnoreCase("true") == 0) {
								sortCQBatchOutSideDB = true;
							}
							if (parts[1].compareToIgnoreCase("false") == 0) {
								sortCQBatchOutSideDB = false;
							}
						}
						
						// Q U E R Y   C Q   C R E A T E   D A T E   O F F S E T
						if (parts[0].compareToIgnoreCase("queryCQCreateDateOffset") == 0) {
							queryCQCreateDateOffset = Integer.valueOf(parts[1]);
						}
						} catch(NumberFormatException e) {
							// value is not an integer; keep the current setting and read on
						}
					}// end while there are config parms
				} catch(FileNotFoundException e) {
					// do nothing
				} catch(IOException e) {
					// do nothing
				} finally {
					// Closes the reader whether reading finished normally or hit an IOException.
					if ( reader != null ) {
						try {
							reader.close();
						} catch(IOException e) {
							// ignore
						}
					}
				}// end catch over propsFile.exists(), finally
			}// end if propsFile exists
		} // end if ! parametersLoaded
	}// end loadconfigParams

	
	// get the number of roll forward batches
	public synchronized int getBatchCount() {
		
		// cache the size
		int iResult = this.queue.size();
		
		// done
		return iResult;
	}
	
	// Iterate over the roll forward batch list and sum up the requests in each batch
	public synchronized int getTotalRequestCount() {
		
		// Walks every batch while holding the lock, so the cost grows with the number of queued
		// batches.
		int iResult = 0;
		ListIterator it = this.queue.listIterator();
		while (it.hasNext()) {
			RollFwdBatch rfb = (RollFwdBatch)it.next();
			iResult += rfb.getCount();
			
		}
		return iResult;
	}
	
	// add to the RF queue
	public synchronized int add(RollFwdBatch RFB) {
		
		int qsize;
		// Each batch gets the next number, starting at 1, whichever end of the queue it goes to.
		RFB.setBatchSeqNo(nextBatchSeqNo++);
		
		// check the sentinel to establish order
		if ( RFB.getHighPriorityBatchFlag() ) {
			
			// make it the first one to process
			this.queue.addFirst(RFB);
		} else {
			
			// append to the tail
			this.queue.add(RFB);
		}
		
		// cache the size to return it
		qsize = queue.size();

		return qsize;
		
	}// end add
	
	
	// Used by Dispatcher to pull work
	public synchronized RollFwdBatch pullBatch() {
		// Get first request from the queue
		RollFwdBatch RFB = null;
		
		if ( ! this.queue.isEmpty() ) {
			// Returns null when the queue is empty.
			RFB = (RollFwdBatch)this.queue.removeFirst();
		}
		
		// fall through
		return (RFB);
	} // end pullBatch
	
	
	/**
	 * The lock covers only creating the iterator. LinkedList's iterator throws
	 * ConcurrentModificationException if add or pullBatch changes the list while the iterator is
	 * in use.
	 */
	public synchronized Iterator iterator() {
		return ( this.queue.listIterator() );
	}

	public boolean getDispatcherEnabled() {
		return this.dispatcherEnabled;
	}

	public Id getSessionId() {
		return this.serverSessionId;
	}

	public String getTableName() {
		return this.queueTableName;
	}

	public long getLeaseExpirationSeconds() {
		// These getters pass the field value as the default on every call, so GCD and lookup
		// values are consulted each time rather than cached.
		return ContentConfigHelper.getLongValue(GCDAttributeId.LEASE_DURATION, this.leaseExpiration);
	}

	public long getTempLeaseExpirationSeconds() {
		return ConfigValueLookup.getValueAsLong("Content.TempLeaseExpiration", this.tempLeaseExpiration);
	}

	public int getExpiredBatchSelectionSize() {
		return ContentConfigHelper.getIntValue(GCDAttributeId.EXPIRED_BATCH_SELECTION_SIZE, this.expiredBatchSelectionSize);
	}
	
	public int getSelectExpiredPlan() {
		return this.selectExpiredPlan;
	}

	public boolean getCommitUpdateBeforeSelect() {
		return ConfigValueLookup.getValueAsBoolean("Content.CommitUpdateBeforeSelect", this.commitUpdateBeforeSelect);
	}

	public int getMaxWorkerThreads() {
		return ContentConfigHelper.getIntValue(GCDAttributeId.CONTENT_QUEUE_NUM_WORKERS, this.maxWorkerThreads);
	}

	public int getMaxInMemoryQueueItems() {
		return ContentConfigHelper.getIntValue(GCDAttributeId.MAX_IN_MEMORY_QUEUE_ITEMS, this.maxInMemoryQueueItems);
	}

	/**
	 * Clamps the minimum to the maximum and stores the result back in the field, so the clamped
	 * value becomes the default on the next call. Example: with a 480 s lease and auto extension
	 * on, the maximum is 235; a GCD value of 300 becomes 235.
	 */
	public long getDispatchNoworkMinWait() {
		// Get this GCD value
		this.dispatchNoworkMinWait = ContentConfigHelper.getLongValue(GCDAttributeId.DISPATCHER_WAIT_INTERVAL, this.dispatchNoworkMinWait);
		
		// Make sure the max is not less than the min
		if ( this.dispatchNoworkMinWait > getDispatchNoworkMaxWait() ) {
			this.dispatchNoworkMinWait = getDispatchNoworkMaxWait();
		}
		
		return dispatchNoworkMinWait;
	}

	public long getDispatchNoworkMaxWait() {
		
		// Designed to set a larger max wait
		// when lease duration is longer and 
		// including a fudge factor
        long defaultNoworkMaxWait = this.getLeaseExpirationSeconds();
        if ( getAutomaticLeaseExtensionEnabled() ) {
        	// Integer division: 480 gives 235, and 481 also gives 235.
        	defaultNoworkMaxWait = (defaultNoworkMaxWait / 2) - 5;
        }
        
        // Use maxWaitTime to set an upper limit
        long maxWaitTime = ConfigValueLookup.getValueAsLong("Content.DispatchNoworkMaxWait", defaultNoworkMaxWait);

		return maxWaitTime;
	}

	public int getRollFwdBatchRetryAttempts() {
		return ContentConfigHelper.getIntValue(GCDAttributeId.ROLL_FWD_BATCH_RETRY_ATTEMPTS, this.rollFwdBatchRetryAttempts);
	}

	public int getMaxResolutionBatchSize() {
		return ContentConfigHelper.getIntValue(GCDAttributeId.MAX_RESOLUTION_BATCH_SIZE, this.maxResolutionBatchSize);
	}

	public int getPartialResolutionChunkSize() {
		return ContentConfigHelper.getIntValue(GCDAttributeId.PARTIAL_RESOLUTION_CHUNK_SIZE, this.partialResolutionChunkSize);
	}

	public  boolean getDispatcherResolvesBatches() {
		return ConfigValueLookup.getValueAsBoolean("Content.DispatcherResolvesBatches", this.dispatcherResolvesBatches);
	}

	public boolean getAuditContentQueueDelete() {
		return ConfigValueLookup.getValueAsBoolean("Content.AuditContentQueueDelete", this.auditContentQueueDelete);
	}

	public synchronized void putMoveContentState(String key, Object mcState) {
		this.moveContentState.put(key, mcState);
	}

	/**
	 * Removing the entry means each stored state is handed out once; an unknown key returns null.
	 */
	public synchronized Object pullMoveContentState(String key) {
		Object mcState = this.moveContentState.remove(key);
		return mcState;
	}

	public long getTempDBContentLifetime() {
		return ContentConfigHelper.getLongValue(GCDAttributeId.TEMP_DBCONTENT_LIFETIME, this.tempDBContentLifetime);
	}

	public long getAbandonedDBContentCleanupInterval() {
		return ContentConfigHelper.getLongValue(GCDAttributeId.ABANDONED_DBCONTENT_CLEANUP_INTERVAL, this.abandonedDBContentCleanupInterval);
	}

	public long getTempFileLifetime() {
		return ContentConfigHelper.getLongValue(GCDAttributeId.TEMP_FILE_LIFETIME, this.tempFileLifetime);
	}

	public long getAbandonedContentCleanupInterval() {
		return ContentConfigHelper.getLongValue(GCDAttributeId.ABANDONED_CONTENT_CLEANUP_INTERVAL, this.abandonedContentCleanupInterval);
	}

	public long getThumbnailTempFileLifetime() {
		return ContentConfigHelper.getLongValue(GCDAttributeId.THUMBNAIL_TEMP_FILE_LIFE_TIME, this.thumbnailTempFileLifetime);
	}

	public long getAbandonedThumbnailCleanupInterval() {
		return ContentConfigHelper.getLongValue(GCDAttributeId.ABANDONED_THUMBNAIL_CLEANUP_INTERVAL, this.abandonedThumbnailCleanupInterval);
	}

	public long getFxdevBackoffDuration() {
		return ConfigValueLookup.getValueAsLong("Content.FxdevBackoffDuration", this.fxdevBackoffDuration);
	}

	public long GetDbConnectErrorSleep() {
		return ConfigValueLookup.getValueAsLong("Content.DbConnectErrorSleep", this.dbConnectErrorSleep);
	}

	/**
	 * The getters from here on return values fixed at load time (file lines or advanced defaults)
	 * and do not consult a lookup.
	 */
	public long getLeaseFudgeMilliseconds() {
		return this.leaseFudgeMilliseconds;
	}

	public boolean getOldStyleSelectExpiredQuery() {
		return this.oldStyleSelectExpiredQuery;
	}

	public int getMaxExpiredQueueItems() {
		return this.maxExpiredQueueItems;
	}

	public long getMaxTimeInExpiredQueueSecs() {
		return this.maxTimeInExpiredQueueSecs;
	}

	public boolean getUseAdvancedExpiredRowSelection() {
		return this.useAdvancedExpiredRowSelection;
	}

	public boolean getPopulateSimpleExpiredBatches() {
		return this.populateSimpleExpiredBatches;
	}

	public long getPopulateSimpleBatchMaxObjectIds() {
		return this.populateSimpleBatchMaxObjectIds;
	}

	public boolean getUseAutoExpiredPlanSelection() {
		return this.useAutoExpiredPlanSelection;
	}
	
	public long getLongQueryWarningMilliseconds() {
		return this.longQueryWarningMilliseconds;
	}
	
	public long getLargeCQRowSetDetectionSeconds() {
		return this.largeCQRowSetDetectionSeconds;
	}

	public long getLargeCQRowSetDetectionCount() {
		return this.largeCQRowSetDetectionCount;
	}
	
	public boolean getSortCQBatchOutSideDB() {
		return this.sortCQBatchOutSideDB;
	}
	
	public long getQueryCQCreateDateOffset() {
		return this.queryCQCreateDateOffset;
	}
	
	/**
	 * Synchronized so that reads and writes of this 64-bit value are atomic and visible across
	 * threads.
	 */
	public synchronized long getContentQueueRowCount() {
		return this.contentQueueRowCount;
	}
	
	public synchronized void setContentQueueRowCount(long rowCount) {
		this.contentQueueRowCount = rowCount;
	}

	public boolean getAutomaticLeaseExtensionEnabled() {
		
		// return the config param
		return ConfigValueLookup.getValueAsBoolean("Content.CQAutoLeaseExtensionEnabled", this.automaticLeaseExtensionDefault);
	}
	

	/**
	 * Overwrites the current values without checking them, so it must run before the file lines
	 * that are meant to override it.
	 */
	private void applyAdvancedCQMgmtDefaults() {
		
		if ( logger.isDetailTraceEnabled() ) {
			logger.traceDetail("useAdvancedQueueManagement is true, setting defaults");
		}

		// set some defaults
		this.maxExpiredQueueItems = 15000;
		this.maxTimeInExpiredQueueSecs = 14400;
		this.useAdvancedExpiredRowSelection = true;
		this.longQueryWarningMilliseconds = 2500;
		this.populateSimpleExpiredBatches = true;
		this.populateSimpleBatchMaxObjectIds = 130;
		this.useAutoExpiredPlanSelection = true;
		// 420 seconds is seven minutes.
		this.largeCQRowSetDetectionSeconds = 420;  // 7 minutes defaut
		this.largeCQRowSetDetectionCount = 20000;
		// 70000 ms, compared with the 30000 ms field default.
		this.leaseFudgeMilliseconds = 70000;
		this.queryCQCreateDateOffset = -1;
		
	}

	
}// end class
