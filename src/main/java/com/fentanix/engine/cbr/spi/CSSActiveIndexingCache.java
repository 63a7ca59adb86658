/*
 * Keeps an in-memory record of which text search server holds the indexing lease on each index,
 * and chooses and stores the server that should index a given index. Two static maps are shared.
 * indexToServerLookup points each index id at one server. tsServerCache holds one ConcurrentCache
 * of TextSearchIndexCache entries per server, and createOrUpdateCacheEntry and
 * removeCacheEntryForServerChange keep the two maps in step. pickIndexServer reads the TextIndex
 * row under an update lock, prefers a server whose lease is still active, and otherwise picks from
 * the affinity group by load and response time; it writes the assignment and lease back, commits,
 * and resets recent operation statistics when the assignment moved. The other public methods load
 * leases for an index area or answer load and rebalancing questions from the cached entries.
 */
package com.fentanix.engine.cbr.spi;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.exception.Exceptions;
import com.fentanix.apiimpl.smm.PerformanceTimer;
import com.fentanix.apiimpl.util.ConcurrentCache;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.cbr.CBRIndexer;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.dbpersist.DBContext;
import com.fentanix.engine.dbpersist.DBInBindingList;
import com.fentanix.engine.dbpersist.DBResult;
import com.fentanix.engine.dbpersist.DBStatementSelect;
import com.fentanix.engine.dbpersist.DBStatementUpdate;
import com.fentanix.engine.metadatacache.ObjectStoreCache;
import com.fentanix.engine.tasks.TaskManager;
import com.fentanix.engine.tasks.WorkerBackgroundTask;
import com.fentanix.engine.util.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Random;
import java.util.Set;

public class CSSActiveIndexingCache
{
	private final static Logger logger = Logger.getLogger(CSSActiveIndexingCache.class,
			SubSystem.CBR);
	
	/**
	 * Maps an index id to the server whose cache in tsServerCache holds that index's entry. An
	 * index is listed under at most one server, because every add through createOrUpdateCacheEntry
	 * first removes the entry under a different previous server.
	 */
	private static Map<Id, Id> indexToServerLookup = Collections.synchronizedMap(new HashMap<Id, Id>()) ;
	private final static int TS_SERVER_CACHE_MAX_ENTRIES_DEFAULT = 8192;
	/**
	 * Lifetime in seconds handed to each per-server ConcurrentCache, read once when the class
	 * loads; it defaults to 7200.
	 */
	private static final int TS_SERVER_CACHE_TTL_DEFAULT = ConfigValueLookup.getValueAsInt(
			"com.fentanix.cbr.tsActiveIndexingCacheTTLInSec", 7200);

	/**
	 * One ConcurrentCache per server id, created lazily by getTSSCache; no method here removes a
	 * server's cache once it exists.
	 */
	private static Map<Id, ConcurrentCache> tsServerCache = Collections.synchronizedMap(new HashMap<Id, ConcurrentCache>()) ;
	/**
	 * Breaks ties between equally loaded servers in pickTheBestServer.
	 */
	private final static Random rand = new Random(System.currentTimeMillis());
	
    /**
     * Percentage above the best average response time that a server may be and still count as a
     * candidate; it defaults to 5.
     */
    private static final int candidatesResponseTimeRange = ConfigValueLookup.getValueAsInt(
    		"com.fentanix.cbr.CandidateServersResponseTimeRange", 5);
    
    // This timeout is how long we wait for index write access check before deciding to defer the indexing request.
    private static final int indexWriteAccessCheckTimeoutInSeconds = ConfigValueLookup.getValueAsInt(
    		"com.fentanix.cbr.IndexWriteAccessCheckTimeoutInSeconds", 120);
    
	/**
	 * When false, which is the default, a rebalancing index is moved to a new server without first
	 * asking that server for write access.
	 */
	private static final boolean enableIndexWriteAccessCheck = ConfigValueLookup.getValueAsBoolean(
			"com.fentanix.cbr.EnableIndexWriteAccessCheck", false);

	/**
	 * Reads only the in-memory lookup and does not touch the database; it returns null when the
	 * index has no cached server.
	 */
	public static Id getCachedServerId(Id indexId)
	{
		return indexToServerLookup.get(indexId);
	}
	
	/**
	 * Refreshes the cache from every TextIndex row in the index area whose lease has not yet
	 * expired. Any failure is logged and swallowed, so a caller cannot tell a failed refresh from
	 * an empty one.
	 */
	public static void populateActiveIndexingCache( Id objectStoreId, String objectStoreName,
			Id indexAreaId, String indexAreaName )
	{
		DBContext dbContext = null;
		DBStatementSelect selStmt = null;
		
		try {
			if( logger.isDetailTraceEnabled() ){
				logger.traceDetail("Populating active indexing cache for index area " + indexAreaId);
			}
			
			dbContext = CallState.getCallContext().getDBContext( objectStoreId );
			selStmt = new DBStatementSelect( dbContext );
			// Columns are read back by position below (0 is object_id through 6 is
			// recent_ops_duration), so this list and the getters must stay in the same order.
			buildSelectList(selStmt);
            selStmt.appendFromClause( selStmt.getQualifiedDBObjectName( "TextIndex" ) );
            selStmt.appendWhereClause( "parent_id = ? AND lease_expiry_time > ?" );
            selStmt.addWhereInBinding( indexAreaId );
            selStmt.addWhereInBinding( new Date() );
			
            DBResult res = selStmt.execute();
            while( res.nextRow() ){
            	Id indexId = res.getId( 0 );
            	String indexName = res.getString(1);
            	Id currServerId = res.getId( 2 );
            	// A row with a live lease but no server drops any stale cached entry for that
            	// index instead of caching a null server.
            	if( currServerId != null ) {
            		ConcurrentCache serverCache = getTSSCache( currServerId, true );
            		createOrUpdateCacheEntry( serverCache, indexId,
    						indexAreaId, objectStoreId, indexName,
    						indexAreaName, objectStoreName, currServerId,
    						res.getDate( 3 ), res.getInt(4), res.getInt(5), res.getDouble(6) );
            	} else {
            		Id preServerId = indexToServerLookup.get( indexId );
            		if( preServerId != null ){
            			removeCacheEntryForServerChange( preServerId, currServerId, indexId );
            		}
            	}           		
            }
		} catch (Throwable e){
			logger.error("Population of CSS Active Indexing Cache for index area " + indexAreaId + 
					" got following exception:" + e.getMessage(), e);
		} finally{
			if( selStmt != null ){
				selStmt.close();
			}
		}
		
	}
	
