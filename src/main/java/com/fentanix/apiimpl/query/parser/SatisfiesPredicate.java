package com.fentanix.apiimpl.query.parser;

/**
 * SATISFIES: two children, the object-valued PropertyExp and a WhereClause that the referenced
 * objects must satisfy. The alias names those objects inside the condition, or is null.
 */
public class SatisfiesPredicate extends SimpleNode
{
    private String satisfiesAlias = null;

    public SatisfiesPredicate(int id)
    {
        super(id);
    }

    public String getSatisfiesAlias()
    {
        return satisfiesAlias;
    }

    void setSatisfiesAlias(String satisfiesAlias)
    {
        this.satisfiesAlias = satisfiesAlias;
    }
}
