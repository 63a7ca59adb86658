package com.fentanix.engine.dbpersist;

import com.fentanix.api.constants.DatabaseType;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * An ordered list of <code>DBStatement</code> objects for execution to a DBContext. In order
 * to correctly associate the result data of an executed statement, the objects are kept in the
 * same order in which they are added. Statements can be added directly to the
 * list by the method <code>addStatement</code> or by the method <code>createStatement</code>,
 * which calls <code>addStatement</code> internally. The method <code>getStatements</code> returns the
 * actual object list.
 * <p>
 * After the execution of the statements, the methods <code>getNextResult</code> and
 * <code>getNextCount</code> return the results in order. The method <code>close</code>
 * closes the execution context and all statements in the list.
 * <p>
 * A DBStatementList object also holds a time limit value, which is 0 by default.
 */
public class DBStatementList
{
    /**
     * Set once the statements have been prepared into cntx; while it is false, getNextResult and
     * getNextCount run the statements on first use.
     */
    private DBContext dbcntx = null;
    private DBExecutionContext cntx = null;

    private ArrayList statementList = new ArrayList();
    private long maxResultRows = 0L;
    private long timeLimit = 0L;
    private boolean executeContextInitialized = false;

    /**
     * Closes the execution context and every listed statement, then empties the list. Statements
     * taken over by addStatements are the same objects as in the source list, so they are closed
     * here too.
     */
    public void close()
    {
        if (this.cntx != null)
            this.cntx.close();
        // The execution context is not created again, so the list cannot be executed after close.
        this.cntx = null;
        for (int i = 0; i < this.statementList.size(); i++)
        {
            ((DBStatementBase)this.statementList.get(i)).close();
        }
        this.statementList.clear();
        this.maxResultRows = 0L;
        this.timeLimit = 0L;
        this.executeContextInitialized = false;
    }

    public DBStatementList(DBContext dbcntx)
    {
        this.dbcntx = dbcntx;
        this.cntx = new DBExecutionContext(dbcntx);
    }

    /**
     * Returns the DBContext object associate with the statement list.
     */
    public DBContext getDBContext()
    {
        return this.dbcntx;
    }

    /**
     * Creates a new <code>DBStatement</code> object and adds it to the list.
     *
     * @return  a new DBStatement object.
     */
    public DBStatement createStatement()
    {
        DBStatement dbs = new DBStatement(this.dbcntx);
        addStatement(dbs);
        return dbs;
    }

    /**
     * Creates a new <code>DBStatement</code> object for DDL operations and adds it to the list.
     * 
     * @return a new <code>DBStatement</code> object.
     */
    public DBStatement createDDLStatement()
    {
        DBStatement dbs = new DBStatement(this.dbcntx, true);
        addStatement(dbs);
        return dbs;
    }

    /**
     * Adds the given statement object to the list.
     *
     * @param dbStatement a DBStatement object to add.
     */
    public void addStatement(DBStatementBase dbStatement)
    {
        this.statementList.add(dbStatement);
    }

    /**
     * Adds the given <code>DBStatementList</code> object statements to the current list.
     *
     * @param dbStatementList a statement list object containing statements to add.
     */
    public void addStatements(DBStatementList dbStatementList)
    {
        // Adds the same statement objects, not copies, after the current ones and in the source
        // order.
        ArrayList additionalStmts = dbStatementList.getStatements();
        for (int i = 0; i < additionalStmts.size(); i++)
        {
            addStatement((DBStatementBase)additionalStmts.get(i));
        }
    }

    /**
     * Prepares a <code>DBExecutionContext</code> object for database execution
     * according to the batch type of the context.
     */
    public void execute()
    {
        // Batch types other than 0, 1 and 2 prepare nothing but still mark the context
        // initialized.
        try
        {
            if (this.dbcntx.getBatchType() == DBContext.DB_BATCHTYPE_NONE)
                setupExecutionContextNoBatching();
            else if (this.dbcntx.getBatchType() == DBContext.DB_BATCHTYPE_APPEND)
                setupExecutionContextUsingAppend();
            else if (this.dbcntx.getBatchType() == DBContext.DB_BATCHTYPE_JDBC)
                setupExecutionContext();
            this.executeContextInitialized = true;
        }
        catch (SQLException e)
        {
            this.dbcntx.throwEngineException(e);
        }
    }

