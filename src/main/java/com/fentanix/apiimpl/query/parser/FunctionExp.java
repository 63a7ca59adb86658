package com.fentanix.apiimpl.query.parser;

/**
 * A function call: one child, a CustomFunction, a BuiltInFunction or an ExtendedFunction.
 */
public class FunctionExp extends SimpleNode
{
    public FunctionExp(int id)
    {
        super(id);
    }
}
