/*
 * Runs ad hoc searches against one object store or a merged scope of several stores, and turns the
 * database rows into either engine objects or repository rows, paged by continuation strings. The
 * static entry points parse the query, work out top N and the page size, create an instance per
 * store and call doSearch. A merged scope runs one background task per store in parallel and
 * merges their responses in order-by order. doSearch builds the SQL through an AdHocStatement,
 * picks content-first or database-first for content searches, fills a page through doSearchPage
 * and can count results ahead. The instance fields hold per-search state (start time,
 * partial-result flags, result counts, DB-first statistics) that these methods share, and each
 * instance created here serves a single doSearch call.
 */
package com.fentanix.engine.retrieve;

import com.fentanix.api.collection.IndependentObjectSet;
import com.fentanix.api.collection.Integer32List;
import com.fentanix.api.collection.RepositoryRowSet;
import com.fentanix.api.constants.CBRSearchType;
import com.fentanix.api.constants.DatabaseType;
import com.fentanix.api.constants.MergeMode;
import com.fentanix.api.core.Connection;
import com.fentanix.api.core.Domain;
import com.fentanix.api.core.Factory;
import com.fentanix.api.core.ObjectReference;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.property.Property;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.query.RepositoryRow;
import com.fentanix.api.query.StoredSearch;
import com.fentanix.api.util.Id;
import com.fentanix.api.util.UserContext;
import com.fentanix.apiimpl.collection.AbstractEngineSet;
import com.fentanix.apiimpl.collection.Paging;
import com.fentanix.apiimpl.collection.RepositoryRowCollectionImpl;
import com.fentanix.apiimpl.constants.Constants;
import com.fentanix.apiimpl.constants.SearchMode;
import com.fentanix.apiimpl.core.EngineObjectImpl;
import com.fentanix.apiimpl.core.GlobalIdentity;
import com.fentanix.apiimpl.core.RepositoryIdentity;
import com.fentanix.apiimpl.core.SubSetImpl;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.perflog.Perflog;
import com.fentanix.apiimpl.property.PropertyImpl;
import com.fentanix.apiimpl.query.MergedScope;
import com.fentanix.apiimpl.query.ObjectStoreScope;
import com.fentanix.apiimpl.query.RepositoryRowImpl;
import com.fentanix.apiimpl.query.RepositoryRowProperties;
import com.fentanix.apiimpl.query.RepositorySearch;
import com.fentanix.apiimpl.query.RepositoryStoredSearch;
import com.fentanix.apiimpl.query.SearchScope;
import com.fentanix.apiimpl.query.parser.DaphneQuery;
import com.fentanix.apiimpl.query.parser.ParseException;
import com.fentanix.apiimpl.query.parser.QueryParser;
import com.fentanix.apiimpl.smm.PCH;
import com.fentanix.apiimpl.smm.PerformanceTimer;
import com.fentanix.apiimpl.transport.SearchRequest;
import com.fentanix.apiimpl.transport.SearchResponse;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.cbr.CBRConfiguration;
import com.fentanix.engine.cbr.CBREngineQuery;
import com.fentanix.engine.cbr.CBRScalarQuery;
import com.fentanix.engine.cbr.CBRScalarQueryItem;
import com.fentanix.engine.cbr.CBRScalarQueryResult;
import com.fentanix.engine.cbr.spi.HighlightOffsets;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.context.ServerCallContext;
import com.fentanix.engine.dbpersist.DBContext;
import com.fentanix.engine.dbpersist.DBResult;
import com.fentanix.engine.dbpersist.DBStatement;
import com.fentanix.engine.dbpersist.DBStatementBase;
import com.fentanix.engine.dbpersist.DatabaseModel;
import com.fentanix.engine.gcd.GCDAttributeId;
import com.fentanix.engine.gcd.GCDHelper;
import com.fentanix.engine.gcd.GCDObject;
import com.fentanix.engine.gcd.ServerConfigHelper;
import com.fentanix.engine.metadatacache.ClassInfo;
import com.fentanix.engine.metadatacache.MetadataCacheBase;
import com.fentanix.engine.metadatacache.MetadataMergedScopeCache;
import com.fentanix.engine.metadatacache.ObjectStoreCache;
import com.fentanix.engine.metadatacache.PropertyInfo;
import com.fentanix.engine.tasks.TaskManager;
import com.fentanix.engine.tasks.WorkerBackgroundTask;
import com.fentanix.engine.util.Logger;
import com.fentanix.engine.util.Semaphore;
import com.fentanix.engine.util.StoredSearchQuery;
import com.fentanix.pch.Event;
import com.fentanix.pch.Meter;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Each instance created in this class serves one doSearch call. Afterwards the static callers read
 * its flags and its adHocStmt to build the final response and continuation.
 */
public class AdHocClassRetriever {

	private static Logger logger = Logger.getLogger(AdHocClassRetriever.class, SubSystem.Search);

    private static Perflog perfLogger = Perflog.Instance();

    // When the search specifies no count, we need a big enough number here so we don't skip results, but not
    //   so big that when added to another number, causes an overflow.
    public final static int BigNum = 2000000000;

	/**
	 * Column names of the CBR temporary table built by createCBRTempTable. getSearchResponse reads
	 * seqnum, index_id and continue_from from result rows, and loadObject reads highlight_blob to
	 * fill highlight offsets.
	 */
	public static final String SeqNumCol = "seqnum";
	public static final String IndexationIdCol = "index_id";
	public static final String ContinueFromCol = "continue_from";
	public static final String highlightOffsetsCol = "highlight_blob";

    /**
     * A continuation that starts with these two characters carries an exception code key instead
     * of a position. setSearchContinuation writes "!!" plus the key, and executeSearch and
     * executeSearchPage throw that exception when a client continues from it.
     */
    private static final String ContinueExceptionPrefix = "!!";

    // System property to check if timeout should be checked during result processing
    private static final boolean checkTimeoutDuringResultProcessing = ConfigValueLookup.getValueAsBoolean("com.fentanix.engine.CheckTimeoutDuringResultProcessing", true);

    // System property to check if partial results should be returned if ad-hoc query timeout is exceeded
    private static final boolean returnPartialResultsDuringTimeout = ConfigValueLookup.getValueAsBoolean("com.fentanix.engine.ReturnPartialResultsDuringTimeout", true);

    // If an ad hoc search takes longer than this time (in milliseconds), it is logged as a long running search
    private static final int longRunningSearchTraceTime = ConfigValueLookup.getValueAsInt("com.fentanix.engine.LongRunningSearchTraceTime", 10 * 1000);

    /**
     * Hard ceiling for the scalar batch size and for the page sizes that the DB-first row
     * estimates multiply. Keeping maxRecsToReturn at or below it keeps maxRecsToReturn * 1200
     * inside int range (1,000,000 * 1200 = 1,200,000,000).
     */
    private static final int MaxScalarQuerySize = 1000000;

    /**
     * Number of DB-first candidate rows sent to one scalar CBR query. It is read once in the
     * static block below and is never above MaxScalarQuerySize.
     */
    private static int scalarCBRQueryBatchSize;

    /**
     * Upper bound on the DB rows fetched per DB-first round when the hit ratio is low or unknown.
     * The static block keeps it at 100 or more.
     */
    private static int MaxDBFirstTopNPassedToDB;

	static {
        // Example: a configured batch size of 5,000,000 is cut to 1,000,000, and a configured
        // DB-first limit of 50 is raised to 100.
        scalarCBRQueryBatchSize = ConfigValueLookup.getValueAsInt("com.fentanix.engine.ScalarCBRQueryBatchSize", 1000);
        if (scalarCBRQueryBatchSize > MaxScalarQuerySize)
            scalarCBRQueryBatchSize = MaxScalarQuerySize;
        MaxDBFirstTopNPassedToDB = ConfigValueLookup.getValueAsInt("com.fentanix.engine.MaxDBFirstTopNPassedToDB", 1000);
        if (MaxDBFirstTopNPassedToDB < 100)
            MaxDBFirstTopNPassedToDB = 100;
	}

	// these come from the constructor args:
    private DBContext dbContext = null;
    private ObjectStoreCache objStoreCache = null;
    private MetadataCacheBase metaCache = null;
    private Connection connection = null;
    /**
     * Started in the constructor. getTimeRemaining measures against it, so the search timeout
     * covers everything since construction, including extra rounds of doSearchPage and counting
     * ahead.
     */
    private PerformanceTimer startTimer = null;
    /**
     * True while doSearch has switched the session optimizer setting off. doSearch's finally block
     * switches it back and clears the flag.
     */
    private boolean oracleOptimized = false;
    /**
     * Looked up in doSearch when PCH.isRunning, and recorded once per fetched row in loadObject.
     */
    private Event pchAdHocQueryResultRowsEvent = null;
    /**
     * Set when a content query reached its full-text row limit. doSearchPage collects it across
     * rounds, setContinueWith clears it when a continuation is produced, and the static callers
     * turn it into an error or a "!!" continuation.
     */
    private boolean contentFullTextRowLimitExceeded = false;

    /**
     * Created by createDBFirstCBRQuery. It holds the DB-first query shape and the running numHits
     * and numSearched counts from which the hit ratio per thousand rows is derived.
     */
    private CBRDBFirstQuery cbrDBFirstQuery = null;
    private boolean cbrDBFirst = false;

    // members for handling result count:
    private int resultCountFound = 0;
    /**
     * resultCountLimit is the configured count, and effectiveResultCountLimit is that count capped
     * by topN. For example, a limit of 5000 with topN 1200 gives 1200.
     */
    private int resultCountLimit = 0;
    private int effectiveResultCountLimit = 0;
    private boolean doResultCount = false;
    /**
     * Position where the counting remainder of getSearchResponse stopped. doResultCountSearch
     * continues counting from it.
     */
    private String lastContinueWith = null;
    /**
     * True while doResultCountSearch fetches pages only to count them. Timeouts then set
     * foundPartialCount instead of failing the search.
     */
    private boolean countingAhead = false;
    /**
     * foundPartialCount marks a count cut short by time, and foundPartialResults marks a page cut
     * short by a timeout. Once either is set, the row loops stop and the statement is not run
     * again.
     */
    private boolean foundPartialCount = false;
    private boolean foundPartialResults = false;
    /**
     * Set when the content row limit was hit while counting. setResultCountContinueWith then
     * reports the count as negative.
     */
    private boolean resultCountFullTextRowLimitExceeded = false;

    /**
     * Built anew by each doSearch. It holds the generated SQL, the parsed options and the
     * per-table state of the current search; mergeResponses also reads its order-by info and
     * recsAlreadyReturned.
     */
    protected AdHocStatement adHocStmt = null;

    // CBR query optimization modes
    public static final int CBR_NONE = -2;
    /**
     * CBR_NONE means no optimization option was given on the search. The other three are the
     * option and store-property values for content first, DB first and dynamic switching.
     */
    public static final int CBR_DB_FIRST = -1;
    public static final int CBR_CONTENT_FIRST = 0;
    public static final int CBR_DYNAMIC_SWITCHING = 1;
    
    /**
     * Clears the statement's built state and the row-limit flag before buildSQLStatement runs
     * again for the next continuation. doSearchPage, doSearchCBRDBFirst and doResultCountSearch
     * call it between rounds.
     */
    protected void reset() {
    	adHocStmt.reset();
    	contentFullTextRowLimitExceeded = false;
    }

    /**
     * Runs one store's part of a merged-scope search as a background task. The constructor copies
     * everything the search needs. execute creates a fresh AdHocClassRetriever, leaves the
     * response or failure in searchResp, exception and cr, and releases the shared semaphore so
     * executeSearch can collect the results.
     */
    protected static class SearchBackgroundTask extends WorkerBackgroundTask {

    	protected AdHocClassRetriever cr;
        private Semaphore semaphore;
        private DaphneQuery rootNode;
        private String searchString;
        private PropertyFilter filter;
        private boolean returnEngineObjects;
        private int pageSize;
        private int topN;
        private String continueFrom;
        private boolean continuable;
        private boolean mergedScopeRankOverrideRequired;
        private int objStoreIndex;
        private MetadataCacheBase metaCache;
        private ObjectStoreCache objStoreCache;
        private Locale userLocale = null;

        protected SearchResponse searchResp = null;
        protected Throwable exception = null;

        /**
         * The security context is taken from the calling thread's call context and handed to the
         * task, and the calling locale is kept so execute can apply it. The task is marked as not
         * started on behalf of the server.
         */
        protected SearchBackgroundTask(Semaphore semaphore, MetadataCacheBase metaCache, ObjectStoreCache objStoreCache,
        							   DaphneQuery rootNode, String searchString, PropertyFilter filter,
        							   boolean returnEngineObjects, int pageSize, int topN, String continueFrom,
        							   boolean continuable, boolean mergedScopeRankOverrideRequired,
        							   int objStoreIndex, Locale callingLocale) {
    		this.metaCache = metaCache;
    		this.objStoreCache = objStoreCache;
    		this.semaphore = semaphore;
    		this.rootNode = rootNode;
    		this.searchString = searchString;
    		this.filter = filter;
    		this.returnEngineObjects = returnEngineObjects;
    		this.pageSize = pageSize;
    		this.topN = topN;
    		this.continueFrom = continueFrom;
    		this.continuable = continuable;
    		this.mergedScopeRankOverrideRequired = mergedScopeRankOverrideRequired;
    		this.objStoreIndex = objStoreIndex;
    		userLocale = callingLocale;
            setSecurityContext(CallState.getCallContext().getSecurityContext());
            setBackgroundTaskStartedOnBehalfOfServer(false);
    	}

        @Override
        protected String getName(Id objStoreId, String objStoreName) {
            return "Search_" + objStoreName;
        }

        /**
         * Resets the outputs, then runs doSearch with multipleOSQuery and audit set to true. As a
         * result, repository rows keep the ids of unselected order-by columns for the merge, and
         * audit events are raised per required class.
         */
        @Override
        protected void execute(Id objStoreId, String objStoreName) {

        	CallState.getCallContext().setForceLoadMarkForDeleted(false);

            searchResp = null;
            exception = null;
            UserContext uc = UserContext.get();
            // The user context locale is switched to the caller's for the search and restored in
            // finally, whatever the outcome.
            Locale origLocale = uc.getLocale();
            try {
                cr = new AdHocClassRetriever(metaCache, objStoreCache, CallState.getCallContext().getConnection(),
                							 CallState.getCallContext().getDBContext(objStoreCache.getObjectStoreId()));
                uc.setLocale(userLocale);
                searchResp = cr.doSearch(rootNode, searchString, filter, returnEngineObjects, pageSize, topN,
                						 continueFrom, continuable, objStoreIndex, true, false, false, true,
                						 mergedScopeRankOverrideRequired, false);
            }
            catch (Throwable t) {
                // Every failure, including errors, is stored instead of thrown, so the release
                // below is still reached; executeSearch rethrows it on the calling thread.
                exception = t;
            }
            finally {
                uc.setLocale(origLocale);
            }
            // Each task releases once, after success or failure. Together with the releases for
            // skipped stores and for tasks that could not start, this brings the semaphore up from
            // its negative start.
            semaphore.release();
    	}

        @Override
        protected Logger getLogger() {
            return AdHocClassRetriever.logger;
        }
    }

