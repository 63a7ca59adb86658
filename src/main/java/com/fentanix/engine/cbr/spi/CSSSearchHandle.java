package com.fentanix.engine.cbr.spi;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.smm.PerformanceTimer;
import com.fentanix.apiimpl.smm.TimerMeasurement;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.cbrspi.CSEConnection;
import com.fentanix.engine.cbrspi.CSEQuery;
import com.fentanix.engine.cbrspi.CSEQueryResultSet;
import com.fentanix.engine.gcd.GCDAttributeId;
import com.fentanix.engine.gcd.GCDHelper;
import com.fentanix.engine.gcd.GCDObject;
import com.fentanix.engine.gcd.GCDObjectType;
import com.fentanix.engine.gcd.ServerConfigHelper;
import com.fentanix.engine.metadatacache.ObjectStoreCache;
import com.fentanix.engine.util.Logger;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Handle object for search
 */

public class CSSSearchHandle
{
    private static Logger logger = Logger.getLogger ( CSSSearchHandle.class,SubSystem.CBR );
	/**
	 * The search text string
	 */
	protected String searchString;
	/**
	 * The query language stored in the database
	 */
	protected String queryLanguage;
	/**
	 * Boolean parameters passed in from the search method
	 */
	protected boolean orderByScore;
	protected boolean returnScore;
	protected boolean returnSummary;
	protected boolean returnHighlightOffsets;
	protected int summarySize;
	protected int summaryType;
	protected boolean useStreaming;
	/**
	 * Defaults to true when the setting is absent; every query then gets result-range mode through
	 * setQueryResultRange.
	 */
	protected boolean useResultRange =
	    ConfigValueLookup.getValueAsBoolean ( "com.fentanix.cbr.EnableResultRangeSearch", true );
	/**
	 * Thread count for the search as stored in the database
	 */
	protected int threadCount;
	
	/**
	 * Maps each server to the index ids still assigned to it. It is set by
	 * buildSearchServerLookUp, which must run before executeSearch because getSearchServer reads
	 * both maps without a null check.
	 */
	private HashMap<TextSearchServerData, ArrayList<Id>> serverAssignement = null;
	
	/**
	 * The reverse of serverAssignement: one server per index id.
	 */
	private HashMap <Id, TextSearchServerData> serverForIndex = null;
	
	public enum SearchType
	{
	    NORMAL, COST, SCALAR;
	}
	
	/**
	 * Create an SearchHandle object used by the search Thread
	 * @param searchString
	 * @param objectStoreId
	 * @param orderByScore
	 * @param returnScore
	 * @param returnSummary
	 * @param returnHighlightOffsets
	 * @param useStreaming
	 */
	public CSSSearchHandle( String searchString, 
                       Id objectStoreId,
                       boolean orderByScore,
                       boolean returnScore,
                       boolean returnSummary,
                       boolean returnHighlightOffsets,
                       boolean useStreaming)
	{
	    
	    this.searchString = searchString;
        this.orderByScore = orderByScore;
        this.returnScore = returnScore;
        this.returnSummary = returnSummary;
        this.returnHighlightOffsets = returnHighlightOffsets;
        this.useStreaming = useStreaming;  

        // Get the language and thread count from the database
        GCDObject gcdOS = GCDHelper.getObject (objectStoreId);        
        // Only the first configured indexing language (value 0) is used. A missing value throws
        // before any other setting is read.
        queryLanguage = gcdOS.getStringValue (
                               GCDAttributeId.TEXT_SEARCH_INDEXING_LANGUAGES,0);
        if (queryLanguage == null)
            throw new EngineRuntimeException (
                    ExceptionCode.CBR_TS_INDEXING_LANGUAGE_NOT_SET,objectStoreId);
        
        // summarySize stays 0 unless summaries are requested, and the default is 512. It is also
        // used as the highlight fragment size in executeSearch.
        if (returnSummary)
        {
            // Get summary size from the database
            summarySize = gcdOS.getIntegerValue (
                                          GCDAttributeId.CBR_SUMMARY_RESULT_SIZE,
                                          0,
                                          512);
        }
        // The default is 1. Highlighting is requested only when this is 2.
        summaryType =
            gcdOS.getIntegerValue (GCDAttributeId.CBR_SUMMARY_TYPE,
                                                   0,
                                                   1);
        // Get the thread count from the database
        GCDObject cmTextSearchConfig = 
            ServerConfigHelper.getConfigObject (
                                    GCDObjectType.TEXT_SEARCH_CONFIGURATION);
        threadCount = cmTextSearchConfig.getIntegerValue (
                                GCDAttributeId.TEXT_SEARCH_THREAD_COUNT,
                                0,
                                4);	
	}
	
