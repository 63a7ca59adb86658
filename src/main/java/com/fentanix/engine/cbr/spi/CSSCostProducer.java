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
 * Defines the functionality of an object designed to run a cost estimation search against a single CSS index 
 * that is associated with the current object store.  This driver expects to be run on a separate threads and 
 * multiple instances of the driver to be run simultaneously.
 *     
 */
public class CSSCostProducer extends CBRSearchWorker
{
    /**
     * The logger for all query activities executed by this class
     */
    private static Logger logger = Logger.getLogger(CSSCostProducer.class,
            SubSystem.CBR);
    /**
     * Supplies the scaled threshold and accuracy-range calculations for each index.
     */
    CSEQueryForSPI engineQuery;

    /** Return data about the search stream */
    CSSSearchHandle searchHandle = null;

    /** The maximum number of hits to 'stop' on while executing a cost search */
    int stopLimit = 0;

    /**
     * Create a new object ready to execute
     * @param engineQuery      The hosting query object
     * @param searchHandle     The search string information
     * @param stopLimit        The count of stopLimit, used in the estimation procedure
     * @param indexData        The target index meta-information
     * @param osc              THe metadata cache
     * @param timeRemaining    The remaining time this thread will allow before canceling execution
     * @param lock             The monitor object to wait on for completion
     */
    public CSSCostProducer(CSEQueryForSPI engineQuery, CSSSearchHandle searchHandle, int stopLimit, TextSearchIndexData indexData, ObjectStoreCache osc, long timeRemaining, Object lock)
    {
        super (osc, timeRemaining, indexData, lock);
        this.engineQuery = engineQuery;
        this.searchHandle = searchHandle;
        this.stopLimit = stopLimit;
        this.indexationId = indexData.getIndexationId();
    }

    /**
     * Abstract method implementation
     * Logic to execute a cost estimation search
     */
    protected void execute(Id ownerId, String comment)
    {
        try
        {
            PerformanceTimer startTime = new PerformanceTimer(true);
            // Records the thread running this estimation in the inherited field, before any early
            // return.
            me = Thread.currentThread();
            
            if (logger.isDetailTraceEnabled())
            {
                logger.traceDetail("Started cost estimation thread for index id: " + indexationId);
            }

            // Returning here still runs the finally block, so the worker is marked ended and the
            // waiter is notified.
            if (shouldStop())
            {
                if (logger.isDetailTraceEnabled())
                {
                    logger.traceDetail("Exiting attempt to search the Text Search Server");
                }

                return;
            }

            long threshold = engineQuery.calculateScaledThreshold(tsIndex);
            long aRange = engineQuery.calculateAccuracyRange(threshold, tsIndex.getIndexedObjectCount(), false);
            // Clamped to fit an int. For example, a range of 3,000,000,000 becomes 2,147,483,647.
            int accuracyRange = (aRange > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) aRange);

            // stopLimit is read only here, so setStopLimit must be called before execution begins
            // to have any effect.
            rsState = searchHandle.executeSearch(
                        CSSSearchHandle.SearchType.COST, 
                        tsIndex, osc, timeRemaining, false, null, 0, stopLimit, threshold, accuracyRange, null);

            long elapsedTime = (long)startTime.getElapsedTime(true);
            
            // Clamped so that a negative reading cannot add time to the budget.
            if (elapsedTime < 0)
            {
                elapsedTime = 0;
            }

            timeRemaining -= elapsedTime;

            // The timeout is stored as the worker's exception, for the collecting thread to act
            // on.
            if (timeRemaining <= 0)
            {
                exception = new EngineRuntimeException(ExceptionCode.E_TRANSACTION_TIMEOUT);
            }
        }
        catch (Throwable t)
        {
            // Every failure is kept for the collecting thread instead of being lost on this one.
            exception = t;
        }
        finally
        {
            // Set before the notify, so a woken waiter already sees this worker as ended.
            hasEnded = true;

            synchronized(lock)
            {
                if (logger.isDetailTraceEnabled())
                {
                    logger.traceDetail("Cost estimation thread for index id: " + indexationId + " has ended.");
                }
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

    /**
     * Sets the maximum number of hits to stop on during the cost search.
     * @param aStopLimit
     */
    protected void setStopLimit(int aStopLimit)
    {
        stopLimit = aStopLimit;
    }
}
