package com.fentanix.apiimpl.query.parser;

/**
 * The second argument of ISCLASS or ISOFCLASS; its text is the class name.
 */
public class TestClass extends SimpleNode
{
    public TestClass(int id)
    {
        super(id);
    }
}