	/**
	 * Runs under the tsServerCache lock so that two threads asking for the same new server cannot
	 * each create and store a separate cache. With create false it can return null.
	 */
	static ConcurrentCache getTSSCache( Id currServerId, boolean create )
	{
		synchronized( tsServerCache ) {
		ConcurrentCache cache = tsServerCache.get( currServerId );
		if( cache == null && create )
		{
			cache = new ConcurrentCache( false, TS_SERVER_CACHE_TTL_DEFAULT, 
				TS_SERVER_CACHE_MAX_ENTRIES_DEFAULT, null, "Active Indexing Cache", true);
			tsServerCache.put( currServerId, cache );
		}
		
		return cache;
		}
		
	}

	static
	void buildSelectList(DBStatementSelect stmt)
	{
		// The column order here is relied on by the positional reads in
		// populateActiveIndexingCache.
		stmt.addToSelectList("object_id, index_name, current_index_server, " +
				"lease_expiry_time, indexing_status, recent_ops_submitted, recent_ops_duration");
	}

	/**
	 * Null-aware inequality of two server ids. For example, (null, S1) and (S1, S2) return true,
	 * while (null, null) and (S1, S1) return false.
	 */
	static boolean hasServerChanged(Id origServerId, Id newServerId)
	{
		if( origServerId == null && newServerId != null )
			return true;
		
		if( origServerId != null && newServerId == null )
			return true;
		
		if( origServerId != null && 
				newServerId != null && 
				!origServerId.equals( newServerId ) )
			return true;
		
		return false;
		
	}

	/**
	 * Treats the cached entry as current only when server id, lease expiry and indexing status all
	 * match the database row, with null matching only null.
	 */
	private static boolean isCachedServerUpToDate(Id cacheServerId, Id dbServerId,
			Date cacheExpiryTime, Date dbExpiryTime, int cacheIndexingStatus, int dbIndexingStatus )
	{
		
		if( cacheServerId == null && dbServerId != null )
			return false;
		
		if( cacheServerId != null && dbServerId == null )
			return false;
		
		if( cacheServerId != null && !cacheServerId.equals( dbServerId ) )
			return false;
		
		if( cacheExpiryTime == null && dbExpiryTime != null )
			return false;
		
		if( cacheExpiryTime != null && dbExpiryTime == null )
			return false;
		
		if( cacheExpiryTime != null && !cacheExpiryTime.equals( dbExpiryTime ) )
			return false;
		
		if( cacheIndexingStatus != dbIndexingStatus )
			return false;
		
		return true;
		
	}
	
	/**
	 * Static and synchronized, so all picks in this JVM run one at a time. The result is the
	 * server to index with. If indexing must wait, it throws a defer exception instead, after
	 * committing the assignment.
	 */
	public static synchronized TextSearchServerData pickIndexServer( Id objectStoreId, 
			Id indexAreaId, Id indexId )
	{
		TextSearchServerData preferredServer = null;
		DBContext dbContext = null;
		TextSearchServerSelector tsServerSelector = null;
		boolean rollback = true;
		List<TextSearchServerData> tsServers = null;
		TextSearchIndexCache tsIndexFromDB = null;
		
		try {
			// read the index row with an update lock before looking at the cache
			dbContext = CallState.getCallContext().beginLocalTransaction( objectStoreId );
			// Reads the row even when its lease has expired (getExpired true), and holds the
			// update lock until the transaction commits or rolls back in the finally block.
			tsIndexFromDB = getTextIndexFromDB( dbContext, objectStoreId, 
					indexId, indexAreaId, true, true );
			if( tsIndexFromDB == null ) {
				throw new EngineRuntimeException( ExceptionCode.CBR_TS_NO_INDEX_FOUND_FOR_INDEXATION_ID, 
						String.valueOf( indexId ) );
			}

			// An index in rebalancing (status 2) with a live lease is not reassigned. The cache is
			// refreshed from the locked row, and the call defers without writing anything.
			if( tsIndexFromDB.getLeaseExpiryTime() != null && 
					tsIndexFromDB.getLeaseExpiryTime().after( new Date() ) &&
					tsIndexFromDB.getIndexingStatus() == 2 ) {
				
				if( tsIndexFromDB.currentIndexServer != null ){
					ConcurrentCache serverCache = getTSSCache( tsIndexFromDB.currentIndexServer, true );
					createOrUpdateCacheEntry( serverCache, indexId,
							indexAreaId, objectStoreId, tsIndexFromDB.indexName,
							null, null, tsIndexFromDB.currentIndexServer,
							tsIndexFromDB.leaseExpiryTime, tsIndexFromDB.indexingStatus,
							tsIndexFromDB.opsSubmitted, tsIndexFromDB.opsDuration );
				}

				String deferIndexingReason = tsIndexFromDB + " is in rebalancing state and " +
						"lease has not expired. Because reindexing will resume at a " +
						"later time, no action is required.";
				throw new EngineRuntimeException( ExceptionCode.CBR_TS_DEFER_INDEXING_REBALANCING, 
						new Object[]{ indexId, indexAreaId, objectStoreId, deferIndexingReason });
			}
			
			Id cachedServerId = indexToServerLookup.get( indexId );
			if( cachedServerId != null) {
				// A server id in the lookup means its cache was already created by
				// createOrUpdateCacheEntry, so create is false here.
				ConcurrentCache cache = getTSSCache( cachedServerId, false );
				TextSearchIndexCache tsIndexFromCache = (TextSearchIndexCache)cache.find( indexId );
				if( tsIndexFromCache != null && // cached server exists & is up to date?
					isCachedServerUpToDate( cachedServerId, tsIndexFromDB.currentIndexServer, 
						tsIndexFromCache.getLeaseExpiryTime(), tsIndexFromDB.leaseExpiryTime,
						tsIndexFromCache.indexingStatus, tsIndexFromDB.indexingStatus ) ) {
					
					boolean rebalancing = tsIndexFromCache.indexingStatus == 2;
					
					if( tsIndexFromCache.getLeaseExpiryTime().after( new Date() ) ) {
						// Index lease is still active
						tsServerSelector = new TextSearchServerSelector(objectStoreId,
								indexAreaId, indexId, cachedServerId, true, null );
						preferredServer = tsServerSelector.getSelectedIndexServer();
					} else if( !rebalancing ) {
						// Index lease has expired but index is not in rebalancing state
						tsServerSelector = new TextSearchServerSelector(objectStoreId,
								indexAreaId, indexId, cachedServerId, true, null );
						preferredServer = tsServerSelector.getSelectedIndexServer();
						// A selector that wants to defer is discarded here so that the later steps
						// choose again instead of keeping a deferred choice.
						if(tsServerSelector.shouldDeferIndexing())
						{
							preferredServer = null;
							tsServerSelector = null;
						}
					}

					if( preferredServer != null && logger.isModerateTraceEnabled() ) {
						logger.traceModerate("pickIndexServer : Found cached " + preferredServer.toString() +
								" with active lease on " + tsIndexFromCache.toString());
					}
				}
			}
			
			// Index Server may have active lease and may not be cached yet
			if( preferredServer == null && tsIndexFromDB.getLeaseExpiryTime() != null && 
					tsIndexFromDB.getLeaseExpiryTime().after( new Date() ) ) {
			
				tsServerSelector = new TextSearchServerSelector(objectStoreId,
						indexAreaId, indexId, tsIndexFromDB.currentIndexServer, true, null );
				preferredServer = tsServerSelector.getSelectedIndexServer();

				if( preferredServer != null && logger.isModerateTraceEnabled() ) {
					logger.traceModerate("pickIndexServer : Found non cached " + preferredServer.toString() + 
							" with active lease on " + tsIndexFromDB.toString());
				}
			}
			
			// create server selector only if the selector hasn't been created yet.
			if( preferredServer == null ) {
				// Drops any selector built above that produced no server, so the assignment step
				// starts fresh.
				tsServerSelector = null;
				tsServers = TextSearchServerCache.getIndexServersInAffinityGroup( indexId, objectStoreId );
				if( logger.isDetailTraceEnabled() ){
					logger.traceDetail("pickIndexServer : Retrieved following available indexing servers " + tsServers);
				}
				// With no servers available, the selector keeps the row's current server id, which
				// preserves the existing assignment in the update that follows.
				if( tsServers.size() == 0 ) {
					tsServerSelector = new TextSearchServerSelector( objectStoreId, indexAreaId, indexId, null, false, null );		
					tsServerSelector.setSelectedServerId(tsIndexFromDB.currentIndexServer);
				}
				else if( tsServers.size() == 1) {
						TextSearchServerData tsData = tsServers.get( 0 );
						tsServerSelector = new TextSearchServerSelector( objectStoreId, indexAreaId, indexId, tsData.objectId, false, tsData );				
				} // we have more servers to choose from, go for load balancing
			}
			
			tsServerSelector = updateTextIndexAndCacheWithAssignment( dbContext, objectStoreId,
					indexAreaId, indexId, tsServerSelector, tsServers, tsIndexFromDB );
			preferredServer = tsServerSelector.getSelectedIndexServer();
			
			// The assignment is committed before any defer exception below, so a deferred index
			// still records the server and lease the selector chose.
			dbContext.commitConnection();
			rollback = false;

			if( tsServerSelector.shouldDeferIndexing() ) {
				if( preferredServer == null ) {
					// No server at all gives the plain defer code; a deferral that still names a
					// server is reported with the rebalancing code.
					throw new EngineRuntimeException( ExceptionCode.CBR_TS_DEFER_INDEXING,
							new Object[]{indexId, indexAreaId, objectStoreId, tsServerSelector.getDeferIndexingReason()} );
				} else {
					throw new EngineRuntimeException( ExceptionCode.CBR_TS_DEFER_INDEXING_REBALANCING,
							new Object[]{indexId, indexAreaId, objectStoreId, tsServerSelector.getDeferIndexingReason()} );
				}
			}
			
		} finally {
			if( dbContext != null ) {
				if( rollback ) {
					dbContext.rollbackConnection();
				}
				dbContext.close();
			}
		}
		
		// Runs after the connection is closed because resetStatsOnTextIndex opens its own local
		// transaction for each object store.
		if( !tsServerSelector.shouldDeferIndexing() ) {
			// reset stats on the servers involved if the assignment changed
			pushReset( preferredServer.objectId, tsIndexFromDB.currentIndexServer );
		}
		
		return preferredServer;
	}

