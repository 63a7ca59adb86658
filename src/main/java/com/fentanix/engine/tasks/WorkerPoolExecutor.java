/*
 * Runs worker background tasks on a bounded thread pool while letting callers queue any number of
 * them. scheduleWork stamps each task and puts it on an unbounded internal queue; a single waitor
 * thread takes tasks in order and hands each to a pool whose queue has no capacity, so a hand-off
 * succeeds only when a thread is idle or the pool can grow. When the pool is full, the waitor
 * backs off until a finishing task clears the shared waitingPool flag or two seconds pass, then
 * retries. The pool's before/after hooks time each task and feed PCH counters and the perf log.
 */
package com.fentanix.engine.tasks;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.apiimpl.perflog.Perflog;
import com.fentanix.apiimpl.smm.PCH;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.context.ServerCallContext;
import com.fentanix.engine.gcd.GCD;
import com.fentanix.engine.gcd.GCDAttributeId;
import com.fentanix.engine.gcd.GCDObject;
import com.fentanix.engine.gcd.GCDObjectType;
import com.fentanix.engine.gcd.ServerConfigHelper;
import com.fentanix.engine.util.Logger;
import com.fentanix.pch.Duration;
import com.fentanix.pch.Event;
import com.fentanix.pch.Meter;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Used by WorkerBackgroundTask execution.  This class puts the WorkerBackgroundTasks in a queue, and a
 * waitor thread hands them to a threadPool which executes these tasks.  This singleton class is local VM only.
 *
 */
public class WorkerPoolExecutor {
	public static final int Default_Max_Threads = 500;
	public static final int Default_Threads_Keep_Alive_Seconds = 30;
	/**
	 * Perf log level at which afterExecute also records duration and CPU per task class.
	 */
	public static final int WorkerPool_Perf_Logging_Detail = 16;
	private static final Logger logger = Logger.getLogger(WorkerPoolExecutor.class,SubSystem.Engine);
	private static Perflog perfLogger = Perflog.Instance();

	/**
	 * A SynchronousQueue holds nothing, so execute either reaches a thread at once or throws
	 * RejectedExecutionException; pending work lives in internalQ instead.
	 */
	private BlockingQueue<Runnable> threadPoolQ = new SynchronousQueue<Runnable>();
	/**
	 * Unbounded, so scheduleWork never blocks or fails on capacity; tasks wait here until the
	 * waitor thread can place them.
	 */
	private BlockingQueue<Runnable> internalQ = new LinkedBlockingQueue<Runnable>();
	private Thread waitorThread = null;
	private volatile boolean shutdown = false;
	/**
	 * Cached copies of the pool limits, kept so GCDUpdated can tell whether a configured value
	 * actually changed.
	 */
	private int maxThread = Default_Max_Threads;
	private int threadIdleTimeout = Default_Threads_Keep_Alive_Seconds;
	ThreadGroup workerBackgrounThreadGroup = new ThreadGroup("CE background processing for worker tasks");
	private ThreadPoolExecutor threadPool = null;
	/** Singleton */
	private static volatile WorkerPoolExecutor instance = null;
	/**
	 * Set by the waitor thread when the pool rejects a task and cleared by any worker in
	 * afterExecute; volatile because it crosses threads.
	 */
	protected volatile boolean waitingPool = false;
	/** PCH related counters */
	protected Meter pchNumOfTotalThreads;
	protected Meter pchNumOfActiveThreads;
	protected Event pchNumOfThreadCreated;
	protected Meter pchNumOfTaskQueued;
	protected Meter pchTaskWaitTime;
	protected Event pchTaskExecution;
	protected Duration pchTaskDuration;
	
	/**
	 * Written only in updatePCHStat, which runs on the waitor thread, so it is throttled without
	 * locking.
	 */
	long lastPCHRecordTime = System.currentTimeMillis();
	
