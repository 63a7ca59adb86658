/*
 * Collects the per-device outcomes of one storage device content operation into a single
 * StorageDeviceContentOpResponse, which the constructor creates with the correlation id. Each add
 * method wraps a device id in a success or failure entry and appends it. getResponse returns that
 * same object, so entries added after the call still appear in it.
 */
package com.fentanix.engine.comm;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.transport.comm.StorageDeviceContentOpResponse;
import com.fentanix.apiimpl.transport.comm.StorageDeviceOpFailure;
import com.fentanix.apiimpl.transport.comm.StorageDeviceOpSuccess;

public class StorageDeviceResponseHelper
{
    /**
     * Package-visible and assigned by each constructor.
     */
    StorageDeviceContentOpResponse responses = null;
    
    public StorageDeviceResponseHelper(String correlationId)
    {
        responses = new StorageDeviceContentOpResponse(correlationId);
    }
    
    /**
     * Also records the storage area and content that the collected results refer to.
     */
    public StorageDeviceResponseHelper(String correlationId, Id storageAreaId, Id contentId)
    {
        responses = new StorageDeviceContentOpResponse(correlationId, storageAreaId, contentId);
    }
    
    public void addSuccessResponse(Id storageDeviceId, String externalReference)
    {
        StorageDeviceOpSuccess response = new StorageDeviceOpSuccess(storageDeviceId, externalReference);
        responses.addResponse(response);
    }
    
    /**
     * Variant for operations that report a result value along with the external reference.
     */
    public void addSuccessResponse(Id storageDeviceId, String externalReference, Object returnVal)
    {
        StorageDeviceOpSuccess response = new StorageDeviceOpSuccess(storageDeviceId, externalReference, returnVal);
        responses.addResponse(response);
    }

    public void addFailureResponse(Id storageDeviceId, EngineRuntimeException ex)
    {
        StorageDeviceOpFailure failure = new StorageDeviceOpFailure(storageDeviceId, ex);
        responses.addResponse(failure);
    }

    /**
     * For failures described by detail values instead of an exception.
     */
    public void addFailureResponse(Id storageDeviceId, Object[] failureDetails)
    {
        StorageDeviceOpFailure failure = new StorageDeviceOpFailure(storageDeviceId, failureDetails);
        responses.addResponse(failure);
    }
    
    public StorageDeviceContentOpResponse getResponse()
    {
        return responses;
    }
}
