/*
 * Runs one sweep job against its row in the sweep table. It claims a new row or joins a started
 * row whose lease has expired, then fetches objects in pages above a low-water mark. Each page is
 * split among reserved handlers and their workers. While workers run, the code renews the lease
 * and later records progress and counters. When the job finishes, it stamps the row as ended. The
 * random sessionId is both the lease holder written to the row and the batch id given to every
 * worker. obtainObjects reads lastObjectId, which startOrJoinSweep sets, and waitForWorkers
 * advances it only after the database accepts the new high id.
 */
package com.fentanix.engine.sweep;

import com.fentanix.api.core.IndependentlyPersistableObject;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.property.Property;
import com.fentanix.api.sweep.CmSweepJob;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.dbpersist.DBContext;
import com.fentanix.engine.sweep.handler.SweepHandler;
import com.fentanix.engine.util.Logger;

import java.util.LinkedList;

//manages a job level Sweep
public class SweepExecutorJob extends SweepExecutor
{
    private static Logger logger = Logger.getLogger( SweepExecutorJob.class, SubSystem.SweepFramework );
    
    /**
     * Names of the job properties that hold the CONTAINS/ISNULL filter and the raw SQL filter;
     * obtainObjects reads them only when getAddFilterToWhereClause returns false.
     */
    private static final String containsClauseLiteral = "CPEContainsClause";
    private static final String whereClauseLiteral = "CPEWhereClause";
    
    //Id of this job execution
    private Id sessionId = null;
    
    //PCH Sweep Name
    private String pchSweepName = null;
    /**
     * Name under which counters are set up and handed to every worker started by startWorkers; the
     * constructor sets it to either a shared rollup name or this sweep's own name.
     */
    private String pchCountersName = null;
    
    //last object id of the low-water mark
    private Id lastObjectId = Id.ZERO_ID;
    
    //high object id in the last batch of objects
    private Id highObjectId = null;
    
    //true until the first workers have finished and we can reset the retry interval
    private boolean firstWorkerCompletion = true;
    
    //number of worker batches completed
    private long batchesProcessed = 0;
    
    //create a sweep executor for a job level sweep
    public SweepExecutorJob( CmSweepJob sweep, Id objectStoreId, SweepHandlerCache handlerCache, SweepConfiguration sweepConfig )
    {
        // The base class must be set up first, because getBaseClassName and the counter handles
        // used below come from it.
        super( sweep, objectStoreId, handlerCache, sweepConfig );
        
        //new unique session id
        sessionId = Id.createId();
      
        // The display name is embedded in every trace line and in the event sent when the sweep
        // ends, so each job can be told apart.
        pchSweepName = "Sweep Job: " + sweep.get_DisplayName();
        
        logger.traceDetail("SweepExecutorJob, sessionId=" + sessionId + ", PCH Sweep Name=" + pchSweepName );
        
        // The setting defaults to true when absent, so by default every job sweep reports into one
        // shared counter set rather than a set per job.
        boolean pchRollup = ConfigValueLookup.getValueAsBoolean("SweepFramework.RollupJobCounters", true);
        
        // With rollup on, two jobs named A and B both count under "Sweep Jobs"; with it off, they
        // count under "Sweep Job: A" and "Sweep Job: B".
        pchCountersName = pchRollup ? "Sweep Jobs" : pchSweepName;
        
        //set up the PCH counters
        pchSetup( pchCountersName, getBaseClassName() );
    }
    