	/**
	 * Decides the final server, writes server, lease and status to the locked TextIndex row on the
	 * caller's connection without committing, and mirrors the result into both in-memory maps and
	 * CSEIndexAreaCache. It returns the selector that holds the final choice.
	 */
	private static TextSearchServerSelector updateTextIndexAndCacheWithAssignment( DBContext dbContext, Id objectStoreId, 
			Id indexAreaId, Id indexId, TextSearchServerSelector tsServerSelector, List<TextSearchServerData> tsServers, 
			TextSearchIndexCache tsIndexFromDB )
	{
		DBStatementUpdate updateStmt = null;
		if( tsServerSelector == null){
			// The row's current server is passed in so that it wins whenever it is among the
			// candidates. If no candidate exists, the selector is built with a null server.
			TextSearchServerData tsData = pickTheBestServer( tsIndexFromDB.currentIndexServer, tsServers );
			tsServerSelector = new TextSearchServerSelector( objectStoreId, indexAreaId, indexId, 
					tsData != null ? tsData.objectId : null, false, tsData );			
		}
		
		if( !tsServerSelector.shouldDeferIndexing() && hasServerChanged( tsIndexFromDB.currentIndexServer, 
				tsServerSelector.getSelectedServerId() ) ) {
			// double check whether original server is still holding write lock on this index,
			// if yes, then let this existing server hang on to it.
			if( tsIndexFromDB.currentIndexServer != null ) {
				// A move to a different server is undone when the previous server still holds the
				// index write lock; the selector then takes back the original server and server
				// id.
				TextSearchServerSelector tsSelector = new TextSearchServerSelector(
						objectStoreId, indexAreaId, indexId, tsIndexFromDB.currentIndexServer, null );
				boolean isIndexLockReleased = tsSelector.isIndexWriteLockReleased();
				if( !isIndexLockReleased ) {
					// Re-assign to same index system
					tsServerSelector.setSelectedIndexServer(tsSelector.getOriginalIndexServer());
					tsServerSelector.setSelectedServerId(tsSelector.getOriginalServerId());
					if( logger.isSummaryTraceEnabled() ){
						logger.traceSummary( tsServerSelector.getSelectedIndexServer() + 
								" is holding write lock on index " + indexId + ", it is being re-assigned to the index." );
					}
				}
			}
			
			// Verify write access to index before switching
			if( enableIndexWriteAccessCheck && tsIndexFromDB.indexingStatus == 2 
					&& !canServerGetWriteAccess( tsServerSelector, tsIndexFromDB ) )
			{
				// get index name, index area name from the data cached in-memory
				TextSearchIndexData tsIndexData = CSEIndexAreaCache
					.getTextSearchIndexData(objectStoreId, indexId);
				String rootDir = (tsIndexData.getTsIndexArea() != null) ? tsIndexData.getTsIndexArea().get_RootDirectoryPath() : "null";
				String indexName = (tsIndexData.getTsIndex() != null) ? tsIndexData.getTsIndex().get_IndexName() : "null";
				ObjectStoreCache osc = ObjectStoreCache.getObjectStoreCache(objectStoreId);
				logger.warn("Index in objectStore:" + osc.getObjectStoreName() + " root directory:" +
						rootDir + " name:" + indexName + " can not be transitioned from rebalancing to a new server because " +
						"the new server can't get write access; index: " + tsIndexData + " server: "
						+ tsServerSelector.getSelectedIndexServer());
				// Reset the server selector to defer indexing for now
				tsServerSelector.resetForDefering();
			}
		}
		
		// Status 3 is kept unless the selector marks the index as rebalancing; a rebalancing
		// index going back to normal is set to 3 while a resync job is still pending for it.
		Integer indexingStatus = tsServerSelector.getIndexingStatus();
		if( tsIndexFromDB.indexingStatus == 3 &&
				indexingStatus != 2 ) {
			indexingStatus = 3;
		} else if( tsIndexFromDB.indexingStatus == 2 &&
				indexingStatus == 0 ){
			// For example, when the database has 2 and the selector returns 0, a pending resync
			// job makes the stored status 3; with no job it stays 0.
			ArrayList<Id> indexJobIds = CBRIndexer.queryForResyncJob( objectStoreId, indexId );
			if( indexJobIds.size() > 0 ) {
				indexingStatus = 3;
			}
		}
		
		try {
		updateStmt = new DBStatementUpdate( dbContext );
		updateStmt.setTableName( "TextIndex" );
		updateStmt.addInsertOrUpdateValue( "current_index_server", tsServerSelector.getSelectedServerId() );
		updateStmt.addInsertOrUpdateValue( "lease_expiry_time", tsServerSelector.getSelectedLeaseExpiry() );
		updateStmt.addInsertOrUpdateValue( "indexing_status", indexingStatus );
		updateStmt.appendWhereClauseWithBinding( "object_id = ?", indexId );
		int updateCount = updateStmt.executeCount();
		// The row is locked by this transaction, so any count other than 1 is reported as a
		// mismatch and the caller's finally block rolls the transaction back.
		if( updateCount != 1 )
		{
			throw new EngineRuntimeException(ExceptionCode.E_INVALID_ARGUMENT, "Database update of TextIndex " +
					indexId + " with index server assignment did not return expected count", 
					ExceptionContext.DB_UPDATE_COUNT_MISMATCHED,
					new Object[] { 1, updateCount });		
		}
		
		} finally {
			if( updateStmt != null )
			{
				updateStmt.close();
			}
		}

		ConcurrentCache serverCache = null;
		// With no selected server, nothing is cached, and the lookup keeps whatever entry it had.
		if( tsServerSelector.getSelectedServerId() != null )
		{
			serverCache = getTSSCache( tsServerSelector.getSelectedServerId(), true );
			createOrUpdateCacheEntry( serverCache, indexId,
				indexAreaId, objectStoreId, tsIndexFromDB.indexName,
				null, null, tsServerSelector.getSelectedServerId(),
				tsServerSelector.getSelectedLeaseExpiry(), indexingStatus,
				tsIndexFromDB.opsSubmitted, tsIndexFromDB.opsDuration );
		}
		
		if( !tsServerSelector.shouldDeferIndexing() && logger.isSummaryTraceEnabled() ) 
		{
			TextSearchIndexCache tsIndexCache = (TextSearchIndexCache) serverCache.find( indexId );
			logger.traceSummary("Picked Indexing server " + tsServerSelector.getSelectedIndexServer().toString() + " for " + tsIndexCache.toString());
		}
		
		// Pushes the same server and lease into the index area cache so that it agrees with the
		// row just written.
		CSEIndexAreaCache.updateIndexServerAndLease(objectStoreId, indexId, tsServerSelector);
		return tsServerSelector;
	}

