package com.fentanix.engine.cbrspi;

import com.fentanix.api.util.Id;

import java.util.ArrayList;

/**
 * A query on one collection of a content search engine, as provided by the
 * engine's plug-in.
 */
public interface CSEQuery {

    /**
     * Runs a full-text search.
     *
     * @param searchString the query
     * @param queryLanguage the language of the query
     * @param isContinuable whether the results can be continued in a later call
     * @param continueFrom where to continue from, or null
     * @param rowLimit the largest number of rows wanted
     * @param timeLimit the milliseconds the search may take
     * @param orderByScore whether the rows come in score order
     * @param returnSummary whether summaries are returned
     * @param returnScore whether scores are returned
     * @return the result rows
     */
    CSEQueryResultSet search(String searchString, String queryLanguage, boolean isContinuable,
                             String continueFrom, int rowLimit, long timeLimit, boolean orderByScore,
                             boolean returnSummary, boolean returnScore);

    /**
     * Runs a full-text search restricted to the given objects.
     */
    CSEQueryResultSet searchScalar(String searchString, String queryLanguage, boolean orderByScore,
                                   boolean returnSummary, boolean returnScore, long timeLimit,
                                   ArrayList<Id> objectsToSearch);

    /**
     * @return every document of the collection
     */
    CSEQueryResultSet getAllDocuments(long timeLimit, boolean returnSummary);

    /**
     * @return the estimated number of hits of the query, counting at most to stopLimit
     */
    long getEstimateCount(String searchString, String queryLanguage, int stopLimit, int accuracyRange);

    boolean isUseSynonym();

    void setUseSynonym(boolean useSynonym);

    void setReturnHighlight(boolean returnHighlight);

    void setHighlightFragmentSize(int size);

    void setQueryStreaming(boolean streaming);

    void setQueryResultRange(boolean useResultRange);

    /**
     * Releases the query.
     */
    void close();
}
