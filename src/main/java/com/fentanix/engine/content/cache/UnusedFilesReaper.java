package com.fentanix.engine.content.cache;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.smm.PCH;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.content.FileDelete;
import com.fentanix.engine.content.FileStoreUtil;
import com.fentanix.engine.gcd.GCDObject;
import com.fentanix.engine.tasks.ScheduledBackgroundTask;
import com.fentanix.engine.tasks.TaskManager;
import com.fentanix.engine.util.Logger;
import com.fentanix.pch.Event;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * Background task that reaps unused files in the garbage (outbound) and inbound
 * directories of the content cache areas. A single instance handles all of the
 * configured cache areas and runs once per poll period.
 * 
 * The area configuration is kept in AreaInfo objects. Changes to the collection of
 * areas are made while synchronized on this object; the reaper copies the configuration
 * objects it uses for an area and checks for changes while reaping, starting over
 * when the configuration of an area has changed.
 */

class UnusedFilesReaper extends ScheduledBackgroundTask
{
	private static final Logger logger = Logger.getLogger( UnusedFilesReaper.class, SubSystem.ContentCache );	
	
	// How long to wait between polls when checking for files that have been possibly
	// abandoned on this local machine.
	private static final long DEFAULT_ABANDON_POLL_PERIOD_SECONDS = 60*1;

	// The length of time, in milliseconds, that a file must be observed unchanged before we
	// assume ownership of it. For a group of uploaded inbound files, the whole group must
	// remain unchanged for this length of time.
	private static final long TIME_MUST_OBSERVE_UNCHANGED = 1000 * 60 * 1;
	
	// The default amount of time, in seconds, since a file was last modified before we
	// consider it abandoned. This is used if the Content.CacheAbandonCleanupAgeSeconds
	// setting is missing.
	private static final long DEFAULT_TIME_CONSIDER_ABANDONED_SECONDS = 60 * 30;

	// Settings read in initialize(), in milliseconds. These are static and not synchronized.
	private static long timeConsiderAbandon = DEFAULT_TIME_CONSIDER_ABANDONED_SECONDS * 1000;
	private static long abandonPollPeriod = DEFAULT_ABANDON_POLL_PERIOD_SECONDS * 1000;
	/**
	 * 1000 * 60 * 1 = 60,000 milliseconds.
	 */
	private static long timeMustObserveUnchanged = TIME_MUST_OBSERVE_UNCHANGED;
	
	// Information on the cache areas, indexed by cache area id.
	// Changes to the collection are made while synchronized on this object.
	private final HashMap areas = new HashMap();
	
	/**
	 * Structure for holding information about a cache area being reaped.
	 */
	private static class AreaInfo
	{
		// The objects provided via configChange().
		// A null cache area GCD object means the area has been removed.
		// These are volatile so that they can be read outside of the lock.
		private volatile GCDObject cacheAreaGCDObj;
		private volatile PhysicalArea physArea;
		
		// The configuration objects currently used for reaping. If the configuration
		// changes during reaping, reaping of the area stops and starts over.
		private GCDObject curCacheAreaGCDObj;
		private PhysicalArea curPhysArea;
		
		// This is set to true when we discover that the current values don't match those
		// passed by the owner.
		private boolean configDifferent;
		
		// Information on files seen in the garbage directory, indexed by file name.
		private final HashMap garbageFileInfos = new HashMap();
		
		// Information on files seen in the inbound directory, indexed by file name.
		private final HashMap inboundFileInfos = new HashMap();
		
		// Groups of uploaded files in the inbound directory, indexed by base upload file name.
		private final HashMap inboundGroupInfos = new HashMap();
				
		private AreaInfo( GCDObject areaGCDObj, PhysicalArea physArea )
		{
			this.cacheAreaGCDObj = areaGCDObj;
			this.physArea = physArea;
		}		
	}
	
	/**
	 * Tracks information we have about files we have found while reaping.
	 * This information is kept in a hashed collection for fast access and also
	 * used to maintain last modified information to make sure something is not
	 * changing before we consider it abandoned.
	 */
	private static class PotentialFileInfo
	{
		private String name;
		/**
		 * Set to the start time of each pass that lists the file. Entries with an older value are
		 * dropped at the end of that pass.
		 */
		private long timeLastSeen;
		private boolean assumedOwned;
		private boolean renamed;
		private boolean scrubbed;
		/**
		 * Zero means the file's modification time has not been recorded yet.
		 */
		private long lastModified;
		private long timeLastSawChange;
		private FileGroupInfo groupInfo;
	}
	
	/**
	 * Tracks a group of uploaded inbound files that share the same base upload file name.
	 */
	private static class FileGroupInfo
	{
		private String name;
		/**
		 * Reset when a member is added or removed, never by changes to a member's own file.
		 */
		private long timeLastSawChange;
		// The full file names of the group members, not the base file name.
		private final HashSet memberNames = new HashSet();
	}

