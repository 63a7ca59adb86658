/*
 * Base for background tasks that run one TSM call sequence on a worker thread while a
 * TsmMountWaiter polls them. execute records its thread, runs executeTsmApi, and reports OK if
 * that returns (whatever the code) or FAILED if it throws. Only the first setFinished call takes
 * effect, whether it comes from the worker or from interrupt on the waiting thread. A worker that
 * loses that race after an OK run undoes its TSM work with cleanupTsmApi. Threads waiting on the
 * task's monitor are woken with notifyAll once it is finished.
 */
package com.fentanix.engine.content.fcprovider.tsm;

import com.fentanix.api.util.Id;

abstract class TsmMountWaiterTask extends com.fentanix.engine.tasks.WorkerBackgroundTask {
    private static final com.fentanix.engine.util.Logger logger = com.fentanix.engine.util.Logger
            .getLogger(TsmMountWaiterTask.class, com.fentanix.apiimpl.util.SubSystem.FixedContentProvider);

    protected boolean DEV_MODE = false;
    /**
     * No code here sets it back to false, so a task reports finished only once.
     */
    protected volatile boolean finished = false;
    protected TsmMountWaiter mountWaiter = null;
    protected String name = null;
    /**
     * Set under the lock so interrupt sees it; if interrupt comes before execute starts, only the
     * finished state is recorded.
     */
    private Thread workerThread = null;

    TsmMountWaiterTask(TsmMountWaiter mountWaiter) {
        this.mountWaiter = mountWaiter;
        DEV_MODE = com.fentanix.apiimpl.util.ConfigValueLookup.getValueAsBoolean("Content.TSM.DEVMODE", false);
        if (DEV_MODE) {
            logger.warn("TsmMountWaiterTask running in DEV Testing mode.");
        }
    }
    
    /**
     * This is the actual Task we execute in the Worker thread.
     */
    @Override
    protected void execute(Id id, String name) {
        synchronized (this) {
            this.name = name;
            this.workerThread = Thread.currentThread();
        }

        short rc = -1;
        TsmMountWaiterStatus status = TsmMountWaiterStatus.UNKNOWN;
        Throwable lastEx = null;

        // Note: this code may be blocked inside the TSM API for a long time...

        try {
            // The configured delay imitates a slow mount; an interrupt during this sleep ends up
            // in the catch as FAILED.
            if (DEV_MODE) {
                long mountDelay = com.fentanix.apiimpl.util.ConfigValueLookup.getValueAsLong("Content.TSM.MountDelay", 0L);
                logger.traceDetail("TsmMountWaiter: DEV_MODE delay=" + mountDelay);
                Thread.sleep(mountDelay);
            }

            // The return code is not checked here: OK only means the call returned without
            // throwing.
            rc = executeTsmApi();

            status = TsmMountWaiterStatus.OK;
        } catch (Throwable e) {
            status = TsmMountWaiterStatus.FAILED;
            lastEx = e;
        }

        // If this thread is being ignored by the caller, just log that this
        // thread got as far as it did.
        if (logger.isDetailTraceEnabled()) {
            logger.traceDetail("Thread ending for doc [" + name + "].  Status [" + status + "]; RC [" + rc + "]; Last Exception=" + lastEx);
        }

        // A false result means interrupt already recorded TIMEDOUT, so this run's outcome is
        // dropped; cleanup runs only if the TSM calls returned normally, and any error it raises
        // is only traced.
        if (!setFinished(status, rc, lastEx)) {
            try {
                if (status.equals(TsmMountWaiterStatus.OK)) {
                    cleanupTsmApi();
                }
            } catch (Throwable e) {
                logger.traceDetail("TsmMountWaiter: tried to clean up after timeout resulted in exception: " + e);
            }
        }

        // If we're finished, notify waiters that we finished
        synchronized (this) {
            // Wakes the polling loop in TsmMountWaiter, which waits on this task's monitor.
            if (finished) {
                notifyAll();
            }
        }
    }

    protected abstract short executeTsmApi();

    protected abstract void cleanupTsmApi();

    @Override
    protected com.fentanix.engine.util.Logger getLogger() {
        return logger;
    }

    @Override
    protected String getName(Id id, String name) {
        // name must be non-null; the default locale is used for upper-casing.
        return "TsmMountWaiterTask_" + name.toUpperCase(java.util.Locale.getDefault());
    }

    synchronized boolean isFinished() {
        return finished;
    }

    /**
     * Copies the outcome into the waiter and returns true only for the first caller; later callers
     * leave the recorded outcome as it is and get false.
     */
    synchronized boolean setFinished(TsmMountWaiterStatus status, short rc, Throwable ex) {
        if (!finished) {
            logger.traceDetail("TsmMountWaiter setting finished state for doc [" + name + "].  Finished results: Status [" + status + "]; RC [" + rc
                    + "]; Last Exception=" + ex);

            this.mountWaiter.setStatus(status);
            this.mountWaiter.setTsmRC(rc);
            this.mountWaiter.setLastException(ex);
            finished = true;
            return true;
        } else {
            if (logger.isDetailTraceEnabled()) {
                logger.traceDetail("TsmMountWaiter already finished for doc [" + name + "].  Finished results: Status [" + this.mountWaiter.getStatus() + "]; RC ["
                        + this.mountWaiter.getTsmRC() + "]; Last Exception=" + this.mountWaiter.getLastException());
            }
        }
        return false;
    }

    /**
     * Interrupt this Task's Thread
     */
    synchronized void interrupt() {
        if (!isFinished()) {
            logger.traceDetail("Interrupting TsmMountWaiter Thread [" + Thread.currentThread().getName() + "]");
            setFinished(TsmMountWaiterStatus.TIMEDOUT, (short)-1, null);
            if (workerThread != null) {
                workerThread.interrupt();
            }
        }
    }

    @Override
    protected void finalize() {
        // Only traces that the task is being collected; it releases nothing.
        if (logger.isDetailTraceEnabled()) {
            logger.traceDetail(new StringBuilder().append("TsmMountWaiter Thread [").append(Thread.currentThread().getName()).append("]")
                    .append(" for doc [").append(this.name).append("]").append(" being GC'd").toString());
        }
    }
}
