/*
 * Holds one folder entry of a search template: the folder, its item id and two Boolean switches,
 * each null until set and returned exactly as stored.
 */
package com.fentanix.apiimpl.query;

import com.fentanix.api.core.Folder;
import com.fentanix.api.query.SearchTemplateFolder;

import java.io.Serializable;

/**
 * A folder to search, named by its item id in the search template.
 */
public class SearchTemplateFolderImpl implements SearchTemplateFolder, Serializable
{
    private static final long serialVersionUID = 1L;

    private Boolean excludeFromQuery;
    /**
     * Serializing this entry also serializes the Folder it holds, so that object's runtime class
     * must be Serializable or writing fails with NotSerializableException.
     */
    private Folder folder;
    private String itemId;
    private Boolean searchSubFolders;

    public Boolean getExcludeFromQuery()
    {
        return excludeFromQuery;
    }

    public void setExcludeFromQuery(Boolean excludeFromQuery)
    {
        this.excludeFromQuery = excludeFromQuery;
    }

    public Folder getFolder()
    {
        return folder;
    }

    public void setFolder(Folder folder)
    {
        this.folder = folder;
    }

    public String getItemId()
    {
        return itemId;
    }

    public void setItemId(String itemId)
    {
        this.itemId = itemId;
    }

    public Boolean getSearchSubFolders()
    {
        return searchSubFolders;
    }

    public void setSearchSubFolders(Boolean searchSubFolders)
    {
        this.searchSubFolders = searchSubFolders;
    }
}