	/**
	 * Double-checked locking on the volatile instance: the fast path skips the lock once built,
	 * and the second null check stops two racing callers from each creating a pool.
	 */
	public static WorkerPoolExecutor getInstance(){
		WorkerPoolExecutor poolExecutor = null;
		if (instance != null) {
			return instance;
		}

		synchronized (WorkerPoolExecutor.class) {
			if (instance == null) {

				int maxThreadConfig = Default_Max_Threads;
				int threadIdleTimeoutConfig = Default_Threads_Keep_Alive_Seconds;

				// Without a GCD domain, or without a thread pool config object, the 500-thread and
				// 30-second defaults are used.
				if (GCD.isDomainAvailable()) {
					GCDObject threadPoolConfig =
						ServerConfigHelper.getConfigObject(GCDObjectType.THREAD_POOL_CONFIGURATION);
					if (threadPoolConfig != null) {
						maxThreadConfig = threadPoolConfig.getIntegerValue(GCDAttributeId.MAX_WORKER_THREADS,
                                0, Default_Max_Threads);
						threadIdleTimeoutConfig = threadPoolConfig.getIntegerValue(GCDAttributeId.WORKER_THREAD_TIMEOUT,
								0, Default_Threads_Keep_Alive_Seconds);
					}
				}

				// The core size is fixed at one thread; only the maximum and keep-alive come from
				// configuration.
				instance = new WorkerPoolExecutor(1, maxThreadConfig, threadIdleTimeoutConfig);
				try {
					// Registers the static dumpTasks so perf log dumps can list queued tasks; any
					// reflection failure is ignored and the pool still works.
					perfLogger.addDumpCallback(
							instance.getClass().getMethod("dumpTasks", (Class[]) null));
				} catch (Exception e) {}
			}
			poolExecutor = instance;
		}

		return poolExecutor;
	}

	protected WorkerPoolExecutor(final int minmumThread, final int maxThreads, final int keepAliveTime){
		this.maxThread = maxThreads;
		this.threadIdleTimeout = keepAliveTime;
		// Counters stay null when PCH is not running, so every later use is guarded by the same
		// PCH.isRunning check.
		if ( PCH.isRunning ) {
            // get counters for the first time.
			this.pchNumOfTotalThreads = PCH.lookupMeterByServer("Background Processing",
									  "Workers", "Threads");
			this.pchNumOfActiveThreads = PCH.lookupMeterByServer("Background Processing",
									  "Workers", "Active Threads");
			this.pchTaskExecution = PCH.lookupEventByServer("Background Processing", 
					                  "Workers", "Total Tasks Completed");
			this.pchTaskDuration = PCH.lookupDurationByEvent(pchTaskExecution, "Duration of Task Execution");
			this.pchNumOfTaskQueued = PCH.lookupMeterByServer("Background Processing", 
					                "Workers", "Number Queued");
			this.pchNumOfThreadCreated = PCH.lookupEventByServer("Background Processing",
                                                  "Workers", "Created Threads");
			this.pchTaskWaitTime =  PCH.lookupMeterByServer("Background Processing",
					           "Workers", "Wait Time for Thread");
		}
		this.threadPool = new WorkerThreadPoolExecutor(minmumThread, maxThreads, keepAliveTime, TimeUnit.SECONDS, threadPoolQ, new BackGroundThreadFactory());
		//executing tasks
		this.waitorThread = new Thread(this.workerBackgrounThreadGroup, 
				new Runnable(){
			// Exits when take() is interrupted by shutdown(), or when the shutdown flag is seen
			// between tasks.
			public void run() {
				try {
					while(!shutdown){
						try {
						final WorkerBackgroundTask task = (WorkerBackgroundTask) internalQ.take();
						if(logger.isDetailTraceEnabled()){
							logger.traceDetail("WorkerPoolExecutor: got one task from the queue :" + task.taskName );
						}

						boolean doneSending = false;
						// Retries the same task until the pool accepts it or is found shut down,
						// which keeps tasks in FIFO order from internalQ.
						while ( !doneSending ) {

							try {
								threadPool.execute(task);
								doneSending = true;
								updatePCHStat(task);
							}
							catch ( RejectedExecutionException e ) {
								// If the threadPool is shutdown, it would mean we are done processing
								if ( threadPool.isShutdown() ) {
									logger.warn("Worker threadpool has shut down ");
									doneSending = true;
									continue;
								}

								if ( logger.isSummaryTraceEnabled() ) {
									logger.traceSummary(
											"Worker thread pool is at maximum capacity. " + 
											"will resubmit the task : " + task.getLoggingName() + 
											" pool active size: " + threadPool.getActiveCount() + 
											" maximum pool size :" + threadPool.getMaximumPoolSize() + 
											" queue size: " + internalQ.size()
									);
								}

								// Backs off while the pool is saturated: 20 sleeps of 100 ms cap
								// the wait at about 2000 ms, and afterExecute clearing the flag
								// ends it early once a thread frees up.
								waitingPool = true;

								int iterations = 0;
								try {
									while ( waitingPool && iterations++ < 20) {
										Thread.sleep(100);
									}
									waitingPool = false;

								}
								catch ( InterruptedException ie ) {
									// do nothing
								}
							}
						}   // end while
						if ( logger.isDetailTraceEnabled() ) {
							logger.traceDetail("WorkerPoolExecutor: " + task.getLoggingName() + " is put to execution ");
						}
						} catch (RuntimeException e) {
							logger.error("error in waitor threads WorkerdPoolExecutor", e);
						}
					}
				} catch (InterruptedException e) {
					// interrupted by shutdown()
				} catch (Throwable e) {
					logger.fatal("error in waitor threads WorkerdPoolExecutor", e);
				}
			}
		}, "WorkerPoolExecutor Waitor thread");
		this.waitorThread.start();
	}
	

