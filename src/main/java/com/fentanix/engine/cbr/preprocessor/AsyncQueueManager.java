/*
 * Manages a bounded, fair blocking queue of AsyncQueueEntry work and the AsyncQueueConsumer tasks
 * that drain it. submitWork first prunes ended consumers, applies any pending capacity change and
 * starts consumers up to maximumWorkers, then blocks until the entry is inserted. Consumers call
 * getWork, where one caller at a time takes an entry and, for mergeable entries, drains more into
 * its merged list. Consumers call reportStats after each execution and reclaimConsumers when they
 * exit; reportStats aggregates and resets their counters at most once per check interval. A
 * capacity change takes effect only once the queue is empty and no consumers remain.
 */
package com.fentanix.engine.cbr.preprocessor;

import com.fentanix.apiimpl.smm.PCH;
import com.fentanix.apiimpl.smm.PerformanceTimer;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.tasks.TaskManager;
import com.fentanix.engine.util.Logger;
import com.fentanix.pch.Meter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

public class AsyncQueueManager
{

    protected static final Logger logger = Logger.getLogger( AsyncQueueManager.class,
                                                             SubSystem.CBR );

    /**
     * Used both as the wait for the semaphore and as the poll timeout, so one getWork call can
     * block for about twice this value (30000 ms by default) before returning null.
     */
    protected static final int pollTimeMS = ConfigValueLookup.getValueAsInt( "com.fentanix.engine.cbr.preprocessor.pollTimeMS",
                                                                             15000 );
    /**
     * Pause that gives mergeable entries a chance to gather more; zero or less disables it.
     */
    protected static final int batchPauseWaitTimeMS = ConfigValueLookup.getValueAsInt( "com.fentanix.engine.cbr.preprocessor.batchPauseWaitTimeMS",
                                                                                      2000 );
    /**
     * Length of each offer attempt; submitWork keeps retrying until the entry is in.
     */
    protected static final int insertTimeoutMS = ConfigValueLookup.getValueAsInt( "com.fentanix.engine.cbr.preprocessor.insertTimeoutMS",
                                                                                  15000 );
    /**
     * Cumulative wait across retries after which one warning is logged per submission: 180000 ms,
     * three minutes, by default.
     */
    protected static final int insertTimeoutWarnMS = ConfigValueLookup.getValueAsInt( "com.fentanix.engine.cbr.preprocessor.insertTimeoutWarnMS",
                                                                                      180000 );

    String debugName;
    String pchName;
    protected ArrayBlockingQueue<AsyncQueueEntry> bQueue;
    /**
     * Pending capacity, where zero means no change is waiting; CCapacity is the capacity of the
     * current bQueue.
     */
    int NCapacity = 0;
    int CCapacity = 0;
    int maximumWorkers = 1;
    int idleTimeSeconds = 0;
    protected List<AsyncQueueConsumer> consumers = Collections.synchronizedList( new ArrayList<AsyncQueueConsumer>() );
    /**
     * A single permit, so only one consumer at a time polls and drains merged entries.
     */
    Semaphore semaphore = new Semaphore( 1 );
    /**
     * Started with the first consumer and restarted by each reportStats run, which uses it as its
     * measurement window.
     */
    PerformanceTimer reportingWallTime = null;
    Meter inQueueMeter = null;

    public AsyncQueueManager( String pchName,
                              String debugName,
                              int capacity,
                              int maximumWorkers,
                              int idleTimeOutSeconds )
    {
        this.debugName = debugName;
        this.pchName = pchName;
        // Fair mode, so threads blocked on offer or poll are served in arrival order.
        this.bQueue = new ArrayBlockingQueue<AsyncQueueEntry>( capacity, true );
        this.CCapacity = capacity;
        this.maximumWorkers = maximumWorkers;
        this.idleTimeSeconds = idleTimeOutSeconds;
    }

    /**
     * Pushes the value to running consumers as well; iterating a synchronized list needs the
     * manual lock.
     */
    public void setIdleTimeSeconds( int ito )
    {
        this.idleTimeSeconds = ito;
        synchronized ( this.consumers ) {
            Iterator<AsyncQueueConsumer> iterator = this.consumers.iterator();
            while ( iterator.hasNext() ) {
                AsyncQueueConsumer consumer = iterator.next();
                consumer.setMaxIdleTime( this.idleTimeSeconds );
            }
        }
    }

    public int getIdleTimeSeconds()
    {
        return this.idleTimeSeconds;
    }

    /**
     * A value equal to the current capacity is ignored and leaves any earlier pending value: with
     * current 100, setting 200 then 100 keeps 200 pending.
     */
    public void setNextCapacity( int nCapacity )
    {
        if ( nCapacity != this.CCapacity ) {
            this.NCapacity = nCapacity;
        }
    }