    //start or join the sweep
    @Override
    public boolean startOrJoinSweep() 
    {
        boolean detailTrace = logger.isDetailTraceEnabled();
        
        if( detailTrace )
            logger.traceDetail( pchSweepName + " > startOrJoinSweep, sweep=" + getSweepObject().toString() );
        
        //start the sweep
        StringBuffer sql = new StringBuffer(1024);

        // The start statement can claim only a row whose start_date is still NULL, so if several
        // executors race, at most one of them updates it. The winner clears end_date, writes a
        // zero low-water mark, takes the lease under sessionId and bumps epoch_id.
        sql.append( "UPDATE " + getSweepTableName() );
        
        sql.append( " SET start_date = " + getCurrentUTCDateFunction() + "," );
        
        sql.append( "end_date = NULL, last_object_id = ?," );
        
        sql.append( "held_until_date = " + getLeaseUTCDurationFunction() );
        
        sql.append( ",lease_holder_id = ?" );
        
        sql.append( ",epoch_id = epoch_id + 1, modify_date = " + getCurrentUTCDateFunction() );
        
        // Besides being unstarted, the row must be enabled and the current UTC time must fall
        // inside its effective window, where a NULL bound counts as open.
        sql.append( " WHERE object_id = ? AND start_date IS NULL " );
        
        sql.append( "AND is_enabled = 1 " );
        
        sql.append( "AND (effective_begin_date <= " + getCurrentUTCDateFunction());
        
        sql.append( " OR effective_begin_date IS NULL) " );
        
        sql.append( "AND (effective_end_date >= " + getCurrentUTCDateFunction() );
        
        sql.append( " OR effective_end_date IS NULL)" );
        
        // Parameter order follows the placeholders: last_object_id in the SET list, then
        // lease_holder_id, then object_id in the WHERE clause.
        Object[] params = { Id.ZERO_ID, sessionId, getCmSweepId() };
        
        //or join an already started sweep whose lease has expired
        
        StringBuffer sql1 = new StringBuffer(1024);

        // The join statement only touches a row that is started but not ended and whose
        // held_until_date has already passed, so it never takes a lease that another executor is
        // still renewing. It leaves last_object_id as stored so the run can resume from there.
        sql1.append( "UPDATE " + getSweepTableName() );
        
        sql1.append( " SET held_until_date = " + getLeaseUTCDurationFunction() );
        
        sql1.append( ",lease_holder_id = ?" );
        
        sql1.append( ",epoch_id = epoch_id + 1, modify_date = " + getCurrentUTCDateFunction() );
        
        sql1.append( " WHERE object_id = ? AND start_date IS NOT NULL AND end_date IS NULL " );
        
        sql1.append( "AND is_enabled = 1 " );
        
        sql1.append( "AND (effective_begin_date <= " + getCurrentUTCDateFunction());
        
        sql1.append( " OR effective_begin_date IS NULL) " );
        
        sql1.append( "AND (effective_end_date >= " + getCurrentUTCDateFunction() );
        
        sql1.append( " OR effective_end_date IS NULL) " );
        
        sql1.append( "AND held_until_date <= " + getCurrentUTCDateFunction() );
        
        // Unlike the start statement, lease_holder_id comes before object_id here, because the SET
        // list has only one placeholder.
        Object[] params1 = { sessionId, getCmSweepId() };
        
        //select back the last object id
        StringBuffer sql2 = new StringBuffer(1024);
        
        // Filtering on lease_holder_id = sessionId means the row is read back only if the join
        // update just made this executor the holder.
        sql2.append( "SELECT last_object_id FROM " + getSweepTableName() );
                    
        sql2.append( " WHERE object_id = ? AND lease_holder_id = ?" );
        
        Object[] params2 = { getCmSweepId(), sessionId };
        // One data type entry is needed for the single selected column.
        int[] dataTypes2 = new int[ 1 ];
        
        dataTypes2[0] = 5;
        
        DBContext dbContext = getDBContext();
        
        try
        {
            //start the sweep first
            if( pchStarted != null ) pchStarted.start(); 

            // When the start wins, lastObjectId keeps its initial ZERO_ID, which matches the value
            // just written to the row, so paging begins from the lowest id.
            long rows = dbUpdateCount( dbContext, sql.toString(), params, true );
            
            if( rows > 0 )
            {
                if( pchStarted != null ) pchStarted.stop(true);
                
                if( logger.isSummaryTraceEnabled() )
                    logger.traceSummary( "Started " + pchSweepName + " : " + getCmSweepId() );

                return true;
            }

            // Reached only when the row was not claimable as new, for example because it was
            // already started or is disabled.
            if( pchJoined != null ) pchJoined.start(); 

            //we haven't started the sweep, see if someone else has started it
            rows = dbUpdateCount( dbContext, sql1.toString(), params1, false );

            // If the join update changed no row, the else branch commits the connection itself;
            // this update is the only one sent with a false final flag.
            if( rows > 0 )
            {
                //we joined an already started sweep, update sweep row and get the last object id
                LinkedList data = dbSelectRows( dbContext, sql2.toString(), params2, true, dataTypes2 );
                
                // If the join update matched but the select returns no row, this method falls
                // through and reports false even though the lease columns were changed.
                if( data != null && data.size() > 0 )
                {                    
                    //there shouldn't be more than a single row in the table
                    Object[] o = (Object[]) data.get( 0 );
                    
                    // The stored mark becomes the resume point, so the next obtainObjects fetches
                    // only ids above what earlier executors already recorded.
                    lastObjectId  = (Id)  o[0];
                    
                    if( detailTrace )
                        logger.traceDetail( "lastObjectId from Sweep table=" + lastObjectId );

                    if( pchJoined != null ) pchJoined.stop(true);
                    
                    if( logger.isSummaryTraceEnabled() )
                        logger.traceSummary( "Joined " + pchSweepName + " : " + getCmSweepId() );
                    
                    return true;
                }
                else if( detailTrace )
                    logger.traceDetail( "didn't select the Sweep row, sweep not joined" );
            }
            else
                dbContext.commitConnection();
        }
        finally
        {
            // The context is closed on every path, including both early returns of true and any
            // thrown exception.
            closeDBContext( dbContext );
        }
        
        if( detailTrace )
            logger.traceDetail( "didn't start or join sweep: " + getCmSweepId() );
        
        // False covers a disabled row, a row outside its effective window, a row already ended,
        // and a row whose lease is still held by a live executor.
        return false;
    }
    
    
    //reserve a set of handlers to process objects
    @Override
    public SweepHandler[] reserveHandlers( Object[] policies, int maxWorkers, SweepExecutor executor )
    {
        boolean detailTrace = logger.isDetailTraceEnabled();
        
        if( detailTrace )
            logger.traceDetail( pchSweepName + " > reserveHandlers, maxWorkers=" + maxWorkers );
        
        // Handlers are gathered one at a time because each getHandlers call is expected to yield
        // exactly one handler for a job sweep.
        LinkedList handlerList = new LinkedList();

        //reserve all the handlers necessary for this job
        for( int i = 0; i < maxWorkers; i++ )
        {
            //reserve a handler for use during this sweep execution from the cache
            SweepHandler[] h = getHandlers( policies, executor );
            
            if( h != null )
            {
                // This asserts that the one-handler-per-call rule holds for each reservation.
                _assert( h.length == 1, "h.length == 1 (reserveHandlers)" );
                handlerList.add( h[0] );
            }
            else
            {
                if( detailTrace )
                    logger.traceDetail( "couldn't reserve all the handlers" );
                // The loop stops at the first failed reservation and keeps what it already has.
                // For example, with maxWorkers 4, if the third call returns null, two handlers are
                // returned.
                break;
            }
        }

        // Returning null rather than an empty array tells the caller that no worker can be started
        // this round.
        if( handlerList.size() == 0 )
        {
            if( detailTrace )
                logger.traceDetail( "didn't reserve any handlers, returning null" );
            
            return null;
        }
        
        // The list is copied into a typed array whose length equals the number actually reserved,
        // which startWorkers then uses as its worker count.
        SweepHandler[] handlers = new SweepHandler[ handlerList.size() ];
        
        for( int i = 0; i < handlerList.size(); i++ )
        {
            handlers[i] = (SweepHandler) handlerList.get(i);
        }

        if( detailTrace )
            logger.traceDetail( "reserved " + handlers.length + " job handlers" );
        
        return handlers;
    }
    
    

