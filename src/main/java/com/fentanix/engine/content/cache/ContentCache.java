package com.fentanix.engine.content.cache;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.content.DirStruct;
import com.fentanix.engine.context.DomainContext;
import com.fentanix.engine.gcd.GCD;
import com.fentanix.engine.gcd.GCDAttributeId;
import com.fentanix.engine.gcd.GCDHelper;
import com.fentanix.engine.gcd.GCDListener;
import com.fentanix.engine.gcd.GCDObject;
import com.fentanix.engine.gcd.GCDObjectType;
import com.fentanix.engine.gcd.ServerConfigHelper;
import com.fentanix.engine.tasks.ScheduledBackgroundTask;
import com.fentanix.engine.tasks.TaskManager;
import com.fentanix.engine.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public final class ContentCache
{
	private static final Logger logger = Logger.getLogger( ContentCache.class, SubSystem.ContentCache );

	// GCD listener
	private static CacheGCDListener gcdListener = new CacheGCDListener();

	// whether started or shutdown
	private static boolean started;

	// configuration tracking
	private static long configGCDEpoch;
	private static GCDObject serverConfigGCDObj;
	private static Id serverCacheId;

	// cache areas, key = CacheArea internal id, value = CacheArea
	private final static HashMap cacheAreas;

	// physical areas, key = physical root dir path plus site id, value = PhysicalArea
	private final static HashMap physAreas;

	// background tasks
	private static MonitorTask monitorTask;
	private static GlobalOperationsTask globalOpsTask;
	private static UnusedFilesReaper unusedFilesReaper;

	/**
	 * The listener is registered when the class loads. Updates before startupCache or after
	 * shutdownCache return early because started is false.
	 */
	static
	{
		// register for GCD notifications
		GCD.addListener( DomainContext.getMaster(), gcdListener );
		
		// initialize
		configGCDEpoch = -1;
		cacheAreas = new HashMap();
		physAreas = new HashMap();
	}

	private ContentCache()
	{
	}

	/**
	 * Background runnables start before started is set. The closing call then applies the current
	 * configuration, because GCD updates before this point were ignored.
	 */
	public synchronized static void startupCache()
	{
		if( started )
		{
			logger.warn( "ContentCache.startupCache() already called.");
			return;
		}

		logger.traceDetail( "Starting up content cache if one configured.  If no other messages logged, then none was.");

		// start persistent background runnables
		PopulationHandler.startup();
		InvalidElementHandler.startup();
		InboundFileMover.startup();
		FileBackgroundWriter.startup();

		// at this point, the content cache is started
		started = true;

		// process existing configuration
		handleConfigChanges();
	}

	/**
	 * Tasks are released and runnables shut down before started is cleared. The cache maps are
	 * cleared only after every released task has ended. Resetting serverConfigGCDObj makes the
	 * next startup treat the configuration as changed.
	 */
	public synchronized static void shutdownCache()
	{
		if( ! started )
			return;

		logger.traceDetail( "Shutting down content cache.");

		// build list of released tasks
		ArrayList releasedTasks = new ArrayList();

		// stop monitor task, if running
		if( monitorTask != null )
		{
			logger.traceDetail( "Shutting down MonitorTask");
			monitorTask.release();
			releasedTasks.add( monitorTask );
			monitorTask = null;
		}

		// stop global operations task, if running
		if( globalOpsTask != null )
		{
			logger.traceDetail( "Shutting down GlobalOperationsTask");
			globalOpsTask.release();
			releasedTasks.add( globalOpsTask );
			globalOpsTask = null;
		}
		
		// stop unused files reaper, if running
		if( unusedFilesReaper != null )
		{
			logger.traceDetail( "Shutting down UnusedFilesReaper");
			unusedFilesReaper.release();
			releasedTasks.add( unusedFilesReaper );
			unusedFilesReaper = null;
		}

		// shutdown runnables
		FileBackgroundWriter.shutdown();
		InboundFileMover.shutdown();
		InvalidElementHandler.shutdown();
		PopulationHandler.shutdown();
		// From here on the getters return null, even while released tasks are still ending.
		started = false;

		// wait for tasks to end
		for( int i = 0; i<releasedTasks.size();i++ )
		{
			final ScheduledBackgroundTask task = (ScheduledBackgroundTask) releasedTasks.get( i );
			task.waitForThreadEnded();
		}

		// clean up
		configGCDEpoch = -1;
		serverConfigGCDObj = null;
		serverCacheId = null;
		cacheAreas.clear();
		physAreas.clear();
	}
	
	/*
	 * Gets the server configured content cache
	 * NOTE: All access must be synchronized via the shutdownCache method
	 * 
	 * @return the content cache or null if none configured
	 */
	public synchronized static CacheArea getServerCache()
	{
	    if( ! started )
	        return null;
	    
	    CacheArea serverCache = null;
	    if( serverCacheId != null )
	    {
	        serverCache = (CacheArea) cacheAreas.get( serverCacheId );
	    }
	    return serverCache;
	}
	
	/*
	 * Gets the configured cache with the given cache area id
	 * NOTE: All access must be synchronized via the shutdownCache method
	 * 
	 * @return the content cache or null if it is no longer configured
	 */
	public synchronized static CacheArea getCacheArea( final Id cacheAreaId )
	{
	    if( ! started )
	        return null;
	    
	    return (CacheArea) cacheAreas.get( cacheAreaId );
	}
	
	/*
	 * Gets the currently configured content caches.
	 * NOTE: All access must be synchronized via the shutdownCache method
	 * 
	 * @return list of CacheArea elements, may be empty, null if shutdown
	 */
	public synchronized static List<CacheArea> getCacheAreas()
	{
	    if( ! started )
	        return null;
	    
	    // A copy is returned so callers can walk it without holding the class lock.
	    final List<CacheArea> cacheAreaList = new LinkedList( cacheAreas.values() );
	    
        if( logger.isDetailTraceEnabled() )
            logger.traceDetail( "ContentCache.getCacheAreas(): returning " + cacheAreaList.size() + " cache areas.");
	    
	    return cacheAreaList;
	}

	/**
	 * Returns one value per recognised name, in the order given. Names not matched below add
	 * nothing. Values are null when the area is not managed or is unreachable.
	 */
	public static List getPhysicalAreaPropertyValues( final GCDObject cacheAreaGCDObj, final List physAreaPropNames, 
			final boolean throwNoAccessException  )
	{
		final CacheArea ca = getCacheArea( cacheAreaGCDObj.getId() );
		PhysicalArea pa = null;
		CountersFile counters = null;
		if( ca != null )
		{
			try
			{
				// pa is assigned before the counters are read. If only the counters read throws,
				// DirectoryStructure can still be reported while the counter values stay null.
				ca.getPhysicalArea().verifyInitialized();
				pa = ca.getPhysicalArea();
				counters = pa.getCountersFileContents( true );
			} catch (EngineRuntimeException ere )
			{
				// only proceed with exception if cache is closed (status 1)
				if( CacheUtil.getCacheStatus( cacheAreaGCDObj ) != 1 )
				{
					if( throwNoAccessException )
					{
						logger.traceDetail( "Cache area is inaccessible but the status is not closed.  Returning exception to the caller retrieving area properties.");

						throw ere;
					}
					else
						logger.traceDetail( "Cache area " + ca.getCacheAreaId() + " is inaccessible, using null for some property values. Error: " + ere.getLocalizedMessage() );
				}
				else if( logger.isWarnEnabled() )
					logger.warn( "Cache area is closed and inaccessible, using null for some property values.", ere );
			}
		}

		final ArrayList values = new ArrayList();
		final Iterator it = physAreaPropNames.iterator();
		while( it.hasNext() )
		{
			final String propName = (String) it.next();

			if( "ContentElementCount".equals( propName ) )
			{
				Double propVal = null;
				if( counters  != null )
					propVal = new Double( counters.getElements() );
				values.add( propVal );
			}
			else if( "ContentElementKBytes".equals( propName ) )
			{
				Double propVal = null;
				if( counters  != null )
				{
					final double size = counters.getSize();
					// Bytes are converted to kilobytes as a fraction. For example, 1536 bytes
					// gives 1.5.
					propVal = new Double( size / 1024 );
				}
				values.add( propVal );
			}
			else if( "ContentElementsCreated".equals( propName ) )
			{
				Double propVal = null;
				if( counters  != null )
					propVal = new Double( counters.getAdds() );
				values.add( propVal );
			}
			else if( "ContentElementsDeleted".equals( propName ) )
			{
				Double propVal = null;
				if( counters  != null )
					propVal = new Double( counters.getDeletes() );
				values.add( propVal );
			}
			else if( "DirectoryStructure".equals( propName ) )
			{
				Integer propVal = null;
				if( pa != null )
				{

					final int structType = pa.getStakefile().getStructureType();
					final int dirsPerLevel = pa.getStakefile().getDirectoriesPerLevel();
					final int bitsPerSlice = pa.getStakefile().getBitsPerSlice();

					final DirStruct dirStruct = new DirStruct( structType, dirsPerLevel, bitsPerSlice );
					propVal = dirStruct.getDirStruct();
				}
				values.add( propVal );
			}
		}

		return values;
	}

	/**
	 * Returns null only when the object does not exist. Every other engine error reaches the
	 * caller.
	 */
	private static GCDObject findGCDObject( final Id objId )
	{
		GCDObject gcdObj = null;
		try
		{
			gcdObj = GCDHelper.getObject( objId );
		} catch ( final EngineRuntimeException e )
		{
			// swallow object not found, otherwise rethrow
			if( e.getExceptionCode() != ExceptionCode.E_OBJECT_NOT_FOUND )
				throw e;
			
			if( logger.isDetailTraceEnabled() )
				logger.traceDetail( "The GCD object " + objId + " does not exist.");
		}

		return gcdObj;
	}

	/*
	 * Handle change in configuration:
	 * 
	 * Aside:
	 * 
	 *  Cache objects are found and maintained lazily as follows:
	 *  
	 *  - CacheArea managed until removed from configuration, e.g. by deleting object.
	 *  - PhysicalArea managed until no CacheArea references it any more
	 * 	 	- e.g. two CacheAreas refer to the same PhysicalArea, one is changed/removed
	 *  	- when PhysicalArea no longer referenced by a cache area, then no longer managed
	 *  - PopulationHandler, InvalidElementHandler, InboundFileMover, FileBackgroundWriter managed for all CacheAreas
	 *  - MonitorTask, GlobalOperationsTask, UnusedFilesReaper only all CacheAreas in the same site
	 *    (MonitorTask also covers the server configured cache area in another site)
	 * 
	 * Config processing steps:
	 * 
	 * 1. Determine cache areas using same root dir in same site out of all cache areas to 
	 *    determine which are really usable
	 * 2. Create PhysicalArea objects for all cache area root dir / site combos
	 * 3. Remove any CacheArea objects no longer referred to in configuration
	 * 4. Create CacheArea objects for all cache areas, skip if same root dir / site combo as another
	 * 5. Remove any PhysicalArea objects no longer referred to by a CacheArea
	 * 
	 * Note: Don't have to manage any CacheArea sets due to unreferenced PhysicalAreas since
	 * 		CacheArea can only use the same PhysicalArea
	 */
	private static synchronized void handleConfigChanges()
	{
		if( ! started )
			return;

		try
		{
			
			// still more work to do, handle config change
			boolean atLeastOnce = false;
			// The loop always runs once, then again whenever the GCD epoch moved past the one
			// captured at the top of the last pass. A change that lands while a pass is running is
			// then picked up before returning, not lost.
			while( (! atLeastOnce) ||  (GCDHelper.getEpoch() != configGCDEpoch))
			{
				atLeastOnce = true;

				// set epoch so far
				final long epoch = GCDHelper.getEpoch();
	
				// check for server config change
				final GCDObject newConfigGCDObj = ServerConfigHelper.getConfigObject( GCDObjectType.CONTENT_CACHE_CONFIGURATION );
				boolean configChanged = false;
				// The configuration counts as changed when it appears, disappears, points to a
				// different object, or has a new epoch.
				if( ( ( serverConfigGCDObj == null ) && ( newConfigGCDObj != null ) ) ||
					( ( serverConfigGCDObj != null ) && ( newConfigGCDObj == null ) ) ||
					( ( serverConfigGCDObj != null ) && ( newConfigGCDObj != null ) &&
						( ( ! serverConfigGCDObj.getId().equals( newConfigGCDObj.getId() ) ) ||
							( serverConfigGCDObj.getEpoch() != newConfigGCDObj.getEpoch() ) ) ) )
				{
					logger.traceDetail( "The ContentCacheConfiguration for the server has changed.");
	
					serverConfigGCDObj = newConfigGCDObj;
					configChanged = true;
				}
	
				// extract server content cache id
				Id serverCcaId = null;
				if( serverConfigGCDObj != null )
				{
					serverCcaId = serverConfigGCDObj.getIdValue( GCDAttributeId.CONTENT_CACHE_AREA, 0 );
				}
				
				// fetch gcd object for server configured cache area
				GCDObject serverCacheAreaGCDObj = null;
				if( serverCcaId != null )
				{
					serverCacheAreaGCDObj = findGCDObject( serverCcaId );
						
					// A missing server area leaves serverCacheAreaGCDObj null, so the server cache
					// id is cleared below.
					if( logger.isWarnEnabled() && ( serverCacheAreaGCDObj == null ) )
					{
						logger.warn( "Configured server content cache does not exist.");
					}
				}
				
				// get all content cache areas
				final List areaGCDObjs = GCDHelper.getRawContentCacheAreas();
				
				// map usable cache areas to their physical directories within their site
				final HashMap idsToAreaGCDObjs = new HashMap();
				final HashMap areasToPhysDirs = new HashMap();
				final HashMap physDirsToAreas = new HashMap();
				{
					final Iterator it = areaGCDObjs.iterator();
					while( it.hasNext() )
					{
						final GCDObject areaGCDObj = (GCDObject) it.next();
						
						final String rootDirPath = CacheUtil.getRootDirectoryPath( areaGCDObj );
						Id cacheAreaSiteId = CacheUtil.getSiteId( areaGCDObj );
						if( cacheAreaSiteId == null )
							cacheAreaSiteId = Id.ZERO_ID;
						// The physical area key is the site id text followed by the root path.
						// Areas with no site share the zero id prefix. splitRootDirPathAndSite
						// relies on this layout.
						final String rootDirPathWithSiteId = cacheAreaSiteId + rootDirPath;
						
						// check for duplicate physical area directories in the same site as other cache areas
						if( physDirsToAreas.containsKey( rootDirPathWithSiteId ) )
						{
							// duplicate, warn and don't configure
							if( logger.isWarnEnabled() )
							{
								final GCDObject duplArea = (GCDObject) physDirsToAreas.get( rootDirPathWithSiteId );
								logger.warn( "Cache area " + areaGCDObj.getId() + " has the same physical directory as area " +
										duplArea.getId() + " in the same site.  Area " + areaGCDObj.getId() +
										" will not be managed.");
							}
							
							// check if duplicate area is the server configured cache area, if so warn
							if( ( serverCacheAreaGCDObj != null ) &&
								( serverCacheAreaGCDObj.getId().equals( areaGCDObj.getId() ) ) )
							{
								logger.warn( "Duplicate area was the server configured cache area.  Server will not use a cache area.");
								
								// disable server area since its a duplicate
								serverCacheAreaGCDObj = null;
							}
							
							continue;
						}
						
						// configure area
						idsToAreaGCDObjs.put( areaGCDObj.getId(), areaGCDObj );
						areasToPhysDirs.put( areaGCDObj.getId(), rootDirPathWithSiteId );
						physDirsToAreas.put( rootDirPathWithSiteId, areaGCDObj );
					}
				}
				
				// create and track physical areas as necessary
				{
					// Physical areas must be created before the cache area loop, so that the
					// lookup in physAreas for a new or changed cache area finds its PhysicalArea.
					Iterator it = areasToPhysDirs.values().iterator();
					while( it.hasNext() )
					{
						final String rootDirWithSiteId = (String) it.next();
						if( ! physAreas.containsKey( rootDirWithSiteId ) )
						{
							// create new physical area
							
							if( logger.isDetailTraceEnabled() )
							{
								final String[] siteAndRootDir = splitRootDirPathAndSite( rootDirWithSiteId  );
								logger.traceDetail( "Managing new physical directory " + siteAndRootDir[0] +
										" in site " + siteAndRootDir[1] );
							}
							
							final GCDObject areaGCDObj = (GCDObject) physDirsToAreas.get( rootDirWithSiteId );
							
							// no existing physical area, create new one
							final PhysicalArea physArea = new PhysicalArea( serverConfigGCDObj, areaGCDObj );
							physAreas.put( rootDirWithSiteId, physArea );
						}
					}
				}
				
				// shutdown and remove any cache areas no longer configured
				{
					// Only areas kept in idsToAreaGCDObjs survive. An area that was managed but is
					// now a duplicate of another area's directory is dropped here as well.
					final Iterator it = cacheAreas.values().iterator();
					while( it.hasNext() )
					{
						final CacheArea area = (CacheArea) it.next();
						if( ! idsToAreaGCDObjs.containsKey( area.getCacheAreaId() ) )
						{
							if( logger.isDetailTraceEnabled() )
								logger.traceDetail( "Removing missing CacheArea " + area.getCacheAreaId() + " from ContentCache collection." );
							
							it.remove();
						}
					}
				}
				
				// process server cache changes
				final Id previousServerCacheId = serverCacheId;
				if( ( ( serverCacheId == null ) && ( serverCacheAreaGCDObj != null ) ) ||
					( ( serverCacheId != null ) && ( serverCacheAreaGCDObj == null ) ) ||
					( ( serverCacheId != null ) && ( serverCacheAreaGCDObj != null ) &&
					  ( ! serverCacheId.equals( serverCacheAreaGCDObj.getId() ) ) ) )
				{
					if( logger.isDetailTraceEnabled() )
						logger.traceDetail( "Server configured cache area changing from " +
								serverCacheId + " to " +
								( ( serverCacheAreaGCDObj != null ) ? serverCacheAreaGCDObj.getId() : null ) );
					serverCacheId = ( serverCacheAreaGCDObj != null ) ? serverCacheAreaGCDObj.getId() : null;
				}
				
				//determine server site id
				final Id serverSiteId = CacheUtil.safeGetServerSiteId();
				
				// process configured cache areas
				ArrayList sameSiteAreaGCDObjs = null;
				ArrayList sameSitePhysAreas = null;
				ArrayList monitorTaskAreaGCDObjs = new ArrayList();
				ArrayList monitorTaskPhysAreas = new ArrayList();				
				{
					final Iterator it = idsToAreaGCDObjs.values().iterator();
					while( it.hasNext() )
					{
						GCDObject areaGCDObj = (GCDObject) it.next();
						CacheArea area = (CacheArea) cacheAreas.get( areaGCDObj.getId() );
						
						boolean areaConfigChanged = false;
						if( area == null )
						{
							// newly managed cache area
							
							if( logger.isDetailTraceEnabled() )
								logger.traceDetail( "Managing new cache area " + areaGCDObj.getId() );
							
							// determine physical area
							final String rootDirPathWithSiteId = (String) areasToPhysDirs.get( areaGCDObj.getId() );
							final PhysicalArea physArea = (PhysicalArea) physAreas.get( rootDirPathWithSiteId );
							
							area = new CacheArea( areaGCDObj, physArea );
							
							cacheAreas.put( areaGCDObj.getId(), area );
							areaConfigChanged = true;
						}
						else if( area.getCacheAreaGCDObject().getEpoch() != areaGCDObj.getEpoch() )
						{
							// cache area configuration change
							
							if( logger.isDetailTraceEnabled() )
								logger.traceDetail( "Cache area " + areaGCDObj.getId() + " configuration has changed." );
							
							// determine physical area
							final String rootDirPathWithSiteId = (String) areasToPhysDirs.get( areaGCDObj.getId() );
							final PhysicalArea physArea = (PhysicalArea) physAreas.get( rootDirPathWithSiteId );

							area.configChange( areaGCDObj, physArea );
							areaConfigChanged = true;
						}
						
						if( logger.isDetailTraceEnabled() && areaConfigChanged &&
							( ( serverCacheId != null ) && serverCacheId.equals( area.getCacheAreaId() ) ) )
							logger.traceDetail( "New or changing cache area is the server configured area." );
						
						// process background tasks for area
						areaGCDObj = area.getCacheAreaGCDObject();
						final Id areaSiteId = CacheUtil.getSiteId( areaGCDObj );
						// The identity test covers the case where the area and the server both
						// have no site. Here the raw site id is used, not the zero id that the map
						// key uses.
						if( ( areaSiteId == serverSiteId ) ||
							( ( areaSiteId != null ) && ( serverSiteId != null ) &&
							  areaSiteId.equals( serverSiteId ) ) )
						{
							// These lists are created only when at least one same-site area
							// exists. While they stay null, the global operations task and the
							// reaper are shut down below.
							if( sameSiteAreaGCDObjs == null )
							{
								sameSiteAreaGCDObjs = new ArrayList();
								sameSitePhysAreas = new ArrayList();
							}
							
							sameSiteAreaGCDObjs.add( areaGCDObj );
							sameSitePhysAreas.add( area.getPhysicalArea() );
							monitorTaskAreaGCDObjs.add( areaGCDObj );
							monitorTaskPhysAreas.add( area.getPhysicalArea() );
						}
						else
						{
							if( ( serverCacheId != null ) && serverCacheId.equals( area.getCacheAreaId() ) )
							{
								// monitor task runs for server configured cache area in different site
								if( logger.isWarnEnabled() )
									logger.warn( "Server configured cache area " + serverCacheId + " is not in the same site." );
								
								monitorTaskAreaGCDObjs.add( areaGCDObj );
								monitorTaskPhysAreas.add( area.getPhysicalArea() );
							}
						}
					}					
				}
				
				// shutdown and remove any physical areas no longer configured
				ArrayList unrefedPhysAreas = null;
				{
					final Iterator it = physAreas.entrySet().iterator();
					while( it.hasNext() )
					{
						final Map.Entry entry = (Map.Entry) it.next();
						final PhysicalArea physArea = (PhysicalArea) entry.getValue();
						final String rootDirWithSiteId = (String) entry.getKey();
						
						// No usable cache area maps to this directory in this pass.
						if( ! physDirsToAreas.containsKey( rootDirWithSiteId ) )
						{
							final String[] rootDirAndSite = splitRootDirPathAndSite( rootDirWithSiteId );
							final Id phyAreaSiteId = new Id( rootDirAndSite[1]  );
							
							if( logger.isDetailTraceEnabled() )
							{
								logger.traceDetail( "Physical directory " + rootDirAndSite[0] +
										" in site " + rootDirAndSite[1] + " is no longer referenced by any cache area." );
							}
							
							if( unrefedPhysAreas == null )
								unrefedPhysAreas = new ArrayList();
							
							// the counters file must be written out, but only for the same site or the previous server cache area
							if( phyAreaSiteId.equals( serverSiteId ) ||
								physArea.getAreaGCDObject().getId().equals( previousServerCacheId ) )
								unrefedPhysAreas.add( physArea );
								
							it.remove();
							continue;
						}
						
						final GCDObject areaGCDObj = (GCDObject) physDirsToAreas.get( rootDirWithSiteId );
						// A physical area is reconfigured when the server configuration changed,
						// when a different area now owns its directory, or when the owning area's
						// epoch changed.
						if( configChanged ||
							( ! areaGCDObj.getId().equals( physArea.getAreaGCDObject().getId() ) ) ||
							( areaGCDObj.getEpoch() != physArea.getAreaGCDObject().getEpoch() ) )
						{
							if( logger.isDetailTraceEnabled() )
							{
								final String[] rootDirAndSite = splitRootDirPathAndSite( rootDirWithSiteId  );
								logger.traceDetail( "Physical directory " + rootDirAndSite[0] +
										" in site " + rootDirAndSite[1] + " configuration has changed." );
							}
													
							physArea.configChange( serverConfigGCDObj, areaGCDObj );
						}
					}
				}
				
				// write counters for newly unreferenced physical areas
				if( unrefedPhysAreas != null )
					MonitorTask.updateCountersOfAreas( unrefedPhysAreas, null, serverSiteId );
				
				// process background tasks
				
				// build list of released tasks
				ArrayList releasedTasks = null;
				
				// start or change / shutdown monitor task, if necessary
				if( cacheAreas.size() != 0 )
				{
					if( monitorTask == null )
					{
						logger.traceDetail( "Content caches to monitor, starting monitor task." );
						
						final MonitorTask task = new MonitorTask( monitorTaskPhysAreas, monitorTaskAreaGCDObjs );
						try
						{
							// The field is set only after runTask succeeds. If it fails, the field
							// stays null, and the next pass with cache areas tries to start the
							// task again.
							TaskManager.runTask( task, null, null );
							monitorTask = task;
						} catch ( final Throwable t )
						{
							// log any error and don't track task
							logger.error( "Problem allocating background task for MonitorTask", t );
						}
					}
					else
						monitorTask.configChange( monitorTaskPhysAreas, monitorTaskAreaGCDObjs );
				}
				else if( monitorTask != null )
				{
					logger.traceDetail( "No more content caches to monitor, shutting down monitor task." );
					
					// Every task is released before any wait, so all of them wind down together.
					// The waits below run while the class lock is held.
					monitorTask.release();
					if( releasedTasks == null )
						releasedTasks = new ArrayList();
					releasedTasks.add( monitorTask );
					monitorTask = null;
				}
				
				// start, change, or shutdown global ops tasks, if necessary
				if( sameSiteAreaGCDObjs != null )
				{
					if( globalOpsTask == null )
					{
						logger.traceDetail( "Starting up GlobalOperationsTask to process same-site areas." );
						
						final GlobalOperationsTask task = new GlobalOperationsTask( sameSiteAreaGCDObjs, sameSitePhysAreas );
						try
						{
							TaskManager.runTask( task, null, null );
							globalOpsTask = task;
						} catch ( final Throwable t )
						{
							// log any error and don't track task
							logger.error( "Problem allocating background task for GlobalOperationsTask", t );
						}
					}
					else
						globalOpsTask.configChange( sameSiteAreaGCDObjs, sameSitePhysAreas );
					
					if( unusedFilesReaper == null )
					{
						logger.traceDetail( "Starting up UnusedFilesReaper to process same-site areas." );
						
						final UnusedFilesReaper task = new UnusedFilesReaper( sameSiteAreaGCDObjs, sameSitePhysAreas );
						try
						{
							TaskManager.runTask( task, null, null );
							unusedFilesReaper = task;
						} catch ( final Throwable t )
						{
							// log any error and don't track task
							logger.error( "Problem allocating background task for UnusedFilesReaper", t );
						}
					}
					else
						unusedFilesReaper.configChange( sameSiteAreaGCDObjs, sameSitePhysAreas );
				}
				else
				{
					if( globalOpsTask != null )
					{
						logger.traceDetail( "Shutting down GlobalOperationsTask after no more same-site areas." );
						
						globalOpsTask.release();
						if( releasedTasks == null )
							releasedTasks = new ArrayList();
						releasedTasks.add( globalOpsTask );
						globalOpsTask = null;
					}
					
					if( unusedFilesReaper != null )
					{
						logger.traceDetail( "Shutting down UnusedFilesReaper after no more same-site areas." );
						
						unusedFilesReaper.release();
						if( releasedTasks == null )
							releasedTasks = new ArrayList();
						releasedTasks.add( unusedFilesReaper );
						unusedFilesReaper = null;
					}					
				}
				
				// wait for tasks to end
				if( releasedTasks != null )
				{
					for( int i = 0; i<releasedTasks.size();i++ )
					{
						final ScheduledBackgroundTask task = (ScheduledBackgroundTask) releasedTasks.get( i );
						task.waitForThreadEnded();
					}
				}
				
				// catch up with the epoch
				configGCDEpoch = epoch;
			}
		} catch ( final Throwable t )
		{
			// Any failure ends the pass without recording the epoch it was working on. The next
			// call, from a GCD update or a restart, redoes the whole pass.
			logger.error( "Problem handling config changes.", t );
		}
	}
	
	// the key starts with the 38 character site id, followed by the root dir path
	private static String[] splitRootDirPathAndSite( final String rootDirPathWithSiteId )
	{
		String rootDir = null;
		String siteId = null;
		
		// A key of 38 characters or fewer yields nulls for both parts.
		if( ( rootDirPathWithSiteId != null ) && ( rootDirPathWithSiteId.length() > 38 ) )
		{
			rootDir = rootDirPathWithSiteId.substring( 38 );
			siteId = rootDirPathWithSiteId.substring( 0, 38 );
		}
		
		return new String[]{ rootDir, siteId };
	}
	
	/**
	 * Runs on each GCD update and waits for the class lock, so it never overlaps startup, shutdown
	 * or another pass.
	 */
	private static class CacheGCDListener implements GCDListener
	{

		/* (non-Javadoc)
		 * @see com.fentanix.engine.gcd.GCDListener#gcdUpdated()
		 */
		public void gcdUpdated()
		{
			handleConfigChanges();
		}
	}
}
