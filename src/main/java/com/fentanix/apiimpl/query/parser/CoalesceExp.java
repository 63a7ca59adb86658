package com.fentanix.apiimpl.query.parser;

/**
 * COALESCE(property, literal) in ORDER BY: two children, the PropertySpec and the Literal.
 */
public class CoalesceExp extends SimpleNode
{
    public CoalesceExp(int id)
    {
        super(id);
    }
}
