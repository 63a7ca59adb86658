package com.fentanix.engine.cbr.spi;

import com.fentanix.api.admin.CmTextSearchIndexArea;
import com.fentanix.api.constants.CBRSearchType;
import com.fentanix.api.constants.CBRSummaryType;
import com.fentanix.api.constants.DatabaseType;
import com.fentanix.api.constants.IndexingStatus;
import com.fentanix.api.constants.ResourceStatus;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.smm.PerformanceTimer;
import com.fentanix.apiimpl.smm.TimerMeasurement;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.engine.cbr.CBRDispatcher;
import com.fentanix.engine.cbr.CBRExecutor;
import com.fentanix.engine.cbr.INSODeployment;
import com.fentanix.engine.cbr.IndexRequest;
import com.fentanix.engine.dbpersist.DBContext;
import com.fentanix.engine.dbpersist.DBResult;
import com.fentanix.engine.dbpersist.DBStatement;
import com.fentanix.engine.dbpersist.DBStatementBase;
import com.fentanix.engine.dbpersist.DBStatementSelect;
import com.fentanix.engine.dbpersist.DatabaseModel;
import com.fentanix.engine.gcd.GCDAttribute;
import com.fentanix.engine.gcd.GCDAttributeId;
import com.fentanix.engine.gcd.GCDHelper;
import com.fentanix.engine.gcd.GCDObject;
import com.fentanix.engine.gcd.GCDObjectType;
import com.fentanix.engine.gcd.ServerConfigHelper;
import com.fentanix.engine.retrieve.AdHocClassRetriever;

import java.io.File;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class extends the CBRDispatcher class to provide the ability to both
 * fetch and dispatch CBR requests to the Text Search/ECM Search Engine.
 * It is responsible for fetching the required IndexRequests from
 * the database, deduplicating them and passing them to a threaded executor,
 * and for deciding when to index and when to wait.
 */

public class CSEDispatcherForSPI extends CBRDispatcher 
{
   // only log a warning about slow Dispatcher query once
   private static final int longQueryWarningTime = ConfigValueLookup.getValueAsInt("CBR.TS.DispatcherLongQueryTime", 10000);
   private static boolean longQueryWarningLogged = false;   
   private static final int maxIndexingWorkers = ConfigValueLookup.getValueAsInt("com.fentanix.cbr.maxIndexingWorkers",20);
   /**
    * -1 means unset; only values above 0 override the limit.
    */
   private static final int maxIndexingWorkersOverride = ConfigValueLookup.getValueAsInt("com.fentanix.cbr.maxIndexingWorkersOverride",-1);
   private static final int maxIndexingWorkersEachCSSServer = ConfigValueLookup.getValueAsInt("com.fentanix.cbr.maxIndexingWorkersEachCSSServer",15);   
   private static final int indexAreaMaxThresholdCheck = ConfigValueLookup.getValueAsInt("com.fentanix.cbr.indexAreaMaxThresholdCheck",20);
   
   /**
    * A value of 0 or less disables the disk-space check in dispatch().
    */
   static int diskSpaceCheckIntervalInSeconds = ConfigValueLookup.getValueAsInt("com.fentanix.cbr.diskSpaceCheckIntervalInSeconds",10*60);
   /**
    * 3 GiB is 3221225472 bytes.
    */
   static long minimumDiskSpaceBytes = ConfigValueLookup.getValueAsLong("com.fentanix.cbr.minimumDiskSpaceBytes", 3L*1024L*1024L*1024L);
   static final boolean createDatelimit = ConfigValueLookup.getValueAsBoolean("com.fentanix.cbr.createDateLimit", true);

   private boolean dispatcherEnabled = true;
   private int totalTextFiltersAllowed = 8;
   private int maxTextFiltersPerBatch = 2;
   private String[] indexingLanguages;
   private int cbrSummaryType = 1;
   private int cbrSummaryIndexingSize = 0;

   private static class IndexDispatchInfo
   {     
      /**
       * Id.ZERO_ID makes the next scan of this index start from its first target.
       */
      Id lastTargetId = Id.ZERO_ID;
      long lastDispatchTime = 0;
      long waitTime = 0;
      float deduplicationFactor = 1.0f;
      boolean gotFullBatchInScan = false;
      boolean delayFromMaxIndexingThreads = false;
   }
   
   /**
    * Iterating a synchronized map still needs a synchronized block on the map, as done below.
    */
   private Map<Id, IndexDispatchInfo> mapIndexDispatchInfo = 
      Collections.synchronizedMap(new HashMap<Id, IndexDispatchInfo>());
   // List of the index id's dispatched for indexing during the current sweep.
   private ArrayList<Id> dispatchedIndexes = new ArrayList<Id>();
   
   // Start time of the current sweep over the indexes. Entries in
   // mapIndexDispatchInfo whose delay expired before this time are removed.
   private long sweepStartTime = 0;
   
   private static final float maxRetrievableBatchSizeMultiplier = ConfigValueLookup.getValueAsFloat(
         "com.fentanix.cbr.maxRetrievableBatchSizeMultiplier", 5.0f); 
   private static final int aiCacheReloadIntervalInSeconds = ConfigValueLookup.getValueAsInt(
         "com.fentanix.cbr.ActiveIndexingCache.defaultRefreshIntervalInSeconds", 60);
   private static final int indexRequestDelayInSeconds = ConfigValueLookup.getValueAsInt(
         "com.fentanix.cbr.indexRequestDelayInSeconds", 90);

   private static final int baseDispatcherWaitInMs = ConfigValueLookup.getValueAsInt(
         "com.fentanix.cbr.baseDispatcherWaitInMs", 50);

   // Lock implementation data
   private static final Object lock = new Object(); 
   private int currentTotalindexingWorkers = 0;
   private int maxWorkersThisServer = 0;
   private int noIndexingServersCount = 0;
   
   // for CSS Server counting limit queries
   int runningCSSServers = -1;
   int totalCSSServers = -1;
   long nextCheckTime = -1;
   boolean isDispatching = false;
   private static final long cssServerCheckIntervalMS =  ConfigValueLookup.getValueAsInt("com.fentanix.cbr.cssServerCheckIntervalMS", 60000); // 1 minute
   
   // for checking disk space
   private static long nextDiskSpaceCheckTime = -1;
   private static boolean firstTime = true;
   private static int checkIntervalInSeconds = diskSpaceCheckIntervalInSeconds;

   /**
    * Set by isAllowedMoreExecutors() and read by areExecutorsAvailable().
    */
   private int maxPerIndexArea = 0; // per index area worker limit, 0 when not limited
   int activeIndexAreaCount = -1;  // number of index areas with pending work
   long nextCheckTimeForActiveIndexArea = -1;
   private static final long activeIndexAreaCheckIntervalMS =  ConfigValueLookup.getValueAsInt(
         "com.fentanix.cbr.activeIndexAreaCheckIntervalMS", 120000); // 2 minutes

   /**
    * Built only when moderate trace is on; null otherwise.
    */
   StringBuilder excludedIndexesTrace = null;

   /**
    * Object Store Constructor
    * 
    * @param objectStoreId Id of Object Store 
    * @param objectStoreName Name of Object Store 
    * @param indexAreaId Id of Index Area
    * @param indexAreaName Name of Index Area
    */
   public CSEDispatcherForSPI(
      Id objectStoreId,
      String objectStoreName,
      Id indexAreaId,
      String indexAreaName
   )
   {
      super(objectStoreId, objectStoreName, indexAreaId, indexAreaName);
      
      setGCDParameterForEnabledCheck(
         GCDObjectType.TEXT_SEARCH_CONFIGURATION,
         GCDAttributeId.DISPATCHER_ENABLED);
   }

   /**
    * @return     true only if
    * <em>{@link #objectStoreId} is Text Search Enabled, indexing languages
    * are set and the INSO filter is deployed</em> 
    */
   @Override
   protected boolean thisDispatcherActive()
   {
      if (CSEManager.isObjectStoreEnabled(objectStoreId))
      {
         if ((indexingLanguages == null)
            || (indexingLanguages.length == 0))
         {
            if (logger.isDetailTraceEnabled())
            {
               logger.error("CBR indexing and searching on objectstore "
                  + objectStoreId
                  + " cannot proceed until one or more values are set for"
                  + " the TextSearchIndexingLanguages property.");
            }
            return false;
         }
         else if (INSODeployment.isDeployed())
         {
            return true;
         }
         else
         {
            if (logger.isDetailTraceEnabled())
            {
               String msg = ExceptionCode.CBR_TS_INSO_FILTER_MISSING_FOR_TEXT_EXTRACTION
                  .toString(null);
               logger.error(msg);
            }
            return false;
         }
      }
      else
      {
         if (logger.isDetailTraceEnabled())
         {
            logger.traceDetail("ObjectStore " + objectStoreId
               + " is not Text Search Enabled. CSE Dispatcher is not"
               + " dispatching the indexing requests.");
         }
         return false;
      }
   }
   
   @Override
   protected boolean isEnabled(Id osId)
   {
      if (dispatcherEnabled)
      {
         return CSEManager.isObjectStoreEnabled(osId);
      }
      return false;
   }
      
   
   @Override
   protected Id getIdUsedForLock()
   {
      return getIndexAreaId();
   }
   