	private void updatePCHStat(final BackgroundTask task) {
		long currentTime = System.currentTimeMillis();
		if ( PCH.isRunning ) {
			// Wait time is hand-off time minus the time scheduleWork stamped; for example,
			// scheduled at 1000 and handed off at 1350 gives 350 ms.
			pchTaskWaitTime.setValue(currentTime - task.scheduledTime);
		}
		// Pool size and queue depth are sampled at most once per 20 seconds to limit perf log and
		// PCH traffic.
		if ( currentTime - lastPCHRecordTime > 20000 ) {
			// record pool properties in perflog as well
			perfLogger.countIn("WorkerBackgroundPool Active size", 
					threadPool.getPoolSize(), true);
			perfLogger.countIn("WorkerBackgroundPool Task Qeueued", 
					internalQ.size(), true);
			try { // count data into PCH meter counter
				if ( PCH.isRunning ) {
					pchNumOfTotalThreads.setValue(threadPool.getPoolSize());
					pchNumOfActiveThreads.setValue(threadPool.getActiveCount());
					pchNumOfTaskQueued.setValue(internalQ.size());
				}
				// Only advanced when the counters updated without error, so a failure is retried
				// on the next hand-off.
				lastPCHRecordTime = currentTime;
			}catch(Throwable t){
				logger.exception(t);
			}
		}
	}

	/**
	 * This method puts the WorkerBackgroundTask into the internal queue, from which the waitor thread
	 * hands it to the thread pool.
	 */
	public void scheduleWork(WorkerBackgroundTask task){
		if(task == null){
			throw new EngineRuntimeException(ExceptionCode.E_NULL_ARGUMENT, "WorkerBackgroundTask");
		}
		// When both apply, shutdown is reported rather than the task's stop request.
		if (task.shouldStop() || this.shutdown){
			if(this.shutdown){
				throw new EngineRuntimeException(ExceptionCode.E_BACKGROUND_TASK_EXECUTOR_SHUTDOWN, "WorkPoolExecutor");
			}
			if(task.shouldStop()){
				throw new EngineRuntimeException(ExceptionCode.E_BACKGROUND_TASK_TERMINATED, task.getLoggingName());
			}
		}else{
			// The timestamp must be set before the task is queued, because the waitor thread reads
			// it in updatePCHStat as soon as it takes the task.
			task.setScheduledTime(System.currentTimeMillis());
			this.internalQ.add(task);
			if (logger.isDetailTraceEnabled()){
				logger.traceDetail(task.getLoggingName() + " is added to the queue in WorkerPoolExecution");
			}
		}
	}