	/**
	 * Creates the reaper for the given cache areas and their physical areas.
	 */
	UnusedFilesReaper( List cacheAreaGCDObjs, List physAreas )
	{
		for ( int i = 0; i < cacheAreaGCDObjs.size(); i++ )
		{
			// The two lists are parallel: the physical area at index i belongs to the cache area
			// at index i.
			GCDObject areaGCDObj = (GCDObject)cacheAreaGCDObjs.get( i );
			PhysicalArea physArea = (PhysicalArea)physAreas.get( i );
			areas.put( areaGCDObj.getId(), new AreaInfo( areaGCDObj, physArea ) );
		} 
	}
	
	/**
	 * Notify the reaper that something may have changed in the configuration data.
	 */
	void configChange( List cacheAreaGCDObjs, List physAreas )
	{
		logger.traceDetail( "UnusedFilesReaper notified of configuration change." );
		
		synchronized ( this )
		{
			// The IDs of the areas in the new configuration.
			HashSet configedAreas = new HashSet();
			// We walk through and add the new cache areas and their physical area
			// objects to our internal collection.
			for ( int i = 0; i < cacheAreaGCDObjs.size(); i++ )
			{
				GCDObject areaGCDObj = (GCDObject)cacheAreaGCDObjs.get( i );
				PhysicalArea physArea = (PhysicalArea)physAreas.get( i );
				Id areaId = areaGCDObj.getId(); 
				configedAreas.add( areaId );
				AreaInfo info = (AreaInfo)areas.get( areaId );
				if ( info == null )
				{
					if ( logger.isDetailTraceEnabled() )
						logger.traceDetail( "Area " + areaId + " was added to configuration." );
					info = new AreaInfo( areaGCDObj, physArea );
					areas.put( areaId, info );
				}
				else if ( areaGCDObj.getEpoch() != info.cacheAreaGCDObj.getEpoch() )
				{
					// A change to the epoch is the indication that the configuration has
					// changed for this area.
					if ( logger.isDetailTraceEnabled() )
						logger.traceDetail( "Configuration of area " + areaId + " has changed." );
					// The objects are replaced only on an epoch change. An equal epoch keeps the
					// old reference, so the reaper sees no change.
					info.cacheAreaGCDObj = areaGCDObj;
					info.physArea = physArea;
				}
			}
			
			// Do a pass through of our internal collection and delete any that are not in the set
			// of valid IDs the caller gave us.
			Iterator it = areas.values().iterator();
			while ( it.hasNext() )
			{
				AreaInfo info = (AreaInfo)it.next();
				// Entries still in the map never have a null GCD object. Removal clears the fields
				// and removes the entry together, under the lock.
				Id areaId = info.cacheAreaGCDObj.getId();  
				if ( !configedAreas.contains( areaId ) )
				{
					if ( logger.isDetailTraceEnabled() )
						logger.traceDetail( "Area " + areaId + " is no longer in the collection of areas." );
					// Clear the caller-managed objects so that reaping in progress notices
					// that the area is gone.
					info.cacheAreaGCDObj = null;
					// A removed AreaInfo may still be in the copy doWork is iterating. The nulls
					// let initConfig and checkConfig see that the area is gone.
					info.physArea = null;
					it.remove();
				}
			}
			// Make sure the reaper runs right away with the new configuration.
			TaskManager.runTaskNow( this );
		}
	}
	
	/**
	 * Reads the reaper settings from configuration.
	 */
	@Override
    public boolean initialize( Id id, GCDObject config )
    {
    	logger.traceDetail( "Content cache UnusedFilesReaper starting" );
    	long timeConsiderAbandonSeconds = ConfigValueLookup.getValueAsLong( "Content.CacheAbandonCleanupAgeSeconds", DEFAULT_TIME_CONSIDER_ABANDONED_SECONDS );
    	// For example, the default of 1,800 seconds becomes 1,800,000 milliseconds.
    	timeConsiderAbandon = timeConsiderAbandonSeconds * 1000;
    	logger.traceDetail( "Content cache UnusedFilesReaper using Abandon time of " + timeConsiderAbandon + " milliseconds." );
    	long abandonPollPeriodSeconds = ConfigValueLookup.getValueAsLong( "Content.CacheAbandonPollPeriodSeconds", DEFAULT_ABANDON_POLL_PERIOD_SECONDS );
    	// For example, the default of 60 seconds becomes 60,000 milliseconds.
    	abandonPollPeriod = abandonPollPeriodSeconds * 1000;
    	timeMustObserveUnchanged = ConfigValueLookup.getValueAsLong( "Content.CacheAbandonMustBeUnchanged", TIME_MUST_OBSERVE_UNCHANGED );
    	logger.traceDetail( "Content cache UnusedFilesReaper using Abandon poll period of " + abandonPollPeriod + " milliseconds." );
    	return super.initialize( id, config );
    }

