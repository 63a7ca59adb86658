package com.fentanix.engine.content.cache;

import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.tasks.TaskManager;
import com.fentanix.engine.tasks.WorkerBackgroundTask;
import com.fentanix.engine.util.Logger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;

/**
 * <P>
 * Timer-related methods for the content cache are isolated here.
 * </P>
 */
class CacheTimer {
    private static final Logger logger = Logger.getLogger(CacheTimer.class, SubSystem.ContentCache);

    /*
     * Counter used to give each of the timer background tasks a unique name.
     */

    private static volatile byte bkgTaskCounter = 0;

    /**
     * Static, so startup or shutdown on any instance changes it for every instance.
     */
    private static volatile boolean started = false;

    /**
     * Kept sorted by nextTime, earliest first, and only touched while holding this monitor.
     */
    private LinkedList timerTasks = new LinkedList();
    private int maxBackgroundTasks;
    private HashSet backgroundTasks = new HashSet();
    /**
     * True while one background thread waits for the earliest task. At most one thread waits at a
     * time; the others exit.
     */
    private volatile boolean taskWaiting;

    private CacheTimer() {}

    /**
     * At least one background thread must be allowed, or no task could ever run.
     */
    CacheTimer(int maxBackgroundTasks) {
        if (maxBackgroundTasks < 1)
            throw new IllegalArgumentException();
        this.maxBackgroundTasks = maxBackgroundTasks;
    }

    synchronized void startup() {
        started = true;
    }

    boolean isStarted() {
        return started;
    }

    /**
     * Tasks are released and collected under the lock, but their ends are awaited outside it. A
     * thread in executeTimer needs this monitor to return from wait, so waiting while holding it
     * would block.
     */
    void shutdown() {
        ArrayList curTasks = new ArrayList();
        synchronized (this) {
            Iterator it = backgroundTasks.iterator();
            while (it.hasNext()) {
                TimerBackgroundTask bkgTask = (TimerBackgroundTask) it.next();
                bkgTask.release();
                curTasks.add(bkgTask);
            }
            backgroundTasks.clear();
            clearAllTimerTasks();
            started = false;
        }
        for (int i = 0; i < curTasks.size(); i++) {
            TimerBackgroundTask bkgTask = (TimerBackgroundTask) curTasks.get(i);
            bkgTask.waitForThreadEnded();
        }
    }

    private void clearAllTimerTasks() {
        Iterator it = timerTasks.iterator();
        while (it.hasNext()) {
            TimerTask t = (TimerTask) it.next();
            t.cancel();
        }
        timerTasks.clear();
    }

    /*
     * This method returns as soon as the task has been scheduled.  It assumes
     * that the task's reschedule() method has not yet been called.
     */
    synchronized boolean schedule(TimerTask tt, long delay) {
        // First check if this task even got canceled...
        if (tt.canceled || !started) {
            // Can't schedule!!
            return false;
        }

        // With a waiter present or the thread limit reached, notify wakes the waiter to recheck
        // the list head. Otherwise a new thread is started. If none can start and none exist,
        // every scheduled task is canceled because nothing could run it, and false is returned.
        if (!scheduleTask(tt, delay))
            return false;

        boolean success = false;
        if (taskWaiting || (backgroundTasks.size() >= maxBackgroundTasks)) {
            notify();
            success = true;
        } else {
            success = startBackgroundTask();
            if (!success && (backgroundTasks.size() == 0)) {
                // Cancel all others, we were scheduled successfully but there's
                // no way we can run.
                if (logger.isWarnEnabled() && (timerTasks.size() != 1)) {
                    logger.warn(
                            "Could not allocate a background thread but more than one timer task" +
                            " was already scheduled.  " +
                            timerTasks.size() + " timer tasks scheduled.");
                }
                clearAllTimerTasks();
            }
        }

        return success;
    }

