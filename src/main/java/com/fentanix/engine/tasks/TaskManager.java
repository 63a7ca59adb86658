/*
 * Starts and stops background tasks for the current domain context and routes each task to the
 * executor that runs it. startupTasks creates the root task through startTasks, which instantiates
 * each class reflectively and passes it to runTask; runTaskAndThrow configures the task and hands
 * it to the scheduled or the worker pool by its type. The lookup methods delegate to the current
 * context's root task. shutdownTasks reuses stopTasks, which releases every task before waiting
 * for each one to end. GCDMonitor is a scheduled task that checks the GCD for changes and resets
 * its own polling interval from GCD configuration.
 */
package com.fentanix.engine.tasks;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.auditdisposition.AuditDisposition;
import com.fentanix.engine.cbr.CBRDispatcherForVerity;
import com.fentanix.engine.cbr.CBRIndexer;
import com.fentanix.engine.cbr.CBRInitializerTask;
import com.fentanix.engine.cbr.spi.CSSIndexRebalancingTask;
import com.fentanix.engine.content.TTLStreamReaper;
import com.fentanix.engine.content.cfs_import_agent.CFSImportAgent;
import com.fentanix.engine.content.replication.ConnectivityTask;
import com.fentanix.engine.context.DomainContext;
import com.fentanix.engine.conversion.ContentConversionInitTask;
import com.fentanix.engine.gcd.GCD;
import com.fentanix.engine.gcd.GCDAttributeId;
import com.fentanix.engine.gcd.GCDObject;
import com.fentanix.engine.gcd.GCDObjectType;
import com.fentanix.engine.gcd.ServerConfigHelper;
import com.fentanix.engine.init.StartupUtility;
import com.fentanix.engine.metadatacache.CacheUpdateDispatcher;
import com.fentanix.engine.publish.PublishRequestDispatcher;
import com.fentanix.engine.queueitem.AsyncUpgradeStateUpdateTask;
import com.fentanix.engine.queueitem.ContentQueueDispatcher;
import com.fentanix.engine.queueitem.QueueItemDispatcher;
import com.fentanix.engine.queueitem.classloader.CodeModuleCacheUpdateTask;
import com.fentanix.engine.replication.InboundReplicationDispatcher;
import com.fentanix.engine.replication.OutboundReplicationDispatcher;
import com.fentanix.engine.sweep.SweepDispatcher;
import com.fentanix.engine.upgrade.UpgradeDispatcher;
import com.fentanix.engine.upgrade.UpgraderTask;
import com.fentanix.engine.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class TaskManager
{
  private static final Logger logger = Logger.getLogger(TaskManager.class, SubSystem.Engine);
   
  //This setting disables upgrading foundation support.
  static final boolean autoUpgradeDisabled = ConfigValueLookup.getValueAsBoolean(
          "com.fentanix.engine.upgrade.AutoUpgradeDisabled", false);
  
  //This setting is for capturing a list of object stores (by non-guid symbolic name) to be upgraded. 
  //If object stores are not specified with this property, all object stores would be upgraded.   
  static final String upgradeSpecificObjectStores = ConfigValueLookup.getValue(
      "com.fentanix.engine.upgrade.ObjectStores", null);
      
  /**
   * startupTasks casts element 0 of the started list to RootTask, so RootTask must stay first
   * here.
   */
  private static final Class[] rootTasks={RootTask.class};
  /**
   * Tasks start in array order. The Verity variant below adds CBRDispatcherForVerity.FailOver and
   * leaves out ContentConversionInitTask.
   */
  static final Class[] masterDomainTasks={GCDMonitor.class,TTLStreamReaper.class, CFSImportAgent.class, CodeModuleCacheUpdateTask.class, 
    AsyncUpgradeStateUpdateTask.class, CBRInitializerTask.class, CSSIndexRebalancingTask.class, ContentConversionInitTask.class};
  static final Class[] masterDomainTasksVerity = {GCDMonitor.class, TTLStreamReaper.class, CFSImportAgent.class, 
    CodeModuleCacheUpdateTask.class, CBRDispatcherForVerity.FailOver.class, AsyncUpgradeStateUpdateTask.class, CBRInitializerTask.class, CSSIndexRebalancingTask.class};
  static final Class[] tenantDomainTasks={GCDMonitor.class, AsyncUpgradeStateUpdateTask.class, CFSImportAgent.class};
  static final Class[] objectStoreTasks={CacheUpdateDispatcher.class,ContentQueueDispatcher.class, ConnectivityTask.class};
  static final Class[] objectStoreSiteTasks={
                                     QueueItemDispatcher.class,PublishRequestDispatcher.class,
                                     CBRIndexer.class, InboundReplicationDispatcher.class,
                                     OutboundReplicationDispatcher.class,
                                     AuditDisposition.class,
                                     SweepDispatcher.class
                                    };
  static final Class[] upgraderTasks = {UpgraderTask.class};
  static final Class[] upgradeDispatcherTasks = {UpgradeDispatcher.class};
  static final String upgradeDispatcherName = "UpgradeDispatcher";
  /**
   * Fixed subject id used for the upgrade dispatcher task.
   */
  static final Id upgradeDispatcherId = new Id("{9797eaf6-7a58-4462-adf6-f334096d1238}");
  static final String rootTaskName = "RootTask";
  /**
   * Serves both as the fallback subject id in startupTasks and as the map key that shutdownTasks
   * uses when stopping the root task.
   */
  static final Id rootTaskId = new Id("{317d9777-c98b-40a9-b44b-7c24fd904552}");

  public static BackgroundTask getObjectStoreTask(Id dsId, Class taskClass)
  {
    // There is no null check on the context here, unlike startupTasks, so calling this without a
    // current DomainContext throws NullPointerException.
    return DomainContext.getCurrent().getRootTask().getObjectStoreTask(dsId,taskClass);
  }
  
  public static BackgroundTask getDomainTask(Class taskClass)
  {
    return DomainContext.getCurrent().getRootTask().getDomainTask(taskClass);
  }
  
  public static ArrayList<BackgroundTask> getObjectStoreTaskArray(Id dsId, Class taskClass)
  {
      return DomainContext.getCurrent().getRootTask().getObjectStoreTaskArray(dsId,taskClass);
  }

  /**
   * Walks the superclass chain from targetClass upward, so a class counts as its own subclass and
   * interfaces never match. A null targetClass returns false.
   */
  static boolean isSubClassOf(Class targetClass, Class baseClass)
  {
    while (targetClass!=null)
    {
      if (targetClass.equals(baseClass))
      {
        return(true);
      }
      targetClass=targetClass.getSuperclass();
    }
    return(false);
  }

  public static RootTask startupTasks()
  {
    // May be null; the subject id and the task name both fall back to fixed values in that case.
    DomainContext ctx = DomainContext.getCurrent();

    String taskName = rootTaskName;
    Id taskId = null == ctx ? rootTaskId : ctx.getId();

    if (ctx != null && ctx.isTenant())
    {
      // Tenant contexts get a per-tenant name, for example "RootTask_" followed by the tenant's
      // symbolic name. The master domain keeps plain "RootTask".
      taskName = taskName + "_" + ctx.getSymbolicName();
    }

    // The second null check also covers a context whose getId() returns null.
    ArrayList<BackgroundTask> root = startTasks(rootTasks, (taskId == null) ? rootTaskId : taskId, taskName);
    // If RootTask cannot be instantiated, startTasks returns an empty list and get(0) throws
    // IndexOutOfBoundsException. If only scheduling fails, the unscheduled instance is still
    // returned.
    return (RootTask) root.get(0);
  }

  public static void  shutdownTasks()
  {
    DomainContext ctx = DomainContext.getCurrent();
    ArrayList<BackgroundTask> rootTaskList = new ArrayList<BackgroundTask>();
    rootTaskList.add(ctx.getRootTask());

    if (null != rootTaskList)
    {
      // Wraps the single root task in a one-entry map so the map-based stopTasks can be reused.
      // The map is local, so its synchronization and removal affect nothing else.
      HashMap<Id, ArrayList<BackgroundTask>> rootTaskMap = new HashMap<Id,ArrayList<BackgroundTask>>();
      rootTaskMap.put(rootTaskId, rootTaskList);
      stopTasks(rootTaskMap, rootTaskId);
      // Requested only after stopTasks has waited for every task to end.
      Runtime.getRuntime().runFinalization();
      Runtime.getRuntime().gc();
    }
  }

  public static boolean runTask(BackgroundTask task, Id subjectId, String name)
  {
    return runTask(task, subjectId, name, null);
  }
  
  public static boolean runTask(BackgroundTask task, Id subjectId, String name, BackgroundTask parentTask)
  {
    try
    {
      // Any Throwable, including errors from configure or from the executors, is logged and turned
      // into a false result.
      runTaskAndThrow(task, subjectId, name, parentTask);   
      return true;
    }
    catch (Throwable e)
    {
      logger.error("Exception starting a background task, class="+task.getClass()+", id="+subjectId+", name="+name,e);
    }
    return false;
  }
  
  //This method throws if not successful
  public static void runTaskAndThrow(BackgroundTask task, Id subjectId, String name, 
                                     BackgroundTask parentTask) 
  {
    // Configuration must come first so the task already holds its subject id, name and parent when
    // an executor picks it up.
    task.configure(subjectId,name, parentTask);
    
    if (task instanceof ScheduledBackgroundTask)
    {
      // The ScheduledBackgroundTask check comes first and takes precedence over the worker check.
      ScheduledPoolExecutor.getInstance().scheduleTask((ScheduledBackgroundTask)task);
    }
    else if(task instanceof WorkerBackgroundTask)
    {
      WorkerPoolExecutor.getInstance().scheduleWork((WorkerBackgroundTask)task);
    }
    else
    {
        //Should never happen.
      logger.error(" Task type is not supported in the background framework !"+
          task.getLoggingName());
      // Any BackgroundTask that is neither scheduled nor a worker is rejected with E_BAD_OBJECT.
      throw new EngineRuntimeException(ExceptionCode.E_BAD_OBJECT, 
          " Task type is not supported in the background framework !"+
          task.getLoggingName()); 
    }
  }
  
  /**
   * Run a scheduled task now. THe task must have been properly launched.
   * @param task
   */
  public static void runTaskNow(ScheduledBackgroundTask task)
  {
    // Only valid for a task already passed to runTask or runTaskAndThrow.
    ScheduledPoolExecutor.getInstance().runTaskNow(task);
  }
  
  /**
   * Delay the next run of a scheduled task.
   * @param task
   * @param delayInMs
   */
  public static void runTaskWithDelay(ScheduledBackgroundTask task, long delayInMs)
  {
    ScheduledPoolExecutor.getInstance().runTaskWithDelay(task, delayInMs);
  }
  
  /**
   * Stop a scheduled tasks and release its resources.
   * @param task
   */
  public static void terminateTask(ScheduledBackgroundTask task)
  {
    ScheduledPoolExecutor.getInstance().terminateTask(task); 
  }

  static ArrayList<BackgroundTask> startTasks(Class[] classes, Id id, String name)
  {
    ArrayList<BackgroundTask> taskList = new ArrayList<BackgroundTask>();
    // Each class needs a public no-argument constructor for newInstance.
    for (int idx=0; idx<classes.length; idx++)
    {
      try
      {
        BackgroundTask task = (BackgroundTask) classes[idx].newInstance();
        // The task is added before it is run, so the list keeps instances whose scheduling failed.
        // A class that fails to instantiate is logged and skipped, so the list can be shorter than
        // the array.
        taskList.add(task);
        if (logger.isModerateTraceEnabled())
        {
          logger.traceModerate("Starting task class '"+classes[idx].getName()+"'...");
        }
        runTask(task, id, name);
      }
      catch (Throwable e)
      {
        logger.error("Exception starting a background task, class="+classes[idx]+", id="+id+", name="+name,e);
      }
    }
    return taskList;
  }

  public static void checkCBRDispatchers(Id dsId, String name) 
  {
    DomainContext.getCurrent().getRootTask().checkCBRDispatchers(dsId, name);
  }
  
  static void stopTasks(Map map, Id id)
  {
    // Holding the map's lock serializes concurrent stops for the same id. The first caller removes
    // the entry, and later callers find null and do nothing.
    synchronized(map)
    {
      List taskList=(List)map.get(id);
      if (null!=taskList)
      {
        stopTasks(taskList);
        // The entry is removed only after every task in it has ended.
        map.remove(id);
      }
    }
  }

  static void stopTasks(List taskList)
  {
    // First pass: release every task so that all of them begin winding down together. Null entries
    // are skipped.
    Iterator iter=taskList.iterator();
    BackgroundTask task;
    while (iter.hasNext())
    {
      task=(BackgroundTask)iter.next();
      if (null!=task)
      {
        if (logger.isModerateTraceEnabled())
        {
          logger.traceModerate("Stopping task class '"+task.getClass().getName()+"'...");
        }
        task.release();
      }
    }
    // Second pass: wait for each task in turn. Total wait is roughly the slowest task rather than
    // the sum of all tasks.
    iter=taskList.iterator();
    while (iter.hasNext())
    {
      task=(BackgroundTask)iter.next();
      if (null!=task)
      {
        if (logger.isModerateTraceEnabled())
        {
          logger.traceModerate("Waiting for task class to complete: '"+task.getClass().getName()+"'...");
        }
        task.waitForThreadEnded(); // otherwise if end quickly, will still be active...
      }
    }
  }

  /**
  *
  * Inner class  to track GCD changes.
  *
  */
  public static class GCDMonitor extends ScheduledBackgroundTask
  {
    /**
     * Shadows the outer logger so that GCDMonitor messages go to the GCD subsystem.
     */
    final private static Logger logger = Logger.getLogger(GCDMonitor.class, SubSystem.GCD);

    /**
     * Seconds. unitOfWork converts this value to the milliseconds it returns.
     */
    private int pollingInterval = 30; // Default delay, in seconds. Will be overridden by GCD property
    /**
     * -1 means no epoch has been seen yet. checkAndNotify receives the last epoch and returns the
     * one stored for the next run.
     */
    private long gcdEpoch = -1L;

    /**
     * Task name used in logging
     */
    protected String getName(Id subjectId, String name)
    {
      return "GCDMonitor";
    }

    protected Logger getLogger()
    {
      return logger;
    }

    /**
     * Returns the delay in milliseconds before the next run. While the domain is unavailable, the
     * previous interval is kept, so the default of 30 seconds yields 30000.
     */
    public long unitOfWork(Id subjectId, GCDObject config)
    {
      int prevTTL;

      if (GCD.isDomainAvailable()) // This has to be a local mode call only, GCD may not be able to reply (GCD change checking).
      {
        // Switches to database mode before checking, so that checkAndNotify reads current GCD
        // state.
        GCD.returnToDatabaseMode(); // Change GCD to database mode if needed.
        gcdEpoch=GCD.checkAndNotify(gcdEpoch);

        GCDObject serverCacheConfiguration=ServerConfigHelper.getConfigObject(GCDObjectType.SERVER_CACHE_CONFIGURATION);

        if (serverCacheConfiguration!=null)
        {
          prevTTL=pollingInterval;
          // The current interval is passed as the fallback. For example, a GCD_CACHE_TIMEOUT of 60
          // makes the next run wait 60000 ms, and a missing value keeps 30.
          pollingInterval=serverCacheConfiguration.getIntegerValue(GCDAttributeId.GCD_CACHE_TIMEOUT,
                                                                                 0, pollingInterval);

          // Logs only when the interval actually changed.
          if (logger.isModerateTraceEnabled() && prevTTL!=pollingInterval)
          {
            logger.traceModerate("GCDMonitor: new TTL value = "+pollingInterval);
          }          
        }
      }
      return pollingInterval*1000;

    }

  }  

  /**
   * Starts the engine as the application server does (StartupUtility.startASSystem, which starts
   * the master domain and its root task); it runs until the process is stopped.
   */
  public static void main(String arg[])
  {
    System.out.println("Starting TaskManager...");
    // The hook is registered before startup so that StartupUtility.destroy runs however the
    // process is stopped.
    Runtime.getRuntime().addShutdownHook(new Thread(() -> StartupUtility.destroy()));
    // Called with an empty map of startup parameters.
    StartupUtility.startASSystem(new HashMap());
  }
}
