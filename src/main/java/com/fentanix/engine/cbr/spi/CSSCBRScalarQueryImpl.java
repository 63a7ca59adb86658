package com.fentanix.engine.cbr.spi;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.smm.PerformanceTimer;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.cbr.CBRScalarQuery;
import com.fentanix.engine.cbr.CBRScalarQueryItem;
import com.fentanix.engine.cbr.CBRScalarQueryResult;
import com.fentanix.engine.cbr.CBRSearchWorker;
import com.fentanix.engine.cbrspi.CSEQueryResultSet;
import com.fentanix.engine.metadatacache.ObjectStoreCache;
import com.fentanix.engine.util.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This class defines an object designed to run scalar queries against the CSS indexes that are associated 
 * with the current object store, either on the calling thread or on multiple search worker threads.
 *     
 */
public class CSSCBRScalarQueryImpl extends CBRScalarQuery
{
    /**
     * Cached logger.
     */
    protected final static Logger logger = Logger.getLogger(CSSCBRScalarQueryImpl.class,SubSystem.CBR);

    /**
     * A search runs on worker threads only when the number of distinct indexes is strictly greater
     * than this value. With the default of 0, even a single index goes multithreaded. With 3,
     * three indexes run on the caller thread and four use workers.
     */
    private static final int threadingIndexCount = ConfigValueLookup.getValueAsInt("TextSearchThreadIndexCount", 0) ;

    /**
     * Handed to every scalar producer. Workers notify on it when they end, and the polling loop
     * waits on it.
     */
    Object classLock = new Object();

    /** The indexes collected from searching */
    private HashMap<Id,ResultSetState> resultsCollected = null;

    /** The number of workers used in this search */
    private int workersUsed = 0;

    /** The indexes to search */
    private HashMap<Id,TextSearchIndexData> indexesToSearch = null;

    /** The amount of time waited for completion notification */
    private long threadWaitDuration = 0;

    /** Return data about the search stream */
    private CSSSearchHandle searchHandle = null;

    /** The name of the property to search, if specified */
    private String nameOfPropertyToSearch = null;

    /** A required reference to the metadata cache for the local object store */
    private ObjectStoreCache osc = null;

    /**
     * The amount of time remaining the calling subsystem will allow
     * us to consume.
     */
    long timeRemaining;

    /**
     * Prepare this object for activity by adding all necessary data to this search operation.
     * @param objectStoreCache      The cached object store administrative data
     * @param nameOfPropertyToSearch   The name of the property to search
     * @param searchString                 The text to search for
     * @param hasSort                      True if the results should be ordered by rank
     * @param returnSummary                True if a summary should be returned
     * @param returnScore                  True if the score(s) should be returned
     * @param returnHighlightOffsets       True to return highlight offsets in the results
     * @param timeRemaining                Remaining time as calculated by the transaction manager
     */
    public void prepareSearch(ObjectStoreCache objectStoreCache, String nameOfPropertyToSearch, String searchString,
            boolean hasSort, boolean returnScore, boolean returnSummary, boolean returnHighlightOffsets,
            long timeRemaining)
    {
        this.nameOfPropertyToSearch = nameOfPropertyToSearch;
        osc = objectStoreCache;
        this.timeRemaining = timeRemaining;
        // The property name must be assigned first, because buildSearchString reads it to scope
        // the query.
        String queryString = buildSearchString(searchString, false);
        searchHandle = new CSSSearchHandle(queryString, objectStoreCache.getObjectStoreId(), hasSort, returnScore, returnSummary, returnHighlightOffsets, false);
    }

    /**
     * Prepare this object for activity by adding all necessary data to this 
     * search operation for a search based upon the index area Id.
     * @param objectStoreCache      The cached object store administrative data
     */
    public void prepareMatchAllSearch(ObjectStoreCache objectStoreCache)
    {
        osc = objectStoreCache;
        // This is in milliseconds, as elsewhere in this class, so it comes to roughly 23 days.
        timeRemaining = 2000000000L; // Engine safety timeout
        // Empty criteria are allowed here. Any property scoping comes from nameOfPropertyToSearch
        // as it stands on this object.
        String queryString = buildSearchString(CSEQueryForSPI.MATCH_ALL_SEARCH_STRING, true);
        searchHandle = new CSSSearchHandle(queryString, objectStoreCache.getObjectStoreId(), false, false, false, false, true);
    }