    private boolean scheduleTask(TimerTask tt, long delay) {
        if (!started)
            return false;

        // Starting at time 1000 with delay 500 gives nextTime 1500. The task goes before the first
        // task due strictly later, so tasks due at the same time run in scheduling order.
        tt.nextTime = System.currentTimeMillis() + delay;
        // Insert it in the list in the appropriate spot.  We search from front...
        ListIterator tasksIt = timerTasks.listIterator();
        while (tasksIt.hasNext()) {
            TimerTask tt2 = (TimerTask) tasksIt.next();
            if (tt2.nextTime > tt.nextTime) {
                tasksIt.previous();
                break;
            }
        }
        tasksIt.add(tt);

        return true;
    }

    private boolean startBackgroundTask() {
        if (!started)
            return false;
        try {
            TimerBackgroundTask bkgTask = new TimerBackgroundTask();
            TaskManager.runTask(bkgTask, null, null);
            backgroundTasks.add(bkgTask);
        } catch (Throwable t) {
            logger.error("Problem allocating a new CacheTimer background task", t);
            return false;
        }
        return true;
    }

    private void removeBackgroundTask(TimerBackgroundTask bkgTask) {
        backgroundTasks.remove(bkgTask);
    }

    /**
     * Runs on a background task thread, executing due timer tasks until
     * none remain, another thread is already waiting, or the thread must stop.
     */
    private void executeTimer(TimerBackgroundTask bkgTask) {
        // The task runs outside the lock, so scheduling and other threads continue while it
        // executes.
        do {
            boolean runSucceeded = false;
            if (bkgTask.readyToRun != null) {
                try {
                    bkgTask.readyToRun.execute();
                    runSucceeded = true;
                } catch (Throwable t) {
                    logger.error("Problem running timer task", t);
                }
            }
            synchronized (this) {
                if (bkgTask.readyToRun != null) {
                    long reschedDelay = -1L;
                    if (logger.isDetailTraceEnabled() && bkgTask.readyToRun.isCanceled()) {
                        logger.traceDetail("Timer task was canceled, not rescheduling.");
                    }
                    // A task is rescheduled only if execute returned normally, reschedule was
                    // called and the task is not canceled. Both times are reset to -1 first, so
                    // isRescheduled is false before the next run.
                    if (runSucceeded && !bkgTask.readyToRun.isCanceled()) {
                        reschedDelay = bkgTask.readyToRun.reschedDelay;
                    }
                    bkgTask.readyToRun.nextTime = -1L;
                    bkgTask.readyToRun.reschedDelay = -1L;
                    if (reschedDelay >= 0L)
                        scheduleTask(bkgTask.readyToRun, reschedDelay);
                    bkgTask.readyToRun = null;
                }

                // Get out, if it's time...
                if (bkgTask.shouldStopTask()) {
                    logger.warn("Thread is being asked to stop, remainder timer tasks may not run when supposed to.");
                    removeBackgroundTask(bkgTask);
                    break;
                }
                if (timerTasks.isEmpty()) {
                    // Nothing to do!...  Have this thread go away...
                    removeBackgroundTask(bkgTask);
                    break;
                }
                TimerTask t = (TimerTask) timerTasks.getFirst();
                long timeout = t.nextTime - System.currentTimeMillis();
                // The due task leaves the list whether or not it runs; canceled tasks are simply
                // dropped.
                if (timeout <= 0L) {
                    timerTasks.removeFirst();
                    if (!t.isCanceled()) {
                        bkgTask.readyToRun = t;
                        // Time to schedule another background task if there are
                        // no other threads "available" and there is more that
                        // could be processed...
                        if (!taskWaiting && (backgroundTasks.size() < maxBackgroundTasks)) {
                            startBackgroundTask();
                        }
                    } else if (logger.isDetailTraceEnabled()) {
                        logger.traceDetail("Timer task was canceled, not running.");
                    }
                    continue;
                }
                // The timeout here is always positive, since due tasks were handled above. The
                // wait ends early on notify from schedule or notifyAll from releaseTimer.
                if (!taskWaiting) {
                    taskWaiting = true;
                    // Take care not to leave around any of our stuff if we might
                    // be doing this for a long time (while pool thread is in use)...
                    CallState.getCallContext().close();
                    try {
                        wait(timeout);
                    } catch (InterruptedException e) {
                        logger.warn("Interrupted while waiting for more timer tasks to manage.", e);
                    }
                    taskWaiting = false;
                    continue;
                } else {
                    removeBackgroundTask(bkgTask);
                    break;
                }
            }
        } while (true);
    }