   /**
    * If the active indexing cache has not been updated in 
    * {@link #aiCacheReloadIntervalInSeconds}, update it. 
    */
   @Override
   protected void updateActiveIndexingCache()
   {     
      // This uses int arithmetic before it is widened to long, for example 60 * 1000 = 60000 ms.
      long cacheUpdateTime = aiCacheReloadIntervalInSeconds * 1000 + lastAICacheUpdateTime;       
      if ((lastAICacheUpdateTime == 0) || 
          (System.currentTimeMillis() > cacheUpdateTime))
      {
         CSSActiveIndexingCache.populateActiveIndexingCache(
            objectStoreId, objectStoreName, indexAreaId, indexAreaName);
         lastAICacheUpdateTime = System.currentTimeMillis();
      } 
   }
   
   /**
    * Return CSEIndexProcessor with filled in dispatchList.
    */
   @Override
   protected CBRExecutor getCBRExecutor()
   {      
      // The executor gets its own copy, independent of later reassignment of indexingLanguages by
      // getConfigParams().
      String[] indexingLanguagesCopy = new String[indexingLanguages.length];
      System.arraycopy(indexingLanguages, 0, indexingLanguagesCopy, 0, 
         indexingLanguages.length);
      return new CSEIndexProcessor(
         dispatchList, indexingLanguagesCopy, maxDelay, getLeaseDurationSeconds(), getIndexAreaId());
   }
      
   /*
    * Logs warning messages when the dispatcher query takes longer than
    * longQueryWarningTime to run (10 sec by default). The message contains
    * instructions for creating the index:
    *  I_IndexRequests94
    * that can make the query much faster. This method will
    * log the warning only once.
    */
   private synchronized void warnSlowQuery(DBStatementSelect stmt, 
      double dispatcherQueryTime) {
	   
      // longQueryWarningLogged is static, so after the first warning no dispatcher in this JVM
      // logs it again.
      if ( longQueryWarningLogged ) 
         return;
      StringBuilder warnMsg = new StringBuilder();
      warnMsg.append("Executed CBR dispatcher query in ")
             .append(String.format("%.3f",dispatcherQueryTime))      
             .append(" milliseconds on Object Store ")
             .append(objectStoreName)
             .append(".\n")
             .append("Ensure that the database index named ")
             .append("I_INDEXREQUESTS94")      
             .append(" exists on the INDEXREQUESTS table.\n")
             .append("To create the index execute the SQL statement:\n")
             .append("CREATE INDEX I_IndexRequests94 ON ")
             .append(stmt.getQualifiedDBObjectName("IndexRequests"))
             .append(" (index_area_id, indexation_id, target_id, seqnum_identity)\n")   
             .append("CBR Dispatcher query:\n")
             .append(stmt.getSQL());
      logger.warn(warnMsg.toString());
      longQueryWarningLogged = true;	   
   }

   /**
    * Gets the excluded indexes
    * Indexes that are not ready to be dispatched.
    * These include:
    *  indexes mid-rebalance (on CSSActiveIndexingCache.getRebalancingIndexesForIndexArea),
    *  indexes whose dispatch delay has not yet expired,
    *  indexes already dispatched in the current sweep
    * @return The excluded Indexes
    */
	private Set<Id> getExcludedIndexes(List<Id> rebalancingIndexes)
	{      
	   HashSet<Id> excludedIndexes = new HashSet<Id>(rebalancingIndexes);  // indexes not to consider for dispatching
	   
	   excludedIndexesTrace = null;
	   if (logger.isModerateTraceEnabled())
	   {
	      excludedIndexesTrace = new StringBuilder("Dispatcher for IndexArea: ");
	      excludedIndexesTrace.append(indexAreaName);
	      excludedIndexesTrace.append(" not selecting requests on rebalancing indexes: ");
	      if (rebalancingIndexes.size() == 0)
	         excludedIndexesTrace.append("<none>");
	      else
	         excludedIndexesTrace.append(rebalancingIndexes);
	   }
	   
	   // All delay checks in this call use this one time.
	   long now = new Date().getTime();
      // Excluded indexes include indexes where dispatch times was recorded and 
      // the current time is less than the dispatch time plus the wait time.
	   if (logger.isModerateTraceEnabled())
      {
         excludedIndexesTrace.append(", dispatch delayed indexes: ");
         if (mapIndexDispatchInfo.size() == 0)
            excludedIndexesTrace.append("<none>");
         else
            excludedIndexesTrace.append("[");
      }
      synchronized(mapIndexDispatchInfo)
      {
         for (Map.Entry<Id, IndexDispatchInfo> entry : mapIndexDispatchInfo.entrySet())
         {
            IndexDispatchInfo info = entry.getValue();
            // A waitTime of 0 never excludes an index.
            if (info.waitTime > 0 && 
                info.lastDispatchTime + info.waitTime > now)
            {
               excludedIndexes.add(entry.getKey());
               if (logger.isModerateTraceEnabled())
               {
                  excludedIndexesTrace.append(entry.getKey());
                  excludedIndexesTrace.append(" (delay ");
                  long remainingDelay = info.lastDispatchTime + info.waitTime - now;
                  excludedIndexesTrace.append(remainingDelay);
                  excludedIndexesTrace.append("ms), ");
               }
            }
         }
      }
      if (logger.isModerateTraceEnabled() && mapIndexDispatchInfo.size() > 0)
         excludedIndexesTrace.append("]");

      // Excluded indexes include indexes already dispatched to this process in the current sweep
      excludedIndexes.addAll(dispatchedIndexes);
      if (logger.isModerateTraceEnabled())
      {
         excludedIndexesTrace.append(", already dispatched indexes: ");
         if (dispatchedIndexes.size() == 0)
            excludedIndexesTrace.append("<none>");
         else if (dispatchedIndexes.size() <= 10)
            excludedIndexesTrace.append(dispatchedIndexes);
         else
         {
            excludedIndexesTrace.append("<");
            excludedIndexesTrace.append(dispatchedIndexes.size());
            excludedIndexesTrace.append(" indexes>");
         }
         if (logger.isDetailTraceEnabled())
            logger.traceDetail(excludedIndexesTrace);
      }
	   return excludedIndexes;
	}
	
	private Id queryForIndex(DBStatementSelect stmt, Set<Id> excludedIndexes)
   {
      int irDelay = Math.min(indexRequestDelayInSeconds, maxDelay);
      DBContext dbcon = stmt.getDBContext();
      // CBR Bulk Indexing: An indexation ID
      // with unprocessed requests (status = 0) ready for processing.
      // NOTE: If there are old request that have been in the queue longer
      //   than status = 0 for indexRequestDelayInSeconds,
      //   then those will be processed even with new requests that have
      //   been added but are still less than indexRequestDelayInSeconds old.
      //   Also includes status = 1 requests that are older
      //   than the lease duration       
      stmt.addToSelectList("indexation_id");
      stmt.appendFromClause(stmt.getQualifiedDBObjectName("IndexRequests"));
      // Status 0 rows qualify once older than irDelay. Status 1 rows qualify once older than the
      // lease duration, meaning their lease has expired. irDelay is the smaller of
      // indexRequestDelayInSeconds and maxDelay, for example min(90, 60) = 60.
      stmt.appendWhere("( (status = 0 AND (request_time < "
         + dbcon.getCurrentUTCDateFunction() + " - "
         + dbcon.getTimeSpan(irDelay) + ") "
         + " ) OR "
         + "(status = 1 AND "
         + "(request_time < " + dbcon.getCurrentUTCDateFunction() + " - "
         +  dbcon.getTimeSpan(getLeaseDurationSeconds()) + ") ) ) "
         + "and index_area_id = ?"); 
     
      stmt.addWhereInBinding(indexAreaId);
      Iterator<Id> iterExcludedIndexes = excludedIndexes.iterator();
      if (iterExcludedIndexes.hasNext())
      {
    	 // Exclusions are written as "indexation_id in (this area's TextIndex rows not in the
    	 // excluded set)", with one bind parameter per excluded id. With no exclusions this clause
    	 // is left out.
    	 stmt.appendWhere(" and indexation_id in (select object_id from ");
         stmt.appendWhere(stmt.getQualifiedDBObjectName("TextIndex"));
         stmt.appendWhere(" where parent_id = ? and object_id not in (?");
         stmt.addWhereInBinding(indexAreaId);
         stmt.addWhereInBinding(iterExcludedIndexes.next());
         while (iterExcludedIndexes.hasNext())
         {
            stmt.appendWhere(" ,?");
            stmt.addWhereInBinding(iterExcludedIndexes.next());            
         }
         stmt.appendWhere("))");
      }
      
      // There is no ORDER BY here, so which qualifying index is returned is up to the database.
      stmt.setTopN(1);
      try
      {
         DBResult res = stmt.execute();
         if (!res.nextRow())
            return null;
         return res.getId(0);
      }
      finally
      {
         stmt.close();
      }

   }
   
