/*
 * Polls a database queue table for rows whose retry date has passed and whose lease is absent or
 * expired, leases them to this server, and hands them to executors supplied by subclasses. Each
 * run of dispatchLoop, entered through unitOfWork, prunes an in-memory buffer of already leased
 * rows, takes rows from that buffer and then from the table inside a local transaction, stamps
 * their leases, executes them in order and returns how long to wait. Rows fetched beyond the free
 * executors stay leased in the buffer, and changes to it are staged and applied only after a
 * successful fetch. Leases are cleared again when execution fails or the dispatcher shuts down.
 */
package com.fentanix.engine.queueitem;

import com.fentanix.api.constants.DatabaseType;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.perflog.Perflog;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.context.DomainContext;
import com.fentanix.engine.dbpersist.DBContext;
import com.fentanix.engine.dbpersist.DBResult;
import com.fentanix.engine.dbpersist.DBStatement;
import com.fentanix.engine.dbpersist.DBStatementBase;
import com.fentanix.engine.dbpersist.DBStatementInsert;
import com.fentanix.engine.dbpersist.DBStatementList;
import com.fentanix.engine.dbpersist.DBStatementSelect;
import com.fentanix.engine.gcd.GCD;
import com.fentanix.engine.gcd.GCDAttributeId;
import com.fentanix.engine.gcd.GCDListener;
import com.fentanix.engine.gcd.GCDObject;
import com.fentanix.engine.metadatacache.ObjectStoreCache;
import com.fentanix.engine.publish.PublishRequestDispatcher;
import com.fentanix.engine.tasks.ScheduledObjectStoreTask;
import com.fentanix.engine.tasks.TaskManager;
import com.fentanix.engine.util.DatabaseHelper;
import com.fentanix.engine.util.Logger;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/*
 * Dispatches rows from a queue item table to executors.
 */
public abstract class QueueDispatcher extends ScheduledObjectStoreTask implements GCDListener
{

    // Amount of time for the dispatcher to wait in the event of an Exception.
    protected static final int EXCEPTION_WAIT_TIME_MILLIS = 1000;

    // Amount of time for the dispatcher to wait when no worker threads are available
    protected static final int WAIT_TIME_NO_WORK_THREAD_MILLIS = 200;

    // Short wait time in seconds (added so we don't attempt to run the dispatcher at exactly the next time).
    protected static final int WAIT_TIME_SHORT_SECONDS = 2;

    // The least amount of time in seconds the dispatcher will wait.
    protected static final int MIN_BACKOFF_SECONDS = 30;

    // Min lease extend time in seconds 
    protected static final int MIN_EXTEND_LEASE_SECONDS = 120;

    /**
     * Written into both date columns of the reserved lock row whose object_id is the zero id that
     * lockTable locks.
     */
    protected static final Date DATE_NEVER_EXPIRED = new Date( 32482080000000L);

    protected static final boolean DEFAULT_DISPATCHER_ENABLED = true;
    
    /**
     * Default for getItemFetchSize, which both caps the rows the fetch query returns through
     * setTopN and bounds the rows the read loop accepts; subclasses may override the method.
     */
    protected static final int QUEUEITEM_FETCH_SIZE = 120;

    // Num of queue items in each database update statement
    protected static final int QUEUEITEM_UPDATESTATEMENT_SIZE = 100;

    // Floor time
    protected static final int QUEUEITEM_FLOOR_TIME = ConfigValueLookup.getValueAsInt("com.fentanix.engine.queueitem.FloorTime", 0);

    // Fetch with DB Concurrent read
    protected static final boolean QUEUEITEM_FETCH_DB_CONCURRENT = ConfigValueLookup.getValueAsBoolean("com.fentanix.engine.queueitem.FetchDBConcurrent", true);
    
    /**
     * Parameters are {0} the qualified table, {1} the database current-UTC-date expression and {2}
     * comma-separated placeholders. With no lease and next_retry_date set to now, the rows match
     * WHERE_CLAUSE_QUEUE_ITEM_QUERY again on the next fetch.
     */
    private static final String CLEAR_LEASES_STATEMENT = "UPDATE {0} SET lease_expiry_date = NULL, next_retry_date = {1} WHERE object_id IN ( {2} )";

    /**
     * Parameters are {0} the current-date expression returned as the second column, {1} the table,
     * {2} the subclass's additional where text and {3} the current-date expression. It yields the
     * earliest future retry among unleased rows, which getWaitTime turns into a wait.
     */
    private static final String NEAREST_NEXT_RETRY_DATE = "SELECT min(next_retry_date), {0} FROM {1} WHERE {2}" + "    (lease_expiry_date IS NULL        AND next_retry_date > {3})";

    /**
     * {0} is the table, {1} the id list, {2} the current-date expression and {3} a database time
     * span for the lease. The dequeue_host placeholder comes before the id list, so the server
     * name must be bound first. Setting next_retry_date to now means a row whose lease later
     * expires is due at once.
     */
    private static final String SET_LEASE_STATEMENT = 
    		"UPDATE {0} SET lease_expiry_date = {2} + {3}, dequeue_host = ?, next_retry_date = {2} WHERE object_id IN ( {1} )";

    /**
     * Same parameters and binding order as SET_LEASE_STATEMENT with a row-lock table hint;
     * updateQueueItemStatus picks it when the database type is MSSQL.
     */
    private static final String SET_LEASE_STATEMENT_MSSQL = 
    		"UPDATE {0} WITH( ROWLOCK) SET lease_expiry_date = {2} + {3}, dequeue_host = ?, next_retry_date = {2} WHERE object_id IN ( {1} )";
    
    /**
     * Has no dequeue_host placeholder, so createUpdateStatement is called with bUpdateDequeueHost
     * false for it; only the expiry moves, while the retry date and host stay as they were.
     */
    private static final String EXTEND_LEASE_STATEMENT = 
    		"UPDATE {0} SET lease_expiry_date = {2} + {3} WHERE object_id IN ( {1} )";    		

    /**
     * {0} is the subclass's additional where text and sits directly before the opening
     * parenthesis, so it must be empty or end in a connective such as AND. {1} is the
     * current-UTC-date expression. A row qualifies when it is due and has no lease or an expired
     * one.
     */
    private static final String WHERE_CLAUSE_QUEUE_ITEM_QUERY = "{0} (next_retry_date <= {1}) AND (lease_expiry_date IS NULL" + "    OR lease_expiry_date <= {1}) ";

