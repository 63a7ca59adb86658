package com.fentanix.apiimpl.query;

import com.fentanix.api.property.Properties;
import com.fentanix.api.query.RepositoryRow;

/**
 * One row of a search that returns rows rather than objects: the selected values, in select list
 * order.
 */
public class RepositoryRowImpl implements RepositoryRow
{
    private static final long serialVersionUID = 1L;

    private RepositoryRowProperties properties;

    public RepositoryRowImpl(RepositoryRowProperties properties)
    {
        this.properties = properties;
    }

    public Properties getProperties()
    {
        return properties;
    }
}
