package com.fentanix.apiimpl.query.parser;

/**
 * COUNT, MAX, MIN, SUM, CURRENTUSER or SID. The function type is 1 for COUNT, 2 for MAX, 3 for
 * MIN, 4 for SUM, 5 for CURRENTUSER and 6 for SID. An aggregate has one child, the PropertySpec it
 * is taken over. For CURRENTUSER and SID a string argument is kept as the literal expression,
 * without quotes; any other argument becomes a child.
 */
public class ExtendedFunction extends SimpleNode
{
    private String functionName = null;
    private int functionType = 0;
    private String literalExpression = null;

    public ExtendedFunction(int id)
    {
        super(id);
    }

    /** Returns the function name as written. */
    public String getFunctionName()
    {
        return functionName;
    }

    void setFunctionName(String functionName)
    {
        this.functionName = functionName;
    }

    public int getFunctionType()
    {
        return functionType;
    }

    void setFunctionType(int functionType)
    {
        this.functionType = functionType;
    }

    public String getLiteralExpression()
    {
        return literalExpression;
    }

    void setLiteralExpression(String literalExpression)
    {
        this.literalExpression = literalExpression;
    }
}
