/*
 * Keeps the two TIMESPAN arguments as plain strings. Only code in this package can set them,
 * through the package-private setters.
 */
package com.fentanix.apiimpl.query.parser;

/**
 * TIMESPAN(value, 'unit'): the value and the unit as written, without quotes.
 */
public class TimeSpanExp extends SimpleNode
{
    /**
     * The value and unit stay null until the parser sets them.
     */
    private String valueExpression = null;
    private String unitExpression = null;

    public TimeSpanExp(int id)
    {
        super(id);
    }

    public String getValueExpression()
    {
        return valueExpression;
    }

    void setValueExpression(String valueExpression)
    {
        this.valueExpression = valueExpression;
    }

    public String getUnitExpression()
    {
        return unitExpression;
    }

    void setUnitExpression(String unitExpression)
    {
        this.unitExpression = unitExpression;
    }
}
