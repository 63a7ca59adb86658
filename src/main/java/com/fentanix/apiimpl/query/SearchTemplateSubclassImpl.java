/*
 * Holds one class entry of a search template: its item id, symbolic name and two Boolean switches,
 * all null until set and returned unchanged. Nothing here ties the symbolic name to the item id or
 * checks either of them.
 */
package com.fentanix.apiimpl.query;

import com.fentanix.api.query.SearchTemplateSubclass;

import java.io.Serializable;

/**
 * A class a search template searches, named by its item id.
 */
public class SearchTemplateSubclassImpl implements SearchTemplateSubclass, Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * These Boolean wrappers have three distinct states, null, TRUE and FALSE, and unboxing null
     * throws NullPointerException.
     */
    private Boolean excludeFromQuery;
    private Boolean includeSubclasses;
    private String itemId;
    private String symbolicName;

    public Boolean getExcludeFromQuery()
    {
        return excludeFromQuery;
    }

    public void setExcludeFromQuery(Boolean excludeFromQuery)
    {
        this.excludeFromQuery = excludeFromQuery;
    }

    public Boolean getIncludeSubclasses()
    {
        return includeSubclasses;
    }

    public void setIncludeSubclasses(Boolean includeSubclasses)
    {
        this.includeSubclasses = includeSubclasses;
    }

    public String getItemId()
    {
        return itemId;
    }

    public void setItemId(String itemId)
    {
        this.itemId = itemId;
    }

    public String getSymbolicName()
    {
        return symbolicName;
    }

    public void setSymbolicName(String symbolicName)
    {
        this.symbolicName = symbolicName;
    }
}