   /**
    * Gets an indexationId and checks the ActiveIndexingCache
    * to see if there is another process already indexing the index.
    * @param stmt The DBStatementSelect
    */
   private Id getIndexationId(DBStatementSelect stmt)
   {
      ArrayList<Id> rebalancingIndexes = CSSActiveIndexingCache.getRebalancingIndexesForIndexArea(indexAreaId);
      Set<Id> excludedIndexes = null;
      DBContext dbcon = stmt.getDBContext();
      Id indexationId = null;
      
      boolean haveIndex = false;
      while (!haveIndex) 
      {
         excludedIndexes = getExcludedIndexes(rebalancingIndexes);  // indexes not to consider for dispatching
         indexationId = queryForIndex(stmt, excludedIndexes);

         if (indexationId != null)
         {
            try
            {
               // Indexes with UNAVAILABLE status skip the check for another indexing process.
               TextSearchIndexData tsIndexData = CSEIndexAreaCache.getTextSearchIndexData(objectStoreId, indexationId);
               if (tsIndexData.getResourceStatus().equals(ResourceStatus.UNAVAILABLE))
               {
                  // unavailable indexes skip the active indexing check
                  haveIndex = true;
               }
               else
               {
                  // If another process should be indexing this index, exclude it
                  // and query for another one.
                  if (CSSActiveIndexingCache.shouldSkipIndexing(indexationId, indexAreaId, objectStoreId, dbcon))
                     rebalancingIndexes.add(indexationId);
                  else
                     haveIndex = true;;
               }
            }
            catch (EngineRuntimeException ere)
            {
               // An indexation id with no CmTextSearchIndex entry is dispatched anyway; any other
               // error propagates.
               if (ExceptionCode.CBR_TS_NO_INDEX_FOUND_FOR_INDEXATION_ID.equals(ere.getExceptionCode()))
               {
                  // no entry in CMTextSearchIndex for this indexation_id,
                  // doesn't matter if there is another process indexing this id
                  haveIndex = true;
               }
               else
                  throw ere;
            }
         }
         else
         {
            HashSet<Id> excludeRebalancingIndexes = new HashSet<Id>(rebalancingIndexes);
            cleanIndexDispatchInfoMap(excludeRebalancingIndexes);
            sweepStartTime = new Date().getTime();
            // The query found nothing. If nothing was dispatched in this sweep either, there is no
            // work, so return null. Otherwise clear the per-sweep exclusions and query once more,
            // starting a new sweep. Each index is therefore dispatched at most once per sweep.
            if (dispatchedIndexes.isEmpty())
               return null;
            else
               dispatchedIndexes.clear();
         }
      }
      
      dispatchedIndexes.add(indexationId);
      return indexationId;
   }

   private DBResult getIndexRequestRows(DBStatementSelect stmt, Id indexationId, Id lastTargetId, int topN)
   {
      DBContext dbcon = stmt.getDBContext();
      int irDelay = Math.min(indexRequestDelayInSeconds,maxDelay);

      // if createDatelimit is set, only select index request rows which are at least 
      // indexRequestDelayInSeconds old or managed by job queue 
      String irdateLimitVal = createDatelimit 
         ? " AND (index_job_id is not null OR create_date < " + dbcon.getCurrentUTCDateFunction()
           + " - " + dbcon.getTimeSpan(irDelay) + ") " 
           : "";
      
      // Requests after lastTargetId, skipping targets that have a request
      // still under an active lease.
      IndexRequest.buildSelectList(stmt);
      stmt.appendFromClause(stmt.getQualifiedDBObjectName("IndexRequests") + " ir1" );
      
      // Rows are paged by target_id after lastTargetId. The NOT EXISTS clause drops every target
      // that still has a status 1 request inside its lease window, so a target is never dispatched
      // while another worker holds it.
      stmt.appendWhere(" index_area_id = ? AND indexation_id = ? AND target_id > ?" + irdateLimitVal
         + " AND NOT EXISTS (SELECT target_id FROM " + stmt.getQualifiedDBObjectName("IndexRequests") + " ir2"
         + " WHERE ir2.target_id = ir1.target_id "         
         + " AND ir2.indexation_id = ir1.indexation_id "
         + " AND ir2.request_time >= " + dbcon.getCurrentUTCDateFunction()
          + " - " + dbcon.getTimeSpan(getLeaseDurationSeconds()) 
         + " AND ir2.status = 1)"
      );
      // This order matches the column order of I_IndexRequests94, the index named in the hints
      // below and in the slow-query warning. It also keeps each target's requests together in
      // seqnum order, which deduplication depends on.
      stmt.appendOrderBy("index_area_id, indexation_id, target_id, seqnum_identity");
      stmt.setTopN(topN);
      // The query is cancelled after 60 seconds.
      stmt.setTimeout(60);   // hardcoded 1 minute timeout.

      stmt.addWhereInBinding(indexAreaId);
      stmt.addWhereInBinding(indexationId);
      stmt.addWhereInBinding(lastTargetId);     
      
      // For DB2 the optimizer guideline is passed as a comment hint naming both IndexRequests
      // indexes. For SQL Server only the index name is given.
      if (dbcon.getDBModel() == DatabaseModel.DB2LUW)
      {
         stmt.setIndexHint("/*<OPTGUIDELINES><IXSCAN TABLE='ir1' INDEX='I_INDEXREQUESTS94'/><IXSCAN TABLE='ir2' INDEX='I_INDEXREQUESTS59'/></OPTGUIDELINES>*/");
      }
      else if (dbcon.getDBType() == DatabaseType.MSSQL)
      {
         stmt.setIndexHint("I_IndexRequests94");
      }

      // Elapsed time is in ms and is compared with longQueryWarningTime, 10000 ms by default.
      PerformanceTimer dispatcherQueryTimer = new PerformanceTimer(true);
      DBResult result = stmt.execute();
      double dispatcherQueryTime = 
         dispatcherQueryTimer.getElapsedTime(true);
      if (dispatcherQueryTime >= 
         longQueryWarningTime)
      {
         warnSlowQuery(stmt, dispatcherQueryTime);
      }
      
      return result;
   }