	/**
	 * Runs one search against the server mapped to tsIndex and fails over to another server only
	 * on a connect failure or when no query can be created. Any other error is rethrown at once.
	 */
	public ResultSetState executeSearch( SearchType type, TextSearchIndexData tsIndex, ObjectStoreCache osc, 
	                                    long timeRemaining, boolean isContinuable,String continueFromForIndex,
	                                    int rowLimit, int stopLimit, long threshold, 
	                                    int accuracyRange, ArrayList<Id> objectsToSearch ) 
	{
	    boolean failover = false;
	    // With 3 servers, numRetries is incremented before the check and fails it at 3, so at
	    // most 3 attempts are made.
	    int maxFailoverRetries = CSEIndexAreaCache.getNumSearchServers( osc,
	                                                              tsIndex.getIndexationId() );
	    int numRetries = 0;
	    Exception lastException = null;
	    List<Id> excludedServers = new ArrayList<Id>();
	    TextSearchServerData tsServer = null;
	    ResultSetState rsState = new ResultSetState( tsIndex.getIndexationId() );
	    
	    // These durations are overwritten on each attempt, so the trace reports the last attempt.
	    long CSEManagerReturnQueryDuration = 0;
	    long CSEManagerCloseDuration = 0;
	    long getCSEQuery = 0;
	    
	    do
	    {
	        CSEConnection conn = null;
	        CSEQuery cseQuery = null;
	        try
	        {	        		        	
	            // get the search server assigned to this index
	            tsServer = getSearchServer( tsIndex, osc, excludedServers );	         
	            
	            // If a search fails and we are going to try again do not use this
	            // server again for the same search
	            excludedServers.add( tsServer.getObjectId() );
	            
	            conn = tsServer.getCSEConnection();
	            
	            long beginT = TimerMeasurement.getMillis();
	            cseQuery = CSEManager.getCSEQuery( 
	                                                      conn, 
	                                                      osc.getObjectStoreId(), 
	                                                      tsIndex.getIndexationId() );	            	     
	            getCSEQuery = TimerMeasurement.getMillis() - beginT;
	            // lastException is not set on this path. If every attempt ends here, the final
	            // exception has no cause.
	            if( ( cseQuery == null ) && ( conn != null ) )
	            {
	                // The Query for the connection could not be created possibly because the connection
	                // was stale.
	                logger.warn( "A problem occurred during a search using " + 
	                                                String.valueOf( tsServer ) + " on attempt " + ( numRetries + 1 ) +
	                                                " of " + maxFailoverRetries + ".  " + "An alternate text search " +
	                                                "server will be tried." );
	                // try searching on another server
	                failover = true;
	                TextSearchServerCache.markServerAsUnavailable( tsServer );	               
	            }
	            else // Do the search
	            {
	                // set the cseQuery for streaming, and etc.
	                if( ( returnSummary || returnHighlightOffsets ) &&
	                        ( this.summaryType == 2 ) )
	                {
	                    cseQuery.setReturnHighlight( true );
	                    cseQuery.setHighlightFragmentSize( summarySize );
	                }
	                cseQuery.setQueryStreaming( useStreaming );
	                cseQuery.setQueryResultRange( this.useResultRange );
	                
	                switch( type )
	                {
	                    case COST:
	                        callCostEstimation( cseQuery, rsState, stopLimit, threshold, accuracyRange );
	                        break;
	                    case NORMAL:
	                        callSearch( cseQuery, timeRemaining, rsState, isContinuable, continueFromForIndex, rowLimit);
	                        break;
	                    case SCALAR:
	                        callScalar( cseQuery, timeRemaining, rsState, objectsToSearch );
                                break;
	                }	                
	                // Clears the flag left by an earlier failed attempt, so the loop ends with
	                // this result.
	                failover = false; // successfully searched the index	                
	                                      
	                // Set the server and time searched for the index
	                tsIndex.setCurrentSearchServer( tsServer.objectId );
	                tsIndex.setLastSearched( new Date() );
                    rsState.setTextSearchServerData( tsServer );
	            }
	        }
	        catch ( Exception e )
	        {
	            if( ( e instanceof EngineRuntimeException ) && 
	                    TextSearchServerCache.isTextSearchServerConnectFailure( ( EngineRuntimeException ) e ) )
	            {
	                // A connect failure indicates the server may be unreachable.
	                // We will try to search the index on another server
                    logger.warn("A problem occurred during a search using " + String.valueOf(tsServer) + 
                            " on attempt " + (numRetries + 1) + " of " + maxFailoverRetries + ".  " + 
                            "An alternate text search server will be tried.", e);
	                lastException = e;
	                failover = true;
	                // Set the server to unavailable so that we don't attempt to use it again.
	                TextSearchServerCache.markServerAsUnavailable( tsServer );
	            }
	            else 
	            {
	                // Errors other than connect failures are not retried. Non-engine exceptions
	                // are wrapped as E_UNEXPECTED_EXCEPTION.
	                if( e instanceof EngineRuntimeException )
	                {
	                    lastException = ( EngineRuntimeException ) e;
	                    throw ( EngineRuntimeException ) lastException;
	                }
	                else
	                {	                    
	                    lastException =  new EngineRuntimeException(
	                                                e,
	                                                ExceptionCode.E_UNEXPECTED_EXCEPTION,
	                                                ( Object[] ) null );
	                    throw ( EngineRuntimeException ) lastException;	                    
	                }
	            }	            
	        }
	        finally
	        {
	            if ( cseQuery != null )
	            {
	                long beginT = TimerMeasurement.getMillis();
	                // lastException carries over between attempts. After any earlier connect
	                // failure, this closes the query's connection instead of returning the query
	                // to the pool.
	                if( lastException != null )
	                {
	                    CSEManager.closeConnection( cseQuery );
	                    CSEManagerCloseDuration = TimerMeasurement.getMillis() - beginT;
	                }
	                else
	                {
	                    CSEManager.returnQuery( conn, tsIndex.getIndexationId(), cseQuery );
	                    CSEManagerReturnQueryDuration = TimerMeasurement.getMillis() - beginT;
	                }
	            }
	        }	        
            // Try the connection & search again up to a maximum number of attempts which 
            // cycles through all search servers
            if( failover && ++numRetries < maxFailoverRetries )
            {
                continue;
            }
            // The timing trace is written on both exits, success and exhausted retries.
            if (logger.isModerateTraceEnabled())
            {
                logger.traceModerate("SearchProducerTiming for index " + tsIndex.getIndexationId() + " : " +
                    "SearchDuration = " + rsState.getSearchDuration() +" ms " +
                    "CSEManagerReturnQueryDuration = " + CSEManagerReturnQueryDuration + " ms " +
                    "CSEManagerCloseDuration = " + CSEManagerCloseDuration + " ms " +
                    "getCSEQuery = " + getCSEQuery + " ms");              
            }
	        // Retries are exhausted. Leave the loop to throw.
	        if( failover )
	        {
	            break;
	        }	        
	        // Return the results
	        return rsState;
	    } while ( failover );
	    if( failover )
	    {
	        if( lastException != null)
	        {
	            // The last connect failure is kept as the cause.
	            throw new EngineRuntimeException( lastException,
                ExceptionCode.CBR_NO_TEXT_SEARCH_SERVER_FOR_SEARCH,
                new Object[] { osc.getObjectStoreId() } );
	        }
	        else
	        {
	            throw new EngineRuntimeException(
	                ExceptionCode.CBR_NO_TEXT_SEARCH_SERVER_FOR_SEARCH,
	                new Object[] { osc.getObjectStoreId() } );
	        }
	    }
	    return rsState;
	}
	