    /**
     * Prepares a <code>DBExecutionContext</code> object for database execution
     * and returns the first result. Further results are retrieved with
     * <code>getNextResult</code>.
     *
     * @return the first result of the operations.
     */
    public DBResult executeStatements()
    {
        // Unlike getNextResult, this does not test executeContextInitialized; a second call adds
        // every statement to the context again.
        try
        {
            if (this.dbcntx.getBatchType() == DBContext.DB_BATCHTYPE_NONE)
                setupExecutionContextNoBatching();
            else if (this.dbcntx.getBatchType() == DBContext.DB_BATCHTYPE_APPEND)
                setupExecutionContextUsingAppend();
            else if (this.dbcntx.getBatchType() == DBContext.DB_BATCHTYPE_JDBC)
                setupExecutionContext();
            this.executeContextInitialized = true;
            return this.cntx.getNextResult();
        }
        catch (SQLException e)
        {
            this.dbcntx.throwEngineException(e);
        }
        return null;
    }

    /**
     * Executes a statement list and verifies the affected row count is
     * within the set value ranges for the associated statements in the list.
     */
    public void executeAndCheckStatements()
    {
        // Runs one checkNextResult per listed statement; the first call runs the statements if
        // that has not happened yet.
        int sz = this.statementList.size();
        //We will check all statement within the next results.
        for (int i = 0; i < sz; i++)
            checkNextResult();
    }

    private void setupExecutionContextNoBatching()
        throws SQLException
    {
        for (int lp = 0; lp < this.statementList.size(); lp++)
        {
            DBStatementBase stmt = (DBStatementBase)this.statementList.get(lp);
            String cursql = stmt.getSQL();
            // 1003 and 1007 are the JDBC values ResultSet.TYPE_FORWARD_ONLY and CONCUR_READ_ONLY.
            // Each statement gets its own PreparedStatement, with bindings starting at position 1.
            PreparedStatement ps = this.dbcntx.getDBConnection().prepareStatement(cursql, 1003, 1007);

            boolean added = false;
            try
            {
                bindStatement(ps, stmt, 1);
                this.cntx.addExecution(ps, stmt, false);
                added = true;
            }
            finally
            {
                // Until the context holds the statement, nothing else will close it.
                if (!added)
                    closeQuietly(ps);
            }
        }
    }

