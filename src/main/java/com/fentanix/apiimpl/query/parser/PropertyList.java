package com.fentanix.apiimpl.query.parser;

/**
 * The select list: one SelectProp child per selected item.
 */
public class PropertyList extends SimpleNode
{
    public PropertyList(int id)
    {
        super(id);
    }
}
