package com.fentanix.engine.dbpersist;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;

import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

/**
 * The main perform of this class is to handle the case of a 
 * stored procedure with multiple result sets and update counts.
 *
 */
class DBExecutionContext {
    /**
     * One element per addExecution call, read in the order added.
     */
    private ArrayList contextElements = new ArrayList();
    /**
     * Index of the element being read; -1 until the first getNextResult, after which no further
     * executions may be added.
     */
    private int curCntx = -1; 
    private DBContext dbContext = null;
    
    protected DBExecutionContext(DBContext dbContext) {
        this.dbContext = dbContext;
    }
    
    /**
     * Add a statement execution
     * 
     * @param s     the JDBC statement to execute
     * @param stmtList     the statements executed by s
     * @param isBatch     true if s is executed as a batch
     */
    protected void addExecution(Statement s, ArrayList stmtList, boolean isBatch){
        // Once reading has started, the element list is fixed, so late additions are rejected.
        if ( curCntx >= 0 ){
            throw new EngineRuntimeException(ExceptionCode.DB_INVALID_EXECUTION, null);
        }
        contextElements.add(new DBExecutionElement(s, stmtList, isBatch, dbContext));
    }
    
    protected void addExecution(Statement s, DBStatementBase stmt, boolean isBatch){
        if ( curCntx >= 0 ){
            throw new EngineRuntimeException(ExceptionCode.DB_INVALID_EXECUTION, null);
        }
        contextElements.add(new DBExecutionElement(s, stmt, isBatch, dbContext));
    }
    
   
    
    /**
     * Get the next result 
     * 
     */
    protected DBResult getNextResult() throws SQLException{
        // The first call starts reading at element 0.
        if ( curCntx < 0 ){
            curCntx = 0;
        }
        if ( curCntx >= contextElements.size() ){
            return null;
        }
        DBExecutionElement element = (DBExecutionElement)contextElements.get(curCntx);
        DBResult res = null;
        if ( element.hasExecuted() ){
            res = element.getNextResult();                
        }
        else {
            res = element.execute();
        }
        if ( res != null ){               
            return res;
        }
        // This element is exhausted; close it and move on to the next one.
        element.close();
        curCntx++;
        if ( curCntx >= contextElements.size() ){
            return null;
        }
        // Only one element is skipped per call. If the next element also gives no result,
        // DB_NO_RESULT is thrown instead of trying further elements.
        element = (DBExecutionElement)contextElements.get(curCntx);
        if ( element.hasExecuted() ){
            res = element.getNextResult();                
        }
        else {
            res = element.execute();
        }
        if ( res != null ){               
            return  res;
        }
        throw new EngineRuntimeException(ExceptionCode.DB_NO_RESULT, null);    
    }
    
    /**
     * Expects a further result to exist, since getNextResult returns null once every element is
     * consumed.
     */
    protected int getNextCount() throws SQLException{  
        DBResult dbr = getNextResult();
        return dbr.getUpdateCount();
    }
    

    /**
     * Get the execution element with 
     * the given index number.
     * 
     * @param idx int
     * @return DBExecutionElement
     */
    protected DBExecutionElement getExecutionElement(int idx){
        return (DBExecutionElement)contextElements.get(idx);
    }
        
    /**
     * Closes every element and empties the list. curCntx is left as it is, so additions stay
     * rejected if reading had begun.
     */
    protected void close(){
        for ( int i = 0; i < contextElements.size(); i++ ){
            DBExecutionElement element = (DBExecutionElement)contextElements.get(i);           
            element.close();
        }
        contextElements.clear();
    }

}