    /**
     * The task this thread picked, if any, is canceled so it is not rescheduled. notifyAll wakes a
     * waiting thread so it sees the stop request.
     */
    private synchronized void releaseTimer(TimerBackgroundTask bkgTask) {
        if (bkgTask.readyToRun != null)
            bkgTask.readyToRun.cancel();
        notifyAll();
    }

    int size() {
        return timerTasks.size();
    }

    /**
     * Content cache caching includes multiple timer tasks that can be
     * set to run at certain times, or cancelled before running.
     * It is assumed that each task will perform a "reasonably small"
     * amount of work, and not "hog" background threads for long.
     */
    static abstract class TimerTask {
        /**
         * -1 while the task is not in the scheduled list.
         */
        private long nextTime = -1;
        private long reschedDelay = -1;
        private boolean canceled;

        protected TimerTask() {
        }

        /**
         * Cause the task to be rescheduled after successful completion.
         * The delay should be based on the system current time at
         * which the run method completes, not as the start time.
         * May be called, but has no meaning, until after the execute method
         * has been called.
         * @param delay  The time in milliseconds to wait until running
         *   this timer task a subsequent time.  Specifying zero means
         *   immediately.  Use {@code cancel()} to not run the timer
         *   task any more times.
         */
        protected final void reschedule(long delay) {
            // Takes effect only after execute returns normally, and is measured from that moment.
            reschedDelay = delay;
        }

        /**
         * Has this particular timer task been rescheduled yet?
         * @return Returns true if {@code reschedule()} method has been called.
         */
        protected final boolean isRescheduled() {
            return (reschedDelay >= 0L);
        }

        /**
         * Execute the work to be done by this task.  This work must
         * return.  If it throws an exception, the task will
         * not be rescheduled.
         */
        abstract void execute();

        /**
         * Cancel this timer, such that it will not be required to
         * run again.
         * Once cancel() is called, it cannot be undone.
         * By the time the cancel method returns, the corresponding
         * task may be either running its task or past being logged
         * as having "run and completed".
         */
        protected void cancel() {
            canceled = true;
        }

        /**
         * Has this particular timer task been cancelled yet?
         * @return Returns true if {@code cancel()} method has been called.
         */
        protected final boolean isCanceled() {
            return canceled;
        }
    }

    private class TimerBackgroundTask extends WorkerBackgroundTask {
        private String taskName;
        private TimerTask readyToRun;

        private TimerBackgroundTask() {
            byte counter;
            // Since this synchronization references a unique lock that is otherwise
            // not used, we do not have a problem with deadlocking [contention is not
            // expected here anyway].
            synchronized (CacheTimer.class) {
                // The byte counter wraps: after "CacheTimer-127" the next name is
                // "CacheTimer--128", so names repeat every 256 tasks.
                counter = bkgTaskCounter++;
            }
            taskName = "CacheTimer-" + counter;
        }

        protected String getName(Id id, String name) {
            return taskName;
        }

        protected Logger getLogger() {
            return CacheTimer.logger;
        }

        protected void execute(Id id, String name) {
            // Returns once no tasks remain, another thread is already waiting, or a stop is
            // requested.
            CacheTimer.this.executeTimer(this);

            // Close the call context so nothing is left behind once the timer work ends.
            CallState.getCallContext().close();
        }

        public void release() {
            super.release();
            CacheTimer.this.releaseTimer(this);
        }

        private boolean shouldStopTask() {
            return shouldStop();
        }
    }

}