	/**
	 * Entry point for a transported search request. The SQL comes straight from a RepositorySearch
	 * or is generated from a stored search. A merged scope runs one SearchBackgroundTask per store
	 * and merges the responses; a single store runs doSearch on this thread. Both paths end in
	 * setSearchContinuation, which may turn a timeout or full-text row limit into an exception or
	 * a "!!" continuation, and the trace marks searches over longRunningSearchTraceTime
	 * milliseconds.
	 */
	public static SearchResponse executeSearch (SearchRequest searchReq) {

		SearchResponse searchResp = null;

        String searchSql = null;
        PropertyFilter searchPF = null;

        // Any other search kind is rejected as a bad repository search.
        if (searchReq.getSearch() instanceof RepositorySearch) {
	        RepositorySearch search = (RepositorySearch) searchReq.getSearch();
	        searchSql = search.getSQL();
	        searchPF = search.getPropertyFilter();
        }
        else if (searchReq.getSearch() instanceof RepositoryStoredSearch) {
        	searchSql = generateStoredSearchQuery(searchReq);
        	RepositoryStoredSearch search = (RepositoryStoredSearch)searchReq.getSearch();
        	searchPF = search.getPropertyFilter();
        } 
        else
        	throw new EngineRuntimeException(ExceptionCode.RETRIEVE_BAD_REPOSITORY_SEARCH);

        PerformanceTimer perfTimer = new PerformanceTimer(true);

        if (logger.isSummaryTraceEnabled()) {
            logger.traceSummary("Search for: \"" + searchSql + "\" continue from: '" + searchReq.getContinueFrom() + "'");
        }

        ServerCallContext callContext = CallState.getCallContext();
	    Connection connection = callContext.getConnection();
	    SearchScope searchScope = searchReq.getSearchScope();

        boolean fullTextRowLimitExceeded = false;
        boolean foundPartialResultSet = false;

        // A continuation written earlier by setSearchContinuation ("!!" plus a code key) is not a
        // position. The stored exception is thrown now, so the client sees the timeout or
        // row-limit error on the call after the partial page.
        if (searchReq.getContinueFrom() != null && searchReq.getContinueFrom().startsWith(ContinueExceptionPrefix)) {
            ExceptionCode ec = ExceptionCode.getExceptionCode(searchReq.getContinueFrom().substring(ContinueExceptionPrefix.length()));
            throw new EngineRuntimeException(ec, null, ExceptionContext.DB_ERROR_ADDITIONAL_CONTEXT,
            								 DBContext.getAdditionalContext(null, null, searchSql));
        }

        // A null continueable flag counts as false. Continuable searches use the configured page
        // size for the requested maximum; other searches use BigNum, so the page never limits the
        // result and topN decides instead.
        boolean continuable = searchReq.getContinueable() != null && searchReq.getContinueable();

        int pageSize;
        if (continuable)
            pageSize = ServerConfigHelper.getQueryPageSize(searchReq.getMaxElements());
        else
            pageSize = BigNum;

        DBContext dbContext = null;
        DaphneQuery rootNode = null;
        int topN = 0;

        // Merged scope query?
        if (searchScope instanceof MergedScope) {

            // Merged-scope searches are refused inside a distributed transaction. They need at
            // least two component scopes, and each must be an ObjectStoreScope.
            if (callContext.isInDistributedTransaction())
                throw new EngineRuntimeException(ExceptionCode.RETRIEVE_MULTI_OBJECT_STORE_IN_TRAN);

            MergedScope scope = (MergedScope) searchScope;

            SearchScope ssAry[] = scope.getComponentScope();

            if (ssAry.length < 2)
                throw new EngineRuntimeException(ExceptionCode.RETRIEVE_NEED_MULTIPLE_OBJECT_STORES, ssAry.length);

            Id objectStoreIds[] = new Id[ssAry.length];
            for (int i = 0; i < ssAry.length; i++) {
            	// A store given by name is resolved to its id, because the merged-scope cache
            	// below is looked up by ids and merge mode.
            	if (ssAry[i] instanceof ObjectStoreScope) {
                    GlobalIdentity gi = ((ObjectStoreScope) ssAry[i]).getObjectStore();
                    if (gi.getObjectId() != null)
                    	objectStoreIds[i] = gi.getObjectId();
                    else
                    	objectStoreIds[i] = GCDHelper.getObjectStoreId(gi.getName());
            	}
            	else
            		throw new EngineRuntimeException(ExceptionCode.RETRIEVE_NOT_IMPLEMENTED);
            }

            // Using the the object store ids and merge mode, retrieve (or create) the meta cache
            MergeMode mergeMode = scope.getMergeMode();
            // The response and task arrays are indexed by the cache's store order. The
            // continuation segments and the objStoreIndex passed to each task follow that same
            // order.
            MetadataMergedScopeCache metaCache = MetadataMergedScopeCache.getMergedScopeCache(objectStoreIds, mergeMode);

            // Build an array of search responses - one for each object store in the merged scope
            SearchResponse[] searchRespAry = new SearchResponse[metaCache.getNumStores()];

            // Build an array of search background tasks so we can run the searches in parallel
            SearchBackgroundTask[] sbtAry = new SearchBackgroundTask[metaCache.getNumStores()];

            // Create a semaphore that will wait for all tasks to given back a result
            Semaphore semaphore = new Semaphore(0 - metaCache.getNumStores() + 1);

            // Extract the continuation information into a string per store.
            String[] continueFromAry = breakupContinueFrom(metaCache.getNumStores(), searchReq.getContinueFrom());

            // Check the case sensitivity and rank override settings of all object stores
            boolean isCaseSensitive = metaCache.getStore(0).isCaseSensitive();
            // Stores are only checked here, not refused: a continuable query over a mix of case
            // sensitivities is logged as a warning. The first store's case sensitivity is the one
            // mergeResponses uses.
            boolean mergedScopeRankOverrideRequired = false;
            for (int i = 0; i < metaCache.getNumStores(); i++) {
            	ObjectStoreCache osc = metaCache.getStore(i);
	        	if (osc.isCaseSensitive() != isCaseSensitive && continuable)
	        		logger.warn("Continuable queries across a mix of case sensitive and case insensitive object stores is not reliable: " + searchSql);
                GCDObject objectStore = GCDHelper.getObject(osc.getObjectStoreId());
                // A rank override setting of 2 on any store turns mergedScopeRankOverrideRequired
                // on for every task. validateCBROptimizedSearch checks this flag for merged
                // searches ordered by rank.
                int rankOverride = objectStore.getIntegerValue(GCDAttributeId.CBR_RANK_OVERRIDE, 0, 0);
                if (rankOverride == 2)
                	mergedScopeRankOverrideRequired = true;
            }
            AdHocClassRetriever cr = null;
            int firstValidResponse = -1;
            DatabaseType dbType = null;
            UserContext uc = UserContext.get();
            Locale ul = uc.getLocale();
            // Start all the searches (one on each object store)
            for (int i = 0; i < metaCache.getNumStores(); i++) {

            	// Each store parses the query with its own DBContext and computes its own topN.
            	// After the loop, rootNode and topN hold the last store's values, which the
            	// distinct check and mergeResponses use.
            	dbContext = callContext.getDBContext(metaCache.getStore(i).getObjectStoreId());

            	// Parse the query and determine the top N for each object store
            	rootNode = parseDaphneQuery(dbContext, searchSql);
            	topN = getTopN(rootNode, continuable, callContext);

                sbtAry[i] =
                	new SearchBackgroundTask(semaphore, metaCache, metaCache.getStore(i), rootNode, searchSql, searchPF,
                							 searchReq.getSearchMode() == SearchMode.OBJECTS, pageSize, topN,
                							 continueFromAry[i], continuable, mergedScopeRankOverrideRequired, i, ul);

                // An empty segment comes from "0;;", written for a store that had no continuation,
                // so that store is already exhausted and is not searched. The semaphore starts at
                // 1 minus the number of stores and gets one release per store, whether skipped,
                // failed to start or finished. With 3 stores it starts at -2 and reaches 1 after
                // the third release, and the claim after the loop depends on that.
                if (continueFromAry[i] != null && continueFromAry[i].length() == 0) {
                    semaphore.release();
                }
                else {
                	if (dbType == null)
                		dbType = dbContext.getDBType();
                	else if (dbType == DatabaseType.MSSQL != (dbContext.getDBType() == DatabaseType.MSSQL) && continuable)	{
                		logger.warn("Continuable queries across multiple object stores of different database type is not reliable: " + searchSql);
	                }

                	// If the task cannot be started, the failure is recorded on it and the
                	// semaphore is released here, because execute will never run to do it.
                	try {
	                    TaskManager.runTaskAndThrow(sbtAry[i], metaCache.getStore(i).getObjectStoreId(), metaCache.getStore(i).getObjectStoreName(), null);
                	}
                	catch (Throwable t) {
                        sbtAry[i].exception = t;
                        semaphore.release();
                	}
                }
            }

            // All tasks should have results now
            semaphore.claim();

    		// Clear cr - it is set from the tasks that got a search object.
    		cr = null;

            // Separate out responses first - processing any throwables.
            for (int i = 0; i < metaCache.getNumStores(); i++) {

            	// cr supplies the order-by info and recsAlreadyReturned for the merge. A task that
            	// produced a response replaces any earlier choice, while a task without one is
            	// taken only if nothing was chosen yet, so the last store with a response wins.
            	searchRespAry[i] = sbtAry[i].searchResp;
            	if (sbtAry[i].cr != null) {
            		if (searchRespAry[i] != null || cr == null)
                		cr = sbtAry[i].cr;
                    // The row-limit and partial-result flags are OR-ed over all stores that
                    // created a retriever.
                    if (sbtAry[i].cr.contentFullTextRowLimitExceeded)
                        fullTextRowLimitExceeded = true;
                    if (sbtAry[i].cr.foundPartialResults)
                    	foundPartialResultSet = true;
                }

            	if (searchRespAry[i] != null && firstValidResponse < 0)
            		firstValidResponse = i;

                // Stores are checked in index order, and the first recorded failure is rethrown
                // with this thread's stack merged in. A non-engine failure is wrapped as an
                // unexpected-exception engine error, and the other stores' responses are
                // discarded.
                if (sbtAry[i].exception != null) {
                    if (sbtAry[i].exception instanceof EngineRuntimeException) {
                        EngineRuntimeException newThrowable =
                            (EngineRuntimeException) EngineRuntimeException.mergeStackTraces(new Throwable(), sbtAry[i].exception);
                        throw newThrowable;
                    }
                    else {
                        Throwable newThrowable =
                            EngineRuntimeException.mergeStackTraces(new Throwable(), sbtAry[i].exception);
                        throw new EngineRuntimeException(newThrowable, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
                    }
                }
            }

        	// The merge uses topN, the distinct flag and the search mode from here, and the
        	// ordering and recsAlreadyReturned from the chosen task's statement. It also builds
        	// the combined continuation.
        	SearchMode sm = searchReq.getSearchMode();
        	boolean dis = rootNode.isQueryDistinct();

        	// Now merge the responses and return.
        	searchResp = mergeResponses(searchRespAry, firstValidResponse, sm == SearchMode.OBJECTS, continuable, cr.adHocStmt.orderByInfo,
        								cr.adHocStmt.recsAlreadyReturned, topN, pageSize, dis, connection, dbType, isCaseSensitive);

        }
	    else {
	    	ObjectStoreScope scope = (ObjectStoreScope) searchScope;
	    	ObjectStoreCache objStoreCache = null;
	    	// The store is looked up by name when the scope has one, otherwise by id.
	    	if (scope.getObjectStore().getName() != null)
	    		objStoreCache = ObjectStoreCache.getObjectStoreCache(scope.getObjectStore().getName());
	    	else
	    		objStoreCache = ObjectStoreCache.getObjectStoreCache(scope.getObjectStore().getObjectId());
	    	dbContext = callContext.getDBContext(objStoreCache.getObjectStoreId());
	        // The same ObjectStoreCache serves as both the metadata cache and the store cache for
	        // a single-store search, so the metadata covers one store.
	        AdHocClassRetriever cr = new AdHocClassRetriever(objStoreCache, objStoreCache, connection, dbContext);

	        // Parse the query
	        rootNode = parseDaphneQuery(dbContext, searchSql);

	        // Determine the top N for this search.
	        topN = getTopN(rootNode, continuable, callContext);

	        // Call the single object store search method
	        searchResp = cr.doSearch(rootNode, searchSql, searchPF, searchReq.getSearchMode()==SearchMode.OBJECTS,
	        						 pageSize, topN, searchReq.getContinueFrom(), continuable, 0, false, false, false,
	        						 true, false, false);

            // The flags are read after doSearch, because doSearch and its helpers set them while
            // paging.
            fullTextRowLimitExceeded = cr.contentFullTextRowLimitExceeded;
            foundPartialResultSet = cr.foundPartialResults;
	    }

	    int cnt = searchResp.getEngineSet().getList().size();
	    Id osId = null;
	    // Merged scopes pass a null store id to setSearchContinuation, because dbContext then
	    // belongs only to the last store.
	    if (dbContext != null && (!(searchScope instanceof MergedScope)))
	    	osId = dbContext.getObjectStoreId();
        setSearchContinuation(osId, foundPartialResultSet, fullTextRowLimitExceeded, searchResp.getEngineSet().getPaging(),
                              cnt, searchSql, searchReq.getContinueFrom());

        // The elapsed time is in milliseconds and is compared with longRunningSearchTraceTime only
        // to label the trace line.
        double perfTime = perfTimer.getElapsedTime(true);
        if (logger.isSummaryTraceEnabled()) {
            String longRunning = "";
            if (perfTime > longRunningSearchTraceTime)
                longRunning = "long running ";
        	logger.traceSummary("Server query time = " + String.format("%.3f", perfTime) + " milliseconds for " + cnt + " records for " + longRunning + "search: \"" + searchSql + "\" continue from: '" + searchReq.getContinueFrom() + "'");
        }

		return searchResp;
	}

    /**
     * A query without TOP (0) gets BigNum. For non-continuable searches with security checking on,
     * the value goes through getNonPagedQueryMaxSize, so configuration may bound a non-paged
     * search. Continuable searches keep the value and are limited by the page size instead.
     */
    private static int getTopN (DaphneQuery rootNode, boolean continuable, ServerCallContext callContext) {
        int topN = rootNode.getTopRows();
        if (topN == 0)
        	// no user topN
        	topN = BigNum;
        if (!continuable && (!callContext.isSecurityCheckingDisabled()))
        	topN = ServerConfigHelper.getNonPagedQueryMaxSize(topN);
        return topN;
    }

	/**
	 * Fetches engine objects from one store without a continuation. getInternals and getWriteLock
	 * are passed through to the statement.
	 */
	public static IndependentObjectSet fetchObjects (Id objectStoreId, String searchString, PropertyFilter filter, int pageSize, boolean continuable, boolean getInternals, boolean getWriteLock) {
		return (IndependentObjectSet)executeSearch(objectStoreId, searchString, null, filter, pageSize, continuable, SearchMode.OBJECTS, getInternals, getWriteLock, false);
	}

	/**
	 * Same as fetchObjects but returns repository rows, without internals or a write lock.
	 */
	public static RepositoryRowSet fetchRows (Id objectStoreId, String searchString, PropertyFilter filter, int pageSize, boolean continuable) {
		return (RepositoryRowSet)executeSearch(objectStoreId, searchString, null, filter, pageSize, continuable, SearchMode.ROWS, false, false, false);
	}
    
    /**
     * Runs the same path in validate-only mode. doSearch builds the statement, throws on an
     * unsupported selection and checks the content optimization options, but stops before any SQL
     * is executed.
     */
    public static void validateSearch (Id objectStoreId, String searchString, DaphneQuery rootNode,
				   					   PropertyFilter filter, int pageSize, boolean continuable, SearchMode searchMode,
				   					   boolean getInternals, boolean getWriteLock) {
    	executeSearch(objectStoreId, searchString, rootNode, filter, pageSize, continuable, searchMode, getInternals, getWriteLock, true);
    }
    
    /**
     * Shared body of fetchObjects, fetchRows and validateSearch. The query is parsed only when no
     * parsed root node is passed in, and the page size becomes the configured one for continuable
     * searches or BigNum otherwise.
     */
    private static AbstractEngineSet executeSearch (Id objectStoreId, String searchString, DaphneQuery rootNode,
    												PropertyFilter filter, int pageSize, boolean continuable,
    												SearchMode searchMode, boolean getInternals, boolean getWriteLock,
    												boolean validateOnly) {

        PerformanceTimer perfTimer = new PerformanceTimer(true);
    	
        ServerCallContext callContext = CallState.getCallContext();
	    Connection connection = callContext.getConnection();
	    DBContext dbContext = callContext.getDBContext(objectStoreId);

        if (rootNode == null)
        	rootNode = parseDaphneQuery(dbContext, searchString);

        // Determine the top N for this search.
        int topN = getTopN(rootNode, continuable, callContext);

	    ObjectStoreCache objStoreCache = ObjectStoreCache.getObjectStoreCache(objectStoreId);
	    AdHocClassRetriever cr = new AdHocClassRetriever(objStoreCache, objStoreCache, connection, dbContext);
        if (continuable)
            pageSize = ServerConfigHelper.getQueryPageSize(pageSize);
        else
            pageSize = BigNum;
	    SearchResponse searchResp = cr.doSearch(rootNode, searchString, filter, (searchMode == SearchMode.OBJECTS),
	    										pageSize, topN, null, continuable, 0, false, getInternals,
	    										getWriteLock, false, false, validateOnly);
	    
	    if (validateOnly)
	    	return null;
	    
	    // Callers here get only the engine set and no continuation, so a search that ran out of
	    // time becomes a transaction timeout exception instead of a silently partial set.
	    if (cr.foundPartialResults)
            throw new EngineRuntimeException(ExceptionCode.E_TRANSACTION_TIMEOUT, null, ExceptionContext.DB_ERROR_ADDITIONAL_CONTEXT, DBContext.getAdditionalContext(dbContext.getJdbcName(), dbContext.getObjectStoreId(), searchString));

	    double perfTime = perfTimer.getElapsedTime(true);
        if (logger.isSummaryTraceEnabled()) {
            String longRunning = "";
            if (perfTime > longRunningSearchTraceTime)
                longRunning = "long running ";
        	int cnt = searchResp.getEngineSet().getList().size();
	        logger.traceSummary("Server query time = " + String.format("%.3f", perfTime) + " milliseconds for " + cnt + " records for " + longRunning + "search: \"" + searchString + "\"");
        }

	    return searchResp.getEngineSet();
    }

	/**
	 * Runs one continuable page from a query the caller already parsed. It checks for a stored
	 * exception continuation the same way executeSearch does, always treats the search as
	 * continuable, and passes the store id so errors from setSearchContinuation carry that
	 * context.
	 */
	public static SearchResponse executeSearchPage (Id objectStoreId, String searchString, DaphneQuery rootNode,
				   PropertyFilter filter, int pageSize, SearchMode searchMode, String continueFrom) {

        PerformanceTimer perfTimer = new PerformanceTimer(true);

        if (logger.isSummaryTraceEnabled()) {
            logger.traceSummary("Search for: \"" + searchString + "\" continue from: '" + continueFrom + "'");
        }

        if (continueFrom != null && continueFrom.startsWith(ContinueExceptionPrefix)) {
            ExceptionCode ec = ExceptionCode.getExceptionCode(continueFrom.substring(ContinueExceptionPrefix.length()));
            throw new EngineRuntimeException(ec, null, ExceptionContext.DB_ERROR_ADDITIONAL_CONTEXT,
            								 DBContext.getAdditionalContext(null, null, searchString));
        }

        ServerCallContext callContext = CallState.getCallContext();
	    Connection connection = callContext.getConnection();
	    DBContext dbContext = callContext.getDBContext(objectStoreId);

        // Determine the top N for this search.
        int topN = getTopN(rootNode, true, callContext);

	    ObjectStoreCache objStoreCache = ObjectStoreCache.getObjectStoreCache(objectStoreId);
	    AdHocClassRetriever cr = new AdHocClassRetriever(objStoreCache, objStoreCache, connection, dbContext);
	    pageSize = ServerConfigHelper.getQueryPageSize(pageSize);
	    SearchResponse searchResp = cr.doSearch(rootNode, searchString, filter, (searchMode == SearchMode.OBJECTS),
	    										pageSize, topN, continueFrom, true, 0, false, false, false, false, false, false);

	    int cnt = searchResp.getEngineSet().getList().size();
        setSearchContinuation(objectStoreId, cr.foundPartialResults, cr.contentFullTextRowLimitExceeded,
        					  searchResp.getEngineSet().getPaging(), cnt, searchString, continueFrom);

        double perfTime = perfTimer.getElapsedTime(true);
        if (logger.isSummaryTraceEnabled()) {
            String longRunning = "";
            if (perfTime > longRunningSearchTraceTime)
                longRunning = "long running ";
	        logger.traceSummary("Server query time = " + String.format("%.3f", perfTime) + " milliseconds for " + cnt + " records for " + longRunning + "search: \"" + searchString + "\" continue from: '" + continueFrom + "'");
        }

	    return searchResp;
	}

	private static String[] breakupContinueFrom (int numStores, String continueFrom) {

		// Turns the length-prefixed, semicolon-separated continuation string into an array
		//   of continuation strings in the correct order by object store index.

		String[] strAry = new String[numStores];

		if (continueFrom == null)
			return strAry;

		int numStrs = 0;

		int idx = 0;
		// Example with two stores: "3;abc;0;;" gives "abc" for store 0, since the length 3 sits
		// before the first semicolon, and idx moves to 1+3+2=6. The second segment has length 0
		// and yields an empty string, and idx ends at 9, the string's length.
		while (idx < continueFrom.length() && numStrs < numStores) {
			int semiPos = continueFrom.indexOf(";", idx+1);
            if (semiPos < 0)
                throw new EngineRuntimeException(ExceptionCode.RETRIEVE_BAD_CONTINUATION_STRING, continueFrom);
            String lenStr = continueFrom.substring(idx, semiPos);
            int len = Integer.parseInt(lenStr);
            strAry[numStrs++] = continueFrom.substring(semiPos+1, semiPos+len+1);
            idx = semiPos + len + 2;
		}
		// Fewer segments than stores, or text left after the last segment, is rejected as a bad
		// continuation string.
		if (numStrs != numStores || idx < continueFrom.length())
			throw new EngineRuntimeException(ExceptionCode.RETRIEVE_BAD_CONTINUATION_STRING, "'" + continueFrom + "'");

		return strAry;

	}

	private static String concatenateContinueFrom (int numStores, String[] continueFromAry) {

		// Turns the array of continuation strings into a length-prefixed, semicolon-separated string.

		// First check whether any store has a continuation
		int i;
		// An empty-bodied loop that stops at the first store with a continuation. If no store has
		// one, the merged search is finished and null is returned.
		for (i = 0; i < numStores && continueFromAry[i] == null; i++) ;

		if (i >= numStores)
			return null;

		StringBuffer sb = new StringBuffer();

		for (i = 0; i < numStores; i++) {
			// A store without a continuation is written as "0;;". breakupContinueFrom reads that
			// back as an empty string, so executeSearch skips the store on the next page.
			if (continueFromAry[i] == null)
				sb.append("0;;");
			else {
				sb.append(continueFromAry[i].length());
				sb.append(";");
                sb.append(continueFromAry[i]);
				sb.append(";");
			}
		}

		return sb.toString();
	}

    /**
     * Turns partial results or an exceeded full-text row limit into an exception or into a
     * continuation of "!!" plus the error key. With no rows on the page, a timeout always throws,
     * while the row-limit error throws only when this call was itself a continuation. Otherwise
     * the client gets the rows now and the error when it continues, and a timeout takes precedence
     * over the row limit.
     */
    private static void setSearchContinuation(Id objectStoreId, boolean foundPartialResultSet, boolean fullTextRowLimitExceeded,
                                              Paging paging, int cnt, String searchString, String continueFrom) {
        if (foundPartialResultSet || fullTextRowLimitExceeded) {
            // The search returned partial results or more results than the fulltextrowlimit.
            // See if an exception should be thrown if no rows are returned, or if not, save off exception info in continuation
            if (foundPartialResultSet) {
                // See if a transaction timeout exception should be thrown
                if (cnt == 0)
                    throw new EngineRuntimeException(ExceptionCode.E_TRANSACTION_TIMEOUT, null, ExceptionContext.DB_ERROR_ADDITIONAL_CONTEXT, DBContext.getAdditionalContext(null, objectStoreId, searchString));
                // Otherwise, set continuation so that client knows that it only received partial results
                paging.setContinuation(ContinueExceptionPrefix + ExceptionCode.E_TRANSACTION_TIMEOUT.getKey());
            }
            if (fullTextRowLimitExceeded) {
                if (continueFrom != null) {
                    if (cnt == 0) {
                        throw new EngineRuntimeException(ExceptionCode.CBR_FULLTEXTROWLIMIT_EXCEEDED, null, ExceptionContext.DB_ERROR_ADDITIONAL_CONTEXT, DBContext.getAdditionalContext(null, objectStoreId, searchString));
                    }
                }
                // Set continuation unless it has already been set by the above transaction timeout block
                if (!foundPartialResultSet)
                    paging.setContinuation(ContinueExceptionPrefix + ExceptionCode.CBR_FULLTEXTROWLIMIT_EXCEEDED.getKey());
            }
        }
    }

	private static SearchResponse mergeResponses (SearchResponse[] searchRespAry, int firstValidResponse, boolean returnEngineObjects,
												  boolean continuable, OrderByPropertyInfo orderByInfo,
												  int recsAlreadyReturned, int topN, int pageSize,
												  boolean isDistinct, Connection connection,
												  DatabaseType dbType, boolean isCaseSensitive) {

		// From all the various search responses produced by the individual object stores, build a single search response to return.

		int maxRecords = topN - recsAlreadyReturned;
		// maxRecords is what topN still allows; for example, topN 1000 with 950 already returned
		// leaves 50. If that is more than the page size, only a page is taken, and moreQueries
		// records that a continuation may be needed.
		boolean moreQueries = false;

		// If the topN records that we need to return is greater than the page size, pretend topN is just the page size.
		if (maxRecords > pageSize) {
			maxRecords = pageSize;
			moreQueries = true;
		}

        SubSetImpl mainEoc = null;
        ArrayList mainObjSet = null;
		RepositoryRowCollectionImpl mainRrc = null;

		SearchResponse searchResponse = new SearchResponse();

		// AdHocMerger yields rows across the store responses in order-by order. Each row array
		// holds the order-by values first and the row object at index numOrderColumns.
		AdHocMerger ahm = new AdHocMerger(searchRespAry, orderByInfo,returnEngineObjects, isDistinct, dbType, isCaseSensitive);

		if (returnEngineObjects) {
            mainObjSet = new ArrayList(maxRecords);
            // The contained type of the object set comes from the first store that responded; with
            // no response it is null.
            mainEoc = new SubSetImpl(firstValidResponse < 0 ? null : searchRespAry[firstValidResponse].getIndependentObjectSet().getContainedType(), mainObjSet);
		}
		else
			mainRrc = new RepositoryRowCollectionImpl(connection);

		int cnt;
		for (cnt=0; cnt < maxRecords; cnt++) {

			Object[] objAry = ahm.getNextRow();
			if (objAry == null)
				break;

			if (returnEngineObjects)
                mainObjSet.add(objAry[orderByInfo.numOrderColumns]);
            else
                mainRrc.getList().add(objAry[orderByInfo.numOrderColumns]);
		}

        if (returnEngineObjects)
        	searchResponse.setIndependentObjectSet(mainEoc);
        else
        	searchResponse.setRepositoryRowSet(mainRrc);

        // A continuation is built only when the loop filled the capped page. If the rows ran out
        // first, or topN rather than the page size limited the page, the merged result is complete
        // and no continuation is set.
        if (cnt >= maxRecords && moreQueries && continuable) {
        	// Get the last valued used from each object store, and build a combined continue from value for all object stores.

        	Object[][] lastObjAryAry = ahm.getLastValuesReturned();
        	Object[][] nextObjAryAry = ahm.getNextValuesToReturn();
        	String[] continueWithAry = new String[searchRespAry.length];

        	for (int i = 0; i < searchRespAry.length; i++) {

        		// For each store, "!" is used when one of its rows was the last it returned on
        		// this page, with that row's values. "=" is used when none of its rows made the
        		// page, with the values of its next unreturned row. A store with neither, or with
        		// no response, gets null.
        		Object[] orderByValues = lastObjAryAry[i];

        		continueWithAry[i] = null;
        		if (searchRespAry[i] != null) {

        			// If there was no last value returned from this object store, continue from its next value.
        			if (orderByValues == null) {
        				orderByValues = nextObjAryAry[i];
        				continueWithAry[i] = "=";
        			}
        			else
        				continueWithAry[i] = "!";

        			if (orderByValues == null)
        				continueWithAry[i] = null;
        			else {

                        // Always count the total number of records (recsAlreadyReturned + cnt) that have been returned.

                        AbstractEngineSet engineSet = searchRespAry[i].getEngineSet();
                        if (engineSet != null) {
                            Paging paging = engineSet.getPaging();
                            if (paging != null) {
                                // A store continuation that starts with "&" carries a hit ratio up
                                // to the first semicolon. For example, "&250;..." gives 250, which
                                // is copied into the new continuation for that store.
                                String cf = paging.getContinuation();

                                // Pick up the existing cbr hit ratio from the continue from string
                                if (cf != null && cf.length() > 0 && cf.charAt(0) == '&') {
                                    int semipos = cf.indexOf(";");
                                    String tmpStr = cf.substring(1, semipos);
                                    int cbrHitRatio = Integer.valueOf(tmpStr);

                                    // Put the CBR hit ratio into the new continue from
                                    continueWithAry[i] += "&" + cbrHitRatio + ";";
                                }
                            }
                        }

        				// The position count is recsAlreadyReturned plus the rows of this merged
        				// page, the same for every store.
        				continueWithAry[i] +=
        					RetrieverClassBase.buildContinueString(orderByInfo.numOrderColumns, orderByValues, orderByInfo.mergeProps, recsAlreadyReturned + cnt);
        			}
	        	}
	        }

			String continueWith = concatenateContinueFrom(searchRespAry.length, continueWithAry);

            if (returnEngineObjects) {
                Paging context = mainEoc.getPaging();
                context.setConnection(connection);
                context.setContinuation(continueWith);
            }
            else
            	mainRrc.getPaging().setContinuation(continueWith);
	    }

		return searchResponse;

	}

    // constructor
    protected AdHocClassRetriever(MetadataCacheBase metaCache, ObjectStoreCache objStoreCache,
                                           Connection connection, DBContext dbContext) {
    	this.metaCache = metaCache;
        this.objStoreCache = objStoreCache;
        this.connection = connection;
        this.dbContext = dbContext;
        // The timer starts at construction, so every timeout check of this search measures from
        // here.
        this.startTimer = new PerformanceTimer(true);
    }

    /**
     * Runs one store's search. It builds the statement, returns null early for an invalid
     * selection or in validate-only mode, sets up result counting and the content-first or
     * DB-first choice, then fetches the page. Non-paged DB-first content searches take a single
     * call, and all others go through doSearchPage and, when enabled, a counting pass. The finally
     * block restores the optimizer setting, decrements the in-progress meter and closes any CBR
     * result set.
     */
    private SearchResponse doSearch (DaphneQuery rootNode, String searchString, PropertyFilter filter,
    								 boolean returnEngineObjects, int pageSize, int topN, String continueFrom,
    								 boolean continuable, int objStoreIndex, boolean multipleOSQuery,
    								 boolean getInternals, boolean getWriteLock, boolean audit,
    								 boolean mergedScopeRankOverrideRequired, boolean validateOnly) {

        Meter pchQueriesInProgress = null;

        PerformanceTimer perfTimer = new PerformanceTimer(true);

    	// A new statement is built for each call, so no state from an earlier doSearch on this
    	// instance is reused.
    	adHocStmt = new AdHocStatement(metaCache, objStoreCache, dbContext, connection, searchString,
				   returnEngineObjects, multipleOSQuery, objStoreIndex, continuable, pageSize, getInternals,
				   getWriteLock, filter, mergedScopeRankOverrideRequired, false);

    	// This first build must come before any decision, because it fills recsAlreadyReturned,
    	// the count and timeout options and the content-search fields read below.
    	adHocStmt.buildSQLStatement(rootNode, continueFrom, topN, pageSize);
        
        if(hasInvalidPropertiesOrClasses(validateOnly)) 
        	return null;

        // The number of records that were returned in a previous query (not including the current one).
        int recsAlreadyReturned = adHocStmt.recsAlreadyReturned;

        // Determine whether result counting has been enabled for the query.
        getResultCountLimit(topN);

        // For a content search, determine whether it is run database first
        if (adHocStmt.contentSearchString != null) {
            // A DB-first run replaces the root node with the rewritten DB-first query. The paging
            // and non-paged paths build their SQL from that query.
            if (getCBRQueryOptimization(validateOnly) == CBR_DB_FIRST) {
                rootNode = createDBFirstCBRQuery();
                cbrDBFirst = true;
            }
        }

        // In validate-only mode the checks above, including the optimization option checks, have
        // run, and nothing is executed.
        if (validateOnly)
        	return null;
    	
        try {
	        if (PCH.isRunning) {
	            pchAdHocQueryResultRowsEvent = PCH.lookupEventByObjectStore(objStoreCache.getObjectStoreName(), "Ad Hoc Query", "Query Result Rows");
	            pchQueriesInProgress = PCH.lookupMeterByObjectStore(objStoreCache.getObjectStoreName(), "Ad Hoc Query", "Queries In Progress");
	            pchQueriesInProgress.incrementValue(1L);
	        }

	        // The flag records that the setting was changed, so the finally block restores it
	        // exactly once.
	        if (adHocStmt.useOracleOptimization && !oracleOptimized) {
	            setOracleOptimization(dbContext, false);
	            oracleOptimized = true;
	        }

	        // Non-paged DB-first searches fetch everything in one call. Every other search goes
	        // through doSearchPage, followed by the counting pass when doResultCount was set and a
	        // response came back.
	        SearchResponse searchResp = null;

	        // DB First only calls
	        if (cbrDBFirst && (!adHocStmt.continuable)) {
	            // No paging, single call
	        	searchResp = doSearchCBRDBFirstNonPaged(rootNode, topN);
	        }
	        else {
		        // Normal paging calls
	        	searchResp = doSearchPage(rootNode, continueFrom, topN);

	        	// Perform result count search operation if required
	        	if (doResultCount && searchResp != null)
	        		doResultCountSearch(searchResp, rootNode, searchString, topN);

		        // Restore recsAlreadyReturned for merged scope searches.
	    		if (multipleOSQuery)
		        	adHocStmt.recsAlreadyReturned = recsAlreadyReturned;
	        }

	        // Paging and counting change recsAlreadyReturned, so for merged searches it was
	        // restored above to the value the merge needs. DB-first merged searches also get their
	        // order-by selection indexes back here.
	        if (cbrDBFirst && multipleOSQuery)
	        	restoreOrderBySelectionListIndexes();

	        if (PCH.isRunning) {
	            PCH.updateEventByObjectStore(objStoreCache.getObjectStoreName(), "Ad Hoc Query", "Queries");
	            if (continuable)
	                PCH.updateEventByObjectStore(objStoreCache.getObjectStoreName(), "Ad Hoc Query", "Query Continuations");
	            if (adHocStmt.contentTable != null || cbrDBFirst) {
	                PCH.updateEventByObjectStore(objStoreCache.getObjectStoreName(), "Ad Hoc Query", "CBR Queries");
	                if (cbrDBFirst)
	                PCH.updateEventByObjectStore(objStoreCache.getObjectStoreName(), "Ad Hoc Query", "CBR Queries Database First");
	            }
	        }

	        // Audit events are raised once per table that has a required class. The executeSearch
	        // paths pass audit as true, and the other static entry points pass false.
	        if (audit) {
	            for (int i=0; i < adHocStmt.tableInfoList.size(); i++) {
	            	AdHocTableInfo ahti = adHocStmt.getTableInfo(i);
	            	if (ahti.requiredClass != null)
	            		SubscribableClassRetriever.auditQueryEvent(objStoreCache, ahti.requiredClass, searchString, null);
	            }
	        }

	        if (multipleOSQuery && logger.isSummaryTraceEnabled()) {
	            int cnt = 0;
	            if (searchResp != null)
	         		cnt = searchResp.getEngineSet().getList().size();
	            String longRunning = "";
		        double perfTime = perfTimer.getElapsedTime(true);
	            if (perfTime > longRunningSearchTraceTime)
	                longRunning = "long running ";
		        logger.traceSummary("Query time on OS " + objStoreCache.getObjectStoreName() + " = " + String.format("%.3f", perfTime) + " milliseconds for " + cnt + " records for " + longRunning + "search: \"" + searchString + "\"");
	        }

	        return searchResp;
        }
        catch (EngineRuntimeException e) {
        	// The temporary CBR table is removed on engine errors. deleteTempCBRTable clears the
        	// table name, so a second call does nothing.
        	deleteTempCBRTable();
        	throw e;
        }
        finally {
            // This runs whether or not the search failed. pchQueriesInProgress was looked up only
            // when PCH.isRunning, which matches the guard here.
            if (oracleOptimized) {
                setOracleOptimization(dbContext, true);
                oracleOptimized = false;
            }
           	if (PCH.isRunning)
           		pchQueriesInProgress.incrementValue(-1L);
            if (adHocStmt.cbrQuery != null)
                adHocStmt.cbrQuery.closeResultSet();
        }
    }

    /**
     * Fills one client page, possibly from several statement rounds. Each round fetches up to the
     * rows still missing, appends them to the first response and carries the newest continuation
     * forward. It stops when the page is full, the continuation runs out, a round returns null, or
     * the search is not continuable. For example, with page size 100 and 60 rows in the first
     * round, a second round asks for 40 more.
     */
    private SearchResponse doSearchPage(DaphneQuery rootNode, String continueFrom, int topN) {

        int numObjects = 0;
        SearchResponse searchResp2 = null;
        SearchResponse searchResp = null;
        boolean fullTextRowLimitExceeded = false;

    	for (;;) {

        	if (cbrDBFirst)
        		searchResp2 = doSearchCBRDBFirst(rootNode, continueFrom, topN, (adHocStmt.pageSize - numObjects));
        	else {
        		searchResp2 = doSearchImpl(rootNode, continueFrom, topN, numObjects);
        		// The row-limit flag is collected over the rounds because reset clears it before
        		// each next round.
        		if (contentFullTextRowLimitExceeded)
        			fullTextRowLimitExceeded = true;
            }

        	// A search that is neither continuable nor a continuable content search has no
        	// continuation to follow, so its single response is used as is, even when null.
        	if (!(adHocStmt.cbrContinuable || adHocStmt.continuable)) {
        		searchResp = searchResp2;
            	break;
        	}
            if (searchResp2 == null)
            	break;

            String continueWith2 = null;
            AbstractEngineSet theSet2 = searchResp2.getEngineSet();
            Paging paging2 = theSet2.getPaging();
            continueWith2 = paging2.getContinuation();

        	// The first round's response becomes the page. Later rounds append their rows to it
        	// and replace its continuation with their own, so the page always ends with the newest
        	// position.
        	if (searchResp == null) {
        		searchResp = searchResp2;
        		numObjects = ((ArrayList)searchResp.getEngineSet().getList()).size();
        	}
        	else {
                AbstractEngineSet theSet = searchResp.getEngineSet();
                Paging paging = theSet.getPaging();
                paging.setContinuation(continueWith2);

                ArrayList list = (ArrayList)theSet.getList();
                ArrayList list2 = (ArrayList) theSet2.getList();
                list.addAll(list2);
                numObjects = list.size();
            }
        	// numObjects counts the rows already on the page, and the next round subtracts it from
        	// the page size.
        	if (continueWith2 == null || numObjects >= adHocStmt.pageSize)
        		break;

        	continueFrom = continueWith2;

        	// The statement is reset before the next round rebuilds it from continueWith2.
        	reset();
    	}
    	contentFullTextRowLimitExceeded = fullTextRowLimitExceeded;
    	return searchResp;
    }

    /**
     * Runs one statement round. It rebuilds the SQL for the remaining page size, creates the CBR
     * temporary table when needed, runs the content query first for content searches, then reads
     * the rows through getSearchResponse. The finally block removes the temporary table on every
     * exit, including the early returns.
     */
    private SearchResponse doSearchImpl (DaphneQuery rootNode, String continueFrom, int topN, int numObjectsFound) {

    	// Take into account the number of objects found so far on this page when calculating the page size
    	int newPageSize = adHocStmt.pageSize - numObjectsFound;

    	try {
			adHocStmt.buildSQLStatement(rootNode, continueFrom, topN, newPageSize);

			if(hasInvalidPropertiesOrClasses(false)) 
	        	return null;

            // Create temp table if we are running the paged CBR query.
            if (adHocStmt.contentTable != null && dbContext.getDBType() != DatabaseType.ORACLE)
                createCBRTempTable(dbContext, adHocStmt.contentTable.contentTableName, adHocStmt.getCBRSearchType());

            // timeout is in seconds, and timeRemaining is the milliseconds left since
            // construction. The content query gets timeRemaining, so it shares the same time
            // budget.
            int timeout = getSearchTimeout();
            long timeRemaining = getTimeRemaining(timeout);
            
            CBREngineQuery cbrQuery = null;
            if (adHocStmt.contentSearchString != null) {
                long t1 = System.currentTimeMillis();
    		    cbrQuery = adHocStmt.getCBRQuery();
        	    cbrQuery.prepareSearch(objStoreCache, adHocStmt.contentRequiredClass, dbContext,
        	    					   adHocStmt.contentTable.contentTableName, adHocStmt.contentFullTextRowLimit,
        	    					   timeRemaining, adHocStmt.cbrContinuable, adHocStmt.contentPropName, adHocStmt.contentSearchString,
        	    					   adHocStmt.appendedCBRSearchStr, adHocStmt.contentSearchDialect, adHocStmt.contentIsFreeText,
        	    					   adHocStmt.maxRecsToReturn, adHocStmt.returnSummary, adHocStmt.returnScore,
        	    					   adHocStmt.partitioningRange, adHocStmt.partitionPropertyName, adHocStmt.stringPartitionPropertyValue,
        	    					   adHocStmt.orderByScore, adHocStmt.returnHighlightOffsets);

        	    try {
            		cbrQuery.executeSearch();
        	    }
        	    catch (EngineRuntimeException e) {
            		// A failure while counting ahead ends counting with a partial count and no
            		// response. In a normal search, a transaction timeout with partial results
            		// enabled yields an empty response and sets foundPartialResults, which the
            		// callers turn into a continuation or an error. Any other failure propagates.
            		if (countingAhead) {
            		    if (logger.isDetailTraceEnabled())
                                logger.traceDetail("Result Count has timed out during CBR execution. Returning partial count of " + resultCountFound + " results.");
                		foundPartialCount = true;
                		return null;
            		}
            		// Check that returning partial count and results is enabled
                    else if ((e.getExceptionCode() == ExceptionCode.E_TRANSACTION_TIMEOUT) && returnPartialResultsDuringTimeout) {
                        if (logger.isDetailTraceEnabled())
                            logger.traceDetail("Search has timed out during CBR execution: \"" + adHocStmt.searchString + "\"");
                        foundPartialResults = true;
                        return createSearchResponse(createAbstractCollection(1));
                    }
                    else
                    	throw e;
        	    }

                // Reaching the content row limit is recorded for the page. While counting is
                // enabled it is also recorded for the count, which is then reported as not exact.
                if (cbrQuery.hitRowLimit()) {
                    contentFullTextRowLimitExceeded = true;
                    if (doResultCount)
                        resultCountFullTextRowLimitExceeded = true;
                }
                perfLogger.countIn("CBR Search ", System.currentTimeMillis() - t1, true);
            } 
        
            return getSearchResponse(cbrQuery, numObjectsFound, topN, timeout);
    	}
    	finally {
    		// Delete the temporary CBR table if it was created.
        	deleteTempCBRTable();
    	}
    }

	/**
	 * Reads the statement's rows into a page. Each row loads all table retrievers and is checked
	 * for timeout, distinct duplicates, access and custom functions before it is added, until
	 * maxRecsToReturn is reached. With result counting on, a full page saves its continuation and
	 * the loop keeps reading rows only to count them, up to effectiveResultCountLimit, saving the
	 * counting position in lastContinueWith. For continuable content searches, lastSeqNum tracks
	 * the sequence number of the last returned row.
	 */
	private SearchResponse getSearchResponse (CBREngineQuery cbrQuery, int numObjectsFound, int topN, int timeout) {

		int lastSeqNum = 0;
		if (cbrQuery != null)
			lastSeqNum = cbrQuery.lastSeqNum();

        // Row 0 holds the current order by values, row 1 the last values returned.
        Object[][] orderByValues = new Object[2][adHocStmt.orderByInfo.numOrderColumns];
        // We have a last distinct value from a previous page returned from the database.  Use it as starting last value for this page.
        if (adHocStmt.lastDistinctVals != null) {
            for (int i=0; i < adHocStmt.orderByInfo.numOrderColumns; i++)
                orderByValues[1][i] = adHocStmt.lastDistinctVals[i];
        }

        // Only the initial list capacity is capped at 1000; the list still grows beyond that.
        int arraySize = adHocStmt.maxRecsToReturn > 1000 ? 1000 : adHocStmt.maxRecsToReturn;
    	AbstractEngineSet abstractCollection = createAbstractCollection(arraySize);
		int cnt = 0;
		int totalCnt = 0;
        boolean countingRemainder = false;
		boolean endOfResultCount = false;
        boolean optimizeDistinct = false;

		// If no time is left, this sets foundPartialCount or foundPartialResults (or throws), and
		// the check below then skips running the statement, so the page comes back empty.
		setStatementTimeout(timeout);

        if (!(foundPartialCount || foundPartialResults)) {
	        try {
	            DBResult res = executeSQLStatement();
	            // Loop over DBResults unless a non-continuable text search has reached the full text row limit
	            while (adHocStmt.cbrContinuable || adHocStmt.contentFullTextRowLimit <= 0 || adHocStmt.contentSearchString == null || CBRSearchType.TEXT_SEARCH != adHocStmt.getCBRSearchType() || (adHocStmt.recsAlreadyReturned + cnt) != adHocStmt.contentFullTextRowLimit) {
	            	adHocStmt.clearValuesLoadedInSelectionList();

	                // When the rows run out during counting, the count is complete only if the DB
	                // top N cap did not cut the rows off and the content query has no more data.
	                if (!loadObject(res)) {
	                    // For TopN we need to make sure the ad-hoc query didn't hit the TopN per query
	                    if (countingRemainder)
	                        if (adHocStmt.topNPassedToDB <= 0 || totalCnt < adHocStmt.topNPassedToDB)
	                            // If counting partial count, and topNPassedToDB limit was not hit, then CBR query actually reached the end of the ResultSet
	                            if ((cbrQuery == null) || (!cbrQuery.hasMoreData()))
	                                endOfResultCount = true;
	                    break;
	                }

	                // totalCnt counts every fetched row, including rows skipped below. Timeouts
	                // are therefore checked every 100 rows read, and topNPassedToDB comparisons
	                // see raw rows.
	                checkRowProcessingTimeout(totalCnt++, timeout, countingRemainder);
	                if (foundPartialCount || foundPartialResults) {
	                    endOfResultCount = true;
	                    break;
	                }

	                loadOrderByValues(res, orderByValues, null);

	                // For DISTINCT queries, a row with the same order-by values as the last
	                // returned row is skipped. Before the first row of this page, a match is
	                // possible only for continuable content searches that carry last distinct
	                // values from an earlier page.
	                if (adHocStmt.rootNode.isQueryDistinct()) {
	                    if (isDuplicateObject(orderByValues, (cnt > 0)))
	                        continue;
	                    // optimizeDistinct marks that the last returned values may serve as the
	                    // distinct value in a "+" continuation. It is dropped again when a checked
	                    // row is not returned.
	                    optimizeDistinct = true;
	                }

	                // For continuable text searches, each row's indexation id and continuation
	                // token are handed to the content query before the access check, whether or
	                // not the row is returned.
	                if (adHocStmt.cbrContinuable && CBRSearchType.TEXT_SEARCH == adHocStmt.getCBRSearchType()) {
	                    // Load values of additional fields needed to continue paged CBR queries
	                    Id indexationId = res.getId(IndexationIdCol);
	                    String continuation = res.getString(ContinueFromCol);
	                    cbrQuery.addContinuation(indexationId, continuation, true);
	                }

	                // Rows that fail the access check, and engine-object rows whose selected table
	                // has no identity, are skipped without being counted.
	                if (postLoadAccessCheck() && (!adHocStmt.returnEngineObjects || (adHocStmt.getTableInfo(adHocStmt.selectedTableNum).objectIdentity != null))) {  // skip engine objects without an identity

	                    if (adHocStmt.hasSelectedCustomFunctions && (!evaluateCustomFunctions()))
	                        continue;

	                    // Row 1 now holds the values of the last returned row, which the
	                    // continuations and the distinct check use.
	                    for (int j=0; j < adHocStmt.orderByInfo.numOrderColumns; j++)
	                        orderByValues[1][j] = orderByValues[0][j];

	                    // While counting the remainder, rows are only counted, not added to the
	                    // page.
	                    if (!countingRemainder)
	                        addDBResultToAbstractCollection(abstractCollection, res);

	                    // For continuable content searches, lastSeqNum follows the sequence number
	                    // of the last returned row.
	                    if (adHocStmt.cbrContinuable) {
	                        lastSeqNum = res.getInt(SeqNumCol);
	                    }

	                    if (doResultCount)
	                        resultCountFound++;

	                    // Break conditions depend on whether we are counting the remainder or not:
	                    if (countingRemainder) {
		                    // Counting stops at the effective limit. Reaching it also counts as
		                    // the end of counting, so no counting position is saved.
		                    if (resultCountFound >= effectiveResultCountLimit) {
		                    	endOfResultCount = true;
		                        break;
		                    }
	                    }
		                else {
		                	cnt++;
		                }

	                    // The page is full. Without counting, the loop ends here. With counting,
	                    // the loop also ends if the page is still short of the page size, the
	                    // count is already at its limit, or no data remains; otherwise the page
	                    // continuation is saved now, while row 0 still holds the last returned
	                    // row, and the loop goes on counting.
	                    if (cnt >= adHocStmt.maxRecsToReturn && !countingRemainder) {
	                        if (!doResultCount) {
	                            // No result counting. Get out of loop early.
	                            break;
	                        }

	                        if (logger.isDetailTraceEnabled())
	                            logger.traceDetail("Result Count getSearchResponse(): interim numObjectsFound = " + numObjectsFound + ", cnt = " + cnt + ", resultCountFound = " + resultCountFound);

	                        // see if we need to retrieve more
	                        if (numObjectsFound + cnt < adHocStmt.pageSize || resultCountFound >= effectiveResultCountLimit || !hasMoreData(cbrQuery, cnt, totalCnt))
	                            // break if total objects found so far is less than page size
	                            // or when the actual result count reaches the limit
	                            // or we don't have any more data available
	                            break;

	                        // The page continuation is set only while the count has not passed the
	                        // page size, which is when this page itself was just filled.
	                        if (resultCountFound <= adHocStmt.pageSize) {
		                    	// The first continue-from has not been saved yet.
		                        Paging pagingContext = abstractCollection.getPaging();
	                            setContinueWith(pagingContext, orderByValues, cnt, cbrQuery, lastSeqNum, optimizeDistinct);
		                    }

		                    // Set the flag to loop through the remainder of result set to get total count
		                    countingRemainder = true;
	                    }
	                }
	                else if (optimizeDistinct)
	                	optimizeDistinct = false;  // this row is not returned, so it cannot be used as the last distinct value.
	            }
	        }
	        catch (EngineRuntimeException e) {
	            // A database error while counting ahead ends counting with a partial count. In a
	            // normal search it propagates.
	            if (countingAhead) {
	                if (logger.isDetailTraceEnabled())
	                    logger.traceDetail("Result Count has timed out during query execution. Returning partial count of " + resultCountFound + " results.");
	                endOfResultCount = true;
	                foundPartialCount = true;
	            }
	            else
	                throw e;
	        }
	        finally {
	        	// The statement is closed whatever happens while reading the rows.
	        	adHocStmt.stmt.close();
	        }

	        SearchResponse searchResponse = createSearchResponse(abstractCollection);

	        // While counting the remainder, the counting position is saved in lastContinueWith
	        // unless counting reached its end. It passes resultCountFound minus
	        // recsAlreadyReturned as the count, so the position equals the total counted.
	        // Otherwise, the page continuation is set only if hasMoreData says rows remain and no
	        // timeout occurred.
	        if (adHocStmt.continuable) {
	            if (countingRemainder) {
	                if (!endOfResultCount) {
	                    // save the last continue-with of result count search
		        		lastContinueWith = getContinueWith(abstractCollection.getPaging(), orderByValues, (resultCountFound - adHocStmt.recsAlreadyReturned), cbrQuery, lastSeqNum, optimizeDistinct);
		        		if (logger.isDetailTraceEnabled())
		        		    logger.traceDetail("Result Count getSearchResponse(): lastContinueWith = " + lastContinueWith);
	                }
	            }
	            else {
	                if (hasMoreData(cbrQuery, cnt, totalCnt) && (!foundPartialCount) && (!foundPartialResults))
		        		setContinueWith(abstractCollection.getPaging(), orderByValues, cnt, cbrQuery, lastSeqNum, optimizeDistinct);
	            }
	        }

	        return searchResponse;
        }
        // Should get here only when we have a timeout and an empty page
        else
            return createSearchResponse(abstractCollection);
    }

	/**
	 * Wraps the collection in a response: as an object set with the statement's connection on its
	 * paging, or as repository rows.
	 */
	private SearchResponse createSearchResponse(AbstractEngineSet abstractCollection) {

        SearchResponse searchResponse = new SearchResponse();
		if (adHocStmt.returnEngineObjects) {
		    abstractCollection.getPaging().setConnection(adHocStmt.getConnection());
            searchResponse.setIndependentObjectSet((IndependentObjectSet)abstractCollection);
		}
        else
			searchResponse.setRepositoryRowSet((RepositoryRowCollectionImpl)abstractCollection);

		return searchResponse;
	}

    /**
     * Decides whether a continuation is warranted. A full page on the statement's last page means
     * no, and a full page otherwise means yes. A short page still has more if the content query
     * has more data or the DB top N cap was hit, for example topNPassedToDB 1000 with 1000 rows
     * read but only 30 kept.
     */
    boolean hasMoreData (CBREngineQuery cbrQuery, int cnt, int totalCnt) {
        boolean moreData = false;
        if (adHocStmt.onLastPage && cnt >= adHocStmt.maxRecsToReturn)
            moreData = false;
        else if (cnt >= adHocStmt.maxRecsToReturn)
            moreData = true;
        else if (cbrQuery != null && cbrQuery.hasMoreData())
            moreData = true;
        else if (adHocStmt.topNPassedToDB > 0 && totalCnt >= adHocStmt.topNPassedToDB)
            moreData = true;
        return moreData;
    }

    /**
     * Turns the search's count option into doResultCount and effectiveResultCountLimit. Counting
     * is ignored when no count was given (negative), when the search is not continuable, spans a
     * merged scope or is a continuation, or when the configured count is not larger than the page
     * size, such as count 100 with page size 100. Otherwise the limit is capped at topN.
     */
    private void getResultCountLimit (int topN) {
        if (adHocStmt.sqlCountLimit < 0)
            return;   // Result count specified on search has not been set

        if (!adHocStmt.continuable) {
            // This is a non-continuable search, the result count option has no effect
    		if (logger.isDetailTraceEnabled())
                logger.traceDetail("Result Counting cannot be performed on a non-continuable search, ignoring search option.");
            return;
        }

        if (adHocStmt.multipleOSQuery) {
            // We don't handle Result Count for paged query against merged scope
            if (logger.isDetailTraceEnabled())
                logger.traceDetail("Result Counting cannot be performed on a merged scope search, ignoring search option.");
            return;
        }

        if (adHocStmt.continueFrom != null && adHocStmt.continueFrom.length() > 0) {
            // The result count option only has an effect on the first paged query retrieval
            return;
        }

        resultCountLimit = ServerConfigHelper.getQueryResultCount(adHocStmt.sqlCountLimit);
        if (resultCountLimit <= adHocStmt.pageSize) {
            // The result count option has no effect
    		if (logger.isDetailTraceEnabled())
                logger.traceDetail("Result Count Limit is less than or equal to the page size, or has been disabled. Search option will be ignored.");
            return;
        }

        doResultCount = true;
        effectiveResultCountLimit = (resultCountLimit > topN ? topN : resultCountLimit);

        if (logger.isDetailTraceEnabled()) {
	        String msg = "";
	        if (topN < resultCountLimit)
	            msg = ", limit with TopN = " + effectiveResultCountLimit;
	        logger.traceDetail("Effective result count limit = " + resultCountLimit + msg);
        }
    }

    /**
     * Counts results beyond the first page by running count-only pages. It starts from where
     * counting stopped, or from the page continuation for DB-first searches, and runs until the
     * limit is reached, counting times out or the continuations end. Finally it prefixes the page
     * continuation with the count and puts back the page's row-limit flag.
     */
    private void doResultCountSearch (SearchResponse searchResponse, DaphneQuery rootNode, String searchSQL, int topN) {

    	String searchContinueWith = searchResponse.getEngineSet().getPaging().getContinuation();
        if (searchContinueWith == null || searchContinueWith.length() == 0)
        	// This is the end of the normal paged query result so nothing to do here.
        	return;

        String continueFrom = null;
        if (cbrDBFirst)
        	continueFrom = searchContinueWith;
        else {
	        // No saved counting position means counting already ended while the first page was
	        // read, so only the count prefix is added.
	        if (lastContinueWith == null) {
	        	// Counting has nothing left to continue; set the count continuation from the paged query result.
	        	setResultCountContinueWith(searchResponse, topN);
	        	return;
	        }
	        continueFrom = lastContinueWith;
        }

        if (logger.isDetailTraceEnabled())
            logger.traceDetail("Result Count found = " + resultCountFound);

        int lastCount = 0;

        // retrieve all records in the paged query to count numbers of results found
        SearchResponse searchResp = null;

        PerformanceTimer perfTimer = new PerformanceTimer(false);

        boolean saveContentFullTextRowLimitExceeded = contentFullTextRowLimitExceeded;

        // countingAhead makes later timeouts produce a partial count instead of failing the
        // search.
        countingAhead = true;
        // The property filter and its maps are dropped, so counting rounds read rows without the
        // caller's filter.
        adHocStmt.filter = null;
        adHocStmt.filterElementMap = null;
        adHocStmt.orderedFilterTypes = null;
        do {
        	reset();
        	lastContinueWith = null;

            if (logger.isDetailTraceEnabled())
                logger.traceDetail("Result Count search for: \"" + searchSQL + "\" continue from: '" + continueFrom + "'");

            if (logger.isSummaryTraceEnabled()) {
            	perfTimer.start();
            	lastCount = resultCountFound;
            }

        	// effectiveResultCountLimit serves as topN for the counting rounds, so they never
        	// count past the limit.
        	adHocStmt.buildSQLStatement(rootNode, continueFrom, effectiveResultCountLimit, adHocStmt.pageSize);

        	searchResp = doSearchPage(rootNode, continueFrom, effectiveResultCountLimit);

        	if (logger.isSummaryTraceEnabled()) {
                String longRunning = "";
		        double perfTime = perfTimer.getElapsedTime(true);
	            if (perfTime > longRunningSearchTraceTime)
	                longRunning = "long running ";
		        logger.traceSummary("Result Count search time = " + String.format("%.3f", perfTime) + " milliseconds for " + (resultCountFound-lastCount) + " records for " + longRunning + "search: \"" + searchSQL + "\" continue from: '" + continueFrom + "'");
        	}

            if (logger.isDetailTraceEnabled())
                logger.traceDetail("Result Count found = " + resultCountFound);

        	// Counting stops at the limit or on a counting timeout. Otherwise the next position is
        	// the last counting position, or the continuation of the counted page for DB-first
        	// searches.
        	if (resultCountFound >= effectiveResultCountLimit || foundPartialCount)
        		break;

    		if (searchResp == null)
    			break;

        	if (cbrDBFirst)
        		continueFrom = searchResp.getEngineSet().getPaging().getContinuation();
        	else
        		continueFrom = lastContinueWith;
        }
        while(continueFrom != null);

        // Prefix the continuation of the original paged query result with the result count
        setResultCountContinueWith(searchResponse, topN);

        // The counting rounds may set the row-limit flag, so the page's own value is restored
        // here.
        contentFullTextRowLimitExceeded = saveContentFullTextRowLimitExceeded;
    }

    /**
     * Puts "Count:<n>;" in front of the page continuation. The count is negative when it is not
     * exact: the limit was reached below topN, counting timed out, or the content row limit was
     * hit while counting. For example, 5000 found with limit 5000 and topN BigNum gives
     * "Count:-5000;", while 3120 found in full gives "Count:3120;".
     */
    private void setResultCountContinueWith (SearchResponse searchResponse, int topN) {
        if ((resultCountFound >= resultCountLimit && resultCountLimit < topN) || foundPartialCount || resultCountFullTextRowLimitExceeded)
            resultCountFound = -resultCountFound;
        String searchContinueWith = searchResponse.getEngineSet().getPaging().getContinuation();
        searchContinueWith = "Count:" + resultCountFound + ";" + searchContinueWith;
        searchResponse.getEngineSet().getPaging().setContinuation(searchContinueWith);
    }

    // The class is used to store objectId, indexationId and order by values to support CBR DB First search
    private static class DBFirstCBRQueryItem
    {
        protected Id objectId = null;
        protected Id indexationId = null;
        /**
         * A copy taken when the row was read, so it stays valid after later rows overwrite the
         * shared order-by array.
         */
        protected Object[] orderByValues = null;
    }

    /**
     * Fetches one page of a paged DB-first content search. Database rows that match the
     * non-content conditions are read in rounds, then checked in batches against the content index
     * by doScalarCBRSearch, which keeps only the hits. The number of DB rows per round is
     * estimated from the hit ratio (hits per thousand rows searched) carried in the continuation.
     */
    private SearchResponse doSearchCBRDBFirst (DaphneQuery rootNode, String continueFrom, int topN, int newPageSize) {

        adHocStmt.buildSQLStatement(rootNode, continueFrom, topN, newPageSize);

    	if(hasInvalidPropertiesOrClasses(false)) 
        	return null;

        // These are copied before the rounds because each later buildSQLStatement and reset
        // rebuilds the statement from a continuation.
        int recsAlreadyReturned = adHocStmt.recsAlreadyReturned;
        int maxRecsToReturn = adHocStmt.maxRecsToReturn;
        boolean onLastPage = adHocStmt.onLastPage;

        // On later pages the counters are seeded from the carried ratio. For example, 200 rows
        // returned at ratio 400 gives numHits 200 and numSearched 500; with no ratio, or over
        // 2,000,000 rows, they start as the ratio per 1000.
        if (recsAlreadyReturned > 0) {
        	// Initialize cbrDBFirst search hit ratio for db first search on remaining pages
        	if (adHocStmt.cbrHitRatio > 0 && recsAlreadyReturned <= 2000000) {
	        	cbrDBFirstQuery.numHits = recsAlreadyReturned;
	        	cbrDBFirstQuery.numSearched = (cbrDBFirstQuery.numHits * 1000) / adHocStmt.cbrHitRatio;
        	}
        	else {
	        	cbrDBFirstQuery.numHits = adHocStmt.cbrHitRatio;
	        	cbrDBFirstQuery.numSearched = 1000;
        	}
        }

        int adjustedTopNPassedToDB = 0;
        int dbRowsToFetch;
        // The starting row count is the statement's DB top N if it has one, otherwise twice the
        // rows wanted.
        if (adHocStmt.topNPassedToDB > 0)
            dbRowsToFetch = adHocStmt.topNPassedToDB;
        else
            dbRowsToFetch = (2 * maxRecsToReturn);

        // At 600 or more hits per thousand, when over 120 rows were planned, 50 rows wanted at
        // ratio 600 gives 50*1000/500 = 100. Below that, with a known ratio, 50 rows at ratio 200
        // gives 50*1200/200 = 300, and ratio 0 gives MaxDBFirstTopNPassedToDB. In the lower-ratio
        // branch the result is at most MaxDBFirstTopNPassedToDB, and a value above the DB top N
        // replaces that top N in each round.
        if (adHocStmt.cbrHitRatio >= 600) {
        	// High hit ratio: fetch only about as many DB rows as are needed to fill the page
            if (dbRowsToFetch > 120 && maxRecsToReturn <= MaxScalarQuerySize)
                dbRowsToFetch = (maxRecsToReturn * 1000) / (adHocStmt.cbrHitRatio - 100);
        }
        else if (adHocStmt.cbrHitRatio >= 0 && dbRowsToFetch < MaxDBFirstTopNPassedToDB) {
        	// Lower or unknown hit ratio: fetch more DB rows, bounded by MaxDBFirstTopNPassedToDB
            if (adHocStmt.cbrHitRatio > 0 && maxRecsToReturn <= MaxScalarQuerySize)
            	dbRowsToFetch = (maxRecsToReturn * 1200) / adHocStmt.cbrHitRatio;
            else
                dbRowsToFetch = MaxDBFirstTopNPassedToDB;

            if (dbRowsToFetch > MaxDBFirstTopNPassedToDB)
                dbRowsToFetch = MaxDBFirstTopNPassedToDB;
            if (adHocStmt.topNPassedToDB > 0) {
                if (dbRowsToFetch > adHocStmt.topNPassedToDB) {
                    adjustedTopNPassedToDB = dbRowsToFetch;
                }
            }
        }
        // Never fewer than 100 DB rows per round.
        if (dbRowsToFetch < 100)
            dbRowsToFetch = 100;

        if (logger.isDetailTraceEnabled())
            logger.traceDetail("DB First: pagesize = " + newPageSize + ", recsAlreadyReturned = "
            				   + adHocStmt.recsAlreadyReturned + ", onLastPage = " + onLastPage
            				   + ", maxRecsToReturn = " + maxRecsToReturn + ", dbRowsToFetch = "
            				   + dbRowsToFetch + ", cbrHitRatio = " + adHocStmt.cbrHitRatio);

        int arraySize = dbRowsToFetch > 1000 ? 1000 : dbRowsToFetch;
        ArrayList<DBFirstCBRQueryItem> cbrDBFirstResults = new ArrayList<DBFirstCBRQueryItem>(arraySize);
        AbstractEngineSet abstractCollection = createAbstractCollection(arraySize);

        // Row 0 holds the current order by values, row 1 the last values returned.
        Object[][] orderByValues = new Object[2][adHocStmt.orderByInfo.numOrderColumns];

        // We have a last distinct value from a previous page returned from the database.  Use it as starting last value for this page.
        if (adHocStmt.lastDistinctVals != null) {
            for (int i=0; i < adHocStmt.orderByInfo.numOrderColumns; i++)
                orderByValues[1][i] = adHocStmt.lastDistinctVals[i];
        }

        boolean endOfResults = false;

        int timeout = getSearchTimeout();

        // Each round rebuilds the SQL from the current continuation and reads up to dbRowsToFetch
        // accepted rows. It stops when the DB rows end, time ran out or enough candidates were
        // collected; otherwise it continues from the last row read.
        for(;;) {

            adHocStmt.buildSQLStatement(rootNode, continueFrom, topN, newPageSize);

            if (adjustedTopNPassedToDB > 0) {
                adHocStmt.setTopNPassedToDB(adjustedTopNPassedToDB);
            }

            setStatementTimeout(timeout);
            if (foundPartialCount || foundPartialResults)
                break;
            try {
                DBResult dbResult = executeSQLStatement();
                endOfResults = getDBFirstSearchResponse(abstractCollection, cbrDBFirstResults,
                                                        orderByValues, dbRowsToFetch, dbResult, timeout);
            }
            catch (EngineRuntimeException e) {
                if (countingAhead) {
                    if (logger.isDetailTraceEnabled())
                        logger.traceDetail("DB First: Result Count has timed out during DB First query execution. Returning partial count of " + resultCountFound + " results.");
                    foundPartialCount = true;
                }
                else
                    throw e;
            }
            finally {
                adHocStmt.stmt.close();
            }

            if (logger.isDetailTraceEnabled())
                logger.traceDetail("DB First: Filled DB search page, size = " + abstractCollection.getList().size() + ", endOfResults = " + endOfResults);

            // Got all DB query results which satisfy the search criteria.
            if (endOfResults || foundPartialCount || foundPartialResults || abstractCollection.getList().size() >= maxRecsToReturn)
                break;

            // Not enough records yet. Continue the DB query from the last row read.
            Paging pagingContext = abstractCollection.getPaging();
            // This continuation is built from the last row read, with a count of 0 and no content
            // query, only to position the next DB round.
            setContinueWith(pagingContext, orderByValues, 0, null, 0, false);
            continueFrom = pagingContext.getContinuation();

            reset();
        }

        // After a timeout the candidates are dropped, so doScalarCBRSearch does nothing and the
        // page is empty.
        if (foundPartialCount || foundPartialResults) {
            abstractCollection.getList().clear();
            cbrDBFirstResults.clear();
        }
        doScalarCBRSearch(abstractCollection, cbrDBFirstResults, orderByValues, maxRecsToReturn, timeout);

        SearchResponse searchResponse = createSearchResponse(abstractCollection);
        int cnt = abstractCollection.getList().size();
        // While counting, every hit returned on this page is added to resultCountFound.
        if (doResultCount)
            resultCountFound += cnt;

        // More data remains unless the statement was on its last page and the page is full, a
        // timeout occurred, or the DB rows ended and either the page is short or every candidate
        // became a hit.
        boolean moreData = true;
        if (onLastPage && cnt >= maxRecsToReturn)
            moreData = false;
        else if (foundPartialCount || foundPartialResults)
            moreData = false;
        else if (endOfResults && (cnt < maxRecsToReturn || cnt == cbrDBFirstResults.size()))
            // No more data if the DB query reached its end and every result was already used.
            moreData = false;

        Paging pagingContext = abstractCollection.getPaging();

        // recsAlreadyReturned is restored to its value from before the rounds, so the continuation
        // counts from the start of the page plus cnt.
        if (moreData) {
            adHocStmt.recsAlreadyReturned = recsAlreadyReturned;
            setContinueWith(pagingContext, orderByValues, cnt, null, 0, false);
            continueFrom = pagingContext.getContinuation();
        }
        else
        	pagingContext.setContinuation(null);

        return searchResponse;
    }

    /**
     * Reads up to dbRowsToFetch accepted rows into the collection. For each it records an item
     * with the joined object's id, indexation id and a copy of its order-by values, for the scalar
     * content check. It returns true only when the rows really ended, not when the DB top N cap
     * cut them off, and for continuable searches it adds the rejected rows to numSearched.
     */
    private boolean getDBFirstSearchResponse(AbstractEngineSet abstractCollection, ArrayList<DBFirstCBRQueryItem> cbrDBFirstResults,
                                             Object[][] orderByValues, int dbRowsToFetch, DBResult res, int timeout) {
        int cnt = 0;
        int totalCnt = 0;
        boolean endOfResults = false;

        for(;;) {
            adHocStmt.clearValuesLoadedInSelectionList();
            if (!loadObject(res)) {
                // For TopN we need to make sure the ad-hoc query didn't hit the TopN per query,
                // so we can distinguish if we really hit the end of result set or just the TopN per query
                if (adHocStmt.topNPassedToDB <= 0 || totalCnt < adHocStmt.topNPassedToDB)
                    endOfResults = true;
                break;
            }

            checkRowProcessingTimeout(totalCnt++, timeout, false);
            if (foundPartialCount || foundPartialResults) {
                endOfResults = true;
                break;
            }

            loadOrderByValues(res, orderByValues, null);

            if (!postLoadAccessCheck() || (adHocStmt.returnEngineObjects
                                           && adHocStmt.getTableInfo(adHocStmt.selectedTableNum).objectIdentity == null)
                || (adHocStmt.hasSelectedCustomFunctions && (!evaluateCustomFunctions())))
                continue;

            addDBResultToAbstractCollection(abstractCollection, res);

            DBFirstCBRQueryItem dbFirstQueryItem = new DBFirstCBRQueryItem();
            AdHocTableInfo cbrJoinedTableAhti = adHocStmt.getTableInfo(adHocStmt.cbrJoinedTableNum);
            dbFirstQueryItem.objectId = cbrJoinedTableAhti.objectIdentity.getObjectId();
            dbFirstQueryItem.indexationId = cbrJoinedTableAhti.indexationId;
            dbFirstQueryItem.orderByValues = new Object[adHocStmt.orderByInfo.numOrderColumns];
            for (int j=0; j < adHocStmt.orderByInfo.numOrderColumns; j++) {
                dbFirstQueryItem.orderByValues[j] = orderByValues[0][j];
            }

            cbrDBFirstResults.add(dbFirstQueryItem);

            if (++cnt >= dbRowsToFetch)
                break;
        }

        if (adHocStmt.continuable) {
            cbrDBFirstQuery.numSearched += (totalCnt - cnt);
        }

        return endOfResults;
    }

    /**
     * Runs the scalar content check over the candidates in batches of scalarCBRQueryBatchSize and
     * collects the hits into a new list, which then replaces the collection's list. With no
     * candidates the collection is left as it is.
     */
    private void doScalarCBRSearch (AbstractEngineSet abstractCollection, ArrayList<DBFirstCBRQueryItem> dbFirstResults,
                                    Object[][] orderByValues, int maxRecsToReturn, int timeout) {
        if (!dbFirstResults.isEmpty()) {
            int arraySize = maxRecsToReturn > dbFirstResults.size() ? dbFirstResults.size() : maxRecsToReturn;
            AbstractEngineSet newAbstractCol = createAbstractCollection(arraySize > 1000 ? 1000 : arraySize);

            // Mark the starting position of the DB result set to begin the scalar query from
            int dbResultsPosition = 0;
            PerformanceTimer perfTimer = new PerformanceTimer(true);

            for (;;) {
                if (logger.isDetailTraceEnabled())
                    logger.traceDetail("DB First: Scalar loop result size = " + newAbstractCol.getList().size() + ", resultIndex = " + dbResultsPosition);

                boolean bDone = doScalarCBRSearchImpl(abstractCollection, dbFirstResults, newAbstractCol,
                                                      orderByValues, maxRecsToReturn, dbResultsPosition, timeout);
                if (bDone)
                    break;
                dbResultsPosition += scalarCBRQueryBatchSize;
            }

            if (logger.isDetailTraceEnabled()) {
                double scalarSearchTime = perfTimer.getElapsedTime(true);
                logger.traceDetail("DB First: Scalar Search Total Execution Time = " + String.format("%.3f", scalarSearchTime) +
                                    " milliseconds, Total Records searched = " + dbFirstResults.size() +
                                    ", Record Count = " + newAbstractCol.getList().size());
            }
            // The collection now holds only the content hits, in DB order.
            abstractCollection.setList(newAbstractCol.getList());
        }
    }

    /**
     * Checks one batch, from dbResultsPosition up to the batch size or the last candidate, against
     * the content index. It then walks the batch in DB order and keeps rows whose object id was a
     * hit, skipping distinct duplicates, until the page is full or all hits are placed. It returns
     * true when the candidates or the page are done, or on a timeout, and updates numSearched and
     * numHits for the hit ratio.
     */
    private boolean doScalarCBRSearchImpl(AbstractEngineSet abstractCol, ArrayList<DBFirstCBRQueryItem> dbFirstResults,
                                     AbstractEngineSet newAbstractCol, Object[][] orderByValues, int maxRecsToReturn, int dbResultsPosition, int timeout) {
        // Prepare the scalar query items
        int remaining = dbFirstResults.size() - dbResultsPosition;
        int arraySize = remaining > scalarCBRQueryBatchSize ? scalarCBRQueryBatchSize : remaining;
        ArrayList<CBRScalarQueryItem> queryItems = new ArrayList<CBRScalarQueryItem>(arraySize);
        // Set up end of scalar loop parameters and scalar query.
        boolean bDone = false;
        // Example: 2,500 candidates with batch size 1,000 give batches starting at 0, 1,000 and
        // 2,000. The last batch stops at index 2,499 with bDone set.
        int dbNextPosition = dbResultsPosition + scalarCBRQueryBatchSize;
        for (int i = dbResultsPosition; i < dbNextPosition; i++) {
            DBFirstCBRQueryItem dbFirstQueryItem = dbFirstResults.get(i);
            CBRScalarQueryItem queryItem = new CBRScalarQueryItem(dbFirstQueryItem.objectId, dbFirstQueryItem.indexationId);
            queryItems.add(queryItem);
            if (i == dbFirstResults.size() - 1) {
                // Last batch of results
                dbNextPosition = dbFirstResults.size();
                bDone = true;
                break;
            }
        }

        CBRScalarQuery cbrScalarQuery = CBRConfiguration.getCBRScalarQuery(cbrDBFirstQuery.cbrSearchType);

        cbrScalarQuery.prepareSearch(objStoreCache, cbrDBFirstQuery.contentPropName, cbrDBFirstQuery.contentSearchString, cbrDBFirstQuery.orderByScore,
                                     cbrDBFirstQuery.returnScore, cbrDBFirstQuery.returnSummary, cbrDBFirstQuery.returnHighlightOffsets, getTimeRemaining(timeout));
        PerformanceTimer perfTimer = new PerformanceTimer(true);

        // Execute Scalar Query
        ArrayList<CBRScalarQueryResult> scalarQueryResults = null;
        try {
            scalarQueryResults = cbrScalarQuery.executeScalar(queryItems);
        }
        catch (EngineRuntimeException e) {
            if (countingAhead) {
                if (logger.isDetailTraceEnabled())
                    logger.traceDetail("Result Count has timed out during scalar CBR search. Returning partial count of " + resultCountFound + " results.");
                foundPartialCount = true;
                return true;
            }
            else if ((e.getExceptionCode() == ExceptionCode.E_TRANSACTION_TIMEOUT) && returnPartialResultsDuringTimeout) {
                if (logger.isDetailTraceEnabled())
                    logger.traceDetail("Search has timed out during scalar CBR execution: \"" + adHocStmt.searchString + "\"");
                foundPartialResults = true;
                return true;
            }
            else
                throw e;
        }

        if (logger.isDetailTraceEnabled()) {
            double scalarExecuteTime = perfTimer.getElapsedTime(true);
            logger.traceDetail("DB First: Scalar execution time = " + String.format("%.3f", scalarExecuteTime)
                               + " milliseconds, Items searched = " + queryItems.size() +
                               ", CBR Hits = " + scalarQueryResults.size());
        }

        // A batch without hits still counts as searched.
        if (scalarQueryResults.isEmpty()) {
            // No CBR hits in this batch
            cbrDBFirstQuery.numSearched += dbNextPosition - dbResultsPosition;
            return bDone;
        }

        // Map the object ids of the CBR hits to their result index for lookup from the DB First results.
        HashMap<Id, Integer> scalarIdMap = new HashMap<Id, Integer>();
        // Hits are mapped by object id to their index in the scalar results, which is used to find
        // the score, summary and offsets for a DB row.
        for (int i = 0; i < scalarQueryResults.size(); i++) {
            scalarIdMap.put(scalarQueryResults.get(i).getObjectId(), i);
        }

        ArrayList abstractColList = (ArrayList)abstractCol.getList();
        ArrayList newAbstractColList = (ArrayList)newAbstractCol.getList();
        int numHits = 0;
        int numDistinctHits = 0;
        boolean bHitMaxRecs = false;
        boolean hadSelectedCBRProps = cbrDBFirstQuery.cbrSelectedPropsArray != null;
        for (int iRes = dbResultsPosition; iRes < dbNextPosition; iRes++) {
            DBFirstCBRQueryItem dbFirstQueryItem = dbFirstResults.get(iRes);

            // The time check uses the candidate position, so it runs every 100 positions.
            checkRowProcessingTimeout(iRes, timeout, false);
            if (foundPartialCount || foundPartialResults)
                return true;

            // The order-by values come from the saved item, because the DB result is no longer on
            // this row.
            loadOrderByValues(null, orderByValues, dbFirstQueryItem);
            Integer scalarHitIndex = scalarIdMap.get(dbFirstQueryItem.objectId);
            if (scalarHitIndex != null) {
                numHits++; // match found in result vector
                // For distinct queries, a hit equal to the last kept values is dropped, and the
                // batch stops once every hit has been seen.
                if (adHocStmt.rootNode.isQueryDistinct() && isDuplicateObject(orderByValues, orderByValues[1][0] != null)) {
                    if (numHits >= scalarQueryResults.size())
                        break;
                }
                else {
                    numDistinctHits++;
                    // The collection and the candidate list were filled together, so index iRes
                    // refers to the same row in both. With CBR properties selected, the row is
                    // rebuilt with the hit's values.
                    if (hadSelectedCBRProps) {
                        RepositoryRow rr = (RepositoryRowImpl)abstractColList.get(iRes);
                        RepositoryRow rrNew = restoreSelectedCBRProperties(scalarQueryResults, scalarHitIndex, rr);
                        newAbstractColList.add(rrNew);
                    }
                    else
                        newAbstractColList.add(abstractColList.get(iRes));
                    if (adHocStmt.rootNode.isQueryDistinct()) {
                        for (int j = 0; j < adHocStmt.orderByInfo.numOrderColumns; j++)
                            orderByValues[1][j] = orderByValues[0][j];
                    }
                    // Get out of the loop when max records to return is met
                    if (newAbstractColList.size() >= maxRecsToReturn) {
                        if (logger.isDetailTraceEnabled())
                            logger.traceDetail("DB First: Scalar query finished processing page");
                        bDone = true;
                        bHitMaxRecs = true;
                        break;
                    }

                    // After the last hit, the order-by values of the batch's last candidate are
                    // loaded, so a continuation starts after the whole batch.
                    if (numHits >= scalarQueryResults.size()) {
                        // No more CBR hit matches in this batch
                        loadOrderByValues(null, orderByValues, dbFirstResults.get(dbNextPosition - 1));
                        break;
                    }
                }
            }
        }

        // The whole batch counts as searched. Distinct queries count only the kept hits and, when
        // the page filled early, take the hits not yet reached off the searched count; other
        // queries count every hit.
        cbrDBFirstQuery.numSearched += (dbNextPosition - dbResultsPosition);
        if (adHocStmt.rootNode.isQueryDistinct()) {
            cbrDBFirstQuery.numHits += numDistinctHits;
            if (bHitMaxRecs)
                cbrDBFirstQuery.numSearched -= (scalarQueryResults.size() - numHits);
        }
        else
            cbrDBFirstQuery.numHits += scalarQueryResults.size();

        return bDone;
    }

    /**
     * Copies back the order-by selection indexes saved when the DB-first query was built for a
     * merged scope, so the merge reads the order-by values from the expected positions.
     */
    private void restoreOrderBySelectionListIndexes() {
        if (cbrDBFirstQuery.orderBySelectionListIndexes == null)
            return;
        for (int i=0; i < adHocStmt.orderByInfo.numOrderColumns; i++)
            adHocStmt.orderByInfo.selectionListIndex[i] = cbrDBFirstQuery.orderBySelectionListIndexes[i];
    }

    /**
     * Builds a new row with the hit's CBR values at the positions where they were selected, and
     * the DB row's other properties filling the remaining positions in order. With
     * addedThisProperty, the DB row's first property is left out. Example: DB row [X, A, B] with
     * addedThisProperty and rank selected at position 1 gives [A, rank, B]. Rank, summary, queried
     * object, class description and highlight offsets are taken from the scalar result or the
     * store; any other CBR property gets null.
     */
    private RepositoryRow restoreSelectedCBRProperties(ArrayList<CBRScalarQueryResult> scalarQueryResults, int scalarHitIndex,
                                                       RepositoryRow rr) {
        Property[] propsArray = rr.getProperties().toArray();
        RepositoryRowProperties rrpNew = new RepositoryRowProperties();
        RepositoryRow rrNew = new RepositoryRowImpl(rrpNew);
        rrpNew.setObjectIds(((RepositoryRowProperties)rr.getProperties()).getObjectIds());

        int cntSelectedCBRProps = 0;
        int totalSelectedProps = propsArray.length + cbrDBFirstQuery.cbrSelectedPropsArray.size();
        CBRDBFirstQuery.CBRSelectedProps selectedCBRProp = null;

        int origIndex = 0;
        int indexStart = 0;
        if (cbrDBFirstQuery.addedThisProperty)
            indexStart = 1;

        for (int iProp = indexStart; iProp < totalSelectedProps; iProp++) {
            if (cntSelectedCBRProps < cbrDBFirstQuery.cbrSelectedPropsArray.size())
                selectedCBRProp = cbrDBFirstQuery.cbrSelectedPropsArray.get(cntSelectedCBRProps);
            else
                selectedCBRProp = null;

            origIndex = iProp - indexStart;
            if (selectedCBRProp != null && selectedCBRProp.selectionIndex == origIndex) {
                // Selected Property is a CBR property. Restore
                // Create new property from the merged property info
                Object value = null;
                Id propId = selectedCBRProp.mergedProperty.getPrimaryId();
                if (propId.equals(Constants.Prop_Rank)) {
                    value = scalarQueryResults.get(scalarHitIndex).getScore();
                }
                else if (propId.equals(Constants.Prop_ContentSummary)) {
                    String myStr = scalarQueryResults.get(scalarHitIndex).getSummary();
                    if (myStr == null || myStr.length() == 0)
                        myStr = "";
                    value = myStr;
                }
                else if (propId.equals(Constants.Prop_QueriedObject)) {
                    value = new RepositoryIdentity(adHocStmt.cbrJoinedClassName, new GlobalIdentity("ObjectStore", objStoreCache.getObjectStoreId()),
                                                   scalarQueryResults.get(scalarHitIndex).getObjectId());
                }
                else if (propId.equals(Constants.Prop_ClassDescription)) {
                    value = new RepositoryIdentity("ClassDescription", new GlobalIdentity("ObjectStore", objStoreCache.getObjectStoreId()),
                                                   Constants.Class_VerityContentSearch);
                }
                else if (propId.equals(Constants.Prop_HighlightOffsets)) {
                    List<Integer> offSets = scalarQueryResults.get(scalarHitIndex).getHighlightOffsets();
                    Integer32List offSetsList = Factory.Integer32List.createList();
                    if (!offSets.isEmpty()) {
                        offSetsList.addAll(offSets);
                    }
                    value = offSetsList;
                }
                PropertyImpl newProp = adHocStmt.createPropertyWithValue(selectedCBRProp.mergedProperty, selectedCBRProp.propName, selectedCBRProp.settability, value);
                newProp.setDirty(false);
                rrpNew.put(origIndex, newProp);
                cntSelectedCBRProps++;
            }
            else {
                rrpNew.put(origIndex, propsArray[iProp - cntSelectedCBRProps]);
            }
        }
        return rrNew;
    }

    /**
     * Fetches a non-paged DB-first search in one call. One statement runs to the end while its
     * rows are read in rounds of dbRowsToFetch candidates; each round is checked by
     * doScalarCBRSearch and its hits are appended. This continues until maxRecsToReturn rows are
     * found, the rows end or time runs out.
     */
    private SearchResponse doSearchCBRDBFirstNonPaged (DaphneQuery rootNode, int topN) {

        adHocStmt.buildSQLStatement(rootNode, null, topN, BigNum);

    	if(hasInvalidPropertiesOrClasses(false)) 
        	return null;

        int dbRowsToFetch = scalarCBRQueryBatchSize;
        // Example: topN 30 gives 60, raised to 100; topN 800 with batch size 1,000 gives 1,600,
        // cut to 1,000. A topN above 1,000,000 uses the batch size directly.
        if (topN <= MaxScalarQuerySize) {
            dbRowsToFetch = (2 * topN);
            if (dbRowsToFetch < 100)
                dbRowsToFetch = 100;
            if (dbRowsToFetch > scalarCBRQueryBatchSize)
                dbRowsToFetch = scalarCBRQueryBatchSize;
        }

        int arraySize = dbRowsToFetch > 200 ? 200 : dbRowsToFetch;
        ArrayList<DBFirstCBRQueryItem> cbrDBFirstResults = new ArrayList<DBFirstCBRQueryItem>(arraySize);
        AbstractEngineSet abstractCollection = createAbstractCollection(arraySize);
        ArrayList abstractCollectionList = (ArrayList)abstractCollection.getList();
        AbstractEngineSet newAbstractCol = createAbstractCollection(arraySize);

        // Row 0 holds the current order by values, row 1 the last values returned.
        Object[][] orderByValues = new Object[2][adHocStmt.orderByInfo.numOrderColumns];
        boolean endOfResults = false;

        int timeout = getSearchTimeout();
        setStatementTimeout(timeout);
        // If no time remained, an empty response is returned without running the statement.
        if (foundPartialResults)
            return createSearchResponse(abstractCollection);
        try {
            DBResult dbResult = executeSQLStatement();

            for (;;) {
                endOfResults = getDBFirstSearchResponse(newAbstractCol, cbrDBFirstResults,
                                                        orderByValues, dbRowsToFetch, dbResult, timeout);
                if (foundPartialResults)
                    // Return partial results without calling doScalarCBRSearch
                    break;
                if (logger.isDetailTraceEnabled())
                    logger.traceDetail("DB First: Non-paged scalar query loop, DB results size = " + ((ArrayList)newAbstractCol.getList()).size() + ", endOfResults = " + endOfResults + ", dbRowsToFetch = " + dbRowsToFetch);

                // The scalar check is asked only for the rows still missing.
                doScalarCBRSearch(newAbstractCol, cbrDBFirstResults, orderByValues, (adHocStmt.maxRecsToReturn - abstractCollectionList.size()), timeout);

                ArrayList newAbstractColList = (ArrayList)newAbstractCol.getList();
                abstractCollectionList.addAll(newAbstractColList);

                // Got all DB query results which satisfy the search criteria.
                if (endOfResults || abstractCollectionList.size() >= adHocStmt.maxRecsToReturn || foundPartialResults)
                    break;

                // Adjust the number of DB rows to fetch next from the hit ratio so far, up to the scalar batch size
                if (dbRowsToFetch < scalarCBRQueryBatchSize) {
                    // Example: 80 hits in 1,000 searched gives ratio 80, so with topN 100 and 20
                    // found the next round reads 80*1200/80 = 1,200 rows before the batch-size
                    // cap. A result under 100 becomes 120, and without hits the round size
                    // doubles.
                    int hitRatio = 0;
                    if (cbrDBFirstQuery.numSearched > 0)
                        hitRatio = (cbrDBFirstQuery.numHits * 1000) / cbrDBFirstQuery.numSearched;
                    if (hitRatio > 0) {
                        dbRowsToFetch = ((topN - abstractCollectionList.size()) * 1200) / hitRatio;
                        if (dbRowsToFetch < 100)
                            dbRowsToFetch = 120;
                    }
                    else
                        dbRowsToFetch = 2 * dbRowsToFetch;
                    if (dbRowsToFetch > scalarCBRQueryBatchSize)
                        dbRowsToFetch = scalarCBRQueryBatchSize;
                }
                cbrDBFirstResults.clear();
                newAbstractColList.clear();
                // The timeout value is read again each round, but the remaining time is still
                // measured from construction.
                timeout = getSearchTimeout();
            }
        }
        finally {
        	adHocStmt.stmt.close();
        }
        return createSearchResponse(abstractCollection);
    }

    /**
     * Creates an empty result set. For engine objects it is a SubSetImpl typed by the selected
     * table's required class or, when there is none, by the first store in the scope that defines
     * the table's class. For rows it is a repository row collection. The size is only the initial
     * capacity.
     */
    private AbstractEngineSet createAbstractCollection(int arraySize) {
        AbstractEngineSet abstractCollection = null;
		
        // Instantiate array list used to return payload
        if (adHocStmt.returnEngineObjects) {
		    AdHocTableInfo ahti = adHocStmt.getTableInfo(adHocStmt.selectedTableNum);
		    ClassInfo ci = ahti.requiredClass;
		    ObjectStoreCache osc = objStoreCache;
		    if (ci == null) {
		    	// If there is no required class, then we will pick a type for our payload set based upon the first class
		    	//   representing this object that we can find.
				int osNum;
		    	for (osNum = 0; osNum < metaCache.getNumStores() && ((ci = ahti.mergedClass.getScopeClassInfo(osNum)) == null); osNum++);
		    	if (ci == null)
		    		throw new EngineRuntimeException(ExceptionCode.RETRIEVE_NO_REQUIRED_CLASS, "*", ExceptionContext.DB_ERROR_ADDITIONAL_CONTEXT, adHocStmt.getAdditionalContext());
		    	osc = metaCache.getStore(osNum);
		    }

		    Class engineObjectClass = IndependentClassRetriever.getJavaClass(ci.getSymbolicClassName(), osc);
            ArrayList objSet = new ArrayList(arraySize);
            abstractCollection = new SubSetImpl(engineObjectClass, objSet);
        }
		else {
		    abstractCollection = new RepositoryRowCollectionImpl(adHocStmt.getConnection());
		}
        return abstractCollection;
    }

    /**
     * Adds the current row. Engine objects are created from the selected table's class and id,
     * with their update sequence number and selected properties loaded; repository rows are built
     * from the selection list.
     */
    private void addDBResultToAbstractCollection(AbstractEngineSet abstractCollection, DBResult res) {
    	if (adHocStmt.returnEngineObjects) {
		    AdHocTableInfo ahti = adHocStmt.getTableInfo(adHocStmt.selectedTableNum);
		    EngineObjectImpl engObj = adHocStmt.createEngineObject(adHocStmt.getDomain(), objStoreCache.getObjectStoreId(), ahti.actualClass, ahti.objectIdentity.getObjectId());
		    engObj.setUpdateSequenceNumber(res.getInt(ahti.epochIdColumn));
		    ahti.retriever.loadObjectFromSelectionList(engObj, adHocStmt.filter, res);
            abstractCollection.getList().add(engObj);
		}
		else {
            RepositoryRowProperties rrp = new RepositoryRowProperties();
            RepositoryRow rr = new RepositoryRowImpl(rrp);
            abstractCollection.getList().add(rr);

            // Merged repository-row searches keep, in column order, the DB-row id of each order-by
            // column that is not in the selection list, or null for columns from an earlier merged
            // search.
            if (adHocStmt.orderByInfo.numUnselectedObjectIds > 0 && adHocStmt.multipleOSQuery) {
                // Save the object ids of the unselected order-by columns for merging across object stores.
                Id[] objectIds = new Id[adHocStmt.orderByInfo.numUnselectedObjectIds];
                int k = 0;
                for (int j=0; j < adHocStmt.orderByInfo.numOrderColumns; j++) {
                    if (adHocStmt.orderByInfo.selectionListIndex[j] < 0) {
                        if (adHocStmt.orderByInfo.columnIndex[j] >= 0)
                            objectIds[k] = res.getId(adHocStmt.orderByInfo.columnIndex[j]);
                        else
                            // If column index < 0, then the value was in the part of the order by list that
                            // originated in a previous multi-os search
                            objectIds[k] = null;
                        k++;
                    }
                }
                rrp.setObjectIds(objectIds);
            }
            loadRepositoryRowFromSelectionList(rrp);
		}
    }

    /**
     * Sets the continuation only when one could be built, then clears the row-limit flag, so the
     * callers will not turn this page's continuation into a row-limit error.
     */
    private void setContinueWith (Paging pagingContext, Object[][] orderByValues, int cnt, CBREngineQuery cbrQuery, int lastSeqNum, boolean optimizeDistinct) {
        String continueWith = getContinueWith(pagingContext, orderByValues, cnt, cbrQuery, lastSeqNum, optimizeDistinct);
    	if (continueWith != null) {
            contentFullTextRowLimitExceeded = false;
            pagingContext.setContinuation(continueWith);
    	}
    }

	/**
	 * Builds the continuation for the rows read so far. Continuable content searches use
	 * "<returned>;<next seq>;<hit ratio>;" and, for text search, the encoded content continuation;
	 * for example, 100 returned with last seq 140 starts "100;141;". Other searches encode row 0's
	 * order-by values and the returned count, prefixed by "&<ratio>;" for DB-first or "+" when the
	 * last row may serve as the distinct value. Distinct values go in front where needed, and the
	 * result-count prefix goes first.
	 */
	private String getContinueWith (Paging pagingContext, Object[][] orderByValues, int cnt, CBREngineQuery cbrQuery, int lastSeqNum, boolean optimizeDistinct) {
		String continueWith = null;

        if (adHocStmt.cbrContinuable) {
            continueWith = adHocStmt.recsAlreadyReturned + cnt + ";" + (lastSeqNum + 1) + ";" + cbrQuery.calculateHitRatio(cnt, lastSeqNum) + ";";
            if (CBRSearchType.TEXT_SEARCH == adHocStmt.getCBRSearchType()) {
                // With no row kept on this page, the content query is told its results were
                // rejected before the continuation is encoded.
                if (cnt == 0)
                    cbrQuery.setResultsRejected(true);
                cbrQuery.buildAndEncodeContinueFrom();
                continueWith += cbrQuery.getContinueFrom() + ";";
            }
            if (adHocStmt.rootNode.isQueryDistinct()) {
                continueWith = getDistinctStr(orderByValues, cnt) + continueWith;
            }
        }
    	else {
    		continueWith = AdHocStatement.buildContinueString(adHocStmt.orderByInfo.numOrderColumns, orderByValues[0], adHocStmt.orderByInfo.mergeProps, adHocStmt.recsAlreadyReturned + cnt);
    		if (continueWith != null) {
    		    if (cbrDBFirst) {
    		        if (adHocStmt.rootNode.isQueryDistinct()) {
    		            continueWith = getDistinctStr(orderByValues, cnt) + continueWith;
    		        }

    		        // Default to the CBR hit ratio of the search, unless one was measured for this search.
    		        int hitRatio = adHocStmt.cbrHitRatio;
    		        // Once rows were searched, the measured ratio replaces the carried one; for
    		        // example, 30 hits in 120 searched gives 250.
    		        if (cbrDBFirstQuery.numSearched > 0 && cbrDBFirstQuery.numHits <= 2000000)
    		            hitRatio = (cbrDBFirstQuery.numHits * 1000) / cbrDBFirstQuery.numSearched;
    		        continueWith = "&" + hitRatio + ";" + continueWith;
    		    }
    		    else if (optimizeDistinct) {
                    continueWith = "+" + continueWith;
    		    }
    		}
    	}
        if (adHocStmt.resultCountContinuation != null)
        	// Add result count information to the front of the continue-from
        	continueWith = adHocStmt.resultCountContinuation + continueWith;

        return continueWith;
	}

	/**
	 * Encodes the last returned order-by values (row 1) as "<length>;<values>;", in the same form
	 * as a store segment. It gives "0;;" when there are none, meaning no earlier distinct values
	 * and no row on this page.
	 */
	private String getDistinctStr (Object[][] orderByValues, int cnt) {
		String distinctStr = null;
        String distinctValues = null;
		if (adHocStmt.lastDistinctVals != null || cnt > 0)
            distinctValues = AdHocStatement.buildContinueString(adHocStmt.orderByInfo.numOrderColumns, orderByValues[1], adHocStmt.orderByInfo.mergeProps, -1);
        if (distinctValues == null) {
            distinctStr = "0;;";
        }
        else {
            distinctStr = distinctValues.length() + ";" + distinctValues + ";";
        }
        return distinctStr;
	}

	/**
	 * Returns the timeout in seconds. Background tasks use the search's own positive timeout, or
	 * BigNum. Otherwise the store's maximum caps the requested timeout (maximum 60 with 120
	 * requested gives 60), and without a requested timeout the smaller of the store default and
	 * maximum applies. Store values that are not positive count as BigNum.
	 */
	private int getSearchTimeout() {

		if (CallState.getCallContext().isBackgroundTask()) {
			if (adHocStmt.sqlTimeOut > 0)
		        return adHocStmt.sqlTimeOut;
			else
				return BigNum;
		}

        GCDObject gcdObjectStore = GCDHelper.getObject(objStoreCache.getObjectStoreId());
        int gcdMaxTimeOut = gcdObjectStore.getIntegerValue(GCDAttributeId.MAX_QUERY_TIME_LIMIT, 0, BigNum);
        if (gcdMaxTimeOut <= 0 || gcdMaxTimeOut > BigNum)
            gcdMaxTimeOut = BigNum;

        int timeout;

        // Determine the timeout value for this search (maxTimeOut has precedence over defaultTimeOut if both are set)
        if (adHocStmt.sqlTimeOut >= 0) {
            timeout = gcdMaxTimeOut < adHocStmt.sqlTimeOut ? gcdMaxTimeOut : adHocStmt.sqlTimeOut;
        }
        else {
            // No user-defined timeout, so check the object store property
            int gcdDefaultTimeOut =
                gcdObjectStore.getIntegerValue(GCDAttributeId.DEFAULT_QUERY_TIME_LIMIT, 0, BigNum);
            if (gcdDefaultTimeOut <= 0 || gcdDefaultTimeOut > BigNum)
                gcdDefaultTimeOut = BigNum;
            timeout = gcdDefaultTimeOut < gcdMaxTimeOut ? gcdDefaultTimeOut : gcdMaxTimeOut;
        }

        return timeout;
	}

	/**
	 * Checks the time left. If none remains, it marks a partial count or partial results (or
	 * throws when partial results are off), and the callers then skip the statement. Otherwise a
	 * store database timeout can shorten the remaining time, and the statement gets the remaining
	 * milliseconds rounded up to whole seconds (2,500 ms gives 3). With no limit of either kind,
	 * no statement timeout is set.
	 */
	private void setStatementTimeout(int timeout) {
        long timeRemaining = getTimeRemaining(timeout);
        if (timeRemaining <= 0) {
            // No time left: don't execute the statement.
            if (countingAhead) {
                if (logger.isDetailTraceEnabled())
                    logger.traceDetail("Result counting has timed out. Returning partial count of " + resultCountFound + " results.");
                foundPartialCount = true;
            }
            else {
                if (!returnPartialResultsDuringTimeout)
                    throw new EngineRuntimeException(ExceptionCode.E_TRANSACTION_TIMEOUT, null, ExceptionContext.DB_ERROR_ADDITIONAL_CONTEXT, adHocStmt.getAdditionalContext());
                if (logger.isDetailTraceEnabled())
                    logger.traceDetail("Search has timed out prior to statement execution: \"" + adHocStmt.searchString + "\"");
                foundPartialResults = true;
            }
            return;
        }

        long dbTimeout = BigNum;
        if (!CallState.getCallContext().isBackgroundTask()) {
            GCDObject gcdObjectStore = GCDHelper.getObject(objStoreCache.getObjectStoreId());
            dbTimeout = gcdObjectStore.getIntegerValue(GCDAttributeId.QUERY_DATABASE_TIMEOUT, 0, BigNum);
            if (dbTimeout > 0 && dbTimeout < BigNum) {
                // The store's database timeout is in seconds and is turned into milliseconds to
                // compare with timeRemaining.
                dbTimeout = 1000 * dbTimeout;
                timeRemaining = (dbTimeout < timeRemaining ? dbTimeout : timeRemaining);
            }
            else
                dbTimeout = BigNum;
        }
        if (!(timeout == BigNum && dbTimeout == BigNum)) {
        	adHocStmt.stmt.setTimeout((int)((timeRemaining + 999) / 1000));
        }
	}

	/**
	 * Milliseconds left of a timeout given in seconds, measured from construction and never below
	 * 0. For example, timeout 30 after 12,400 ms elapsed leaves 17,600.
	 */
	protected long getTimeRemaining (int timeout) {
        long elapsedTime = (long)startTimer.getElapsedTime(true);
        long timeRemaining = ((long)timeout * 1000) - elapsedTime;
        if (timeRemaining <= 0)
            timeRemaining = 0;
        return timeRemaining;
	}

	/**
	 * Checks the time only on every 100th row (counts 0, 100, 200 and so on), and only when the
	 * configuration allows it. Running out of time while counting gives a partial count; otherwise
	 * it gives partial results, or an exception if those are disabled.
	 */
	private void checkRowProcessingTimeout(int totalCnt, int timeout, boolean countingRemainder) {
        if ((totalCnt % 100) == 0 && checkTimeoutDuringResultProcessing) {
            long timeRemaining = getTimeRemaining(timeout);
            if (timeRemaining <= 0) {
                if (countingAhead || countingRemainder) {
                    if (logger.isDetailTraceEnabled())
                        logger.traceDetail("Result Count has timed out during row retrieval. Returning partial count of " + resultCountFound + " results.");
                    foundPartialCount = true;
                }
                else {
                    if (!returnPartialResultsDuringTimeout)
                        throw new EngineRuntimeException(ExceptionCode.E_TRANSACTION_TIMEOUT, null, ExceptionContext.DB_ERROR_ADDITIONAL_CONTEXT, adHocStmt.getAdditionalContext());
                    if (logger.isDetailTraceEnabled())
                        logger.traceDetail("Search has timed out during row retrieval: \"" + adHocStmt.searchString + "\"");
                    foundPartialResults = true;
                }
            }
        }
	}

	/**
	 * Chooses DB_FIRST or CONTENT_FIRST for a content search. The first search type checked,
	 * non-DB-first continuations and validate-only calls run content first, and DB-first
	 * continuations stay DB first. An explicit option is validated and may ask for dynamic
	 * switching with its own threshold; otherwise the store may enable switching if the query
	 * qualifies. A positive threshold estimates the hit count and goes DB first above it
	 * (threshold 1,000 and estimate 5,000), a zero threshold always goes DB first, and a negative
	 * one content first.
	 */
	private int getCBRQueryOptimization(boolean validateOnly) {
        if (adHocStmt.getCBRSearchType() == CBRSearchType.VERITY)
            return CBR_CONTENT_FIRST;

        if (adHocStmt.continuedCBRDBFirst)
            return CBR_DB_FIRST;

        if (adHocStmt.continueFrom != null && adHocStmt.continueFrom.length() > 0)
        	return CBR_CONTENT_FIRST;  // continued searches that were not DB first are done content first

        if (adHocStmt.getCBRSearchType() == CBRSearchType.NONE)
            throw new EngineRuntimeException(ExceptionCode.E_NOT_SUPPORTED, null, ExceptionContext.CBR_NOT_ENABLED, null);

        int cbrOpt = CBR_CONTENT_FIRST;  // default is content first search method
        int cbrDynamicThreshold = -1;

        // Check the search option to determine the optimization method.
        if (adHocStmt.sqlCBROpt != CBR_NONE) {
            cbrOpt = adHocStmt.sqlCBROpt;
            if (cbrOpt != CBR_CONTENT_FIRST) {
                // Validate that the optimization option can be performed for this query
                validateCBROptimizedSearch(cbrOpt);
                // Using dynamic switching, retrieve the CBR dynamic threshold from the search option
                if (cbrOpt == CBR_DYNAMIC_SWITCHING)
                    cbrDynamicThreshold = adHocStmt.sqlCBRDynamicThreshold;
            }
        }
        // Otherwise, check if the CBR optimization is set to dynamic using the object store property
        else {
            GCDObject objectStore = GCDHelper.getObject(objStoreCache.getObjectStoreId());
            int osOpt = objectStore.getIntegerValue(GCDAttributeId.CBR_OPTIMIZATION, 0, 0);
            if (osOpt == CBR_DYNAMIC_SWITCHING) {
                // Dynamic switching is only used if the query can be run DB first
                if (validateCBROptimizedSearch(CBR_NONE)) {
                    cbrOpt = CBR_DYNAMIC_SWITCHING;
                    cbrDynamicThreshold = objectStore.getIntegerValue(GCDAttributeId.CBR_DYNAMIC_THRESHOLD, 0, -1);
                }
            }
        }

        if (validateOnly)
        	return CBR_CONTENT_FIRST;

        int countEst = 0;
        PerformanceTimer perfTimer = null;
        if (cbrOpt == CBR_DYNAMIC_SWITCHING) {
        	if (cbrDynamicThreshold > 0) {
        		perfTimer = new PerformanceTimer(true);
        		countEst = getCBRCountEstimate(cbrDynamicThreshold);
        		if (countEst > cbrDynamicThreshold)
            		cbrOpt = CBR_DB_FIRST;
        		else
        			cbrOpt = CBR_CONTENT_FIRST;
        	}
        	else if (cbrDynamicThreshold == 0)
        		cbrOpt = CBR_DB_FIRST;
        	else
        		cbrOpt = CBR_CONTENT_FIRST;
        }

        if (logger.isDetailTraceEnabled()) {
            String info = " on object store " + objStoreCache.getObjectStoreName();
            if (cbrDynamicThreshold > 0) {
            	info = info + ": Dynamic Threshold = " + cbrDynamicThreshold + ", Count Estimate = " + countEst +
            		   ", Estimation time = " + String.format("%.3f", perfTimer.getElapsedTime(true)) + " milliseconds";
            } else if (cbrDynamicThreshold == 0)
                info = info + ": Dynamic Threshold = 0";
            if (cbrOpt == CBR_DB_FIRST) {
                logger.traceDetail("CBR Search will be done Database First" + info);
            }
            else if (cbrOpt == CBR_CONTENT_FIRST) {
                logger.traceDetail("CBR Search will be done Content First" + info);
            }
        }

        return cbrOpt;
    }

    /**
     * Returns whether the query can run DB first. The content class must be inner-joined, with no
     * content property conditions, no outer join together with an embedded content join, and no
     * DISTINCT with rank selected. Ordering by rank rejects an explicit DB-first option, rejects
     * explicit switching on a merged scope without the override, and for store-configured
     * switching needs an override setting. With an explicit option each failed rule throws its own
     * error; otherwise the reason is only traced.
     */
    private boolean validateCBROptimizedSearch(int cbrOpt) {
        String reason = null;
        boolean bValid = true;
        boolean usedOption = cbrOpt != CBR_NONE;
        if (!adHocStmt.contentTable.includedViaInnerJoin) {
            if (usedOption)
                throw new EngineRuntimeException(ExceptionCode.RETRIEVE_OPTIMIZED_SEARCH_INVALID_OUTER_JOIN,
                                                 null, ExceptionContext.DB_ERROR_ADDITIONAL_CONTEXT, adHocStmt.getAdditionalContext());
            if (logger.isDetailTraceEnabled())
                reason = "there is an outer join against the Content Search class.";
            bValid = false;
        }
        else if (adHocStmt.hasContentPropertyConditions) {
            if (usedOption)
                throw new EngineRuntimeException(ExceptionCode.RETRIEVE_OPTIMIZED_SEARCH_INVALID_PROPERTY_CONDITIONS,
                                                 null, ExceptionContext.DB_ERROR_ADDITIONAL_CONTEXT, adHocStmt.getAdditionalContext());
            if (logger.isDetailTraceEnabled())
                reason = "there are content search property conditions.";
            bValid = false;
        }
        else if (adHocStmt.usesOuterJoin && adHocStmt.hasEmbeddedContentJoin) {
            if (usedOption)
                throw new EngineRuntimeException(ExceptionCode.RETRIEVE_OPTIMIZED_SEARCH_INVALID_MULTIPLE_JOIN,
                                                 null, ExceptionContext.DB_ERROR_ADDITIONAL_CONTEXT, adHocStmt.getAdditionalContext());
            if (logger.isDetailTraceEnabled())
                reason = "there is a multiple join with an outer join present and the Content Search join is not the last join on the right.";
            bValid = false;
        }
        else if (adHocStmt.selectedDistinctRank)
        {
            if (usedOption)
                throw new EngineRuntimeException(ExceptionCode.RETRIEVE_OPTIMIZED_SEARCH_INVALID_SELECT_DISTINCT,
                                                 null, ExceptionContext.DB_ERROR_ADDITIONAL_CONTEXT, adHocStmt.getAdditionalContext());
            if (logger.isDetailTraceEnabled())
                reason = "the distinct keyword is present with rank in the select list.";
            bValid = false;
        }

        if (bValid && (adHocStmt.orderByScore || adHocStmt.orderByRankRemoved)) {
            if (usedOption) {
                if (cbrOpt == CBR_DB_FIRST)
                    throw new EngineRuntimeException(ExceptionCode.RETRIEVE_OPTIMIZED_SEARCH_INVALID_RANK_ORDER,
                                                     null, ExceptionContext.DB_ERROR_ADDITIONAL_CONTEXT, adHocStmt.getAdditionalContext());
                else if (adHocStmt.multipleOSQuery && cbrOpt == CBR_DYNAMIC_SWITCHING && !adHocStmt.mergedScopeRankOverrideRequired)
                    throw new EngineRuntimeException(ExceptionCode.RETRIEVE_OPTIMIZED_SEARCH_INVALID_MERGED_SCOPE_RANK_ORDER,
                                                     null, ExceptionContext.DB_ERROR_ADDITIONAL_CONTEXT, adHocStmt.getAdditionalContext());
            }
            else if (adHocStmt.multipleOSQuery) {
                if (!adHocStmt.mergedScopeRankOverrideRequired) {
                    if (logger.isDetailTraceEnabled())
                        reason = "merged scope searches are not supported with dynamic switching and order by rank unless one or more of the object stores has the object store property CBRQueryRankOverride set to Required.";
                    bValid = false;
                }
            }
            else {
                GCDObject objectStore = GCDHelper.getObject(objStoreCache.getObjectStoreId());
                int rankOverride = objectStore.getIntegerValue(GCDAttributeId.CBR_RANK_OVERRIDE, 0, 0);
                if (rankOverride == 0) {
                    if (logger.isDetailTraceEnabled())
                        reason = "the search has rank in the order by clause and the object store property CBRQueryRankOverride is not set to Enabled or Required on the object store.";
                    bValid = false;
                }
            }
        }

        if (!bValid && logger.isDetailTraceEnabled()) {
            reason = "Dynamic Switching is enabled but the search cannot be performed DB First because " + reason;
            logger.traceDetail(reason);
        }
        return bValid;
    }

    /**
     * Prepares the content query with a BigNum time value and a very large row cap, and asks it
     * for a result count, passing the threshold. A count above the int range is clamped to
     * Integer.MAX_VALUE.
     */
    private int getCBRCountEstimate(int cbrDynamicThreshold) {
        CBREngineQuery cbrQuery = adHocStmt.getCBRQuery();
        cbrQuery.prepareSearch(objStoreCache, adHocStmt.contentRequiredClass, dbContext, adHocStmt.contentTable.contentTableName,
                               adHocStmt.contentFullTextRowLimit, BigNum, adHocStmt.cbrContinuable, adHocStmt.contentPropName,
                               adHocStmt.contentSearchString, adHocStmt.appendedCBRSearchStr, adHocStmt.contentSearchDialect,
                               adHocStmt.contentIsFreeText, 1000000000, adHocStmt.returnSummary, adHocStmt.returnScore,
                               adHocStmt.partitioningRange, adHocStmt.partitionPropertyName, adHocStmt.stringPartitionPropertyValue,
                               adHocStmt.orderByScore, adHocStmt.returnHighlightOffsets);
        long cbrCount = cbrQuery.getResultsCount(cbrDynamicThreshold);

        int count;
        if (cbrCount > Integer.MAX_VALUE)
            count = Integer.MAX_VALUE;
        else
            count = (int)cbrCount;
    	
    	return count;
    }

    /**
     * Builds the DB-first form of the query from the parsed root node. It records the selected CBR
     * properties, and for merged scopes the order-by selection indexes, so they can be restored
     * later. The statement is then reset, marked DB first and joined to the table named by the
     * DB-first query.
     */
    private DaphneQuery createDBFirstCBRQuery() {
        cbrDBFirstQuery = new CBRDBFirstQuery(adHocStmt);
        cbrDBFirstQuery.loadSelectedCBRPropertyInfo();
        if (adHocStmt.multipleOSQuery)
        	cbrDBFirstQuery.saveOrderBySelectionListIndexes();
        DaphneQuery dbFirstRootNode = cbrDBFirstQuery.buildRootNode(adHocStmt.rootNode);
        adHocStmt.reset();
        adHocStmt.cbrDBFirst = true;
        adHocStmt.cbrJoinedTable = cbrDBFirstQuery.classAliasOrNameJoinedToCBR;

        return dbFirstRootNode;
    }

	// Return true if we have an invalid state.  This method throws an exception instead if validateOnly is true and we have an invalid state.
	private boolean hasInvalidPropertiesOrClasses(boolean validateOnly) {

		// The state is invalid when an undefined property was found, when noTableCnt covers every
		// table, or when engine objects were requested from a selected table without a required
		// class.
		if ((adHocStmt.foundUndefinedProperty) || (adHocStmt.noTableCnt == adHocStmt.tableInfoList.size()) || (adHocStmt.returnEngineObjects && adHocStmt.getTableInfo(adHocStmt.selectedTableNum).requiredClass == null)) {

			if (validateOnly) 
				throw new EngineRuntimeException(ExceptionCode.RETRIEVE_UNSUPPORTED_OBJECT_RETRIEVAL, new Object[] {"Object"}, ExceptionContext.DB_ERROR_ADDITIONAL_CONTEXT, adHocStmt.getAdditionalContext());

			return true;
		}
		
		return false;
	}

    /**
     * Changes a session-level optimizer parameter, on ORACLE databases only. doSearch turns it off
     * before the search and back on in its finally block, and errors on closing the statement are
     * ignored.
     */
    private static void setOracleOptimization (DBContext dbContext, boolean value) {
        if (dbContext.getDBType() != DatabaseType.ORACLE)
            return;

        DBStatement stmt1 = new DBStatement(dbContext);
        try {
            stmt1.addSQL("alter session set \"_cost_equality_semi_join\"=" + (value ? "true" : "false"));
            stmt1.executeCount();
        }
        finally {
            try {stmt1.close(); } catch (Exception ex) {}
        }
    }

    /**
     * A row is skipped if any non-content table with a class fails its retriever's access check.
     * For content searches it is also skipped if a content-capable retriever's effective access
     * lacks the 0x80 bit.
     */
    protected boolean postLoadAccessCheck() {
        for (int lp=0; lp < adHocStmt.tableInfoList.size(); lp++) {
        	AdHocTableInfo ahti = adHocStmt.getTableInfo(lp);

        	// See if the current user has access to view this object.
	        if ((!ahti.isContentTable() && ahti.actualClass != null && !ahti.retriever.postLoadAccessCheck(ahti.allAccessRequired))) {
	                if (logger.isDetailTraceEnabled())
	                    logger.traceDetail("Skipping object " + ahti.retriever.getSelectedObjectId() + " during search");
	                return false;
	        }

        	// See if this is a content retriever that the current user has no content access to.
	        if ((adHocStmt.contentSearchString != null || cbrDBFirst) && (ahti.retriever instanceof WithContentClassRetriever) && ((ahti.retriever.getEffectiveAccess() & 0x80) == 0x0)) {
	        	if (logger.isDetailTraceEnabled())
	                logger.traceDetail("Skipping object " + ahti.retriever.getSelectedObjectId() + " during search with content retriever");
	                return false;
	        }
        }

        return true;
    }

    /**
     * Creates the temporary table that the content query fills, with object id, rank, summary and
     * sequence number columns, plus indexation id, continuation token and highlight offsets for
     * text search. The CREATE form depends on the database type value (1, 2 or 3), and type values
     * 2 and 3 keep rows across commits. Errors on close are logged, not thrown.
     */
    public static void createCBRTempTable(DBContext dbContext, String tableName, CBRSearchType type) {
        StringBuffer sb = new StringBuffer();
        switch(dbContext.getDBType().getValue()) {
            case 1:  sb.append("CREATE TABLE "); break;
            case 2:  sb.append("CREATE GLOBAL TEMPORARY TABLE "); break;
            case 3:  sb.append("DECLARE GLOBAL TEMPORARY TABLE "); break;
            default: break;
        }

        sb.append(tableName);
        sb.append(" (queried_object_id ");
        sb.append(dbContext.getFormatColumnType(DBStatementBase.DATATYPE_ID, 0));
        sb.append(", rank ");
        sb.append(dbContext.getFormatColumnType(DBStatementBase.DATATYPE_FLOAT64, 0));
        sb.append(", summary ");
        sb.append(dbContext.getFormatColumnType(DBStatementBase.DATATYPE_STRING, 1024));

        if(type == CBRSearchType.TEXT_SEARCH) {
            // Columns used to continue paged text searches
            sb.append(", ");
            sb.append(AdHocClassRetriever.IndexationIdCol);
            sb.append(" ");
            sb.append(dbContext.getFormatColumnType(DBStatementBase.DATATYPE_ID, 0));
            sb.append(", ");
            sb.append(AdHocClassRetriever.ContinueFromCol);
            sb.append(" ");
            sb.append(dbContext.getFormatColumnType(DBStatementBase.DATATYPE_STRING, 36));

            sb.append(", ");
            sb.append(AdHocClassRetriever.highlightOffsetsCol);
            sb.append(" ");
            sb.append(dbContext.getFormatColumnType(DBStatementBase.DATATYPE_BINARY, 2050));
        }

        sb.append(", ");
        sb.append(AdHocClassRetriever.SeqNumCol);
        sb.append(" ");
        sb.append(dbContext.getFormatColumnType(DBStatementBase.DATATYPE_INTEGER32, 0));
        sb.append(") ");

        if (dbContext.getDBModel().equals(DatabaseModel.DB2zOS)) {
            sb.append(" CCSID UNICODE");
        }
        if (dbContext.getDBType().getValue() == 2 || dbContext.getDBType().getValue() == 3) {
            sb.append(" ON COMMIT PRESERVE ROWS");
        }

        DBStatement createStmt = new DBStatement(dbContext, true);
	    try {
	        createStmt.addSQL(sb.toString());
	        createStmt.executeCount();
	    }
	    finally {
	    	try { createStmt.close(); } catch (Exception ex) { logger.error("Can't close temp table", ex); }
	    }
    }

    /**
     * Removes the CBR temporary table after a round: type value 2 truncates it and other types
     * drop it, and failures are logged, not thrown. Clearing the table name afterwards makes
     * repeated calls, such as from doSearchImpl's finally block and doSearch's error handler, do
     * nothing.
     */
    private void deleteTempCBRTable() {

        if (adHocStmt.contentTable == null || adHocStmt.contentTable.contentTableName == null)
            return;

        String contentTableName = adHocStmt.contentTable.contentTableName;

        if (dbContext.getDBType().getValue() == 2) {
            try {
                dbContext.executeSimpleStatement("TRUNCATE TABLE " + contentTableName);
            } catch (Throwable e) { logger.error("Can't truncate temp table used by search.  ObjectStore=" + objStoreCache.getObjectStoreName() + ", Table=" + contentTableName, e); }
        }
        else {
	        DBStatement stmt = new DBStatement(dbContext);
	        try {
	            stmt.addSQL("DROP TABLE " + contentTableName);
	            stmt.executeCount();
	            stmt.close();
	        } catch (Throwable e) {
	        	logger.error("Can't drop temp table used by search.  ObjectStore=" + objStoreCache.getObjectStoreName() + ", Table=" + contentTableName + ", Error message=" + e.getMessage());
	            try { stmt.close(); } catch (Exception ex) { logger.error("Can't close stmt", ex);  }
	        }
        }

        adHocStmt.contentTable.contentTableName = null;
    }

    /**
     * A translation registered in the store's translation cache for the statement's SQL is used in
     * place of the generated SQL.
     */
    private DBResult executeSQLStatement() {

	    SQLTranslationCache stc = SQLTranslationCache.getSQLTranslationCache(objStoreCache.getObjectStoreId());
	    String newSQL = stc.getNewSQL(adHocStmt.stmt.getSQL());

        if (newSQL != null)
            adHocStmt.stmt.setSQLTranslation(newSQL);

        return adHocStmt.stmt.execute();
    }

    /**
     * Advances to the next row and loads it into every table's retriever, including unselected
     * ones, since order-by values may come from any of them. Each table gets its actual class and
     * identity from the row, or none when the class id is null. Virtual properties such as object
     * id, object type and highlight offsets are set directly, tables without a class get null
     * values, and the others load their properties from the row. Returns false when the rows end.
     */
    private boolean loadObject(DBResult result) {

		if (!result.nextRow())
		    return false;

		if (PCH.isRunning)
		    pchAdHocQueryResultRowsEvent.recordEvent();

		// Initialize all retrievers regardless of whether they will end up being the selected table or not,
		// because order by columns may need values from unselected retrievers
		AdHocTableInfo contentTableInfo = null; // Store ahti for the content retriever so we can set the queried object class after the queried object retriever instantiates it
        for (int tableNum=0; tableNum < adHocStmt.tableInfoList.size(); tableNum++) {
            AdHocTableInfo ahti = adHocStmt.getTableInfo(tableNum);
            Id classId = null;
            Id objectId = null;

            if (ahti.isContentTable()) {

                // A content table takes the content search class of the search type. After all
                // tables are loaded, its retriever is given the joined table's actual class.
                classId = CBRConfiguration.getContentSearchClassId(adHocStmt.getCBRSearchType());
                contentTableInfo = ahti;

            }
            else if (ahti.requiredClass != null) {
            	classId = result.getId(ahti.retriever.objectClassIdColumn);
            	objectId = result.getId(ahti.retriever.objectIdColumn);
            	// For CBR DB First queries, set the indexation id for the Joined Table (CBR join)
            	if (adHocStmt.cbrDBFirst && tableNum == adHocStmt.cbrJoinedTableNum) {
            		// For DB-first queries, the joined table keeps the row's indexation id for the
            		// scalar content check.
            		ahti.indexationId = result.getId(adHocStmt.cbrIndexationIdCol);
            	}
            }

            if (classId == null) {
            	ahti.actualClass = null;
            	ahti.objectIdentity = null;
            }
            else {
		    	ahti.actualClass = objStoreCache.getClassInfo(classId);
	            ahti.objectIdentity = new RepositoryIdentity(ahti.actualClass.getSymbolicClassName(), new GlobalIdentity("ObjectStore", objStoreCache.getObjectStoreId()), objectId);
            }

            ahti.retriever.selectedObjectReference = ahti.objectIdentity;
            ahti.retriever.actualClass = ahti.actualClass;
        }

        if(contentTableInfo != null) { // Set the queried object class of the content retriever to its type in the joined retriever
        	((ContentSearchRetriever) contentTableInfo.retriever).queriedObjectClass = contentTableInfo.joinedContentTable.actualClass;
        }

        // Set identity and namespace properties for a virtual class (e.g., objectType)
        for (int i=0; i < adHocStmt.numSelectedProperties(); i++) {
            SearchSelectedProperty sp = (SearchSelectedProperty) adHocStmt.getSelectedProperty(i);
            sp.actualClass = adHocStmt.getTableInfo(sp.tableNum).actualClass;

            // Custom functions are evaluated later, after the access check. Properties without
            // metadata are set to null.
            if (sp.customFunction != null)
                continue;
            else if (sp.propertyInfo == null) {
                sp.setColumnStatus(SelectedProperty.PROCESSED_PROPERTY);
                sp.setValue(null);
                continue;
            }
            else if (sp.propertyInfo.getPrimaryId().equals(PropertyInfo.oiidProperty.getPrimaryId())) {
                AdHocTableInfo ahti = adHocStmt.getTableInfo(sp.tableNum);
                if (ahti.objectIdentity == null)
                    sp.setValue(null);
                else
                    sp.setValue(ahti.objectIdentity.getObjectId().toString());
                sp.setColumnStatus(SelectedProperty.PROCESSED_PROPERTY);
            }
            else if (sp.propertyInfo.getPrimaryId().equals(PropertyInfo.objectTypeProperty.getPrimaryId())) {
                if (sp.actualClass == null)
                    sp.setValue(null);
                else
                    sp.setValue(sp.actualClass.getIdmObjectType());
                sp.setColumnStatus(SelectedProperty.PROCESSED_PROPERTY);
            }
            else if (sp.propertyInfo.getPrimaryId().equals(Constants.Prop_HighlightOffsets)) {
                // Highlight offsets are read from the temporary table's binary column and
                // converted into an integer list; an empty result stays an empty list.
                byte[] offsetBytes = result.getBytes(highlightOffsetsCol);
                List<Integer> offsetList = HighlightOffsets.loadFromBytes(offsetBytes);
                Integer32List list = Factory.Integer32List.createList();
                if (!offsetList.isEmpty()) {
                    list.addAll(offsetList);
                }
                sp.setValue(list);
                sp.setColumnStatus(SelectedProperty.PROCESSED_PROPERTY);
            }
        }

  		// For each retriever without an actual class, select null values for every property that the user wants to get back.
		for (int tableNum=0; tableNum < adHocStmt.tableInfoList.size(); tableNum++) {
            AdHocTableInfo ahti = adHocStmt.getTableInfo(tableNum);
            if (ahti.actualClass == null) {
            	for (int i=0; i < ahti.retriever.numSelectedProperties(); i++) {
                    SearchSelectedProperty sp = (SearchSelectedProperty) ahti.retriever.getSelectedProperty(i);
                    if (sp.customFunction == null) {
		            	sp.setValue(null);
		            	sp.setColumnStatus(SelectedProperty.PROCESSED_PROPERTY);
                    }
            	}
            }
            else {
                ahti.retriever.loadObjectFromRow(result, adHocStmt.filter, true);
                ahti.retriever.loadNonScalarProperties(adHocStmt.filter, countingAhead);

                // Copy the selected name property value to the other selected Name properties
                if (ahti.retriever.selectedNameProp != null) {
                    for (int i=0; i < ahti.retriever.numSelectedProperties(); i++) {
                        SearchSelectedProperty sp = (SearchSelectedProperty) ahti.retriever.getSelectedProperty(i);
                        if (sp.propertyInfo != null && sp.customFunction == null) {
                            if (sp.propertyInfo.getPrimaryId().equals(Constants.Prop_Name)) {
                                if (sp != ahti.retriever.selectedNameProp) {
                                    sp.setValue(ahti.retriever.selectedNameProp.getValue());
                                    sp.setColumnStatus(SelectedProperty.PROCESSED_PROPERTY);
                                }
                            }
                        }
                    }
                }
            }
		}

		return true;
    }

    /**
     * Evaluates every custom function in the selection list for the current row. The first one
     * that throws an engine error causes the whole row to be skipped.
     */
    private boolean evaluateCustomFunctions() {

    	for (int i=0; i < adHocStmt.numSelectedProperties(); i++) {
    		SearchSelectedProperty sp = (SearchSelectedProperty) adHocStmt.getSelectedProperty(i);
    		if (sp.customFunction == null)
    			continue;
    		Object retObj = null;
    		try {
    			retObj = sp.customFunction.evaluate();
    		}
    		catch (EngineRuntimeException e) {
    			if (logger.isDetailTraceEnabled())
    				logger.traceDetail("An error was thrown calling the evaluate() method for the custom function " + sp.customFunction.getFunctionName() + ", skipping row. The error is: " + e.getMessage());
    			return false;
    		}
    		sp.setValue(retObj);
    		sp.setColumnStatus(SelectedProperty.PROCESSED_PROPERTY);
    	}

    	return true;
    }

    // Load the Repository Row object with selected properties.
    private void loadRepositoryRowFromSelectionList(RepositoryRowProperties rrp) {
        // Only properties marked returnToClient are added, at consecutive indexes from 0, so their
        // positions follow the selection order without the hidden ones.
        int index = 0;
        for (int i=0; i < adHocStmt.numSelectedProperties(); i++) {
            SearchSelectedProperty sp = (SearchSelectedProperty) adHocStmt.getSelectedProperty(i);
            if (sp.returnToClient) {
            	// Create new property from the merged property info
                PropertyImpl prop = adHocStmt.createPropertyWithValue(sp.mergedProperty, sp.getPropName(), sp.getSettability(), sp.getValue());
                rrp.put(index++, prop);
                prop.setDirty(false);
            }
        }

        adHocStmt.printUnprocessedProperties();
    }

    /**
     * Fills row 0 with the current order-by values, from the DB row when one is given, otherwise
     * from a saved DB-first item. Columns from an earlier merged search are null, and a null DB
     * value takes the column's coalesce value if it has one.
     */
    private void loadOrderByValues(DBResult res, Object[][] values, DBFirstCBRQueryItem dbFirstQueryItem) {
        OrderByPropertyInfo orderByInfo = adHocStmt.orderByInfo;

        // Load the current order by values from the DB result, or from the saved DB First item.
        for (int i=0; i < orderByInfo.numOrderColumns; i++) {
            if (orderByInfo.columnIndex[i] < 0)
                values[0][i] = null;   // if column index < 0, then the value was in the part of the order by list that originated in a previous multi-os search
            else if (res != null) {
            	values[0][i] = res.getValue(orderByInfo.columnIndex[i], orderByInfo.mergeProps[i].getDataType());

                if (values[0][i] == null) {
                    // Use the coalesce value for a null order by value, if there is one
                    if (orderByInfo.coalesceValues != null && orderByInfo.coalesceValues[i] != null) {
                        values[0][i] = orderByInfo.coalesceValues[i];
                    }
                }
            }
            else if (dbFirstQueryItem != null) {
                values[0][i] = dbFirstQueryItem.orderByValues[i];
            }
        }
    }

    // Return true if this row matches the last distinct values
    private boolean isDuplicateObject(Object[][] values, boolean foundInPage) {

        // Compares row 0 with row 1 over the order-by columns up to the first column not in the
        // selection list, where null matches only null. Before any row on the page there is
        // nothing to compare, unless a continuable content search carries last distinct values
        // from an earlier page.
        if (adHocStmt.cbrContinuable && !foundInPage) {
            if (adHocStmt.lastDistinctVals == null) {
                // No last distinct values to compare with
                return false;
            }
        }
        else if (!adHocStmt.cbrContinuable && !foundInPage) {
            return false;
        }

        for (int i=0; i < adHocStmt.orderByInfo.numOrderColumns; i++) {
            if (adHocStmt.orderByInfo.selectionListIndex[i] < 0)
                break;
            if ((values[0][i] == null) != (values[1][i] == null)) {
                // One is null and the other isn't.
                return false;
            }
            if (values[0][i] != null && (!values[0][i].equals(values[1][i])))
                return false;

        }

        return true;
    }

	/**
	 * Parses the search text. A parse error becomes the engine exception built from it, with the
	 * store's context text.
	 */
	public static DaphneQuery parseDaphneQuery(DBContext dbContext, String searchString) {

		StringReader sr = new StringReader(searchString);
		QueryParser queryParser = new QueryParser(sr);
		DaphneQuery rootNode = null;
		try {
			rootNode = queryParser.query();
		}
		catch (ParseException e) {
        	Object[] searchWithContext = DBContext.getAdditionalContext(dbContext.getJdbcName(), dbContext.getObjectStoreId(), searchString);
        	throw e.getCempException((String)searchWithContext[0]);
		}

		return rootNode;
	}

	/**
	 * Loads the stored search document and generates its SQL for this request. Store and search
	 * references that contain "{" are taken as ids, and others as names.
	 */
	private static String generateStoredSearchQuery(SearchRequest searchReq) {
		
		RepositoryStoredSearch search = (RepositoryStoredSearch) searchReq.getSearch();
		
		Domain d = CallState.getCallContext().getDomain();
		ObjectReference searchObject = search.getSearchObject();
		String ssObjId = searchObject.getObjectIdentity();
		String osId = searchObject.getObjectStoreIdentity();
		StoredSearch ss = null;
		ObjectStore os = null;
		if (osId.indexOf("{") >= 0)
			os = Factory.ObjectStore.getInstance(d, new Id(osId));
		else
			os = Factory.ObjectStore.getInstance(d, osId);
		if (ssObjId.indexOf("{") >= 0)
			ss = (StoredSearch)Factory.Document.getInstance(os, "StoredSearch", new Id(ssObjId));
		else 
			ss = (StoredSearch)Factory.Document.getInstance(os, "StoredSearch", ssObjId);
		
		StoredSearchQuery ssq = new StoredSearchQuery(d, ss);
		String sql = ssq.generateQuery(searchReq);
		return sql;
	}
}