    /**
     * Milliseconds returned by dispatchLoop; -1 means not yet set, and getWaitTime also returns -1
     * to request an immediate rerun.
     */
    private long waitDuration;
    /**
     * Absolute time in milliseconds until which the dispatcher pauses after an error or a failed
     * execution; -1 means no pause.
     */
    private long waitUntilTime;
    /**
     * Set by the fetch methods and read by getWaitTime; true forces an immediate next query
     * because executors were busy, rows were left unread or new rows were buffered.
     */
    private boolean hasMoreRows;
    /**
     * Rows already leased to this server but not yet handed to an executor, kept across loops;
     * resetTempBuffer drops entries whose lease is about to run out.
     */
    private List m_queueItemBuffer = new ArrayList();
    /**
     * Rows to add to the buffer this loop, filled by the fetch methods and applied by
     * commitItemBufferChange; recreated by resetTempBuffer, which must run before any fetch.
     */
    private List m_tmpNewItems;
    /**
     * Buffer entries handed to executors this loop, removed from the buffer by
     * commitItemBufferChange.
     */
    private List m_tmpDeletedItems;   
    /**
     * Bound as the dequeue_host value by createUpdateStatement whenever new leases are written.
     */
    protected String m_serverName;    
    protected boolean bInitialized = false;    
    /**
     * Set when lockTable fails; the next dispatchLoop then runs checkLockRecord before fetching,
     * in case the reserved row is missing.
     */
    private boolean bCheckReservedRow=false;
    /**
     * Time of the last successful fetch, 0 until the first one; used to enforce
     * QUEUEITEM_FLOOR_TIME between loops.
     */
    private long  lastDispatchTime=0;
    
    /**
     * Returns the name of the queue item database table.
     * 
     * @return String The name of the queue item table.
     */
    protected abstract String getTableName();

    /**
     * Returns the additional columns to select for the execute method.
     * 
     * @return The additional select columns for the execute method.
     */
    protected abstract String[] getAdditionalSelect();

    /**
     * Returns the string representation of the additional where clause for the execute method.
     * 
     * @return String The additional where clause for the execute method.
     */
    protected abstract String getAdditionalWhere();

    /**
     * Adds the out parameter bindings for the select statement.
     * 
     * @param statement The statement for which to add out parameter bindings.
     */
    protected abstract void addOutBindings( DBStatementSelect statement );

    /**
     * Creates the event object and populates it with all needed and optional data from the result set.
     * 
     * @param queueItemData The data object to populate.
     * @param result The result set with which to populate the data.
     * @return True if the data was properly read, false otherwise to indicate an operation to ignore.
     */
    protected abstract boolean populateQueueItemData( QueueData queueItemData, DBResult result );

    /**
     * Returns the lease duration in seconds.
     */
    protected abstract int getLeaseDurationSeconds();

    /**
     * Obtains the transaction timeout value in seconds to be used by operations which can safely run in their own transaction.
     * 
     * @return The transaction timeout value in seconds.
     */
    protected abstract int getExecutorTransactionTimeoutSeconds();

    /**
     * Upper bound in milliseconds on the wait getWaitTime derives from the next retry date, and
     * the wait used when no future retry exists.
     */
    protected abstract long getMaxWaitMilliseconds();

    /**
     * When false, both fetch methods return no rows without touching the database and mark more
     * rows as pending.
     */
    protected abstract boolean areExecutorsAvailable();

    /**
     * Called at the start of every dispatchLoop, before the available executor count is read.
     */
    protected abstract void checkActiveExecutors();

    /**
     * Number of rows one loop may hand to executors; rows fetched beyond it go to the buffer.
     */
    protected abstract int getNoOfAvailableExecutors();

    /**
     * Executes a single operation using the specified object.
     * 
     * @param queueItem The item to execute.
     */
    protected abstract boolean executeQueueRow( QueueData queueItem );

    /**
     * Callback for changes of the master GCD, registered in the constructor; subclasses react in
     * onMasterGCDUpdated.
     */
    public void gcdUpdated()
    {
        onMasterGCDUpdated();
    }

    protected abstract void onMasterGCDUpdated();

    /**
     * Initialised from getLogger before the constructor body runs; every log helper below writes
     * through it.
     */
    private Logger logger = getLogger();
    /**
     * Each countIn key is prefixed with the concrete class name, so subclasses report separate
     * counters.
     */
    private static Perflog perfLogger = Perflog.Instance();

    /**
     * Constructor for the queue dispatcher. Registers the dispatcher as a listener for master GCD updates.
     */
    protected QueueDispatcher()
    {
        // Registering with the master domain's GCD makes gcdUpdated fire when it changes.
        GCD.addListener( DomainContext.getMaster(), this);
    }

    protected String getLogPrefix()
    {
        // Prefix of every log line, built from the task id and name.
        return getName( getTaskId(), getTaskName());
    }

    protected void logDetail( Object msg )
    {
        // The guard avoids building the message string when detail tracing is off.
        if (logger.isDetailTraceEnabled())
            logger.traceDetail( getLogPrefix() + ": " + msg);
    }

    protected void logInfo( Object msg )
    {
        logger.info( getLogPrefix() + ": " + msg);
    }

    protected void logWarn( Object msg )
    {
        logger.warn( getLogPrefix() + ": " + msg);
    }

    protected void logWarn( Object msg, Throwable t )
    {
        logger.warn( getLogPrefix() + ": " + msg, t);
    }

    protected void logSummary( Object msg )
    {
        if (logger.isSummaryTraceEnabled())
            logger.traceSummary( getLogPrefix() + ": " + msg);
    }

    protected void logError( Object msg )
    {
        logger.error( getLogPrefix() + ": " + msg);
    }

    protected void logError( Object msg, Throwable t )
    {
        logger.error( getLogPrefix() + ": " + msg, t);
    }

    /**
     * Reports the persistent buffer only; rows staged in m_tmpNewItems are not counted.
     */
    protected boolean isItemBufferEmpty() {
    	return m_queueItemBuffer.size() == 0;
    }
    
    /**
     * Override point for how many rows one fetch may read and lease.
     */
    protected int getItemFetchSize() {
    	return QUEUEITEM_FETCH_SIZE;
    }
    
    /**
     * Starts a loop with fresh staging lists, then drops buffered rows whose expiredTime has
     * passed, that is rows whose lease is within 30 seconds of ending, so they are not handed out
     * late. Expired entries are gathered first and removed afterwards so the index loop is not
     * disturbed.
     */
    private void resetTempBuffer() {
    	m_tmpNewItems = new ArrayList();
    	m_tmpDeletedItems = new ArrayList();
    	
    	int count = m_queueItemBuffer.size();
    	if (count > 0) {
            ArrayList expiredItems = new ArrayList();
            long currTime = System.currentTimeMillis();	
    		for (int i = 0; i < count; i++) {
    			QueueData q = (QueueData) m_queueItemBuffer.get(i);
    			if (q.expiredTime <= currTime)
    				expiredItems.add(q);
    		}

    		if (expiredItems.size() > 0) {
    			for (int i = 0; i < expiredItems.size(); i++) {
    				// Removal is by reference, since QueueData does not override equals.
    				m_queueItemBuffer.remove(expiredItems.get(i));
    				logDetail("Remove expired queue item from cache. Id: " + ((QueueData) expiredItems.get(i)).queueRowId);
    			}
    		}
    	}
    }
    