    //get a page of objects to process
    @Override
    public Object[] obtainObjects( Object[] policies, int maxObjects, SweepCounters counters, Id batchId, String selectProperties )
    {
        boolean detailTrace = logger.isDetailTraceEnabled();
        
        if( detailTrace )
            logger.traceDetail( pchSweepName + " > obtainObjects, maxObjects=" + maxObjects + ", batchId=" + batchId );
        
        // A job sweep passes exactly one policy, the CmSweepJob itself, and its filters and
        // subclass flag are read from it.
        _assert( policies.length == 1, "policies.length == 1 (obtainObjects)" );
        
        _assert( policies[0] instanceof CmSweepJob, "policies[0] instanceof CmSweepJob (obtainObjects)" );
        
        CmSweepJob job = (CmSweepJob) policies[ 0 ];
        
        boolean includeSubclasses = job.get_IncludeSubclassesRequested();
        
        String whereClause = null;
        String containsClause = null;
        
        //methodology for selecting only objects of interest
        
        boolean addFilterToWhereClause = getAddFilterToWhereClause();
        
        // The two filtering methods are exclusive. In one mode, FilterExpression becomes the where
        // clause. In the other, the separate CONTAINS filter and raw SQL filter properties are
        // used instead.
        if( addFilterToWhereClause )
        {
            //the filter is taken from the FilterExpression property
            
            Property propFilter = job.getProperties().find( "FilterExpression" );
            
            String v = getStringFromProperty( propFilter );
            
            // If the property yields null, whereClause stays null and the base query runs
            // unfiltered.
            if( v != null )
                whereClause = v;
        }
        else
        {
            //CPE where clause filter containing CONTAINS and ISNULL clauses
            if( job.getProperties().isPropertyPresent( containsClauseLiteral ) )
            {
                String v = job.getProperties().getStringValue( containsClauseLiteral );

                // Empty strings are treated like absent properties, so they never reach the query
                // as an empty clause.
                if( v != null && v.length() > 0 )
                   containsClause = v;
            }

            //CPE where clause filter containing real SQL
            whereClause = null;
            if( job.getProperties().isPropertyPresent( whereClauseLiteral ) )
            {
                String v = job.getProperties().getStringValue( whereClauseLiteral );

                if( v != null && v.length() > 0 )
                    whereClause = v;
            }
        }
             
        //start fetching objects
        
        Object[] rsvp = null;
        
        //name of the base class to select objects from
        String baseClassName = getBaseClassName();

        // The start time is only used to report how long the base table fetch took.
        long startTm = System.currentTimeMillis();
        
        try
        {
            //get the objects above the last object id from the base table
            
            rsvp = queryBaseTable( baseClassName, lastObjectId, maxObjects, includeSubclasses, selectProperties, 
                                   pchBaseTableQueries, pchObjectsObtained, pchBaseTableFetching, whereClause, null, containsClause );
            
            if( rsvp == null )
            {
                if( detailTrace )
                    logger.traceDetail( "no objects obtained via queryBaseTable" );
                
                // Code -1 with no objects means the base table has nothing left above the
                // low-water mark.
                return new Object[] { -1, null };
            }
        }
        catch( EngineRuntimeException e )
        {
            if( detailTrace )
                logger.traceDetail( "queryBaseTable threw: " + e.getLocalizedMessage() );
            
            // Only a deadlock is absorbed here and turned into a retry code; every other engine
            // error propagates to the caller.
            if( e.getExceptionCode() == ExceptionCode.E_DEADLOCK_ERROR )
            {
                if( detailTrace )
                    logger.traceDetail( "will retry deadlocked sweep query" );
                
                // Code -3 asks the caller to repeat the same fetch; lastObjectId is unchanged, so
                // the retry covers the same range.
                return new Object[] { -3, null };
            }
            
            throw e;
        }
        

        // A Long in the first slot means the query hit its time limit: slot 0 holds the elapsed
        // milliseconds and slot 1 the limit in seconds.
        if( rsvp[0] instanceof Long )
        {
            if( detailTrace )
               logger.traceDetail( "base table query timed out after " + (Long) rsvp[0] + " milliseconds, "
                                 + "will retry sweep query w/o pushdown (timelimit was " + (Long) rsvp[1] + " seconds)" );
            
            // Code -4 signals a timed-out query that should be retried without pushdown, as the
            // trace message says.
            return new Object[] { -4, null };
        }
        
        IndependentlyPersistableObject[] engineObjects = (IndependentlyPersistableObject[]) rsvp[0];
        
        // The high id is held back and not yet made the low-water mark. waitForWorkers copies it
        // into lastObjectId only after the sweep row update succeeds, so a lost lease or failed
        // update leaves the mark where it was.
        highObjectId = (Id) rsvp[1];

        if( logger.isModerateTraceEnabled() )
            logger.traceModerate( pchSweepName + " : " + getCmSweepId() 
                                + " obtained " + engineObjects.length + " objects from " + baseClassName 
                                + " in " + (System.currentTimeMillis() - startTm) + " milliseconds" 
                                + ", base Id=" + lastObjectId + ", highest Id=" + highObjectId );
        // These checks rely on queryBaseTable returning null, rather than an empty array, when
        // nothing is found.
        _assert( engineObjects != null, "engineObjects != null (obtainObjects)" );
        _assert( engineObjects.length > 0, "engineObjects.length > 0 (obtainObjects)" );
        
        //update local counters per batch, NOT per object
        counters.incExaminedCount( engineObjects.length );
        
        if( logger.isTimerTraceEnabled() )
            logger.traceTimer( counters.toTraceString(true) );
        
        // A short page means the data is exhausted. For example, with maxObjects 100, 37 objects
        // give -1 and 100 objects give -2, which means another page may follow.
        if( engineObjects.length < maxObjects )
            return new Object[] { -1,  engineObjects };
        else
            return new Object[] { -2,  engineObjects };
    }

