package com.fentanix.apiimpl.query.parser;

/**
 * The FROM clause: one child, a FromClass or the QualifiedJoin at the top of the joins.
 */
public class ClassReference extends SimpleNode
{
    public ClassReference(int id)
    {
        super(id);
    }
}