	/** Run one unit of work for this object. The reaper walks over all of the areas it has,
	 * starting from a copy of our current area info to avoid concurrency problems.
	 * 
	 * @see com.fentanix.engine.tasks.ScheduledBackgroundTask#unitOfWork(com.fentanix.api.util.Id, com.fentanix.engine.gcd.GCDObject)
	 */
	@Override
	public long unitOfWork( Id id, GCDObject gcd ) 
	{ 
		doWork();
		// Run again after the poll period.
		return abandonPollPeriod; 
	}
	
	/**
	 * Main subroutine for actually doing the work: reaps each of the areas.
	 */
	private void doWork()
	{
		ArrayList curAreas = new ArrayList();
		int iArea;
		// Only the snapshot of the areas is taken under the lock. Reaping runs outside it, so
		// configChange is not blocked during a long pass.
		synchronized ( this )
		{
	    	Iterator it = areas.values().iterator();
			while ( it.hasNext() )
			{
				AreaInfo info = (AreaInfo)it.next();
				curAreas.add( info );
			}
			iArea = 0;
		}
		// We won't continue doing this task if it shouldn't run. 
		for ( ; iArea < curAreas.size() && !shouldStop(); iArea++ )
		{
			AreaInfo info = (AreaInfo)curAreas.get( iArea );
			initConfig( info );
			// If the cache area has been removed, skip it.
			if ( info.curCacheAreaGCDObj == null )
				continue;
			// Throwable is caught so that a problem with one area does not stop the
			// reaping of the other areas.
			try
			{
				doReaping( info );
			}
			catch ( Throwable t )
			{
				if ( logger.isErrorEnabled() )
					logger.error( "Problem reaping area " + info.curCacheAreaGCDObj.getId(), t );
			}
		}
	}
	
	/**
	 * Name of this task.
	 * 
	 * @see com.fentanix.engine.tasks.ScheduledBackgroundTask#getName(com.fentanix.api.util.Id, java.lang.String)
	 */
	@Override
	protected String getName( Id id, String name ) { return "UnusedFilesReaper"; }

	/**
	 * Method we implement to identify our logger to the parent class 
	 * background task class.
	 */
	@Override
	protected Logger getLogger() { return logger; }

	/** Picks up the latest configuration objects for an area before reaping it.
	 * If the root directory changed, the tracked file information is discarded.
	 */
	private void initConfig( AreaInfo info )
	{
    	// configChange replaces the object only when the epoch changes, so an unchanged reference
    	// means nothing changed. On the first pass the current fields are null, so the copy is
    	// always made.
    	if ( info.curCacheAreaGCDObj == info.cacheAreaGCDObj )
    		return;
 		PhysicalArea oldPhysArea = null;
    	synchronized ( this )
    	{
    		// Both volatile fields are read under the lock, so the GCD object and the physical
    		// area come from the same configChange call. A removed area copies in null here, and
    		// doWork then skips it.
    		info.curCacheAreaGCDObj = info.cacheAreaGCDObj;
    		// Save the old physical area so we can compare its root directory path.
    		oldPhysArea = info.curPhysArea;
    		info.curPhysArea = info.physArea;
    	}
    	String oldRootDirPath = null;
    	if ( oldPhysArea != null )
    		oldRootDirPath = oldPhysArea.getRootDirectoryPath();
		String newRootDirPath = null;
		if ( info.curPhysArea != null )
			newRootDirPath = info.curPhysArea.getRootDirectoryPath();
    	// Changes to other properties (such as the delete method) keep the
    	// tracked file information.
    	if ( oldRootDirPath == null || newRootDirPath == null || !oldRootDirPath.equals( newRootDirPath ) )
    	{
    		// The files we know about belong to the old directory, so forget them and their groups.
    		info.garbageFileInfos.clear();
    		info.inboundFileInfos.clear();
    		info.inboundGroupInfos.clear();
    	}
    	// The flag is cleared even if the area was removed. doWork checks curCacheAreaGCDObj for
    	// that case.
    	info.configDifferent = false;
    }	

	/**
	 * The owner may have changed the configuration in the middle of our
	 * reaping. If it has in a way that matters, then we set the configDifferent flag in
	 * our area info so that reaping of the area stops and starts over.
	 */
	private void checkConfig( AreaInfo info )
	{
		// If it's still the same object then the configuration hasn't changed.
		if ( info.curCacheAreaGCDObj == info.cacheAreaGCDObj )
			return;
		logger.traceDetail( "Configuration change in the middle of reaping." );
		GCDObject newAreaGCDObj;
		PhysicalArea newPhysArea;
		synchronized ( this )
		{
			newAreaGCDObj = info.cacheAreaGCDObj;
			newPhysArea = info.physArea;
		}
		// If there is no new object, the area has been removed.
		if ( newAreaGCDObj == null )
			info.configDifferent = true;
		// If the new object has a different epoch, we start over if the root directory
		// or the cache status has changed.
		if ( !info.configDifferent && newAreaGCDObj.getEpoch() != info.curCacheAreaGCDObj.getEpoch() )
		{
			String oldRootDirPath = info.curPhysArea.getRootDirectoryPath(); 
			String newRootDirPath = newPhysArea.getRootDirectoryPath();
			int oldAreaStatus = CacheUtil.getCacheStatus( info.curCacheAreaGCDObj );
			int newAreaStatus = CacheUtil.getCacheStatus( newAreaGCDObj );
			// A change of epoch that alters neither the root directory nor the cache status, for
			// example only the delete method, lets reaping continue with the new objects.
			info.configDifferent = !( newRootDirPath.equals( oldRootDirPath ) &&
									newAreaStatus == oldAreaStatus );
		}
		// Otherwise switch to the new configuration data and continue reaping.
		if ( !info.configDifferent )
		{
			// Adopting the new objects makes later checks return early on the reference
			// comparison.
			info.curCacheAreaGCDObj = newAreaGCDObj;
			info.curPhysArea = newPhysArea;
		}
		if ( logger.isDetailTraceEnabled() && info.configDifferent )
			logger.traceDetail( "Configuration has changed and reaper must start over." ); 
	}
	