   /**
    * Gathers up to maxBatchSize worth of index requests in consecutive chunks 
    * from each index (status 0 requests and expired status 1 requests)
    */
   @Override
   protected int getIndexRequests(DBContext dbContext)
   {
      HashMap<Id, List<IndexRequest>> mapIndexRequests = new HashMap<Id, List<IndexRequest>>();
      Id currentTargetId = Id.ZERO_ID;
      long firstSeqnum = 0;
      int nRequests = 0;

      // Initialize start of this sweep if not already set
      if (sweepStartTime == 0)
         sweepStartTime = new Date().getTime();
      
      // When the lock row is missing, an index area absent from the cache is logged and skipped.
      // An area that is present raises DB_NO_RESULT.
      if (!lockIndexRequestTable(dbContext, getIdUsedForLock()))
      {
         // No row to lock when the IndexArea is not in the cache,
         // therefore log, and carry on
         CSEIndexAreaCache iac = CSEIndexAreaCache.getCSEIndexAreaCacheForObjectStore(objectStoreId);
         CmTextSearchIndexArea ia = iac.getIndexArea(indexAreaId);
         if (ia == null)
         {
            logger.info("IndexRequests lock row is not available for IndexArea Id: "
               + indexAreaId + "; Name: " + indexAreaName);
            return 0;
         }
         else
         {
            throw new EngineRuntimeException(ExceptionCode.DB_NO_RESULT);
         }
      }         

      DBStatementSelect qryStmt = new DBStatementSelect(dbContext);     
      DBResult result = null;
      IndexDispatchInfo info = null;
      Id indexationId = null;
      // This is used when no index is found.
      int nRequestsToRetrieve = maxBatchSize;
      long queryCompletionTime = 0;

      while (true)
      {
         if (mapIndexRequests.isEmpty())
         {
            // Find an indexation_id in the IndexRequest table 
            // ready for processing.
            indexationId = getIndexationId(qryStmt);
            if (indexationId != null)
            {
               info = mapIndexDispatchInfo.get(indexationId);
               if (info == null)
               {
                  info = new IndexDispatchInfo();
                  mapIndexDispatchInfo.put(indexationId, info);
               }
               else if (info.lastTargetId.equals(Id.ZERO_ID))
               {
                  // a new scan of this index starts from the beginning
                  info.gotFullBatchInScan = false;
               }
               
               // A factor of 0 or less falls back to a single batch.
               if (info.deduplicationFactor > 0.0f)
               {
                  // This retrieves enough raw rows to fill a batch after deduplication. For
                  // example, with maxBatchSize 100 and factor 0.25 it retrieves 400 rows; with
                  // factor 0.1 it would be 1000, capped at 100 * 5.0 = 500.
                  nRequestsToRetrieve = (int)Math.min(
                     ((float)maxBatchSize / info.deduplicationFactor), maxBatchSize * maxRetrievableBatchSizeMultiplier);
               }
               else
                  nRequestsToRetrieve = maxBatchSize;
                  
               if (logger.isDetailTraceEnabled())
               {
                  logger.traceDetail("Dispatcher for IndexArea: " + indexAreaName 
                     + " index: " + indexationId
                     + " retrieving up to " + nRequestsToRetrieve + " index requests");
               }

               while (nRequests < nRequestsToRetrieve)
               {
                  try
                  {
                     result = getIndexRequestRows(qryStmt, indexationId, info.lastTargetId, 
                        nRequestsToRetrieve - nRequests);
                     // A null result ends retrieval for this index.
                     if (result == null)
                        break;
                     
                     queryCompletionTime = new Date().getTime();
   
                     // we have data
                     while (result.nextRow())
                     {
                        IndexRequest ir = new IndexRequest(result);
   
                        // protect against circular seqnum scan
                        if (firstSeqnum == 0)
                           firstSeqnum = ir.getSeqnumIdentity();
                        else if (firstSeqnum == ir.getSeqnumIdentity())
                        {
                           // circular scan, subsequent reads will continue from Id.ZERO_ID
                           info.lastTargetId = Id.ZERO_ID;
                           break;
                        }
   
                        Id targetId = ir.getTargetId();
                        List<IndexRequest> list = mapIndexRequests.get(targetId);
   
                        if (list == null)
                        {
                           // Setting lastTargetId to the previous target, not this one, is
                           // deliberate: the last target in a topN page may have been cut off
                           // mid-list, and because the next query uses "target_id > ?", that
                           // target is read again in full from its first request.
                           info.lastTargetId = currentTargetId;
                           currentTargetId = targetId;
                           list = new ArrayList<IndexRequest>(2);
                           mapIndexRequests.put(targetId, list);
                        }
   
                        list.add(ir);
                        nRequests++;                     
                     }
   
                     // Indicate that a full batch of requests was retrieved
                     if (nRequests >= nRequestsToRetrieve)
                     {
                        info.gotFullBatchInScan = true;
                        break;
                     }

                     // Last query already started from the beginning of the index
                     if (info.lastTargetId.equals(Id.ZERO_ID))
                        break;
                        
                     // Set the range to return older requests
                     info.lastTargetId = Id.ZERO_ID;
                  }
                  finally
                  {
                     // The result and statement are closed after every pass, because qryStmt is
                     // used again for the next query.
                     try
                     {
                        if (result != null)
                           result.close();
                        qryStmt.close();
                     }
                     catch(Throwable thInner)
                     {
                        logger.error("Failed closing database statement", thInner);
                     }
                  }
               }
            }
                        
            // After a full batch, or a scan that stopped partway through the index, loop again.
            // mapIndexRequests then holds rows, so the next pass skips fetching and goes straight
            // to dispatching.
            if (nRequests >= nRequestsToRetrieve || 
                (info != null && !info.lastTargetId.equals(Id.ZERO_ID)))
               continue;
         }
   
         int nDelayedRequests = 0;
         if (!mapIndexRequests.isEmpty())
         {
            // REPLACING status decides whether operation 2 requests are dropped.
            boolean isReplacing = false;
            try
            {
               TextSearchIndexData tsIndexData = CSEIndexAreaCache.getTextSearchIndexData(objectStoreId, indexationId);
               isReplacing = (tsIndexData.getIndexingStatus() == IndexingStatus.REPLACING);
            }
            catch (EngineRuntimeException ere)
            {
               // no entry in CMTextSearchIndex for this indexation_id, so it is not replacing
               if (!ExceptionCode.CBR_TS_NO_INDEX_FOUND_FOR_INDEXATION_ID.equals(ere.getExceptionCode()))
                  throw ere;
            }
            
            Iterator<List<IndexRequest>> iterIndexRequestsForTargetId = mapIndexRequests.values().iterator();
            // Each target contributes at most one request. Targets left over once the batch
            // reaches maxBatchSize are neither dispatched nor completed, so they are read again on
            // a later scan.
            while (iterIndexRequestsForTargetId.hasNext() && dispatchList.size() < maxBatchSize)
            {
               IndexRequest ir = null;
               
               List<IndexRequest> indexRequestsForTargetId = iterIndexRequestsForTargetId.next();
               if (indexRequestsForTargetId.size() > 1)
               {
                  // A skip request takes priority over the other requests for the target;
                  // otherwise the requests are deduplicated to a single one.
                  ir = getSkipRequest(indexRequestsForTargetId);
                  if (ir == null)
                  {
                     ir = deduplication(indexRequestsForTargetId, isReplacing);
                     if (ir == null)
                        continue;
                  }
               }
               else
               {
                  ir = indexRequestsForTargetId.get(0);
                  // In replacing state an operation 2 request on its own is only marked completed,
                  // the same filtering deduplication applies at its end.
                  if (isReplacing && ir.getOperation() == IndexRequest.OperationDelete)
                  {
                     // get rid of remove requests in replacing state
                     completedIRList.add(ir);
                     continue;
                  }
               }
               dispatchList.add(ir);
               if (dispatchList.size() >= maxBatchSize)
                  break;
            }
         }

         // With no index found no dispatch info is saved.
         if (indexationId != null)
         {
            if (logger.isModerateTraceEnabled() && dispatchList.size() < maxBatchSize)
            {
               StringBuilder sb = new StringBuilder("The maximum dispatch batch size ");
               sb.append(maxBatchSize);
               sb.append(" was not reached for index: ");
               sb.append(indexationId);
               sb.append(". Retrieved ");
               sb.append(nRequests);
               sb.append(" out of ");
               sb.append(nRequestsToRetrieve);
               sb.append(" requested. ");
               sb.append("Deduplication factor: ");
               sb.append(info.deduplicationFactor);
               sb.append(". Dispatching: ");
               sb.append(dispatchList.size());
               sb.append("; set to completed: ");
               sb.append(completedIRList.size());
               sb.append("; delayed requests: ");
               sb.append(nDelayedRequests);
               if ((info.lastTargetId == Id.ZERO_ID) && (nRequests < nRequestsToRetrieve))
                  sb.append(". All requests for the index were retrieved.");
               logger.traceModerate(sb.toString());
            }
            
            // Save where last retrieval ended for this indexation_id as well 
            // as other data needed for processing future sweeps
            setIndexDispatchInfo(indexationId, info, nRequestsToRetrieve, 
               nRequests, dispatchList.size(), nDelayedRequests, queryCompletionTime);
         }
         break;
      }
      if (logger.isModerateTraceEnabled() && dispatchList.size() < 1 && excludedIndexesTrace != null)
      {
         logger.traceModerate("dispatchList is empty; exlusion was: " + excludedIndexesTrace);
      }

      // This returns the number of rows retrieved, which can be larger than dispatchList.size()
      // after deduplication.
      return nRequests;
   }   

   /**
    * Saves information from the scan of a specific index_id needed for determining
    * if and when the next scan of that index_id should occur.
    * @param indexationId
    * @param info The IndexDispatchInfo
    * @param nRequestsToRetrieve Number of requests to try and retrieve for the indexation_id
    * @param nRequestsRetrieved Number of requests retrieved for the indexation_id
    * @param nRequestsDispatching Number of requests retrieved for index that are about to be sent to the content executor
    * @param nRequestsDelayed Number of index requests that are delayed
    * @param queryCompletionTime Time scan of retrieving requests for the indexation_id completed
    */
   private void setIndexDispatchInfo(Id indexationId, IndexDispatchInfo info,
         int nRequestsToRetrieve, int nRequestsRetrieved, int nRequestsDispatching, int nRequestsDelayed, long queryCompletionTime)
   {
      synchronized(mapIndexDispatchInfo)
      {
         if (info == null)
         {
            info = new IndexDispatchInfo();
            mapIndexDispatchInfo.put(indexationId, info);
         }
         
         // Getting fewer rows than asked for means the index was read to its end, so the next scan
         // starts again from Id.ZERO_ID.
         if (nRequestsRetrieved < nRequestsToRetrieve)
         {
            info.lastTargetId = Id.ZERO_ID;
         }
         
         if (nRequestsRetrieved == 0)
            info.deduplicationFactor = 1.0f;
         else
         {
            // This records the share of retrieved rows that survived deduplication and were
            // dispatched. For example, 100 dispatched out of 400 retrieved gives 0.25, which the
            // next scan of this index uses to size its query.
            info.deduplicationFactor = (float)nRequestsDispatching / (float)nRequestsRetrieved;
         }
         
         // Calculate previous wait time and store current dispatch time
         long previousWaitTime = queryCompletionTime - info.lastDispatchTime;
         info.lastDispatchTime = queryCompletionTime;
         
         // Determine new wait time for next scan of indexation_id
         if (info.gotFullBatchInScan)
         {
            info.waitTime = 0;   // don't force a wait, return to background polling if needed.
         }
         else if (nRequestsDispatching == 0)  // wait the full time
         {
            info.waitTime = maxDelay * 1000;
         }
         else
         {
            // Scale the previous wait time by how far the dispatched requests
            // fell short of a full batch, capped at maxDelay.
            info.waitTime = Math.min(previousWaitTime * (maxBatchSize / (nRequestsDispatching + nRequestsDelayed)), 
               maxDelay*1000);
         }
      }
      if (logger.isModerateTraceEnabled())
      {
         long delay = (info.lastDispatchTime + info.waitTime) - (new Date().getTime());
         logger.traceModerate("Dispatch info for IndexArea: " + indexAreaName
            + " index: " + indexationId
            + ". Wait time: " + info.waitTime + "ms"
            + ", last dispatch time: " + info.lastDispatchTime
            + ", delay before next dispatch: " + (delay < 0 ? 0 : delay) + "ms"
            + ", deduplication factor: " + info.deduplicationFactor
            + ", last target id: " + info.lastTargetId
         );
      }
   }
   
