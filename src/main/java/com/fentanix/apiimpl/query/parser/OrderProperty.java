package com.fentanix.apiimpl.query.parser;

/**
 * One sort column: one child, a PropertySpec or a CoalesceExp, and its direction (ascending unless
 * DESC is given).
 */
public class OrderProperty extends SimpleNode
{
    private boolean directionAscending = true;

    public OrderProperty(int id)
    {
        super(id);
    }

    public boolean isDirectionAscending()
    {
        return directionAscending;
    }

    public void setDirectionAscending(boolean directionAscending)
    {
        this.directionAscending = directionAscending;
    }
}
