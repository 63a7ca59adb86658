package com.fentanix.apiimpl.transport.comm;

import com.fentanix.api.util.Id;

import java.io.Serializable;

/**
 * The outcome of an operation on one storage device: a {@link StorageDeviceOpSuccess} or a
 * {@link StorageDeviceOpFailure}.
 */
public abstract class StorageDeviceOpResponse implements Serializable
{
    private static final long serialVersionUID = 1L;

    private Id storageDeviceId;
    private String externalIdentity;

    protected StorageDeviceOpResponse()
    {
    }

    protected StorageDeviceOpResponse(Id storageDeviceId, String externalIdentity)
    {
        this.storageDeviceId = storageDeviceId;
        this.externalIdentity = externalIdentity;
    }

    public Id getStorageDeviceId()
    {
        return storageDeviceId;
    }

    public void setStorageDeviceId(Id storageDeviceId)
    {
        this.storageDeviceId = storageDeviceId;
    }

    /**
     * The identity the device gave the content, or <code>null</code>.
     */
    public String getExternalIdentity()
    {
        return externalIdentity;
    }

    public void setExternalIdentity(String externalIdentity)
    {
        this.externalIdentity = externalIdentity;
    }
}
