package com.fentanix.apiimpl.query.parser;

/**
 * INTERSECTS: two children, the multi-valued PropertyExp and the other side (a PropertyExp, a value
 * list or a subquery).
 */
public class IntersectsPredicate extends SimpleNode
{
    public IntersectsPredicate(int id)
    {
        super(id);
    }
}