	/**
	 * Returns null when no row matches. getExpired false adds a lease-expiry filter, so an expired
	 * row also gives null. A null context means the current call's context for the object store is
	 * used.
	 */
	private static TextSearchIndexCache getTextIndexFromDB( DBContext givenDbContext, Id objectStoreId,
			Id indexId, Id indexAreaId, boolean getExpired, boolean withLock )
	{
		TextSearchIndexCache tsIndexCache = null;
		DBContext dbContext = givenDbContext;
		DBStatementSelect selStmt = null;
		
		try {
			if( dbContext == null ) {
				dbContext = CallState.getCallContext().getDBContext( objectStoreId );
			}

			selStmt = new DBStatementSelect( dbContext );
			selStmt.addToSelectList("index_name");
			selStmt.addToSelectList( "current_index_server" );
			selStmt.addToSelectList( "lease_expiry_time" );
			selStmt.addToSelectList( "indexing_status" );
			selStmt.addToSelectList( "recent_ops_submitted" );
			selStmt.addToSelectList( "recent_ops_duration" );
			
			// Get update lock if called from pickIndexServer
			if( withLock ) {
				// Only pickIndexServer asks for the lock, so that concurrent assignments of one
				// index are serialized at the row.
				selStmt.setUseUpdateLock( true );
			}
			
			selStmt.appendFromClause( selStmt.getQualifiedDBObjectName( "TextIndex" ) );
			if( getExpired ){
				selStmt.appendWhereClause( "object_id = ?" );
				selStmt.addWhereInBinding( indexId );
			}
			else {
				selStmt.appendWhereClause( "object_id = ? AND lease_expiry_time > ?" );
				selStmt.addWhereInBinding( indexId );
				selStmt.addWhereInBinding( new Date() );
			}
			DBResult res = selStmt.execute();
			// At most one row is read, and columns are read by position in the order of the select
			// list above.
			if( res.nextRow() ){
				String indexName = res.getString(0);
				Id serverIdFromDB = res.getId( 1 );
				Date leaseExpiryFromDB = res.getDate( 2 );
				int indexingStatusFromDB = res.getInt( 3 );
				int recentOpsFromDB = res.getInt( 4 );
				double recentDurFromDB = res.getDouble( 5 );
				tsIndexCache = new TextSearchIndexCache( indexId, indexAreaId, objectStoreId );
				tsIndexCache.indexName = indexName;
				tsIndexCache.currentIndexServer = serverIdFromDB;
				tsIndexCache.leaseExpiryTime = leaseExpiryFromDB;
				tsIndexCache.indexingStatus = indexingStatusFromDB;
				tsIndexCache.opsSubmitted = recentOpsFromDB;
				tsIndexCache.opsDuration = recentDurFromDB;
			}
		}
		finally
		{
			if( selStmt != null ){
				selStmt.close();
			}
		}
		
		return tsIndexCache;

	}


