package com.fentanix.apiimpl.transport.comm;

import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.core.EngineObjectImpl;

/**
 * A request to a server at another site to work on a storage device there: to create the device
 * (in two phases) or to check that it can be reached.
 */
public class StorageDeviceOpRequest extends CommRequest
{
    private static final long serialVersionUID = 1L;

    /**
     * The operations on a storage device.
     */
    public enum Operation
    {
        /** First phase of creation; carries the storage device object. */
        CREATE_PHASE1,
        /** Second phase of creation; carries the storage device id. */
        CREATE_PHASE2,
        /** Check that the device can be reached; carries the device object or its id. */
        VALIDATE_ACCESS
    }

    private EngineObjectImpl engineObject;
    private Id storageDeviceId;
    private Operation operation;

    public StorageDeviceOpRequest(EngineObjectImpl engineObject, Operation operation)
    {
        this(engineObject, null, operation);
    }

    public StorageDeviceOpRequest(Id storageDeviceId, Operation operation)
    {
        this(null, storageDeviceId, operation);
    }

    public StorageDeviceOpRequest(EngineObjectImpl engineObject, Id storageDeviceId, Operation operation)
    {
        this.engineObject = engineObject;
        this.storageDeviceId = storageDeviceId;
        this.operation = operation;
    }

    /**
     * The storage device object, or <code>null</code>.
     */
    public EngineObjectImpl getEngineObject()
    {
        return engineObject;
    }

    /**
     * The storage device id, or <code>null</code>.
     */
    public Id getStorageDeviceId()
    {
        return storageDeviceId;
    }

    public Operation getOperation()
    {
        return operation;
    }
}
