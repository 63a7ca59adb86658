package com.fentanix.engine.cbrspi;

import com.fentanix.api.util.Id;

import java.io.IOException;
import java.util.List;

/**
 * The rows of a content search engine query, read one at a time with next.
 */
public interface CSEQueryResultSet {

    /**
     * Moves to the next row.
     *
     * @return false when there are no more rows
     */
    boolean next();

    /**
     * @return the id of the object of the current row
     */
    Id getQueriedObjectId();

    /**
     * @return the score of the current row
     */
    float getRank();

    /**
     * @return the stored summary of the current row
     */
    String getSummary();

    /**
     * @return the highlighted text fragment of the current row, or null
     */
    String getTextFragment();

    /**
     * @return the start indexes of the highlighted hits in the fragment
     */
    List<Integer> getHighlightStartIndexes();

    /**
     * @return the end indexes of the highlighted hits in the fragment
     */
    List<Integer> getHighlightEndIndexes();

    /**
     * @return where a continued search would start after the current row
     */
    String getContinueFrom();

    /**
     * Releases the result set.
     *
     * @throws IOException when the engine fails to release it
     */
    void close() throws IOException;
}
