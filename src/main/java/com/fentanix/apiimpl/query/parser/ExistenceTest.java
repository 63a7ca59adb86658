package com.fentanix.apiimpl.query.parser;

/**
 * EXISTS: one child, the subquery (DaphneQuery).
 */
public class ExistenceTest extends SimpleNode
{
    public ExistenceTest(int id)
    {
        super(id);
    }
}
