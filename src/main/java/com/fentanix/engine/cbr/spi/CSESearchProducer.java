package com.fentanix.engine.cbr.spi;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.smm.PerformanceTimer;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.cbr.CBRSearchWorker;
import com.fentanix.engine.metadatacache.ObjectStoreCache;
import com.fentanix.engine.util.Logger;

/**
 * Defines the functionality of an object designed to search a single CSS index that is associated 
 * with the current object store.  This driver expects to be run on a separate threads and multiple instances 
 * of the driver to be run simultaneously.
 *     
 */
public class CSESearchProducer extends CBRSearchWorker
{
    /**
     * Cached logger.
     */
    private static Logger logger = Logger.getLogger(CSESearchProducer.class,
            SubSystem.CBR);

    /** Return data about the search stream */
    private CSSSearchHandle searchHandle = null;

    /** Determines if an enumeration can be run against the search results */
    private boolean continuable = false;

    /** Is this search being continued from another search */
    private String continueFrom = null;

    /** The maximum number of rows to be allowed to return per index **/
    private int rowLimit = 0;

    /**
     * Protected constructor.
     * @param searchHandle          The search handle to use
     * @param continuable           If true, then return a handle
     * @param continueFrom          Do we have a handle we must continue from
     * @param indexData             The metadata of the index to search
     * @param osc                   A reference to the hosting objects data
     * @param timeRemaining         The maximum amount of time remaining to allow against the transaction
     * @param rowLimit              The maximum number of rows to be returned 
     * @param lock                  A synchronization object to use in a normal context
     */
    protected CSESearchProducer(CSSSearchHandle searchHandle, boolean continuable, String continueFrom,
            TextSearchIndexData indexData, ObjectStoreCache osc,
            long timeRemaining, int rowLimit, Object lock)
    {
        super (osc, timeRemaining, indexData, lock);
        this.searchHandle = searchHandle;
        this.continuable = continuable;
        this.continueFrom = continueFrom;
        this.indexationId = indexData.getIndexationId();
        this.rowLimit = rowLimit;
    }

    /**
     * Abstract method implementation
     * Logic to execute a normal search
     */
    protected void execute(Id ownerId, String comment)
    {
        try
        {
            PerformanceTimer startTime = new PerformanceTimer(true);
            // Records the thread running this search in the inherited field, before any early
            // return.
            me = Thread.currentThread();
            
            if (logger.isDetailTraceEnabled())
            {
                logger.traceDetail("Started search thread for index id: " + indexationId);
            }

            // Returning here still passes through the finally block, so the worker is marked ended
            // and the waiter is notified even though no search ran.
            if (shouldStop())
            {
                if (logger.isDetailTraceEnabled())
                {
                    logger.traceDetail("Exiting attempt to search the Text Search Server");
                }

                return;
            }

            rsState = searchHandle.executeSearch(
                        CSSSearchHandle.SearchType.NORMAL, 
                        tsIndex, osc, timeRemaining, continuable, continueFrom, rowLimit, 0, 0, 0, null);

            long elapsedTime = (long)startTime.getElapsedTime(true);
            
            // Negative elapsed times are clamped to zero so that subtracting them can never add
            // time to the budget.
            if (elapsedTime < 0)
            {
                elapsedTime = 0;
            }

            timeRemaining -= elapsedTime;

            // The timeout is recorded as the worker's exception rather than thrown, so the polling
            // thread sees it the same way as any other failure, even though a result state was
            // obtained.
            if (timeRemaining <= 0)
            {
                exception = new EngineRuntimeException(ExceptionCode.E_TRANSACTION_TIMEOUT);
            }
        }
        catch (Throwable t)
        {
            // Every failure, including errors, is kept for the thread that collects results
            // instead of being lost on this worker thread.
            exception = t;
        }
        finally
        {
            // Set before notifying, so a waiter woken by the notify below already sees this worker
            // as ended.
            hasEnded = true;

            synchronized(lock)
            {
                if (logger.isDetailTraceEnabled())
                {
                    logger.traceDetail("Search thread for index id: " + indexationId + " has ended.");
                }
                // The lock is shared by all workers of one search. Each worker notifies exactly
                // once, when it ends.
                lock.notify();
            }
        }
    }

    /** 
     * Abstract method implementation
     * @see CBRSearchWorker#getLogger()
     */
    protected Logger getLogger()
    {
        return logger;
    }
}