    /**
     * Runs only after a fetch succeeds; if the fetch throws, dispatchLoop skips this, so rows
     * taken from the buffer stay in it and newly fetched rows are not buffered.
     */
    private void commitItemBufferChange() {
    	if (m_tmpNewItems.size() > 0) {
    		for (int i = 0; i < m_tmpNewItems.size(); i++)
    			m_queueItemBuffer.add(m_tmpNewItems.get(i));
    	}

    	if (m_tmpDeletedItems.size() > 0) {
    		for (int i = 0; i < m_tmpDeletedItems.size(); i++)
    			m_queueItemBuffer.remove(m_tmpDeletedItems.get(i));
    	}
    	perfLogger.countIn(this.getClass().getName() + ": No. of queue items in memory", m_queueItemBuffer.size(), true);
    }
    
    /**
     * Method to notify a dispatcher identified by its dispatcher class.
     * 
     * @param objectStoreId The id of the object store for the dispatcher.
     * @param dispatcherClass The dispatcher class to notify.
     */    
    public static void notifyDispatcher( Id objectStoreId, Class dispatcherClass )
    {
        // Looks up the running dispatcher of the given class for the store; nothing happens when
        // there is none.
        QueueDispatcher dispatcher = (QueueDispatcher) TaskManager.getObjectStoreTask( objectStoreId, dispatcherClass);
        if (null != dispatcher)
        {
            // Uses the same monitor as the final wait calculation in dispatchLoop, so a run-now
            // request cannot interleave with it.
            synchronized (dispatcher)
            {
                TaskManager.runTaskNow( dispatcher);
            }
        }
    }

    /**
     * Scheduler entry point; the id and configuration object are not used, and the returned wait
     * comes from dispatchLoop.
     */
    public long unitOfWork( Id id, GCDObject gcdcfg )
    {       
        return dispatchLoop();
    }

    /**
     * Dispatch loop to provide consistent logic across items
     */
    protected long dispatchLoop()
    {
        // Dispatcher ready for processing queue items
    	
    	long t1 = System.currentTimeMillis();
    	// With a floor time of 500 ms and the last fetch 300 ms ago, this sleeps 200 ms. It is
    	// skipped on the first run while lastDispatchTime is 0, and an interrupt only ends the
    	// sleep early.
    	if (QUEUEITEM_FLOOR_TIME != 0 && lastDispatchTime != 0 && t1 - lastDispatchTime < QUEUEITEM_FLOOR_TIME) {
    		try {
    			logDetail("Dispatcher waiting for floor time to elapse...");
    			Thread.sleep(QUEUEITEM_FLOOR_TIME - (t1 - lastDispatchTime));
    		}
    		catch (InterruptedException ie) {
    			logDetail("Thread sleep interrupted");    		    		
    		}
    	}
 
    	logDetail("Dispatcher is ready for processing items.");
    	
        // Reset each loop so the checks after the fetch can tell whether this loop set a pause.
        waitUntilTime = -1;
        waitDuration = -1;
        
        checkActiveExecutors();
        logDetail("No. of available executor threads is: "+ getNoOfAvailableExecutors());
        
        List items = null;           
        try {	        	
        	// Recreates the reserved lock row when the previous fetch failed to lock it.
        	if( true == bCheckReservedRow) {
        		checkLockRecord();
        		bCheckReservedRow = false;
        	}
        	
        	long t2 = System.currentTimeMillis();
	        
	        // Prune expired queue items and init the two temp buffer for new items and
	        // to-be-deleted items in the queue item cache in memory
	        resetTempBuffer();
	        	             	        
	        // Configuration picks the fetch method; even in concurrent mode the table lock is
	        // skipped only on Oracle and SQL Server, and other database types still lock.
	        if (QUEUEITEM_FETCH_DB_CONCURRENT)
	        {
	        	items = queryForItemsDBConcurrent(getLeaseDurationSeconds(), QUEUEITEM_FETCH_DB_CONCURRENT);
		        logSummary( "queryForItemsDBConcurrent() call finds " + items.size() + " object(s).");
	        }
	        else
	        {
	        	items = queryForItems(getLeaseDurationSeconds());
	        	logSummary( "queryForItems() call finds " + items.size() + " object(s).");
	        }	        
	        perfLogger.countIn(this.getClass().getName() + ": No. of fetched queue items", items.size(), true);
	        
	        try
	        {
	        	// Called before commitItemBufferChange, so the buffer still holds rows taken this
	        	// loop and getWaitTime returns -1 while any remain. A failure here is treated like
	        	// -1, meaning run again at once.
	        	waitDuration = getWaitTime( getMaxWaitMilliseconds() , items.size());
	        }
	        catch( Throwable t)
	        {
	        	waitDuration = -1;
	        }
	        logSummary( "getWaitTime() call retuns: " + waitDuration);
	        
	        commitItemBufferChange();
	        // Recorded only when the fetch succeeded, so the floor time counts from the last good
	        // fetch.
	        lastDispatchTime= System.currentTimeMillis();
	        
	        perfLogger.countIn(this.getClass().getName() + ": main transaction", System.currentTimeMillis() - t2, true);
	        
        }
        catch (Throwable t)
        {
        	// Any fetch error, including one raised by lockTable, empties items and pauses the
        	// loop for EXCEPTION_WAIT_TIME_MILLIS.
        	analyzeTransactionError( t, 0, "Failed querying for queue item rows", false);
            waitUntilTime = System.currentTimeMillis() + EXCEPTION_WAIT_TIME_MILLIS;
        }
        
        // Items run only when no pause was set. Execution stops at the first item that returns
        // false or throws, and that item and all after it have their leases cleared with up to
        // three attempts. Example: five items and the third fails, so countExecuted is 2 and rows
        // at indexes 2 to 4 are cleared.
        if( waitUntilTime == -1 && null != items && items.size() > 0 )
        {
            int countExecuted = 0;
            Iterator iter = items.iterator();
            boolean continueProcessing = true;

            while( iter.hasNext() && true == continueProcessing )
            {
                continueProcessing = execute((QueueData) iter.next());
                if (true == continueProcessing)
                    countExecuted++;
            }
            
            if( false == continueProcessing )
            {
                clearLeases( items, countExecuted, 3);
                waitUntilTime = System.currentTimeMillis() + EXCEPTION_WAIT_TIME_MILLIS;
            }
        }

        // The order of checks decides the wait: a pause wins, then -1 becomes 0 for an immediate
        // rerun, then busy executors give 200 ms, else the value from getWaitTime stands. Because
        // -1 is tested first, a loop that found executors busy returns 0, not 200.
        synchronized (this)
        {
            if( waitUntilTime > 0)
            {
                logSummary("Ignoring notifications for " + (waitUntilTime - System.currentTimeMillis()) + " milliseconds.");
                // The remaining pause is measured again here, since executing items may have taken
                // time.
                waitDuration = waitUntilTime - System.currentTimeMillis();
            }
            else if( -1 == waitDuration)
            {
                waitDuration = 0;
            }                       
            else if (false == areExecutorsAvailable()) 
            {
                waitDuration = WAIT_TIME_NO_WORK_THREAD_MILLIS;            	
            }
            else if (waitDuration > 60000)
                logSummary("Async dequeueing waiting " + waitDuration / 1000 + " seconds.");
        }
        
        perfLogger.countIn(this.getClass().getName() + ": dispatch loop", System.currentTimeMillis() - t1, true);
        
        return waitDuration;
    }

