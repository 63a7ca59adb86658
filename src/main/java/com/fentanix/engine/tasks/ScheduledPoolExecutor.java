/*
 * Runs background tasks at their scheduled time. Tasks that are already due go straight to a
 * thread pool; the rest wait in a DelayQueue that one waiter thread drains into the pool. The pool
 * hands each task to a thread through a SynchronousQueue, so once every thread up to the maximum
 * is busy, execute rejects the task. sendToPool then sleeps until afterExecute clears waitingPool
 * or five seconds pass, and retries. Disabled tasks wait in a separate queue until enableTask,
 * runTaskNow, runTaskWithDelay or GCDUpdated schedules them again. One shared instance is created
 * lazily and cleared by shutdown.
 */
package com.fentanix.engine.tasks;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.apiimpl.perflog.Perflog;
import com.fentanix.apiimpl.smm.PCH;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.gcd.GCD;
import com.fentanix.engine.gcd.GCDAttributeId;
import com.fentanix.engine.gcd.GCDObject;
import com.fentanix.engine.gcd.GCDObjectType;
import com.fentanix.engine.gcd.ServerConfigHelper;
import com.fentanix.engine.util.Logger;
import com.fentanix.pch.Duration;
import com.fentanix.pch.Event;
import com.fentanix.pch.Meter;