    //wait for all workers to complete
    @Override
    public long waitForWorkers( LinkedList workers, int maxWorkers, SweepCounters counters )
    {
        boolean detailTrace = logger.isDetailTraceEnabled();
        
        if( detailTrace )
            logger.traceDetail( pchSweepName + " > waitForWorkers, maxWorkers=" + maxWorkers + ", activeWorkers=" + workers.size() );

        //remove SweepWorker threads from the data structure
        LinkedList removedWorkers = removeWorkers();
        
        // The active count is taken after finished workers are removed, so it only counts workers
        // still running.
        int activeWorkers = workers.size();
    
        if( detailTrace )
            logger.traceDetail( activeWorkers + " active workers" );
    
        // batchesProcessed counts finished workers, whether or not they succeeded; it later
        // decides whether the exception check runs.
        if( removedWorkers != null )
        {
            batchesProcessed += removedWorkers.size();
            
            //all workers that finished, even with exceptions
            
            int success = 0;
            int failure = 0;
            
            for( int i = 0; i < removedWorkers.size(); i++ )
            {
                SweepWorker w = (SweepWorker) removedWorkers.get( i );
                
                // A worker counts as failed only when its completion status is a Throwable; a null
                // or any other status counts as success.
                Object o = w.getCompletionStatus();
                
                //if there is a completion status and its a Throwable
                if( o != null && o instanceof Throwable )
                {
                    incrementExceptionCount();
                    failure++;
                }
                else
                    success++;
            }
            
            //on the first completed workers, reset the exception count if all of them succeeded
            if( firstWorkerCompletion )
            {
                // This reset happens only once, on the first group of finished workers, and only
                // if none of them failed. For example, 3 successes and 0 failures reset the count,
                // while 3 successes and 1 failure do not.
                if( success > 0 && failure == 0 )
                {
                    if( detailTrace )
                        logger.traceDetail( "first worker was successful, count=" + success );
                    
                    resetExceptionCount();
                }
                
                // The flag is cleared even when the reset did not happen, so later groups never
                // reset the count.
                firstWorkerCompletion = false;
            }
        }
        
        // While any worker is running, the job is kept alive by renewing its lease instead of
        // writing progress.
        if( activeWorkers > 0 )
        {
            // keep the job alive
          
            //get the last lease update time of the workers, and assert all batch ids match
            
            long lastUpdate = 0;
            
            // After this loop, lastUpdate holds the value from the last worker in the list. The
            // assertion checks that every worker carries sessionId as its batch id, as
            // startWorkers assigns.
            for( int i = 0; i < workers.size(); i++ )
            {
                SweepWorker w = (SweepWorker) workers.get( i );

                lastUpdate = w.getLastLeaseUpdateTime();

                _assert( w.getBatchId() == sessionId, "w.getBatchId() == sessionId (waitForWorkers)" ); 
            }
        
            //get the lease duration
            long leaseDuration = super.getLeaseDurationSeconds();
            
            //only advance the lease if its getting close to timing out
            if( System.currentTimeMillis() > lastUpdate + (leaseDuration / 2) * 1000 ) 
            {
                // This branch is reached only once more than half the lease has passed since
                // lastUpdate. With a 300-second lease, (300 / 2) * 1000 is 150000 ms, so the row
                // is renewed after 150 seconds; because of integer division, 301 also gives 150.
                if( detailTrace )
                    logger.traceDetail( "advance the lease on the Job object for lease holder=" + sessionId +
                                        ", lease expires in " + ((lastUpdate / 1000) + leaseDuration - (System.currentTimeMillis() / 1000)) + " seconds" );
                
                //renew the job's lease, only when its about to expire
                StringBuffer sql = new StringBuffer(1024);

                // The renewal moves held_until_date forward only on the row whose lease_holder_id
                // still equals sessionId.
                sql.append( "UPDATE " + getSweepTableName() + " SET " );
                
                sql.append( "held_until_date = " + getLeaseUTCDurationFunction() ); 
                        
                sql.append( ",modify_date = " + getCurrentUTCDateFunction() );

                sql.append( " WHERE object_id = ? AND lease_holder_id = ?" );
                
                Object[] params = { getCmSweepId(), sessionId };

                DBContext dbContext = getDBContext();
                
                try
                {
                    long rows = dbUpdateCount( dbContext, sql.toString(), params, true );
                    
                    // At most one row can match, since object_id identifies the single sweep row.
                    _assert( rows <= 1, "rows <=1 (waitForWorkers)" );

                    // Zero rows means this executor no longer holds the lease. Only a trace is
                    // written, and the workers keep running.
                    if( rows > 0 )
                    {
                        if( logger.isModerateTraceEnabled() )
                            logger.traceModerate( pchSweepName + " : " + getCmSweepId() + " advanced the lease on job row" );
                    }
                    else
                    {
                        //the sweep may have reached its end
                        if( detailTrace )
                            logger.traceDetail( "lease update, sweepId=" + getCmSweepId() + ", didn't update the Job row, leaseHolder=" + sessionId + 
                                                ", the lease may have been taken over by another executor" );
                    }
                }
                catch( EngineRuntimeException e )
                {
                    if( detailTrace )
                        logger.traceDetail( "sweep table update threw: " + e.getLocalizedMessage() );
                    
                    if( e.getExceptionCode() == ExceptionCode.E_DEADLOCK_ERROR )
                    {
                        if( detailTrace )
                            logger.traceDetail( "will wait and retry deadlocked sweep update" );
                        
                        // On a deadlock, the method returns the short delay so the caller waits
                        // briefly and retries; the workers' lease times are not reset.
                        return getWaitForWorkersShortDelay();
                    }
                    
                    throw e;
                }
                finally
                {
                    closeDBContext( dbContext );
                }
                
                //reset the Workers' last lease time (for all the Workers)
                
                for( int i = 0; i < workers.size(); i++ )
                {
                    SweepWorker w = (SweepWorker) workers.get( i );

                    // Resetting every worker's time restarts the half-lease countdown, so the next
                    // renewal waits another half lease.
                    w.resetLastLeaseUpdateTime();
                }
            }
            
            if( detailTrace )
                logger.traceDetail( workers.size() + " active workers, returning false" );
            
            // The normal delay tells the caller to wait and poll again while workers are still
            // active.
            return getWaitForWorkersDelay();
        }
        else if( batchesProcessed > 0 )
        {
            // check for too many exceptions in the batches processed 
        
            int exceptionCount = super.checkExceptionCount();
            
            // The exception check runs only after at least one batch has finished and no workers
            // remain active.
            if( exceptionCount > 0 )
            {
                //retry interval in seconds
                long retryWaitIntervalSeconds = super.getRetryWaitIntervalSeconds();
                
                //maximum allowed time in seconds to backoff
                long retryWaitMaxSeconds = super.getJobRetryWaitMax();

                //compute how long to backoff the Job
                long heldUntilSeconds = computeHeldUntilSeconds( exceptionCount, retryWaitIntervalSeconds, retryWaitMaxSeconds );

                // The backoff comes from the exception count, the retry interval and the job's
                // maximum wait.
                if( detailTrace )
                    logger.traceDetail( "backoff Job by " + heldUntilSeconds + " seconds" );

                //release the job's lease and hold it for the backoff period
                DBContext dbContext = getDBContext();
                
                try
                {
                    StringBuffer sql = new StringBuffer(1024);

                    sql.append( "UPDATE " + getSweepTableName() + " SET " );

                    // Setting lease_holder_id to NULL and pushing held_until_date heldUntilSeconds
                    // ahead releases the job. No executor can join it before that time, because
                    // the join statement requires held_until_date to have passed. Afterwards the
                    // method returns -21.
                    sql.append( "lease_holder_id = NULL, held_until_date = " );
                    
                    // This duration expression is built with the open dbContext, unlike the lease
                    // expressions, because it takes an explicit number of seconds.
                    sql.append( getUTCDurationFunction( dbContext, heldUntilSeconds ) ); 
                            
                    sql.append( ",modify_date = " + getCurrentUTCDateFunction() );

                    sql.append( " WHERE object_id = ? AND lease_holder_id = ?" );

                    Object[] params = { getCmSweepId(), sessionId };

                    long rows = dbUpdateCount( dbContext, sql.toString(), params, true );

                    if( detailTrace )
                        logger.traceDetail( "backoff Job updated " + rows + " Sweep rows" );
                }
                finally
                {
                    closeDBContext( dbContext );
                }

                //release the Job while it backs off
                return -21;
            }
        }

        // store the last object id in the CmSweep table since all active workers are completed
        
        String countersText = counters.getSQLUpdateText( false );
        
        if( detailTrace )
            logger.traceDetail( "counters=" + countersText );
        
        // Code -20 with no database write occurs when there are no pending counter changes and no
        // new high id from a fetch.
        if( countersText == null && highObjectId == null )
        {
            if( detailTrace )
                logger.traceDetail( "sweep table update not needed" );
            
            return -20;
        }
        
        StringBuffer sql = new StringBuffer(1024);

        // the lease is renewed, all active workers are completed
        sql.append( "UPDATE " + getSweepTableName() + " SET " );
        
        // The low-water mark is written only when a fetch produced a high id since the last
        // successful update.
        if( highObjectId != null )
            sql.append( "last_object_id = ?," );
        
        // This same statement also renews the lease, so recording progress keeps the job alive.
        sql.append( "held_until_date = " + getLeaseUTCDurationFunction() );

        // The counters' SQL fragment is appended as it comes from SweepCounters.
        if( countersText != null )
            sql.append( "," + countersText );
                    
        sql.append( ",modify_date = " + getCurrentUTCDateFunction() );

        sql.append( " WHERE object_id = ? AND lease_holder_id = ?" );
        
        Object[] params = null;
        
        // The parameter arrays must match the placeholders. With a high id there are three:
        // last_object_id, object_id and lease_holder_id. Without one, only the last two remain.
        if( highObjectId != null )
        { 
            Object[] p = {  highObjectId, getCmSweepId(), sessionId };
            params = p;
        }
        else
        {
            Object[] p = {  getCmSweepId(), sessionId };
            params = p;
        }

        DBContext dbContext = getDBContext();
        
        try
        {
            if( pchLastObjectIdUpdates != null ) pchLastObjectIdUpdates.start(); 

            long rows = dbUpdateCount( dbContext, sql.toString(), params, true );

            // One updated row confirms the lease is still held. Only then are the counters cleared
            // and the mark advanced, so nothing is lost if the update fails.
            if( rows > 0 )
            {
                if( pchLastObjectIdUpdates != null ) pchLastObjectIdUpdates.stop(true);
                
                if( detailTrace )
                    logger.traceDetail( "updated the last object id and counters" );

                if( logger.isModerateTraceEnabled() )
                    logger.traceModerate( pchSweepName + " : " + getCmSweepId() + " updated lastObjectId [" 
                                        + highObjectId + "] " + counters.toTraceString(true) );

                //reset the counters, since we just updated them in the DB
                counters.reset();

                //advance the low-water mark
                if( highObjectId != null )
                    lastObjectId = highObjectId;
                // Clearing highObjectId keeps the same high id from being written again on a later
                // call with no new fetch.
                highObjectId = null;
            }
            else
            {
                //for job sweeps, this also means that the lease has been taken by someone else
                if( detailTrace )
                    logger.warn( "Sweep Job lost it's lease on CmSweep, terminating" );
                
                // Code -21 ends this executor's run, because another executor now holds the row.
                return -21;
            }
        }
        catch( EngineRuntimeException e )
        {
            if( detailTrace )
                logger.traceDetail( "sweep table update threw: " + e.getLocalizedMessage() );
            
            if( e.getExceptionCode() == ExceptionCode.E_DEADLOCK_ERROR )
            {
                if( detailTrace )
                    logger.traceDetail( "will wait and retry deadlocked sweep update" );
                
                // On a deadlock, counters and highObjectId are left pending, so the same update is
                // tried again after the short delay.
                return getWaitForWorkersShortDelay();
            }
            
            throw e;
        }
        finally
        {
            closeDBContext( dbContext );
        }
        
        //return indicating complete 
        return -20;
    }

    
    //start a set of workers to process objects
    @Override
    public void startWorkers( LinkedList workers, SweepHandler[] handlers, Object[] policies, IndependentlyPersistableObject[] objects, Id batchId )
    {
        boolean detailTrace = logger.isDetailTraceEnabled();
        
        if( detailTrace )
            logger.traceDetail( pchSweepName + " > startWorkers, handlers=" + handlers.length + ", batchId=" + batchId + ", sessionId=" + sessionId );

        // The worker count starts as the number of reserved handlers and shrinks to 1 when there
        // are fewer objects than handlers.
        int mxWorkers = handlers.length;
        
        _assert( mxWorkers > 0, "mxWorkers > 0 (startWorkers)" );
        _assert( objects.length > 0, "objects.length > 0 (startWorkers)" );
        
        // divide the objects up to be processed per worker
        
        int itemsPerBatch = objects.length / mxWorkers;
    
        // For example, 2 objects and 4 handlers give itemsPerBatch 0, so one worker takes both
        // objects, and the finally block returns the other three handlers.
        if( itemsPerBatch < 1 )
        {
            mxWorkers = 1;
        }
        
        if( detailTrace )
            logger.traceDetail( "objects=" + objects.length + ", itemsPerBatch=" + itemsPerBatch + ", mxWorkers=" + mxWorkers );

        int workersStarted = 0;
        
        //to start at the first Job object
        int currentIndex = 0;
        // remainObjects and currentIndex track the split so the last worker can take whatever the
        // even shares leave over.
        int remainObjects = objects.length;
        
        try
        {
            //start the workers that will process the objects
            for( int n = 0; n < mxWorkers; n++ )
            {
                //get the handler assigned to the worker that will be started
                SweepHandler[] h = new SweepHandler[1];
                
                h[0] = handlers[n];

                IndependentlyPersistableObject[] objs = null;
                
                // if last worker, then pick up remaining objects
                if (n == mxWorkers - 1)
                {
                    // The last worker takes the remainder. For example, 10 objects across 3
                    // handlers give batches of 3, 3 and 4.
                    objs = new IndependentlyPersistableObject[remainObjects];
                    System.arraycopy(objects, currentIndex, objs, 0, remainObjects);
                    currentIndex += remainObjects;
                    remainObjects = 0;
                }
                else
                {
                    // Each earlier worker gets exactly itemsPerBatch objects copied from the
                    // current position.
                    objs = new IndependentlyPersistableObject[itemsPerBatch];
                    System.arraycopy(objects, currentIndex, objs, 0, itemsPerBatch);
                    currentIndex += itemsPerBatch;
                    remainObjects -= itemsPerBatch;
                }

                if( detailTrace )
                    logger.traceDetail( "worker [" + n + "] batch of " + objs.length + " objects" );

                // The count is raised before startWorker is called, so the finally block treats
                // this handler as used even if the start throws.
                ++workersStarted;

                //kick off a new worker
                startWorker( workers, policies, objs, sessionId, h, pchCountersName, this );
            }

            // These checks confirm that every object was handed to exactly one worker.
            _assert( remainObjects == 0, "remainObjects == 0 (startWorkers)" );
            _assert( currentIndex == objects.length, "currentIndex == objects.length (startWorkers)" );
        }
        finally
        {
            //return any unused handlers back to the cache
            for( int i = workersStarted; i < handlers.length; i++ )
            {
                SweepHandler[] h = new SweepHandler[1];
                
                h[0] = handlers[i];
                
                returnHandlers( h );
            }
        }
    }
    

