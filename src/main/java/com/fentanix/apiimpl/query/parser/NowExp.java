package com.fentanix.apiimpl.query.parser;

/**
 * NOW(): the current date and time.
 */
public class NowExp extends SimpleNode
{
    public NowExp(int id)
    {
        super(id);
    }
}
