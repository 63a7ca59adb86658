package com.fentanix.engine.cbr;

import com.fentanix.api.util.Id;
import com.fentanix.engine.dbpersist.DBContext;
import com.fentanix.engine.gcd.GCDAttributeId;
import com.fentanix.engine.gcd.GCDHelper;
import com.fentanix.engine.gcd.GCDObject;
import com.fentanix.engine.metadatacache.ClassInfo;
import com.fentanix.engine.metadatacache.ObjectStoreCache;

/**
 * Superclass that encapsulates text search engine-specific query functions.
 */
public abstract class CBREngineQuery 
{
    protected boolean hasMoreData     = false; // do we have more data?
    protected boolean hitRowLimit     = false; // did we hit row limit?

    protected int lastSeqNum          = 0;     // last rec sequence # processed
    protected int totalRowsToFetch    = 0;     // total to fetch (includes continuable)
    protected int totalRowsFetched    = 0;     // total fetched so far (inc. continuable)
    protected String continueFrom     = null;  // CBR continuation data
    protected boolean cbrContinuable  = false; // we are continuable by CBR?
    protected int cbrStartCount       = 1;     // CBR record starting seq number
    protected int cbrHitRatio         = 0;     // CBR hit ratio
    protected boolean getSummary      = false;
    protected boolean getScore        = false;
    protected boolean resultsRejected = false;

    protected DBContext dbContx       = null;
    protected long timeRemaining      = 0;
    protected ClassInfo classToSearch = null;
    protected String searchString     = null;
    protected ObjectStoreCache osCache = null;
    protected String tempTableName    = null;
    protected int fullTextRowLimit    = 0;
    protected boolean orderByScore = false;
    protected DateRange partitionRange = null;
    protected String  partitionPropertyName = null;
    protected String stringPartitionPropertyVlaue = null;
    protected String appendedSearchString = null;
    protected String nameOfPropertyToSearch = null;
    
    protected boolean isFreeText = false; // free-format, not property

    protected String searchDialect = null; // search dialect
    
    protected boolean isQueryPrepared = false; // Query prepared ?
    
    // Set up the query state before execution
    public void prepareSearch(ObjectStoreCache osCache, ClassInfo classToSearch,
        DBContext dbContx, String tempTableName, int fullTextRowLimit, long timeRemaining,
        boolean cbrContinuable, String nameOfPropertyToSearch, String searchString, String appendedSearchString, String searchDialect,
        boolean isFreeText, int firstPageSize, boolean getSummary, boolean getScore, 
        DateRange partitionRange, String partitionPropertyName, String stringPartitionPropertyVlaue, boolean orderByScore, boolean getHighlighOffsets)
    {
        this.osCache = osCache;
        this.classToSearch = classToSearch;
        this.dbContx = dbContx;
        this.tempTableName = tempTableName;
        this.fullTextRowLimit = fullTextRowLimit;
        this.timeRemaining = timeRemaining;
        this.cbrContinuable = cbrContinuable;
        this.nameOfPropertyToSearch = nameOfPropertyToSearch;
        this.searchString = searchString;
        this.appendedSearchString = appendedSearchString;
        this.partitionRange = partitionRange;
        this.partitionPropertyName = partitionPropertyName;
        this.stringPartitionPropertyVlaue = stringPartitionPropertyVlaue;
        this.orderByScore = orderByScore;
        this.getSummary = getSummary;
        this.getScore = getScore;
        this.isFreeText = isFreeText;
        this.searchDialect = searchDialect;
        this.hasMoreData = false;
        this.hitRowLimit = false;
        this.resultsRejected = false;

        // Runs after every field above is assigned, because it reads osCache, fullTextRowLimit,
        // cbrContinuable and cbrHitRatio to work out totalRowsToFetch.
        preprocessSearch(firstPageSize);

        // A continuable search keeps the start count set through setCbrStartCount, so
        // calculateHitRatio measures only the records fetched since that start.
        if (!cbrContinuable)
        {
            this.cbrStartCount = 1;
        }

        // translate search query from the given dialect
        if (!isFreeText) 
        {
            // Only property searches are translated. The call receives this object with all state
            // set, so it must stay after preprocessSearch.
            this.searchString = CBRDialectTranslator.translateQuery(this, searchDialect, searchString);
        }
        
        // Query is prepared
        isQueryPrepared = true;
    }

    /** Execute the query for current engine */
     public abstract void executeSearch();

    /** Get the native dialect for this engine */
     public abstract String getNativeDialect();

    /** Get the row limit for this engine */
     public abstract int getMaxRowLimit();

    /** Get the count of results */
     public abstract long getResultsCount(int indexId);
     
     /**
      * Empty hooks. An engine without continuation data or an open result set inherits these as
      * no-ops.
      */
     public void buildAndEncodeContinueFrom(){
     }
     public void addContinuation(Id indexationId, String continuation, boolean cbrContinuable){
     }
     public void closeResultSet(){
     }