   /**
    * Adjusts the delay in subsequent index request processing for a given indexation_id
    * 
    * @param indexationId The Id for the index to apply the dispatch delay to
    * @param delayInMilliSeconds The delay to apply to the index
    * @param delayFromMaxIndexingThreads true if the delay was initiated due to reaching the maxIndexingThreads
    * @return the 'delayInMilliSeconds' param, which can be modified by the delay for the indexation_id and returned to the caller
    */
   public long applyIndexDispatchDelay(Id indexationId, long delayInMilliSeconds, boolean delayFromMaxIndexingThreads)
   {
      synchronized(mapIndexDispatchInfo)
      {
         IndexDispatchInfo info = mapIndexDispatchInfo.get(indexationId);
         
         // With no entry and no delay, there is nothing to record.
         if (delayInMilliSeconds < 1 && info == null)
            return delayInMilliSeconds;
         
         if (info == null)
         {
            info = new IndexDispatchInfo();
            info.delayFromMaxIndexingThreads = delayFromMaxIndexingThreads;
            // For a new entry the delay is measured from now, because waitTime is counted from
            // lastDispatchTime.
            info.lastDispatchTime = new Date().getTime();
            mapIndexDispatchInfo.put(indexationId, info);
         }

         // if not delaying from max indexing threads, set the wait time to the 
         // maximum of the currently set wait time and the 
         // requested delayInMilliSeconds
         if (!info.delayFromMaxIndexingThreads)
         {
            long now = new Date().getTime();
            delayInMilliSeconds = Math.max(
               (info.lastDispatchTime + info.waitTime) - now, delayInMilliSeconds);
            // Update the waitTime for the delay we'll return to the caller
            info.waitTime = (now + delayInMilliSeconds) - info.lastDispatchTime;
         }
         else if (delayInMilliSeconds < 1)
         {
            // Remove the map entry, so dispatcher will return to background 
            // scanning for requests
            mapIndexDispatchInfo.remove(indexationId);
         }
         else 
         {
            info.waitTime = (new Date().getTime() + delayInMilliSeconds) - info.lastDispatchTime;
         } 
         return delayInMilliSeconds;
      }
   }
   
   /**
    * Removes unused entries in mapIndexDispatchInfo. 
    * @param excludedIndexes a set of indexes which should always have an entry.
    */
   private void cleanIndexDispatchInfoMap(Set<Id> excludedIndexes)
   {
      synchronized (mapIndexDispatchInfo)
      {
         Iterator<Map.Entry<Id, IndexDispatchInfo>> iterEntries = mapIndexDispatchInfo.entrySet().iterator();
         while (iterEntries.hasNext())
         {
            Map.Entry<Id, IndexDispatchInfo> entry = iterEntries.next();
            Id indexationId = entry.getKey();
            IndexDispatchInfo info = entry.getValue();
            boolean isInExcludedIndexes = (excludedIndexes != null) && excludedIndexes.contains(indexationId);
         
            // remove the IndexDispatchInfo iff 
            // the delay has expired and it's not one of the excluded ids
            if ((info.lastDispatchTime + info.waitTime) < sweepStartTime && !isInExcludedIndexes)
            {
               iterEntries.remove();
            }
         }
      }
   }
   
   private void logIndexRequestDelay(IndexRequest ir, long expireTime)
   {
      if (logger.isDetailTraceEnabled())
      {
         StringBuilder sb = new StringBuilder();
         sb.append("IndexRequest Read by CBR dispatcher but being delayed: ");
         sb.append(ir.getOpName());
         sb.append(" request on ");
         sb.append(ir.getTargetId());
         sb.append(" will be submitted for indexing at a later time." + " seqnum = ");
         sb.append(ir.getSeqnumIdentity());
         sb.append(" Request Time =");
         sb.append(ir.getRequestTime());
         sb.append(" expire time=");
         sb.append(new Date(expireTime));
         if (ir.getRemovalIndexationId() != null)
         {
            sb.append(" removalIndexationId = ");
            sb.append(ir.getRemovalIndexationId());
         }
         logger.traceDetail(sb.toString());
      }     
   } 
   
   private IndexRequest getSkipRequest(List<IndexRequest> list)
   {
      IndexRequest skipRequest = null;       
      // find the first skip request in the target batch
      for (IndexRequest ir : list)
      {
         // A list is searched for operation 4 before deduplication, so a target with any operation
         // 4 request never reaches the operation 0, 1 and 2 rules.
         if (ir.getOperation() == IndexRequest.OperationSkip)
         {
            skipRequest = ir;
            break; // use the first one encountered
         }
      }
      
      if (skipRequest != null)
      {                  
         // loop through all the requests and set them to complete status;
         // a request with an index removal id becomes the new skip request.
         for (IndexRequest ir : list)
         {
            // This also skips the chosen skip request itself, since it compares equal to itself.
            if (ir.getOperation() == IndexRequest.OperationSkip &&
               ir.getObjectId().equals(skipRequest.getObjectId()))
               continue; // ignore repeat skips on the same document
            // A request carrying a removal indexation id takes over as the skip request, converted
            // to operation 4, and the previous skip request is completed. The last such request
            // wins.
            if (ir.getRemovalIndexationId() != null)
            {
               ir.setOperation(IndexRequest.OperationSkip);               
               logRequest(skipRequest, true);
               completedIRList.add(skipRequest);
               skipRequest = ir;
            }
            else
            {
               logRequest(ir, true);
               completedIRList.add(ir);
            }
         }
         logRequest(skipRequest, false);
      }
      // This returns null when the list holds no operation 4 request.
      return skipRequest;
   }
   
   private IndexRequest deduplication(List<IndexRequest> list, boolean indexIsReplacing)
   {
      IndexRequest ddr = null;
      for (IndexRequest ir : list)
      {
         if (ddr == null)
         {
            ddr = ir;
            continue;
         }
         // Requests arrive in seqnum order, and ddr is the representative so far. A 0 followed by
         // a 2 completes both and resets ddr, so the next request starts a new representative.
         switch (ddr.getOperation())
         {
         case IndexRequest.OperationCreate:
            switch (ir.getOperation())
            {
            case IndexRequest.OperationCreate:
               logRequest(ir, true);
               completedIRList.add(ir);
               break;
               
            case IndexRequest.OperationUpdate:
               // change current representative request
               // from add to update
               logRequest(ddr, true);
               completedIRList.add(ddr);
               ddr = ir;
               break;
               
            case IndexRequest.OperationDelete:
               // set both to completed and reset current representative request
               logRequest(ir, true);
               completedIRList.add(ir);            
               logRequest(ddr, true);
               completedIRList.add(ddr);
               ddr = null; 
               break;
            }
            break;
            
         case IndexRequest.OperationUpdate:
            switch (ir.getOperation())
            {
            case IndexRequest.OperationCreate:
               // set current request complete
               logRequest(ir, true);
               completedIRList.add(ir);
               break;   
               
            case IndexRequest.OperationUpdate:
               // A representative carrying a removal indexation id is kept and later duplicates
               // are completed. Without that id, the later request replaces it.
               if (ddr.getRemovalIndexationId() != null)
               {
                  logRequest(ir, true);
                  completedIRList.add(ir);
               }
               else
               {
                  logRequest(ddr, true);
                  completedIRList.add(ddr);
                  ddr = ir;
               }
               break;
               
            case IndexRequest.OperationDelete:
               // set existing/replacing request complete
               // replace current representative request
               if (ddr.getRemovalIndexationId() != null)
               {
                  ddr.setResult(IndexRequest.ResultSucceeded);
                  logRequest(ir, true);
                  completedIRList.add(ir);
               }
               else
               {
                  logRequest(ddr, true);
                  completedIRList.add(ddr);
                  ddr = ir;
               }
               break;
            }
            break;
            
         case IndexRequest.OperationDelete:
            switch (ir.getOperation())
            {
            // This case deliberately falls through into case 1. Operation 0 after operation 2 on
            // the same target is rewritten to 1 and then takes the case 1 path: the old
            // representative is completed and ir becomes the new one.
            case IndexRequest.OperationCreate:
               // add request changed to update
               ir.setOperation(IndexRequest.OperationUpdate);
               
            case IndexRequest.OperationUpdate:
               // current remove or add changed to update 
               // swap out old representative and persist it
               // replace representative with current request
               logRequest(ddr, true);
               completedIRList.add(ddr);
               ddr = ir;
               break;
               
            case IndexRequest.OperationDelete:
               // set duplicate remove request complete
               logRequest(ir, true);                     
               completedIRList.add(ir);
               break;
            }
            break;
         }
      }
      
      // ddr is null only when the last rule applied completed both requests.
      if (ddr != null)
      {
         // The dispatched IndexRequest will be sent somewhere for indexing,
         // therefore remove operation requests in a replacing state should be 
         // filtered out here
         if (indexIsReplacing && (ddr.getOperation() == IndexRequest.OperationDelete))
         {
            logRequest(ddr, true);                     
            completedIRList.add(ddr);
            ddr = null;
         }
         else
         {
            logRequest(ddr, false);            
         }
         
      }
      // This returns null when no request for this target is left to dispatch.
      return ddr;
   }

