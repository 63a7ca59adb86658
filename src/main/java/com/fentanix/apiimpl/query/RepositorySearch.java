package com.fentanix.apiimpl.query;

import com.fentanix.api.property.PropertyFilter;

import java.io.Serializable;

/**
 * An ad hoc repository search: the query text and the filter of the properties to return.
 */
public class RepositorySearch implements Serializable
{
    private static final long serialVersionUID = 1L;

    private String sql;
    private PropertyFilter propertyFilter;

    public RepositorySearch(String sql, PropertyFilter propertyFilter)
    {
        this.sql = sql;
        this.propertyFilter = propertyFilter;
    }

    public String getSQL()
    {
        return sql;
    }

    public PropertyFilter getPropertyFilter()
    {
        return propertyFilter;
    }
}
