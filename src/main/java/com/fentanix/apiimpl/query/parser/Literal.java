package com.fentanix.apiimpl.query.parser;

/**
 * A constant. Its text is the value as written, strings without their quotes. The type tells
 * how to read the text: 1 string, 2 integer, 3 floating point, 4 date in basic ISO 8601 form
 * (20040315T100000Z), 5 date in W3C form (2004-03-15T10:00:00.000-05:00), 6 boolean (TRUE, FALSE
 * or UNKNOWN), 7 id ({8-4-4-4-12}). Type 0 is a search parameter such as @MinSize@, which is
 * replaced by a value before the query is run.
 */
public class Literal extends SimpleNode
{
    static final int PARAMETER = 0;
    static final int STRING = 1;
    static final int INTEGER = 2;
    static final int FLOAT = 3;
    static final int ISO_DATE = 4;
    static final int W3C_DATE = 5;
    static final int BOOLEAN = 6;
    static final int GUID = 7;

    private int type = PARAMETER;

    public Literal(int id)
    {
        super(id);
    }

    public int getType()
    {
        return type;
    }

    void setType(int type)
    {
        this.type = type;
    }
}
