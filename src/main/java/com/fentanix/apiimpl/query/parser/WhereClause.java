package com.fentanix.apiimpl.query.parser;

/**
 * A WHERE clause, a filter expression or the condition of SATISFIES: one child, the condition.
 */
public class WhereClause extends SimpleNode
{
    public WhereClause(int id)
    {
        super(id);
    }
}