    /**
     * Buffered rows were leased to this server when fetched; clearing them in a single attempt
     * makes them due again at once instead of after their lease expires.
     */
    public void shutdown()
    {
    	logInfo( "Stopping queue dispatching.");        
        
    	if (m_queueItemBuffer.size() > 0)
    		clearLeases( m_queueItemBuffer, 0, 1);
    }

    /**
     * Turns a throw from the subclass into false, so dispatchLoop treats it like a refusal and
     * clears the remaining leases.
     */
    private boolean execute( QueueData qid )
    {
        try
        {
            return executeQueueRow( qid);
        }
        catch( Throwable t)
        {
            logError( "Failed dispatching queue row" + qid.getQueueRowId(), t);
            return false;
        }
    }

    /**
     * Ensures the reserved lock row (object_id = 0) exists in the queue table,
     * inserting it if it is missing.
     */
    protected void checkLockRecord()
    {
        // Retries until the row exists or shouldStop is true; hadError only controls the recovery
        // message, and cnt is passed to handleTransactionError as the attempt count.
        boolean hadError = false;       
        int cnt = 0;
        
        while (true)
        {
            if (shouldStop())
            {
                logSummary( "Exiting attempt to insert " + getTableName() + " lock record");
                return;
            }
        
            DBContext dbcon = null;
            DBStatementBase stmt = null;            
            DBResult res = null;

            try
            {
                // Each attempt runs in its own local transaction, committed only after the check
                // and any insert.
                dbcon = beginLocalTransaction(getObjectStoreId());    

                //Check if reserved row exists
                stmt = new DBStatement( dbcon );
                ((DBStatement)stmt).addSQL("Select object_id from " + stmt.getQualifiedDBObjectName(getTableName()) + " where object_id = ?");
                ((DBStatement)stmt).addInBinding(ObjectStoreCache.zeroId);
                res = stmt.execute();
                boolean rowExists = res.nextRow();
                // Closing and nulling the statement at once keeps the catch block from closing it
                // a second time.
                stmt.close();
                stmt = null;           

                if (!rowExists)
                {         	
                	stmt = new DBStatementInsert( dbcon );
                	setupInsertLockRecordStmt(stmt);
                    stmt.executeCount();
                    stmt.close();
                    stmt = null;
                }

                commitLocalTransaction();
                dbcon = null;

                if( hadError )
                {
                    logError("Prior error during insert queue item lock record has been corrected");
                }                     
                return;
            }
            catch( Throwable e)
            {
                hadError = true;   

                if (stmt != null)
                {
                    try
                    {
                        stmt.close();
                    }
                    catch( Throwable t)
                    {
                    }
                }
                cnt++;
                // A failed attempt is left to handleTransactionError; if that returns, the loop
                // tries again.
                handleTransactionError( e, cnt, "Can't insert queue item lock record into QueueItem table" );                    
            }
        }

    }
    
    
    //insert the lock records
    protected void setupInsertLockRecordStmt(DBStatementBase stmt) {
    	((DBStatementInsert)stmt).setTableName(getTableName());
    	((DBStatementInsert)stmt).addInsertValue( "object_id", ObjectStoreCache.zeroId );
    	((DBStatementInsert)stmt).addInsertValue( "object_class_id", ObjectStoreCache.zeroId );
    	((DBStatementInsert)stmt).addInsertValue( "queued_object_id", ObjectStoreCache.zeroId );
    	((DBStatementInsert)stmt).addInsertValue( "queued_object_id_class", ObjectStoreCache.zeroId );
    	((DBStatementInsert)stmt).addInsertValue( "retry_count", new Integer(-1) );
    	((DBStatementInsert)stmt).addInsertValue( "epoch_id", new Integer(0) );
    	((DBStatementInsert)stmt).addInsertValue( "next_retry_date", DATE_NEVER_EXPIRED);
    	((DBStatementInsert)stmt).addInsertValue( "lease_expiry_date", DATE_NEVER_EXPIRED);
    	((DBStatementInsert)stmt).addInsertValue( "home_id", ObjectStoreCache.zeroId );
    }
    
    /**
     * Selects the reserved zero-id row with an update lock inside the caller's transaction, with a
     * 60-second timeout. A missing row raises DB_NO_RESULT, which the callers turn into a recheck
     * of the lock row on the next loop.
     */
    private void lockTable( DBContext dbContext)
    {    	
    	DBStatementSelect lockStmt = new DBStatementSelect( dbContext);
    
        try
        {        
        	lockStmt.setTimeout(60);
            lockStmt.addToSelectList( "object_id");
            lockStmt.setFromClause( lockStmt.getQualifiedDBObjectName( getTableName()));
            lockStmt.appendWhere( "object_id = ?");
            lockStmt.addWhereInBinding( Id.ZERO_ID);
            lockStmt.setUseUpdateLock( true);
            
            DBResult res = lockStmt.execute();
    
            if( !res.nextRow() )
            {
                throw new EngineRuntimeException( ExceptionCode.DB_NO_RESULT);
            }
        }
        finally
        {
            lockStmt.close();
        }
    }
    
