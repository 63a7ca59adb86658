package com.fentanix.engine.cbr;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.smm.TimerMeasurement;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.dbpersist.DBStatement;
import com.fentanix.engine.util.Logger;
import com.verity.search.AuthenticationFailure;
import com.verity.search.AuthenticationFailures;
import com.verity.search.Document;
import com.verity.search.Result;
import com.verity.search.VSearch;

import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class VerityTextSearchQuery extends CBREngineQuery
{

    private static Logger logger = Logger.getLogger(VerityTextSearchQuery.class, SubSystem.CBR );

    /**
     * When enabled via the configuration value
     * <pre>
     * 
     *   CBR.RankConsistency=true
     *     
     * </pre>
     * each rank value is scaled by {@link #multiplier} / 10 before it is stored.
     */
    private static final boolean changeVerityRank = ConfigValueLookup.getValueAsBoolean("CBR.RankConsistency", false);
    
    /**
     * Scaling factor applied to rank values when {@link #changeVerityRank} is set.
     */
    private static final int multiplier = 10000;

    @Override
    public String getNativeDialect()
    {
        return "K2VQL";
    }

    @Override
    public int getMaxRowLimit()
    {
        return 2000000000;
    }

    @Override
    public void executeSearch()
    {
        // this throws an exception if that jar isn't installed
        if (!CBRConfiguration.isK2VerityJarInstalled())
            throw new EngineRuntimeException(ExceptionCode.E_NOT_SUPPORTED, null, ExceptionContext.CBR_VERITY_QUERY_INVALID, null);

        totalRowsFetched = doVeritySearch(cbrStartCount);
        postprocessSearch();
    }

    /**
     * Run the Verity search in a loop. Each loop fetches a chunk of rows, as a
     * memory-management measure.
     * @param startCount zero-based start row
     * @return total # rows fetched
     */
    protected int doVeritySearch( int startCount )
    {
        int rowsFetched = 0;  // rows fetched in this iteration
        int rowsToFetch = 0;  // rows to fetch in this iteration
        int totalRowsFetched = 0; // total rows fetched overall
        // Both counters start at 0, so the first pass always runs. After that, a chunk that comes
        // back shorter than requested means Verity has no more rows, and the loop ends.
        while( totalRowsFetched < totalRowsToFetch && rowsFetched == rowsToFetch )
        {
            rowsToFetch = totalRowsToFetch - totalRowsFetched;
            // Requests above 9000 are cut to 8000, so 9000 rows come in one chunk while 20000 come
            // as 8000, 8000 and 4000.
            if( rowsToFetch > 9000 )
                rowsToFetch = 8000; // limit the chunk size
            // Checked before every chunk, including the first.
            if( timeRemaining <= 0 )
                throw new EngineRuntimeException( ExceptionCode.E_TRANSACTION_TIMEOUT );
            long startTime = TimerMeasurement.getMillis();
            
            /*
             * Now do the search, which gets rows and puts them into the temp table.
             */
            rowsFetched = getBatchOfRows( rowsToFetch, startCount + totalRowsFetched, timeRemaining );
            
            totalRowsFetched += rowsFetched;
            long elapsedTime = TimerMeasurement.getMillis() - startTime;
            // A clock that moves backwards must not add time.
            if( elapsedTime < 0 )
                elapsedTime = 0;
            // Once this reaches 0, the next pass throws a timeout instead of fetching. A loop that
            // ends on this pass still returns its rows.
            timeRemaining -= elapsedTime;
            if( timeRemaining <= 0 )
                timeRemaining = 0;
        }
        if( totalRowsFetched == 0 && logger.isDetailTraceEnabled() )
            // not necessarily a problem, but worth tracing
            logger.traceDetail("Zero records returned from search");
        return totalRowsFetched;
    }

     
    /**
     * Perform the search. Returns the # matches found, for this chunk.
     * @param rowsToFetch row count limit (chunk size) to fetch
     * @param startCount row count starting position to search at
     * @param timeRemaining in milliseconds
     * @return int # rows returned, for this chunk
     */
    private int getBatchOfRows ( int rowsToFetch, int startCount , long timeRemaining )
    {
        /* If the date partitioning range is empty then skip execution of the search. */
        if (partitionRange != null && partitionRange.isEmptyRange()) {
            if (logger.isDetailTraceEnabled()) {
                logger.traceDetail("Full text search object object store" + osCache.getObjectStoreName()
                        + ", class "  + classToSearch.getSymbolicClassName() + " with search clause '" + searchString
                        + "' and property '" + nameOfPropertyToSearch + "'"
                        + " found no collections to search because of empty partitioning range");
            }
            // Returning 0 makes doVeritySearch stop, because 0 differs from any positive chunk
            // size.
            return 0;
        }
        
        // Get all the collections for this class
        IndexAreaCache.CollectionInfo ciary[] = IndexAreaCache.getVerityCollectionsForClass (osCache, classToSearch);
                
        /* Filter out collections that are out of the partition range. */
        ciary = filterCollections(ciary, partitionRange);
        
        // One-element array that receives the broker name from the logon; the error path needs it
        // to clear that broker's cached ticket.
        String[] brokerName = new String[1];
        long t1 = TimerMeasurement.getMillis();
        VSearch vs = VerityLogonManager.searchLogon( osCache.getObjectStoreId(), brokerName );

        // Add the collections to this search
        for (int i = 0; i < ciary.length; i++)
        {
            IndexAreaCache.CollectionInfo colInfo2 = ciary[i];
            vs.addCollection(colInfo2.collection.get_CollectionName());
        }
        if (ciary.length == 0)
        {
            if (logger.isDetailTraceEnabled()) {
                logger.traceDetail("Full text search object object store" + osCache.getObjectStoreName()
                        + ", class "  + classToSearch.getSymbolicClassName() + " with search clause '" + searchString
                        + "' and property '" + nameOfPropertyToSearch + "'"
                        + " found no collections to search");
            }
            // Same as above: no collections means no rows, and the caller's loop ends.
            return 0;
        }
        // Add the desired output fields
        vs.removeAllFields();
        vs.addField("K2DOCKEY");
        if (getSummary)
            vs.addField("VdkSummary");
        if (getScore)
            vs.addField("Score");

        // Set parameters for this Verity search
        vs.setDocsStart(startCount);
        vs.setDocsCount(rowsToFetch);
        // The maximum document count is the end of the requested window, start plus chunk size;
        // start 8000 with chunk 8000 gives 16000.
        vs.setMaxDocCount(rowsToFetch+startCount);
        // The long is cast to int, and the limit is set only when the cast value is positive;
        // otherwise no search time limit is set.
        if ((int)timeRemaining > 0)
            vs.setMaxSearchTime((int)timeRemaining);
        vs.setCharMap("utf8");                                     // set encoding for results
        vs.setQueryParser("Simple");                               // use the Simple query parser
        
        String qText = searchString;
        if (nameOfPropertyToSearch != null)
            qText = "(" + searchString + ") <IN> " + nameOfPropertyToSearch;
        if (isFreeText)
        {
            // The text is placed inside a quoted FREETEXT argument, so embedded double quotes are
            // backslash-escaped; say "hi" becomes say \"hi\".
            qText = qText.replaceAll("\"", "\\\\\""); 
            qText = "<FREETEXT>(\"" + qText + "\")";
        }
        
        /* If the query built so far is empty, the query becomes:
         *  appendedString
         * otherwise it is:
         *  (searchString) AND appendedString
         */
        if (appendedSearchString != null && appendedSearchString.length() > 0)
        {
            // A blank query is replaced by the appended string alone, rather than producing an
            // empty operand before AND.
            if (qText.trim().length() == 0)
                qText = appendedSearchString;
            else
                qText = "(" + qText + ") AND " + appendedSearchString;
        }
        vs.setQueryText(qText);
        
        /*
         * Run the search.
         */
        Result result;
        try
        {
            result = vs.getResult();
        }
        catch (Exception e)
        {
            // drop the cached search ticket for this broker
            VerityLogonManager.clearSearchTicketCache(brokerName[0], osCache.getObjectStoreId());
            
            long t2 = TimerMeasurement.getMillis();
            if (logger.isModerateTraceEnabled())
            {
                logger.traceModerate("ERROR '" + e.getMessage() + "' during full text search" +
                    ", object store " + osCache.getObjectStoreName() + ", class " + classToSearch.getSymbolicClassName() +
                    ", search clause '" + searchString + "'" +
                    ", property '" + nameOfPropertyToSearch + "'" + 
                    ", broker " + vs.getServerSpec() +
                    ", start count " + startCount +
                    ", timeout " + timeRemaining + 
                    ", msecs " + (t2-t1));
            }

            /* Report the Verity error together with the search details. */
            throw new EngineRuntimeException(e, ExceptionCode.RETRIEVE_CONTENT_SEARCH_FAILED,new Object[]{
                    searchString,vs.getQueryParser(),nameOfPropertyToSearch,classToSearch.getSymbolicClassName(),osCache.getObjectStoreName()});
        }
        if (logger.isModerateTraceEnabled())
        {
            long t2 = TimerMeasurement.getMillis();
            // print names of collections searched on just to be informative
            StringBuffer sb = new StringBuffer(ciary.length*200);
            for (int i = 0; i < ciary.length; i++)
            {
                if (i > 0)
                    sb.append( ", ");
                sb.append(ciary[i].collection.get_CollectionName()).append(" [").append(ciary[i].collection.get_StartDate()).append(",").append(ciary[i].collection.get_EndDate()).append(")");
            }
            logger.traceModerate("Full text search on object store " + osCache.getObjectStoreName()
                    + ", class "  + classToSearch.getSymbolicClassName()
                    + ", search clause '" + searchString + "'"
                    + ", property '" + nameOfPropertyToSearch + "'"
                    + ", collections " + sb.toString()
                    + ", broker " + vs.getServerSpec()
                    + ", start count " + startCount
                    + ", #rows returned " + result.documents().size()
                    + ", #hits " + result.docsFound
                    + ", msecs " + (t2-t1));
        }
        
        // error reporting
        String errStr = result.getWarningMessage();
        if (errStr != null && errStr.length() > 0)
        {
            logger.warn("Warning searching object store " + osCache.getObjectStoreName()
                    + ", class "  + classToSearch.getSymbolicClassName()
                    + " with search clause '" + searchString
                    + "' and property '" + nameOfPropertyToSearch + "'"
                    + ": " + errStr);
        }
        AuthenticationFailures afs = result.failedCollections();
        if (afs != null)
        {
            // Collect the failed collections; anything other than a permission error is fatal.
            StringBuffer sb = null;
            for (Iterator it = afs.iterator(); it.hasNext();) 
            {
                Object o = it.next();
                // Entries of any other type are ignored and add nothing to the message.
                if (! (o instanceof AuthenticationFailure))
                {
                    continue;
                }
                if (sb == null)
                {
                    sb = new StringBuffer();
                }
                else
                    sb.append(", ");
                AuthenticationFailure af = (AuthenticationFailure)o;
                // extract the collection description, and append to string buffer for error message
                sb.append(af.getName()+", Error: "+ af.getErrorMessage());
                
                // what to do if we don't get a permissions error back there
                if(af.getErrorCode() != -1713 && af.getErrorCode() != -33)
                {
                    throw new EngineRuntimeException(new RuntimeException(af.getName()+": "+ af.getErrorMessage()),
                    		ExceptionCode.RETRIEVE_CONTENT_SEARCH_FAILED,new Object[]{
                            searchString,vs.getQueryParser(),nameOfPropertyToSearch,classToSearch.getSymbolicClassName(),osCache.getObjectStoreName()});
                }
            }
            // sb is set only when at least one failure was collected. The message goes to the warn
            // log if that is enabled, otherwise to detail trace.
            if(sb != null)
            {
                if (logger.isWarnEnabled())
                {
                	logger.warn("Collection(s) not recognized and not searched: " + sb.toString()
                        + " for object store " + osCache.getObjectStoreName() + " "
                        + "\nThis condition can occur because either the collection is new and its existence hasn't"
                        + "\npropagated to all the Verity servers, the group name assigned to the collection can't be"
                        + "\naccessed by the user specified in the VerityDomainConfiguration, or the configuration isn't"
                        + "\ncorrect and a search server isn't attached to a broker or some other configuration problem is"
                        + "\npresent.  Use K2 Dashboard and to see if the collection can be accessed by the proper users via"
                        + "\nthe proper brokers and servers.");
                }
                else if(logger.isDetailTraceEnabled())
                {
                    logger.traceDetail("Collection(s) not recognized and not searched: " + sb.toString()
                        + " for object store " + osCache.getObjectStoreName()  + " "
                        + "\nThis condition can occur because either the collection is new and its existence hasn't"
                        + "\npropagated to all the Verity servers, the group name assigned to the collection can't be"
                        + "\naccessed by the user specified in the VerityDomainConfiguration, or the configuration isn't"
                        + "\ncorrect and a search server isn't attached to a broker or some other configuration problem is"
                        + "\npresent.  Use K2 Dashboard and to see if the collection can be accessed by the proper users via"
                        + "\nthe proper brokers and servers.");
                }
            }
        }
        Enumeration resEnum = result.documents().elements(); 
        
        // Stick the results' IDs into this temp table
        DBStatement stmt = new DBStatement(dbContx);
        int countAdded = 0;
        int totalCount = 0;
        try
        {
            StringBuilder sql = new StringBuilder("INSERT INTO ");
            sql.append(tempTableName);
            sql.append(" (queried_object_id, ");
            // The column list and the placeholders are built from the same flags, so the bindings
            // below must be added in the order object id, rank, summary, seqnum.
            if (getScore)
                sql.append("rank, ");
            if (getSummary)
                sql.append("summary, ");
            sql.append("seqnum");
            sql.append(") VALUES (?, ");
            if (getScore)
                sql.append("?, ");
            if (getSummary)
                sql.append("?, ");
            sql.append("?)");

            /* Put the SQL into the statement. We may well execute in batches, but the SQL stays
             * the same. Same goes for the input/output bindings. */
            stmt.addSQL(sql.toString());
            
            // Duplicate detection covers only this chunk, because the set is rebuilt on each call.
            HashSet hs = new HashSet(result.documents().size());
            while (resEnum.hasMoreElements()) 
            {
                // Counts every document Verity returned, including those skipped below for a bad
                // key or a duplicate. This makes seqnum values and the return value follow
                // positions in the Verity result rather than rows inserted. doVeritySearch
                // compares this return with the chunk size, so skipped documents do not end its
                // loop early.
                totalCount++;

                Document doc = (Document)resEnum.nextElement();
                String strkey = doc.field("K2DOCKEY");
                Id objectId = CBRExecutorForVerity.getIdFromVDKKEY(strkey);
                if (objectId == null)
                {
                    logger.warn("Non-standard result key. K2DocKey='" + strkey + "'");
                    continue;
                }
                if (! hs.add(objectId))
                {
                    if (logger.isDetailTraceEnabled())
                        logger.traceDetail("Duplicate CBR result. K2DocKey='" + strkey + "'");
                    continue;
                }

                /* Do the binding for the returned object */
                stmt.addInBinding(objectId);
                String scoreStr = null;
                if (getScore)
                {
                    scoreStr = doc.getScore();
                    double rank = -1;
                    
                    /* If the score can't be parsed, the rank stays at -1. */
                    try
                    {
                        // A null score also lands in the catch, since parseDouble throws on null.
                        rank = Double.parseDouble(scoreStr);
                    }
                    catch (Throwable t)
                    {}

                    /* see comments about this in top of this class */
                    if (changeVerityRank)
                    {
                        // The net effect is rank times 1000, so 0.85 becomes 850, and an unparsed
                        // rank of -1 becomes -1000.
                        double tempRank = rank*multiplier;
                        rank = tempRank / 10;
                    }
                    stmt.addInBinding(new Double(rank));
                }
                String summary = null;
                if (getSummary)
                {
                    summary = doc.field("VDKSUMMARY");
                    // summaries are truncated to 512 characters
                    if (summary.length() > 512)
                        summary = summary.substring(0, 512);
                    stmt.addInBinding(summary);
                }
                // Zero-based position of this document in the full result; with startCount 8000
                // the first document gets 8000.
                stmt.addInBinding(Integer.valueOf(startCount + totalCount - 1));
                stmt.addBatch();
                // Counts inserted rows only. The batch is flushed every 1000 rows and once more
                // for any remainder, so 2500 rows flush at 1000, 2000 and then 500.
                countAdded++;
                if (logger.isDetailTraceEnabled())
                {
                    StringBuilder traceStr = new StringBuilder("Object #");
                    traceStr.append(countAdded);
                    traceStr.append(", K2DocKey='");
                    traceStr.append(strkey);
                    traceStr.append("'");
                    if (getScore)
                    {
                        traceStr.append(", Rank=");
                        traceStr.append(scoreStr);
                    }
                    if (getSummary)
                    {
                        traceStr.append(", Summary='");
                        traceStr.append(summary);
                        traceStr.append("'");
                    }
                    logger.traceDetail(traceStr.toString());
                }
                
                /* Execute the batch every 1000 rows */
                if (countAdded % 1000 == 0)
                    stmt.executeBatch();
            }
            
            /* Finish up any remaining batch requests. */
            if (countAdded % 1000 > 0)
                stmt.executeBatch();
            
        }
        finally
        {
            // When done, ensure statement is closed.
            stmt.close();
        }
        // Position just past this chunk; startCount 8000 with 500 documents gives 8500.
        lastSeqNum = startCount + totalCount;
        return totalCount;
    }

    /**
     * Keeps only the collections whose date range overlaps the partition range.
     */
    private IndexAreaCache.CollectionInfo[] filterCollections(IndexAreaCache.CollectionInfo ciArray[], DateRange partitionRange){
        // The array is returned unchanged when there is no range, the range is full, or there is
        // nothing to filter.
        if (!(partitionRange == null || partitionRange.isFullRange() || ciArray == null || ciArray.length == 0)) {
            List<IndexAreaCache.CollectionInfo> filteredList = new ArrayList<IndexAreaCache.CollectionInfo>();
            for (IndexAreaCache.CollectionInfo info : ciArray) {
                if (withinCollectionPartiotionRange(partitionRange, info.collection.get_StartDate(), info.collection.get_EndDate())) {
                    filteredList.add(info);
                }
            }
            ciArray = filteredList.toArray(new IndexAreaCache.CollectionInfo[filteredList.size()]);
        }
        return ciArray;
    }
    
    /**
     * Checks whether a collection's date range overlaps the given partition range.
     */
    private boolean withinCollectionPartiotionRange(DateRange dr, Date collectionStartDate, Date collectionEndDate) {
        if (dr == null || dr.isFullRange()) {
            return true;
        } else if (dr.isEmptyRange()){
            return false;
        } else if (collectionStartDate == null && collectionEndDate == null) {
            return false;
        } else {
            boolean startValid = false;
            boolean endValid = false;
            // A missing date on either side leaves that bound open.
            if (dr.getStartDate()==null || collectionEndDate == null) {
                startValid = true;
            } else {
                // The comparison is strict, so a range starting exactly at a collection's end date
                // does not overlap it. This matches the half-open [start,end) shown in the trace
                // output.
                startValid = dr.getStartDate().before(collectionEndDate);
            }
            if (dr.getEndDate()==null || collectionStartDate == null) {
                endValid = true;
            } else {
                // The range end may equal the collection start only when the range includes its
                // end date.
                endValid = dr.getEndDate().after(collectionStartDate) || dr.isIncludeEndDate() && dr.getEndDate().equals(collectionStartDate);
            }
            return startValid && endValid;
        }
    }

    /**
     * Get count of results for the given text search.
     * @param threshold cap on return value
     * @return always -1, as the count isn't available
     */
    @Override
    public long getResultsCount(int threshold)
    {
        return -1;
    }
}