   private void logRequest(IndexRequest ir, boolean setAsComplete)
   {
      if (logger.isDetailTraceEnabled())
      {
         StringBuilder sb = new StringBuilder("Deduplication: ");
         sb.append(ir.getOpName());
         sb.append(" request on ");
         sb.append(ir.getTargetId());
         if (setAsComplete)
            sb.append(" is set to completed." + " seqnum = ");
         else
            sb.append(" will be submitted for indexing." + " seqnum = ");  
         sb.append(ir.getSeqnumIdentity());
         if (ir.getRemovalIndexationId() != null)
         {
            sb.append(" removalIndexationId = ");
            sb.append(ir.getRemovalIndexationId());
         }
         logger.traceDetail(sb.toString());
      }     
   } 
   
   @Override
   protected void getConfigParams()
   {
      // This flag only decides whether the configuration summary below is traced.
      boolean modifed = false;
      GCDObject cmTextSearchConfig = ServerConfigHelper
         .getConfigObject(GCDObjectType.TEXT_SEARCH_CONFIGURATION);
      String cssTempDir = null;

      if (cmTextSearchConfig != null)
      {
         boolean prevDispatcherEnabled = dispatcherEnabled;
         dispatcherEnabled = cmTextSearchConfig.getBooleanValue(GCDAttributeId.DISPATCHER_ENABLED,
            0, true);
         if ( prevDispatcherEnabled != dispatcherEnabled )
            modifed = true;
         
         int prevMaxBatchSize = maxBatchSize;
         maxBatchSize = cmTextSearchConfig.getIntegerValue(GCDAttributeId.MAX_BATCH_SIZE, 0,
            maxBatchSize);
         if ( prevMaxBatchSize != maxBatchSize )
            modifed = true;

         int prevLeaseDuration = leaseDuration;
         leaseDuration = cmTextSearchConfig
            .getIntegerValue(GCDAttributeId.LEASE_DURATION, 0, leaseDuration);
         if ( prevLeaseDuration != leaseDuration )
            modifed = true;
         
         int prevMaxDelay = maxDelay;
         maxDelay = cmTextSearchConfig.getIntegerValue(GCDAttributeId.DISPATCHER_WAIT_INTERVAL, 0,
            maxDelay);
         if ( prevMaxDelay != maxDelay )
            modifed = true;

         int prevThreadCount = threadCount;
         threadCount = cmTextSearchConfig.getIntegerValue(GCDAttributeId.THREAD_COUNT, 0,
            threadCount);
         if ( prevThreadCount != threadCount )
            modifed = true;

         int prevTotalTextFiltersAllowed = totalTextFiltersAllowed;
         totalTextFiltersAllowed = cmTextSearchConfig.getIntegerValue(
            GCDAttributeId.TOTAL_TEXT_FILTERS_ALLOWED, 0, totalTextFiltersAllowed);
         if ( prevTotalTextFiltersAllowed != totalTextFiltersAllowed )
            modifed = true;
         
         int prevMaxTextFiltersPerBatch = maxTextFiltersPerBatch;
         maxTextFiltersPerBatch = cmTextSearchConfig.getIntegerValue(
            GCDAttributeId.MAX_TEXT_FILTERS_PER_BATCH, 0, maxTextFiltersPerBatch);
         if ( prevMaxTextFiltersPerBatch != maxTextFiltersPerBatch )
            modifed = true;

         // Verify the configured temp directory
         cssTempDir = IndexHandle.verifyConfigTempDir();

         GCDObject gcdOS = GCDHelper.getObject(objectStoreId);           
         GCDAttribute attrIndexingLanguages = gcdOS.getAttribute(GCDAttributeId.TEXT_SEARCH_INDEXING_LANGUAGES);
         int languagesCount = 0;
         if (attrIndexingLanguages != null)
            languagesCount = attrIndexingLanguages.getValuesCount();
         int precbrSummaryType = cbrSummaryType;
         cbrSummaryType = gcdOS.getIntegerValue(GCDAttributeId.CBR_SUMMARY_TYPE, 0, 1);
         if ( precbrSummaryType != cbrSummaryType )
            modifed = true;
         int precbrSummaryIndexingSize = cbrSummaryIndexingSize;
         // Default summary sizes are 512 for type 1 and 10000 for type 2; any other type sets the
         // size to 0.
         if (cbrSummaryType == 1)
         {
            cbrSummaryIndexingSize = gcdOS.getIntegerValue(GCDAttributeId.CBR_SUMMARY_INDEXING_SIZE, 0, 512);
            if ( precbrSummaryIndexingSize != cbrSummaryIndexingSize )
               modifed = true;
         }
         else if (cbrSummaryType == 2)
         {
            cbrSummaryIndexingSize = gcdOS.getIntegerValue(GCDAttributeId.CBR_SUMMARY_INDEXING_SIZE, 0, 10000);
            if ( precbrSummaryIndexingSize != cbrSummaryIndexingSize )
               modifed = true;            
         }
         else
         {
            cbrSummaryIndexingSize = 0;
            if ( precbrSummaryIndexingSize != cbrSummaryIndexingSize )
               modifed = true;            
         }
         if (logger.isDetailTraceEnabled())
         {
            if (attrIndexingLanguages == null || attrIndexingLanguages.getValuesCount() == 0)
            {
               logger.traceDetail("Text Search Indexing Languages list is empty (an invalid setting)");
               // This early return also skips updating indexingLanguages and the summary trace.
               return;         
            }
            boolean modifiedLanguagesList = false;
            if (indexingLanguages == null || languagesCount != indexingLanguages.length)
               modifiedLanguagesList = true;
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < languagesCount; i++)
            {
               if (!modifiedLanguagesList && 
                  !indexingLanguages[i].matches(attrIndexingLanguages.getStringValue(i)))
               {
                  modifiedLanguagesList = true;
               }
               if (i >= 1)
                  sb.append(", ");
               sb.append(attrIndexingLanguages.getStringValue(i));
            }
            if (modifiedLanguagesList)
               logger.traceDetail("Text Search Indexing Languages list is: " + sb.toString());
         }
         
         // With no languages configured, indexingLanguages keeps its previous value, and
         // thisDispatcherActive() reports false if it was never set.
         if (attrIndexingLanguages == null || attrIndexingLanguages.getValuesCount() == 0)
         {
            return;
         }
         indexingLanguages = new String[languagesCount];
         for (int i = 0; i < languagesCount; i++)
         {
            indexingLanguages[i] = attrIndexingLanguages.getStringValue(i);
         }            
      }
      if (logger.isSummaryTraceEnabled() && modifed )
      {
         logger.traceSummary("The Indexing/Dispatcher configuration values for indexarea " + indexAreaName + ", objectstore " + objectStoreName 
            + " are; dispatcherEnabled " +  dispatcherEnabled 
            + " maxBatchSize " + maxBatchSize
            + " leaseDuration " + leaseDuration
            + " maxDelay " + maxDelay
            + " threadCount " + threadCount
            + " totalTextFiltersAllowed " + totalTextFiltersAllowed
            + " maxTextFiltersPerBatch " + maxTextFiltersPerBatch
            + " CBRSummaryType " + CBRSummaryType.getInstanceFromInt(cbrSummaryType)
            + " SummaryIndexingSize " + cbrSummaryIndexingSize
            + " CSS temp dir " + cssTempDir);
      }
   }
   
   @Override
   protected void createCBRTempTable(DBContext dbContext)
   {
      // Check whether the CBR temp table exists; if the check fails, create it.
      DBStatementBase stmt = new DBStatement(dbContext);
      // The probe selects with "where 1=0", so no rows come back; it only tests that the table can
      // be queried. Any failure leads to creating the table.
      Exception saveEx = null;
      ((DBStatement)stmt).addSQL("Select 1 from " + stmt.getQualifiedDBObjectName("CBRTempDataTextSearch") 
                                 + " where 1=0");
      try
      {
         stmt.execute();
      }
      catch(Exception e)
      {
         saveEx = e;
      }
      stmt.close();
      stmt = null;
      
      if (saveEx != null)
      {
         if (logger.isDetailTraceEnabled())
            logger.error("Trying to create CBR temp table for Oracle after error " + saveEx.getMessage(), saveEx);
         AdHocClassRetriever.createCBRTempTable(dbContext, 
            dbContext.getQualifiedDBObjectName("CBRTempDataTextSearch"), CBRSearchType.TEXT_SEARCH);        
      }
   }
   private int numAGWarn = 0;

   protected void getCSSServerCounts()
   {
      // Counts are refreshed when unknown, when no server was running, or after
      // cssServerCheckIntervalMS. While no server runs, every dispatch cycle queries again.
      if (nextCheckTime < 1 || runningCSSServers < 1 || totalCSSServers < 1
            || nextCheckTime < System.currentTimeMillis())
      {
         // This gates the no-affinity-group warning to about every 300 seconds of retries. For
         // example, with shortDelayInSeconds 30 it logs on counts 0, 10, 20 and so on.
         boolean logNoAGWarn = ((numAGWarn * shortDelayInSeconds % 300) == 0); // 5 minutes
         List<TextSearchServerData> indexServers = 
            TextSearchServerCache.getIndexServersInAffinityGroupByIndexAreaId(
               indexAreaId, indexAreaName, objectStoreId, objectStoreName, logNoAGWarn);
         // A count below 1 makes dispatch() wait shortDelayInSeconds.
         runningCSSServers = indexServers.size();
         if ( runningCSSServers < 1 )
            numAGWarn++;
         else
            numAGWarn = 0;
         totalCSSServers = TextSearchServerCache.countAllIndexServersInAffinityGroup(
            indexAreaId, indexAreaName, objectStoreId, objectStoreName);
         nextCheckTime = System.currentTimeMillis() + cssServerCheckIntervalMS;
      }
   }


   /**
    * Count the available css servers and check the disk space
    */
   @Override
   protected long dispatch()
   {
      // The active indexing cache is refreshed only for an enabled object store.
      if (isEnabled(objectStoreId))
         updateActiveIndexingCache();
         
      // get number of css servers available, no servers means we don't do a thing.
      getCSSServerCounts();
      if ( runningCSSServers < 1 )
      {
         // The counter is post-incremented, so the first wait logs. After that, with
         // shortDelayInSeconds 30, every tenth consecutive wait logs.
         if ( noIndexingServersCount++ * shortDelayInSeconds % 300 == 0 ) // 5 minutes
         {
            logger.warn("No CSS indexing servers are available in site " + GCDHelper.getServerSiteId() + 
            		" CBR dispatcher waiting on object store: " + objectStoreName
               + " for " + shortDelayInSeconds
               + " seconds, Index Area: " + indexAreaName
               + " Consecutive waits for indexing servers: " 
               + noIndexingServersCount);
         }
         // The value is in milliseconds.
         return shortDelayInSeconds * 1000;
      }

      // A running server resets the count used to space out the warning above.
      noIndexingServersCount = 0;
      
      // If the maximum number of indexing workers is reached,
      // wait some time before requesting more work
      synchronized(lock )
      {
         if ( !isAllowedMoreExecutors() )
         {
            // For example, with delayAtMaxInSeconds 5 and 4 active executors the wait is 5000 + 20
            // = 5020 ms.
            return (delayAtMaxInSeconds * 1000) + getNumActiveExecutors() * 5;
         }
         
         // A non-positive interval turns the disk-space check off.
         if ( diskSpaceCheckIntervalInSeconds > 0 && !allowDispatching() )
         {
            hasSystemFailure = true;     // system error, disk full
            // The value is in milliseconds.
            return maxDelay * 1000;      // try again in maxDelay seconds
         }

         try
         {
            // While this flag is set, areExecutorsAvailable() does not recompute the worker limit,
            // because the check above has already passed for this dispatch.
            isDispatching = true;
            return super.dispatch();
         }
         finally
         {
            isDispatching = false;
         }
      }
   }

   
   
   /**
    * Do we allow more dispatching to happen
    * 
    * @return true - we may dispatch, false we may not dispatch
    */
   private synchronized boolean allowDispatching()
   {
      try
      {
         // resets minimumDiskSpaceBytes when set incorrectly
         if ( minimumDiskSpaceBytes <= 0 && firstTime)
         {
            minimumDiskSpaceBytes = 3L*1024L*1024L*1024L;
            logger.warn("An invalid value was specified for the com.fentanix.cbr.minimumDiskSpaceBytes JVM argument,"
               + " the default value of " + minimumDiskSpaceBytes + " bytes will be used.");
         }
         firstTime = false;

         // checkIntervalInSeconds is a mutable copy of diskSpaceCheckIntervalInSeconds.
         // this method may increase it.
         checkIntervalInSeconds = diskSpaceCheckIntervalInSeconds;  
         
         // Between checks dispatching is allowed without reading the disk.
         if ( nextDiskSpaceCheckTime >= 1 && 
              nextDiskSpaceCheckTime >= TimerMeasurement.getMillis() )
            return true;
         
         nextDiskSpaceCheckTime = TimerMeasurement.getMillis() + checkIntervalInSeconds * 1000L ;
         if (logger.isDetailTraceEnabled()) 
            logger.traceDetail("CBR disk space check; diskSpaceCheckIntervalInSeconds: " + diskSpaceCheckIntervalInSeconds +
               ", minimumDiskSpaceBytes: " + minimumDiskSpaceBytes);
         
         File tempDir = null;
         try
         {
            tempDir = IndexHandle.getBasePath();
            // A missing or unreadable directory does not block dispatching; the check is retried
            // after one minute.
            if ( !tempDir.exists() )
            {
               if( logger.isDetailTraceEnabled() )
                  logger.traceDetail("Temporary directory (" + tempDir.getPath() 
                     + ") not found - available disk space not checked.");
               // set the next check of the file system space for shorter time since the 
               // temporary directory was not found.
               nextDiskSpaceCheckTime = TimerMeasurement.getMillis() + 60 * 1000L;  // one minute later
               return true;
            }            
         }
         catch (Exception e)
         {
            logger.warn("Error occurred accessing the temporary directory (" + (tempDir == null ? null : tempDir.getPath()) 
               + ") while checking the available disk space: " + e.getMessage());
            // set the next check of the file system space for shorter time since the 
            // temporary directory could not be accessed.
            nextDiskSpaceCheckTime = TimerMeasurement.getMillis() + 60 * 1000L;  // one minute later
            return true;
         }

         long diskSpaceAvailableNow = -1;
         try
         {
            PerformanceTimer diskCheckTimer = new PerformanceTimer(true);

            diskSpaceAvailableNow = tempDir.getUsableSpace();
            diskSpaceCheckTime = (long) diskCheckTimer.getElapsedTime(true);
            
            if (logger.isDetailTraceEnabled())
            {
               logger.traceDetail("CBR Disk space check done in " + diskSpaceCheckTime + " ms, "
                  + "available disk space in the temporary directory (" + tempDir.getPath() 
                  + ") is " + diskSpaceAvailableNow + " bytes"); 
            }
         }
         catch(Exception e)
         {
            diskSpaceAvailableNow = -1;
            logger.error("The getUsableSpace method failed checking the " + tempDir.getPath() + 
               " directory, error returned is: " + e.getMessage());
         }

         // -1 means the space could not be read, and dispatching goes ahead.
         if (diskSpaceAvailableNow >= 0)
         {
            if (diskSpaceAvailableNow < minimumDiskSpaceBytes)
            {
               logger.warn("The usable disk space in the " + tempDir.getPath() +
                  " directory used for text extraction is " + 
                  NumberFormat.getInstance().format(diskSpaceAvailableNow) + 
                  " bytes, which is below the minimum of " + 
                  NumberFormat.getInstance().format(minimumDiskSpaceBytes) + 
                  " bytes required for text extraction. Dispatching of index requests is delayed until enough disk space is available.");

                // Dispatching is not allowed; check the disk space again on the next call
               nextDiskSpaceCheckTime = -1;
               return false;
            }
            else if (diskSpaceAvailableNow < minimumDiskSpaceBytes + 2L * 1024L * 1024L * 1024L)
            {
               logger.warn("The usable disk space in the " + tempDir.getPath() +
                  " directory used for text extraction is " + 
                  NumberFormat.getInstance().format(diskSpaceAvailableNow) + 
                  " bytes. Dispatching of index requests will be delayed if the available disk space drops below the minimum of " + 
                  NumberFormat.getInstance().format(minimumDiskSpaceBytes) + 
                  " bytes required for text extraction.");

               // Less than 2GB above the minimum - check frequently          
                  
            }
            else if (diskSpaceAvailableNow > 2 * minimumDiskSpaceBytes )
            {
               // reduce the disk check frequency
               checkIntervalInSeconds = 2 * checkIntervalInSeconds;
               if (logger.isDetailTraceEnabled())
                  logger.traceDetail("CBR Available disk space is double what is required, disk check interval increased to " 
                     + checkIntervalInSeconds + " seconds");

               nextDiskSpaceCheckTime = TimerMeasurement.getMillis() + checkIntervalInSeconds * 1000L ;               
            }
         }
         // else we could not figure it out so we'll try anyway
         
         return true;
      }
      catch( Exception e )
      {
         logger.warn("Unexpected exception occurred while checking the temporary directory disk space, error: " + e.getMessage() +
            ". The disk space check will be retried later.");
         // Reschedule check for later and dispatch requests for now      
         nextDiskSpaceCheckTime = TimerMeasurement.getMillis() + ((long)diskSpaceCheckIntervalInSeconds) * 1000L ;         
      }
      
      return true;
   }
   
   /**
    * The no wait time is tied to the number of active executors during polling. 
    * This ensures adequate time between polling for more work and getting an idle thread.
    */
   @Override
   protected long getNoWaitTime()
   {
      // For example, 4 active executors give 4 * 50 = 200 ms.
      long noWaitTime = baseDispatcherWaitInMs * getNumActiveExecutors();
      
      if (logger.isDetailTraceEnabled())
      {
         logger.traceDetail("Dispatcher wait time for IndexArea: " + indexAreaName 
            + " is the no-wait time: " + noWaitTime + "ms.");
      }
      return noWaitTime;
   }
   
   /**
    * Gets either the minimum or maximum currently pending delay to apply to the 
    * next dispatch for an index, based on 'getmin'.
    * @param getmin true if the method should return the minimum 
    * delay to apply to an index, else return the maximum delay
    * @return The minimum (or maximum) wait time in milliseconds
    */
   private long getMinMaxIndexWaitTime(boolean getmin)
   {
      long indexWaitTime = 0;   // initialize to no wait time
      
      // Determine the indicated minimum or maximum remaining wait time for all
      // the indexes in mapIndexDispatchInfo with a nonzero wait time.
      synchronized(mapIndexDispatchInfo)
      {
         for (IndexDispatchInfo info : mapIndexDispatchInfo.values())
         {
            if (info.waitTime > 0) 
            {                                    
               long remainingWaitTime = (info.lastDispatchTime + info.waitTime) - new Date().getTime();
               if (remainingWaitTime <= 0)
                  continue;
               if (getmin)
               {
                  // A remaining time of 0 is treated as "not yet set"; expired delays are
                  // skipped above.
                  if (indexWaitTime > remainingWaitTime || indexWaitTime == 0)
                     indexWaitTime = remainingWaitTime;                        
               }
               else
               {
                  if (indexWaitTime < remainingWaitTime || indexWaitTime == 0)
                     indexWaitTime = remainingWaitTime;                                         
               }
            }            
         }
      }
      return indexWaitTime;
   }
   
   /**
    * Get the wait time based on all wait times and last dispatch 
    * times the dispatcher maintains, plus 1 ms.
    * The 'maxDelay'  (dispatcherWaitInterval in the GCD)
    * is still applied as the maximum attainable delay.
    */
   @Override
   protected long getMaxWaitTimeMS()
   { 
      // initialize maxWaitTime to the dispatcher wait interval from
      // configuration.
      long maxWaitTime = maxDelay * 1000;
      long indexWaitTime = getMinMaxIndexWaitTime(true);

      // return the lesser of 
      //   (minimum remaining wait for any index + 1 ms) and maxWaitTime
      return indexWaitTime > 0 ? Math.min(indexWaitTime + 1, maxWaitTime) : maxWaitTime;
   }
   
   /**
    * counter for seeing every 200th summary level trace message
    */
   private int sumTraceCounter = 201;
   /**
    * counter for seeing every 200th deprecated JVM argument warning
    */
   private int depTraceCounter = 201;


   /**
    * Determine if the maximum number of indexing workers for this server
    * has been reached. Also sets the per index area worker limit.
    * @return true if more executors may be started 
    *         false if the maximum has been reached 
    */
   private synchronized boolean isAllowedMoreExecutors()
   {
      // if we don't know how many CSS servers there are, do not do more work.
      if ( totalCSSServers < 0 )
         return false;
      
      // The limit is the configured thread count unless deprecated
      // JVM arguments are set.
      currentTotalindexingWorkers = getTotalExecutors();
      maxWorkersThisServer = threadCount;
      if ( maxIndexingWorkersOverride > 0 )
      {
         maxWorkersThisServer = maxIndexingWorkersOverride;
         // This logs the deprecation warning at most once every 200 calls.
         if( depTraceCounter++ > 200)
         {
            logger.info("JVM argument -Dcom.filenet.cbr.maxIndexingWorkersOverride=" + maxIndexingWorkersOverride
                  + " is deprecated and should be removed");
            depTraceCounter = 1;
         }
      }
      else if ( maxIndexingWorkers != 20 || maxIndexingWorkersEachCSSServer != 15 )
      {
         if( depTraceCounter++ > 200)
         {
            logger.info("JVM argument -Dcom.filenet.cbr.maxIndexingWorkers=" + maxIndexingWorkers
                  + " or -Dcom.filenet.cbr.maxIndexingWorkersEachCSSServer=" + maxIndexingWorkersEachCSSServer
                  + " is deprecated and should be removed");
            depTraceCounter = 1;
         }

         // old calculation of the limit from the deprecated arguments
         int ceServersEnabled = CSSUtil.countEnabledCEServersForSite();
         int totalWorkers = maxIndexingWorkersEachCSSServer * runningCSSServers;
         // For example, 15 workers per CSS server on 2 servers shared by 3 CE servers gives 30 / 3
         // = 10, capped at maxIndexingWorkers.
         maxWorkersThisServer = totalWorkers/ceServersEnabled;
         if ( maxWorkersThisServer > maxIndexingWorkers )
            maxWorkersThisServer = maxIndexingWorkers;
         
         if (logger.isDetailTraceEnabled())
            logger.traceDetail("CBR dispatcher computed indexing workers as; " 
               + objectStoreName
               + " maximum indexing workers allowed: "+ maxWorkersThisServer 
               + " CE servers enabled: " + ceServersEnabled
               + " CSS servers available: " + runningCSSServers
               + " max workers for each CSS server: " + maxIndexingWorkersEachCSSServer
               + " Current indexing workers: " + currentTotalindexingWorkers 
               );

         if ( currentTotalindexingWorkers >= maxWorkersThisServer )
         {
            if ( logger.isSummaryTraceEnabled() || logger.isModerateTraceEnabled() )
            {
               String msg = "CBR will wait to dispatch more indexing work because the maximum number of indexing threads has been reached; " 
                     + objectStoreName
                     + " maximum indexing workers allowed: "+ maxWorkersThisServer 
                     + " CE servers enabled: " + ceServersEnabled
                     + " CSS servers available: " + runningCSSServers
                     + " max workers for each CSS server: " + maxIndexingWorkersEachCSSServer
                     + " Current indexing workers: " + currentTotalindexingWorkers;
               if (logger.isModerateTraceEnabled())
                  logger.traceModerate(msg);
               else if(logger.isSummaryTraceEnabled())
               {
                     if (sumTraceCounter++ > 200)
                     {
                        logger.traceSummary(msg);
                        sumTraceCounter = 1;
                     }
               }
            }           
            return false;
         }
         return true;
      }

      // scale the limit by the share of CSS servers that are running
      if ( totalCSSServers != runningCSSServers )
      {
         // The division happens first and truncates. For example, 20 workers with 2 of 3 CSS
         // servers running gives 20 / 3 = 6, then 6 * 2 = 12. If the result is 0 while some server
         // runs, it is raised to 1.
         maxWorkersThisServer = maxWorkersThisServer / totalCSSServers * runningCSSServers;
         if ( maxWorkersThisServer < 1 && runningCSSServers > 0 )
            maxWorkersThisServer = 1;
      }

      // at or above the threshold percentage of the limit, limit the workers per index area
      double threshold = indexAreaMaxThresholdCheck / 100.0 * maxWorkersThisServer;
      int preMaxPerIndexArea = maxPerIndexArea;
      if ( currentTotalindexingWorkers >= threshold )
         maxPerIndexArea = getMaxPerIndexArea();
      else
         maxPerIndexArea = 0;
      if ( logger.isModerateTraceEnabled() && preMaxPerIndexArea != maxPerIndexArea )
      {
         logger.traceModerate("Max indexing workers for index area " + indexAreaName + " is set to "
            + maxPerIndexArea + "; current indexing workers " + currentTotalindexingWorkers
            + " max indexing workers for this server " + maxWorkersThisServer);
      }

      // A limit below 1 never allows work.
      if ( currentTotalindexingWorkers < maxWorkersThisServer && maxWorkersThisServer >= 1 )
         return true;

      if ( logger.isSummaryTraceEnabled() || logger.isModerateTraceEnabled() )
      {
         String msg = "CBR will wait to dispatch more indexing work because the maximum number of indexing threads has been reached; " 
               + objectStoreName
               + " maximum indexing workers allowed: "+ maxWorkersThisServer 
               + " Current indexing workers: " + currentTotalindexingWorkers
               + " Configured indexing workers: " + threadCount
               + " CSS servers available: " + runningCSSServers
               + " Total CSS Servers: " + totalCSSServers;
         if (logger.isModerateTraceEnabled())
            logger.traceModerate(msg);
         else if(logger.isSummaryTraceEnabled())
         {
               if (sumTraceCounter++ > 200)
               {
                  logger.traceSummary(msg);
                  sumTraceCounter = 1;
               }
         }
      }
      return false;
   }
   
   /**
    * Returns true if there are currently available executors.
    */
   @Override
   protected synchronized boolean areExecutorsAvailable()
   {
      // At or above the threshold, each area is held to its share of workers.
      if (maxPerIndexArea > 0)
         return (checkActiveExecutors() < maxPerIndexArea);
      else  
         return isDispatching// Check at the dispatch method is all that matters
            ? true :  isAllowedMoreExecutors(); 
   }

   /**
    * Splits the workers of this server evenly over the active index areas, rounding up.
    */
   private int getMaxPerIndexArea()
   {
      // The active area count is cached for activeIndexAreaCheckIntervalMS and refreshed early
      // while it is below 1.
      if ( nextCheckTimeForActiveIndexArea < 1 || activeIndexAreaCount < 1 
            || nextCheckTimeForActiveIndexArea < System.currentTimeMillis() )
      {
         activeIndexAreaCount = CSSActiveIndexingCache.getNumActiveIndexAreas();
         nextCheckTimeForActiveIndexArea = System.currentTimeMillis() + activeIndexAreaCheckIntervalMS;
      }
      // This rounds up. For example, 20 workers over 3 active areas gives 7 per area, so the sum
      // can exceed maxWorkersThisServer by up to activeIndexAreaCount - 1.
      if ( activeIndexAreaCount > 0 )
         return ( maxWorkersThisServer % activeIndexAreaCount == 0 )
                ? maxWorkersThisServer / activeIndexAreaCount
                : (maxWorkersThisServer / activeIndexAreaCount) + 1;
      else
         return maxWorkersThisServer;   // no active index areas counted
   }
}
