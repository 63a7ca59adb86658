package com.fentanix.apiimpl.query.parser;

/**
 * OBJECT(...): either one PropertySpec child, or no child and the literal expression, the object's
 * id or folder path as written without quotes.
 */
public class ObjectExp extends SimpleNode
{
    private String literalExpression = null;

    public ObjectExp(int id)
    {
        super(id);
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
