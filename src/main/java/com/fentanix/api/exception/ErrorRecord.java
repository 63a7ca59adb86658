package com.fentanix.api.exception;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * One entry of an {@link ErrorStack}: the source and description of one exception of a cause
 * chain, with its diagnostic values (for an EngineRuntimeException, the key of its exception code
 * under "exceptionCode").
 */
public class ErrorRecord implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final String source;
    private final String description;
    private final Map diagnosticTypes;

    /**
     * Creates a record.
     * @param source where the error comes from (the exception class and first stack frame)
     * @param description the message of the error; may be null
     * @param diagnosticTypes the diagnostic values by name; may be null
     */
    public ErrorRecord(String source, String description, Map diagnosticTypes)
    {
        this.source = source;
        this.description = description;
        this.diagnosticTypes = (diagnosticTypes == null) ? new HashMap() : new HashMap(diagnosticTypes);
    }

    /** Returns where the error comes from. */
    public String getSource()
    {
        return source;
    }

    /** Returns the message of the error, or null if it had none. */
    public String getDescription()
    {
        return description;
    }

    /** Returns the diagnostic values of the error by name (never null). */
    public Map getDiagnosticTypes()
    {
        return Collections.unmodifiableMap(diagnosticTypes);
    }

    public String toString()
    {
        StringBuilder sb = new StringBuilder(String.valueOf(source));
        if (description != null)
            sb.append(": ").append(description);
        if (!diagnosticTypes.isEmpty())
            sb.append(' ').append(diagnosticTypes);
        return sb.toString();
    }
}
