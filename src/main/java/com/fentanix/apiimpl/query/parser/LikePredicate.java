package com.fentanix.apiimpl.query.parser;

/**
 * LIKE: two children, the PropertyExp and the pattern (a Literal, or a LowerExp or UpperExp around
 * one).
 */
public class LikePredicate extends SimpleNode
{
    public LikePredicate(int id)
    {
        super(id);
    }
}
