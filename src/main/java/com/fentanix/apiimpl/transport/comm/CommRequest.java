package com.fentanix.apiimpl.transport.comm;

import com.fentanix.api.util.Id;

import java.io.Serializable;

/**
 * A server communication request: one request a server sends to a server at another site, within
 * a {@link CommBatchRequest}. A bare CommRequest asks for nothing and serves as a probe.
 */
public class CommRequest implements Serializable
{
    private static final long serialVersionUID = 1L;

    private String correlationId;
    private Id objectStoreId;

    public CommRequest()
    {
    }

    /**
     * The id that matches the response to this request.
     */
    public String getCorrelationId()
    {
        return correlationId;
    }

    public void setCorrelationId(String correlationId)
    {
        this.correlationId = correlationId;
    }

    /**
     * The object store the request is for, or <code>null</code>.
     */
    public Id getObjectStoreId()
    {
        return objectStoreId;
    }

    public void setObjectStoreId(Id objectStoreId)
    {
        this.objectStoreId = objectStoreId;
    }
}
