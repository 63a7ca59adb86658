package com.fentanix.apiimpl.query.parser;

/**
 * One token of a query text: its kind, its text exactly as written (<code>image</code>) and where
 * it stands in the query (1-based line and column, 0-based offset).
 */
public class Token
{
    static final int EOF = 0;
    /** A name; keywords are names too and are told apart by the parser. */
    static final int IDENTIFIER = 1;
    /** A name in [brackets] or "double quotes". */
    static final int DELIMITED_IDENTIFIER = 2;
    static final int STRING = 3;
    static final int INTEGER = 4;
    static final int FLOAT = 5;
    /** A date in the basic ISO 8601 form, such as 20040315T100000Z. */
    static final int ISO_DATE = 6;
    /** A date in the W3C form, such as 2004-03-15T10:00:00.000-05:00. */
    static final int W3C_DATE = 7;
    /** An id in {8-4-4-4-12} form. */
    static final int GUID = 8;
    /** A search parameter, such as @MinSize@. */
    static final int PARAMETER = 9;
    /** Any operator or punctuation; its image tells which. */
    static final int SYMBOL = 10;

    /** The token's text as it stands in the query. */
    public String image;

    int kind;
    int beginLine;
    int beginColumn;
    int offset;
    int endOffset;
    /** The token's value: a string without quotes, a name without delimiters; else the image. */
    String value;

    Token(int kind, String image, String value, int offset, int endOffset, int beginLine, int beginColumn)
    {
        this.kind = kind;
        this.image = image;
        this.value = value;
        this.offset = offset;
        this.endOffset = endOffset;
        this.beginLine = beginLine;
        this.beginColumn = beginColumn;
    }

    public String toString()
    {
        return image;
    }
}
