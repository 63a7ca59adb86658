package com.fentanix.apiimpl.query.parser;

/**
 * An arithmetic operator; its text is +, -, * or /.
 */
public class ArithOp extends SimpleNode
{
    public ArithOp(int id)
    {
        super(id);
    }
}
