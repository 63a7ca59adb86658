/*
 * Records folders whose cached state must be refreshed and, when run as a privileged action, tells
 * each affected object store's folder cache about them. The constructor and invalidateEntry add
 * entries to one map keyed by folder Id, isFolderUpdated reads that map, and run walks it.
 */
package com.fentanix.engine.context;

import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.dbpersist.DBContext;
import com.fentanix.engine.retrieve.FolderCache;
import com.fentanix.engine.security.CompactObjectId;
import com.fentanix.engine.util.Logger;

import java.security.PrivilegedExceptionAction;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class FolderCacheRefreshAction implements PrivilegedExceptionAction
{
    protected static final Logger logger = Logger.getLogger(FolderCacheRefreshAction.class, SubSystem.Engine);

	/**
	 * Keyed by folder Id, so registering the same folder again replaces its earlier entry, and
	 * each folder is notified once per run.
	 */
	HashMap invalidations = new HashMap();

	public FolderCacheRefreshAction(Id objId,Id osId,Id parentId)
	{
		invalidations.put(objId, new CompactObjectId(objId,parentId,osId));
	}
	
	public void invalidateEntry(Id objId,Id osId,Id parentId)
	{
		invalidations.put(objId, new CompactObjectId(objId,parentId,osId));
	}
	
    // Check if a folder Id has been registered for invalidation
    public boolean isFolderUpdated(Id objId)
    {
    	return invalidations.get(objId) != null;
    }
    
	/**
	 * Notify the folder cache of each object store about the registered folder changes.
	 */
	@Override
	public Object run()
	{
		Set entries = invalidations.entrySet();
		Iterator iterator = entries.iterator();

		while(iterator.hasNext()) 
		{
			Map.Entry entry = (Map.Entry) iterator.next();
			CompactObjectId compactId = (CompactObjectId) entry.getValue();

			// The DBContext is looked up through the current call context, so run needs an active
			// call to work.
			DBContext dbContext = CallState.getCallContext().getDBContext(compactId.getObjectStoreId());
			FolderCache folderCache = FolderCache.getFolderCache(dbContext);
			folderCache.notifyCacheOfFolderChange(compactId.getObjectId(),compactId.getClassId());
			if(logger.isSummaryTraceEnabled()){
			    logger.traceSummary("Flush notification sent to the folder cache on object store " + compactId.getObjectStoreId()+".");
			}
			
		}
		// The result carries nothing; callers get null.
		return null;
	}
	
}
