/*
 * Runs one JDBC Statement, either as a batch or as a single execute, and turns what it returns
 * into DBResult objects that are handed out one at a time. execute must be called first: it runs
 * the statement, records timing in the perf log, the trace log and the PCH durations, sets
 * hasExecuted, and returns the first result. Later calls to getNextResult move forward with
 * curResult, reading stored batch counts or asking the driver for more results, until null marks
 * the end. close then releases the JDBC statement.
 */
package com.fentanix.engine.dbpersist;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.perflog.Perflog;
import com.fentanix.apiimpl.smm.PCH;
import com.fentanix.apiimpl.smm.PCHContext;
import com.fentanix.apiimpl.smm.PerformanceTimer;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.context.DomainContext;
import com.fentanix.engine.gcd.GCDAttributeId;
import com.fentanix.engine.gcd.GCDHelper;
import com.fentanix.engine.gcd.GCDObject;
import com.fentanix.engine.util.Logger;
import com.fentanix.engine.util.PCHEngineHelper;
import com.fentanix.pch.Duration;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

/**
 * An execution context wrapper class for a JDBC Statement.
 * 
 *
 */
class DBExecutionElement{
    private static final Logger logger = Logger.getLogger(DBExecutionElement.class, SubSystem.Database);
    private static Perflog perfLogger = Perflog.Instance();
    /**
     * When true, results come from the int array returned by executeBatch rather than from
     * getMoreResults.
     */
    private boolean isBatch = false;
    private Statement statement = null;
    /**
     * Only one of stmtList and curStatement is set, depending on the constructor used; stmtList
     * entries are matched by index to the results they produce.
     */
    private ArrayList stmtList = null;
    private DBStatementBase curStatement = null;
    private boolean hasExecuted = false;
    /**
     * Filled by execute in batch mode; getNextResult reads one entry per call.
     */
    private int[] batchResultValues = null;
    /**
     * Index of the next result to hand out: -1 until execute runs, then 0 for a batch (execute
     * itself consumes index 0 through getNextResult) or 1 for a single execute whose first result
     * is returned directly.
     */
    private int curResult = -1;  
    private DBContext dbContext = null;

    /**
     * Constructor for instantiating a DBExecutionElement object 
     * @param s the JDBC statement
     * @param stmtList the statements executed by s
     * @param isBatch true if s is executed as a batch
     * @param dbContext the database context
     */
    protected DBExecutionElement(Statement s, ArrayList stmtList, boolean isBatch, DBContext dbContext){
        this.isBatch = isBatch;
        this.statement = s;
        this.stmtList = stmtList;
        this.dbContext = dbContext;
    }
    
    protected DBExecutionElement(Statement s, DBStatementBase stmt, boolean isBatch, DBContext dbContext){
        this.isBatch = isBatch;
        this.statement = s;
        this.curStatement = stmt;
        this.dbContext = dbContext;
    }
    
    /**
     * Only valid when the element was built with a PreparedStatement; otherwise the cast throws
     * ClassCastException.
     */
    protected PreparedStatement getPreparedStatement(){
        return (PreparedStatement)statement;
    }
    