    // This will take many statement and append them together, separated by a semi colon. Then
    // bind all for them as one. The limits for each group depend on the database type.
    private void setupExecutionContextUsingAppend()
    {
        ArrayList curStatements = new ArrayList();
        String sqlText = "";
        int selectCnt = 0;
        int bindingCnt = 0;
        int dbType = this.dbcntx.getDBType().getValue();

        for (int lp = 0; lp < this.statementList.size(); lp++)
        {
            boolean prepSingleStmt = false;
            boolean prepCurrentStmts = false;
            DBStatementBase stmt = (DBStatementBase)this.statementList.get(lp);
            String cursql = stmt.getSQL();
            // prepCurrentStmts flushes the group built so far before this statement joins.
            // prepSingleStmt also flushes right after the statement is added, so it runs alone.
            switch (dbType)
            {
                case 1:
                    //we have DDL words
                    if (isCreate(cursql) || isAlter(cursql) || isDrop(cursql))
                    {
                        prepCurrentStmts = true;
                        prepSingleStmt = true;
                    }
                    else
                    {
                        if (isSelect(cursql))
                            selectCnt++;
                        // A second select ends the group that came before it.
                        if (selectCnt > 1)
                        {
                            prepCurrentStmts = true;
                            break;
                        }

                        // Example: 2080 bindings collected plus a statement with 20 gives 2100,
                        // above 2090, so the group is flushed and the new group starts at 20.
                        if (bindingCnt + stmt.getInBindingSize() > 2090)
                        {
                            prepCurrentStmts = true;
                        }
                        else
                        {
                            // Only the two texts are counted; the ';' joining them is added after
                            // this check.
                            if (sqlText.length() + cursql.length() < 32768)
                                break;
                            prepCurrentStmts = true;
                        }
                    }
                    break;
                case 2:
                    // On type 2, statements needing an update count, selects, and CREATE or DROP
                    // run alone.
                    if (stmt.isUpdateCountRequired())
                    {
                        prepCurrentStmts = true;
                        prepSingleStmt = true;
                    }
                    else if (isSelect(cursql))
                    {
                        prepCurrentStmts = true;
                        prepSingleStmt = true;
                    }
                    else
                    {
                        if (isCreate(cursql) || isDrop(cursql))
                        {
                            prepCurrentStmts = true;
                            prepSingleStmt = true;
                        }
                        else if (sqlText.length() + cursql.length() >= 53248)
                        {
                            prepCurrentStmts = true;
                        }
                        else if (stmt.hasInputStream)
                        {
                            prepCurrentStmts = true;
                        }
                        else
                        {
                            // The group continues while the total stays under 100 bindings.
                            if (bindingCnt + stmt.getInBindingSize() < 100)
                                break;
                            prepCurrentStmts = true;
                        }
                    }
                    break;
                case 3:
                    // Type 3 uses the same single-statement rules plus ALTER, with limits of 450
                    // bindings and 65536 characters.
                    if (stmt.isUpdateCountRequired())
                    {
                        prepCurrentStmts = true;
                        prepSingleStmt = true;
                    }
                    else if (isSelect(cursql))
                    {
                        prepCurrentStmts = true;
                        prepSingleStmt = true;
                    }
                    else if (isCreate(cursql) || isAlter(cursql) || isDrop(cursql))
                    {
                        prepCurrentStmts = true;
                        prepSingleStmt = true;
                    }
                    else if (bindingCnt + stmt.getInBindingSize() >= 450)
                    {
                        prepCurrentStmts = true;
                    }
                    else if (sqlText.length() + cursql.length() >= 65536)
                    {
                        prepCurrentStmts = true;
                    }

                    break;
                default:
                    // The type is the same for every statement, so an unsupported type throws on
                    // the first statement before anything is prepared. An empty list never throws.
                    throw new EngineRuntimeException(ExceptionCode.E_NOT_SUPPORTED);
            }

            if ((prepCurrentStmts) && (curStatements.size() > 0))
            {
                makePreparedStatement(sqlText, curStatements);
                curStatements = new ArrayList();
                selectCnt = ((dbType == 1) && isSelect(cursql)) ? 1 : 0;
                bindingCnt = 0;
            }

            // A new group starts its text fresh; otherwise statements are joined with ';'.
            if (curStatements.size() == 0)
            {
                sqlText = "";
            }
            else
                sqlText = sqlText + ";";

            sqlText = sqlText + cursql;
            bindingCnt += stmt.getInBindingSize();
            curStatements.add(stmt);

            if (prepSingleStmt)
            {
                makePreparedStatement(sqlText, curStatements);
                curStatements = new ArrayList();
                selectCnt = 0;
                bindingCnt = 0;
            }
        }
        // Flushes the last group, which may hold a single statement.
        if (curStatements.size() > 0)
            makePreparedStatement(sqlText, curStatements);
    }