	/**
	 * Narrows the servers in three stages: first servers with no live cached lease; if none, the
	 * fastest servers by average response time within the configured percentage; if still none,
	 * servers with no response statistics. It returns an empty list only if every stage finds
	 * nothing.
	 */
	private static ArrayList<TextSearchServerData> getListOfCandidateServers(
			List<TextSearchServerData> servers) {
		
		ArrayList<TextSearchServerData> candidateServers = new ArrayList<TextSearchServerData>();
		Iterator<TextSearchServerData> iter = servers.iterator();
		while( iter.hasNext() )
		{
			TextSearchServerData server = iter.next();
			// getActiveCacheSize also refreshes numIndexes, averageResponseTime and the op totals
			// on each server, and the later stages and pickTheBestServer read those values.
			if( getActiveCacheSize( server ) == 0 )
			{
				candidateServers.add( server );
			}
		}
		// candidate servers with no active cache
		if( !candidateServers.isEmpty() && logger.isModerateTraceEnabled())
		{
				logger.traceModerate("getListOfCandidateServers : Found following candidate servers with no active work load " + candidateServers);
		}	
		
		// if there are no candidate servers with no activecache, then go for servers with minimum average indexing time
		if(candidateServers.isEmpty())	{
			ArrayList<TextSearchServerData> nonZeroResp = new ArrayList<TextSearchServerData>();
			ArrayList<TextSearchServerData> zeroResp = new ArrayList<TextSearchServerData>();
			iter = servers.iterator();
			while( iter.hasNext() )
			{
				TextSearchServerData server = iter.next();
				if( server.averageResponseTime > 0.0)
				{
				  nonZeroResp.add( server );
				} else {
					zeroResp.add( server );
				}
			}
			
			if( !nonZeroResp.isEmpty() ) {
				double bestResponseTime = 0.0;
				Collections.sort( nonZeroResp, new Comparator<TextSearchServerData>() {				
					public int compare(TextSearchServerData server1, TextSearchServerData server2) 
					{				
						Double response1 = server1.getAverageResponseTime();
						Double response2 = server2.getAverageResponseTime();
						return response1.compareTo(response2);
					}
				});	
				iter = nonZeroResp.iterator();
				while( iter.hasNext() )
				{
					TextSearchServerData server = iter.next();
					// The list is sorted ascending and holds only positive times, so the first
					// element sets the best time, and 0.0 works as "not yet set".
					if( bestResponseTime == 0.0 ) {
						bestResponseTime = server.averageResponseTime;	
						candidateServers.add( server );
					}
					else {
						// With range 5 and a best time of 4.0, a server at 4.2 gives 5% and is
						// kept, while one at 4.3 gives 7.5% and is left out.
						double perc = ( server.averageResponseTime  - bestResponseTime) / bestResponseTime  * 100;
						if(perc <= candidatesResponseTimeRange) {
							candidateServers.add( server );
						}
					}		
				}
				if( !candidateServers.isEmpty() && logger.isModerateTraceEnabled())
				{
						logger.traceModerate("getListOfCandidateServers : Found following candidate servers with average response times within " + candidatesResponseTimeRange +
								"% of best average response time of " + bestResponseTime + " min(s) " + candidateServers);
				}			
			}
			
		// If there are no candidate servers even with the response time criteria, go and check for servers whose average response is zero, may be these servers don't have stats.
			if( candidateServers.isEmpty()) {
				candidateServers.addAll( zeroResp );
				if( !candidateServers.isEmpty() && logger.isModerateTraceEnabled())
				{
						logger.traceModerate("getListOfCandidateServers : Found following candidate servers with no stats " + candidateServers);
				}					
			}		
		}
		return candidateServers;
	}

	/**
	 * Returns null when there is no candidate and returns the only candidate when there is one.
	 * Otherwise it prefers cacheServerId if it is a candidate, and failing that it takes a random
	 * server among those tied on the numIndexes of the first server after sorting.
	 */
	private static TextSearchServerData pickTheBestServer(Id cacheServerId,	List<TextSearchServerData> servers) {

		ArrayList<TextSearchServerData> candidateServers = getListOfCandidateServers( servers );
		Iterator<TextSearchServerData> iter;
		TextSearchServerData bestServer = null;
		int numCandidateServers = candidateServers.size();
		if( numCandidateServers == 1){
			bestServer = candidateServers.get( 0 );
		} else if (numCandidateServers == 0) {
			// return null in case there are no candidate servers
			return null;
		}
		
		if( bestServer == null && cacheServerId != null ) {
			iter = candidateServers.iterator();
			while( iter.hasNext() )
			{
				TextSearchServerData server = iter.next();
				if( server.objectId.equals( cacheServerId ) )
				{
					bestServer = server;
					if( logger.isModerateTraceEnabled() ){
						logger.traceModerate("pickTheBestServer : Returning cached server " + bestServer + 
								" from list of candidate servers");
					}						
					break;
				}
			}
		}
		
		if( bestServer == null ) {
			// Sorted by TextSearchServerData's natural ordering; the first element sets the
			// baseline count, and only later elements with the same numIndexes join the tie set.
			Collections.sort( candidateServers );
			int lowestNoOfActiveIndexes = 0;
			ArrayList<TextSearchServerData> serversWithLowNumOfActInd = new ArrayList<TextSearchServerData>();
			for( int i=0; i<candidateServers.size(); i++ ) {
				TextSearchServerData server = candidateServers.get( i );
				if( i==0 ) {
					lowestNoOfActiveIndexes = server.numIndexes;
					serversWithLowNumOfActInd.add( server );
					bestServer = server;
				} else {
					if( server.numIndexes == lowestNoOfActiveIndexes ) {
						serversWithLowNumOfActInd.add( server );
					}
				}
			}
			
			// For example, counts of [1, 1, 3] after sorting give a tie of two, and one of those
			// two is chosen at random.
			if( serversWithLowNumOfActInd.size() > 1) {
				// select a random
				int index = rand.nextInt( serversWithLowNumOfActInd.size() );
				bestServer = serversWithLowNumOfActInd.get( index );
			}
			
			if( bestServer != null && logger.isModerateTraceEnabled() ){
				logger.traceModerate("pickTheBestServer : Returning server " + bestServer + 
						" with lowest number of active indexes from list of candidate servers");
			}			
		}
		
		return bestServer;
	}