	private void callSearch( CSEQuery cseQuery, long timeRemaining, ResultSetState rsState, 
	                        boolean isContinuable, String continueFromForIndex, int rowLimit )
    {
        // Start the timing for this server data
        CSEQueryResultSet rs;
        PerformanceTimer searchStart = new PerformanceTimer( true );                

        // getAllDocuments is used only when there is no search text and no continuation, score or
        // score ordering is needed. It takes no continuation or row limit.
        if( ( searchString != null ) || isContinuable || returnScore ||
                orderByScore )
        {
            rs = cseQuery.search( searchString, queryLanguage, isContinuable, continueFromForIndex, rowLimit, 
                                                  timeRemaining, orderByScore, returnSummary, returnScore );
        }
        else
        {
            // cseQuery.getAllDocuments() does not support scoring
            rs = cseQuery.getAllDocuments( timeRemaining, returnSummary );
        }     

        long searchDuration = ( long ) searchStart.getElapsedTime( true );  
        rsState.setSearchDuration( searchDuration );
        rsState.setResultSet( rs );        
    }
	
	/**
	 * Call scalar search for the given objects
	 * 
	 * @param cseQuery
	 * @param timeRemaining
	 * @param rsState
     * @param objectsToSearch 
	 */
	private void callScalar( CSEQuery cseQuery, long timeRemaining, ResultSetState rsState, ArrayList<Id> objectsToSearch )
	{
	    PerformanceTimer searchStart = new PerformanceTimer( true );            
	    CSEQueryResultSet rs = cseQuery.searchScalar( searchString, queryLanguage, orderByScore, returnSummary, returnScore, timeRemaining, objectsToSearch );
	    long searchDuration = ( long ) searchStart.getElapsedTime( true );
	    rsState.setSearchDuration( searchDuration );
	    rsState.setResultSet( rs );	    
	}
	
