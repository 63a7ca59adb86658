package com.fentanix.api.exception;

import java.io.Serializable;

/**
 * The records of an exception and of the chain of its causes, outermost first, as returned by
 * {@link EngineRuntimeException#getAsErrorStack()}.
 */
public class ErrorStack implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final ErrorRecord[] errorRecords;

    /**
     * Creates an error stack.
     * @param errorRecords the records, outermost first; may be null for none
     */
    public ErrorStack(ErrorRecord[] errorRecords)
    {
        this.errorRecords = (errorRecords == null) ? new ErrorRecord[0] : errorRecords.clone();
    }

    /** Returns the records, outermost first. */
    public ErrorRecord[] getErrorRecords()
    {
        return errorRecords.clone();
    }

    /** Returns the records, one a line, each caused by the next. */
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < errorRecords.length; i++)
        {
            sb.append(i == 0 ? "\n" : "\nCaused by: ").append(errorRecords[i]);
        }
        return sb.toString();
    }
}
