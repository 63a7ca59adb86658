package com.fentanix.apiimpl.query.parser;

/**
 * One item of the select list: one child, the selected expression (normally a PropertyExp),
 * and the alias given with it, or null.
 */
public class SelectProp extends SimpleNode
{
    private String alias = null;

    public SelectProp(int id)
    {
        super(id);
    }

    public String getAlias()
    {
        return alias;
    }

    public void setAlias(String alias)
    {
        this.alias = alias;
    }
}
