/*
 * Runs as a scheduled background task that refreshes the counters of each physical cache area on
 * every run, and once more at shutdown. For each area it picks the argument to pass to
 * refreshCounters from the area's status and whether the area belongs to the server's site.
 * configChange swaps in new area lists under the task's monitor. doWork copies both lists under
 * the same monitor and then updates from the copies, so a change during an update does not affect
 * that pass.
 */
package com.fentanix.engine.content.cache;

import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.gcd.GCDObject;
import com.fentanix.engine.tasks.ScheduledBackgroundTask;
import com.fentanix.engine.util.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Content cache monitor task periodically refreshing the counters of the cache areas.
 */
final class MonitorTask
extends ScheduledBackgroundTask
{
	private final static Logger logger = Logger.getLogger(ContentCache.class, SubSystem.ContentCache);

	// 30 second sleep period of this scheduler thread
	private final static long SLEEP_PERIOD_MILLIS = 30*1000;
    
    /**
     * Delay in milliseconds returned from unitOfWork, default 30000, so counters are refreshed
     * about every 30 s.
     */
    private final static long reschedulePeriod = ConfigValueLookup.getValueAsLong(
    		"Content.CacheMonitorTaskPeriod", SLEEP_PERIOD_MILLIS);

	private final static long DIFFERENT_SITE_COUNTER_UPDATE_INTERVAL = 10 * 60 * 1000;

	/**
	 * Default 600000 ms (10 minutes); passed to refreshCounters for open areas belonging to
	 * another site.
	 */
	private final static long differentSiteCounterUpdateInterval = ConfigValueLookup.getValueAsLong(
    		"Content.CacheMonitorDifferentSiteCounterUpdateInterval", DIFFERENT_SITE_COUNTER_UPDATE_INTERVAL);

	private List physAreas;
	private List areaGCDObjs;

	//--------------------------------------------------
	MonitorTask(List physAreas, List areaGCDObjs)
	{
		this.physAreas = physAreas;
		this.areaGCDObjs = areaGCDObjs;
	}

	//--------------------------------------------------
	static void updateCountersOfAreas(List physAreas, List areaGCDObjs, Id serverSiteId)
	{
		// The two lists are paired by index: when areaGCDObjs is non-null, entry i must describe
		// physAreas entry i, and the list must be at least as long.
		for (int i=0;i<physAreas.size();i++)
		{
			PhysicalArea physArea = (PhysicalArea) physAreas.get(i);

			GCDObject areaGCDObj = null;
			if (areaGCDObjs != null)
			{
				areaGCDObj = (GCDObject) areaGCDObjs.get(i);
			}

			// With no GCD object the area is treated as closed and not same-site, so it gets -1.
			boolean closed = true;
			boolean sameSite = false;
			if (areaGCDObj != null)
			{
				// Only status 1 counts as closed here; any other status takes the same-site or
				// different-site branch.
				closed = (CacheUtil.getCacheStatus(areaGCDObj) == 1);
				if (serverSiteId != null)
				{
					Id areaSiteId = CacheUtil.getSiteId(areaGCDObj);
					if (areaSiteId != null)
					{
						sameSite = serverSiteId.equals(areaSiteId);
					}
				}
			}

			try
			{
				// Closed gives -1, open on the server's site gives 0, and open on another site
				// gives the configured interval; if the server's site id is null, every open area
				// takes the interval.
				long wantLatest = -1;
				if (closed)
				{
					wantLatest = -1;
				}
				else if (sameSite)
				{
					wantLatest = 0;
				}
				else
				{
					wantLatest = differentSiteCounterUpdateInterval;
				}
				
				physArea.refreshCounters(wantLatest);
			}
			catch (Throwable t)
			{
				// Caught per area, so one failing area does not stop the refresh of the rest.
				logger.error("Problem refreshing counters", t);
			}
		}
	}

	//--------------------------------------------------
	synchronized void configChange(List physAreas, List areaGCDObjs)
	{
		logger.traceDetail("ContentCache MonitorTask notified of configuration change.");
		this.physAreas = physAreas;
		this.areaGCDObjs = areaGCDObjs;
	}

	//--------------------------------------------------
	protected String getName(Id id, String name)
	{
		return "ContentCache_MonitorTask";
	}

	//--------------------------------------------------
	protected Logger getLogger()
	{
		return logger;
	}
	
	//--------------------------------------------------
	public boolean initialize(Id id, GCDObject config)
	{ 
		logger.traceDetail("ContentCache MonitorTask thread starting");
		return super.initialize(id, config);
	}
	
	//--------------------------------------------------
	public long unitOfWork(Id id, GCDObject gcd)
	{ 
		doWork();
		
		// The returned value is the delay before the next run.
		return reschedulePeriod;
	}
	
	//--------------------------------------------------
	public void shutdown()
	{
		logger.traceDetail("ContentCache MonitorTask thread shutting down.");
		
		// A final refresh before the task stops, after which the thread's call context is closed.
		doWork();
		
		CallState.getCallContext().close();
	}

	//--------------------------------------------------
	private void doWork()
	{
		Id serverSiteId = CacheUtil.safeGetServerSiteId(); 

		ArrayList curPhysAreas = new ArrayList();
		ArrayList curAreaGCDObjs = new ArrayList();
		if (physAreas != null && areaGCDObjs != null)
		{
			// The lists are copied under the monitor that configChange also holds, so the update
			// below runs without holding the lock and never sees a half-applied change.
			synchronized (this)
			{
				curPhysAreas.addAll(physAreas);
				curAreaGCDObjs.addAll(areaGCDObjs);
			}

			updateCountersOfAreas(curPhysAreas, curAreaGCDObjs, serverSiteId);	
		}
	}
}
