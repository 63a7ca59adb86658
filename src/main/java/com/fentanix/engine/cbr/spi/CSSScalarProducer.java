/*
 * Runs one scalar text search as a worker: execute asks the shared CSSSearchHandle for a SCALAR
 * search with the stored object id list and keeps the result in rsState. The worker takes the
 * elapsed time from the remaining time budget and records a timeout when the budget is used up.
 * Any failure is kept in exception instead of being thrown. Whatever the outcome, it sets hasEnded
 * and notifies the shared lock, so a thread waiting on that lock can wake and read the outcome.
 */
package com.fentanix.engine.cbr.spi;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.smm.PerformanceTimer;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.cbr.CBRSearchWorker;
import com.fentanix.engine.metadatacache.ObjectStoreCache;
import com.fentanix.engine.util.Logger;

import java.util.ArrayList;

public class CSSScalarProducer extends CBRSearchWorker
{
    private static Logger logger = Logger.getLogger(CSSScalarProducer.class, SubSystem.CBR);

    private ArrayList<Id> objectsToSearch = null;
    private CSSSearchHandle searchHandle = null;

    public CSSScalarProducer(CSSSearchHandle searchHandle,
                             TextSearchIndexData indexData,
                             ObjectStoreCache osc,
                             long timeRemaining,
                             ArrayList<Id> objectIDs,
                             Object lock)
    {
        super(osc, timeRemaining, indexData, lock);
        this.searchHandle = searchHandle;
        // Sets the superclass field from the index data, which is used in trace messages.
        this.indexationId = indexData.getIndexationId();
        this.objectsToSearch = objectIDs;
    }

    @Override
    protected void execute(Id id, String name)
    {
        try
        {
            PerformanceTimer startTime = new PerformanceTimer(true);
            // Records the running thread in me.
            me = Thread.currentThread();

            if (logger.isDetailTraceEnabled()) logger.traceDetail("Started scalar search thread for index id: " + indexationId);

            if (shouldStop())
            {
                // Stop was requested; skip the search
                if (logger.isDetailTraceEnabled()) logger.traceDetail("Exiting attempt to search the Text Search Server");
            }
            else
            {
                // The stored id list goes in as the last argument.
                rsState = searchHandle.executeSearch(CSSSearchHandle.SearchType.SCALAR, tsIndex, osc,
                        timeRemaining, false, null, 0, 0, 0, 0, objectsToSearch);

                long elapsedTime = (long)(startTime.getElapsedTime(true));
                // A negative reading is clamped to 0, so the time budget can never grow.
                if(elapsedTime < 0)
                {
                    elapsedTime = 0;
                }
                timeRemaining -= elapsedTime;
                // E.g. 5000 ms left and a 6000 ms search leaves -1000, so a timeout is recorded
                // even though rsState was set.
                if(timeRemaining <= 0)
                {
                    exception = new EngineRuntimeException(ExceptionCode.E_TRANSACTION_TIMEOUT);
                }
            }
        }
        catch (Throwable t)
        {
            // Throwable is kept rather than rethrown, so the waiting thread can inspect it.
            exception = t;
        }
        finally
        {
            // Set before the notify below, so a woken waiter that checks it finds true.
            hasEnded = true;
            synchronized (lock)
            {
                if (logger.isDetailTraceEnabled()) logger.traceDetail("Scalar search thread for index id: " + indexationId + " has ended.");
                // notify wakes at most one thread waiting on the lock.
                lock.notify();
            }
        }
    }

    @Override
    protected Logger getLogger()
    {
        return logger;
    }
}