    /**
     * Get next result for this statement
     * 
     * @return DBResult
     * @throws SQLException
     */
    protected DBResult getNextResult() throws SQLException{
        // With a list of 3 statements, curResult reaches 3 after the third result, so the fourth
        // call returns null here.
        if ( stmtList != null && curResult >= stmtList.size() ){
            return null;
        }
        // A lone statement yields one result: after it curResult is at least 1 and every further
        // call ends here.
        if (stmtList == null && curResult > 0 ) {
            return null;
        }
        
        DBResult res = null;
        // Each result is paired with the statement that produced it; a lone statement is paired
        // with its own result.
        DBStatementBase dst = curStatement != null ?  curStatement : (DBStatementBase)stmtList.get(curResult);
        if ( isBatch ){
            // A batch array shorter than the statement list is raised as an error rather than
            // treated as the end of results.
            if ( curResult >= batchResultValues.length ){
                throw new EngineRuntimeException(ExceptionCode.DB_BAD_BATCH_RESULT, null);
            }
            
            // Batch results carry only the per-statement update count reported by the driver; no
            // ResultSet is read.
            res = new DBResult(batchResultValues[curResult], dst, dbContext);
            curResult++;
            return res;
        }
        else {
            // JDBC getMoreResults closes the current ResultSet and returns true when the next
            // result is a ResultSet, false when it is an update count or there are no more
            // results.
            boolean status = statement.getMoreResults();
            res = getDBResult(status, dst);
            curResult++;
            return res;
        }
    }
    
   
    /**
     * Execute this statement 
     * 
     * @return DBResult
     * @throws SQLException
     */
    protected DBResult execute() throws SQLException{
        Duration duration = null;
        // Start time in milliseconds; later replaced by the elapsed time of the run.
        long lapse = System.currentTimeMillis();
        
        PerformanceTimer sqlTimer = null;
        String hashCode = null;
        // The element and its start time are registered as thread messages for the length of the
        // run and removed again in the finally blocks of both paths.
        perfLogger.addThreadMsg(this);
        Date startTime = new Date();
        perfLogger.addThreadMsg(startTime);
        
        // Batch
        if ( isBatch ){
            if (logger.isModerateTraceEnabled()) {
                String numStmts = stmtList != null ? "" + stmtList.size() : "?";
                // The element's hash code as 8 uppercase hex digits ties the "Executing" and
                // "Executed" trace lines of one run together.
                hashCode = String.format("%08x", hashCode()).toUpperCase();
                logger.traceModerate("Executing SQL (" + hashCode + ") batch [" + numStmts + "]: " + toString());
                sqlTimer = new PerformanceTimer(true);
            }
            
            try {
                if (PCH.isRunning) {
                    duration = getDurationObjectForBatch();
                    duration.start();
                }                
                // Errors from executeBatch leave as SQLException, unlike the single path, which
                // hands them to dbContext.
                batchResultValues = statement.executeBatch();  
            } finally {
                perfLogger.removeThreadMsg(startTime);
                perfLogger.removeThreadMsg(this);
                if (PCH.isRunning) duration.stop(true);
            }
            if (logger.isModerateTraceEnabled() && sqlTimer != null) {
                String longRunning = "";
                
                double sqlTime = sqlTimer.getElapsedTime(true);
                // When the elapsed time exceeds DBContext.longRunningSQLTraceTime, the SQL text is
                // appended to the trace line again.
                if (sqlTime > DBContext.longRunningSQLTraceTime){
                    longRunning = ". Long running SQL: " + toString();
                }
                logger.traceModerate("Executed  SQL (" + hashCode + ") in " + String.format("%.3f", sqlTime) + " milliseconds" + longRunning); 
            }
            lapse = System.currentTimeMillis() - lapse;
            // Elapsed times of 1,000,000,000 ms or more are logged under a separate "irregular
            // time" label and are not fed to the database meter.
            if ( lapse < 1000000000L ){
                perfLogger.countIn("DB access ", lapse, true);
                PCHContext pc = DomainContext.getCurrentPCHContext();
                // In this class, only the batch path updates the PCH database meter with the
                // elapsed time.
                if (pc != null) { pc.getDatabaseMeter().setValue(lapse); }                              
            }
            else {
                perfLogger.countIn("DB access (irregular time)", lapse, true); 
            }
            if ( perfLogger.isSQLEnabled() ){
                if ( lapse < 1000000000L ){
                    perfLogger.countIn(2, getSQLForLogging(), lapse, true);
                }
                else {
                    perfLogger.countIn(2, getSQLForLogging() + " (irregular time)", lapse, true);
                }
            }

            hasExecuted = true;
            // Set to 0 so the getNextResult call below returns the count for the first batched
            // statement and moves on to 1.
            curResult = 0;
            return getNextResult();
        }

        // Single
        DBStatementBase dst = curStatement != null ? curStatement : (DBStatementBase)stmtList.get(0);
        
        boolean status = false;
        if (PCH.isRunning) {
            duration = getDurationObjectForOthers(dst.getTraceableSQL());
        }
        
        if (logger.isModerateTraceEnabled()) {
            hashCode = String.format("%08x", hashCode()).toUpperCase();
            logger.traceModerate("Executing SQL (" + hashCode + "): " + toString());            
            sqlTimer = new PerformanceTimer(true);
        }
        
        try {
            // A PreparedStatement already holds its SQL and bound values, while a plain Statement
            // is given the SQL text of the engine statement.
            if ( statement instanceof PreparedStatement ){
                PreparedStatement ps = (PreparedStatement)statement;
                if (PCH.isRunning) duration.start();
                status = ps.execute();
                if (PCH.isRunning) duration.stop(true);
            }
            else {
                if (PCH.isRunning) duration.start();
                status = statement.execute(dst.getSQL());
                if (PCH.isRunning) duration.stop(true);
            }
            
            if (logger.isModerateTraceEnabled() && sqlTimer != null) {
                String longRunning = "";
                
                double sqlTime = sqlTimer.getElapsedTime(true);
                if (sqlTime > DBContext.longRunningSQLTraceTime){
                    longRunning = ". Long running SQL: " + toString();
                }
                logger.traceModerate("Executed  SQL (" + hashCode + ") in " + String.format("%.3f", sqlTime) + " milliseconds" + longRunning); 
            }
            
            // DDL statements are also recorded through dbContext, but only after a run that did
            // not fail.
            if ( dst.isDDL ){
                this.dbContext.logDDL(dst.getTraceableSQL());
            }
        }
        catch ( SQLException e ) {
            if (PCH.isRunning) duration.stop(true); // Stop the timer if an exception is thrown
            // The statement text is captured once so the same string goes to the trace log and to
            // dbContext with the error.
            String sqlStmt = toString(); 
            
            if (logger.isModerateTraceEnabled() && sqlTimer != null) {
                String longRunning = ": ";
                
                double sqlTime = sqlTimer.getElapsedTime(true);
                if (sqlTime > DBContext.longRunningSQLTraceTime){
                    longRunning = ". Long running SQL: ";
                }
                logger.traceModerate("Executed  SQL (" + hashCode + ") with error '" + e.getMessage() + "' in " 
                        + String.format("%.3f", sqlTime) + " milliseconds" + longRunning + sqlStmt); 
            }
            
            lapse = System.currentTimeMillis() - lapse;
            // A failed run is counted with success false; times at or above the limit are left out
            // of the DB access total but still go to the SQL log.
            if ( lapse < 1000000000L ){
                perfLogger.countIn("DB access ", lapse, false);
            }
            if ( perfLogger.isSQLEnabled() ){
                perfLogger.countIn(2, getSQLForLogging(), lapse, false);
            }
            dbContext.throwEngineException(e, sqlStmt);
        } finally {
            perfLogger.removeThreadMsg(startTime);
            perfLogger.removeThreadMsg(this);
        }
        lapse = System.currentTimeMillis() - lapse;
        if ( lapse < 1000000000L ){
            perfLogger.countIn("DB access ", lapse, true);
        }
        else {
            perfLogger.countIn("DB access (irregular time)", lapse, true); 
        }
        if ( perfLogger.isSQLEnabled() ){
            if ( lapse < 1000000000L ){
                perfLogger.countIn(2, getSQLForLogging(), lapse, true);
            }
            else {
                perfLogger.countIn(2, getSQLForLogging() + " (irregular time)", lapse, true);
            }
        }
        // The first result is read right after execution; status tells whether it is a ResultSet
        // or an update count.
        DBResult res = getDBResult(status, dst);
        hasExecuted = true;
        // 1 marks the first result as consumed, so getNextResult next returns the result of the
        // second listed statement, or null for a lone statement.
        curResult = 1;
        return res;
   }    
   