	/**
	 * Call search cost estimation
	 * 
	 * @param cseQuery
	 * @param rsState
	 * @param stopLimit
	 * @param threshold
	 * @param accuracyRange
	 */
	private void callCostEstimation( CSEQuery cseQuery, ResultSetState rsState, int stopLimit, 
                          long threshold, int accuracyRange )
	{
        // The limits are stored before the estimate runs, so they are on rsState even if it
        // throws. Cost mode leaves the result set unset.
        rsState.setThreshold( threshold );
        rsState.setAccuracyRange( accuracyRange );
        rsState.setStopLimit( stopLimit );
        // Start the timing for this server data
        PerformanceTimer searchStart = new PerformanceTimer( true );        
        long cost = cseQuery. getEstimateCount( searchString, queryLanguage, stopLimit, accuracyRange );
        long searchDuration = ( long ) searchStart.getElapsedTime( true );
        rsState.setSearchDuration( searchDuration );
        rsState.setQueryCost( cost );
	}
		
	/**
	 * Performs balancing of search servers
	 * 
	 * @param osCache
	 * @param indexesToSearch
	 * @param isContinuting
	 * @param preferredServers
	 */
	public void buildSearchServerLookUp( ObjectStoreCache osCache, List<TextSearchIndexData> indexesToSearch, 
	                                          boolean isContinuting, HashMap <Id, Id> preferredServers )
	{	    
        // Replaces both lookups. If an index were listed under two servers, the one iterated last
        // would win in serverForIndex.
        serverAssignement = 
	        CSEIndexAreaCache.pickSearchServers( indexesToSearch, osCache, isContinuting, preferredServers );
	    
        serverForIndex = new HashMap<Id, TextSearchServerData>(); 
	    Iterator iter = ( Iterator ) serverAssignement.entrySet().iterator();
	    while( iter.hasNext() )
	    {	   	      
	        Map.Entry<TextSearchServerData, ArrayList<Id>> entry = ( Map.Entry<TextSearchServerData, ArrayList<Id>> ) iter.next();
	        
	        TextSearchServerData data = entry.getKey();	        
	        ArrayList <Id> indexes = entry.getValue();
	        
	        Iterator iterator = indexes.iterator();
	        while( iterator.hasNext() )
	        {
	           Id id = ( Id ) iterator.next();	           
	           serverForIndex.put( id, data );
	        }
	    }
	}
		
