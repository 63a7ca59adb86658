package com.fentanix.apiimpl.transport;

import com.fentanix.api.action.PendingAction;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.apiimpl.core.ObjectReferenceBase;
import com.fentanix.apiimpl.property.PropertiesImpl;

import java.io.Serializable;
import java.util.HashMap;

/**
 * One item of an execute-changes batch: the pending actions to run on one object, with the
 * object's modified properties and the filter of the properties to return on refresh.
 */
public class ChangeRequest implements Serializable
{
    private static final long serialVersionUID = 1L;

    private PendingAction[] pendingActions;
    private ObjectReferenceBase objectReference;
    private PropertyFilter propertyFilter;
    private PropertiesImpl properties;
    private String correlationId;
    private Integer updateSequenceNumber;
    private HashMap internalMembers;

    /**
     * @param pendingActions The actions to run on the object.
     * @param objectReference The object the actions apply to.
     * @param propertyFilter The properties to return on refresh, or <code>null</code>.
     * @param properties The modified properties of the object, or <code>null</code>.
     * @param correlationId The id that matches the response to this request, or <code>null</code>.
     * @param updateSequenceNumber The update sequence number the client saw, or <code>null</code>.
     */
    public ChangeRequest(PendingAction[] pendingActions, ObjectReferenceBase objectReference,
            PropertyFilter propertyFilter, PropertiesImpl properties, String correlationId,
            Integer updateSequenceNumber)
    {
        this.pendingActions = pendingActions;
        this.objectReference = objectReference;
        this.propertyFilter = propertyFilter;
        this.properties = properties;
        this.correlationId = correlationId;
        this.updateSequenceNumber = updateSequenceNumber;
    }

    public PendingAction[] getPendingActions()
    {
        return pendingActions;
    }

    public void setPendingActions(PendingAction[] pendingActions)
    {
        this.pendingActions = pendingActions;
    }

    public ObjectReferenceBase getObjectReference()
    {
        return objectReference;
    }

    public PropertyFilter getPropertyFilter()
    {
        return propertyFilter;
    }

    public PropertiesImpl getProperties()
    {
        return properties;
    }

    public void setProperties(PropertiesImpl properties)
    {
        this.properties = properties;
    }

    public String getCorrelationId()
    {
        return correlationId;
    }

    public Integer getUpdateSequenceNumber()
    {
        return updateSequenceNumber;
    }

    /**
     * The internal members the client sent with the object, or <code>null</code>.
     */
    public HashMap getInternalMembers()
    {
        return internalMembers;
    }

    public void setInternalMembers(HashMap internalMembers)
    {
        this.internalMembers = internalMembers;
    }
}
