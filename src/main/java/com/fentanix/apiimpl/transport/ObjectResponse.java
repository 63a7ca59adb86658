/*
 * Holds the outcome of one get-objects item as a serializable bean that the setters fill in after
 * the no-argument constructor. The correlation id matches it back to its ObjectRequest. The
 * object, property and exception fields are set independently, so nothing here stops several of
 * them being set or all of them staying null, and a reader must check each one.
 */
package com.fentanix.apiimpl.transport;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.apiimpl.core.EngineObjectImpl;
import com.fentanix.apiimpl.property.PropertyImpl;

import java.io.Serializable;

/**
 * The result of one item of a get-objects batch: the object or the property value fetched, or
 * the exception that kept it from being fetched.
 */
public class ObjectResponse implements Serializable
{
    private static final long serialVersionUID = 1L;

    private String correlationId;
    private EngineObjectImpl engineObject;
    private PropertyImpl property;
    /**
     * Null on success; setting it does not clear the object or property fields.
     */
    private EngineRuntimeException exception;

    public ObjectResponse()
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

    public PropertyImpl getProperty()
    {
        return property;
    }

    public void setProperty(PropertyImpl property)
    {
        this.property = property;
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
