/*
 * Holds one index's query state and statistics: the index id, an optional result set, a
 * more-records flag and the search server data, plus counters for results, cost and timing. Cost
 * can come from the constructor or setQueryCost, while merge and streaming times add up across
 * their setter calls. resetStats clears the counters for a new run and leaves cost and limit
 * settings alone. toString reports run results, and toStringCost reports the estimate together
 * with threshold, accuracy range and stop limit.
 */
package com.fentanix.engine.cbr.spi;

import com.fentanix.api.util.Id;
import com.fentanix.engine.cbrspi.CSEQueryResultSet;

/**
 * Tracks the state of a query against one index, plus its timing and cost statistics.
 */
public class ResultSetState 
{
	private Id indexationId;
	private boolean hasMoreRecords;
	private CSEQueryResultSet rs;
	
	/**
	 * Stays null until setTextSearchServerData is called, and both string methods then print
	 * "null" for the server.
	 */
	private TextSearchServerData tsServer = null;
	
	private int resultsReturned = 0;
	/**
	 * Set only by the cost constructor or setQueryCost; toStringCost prints it under the label
	 * EstimatedResultsCount.
	 */
	private long queryCost = 0;
    /**
     * These three limits are reachable only through package-private accessors, and the only shown
     * reader is toStringCost.
     */
    private int stopLimit = 0;
    private int accuracyRange = 0;
    private long threshold = 0;
	
	/**
	 * Unlike merge and streaming duration, search duration is replaced by its setter rather than
	 * added to.
	 */
	private long searchDuration = 0;
	private long mergeDuration = 0;
	private long streamingDuration = 0;
	
	public ResultSetState(Id indexationId)
	{
		this.indexationId = indexationId;
		// Every constructor starts with more records available. The flag only changes through
		// setHasMoreRecords.
		this.hasMoreRecords = true;
	}
	
	/**
	 * The other constructors leave the result set null until setResultSet is called.
	 */
	public ResultSetState(Id indexationId, CSEQueryResultSet rs)
	{
		this.indexationId = indexationId;
		this.hasMoreRecords = true;
		this.rs = rs;
	}
	
	public ResultSetState(Id indexationId, long cost)
	{
		this.indexationId = indexationId;
		this.hasMoreRecords = true;
		this.queryCost = cost;
	}
	
	public boolean hasMoreRecords()
	{
		return hasMoreRecords;
	}

	public void setHasMoreRecords(boolean hasMoreRecords)
	{
		this.hasMoreRecords = hasMoreRecords;
	}

	public Id getIndexationId()
	{
		return indexationId;
	}

	public CSEQueryResultSet getResultSet()
	{
		return rs;
	}

	public void setResultSet(CSEQueryResultSet rs)
	{
		this.rs = rs;
	}

	public long getSearchDuration() 
	{
		return searchDuration;
	}
	
	public void setSearchDuration(long searchDuration) 
	{
		this.searchDuration = searchDuration;
	}

	public TextSearchServerData getTextSearchServerData() 
	{
		return tsServer;
	}
	public void setTextSearchServerData(TextSearchServerData tsServer) 
	{
		this.tsServer = tsServer;
	}

	public int getResultsReturned() 
	{
		return resultsReturned;
	}

	public void setResultsReturned( int resultsReturned) 
	{
		this.resultsReturned = resultsReturned;
	}
	/**
	 * Counts one result per call on top of any value from setResultsReturned; resetStats sets it
	 * back to zero.
	 */
	public void incrementResultsReturned() 
	{
		resultsReturned++;
	}
	public long getMergeDuration() 
	{
		return mergeDuration;
	}

	public void setMergeDuration(long mergeDuration) 
	{
		// This adds to the stored total instead of replacing it, so repeated calls add up: 5 then
		// 7 gives 12.
		this.mergeDuration += mergeDuration;
	}
	public long getQueryCost() 
	{
		return queryCost;
	}

	public void setQueryCost(long cost) 
	{
		this.queryCost = cost;
	}
	public long getStreamingDuration() 
	{
		return streamingDuration;
	}
	
	public void setStreamingDuration( long streamingDuration) 
	{
		// This adds to the stored total, like setMergeDuration.
		this.streamingDuration += streamingDuration;
	}
	
	int getStopLimit() 
	{
		return stopLimit;
	}
	
	void setStopLimit(int stopLimit) 
	{
	    this.stopLimit = stopLimit;
	}
	
	int getAccuracyRange() 
	{
	    return accuracyRange;
	}
	    
	void setAccuracyRange(int accuracyRange) 
	{
	    this.accuracyRange = accuracyRange;
	}

	long getThreshold() 
	{
		return threshold;
	}

	void setThreshold(long threshold) 
	{
	    this.threshold = threshold;
	}

	/**
	 * Clears only the per-run counters. Query cost, threshold, accuracy range and stop limit are
	 * kept.
	 */
	void resetStats() 
	{
		mergeDuration = 0;
		streamingDuration = 0;
		searchDuration = 0;
		resultsReturned = 0;
	}

	@Override
    public String toString()
    {
        // Merge and streaming durations and query cost are left out of this summary, so it shows
        // run results only.
        StringBuffer buf = new StringBuffer("");
        buf.append("(");

        buf.append("Index: " + indexationId);
        buf.append(" SearchServerUsed: " + tsServer );
        buf.append(" ResultsReturned: " + resultsReturned);
        buf.append(" SearchDuration: " + searchDuration + " ms");
        
        
        buf.append(") ");
        return buf.toString();
    }

	/**
	 * Merge and streaming durations do not appear here either.
	 */
	public String toStringCost()
    {
        StringBuffer buf = new StringBuffer("");
        buf.append("(");

        buf.append("Index: " + indexationId);
        buf.append(" SearchServerUsed: " + tsServer );
        buf.append(" EstimatedResultsCount: " + queryCost );
        buf.append(" SearchDuration: " + searchDuration + " ms");
        
        buf.append(" Threshold: "+threshold);
        buf.append(" AccuracyRange: "+accuracyRange);
        buf.append(" StopLimit: "+stopLimit);
        
        buf.append(") ");
        return buf.toString();
    }
}