	/**
	 * Do the reaping for one cache area.
	 */
	private void doReaping( AreaInfo areaInfo )
	{
		// Skip reaping if the area is offline or clearing.
		if ( CacheUtil.getCacheStatus( areaInfo.curCacheAreaGCDObj ) != 0 ) 
		{
			if ( logger.isDetailTraceEnabled() )
				logger.traceDetail( "Cache area " + areaInfo.curCacheAreaGCDObj.getId() + " is offline or clearing, not attempting file reaping." );
			return;
		}
		// Also skip reaping if the physical area is not operational.
		if ( !checkPhysicalAreaOperational( areaInfo ) )
			return;
		// Holds the parsed parts of each file name.
		CacheUtil.ParsedFileInfo parsedFileInfo = new CacheUtil.ParsedFileInfo();
		// First we'll do garbage files (outbound files). The time we're interested in is the time
		// when we started the pass.
		long reapStartTime = System.currentTimeMillis();
		File garbageDir = new File( CacheUtil.getGarbageDirPath( areaInfo.curPhysArea.getRootDirectoryPath() ) );
		// File.list returns null if the directory cannot be listed. The exception ends reaping of
		// this area only; doWork catches it and moves on to the next area.
		String[] files = garbageDir.list();
		if ( files == null )
			throw new EngineRuntimeException( ExceptionCode.CONTENT_CACHE_INTERNAL_ERROR, 
				    						  null, ExceptionContext.CONTENT_CACHE_REAP_FETCH_OUTBOUND_LISTING,
				    						  null );
		for ( int iFile = 0; iFile < files.length; iFile++ )
		{
			// We quit if the configuration changes while reaping.
			checkConfig( areaInfo );
			if ( areaInfo.configDifferent )
				return;
			// If somebody told us to stop, stop.
			if ( shouldStop() )
				return;
			// The delete method is looked up from the current cache area for each file.
			int delMethod = CacheUtil.getDeleteMethod( areaInfo.curCacheAreaGCDObj );
			String name = files[iFile];
			boolean nameOK = CacheUtil.parseFileName( name, parsedFileInfo );
			if ( !nameOK || ( parsedFileInfo.getFileType() != 5 &&
							  parsedFileInfo.getFileType() != 4 ) )
			{
				// Report the problem and skip the file.
				if ( logger.isWarnEnabled() )
					logger.warn( "Unrecognized or invalid file " + name + " in garbage directory of area " + areaInfo.curCacheAreaGCDObj.getId() );
				continue;
			}
			if ( logger.isDetailTraceEnabled() )
				logger.traceDetail( "Looking at garbage directory file " + name + " of area " + areaInfo.curCacheAreaGCDObj.getId() );
			if ( parsedFileInfo.getFileType() == 5 )
			{
				// This file has no tracked entry. If the delete method is not 0 and the rename
				// works but the scrub fails, the renamed entry stays in garbageFileInfos with
				// renamed and assumedOwned set. A later pass that lists the new name then resumes
				// at the scrub step.
				File garbageFile = new File( garbageDir, name );
				// These files are removed right away, without tracked file information.
				removeUnusedFile( areaInfo, garbageDir, garbageFile, areaInfo.garbageFileInfos, null, null, delMethod, reapStartTime );
			}
			else
			{
				// Check what we already knew about this file name, noting the fact we hit it in this pass.
				PotentialFileInfo fileInfo = (PotentialFileInfo)areaInfo.garbageFileInfos.get( name );
				if ( fileInfo == null )
				{
					fileInfo = new PotentialFileInfo();
					fileInfo.name = name;
					areaInfo.garbageFileInfos.put( name, fileInfo );
				}
				// Entries stamped with this pass's start time survive removeMissingNames at the
				// end of the pass.
				fileInfo.timeLastSeen = reapStartTime;
				// Check if ownership can be assumed yet.
				File delFile = new File( garbageDir, name );
				if ( !fileInfo.assumedOwned )
					checkAssumeOwnership( delFile, fileInfo, reapStartTime, true );
				// If we couldn't get ownership, then go to the next file.
				if ( !fileInfo.assumedOwned )
					continue;
				// Handle the removal, including the scrubbing.
				removeUnusedFile( areaInfo, garbageDir, delFile, areaInfo.garbageFileInfos, null, fileInfo, delMethod, reapStartTime );
			}
		}
		// Clean out the information on files not seen in this pass.
		removeMissingNames( areaInfo.garbageFileInfos, reapStartTime, null );
		// Now do inbound files.
		reapStartTime = System.currentTimeMillis();
		File inboundDir = new File( CacheUtil.getInboundDirPath( areaInfo.curPhysArea.getRootDirectoryPath() ) );
		files = inboundDir.list();
		if ( files == null )
			throw new EngineRuntimeException( ExceptionCode.CONTENT_CACHE_INTERNAL_ERROR, 
				    						  null, ExceptionContext.CONTENT_CACHE_REAP_FETCH_INBOUND_LISTING,
				    						  null );
		for ( int iFile = 0; iFile < files.length; iFile++ )
		{
			// See the comment in the previous section with this call.
			checkConfig( areaInfo );
			if ( areaInfo.configDifferent )
				return;
			if ( shouldStop() )
				return;
			int delMethod = CacheUtil.getDeleteMethod( areaInfo.curCacheAreaGCDObj );
			String name = files[iFile];
			boolean nameOK = CacheUtil.parseFileName( name, parsedFileInfo );
			if ( !nameOK || ( parsedFileInfo.getFileType() != 3 &&
							  parsedFileInfo.getFileType() != 4 &&
							  parsedFileInfo.getFileType() != 6 ) )
			{
				// Report the problem and skip the file.
				if ( logger.isWarnEnabled() )
					logger.warn( "Unrecognized or invalid file " + name + " in inbound directory of area " + areaInfo.curCacheAreaGCDObj.getId() );
				continue;
			}
			if ( logger.isDetailTraceEnabled() )
				logger.traceDetail( "Looking at inbound directory file " + name + " of area " + areaInfo.curCacheAreaGCDObj.getId() );
			// Check what we already knew about this file name, noting the fact we hit it in this pass.
			PotentialFileInfo fileInfo = (PotentialFileInfo)areaInfo.inboundFileInfos.get( name );
			if ( fileInfo == null )
			{
				fileInfo = new PotentialFileInfo();
				fileInfo.name = name;
				// Uploaded files belong to the group of their base upload file name.
				if ( parsedFileInfo.getFileType() == 6 )
				{
					// Uploaded files with the same object store id, object id and sequence number
					// map to the same base name, and so to the same group.
					String baseUploadName = FileStoreUtil.getFilename( new Id( parsedFileInfo.getObjectStoreIdStr() ),
																	   new Id( parsedFileInfo.getObjectIdStr() ),
																	   parsedFileInfo.getSequenceNumber(),
																	   null,
																	   "CU" );
					FileGroupInfo groupInfo = (FileGroupInfo)areaInfo.inboundGroupInfos.get( baseUploadName );
					if ( groupInfo == null )
					{
						groupInfo = new FileGroupInfo();
						groupInfo.name = baseUploadName;
						areaInfo.inboundGroupInfos.put( baseUploadName, groupInfo );
					}
					groupInfo.memberNames.add( name );
					// Any new member restarts the group's quiet period. The group is removed only
					// once no member has been added or lost for more than 60,000 ms.
					groupInfo.timeLastSawChange = reapStartTime;
					fileInfo.groupInfo = groupInfo;
				}
				areaInfo.inboundFileInfos.put( name, fileInfo );
			}
			fileInfo.timeLastSeen = reapStartTime;
			// Check if ownership can be assumed yet. Group members are not checked for abandon time.
			File inboundFile = new File( inboundDir, name );
			if ( !fileInfo.assumedOwned )
				checkAssumeOwnership( inboundFile, fileInfo, reapStartTime, fileInfo.groupInfo == null );
			// Owned files that are not part of a group are handled here; groups are handled below.
			// Retrieved files are passed to the invalid element handler and must then be observed
			// unchanged again before being handled again; other files are removed.
			if ( fileInfo.groupInfo == null && fileInfo.assumedOwned )
			{
				// Retrieved files are passed to the invalid element handler rather than deleted by
				// the reaper.
				if ( parsedFileInfo.getFileType() != 3 )
				{
					removeUnusedFile( areaInfo, inboundDir, inboundFile, areaInfo.inboundFileInfos, null, fileInfo, delMethod, reapStartTime );
				}
				else // an abandoned retrieved file
				{
					Id objStoreId = new Id( parsedFileInfo.getObjectStoreIdStr() );
					Id objId = new Id( parsedFileInfo.getObjectIdStr() );
					InvalidElementHandler.handleInvalidElement( areaInfo.curCacheAreaGCDObj,
																areaInfo.curPhysArea,
																objStoreId,
																objId,
																parsedFileInfo.getSequenceNumber(),
																CacheUtil.getShortRetrievalNameFromExtension( parsedFileInfo.getExtension() ),
																true );
					// After the handler runs, the file must again be observed unchanged for more
					// than 60,000 ms before it is handled again. The stored lastModified is kept,
					// so the abandon age alone does not hold it back.
					fileInfo.timeLastSawChange = reapStartTime;
					fileInfo.assumedOwned = false;
				}
			}
		}
		// Clean out the information on files not seen in this pass,
		// also removing them from the group they were in, if any.
		removeMissingNames( areaInfo.inboundFileInfos, reapStartTime, areaInfo.inboundGroupInfos );
		
		// Remove groups whose members are all owned and that have remained unchanged.
		if ( areaInfo.inboundGroupInfos.size() != 0 )
		{
			// We need to copy the groups because checking a group can remove it
			// from the hash collection.
			ArrayList groupInfos = new ArrayList();
			// The groups are copied because removing a group's last member takes the group out of
			// inboundGroupInfos while this loop runs.
			Iterator it = areaInfo.inboundGroupInfos.values().iterator();
			while ( it.hasNext() )
			{
				FileGroupInfo groupInfo = (FileGroupInfo)it.next();
				groupInfos.add( groupInfo );
			}
			it = groupInfos.iterator();
			while ( it.hasNext() )
			{
				FileGroupInfo groupInfo = (FileGroupInfo)it.next();
				checkRemoveUnusedGroup( areaInfo, inboundDir, areaInfo.inboundFileInfos, 
										areaInfo.inboundGroupInfos, groupInfo,
										reapStartTime );
				// A configuration change or a stop request ends the group pass. Groups not yet
				// checked are looked at again on the next pass.
				if ( areaInfo.configDifferent )
					return;
				if ( shouldStop() )
					return;
			}
		}
	}
	