	/**
	 * Null names, a null lease and any int or double below 0 (callers pass -1) leave the existing
	 * field unchanged, so partial updates keep earlier values. The server is always overwritten,
	 * and both the cache and the lookup are rewritten.
	 */
	private static void createOrUpdateCacheEntry(ConcurrentCache cache, Id indexId,
			Id indexAreaId, Id osId, String indexName, String indexAreaName, String osName,
			Id indexServer, Date leaseExpiry, int indexingStatus, int opsSubmitted, double opsDuration) {

		Id preServerId = indexToServerLookup.get( indexId );
		if( preServerId != null ) {
			removeCacheEntryForServerChange( preServerId, indexServer, indexId );
		}
		TextSearchIndexCache tsIndexCache = (TextSearchIndexCache)cache.find( indexId );
		if( tsIndexCache == null ) {
			tsIndexCache = new TextSearchIndexCache( indexId, indexAreaId, osId );
		}
		
		tsIndexCache.setCurrentIndexServer(indexServer);
		if (indexName != null)
		    tsIndexCache.setIndexName( indexName );
		if (indexAreaName != null)
		    tsIndexCache.setIndexAreaName( indexAreaName );
		if (osName != null)
		    tsIndexCache.setOSName(osName);
		if (leaseExpiry != null)
		    tsIndexCache.setLeaseExpiryTime( leaseExpiry );
		// update indexing status only if it's not -1
		if (indexingStatus > -1)
		    tsIndexCache.setIndexingStatus( indexingStatus );
		if (opsSubmitted > -1)
			tsIndexCache.setOpsSubmitted( opsSubmitted );
		if (opsDuration > -1)
			tsIndexCache.setOpsDuration( opsDuration );
		
		cache.add( tsIndexCache );
		indexToServerLookup.put(indexId, indexServer );
	}
	
	/**
	 * Does nothing when the server is unchanged. Otherwise it removes the entry from the previous
	 * server's cache and drops the lookup mapping; a null new server therefore simply forgets the
	 * index.
	 */
	private static void removeCacheEntryForServerChange( Id preServerId, Id newServerId, Id indexId )
	{
		if( hasServerChanged( preServerId, newServerId ) ) {
    		ConcurrentCache cache = getTSSCache( preServerId, false );
    		TextSearchIndexCache tsIndexCache = (TextSearchIndexCache)cache.find( indexId );
    		if( tsIndexCache != null ) {
    			cache.removeCacheEntry( tsIndexCache );
    		}
    		indexToServerLookup.remove( indexId );
    	}
	}
	
	/**
	 * Resets nothing when the index has no assigned server or stays on the same server. A first
	 * assignment resets the new server, and a move resets both the old and the new server.
	 */
	private static void pushReset(Id assignServerId, Id preServerId)
	{
		boolean isResetting = false;
		ArrayList<Id> serversToReset = new ArrayList<Id>();
		if( assignServerId != null && preServerId == null ) {
			serversToReset.add( assignServerId );
			isResetting = true;
		} else if( (assignServerId != null) && (preServerId != null) ) {
				if( !assignServerId.equals( preServerId ))
				{
					serversToReset.add( preServerId );
					serversToReset.add( assignServerId );
					isResetting = true;
				}
		}

		if(isResetting) {
			// This call also zeroes the in-memory counters, so memory and database are both reset
			// before the rebalancing state is updated.
			ArrayList<Id> osReset = getObjectStoresToReset( serversToReset );
			if( !osReset.isEmpty() ) {
				Iterator<Id> iter = osReset.iterator();
				while( iter.hasNext() ) {
					Id osId = iter.next();
					resetStatsOnTextIndex( osId, serversToReset );
				}		
			}
			updateDDState();
		}
	}

	/**
	 * Besides collecting distinct object store ids, it sets ops submitted and duration to zero on
	 * every cached entry of the given servers.
	 */
	private static ArrayList<Id> getObjectStoresToReset(ArrayList<Id> servers) {
		ArrayList<Id> objecStores = new ArrayList<Id>();
		Id osId;
		Iterator<Id> iter = servers.iterator();
		while( iter.hasNext() ) {
			ArrayList<TextSearchIndexCache> cacheEntries = getCacheEntriesForServer( iter.next() );
			if( !cacheEntries.isEmpty() ) {
				Iterator<TextSearchIndexCache> it = cacheEntries.iterator();
				while( it.hasNext() ) {
					TextSearchIndexCache tsCache = it.next();
					tsCache.setOpsSubmitted( 0 );
					tsCache.setOpsDuration( 0.0 );
					if( logger.isModerateTraceEnabled() ){
						logger.traceModerate("Resetting stats on " +  tsCache.toString() );
					}
					osId = tsCache.getObjectStoreId();
					if( !objecStores.contains( osId ) ) {
						objecStores.add( osId );
					}
				}
			}
		}
		
		return objecStores;
	}
	
	/**
	 * Commits in its own local transaction per object store. servers must not be empty; pushReset
	 * passes one or two ids.
	 */
	private static void resetStatsOnTextIndex(Id osId, ArrayList<Id> servers)
	{
		DBContext dbContext = null;
		DBStatementUpdate updateStmt = null;
		boolean rollback = true;
		
		try {
			dbContext = CallState.getCallContext().beginLocalTransaction( osId );
			updateStmt = new DBStatementUpdate( dbContext );
			updateStmt.setTableName( "TextIndex" );
			updateStmt.addInsertOrUpdateValue( "recent_ops_submitted", 0 );
			updateStmt.addInsertOrUpdateValue( "recent_ops_duration", 0.0 );
			
			// now put together the update clause, where clause and bindings
			DBInBindingList objectIdBindings = new DBInBindingList();
			StringBuffer objectIdsIn = new StringBuffer();
			// For two servers this builds "current_index_server IN (?, ?)" with one binding per
			// id, in the same order.
			for( int i=0; i<servers.size(); i++ ) 
			{
				if (i==0) 
				{
					objectIdsIn.append("current_index_server IN (?");
				} else 
				{
					objectIdsIn.append(", ?");
				}
				objectIdBindings.add( servers.get( i ) );
			}
			objectIdsIn.append( ")" );
			
			updateStmt.setWhereClauseWithBindings( objectIdsIn.toString(), objectIdBindings );
			int updateCount = updateStmt.executeCount();
			if( updateCount > 0 && logger.isSummaryTraceEnabled() ){
				logger.traceSummary("Reset stats on indexes served by servers "+ servers + " in object store " +
						osId + " ; number of indexes updated " + updateCount);			
			}
			// Closed and nulled before the commit so the finally block does not close the
			// statement a second time.
			updateStmt.close();
			updateStmt = null;
			dbContext.commitConnection();
			rollback = false;
		} finally {
			if( updateStmt != null ){
				updateStmt.close();
			}
			if( dbContext != null ){
				if( rollback ){
					dbContext.rollbackConnection();
				}
				dbContext.close();
			}
		}

	}
	