import java.util.Iterator;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ScheduledPoolExecutor
{
	public static final int Default_Max_Threads = 200;
	public static final int Default_Threads_Keep_Alive_Seconds = 30;
	private static final Logger logger = Logger.getLogger(ScheduledPoolExecutor.class, SubSystem.Engine);
	private static Perflog perfLogger = Perflog.Instance();

	/**
	 * Orders tasks by remaining delay; take returns only a task whose delay has expired.
	 */
	protected DelayQueue<ScheduledBackgroundTask> delayQueue = new DelayQueue<ScheduledBackgroundTask>();
	/**
	 * Has no capacity, so the pool adds threads up to maxThread and then rejects, instead of
	 * queueing work.
	 */
	private BlockingQueue<Runnable> threadpoolQ = new SynchronousQueue<Runnable>();

	/**
	 * Holds disabled tasks outside the delay queue, so the waiter never dispatches them until they
	 * are moved back.
	 */
	private ConcurrentLinkedQueue<ScheduledBackgroundTask> disableQ = new ConcurrentLinkedQueue<ScheduledBackgroundTask>();
	private Thread waitorThread = null;
	/**
	 * Volatile because it is written by shutdown and read by the waiter thread and by callers that
	 * schedule tasks.
	 */
	private volatile boolean shutdown = false;
	/**
	 * Holds the maximum and keep-alive last applied to the pool; GCDUpdated compares new
	 * configuration against these to detect a change.
	 */
	private int maxThread = Default_Max_Threads;
	private int threadIdleTimeout = Default_Threads_Keep_Alive_Seconds;
	ThreadGroup backgrounThreadGroup =  new ThreadGroup("CE background processing for scheduled tasks");

	private ThreadPoolExecutor threadPool = null;
	
	/**
	 * Set by sendToPool after a rejection and cleared by afterExecute when a pool thread finishes
	 * a task, which signals a free thread.
	 */
	protected volatile boolean waitingPool = false;
	
	/**
	 * Volatile so the unlocked read in getInstance never sees a partly constructed instance.
	 */
	private static volatile ScheduledPoolExecutor instance = null;
	protected Meter pchNumOfTotalThreads;
	protected Meter pchNumOfActiveThreads;
	protected Event pchNumOfThreadCreated;
	protected Meter pchTaskWaitTime;
	protected Event pchTaskExecution;
	protected Duration pchTaskDuration;
	
	/**
	 * Pool and queue sizes are sampled at most once per 20 seconds, measured from this time.
	 */
	long lastPCHRecordTime = System.currentTimeMillis();

	@SuppressWarnings("unchecked")
	public static ScheduledPoolExecutor getInstance()
	{
		// Fast path: once created, the instance is returned without taking the lock.
		if (instance != null)
			return instance;

		synchronized (ScheduledPoolExecutor.class)
		{
			// Checked again under the lock so that two racing callers create only one executor.
			if (instance == null)
			{
				int maxThreadConfig = Default_Max_Threads;
				int threadIdleTimeoutConfig = Default_Threads_Keep_Alive_Seconds;
				if (GCD.isDomainAvailable())
				{
					GCDObject threadPoolConfig = ServerConfigHelper.getConfigObject(GCDObjectType.THREAD_POOL_CONFIGURATION);
					if (threadPoolConfig != null)
					{
						maxThreadConfig = threadPoolConfig.getIntegerValue(GCDAttributeId.MAX_DISPATCHER_THREADS, 0, Default_Max_Threads);
						threadIdleTimeoutConfig = threadPoolConfig.getIntegerValue(GCDAttributeId.DISPATCHER_THREAD_TIMEOUT, 0, Default_Threads_Keep_Alive_Seconds);
					}
				}
				
				// The core pool size is fixed at 10 threads, while the maximum and the keep-alive
				// come from the domain configuration when it is available. The pool rejects a
				// maximum below the core size, so the default is kept then.
				if (maxThreadConfig < 10)
				{
					logger.error("Maximum number of thread in the scheduled pool is not updated to : " + maxThreadConfig);
					maxThreadConfig = Default_Max_Threads;
				}
				instance = new ScheduledPoolExecutor(10, maxThreadConfig, threadIdleTimeoutConfig);
				
				try
				{
					// Registers the static dumpTasks with the perf logger through reflection; a
					// lookup failure is ignored, so the instance is still returned.
					perfLogger.addDumpCallback(instance.getClass().getMethod("dumpTasks", (Class[])null));
				}
				catch(Exception e)
				{
				}
			}
			return instance;
		}
	}

	protected ScheduledPoolExecutor(int minmumThread, int maxThreads, int keepAliveTime)
	{	
		maxThread = maxThreads;
		threadIdleTimeout = keepAliveTime;
		
		// Meters are looked up only while PCH runs; every later use checks PCH.isRunning again
		// before touching them.
		if (PCH.isRunning) {
			this.pchNumOfActiveThreads = PCH.lookupMeterByServer("Background Processing", "Scheduled Dispatchers",
					"Active Threads");
			this.pchNumOfTotalThreads = PCH.lookupMeterByServer("Background Processing", "Scheduled Dispatchers",
					"Threads");
			this.pchTaskExecution = PCH.lookupEventByServer("Background Processing", "Scheduled Dispatchers",
					"Total Tasks Completed");
			this.pchNumOfThreadCreated = PCH.lookupEventByServer("Background Processing", "Scheduled Dispatchers",
					"Created Threads");
			this.pchTaskWaitTime = PCH.lookupMeterByServer("Background Processing", "Scheduled Dispatchers",
					"Wait Time for Thread");
			this.pchTaskDuration = PCH.lookupDurationByEvent(this.pchTaskExecution, "Duration of Task Execution");
		}
		
		// The pool must exist before the waiter starts, because the waiter calls sendToPool on it.
		threadPool = new ScheduledThreadPoolExecutor(minmumThread, maxThreads, keepAliveTime, TimeUnit.SECONDS, threadpoolQ, new BackGroundThreadFactory());

		waitorThread = new Thread(backgrounThreadGroup, new Runnable()
		{
			public void run()
			{
				try	
				{
					// The loop ends when shutdown is set and the interrupt from shutdown breaks
					// the blocking take.
					while (!shutdown)
					{
						ScheduledBackgroundTask task = delayQueue.take(); // blocks until an item is available
						try
						{
						if (logger.isDetailTraceEnabled())
							logger.traceDetail("ScheduledPoolExecutor: got one task from the delay queue :" + task.getLoggingName());
							
						// DelayQueue.peek returns the head even if it is not yet due. If the head
						// is the same object just taken, the task was queued twice; this copy is
						// skipped and the remaining copy is dispatched when it is taken later.
						if (task != delayQueue.peek())
						{
							sendToPool(task);
							updatePCHStat(task);
						}
						else
							logger.info("ScheduledPoolExecutor: task got duplicated inserts and is corrected: " + task.getLoggingName());
						}
						catch(RuntimeException e)
						{
							logger.error("error in waitor threads ScheduledPoolExecutor", e);
						}
					}
				}
				catch(Throwable e)
				{
					// An interrupt during shutdown is the normal exit and is not logged; any other
					// throwable ends the waiter thread and is logged as fatal.
					if (!(e instanceof InterruptedException && shutdown))
						logger.fatal("error in waitor threads ScheduledPoolExecutor", e);
				}
			}
		}, "ScheduledPoolExecutor Waitor thread");
		
		waitorThread.start();
	}
	
	private void updatePCHStat(BackgroundTask task)
	{
		long currentTime = System.currentTimeMillis();
		// Wait time is now minus scheduledTime, which sendToPool has just set to nextRuntime: a
		// task due at 1000 and dispatched at 1250 records 250 ms.
		if (PCH.isRunning)
			this.pchTaskWaitTime.setValue(currentTime - task.scheduledTime);
		
		// lastPCHRecordTime advances only if the meter updates succeed, so a failure causes
		// another attempt on the next dispatch.
		if (currentTime - this.lastPCHRecordTime > 20000) 
		{
			perfLogger.countIn("ScheduledBackgroundPool size", this.threadPool.getPoolSize(), true);
			perfLogger.countIn("ScheduledPoolExecutor queue size", this.delayQueue.size(), true);
        
				try
				{
			    	if (PCH.isRunning)
			    	{
						this.pchNumOfTotalThreads.setValue(this.threadPool.getPoolSize());
						this.pchNumOfActiveThreads.setValue(this.threadPool.getActiveCount());
			    	}
					this.lastPCHRecordTime = currentTime;
				}
				catch(Throwable t)
				{
					logger.exception(t);
				}
		}
	}

    public static String dumpTasks()
    {
        // Reads the instance once into a local, so a concurrent shutdown that nulls it cannot
        // break the dump partway.
        ScheduledPoolExecutor poolExecutor = instance;
        if (poolExecutor == null)
            return "ScheduledPoolExecutor tasks is not dumped";
        
      // toArray takes a snapshot, and DelayQueue gives its elements in no particular order, so the
      // numbering does not reflect run order.
      Object[] array = poolExecutor.delayQueue.toArray();
        StringBuffer buf = new StringBuffer();
        buf.append(System.getProperty("line.separator"));
        buf.append(" ##### scheduled tasks: ");
        int count=0;
        for (Object o: array)
        {
            buf.append(System.getProperty("line.separator"));
            ScheduledBackgroundTask task =(ScheduledBackgroundTask) o;
            buf.append("tasks (scheduled) "+ count++ +":\t  "+  task.getLoggingName() + "\t   delay:" + task.getDelay(TimeUnit.MILLISECONDS));
        }
        
	return buf.toString();
    }

	/**
	 * Setting the flag first makes the waiter loop and scheduleTask see shutdown. Joining the
	 * waiter guarantees no more sends before the pool stops. Running tasks get up to 30 seconds to
	 * finish.
	 */
	public void shutdown()
	{
	    try
	    {
	        shutdown = true;
	        waitorThread.interrupt();
	        waitorThread.join();
	        threadPool.shutdown();
	        threadPool.awaitTermination(30, TimeUnit.SECONDS);
	    }
	    catch (InterruptedException e)
	    {
	        logger.warn("error when shutting down the ScheduledpoolExecutor", e);
	    }
	    finally
	    {
	    		// Cleared even if interrupted, so a later getInstance builds a fresh executor.
	    		instance = null;
	    }
	}

	public void setCorePoolSize(int min)
	{
	    threadPool.setCorePoolSize(min);
	}

	public void setMaximumPoolSize(int max)
	{
	    // ThreadPoolExecutor throws IllegalArgumentException for a maximum below the core size or
	    // not positive; maxThread is recorded only after the pool accepts the value.
	    threadPool.setMaximumPoolSize(max);
	    maxThread = max;
	}

	public void setKeepAliveTime(int seconds)
	{
	    threadIdleTimeout = seconds;
	    threadPool.setKeepAliveTime(seconds, TimeUnit.SECONDS);
	}
	
	/**
	 * Tasks are not rescheduled once shutdown has begun, and the call returns silently apart from
	 * the log line.
	 */
	public void rescheduleTask(ScheduledBackgroundTask task) 
	{
	    	if (shutdown)
	    	{
	    		logger.info("SchedulePoolExecutor is shutting down, task is not rescheduled : " + task.getLoggingName());
	    		return;
	    	}
	    
	    	// An existing queued entry is removed and logged first only when moderate tracing is
	    	// on; otherwise add runs directly, and the waiter's peek check deals with a duplicate.
	    	if (logger.isModerateTraceEnabled())
	    	{    		
	        boolean removed = delayQueue.remove(task);
	        if (removed)
	            logger.traceModerate("ScheduledPoolExecutor: duplicated the task : " + task.getLoggingName());
	    	}
	    	
		delayQueue.add(task);
		if(logger.isDetailTraceEnabled())
			logger.traceDetail("ScheduledPoolExecutor: task is reschduled for execution : " + task.getLoggingName()  
											+ " task state=" + task.taskState + 
											" in :" + task.getDelay(TimeUnit.MILLISECONDS));
	}
	
	public void sendToPool(ScheduledBackgroundTask task)
	{
		boolean doneSending = false;
		// Retries until the pool accepts the task, the pool is shut down, or some other error
		// re-queues the task.
		while (!doneSending) 
		{
			try
			{
				// scheduledTime is set before execute, so the wait-time meter measures from the
				// task's intended run time.
				task.setScheduledTime(task.nextRuntime);
				threadPool.execute(task);
				doneSending = true;
			}
			catch(RejectedExecutionException e)
			{
				if (threadPool.isShutdown())
				{
					logger.warn("scheduled threadpool has shut down ");
					doneSending = true;
					// doneSending is already true, so continue leaves the loop without a retry.
					continue;
				}
				
				if (logger.isSummaryTraceEnabled())
					logger.traceSummary("Scheduled thread pool is at maximum capacity. will resubmit the task : "
									+ task.getLoggingName() + 
									" pool active size: " + threadPool.getActiveCount() + 
									" maximum pool size :" + threadPool.getMaximumPoolSize() );

				waitingPool = true;
				int iterations = 0;
				try
				{
					// Waits at most 50 × 100 ms = 5 seconds, ending early when afterExecute clears
					// waitingPool; the outer loop then calls execute again. An interrupt also ends
					// the wait and leads to a retry.
					while (waitingPool && (iterations++ < 50)) 
						Thread.sleep(100);
					waitingPool = false;
				}
				catch(InterruptedException ie )
				{ }
			}
			catch(Throwable e)
			{
				logger.error("ScheduledPoolExecutor: error submitting the task to the thread pool, task: " + task.getLoggingName(), e);
				// Any other failure puts the task back on the delay queue to run 55 ms later, so
				// it is not lost.
				task.forceNextRuntime(System.currentTimeMillis() + 55);
				rescheduleTask(task);
				doneSending = true;
			}
		}
		
		if(logger.isDetailTraceEnabled())
			logger.traceDetail("ScheduledPoolExecutor: " + task.getLoggingName()
											+  " is put to execution ");
	}
	
	public void scheduleTask(ScheduledBackgroundTask task)
	{
		scheduleTask(task, true);
	}
	
	/**
	 * Throws for a null task, after shutdown, or for a task that should stop; otherwise the task
	 * is either dispatched now or queued.
	 */
	public void scheduleTask(ScheduledBackgroundTask task, boolean verbose)
	{
		if (task == null)
			throw new EngineRuntimeException(ExceptionCode.E_NULL_ARGUMENT, "ScheduledBackgroundTask");
		
		if (shutdown)
			throw new EngineRuntimeException(ExceptionCode.E_BACKGROUND_TASK_EXECUTOR_SHUTDOWN, "ScheduledPoolExecutor");
		
		if (task.shouldStop())
			throw new EngineRuntimeException(ExceptionCode.E_BACKGROUND_TASK_TERMINATED, task.getLoggingName());
		
		
	    	// Removing any queued copy keeps at most one entry per task; a found copy is logged as
	    	// an error with a stack trace to show the caller.
	    	boolean removed = delayQueue.remove(task);
		
		if (removed)
		{
			logger.error("ScheduledPoolExecutor: neglecting duplicated task " + task.getLoggingName(), new Throwable());
		}
		
		// A due or overdue task skips the delay queue and is sent on the calling thread, which may
		// block up to 5 seconds for each rejection.
		if (task.getDelay(TimeUnit.MILLISECONDS) <= 0)
			sendToPool(task);
		else
		{
			boolean added = delayQueue.add(task);
			if (logger.isInfoEnabled() && verbose)
				logger.info("ScheduledPoolExecutor: " + task.getLoggingName()  
											+  " added to the delay queue " + added +  
							" size of the delay queue " + this.delayQueue.size());
		}

		if(logger.isDetailTraceEnabled())
			logger.traceDetail("ScheduledPoolExecutor: added task to the scheduled pool executor, task: "
											+ task.getLoggingName());
	}
	
	
	/**	 
	 * @return true if the task will be processed/scheduled than this call
	 * 		   false otherwise
	 */
	public boolean runTaskNow(ScheduledBackgroundTask task)
	{
		// A running task is not dispatched a second time; it is marked to run again right after
		// the current run.
		if (task.taskState == ScheduledBackgroundTask.TaskState.Working)
		{
			// processed again right after the run in progress
			task.runAgainBy(System.currentTimeMillis());
			return true;
		}

		// if the task is being queued, then we return true
		if (task.getDelay(TimeUnit.MILLISECONDS) < 55 /* possible task thread is running, but it will be rescheduled */)
			return true;
	
		// Only a task removed from the delay queue is run at once; removing it first stops the
		// waiter from also dispatching it.
		boolean removed = delayQueue.remove(task);
		if (removed)
		{
			task.forceNextRuntime(System.currentTimeMillis());
			boolean doneSending = false;
			try
			{
				threadPool.execute(task);
				doneSending = true;
				return true;
			}
			catch(Throwable e)
			{
				logger.error("ScheduledPoolExecutor: error in RunTaskNow, task: " + task.getLoggingName(), e);
			}
			finally
			{
				// If execute failed, the task is rescheduled 55 ms out; the method still returns
				// true because the task will run.
				if (!doneSending)
				{
					task.forceNextRuntime(System.currentTimeMillis() + 55);
					scheduleTask(task, false);
				}
			}
			return true;
		}
		else if (!task.isEnabled() || !disableQ.contains(task))
			return false;
		else
		{
			 // remove is checked again because another thread may take the task from the
			 // concurrent queue between contains and remove.
			 removed = disableQ.remove(task);
			if (removed)
			{
				task.forceNextRuntime(System.currentTimeMillis() + 55);
				if (!task.shouldStop())
					scheduleTask(task, false);
				return true;
			}
			else return false;
		}
	}
	
	
	/**	 
	 * @return true if the task will be processed/scheduled than this call
	 * 		   false otherwise
	 */
	public boolean runTaskWithDelay(ScheduledBackgroundTask task, long delayInMs)
	{
		// A running task is marked to run again no later than now plus delayInMs.
		if (task.taskState == ScheduledBackgroundTask.TaskState.Working)
		{
			// processed after the run in progress, no later than asked
			task.runAgainBy(System.currentTimeMillis() + delayInMs);
			return true;
		}

		boolean removed = delayQueue.remove(task);
		if (removed)
		{
			// At time 10000 with delayInMs 2000, nextRuntime becomes 12000 and scheduleTask queues
			// the task; a delay of zero or less sends it to the pool at once.
			task.forceNextRuntime(System.currentTimeMillis() + delayInMs);
			if (!task.shouldStop())
				scheduleTask(task, false);
			else
				logger.info("Task is terminated and removed from the ScheduledPoolExecutor : " + task.getLoggingName());
			return true;
		}
		else if (!task.isEnabled() || !disableQ.contains(task))
			return false;
		else
		{
			 removed = disableQ.remove(task);
			if (removed)
			{
				task.forceNextRuntime(System.currentTimeMillis() + delayInMs);
				scheduleTask(task, false);
				return true;
			}
			else return false;
		}
	}
	
	protected void disableTask(ScheduledBackgroundTask task)
	{
		// A task still in the Created state keeps that state; any other state becomes Disabled.
		if (task.taskState != ScheduledBackgroundTask.TaskState.Created)	
			task.taskState = ScheduledBackgroundTask.TaskState.Disabled;
		// The contains check keeps at most one entry per task on the disabled queue.
		if (!disableQ.contains(task))
			disableQ.add(task);
	}
	
	protected  void enableTask(ScheduledBackgroundTask task)
	{
		// A task missing from the disabled queue is only warned about and is still scheduled
		// unless it should stop.
		boolean removed = disableQ.remove(task);
		if (!removed)
			logger.warn(task.getLoggingName()  + "  is not on the disabled queue when try to enable it");

        if (!task.shouldStop())
            scheduleTask(task);
        else
            logger.info("Task is terminated and removed from the ScheduledPoolExecutor : " + task.getLoggingName());
	}
	
	public void terminateTask(ScheduledBackgroundTask task)
	{
		// Releases the task and drops it from the disabled queue.
		task.release();

		if (disableQ.contains(task))
			disableQ.remove(task);		
	}
 	
	public void GCDUpdated()
	{
		// Works on a snapshot; only tasks with a timeslot configuration are removed, recalculated
		// and scheduled again. The remove check skips a task the waiter took meanwhile.
		Object[] array = delayQueue.toArray();

		for (Object o: array)
		{
			try
			{
				ScheduledBackgroundTask task = (ScheduledBackgroundTask) o;
				if (task.getTimeslotConfig() != null) 
				{
					boolean removed = delayQueue.remove(task);
					if (removed)
					{
						task.recalculateTimeslot();
                        if (!task.shouldStop())
                            scheduleTask(task);
                        else
                            logger.info("Task is terminated and removed from the ScheduledPoolExecutor : " + task.getLoggingName());
					}
				}
				
			}
			catch(Throwable t)
			{
				// A failure for one task is logged so the remaining tasks are still handled.
				logger.error("Error when reschedule task from DelayQueue when GCD updated:"   + ((ScheduledBackgroundTask)o).getLoggingName(), t);;
			}
		}
		
		// The ConcurrentLinkedQueue iterator is weakly consistent, so removing entries while
		// iterating does not throw.
		Iterator<ScheduledBackgroundTask> it = disableQ.iterator();
		while (it.hasNext())
		{
			ScheduledBackgroundTask task = it.next();
			if(task.isEnabled())
			{
				boolean removed = disableQ.remove(task);
				if (removed)
				{
					try 
					{
                        if (!task.shouldStop())
                        {
                            scheduleTask(task);
    						if(logger.isDetailTraceEnabled())
    							logger.traceDetail("ScheduledPoolExecutor: " + task.getLoggingName()
    											+  " has been removed from the disabled queue for execution ");
                        }
                        else
                            logger.info("Task is terminated and removed from the ScheduledPoolExecutor : " + task.getLoggingName());
					}
					catch(Throwable t)
					{  
						logger.error("Error when reschedule task from DisabledQueue when GCD updated:"   + task.getLoggingName(), t);;
					}
				}
			}
		}
		// The pool settings are reloaded and each is applied only when it differs from the last
		// applied value.
		GCDObject threadPoolConfig = ServerConfigHelper.getConfigObject(GCDObjectType.THREAD_POOL_CONFIGURATION);
		if (threadPoolConfig != null)
		{
			int newMaxThread = threadPoolConfig.getIntegerValue(GCDAttributeId.MAX_DISPATCHER_THREADS, 0, Default_Max_Threads);
			int newThreadIdleTimeout = threadPoolConfig.getIntegerValue(GCDAttributeId.DISPATCHER_THREAD_TIMEOUT, 0, Default_Threads_Keep_Alive_Seconds);
			if (newMaxThread != maxThread)
			{
				try
				{
					setMaximumPoolSize(newMaxThread);
					if (logger.isDetailTraceEnabled())
						logger.traceDetail("Maximum number of thread in the scheduled pool has been updated to : "+ newMaxThread);
				}
				catch(IllegalArgumentException e)
				{
					// Because maxThread is not updated on rejection, the same value is tried again
					// on the next configuration update.
					logger.error("Maximum number of thread in the scheduled pool is not updated to : " + newMaxThread, e);
				}
			}
			if (newThreadIdleTimeout != threadIdleTimeout)
			{
				setKeepAliveTime(newThreadIdleTimeout);
				if (logger.isDetailTraceEnabled())
					logger.traceDetail("Thread keep alive time in the scheduled pool has been updated to : "+ newThreadIdleTimeout);
			}
		}
	}
	
	/**
	 * Runs on the worker thread after each task and clears waitingPool, so a sendToPool waiting on
	 * a full pool retries early.
	 */
	public class ScheduledThreadPoolExecutor extends ThreadPoolExecutor
	{
		public ScheduledThreadPoolExecutor(int corePoolSize, int maxPoolSize, int idleTimeoutSecond, TimeUnit timeUnit, BlockingQueue<Runnable> queue, ThreadFactory factory)
		{
			super(corePoolSize, maxPoolSize, idleTimeoutSecond, timeUnit, queue, factory);
		}

		@Override
		protected void afterExecute(Runnable r, Throwable t)
		{
			super.afterExecute(r, t);
			if (waitingPool)
				waitingPool = false;
		}
	}
	
	public class BackGroundThreadFactory implements ThreadFactory 
	{
		private int counter = 0;
		public Thread newThread(Runnable r)
		{
			if (PCH.isRunning)
				pchNumOfThreadCreated.recordEvent();
			// Thread names wrap at 10000, so names repeat after that many threads are created.
			return new Thread(backgrounThreadGroup, r, "ScheduledPoolExecutor_"+counter++%10000);
		}
	}
	
	/**
	 * Starts the shared duration timer and counts one execution; the returned duration is null
	 * when PCH never started, and it is passed to endUpdatePCH.
	 */
	protected Duration beginUpdatePCH()
	{
		if (PCH.isRunning)
		{
			this.pchTaskDuration.start();
			this.pchTaskExecution.recordEvent();
		}
		return this.pchTaskDuration;
	}
	
	protected void endUpdatePCH(
		boolean failed, 
		Duration pchTaskDuration)
	{
		if (PCH.isRunning)
		{
			// A failure to stop the timer is logged and not passed to the task.
			if (pchTaskDuration != null)
			{
				try
				{
					pchTaskDuration.stop();
				}
				catch(Exception e)
				{
					logger.exception(e);
				}
			} 
		}
	}
	
}
