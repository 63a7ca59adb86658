package com.fentanix.apiimpl.query.parser;

/**
 * The root of a parsed query, and of a subquery: children PropertyList, ClassReference, then
 * optionally WhereClause, GroupClause, OrderClause and Options, in that order. Its text is the
 * query text. DISTINCT and TOP are kept here.
 */
public class DaphneQuery extends SimpleNode
{
    private boolean queryDistinct = false;
    private int topRows = 0;

    public DaphneQuery(int id)
    {
        super(id);
    }

    public boolean isQueryDistinct()
    {
        return queryDistinct;
    }

    public void setQueryDistinct(boolean queryDistinct)
    {
        this.queryDistinct = queryDistinct;
    }

    /** Returns the row count of SELECT TOP, or 0 when the query has no TOP. */
    public int getTopRows()
    {
        return topRows;
    }

    public void setTopRows(int topRows)
    {
        this.topRows = topRows;
    }
}
