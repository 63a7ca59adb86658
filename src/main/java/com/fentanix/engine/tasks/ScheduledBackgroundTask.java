package com.fentanix.engine.tasks;

import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.perflog.Perflog;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.context.ServerCallContext;
import com.fentanix.engine.gcd.GCDAttributeId;
import com.fentanix.engine.gcd.GCDObject;
import com.fentanix.engine.gcd.GCDObjectType;
import com.fentanix.engine.gcd.ServerConfigHelper;
import com.fentanix.pch.Duration;

import java.util.List;
import java.util.Random;
import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;

public abstract class ScheduledBackgroundTask extends BackgroundTask implements Delayed
{
	private static Perflog perfLogger = Perflog.Instance();

	protected long nextRuntime = System.currentTimeMillis();
	public enum TaskState { Created, Initialized, Waiting, Started, Working, Disabled, Terminated };
	protected volatile TaskState taskState = TaskState.Created;
	protected GCDObject subsystemGCDConfig = null;
	protected GCDObjectType subsystemconfigType = null;
	protected GCDAttributeId dispatcherEnabled = GCDAttributeId.DISPATCHER_ENABLED;
	protected Object timeslotConfig = null;
	protected boolean doneInitialRandom = false;
	protected int defaultTimeslotDelayMax = 1800;
	protected int defaultDelayMsecs = 300 * 100;
	public static final int defaultSpinDampingFactor = 55;

	public static final int ScheduledPool_Perf_Logging_Detail = 15;