	private static void updateDDState() 
	{
		CSSIndexRebalancingTask.updateDDState( true );
	}
	
	/**
	 * Walks the lookup rather than the cache itself, so an entry counts only if its index
	 * currently maps to this server and is still present in that server's cache.
	 */
	public static ArrayList<TextSearchIndexCache> getCacheEntriesForServer( Id serverId )
	{
		ArrayList<TextSearchIndexCache> cacheEntries = new ArrayList<TextSearchIndexCache>();
		ConcurrentCache serverCache = tsServerCache.get( serverId );
		if( serverCache != null ){
			Set<Entry<Id, Id>> entrySet = indexToServerLookup.entrySet(); 
			// Iterating a Collections.synchronizedMap view requires holding the map's own lock for
			// the whole loop.
			synchronized( indexToServerLookup ){
				Iterator<Entry<Id, Id>> entries = entrySet.iterator();
				while( entries.hasNext() ){
					Entry<Id, Id> entry = entries.next();
					Id serverId1 = entry.getValue();
					if( serverId.equals( serverId1 )) {
						TextSearchIndexCache tsIndexCache = (TextSearchIndexCache)serverCache.find( entry.getKey() );
						if( tsIndexCache != null ) {
							cacheEntries.add( tsIndexCache );
						}
					}
				}
			}
		}
		return cacheEntries;

	}

	/**
	 * Counts distinct index areas that have at least one cached entry with an unexpired lease, on
	 * any server.
	 */
	protected static int getNumActiveIndexAreas() 
	{
		HashSet<Id> activeIndexAreas = new HashSet<Id>();
		Set<Entry<Id, Id>> entrySet = indexToServerLookup.entrySet(); 
		synchronized( indexToServerLookup ){
			Iterator<Entry<Id, Id>> entries = entrySet.iterator();
			while( entries.hasNext() ){
				Entry<Id, Id> entry = entries.next();
				Id serverId = entry.getValue();
				ConcurrentCache serverCache = tsServerCache.get( serverId );
				TextSearchIndexCache tsIndexCache = (TextSearchIndexCache)serverCache.find( entry.getKey() );
				if( tsIndexCache != null  && tsIndexCache.leaseExpiryTime.after( new Date() ) ){
					activeIndexAreas.add( tsIndexCache.indexAreaId );
				}
			}
		}		
		return activeIndexAreas.size();
	}
	
	/**
	 * Returns the number of this server's cached entries with an unexpired lease. As a side effect
	 * it stores totals, the average response time, numIndexes and a flag for any status-2 entry on
	 * tsData.
	 */
	public static int getActiveCacheSize(TextSearchServerData tsData) 
	{
		int size = 0;
		boolean hasRebalancingIndex = false;
		ConcurrentCache serverCache = tsServerCache.get( tsData.objectId );
		if( serverCache == null ) 
		{
			return 0;
		}
		
		ArrayList<TextSearchIndexCache> cacheEntries = getCacheEntriesForServer( tsData.objectId );
		double total_indexing_duration = 0.0;
		int total_ops_submitted = 0;
		double averageIndexingDuration = 0.0;
		
		Iterator<TextSearchIndexCache> iter = cacheEntries.iterator();
		while( iter.hasNext() )
		{
			TextSearchIndexCache cache = iter.next();
			total_indexing_duration += cache.getOpsDuration();
			total_ops_submitted += cache.getOpsSubmitted();
			if( cache.leaseExpiryTime.after( new Date() ) ){
				size++;
			}
			// This flag is set by any status-2 entry, even one whose lease has expired, whereas
			// the size counts only live leases.
			if( cache.getIndexingStatus() == 2 ){
				hasRebalancingIndex = true;
			}
		}
		
        // Calculate the average response time.
		if (total_ops_submitted > 0) {
			// For example, entries with (10 ops, 20.0) and (30 ops, 60.0) give 80.0 / 40 = 2.0;
			// with no ops submitted, the average stays 0.0.
			averageIndexingDuration =  total_indexing_duration / total_ops_submitted;	
		}    	
    	tsData.setTotalOpsSubmitted(total_ops_submitted);
    	tsData.setTotalOpsDuration(total_indexing_duration);
    	tsData.setAverageResponseTime(averageIndexingDuration);
		
		tsData.numIndexes = size;
		tsData.hasRebalancingIndex = hasRebalancingIndex;
		
		return size;
	}

	/**
	 * A null or unknown server id yields null.
	 */
	public static TextSearchIndexCache getTextSearchIndexCache( Id serverId, Id indexId ) 
	{
		TextSearchIndexCache tsIndexCache = null;
		ConcurrentCache serverCache = tsServerCache.get( serverId );
		if( serverCache != null ){
			tsIndexCache = (TextSearchIndexCache)serverCache.find( indexId );
		}		
		return tsIndexCache;
	}

	/**
	 * Uses the cached entry when there is one, otherwise reads the row without a lock and
	 * including expired leases. Only a rebalancing index (status 2) can be skipped.
	 */
	public static boolean shouldSkipIndexing(Id indexId, Id indexAreaId, Id osId,
			DBContext dbContext) {
		boolean shouldSkip = false;
		Id serverId = indexToServerLookup.get( indexId );
		TextSearchIndexCache tsIndexCache =  getTextSearchIndexCache( serverId, indexId );
		
		if( tsIndexCache == null ) {
			tsIndexCache = getTextIndexFromDB( null,
					osId, indexId, indexAreaId, true, false );
		}
	
		if( tsIndexCache != null && tsIndexCache.indexingStatus == 2 ) {
			if( tsIndexCache.leaseExpiryTime.after( new Date() ) ) {
				if( logger.isModerateTraceEnabled() ){
					logger.traceModerate("Skipping indexing for index " + indexId + " because " +
							"index is in rebalancing state and lease has not expired");
				}
				shouldSkip = true;
			} else {
				// The lease has expired, so whether to skip depends on the selector's check of the
				// previously assigned server.
				TextSearchServerSelector tsSelector = new TextSearchServerSelector(
						osId, indexAreaId, indexId, tsIndexCache.currentIndexServer, 
						tsIndexCache.leaseExpiryTime );
				shouldSkip = tsSelector.shouldSkipIndexing();
				if( shouldSkip && logger.isSummaryTraceEnabled() ){
					logger.traceSummary("Skipping indexing for index " + indexId + " because " +
							"index is in rebalancing state and previously assigned server is " +
							"still holding write lock on it");
				}
			}
		}
		
		return shouldSkip;
	}