    /**
     * The method responsible for actually executing the search against the search engine
     * @return The results of the execution step
     */
    public ArrayList<CBRScalarQueryResult> executeScalar(ArrayList<CBRScalarQueryItem> scalarQueryItems)
    {
        PerformanceTimer searchStart = new PerformanceTimer(true);
        if (logger.isDetailTraceEnabled())
        {
            logger.traceDetail("Starting scalar search, search criteria: " + 
            searchHandle.searchString);
        }

        // Both maps are recreated on every call. indexesToSearch must be empty before sorting,
        // because sorting fills it.
        resultsCollected = new HashMap<Id, ResultSetState>();
        indexesToSearch = new HashMap<Id, TextSearchIndexData>();
        workersUsed = 0;

        HashMap<Id,ArrayList<Id>> objectsToSearch = sortObjectIdsByIndexationId(scalarQueryItems);
        // Taken after sorting so that it holds exactly the indexes referenced by the query items.
        List<TextSearchIndexData> tsIndexes = new ArrayList<TextSearchIndexData>(indexesToSearch.values());
        searchHandle.buildSearchServerLookUp(osc, tsIndexes, false, null);
        // Strictly greater than the configured threshold; see threadingIndexCount.
        boolean multiThreaded = objectsToSearch.size() > threadingIndexCount; 
        try
        {
            if (multiThreaded)
            {
                doMultiThreadedSearch(objectsToSearch);
            }
            else
            {
                doSingleThreadedSearch(objectsToSearch);
            }
        }
        catch (RuntimeException e)
        {
            closeResultSet();
            throw e;
        }
        PerformanceTimer readStart = new PerformanceTimer(true);
        // Rows are read from every result set before they are closed below. Reversing these two
        // steps would lose the results.
        ArrayList<CBRScalarQueryResult> results = mergeScalarResults();
        long readDur = (long) readStart.getElapsedTime(true);
        closeResultSet();
        long searchDur = (long) searchStart.getElapsedTime(true);
        int actualThreadCount = 0;
        if (multiThreaded)
        {
            // Reported threads are capped at the handle's thread count. For example, 5 workers
            // with a thread count of 3 are logged as 3.
            actualThreadCount = (workersUsed > searchHandle.threadCount ? searchHandle.threadCount : workersUsed);
        }
        logScalarSearchResults(searchDur, actualThreadCount, readDur);
        return results;
    }

    /**
     * Abstract method implementation.
     * @param queryItem 
     * @return true if found
     * @see com.fentanix.engine.cbr.CBRScalarQuery#executeScalar(com.fentanix.engine.cbr.CBRScalarQueryItem)
     */
    public boolean executeScalar(CBRScalarQueryItem queryItem)
    {
        ArrayList<CBRScalarQueryItem> items = new ArrayList<CBRScalarQueryItem>();
        items.add(queryItem);
        ArrayList<CBRScalarQueryResult> results = executeScalar(items);
        
        // True when at least one row came back for the single item.
        return results != null && results.size() > 0;
    }

    /**
     * Groups object ids by index id and records each distinct index in indexesToSearch. The index
     * data is looked up only on the first item for that index. For example, (A,i1), (B,i1), (C,i2)
     * becomes {i1:[A,B], i2:[C]}.
     */
    private HashMap<Id,ArrayList<Id>> sortObjectIdsByIndexationId(ArrayList<CBRScalarQueryItem> queryItems)
    {
        HashMap<Id,ArrayList<Id>> objectIdsByIndexId = new HashMap<Id,ArrayList<Id>>();
        Iterator<CBRScalarQueryItem> iter = queryItems.iterator();
        while(iter.hasNext())
        {
            CBRScalarQueryItem item = iter.next();
            Id objectId = item.getObjectId();
            Id indexId = item.getIndexationId();
            ArrayList<Id> bucket = objectIdsByIndexId.get(indexId);
            if (bucket == null)
            {
                bucket = new ArrayList<Id>();
                objectIdsByIndexId.put(indexId, bucket);
                TextSearchIndexData tsId = CSEIndexAreaCache.getTextSearchIndexData(osc.getObjectStoreId(), indexId);
                indexesToSearch.put(indexId, tsId);
            }
            bucket.add(objectId);
        }
        return objectIdsByIndexId;
    }
    
    /**
     * Scopes the text to the property only when both are non-empty. For example, "title" and "foo"
     * give "title:(foo)". Whitespace-only text is left unscoped and is rejected unless empty
     * searches are allowed.
     */
    private String buildSearchString(String searchString, boolean allowEmptySearch)
    {
        if (nameOfPropertyToSearch != null && nameOfPropertyToSearch.length() > 0 && searchString.trim().length() > 0)
        {
            searchString = nameOfPropertyToSearch + ":(" + searchString + ")";
        }

        if (! allowEmptySearch)
        {
            if (searchString.trim().equals(""))
            {
                throw new EngineRuntimeException(ExceptionCode.CBR_EMPTY_SEARCH_CRITERIA);
            }
        }
        
        return searchString;
    }
    
