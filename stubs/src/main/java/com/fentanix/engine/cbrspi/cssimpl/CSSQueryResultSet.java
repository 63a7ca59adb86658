// Stand-in for the rows of a query on an outside full-text search server, as its client plug-in
// (see CSECascadeFactory) hands them out: the rows CSSQuery read, one at a time.
package com.fentanix.engine.cbrspi.cssimpl;

import com.fentanix.api.util.Id;
import com.fentanix.engine.cbrspi.CSEQueryResultSet;

import java.util.ArrayList;
import java.util.List;

class CSSQueryResultSet implements CSEQueryResultSet {

    /** One row. */
    static final class Row {
        Id objectId;
        float rank;
        String summary;
        String fragment;
        final List<Integer> highlightStarts = new ArrayList<Integer>();
        final List<Integer> highlightEnds = new ArrayList<Integer>();
        String continueFrom;
    }

    private final List<Row> rows;
    private int position = -1;

    CSSQueryResultSet(List<Row> rows) {
        this.rows = rows;
    }

    public boolean next() {
        if (position < rows.size()) {
            position++;
        }
        return position < rows.size();
    }

    private Row row() {
        if (position < 0 || position >= rows.size()) {
            throw new IllegalStateException("No current row");
        }
        return rows.get(position);
    }

    public Id getQueriedObjectId() {
        return row().objectId;
    }

    public float getRank() {
        return row().rank;
    }

    public String getSummary() {
        return row().summary;
    }

    public String getTextFragment() {
        return row().fragment;
    }

    public List<Integer> getHighlightStartIndexes() {
        return row().highlightStarts;
    }

    public List<Integer> getHighlightEndIndexes() {
        return row().highlightEnds;
    }

    public String getContinueFrom() {
        return row().continueFrom;
    }

    public void close() {
        position = rows.size();
    }
}