	/**
	 * Checks the physical area for operational status.
	 * 
	 * @param areaInfo
	 * @return true if the physical area is operational
	 */
	private boolean checkPhysicalAreaOperational( AreaInfo areaInfo )
	{
		boolean operational = areaInfo.curPhysArea.isOperational();
		if ( logger.isDetailTraceEnabled() && !operational )
			logger.traceDetail( "Cache area " + areaInfo.curCacheAreaGCDObj.getId() + " is not operational (is creating or clearing), not attempting file reaping." );
		return operational;
	}
		
	/**
	 * See if we're allowed to assume ownership of a file and if so mark the file info as owned.
	 * A file must have been observed unchanged for long enough and, if checkTimeAbandoned
	 * is set, must not have been modified for the abandon time.
	 */
	private void checkAssumeOwnership( File potentialFile, PotentialFileInfo fileInfo, long reapStartTime,
							   		   boolean checkTimeAbandoned )
	{
		// Nothing to do if the known times can't allow ownership yet.
		if ( fileInfo.lastModified != 0 &&
			 ( ( checkTimeAbandoned && reapStartTime - fileInfo.lastModified <= timeConsiderAbandon ) ||
			   reapStartTime - fileInfo.timeLastSawChange <= TIME_MUST_OBSERVE_UNCHANGED ) )
			return;
		// Skip files that don't have a last modified date.
		long lastMod = potentialFile.lastModified();
		// A stored lastModified of 0 means the file has not been examined yet. A file that reports
		// 0 is left that way, so it is examined again on every pass and is never owned.
		if ( lastMod == 0 )
		{
			logger.warn( "File has no last-modified time, skipping." );
			return;
		}
		// If the last modified time we have for this file changed, update it and the time we saw
		// the file change.
		if ( fileInfo.lastModified != lastMod )
		{		
			fileInfo.lastModified = lastMod;
			fileInfo.timeLastSawChange = reapStartTime;
		}
		// Ownership needs both conditions, each strictly greater. For example, with the default
		// settings a garbage file last modified 40 minutes before its first sighting passes the
		// 1,800,000 ms abandon test at once. But the first sighting sets timeLastSawChange to that
		// pass, so it is owned only on a pass that starts more than 60,000 ms later.
		if ( ( !checkTimeAbandoned || reapStartTime - fileInfo.lastModified > timeConsiderAbandon ) &&
			 reapStartTime - fileInfo.timeLastSawChange > TIME_MUST_OBSERVE_UNCHANGED )
		{
			logger.traceDetail( "File appears abandoned and/or we have observed it unchanged, assuming ownership" );
			fileInfo.assumedOwned = true;
		}
	}
		
