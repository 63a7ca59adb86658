package com.fentanix.engine.comm;

import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.transport.ClientCallContext;
import com.fentanix.apiimpl.transport.comm.CommBatchRequest;
import com.fentanix.apiimpl.transport.comm.CommBatchResponse;
import com.fentanix.apiimpl.transport.comm.CommRequest;
import com.fentanix.apiimpl.transport.comm.CommResponse;
import com.fentanix.apiimpl.transport.comm.StorageDeviceContentOpRequest;
import com.fentanix.apiimpl.transport.comm.StorageDeviceOpRequest;
import com.fentanix.apiimpl.transport.comm.StorageDeviceRequest;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.util.Logger;

public class CommHandler
{
    private static final Logger logger = Logger.getLogger(CommHandler.class, SubSystem.ServerCommunication);
    
	public CommBatchResponse commRequest(CommBatchRequest batchRequests, ClientCallContext ctx)
	{
		// Obtain the comm requests
		CommRequest[] requests = batchRequests.getBatch();
	
		// Create the batch response
		CommResponse[] responses = new CommResponse[requests.length];
		
		// Iterate over the batch and handle each request
		for(int i = 0; i < requests.length; i++)
		{
			// Handle the storage device operation request, which returns a storage device operation response
			CommResponse response = null;
			if(requests[i] instanceof StorageDeviceContentOpRequest)
		    {
				response = new StorageDeviceContentOpHandler().handleRequest((StorageDeviceContentOpRequest)requests[i]);
		    }
			else if(requests[i] instanceof StorageDeviceRequest)
			{
				StorageDeviceRequest srRequest = (StorageDeviceRequest)requests[i];
				
				// Build the response for the request
				StorageDeviceResponseHelper helper = new StorageDeviceResponseHelper(srRequest.getCorrelationId());
		    	for(Id storageDeviceId : srRequest.getStorageDeviceId())
		    	{
		    		helper.addSuccessResponse(storageDeviceId, null);
		    	}
		    	response = helper.getResponse();
			}
			else if(requests[i] instanceof StorageDeviceOpRequest)
		    {
				response = new StorageDeviceOpHandler().handleRequest((StorageDeviceOpRequest)requests[i]);
		    }
			else
			{
				// This is an invalid request.  Let the base CommRequest response be sent back to the caller.
				response = new CommResponse();
			}
			
			// Set the correlation id to match what the client provided with the corresponding request
			response.setCorrelationId(requests[i].getCorrelationId());
			
			// Add the response to the batch
			responses[i] = response;
		}
		
		// Create and return the batch response
		return new CommBatchResponse(responses);
	}
}
