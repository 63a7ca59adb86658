package com.fentanix.apiimpl.query.parser;

/**
 * UPPER: one child, the argument.
 */
public class UpperExp extends SimpleNode
{
    public UpperExp(int id)
    {
        super(id);
    }
}
