package com.fentanix.apiimpl.query.parser;

/**
 * LOWER, UPPER or ABS: one child, a LowerExp, UpperExp or AbsExp holding the argument.
 */
public class BuiltInFunction extends SimpleNode
{
    public BuiltInFunction(int id)
    {
        super(id);
    }
}
