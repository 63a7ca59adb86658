package com.fentanix.apiimpl.query.parser;

/**
 * ABS: one child, the argument.
 */
public class AbsExp extends SimpleNode
{
    public AbsExp(int id)
    {
        super(id);
    }
}