	/**
	 * Remove the entries for files that were not seen in the pass that started at reapStartTime.
	 * 
	 * If such a file is a member of a group, the group is updated, too.
	 * 
	 * The group hash may be null when there are no groups, as for garbage files.
	 */
	private void removeMissingNames( HashMap fileInfos, long reapStartTime, HashMap groupInfos )
	{
		Iterator it = fileInfos.values().iterator();
		ArrayList missingNames = null;
		// Collect the names first because we can't remove entries while enumerating the values.
		while ( it.hasNext() )
		{
			PotentialFileInfo fileInfo = (PotentialFileInfo)it.next();
			// Strictly less than: entries stamped with this pass's start time, including renamed
			// entries created during the pass, are kept.
			if ( fileInfo.timeLastSeen < reapStartTime )
			{
				if ( missingNames == null )
					missingNames = new ArrayList();
				missingNames.add( fileInfo.name );
			}
		}
		if ( missingNames != null )
		{
			// Remove the missing names. For group members, we note the group as changed
			// and remove the member from the group.
			it = missingNames.iterator();
			while ( it.hasNext() )
			{
				String name = (String)it.next();
				PotentialFileInfo fileInfo = (PotentialFileInfo)fileInfos.get( name );
				// Only inbound entries have a group, so a null groupInfos is never used for
				// garbage entries.
				if ( fileInfo.groupInfo != null )
				{
					fileInfo.groupInfo.timeLastSawChange = reapStartTime;
					fileInfo.groupInfo.memberNames.remove( name );
					// Remove the group if we're the last member.
					if ( fileInfo.groupInfo.memberNames.isEmpty() )
						groupInfos.remove( fileInfo.groupInfo.name );
				}
				fileInfos.remove( name );
			}
		}
	}
	
