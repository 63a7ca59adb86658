package com.fentanix.apiimpl.query.parser;

/**
 * A call of a search function defined in the object store, written prefix::name(arguments).
 * Each argument is a child: a PropertyExp or a Literal.
 */
public class CustomFunction extends SimpleNode
{
    private String functionPrefix = null;
    private String functionName = null;

    public CustomFunction(int id)
    {
        super(id);
    }

    public String getFunctionPrefix()
    {
        return functionPrefix;
    }

    void setFunctionPrefix(String functionPrefix)
    {
        this.functionPrefix = functionPrefix;
    }

    public String getFunctionName()
    {
        return functionName;
    }

    void setFunctionName(String functionName)
    {
        this.functionName = functionName;
    }
}
