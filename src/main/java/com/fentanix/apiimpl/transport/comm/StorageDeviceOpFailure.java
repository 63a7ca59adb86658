package com.fentanix.apiimpl.transport.comm;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.util.Id;

/**
 * A failed operation on one storage device: the exception it failed with, or, when the device
 * reported the failure as a result, the details of that result.
 */
public class StorageDeviceOpFailure extends StorageDeviceOpResponse
{
    private static final long serialVersionUID = 1L;

    private EngineRuntimeException ex;
    private Object[] failureDetails;

    public StorageDeviceOpFailure()
    {
    }

    public StorageDeviceOpFailure(Id storageDeviceId)
    {
        super(storageDeviceId, null);
    }

    public StorageDeviceOpFailure(Id storageDeviceId, EngineRuntimeException ex)
    {
        super(storageDeviceId, null);
        this.ex = ex;
    }

    public StorageDeviceOpFailure(Id storageDeviceId, Object[] failureDetails)
    {
        super(storageDeviceId, null);
        this.failureDetails = failureDetails;
    }

    /**
     * The exception the operation failed with, or <code>null</code>.
     */
    public EngineRuntimeException getEx()
    {
        return ex;
    }

    public void setEx(EngineRuntimeException ex)
    {
        this.ex = ex;
    }

    /**
     * The result the device reported for the failure, or <code>null</code>.
     */
    public Object[] getFailureDetails()
    {
        return failureDetails;
    }

    public void setFailureDetails(Object[] failureDetails)
    {
        this.failureDetails = failureDetails;
    }
}
