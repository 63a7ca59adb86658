package com.fentanix.engine.content.cache;

import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.gcd.GCDObject;
import com.fentanix.engine.tasks.ScheduledBackgroundTask;
import com.fentanix.engine.tasks.TaskManager;
import com.fentanix.engine.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * Task that runs global operations on the content cache data directory. The
 * task periodically scans each managed cache area, and may start up a global
 * operation worker for it.
 * 
 */
class GlobalOperationsTask
  extends ScheduledBackgroundTask
  implements GlobalOperationWorker.CallingTask
{
  //////////////////////////////////////////////////////////////////////////////
  // Static Variables
  //////////////////////////////////////////////////////////////////////////////

  private static final Logger logger =
    Logger.getLogger( GlobalOperationsTask.class, SubSystem.ContentCache );

  /**
   * Default poll interval in milliseconds, used when Content.CacheGlobalOperationsPeriod is not
   * configured.
   */
  private static final long GLOBAL_OPS_POLL_PERIOD = 15 * 1000; // 15 seconds

  //////////////////////////////////////////////////////////////////////////////
  // Instance Variables
  //////////////////////////////////////////////////////////////////////////////

  // Our notion of all of the managed areas and active operations for them
  private final HashMap areas = new HashMap();

  // Poll period, configurable, defaulting to GLOBAL_OPS_POLL_PERIOD
  private static final long globalOperationsPollPeriod =
    ConfigValueLookup.getValueAsLong( "Content.CacheGlobalOperationsPeriod",
      GLOBAL_OPS_POLL_PERIOD );

  //////////////////////////////////////////////////////////////////////////////
  // Constructors
  //////////////////////////////////////////////////////////////////////////////

  GlobalOperationsTask( List cacheAreaGCDObjs, List physAreas )
  {
    // The two lists are paired by index: entry i of physAreas belongs to entry i of
    // cacheAreaGCDObjs, so physAreas must be at least as long.
    for ( int i = 0; i < cacheAreaGCDObjs.size(); i++ )
    {
      GCDObject areaGCDObj = (GCDObject) cacheAreaGCDObjs.get( i );
      PhysicalArea physArea = (PhysicalArea) physAreas.get( i );
      this.areas.put( areaGCDObj.getId(), new AreaInfo( areaGCDObj, physArea ) );
    }
  }

  /**
   * Called when the cache configuration changes.
   * 
   * @param cacheAreaGCDObjs The new collection of cache areas.
   * @param physAreas The new collection of physical areas, matching the cache
   *          areas by position.
   */
  void configChange( List cacheAreaGCDObjs, List physAreas )
  {
    logger.traceDetail( "GlobalOperationsTask notified of configuration change." );
    // Released workers are collected while holding the lock and waited for only after it is
    // released.
    ArrayList releasedWorkers = null;
    synchronized ( this )
    {
      // Build the set of areas configured for this subsystem
      HashSet configedAreas = new HashSet();
      for ( int i = 0; i < cacheAreaGCDObjs.size(); i++ )
      {
        GCDObject areaGCDObj = (GCDObject) cacheAreaGCDObjs.get( i );
        PhysicalArea physArea = (PhysicalArea) physAreas.get( i );
        Id areaId = areaGCDObj.getId();
        configedAreas.add( areaId );
        // Areas are keyed by the id of their GCD object.
        AreaInfo info = (AreaInfo) this.areas.get( areaId );
        if ( info == null ) // this is a new area
        {
          if ( logger.isDetailTraceEnabled() )
            logger.traceDetail( "Area " + areaId
              + " was added to configuration." );
          info = new AreaInfo( areaGCDObj, physArea );
          this.areas.put( areaId, info );
        }
        else if ( areaGCDObj.getEpoch() != info.cacheAreaGCDObj.getEpoch() )
        // the configuration has changed, so we reset the cached GCD object and
        // updates the physical area object
        {
          // Only an epoch change counts as a configuration change. With the same epoch, the stored
          // GCD object and physical area are kept even if new instances were passed in.
          if ( logger.isDetailTraceEnabled() )
            logger.traceDetail( "Configuration of area " + areaId
              + " has changed." );
          info.cacheAreaGCDObj = areaGCDObj;
          info.physArea = physArea;
          // notify the worker, if any, that the configuration changed
          checkWorkerEnded( info );
          // A worker that has already ended was cleared just above, so only a live worker is
          // notified.
          if ( info.worker != null )
          {
            logger.traceDetail( "Notifying running worker thread of configuration change." );
            info.worker.configChange( info.cacheAreaGCDObj, info.physArea );
          }
        }
      }

      // Now check for old configuration references still in our state
      for ( Iterator it = this.areas.values().iterator(); it.hasNext(); )
      {
        AreaInfo info = (AreaInfo) it.next();
        // The id comes from the stored GCD object. The first loop keeps that object's id equal to
        // its map key, so it can be compared against configedAreas.
        Id areaId = info.cacheAreaGCDObj.getId();
        if ( !configedAreas.contains( areaId ) ) // this area was deleted
        {
          if ( logger.isDetailTraceEnabled() )
            logger.traceDetail( "Area " + areaId
              + " is no longer in the collection of areas." );
          checkWorkerEnded( info );
          if ( info.worker != null )
          {
            logger.traceDetail( "Releasing worker thread" );
            if ( releasedWorkers == null )
              releasedWorkers = new ArrayList();
            releasedWorkers.add( info.worker );
            // The worker is released now but is joined later, outside the lock.
            info.worker.release();
          }
          // Removing through the iterator avoids a ConcurrentModificationException while iterating
          // the map's values.
          it.remove();
        }
      }
      // Requests an immediate run so workers for newly added areas are considered without waiting
      // a full poll period.
      TaskManager.runTaskNow( this );
    }

    // Wait for threads to end, which must of course run without a lock, to
    // avoid deadlock.
    if ( releasedWorkers != null )
      for ( int i = 0; i < releasedWorkers.size(); i++ )
      {
        GlobalOperationWorker worker =
          (GlobalOperationWorker) releasedWorkers.get( i );
        worker.waitForThreadEnded();
      }
  }

  //////////////////////////////////////////////////////////////////////////////
  // GlobalOperationWorker.CallingTask Implementation Public Methods
  //////////////////////////////////////////////////////////////////////////////

  /**
   * Callback for the global operation worker thread to check if it should end.
   * 
   * @return <code>true</code> if the worker thread should end.
   */
  public boolean shouldCallingTaskEnd()
  {
    // A worker stops when this task is told to stop.
    return shouldStop();
  }

  //////////////////////////////////////////////////////////////////////////////
  // Task Implementation Methods
  //////////////////////////////////////////////////////////////////////////////

  /**
   * Initializes the task.
   * 
   * @param id The ID passed to the task.
   * @param gcd The GCD object passed to the task.
   * @return The result of the superclass initialization.
   */
  public boolean initialize( Id id, GCDObject gcd )
  {
    logger.traceDetail( "Content cache GlobalOperationsTask starting" );
    return super.initialize( id, gcd );
  }

  /**
   * A unit of work represents checking for operations on each of the content
   * cache areas.
   * 
   * @param id The ID passed to the task.
   * @param gcd The GCD object passed to the task.
   * @return The number of milliseconds until the next work should be
   *         performed.
   */
  public long unitOfWork( Id id, GCDObject gcd )
  {
    doWork();
    // The return value is the delay in milliseconds before the next unit of work.
    return globalOperationsPollPeriod;
  }

  /**
   * Checks each area in turn. Note that a worker thread may have been running
   * when the task gets executed.
   */
  private synchronized void doWork()
  {
    // The method is synchronized, so this scan never overlaps with configChange or the locked part
    // of shutdown that edit the areas map.
    for ( Iterator it = this.areas.values().iterator(); it.hasNext(); )
    {
      AreaInfo info = (AreaInfo) it.next();
      checkWorkerEnded( info ); // ensure that if it had ended, we get past the
                                // null check below
      if ( info.worker == null )
        try
        {
          // This may return null when there is nothing to start. The area then has no worker and
          // is checked again on the next poll.
          info.worker =
            GlobalOperationWorker.checkStartOperation( info.cacheAreaGCDObj,
              info.physArea, this );
          if ( logger.isDetailTraceEnabled() && info.worker != null )
            logger.traceDetail( "A worker thread was launched for area "
              + info.cacheAreaGCDObj.getId() );
        }
        catch ( Throwable t )
        {
          // Throwable is caught so that a failure on one area does not stop the scan of the
          // remaining areas. The worker stays null and the area is retried on the next poll.
          if ( logger.isErrorEnabled() )
            logger.error(
              "Problem checking for start of an operation on area "
                + info.cacheAreaGCDObj.getId(), t );
        }
      // A stop request is checked after each area, so the scan can end partway through.
      if ( shouldStop() )
        break;
    }
  }

  /** Shuts down the task. */
  public void shutdown()
  {
    ArrayList releasedWorkers = null;
    synchronized ( this )
    {
      for ( Iterator it = this.areas.values().iterator(); it.hasNext(); )
      {
        AreaInfo info = (AreaInfo) it.next();
        checkWorkerEnded( info ); // ensure that if it had ended, we get past
                                  // the null check below
        if ( info.worker != null )
        {
          if ( logger.isDetailTraceEnabled() )
            logger.traceDetail( "As global operations task ends, releasing "
              + "running worker thread for area "
              + info.cacheAreaGCDObj.getId() );
          if ( releasedWorkers == null )
            releasedWorkers = new ArrayList();
          // All workers are released first and then joined outside the lock. A joined worker could
          // otherwise need this task's monitor, for example through doWork or configChange.
          info.worker.release();
          releasedWorkers.add( info.worker );
        }
      }
    }

    // Wait for threads to end, which must of course run without a lock, to
    // avoid deadlock.
    if ( releasedWorkers != null )
      for ( int i = 0; i < releasedWorkers.size(); i++ )
      {
        GlobalOperationWorker worker =
          (GlobalOperationWorker) releasedWorkers.get( i );
        worker.waitForThreadEnded();
      }
    // Close the call context of this thread.
    CallState.getCallContext().close();
  }

  /** @return The name of this task */
  protected String getName( Id id, String name )
  {
    return "GlobalOperationsTask";
  }

  /**
   * Gets the logger for the global operations task.
   * 
   * @return The logger.
   */
  protected Logger getLogger()
  {
    return logger;
  }

  /** Checks whether a worker thread with the specified area state has ended. */
  private void checkWorkerEnded( AreaInfo info )
  {
    // An ended worker's handle is cleared so that doWork can start a new worker for the area.
    if ( info.worker != null && info.worker.hasEnded() )
      info.worker = null;
  }

  //////////////////////////////////////////////////////////////////////////////
  // Nested Classes
  //////////////////////////////////////////////////////////////////////////////

  /** Container for collected data about managed cache areas */
  private class AreaInfo
  {
    /**
     * These fields are replaced by configChange when the area's epoch changes. They are read and
     * written only while holding the task's lock.
     */
    private GCDObject cacheAreaGCDObj;
    private PhysicalArea physArea;
    /**
     * null when no worker is running for the area.
     */
    private GlobalOperationWorker worker;

    private AreaInfo( GCDObject areaGCDObj, PhysicalArea physArea )
    {
      this.cacheAreaGCDObj = areaGCDObj;
      this.physArea = physArea;
    }
  }
}
