package com.fentanix.apiimpl.transport.comm;

import com.fentanix.api.util.Id;

import java.io.Serializable;

/**
 * A request naming a set of storage devices. The server that receives one answers it with a
 * success entry for each device.
 */
public class StorageDeviceRequest implements Serializable
{
    private static final long serialVersionUID = 1L;

    private String correlationId;
    private Id[] storageDeviceId;

    public StorageDeviceRequest(String correlationId, Id[] storageDeviceId)
    {
        this.correlationId = correlationId;
        this.storageDeviceId = storageDeviceId;
    }

    public String getCorrelationId()
    {
        return correlationId;
    }

    /**
     * The ids of the storage devices the request names.
     */
    public Id[] getStorageDeviceId()
    {
        return storageDeviceId;
    }
}
