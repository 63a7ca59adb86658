package com.fentanix.apiimpl.transport;

import java.io.Serializable;

/**
 * The result of one content upload chunk: the cookie the next chunk of the element must carry.
 */
public class PutContentResponse implements Serializable
{
    private static final long serialVersionUID = 1L;

    private String correlationId;
    private String continueFrom;

    public PutContentResponse()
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

    public String getContinueFrom()
    {
        return continueFrom;
    }

    public void setContinueFrom(String continueFrom)
    {
        this.continueFrom = continueFrom;
    }
}
