package com.fentanix.apiimpl.query.parser;

/**
 * IN: two children, the tested value and what it must be in: a subquery (DaphneQuery), a value
 * list (node types 51 for literals and 52 for objects), a parameter Literal or, for a value tested
 * against a multi-valued property, that PropertyExp.
 */
public class InTest extends SimpleNode
{
    public InTest(int id)
    {
        super(id);
    }
}
