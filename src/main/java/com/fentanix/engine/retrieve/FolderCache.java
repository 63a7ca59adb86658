/*
 * Keeps one cache per object store that maps folder ids and folder path names to nodes of the
 * folder tree, and fills misses from the Container and DDState tables. Lookups by id reach a
 * cached ancestor through readFolder and getFolderElement, which call each other, and then rebuild
 * paths downward. Lookups by path strip trailing segments until a cached prefix is found, then
 * read each missing segment by parent id and name. Both indexes are access-ordered maps whose
 * eviction removes a whole subtree from both while keeping the root. The cache is left unchanged
 * while the current call has modified folders or runs a user-initiated transaction, and a newer
 * epoch replaces an older one.
 */
package com.fentanix.engine.retrieve;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.smm.PCH;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.context.ServerCallContext;
import com.fentanix.engine.dbpersist.DBContext;
import com.fentanix.engine.dbpersist.DBResult;
import com.fentanix.engine.dbpersist.DBStatement;
import com.fentanix.engine.gcd.GCDAttributeId;
import com.fentanix.engine.gcd.GCDHelper;
import com.fentanix.engine.gcd.GCDListener;
import com.fentanix.engine.gcd.GCDObject;
import com.fentanix.engine.metadatacache.GUIDConstants;
import com.fentanix.engine.util.Logger;
import com.fentanix.pch.Event;
import com.fentanix.pch.Meter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FolderCache implements GCDListener
{
    private static Logger logger = Logger.getLogger(FolderCache.class, SubSystem.Engine);
    /**
     * Chooses the null-guarded form of the parent-prefix check in addedFolder, with trace output
     * for null paths; the setting defaults to true.
     */
    private static boolean breakdownNPE = ConfigValueLookup.getValueAsBoolean("com.fentanix.engine.foldercache.breakdownNPE", true);
    
    public static final int MAX_CACHE_SIZE_DEFAULT = 10000;
   
    
    /**
     * Entry limit per index; read from the object store's configuration at construction and on
     * each GCD update, and checked on every insert by FolderLRU.removeEldestEntry.
     */
    protected int maxCacheSize = MAX_CACHE_SIZE_DEFAULT;

    /**
     * Maps object store id to its FolderCache; every access synchronizes on this map.
     */
    private static HashMap folderCaches = new HashMap();
    private Id objectStoreId = null;
    /**
     * Epoch read from DDState.folder_cache_epoch when the cache is first built.
     */
    private int epochId = 0;
    private FolderLRU foldersById;
    /**
     * Both indexes hold the same elements; path keys pass through downcaseAsNeeded, so a
     * case-insensitive store finds "/Docs" and "/docs" under one key.
     */
    private FolderLRU foldersByPath;
    /**
     * Set by the probe in the constructor; drives key case folding, string comparison and the name
     * correction in readFolder.
     */
    private boolean isCaseSensitive = false;

    Event pchCacheAttemptCount;
    Event pchCacheHitCount;
    Event pchCacheMissCount;
    Event pchCachFlushCount;
    Meter pchCacheEntries;
    
     
    /**
     * The third super argument is true, so the map is kept in access order: the eldest entry is
     * the one least recently touched by get or put.
     */
    private static class FolderLRU extends LinkedHashMap
    {
        FolderCache folderCache;
        public FolderLRU(FolderCache fc)
        {
            super(fc.maxCacheSize, .75F, true);
            folderCache = fc;
        }
        private static final long serialVersionUID = -4846791583317622768L;

        /**
         * LinkedHashMap never drops the entry itself, because this returns false; instead
         * FolderCache.removeFolder removes the eldest folder and its whole subtree from both
         * indexes and detaches it from its parent. With the default limit, the put that makes the
         * size 10001 evicts the least recently used non-root folder. The root is skipped so that
         * lookups by path have a cached root to stop at.
         */
        protected boolean removeEldestEntry(Map.Entry eldest)
        {
            if (size() > folderCache.maxCacheSize) { 
                FolderCacheElement fce = (FolderCacheElement)eldest.getValue();
                Id eldestId = fce.getFolderId();
                if (!GUIDConstants.fnId_RootFolder.equals(eldestId))
                {
                    folderCache.removeFolder(eldestId);
                }
            }
            return false;
        }
        
        // We override get to re-mark each path up the tree to the root
        // as used. That way, when we need to flush, it will be likely that
        // it picks a leaf node. 
        //
        public Object get(Object key)
        {
            Object val = super.get(key);
            if (val instanceof FolderCacheElement)
            {
                FolderCacheElement fce = ((FolderCacheElement)val);
                if (fce.getParent() != null)
                {
                    if (key instanceof Id)
                    {   // recursive get()
                        get(fce.getParent().getFolderId());
                    }
                    else
                    {   // recursive get()
                        get(fce.getParent().getPathName());
                    }
                }
                
                // Returns null for a folder the current call has already updated, so callers treat
                // it as a miss and read it from the database; the ancestor touches above still
                // happen.
                if (CallState.getCallContext().getExecutionValues().isFolderUpdated(fce.getFolderId()))
                {
                    return null;
                }
            }
            return val;
        }
    }

    private FolderCache(Id objectStoreId)
    {
        this.objectStoreId = objectStoreId;
        DBContext dbContext = CallState.getCallContext().getDBContext(objectStoreId);
        
        // find out if case sensitive.
        DBStatement stmt = null;
        DBResult res = null;
        
        // The configuration has to be loaded before the maps are built, because FolderLRU uses
        // maxCacheSize as its initial capacity.
        updateCacheConfigValues(true);
        
        foldersById = new FolderLRU(this);
        foldersByPath = new FolderLRU(this);
        
        // Registers for GCD updates so gcdUpdated can refresh maxCacheSize later.
        GCDHelper.addListener(this); // register callback
        
        try
        {
            stmt = new DBStatement(dbContext);
            // Compares 'a' with 'A' inside the database, so the cache follows the store's own
            // collation rather than Java's.
            stmt.addSQL("select 1 from " + stmt.getQualifiedDBObjectName("DDState") + " where 'a' = 'A'");
            res = stmt.execute();
            if (res.nextRow()) // if there is a row, it is case insensitive.
            {
                this.isCaseSensitive = false;
            }
            else
            {
                this.isCaseSensitive = true;
            }
        }
        finally
        {
            if (res != null)
                res.close();
            if (stmt != null)
                stmt.close();
        }
        
        //Reg PCH Events
        if(PCH.isRunning)
        {
            // The counters are looked up by the store's symbolic name and stay null when PCH is
            // not running, which is why every use is guarded by PCH.isRunning.
            GCDObject gcdObjectStore = GCDHelper.getObject(objectStoreId);
            String objectStoreName = gcdObjectStore.getStringValue(GCDAttributeId.SYMBOLIC_NAME, 0);
            pchCacheAttemptCount = PCH.lookupEventByObjectStore(objectStoreName, "Folder Cache", "Cache Attempt Count" );
            pchCacheHitCount = PCH.lookupEventByObjectStore(objectStoreName, "Folder Cache", "Cache Hit Count" );
            pchCacheMissCount = PCH.lookupEventByObjectStore(objectStoreName, "Folder Cache", "Cache Miss Count" );
            pchCachFlushCount = PCH.lookupEventByObjectStore(objectStoreName, "Folder Cache", "Cache Flush Count" );      
            pchCacheEntries = PCH.lookupMeterByObjectStore(objectStoreName, "Folder Cache", "Cache Entries" );
        }
        
        
        
    }
    
    /**
     * Reads FOLDER_CACHE_MAX_ENTRIES, defaulting to 10000, and logs a change only after
     * construction. A smaller limit does not shrink the maps at once; it is checked again on the
     * next insert.
     */
    private void updateCacheConfigValues(boolean isInitalizing)
    {
        GCDObject obj = GCDHelper.getObjectNoError(objectStoreId);
       
        // The object store may already have been removed from the GCD.
        if (obj != null)
        {
            String osName = obj.getStringValue(GCDAttributeId.DISPLAY_NAME, 0);
            
            int tmpMaxCacheSize = obj.getIntegerValue(GCDAttributeId.FOLDER_CACHE_MAX_ENTRIES, 0, MAX_CACHE_SIZE_DEFAULT);
            if (tmpMaxCacheSize != maxCacheSize)
            {
                if (!isInitalizing)
                {
                        if (logger.isInfoEnabled())
                        logger.info("Folder cache MAX_CACHE_SIZE for " + osName + " was changed from " + maxCacheSize + " to " 
                                 + tmpMaxCacheSize);
                }
                maxCacheSize = tmpMaxCacheSize;
            }
        }
        else
        {
            if (logger.isDetailTraceEnabled())
                logger.traceDetail("ObjectStore with Id: " + objectStoreId + " cannot be found in GCD - probably removed.");
        }
    }

    /**
     * Callback method from GCD on update
     */
    @Override
    public void gcdUpdated()
    {
        updateCacheConfigValues(false);
    }

    private FolderCacheElement getFolderById(Id folderId)
    {
        return (FolderCacheElement) foldersById.get(folderId);
    }

    private FolderCacheElement getFolderByPath(String path)
    {
        return (FolderCacheElement) foldersByPath.get(path);
    }

    /**
     * Adds the element to both indexes; either put may trigger eviction through removeEldestEntry.
     */
    private void putFolder(FolderCacheElement element)
    {
        foldersById.put(element.getFolderId(), element);
        foldersByPath.put(downcaseAsNeeded(element.getPathName()), element);
    }

    /**
     * Removes only this element's own keys; child entries and parent links are handled by
     * removeFolder(Id).
     */
    private void removeFolder(FolderCacheElement element)
    {
        foldersById.remove(element.getFolderId());
        foldersByPath.remove(downcaseAsNeeded(element.getPathName()));
    }

    private int cacheSize()
    {
        // Counts the id index, which is the value reported to the Cache Entries meter.
        return foldersById.size();
    }

    public String downcaseAsNeeded(String name)
    {
        // For example, on a case-insensitive store "/Docs/A" and "/docs/a" both become "/docs/a".
        if (this.isCaseSensitive)
        {
            return name;
        }
        else
        {
            // this is used to lookup by name only - not for storing
            return name.toLowerCase();
        }
    }

    /**
     * Compares under the same case rule as the database; addedFolder uses it to check that a
     * child's path starts with its parent's.
     */
    public boolean equalStrings(String l, String r)
    {
        if (this.isCaseSensitive)
        {
            return (l.compareTo(r) == 0);
        }
        else
        {
            return (l.compareToIgnoreCase(r) == 0);
        }
    }

    public Id getObjectStoreId()
    {
        return this.objectStoreId;
    }

    public int getEpochId()
    {
        return this.epochId;
    }

    /**
     * Looks up the cache under the lock. On a miss it builds one outside the lock, running
     * database queries, reads the epoch, then adds the root element and registers the cache.
     * Throws METADATA_NO_DDSTATE when DDState has no row.
     */
    public static FolderCache getFolderCache(DBContext dbContext)
    {
        FolderCache fc;

        synchronized (folderCaches)
        {
            fc = (FolderCache) folderCaches.get(dbContext.getObjectStoreId());
        }

        if (fc != null)
            return fc;

        fc = new FolderCache(dbContext.getObjectStoreId());
        DBStatement stmt = new DBStatement(dbContext);
        try
        {
            stmt.addSQL("select folder_cache_epoch from " + stmt.getQualifiedDBObjectName("DDState"));
            DBResult res = stmt.execute();
            if (!res.nextRow())
            {
                throw new EngineRuntimeException(ExceptionCode.METADATA_NO_DDSTATE);
            }
            fc.epochId = res.getInt(0);
        }
        finally
        {
            stmt.close();
        }

        synchronized (folderCaches)
        {   // add the root folder
            // Root element: fixed id, name and path "/", epoch 0 and no parent; each cached path
            // chain ends here.
            FolderCacheElement fce = new FolderCacheElement(GUIDConstants.fnId_RootFolder, "/", "/", 0, null);
            fc.putFolder(fce);         
            if(PCH.isRunning)
            	fc.pchCacheEntries.setValue(fc.cacheSize());
            folderCaches.put(fc.getObjectStoreId(), fc);
        }
        return fc;
    }

    /**
     * Drops the store's cache from the registry; references already handed out keep their own
     * maps.
     */
    public static void removeFolderCache(Id osId)
    {
        synchronized (folderCaches)
        {
            folderCaches.remove(osId);
        }
    }

    public static void removeFolderCache(DBContext dbContext)
    {
        removeFolderCache(dbContext.getObjectStoreId());
    }

    /**
     * Synchronized on this instance, like the other methods that read or change the maps, because
     * a LinkedHashMap in access order reorders itself even on get.
     */
    private synchronized FolderCacheElement getCachedFolderElement(Id folderId)
    {
        return getFolderById(folderId);
    }

    private synchronized FolderCacheElement getCachedFolderElement(String pathName)
    {
        return getFolderByPath(downcaseAsNeeded(pathName));
    }
    
    /**
     * True when the current call runs a user-initiated transaction or has updated any folder;
     * addedFolder then refuses to change the cache.
     */
    private boolean isFolderModified()
    {
        ServerCallContext sc = CallState.getCallContext();
        if (sc.isInUserInitiatedTrans())
            return true;
        if (sc.getExecutionValues().isAnyFolderUpdated())
            return true;
        return false;
    }

    // Adds the element, re-reading it while its epoch changes in the database.
    private void addFolder(FolderCacheElement fce, DBContext dbContext)
    {
        // Each pass inserts fce and then re-reads its row. The loop ends when insertion is
        // refused, when the row is gone (its subtree is then evicted), or when the epoch read back
        // matches. Example: fce at epoch 5 is inserted and the row now has epoch 6, so the
        // refreshed element gets its path rebuilt and is inserted next, replacing the epoch-5
        // entry.
        for (;;)
        {
            if (!addedFolder(fce))
            {
                break;
            }
            
            FolderCacheElement refreshed = readFolder(fce.getFolderId(), dbContext);
            if (refreshed == null)
            {
                removeFolder(fce.getFolderId());
                break;
            }
            if (refreshed.getEpochId() == fce.getEpochId())
            {
                break;
            }
            // readFolder(Id) leaves the path null, so it is rebuilt from the parent's path or
            // taken over from fce.
            refreshed.setPathName(refreshed.getParent() != null
                    ? appendPath(refreshed.getParent().getPathName(), refreshed.getFolderName())
                    : fce.getPathName());
            fce = refreshed;
        }
    }

    /**
     * Returns true only when fce was put into both indexes. An existing entry with a higher epoch
     * wins; an entry with an equal or lower epoch is removed, with its subtree, before the new one
     * is inserted.
     */
    private synchronized boolean addedFolder(FolderCacheElement fce)
    {
        // a user-initiated transaction may have updated the DB.
        if (isFolderModified())
        {   // a modified transaction is running. don't change cache.
            return false;
        }

        FolderCacheElement existingFce = getFolderById(fce.getFolderId());

        if (existingFce != null)
        {   // check if our version is newer than what is there.
            if (existingFce.getEpochId() > fce.getEpochId())
            {  // we have too old of a version.
                return false;
            }
            // remove old entry before re-inserting.
            removeFolder(fce.getFolderId());
        }

        if (fce.getParent() != null)
        {   
            FolderCacheElement parentFce = fce.getParent();
            if (parentFce == null)
            {  // cache was flushed. don't have parent - not good
                return false;
            }
            // Both branches require the parent's path to be a prefix of the child's under the
            // store's case rule. For parent "/a" and child "/a/b", "/a" is compared with the first
            // two characters "/a". On a mismatch the child is not cached.
            if (breakdownNPE)
            {
                String parentPathName = parentFce.getPathName();
                String elementPathName = fce.getPathName(); 
                if (logger.isDetailTraceEnabled())
                {
                    if (elementPathName == null)
                        logger.traceDetail("NPE BREAKDOWN: fce.getPathName() is null! fce.getFolderName() = '" + fce.getFolderName() + "'");
                    if (parentPathName == null)
                        logger.traceDetail("NPE BREAKDOWN: parentFce.getPathName() is null! parentFce.getFolderName() = '" + parentFce.getFolderName() + "'");
                    else if (elementPathName == null)
                            logger.traceDetail("NPE BREAKDOWN: parentFce.getPathName() = '" + parentFce.getPathName() + "'");
                }
                if ((parentPathName == null)
                     || (elementPathName == null ||
                    !equalStrings(parentPathName, elementPathName.substring(0, parentPathName.length()))))
                {
                    return false;
                }
            }
            else if ( !equalStrings(parentFce.getPathName(), fce.getPathName().substring(0, parentFce.getPathName().length())) )
            {
                return false;
            }
            // Linking into the parent lets removeFolder(Id) find this element when the parent's
            // subtree is evicted, and adds the element's count to each ancestor.
            parentFce.addChildFolder(fce);
        }
        
        putFolder(fce);
        if(PCH.isRunning)
        	pchCacheEntries.setValue(cacheSize());
        return true;
    }

    /**
     * Drops the changed folder and its cached subtree, and clears the parent's hasAllChildren
     * flag. Passing the root id throws RETRIEVE_CANT_MODIFY_ROOT_FOLDER.
     */
    public void notifyCacheOfFolderChange(Id folderId, Id parentFolderId)
    {
        if (folderId.equals(GUIDConstants.fnId_RootFolder))
        {
            throw new EngineRuntimeException(ExceptionCode.RETRIEVE_CANT_MODIFY_ROOT_FOLDER);
        }
        removeFolder(folderId);
        if (parentFolderId != null)
        {
            markHasAllChildrenFalse(parentFolderId);
        }
        if(PCH.isRunning)
        	pchCachFlushCount.recordEvent();
    }

    private synchronized void markHasAllChildrenFalse(Id folderId)
    {
        FolderCacheElement existingFce = getFolderById(folderId);
        if (existingFce == null)
        {   // removed, too old, etc.
        return;
        }
        existingFce.setHasAllChildren(false);
    }

    // Removes this folder and its sub-tree from the cache.
    protected synchronized void removeFolder(Id folderId)
    {
        FolderCacheElement existingFce = getFolderById(folderId);
        if (existingFce == null)
        {   // removed, too old, etc.
        return;
        }
        // iterate over the children of this node
        Object[] idAry = existingFce.getChildFolderIds().toArray();
        // Iterates the copy taken above, because each recursive call removes its child from this
        // element's childFolders map, and iterating the live key set would then fail.
        for (int i = 0; i < idAry.length; i++)
        {
            Id fId = (Id) idAry[i];
            removeFolder(fId);
        }
        // remove this node, then detach it from the parent.
        removeFolder(existingFce);
        if(PCH.isRunning)
        	pchCacheEntries.setValue(cacheSize());
        // Detaching subtracts this subtree's size from each ancestor's count and marks the parent
        // as missing children.
        if (existingFce.getParent() != null)
        {
            FolderCacheElement parentFce = existingFce.getParent();
            parentFce.removeChildFolder(folderId); // remove from parent
            parentFce.setHasAllChildren(false);
        }
    }

    /**
     * Never returns null: getFolderElement throws when the folder or one of its ancestors is
     * missing from the database.
     */
    public String getFolderPathName(Id folderId)
    {
    	return getFolderElement(folderId).getPathName();
    }

    /**
     * Serves the element from the cache, counting hits and misses. On a miss it reads the row, and
     * readFolder resolves and caches the parent first through getFolderElement, so the recursion
     * climbs until a cached ancestor is met.
     */
    private FolderCacheElement getFolderElement(Id folderId)
    {
        FolderCacheElement fce = getCachedFolderElement(folderId);

        if(PCH.isRunning)
        {
	        pchCacheAttemptCount.recordEvent();
	        if (fce == null)
	        	pchCacheMissCount.recordEvent();
	        else
	        	pchCacheHitCount.recordEvent();
        }
        
        if (fce != null)
            return fce;

        DBContext dbContext = CallState.getCallContext().getDBContext(objectStoreId);
        // not in cache, need to do db load
        ArrayList fceAry = new ArrayList();

        Id tmpFolderId = folderId;
        // we need to go up the tree in order to find an element in the cache
        // then append from there, so that we construct a full path.
        do
        {
            fce = readFolder(tmpFolderId, dbContext);
            if (fce == null)
            {
                throw new EngineRuntimeException(ExceptionCode.E_OBJECT_NOT_FOUND, null,
                                                 ExceptionContext.RETRIEVE_FOLDER_OR_PARENT_NOT_FOUND,
                                                 new Object[] { folderId.toString() });
            }
            fceAry.add(fce);
            // A row with no parent is rejected here, because the chain must end at the cached
            // root.
            if (fce.getParent() == null)
            {
                throw new EngineRuntimeException(ExceptionCode.RETRIEVE_NO_ROOT_FOLDER, null);
            }
            tmpFolderId = fce.getParent().getFolderId();
            fce = fce.getParent();
        }
        while (fce == null);
        
        // Rebuilds paths from the resolved parent downward; for example, parent "/a" and name "b"
        // give "/a/b". The element is returned even when addFolder declines to cache it.
        String parentPath = fce.getPathName();
        // reconstruct the cache elements with correct path
        for (int i = fceAry.size() - 1; i >= 0; i--)
        {
            fce = (FolderCacheElement)fceAry.get(i);
            parentPath = fce.setPathName(appendPath(parentPath, fce.getFolderName()));
            addFolder(fce, dbContext);
        }
        return fce;
    }
    
    public Id getFolderId(String pathName)
    {
    	Id folderId = getFolderIdNoError(pathName);
    	if (folderId == null)
        {
    		throw new EngineRuntimeException(ExceptionCode.E_OBJECT_NOT_FOUND, null,
                    ExceptionContext.RETRIEVE_FOLDER_NOT_FOUND,
                    new Object[] {pathName});
        }
        return folderId;
    }

    /**
     * Returns null when some segment does not exist, but still throws RETRIEVE_PATH_SLASH for a
     * path that does not start with a slash.
     */
    public Id getFolderIdNoError(String orignalPathName)
    {
    	// Backslashes count as separators, and one trailing slash is dropped except on the root,
    	// so "\a\b\" becomes "/a/b".
    	String pathName = orignalPathName.replace('\\', '/');
    	if (!pathName.startsWith("/"))
    	{
    		throw new EngineRuntimeException(ExceptionCode.RETRIEVE_PATH_SLASH, orignalPathName);
    	}
    	if (pathName.length() > 1
    			&& pathName.charAt(pathName.length() - 1) == '/')
    	{
    		pathName = pathName.substring(0, pathName.length() - 1);
    	}
    	
    	String tmpPath =  pathName;
    	
    	// not in cache, need to do db load
    	ArrayList nodes = null;
    	
    	// we need to go up the tree in order to find an element in the cache
    	// then append from there, so that we construct a full path.
    	FolderCacheElement fce;

    	// Strips one segment per miss until a cached prefix is found. For "/a/b" with only "/"
    	// cached: "/a/b" misses and nodes is ["b"]; "/a" misses and nodes is ["b","a"]; "/" hits,
    	// and the inner loop then reads "a" and then "b" from the database in reverse list order.
    	for (;;)
    	{
    		fce = getCachedFolderElement(tmpPath);

    		if(PCH.isRunning)
            {
	            pchCacheAttemptCount.recordEvent();
	            if (fce == null)
	            	pchCacheMissCount.recordEvent();
	            else
	            	pchCacheHitCount.recordEvent();
            }
            
    		if (fce != null)
    		{
    			if (nodes == null)
    				return fce.getFolderId(); // found it
    			
    			DBContext dbContext = CallState.getCallContext().getDBContext(objectStoreId);
    			tmpPath = fce.getPathName();
    			
    			// read the nodes missing from the cache from the database.
    			for (int i = nodes.size() - 1; i >= 0; i--)
    			{
    				tmpPath = appendPath(tmpPath, (String)nodes.get(i));
    				fce = readFolder(fce.getFolderId(), (String)nodes.get(i), tmpPath, dbContext);
	            if (fce == null)
	            {
	            	return null;
	            }
	            // On a case-insensitive store readFolder may have corrected the segment to its
	            // stored spelling, so the next segment builds on that path.
	            if (!this.isCaseSensitive)
	            {
	            	tmpPath = fce.getPathName();
	            }
	            addFolder(fce, dbContext);
    			}
    			return fce.getFolderId(); // found it
    		}
    		int rindex = tmpPath.lastIndexOf('/');
    		if (rindex < 0)
    		{
    			throw new EngineRuntimeException(ExceptionCode.RETRIEVE_PATH_SLASH, orignalPathName);
    		}
    		if (nodes == null)
    		{
    			nodes = new ArrayList();
    		}
    		nodes.add(tmpPath.substring(rindex + 1));
    		// Stripping the only segment of "/a" leaves an empty prefix, so the root path is used
    		// instead.
    		if (rindex == 0)
    		{
    			tmpPath = "/"; // this fce is (should be) the root
    		}
    		else
    		{
    			tmpPath = tmpPath.substring(0, rindex);
    		}
    	}
    }
    
    /**
     * Finds a child by parent id and name, with the name comparison following the database
     * collation. Returns null when no row matches.
     */
    private FolderCacheElement readFolder(Id parentFolderId, String folderName, String pathName, DBContext dbContext)
    {
        DBStatement stmt = new DBStatement(dbContext);
        stmt.addSQL("select object_id, epoch_id, name from " + stmt.getQualifiedDBObjectName("Container")
                + " where parent_container_id = ? and name = ?");
        stmt.addInBinding(parentFolderId);
        stmt.addInBinding(folderName);
        FolderCacheElement fce;
        try
        {
            DBResult res = stmt.execute();
            if (!res.nextRow())
            {
                return null;
            }
            Id fid = res.getId("object_id");
            int eid = res.getInt("epoch_id");
            String dbFolderName = res.getString("name");
            // Example: on a case-insensitive store, asking for "report" under "/Docs" may match
            // "Report", and the path "/Docs/report" becomes "/Docs/Report". quote and
            // quoteReplacement keep regex and replacement characters in names literal, and the $
            // anchor limits the change to the last segment.
            if (!this.isCaseSensitive && !dbFolderName.equals(folderName))
            {
            	pathName = pathName.replaceFirst("/" + Pattern.quote(folderName) + "$", Matcher.quoteReplacement("/" + dbFolderName));
            	folderName = dbFolderName;
            }
            FolderCacheElement ptemp = null;
            if (parentFolderId != null)
            {
                // construct the parent path and look for parent in cache.
                // worst case, will add to cache also.
                ptemp = getFolderElement(parentFolderId);
            }
            fce = new FolderCacheElement(fid, folderName, pathName, eid, ptemp);
        }
        finally
        {
            stmt.close();
        }
        return fce;
    }

    /**
     * Reads a folder's row by id and resolves its parent through getFolderElement, which may
     * recurse toward the root and cache ancestors. The path is left null for the caller to set,
     * and null is returned when the row is missing.
     */
    private FolderCacheElement readFolder(Id folderId, DBContext dbContext)
    {
        DBStatement stmt = new DBStatement(dbContext);
        stmt.addSQL("select epoch_id, name, parent_container_id from " + stmt.getQualifiedDBObjectName("Container")
                + " where object_id = ?");
        stmt.addInBinding(folderId);
        FolderCacheElement fce;
        try
        {
            DBResult res = stmt.execute();
            if (!res.nextRow())
            {
                return null;
            }
            Id pid = res.getId("parent_container_id");
            String name = res.getString("name");
            int eid = res.getInt("epoch_id");

            FolderCacheElement ptemp = null;
            if (pid != null)
            {
                // construct the parent path and look for parent in cache.
                // worst case, will add to cache also.
                ptemp = getFolderElement(pid);
            }
            fce = new FolderCacheElement(folderId, name, null, eid, ptemp);
        }
        finally
        {
            stmt.close();
        }
        return fce;
    }

    /**
     * Joins a segment onto a path without doubling the root slash: "/" and "a" give "/a", and "/a"
     * and "b" give "/a/b".
     */
    private String appendPath(String basePathName, String newNode)
    {
        if (basePathName.equals("/"))
        {   // base is the root.
            return "/" + newNode;
        }
        return basePathName + "/" + newNode;
    }
}
