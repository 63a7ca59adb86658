package com.fentanix.apiimpl.query.parser;

/**
 * CONTAINS or FREETEXT: one child, the PropertySpec searched (such as d.* or a property). Its
 * text is the search string; the dialect is the optional third argument, or null.
 */
public class ContentTest extends SimpleNode
{
    private String dialect = null;
    private boolean isFreeText = false;

    public ContentTest(int id)
    {
        super(id);
    }

    public String getDialect()
    {
        return dialect;
    }

    void setDialect(String dialect)
    {
        this.dialect = dialect;
    }

    /** Returns true for FREETEXT, false for CONTAINS. */
    public boolean getIsFreeText()
    {
        return isFreeText;
    }

    void setIsFreeText(boolean isFreeText)
    {
        this.isFreeText = isFreeText;
    }
}
