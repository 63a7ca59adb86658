package com.fentanix.apiimpl.transport;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.apiimpl.property.ClientInputStream;

import java.io.Serializable;

/**
 * The result of one item of a get-content batch: the stream over the chunk read, with the
 * element's retrieval name, or the exception that kept it from being read.
 */
public class ContentResponse implements Serializable
{
    private static final long serialVersionUID = 1L;

    private String correlationId;
    private ClientInputStream clientInputStream;
    private String retrievalName;
    private boolean isCompressed;
    private EngineRuntimeException exception;

    public ContentResponse()
    {
    }

    public String getCorrelationId()
    {
        return correlationId;
    }

    public void setCorrelationId(String correlationId)
    {
        this.correlationId = correlationId;
    }

    public ClientInputStream getClientInputStream()
    {
        return clientInputStream;
    }

    public void setClientInputStream(ClientInputStream clientInputStream)
    {
        this.clientInputStream = clientInputStream;
    }

    public String getRetrievalName()
    {
        return retrievalName;
    }

    public void setRetrievalName(String retrievalName)
    {
        this.retrievalName = retrievalName;
    }

    /**
     * True when the bytes are returned as stored, compressed.
     */
    public boolean getIsCompressed()
    {
        return isCompressed;
    }

    public void setIsCompressed(boolean isCompressed)
    {
        this.isCompressed = isCompressed;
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
