/*
 * Holds one node of a folder tree cached per object store: its id, name, full path, epoch and
 * parent link, plus a map of cached child nodes keyed by id. childCount is the number of all
 * cached descendants. Adding or removing a child adds or subtracts the child's subtree size plus
 * one at this node and at each ancestor.
 */
package com.fentanix.engine.retrieve;

import com.fentanix.api.util.Id;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

class FolderCacheElement
{
    /**
     * Shared empty set returned by getChildFolderIds when no child was ever added; every such
     * element returns this same object, so callers must not modify it.
     */
    private static Set EmptySet = new HashSet();
    private Id folderId = null;
    private FolderCacheElement parent;
    private String folderName = null;
    private String pathName = null;
    private int epochId = 0;
    private HashMap childFolders = null;
    private boolean hasAllChildren = false;
    
    private Id[] childFolderIds = null;
    
    private int childCount;
    
    public FolderCacheElement(Id folderId, String folderName, String pathName, int epochId, FolderCacheElement parent)
    {
        this.setFolderId(folderId);
        this.setFolderName(folderName);
        this.setPathName(pathName);
        this.setEpochId(epochId);
        this.setParent(parent);
    }
    
    // Child counts are propagated up through all ancestors.
    protected void incrementChildCount(int amount) 
    {
        childCount += amount;
        if (parent != null)
        {
            parent.incrementChildCount(amount);
        }
    }
    
    protected void decrementChildCount(int amount) 
    {
        childCount -= amount;
        if (parent != null)
        {
            parent.decrementChildCount(amount);
        }
    }
    
    protected int getChildCount() 
    {
        return childCount;
    }
    
    public void addChildFolder(FolderCacheElement childFolder) 
    {
        if (childFolders == null)
            childFolders = new HashMap();
            
        // Only a new id changes the counts. A child with 2 cached descendants adds 3 here and to
        // each ancestor, while putting an id already present replaces the element and keeps the
        // counts.
        if (childFolders.put(childFolder.getFolderId(), childFolder) == null) {
            this.incrementChildCount(childFolder.getChildCount() + 1);
        }
    }
    
    /**
     * Returns the live key set, so changing the children while iterating it fails; removeFolder
     * iterates a copy for that reason.
     */
    public Set getChildFolderIds() 
    {
        if (childFolders == null)
            return EmptySet;
        return childFolders.keySet();
    }
    
    public void removeChildFolder(Id folderId) 
    {
        if (childFolders == null)
            return;
        
        // Subtracts the removed child's own subtree plus one, mirroring addChildFolder; an unknown
        // id changes nothing.
        FolderCacheElement removed = (FolderCacheElement)childFolders.remove(folderId);
        if (removed != null)
        {
        	this.decrementChildCount(removed.getChildCount() + 1);
        }
    }
    
    protected void setFolderId(Id folderId)
    {
        this.folderId = folderId;
    }
    
    protected Id getFolderId()
    {
        return this.folderId;
    }
    
    protected void setFolderName(String folderName) 
    {
        this.folderName = folderName;
    }
    
    protected String getFolderName() 
    {
        return this.folderName;
    }
    
    /**
     * Returns the path it was given, so a caller can set it and reuse it in one expression.
     */
    protected String setPathName(String pathName)
    {
        this.pathName = pathName;
        return pathName;
    }
    
    protected String getPathName() 
    {
        return this.pathName;
    }
    
    protected void setEpochId(int epochId)
    {
        this.epochId = epochId;
    }
    
    protected int getEpochId() 
    {
        return this.epochId;
    }
    
    protected void setHasAllChildren(boolean hasAllChildren)
    {
        this.hasAllChildren = hasAllChildren;
    }
    
    protected boolean hasAllChildren()
    {
        return this.hasAllChildren;
    }
    
    protected void setChildFolderIdsArray(Id[] childFolderIds)
    {
        this.childFolderIds = childFolderIds;
    }
    
    protected Id[] getChildFolderIdsArray() 
    {
        return this.childFolderIds;
    }
    
    protected FolderCacheElement getParent() 
    {
        return this.parent;
    }
    
    protected void setParent(FolderCacheElement parent)
    {
        this.parent = parent;
    }
}