    /**
     * Fills executors first from the buffer, then from the table: rows read under the table lock
     * go to executors while slots remain and to the staged buffer after that, and all new rows are
     * leased in the same transaction. Only executor rows are returned, and only after the commit;
     * any failure empties the result and rethrows.
     */
    private List queryForItems( int leaseDuration)
    	throws Throwable    	
    {
    	List items = new ArrayList();
    	DBStatementSelect statement = null;  
        DBContext dbContext = null;
        
    	try {        	
        	if( false == areExecutorsAvailable() )
            {                
                logDetail( "All asynchronous worker threads are busy.  If this message appears frequently and system resources allow, " + "consider increasing the Maximum Workers property for the dispatcher configuration.");
                
                // Makes getWaitTime return -1, so the loop reruns at once and checks executors
                // again.
                hasMoreRows = true;
                
                return items;
            }
        	            	            	
        	// With 5 free executors and 2 buffered rows, both buffered rows are taken and 3 slots
        	// remain for the table; with 5 or more buffered rows the method returns without any
        	// database access. Taken rows are staged for removal rather than removed.
        	int maxExecutors = getNoOfAvailableExecutors();
        	if (maxExecutors > 0) {        			
    			if (m_queueItemBuffer.size() > 0) {   
    				int maxFromBuffer = Math.min(maxExecutors, m_queueItemBuffer.size());
    				for (int i = 0; i < maxFromBuffer; i++) {
    					Object item = m_queueItemBuffer.get(i);
    					items.add(item);
    					m_tmpDeletedItems.add(item);
    				}
   				
    				if (items.size() == maxExecutors) {
    					logDetail("Found " + items.size() + " queue items from dispatcher buffer and return.");
    					return items;
    				}
    				else {
    					logDetail("Found " + items.size() + " queue items from dispatcher buffer.");
    					maxExecutors -= items.size();
    				}
    			}
        	}
        	
        	// Use its own local transaction to perform queue item fetch
        	dbContext = beginLocalTransaction(getObjectStoreId());
        	        	
                
            logDetail("Entering lockTable method.");        
            try {
            	// lock the reserved record to serialize queue item fetches
            	lockTable(dbContext);
                logDetail ("lockTable successfully returned.");
            }
            catch (Throwable t) {
                // Flags a possibly missing reserved row before rethrowing, so the next loop runs
                // checkLockRecord.
                bCheckReservedRow = true;
                throw t;
            }
        			                
            statement = new DBStatementSelect(dbContext);
            statement.setTimeout(60);
            
            // Retrieve up to getItemFetchSize() items from the queue item table
	        String queryQueueItem = QueueDispatcher.WHERE_CLAUSE_QUEUE_ITEM_QUERY; 
	        // Fills the additional where text and the current-date expression into the
	        // due-and-unleased condition.
	        String[] args = { getAdditionalWhere(), dbContext.getCurrentUTCDateFunction() };
	        queryQueueItem = MessageFormat.format(queryQueueItem, (Object[]) args);
        		
            statement.addToSelectList("object_id");
            String[] additionalSelectArray = getAdditionalSelect();
            if (additionalSelectArray != null && additionalSelectArray.length > 0) {
            	for (int i=0; i<additionalSelectArray.length; i++) {
					statement.addToSelectList(additionalSelectArray[i]);            		
            	}
            }
            // Column order is object_id, the additional columns, then epoch_id, so with two
            // additional columns epoch_id is at index 3. The out bindings below follow the same
            // order: one id, the subclass bindings, then one 32-bit integer.
            int epochIdColPos = (additionalSelectArray != null ? additionalSelectArray.length : 0) + 1;
        	statement.addToSelectList("epoch_id");

            statement.appendFromClause( statement.getQualifiedDBObjectName( getTableName()) + " t1");            
            statement.appendWhere( queryQueueItem);
            
            // DB2 index hint
            if (dbContext.getDBType() == DatabaseType.DB2) {
	            // The optimizer guideline is chosen by the concrete dispatcher class; other
	            // subclasses get none.
	            if ( this instanceof QueueItemDispatcher){             
	            	statement.setIndexHint("/*<OPTGUIDELINES>  <IXSCAN TABLE='t1' INDEX='I_QUEUEITEM49'> </OPTGUIDELINES>*/");
	            } 
	            else if (this instanceof PublishRequestDispatcher) {
	            	statement.setIndexHint("/*<OPTGUIDELINES>  <IXSCAN TABLE='t1' INDEX='I_PUBLISHREQUEST60'> </OPTGUIDELINES>*/");	            	
	            }	            
            }
            
            statement.addOutBinding(DBStatementBase.DATATYPE_ID);
            addOutBindings( statement);
            statement.addOutBinding(DBStatementBase.DATATYPE_INTEGER32);

            statement.setTopN(getItemFetchSize());       
            statement.setOrderBy("next_retry_date");

            DBResult result = statement.execute();            
                
            boolean bNextRow = false;
            ArrayList tmpResult = new ArrayList();            
            ArrayList resetLeaseList = new ArrayList();        
            int fetchCounter = getItemFetchSize(); 
         	
            // nextRow is evaluated before the counter, so when the counter runs out one row has
            // been advanced without being read and bNextRow stays true; this happens only if the
            // database returns more rows than setTopN asked for.
            while ((bNextRow = result.nextRow()) && fetchCounter-- > 0)
            {                        	                 	
                Id id = result.getId(0);                
                int epochId = result.getInt(epochIdColPos);
                QueueData qid = new QueueData( id, getExecutorTransactionTimeoutSeconds(), leaseDuration, epochId );
                // Rows the subclass rejects are skipped and get no lease.
                if ( true == populateQueueItemData( qid, result) )
                {                 	                    
                    // Rows flagged by the subclass only have their existing lease extended and are
                    // neither executed nor buffered.
                    if (true == qid.isResetLeaseTime())
                    {
                        resetLeaseList.add(qid);
                        continue;
                    }
                    
                    // maxExecutors counts down the slots left after the buffer; once it reaches 0,
                    // later rows go to the buffer instead.
                    if (maxExecutors-- > 0) {
                            tmpResult.add(qid);
                            logDetail("Add queue item: " + id + " into executor queue.");
                    }
                    else {                    	
                    	// Add into local buffer for later use only if it has no custom transaction timeout
                    	if (false == qid.isCmTransactionTimeoutEnabled()) {
                    		// Rows with their own timeout are neither buffered nor leased, so they
                    		// stay due in the table for a later fetch.
                    		m_tmpNewItems.add(qid);
                            logDetail("Add queue item: " + id + " into dispatcher buffer.");                    		
                    	}
                    }
                }            
            }
            
            // Set up items for update
            ArrayList tmpCombined = new ArrayList(tmpResult);
            // Executor rows and newly buffered rows both get a new lease naming this server as
            // dequeue host.
            tmpCombined.addAll(m_tmpNewItems);
            
            perfLogger.countIn(this.getClass().getName() + "queue items query return size ", tmpCombined.size(), true);
             
            // True when rows were left unread or new rows were buffered, which makes getWaitTime
            // ask for an immediate rerun.
            if (true == bNextRow)
                hasMoreRows = (result.nextRow() || m_tmpNewItems.size() > 0);
            else            	
            	hasMoreRows = m_tmpNewItems.size() > 0 ;
        	            
            // Buffered rows taken this loop whose expiredTime has passed since resetTempBuffer ran
            // are leased again together with the new rows, renewing their lease before they run.
            if (items.size() > 0) {            	                
            	long currTime = System.currentTimeMillis();
            	for (int i=0; i<items.size(); i++) {
    				if (currTime >= ((QueueData) items.get(i)).expiredTime)
    					tmpCombined.add(items.get(i));	            		
            	}
            }
                        
            // Do the actual status update (if necessary), either setting new lease or extending existing ones
            if (tmpCombined.size() > 0 || resetLeaseList.size() > 0)
                updateQueueItemStatus(dbContext, tmpCombined, resetLeaseList, leaseDuration);
                        
            // Rows reach dispatchLoop only after their leases are committed.
            commitLocalTransaction();                
            items.addAll(tmpResult);
        }
        catch( Throwable t)
        {        
            // Buffer rows leave the result too, but they stay in the buffer because the staged
            // removal is never committed.
            items.clear();            
            throw t;
        }
    	finally
        {
            if( null != statement )
            {
                try
                {
                    statement.close();
                }
                catch( Throwable thInner)
                {
                    logError( "Failed closing database statement", thInner);
                }
            }
        }        
        return items;    	
    }

