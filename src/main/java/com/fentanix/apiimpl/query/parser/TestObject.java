package com.fentanix.apiimpl.query.parser;

/**
 * The first argument of ISCLASS or ISOFCLASS; its text is the alias or property name.
 */
public class TestObject extends SimpleNode
{
    public TestObject(int id)
    {
        super(id);
    }
}