	public void shutdown(){

		try {
			// Order matters: the flag blocks new scheduleWork calls, the pool stops accepting
			// before the waitor is woken, so a woken waitor's retry sees the shutdown; tasks still
			// in internalQ are not handed over.
			this.shutdown = true;
			this.threadPool.shutdown();
			this.waitorThread.interrupt();
			this.threadPool.awaitTermination(30, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			logger.warn("error when shutting down the WorkerPoolExecutor", e);
		}finally{
			// Cleared even if waiting was interrupted, so the next getInstance builds a fresh
			// executor and dumpTasks reports nothing queued.
			WorkerPoolExecutor.instance = null;
		}
	}
	
	public void setCorePoolSize(int min){
		this.threadPool.setCorePoolSize(min);
	}
	
	public void setMaximumPoolSize(int max) {
		this.maxThread = max;
		// ThreadPoolExecutor rejects a maximum that is not positive or is below the core size with
		// IllegalArgumentException, after maxThread has already been updated.
		this.threadPool.setMaximumPoolSize(max);
	}
	
	public void setKeepAliveTime(int seconds) {
		this.threadIdleTimeout = seconds;
		this.threadPool.setKeepAliveTime(seconds, TimeUnit.SECONDS);
	}
	
	/**
	 * Method called when GCD updated.  Changes pool config based on the new GCD setting. 
	 */
	public void GCDUpdated() {
		// Unlike getInstance, this does not check GCD.isDomainAvailable; with no config object,
		// both limits stay as they are.
		int newMaxThread = 0, newThreadIdleTimeout = 0;
		GCDObject threadPoolConfig =
				ServerConfigHelper.getConfigObject(GCDObjectType.THREAD_POOL_CONFIGURATION);
		if (threadPoolConfig != null) {
			newMaxThread = threadPoolConfig.getIntegerValue(GCDAttributeId.MAX_WORKER_THREADS,
					0, Default_Max_Threads);
			newThreadIdleTimeout = threadPoolConfig.getIntegerValue(GCDAttributeId.WORKER_THREAD_TIMEOUT,
					0, Default_Threads_Keep_Alive_Seconds);
			if(newMaxThread != this.maxThread){
				this.setMaximumPoolSize(newMaxThread);
				if(logger.isDetailTraceEnabled()){
					logger.traceDetail("Maximum number of thread in the Worker pool has been updated to : " + newMaxThread);
				}
			}
			if(newThreadIdleTimeout != this.threadIdleTimeout){
				this.setKeepAliveTime(newThreadIdleTimeout);
				if (logger.isDetailTraceEnabled()){
					logger.traceDetail("Thread keep alive time in the Worker pool has been updated to : " + newThreadIdleTimeout);
				}
			}
		}
}
	
	public static String dumpTasks(){
		final WorkerPoolExecutor poolExecutor = WorkerPoolExecutor.instance;
		if(poolExecutor == null) {
			return "WorkerPool tasks is not dumped";
		}
		// A snapshot of the queue taken without locking; tasks already running in the pool are not
		// listed.
		final Object[] array = poolExecutor.internalQ.toArray();
		if(array.length <= 0){
			return " no worker task queued";
		}
		
		final StringBuffer buf = new StringBuffer();
		buf.append(System.getProperty("line.separator"));
		buf.append("######## worker tasks: ");
		int count = 0;
		for (final Object o : array) {
			buf.append(System.getProperty("line.separator"));
			final WorkerBackgroundTask task = (WorkerBackgroundTask)o;
			// Tasks are numbered from 0 in queue order, oldest first.
			buf.append("Tasks (worker)" + count++ + ": \t" + task.getLoggingName());
		}
		
		return buf.toString();
	}
	/**
	 * Creates pool threads in the same thread group as the waitor thread and counts each creation
	 * in PCH.
	 */
	public class BackGroundThreadFactory implements ThreadFactory {
		private int counter = 0;
		public Thread newThread(Runnable r) {
			if ( PCH.isRunning )
				WorkerPoolExecutor.this.pchNumOfThreadCreated.recordEvent();
			// The modulo wraps name suffixes into 0 to 9999, so names repeat after 10000 threads.
			return new Thread(WorkerPoolExecutor.this.workerBackgrounThreadGroup, r,
					"Worker background task processing" + counter++%10000);
		}
	}
	/**
	 * Adds per-task bookkeeping around every run; both hooks run on the worker thread that runs
	 * the task.
	 */
	public class WorkerThreadPoolExecutor extends ThreadPoolExecutor {
		public WorkerThreadPoolExecutor(int corePoolSize, int maxPoolSize,
				int idleTimeoutSecond, TimeUnit timeUnit, BlockingQueue<Runnable> queue, ThreadFactory factory){
			super(corePoolSize, maxPoolSize, idleTimeoutSecond, timeUnit, queue, factory);
		}
       
		protected void beforeExecute(Thread t, Runnable r) {
			super.beforeExecute(t, r);
			final WorkerBackgroundTask task = (WorkerBackgroundTask)r;
			long startTime = System.currentTimeMillis();
			// The start time is kept on the task for the queue-wait trace below and the execution
			// duration read in afterExecute.
			task.setExecutionStartTime(startTime);
			ServerCallContext scc = CallState.getCallContext();
		    // even though updates happen in a new server call context, previously
		    // read objects might be returned, so force a refresh.
			if ( scc != null ) 
				scc.setForceLoadMarkForDeleted(true);
			
			if ( PCH.isRunning ) { // add counters
				pchTaskExecution.recordEvent();
				// The duration counter is stored on the task so afterExecute can stop it even if
				// PCH state changes meanwhile.
				pchTaskDuration.start();
				task.setPchDurationCounter(pchTaskDuration);
			}
			// count into perfLogger
			if ( WorkerPoolExecutor.perfLogger.isIntLevelEnabled(10) ) {
				task.setCpuStartTime(Perflog.getCpuTime());
			}
			if(WorkerPoolExecutor.logger.isDetailTraceEnabled()){
				WorkerPoolExecutor.logger.traceDetail(
						task.getLoggingName()+" before execution in WorkerPoolExecutor. Time waited in queue: "+
						(startTime-task.getScheduledTime()) );
			}
		}
		
		protected void afterExecute(Runnable r, Throwable t) {
			super.afterExecute(r, t);

			// Closes any call context left on this reused pool thread so the next task does not
			// inherit it.
			ServerCallContext context = CallState.getCallContext();
			if ( context != null  ) {
				context.close();
			}
			final WorkerBackgroundTask task = (WorkerBackgroundTask)r;
			long finishTime = System.currentTimeMillis();
			task.setExecutionFinishTime(finishTime);
			
			boolean success = true;
			// For tasks passed to execute, t is the exception that escaped the task's run, so any
			// such failure counts as unsuccessful.
			if (t!=null) {
				success = false;
			}
			
			if ( PCH.isRunning ) { 
				Duration pchDuration = task.getPchDurationCounter();
				if(pchDuration!=null){
					pchDuration.stop();
				}
			}
			
			if ( WorkerPoolExecutor.perfLogger.isEnabled() ) {
				WorkerPoolExecutor.perfLogger.countIn("WorkerBackgroundTask ", 
						task.getExecutionDuration(), success);
				if ( WorkerPoolExecutor.perfLogger.isIntLevelEnabled(10) ) {
					WorkerPoolExecutor.perfLogger.countIn(10,
							"WorkerBackgroundTask Execution CPU",  Perflog.getCpuTime()-task.getCpuStartTime(), success);
				}
				if ( WorkerPoolExecutor.perfLogger.isIntLevelEnabled(WorkerPool_Perf_Logging_Detail) ) {
					String className = task.getClass().getName();
					// Uses the simple class name, for example com.a.b.FooTask becomes
					// WorkerBackgroundTask::FooTask; a name without a dot is used whole because
					// lastIndexOf returns -1.
					String logName = "WorkerBackgroundTask::"
							+ className.substring(className.lastIndexOf(".") + 1);
					WorkerPoolExecutor.perfLogger.countIn(logName, 
							task.getExecutionDuration(), success);
					WorkerPoolExecutor.perfLogger.countIn(10, logName+"::CPU", 
							Perflog.getCpuTime()-task.getCpuStartTime(), success);
				}
			}
			// Per-thread perf messages are cleared because the pool reuses this thread for later
			// tasks.
			WorkerPoolExecutor.perfLogger.clearThreadMsgs();
			if(WorkerPoolExecutor.perfLogger.isEnabled() && WorkerPoolExecutor.logger.isDetailTraceEnabled()){
				WorkerPoolExecutor.logger.traceDetail(
						task.getLoggingName()+" after execution in WorkerPoolExecutor. Execution time: "+
						(finishTime-task.getExecutionStartTime()));
			}
			if (t != null){
				logger.error("error executing the task: " + task.getLoggingName(), t);
			}
			
			// A thread has just become free, so this wakes the waitor thread from its back-off
			// early to retry the rejected task.
			if(waitingPool == true){
				waitingPool = false;
			}
		} 
	}
}
