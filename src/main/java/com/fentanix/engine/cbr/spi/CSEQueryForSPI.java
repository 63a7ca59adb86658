/*
 * Runs a full-text query against a set of text indexes and copies the matching object ids, with
 * optional rank, summary, continuation and highlight data, into a temporary table through batched
 * inserts. prepareSearch resolves the indexes and the final search string and resets the per-call
 * counters; executeSearch then reuses any result sets kept from an earlier call or launches
 * per-index search workers, merging rows either in arrival order or in descending rank order.
 * getResultsCount runs cost-estimation workers instead and sums their per-index costs until the
 * threshold is passed or an early on-track or not-on-track check ends the count. Workers and the
 * polling loops share classLock, which bounds the waits and guards resultsCollected. Per-index
 * continuation values are parsed from, and encoded back into, continueFrom so that a later page
 * can resume each index.
 */
package com.fentanix.engine.cbr.spi;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.smm.PCH;
import com.fentanix.apiimpl.smm.PerformanceTimer;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.cbr.CBREngineQuery;
import com.fentanix.engine.cbr.CBRSearchWorker;
import com.fentanix.engine.cbr.DateRange;
import com.fentanix.engine.cbrspi.CSEQueryResultSet;
import com.fentanix.engine.dbpersist.DBContext;
import com.fentanix.engine.dbpersist.DBStatement;
import com.fentanix.engine.metadatacache.ClassInfo;
import com.fentanix.engine.metadatacache.ObjectStoreCache;
import com.fentanix.engine.util.Logger;
import com.fentanix.pch.Accumulator;
import com.fentanix.pch.Event;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class CSEQueryForSPI
  extends CBREngineQuery
{

  protected static final Logger logger = Logger.getLogger(CSEQueryForSPI.class, SubSystem.CBR);
  /**
   * Object store passed to the search handle when it is first created.
   */
  Id objectStoreId;

  /**
   * Continuation per indexation id; it is created in prepareSearch only when the query is
   * continuable, so every use of it sits behind a cbrContinuable check.
   */
  private HashMap<Id, Continuation> indexContinuation = null;
  
  /**
   * Result set state per index for the current search; a non-null map at the start of
   * executeSearch means the earlier result sets are reused instead of searching again, and
   * getResultsCount sets it back to null when it finishes.
   */
  private HashMap<Id, ResultSetState> resultsCollected = null;

  /**
   * States whose rows were merged in this call; logSearchResults and recordSearchPCH read it, and
   * prepareSearch starts it empty.
   */
  private ArrayList<ResultSetState> resultsUsed = null;
  
  /**
   * Monitor handed to every worker created here; the polling loops wait on it, bounded by
   * timeRemaining, and scan worker states while holding it.
   */
  Object classLock = new Object();
  
  /**
   * Sum of the per-index costs found so far; getResultsCount returns it.
   */
  private long queryCost = 0L;
  private int totalThreshold = 0;
  /**
   * Remaining cost budget: the threshold minus each collected cost; a negative value means the
   * threshold has been passed.
   */
  private int stopLimit = 0;
  /**
   * Sum of indexed object counts over indexesToSearch, set by getResultsCount and used to scale
   * thresholds.
   */
  private long totalSumOfIndexedObject = 0;
  
  private TextSearchIndexData[] indexesToSearch = null;
  /**
   * Cached INSERT statement from getSQLString, cleared in each prepareSearch.
   */
  private String sqlString = null;
  /**
   * Time spent inserting rank-merged batches, summed only when ordering by score.
   */
  private long rankMergDuration = 0;
  /**
   * Set by the cost polling loop; getResultsCount then reports threshold + 1.
   */
  private boolean countOnTrack = false;
  /**
   * Set by the cost polling loop; getResultsCount then reports 0, and this is applied after
   * countOnTrack so it wins when both are set.
   */
  private boolean countNotOnTrack = false;
  /**
   * Created once on the first prepareSearch and kept for later calls on this query.
   */
  private CSSSearchHandle searchHandle = null;
  /**
   * For each index, the row already read from its result set but not yet inserted, which is that
   * index's head in the rank merge; it is created once, so heads survive from one call to the
   * next.
   */
  HashMap<Id, ResultRow> savedResults = null;
  private int maxConcurrentThreads = 0;
  /**
   * True until buildSearchString succeeds once, so a repeated prepareSearch does not wrap the
   * already built string a second time (for example turning p:(x) into p:(p:(x))).
   */
  boolean buildQuery = true;
  
  /**
   * Off switch for multi-threaded result searches; cost estimation in getResultsCount does not
   * consult it.
   */
  private static final boolean threadingEnable = ConfigValueLookup.getValueAsBoolean("TextSearchThreadEnable", true);

  /**
   * Minimum rows requested before executeSearch uses worker threads; with the default 0 any
   * request qualifies.
   */
  private static final int threadingRowLimit = ConfigValueLookup.getValueAsInt("TextSearchThreadRowLimit", 0);

  /**
   * Worker threads are used only when more indexes than this are searched; the default 0 means one
   * index is already enough.
   */
  private static final int threadingIndexCount = ConfigValueLookup.getValueAsInt("TextSearchThreadIndexCount", 0);

  /**
   * Percentage of requested rows after which pollAndCollectResults stops launching further
   * workers; with 90, 450 of 500 rows is 90 percent and launches none.
   */
  private static final int threadingRowLimitRatio = ConfigValueLookup.getValueAsInt("TextSearchThreadingRowLimitRatio", 90);

  /**
   * Minimum collected indexes before the on-track check runs; 0 turns the check off and a negative
   * value uses the handle's thread count.
   */
  private static final int minCollToCountOnTrack = ConfigValueLookup.getValueAsInt("com.fentanix.cbr.MinCollectionsToCountOnTrack", -1);

  /**
   * Minimum collected indexes before the not-on-track check runs; 0 turns it off and a negative
   * value uses the larger of thread count, half the index count and 12.
   */
  private static final int minCollToCountNotOnTrack = ConfigValueLookup.getValueAsInt("com.fentanix.cbr.MinCollectionsToCountNotOnTrack", -1);

  /**
   * Accuracy range override for cost queries; a negative value means the range is computed from
   * the threshold.
   */
  private static final int aROverrideValue = ConfigValueLookup.getValueAsInt("com.fentanix.cbr.CountEstimateAccuracyRange", -1);

  /**
   * Row cap reported by getMaxRowLimit when results are ordered by score.
   */
  private static final int textSearchMaxRowLimit = ConfigValueLookup.getValueAsInt("TextSearchMaxRowLimit", 10000);

  /**
   * Number of rows gathered before a batch insert into the temporary table is executed.
   */
  private static final int mergeBatchSize = ConfigValueLookup.getValueAsInt("com.fentanix.cbr.mergeBatchSize", 200);
  
  private static final boolean useStreaming = ConfigValueLookup.getValueAsBoolean("com.fentanix.cbr.EnableStreamingSearch", false);

  private static final boolean printResultRows = ConfigValueLookup.getValueAsBoolean("com.fentanix.cbr.PrintResultRows", false);

  /**
   * Lower bound on the collection count for the not-on-track check when its setting is negative.
   */
  private static final int defaultminCollToCountNotOnTrack = 12;
  
  /**
   * Configured match-all query string; null when the setting is absent.
   */
  public static final String MATCH_ALL_SEARCH_STRING =  
    ConfigValueLookup.getValue("CSSMatchAllQuery", null);

  /**
   * Upper bound of any accuracy range, computed or overridden.
   */
  public static final int CSE_QUERY_RANGE_SIZE= 10000;
  
  /**
   * Accumulators are looked up again on every recordSearchPCH call.
   */
  Accumulator totalSearchDurationAccum = null;
  Accumulator mergeDurationAccum = null;
  Accumulator searchWorkersAccum = null;
  Accumulator indexCountAccum = null;
  Accumulator resultCountAccum = null;
  
  /**
   * Total time spent in classLock.wait across the polling loops of one search or count.
   */
  private long threadWaitDuration = 0L;
  
  public CSEQueryForSPI(Id objectStoreId)
  {
    this.objectStoreId = objectStoreId;
  }
  
  
  /**
   * Names the query dialect this engine accepts.
   */
  @Override
  public String getNativeDialect()
  {
    return "Lucene";
  }

  /**
   * Ordering by score caps rows at textSearchMaxRowLimit (default 10000); otherwise the limit is
   * 2,000,000,000, which leaves the request unlimited in practice.
   */
  @Override
  public int getMaxRowLimit()
  {
    if (orderByScore)
    {
      return textSearchMaxRowLimit;
    }  
    return 2000000000;
  }

  /**
   * Stores the request through the superclass, selects the indexes that cover the class and
   * partition, builds the search string once, creates the search handle once, and resets the
   * counters of this call. It does not clear resultsCollected or savedResults, so a second
   * prepareSearch followed by executeSearch serves the next rows from the result sets already
   * open.
   */
  @Override
  public void prepareSearch(
    ObjectStoreCache objectStoreCache,
    ClassInfo classToSearch,
    DBContext dbContext,
    String tableName,
    int rowLimit,
    long timeRemaining,
    boolean cbrContinuable,
    String nameOfPropertyToSearch,
    String searchString,
    String appendedSearchString,
    String searchDialect,
    boolean isFreetext,
    int maxRowsToReturn,
    boolean returnSummary,
    boolean returnScrore,
    DateRange partitionRange,
    String partitionPropertyName,
    String stringPartitionPropertyVlaue,
    boolean orderByScore,
    boolean returnHighlightOffsets)
  {    
    super.prepareSearch(objectStoreCache, classToSearch, dbContext,
      tableName, rowLimit, timeRemaining, cbrContinuable, 
      nameOfPropertyToSearch, searchString, appendedSearchString, 
      searchDialect, isFreetext, maxRowsToReturn, returnSummary, returnScrore, 
      partitionRange, partitionPropertyName, stringPartitionPropertyVlaue, 
      orderByScore, returnHighlightOffsets);
    
    // The index area cache is looked up by the object store id of the superclass's osCache.
    CSEIndexAreaCache iac = 
      CSEIndexAreaCache.getCSEIndexAreaCacheForObjectStore(osCache.getObjectStoreId());
    
    // May yield no indexes; executeSearch and getResultsCount then return at once.
    indexesToSearch = iac.getIndexesForSearch(osCache, classToSearch, 
      partitionRange, partitionPropertyName, stringPartitionPropertyVlaue);      

    if (buildQuery)
    {
      this.searchString = buildSearchString(searchString);
    }
    
    // The handle keeps the first search string and flags; later prepareSearch calls do not rebuild
    // it.
    if (searchHandle == null)
    {
      searchHandle = new CSSSearchHandle(this.searchString, objectStoreId, 
          orderByScore, returnScrore, returnSummary, returnHighlightOffsets, 
          useStreaming);
    }
    
    totalRowsFetched = 0;
    sqlString = null;
    resultsUsed = new ArrayList<ResultSetState>();
    rankMergDuration = 0;
    threadWaitDuration = 0;
    maxConcurrentThreads = 0;
    
    // Rebuilt on each call so parseContinueFrom fills it fresh; a query that is not continuable
    // leaves it null.
    if (cbrContinuable)
    {
      indexContinuation = new HashMap<Id, Continuation>();    
    }
    
    if (orderByScore && savedResults == null)
    {
      savedResults = new HashMap<Id, ResultRow>();
    }
  }
  
  /**
   * Parses the continuation, makes sure every index has a search server, serves rows from any kept
   * result sets, and searches again only when needed. The search runs in threads when enabled, the
   * row target is at least threadingRowLimit and there are more than threadingIndexCount indexes;
   * otherwise indexes are searched one after another. Rank-ordered searches collect every index
   * first and merge afterwards.
   */
  @Override
  public void executeSearch()
  {    
    PerformanceTimer searchStart = new PerformanceTimer(true);

    // This early return also skips the summary log and postprocessSearch.
    if (indexesToSearch == null || indexesToSearch.length == 0)
    {
      if (logger.isDetailTraceEnabled())
      {
        logger.traceDetail("No indexes to search so returning.");
      }
      
      //no indexes covering the range/partition
      return;
    }
    
    if (logger.isDetailTraceEnabled())
    {
      logger.traceDetail("doSPISearch with search string: " + searchString);
    }
    
    // Must run before checkServerAssignments, which takes the preferred servers from the parsed
    // continuations.
    if (cbrContinuable)
    {
      parseContinueFrom();
    }
    
    checkServerAssignments();
    
    loadPreviouslyCollectedSearchResults();

    // With rank ordering, kept result sets were already merged by
    // loadPreviouslyCollectedSearchResults and no new search is issued; without it a new search
    // runs whenever rows are still missing.
    boolean issueSearch = resultsCollected == null || !orderByScore;
    
    if (issueSearch  && totalRowsFetched < totalRowsToFetch)
    {    
      // Result sets of the previous search are closed before the map is replaced, as their states
      // would otherwise be lost.
      closeResultSet();
      resultsCollected = new HashMap<Id, ResultSetState>();

      if (threadingEnable && totalRowsToFetch >= threadingRowLimit && 
            indexesToSearch.length > threadingIndexCount)
      {
        doMultiThreadedSearch(false);
      }
      else
      {
        doSingleThreadedSearch(false);
      }
      
      // Rank order needs a row from every index, so merging waits until all workers are collected.
      if (orderByScore)
      {
        mergeSearchResultsInRankOrder(false);
      }
    }
    
    long searchDur = (long)searchStart.getElapsedTime(true);

    logSearchResults(searchDur);

    postprocessSearch();
  }
  
  /**
   * Estimates how many results the query has, up to threshold + 1. It returns 0 when the summed
   * indexed object count cannot reach the threshold or when the count is judged not on track,
   * threshold + 1 when judged on track, and otherwise the summed cost. When the result is below
   * the threshold the server assignment is rebuilt.
   */
  @Override
  public long getResultsCount(int threshold)
  { 
    PerformanceTimer searchStart = new PerformanceTimer(true);
    if (indexesToSearch == null || indexesToSearch.length == 0)
    {
      if (logger.isDetailTraceEnabled())
      {
        logger.traceDetail("No indexes to search so returning.");
      }
      
      //no indexes covering the range/partition
      return 0;
    }
    
    totalSumOfIndexedObject = calculateTotalIndexedObjectCount();
    
    //if the indexedObjectCount summed across the relevant indexes is less
    //than the threshold, then return 0 since there is no way the result
    //can have more rows than the threshold.
    if (threshold > totalSumOfIndexedObject) 
    {
      return 0;
    }
    
    totalThreshold = threshold;
    stopLimit = threshold;
    queryCost = 0;
    resultsCollected = new HashMap<Id, ResultSetState>();
    threadWaitDuration = 0;
    
    // Only the index count decides threading here; threadingEnable and the row limit are not
    // consulted.
    boolean multiThreaded = indexesToSearch.length > threadingIndexCount;
    
    //build the lookup of search servers for the indexes to search
    searchHandle.buildSearchServerLookUp(osCache, 
      Arrays.asList(indexesToSearch), false, null);
    
    if (multiThreaded)
    {
      doMultiThreadedSearch(true);
    }
    else
    {
      doSingleThreadedSearch(true);
    }
    
    long searchDur = (long)searchStart.getElapsedTime(true);

    // Must run before resultsCollected is cleared, since the log reads the collected cost states.
    logCostEstimationResults(searchDur);

    if (countOnTrack)
    {
      queryCost = totalThreshold + 1;
    }
    
    if (countNotOnTrack)
    {
      queryCost = 0;
    }
    
    if (queryCost < threshold)
    {
      searchHandle.rebuildServerAssignment();
    }
    
    // Cleared so the next executeSearch does not take these cost states for kept search results.
    resultsCollected = null;
    
    return queryCost;
  }
  
  /**
   * Builds one worker per index, either a cost producer or a search producer carrying that index's
   * continuation, then hands the list to the poller that matches the mode. Indexes whose
   * continuation is -1 get no worker.
   */
  private void doMultiThreadedSearch(boolean getCost)
  {
    ArrayList<CBRSearchWorker> searchProducers = new ArrayList<CBRSearchWorker>();
    
    for (int lp = 0; indexesToSearch != null && lp < indexesToSearch.length; lp++)
    {
      TextSearchIndexData indexData = indexesToSearch[lp];
      Id indexationId = indexData.getIndexationId();

      if (getCost)
      {
        // The producer's stop limit given here is replaced in pollAndCollectCostEstimation with
        // the current stopLimit + 1 just before launch.
        searchProducers.add(new CSSCostProducer(this, searchHandle, 
            totalThreshold + 1, indexData, osCache, timeRemaining, classLock));

      }
      else 
      {
        String continuation = null;
        
        boolean addAtTheBeg = false;

        if (cbrContinuable)
        {
          Continuation cont = indexContinuation.get(indexationId);
          
          if (cont != null)
          {
            continuation = cont.continueFrom;
            
            if (continuation.equalsIgnoreCase("-1"))
            {
              //this index was entirely exhausted of records; do not search it
              
              continue;
            }
            else
            {                            
              addAtTheBeg = true;
            }
          }          
        }
        
        //Put continued queries at the beg of the list; otherwise, if there are more
        //indexes to search than total results requested, every client request would
        //search the same set of collections, and it means that all the other 
        //collections won't ever get a chance to return results.
        if (addAtTheBeg)
        {
          searchProducers.add(0, new CSESearchProducer(searchHandle, 
            cbrContinuable, continuation, indexData, osCache, 
            timeRemaining, totalRowsToFetch, classLock));
        }
        else
        {
          searchProducers.add(new CSESearchProducer(searchHandle, 
            cbrContinuable, continuation, indexData, osCache, 
            timeRemaining, totalRowsToFetch, classLock));
        }
      }
    }
    
    // An empty list can occur when every index is exhausted; nothing is polled then.
    if (!searchProducers.isEmpty())
    {
      if (getCost)
      {
        pollAndCollectCostEstimation(searchProducers);
      }
      else if (orderByScore)
      {
        pollAndCollectResultsInRankOrder(searchProducers);
      }
      else
      {
        pollAndCollectResults(searchProducers);
      }
    }
  }
  
  //run the search threads; merge results and launch further threads until
  //the requested rows are fetched; also pick up the result states that
  //finished threads may have that did not get merged
  private void pollAndCollectResults(
    ArrayList<CBRSearchWorker> workers)
  {
    // Workers before currentPosition have been launched; threadsDone counts those merged.
    int currentPosition = 0;
    
    boolean done = false;
    
    int threadsDone = 0;
    
    // Concurrency is the smaller of the worker count and the handle's thread count.
    maxConcurrentThreads = workers.size() > searchHandle.threadCount ? 
      searchHandle.threadCount : workers.size();
    
    while (threadsDone < workers.size() && !done)
    {
      PerformanceTimer searchStart = new PerformanceTimer(true);
      // A full batch is launched only when every launched worker has been merged; between batches
      // single workers are started as earlier ones finish. With 10 workers and 4 threads, workers
      // 0 to 3 start first.
      if (currentPosition == threadsDone && currentPosition < workers.size())
      {
        currentPosition = CBRSearchWorkersHandler.launchSearchWorkers(
          currentPosition, workers, maxConcurrentThreads);
      }
      
      synchronized(classLock)
      {                 
        // shouldWait decides whether nothing is ready yet; the wait is bounded by the remaining
        // time.
        if (CBRSearchWorkersHandler.shouldWait(currentPosition, 
            workers, resultsCollected))
        {
          try
          {
            //accumulate the time spent waiting
            PerformanceTimer waitStartTime = new PerformanceTimer(true);
            classLock.wait(timeRemaining);
            long waitDuration = (long)waitStartTime.getElapsedTime(true);
            threadWaitDuration += waitDuration;
          }
          catch (InterruptedException e)
          {
            throw new EngineRuntimeException(e, 
              ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
          }
        }

        for (int i = 0; i < currentPosition; i++)
        {
          CBRSearchWorker producer = workers.get(i);
          // A merged worker is in resultsCollected, because mergeSearchResults with collectResult
          // true puts it there, so it is skipped on later scans.
          if (!resultsCollected.containsKey(producer.getIndexationId()))
          {
            if (producer.hasEnded() && producer.getException() == null)
            {
              mergeSearchResults(producer.getResultSetState(), true);
              threadsDone++;
              
              // Enough rows: unlaunched and running workers are released and the scan stops.
              if (totalRowsFetched >= totalRowsToFetch)
              {
                CBRSearchWorkersHandler.releaseProducers(workers);
                done = true;
                break;
              }
              
              if (currentPosition < workers.size())
              {
                // The long cast keeps totalRowsFetched * 100 from overflowing int;
                // totalRowsToFetch is above 0 here because executeSearch only searches while rows
                // are missing.
                int percentageOfRowsRetrieved = (int) ((long) totalRowsFetched * 100 / totalRowsToFetch);
                if (percentageOfRowsRetrieved < threadingRowLimitRatio)
                {
                  currentPosition = CBRSearchWorkersHandler.launchSearchWorkers(currentPosition, 
                      workers, 1);
                }                
              }
            }
            // A failed worker ends the whole search; any worker exception is rethrown as an
            // EngineRuntimeException.
            if (producer.getException() != null)
            {
              CBRSearchWorkersHandler.releaseProducers(workers);
              
              if (producer.getException() instanceof EngineRuntimeException)
              {
                throw (EngineRuntimeException)producer.getException();
              }
              else
              {
                throw new EngineRuntimeException(producer.getException(), ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
              }
            }
          }
        }
      }
      // The measured time includes the wait; a negative reading is taken as 0 so timeRemaining
      // never grows.
      long elapsedTime = (long)searchStart.getElapsedTime(true);
      
      if (elapsedTime < 0)
      {
        elapsedTime = 0;
      }
      
      timeRemaining -= elapsedTime;
      if (timeRemaining <= 0)
      {
        CBRSearchWorkersHandler.dumpProducers(workers);
        throw new EngineRuntimeException(ExceptionCode.E_TRANSACTION_TIMEOUT);
      }         
    }
    
    //collect the result states of ended producers that were not merged
    for (int i = 0; i < currentPosition; i++)
    {
      CBRSearchWorker producer = workers.get(i);
      
      if (producer.hasEnded() && producer.getException() == null)
      {
        ResultSetState rsState = producer.getResultSetState();
        
        // Recording these states lets closeResultSet close them and a later call reuse them.
        if (!resultsCollected.containsKey(producer.getIndexationId()) && rsState != null)
        {
          resultsCollected.put(rsState.getIndexationId(), rsState);
        }
      }
    }
  }
  
  //run the search threads in order to collect cost estimation.
  //each finished index reduces the stop limit by its cost; if the stop
  //limit becomes negative, or the count is found to be on track or not
  //on track, exit out of the method.
  private void pollAndCollectCostEstimation(
    ArrayList<CBRSearchWorker> workers)
  {
    int currentPosition = 0;
    boolean done = false;
    // Sum of indexed object counts of the indexes collected so far, compared with
    // totalSumOfIndexedObject by isCountOnTrack.
    Double runningSumOfIndexedObject = 0.0;
    int threadsDone = 0;
    
    maxConcurrentThreads = workers.size() > searchHandle.threadCount ? 
      searchHandle.threadCount : workers.size();

    if (minCollToCountOnTrack == 0 && logger.isDetailTraceEnabled())
    {
      logger.traceDetail("Early termination of query cost estimation for count on track is disabled because setting com.fentanix.cbr.MinCollectionsToCountOnTrack is set to 0.");
    }

    if (minCollToCountNotOnTrack == 0 && logger.isDetailTraceEnabled())
    {
      logger.traceDetail("Early termination of query cost estimation is disabled for count not on track because setting com.fentanix.cbr.MinCollectionsToCountNotOnTrack is set to 0.");
    }

    
    // Ends when every worker has a collected state or a check sets done.
    while (resultsCollected.size() < workers.size() && !done)
    {
      PerformanceTimer startTime = new PerformanceTimer(true);
      if ((currentPosition < workers.size()))
      {
        // Free slots are the cap minus workers still running; with a cap of 4, 6 launched and 3
        // done, one more is started.
        int threadsToLaunch = maxConcurrentThreads - (currentPosition - threadsDone);

        if (threadsToLaunch > 0)
        {
          //set the current stop limit on the producers about to be launched,
          //since it changes as earlier threads finish
          int endIndex = currentPosition + threadsToLaunch;

          if (endIndex > workers.size())
          {
            endIndex = workers.size();
          }

          for (int i = currentPosition; i < endIndex; i++)
          {
            CSSCostProducer producer = (CSSCostProducer)workers.get(i);
            // Each producer gets the budget left at its launch plus one, so later indexes stop
            // counting sooner as earlier costs use up the threshold.
            producer.setStopLimit(stopLimit + 1);
          }

          currentPosition = CBRSearchWorkersHandler.launchSearchWorkers(currentPosition, 
            workers,threadsToLaunch);            
        }
      }    
            
      synchronized(classLock)
      {
        if (CBRSearchWorkersHandler.shouldWait(currentPosition, workers, resultsCollected))
        {
          try
          {
            //accumulate the time spent waiting
            PerformanceTimer waitStartTime = new PerformanceTimer(true);
            classLock.wait(timeRemaining);
            long waitDuration = (long)waitStartTime.getElapsedTime(true);
            threadWaitDuration += waitDuration;
          }
          catch (InterruptedException e)
          {
            throw new EngineRuntimeException(e, 
              ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
          }
        }
        
        for (int i = 0; i < currentPosition; i++)
        {
          CBRSearchWorker producer = workers.get(i);                              
          if (!resultsCollected.containsKey(producer.getIndexationId()))
          {
            if (producer.hasEnded() && producer.getException() == null)
            {
              threadsDone++;
              ResultSetState rsState = producer.getResultSetState();
              // Each finished index takes its cost from the budget and adds it to the total.
              stopLimit -= rsState.getQueryCost();
              queryCost += rsState.getQueryCost();
     
              runningSumOfIndexedObject += 
                producer.getTextSearchIndexData().getIndexedObjectCount();
              
              resultsCollected.put(producer.getIndexationId(), rsState);                   
              
              // For example threshold 1000 with costs 600 and 450 leaves stopLimit at -50 and
              // queryCost at 1050, already above the threshold.
              if (stopLimit < 0)
              { 
                //no more results are necessary
                CBRSearchWorkersHandler.releaseProducers(workers);
                done = true;
                break;
              }
              
              // The early checks run only while some workers are still unlaunched.
              if (currentPosition < workers.size())
              {
                if (shouldDoCountOnTrackCheck())
                {
                  //check if the counts estimate is proceeding on track
                  countOnTrack = isCountOnTrack(runningSumOfIndexedObject);
                  
                  if (countOnTrack)
                  {
                    CBRSearchWorkersHandler.releaseProducers(workers);
                    done = true;
                    break;
                  }                
                }
                
                if (shouldDoCountNotOnTrackCheck(workers))
                {
                  //check if the counts estimate is not proceeding on track
                  countNotOnTrack = isCountNotOnTrack(workers, currentPosition);

                  if (countNotOnTrack)
                  {
                    CBRSearchWorkersHandler.releaseProducers(workers);                    
                    done = true;
                    break;
                  }
                } 
              }
            }
            if (producer.getException() != null)
            {
              CBRSearchWorkersHandler.releaseProducers(workers);
              if (!(producer.getException() instanceof EngineRuntimeException))
              {
                throw new EngineRuntimeException(producer.getException(), 
                  ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
              }
              else
              {
                EngineRuntimeException ere = (EngineRuntimeException)producer.getException();

                // A cost-estimation timeout ends polling without an error, and queryCost keeps
                // what was summed so far; any other error is rethrown.
                if (ere.getExceptionCode() != ExceptionCode.CBR_TS_COST_ESTIMATION_QUERY_TIMEOUT)
                {
                  throw ere;
                }
                else
                {
                  done = true;
                  
                  Id indexId = producer.getIndexationId();
                  TextSearchServerData tsServer = searchHandle.getSearchServerForIndex(indexId);
                  String serverUsed = (tsServer != null) ? tsServer.toString() : "server <unknown>";
                  logger.info("Cost estimation is being terminated because query \"" 
                    + searchString + "\" is timed out on " + serverUsed + " against index " + indexId);
                }
              }
            }
          }
        }
      }

      // Loop time is charged to timeRemaining; running out dumps the workers and raises a
      // transaction timeout.
      long elapsedTime = (long)startTime.getElapsedTime(true);

      if (elapsedTime < 0)
      {
        elapsedTime = 0;
      }

      timeRemaining -= elapsedTime;

      if (timeRemaining <= 0)
      {
        CBRSearchWorkersHandler.dumpProducers(workers);

        throw new EngineRuntimeException(ExceptionCode.E_TRANSACTION_TIMEOUT);
      }
    }
  }
  
  //Run the search threads and collect the result set state
  //of every index; the rank order merge is done afterwards.
  private void pollAndCollectResultsInRankOrder(
    ArrayList<CBRSearchWorker> workers)
  {
  
    int currentPosition = 0;
    
    // Completion is tracked in this list and not in resultsCollected, since searchSingleIndex
    // calls this method with one worker while resultsCollected already holds every index.
    ArrayList<Id> indexesDone = new ArrayList<Id>();
    
    maxConcurrentThreads =  
        workers.size() > searchHandle.threadCount ? 
      searchHandle.threadCount : workers.size();
    
    // Unlike pollAndCollectResults there is no row-count exit; every worker must finish.
    while (indexesDone.size() < workers.size())
    {      
    
      PerformanceTimer startTime = new PerformanceTimer(true);
      if ((currentPosition < workers.size()))
      {
        int threadsToLaunch = 
          maxConcurrentThreads - (currentPosition - indexesDone.size());
        
        if (threadsToLaunch > 0)
        {
          currentPosition = CBRSearchWorkersHandler.launchSearchWorkers(currentPosition, 
            workers,threadsToLaunch);
        }       
      }
            
      synchronized(classLock)
      {
        if (CBRSearchWorkersHandler.shouldWait(currentPosition, workers, resultsCollected))
        {
          try
          {
            //accumulate the time spent waiting
            PerformanceTimer waitStartTime = new PerformanceTimer(true);
            classLock.wait(timeRemaining);
            long waitDuration = (long)waitStartTime.getElapsedTime(true);
            threadWaitDuration += waitDuration;
          }
          catch (InterruptedException e)
          {
            throw new EngineRuntimeException(e, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
          }
        }
        
        for (int i = 0; i < currentPosition; i++)
        {
          CBRSearchWorker producer = workers.get(i);         
          
          if (!indexesDone.contains(producer.getIndexationId()))
          {
            if (producer.hasEnded() && producer.getException() == null)
            {
              // A put for an index already in the map replaces its state, which is how
              // searchSingleIndex swaps in a fresh result set.
              resultsCollected.put(producer.getIndexationId(), 
                producer.getResultSetState());
              indexesDone.add(producer.getIndexationId());
            }
            
            if (producer.getException() != null)
            {              
              CBRSearchWorkersHandler.releaseProducers(workers);

              if (producer.getException() instanceof EngineRuntimeException)
              {
                throw (EngineRuntimeException)producer.getException();
              }
              else
              {
                throw new EngineRuntimeException(producer.getException(), ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
              }
            }
          }
        }
      }
      
      long elapsedTime = (long)startTime.getElapsedTime(true);
      if (elapsedTime < 0)
      {
        elapsedTime = 0;
      }
      
      timeRemaining -= elapsedTime;
      if (timeRemaining <= 0)
      {
        CBRSearchWorkersHandler.dumpProducers(workers);
        throw new EngineRuntimeException(ExceptionCode.E_TRANSACTION_TIMEOUT);
      }         
    }
  }
  
  /**
   * Searches the indexes one at a time on this thread, running either a cost query or a normal
   * search per index and charging each index's time to timeRemaining.
   */
  private void doSingleThreadedSearch(boolean getCost)
  {
    for (int lp = 0; indexesToSearch != null && lp < indexesToSearch.length; lp++)
    {      
      PerformanceTimer startTimer = new PerformanceTimer(true);
      TextSearchIndexData indexData = indexesToSearch[lp];
      Id indexationId = indexData.getIndexationId();

      String continuation = null;
      
      if (!getCost && cbrContinuable)
      {
        Continuation cont = indexContinuation.get(indexationId);
        
        if (cont != null)
        {
          continuation = cont.continueFrom;
          if (continuation.equalsIgnoreCase("-1"))
          {
            //this index was entirely exhausted of records; do not search it
            
            continue;
          }
        }
      }

      long cost = 0;
      // A single index uses the whole threshold; with several, each index gets the scaled share
      // from calculateScaledThreshold.
      long threshold = totalThreshold;
      ResultSetState rsState = null;
    	boolean timeout = false;
      
      try
      {      
        if (getCost)
        {
          if (indexesToSearch.length > 1)
          {
            threshold = calculateScaledThreshold(indexData);
          }

          long aRange = calculateAccuracyRange(threshold, indexData.getIndexedObjectCount(), false);

  				// The range is clamped so the narrowing to int cannot wrap.
  				int accuracyRange = aRange > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int)aRange;

          // Cost searches get the current budget plus one as stop limit, as the threaded producers
          // do.
          rsState = searchHandle.executeSearch(CSSSearchHandle.SearchType.COST, indexData, osCache, timeRemaining, 
            false, null, 0,  stopLimit + 1, threshold, accuracyRange, null);

          cost = rsState.getQueryCost();
          queryCost += cost;
          stopLimit -= cost;
        }
        else
        {        
          rsState = searchHandle.executeSearch(CSSSearchHandle.SearchType.NORMAL, indexData, osCache, timeRemaining, 
              cbrContinuable, continuation, totalRowsToFetch, 0,  0, 0, null);
        }
      }
      catch (Exception e)
      {
      	if (e instanceof EngineRuntimeException)
      	{
      	
    			// Only a cost-estimation timeout is absorbed; every other EngineRuntimeException
    			// is rethrown, and other exceptions are wrapped.
    			if (!getCost ||        				
                 // Only suppress the exceptions for cost esimation timeout. Re-throw all other exceptions
                 ((EngineRuntimeException)e).getExceptionCode() !=
                   ExceptionCode.CBR_TS_COST_ESTIMATION_QUERY_TIMEOUT)
            {

           throw (EngineRuntimeException)e;
            }
          else
          {        	
          	timeout = true;

          	TextSearchServerData tsServer = searchHandle.getSearchServerForIndex(indexationId);
  					String serverUsed = (tsServer != null) ? tsServer.toString() : "server <unknown>";
  					
            logger.info("Cost estimation is being terminated because " +
            		"query \"" + searchString + "\" is timed out on " + serverUsed +
            		" against index " + indexationId);
          }
      	}
      	else
      	{
      	  throw new EngineRuntimeException(e, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
      	}
      }
  		
      // After a cost timeout the remaining indexes are not searched and queryCost keeps the sum
      // collected so far.
      if (getCost && timeout)
      {
      	return;  	
      }
      
      if (getCost)
      {
        // Stored so logCostEstimationResults can list the index.
        resultsCollected.put(rsState.getIndexationId(), rsState);
        
        // For example threshold 500 and costs 300 then 250 give stopLimit -50, so later indexes
        // are skipped.
        if (stopLimit < 0)
        { 
          //no more results are necessary
          break;
        }
      }    
      else  
      {
        // Rank order needs every index's result set before merging, so nothing is inserted here.
        if (searchHandle.orderByScore)
        {
          //we first need to collect the results and then do a merge in rank order
          resultsCollected.put(indexationId, rsState);
        }
        else
        {
          //Add row to database and see if we hit the rows requested
          mergeSearchResults(rsState, true);
          
          if (totalRowsFetched >= totalRowsToFetch)
          {
            break;
          }
        }
      }
      // Time for this index is charged to timeRemaining, and an exhausted budget raises a
      // transaction timeout.
      long elapsedTime = (long)startTimer.getElapsedTime(true);
      
      if (elapsedTime < 0)
      {
        elapsedTime = 0;
      }      
      timeRemaining -= elapsedTime;
      
      if (timeRemaining <= 0)
      {
        throw new EngineRuntimeException(ExceptionCode.E_TRANSACTION_TIMEOUT);
      }
    }
  }  
     
  /**
   * Inserts rows from one index's result set, or marks the index exhausted when it has no result
   * set, and records the state as used. collectResult is false when the state is already in
   * resultsCollected, as for kept results.
   */
  private void mergeSearchResults(ResultSetState rsState, boolean collectResult)
  {
    if (collectResult)
    {
      resultsCollected.put(rsState.getIndexationId(), rsState);
    }
        
    if (rsState.getResultSet() != null)
    { 
      insertResultSet(rsState);
    }           
    else 
    {
      // A missing result set means the index has nothing more to return.
      rsState.setHasMoreRecords(false);
      
      if (cbrContinuable)
      {
        //no more results from this Index so the continueFrom should be set to -1
        setEndContinuation(rsState);
      }        
    }
    resultsUsed.add(rsState);
  }

  
  /**
   * Merges the per-index result sets in descending rank. Each round takes one head row per index,
   * sorts the heads, and for each head inserts it and keeps reading that index while rows rank at
   * least as high as the next head (or minRank if higher). The first lower row is saved as the new
   * head and raises minRank, and the round ends at a head below minRank. Heads A 0.9, B 0.7, C
   * 0.5: A inserts 0.9 and 0.8, saves 0.6 (minRank 0.6); B inserts 0.7 and 0.65, saves 0.4; C at
   * 0.5 ends the round.
   */
  private void mergeSearchResultsInRankOrder(boolean usingCachedResults)
  {
    Iterator<Id> iter = resultsCollected.keySet().iterator();
    
    while (iter.hasNext())
    {
      ResultSetState rsState = resultsCollected.get(iter.next());
      
      // Kept states get their statistics reset so the logs of this call count only this call's
      // work.
      if (usingCachedResults)
      {
        rsState.resetStats();
      }
      
      resultsUsed.add(rsState);
    }
    
    ArrayList<ResultRow> resultsToInsert = new ArrayList<ResultRow>();
    
    // Rows queued in this call, checked against totalRowsToFetch; totalRowsFetched only moves when
    // a batch is inserted.
    int totalRows = 0;
        
    // Indexes searched again in this call, so that each index is searched again at most once.
    ArrayList<Id> indexesSearched = new ArrayList<Id>();
    
    //Done when we have bubbled up the total number requested
    //or when we don't have any more results from any index
    while (totalRows < totalRowsToFetch)
    {      
      //get one result from every index and insert into temp list.
      //after getting one result, continue to get results until we are
      //below minimum.
      //Then insert the list in the temp table
      
      ArrayList<ResultRow> initialResults =  
        getTopRankedResults(usingCachedResults, indexesSearched);
      
      // No index has a saved head or a readable row, so every index is exhausted.
      if (initialResults.isEmpty())
      {
        break;
      }
      
      Collections.sort(initialResults, new Comparator<ResultRow>()
      {
        public int compare(ResultRow row1, ResultRow row2) 
        { 
          return row2.rank.compareTo(row1.rank);
        }       
      });
      
      // Highest rank among the rows saved back in this round; no later head or row below it may be
      // inserted first.
      Double minRank = 0.0;
      
      for (int i = 0; i < initialResults.size(); i++)
      {
        boolean done = false;
        
        int next = i+1;
        
        // The last head has no next head, so it stops only at minRank, and with minRank still 0.0
        // it keeps draining its index until the row target.
        Double rankToStop = 0.0;
        
        if (next < initialResults.size())
        {
          rankToStop = initialResults.get(next).rank;        
        }
        
        if (rankToStop < minRank)
        {
          rankToStop = minRank;
        }
        
        ResultRow rr = initialResults.get(i);
        
        // A head below a row saved back this round ends the round; it stays saved for the next.
        if (rr.rank < minRank)
        {
          break;
        }
        
        resultsToInsert.add(rr);
        totalRows++;
        Id indexId = rr.indexId;
      
        // The head is now inserted, so it must leave savedResults or the next round would offer it
        // again.
        ResultRow removed = savedResults.remove(indexId);
        
        if (removed != null && logger.isDetailTraceEnabled() && printResultRows)
        {
          logger.traceDetail("Merging in rank order removed from saved " + removed);
        }
        
        while (!done)
        {                    
          ResultSetState rsState = resultsCollected.get(indexId);
          
          CSEQueryResultSet rs = rsState.getResultSet();
          
          if (rs != null)
          {
            PerformanceTimer startStreaming = new PerformanceTimer(true);

            // Reads stop at the row target even in the middle of an index.
            while (totalRows < totalRowsToFetch && rs.next())
            {
              ResultRow row = readResultSet(rs, indexId);

              if (logger.isDetailTraceEnabled() && printResultRows)
              {
                logger.traceDetail("Merging in rank order read " + row);
              }
              
              if (cbrContinuable)
              {
                // Continuations are advanced by rows read, not consumed, so
                // buildAndEncodeContinueFrom treats them differently from client values.
                addContinuation(indexId, row.continueFrom, false);
              }
              
              rsState.incrementResultsReturned();
              
              if (row.rank >= rankToStop)
              {
                resultsToInsert.add(row);
                totalRows++;
              }
              else
              {
                if (row.rank > minRank)
                {
                  //remember max rank
                  minRank = row.rank;
                }
                
                // This row becomes the index's head for the next round.
                savedResults.put(indexId, row);

                if (logger.isDetailTraceEnabled() && printResultRows)
                {
                  logger.traceDetail("Merging in rank order added to saved " + row);
                }
                
                done = true;
                break;
              }
            }

            //calculate total streaming time till now
            long streamingDuration = (long)startStreaming.getElapsedTime(true);
            // Records the time of this streaming pass on the index's state.
            rsState.setStreamingDuration(streamingDuration);
          }                        
          else
          {
            rsState.setHasMoreRecords(false);
            if (cbrContinuable)
            {
              //really the input continueFrom got consumed
              setEndContinuation(rsState);
            }

            done = true;
          }


          // Reaching here without done and below the target means the kept result set ran out; it
          // is searched again once from its continuation and the loop reads the new result set
          // that searchSingleIndex put into resultsCollected.
          if (usingCachedResults && totalRows < totalRowsToFetch && 
              !done && !indexesSearched.contains(indexId))
          {
            searchSingleIndex(rsState);            
            indexesSearched.add(indexId);
            continue;
          }
          done = true;
        }

        // Target reached: the pending rows are inserted and the merge ends.
        if (totalRows >= totalRowsToFetch)
        {
          insertResultsInTempTable(resultsToInsert);
          resultsToInsert.clear();
          break;
        }
        
        // Batches are flushed during the merge rather than only at its end.
        if (resultsToInsert.size() >= mergeBatchSize)
        {
          //constantly do incremental inserts because we don't want the
          //memory to hold many objects, especially with summary
          insertResultsInTempTable(resultsToInsert);
          resultsToInsert.clear(); 
        }
      }      
    }
    if (!resultsToInsert.isEmpty())
    {
      insertResultsInTempTable(resultsToInsert);
    }
  }

  /**
   * Returns one head row per index for a rank-merge round. A saved row is used as it is; otherwise
   * the next row is read, counted, and saved as the head. An index whose kept result set has run
   * out is searched again once in cached mode, and an index with no result set is marked exhausted
   * and gives no row.
   */
  private ArrayList<ResultRow> getTopRankedResults(
      boolean usingCachedResults, ArrayList<Id> indexesSearched)
  {
    ArrayList<ResultRow> initialResults = new ArrayList<ResultRow>();
    
    Iterator<Id> iter = resultsCollected.keySet().iterator();
    
    while (iter.hasNext())
    {
      Id indexId = iter.next();
      
      boolean done = false;
      
      while (!done)
      {      
        ResultSetState rsState = resultsCollected.get(indexId);

        ResultRow rr = savedResults.get(indexId);

        // The saved head is offered again without reading, so no row is skipped.
        if (rr != null)
        {
          initialResults.add(rr);

          done = true;
          
          continue;
        }

        CSEQueryResultSet rs = rsState.getResultSet();

        if (rs != null)
        {
          PerformanceTimer startStreaming = new PerformanceTimer(true);
          if (rs.next())
          {
            ResultRow row = readResultSet(rs, indexId);

            if (logger.isDetailTraceEnabled() && printResultRows)
            {
              logger.traceDetail("Getting top ranked results read and added to saved " + row);
            }

            if (cbrContinuable)
            {
              addContinuation(indexId, row.continueFrom, false);
            }

            rsState.incrementResultsReturned();

            initialResults.add(row);

            // Saved at once so that, if it is not inserted this round, it stays the head.
            savedResults.put(indexId, row);

            done = true;
          }
          //calculate total streaming time till now
          long streamingDuration = (long)startStreaming.getElapsedTime(true);
          rsState.setStreamingDuration(streamingDuration);          

          if (!done)
          {
            if (usingCachedResults && !indexesSearched.contains(indexId))
            {
              // searchSingleIndex replaces the state in resultsCollected; the loop then fetches it
              // again and reads from the new result set.
              searchSingleIndex(rsState);            
              indexesSearched.add(indexId);
            }              
            else
            {
              done = true;
            }
          }          
        }
        else
        {
          rsState.setHasMoreRecords(false);
          if (cbrContinuable)
          {
            //no more results from this Index so the continueFrom should be set to -1
            setEndContinuation(rsState);
          }

          done = true;
        }
      }
    }
    
    return initialResults;
  }
    
  
  /**
   * Inserts one batch as a single statement batch, binding columns in the order getSQLString lists
   * them, and returns the time taken. Each row advances totalRowsFetched, and the whole batch is
   * sorted by rank first when ordering by score, since batches gather rows from several indexes.
   */
  private long insertResultsInTempTable(ArrayList<ResultRow> resultsToInsert)
  {
    long elapsedTime = 0L;
    
    PerformanceTimer startTime = new PerformanceTimer(true);
    
    if (searchHandle.orderByScore)
    {
      Collections.sort(resultsToInsert, new Comparator<ResultRow>()
      {
        public int compare(ResultRow row1, ResultRow row2) 
        { 
          return row2.rank.compareTo(row1.rank);
        }       
      });
    }
    
    DBStatement stmt = new DBStatement(dbContx);

    try
    {
      stmt.addSQL(getSQLString());

      for (int i = 0; i < resultsToInsert.size(); i++)
      {
        ResultRow rr = resultsToInsert.get(i);
        
        // Incremented before binding, so with cbrStartCount 100 the first row gets seqnum 100 and
        // the fifth 104.
        totalRowsFetched++;
        stmt.addInBinding(rr.objectId);

        // Bindings follow the handle's flags while the SQL columns follow getScore and getSummary,
        // so the two sets must agree for the placeholders to match.
        if (searchHandle.returnScore)
        {
          stmt.addInBinding(rr.rank);
        }

        if (searchHandle.returnSummary)
        {
          stmt.addInBinding(rr.summary);
        }      

        if (cbrContinuable)
        {
          Id indexId = rr.indexId;

          String continueFrom = rr.continueFrom;
          stmt.addInBinding(indexId);
          stmt.addInBinding(continueFrom);

          //remember the last continueFrom actually inserted for this index
          addContinuationInserted(indexId, continueFrom);          
        }
        
        if (searchHandle.returnHighlightOffsets)
        {
          stmt.addInBinding(HighlightOffsets.toBytes(rr.startIndexes, rr.endIndexes, searchHandle.summarySize));
        }
        
        //SEQNUM in CBR Temp table is a sequential number for a given request
        stmt.addInBinding(Integer.valueOf(cbrStartCount + totalRowsFetched - 1));
        stmt.addBatch();

        if (logger.isDetailTraceEnabled() && printResultRows)
        {
          logger.traceDetail("Inserting " + rr);
        }
      }
      
      stmt.executeBatch();

      elapsedTime = (long)startTime.getElapsedTime(true);
      if (elapsedTime < 0)
      {
        elapsedTime = 0;
      }

      if (searchHandle.orderByScore)
      {
        rankMergDuration += elapsedTime;
      }
      
      // Insert time is charged to the shared time budget.
      timeRemaining -= elapsedTime;
      
      if (timeRemaining <= 0)
      {
        throw new EngineRuntimeException(ExceptionCode.E_TRANSACTION_TIMEOUT);
      }
    }
    finally
    {
      // The statement is closed even when the insert or the timeout check throws.
      stmt.close();
    }
    
    // Next free sequence number: 100 + 5 rows gives 105.
    lastSeqNum = cbrStartCount + totalRowsFetched;
    
    return elapsedTime;
  }
    
  /**
   * Streams rows from one index's result set until the overall target would be met, inserting them
   * in batches of mergeBatchSize. totalCount starts at totalRowsFetched and counts rows read,
   * because totalRowsFetched only advances when a batch is inserted.
   */
  protected void insertResultSet(ResultSetState rsState)
  {    
    int totalCount = totalRowsFetched;
    
    int currentCount = 0;
    
    CSEQueryResultSet rs = rsState.getResultSet();
    
    ArrayList<ResultRow> resultsToInsert = new ArrayList<ResultRow>();
    
    PerformanceTimer startStreaming = new PerformanceTimer(true);
    while (totalCount < totalRowsToFetch && rs.next())
    {
      totalCount++;
      currentCount++;
             
      rsState.incrementResultsReturned();
      ResultRow rr = readResultSet(rs, rsState.getIndexationId());

      if (cbrContinuable)
      {
        addContinuation(rsState.getIndexationId(), rr.continueFrom, false);
      }

      resultsToInsert.add(rr);      
      
      if (logger.isDetailTraceEnabled() && printResultRows)
      {
        logger.traceDetail("Read " + rr);
      }

      if (resultsToInsert.size() >= mergeBatchSize)
      {
        long insertDuration = insertResultsInTempTable(resultsToInsert);
        rsState.setMergeDuration(insertDuration);      
        resultsToInsert.clear();
      }      
    }
    
    //calculate only the streaming duration
    long streamingDuration = (long)startStreaming.getElapsedTime(true) - rsState.getMergeDuration();   
    rsState.setStreamingDuration(streamingDuration);
    
    // No rows read, either because the index is empty or because the target was already met, marks
    // the index as having no more records.
    if (currentCount == 0)
    {      
      //if no records retrieved from this index, no more results from this index
      rsState.setHasMoreRecords(false);
    }

    if (resultsToInsert.size() > 0)
    {      
      long insertDuration = insertResultsInTempTable(resultsToInsert);
      
      rsState.setMergeDuration(insertDuration);
      
      resultsToInsert.clear();
    }    
    if (logger.isDetailTraceEnabled())
    {
      logger.traceDetail("Inserted " + currentCount + " results from index " + rsState.getIndexationId());
    }
  }
  
  /**
   * When resultsCollected survives from an earlier call, serves the next rows from those result
   * sets instead of searching again: by rank merge in cached mode, or index by index while rows
   * are still missing.
   */
  private void loadPreviouslyCollectedSearchResults()
  { 
    //orderByScore stores the search results first and then serves them
    //in ranked order
    
    if (resultsCollected != null)
    {
      if (logger.isDetailTraceEnabled())
      {
        logger.traceDetail("Using already collected results.");
      }
      if (orderByScore)
      {
        mergeSearchResultsInRankOrder(true);
      }
      else
      {
        Iterator<Id> iter = resultsCollected.keySet().iterator();

        while (iter.hasNext())
        {
          ResultSetState rsState = resultsCollected.get(iter.next());
          
          rsState.resetStats();
          
          if (totalRowsFetched < totalRowsToFetch)
          {
            // collectResult is false because the state is already in resultsCollected.
            mergeSearchResults(rsState, false);
          }
        }
      }
    }    
  }

  /**
   * Builds an inclusive range clause on the partition date field, such as
   * cemp_partition_date:[start TO end]. A missing start or end is replaced by a fixed ten-digit
   * lowest or highest value, so the range is open on that side.
   */
  private String getDateRangeSearchString(DateRange range)
  {
    StringBuffer buff = new StringBuffer();
    buff.append("cemp_partition_date");
    buff.append(":");
    
    //inclusive range
    buff.append("[");
    if (range.getStartDate() != null)
    {
      buff.append(CSEManager.convertToTextSearchPartitionDateValue(range.getStartDate()));        
    }
    else
    {
      buff.append("0000000000");
    }

    buff.append(" TO ");
    
    if (range.getEndDate() != null)
    {
      buff.append(CSEManager.convertToTextSearchPartitionDateValue(range.getEndDate()));        
    }
    else
    {
      buff.append("9999999999");
    }    
    
    buff.append("]");
      
    return buff.toString();
  }
  
  /**
   * Restricts the query to the named property by wrapping it, so property content and query foo
   * bar give content:(foo bar), then ANDs in the partition date range. A blank query with a range
   * becomes the range clause alone, and a query that is still blank throws
   * CBR_EMPTY_SEARCH_CRITERIA.
   */
  private String buildSearchString(String searchString)
  {
    if (nameOfPropertyToSearch != null && 
      nameOfPropertyToSearch.length() > 0 && searchString.trim().length() > 0)
    {      
      searchString = nameOfPropertyToSearch + ":(" + searchString + ")";
    }    
    
    if (partitionRange != null)
    {
      if (searchString.trim().equals(""))
      {
        searchString = getDateRangeSearchString(partitionRange);
      }
      else      
      {
        searchString += " AND " + getDateRangeSearchString(partitionRange);
      }
    }    
    
    if (searchString.trim().equals(""))
    {
        throw new EngineRuntimeException(ExceptionCode.CBR_EMPTY_SEARCH_CRITERIA);
    }       
    else
    {
      buildQuery = false;
    }    
    
    return searchString;
  }

  //continueFrom is presented in the engine in the form:
  //<indexId1>=<continueFrom1>,<serverId1>;<indexId2>=<continueFrom2>,<serverId2>
  //it is parsed into the indexContinuation HashMap containing Id/Continuation Objects
  private void parseContinueFrom()
  { 
    if (continueFrom != null)
    {                
      // The stored value is URL-encoded; decoding restores the separators.
      String tmpStr = decodeContinueFrom();
      
      if (logger.isModerateTraceEnabled())
      {
        logger.traceModerate("Continuation from last page : " + tmpStr);
      }     
      //split on ";"
      String[] parts = tmpStr.split(";");

      for (int i = 0; i < parts.length; i++)
      {
        String part = parts[i];
        // Each part is indexId=continueFrom,serverId; the second half is split further in
        // initContinuation.
        String[] coll = part.split("=");

        Id indexId = new Id(coll[0]);
        String continuation = coll[1];
        
        // Entries from the client are marked consumed.
        initContinuation(indexId, continuation, true);
      }

    }
  }

  /**
   * Decodes continueFrom as UTF-8; an unsupported encoding is reported as a bad continuation
   * string.
   */
  private String decodeContinueFrom()
  {    
    String tmpStr = null;
    try
    {
      tmpStr = URLDecoder.decode(continueFrom, "UTF-8");
      return tmpStr;
    }
    catch (UnsupportedEncodingException e)
    {
      throw new EngineRuntimeException(e, 
        ExceptionCode.RETRIEVE_BAD_CONTINUATION_STRING, new Object[] { continueFrom } );
    }
  }

  /**
   * Writes the continuation of every index in the format parseContinueFrom reads, then URL-encodes
   * it into continueFrom. When results were rejected, only the last inserted position is written;
   * otherwise consumed entries write continueFrom and the rest fall back to the client's value.
   * Collected indexes still missing restart at 0, and each entry carries the id of the server
   * assigned to the index.
   */
  @Override
  public void buildAndEncodeContinueFrom()
  { 
    Iterator<Id> it = indexContinuation.keySet().iterator();
    StringBuilder buffer = new StringBuilder();
  
    ArrayList<Id> processedIndexes = new ArrayList<Id>();
    
    //build the continue from value
    while (it.hasNext())
    {
      Continuation cont = indexContinuation.get(it.next());
      
      // Only indexes with inserted rows are written here; other collected indexes fall through to
      // the restart-at-0 loop.
      if (resultsRejected)
      {
        if (cont.continueFromInserted != null)
        {
          //client ignored the search results
          buffer.append(cont.indexId.toString());
          buffer.append("=");
          buffer.append(cont.continueFromInserted);
          buffer.append(",");
          buffer.append(searchHandle.getSearchServerForIndex(cont.indexId).getObjectId().toString());
          buffer.append(";");

          processedIndexes.add(cont.indexId);
        }  

        continue;
      }
      
      // Consumed entries are those parsed from the client or marked -1 by setEndContinuation;
      // entries advanced by row reads are not consumed.
      if (cont.consumed)
      {

        buffer.append(cont.indexId.toString());          
        buffer.append("=");
        buffer.append(cont.continueFrom);
        buffer.append(",");
        buffer.append(searchHandle.getSearchServerForIndex(cont.indexId).getObjectId().toString());
        buffer.append(";");
        
        processedIndexes.add(cont.indexId);
      }
      else if (cont.continuationFromClient != null)
      {
        buffer.append(cont.indexId.toString());
        buffer.append("=");
        buffer.append(cont.continuationFromClient);
        buffer.append(",");
        buffer.append(searchHandle.getSearchServerForIndex(cont.indexId).getObjectId().toString());
        buffer.append(";");
        
        processedIndexes.add(cont.indexId);
      }      
    }
    
    //indexes with collected results but no continuation written above
    //restart from 0
    Iterator<Id> iter = resultsCollected.keySet().iterator();
    
    while (iter.hasNext())
    {
      Id indexId = iter.next();
      
      if (!processedIndexes.contains(indexId))
      {
        buffer.append(indexId.toString());
        buffer.append("=0");
        buffer.append(",");
        buffer.append(searchHandle.getSearchServerForIndex(indexId).getObjectId().toString());
        buffer.append(";");
      }
    }

    // Drops the trailing semicolon.
    continueFrom = buffer.substring(0, buffer.length()-1);
    
    try
    {
      // URL encoding in UTF-8 is the inverse of decodeContinueFrom.
      continueFrom = URLEncoder.encode(continueFrom, "UTF-8");
    }
    catch (UnsupportedEncodingException e)
    {
      throw new EngineRuntimeException(e, 
        ExceptionCode.RETRIEVE_BAD_CONTINUATION_STRING, new Object[] { continueFrom } );
    }
  }
  
  /**
   * Splits the client value continueFrom,serverId; the position is stored both as the current and
   * as the client value, and the server id becomes the preferred server in checkServerAssignments.
   */
  private void initContinuation(Id indexId,  String continueFrom, 
      boolean consumed)
  {
    String[] continuationSplit = continueFrom.split(",");

    Continuation cont = new Continuation(indexId, continuationSplit[0], consumed);
    cont.continuationFromClient = continuationSplit[0];
    cont.serverId = new Id(continuationSplit[1]);

    indexContinuation.put(indexId, cont);
  }
  
  /**
   * Updates the entry for the index in place, overwriting its consumed flag, or creates a new
   * entry that has no client value and no server id.
   */
  @Override
  public void addContinuation(Id indexId, String continueFrom, 
      boolean consumed)
  {    
    Continuation cont = indexContinuation.get(indexId);
    
    if (cont != null)
    {
      cont.continueFrom = continueFrom;        
      cont.consumed = consumed;
    }
    else
    {
      cont = new Continuation(indexId, continueFrom, consumed); 
      indexContinuation.put(indexId, cont);
    }      
  }
  
  /**
   * Records the position of the last row actually inserted, used when the client rejects the
   * results.
   */
  private void addContinuationInserted(Id indexId, 
      String continueFrom)
  {
    Continuation cont = indexContinuation.get(indexId);
    cont.continueFromInserted = continueFrom;        
  }
  
  /**
   * Marks an index exhausted with -1 only when it has no entry or the entry is still consumed; an
   * entry advanced by row reads keeps its last read position.
   */
  private void setEndContinuation(ResultSetState rsState)
  {    
    Id indexId = rsState.getIndexationId();

    //set the continuation "value to -1"
    Continuation cont = indexContinuation.get(indexId);
    if (cont == null || cont.consumed)
    {
      addContinuation(indexId, "-1", true);
    }
  }

  /**
   * Continuation state of one index across pages.
   */
  private static class Continuation
  {
    Id indexId;
    /**
     * Latest position; -1 marks an exhausted index that later searches skip.
     */
    String continueFrom;
    
    /**
     * Position received from the client, used when nothing was consumed for the index.
     */
    String continuationFromClient;
    /**
     * Position of the last row inserted into the temporary table.
     */
    String continueFromInserted;
    
    /**
     * True for client-supplied or exhausted entries, false once rows have been read.
     */
    boolean consumed;
    
    /**
     * Server last used for the index, offered as preferred when servers are assigned.
     */
    Id serverId;
    
    Continuation(Id indexId, String continueFrom, boolean consumed)
    {
      this.indexId = indexId;
      this.continueFrom = continueFrom;
      this.consumed = consumed;
    }
  }
    
  /**
   * One hit read from an index result set. rank is set only when the handle returns scores, while
   * the rank merge compares ranks directly.
   */
  private static class ResultRow
    implements Comparator<ResultRow>
  {
    Id objectId;
    Double rank;
    String summary;
    Id indexId;
    String continueFrom;
    List<Integer> startIndexes;
    List<Integer> endIndexes;  
    
    //descending rank order:
    //o1 > o2 =-1, o1=o2 =0, o1<o2 =1
    public int compare(ResultRow object1, ResultRow object2)
    { 
      // Reversed arguments give descending rank.
      return object2.rank.compareTo(object1.rank);
    }

    /**
     * Text for trace output; optional fields appear only when set.
     */
    public String toString()
    {
      StringBuilder builder = new StringBuilder();
      
      builder.append("Result row");

      builder.append(" objectId " + objectId);
      
      builder.append(" indexId " + indexId);
      
      if (continueFrom != null)
      {
        builder.append(" continueFrom " + continueFrom);
      }
      
      if (rank != null)
      {
        builder.append(" rank " + rank);
      }
      
      if (startIndexes != null)
      {
        builder.append(" highlightOffsetsStartIndexes " + startIndexes);
      }
      
      if (endIndexes != null)
      {
        builder.append(" highlightOffsetsEndIndexes " + endIndexes);
      }
      
      return builder.toString();
    }
  }

  /**
   * Records the monitoring values, then builds one summary trace line. Durations are summed over
   * used states that returned rows, and any searched index without returned rows is listed as
   * skipped.
   */
  private void logSearchResults(long searchDur)
  {            
    recordSearchPCH(searchDur);    

    if (logger.isSummaryTraceEnabled())
    {
      StringBuffer buf = new StringBuffer();

      buf.append("CSS Search Summary : ");
      buf.append("SearchCriteria = ");
      buf.append("\"" + searchString + "\"");
      buf.append(" TotalResultsReturned = "); 
      buf.append(totalRowsFetched);
      buf.append(" SearchDuration = ");
      buf.append(searchDur + " ms");
      buf.append(" ReturnSummary = ");
      buf.append(getSummary ? "true" : "false");   
      buf.append(" ReturnRank = ");
      buf.append(getScore ? "true" : "false");   
      buf.append(" OrderByRank = ");
      buf.append(orderByScore ? "true" : "false");   
      buf.append(" IsContinuable = ");
      buf.append(cbrContinuable ? "true" : "false");
      buf.append(" ReturnHighlightOffsets = ");
      buf.append(searchHandle.returnHighlightOffsets ? "true" : "false");  
      buf.append(" StreamingOn = ");
      buf.append(searchHandle.useStreaming ? "true" : "false");  
      buf.append(" CBRHitRatio = ");
      buf.append(cbrHitRatio);
      buf.append(" RowLimit = ");
      buf.append(totalRowsToFetch);
      buf.append(" ThreadCount = ");
      buf.append(maxConcurrentThreads);
      
      int indexesSearched = 0;
      long searchTime = 0;
      long mergeDur = 0;
      long streamingDur = 0;
      
      StringBuffer searchedIndexes = new StringBuffer("");
      StringBuffer skippedIndexes = new StringBuffer("");
      
      ArrayList<Id> indexesUsed = new ArrayList<Id>();

      Iterator<ResultSetState> iterator = resultsUsed.iterator();
      
      while (iterator.hasNext())
      {
        ResultSetState state = iterator.next();
        
        //indexesUsed is consulted on each iteration of indexesToSearch
        if (state.getResultsReturned() > 0)
        {
          indexesUsed.add(state.getIndexationId());

          searchedIndexes.append(state.toString());

          searchTime += state.getSearchDuration();

          mergeDur += state.getMergeDuration();
          
          streamingDur += state.getStreamingDuration();
        }
      }
      
      // An index counts as searched only if one of its states returned rows.
      for (int i = 0; i < indexesToSearch.length; i++)
      {
        Id indexId = indexesToSearch[i].getIndexationId();
        
        if (!indexesUsed.contains(indexId))
        {
          skippedIndexes.append(indexId + " ");
        }
        else
        {
          indexesSearched++;
        }
      }
      
      // Rank-merge insert time is kept outside the states, so it is added separately.
      if (orderByScore)
      {
        //add the time spent inserting rank-merged results
        mergeDur += rankMergDuration;    
      }
      
      buf.append(" ThreadWaitDuration = ");
      buf.append(threadWaitDuration + " ms");

      buf.append(" MergeDuration = ");
      buf.append(mergeDur + " ms");
      
      buf.append(" StreamingDuration = ");
      buf.append(streamingDur + " ms");
      
      buf.append(" SearchTime = ");
      buf.append(searchTime + " ms");
      buf.append(" IndexCount = ");
      buf.append(indexesSearched);
      
      buf.append(" SearchedIndexes = ");
      buf.append(searchedIndexes);
      
      if (!skippedIndexes.toString().equals(""))
      {
        buf.append(" SkippedIndexes = ");
        buf.append(skippedIndexes);
      }

      logger.traceSummary(buf);    
    } 
  }

  /**
   * Logs one summary line of cost estimation; an index with a collected cost state counts as
   * searched, and any index without one is listed as skipped.
   */
  private void logCostEstimationResults(long searchDuration)
  {
    if (logger.isSummaryTraceEnabled())
    {
      StringBuffer buf = new StringBuffer();
  
      buf.append("CSS Cost Estimation Summary : ");
      buf.append("SearchCriteria = ");
      buf.append("\"" + searchString + "\"");
      buf.append(" EstimatedResultsCount = "); 
      buf.append(queryCost);
      buf.append(" SearchDuration = ");
      buf.append(searchDuration + " ms");

      buf.append(" ThreadWaitDuration = ");
      buf.append(threadWaitDuration + " ms");

      // The search time value is appended after the loop below computes it.
      buf.append(" SearchTime = ");

      int indexesSearched = 0;
      long searchTime = 0;

      StringBuffer searchedIndexes = new StringBuffer("");
      StringBuffer skippedIndexes = new StringBuffer("");
          
      for (int i = 0; i < indexesToSearch.length; i++)
      {
        ResultSetState state = 
          resultsCollected.get(indexesToSearch[i].getIndexationId());
        
        if (state != null)
        {          
          searchedIndexes.append(state.toStringCost());

          searchTime += state.getSearchDuration();

          indexesSearched++;
        }
        else
        {
          skippedIndexes.append(indexesToSearch[i].getIndexationId() + " ");
        }
      }
  
      buf.append(searchTime + " ms");
      buf.append(" IndexCount = ");
      buf.append(indexesSearched);
      buf.append(" ThreadCount = ");
      buf.append(maxConcurrentThreads);
      
      buf.append(" SearchedIndexes = ");
      buf.append(searchedIndexes);      

      if (!skippedIndexes.toString().equals(""))
      {
        buf.append(" SkippedIndexes = ");
        buf.append(skippedIndexes);
      }
  
      logger.traceSummary(buf);
    } 
  }
  
  /**
   * Records the search in the performance monitor only when it is running: per-server values for
   * every state that returned rows, then totals on the object store's CBR Search event.
   */
  private void recordSearchPCH(long totalSearchDuration)
  {
    if (!PCH.isRunning)
    {
      return;
    }

    long mergeDuration = rankMergDuration;    
    int indexesSearched = 0;

    ArrayList<Id> indexesUsed = new ArrayList<Id>();

    Iterator<ResultSetState> iterator = resultsUsed.iterator();
    
    while (iterator.hasNext())
    {
      ResultSetState state = iterator.next();
      
      //indexesUsed is consulted on each iteration of indexesToSearch
      if (state.getResultsReturned() > 0)
      {
        state.getTextSearchServerData().recordSearchValue(
          state.getSearchDuration(), state.getStreamingDuration(), 
          state.getResultsReturned(), rankMergDuration + state.getMergeDuration());

        mergeDuration += state.getMergeDuration();

        indexesUsed.add(state.getIndexationId());
      }
    }
    
    for (int i = 0; i < indexesToSearch.length; i++)
    {
      Id indexId = indexesToSearch[i].getIndexationId();
      
      if (indexesUsed.contains(indexId))
      {
        indexesSearched++;
      }
    }
    
    Event e = PCH.lookupEventByObjectStore(osCache.getObjectStoreName(), "CBR", "Search");
    
    if (e != null)
    {
      totalSearchDurationAccum = e.lookupAccumulator("Total Search Duration ms");
      mergeDurationAccum = e.lookupAccumulator("Merge Duration ms");
      searchWorkersAccum = e.lookupAccumulator("Search Workers Per-Request");
      indexCountAccum = e.lookupAccumulator("Index Count");
      resultCountAccum = e.lookupAccumulator("Result Count");
   
      // Synchronized on the event so the five values are recorded together.
      synchronized (e)
      {  
        if (totalSearchDurationAccum != null)
        {
          totalSearchDurationAccum.recordValue(totalSearchDuration, false);
        }      

        if (mergeDurationAccum != null)
        {
          mergeDurationAccum.recordValue(mergeDuration, false);
        }    
        
        if (searchWorkersAccum != null)
        {
          searchWorkersAccum.recordValue(maxConcurrentThreads, false);
        }      
        
        if (indexCountAccum != null)
        {
          indexCountAccum.recordValue(indexesSearched, false);
        }  
        
        if (resultCountAccum != null)
        {
          resultCountAccum.recordValue(totalRowsFetched, true);
        }
      }
    }
  }
  
  /**
   * Sums indexed object counts over indexesToSearch; an empty array gives 0.
   */
  private long calculateTotalIndexedObjectCount()
  {
    long totalIndexedObjectCount = 0;
    
    for (int i = 0; i < indexesToSearch.length; i++)
    {
      TextSearchIndexData  tsId = indexesToSearch[i];

      totalIndexedObjectCount += tsId.getIndexedObjectCount();
    }
    
    return totalIndexedObjectCount;
  }

  /**
   * Gives an index the smaller of its share of the threshold by object count and an even split.
   * Threshold 1000 with 200 of 1000 objects over 4 indexes gives min(200, 250) = 200. It needs
   * totalSumOfIndexedObject, so it is used only after getResultsCount has set it.
   */
  protected long calculateScaledThreshold(TextSearchIndexData tsData)
  {
    long scaledThreshold1 = (long) (totalThreshold * tsData.getIndexedObjectCount() / totalSumOfIndexedObject);
    
    long scaledThreshold2 = totalThreshold / indexesToSearch.length;
    
    return (scaledThreshold1 < scaledThreshold2) ? scaledThreshold1 : scaledThreshold2;
  }

  /**
   * Maps a threshold and an index size to the accuracy range of a cost query. Threshold 1000 over
   * 10000 objects: tcRatio 0.1, trRatio 3 - 0.2 + 2 * sqrt(1.9 * 0.9) = 5.415, range 184.7,
   * rounded to 185. Threshold 100 gives about 17, which is raised to 100. Overrides of 0 to 99
   * give 1, 100 to 9999 are used as they are, and larger values give 10000.
   */
  protected long calculateAccuracyRange(long threshold, 
      Double indexedObjectCount, boolean isCountNotOnTrack)
  {
    //decides what accuracy range to use for the cost estimation query;
    //a configured override applies except for the count not on track check
    Double accuracyRange = 0.0;
 
    if (aROverrideValue < 0 || isCountNotOnTrack)
    {
      //ratio of the threshold to the number of indexed objects
      Double tcRatio =  threshold / indexedObjectCount;
      
      Double trRatio = 3 - 2*(tcRatio) + 2*Math.sqrt((tcRatio-2)*(tcRatio-1));
  
      accuracyRange = threshold / trRatio ;

      //the range is kept between 100 and 10,000

      if (accuracyRange > CSE_QUERY_RANGE_SIZE)
      {
        return CSE_QUERY_RANGE_SIZE;
      }
      
      if (accuracyRange < 100)
      {
        return 100;
      }
      
      return Math.round(accuracyRange);    
    }
    else if (aROverrideValue >= 0 && aROverrideValue < 100)
    {
      return 1;
    }
    else if (aROverrideValue >= 100 && aROverrideValue < CSE_QUERY_RANGE_SIZE)
    {
      return (long)aROverrideValue;    
    }
    return CSE_QUERY_RANGE_SIZE;
  }

  private boolean isCountOnTrack(Double runningSumOfIndexedObjects)
  {
    int countOnTrack = 0;

    //the expected count so far assumes that the share of matches found in
    //the searched indexes equals their share of all indexed objects
    long countOnTrackL = (long)(runningSumOfIndexedObjects * 
      totalThreshold / totalSumOfIndexedObject);
    // Clamped so the cast to int cannot wrap.
    if (countOnTrackL > Integer.MAX_VALUE )
    {
      countOnTrack = Integer.MAX_VALUE;
    }
    else
    {
      countOnTrack = (int)countOnTrackL;
    }
    
    // The budget used so far equals the cost found; threshold 1000 with 4000 of 10000 objects
    // searched expects 400, and stopLimit 450 means 550 found, which is on track.
    int countFound = totalThreshold - stopLimit;
   
    if (countFound > countOnTrack)
    { 
      if (logger.isSummaryTraceEnabled())
      {
        logger.traceSummary("Results count estimation is " +
          "on track after searching " +  resultsCollected.size() + 
          " indexes. The count on track is " + countOnTrack + 
          " and count found so far is " + countFound);          
      }
      return true;
    }
    
    return false;
  }  

  /**
   * Decides the count will fall short when fewer results than an even share have been found and
   * the next unlaunched index would only get the minimum accuracy range of 100 or less.
   */
  private boolean isCountNotOnTrack(ArrayList<CBRSearchWorker> producers, int currentIndex)
  {
    //the expected count so far is proportional to the number of indexes searched
    int countOnTrack = resultsCollected.size() * totalThreshold / indexesToSearch.length;    

    // For example 3 of 12 indexes with threshold 1200 expect 300; a stopLimit of 1100 means 100
    // found.
    int countFound = totalThreshold - stopLimit;
   
    if (countFound < countOnTrack)
    { 
     // currentIndex is the first unlaunched worker; the caller checks it is below the worker
     // count.
     CSSCostProducer producer = (CSSCostProducer)producers.get(currentIndex);

     TextSearchIndexData tsIndex = producer.getTextSearchIndexData();

     long threshold = calculateScaledThreshold(tsIndex);
     
     long accuracyRange = calculateAccuracyRange(threshold, tsIndex.getIndexedObjectCount(), true);
     
     if (accuracyRange <= 100)
     {
        if (logger.isSummaryTraceEnabled())
        {
          logger.traceSummary("Results count estimation is " +
            "not on track after searching " + resultsCollected.size() + 
            " indexes. The count on track is " + countOnTrack + 
            " and count found so far is " + countFound);          
        }
          return true;
     }
    }
    
    return false;
  }  
  
  /**
   * Runs the on-track check once more than half the threshold has been found, for example
   * stopLimit 400 against threshold 1000, and once enough indexes are collected: the configured
   * minimum, or the thread count when the setting is negative.
   */
  private boolean shouldDoCountOnTrackCheck()
  {
    if (minCollToCountOnTrack == 0)
    {
      return false;
    }
    
    int resultsCollectedSoFar = resultsCollected.size();

    if (minCollToCountOnTrack < 0)
    {
      return (((stopLimit < (totalThreshold / 2)) && 
          (resultsCollectedSoFar >= searchHandle.threadCount)));
    }

    return (((stopLimit < (totalThreshold / 2)) && 
        (resultsCollectedSoFar >= minCollToCountOnTrack)));
  }
  
  /**
   * Runs the not-on-track check once enough indexes are collected and all of the first ones in
   * launch order have finished. With a negative setting, 4 threads and 30 indexes, the count is
   * max(4, 15, 12) = 15; with a positive setting the count is the number collected so far.
   */
  private boolean shouldDoCountNotOnTrackCheck(ArrayList<CBRSearchWorker> producers)
  {
    if (minCollToCountNotOnTrack == 0)
    {
      return false;
    }

    int resultsCollectedSoFar = resultsCollected.size();

    if (minCollToCountNotOnTrack < 0)
    {
      int numColl = searchHandle.threadCount;
      
      if (numColl < (indexesToSearch.length / 2))
      {
        numColl = (indexesToSearch.length / 2);
      }
      
      if (numColl < defaultminCollToCountNotOnTrack)
      {
        numColl = defaultminCollToCountNotOnTrack;
      }

      return (((resultsCollectedSoFar >= numColl)) && 
              haveTopCollReturned(producers, numColl));
    }

    return ((resultsCollectedSoFar >= minCollToCountNotOnTrack) &&
            haveTopCollReturned(producers, resultsCollectedSoFar));
  }
  
  /**
   * True when the first numColls workers in launch order all have collected states; callers pass
   * at most the collected count, so the index stays within the list.
   */
  private boolean haveTopCollReturned(ArrayList<CBRSearchWorker> producers, 
      int numColls)
  {
    for (int i = 0; i < numColls; i++)
    {
      CBRSearchWorker worker = producers.get(i);
      
      if (!resultsCollected.containsKey(worker.getIndexationId()))
      {
        return false;
      }
    }
        
    return true;
  }

  /**
   * Closes every collected result set but keeps the map and its states.
   */
  @Override
  public void closeResultSet()
  {    
    if (resultsCollected != null)
    {
      Iterator<Id> iter = resultsCollected.keySet().iterator();

      while (iter.hasNext())
      {
        ResultSetState rsState = resultsCollected.get(iter.next());
        CSEQueryResultSet rs = rsState.getResultSet();

        closeResultSet(rs, rsState.getIndexationId());
      }
    }
  }
  
  /**
   * A failure while closing is logged, not thrown, so the other result sets still get closed.
   */
  private void closeResultSet(CSEQueryResultSet rs, Id indexId)
  {    
    try
    {
      if (rs != null)
      {
        if (logger.isDetailTraceEnabled())
        {
          logger.traceDetail("Closing result set for index " + indexId);
        }
        rs.close();
      }
    }
    catch (IOException ioe)
    {
      logger.error( "A failure occurred attempting to close the result set " + rs.getClass().getName(),ioe );
    }
  }
  
  /**
   * Continuable queries flag more data once the row target is met; other queries flag the row
   * limit once fullTextRowLimit is reached. The server assignment is rebuilt in both cases.
   */
  @Override
  protected void postprocessSearch()
  {
    if (cbrContinuable)
    {
      if (totalRowsFetched >= totalRowsToFetch)
      {
        hasMoreData = true;
      }
    }
    else 
    {
      //non-continuable queries are marked once the full text row limit is reached
      if (totalRowsFetched >= fullTextRowLimit)
      {
        hitRowLimit = true;
      }
    }

    searchHandle.rebuildServerAssignment();
  }
  
  /**
   * Builds the insert once per prepareSearch; with score and continuation it is INSERT INTO t
   * (queried_object_id, rank, index_id, continue_from, seqnum) VALUES (?, ?, ?, ?, ?). The column
   * order must match the bindings in insertResultsInTempTable.
   */
  private String getSQLString()
  {
    if (sqlString == null)
    {
      StringBuilder sql = new StringBuilder("INSERT INTO ");
      sql.append(tempTableName);
      sql.append(" (queried_object_id, ");

      if (getScore)
      {
        sql.append("rank, ");      
      }

      if (getSummary)
      { 
        sql.append("summary, ");
      }
  
      if (cbrContinuable)
      { 
        sql.append("index_id, ");
        sql.append("continue_from, ");
      }
      
      if (searchHandle.returnHighlightOffsets)
      {
        sql.append("highlight_blob, " );
      }
      
      sql.append("seqnum");
      sql.append(") VALUES (?, ");

      if (getScore)
      {
        sql.append("?, ");
      }
  
      if (getSummary)
      { 
        sql.append("?, ");
      }

      if (cbrContinuable)
      { 
        sql.append("?, ");
        sql.append("?, ");
      }
      
      if (searchHandle.returnHighlightOffsets)
      {
        sql.append("?, " );
      }
    
      sql.append("?)");
      sqlString = sql.toString();
    }
  
    return sqlString;
  }
    
  /**
   * Reads the current row of the given result set.
   * @param rs CSEQueryResultSet
   * @param indexId Id of the index the result set belongs to
   * @return ResultRow
   */
  private ResultRow 
  readResultSet(CSEQueryResultSet rs, Id indexId)
  {
    ResultRow row = new ResultRow();
    
    row.objectId = rs.getQueriedObjectId();
    row.indexId = indexId;

    if (searchHandle.returnScore)
    {
      // The rank is widened to double so rows compare as Double in the merge.
      row.rank = (double)rs.getRank();
    }

    if (searchHandle.returnSummary)
    {
      row.summary = CSEManager.getSummary(rs, searchHandle.summarySize);
    }

    if (cbrContinuable)
    {
      row.continueFrom = rs.getContinueFrom();
    }
    
    if (searchHandle.returnHighlightOffsets)
    {
      row.startIndexes = rs.getHighlightStartIndexes();
      row.endIndexes = rs.getHighlightEndIndexes();
    }
    return row;
  }

  /**
   * Searches one index again from its stored continuation with a single worker run through the
   * rank-order poller, which puts the new state into resultsCollected. The new state is added to
   * resultsUsed and the old result set is closed; an index marked -1 is not searched.
   */
  private void searchSingleIndex(ResultSetState rsState)
  {
    String continuation = null;
    
    if (cbrContinuable)
    {
      Continuation cont = indexContinuation.get(rsState.getIndexationId());
      
      if (cont != null)
      {
        continuation = cont.continueFrom;
        if (continuation.equalsIgnoreCase("-1"))
        {
          //this index was entirely exhausted of records; do not search it

          return;
        }
      }
    }

    TextSearchIndexData indexData = null;
    
    // Finds the index data whose id matches the state.
    for (int i = 0; i < indexesToSearch.length; i++)
    {
      indexData = indexesToSearch[i];
      
      if (indexData.getIndexationId().equals(rsState.getIndexationId()))
      {
        break;
      }
    }
    
    ArrayList<CBRSearchWorker> searchProducers = new ArrayList<CBRSearchWorker>();
    
    CSESearchProducer producer = new CSESearchProducer(searchHandle, 
        cbrContinuable, continuation, indexData, osCache, 
        timeRemaining, totalRowsToFetch, classLock);
    
    searchProducers.add(producer);

    pollAndCollectResultsInRankOrder(searchProducers);      

    resultsUsed.add(producer.getResultSetState());

    closeResultSet(rsState.getResultSet(), rsState.getIndexationId());
  }

  /**
   * Builds the server lookup only when some index has no server assigned, passing the servers
   * recorded in the continuations as preferred ones. The flag argument is true whenever the client
   * sent a continuation.
   */
  private void checkServerAssignments()
  {
    boolean buildServerLookup = false;
    
    for (int i = 0; i < indexesToSearch.length; i++)
    {
      TextSearchIndexData index = indexesToSearch[i];
    
      if (searchHandle.getSearchServerForIndex(index.getIndexationId()) == null)
      {
        buildServerLookup = true;
        break;
      }
    }
    
    if (buildServerLookup)
    {
      //Read from the continuation values the last used server for each
      //index and pass them as preferred servers.
      HashMap<Id, Id> preferredServers = null;
      
      if (cbrContinuable)
      {
        Iterator<Id> iter =  indexContinuation.keySet().iterator();

        while (iter.hasNext())
        {
          Id indexId = iter.next();

          Continuation cont = indexContinuation.get(indexId);
          
          if (preferredServers == null)
          {
            preferredServers = new HashMap<Id, Id>();
          }
          
          preferredServers.put(indexId, cont.serverId);              
        }
      }
      
      searchHandle.buildSearchServerLookUp(osCache, 
          Arrays.asList(indexesToSearch), continueFrom != null, preferredServers);      
    }
  }
}