    /**
     * Pre-processing of search query
     */
    protected void preprocessSearch(int firstPageSize)
    {
        // Resolving the limit: a GCD max of 0 means the engine limit, a caller limit of 0 means
        // the GCD default, the result is trimmed to the max, and a result still at 0 falls back to
        // the engine limit. Example: caller 0, default 500, max 0, engine 1000 gives 500.
        final int defaultRowLimit = getMaxRowLimit();
        // get get full text row default and maximum
        GCDObject gcdOS = GCDHelper.getObject(osCache.getObjectStoreId());
        int fullTextRowDefault = gcdOS.getIntegerValue(GCDAttributeId.FULL_TEXT_ROW_DEFAULT, 0, 0);
        int fullTextRowMax = gcdOS.getIntegerValue(GCDAttributeId.FULL_TEXT_ROW_MAX, 0, 0);

        if (fullTextRowMax == 0)
        {
            fullTextRowMax = defaultRowLimit; // no coded limit in GCD
        }

        if (fullTextRowLimit == 0)
        {
            fullTextRowLimit = fullTextRowDefault; // use default
        }

        if (fullTextRowLimit > fullTextRowMax)
        {
            fullTextRowLimit = fullTextRowMax; // trim to max
        }

        // If fullTextRowLimit is still 0 here, fall back to the engine's row limit.
        if (fullTextRowLimit == 0)
        {
            fullTextRowLimit = defaultRowLimit;
        }

        // set up to withdraw all needed rows in one shot
        totalRowsToFetch = fullTextRowLimit;

        // we do it differently for CBR continuable searches
        if (cbrContinuable)
        {
            // first, assume records truly qualify
            if (cbrHitRatio <= 0)
            {
                // With no measured hit ratio, an explicit or GCD limit is kept as is. Only the
                // engine limit triggers the first-page sizing. Example: a first page of 30 gives
                // 60, which is raised to the floor of 100.
                if (fullTextRowLimit != defaultRowLimit)
                {
                    // force user/default setting to match prior query range
                    totalRowsToFetch = fullTextRowLimit;
                }
                else
                {
                    // first time perform a bigger set (reasonably)
                    totalRowsToFetch = firstPageSize * 2;
                    if (totalRowsToFetch < 100)
                         totalRowsToFetch = 100;
                }
            }
            else
            {
                // calculate based on "measured" hit ratio
                totalRowsToFetch = ((firstPageSize * 1000) / cbrHitRatio) * 2;
            }

            // truncate in case actual is somehow waaaay high
            if (totalRowsToFetch > fullTextRowMax)
            {
                // This cap applies to every continuable path, including a ratio-based estimate far
                // above the limit.
                totalRowsToFetch = fullTextRowMax;
            }
        }
    }

    /**
     * Post-processing of search query
     */
    protected void postprocessSearch()
    {
        // Setup state to reflect data & limits
        if (this.cbrContinuable)
        {
            // Do we have more data?
            if (this.totalRowsFetched == this.totalRowsToFetch)
            {
                // Assume we do.
                this.hasMoreData = true;
            }
        }
        else
        {
            // did we hit a limit on the query?
            if (this.totalRowsFetched == fullTextRowLimit)
            {
                // Only exact equality sets the flag. A short fetch leaves both flags false, as
                // prepareSearch reset them.
                this.hitRowLimit = true;
            }
        }
    }

    // Calculate the hit ratio
    public int calculateHitRatio(int recordsSelected, int lastRecordSeqNo)
    {
        // The result is in thousandths of records qualifying, capped at 1000. Example: 30 selected
        // with a start of 1 and a last sequence of 120 gives 30000/120 = 250. When nothing is
        // selected it returns 0.
        int hitRatio = 0;
        if (recordsSelected > 0)
        {
            // When recordsSelected is positive, lastRecordSeqNo must be at least cbrStartCount.
            // Otherwise the divisor is zero or negative.
            hitRatio = (recordsSelected * 1000) / (lastRecordSeqNo - cbrStartCount + 1);
        }
        if (hitRatio > 1000)
            hitRatio = 1000;
        return hitRatio;
    }

    public int getCbrStartCount()
    {
        return cbrStartCount;
    }

    public void setCbrStartCount(int cbrStartCount)
    {
        this.cbrStartCount = cbrStartCount;
    }

    public int getCbrHitRatio()
    {
        return cbrHitRatio;
    }

    public void setCbrHitRatio(int cbrHitRatio)
    {
        this.cbrHitRatio = cbrHitRatio;
    }

    public String getContinueFrom()
    {
        return continueFrom;
    }

    public void setContinueFrom(String continueFrom)
    {
        this.continueFrom = continueFrom;
    }

    public int getTotalRowsFetched()
    {
        return totalRowsFetched;
    }

    public boolean hasMoreData()
    {
        return hasMoreData;
    }

    public boolean hitRowLimit()
    {
        return hitRowLimit;
    }

    public int lastSeqNum()
    {
        return lastSeqNum;
    }

    public void setLastSeqNum(int seqNum)
    {
        lastSeqNum = seqNum;
    }
    
    public boolean isResultsRejected()
    {
        return resultsRejected;
    }

    public void setResultsRejected(boolean resultsRejected)
    {
        this.resultsRejected = resultsRejected;
    }

    public boolean isQueryPrepared()
    {
        return isQueryPrepared;
    }
}
