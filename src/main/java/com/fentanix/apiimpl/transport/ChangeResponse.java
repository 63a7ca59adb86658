package com.fentanix.apiimpl.transport;

import com.fentanix.apiimpl.core.EngineObjectImpl;

import java.io.Serializable;

/**
 * The result of one item of an execute-changes batch: the refreshed object, when a refresh was
 * asked for.
 */
public class ChangeResponse implements Serializable
{
    private static final long serialVersionUID = 1L;

    private String correlationId;
    private EngineObjectImpl engineObject;

    public ChangeResponse()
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

    public EngineObjectImpl getEngineObject()
    {
        return engineObject;
    }

    public void setEngineObject(EngineObjectImpl engineObject)
    {
        this.engineObject = engineObject;
    }
}