    private DBResult getDBResult(boolean status, DBStatementBase stmtBase) throws SQLException{
        DBResult res = null;
        long t1 = System.currentTimeMillis();
        // True means the current result is a ResultSet; otherwise the update count is read, which
        // JDBC reports as -1 when no results remain.
        if ( status ){
            res = new DBResult(statement.getResultSet(), stmtBase, dbContext);
        }
        else {
            res = new DBResult(statement.getUpdateCount(), stmtBase, dbContext);
        }
        // Time spent reading the result is logged separately from the execute time.
        perfLogger.countIn("DB access  get result  ", (System.currentTimeMillis() - t1), true);
        return res;
    }
    
    protected boolean hasExecuted(){
        return hasExecuted;
    }
    
    /**
     * Close the statement  
     * 
     */
    protected void close(){
        try {
            if ( statement != null ){
                statement.close();
            }
        } catch (SQLException e) {
            // A failure to close is reported through dbContext rather than thrown as SQLException.
            dbContext.throwEngineException(e);
        }
    }
    
    public String toString(){
        if (stmtList == null && curStatement != null) {
            return curStatement.toString();
        }
        if ( isBatch ) { // Single type of statement
            return stmtList.get(0).toString();
        } 
        return DBStatementList.toString(stmtList);
    }

