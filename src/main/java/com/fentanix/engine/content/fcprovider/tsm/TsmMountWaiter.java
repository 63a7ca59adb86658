/*
 * Runs a blocking TSM call sequence (begin-get-data alone, or begin-get-data followed by
 * get-object) on a background worker task, and polls until the task finishes, the mount wait runs
 * out or the server is shutting down. The task writes its outcome into this waiter's status,
 * return code and exception fields through setFinished, or through interrupt when the wait gives
 * up. runTsmMountWaiterTask then returns that status. The gaps between polls follow the configured
 * or default intervals and repeat the last one once they run out.
 */
package com.fentanix.engine.content.fcprovider.tsm;

import com.ibm.tsm.DataBlk;
import com.ibm.tsm.ObjID;
import com.ibm.tsm.TsmJavaApi;
import com.ibm.tsm.dsmGetList;

/**
 * Class that manages threads that perform the mounting for and/or reading from tape.
 *
 */

public class TsmMountWaiter {

    private static final com.fentanix.engine.util.Logger logger = com.fentanix.engine.util.Logger.getLogger(TsmMountWaiter.class, com.fentanix.apiimpl.util.SubSystem.FixedContentProvider);
    
    /**
     * Poll waits in ms: 100, 1000 and 3000 for the first three polls, then 5000 for every poll
     * after that.
     */
    static final long[] DEFAULT_POLLING_INTERVALS = { 100L, 1000L, 3000L, 5000L };
    
    /**
     * Written by the task when it finishes or is timed out, and read by the calling thread after
     * polling ends; status starts as UNKNOWN.
     */
    private short tsmRC = -1;
    private Throwable lastException = null;
    private TsmMountWaiterStatus status = TsmMountWaiterStatus.UNKNOWN;
    
    private boolean DEV_MODE = false;

    public TsmMountWaiter() {
        DEV_MODE = com.fentanix.apiimpl.util.ConfigValueLookup.getValueAsBoolean("Content.TSM.DEVMODE", false);
        if (DEV_MODE) {
            logger.warn("TsmMountWaiter running in DEV Testing mode.");
        }
    }

    
    /**
     * mountWait is in ms; zero or a negative value means no time limit, so only completion,
     * shutdown or an interrupt ends the wait.
     */
    public TsmMountWaiterStatus beginGetData(TsmJavaApi tsmsdk, int tsmHandle, long mountWait, dsmGetList objList, String name)
    {
        TsmMountWaiterTask mountWaiterTask = 
            new TsmMountWaiterBeginGetDataTask(this, tsmsdk, tsmHandle, objList);

        return runTsmMountWaiterTask(mountWaiterTask, mountWait, name);
    }

    /**
     * doc is passed through so the task can record on it whether a get-data session is currently
     * open.
     */
    public TsmMountWaiterStatus getObj(TsmDocument doc,
                                       TsmJavaApi tsmsdk,
                                       int tsmHandle,
                                       long mountWait,
                                       dsmGetList objList,
                                       ObjID[] id,
                                       DataBlk db,
                                       String name)
    {
        TsmMountWaiterTask mountWaiterTask = 
            new TsmMountWaiterGetObjTask(this, doc, tsmsdk, tsmHandle, objList, id, db);

        return runTsmMountWaiterTask(mountWaiterTask, mountWait, name);
    }
    
