package com.fentanix.apiimpl.query.parser;

/**
 * NOT: one child, the negated condition.
 */
public class Not extends SimpleNode
{
    public Not(int id)
    {
        super(id);
    }
}
