package com.fentanix.apiimpl.query.parser;

/**
 * A value taken from an object: one child, a PropertySpec, a FunctionExp or an ObjectExp.
 */
public class PropertyExp extends SimpleNode
{
    public PropertyExp(int id)
    {
        super(id);
    }
}
