/*
 * Resynchronizes one full text index with the engine's object table in two stages, driven by the
 * stage field. Stage 1 pages through every entry in the search collection and checks each batch of
 * ids against the object table. It submits a delete request for each entry that has no matching
 * row. Stage 2 reuses the inherited row fetch with extra date columns, filters the rows through
 * skipResult, uses scalar queries to find which ids are already indexed, and hands the rest to
 * insertIndexRequests. isComplete advances the stage and can end the job early; write and read
 * persist the stage and the resync date.
 */
package com.fentanix.engine.cbr.indexjob;

import com.fentanix.api.constants.CBRSearchType;
import com.fentanix.api.constants.IndexingStatus;
import com.fentanix.api.property.Properties;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.core.EngineObjectImpl;
import com.fentanix.apiimpl.smm.PerformanceTimer;
import com.fentanix.apiimpl.util.BinaryInputStream;
import com.fentanix.apiimpl.util.BinaryOutputStream;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.engine.cbr.CBRConfiguration;
import com.fentanix.engine.cbr.CBRIndexer;
import com.fentanix.engine.cbr.CBRScalarQueryItem;
import com.fentanix.engine.cbr.CBRScalarQueryResult;
import com.fentanix.engine.cbr.spi.CSEIndexAreaCache;
import com.fentanix.engine.cbr.spi.CSEIndexRequester;
import com.fentanix.engine.cbr.spi.CSEManager;
import com.fentanix.engine.cbr.spi.CSSCBRScalarQueryImpl;
import com.fentanix.engine.cbr.spi.CSSSearchHandle;
import com.fentanix.engine.cbr.spi.ResultSetState;
import com.fentanix.engine.cbr.spi.TextSearchIndexData;
import com.fentanix.engine.cbrspi.CSECollection;
import com.fentanix.engine.cbrspi.CSEQueryResultSet;
import com.fentanix.engine.dbpersist.DBContext;
import com.fentanix.engine.dbpersist.DBInBindingList;
import com.fentanix.engine.dbpersist.DBResult;
import com.fentanix.engine.dbpersist.DBStatementList;
import com.fentanix.engine.dbpersist.DBStatementSelect;
import com.fentanix.engine.metadatacache.ObjectStoreCache;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class IndexJobIndexToResync extends IndexJobIndexToReindex
{
    /**
     * When null, stage 2 treats every eligible row that is missing from the index as a create;
     * when set, rows last modified before it are skipped. Serialized as epoch milliseconds, with 0
     * standing for null.
     */
    private Date resyncDate = null;
    /**
     * Ids of rows modified on or after resyncDate. The set exists only when resyncDate is set;
     * skipResult fills it and isResyncCreate reads it, so these ids are resubmitted even when the
     * index already holds them.
     */
    private HashSet<Id> resyncUpdateSet = null;
    /**
     * Set at the start of each stage 2 pass from CBRMaxScalarList (default 1000); it caps how many
     * ids go into one scalar query.
     */
    private int maxCSEScalarList = 0;
    /**
     * 1 deletes orphaned index entries, 2 inserts missing rows, and any value above 2 means the
     * job is done; persisted by write so a restarted job resumes at the same stage.
     */
    private int stage = 1;

    /**
     * Constructor for resynching a single index hierarchy
     */
    public IndexJobIndexToResync(CBRIndexer indexer,
                               CBRIndexer.CBREngineType cbrEngineType,
                               Id indexAreaId,
                               Id indexId,
                               Id baseClassId,
                               Date resyncDate)
    {
        // These fields must be set before init, because init and buildQueryData read baseClassId,
        // indexId and resyncDate.
        this.cbrEngineType = cbrEngineType;
        this.indexAreaId = indexAreaId;
        this.indexId = indexId;
        this.baseClassId = baseClassId;
        this.resyncDate = resyncDate;
        init(indexer);
    }

    /**
     * Default constructor for deserialization
     */
    private IndexJobIndexToResync()
    {
    }

    /*
     * Secondary constructor used by subclasses
     */
    protected IndexJobIndexToResync(int stage, Date resyncDate)
    {
        // Sets only the stage and date and does not call init, so the subclass must provide the
        // indexer-dependent setup itself.
        this.stage = stage;
        this.resyncDate = resyncDate;
    }

    /**
     * Shared by the public constructor and the static read, so a deserialized job rebuilds its
     * query data from the restored resyncDate.
     */
    private void init(CBRIndexer indexer)
    {
        init(indexer, baseClassId);
        indexJobLogInfo = "Index job resync index " + indexId + ": ";
        buildQueryData(true, resyncDate);
    }

    /* (non-Javadoc)
     * @see com.fentanix.engine.cbr.indexjob.IndexJobIndexToReindex#generateIndexRequests()
     */
    @Override
    public boolean generateIndexRequests()
    {
        // isComplete can change the stage as a side effect, so this check also moves the job from
        // stage 1 to stage 2 once the inherited completion check passes.
        if (!isComplete())
        {
            // If the indexer refuses to run now, nothing is done on this call and the caller gets
            // the current completion state so it can try again later.
            if (indexer.canRunJobNow(indexJobLogInfo))
            {
                if (stage == 1)
                {
                    generateStage1IndexRequests();
                }
                else
                {
                    generateStage2IndexRequests();
                }
            }
        }
        // Evaluated again so that stage changes caused by the work just done, or a switch to
        // REPLACING, show up in the return value.
        return isComplete();
    }

    /*
     * Generate delete index requests in stage 1 (full text index entries without a corresponding Content Engine row)
     */
    private void generateStage1IndexRequests()
    {
        Id objectStoreId = indexer.getObjectStoreId();
        ObjectStoreCache osc = ObjectStoreCache.getObjectStoreCache(objectStoreId);
        // The collection is used only for its object count, which sizes the result pages and lets
        // an empty index skip stage 1.
        CSECollection cseCollection = CSEManager.getCollection(CSEIndexAreaCache.pickSearchServer(indexId, osc, new ArrayList<>(0)),
                                                               objectStoreId, indexId);
        long indexObjectCount = cseCollection.getNumberOfObjects();
        // An empty index cannot hold orphaned entries, so the stage is advanced here without
        // running a query.
        if (indexObjectCount == 0)
        {
            // No objects to process so move onto the next stage
            stage++;
            return;
        }
        CSEQueryResultSet rs = null;
        try
        {
            // The page size is the smaller of the index count and CBRMaxPageResyncResults; for
            // example, 2500 entries with the default 1,000,000 gives one page of 2500 followed by
            // an empty page, which ends the loop.
            int maxCSEResultPage = ConfigValueLookup.getValueAsInt("CBRMaxPageResyncResults", 1000000);
            int cseResultSetSize = (int) Math.min(indexObjectCount, maxCSEResultPage);
            // maxJDBCBatchSize caps the delete requests per transaction, and maxObjectIdBindings
            // caps the ids in each IN query against the object table.
            int maxJDBCBatchSize = ConfigValueLookup.getValueAsInt("CBRMaxJDBCBatchSize", 500);
            int maxObjectIdBindings = ConfigValueLookup.getValueAsInt("CBRMaxInBindings", 50);
            rs = runFetchAllQuery(osc, objectStoreId);
            if (rs != null)
            {
                // Each pass takes one page from the open result set; the loop ends only when a
                // page comes back empty.
                for(;;)
                {
                    ArrayList<Id> indexEntries = getIndexEntries(rs, osc, objectStoreId, cseResultSetSize);
                    if (indexEntries.size() == 0)
                    {
                        // All done with the CSS result set
                        break;
                    }
                    int nSubmitted = submitStage1DeleteRequests(indexEntries,
                                                               objectStoreId,
                                                               maxJDBCBatchSize,
                                                               maxObjectIdBindings);
                    indexer.addAndLogCountSubmitted(indexJobLogInfo, nSubmitted, false);
                }
            }
            // Cleared even when the query returned null, so stage 1 makes a single pass and the
            // inherited completion check can let isComplete move on to stage 2.
            hasMoreResults = false; 
        }
        finally 
        {
            // The close failure is only logged, so an exception thrown by the loop above is not
            // replaced by one from close.
            try 
            {
                if (rs != null)
                {
                    rs.close(); 
                }
            }
            catch (IOException ioe) 
            {
                logger.error(indexJobLogInfo + "A failure occurred attempting to close the result set " + rs.getClass().getName(), ioe);
            }
        }
    }

    /*
     * Run a query to get all index entries for a full text index hierarchy
     */
    private CSEQueryResultSet runFetchAllQuery(ObjectStoreCache osc, Id objectStoreId)
    {
        if (logger.isModerateTraceEnabled())
        {
            logger.traceModerate(indexJobLogInfo + "Querying for all CSS index entries");
        }
        // The search runs against a single index, so the list holds only this index's data.
        List<TextSearchIndexData> listTsData = new ArrayList<TextSearchIndexData>(1);
        TextSearchIndexData tsData = CSEIndexAreaCache.getTextSearchIndexData(objectStoreId, indexId);
        listTsData.add(tsData);
        CSSSearchHandle searchHandle = new CSSSearchHandle(null,
                                                           objectStoreId,
                                                           false,
                                                           false,
                                                           false,
                                                           false,
                                                           true);
        // The server lookup must be built before executeSearch, which relies on it to reach the
        // index.
        searchHandle.buildSearchServerLookUp(osc, listTsData, false, null);
        ResultSetState rsState = searchHandle.executeSearch(CSSSearchHandle.SearchType.NORMAL,
                                                            tsData,
                                                            osc,
                                                            2000000000L,
                                                            false,
                                                            null,
                                                            2000000000,
                                                            0,
                                                            0L,
                                                            0,
                                                            null);
        // The caller, generateStage1IndexRequests, reads this result set page by page and closes
        // it.
        return rsState.getResultSet();
    }

    /*
     * Get a list of full text index entries up to cseResultSetSize in size.
     */
    private ArrayList<Id> getIndexEntries(CSEQueryResultSet rs,
                                         ObjectStoreCache osc,
                                         Id objectStoreId,
                                         int cseResultSetSize)
    {
        /* Retrieve Content Engine Search Engine (CSS) results for processing and create a new 
         * result set         */
        ArrayList<Id> indexEntries = new ArrayList<Id>(cseResultSetSize);

        // Stops at the page size or when the result set runs out, so a short page means the end is
        // near and an empty list means it has been reached.
        while (indexEntries.size() < cseResultSetSize)
        {
            if (rs.next())
            {
                Id indexEntry = rs.getQueriedObjectId();
                indexEntries.add(indexEntry);
            }
            else
            {
                break;
            }
        }

        if (logger.isSummaryTraceEnabled())
        {
            logger.traceSummary(indexJobLogInfo + "CSS result set size:" + indexEntries.size());
        }
        return indexEntries;
    }

    /*
     * Submit delete requests for Stage 1
     */    
    private int submitStage1DeleteRequests(ArrayList<Id> indexEntries,
                                          Id objectStoreId,
                                          int maxJDBCBatchSize,
                                          int maxObjectIdBindings)
    {
        // nEntry moves forward only after a batch has been completed, so a failed attempt retries
        // the same slice of entries.
        int countSubmitted = 0;
        int nEntry = 0;
        while (nEntry < indexEntries.size())
        {
            // The retry count starts again for every batch and is passed to
            // catchSubmitRequestsException.
            int retries = 0;
            // The loop can be left only by the break after a successful batch or by an exception
            // thrown out of catchSubmitRequestsException.
            for (;;)
            {
                if (logger.isDetailTraceEnabled() && (retries > 0))
                {
                    logger.traceDetail(indexJobLogInfo + "Retries=" + retries);
                }
                DBStatementList stmtList = null;
                try
                {
                    // Each attempt opens a fresh transaction and statement list, so nothing queued
                    // in a failed attempt carries over.
                    DBContext dbcon = indexer.beginBestTransaction(objectStoreId);
                    stmtList = new DBStatementList(dbcon);
                    CSEIndexRequester cbrIndexer = new CSEIndexRequester(stmtList);
                    ObjectStoreCache osc = ObjectStoreCache.getObjectStoreCache(objectStoreId);

                    int numObjects = 0;
                    int sizeBatch = 0;
                    // A working cursor, so that an exception part way through leaves nEntry at the
                    // start of the batch.
                    int nEntryTemp = nEntry;
                    // The cap counts queued deletes, not ids checked, and is tested only between
                    // sub-lists; with 50 bindings and a cap of 500, a batch at 480 deletes whose
                    // next 50 ids are all orphans ends at 530.
                    while ((nEntryTemp < indexEntries.size()) && (numObjects < maxJDBCBatchSize))
                    {
                        // The last sub-list may be short; for example, 120 entries with 50
                        // bindings are checked as 50, 50 and 20.
                        sizeBatch = Math.min(maxObjectIdBindings, indexEntries.size()-nEntryTemp);
                        List<Id> indexEntrySubList = indexEntries.subList(nEntryTemp, nEntryTemp+sizeBatch);
                        Collection<Id> objectIds = fetchEngineObjectIds(indexEntrySubList);
                        if (objectIds != null)
                        {
                            for (Id indexEntry : indexEntrySubList)
                            {
                                // An index entry whose id the object table query did not return
                                // counts as orphaned and is queued for deletion.
                                if (!objectIds.contains(indexEntry))
                                {
                                    if (logger.isDetailTraceEnabled())
                                    {
                                        logger.traceDetail(indexJobLogInfo + "Submitting orphaned CSS index entry:" + indexEntry + " for deletion.");
                                    }
                                    cbrIndexer.submitResyncDeleteRequest(osc,
                                                                   baseClassId,
                                                                   indexer.getIndexJobId(),
                                                                   indexId,
                                                                   indexEntry);
                                    numObjects++;
                                }
                            }
                        }
                        nEntryTemp += sizeBatch;
                    }
                    // Hands the queued requests and the statement list to completeSubmitRequests
                    // before the batch is counted and the cursor advanced.
                    completeSubmitRequests(numObjects, cbrIndexer, stmtList, null);
                    countSubmitted += numObjects;
                    nEntry = nEntryTemp;
                    break;
                } 
                catch (Throwable e)
                {
                    // Any Throwable, errors included, goes to the shared handler together with the
                    // statement list and retry count.
                    catchSubmitRequestsException(e, stmtList, null, retries);
                }
                retries++;
            }
        } 
        return countSubmitted;
    }

    /*
     * Generate insert requests in stage 2 for Content Engine rows without a corresponding 
     * full text index entry.
     */
    private void generateStage2IndexRequests()
    {
        int maxJDBCBatchSize = ConfigValueLookup.getValueAsInt("CBRMaxJDBCBatchSize", 500);
        maxCSEScalarList = ConfigValueLookup.getValueAsInt("CBRMaxScalarList", 1000);

        // Fetches enough rows to cover the larger of the two limits; with the defaults of 1000 and
        // 500, it fetches 1000 rows.
        fetchEngineObjects(Math.max(maxCSEScalarList, maxJDBCBatchSize));
        // Must run before insertIndexRequests, because it removes the already indexed creates from
        // the engine id set that the inserts are built from.
        getQueryResultsForResync();
        int nSubmitted = insertIndexRequests();
        indexer.addAndLogCountSubmitted(indexJobLogInfo, nSubmitted, true);
    }

    /*
     * Find the ObjectIds in the list of IndexEntries that still exist in the Content Engine database.
     */
    private LinkedHashSet<Id> fetchEngineObjectIds(List<Id> indexEntries)
    {
        DBInBindingList inBindings = new DBInBindingList();
        inBindings.addAll(indexEntries);
        // One placeholder per id; for example, three ids give "object_id IN (?, ?, ?)", bound in
        // list order from inBindings.
        StringBuilder whereClause = new StringBuilder("object_id IN (?");
        for (int i = 1; i < indexEntries.size(); i++)
        {
            whereClause.append(", ?");
        }
        whereClause.append(")");
        // Sized to the batch with a load factor of 1.0, because the query can return at most one
        // id per binding.
        LinkedHashSet<Id> objectIds = new LinkedHashSet<Id>(indexEntries.size(), 1.0f);
        runFetchObjectIdsQuery(objectIds, inBindings, whereClause.toString());
        return objectIds;
    }
    
    /* (non-Javadoc)
     * @see com.fentanix.engine.cbr.indexjob.IndexJobIndexToReindex#fetchEngineObjects(int)
     */
    @Override
    protected void fetchEngineObjects(int maxQueryRows)
    {
        // A new set for each fetch, so update marks from an earlier page do not leak into this
        // one; it stays null when there is no resync date.
        if (resyncDate != null)
        {
            resyncUpdateSet = new HashSet<Id>();
        }
        super.fetchEngineObjects(maxQueryRows);
    }

    /* (non-Javadoc)
     * @see com.fentanix.engine.cbr.indexjob.IndexJobIndexToReindex#addToSelectList(com.fentanix.engine.dbpersist.DBStatementSelect)
     */
    @Override
    protected void addToSelectList(DBStatementSelect stmt)
    {
        super.addToSelectList(stmt);
        // create_date is always selected, and modify_date only when a resync date is set; the
        // check methods read these dates only in stage 2.
        stmt.addToSelectList("create_date");
        if (resyncDate != null)
        {
            stmt.addToSelectList("modify_date");
        }
    }

    /* (non-Javadoc)
     * @see com.fentanix.engine.cbr.indexjob.IndexJobBaseClassInfo#skipFetchEngineObjectsResult(com.fentanix.apiimpl.core.EngineObjectImpl)
     */
    @Override
    protected boolean skipFetchEngineObjectsResult(EngineObjectImpl eo)
    {
        Properties eoProps = eo.getProperties();
        // The date properties are read only when the check methods allow it, so stage 1 passes
        // null dates and skipResult uses only the inherited checks.
        return skipResult(eo.getObjectId(),
                          eoProps.getInteger32Value("CmIndexingFailureCode"),
                          eoProps.getIdValue("IndexationId"),
                          checkDateCreated() ? eoProps.getDateTimeValue("DateCreated") : null,
                          checkDateLastModified() ? eoProps.getDateTimeValue("DateLastModified") : null);
    }

    /* (non-Javadoc)
     * @see com.fentanix.engine.cbr.indexjob.IndexJobBaseClassInfo#skipFetchObjectIdsResult(com.fentanix.engine.dbpersist.DBResult)
     */
    @Override
    protected boolean skipFetchObjectIdsResult(DBResult res)
    {
        // Reads the columns by position: id, failure code and indexation id, then create and
        // modify dates at 3 and 4, which are read only when the check methods allow it.
        return skipResult(res.getId(0),
                          res.getInteger(1),
                          res.getId(2),
                          checkDateCreated() ? res.getDate(3) : null,
                          checkDateLastModified() ? res.getDate(4) : null);
    }

    /**
     * Check if a result should be skipped (i.e. not queried against CSS).
     */
    private boolean skipResult(Id objectId, Integer indexFailureCode, Id indexationId,
                               Date dateCreated, Date dateLastModified)
    {
        // In stage 2, rows indexed under a different index are skipped before the inherited checks
        // run; stage 1 does not apply this test.
        if (stage == 2)
        {
            if (!indexId.equals(indexationId))
            {
                if (logger.isDetailTraceEnabled())
                {
                    logger.traceDetail(indexJobLogInfo + "Not resynching object (" + objectId + ") with different indexation id");
                }
                return true;
            }
        }
        // The inherited skip rules apply in both stages, including when deciding which object
        // table rows count as present during stage 1.
        if (super.skipResult(objectId, indexFailureCode, indexationId))
        {
            return true;
        }
        if (stage == 2)
        {
            // Objects created after the index job itself are left out of the resync.
            if ((dateCreated != null) && dateCreated.after(indexer.getIndexJobDateCreated()))
            {
                // Don't resync item created after this index job
                return true;
            }
            // Rows that reach this point are kept unless they were last modified before
            // resyncDate. With no resync date, or a creation after it, the row is a plain create;
            // a later distinct modification adds it to the update set; and a row created before
            // the date and never modified is kept as a create.
            if (resyncDate == null)
            {
                if (logger.isDetailTraceEnabled())
                {
                    logger.traceDetail(indexJobLogInfo + "Resynching object (" + objectId + ") missing from the full text index.");
                }
            }
            else if ((dateCreated != null) && dateCreated.after(resyncDate))
            {
                if (logger.isDetailTraceEnabled())
                {
                    logger.traceDetail(indexJobLogInfo + "Resynching object (" + objectId + ") missing from the full text index.");
                }
            }
            else if ((dateLastModified != null) && !dateLastModified.equals(dateCreated))
            {
                // The comparison is strict, so a row modified exactly at resyncDate is resynced as
                // an update.
                if (resyncDate.after(dateLastModified))
                {
                    if (logger.isDetailTraceEnabled())
                    {
                        logger.traceDetail(indexJobLogInfo + "Not resynching object (" + objectId + ") modified before the resync modification date.");
                    }
                    return true;
                }
                else
                {
                    if (logger.isDetailTraceEnabled())
                    {
                        logger.traceDetail(indexJobLogInfo + "Resynching object (" + objectId + ") modified after the resync modification date.");
                    }
                    // Marking the id keeps it in the engine set after the scalar query, even if
                    // the index already has it, so it is resubmitted.
                    resyncUpdateSet.add(objectId);
                }
            }
        }
        return false;
    }

    /*
     * Get the ObjectIds in the engine rows but not in the full text index (i.e. missing).
     */
    private void getQueryResultsForResync()
    {
        // The method returns nothing; its whole effect is the removeAll applied to the set
        // returned by getEngineObjectIds.
        Set<Id> objectIds = getEngineObjectIds();
        ArrayList<Id> scalarQueryResults = new ArrayList<Id>(objectIds.size());
        Iterator<Id> iterObjectIds = objectIds.iterator();
        while (iterObjectIds.hasNext())
        {
            // The ids are queried in chunks of maxCSEScalarList; for example, 2300 ids with a
            // limit of 1000 run three queries of 1000, 1000 and 300.
            ArrayList<CBRScalarQueryItem> queryItems = new ArrayList<CBRScalarQueryItem>(objectIds.size());
            while (iterObjectIds.hasNext() && (queryItems.size() < maxCSEScalarList))
            {
                queryItems.add(new CBRScalarQueryItem(iterObjectIds.next(), indexId));
            }
            // A new scalar query is obtained and prepared for a match-all search for each chunk,
            // against this job's object store.
            CSSCBRScalarQueryImpl cbrScalarQuery = (CSSCBRScalarQueryImpl) CBRConfiguration.getCBRScalarQuery(CBRSearchType.TEXT_SEARCH);
            cbrScalarQuery.prepareMatchAllSearch(ObjectStoreCache.getObjectStoreCache(indexer.getObjectStoreId()));
            PerformanceTimer perfTimer = null;
            if (logger.isDetailTraceEnabled())
            {
                perfTimer = new PerformanceTimer(true);
            }
            ArrayList<CBRScalarQueryResult> results = cbrScalarQuery.executeScalar(queryItems);
            if (logger.isDetailTraceEnabled())
            {
                logger.traceDetail(indexJobLogInfo + "Scalar execution time = "
                                   + String.format("%.3f", perfTimer.getElapsedTime(true))
                                   + " milliseconds, Items searched = " + queryItems.size()
                                   + ", CBR Hits = " + results.size());
            }
            // Each hit is an id the index already holds; it is queued for removal unless it is
            // marked as an update, so modified objects stay in the set and are resubmitted.
            for (CBRScalarQueryResult result: results)
            {
                Id objectId = result.getObjectId();
                if (isResyncCreate(objectId))
                {
                    scalarQueryResults.add(objectId);
                }
            }
        }
        objectIds.removeAll(scalarQueryResults);
    }

    private boolean checkDateCreated()
    {
        // Creation dates matter only for the stage 2 decisions in skipResult.
        return (stage == 2);
    }

    private boolean checkDateLastModified()
    {
        // Modification dates are read only in stage 2, and only when a resync date can be compared
        // against them.
        if ((stage == 2) && (resyncDate != null))
        {
            return true;
        }
        return false;
    }

    /* (non-Javadoc)
     * @see com.fentanix.engine.cbr.indexjob.IndexJobBaseClassInfo#isResyncCreate(com.fentanix.api.util.Id)
     */
    @Override
    protected boolean isResyncCreate(Id objectId)
    {
        // With no update set, every hit counts as a create and is removed from the insert
        // candidates.
        return ((resyncUpdateSet == null) || !resyncUpdateSet.contains(objectId));
    }
    
    /* (non-Javadoc)
     * @see com.fentanix.engine.cbr.indexjob.IndexJobIndexToReindex#isComplete()
     */
    @Override
    public boolean isComplete()
    {
        // Calling this method changes state: each time the inherited check reports complete, the
        // stage moves up by one, until it reaches 3.
        if ((stage < 3) && super.isComplete())
        {
            stage++;
            if (stage == 2)
            {
                // Reset so that stage 2 processes query results instead of inheriting the
                // exhausted state from stage 1.
                hasMoreResults = true;   // Reset so we can process query results
            }
        }
        if (stage < 3)
        {
            IndexingStatus indexingStatus = CSEIndexAreaCache.getTextSearchIndex(indexer.getObjectStoreId(), indexId).get_IndexingStatus();
            // If the index is being replaced, the job jumps straight to done and its remaining
            // stages are abandoned.
            if (indexingStatus == IndexingStatus.REPLACING)
            {
                stage = 3;
            }
        }
        return (stage > 2);
    }
    
    /* (non-Javadoc)
     * @see com.fentanix.engine.cbr.indexjob.IndexJobIndexToReindex#deleteOldIndexes()
     */
    @Override
    protected boolean deleteOldIndexes()
    {
        // A resync never deletes old indexes.
        return false;
    }

    /* (non-Javadoc)
     * @see com.fentanix.engine.cbr.indexjob.IndexJobIndexToReindex#addIndexesToDelete(java.util.ArrayList)
     */
    @Override
    public void addIndexesToDelete(ArrayList<IndexJobIndexToReindex> indexesToDelete)
    {
        // Left empty, so a resync job adds nothing to the list of indexes to delete.
        return;
    }
    
    /**
     * 
     * @return Date of the resync
     */
    public Date getResyncDate()
    {
        return resyncDate;
    }
    
    /* (non-Javadoc)
     * @see com.fentanix.engine.cbr.indexjob.IndexJobIndexToReindex#write(com.fentanix.apiimpl.util.BinaryOutputStream)
     */
    @Override
    public void write(BinaryOutputStream tos) throws IOException
    {
        // The field order must match read: the inherited fields, then stage as an int, then the
        // date as a long, with 0 for null.
        super.write(tos);
        tos.writeInt(stage);
        tos.writeLong( (resyncDate != null) ? resyncDate.getTime() : 0 );
    }
    
    /**
     * Deserialize the job item and set any transient values that need to be set/reset 
     * @param indexer CBRIndexer of the deserializing caller
     * @param tis IndexJobIndexToResync binary stream
     * @return IndexJobIndexToResync object
     * @throws IOException on a read exception
     * @throws ClassNotFoundException if an object read from stream can't be found
     */
    public static IndexJobIndexToResync read(CBRIndexer indexer, BinaryInputStream tis) throws IOException, ClassNotFoundException
    {
        // Uses the private constructor, then restores the fields, then calls init so the query
        // data is rebuilt with the restored resync date and the new indexer.
        IndexJobIndexToResync itr = new IndexJobIndexToResync();
        itr.read(tis);
        itr.init(indexer);
        return itr;
    }
    
    /* (non-Javadoc)
     * @see com.fentanix.engine.cbr.indexjob.IndexJobBaseClassInfo#read(com.fentanix.apiimpl.util.BinaryInputStream)
     */
    @Override
    protected void read(BinaryInputStream tis) throws IOException, ClassNotFoundException
    {
        super.read(tis);
        stage = tis.readInt();
        long time = tis.readLong();
        // A stored value of 0 or less leaves resyncDate null, which is the value write emits for a
        // null date.
        if (time > 0)
        {
            resyncDate = new Date(time);
        }
    }

}
