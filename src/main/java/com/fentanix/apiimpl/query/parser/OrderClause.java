package com.fentanix.apiimpl.query.parser;

/**
 * ORDER BY: one OrderProperty child per sort column.
 */
public class OrderClause extends SimpleNode
{
    public OrderClause(int id)
    {
        super(id);
    }
}