    private void setupExecutionContext() {
        // ps is null whenever the context holds it, so the finally block closes only a statement
        // that no one else will close.
        PreparedStatement ps = null;
        try {
            String lastText = "";
            PreparedStatement lastStatement = null;
            ArrayList batchList = new ArrayList();
            boolean hasOracleInputStream = false;
            // Type value 1 is taken as MS SQL. Only that type lets statements that need an update
            // count join a batch.
            boolean isMSSQL = this.dbcntx.getDBType().getValue() == 1;

            for (int lp = 0; lp < this.statementList.size(); lp++) {
                DBStatementBase stmt = (DBStatementBase)this.statementList.get(lp);
                String sqlText = stmt.getSQL();
                boolean isSelectStmt = isSelect(sqlText);

                // Repeated non-select SQL is added to the current batch, unless the previous
                // Oracle statement had an input stream or an update count is required (not on MS SQL).
                if ((lastText.equalsIgnoreCase(sqlText)) 
                		&& (!isSelectStmt) 
                		&& (!hasOracleInputStream) 
                		&& ((!stmt.isUpdateCountRequired()) || (isMSSQL)))
                {
                    batchList.add(stmt);
                    ps = lastStatement;
                    // addBatch here stores the values bound for the previous statement before this
                    // one is bound. Example: for three equal INSERTs A, B, C, the calls at B and C
                    // store A and B, and addExecution stores C, giving three batch entries.
                    ps.addBatch();
                }
                else
                {
                    hasOracleInputStream = false;
                    // ps is null before the first statement and after a select, so there is
                    // nothing to register.
                    if ((ps != null) && (batchList.size() > 0))
                    {
                        addExecution(ps, batchList, true);
                        batchList = new ArrayList();
                        ps = null;
                    }
                    ps = this.dbcntx.getDBConnection().prepareStatement(sqlText, 1003, 1007);
                    batchList.add(stmt);
                }

                bindStatement(ps, stmt, 1);

                // An Oracle statement with an input stream ends the current batch.
                if ((this.dbcntx.getDBType().equals(DatabaseType.ORACLE)) 
                		&& (stmt.hasInputStream))
                {
                    hasOracleInputStream = true;
                }

                // A select is registered at once on its own. Clearing sqlText and ps keeps the
                // next statement from joining it.
                if (isSelectStmt)
                {
                    addExecution(ps, batchList, false);
                    batchList = new ArrayList();
                    ps = null;
                    sqlText = "";
                }

                lastText = sqlText;
                lastStatement = ps;
            }

            // Registers the batch still open after the loop.
            if ((ps != null) && (batchList.size() > 0))
            {
                addExecution(ps, batchList, true);
                ps = null;
            }
        }
        catch (SQLException e)
        {
            this.dbcntx.throwEngineException(e);
        }
        finally
        {
            if (ps != null)
                closeQuietly(ps);
        }
    }

    /**
     * Checks only the first three characters, ignoring case. SQL shorter than three characters
     * throws StringIndexOutOfBoundsException, and leading spaces prevent a match.
     */
    private boolean isSelect(String sql)
    {
        return (((sql.charAt(0) == 's') || (sql.charAt(0) == 'S')) && ((sql
                .charAt(1) == 'e') || (sql.charAt(1) == 'E')) && ((sql
                .charAt(2) == 'l') || (sql.charAt(2) == 'L')));
    }

    /**
     * Same three-character rule as isSelect; any text starting with "cre" matches.
     */
    private boolean isCreate(String sql)
    {
        return (((sql.charAt(0) == 'c') || (sql.charAt(0) == 'C')) && ((sql
                .charAt(1) == 'r') || (sql.charAt(1) == 'R')) && ((sql
                .charAt(2) == 'e') || (sql.charAt(2) == 'E')));
    }
    
    private boolean isAlter(String sql)
    {
        return (((sql.charAt(0) == 'a') || (sql.charAt(0) == 'A')) && ((sql
                .charAt(1) == 'l') || (sql.charAt(1) == 'L')) && ((sql
                .charAt(2) == 't') || (sql.charAt(2) == 'T')));
    }

    private boolean isDrop(String sql)
    {
        return (((sql.charAt(0) == 'd') || (sql.charAt(0) == 'D')) && ((sql
                .charAt(1) == 'r') || (sql.charAt(1) == 'R')) && ((sql
                .charAt(2) == 'o') || (sql.charAt(2) == 'O')));
    }

    /**
     * A single statement is registered as a plain execution. For several statements with
     * makeBatch, addBatch stores the values bound for the last one, which no later statement
     * stored. With makeBatch false, the list shares one appended PreparedStatement.
     */
    private void addExecution(PreparedStatement ps, ArrayList batchedList, boolean makeBatch)
        throws SQLException
    {
        if (batchedList.size() == 1)
        {
            this.cntx.addExecution(ps, (DBStatementBase)batchedList.get(0), false);
        }
        else
        {
            if (makeBatch)
            {
                ps.addBatch();
            }
            this.cntx.addExecution(ps, batchedList, makeBatch);
        }
    }

    private int bindStatement(PreparedStatement ps, DBStatementBase stmt, int psPos)
    {
        // Binds the statement's values in index order starting at psPos, and returns the next free
        // position.
        for (int i = 0; i < stmt.getInBindingSize(); i++)
        {
            stmt.setBinding(ps, psPos, stmt.getInBinding(i));
            psPos++;
        }
        return psPos;
    }