	/**
	 * Removes the files of a group if the group as a whole has remained unchanged and
	 * all of its members are assumed owned.
	 */
	private void checkRemoveUnusedGroup( AreaInfo areaInfo, File containingDir, HashMap potentialFileInfos, HashMap groupInfos,
										 FileGroupInfo groupInfo, long reapStartTime )
	{
		// If the group has changed recently we can't conclude anything.
		if ( reapStartTime - groupInfo.timeLastSawChange <= TIME_MUST_OBSERVE_UNCHANGED )
			return;
		if ( logger.isDetailTraceEnabled() )
			logger.traceDetail( "Group with base name " + groupInfo.name + " as a whole has remained unchanged." );
		// We stop if any member is not assumed owned.
		ArrayList groupMemberNames = null;
		Iterator it = groupInfo.memberNames.iterator();
		while ( it.hasNext() )
		{
			String memberName = (String)it.next();
			PotentialFileInfo fileInfo = (PotentialFileInfo)potentialFileInfos.get( memberName );
			// Returning here leaves the whole group in place for a later pass. No member is
			// removed until every member is owned.
			if ( !fileInfo.assumedOwned )
				return;
			if ( groupMemberNames == null )
				groupMemberNames = new ArrayList();
			// The names are copied because removeUnusedFile changes memberNames, both on rename
			// and on delete, while the removal loop below runs. A group still in the map has at
			// least one member, so this list is never left null once the loop ends.
			groupMemberNames.add( memberName );
		}
		logger.traceDetail( "All group members are assumed owned." );
		// Remove the members, working from a copy of the names because removal updates the group.
		it = groupMemberNames.iterator();
		while ( it.hasNext() )
		{
			String memberName = (String)it.next();
			// If the configuration changed underneath us, then stop.
			checkConfig( areaInfo );
			if ( areaInfo.configDifferent )
				return;
			if ( shouldStop() )
				return;
			// The delete method is read for each member, for the same reason as in the directory
			// passes.
			int delMethod = CacheUtil.getDeleteMethod( areaInfo.curCacheAreaGCDObj );
			PotentialFileInfo fileInfo = (PotentialFileInfo)potentialFileInfos.get( memberName );
			// The group information will be updated as the member files are removed.
			File unusedFile = new File( containingDir, fileInfo.name );
			removeUnusedFile( areaInfo, containingDir, unusedFile, potentialFileInfos, groupInfos, 
							  fileInfo, delMethod, reapStartTime );
		}
		if ( logger.isDetailTraceEnabled() && groupInfo.memberNames.isEmpty() )
			logger.traceDetail( "Successfully removed all files in the group " + groupInfo.name );
		// The event is recorded once per group, and only when this call removed every member.
		// Single deletions of group members do not record it.
		if ( PCH.isRunning && groupInfo.memberNames.isEmpty() )
		{
			Event e = areaInfo.curPhysArea.getPCHEventByGroup( "Deletions",  "All Elements Removed" );
			e.recordEvent();
		}
	}
	
