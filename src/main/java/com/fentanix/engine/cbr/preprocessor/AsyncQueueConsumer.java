/*
 * Runs as a background worker that repeatedly takes an entry from its AsyncQueueManager through
 * getWork, executes it together with any entries merged into it, and then counts down the
 * submitters' latches. Before that count-down it attaches an exception if execution failed or the
 * task is stopping. Counters are kept under counterSync and read, and partly reset, by the manager
 * through getStats. A static map keyed by pchName holds an in-progress total shared by every
 * consumer with that name. The loop ends when the task stops or no work has arrived for the idle
 * limit, after which the manager is asked to reclaim consumers.
 */
package com.fentanix.engine.cbr.preprocessor;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.smm.PCH;
import com.fentanix.apiimpl.smm.PerformanceTimer;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.context.DomainContext;
import com.fentanix.engine.tasks.WorkerBackgroundTask;
import com.fentanix.engine.util.Logger;
import com.fentanix.pch.Accumulator;
import com.fentanix.pch.AveragingMeter;
import com.fentanix.pch.Container;
import com.fentanix.pch.Event;
import com.fentanix.pch.Meter;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public class AsyncQueueConsumer
    extends WorkerBackgroundTask
{

    protected static final Logger logger = Logger.getLogger( AsyncQueueConsumer.class,
                                                             SubSystem.CBR );

    AsyncQueueManager mgr;
    String pchName;
    /**
     * Volatile because setMaxIdleTime may change it through the manager while the worker loop
     * reads it; held in milliseconds, so 60 seconds becomes 60000.
     */
    volatile int maxIdleTimeMS;
    /**
     * Entries of executions now running, merged ones included; getStats does not reset it because
     * it falls back by the same amount when the execution finishes.
     */
    int numberOfInProcessEntries = 0;
    /**
     * These three are interval totals that getStats reads and zeroes.
     */
    int numberOfProcessedRequests = 0;
    int numberOfExecutions = 0;
    long processingTimeDurMS = 0L;
    /**
     * Per instance, so it keeps this consumer's counters consistent but does not serialize
     * different consumers.
     */
    Object counterSync = new Object();
    Accumulator batchSizeAccum = null;
    Accumulator batchExecutionDurAccum = null;
    Meter inProgressMeter = null;
    AveragingMeter requestsPerMinuteMeter = null;

    /**
     * Shared by all consumers and keyed by pchName, so each value counts in-progress entries over
     * every consumer reporting under that name.
     */
    static ConcurrentHashMap<String, AtomicInteger> inProgressCounts = new ConcurrentHashMap<String,AtomicInteger>();
    
    public AsyncQueueConsumer( String pchName,
                               AsyncQueueManager mgr,
                               int maxIdleTimeSeconds )
    {
        this.mgr = mgr;
        this.pchName = pchName;
        this.maxIdleTimeMS = maxIdleTimeSeconds * 1000;
    }

    /**
     * Because counterSync belongs to this instance only, putIfAbsent is what settles a race
     * between consumers; whichever counter reached the map first is returned.
     */
    private AtomicInteger getTotalInProgress(){
        AtomicInteger ai = inProgressCounts.get( pchName );
        if(ai == null){
            synchronized(counterSync){
                ai = inProgressCounts.get( pchName );
                if(ai== null){
                    ai =  new AtomicInteger();
                    AtomicInteger existing = inProgressCounts.putIfAbsent( pchName, ai );
                    if ( existing != null ) {
                        ai = existing;
                    }
                }
            }
        }
        return ai;
    }
    
    /**
     * Each call reports the interval since the previous call, because the processed, execution and
     * duration totals are zeroed after copying.
     */
    public void getStats(
                         AtomicReference<Integer> inprogress,
                         AtomicReference<Integer> numExecutions,
                         AtomicReference<Integer> processedRequests,
                         AtomicReference<Long> processingDurMS )
    {
        synchronized ( counterSync ) {
            inprogress.set( this.numberOfInProcessEntries );
            processedRequests.set( this.numberOfProcessedRequests );
            processingDurMS.set( this.processingTimeDurMS );
            numExecutions.set( this.numberOfExecutions );
            // reset the counters
            this.numberOfProcessedRequests = 0;
            this.processingTimeDurMS = 0L;
            this.numberOfExecutions = 0;
        }
    }

    public void setMaxIdleTime( int maxIdleTimeSeconds )
    {
        this.maxIdleTimeMS = maxIdleTimeSeconds * 1000;
    }

    /**
     * Each pass asks the manager for one entry; an empty result adds the elapsed wait to
     * totalIdleTime and a found entry resets it, so the consumer ends only after that many
     * consecutive milliseconds without work. With a zero idle limit, the first empty poll ends it.
     */
    @Override
    protected void execute( Id id,
                            String name )
    {
        // Saved so the worker thread's own context is put back after entries have switched it.
        DomainContext ctx = DomainContext.getCurrent();
        AsyncQueueEntry aqe = null;
        EngineRuntimeException resultException = null;
        long totalIdleTime = 0L;

        if ( logger.isDetailTraceEnabled() ) {
            logger.traceDetail( getClass().getName() + " queue consumer starting" );
        }
        try {
            while ( !this.hasEnded && ! shouldStop() ) {
                try {
                    PerformanceTimer pt = new PerformanceTimer( true );

                    resultException = null;
                    aqe = null;

                    aqe = this.mgr.getWork();
                    if ( aqe == null ) {
                        totalIdleTime += pt.getElapsedTime( true );
                        if ( totalIdleTime >= this.maxIdleTimeMS ) {
                            this.hasEnded = true;
                        }
                    }
                    else {
                        totalIdleTime = 0;
                        // Entries run in the context captured when they were constructed on the
                        // submitting side.
                        DomainContext.setCurrent( aqe.getDomainContext() );

                        // If there are any merged requests lets note how many there are; it helps with accounting.
                        // 1 is always added because of the initial request
                        int executionSize = aqe.getMergedRequestsCount() + 1;
                        long executionDurMS = 0L;
                        PerformanceTimer et = new PerformanceTimer( true );
                        // executionSize is added to both the local and the shared counts; for
                        // example, 4 merged entries give 5.
                        AtomicInteger totalIP = getTotalInProgress();

                        try {
                            synchronized ( counterSync ) {
                                this.numberOfInProcessEntries += executionSize;
                                totalIP.addAndGet( executionSize );
                            }
                            recordPCHMeters( totalIP.get() );
                            aqe.execute();
                            // the execution should have closed the top-level context; if that did not occur
                            // then this will ensure its closed
                            CallState.getCallContext().close();
                        }
                        finally {
                            // reduce in progress in case of exception
                            synchronized ( counterSync ) {
                                // Runs even when execute throws, so the in-progress counts drop
                                // back and the execution is still counted.
                                this.numberOfExecutions++;
                                this.numberOfInProcessEntries -= executionSize;
                                this.numberOfProcessedRequests += executionSize;
                                executionDurMS = (long) et.getElapsedTime( true );
                                this.processingTimeDurMS += executionDurMS;
                                // Adds 5 - 10 = -5 for a size of 5, undoing the earlier increment.
                                totalIP.addAndGet( executionSize - (executionSize * 2) );
                            }
                            recordPCH( executionSize, executionDurMS );
                            recordPCHMeters( totalIP.get() );
                            this.mgr.reportStats();
                        }
                    }
                }
                catch ( EngineRuntimeException ere ) {
                    // Reached after the inner finally has updated the counters; the loop then
                    // continues.
                    resultException = ere;
                }
                catch ( Exception e ) {
                    resultException = new EngineRuntimeException( e, ExceptionCode.E_UNEXPECTED_EXCEPTION, null );
                }
                finally {
                    // Every dequeued entry, and through recursion its merged entries, is counted
                    // down here whatever the outcome; any exception is set first so a resumed
                    // waiter can see it.
                    if ( aqe != null ) {
                        if ( resultException != null ) {
                            aqe.setException( resultException );
                        }
                        else if ( this.hasEnded || shouldStop() ) {
                            aqe.setException( new EngineRuntimeException( ExceptionCode.E_BACKGROUND_TASK_EXECUTOR_SHUTDOWN,
                                                                          getClass().getName() ) );
                        }
                        aqe.countDownLatch();
                    }
                    if ( resultException != null ) {
                        logger.error( getClass().getName() + " Received an exception that was not expected",
                                      resultException );
                    }
                }
            }
        }
        finally {
            // Restores the saved context and lets the manager drop this consumer from its list.
            DomainContext.setCurrent( ctx );
            if ( logger.isDetailTraceEnabled() ) {
                logger.traceDetail( getClass().getName() + " queue consumer exiting" );
            }
            this.mgr.reclaimConsumers();
        }
    }

    private void recordPCHMeters( int numInProgress )
    {
        if ( PCH.isRunning ) {
            this.inProgressMeter = PCH.lookupMeterByServer( "CSS", this.pchName, "In Progress" );
            if ( this.inProgressMeter != null ) {
                this.inProgressMeter.setValue( numInProgress );
            }
        }
        if ( logger.isDetailTraceEnabled() ) {
            logger.traceDetail( "Queue " + this.pchName + " inprogress being set to " + numInProgress );
        }
    }

    /**
     * Records only while PCH is running; each lookup is repeated on every call and a missing event
     * or meter is skipped.
     */
    private void recordPCH( int executionSize,
                            long executionDurationMS )
    {
        if ( PCH.isRunning ) {
            // batch size
            Container pchNameContainer = PCH.lookupChildContainerByServer( "CSS", this.pchName );
            Event e = PCH.lookupEventByContainer( pchNameContainer, "Execution" );
            if ( e != null ) {
                this.batchSizeAccum = e.lookupAccumulator( "Execution Size" );
                this.batchExecutionDurAccum = e.lookupAccumulator( "Execution Duration ms" );
                // Both accumulators are written under the event's lock, so code locking the same
                // event sees them updated together.
                synchronized ( e ) {
                    if ( this.batchSizeAccum != null ) {
                        this.batchSizeAccum.recordValue( executionSize, false );
                    }
                    if ( this.batchExecutionDurAccum != null ) {
                        this.batchExecutionDurAccum.recordValue( executionDurationMS, true );
                    }
                }
            }

            this.requestsPerMinuteMeter = PCH.lookupAveragingMeterByContainer( pchNameContainer, "Requests Per-Minute",
                                                                               AveragingMeter.MeterType.ROP, 0L );
            if ( this.requestsPerMinuteMeter != null ) {
                this.requestsPerMinuteMeter.recordValue( executionSize );
            }
        }
        if ( logger.isDetailTraceEnabled() ) {
            logger.traceDetail( "Queue " + this.pchName + " execution size " + executionSize + " executionDurationMS "
                    + executionDurationMS );
        }
    }

    @Override
    protected Logger getLogger()
    {
        return logger;
    }

    @Override
    protected String getName( Id id,
                              String name )
    {
        return getClass().getName();
    }

}