    private void makePreparedStatement(String sqlText, ArrayList stmtList)
    {
        // Oracle and DB2 get a block around two or more statements; a single statement is sent
        // unchanged. Example: "A;B" becomes "BEGIN A;B; END;" on Oracle.
        if ((stmtList.size() > 1) && (this.dbcntx.getDBType() == DatabaseType.ORACLE))
            sqlText = "BEGIN " + sqlText + "; END;";
        else if ((stmtList.size() > 1) && (this.dbcntx.getDBType() == DatabaseType.DB2)) {
            sqlText = "BEGIN ATOMIC " + sqlText + "; END";
        }

        try
        {
            PreparedStatement ps = this.dbcntx.getDBConnection().prepareStatement(sqlText, 1003, 1007);

            boolean added = false;
            try
            {
                int psPos = 1;
                for (int lp = 0; lp < stmtList.size(); lp++)
                {
                    DBStatementBase stmt = (DBStatementBase)stmtList.get(lp);
                    // Positions continue across the group: a first statement with 2 bindings
                    // uses 1 and 2, and the next starts at 3.
                    psPos = bindStatement(ps, stmt, psPos);
                }
                if ((ps != null) && (stmtList.size() > 0))
                    addExecution(ps, stmtList, false);
                added = true;
            }
            finally
            {
                if (!added)
                    closeQuietly(ps);
            }
        }
        catch (SQLException e)
        {
            this.dbcntx.throwEngineException(e, sqlText);
        }
    }

    private static void closeQuietly(PreparedStatement ps)
    {
        try
        {
            ps.close();
        }
        catch (SQLException ignored)
        {
        }
    }

    /**
     * Sets the time limit value for this list.
     *
     * @param tlimit time limit.
     */
    public void setTimeLimit(long tlimit)
    {
        this.timeLimit = tlimit;
    }

    /**
     * Gets the underlying statements to be executed by DBStatementList.
     * 
     * @return the statement list.
     */
    public ArrayList getStatements()
    {
        // Returns the live list, so changes to it change what this object executes and closes.
        return this.statementList;
    }

    /**
     * Returns the size of the statement list.
     *
     * @return the size of the statement list.
     */
    public int size()
    {
        return this.statementList.size();
    }

    /**
     * Returns the time limit value for this list.
     *
     * @return the time limit value.
     */
    public long getTimeLimit()
    {
        return this.timeLimit;
    }

    /**
     * Retrieves the next <code>DBResult</code> object. If the statements have not been
     * executed yet, they are executed and the first result is returned.
     */
    public DBResult getNextResult()
    {
        if (!this.executeContextInitialized)
            return executeStatements();
        try
        {
            return this.cntx.getNextResult();
        }
        catch (SQLException e)
        {
            this.dbcntx.throwEngineException(e);
        }
        return null;
    }

    /**
     * Retrieves the next <code>DBResult</code> object and validates the affected row count
     * of the statement associated with it.
     *
     * @return the next DBResult
     */
    public DBResult checkNextResult()
    {
        DBResult dbr = getNextResult();
        int updateCount = dbr.getUpdateCount();
        DBStatementBase stmt = dbr.getStatement();
        stmt.checkRowsAffected(updateCount);

        return dbr;
    }

    /**
     * Gets the result count for the next operation. If the statements have not been
     * executed yet, they are executed and the update count of the first result is returned.
     *
     * @return the affected rows for the next operation.
     */
    public int getNextCount()
    {
        if (!this.executeContextInitialized)
        {
            DBResult dbr = executeStatements();
            return dbr.getUpdateCount();
        }
        try
        {
            return this.cntx.getNextCount();
        }
        catch (SQLException e)
        {
            this.dbcntx.throwEngineException(e);
        }
        return 0;
    }

    /**
     * Returns a string description of the given statement list.
     */
    public static String toString(ArrayList statementList)
    {
        // A null or empty list gives "No statement.".
        StringBuffer msg = new StringBuffer(500);
        if ((statementList == null) || (statementList.size() == 0))
        {
            return "No statement.";
        }
        msg.append("Statement List:");
        Iterator iter = statementList.iterator();
        while (iter.hasNext())
        {
            msg.append("\n  ");
            DBStatementBase sql = (DBStatementBase)iter.next();
            sql.toString(msg);
        }
        return msg.toString();
    }

    @Override
    public String toString()
    {
        return toString(this.statementList);
    }
}
