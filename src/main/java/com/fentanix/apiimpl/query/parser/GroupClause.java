package com.fentanix.apiimpl.query.parser;

/**
 * GROUP BY: one PropertySpec child per grouped property.
 */
public class GroupClause extends SimpleNode
{
    public GroupClause(int id)
    {
        super(id);
    }
}
