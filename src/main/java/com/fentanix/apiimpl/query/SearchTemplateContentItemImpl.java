/*
 * Holds one content search item of a search template as nullable fields, each with a getter and
 * setter that return it exactly as set, with no checks. An unset field stays null, including the
 * Boolean and Double ones, so reading them as primitives needs a null check first.
 */
package com.fentanix.apiimpl.query;

import com.fentanix.api.constants.GroupAction;
import com.fentanix.api.constants.RequiredState;
import com.fentanix.api.constants.SearchModifier;
import com.fentanix.api.query.SearchTemplateContentItem;

import java.io.Serializable;
import java.util.List;

/**
 * A content search item of a search template, named by its item id.
 */
public class SearchTemplateContentItemImpl implements SearchTemplateContentItem, Serializable
{
    /**
     * With this fixed id, a stream written before a field was added still deserializes, and that
     * field is left null.
     */
    private static final long serialVersionUID = 1L;

    private Boolean excludeFromQuery;
    private GroupAction groupAction;
    /**
     * The list is stored by reference, not copied. Serializing this item also serializes the list,
     * so the list's runtime class must be Serializable.
     */
    private List<String> itemData;
    private String itemId;
    private RequiredState requiredState;
    private SearchModifier searchModifier;
    /**
     * As a Double wrapper, an unset range is null, which is distinct from 0.0.
     */
    private Double searchModifierRange;

    public Boolean getExcludeFromQuery()
    {
        return excludeFromQuery;
    }

    public void setExcludeFromQuery(Boolean excludeFromQuery)
    {
        this.excludeFromQuery = excludeFromQuery;
    }

    public GroupAction getGroupAction()
    {
        return groupAction;
    }

    public void setGroupAction(GroupAction groupAction)
    {
        this.groupAction = groupAction;
    }

    public List<String> getItemData()
    {
        return itemData;
    }

    public void setItemData(List<String> itemData)
    {
        this.itemData = itemData;
    }

    public String getItemId()
    {
        return itemId;
    }

    public void setItemId(String itemId)
    {
        this.itemId = itemId;
    }

    public RequiredState getRequiredState()
    {
        return requiredState;
    }

    public void setRequiredState(RequiredState requiredState)
    {
        this.requiredState = requiredState;
    }

    public SearchModifier getSearchModifier()
    {
        return searchModifier;
    }

    public void setSearchModifier(SearchModifier searchModifier)
    {
        this.searchModifier = searchModifier;
    }

    public Double getSearchModifierRange()
    {
        return searchModifierRange;
    }

    public void setSearchModifierRange(Double searchModifierRange)
    {
        this.searchModifierRange = searchModifierRange;
    }
}
