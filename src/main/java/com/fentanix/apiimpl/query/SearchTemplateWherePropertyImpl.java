/*
 * Holds one where condition of a search template as three nullable fields, stored and returned
 * exactly as set, with no parsing of the literal.
 */
package com.fentanix.apiimpl.query;

import com.fentanix.api.query.SearchTemplateWhereProperty;

import java.io.Serializable;

/**
 * A condition of a search template, named by its item id, with the literal it compares with.
 */
public class SearchTemplateWherePropertyImpl implements SearchTemplateWhereProperty, Serializable
{
    private static final long serialVersionUID = 1L;

    private Boolean excludeFromQuery;
    private String itemId;
    /**
     * Kept as a plain String; nothing here checks its form or type, so any text is accepted.
     */
    private String literal;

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

    public String getLiteral()
    {
        return literal;
    }

    public void setLiteral(String literal)
    {
        this.literal = literal;
    }
}