    public int getCurrentCapacity()
    {
        return this.CCapacity;
    }

    public int getNextCapacity()
    {
        return this.NCapacity;
    }

    public void setMaximumWorkers( int maximumWorkers )
    {
        this.maximumWorkers = maximumWorkers;
    }

    public int getMaximumWorkers()
    {
        return this.maximumWorkers;
    }

    public boolean isWaitingForQueueSizeChange()
    {
        return (this.NCapacity != this.CCapacity) && (this.NCapacity != 0);
    }

    /**
     * The queue is replaced only when it is empty and no consumers are left, so no queued entry is
     * left behind in the old queue; otherwise the change waits for a later submit.
     */
    private void processConsumers()
    {

        reclaimConsumers();

        synchronized ( this ) {
        if ( (this.NCapacity != this.CCapacity) && (this.NCapacity != 0) ) {
            // we are waiting to flip sub-queue queue sizes
            if ( this.bQueue.isEmpty() && this.consumers.size() < 1 ) {
                this.bQueue = new ArrayBlockingQueue<AsyncQueueEntry>( this.NCapacity, true );
                this.CCapacity = this.NCapacity;
                this.NCapacity = 0;
                if ( logger.isSummaryTraceEnabled() ) {
                    logger.traceSummary( "Queue " + this.debugName + " established with size " + this.CCapacity );
                }
            }
        }
        }

        // Start consumers until the maximum number of workers is reached
        while ( this.consumers.size() < this.maximumWorkers ) {
            try {
                AsyncQueueConsumer consumer = getConsumer();
                TaskManager.runTaskAndThrow( consumer, null, "AsyncQueueConsumer", null );
            }
            catch ( Throwable t ) {
                logger.error( "Unable to start any AsyncQueueConsumer", t );
            }
        }
    }

    /**
     * Returns true only once the entry is queued, after as many timed offers as needed, or false
     * if the thread is interrupted while waiting.
     */
    public boolean submitWork(
                               AsyncQueueEntry work,
                               CountDownLatch latch )
    {
        processConsumers();
        boolean warningReported = false;
        try {
            work.setLatch( latch );
            boolean wasInserted = false;
            long totalInsertTime = 0L;
            while ( !wasInserted ) {
                PerformanceTimer pt = new PerformanceTimer( true );
                // Snapshot of the queue reference, so a swap during the offer can be detected.
                ArrayBlockingQueue<AsyncQueueEntry> queue = this.bQueue;
                wasInserted = queue.offer( work, this.insertTimeoutMS, TimeUnit.MILLISECONDS );
                if ( wasInserted ) {
                    synchronized ( this ) {
                        // If processConsumers swapped queues meanwhile, removing the entry from
                        // the old queue forces another attempt on the new one; if remove finds
                        // nothing, the entry has already left that queue and counts as inserted.
                        if ( queue != this.bQueue && queue.remove( work ) ) {
                            wasInserted = false;
                        }
                    }
                }
                totalInsertTime += pt.getElapsedTime( true );
                if ( !wasInserted ) {
                    // Warned at most once per call; with the defaults this is after about twelve
                    // 15000 ms attempts.
                    if ( warningReported == false && totalInsertTime >= this.insertTimeoutWarnMS ) {
                        logger.warn( getClass().getName()
                                + " Queue processing is unable to insert into the async queue because it is full; "
                                + "current size:" + this.bQueue.size() + " capacity:" + this.CCapacity
                                + " next capacity:" + this.NCapacity + " maximum workers:" + this.maximumWorkers );
                        warningReported = true;
                    }
                    if ( logger.isDetailTraceEnabled() ) {
                        logger.traceDetail( getClass().getName()
                                + " Queue processing is unable to insert into the async queue because it is full; "
                                + "current size:" + this.bQueue.size() + " capacity:" + this.CCapacity
                                + " next capacity:" + this.NCapacity + " maximum workers:" + this.maximumWorkers );
                    }
                }
            }
            // submitted , great we can return
            return true;
        }
        catch ( InterruptedException ie ) {
            logger.error( getClass().getName() + " Failed to insert entries into async queue", ie );
            return false;
        }
    }

    /**
     * All entries share one latch, which gets one count-down per entry once it is processed; the
     * first failure returns false while entries already queued stay queued.
     */
    public boolean submitWork(
                               Collection<AsyncQueueEntry> work,
                               CountDownLatch latch )
    {

        Iterator<AsyncQueueEntry> iter = work.iterator();
        while ( iter.hasNext() ) {
            AsyncQueueEntry entry = iter.next();
            if ( !submitWork( entry, latch ) ) {
                return false;
            }
        }
        return true;
    }

