package com.fentanix.apiimpl.query.parser;

/**
 * A negated operand: one child.
 */
public class UnaryMinusExp extends SimpleNode
{
    public UnaryMinusExp(int id)
    {
        super(id);
    }
}
