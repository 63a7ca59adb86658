package com.fentanix.apiimpl.transport;

import com.fentanix.api.property.PropertyFilter;
import com.fentanix.apiimpl.core.ObjectReferenceBase;

import java.io.Serializable;

/**
 * One item of a get-objects batch: the object (or property value) to fetch and the properties to
 * return with it.
 */
public class ObjectRequest implements Serializable
{
    private static final long serialVersionUID = 1L;

    private ObjectReferenceBase objectReference;
    private PropertyFilter propertyFilter;
    private String continueFrom;
    private Integer maxElements;
    private String correlationId;

    /**
     * @param objectReference The object or property value to fetch.
     * @param propertyFilter The properties to return, or <code>null</code>.
     * @param continueFrom The continuation of a paged property value, or <code>null</code>.
     * @param maxElements The page size of a paged property value, or <code>null</code>.
     * @param correlationId The id that matches the response to this request, or <code>null</code>.
     */
    public ObjectRequest(ObjectReferenceBase objectReference, PropertyFilter propertyFilter,
            String continueFrom, Integer maxElements, String correlationId)
    {
        this.objectReference = objectReference;
        this.propertyFilter = propertyFilter;
        this.continueFrom = continueFrom;
        this.maxElements = maxElements;
        this.correlationId = correlationId;
    }

    public ObjectReferenceBase getObjectReference()
    {
        return objectReference;
    }

    public PropertyFilter getPropertyFilter()
    {
        return propertyFilter;
    }

    public String getContinueFrom()
    {
        return continueFrom;
    }

    public Integer getMaxElements()
    {
        return maxElements;
    }

    public String getCorrelationId()
    {
        return correlationId;
    }
}