    //end the sweep
    @Override
    public long endSweep( boolean endOfData, LinkedList workers, SweepCounters counters )
    {
        boolean detailTrace = logger.isDetailTraceEnabled();
        
        if( detailTrace )
            logger.traceDetail( pchSweepName + " > endSweep" );
        
        //get and destroy the job handlers
        super.flushJobHandlers();
        
        // end the sweep
        StringBuffer sql = new StringBuffer(1024);

        // The end statement stamps end_date, clears the lease columns and bumps epoch_id. It
        // matches only a row that is still open and held by this sessionId, so only one executor
        // can end it.
        sql.append( "UPDATE " + getSweepTableName() );

        sql.append( " SET end_date = " + getCurrentUTCDateFunction() + "," );
        
        sql.append( "held_until_date = NULL, lease_holder_id = NULL" );
        
        sql.append( ",epoch_id = epoch_id + 1, modify_date = " + getCurrentUTCDateFunction() );

        sql.append( " WHERE object_id = ? " );

        sql.append( "AND end_date IS NULL AND lease_holder_id = ?" );
        
        Object[] params = { getCmSweepId(), sessionId };

        boolean triggerEvent = false;
        
        DBContext dbContext = getDBContext();
        
        try
        {
            if( pchEnded != null ) pchEnded.start(); 

            long rows = dbUpdateCount( dbContext, sql.toString(), params, true );

            // Only the executor that actually ended the row sends the completion event.
            if( rows > 0 )
            {
                triggerEvent = true;
                
                if( pchEnded != null ) pchEnded.stop(true);
                
                if( logger.isSummaryTraceEnabled() )
                    logger.traceSummary( "Ended " + pchSweepName + " : " + getCmSweepId() + " " + getSweepEndState() );
            }
            else
            {
                // Zero rows means the row was already ended or this executor no longer holds the
                // lease.
                if( detailTrace )
                    logger.traceDetail( "didn't end the sweep, some other executor ended it" );
                
                if( logger.isSummaryTraceEnabled() )
                    logger.traceSummary( "Detected end of sweep " + pchSweepName + " : " + getCmSweepId() 
                            + " local counters " + counters.toTraceString(false) );
            }
        }
        catch( EngineRuntimeException e )
        {
            if( detailTrace )
                logger.traceDetail( "sweep table update threw: " + e.getLocalizedMessage() );
            
            if( e.getExceptionCode() == ExceptionCode.E_DEADLOCK_ERROR )
            {
                if( detailTrace )
                    logger.traceDetail( "will wait and retry deadlocked sweep update" );
                
                // Code -11 asks the caller to retry the end after a deadlock; no event is sent.
                return -11;
            }
            
            throw e;
        }
        finally
        {
            closeDBContext( dbContext );
        }
        
        //send event outside of the database transaction
        if( triggerEvent )
            triggerEvent( "CmSweepJob", pchSweepName );

        // Code -10 reports that the end step is finished, whether this executor or another one
        // ended the row.
        return -10;
    }


    //job sweeps don't send an end sweep report
    @Override
    public void endSweepReport()
    {
        // Job sweeps do not produce an end report, so a call here only logs a warning and has no
        // other effect.
        logger.warn( pchSweepName + " > unexpected call to job sweep endSweepReport" );
    }


    @Override
    public void outsideOfTimeslotUpdate( SweepCounters counters )
    {
        //not used by Job sweeps
    }


    @Override
    public void notifyQueueInsert()
    {
        //not used by Job sweeps
    }
}
