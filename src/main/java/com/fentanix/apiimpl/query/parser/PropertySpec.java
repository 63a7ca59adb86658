package com.fentanix.apiimpl.query.parser;

/**
 * A property named in a query: the property name (* for all properties) and the class name or
 * alias that qualifies it, or null when it is not qualified. Names are kept without their
 * [brackets] or "quotes".
 */
public class PropertySpec extends SimpleNode
{
    private String className = null;
    private String propertyName = null;

    public PropertySpec(int id)
    {
        super(id);
    }

    public String getClassName()
    {
        return className;
    }

    public void setClassName(String className)
    {
        this.className = className;
    }

    public String getPropertyName()
    {
        return propertyName;
    }

    public void setPropertyName(String propertyName)
    {
        this.propertyName = propertyName;
    }
}