    private String getSQLForLogging(){
        if (stmtList == null && curStatement != null) {
            return curStatement.getTraceableSQL();
        }
        if ( isBatch ) { // Single type of statement
            return ((DBStatementBase)(stmtList.get(0))).getTraceableSQL();
        }
        // Non-batch lists are joined with a ";" before each entry, so statements A and B give
        // ";A;B".
        if (stmtList != null){
            StringBuffer msg = new StringBuffer(500);
            Iterator iter = stmtList.iterator();
            while ( iter.hasNext() ){
                msg.append(";");
                DBStatementBase sql = (DBStatementBase)iter.next();                
                msg.append(sql.getTraceableSQL());
            }
            return msg.toString();
        }
        // Empty when neither a list nor a single statement is set.
        return "";
    }
    
    private Duration getDurationObjectForBatch() {
        if (PCH.isRunning) {
            Id dataStoreId = dbContext.getObjectStoreId();
            // The GCD data store is timed per server; any other object store is timed under its
            // symbolic name.
            if (GCDHelper.isGCDDataStore(dataStoreId)) {
                return PCH.lookupDurationByServer("Database", "Batches", "Duration");
            } else {
                GCDObject gcdObjectStore = GCDHelper.getObject(dataStoreId);
                String objectStoreName = gcdObjectStore.getStringValue(GCDAttributeId.SYMBOLIC_NAME, 0);
                return PCH.lookupDurationByObjectStore(objectStoreName, "Database", "Batches", "Duration");
            }            
        }
        return null;
    }
    
    private Duration getDurationObjectForOthers(String sql) {
        if (PCH.isRunning) {
            // The token derived from the SQL selects which PCH duration is used, in place of the
            // fixed "Batches" key used for batches.
            String token = PCHEngineHelper.getToken(sql);
            Id dataStoreId = dbContext.getObjectStoreId();
            if (GCDHelper.isGCDDataStore(dataStoreId)) {                
                return PCH.lookupDurationByServer("Database", token, "Duration");
            } else {            
                GCDObject gcdObjectStore = GCDHelper.getObject(dataStoreId);
                String objectStoreName = gcdObjectStore.getStringValue(GCDAttributeId.SYMBOLIC_NAME, 0);
                return PCH.lookupDurationByObjectStore(objectStoreName, "Database", token, "Duration");
            }            
        }
        return null;
    }
    
}