    /**
     * A positive timeout waits for an entry and zero or less returns at once; an interruption is
     * logged and reported as no work.
     */
    private AsyncQueueEntry _getWork(
                                      long timeoutMS )
    {
        try {
            if ( timeoutMS > 0L ) {
                return this.bQueue.poll( timeoutMS, TimeUnit.MILLISECONDS );
            }
            else {
                return this.bQueue.poll();
            }
        }
        catch ( InterruptedException ie ) {
            logger.error( getClass().getName() + " interrupted", ie );
            return null;
        }
    }

    /**
     * A null result, from a permit or entry not arriving within pollTimeMS, is counted as idle
     * time by the consumer.
     */
    public AsyncQueueEntry getWork()
    {
        AsyncQueueEntry qe = null;
        boolean hasSem = false;
        try {
            hasSem = this.semaphore.tryAcquire( 1, this.pollTimeMS, TimeUnit.MILLISECONDS );
            if ( hasSem ) {
                qe = _getWork( this.pollTimeMS );
                // do we want to see if there are other requests waiting?
                if ( qe != null && qe.getMaximumMergeSize() > 0 ) {
                    // we arbitrarily decide to pause for a bit to give a chance
                    // for other requests to arrive; its means additional latency
                    // but it may provide additional benefit
                    if ( this.bQueue.size() < (qe.getMaximumMergeSize() / 2) && batchPauseWaitTimeMS > 0 ) {
                        // Sleeps while still holding the permit, and only when fewer than half the
                        // merge limit are queued: with a limit of 10, 3 waiting entries cause the
                        // sleep and 6 do not; a limit of 1 gives 1 / 2 = 0, so it never pauses.
                        Thread.sleep( batchPauseWaitTimeMS );
                    }
                    // Moves up to the merge limit of queued entries into the taken entry's merged
                    // list, which the consumer then executes as one batch.
                    this.bQueue.drainTo( qe.mergedRequests, qe.getMaximumMergeSize() );
                }
            }
        }
        catch ( InterruptedException ie ) {
            // An entry taken before an interrupted sleep is still returned, without further
            // merging.
            logger.error( getClass().getName() + " interrupted", ie );
        }
        finally {
            if ( hasSem ) {
                this.semaphore.release( 1 );
            }
            // Publishes the pending size whether or not an entry was taken.
            recordPCHMeters( this.bQueue.size() );
        }
        return qe;
    }

    public AsyncQueueConsumer getConsumer()
    {
        if ( this.reportingWallTime == null ) {
            this.reportingWallTime = new PerformanceTimer( true );
        }
        AsyncQueueConsumer consumer = new AsyncQueueConsumer( this.pchName, this, this.idleTimeSeconds );
        synchronized ( this.consumers ) {
            this.consumers.add( consumer );
        }
        return consumer;
    }

    /**
     * When the only consumer has ended, nextCheckTime is reset so the following reportStats runs
     * regardless of the interval. Ended or stopping consumers are then removed, and if more than
     * maximumWorkers remain, release is called on the first one, once per call.
     */
    public synchronized void reclaimConsumers()
    {
        if ( this.consumers.size() == 1 ) {
            if ( this.consumers.get( 0 ).hasEnded() ) {
                this.nextCheckTime = -1;
                reportStats();
            }
        }
        synchronized ( this.consumers ) {
            Iterator<AsyncQueueConsumer> iterator = this.consumers.iterator();
            while ( iterator.hasNext() ) {
                AsyncQueueConsumer consumer = iterator.next();
                if ( consumer.hasEnded() || consumer.shouldStop() ) {
                    iterator.remove();
                }
            }
            if ( this.consumers.size() > 0 ) {
                if ( this.consumers.size() > this.maximumWorkers ) {
                    this.consumers.get( 0 ).release();
                }
            }
        }
    }

    long nextCheckTime = -1;
    /**
     * Minimum time between reportStats runs: 600000 ms, ten minutes, by default.
     */
    private static final long asyncQueueCheckIntervalMS = ConfigValueLookup.getValueAsInt( "com.fentanix.cbr.asyncQueueCheckIntervalMS",
                                                                                           10 * 60 * 1000 );

