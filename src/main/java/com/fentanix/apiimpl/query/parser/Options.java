package com.fentanix.apiimpl.query.parser;

/**
 * OPTIONS(...): one Option child per option.
 */
public class Options extends SimpleNode
{
    public Options(int id)
    {
        super(id);
    }
}