    /**
     * Loops until there is one result per worker. Results are keyed by index id, and every worker
     * has a distinct index, because workers are built from the keys of indexesToSearch. The first
     * pass launches up to the handle's thread count. After that, each cleanly finished worker
     * frees a slot for one more. Any worker failure tears everything down.
     */
    private void pollAndCollectResults(ArrayList<CBRSearchWorker> workers)
    {
        int currentPosition = 0;
        while (resultsCollected.size() < workers.size())
        {
            PerformanceTimer startTime = new PerformanceTimer(true);
            if (currentPosition == 0)
            {
                currentPosition = CBRSearchWorkersHandler.launchSearchWorkers(currentPosition, workers, searchHandle.threadCount);
            }
            synchronized(classLock)
            {
                if (CBRSearchWorkersHandler.shouldWait(currentPosition, workers, resultsCollected))
                {
                    try
                    {
                        PerformanceTimer waitStartTime = new PerformanceTimer(true);
                        // The wait is bounded by the remaining time, so the timeout below is still
                        // checked even if no worker notifies.
                        classLock.wait(timeRemaining);
                        long waitDuration = (long)waitStartTime.getElapsedTime(true);
                        threadWaitDuration += waitDuration; 
                    }
                    catch(InterruptedException e)
                    {
                        throw new EngineRuntimeException(e, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
                    }
                }
                // Process all of the completed requests, starting all of the unstarted, until the available slots
                // are filled.
                // TODO: This might be a candidate for a Collection that removes any completed items - It should also be sorted in order from 0->size
                // so that unbalanced searches are better supported
                for(int i = 0; i < currentPosition; i++)
                {
                    CSSScalarProducer producer = (CSSScalarProducer)workers.get(i);
                    if (! resultsCollected.containsKey(producer.getIndexationId()))
                    {
                        if (producer.hasEnded())
                        {
                            if (producer.getException() == null)
                            {
                                resultsCollected.put(producer.getIndexationId(), producer.getResultSetState());
    
                                // Start a new guy on the thread
                                if (currentPosition < workers.size())
                                {
                                    currentPosition = CBRSearchWorkersHandler.launchSearchWorkers(currentPosition, workers, 1);
                                }
                            }
                        }
                        // Checked whether or not the worker has ended, so a failure is acted on as
                        // soon as it is seen.
                        if (producer.getException() != null)
                        {
                            // Something bad occurred, tear down other threads and throw an exception
                            CBRSearchWorkersHandler.releaseProducers(workers);
                            // Engine exceptions are rethrown unchanged, and anything else is
                            // wrapped as unexpected.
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
            
            // Elapsed time includes time spent waiting. Negative readings are clamped so the
            // budget never grows.
            long elapsedTime = (long)startTime.getElapsedTime(true);
            
            if (elapsedTime < 0)
            {
                elapsedTime = 0;
            }

            timeRemaining -= elapsedTime;

            if (timeRemaining <= 0)
            {
                // Outstanding producers are dumped before the timeout is thrown.
                CBRSearchWorkersHandler.dumpProducers(workers);
                throw new EngineRuntimeException(ExceptionCode.E_TRANSACTION_TIMEOUT);
            }
        }
    }

    /**
     * Searches each index in turn on the caller thread. All indexes share one time budget, and
     * each search is given whatever remains after the previous ones.
     */
    private void doSingleThreadedSearch(HashMap<Id, ArrayList<Id>> objectsToSearch)
    {
        Iterator<Map.Entry<Id, ArrayList<Id>>> iter = objectsToSearch.entrySet().iterator();
        while(iter.hasNext())
        {
            PerformanceTimer startTime = new PerformanceTimer(true);
            Map.Entry<Id, ArrayList<Id>> entry = iter.next();
            Id indexationId = entry.getKey();
            ArrayList<Id> objectIdsToSearch = entry.getValue();  
            TextSearchIndexData tsIndex = indexesToSearch.get(indexationId);
            // TODO: Add some kind of timer calculation here for the performance data
            ResultSetState rsState = searchHandle.executeSearch(CSSSearchHandle.SearchType.SCALAR, tsIndex, osc, timeRemaining, false, null, 0, 0, 0, 0, objectIdsToSearch);
            resultsCollected.put(indexationId, rsState);
            long elapsedTime = (long)startTime.getElapsedTime(true);
            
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

    private void doMultiThreadedSearch(HashMap<Id, ArrayList<Id>> objectsToSearch)
    {
        // Run all of the threads
        ArrayList<CBRSearchWorker> producers = new ArrayList<CBRSearchWorker>();
        Iterator<Id> iter = indexesToSearch.keySet().iterator();
        while(iter.hasNext())
        {
            Id indexationId = iter.next();
            ArrayList<Id> objectIdsToSearch = objectsToSearch.get(indexationId);
            TextSearchIndexData tsIndex = indexesToSearch.get(indexationId);

            // Each producer gets the full remaining time as it stands now. The overall budget is
            // enforced by the polling loop.
            producers.add(new CSSScalarProducer(searchHandle, tsIndex, osc, timeRemaining, objectIdsToSearch, classLock));
            // Counts producers created. It is used only to report the thread count in the summary
            // log.
            workersUsed++;;
        }

        // Loop until all of the results have been obtained
        pollAndCollectResults(producers);
    }

    /**
     * Flattens the rows of every collected result set. Output order follows the map's iteration,
     * not rank. A null result set contributes nothing.
     */
    private ArrayList<CBRScalarQueryResult> mergeScalarResults()
    {
        ArrayList<CBRScalarQueryResult> results = new ArrayList<CBRScalarQueryResult>();
        Iterator<Id> iter = resultsCollected.keySet().iterator();
        while(iter.hasNext())
        {
            ResultSetState rsState = resultsCollected.get(iter.next());
            CSEQueryResultSet rs = rsState.getResultSet();
            if (rs != null)
            {
                while (rs.next())
                {
                    // Counts rows per index for the summary log.
                    rsState.incrementResultsReturned();
                    CBRScalarQueryResult qr = new CBRScalarQueryResult();
                    qr.setObjectId(rs.getQueriedObjectId());
                    if (searchHandle.returnScore)
                    {
                        qr.setScore(Double.valueOf(rs.getRank()));
                    }
                    if (searchHandle.returnSummary)
                    {
                        String summary = CSEManager.getSummary(rs, searchHandle.summarySize);
                        qr.setSummary(summary);
                    }
                    if (searchHandle.returnHighlightOffsets)
                    {
                        // Offsets are computed against the configured summary size.
                        ArrayList<Integer> offSets =
                            HighlightOffsets.getHighlightOffsets(rs.getHighlightStartIndexes(), rs.getHighlightEndIndexes(), searchHandle.summarySize);
                        qr.setHighlightOffsets(offSets);
                    }
                    results.add(qr);
                }
            }            
        }

        return results;
    }

    private void logScalarSearchResults(long searchDuration, int threadCount, long readDur)
    {
        // The summary line is built only when summary tracing is on. Otherwise the result states
        // are not walked at all.
        if (logger.isSummaryTraceEnabled())
        {
            StringBuffer buf = new StringBuffer();
            long searchTime = 0L;
            long resultsReturned = 0L;
            StringBuffer searchedIndexes = new StringBuffer("");

            Iterator<Id> iter = resultsCollected.keySet().iterator();
            while(iter.hasNext())
            {
                ResultSetState state = resultsCollected.get(iter.next());
                searchedIndexes.append(state.toString());
                searchTime += state.getSearchDuration(); 
                resultsReturned += state.getResultsReturned(); 
            }

            buf.append("CSS Scalar Search Summary : ");
            buf.append("SearchCriteria = ");
            buf.append("\"" + searchHandle.searchString + "\"");
            buf.append(" TotalResultsReturned = ");
            buf.append(resultsReturned);
            buf.append(" SearchDuration = ");
            buf.append(searchDuration + " ms");
            buf.append(" ReturnSummary = ");
            buf.append(searchHandle.returnSummary ? "true" : "false");
            buf.append(" ReturnRank = ");
            buf.append(searchHandle.returnScore ? "true" : "false");
            buf.append(" OrderByRank = ");
            buf.append(searchHandle.orderByScore ? "true" : "false");
            buf.append(" ReturnHighlightOffsets = ");
            buf.append(searchHandle.returnHighlightOffsets ? "true" : "false");
            buf.append(" StreamingOn = ");
            buf.append(searchHandle.useStreaming ? "true" : "false");
            buf.append(" ThreadCount = ");
            buf.append(threadCount);
            buf.append(" ReadDuration = ");
            buf.append(readDur + " ms");
            buf.append(" ThreadWaitDuration = ");
            buf.append(threadWaitDuration + " ms");
            buf.append(" SearchTime = ");
            buf.append(searchTime + " ms");
            buf.append(" IndexCount = ");
            buf.append(resultsCollected.size());
            buf.append(" SearchedIndexes = ");
            buf.append(searchedIndexes);
            
            logger.traceSummary(buf);
        }
    }

    /**
     * A close failure is logged and the loop continues, so the remaining result sets are still
     * closed.
     */
    private void closeResultSet()
    {
        Iterator<Id> iter = resultsCollected.keySet().iterator();
        while(iter.hasNext())
        {
            ResultSetState rsState = resultsCollected.get(iter.next());
            CSEQueryResultSet rs = rsState.getResultSet();
            try
            {
                if (rs != null)
                {
                    rs.close();
                }
            }
            catch (IOException ioe)
            {
                // rs cannot be null here, because close is only called on a non-null result set.
                logger.error("A failure occurred attempting to close the result set "
                    + rs.getClass().getName(), ioe);
            }
        }        
    }
}
