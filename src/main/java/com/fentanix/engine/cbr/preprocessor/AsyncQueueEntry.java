package com.fentanix.engine.cbr.preprocessor;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.apiimpl.smm.PerformanceTimer;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.context.DomainContext;
import com.fentanix.engine.util.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.CountDownLatch;

/**
 * Base class for one unit of queued work. It captures the creating thread's DomainContext, and the
 * consumer runs executeWork under that context. Subclasses must also process any entries placed in
 * mergedRequests.
 */
public abstract class AsyncQueueEntry
{
    protected static final Logger logger = Logger.getLogger( AsyncQueueEntry.class,
                                                             SubSystem.CBR );

    private DomainContext ctx;
    private CountDownLatch latch;
    private EngineRuntimeException exception;
    /**
     * Filled by AsyncQueueManager.getWork through drainTo. Its size plus one is the execution
     * size.
     */
    ArrayList<AsyncQueueEntry> mergedRequests = new ArrayList<AsyncQueueEntry>();

    public AsyncQueueEntry()
    {
        this.ctx = DomainContext.getCurrent();
    }

    /**
     * If a derived class wants the subsystem to combine this request with others having the same requirements
     * they should return a non-zero batch size. The queue processor will then check how many additional queue entries
     * are available (the queue processor might optionally wait a small amount of time for additional entries to
     * appear)
     * 
     * @return The maximum number of additional entries that can be processed along with this entry.
     */
    public int getMaximumMergeSize()
    {
        return 0;
    }

    /**
     * Returns the entries that have been merged to be processed along with this entry. It is the responsibility of the
     * request instance to process the merged entries in executeWork(). If the instance does not the requests
     * will be complete and the callers may have false positives.
     * 
     * @return The set of entries that were merged by the queuing mechanism.
     */
    public ArrayList<AsyncQueueEntry> getMergedRequests()
    {
        return this.mergedRequests;
    }

    /**
     * Convenience method to tell how many entries have been merged.
     * 
     * @return The number of requests that have been merged
     */
    public int getMergedRequestsCount()
    {
        return this.mergedRequests != null ? this.mergedRequests.size() : 0;
    }

    abstract public void executeWork();

    void setLatch( CountDownLatch latch )
    {
        this.latch = latch;
    }

    public DomainContext getDomainContext()
    {
        return this.ctx;
    }

    /**
     * Counts down this entry's latch and then, recursively, those of its merged entries. Entries
     * sharing one latch each count it down once.
     */
    public void countDownLatch()
    {
        if ( this.latch != null ) {
            this.latch.countDown();
        }
        if ( this.mergedRequests != null ) {
            Iterator<AsyncQueueEntry> iter = this.mergedRequests.iterator();
            while ( iter.hasNext() ) {
                iter.next().countDownLatch();
            }
        }
    }

    /**
     * Passed on to merged entries so every waiter sees the same outcome.
     */
    public void setException( EngineRuntimeException ere )
    {
        this.exception = ere;
        if ( this.mergedRequests != null ) {
            Iterator<AsyncQueueEntry> iter = this.mergedRequests.iterator();
            while ( iter.hasNext() ) {
                iter.next().setException( ere );
            }
        }
    }

    public EngineRuntimeException getException()
    {
        return this.exception;
    }

    /**
     * Exceptions from executeWork are not caught here; the consumer handles them.
     */
    void execute()
    {
        if ( logger.isDetailTraceEnabled() ) {
            logger.traceDetail( getName() + ".execute() called" );
        }

        PerformanceTimer pt = new PerformanceTimer( true );
        executeWork();
        long elapsedTime = (long) pt.getElapsedTime( true );

        if ( logger.isModerateTraceEnabled() ) {
            // total is at least 1, so no division by zero. For example, 3 merged entries taking
            // 900 ms give total 4 and 225 ms per item.
            int total = this.mergedRequests.size() + 1;
            // zero is never expected
            long avgMSPerItem = (elapsedTime / total);
            logger.traceModerate( getName() + ".executeWork() call completed; duration " + elapsedTime
                    + " ms elements " + total + " avg-ms-per-item " + avgMSPerItem );
        }
    }

    public String getName()
    {
        return getClass().getSimpleName();
    }

}