    /**
     * Same flow as queryForItems, except when concurrency is requested and the database is Oracle
     * or SQL Server: the reserved row lock is skipped and the select itself handles concurrent
     * readers, through table hints on SQL Server and a dedicated statement class on Oracle. DB2
     * and other types still take the lock.
     */
    private List queryForItemsDBConcurrent( int leaseDuration, boolean intendDBConcuurent)
    	throws Throwable    	
    {
    	List items = new ArrayList();
    	DBStatementSelect statement = null;  
        DBContext dbContext = null;
        
    	try {        	
        	if( false == areExecutorsAvailable() )
            {                
                logDetail( "All asynchronous worker threads are busy.  If this message appears frequently and system resources allow, " + "consider increasing the Maximum Workers property for the dispatcher configuration.");
                
                hasMoreRows = true;
                
                return items;
            }
        	            	            	
        	int maxExecutors = getNoOfAvailableExecutors();
        	if (maxExecutors > 0) {        			
    			if (m_queueItemBuffer.size() > 0) {   
    				int maxFromBuffer = Math.min(maxExecutors, m_queueItemBuffer.size());
    				for (int i = 0; i < maxFromBuffer; i++) {
    					Object item = m_queueItemBuffer.get(i);
    					items.add(item);
    					m_tmpDeletedItems.add(item);
    				}
   				
    				if (items.size() == maxExecutors) {
    					logDetail("Found " + items.size() + " queue items from dispatcher buffer and return.");
    					return items;
    				}
    				else {
    					logDetail("Found " + items.size() + " queue items from dispatcher buffer.");
    					maxExecutors -= items.size();
    				}
    			}
        	}
        	
        	// Use its own local transaction to perform queue item fetch
        	dbContext = beginLocalTransaction(getObjectStoreId());
        	
        	boolean dbConcurrent = false;
        	// The flag alone is not enough; the database type must also be one of the two handled
        	// here.
        	if (intendDBConcuurent && (dbContext.getDBType() == DatabaseType.ORACLE || dbContext.getDBType() == DatabaseType.MSSQL))
        		dbConcurrent = true;
                
        	if (false == dbConcurrent) {            	
    		    logDetail("Entering lockTable method.");        
    		    try {
    		    	// lock the reserved record to serialize queue item fetches
    		    	lockTable(dbContext);
    		        logDetail ("lockTable successfully returned.");
    		    }
    		    catch (Throwable t) {
    		        bCheckReservedRow = true;
    		        throw t;
    		    }
        	}
        	else {
        		logDetail("Skip lockTable method. Using DB concurrent fetch queue items");
        	}
        	        		        			                
        	// A dedicated statement class builds the Oracle concurrent select; every other case
        	// uses the plain select.
        	if (dbConcurrent && dbContext.getDBType() == DatabaseType.ORACLE)
        		statement = new DBQISelectSkipLockedOracle(dbContext);
        	else
        		statement = new DBStatementSelect(dbContext);
            statement.setTimeout(60);
            
            // Retrieve up to getItemFetchSize() items from the queue item table
	        String queryQueueItem = QueueDispatcher.WHERE_CLAUSE_QUEUE_ITEM_QUERY; 
	        String[] args = { getAdditionalWhere(), dbContext.getCurrentUTCDateFunction() };
	        queryQueueItem = MessageFormat.format(queryQueueItem, (Object[]) args);
        		
            statement.addToSelectList("object_id");
            String[] additionalSelectArray = getAdditionalSelect();
            if (additionalSelectArray != null && additionalSelectArray.length > 0) {
            	for (int i=0; i<additionalSelectArray.length; i++) {
					statement.addToSelectList(additionalSelectArray[i]);            		
            	}
            }
            int epochIdColPos = (additionalSelectArray != null ? additionalSelectArray.length : 0) + 1;
        	statement.addToSelectList("epoch_id");

        	if (dbContext.getDBType() == DatabaseType.MSSQL) {
        		// UPDLOCK and ROWLOCK take row update locks on what is read and READPAST passes
        		// over rows others hold locked, so concurrent dispatchers fetch disjoint rows.
        		if (dbConcurrent)
        			statement.appendFromClause( statement.getQualifiedDBObjectName( getTableName()) + " t1 WITH (UPDLOCK,ROWLOCK,READPAST)");
        		else
        			statement.appendFromClause( statement.getQualifiedDBObjectName( getTableName()) + " t1");
        		statement.appendWhere( queryQueueItem);
	        }
            else if (dbContext.getDBType() == DatabaseType.DB2) {
                statement.appendFromClause( statement.getQualifiedDBObjectName( getTableName()) + " t1");
                statement.appendWhere( queryQueueItem);
	            if ( this instanceof QueueItemDispatcher){             
	            	// Same optimizer guidelines as queryForItems; DB2 always reaches this point
	            	// with the reserved row locked.
	            	statement.setIndexHint("/*<OPTGUIDELINES>  <IXSCAN TABLE='t1' INDEX='I_QUEUEITEM49'> </OPTGUIDELINES>*/");
	            } 
	            else if (this instanceof PublishRequestDispatcher) {
	            	statement.setIndexHint("/*<OPTGUIDELINES>  <IXSCAN TABLE='t1' INDEX='I_PUBLISHREQUEST60'> </OPTGUIDELINES>*/");	            	
	            }
            }
            else if (dbContext.getDBType() == DatabaseType.ORACLE) {
            	statement.appendFromClause( statement.getQualifiedDBObjectName( getTableName()) + " t1");
            	statement.appendWhere( queryQueueItem);
            }            	
	        
            statement.addOutBinding(DBStatementBase.DATATYPE_ID);
            addOutBindings( statement);
            statement.addOutBinding(DBStatementBase.DATATYPE_INTEGER32);

            statement.setTopN(getItemFetchSize());       
            statement.setOrderBy("next_retry_date");                

            DBResult result = statement.execute();            
                
            boolean bNextRow = false;
            ArrayList tmpResult = new ArrayList();            
            ArrayList resetLeaseList = new ArrayList();        
            int fetchCounter = getItemFetchSize(); 
         	
            // Same read loop as queryForItems, with the same counter order and the same split
            // between executors, buffer and lease extension.
            while ((bNextRow = result.nextRow()) && fetchCounter-- > 0)
            {                        	                 	
                Id id = result.getId(0);                
                int epochId = result.getInt(epochIdColPos);
                QueueData qid = new QueueData( id, getExecutorTransactionTimeoutSeconds(), leaseDuration, epochId );
                if ( true == populateQueueItemData( qid, result) )
                {                 	                    
                    if (true == qid.isResetLeaseTime())
                    {
                        resetLeaseList.add(qid);
                        continue;
                    }
                            
                    if (maxExecutors-- > 0) {
                            tmpResult.add(qid);
                            logDetail("Add queue item: " + id + " into executor queue.");
                    }
                    else {                    	
                    	// Add into local buffer for later use only if it has no custom transaction timeout
                    	if (false == qid.isCmTransactionTimeoutEnabled()) {
                    		m_tmpNewItems.add(qid);
                            logDetail("Add queue item: " + id + " into dispatcher buffer.");                    		
                    	}
                    }
                }            
            }
            
            // Set up items for update
            ArrayList tmpCombined = new ArrayList(tmpResult);
            tmpCombined.addAll(m_tmpNewItems);
            
            perfLogger.countIn(this.getClass().getName() + "queue items query return size ", tmpCombined.size(), true);
             
            if (true == bNextRow)
                hasMoreRows = (result.nextRow() || m_tmpNewItems.size() > 0);
            else            	
            	hasMoreRows = m_tmpNewItems.size() > 0 ;
        	            
            if (items.size() > 0) {            	                
            	long currTime = System.currentTimeMillis();
            	for (int i=0; i<items.size(); i++) {
    				if (currTime >= ((QueueData) items.get(i)).expiredTime)
    					tmpCombined.add(items.get(i));	            		
            	}
            }
                        
            // Do the actual status update (if necessary), either setting new lease or extending existing ones
            if (tmpCombined.size() > 0 || resetLeaseList.size() > 0)
                updateQueueItemStatus(dbContext, tmpCombined, resetLeaseList, leaseDuration);
                        
            commitLocalTransaction();                
            items.addAll(tmpResult);
        }
        catch( Throwable t)
        {        
            items.clear();            
            throw t;
        }
    	finally
        {
            if( null != statement )
            {
                try
                {
                    statement.close();
                }
                catch( Throwable thInner)
                {
                    logError( "Failed closing database statement", thInner);
                }
            }
        }        
        return items;    	
    }
    
