package com.fentanix.apiimpl.query.parser;

/**
 * A comparison operator; its text is =, <>, <, <=, > or >=.
 */
public class ComparisonOp extends SimpleNode
{
    public ComparisonOp(int id)
    {
        super(id);
    }
}
