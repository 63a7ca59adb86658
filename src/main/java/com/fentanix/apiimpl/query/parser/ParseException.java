package com.fentanix.apiimpl.query.parser;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;

/**
 * Thrown when a query text does not follow the query language. The message tells where the text
 * went wrong (line, column and offset), what was found there and what was expected.
 */
public class ParseException extends Exception
{
    private static final long serialVersionUID = 1L;

    /** The offset of the error in the query text, or -1 when not known. */
    final int errorOffset;

    public ParseException(String message)
    {
        super(message);
        this.errorOffset = -1;
    }

    /**
     * @param found the text found at the place of the error, or null at the end of the query
     * @param line the 1-based line of the error
     * @param column the 1-based column of the error
     * @param offset the 0-based offset of the error in the query text
     * @param expected what the query language allows there
     */
    ParseException(String found, int line, int column, int offset, String expected)
    {
        super("Encountered " + ((found == null) ? "<EOF>" : ("\"" + found + "\"")) + " at line " + line
                + ", column " + column + " (offset " + offset + ")."
                + ((expected == null) ? "" : (" Was expecting " + expected + ".")));
        this.errorOffset = offset;
    }

    /**
     * Returns the engine exception that reports this syntax error to a caller: a bad value, naming
     * the query (or whatever the caller passes to identify it) and this exception's message, with
     * this exception as cause.
     */
    public EngineRuntimeException getCempException(String searchString)
    {
        return new EngineRuntimeException(this, ExceptionCode.E_BAD_VALUE, searchString, getMessage());
    }
}
