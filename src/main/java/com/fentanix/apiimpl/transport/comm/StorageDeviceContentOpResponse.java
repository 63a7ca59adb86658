package com.fentanix.apiimpl.transport.comm;

import com.fentanix.api.util.Id;

import java.util.ArrayList;
import java.util.List;

/**
 * The response to a {@link StorageDeviceContentOpRequest}: the outcome on each storage device the
 * request named, in the order they were added.
 */
public class StorageDeviceContentOpResponse extends CommResponse
{
    private static final long serialVersionUID = 1L;

    private Id storageAreaId;
    private Id contentId;
    private List<StorageDeviceOpResponse> responses = new ArrayList<StorageDeviceOpResponse>();

    public StorageDeviceContentOpResponse(String correlationId)
    {
        setCorrelationId(correlationId);
    }

    public StorageDeviceContentOpResponse(String correlationId, Id storageAreaId, Id contentId)
    {
        this(correlationId);
        this.storageAreaId = storageAreaId;
        this.contentId = contentId;
    }

    public Id getStorageAreaId()
    {
        return storageAreaId;
    }

    public void setStorageAreaId(Id storageAreaId)
    {
        this.storageAreaId = storageAreaId;
    }

    public Id getContentId()
    {
        return contentId;
    }

    public void setContentId(Id contentId)
    {
        this.contentId = contentId;
    }

    /**
     * Adds the outcome on one storage device.
     */
    public void addResponse(StorageDeviceOpResponse response)
    {
        responses.add(response);
    }

    /**
     * Returns the outcomes on the storage devices, in the order they were added.
     */
    public List<StorageDeviceOpResponse> getResponses()
    {
        return responses;
    }

    /**
     * Returns the first outcome for the given storage device, or <code>null</code> when there is
     * none.
     */
    public StorageDeviceOpResponse getResponse(Id storageDeviceId)
    {
        for (StorageDeviceOpResponse response : responses)
        {
            Id id = response.getStorageDeviceId();
            if ((id == null) ? (storageDeviceId == null) : id.equals(storageDeviceId))
            {
                return response;
            }
        }
        return null;
    }

    /**
     * Returns the number of storage devices the operation succeeded on.
     */
    public int getNumSuccessfulResponses()
    {
        int count = 0;
        for (StorageDeviceOpResponse response : responses)
        {
            if (response instanceof StorageDeviceOpSuccess)
            {
                count++;
            }
        }
        return count;
    }

    /**
     * Returns the number of storage devices the operation failed on.
     */
    public int getNumFailureResponses()
    {
        int count = 0;
        for (StorageDeviceOpResponse response : responses)
        {
            if (response instanceof StorageDeviceOpFailure)
            {
                count++;
            }
        }
        return count;
    }
}