    /**
     * Writes all lease changes through one statement list in the fetch transaction: new leases for
     * rows to run or buffer, and lease extensions for flagged rows. Every result is drained before
     * the list is closed.
     */
    private void updateQueueItemStatus(DBContext dbContext, ArrayList readyToExecuteItems, ArrayList extendLeaseItems, int leaseDuration)
    {
    	DBStatementList stmtList = new DBStatementList(dbContext);
    	
        try {
	        if( readyToExecuteItems.size() > 0 )
	        {                
                if (dbContext.getDBType() == DatabaseType.MSSQL) 
                	createUpdateStatement(dbContext, stmtList, SET_LEASE_STATEMENT_MSSQL, readyToExecuteItems, leaseDuration, true);
                else
                	createUpdateStatement(dbContext, stmtList, SET_LEASE_STATEMENT, readyToExecuteItems, leaseDuration, true);
	        }
	
	        if( extendLeaseItems.size() > 0) {
	        	// Extensions last at least MIN_EXTEND_LEASE_SECONDS: a 60-second lease extends by
	        	// 120 seconds, a 300-second lease by 300.
	        	createUpdateStatement(dbContext, stmtList, EXTEND_LEASE_STATEMENT, extendLeaseItems, leaseDuration <= MIN_EXTEND_LEASE_SECONDS ? MIN_EXTEND_LEASE_SECONDS : leaseDuration, false);
	        }
	
	        // getNextResult is called until it returns null so that every chunked statement is
	        // processed before the commit.
	        stmtList.execute();
	        while (stmtList.getNextResult() != null);        	                       	
	 	}
		finally
		{
		    try
		    {
		    	stmtList.close();
		    }
		    catch( Throwable thInner)
		    {
		        logError( "Failed closing update statement", thInner);
		    }
		}        
    }

    /**
     * Splits items into statements of at most QUEUEITEM_UPDATESTATEMENT_SIZE rows; 250 items give
     * statements of 100, 100 and 50.
     */
    private void createUpdateStatement(DBContext dbContext, DBStatementList stmtList, String stmt, ArrayList items, int leaseDuration, boolean bUpdateDequeueHost) {
    	DBStatement updateLeaseStmt;
    	int fetchSize = 0, startPos = 0;
    	
    	// Update the lease records "in bulk" in ranges of 100 items.
    	ArrayList tempList = new ArrayList();
        while (startPos < items.size()) {
            updateLeaseStmt = stmtList.createStatement();
            updateLeaseStmt.setTimeout(60);         	           
        	
	        fetchSize = (items.size() - startPos) >= QUEUEITEM_UPDATESTATEMENT_SIZE ? QUEUEITEM_UPDATESTATEMENT_SIZE : (items.size() - startPos);
	        tempList.clear();

	        // The server name binding must precede the ids because the dequeue_host placeholder
	        // comes before the id list in the SQL.
	        if (true == bUpdateDequeueHost)
	        	updateLeaseStmt.addInBinding(m_serverName);
	    	
	        for (int i=startPos; i<(startPos+fetchSize); i++) {
	        	tempList.add(items.get(i));
	        	updateLeaseStmt.addInBinding(((QueueData) items.get(i)).queueRowId);
	        }
        	
	        // The id list text comes from DatabaseHelper.toCSVInsertString over this chunk and is
	        // built here, before tempList is cleared for the next chunk. The lease length becomes
	        // a database time span added to the current UTC date.
	        String[] parameters = { updateLeaseStmt.getQualifiedDBObjectName(getTableName()), 
	                       						DatabaseHelper.toCSVInsertString( tempList), 
	                       						dbContext.getCurrentUTCDateFunction(),
	                       						dbContext.getTimeSpan( leaseDuration) };
	        updateLeaseStmt.addSQL(MessageFormat.format(stmt, (Object[]) parameters));        		        	
        	            	
	    	startPos += fetchSize;
	    }
    }    	    
    
    /**
     * Clears the leases of items from startPos to the end in one statement, trying up to
     * retryCount times; each attempt uses a new local transaction and the loop ends at the first
     * commit. Failed attempts go to analyzeTransactionError with the attempt index.
     */
    private void clearLeases( List items, int startPos, int retryCount)
    {
        logWarn( "Execute failed or dispatcher stopped: " + (items.size() - startPos) + " need to be cleared");
        
        for( int i = 0; i < retryCount; i++)
        {
            // Clear the lease to allow something else to pick it up.
            DBContext dbContext = null;
            DBStatement updateStmt = null;

            try
            {
                dbContext = beginLocalTransaction(getObjectStoreId());
                updateStmt = new DBStatement( dbContext);
                StringBuffer sb = new StringBuffer( items.size() * 3);

                // Builds one placeholder per row, comma-separated, binding ids in the same order;
                // for items 3 to 5 the list is ?, ?, ?.
                for( int idx = startPos; idx < items.size(); idx++)
                {
                    if( idx != startPos)
                    {
                        sb.append( ", ");
                    }

                    sb.append( "?");

                    QueueData data = (QueueData) items.get(idx);
                    updateStmt.addInBinding( data.getQueueRowId());
                }

                String[] parameters = { updateStmt.getQualifiedDBObjectName( getTableName()), 
                                       dbContext.getCurrentUTCDateFunction(), 
                                       sb.toString() };
                updateStmt.addSQL( MessageFormat.format( CLEAR_LEASES_STATEMENT, (Object[]) parameters));
                updateStmt.execute();
                updateStmt.close();
                commitLocalTransaction();
                updateStmt = null;
                dbContext = null;

                break;
            }
            catch( Throwable t)
            {
                // Closing errors are ignored so the original failure is the one analysed.
                try
                {
                    if( updateStmt != null)
                    {
                        updateStmt.close();
                    }
                }
                catch( Throwable ut)
                {
                }

                analyzeTransactionError( t, i, "Exception clearing leases");
            }
        }
    }

