package com.fentanix.apiimpl.transport.comm;

import com.fentanix.api.util.Id;

/**
 * A successful operation on one storage device, with the value the operation returned: the
 * external identity of created content, the status of a delete, the size found by a validation
 * or the stream of retrieved content.
 */
public class StorageDeviceOpSuccess extends StorageDeviceOpResponse
{
    private static final long serialVersionUID = 1L;

    private Object returnVal;

    public StorageDeviceOpSuccess()
    {
    }

    public StorageDeviceOpSuccess(Id storageDeviceId)
    {
        this(storageDeviceId, null, null);
    }

    public StorageDeviceOpSuccess(Id storageDeviceId, String externalIdentity)
    {
        this(storageDeviceId, externalIdentity, null);
    }

    public StorageDeviceOpSuccess(Id storageDeviceId, String externalIdentity, Object returnVal)
    {
        super(storageDeviceId, externalIdentity);
        this.returnVal = returnVal;
    }

    /**
     * The value the operation returned, or <code>null</code>.
     */
    public Object getReturnVal()
    {
        return returnVal;
    }

    public void setReturnVal(Object returnVal)
    {
        this.returnVal = returnVal;
    }
}