    /**
     * The loop exits in one of two ways: the task finished on its own (OK or FAILED), or interrupt
     * marked it TIMEDOUT, so the status returned is one of those three. The timeout is checked
     * only between waits, so the wait can overrun. With the defaults and mountWait 10000, the
     * polls wait 100, 1000, 3000 and 5000 ms; at about 9100 ms the check still passes, another
     * 5000 ms wait follows, and the interrupt comes at about 14100 ms.
     */
    private TsmMountWaiterStatus runTsmMountWaiterTask(TsmMountWaiterTask mountWaiterTask, long mountWait, String name)
    {
        com.fentanix.engine.tasks.TaskManager.runTask(mountWaiterTask, null, name);

        long[] pollingIntervals = getPollingIntervals();

        int numAttempts = 0;
        long startTime = System.currentTimeMillis();
        long now = startTime;
    
        logger.traceDetail("TsmMountWaiter: Will wait " + mountWait + "(ms) for tape to be mounted for document " + name);

        while (!mountWaiterTask.isFinished())
        {
            // Check if we've timed out
            if (((mountWait > 0) && ((now - startTime) > mountWait)) ||
                (com.fentanix.engine.init.StartupUtility.isShuttingDown()))
            {
                // The task is not finished and we've timed out, so interrupt the thread
                mountWaiterTask.interrupt();
                break;
            }
            
            // Determine how long to wait
            long interval = pollingIntervals[pollingIntervals.length - 1];
            // Attempt n uses interval n while one exists, so a longer list delays the switch to
            // the last value.
            if (numAttempts < pollingIntervals.length)
                interval = pollingIntervals[numAttempts];
            numAttempts++;
            
            logger.traceDetail("Waiting " + interval + "(ms) for tape to be mounted for document " + name + "; attempt=" + numAttempts);

            // Wait "interval" ms to finish
            try
            {
                // isFinished is rechecked under the task's monitor, which the task also holds for
                // notifyAll, so a finish just before the wait cannot be missed. Math.max keeps a
                // configured 0 from becoming wait(0), which would wait with no limit.
                synchronized (mountWaiterTask)
                {
                    if (!mountWaiterTask.isFinished())
                    {
                        mountWaiterTask.wait(Math.max(interval, 1));
                    }
                }
            }
            catch (InterruptedException e)
            {
                // Stop waiting, interrupt the task and keep the interrupt status for the caller
                logger.traceDetail("TsmMountWaiter: got interrupt for document " + name);
                // The task is marked TIMEDOUT and its worker thread interrupted; re-setting this
                // thread's flag lets the caller see the interrupt too.
                mountWaiterTask.interrupt();
                Thread.currentThread().interrupt();
                break;
            }

            // Update current time
            now = System.currentTimeMillis();
        }
        
        return getStatus();
    }

    /**
     * Reads the setting on every call. For example, "200,2000" gives 200 ms and then 2000 ms for
     * every later poll. Any entry that is not a plain long fails the parse and falls back to the
     * defaults; this covers an empty string, an entry with spaces such as " 2000", and any
     * negative value.
     */
    private static long[] getPollingIntervals()
    {
        // Start with defaults
        long[] pollingIntervals = DEFAULT_POLLING_INTERVALS;
        
        String configuredIntervals = com.fentanix.apiimpl.util.ConfigValueLookup.getValue("Content.ssi.CSMPollingIntervals", null);
        
        if (configuredIntervals != null)
        {
            // Validate the configured polling intervals.
            // The configuration is a comma-separated list of numbers.
            // We will use this value only if we can parse the configure parameter into a long[].
            String[] intervals = configuredIntervals.split(",");
            if (intervals != null)
            {
                boolean invalidConfig = false;
                int i=0;
                try
                {
                    // The default array is replaced before parsing, so a failure part way through
                    // must restore it, which the invalidConfig branch does.
                    pollingIntervals = new long[intervals.length];
    
                    for (i = 0; i < intervals.length; i++)
                    {
                        pollingIntervals[i] = Long.parseLong(intervals[i]);
    
                        // Negative values not allowed
                        if (pollingIntervals[i] < 0)
                        {
                            logger.traceDetail("getPollingIntervals: polling interval [" + i + "] has invalid value: " + pollingIntervals[i]);
                            invalidConfig = true;
                            break;
                        }
                    }
                }
                catch (Exception e)
                {
                    logger.traceDetail("getPollingIntervals: polling interval [" + i + "] has invalid value. " + e);
                    invalidConfig = true;
                }
                
                // If the config was invalid, use defaults
                if (invalidConfig)
                {
                    pollingIntervals = DEFAULT_POLLING_INTERVALS;
                }
                else
                {
                    logger.traceDetail("Using configured polling interval: " + configuredIntervals);
                }            
            }
        }
        
        return pollingIntervals;             
    }
    
    
    /**
     * Synchronized because the return code is set on the worker thread and read on the polling
     * thread.
     */
    synchronized short getTsmRC() {
        return tsmRC;
    }
    
    synchronized void setTsmRC(short val) {
        tsmRC = val;
    }
        

    Throwable getLastException() {
        return lastException;
    }
    
    void setLastException(Throwable lastException) {
        this.lastException = lastException;
    }
    

    TsmMountWaiterStatus getStatus() {
        return status;
    }

    void setStatus(TsmMountWaiterStatus status) {
        this.status = status;
    }
}