    /**
     * Runs only when nextCheckTime is unset (below 1) or has passed, and then schedules the next
     * run one interval ahead; other calls return at once.
     */
    public synchronized void reportStats()
    {
        if ( nextCheckTime < 1 || nextCheckTime < System.currentTimeMillis() ) {
            nextCheckTime = System.currentTimeMillis() + asyncQueueCheckIntervalMS;
        }
        else {
            return;
        }

        int totalInProgressEntries = 0;
        int totalExecutingThreads = 0;
        int totalIdleThreads = 0;
        int totalProcessedRequests = 0;
        long totalProcessingDuration = 0L;
        int numberOfExecutions = 0;
        synchronized ( this.consumers ) {
            Iterator<AsyncQueueConsumer> iterator = this.consumers.iterator();
            while ( iterator.hasNext() ) {
                AsyncQueueConsumer consumer = iterator.next();
                AtomicReference<Integer> inprogress = new AtomicReference<Integer>();
                AtomicReference<Integer> processedRequests = new AtomicReference<Integer>();
                AtomicReference<Long> processingDurMS = new AtomicReference<Long>();
                AtomicReference<Integer> numExecutions = new AtomicReference<Integer>();
                // getStats also zeroes the consumer's interval counters, so each report covers
                // only the time since the previous one.
                consumer.getStats( inprogress, numExecutions, processedRequests, processingDurMS );
                // A consumer with entries in progress counts as executing, any other as idle.
                if ( inprogress.get() > 0 ) {
                    totalExecutingThreads++;
                }
                else {
                    totalIdleThreads++;
                }
                numberOfExecutions += numExecutions.get();
                totalInProgressEntries += inprogress.get();
                totalProcessedRequests += processedRequests.get();
                totalProcessingDuration += processingDurMS.get();
            }
        }

        int ratePerSecond = 0;
        long wallTimeDurMS = this.reportingWallTime != null ? (long) this.reportingWallTime.getElapsedTime( true ) : 0L;
        if ( wallTimeDurMS >= 1000L ) {
            // Uses whole seconds: 1200 requests over 65400 ms gives 1200 / 65 = 18, and under one
            // second the rate stays 0.
            ratePerSecond = totalProcessedRequests / (int) (wallTimeDurMS / 1000L);
        }
        this.reportingWallTime = new PerformanceTimer( true );
        if ( logger.isSummaryTraceEnabled() ) {
            // if all executions were equal to the processed entries, no merging
            // occurred
            if ( numberOfExecutions == totalProcessedRequests ) {
                logger.traceSummary( new StringBuilder().append( "Queue " ).append( this.debugName )
                                                        .append( " numExecutingThreads " ).append( totalExecutingThreads )
                                                        .append( " numIdleThreads " ).append( totalIdleThreads )
                                                        .append( " numPendingEntries " ).append( this.bQueue.size() )
                                                        .append( " numInProgressEntries " ).append( totalInProgressEntries )
                                                        .append( " numProcessedEntries " ).append( totalProcessedRequests )
                                                        .append( " averageExecutionTimePerEntry " )
                                                        .append( totalProcessedRequests > 0 ? totalProcessingDuration
                                                                / totalProcessedRequests : 0L )
                                                        .append( " ms" )
                                                        .append( " entriesProcessedPerSecond " )
                                                        .append( ratePerSecond )
                                                        .append( " measurementWallTime " )
                                                        .append( wallTimeDurMS )
                                                        .append( " ms" ).toString() );
            }
            else {
                // Merging happened, so the batch count and average batch size are added: 50
                // requests over 20 executions gives 50 / 20 = 2.
                logger.traceSummary( new StringBuilder().append( "Queue " ).append( this.debugName )
                                                        .append( " numExecutingThreads " ).append( totalExecutingThreads )
                                                        .append( " numIdleThreads " ).append( totalIdleThreads )
                                                        .append( " numPendingEntries " ).append( this.bQueue.size() )
                                                        .append( " numberOfBatches " ).append( numberOfExecutions )
                                                        .append( " averageBatchSize " )
                                                        .append( numberOfExecutions > 0 ? totalProcessedRequests
                                                                / numberOfExecutions : 0 )
                                                        .append( " numInProgressEntries " ).append( totalInProgressEntries )
                                                        .append( " numProcessedEntries " ).append( totalProcessedRequests )
                                                        .append( " averageExecutionTimePerEntry " )
                                                        .append( totalProcessedRequests > 0 ? totalProcessingDuration
                                                                / totalProcessedRequests : 0L )
                                                        .append( " ms" )
                                                        .append( " entriesProcessedPerSecond " )
                                                        .append( ratePerSecond )
                                                        .append( " measurementWallTime " )
                                                        .append( wallTimeDurMS )
                                                        .append( " ms" ).toString() );
            }
        }

    }

    /**
     * Gauge of entries waiting in the queue, set only while PCH is running and the meter is found.
     */
    private void recordPCHMeters( int numInQueue )
    {
        if ( PCH.isRunning ) {
            this.inQueueMeter = PCH.lookupMeterByServer( "CSS", this.pchName, "Pending In Queue" );
            if ( this.inQueueMeter != null ) {
                this.inQueueMeter.setValue( numInQueue );
            }
        }
        if ( logger.isDetailTraceEnabled() ) {
            logger.traceDetail( "Queue " + this.pchName + " setting number in queue to " + numInQueue );
        }
    }

}
