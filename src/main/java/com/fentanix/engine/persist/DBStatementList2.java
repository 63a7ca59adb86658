package com.fentanix.engine.persist;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.dbpersist.DBContext;
import com.fentanix.engine.dbpersist.DBResult;
import com.fentanix.engine.dbpersist.DBStatementBase;
import com.fentanix.engine.dbpersist.DBStatementList;
import com.fentanix.engine.util.Logger;

/**
 *
 * Extended DBStatementList that tracks the current result
 * and the index of the current statement.
 */
class DBStatementList2 extends DBStatementList
{
    private static final Logger logger = Logger.getLogger(DBStatementList2.class, SubSystem.Engine);
    private DBResult curDBResult = null;
    /**
     * When true, the next getNextResult returns the result already produced by executeStatements
     * without advancing. Each new execution sets it back to true.
     */
    private boolean isFirstResult = true;
    private int curStmtIndex = 0;

    /**
     * Ctor.
     * @param dbcntx database context
     */
    public DBStatementList2(DBContext dbcntx)
    {
        super(dbcntx);
    }

    /**
     * Execute the statements and keep the first DBResult.
     * @return the first DBResult.
     */
    public DBResult executeStatements()
    {
        // A new execution restarts the statement index at 0.
        curDBResult = super.executeStatements();
        curStmtIndex = 0;
        isFirstResult = true;
        return curDBResult;
    }

    /**
     * Execute DB statements without returning the first result.
     */
    public void executeStatementsNoResult()
    {
        curDBResult = super.executeStatements();
        curStmtIndex = 0;
        isFirstResult = true;
    }

    /**
     * Advance to next statement
     * @return dbr next DBResult.
     */
    public DBResult getNextResult()
    {
        // A null current result marks the end of the results, so calling this again at that point
        // throws.
        if (curDBResult == null)
        {
            throw new EngineRuntimeException(ExceptionCode.E_FAILED, null, ExceptionContext.E_CUR_DB_RESULT_AT_EOF, null);
        }

        if (isFirstResult)
        {
            isFirstResult = false;
        } else
        {
            // The superclass result can be null. That makes the following call throw and lets
            // checkResultAtEOF pass.
            curDBResult = super.getNextResult();
            // Counts advances only, so it stays 0 until the second call.
            ++curStmtIndex;
        }

        return curDBResult;
    }

    /**
     * Retrieve next result and return its update count.
     * @return update count.
     */
    public int getNextCount()
    {
        // Advances exactly as getNextResult does.
        DBResult dbr = getNextResult();
        if (dbr == null)
        {
            throw new EngineRuntimeException(ExceptionCode.E_FAILED, null, ExceptionContext.E_CUR_DB_RESULT_AT_EOF, null);
        }
        return dbr.getUpdateCount();
    }

    /**
     * Delegates to the superclass method.
     * @return dbr next DBResult.
     */
    public DBResult checkNextResult()
    {
        return super.checkNextResult();
    }

    /**
     * Check DB statement at EOF.
     */
    public void checkResultAtEOF()
    {
        // The statement list is at EOF only when the current result is null. Any leftover result
        // throws.
        if (curDBResult != null)
        {
            if (logger.isDetailTraceEnabled())
            {
                String sql = (curDBResult.getStatement() != null) ? curDBResult.getStatement().getSQL() : "no statement";
                logger.traceDetail("checkResultAtEOF: curDBResult not empty: statement - '" + sql + "' has an update count of " + curDBResult.getUpdateCount());
            }
            throw new EngineRuntimeException(ExceptionCode.E_FAILED, null, ExceptionContext.E_CUR_DB_RESULT_NOT_AT_EOF, null);
        }
    }

    /**
     * @return the current statement index.
     */
    public int getCurrentStatementIndex()
    {
        return curStmtIndex;
    }

    /**
     * Check that the SQL statement is of the supplied type.
     * @param sql statement to check
     * @param sqlType SQL statement name (select, insert)
     * @return true if SQL statement is of the supplied type.
     */
    private static boolean checkSqlType(DBStatementBase sql, String sqlType)
    {
        String sqlStr = sql.getSQL();

        // This is a case-insensitive prefix test, so "select" matches "SELECT * FROM t". An SQL
        // string shorter than the type name returns false.
        if (sqlStr.length() >= sqlType.length())
        {
            String sqlPrefix = sqlStr.substring(0, sqlType.length());
            if (sqlPrefix.equalsIgnoreCase(sqlType))
            {
                return true;
            }
        }

        return false;
    }
}