	/**
	 * Take an unused file and remove it. With delete method 0 the file is simply deleted.
	 * Otherwise the file is first renamed to a deleting name (if not already done), then
	 * scrubbed and deleted; the tracked information is updated for the renamed file.
	 * 
	 * Note that fileInfo can be null and if it is, the hashes are only updated
	 * for a renamed file.
	 */
	private void removeUnusedFile( AreaInfo areaInfo, File containingDir, File unusedFile, HashMap potentialFileInfos, HashMap groupInfos,
						   		   PotentialFileInfo fileInfo, int delMethod, long reapStartTime )
	{
		if ( delMethod == 0 )
		{
			// A failed delete leaves the entry owned and tracked, so the next pass retries the
			// delete.
			boolean deleted = unusedFile.delete();
			if ( !deleted )
			{
				if ( logger.isWarnEnabled() )
					logger.warn( "Unable to delete unused file " + unusedFile.getName() );
				return;
			}
			else
			{
				if ( logger.isDetailTraceEnabled() )
					logger.traceDetail( "Successfully deleted unused file " + unusedFile.getName() );
				// Group deletions are recorded when the whole group is removed.
				if ( PCH.isRunning && ( fileInfo == null || fileInfo.groupInfo == null ) )
				{
					Event e = areaInfo.curPhysArea.getPCHEventByGroup( "Deletions",  "All Elements Removed" );
					e.recordEvent();
				}
				// Update the hash tables and the group, if any. The
				// call might be one from the garbage pass, which has no file info or group info.
				if ( fileInfo != null )
				{
					potentialFileInfos.remove( fileInfo.name );
					if ( fileInfo.groupInfo != null )
					{
						fileInfo.groupInfo.memberNames.remove( fileInfo.name );
						if ( fileInfo.groupInfo.memberNames.isEmpty() )
							groupInfos.remove( fileInfo.groupInfo.name );
					}
				}
				return;
			}
		}
		else if ( fileInfo == null || !fileInfo.renamed ) // Rename the file if it hasn't already been done.
		{
			// The renamed file gets a new name, and its group membership moves from the old name
			// to the new one.
			String delName = CacheUtil.getDeletingName();
			if ( logger.isDetailTraceEnabled() )
				logger.traceDetail( "Renaming unused file to " + delName );
			File delFile = new File( containingDir, delName );
			// On failure the old entry stays owned and not renamed, so the rename is tried again
			// on a later pass.
			boolean renamed = unusedFile.renameTo( delFile );
			if ( !renamed )
			{
				logger.warn( "Unable to rename unused file." );
				return;
			}
			logger.traceDetail( "Successfully renamed unused file." );
			// Add a new entry for the renamed file, which we own. It takes the place
			// of the old name in the group, if any.
			PotentialFileInfo renamedInfo = new PotentialFileInfo();
			renamedInfo.name = delName;
			// Stamped with this pass's time so that removeMissingNames, which runs after this
			// pass, keeps the new entry.
			renamedInfo.timeLastSeen = reapStartTime;
			renamedInfo.renamed = true;
			// The file was renamed by us, so it is owned at once and the observation window is not
			// applied to its new name.
			renamedInfo.assumedOwned = true;
			if ( fileInfo != null )
			{
				renamedInfo.groupInfo = fileInfo.groupInfo;
				if ( renamedInfo.groupInfo != null )
					renamedInfo.groupInfo.memberNames.add( renamedInfo.name );
			}
			// Add the entry for the renamed file into the hash collection.
			potentialFileInfos.put( delName, renamedInfo );
			// Remove the entry for the old file name.
			if ( fileInfo != null )
			{
				potentialFileInfos.remove( fileInfo.name );
				if ( fileInfo.groupInfo != null )
					fileInfo.groupInfo.memberNames.remove( fileInfo.name );
			}
			// Continue with the renamed file.
			fileInfo = renamedInfo;
			unusedFile = delFile;
		}
		// Now that any necessary rename has happened, scrub the file if not already done.
		if ( !fileInfo.scrubbed )
		{
			boolean scrubbed = false;
			try
			{
				FileDelete.scrubFile( unusedFile.getPath(), delMethod, false );
				scrubbed = true;
			}
			catch ( Throwable t )
			{
				logger.warn( "Problem scrubbing file.", t );
			}
			// A failed scrub leaves scrubbed false. Because the entry is already marked renamed, a
			// later pass goes straight back to scrubbing without renaming again.
			fileInfo.scrubbed = scrubbed;
			// If the scrubbing failed, don't delete the file; it will be tried again on a later pass.
			if ( !scrubbed )
				return;
		}
		// If this delete fails, the entry stays with scrubbed set, so a later pass only retries
		// the delete.
		boolean deleted = unusedFile.delete();
		if ( !deleted )
		{
			logger.warn( "Unable to delete scrubbed file." );
		}
		else
		{
			// Record the event if the file doesn't belong to a group.
			if ( PCH.isRunning && fileInfo.groupInfo == null )
			{
				Event e = areaInfo.curPhysArea.getPCHEventByGroup( "Deletions",  "All Elements Removed" );
				e.recordEvent();
			}
			logger.traceDetail( "Successfully deleted file." );
			// Remove the entry for the deleted file and update the group.
			potentialFileInfos.remove( fileInfo.name );
			if ( fileInfo.groupInfo != null )
			{
				fileInfo.groupInfo.memberNames.remove( fileInfo.name );
				if ( fileInfo.groupInfo.memberNames.isEmpty() )
					groupInfos.remove( fileInfo.groupInfo.name );
			}
		}
	}
}
