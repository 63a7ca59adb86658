package com.fentanix.apiimpl.transport.comm;

import com.fentanix.api.util.Id;

/**
 * A request naming a set of storage devices. The server that receives one answers it with a
 * success entry for each device.
 */
public class StorageDeviceRequest extends CommRequest
{
    private static final long serialVersionUID = 1L;

    private Id[] storageDeviceId;

    public StorageDeviceRequest(String correlationId, Id[] storageDeviceId)
    {
        setCorrelationId(correlationId);
        this.storageDeviceId = storageDeviceId;
    }

    /**
     * The ids of the storage devices the request names.
     */
    public Id[] getStorageDeviceId()
    {
        return storageDeviceId;
    }
}
