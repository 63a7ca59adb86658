package com.fentanix.apiimpl.query.parser;

/**
 * A comparison: three children, the left operand, the ComparisonOp and the right operand.
 */
public class ComparisonPredicate extends SimpleNode
{
    public ComparisonPredicate(int id)
    {
        super(id);
    }
}