    /**
     * Returns -1 for an immediate rerun, 30 seconds when rows were just fetched, and otherwise a
     * wait based on the earliest future retry date in the table, capped by maxWait.
     */
    private long getWaitTime( long maxWait, int pendingItemCount) throws Throwable
    {
        // If we have more rows or still something left in the buffer,
        // then query immediately from database.
        if (true == hasMoreRows || false == isItemBufferEmpty())
        {
            return -1;
        }
        
        // Items were just fetched; back off before polling for new items.
        if( pendingItemCount > 0)
        {
            return MIN_BACKOFF_SECONDS * 1000;
        }

        // Uses the call's existing database context rather than a new local transaction.
        DBContext dbContext = CallState.getCallContext().getDBContext( getObjectStoreId());
        DBStatementList statementList = null;

        try
        {
            statementList = new DBStatementList( dbContext);

            String[] args = { dbContext.getCurrentUTCDateFunction(), 
                              dbContext.getQualifiedDBObjectName( getTableName()),                                 
                              getAdditionalWhere(), 
                              dbContext.getCurrentUTCDateFunction() };
            String nextRetryDateStatement = MessageFormat.format( NEAREST_NEXT_RETRY_DATE, (Object[]) args);

            DBStatement selectRetry = statementList.createStatement();
            selectRetry.addSQL( nextRetryDateStatement);
            selectRetry.addOutBinding( DBStatementBase.DATATYPE_DATETIME);
            selectRetry.addOutBinding( DBStatementBase.DATATYPE_DATETIME);

            DBResult resultRetry = statementList.getNextResult();

            Date nextRetryOrLease = null;
            Date dbCurrentTime = null;
            // No row, or a null minimum because no unleased row has a future retry, leaves
            // nextRetryOrLease null and the wait at maxWait.
            if( true == resultRetry.nextRow() && false == resultRetry.isNull( 0))
            {                
                nextRetryOrLease = resultRetry.getDate(0);
                // The current time comes from the database, so the difference is computed on the
                // database clock rather than this server's.
                dbCurrentTime = resultRetry.getDate( 1);
            }

            long waitTime;
            if( null == nextRetryOrLease )
            {
                waitTime = maxWait;
            }
            else
            {                
                logInfo( "next retry date is: " + nextRetryOrLease + ". current date is: " + dbCurrentTime);
                // If the next retry date has already passed, wait only briefly.
                if( nextRetryOrLease.before( dbCurrentTime) )
                {
                    waitTime = WAIT_TIME_SHORT_SECONDS * 1000;
                }
                else
                {
                    // Otherwise, set the wait duration to that time and convert from seconds into milliseconds.
                    long diffSeconds = (WAIT_TIME_SHORT_SECONDS + (nextRetryOrLease.getTime() - dbCurrentTime.getTime()) / 1000) * 1000;
                    // Example: a next retry 45.7 s away gives 45 whole seconds plus 2, so 47000
                    // ms, which is then capped by maxWait.
                    waitTime = Math.min( diffSeconds, maxWait);
                }                
            }

            return waitTime;
        }
        catch( Throwable t)
        {
            logWarn( "Failed querying for wait time", t);
            // Rethrown so dispatchLoop treats the failure as -1 and reruns at once.
            throw t;
        }
        finally
        {
            if( null != statementList)
            {
                try
                {
                    statementList.close();
                }
                catch( Throwable t)
                {
                    logError( "Failed closing getWaitTime statement list", t);
                }
            }
        }
    }

    // Determines the value for a given GCD object.
    public static int getGCDValue( GCDObject gcdObject, GCDAttributeId schemaId, String schemaDescription,
                                   int defValue, Logger logger)
    {
        // A null GCD object and a missing value both fall back to defValue with a warning.
        Integer value = gcdObject != null ? gcdObject.getValue( schemaId, (Integer) null) : null;

        if( null == value)
        {
            logger.warn( "Missing required GCD value: " + schemaDescription);
            return defValue;
        }

        return value.intValue();
    }

    // Determines the value for a given GCD object.
    public static boolean getGCDValue( GCDObject gcdObject, GCDAttributeId schemaId, String schemaDescription,
                                       boolean defValue, Logger logger)
    {
        // Same fallback rule as the int overload.
        Boolean value = gcdObject != null ? gcdObject.getBooleanValue( schemaId, 0) : null;

        if( null == value)
        {
            logger.warn( "Missing required GCD value: " + schemaDescription);
            return defValue;
        }

        return value.booleanValue();
    }

    /**
     * The task id doubles as the object store id for every transaction this class opens.
     */
    protected Id getObjectStoreId()
    {
        return getTaskId();
    }

    protected String getObjectStoreName()
    {
        return getTaskName();
    }   

    /**
     * One fetched queue row with the data a subclass reads from the result set, its lease deadline
     * and its timeout settings. Instances are matched by reference when removed from the buffer.
     */
    protected static class QueueData
    {
        private Map properties = new HashMap();
        private Id queueRowId;
        private boolean isInitialExecution;
        /**
         * Milliseconds since the epoch, compared directly by the dispatcher when pruning the
         * buffer and re-leasing taken rows.
         */
        public long expiredTime;        
        private int transactionTimeoutSeconds;
        private boolean resetLeaseTime = false;
        private boolean isCmTransactionTimeoutEnabled = false;

        /**
         * expiredTime is the local time when the lease is 30 seconds from ending: with a
         * 300-second lease it is 270 seconds from now. A lease of 30 seconds or less makes the row
         * expired at once, so the next prune drops it from the buffer. An epoch of 0 marks a first
         * execution.
         */
        private QueueData( Id queueRowId, int transactionTimeoutSeconds, int leaseDuration, int epochId)
        {
            this.queueRowId = queueRowId;
            this.transactionTimeoutSeconds = transactionTimeoutSeconds;
            // set the expiredtime 30 seconds before actual lease expire time 
            expiredTime = System.currentTimeMillis() + (leaseDuration-30) * 1000;
            isInitialExecution = (epochId == 0);
        }

        public Id getQueueRowId()
        {
            return queueRowId;
        }

        public boolean getIsInitialExcution()
        {
            return isInitialExecution;
        }

        public void addProperty( String name, Object value)
        {
            // Holds subclass data read in populateQueueItemData; a second put with the same name
            // replaces the value.
            properties.put( name, value);
        }

        public Object getProperty( String name)
        {
            return properties.get( name);
        }

        /**
         * Marks the row for a lease extension only; the fetch then neither executes nor buffers
         * it.
         */
        public void setResetLeaseTime()
        {
            resetLeaseTime = true;
        }
        
        public boolean isResetLeaseTime()
        {
            return resetLeaseTime;
        }

        // Get the transaction timeout value in seconds
        public int getTransactionTimeout()
        {
            return transactionTimeoutSeconds;
        }

        // Set the transaction timeout value in seconds
        public void setTransactionTimeout(int timeout)
        {
            // Setting a timeout also keeps the row out of the buffer during a fetch.
            transactionTimeoutSeconds= timeout;
            isCmTransactionTimeoutEnabled = true;
        }        
        
        public boolean isCmTransactionTimeoutEnabled()
        {
            return isCmTransactionTimeoutEnabled;
        }        

        public String toString()
        {
            return getClass().getName() + " queued row: " + queueRowId;
        }
    }
}
