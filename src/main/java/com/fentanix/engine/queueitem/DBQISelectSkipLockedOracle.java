package com.fentanix.engine.queueitem;

import com.fentanix.engine.dbpersist.DBContext;
import com.fentanix.engine.dbpersist.DBStatementSelect;

/**
 * Queue item select for concurrent dispatchers on Oracle. The rows read are
 * locked, and rows already locked by another dispatcher are skipped, so
 * concurrent fetchers never hand out the same queue item. Oracle cannot limit
 * the rows of a locking select with ROWNUM over a sorted subquery, so the
 * statement carries no row limit: the caller stops reading after the number of
 * rows it wants.
 */
public class DBQISelectSkipLockedOracle extends DBStatementSelect
{
    private static final String SKIP_LOCKED_CLAUSE = " FOR UPDATE SKIP LOCKED";

    public DBQISelectSkipLockedOracle(DBContext dbContext)
    {
        super(dbContext);
    }

    protected String getSQL(boolean isNested)
    {
        if (isNested)
            return super.getSQL(isNested);

        int topN = getTopN();
        setTopN(0);
        try
        {
            return super.getSQL(isNested) + SKIP_LOCKED_CLAUSE;
        }
        finally
        {
            setTopN(topN);
        }
    }
}