	/**
	 * This method is used by the ScheduledPoolExecutor to determine the
	 * order that tasks are kept in the Queue.  It specifies the time that
	 * the object should next be executed.
	 */
	public long getDelay(TimeUnit timeUnit) {
		return timeUnit.convert(nextRuntime - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
	}

    /**
     * This method is used by the ScheduledPoolExecutor to determine the
     * order that tasks are kept in the Queue.  It specifies which order
     * tasks should run in if their nextRuntime values are the same.
     */
	public int compareTo(Delayed o) {
		//if you're comparing this to yourself, of course it's equal.
		ScheduledBackgroundTask other = (ScheduledBackgroundTask)o;
		if (this == other)
			return 0;

		//the task with the earlier run-time comes first
		if (this.nextRuntime < other.nextRuntime)
			return -1;
		else if (this.nextRuntime > other.nextRuntime)
			return 1;
		
		//if both tasks have the run-time, return the one with lower serial number.
		if (this.taskSerialNumber < other.taskSerialNumber)
			return -1;
		else if (this.taskSerialNumber > other.taskSerialNumber)
			return 1;

		//shouldn't get here
		return 0;
	}

    protected void setGCDParameterForEnabledCheck(GCDObjectType subsystemconfigType, GCDAttributeId dispatcherEnabled) {
		this.subsystemconfigType = subsystemconfigType;
		if (dispatcherEnabled != null)
			this.dispatcherEnabled = dispatcherEnabled;
	}

	/**
	 * Tasks that supply no GCDAttributeId use the default dispatcher-enabled attribute.
	 */
	protected void setGCDParameterForEnabledCheck(GCDObjectType subsystemconfigType) {
		this.subsystemconfigType = subsystemconfigType;
	}
	
	protected void setTimeslotConfig(Object timeslotConfig) {
		this.timeslotConfig = timeslotConfig;
	}
	
	protected Object getTimeslotConfig() {
		return timeslotConfig;
	}
	
	protected List getRepositoryTimeslotList() {
		return null;
	}

    public void recalculateTimeslot()
    {
	    Integer calculatedDelaySeconds = getTimeslotScheduledSeconds();
	    if (calculatedDelaySeconds != null)
	    {
		    if (calculatedDelaySeconds.intValue() < 0) { //negative number indicates the negative of the number of delay seconds to the timeslot start
			    this.nextRuntime = (System.currentTimeMillis() - (calculatedDelaySeconds.intValue() * 1000));
		    }
		    else {
			    this.nextRuntime = System.currentTimeMillis();
		    }
	    }
    }
    
    /** Time by which a run asked for while the task was working must start (0: none). */
    private volatile long runAgainBy = 0;

    /** Asks for a run, while the task is working, no later than the given time. */
    synchronized void runAgainBy(long time) {
        runAgainBy = time;
    }

    void forceNextRuntime(long nextRuntime) {
    	this.nextRuntime = nextRuntime;
    }

    /**
     * This method must be implemented by the subclass to do the actual work of the task.
     * The returned long value is the delay (in milliseconds) before the next
     * execution of the unitOfWork method.
     */
    public abstract long unitOfWork(Id taskId, GCDObject subsystemGCDConfig);
    
    public boolean initialize(Id taskId, GCDObject subsystemGCDConfig) {
    	return true;
    }
    
    public void shutdown() {
    }

	/**
	 * Override the BackgroundTask's execute method to treat the ScheduledTask more
	 * simply.  The existing thread runs this task once, and the task is then
	 * rescheduled with the ScheduledPoolExecutor.
	 * 
	 * This method calls the 'unitOfWork' method that all subclasses
	 * should implement.  Because of this overriding, most state monitoring in the task
	 * can take place by the ScheduleExecutor, and be hidden from the subclasses.
	 */
	@Override
	protected void execute(com.fentanix.api.util.Id taskId, String loggingName) {
		/*
		 * Set the ForceLoadMarkForDeleted flag on the servercallcontext
		 * for the duration of the run; the original value is restored afterwards.
		 */
		ServerCallContext scc = CallState.getCallContext();
		boolean origForceMFD = false;
		if (scc != null)
			origForceMFD = scc.setForceLoadMarkForDeleted(true);

        if (shouldStop()) {
            //call shutdown
            shutdown();
            //this also performs the release() cleanup
            release();
            if (scc != null) scc.setForceLoadMarkForDeleted(origForceMFD);
            return;
        }

        if (!isEnabled()) {
            ScheduledPoolExecutor.getInstance().disableTask(this);
            if (scc != null) scc.setForceLoadMarkForDeleted(origForceMFD);
            return;
        }

        if (taskState == TaskState.Created) {
            boolean init = false;
            try {
                init = initialize(taskId, subsystemGCDConfig);
            }
            catch (Throwable t) {
                getLogger().error(getLoggingName() + " failed to initialize", t);
            }
            if (!init) {
                getLogger().error(getLoggingName() + " failed to initialize");
                nextRuntime = System.currentTimeMillis() + defaultDelayMsecs;
                ScheduledPoolExecutor.getInstance().rescheduleTask(this);
                if (scc != null) scc.setForceLoadMarkForDeleted(origForceMFD);
                return;
            }
            taskState = TaskState.Initialized;
        }
        
        Duration updatePCHDur = ScheduledPoolExecutor.getInstance().beginUpdatePCH();

        setExecutionStartTime(System.currentTimeMillis());
		if (perfLogger.isIntLevelEnabled(10))
			setCpuStartTime(Perflog.getCpuTime());

		boolean failedTemp = false;
		boolean duplicate = false;
		long delay = defaultDelayMsecs;
		try {
        	if (taskState == TaskState.Working) {
        		getLogger().error("avoided duplicated execution of the task: " + getLoggingName());
        		duplicate = true;
        		return;
        	}

        	Integer calculatedDelaySeconds = getTimeslotScheduledSeconds();
		    if (calculatedDelaySeconds != null && calculatedDelaySeconds.intValue() < 0) { //negative number indicates the negative of the number of delay seconds to the timeslot start
			    nextRuntime = (System.currentTimeMillis() - (calculatedDelaySeconds.intValue() * 1000));
                return;
		    }

            // setting the task state to working will prevent any potential duplicated run of the task.
			taskState = TaskState.Working;

			long startTime = System.currentTimeMillis();
			try {
				delay = unitOfWork(taskId, subsystemGCDConfig);
				if (!doneInitialRandom && delay > 0) {
					//add a random extra delay of up to the current delay
					Random r = new Random();
					int range = (int)delay;
					if (range > 600000)		// if > 10 minutes, use 10 minutes as max random
						range = 600000;
					delay = delay + r.nextInt(range);
					doneInitialRandom = true;
				}
			}
			catch (Throwable t)
			{
				failedTemp = true;
                getLogger().error(getLoggingName() + " running with error , with message " + t.getMessage(), t);
			}
			finally {
				ServerCallContext context = CallState.getCallContext();
				if (context != null) context.close();		// close all db objects
			}

			//prevent very short delays from occurring
			if (delay < 55) {
				delay = 55;
		        if (getLogger().isDetailTraceEnabled()) getLogger().traceDetail("the task is scheduled for immediate execution: " + getLoggingName());
			}

			long endTime = System.currentTimeMillis();
	        nextRuntime = endTime + delay;
	        long requested;
	        synchronized (this) {
	            requested = runAgainBy;
	            runAgainBy = 0;
	        }
	        if (requested > 0 && requested < nextRuntime)
	            nextRuntime = Math.max(requested, endTime);

		    calculatedDelaySeconds = getTimeslotScheduledSeconds();
		    if (calculatedDelaySeconds != null && calculatedDelaySeconds.intValue() < 0) { //negative number indicates the negative of the number of delay seconds to the timeslot start
			    nextRuntime = (System.currentTimeMillis() - (calculatedDelaySeconds.intValue() * 1000));
		    }
        }
        catch (Throwable t)
        {
        	failedTemp = true;
            getLogger().error(getLoggingName() + " running with error , with message " + t.getMessage(), t);
        }
        finally {
    		setExecutionFinishTime(System.currentTimeMillis());
            ScheduledPoolExecutor.getInstance().endUpdatePCH(failedTemp, updatePCHDur);
			if (scc != null)
				scc.setForceLoadMarkForDeleted(origForceMFD);

	        perfLogger.clearThreadMsgs();
	        if (perfLogger.isEnabled())
	        {
		        perfLogger.countIn("ScheduledBackgroundTask Execution", getExecutionDuration(), !failedTemp);
		        if (perfLogger.isIntLevelEnabled(10)) {
		            perfLogger.countIn(10,
		                               "ScheduledBackgroundTask Execution CPU", (Perflog.getCpuTime() - getCpuStartTime()), !failedTemp);
		        }

				if (perfLogger.isIntLevelEnabled(ScheduledPool_Perf_Logging_Detail))
				{
					String className = this.getClass().getName();
					String logName = "ScheduledBackgroundTask " + className.substring(className.lastIndexOf(".")+1);

					perfLogger.countIn(logName, getExecutionDuration(), !failedTemp);
					perfLogger.countIn(10,
										logName + "::CPU", (Perflog.getCpuTime() - getCpuStartTime()), !failedTemp);
				}
	        }
	        
	        if (duplicate) {
	        	// the running instance reschedules the task itself
	        }
	        else if (!shouldStop()) {
		        if (getLogger().isDetailTraceEnabled()) getLogger().traceDetail(getLoggingName() + "_" + this + " is rescheduled for execution in " + delay + "ms");
		        taskState = TaskState.Waiting;
			    ScheduledPoolExecutor.getInstance().rescheduleTask(this);
	        }
	        else
	    		taskState = TaskState.Terminated;
        }
	}
	
	protected boolean isEnabled() {
    	if (subsystemconfigType == null)
    		return true;

		try {
			boolean isEnabled = true;
			
			subsystemGCDConfig = ServerConfigHelper.getConfigObject(subsystemconfigType);
			// null subsystemGCDConfig means we are during automatic upgrade process.  
			// We are forcing is enabled to be false to avoid the task run during GCD is being upgraded.
			
			if (null != subsystemGCDConfig) {
				isEnabled = subsystemGCDConfig.getBooleanValue(dispatcherEnabled, 0, true);
			}
			else {
				getLogger().warn(getLoggingName() + " is not enabled because the ongoing upgrade!");
				isEnabled = false;
			}		
			
			if (isEnabled != prevEnabled)
			{
				if (isEnabled) {
					this.dispatcherEnabled(subsystemGCDConfig);
					getLogger().info(getLoggingName() + " is enabled");
				}
				else {
					if (null != subsystemGCDConfig)
						this.dispatcherDisabled(subsystemGCDConfig);
					getLogger().info(getLoggingName() + " is disabled");
				}
				prevEnabled = isEnabled;
			}
			return isEnabled;
		}
		catch (Throwable t) {
			getLogger().error("Can't determine if background task is disabled (continuing)", t);
			return false;
		}
	}
	
	private Integer getTimeslotScheduledSeconds() {
	    if (subsystemconfigType != null && timeslotConfig != null)
	    {
		    int scheduledMins = BackgroundTask.calculateCurrentScheduledSeconds(subsystemconfigType, timeslotConfig);
		    if (scheduledMins < -defaultTimeslotDelayMax)
			    scheduledMins = -defaultTimeslotDelayMax;

		    return scheduledMins;
	    }
        return null;
	}

}
