/*
 * Holds one selected property of a search template: its item id, symbolic name, sort level, sort
 * order and exclusion switch, each a nullable field returned exactly as set. No check ties
 * sortLevel and sortOrder together, so either can be set without the other.
 */
package com.fentanix.apiimpl.query;

import com.fentanix.api.constants.SortOrder;
import com.fentanix.api.query.SearchTemplateSelectProperty;

import java.io.Serializable;

/**
 * A property a search template selects, named by its item id.
 */
public class SearchTemplateSelectPropertyImpl implements SearchTemplateSelectProperty, Serializable
{
    private static final long serialVersionUID = 1L;

    private Boolean excludeFromQuery;
    private String itemId;
    /**
     * As an Integer wrapper, an unset level reads as null, and unboxing it to int throws
     * NullPointerException.
     */
    private Integer sortLevel;
    private SortOrder sortOrder;
    private String symbolicName;

    public Boolean getExcludeFromQuery()
    {
        return excludeFromQuery;
    }

    public void setExcludeFromQuery(Boolean excludeFromQuery)
    {
        this.excludeFromQuery = excludeFromQuery;
    }

    public String getItemId()
    {
        return itemId;
    }

    public void setItemId(String itemId)
    {
        this.itemId = itemId;
    }

    public Integer getSortLevel()
    {
        return sortLevel;
    }

    public void setSortLevel(Integer sortLevel)
    {
        this.sortLevel = sortLevel;
    }

    public SortOrder getSortOrder()
    {
        return sortOrder;
    }

    public void setSortOrder(SortOrder sortOrder)
    {
        this.sortOrder = sortOrder;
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
