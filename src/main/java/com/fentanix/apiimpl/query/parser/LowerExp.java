package com.fentanix.apiimpl.query.parser;

/**
 * LOWER: one child, the argument.
 */
public class LowerExp extends SimpleNode
{
    public LowerExp(int id)
    {
        super(id);
    }
}