	/**
	 * Get the TextSearchServerData for the given search index
	 * 	 
	 * @param tsIndexData
	 * @param osCache
	 * @param excludedServers
	 * @return TextSearchServerData object
	 */
	private TextSearchServerData getSearchServer( TextSearchIndexData tsIndexData, ObjectStoreCache osCache, List<Id> excludedServers )
	{
	    TextSearchServerData tsServerData = serverForIndex.get( tsIndexData.getIndexationId() );
	    
	    // If the server is already in the excluded list (failed already) Get another server;
	    // Otherwise remove this index from the server assignment
	    if( excludedServers.contains( tsServerData.objectId ) )
	    {
	        // Get the search server for this index
	        tsServerData = CSEIndexAreaCache.getServerWithLowestIndexes(
	            serverAssignement, excludedServers, tsIndexData );
	        
	        // If found save it
	        if( tsServerData != null )
	            {
	                // Remapping means getSearchServerForIndex then reports the failover server.
	                serverForIndex.put( tsIndexData.getIndexationId(), tsServerData );
	            }                   
	    }
	    else
	    {	      
	        ArrayList<Id> indexes = serverAssignement.get( tsServerData );
	        // The list is locked on itself, so any other code that changes these lists must lock
	        // on the same object.
	        synchronized( indexes )
	        {
    	        indexes.remove( tsIndexData.getIndexationId() );
	        }	        
	    }
	    
	    // Reached when no unexcluded server is left.
	    if( tsServerData == null )
	    {
	        throw new EngineRuntimeException(
	            ExceptionCode.CBR_NO_TEXT_SEARCH_SERVER_FOR_SEARCH,
	            new Object[] { osCache.getObjectStoreId() } );
	    } 
	    return tsServerData;
	}
	
	/**
	 * Returns the TextSearchServerData for the given index	 
	 * @param indexId
	 * @return TextSearchServerData
	 */
	TextSearchServerData getSearchServerForIndex( Id indexId )
	{
	    TextSearchServerData tsServerData = null;	    
	    // This returns null until buildSearchServerLookUp has run.
	    if( serverForIndex != null )
	    {
	        tsServerData = serverForIndex.get( indexId );
	    }	    
	    return tsServerData;
	}
	
	/**
	 * Rebuilds the per-server index lists from the index-to-server lookup
	 */
	void rebuildServerAssignment()
	{
	    Iterator<TextSearchServerData> it = serverAssignement.keySet().iterator();	    
	    while( it.hasNext() )
	    {
	        TextSearchServerData tsData = it.next();
	        // put on an existing key only replaces the value, so it does not break the keySet
	        // iteration.
	        serverAssignement.put( tsData, new ArrayList<Id>() );
	    }
	    
	    Iterator<Map.Entry<Id,  TextSearchServerData>> iter = serverForIndex.entrySet().iterator();
	    while( iter.hasNext() )
	    {
	        Map.Entry<Id,  TextSearchServerData> entry = iter.next();
	        Id indexId = entry.getKey();
	        TextSearchServerData tsData = entry.getValue();
	        ArrayList<Id> indexes = serverAssignement.get( tsData );
	        indexes.add( indexId );          
	    }	    
	}
}
