package com.fentanix.apiimpl.transport.comm;

import com.fentanix.api.exception.EngineRuntimeException;

import java.io.Serializable;

/**
 * The response to one server communication request: success, or the exception the request
 * failed with.
 */
public class CommResponse implements Serializable
{
    private static final long serialVersionUID = 1L;

    private String correlationId;
    private EngineRuntimeException exception;

    public CommResponse()
    {
    }

    /**
     * The correlation id of the request this response answers.
     */
    public String getCorrelationId()
    {
        return correlationId;
    }

    public void setCorrelationId(String correlationId)
    {
        this.correlationId = correlationId;
    }

    public EngineRuntimeException getException()
    {
        return exception;
    }

    public void setException(EngineRuntimeException exception)
    {
        this.exception = exception;
    }
}