	public static ArrayList<Id> getRebalancingIndexesForIndexArea( Id indexAreaId ) 
	{
		ArrayList<Id> rebalancingIndexes = new ArrayList<Id>();
		// Iterates a copied list of server ids, so caches added during the walk are not visited.
		Iterator<Id> iter = new ArrayList<Id>( tsServerCache.keySet() ).iterator();
		while( iter.hasNext() ) {
			Id serverId = iter.next();
			ArrayList<TextSearchIndexCache> cacheEntries = getCacheEntriesForServer( serverId );
			Iterator<TextSearchIndexCache> iter1 = cacheEntries.iterator();
			while( iter1.hasNext() )
			{
				TextSearchIndexCache cache = iter1.next();
				if( cache.indexAreaId.equals( indexAreaId ) &&
						cache.getIndexingStatus() == 2 
						&& cache.leaseExpiryTime.after( new Date() )) {
					rebalancingIndexes.add( cache.indexId );
				}
			}
		}
		
		return rebalancingIndexes;
	}
	
	/**
	 * Given a text search server and an search index, checks whether that server
	 * is able to get write access to the index.
	 * 
	 * @param tsServerSelector selected indexing server
	 * @param tsIndexFromDB index that will be observed if it can be written by the server
	 * @return true if can get write access otherwise false
	 */
	private static boolean canServerGetWriteAccess( TextSearchServerSelector tsServerSelector, 
			TextSearchIndexCache tsIndexFromDB )
	{
		// Waits on a private lock for a background task. Returns that task's answer if it ended
		// within the timeout, and false on timeout.
		long bTimer = System.currentTimeMillis();
		Object lock = new Object();
		IndexWriteAccessCheckExecutor executor = new IndexWriteAccessCheckExecutor( lock, tsIndexFromDB.osId, 
				tsIndexFromDB.indexId, tsServerSelector.getSelectedIndexServer() );
		long totalWaitTime = 0;
		
		// Run the write access check as a background task and wait up to the configured timeout.
		// One extra wait is allowed in case the task has not started yet.
		int retries = 1;
		// The lock is held from before runTask until wait releases it, so the task's notify cannot
		// arrive before this thread is waiting.
		synchronized( lock ) {
			TaskManager.runTask( executor, null, null );
			// With the default of 120 seconds this is 120000 ms for the first wait.
			long timeToWait = indexWriteAccessCheckTimeoutInSeconds * 1000;
			do{
				try {
					PerformanceTimer waitStart = new PerformanceTimer( true );
					lock.wait( timeToWait );
					totalWaitTime += waitStart.getElapsedTime( true );
					// A startTime of 0 means the task has not begun, so the full timeout is waited
					// again; once it has started, only the time left since its start is waited.
					if (executor.startTime <= 0){
						if( retries > 0 ){
							if( logger.isSummaryTraceEnabled() ) {
								logger.traceSummary("Write access check for " + tsIndexFromDB + " and " + tsServerSelector.getSelectedIndexServer()
										+ " did not start after waiting for " + totalWaitTime + " ms, going into wait again.");
							}
						}
						else {
							logger.warn("Write access check for " + tsIndexFromDB + " and " + tsServerSelector.getSelectedIndexServer()
								+ " did not start after waiting for " + totalWaitTime + " seconds.");
						}
					} else {
						// Check if we still need to wait
						long timeElasped = System.currentTimeMillis() - executor.startTime;
						timeToWait = (indexWriteAccessCheckTimeoutInSeconds * 1000) - timeElasped;
					}
				} catch( Exception notExpected )
				{
					if( logger.isDetailTraceEnabled() ) {
						logger.traceDetail( Exceptions.printStackTrace(notExpected) );
					}
				}
			}while( retries-- > 0 && !executor.hasEnded() && timeToWait > 0 );
		}
		
		if( executor.hasEnded() ) {
			if( logger.isModerateTraceEnabled() )
			{	
				long currentTimeInMilis = System.currentTimeMillis();
				logger.traceModerate("Write access check to "+ tsIndexFromDB +" by " + tsServerSelector.getSelectedIndexServer()
						+ " took " + executor.accessCheckDuration + " ms to complete. IndexWriteAccess took " 
						+ (currentTimeInMilis - bTimer) + " ms."	);
			}
			return executor.canGetWriteAccess;
		}
		
		if(logger.isSummaryTraceEnabled())
		{
			long currentTimeInMilis = System.currentTimeMillis();
			logger.traceSummary("Write access check to "+ tsIndexFromDB + " by " + 
					tsServerSelector.getSelectedIndexServer() + " timed-out after " 
					+ totalWaitTime + " ms. IndexWriteAccess has taken " 
					+ (executor.startTime > 0 ? (currentTimeInMilis - executor.startTime) : 0) + " ms."	);
		}
			
		return false;
	}

	/**
	 * The background task that runs the write access check and wakes the waiting caller. Its
	 * results are read by the caller after hasEnded is set.
	 */
	public static class IndexWriteAccessCheckExecutor extends WorkerBackgroundTask{

		Object lock;
		Id objectStoreId = null;
		Id indexId = null;
		TextSearchServerData indexServer = null;
		/**
		 * Volatile because the result is written on the task thread and read by the waiting
		 * thread.
		 */
		volatile boolean canGetWriteAccess = false;
		long accessCheckDuration = 0;
		/**
		 * Stays 0 until execute begins, and the waiting caller uses that to tell "not started"
		 * from "running".
		 */
		volatile long startTime = 0;
		
		@Override
		protected Logger getLogger(){
			return CSSActiveIndexingCache.logger;
		}

		public IndexWriteAccessCheckExecutor(Object lock, Id osId, Id indexId, TextSearchServerData tsServer ){
			this.lock = lock;
			this.objectStoreId = osId;
			this.indexId = indexId;
			this.indexServer = tsServer;
		}
		
		@Override
		protected String getName(Id id, String name) {
			return taskName;
		}

		@Override
		protected void execute(Id id, String name) {
			this.startTime = System.currentTimeMillis();
			this.canGetWriteAccess = CSEIndexAreaCache.canServerGetWriteAccess( 
					objectStoreId, indexId, indexServer );
			this.accessCheckDuration = System.currentTimeMillis() - this.startTime;
			// hasEnded is set before notify, so a caller woken by the notify sees that the task
			// has ended.
			this.hasEnded = true;
			// wake up the caller waiting for the write access check
			synchronized( lock )
			{
				lock.notify();
			}
		}
		
	}
	
}
