package com.fentanix.apiimpl.query.parser;

/**
 * IS [NOT] NULL: one child, the tested operand.
 */
public class NullTest extends SimpleNode
{
    private boolean notNull = false;

    public NullTest(int id)
    {
        super(id);
    }

    /** Returns true for IS NOT NULL, false for IS NULL. */
    public boolean isTestNotNull()
    {
        return notNull;
    }

    public void setNotNull(boolean notNull)
    {
        this.notNull = notNull;
    }
}
